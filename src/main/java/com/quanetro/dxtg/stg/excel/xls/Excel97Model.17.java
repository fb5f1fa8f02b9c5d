package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.OLEDirectoryEntry;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;

public class Excel97Model implements ExcelModel, ExcelConstants {
        /**
         * Used both to create note fonts and to recognise them, so both stay in step.
         */
        private static String NOTE_FONT = "Tahoma"; //the font used for notes
        
        private OLEFile mOLEFile;
        private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer(); //main input buffer..

        private XLSFileMap mXLSFileMap = new XLSFileMap(); //information on original file structure
        private NoteCellRef mNoteRefComparator = new NoteCellRef();
        
        private boolean mEncryptionEnabled = false;
        private XLSEncryption mXLSEncryption = null;
        
        private static class NoteRefIdComparator implements Comparator
        {
                public int compare (Object obj1, Object obj2)
                {
                        NoteCellRef ref1 = (NoteCellRef)obj1;
                        NoteCellRef ref2 = (NoteCellRef)obj2;
                        
                        // Comparisons are used instead of subtraction, so ordering stays correct
                        // for object ids of any sign or size. The order is ascending.
                        return ((ref1.objectId < ref2.objectId) ? -1 : ((ref1.objectId > ref2.objectId) ? 1 : 0));
                }
        }
        

        /*
         * Sheets & Notes
         **/
        
        //sorts the STG note refs of each sheet by their cell location
        private void sortSTGNoteRefsByLocation (SheetToGoFile stgFile)
        {
                for (int s = 0; s < stgFile.mSheets.length; s++)
                {
                        // Empty note arrays are skipped. Each sheet's array is sorted in place.
                        if (stgFile.mSheets[s].noteCellRefs.length > 0)
                                Arrays.sort (stgFile.mSheets[s].noteCellRefs, mNoteRefComparator);
                }
        }
        
        private XLSDrawing getSheetDrawing (int sheetId)
        {
                int drawing;
                int nDrawings = mXLSFileMap.drawings.length;
                
                // Linear search. Returns the first drawing with this sheet id, or null if there is
                // none.
                for (drawing = 0; drawing < nDrawings; ++drawing)
                {
                        if (mXLSFileMap.drawings[drawing].getSheetId () == sheetId)
                                return mXLSFileMap.drawings[drawing]; //found the drawing for this sheet..
                }
                
                return null;
        }
        
        /**
         * Creates a new XLSDrawingGroup default object to save notes into XLS files.
         */
        private XLSDrawingGroup createDrawingGroup ()
        {
        	DDataBuffer finalRecData = new DDataBuffer(false);
                XLSDrawingGroup drawingGroup = new XLSDrawingGroup();

                //use a prebuilt drawing group to start with:
                finalRecData.setData (XLSFileData.MSODRAWINGGROUP, XLSFileData.MSODRAWINGGROUP.length);
                // The prebuilt data starts with a 4-byte header, so the parsed length is the total
                // minus 4.
                finalRecData.setPosition (4); //skip the record header.
                drawingGroup.parseMSODRAWINGGROUP (finalRecData, finalRecData.getLength() - 4);

                mXLSFileMap.drawingGroup = drawingGroup;
                
                return drawingGroup;
        }
        
        /**
         * Creates a new XLSDrawing object for the given sheet from a prebuilt
         * drawing, adds it to the drawing group container and to the file map's
         * drawings.
         */
        private XLSDrawing createDrawing (XLSDrawingGroup drawingGroup, SheetToGoFile stgFile, int sheetIndex)
        {
        	DDataBuffer finalRecData = new DDataBuffer(false);
                XLSDrawing drawing = new XLSDrawing();
                Sheet sheet = stgFile.mSheets[sheetIndex];
                // sheetIds is indexed in parallel with mSheets.
                int sheetId = mXLSFileMap.sheetIds[sheetIndex];

                //use a prebuilt drawing to start with:
                finalRecData.setData (XLSFileData.MSODRAWING, XLSFileData.MSODRAWING.length);
                finalRecData.setPosition (4); //skip the record header.
                drawing.parseMSODRAWING (finalRecData, finalRecData.getLength() - 4);
                drawing.computeCompatibleShapeLocations (sheet);
                drawing.setSheetId (sheetId);
                
                drawingGroup.addDrawing (drawing);
                //add the prebuilt group shape:
                drawing.addObject (0, XLSFileData.MSODRAWING_GROUPSHAPE.length, 0, 0);
                //add to the sheet drawings:
                mXLSFileMap.drawings = (XLSDrawing[])Arrays.add (mXLSFileMap.drawings, drawing, true); 
                
                return drawing;
        }

        private void deleteDrawing (XLSDrawingGroup drawingGroup, XLSDrawing drawing)
        {
                // Removes from the group and the file map together, matching what createDrawing
                // added.
                drawingGroup.removeDrawing (drawing); //update XLSDrawingGroup
                mXLSFileMap.drawings = (XLSDrawing[])Arrays.remove (mXLSFileMap.drawings, drawing, true);
        }

        //the note ref id that is used in STG is built from the sheet ID (high 16 bits)
        //and the XLS ID (low 16 bits)..
        private int make_noteRefId (int sheetId, int xlsObjId) {
                // xlsObjId must fit in 16 bits, or it spills into the sheet bits. Sheet 2 with
                // object 5 gives 0x00020005.
                return sheetId << 16 | xlsObjId;
        }
        
        private int noteRefId_to_xlsId (int noteRefId) {
                // Keeps the low 16 bits, so 0x00020005 gives 5.
                return (noteRefId & 0xFFFF);
        }

        private int noteRefId_to_sheetId (int noteRefId) {
                // >> keeps the sign, so this only returns the original sheetId while that id is
                // below 0x8000.
                return (noteRefId >> 16);
        }
        
        /**
         * The NOTE and TXO records reference a FONT record for the author, and body.
         * If notes are to be added and the author or body font is missing, the
         * missing font formats are created here ahead of time.
         */
        private void createRequiredSTGFonts (SheetToGoFile stgFile)
        {
                // Bits 0x10 and 0x20 of bookRecFlags record that the author and body fonts exist.
                // Fonts are added only if notes are to be saved.
                boolean haveNotesToAdd = (mXLSFileMap.commentStringCount > 0);
                boolean needAuthorFont = ((mXLSFileMap.bookRecFlags & 0x10) == 0);
                boolean needBodyFont = ((mXLSFileMap.bookRecFlags & 0x20) == 0);

                if (haveNotesToAdd && (needAuthorFont || needBodyFont))
                {
                        FontFormat fontFormat = new FontFormat();
                        
                        fontFormat.parentFormatIndex = 0;
                        // The height, face and NOTE_FONT must stay equal to what
                        // isDefaultNoteAuthorFont and isDefaultNoteBodyFont test, or
                        // getDefaultNote*Font will not find the fonts made here.
                        fontFormat.height = 160;

                        fontFormat.familyIndex = ExcelUtils.storeFontFamily (stgFile, 0, 0, -1, NOTE_FONT);
                        // The body font is appended before the author font, so when both are made
                        // the body sits at count-2 and the author at count-1.
                        if (needBodyFont)
                        {
                                stgFile.mFontFormatCount++;
                                // The count is raised first, so the array grows as soon as the new
                                // slot would fall past its end.
                                if (stgFile.mFontFormatCount > stgFile.mFontFormats.length)
                                        stgFile.mFontFormats = STGMemUtils.expandArray (stgFile.mFontFormats);
                                stgFile.mFontFormats[stgFile.mFontFormatCount-1] = fontFormat;
                        }
                        if (needAuthorFont)
                        {
                                FontFormat authorFormat = new FontFormat();

                                authorFormat.copy (fontFormat);
                                authorFormat.faceFlags = 1; //bold
                                stgFile.mFontFormatCount++;
                                if (stgFile.mFontFormatCount > stgFile.mFontFormats.length)
                                        stgFile.mFontFormats = STGMemUtils.expandArray (stgFile.mFontFormats);
                                stgFile.mFontFormats[stgFile.mFontFormatCount-1] = authorFormat;
                        }
                        // Both bits are set afterwards, so a second call adds no duplicate fonts.
                        mXLSFileMap.bookRecFlags |= 0x10; //already created here..
                        mXLSFileMap.bookRecFlags |= 0x20;
                }
        }
        
        private int getDefaultNoteAuthorFont (SheetToGoFile stgFile)
        {
                // Returns the first matching format index, or -1. Every familyIndex must be a
                // valid index into mFontFamilies.
                for (int f = 0; f < stgFile.mFontFormatCount; f++)
                {
                        if (isDefaultNoteAuthorFont (stgFile.mFontFamilies[stgFile.mFontFormats[f].familyIndex].name, 
                                                     stgFile.mFontFormats[f]))
                                return f;
                }
                
                return -1;
        }

        private int getDefaultNoteBodyFont (SheetToGoFile stgFile)
        {
                for (int f = 0; f < stgFile.mFontFormatCount; f++)
                {
                        if (isDefaultNoteBodyFont (stgFile.mFontFamilies[stgFile.mFontFormats[f].familyIndex].name, 
                                                   stgFile.mFontFormats[f]))
                                return f;
                }
                
                return -1;
        }

        private boolean isDefaultNoteAuthorFont (String fontName, FontFormat font)
        {
                return (fontName.equals (NOTE_FONT) && font.height == 160 && font.faceFlags == 1); //hard-coded bold font
        }
        
        private boolean isDefaultNoteBodyFont (String fontName, FontFormat font)
        {
                return (fontName.equals (NOTE_FONT) && font.height == 160 && font.faceFlags == 0); //hard-coded font
        }

        private static class ChartText
        {
                /**
                 * Fields still equal to this value were never set by parseText. A field that
                 * really holds this value cannot be told apart from an unset one.
                 */
                public static final int NOT_DEFINED = 0xBA5EBA11; 
                
                int horzAlign;
                int vertAlign;
                int backType;
                int textClr;
                int xPos;
                int yPos;
                int dx;
                int dy;
                int grbit;
                int icvText;
                int grbit2;
                int trot;
                
                int lineColor;
                int lineWeight;
                int linePattern;
                int areaBack;
                int areaFore;
                
                boolean fAutoColor;
                boolean fShowKey;
                boolean fShowValue;
                boolean fVert;
                boolean fAutoText;
                boolean fGenerated;
                boolean fDeleted;
                boolean fAutoMode;
                int rot;
                
                boolean fShLabPct;
                boolean fShowPct;
                boolean fShowBubbleSizes;
                boolean fShowLabel;
                int dlp;
        
                String text;
                
                int defaultTextID;
                boolean customNumFormat;
                int ifmt;
                
                boolean hasLine;
                boolean hasArea;
                
                public ChartText ()
                {
                        horzAlign = NOT_DEFINED;
                        vertAlign = NOT_DEFINED;
                        backType = NOT_DEFINED;
                        textClr = NOT_DEFINED;
                        xPos = NOT_DEFINED;
                        yPos = NOT_DEFINED;
                        dx = NOT_DEFINED;
                        dy = NOT_DEFINED;
                        grbit = NOT_DEFINED;
                        icvText = NOT_DEFINED;
                        grbit2 = NOT_DEFINED;
                        trot = NOT_DEFINED;
                        
                        fAutoColor = false;
                        fShowKey = false;
                        fShowValue = false;
                        fVert = false;
                        fAutoText = false;
                        fGenerated = false;
                        fDeleted = false;
                        fAutoMode = false;
                        rot = 0;
                        
                        fShLabPct = false;
                        fShowPct = false;
                        fShowBubbleSizes = false;
                        fShowLabel = false;
                        dlp = 0;
                        
                        text = null;
                        
                        defaultTextID = -1;
                        customNumFormat = false;
                        ifmt = -1; 
                        
                        hasLine = false;
                        hasArea = false;
                }
                
                public void parseText (DDataBuffer recBuffer)
                {
                        // The read order must match the record layout. These reads use exactly 32
                        // bytes: 1+1+2+4+16+2+2+2+2.
                        horzAlign = recBuffer.readUnsignedByte ();
                        vertAlign = recBuffer.readUnsignedByte ();
                        
                        backType = recBuffer.readUnsignedShort ();
                        textClr = recBuffer.readInt ();
                        // Swaps the low and high bytes and drops the top byte. 0x00112233 becomes
                        // 0x00332211.
                        textClr = ((textClr & 0xFF) << 16) | (textClr & 0xFF00) | ((textClr & 0xFF0000) >> 16); //BGR -> RGB
                        xPos = recBuffer.readInt ();
                        yPos = recBuffer.readInt ();
                        dx = recBuffer.readInt ();
                        dy = recBuffer.readInt ();
                        
                        grbit = recBuffer.readUnsignedShort ();
                        icvText = recBuffer.readUnsignedShort ();
                        grbit2 = recBuffer.readUnsignedShort ();
                        trot = recBuffer.readShort ();
                        
                        fAutoColor = (grbit & 0x0001) != 0;
                        fShowKey =   (grbit & 0x0002) != 0;
                        fShowValue = (grbit & 0x0004) != 0;
                        fVert =      (grbit & 0x0008) != 0;
                        fAutoText =  (grbit & 0x0010) != 0;
                        fGenerated = (grbit & 0x0020) != 0;
                        fDeleted =   (grbit & 0x0040) != 0;
                        fAutoMode =  (grbit & 0x0080) != 0; 
                        
                        // Bits 8 to 10, so rot is 0 to 7. For example, grbit 0x0300 gives 3.
                        rot = (grbit & 0x0700) >> 8;
                        fShLabPct =        (grbit & 0x0800) != 0;
                        fShowPct =         (grbit & 0x1000) != 0;
                        fShowBubbleSizes = (grbit & 0x2000) != 0;
                        fShowLabel =       (grbit & 0x4000) != 0;
                        // The low four bits, so dlp is 0 to 15.
                        dlp = (grbit2 & 0x000F);
                }
        }
        
        private boolean recBetween (int rec, int startIx, int stopIx, int secType)
        {
                int orderedRecs[];
                if (secType == 0) //workbook section
                        orderedRecs = XLS_WORKBOOK_REC_ORDER;
                else
                        orderedRecs = XLS_WORKSHEET_REC_ORDER;

                // Both ends are included. secType 0 picks the workbook order and any other value
                // picks the worksheet order. startIx and stopIx must lie inside that table.
                for (int i = startIx; i <= stopIx; i++)
                {
                        if (orderedRecs[i] == rec)
                                return true;
                }
                
                return false;
        }
        
        private void transferUntilEOF (DDataBuffer firstRecData, XLSOutputBuffer outOB) throws IOException
        {
                int nextRec = 0;
                // The + 4 adds the record header to the body size.
                transferBufferedRec (firstRecData, mXLSInputBuffer.getBufferedRecSize () + 4, outOB);
                // nextRec starts at 0, so at least one more record is read even if the first
                // record was itself EOF. The EOF record is copied before the loop stops on type
                // 10.
                while (nextRec != 10) //EOF record
                {
                        DDataBuffer recData = mXLSInputBuffer.bufferNextRec ();
                        nextRec = mXLSInputBuffer.getBufferedRecType ();
                        
                        int recSize = mXLSInputBuffer.getBufferedRecSize () + 4;
                        transferBufferedRec (recData, recSize, outOB);
                }
        }

        private void transferBufferedRec (DDataBuffer recData, int recSize, XLSOutputBuffer outOB) throws IOException
        {
                // This is how far the input has moved past the current record's start. Subtracting
                // it from the buffer position rewinds to the header's first byte, which is only
                // correct if both positions advanced together.
                int fileAmtParsed = (mXLSInputBuffer.getFilePosition () - mXLSInputBuffer.getBufferedRecStart());

                if (fileAmtParsed < 0)
                        throw new SheetToGoException ("Negative amount of record parsed in transferBufferedRec()");

                outOB.write (recData.getArray(), (recData.getPosition () - fileAmtParsed), recSize);
        }
        
        private void transferStreamBytes (int sheetIndex, OLEFile dstOLEFile, int startPos, int endPos, byte[] buffer) throws IOException
        {
                int readAmt = 0;
                // Copies the range [startPos, endPos) in chunks of at most buffer.length. It
                // advances by the amount readStream actually returned. Nothing is copied when
                // startPos >= endPos.
                while (startPos < endPos)
                {
                        readAmt = Math.min (buffer.length, endPos - startPos);
                                
                        readAmt = mOLEFile.readStream (sheetIndex, startPos, buffer, 0, readAmt);
                        dstOLEFile.writeStream (buffer, 0, readAmt);
                                        
                        startPos += readAmt;
                }
        }


        //UpdateInfo contains the information read from the input stream
        //that needs to get written back into the output stream.
        private static class UpdateInfo
        {
                //the stream positions and lengths for each BOUNDSHEET record
                //are loaded into boundsheetInfo:
                DDataBuffer boundsheets = new DDataBuffer (false);
                IntVector boundsheetInfo = new IntVector ();
                IntVector boundsheetStreamInfo = new IntVector ();
                
                //the stream positions and key counts for each INDEX record
                //are loaded into indexInfo:
                IntVector sheetOffsets = new IntVector ();
                IntVector indexInfo = new IntVector ();
                IntVector dbcellOffsets = new IntVector ();
                IntVector indexInfoStreamPos = new IntVector ();
        }

        /**
         * The order matters. The OLE file is closed before the raw patch writes and reopened
         * afterwards, so the two handles never hold the file at once. The positions passed to
         * nativeFile.write are used as absolute file offsets.
         */
        private void updateAdjustedWorkbookStreamOffsets (String origFilename, OLEFile origOLEFile, UpdateInfo updateInfo) throws IOException
        {
                //close the file that is being updated while it is written directly:
                origOLEFile.close ();
                
                NativeFile nativeFile = new NativeFile();
                nativeFile.open (origFilename, false);

                //update the sheet positions stored in BOUNDSHEET records
                updateBOUNDSHEETRecords (nativeFile, updateInfo);

                //update the DBCELL offsets stored in INDEX records
                updateINDEXRecords (nativeFile, updateInfo);
                
                nativeFile.close (false);
                
                //re-open the origOLEFile since we're done with the updates..
                origOLEFile.open(origFilename, 0);
        }

        private void updateBOUNDSHEETRecords (NativeFile nativeFile, UpdateInfo updateInfo) throws IOException
        {
                int sheetCount = updateInfo.sheetOffsets.size();
                
                int[] boundsheetInfoArray = updateInfo.boundsheetInfo.getArray();
                int[] sheetOffsetArray = updateInfo.sheetOffsets.getArray();
                byte[] boundsheetsArray = updateInfo.boundsheets.getArray();

                int boundsheetsPos = 0;
                
                // boundsheetInfo holds one (offset, size) pair per sheet, so it must have exactly
                // twice as many entries as sheetOffsets.
                if (sheetCount * 2 != updateInfo.boundsheetInfo.size())
                        throw new SheetToGoException ("Invalid boundsheet count in updateAdjustedWorkbookStreamOffsets()");
                
                int sheet = 0;
                int updateIndex = 0;
                while (sheet < sheetCount)
                {
                        //adjacent BOUNDSHEET records are updated and written as one block:
                        int blockStreamOfs = boundsheetInfoArray[updateIndex];
                        // Read at the same even index as boundsheetInfo. The whole block is
                        // handled with the stream position of its first record.
                        int boundsheetStreamPos = updateInfo.boundsheetStreamInfo.elementAt (updateIndex);
                        int blockSize = 0;
                        int srcBoundsheetsOfs;
                        int boundsheetRecSize;

                        do
                        {
                                srcBoundsheetsOfs = boundsheetInfoArray[updateIndex];
                                boundsheetRecSize = boundsheetInfoArray[updateIndex+1];
                                
                                //store the new sheet position into the record's lbPlyPos field, after the header:
                                MemUtils.writeIntLE (sheetOffsetArray[sheet], boundsheetsArray, boundsheetsPos + blockSize + 4);
                                blockSize += boundsheetRecSize;
                                sheet++;
                                updateIndex += 2;
                        }
                        //loop until the end of the current block is reached:
                        while (sheet < sheetCount && srcBoundsheetsOfs + boundsheetRecSize == boundsheetInfoArray[updateIndex]);

                        // When encryption is on, the patched block goes through mXLSEncryption at
                        // its stream position before it is written. mXLSEncryption must then be
                        // non-null.
                        if (mEncryptionEnabled)
                                mXLSEncryption.decryptRecords (boundsheetStreamPos, boundsheetsArray, boundsheetsPos, blockSize);

                        //write the block...
                        nativeFile.write (blockStreamOfs, boundsheetsArray, boundsheetsPos, blockSize);
                        boundsheetsPos += blockSize;
                }
        }
        
        private void updateINDEXRecords (NativeFile nativeFile, UpdateInfo updateInfo) throws IOException
        {
                int indexCount = updateInfo.indexInfo.size();
                int indexKeyCount;
                
                int[] indexRecInfoArray = updateInfo.indexInfo.getArray(); 
                int[] dbcellRecOffsetArray = updateInfo.dbcellOffsets.getArray();
                
                int indexRecInfoKeyPos;
                int dbcellOfsArrayPos = 0;
                
                DDataBuffer buff = new DDataBuffer (false);

                //update the DBCELL offsets stored in INDEX records:
                for (int i = 0; i < indexCount; i+=2)
                {
                        indexRecInfoKeyPos = indexRecInfoArray[i] + 20; //keys start 20 bytes into the record
                        indexKeyCount = indexRecInfoArray[i+1];

                        //write the new keys into the temp buffer:
                        buff.setPosition (0);
                        for (int k = 0; k < indexKeyCount; k++)
                                buff.writeInt (dbcellRecOffsetArray [k+dbcellOfsArrayPos]);

                        if (mEncryptionEnabled)
                                mXLSEncryption.decryptData (updateInfo.indexInfoStreamPos.elementAt(i/2), buff.getArray(), 0, buff.getLength());

                        //write current INDEX rec key block:
                        nativeFile.write (indexRecInfoKeyPos, buff.getArray(), 0, buff.getPosition());

                        //keep enumerating through offsets array:
                        dbcellOfsArrayPos += indexKeyCount;
                }
        }
        
        
        /**
         * pos may be 0 to length. Inserting 9 at 1 in [1,2,3] gives [1,9,2,3].
         */
        private int[] arrayInsert (int origArray[], int pos, int val)
        {
                int tempArray[];
                int origLength = origArray.length;
                
                tempArray = new int[origLength + 1];

                if (pos > 0)
                        System.arraycopy (origArray, 0, tempArray, 0, pos);
                
                if (pos < origLength)
                        System.arraycopy (origArray, pos, tempArray, pos+1, origLength-pos);
                
                tempArray[pos] = val;
                
                return tempArray;
        }
        
        /**
         * Removing the only element returns null, not an empty array, so callers must handle null.
         * Removing at 1 from [1,2,3] gives [1,3].
         */
        private int[] arrayRemove (int origArray[], int pos)
        {
                int tempArray[];
                int origLength = origArray.length;
                int newLength = origLength-1;
                
                if (newLength == 0)
                        tempArray = null;
                else
                {
                        tempArray = new int[origLength-1];
                        
                        if (pos > 0)
                                System.arraycopy (origArray, 0, tempArray, 0, pos);
                        
                        if ((pos+1) < origLength)
                                System.arraycopy (origArray, (pos+1), tempArray, pos, origLength-(pos+1));
                }
                
                return tempArray;
        }
        
        private void createDefaultDocument (String filename) throws IOException
        {
                int i;
                DDataBuffer dataBuff = new DDataBuffer (false);
                
                OLEFile ole = new OLEFile ();
                OLEDirectoryEntry stream = new OLEDirectoryEntry ();
                int worksheetCount = 3; //number of default worksheets
                int formatRecCount = 8;
                int formatRecsLength;
                int recStart;
                int recEnd;
                int lbPlyPos;
                int boundsheetInsertPtrs[] = new int[worksheetCount];

                ole.open (filename, 1);
                stream.initDefaultRootEntry();
                ole.addDirectoryEntry (stream, false, -1);
                
                stream.initDefaultStreamEntry ("Workbook");
                ole.addDirectoryEntry (stream, false, 0);

                //    write BOF
                ole.writeStream (XLSFileData.BOF_WORKBOOK, 0, XLSFileData.BOF_WORKBOOK.length);
                //    write WINDOW1
                ole.writeStream (XLSFileData.WINDOW1, 0, XLSFileData.WINDOW1.length);
                //    write 1904 flag
                ole.writeStream (XLSFileData.USE_1904, 0, XLSFileData.USE_1904.length);

                //    write FONTs
                ole.writeStream (XLSFileData.FONT_RECS, 0, XLSFileData.FONT_RECS.length);
                
                //    write FORMATs
                //        each record is the record header, the format index
                //        and the format string
                
                int[] fmtIndexes = new int[formatRecCount]; //built-in format ids
                int[] strLocaleIds = new int[formatRecCount]; //indexes into Locale strings table

                fmtIndexes[0] = 5;
                fmtIndexes[1] = 6;
                fmtIndexes[2] = 7;
                fmtIndexes[3] = 8;
                fmtIndexes[4] = 42;
                fmtIndexes[5] = 41;
                fmtIndexes[6] = 44;
                fmtIndexes[7] = 43;
                
                // strLocaleIds[0] is left at its default 0, so the first format uses
                // intrinsicFormats[0].
                strLocaleIds[1] = 1;
                strLocaleIds[2] = 2;
                strLocaleIds[3] = 3;
                strLocaleIds[4] = 16;
                strLocaleIds[5] = 15;
                strLocaleIds[6] = 18;
                strLocaleIds[7] = 17;

                dataBuff.setLength (0);
                
                for (i = 0; i < formatRecCount; i++){
                        dataBuff.writeShort (1054); //FORMAT record
                        
                        // Placeholder size, overwritten once the string length is known.
                        dataBuff.writeShort (-1); //to be written..

                        dataBuff.writeShort (fmtIndexes[i]);
                        
                        int strLen = writeStringToCurrentRec (dataBuff, false, Locale.intrinsicFormats[strLocaleIds[i]]);
                        
                        // writeStringToCurrentRec returns the string's byte count, so stepping
                        // back by strLen + 4 skips the string and the 2-byte format index and
                        // lands on the size field. For a 10-byte string the record is 16 bytes and
                        // the size written is 12.
                        dataBuff.setPosition (dataBuff.getPosition() - strLen - 4);
                        // The size excludes the 4-byte header, so it counts only the format index
                        // and the string.
                        dataBuff.writeShort (strLen + 2); //+2 for the format index field
                        dataBuff.setPosition (dataBuff.getLength());
                }

                formatRecsLength =      dataBuff.getLength();
                
                ole.writeStream (dataBuff.getArray(), 0, dataBuff.getLength());
                
                //    write XFs
                ole.writeStream (XLSFileData.XF_RECS, 0, XLSFileData.XF_RECS.length);
                
                //    write STYLEs
                ole.writeStream (XLSFileData.STYLE_RECS, 0, XLSFileData.STYLE_RECS.length);
                
                //    write BOUNDSHEETs
                //        lbPlyPos must add up: (cumulative)
                //        boundsheet records length
                //        format data records length
                //        workbook records length
                //        length of all previous worksheet data streams
                dataBuff.setLength (0);
                for (i = 0; i < worksheetCount; i++)
                {
                        recStart = dataBuff.getPosition();

                        dataBuff.writeShort (133); //rec type BOUNDSHEET
                        dataBuff.writeShort (-1); //rec size
                        
                        //when building the boundsheet list, we have to reserve 
                        //the byte position for updating in second pass:
                        boundsheetInsertPtrs[i] = dataBuff.getPosition();
                        
                        // Placeholder, filled in by the second pass once all record lengths are
                        // known.
                        dataBuff.writeInt (-1); //pos of sheet lb, fill in next..

                        dataBuff.writeShort (0); //boundsheet visual flags
                        writeStringToCurrentRec (dataBuff, true, Locale.defaultSheetNames[i].toCharArray()); //cch sheet name

                        recEnd = dataBuff.getPosition(); //one past end of rec
                        dataBuff.setPosition (recStart+2); //rewind to write rec data size
                        // The size excludes the 4-byte header.
                        dataBuff.writeShort (recEnd-recStart-4); //write size, not counting REC header
                        dataBuff.setPosition (recEnd); //place back at one past rec end..
                }
                                
                //    patch LBPLYPOS position into boundsheets
                for (i = 0; i < worksheetCount; i++)
                {
                        //compute offset into stream:
                        lbPlyPos = dataBuff.getLength() + //boundsheet records length
                                 formatRecsLength +          //format recs..
                                 XLSFileData.WORKBOOK_RECS_LENGTH + //other workbook recs
                                 XLSFileData.WORKSHEET_RECS_LENGTH * i; //previous worksheet recs..
                        
                        //set BOUNDSHEET lbPlyPos byte offset:
                        dataBuff.setPosition (boundsheetInsertPtrs[i]);
                        dataBuff.writeInt (lbPlyPos);
                }
                ole.writeStream (dataBuff.getArray(), 0, dataBuff.getLength()); //write boundsheet stream data
                
                //    write EOF
                ole.writeStream (XLSFileData.EOF_WORKBOOK, 0, XLSFileData.EOF_WORKBOOK.length);
                
                // Each worksheet must be written with exactly these records in this order,
                // matching the length assumed by WORKSHEET_RECS_LENGTH.
                for (i = 0; i < worksheetCount; i++){
                        //create empty worksheet streams
                        //  write BOF
                        ole.writeStream (XLSFileData.BOF_WORKSHEET, 0, XLSFileData.BOF_WORKSHEET.length);
                        
                        //  write DEFAULTROWHEIGHT
                        ole.writeStream (XLSFileData.DEFAULTROWHEIGHT, 0, XLSFileData.DEFAULTROWHEIGHT.length);
                        
                        //  write DEFCOLWIDTH
                        ole.writeStream (XLSFileData.DEFCOLWIDTH, 0, XLSFileData.DEFCOLWIDTH.length);
                        
                        //  write DIMENSIONS
                        ole.writeStream (XLSFileData.DIMENSIONS, 0, XLSFileData.DIMENSIONS.length);
                        
                        //  write WINDOW2
                        ole.writeStream (XLSFileData.WINDOW2, 0, XLSFileData.WINDOW2.length);
                        
                        //  write SELECTION
                        ole.writeStream (XLSFileData.SELECTION, 0, XLSFileData.SELECTION.length);
                        
                        //  write EOF
                        ole.writeStream (XLSFileData.EOF_WORKSHEET, 0, XLSFileData.EOF_WORKSHEET.length);
                }

                // The file is finalized before it is closed.
                ole.finalize_file();
                ole.close();
        }

	public int dbgGetNoteCompareMode ()
	{
		return 3;
	}

	public void dbgCompareFileMaps (ExcelModel compareWith)
	{
		// Throws ClassCastException unless compareWith is an Excel97Model.
		Excel97Model excel97Model = (Excel97Model)compareWith;
		XLSFileMap.compareMaps (mXLSFileMap, excel97Model.mXLSFileMap);
	}

	private static class XLSRowInfo {
		int rw;
		int miyRw;
		int grbit;
		int ixfe;
		
		XLSRowInfo ()
		{
			init ();
		}

		void init ()
		{
			// -1 marks every field as not yet read.
			rw = -1;
			miyRw = -1;
			grbit = -1;
			ixfe = -1;
		}
	}

}
