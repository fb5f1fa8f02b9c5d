package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.Column;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Encapsulates stgfile and provides an "editing" interface.
 */
public class SheetToGoModel implements DataProvider {
    private SheetToGoFile mFile;
    private RecalculationEngineThread mRecalcEngineThread;
    private ResourceManager mResourceManager;
    
    /** The change handler for undo/redo. */
    private ChangeHandler mChangeHandler = new ChangeHandler();

    /**
     * When this flag is set, the calculation chain is rebuilt instead of adjusted. Row and column
     * inserts and deletes set it only when the chain is not empty.
     */
    private boolean mRegenerateCalcChain;  // set when the calculation chain has to be rebuilt


    /** Sets the height of the active row. */
    void setActiveRowHeight(int height) {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int rowInfoFlags;
        
        // Every path through these editing methods must close the linked change with
        // endLinkedChange or cancelLinkedChange. Otherwise the tracked steps are left open.
        startLinkedChange(1);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        rowInfoFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, sel.rowAnchor);

        // A height of 0 keeps the row's current height and sets bit 0x20. Any explicit height
        // clears that bit. Bit 0x40 is set in both cases.
        if (height == 0) {
            height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, sel.rowAnchor);
            rowInfoFlags |= 0x20;
        } else {
            rowInfoFlags &= ~0x20;
        }

        rowInfoFlags |= 0x40;

        // Selection and height are tracked before setRowHeight applies the change, so the recorded
        // steps and the applied change use the same values.
        mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
        mChangeHandler.trackRowHeightChange(sheetIndex, sel.rowAnchor, height, rowInfoFlags, true);
        setRowHeight(sheetIndex, sel.rowAnchor, height, rowInfoFlags);
        
        endLinkedChange();
    }

    /** Sets the width of the active column. */
    void setActiveColumnWidth(int width) {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int columnInfoFlags;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        columnInfoFlags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, sel.columnAnchor);

        // A width of 0 keeps the column's current width and sets bit 1. Any explicit width clears
        // it. Bit 2 is always set and bit 4 always cleared.
        if (width == 0) {
            width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, sel.columnAnchor);
            columnInfoFlags |= 1;
        } else {
            columnInfoFlags &= ~1;
        }

        columnInfoFlags |= 2;
        columnInfoFlags &= ~4;
        
        mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
        mChangeHandler.trackColumnWidthChange(sheetIndex, sel.columnAnchor, width, columnInfoFlags, true);
        setColumnWidth(sheetIndex, sel.columnAnchor, width, columnInfoFlags);

        endLinkedChange();        
    }

    /** Hides selected rows from display.
     * 
     * @return <b>true</b> if rows have been hidden, <b>false</b> otherwise.
     */
    boolean hideRow() {
        int sheetIndex;
        CellRange sel;
        int startIdx, endIdx;
        int rowCount;
        boolean success = false;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        // An empty selection, or one covering every row, is refused and returns false. Hiding all
        // rows of the sheet is never attempted.
        if (sel.height() > 0 && sel.height() != SheetToGoFile.MAX_ROW_COUNT) {
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.top();
            endIdx = sel.bottom();
            rowCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startIdx, rowCount, false, null, 0, true, true);

            setGroupRowHiddenStates(sheetIndex, startIdx, endIdx, true);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Unhides all hidden rows from display within and around currently
     *  selected rows.
     * @return <b>true</b> if rows have been unhidden, <b>false</b> otherwise.
     */
    boolean unhideRow() {
        int sheetIndex;
        CellRange sel;
        boolean success = false;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        if (sel.height() > 0 && sel.height() != SheetToGoFile.MAX_ROW_COUNT) {
            int startIdx, endIdx;
            int rowCount;

            // With a single row selected and all rows before or after it hidden, extend the selection over them
            if (sel.height() == 1 && sel.top() > 0 && getRowSpan(sheetIndex, 0, sel.top()) == 0) {
                sel.rowExtension = -1 * sel.rowAnchor;
            } else if (sel.height() == 1 && sel.bottom() + 1 < SheetToGoFile.MAX_ROW_COUNT &&
                       getRowSpan(sheetIndex, sel.bottom() + 1,
                                  SheetToGoFile.MAX_ROW_COUNT - (sel.bottom() + 1)) == 0) {
                // This extends from the anchor to row MAX_ROW_COUNT - 1. For example, anchor 10
                // gets an extension of MAX_ROW_COUNT - 11.
                sel.rowExtension = SheetToGoFile.MAX_ROW_COUNT - sel.rowAnchor - 1;

            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.top();
            endIdx = sel.bottom();
            rowCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startIdx, rowCount, false, null, 0, false, true);

            setGroupRowHiddenStates(sheetIndex, startIdx, endIdx, false);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Hides selected columns from display.
     * @return <b>true</b> if columns have been hidden, <b>false</b> otherwise.
     */
    boolean hideColumn() {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int startIdx, endIdx;
        int colCount;
        boolean success = false;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // A selection spanning every column is refused, so hiding all columns is never attempted.
        if (sel.width() > 0 && sel.width() != SheetToGoFile.MAX_COLUMN_COUNT) {

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.left();
            endIdx = sel.right();
            colCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startIdx, colCount,
                                                         null, null, 0, true, true);

            setGroupColHiddenStates(sheetIndex, startIdx, endIdx, true);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Unhides all hidden columns from display within and around currently
     *  selected columns.
     * @return <b>true</b> if columns have been unhidden, <b>false</b> otherwise.
     */
    boolean unhideColumn() {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        boolean success = false;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() > 0 && sel.width() != SheetToGoFile.MAX_COLUMN_COUNT) {
            int startIdx, endIdx;
            int colCount;

            // With a single column selected and all columns before or after it hidden, extend the selection over them
           if (sel.width() == 1 && sel.left() > 0 && getColumnSpan(sheetIndex, 0, sel.left()) == 0) {
                // As with rows, the selection is widened in place. An anchor of 3 gives an
                // extension of -3, covering columns 0 through 3.
                sel.columnExtension = -1 * sel.columnAnchor;
           } else if (sel.width() == 1 && sel.right() + 1 < SheetToGoFile.MAX_COLUMN_COUNT &&
                      getColumnSpan(sheetIndex, sel.right() + 1,
                                    SheetToGoFile.MAX_COLUMN_COUNT - (sel.right() + 1)) == 0) {
               sel.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - sel.columnAnchor - 1;

           }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.left();
            endIdx = sel.right();
            colCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startIdx, colCount,
                                                         null, null, 0, false, true);
           
            setGroupColHiddenStates(sheetIndex, startIdx, endIdx, false);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Inserts an empty row or rows across the active selection.
     */
    void insertRows() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numRowsToInsert;
        int rowToInsertInsertInto;
        int lastRow;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // A single-cell selection inside a merged area is widened in place to the whole merged
        // range, so the insert covers every row the merge spans.
        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numRowsToInsert = sel.height();
        rowToInsertInsertInto = sel.top();
        lastRow = getLastDataRow(sheetIndex);

        // Rows are refused if the last data row would be pushed to MAX_ROW_COUNT or beyond.
        // Message 24 is shown and nothing is tracked.
        if ((lastRow + numRowsToInsert) >= SheetToGoFile.MAX_ROW_COUNT) {
            // Insert attempt goes beyond the max - balk.
            mResourceManager.displayMessageLater(24);
            cancelLinkedChange();
        } else if (numRowsToInsert > 1000) {
            mResourceManager.displayMessageLater(25);
            cancelLinkedChange();
        } else if (rowToInsertInsertInto > sheet.lastRow) {
            // Trying to insert rows past the last row - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            // The undo wall is set before tracking the insert, and the insert itself runs only
            // after it has been tracked.
            mChangeHandler.setUndoWall();
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(false, sheetIndex, rowToInsertInsertInto, numRowsToInsert, 0);

            prvInsertDeleteRowColumn(false, sheetIndex, rowToInsertInsertInto, numRowsToInsert, 0);
            endLinkedChange();
        }
    }

    /** Inserts an empty column or columns across the active selection.
     */
    void insertColumns() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numColumnsToInsert;
        int columnToInsertInsertInto;
        int lastColumn;
        
        startLinkedChange(1);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numColumnsToInsert = sel.width();
        columnToInsertInsertInto = sel.left();
        lastColumn = getLastDataColumn(sheetIndex);

        // A selection as wide as the whole sheet is also refused, along with any insert that would
        // push the last data column to MAX_COLUMN_COUNT.
        if ((lastColumn + numColumnsToInsert) >= SheetToGoFile.MAX_COLUMN_COUNT || numColumnsToInsert == SheetToGoFile.MAX_COLUMN_COUNT) {
            // Insert attempt goes beyond the max - balk.
            mResourceManager.displayMessageLater(24);
            cancelLinkedChange();
        } else if (numColumnsToInsert > 1000) {
            mResourceManager.displayMessageLater(25);
            cancelLinkedChange();
        } else if (columnToInsertInsertInto > sheet.lastColumn) {
            // Trying to insert columns past the last column - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(true, sheetIndex, columnToInsertInsertInto, numColumnsToInsert, 0);

            prvInsertDeleteRowColumn(true, sheetIndex, columnToInsertInsertInto, numColumnsToInsert, 0);
            endLinkedChange();
        }
    }

    /** Deletes the active selected columns.
     */
    void deleteColumns() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numColumnsToDelete;
        int columnToDeleteFrom;

        startLinkedChange(1);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numColumnsToDelete = sel.width();
        columnToDeleteFrom = sel.left();

        // Deleting MAX_COLUMN_COUNT - 1 or more columns, or more than 1000, is refused with
        // message 25.
        if (numColumnsToDelete >= SheetToGoFile.MAX_COLUMN_COUNT - 1 || numColumnsToDelete > 1000) {
            // Too many columns to delete - report it.
            mResourceManager.displayMessageLater(25);
            cancelLinkedChange();
        } else if (columnToDeleteFrom > sheet.lastColumn) {
            // Trying to delete columns past the last column - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            
            // The count is clamped to the columns that exist up to lastColumn. With lastColumn 9,
            // a start of 7 and 5 selected columns, only 3 columns (7 to 9) are deleted.
            if (numColumnsToDelete > (sheet.lastColumn - columnToDeleteFrom + 1)) {
                numColumnsToDelete = sheet.lastColumn - columnToDeleteFrom + 1;
            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            // A negative delta means delete. The same negated count goes to both the tracker and
            // the data change.
            mChangeHandler.trackInsertDeleteRowColumn(true, sheetIndex, columnToDeleteFrom, numColumnsToDelete * -1, 0);
            prvInsertDeleteRowColumn(true, sheetIndex, columnToDeleteFrom, numColumnsToDelete * -1, 0);
            endLinkedChange();
        }
    }

    /** Deletes the active selected rows.
     */
    void deleteRows() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numRowsToDelete;
        int rowToDeleteFrom;
        int numRowsFrom;

        startLinkedChange(1);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // Last row of the sheet before the delete
        numRowsFrom = sheet.lastRow;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numRowsToDelete = sel.height();
        rowToDeleteFrom = sel.top();

        // Unlike columns, exactly 1000 rows is already refused here.
        if (numRowsToDelete >= 1000) {
            // Too many rows to delete - report it.
            mResourceManager.displayMessageLater(25);
            cancelLinkedChange();
        } else if (rowToDeleteFrom > sheet.lastRow) {
            // Trying to delete rows past the last row - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            
            // The count is clamped the same way as columns. With lastRow 20, a start of 18 and 10
            // selected rows, 3 rows are deleted.
            if (numRowsToDelete > (sheet.lastRow - rowToDeleteFrom + 1)) {
                numRowsToDelete = sheet.lastRow - rowToDeleteFrom + 1;
            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(false, sheetIndex, rowToDeleteFrom, numRowsToDelete * -1, numRowsFrom);
            prvInsertDeleteRowColumn(false, sheetIndex, rowToDeleteFrom, numRowsToDelete * -1, numRowsFrom);
            endLinkedChange();
        }
    }

    /** Deletes or inserts the rows or columns at the specified index by the specified change value.
     *
     * @param isColumn <b>true</b> to delete or insert a column, <b>false</b> for a row.
     * @param activeSheet The index into the sheet array to change.
     * @param startPos The 0-based index of the first column or row to change.
     * @param delta Whether to delete or insert the specified number of columns or rows using a
     *              negative or positive value, respectively.
     * @param numRowsFrom If deleting rows, the last row of the sheet prior to the delete.
     *              Pass in 0 for inserts and column deletes.
     */
    private void prvInsertDeleteRowColumn(boolean isColumn, int activeSheet, int startPos, int delta, int numRowsFrom) {
        // Update the references first, then move the data
        if (isColumn) {
            // References are adjusted while the rows and columns are still at their old positions.
            // The data is shifted afterwards.
            if (delta > 0) {
                updateReferencesFromInsertDelete(true, activeSheet, startPos, delta);
                insertNewColumns(startPos, delta);
            } else if (delta < 0) {
                updateReferencesFromInsertDelete(true, activeSheet, startPos, delta);
                deleteSelectedColumns(startPos, delta * -1);
            }
        } else {
            if (delta > 0) {
                updateReferencesFromInsertDelete(false, activeSheet, startPos, delta);
                insertNewRows(startPos, delta);
            } else if (delta < 0) {
                updateReferencesFromInsertDelete(false, activeSheet, startPos, delta);
                deleteSelectedRows(startPos, delta * -1, numRowsFrom);
            }
        }

        // The circular reference check runs only after the move, and is skipped when delta is 0,
        // since then nothing was changed.
        if (delta != 0) {
            checkForCircularReferencesFromInsertDelete(isColumn, activeSheet, startPos, delta);
        }
    }

    /** Updates all references in the file that include the insert or delete of one
     * or more rows or columns.
     *
     * @param isColumn <b>true</b> if the given range refers to a column, <b>false</b>
     *                 if the given range is a row.
     * @param activeSheet The index into the sheet array to change.
     * @param startPos The 0-based index of the first column or row to change.
     * @param numChanged Whether deleting or inserting the specified number of columns or rows as negative or positive value, respectively.
     */
    private void updateReferencesFromInsertDelete(boolean isColumn, int activeSheet, int startPos, int numChanged) {
        if (numChanged != 0) {
            // All reference kinds are updated with the same start and signed count. Defined names
            // are skipped when the file has none.
            updateFormulaRefsFromInsertDelete(new FormulaRefUpdater(this), isColumn, activeSheet, startPos, numChanged, false);
            updateMergedRangesFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateFrozenDataFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateNoteRefsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateFormatPlexFromInsertDelete(isColumn, activeSheet, startPos, numChanged);

            if (mFile.mDefinedNameCount > 0) {
                updateDefinedNamesFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            }

            updateChartsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateDataConstraintsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
        }
    }

    /** Deletes all columns at the specified position of the specified width.
     * @param pos The column at which to delete the columns.
     * @param numCols The number of columns to delete.
     */
    private void deleteSelectedColumns(int pos, int numCols) {
        // The data shift always acts on the active sheet, whatever sheet index was used for the
        // reference updates.
        int activeSheet = mFile.getActiveSheet();
        int absLastCol = -1;
        Sheet sheet = mFile.mSheets[activeSheet];
        Column[] newColumns;
        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too large in deleteSelectedColumns");
        Debug.debug_assert(numCols > 0, "Delete columns received a negative or zero number of columns to delete");

        // Find the last column.
        for(int i = sheet.columns.length - 1; absLastCol == -1 && i >= 0; --i) {
            if (sheet.columns[i]!= null) {
                absLastCol = i;
            }
        }

        if (absLastCol == -1 || sheet.columns.length == 0) {
            // Nothing to delete.
        } else if (pos > absLastCol) {
            // Nothing to delete.
        } else {
            // Limit the range to the valid range of data.
            if (pos+numCols > absLastCol + 1) {
                numCols = absLastCol+1 - pos;
            }
            Debug.debug_assert(numCols > 0, "Invalid number of columns designated for removal");


            // Create a temporary array of columns to move the column data into.
            newColumns = new Column[sheet.columns.length];

            // Transfer the column data around the selected columns to be removed.
            if (pos > 0) {
                System.arraycopy(sheet.columns, 0, newColumns, 0, pos);
            }
            if (pos + numCols < sheet.columns.length) {
                System.arraycopy(sheet.columns, pos + numCols, newColumns, pos,
                                 sheet.columns.length - (pos + numCols));
            }

            sheet.columns = newColumns;
        }
    }

    /** Deletes all rows at the specified position of the specified width.
     * @param pos The row at which to delete the rows.
     * @param numRows The number of rows to delete.
     * @param numRowsFrom The last row of the sheet prior to the delete.
     */
    private void deleteSelectedRows(int pos, int numRows, int numRowsFrom) {
        int absLastRow = numRowsFrom;
        int activeSheet = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[activeSheet];

        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too large in deleteSelectedRows");
        Debug.debug_assert(numRows > 0, "Delete rows received a negative or zero number of rows to delete");

        // Rows are removed per column, so null columns hold no rows and are skipped. No clamping
        // happens here; deleteRows must already have clamped numRows, or the assertion below
        // fires.
        if (absLastRow == -1 || sheet.columns.length == 0) {
            // Nothing to delete.
        } else if (pos > absLastRow) {
            // Nothing to delete.
        } else {
            // The range is expected to lie within the data.
            if (pos + numRows > absLastRow + 1) {
                Debug.debug_assert(false, "Incorrect calculation on number of rows to delete in deleteSelectedRows");
            }
            Debug.debug_assert(numRows > 0, "Invalid number of rows designated for removal");

            // Perform the delete on all existing columns.
            for(int i = 0; i < sheet.columns.length; ++i) {
                if (sheet.columns[i] != null) {
                    sheet.columns[i].removeRows(pos, numRows);
                }
            }
        }
    }

    /** Inserts the specified number of empty columns at the specified position.
     * @param pos The column at which to insert the columns.
     * @param numCols The number of columns to add.
     */
    private void insertNewColumns(int pos, int numCols) {
        int newColPos = pos;
        int activeSheet = mFile.getActiveSheet();
        Column baseColumn = null;
        int absLastCol = -1;
        Column[] newColumnArray = null;
        Sheet sheet = mFile.mSheets[activeSheet];
        int posIn = pos;
        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too great!");
        Debug.debug_assert(numCols > 0, "Insert new columns received a negative or zero number of columns to insert");
        // Find the last column.
        for(int i = sheet.columns.length - 1; absLastCol == -1 && i >= 0; --i) {
            if (sheet.columns[i] != null) {
                absLastCol = i;
            }
        }

        // Columns can only be inserted up to one past the last real column. On a sheet with no
        // columns, only position 0 proceeds.
        if (pos > absLastCol + 1) {
            // Nothing to do.
        } else {

            // New columns copy the format of the column to their left
            if (posIn == 0) {
                baseColumn = null;
            } else if (sheet.columns[posIn - 1] == null) {
                baseColumn = null;
            } else {
                baseColumn = sheet.columns[posIn - 1].createBlankCopy();
            }

            // The array grows until it can hold absLastCol + numCols. It stops growing just below
            // MAX_COLUMN_COUNT.
            while (absLastCol + numCols >= sheet.columns.length && absLastCol + numCols < SheetToGoFile.MAX_COLUMN_COUNT - 1) {
                sheet.columns = STGMemUtils.expandArray(sheet.columns);
            }

            newColumnArray = new Column[sheet.columns.length];

            // Create the blank columns and insert them into the array.
            if (posIn > 0) {
                System.arraycopy(sheet.columns, 0, newColumnArray, 0, posIn);
            }

            if (posIn < sheet.columns.length) {
                // The columns at and after pos shift right by numCols. Any column that would pass
                // MAX_COLUMN_COUNT is dropped. With absLastCol 5, pos 2 and 3 new columns, old
                // slots 2-5 move to 5-8.
                System.arraycopy(sheet.columns, posIn, newColumnArray, posIn + numCols,
                                 Math.min(absLastCol + 1, SheetToGoFile.MAX_COLUMN_COUNT - numCols) - posIn);
            }


            for(int i = 0; i < numCols; ++i) {
                // The first new slot takes the blank copy itself. Each later slot gets its own
                // exact copy, so no two slots share one Column object.
                if (i == 0) {
                    newColumnArray[newColPos++] = baseColumn;
                } else {
                    if (baseColumn == null) {
                        newColumnArray[newColPos++] = null;
                    } else {
                        newColumnArray[newColPos++] = baseColumn.createExactCopy();
                    }
                }
            }

            sheet.columns = newColumnArray;
        }
    }


    /** Inserts the specified number of empty rows at the specified position.
     * @param pos The row at which to insert the rows.
     * @param numRows The number of rows to add.
     */
    private void insertNewRows(int pos, int numRows) {
        int activeSheet = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[activeSheet];
        Debug.debug_assert(numRows > 0, "Insert new rows received a negative or zero number of rows to insert");


        // Inserting below the last row has nothing to shift. Null columns are skipped.
        if (pos > sheet.lastRow) {
            // Nothing to do.
        } else {
    
            // Create the blank cells and insert them into the array.
            for(int i = 0; i < sheet.columns.length; ++i) {
                if (sheet.columns[i] != null) {
                    sheet.columns[i].insertRows(pos, numRows);
                }
            }
        }
    }
    
    /** Pastes an auto function at the active location.
     * @return The function text guessed for the selection when the function
     * could not be committed directly, or null otherwise.
     */
    String insertAutoFunction(int functionNum) {
        int sheetIndex;
        CellRange sel;
        String functionText = null;

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;
        
        boolean madeChange = false;
        
        try {
            // Only function numbers 0, 4, 5, 6 and 7 are handled. Any other number cancels the
            // linked change and returns null.
            startLinkedChange(2);            
            
            switch (functionNum) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
                mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
                // When the commit fails, the text is built from a guessed range and returned
                // instead. The linked change is cancelled, which discards the tracked selection.
                if (commitAutoFunction(functionNum, sheetIndex, sel)) {
                    madeChange = true;
                } else {
                    functionText = constructAutoFunctionText(
                        functionNum, guessAutoFunctionRange(sheetIndex, sel));
                }
                break;
            default:
                break;
            }

            if (madeChange) {
                endLinkedChange();
            } else {
                cancelLinkedChange();
            }
        
        } catch (CircularReferenceException cre) {
            cancelLinkedChange();
            mResourceManager.displayMessageLater(7);
        }       

        return functionText;
    }

    /** Builds the auto function text string using guessed or active selection.
     * @return The built autofunction string.
     */
    synchronized String getActiveAutoFunctionString(int functionNum) {
        int sheetIndex;
        CellRange sel;
        String functionText = null;

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        switch (functionNum) {
        case 0:
        case 4:
        case 5:
        case 6:
        case 7:
            functionText = constructAutoFunctionText(
                functionNum, guessAutoFunctionRange(sheetIndex, sel));
            break;
        default:
            break;
        }

        return functionText;
    }
}
