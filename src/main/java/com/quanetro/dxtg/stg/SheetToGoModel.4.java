package com.quanetro.dxtg.stg;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoModel implements DataProvider {
    private SheetToGoFile mFile;

    // Data change management
    private ChangeHandler mChangeHandler = new ChangeHandler();
    private int mCurrChangeAffectedRow = -1;

    // Input mode routines and data
    // cell reference mode
    private CellRefState mCellRefState = new CellRefState();

    private ListenerManager mListenerManager;
    private ResourceManager mResourceManager;

    private ActiveCellCallback mActiveCellCallback;

    /**
     * Starts reference mode by saving the entry field text, its selection and the formula cell,
     * then inserts a reference to the current selection at the insertion point.
     */
    void enterCellReferenceMode() {
        mCellRefState.mode = 1; // started
        mCellRefState.formulaSheet = mFile.getActiveSheet();
        // The formula cell and pane info are saved so that exiting the mode can return to them.
        mCellRefState.formulaCell.copy(mFile.mSheets[mCellRefState.formulaSheet].selection);
        mCellRefState.origPaneInfo.copy(mFile.mSheets[mCellRefState.formulaSheet].paneInfo);

        // initially set the selection positions to the position already selected
        mActiveCellCallback.getEntryFieldString(mCellRefState.origText);
        int origLen = mActiveCellCallback.getEntryFieldStringLength();
        mActiveCellCallback.deleteEntryFieldSelection();
        int newLen = mActiveCellCallback.getEntryFieldStringLength();

        mCellRefState.origSelStart = mActiveCellCallback.getEntryFieldInsertionPos();
        // The selected text was just deleted, so the length difference is its length. Example: 10
        // characters with 3 selected from position 4 leaves 7, giving origSelEnd 7.
        mCellRefState.origSelEnd = mCellRefState.origSelStart + origLen - newLen;

        // Set the start and end positions for inserting reference text
        mCellRefState.startPos = mCellRefState.endPos = mCellRefState.origSelStart;

        // okay, let's insert the cell reference
        insertCellReferenceIntoEntryField();
    }

    void exitCellReferenceMode(boolean commitReference) {
        // Set the insertion position and selection to the end position of the
        // reference that was inserted.  If cancelling then put back the
        // original text and selection.
        mCellRefState.mode = 2; // exited

        if (commitReference) {
            mActiveCellCallback.setEntryFieldSelection(mCellRefState.endPos, mCellRefState.endPos);
        } else {
            // Canceling reference...restore original string
            mActiveCellCallback.setEntryFieldString(mCellRefState.origText);
            mActiveCellCallback.setEntryFieldSelection(mCellRefState.origSelStart, mCellRefState.origSelEnd);
        }

        // switch back to the original selection
        mFile.mSheets[mCellRefState.formulaSheet].paneInfo.copy(mCellRefState.origPaneInfo);
        setSelection(mCellRefState.formulaSheet, mCellRefState.formulaCell, 6);
        mCellRefState.mode = 0; // none
    }

    private void insertCellReferenceIntoEntryField() {
        // prefix the sheet name when the referenced sheet is not the
        // sheet holding the formula
        int activeSheet = mFile.getActiveSheet();
        StringBuffer refDisplay = new StringBuffer();
        CellRange ref = mFile.mSheets[activeSheet].selection;

        if (activeSheet != mCellRefState.formulaSheet) {
            String sheetName = getSheetName(activeSheet);
            FormulaDisplay.getValid3DSheetString(this, null, sheetName, sheetName, refDisplay);
        }

        appendCellRange(ref, refDisplay);

        // update the entry field
        mActiveCellCallback.insertEntryFieldString(refDisplay, mCellRefState.startPos, mCellRefState.endPos);

        // remember where the inserted reference ends
        mCellRefState.endPos = mCellRefState.startPos + refDisplay.length();
    }

    // Appends the range reference in A1 notation into "buffer"
    private void appendCellRange(CellRange range, StringBuffer buffer) {
        // Whole rows are tested first, so a selection spanning every row and every column is
        // written as a row range.
        if (range.columnExtension == SheetToGoFile.MAX_COLUMN_COUNT - 1) {
            // Selection is entire row(s)
            FormulaDisplay.appendRowLabel(range.top(), buffer);
            buffer.append(':');
            FormulaDisplay.appendRowLabel(range.bottom(), buffer);
        } else if (range.rowExtension == SheetToGoFile.MAX_ROW_COUNT - 1) {
            // Selection is entire column(s)
            FormulaDisplay.appendColumnLabel(range.left(), buffer);
            buffer.append(':');
            FormulaDisplay.appendColumnLabel(range.right(), buffer);
        } else {
            FormulaDisplay.appendColumnLabel(range.left(), buffer);
            FormulaDisplay.appendRowLabel(range.top(), buffer);
            // A single cell is written without a colon, for example "B3".
            if (range.rowExtension != 0 || range.columnExtension != 0) {
                buffer.append(':');
                FormulaDisplay.appendColumnLabel(range.right(), buffer);
                FormulaDisplay.appendRowLabel(range.bottom(), buffer);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // cell format operations

    synchronized void getUINumberFormat(UINumberFormat numberFormat) {
        int formatIndex, numberFormatIndex;
        int i, j;
        int sheetIndex = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[sheetIndex];
        int top = sheet.selection.top();
        // Clamping to one row past the data keeps whole-column selections from scanning every
        // empty row, while still including one blank cell's format. Math.max keeps bottom at least
        // at top. Example: top 0, selection bottom at the sheet's last row, lastRow 9, gives
        // bottom 10.
        int bottom = Math.max(top, Math.min(sheet.selection.bottom(), sheet.lastRow + 1));
        int left = sheet.selection.left();
        int right = Math.max(left, Math.min(sheet.selection.right(), sheet.lastColumn + 1));
        char[] format;

        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();

        numberFormat.setDataProvider(this);
        getActiveCell(cell);
        numberFormat.setSampleCellInfo(cell.type, cell.value);
        numberFormat.setCustomFormats(mFile.mNumberFormats, mFile.mNumberFormatCount);

        // format selection
        getCell(sheetIndex, top, left, true, cell);
        // When the top-left cell is reported as adjusted for a merge, only that cell's format is
        // shown and the range scan below is skipped.
        boolean adjustedForMerge = convertToMergeAnchor(cell);
        getCellFormat(cell.formatIndex, cellFormat);
        format = getNumberFormat(cellFormat.numberFormatIndex);
        numberFormat.setNumberFormatString(format);

        if (!adjustedForMerge) {
            formatIndex = cell.formatIndex;
            numberFormatIndex = cellFormat.numberFormatIndex;

            for (j = left; j <= right; j++) {
                for (i = top; i <= bottom; i++) {
                    getCell(sheetIndex, i, j, true, cell);

                    // Cells sharing the previous format index are skipped, so format lookups
                    // happen only where the index changes.
                    if (cell.formatIndex != formatIndex) {
                        getCellFormat(cell.formatIndex, cellFormat);

                        if (cellFormat.numberFormatIndex != numberFormatIndex) {
                            // Different number format indexes can hold the same format string, so
                            // only a textual difference marks the selection as mixed, reported as
                            // a null string.
                            if (!Arrays.equals(format, getNumberFormat(cellFormat.numberFormatIndex))) {
                                numberFormat.setNumberFormatString(null);
                                return;
                            }
                            numberFormatIndex = cellFormat.numberFormatIndex;
                        }

                        formatIndex = cell.formatIndex;
                    }
                }
            }
        }
    }

    /**
     * Apply the format to the current active range
     * 
     * @param numberFormat
     */
    void setUINumberFormat(UINumberFormat numberFormat) {
        startLinkedChange(2);
        int activeSheet = mFile.getActiveSheet();
        CellRange selection = mFile.mSheets[activeSheet].selection;

        // track the selection, and save any info needed to undo the format
        // change
        mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
                selection.columnAnchor, selection.columnExtension);
        mChangeHandler.trackNumberFormatChange(activeSheet, selection, numberFormat);

        prvSetNumberFormat(activeSheet, selection, numberFormat);

        endLinkedChange();
    }

    // uiCellFormat modified and passed back
    synchronized void getUICellFormat(UICellFormat uiCellFormat) {
        int formatIndex;
        int i, j;
        int sheetIndex = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[sheetIndex];
        int top = sheet.selection.top();
        int bottom = Math.max(top, Math.min(sheet.selection.bottom(), sheet.lastRow + 1));
        int left = sheet.selection.left();
        int right = Math.max(left, Math.min(sheet.selection.right(), sheet.lastColumn + 1));

        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        FontFormat fontFormat = new FontFormat();

        uiCellFormat.setFontNames(mFile.mFontFamilies, mFile.mFontFamilyCount);
        uiCellFormat.setColorPalette(mFile.mPalette, mFile.mPaletteSize);

        // format selection
        getCell(sheetIndex, top, left, true, cell);
        boolean adjustedForMerge = convertToMergeAnchor(cell);
        getCellFormat(cell.formatIndex, cellFormat);
        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
        uiCellFormat.mergeFormat(cellFormat, fontFormat);

        if (!adjustedForMerge) {
            formatIndex = cell.formatIndex;

            for (j = left; j <= right; j++) {
                for (i = top; i <= bottom; i++) {
                    getCell(sheetIndex, i, j, true, cell);

                    if (cell.formatIndex != formatIndex) {
                        getCellFormat(cell.formatIndex, cellFormat);
                        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                        uiCellFormat.mergeFormat(cellFormat, fontFormat);

                        formatIndex = cell.formatIndex;
                    }
                }
            }
        }
    }

    /**
     * Apply the format to the current active range
     * 
     * @param uiCellFormat
     */
    void setUICellFormat(UICellFormat uiCellFormat) {
        startLinkedChange(2);
        int activeSheet = mFile.getActiveSheet();
        CellRange selection = mFile.mSheets[activeSheet].selection;

        // track the selection, and save any info needed to undo the format
        // change
        mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
                selection.columnAnchor, selection.columnExtension);
        mChangeHandler.trackCellFormatChange(activeSheet, selection, uiCellFormat);

        prvSetCellFormat(activeSheet, selection, uiCellFormat);

        endLinkedChange();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // sheet format operations

    synchronized void getSheetFormat(int sheetIndex, UISheetFormat sheetFormat) {
        Sheet sheet = mFile.mSheets[sheetIndex];

        sheetFormat.setSheetName(sheet.sheetName);
        sheetFormat.setProtectionFlags(sheet.protectionFlags);
    }

    /**
     * Apply the format to the active sheet
     * 
     * @param sheetFormat
     */
    void setActiveSheetFormat(UISheetFormat sheetFormat) {
        startLinkedChange(2);
        int activeSheetIndex = mFile.getActiveSheet();

        // An invalid name does not cancel the change. The current name is kept and the other sheet
        // settings are still applied and tracked.
        if (checkSheetNameValidity(sheetFormat.getSheetName(), activeSheetIndex) != 0) {
            // Input has errors:
            // discard input and revert to the sheet's current name
            sheetFormat.setSheetName(mFile.mSheets[activeSheetIndex].sheetName);
        }

        // track the change (so we can undo it later) and do the deed
        mChangeHandler.trackSheetFormatChange(activeSheetIndex, sheetFormat, true);
        setSheetFormat(activeSheetIndex, sheetFormat);

        endLinkedChange();
    }

    ////////////////////////////////////////////////////////////////////////////
    // workbook (sheet) operations

    // Returns 0 if valid, 1 for a bad length, 2 for an invalid character, 3 for a duplicate name
    synchronized int checkSheetNameValidity(String sheetName, int replaceSheetIndex) {
        int i;
        int nameLen = sheetName.length();
        int sheetCount = mFile.mSheets.length;

        // Check the length.
        if (nameLen <= 0 || nameLen > 31)
            return 1;

        // Check invalid characters
        for (i = 0; i < nameLen; i++) {
            char c = sheetName.charAt(i);

            // Must avoid control characters and /\?*[]:
            if (c < 32) {
                return 2;
            }
            switch (c) {
            case '\\':
            case '/':
            case '?':
            case '*':
            case '[':
            case ']':
            case ':':
                return 2;
            }
        }

        // Single quotes are not allowed at either end of the sheetName.
        if (sheetName.charAt(0) == '\'' || sheetName.charAt(nameLen - 1) == '\'')
            return 2;

        // Check validity in relation to other sheets.
        // Make sure uniqueness, unless we're replacing one sheet with another
        for (i = 0; i < sheetCount; i++) {
            // Passing -1 compares against every sheet. Names are compared without regard to case.
            if (i != replaceSheetIndex) {
                if (sheetName.equalsIgnoreCase(mFile.mSheets[i].sheetName))
                    return 3;
            }
        }

        return 0;
    }

    void insertSheet(String sheetName, int position) {
        int insertionIndex;
        boolean cancelled = false;
        startLinkedChange(0);
        int activeSheetIndex = mFile.getActiveSheet();

        // An invalid name ends the linked change with nothing tracked and no message.
        if (checkSheetNameValidity(sheetName, -1) != 0)
            cancelled = true;

        if (!cancelled) {
            switch (position) {
            case 0: // before the active sheet
                insertionIndex = activeSheetIndex;
                break;
            case 1: // after the active sheet
                insertionIndex = activeSheetIndex + 1;
                break;
            default: // at the end
                insertionIndex = mFile.mSheets.length;
                break;
            }

            // track the change, so we can undo it later, and do the deed
            mChangeHandler.trackSheetInsertionForRedo(insertionIndex, sheetName);
            mChangeHandler.trackSheetInsertionForUndo(activeSheetIndex, insertionIndex, mFile.mExternSheetCount,
                    mFile.mExternSheets);
            prvInsertSheet(sheetName, insertionIndex);
        }
        endLinkedChange();
    }

    void deleteSheet(int deleteSheetIndex) {
        startLinkedChange(0);
        int resultSheetIndex = determineNextValidSheet(deleteSheetIndex);

        // -1 means no other sheet can become active, so the deletion is refused with message 19.
        if (resultSheetIndex != -1) {
            // track the change, so we can undo it later, and do the deed
            mChangeHandler.trackSheetDeletionForRedo(deleteSheetIndex, resultSheetIndex);
            mChangeHandler.trackSheetDeletionForUndo(deleteSheetIndex, mFile.mExternSheetCount, mFile.mExternSheets);
            prvDeleteSheet(deleteSheetIndex, resultSheetIndex);
        } else {
            // no other valid sheet to switch to
            mResourceManager.displayMessageLater(19);
        }

        endLinkedChange();
    }
    

    /////////////////////////////////////////////////////////////////////////////////////////
    // sort routines

    void sort(UISortInfo sortInfo) {
        startLinkedChange(5);
        int activeSheet = getActiveSheetIndex();
        int i;

        // get selection info
        CellRange curSelection = new CellRange();
        getSelection(activeSheet, curSelection);
        mChangeHandler.trackSelection(activeSheet, curSelection.rowAnchor, curSelection.rowExtension,
                curSelection.columnAnchor, curSelection.columnExtension);

        int lastColInSel = Math.min(getLastDataColumn(activeSheet), curSelection.right());
        int lastRowInSel = Math.min(getLastDataRow(activeSheet), curSelection.bottom());
        int width = lastColInSel - curSelection.left() + 1;
        int height = lastRowInSel - curSelection.top() + 1;

        // Fewer than two data rows, or no data columns, leaves nothing to sort, and the linked
        // change is discarded.
        if (width <= 0 || height <= 1) {
            // Sheet selection has zero area or is only one row (nothing to
            // sort)
            cancelLinkedChange();
            return;
        }

        // don't handle more than 50,000 cells or 8,000 rows
        if (width * height > 50000 || height > 8000) {
            // too large of a sort range, cancel
            cancelLinkedChange();
            mResourceManager.displayMessageLater(22);
            return;
        }

        // Sorting is not allowed when the sorted area overlaps a merged range
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        CellRange[] mergedRanges = mFile.mSheets[activeSheet].mergedRanges;

        for (i = 0; i < mergedRangeCount; i++) {
            // Standard rectangle overlap test against the data-clamped sort area, not the full
            // selection.
            if (curSelection.left() <= mergedRanges[i].right() && mergedRanges[i].left() <= curSelection.left() + width
                    - 1 && curSelection.top() <= mergedRanges[i].bottom() && mergedRanges[i].top() <= curSelection.top()
                    + height - 1) {
                cancelLinkedChange();
                mResourceManager.displayMessageLater(23);
                return;
            }
        }

        // progress bar
        mListenerManager.broadcastMessage(4, new ProgressStartMessage(2, 500));

        // Share of the progress bar given to the sorting phase, with the row swap filling the
        // rest. One column gives 0.6, and wide ranges approach 0.125.
        float sortPart = 0.475f / width + 0.125f;

        SortUtils mSorter = new SortUtils(sortInfo, curSelection, this, mListenerManager, sortPart, height);
        int[] rowSwapArray = mSorter.getSortRowSwapArray();

        int top = curSelection.top();
        int left = curSelection.left();
        // Rows are swapped. Columns are not.
        curSelection.columnAnchor = left;
        curSelection.columnExtension = width - 1;
        curSelection.rowAnchor = top;
        curSelection.rowExtension = height - 1;
        // The swap pass gets its own copy, and the array from the sorter is the one recorded for
        // undo.
        int[] copy = new int[rowSwapArray.length];
        System.arraycopy(rowSwapArray, 0, copy, 0, rowSwapArray.length);
        applySwapArray(copy, curSelection, sortPart);

        // post activity to change handler
        mChangeHandler.trackSortChange(activeSheet, curSelection, rowSwapArray);

        mListenerManager.broadcastMessage(4, new ProgressChangeMessage(1.0f));

        endLinkedChange();
    }

    /**
     * This function implements a cycle sort. To avoid unnecessary moving, an array of booleans is kept which
     * indicates whether a row has been moved, so rows that are part of a cycle that has been dealt with already are
     * not copied again.
     * 
     * @param rowSwapArray
     *            the desired row swap array
     * @param sortRange
     *            the selection object configured before sort
     * @param percentComplete
     *            the progress already reached when swapping starts
     */

    private void applySwapArray(int[] rowSwapArray, CellRange sortRange, float percentComplete) {
        // Don't try to swap anything unless there is at least one row and
        // at least one column in the selection.
        if (sortRange.width() <= 0 || rowSwapArray == null || rowSwapArray.length <= 0)
            return;

        int i, j;
        int destRow;
        int length = rowSwapArray.length;
        int width = sortRange.width();
        boolean[] hasBeenSwapped = new boolean[length];
        boolean destHasComment;
        int activeSheet = getActiveSheetIndex();
        int rowAnchor = sortRange.top();
        int colAnchor = sortRange.left();
        Cell memCell = new Cell();
        NoteCellRef memNoteRef = new NoteCellRef();
        Cell curCell = new Cell();
        ProgressChangeMessage msg = new ProgressChangeMessage(percentComplete);
        float prevProgress = msg.progress;
        // Each cell step adds an equal share of the progress left after sorting. Example: start
        // 0.6, width 2, 100 rows gives 0.002 per step, and a message goes out only when progress
        // has advanced more than 0.005 since the last one.
        float incr = (1 - percentComplete) / (width * length);

        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        // Rows visited during column 0 are marked, so a later i that belongs to an already handled
        // cycle is skipped.
        for (i = 0; i < length; i++) {

            // First, set all items that don't need to be moved to true
            if (rowSwapArray[i] == i) {
                hasBeenSwapped[i] = true;
                continue;
            }

            // Secondly, since cells in each column will be copied to each
            // other, do them column by column.
            // This doesn't offer much of a speedup because there are useless
            // getCell's if done in rows with columns inside
            if (hasBeenSwapped[i] == false) {
                for (j = 0; j < width; j++) {
                    // Row i is overwritten first in the cycle, so its cell (and below, its comment
                    // reference) must be saved before the loop starts.
                    getCell(activeSheet, rowAnchor + i, colAnchor + j, true, memCell);
                    // Save the comment reference of the first cell of the cycle
                    if (memCell.hasComment) {
                        getExistingCellComment(activeSheet, rowAnchor + i, colAnchor + j, memNoteRef);
                    }

                    // Set the destrow to that which is specified by rowSwapArray
                    destRow = i;
                    // destHasComment always describes the cell currently in the destination row,
                    // so transferCellComment knows whether a comment there must be overwritten or
                    // removed.
                    destHasComment = memCell.hasComment;

                    // Perform full cycle of rows for this column
                    do {
                        msg.progress += incr;
                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(4, msg);
                        }
                        // rowSwapArray[d] is the source row for destination row d, both relative
                        // to the range top. Example with [1,2,0] and i = 0: row 0 takes row 1, row
                        // 1 takes row 2, then the loop stops because rowSwapArray[2] is 0, and the
                        // saved row 0 goes into row 2.
                        getCell(activeSheet, rowAnchor + rowSwapArray[destRow], colAnchor + j, true, curCell);
                        transferCellComment(curCell, activeSheet, rowAnchor + destRow, colAnchor + j,
                                destHasComment);
                        curCell.row = rowAnchor + destRow;
                        // Formula references are recalculated for the new row, as for a copy, so
                        // relative references follow the moved cell.
                        if (curCell.formulaIndex != -1)
                            curCell.formulaIndex = refUpdater.updateCopiedRefs(curCell.formulaIndex, activeSheet,
                                    activeSheet, curCell.row, curCell.column);
                        setCell(curCell);
                        // The row that was just copied to now has correct values pasted into it
                        // Mark it as a row that has already been moved
                        hasBeenSwapped[destRow] = true;

                        // Find the next place to move to
                        // No need to store previous value of destRow,
                        // because the cycle ends back at i
                        destRow = rowSwapArray[destRow];
                        destHasComment = curCell.hasComment;
                    } while ((!hasBeenSwapped[destRow] || j != 0) && rowSwapArray[destRow] != i);

                    // The cycle for this column is complete; the saved first cell
                    // goes into the last destination row.
                    msg.progress += incr;
                    if ((msg.progress - prevProgress) > 0.005f) {
                        prevProgress = msg.progress;
                        mListenerManager.broadcastMessage(4, msg);
                    }
                    // The last destination in the cycle receives the saved first cell. Its comment
                    // is replaced by the saved one, or deleted if the saved cell had none and the
                    // destination had one.
                    if (memCell.hasComment) {
                        prvChangeComment(activeSheet, rowAnchor + destRow, colAnchor + j, memNoteRef.stringId,
                                memNoteRef.objectId);
                    } else if (destHasComment) {
                        prvDeleteComment(activeSheet, rowAnchor + destRow, colAnchor + j);
                    }
                    memCell.row = rowAnchor + destRow;
                    if (memCell.formulaIndex != -1)
                        memCell.formulaIndex = refUpdater.updateCopiedRefs(memCell.formulaIndex, activeSheet,
                                activeSheet, memCell.row, memCell.column);
                    setCell(memCell);
                    hasBeenSwapped[destRow] = true;

                }
            }

        }

    }

    /*
     * getSelectionHeaderValues() Get a handle to sort info, and this method will check to see whether there may be a
     * header row in a selection, and set the names and values for the columns.
     */
    synchronized void getSelectionHeaderValues(UISortInfo sortInfo) {
        CellRange curSelection = new CellRange();
        getSelection(getActiveSheetIndex(), curSelection);
        int lastColInSel = Math.min(getLastDataColumn(getActiveSheetIndex()), curSelection.right());
        int lastRowInSel = Math.min(getLastDataRow(getActiveSheetIndex()), curSelection.bottom());
        int width = lastColInSel - curSelection.left() + 1;
        int height = lastRowInSel - curSelection.top() + 1;

        // Return if nothing (or just one row) is selected
        if (width <= 0 || height <= 1)
            return;

        // A header row is assumed only when the selection starts at the first sheet row and spans
        // more than two data rows.
        if (curSelection.top() == 0 && height > 2)
            sortInfo.mFirstRowInSelection = true;

        String[] columnNames = new String[width];
        String[] columnValues = new String[width];
        int i;

        // Default column names ("Column" plus the column label)
        if (height > 1) {
            String headerString;

            for (i = 0; i < width; i++) {
                headerString = getColumnName(curSelection.left() + i);
                // Column names and values are cut to at most 20 characters.
                columnNames[i] = headerString.substring(0, Math.min(20, headerString.length()));
            }
        }

        if (height > 2) {
            StringBuffer tempBuffer = new StringBuffer();
            Cell curCell = new Cell();
            String headerString;

            // Column values are taken from the first row of the selection
            for (i = 0; i < width; i++) {
                getCell(getActiveSheetIndex(), curSelection.top(), curSelection.left() + i, false, curCell);
                CellDisplay.getGridString(this, curCell, tempBuffer, -1, null, true, null);

                headerString = tempBuffer.toString();
                // Insert the default column value if the cell is blank
                if (headerString.length() == 0) {
                    headerString = getColumnName(curSelection.left() + i);
                }
                columnValues[i] = headerString.substring(0, Math.min(20, headerString.length()));
            }
        }

        sortInfo.setColumnNames(columnNames);
        sortInfo.setColumnValues(columnValues);

        // Get "A1 symbol notation" selection ranges
        StringBuffer theRange = new StringBuffer();

        FormulaDisplay.appendColumnLabel(curSelection.left(), theRange);
        // Row indexes are 0-based, and labels are 1-based.
        theRange.append(String.valueOf(curSelection.top() + 1));
        theRange.append(":");
        FormulaDisplay.appendColumnLabel(lastColInSel, theRange);
        theRange.append(String.valueOf(lastRowInSel + 1));
        sortInfo.mNamesRange = theRange.toString();

        theRange.setLength(0);
        FormulaDisplay.appendColumnLabel(curSelection.left(), theRange);
        // Values start one row below the header row. Example: columns A to C and rows 0 to 9 give
        // names "A1:C10" and values "A2:C10".
        theRange.append(String.valueOf(curSelection.top() + 2));
        theRange.append(":");
        FormulaDisplay.appendColumnLabel(lastColInSel, theRange);
        theRange.append(String.valueOf(lastRowInSel + 1));
        sortInfo.mValuesRange = theRange.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // UNCLASSIFIED routines

    private String getColumnName(int index) {
        StringBuffer colName = new StringBuffer(SheetToGo.mResources.getString(R.string.STR_MENU_COLUMN));
        colName.append(" ");
        FormulaDisplay.appendColumnLabel(index, colName);
        return colName.toString();
    }

    void insertComment(String comment, String userName) {
        startLinkedChange(2);
        Cell cell = new Cell();
        getActiveCell(cell);
        // The affected row is recorded before the change is tracked.
        mCurrChangeAffectedRow = cell.row;
        mChangeHandler.trackCommentInsertion(cell.sheet, cell.row, cell.column, comment, userName);
        prvInsertComment(cell.sheet, cell.row, cell.column, comment, userName);
        // The cell's comment flag is set and written back, so the cell matches the comment just
        // inserted.
        cell.hasComment = true;
        setCell(cell);
        endLinkedChange();
    }

}
