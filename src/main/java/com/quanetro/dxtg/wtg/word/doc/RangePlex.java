/*
 * Treats a plex as consecutive character ranges: entry i spans from position i up to position i+1,
 * so neighbouring ranges share one position. getRangeIndex finds the range holding a position by
 * binary search, and the get and set methods read or overwrite a range's bounds and its item
 * through Plex.getData and setData. addText and removeText keep ranges aligned with text edits:
 * they move later positions through shiftRanges and merge ranges with deleteAt. createNewRange
 * splits a range with insertAt, and checkDocumentIntegrity repairs the last or first range for
 * some plex types.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;

import java.io.EOFException;

//==============================================================================
// Represents a Plex containing character ranges in the document text stream 
// (see "Character Positions" in the Word file format documentation for details).
//==============================================================================
public class RangePlex extends Plex
{
	/**
	 * removeText clears the plex when exactly this many entries remain; it is 0 until
	 * setExtraEntryCount changes it.
	 */
	protected int mExtraEntryCount;

	//==========================================================================
	// Constructor
	//==========================================================================
	public RangePlex(Fib fib, int dataType, int dataSize) throws EOFException
	{
		super (fib, dataType, dataSize);
	}
	
	//==========================================================================
	// setExtraEntryCount
	// 
	// Number of plex entries left after a text removal at which the plex is
	// considered empty and gets cleared.
	//==========================================================================
	public void setExtraEntryCount(int extraEntryCount)
	{
		mExtraEntryCount = extraEntryCount;
	}

	//==========================================================================
	// checkDocumentIntegrity
	//==========================================================================
	// Corrects plex data that is not always stored correctly in files.
	//==========================================================================
	public void checkDocumentIntegrity() throws EOFException
	{
		// Both repairs need at least one range to inspect.
		if (getEntryCount() > 0)
		{
			int lastRangeIndex;
			Range textRange;
			
			switch (mType)
			{
				case Fib.PLCF_FND_TXT:
				case Fib.PLCF_AND_TXT:
				case Fib.PLCF_END_TXT:
				case Fib.XML_FOOTNOTE_TXT_PLEX:
				case Fib.XML_ENDNOTE_TXT_PLEX:
				case Fib.XML_COMMENT_TXT_PLEX:
				{
					// The last range must have a length of three.  If it does
					// not, overwrite its end.
					lastRangeIndex = mOffsets.size() - 2;
					textRange = new Range();
					
					getRangeByIndex(lastRangeIndex, textRange, null);
					
					// With positions 0, 8, 12, 20, the last range runs from 12 to 20, so its end
					// becomes 15; passing -1 as the start leaves position 12 unchanged.
					if (textRange.end != textRange.start + 3)
					{
						textRange.end = textRange.start + 3;
						setRangeByIndex(lastRangeIndex, -1, textRange.end, null);
					}
					break;
				}
				
				case Fib.PLCF_SPL:
				case Fib.PLCF_GRAM:
				{
					// If the first range is empty, the plex is discarded.
					textRange = new Range();
					getRangeByIndex(0, textRange, null);
					// A first range such as 0 to 0 clears the whole plex, after which
					// getEntryCount is 0.
					if (textRange.start == textRange.end)
						clear();
				}
			}
		}
	}

	//==========================================================================
	// getRangeIndex
	//==========================================================================
	public int getRangeIndex(int cpTarget)
	{
		// A miss returns minus the insertion point minus one, so -index-2 is the slot before the
		// insertion point: the range whose start lies below cpTarget. With 0, 10, 20, a target of
		// 5 gives insertion point 1 and index 0.
		int index = Arrays.binarySearch(mOffsets.getArray(), cpTarget, 0, mOffsets.size());

		if (index < 0)
		{
			index = -index - 2;
		}
		else
		{
			// On a hit, the index steps forward past equal positions so empty ranges are skipped.
			// With 0, 10, 10, 20, a target of 10 resolves to index 2, the range 10 to 20.
			while (index < mOffsets.size() - 1 && mOffsets.elementAt(index + 1) == cpTarget)
				index++;
		}
		
		// A target below the first position yields -1 and throws. A target at or past the final
		// position yields size-1, which is the closing position's index rather than a range start.
		if (index < 0 || index >= mOffsets.size())
			throw new WordToGoException(WordToGoErrors.MISSING_RANGE_PLEX_RANGE);
		
		return index;
	}

	//==========================================================================
	// getRangeByIndex
	//==========================================================================
	public void getRangeByIndex(int index, Range textRange, Object data) throws EOFException
	{
		// Start and end come from positions index and index+1. A null textRange skips the bounds,
		// and a null data skips the item read.
		if (index >= mOffsets.size())
			throw new WordToGoException(WordToGoErrors.INVALID_RANGE_PLEX_INDEX_GET);
		if (textRange != null)
		{
			textRange.start = mOffsets.elementAt(index);
			textRange.end = mOffsets.elementAt(index + 1);
		}
		if (data != null)
			getData(index, data);
	}

	//==========================================================================
	// getRangeStartByIndex
	//==========================================================================
	public int getRangeStartByIndex(int index)
	{
		return mOffsets.elementAt(index);
	}

	//==========================================================================
	// getRangeEndByIndex
	//==========================================================================
	public int getRangeEndByIndex(int index)
	{
		return mOffsets.elementAt(index + 1);
	}

	//==========================================================================
	// getRangeStartByOffset
	//==========================================================================
	public int getRangeStartByOffset(int cpTarget)
	{
		return mOffsets.elementAt(getRangeIndex(cpTarget));
	}

	//==========================================================================
	// getRangeEndByOffset
	//==========================================================================
	public int getRangeEndByOffset(int cpTarget)
	{
		return mOffsets.elementAt(getRangeIndex(cpTarget) + 1);
	}

	//==========================================================================
	// getRangeByOffset
	//==========================================================================
	public int getRangeByOffset(int cpTarget, Range textRange, Object data) throws EOFException
	{
		int index = getRangeIndex(cpTarget);
		getRangeByIndex(index, textRange, data);
		return index;
	}

	//==========================================================================
	// setRangeByIndex
	//==========================================================================
	public void setRangeByIndex(int index, int rangeStart, int rangeEnd,
		Object data) throws EOFException
	{
		if (index >= mOffsets.size())
			throw new WordToGoException(WordToGoErrors.INVALID_RANGE_PLEX_INDEX_SET);

		// -1 leaves a bound unchanged. Because ranges share positions, a new end for range index
		// is also the new start of range index+1.
		if (rangeStart != -1)
			mOffsets.setElementAt(rangeStart, index);
		if (rangeEnd != -1)
			mOffsets.setElementAt(rangeEnd, index + 1);

		if (data != null)
			setData(index, data);
	}

	//==========================================================================
	// getLastOffset
	//==========================================================================
	public int getLastOffset()
	{
		// The last position is the end of the final range; an absent or empty plex reports 0.
		return (mOffsets == null || mOffsets.isEmpty()) ? 0 : mOffsets.lastElement();
	}

	//==========================================================================
	// setLastOffset
	//==========================================================================
	public void setLastOffset(int cp) throws EOFException
	{
		// getEntryCount is size-1, the index of the final position; nothing happens on an absent
		// or empty plex.
		if (mOffsets != null && !mOffsets.isEmpty())
			mOffsets.setElementAt(cp, getEntryCount());
	}

	//==========================================================================
	// addText
	//==========================================================================
	public void addText(int cp, int amount)
	{
		if (getEntryCount() > 0)
		{
			// Only positions after the containing range's start move, so that range grows by
			// amount. With 0, 10, 20, inserting 5 at cp 12 or at cp 10 both give 0, 10, 25,
			// because text at a range's start joins that range.
			int startIndex = getRangeIndex(cp);

			// Shifting the ranges involves the following:
			//
			// 1) shifting the range starting after the insertion point; and
			// 2) shifting any remaining ranges
			//
			// Hence shiftRanges starts at startIndex + 1.
			shiftRanges(startIndex, amount);
		}
	}

	//==========================================================================
	// removeText
	//==========================================================================
	public void removeText(int startCP, int endCP)
	{
		if (getEntryCount() > 0)
		{
			// Example: with positions 0, 10, 20, 30, removing 5 to 25 gives startIndex 0 and
			// endIndex 2. Positions 2 and 1 are deleted, highest first so lower indices stay
			// valid, leaving 0, 30 with the old third range's item. The shift by -20 then gives 0,
			// 10.
			int startIndex = getRangeIndex(startCP);
			int endIndex = getRangeIndex(endCP);

			// Delete the ranges from the PLEX
			for (int i = endIndex; i > startIndex; i--)
				deleteAt(i);

			// Is this empty now
			if (getEntryCount() == mExtraEntryCount)
			{
				// The count is compared for equality with mExtraEntryCount only, and before any
				// positions are shifted.
				clear();
			}
			else
			{
				// Move all ranges back by the size of the string that was deleted.
				shiftRanges(startIndex, startCP - endCP);
			}
		}
	}

	//==========================================================================
	// appendRawData
	//==========================================================================
	public void appendRawData(int offset, Object data) throws EOFException
	{
		// Creates the containers on first use, so a plex can be built entry by entry without load
		// or create.
		if (mOffsets == null)
		{
			mOffsets = new IntVector();
			mData = new DataBuffer(false);
		}
		// The new position goes at the end, and data, when given, is written at that position's
		// index.
		mOffsets.addElement(offset);

		// Simple text does not require raw data
		if (data != null)
			setData(mOffsets.size() - 1, data);
	}

	//==========================================================================
	// shiftRanges
	//==========================================================================
	protected void shiftRanges(int startIndex, int shiftAmount)
	{
		// Cycle to end of array

		int numEntries = mOffsets.size();
		int[] offsets = mOffsets.getArray();
		// The position at startIndex, the start of the range holding the edit, stays put; every
		// later position, including the final one, moves.
		for (int i = startIndex + 1; i < numEntries; i++)
			offsets[i] += shiftAmount;
	}

	private void insertAt(int insertIndex, int cp, Object data) throws EOFException
	{
		// Inserting a position at insertIndex splits range insertIndex-1. The new item slot goes
		// at insertIndex-1, so the old item moves up and stays with the half that starts at cp.
		mOffsets.insertElementAt(cp, insertIndex);

		if (mDataSize > 0)
		{
			int insertPos = (insertIndex - 1) * mDataSize;

			MemUtils.bufferInsert(mData, insertPos, mDataSize);
			
			if (data != null)
			{
				setData(insertIndex - 1, data);
			}
			else
			{
				// Without data, setData is not called; instead bufferMemMove works between the new
				// slot and the old item right after it.
				MemUtils.bufferMemMove(mData, insertPos, insertPos + mDataSize,
					mDataSize);
			}
		}
	}

	//==========================================================================
	// deleteAt
	//==========================================================================
	protected void deleteAt(int deleteIndex)
	{
		// Removing position deleteIndex merges ranges deleteIndex-1 and deleteIndex. Item
		// deleteIndex-1 is dropped, so the merged range keeps the later range's item, and
		// deleteIndex must be at least 1 for the byte offset to be non-negative.
		mOffsets.removeElementAt(deleteIndex);
		MemUtils.bufferRemove(mData, (deleteIndex - 1) * mDataSize, mDataSize);
	}

	//==========================================================================
	// createNewRange
	//==========================================================================
	public int createNewRange(int cp)
		throws EOFException
	{
		// Returns the index of the range that was split, and the new range starting at cp follows
		// it. With 0, 10, 20 and cp 15, positions become 0, 10, 15, 20 and the index is 1. A cp
		// equal to an existing start, such as 10, yields 0, 10, 10, 20, leaving range 1 empty.
		int index = getRangeIndex(cp);

		// Split the range containing cp at cp
		insertAt(index + 1, cp, null);
		return index;
		
	}
}
