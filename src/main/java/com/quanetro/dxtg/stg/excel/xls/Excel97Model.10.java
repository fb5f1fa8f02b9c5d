package com.quanetro.dxtg.stg.excel.xls;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.MassDataMovement;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

public class Excel97Model implements ExcelModel, ExcelConstants
{
	private Vector mDataMovements = new Vector();
	private IntVector mSheetIndexMap = new IntVector();

	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	
	private boolean mEncryptionEnabled = false;
	private XLSEncryption mXLSEncryption = null;

	private static class UpdateInfo
	{
		DDataBuffer boundsheets = new DDataBuffer(false);
		IntVector boundsheetInfo = new IntVector();
		IntVector boundsheetStreamInfo = new IntVector();
		IntVector sheetOffsets = new IntVector();
		IntVector indexInfo = new IntVector();
		IntVector dbcellOffsets = new IntVector();
		IntVector indexInfoStreamPos = new IntVector();
	}

	/**
	 * A string can span into following records. A cch of -1 means the length is read here, and a
	 * grbit of -1 means the flag byte is read here. Returns null, not "", when the length is 0.
	 */
	private String parseUnicodeString(DDataBuffer recBuffer, boolean max255,
									  int cch, int grbit)
		throws IOException
	{
		String string = null;
		boolean compressed;
		int cb;
		int crun = 0;
		int cchExtRst = 0;


		if (cch == -1)
		{
			cch = recBuffer.readShort();
		}

		// The flag byte is only read for a non-empty string, so an empty string uses up just its
		// length field.
		if (grbit == -1 && cch > 0)
		{
			grbit = recBuffer.readByte();
		}
		
		if (cch == 0)
		{
			return string;
		}

		if (cch < 0)
		{
			throw new SheetToGoException(
				"Invalid unicode string in parseUnicodeString()");
		}

		if (cch > 255 && max255)
		{
			throw new SheetToGoException(
				"Invalid unicode string in parseUnicodeString()");
		}

		// Bit 0 clear means one byte per character, so the byte count equals the character count.
		if ((grbit & 1) == 0)
		{
			compressed = true;
		}
		else
		{
			compressed = false;
		}

		if ((grbit & 8) != 0)
		{
			crun = recBuffer.readUnsignedShort();
		}

		if ((grbit & 4) != 0)
		{
			cchExtRst = recBuffer.readInt();
		}

		if (compressed)
		{
			cb = cch;
		}
		else
		{
			cb = cch * 2;
		}

		// The characters run past the buffered record. Read what fits, then go on in the next
		// record, which starts with its own flag byte. That flag can switch between 8-bit and
		// 16-bit characters partway through the string.
		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCch;
			int modifiedCb;

			// For example, with cch 10 in 16-bit characters and 6 bytes left in the record: 3
			// characters are read and cch becomes 7. If the next flag byte is clear, cb becomes 7.
			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			// A 16-bit character cannot be split across records, so an odd remainder is rejected.
			if (!compressed && modifiedCb % 2 != 0)
			{
				throw new SheetToGoException(
					"Invalid unicode string in parseUnicodeString()");
			}

			if (compressed)
			{
				modifiedCch = modifiedCb;
			}
			else
			{
				modifiedCch = modifiedCb / 2;
			}

			cch -= modifiedCch;

			if (string == null)
			{
				string = this.readUnicodeString(recBuffer,
												modifiedCch,
												compressed);
			}
			else
			{
				string += this.readUnicodeString(recBuffer,
												 modifiedCch,
												 compressed);
			}

			recBuffer = moveToNextRecord(recBuffer, false);

			if ((recBuffer.readByte() & 1) == 0)
			{
				compressed = true;
			}
			else
			{
				compressed = false;
			}

			if (compressed)
			{
				cb = cch;
			}
			else
			{
				cb = cch * 2;
			}
		}

		if (string == null)
		{
			string = this.readUnicodeString(recBuffer, cch, compressed);
		}
		else
		{
			string += this.readUnicodeString(recBuffer, cch, compressed);
		}

		// Each formatting run takes 4 bytes. Runs and extended data are skipped across record
		// boundaries without any flag byte.
		cb = crun * 4;

		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCb;

			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			recBuffer.skipBytes(modifiedCb);

			recBuffer = moveToNextRecord(recBuffer, false);

			cb -= modifiedCb;
		}

		recBuffer.skipBytes(cb);

		cb = cchExtRst;

		while (mXLSInputBuffer.getFilePosition() + cb > mXLSInputBuffer.getBufferedRecEnd())
		{
			int modifiedCb;

			modifiedCb = mXLSInputBuffer.getBufferedRecEnd() -
						 mXLSInputBuffer.getFilePosition();

			recBuffer.skipBytes(modifiedCb);

			recBuffer = moveToNextRecord(recBuffer, false);

			cb -= modifiedCb;
		}

		recBuffer.skipBytes(cb);

		return string;
	}

	private String readUnicodeString(DDataBuffer recBuffer, int charCount,
    							boolean compressed) throws IOException
    {
    	char[] convertedText;
		byte[] byteBuffer;
		int pos;
	
		String string;
		
		// This is a long so that charCount * 2 cannot overflow before the bounds check.
		long byteCount = compressed ? (long) charCount : (long) charCount * 2;
		if (charCount < 0 || recBuffer.getPosition() < 0 ||
			recBuffer.getPosition() + byteCount > recBuffer.getArray().length)
		{
			throw new SheetToGoException(
				"Invalid unicode string in readUnicodeString()");
		}
		
		if (!compressed)
		{
			convertedText = new char[charCount];
		
			byteBuffer = recBuffer.getArray();
	
			pos = recBuffer.getPosition();
			for (int i = 0; i < charCount; i++)
			{
				int i1 = (byteBuffer[pos++] & 0xFF);
				
				// Two bytes per character, low byte first.
				convertedText[i] = (char) (i1 | (byteBuffer[pos++] << 8 & 0xFF00));
			}
			
			string = new String(convertedText);
			recBuffer.skipBytes(charCount << 1);
		}
		else
		{
			string = new String(recBuffer.getArray(), recBuffer.getPosition(), charCount);
			recBuffer.skipBytes(charCount);
		}
		
		return string;
    }
    
	/**
	 * Copies the workbook globals record by record, replacing or adding records for edited
	 * content, and then writes each worksheet.
	 */
	private void saveWorkbookStream(int destStreamIndex, OLEFile destFile,
				SheetToGoFile stgFile, StatusUpdater statusUpdater,
				UpdateInfo updateInfo, byte[] transferBuffer)
		throws IOException
	{
		DDataBuffer destRecBuffer = new DDataBuffer(false);
		DDataBuffer sourceRecBuffer;
		XLSOutputBuffer outputBuffer;
		boolean skipNameSubrecords = false;
		boolean handledExternSheets = false;
		boolean handledBoundsheets = false;
		boolean appliedDrawingEdits = false;
		int translatedNameIndex = 0;
		int[] xfRecordOffsets;
		int[] fontRecordOffsets = null;
		int writtenFormatRecs = 0;
		int writtenXfRecs = 0;
		int writtenFontRecs = 0;

		if (stgFile.isContentLocked())
		{
			throw new SheetToGoException(
				"Attempting to save a locked spreadsheet!");
		}

		xfRecordOffsets = new int[stgFile.mCellFormatCount];

		outputBuffer = new XLSOutputBuffer(destFile, destStreamIndex, transferBuffer);

		if (mEncryptionEnabled)
		{
			outputBuffer.setEncryptionData(mXLSEncryption);
		}

		// Must run before the copy so that the file map's per-sheet arrays line up with the
		// current sheet order.
		handleSheetMovements();

		mXLSInputBuffer.setFilePosition(0);

		while (true)
		{
			int recId;
			int recSize;

			if (statusUpdater != null)
			{
				statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition());
			}

			sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
			recId = mXLSInputBuffer.getBufferedRecType();
			recSize = mXLSInputBuffer.getBufferedRecSize() + 4;

			if (skipNameSubrecords && isNameSubrecord(recId))
			{
				continue;
			}

			skipNameSubrecords = false;

			// BOF record
			if (recId == 2057)
			{
				this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
			}
			else if (recId == 61)
			{
				writeWINDOW1(stgFile, sourceRecBuffer, destRecBuffer, outputBuffer);
			}
			else if (recId == 49)
			{
				// The offsets array is sized only after createRequiredSTGFonts has added any fonts
				// it needs.
				if (writtenFontRecs == 0)
				{
					createRequiredSTGFonts(stgFile);
					fontRecordOffsets = new int[stgFile.mFontFormatCount];
				}

				if (writtenFontRecs < mXLSFileMap.fontRecCount)
				{
					fontRecordOffsets[writtenFontRecs++] = mXLSInputBuffer.getBufferedRecStart();
					transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);

					// The slot after the fourth font holds -1 and has no source record.
					if (writtenFontRecs == 4)
					{
						fontRecordOffsets[writtenFontRecs++] = -1;
					}
				}

				if (writtenFontRecs >= mXLSFileMap.fontRecCount)
				{
					writeNewFONTs(stgFile, sourceRecBuffer, fontRecordOffsets,
								  destRecBuffer, outputBuffer);
				}
			}
			else
			{
				if (recId == 1054 ||
					((mXLSFileMap.bookRecFlags & 2) == 0 &&
					 recBetween(recId, 23, 39, 0)))
				{
					if (writtenFormatRecs < mXLSFileMap.formatRecCount)
					{
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
					}
					
					writtenFormatRecs++;

					if (writtenFormatRecs >= mXLSFileMap.formatRecCount)
					{
						writeNewFORMATs(stgFile, destRecBuffer, outputBuffer);
					}

					// Record 1054 is already handled here, so it must not be copied again further
					// down.
					if (recId == 1054)
					{
						continue;
					}
				}

				if (recId == 224)
				{
					if (writtenXfRecs < mXLSFileMap.xfRecCount)
					{
						xfRecordOffsets[writtenXfRecs++] = mXLSInputBuffer.getBufferedRecStart();
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
					}
					else
					{
						writtenXfRecs++;
					}

					if (writtenXfRecs >= mXLSFileMap.xfRecCount)
					{
						writeNewXFs(stgFile, sourceRecBuffer, xfRecordOffsets,
									destRecBuffer, outputBuffer);
					}
				}
				else if (recId == 133)
				{
					// Every BOUNDSHEET is written at the first one. Any later source BOUNDSHEET
					// records are dropped.
					if (!handledBoundsheets)
					{
						writeBOUNDSHEETS(stgFile, destRecBuffer, outputBuffer, updateInfo);
						handledBoundsheets = true;
					}
				}
				else if (recId == 430)
				{
					writeSUPBOOK(stgFile, sourceRecBuffer, destRecBuffer, outputBuffer);
				}
				else
				{
					if (!handledExternSheets &&
						(recId == 23 ||
						 ((mXLSFileMap.bookRecFlags & 8) == 0 &&
						  recBetween(recId, 34, 39, 0))))
					{
						int numSupbooks = stgFile.mSupportingBookCount;

						if (numSupbooks != 0 &&
							stgFile.mSupportingBooks[numSupbooks-1].selfReferential &&
							(mXLSFileMap.bookRecFlags & 4) == 0)
						{
							writeSUPBOOKSELF(stgFile.mSupportingBooks[numSupbooks-1], destRecBuffer, outputBuffer);
						}

						if (stgFile.mExternSheetCount != 0)
						{
							writeEXTERNSHEET(stgFile, destRecBuffer, outputBuffer);
						}

						handledExternSheets = true;

						// Record 23 is replaced by writeEXTERNSHEET instead of being copied.
						if (recId == 23)
						{
							continue;
						}
					}

					if (recId == 24)
					{
						int targetId;
						int n;

						// definedNameIdMap lists, in file order, the engine id of each source NAME
						// record that has not been handled yet.
						targetId = mXLSFileMap.definedNameIdMap.elementAt(translatedNameIndex);

						for (n = 0; n < stgFile.mDefinedNameCount; n++)
						{
							if (stgFile.mDefinedNames[n].engineId == targetId)
							{
								break;
							}
						}

						if (n < stgFile.mDefinedNameCount)
						{
							writeNAME(stgFile, n, sourceRecBuffer, destRecBuffer, outputBuffer);
							translatedNameIndex++;
						}
						else
						{
							// The name no longer exists. Its map entry is removed rather than
							// skipped, so translatedNameIndex still points at the next source
							// name. The subrecords that follow it are dropped as well.
							mXLSFileMap.definedNameIdMap.removeElementAt(translatedNameIndex);
							skipNameSubrecords = true;
						}

						continue;
					}
					else if (!appliedDrawingEdits &&
							 (recId == 235 ||
							  ((mXLSFileMap.bookRecFlags & 0x40) == 0 &&
							   recBetween(recId, 36, 39, 0))))
					{
						applyDrawingEdits(stgFile);

						if (recId == 235)
						{
							writeMSODRAWINGGROUP(sourceRecBuffer, recSize,
												 destRecBuffer, outputBuffer);
						}
						else
						{
							writeNewMSODRAWINGGROUP(destRecBuffer, outputBuffer);
						}

						appliedDrawingEdits = true;

						if (recId == 235)
						{
							continue;
						}
					}

					if (recId == 252 ||
						((mXLSFileMap.bookRecFlags & 1) == 0 &&
						 recBetween(recId, 37, 39, 0)))
					{
						writeSST(sourceRecBuffer, destRecBuffer, outputBuffer);
						writeEXTSST(destRecBuffer, outputBuffer);
					}

					// The source EXTSST (255) is dropped because writeEXTSST has already produced
					// a new one.
					if (recId != 252 && recId != 255)
					{
						// EOF of the workbook globals: the worksheets follow
						if (recId == 10)
						{
							this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);

							for (int s = 0; s < stgFile.mSheets.length; s++)
							{
								// The offset is recorded before writing, so it marks where this
								// sheet starts in the new stream.
								updateInfo.sheetOffsets.addElement(outputBuffer.getStreamSize());

								// An offset of -1 marks a sheet inserted since loading, which has
								// no source data to copy.
								if (mXLSFileMap.sheetOffsets.elementAt(s) != -1)
								{
									writeWorksheet(stgFile, s, outputBuffer, destRecBuffer, updateInfo);
								}
								else
								{
									writeNewWorksheet(stgFile, s, outputBuffer, destRecBuffer, updateInfo);
								}

								if (statusUpdater != null)
								{
									statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition());
								}
							}
							
							// From here on the map refers to the saved stream, not the source.
							for (int x = 0; x < mXLSFileMap.sheetOffsets.size(); x++)
							{
								mXLSFileMap.sheetOffsets.setElementAt(updateInfo.sheetOffsets.elementAt(x), x);
							}
							
							break;
						}
						else
						{
							this.transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
						}
					}
				}
			}
		}

		outputBuffer.flush();
		
		// These movements are now reflected in the file map, so replaying them on a later save
		// would shift sheets twice.
		mDataMovements.removeAllElements();
		mSheetIndexMap.removeAllElements();
		
		finalizeDrawingEdits(stgFile);
	}

	/**
	 * mSheetIndexMap starts as the identity. Movements are applied in the order they were
	 * recorded, so each index refers to sheet positions after the movements before it.
	 */
	private void handleSheetMovements()
	{
		int sheetCount = mXLSFileMap.sheetIds.length;
		int i;
		int count = mDataMovements.size();

		mSheetIndexMap.removeAllElements();

		for (i = 0; i < sheetCount; i++)
		{
			mSheetIndexMap.addElement(i);
		}

		for (i = 0; i < count; i++)
		{
			MassDataMovement mdm =
				(MassDataMovement)mDataMovements.elementAt(i);

			switch (mdm.type)
			{
			case 0 :
				handleSheetInsertion(mdm.index);
				break;

			case 1 :
				handleSheetDeletion(mdm.index);
				break;
			}
		}
	}

	/**
	 * Every per-sheet array and vector must grow at the same index to stay parallel. -1 marks a
	 * sheet that has no source data.
	 */
	private void handleSheetInsertion(int insertIndex)
	{
		mXLSFileMap.sheetRecFlags =
			arrayInsert(mXLSFileMap.sheetRecFlags, insertIndex, 0);
		mXLSFileMap.rowBlockStartOffsets =
			arrayInsert(mXLSFileMap.rowBlockStartOffsets, insertIndex, -1);
		mXLSFileMap.rowBlockEndOffsets =
			arrayInsert(mXLSFileMap.rowBlockEndOffsets, insertIndex, -1);
		mXLSFileMap.sheetDrawEditOffsets =
			arrayInsert(mXLSFileMap.sheetDrawEditOffsets, insertIndex, -1);
		mXLSFileMap.sheetNoteRecCounts =
			arrayInsert(mXLSFileMap.sheetNoteRecCounts, insertIndex, 0);
		// The new id is one above the highest id assigned so far, so it never repeats an existing
		// one.
		mXLSFileMap.sheetIds =
			arrayInsert(mXLSFileMap.sheetIds, insertIndex, ++mXLSFileMap.maxAssignedSheetId);
		mXLSFileMap.sheetOffsets.insertElementAt(-1, insertIndex);
		mSheetIndexMap.insertElementAt(-1, insertIndex);
	}

	private void handleSheetDeletion(int deleteIndex)
	{
		int deletionId = mXLSFileMap.sheetIds[deleteIndex];
		// The drawing is looked up by sheet id, so this has to happen before the id is removed
		// from sheetIds.
		XLSDrawing drawing = getSheetDrawing(deletionId);
		
		if (drawing != null)
		{
			drawing.setIsSheetDeleted();
		}
		
		mXLSFileMap.sheetRecFlags =
			arrayRemove(mXLSFileMap.sheetRecFlags, deleteIndex);
		mXLSFileMap.rowBlockStartOffsets =
			arrayRemove(mXLSFileMap.rowBlockStartOffsets, deleteIndex);
		mXLSFileMap.rowBlockEndOffsets =
			arrayRemove(mXLSFileMap.rowBlockEndOffsets, deleteIndex);
		mXLSFileMap.sheetDrawEditOffsets =
			arrayRemove(mXLSFileMap.sheetDrawEditOffsets, deleteIndex);
		mXLSFileMap.sheetNoteRecCounts =
			arrayRemove(mXLSFileMap.sheetNoteRecCounts, deleteIndex);
		mXLSFileMap.sheetIds =
			arrayRemove(mXLSFileMap.sheetIds, deleteIndex);
		mXLSFileMap.sheetOffsets.removeElementAt(deleteIndex);
		mSheetIndexMap.removeElementAt(deleteIndex);
	}
	
}
