package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Spreadsheet model over a SheetToGoFile. Edits go through setCell so each one is recorded for
 * undo and kept in step with the recalc engine's calc chain.
 */
public class SheetToGoModel implements DataProvider {

    /** Formula chain updates in one change above which the calc chain may be regenerated. */
    private static final int CHANGE_FULL_RECALC_THRESHOLD = 10;

    /** Calc chain size above which many formula updates cause the calc chain to be regenerated. */
    private static final int FORMULA_FULL_RECALC_THRESHOLD = 1000;

    /** For broadcasting messages to our listeners. */
    private ListenerManager mListenerManager;

    /** Shows messages to the user. */
    private ResourceManager mResourceManager;

    // Used to set the selection in the cell entry field.
    private ActiveCellCallback mActiveCellCallback;

    // The file being manipulated.
    private SheetToGoFile mFile;

    private ExcelEngineThread mExcelEngineThread;
    private RecalculationEngineThread mRecalcEngineThread;

    /**
     * Per-change state. mCurrChangeFormulaUpdates and mRecalcCellCount grow with each setCell, and
     * mRegenerateCalcChain, once set, stops setCell from touching the chain.
     */
    private int mCurrChangeType;
    private int mCurrChangeFormulaUpdates;
    private CellRef mChangeRecalcCell = new CellRef();
    private int mRecalcCellCount;
    private boolean mRegenerateCalcChain;

    private ChangeHandler mChangeHandler = new ChangeHandler();

    private FindState mFindState = new FindState();

    private boolean mRecoverAfterOpen;
    private boolean mInReplaceAll = false;

    // A reusable Cell holding a cell's old contents.
    private Cell mLocalUndoCell = new Cell();

    /**
     * Restarts the find only when the text, flags or focused sheet changed, or when the selection
     * anchor is no longer on the iterator's current cell. It returns true when it restarted, so
     * repeated "find next" calls continue from the last match.
     */
    private boolean prepareFindState(String findString, int flags) {
        int focusedSheet = mFile.getActiveSheet();
        CellRange focusSelection = mFile.mSheets[focusedSheet].selection;

        int sheetRange;
        boolean prepared = false;
        if (!findString.equals(mFindState.findString) ||
            flags != mFindState.flags ||
            focusedSheet != mFindState.sheet ||
            !focusSelection.isAnchor(mFindState.cellIter.currentCell.row, mFindState.cellIter.currentCell.column)) {
            // Reset the find.
            prepared = true;

            // With flag bit 1 clear the search covers the whole book. This collapses the sheet's
            // own selection object, not a copy, before it is saved into the find state.
            if ((flags & 1) == 0) {
                // Search the whole book: collapse the selection to its anchor cell.
                focusSelection.rowExtension = 0;
                focusSelection.columnExtension = 0;
                sheetRange = -1;
            } else
                sheetRange = focusedSheet;

            mFindState.findString = findString;
            mFindState.flags = flags;
            mFindState.selection.copy(focusSelection);

            mFindState.startCell.sheet = focusedSheet;
            mFindState.startCell.row = focusSelection.rowAnchor;

            mFindState.startCell.col = focusSelection.columnAnchor;
            // The sheet is set to -1 so advanceToNextSheet starts over from the start cell.
            mFindState.sheet = -1;
            mFindState.totalCellCount = getTotalFindCellCount(sheetRange, focusSelection);
            mFindState.advanceToNextSheet(mFile);
        }
        return prepared;
    }

    private boolean findWithinSheet(boolean loopAround, ProgressCallback callback) {
        boolean foundAtThisSheetLevel = false;

        String findString = mFindState.findString;
        int flags = mFindState.flags;
        int findLen = findString.length();
        Cell currCell = mFindState.cellIter.currentCell;

        int startRow = mFindState.getStartRowInSheet();
        int startCol = mFindState.getStartColInSheet();
        int cellIndex = 0;
        // Only one source is searched: formulas, then values, then comments. With none of these
        // flags set, every cell is skipped.
        boolean checkFormulas = (flags & 2) != 0;
        boolean checkValues = (flags & 4) != 0;
        boolean checkComments = (flags & 8) != 0;
        boolean caseSensitive = (flags & 0x20) != 0;
        boolean entireCellOnly = (flags & 0x10) != 0;

        // when looping around, stop at the cell where the search started
        if (loopAround && !mFindState.loopedAround())
            mFindState.loopAround(mFile);

        // use an uppercase search string for case-insensitive searches
        String fixedCaseFindStr;
        if (!caseSensitive)
            fixedCaseFindStr = findString.toUpperCase();
        else {
            fixedCaseFindStr = findString;
        }

        // for each non-empty cell in the range (optionally looping around back to the start)
        while ((checkComments ? mFile.getNextCellWithComment(mFindState.cellIter) : mFile.getNextCell(mFindState.cellIter))
               && (!loopAround || currCell.row < startRow || (currCell.row == startRow && currCell.column <= startCol))) {

            // update the progress about every 100 cells
            if (cellIndex++ >= 100) {
                if (callback != null)
                    callback.updateProgress((float) getCurrentFindCellCount() / mFindState.totalCellCount);
                cellIndex = 0;
            }

            // construct the data to search in
            mFindState.cellContents.setLength(0);
            if (checkFormulas)
                CellDisplay.getEntryFieldString(SheetToGoModel.this, currCell, mFindState.cellContents);
            else if (checkValues)
                CellDisplay.getGridString(SheetToGoModel.this, currCell, mFindState.cellContents, -1, null, false, null);
            else if (checkComments)
                mFindState.cellContents.append(getCellComment(currCell));
            else
                continue;

            // go to the next cell if the current one does not have enough characters
            int cellTextLen = mFindState.cellContents.length();
            if (cellTextLen < findLen)
                continue;

            // also go to the next cell if it has too many characters when entireCellOnly is checked
            if (entireCellOnly && (cellTextLen > findLen + 1))
                continue;

            // search on an uppercase string if case-insensitive search is specified
            String currCellContents = mFindState.cellContents.toString();
            String fixedCaseCurrCellContents;
            if (!caseSensitive)
                fixedCaseCurrCellContents = currCellContents.toUpperCase();
            else {
                fixedCaseCurrCellContents = currCellContents;
            }

            // do the search; stop at the first cell that contains the text
            int ibFound = fixedCaseCurrCellContents.indexOf(fixedCaseFindStr);
            if (ibFound != -1) {

                // any occurrence is a match unless whole cell matches are required
                boolean matchFound;
                // indexOf returns the first occurrence, so a whole-cell match must start at offset
                // 0, or at offset 1 after an apostrophe.
                if (entireCellOnly)
                    matchFound = confirmEntireCellMatch(fixedCaseFindStr, fixedCaseCurrCellContents, ibFound, checkFormulas, currCell);
                else
                    matchFound = true;

                if (mInReplaceAll && matchFound) {
                    // in replace-all mode, move the selection to the matching cell
                    CellRange newSelection = new CellRange();
                    newSelection.rowAnchor = currCell.row;
                    newSelection.columnAnchor = currCell.column;
                    newSelection.rowExtension = 0;
                    newSelection.columnExtension = 0;
                    setSelection(currCell.sheet, newSelection, 6);
                }

                // A cell that contains the text but fails the whole-cell check still ends the
                // scan, and the method returns false.
                foundAtThisSheetLevel = matchFound;
                break;
            }
        } // for each cell in sheet

        // report the final progress
        if (callback != null)
            callback.updateProgress((float) getCurrentFindCellCount() / mFindState.totalCellCount);
        return foundAtThisSheetLevel;
    }

    /**
     * Offset e is 1 only for a formula search whose text starts with an apostrophe and whose
     * format has the forced-text bit 0x20. Example: "'ABC" matches "ABC" only with e = 1 (found at
     * 1, length 4 = 3 + 1). Otherwise the match must be at 0 with equal lengths.
     */
    private boolean confirmEntireCellMatch(String findStrUpper, String cellContentsUpper, int ibFound, boolean wasFormulaSearch, Cell cell) {
        int e;
        if (!wasFormulaSearch || cellContentsUpper.charAt(0) != '\'')
            e = 0;
        else {
            // if a formula search with data beginning with a leading apos then start matching at the 2nd character
            CellFormat format = new CellFormat();
            getCellFormat(cell.formatIndex, format);
            e = (((format.flags & 0x20) != 0) ? 1 : 0);
        }

        return (ibFound == e) && (cellContentsUpper.length() == findStrUpper.length() + e);
    }

    /**
     * Area up to the last data row and column. Example: lastDataRow 9 and lastDataColumn 4 give 10
     * * 5 = 50.
     */
    private int getSheetDataCellCount(int sheetIndex) {
        return (mFile.mSheets[sheetIndex].lastDataRow + 1) * (mFile.mSheets[sheetIndex].lastDataColumn + 1);
    }

    /**
     * With -1 the whole book's data areas are summed and the selection is ignored. On one sheet, a
     * single-cell selection counts that sheet's whole data area.
     */
    private int getTotalFindCellCount(int sheet, CellRange selection) { // sheet may be -1 for all sheets
        int totalCellCount = 0;
        if (sheet != -1) {
            if (selection.rowExtension == 0 && selection.columnExtension == 0)
                totalCellCount = getSheetDataCellCount(sheet);
            else
                totalCellCount = selection.width() * selection.height();
        } else {
            int bookTotalCellCount = 0;

            int sheetCount = mFile.mSheets.length;
            for (int i = 0; i < sheetCount; i++)
                bookTotalCellCount += getSheetDataCellCount(i);
            totalCellCount = bookTotalCellCount;
        }
        return totalCellCount;
    }

    /**
     * Estimates how many cells the find has passed, in the same units as totalCellCount, for the
     * progress fraction.
     */
    private int getCurrentFindCellCount() {
        int currentCount = 0;

        CellRef startCell = mFindState.startCell;
        int startSheet = startCell.sheet;

        Cell currCell = mFindState.cellIter.currentCell;
        if (currCell.sheet != startSheet) {
            // not currently on the start sheet
            int sheetIndex2, sheetCount = (currCell.sheet > startSheet ? currCell.sheet : mFile.mSheets.length);
            for (int sheetIndex = startSheet; sheetIndex < sheetCount; sheetIndex++)
                currentCount += getSheetDataCellCount(sheetIndex);
            if (sheetCount != currCell.sheet) {
                // looping back to the start sheet
                for (sheetIndex2 = 0; sheetIndex2 < currCell.sheet; sheetIndex2++)
                    currentCount += getSheetDataCellCount(sheetIndex2);
            }
            if (mFindState.loopedAround())
                // looped around, so add the entire count of the current sheet
                currentCount += getSheetDataCellCount(currCell.sheet);
            else
                // add the cell count up to the current cell
                currentCount += currCell.row * (mFile.mSheets[currCell.sheet].lastDataColumn + 1) + currCell.column;
        } else {
            // currently on the start sheet
            int firstRow, lastRow, firstColumn, lastColumn;

            if (mFindState.selection.rowExtension == 0 && mFindState.selection.columnExtension == 0) {
                firstRow = 0;
                firstColumn = 0;
                lastRow = mFile.mSheets[startSheet].lastDataRow + 1;
                lastColumn = mFile.mSheets[startSheet].lastDataColumn + 1;
            } else {
                // consider only the selected range
                firstRow = mFindState.selection.top();
                firstColumn = mFindState.selection.left();
                lastRow = firstRow + mFindState.selection.height();
                lastColumn = firstColumn + mFindState.selection.width();
            }

            // clamp the start cell to the range
            int startRow = (startCell.row < lastRow) ? startCell.row : lastRow - 1;
            int startCol = (startCell.col < lastColumn) ? startCell.col : lastColumn - 1;

            if (mFindState.loopedAround())
                currentCount = (lastRow - startRow) * (lastColumn - firstColumn) - (startCol - firstColumn) + (currCell.row - firstRow) * (lastColumn - firstColumn) + (currCell.column - firstColumn);
            else
                currentCount = (currCell.row - startRow) * (lastColumn - firstColumn) - (startCol - firstColumn) + (currCell.column - firstColumn);
        }

        // Capped so the progress fraction never exceeds 1.
        return (currentCount > mFindState.totalCellCount) ? mFindState.totalCellCount : currentCount;
    }

    private void selectFoundCell() {
        CellRange newSelection = new CellRange();
        newSelection.rowAnchor = mFindState.cellIter.currentCell.row;
        newSelection.columnAnchor = mFindState.cellIter.currentCell.column;

        // Uses the find state's sheet, not the current cell's sheet.
        setSelection(mFindState.sheet, newSelection, 0);
    }

    /**
     * Parses the entry field into cellMode and writes it. cellMode is changed in place, and new
     * formats, strings and formulas are added to the file before setCell runs.
     */
    private boolean prvCommitCellEntryField(Cell cellMode, StringBuffer fieldContents) {
        CellRef cell = new CellRef();
        CellParseResult result = new CellParseResult();

        boolean success = false;

        // Parse the field.
        cell.sheet = cellMode.sheet;
        cell.row = cellMode.row;
        cell.col = cellMode.column;
        cell.flags = 0;
        if (CellParser.parseCell(SheetToGoModel.this, fieldContents, cell, result)) {
            String fieldContentsStr = fieldContents.toString();

            // Commit the parsed formula to the document.
            cellMode.type = result.cellType;

            // For type 2 the raw field text is stored, not result.cellValue.
            if (cellMode.type == 2)
                cellMode.value = mExcelEngineThread.addString(fieldContentsStr);
            else
                cellMode.value = result.cellValue;

            if (result.formatString != null) {
                CellFormat fmt = new CellFormat();
                getCellFormat(cellMode.formatIndex, fmt);

                char[] currentFmt = getNumberFormat(fmt.numberFormatIndex);
                // The parsed number format is applied only when the cell's number format is pure
                // general, so an explicit format the user set is kept.
                if (CellDisplay.isPureGeneralFormat(currentFmt)) {
                    // If there is no specific cell format, set the new format.
                    fmt.numberFormatIndex = mFile.addNumberFormat(result.formatString);
                    cellMode.formatIndex = mFile.addCellFormat(fmt, cellMode.formatIndex);
                }
            }

            // For strings, keep the forced-text flag of the format in sync with the parse result
            if (cellMode.type == 2) {
                boolean updatedCellFormat = false;

                CellFormat fmt = new CellFormat();
                getCellFormat(cellMode.formatIndex, fmt);
                boolean oldForceLeftAlignedStrings = ((fmt.flags & 0x20) != 0);
                if (result.isForcedText != oldForceLeftAlignedStrings) {
                    if (result.isForcedText)
                        fmt.flags |= 0x20;
                    else
                        fmt.flags &= ~0x20;
                    updatedCellFormat = true;
                }

                // turn on wrapping if the text contains line breaks and the format doesn't wrap yet
                if ((fmt.flags & 4) == 0 && containsReturn(fieldContentsStr)) {
                    fmt.flags |= 4;
                    updatedCellFormat = true;
                }

                // if either of the above modified the cell format then assign a new format based on the old format with the above changes
                if (updatedCellFormat)
                    cellMode.formatIndex = mFile.addCellFormat(fmt, cellMode.formatIndex);
            }

            if (result.formulaBytes != null)
                cellMode.formulaIndex = mFile.addFormula(result.formulaBytes);
            else
                cellMode.formulaIndex = -1;

            // Set cell with new formula.
            try {
                setCell(cellMode);
                success = true;
            } catch (CircularReferenceException e) {
                // Tell the user about the circular reference.
                mResourceManager.displayMessageLater(7);
            }
        } else {
            // On a parse failure the error span is selected in the entry field and nothing is
            // written.
            mActiveCellCallback.setEntryFieldSelection(result.formulaErrorStart, result.formulaErrorEnd);
            displayInvalidFormulaError(result.formulaError);
        }

        return success;
    }

    private boolean containsReturn(String text)
    {
        return (text.indexOf('\r') != -1) || (text.indexOf('\n') != -1);
    }

    // Shows the message for a formula parse error code.
    private void displayInvalidFormulaError(int error) {
        // Message 11 is shown for any other code. Codes -2 to -7 map to 12 to 17 (10 - error); for
        // example, -4 shows 14.
        int errorMessageID = 11;

        switch (error)
        {
            case -7:
                errorMessageID = 17;
                break;
            case -6:
                errorMessageID = 16;
                break;
            case -5:
                errorMessageID = 15;
                break;
            case -4:
                errorMessageID = 14;
                break;
            case -3:
                errorMessageID = 13;
                break;
            case -2:
                errorMessageID = 12;
                break;
            default:
                break;
        }

        mResourceManager.displayMessageLater(errorMessageID);
    }

    private void prvClear(int sheet, CellRange selection) {
        int row0 = selection.top();
        // The bottom and right edges are clamped to the sheet size. The top and left edges are
        // used as given.
        int row1 = Math.min(selection.bottom(), getRowCount(sheet) - 1);
        int col0 = selection.left();
        int col1 = Math.min(selection.right(), getColumnCount(sheet) - 1);

        Cell cell = new Cell();
        ProgressChangeMessage msg = new ProgressChangeMessage(0f);
        float prevProgress = msg.progress;
        final float UPDATE_THRESHOLD = .01f;
        // Progress is broadcast only when it has moved by at least 1 percent, and a final 1.0 is
        // always sent.
        ProgressStartMessage startMessage = new ProgressStartMessage(5, 250);

        mListenerManager.broadcastMessage(4, startMessage);

        float progressIncrement = 1.0f / ((row1 - row0 + 1) * (col1 - col0 + 1));

        for (int r = row0; r <= row1; r++)
        {
            for (int c = col0; c <= col1; c++)
            {
                msg.progress += progressIncrement;
                if (msg.progress - prevProgress >= UPDATE_THRESHOLD) {
                    prevProgress = msg.progress;
                    mListenerManager.broadcastMessage(4, msg);
                }
                getCell(sheet, r, c, false, cell);
                // Only cells not already type 1 without a formula are rewritten, so empty cells
                // add no undo entries. The cell format is left unchanged.
                if (cell.type != 1 || cell.formulaIndex != -1) {
                    cell.type = 1;
                    cell.formulaIndex = -1;
                    setCell(cell);
                }
            }
        }

        msg.progress = 1.0f;
        mListenerManager.broadcastMessage(4, msg);
    }

    private void getActiveCell(Cell cell) {
        int sheet = mFile.getActiveSheet();
        int row = mFile.mSheets[sheet].selection.rowAnchor;
        int column = mFile.mSheets[sheet].selection.columnAnchor;
        getCell(sheet, row, column, true, cell);

        // The active cell is taken from the selection anchor and then mapped to its merge anchor.
        convertToMergeAnchor(cell);
    }

    /**
     * Updates a cell of the STG model. It also records the old contents for undo
     * and updates the formula chain in the recalc engine when needed.
     *
     * This method does NOT merge the new cell format with the undo cell's
     * format. Make sure that the formats are merged beforehand if the undo,
     * reapply or repeat formatting functionality is needed.
     */
    private void setCell(Cell cell) throws CircularReferenceException {
        // Get the cell's current contents.
        mFile.getCell(cell.sheet, cell.row, cell.column, mLocalUndoCell);
        // Record the old contents for undo.
        mChangeHandler.trackUndoCellChange(mLocalUndoCell);

        // Keep the existing nextCellIndex.
        if (cell.nextCellIndex != mLocalUndoCell.nextCellIndex) {
            cell.nextCellIndex = mLocalUndoCell.nextCellIndex;
        }

        // Update the cell.
        mFile.addCell(cell);

        // If we have been recovering from an invalid state, only perform the model
        // modification and not any recalcs.
        if (mRecoverAfterOpen) {
            // While recovering, neither the calc chain nor the recalc trigger is updated.
            return;
        }

        // Once a full regeneration is pending, per-cell chain edits are skipped. The recalc
        // trigger is still counted.
        if (!mRegenerateCalcChain) {
            // Update the formula chain.
            updateFormulaChain(mLocalUndoCell, cell);
        }

        // Update the recalc trigger count and cell.
        updateRecalcTrigger(cell);
    }

    private void updateFormulaChain(Cell oldCell, Cell newCell) throws CircularReferenceException {
        if (oldCell.formulaIndex != newCell.formulaIndex) {
            // If formulas differ, then update calc engine
            if (oldCell.formulaIndex >= 0) {
                mRecalcEngineThread.removeCellFromChain(oldCell);
            }

            if (newCell.formulaIndex < 0) {
                // Not a formula so link it to a parent if necessary
                mRecalcEngineThread.linkCellToFirstParent(newCell);
            } else
            {
                // Formula so check it for circular references
                int status = mRecalcEngineThread.checkForCircularReference(newCell);
                // A circular status of 1 throws only for a single-cell change (type 2). Any other
                // change falls through to case 2 and regenerates the chain instead of inserting
                // the cell.
                switch (status) {
                    case 1:
                        // Don't allow self-referencing formulas in a single cell change
                        if (mCurrChangeType == 2) {
                            throw new CircularReferenceException();
                        }
                        // Otherwise fall through and regenerate the calc chain.
                    case 2:
                        // Regenerate the calc chain.
                        mRegenerateCalcChain = true;
                        break;
                    default:
                        // Insert cell into chain for calculation
                        mRecalcEngineThread.insertCellIntoChain(newCell);
                        break;
                }
            }

            ++mCurrChangeFormulaUpdates;
        } else if (oldCell.nextCellIndex < 0 && oldCell.formulaIndex == -1) {
            // Same formula, but the cell is not on the calc chain: link it to its first parent.
            mRecalcEngineThread.linkCellToFirstParent(newCell);
            ++mCurrChangeFormulaUpdates;
        }

        // If there were many formula chain updates on a long calc chain, regenerate the chain.
        if (mCurrChangeFormulaUpdates > CHANGE_FULL_RECALC_THRESHOLD
                && mRecalcEngineThread.getCalcChainSize() > FORMULA_FULL_RECALC_THRESHOLD) {
            mRegenerateCalcChain = true;
        }
    }

    /**
     * Update the recalc trigger count and cell.
     */
    private void updateRecalcTrigger(Cell cell)
    {
        // Count cells that are off the calc chain or trigger a full recalc.
        if (cell.nextCellIndex < 0 ||
            mRecalcEngineThread.doesCellTriggerFullRecalc(cell.sheet, cell.row, cell.column)) {
            // Remember the first such cell.
            if (mRecalcCellCount == 0) {
                // Only the first triggering cell in a change is remembered. Later ones only raise
                // the count.
                mChangeRecalcCell.sheet = cell.sheet;
                mChangeRecalcCell.row = cell.row;
                mChangeRecalcCell.col = cell.column;
            }

            ++mRecalcCellCount;
        }
    }

    // Records the current hidden runs of the row range for undo, then hides or shows all rows in it.
    //
    private void setGroupRowHiddenStates(int sheetIndex, int startRowIndex, int endRowIndex, boolean hide) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int rowRangeNumRows = endRowIndex - startRowIndex + 1;
            int[] consecHideStates = new int[10];
            int nConsecHideStates = 0;

            int rowIndex = startRowIndex;
            boolean firstEntryHidden = RowFormatPlex.isRowHidden(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
            boolean curRowHidden = firstEntryHidden;
            do {
                if (nConsecHideStates >= consecHideStates.length){
                    consecHideStates = STGMemUtils.expandArray(consecHideStates);
                }
                consecHideStates[nConsecHideStates] = curRowHidden ? RowFormatPlex.getNextVisibleRow(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex + 1) - rowIndex : RowFormatPlex.getNextHiddenRow(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex + 1) - rowIndex;
                rowIndex += consecHideStates[nConsecHideStates];
                if (curRowHidden) {
                    curRowHidden = false;
                } else {
                    curRowHidden = true;
                }
                nConsecHideStates++;
            } while (rowIndex <= endRowIndex);

            // If we ran past the range, shorten the last run to end at the range.
            if (rowIndex > endRowIndex)
                consecHideStates[nConsecHideStates - 1] -= rowIndex - endRowIndex - 1;

            // Tracked before the rows change so undo sees the old runs. Any Throwable is rethrown
            // as SheetToGoException.
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startRowIndex, rowRangeNumRows,
                firstEntryHidden, consecHideStates, nConsecHideStates, hide, false);
            RowFormatPlex.setGroupHiddenStates(sheet, startRowIndex, rowRangeNumRows, hide);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    // Records the old row height and flags for undo, then sets the new ones.
    //
    private void setRowHeight(int sheetIndex, int rowIndex, int height, int flags) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int oldHeight = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        int oldFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        // The old values are recorded before they are overwritten.
        mChangeHandler.trackRowHeightChange(sheetIndex, rowIndex, oldHeight, oldFlags, false);
        RowFormatPlex.setRowHeight(sheet, rowIndex, height, flags);
    }

    // Records the old row format index for undo, then sets the new one.
    //
    private void setRowFormatIndex(int sheetIndex, int rowIndex, int formatIndex) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int oldFormatIndex = RowFormatPlex.getRowFormatIndex(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
            mChangeHandler.trackRowFormatChange(sheetIndex, rowIndex, oldFormatIndex);
            RowFormatPlex.setRowFormatIndex(sheet, rowIndex, formatIndex);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    // Records the current hide-state runs of the column range for undo, then hides or shows all columns in it.
    //
    private void setGroupColHiddenStates(int sheetIndex, int startColIndex, int endColIndex, boolean hide) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int colRangeNumCols = endColIndex - startColIndex + 1;
            int[] consecHideStates = new int[10];
            int[] hideStates = new int[10];
            int nConsecStates = 0;

            int colIndex = startColIndex;
            do {
                if (nConsecStates >= consecHideStates.length) {
                    consecHideStates = STGMemUtils.expandArray(consecHideStates);
                    hideStates = STGMemUtils.expandArray(hideStates);
                }
                int curHideState = ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, sheet.columnFormatData, colIndex);
                int nextDiffHideStateColIndex = ColumnFormatPlex.findNextDifferentHideState(sheet.columnFormatRanges, sheet.columnFormatData, colIndex + 1, curHideState);
                consecHideStates[nConsecStates] = nextDiffHideStateColIndex - colIndex;
                hideStates[nConsecStates] = curHideState;
                colIndex += consecHideStates[nConsecStates];
                ++nConsecStates;
            } while (colIndex <= endColIndex); // Also stop if ran past end of range.

            // If we ran past the range, fix the last value since it takes us past the end of the range.
            if (colIndex > endColIndex)
                consecHideStates[nConsecStates - 1] -= colIndex - endColIndex - 1;

            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startColIndex, colRangeNumCols, consecHideStates,
                hideStates, nConsecStates, hide, false);
            ColumnFormatPlex.setGroupHiddenStates(sheet, startColIndex, colRangeNumCols, hide, false);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    // Records the old column width and flags for undo, then sets the new ones.
    //
    private void setColumnWidth(int sheetIndex, int columnIndex, int width, int flags) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int oldWidth = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        int oldFlags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        // The old values are recorded before they are overwritten.
        mChangeHandler.trackColumnWidthChange(sheetIndex, columnIndex, oldWidth, oldFlags, false);
        ColumnFormatPlex.setColumnWidth(sheet, columnIndex, width, flags);
    }

}
