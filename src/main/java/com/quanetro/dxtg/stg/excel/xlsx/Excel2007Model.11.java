package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.FormulaDataProvider;
import com.quanetro.dxtg.stg.FormulaDisplay;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.OutputStream;

public class Excel2007Model implements ExcelModel, ExcelConstants,
        XmlStringConstants, ZipCallback
{
    private String mFilePath;

    // xml tokenizer
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    /**
     * The tokenizer's current item. The write methods check whether it is the element they
     * regenerate and skip it in the input.
     */
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();

    /**
     * Per-part state while saving. partType is one of the PART_ constants; sheetIndex and
     * chartIndex stay -1 until a sheet or chart part is being written.
     */
    private static final class SaveData
    {
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;

        SheetToGoFile file;
        StatusUpdater statusUpdater;
        int statusPercent;

        int partType;
        int sheetIndex = -1;
        int chartIndex = -1;
        RAFile partData;
    }

    private void writeSelection(OutputStream out, SaveData saveData,
        byte[] pane, byte[] activePane) throws IOException
    {
        PaneInfo paneInfo = saveData.file.mSheets[saveData.sheetIndex].paneInfo;
        CellRange selection = saveData.file.mSheets[saveData.sheetIndex].selection;
        byte[] activeCellRef;
        byte[] selectionRef;

        // Only the active pane carries the real selection. The others get a single cell: the
        // top-left visible cell of that pane.
        if (Arrays.equals(pane, activePane)) {
            // use the active cell/selection range
            activeCellRef = generateCellRef(selection.rowAnchor, selection.columnAnchor);
            selectionRef = generateCellArea(selection);
        } else { // an inactive pane
             // use the first cell that is visible in the pane
            int row, column;
            if (Arrays.equals(pane, TOP_LEFT)) {
                if (paneInfo.visibleFrozenRowCount > 0) {
                    // at least one frozen row is visible
                    row = paneInfo.topVisibleFrozenRow;
                } else {
                    row = paneInfo.topVisibleUnfrozenRow;
                }
                if (paneInfo.visibleFrozenColCount > 0) {
                    // at least one frozen column is visible
                    column = paneInfo.leftVisibleFrozenCol;
                } else {
                    column = paneInfo.leftVisibleUnfrozenCol;
                }
            } else if (Arrays.equals(pane, TOP_RIGHT)) {
                if (paneInfo.visibleFrozenRowCount > 0) {
                    // at least one frozen row is visible
                    row = paneInfo.topVisibleFrozenRow;
                } else {
                    row = paneInfo.topVisibleUnfrozenRow;
                }
                column = paneInfo.leftVisibleUnfrozenCol;
            } else if (Arrays.equals(pane, BOTTOM_LEFT)) {
                row = paneInfo.topVisibleUnfrozenRow;
                if (paneInfo.visibleFrozenColCount > 0) {
                    // at least one frozen column is visible
                    column = paneInfo.leftVisibleFrozenCol;
                } else {
                    column = paneInfo.leftVisibleUnfrozenCol;
                }
            } else {
                row = paneInfo.topVisibleUnfrozenRow;
                column = paneInfo.leftVisibleUnfrozenCol;
            }
            selectionRef = activeCellRef = generateCellRef(row, column);
        }

        mGenerator.initialize(SELECTION, 4);
        // topLeft is the default pane value, so the attribute is left out for it.
        if (!Arrays.equals(pane, TOP_LEFT)) {
            mGenerator.addOrUpdateAttribute(PANE, pane);
        }
        mGenerator.addOrUpdateAttribute(ACTIVE_CELL, activeCellRef);
        mGenerator.addOrUpdateAttribute(SQREF, selectionRef);

        // recreate full selection element and remove from input stream
        mGeneratorBuffer.setLength(0);
        mGenerator.generateXml(mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        // Replaces the parsed selection element with the regenerated one.
        if (mParsedItem.isStartElement(SELECTION)) {
            mTokenizer.skipElement();
        }
    }

    private byte[] generateCellRef(int row, int column)
    {
        int pos = 0;
        // 16 bytes hold a three-letter label plus the 10-byte digit scratch area of
        // appendNonNegativeNumber.
        byte[] bigBuffer = new byte[16];

        pos += appendColumnLabel(column, bigBuffer, pos);
        pos += appendNonNegativeNumber(row + 1, bigBuffer, pos);
        return Arrays.copy(bigBuffer, 0, pos);
    }

    private byte[] generateCellArea(CellRange cellRange)
    {
        int pos = 0;
        // 32 bytes cover two labels, the colon and the digit scratch area needed by the second
        // reference.
        byte[] bigBuffer = new byte[32];

        pos += appendColumnLabel(cellRange.left(), bigBuffer, pos);
        pos += appendNonNegativeNumber(cellRange.top() + 1, bigBuffer, pos);
        if (cellRange.rowExtension != 0 || cellRange.columnExtension != 0) {
            // not a single cell
            bigBuffer[pos++] = ':';
            pos += appendColumnLabel(cellRange.right(), bigBuffer, pos);
            pos += appendNonNegativeNumber(cellRange.bottom() + 1, bigBuffer, pos);
        }
        return Arrays.copy(bigBuffer, 0, pos);
    }

    private void writeSheetFormatProperties(OutputStream out, SaveData saveData)
        throws IOException
    {
        Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];

        // An existing element keeps its other attributes; only zeroHeight is updated.
        if (mParsedItem.isStartOrEmptyElement(SHEET_FORMAT_PR)) {
            mGenerator.initialize(mParsedItem);
        } else {
            // setup the sheet format properties data
            mGenerator.initialize(SHEET_FORMAT_PR, 4);
        }

        // check and update any attributes
        if ((sheet.defaultRowFlags & 0x20) != 0) {
            mGenerator.addOrUpdateAttribute(ZERO_HEIGHT, 1);
        } else {
            mGenerator.deleteAttribute(ZERO_HEIGHT);
        }

        // generate the element if it has any attributes
        if (mGenerator.getAttributeCount() > 0) {
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(4, mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start element
        if (mParsedItem.isStartElement(SHEET_FORMAT_PR)) {
            mTokenizer.skipElement();
        }
    }

    private void writeCols(OutputStream out, SaveData saveData) throws IOException
    {
        // fetch the column format data
        IntVector ranges = saveData.file.mSheets[saveData.sheetIndex].columnFormatRanges;
        DDataBuffer data = saveData.file.mSheets[saveData.sheetIndex].columnFormatData;
        int defaultWidth = saveData.file.mSheets[saveData.sheetIndex].defaultColumnWidth;
        boolean wroteCol = false;

        // consolidate similar column ranges
        ColumnFormatPlex.consolidateColumns(ranges, data);

        // setup the generator to write the cols data
        mGeneratorBuffer.setLength(0);
        XmlUtils.insertStartElement(COLS, mGeneratorBuffer,
            mGeneratorBuffer.getLength());

        // write out the cols
        data.setPosition(0);
        // ranges holds boundaries, so it has one fewer range than elements. Range i spans 0-based
        // columns [ranges[i], ranges[i+1]).
        for (int i = 0; i < ranges.size() - 1; i++) {
            // All three shorts are read even for skipped ranges so the data stays aligned with the
            // range index.
            int width = data.readShort();
            int style = data.readShort();
            int flags = data.readShort();
            if (width != defaultWidth || style != 0 || flags != 0) {
                wroteCol = true;

                // setup the col element
                mGenerator.initialize(COL, 4);
                // The start is converted to 1-based. The exclusive 0-based end equals the
                // inclusive 1-based max: ranges 0 and 3 give min 1, max 3.
                mGenerator.addOrUpdateAttribute(MIN, ranges.elementAt(i) + 1);
                mGenerator.addOrUpdateAttribute(MAX, ranges.elementAt(i + 1));
                mGenerator.addOrUpdateAttribute(WIDTH,
                    XmlUtils.getUTF8BytesFromString(Double.toString(twipsToChars(width))));
                if (style != 0) {
                    mGenerator.addOrUpdateAttribute(STYLE, style);
                }

                // optionally add attributes based on the flags
                if (flags != 0) {
                    if ((flags & 1) != 0) {
                        mGenerator.addOrUpdateAttribute(HIDDEN, 1);
                    }
                    if ((flags & 4) != 0) {
                        mGenerator.addOrUpdateAttribute(BEST_FIT, 1);
                    }
                    if ((flags & 0x1000) != 0) {
                        mGenerator.addOrUpdateAttribute(COLLAPSED, 1);
                    }
                    if ((flags & 2) != 0) {
                        mGenerator.addOrUpdateAttribute(CUSTOM_WIDTH, 1);
                    }
                    if ((flags & 8) != 0) {
                        mGenerator.addOrUpdateAttribute(PHONETIC, 1);
                    }
                    // Bits 8-10 give an outline level of 0-7.
                    int level = (flags & 0x700) >> 8;
                    if (level > 0) {
                        mGenerator.addOrUpdateAttribute(OUTLINE_LEVEL, level);
                    }
                }

                // generate the XML
                mGenerator.generateXml(mGeneratorBuffer,
                    mGeneratorBuffer.getLength());
            }
        }

        // write out </cols> if we outputted any cols
        XmlUtils.insertEndElement(COLS, mGeneratorBuffer,
            mGeneratorBuffer.getLength());
        // The cols element is emitted only when at least one col differs from the default width
        // with no style or flags.
        if (wroteCol) {
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start element
        if (mParsedItem.isStartElement(COLS)) {
            mTokenizer.skipElement();
        }
    }

    private void writeRowBlocks(OutputStream out, SaveData saveData) throws IOException
    {
        // fetch the sheet and row index limits
        SheetToGoFile stgFile = saveData.file;
        int sheetIndex = saveData.sheetIndex;
        int lastRow = stgFile.mSheets[sheetIndex].lastRow;

        CellIterator cellIterator = new CellIterator();
        int formattedRowIndex = getNextFormattedRow(stgFile, sheetIndex, 0);

        boolean rowHasData = false;
        boolean rowHasFormatting = false;

        XLSXDataProvider formulaDataProvider = new XLSXDataProvider(stgFile,
            mFilePath);

        // setup the update status items
        saveData.statusUpdater.setStageControlValues(lastRow + 1,
            Math.max(50, (lastRow + 1) / 30));

        // open the `sheetData` element
        mGeneratorBuffer.setLength(0);
        // The second argument tracks whether an end tag is appended later: 2 when it is, 4 when it
        // is not. Here the closing tag is written only when lastRow != -1, and rows without cells
        // get no </row>.
        mGenerator.initialize(SHEET_DATA,
            lastRow != -1
                ? 2
                : 4);
        mGenerator.generateXml(mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        // initialize the cell iterator to row 0
        cellIterator.init(stgFile, sheetIndex, 0, 0);

        // put the first cell into the cell iterator
        if (!stgFile.getNextCell(cellIterator)) {
            // MAX_ROW_COUNT is past any real row, so it never matches currRow. It also leaves the
            // skip-ahead below limited by formatted rows only.
            cellIterator.currentCell.row = SheetToGoFile.MAX_ROW_COUNT;
        }

        // loop over the rows in the worksheet that have data or formatting
        mGeneratorBuffer.setLength(0);
        for (int currRow = 0; currRow <= lastRow; currRow++) {
            saveData.statusUpdater.updateStatus(currRow);

            // see if any data is on this row
            if (currRow == cellIterator.currentCell.row) {
                rowHasData = true;
            }

            // see if any formatting is on this row
            if (currRow == formattedRowIndex) {
                rowHasFormatting = true;
            }

            if (!rowHasData && !rowHasFormatting) {
                // skip ahead to the next index of interest
                currRow = Math.min(cellIterator.currentCell.row,
                    formattedRowIndex) - 1;
                continue;
            }

            // initialize the row generator
            mGenerator.initialize(ROW,
                rowHasData
                    ? 2
                    : 4);
            addRowAttributes(stgFile, sheetIndex, currRow, mGenerator);
            mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());

            // setup the next interesting formatted row
            if (rowHasFormatting) {
                // Searched only after a formatted row is consumed, so each range is scanned once
                // as the loop advances.
                formattedRowIndex = getNextFormattedRow(stgFile, sheetIndex, currRow + 1);
            }
            
            // add the cells of the row
            if (rowHasData) {
                // add each cell to the row
                while (cellIterator.currentCell.row == currRow) {
                    appendCell(formulaDataProvider, cellIterator.currentCell,
                        mGeneratorBuffer);

                    if (!stgFile.getNextCell(cellIterator)) {
                        // set the row to the invalid value
                        cellIterator.currentCell.row = SheetToGoFile.MAX_ROW_COUNT;
                        break;
                    }
                }
                XmlUtils.insertEndElement(ROW, mGeneratorBuffer,
                    mGeneratorBuffer.getLength());
            }

            // write out the row and reset for next row
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
            mGeneratorBuffer.setLength(0);
            rowHasData = rowHasFormatting = false;
        }

        // close the sheetData element
        if (lastRow != -1) {
            mGeneratorBuffer.setLength(0);
            XmlUtils.insertEndElement(SHEET_DATA, mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start sheetData element
        if (mParsedItem.isStartElement(SHEET_DATA)) {
            mTokenizer.skipElement();
        }
    }

    /**
     * Returns the first row at or after startRowIndex whose format differs from the sheet
     * defaults, or MAX_ROW_COUNT if none. Each range holds three shorts: height, format index (-1
     * for none) and flags.
     */
    private int getNextFormattedRow(SheetToGoFile stgFile, int sheetIndex, int startRowIndex)
        throws IOException
    {
        int rowIndex = SheetToGoFile.MAX_ROW_COUNT;
        Sheet sheet = stgFile.mSheets[sheetIndex];

        int rangeCount = sheet.rowFormatRanges.size() - 1;
        for (int rangeIndex = RowFormatPlex.seekRowData(sheet.rowFormatRanges,
                sheet.rowFormatData, startRowIndex); rangeIndex < rangeCount;
            rangeIndex++) {
            int rowHeight = sheet.rowFormatData.readShort();
            int rowFormat = sheet.rowFormatData.readShort();
            int rowFlags = sheet.rowFormatData.readShort();
            if (rowHeight != sheet.defaultRowHeight || rowFormat != -1
                || rowFlags != sheet.defaultRowFlags) {
                // non default formatting found on this (or the following) row
                rowIndex = Math.max(startRowIndex,
                    sheet.rowFormatRanges.elementAt(rangeIndex));
                break;
            }
        }

        return rowIndex;
    }

    private void addRowAttributes(SheetToGoFile stgFile, int sheetIndex, int rowIndex,
        XmlGenerator rowElement)
    {
        // get all the format data
        Sheet sheet = stgFile.mSheets[sheetIndex];
        IntVector rowFormatRanges = sheet.rowFormatRanges;
        DDataBuffer rowFormatData = sheet.rowFormatData;

        // seek to the row format data
        RowFormatPlex.seekRowData(rowFormatRanges, rowFormatData, rowIndex);
        int miyRw = rowFormatData.readShort();
        int ixfe = rowFormatData.readShort();
        int grbit = rowFormatData.readShort();

        // add the row format
        mGenerator.addOrUpdateAttribute(R, rowIndex + 1);
        if (ixfe != -1) {
            mGenerator.addOrUpdateAttribute(CUSTOM_FORMAT, 1);
            mGenerator.addOrUpdateAttribute(S, ixfe);
        }
        if (miyRw != sheet.defaultRowHeight) {
            mGenerator.addOrUpdateAttribute(HT,
                getPointSizeAttrValue(miyRw));
        }

        // optionally add attributes based on the flags
        if (grbit != 0) {
            if ((grbit & 0x10) != 0) {
                mGenerator.addOrUpdateAttribute(COLLAPSED, 1);
            }
            // Bits 0-2 give an outline level of 0-7.
            int outlineLevel = (grbit & 7) >> 0;
            if (outlineLevel > 0) {
                mGenerator.addOrUpdateAttribute(OUTLINE_LEVEL, outlineLevel);
            }
            if ((grbit & 8) != 0) {
                mGenerator.addOrUpdateAttribute(PH, 1);
            }
            if ((grbit & 0x200) != 0) {
                mGenerator.addOrUpdateAttribute(THICK_BOT, 1);
            }
            if ((grbit & 0x100) != 0) {
                mGenerator.addOrUpdateAttribute(THICK_TOP, 1);
            }
            if ((grbit & 0x40) != 0) {
                mGenerator.addOrUpdateAttribute(CUSTOM_HEIGHT, 1);
            }
            if ((grbit & 0x20) != 0) {
                mGenerator.addOrUpdateAttribute(HIDDEN, 1);
            }
        }
    }
    
    private void appendCell(FormulaDataProvider dataProvider, Cell cell,
        DataBuffer buffer)
    {
        final int HALF_MAX_BYTES = 72;
        // Length of ' xml:space="preserve"' (1 + 9 + 1 + 10 bytes).
        final int SPACE_PRESERVE_LEN = 21;
        int length = buffer.getLength();
        // Reserves room for the fixed parts of the cell: tag, reference, style, phonetic flag,
        // type and the closing tags. Formula and long values reserve more before they are written.
        int maxCapacity = HALF_MAX_BYTES * 2; // some comfortable space
        buffer.ensureCapacity(length + maxCapacity);
        byte[] data = buffer.getArray();
        int pos = buffer.getArrayPosition();
        data[pos++] = '<';
        data[pos++] = 'c';

        // append the cell reference
        pos += appendCellReference(cell, data, pos);

        // check the cell formatting
        if (cell.formatIndex != SheetToGoFile.DEFAULT_COLUMN_FORMAT) {
            // non-default cell formatting
            pos += appendCellFormat(cell, data, pos);
        }
        if (cell.showPhonetic) {
            pos += appendCellPhoneticFlag(data, pos);
        }

        // check the cell type
        if (cell.type != 1 && cell.type != 3) {
            pos += appendCellType(cell, data, pos);
        }

        // Type 1 never gets a value element. Without a formula it becomes a self-closing <c .../>.
        if (cell.type == 1
            && cell.formulaIndex == -1) {
            // no value and no formula: empty element
            data[pos++] = '/';
            data[pos++] = '>';
        } else {
            data[pos++] = '>';

            if (cell.formulaIndex != -1) {
                int arrayStart = buffer.getArrayStart();
                StringBuffer buff = new StringBuffer();
                CellRef baseCoord = new CellRef();
                baseCoord.sheet = cell.sheet;
                baseCoord.row = cell.row;
                baseCoord.col = cell.column;
                FormulaDisplay.getFormulaString(dataProvider,
                    dataProvider.getFormula(cell.formulaIndex), baseCoord,
                    buff);
                String formulaString = buff.toString();

                byte [] formulaStringBytes =
                    XmlUtils.encodeStringAsUTF8Bytes(formulaString, false);
                int formulabyteLen = formulaStringBytes.length;
                
                // make room for the formula element
                buffer.ensureCapacity(pos + SPACE_PRESERVE_LEN +
                    formulaStringBytes.length + HALF_MAX_BYTES);
                data = buffer.getArray();
                int arrayAdvance = buffer.getArrayStart() - arrayStart;
                pos += arrayAdvance;
                
                data[pos++] = '<';
                data[pos++] = 'f';

                // the first byte of the formula string is not written;
                // leading whitespace in the rest needs xml:space="preserve"
                if (formulabyteLen > 1 && formulaStringBytes[1] <= 32) {
                    pos += appendSpacePreserveAttr(data, pos);
                }
                data[pos++] = '>';
                
                for (int k = 1; k < formulabyteLen; k++) {
                    data[pos++] = formulaStringBytes[k];
                }
                
                data[pos++]='<';
                data[pos++]='/';
                data[pos++]='f';
                data[pos++]='>';
            }

            if (cell.type != 1) {
                if (cell.type == 2 && cell.formulaIndex != -1) {
                    int arrayStart = buffer.getArrayStart();
                    // account for extra space
                    int len = getFormulaString((int) cell.value).length();
                    // Up to 3 UTF-8 bytes per UTF-16 char of the string. Same array re-fetch and
                    // position shift as for the formula.
                    buffer.ensureCapacity(pos + SPACE_PRESERVE_LEN
                        + (len*3) + 8);
                    data = buffer.getArray();
                    int arrayAdvance = buffer.getArrayStart() - arrayStart;
                    pos += arrayAdvance;
                }
                
                pos += this.appendCellValue(cell, data, pos);
            }
            data[pos++] = '<';
            data[pos++] = '/';
            data[pos++] = 'c';
            data[pos++] = '>';
        }

        // adjust the position and length of the buffer
        buffer.setLength(buffer.getArrayStart() + pos);
        buffer.setPosition(buffer.getLength());
    }

    /**
     * Appends a cell reference (attribute 'r') to the specified data buffer.
     * 
     * @param cell   the cell reference.
     * @param data   the buffer to append data to.
     * @param pos    the position in the buffer to start writing.
     * 
     * @return the number of bytes written.  
     */
    private int appendCellReference(Cell cell, byte[] data, int pos)
    {
        int origPos = pos;
        data[pos++] = ' ';
        data[pos++] = 'r';
        data[pos++] = '=';
        data[pos++] = '\"';
        pos += appendColumnLabel(cell.column, data, pos);
        pos += appendNonNegativeNumber(cell.row + 1, data, pos);
        data[pos++] = '\"';
        // return the amount of buffer written
        return pos - origPos;
    }
    
    /**
     * Converts a 0-based column index to its letter label, at most three bytes: 0 -> "A", 25 ->
     * "Z", 26 -> "AA", 27 -> "AB". 702 is the first three-letter index ("AAA"), so 702 -> "AAA".
     */
    private int appendColumnLabel(int columnIndex, byte[] buffer, int pos)
    {
        int num = columnIndex;
        int origPos = pos;

        // append the column label
        while (num >= 26) {
            if (num < 702) {
                buffer[pos++] = (byte)(65 + (num / 26) - 1);
                num %= 26;
            } else {
                // Three-letter case: emit the leading letter, then map the rest into 26..701 so
                // the two-letter branch finishes it. For 702: 'A', then num = 26, which gives
                // "AA".
                buffer[pos++] = (byte)(65 + ((num - 702) / 676));
                num = ((num - 702) % 676 + 26);
            }
        }
        buffer[pos++] = (byte)(65 + num);

        return pos - origPos;
    }

    /**
     * Writes the decimal digits of number at pos and returns the count. Digits are first built
     * backwards ending at pos + 9, so the buffer needs 10 spare bytes past pos even for short
     * numbers. number must not be negative.
     */
    private int appendNonNegativeNumber(int number, byte[] buffer, int pos)
    {
        int buffPos = pos + 9;

        if (number != 0) {
            // write the digits backwards, then move them into place
            while (number > 0) {
                buffer[buffPos--] = (byte)((number % 10) + '0');
                number /= 10;
            }

            // For 123: digits land at pos+7..pos+9, buffPos ends at pos+6, so 3 bytes are copied
            // down to pos.
            int bytesWritten = (pos + 9) - buffPos;
            System.arraycopy(buffer, buffPos + 1, buffer, pos, bytesWritten);
            return bytesWritten;
        } else {
            buffer[pos] = '0';
            return 1;
        }
    }
    
    private int appendCellPhoneticFlag(byte[] data, int pos)
    {
        data[pos++] = ' ';
        data[pos++] = 'p';
        data[pos++] = 'h';
        data[pos++] = '=';
        data[pos++] = '\"';
        data[pos++] = '1';
        data[pos++] = '\"';
        return 7;
    }

}
