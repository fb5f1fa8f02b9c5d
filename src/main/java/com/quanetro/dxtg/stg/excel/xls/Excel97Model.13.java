package com.quanetro.dxtg.stg.excel.xls;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;

public class Excel97Model
	implements ExcelModel, ExcelConstants
{
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();

	// -----------------------------------------------------------------------
	// METHOD:	writeSST()
	// 
	// Copies the original SST and CONTINUE records to the output, updates
	// the string counts and appends the strings added by the user.
	// -----------------------------------------------------------------------
	private void writeSST(DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int recStart, recSize, recType;
		DDataBuffer buffer;
		int sstOffsetAdjustment = 0;
		destRecBuffer.setPosition(0);
		int iRec;
		// sstRecordLimits holds the start of each SST/CONTINUE record plus the end of the last, so
		// n limits describe n-1 records. With no limits the loop does not run and the adjustment
		// stays 0.
		for (iRec = 0; iRec < mXLSFileMap.sstRecordLimits.size() - 1; iRec++)
		{
			recStart = mXLSFileMap.sstRecordLimits.elementAt(iRec);
			recSize = mXLSFileMap.sstRecordLimits.elementAt(iRec + 1) - recStart;
			mXLSInputBuffer.setFilePosition(recStart);
			buffer = mXLSInputBuffer.bufferNextRec();
			// All SST positions kept in the file map are positions in the original file. The
			// difference between where the first SST record lands in the output and where it sat
			// originally shifts every one of them. For example, an SST that started at 5000 and
			// now starts at 5200 gives +200.
			if (iRec == 0)
				sstOffsetAdjustment = outputBuffer.getStreamSize() - recStart;
			recType = mXLSInputBuffer.getBufferedRecType();
			// The record size implied by the limits must match the header's data size plus its
			// 4-byte header. Otherwise the file map no longer describes this file.
			if (recSize != mXLSInputBuffer.getBufferedRecSize() + 4)
				throw new SheetToGoException(-2009);
			if (recType != 252 && recType != 60)	// SST or CONTINUE.
				throw new SheetToGoException(-2009);
			// bufferNextRec leaves the position after the 4-byte header, and the copy must include
			// it.
			buffer.setPosition(buffer.getPosition() - 4);	// Back up to include rec type & size.
			destRecBuffer.setPosition(0);
			destRecBuffer.write(buffer.getArray(), buffer.getPosition(), recSize);
			buffer.setPosition(buffer.getPosition() + recSize);
			if (recType == 252)
			{
				int stringUseCount, uniqueStringCount;
				destRecBuffer.setPosition(4);
				stringUseCount = destRecBuffer.readInt();
				uniqueStringCount = destRecBuffer.readInt();
				// The original unique count must agree with the strings the file map indexed, or
				// the offsets adjusted below would not line up.
				if (uniqueStringCount != mXLSFileMap.sstStringCount)
					throw new SheetToGoException(-2009);
				stringUseCount += mXLSFileMap.userAddedStringCount;
				uniqueStringCount += mXLSFileMap.userAddedStringCount;
				destRecBuffer.setPosition(4);
				destRecBuffer.writeInt(stringUseCount);
				destRecBuffer.writeInt(uniqueStringCount);
			}
			destRecBuffer.setPosition(recSize);
			// The last record stays in destRecBuffer so that the new
			// strings are appended to it.
			if (iRec == mXLSFileMap.sstRecordLimits.size() - 2)
				break;
			outputBuffer.write(destRecBuffer.getArray(), 0, recSize);
		}
		// The new SST's limits are already output positions, which matches the zero adjustment
		// left by the skipped loop. destRecBuffer ends at 12, past the 8 data bytes.
		if (mXLSFileMap.sstRecordLimits.size() == 0)	// SST was missing in original.
		{
			// Make new, empty SST in destRecBuffer.
			destRecBuffer.setPosition(0);
			destRecBuffer.writeShort(252);
			destRecBuffer.writeShort(8);	// Empty SST data is 8 bytes.
			destRecBuffer.writeInt(mXLSFileMap.userAddedStringCount);
			destRecBuffer.writeInt(mXLSFileMap.userAddedStringCount);
			mXLSFileMap.sstRecordLimits.addElement(outputBuffer.getStreamSize());
			mXLSFileMap.sstRecordLimits.addElement(
				outputBuffer.getStreamSize() + destRecBuffer.getPosition());
		}
		// Need to adjust sstRecordLimits and sstStringOffsets by adjustment from
		// original XLS file.
		int i;
		for (i = 0; i < mXLSFileMap.sstRecordLimits.size(); i++)
			mXLSFileMap.sstRecordLimits.setElementAt(
				mXLSFileMap.sstRecordLimits.elementAt(i) + sstOffsetAdjustment, i);
		// This uses sstStringCount before the increments below, so only the original strings'
		// offsets are shifted. New strings get their offsets from writeStringToRec.
		for (i = 0; i < mXLSFileMap.sstStringCount; i++)
			mXLSFileMap.sstStringOffsets.setElementAt(
				mXLSFileMap.sstStringOffsets.elementAt(i) + sstOffsetAdjustment, i);
		// Add our new strings to this last SST record.
		int iString;
		for (iString = 0; iString < mXLSFileMap.userAddedStringCount; iString++)
		{
			writeStringToRec(destRecBuffer, 8224, false,
				mXLSFileMap.userAddedStrings[iString],
				iString == mXLSFileMap.userAddedStringCount - 1,
				mXLSFileMap.sstStringOffsets, mXLSFileMap.sstRecordLimits,
				outputBuffer);
			mXLSFileMap.sstStringCount++;
		}
		// With no new strings, nothing else writes the held-back last record. Otherwise it is left
		// to writeStringToRec, which is told which string is the last.
		if (mXLSFileMap.userAddedStringCount == 0)
			outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		// Clearing the added strings keeps a later call from appending them a second time.
		mXLSFileMap.bookRecFlags |= 1;
		mXLSFileMap.userAddedStrings = new String[0];
		mXLSFileMap.userAddedStringCount = 0;
	}
	
	// -----------------------------------------------------------------------
	// METHOD:	writeEXTSST()
	// 
	// Writes a new EXTSST record that indexes the string offsets of the SST.
	// -----------------------------------------------------------------------
	private void writeEXTSST(DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int sstStringCount = mXLSFileMap.sstStringCount;
		int stringsInBucket;
		// This aims at 8 strings per bucket, capped at 1027 buckets. For example, 100 strings give
		// 13 buckets of 8. 20000 strings give 1027 buckets of ceil(20000/1027) = 20.
		int numBuckets = Math.min(1024 + 3, (sstStringCount + 7) / 8);
		if (numBuckets > 0 && sstStringCount / numBuckets > 0xFFFF)
			numBuckets = sstStringCount / 0x10000;
		if (numBuckets > 0 && (sstStringCount + numBuckets - 1) / numBuckets > 8)
			stringsInBucket = (sstStringCount + numBuckets - 1) / numBuckets;
		else
			stringsInBucket = 8;
		// Each bucket takes 8 bytes (stream offset, offset within the record, reserved), plus the
		// 2-byte strings-per-bucket count.
		int recSize = numBuckets * 8 + 2;
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(255);	// EXTSST
		destRecBuffer.writeShort(recSize);
		destRecBuffer.writeShort(stringsInBucket);
		int i, ib, r, cb;
		for (i = 0; i < sstStringCount; i++)
		{
			if (i % stringsInBucket == 0)
			{
				// The top bit is cleared before the value is used as a stream offset.
				ib = mXLSFileMap.sstStringOffsets.elementAt(i) & 0x7FFFFFFF;
				for (r = 0; r < mXLSFileMap.sstRecordLimits.size() - 1; r++)
				{
					if (ib >= mXLSFileMap.sstRecordLimits.elementAt(r)
						&& ib < mXLSFileMap.sstRecordLimits.elementAt(r + 1))
						break;
				}
				if (r >= mXLSFileMap.sstRecordLimits.size() - 1)
					throw new SheetToGoException(-2009);
				// The offset is measured from the record start, header included. A string at 5210
				// in a record starting at 5200 gives 10.
				cb = ib - mXLSFileMap.sstRecordLimits.elementAt(r);
				destRecBuffer.writeInt(ib);
				destRecBuffer.writeShort(cb);
				destRecBuffer.writeShort(0);
			}
		}
		// Fill out to record limit.
		while (destRecBuffer.getPosition() != (recSize + 4))
			destRecBuffer.writeByte(0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	// -----------------------------------------------------------------------
	// METHOD:	writePlaceholderINDEX()
	// 
	// Writes an INDEX record whose row block offsets are all placeholders.
	// Returns the number of row blocks.
	// -----------------------------------------------------------------------
	private int writePlaceholderINDEX(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int firstUsedRow = 0;
		int firstUnusedRow = stgFile.mSheets[sheetIndex].lastRow + 1;
		// This is a ceiling division. A lastRow of 99 gives 100 rows, so 4 blocks and a 32-byte
		// record.
		int numRowBlocks = ((firstUnusedRow - firstUsedRow) +
			32 - 1) / 32;	// 32 rows per block.
		int recSize = 16 + (numRowBlocks * 4);
		int rb;
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(523);	// INDEX
  		destRecBuffer.writeShort(recSize);
		destRecBuffer.writeInt(0);
		destRecBuffer.writeInt(firstUsedRow);
		destRecBuffer.writeInt(firstUnusedRow);
		destRecBuffer.writeInt(0);
		for (rb = 0; rb < numRowBlocks; rb++)
			destRecBuffer.writeInt(0xFFFFFFFF);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.sheetRecFlags[sheetIndex] |= 8;
		return numRowBlocks;
	}
	
	// -----------------------------------------------------------------------
	// METHOD:	writeDEFAULTROWHEIGHT()
	// 
	// Writes the DEFAULTROWHEIGHT record from the sheet's row defaults.
	// -----------------------------------------------------------------------
	private void writeDEFAULTROWHEIGHT(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer sourceRecBuffer, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(549);	// DEFAULTROWHEIGHT
		destRecBuffer.writeShort(4);	// Fixed size.
		// The flags are read before the height to follow the source record's order. Bits other
		// than 1 and 2 are kept from the original.
		int newRowDefaults = sourceRecBuffer.readUnsignedShort();
		// Use the rowFlags in sheets[] to over-ride rowFlags read in
		// from original XLS file.
		if ((stgFile.mSheets[sheetIndex].defaultRowFlags &
			0x40) == 0)
			newRowDefaults &= ~1;
		else
			newRowDefaults |= 1;
		if ((stgFile.mSheets[sheetIndex].defaultRowFlags &
			0x20) == 0)
			newRowDefaults &= ~2;
		else
			newRowDefaults |= 2;
		destRecBuffer.writeShort(newRowDefaults);
		// Skipping keeps sourceRecBuffer in step even though the sheet's height replaces the
		// original.
		sourceRecBuffer.skipBytes(2);	// Skip original default row height.
		destRecBuffer.writeShort(stgFile.mSheets[sheetIndex].defaultRowHeight);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
		mXLSFileMap.sheetRecFlags[sheetIndex] |= 0x10;
	}
	
	// -----------------------------------------------------------------------
	// METHOD:	writePROTECT()
	// 
	// Writes a PROTECT record.
	// -----------------------------------------------------------------------
	private void writePROTECT(boolean isProtected, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(18);	// PROTECT
		destRecBuffer.writeShort(2);	// Fixed size.
		destRecBuffer.writeShort(isProtected ? 1 : 0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}

	// -----------------------------------------------------------------------
	// METHOD:	writeCOLINFOs()
	// 
	// Writes COLINFO records for the non-default column ranges of a sheet.
	// -----------------------------------------------------------------------
	private void writeCOLINFOs(SheetToGoFile stgFile, int sheetIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		DDataBuffer columnData = stgFile.mSheets[sheetIndex].columnFormatData;
		int[] columnRanges = stgFile.mSheets[sheetIndex].columnFormatRanges.getArray();
		// Range r covers columns columnRanges[r] through columnRanges[r+1]-1, so n boundaries give
		// n-1 ranges.
		int rangeCount = stgFile.mSheets[sheetIndex].columnFormatRanges.size() - 1;
		int coldxPrev = -1, ixfePrev = -1, grbitPrev = -1;
		Sheet sheet = stgFile.mSheets[sheetIndex];
		columnData.setPosition(0);
		destRecBuffer.setPosition(0);
		int coldx, ixfe, grbit;
		int r, colFirst, colLast;
		for (r = 0; r < rangeCount; r++)
		{
			colFirst = columnRanges[r];
			colLast = columnRanges[r + 1] - 1;
			if (colLast < colFirst)
				throw new SheetToGoException("Corrupt column data detected in writeCOLINFO()");
			if (colFirst >= SheetToGoFile.MAX_COLUMN_COUNT)
				break;
			// A range ending at the last column (255) is extended to 256.
			if (colLast == 0xFF)
				colLast++;
			// Each range consumes 6 bytes of columnData in order. That is why the bytes are read
			// even for ranges that are skipped or merged.
			coldx = columnData.readUnsignedShort();
			// The comparison happens on the unconverted twips width. coldxPrev starts at -1 and
			// coldx is unsigned, so the first range can never match.
			ixfe = columnData.readShort();
			grbit = columnData.readShort();
			// Don't spew out default-width columns.
			if (coldx == sheet.defaultColumnWidth
				&& ixfe == 15
				&& grbit == 0)
				coldxPrev = ixfePrev = grbitPrev = -1;	// Reset run compare.
			else if (coldx == coldxPrev && ixfe == ixfePrev && grbit == grbitPrev)
			{
				// If this column is equivalent to the last block, then
				// all we need do is increase the previous column extent.
				destRecBuffer.setPosition(destRecBuffer.getPosition() - 10);
				destRecBuffer.writeShort(colLast);
				destRecBuffer.skipBytes(8);
			}
			else
			{
				destRecBuffer.writeShort(125);	// COLINFO
				destRecBuffer.writeShort(12);	// Size of record data.
				destRecBuffer.writeShort(colFirst);
				destRecBuffer.writeShort(colLast);
				destRecBuffer.writeShort(twipsToChars256(coldx));
				destRecBuffer.writeShort(ixfe);
				destRecBuffer.writeShort(grbit);
				destRecBuffer.writeShort(0);
				coldxPrev = coldx;
				ixfePrev = ixfe;
				grbitPrev = grbit;
			}
		}
		if (destRecBuffer.getPosition() != 0)
			mXLSFileMap.sheetRecFlags[sheetIndex] |= 1;
		else
			mXLSFileMap.sheetRecFlags[sheetIndex] &= ~1;
		// The top bit of the sheet flags is always cleared here.
		mXLSFileMap.sheetRecFlags[sheetIndex] &= 0x7FFFFFFF;
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}
	
	// -----------------------------------------------------------------------
	// METHOD:	writeROW()
	// 
	// Writes the ROW record for one row and returns its size.
	// -----------------------------------------------------------------------
	private int writeROW(SheetToGoFile stgFile, int sheetIndex, int rowIndex,
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer)
		throws IOException
	{
		Sheet sheet = stgFile.mSheets[sheetIndex];
		IntVector rowFormatRanges = sheet.rowFormatRanges;
		DDataBuffer rowFormatData = sheet.rowFormatData;
		RowFormatPlex.seekRowData(rowFormatRanges, rowFormatData, rowIndex);
		int miyRw = rowFormatData.readShort();
		int ixfe = rowFormatData.readShort();
		int grbit = rowFormatData.readShort();
		// A low 12 bits of 0xFFF means the row has no XF of its own, so the XF field becomes 0.
		if ((ixfe & 0x0FFF) == 0x0FFF)	// If 0xFFF, means inheriting essentially default XF.
			ixfe &= ~0x0FFF;
		else
			grbit |= 0x80;	// Row has its own XF.
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(520);	// ROW
		destRecBuffer.writeShort(16);	// Fixed size.
		destRecBuffer.writeShort(rowIndex);
		destRecBuffer.writeShort(0);
		// This is one past the last used column.
		destRecBuffer.writeShort(sheet.lastDataColumn + 1);
		destRecBuffer.writeShort(miyRw);
		destRecBuffer.writeShort(0);
		destRecBuffer.writeShort(0);
		destRecBuffer.writeShort(grbit);
		destRecBuffer.writeShort(ixfe);
		outputBuffer.write(destRecBuffer.getArray(), 0, 20);
		// 4 bytes of header plus 16 bytes of data.
		return 20;
	}
	
	// -----------------------------------------------------------------------
	// METHOD:	writeCELL()
	// 
	// Writes the record(s) for one cell and returns the bytes written.
	// -----------------------------------------------------------------------
	private int writeCELL(SheetToGoFile stgFile, Cell cell, DDataBuffer destRecBuffer,
		XLSOutputBuffer outputBuffer)
		throws IOException
	{
		int bytesWritten = 0;
		destRecBuffer.setPosition(0);
		if (cell.formulaIndex == -1)	// No formula.
		{
			switch (cell.type)
			{
				case 1:
					destRecBuffer.writeShort(513);	// BLANK
					destRecBuffer.writeShort(6);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					outputBuffer.write(destRecBuffer.getArray(), 0, 10);
					bytesWritten += 10;
					break;
				case 2:
					destRecBuffer.writeShort(253);	// LABELSST
					destRecBuffer.writeShort(10);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					destRecBuffer.writeInt((int)cell.value);	// SST index.
					outputBuffer.write(destRecBuffer.getArray(), 0, 14);
					bytesWritten += 14;
					break;
				case 3:
					// If number happens to have only integer value and is
					// small enough to fit in RK format, write it out in
					// RK format.
					if ((cell.value - (int)cell.value == 0.0) &&
						(((int)cell.value << 2) >> 2) == (int)cell.value)
					{
						destRecBuffer.writeShort(638);	// RK
						destRecBuffer.writeShort(10);	// Fixed size.
						destRecBuffer.writeShort(cell.row);
						destRecBuffer.writeShort(cell.column);
						destRecBuffer.writeShort(cell.formatIndex);
						// Write value as 30-bit int, shifted up two; bit 1
						// marks it as an integer.
						destRecBuffer.writeInt(((int)cell.value << 2) + 2);
						outputBuffer.write(destRecBuffer.getArray(), 0, 14);
						bytesWritten += 14;
					}
					else // Write number out as double.
					{
						destRecBuffer.writeShort(515);	// NUMBER
						destRecBuffer.writeShort(14);	// Fixed size.
						destRecBuffer.writeShort(cell.row);
						destRecBuffer.writeShort(cell.column);
						destRecBuffer.writeShort(cell.formatIndex);
						destRecBuffer.writeDouble(cell.value);
						outputBuffer.write(destRecBuffer.getArray(), 0, 18);
						bytesWritten += 18;
					}
					break;
				case 4:
				case 5:
					destRecBuffer.writeShort(517);	// BOOLERR
					destRecBuffer.writeShort(8);	// Fixed size.
					destRecBuffer.writeShort(cell.row);
					destRecBuffer.writeShort(cell.column);
					destRecBuffer.writeShort(cell.formatIndex);
					// The second byte is 1 for type 4 and 0 for type 5. This matches the formula
					// result codes 2 and 1 used below for the same types.
					destRecBuffer.writeByte((int)cell.value);
					if (cell.type == 4)
						destRecBuffer.writeByte(1);
					else
						destRecBuffer.writeByte(0);
					outputBuffer.write(destRecBuffer.getArray(), 0, 12);
					bytesWritten += 12;
					break;
				default:
					throw new SheetToGoException("Invalid cell type in writeCELL()");
			}
		}
		else	// Cell has a formula.
		{
			boolean writeStringRec = false;
			// Record size unknown at this time. Will write below.
			destRecBuffer.writeShort(6);	// FORMULA
			// The size placeholder is patched once the formula length is known.
			destRecBuffer.writeShort(0xFFFF);
			destRecBuffer.writeShort(cell.row);
			destRecBuffer.writeShort(cell.column);
			destRecBuffer.writeShort(cell.formatIndex);
			switch (cell.type)
			{
				case 1:
					destRecBuffer.writeByte(3);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeInt(0);
					// A trailing 0xFFFF marks the 8 result bytes as a non-numeric result rather
					// than a double.
					destRecBuffer.writeShort(0xFFFF);
					break;
				case 2:
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeInt(0);
					destRecBuffer.writeShort(0xFFFF);
					writeStringRec = true;
					break;
				case 3:
					destRecBuffer.writeDouble(cell.value);
					break;
				case 4:
					destRecBuffer.writeByte(2);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte((int)cell.value);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeShort(0);
					destRecBuffer.writeShort(0xFFFF);
					break;
				case 5:
					destRecBuffer.writeByte(1);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeByte((int)cell.value);
					destRecBuffer.writeByte(0);
					destRecBuffer.writeShort(0);
					destRecBuffer.writeShort(0xFFFF);
					break;
				default:
					throw new SheetToGoException("Invalid cell type in writeCELL()");
			}
			destRecBuffer.writeShort(0);	// No flags.
			destRecBuffer.writeInt(0);		// No chn.
			// Output: ptg stream. Size written below.
			bytesWritten += 24;	// Size of fixed-size part of FORMULA record.
			bytesWritten += writeFormula(cell.sheet, cell.row, cell.column, stgFile.mFormulas[cell.formulaIndex],
				false, destRecBuffer);
			destRecBuffer.setPosition(2);
			// Now we know data size
			destRecBuffer.writeShort(bytesWritten - 4);
			outputBuffer.write(destRecBuffer.getArray(), 0, bytesWritten);
			if (writeStringRec)
			{
				int stringId = (int)cell.value;
				// Bit 31 must be set. The low 31 bits index formulaResultStrings, so 0x80000003
				// selects entry 3.
				if (((1<<31) & stringId) == 0)
					throw new SheetToGoException("Invalid formula result string in writeCELL()");
				destRecBuffer.setPosition(0);
				destRecBuffer.writeShort(519);	// STRING
				destRecBuffer.writeShort(0xFFFF);
				String value = mXLSFileMap.formulaResultStrings[((1<<31) - 1) & stringId];
				writeStringToRec(destRecBuffer, 8220, false, value, true, null, null,
					outputBuffer);
			}
		}
		return bytesWritten;
	}
}
