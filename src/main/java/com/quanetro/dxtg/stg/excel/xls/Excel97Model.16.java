package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

/**
 * Rewrites the records of an Excel 97 workbook, adjusting cell ranges, formats, strings, charts
 * and note drawings to the edits made in the SheetToGo file.
 */
public class Excel97Model implements ExcelModel, ExcelConstants {

    private Vector mDataMovements = new Vector();
    /**
     * This maps each current sheet index to the sheet's index in the source file. The data
     * movements are expressed in those original indices.
     */
    private IntVector mSheetIndexMap = new IntVector();

    private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap mXLSFileMap = new XLSFileMap();

    /**
     * Used to put note refs in objectId order before drawing edits are applied.
     */
    private NoteRefIdComparator mNoteRefIdComparator = new NoteRefIdComparator();


    //////////////////////////////////////////////////////////////////////////////////////
    //    Helper Functions
    //////////////////////////////////////////////////////////////////////////////////////

    private void transferCustomUserView(DDataBuffer sourceRecBuffer,
                                        XLSOutputBuffer outputBuffer)
            throws IOException {
        int recordType;
        int recordSize;

        recordType = mXLSInputBuffer.getBufferedRecType();
        // The record sizes used here include the 4-byte record header.
        recordSize = mXLSInputBuffer.getBufferedRecSize() + 4;

        //  the block has to start with a user view begin record
        if (recordType != 426) {
            throw new SheetToGoException("Invalid starting record in transferCustomUserView()");
        }

        for (;;) {
            //  end of block is the user view end
            if (recordType == 427) {
                //  copy the user view end
                if (recordType == 427) {
                    transferBufferedRec(sourceRecBuffer, recordSize, outputBuffer);
                }
                break;
            }

            transferBufferedRec(sourceRecBuffer, recordSize, outputBuffer);
            sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
            recordType = mXLSInputBuffer.getBufferedRecType();
            recordSize = mXLSInputBuffer.getBufferedRecSize() + 4;

            //  reaching the end of the sheet means the user view block was never closed
            if (recordType == 10) {
                throw new SheetToGoException("Corrupt user view block in transferCustomUserView()");
            }
        }
    }

    private void writeMERGECELLS(Sheet sheet, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int rangeIdx = 0;

        while (rangeIdx < sheet.mergedRangeCount) {
            //  at most 510 ranges go into one record
            int rangeIncr = Math.min(sheet.mergedRangeCount - rangeIdx, 510);
            int rangeLimit = rangeIdx + rangeIncr;

            //  write the start of the header information
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(229);                  //  record type
            destRecBuffer.writeShort(rangeIncr * 8 + 2);    //  record length
            destRecBuffer.writeShort(rangeIncr);            //  count of ranges in this record

            //  write the cell ranges
            while (rangeIdx < rangeLimit) {
                CellRange range = sheet.mergedRanges[rangeIdx];

                destRecBuffer.writeShort(range.top());
                destRecBuffer.writeShort(range.bottom());
                destRecBuffer.writeShort(range.left());
                destRecBuffer.writeShort(range.right());

                rangeIdx++;
            }

            //  write the record to the output stream.
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        }
    }

    private int writeCONDFMT(int sheetIndex, DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        //  Returns -1 if the format was written, or the ID of the format if
        //  none of its areas survived the data movements and it was dropped.
        int deletionID = -1;
        int recordType = mXLSInputBuffer.getBufferedRecType();
        int rt = 0;
        int grbitFrt = 0;
        CellRange range12 = null;
        CellRange range = new CellRange();
        int origSheetIndex = mSheetIndexMap.elementAt(sheetIndex);
        int areaCount = 0;


        //  read the extra header of the 12 version of the record
        if (recordType == 2169) {
            rt = sourceRecBuffer.readUnsignedShort();
            grbitFrt = sourceRecBuffer.readUnsignedShort();

            range12 = new CellRange();
            range12.rowAnchor = sourceRecBuffer.readUnsignedShort();
            range12.rowExtension = sourceRecBuffer.readUnsignedShort() - range12.rowAnchor;
            range12.columnAnchor = sourceRecBuffer.readUnsignedShort();
            range12.columnExtension = sourceRecBuffer.readUnsignedShort() - range12.columnAnchor;
            //  adjust range.  The result of the adjustment is ignored here.
            ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range12, mDataMovements);
        }

        int formatCount = sourceRecBuffer.readUnsignedShort();
        int grbit = sourceRecBuffer.readUnsignedShort();
        range.rowAnchor = sourceRecBuffer.readUnsignedShort();
        range.rowExtension = sourceRecBuffer.readUnsignedShort() - range.rowAnchor;
        range.columnAnchor = sourceRecBuffer.readUnsignedShort();
        range.columnExtension = sourceRecBuffer.readUnsignedShort() - range.columnAnchor;
        //  adjust range.  The format is only written if the adjustment succeeds.
        if (ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range, mDataMovements)) {
            //  write out the record info
            destRecBuffer.setPosition(0);
            //  recordType.
            destRecBuffer.writeShort(recordType);
            //  total length of the record.
            destRecBuffer.writeShort(0);
            if (recordType == 2169) {
                destRecBuffer.writeShort(rt);
                destRecBuffer.writeShort(grbitFrt);
                destRecBuffer.writeShort(range12.top());
                destRecBuffer.writeShort(range12.bottom());
                destRecBuffer.writeShort(range12.left());
                destRecBuffer.writeShort(range12.right());
            }
            //  count of conditions.
            destRecBuffer.writeShort(formatCount);
            //  options.
            destRecBuffer.writeShort(grbit);
            //  range containing this condition.
            destRecBuffer.writeShort(range.top());
            destRecBuffer.writeShort(range.bottom());
            destRecBuffer.writeShort(range.left());
            destRecBuffer.writeShort(range.right());


            //  read in the remaining data from the buffer
            //  read the count of areas
            areaCount = sourceRecBuffer.readUnsignedShort();
            //  placeholder for the count of areas
            destRecBuffer.writeShort(0);

            //  start reading in and writing out the areas
            for (int i = 0; i < areaCount; i++) {
                //  read in the area
                range.rowAnchor = sourceRecBuffer.readUnsignedShort();
                range.rowExtension = sourceRecBuffer.readUnsignedShort() - range.rowAnchor;
                range.columnAnchor = sourceRecBuffer.readUnsignedShort();
                range.columnExtension = sourceRecBuffer.readUnsignedShort() - range.columnAnchor;

                if (ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range, mDataMovements)) {
                    //  write the area out
                    destRecBuffer.writeShort(range.top());
                    destRecBuffer.writeShort(range.bottom());
                    destRecBuffer.writeShort(range.left());
                    destRecBuffer.writeShort(range.right());
                } else {
                    //  the area could not be adjusted, so it is dropped
                    areaCount--;
                    // Dropping an area lowers both the count and the index, so the next pass reads
                    // the following source area while areaCount ends as the number kept. With 3
                    // areas and the first dropped, all 3 are still read and areaCount ends at 2.
                    i--;
                }
            }
        }

        // This is also reached with areaCount 0 when the main range failed to adjust, because the
        // area list was then never read.
        if (areaCount > 0) {
            //  given that the areas are valid, then finish up the record and write it out
            int recordLen = destRecBuffer.getPosition() - 4;
            destRecBuffer.setPosition(2);
            destRecBuffer.writeShort(recordLen);
            //  write the count of areas
            destRecBuffer.setPosition(recordLen + 4 - ((areaCount * 8) + 2));
            destRecBuffer.writeShort(areaCount);
            //  restore the buffer position
            destRecBuffer.setPosition(recordLen + 4);
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        } else {
            //  discard the rest of the records for this format rule.
            int followupRecordType;

            if (recordType == 2169)
                followupRecordType = 2170;
            else
                followupRecordType = 433;

            // At most formatCount follow-up rule records belong to the dropped format. The first
            // record of another type is rewound so the caller still processes it.
            for (int i = 0; i < formatCount; i++) {
                mXLSInputBuffer.bufferNextRec();

                if (mXLSInputBuffer.getBufferedRecType() != followupRecordType) {
                    mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
                    break;
                }
            }

            // The caller collects these IDs so that writeCFEX can drop the matching records.
            deletionID = grbit >> 1;
        }

        return deletionID;
    }

    private void writeCFEX(IntVector deletedFormats, DDataBuffer sourceRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int fIsCF12;
        int nID;

        //  skip to the part with the ID
        sourceRecBuffer.skipBytes(12);
        //  read the header information.
        fIsCF12     = sourceRecBuffer.readInt();
        nID         = sourceRecBuffer.readUnsignedShort();

        if (deletedFormats.indexOf(nID) != -1) {
            //  if there are formulas, they need to be burned along with this record.
            if (fIsCF12 != 0) {
                // A negative count is treated as a single follow-up record.
                if (fIsCF12 < 0)
                    fIsCF12 = 1;

                // Follow-up records of type 2170 belong to the dropped format and are skipped too.
                // The first record of another type is rewound so it is processed normally.
                for (int i = 0; i < fIsCF12; i++) {
                    mXLSInputBuffer.bufferNextRec();

                    if (mXLSInputBuffer.getBufferedRecType() != 2170) {
                        mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getBufferedRecStart());
                        break;
                    }
                }
            }
        } else {
            //  the format is kept, so copy the record unchanged
            transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
        }
    }

    private void writeProtectionFEATHEADR(Sheet sheet, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int grbit = 0;
        // Only the low 28 bits are looked at, with bit 0 cleared. A value of 6 therefore also
        // matches when bit 0 or any of the top 4 bits was set.
        int currentFlags = (sheet.protectionFlags & 0x0FFFFFFF) & (~1);   //  ignore bit 0.

        //  no record is written when only the flags 2 and 4 are set
        if (currentFlags != 6) {
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(2151);                     //  shared feature header.
            // 0x0017 is 23, the byte count of the fields written after the 4-byte header,
            // including the 4-byte grbit.
            destRecBuffer.writeShort(0x0017);                   //  record length
            destRecBuffer.writeShort(2151);                     //  isf
            destRecBuffer.writeShort(0);
            destRecBuffer.writeInt(0);                          //  reserved, must be zero
            destRecBuffer.writeInt(0);                          //  must be zero
            destRecBuffer.writeShort(2);                        //  enhanced protection
            destRecBuffer.writeByte(0x01);
            destRecBuffer.writeInt(0xFFFFFFFF);                 //  must be FFFFFFFF

            //  write the rgbHdrData
            if ((currentFlags & 0x4000) != 0)
                grbit |= 0x00000001;      //  allow editing objects

            if ((currentFlags & 0x8000) != 0)
                grbit |= 0x00000002;      //  allow editing scenarios

            if ((currentFlags & 0x8) != 0)
                grbit |= 0x00000004;      //  allow fmt cells

            if ((currentFlags & 0x10) != 0)
                grbit |= 0x00000008;      //  allow fmt col

            if ((currentFlags & 0x20) != 0)
                grbit |= 0x00000010;      //  allow fmt row

            if ((currentFlags & 0x40) != 0)
                grbit |= 0x00000020;      //  allow insert col

            if ((currentFlags & 0x80) != 0)
                grbit |= 0x00000040;      //  allow insert row

            if ((currentFlags & 0x100) != 0)
                grbit |= 0x00000080;      //  allow insert hyperlink

            if ((currentFlags & 0x200) != 0)
                grbit |= 0x00000100;      //  allow delete col

            if ((currentFlags & 0x400) != 0)
                grbit |= 0x00000200;      //  allow delete row

            if ((currentFlags & 0x2) != 0)
                grbit |= 0x00000400;      //  allow select locked cells

            if ((currentFlags & 0x800) != 0)
                grbit |= 0x00000800;      //  allow sort

            if ((currentFlags & 0x1000) != 0)
                grbit |= 0x00001000;      //  allow autofilter

            if ((currentFlags & 0x2000) != 0)
                grbit |= 0x00002000;      //  allow pivottables

            if ((currentFlags & 0x4) != 0)
                grbit |= 0x00004000;      //  allow select unlocked cells

            //  write out the protection bits
            destRecBuffer.writeInt(grbit);
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
        }
    }

    private int writeStringToCurrentRec(DDataBuffer destRecBuffer, boolean max255, char[] string) {
        int charCount = string.length;
        int result;
        int stringFlags = 0;
        int i;

        // Only the 1-byte count form truncates, at 255 characters. The 2-byte form writes every
        // character.
        if (max255) {
            charCount = Math.min(255, charCount);
            destRecBuffer.writeByte(charCount);
        } else {
            destRecBuffer.writeShort(charCount);
        }

        //  determine if there is a reason for a double-byte string
        for (i = 0; i < charCount; i++) {
            // A single character above 0xFF makes the whole string double-byte.
            if ((string[i] & 0xFF00) != 0) {
                stringFlags |= 0x01;
                break;
            }
        }

        //  write the string flags
        destRecBuffer.writeByte(stringFlags);

        //  write the string to the buffer
        if ((stringFlags & 0x01) != 0) {
            for (i = 0; i < charCount; i++) {
                destRecBuffer.writeChar(string[i]);
            }
        } else {
            for (i = 0; i < charCount; i++) {
                destRecBuffer.writeByte(string[i]);
            }
        }

        //  make sure that the record didn't overrun our stream.
        if (destRecBuffer.getPosition() >= 8228) {
            throw new SheetToGoException("String overruns current record in writesStringToCurrentRec()");
        }

        //  number of bytes written for the string.
        result = (max255 ? 1 : 2) + 1;

        if (stringFlags == 0)
            result += charCount;
        else
            result += charCount * 2;

        return result;
    }

    private void writeStringToRec(DDataBuffer destRecBuffer, final int maxRecDataSize, boolean max255, String string, boolean writeRec, IntVector stringOffsets, IntVector recordLimits, XLSOutputBuffer outputBuffer) throws IOException {
        int charCount = string.length();
        int charsThisRec;
        int charsWritten = 0;
        int minimumInitialSize;
        int stringFlags = 0;
        int stringStartPos;
        int i;
        int recSizeToWrite;

        if (max255) {
            charCount = Math.min(charCount, 255);
        }

        // This is the count field (1 or 2 bytes) plus the flags byte. The first character's width
        // is added below, so the header and at least one character always land in the same record.
        minimumInitialSize = (max255 ? 2 : 3);

        if (charCount > 0) {
            minimumInitialSize += (string.charAt(0) > 0xFF ? 2 : 1);
        }

        if (maxRecDataSize < minimumInitialSize) {
            throw new SheetToGoException("Invalid record size in appendStringToRec()");
        }

        //  start a CONTINUE record if the string header does not fit
        if ((destRecBuffer.getPosition() + minimumInitialSize) > (maxRecDataSize + 4)) {
            outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
            destRecBuffer.setPosition(0);
            destRecBuffer.writeShort(60);
            destRecBuffer.writeShort(0);

            if (recordLimits != null) {
                // The last limit becomes the end of the record just flushed, and a new limit is
                // opened at the data start of the CONTINUE record, 4 bytes past the stream size.
                recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
                recordLimits.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
            }
        }


        if (stringOffsets != null) {
            // This offset is absolute: the bytes already in the stream plus the string header's
            // position in this record.
            stringOffsets.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
        }

        if (max255) {
            destRecBuffer.writeByte(charCount);
        } else {
            destRecBuffer.writeShort(charCount);
        }

        destRecBuffer.writeByte(stringFlags);

        while (charsWritten < charCount) {
            stringStartPos = destRecBuffer.getPosition();

            if (charsWritten < charCount) {
                //  switch to double-byte if a wide char falls into this record
                for (i = 0; (((charsWritten + i) < charCount) && ((destRecBuffer.getPosition() + i) < (maxRecDataSize + 4))); i++) {
                    if (string.charAt(charsWritten + i) > 0xFF)
                    {
                        stringFlags |= 0x01;
                        // The flags byte is always the last byte written before this loop, both
                        // after the string header and at the start of a CONTINUE record. Stepping
                        // back one byte rewrites it in place.
                        destRecBuffer.setPosition(destRecBuffer.getPosition() - 1);
                        destRecBuffer.writeByte(stringFlags);
                        break;
                    }
                }

                // This is the room left in bytes, halved for double-byte text. With 10 bytes left,
                // that allows 10 single-byte or 5 double-byte characters.
                charsThisRec = (maxRecDataSize + 4) - destRecBuffer.getPosition();

                if ((stringFlags & 0x01) != 0) {
                    charsThisRec >>= 1;     // divide by 2
                }

                charsThisRec = Math.min(charCount - charsWritten, charsThisRec);

                if ((stringFlags & 0x01) != 0) {
                    for (i = 0; i < charsThisRec; i++) {
                        destRecBuffer.writeShort(string.charAt(charsWritten++));
                    }
                } else {
                    for (i = 0; i < charsThisRec; i++)
                        destRecBuffer.writeByte(string.charAt(charsWritten++) & 0xFF);
                }
            }

            // This happens when the room left is too small for one character, such as 1 byte left
            // for double-byte text.
            if (destRecBuffer.getPosition() == stringStartPos) {
                //  infinite loop detection
                throw new SheetToGoException("Infinite loop detected in appendStringToRec()");
            }

            if (charsWritten < charCount)   //  more to write
            {
                recSizeToWrite = destRecBuffer.getPosition();
                destRecBuffer.setPosition(2);
                destRecBuffer.writeShort(recSizeToWrite - 4);
                outputBuffer.write(destRecBuffer.getArray(), 0, recSizeToWrite);

                destRecBuffer.setPosition(0);
                destRecBuffer.writeShort(60);
                destRecBuffer.writeShort(0);

                if (recordLimits != null) {
                    recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
                    recordLimits.addElement(outputBuffer.getStreamSize() + destRecBuffer.getPosition());
                }

                // Each CONTINUE segment starts with its own flags byte and begins single-byte. The
                // scan above widens it again if needed.
                stringFlags = 0;
                destRecBuffer.writeByte(stringFlags);

                //  mark the string as split across records
                if (stringOffsets != null) {
                    // The top bit of the string's offset marks a string that is split across
                    // records.
                    stringOffsets.setElementAt(stringOffsets.elementAt(stringOffsets.size() - 1) | 0x80000000, stringOffsets.size() - 1);
                }
            }
        }

        recSizeToWrite = destRecBuffer.getPosition();
        destRecBuffer.setPosition(2);
        destRecBuffer.writeShort(recSizeToWrite - 4);
        // Unless writeRec is set, the record stays in the buffer with its length filled in, so the
        // caller can append to it.
        destRecBuffer.setPosition(recSizeToWrite);

        if (writeRec) {
            outputBuffer.write(destRecBuffer.getArray(), 0, recSizeToWrite);
            destRecBuffer.setPosition(0);

            if (recordLimits != null) {
                recordLimits.setElementAt(outputBuffer.getStreamSize(), recordLimits.size() - 1);
            }
        }
    }

    private boolean writeChartAI(int sheetIndex, byte[][] chartFormulas, int chartFormulaIndex, DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
        int cceSource;
        byte[] newFormula;
        boolean hasFormula;

        //  write the record header.
        destRecBuffer.setPosition(0);
        destRecBuffer.writeShort(4177);
        // The length is written as a placeholder here and patched once the record size is known.
        destRecBuffer.writeShort(-1);

        //  copy the fields before the linked formula
        destRecBuffer.writeByte(sourceRecBuffer.readByte());
        destRecBuffer.writeByte(sourceRecBuffer.readByte());
        destRecBuffer.writeShort(sourceRecBuffer.readShort());
        destRecBuffer.writeShort(sourceRecBuffer.readShort());


        //  write the formula (and formula data, if any) from the chartFormulas passed in
        cceSource = sourceRecBuffer.readUnsignedShort();

        // With no replacement formulas at all, even an existing source formula is not copied and
        // the result is false.
        if (cceSource != 0 && chartFormulas.length > 0) {
            newFormula = chartFormulas[chartFormulaIndex];

            //  no new formula for this entry
            if (newFormula == null) {
                //  copy the original formula
                destRecBuffer.writeShort(cceSource);

                for (int i = 0; i < cceSource; i++)
                    destRecBuffer.writeByte(sourceRecBuffer.readByte());
            } else {
                writeFormula(sheetIndex, 0, 0, newFormula, false, destRecBuffer);
            }

            hasFormula = true;
        } else {
            //  no formula, nothing got written
            destRecBuffer.writeShort(0);
            hasFormula = false;
        }

        //  write the record to the output stream.
        int recSize = destRecBuffer.getPosition();
        destRecBuffer.setPosition(2);
        destRecBuffer.writeShort(recSize - 4);

        outputBuffer.write(destRecBuffer.getArray(), 0, recSize);

        // True only when a formula was written into the record.
        return hasFormula;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //    Drawing Class Helper Functions
    //////////////////////////////////////////////////////////////////////////////////////

    private void applyDrawingEdits(SheetToGoFile stgFile) {
        int numSheets = stgFile.mSheets.length;
        int numDrawings = mXLSFileMap.drawings.length;
        XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;

        //  If there is no drawing group but a sheet has notes,
        //  create the drawing group.
        int s;

        // A drawing group is created only when some sheet has notes. A file with no group and no
        // notes gets no drawing edits.
        if (drawingGroup == null) {
            for (s = 0; s < numSheets; s++) {
                if (stgFile.mSheets[s].noteCellRefs.length != 0) {
                    break;
                }
            }
            if (s < numSheets) {
                drawingGroup = createDrawingGroup();
            }
        }

        if (drawingGroup != null) {
            //  Apply edits to each sheet in the STG file...
            for (s = 0; s < numSheets; s++) {
                applyDrawingEditsToSheet(drawingGroup, stgFile, s);
            }

            //  Drawings of deleted sheets are deleted.
            for (int d = numDrawings - 1; d >= 0; d--) {
                if (mXLSFileMap.drawings[d].getIsSheetDeleted()) {
                    deleteDrawing(drawingGroup, mXLSFileMap.drawings[d]);
                }
            }

            //  Process the drawing group records within the drawing group object.
            drawingGroup.prepareForWrite();
        }

        //  Sort the array of note refs.
        sortSTGNoteRefsById(stgFile);
    }

    private XLSDrawing applyDrawingEditsToSheet(XLSDrawingGroup groupDrawing, SheetToGoFile stgFile, int sheetIndex) {
        int sheetId = mXLSFileMap.sheetIds[sheetIndex];
        int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
        int rawNoteDrawingSize = XLSFileData.MSODRAWING_NOTE_SIZE - 8;
        int o;
        XLSDrawing drawing = getSheetDrawing(sheetId);

        //  If there is no drawing for this sheet and this sheet has notes in it,
        //  create a drawing for the sheet.
        if (drawing == null) {
            // Drawing stays null only when the sheet has no notes, in which case the loop below
            // does not run and never touches it.
            if (stgNoteCount > 0) {
                drawing = createDrawing(groupDrawing, stgFile, sheetIndex);
            }
        }

        //  For every note ref,
        //  Add/Copy or keep the existing note.
        for (int n = 0; n < stgNoteCount; n++) {
            NoteCellRef stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];

            //  If this note is new,
            if (stgNoteRef.objectId == -1) {
                //  Add a new object for this note.
                o = drawing.addObject(25, rawNoteDrawingSize, stgNoteRef.row, stgNoteRef.col);

                //  Create the unique note ref id for this note.
                stgNoteRef.objectId = make_noteRefId(sheetId, o);
            }
            //  Else, if this note was copied,
            else if (isNoteCopied(stgNoteRef, sheetIndex, sheetId, drawing)) {
                //  Copy the object for this note.
                o = noteRefId_to_xlsId(stgNoteRef.objectId);
                XLSDrawing originalXlsDrawing = getSheetDrawing(noteRefId_to_sheetId(stgNoteRef.objectId));
                // copyObject returns an id local to the drawing, which is then combined with this
                // sheet's id.
                stgNoteRef.objectId = drawing.copyObject(originalXlsDrawing, o, 25, rawNoteDrawingSize, stgNoteRef.row, stgNoteRef.col);
                stgNoteRef.objectId = make_noteRefId(sheetId, stgNoteRef.objectId);
            }
            //  Else,
            else {
                //  Keep the existing object.
                drawing.saveObject(noteRefId_to_xlsId(stgNoteRef.objectId));
            }
        }

        if (drawing != null) {
            drawing.prepareForWrite(groupDrawing);
        }

        return drawing;
    }

    private void finalizeDrawingEdits(SheetToGoFile stgFile) {
        XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;
        int numDrawings = mXLSFileMap.drawings.length;
        int d;

        // The group finishes writing before the per-sheet drawings.
        if (drawingGroup != null) {
            drawingGroup.finishWrite();
        }

        //  Finish writing out each drawing, except for drawings of deleted sheets.
        for (d = 0; d < numDrawings; d++) {
            XLSDrawing drawing = mXLSFileMap.drawings[d];

            if (!drawing.getIsSheetDeleted()) {
                drawing.finishWrite();
            }
        }

        //  Sort the array of note refs.
        sortSTGNoteRefsByLocation(stgFile);
    }

    //  Determine whether an STG note has been copied.
    //  It has been copied if it was copied from a different sheet or it was copied from a different cell.

    private boolean isNoteCopied(NoteCellRef stgNoteRef, int sheetIndex, int sheetId, XLSDrawing xlsDrawing) {
        boolean result;
        int originalSheet;
        int originalRow;
        int originalColumn;

        //  If the object reference id does not match our sheet id, then the object was moved or copied...
        if (sheetId != noteRefId_to_sheetId(stgNoteRef.objectId)) {
            result = true;
        } else {
            //  Recover the original row and col from the original note.
            originalSheet = mSheetIndexMap.elementAt(sheetIndex);
            originalRow = xlsDrawing.getObjectNoteRecRow(noteRefId_to_xlsId(stgNoteRef.objectId));
            originalColumn = xlsDrawing.getObjectNoteRecColumn(noteRefId_to_xlsId(stgNoteRef.objectId));

            //  Result is false only if the adjusted original row and column match the present row and column.
            result = stgNoteRef.row != ExcelUtils.adjustRowForDataMovements(originalSheet, originalRow, mDataMovements) ||
                    stgNoteRef.col != ExcelUtils.adjustColumnForDataMovements(originalSheet, originalColumn, mDataMovements);
        }
        return result;
    }

    //  Sort an STG file's noteCellRefs in objectId order.

    private void sortSTGNoteRefsById(SheetToGoFile stgFile) {
        int sheetCount = stgFile.mSheets.length;
        int s;

        //  for each sheet,
        for (s = 0; s < sheetCount; s++) {
            //  Sort the note refs on the sheet by id.
            if (stgFile.mSheets[s].noteCellRefs.length > 0) {
                Arrays.sort(stgFile.mSheets[s].noteCellRefs, mNoteRefIdComparator);
            }
        }
    }
}
