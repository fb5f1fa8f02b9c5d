package com.quanetro.dxtg.stg.excel.xls;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;

/**
 * Rewrites the per-sheet records of an Excel 97 stream that carry notes, comment text boxes,
 * window and pane state and selections, using the data held in a SheetToGoFile.
 */
public class Excel97Model implements ExcelModel, ExcelConstants
{
	/**
	 * Separates the author from the body in a note string. It only counts when found after index
	 * 0, so a string starting with ":\n" is treated as having no author.
	 */
	private static String NOTE_AUTHOR_MARKER = ":\n";
	
	private XLSDrawing mSheetDrawing = null;
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();// Object mapping various features of the XLS file being exported
	private CellRange mLocalCellRange = new CellRange();// Used to avoid repeated allocations
	private NoteCellRef mLocalNoteCellRef = new NoteCellRef();// Used to avoid repeated allocations
	private NoteRefIdComparator mNoteRefIdComparator = new NoteRefIdComparator();// A comparator for note->objectId searches
	
	// Write a new OBJ for the pending note, and clear the suspended
	// client data state from the drawing object.
	private void writeNewOBJ(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Get the ID of our pending object.
		int objectId = mSheetDrawing.getSuspendedClientObjectId();
		int objectType = mSheetDrawing.getSuspendedClientObjectType();
		
		// 25 is the comment object type
		if (objectType != 25)
			throw new SheetToGoException("Using note data with incorrect object in writeNewOBJ()");
		
		// copy constant OBJ data to output record
		destRecBuffer.setPosition(0);
		// The fixed NOTE_OBJ bytes form the record; bytes 8 to 11 are then overwritten, and
		// exactly NOTE_OBJ.length bytes are written out.
		destRecBuffer.write(XLSFileData.NOTE_OBJ);
		// copy object type and pending note objectId to OBJ output record
		destRecBuffer.setPosition(8);
		destRecBuffer.writeShort(objectType);
		destRecBuffer.writeShort(objectId);
		
		// Clear the drawing client data state.
		mSheetDrawing.markSuspendedClientDataHandled();
		
		// write new OBJ record
		outputBuffer.write(destRecBuffer.getArray(), 0, XLSFileData.NOTE_OBJ.length);
	}
	
	/*----------------------------------------------------------
	Method: writeIMDATA

	Copies an IMDATA record to the output, together with the
	CONTINUE records that follow it when its data is longer
	than the first record.
	----------------------------------------------------------*/
	private void writeIMDATA(
		DDataBuffer sourceRecBuffer,
		int recSize,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Skip past the format and environment fields.
		sourceRecBuffer.skipBytes(4);
		
		// Now read the byte count of data into the IMDATA record.
		int lcb = sourceRecBuffer.readInt();
		
		// Copy the first IMDATA chunk.  Subtract 12 from the original
		// record size to remove the IMDATA header.
		int remainingRecBytes = recSize - 12;
		// recSize includes the 4-byte record header and the 8 bytes of IMDATA fields. For example,
		// recSize 100 leaves 88 data bytes here, and lcb 200 leaves 112 bytes to come from
		// CONTINUE records.
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		
		// if the total length of the data exceeds the length of the
		// first chunk, then keep reading records until reaching the end of
		// the CONTINUEs.
		while (lcb - remainingRecBytes > 0)
		{
			// Reduce lcb by the size of the chunk already handled.
			lcb -= remainingRecBytes;
			
			// Get the next consecutive CONTINUE record from the stream.
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			// If we didn't find a CONTINUE (60) then the sizes are wrong.
			if (mXLSInputBuffer.getBufferedRecType() != 60)
			{
				// Any record other than a CONTINUE before lcb is used up ends the export, so a
				// short or mislabelled chain is never partly copied.
				throw new SheetToGoException(-2025);
			}
			
			// Update remainingRecBytes to the size of the CONTINUE we just got.
			remainingRecBytes = mXLSInputBuffer.getBufferedRecSize();
			
			// Copy to the output buffer, so we don't lose this data.
			transferBufferedRec(buffer, remainingRecBytes + 4, outputBuffer);
		} // while...
	}
	
	/**
	 * Handles the TXO of the drawing object that is waiting for its text box. A deleted object's
	 * TXO and CONTINUEs are read and dropped, which keeps the input positioned at the next record.
	 */
	private void writeTXO(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceRecBuffer,
		int recSize,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Get the ID of our pending object.
		int objectId = mSheetDrawing.getSuspendedClientObjectId();
		int objectType = mSheetDrawing.getSuspendedClientObjectType();
		int noteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		int n;
		String newString = null;
		boolean simpleTransfer = true;
		NoteCellRef noteRef;
		
		if (mSheetDrawing.getIsSuspendedClientObjectDeleted())
		{
			// Let caller know we've taken care of the textbox,
			// but don't save any info since it has been deleted.
			mSheetDrawing.markSuspendedClientTextboxHandled();
			
			// Skip past the fields preceding the cchText member.
			sourceRecBuffer.skipBytes(10);
			
			// read cchText value, number of characters in the text
			int cchText = sourceRecBuffer.readUnsignedShort();
			
			// The text and its formatting are held in the following
			// continuation records, which are skipped here.
			if (cchText > 0)
				skipTXOCONTINUERecords(cchText, sourceRecBuffer, null);
		}
		else  // Not deleted
		{
			// 25 is the comment object type
			if (objectType == 25)
			{
				// Set our search key and find the associated NoteCellRef.
				mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], objectId);
				// The search needs noteCellRefs sorted by the key that mNoteRefIdComparator
				// compares. mLocalNoteCellRef is shared search state, so these methods must not
				// run at the same time.
				n = Arrays.binarySearch(
						stgFile.mSheets[sheetIndex].noteCellRefs,
						mLocalNoteCellRef,
						mNoteRefIdComparator,
						0,
						noteCount);
				
				// If the NoteCellRef holds a new string, then we have new note
				// data to write, and we will throw away the original input TXO
				// and CONTINUE data.
				noteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
				// Bit 0x20000000 marks a note whose text was replaced. Masking with 0xDFFFFFFF
				// clears only that bit, and the result indexes commentStrings.
				if ((noteRef.stringId & 0x20000000) != 0)
				{
					// Get the string for this comment.
					newString = mXLSFileMap.commentStrings[noteRef.stringId & 0xDFFFFFFF];
					simpleTransfer = false;
				}
			}
			// The offset is taken before the TXO is written, so it points at the start of the TXO
			// in the output.
			mSheetDrawing.setSuspendedClientTextbox(outputBuffer.getStreamSize());
			
			// Let caller know we've taken care of the textbox.
			mSheetDrawing.markSuspendedClientTextboxHandled();
			
			// Write out data for the TXO and its continuation records.
			if (simpleTransfer)
				writeTransferredTXO(sourceRecBuffer, recSize, outputBuffer);
			else	// write merged TXO
				writeMergedTXO(stgFile, sourceRecBuffer, newString, destRecBuffer, outputBuffer);
		} // else...
	}
	
	/**
	 * cchText must be read from the TXO itself because it decides how many text CONTINUEs follow
	 * and must be copied.
	 */
	private void writeTransferredTXO(DDataBuffer sourceRecBuffer, int recSize, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int cchText;
		
		// Skip past the fields preceding the cchText member.
		sourceRecBuffer.skipBytes(10);
		
		// read cchText value, number of characters in the text
		cchText = sourceRecBuffer.readUnsignedShort();
		
		// copy this record to the output record
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		
		// The text and its formatting are held in the following
		// continuation records, which are copied here.
		if (cchText > 0)
			skipTXOCONTINUERecords(cchText, sourceRecBuffer, outputBuffer);
	}
	
	/**
	 * Rebuilds the TXO for newString and replaces the original text and format CONTINUEs. The
	 * record body is 18 bytes: two copied shorts, six copied bytes, the text length, the format
	 * run length and four copied bytes.
	 */
	private void writeMergedTXO(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer, String newString, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int x;
		int originalTextLength;
		
		// Copy the unchanged fields and rewrite the TXO for the new text.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(0x1B6);				// TXO ID
		destRecBuffer.writeShort(18);											// TXO size
		destRecBuffer.writeShort(sourceRecBuffer.readShort());
		destRecBuffer.writeShort(sourceRecBuffer.readShort());
		for (x = 0; x < 6; x++)
		{
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		// Read the original text length and write the length of newString instead.
		originalTextLength = sourceRecBuffer.readShort();
		// originalTextLength is kept so the old CONTINUEs, which are the next input records, can
		// be skipped after the new ones are written.
		destRecBuffer.writeShort(newString.length());
		// The old run length no longer matches, because the format record is rebuilt from
		// newString.
		sourceRecBuffer.skipBytes(2);							// skip over the original formatting run length
		// If newString contains the "user name marker" then the formatting
		// holds an author run as well as a body run.
		if (newString.indexOf(NOTE_AUTHOR_MARKER) > 0)
		{
			// Three 8-byte runs (author, body, closing) give 24. This must use the same marker
			// test as writeNewTXOCONTINUE_Format, or the length stops matching the record it
			// writes.
			destRecBuffer.writeShort(24);
		}
		else
		{
			// One body run plus the closing run gives 16. An empty string gets no format record,
			// so the length is 0.
			if (newString.length() > 0)
				destRecBuffer.writeShort(16);
			else
				destRecBuffer.writeShort(0);
		}
		for (x = 0; x < 4; x++)
		{
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		
		// copy this record to the output record
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		
		// Write out text and format continue records if note contains non-0 length string.
		if (newString.length() > 0)
		{
			// Write the text CONTINUE record.
			writeNewTXOCONTINUE_Text(newString, destRecBuffer, outputBuffer);
			
			// Create and write a brand new formatting CONTINUE record.
			writeNewTXOCONTINUE_Format(stgFile, newString, destRecBuffer, outputBuffer);
		}
		
		// Skip over, and do not copy, the original text and format CONTINUE
		// records, since we wrote our own new ones above.
		if (originalTextLength > 0)
			skipTXOCONTINUERecords(originalTextLength, sourceRecBuffer, null);
	}
	
	/**
	 * Each CONTINUE holds at most 8224 data bytes, so a long string may be split over several
	 * records.
	 */
	private void writeNewTXOCONTINUE_Text(String string, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Write our CONTINUE record header.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(0x003C);										// CONTINUE ID
		
		// Now write the new string to the record buffer, and write the record as well,
		// with at most 8224 bytes of data per record.
		writeStringToRec(
			destRecBuffer,
			8224,
			false,
			string,
			true,	// write all records
			null,
			null,
			outputBuffer);
	}
	
	private void writeNewTXOCONTINUE_Format(SheetToGoFile stgFile, String string, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int recLen;
		int authorEnd;
		int authorFont;
		int bodyFont;
		
		// Write our CONTINUE format record header.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(0x003C);										// CONTINUE ID
		// Patched with the real size once the runs are written.
		destRecBuffer.writeShort(-1);											// placeholder size
		
		// If there is no ":\n" "user name marker", then the string is formatted as one
		// body text run starting at char 0.
		//
		// If we do have the "user name marker", then the author text is formatted
		// with the author font, and the rest of the string with the body font.
		authorEnd = string.indexOf(NOTE_AUTHOR_MARKER);
		// For "Bob:\nHi", indexOf gives 3 and authorEnd becomes 4. The author run covers "Bob:",
		// the body run starts at 4, and the closing run is at 7.
		if (authorEnd > 0)
		{
			// Include the ':' of the marker in the author run.
			authorEnd++;
		}
		else	// no marker found
			authorEnd = 0;
		
		// Get the default author and body fonts we use in the run records.
		authorFont = getDefaultNoteAuthorFont(stgFile);
		bodyFont = getDefaultNoteBodyFont(stgFile);
		// If either default font is missing, both runs use font 0 so they stay consistent.
		if (authorFont == -1 || bodyFont == -1)
		{
			authorFont = bodyFont = 0;
		}
		
		// With no author, the only text run is the body run at position 0.
		if (authorEnd > 0)
		{
			// Write the author run, starting at the first character.
			destRecBuffer.writeShort(0);									// ich (author run pos in string)
			destRecBuffer.writeShort(authorFont);									// ifnt (author font index)
			destRecBuffer.writeInt(0);									// reserved
		}
		// Write the body run.
		destRecBuffer.writeShort(authorEnd);									// ich (body run pos in string)
		destRecBuffer.writeShort(bodyFont);										// ifnt (body font index)
		destRecBuffer.writeInt(0);										// reserved
		
		// Now write the closing run at the end of the string.
		destRecBuffer.writeShort(string.length());								// ich (end of string)
		destRecBuffer.writeShort(0);											// ifnt
		destRecBuffer.writeInt(0);												// reserved
		
		// fill in the record size and write the record
		recLen = destRecBuffer.getPosition();
		destRecBuffer.setPosition(2);														// record size loc
		// The size excludes the 4-byte header. With an author the record is 4 + 24 = 28 bytes, so
		// 24 is stored, which matches the TXO run length.
		destRecBuffer.writeShort(recLen - 4);
		
		outputBuffer.write(destRecBuffer.getArray(), 0, recLen);
	}
	
	/*----------------------------------------------------------
	Method: skipTXOCONTINUERecords

	Reads over the text CONTINUE records of a TXO until textLen
	characters have been consumed, then over the following
	formatting CONTINUE record.  The records are copied to
	outputBuffer when it is not null.
	----------------------------------------------------------*/
	private void skipTXOCONTINUERecords(
		int textLen,
		DDataBuffer sourceRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		DDataBuffer buffer = null;
		int dataLength;
		int grbit;
		
		// Read text CONTINUE records, subtracting the number of
		// characters in each from textLen.
		for (;;)
		{
			// Get the next consecutive CONTINUE record from the stream.
			buffer = mXLSInputBuffer.bufferNextRec();
			
			// If we didn't find a CONTINUE (60) then the sizes are wrong.
			if (mXLSInputBuffer.getBufferedRecType() != 60)
			{
				throw new SheetToGoException(-2025);
			}
			
			// Remember the record's length.
			dataLength = mXLSInputBuffer.getBufferedRecSize();
			
			// Read the grbit byte; bit 0 set means the characters are 16-bit.
			grbit = buffer.readByte();
			// Each record's data begins with one grbit byte. For example, a size of 21 holds 20
			// 8-bit characters, or 10 16-bit characters when bit 0 is set.
			if ((grbit & 1) == 0)
				dataLength = (dataLength - 1);
			else
				dataLength = (dataLength - 1) / 2;
			
			// dataLength contains the number of characters in this CONTINUE.
			textLen -= dataLength;
			
			// copy this CONTINUE record to the output record
			if (outputBuffer != null)
				transferBufferedRec(buffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
			
			// Break when we have used up all the text that the record declared it had.
			if (textLen <= 0)
				break;
		}
		
		// Then the formatting CONTINUE record, which is (possibly) copied without
		// alteration.
		buffer = mXLSInputBuffer.bufferNextRec();
		// Exactly one formatting CONTINUE follows the text. Skipping it keeps the input aligned
		// with the next record.
		if (mXLSInputBuffer.getBufferedRecType() != 60)
		{
			throw new SheetToGoException(-2025);
		}
		if (outputBuffer != null)
			transferBufferedRec(buffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
	}
	
	/**
	 * Rewrites a NOTE from the input with the row and column held in stgFile. A note not found
	 * there is dropped, and the sheet's NOTE bookkeeping is updated to match.
	 */
	private void writeNOTE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceRecBuffer,
		int sourceRecSize,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		int n;
		int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		int idObj;
		NoteCellRef stgNoteRef;
		int grbit;
		
		// The source row and column are skipped because the values from stgNoteRef replace them.
		sourceRecBuffer.skipBytes(4);
		grbit = sourceRecBuffer.readUnsignedShort();	// Get the flags
		idObj = sourceRecBuffer.readUnsignedShort();	// Get the object ID
		
		// Find the NoteCellRef by objectId.
		mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], idObj);
		n = Arrays.binarySearch(
				stgFile.mSheets[sheetIndex].noteCellRefs,
				mLocalNoteCellRef,
				mNoteRefIdComparator,
				0,
				stgNoteCount);
		
		// The count and the 0x20 flag must stay in step with the NOTE records actually written, so
		// the flag is cleared when the last one is dropped.
		if (n < 0)
		{
			// Couldn't find it, so the note is dropped.
			
			// Lower this sheet's count of NOTE records.
			// If it decrements to zero, clear the flag.
			mXLSFileMap.sheetNoteRecCounts[sheetIndex]--;
			if (mXLSFileMap.sheetNoteRecCounts[sheetIndex] == 0)
			{
				// Remove the "has NOTE records" flag.
				mXLSFileMap.sheetRecFlags[sheetIndex] &= ~0x20;
			}
		}
		else  // Found in stgFile
		{
			// Rewrite the note record with the data we have.
			stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
			
			// Record in the drawing model the object ID, the current
			// output stream offset, the note's row and col, and the
			// note's visibility flag bit.
			mSheetDrawing.setObjectNoteRecAssociation(
				idObj,
				outputBuffer.getStreamSize(),
				stgNoteRef.row,
				stgNoteRef.col,
				(grbit & 2) != 0);
			
			// Here, the only thing that we write out is the NOTE record.
			destRecBuffer.setPosition(0);
			// The stream size recorded just above is this NOTE's offset, since nothing is written
			// in between.
			destRecBuffer.writeShort(28);										// NOTE tag ID
			// sourceRecSize includes the header, so the copy keeps the same length. The 12 bytes
			// already handled are the 4-byte header plus the 8 bytes read.
			destRecBuffer.writeShort(sourceRecSize - 4);						// NOTE record size
			destRecBuffer.writeShort(stgNoteRef.row);							// Row
			destRecBuffer.writeShort(stgNoteRef.col);							// Col
			destRecBuffer.writeShort(grbit);									// Grbit flags for the NOTE
			destRecBuffer.writeShort(idObj);									// The ID of the note's object
			destRecBuffer.write(sourceRecBuffer, sourceRecSize - 12);			// Copy the rest of the source record
			
			// Write new NOTE record.
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		}
	}
	
	/**
	 * Writes a NOTE for each comment object added to the drawing. Every added comment must have a
	 * NoteCellRef, or the export stops.
	 */
	private void writeNewNOTEs(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Loop through all the "added" objects in our drawing model,
		// writing a NOTE record for each added comment.
		
		int idObj = -1;
		int n;
		int stgNoteCount = stgFile.mSheets[sheetIndex].noteCellRefs.length;
		NoteCellRef stgNoteRef;
		boolean isVisible;
		String authorName;
		int outputRecLen;
		int grbit;
		
		if (mSheetDrawing == null)
			return;
		
		// Loop through all added objects.
		for (;;)
		{
			idObj = mSheetDrawing.loadNextAddedObject(idObj);
			// loadNextAddedObject is started with -1 and returns -1 when no added objects remain.
			if (idObj == -1)
				return;
			// 25 is the comment object type
			if (mSheetDrawing.getSuspendedClientObjectType() != 25)
				continue;
			
			// Find the NoteCellRef by objectId and sheetIndex.
			mLocalNoteCellRef.objectId = make_noteRefId(mXLSFileMap.sheetIds[sheetIndex], idObj);
			n = Arrays.binarySearch(
					stgFile.mSheets[sheetIndex].noteCellRefs,
					mLocalNoteCellRef,
					mNoteRefIdComparator,
					0,
					stgNoteCount);
			if (n < 0)
			{
				throw new SheetToGoException("Can't find added comment in writeNewNOTEs()");
			}
			else  // Found in stgFile
			{
				// Write the note record with the data we have.
				stgNoteRef = stgFile.mSheets[sheetIndex].noteCellRefs[n];
				isVisible = mSheetDrawing.getObjectNoteRecIsVisible(idObj);
				// Visibility comes from the drawing model, because a new note has no source NOTE
				// grbit.
				mSheetDrawing.setObjectNoteRecAssociation(
					idObj,
					outputBuffer.getStreamSize(),
					stgNoteRef.row,
					stgNoteRef.col,
					isVisible);
				grbit = 0;
				if (isVisible)
				{
					grbit |= 2;
				}
				
				// Here, only write out the new NOTE record.
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(28);									// NOTE tag ID
				destRecBuffer.writeShort(-1);									// placeholder, final record len
				destRecBuffer.writeShort(stgNoteRef.row);						// Row
				destRecBuffer.writeShort(stgNoteRef.col);						// Col
				destRecBuffer.writeShort(grbit);								// Visibility flag for the NOTE
				destRecBuffer.writeShort(idObj);								// The ID of the note's object
				
				// Without the replaced-text bit, a fixed default author name is written.
				if ((stgNoteRef.stringId & 0x20000000) == 0)
					authorName = "Documents To Go";
				else
					authorName = mXLSFileMap.commentUserNames[stgNoteRef.stringId & 0xDFFFFFFF];
				writeStringToCurrentRec(destRecBuffer, false, authorName.toCharArray());
				
				// Trailing zero byte after the author string.
				destRecBuffer.writeByte(0);
				
				// Fill in the record length and write the new NOTE record out.
				outputRecLen = destRecBuffer.getPosition();
				// Back-fills the length that was left as a placeholder: the total minus the 4-byte
				// header.
				destRecBuffer.setPosition(2);
				destRecBuffer.writeShort(outputRecLen - 4);
				outputBuffer.write(destRecBuffer.getArray(), 0, outputRecLen);
				
				// Mark this sheet as having NOTE records.
				mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x20;
				
				// Increment this sheet's count of NOTE records
				mXLSFileMap.sheetNoteRecCounts[sheetIndex]++;
			}
		}
	}
	
	/**
	 * Copies WINDOW2 with its flags and top-left cell taken from the pane info. The body is 18
	 * bytes: grbit, row, column, then 4 + 2 + 2 + 4 bytes copied from the source.
	 */
	private void writeWINDOW2(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceBuffer,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Create the new WINDOW2 record and write it
		// out to the output buffer.
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		int grbit;
		
		// Copy the WINDOW2 record, correcting the flags and the top row
		// and left column from the sheet's pane info.
		
		destBuffer.setPosition(0);
		destBuffer.writeShort(574);
		destBuffer.writeShort(18);
		
		grbit = sourceBuffer.readUnsignedShort();
		
		// When not split, set or clear the frozen flags according to the pane info.
		if (!paneInfo.isSplit)
		{
			// For split panes the source frozen bits are kept unchanged.
			if (paneInfo.isFrozen)
				grbit = ((grbit | 0x8) | 0x100);
			else
				grbit = ((grbit & ~0x8) & ~0x100);
		}
		// Set the selected flag only for the active sheet.
		if (sheetIndex == stgFile.getActiveSheet())
			grbit = grbit | 0x200;		// Active sheetIndex
		else
			grbit = grbit & ~0x200;
		
		// Write our modified grbit into the output record.
		destBuffer.writeShort(grbit);
		
		// Write the top row and left column shown in the window.
		if (paneInfo.isFrozen)
		{
			// Frozen rows case.
			if (paneInfo.visibleFrozenRowCount != 0)
				destBuffer.writeShort(paneInfo.topVisibleFrozenRow);
			else
				destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			// Frozen cols case.
			if (paneInfo.visibleFrozenColCount != 0)
				destBuffer.writeShort(paneInfo.leftVisibleFrozenCol);
			else
				destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		else if (paneInfo.isSplit)
		{
			// Split-pane case.
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		else
		{
			// Non-frozen and non-split pane case.
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
		}
		
		// The source row and column were replaced above and are skipped here, which keeps the
		// source aligned for the copied fields.
		sourceBuffer.skipBytes(4);									// Skip the source top row and left column
		destBuffer.writeInt(sourceBuffer.readInt());
		
		// Copy the remaining fields unchanged.
		destBuffer.writeShort(sourceBuffer.readShort());
		destBuffer.writeShort(sourceBuffer.readShort());
		
		destBuffer.writeInt(sourceBuffer.readInt());
		
		// Now let's write, finally.
		outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
	}
	
	/**
	 * Returns the active pane written, or -1 when the sheet is neither split nor frozen. In that
	 * case no PANE is written and flag 2 is cleared.
	 */
	private int writePANE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer sourceBuffer,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Create the new PANE record and write it out to the output buffer.
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		int x;
		int y;
		int rwTop;
		int colLeft;
		int pnnAct;
		
		if ((paneInfo.isSplit) || (paneInfo.isFrozen))
		{
			// Read the source PANE, and correct any data which can possibly
			// differ based on user actions in the mobile application.
			x = sourceBuffer.readUnsignedShort();
			y = sourceBuffer.readUnsignedShort();
			rwTop = sourceBuffer.readUnsignedShort();
			colLeft = sourceBuffer.readUnsignedShort();
			pnnAct = sourceBuffer.readUnsignedShort();
			
			destBuffer.setPosition(0);
			destBuffer.writeShort(65);									// PANE tag ID
			destBuffer.writeShort(10);									// PANE tag size
			// Frozen panes take their positions from the pane info;
			// split panes keep the source values.
			if (paneInfo.isFrozen)
			{
				// Frozen layouts come from the pane info; split layouts keep the source positions.
				destBuffer.writeShort(paneInfo.visibleFrozenColCount);
				destBuffer.writeShort(paneInfo.visibleFrozenRowCount);
				destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
				destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
			}
			else
			{
				destBuffer.writeShort(x);
				destBuffer.writeShort(y);
				destBuffer.writeShort(rwTop);
				destBuffer.writeShort(colLeft);
			}
			
			// For frozen panes, derive the active pane from the frozen rows/columns.
			if (paneInfo.isFrozen)
			{
				// With no frozen rows the active pane is 1, with no frozen columns it is 2, and
				// with both it is 0.
				if (paneInfo.visibleFrozenRowCount == 0)
					pnnAct = 1;
				else if (paneInfo.visibleFrozenColCount == 0)
					pnnAct = 2;
				else
					pnnAct = 0;
			}
			
			// write the active pane.
			destBuffer.writeShort(pnnAct);
			
			outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
			
			// Mark this sheet as having a PANE record.
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 2;
		}  // if ((PaneInfo.isSplit) || (PaneInfo.isFrozen))
		else
		{
			// No active pane
			pnnAct = -1;
			
			// No PANE record needed, so clear the sheet's PANE flag.
			mXLSFileMap.sheetRecFlags[sheetIndex] &= ~2;
		}
		return pnnAct;
	}
	
	private int writeNewPANE(
		SheetToGoFile stgFile,
		int sheetIndex,
		DDataBuffer destBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		// 3 is returned when the sheet is not frozen. Unlike writePANE, flag 2 is never cleared
		// here.
		int pnnAct = 3; // default when no PANE record is written
		
		if (paneInfo.isFrozen)
		{
			// Set the active pane based upon Frozen rows/columns
			if (paneInfo.visibleFrozenRowCount == 0)
				pnnAct = 1;
			else if (paneInfo.visibleFrozenColCount == 0)
				pnnAct = 2;
			else
				pnnAct = 0;
			
			// Write the PANE record from the pane info.
			destBuffer.setPosition(0);
			destBuffer.writeShort(65);									// PANE tag ID
			destBuffer.writeShort(10);									// PANE tag size
			destBuffer.writeShort(paneInfo.visibleFrozenColCount);
			destBuffer.writeShort(paneInfo.visibleFrozenRowCount);
			destBuffer.writeShort(paneInfo.topVisibleUnfrozenRow);
			destBuffer.writeShort(paneInfo.leftVisibleUnfrozenCol);
			
			// finish writing the Pane record
			destBuffer.writeShort(pnnAct);
			
			outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
			
			// Mark this sheet as having a PANE record.
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 2;
		}
		return pnnAct;
	}
	
	/**
	 * Builds one SELECTION per existing pane in the order 3, 1, 2, 0 and sends them out in a
	 * single write. Panes that cannot exist for the frozen counts are skipped.
	 */
	private void writeSELECTION(
		SheetToGoFile stgFile,
		int sheetIndex,
		int activePane,
		int numPanes,
		DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
	throws IOException
	{
		// Setup references for future use
		PaneInfo paneInfo = stgFile.mSheets[sheetIndex].paneInfo;
		CellRange selection = null;
		int nextPane = 0;
		
		destRecBuffer.setPosition(0);
		
		// Write out one SELECTION record per visible pane.
		
		// reset row/col extensions before we begin
		mLocalCellRange.rowExtension = 0;
		mLocalCellRange.columnExtension = 0;
		// Default to pane 3 when there is no active pane
		if (activePane == -1)
			activePane = 3;
		
		// Loop to write out as many SELECTION records as there are panes.
		for (int i = 0; i < numPanes; i++)
		{
			// Map the loop index to a pane number
			if (i == 0)
				nextPane = 3;
			else  if (i == 1)
				nextPane = 1;
			else  if (i == 2)
				nextPane = 2;
			else  if (i == 3)
				nextPane = 0;
			// Get the selection from the range that matches this pane.
			if (nextPane == activePane)
			{
				// The active pane uses the sheet's own selection.
				selection = stgFile.mSheets[sheetIndex].selection;
			}
			else if (nextPane == 3)
			{
				// Non-active panes reuse mLocalCellRange with zero extensions, so only the anchors
				// change between panes.
				mLocalCellRange.rowAnchor = (paneInfo.visibleFrozenRowCount != 0) ?
						paneInfo.topVisibleFrozenRow :
						paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = (paneInfo.visibleFrozenColCount != 0) ?
						paneInfo.leftVisibleFrozenCol :
						paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 1)
			{
				// Pane 1 exists only when columns are frozen.
				if (paneInfo.visibleFrozenColCount == 0)
					continue;
				mLocalCellRange.rowAnchor = (paneInfo.visibleFrozenRowCount != 0) ?
						paneInfo.topVisibleFrozenRow :
						paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 2)
			{
				// Pane 2 exists only when rows are frozen.
				if (paneInfo.visibleFrozenRowCount == 0)
					continue;
				mLocalCellRange.rowAnchor = paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = (paneInfo.visibleFrozenColCount != 0) ?
						paneInfo.leftVisibleFrozenCol :
						paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			else if (nextPane == 0)
			{
				// Pane 0 needs both frozen rows and frozen columns.
				if (paneInfo.visibleFrozenRowCount == 0)
					continue;
				if (paneInfo.visibleFrozenColCount == 0)
					continue;
				mLocalCellRange.rowAnchor = paneInfo.topVisibleUnfrozenRow;
				mLocalCellRange.columnAnchor = paneInfo.leftVisibleUnfrozenCol;
				selection = mLocalCellRange;
			}
			
			// Write the SELECTION record for this pane.
			destRecBuffer.writeShort(29);								// SELECTION tag ID
			// Body of 15 bytes: the pane number, anchor row and column, the active reference
			// index, the reference count, two rows, and two columns of one byte each.
			destRecBuffer.writeShort(15);								// SELECTION tag size
			destRecBuffer.writeByte(nextPane);							// Pane
			destRecBuffer.writeShort(selection.rowAnchor);				// Row Anchor
			destRecBuffer.writeShort(selection.columnAnchor);			// Column Anchor
			destRecBuffer.writeShort(0);								// Active reference index
			destRecBuffer.writeShort(1);								// Number of references
			destRecBuffer.writeShort(selection.top());					// Row one
			destRecBuffer.writeShort(selection.bottom());				// Row two
			destRecBuffer.writeByte(selection.left());					// Column one
			destRecBuffer.writeByte(selection.right());					// Column two
		}  // for (int i = 0; i < numPanes; i++)
		
		// Records build up after one position reset at the start. If numPanes is 0, nothing is
		// written.
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}
}
