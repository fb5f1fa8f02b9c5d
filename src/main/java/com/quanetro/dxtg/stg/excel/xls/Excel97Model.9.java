package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

import java.io.IOException;

public class Excel97Model implements ExcelModel, ExcelConstants {

    private static String EMPTY_STRING = "";

    private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap mXLSFileMap = new XLSFileMap();

    private void mapColorIndexes(SheetToGoFile file) {
        int i;
        int colorIndex;

        for (i = 0; i < file.mFontFormatCount; i++) {
            //user colors start at 8
            //map palette colors
            colorIndex = file.mFontFormats[i].rgbColor;

            colorIndex -= 8;
            if ((colorIndex >= 0) && (colorIndex < file.mPaletteSize)) {
                file.mFontFormats[i].rgbColor = file.mPalette[colorIndex];
            } else {
                file.mFontFormats[i].rgbColor = 0;
            }
        }

        for (i = 0; i < file.mCellFormatCount; i++) {
            //user colors start at 8
            //map palette colors
            colorIndex = file.mCellFormats[i].rgbShadeColor;

            colorIndex -= 8;
            if ((colorIndex >= 0) && (colorIndex < file.mPaletteSize)) {
                file.mCellFormats[i].rgbShadeColor = file.mPalette[colorIndex];
            } else {
                file.mCellFormats[i].rgbShadeColor = 0xFFFFFF;
            }
        }
    }


    private int getColorIndex(SheetToGoFile file, int rgbColor, boolean defaultToWhite) {
        int i;
        int defaultIndex = 0;

        //check file palette
        // also return back with default index
        for (i = 0; i < file.mPaletteSize; i++) {
            if (file.mPalette[i] == rgbColor) {
                return i + 8;
            } else if (defaultToWhite && (file.mPalette[i] == 0xFFFFFF)) {
                defaultIndex = i;
            } else if (file.mPalette[i] == 0) {
                defaultIndex = i;
            }
        }

        return defaultIndex + 8;
    }


    private void parseFONT(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int fontAttr, lfFamily, lfCharSet, answer;
        FontFormat format;
        String name;

        mXLSFileMap.fontRecCount++;

        file.mFontFormatCount++;
        if (file.mFontFormatCount > file.mFontFormats.length) {
            file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
        }
        file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();
        format = file.mFontFormats[file.mFontFormatCount - 1];

        //read the record
        format.height = recBuffer.readShort();

        fontAttr = recBuffer.readShort();

        if ((fontAttr & 0x02) != 0) {
            format.faceFlags |= 0x02;
        }
        if ((fontAttr & 0x08) != 0) {
            format.faceFlags |= 0x04;
        }
        if ((fontAttr & 0x10) != 0) {
            format.faceFlags |= 0x08;
        }
        if ((fontAttr & 0x20) != 0) {
            format.faceFlags |= 0x10;
        }

        format.rgbColor = recBuffer.readShort();

        //font weight
        if (recBuffer.readShort() >= 700) {
            format.faceFlags |= 0x01;
        }

        //superscript/subscript
        fontAttr = recBuffer.readShort();
        if (fontAttr == 1) {
            format.faceFlags |= 0x20;
        } else if (fontAttr == 2) {
            format.faceFlags |= 0x40;
        }

        //underline
        fontAttr = recBuffer.readByte();
        if (fontAttr == 1) {
            format.faceFlags |= 0x80;
        } else if (fontAttr == 2) {
            format.faceFlags |= 0x100;
        } else if (fontAttr == 33) {
            format.faceFlags |= 0x200;
        } else if (fontAttr == 34) {
            format.faceFlags |= 0x400;
        }

        lfFamily = recBuffer.readByte();

        lfCharSet = recBuffer.readByte();
        recBuffer.skipBytes(1);
        answer = recBuffer.readByte();
        name = parseUnicodeString(recBuffer, true, answer, -1);

        //fall back to an existing font name, or Arial when there is none
        if (name == null) {
            //use the existing name if there is one
            if (file.mFontFamilyCount != 0) {
                name = file.mFontFamilies[0].name;
            } else {
                name ="Arial";
            }
        }

        format.familyIndex = ExcelUtils.storeFontFamily(file, lfFamily, lfCharSet, -1, name);

        //note: the font index is implied by the order they're
        //written into the file.  Font #4 is never written, so
        //duplicate the previous font to keep the indexes aligned.
        if (file.mFontFormatCount == 4) {
            mXLSFileMap.fontRecCount++;

            file.mFontFormatCount++;
            if (file.mFontFormatCount > file.mFontFormats.length) {
                file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
            }
            file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();
            file.mFontFormats[file.mFontFormatCount - 1].copy(file.mFontFormats[file.mFontFormatCount - 2]);
        }

        //remember whether the default note author/body fonts were found
        if (isDefaultNoteAuthorFont(name, format)) {
            mXLSFileMap.bookRecFlags |= 0x10;
        } else if (isDefaultNoteBodyFont(name, format)) {
            mXLSFileMap.bookRecFlags |= 0x20;
        }
    }


    private void parseEXTERNSHEET(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        file.mExternSheetCount = recBuffer.readShort();
        if (file.mExternSheetCount < 0) {
            throw new SheetToGoException(-2009);
        }

        file.mExternSheets = new ExternSheet[file.mExternSheetCount];
        for (int i = 0; i < file.mExternSheetCount; i++) {
            file.mExternSheets[i] = new ExternSheet();
            file.mExternSheets[i].supbookIndex = recBuffer.readShort();
            file.mExternSheets[i].firstTabIndex = recBuffer.readShort();
            file.mExternSheets[i].lastTabIndex = recBuffer.readShort();
        }

        mXLSFileMap.bookRecFlags |= 8;
    }


    private void parseSUPBOOK(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        String workbookName;
        SupportingBook newBook = new SupportingBook();

        newBook.sheetCount = recBuffer.readShort();
        if (newBook.sheetCount < 0) {
            throw new SheetToGoException(-2009);
        }

        if (mXLSInputBuffer.getBufferedRecSize() == 4) {
            //check for this book being the current book
            if (recBuffer.readShort() == 0x0401) {
                mXLSFileMap.bookRecFlags |= 4;
                newBook.selfReferential = true;
            } else {
                newBook.workbookName = EMPTY_STRING;
                newBook.sheetNames = new String[newBook.sheetCount];
                for (int i = 0; i < newBook.sheetCount; i++) {
                    newBook.sheetNames[i] = EMPTY_STRING;
                }
            }
        } else {
            workbookName = parseUnicodeString(recBuffer, true, -1, -1);

            //handle references within the same drive
            if ((workbookName != null) && (workbookName.charAt(0) == 1)) {
                workbookName = workbookName.substring(1);

                //handle references between drives
                if (workbookName.charAt(0) == 1) {
                    String driveLetter = workbookName.substring(1, 2);
                    workbookName = driveLetter + ":/" + workbookName.substring(2);
                }

                workbookName = workbookName.replace('\u0003', '/');
                workbookName = workbookName.replace('\u0002', '/');
            }
            newBook.workbookName = (workbookName == null) ? EMPTY_STRING : workbookName;

            newBook.sheetNames = new String[newBook.sheetCount];
            for (int i = 0; i < newBook.sheetCount; i++) {
                newBook.sheetNames[i] = parseUnicodeString(recBuffer, true, -1, -1);
                if (newBook.sheetNames[i] == null) {
                    newBook.sheetNames[i] = EMPTY_STRING;
                }
            }
        }

        file.mSupportingBookCount++;
        file.mSupportingBooks = (SupportingBook[]) Arrays.add(file.mSupportingBooks, newBook, true);
    }


    private void parseEXTERNNAME(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int flags, sheetIndex, nameSize;
        String name;
        SupportingBook owner = file.mSupportingBooks[file.mSupportingBookCount - 1];

        flags = recBuffer.readShort();
        //sheet index is stored one-based
        sheetIndex = recBuffer.readShort() - 1;
        recBuffer.skipBytes(2);
        nameSize = recBuffer.readByte();
        if ((flags & 1) == 0) {
            //name is a string
            name = parseUnicodeString(recBuffer, true, nameSize, -1);
        } else {
            //built-in name
            if (nameSize == 1) {
                recBuffer.skipBytes(nameSize);
                name = lookupBuiltInName(recBuffer.readByte());
            } else {
                name = EMPTY_STRING;
            }
        }
        
        // add the name
        if (owner.externNames == null) {
            owner.externNames = new String[0];
            owner.externNameSheetIndexes = new int[0];
        }
        
        owner.externNames = (String[])Arrays.add(owner.externNames, name, true);
        owner.externNameSheetIndexes =
                Arrays.add(owner.externNameSheetIndexes, sheetIndex, true);
        owner.externNameCount++;
    }


    private void parseSST(DDataBuffer recBuffer, SheetToGoFile file)
            throws IOException {
        int i, stringLocation, stringCount, cch, cb, srun, cchExtRst,
                grbit, startingStringRecEnd, modifiedCb, modifiedCch;
        boolean compressed;

        mXLSFileMap.bookRecFlags |= 1;
        mXLSFileMap.sstRecordLimits.addElement(mXLSInputBuffer.getBufferedRecStart());
        mXLSFileMap.sstRecordLimits.addElement(mXLSInputBuffer.getBufferedRecEnd());

        //technically we should read the total count, then the unique count.
        //but only the unique count is used.
        recBuffer.skipBytes(4);
        stringCount = recBuffer.readInt();
        if (stringCount < 0) {
            throw new SheetToGoException(-2009);
        }

        //now iterate over the strings.
        for (i = 0; i < stringCount; i++) {
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            stringLocation = mXLSInputBuffer.getFilePosition();
            startingStringRecEnd = mXLSInputBuffer.getBufferedRecEnd();
            cch = recBuffer.readShort();

            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            grbit = recBuffer.readByte();
            if ((grbit & 1) == 0) {
                compressed = true;
            } else {
                compressed = false;
            }

            //an empty string must not carry option flags
            if ((cch == 0) && (grbit != 0)) {
                throw new SheetToGoException(-2009);
            }

            if ((mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) && (cch != 0)) {
                //char array broken across records
                recBuffer = moveToNextRecord(recBuffer, true);
            }

            srun = 0;
            if ((grbit & 0x08) != 0) {
                srun = recBuffer.readShort();
                if (mXLSInputBuffer.getFilePosition() ==
                        mXLSInputBuffer.getBufferedRecEnd()) {
                    recBuffer = moveToNextRecord(recBuffer, true);
                }
            }

            cchExtRst = 0;
            if ((grbit & 0x04) != 0) {
                cchExtRst = recBuffer.readInt();
                if (mXLSInputBuffer.getFilePosition() ==
                        mXLSInputBuffer.getBufferedRecEnd()) {
                    recBuffer = moveToNextRecord(recBuffer, true);
                }
            }

            //skip over string value.
            if (compressed) {
                cb = cch;
            } else {
                cb = cch * 2;
            }
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                //the cch/cb are total values for all the chunks.
                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                if (!compressed && ((modifiedCb % 2) != 0)) {
                    throw new SheetToGoException(-2009);
                }
                if (compressed) {
                    modifiedCch = modifiedCb;
                } else {
                    modifiedCch = modifiedCb / 2;
                }

                cch -= modifiedCch;
                recBuffer.skipBytes((compressed) ? modifiedCch : modifiedCch << 1);
                recBuffer = moveToNextRecord(recBuffer, true);

                //next record part of string.
                if ((recBuffer.readByte() & 1) == 0) {
                    compressed = true;
                } else {
                    compressed = false;
                }

                //its okay for cch == 0 here.
                if (compressed) {
                    cb = cch;
                } else {
                    cb = cch * 2;
                }
            }
            recBuffer.skipBytes((compressed) ? cch : cch << 1);

            cb = srun * 4;
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                recBuffer.skipBytes(modifiedCb);
                recBuffer = moveToNextRecord(recBuffer, true);

                cb -= modifiedCb;
            }
            recBuffer.skipBytes(cb);

            cb = cchExtRst;
            while ((mXLSInputBuffer.getFilePosition() + cb) >
                    mXLSInputBuffer.getBufferedRecEnd()) {

                modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                        mXLSInputBuffer.getFilePosition();
                recBuffer.skipBytes(modifiedCb);
                recBuffer = moveToNextRecord(recBuffer, true);

                cb -= modifiedCb;
            }
            recBuffer.skipBytes(cb);

            if (mXLSInputBuffer.getBufferedRecEnd() != startingStringRecEnd) {
                //we set the high bit in the stringLocation to signify that it spans a record
                stringLocation |= 0x80000000;
            }

            mXLSFileMap.sstStringOffsets.addElement(stringLocation);
        }

        if (mXLSInputBuffer.getFilePosition() !=
                mXLSInputBuffer.getBufferedRecEnd()) {
            throw new SheetToGoException(-2009);
        }

        if (stringCount != mXLSFileMap.sstStringOffsets.size()) {
            throw new SheetToGoException(-2009);
        }

        mXLSFileMap.sstStringCount = stringCount;
    }


    private DDataBuffer moveToNextRecord(DDataBuffer recBuffer, boolean
            storeSSTLimit) throws IOException {
        int recordNumber, recordDataLen, recordEnd;

        recBuffer = mXLSInputBuffer.bufferNextRec();
        recordNumber = mXLSInputBuffer.getBufferedRecType();
        recordDataLen = mXLSInputBuffer.getBufferedRecSize();

        //the next record must be a CONTINUE record
        if (recordNumber != 60) {
            throw new SheetToGoException(-2004);
        }

        recordEnd = mXLSInputBuffer.getFilePosition() + recordDataLen;
        if (storeSSTLimit) {
            mXLSFileMap.sstRecordLimits.addElement(recordEnd);
        }

        return recBuffer;
    }


    private void parseLABEL(DDataBuffer recBuffer, SheetToGoFile file, int sheetIndex)
            throws IOException {
        int rw, col, ixfe, value;
        String legacyString;

        rw = recBuffer.readUnsignedShort();
        col = recBuffer.readUnsignedShort();
        ixfe = recBuffer.readUnsignedShort();

        legacyString = parseUnicodeString(recBuffer, false, -1, -1);
        //treat a missing string as empty
        if (legacyString == null) {
            legacyString = "";
        }

        value = addString(legacyString);

        //add the label cell to the sheet
        file.addCell(sheetIndex, rw, col, 2, ixfe, -1, 0, value, false, false);
    }


    private Sheet parseBOUNDSHEET(DDataBuffer recBuffer) throws IOException {
        int answer;
        Sheet sheet = new Sheet();

        mXLSFileMap.sheetOffsets.addElement(recBuffer.readInt());
        sheet.optionFlags = recBuffer.readShort();
        answer = recBuffer.readByte();

        sheet.sheetName = parseUnicodeString(recBuffer, true, answer, -1);
        if (sheet.sheetName == null) {
            throw new SheetToGoException(-2008);
        }

        return sheet;
    }


    private int charsToTwips(int chars) {
        int chars256 = (int) (256d * chars * 1.142578125 + 0.5);
        return chars256ToTwips(chars256);
    }


    private int chars256ToTwips(int chars256) {
        return (int) (105d * chars256 / 256d + 0.5);
    }


    private int twipsToChars256(int twips) {
        return (int) ((256d * twips / 105d) + 0.5);
    }


    private void trimFile(SheetToGoFile file) {
        file.mCellFormats = STGMemUtils.trimArray(file.mCellFormats, file.mCellFormatCount);
        file.mFontFormats = STGMemUtils.trimArray(file.mFontFormats, file.mFontFormatCount);

        //rows are not trimmed to the last used column.
        for (int i = 0; i < file.mSheets.length; i++) {
            //implement if needed
        }
    }


    private String getSSTStringFromFile(int offset) throws IOException {
        DDataBuffer recBuffer;
        int cch, grbit;
        boolean compressed;
        String workbookName;

        recBuffer = mXLSInputBuffer.bufferContainingRec(offset, mXLSFileMap.sstRecordLimits);
        cch = recBuffer.readShort();
        grbit = recBuffer.readByte();

        if ((grbit & 1) == 0) {
            compressed = true;
        } else {
            compressed = false;
        }

        if ((grbit & 0x08) != 0) {
            recBuffer.skipBytes(2);
        }

        if ((grbit & 0x04) != 0) {
            recBuffer.skipBytes(4);
        }

        workbookName = readUnicodeString(recBuffer, cch, compressed);
        return workbookName;
    }


    private String getSplitSSTStringFromFile(int offset) throws IOException {
        DDataBuffer recBuffer;
        int cch, cb, modifiedCb, modifiedCch;
        int grbit = 0;
        String workbookName = null;
        String temp;
        boolean compressed;

        recBuffer = mXLSInputBuffer.bufferContainingRec(offset, mXLSFileMap.sstRecordLimits);
        cch = recBuffer.readShort();
        if (mXLSInputBuffer.getFilePosition() ==
                mXLSInputBuffer.getBufferedRecEnd()) {
            recBuffer = moveToNextRecord(recBuffer, false);
        }

        grbit = recBuffer.readByte();
        if ((grbit & 1) == 0) {
            compressed = true;
        } else {
            compressed = false;
        }

        if (mXLSInputBuffer.getFilePosition() ==
                mXLSInputBuffer.getBufferedRecEnd()) {
            recBuffer = moveToNextRecord(recBuffer, false);
        }

        if ((grbit & 0x08) != 0) {
            recBuffer.skipBytes(2);
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, false);
            }
        }

        if ((grbit & 0x04) != 0) {
            recBuffer.skipBytes(4);
            if (mXLSInputBuffer.getFilePosition() ==
                    mXLSInputBuffer.getBufferedRecEnd()) {
                recBuffer = moveToNextRecord(recBuffer, false);
            }

        }

        if (compressed) {
            cb = cch;
        } else {
            cb = cch * 2;
        }

        //read string value, repeat until there aren't anymore chunks
        while ((mXLSInputBuffer.getFilePosition() + cb) >
                        mXLSInputBuffer.getBufferedRecEnd()) {
            modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
                            mXLSInputBuffer.getFilePosition();
            if (!compressed && ((modifiedCb % 2) != 0)) {
                throw new SheetToGoException(-2009);
            }
            if (compressed) {
                modifiedCch = modifiedCb;
            } else {
                modifiedCch = modifiedCb / 2;
            }

            cch -= modifiedCch;
            if (workbookName == null) {
                workbookName = readUnicodeString(recBuffer, modifiedCch, compressed);
            } else {
                temp = readUnicodeString(recBuffer, modifiedCch, compressed);
                workbookName = workbookName + temp;
            }
            recBuffer = moveToNextRecord(recBuffer, false);

            //next record part of string.
            if ((recBuffer.readByte() & 1) == 0) {
                compressed = true;
            } else {
                compressed = false;
            }

            if (compressed) {
                cb = cch;
            } else {
                cb = cch * 2;
            }
        }

        if (workbookName == null) {
            workbookName = readUnicodeString(recBuffer, cch, compressed);
        } else {
            temp = readUnicodeString(recBuffer, cch, compressed);
            workbookName = workbookName +temp;
        }

        return workbookName;
    }

    //builds a string from the TXO and CONTINUE records used in
    //cell notes.  the high word of stringLookupId is the sheet index,
    //the low word is the id of the note object
    private String getNOTEStringFromFile(int stringLookupId) throws IOException {
        String noteString = null;

        try {
            //the sheet id is stored in the upper word.
            int sheetId = stringLookupId >> 16;
            //the low word contains the note object id
            int objectId = stringLookupId & 0xffff;

            XLSDrawing sheetDrawing = getSheetDrawing(sheetId);
            //offset of the note's TXO record
            int txoOffset = sheetDrawing.getObjectTextOffset(objectId);

            //position and read for current note's TXO
            mXLSInputBuffer.setFilePosition(txoOffset);
            DDataBuffer recBuffer = mXLSInputBuffer.bufferNextRec();
            if (mXLSInputBuffer.getBufferedRecType() != 438) {
                throw new SheetToGoException(-2016);
            }

            //skip to the string length
            recBuffer.skipBytes(10);
            //grab string length
            int noteTextLen = recBuffer.readUnsignedShort();

            //a length of 0 indicates that the note contains no text
            if (noteTextLen > 0) {

                //read the next record, this should contain the string
                recBuffer = mXLSInputBuffer.bufferNextRec();
                if (mXLSInputBuffer.getBufferedRecType() != 60) {
                    throw new SheetToGoException(-2016);
                }
                noteString = parseUnicodeString(recBuffer, false, noteTextLen, -1);
            } else {
                noteString = EMPTY_STRING;
            }
        } catch (SheetToGoException e) {
            if (e.isErrorNumber() && e.getErrorNumber() == -2016) {
                    noteString = EMPTY_STRING;
            } else {
                    throw e;
            }
        }

        return noteString;

    }

}
