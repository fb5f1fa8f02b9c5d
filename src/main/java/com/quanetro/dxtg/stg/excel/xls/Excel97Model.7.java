package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.recalc.functions.FunctionUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;

public class Excel97Model implements ExcelModel, ExcelConstants {
    private Cell mLocalCell = new Cell();
    private CellRef mLocalCellRef = new CellRef();
    private int mSharedFormulaCount = 0;
    private CellRef[] mSharedFormulaCells = new CellRef[0];
    private XLSDrawing mSheetDrawing = null;
    private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap mXLSFileMap = new XLSFileMap();
    
    // Converts an XLS formula token stream into the STG format.
    // Returns 0 when supported, -1 when unsupported, -2 when parsing had to stop.
    private int parseFormula(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheet, final int row, final int col, final int formulaLen, final boolean isName, final DDataBuffer stgFormula) throws IOException {
        int result;
        boolean formulaSupported = true;
        boolean canContinue = true;
        final int formulaEndPos = recBuffer.getPosition() + formulaLen;
        stgFormula.setPosition(0);
        while (canContinue && recBuffer.getPosition() < formulaEndPos) {
            final int ptg = recBuffer.readUnsignedByte();
            stgFormula.writeByte(ptg);
            // Map the reference, value and array classes of a token onto one base token id
            int token = ptg;
            if ((ptg & 0x40) > 0) {
                token = (ptg | 0x20);
            }
            final int basePtg = token & 0x3F;
            switch (basePtg) {
                case 28:
                case 29: {
                    stgFormula.writeByte(recBuffer.readByte());
                    continue;
                }
                case 31: {
                    stgFormula.writeDouble(recBuffer.readDouble());
                    continue;
                }
                case 23: {
                    final int strLen = recBuffer.readUnsignedByte();
                    final String strToken = this.parseUnicodeString(recBuffer, true, strLen, -1);
                    if (strToken == null) {
                        recBuffer.skipBytes(1);
                    }
                    stgFormula.writeByte(strLen);
                    for (int i = 0; strToken != null && i < strToken.length(); ++i) {
                        stgFormula.writeChar(strToken.charAt(i));
                    }
                    continue;
                }
                case 16: {
                    formulaSupported = false;
                    continue;
                }
                case 30: {
                    stgFormula.writeShort(recBuffer.readUnsignedShort());
                    continue;
                }
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22: {
                    continue;
                }
                case 33: {
                    final int funcId = recBuffer.readShort();
                    final int fixedFuncParamCount = this.getFixedFuncParamCount(funcId);
                    stgFormula.writeShort(funcId);
                    stgFormula.writeByte(fixedFuncParamCount);
                    if (formulaSupported) {
                        formulaSupported = this.getFuncSupported(funcId);
                        continue;
                    }
                    continue;
                }
                case 34: {
                    final int funcParamCount = recBuffer.readByte();
                    final int funcId = recBuffer.readShort();
                    if ((funcParamCount & 0x80) != 0x0 || (funcId & 0x8000) != 0x0) {
                        formulaSupported = false;
                    }
                    stgFormula.writeShort(funcId & 0xFFFF7FFF);
                    stgFormula.writeByte(funcParamCount & 0xFFFFFF7F);
                    if (formulaSupported) {
                        formulaSupported = this.getFuncSupported(funcId);
                        continue;
                    }
                    continue;
                }
                case 35: {
                    final int nameIndex = recBuffer.readUnsignedShort() - 1;
                    stgFormula.writeShort(nameIndex);
                    recBuffer.skipBytes(2);
                    if (nameIndex < 0 || nameIndex >= file.mDefinedNameCount || !file.mDefinedNames[nameIndex].supported) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 36: {
                    break;
                }
                case 45: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    stgFormula.writeByte(ptg - 8);
                }
                case 37: {
                    final int rwFirst = recBuffer.readUnsignedShort();
                    final int rwLast = recBuffer.readUnsignedShort();
                    final int grbitColFirst = recBuffer.readUnsignedShort();
                    final int grbitColLast = recBuffer.readUnsignedShort();
                    for (int j = 0; j < 2; ++j) {
                        this.applyCellRefInfo(row, col, (j == 0) ? rwFirst : rwLast, (j == 0) ? grbitColFirst : grbitColLast, 16383, basePtg == 45 || isName, this.mLocalCellRef);
                        stgFormula.writeByte(this.mLocalCellRef.flags);
                        stgFormula.writeInt(this.mLocalCellRef.row);
                        stgFormula.writeInt(this.mLocalCellRef.col);
                    }
                    continue;
                }
                case 57: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    stgFormula.writeShort(recBuffer.readShort() - 1);
                    recBuffer.skipBytes(2);
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 41: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    recBuffer.skipBytes(2);
                    continue;
                }
                case 42: {
                    stgFormula.fillBytes(0, 9);
                    recBuffer.skipBytes(4);
                    continue;
                }
                case 43: {
                    stgFormula.fillBytes(0, 18);
                    recBuffer.skipBytes(8);
                    continue;
                }
                case 60: {
                    stgFormula.writeShort(recBuffer.readShort());
                    stgFormula.fillBytes(0, 9);
                    recBuffer.skipBytes(4);
                    continue;
                }
                case 61: {
                    stgFormula.writeShort(recBuffer.readShort());
                    stgFormula.fillBytes(0, 18);
                    recBuffer.skipBytes(8);
                    continue;
                }
                case 58: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    this.applyCellRefInfo(row, col, recBuffer.readUnsignedShort(), recBuffer.readUnsignedShort(), 255, isName, this.mLocalCellRef);
                    stgFormula.writeByte(this.mLocalCellRef.flags);
                    stgFormula.writeInt(this.mLocalCellRef.row);
                    stgFormula.writeInt(this.mLocalCellRef.col);
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 59: {
                    final int externSheetIndex = recBuffer.readShort();
                    stgFormula.writeShort(externSheetIndex);
                    final int rwFirst = recBuffer.readUnsignedShort();
                    final int rwLast = recBuffer.readUnsignedShort();
                    final int grbitColFirst = recBuffer.readUnsignedShort();
                    final int grbitColLast = recBuffer.readUnsignedShort();
                    for (int k = 0; k < 2; ++k) {
                        this.applyCellRefInfo(row, col, (k == 0) ? rwFirst : rwLast, (k == 0) ? grbitColFirst : grbitColLast, 255, isName, this.mLocalCellRef);
                        stgFormula.writeByte(this.mLocalCellRef.flags);
                        stgFormula.writeInt(this.mLocalCellRef.row);
                        stgFormula.writeInt(this.mLocalCellRef.col);
                    }
                    if (!this.isSelfReferentialExternSheet(file, externSheetIndex)) {
                        formulaSupported = false;
                        continue;
                    }
                    continue;
                }
                case 38:
                case 39: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    recBuffer.skipBytes(6);
                    continue;
                }
                case 44: {
                    stgFormula.setPosition(stgFormula.getPosition() - 1);
                    stgFormula.writeByte(ptg - 8);
                    break;
                }
                case 25: {
                    final int grbit = recBuffer.readByte();
                    final int attrData = recBuffer.readShort();
                    stgFormula.writeByte(grbit);
                    stgFormula.writeShort(attrData);
                    if ((grbit & 0x1) != 0x0) {
                        continue;
                    }
                    if ((grbit & 0x2) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        continue;
                    }
                    if ((grbit & 0x4) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        recBuffer.skipBytes(2 * (attrData + 1));
                        continue;
                    }
                    if ((grbit & 0x8) != 0x0) {
                        stgFormula.setPosition(stgFormula.getPosition() - 4);
                        continue;
                    }
                    if ((grbit & 0x10) == 0x0 && (grbit & 0x40) == 0x0) {
                        formulaSupported = false;
                        canContinue = false;
                        continue;
                    }
                    continue;
                }
                default: {
                    formulaSupported = false;
                    canContinue = false;
                    continue;
                }
            }
            // Single cell reference tokens
            this.applyCellRefInfo(row, col, recBuffer.readUnsignedShort(), recBuffer.readUnsignedShort(), 16383, basePtg == 44 || isName, this.mLocalCellRef);
            stgFormula.writeByte(this.mLocalCellRef.flags);
            stgFormula.writeInt(this.mLocalCellRef.row);
            stgFormula.writeInt(this.mLocalCellRef.col);
        }
        if (recBuffer.getPosition() != formulaEndPos) {
            recBuffer.setPosition(formulaEndPos);
        }
        stgFormula.trim();
        stgFormula.setPosition(0);
        if (!canContinue) {
            result = -2;
        }
        else if (!formulaSupported) {
            result = -1;
        }
        else {
            result = 0;
        }
        return result;
    }
    
    private boolean getFuncSupported(final int funcId) {
        if (funcId < 0 || funcId >= FunctionUtilities.FUNCTION_DESCRIPTORS.length) {
            return false;
        }
        return FunctionUtilities.FUNCTION_DESCRIPTORS[funcId].handler != null;
    }
    
    private int getFixedFuncParamCount(final int funcId) {
        if (funcId < 0 || funcId >= FunctionUtilities.FUNCTION_DESCRIPTORS.length) {
            return 0;
        }
        return FunctionUtilities.FUNCTION_DESCRIPTORS[funcId].minArgs;
    }
    
    private boolean isSelfReferentialExternSheet(final SheetToGoFile file, final int externSheetIndex) {
        if (file.mExternSheets == null || externSheetIndex < 0 || externSheetIndex >= file.mExternSheets.length || file.mExternSheets[externSheetIndex] == null) {
            return false;
        }
        final int supbookIndex = file.mExternSheets[externSheetIndex].supbookIndex;
        if (file.mSupportingBooks == null || supbookIndex < 0 || supbookIndex >= file.mSupportingBooks.length || file.mSupportingBooks[supbookIndex] == null) {
            return false;
        }
        return file.mSupportingBooks[supbookIndex].selfReferential;
    }
    
    private void storeUnsupportedFormula(final SheetToGoFile file, final int sheet, final int row, final int col) {
        if (file.mUnsupportedFormulaCount < 50) {
            ++file.mUnsupportedFormulaCount;
            if (file.mUnsupportedFormulaCount > file.mUnsupportedFormulas.length) {
                file.mUnsupportedFormulas = STGMemUtils.expandArray(file.mUnsupportedFormulas);
            }
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount - 1] = new CellRef();
            final CellRef cellRef = file.mUnsupportedFormulas[file.mUnsupportedFormulaCount - 1];
            cellRef.sheet = sheet;
            cellRef.row = row;
            cellRef.col = col;
        }
    }
    
    private void storeSharedFormula(final int sheet, final int row, final int col) {
        ++this.mSharedFormulaCount;
        if (this.mSharedFormulaCount > this.mSharedFormulaCells.length) {
            this.mSharedFormulaCells = STGMemUtils.expandArray(this.mSharedFormulaCells);
        }
        this.mSharedFormulaCells[this.mSharedFormulaCount - 1] = new CellRef();
        final CellRef cellRef = this.mSharedFormulaCells[this.mSharedFormulaCount - 1];
        cellRef.sheet = sheet;
        cellRef.row = row;
        cellRef.col = col;
    }
    
    private int findSharedFormula(final int sheet, final int row, final int col) {
        int index;
        for (index = this.mSharedFormulaCount - 1; index >= 0; --index) {
            if (this.mSharedFormulaCells[index].sheet == sheet && this.mSharedFormulaCells[index].row == row && this.mSharedFormulaCells[index].col == col) {
                break;
            }
        }
        return index;
    }
    
    private boolean isSharedFormulaSupported(final SheetToGoFile file, final int sheet, final int row, final int col) {
        for (int i = 0; i < file.mUnsupportedFormulaCount; ++i) {
            if (file.mUnsupportedFormulas[i].row == row && file.mUnsupportedFormulas[i].col == col && file.mUnsupportedFormulas[i].sheet == sheet) {
                return false;
            }
        }
        return true;
    }
    
    private void applyCellRefInfo(final int cellRow, final int cellCol, final int row, final int col, final int colMask, final boolean shared, final CellRef cellRef) {
        cellRef.flags = 0;
        cellRef.row = row;
        cellRef.col = (col & colMask);
        if ((col & 0x8000) == 0x0) {
            cellRef.flags |= 0x2;
        }
        else if (shared) {
            cellRef.row = (short)cellRef.row;
        }
        else {
            cellRef.row -= cellRow;
        }
        if ((col & 0x4000) == 0x0) {
            cellRef.flags |= 0x1;
        }
        else if (shared) {
            cellRef.col = (byte)cellRef.col;
        }
        else {
            cellRef.col -= cellCol;
        }
    }
    
    private void parseBOOLERR(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        final byte value = recBuffer.readByte();
        final byte fError = recBuffer.readByte();
        file.addCell(sheetNumber, rowNumber, colNumber, (fError == 0) ? 5 : 4, xfIndex, -1, 0, value, false, false);
    }
    
    private void parseNUMBER(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        final double value = recBuffer.readDouble();
        file.addCell(sheetNumber, rowNumber, colNumber, 3, xfIndex, -1, 0, value, false, false);
    }
    
    private void parseMULRK(final DDataBuffer recBuffer, final int recDataLen, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colFirst = recBuffer.readShort();
        final int position = recBuffer.getPosition();
        // The last column index is stored at the end of the record
        recBuffer.skipBytes(recDataLen - 6);
        final int colLast = recBuffer.readShort();
        recBuffer.setPosition(position);
        for (int i = 0; i < colLast - colFirst + 1; ++i) {
            final int xfIndex = recBuffer.readShort();
            file.addCell(sheetNumber, rowNumber, colFirst + i, 3, xfIndex, -1, 0, this.decodeRKNumber(recBuffer.readInt()), false, false);
        }
    }
    
    private void parseRK(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetNumber) throws IOException {
        final int rowNumber = recBuffer.readUnsignedShort();
        final int colNumber = recBuffer.readShort();
        final int xfIndex = recBuffer.readShort();
        file.addCell(sheetNumber, rowNumber, colNumber, 3, xfIndex, -1, 0, this.decodeRKNumber(recBuffer.readInt()), false, false);
    }
    
    // Bit 1 marks an integer value, bit 0 a value multiplied by 100
    private double decodeRKNumber(final int rkNum) {
        double num;
        if ((rkNum & 0x2) != 0x0) {
            num = rkNum >> 2;
        }
        else {
            num = Double.longBitsToDouble((rkNum & 0xFFFFFFFCL) << 32);
        }
        if ((rkNum & 0x1) != 0x0) {
            num /= 100.0;
        }
        return num;
    }
    
    private void parseMSODRAWINGGROUP(final DDataBuffer recBuffer, final int recLen) throws IOException {
        final XLSDrawingGroup drawingGroup = new XLSDrawingGroup();
        drawingGroup.parseMSODRAWINGGROUP(recBuffer, recLen);
        while (drawingGroup.isSuspended()) {
            final DDataBuffer buffer = this.mXLSInputBuffer.bufferNextRec();
            final int bufferedRecType = this.mXLSInputBuffer.getBufferedRecType();
            final int bufferedRecSize = this.mXLSInputBuffer.getBufferedRecSize();
            if (bufferedRecType == 235 || bufferedRecType == 60) {
                drawingGroup.parseMSODRAWINGGROUP(buffer, bufferedRecSize);
            }
            else {
                throw new SheetToGoException(-2025);
            }
        }
        this.mXLSFileMap.drawingGroup = drawingGroup;
        this.mXLSFileMap.bookRecFlags |= 0x40;
    }
    
    private void parseMSODRAWING(final DDataBuffer recBuffer, final int recLen, final int sheetIndex) throws IOException {
        if (this.mSheetDrawing == null) {
            this.mSheetDrawing = new XLSDrawing();
            this.mSheetDrawing.setSheetId(this.mXLSFileMap.sheetIds[sheetIndex]);
            this.mXLSFileMap.drawings = (XLSDrawing[])Arrays.add(this.mXLSFileMap.drawings, this.mSheetDrawing, true);
        }
        this.mSheetDrawing.parseMSODRAWING(recBuffer, recLen);
    }
    
    private void parseOBJ(final DDataBuffer recBuffer, final int sheetIndex) throws IOException {
        final int ftCmo = 21;
        final int ft = recBuffer.readUnsignedShort();
        if (ft != ftCmo) {
            throw new SheetToGoException(-2025);
        }
        recBuffer.skipBytes(2);
        final int ot = recBuffer.readUnsignedShort();
        final int id = recBuffer.readUnsignedShort();
        this.mSheetDrawing.setSuspendedClientData(ot, id);
        this.mSheetDrawing.markSuspendedClientDataHandled();
    }
    
    private void parseIMDATA(final DDataBuffer recBuffer, final int recSize) throws IOException {
        recBuffer.skipBytes(2);
        recBuffer.skipBytes(2);
        int lcb = recBuffer.readInt();
        int remainingRecBytes = recSize - 8;
        // Skip the CONTINUE records holding the rest of the image data
        while (lcb - remainingRecBytes > 0) {
            lcb -= remainingRecBytes;
            this.mXLSInputBuffer.bufferNextRec();
            if (this.mXLSInputBuffer.getBufferedRecType() != 60) {
                throw new SheetToGoException(-2025);
            }
            remainingRecBytes = this.mXLSInputBuffer.getBufferedRecSize();
        }
    }
    
    private void parseTXO(final DDataBuffer recBuffer, final int sheetIndex) throws IOException {
        this.mSheetDrawing.setSuspendedClientTextbox(this.mXLSInputBuffer.getBufferedRecStart());
        this.mSheetDrawing.markSuspendedClientTextboxHandled();
        recBuffer.skipBytes(10);
        final int cchText = recBuffer.readUnsignedShort();
        if (cchText > 0) {
            this.skipTXOCONTINUERecords(cchText, recBuffer, null);
        }
    }
    
    private void parseNOTE(final DDataBuffer recBuffer, final SheetToGoFile file, final int sheetIndex) throws IOException {
        final int rw = recBuffer.readUnsignedShort();
        final int col = recBuffer.readUnsignedShort();
        final int grbit = recBuffer.readUnsignedShort();
        final int idObj = recBuffer.readUnsignedShort();
        this.mSheetDrawing.setObjectNoteRecAssociation(idObj, this.mXLSInputBuffer.getBufferedRecStart(), rw, col, (grbit & 0x2) != 0x0);
        final int sheetId = this.mXLSFileMap.sheetIds[sheetIndex];
        final int stringLookupId = idObj | sheetId << 16;
        final NoteCellRef noteCellRef = new NoteCellRef();
        noteCellRef.row = rw;
        noteCellRef.col = col;
        noteCellRef.stringId = (stringLookupId | 0x40000000);
        noteCellRef.objectId = this.make_noteRefId(sheetId, idObj);
        file.mSheets[sheetIndex].noteCellRefs = (NoteCellRef[])Arrays.add(file.mSheets[sheetIndex].noteCellRefs, noteCellRef, true);
        if (!file.getCell(sheetIndex, rw, col, this.mLocalCell)) {
            this.mLocalCell.type = 0;
        }
        this.mLocalCell.hasComment = true;
        file.addCell(this.mLocalCell);
        ++this.mXLSFileMap.sheetNoteRecCounts[sheetIndex];
        this.mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x20;
    }
    
    private void parseWINDOW2(final DDataBuffer recBuffer, final Sheet sheet) throws IOException {
        final int grbit = recBuffer.readUnsignedShort();
        if ((grbit & 0x8) != 0x0) {
            sheet.paneInfo.isFrozen = true;
            if ((grbit & 0x100) == 0x0) {
                sheet.paneInfo.isSplit = true;
            }
        }
        sheet.paneInfo.topVisibleFrozenRow = recBuffer.readUnsignedShort();
        sheet.paneInfo.topVisibleUnfrozenRow = sheet.paneInfo.topVisibleFrozenRow;
        sheet.paneInfo.leftVisibleFrozenCol = recBuffer.readUnsignedShort();
        sheet.paneInfo.leftVisibleUnfrozenCol = sheet.paneInfo.leftVisibleFrozenCol;
    }
    
    private int parsePANE(final DDataBuffer recBuffer, final Sheet sheet, final int sheetIndex) throws IOException {
        int x = recBuffer.readUnsignedShort();
        int y = recBuffer.readUnsignedShort();
        final int rwTop = recBuffer.readUnsignedShort();
        final int colLeft = recBuffer.readUnsignedShort();
        final int pnnAct = recBuffer.readShort();
        if ((x > 0 || y > 0) && !sheet.paneInfo.isFrozen) {
            sheet.paneInfo.isSplit = true;
            x = 0;
            y = 0;
        }
        sheet.paneInfo.visibleFrozenRowCount = y;
        sheet.paneInfo.visibleFrozenColCount = x;
        if (sheet.paneInfo.visibleFrozenRowCount != 0) {
            sheet.paneInfo.topVisibleUnfrozenRow = rwTop;
        }
        if (sheet.paneInfo.visibleFrozenColCount != 0) {
            sheet.paneInfo.leftVisibleUnfrozenCol = colLeft;
        }
        this.mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x2;
        return pnnAct;
    }
}
