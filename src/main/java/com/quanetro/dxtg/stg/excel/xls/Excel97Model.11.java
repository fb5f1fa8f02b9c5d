package com.quanetro.dxtg.stg.excel.xls;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

/**
 * Concrete Excel model for the Excel 97 version of Excel.
 */
public class Excel97Model implements ExcelModel, ExcelConstants
{
	/** Drawing on a worksheet (non-dialog, non-chart sheet) */
	private XLSDrawing mSheetDrawing = null; // null if no drawing
	
	/** Number of charts written up to current time */
	private int mWrittenChartCount = 0;

	/** Data movements that need to be made to the file */
	private Vector mDataMovements = new Vector();
	
	/** Record buffer */
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	
	/** Verbose scan info */
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	
	/** Workbook update stream data */
	private static class UpdateInfo
	{
		DDataBuffer boundsheets;
		IntVector boundsheetInfo;
		IntVector boundsheetStreamInfo;
		
		IntVector sheetOffsets;
		/**
		 * Two entries per INDEX placeholder: its output file position, then its row block count.
		 */
		IntVector indexInfo;
		IntVector dbcellOffsets;
		/**
		 * One output stream position per INDEX placeholder, in the same order as the indexInfo
		 * pairs.
		 */
		IntVector indexInfoStreamPos;

		public UpdateInfo()
		{
			boundsheets = new DDataBuffer(false); 
			boundsheetInfo = new IntVector();
			boundsheetStreamInfo = new IntVector();
			
			sheetOffsets = new IntVector();
			indexInfo = new IntVector();
			dbcellOffsets = new IntVector();
			indexInfoStreamPos = new IntVector();
		}
	}

	private void writeWorksheet(SheetToGoFile stgFile, int curSheetIndex,
		XLSOutputBuffer outputBuffer, DDataBuffer destRecBuffer, 
		UpdateInfo updateInfo) throws IOException
	{
		// rowBlockCount stays -1 until an INDEX placeholder is written. writeRowBlocks receives
		// whatever value it holds when the row blocks are reached.
		int rowBlockCount = -1, activePane = -1;
		boolean rowBlocksWritten = false, drawEditsWritten = false, 
			colInfoProcessed = false, selectionsProcessed = false, 
			protectionProcessed = false, featheaderProcessed = false, 
			mergeCellsProcessed = false;
		int writtenNoteRecs = 0, originalNoteRecCount = 0;
		IntVector deletedConditionalFormats = new IntVector();
		
		// Prepare the general drawing attributes for next sheet (non-dialog, non-chart):
		originalNoteRecCount = mXLSFileMap.sheetNoteRecCounts[curSheetIndex];
		prepareWriterForNextSheet();
		
		// Start at the beginning of the worksheet:
		mXLSInputBuffer.setFilePosition(mXLSFileMap.sheetOffsets.elementAt(curSheetIndex));
		// The first record buffered is the sheet's BOF.
		DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();

		/*
		 * == WRITING WORKSHEET DATA ==
		 */
		if (stgFile.mSheets[curSheetIndex].type == 16)
		{
			// Want a one-to-one copy of BOF, so use rec size of current BOF:
			transferBufferedRec(sourceRecBuffer, 
				mXLSInputBuffer.getBufferedRecSize() + 4,
				outputBuffer);
			// Every handler ends with continue outer_loop, which skips the generic transfer below,
			// or with break cur_rec, which drops the original record. Records that reach the end
			// of the block are copied unchanged. The loop exits only at the worksheet EOF (10), so
			// the input must contain one.
			outer_loop: while (true)
			{
				// pull the next record (size includes the 4-byte header)
				sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				int recId = mXLSInputBuffer.getBufferedRecType();
				int recSize = mXLSInputBuffer.getBufferedRecSize() + 4;

				cur_rec:
				{
					// writing INDEX - hold a place for it:
					if (recId == 523 ||
					   (((mXLSFileMap.sheetRecFlags[curSheetIndex] & 8) == 0 && 
						(recBetween(recId, 2, 81, 1))))) {
						
						int indexRecOffset = outputBuffer.getFilePosition();
						int indexRecStreamPos = outputBuffer.getCurrentStreamPosition();
						rowBlockCount = writePlaceholderINDEX(stgFile, 
							curSheetIndex, destRecBuffer, outputBuffer);
						
						// indexInfo gets two entries per INDEX (output file position, row block
						// count) and indexInfoStreamPos gets one, so the two lists stay in step.
						updateInfo.indexInfo.addElement(indexRecOffset);
						updateInfo.indexInfo.addElement(rowBlockCount);
						updateInfo.indexInfoStreamPos.addElement(indexRecStreamPos);
						// An original INDEX is replaced by the placeholder and never copied.
						if (recId == 523) continue outer_loop;
					}		
					
					// writing DEFAULTROWHEIGHT:
					if (recId == 549 || 
					   (((mXLSFileMap.sheetRecFlags[curSheetIndex] & 0x10) == 0) &&	
						(recBetween(recId, 15, 81, 1)))) {

						writeDEFAULTROWHEIGHT(stgFile, curSheetIndex, sourceRecBuffer, 
							destRecBuffer, outputBuffer);
						if (recId == 549) continue outer_loop;
					}

					// writing PROTECT (if sheet is protected):
					if (!protectionProcessed && 
						(recBetween(recId, 30, 81, 1)))
					{
						if ((stgFile.mSheets[curSheetIndex].protectionFlags & 1) != 0)
							writePROTECT(true, destRecBuffer, outputBuffer);
						protectionProcessed = true;
					}

					// The original PROTECT record is not copied:
					if (recId == 18) break cur_rec;
					
					// writing COLINFOs (original COLINFO records are replaced):
					if (!colInfoProcessed && 
							(recId == 125 ||
							  ((mXLSFileMap.sheetRecFlags[curSheetIndex] & 1) == 0) 
							    && recBetween(recId, 36, 81, 1)))
					{
						writeCOLINFOs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
						colInfoProcessed = true;
					}
					if (recId == 125) break cur_rec;
					
					// writing row blocks:
					if (!rowBlocksWritten && (mXLSInputBuffer.getFilePosition() 
							>= mXLSFileMap.rowBlockStartOffsets[curSheetIndex]))
					{
						int writeStartPos = outputBuffer.getStreamSize();
						mXLSInputBuffer.setFilePosition(mXLSFileMap.rowBlockEndOffsets[curSheetIndex]);
						writeRowBlocks(stgFile, curSheetIndex, rowBlockCount, updateInfo.dbcellOffsets, 
							destRecBuffer, outputBuffer);

						int writeEndPos = outputBuffer.getStreamSize();
						mXLSFileMap.rowBlockStartOffsets[curSheetIndex] = writeStartPos;
						mXLSFileMap.rowBlockEndOffsets[curSheetIndex] = writeEndPos;
						rowBlocksWritten = true;
						continue outer_loop;
					}

					// writing MSODRAWING:
					if (recId == 236)
					{
						writeMSODRAWING(stgFile, curSheetIndex, sourceRecBuffer, recSize, 
							destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing CONTINUE of a suspended drawing:
					if (recId == 60 && mSheetDrawing != null && mSheetDrawing.isSuspended())
					{
						writeMSODRAWING(stgFile, curSheetIndex, sourceRecBuffer, 
							recSize, destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing OBJ:
					if (recId == 93)
					{
						writeOBJ(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing IMDATA:
					if (recId == 127)
					{
						writeIMDATA(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing TXO:
					if (recId == 438)
					{
						writeTXO(stgFile, curSheetIndex, sourceRecBuffer, recSize, destRecBuffer, outputBuffer);
						continue outer_loop;
					}

					// writing MSODRAWING additions:
					if (!drawEditsWritten && 
						(mXLSInputBuffer.getFilePosition() 
							>= mXLSFileMap.sheetDrawEditOffsets[curSheetIndex]))
					{
						// The buffered record has not been handled yet. The input is rewound to
						// its start after the additions are written, so the next iteration reads
						// it again and sends it through the handlers.
						int inputRestoreLocation = mXLSInputBuffer.getBufferedRecStart();
						writeMSODRAWINGAdditions(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
						mXLSInputBuffer.setFilePosition(inputRestoreLocation);
						mXLSFileMap.sheetDrawEditOffsets[curSheetIndex] = 
							outputBuffer.getStreamSize();
						drawEditsWritten = true;
						continue outer_loop;
					}

					// writing MSODRAWINGSELECTION:
					if (recId == 237)
					{
						writeMSODRAWINGSELECTION(sourceRecBuffer, recSize, outputBuffer);
						continue outer_loop;
					}
					
					// writing NOTEs:
					if (recId == 28 || 
						((mXLSFileMap.sheetRecFlags[curSheetIndex] & 0x20) == 0) && 
						recBetween(recId, 58, 81, 1))
					{
						// Original NOTEs are rewritten until originalNoteRecCount have been seen,
						// and new NOTEs follow the last original. With a count of 2, the second
						// NOTE is rewritten and the new NOTEs are appended right after it. With a
						// count of 0, the first matching record appends the new NOTEs at once.
						if (writtenNoteRecs < originalNoteRecCount)
						{
							writeNOTE(stgFile, curSheetIndex, sourceRecBuffer,
								recSize, destRecBuffer, outputBuffer);
						}
						writtenNoteRecs++;

						if (writtenNoteRecs >= originalNoteRecCount)
							writeNewNOTEs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
					}
					if (recId == 28) break cur_rec;
					
					// writing WINDOW2:
					if (recId == 574)
					{
						writeWINDOW2(stgFile, curSheetIndex, sourceRecBuffer,
							destRecBuffer, outputBuffer);
						
						// Only write a new PANE if none was in the original file:
						if (stgFile.mSheets[curSheetIndex].paneInfo.isFrozen &&
							((mXLSFileMap.sheetRecFlags[curSheetIndex] & 2) == 0))
						{
							// The returned active pane is passed to writeSELECTION. It stays -1
							// when no PANE is written before the SELECTION.
							activePane = writeNewPANE(stgFile, curSheetIndex, 
								destRecBuffer, outputBuffer);
						}
						continue outer_loop;
					}
					
					// writing PANE:
					if (recId == 65)
					{
						activePane = writePANE(stgFile, curSheetIndex, sourceRecBuffer,
								destRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing SELECTION:
					if (!selectionsProcessed && 
						(recId == 29)) 
					{
						// Only the first SELECTION triggers a write, and every original SELECTION
						// is dropped at the break below.
						if (!stgFile.mSheets[curSheetIndex].paneInfo.isFrozen &&
							!stgFile.mSheets[curSheetIndex].paneInfo.isSplit)
						{
							writeSELECTION(stgFile, curSheetIndex, activePane, 1,
								destRecBuffer, outputBuffer);
						}
						else
						{
							writeSELECTION(stgFile, curSheetIndex, activePane, 4,
								destRecBuffer, outputBuffer);						
						}
						selectionsProcessed = true;
					}
					if (recId == 29) break cur_rec;
					
					// writing custom user views:
					if (recId == 426)
					{
						transferCustomUserView(sourceRecBuffer, outputBuffer);
						continue outer_loop;
					}
					
					// writing MERGECELLS:
					if (!mergeCellsProcessed)
					{
						// The replacement MERGECELLS is written once, at the first original one,
						// and all originals are dropped.
						if (recId == 229)
						{
							writeMERGECELLS(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
							mergeCellsProcessed = true;
						}
					}
					if (recId == 229) break cur_rec;
					
					// writing CONDFMT(S) when data has moved:
					if ((recId == 432 || recId == 2169) && !mDataMovements.isEmpty())
					{
						// writeCONDFMT returns -1 when nothing is deleted. Any other value is
						// collected and passed to writeCFEX below, so CONDFMT records must come
						// before the CFEX records that refer to them.
						int deletionID = writeCONDFMT(curSheetIndex, sourceRecBuffer,
							destRecBuffer, outputBuffer);
						if (deletionID != -1)
						{
							deletedConditionalFormats.addElement(deletionID);
						}
						continue outer_loop;
					}
					
					// writing CFEX(s) when conditional formats were deleted:
					if (recId == 2171 && !deletedConditionalFormats.isEmpty())
					{
						writeCFEX(deletedConditionalFormats, sourceRecBuffer,
							outputBuffer);
						continue outer_loop;
					}
					
					// writing FEATHEADR for protection data:
					if (!featheaderProcessed && 
							(recBetween(recId, 79, 81, 1)))
					{
						writeProtectionFEATHEADR(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
						featheaderProcessed = true;
					}
					
					// drop the original protection FEATHEADR (replaced by the one written above):
					if (recId == 2151)
					{
						// The short read after the first 12 bytes of the body decides the record's
						// fate. Only a value of 2 drops it.
						sourceRecBuffer.skipBytes(12);
						
						if (sourceRecBuffer.readShort() == 2)
							continue outer_loop;
					}
					
					// writing CHARTs (nested loop):
					if (recId == 2057)
					{
						// The BOF body starts with a 2-byte field before the type. Type 32 goes to
						// writeChart, and anything else is copied through to its EOF.
						sourceRecBuffer.skipBytes(2);
						int bofType = sourceRecBuffer.readShort();
						if (bofType == 32)
						{	// Write the chart:
							// mWrittenChartCount selects the entry in this sheet's charts vector,
							// so embedded chart BOFs must appear in that vector's order. Nested
							// charts inside writeChart advance the same counter.
							writeChart(stgFile, curSheetIndex, mWrittenChartCount++,
							  	         sourceRecBuffer, destRecBuffer, outputBuffer);
							
							// Mark this chart as being 'handled':
							//   (There may be other charts that we did not write - leave those alone.)
							mSheetDrawing.markSuspendedClientChartHandled();
						}
						else
						{	// A non-chart. Continue pulling from the buffer until the EOF:
							transferUntilEOF(sourceRecBuffer, outputBuffer);
						}
						continue outer_loop;
					}

					// worksheet termination (write EOF):
					if (recId == 10)
					{
						transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
						return;
					}							

					// general case (downstream record - transfer original rec data):
					transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);					
				}
			}
		}

		/*
		 * == WRITING CHART SHEET DATA ==
		 */
		
		if (stgFile.mSheets[curSheetIndex].type == 32)
		{
			// The buffered record is still the sheet's BOF here. writeChart requires this and
			// throws unless the buffered type is 2057.
			writeChart(stgFile, curSheetIndex, mWrittenChartCount++,
				         sourceRecBuffer, destRecBuffer, outputBuffer);
		}
		else
		{
			// Sheets that are neither type 16 nor type 32 are copied unchanged up to their EOF.
			transferUntilEOF(sourceRecBuffer, outputBuffer);
		}
	}

	private void writeNewWorksheet(SheetToGoFile stgFile, int curSheetIndex,
			XLSOutputBuffer outputBuffer, DDataBuffer destRecBuffer, 
			UpdateInfo updateInfo) throws IOException
	{
		int activePane = -1;
		DDataBuffer hardcodedRec = 
			new DDataBuffer(false);

		prepareWriterForNextSheet();
		
		// BOF:
		outputBuffer.write(XLSFileData.BOF_WORKSHEET, 0, XLSFileData.BOF_WORKSHEET.length);
		
		// Post-BOF fill records - preparation for a fake scan:
		int indexRecOffset = outputBuffer.getFilePosition();
		int indexRecStreamOffset = outputBuffer.getCurrentStreamPosition();
		int rowBlockCount = writePlaceholderINDEX(stgFile, curSheetIndex, 
			destRecBuffer, outputBuffer);
		updateInfo.indexInfo.addElement(indexRecOffset);
		updateInfo.indexInfo.addElement(rowBlockCount);
		updateInfo.indexInfoStreamPos.addElement(indexRecStreamOffset);

		// Start hard coding mandatory elements:
		hardcodedRec.setData(XLSFileData.DEFAULTROWHEIGHT, 
			XLSFileData.DEFAULTROWHEIGHT.length);
		// This skips the 4-byte header, so the writer reads the body. That is the same position at
		// which records buffered from the input are read, since their body fields are read
		// directly.
		hardcodedRec.setPosition(4);
		writeDEFAULTROWHEIGHT(stgFile, curSheetIndex, hardcodedRec, 
			destRecBuffer, outputBuffer);
		
		// writing PROTECT (if sheet is protected):
		if ((stgFile.mSheets[curSheetIndex].protectionFlags & 1) != 0)
			writePROTECT(true, destRecBuffer, outputBuffer);

		// (writing DEFCOLWIDTH and COLINFOs):
		outputBuffer.write(XLSFileData.DEFCOLWIDTH, 0, XLSFileData.DEFCOLWIDTH.length);
		writeCOLINFOs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		
		// DIMENSIONS:
		outputBuffer.write(XLSFileData.DIMENSIONS, 0, XLSFileData.DIMENSIONS.length);
		
		// (row blocks):
		mXLSFileMap.sheetRecFlags[curSheetIndex] |= 4;
		mXLSFileMap.rowBlockStartOffsets[curSheetIndex] = outputBuffer.getStreamSize();
		// The row block offsets are stored as output stream sizes, as writeWorksheet stores them
		// after rewriting.
		writeRowBlocks(stgFile, curSheetIndex, rowBlockCount, updateInfo.dbcellOffsets,	destRecBuffer, outputBuffer);
		mXLSFileMap.rowBlockEndOffsets[curSheetIndex] = outputBuffer.getStreamSize();
		
		// (MSODRAWING additions):
		writeMSODRAWINGAdditions(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		// This is also an output stream size, as in writeWorksheet.
		mXLSFileMap.sheetDrawEditOffsets[curSheetIndex] = 
			outputBuffer.getStreamSize();

		// (NOTEs):
		writeNewNOTEs(stgFile, curSheetIndex, destRecBuffer, outputBuffer);
		
		// WINDOW2:
		hardcodedRec.setData(XLSFileData.WINDOW2, XLSFileData.WINDOW2.length);
		hardcodedRec.setPosition(4);
		writeWINDOW2(stgFile, curSheetIndex, hardcodedRec, destRecBuffer, outputBuffer);
		
		// (PANE):
		if (stgFile.mSheets[curSheetIndex].paneInfo.isFrozen)
		{
			activePane = writeNewPANE(stgFile, curSheetIndex, 
								  destRecBuffer, outputBuffer);
		}
		else if (stgFile.mSheets[curSheetIndex].paneInfo.isSplit)
		{
			// New sheets support only frozen panes, and a split pane is rejected.
			throw new SheetToGoException("Split sheet in writeNewWorksheet()");
		}
		
		// (SELECTION):
		if (!stgFile.mSheets[curSheetIndex].paneInfo.isFrozen)
		{
			writeSELECTION(stgFile, curSheetIndex, activePane, 1,
				destRecBuffer, outputBuffer);
		}
		else
		{
			writeSELECTION(stgFile, curSheetIndex, activePane, 4,
				destRecBuffer, outputBuffer);						
		}
		
		// (FEATHEADR for protection data):
		writeProtectionFEATHEADR(stgFile.mSheets[curSheetIndex], destRecBuffer, outputBuffer);
		
		// EOF:
		outputBuffer.write(XLSFileData.EOF_WORKSHEET, 0, XLSFileData.EOF_WORKSHEET.length);		
	}

	private void writeChart(SheetToGoFile stgFile, int curSheetIndex,
		int curChartIndex, DDataBuffer sourceRecBuffer, 
		DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int chartFormulaIndex = 0, seriesIndex = 0;
		// curChartIndex indexes this sheet's charts vector, whose elements must be ChartParts.
		Chart curChart = ((ChartPart) stgFile.mSheets[curSheetIndex].charts.elementAt(curChartIndex)).getChart();
		boolean inNumberCache = false, aChartFormulaDeleted = false;
		byte[][] chartFormulas = curChart.chartFormulas;
		boolean[] seriesDeleted = (boolean[]) null;
		
		if (curChart.chartType == null || curChart.chartType.series == null ||
			curChart.chartType.series.size() <= 0) 
		{
			// nothing to do...
		}
		else // there are valid series...
		{
			// Go through each series, checking for a deleted range:
			seriesDeleted = new boolean[curChart.chartType.series.size()];
			for (int i = 0; i < curChart.chartType.series.size(); i++)
			{
				int seriesFormulaIndex = -1;
				Series curSeries = (Series) curChart.chartType.series.elementAt(i);
				if (curSeries.valuesFormula != null && 
					curSeries.valuesFormula.formulaIndex > -1) 
				{
					seriesFormulaIndex = curSeries.valuesFormula.formulaIndex;
				}
				
				// A series with no values formula, or whose index is outside chartFormulas, is
				// never marked deleted.
				if (seriesFormulaIndex > -1 && seriesFormulaIndex < chartFormulas.length)
				{
					seriesDeleted[i] = formulaContainsRef(chartFormulas[seriesFormulaIndex]);
					if (seriesDeleted[i]) aChartFormulaDeleted = true;
				}
			}
		}
		
		int recId = mXLSInputBuffer.getBufferedRecType();
		int recSize = mXLSInputBuffer.getBufferedRecSize() + 4;
		if (recId != 2057)
			throw new SheetToGoException("No chart data to write in writeChart()");
		
		transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		outer_loop: while (true)
		{	
			DDataBuffer buffer = mXLSInputBuffer.bufferNextRec();
			int nextRecId = mXLSInputBuffer.getBufferedRecType();
			recSize = mXLSInputBuffer.getBufferedRecSize() + 4;
			
			// chart AI special handling:
			if (nextRecId == 4177)
			{
				boolean aiHasFormula = writeChartAI(curSheetIndex,
					chartFormulas, chartFormulaIndex, buffer,
					destRecBuffer, outputBuffer);
				if (aiHasFormula) chartFormulaIndex++;
				continue outer_loop;
			}

			// chart new BOF (nested loop):
			if (nextRecId == 2057)
			{
				buffer.skipBytes(2);
				int bofType = buffer.readShort();
				if (bofType == 32)
				{	
					// Write the chart:
					writeChart(stgFile, curSheetIndex, mWrittenChartCount++, buffer, 
					           destRecBuffer, outputBuffer);
				}
				else
				{	
					// A non-chart. Continue pulling from the buffer until the EOF:
					transferUntilEOF(buffer, outputBuffer);
				}
				continue outer_loop;
			}
			
			// series index record: values cache of a deleted series starts here
			if (nextRecId == 4197)
			{
				// Number-cache rewriting turns on only when this record's first field is 1 and
				// some series was marked deleted. Any other value turns it off for the records
				// that follow.
				if (buffer.readUnsignedShort() == 1 && 
					aChartFormulaDeleted && seriesDeleted != null && seriesDeleted.length > 0)
				{
					inNumberCache = true;
				}
				else
				{
					inNumberCache = false;
				}
			}

			// SERIES record: a series whose range was deleted keeps a single value
			if (nextRecId == 4099)
			{
				// seriesIndex counts SERIES records in file order and is matched against the order
				// of chartType.series. A deleted series gets a 12-byte body: three fields copied,
				// the fourth set to 1 and two more copied, so 4 + 12 = 16 bytes are written.
				if (seriesDeleted != null && seriesIndex < seriesDeleted.length && 
					seriesDeleted[seriesIndex])
				{
					destRecBuffer.setPosition(0);
					destRecBuffer.writeShort(nextRecId);
					destRecBuffer.writeShort(12);
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(1);
					buffer.skipBytes(2);
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					destRecBuffer.writeShort(buffer.readUnsignedShort());
					outputBuffer.write(destRecBuffer.getArray(), 0, 4 + 12);
					seriesIndex++;
					continue outer_loop;
				}
				else
				{
					seriesIndex++;
				}
			}
			
			// chart number cache <1> handling:
			if (inNumberCache && nextRecId == 515)
			{
				int row = buffer.readUnsignedShort();
				int col = buffer.readUnsignedShort();
				int ixfe = buffer.readUnsignedShort();
				// This skips the 8-byte cached value, which is replaced below.
				buffer.skipBytes(8);
				
				// The cache column is used as the series index. Records whose column is out of
				// range, or whose series is kept, fall through and are copied unchanged.
				if (col >= 0 && col < seriesDeleted.length && seriesDeleted[col])
				{
					// only the first cached value of a deleted series is kept, set to 1
					if (row == 0)
					{
						destRecBuffer.setPosition(0);
						destRecBuffer.writeShort(nextRecId);
						destRecBuffer.writeShort(recSize);
						destRecBuffer.writeShort(row);
						destRecBuffer.writeShort(col);
						destRecBuffer.writeShort(ixfe);
						destRecBuffer.writeDouble(1);
						outputBuffer.write(destRecBuffer.getArray(), 0, 4 + recSize); 
					}
					continue outer_loop;
				}
			}

			// chart EOF (end of chart - return):
			if (nextRecId == 10)
			{
				transferBufferedRec(buffer, recSize, outputBuffer);
				return;
			}
			
			// generic record transfer:
			transferBufferedRec(buffer, recSize, outputBuffer);
		}		
	}
	
	/**
	 * Resets the written chart count and the sheet drawing for the next sheet.
	 */
	private void prepareWriterForNextSheet()
	{
		// Chart numbering restarts for each sheet because chart indexes refer to that sheet's own
		// charts vector.
		mWrittenChartCount = 0;
		mSheetDrawing = null; // General worksheet (non-dialog, non-chart sheet)
		
		return;
	}	
}
