package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;

import java.io.IOException;

public class Excel97Model implements ExcelModel, ExcelConstants {

	// Information about records in the Excel file, and utilities to read
	// records and retrieve information about the file
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	
	/**
	 * Utility class for storing information about Excel file
	 * updates.
	 */
	private static class UpdateInfo {
		DDataBuffer boundsheets;
		IntVector boundsheetInfo;
		IntVector boundsheetStreamInfo;
		IntVector sheetOffsets;
		IntVector indexInfo;
		IntVector dbcellOffsets;
		IntVector indexInfoStreamPos;
		
		public UpdateInfo() {
			boundsheets = new DDataBuffer(false);		
			boundsheetInfo = new IntVector();
			boundsheetStreamInfo = new IntVector();
			sheetOffsets = new IntVector();
			indexInfo = new IntVector();
			dbcellOffsets = new IntVector();
			indexInfoStreamPos = new IntVector();
		}
	}
	
	///////////////////////////              ////////////////////////////////
	///////////////////////////     Fonts    ////////////////////////////////
	///////////////////////////              ////////////////////////////////

	/**
	 * Writes a FONT record for every font format not yet in the file, based on
	 * the record of its parent format.
	 */
	private void writeNewFONTs(SheetToGoFile stgFile,
							   DDataBuffer sourceRecBuffer,
							   int[] parentFontRecs,
							   DDataBuffer destRecBuffer,
							   XLSOutputBuffer outputBuffer) throws IOException {
		
		// Used only to skip font index 4 in the loop below. When i reaches 4, the loop condition
		// increments it to 5 before the body runs, and the loop ends if 4 was the last index.
		final int MINIMUM_DEFINED_FONTS = 5;
		
		// The loop moves the input buffer to read parent records. The current record's start and
		// read offset are saved so lines 176-178 can restore them.
		int currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		int currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		int startIndex = mXLSFileMap.fontRecCount;
		int endIndex = stgFile.mFontFormatCount - 1;
		
		// font index MINIMUM_DEFINED_FONTS - 1 is skipped
		for (int i = startIndex; i <= endIndex && (i != MINIMUM_DEFINED_FONTS - 1 || ++i <= endIndex); ++i) {
			FontFormat stgFormat = stgFile.mFontFormats[i];
			int intVal;
			
			// read the parent font record; some of its fields are copied
			mXLSInputBuffer.setFilePosition(parentFontRecs[stgFormat.parentFormatIndex]);
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			destRecBuffer.setPosition(0);
			
			// record header and font height
			destRecBuffer.writeShort(49);
			destRecBuffer.writeShort(-1);	// come back and write this later.			
			destRecBuffer.writeShort(stgFormat.height);
			
			buffer.skipBytes(2);	// ignore font height
			// The parent's attribute word is kept. Only four bits are overridden from faceFlags: 2
			// to 2, 4 to 8, 8 to 16, and 0x10 to 32.
			intVal = buffer.readShort();
			
			// font attribute flags
			if ((stgFormat.faceFlags & 2) != 0) 	
				intVal |= 2;
			else
				intVal &= ~2;
			
			if ((stgFormat.faceFlags & 4) != 0) 
				intVal |= 8;
			else
				intVal &= ~8;
			
			if ((stgFormat.faceFlags & 8) != 0)
				intVal |= 16;
			else
				intVal &= ~16;
			
			if ((stgFormat.faceFlags & 0x10) != 0)
				intVal |= 32;
			else
				intVal &= ~32;
			
			destRecBuffer.writeShort(intVal);
			
			// color index; 0x7FFF is kept when the color is still the default
			intVal = buffer.readShort();
			// 0x7FFF is kept only when the parent already has it and the new color is 0. Every
			// other case goes through a palette lookup.
			if (intVal == 0x7FFF && stgFormat.rgbColor == 0) {
				destRecBuffer.writeShort(intVal);
			} else {
				destRecBuffer.writeShort(getColorIndex(stgFile, stgFormat.rgbColor, false));
			}
			
			// weight: keep the parent's weight unless the bold flag changed
			intVal = buffer.readShort();
			// A parent weight of 700 or more counts as bold. For example, a parent at 800 stays
			// 800 with the bold flag set and becomes 400 without it. A parent at 400 becomes 700
			// only if the bold flag is set.
			if (intVal >= 700)
				destRecBuffer.writeShort((stgFormat.faceFlags & 1) != 0 ? intVal : 400);
			else
				destRecBuffer.writeShort((stgFormat.faceFlags & 1) != 0 ? 700 : intVal);
			
			// superscript/subscript
			intVal = 0;
			// If both flags are set, superscript wins.
			if ((stgFormat.faceFlags & 0x20) != 0)
				intVal = 1;
			else if ((stgFormat.faceFlags & 0x40) != 0)
				intVal = 2;
			
			destRecBuffer.writeShort(intVal);
			
			buffer.skipBytes(2);	// ignore the parent's superscript/subscript value
			
			// underline style
			intVal = 0;
			// The first underline flag set, in this order, decides the style.
			if ((stgFormat.faceFlags & 0x80) != 0)
				intVal = 1;
			else if ((stgFormat.faceFlags & 0x100) != 0)
				intVal = 2;
			else if ((stgFormat.faceFlags & 0x200) != 0)
				intVal = 0x21;
			else if ((stgFormat.faceFlags & 0x400) != 0)
				intVal = 0x22;
			
			destRecBuffer.writeByte(intVal);
			buffer.skipBytes(1);
		
			FontFamily stgFamily = stgFile.mFontFamilies[stgFormat.familyIndex];
			destRecBuffer.writeByte(stgFamily.lfFamily);
			destRecBuffer.writeByte(stgFamily.lfCharSet);
		
			destRecBuffer.writeByte(0);	// unused
			
			writeStringToCurrentRec(destRecBuffer, true, stgFamily.name.toCharArray());
		
			// parent format
			parentFontRecs[i] = parentFontRecs[stgFormat.parentFormatIndex];
			
			// finish up the data and write to file
			int recSize = destRecBuffer.getPosition();
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recSize - 4);	// set the record length
			destRecBuffer.setPosition(recSize);
			// Together with parentFontRecs[i] set above, this lets later fonts whose parent is i
			// read i's own parent record.
			mXLSFileMap.fontRecCount++;
			
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		}
		
		// go back to the record that was being read
		mXLSInputBuffer.setFilePosition(currentRecOffset);
		// The record is buffered again and then skipped forward, so the caller keeps reading where
		// it left off.
		DDataBuffer temp = mXLSInputBuffer.bufferNextRec();
		temp.skipBytes(currentRecReadPos);
	}
	
	
	///////////////////////////               ////////////////////////////////
	///////////////////////////   Formats     ////////////////////////////////
	///////////////////////////               ////////////////////////////////
	
	/**
	 * Writes a FORMAT record for every number format not yet in the file.
	 */
	private void writeNewFORMATs(SheetToGoFile stgFile,
				DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		int i, startIndex, endIndex, nextIFmt, strlen;
		
		startIndex = mXLSFileMap.assignedIFmtList.size();
		endIndex = stgFile.mNumberFormatCount - 1;
		
		// nothing to do if nothing to write
		if(endIndex<startIndex)
			return;
		
		// new format indexes start after the highest one already assigned
		nextIFmt = 0;
		// New indexes follow the highest one assigned; for example, {5, 164, 170} gives 171.
		for(i=0;i<startIndex;++i){
			if(mXLSFileMap.assignedIFmtList.elementAt(i) >= nextIFmt)
				nextIFmt = mXLSFileMap.assignedIFmtList.elementAt(i)+1;
		}

		// and never below 164
		nextIFmt = Math.max(nextIFmt, 164);
		
		destRecBuffer.setPosition(0);
		
		// Records are batched in destRecBuffer and flushed once 262 more bytes would reach 8228.
		for(i=startIndex;i<=endIndex;++i){
			// don't write off the end of the buffer if can't fit
			if (destRecBuffer.getPosition()+262 >= 8228) {
				// write the buffer and keep going
				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
				destRecBuffer.setPosition(0);
			}
			destRecBuffer.writeShort(1054);
			destRecBuffer.writeShort(-1);	// go back, set it
			
			destRecBuffer.writeShort(nextIFmt);
			
			strlen = writeStringToCurrentRec(destRecBuffer, false, stgFile.mNumberFormats[i]);
			// Steps back over the string, the 2-byte format index and the 2-byte length slot to
			// patch the length. That length is strlen + 2; for example, a 10-byte string gives 12.
			// It only works if strlen is every byte the string write produced.
			destRecBuffer.setPosition(destRecBuffer.getPosition() - strlen - 4);
			destRecBuffer.writeShort(strlen+2);
			destRecBuffer.setPosition(destRecBuffer.getPosition() + strlen + 2);
			// Appended in order, so a format's position in assignedIFmtList matches its index in
			// mNumberFormats.
			mXLSFileMap.assignedIFmtList.addElement(nextIFmt++);	
			mXLSFileMap.fileBasedFormatList.addElement(1);
			mXLSFileMap.formatRecCount++;
		}
		// Set only when at least one FORMAT was written; the early return skips it.
		mXLSFileMap.bookRecFlags |= 2;
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}
	
	
	///////////////////////////           ////////////////////////////////
	///////////////////////////   XF's    ////////////////////////////////
	///////////////////////////           ////////////////////////////////

	
	/**
	 * Writes an XF record for every cell format not yet in the file, based on
	 * the record of its parent format.
	 */
	private void writeNewXFs(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer,
							 int[] parentXfRecs, DDataBuffer destRecBuffer,
							 XLSOutputBuffer outputBuffer) throws IOException {
		
		int i, currentRecOffset, currentRecReadPos;
		int startIndex, endIndex;
		int intVal;
		
		currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		startIndex = mXLSFileMap.xfRecCount;
		endIndex = stgFile.mCellFormatCount - 1;
		
		destRecBuffer.setPosition(0);

		// An XF record is always 24 bytes (4-byte header + 20), which is the flush margin here.
		for (i=startIndex; i<=endIndex; ++i) {
			// don't write off the end of the buffer if can't fit
		    if (destRecBuffer.getPosition()+24 >= 8228) {
				// write the buffer and keep going
				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
				destRecBuffer.setPosition(0);
			}
						
			CellFormat stgFormat = stgFile.mCellFormats[i];
		
			// read the parent XF record; some of its fields are copied
			mXLSInputBuffer.setFilePosition(parentXfRecs[stgFormat.parentFormatIndex]);
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			
			// record header
			destRecBuffer.writeShort(224);
			// The body is 2+2+2+2+2+2+2+4+2 = 20 bytes, matching the writes below.
			destRecBuffer.writeShort(20);
		
			// font index
			destRecBuffer.writeShort(stgFormat.fontFormatIndex);
		
			// number format index
			destRecBuffer.writeShort(mXLSFileMap.assignedIFmtList.elementAt(stgFormat.numberFormatIndex));
			
			// Keeps the source in step with the destination fields.
			buffer.skipBytes(4);	// skip font and number format index
		
			// Flags 1 and 2 keep their bit values; flag 0x20 maps to 8.
			intVal = buffer.readShort();
			
			if ((stgFormat.flags & 1) != 0)
				intVal |= 1;
			else
				intVal &= ~1;
			
			if ((stgFormat.flags & 2) != 0)
				intVal |= 2;
			else
				intVal &= ~2;
			
			if ((stgFormat.flags & 0x20) != 0)
				intVal |= 8;
			else
				intVal &= ~8;
			
			destRecBuffer.writeShort(intVal);

			// alignment
			intVal = buffer.readShort() & ~7;
			
			// horizontal alignment
			intVal = (intVal | stgFormat.horizAlignment) & ~0x70;
			
			// vertical alignment
			intVal |= stgFormat.vertAlignment << 4;		
			
			// Bits 0-2 take horizAlignment and bits 4-6 take vertAlignment, keeping the parent's
			// other bits. Flag 4 then sets or clears the value 8.
			if ((stgFormat.flags & 4) != 0)
				intVal |= 8;
			else
				intVal &= ~8;
         
			destRecBuffer.writeShort(intVal);

			// Only the value 16 is overridden, from flag 0x10.
			intVal = buffer.readShort();
			
			if ((stgFormat.flags & 0x10) != 0)
				intVal |= 16;
			else
				intVal &= ~16;
			destRecBuffer.writeShort(intVal);
		
			// copy cell borders
			destRecBuffer.writeShort(buffer.readShort());
			destRecBuffer.writeShort(buffer.readShort());
			
			int icvTopToFls = buffer.readInt();
			int icvForeBack = buffer.readUnsignedShort();
			int originalColorIndex = parseCellShading(icvTopToFls, icvForeBack);
			
			// if we match the color, it's safest to just copy everything.
			if (stgFormat.rgbShadeColor==stgFile.mPalette[originalColorIndex - 8]) {
				destRecBuffer.writeInt(icvTopToFls);
				destRecBuffer.writeShort(icvForeBack);
				
			} else {	// otherwise set a solid pattern with the new color
				// Keeps the low 26 bits and sets the top six bits to the value 1. The low 7 bits
				// of icvForeBack then take the new color index, which must fit in 7 bits.
				icvTopToFls = icvTopToFls & 0x03FFFFFF | 0x04000000;
				icvForeBack = icvForeBack & ~0x7F;
				icvForeBack = icvForeBack | getColorIndex(stgFile, stgFormat.rgbShadeColor, true);
				destRecBuffer.writeInt(icvTopToFls);
				destRecBuffer.writeShort(icvForeBack);
			}
			
			// A new format takes its parent's source record, so later formats naming it as parent
			// read that same record.
			parentXfRecs[i] = parentXfRecs[stgFormat.parentFormatIndex];
			mXLSFileMap.xfRecCount++;
		}
		
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		
		// go back to the record that was being read
		mXLSInputBuffer.setFilePosition(currentRecOffset);
		DDataBuffer temp = mXLSInputBuffer.bufferNextRec();
		temp.skipBytes(currentRecReadPos);
	}
	

	///////////////////////////                  ////////////////////////////////
	///////////////////////////  Sheet Records   ////////////////////////////////
	///////////////////////////                  ////////////////////////////////
	
	private void writeBOUNDSHEETS(SheetToGoFile stgFile, DDataBuffer destRecBuffer,
								  XLSOutputBuffer outputBuffer, UpdateInfo updateInfo) throws IOException {
		
		int s, numSheets, recLen;
		
		numSheets = stgFile.mSheets.length;
		
		for (s = 0; s < numSheets; s++) {
			Sheet sheet = stgFile.mSheets[s];
			
			// header; start populating buffer with record data
			destRecBuffer.setPosition(0);
			destRecBuffer.writeShort(133);
			destRecBuffer.writeShort(-1);	// come back and write this later.
			// The stream offset and file position are recorded so this record can be patched after
			// the sheets are written.
			destRecBuffer.writeInt(-1);		// come back and set the stream position later.
			destRecBuffer.writeShort(sheet.optionFlags);
			writeStringToCurrentRec(destRecBuffer, true, sheet.sheetName.toCharArray());
			
			// write the buffer record length back in.
			recLen = destRecBuffer.getPosition();
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recLen - 4);
			
			// remember where the record goes so it can be updated later
			updateInfo.boundsheetInfo.addElement(outputBuffer.getFilePosition());
			updateInfo.boundsheetStreamInfo.addElement(outputBuffer.getCurrentStreamPosition());
			updateInfo.boundsheetInfo.addElement(recLen);
			updateInfo.boundsheets.write(destRecBuffer.getArray(), 0, recLen);
			
			// Write to the output file.
			outputBuffer.write(destRecBuffer.getArray(), 0, recLen);
		}
	}
	
	
	///////////////////////////                    ////////////////////////////////
	///////////////////////////  SupportingBook    ////////////////////////////////
	///////////////////////////                    ////////////////////////////////
		
	
	private void writeSUPBOOK(SheetToGoFile stgFile, DDataBuffer sourceRecBuffer,
							  DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		// a self-referencing SUPBOOK is rewritten from the model
		if (mXLSInputBuffer.getBufferedRecSize() == 4) {
			// A 4-byte SUPBOOK whose second word is 1025 refers to this file.
			sourceRecBuffer.skipBytes(2);
			if (sourceRecBuffer.readShort() == 1025) {
				
				for (int sb = 0; sb < stgFile.mSupportingBookCount; sb++)
					if (stgFile.mSupportingBooks[sb].selfReferential) {
						// write it out and get out of here
						writeSUPBOOKSELF(stgFile.mSupportingBooks[sb], destRecBuffer, outputBuffer);
						return;
					}			
                
				// With no self-referential book in the model, nothing is written for this record.
				return;
			}
		} 

		// transfer what we got
		transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
	}

	
	/**
	 * Writes a self-referencing SUPBOOK record: sheet count followed by 1025.
	 */
	private void writeSUPBOOKSELF(SupportingBook self, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		// A fixed 8-byte record: 4-byte header and 4 data bytes.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(430);
		destRecBuffer.writeShort(4);
		destRecBuffer.writeShort(self.sheetCount);
		destRecBuffer.writeShort(1025);
		
		outputBuffer.write(destRecBuffer.getArray(), 0, 8);
		mXLSFileMap.bookRecFlags |= 4;
	}
	
	
	///////////////////////////             ////////////////////////////////
	///////////////////////////  EXTERNSHEET 	////////////////////////////////
	///////////////////////////             ////////////////////////////////
		
	private void writeEXTERNSHEET(SheetToGoFile stgFile, DDataBuffer destRecBuffer,
								  XLSOutputBuffer outputBuffer) throws IOException {
		
		int xsCount = stgFile.mExternSheetCount;
		ExternSheet[] xsArray = stgFile.mExternSheets;
		
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(23);
		// 2 bytes for the count plus 6 per entry; for example, 3 entries give 20.
		destRecBuffer.writeShort(xsCount * 6 + 2);	// in this case, we know the length
		destRecBuffer.writeShort(xsCount);
		
		for (int i = 0; i < xsCount; i++) {
			destRecBuffer.writeShort(xsArray[i].supbookIndex);
			destRecBuffer.writeShort(xsArray[i].firstTabIndex);
			destRecBuffer.writeShort(xsArray[i].lastTabIndex);
		}

	 	outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.bookRecFlags |= 8;
	}
	
	
	///////////////////////////       ////////////////////////////////
	///////////////////////////  NAME ////////////////////////////////
	///////////////////////////       ////////////////////////////////
	
	private void writeNAME(SheetToGoFile stgFile, int nameIndex, DDataBuffer sourceRecBuffer,
						   DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		DefinedName name = stgFile.mDefinedNames[nameIndex];
		// The end of the record is taken before anything is read, so whatever follows the formula
		// can still be copied at the end.
		int sourceRecordEndPos = sourceRecBuffer.getPosition() + mXLSInputBuffer.getBufferedRecSize();
		
		int recordStructureFlags = sourceRecBuffer.readUnsignedShort();
		
		if ((recordStructureFlags & 0x1000) != 0) {	// copied unchanged
			transferBufferedRec(sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, outputBuffer);
			return;
		}
		
		// write the new record data to the buffer...
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(24);
		destRecBuffer.writeShort(-1);	// come back and write this later.		
		
		// store the flags as they were before
		destRecBuffer.writeShort(recordStructureFlags);
		destRecBuffer.writeByte(sourceRecBuffer.readByte());	// keyboard shortcut byte
		
		int cchSource = sourceRecBuffer.readByte();
		destRecBuffer.writeByte(cchSource); // name length
		int cceSource = sourceRecBuffer.readUnsignedShort(); // formula length
		
		destRecBuffer.writeShort(-1);	// formula length, set below
		sourceRecBuffer.skipBytes(2);
		// The source's next two words are replaced: 0, then the sheet index below.
		destRecBuffer.writeShort(0);
		sourceRecBuffer.skipBytes(2);
		
		// sheet index: first tab of the name's EXTERNSHEET entry, one-based
		if (name.externSheetIndex == -1)
			destRecBuffer.writeShort(0);
		else
			destRecBuffer.writeShort(stgFile.mExternSheets[name.externSheetIndex].firstTabIndex + 1);
		
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// string option flags: bit 0 set means two bytes per character
		int grbitSource = sourceRecBuffer.readByte();
		int bytesToTransfer;
		// A two-byte-per-character name needs twice cchSource bytes; for example, 6 characters
		// need 12 bytes.
		if ((grbitSource & 1) != 0)
			bytesToTransfer = cchSource * 2;
		else
			bytesToTransfer = cchSource;
		destRecBuffer.writeByte(grbitSource);
		
		// copy the name
		int x;
		for (x = 0; x < bytesToTransfer; x++)
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// the formula
		int cceWritten = 0;
		if (name.supported) {
			if (name.formula != null)
				cceWritten = writeFormula(-1, -1, -1, name.formula, true, destRecBuffer);
			// The source formula bytes are still skipped so the trailing bytes are read from the
			// right place.
			sourceRecBuffer.skipBytes(cceSource);	// never use source formula
		} else {
			// Unsupported names keep the source formula bytes and length unchanged.
			cceWritten = cceSource;
			for (x = 0; x < cceSource; x++)					// transfer without remapping
				destRecBuffer.writeByte(sourceRecBuffer.readByte());
		}
		
		// transfer the rest of the record (if any)
		int bytesLeft = sourceRecordEndPos - sourceRecBuffer.getPosition();
		for (x = 0; x < bytesLeft; x++)
			destRecBuffer.writeByte(sourceRecBuffer.readByte());
		
		// write the buffer back to the file
		int writtenSize = destRecBuffer.getPosition();
		destRecBuffer.setPosition(2);
		destRecBuffer.writeShort(writtenSize - 4);
		destRecBuffer.setPosition(8);
		// Formula length sits at offset 8: 4-byte header, 2 flag bytes, shortcut byte and name
		// length byte.
		destRecBuffer.writeShort(cceWritten);
		outputBuffer.write(destRecBuffer.getArray(), 0, writtenSize);
	}
	
	private boolean isNameSubrecord(int recId) {
		boolean subrecord = false;

		switch (recId) {
		// Only 2196 counts as a subrecord.
		case 2196:
			subrecord = true;
			break;
		}

		return subrecord;
	}
	
	///////////////////////////                       ////////////////////////////////
	///////////////////////////  MSODRAWINGGROUP 	  ////////////////////////////////
	///////////////////////////                       ////////////////////////////////
		
	private void writeMSODRAWINGGROUP(DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {
		
		XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;
		OverflowBuffers overflowBuffers = new OverflowBuffers();

		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(235);
		destRecBuffer.writeShort(-1);	// come back and write this later.				
		
		do {
			// The drawing group writes at most 8224 data bytes into this record and puts the rest
			// into overflowBuffers. sourceRecLen includes the 4-byte header, so 4 is taken off.
			drawingGroup.writeMSODRAWINGGROUP(sourceRecBuffer, sourceRecLen - 4, destRecBuffer, 8224, overflowBuffers);
			
			int recordSize =  destRecBuffer.getPosition();
			
			destRecBuffer.setPosition(2);
			destRecBuffer.writeShort(recordSize - 4);
			outputBuffer.write(destRecBuffer.getArray(), 0, recordSize);

			// overflow data goes into CONTINUE records
			for (int i = 0; i < overflowBuffers.array.length; i++)
			{
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(60);								
				
				overflowBuffers.array[i].setPosition(0);
				
				destRecBuffer.writeShort(overflowBuffers.array[i].getLength());
				destRecBuffer.write(overflowBuffers.array[i], overflowBuffers.array[i].getLength());

				outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
			}
			
			if (drawingGroup.isSuspended())
			{
				// A fresh set, so the CONTINUE records already written are not written again on
				// the next pass.
				overflowBuffers = new OverflowBuffers();
				
				sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				sourceRecLen = mXLSInputBuffer.getBufferedRecSize() + 4;
				int sourceRecType = mXLSInputBuffer.getBufferedRecType();
				
				// A suspended drawing group can only resume from an MSODRAWINGGROUP (235) or
				// CONTINUE (60) record; any other record ends the write with -2025. The resumed
				// output is a CONTINUE record whose length is patched after the next pass.
				if (sourceRecType == 235 || sourceRecType == 60)
				{
					destRecBuffer.setPosition(0);
					destRecBuffer.writeShort(60);
					destRecBuffer.writeShort(-1);
				}
				else
				{
					throw new SheetToGoException(-2025);
				}
			}
		} while (drawingGroup.isSuspended());
	}

	private void writeNewMSODRAWINGGROUP(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException {

		XLSDrawingGroup drawingGroup = mXLSFileMap.drawingGroup;

		if (drawingGroup != null)
		{		
			DDataBuffer sourceRecBuffer = new DDataBuffer(false);
			
			sourceRecBuffer.setData(XLSFileData.MSODRAWINGGROUP, XLSFileData.MSODRAWINGGROUP.length);
			sourceRecBuffer.setPosition(4);
			
			// The template's length includes its 4-byte header, matching the sourceRecLen
			// convention used when copying from the file.
			writeMSODRAWINGGROUP(sourceRecBuffer, sourceRecBuffer.getLength(), destRecBuffer, outputBuffer);
			mXLSFileMap.bookRecFlags |= 0x40;
		}
	}
}
