package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.CellDisplay;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.recalc.RecalculationEngine;

import java.io.IOException;

/**
 * Represents a Sheet To Go workbook.
 */
public class SheetToGoFile {
	
	//
	// Protection flag constants.
	//
	public static final int PROT_PASSWORD_TO_MODIFY			= 0x00000002;
	public static final int PROT_PASSWORD_TO_OPEN			= 0x00000001;
	public static final int PROT_READ_ONLY					= 0x00000004;
	public static final int PROT_WORKBOOK_STRUCTURES		= 0x00000008;
	
	//
	// workbook protection option flags
	//
	public static final int WORKBOOK_PROT_FLAG_DELETE_SHEET = 0x0002;
	public static final int WORKBOOK_PROT_FLAG_INSERT_SHEET = 0x0001;
	public static final int WORKBOOK_PROT_FLAG_RENAME_SHEET = 0x0004;
	
	// Maximum number of unsupported formulas.
	public static final int UNSUPPORTED_FORMULA_CAP = 50;
	
	public static final int	 MAX_SHEET_NAME_LENGTH 		= 31;
	
	/**
	 * The type byte keeps the cell type in its low six bits and the comment and phonetic flags in
	 * the top two. A type of 0 after masking the flags means no cell.
	 */
	private static final int CELL_TYPE_FLAGS_MASK		= 0x000000C0;
	private static final int CELL_TYPE_COMMENT_FLAG		= 0x00000080;
	private static final int CELL_TYPE_PHONETIC_FLAG	= 0x00000040;
	
	public static final int STG_VERSION_NUM			= 1;
	
	//
	// the format data
	//
	public CellFormat[] mCellFormats;			// array of all cell formats
	public int mCellFormatCount;				// how many good ones are we using?
	public int mTransCellFormatCount;			// how many good trans ones are we using?
	public FontFormat[] mFontFormats;			// array of all font formats
	public int mFontFormatCount;				// how many good ones are we using?
	public int mTransFontFormatCount;			// how many good trans ones?
	public FontFamily[] mFontFamilies;			// array of all font families
	public int mFontFamilyCount;				// how many good ones are we using?
	public char[][] mNumberFormats;				// array of all number formats
	public int mNumberFormatCount;				// how many good ones are we using?
	
	//
	// the formula data
	//
	public byte[][] mFormulas;			// array of all formulas
	public int mFormulaCount;			// how many good ones are we using?
	public IntVector mFormulaHashList;	// the hash values for each formula
	public IntVector mFormulaSortOrder;	// The order to search for formulas; when adding new formulas,
										// search for them using the hash values.	
												
	public ExternSheet mExternSheets[];	// array of external sheet references
	public int mExternSheetCount;		// how many external sheet references
	
	public SupportingBook mSupportingBooks[];	// array of supporting books
	public int mSupportingBookCount;			// how many good supporting books we're using
	
	public DefinedName mDefinedNames[];			// array of supported defined names
	public int mDefinedNameCount;				// count of supported defined names
	
	//
	// sheet data
	//

	// Is this STG file using the 1904 date system instead of the windows default of 1900?
	public boolean mUse1904 = false;
	
	public Sheet mSheets[];				// array of sheets
	private int mActiveSheet;			// which sheet is selected?
	
	public int mProtectionFlags;		// file edit permissions
	
	//
	// Colors/Palette.
	//
	public int[] mPalette;		
	public int mPaletteSize;
	
	// Cache of deleted sheets
	public int mDeletedSheetCount = 0;
	public Sheet[] mDeletedSheetCache;
	
	public int mUnsupportedFormulaCount = 0;
	public CellRef[] mUnsupportedFormulas;
	
	public IntVector mUnsupportedNameFormulas;
	public IntVector mUnsupportedTableSheets;
	
	//
	// General initial-instance values.
	//
	public SheetToGoFile() {
		// Array lengths are capacities only. All the counts start at 0, and entries are filled in
		// by the add methods.
		mSheets					= new Sheet[0];
		mCellFormats			= new CellFormat[15];
		mFontFormats			= new FontFormat[4];
		mFontFamilies			= new FontFamily[0];
		mNumberFormats			= new char[8][];
		mFormulas				= new byte[0][];
		mFormulaHashList		= new IntVector();
		mFormulaSortOrder		= new IntVector();
		mExternSheets			= new ExternSheet[0];
		mSupportingBooks		= new SupportingBook[0];
		mDefinedNames			= new DefinedName[0];	

		mDeletedSheetCache = new Sheet[0];
		mUnsupportedFormulas = new CellRef[0];
		mUnsupportedNameFormulas = new IntVector();
		mUnsupportedTableSheets = new IntVector();
	}
	
	/**
	 * Determines if the workbook can be edited.
	 */
	public boolean isContentLocked() {
		// Any unsupported formula, unsupported name formula or unsupported table sheet locks the
		// whole workbook.
		return (mUnsupportedFormulaCount > 0) || (mUnsupportedNameFormulas.size() > 0) ||
			(mUnsupportedTableSheets.size() > 0);
	}
	
	/**
	 * Gets the active sheet index.
	 */
	public int getActiveSheet() {
		return mActiveSheet;
	}
	
	/**
	 * Sets the active sheet index.
	 */
	public void setActiveSheet(int sheet) {
		mActiveSheet = sheet;
	}
	
	/**
	 * Gets the Cell struct for given sheet, row and column.
	 */
	public boolean getCell(int sheet, int row, int column, Cell cell) {
		boolean exists = true;

		cell.sheet = sheet;
		cell.row = row;
		cell.column = column;
		cell.hasComment = false;
		cell.showPhonetic = false;
		
		// Rows are stored in blocks of 8192 per column. Row 20000 is in block 2 at offset 20000 -
		// 16384 = 3616.
		int arrayIndex = row / 8192;
		int offset = row - arrayIndex * 8192;
		
		// Only upper bounds are checked. A negative sheet, column or row still throws.
		if (sheet >= mSheets.length ||
			column >= mSheets[sheet].columns.length ||
			mSheets[sheet].columns[column] == null ||
			arrayIndex >= mSheets[sheet].columns[column].cellData.length ||
			offset >= mSheets[sheet].columns[column].cellData[arrayIndex].length()) {
			
			cell.type = Cell.VALUE_TYPE_BLANK;
			cell.formatIndex = -1;
			cell.formulaIndex = -1;
			cell.value = 0.0;
			cell.nextCellIndex = 0;
			exists = false;			
		} else {
			PackedCellData data = mSheets[sheet].columns[column].cellData[arrayIndex];
			cell.type = data.types[offset];
			cell.formatIndex = data.formatIndexes[offset];
			cell.formulaIndex = data.formulaIndexes[offset];
			cell.value = data.values[offset];
			cell.nextCellIndex = data.nextCellIndexes[offset];
			
			// Get comment and phonetic flag.
			cell.type &= 0xFF;	// to clear sign-extension
			if ((cell.type & CELL_TYPE_COMMENT_FLAG) != 0) {
				cell.type &= ~CELL_TYPE_COMMENT_FLAG;
				cell.hasComment = true;
			}
			if ((cell.type & CELL_TYPE_PHONETIC_FLAG) != 0) {
				cell.type &= ~CELL_TYPE_PHONETIC_FLAG;
				cell.showPhonetic = true;
			}
		
			// Stored type 0 means empty, and empty is reported as a blank (type 1) with no format
			// or formula. The flags were already read, so a comment-only cell returns false yet
			// has hasComment true.
			if (cell.type == Cell.VALUE_TYPE_NONEXISTENT) {
				cell.type = Cell.VALUE_TYPE_BLANK;
				cell.formatIndex = -1;
				cell.formulaIndex = -1;
				cell.value = 0.0;
				exists = false;
			}
		}
		
		return exists;
	}
	
	/**
	 * Gets the Cell struct for given sheet, row and column ASSUMING the values
	 * asked for are real!
	 */
	public void getExistentCell(int sheet, int row, int column, Cell cell) {
		cell.sheet = sheet;
		cell.row = row;
		cell.column = column;
		cell.hasComment = false;
		cell.showPhonetic = false;
		
		int arrayIndex = row / 8192;
		int offset = row - arrayIndex * 8192;
		
		// No bounds checks are made. The sheet, column, block and offset must all exist in
		// storage, or an ArrayIndexOutOfBoundsException follows.
		PackedCellData data = mSheets[sheet].columns[column].cellData[arrayIndex];
		cell.type = data.types[offset];
		cell.formatIndex = data.formatIndexes[offset];
		cell.formulaIndex = data.formulaIndexes[offset];
		cell.value = data.values[offset];
		cell.nextCellIndex = data.nextCellIndexes[offset];
			
		// Get comment and phonetic flag.
		cell.type &= 0xFF;	// to clear sign-extension
		if ((cell.type & CELL_TYPE_COMMENT_FLAG) != 0) {
			cell.type &= ~CELL_TYPE_COMMENT_FLAG;
			cell.hasComment = true;
		}
		if ((cell.type & CELL_TYPE_PHONETIC_FLAG) != 0) {
			cell.type &= ~CELL_TYPE_PHONETIC_FLAG;
			cell.showPhonetic = true;
		}

		if (cell.type == Cell.VALUE_TYPE_NONEXISTENT) {
			cell.type = Cell.VALUE_TYPE_BLANK;
			cell.formatIndex = -1;
			cell.formulaIndex = -1;
			cell.value = 0.0;
		}
	}
	
	/**
	 * Add the cell to the file.
	 * This method assumes that the Cell struct contains the proper information.
	 */
	public void addCell(Cell cell) {
		addCell(cell.sheet, cell.row, cell.column, cell.type, cell.formatIndex, cell.formulaIndex,
				cell.nextCellIndex, cell.value, cell.hasComment, cell.showPhonetic);
	}
	
	/**
	 * Add a cell to the file.
	 */
	public void addCell(
		int sheet, int row, int column, int type, int formatIndex, 
		int formulaIndex, int nextCellIndex, double value, boolean hasComment,
		boolean showPhonetic)
	{
		// A sheet index at or beyond the sheet count is silently ignored. Columns, row blocks and
		// block length all grow on demand.
		if (sheet >= mSheets.length)	return;
		
		// A blank cell without format or formula is stored as empty.
		if (type == Cell.VALUE_TYPE_BLANK && formatIndex == -1 && formulaIndex == -1)
			type = Cell.VALUE_TYPE_NONEXISTENT;
		
		Sheet sheetObj = mSheets[sheet];
		
		while (column >= sheetObj.columns.length)
			sheetObj.columns = STGMemUtils.expandArray(sheetObj.columns);
		
		if (sheetObj.columns[column] == null)
			sheetObj.columns[column] = new Column();
			
		Column colObj = sheetObj.columns[column];
		int arrayIndex = row / 8192;
		
		while (arrayIndex >= colObj.cellData.length)
			colObj.cellData = (PackedCellData[])Arrays.add(colObj.cellData, new PackedCellData(), true);
		
		PackedCellData cellDataObj = colObj.cellData[arrayIndex];
		int offset = row - arrayIndex * 8192;
		
		while (offset >= cellDataObj.length())
			cellDataObj.expand();
		
		// cellCount rises only when the stored byte, flag bits included, was 0 and the new type is
		// not 0. Overwriting a cell with empty never lowers it.
		if (cellDataObj.types[offset] == Cell.VALUE_TYPE_NONEXISTENT && type != Cell.VALUE_TYPE_NONEXISTENT)
			sheetObj.cellCount++;
		
		// conditionally increase last row and column values
		if (type != Cell.VALUE_TYPE_NONEXISTENT || hasComment) {
			if (row > sheetObj.lastDataRow) {
				sheetObj.lastDataRow = row;
				if (row > sheetObj.lastRow)
					sheetObj.lastRow = row;
			}
			if (column > sheetObj.lastDataColumn) {
				sheetObj.lastDataColumn = column;
				if (column > sheetObj.lastColumn)
					sheetObj.lastColumn = column;
			}
		}
		
		// Set comment and show phonetic flag.
		if (hasComment)
			type |= CELL_TYPE_COMMENT_FLAG;
		if (showPhonetic)
			type |= CELL_TYPE_PHONETIC_FLAG;
		
		// store the data
		cellDataObj.types[offset] = (byte)type;
		cellDataObj.formatIndexes[offset] = (short)formatIndex;
		cellDataObj.formulaIndexes[offset] = (short)formulaIndex;
		cellDataObj.values[offset] = value;
		cellDataObj.nextCellIndexes[offset] = nextCellIndex;
	}
	
	/**
	 * Update the properties of an existing cell.
	 */
	public void setCell(Cell cell) {
		// The cell's block must already exist, because nothing is grown here. cell.type is
		// rewritten to 0 when it is an unformatted blank.
		int arrayIndex = cell.row / 8192;
		int offset = cell.row - arrayIndex * 8192;
		
		// A blank cell without format or formula is stored as empty.
		if (cell.type == Cell.VALUE_TYPE_BLANK && cell.formatIndex == -1 && cell.formulaIndex == -1)
			cell.type = Cell.VALUE_TYPE_NONEXISTENT;

		PackedCellData data = mSheets[cell.sheet].columns[cell.column].cellData[arrayIndex];
		data.types[offset] = (byte)cell.type;
		data.formatIndexes[offset] = (short)cell.formatIndex;
		data.formulaIndexes[offset] = (short)cell.formulaIndex;
		data.values[offset] = cell.value;
		data.nextCellIndexes[offset] = cell.nextCellIndex;
		
		// Set the comment flag.
		if (cell.hasComment) {
			// Only lastRow and lastColumn follow a comment. cellCount, lastDataRow and
			// lastDataColumn are not updated here.
			data.types[offset] |= CELL_TYPE_COMMENT_FLAG;
			
			// Update comment row/col for select/skip operations.
			if (cell.row > mSheets[cell.sheet].lastRow)
				mSheets[cell.sheet].lastRow = cell.row;
			if (cell.column > mSheets[cell.sheet].lastColumn)
				mSheets[cell.sheet].lastColumn = cell.column;
		}
		
		// Set the phonetic flag.
		if (cell.showPhonetic)
			data.types[offset] |= CELL_TYPE_PHONETIC_FLAG;
	}
	
	/**
	 * Set the topology information (nextCellIndex) for the cell.
	 */
	public void setCellTopology(Cell cell) {
		int arrayIndex = cell.row / 8192;
		int offset = cell.row - arrayIndex * 8192;
		
		mSheets[cell.sheet].columns[cell.column].cellData[arrayIndex].nextCellIndexes[offset] =
			cell.nextCellIndex;
	}
	
	/**
	 * Resets the topology of all the cells to zero.
	 * This method should be called immediately prior to iterating over the cells
	 * in a "populate topology" context.
	 */
	public void resetCellTopology() {
		for (int s = 0, numSheets = mSheets.length; s < numSheets; s++)
			for (int c = 0, numCols = mSheets[s].columns.length; c < numCols; c++)
				if (mSheets[s].columns[c] != null)
					for (int g = 0, numGroups = mSheets[s].columns[c].cellData.length; g < numGroups; g++)
						Arrays.zero(mSheets[s].columns[c].cellData[g].nextCellIndexes);
	}
	
	/**
	 * Get the next cell using the current cell as reference.
	 * This method assumes the caller also knows the range of columns to search.
	 * The function returns true if a next cell was found; if one wasn't, then the status
	 * of iter, should be questioned.
	 */
	public boolean getNextCell(CellIterator iter) {
		
		// Row-major scan limited to firstColumn..lastColumn. It covers the rest of the current
		// row, then each later row up to lastRow. The cost is rows times columns, even over empty
		// areas.
		if (!iter.sparseSheet) {
			
			// The new sheet.
			Cell cell = iter.currentCell;
			int column = cell.column;
			int row = cell.row;
			Sheet sheetObj = mSheets[cell.sheet];
			int firstColumn = iter.firstColumn;
			int lastColumn = iter.lastColumn;
			int lastRow = iter.lastRow;
			int columnLength = sheetObj.columns.length;
			Column[] colArray = sheetObj.columns;
			
			// Step back one column on the first iteration so the starting cell is examined.
			if (iter.firstIteration) {
				column--;
				iter.currentCell.column--;
				iter.firstIteration = false;
			}
			
			// The first iteration starts one column to the left, so the starting cell itself can
			// be returned.
			while (++column <= lastColumn) {
				if (column >= columnLength || colArray[column] == null)
					continue;
				
				Column colObj = colArray[column];
				int arrayIndex = row / 8192;
				if (arrayIndex >= colObj.cellData.length)	continue;
				
				PackedCellData cellDataObj = colObj.cellData[arrayIndex];
				int offset = row - arrayIndex * 8192;
				if (offset >= cellDataObj.length())	continue;
				
				int type = cellDataObj.types[offset];
				
				// A type of 0 (ignoring the flag bits) implies the cell is blank.
				if ((type & ~CELL_TYPE_FLAGS_MASK & 0xFF) == 0)	continue;
				
				// The cell exists. Populate the Cell object with data and return.
				cell.type = cellDataObj.types[offset];
				cell.formatIndex = cellDataObj.formatIndexes[offset];
				cell.formulaIndex = cellDataObj.formulaIndexes[offset];
				cell.value = cellDataObj.values[offset];
				cell.nextCellIndex = cellDataObj.nextCellIndexes[offset];
				
				// Get comment and phonetic flag.
				cell.type &= 0xFF;	// to clear sign-extension
				if ((cell.type & CELL_TYPE_COMMENT_FLAG) != 0) {
					cell.type &= ~CELL_TYPE_COMMENT_FLAG;
					cell.hasComment = true;
				} else {
					cell.hasComment = false;
				}
				if ((cell.type & CELL_TYPE_PHONETIC_FLAG) != 0) {
					cell.type &= ~CELL_TYPE_PHONETIC_FLAG;
					cell.showPhonetic = true;
				} else {
					cell.showPhonetic = false;
				}
				
				cell.column = column;
				cell.row = row;
				return true;
			}
			
			// Force a wrap to the first column on subsequent rows.
			while (++row <= lastRow) {
				// Every later row restarts at firstColumn, not at column 0.
				column = firstColumn - 1;
				
				while (++column <= lastColumn) {
					if (column >= columnLength || colArray[column] == null)	continue;
						
					Column colObj = colArray[column];
					int arrayIndex = row / 8192;
					
					if (arrayIndex >= colObj.cellData.length)	continue;
					
					PackedCellData cellDataObj = colObj.cellData[arrayIndex];
					int offset = row - arrayIndex * 8192;
					
					if (offset >= cellDataObj.length())	continue;
					
					int type = cellDataObj.types[offset];
					
					// A type of 0 (ignoring the flag bits) implies the cell is blank.
					if ((type & ~CELL_TYPE_FLAGS_MASK & 0xFF) == 0)	continue;
					
					// The cell exists. Populate the Cell object with data and return.
					cell.type = cellDataObj.types[offset];
					cell.formatIndex = cellDataObj.formatIndexes[offset];
					cell.formulaIndex = cellDataObj.formulaIndexes[offset];
					cell.value = cellDataObj.values[offset];
					cell.nextCellIndex = cellDataObj.nextCellIndexes[offset];
					
					// Get comment and phonetic flag.
					cell.type &= 0xFF;	// to clear sign-extension
					if ((cell.type & CELL_TYPE_COMMENT_FLAG) != 0) {
						cell.type &= ~CELL_TYPE_COMMENT_FLAG;
						cell.hasComment = true;
					} else {
						cell.hasComment = false;
					}
					if ((cell.type & CELL_TYPE_PHONETIC_FLAG) != 0) {
						cell.type &= ~CELL_TYPE_PHONETIC_FLAG;
						cell.showPhonetic = true;
					} else {
						cell.showPhonetic = false;
					}
					
					cell.column = column;
					cell.row = row;
					return true;
				}
			}
			
			return false;
		} else
			return getNextCellSparse(iter);
	}
	
	/*
	 * Get the next cell with comment using the current cell as reference.
	 * This method assumes the caller also knows the range of columns to search.
	 * The function returns true if a next cell was found; if one wasn't, then the status
	 * of iter, should be questioned.
	 */
	public boolean getNextCellWithComment(CellIterator iter) {
		boolean success = false;
		NoteCellRef newPos = new NoteCellRef();
		int sheetIndex = iter.currentCell.sheet;
		int c = mSheets[sheetIndex].noteCellRefs.length;
		int j;
		
		// Step back one column on the first iteration so the starting cell is examined.
		if (iter.firstIteration) {
			iter.currentCell.column--;
			iter.firstIteration = false;
		}

		// Find next cell that has a note.
		newPos.row = iter.currentCell.row;
		newPos.col = iter.currentCell.column + 1;
		// noteCellRefs must be kept in the order this binary search relies on. A miss returns
		// -(insertion point) - 1, so -j - 1 is the first note after the probe position. The
		// iterator's row and column bounds are not applied here.
		j = Arrays.binarySearch(mSheets[sheetIndex].noteCellRefs, newPos, newPos, 0, c);
		if (j < 0) {	// set index to the next element in this case
			j = -j - 1;
		}
		if (j < c) {
			success = true;
			iter.currentCell.row = mSheets[sheetIndex].noteCellRefs[j].row;
			iter.currentCell.column = mSheets[sheetIndex].noteCellRefs[j].col;
		}
		
		return success;
	}
	
	/**
	 * Get the next cell, using the current cell as reference, that has a formula in it.
	 * This method assumes the caller also knows the range of rows to search.
	 * The function returns true if a next cell was found; if one wasn't, then the status
	 * of iter, should be questioned.
	 */
	public boolean getNextFormulaCell(final CellIterator iterator) {
	
		// The new sheet.
		Cell cell = iterator.currentCell;
		// Column-major scan. It walks down a column from firstRow to lastRow, then moves to the
		// next column.
		int column = cell.column;
		int row;
		
		// Step back one row on the first iteration so the starting cell is examined.
		if (iterator.firstIteration) {
			row = cell.row - 1;
			cell.row = row;
		} else {
			row = cell.row;
		}
		
		Sheet sheetObj = mSheets[cell.sheet];
		int firstRow = iterator.firstRow;
		int lastRow = iterator.lastRow;
		int lastColumn = iterator.lastColumn;
		Column[] colArray = sheetObj.columns;
		int columnLength = colArray.length;
	
		if (iterator.firstIteration) {
			iterator.firstIteration = false;
		}
		
		// Walk down each column, wrapping to the first row of the next column
		//   when the row bounds are exceeded.
		search:
		while (true) {
			// Leaving the row range wraps to firstRow of the next column. Passing lastColumn ends
			// the search.
			if (++row > lastRow) {
				row = firstRow;
				if (++column > lastColumn)
					return false;	// Nothing found.
			}
			
			if (column >= columnLength || colArray[column] == null) {
				// Skip the rest of this column.
				row = lastRow;
				continue;
			}
			
			Column colObj = colArray[column];
			int arrayIndex = row / 8192;
			if (arrayIndex >= colObj.cellData.length) {
				row = lastRow;
				continue;
			}
			
			PackedCellData cellDataObj = colObj.cellData[arrayIndex];
			int offset = row - arrayIndex * 8192;
			
			int lengthPacked = cellDataObj.length();
			if (offset >= lengthPacked) {
				// Jump to the last row of this block so the next ++row enters the next block. For
				// row 9000 in a block of length 500, row becomes 16383 and the scan resumes at
				// 16384.
				row = ((arrayIndex + 1) * 8192) - 1;
				continue;
			}
				
			// Skip blank cells and cells without a formula.
			while ((cellDataObj.types[offset] & ~CELL_TYPE_FLAGS_MASK & 0xFF) == 0 ||
				cellDataObj.formulaIndexes[offset] == -1)
			{
				row++;
	
				// Check bounds.
				if (++offset >= lengthPacked || row > lastRow) {
					// A block ran out or lastRow was passed inside the skip loop. If the jump
					// lands past lastRow, the next ++row wraps to the next column.
					row = ((arrayIndex + 1) * 8192) - 1;
					continue search;
				}
			}
				
			cell.column = column;
			cell.row = row;
			return true;
		}
	}
	
	/**
	 * Get the next row using the current row and last known cells in each column
	 * as reference.
	 * This method assumes the caller also knows the range of columns to search.
	 * The function returns true if a next row was found; if one wasn't, then the
	 * status of iter should be questioned.
	 */
	public boolean getNextRow(CellIterator iter) {
		// Returns one cell per row, the lowest row at or after the one needed. Rows with no cell
		// in any column are skipped over.
		int startColumn = 0;
		int nextRowNeeded;
		
		// Get the row we're looking to return next.
		if (iter.firstIteration)
			nextRowNeeded = iter.currentCell.row;
		else
			nextRowNeeded = iter.currentCell.row + 1;
		
		int nextRow = -1;
		int nextColumn = -1;
		int cellRow = -1;
		int columnContainingCell = -1;
		
		// nextCells caches, per column, the row of that column's next non-blank cell, with -1
		// meaning none. Its length is lastDataColumn + 1.
		if (iter.firstIteration) {
			// Initialize array with row numbers in each column of 1st cell.
			iter.nextCells = getFirstCellsInColumns(iter.currentCell.sheet,
				iter.currentCell.row, startColumn);
		}
		
		// Try the current cell location (speed may be acceptable if cells are adjacent).
		if (!iter.firstIteration &&
			iter.nextCells[iter.currentCell.column] == nextRowNeeded)
		{
			// Fast path: the column just visited often has the next row too, which saves scanning
			// every column.
			nextRow = nextRowNeeded;
			nextColumn = iter.currentCell.column;
		}
		
		if (iter.firstIteration)
			iter.firstIteration = false;
		
		int endColumn = iter.nextCells.length;
		
		// Ask each column to return its next cell until we have what we need.
		if (nextRow == -1) {
			// Stale entries below the needed row are refreshed lazily, only when reached.
			for (int c = startColumn; c < endColumn; c++) {
				int r = iter.nextCells[c];
				if (r == -1)
					continue;	// no cell in this column
					
				if (r < nextRowNeeded) {
					// Get next cell in this column after the row needed.
					iter.nextCells[c] = getNextCellInColumn(
						mSheets[iter.currentCell.sheet].columns[c], nextRowNeeded - 1);
					if (iter.nextCells[c] == -1)
						continue;	// no more cells in column
						
					r = iter.nextCells[c];
				}
				
				if (r == nextRowNeeded) {
					// Found match.
					nextRow = nextRowNeeded;
					nextColumn = c;
					break;
				} else if (r < cellRow || (cellRow == -1)) {
					cellRow = r;
					columnContainingCell = c;
				}
			}
			
			if (nextRow == -1 && cellRow  != -1) {
				// No match; settle for the nearest cell after nextRowNeeded.
				nextRow = cellRow;
				nextColumn = columnContainingCell;
			}
		}
		
		// Move to the row we found, or return false if we didn't find one.
		if (nextRow == -1) {
			// There are no more rows.
			return false;
		} else if (nextRow > iter.lastRow) {
			// The row is below the last row in our desired range; stop iterating.
			return false;
		} else {
			// We found a row we need to visit within our desired range. Move
			// the current cell and update the next cells array.
			iter.currentCell.row = nextRow;
			iter.currentCell.column = nextColumn;
			
			getExistentCell(iter.currentCell.sheet, nextRow, nextColumn, iter.currentCell);
			
			// After a move, only the visited column's cache entry is advanced past nextRow.
			iter.nextCells[nextColumn] = getNextCellInColumn(
				mSheets[iter.currentCell.sheet].columns[nextColumn], nextRow);
			return true;
		}
	}
	
	/**
	 * Given the formula represented in <tt>newFormulaBuffer</tt>, this method
	 * searches the current file model for that formula, to determine the
	 * formula index associated with the pre-existing or new tokenized formula.
	 */
	public int addFormula(byte[] newFormulaBuffer) {
		
		int foundFormulaIndex = -1;
		int formulaIndex = 0;
		int insertionIndex = -1;
		int hashCompare = 0;
		
		int lo, mid = 0, hi;
		hi = mFormulaCount - 1;
		
		int hashGoal = getFormulaHash(newFormulaBuffer);
		lo = 0;
		
		// Binary search over mFormulaSortOrder, which lists formula indexes in ascending hash
		// order. mFormulaHashList is indexed by formula index, not by sort position. An empty
		// table skips the loop and leaves hashCompare at 0.
		while (lo <= hi) {
			mid = (lo + hi) >> 1;
			formulaIndex = mFormulaSortOrder.elementAt(mid);
			hashCompare = mFormulaHashList.elementAt(formulaIndex);
			
			if (hashGoal < hashCompare) {
				hi = mid - 1;
			} else if (hashGoal > hashCompare) {
				lo = mid + 1;
			} else {
				break;
			}
		}
		
		// A hash hit lands on one arbitrary entry of a run of equal hashes. The bytes are compared
		// at mid, then the run is walked outward in both directions, because the matching formula
		// may sit anywhere in the run.
		if (hashCompare == hashGoal) {
			if (Arrays.equals(mFormulas[formulaIndex], newFormulaBuffer))
				foundFormulaIndex = formulaIndex;
				
			// Start searching before current formula
			if (foundFormulaIndex == -1) {
				for (lo = mid - 1; lo >= 0; lo--) {
					formulaIndex = mFormulaSortOrder.elementAt(lo);
					if (mFormulaHashList.elementAt(formulaIndex) == hashGoal) {
						if (Arrays.equals(mFormulas[formulaIndex], newFormulaBuffer)) {
							foundFormulaIndex = formulaIndex;
							break;
						}					
					} else
						break;
				}
			}
			
			// Start searching after current formula
			if (foundFormulaIndex == -1) {
				for (hi = mid + 1; hi < mFormulaCount; hi++) {
					formulaIndex = mFormulaSortOrder.elementAt(hi);
					if (mFormulaHashList.elementAt(formulaIndex) == hashGoal) {
						if (Arrays.equals(mFormulas[formulaIndex], newFormulaBuffer)) {
							foundFormulaIndex = formulaIndex;
							break;
						}
					} else
						break;
				}
			}
			
			if (foundFormulaIndex == -1) {
				// No byte match inside a run of equal hashes. Inserting at mid keeps the sort
				// order valid, because every neighbour in the run has the same hash.
				insertionIndex = mid;
			}
		} else {
			// On a hash miss the search ends with lo at the first position whose hash is greater,
			// which is the sorted insertion point.
			insertionIndex = lo;
		}
		
		// Not found, so let's add this one to the formulas array.
		if (foundFormulaIndex == -1) {
			foundFormulaIndex = mFormulaCount++;
			
			if (mFormulaCount > mFormulas.length)
				mFormulas = STGMemUtils.expandArray(mFormulas);
			
			mFormulas[foundFormulaIndex] = Arrays.copy(newFormulaBuffer);
			
			mFormulaHashList.addElement(hashGoal);
			// Both lists must grow together. The hash is appended at the new formula index, while
			// the sort order gets that index inserted at its hash position. Adding one without the
			// other breaks later lookups.
			mFormulaSortOrder.insertElementAt(foundFormulaIndex, insertionIndex);
		}
		
		return foundFormulaIndex;
	}
	
	/**
	 * This method returns the hash value for a formula.
	 */
	private int getFormulaHash(byte[] formula) {
		// Each byte is folded in from last to first as hash * 33 + byte, starting from 5381, and
		// int overflow simply wraps. Bytes are signed here, so 0xFF adds -1. For the one-byte
		// formula {1} the result is 5381 * 33 + 1 = 177574. Different formulas can share a hash,
		// so a hash match alone never proves equality.
		int hash = 5381;
		
		for (int i = formula.length; i > 0;)
			hash = (hash << 5) + hash + formula[--i];
			
		return hash;
	}
	
	/**
	 * Search for the number format represented by the "c" string. If a matching
	 * one is found, then the index is returned, otherwise, the new number format
	 * is added to the mNumberFormats collection and the new index returned.
	 */
	public int addNumberFormat(char[] c) {
		// Linear search that keeps formats unique. A new format is stored as a copy of the array,
		// and the returned index is stable.
		int index = -1;
		
			for (int x = 0; x < mNumberFormatCount; x++)
				if (Arrays.equals(c, mNumberFormats[x])) {
					index = x;
					break;
				}
			
			// no dice?  then add it to the end
			if (index == -1) {
				index = mNumberFormatCount++;
				
				if (mNumberFormatCount > mNumberFormats.length)
					mNumberFormats = STGMemUtils.expandArray(mNumberFormats);
				
				mNumberFormats[index] = Arrays.copy(c);
			}
		
		return index;	
	}
	
	/**
	 * Search for/add the cell format. If found, return the index of the found
	 * cell format. If added, return the new cell's index.
	 */
	public int addCellFormat(CellFormat f, int parentIndex) {
		int index = -1;
		
		// parentFormatIndex is set on the caller's object before the search. So the argument is
		// changed, and the parent is part of what gets compared and stored.
		f.parentFormatIndex = parentIndex;
		
			// check if we have the format already
			for (int x = mTransCellFormatCount; x < mCellFormatCount; x++)
				if (f.equals(mCellFormats[x])) {
					index = x;
					break;
				}
			
			// if we didn't find a 'match', then we must add the format
			if (index == -1) {
				// Only entries from mTransCellFormatCount on are searched. Entries below it are
				// never reused and never returned as a match.
				index = mCellFormatCount++;
				
				if (mCellFormatCount > mCellFormats.length)
					mCellFormats = STGMemUtils.expandArray(mCellFormats);
				
				mCellFormats[index] = new CellFormat();
				mCellFormats[index].copy(f);
			}
		return index;
	}
	
	/**
	 * Search for/add the font format. If found, return the index of the found
	 * font format. If added, return the new font's index.
	 */
	public int addFontFormat(FontFormat f, int parentIndex) {
		int index = -1;
		
		// Same rules as addCellFormat. The argument's parent is overwritten, and entries below
		// mTransFontFormatCount are never matched.
		f.parentFormatIndex = parentIndex;
		
			// check if we have the format already
			for (int x = mTransFontFormatCount; x < mFontFormatCount; x++)
				if (f.equals(mFontFormats[x])) {
					index = x;
					break;
				}
				
			// if we didn't find a 'match', then we must add the format
			if (index == -1) {
				index = mFontFormatCount++;
				
				if (mFontFormatCount > mFontFormats.length)
					mFontFormats = STGMemUtils.expandArray(mFontFormats);
				
				mFontFormats[index] = new FontFormat();
				mFontFormats[index].copy(f);
			}
			
		return index;
	}
	
	/**
	 * Goes to get the next cell, using the CellIterator as a full cell reference;
	 * used when the file's cells are sparse to return the next set row of cells.
	 *
	 * @see getNextCell( CellIterator )
	 */
	private boolean getNextCellSparse(CellIterator iter) {
		// Sparse variant of getNextCell. It keeps row-major order using the nextCells cache
		// instead of probing every cell.
		int startColumn;
		
		// Get the next column we're looking to return next.
		if (iter.firstIteration)
			startColumn = iter.currentCell.column;
		else
			startColumn = ++(iter.currentCell.column);
		
		int nextRow = -1;
		int columnContainingCell = -1;
		
		// Get the row we're looking to be greater in rank than the above.
		int currentRow = iter.currentCell.row;
		
		if (iter.firstIteration) {
			// Initialize array with row numbers in each column of 1st cell.
			iter.nextCells = getFirstCellsInColumns(iter.currentCell.sheet,
				iter.currentCell.row, startColumn);
				
			iter.firstIteration = false;
		}
		
		int endColumn = iter.nextCells.length;
		int startColumn2 = 0;
		int endColumn2 = startColumn;
		
		// First pass: the rest of the current row; second pass: the columns
		//   before the start column on the following rows.
		for (int h = 0; h < 2; ++h) {
			// Pass one checks columns from startColumn on at currentRow or later. Pass two checks
			// the columns to the left at the following row or later. An exact hit on currentRow
			// ends pass one, since nothing can come earlier.
			for (int c = startColumn; c < endColumn; c++) {
				int r = iter.nextCells[c];
				if (r == -1) {
					continue;	// no cell in this column
				}
				
				if (r >= currentRow) {
					// On the same row the lower column wins, so pass two can still replace a
					// pass-one find that lies further right.
					if (r < nextRow || (r == nextRow && c < columnContainingCell) || nextRow == -1) {
						nextRow = r;
						columnContainingCell = c;
						
						if (r == currentRow)
							break;
					}
				}
			}
			
			// Swap the column windows and step the minimum row forward for pass two.
			int temp;
			temp = startColumn;
			startColumn = startColumn2;
			endColumn = temp;
			startColumn2 = endColumn2;
			currentRow++;
		}
		
		// Move to the cell we found, or return false if we didn't find one.
		if (nextRow == -1) {
			// There are no more cells.
			return false;
		} else {
			// We found a cell we need to visit within our desired range. Move
			// the current cell and update the next cells array.
			iter.currentCell.row = nextRow;
			iter.currentCell.column = columnContainingCell;
			
			getExistentCell(iter.currentCell.sheet, nextRow,
				columnContainingCell, iter.currentCell);
			
			iter.nextCells[columnContainingCell] =  getNextCellInColumn(
				mSheets[iter.currentCell.sheet].columns[columnContainingCell], nextRow);
			
			return true;
		}
	}
	
	/**
	 * This method creates an array with one element for each column in which
	 * there is data (from 0 to lastDataColumn). Each element contains the row
	 * number of the next cell in that column which is located at or below
	 * <tt>minimumRow</tt>. An element with value "-1" signifies that no such
	 * cell exists in that column (i.e. it is blank at that row and below).
	 * This function is only needed for sparse sheets and is called internally
	 * by the same functions that check <tt>sparseSheet</tt>.
	 */
	private int[] getFirstCellsInColumns(int sheet, int minimumRow, int columnsBelow) {
		int[] nextCells = new int[mSheets[sheet].lastDataColumn + 1];
		
		for (int c = 0; c <= mSheets[sheet].lastDataColumn; c++) {
			// Columns at or right of columnsBelow may yield minimumRow itself. Columns to the left
			// have been passed on that row, so they start strictly after it.
			if (c >= mSheets[sheet].columns.length || mSheets[sheet].columns[c] == null)
				nextCells[c] = -1;	// no cell in this column
			else if (c >= columnsBelow)
				nextCells[c] = getNextCellInColumn(mSheets[sheet].columns[c], minimumRow - 1);
			else
				nextCells[c] = getNextCellInColumn(mSheets[sheet].columns[c], minimumRow);
		}
		
		return nextCells;
	}
	
	/**
	 * Helper for <tt>getNextCellSparse()</tt>, this method returns the row
	 * number of the next cell in the specified column that begins after the
	 * specified row. A return value of "-1" implies that the column contains no
	 * further cells. The <tt>col</tt> parameter must be non-null.
	 */
	private int getNextCellInColumn(Column col, int beginAfterRow) {
		// Start calculating at one row below the desired start row.
		int currentRow = beginAfterRow + 1;
		
		// Get adjusted index data for the first block of cells.
		int blockIndex = currentRow / 8192;
		// Scanning begins at beginAfterRow + 1, which must be at least 0. For beginAfterRow 8191
		// the scan starts at block 1, offset 0. Comment-only cells count as blank. A start block
		// past the end returns -1.
		int blockOffset = currentRow - blockIndex * 8192;
		
		int i = 0, j = 0;
		
		// Loop thru all blocks of packed cell data.
		for (i = blockIndex; i < col.cellData.length; i++) {
			// Stop if we found a non-blank cell!
			for (j = blockOffset;
				j < col.cellData[i].length() &&
				(col.cellData[i].types[j] & ~CELL_TYPE_FLAGS_MASK & 0xFF) == 0;
				j++)
				;
				
			if (j < col.cellData[i].length())
				break;
			
			// Next time around we should start at the beginning of the block.
			blockOffset = 0;
		}
		
		// Figure out what row this cell belongs to by adding the block index
		// and block offset of the cell together. Return -1 if not found.
		return (i >= col.cellData.length) ? -1 : (i * 8192 + j);
	}
	
	
	// -- Helper methods --
	
	public static void compareFiles(SheetToGoFile file1, SheetToGoFile file2,
			ExcelModel model1, ExcelModel model2,
			int noteCompareMode, boolean isLiteCompare)
	{
	}
	
	private static void compareFiles(SheetToGoFile file1, SheetToGoFile file2,
			ExcelModel model1, ExcelModel model2,
			int noteCompareMode)	throws IOException
	{
		// Differing protection flags first get PROT_READ_ONLY cleared on file2. This changes
		// file2, and only the remaining bits are then asserted equal.
		if (file1.mProtectionFlags != file2.mProtectionFlags) {
			file2.mProtectionFlags &= ~PROT_READ_ONLY;
		}
		if (file1.mProtectionFlags != file2.mProtectionFlags)
			Debug.debug_assert(false, "Protection flags differ in compareFiles()");
		
		// Active sheets should be the same.
		if (file1.mActiveSheet != file2.mActiveSheet)
			Debug.debug_assert(false, "Active sheets differ in compareFiles()");
			
		// Number of sheets should be the same.
		if (file1.mSheets.length != file2.mSheets.length)
			Debug.debug_assert(false, "Sheet counts differ in compareFiles()");
		
		// Sheets should be the same.
		for (int i = 0; i < file1.mSheets.length; i++)
			compareSheets(file1, file2, i, noteCompareMode);
		
		// Cell formats should be the same.
		if (file1.mCellFormatCount != file2.mCellFormatCount)
			Debug.debug_assert(false, "Cell format counts differ in compareFiles()");
			
		for (int i = 0; i < file1.mCellFormatCount; i++) {
			compareCellFormats(file1, file1.mCellFormats[i], file2, file2.mCellFormats[i]);
		}
		
		// Font formats should be the same.
		if (file1.mFontFormatCount != file2.mFontFormatCount)
			Debug.debug_assert(false, "Font format counts differ in compareFiles()");
			
		for (int i = 0; i < file1.mFontFormatCount; i++)
			compareFontFormats(file1.mFontFormats[i], file2.mFontFormats[i]);
		
		// Font families should be the same.
		if (file1.mFontFamilyCount != file2.mFontFamilyCount)
			Debug.debug_assert(false, "Font family counts differ in compareFiles()");
		
		for (int i = 0; i < file1.mFontFamilyCount; i++)
			compareFontFamilies(file1.mFontFamilies[i], file2.mFontFamilies[i]);
		
		// Number formats should be the same.
		if (file1.mNumberFormatCount != file2.mNumberFormatCount)
			Debug.debug_assert(false, "Number format counts differ in compareFiles()");
		
		for (int i = 0; i < file1.mNumberFormatCount; i++)
			compareNumberFormats(file1.mNumberFormats[i], file2.mNumberFormats[i]);
		
		// Supporting books should be the same.
		if (file1.mSupportingBookCount != file2.mSupportingBookCount)
			Debug.debug_assert(false, "Supporting book counts differ in compareFiles()");
		
		for (int i = 0; i < file1.mSupportingBookCount; i++)
			compareSupportingBooks(file1.mSupportingBooks[i], file2.mSupportingBooks[i]);
		
		if (file1.mDefinedNameCount != file2.mDefinedNameCount)
			Debug.debug_assert(false, "Defined name counts differ in compareFiles()");
		
		if (file1.mPaletteSize != file2.mPaletteSize)
			Debug.debug_assert(false, "Palette sizes differ in compareFiles()");
		
		for (int i = 0; i < file1.mPaletteSize; i++) {
			if (file1.mPalette[i] != file2.mPalette[i])
				Debug.debug_assert(false, "Palette values differ in compareFiles()");
		}
		
		// The second file may hold more formulas than the first.
		if (file1.mFormulaCount > file2.mFormulaCount)
			Debug.debug_assert(false, "Formula counts differ in compareFiles()");
			
		if (file1.isContentLocked())
			Debug.debug_assert(false, "Edited a locked file in compareFiles()");
		
		if (file2.isContentLocked())
			Debug.debug_assert(false, "Saved a locked file in compareFiles()");
		
		// Compare all cells from collection.
		compareAllCells(file1, file2, model1, model2, noteCompareMode, false);
	}
	
	private static void compareFilesLite(SheetToGoFile file1, SheetToGoFile file2,
			int noteCompareMode) throws IOException
	{
		if (file1.mSheets.length != file2.mSheets.length)
			Debug.debug_assert(false, "Sheet counts differ in compareFilesLite()");
		
		// Sheets should be the same.
		for (int i = 0; i < file1.mSheets.length; i++) {
			// Names should be the same.
			if (!file1.mSheets[i].sheetName.equals(file2.mSheets[i].sheetName))
				Debug.debug_assert(false, "Sheet names differ in compareFilesLite()");
			
			// Sheet protection
			if (file1.mSheets[i].protectionFlags != file2.mSheets[i].protectionFlags)
				Debug.debug_assert(false, "Sheet protections differ in compareFilesLite()");

			// Default width/height
			if (file1.mSheets[i].defaultColumnWidth != file2.mSheets[i].defaultColumnWidth)
				Debug.debug_assert(false,
					"Sheet default column width values differ in compareFilesLite()");
				
			// Default width/height
			if (file1.mSheets[i].defaultRowHeight != file2.mSheets[i].defaultRowHeight)
				Debug.debug_assert(false,
					"Sheet default row height values differ in compareFilesLite()");

			if (file1.mSheets[i].defaultRowFlags != file2.mSheets[i].defaultRowFlags)
				Debug.debug_assert(false,
					"Sheet default row flags differ in compareFilesLite()");
			
			// Compare all columns.
			compareAllColumns(file1.mSheets[i], file2.mSheets[i]);
			
			// Compare all rows.
			compareAllRows(file1.mSheets[i], file2.mSheets[i]);
			
			// Compare note cell refs.
			if (noteCompareMode != NOTE_COMPARE_MODE_DISABLED) {
				if (file1.mSheets[i].noteCellRefs.length != file2.mSheets[i].noteCellRefs.length)
					Debug.debug_assert(false, "NoteCellRef counts differ in compareFilesLite()");
					
				for (int j = 0; j < file1.mSheets[i].noteCellRefs.length; j++)
					compareNoteCellRefs(file1.mSheets[i].noteCellRefs[j],
						file2.mSheets[i].noteCellRefs[j], noteCompareMode);
			}
			
			compareChartFormulas(file1, file2, file1.mSheets[i], file2.mSheets[i], i);
		}
		
		// Compare the number formats both files have.
		int count = Math.min(file1.mNumberFormatCount, file2.mNumberFormatCount);
		
		for (int i = 0; i < count; i++)
			compareNumberFormats(file1.mNumberFormats[i], file2.mNumberFormats[i]);
		
		// Compare all cells from collection.
		compareAllCells(file1, file2, null, null, noteCompareMode, true);
	}
		
	private static void compareSheets(SheetToGoFile f1, SheetToGoFile f2, int sheetIndex,
			int noteCompareMode)	throws IOException
	{
		Sheet s1 = f1.mSheets[sheetIndex];
		Sheet s2 = f2.mSheets[sheetIndex];
		
		if (s1.optionFlags != s2.optionFlags)
			Debug.debug_assert(false, "optionFlags differs in compareSheets()");
		if (!s1.sheetName.equals(s2.sheetName))
			Debug.debug_assert(false, "sheetName differs in compareSheets()");
		if (s1.type != s2.type)
			Debug.debug_assert(false, "type differs in compareSheets()");
		if (s1.protectionFlags != s2.protectionFlags)
			Debug.debug_assert(false, "protectionFlags differs in compareSheets()");
			
		comparePaneInfo(s1.paneInfo, s2.paneInfo);
		compareSelection(s1.selection, s2.selection);
		compareMergedRanges(s1, s2);
		
		// If the extra columns of s2 only carry default column data, accept s2's last column.
		if (s2.lastColumn > s1.lastColumn) {
			// Extra trailing columns in s2 are accepted when every record from there on holds the
			// default width, 15 and 0. In that case s1.lastColumn is overwritten to match.
			int firstDefaultCol = s1.lastColumn + 1;
			
			boolean ok = true;
			ColumnFormatPlex.seekColumnData(s2.columnFormatRanges, s2.columnFormatData,
				firstDefaultCol);
			
			// Each record is read as three unsigned shorts, in this order.
			while (s2.columnFormatData.getPosition() < s2.columnFormatData.getLength()) {
				if (s2.columnFormatData.readUnsignedShort() != s2.defaultColumnWidth) {
					ok = false;
					break;
				}
				if (s2.columnFormatData.readUnsignedShort() != 15) {
					ok = false;
					break;
				}
				if (s2.columnFormatData.readUnsignedShort() != 0) {
					ok = false;
					break;
				}
			}
			if (ok) {
				s1.lastColumn = s2.lastColumn;
			}
		}
		if (s1.lastColumn == s2.lastColumn) {
			int lastDataColumn1 = s1.lastDataColumn;
			int lastDataColumn2 = s2.lastDataColumn;
		}
		
		if (s1.defaultColumnWidth != s2.defaultColumnWidth)
			Debug.debug_assert(false, "defaultColumnWidth differs in compareSheets()");
			
		compareAllColumns(s1, s2);
		
		if (s1.lastRow == s2.lastRow) {
			int lastDataRow1 = s1.lastDataRow;
			int lastDataRow2 = s2.lastDataRow;
		}
		
		if (s1.defaultRowHeight != s2.defaultRowHeight)
			Debug.debug_assert(false, "defaultRowHeight differs in compareSheets()");
		if (s1.defaultRowFlags != s2.defaultRowFlags)
			Debug.debug_assert(false, "defaultRowFlags differ in compareSheets()");
			
		compareAllRows(s1, s2);
		
		if (noteCompareMode != NOTE_COMPARE_MODE_DISABLED) {
			if (s1.noteCellRefs.length != s2.noteCellRefs.length)
				Debug.debug_assert(false, "NoteCellRef counts differ in compareSheets()");
				
			for (int i = 0; i < s1.noteCellRefs.length; i++)
				compareNoteCellRefs(s1.noteCellRefs[i], s2.noteCellRefs[i], noteCompareMode);
		}
		
		compareChartFormulas(f1, f2, s1, s2, sheetIndex);
	}
		
	private static void compareAllCells(SheetToGoFile file1, SheetToGoFile file2,
			ExcelModel model1, ExcelModel model2, int noteCompareMode, boolean isLiteCompare)
			throws IOException
	{
		CellIterator it1 = new CellIterator();
		CellIterator it2 = new CellIterator();
		
		for (int s = 0; s < file1.mSheets.length; s++) {
			it1.init(file1, s, 0, 0);
			it2.init(file2, s, 0, 0);
			
			while (true) {
				boolean exists1, exists2;
				
				exists1 = file1.getNextCell(it1);
				exists2 = file2.getNextCell(it2);
				
				// The original file may have trailing cells that are irrelevant.
				if (exists1 != exists2) {
					
					// When only one side has a cell, file1's remaining cells are checked for being
					// blank, underlying-format leftovers.
					boolean skipSucceeded = skipIrrelevantCells(file1, it1, null);
					
					if (skipSucceeded) {
						exists1 = false;
					} else {
						skipSucceeded = false;
						Debug.debug_assert(skipSucceeded, "Cell existence check failed in compareAllCells()");
						
					}
				}
				
				if (!exists1 && !exists2)	break;
					
				Cell cell1 = it1.currentCell;
				Cell cell2 = it2.currentCell;
				
				// Check for a corner case where the compare file has more leading cells.
				if (isLiteCompare
					&&
						(cell1.sheet != cell2.sheet
						|| cell1.row != cell2.row
						|| cell1.column != cell2.column)) {
					
					// In lite mode file1 may have extra leading cells. It is advanced until it
					// reaches cell2's position.
					boolean skipSucceeded = skipIrrelevantCells(file1, it1, cell2);
					
					if (!skipSucceeded) {
						skipSucceeded = false;
						Debug.debug_assert(skipSucceeded, "Cell mismatch in compareAllCells()");
						
					}
				}
				
				if (cell1.sheet != cell2.sheet ||
					cell1.row != cell2.row ||
					cell1.column != cell2.column)
				{
					Debug.debug_assert(false, "Cell locations don't match in compareAllCells()");
				}
				
				// Values of blank cells are not compared.
				if (cell1.type == cell2.type && cell1.type == Cell.VALUE_TYPE_BLANK) {
					// Copying the value means blank cells never fail on value.
					cell2.value = cell1.value;
				}
				
				if (cell1.type != cell2.type)
					Debug.debug_assert(false, "Cell types differ in compareAllCells()");
				
				if (cell1.formatIndex != cell2.formatIndex)
					Debug.debug_assert(false, "Cell formats differ in compareAllCells()");
				
				if (noteCompareMode != NOTE_COMPARE_MODE_DISABLED &&
					(cell1.hasComment != cell2.hasComment))
				{
					Debug.debug_assert(false, "Comment values differ in compareAllCells()");
				}
				
				if (cell1.showPhonetic != cell2.showPhonetic)
					Debug.debug_assert(false, "Show phonetic flags differ in compareAllCells()");
				
				if (cell1.formulaIndex == -1) {
					if (cell2.formulaIndex != -1)
						Debug.debug_assert(false, "Cell formulas differ in compareAllCells()");
				} else if (!compareFormulasByToken(file1, file2,
					file1.mFormulas[cell1.formulaIndex], file2.mFormulas[cell2.formulaIndex],
					cell1))
				{
					Debug.debug_assert(false, "Cell formulas differ in compareAllCells()");
				}
				
				// String cells hold an index into the model's strings.
				if ((cell1.type == Cell.VALUE_TYPE_STRING) && (!isLiteCompare || (cell1.formulaIndex != -1))) {
					// In lite mode the models are null, so strings are never looked up.
					if (!isLiteCompare) {
						String str1, str2;
						
						str1 = model1.getString((int)cell1.value);
						str2 = model2.getString((int)cell2.value);
						if (!str1.equals(str2)) {
							// If this is one of the cells without a formula, need a
							// different error message.
							if (cell1.formulaIndex != -1)
								Debug.debug_assert(false, "String calculation results don't match in compareAllCells()");
							else
								Debug.debug_assert(false, "String cell values differ in compareAllCells()");
						}
					}
				} else {
					// Type 3 values that differ bitwise are rechecked through their formatted
					// strings.
					if (cell1.value != cell2.value &&
						(cell1.type != Cell.VALUE_TYPE_DOUBLE || !compareDoubleValues(cell1.value, cell2.value)))
					{
						// If this is one of the cells without a formula, need a
						// different error message.
						if (cell1.formulaIndex != -1)
							Debug.debug_assert(false, "Calculation results don't match in compareAllCells()");
						else
							Debug.debug_assert(false, "Cell values differ in compareAllCells()");
					}
				}
			}
		}
	}
	
	private static void compareAllColumns(Sheet s1, Sheet s2) throws IOException
	{
		// Scan the column ranges...
		int lastColumn = Math.max(s1.lastColumn, s2.lastColumn);
		// Columns are compared range by range, not column by column. A mismatch only advances by
		// one column.
		for (int x = 0; x <= lastColumn && x < MAX_COLUMN_COUNT; x++)
		{
			if (lastColumn == -1)	break;
			
			// width first
			int width1 = ColumnFormatPlex.getColumnWidth(s1.columnFormatRanges,
				s1.columnFormatData, x);
			int width2 = ColumnFormatPlex.getColumnWidth(s2.columnFormatRanges,
				s2.columnFormatData, x);
			if (width1 != width2) {
				Debug.debug_assert(false, "column width differs in compareAllColumns()");
				continue;
			}
			
			// flags second
			width1 = ColumnFormatPlex.getColumnFlags(s1.columnFormatRanges,
				s1.columnFormatData, x);
			width2 = ColumnFormatPlex.getColumnFlags(s2.columnFormatRanges,
				s2.columnFormatData, x);
			if (width1 != width2) {
				Debug.debug_assert(false, "column flag differs in compareAllColumns()");
				continue;
			}
			
			// finally, index
			width1 = ColumnFormatPlex.getColumnFormatIndex(s1.columnFormatRanges,
				s1.columnFormatData, x);
			width2 = ColumnFormatPlex.getColumnFormatIndex(s2.columnFormatRanges,
				s2.columnFormatData, x);
			if (width1 != width2) {
				Debug.debug_assert(false, "column format differs in compareAllColumns()");
				continue;
			}
			
			// fast forward to the end
			int range1 = ColumnFormatPlex.seekColumnData(s1.columnFormatRanges,
				s1.columnFormatData, x);
			int range2 = ColumnFormatPlex.seekColumnData(s2.columnFormatRanges,
				s2.columnFormatData, x);
			
			// Jump to just before the nearer of the two ranges' ends, since the loop's x++ lands
			// on the next range start. With ends 10 and 7 and x = 3, x becomes 6, and the next
			// pass checks 7.
			int nextX = Math.min(s1.columnFormatRanges.elementAt(range1 + 1), s2.columnFormatRanges.elementAt(range2 + 1));
			if (nextX > x)	x = nextX - 1;
			else		Debug.debug_assert(false, "Column ranges out of order in compareAllColumns()");
		} 
	}
	
	private static void compareAllRows(Sheet s1, Sheet s2) throws IOException
	{
		// Scan the row ranges...
		int lastRow = Math.max(s1.lastRow, s2.lastRow);
		for (int x = 0; x <= lastRow && x < MAX_ROW_COUNT; x++)
		{
			if (lastRow == -1)	break;
			
			// height first
			int height1 = RowFormatPlex.getRowHeight(s1.rowFormatRanges,
				s1.rowFormatData, x);
			int height2 = RowFormatPlex.getRowHeight(s2.rowFormatRanges,
				s2.rowFormatData, x);
			if (height1 != height2) {
				Debug.debug_assert(false, "row height differs in compareAllRows()");
				continue;
			}
			
			// flags second
			height1 = RowFormatPlex.getRowFlags(s1.rowFormatRanges,
				s1.rowFormatData, x);
			height2 = RowFormatPlex.getRowFlags(s2.rowFormatRanges,
				s2.rowFormatData, x);
			if (height1 != height2) {
				Debug.debug_assert(false, "row flag differs in compareAllRows()");
				continue;
			}
			
			// finally, index
			height1 = RowFormatPlex.getRowFormatIndex(s1.rowFormatRanges,
				s1.rowFormatData, x);
			height2 = RowFormatPlex.getRowFormatIndex(s2.rowFormatRanges,
				s2.rowFormatData, x);
			if (height1 != height2) {
				Debug.debug_assert(false, "row format differs in compareAllRows()");
				continue;
			}
				
			// fast forward to the end
			int range1 = RowFormatPlex.seekRowData(s1.rowFormatRanges, s1.rowFormatData, x);
			int range2 = RowFormatPlex.seekRowData(s2.rowFormatRanges, s2.rowFormatData, x);
			
			// Same range skipping as for columns. Both row plexes must hold the next range start
			// after each found range.
			int nextX = Math.min(s1.rowFormatRanges.elementAt(range1 + 1), s2.rowFormatRanges.elementAt(range2 + 1));
			if (nextX > x)	x = nextX - 1;
			else		Debug.debug_assert(false, "Row ranges out of order in compareAllRows()");
		}
	}
	
	private static void compareChartFormulas(SheetToGoFile f1, SheetToGoFile f2,
			Sheet s1, Sheet s2, int sheetIndex)
	{
		if (s1.charts.size() != s2.charts.size())
			Debug.debug_assert(false, "different numbers of charts in compareChartFormulas");
			
		// The loop uses s1's chart count even when the counts differ.
		int chartCount = s1.charts.size();
		if (chartCount == 0)	return;
		
		// Relative references in chart formulas are resolved against cell A1.
		Cell refCell = new Cell();
		refCell.sheet = sheetIndex;
		refCell.column = 0;
		refCell.row = 0;
		
		for (int chartIndex = 0; chartIndex < chartCount; chartIndex++) {
			byte[][] f1Formulas = ((ChartPart)s1.charts.elementAt(chartIndex)).getChart().chartFormulas;
			byte[][] f2Formulas = ((ChartPart)s2.charts.elementAt(chartIndex)).getChart().chartFormulas;
				
			if (f1Formulas.length != f2Formulas.length)
				Debug.debug_assert(false, "different numbers of formulas on chart in compareChartFormulas()");
			
			int formulaCount = f1Formulas.length;
			boolean ok = true;
			
			for (int i = 0; ok && i < formulaCount; i++)
				ok = compareFormulasByToken(f1, f2, f1Formulas[i], f2Formulas[i], refCell);
			
			if (!ok)
				Debug.debug_assert(false, "formula mismatch in compareChartFormulas()");
		}
	}
	
	private static void comparePaneInfo(PaneInfo i1, PaneInfo i2)
	{
		if (i1.isFrozen != i2.isFrozen)
			Debug.debug_assert(false, "isFrozen differs in compareSheetInfo()");
		if (i1.isSplit != i2.isSplit)
			Debug.debug_assert(false, "isSplit differs in compareSheetInfo()");
			
		if (i1.isFrozen) {
			if (i1.visibleFrozenRowCount != i2.visibleFrozenRowCount)
				Debug.debug_assert(false, "visibleFrozenRowCount differs in compareSheetInfo()");
			if (i1.topVisibleFrozenRow != i2.topVisibleFrozenRow &&
				i1.visibleFrozenRowCount == 0)
			{
				// With no visible frozen rows, the top frozen row is ignored by copying it into
				// i1, which changes i1.
				i1.topVisibleFrozenRow = i2.topVisibleFrozenRow;
			}
			if (i1.topVisibleFrozenRow != i2.topVisibleFrozenRow)
				Debug.debug_assert(false, "topVisibleFrozenRow differs in compareSheetInfo()");
		}
		if (i1.topVisibleUnfrozenRow != i2.topVisibleUnfrozenRow)
			Debug.debug_assert(false, "topVisibleUnfrozenRow differs in compareSheetInfo()");
		
		if (i1.isFrozen) {
			if (i1.visibleFrozenColCount != i2.visibleFrozenColCount)
				Debug.debug_assert(false, "visibleFrozenColCount differs in compareSheetInfo()");
			if (i1.leftVisibleFrozenCol != i2.leftVisibleFrozenCol &&
				i1.visibleFrozenColCount == 0)
			{
				i1.leftVisibleFrozenCol = i2.leftVisibleFrozenCol;
			}
			if (i1.leftVisibleFrozenCol != i2.leftVisibleFrozenCol)
				Debug.debug_assert(false, "leftVisibleFrozenCol differs in compareSheetInfo()");
		}
		if (i1.leftVisibleUnfrozenCol != i2.leftVisibleUnfrozenCol)
			Debug.debug_assert(false, "leftVisibleUnfrozenCol differs in compareSheetInfo()");
	}
	
	private static void compareSelection(CellRange s1, CellRange s2)
	{
		if (s1.columnAnchor != s2.columnAnchor)
			Debug.debug_assert(false, "columnAnchor differs in compareSelection()");
		if (s1.rowAnchor != s2.rowAnchor)
			Debug.debug_assert(false, "rowAnchor differs in compareSelection()");
		if (s1.columnExtension != s2.columnExtension)
			Debug.debug_assert(false, "columnExtension differs in compareSelection()");
		if (s1.rowExtension != s2.rowExtension)
			Debug.debug_assert(false, "rowExtension differs in compareSelection()");
	}
	
	private static void compareMergedRanges(Sheet s1, Sheet s2)
	{
		if (s1.mergedRangeCount != s2.mergedRangeCount)
			Debug.debug_assert(false, "mergedRangeCount differs in compareMergedRanges()");
		else {
			for (int i = 0; i < s1.mergedRangeCount; i++) {
				if (s1.mergedRanges[i].columnAnchor != s2.mergedRanges[i].columnAnchor)
					Debug.debug_assert(false, "columnAnchor differs in compareMergedRanges()");
					
				if (s1.mergedRanges[i].rowAnchor != s2.mergedRanges[i].rowAnchor)
					Debug.debug_assert(false, "rowAnchor differs in compareMergedRanges()");
				
				if (s1.mergedRanges[i].columnExtension != s2.mergedRanges[i].columnExtension)
					Debug.debug_assert(false, "columnExtension differs in compareMergedRanges()");
				
				if (s1.mergedRanges[i].rowExtension != s2.mergedRanges[i].rowExtension)
					Debug.debug_assert(false, "rowExtension differs in compareMergedRanges()");
			}
		}
	}
	
	private static void compareCellFormats(
		SheetToGoFile file1, CellFormat f1, SheetToGoFile file2, CellFormat f2)
	{
		if (f1.fontFormatIndex != f2.fontFormatIndex)
			Debug.debug_assert(false, "fontFormatIndex differs in compareCellFormats()");
		if (f1.horizAlignment != f2.horizAlignment)
			Debug.debug_assert(false, "horizAlignment differs in compareCellFormats()");
		if (f1.vertAlignment != f2.vertAlignment)
			Debug.debug_assert(false, "vertAlignment differs in compareCellFormats()");
		if (f1.rgbShadeColor != f2.rgbShadeColor)
			Debug.debug_assert(false, "rgbShadeColor differs in compareCellFormats()");
			
		if (f1.flags != f2.flags)
			Debug.debug_assert(false, "flags differs in compareCellFormats()");
		
		// Compare the number format strings rather than their indexes.
		if (!Arrays.equals(file1.mNumberFormats[f1.numberFormatIndex],
			file2.mNumberFormats[f2.numberFormatIndex]))
		{
			Debug.debug_assert(false, "numberFormatIndex differs in compareCellFormats()");
		}
	}
	
	private static void compareFontFormats(FontFormat f1, FontFormat f2)
	{
		if (f1.familyIndex != f2.familyIndex)
			Debug.debug_assert(false, "familyIndex differs in compareFontFormats()");
		if (f1.height != f2.height)
			Debug.debug_assert(false, "height differs in compareFontFormats()");
		if (f1.faceFlags != f2.faceFlags)
			Debug.debug_assert(false, "faceFlags differs in compareFontFormats()");
		if (f1.rgbColor != f2.rgbColor)
			Debug.debug_assert(false, "rgbColor differs in compareFontFormats()");
	}
	
	private static void compareFontFamilies(FontFamily f1, FontFamily f2)
	{
		if (f1.lfFamily != f2.lfFamily)
			Debug.debug_assert(false, "LOGFONT families differ in compareFontFamilies()");
		if (f1.lfCharSet != f2.lfCharSet)
			Debug.debug_assert(false, "LOGFONT char sets differ in compareFontFamilies()");
		if (f1.scheme != f2.scheme)
			Debug.debug_assert(false, "scheme differ in compareFontFamilies()");
		if (f1.hint != f2.hint)
			Debug.debug_assert(false, "hint differs in compareFontFamilies()");
		if (!f1.name.equals(f2.name))
			Debug.debug_assert(false, "name differs in compareFontFamilies()");
	}
	
	private static void compareNumberFormats(char[] f1, char[] f2) {
		// Number format strings are not compared.
	}
	
	private static void compareSupportingBooks(SupportingBook b1, SupportingBook b2) {
		if (b1.selfReferential != b2.selfReferential)
			Debug.debug_assert(false, "selfReferential differs in compareSupportingBooks()");
		
		if (b1.sheetCount != b2.sheetCount)
			Debug.debug_assert(false, "sheetCount differs in compareSupportingBooks()");
		
		if (!b1.selfReferential) {
			for (int x = 0; x < b1.sheetCount; x++) {
				if (!b1.sheetNames[x].equals(b2.sheetNames[x]))
					Debug.debug_assert(false, "sheetName differs in compareSupportingBooks()");
			}
				
			if (b1.externNameCount != b2.externNameCount)
				Debug.debug_assert(false, "externNameCount differs in compareSupportingBooks()");
			
			for (int y = 0; y < b1.externNameCount; y++) {
				if (!b1.externNames[y].equals(b2.externNames[y]))
					Debug.debug_assert(false, "externName differs in compareSupportingBooks()");
			}
				
			if (!b1.workbookName.equals(b2.workbookName))
				Debug.debug_assert(false, "workbookName differs in compareSupportingBooks()");
		}
	}
	
	private static boolean compareDefinedNames(SheetToGoFile file1, SheetToGoFile file2,
			DefinedName n1, DefinedName n2)
	{
		if (n1.supported != n2.supported)
			return false;
		
		if (n1.name != null && n2.name != null) {
			if (!n1.name.equals(n2.name))
				return false;
		} else if (n1.name != n2.name)
			return false;
			
		if (n1.externSheetIndex != -1 && n2.externSheetIndex != -1) {
			if (!compareExternSheetRefs(file1, file2, n1.externSheetIndex, n2.externSheetIndex))
				return false;
		} else if (n1.externSheetIndex != n2.externSheetIndex)
			return false;
		
		if (((n1.formula == null) ? 1 : 0) != ((n2.formula == null) ? 1 : 0))
			return false;
		
		if (n1.formula != null) {
			if (!compareFormulasByToken(file1, file2, n1.formula, n2.formula, new Cell()))
				return false;
		}
		
		return true;
	}
	
	/*
	 * Compare the row, col, and layering values in NoteCellRefs.
	 */
	private static void compareNoteCellRefs(NoteCellRef r1, NoteCellRef r2, int compareMode) {
		if (compareMode != NOTE_COMPARE_MODE_DISABLED) {
			if (r1.row != r2.row)
				Debug.debug_assert(false, "row differs in compareNoteCellRefs()");
				
			if (r1.col != r2.col)
				Debug.debug_assert(false, "col differs in compareNoteCellRefs()");
			
			// NOTE_COMPARE_MODE_03 skips the string id and compares only the low 16 bits of the
			// object ids.
			if (compareMode != NOTE_COMPARE_MODE_03) {
				if (r1.stringId != r2.stringId)
					Debug.debug_assert(false, "string id differs in compareNoteCellRefs()");
				
				if (r1.objectId != r2.objectId)
					Debug.debug_assert(false, "object id differs in compareNoteCellRefs()");
			} else {
				// Only the lowest word of the object ids is compared.
				int i1 = r1.objectId & 0xFFFF;
				int i2 = r2.objectId & 0xFFFF;
				
				if (i1 != i2)
					Debug.debug_assert(false, "ObjectId values differ in compareNoteCellRefs()");
			}
		}
	}
	
	
	/*
	 * Compare two formulas from two STG files on a token-by-token
	 * basis.
	 */
	private static boolean compareFormulasByToken(SheetToGoFile file1, SheetToGoFile file2,
			byte[] f1, byte[] f2, Cell fCell)	
	{	
		boolean success = true;
		
		int len1 = f1.length;
		int len2 = f2.length;
		int t1 = 0, t2 = 0;
		int token1, token2, tokenLen;
		
		while (t1 < len1) {
			tokenLen = 0;
			
			// Opcodes are normalized before comparing. If bit 0x40 is set, 0x20 is set too, and
			// then only the low six bits are kept. Both 0x44 and 0x24 become 36, so variants that
			// differ only in those class bits compare as the same token.
			token1 = f1[t1++] & 0xFF;
			if ((token1 & 0x40) > 0)
				token1 |= 0x20;
			token1 = token1 & 0x3F;
			
			token2 = f2[t2++] & 0xFF;
			if ((token2 & 0x40) > 0)
				token2 |= 0x20;
			token2 = token2 & 0x3F;
			
			if (token1 != token2) {
				
				// An error token on one side may match a broken reference
				//  on the other.
				if ((token1 == 28)
					||
					(token2 == 28)
					||
					(token1 == 60)
					||
					(token2 == 60))
				{
					success = compareDifferentErrorTokens(
						file1, f1, t1, token1, file2, f2, t2, token2);
					if (!success) {
						return false;
					}
					
					t1 += RecalculationEngine.getTokenLength(token1, f1, t1);
					t2 += RecalculationEngine.getTokenLength(token2, f2, t2);
					
					continue;
				} else {
					return false;
				}
			}
			
			switch (token1) {
				case 31:
					// number
					if (!compareDoubleValues(Double.longBitsToDouble(MemUtils.readLongBE(f1, t1)),
						Double.longBitsToDouble(MemUtils.readLongBE(f2, t2))))
					{
						return false;
					}
					
					tokenLen = 8;
					break;
				
				case 36:
				case 58:
					// cell reference, optionally with an extern sheet
					if (token1 == 58) {
						if (!compareExternSheetRefs(file1, file2,
							MemUtils.readShortBE(f1, t1), MemUtils.readShortBE(f2, t2)))
						{
							return false;
						}
						
						tokenLen += 2;
					}
					// Reference payload layout is one flags byte, a 4-byte big-endian row and a
					// 4-byte big-endian column, 9 bytes in all. The extern-sheet forms put a
					// 2-byte sheet index in front of it.
					if (!compareRefRow(fCell, f1[t1 + tokenLen],
						MemUtils.readIntBE(f1, t1 + tokenLen + 1),
						f2[t2 + tokenLen],
						MemUtils.readIntBE(f2, t2 + tokenLen + 1)))
					{
						return false;
					}
					if (!compareRefColumn(fCell, f1[t1 + tokenLen],
						MemUtils.readIntBE(f1, t1 + tokenLen + 5),
						f2[t2 + tokenLen],
						MemUtils.readIntBE(f2, t2 + tokenLen + 5)))
					{
						return false;
					}
					
					tokenLen += 9;
					break;
				
				case 37:
				case 59:
					// area reference, optionally with an extern sheet
					if (token1 == 59) {
						if (!compareExternSheetRefs(file1, file2,
							MemUtils.readShortBE(f1, t1), MemUtils.readShortBE(f2, t2)))
						{
							return false;
						}
						
						tokenLen += 2;
					}
					if (!compareRefRow(fCell, f1[t1 + tokenLen],
						MemUtils.readIntBE(f1, t1 + tokenLen + 1),
						f2[t2 + tokenLen],
						MemUtils.readIntBE(f2, t2 + tokenLen + 1)))
					{
						return false;
					}
					if (!compareRefColumn(fCell, f1[t1 + tokenLen],
						MemUtils.readIntBE(f1, t1 + tokenLen + 5),
						f2[t2 + tokenLen],
						MemUtils.readIntBE(f2, t2 + tokenLen + 5)))
					{
						return false;
					}
					// The second corner of an area starts 9 bytes after the first, so an area
					// payload is 18 bytes, or 20 with an extern sheet.
					if (!compareRefRow(fCell, f1[t1 + tokenLen + 9],
						MemUtils.readIntBE(f1, t1 + tokenLen + 10),
						f2[t2 + tokenLen + 9],
						MemUtils.readIntBE(f2, t2 + tokenLen + 10)))
					{
						return false;
					}
					if (!compareRefColumn(fCell, f1[t1 + tokenLen + 9],
						MemUtils.readIntBE(f1, t1 + tokenLen + 14),
						f2[t2 + tokenLen + 9],
						MemUtils.readIntBE(f2, t2 + tokenLen + 14)))
					{
						return false;
					}
					
					tokenLen += 18;
					break;
				
				case 42:
				case 60:
					// broken cell reference; only the extern sheet is compared
					if (token1 == 60) {
						if (!compareExternSheetRefs(file1, file2,
							MemUtils.readShortBE(f1, t1), MemUtils.readShortBE(f2, t2)))
						{
							return false;
						}
						
						tokenLen += 2;
					}
					
					tokenLen += 9;
					break;
				
				case 43:
				case 61:
					// broken area reference; only the extern sheet is compared
					if (token1 == 61) {
						if (!compareExternSheetRefs(file1, file2,
							MemUtils.readShortBE(f1, t1), MemUtils.readShortBE(f2, t2)))
						{
							return false;
						}
						
						tokenLen += 2;
					}
					
					tokenLen += 18;
					break;
				
				case 35:
				case 57:
					// defined name, optionally with an extern sheet
					if (token1 == 57) {
						// An extern index of -1 on both sides is accepted, even though
						// compareExternSheetRefs rejects -1.
						if (!(MemUtils.readShortBE(f1, t1) == -1 && MemUtils.readShortBE(f2, t2) == -1) &&
							!compareExternSheetRefs(file1, file2,
								MemUtils.readShortBE(f1, t1), MemUtils.readShortBE(f2, t2)))
						{
							return false;
						}
						
						tokenLen += 2;
					}
					
					DefinedName[] definedNames = file1.mDefinedNames;
					// Each side's name index is looked up in its own file's defined-name table.
					int index = MemUtils.readShortBE(f1, t1 + tokenLen);
					
					if (!compareDefinedNames(file1, file2, definedNames[index],
						file2.mDefinedNames[MemUtils.readShortBE(f2, t2 + tokenLen)]))
					{
						return false;
					}
					
					tokenLen += 2;
					break;
				
				default:
					// For any other token the payload must match byte for byte, and both cursors
					// advance by f1's token length.
					tokenLen = RecalculationEngine.getTokenLength(token1, f1, t1);
					for (int i = 0; i < tokenLen; i++) {
						if (f1[t1 + i] != f2[t2 + i])
							return false;
					}
					break;
			}
			
			t1 += tokenLen;
			t2 += tokenLen;
		}
		
		// Every token of f1 has been matched. f2 must end exactly here, so trailing extra tokens
		// in f2 make the formulas differ.
		return t2 == len2;
	}
	
	/*
	 * Compare two tokenized formulas when at least one contains an error token. 
	 */
	private static boolean compareDifferentErrorTokens(SheetToGoFile file1, byte[] f1,
			int index1, int token1, SheetToGoFile file2, byte[] f2, int index2, int token2)
	{
		// The defaults -1 and -2 differ on purpose, so two tokens that set no error code can never
		// match through this path.
		int firstErr = -1, secondErr = -2;
		int firstExternSheet = -1, secondExternSheet = -1;
		
		switch (token1) {
			case 28:
				firstErr = f1[index1];
				break;
			
			case 42:
			case 43:
				// Broken references get error code 23, so they compare equal to an error token
				// carrying 23.
				firstErr = 23;
				break;
			
			case 58:
			case 59:
				firstExternSheet = MemUtils.readShortBE(f1, index1);
				// A reference through an extern sheet whose first and last tab indexes are both -1
				// is treated like a broken reference, and its extern sheet is then ignored.
				if (file1.mExternSheets[firstExternSheet].firstTabIndex == -1 &&
					file1.mExternSheets[firstExternSheet].lastTabIndex == -1)
				{
					firstErr = 23;
					firstExternSheet = -1;
				}
				break;
		
			case 60:
			case 61:
				firstErr = 23;
				firstExternSheet = MemUtils.readShortBE(f1, index1);
				if (file1.mExternSheets[firstExternSheet].firstTabIndex == -1 &&
					file1.mExternSheets[firstExternSheet].lastTabIndex == -1)
				{
					firstExternSheet = -1;
				}
				break;
		}
		
		switch (token2) {
			case 28:
				secondErr = f2[index2];
				break;
			
			case 42:
			case 43:
				secondErr = 23;
				break;
			
			case 58:
			case 59:
				secondExternSheet = MemUtils.readShortBE(f2, index2);
				if (file2.mExternSheets[secondExternSheet].firstTabIndex == -1 &&
					file2.mExternSheets[secondExternSheet].lastTabIndex == -1)
				{
					secondErr = 23;
					secondExternSheet = -1;
				}
				break;
		
			case 60:
			case 61:
				secondErr = 23;
				secondExternSheet = MemUtils.readShortBE(f2, index2);
				if (file2.mExternSheets[secondExternSheet].firstTabIndex == -1 &&
					file2.mExternSheets[secondExternSheet].lastTabIndex == -1)
				{
					secondExternSheet = -1;
				}
				break;
		}
		
		boolean externRefSameBroken;
		
		// Both sides must either have no usable extern sheet, or have extern sheets that match
		// each other.
		if (firstExternSheet == -1 && secondExternSheet == -1)
			externRefSameBroken = true;
		else if (firstExternSheet == -1 || secondExternSheet == -1)
			externRefSameBroken = false;
		else
			externRefSameBroken = compareExternSheetRefs(file1, file2,
				firstExternSheet, secondExternSheet);
		
		return (firstErr == secondErr && externRefSameBroken);
	}
	
	private static boolean compareRefRow(Cell baseLocation,
		int rowFlags1, int theRow1, int rowFlags2, int theRow2)
	{
		// One flags byte covers both row and column. Bit 0x2 clear means the row is relative to
		// baseLocation, and bit 0x1 clear means the column is relative.
		if (rowFlags1 != rowFlags2)
			return false;
			
		boolean rRow1, rRow2;
		rRow1 = (rowFlags1 & 0x2) == 0;
		rRow2 = (rowFlags2 & 0x2) == 0;
		
		if (rRow1) {
			// A relative row is resolved against the base row and wrapped into 0..MAX_ROW_COUNT-1.
			// For base row 5 and offset -7, -2 % N is -2, which becomes N - 2.
			theRow1 = (baseLocation.row + theRow1) % SheetToGoFile.MAX_ROW_COUNT;
			if (theRow1 < 0)
				theRow1 += SheetToGoFile.MAX_ROW_COUNT;
		}
		if (rRow2) {
			theRow2 = (baseLocation.row + theRow2) % SheetToGoFile.MAX_ROW_COUNT;
			if (theRow2 < 0)
				theRow2 += SheetToGoFile.MAX_ROW_COUNT;
		}
		
		return theRow1 == theRow2;
	}
	
	private static boolean compareRefColumn(Cell baseLocation,
		int flags1, int column1, int flags2, int column2)
	{
		if (flags1 != flags2)
			return false;
		
		boolean rCol1, rCol2;
		rCol1 = (flags1 & 0x1) == 0;
		rCol2 = (flags2 & 0x1) == 0;
		
		if (rCol1) {
			// Same wrap for columns. For base column 0 and offset -1, the result is
			// MAX_COLUMN_COUNT - 1.
			column1 = (baseLocation.column + column1) % SheetToGoFile.MAX_COLUMN_COUNT;
			
			if (column1 < 0)
				column1 += SheetToGoFile.MAX_COLUMN_COUNT;
		}
		if (rCol2) {
			column2 = (baseLocation.column + column2) % SheetToGoFile.MAX_COLUMN_COUNT;
			
			if (column2 < 0)
				column2 += SheetToGoFile.MAX_COLUMN_COUNT;
		}
		
		return column1 == column2;
	}
	
	private static boolean compareExternSheetRefs(SheetToGoFile file1, SheetToGoFile file2,
		int sheetref1, int sheetref2)
	{
		// -1 means there is no extern sheet, and it never matches, not even another -1. Sheets are
		// matched by tab range and supporting-book index, not by name.
		if (sheetref1 == -1 || sheetref2 == -1)
			return false;
			
		if (file1.mExternSheets[sheetref1].firstTabIndex != file2.mExternSheets[sheetref2].firstTabIndex)
			return false;
		
		if (file1.mExternSheets[sheetref1].lastTabIndex != file2.mExternSheets[sheetref2].lastTabIndex)
			return false;
		
		if (file1.mExternSheets[sheetref1].supbookIndex != file2.mExternSheets[sheetref2].supbookIndex)
			return false;
		
		return true;
	}
	
	/*
	 * Compare double values by their formula string representations.
	 */
	private static boolean compareDoubleValues(double val1, double val2) {
		// Values that differ bitwise still match if they format to the same formula string. NaN
		// fails the == test and always takes the string path.
		if (val1 == val2) {
			return true;
		} else {
			StringBuffer val1Buff = new StringBuffer();
			StringBuffer val2Buff = new StringBuffer();
			
			CellDisplay.getFormulaDoubleString(val1, val1Buff);
			CellDisplay.getFormulaDoubleString(val2, val2Buff);
			
			String str1 = val1Buff.toString();
			String str2 = val2Buff.toString();
			
			return (str1.equals(str2));
		}
	}
	
	/*
	 * Determine if an extra cell from the original file is in fact a false alarm.
	 */
	private static boolean skipIrrelevantCells(SheetToGoFile file, CellIterator iterator,
			Cell targetLocation) throws IOException
	{
		// This function will return true iff we terminate at the targetLocation or
		//  if we made it all the way through the document without any irregularities.
		boolean result = false;
		// Returns true if the iterator reaches targetLocation, or, with no target, if every
		// remaining cell is irrelevant.
		boolean isBlank = false;
		boolean isUnderlyingFormat = false;
		boolean nextCellExists = false;
		boolean expectAllIrrelevant = false;
		
		Cell currCell = iterator.currentCell;
		Sheet currSheet = file.mSheets[currCell.sheet];
		
		// A null target becomes a position past the sheet limits, so the loop runs until the cells
		// stop being irrelevant.
		if (targetLocation == null) {
			targetLocation = new Cell();
			targetLocation.row = SheetToGoFile.MAX_ROW_COUNT;
			targetLocation.column = SheetToGoFile.MAX_COLUMN_COUNT;
			expectAllIrrelevant = true; 
		}
		
		if ((currCell.row == targetLocation.row) && (currCell.column > targetLocation.column))
			return false;	// We've skipped past the extra cells
		
		if (currCell.row > targetLocation.row)
			return false;	// We've skipped past it and there is no hope
		
		while ((currCell.row != targetLocation.row) || (currCell.column != targetLocation.column)) {
			// A cell is irrelevant when it is blank and uses the underlying row or column format.
			int underlyingFormat = RowFormatPlex.getRowFormatIndex(
				currSheet.rowFormatRanges, currSheet.rowFormatData,	currCell.row);
			
			// The row format takes precedence. The column format is used only when the row has
			// none (-1).
			if (underlyingFormat == -1) {
				underlyingFormat = ColumnFormatPlex.getColumnFormatIndex(
					currSheet.columnFormatRanges, currSheet.columnFormatData, currCell.column);
			}
			
			// getNextCell never yields stored type 0, so type 1 here is a stored blank cell.
			if (currCell.type == Cell.VALUE_TYPE_BLANK)
				isBlank = true;
			else
				isBlank = false;
			
			if (currCell.formatIndex == underlyingFormat)
				isUnderlyingFormat = true;
			else
				isUnderlyingFormat = false;
			
			if (isBlank && isUnderlyingFormat) {
				nextCellExists = file.getNextCell(iterator);
				
				if (nextCellExists) {
					currCell = iterator.currentCell;
					continue;
				}
				else	break;	// this is irrelevant; we can terminate now
			} 
			
			break;
		}
		
		if ((currCell.row == targetLocation.row) && (currCell.column == targetLocation.column))
			result = true;
		else if (expectAllIrrelevant && isBlank && isUnderlyingFormat && !nextCellExists)
			result = true;
		
		return result;
	}

	// Limits and defaults
	
	public static int MAX_COLUMN_COUNT;
	/**
	 * These limits are not final and get no value here, so they read 0 until something assigns
	 * them. They must be set before compareRefRow and compareRefColumn run, since integer % 0
	 * throws ArithmeticException.
	 */
	public static int MAX_ROW_COUNT;
	
	public static int DEFAULT_COLUMN_WIDTH;
	public static int DEFAULT_COLUMN_FORMAT;
	public static int DEFAULT_COLUMN_FLAGS;
	
	public static int DEFAULT_ROW_HEIGHT;
	public static int DEFAULT_ROW_FORMAT;
	public static int DEFAULT_ROW_FLAGS;
	
	//
	// note compare modes, used in CompareFiles
	//
	public static final int NOTE_COMPARE_MODE_DISABLED	= 0;
	public static final int NOTE_COMPARE_MODE_STG		= 1;
	public static final int NOTE_COMPARE_MODE_07			= 2;
	public static final int NOTE_COMPARE_MODE_03			= 3;
}
