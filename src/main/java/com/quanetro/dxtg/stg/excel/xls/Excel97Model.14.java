package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

public class Excel97Model implements ExcelModel, ExcelConstants {

	private XLSDrawing mSheetDrawing = null;
	private Vector mDataMovements = new Vector();
	private IntVector mSheetIndexMap = new IntVector();
	
	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	private CellRef mLocalCellRef = new CellRef();
	private StringBuffer mLocalStringBuffer = new StringBuffer();
	private DDataBuffer mLocalFormulaBuffer = new DDataBuffer(true);
	
	/**
	 * The formula data is converted to PTG data in the out buffer.
	 * The row and col are used as the origin in case any references are
	 * defined as relative.
	 */
	private int writeFormula(int sheet, int row, int col, byte[] formula, boolean isName, DDataBuffer outBuff) throws IOException
	{
		int formulaLength = formula.length;
		int outStartPosition = outBuff.getPosition();
		// setData points the shared buffer at the formula. Its own array is saved here and put
		// back once the ptg loop ends.
		byte[] reusableArray = mLocalFormulaBuffer.getArray();
		DDataBuffer stgFormula = mLocalFormulaBuffer;
		stgFormula.setData(formula, formulaLength);
		stgFormula.setPosition(0);

		int intVal, funcId, rwFirst, rwLast, grbitColFirst, grbitColLast, grbit, w;
		int i, basePtg, ptg;
		int funcParamCount;

		// This placeholder is overwritten with the real size once all ptgs are written. The size
		// counts only the ptg bytes: if the method writes 9 bytes in all, the size field holds 7.
		if (!isName) // buffer the size (names have no size field)
			outBuff.writeShort(-1);

		while( stgFormula.getPosition() < formulaLength ) {

			ptg = stgFormula.readByte();     // read the PTG
			// Folds the class bits so every class of a ptg maps to one base value: 0x44 becomes
			// 0x64 and then 0x24 (36), the same base as 0x24 and 0x64.
			basePtg = ( ptg & 0x40 ) > 0 ? ( ptg | 0x20 ) : ptg;
			basePtg &= 0x3F; // drop the class bits
			// The ptg byte is copied unchanged, class bits included, before its payload is
			// converted.
			outBuff.writeByte(ptg);

			switch( basePtg ) {
				case 23:    // string
					intVal = stgFormula.readUnsignedByte();
					mLocalStringBuffer.setLength(0);
					for( i = 0; i < intVal; i++  )
						mLocalStringBuffer.append( stgFormula.readChar() );
					writeStringToRec( outBuff, 8224, true, mLocalStringBuffer.toString(), false , null, null, null);
					break;

				case 25:    // attribute
					grbit = stgFormula.readUnsignedByte();
					w = stgFormula.readUnsignedShort();
					outBuff.writeByte(grbit);
					outBuff.writeShort(w);
					// With bit 1 clear, only attributes that have bit 0x10 or 0x40 set are
					// accepted. Optimized IF, CHOOSE and goto attributes are rejected.
					if ((grbit & 1) == 0) {
						if( ( grbit & 2 ) != 0 )
							throw new SheetToGoException("Detected an optimized IF in writeFormula()");
						if( ( grbit & 4 ) != 0 )
							throw new SheetToGoException("Detected an optimized CHOOSE in writeFormula()");
						if( ( grbit & 8 ) != 0 )
							throw new SheetToGoException("Detected a goto in writeFormula()");
						if( ( grbit & 0x10 ) == 0 && ( grbit & 0x40 ) == 0 )
							throw new SheetToGoException("Unsupported ptg in writeFormula()");
					}
					break;

				case 28: case 29:    // error, bool: 1-byte
					outBuff.writeByte(stgFormula.readByte());
					break;

				case 30:    // integer: 2-byte
					outBuff.writeShort(stgFormula.readUnsignedShort());
					break;

				case 31:    // number: 8-byte
					outBuff.writeDouble(stgFormula.readDouble());
					break;

				case 33:    // function
					funcId = stgFormula.readUnsignedShort();
					// The parameter count is consumed to keep the read position in step, but it is
					// not written.
					stgFormula.readUnsignedByte(); // param count is not written
					outBuff.writeShort(funcId);
					break;

				case 34:    // function with variable param count
					funcId = stgFormula.readUnsignedShort();
					funcParamCount = stgFormula.readUnsignedByte();
					// The output puts the parameter count before the function id, the reverse of
					// the input order.
					outBuff.writeByte(funcParamCount); // write param number
					outBuff.writeShort(funcId);
					break;

				case 35:    // name
					// The stored name index is written one higher, so 0 becomes 1, followed by a
					// zero short.
					outBuff.writeShort(stgFormula.readUnsignedShort() + 1);
					outBuff.writeShort(0);
					break;

				case 36: case 58:    // cell reference, 3D cell reference
					if ( basePtg == 58 )
						outBuff.writeShort(stgFormula.readShort()); // ixti

					// A stored reference is 9 bytes: a flag byte, a 4-byte row and a 4-byte
					// column. It is written as a 2-byte row and a 2-byte column, with the flags
					// folded into the column.
					mLocalCellRef.flags = stgFormula.readByte();
					mLocalCellRef.row = stgFormula.readInt();
					mLocalCellRef.col = stgFormula.readInt();
					reverseCellRefInfo(row, col, mLocalCellRef, isName);
					outBuff.writeShort(mLocalCellRef.row);
					outBuff.writeShort(mLocalCellRef.col);
					break;

				case 37: case 59:    // area, 3D area
					rwFirst = 0;
					rwLast = 0;
					grbitColFirst = 0;
					grbitColLast = 0;

					if ( basePtg == 59 )
						outBuff.writeShort( stgFormula.readShort()); // ixti

					for(i = 0; i < 2; i++) { // use a loop for the start & end ref's

						mLocalCellRef.flags = stgFormula.readUnsignedByte();
						mLocalCellRef.row = stgFormula.readInt( );
						mLocalCellRef.col = stgFormula.readInt( );
						reverseCellRefInfo(row, col, mLocalCellRef, isName);
						if (i == 0)
						{
							rwFirst = mLocalCellRef.row;
							grbitColFirst = mLocalCellRef.col;
						}
						else
						{
							rwLast = mLocalCellRef.row;
							grbitColLast = mLocalCellRef.col;
						}
					}
					
					// Output order is first row, last row, first column, last column, unlike the
					// input, which stores the two references one after the other.
					outBuff.writeShort(rwFirst);
					outBuff.writeShort(rwLast);
					outBuff.writeShort(grbitColFirst);
					outBuff.writeShort(grbitColLast);
					break;

				case 38: case 39: case 41: // optimized ptgMem's
					throw new SheetToGoException("ptgMem optimizations should not appear in writeFormula()");

				// The 9-byte stored reference is dropped and 4 zero bytes take its place. The area
				// forms below drop 18 bytes and write 8 zero bytes.
				case 42:    // reference error
					outBuff.fillBytes(0, 4);
					stgFormula.skipBytes(9);
					break;

				case 43:    // area error
					outBuff.fillBytes(0, 8);
					stgFormula.skipBytes(18);
					break;

				case 44: case 45:
					throw new SheetToGoException("Shared formulas should not appear in writeFormula()");

				case 57:    // external name
					outBuff.writeShort(stgFormula.readUnsignedShort());
					outBuff.writeShort(stgFormula.readUnsignedShort() + 1);
					outBuff.writeShort(0);
					break;

				case 60:    // 3D reference error
					outBuff.writeShort(stgFormula.readShort());
					outBuff.fillBytes(0, 4);
					stgFormula.skipBytes(9);
					break;

				case 61:    // 3D area error
					outBuff.writeShort(stgFormula.readShort());
					outBuff.fillBytes(0, 8);
					stgFormula.skipBytes(18);
					break;

				// Any other ptg is treated as having no payload, so only its byte, already
				// written, is kept.
				default:
					break;
			}
		}

		mLocalFormulaBuffer.setData(reusableArray, reusableArray.length);

		int outEndPosition = outBuff.getPosition();

		if (!isName) {
			int outFormulaLength = outEndPosition - outStartPosition - 2;
			outBuff.setPosition(outStartPosition);
			outBuff.writeShort(outFormulaLength); // write out the size
			outBuff.setPosition(outEndPosition);
		}
		// The return value includes the 2-byte size field when one was written.
		return outEndPosition - outStartPosition;
	}

	/**
	 * Scans the formula's ptgs and reports whether one of the
	 * reference error ptgs appears in it.
	 *
	 * @param formula An array of bytes that constitute the formula.
	 * @return boolean of whether or not such a ptg was found in the formula.
	 */
	private boolean formulaContainsRef( byte[] formula ) throws IOException {
		boolean hasRef = false;
		int formulaLength = formula.length;
		DDataBuffer stgFormula = mLocalFormulaBuffer;
		stgFormula.setData(formula, formulaLength);
		stgFormula.setPosition(0);
		// The skip sizes below must match the bytes writeFormula reads for each ptg, or the scan
		// loses its place. Ptgs 25, 33 and 34 each read 3 bytes, and 57 reads 4.
		while( stgFormula.getPosition() < formulaLength && !hasRef ) {
			int ptg = stgFormula.readByte();     // read the PTG
			int basePtg = ( ptg & 0x40 ) > 0 ? ( ptg | 0x20 ) : ptg;
			basePtg &= 0x3F; // drop the class bits
			switch( basePtg ) {
				case 23:
					int intVal = stgFormula.readUnsignedByte();
					stgFormula.skipBytes(intVal * 2);
					break;
				case 25:
				case 33:
				case 34:
					stgFormula.skipBytes(3);
					break;
				case 28:
				case 29:
					stgFormula.skipBytes(1);
					break;
				case 30:
					stgFormula.skipBytes(2);
					break;
				case 31:
					stgFormula.skipBytes(8);
					break;
				case 35:
					stgFormula.skipBytes(2);
					break;
				case 36: case 58:
					if ( basePtg == 58 )
						stgFormula.skipBytes(2); // ixti
					stgFormula.skipBytes(9);
					break;
				case 37: case 59:
					if ( basePtg == 59 )
						stgFormula.skipBytes(2); // ixti
					for( int i = 0; i < 2; i++ ) {
						stgFormula.skipBytes(9);
					}
					break;
				case 42: case 43:
				case 60: case 61:
					hasRef = true;
					break;
				case 57:
					stgFormula.skipBytes(4);
					break;
				default:
					break;
			}
		}
		return hasRef;
	}

	private void reverseCellRefInfo(int currRow, int currCol, CellRef ref, boolean shared)
	{
		int outCol;
		if (ref.colRelative())
		{
			// For names, relative offsets are kept as masked values: 8 bits for the column and 16
			// bits for the row. Otherwise the offset is added to the origin, so an offset of 2 at
			// column 3 gives 5.
			if (shared)
				outCol = ref.col&0xFF;
			else
				outCol = ref.col + currCol;
		}
		else
			outCol = ref.col;
		int outRow;
		if (ref.rowRelative())
		{
			if (shared)
				outRow = ref.row&0xFFFF;
			else
				outRow = ref.row + currRow;
		}
		else
			outRow = ref.row;
		// The relative tests have to run before flags is overwritten at the end. The relative bits
		// are packed into the column: 16384 if the column is relative and 32768 if the row is
		// relative. For example, column 5 with both relative is written as 0xC005.
		if(ref.colRelative())
			outCol |= 16384;
		if(ref.rowRelative())
			outCol |= 32768;

		ref.flags = -1;
		ref.row = outRow;
		ref.col = outCol;
	}

	private void writeDBCELL(int offsetToFirstRow, int rowCount, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		destRecBuffer.setPosition(0);
		destRecBuffer.writeShort(215);
		// The record size is 4 + 2 * rowCount. With 3 rows the size is 10, the first row offset is
		// 40 and two zero shorts follow. With 0 rows only the 4-byte offset is written.
		destRecBuffer.writeShort(((rowCount * 2) + 4));
		destRecBuffer.writeInt(offsetToFirstRow);
		if (rowCount > 0)
			destRecBuffer.writeShort((rowCount - 1) * 20);		
		for (int c = 0; c < rowCount - 1; c++)
			destRecBuffer.writeShort(0);
		outputBuffer.write(destRecBuffer.getArray(), 0, destRecBuffer.getPosition());
	}
	

	private void writeRowBlocks(SheetToGoFile stgFile, int sheetIndex, int numRowBlocks, IntVector dbCellOffsets, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int firstRowInBlock = 0;
		// Rows are handled in blocks of 32 (0-31, 32-63, ...), with one DBCELL per block.
		int lastRowInBlock = firstRowInBlock + 32 - 1;
		int bytesWrittenInBlock = 0;
		int numRowRecsWritten = 0;
		
		IntVector dataRows = new IntVector();
		boolean rowHasData = false;
		boolean rowHasFormatting = false;
		
		int lastDataColumnForBlock = stgFile.mSheets[sheetIndex].lastDataColumn;
		CellIterator dataRowIterator = new CellIterator();
		CellIterator dataCellIterator = new CellIterator();
		
		dataRowIterator.init(stgFile, sheetIndex, firstRowInBlock, 0);
		int nextDataRow;
		if (stgFile.getNextRow(dataRowIterator))
			nextDataRow = dataRowIterator.currentCell.row;
		else
			nextDataRow = -1;

		for (int rb = 0; rb < numRowBlocks; rb++)
		{
			// Write the ROW records and collect the rows that hold data.
			for (int r = firstRowInBlock; r <= lastRowInBlock; r++)
			{
				// Check for row data or row formatting
				if (r == nextDataRow)
					rowHasData = true;
				else
					rowHasFormatting = checkRowForFormatting(stgFile, sheetIndex, r);

				// Write ROW record
				if (rowHasData || rowHasFormatting)
				{
					bytesWrittenInBlock += writeROW(stgFile, sheetIndex, r, destRecBuffer, outputBuffer);
					numRowRecsWritten++;
					if (rowHasData)
					{
						dataRows.addElement(r);
					}
					rowHasData = false;
					rowHasFormatting = false;
					// advance to next row w/ data
					if (r == nextDataRow)
					{
						if (stgFile.getNextRow(dataRowIterator))
							nextDataRow = dataRowIterator.currentCell.row;
						else
							nextDataRow = -1;
					}
				}
			}
			
			// Write CELL records
			if (dataRows.size() > 0)
			{
				int lastDataRowForBlock = dataRows.lastElement();
				// Cells are read from the first to the last data row of this block, across columns
				// 0 to the sheet's last data column.
				dataCellIterator.init(stgFile, sheetIndex, dataRows.elementAt(0), 0, 0, 0, lastDataRowForBlock, lastDataColumnForBlock);
				while(stgFile.getNextCell(dataCellIterator))
				{
					bytesWrittenInBlock += writeCELL(stgFile, dataCellIterator.currentCell, destRecBuffer, outputBuffer);
				}
			}

			// Write DBCELL (row and cell offset information)
			dbCellOffsets.addElement(outputBuffer.getStreamSize());
			writeDBCELL(bytesWrittenInBlock, numRowRecsWritten, destRecBuffer, outputBuffer);

			// Advance row block variables
			firstRowInBlock = lastRowInBlock + 1;
			lastRowInBlock = firstRowInBlock + 32 - 1;
			dataRows.setSize(0);
			numRowRecsWritten = 0;
			bytesWrittenInBlock = 0;
		}
		
		// UNSET the CELL TABLE flag
		mXLSFileMap.sheetRecFlags[sheetIndex] = mXLSFileMap.sheetRecFlags[sheetIndex] & 0xBFFFFFFF;
	}

	// Used when writing row blocks to check if formatting
	// exists (non-default height, flags or XF) for
	// a given row.
	private boolean checkRowForFormatting(SheetToGoFile stgFile, int sheetIndex, int rowIndex) throws IOException
	{
		boolean rowHasFormat = false;
		
        RowFormatPlex.seekRowData(stgFile.mSheets[sheetIndex].rowFormatRanges, 
        		stgFile.mSheets[sheetIndex].rowFormatData, rowIndex);
        // The reads must stay in this order: height, XF index, then flags. A row counts as
        // formatted if its height or flags differ from the sheet defaults, or if its XF index is
        // not 4095.
        int miyRw = stgFile.mSheets[sheetIndex].rowFormatData.readShort();
        int ixfe = stgFile.mSheets[sheetIndex].rowFormatData.readShort();
        int grbit = stgFile.mSheets[sheetIndex].rowFormatData.readShort();			
			
        if (miyRw != stgFile.mSheets[sheetIndex].defaultRowHeight)
        	rowHasFormat = true;
        else if (grbit != stgFile.mSheets[sheetIndex].defaultRowFlags)
        		rowHasFormat = true;
        else if (ixfe != 4095)
        		rowHasFormat = true;
        
        return rowHasFormat;
	}
	
	private void writeWINDOW1(SheetToGoFile stgFile, DDataBuffer sourceBuffer, DDataBuffer destBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		destBuffer.setPosition(0);
		destBuffer.writeShort(61);
		// 18 = 10 copied bytes + active sheet + one copied short + selected-sheet count (forced to
		// 1) + one final copied short.
		destBuffer.writeShort(18);
		destBuffer.write(sourceBuffer.getArray(), sourceBuffer.getPosition(), 10);
		sourceBuffer.skipBytes(10);
		// Get current sheet	
		destBuffer.writeShort(stgFile.getActiveSheet());
		sourceBuffer.skipBytes(2);
		destBuffer.writeShort(sourceBuffer.readShort());
		destBuffer.writeShort(1); // sel sheets
		sourceBuffer.skipBytes(2);
		destBuffer.writeShort(sourceBuffer.readUnsignedShort());
		outputBuffer.write(destBuffer.getArray(), 0, destBuffer.getPosition());
	}
	
	private void writeMSODRAWING(SheetToGoFile stgFile, int s, DDataBuffer sourceRecBuffer, int sourceRecLen, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		
		if (mSheetDrawing == null)
		{
			mSheetDrawing = getSheetDrawing( mXLSFileMap.sheetIds[s] );
		}

		// MSODRAWING header, the size is filled in when the record is written
		destRecBuffer.setPosition(0);
		// The size is -1 until writeBufferedMSODRAWINGToFile fills it in.
		destRecBuffer.writeShort(236);
		destRecBuffer.writeShort(-1);
			
		mSheetDrawing.writeMSODRAWING(sourceRecBuffer, sourceRecLen - 4, destRecBuffer, stgFile.mSheets[s], mSheetIndexMap.elementAt(s), mDataMovements);
		
		// Write out destRecBuffer if data was written into it.
		int msoBytesWritten = destRecBuffer.getPosition() - 4;
		// The record is only written if something was added after the 4-byte header.
		if (msoBytesWritten > 0)
		{
			writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
		}
	}
	
	private void writeNewMSODRAWING(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		mSheetDrawing = getSheetDrawing( mXLSFileMap.sheetIds[sheetIndex] );

		if (mSheetDrawing != null)
		{
			// Load data as existing MSODRAWING for incremental writing
			// of child data here.
			DDataBuffer sourceRecBuffer = new DDataBuffer(false);
			sourceRecBuffer.setData(XLSFileData.MSODRAWING, XLSFileData.MSODRAWING.length);
			// The template's 4-byte header is skipped. Its full length is passed on because
			// writeMSODRAWING subtracts the header itself.
			sourceRecBuffer.setPosition(4);
			
			writeMSODRAWING(stgFile, sheetIndex, sourceRecBuffer, sourceRecBuffer.getLength(), destRecBuffer, outputBuffer); 	
		}
	}
	
	private void writeMSODRAWINGAdditions(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		int objectId = -1;
		// Copying a note's original TXO moves the input buffer, so the current record start and
		// read offset are saved here to restore them afterwards.
		int currentFilePos = mXLSInputBuffer.getFilePosition();
		int currentRecOffset = mXLSInputBuffer.getBufferedRecStart();
		int currentRecReadPos = mXLSInputBuffer.getFilePosition() - currentRecOffset;
		
		// Check for any added objects available as data to write
		// return each available added objectId		
		if (mSheetDrawing == null)
		{
			writeNewMSODRAWING(stgFile, sheetIndex, destRecBuffer, outputBuffer);			
		}
		
		if (mSheetDrawing != null)
		{
			while (true)
			{
				// -1 both starts the search and signals that no added objects remain. Objects of
				// any type other than 0 or 25 are loaded but nothing is written for them.
				objectId = mSheetDrawing.loadNextAddedObject(objectId);

				// When no additional objects are available to write break out
				if (objectId == -1)
					break;
				
				switch (mSheetDrawing.getSuspendedClientObjectType())
				{
					case 0: // group
						writeMSODRAWINGGroupAddition(stgFile, sheetIndex, destRecBuffer, outputBuffer);
						break;
					case 25: // note
						writeMSODRAWINGCommentAddition(stgFile, sheetIndex, destRecBuffer, outputBuffer);
						break;
				}
			}
						
			// Write any delayed drawing writes.
			while (mSheetDrawing.hasDelayedWrites())
			{
				destRecBuffer.setPosition(0);
				// MSODRAWING header
				destRecBuffer.writeInt(-1);
				mSheetDrawing.writeDelays(destRecBuffer, 8224);
				writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
			}
			
			// Restore the input position if it was moved
			if (mXLSInputBuffer.getFilePosition() != currentFilePos)
			{
				// The record is buffered again from its start, then the read position is skipped
				// forward to where it was.
				mXLSInputBuffer.setFilePosition(currentRecOffset);
				DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
				sourceRecBuffer.skipBytes(currentRecReadPos);
			}
		}
	}
	
	private void writeMSODRAWINGGroupAddition(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		// Append by writing
		destRecBuffer.setPosition(0);
		
		// Added Group MSODRAWING header
		destRecBuffer.writeInt(-1);
		
		// Added Group Data
		destRecBuffer.write(XLSFileData.MSODRAWING_GROUPSHAPE);
					
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);
	}
	
	
	private void writeMSODRAWINGCommentAddition(SheetToGoFile stgFile, int sheetIndex, DDataBuffer destRecBuffer, XLSOutputBuffer outputBuffer) throws IOException
	{
		DDataBuffer hardcodedData = new DDataBuffer(false);
		
		// Added Note MSODRAWING						
		destRecBuffer.setPosition(0);
		// The order matters: drawing part 1, OBJ, drawing part 2, then TXO.
		destRecBuffer.write(XLSFileData.MSODRAWING_NOTE_PART1);
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);

		// Added Note OBJ
		writeNewOBJ(destRecBuffer, outputBuffer);
	
		// Added Note MSODRAWING
		destRecBuffer.setPosition(0);
		destRecBuffer.write(XLSFileData.MSODRAWING_NOTE_PART2);
		mSheetDrawing.writeAddedObject(destRecBuffer, 4, destRecBuffer.getPosition() - 4, stgFile.mSheets[sheetIndex]);
		writeBufferedMSODRAWINGToFile(destRecBuffer, outputBuffer);

		if (mSheetDrawing.getIsSuspendedClientObjectCopied())
		{
			// Use the original TXO record of the copied object
			mXLSInputBuffer.setFilePosition(mSheetDrawing.getSuspendedClientTextbox());
			DDataBuffer sourceRecBuffer = mXLSInputBuffer.bufferNextRec();
			
			// The copied object's textbox position must point at a record of type 438; any other
			// record type is rejected with -2025.
			if (mXLSInputBuffer.getBufferedRecType() != 438)
				throw new SheetToGoException(-2025);
					
			// Write TXO	
			writeTXO(stgFile, sheetIndex, sourceRecBuffer, mXLSInputBuffer.getBufferedRecSize() + 4, destRecBuffer, outputBuffer);
		}
		else
		{
			// Use hard-coded TXO control data
			hardcodedData.setData(XLSFileData.NOTE_TXO, 0, XLSFileData.NOTE_TXO.length);
			hardcodedData.setPosition(4);
			
			// Write TXO
			writeTXO(stgFile, sheetIndex, hardcodedData, hardcodedData.getLength(), destRecBuffer, outputBuffer);
		}		
	}
	
	// Writes a buffered MSODRAWING record (or a CONTINUE record once the drawing
	// has grown past 8224 bytes), filling in its record header.
	private void writeBufferedMSODRAWINGToFile(DDataBuffer bufferedRec, XLSOutputBuffer output) throws IOException
	{
		int bufferedRecSize = bufferedRec.getPosition();
		
		// Insert the correct record header.
		bufferedRec.setPosition(0);
		// While the drawing has written no more than 8224 bytes the record type is 236; after that
		// it is 60. The size excludes the header, so a buffer position of 104 gives a size of 100.
		if (mSheetDrawing.getDrawingBytesWritten() <= 8224)
			bufferedRec.writeShort(236);
		else
			bufferedRec.writeShort(60);
		// Write final record size
		bufferedRec.setPosition(2);
		bufferedRec.writeShort(bufferedRecSize - 4);
		
		// Write buffer to stream
		output.write(bufferedRec.getArray(), 0, bufferedRecSize);
	}
	
	private void writeMSODRAWINGSELECTION(DDataBuffer recBuffer, int recSize, XLSOutputBuffer outputBuffer) throws IOException
	{
		if (mSheetDrawing != null)
		{
		  // The selection record is dropped if no drawing is loaded or any shape has been deleted.
		  if (mSheetDrawing.getDeletedShapeCount() == 0)
				transferBufferedRec(recBuffer, recSize, outputBuffer);
		}
	}
	
	private void writeOBJ(DDataBuffer sourceRecBuffer, int recSize, XLSOutputBuffer outputBuffer) throws IOException
	{
		if (!mSheetDrawing.getIsSuspendedClientObjectDeleted())
		{
			// The object ID at offset 6 of the OBJ record must match
			// the suspended client object.
			sourceRecBuffer.skipBytes(6);
			int sourceObjectId = sourceRecBuffer.readShort();
			int expectedObjectId = mSheetDrawing.getSuspendedClientObjectId();
			if (sourceObjectId != expectedObjectId)
				throw new SheetToGoException(-2025); 
						
			// Write OBJ record unmodified
			transferBufferedRec(sourceRecBuffer, recSize, outputBuffer);
		}
		// This runs whether or not the object was deleted. A deleted object's OBJ record is simply
		// not written.
		mSheetDrawing.markSuspendedClientDataHandled();
	}
	
}
