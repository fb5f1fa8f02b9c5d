package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoModel implements DataProvider {
    private SheetToGoFile mFile;
    private boolean mRegenerateCalcChain;
    private ChangeHandler mChangeHandler = new ChangeHandler();


    /**
     * Keeps a sheet's used extent (lastColumn/lastRow) and data extent
     * (lastDataColumn/lastDataRow) in step with an insert (delta > 0) or delete (delta < 0) of
     * |delta| rows or columns at pos. A data position of -1 means the sheet holds no data in that
     * direction.
     */
    private void updateDataConstraintsFromInsertDelete(boolean isColumn,
                                                       int activeSheet,
                                                       int pos,
                                                       int delta) {
        Sheet sheet = mFile.mSheets[activeSheet];
        int lastPos;
        int lastDataPos;
        int max;

        if (isColumn) {
            lastPos = sheet.lastColumn;
            lastDataPos = sheet.lastDataColumn;
            max = SheetToGoFile.MAX_COLUMN_COUNT;
        } else {
            lastPos = sheet.lastRow;
            lastDataPos = sheet.lastDataRow;
            max = SheetToGoFile.MAX_ROW_COUNT;
        }


        if (delta > 0) {


            if (pos <= lastPos) {
                if (isColumn) {
                    sheet.lastColumn = lastPos + delta;
                } else {
                    sheet.lastRow = lastPos + delta;
                }



                // The shifted position is clamped so it never goes past the last valid index of
                // the sheet.
                if (lastPos + delta >= max) {
                    if (isColumn) {
                        sheet.lastColumn = max - 1;
                    } else {
                        sheet.lastRow = max - 1;
                    }
                }
            }


            if (pos <= lastDataPos) {
                if (isColumn) {
                    sheet.lastDataColumn = lastDataPos + delta;
                } else {
                    sheet.lastDataRow = lastDataPos + delta;
                }
            } else {

                // An insert directly after the last data position extends the data bound only when
                // formatting there would be carried into the new slots.
                if (lastDataPos != -1 && pos == lastDataPos + 1) {

                    // The columns array may be shorter than lastDataPos, so the length check must
                    // come before indexing.
                    if (isColumn && sheet.columns.length > lastDataPos &&
                            sheet.columns[lastDataPos] != null &&
                            sheet.columns[lastDataPos].hasFormatting(-1)) {

                        sheet.lastDataColumn = lastDataPos + delta;

                    } else {
                        // For rows, any column holding formatting at the last data row is enough,
                        // and the scan stops at the first one found.
                        if (!isColumn) {

                            boolean hasFormatting = false;
                            for (int i = 0;
                                 i < sheet.columns.length && !hasFormatting;
                                 i++) {
                                if (sheet.columns[i] != null &&
                                    sheet.columns[i].hasFormatting(
                                            lastDataPos) == true) {
                                    hasFormatting = true;
                                    sheet.lastDataRow = lastDataPos + delta;
                                }
                            }
                        }
                    }
                }
            }

        } else if (delta < 0) {
            int originalLastPos = lastPos;

            if (pos <= lastPos) {
                // Only the deleted slots at or before the last position shrink it. Example: pos 3,
                // delta -2, lastPos 10 gives deleteMax 4, so 2 is subtracted and lastPos becomes
                // 8. With lastPos 3, deleteMax is 3 and only 1 is subtracted.
                int deleteMax = Math.min(lastPos, pos - delta - 1);
                if (isColumn) {
                    sheet.lastColumn -= deleteMax - pos + 1;
                } else {
                    sheet.lastRow -= deleteMax - pos + 1;
                }

                if (originalLastPos > -1 && lastPos == -1) {
                    if (isColumn) {
                        sheet.lastColumn = 0;
                    } else {
                        sheet.lastRow = 0;
                    }
                }
            }

            if (pos <= lastDataPos) {
                int deleteMax = Math.min(lastDataPos, pos - delta - 1);
                if (isColumn) {
                    sheet.lastDataColumn -= deleteMax - pos + 1;
                } else {
                    sheet.lastDataRow -= deleteMax - pos + 1;
                }

                if (lastPos >= 0 && lastDataPos < 0) {
                    if (isColumn) {
                        sheet.lastDataColumn = 0;
                    } else {
                        sheet.lastDataRow = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes an auto function (Locale.functionNames[functionIndex]) for the selection and reports
     * whether anything was written. A single-cell selection never succeeds. The selection object
     * is changed in place to cover the written result cells.
     */
    private boolean commitAutoFunction(int functionIndex, int sheetIndex,
                                       CellRange selection)
            throws CircularReferenceException {
        boolean succeeded = false;
        CellRange autoRange = null;
        Cell cell = new Cell();
        int selLeft = selection.left();
        int selRight = selection.right();
        int selTop = selection.top();
        int selBottom = selection.bottom();

        if (selection.rowExtension == 0 && selection.columnExtension == 0) {

            succeeded = false;
        } else if (isRangeEmpty(sheetIndex, selTop, selBottom, selLeft,
                selRight)) {
            // A range is guessed only for an empty one-row or one-column selection. An empty
            // two-dimensional selection fails.
            if (selection.rowExtension == 0 || selection.columnExtension == 0) {

                autoRange = guessAutoFunctionRange(sheetIndex, selection);
            }
            if (autoRange != null) {
                succeeded = true;
                applyAutoFunctionFormulas(sheetIndex, selection.rowAnchor,
                        selection.columnAnchor,
                        selTop, selBottom,
                        selLeft, selRight,
                        functionIndex, autoRange);
            }
        } else {
            succeeded = true;
            CellRange fillRange = new CellRange();
            // With data in the selection, results go into the last column if it is empty (or the
            // selection is one row), and into the last row if that is empty (or further down
            // otherwise).
            boolean isEmptyLastColumn =
                    isRangeEmpty(sheetIndex, selTop, selBottom,
                            selRight, selRight);
            boolean isEmptyLastRow =
                    isRangeEmpty(sheetIndex, selBottom, selBottom,
                            selLeft, selRight);

            if (isEmptyLastColumn || selection.rowExtension == 0) {
                int emptyColumn = selRight;

                // If the last column holds data, the target column is the first cell of a type
                // that isRangeEmpty counts as empty along the anchor row, stopping at the last
                // sheet column.
                if (!isEmptyLastColumn) {

                    // Walk right along the anchor row to the first empty cell
                    while (true) {
                        getCell(sheetIndex, selection.rowAnchor, emptyColumn,
                                false, cell);
                        if (cell.type == 1 ||
                                emptyColumn == SheetToGoFile.MAX_COLUMN_COUNT -
                                        1) {
                            break;
                        }
                        emptyColumn++;
                    }
                }

                fillRange.rowAnchor = selection.top();
                fillRange.rowExtension = 0;
                fillRange.columnAnchor = selection.left();
                fillRange.columnExtension =
                        selection.right() - fillRange.columnAnchor;
                // When the target column is the selection's own last column, it is dropped from
                // the argument range so a result never refers to itself.
                if (fillRange.right() == emptyColumn) {
                    fillRange.columnExtension -= 1;
                }

                applyAutoFunctionFormulas(sheetIndex, selection.top(),
                        emptyColumn,
                        selTop, selBottom,
                        emptyColumn, emptyColumn,
                        functionIndex, fillRange);


                selection.columnAnchor = emptyColumn;
                selection.columnExtension = 0;
            }

            if (isEmptyLastRow ||
                    (!isEmptyLastColumn && selection.rowExtension != 0)) {
                int emptyRow = selBottom;

                // The target row is the first row at or below the selection bottom whose cells
                // between selLeft and selRight are all empty, stopping at the last sheet row.
                if (!isEmptyLastRow) {
                    boolean isEmptyRow;
                    while (true) {
                        isEmptyRow = true;
                        for (int i = selLeft; i <= selRight; i++) {
                            getCell(sheetIndex, emptyRow, i, false, cell);
                            if (cell.type != 1) {
                                isEmptyRow = false;
                                break;
                            }
                        }
                        if (isEmptyRow ||
                                emptyRow == SheetToGoFile.MAX_ROW_COUNT - 1) {
                            break;
                        }
                        emptyRow++;
                    }
                }

                fillRange.rowAnchor = selection.top();
                fillRange.rowExtension =
                        selection.bottom() - fillRange.rowAnchor;
                fillRange.columnAnchor = selection.left();
                fillRange.columnExtension = 0;

                if (fillRange.bottom() == emptyRow) {
                    fillRange.rowExtension -= 1;
                }
                int lastCol;

                // If the first pass already filled the last column, the row of results stops one
                // column short of it.
                if (isEmptyLastColumn) {
                    lastCol = selRight - 1;
                } else {
                    lastCol = selRight;
                }
                applyAutoFunctionFormulas(sheetIndex, emptyRow,
                        selection.left(), emptyRow, emptyRow,
                        selLeft, lastCol, functionIndex, fillRange);

                // Negative extensions anchor the selection at the bottom-right corner while still
                // spanning the original rectangle.
                if (isEmptyLastColumn) {
                    selection.columnAnchor = selRight;
                    selection.columnExtension = selLeft - selRight;
                    selection.rowAnchor = selBottom;
                    selection.rowExtension = selTop - selBottom;
                } else {
                    selection.rowAnchor = emptyRow;
                    selection.rowExtension = 0;
                }
            }
        }

        return succeeded;
    }

    /**
     * A range counts as empty only when every cell has type 1. The break only leaves the inner
     * loop, so later rows are still read.
     */
    private boolean isRangeEmpty(int sheet, int topRow, int bottomRow,
                                 int leftCol, int rightCol) {
        boolean isEmpty = true;
        Cell cell = new Cell();

        for (int i = topRow; i <= bottomRow; i++) {
            for (int j = leftCol; j <= rightCol; j++) {
                getCell(sheet, i, j, false, cell);
                if (cell.type != 1) {
                    isEmpty = false;
                    break;
                }
            }
        }

        return isEmpty;
    }

    /**
     * Parses one formula relative to the master cell and stores its index in every cell of the
     * top..bottom by left..right block. The change is recorded for undo before any cell is
     * touched.
     */
    private void applyAutoFunctionFormulas(int sheet, int masterRow,
                                           int masterCol, int topRow,
                                           int bottomRow, int leftCol,
                                           int rightCol, int functionIndex,
                                           CellRange argRange) {

        CellRef formulaCell = new CellRef();
        StringBuffer formulaString = new StringBuffer();
        CellParseResult result = new CellParseResult();
        Cell cell = new Cell();

        mChangeHandler.trackAutoFunctionChange(sheet, masterRow, masterCol,
                topRow, bottomRow,
                leftCol, rightCol,
                functionIndex, argRange);


        formulaCell.sheet = sheet;
        formulaCell.row = masterRow;
        formulaCell.col = masterCol;

        formulaString.append('=');
        formulaString.append(constructAutoFunctionText(functionIndex, argRange));

        if (FormulaParser.parseFormula(this, formulaString, formulaCell,
                result)) {

            // The formula is added once, and every target cell shares this index.
            int formulaIndex = mFile.addFormula(result.formulaBytes);


            for (int i = topRow; i <= bottomRow; i++) {
                for (int j = leftCol; j <= rightCol; j++) {
                    getCell(sheet, i, j, true, cell);


                    // Cells covered by a merge are converted to their anchor. When that conversion
                    // succeeds the cell is not overwritten.
                    if (!convertToMergeAnchor(cell)) {


                        cell.type = 1;
                        cell.value = 0.0;

                        cell.formulaIndex = formulaIndex;


                        setCell(cell);
                    }
                }
            }
        }
    }

    /**
     * Looks up to 10 cells above and to the left of the selection anchor for a cell of type 3. It
     * returns null if neither direction finds one.
     */
    private CellRange guessAutoFunctionRange(int sheetIndex,
                                             CellRange selection) {
        CellRange autoRange = null;
        Cell cell = new Cell();
        int vertCellDistance = Integer.MAX_VALUE;


        int horizCellDistance = Integer.MAX_VALUE;



        final int rowAnchor = selection.rowAnchor;
        final int SearchRange = 10;
        final int stopIndex = Math.max(0, rowAnchor - SearchRange);
        int index;
        for (index = selection.rowAnchor - 1; index >= stopIndex; index--) {
            getCell(sheetIndex, index, selection.columnAnchor, false, cell);

            if (cell.type == 3) {
                vertCellDistance = selection.rowAnchor - index;
                break;
            }
        }

        // A hit directly above always wins, so the horizontal search is skipped.
        if (vertCellDistance != 1) {
            final int columnAnchor = selection.columnAnchor;
            final int SEARCH_RANGE = 10;
            final int STOP_INDEX = Math.max(0, columnAnchor - SEARCH_RANGE);
            for (index = selection.columnAnchor - 1;
                 index >= STOP_INDEX;
                 index--) {
                getCell(sheetIndex, selection.rowAnchor, index, false, cell);
                if (cell.type == 3) {
                    horizCellDistance = selection.columnAnchor - index;
                    break;
                }
            }
        }
        if (vertCellDistance == Integer.MAX_VALUE &&
                horizCellDistance == Integer.MAX_VALUE) {
            return autoRange;
        }

        autoRange = new CellRange();
        // Ties prefer the vertical range.
        if (vertCellDistance <= horizCellDistance) {

            autoRange.columnAnchor = selection.columnAnchor;
            autoRange.columnExtension = 0;
            autoRange.rowAnchor = selection.rowAnchor - 1;
            // The range starts at the cell just above the anchor and extends up through the
            // contiguous run of type-3 cells. Example: anchor row 10 with type-3 cells in rows
            // 5..8 gives distance 2. The scan stops at row 4, so rowAnchor is 9 and rowExtension
            // is -4, covering rows 5..9.
            for (index = selection.rowAnchor - vertCellDistance;
                 index >= 0;
                 index--) {
                getCell(sheetIndex, index, selection.columnAnchor, false, cell);
                if (cell.type != 3) {
                    break;
                }
            }
            autoRange.rowExtension = index + 1 - autoRange.rowAnchor;
        } else {

            autoRange.rowAnchor = selection.rowAnchor;
            autoRange.rowExtension = 0;
            autoRange.columnAnchor = selection.columnAnchor - 1;
            for (index = selection.columnAnchor - horizCellDistance;
                 index >= 0; index--) {
                getCell(sheetIndex, selection.rowAnchor, index, false, cell);
                if (cell.type != 3) {
                    break;
                }
            }
            autoRange.columnExtension = index + 1 - autoRange.columnAnchor;
        }
        return autoRange;
    }

    /**
     * A null range yields the function name with empty parentheses.
     */
    private String constructAutoFunctionText(int functionIndex,
                                             CellRange range) {
        StringBuffer text = new StringBuffer();

        text.append(Locale.functionNames[functionIndex]);
        text.append('(');
        if (range != null) {
            appendCellRange(range, text);
        }
        text.append(')');

        return text.toString();
    }

    /**
     * Gives every cell in the selection the requested number format. It keeps each cell's other
     * format properties by deriving a new format from the cell's current one.
     */
    private void prvSetNumberFormat(int sheetIndex, CellRange selection,
                                    UINumberFormat numberFormat) {
        int top = selection.top();
        int bottom = selection.bottom();
        int left = selection.left();
        int right = selection.right();
        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        char[] numberFormatString = numberFormat.getNumberFormatString();
        int oldCachedFormatIndex = -1;
        int newCachedFormatIndex = -1;
        // An empty format string changes nothing and is never registered with the file.
        if (numberFormatString == null || numberFormatString.length == 0) {
            return;
        }
        int numberFormatIndex = mFile.addNumberFormat(numberFormatString);





        // A single selected cell inside a merge is redirected to the merge anchor.
        if (selection.rowExtension == 0 && selection.columnExtension == 0) {
            getCell(sheetIndex, top, left, false, cell);
            if (convertToMergeAnchor(cell)) {
                bottom = cell.row;
                top = bottom;
                right = cell.column;
                left = right;
            }
        } else if (selection.height() == SheetToGoFile.MAX_ROW_COUNT) {

            // A whole-column selection also updates the column default formats, then limits the
            // per-cell pass to rows up to lastRow.
            for (int col = left; col <= right; col++) {
                int parentIndex = getColumnFormat(sheetIndex, col, cellFormat);
                if (cellFormat.numberFormatIndex != numberFormatIndex) {
                    cellFormat.numberFormatIndex = numberFormatIndex;
                    setColumnFormatIndex(sheetIndex, col,
                            mFile.addCellFormat(cellFormat, parentIndex));
                }
            }



            bottom = mFile.mSheets[sheetIndex].lastRow;
        } else if (selection.width() == SheetToGoFile.MAX_COLUMN_COUNT) {

            for (int i = top; i <= bottom; i++) {
                int parentIndex = getRowFormat(sheetIndex, i, cellFormat);
                if (cellFormat.numberFormatIndex != numberFormatIndex) {
                    cellFormat.numberFormatIndex = numberFormatIndex;
                    setRowFormatIndex(sheetIndex, i,
                            mFile.addCellFormat(cellFormat, parentIndex));
                }
            }




            right = mFile.mSheets[sheetIndex].lastColumn;
        }

        for (int j = left; j <= right; j++) {
            for (int i = top; i <= bottom; i++) {
                getCell(sheetIndex, i, j, true, cell);
                // Two cached indices let a run of cells with the same format reuse one
                // addCellFormat result. Cells already at the new index are skipped.
                if (cell.formatIndex != newCachedFormatIndex) {
                    if (cell.formatIndex == oldCachedFormatIndex) {
                        cell.formatIndex = newCachedFormatIndex;
                    } else {
                        oldCachedFormatIndex = newCachedFormatIndex =
                                cell.formatIndex;
                        getCellFormat(cell.formatIndex, cellFormat);
                        if (cellFormat.numberFormatIndex != numberFormatIndex) {
                            cellFormat.numberFormatIndex = numberFormatIndex;
                            newCachedFormatIndex =
                                    mFile.addCellFormat(cellFormat,
                                            cell.formatIndex);
                            cell.formatIndex = newCachedFormatIndex;
                        } else {
                            // The format already uses this number format. The cache now maps the
                            // index to itself and the cell is not rewritten.
                            continue;
                        }
                    }
                    setCell(cell);
                }
            }
        }
    }

    /**
     * Applies uiCellFormat to every cell in the selection, and to column or row defaults for
     * whole-column or whole-row selections. Rows in the affected range are refit afterwards.
     */
    private void prvSetCellFormat(int sheetIndex, CellRange selection,
                                  UICellFormat uiCellFormat) {
        int top = selection.top();
        int bottom = selection.bottom();
        int left = selection.left();
        int right = selection.right();
        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        FontFormat fontFormat = new FontFormat();
        int oldCachedFormatIndex = -1;
        int newCachedFormatIndex = -1;
        int[] appliedColumnFormats = null;
        int[] appliedRowFormats = null;


        if (selection.rowExtension == 0 && selection.columnExtension == 0) {
            getCell(sheetIndex, top, left, false, cell);
            if (convertToMergeAnchor(cell)) {
                bottom = cell.row;
                top = bottom;
                right = cell.column;
                left = right;
            }
        } else if (selection.height() == SheetToGoFile.MAX_ROW_COUNT) {

            appliedColumnFormats = new int[right - left + 1];
            for (int i = left; i <= right; i++) {
                int parentIndex = getColumnFormat(sheetIndex, i, cellFormat);
                getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                uiCellFormat.applyToFormat(cellFormat, fontFormat);
                // The font is registered first because the cell format stores the resulting font
                // index.
                cellFormat.fontFormatIndex =
                        mFile.addFontFormat(fontFormat,
                                cellFormat.fontFormatIndex);
                int newColumnFormat = mFile.addCellFormat(cellFormat,
                        parentIndex);
                setColumnFormatIndex(sheetIndex, i, newColumnFormat);
                appliedColumnFormats[i - left] = newColumnFormat;
            }




            bottom = mFile.mSheets[sheetIndex].lastRow;
        } else if (selection.width() == SheetToGoFile.MAX_COLUMN_COUNT) {

            appliedRowFormats = new int[bottom - top + 1];
            for (int i = top; i <= bottom; i++) {
                int parentIndex = getRowFormat(sheetIndex, i, cellFormat);
                getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                uiCellFormat.applyToFormat(cellFormat, fontFormat);
                cellFormat.fontFormatIndex =
                        mFile.addFontFormat(fontFormat,
                                cellFormat.fontFormatIndex);
                int newRowFormat = mFile.addCellFormat(cellFormat, parentIndex);
                setRowFormatIndex(sheetIndex, i, newRowFormat);
                appliedRowFormats[i - top] = newRowFormat;
            }




            right = mFile.mSheets[sheetIndex].lastColumn;
        }

        for (int j = left; j <= right; j++) {
            for (int i = top; i <= bottom; i++) {
                getCell(sheetIndex, i, j, true, cell);
                // Cells that already carry the column or row format just written are skipped, so
                // the change is not applied to them a second time.
                if (cell.formatIndex != newCachedFormatIndex &&
                        (appliedColumnFormats == null ||
                                appliedColumnFormats[j - left] !=
                                        cell.formatIndex) &&
                        (appliedRowFormats == null ||
                                appliedRowFormats[i - top] != cell.formatIndex)
                        ) {
                    if (cell.formatIndex == oldCachedFormatIndex) {
                        cell.formatIndex = newCachedFormatIndex;
                    } else {
                        oldCachedFormatIndex = cell.formatIndex;
                        getCellFormat(cell.formatIndex, cellFormat);
                        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                        uiCellFormat.applyToFormat(cellFormat, fontFormat);
                        cellFormat.fontFormatIndex =
                                mFile.addFontFormat(fontFormat,
                                        cellFormat.fontFormatIndex);
                        newCachedFormatIndex =
                                mFile.addCellFormat(cellFormat, cell.formatIndex);
                        cell.formatIndex = newCachedFormatIndex;
                    }
                    setCell(cell);
                }
            }
        }
        fitRowsToContents(sheetIndex, top, bottom);
    }

    private void setSheetFormat(int sheetIndex, UISheetFormat sheetFormat) {
        Sheet sheet = mFile.mSheets[sheetIndex];

        UISheetFormat oldFormat = new UISheetFormat();
        getSheetFormat(sheetIndex, oldFormat);
        // The old format is recorded before any field changes so the change can be undone.
        mChangeHandler.trackSheetFormatChange(sheetIndex, oldFormat, false);
        // An empty name leaves the current sheet name in place.
        if (sheetFormat.getSheetName().length() > 0) {
            sheet.sheetName = sheetFormat.getSheetName();
        }
        // Only the low 28 bits of the protection flags are stored.
        sheet.protectionFlags = sheetFormat.getProtectionFlags() & 0x0FFFFFFF;
    }

    private void prvInsertSheet(String sheetName, int insertionIndex) {
        Sheet emptySheet = new Sheet();

        // A sheet insert or delete marks the calculation chain for rebuilding.
        mRegenerateCalcChain = true;

        emptySheet.sheetName = sheetName;
        emptySheet.type = 16;
        emptySheet.paneInfo.visibleFrozenRowCount = 0;
        emptySheet.paneInfo.topVisibleFrozenRow = 0;
        emptySheet.paneInfo.topVisibleUnfrozenRow = 0;
        emptySheet.paneInfo.visibleFrozenColCount = 0;
        emptySheet.paneInfo.leftVisibleFrozenCol = 0;
        emptySheet.paneInfo.leftVisibleUnfrozenCol = 0;
        emptySheet.defaultRowFlags = SheetToGoFile.DEFAULT_ROW_FLAGS;
        // Format ranges hold start/end bounds covering the whole sheet, with one record of three
        // shorts: width or height, format, flags.
        emptySheet.columnFormatRanges.addElement(0);
        emptySheet.columnFormatRanges.addElement(SheetToGoFile.MAX_COLUMN_COUNT);
        emptySheet.columnFormatData.writeShort(emptySheet.defaultColumnWidth);
        emptySheet.columnFormatData.writeShort(SheetToGoFile.DEFAULT_COLUMN_FORMAT);
        emptySheet.columnFormatData.writeShort(SheetToGoFile.DEFAULT_COLUMN_FLAGS);
        emptySheet.rowFormatRanges.addElement(0);
        emptySheet.rowFormatRanges.addElement(SheetToGoFile.MAX_ROW_COUNT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_HEIGHT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_FORMAT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_FLAGS);

        // The sheet count and external sheet references are updated only after the new array is
        // installed, and before the active sheet moves to the new sheet.
        mFile.mSheets = insertSheetIntoArray(mFile.mSheets, emptySheet, insertionIndex);
        setSelfReferentialSheetCount(mFile.mSheets.length);

        updateExternSheetsForInsert(insertionIndex);

        mFile.setActiveSheet(insertionIndex);
        handleActiveCellChange();
    }

    private void prvDeleteSheet(int deletionIndex, int resultIndex) {
        mRegenerateCalcChain = true;

        // The removed sheet is kept in the deleted-sheets array before it leaves mFile.mSheets.
        pushSheetToDeletedArray(mFile.mSheets[deletionIndex]);

        mFile.mSheets = removeSheetFromArray(mFile.mSheets, deletionIndex);
        setSelfReferentialSheetCount(mFile.mSheets.length);

        updateExternSheetsForDelete(deletionIndex);
        updateDefinedNamesForDelete(deletionIndex);

        // resultIndex refers to positions before the delete, so indices past the deleted sheet
        // shift down by one. Example: deleting 1 with result 3 activates 2.
        int i = resultIndex > deletionIndex ? resultIndex - 1 : resultIndex;
        mFile.setActiveSheet(i);

        selectValidActiveSheet();
        handleActiveCellChange();
    }

    /**
     * Returns a new array one longer with sheet at index and leaves the input untouched. index
     * must be 0..array.length. Equal to the length appends.
     */
    private Sheet[] insertSheetIntoArray(final Sheet[] array, final Sheet sheet,
                                         final int index) {
        Sheet[] newArray = new Sheet[array.length + 1];

        System.arraycopy(array, 0, newArray, 0, index);
        if (index < array.length) {
            System.arraycopy(array, index, newArray, index + 1,
                    array.length - index);
        }
        newArray[index] = sheet;

        return newArray;
    }
}
