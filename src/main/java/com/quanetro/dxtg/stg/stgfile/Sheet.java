/*
 * Holds one sheet's data as public fields that other code reads and writes directly. These cover
 * the name, type, protection bit flags, pane and selection state, sheet extents, default and
 * per-range row and column formats, merged ranges, note references, columns and charts. The class
 * has no methods, so nothing here keeps counts and arrays in step, such as mergedRangeCount and
 * mergedRanges; callers must do that.
 */
package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

/**
 * Sheet entry point and partial data container
 * 
 *
 */
public class Sheet
{
    // sheet protection flags
    public static final int PROT_FLAG_IS_PROTECTED              		= 0x00000001;
    /**
     * These two bits are set separately, so selection of locked and unlocked cells can each be
     * permitted alone.
     */
    public static final int PROT_FLAG_SELECT_LOCKED_CELLS       		= 0x00000002;
    public static final int PROT_FLAG_SELECT_UNLOCKED_CELLS     		= 0x00000004;
    /**
     * Both selection bits together, giving 0x00000006.
     */
    public static final int PROT_FLAG_SELECT_CELLS                      = PROT_FLAG_SELECT_LOCKED_CELLS | PROT_FLAG_SELECT_UNLOCKED_CELLS;
    public static final int PROT_FLAG_FORMAT_CELLS              		= 0x00000008;
    public static final int PROT_FLAG_FORMAT_COLUMNS            		= 0x00000010;
    public static final int PROT_FLAG_FORMAT_ROWS               		= 0x00000020;
    public static final int PROT_FLAG_INSERT_COLUMNS            		= 0x00000040;
    public static final int PROT_FLAG_INSERT_ROWS               		= 0x00000080;
    public static final int PROT_FLAG_INSERT_HYPERLINKS         		= 0x00000100;
    public static final int PROT_FLAG_DELETE_COLUMNS            		= 0x00000200;
    public static final int PROT_FLAG_DELETE_ROWS               		= 0x00000400;
    public static final int PROT_FLAG_SORT                      		= 0x00000800;
    public static final int PROT_FLAG_USE_AUTO_FILTER           		= 0x00001000;
    public static final int PROT_FLAG_USE_PIVOT_TABLE_REPORTS   		= 0x00002000;
    public static final int PROT_FLAG_EDIT_OBJECTS              		= 0x00004000;
    public static final int PROT_FLAG_EDIT_SCENARIOS            		= 0x00008000;
    /**
     * Has the same value as PROT_FLAG_AUTO_FUNCTION, bit 31, so a test against either mask also
     * matches the other.
     */
    public static final int PROT_FLAG_FREEZE_PANES              		= 0x80000000;
    public static final int PROT_FLAG_AUTO_FUNCTION             		= 0x80000000;
    public static final int PROT_FLAG_EDIT_CELL                 		= 0x40000000;
    public static final int PROT_FLAG_EDIT_SELECTION            		= 0x20000000;
    public static final int PROT_FLAG_PASTE                     		= 0x10000000;
    /**
     * Covers the top four bits, 0x10000000 through 0x80000000: paste, edit selection, edit cell
     * and the shared bit-31 flag.
     */
    public static final int PROT_FLAG_INTERNAL_FLAGS                    = 0xF0000000;
    /**
     * Bit 0 is clear, so a new sheet is not protected, but selecting locked and unlocked cells is
     * allowed.
     */
    public static final int DEFAULT_SHEET_PROTECTION = PROT_FLAG_SELECT_CELLS;

    public int optionFlags = 0x00000000;

    public String sheetName = null;
    public int type = 0;
    /**
     * Starts as 0x00000006 from DEFAULT_SHEET_PROTECTION; OR the PROT_FLAG_ values in or mask them
     * out to change single permissions.
     */
    public int protectionFlags = DEFAULT_SHEET_PROTECTION;
    /**
     * Created here so the field is never null on a new sheet; replacing it shares the new object,
     * while PaneInfo.copy duplicates the values instead.
     */
    public PaneInfo paneInfo = new PaneInfo();
    public CellRange selection = new CellRange();

    // count of cells
    // (not necessarily the same as the number of Cell entries,
    //  since some Cell entries might be empty shells for custom annotations, etc.)
    public int cellCount = 0;

    /**
     * The extents start at -1, one below index 0, until a row or column is recorded.
     */
    public int lastRow = -1;
    public int lastColumn = -1;
    public int lastDataRow = -1;
    public int lastDataColumn = -1;
    /**
     * Row and column defaults come from SheetToGoFile constants and apply wherever no format range
     * overrides them.
     */
    public int defaultColumnWidth = SheetToGoFile.DEFAULT_COLUMN_WIDTH;

    // column format ranges
    public IntVector columnFormatRanges = new IntVector();
    public DDataBuffer columnFormatData = new DDataBuffer( true );

    // row heights and format data
    public int defaultRowHeight = SheetToGoFile.DEFAULT_ROW_HEIGHT;
    public int defaultRowFlags = SheetToGoFile.DEFAULT_ROW_FLAGS;
    public IntVector rowFormatRanges = new IntVector();
    public DDataBuffer rowFormatData = new DDataBuffer( true );

    // 0 or more ranges of merged cells
    public int mergedRangeCount = 0;
    public CellRange[] mergedRanges = new CellRange[0];

    // refs to cells with Note Records that 
    // are associated with cells (CellXf, xfType=0). 
    public NoteCellRef[] noteCellRefs = new NoteCellRef[0];

    /**
     * An empty array rather than null, so code can read length without a null check.
     */
    public Column[] columns = new Column[0];

    // chart annotations
    public Vector charts = new Vector();

    // fonts used in charts
    public Vector chartFonts = null;
}
