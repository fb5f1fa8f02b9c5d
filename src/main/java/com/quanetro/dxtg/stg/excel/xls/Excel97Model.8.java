package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

import java.io.IOException;

public class Excel97Model
        implements ExcelModel, ExcelConstants
{
    private XLSRowInfo mCurrRowInfo = new XLSRowInfo();
    private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap mXLSFileMap = new XLSFileMap();
    private DDataBuffer mLocalFormulaBuffer = new DDataBuffer(true);

    /**
     * Parse the FeatHeadr record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseFEATHEADR(DDataBuffer recBuffer, Sheet sheet)
            throws IOException
    {
        recBuffer.skipBytes(12);

        int sharedFeatureType = recBuffer.readUnsignedShort();
        recBuffer.skipBytes(5);

        if (sharedFeatureType == 2)
        {
            int grbit = recBuffer.readInt();

            sheet.protectionFlags &= 1;

            if ((grbit & 0x0001) != 0) // fObjProtect
            {
                sheet.protectionFlags |= 0x4000;
            }
            if ((grbit & 0x0002) != 0) // fScenProtect
            {
                sheet.protectionFlags |= 0x8000;
            }
            if ((grbit & 0x0004) != 0) // fFormatCells
            {
                sheet.protectionFlags |= 0x0008;
            }
            if ((grbit & 0x0008) != 0) // fFormatCol
            {
                sheet.protectionFlags |= 0x0010;
            }
            if ((grbit & 0x0010) != 0) // fFormatRw
            {
                sheet.protectionFlags |= 0x0020;
            }
            if ((grbit & 0x0020) != 0) // fInsertCol
            {
                sheet.protectionFlags |= 0x0040;
            }
            if ((grbit & 0x0040) != 0) // fInsertRw
            {
                sheet.protectionFlags |= 0x0080;
            }
            if ((grbit & 0x0080) != 0) // fInsertHyper
            {
                sheet.protectionFlags |= 0x0100;
            }
            if ((grbit & 0x0100) != 0) // fDeleteCol
            {
                sheet.protectionFlags |= 0x0200;
            }
            if ((grbit & 0x0200) != 0) // fDeleteRw
            {
                sheet.protectionFlags |= 0x0400;
            }
            if ((grbit & 0x0400) != 0) // fSelLockedCells
            {
                sheet.protectionFlags |= 0x0002;
            }
            if ((grbit & 0x0800) != 0) // fSortCells
            {
                sheet.protectionFlags |= 0x0800;
            }
            if ((grbit & 0x1000) != 0) // fAutoFilter
            {
                sheet.protectionFlags |= 0x1000;
            }
            if ((grbit & 0x2000) != 0) // fPivotTables
            {
                sheet.protectionFlags |= 0x2000;
            }
            if ((grbit & 0x4000) != 0) // fSelUnlockedCells
            {
                sheet.protectionFlags |= 0x0004;
            }
        }
    }

    /**
     * Parse the FEATHEADR11 record.
     * 
     * @param recId - The record Id.
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * @param sheetIndex - The index of the current sheet.
     */
    private void parseFEATHEADR11(int recId, DDataBuffer recBuffer,
            SheetToGoFile file, int sheetIndex)
    {
        recBuffer.skipBytes(12);
        if (recBuffer.readShort() == 0x0005)
        {
            // Table
            if (file.mUnsupportedTableSheets.indexOf(sheetIndex) == -1)
            {
                file.mUnsupportedTableSheets.addElement(sheetIndex);
            }
        }
    }

    /**
     * Parse the MergeCells record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseMERGECELLS(DDataBuffer recBuffer, Sheet sheet)
            throws IOException
    {
        int rangeCount = recBuffer.readUnsignedShort();

        CellRange[] expandedRanges = new CellRange[sheet.mergedRangeCount
                + rangeCount];

        System.arraycopy(sheet.mergedRanges, 0, expandedRanges, 0,
                sheet.mergedRangeCount);

        rangeCount += sheet.mergedRangeCount;

        for (int i = sheet.mergedRangeCount; i < rangeCount; i++)
        {
            expandedRanges[i] = new CellRange();

            expandedRanges[i].rowAnchor = recBuffer.readUnsignedShort();
            expandedRanges[i].rowExtension = recBuffer.readUnsignedShort()
                    - expandedRanges[i].rowAnchor;
            expandedRanges[i].columnAnchor = recBuffer.readUnsignedShort();
            expandedRanges[i].columnExtension = recBuffer.readUnsignedShort()
                    - expandedRanges[i].columnAnchor;
        }

        sheet.mergedRanges = expandedRanges;
        sheet.mergedRangeCount = rangeCount;

        return;
    }

    /**
     * Parse the SELECTION record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param activePane - The activePane, or -1 if unknown.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseSELECTION(DDataBuffer recBuffer, Sheet sheet,
            int activePane) throws IOException
    {
        int pnn = recBuffer.readByte();
        int activeRow = recBuffer.readUnsignedShort();
        int activeColumn = recBuffer.readUnsignedShort();

        int refNum = recBuffer.readShort();
        recBuffer.skipBytes((refNum * 6) + 2);

        // Skip this reference if the active pane doesn't match the one the
        // Selection is for.
        if ((activePane != -1) && (activePane != pnn))
        {
            return;
        }

        int firstRow = recBuffer.readUnsignedShort();
        int lastRow = recBuffer.readUnsignedShort();
        int firstColumn = recBuffer.readUnsignedByte();
        int lastColumn = recBuffer.readUnsignedByte();

        // Keep the active cell on an edge of the selected range.
        if ((activeRow != firstRow) && (activeRow != lastRow))
        {
            activeRow = firstRow;
        }
        if ((activeColumn != firstColumn) && (activeColumn != lastColumn))
        {
            activeColumn = firstColumn;
        }

        sheet.selection.rowAnchor = activeRow;
        sheet.selection.rowExtension = ((activeRow == firstRow) ? lastRow
                : firstRow)
                - activeRow;
        sheet.selection.columnAnchor = activeColumn;
        sheet.selection.columnExtension = ((activeColumn == firstColumn) ? lastColumn
                : firstColumn)
                - activeColumn;

        return;
    }

    /**
     * Skip past a CustomUserView record.  This call will raise an exception
     * if the contents of the CustomUserView records don't read as would be
     * expected.
     * 
     * @param recBuffer - The record buffer.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void skipCustomUserView(DDataBuffer recBuffer) throws IOException
    {
        int recordNumber = mXLSInputBuffer.getBufferedRecType();

        if (recordNumber != 426)
        {
            throw new SheetToGoException(
                    "Invalid record start in skipCustomUserView()");
        }

        while (true)
        {
            if (recordNumber == 427)
            {
                // We found the end of the custom view block.
                break;
            }

            // Read the next record to see if it ends the custom view block.
            mXLSInputBuffer.bufferNextRec();

            recordNumber = mXLSInputBuffer.getBufferedRecType();

            if (recordNumber == 10)
            {
                // The stream ended before the custom view block was closed.
                throw new SheetToGoException(
                        "Corrupt custom user view block in readWorksheet()");
            }
        }
        return;
    }

    /**
     * Parse the DEFAULTROWHEIGHT record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseDEFAULTROWHEIGHT(DDataBuffer recBuffer, Sheet sheet,
            int sheetIndex) throws IOException
    {
        int flags = recBuffer.readShort();
        if ((flags & 0x0001) != 0)
        {
            sheet.defaultRowFlags |= 0x40;
        }
        if ((flags & 0x0002) != 0)
        {
            sheet.defaultRowFlags |= 0x20;
        }
        sheet.defaultRowHeight = recBuffer.readShort();

        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x10;
    }

    /**
     * Parse the COLINFO record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseCOLINFO(DDataBuffer recBuffer, Sheet sheet,
            int sheetIndex) throws IOException
    {
        int colFirst = recBuffer.readShort();
        int colLast = recBuffer.readShort();

        // Column ranges can be corrupt, in at least one of the following ways:
        //
        // 1) The range can go outside of 0-255 span
        // 2) The columns can be specified out of order, and sometimes even
        //    overlap

        // Clamp the column indices into the valid range, regardless of
        // ordering.
        colFirst = Math.min(colFirst, 255);
        colLast = Math.min(colLast, 255);

        int coldx = chars256ToTwips(recBuffer.readUnsignedShort());
        int ixfe = recBuffer.readShort();
        int grbit = recBuffer.readShort();

        recBuffer.skipBytes(4 - 2);

        if (coldx == 0)
        {
            grbit |= 1;
        }

        // If the column records are out of order, try to deal with it by just
        // collapsing it into a ColumnFormatPlex, which can handle  out-of-
        // order column ranges.
        if ((sheet.columnFormatRanges.size() > 0)
                && (colFirst < sheet.columnFormatRanges.lastElement()))
        {
            handleUnexpectedColumnOrder(sheet, sheetIndex, colFirst, colLast,
                    coldx, ixfe, grbit);
        }
        else
        {
            if (sheet.columnFormatRanges.size() == 0)
            {
                // Start the ranges at column zero.
                sheet.columnFormatRanges.addElement(0);
            }

            if (sheet.columnFormatRanges.lastElement() != colFirst)
            {
                // If there is a gap with empty columns between the last entry
                // and this one, fill it in with the empty format.
                sheet.columnFormatRanges.addElement(colFirst);

                sheet.columnFormatData.writeShort(0xFFFF);
                sheet.columnFormatData.writeShort(0x000F);
                sheet.columnFormatData.writeShort(0);
            }

            // Add the normal (single) column range.
            sheet.columnFormatRanges.addElement(colLast + 1);
            sheet.columnFormatData.writeShort(coldx);
            sheet.columnFormatData.writeShort(ixfe);
            sheet.columnFormatData.writeShort(grbit);

            // Mark that column info was read for this sheet.
            mXLSFileMap.sheetRecFlags[sheetIndex] |= 1;
        }
    }

    /**
     * Handle the case of receiving unexpected column ranges.  This can occur
     * when the column ranges are out of order, or when they are overlapping.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * @param colFirst - The first column in the range.
     * @param colLast - The last column in the range.
     * @param coldx - The column width for the range.
     * @param ixfe - The extended format index for the range.
     * @param grbit - The column flags for the range.
     */
    private void handleUnexpectedColumnOrder(Sheet sheet, int sheetIndex,
            int colFirst, int colLast, int coldx, int ixfe, int grbit)
    {
        // Mark that the column ranges of this sheet arrived out of order.
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x80000000;

        // Extend the last range if there is a range overlap.
        if ((colLast + 1) > sheet.columnFormatRanges.lastElement())
        {
            sheet.columnFormatRanges.setElementAt(colLast + 1,
                    sheet.columnFormatRanges.size() - 1);
        }

        // Let the plex place the range among the existing ones.
        ColumnFormatPlex.setRangeData(sheet.columnFormatRanges,
                sheet.columnFormatData, colFirst, colLast + 1, coldx, ixfe,
                grbit);

        sheet.columnFormatData.setPosition(sheet.columnFormatData.getLength());
    }

    /**
     * Perform any finish operations related to reading in the COLINFO record,
     * to complete the column data.
     * 
     * @param sheet - The sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void finishColumnInfo(Sheet sheet) throws IOException
    {
        if (sheet.columnFormatRanges.size() == 0)
        {
            // Start the ranges at column zero.
            sheet.columnFormatRanges.addElement(0);
        }

        // Clamp the last column into the valid 0-255 range.
        sheet.lastColumn = Math.min(255, Math.max(sheet.lastColumn,
                sheet.columnFormatRanges.lastElement() - 1));

        if (sheet.columnFormatRanges.lastElement() != 256)
        {
            sheet.columnFormatRanges.addElement(256);

            sheet.columnFormatData.writeShort(0xFFFF);
            sheet.columnFormatData.writeShort(0x000F);
            sheet.columnFormatData.writeShort(0);
        }

        // Trim formatting arrays to exact size.
        sheet.columnFormatRanges.trimToSize();
        sheet.columnFormatData.trim();

        // Some empty columns may have an un-initialized column width
        // value of 0xFFFF.  We must fill these in values based on the
        // sheet's default column width.  Instead of using a temporary
        // DDataBuffer, we can read in and re-write the same buffer
        // as we are parsing it.

        int totalFormats = sheet.columnFormatRanges.size() - 1;
        int currEntry;

        DDataBuffer b = sheet.columnFormatData;

        b.setPosition(0);

        // Start with a position of zero in the buffer.
        for (currEntry = 0; currEntry < totalFormats; currEntry++)
        {
            if (b.readShort() == -1)
            {
                b.setPosition(b.getPosition() - 2);

                b.writeShort(sheet.defaultColumnWidth);
            }

            b.skipBytes(4);
        }
        return;
    }

    /**
     * Parse the ROW record.
     * 
     * @param recBuffer - The record buffer.
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseROW(DDataBuffer recBuffer, Sheet sheet, int sheetIndex)
            throws IOException
    {
        int rw;
        int miyRw;
        int ixfe;
        int grbit;

        rw = recBuffer.readUnsignedShort();
        recBuffer.skipBytes(2 + 2);

        miyRw = recBuffer.readShort();

        recBuffer.skipBytes(2 + 2);

        grbit = recBuffer.readShort();
        ixfe = recBuffer.readShort();

        // Rows without their own format use the default XF index.
        if ((grbit & 0x80) == 0)
        {
            ixfe = ixfe & ~0xFFF | 0xFFF;
        }

        grbit &= ~0x80;

        if ((miyRw & 0x8000) != 0)
        {
            miyRw = sheet.defaultRowHeight;
        }

        if (rw <= mCurrRowInfo.rw)
        {
            handleUnexpectedRowOrder(sheet, sheetIndex, rw, miyRw, ixfe, grbit);
        }
        else
        {
            if ((rw != mCurrRowInfo.rw + 1)
                    && ((mCurrRowInfo.miyRw != sheet.defaultRowHeight)
                            || (mCurrRowInfo.grbit != sheet.defaultRowFlags) || (mCurrRowInfo.ixfe != 4095)))
            {
                // Switch the current row to the "last row" in the rows array.
                sheet.rowFormatRanges.addElement(mCurrRowInfo.rw + 1);

                sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
                sheet.rowFormatData.writeShort(4095);
                sheet.rowFormatData.writeShort(sheet.defaultRowFlags);

                mCurrRowInfo.rw++;
                mCurrRowInfo.miyRw = sheet.defaultRowHeight;
                mCurrRowInfo.ixfe = 4095;
                mCurrRowInfo.grbit = sheet.defaultRowFlags;
            }

            if ((miyRw != mCurrRowInfo.miyRw) || (grbit != mCurrRowInfo.grbit)
                    || (ixfe != mCurrRowInfo.ixfe))
            {
                // Write the current row, providing that it has changed from the
                // 'last row', which may be the default row.
                sheet.rowFormatRanges.addElement(rw);

                sheet.rowFormatData.writeShort(miyRw);
                sheet.rowFormatData.writeShort(ixfe);
                sheet.rowFormatData.writeShort(grbit);
            }

            mCurrRowInfo.rw = rw;
            mCurrRowInfo.miyRw = miyRw;
            mCurrRowInfo.ixfe = ixfe;
            mCurrRowInfo.grbit = grbit;
        }
    }

    /**
     * Handle a row that does not follow a sequential order.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     * @param rw - The row index.
     * @param miyRw - The row height.
     * @param ixfe - The extended format index.
     * @param grbit - The row flags.
     */
    private void handleUnexpectedRowOrder(Sheet sheet, int sheetIndex, int rw,
            int miyRw, int ixfe, int grbit)
    {
        // Mark that the row ranges of this sheet arrived out of order.
        mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x40000000;

        if (rw < mCurrRowInfo.rw)
        {
            // The row records are out of sort order; let the plex place the
            // row among the existing ranges.
            RowFormatPlex.setRangeData(sheet.rowFormatRanges,
                    sheet.rowFormatData, rw, rw + 1, miyRw, ixfe, grbit);

            sheet.rowFormatData.setPosition(sheet.rowFormatData.getLength());
        }
        else
        {
            // The row repeats the current row, so replace the last entry
            // with the new row settings.
            sheet.rowFormatData.setPosition(sheet.rowFormatData.getPosition()
                    - 6);

            sheet.rowFormatData.writeShort(miyRw);
            sheet.rowFormatData.writeShort(ixfe);
            sheet.rowFormatData.writeShort(grbit);

            mCurrRowInfo.miyRw = miyRw;
            mCurrRowInfo.ixfe = ixfe;
            mCurrRowInfo.grbit = grbit;
        }

        return;
    }

    /**
     * Perform any finish operations related to reading in ROW records, to
     * complete the row data.
     * 
     * @param sheet - The sheet.
     * @param sheetIndex - The index of the sheet being parsed.
     */
    private void finishRowInfo(Sheet sheet, int sheetIndex)
    {
        // If the last row found was not at the end of the sheet, add a
        // default range after it.
        if (mCurrRowInfo.rw + 1 < 65536)
        {
            if ((mCurrRowInfo.miyRw != sheet.defaultRowHeight)
                    || (mCurrRowInfo.grbit != sheet.defaultRowFlags)
                    || (mCurrRowInfo.ixfe != 4095))
            {
                // Switch the current row to the "last row" in the rows array.
                sheet.rowFormatRanges.addElement(mCurrRowInfo.rw + 1);

                sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
                sheet.rowFormatData.writeShort(4095);
                sheet.rowFormatData.writeShort(sheet.defaultRowFlags);
            }
        }

        // Clamp the last row into the valid 0-65535 range.
        sheet.lastRow = Math.min(65535, Math.max(sheet.lastRow,
                sheet.rowFormatRanges.lastElement() - 1));

        // Close the row ranges at the end of the sheet.
        sheet.rowFormatRanges.addElement(65536);

        // Reset the current row state.
        mCurrRowInfo.init();

        // Trim formatting arrays to exact size.
        sheet.rowFormatRanges.trimToSize();
        sheet.rowFormatData.trim();

        return;
    }

    /**
     * Parse the LabelSST record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * @param sheetIndex - The index of the current sheet.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseLABELSST(DDataBuffer recBuffer, SheetToGoFile file,
            int sheetIndex) throws IOException
    {
        int rw = recBuffer.readUnsignedShort();
        int col = recBuffer.readShort();
        int ixfe = recBuffer.readShort();
        int isst = recBuffer.readInt();

        file.addCell(sheetIndex, rw, col, 2, ixfe, -1, 0, isst, false,
                false);
        return;
    }

    /**
     * Parse the Name record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseNAME(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int grbit;
        int itab; // 0-based sheet index, or -1 for global

        int cch; // name length
        int cce; // formula length

        DefinedName definedName;
        int formulaParseResult;
        int grbitString;

        grbit = recBuffer.readShort();
        recBuffer.skipBytes(1);
        cch = recBuffer.readByte();
        cce = recBuffer.readShort();
        recBuffer.skipBytes(2);

        // The stored tab value is 1-based, or 0 for a global name.
        itab = recBuffer.readShort() - 1;
        recBuffer.skipBytes(4);

        definedName = new DefinedName();

        // Mark names that use unsupported features.
        if ((cch == 0) || ((grbit & 0x0004) != 0) || // fOB
                ((grbit & 0x0008) != 0) || // fProc
                ((grbit & 0x0010) != 0) || // fCalcExp
                ((grbit & 0x1000) != 0) || // fBig
                ((grbit & 0x0FC0) != 0))
        { // fGrp
            definedName.supported = false;
        }

        if ((cch > 0) && ((grbit & 0x1000) == 0))
        {
            definedName.externSheetIndex = (itab == -1) ? -1
                    : getLocalNameExternSheet(itab, file);

            // Built-in names store an index to the name instead of the
            // name itself.
            if ((grbit & 0x0020) != 0) // fBuiltin
            {
                // The string flags of the name data.
                grbitString = recBuffer.readByte();

                if ((grbitString & 0x01) == 0)//High-byte
                {
                    definedName.name = lookupBuiltInName(recBuffer.readByte());
                }
                else
                {
                    definedName.name = lookupBuiltInName(recBuffer.readShort());
                }

                if (cch > 1)
                {
                    definedName.name += parseUnicodeString(recBuffer, true,
                            cch - 1, grbitString);
                }
            }
            else
            {
                definedName.name = parseUnicodeString(recBuffer, true, cch, -1);
            }

            // The formula is optional.
            if (cce > 0)
            {
                formulaParseResult = parseFormula(recBuffer, file, -1, -1, -1,
                        cce, true, mLocalFormulaBuffer);

                if ((formulaParseResult == -1)
                        || (formulaParseResult == -2))
                {
                    if (formulaParseResult == -1)
                    {
                        definedName.formula = mLocalFormulaBuffer.toArray();
                    }
                    else
                    {
                        file.mUnsupportedNameFormulas
                                .addElement(file.mDefinedNameCount);
                    }

                    definedName.supported = false;
                }
                else
                {
                    definedName.formula = mLocalFormulaBuffer.toArray();
                }
            }
        }

        if (definedName.name == null)
        {
            definedName.name = "";
        }

        definedName.engineId = (file.mDefinedNameCount == 0) ? 0x01
                : (file.mDefinedNames[file.mDefinedNameCount - 1].engineId + 1);

        mXLSFileMap.definedNameIdMap.addElement(definedName.engineId);

        file.mDefinedNames = (DefinedName[]) Arrays.add(file.mDefinedNames,
                definedName, true);
        file.mDefinedNameCount++;

        return;
    }

    /**
     * Get the ExternSheet index used for local defined names, adding a new
     * ExternSheet if none matches.
     * 
     * @param sheetIndex - The sheet index.
     * @param file - The file.
     * 
     * @return The ExternSheet index.
     */
    private int getLocalNameExternSheet(int sheetIndex, SheetToGoFile file)
    {
        ExternSheet es;
        int externSheetIndex = -1;

        int supbookIndex = getLocalNameSupbook(file);
        int i;

        for (i = 0; i < file.mExternSheetCount; i++)
        {
            if ((file.mExternSheets[i].firstTabIndex == sheetIndex)
                    && (file.mExternSheets[i].lastTabIndex == sheetIndex)
                    && (file.mExternSheets[i].supbookIndex == supbookIndex))
            {
                externSheetIndex = i;
                break;
            }
        }

        if (externSheetIndex == -1)
        {
            externSheetIndex = file.mExternSheetCount;

            es = new ExternSheet();
            es.supbookIndex = supbookIndex;
            es.firstTabIndex = sheetIndex;
            es.lastTabIndex = sheetIndex;

            file.mExternSheets = (ExternSheet[]) Arrays.add(file.mExternSheets,
                    es, true);
            file.mExternSheetCount++;
        }

        return externSheetIndex;
    }

    /**
     * Get the Supporting Book index used for local defined names, adding a
     * self-referential Supporting Book if none exists.
     * 
     * @param file - The file.
     * 
     * @return The Supporting Book index.
     */
    private int getLocalNameSupbook(SheetToGoFile file)
    {
        int supbookIndex = -1;

        int i;

        for (i = 0; i < file.mSupportingBookCount; i++)
        {
            if (file.mSupportingBooks[i].selfReferential == true)
            {
                supbookIndex = i;
                break;
            }
        }

        if (supbookIndex == -1)
        {
            // Add a self-referential supporting book.
            supbookIndex = file.mSupportingBookCount;

            SupportingBook sb = new SupportingBook();

            sb.selfReferential = true;

            file.mSupportingBooks = (SupportingBook[]) Arrays.add(
                    file.mSupportingBooks, sb, true);

            file.mSupportingBookCount++;
        }

        return supbookIndex;
    }

    /**
     * Get the name of a built-in entry.
     * 
     * @param index -  The built-in name index.
     * 
     * @return The name of the built-in entry.
     */
    private String lookupBuiltInName(int index)
    {
        return ((index < 0) || (index >= 14)) ? "" : new String(
                XLS_BUILTIN_NAMES[index]);
    }

    /**
     * Parse the XF Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseXF(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int intVal;

        mXLSFileMap.xfRecCount++;

        file.mCellFormatCount++;

        if (file.mCellFormatCount > file.mCellFormats.length)
        {
            file.mCellFormats = STGMemUtils
                    .expandArray(file.mCellFormats);
        }

        file.mCellFormats[file.mCellFormatCount - 1] = new CellFormat();
        CellFormat format = file.mCellFormats[file.mCellFormatCount - 1];

        format.fontFormatIndex = recBuffer.readShort();
        format.numberFormatIndex = recBuffer.readShort();

        intVal = recBuffer.readShort();

        if ((intVal & 0x0001) != 0) //fLocked
        {
            format.flags |= 0x01;
        }
        if ((intVal & 0x0002) != 0) //fHidden
        {
            format.flags |= 0x02;
        }
        if ((intVal & 0x0008) != 0)
        {
            format.flags |= 0x20;
        }

        intVal = recBuffer.readShort();

        format.horizAlignment = (intVal & 0x0007);
        format.vertAlignment = (intVal & 0x0070) >> 4;

        if ((intVal & 0x0008) != 0) //fWrap
        {
            format.flags |= 0x04;
        }

        intVal = recBuffer.readShort();

        if ((intVal & 0x0010) != 0)
        {
            format.flags |= 0x10;
        }
        if ((intVal & 0x0020) != 0)
        {
            format.flags |= 0x08;
        }

        recBuffer.skipBytes(4);

        // Map the shading to a palette index.
        format.rgbShadeColor = parseCellShading(recBuffer.readInt(),
                recBuffer.readUnsignedShort());

        return;
    }

    /**
     * Convert the shading from XF tag to a palette color index.
     * 
     * @param icvTopToFls
     * @param icvForeToReserved
     * 
     * @return The shading color index.
     */
    private int parseCellShading(int icvTopToFls, int icvForeToReserved)
    {
        int fillPattern = (0xFC000000 & icvTopToFls) >> 26;
        int rgbShadeColor;

        switch (fillPattern)
        {
        case 0:
            rgbShadeColor = 65; // No fill
            break;
        case 1:
            rgbShadeColor = (0x000000007F & icvForeToReserved) >> 0;
            break;
        default:
            rgbShadeColor = (0x0000003F80 & icvForeToReserved) >> 7;
            break;
        }

        return rgbShadeColor;
    }

    /**
     * Parse the Format Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parseFORMAT(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        int ifmt;
        String formatString;

        ifmt = recBuffer.readUnsignedShort();
        formatString = parseUnicodeString(recBuffer, true, -1, -1);

        ExcelUtils.storeNumberFormat(file, ifmt, formatString,
                mXLSFileMap.assignedIFmtList, mXLSFileMap.fileBasedFormatList);

        mXLSFileMap.formatRecCount++;
        mXLSFileMap.bookRecFlags |= 2;

        return;
    }

    /**
     * Parse the Palette Record.
     * 
     * @param recBuffer - The record buffer.
     * @param file - The file.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void parsePALETTE(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException
    {
        file.mPaletteSize = recBuffer.readUnsignedShort();

        file.mPalette = new int[file.mPaletteSize];
        for (int i = 0; i < file.mPaletteSize; i++)
        {
            int bgrValue = recBuffer.readInt();

            file.mPalette[i] = (0x000000FF & bgrValue) << 16
                    | (0x0000FF00 & bgrValue)
                    | (0x00FF0000 & bgrValue) >> 16;
        }

        if (file.mPaletteSize < 58)
        {
            int[] newPalette = new int[58];

            System.arraycopy(file.mPalette, 0, newPalette, 0,
                    file.mPaletteSize);

            // Append black and white entries.
            newPalette[56] = 0x000000;
            newPalette[57] = 0xFFFFFF;

            file.mPaletteSize = newPalette.length;
            file.mPalette = newPalette;
        }

        return;
    }
}
