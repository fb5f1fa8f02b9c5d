package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.Debug;

public class Column {

	/**
	 * Rows are stored in chunks of at most 8192 entries: row r lives in chunk r / 8192 at offset r
	 * % 8192. A chunk grows with expand() but never past 8192, so rows beyond a full chunk spill
	 * into the next one.
	 */
	public PackedCellData[] cellData;
	
	/**
	 * Default constructor, creates an empty Column.
	 */
	public Column()
	{
		cellData = new PackedCellData[0];
	}
	
	/**
	 * Removes the specified number of rows starting at the given row.
	 */
	public void removeRows(int beginningRowToRemove, int numberRowsToRemove)
	{
		int lastRowInColumn = getLastExistantRowIndex();
		
		// A start past the row after the last data row has nothing after it to shift.
		// numberRowsToRemove must be above zero, as the removal asserts.
		if (beginningRowToRemove > lastRowInColumn + 1) {
			// we're not actually going to be removing anything
			return;
		}
		contractColumnForRemoveRows(beginningRowToRemove, numberRowsToRemove);
	}
	
	/**
	 * Inserts the specified number of rows at the given row, giving them the
	 * format of the row above.
	 */
	public void insertRows(int beginningRowToInsert, int numberRowsToInsert)
	{
		int lastRowInColumn = getLastExistantRowIndex();
		
		// Rows inserted past the data would all be nonexistent, and those need no storage.
		if (beginningRowToInsert > lastRowInColumn + 1) {
			// we're not actually going to be inserting anything
			return;
		}
		
		// New rows copy only the type and format of the row above; row 0 uses itself. Values and
		// formulas are never copied, and a formatted cell becomes blank.
		PackedCellData oldData = getDataFromRowIndex( Math.max(beginningRowToInsert-1, 0) );
		
		expandColumnForInsertRows(beginningRowToInsert, numberRowsToInsert, oldData);
	}
	

	/**
	 * Creates a copy of this column that keeps only the cells that have a format,
	 * as blank cells. Values and formulas are not copied.
	 */
	public Column createBlankCopy()
	{
		Column copiedColumn = new Column();
		copiedColumn.cellData = new PackedCellData[ this.cellData.length ];
		for (int i=0; i < cellData.length; i++)
		{
			// Each chunk is rebuilt, so the copy shares no arrays with this column.
			copiedColumn.cellData[i] = this.copyBlankCellData(i);
		}
		return copiedColumn;
	}

	/**
	 * Creates an exact copy of this column. No optimizations are made on the space
	 * used for this copy.
	 */
	public Column createExactCopy()
	{
		Column copiedColumn = new Column();
		copiedColumn.cellData = new PackedCellData[ this.cellData.length ];
		for (int i=0; i < cellData.length; i++)
		{
			// Every array is copied, so later edits to either column leave the other unchanged.
			copiedColumn.cellData[i] = this.exactCopyCellData(i);
		}
		return copiedColumn;
	}
	
	private void expandColumnForInsertRows(int startPos, int numInserted, PackedCellData newCellData)
	{
		int startChunk = startPos / 8192;
		// Holds the absolute start row until the start chunk is reached, where it becomes an
		// offset within that chunk.
		int startInChunk = startPos;
		PackedCellData[] expandedCellData;
		int newIndex;
		PackedCellData newStartData = null;
		PackedCellData curData;
		boolean isCarriedOverData = false;
		PackedCellData carriedOverData = null;	// contains new data only
		int numRows;
		boolean moveData;
		
		// first, let's shift all of the important stuff
		// around as necessary. startChunk indicates the first
		// chunk of our data that we need to worry about
		int i, j;
		for (i=startChunk; i < cellData.length; i++)
		{
			newStartData = null;
			curData = cellData[i];
			int lastCellWithData = getLastExistantRowIndexInData(i);
			numRows = numInserted;
			moveData = true;
			
			// A chunk with no data and no pending carry has nothing to move, because empty rows
			// need no shifting.
			if (lastCellWithData == -1 && !isCarriedOverData)
			{
				// we haven't officially found any cell data yet,
				// so we don't need to worry about moving any data yet
				continue;
			}
			
			// The offset lies past this chunk's data, so the inserted rows fall in empty space
			// here; later chunks that hold data are still shifted.
			if( i == startChunk && startInChunk - startChunk*8192 > lastCellWithData+1 )
			{
				// we're starting somewhere where there's actually no data existant
				continue;
			}
			
			// figure out where in the data we need to start looking for cells
			if (i == startChunk)
			{
				startInChunk = startPos - startChunk*8192;
			}
			else
			{
				startInChunk = 0;
			}
			
			// Rows carried from the previous chunk are placed at this chunk's start after its own
			// rows are shifted.
			if (isCarriedOverData)
			{
				// we've got some data waiting to be moved
				newStartData = carriedOverData;
				carriedOverData = null;
				isCarriedOverData = false;
			}
				
			
			// next, expand the chunk as necessary; once a chunk is full,
			// whatever doesn't fit is carried over to the next chunk.
			
			while (lastCellWithData + numRows >= curData.types.length)
			{
				// first, make sure we can hold all our data 
				if (curData.types.length != 8192)
				{
					// we've got to expand our data, so do it
					curData.expand();
				}
				else
				{
					// we're not going to be able to expand our data any more.
					// Thus, we must move the final bit of our chunk to another
					// chunk. Similarly, we must keep moving bits from each chunk
					// to the next until there's nothing left to push over.
					
					if (i == startChunk && startInChunk + numRows >= 8192)
					{	
						// special case: on the first chunk the inserted rows themselves
						// reach past the end of the chunk, so the overflow is made of
						// new cells followed by the old cells
						int numNewCellsPushed;
						int numOldCellsPushed;
						int numCellsPushedOff;
						PackedCellData oldData;
						
						// Example: offset 8190 with 5 rows inserted. Two new rows stay at 8190 and
						// 8191, while 3 new rows plus every old row from 8190 on go to the carry.
						numNewCellsPushed = numRows - (8192 - startInChunk);
						numOldCellsPushed = lastCellWithData - startInChunk + 1;
						numCellsPushedOff = numNewCellsPushed + numOldCellsPushed;

						Debug.debug_assert(numCellsPushedOff > 0, "incorrect calculation on number of cells pushed");
						
						// now, we've got to
						// move all of these cells into a packedCellData object,
						// so that we can wrap them over the subsequent chunks
						oldData = new PackedCellData();
						// There are zero old rows when the insertion point sits just after the
						// last data row.
						if (numOldCellsPushed > 0)
						{
							oldData = curData.getDataInRange(lastCellWithData-numOldCellsPushed+1, lastCellWithData);
						}
						
						
						Debug.debug_assert(oldData.types.length + numNewCellsPushed == numCellsPushedOff,
								"incorrect assumption in row creation");
						// copy all of this to carryover.
						carriedOverData = new PackedCellData(numCellsPushedOff);
						for (j=0; j < numNewCellsPushed; j++)
						{
							PackedCellData.copyElement(newCellData, 0, carriedOverData, j);
						}
						int rowIndex = 0;
						for (j=numNewCellsPushed; j < numCellsPushedOff; j++, rowIndex++)
						{
							PackedCellData.copyElement(oldData, rowIndex, carriedOverData, j);
						}
							
						// flag must be set so that everything in this chunk is now carried over
						isCarriedOverData = true;
						// Every old row from the offset on is already in the carry, so nothing in
						// this chunk is shifted.
						moveData = false;
						break;
					}
					else
					{
						// Example: in a full chunk, last data row 8190 and 5 inserted rows make 4
						// rows (8187 to 8190) bleed. That leaves 8186 as the last row, and 8186 +
						// 5 then fits. The bled count never exceeds numRows, so it fits in the
						// slots opened at the next chunk's start.
						int numToBleed = lastCellWithData + numRows - curData.types.length + 1;
						Debug.debug_assert(numToBleed > 0,
								"Incorrect value when computing number of rows to bleed to the next chunk.");
						carriedOverData = curData.getDataInRange(lastCellWithData-numToBleed+1, lastCellWithData);
						
						isCarriedOverData = true;
						lastCellWithData -= numToBleed;
					}					
				}
				
			}
			
			// if we're still on our first chunk, or we haven't gotten carryover yet,
			// shift everything over
			if (moveData && lastCellWithData - startInChunk + 1 > 0)
			{
				PackedCellData.shiftData(
						cellData[i], 
						startInChunk,										// start position
						startInChunk + numRows, 
						lastCellWithData-startInChunk+1,	
						false								// shift the data toward the end
				);	
			}

			
			// now, we've actually got to put the blank data into positions 
			// since they're currently full of garbage data
			if (i == startChunk)
			{
				// add numInserted times a blank data into position startInChunk
				cellData[i].setDataRangeTo(
						startInChunk, 
						Math.min(startInChunk + numRows - 1, 8191),
						newCellData);
				
				// any carried over data is pushed into the following chunks
			}
			else
			{
				// move the old item back if there is one, then
				// make blank the rest of the space
				
				// place all carried over data in first new spots
				// these must fit since they were bled off of this chunk in the first place
				int placeToPaste = 0;
				if (newStartData != null) {
					Debug.debug_assert(cellData[i].types.length >= newStartData.types.length, 
							"Not enough room to expand data into existing chunk.");
				
					for (j=0; j < newStartData.types.length; j++) {
						PackedCellData.copyElement(newStartData, j, cellData[i], j);
					}	
					// Slots after the carried rows, up to numRows, are then cleared to nonexistent
					// rows.
					placeToPaste = newStartData.types.length;
				}
				// clear all spaces used by the numRows - placeToPaste items
				for (j=placeToPaste; j < numRows; j++) {
					// add a new data for insertion
					cellData[i].types[j] = Cell.VALUE_TYPE_NONEXISTENT;
					cellData[i].values[j] = 0.0;
					cellData[i].formatIndexes[j] = 0;
					cellData[i].formulaIndexes[j] = 0;
					cellData[i].nextCellIndexes[j] = 0;

				}
				
				
				
			}
		}
		
		// Carry left over after the last chunk goes into a new chunk appended at the end.
		if (isCarriedOverData)
		{
			// we've now got to create a new PackedCellData object that will
			// hold everything leftover
			
			// expand our cellData dataslice
			newIndex = cellData.length;
			expandedCellData = new PackedCellData[cellData.length + 1];
			for (i=0; i < cellData.length; i++)
			{
				expandedCellData[i] = cellData[i];
			}
			
			// add in our new object
			expandedCellData[newIndex] = new PackedCellData();
			// Grows the new chunk until it is longer than the carry.
			while (carriedOverData.types.length >= expandedCellData[newIndex].types.length)
			{
				expandedCellData[newIndex].expand();
			}
			
			// copy everything over to the new block
			for (j=0; j < carriedOverData.types.length; j++)
			{
				PackedCellData.copyElement(carriedOverData, j, expandedCellData[newIndex], j);
			}
			
			// assign expanded array to cellData
			cellData = expandedCellData;
		}
	}
	
	/**
	 * An index of -1 asks whether any row in the column is formatted; otherwise only that row is
	 * checked. A row counts as formatted when it exists and its format index is not -1. Rows
	 * beyond storage count as unformatted.
	 */
	public boolean hasFormatting( int index )
	{
		if( index == -1 ) {
			for (int i=0; i < cellData.length; i++)
			{
				PackedCellData curData = cellData[i];		

				if (curData != null)
				{
					for (int j=0; j < curData.types.length; j++)
					{
						// if the type isn't NONEXISTENT and the format index doesn't make it look like it's empty
						if (curData.types[j] != Cell.VALUE_TYPE_NONEXISTENT && curData.formatIndexes[j] != (short)-1)
						{

							return true;
						}
						
					}
				}
			}

			return false;
		} 
		else 
		{
			int dataPos = index / 8192;
			int cellPos = index % 8192;
			if( cellData.length > dataPos && cellData[dataPos] != null )
			{
				if ( cellData[dataPos].types.length > cellPos && cellData[dataPos].types[cellPos] != Cell.VALUE_TYPE_NONEXISTENT && cellData[dataPos].formatIndexes[cellPos] != (short)-1 )
				{
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Walks the chunks from last back to startChunk. Each later chunk hands its leading rows to
	 * the tail of the chunk before it, starting at offset 8192 - numDeleted (in startChunk, no
	 * earlier than the start offset), so numDeleted above
	 * 8192 gives a negative position. The deleted range may reach no further than the chunk after
	 * startChunk, as asserted.
	 */
	private void contractColumnForRemoveRows(int startPos, int numDeleted)
	{
		int startChunk = startPos / 8192;
		int startInChunk = startPos;
		boolean isCarriedOverData = false;
		PackedCellData carriedOverData = null;	// contains new data only
		
		// walk the chunks from the last one back to startChunk, carrying the
		// leading rows of each chunk into the end of the previous one
		int i;
		
		Debug.debug_assert(numDeleted > 0, "zero rows to delete passed into contractColumnForRemoveRows");
		
		for (i=cellData.length-1; i >= startChunk; i--)
		{
			int lastCellWithData = getLastExistantRowIndexInData(i);
			if (i == startChunk)
			{
				startInChunk = startPos - startChunk*8192;
				
				// Deletion is clipped to the chunk's last data row. Example: offset 10, 5 rows
				// deleted and last data row 12 means 3 rows go, and rows from 13 on move down to
				// 10.
				if (startInChunk <= lastCellWithData) {
					// if there is data we can start clearing, let's do so
					int lastRowActuallyDeleted = Math.min(
							lastCellWithData, 
							startInChunk + numDeleted - 1);
					int actuallyDeletedRows = lastRowActuallyDeleted - startInChunk + 1;
					
					PackedCellData.shiftData(
							cellData[i], 
							startInChunk + actuallyDeletedRows, 	// start position
							startInChunk, 						// add this to the start of the position
							cellData[i].types.length - (startInChunk + actuallyDeletedRows),	// number of elements to move
							true);	
					
				}
				

				if (isCarriedOverData)
				{
					// we've got some data waiting to be moved
					int posToInsertCarriedData = Math.max(8192 - numDeleted, startInChunk);
					int newLastRow = carriedOverData.types.length + posToInsertCarriedData - 1;
					while (newLastRow >= cellData[i].types.length) {
						cellData[i].expand();
					}
					Debug.debug_assert(cellData[i].types.length <= 8192, "Incorrect expansion of packedCellData during removal of rows");
					
					for (int j=0; j < carriedOverData.types.length; j++)
					{
						// order of j+posToInsertCarriedData, j is important
						PackedCellData.copyElement(carriedOverData, j, cellData[i], posToInsertCarriedData + j);
					}
						
				}
				
			}
			else // now let's take what was just removed and place it in our next cellData object
			{
				PackedCellData rowsStoredToCarry = null;
				int numRowsToCarry = numDeleted;
				int carryOffset = 0;
				// i is beyond startChunk
				// if the deleted region ends in this chunk (at or after i * 8192),
				// the region to carry over is shortened by the rows deleted from this chunk.

				int lastDeletedPos = startPos + numDeleted - 1;
				// This part of the deleted range is dropped; only the rest of the first numDeleted
				// rows moves back to the previous chunk.
				if ( lastDeletedPos >= i * 8192 )
				{
					// we don't have +1's as with lastCellWithData since we don't have to worry
					// about ranges of length 0
					int rowsInChunkToDelete;
					
					// the last deleted position ends somewhere in this chunk.
					rowsInChunkToDelete = lastDeletedPos - i*8192 + 1;

					Debug.debug_assert( i==startChunk+1, "delete found in chunk disjoint from starting chunk." );
					
					numRowsToCarry = numDeleted - rowsInChunkToDelete;
					carryOffset = rowsInChunkToDelete;
				}
				
				
				// Trims the carry to its last existing row so trailing nonexistent rows are not
				// copied; with none, no carry is made.
				boolean found = false;
				int modRowsToCarry = 0;
				for( int j = Math.min( cellData[i].types.length, carryOffset + numRowsToCarry ) - 1; j >= carryOffset && !found; j-- ) {
					if( cellData[i].types[j] != Cell.VALUE_TYPE_NONEXISTENT ) {
						modRowsToCarry = j - carryOffset + 1;
						found = true;
					}
				}
				numRowsToCarry = modRowsToCarry;
				
				if( numRowsToCarry > 0 ) {
					// create a new rowsStoredToCarry dataSlice
					rowsStoredToCarry = new PackedCellData( numRowsToCarry );
				
					// Ensures the rows read for the carry exist in the chunk.
					while (numRowsToCarry >= cellData[i].types.length)
					{
						cellData[i].expand();
					}
					
					// and then we have to sequentially copy all the relevant stuff from cellData[i] into 
					// rowsStoredToCarry
					for( int j = 0; j < numRowsToCarry; j++ ) 
					{
						PackedCellData.copyElement( 
								cellData[i], 
								carryOffset + j,
								rowsStoredToCarry,
								j );
							
					}
					
				}
				
				// now that we've copied any of these cells if we needed to, we can delete the cell data
				
				int actuallyDeletedRows = Math.min(lastCellWithData, numDeleted-1) + 1;
				
				// The first numDeleted rows are either deleted or already saved for the previous
				// chunk, so all of them leave. The count is clipped to the last data row and is
				// zero for an empty chunk.
				if( actuallyDeletedRows > 0 ) {
					PackedCellData.shiftData(
						cellData[i], 
						actuallyDeletedRows, 	// start position
						0, 						// add this to the start of the position
						cellData[i].types.length - actuallyDeletedRows,	// number of elements to move
						true);	
				}

				// The start chunk uses this position too unless its start offset lies later: carried
				// rows fill the tail freed by the shift.
				int posToInsertCarriedData = 8192 - numDeleted;
				// we've got to restore isCarried over data.
	
				if (isCarriedOverData)
				{
					// same as the isCarriedOverData code for startChunk:
					// we've got some data waiting to be moved
					int newLastRow = carriedOverData.types.length + posToInsertCarriedData - 1;
					while (newLastRow >= cellData[i].types.length) {
						cellData[i].expand();
					}
									
					Debug.debug_assert(cellData[i].types.length <= 8192, "Incorrect expansion of packedCellData during removal of rows");
					
					for (int j=0; j < carriedOverData.types.length; j++)
					{
						// order of j+posToInsertCarriedData, j is important
						PackedCellData.copyElement(carriedOverData, j, cellData[i], posToInsertCarriedData + j);
					}
				}
				// The rows saved here become the carry for the next lower chunk; if there are
				// none, the carry just placed is cleared.
				if( rowsStoredToCarry != null )
				{				
					// this element is the carried over data
					carriedOverData = rowsStoredToCarry;
					isCarriedOverData = true;
				}
				else
				{
					isCarriedOverData = false;
				}
			}

		}
		
	}
		
	
	/**
	 * Returns the largest index that actually has data.
	 */
	private int getLastExistantRowIndex()
	{
		// Returns the absolute last row with data, or -1 when no chunk holds any.
		int lastRowIndex = -1;
		int lastData = -1;
		if (cellData == null || cellData.length == 0) {
			return lastRowIndex;
		}
		
		for (int i=cellData.length-1; i >= 0 && lastRowIndex == -1; i--)
		{
			for (int j=cellData[i].types.length-1; j >= 0 && lastRowIndex == -1; j--)
			{
				if (cellData[i].types[j] != Cell.VALUE_TYPE_NONEXISTENT)
				{
					lastRowIndex = j;
					lastData = i;
				}
			}
		}
		
		// Chunk 0 needs no offset.
		if (lastData > 0)
		{
			lastRowIndex += lastData * 8192;
		}
		
		return lastRowIndex;
	}
	
	/**
	 * Returns an offset within the chunk, or -1 when the chunk is empty or past the end.
	 */
	private int getLastExistantRowIndexInData(int indexOfData)
	{
		int lastCellIndex = -1;				// we don't know what the last cell with data is yet
		int i;
	
		if (indexOfData >= cellData.length)
		{
			// we don't have anything beyond here yet
			return lastCellIndex;
		}
		
		for (i=cellData[indexOfData].types.length-1; lastCellIndex == -1 && i >= 0; i--)
		{
			if (cellData[indexOfData].types[i] != Cell.VALUE_TYPE_NONEXISTENT)
			{
				lastCellIndex = i;
			}
		}
		
		return lastCellIndex;
		
	}

	/**
	 * Returns a dataSlice whose length is 1 that contains the type and format information
	 * of the given row, but no value or formula index information.
	 */
	private PackedCellData getDataFromRowIndex( int rowIndex )
	{
		// Example: row 8195 is chunk 1, offset 3. Rows beyond storage give a nonexistent row with
		// format -1.
		int dataIndex = rowIndex / 8192;
		int indexInData = rowIndex - dataIndex * 8192;
		PackedCellData toReturn = new PackedCellData();
		toReturn.expand();
		toReturn.formatIndexes[0] = -1;
		toReturn.types[0] = Cell.VALUE_TYPE_NONEXISTENT;
		toReturn.values[0] = 0.0;
		toReturn.formulaIndexes[0] = -1;
		toReturn.nextCellIndexes[0] = 0;
		
		Debug.debug_assert(dataIndex * 8192 + indexInData == rowIndex,
				"error in finding cell info in Column::getDataFromRowIndex");
		
		if (dataIndex < cellData.length && indexInData < cellData[dataIndex].types.length) 
		{
			toReturn.types[0] = cellData[dataIndex].types[indexInData];
			toReturn.formatIndexes[0] = cellData[dataIndex].formatIndexes[indexInData];

			if (toReturn.types[0] == Cell.VALUE_TYPE_NONEXISTENT)
			{
				// reformat to have -1, not 0, as the corresponding format index if 
				// the cell doesn't exist yet
				toReturn.formatIndexes[0] = -1;
				toReturn.types[0] = Cell.VALUE_TYPE_NONEXISTENT;
			}
			else if (toReturn.formatIndexes[0] != -1)
			{
				// if we get to this point, the type has been correctly marked as non-empty.
				toReturn.types[0] = Cell.VALUE_TYPE_BLANK;
			}
			else
			{
				// this cell should be counted as non-existant, so let's call it so.
				toReturn.formatIndexes[0] = -1;
				toReturn.types[0] = Cell.VALUE_TYPE_NONEXISTENT;
			}
			
		}

		return toReturn;
	}	


	/**
	 * Creates an exact copy of the cellData in object i of this Column.
	 * No optimizations are made on the space used for this copy.
	 */
	private PackedCellData exactCopyCellData(int whichCellData)
	{
		PackedCellData curData = cellData[whichCellData];
		PackedCellData copiedData = new PackedCellData();
		
		int lenOfArrays;
		
		lenOfArrays = curData.length();

		// let's set up the arrays that each of the cells hold
		copiedData.types = new byte[lenOfArrays];
		copiedData.values = new double[lenOfArrays];
		copiedData.formulaIndexes = new short[lenOfArrays];
		copiedData.formatIndexes = new short[lenOfArrays];
		copiedData.nextCellIndexes = new int[lenOfArrays];
		
		
		// copy the arrays over
		System.arraycopy(curData.types, 0, copiedData.types, 0, lenOfArrays);
		System.arraycopy(curData.values, 0, copiedData.values, 0, lenOfArrays);
		System.arraycopy(curData.formulaIndexes, 0, copiedData.formulaIndexes, 0, lenOfArrays);
		System.arraycopy(curData.formatIndexes, 0, copiedData.formatIndexes, 0, lenOfArrays);
		System.arraycopy(curData.nextCellIndexes, 0, copiedData.nextCellIndexes, 0, lenOfArrays);
		
		return copiedData;
	}
		
	/**
	 * Creates a copy of the cellData in object whichCellData that keeps only the
	 * cells that have formatting, as blank cells, trimmed to a smaller size if possible.
	 */
	private PackedCellData copyBlankCellData(int whichCellData)
	{
		// Values stay 0 and every formula index becomes -1. Nonexistent rows and existing rows
		// without a format both come out nonexistent.
		PackedCellData curData = cellData[whichCellData];
		int lengthOfCurData = curData.length();
		PackedCellData newData = new PackedCellData();
		
		if (curData.length() == 0) 
		{
			return newData;		
		}
		
		int lastCellWithFormat = -1;
		newData.nextCellIndexes = new int[lengthOfCurData];
		newData.formatIndexes = new short[lengthOfCurData];
		newData.formulaIndexes = new short[lengthOfCurData];
		newData.values = new double[lengthOfCurData];
		newData.types = new byte[lengthOfCurData];
		
		// fill in everything with defaults that we might not change later
		for (int i=lengthOfCurData - 1; i >= 0; i--)
		{
			newData.formulaIndexes[i] = -1;
			
			if (curData.types[i] == Cell.VALUE_TYPE_NONEXISTENT)
			{
				newData.formatIndexes[i] = -1;
				newData.types[i] = Cell.VALUE_TYPE_NONEXISTENT;
			}
			else if (curData.formatIndexes[i] != -1)
			{
				// if we get to this point, the type has been correctly marked as non-empty.
				newData.formatIndexes[i] = curData.formatIndexes[i];
				newData.types[i] = Cell.VALUE_TYPE_BLANK;
				// Rows are visited from last to first, so the first formatted row found is the
				// highest.
				if (i > lastCellWithFormat) {
					lastCellWithFormat = i;
				}
			}
			else
			{
				// this cell should be counted as non-existant, so let's call it so.
				newData.formatIndexes[i] = -1;
				newData.types[i] = Cell.VALUE_TYPE_NONEXISTENT;
			}

		}
		
		// we only care if we got cells with formatting.
		if (lastCellWithFormat != -1)
		{
			// now trim the arrays if possible
			collapseBlankCellData(newData, lastCellWithFormat);
		}		
		
		return newData;
	}
	
	/**
	 * Halves the length while it stays above twice the last formatted row, which keeps that row in
	 * range; lengths must halve evenly. Example: with length 64 and last formatted row 5, the
	 * lengths 64, 32 and 16 exceed 10 but 8 does not, so the new length is 8.
	 */
	private void collapseBlankCellData(PackedCellData curData, int lastCellWithFormat)
	{
		int newLength;
		int numCells = curData.length();
		int countOfHalvings = 0;
		int i;					// loop counter
		
		// first, find how many times the arrays can be halved while
		// still holding the last formatted cell
		if (lastCellWithFormat >= 2)
		{
			while (numCells > lastCellWithFormat * 2 && numCells > 2)
			{
				// test to make sure that we're actually cutting the array in half
				Debug.debug_assert(numCells % 2 == 0, "Non-shrinkable arrays foiund in Column::collapseBlankCellData");
				numCells /= 2;
				countOfHalvings++;
			}
			
			// now that we know how often to halve,
			// compute the new length of the arrays
			newLength = 1;
			for (i=0; i < countOfHalvings; i++)
			{
				newLength *= 2;
			}
			newLength = curData.length() / newLength;
			
			Debug.debug_assert(newLength >= 2, "Incorrect size found in Column::collapseBlankCellData");
		}
		else
		{
			// we're going to have to have a minimum of a length 2 here, so create
			// 2-length arrays
			newLength = 2;
		}
		
		// shrink everything if it's warranted
		if (newLength != curData.length())
		{
			// Keeps the first newLength entries of each array; values and next indexes are
			// replaced with fresh zero arrays.
			byte[] newTypes = new byte[newLength];
			System.arraycopy(curData.types, 0, newTypes, 0, newLength);
			curData.types = newTypes;
			

			short[] newFormats = new short[newLength];
			System.arraycopy(curData.formatIndexes, 0, newFormats, 0, newLength);
			curData.formatIndexes = newFormats;
			
			
			short[] newFormulas = new short[newLength];
			System.arraycopy(curData.formulaIndexes, 0, newFormulas, 0, newLength);
			curData.formulaIndexes = newFormulas;
			
			/* Don't copy the nextCellIndexes or the values -- nextCellIndexes are not used here,
			 * and all values are zeroes
			 */
			curData.nextCellIndexes = new int[newLength];
			curData.values = new double[newLength];
		}
	}

}
