package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

//==============================================================================
// Represents a Plex containing character positions that represent points in 
// the document text stream (see "Character Positions" in the Word file 
// format documentation for details).
//==============================================================================
public class PointPlex extends Plex
{
	//==========================================================================
	// Constructor
	//==========================================================================
	public PointPlex(Fib fib, int dataType, int dataSize) throws EOFException
	{
		super (fib, dataType, dataSize);
	}


	//==========================================================================
	// getPointIndex
	//==========================================================================
	public int getPointIndex(int cpTarget)
	{
		// Searches all offsets, including the closing one. A miss returns -(insertion point) - 1,
		// which callers decode. With duplicate offsets, any matching index may come back.
		return Arrays.binarySearch(mOffsets.getArray(), cpTarget, 0, mOffsets.size());
	}

	//==========================================================================
	// getPointByIndex
	//==========================================================================
	public int getPointByIndex(int index, Object data) throws EOFException
	{
		// The index of the closing offset is accepted here.
		if (index >= mOffsets.size())
			throw new WordToGoException(WordToGoErrors.INVALID_POINT_PLEX_INDEX_GET);
		if (data != null)
			getData(index, data);
		return mOffsets.elementAt(index);
	}

	//==========================================================================
	// getPointByOffset
	//==========================================================================
	public int getPointByOffset(int cpTarget, Object data) throws EOFException
	{
		int index = getPointIndex(cpTarget);
		if (index >= 0 && data != null)
			getData(index, data);
		return index;
	}

	//==========================================================================
	// findNextPointForward
	// 
	// Search the PLCF for the next point at or after refCP.  This function does
	// NOT return an index whose point falls beneath refCP.
	//==========================================================================
	public int findNextPointForward(int refCP)
	{
		int index = -1;
		int testIndex = -1;			
		int entryCount = getEntryCount();
		
		if (entryCount > 0)
		{
			// Example with offsets [5, 10, 10, 20]: refCP 10 walks back to index 1, refCP 12 gives
			// 3 (the closing offset), and refCP 25 gives -1.
			testIndex = getPointIndex(refCP);
			if (testIndex >= 0)
			{
				// We found an exact match
				// account for any neighbors previous to this index as well
				// and return the smallest of these
				while (testIndex > 0)
				{
					if (mOffsets.elementAt(testIndex - 1) == refCP)
						--testIndex;					
					else
						break;
				}
				
				index = testIndex;
			}
			else
			{
				// remove sign, then get the index
				testIndex = -testIndex - 1;				
				
				// Index entryCount is the closing offset and may be returned; an insertion point
				// beyond it gives -1.
				if (testIndex <= entryCount)
					index = testIndex;
			}
		}
			
		return index;
	}

	//==========================================================================
	// findNextPointBackward
	// 
	// Search the PLCF for the next point preceding refCP.  This function does 
	// NOT return the next index if it rests on refCP.
	//==========================================================================	
	public int findNextPointBackward(int refCP)
	{
		int index = -1;
		int testIndex = -1;			
		int entryCount = getEntryCount();
		
		if (entryCount > 0)
		{
			// Example with offsets [5, 10, 10, 20]: refCP 10 gives 0, refCP 12 gives 2 and refCP 3
			// gives -1. A match whose run of equal offsets starts at index 0 also gives -1.
			testIndex = getPointIndex(refCP);
			if (testIndex >= 0)
			{
				// We found an exact match
				// continue backward until we no longer hit that refCP
				// then return that index 
				// that way this index does not rest on the refCP value
				while (testIndex > 0)
				{
					if (mOffsets.elementAt(testIndex - 1) != refCP)
					{
						index = testIndex - 1;
						break;
					}
					--testIndex;
				}
			}
			else
			{
				// remove sign, subtract 2
				// this enforces that an earlier index is returned			
				testIndex = -testIndex - 2;				
			
				if (testIndex >= 0)
					index = testIndex;
			}
		}
			
		return index;
	}	

	//==========================================================================
	// setPointByIndex
	//==========================================================================
	public void setPointByIndex(int index, int charOffset, Object data) throws EOFException
	{
		if (index >= mOffsets.size())
			throw new WordToGoException(WordToGoErrors.INVALID_POINT_PLEX_INDEX_SET);
		
		// -1 leaves the stored offset unchanged, and null data leaves the data unchanged.
		if (charOffset != -1)
			mOffsets.setElementAt(charOffset, index);
			
		if (data != null)
			setData(index, data);
	}

	//==========================================================================
	// getLastOffset
	//==========================================================================
	public int getLastOffset()
	{
		return (mOffsets == null || mOffsets.isEmpty()) ? 0 : mOffsets.lastElement();
	}

	//==========================================================================
	// setLastOffset
	//==========================================================================
	public void setLastOffset(int cp) throws EOFException
	{
		// Index getEntryCount() is the last element, which is the closing offset.
		if (mOffsets != null && ! mOffsets.isEmpty())
			mOffsets.setElementAt(cp, getEntryCount());
	}

	//==========================================================================
	// addText
	//==========================================================================
	public void addText(int cp, int amount)
	{
		// Shift all points at or after the insertion point.
		int index = findNextPointForward(cp);
		// The shift includes the closing offset, so the end of the covered text moves with the
		// insertion.
		if (index != -1)
			shiftPoints(index, amount);
	}

	//==========================================================================
	// removeText
	// 
	// Delete all points inside the removed range, then move the remaining
	// points backwards by the size of the deleted string.
	//==========================================================================
	public void removeText(int startCP, int endCP) throws EOFException
	{
		if (getEntryCount() > 0)
		{
			// Deletes the points in [startCP, endCP), then pulls later ones back. Example: offsets
			// [2, 5, 8, 12] with 4..9 removed lose 5 and 8 and become [2, 7].
			int startIndex = findNextPointForward(startCP);
			int endIndex = findNextPointBackward(endCP);
			
			// kill 'em all, using these inclusive indices
			if (startIndex != -1 && endIndex != -1)
			{
				for (int i = endIndex; i >= startIndex; --i)
					deleteAt(i);
			}

			// Is this empty now
			if (getEntryCount() == 0)
			{
				clear();
			}
			else
			{
				// After the deletions, startIndex points at the first surviving point after the
				// removed range.
				if (startIndex != -1)
					shiftPoints(startIndex, startCP - endCP);
			}
		}
	}	

	//==========================================================================
	// deleteAt
	//==========================================================================
	public void deleteAt(int deleteIndex) throws EOFException
	{
		mOffsets.removeElementAt(deleteIndex);
		// Entry data is removed along with its offset, which keeps entry i at byte i * mDataSize.
		MemUtils.bufferRemove(mData, mDataSize * deleteIndex, mDataSize);	
	}

	//==========================================================================
	// insertAt
	//==========================================================================
	public void insertAt(int index, int cp, Object data) throws EOFException
	{
		mOffsets.insertElementAt(cp, index);
		
		int insertPos = 0;
		
		if (mDataSize > 0)
		{
			insertPos = index * mDataSize;

			MemUtils.bufferInsert(mData, insertPos, mDataSize);
			
			if (data != null)
			{
				setData(index, data);
			}
			else
			{
				// No data given: zero-fill the new entry
				byte[] array = mData.getArray();
				// A new entry without data is zero-filled.
				Arrays.fill(array, (byte)0, insertPos, mDataSize);
			}
		}
	}

	//==========================================================================
	// appendRawData
	//==========================================================================
	public void appendRawData(int offset, Object data) throws EOFException
	{
		if (mOffsets == null)
		{
			mOffsets = new IntVector();
			mData = new DataBuffer(false);
		}
	
		if (mOffsets.size() == 0)
		{
			// The first point is followed by a closing offset of 0. Later points are inserted
			// before the closing one so that it stays last.
			mOffsets.addElement(offset);
			mOffsets.addElement(0);
		}
		else
		{
			mOffsets.insertElementAt(offset, mOffsets.size() - 1);
		}
			
		// Simple text does not require raw data
		if (data != null)
			setData(mOffsets.size() - 2, data);
	}

	//==========================================================================
	// shiftPoints
	//==========================================================================
	protected void shiftPoints(int startIndex, int shiftAmount)
	{
		// The loop runs through the closing offset.
		int numEntries = mOffsets.size();
		int[] offsets = mOffsets.getArray();
		
		// Cycle to end of array
		for (int i = startIndex; i < numEntries; i++)
			offsets[i] += shiftAmount;
	}
}
