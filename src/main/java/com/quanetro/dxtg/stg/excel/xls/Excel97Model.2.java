package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.DvzCrypt;
import com.quanetro.dxtg.common.EncodedKeyData;
import com.quanetro.dxtg.common.MessageDigest;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;

/**
 * Reads BIFF8 workbook streams: checks the password of encrypted files and turns each sheet's
 * records into SheetToGoFile data.
 */
public class Excel97Model implements ExcelModel, ExcelConstants {

    private int mEncryptionType;
    private String mPassword;
    private XLSDrawing mSheetDrawing = null;
    private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
    private XLSFileMap mXLSFileMap = new XLSFileMap();
    private byte[] mDocId = new byte[16];
    private byte[] mSalt = new byte[16];
    private byte[] mHashedSalt = new byte[16];
    private MessageDigest mHashedPasswordDigest = null;
    private boolean mEncryptionEnabled = false;
    private XLSEncryption mXLSEncryption = null;

    /**
     * Reads the encryption header: a 4-byte type, 2 reserved bytes, then 16 bytes each of document
     * id, salt and hashed salt. Throws when no password is set or the supplied one fails. Returns
     * true only when the user's password, not the built-in one, opened the file.
     */
    private boolean getEncryptionInformation(DDataBuffer recBuffer) throws IOException
    {
    	String internalWorkbookPassword = "VelvetSweatshop";
    	
        mEncryptionType = recBuffer.readInt();
        
        // read reserved bytes
        recBuffer.skipBytes(2);
                
        // only support rc4 encryption (MS Excel 2000/2001 and 2003 BIFF 8 Documents)
        if (mEncryptionType != 0x10001)
        {
        	throw new DocsToGoException(R.string.STR_PASSWORD_UNSUPPORTED_TYPE);
        }
        
        // get Salt and HashedSalt info
        recBuffer.read(mDocId, 0, 16);
        recBuffer.read(mSalt, 0, 16);
        recBuffer.read(mHashedSalt, 0, 16);

        // in case the password on this xls is VelvetSweatshop?
        boolean result = checkPassword(internalWorkbookPassword);
        // checkPassword replaces mHashedPasswordDigest on every call. When the built-in password
        // matches, it is not called again, so the digest used below always comes from the password
        // that matched.
        if (result)
        	mPassword = internalWorkbookPassword;

        // This runs only after the built-in password is tried, so files protected by it open
        // without a user password.
        if (mPassword == null)
        	throw new PasswordProtectedException();
        
        // if VelvetSweatshop failed, try the supplied password (which we'll use later to 
        //  decrypt the book).
        if (!result)
        	result = checkPassword(mPassword);
        
        if (!result)
        {
        	PasswordProtectedException e = new PasswordProtectedException();
            e.setIsInvalidPassword();
        	throw e;
        }

        mEncryptionEnabled = true;
        
        // build xls encryption component, get digest data from mHashedPasswordDigest
        mXLSEncryption = new XLSEncryption();
        mXLSEncryption.init(mHashedPasswordDigest.getDigest());
        mXLSInputBuffer.setEncryptionData(mXLSEncryption);
        
        // return true only if the password is not the built-in one.
        return !mPassword.equals(internalWorkbookPassword);
    }
    /**
     * Derives a key from the password and document id, decodes the stored salt and hashed salt,
     * and accepts the password only if the MD5 of the salt equals the hashed salt. Sets
     * mHashedPasswordDigest even when the check fails.
     */
    boolean checkPassword(String passwordString)
    {        
    	byte[] expandedPassword = new byte[64];
        byte[] pDocId = new byte[16];
        byte[] pSalt = new byte[64];
        byte[] pHashedSalt = new byte[16];
        
        EncodedKeyData key = new EncodedKeyData();
        int offset = 0;
        int keyOffset = 0;
        int bytesToCopy = 5;
        
        // expand password to 64 byte array
        byte[] passwordArray;
		try {
			// UTF-16BE followed by the byte swap below gives 2 little-endian bytes per character.
			// The length is therefore always even, which convertText needs.
			passwordArray = passwordString.getBytes("UTF-16BE");
		} catch (Throwable e) {
			throw new SheetToGoException(e);
		}
        int length = Math.min(passwordArray.length, 62);
        
        // swap byte order of the text to little-endian
        convertText(passwordArray, 0, length);
        
        // Create intermedieate result for MD5
        System.arraycopy(passwordArray, 0, expandedPassword, 0, length);
        // The 64-byte block is padded by hand in MD5 layout: 0x80 after the text and the bit count
        // at byte 56. For "abc", length is 6 and byte 56 is 3 << 4 = 48 bits.
        expandedPassword[length] = (byte) 0x80;
        expandedPassword[56] = (byte) (length/2 << 4);
        
        // copy into new buffers
        System.arraycopy(mDocId, 0, pDocId, 0, 16);
        // pSalt is 64 bytes so the 16 decoded salt bytes can be padded in place into a full MD5
        // block.
        System.arraycopy(mSalt, 0, pSalt, 0, 16);
        System.arraycopy(mHashedSalt, 0, pHashedSalt, 0, 16);
        
        // MD5 the result to get HB
        MessageDigest digest1 = new MessageDigest();
        digest1.MD5Update(expandedPassword, 64);
        
        // now mix the HB with the documentid.
        mHashedPasswordDigest = new MessageDigest();
        // Feeds 16 rounds of 5 digest bytes plus the 16-byte document id (336 bytes) through
        // 64-byte blocks. When a block fills partway through the 5 digest bytes, the rest go at
        // the start of the next block. After the fifth block the last document id lands at offset
        // 0, so offset first equals 16 only when all 336 bytes are placed.
        while (offset != 16)
        {
            if ((64 - offset) < 5)
                bytesToCopy = 64 - offset;

            System.arraycopy(digest1.getDigest(), keyOffset, expandedPassword, offset, bytesToCopy);
            offset += bytesToCopy;
            if (offset == 64)
            {
                mHashedPasswordDigest.MD5Update(expandedPassword, 64);
                keyOffset = bytesToCopy;
                bytesToCopy = 5 - bytesToCopy;
                offset = 0;
                continue;
            }
            keyOffset = 0;
            bytesToCopy = 5;
            System.arraycopy(pDocId,
                             0,
                             expandedPassword,
                             offset,
                             16);
            offset += 16;
        }
        
        // fill in the rest of the values
        expandedPassword[16] = (byte) 0x80;
        for (int i=0; i<47; i++)
            expandedPassword[i + 17] = 0x00;
        expandedPassword[56] = (byte) 0x80;
        expandedPassword[57] = 0x0A;

        mHashedPasswordDigest.MD5Update(expandedPassword, 64);

        // generate key based on H
        DvzCrypt.makeKey(0, key, mHashedPasswordDigest.getDigest());
        DvzCrypt.dvzdecode(pSalt, 0, (short) 16, key);
        DvzCrypt.dvzdecode(pHashedSalt, 0, (short) 16, key);

        // pad the decrypted salt for MD5
        pSalt[16] = (byte) 0x80;
        for (int i=0; i<47; i++)
            pSalt[i + 17] = 0x00;
        pSalt[56] = (byte) 0x80;

        MessageDigest digest2 = new MessageDigest();
        digest2.MD5Update(pSalt, 64);
        
        byte[] digestBytes = digest2.getDigest();
        
        // compare DecryptedHashedSalt with newly generated prototype; they should match exactly if password was correctly entered
        boolean retVal = true;
        // Any differing byte of the 16 means a wrong password.
        for (int i=0; i<pHashedSalt.length; i++) {
        	if (pHashedSalt[i] != digestBytes[i]){
        		retVal = false;
        		break;
        	}
        }
        
        return retVal;
    }
	/**
	 * Swaps each byte pair in place. numBytes must be even, or text[i+1] reads past the range.
	 */
	private void convertText(byte[] text, int offset, int numBytes)
	{
		byte tempByte;
		int endOffset = offset + numBytes;
		
		for (int i=offset; i < endOffset; i+=2)
		{
			tempByte = text[i+1];
			text[i+1] = text[i];
			text[i] = tempByte;
		}
	}

    /**
     * Parses one sheet substream starting at its recorded offset and returns true if the user
     * canceled. Only worksheets (type 0x0010) are read record by record. Chart sheets go to
     * readChart, and other types keep only the defaults.
     */
    private boolean readWorkSheet(StatusUpdater updater, SheetToGoFile fileOut, int sheetNum) throws IOException
    {
        boolean canceled = false;
        boolean sheetComplete = false;
        int activePane = -1;

        Sheet theSheet = fileOut.mSheets[sheetNum];
        prepareReaderForNextSheet();
        
        // initialize this sheet to the default row height and column width
        theSheet.defaultRowHeight   = SheetToGoFile.DEFAULT_ROW_HEIGHT;
        theSheet.defaultColumnWidth = SheetToGoFile.DEFAULT_COLUMN_WIDTH;

        mXLSInputBuffer.setFilePosition(mXLSFileMap.sheetOffsets.elementAt(sheetNum));
        DDataBuffer recBuffer   = mXLSInputBuffer.bufferNextRec();
        int recordNumber        = mXLSInputBuffer.getBufferedRecType();
        int recordDataLen       = mXLSInputBuffer.getBufferedRecSize();

        // check BOF record and BIFF version
        if (recordNumber != 0x0809)
            throw new SheetToGoException(-2005);
        if (recBuffer.readShort() != 0x0600)
            throw new SheetToGoException(-2006);
        theSheet.type = recBuffer.readShort();
        
        // read/parse worksheet records
        if (theSheet.type == 0x0010)
        {
            while (!sheetComplete)
            {
                // This could take a while, so tell the user what we're
                // up to.
                canceled = updater.updateStatus(mXLSInputBuffer.getFilePosition());
                if (canceled)
                    break;
                recBuffer = mXLSInputBuffer.bufferNextRec();
                recordNumber = mXLSInputBuffer.getBufferedRecType();
                recordDataLen = mXLSInputBuffer.getBufferedRecSize();

                // update the row block pointers
                updateRowBlockInfo(recordNumber, sheetNum);
                updateDrawBlockInfo(recordNumber, sheetNum);

                switch(recordNumber)
                {
                    case 0x000A: // EOF
                        sheetComplete = true;
                        break;
                        
                    case 0x0208: // ROW
                        parseROW(recBuffer, theSheet, sheetNum);
                        break;

                    case 0x020B: // INDEX
                        mXLSFileMap.sheetRecFlags[sheetNum] |= 8;
                        break;

                    case 0x0225: // DEFAULTROWHEIGHT
                        parseDEFAULTROWHEIGHT(recBuffer, theSheet, sheetNum);
                        break;

                    // DEFCOLWIDTH is in whole characters and STANDARDWIDTH in 1/256 of a
                    // character. Whichever record comes later sets the width.
                    case 0x0055: // DEFCOLWIDTH
                        theSheet.defaultColumnWidth = charsToTwips(recBuffer.readUnsignedShort());
                        break;

                    case 0x0099: // STANDARDWIDTH
                        theSheet.defaultColumnWidth = chars256ToTwips(recBuffer.readUnsignedShort());
                        break;

                    case 0x007D: // COLINFO
                        parseCOLINFO(recBuffer, theSheet, sheetNum);
                        break;

                    case 0x007F: // IMDATA
                        parseIMDATA(recBuffer, recordDataLen);
                        break;

                    case 0x0201: // BLANK
                        parseBLANK(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x00BE: // MULBLANK
                        parseMULBLANK(recBuffer, recordDataLen, fileOut, sheetNum);
                        break;

                    case 0x0203: // NUMBER
                        parseNUMBER(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x027E: // RK
                        parseRK(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x00BD: // MULRK
                        parseMULRK(recBuffer, recordDataLen, fileOut, sheetNum);
                        break;

                    case 0x0204: // LABEL
                        parseLABEL(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x0205: // BOOLERR
                        parseBOOLERR(recBuffer, fileOut, sheetNum);
                        break;

                    // Both record numbers carry a formula cell and share one parser.
                    case 0x0006: // FORMULA
                    case 0x0206:
                        parseFORMULA(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x0012: // PROTECT
                        if (recBuffer.readShort() != 0)
                            theSheet.protectionFlags |= 1;
                        break;

                    case 0x00B0:
                    case 0x00B1:
                        // found unsupported table - set flag
                        if (fileOut.mUnsupportedTableSheets.indexOf(sheetNum) == -1) {
                        	fileOut.mUnsupportedTableSheets.addElement(sheetNum);
                        }
                        break;

                    // CONTINUE records are ignored unless a drawing is waiting for more data.
                    case 0x003C: // CONTINUE
                        // continuation of drawing data while the MSODRAWING processing is suspended
                        if (mSheetDrawing != null && mSheetDrawing.isSuspended()){
                            parseMSODRAWING(recBuffer, recordDataLen, sheetNum);
                        }
                        break;

                    case 0x00EC: // MSODRAWING
                        parseMSODRAWING(recBuffer, recordDataLen, sheetNum);
                        break;

                    case 0x005D: // OBJ
                        parseOBJ(recBuffer, sheetNum);
                        break;

                    case 0x01B6: // TXO
                        parseTXO(recBuffer, sheetNum);
                        break;

                    // A nested BOF starts an embedded substream. Non-chart substreams are skipped
                    // through their own EOF, so that EOF does not end this sheet.
                    case 0x0809: // BOF of an embedded substream
                        // skip version field
                        recBuffer.skipBytes(2);

                        // substream type 0x0020 is a chart
                        if(recBuffer.readShort() == 0x0020) {
                            // now at chart substream (CS) !
                            // read the CS records and create the chart
                            canceled = readChart(updater, fileOut, sheetNum, -1);

                            // mark the current drawing as handled
                            mSheetDrawing.markSuspendedClientChartHandled();
                        }
                        else {
                            // unrecognized/unhandled substream
                            // skip to the EOF record that closes this substream
                            skipUntilEOF();
                        }
                        break;

                    case 0x023E: // WINDOW2
                        parseWINDOW2(recBuffer, theSheet);
                        break;

                    case 0x0867: // FEATHEADR
                        parseFEATHEADR(recBuffer, theSheet);
                        break;

                    case 0x0871: // FEATHEADR11
                    case 0x0872:
                        parseFEATHEADR11(recordNumber, recBuffer, fileOut, sheetNum);
                        break;

                    case 0x01AA: // custom user view
                        skipCustomUserView(recBuffer);
                        break;

                    case 0x001C: // NOTE
                        parseNOTE(recBuffer, fileOut, sheetNum);
                        break;

                    case 0x00E5: // MERGECELLS
                        parseMERGECELLS(recBuffer, theSheet);
                        break;

                    case 0x0041: // PANE
                        // SELECTION uses the pane index from an earlier PANE record, and -1 when
                        // none was seen.
                        activePane = parsePANE(recBuffer, theSheet, sheetNum);
                        break;

                    case 0x001D: // SELECTION
                        parseSELECTION(recBuffer, theSheet, activePane);
                        break;

                    case 0x00FD: // LABELSST
                        parseLABELSST(recBuffer, fileOut, sheetNum);
                        break;
                }
            }
            // make sure we update any changes to the last column's width
            finishColumnInfo(theSheet);

            // fill in the row data
            finishRowInfo(theSheet, sheetNum);

            // if the sheet has shapes, adjust their locations to fit to the computed layout
            if ( mSheetDrawing != null )
            	mSheetDrawing.computeCompatibleShapeLocations( theSheet );

            if (!canceled)
            {
                if ( (mXLSFileMap.rowBlockStartOffsets[sheetNum] > mXLSFileMap.rowBlockStartOffsets[sheetNum]) ||
                     (mXLSFileMap.rowBlockStartOffsets[sheetNum] < 0) ||
                     (mXLSFileMap.rowBlockStartOffsets[sheetNum] < 0) )
                    throw new SheetToGoException(-2015);

                // A negative drawing offset after a full read is treated as an error.
                if (mXLSFileMap.sheetDrawEditOffsets[sheetNum] < 0)
                    throw new SheetToGoException(-2025);
            }
        }
        else
        {
            // only chart sheets are currently supported
            if ( theSheet.type == 0x0020 ) {

                // now at chart substream (CS) !
                // read the CS records and create the chart
                canceled = readChart(updater, fileOut, sheetNum, -1);
            }
        }

        return canceled;
    }

}
