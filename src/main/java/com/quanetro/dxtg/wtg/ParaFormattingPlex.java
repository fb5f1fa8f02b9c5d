package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.SimpleSortingIntVector;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.ListOverrides;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.util.Vector;

/**
 * Paragraph formatting plex: one 12-byte record per paragraph in mData, plus cached layout
 * heights. Record layout, as read by the accessors below: bytes 0-1 flags, 2 list level, 3 table
 * level, 4-7 abstract list index, 8-9 list override index, 10-11 format index. Flag 1 marks a cell
 * end, 2 a row end and 4 the start of a list.
 */
public class ParaFormattingPlex extends WordToGoRangePlex
{
	//--Member variables

	// Cached heights of each paragraph, used for layout, but not persisted.
	private IntVector mParaHeights = new IntVector();

	/**
	 * Only setParaHeight changes these totals, through adjustNumPixels. They are valid only while
	 * each counted height is either -1 or was added through that path.
	 */
	private int mMainTextNumPixels;		// Running totals of the cached
	private int mFootnoteTextNumPixels;	// paragraph heights in each
	private int mEndnoteTextNumPixels;	// domain.
	private int mCommentTextNumPixels;	//
	private int mTextboxTextNumPixels;	//

	// Used by serialization to store undo and redo information.
	private FormatChanges	mParaFormatChanges = new FormatChanges();
	private FormatChanges	mCharFormatChanges = new FormatChanges();
	private FormatChanges	mListFormatChanges = new FormatChanges();
	private FormatChanges	mListOverridesChanges = new FormatChanges();

	@Override
	public void init(WordToGoObjectPool objectPool, int dataSize,
					Vector deleteQueue, int undoObjectId)
	{
		super.init(objectPool, dataSize, deleteQueue, undoObjectId);
		// These ids must match the cases in serializeInUndoChange and dumpPlexChange, or recorded
		// changes for that table are skipped when read back.
		mParaFormatChanges.init(objectPool, 17);
		mCharFormatChanges.init(objectPool, 29);
		mListFormatChanges.init(objectPool, 22);
		mListOverridesChanges.init(objectPool, 23);
	}

	@Override
	public void reset(WordToGoFile file, IntVector offsets, DataBuffer data)
	{
		super.reset(file, offsets, data);

		// Initialize text amounts
		mMainTextNumPixels = 0;
		mFootnoteTextNumPixels = 0;
		mEndnoteTextNumPixels = 0;
		mCommentTextNumPixels = 0;
		mTextboxTextNumPixels = 0;

		// Initialize cached paragraph height array
		int paraCount = mOffsets.size() - 1;
		// mOffsets holds paragraph boundaries, so N paragraphs have N+1 offsets and N cached
		// heights. -1 means not yet measured.
		mParaHeights.setSize(paraCount);

		for (int i = 0; i < paraCount; i++)
		{
			mParaHeights.setElementAt(-1, i);
		}
	}

	/**
	 * Domains are 0 main, 1 footnote, 2 comment, 3 endnote, 4 textbox, the same mapping as
	 * adjustNumPixels. Any other value returns 0.
	 */
	int getNumPixels(int domain)
	{
		int numPixels = 0;

		switch (domain)
		{
			case 0:
				numPixels = mMainTextNumPixels;
				break;

			case 1:
				numPixels = mFootnoteTextNumPixels;
				break;

			case 2:
				numPixels = mCommentTextNumPixels;
				break;

			case 3:
				numPixels = mEndnoteTextNumPixels;
				break;

			case 4:
				numPixels = mTextboxTextNumPixels;
				break;
		}
		return numPixels;
	}

	//--Paragraph height methods.

	int getParaHeightByIndex(int index)
	{
		return mParaHeights.elementAt(index);
	}

	/**
	 * Set the measured height for a paragraph.
	 */
	void setParaHeight(int domain, int paraOffset, int newHeight)
	{
		int paraIndex = getRangeIndex(paraOffset);
		int[] heights = mParaHeights.getArray();
		int flags = getFormatFlags(paraIndex);
		int paraTableLevel = getTableLevel(paraIndex);

		// Adjust the total number of pixels.
		if ((0 == paraTableLevel) ||
			(1 == paraTableLevel) && ((flags & 2) != 0))
		{
			// Only paragraphs outside tables and level-1 row end paragraphs feed the domain total.
			// Other cell paragraphs cache a height but never change the total.
			if (-1 == newHeight)	// We are invalidating the height.
			{
				if (heights[paraIndex] != -1)	// Previously we had a height.
				{
					// Invalidating a height of 40 subtracts 40 from the domain total.
					adjustNumPixels(domain, heights[paraIndex] * -1);
				}
			}
			else
			{
				if (heights[paraIndex] == -1)	// Previously no height.
				{
					adjustNumPixels(domain, newHeight);
				}
				else
				{
					// A height going from 40 to 55 adds 15 to the total.
					adjustNumPixels(domain, newHeight - heights[paraIndex]);
				}
			}
		}

		mParaHeights.setElementAt(newHeight, paraIndex);

		// If we are invalidating table cell heights for a given row
		// we need to invalidating all cells and the height of the row
		// they are in.
		if ((-1 == newHeight) && (paraTableLevel > 0))
		{
			// Invalidating any cell paragraph also invalidates its row end paragraph, the last
			// paragraph before endOffset.
			int endOffset = getRowEndOffset(paraOffset, paraTableLevel);

			// The recursive call lands on the row end itself and takes the else branch. That
			// branch moves one level up, so the recursion ends once level 1 is reached.
			if (paraOffset != endOffset - 1)
			{
				setParaHeight(domain, endOffset - 1, -1);
			}
			// The height of the row could be invalidated, so do the same for
			// all cells in the parent row.
			else if (paraTableLevel > 1)
			{
				paraTableLevel--;

				endOffset = getRowEndOffset(paraOffset, paraTableLevel);

				setParaHeight(domain, endOffset - 1, -1);
			}
		}
	}

	int addText(
		int domain,				// The domain we are adding text to.
		int charOffset,			// The position to insert at.
		int amount,				// How many characters to insert.
		int paraFormatIndex,	// The paragraph format index.
		DataBuffer paraData,	// The new formatting data for the first paragraph.
		boolean containsEOP,	// Whether any paragraph marks are being inserted.
		DataChange dataChange)	// Send in an object to be set if EOP contains list.
	{
		int rangeIndex = getRangeIndex(charOffset);

		if (containsEOP)
		{
			// The height entry is inserted at the same index as the new plex entry, keeping the
			// two lists index-aligned.
			mParaHeights.insertElementAt(-1, rangeIndex);
			insertEntry(charOffset, paraData.getArray(), true, amount);

			// Handle any bits that must be cleared in the following paragraph,
			// before applying the paragraph data to the current paragraph.
			int flags = getFormatFlags(rangeIndex);
			// nextFlags keeps the flags as read before bits 1 and 8 are cleared. The second
			// setFormatFlags call writes both clears.
			int nextFlags = flags;
			if ((flags & 1) != 0)
			{
				flags &= ~1;
				setFormatFlags(rangeIndex, flags, true, true);
			}
			if ((flags & 8) != 0)
			{
				flags &= ~8;
				setFormatFlags(rangeIndex, flags, true, true);
			}

			// The list start bit is taken off the following paragraph and off the first short of
			// paraData, so neither record carries it.
			if ((nextFlags & 4) != 0)
			{
				// Clear bit to make sure it is not removed.
				nextFlags &= ~4;
				setFormatFlags(rangeIndex + 1, nextFlags, true, true);
				// Change the data in the paragraph data buffer.
				paraData.setPosition(0);
				paraData.writeShort(nextFlags);
			}

			// We must now set the paragraph format index.
			setFormatIndex(rangeIndex, paraFormatIndex, true);

			// If the paragraph belongs to a list, signal that the
			// numbering needs updating.
			int listOverrideIndex = getListOverrideIndex(rangeIndex);

			// A list override index of 0 means no list. Positive values are 1-based into
			// mListOverrides.
			if (listOverrideIndex > 0)
			{
				// Signal that we need to update the number list.
				if (null != dataChange)
				{
					dataChange.flags |= DataChange.FLAG_AUTONUMBERS_AFFECTED;
				}
			}
		}
		// Every boundary after the paragraph holding charOffset shifts by amount, whether or not a
		// paragraph mark was inserted.
		adjustOffsets(rangeIndex + 1, amount, true);

		// Adjust cached heights.
		setParaHeight(domain, charOffset + 1, -1);

		// The index passed in is returned unchanged.
		return paraFormatIndex;
	}

	/** Remove a section of text.
	 */
	public void removeText(
		int domain,							// Identifies the domain to remove text from.
		int startCharOffset, int endCharOffset,	// The range to remove.
		DataChange dataChange,				// Used to signal that lists should be updated.
		boolean removingFillerChar)			// Removing last char in a paragraph?
	{
		if (mOffsets.size() > 0)
		{
			int startIndex = getRangeIndex(startCharOffset);
			int endIndex = getRangeIndex(endCharOffset);
			boolean removedChange = false;

			// Entries are deleted one by one only when the range does not end in the last entry
			// and the filler character is not being removed.
			if ((endIndex != mOffsets.size() - 1) &&
				!removingFillerChar)	// if we're removing the last "fill character"
			{
				// We have multiple paragraphs to remove.

				// Remove paragraphs backwards so we avoid confusing the indexed
				// ranges. As we remove ranges decrement last index.
				for (int i = endIndex; i > startIndex; i--)
				{
					int flags = getFormatFlags(i - 1);
					int listOverrideIndex = getListOverrideIndex(i - 1);

					// A removed paragraph that started a list hands the start mark to the next
					// paragraph of the same list, searching from endIndex.
					if (((flags & 4) != 0))
					{
						setNewListStart(getAbstractListIndex(i-1), endIndex, !removedChange, false);
					}

					if (listOverrideIndex > 0)
					{
						// dataChange must be non-null whenever a removed paragraph belongs to a
						// list.
						dataChange.flags |= DataChange.FLAG_AUTONUMBERS_AFFECTED;
					}
					// Adjust cached heights.
					setParaHeight(domain, getCharOffsetFromIndex(i), -1);
					// Remove the cached height.
					mParaHeights.removeElementAt(i);
					// The height is invalidated before it is removed, so the domain total first
					// loses that paragraph's pixels.
					deleteAt(i, true);

					// Removing backwards keeps lower indices valid. endIndex ends equal to
					// startIndex.
					endIndex--;
				}
				// Adjust the indices to make up for number of entries removed.
				adjustOffsets(endIndex + 1, (endCharOffset - startCharOffset) * -1, true);
				// After the deletes, startIndex can be past the last height when the removal
				// reached the end.
				if (startIndex < mParaHeights.size())
				{
					// Signal that the paragraph we have collapsed needs its height re-calculated.
					setParaHeight(domain, getCharOffsetFromIndex(startIndex), -1);
				}
			}
			else	// Single paragraph remaining to remove.
			{
				// Since there are no paragraphs after the one we're deleting,
				// we need to sacrifice current paragraph's mark.
				setParaHeight(domain, getCharOffsetFromIndex(endIndex - 1), -1);
				mParaHeights.removeElementAt(endIndex - 1);
				deleteAt(endIndex, true);

				// Adjust the indices to make up for number of entries removed.
				// Don't do anything if we are removing the last "fill character".
				if (endIndex != mOffsets.size() - 1)
				{
					adjustOffsets(endIndex, (endCharOffset - startCharOffset) * -1, true);
				}
			}
		}
	}

	/** Calculates the starting point of a cell or row.
	 * 	Overlaps quite a bit with getTextBounds.
	 */
	int getTableStartOffset(int charOffset,		// The char offset being looked at.
						int targetLevel,	// The table level.
						int boundStart)		// Bound at which to stop looking.
	{
		// A bound of -1 means no bound, so the scan may run back to paragraph 0.
		int boundStartIndex = 0;
		int[] paraOffsetArray = mOffsets.getArray();
		int startIndex = getRangeIndex(charOffset);
		int index, startOffset;
		int paraTableLevel = getTableLevel(startIndex);

		if (-1 != boundStart)
		{
			boundStartIndex = getRangeIndex(boundStart);
		}

		// Scan back until we have one of the following:
		// - The table level is lower than the target level.
		// - The boundStart index is reached.
		// - Back at the beginning of the document.

		for (index = startIndex; index >= 0; index--)
		{
			// index never drops below 0, because at index 0 the test index <= boundStartIndex
			// always holds and the loop breaks.
			paraTableLevel = getTableLevel(index);
			if ((paraTableLevel < targetLevel) ||	// Table level doesn't match.
					(index <= boundStartIndex))			// Bound has been reached.
			{
				break;
			}
		}

		// If the stopping paragraph is still at the target level, the range starts at it.
		// Otherwise it starts just after it.
		if (paraTableLevel >= targetLevel)
		{
			startOffset = paraOffsetArray[index];
		}
		else
		{
			startOffset = paraOffsetArray[index + 1];
		}
		return startOffset;
	}

	/** Calculates the bounds of a cell or a row.
	 * 	Overlaps quite a bit with getTextBounds.
	 */
	int getTableEndOffset(
		int charOffset,		// The char offset being looked at.
		int targetLevel,	// The table level.
		int boundEnd,		// Indicates to bound the search.
		boolean boundIsInsertionPoint) // If in the document independent case
										// should this boundEnd be included.
	{
		int endOffset;
		// paraCount is the number of paragraphs, so paraOffsetArray[paraCount] is the final
		// boundary.
		int paraCount = mOffsets.size() - 1;
		int boundEndIndex = paraCount;
		int[] paraOffsetArray = mOffsets.getArray();
		int startIndex = getRangeIndex(charOffset);
		int index;
		int paraTableLevel = getTableLevel(startIndex);

		if (-1 != boundEnd)
		{
			// As an insertion point, boundEnd bounds at its own paragraph. Otherwise the bound is
			// the paragraph of the last character before boundEnd.
			if (boundIsInsertionPoint)
			{
				boundEndIndex = getRangeIndex(boundEnd);
			}
			else
			{
				boundEndIndex = getRangeIndex(boundEnd - 1);
			}
		}
		// Scan forward until we have one of the following:
		// - The table level is lower, so
		// the cell must have ended.
		// - We have reached the limit imposed by boundEnd.
		// - Return search start for end domain.
		for (index = startIndex; index < paraCount; index++)
		{
			paraTableLevel = getTableLevel(index);
			if ((paraTableLevel < targetLevel) || // Table level doesn't match.
				(index >= boundEndIndex))
			{
				break;
			}
		}
		// If the loop ran off the end, index equals paraCount and the final boundary is returned.
		if ((paraTableLevel >= targetLevel) && (index + 1 <= paraCount))
		{
			endOffset = paraOffsetArray[index + 1];
		}
		else
		{
			endOffset = paraOffsetArray[index];
		}
		return endOffset;
	}

	/** Get the offset of the row that starts at or before charOffset
	 *  and is of rowLevel.
	 */
	int getRowStartOffset(
		int charOffset,		// get row containing this offset
		int targetLevel)	// rowLevel of row to find
	{
		int startOffset = 0;
		int[] paraOffsetArray = mOffsets.getArray();
		boolean done = false;	// Conditions for exiting the loop.
		int startIndex;
		int index;
		int paraTableLevel;
		int flags;

		startIndex = getRangeIndex(charOffset);

		// Scan back until we have one of the following:
		// - The table level no longer matches.
		// - The table level does match, but there is a row end mark.
		// - Back at the beginning of the document.
		for (index = startIndex; !done && (index >= 0); index--)
		{
			try
			{
				// Retrieve the table related info for paragraph at this index.
				mData.setPosition(index * 12);

				flags = mData.readShort();
				mData.skipBytes(1);
				paraTableLevel = mData.readByte();
			}
			catch (EOFException e)
			{
				throw new WordToGoException(e);
			}
			// If we don't have a matching table level we found
			// the real start. If the table level matches but there
			// is a row end mark then this also the real start.
			if (paraTableLevel < targetLevel)
			{
				done = true;
			}
			else if ((paraTableLevel == targetLevel) &&
					((flags & 2) != 0) &&
					(index != startIndex))
			{
				// The starting paragraph's own row end mark does not stop the scan. A charOffset
				// on a row end paragraph therefore returns the start of that same row.
				done = true;
			}
			if (done)
			{
				// The row starts just after the paragraph that ended the scan.
				startOffset = paraOffsetArray[index + 1];
				break;
			}
			else if (index == 0)
			{
				startOffset = paraOffsetArray[index];
				break;
			}
		}
		return startOffset;
	}

	/** Get the offset of the end of the row that include charOffset.
	 */
	int getRowEndOffset(
		int charOffset,		// get row containing this offset
		int targetLevel)		// rowLevel of row to find
	{
		// Here paraCount is the number of boundaries, one more than the number of paragraphs.
		int paraCount = mOffsets.size();
		int endOffset = 0;
		int[] paraOffsetArray = mOffsets.getArray();
		int startIndex;
		boolean done = false;
		int index;
		int flags;
		int paraTableLevel;

		startIndex = getRangeIndex(charOffset);

		// Scan forward until we have one of the following:
		// - A row end mark at the target table level.
		// - The last index has been reached.
		for (index = startIndex; !done && (index < paraCount); index++)
		{
			try
			{
				// Retrieve the table related info for paragraph at this index.
				mData.setPosition(index * 12);

				flags = mData.readShort();
				mData.skipBytes(1);
				paraTableLevel = mData.readByte();
			}
			catch (EOFException e)
			{
				throw new WordToGoException(e);
			}
			if (paraTableLevel == targetLevel)
			{
				if ((flags & 2) != 0)
				{
					done = true;
				}
			}
			// If at the last index, we're done anyway.
			else if (index + 1 == paraCount)
			{
				done = true;
				// After index-- the next line reads the boundary at the original index, which is
				// the final boundary.
				index--;
			}

			if (done)
			{
				endOffset =  paraOffsetArray[index + 1];
				break;
			}
		}
		return endOffset;
	}

	//--Text bounds accessors.

	/** Returns the text bounds from the paragraph offset and table level information.
	 */
	void getTextBounds(
		int charOffset,		// The char offset being looked at.
		int boundStart,		// Bound at which to stop looking.
		int boundEnd,		// Indicates to bound the search.
		DataRange range)	// Indicates whether cell domain range is being
							// looked for. Also contains the return values.
	{
		int paraCount = mOffsets.size() - 1;
		int boundStartIndex = 0;
		int boundEndIndex = paraCount;
		int[] paraOffsetArray = mOffsets.getArray();
		int index;
		int paraTableLevel = 0;	// table level for the paragraph at an index
		int startIndex;			// index for the paragraph starting at offset
		int startLevel;			// table level for paragraph at offset
		startIndex = getRangeIndex(charOffset);
		startLevel = getTableLevel(startIndex);

		if (-1 != boundStart)
		{
			boundStartIndex = getRangeIndex(boundStart);
		}
		if (-1 != boundEnd)
		{
			if (boundEnd == boundStart)
			{
				// Somebody wants to backspace from the bounded
				// starting point, so bound the end at what                  
				// would be the bounded starting point.
				boundEndIndex = boundStartIndex;
			}
			else
			{
				boundEndIndex = getRangeIndex(boundEnd - 1);
			}
		}

		// Find the start of the cell for insertion point. So we know when to stop looking.
		if ((range.flags & 1) == 0)
		{
			// Scan back until we have one of the following:
			// - The table level no longer matches.
			// - Return search start for start domain.
			// - Back at the beginning of the document.

			for (index = startIndex; index >= 0; index--)
			{
				paraTableLevel = getTableLevel(index);
				if ((paraTableLevel != startLevel) || // Table level doesn't match.
					(index <= boundStartIndex))
				{
					break;
				}
			}

			if (paraTableLevel == startLevel)
			{
				range.startOffset = paraOffsetArray[index];
			}
			else
			{
				range.startOffset = paraOffsetArray[index + 1];
			}
		}

		// Find the end of the cell for insertion point. So we know when to stop looking.
		if ((range.flags & 2) == 0)
		{
			// Scan forward until we have one of the following:
			// - The table level no longer matches, so the cell must have ended.
			// - We have reached the limit imposed by boundEnd.
			// - Return search start for end domain.
			for (index = startIndex; index < paraCount; index++)
			{
				paraTableLevel = getTableLevel(index);
				if ((paraTableLevel != startLevel) || // Table level doesn't match.
					(index >= boundEndIndex))
				{
					break;
				}
			}
			if ((paraTableLevel == startLevel) && (index + 1 <= paraCount))
			{
				range.endOffset = paraOffsetArray[index + 1];
			}
			else
			{
				range.endOffset = paraOffsetArray[index];
			}
		}
	}

	/** For the given table level get the paragraph offset for the start of the current cell.
	 */
	synchronized int getCellStartOffset(int charOffset, int tableLevel)
	{
		// Stays -1 when the paragraph at charOffset is already below tableLevel.
		int cellStartOffset = -1;
		int[] paraOffsetArray = mOffsets.getArray();
		boolean done = false;
		int startIndex;
		int index;
		int flags;
		int paraTableLevel;

		startIndex = getRangeIndex(charOffset);
		// Scan back until we have one of the following:
		// - The table level is lower than the given level.
		// - The table level does match, but there is a cell or row end mark.
		// - Back at the beginning of the document.
		for (index = startIndex; !done && (index >= 0); index--)
		{
			try
			{
				// Retrieve the table related info for paragraph at this index.
				mData.setPosition(index * 12);

				flags = mData.readShort();
				mData.skipBytes(1);
				paraTableLevel = mData.readByte();
			}
			catch (EOFException e)
			{
				throw new WordToGoException(e);
			}
			// If we don't have a matching table level we found
			// the real start. If the table level matches but there
			// is a cell or row end mark then this also the real start.
			if (paraTableLevel < tableLevel)
			{
				done = true;
			}
			else if ((paraTableLevel == tableLevel) && (((flags & 1) != 0) ||
					((flags & 2) != 0)) && (index != startIndex))
			{
				// As in getRowStartOffset, the end mark on the starting paragraph itself is
				// ignored.
				done = true;
			}

			if (!done)
			{
				// Keeps the offset of the earliest paragraph still inside the cell.
				cellStartOffset = paraOffsetArray[index];
			}
			if (index == 0)
			{
				break;
			}
		}
		return cellStartOffset;
	}

	/** For the given table level get the paragraph offset for the end of the current cell.
	 */
	synchronized int getCellEndOffset(int charOffset, int tableLevel)
	{
		int cellEndOffset = -1;
		int paraCount = mOffsets.size();
		int[] paraOffsetArray = mOffsets.getArray();
		boolean done = false;
		int startIndex;
		int index;
		int paraTableLevel;
		int flags;

		startIndex = getRangeIndex(charOffset);
		// Scan forward until we have one of the following:
		// - A cell or row end mark at the given table level.
		// - The last paragraph has been reached.
		for (index = startIndex; !done && (index + 1 < paraCount); index++)
		{
			try
			{
				// Retrieve the table related info for paragraph at this index.
				mData.setPosition(index * 12);

				flags = mData.readShort();
				mData.skipBytes(1);
				paraTableLevel = mData.readByte();
			}
			catch (EOFException e)
			{
				throw new WordToGoException(e);
			}

			cellEndOffset =  paraOffsetArray[index + 1];

			if (paraTableLevel == tableLevel)
			{
				if (((flags & 1) != 0) ||
					((flags & 2) != 0))
				{
					done = true;
				}
			}
		}

		return cellEndOffset;
	}

	//--Paragraph data accessors.

	int getFormatIndex(int paraIndex)
	{
		int offset = paraIndex * 12 + 10;

		try
		{
			mData.setPosition(offset);

			return mData.readShort();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	void setFormatIndex(int paraIndex, int newFormatIndex, boolean fromInsert)
	{
		int offset = paraIndex * 12 + 10;

		// Each setter snapshots the record before and after the write, so addDataChange can record
		// it for undo.
		copyDataToArray(paraIndex, mReadBuffer1);

		mData.setPosition(offset);
		mData.writeShort(newFormatIndex);

		copyDataToArray(paraIndex, mReadBuffer2);

		addDataChange(paraIndex, mReadBuffer1, mReadBuffer2, fromInsert);
	}

	void decrementTableLevel(int paraIndex, boolean fromInsert)
	{
		int tableLevel = getTableLevel(paraIndex) - 1;

		setTableLevel(paraIndex, tableLevel, fromInsert);
	}

	void setTableLevel(int paraIndex, int tableLevel, boolean fromInsert)
	{
		int offset = paraIndex * 12 + 3;

		copyDataToArray(paraIndex, mReadBuffer1);

		mData.setPosition(offset);
		mData.writeByte(tableLevel);

		copyDataToArray(paraIndex, mReadBuffer2);

		addDataChange(paraIndex, mReadBuffer1, mReadBuffer2, fromInsert);
	}

	void setTableData(int paraIndex, int flags, int tableLevel, int formatIndex)
	{
		int offset = paraIndex * 12;

		copyDataToArray(paraIndex, mReadBuffer1);

		// A cell end paragraph gets its own paragraph format resolved from the format chain.
		if ((flags & 1) != 0)
		{
			SparseParaFormat newFormat = new SparseParaFormat();
			SparseParaFormat baseFormat = mFile.mParaFormats[formatIndex];

			// If this format is a table format then we must create a new
			// format copying the style's used flags and members.
			DataUtils.applyParaFormatChain(newFormat, mFile.mParaFormats[formatIndex], mFile);

			// If the base format has no style applied, and it is
			// the default format then we get rid of the used members
			// and flags so we can recognize this paragraph format when
			// dealing with tables.
			if (((baseFormat.usedMembers & 0x100) == 0) &&
				(formatIndex == mFile.mDefaultParaFormatIndex))
			{
				newFormat.styleIndex = formatIndex;
				newFormat.usedFlags = 0;
				newFormat.usedMembers = 0;
			}

			formatIndex = addParaFormat(newFormat);
		}

		// Now change the table information for the given paragraph.
		mData.setPosition(offset);

		// The whole record is rewritten. List level, abstract list index and list override index
		// become 0, so list membership is dropped.
		mData.writeShort(flags);
		mData.writeByte(0);
		mData.writeByte(tableLevel);
		mData.writeInt(0);
		mData.writeShort(0);
		mData.writeShort(formatIndex);

		copyDataToArray(paraIndex, mReadBuffer2);

		addDataChange(paraIndex, mReadBuffer1, mReadBuffer2, true);
	}

	int getListLevel(int paraIndex)
	{
		int offset = paraIndex * 12 + 2;

		try
		{
			mData.setPosition(offset);

			return mData.readByte();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	int getAbstractListIndex(int paraIndex)
	{
		int offset = paraIndex * 12 + 4;

		try
		{
			mData.setPosition(offset);

			return mData.readInt();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	int getListOverrideIndex(int paraIndex)
	{
		int offset = paraIndex * 12 + 8;

		try
		{
			mData.setPosition(offset);

			return mData.readShort();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	/** Returns paragraph formatting flags from for the paragraph.
	 */
	int getFormatFlags(int paraIndex)
	{
		int offset = paraIndex * 12;

		try
		{
			mData.setPosition(offset);

			return mData.readShort();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	/** Get the data for a paragraph that is used to
	 *  calculate autonumbering fields.
	 */
	void getAutonumberFields(
		// The index of the paragraph we are looking
		// at.
		int paraIndex,
		// Object to contain the fields.
		ParaFormatAutonumberFields autonumberFields)
	{
		int offset = paraIndex * 12;

		autonumberFields.reset();

		try
		{
			mData.setPosition(offset);

			autonumberFields.flags = mData.readShort();
			autonumberFields.level = mData.readByte();
			mData.skipBytes(1);
			autonumberFields.abstractListIndex = mData.readInt();
			autonumberFields.listOverrideIndex = mData.readShort();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	/** Writes the data used by getAutonumberingFields.
	 */
	private void setAutoNumberPackedData(int paraIndex,
		int listOverrideIndex,
		int abstractListIndex,
		int listLevel,
		boolean startsList,
		boolean fromInsert)
	{
		int flags = getFormatFlags(paraIndex);
		int offset = paraIndex * 12;

		// Preserve our undo data.
		copyDataToArray(paraIndex, mReadBuffer1);

		// Determine flags
		if (startsList)
		{
			flags |= 4;
		}
		else
		{
			flags &= ~4;
		}

		// Write packed data for the paragraph.
		mData.setPosition(offset);
		mData.writeShort(flags);
		mData.writeByte(listLevel);
		mData.skipBytes(1);
		mData.writeInt(abstractListIndex);
		mData.writeShort(listOverrideIndex);

		copyDataToArray(paraIndex, mReadBuffer2);

		addDataChange(paraIndex, mReadBuffer1, mReadBuffer2, fromInsert);
	}

	void setFormatFlags(int paraIndex, int newFormatFlags, boolean recordChange, boolean fromInsert)
	{
		int offset = paraIndex * 12;

		// With recordChange false the write leaves no undo entry.
		if (recordChange)
		{
			copyDataToArray(paraIndex, mReadBuffer1);
		}

		mData.setPosition(offset);
		mData.writeShort(newFormatFlags);

		if (recordChange)
		{
			copyDataToArray(paraIndex, mReadBuffer2);

			addDataChange(paraIndex, mReadBuffer1, mReadBuffer2, fromInsert);
		}
	}

	int getTableLevel(int paraIndex)
	{
		int offset = paraIndex * 12 + 3;

		try
		{
			mData.setPosition(offset);

			return mData.readByte();
		}
		catch (EOFException e)
		{
			throw new WordToGoException(e);
		}
	}

	//--Paragraph heights accessors.

	/** This is an array of the cached paragraph heights for the current paragraph.
	 */
	int[] getParaHeightArray()
	{
		return mParaHeights.getArray();
	}

	/** Returns the number of elements in the list of cached paragraph heights.
	 */
	int getNumEntriesInParaHeightArray()
	{
		return mParaHeights.size();
	}

	/** Creates a list definition (ListFormat and ListOveride) from the passed in listFormat.
	 * 	Adds the objects to the list arrays and adds then to the change objects that will be undoable.
	 */
	int createListDefinition(UIListFormat listFormat)
	{
		WordToGoUIListFormat wtgListFormat = (WordToGoUIListFormat)listFormat;
		ListFormat newListFormat = new ListFormat();
		ListOverrides newListOverrides = new ListOverrides();
		// The abstract index is 0-based and the override index 1-based. With 3 list formats and 5
		// overrides this gives 3 and 6, and the new override is stored at slot 5.
		int abstractListIndex = mFile.mListFormats.length;
		int listOverrideIndex = mFile.mListOverrides.length + 1;
		ListFormat cloneListFormat;
		ListOverrides cloneListOverrides;

		// Create all of the list levels in the ListFormat.
		newListFormat.levels = new ListLevel[9];
		for (int j = 0; j < 9; j++)
		{
			newListFormat.levels[j] = new ListLevel();
		}

		// Now that we have the array created serialize out to fill values.
		wtgListFormat.serializeOut(newListFormat, mParaFormatChanges, mCharFormatChanges);

		// Link the override to a new abstractListIndex we created.
		newListOverrides.abstractListIndex = abstractListIndex;

		// Inserts are recorded before the arrays grow. Undo removes the last array entry per
		// recorded insert, so these entries must still be last when undone.
		cloneListFormat = newListFormat.cloneThis();
		mListFormatChanges.addInsertChange(abstractListIndex, cloneListFormat);
		cloneListOverrides = newListOverrides.cloneThis();
		mListOverridesChanges.addInsertChange(listOverrideIndex, cloneListOverrides);

		// Add objects to their respective arrays.
		mFile.mListFormats = (ListFormat[])Arrays.add(mFile.mListFormats, newListFormat, true);
		mFile.mListOverrides = (ListOverrides[])Arrays.add(mFile.mListOverrides, newListOverrides, true);

		return listOverrideIndex;
	}

	//--Paragraph formatting helpers.

	/** Formats the paragraphs from startOffset up to endOffset with the given uiParaFormat.
	 *  Table row end paragraphs are skipped.
	 */
	void formatText(
		int startOffset, int endOffset,
		UIParaFormat uiParaFormat,
		boolean insertion,
		boolean tableRule,	// Whether applying a style decrements the table level of table paragraphs.
		boolean applyUIParaFormat)	// Merge the uiParaFormat into the existing format; otherwise
								// use the uiParaFormat's sparse format as is.
	{
		SparseParaFormat paraFormat = new SparseParaFormat();
		SparseParaFormat overrideParaFormat = null;
		int formatIndex;
		int charOffset;
		int paraIndex;
		boolean applyToPara;
		boolean decrementTableLevel = false;
		int paraEndOffset;
		int usedMembers = uiParaFormat.getUsedMembers();
		int flags;
		int tableLevel;
		int baseParaFormatIndex;

		charOffset = startOffset;

		// The do-while runs at least once, so a collapsed range with startOffset equal to
		// endOffset still formats its paragraph.
		do
		{
			paraIndex = getRangeIndex(charOffset);

			flags = getFormatFlags(paraIndex);

			paraEndOffset = getCharOffsetFromIndex(paraIndex + 1);

			// Skip empty paragraphs flagged 8 when a list index is applied,
			// and skip row end paragraphs.
			applyToPara = true;

			// A paragraph flagged 8 that holds only its paragraph mark is skipped when a list
			// index is applied. Row end paragraphs are always skipped.
			if (((flags & 8) != 0) &&
				(getCharOffsetFromIndex(paraIndex) == paraEndOffset - 1) && 
				((usedMembers & 0x40) != 0))
			{
				applyToPara = false;
			}
			else if ((flags & 2) != 0)
			{
				applyToPara = false;
			}

			if (applyToPara)
			{
				tableLevel = getTableLevel(paraIndex);
				formatIndex = getFormatIndex(paraIndex);
				decrementTableLevel = false;

				// usedMembers bit 0x100 marks a style index. With tableRule set, applying a style
				// also lowers the table level of table paragraphs.
				if ((usedMembers & 0x100) != 0)
				{
					if (tableRule && (tableLevel > 0))
					{
						// decrementTableLevel is cleared for each paragraph, so it applies only to
						// this one.
						decrementTableLevel = true;
					}
					overrideParaFormat = new SparseParaFormat();
					overrideParaFormat.styleIndex = uiParaFormat.getParagraphStyle();
					overrideParaFormat.usedMembers |= 0x100;
				}

				// Check to see whether we need to apply left indent and first
				// line indent to this paragraph. This must be done in case
				// the list level is set to zero.
				if (((usedMembers & 0x40) != 0) ||
					((usedMembers & 0x80) != 0))
				{
					if (null == overrideParaFormat)
					{
						overrideParaFormat = new SparseParaFormat();
						overrideParaFormat.copy(mFile.mParaFormats[formatIndex]);
					}

					applyUIParaFormatToParaFormat(overrideParaFormat, uiParaFormat);

					if ((overrideParaFormat.usedMembers & 0x100) != 0)
					{
						baseParaFormatIndex = mFile.mStyles[overrideParaFormat.styleIndex].paraFormatIndex;
					}
					else
					{
						baseParaFormatIndex = mFile.mDefaultParaFormatIndex;
					}

					// When only a list level is set, or a real list (index > 0) is applied, the
					// indents come from the base style or the default format. Their used bits 1
					// and 4 are then cleared.
					if ((((usedMembers & 0x80) != 0) && ((usedMembers & 0x40) == 0)) ||
							((usedMembers & 0x40) != 0) && (uiParaFormat.getListIndex() > 0))
					{
						overrideParaFormat.leftIndent = mFile.mParaFormats[baseParaFormatIndex].leftIndent;
						overrideParaFormat.firstLineIndent = mFile.mParaFormats[baseParaFormatIndex].firstLineIndent;
						overrideParaFormat.usedMembers &= ~1;
						overrideParaFormat.usedMembers &= ~4;
					}
				}

				if (applyUIParaFormat)
				{
					if (null != overrideParaFormat)
					{
						DataUtils.applyParaFormatChain(paraFormat, overrideParaFormat, mFile);
						overrideParaFormat = null;
					}
					else
					{
						paraFormat.copy(mFile.mParaFormats[formatIndex]);

						applyUIParaFormatToParaFormat(paraFormat, uiParaFormat);
					}
				}
				else
				{
					// In this case, just copy over the formatting data in the uiParaFormat,
					// but not into a new paraformat.
					paraFormat = uiParaFormat.getSparseParaFormat();
				}

				// addParaFormat can return an existing index when an equal format exists. Only a
				// new entry is recorded for undo.
				formatIndex = addParaFormat(paraFormat);

				setFormatIndex(paraIndex, formatIndex, false);
				if (decrementTableLevel)
				{
					decrementTableLevel(paraIndex, false);
				}
				// If we have a style index listed then we must regenerate packed data.
				if (((usedMembers & 0x100) != 0) ||
					((usedMembers & 0x40) != 0) ||
					((usedMembers & 0x80) != 0))
				{
					// This must run after setFormatIndex, because regeneratePackedData reads the
					// list fields from the paragraph's new format.
					regeneratePackedData(charOffset, insertion);
				}
			}
			charOffset = paraEndOffset;
		} while (charOffset < endOffset);
	}

	/** Apply the passed in uiParaFormat to the passed in paraFormat.
	 */
	private void applyUIParaFormatToParaFormat(
		SparseParaFormat paraFormat,
		UIParaFormat uiParaFormat)
	{
		int usedMembers = uiParaFormat.getUsedMembers();
		int usedFlags = uiParaFormat.getUsedFlags();
		int lineSpacingType;

		// Set as used the members that are different then the base.
		paraFormat.usedFlags |= usedFlags;
		paraFormat.usedMembers |= usedMembers;

		// We must now copy over all members.
		if ((usedFlags & 7) != 0)
		{
			// Make sure justification flags don't conflict with what is being applied.
			paraFormat.flags &= ~7;
			// Apply word to go flags.
			paraFormat.flags |= uiParaFormat.getAlignment();
		}
		if ((usedMembers & 2) != 0)
		{
			paraFormat.rightIndent = uiParaFormat.getRightIndent();
		}
		if ((usedMembers & 1) != 0)
		{
			paraFormat.leftIndent = uiParaFormat.getFileLeftIndent();
		}
		if ((usedMembers & 4) != 0)
		{
			paraFormat.firstLineIndent = uiParaFormat.getFileFirstLineIndent();
		}
		if ((usedMembers & 8) != 0)
		{
			paraFormat.spaceBefore = uiParaFormat.getSpaceBefore();
		}
		if ((usedMembers & 0x10) != 0)
		{
			paraFormat.spaceAfter = uiParaFormat.getSpaceAfter();
		}
		if ((usedMembers & 0x20)!= 0)
		{
			paraFormat.lineSpacing = uiParaFormat.getLineSpacing();
			lineSpacingType = uiParaFormat.getLineSpacingType();
			// Line spacing type 1 sets flag 0x40, type 2 sets 0x20, and any other type leaves both
			// clear.
			paraFormat.flags &= ~0x40;
			paraFormat.flags &= ~0x20;
			switch (lineSpacingType)
			{
				case 1:
					paraFormat.flags |= 0x40;
					break;
				case 2:
					paraFormat.flags |= 0x20;
					break;
				default:
					break;
			}
		}

		if ((usedMembers & 0x80) != 0)
		{
			paraFormat.listLevel = uiParaFormat.getListLevel();
		}
		if ((usedMembers & 0x40) != 0)
		{
			paraFormat.listIndex = uiParaFormat.getListIndex();
			// A list index of 0 keeps the used bits, so it explicitly turns off a list set by the
			// style. A list index of -1 clears the list and drops the used bits so the style's
			// list shows through.
			if (paraFormat.listIndex == 0)
			{
				paraFormat.listLevel = 0;
			}
			else if (paraFormat.listIndex == -1)
			{
				paraFormat.listIndex = 0;
				paraFormat.listLevel = 0;
				// Remove the list level and index from the used members.
				paraFormat.usedMembers &= ~0x80;
				paraFormat.usedMembers &= ~0x40;
			}
		}
	}

	// Marks the first list paragraph at or after searchStart with the given
	// abstract list index as the start of its list. The last paragraph in
	// the document will not be checked.
	private void setNewListStart(int abstractListIndex, int searchStart, boolean recordChange, boolean insertion)
	{
		for (int currentIndex = searchStart; currentIndex < mOffsets.size() - 1; currentIndex++)
		{
			int oldListOverrideIndex = getListOverrideIndex(currentIndex);
			int oldAbstractListIndex = getAbstractListIndex(currentIndex);
			int flags;

			if ((oldListOverrideIndex > 0) && (oldAbstractListIndex == abstractListIndex))
			{
				flags = getFormatFlags(currentIndex);
				flags |= 4;
				setFormatFlags(currentIndex, flags, recordChange, insertion);
				break;
			}
		}
	}

	/** Updates the packed list data for the paragraph at charOffset from its
	 * 	paragraph format, and moves the list start marks of the affected lists.
	 */
	void regeneratePackedData(int charOffset, boolean insertion)
	{
		int paraIndex = getRangeIndex(charOffset);
		int formatIndex = getFormatIndex(paraIndex);
		int flags = getFormatFlags(paraIndex);
		int listOverrideIndex = mFile.mParaFormats[formatIndex].listIndex;
		int listLevel = mFile.mParaFormats[formatIndex].listLevel;
		int abstractListIndex;
		int oldListOverrideIndex;
		int oldAbstractListIndex;
		boolean oldStartsList;
		boolean startsList = false;

		// abstractListIndex is -1 if there is no list assigned to this paragraph.
		if (listOverrideIndex > 0)
		{
			// Override indices are 1-based; 0 means no list.
			abstractListIndex = mFile.mListOverrides[listOverrideIndex - 1].abstractListIndex;
		}
		else
		{
			abstractListIndex = -1;
		}

		oldListOverrideIndex = getListOverrideIndex(paraIndex);

		if (oldListOverrideIndex > 0)
		{
			oldAbstractListIndex = mFile.mListOverrides[oldListOverrideIndex - 1].abstractListIndex;
		}
		else
		{
			oldAbstractListIndex = -1;
		}

		oldStartsList = ((flags & 4) != 0) ? true : false;

		/** If this paragraph represents the end of a table row then
		 * 	we know there are no lists that start here.
		 */
		if ((flags & 2) != 0)
		{
			// Row end paragraphs never carry list data. Reaching one here throws.
			throw new WordToGoException(WordToGoErrors.CANNOT_GET_PARA_FORMAT_OF_EOR);
		}

		/** If we are in a list and no earlier paragraph is in the same list,
		 * 	or this is the first paragraph in the document, then this is the
		 * 	start of a list.
		 */
		if (listOverrideIndex > 0)
		{
			if (paraIndex > 0)
			{
				// Search backwards until a matching list override index is found.
				int listStartIndex = searchBackwardForListStart(abstractListIndex, paraIndex - 1, false);

				if (-1 == listStartIndex)
				{
					startsList = true;
				}
			}
			else
			{
				startsList = true;
			}
		}

		// For a change of list type we must pay special attention.
		if (abstractListIndex != oldAbstractListIndex)
		{
			// Leaving a list this paragraph used to start passes the start mark forward to the
			// next paragraph of that old list.
			if ((oldListOverrideIndex > 0) && oldStartsList)
			{
				// We have broken a list and must set the start of a new one
				// somewhere after the insertion point.
				setNewListStart(oldAbstractListIndex, paraIndex + 1, true, insertion);
			}

			// Fix the old start of list index since now we inserted this before it.
			if ((listOverrideIndex > 0) && startsList)
			{
				/** If we are now starting a new list we must search forward
				 * 	for the old start.
				 */
				int listStartIndex = searchForwardForListStart(abstractListIndex, paraIndex + 1);

				// The paragraph that used to start the new list loses its start mark, since this
				// paragraph now comes first.
				if (-1 != listStartIndex)
				{
					flags = getFormatFlags(listStartIndex);
					flags &= ~4;
					setFormatFlags(listStartIndex, flags, true, insertion);
				}
			}
		}

		// For the following paragraph: If there is no list, the abstractListIndex
		// will always be zero.
		if (-1 == abstractListIndex)
		{
			// Inside this method -1 means no list, but the stored record uses 0.
			abstractListIndex = 0;
		}

		setAutoNumberPackedData(paraIndex, listOverrideIndex, abstractListIndex, listLevel, startsList, insertion);
	}

	//--Undo handler methods.

	@Override
	protected void undoInsert(GenericUndoChange genericUndoChange, PlexUndoChange plexUndoChange)
	{
		// The height is invalidated before removal so the domain total drops it. Every undo or
		// redo of an insert or delete adds or removes one height to keep indices aligned.
		setParaHeight(genericUndoChange.getDomain(), getCharOffsetFromIndex(plexUndoChange.mIndex - 1), -1);

		mParaHeights.removeElementAt(plexUndoChange.mIndex - 1);

		super.undoInsert(genericUndoChange, plexUndoChange);
	}

	@Override
	protected void redoInsert(PlexUndoChange plexUndoChange)
	{
		super.redoInsert(plexUndoChange);

		mParaHeights.insertElementAt(-1, plexUndoChange.mIndex - 1);
	}

	@Override
	protected void undoDelete(PlexUndoChange plexUndoChange)
	{
		super.undoDelete(plexUndoChange);

		mParaHeights.insertElementAt(-1, plexUndoChange.mIndex - 1);
	}

	@Override
	protected void redoDelete(GenericUndoChange genericUndoChange, PlexUndoChange plexUndoChange)
	{
		setParaHeight(genericUndoChange.getDomain(), getCharOffsetFromIndex(plexUndoChange.mIndex), -1);

		mParaHeights.removeElementAt(plexUndoChange.mIndex);

		super.redoDelete(genericUndoChange, plexUndoChange);
	}

	//--Helper methods.

	/**
	 * 	Returns -1 if no matching paragraph is found.
	 */
	int searchBackwardForListStart(int abstractListIndex, int searchStartIndex, boolean needListStart)
	{
		int index = -1;
		int listOverrideIndex;
		int currAbstractListIndex;
		int flags;

		for (int currentIndex = searchStartIndex; currentIndex >= 0; currentIndex--)
		{
			currAbstractListIndex = getAbstractListIndex(currentIndex);
			listOverrideIndex = getListOverrideIndex(currentIndex);

			if ((listOverrideIndex > 0) && (currAbstractListIndex == abstractListIndex))
			{
				// With needListStart false, the nearest paragraph in the same abstract list is
				// returned whether or not it starts the list.
				if (needListStart)
				{
					flags = getFormatFlags(currentIndex);
					if ((flags & 4) != 0)
					{
						index = currentIndex;
						break;
					}
				}
				else
				{
					index = currentIndex;
					break;
				}
			}
		}

		return index;
	}

	private int searchForwardForListStart(int abstractListIndex, int searchStartIndex)
	{
		int index = -1;
		int listOverrideIndex;
		int currAbstractListIndex;
		int flags;

		for (int currentIndex = searchStartIndex; currentIndex < mOffsets.size() - 1; currentIndex++)
		{
			currAbstractListIndex = getAbstractListIndex(currentIndex);
			listOverrideIndex = getListOverrideIndex(currentIndex);
			flags = getFormatFlags(currentIndex);

			if ((listOverrideIndex > 0) && (currAbstractListIndex == abstractListIndex) &&
				(flags & 4) != 0)
			{
				index = currentIndex;
				break;
			}
		}

		return index;
	}

	private void adjustNumPixels(int domain, int delta)
	{
		switch (domain)
		{
			case 0:
				mMainTextNumPixels += delta;
				break;
			case 1:
				mFootnoteTextNumPixels += delta;
				break;
			case 2:
				mCommentTextNumPixels += delta;
				break;
			case 3:
				mEndnoteTextNumPixels += delta;
				break;
			case 4:
				mTextboxTextNumPixels += delta;
				break;
		}
	}

	//--Serialization methods.

	@Override
	void clearCurrentChange()
	{
		super.clearCurrentChange();

		mParaFormatChanges.clearCurrentChange();
		mCharFormatChanges.clearCurrentChange();
		mListFormatChanges.clearCurrentChange();
		mListOverridesChanges.clearCurrentChange();
	}

	@Override
	void serializeOutUndoChange(UndoFileInfo fileInfo)
	{
		super.serializeOutUndoChange(fileInfo);

		mParaFormatChanges.serializeOutUndoChange(fileInfo);
		mCharFormatChanges.serializeOutUndoChange(fileInfo);
		mListFormatChanges.serializeOutUndoChange(fileInfo);
		mListOverridesChanges.serializeOutUndoChange(fileInfo);
	}

	@Override
	void serializeInUndoChange(int id, UndoFileInfo fileInfo) throws EOFException
	{
		switch (id)
		{
			case 2:
				super.serializeInUndoChange(id, fileInfo);
				break;
			case 17:
				mParaFormatChanges.serializeInUndoChange(fileInfo);
				break;
			case 29:
				mCharFormatChanges.serializeInUndoChange(fileInfo);
				break;
			case 22:
				mListFormatChanges.serializeInUndoChange(fileInfo);
				break;
			case 23:
				mListOverridesChanges.serializeInUndoChange(fileInfo);
				break;
			default:
				break;
		}
	}

	@Override
	void dumpPlexChange(int id, DataBuffer changeData, StringBuffer logText) throws EOFException
	{
		switch (id)
		{
			case 2:
				super.dumpPlexChange(id, changeData, logText);
				break;
			case 17:
				mParaFormatChanges.dumpChange(changeData, logText);
				break;
			case 29:
				mCharFormatChanges.dumpChange(changeData, logText);
				break;
			case 22:
				mListFormatChanges.dumpChange(changeData, logText);
				break;
			case 23:
				mListOverridesChanges.dumpChange(changeData, logText);
				break;
			default:
				break;
		}
	}

	@Override
	void undo(GenericUndoChange genericUndoChange)
	{
		super.undo(genericUndoChange);

		// Undo reverts the paragraph records first, then removes the list entries. Redo re-adds
		// the format and list entries before the records are restored.
		undoFormatChanges(genericUndoChange);
	}

	@Override
	void redo(GenericUndoChange genericUndoChange)
	{
		redoFormatChanges(genericUndoChange);

		super.redo(genericUndoChange);
	}

	/** This method iterates through all of the list override indexes and finds all the unique entries.
	 */
	IntVector countUniqueListOverrideEntries()
	{
		int currentIndex = 0;
		int listOverrideIndex;
		int lastRecordedListOverrideIndex = 0;
		int numParagraphs = mOffsets.size() - 1;
		SimpleSortingIntVector list = new SimpleSortingIntVector();

		list.setSortAsAdded(SimpleSortingIntVector.SORT_TYPE_NUMERIC);

		for (; currentIndex < numParagraphs; currentIndex++)
		{
			listOverrideIndex = getListOverrideIndex(currentIndex);

			// Skipping a repeat of the last recorded index avoids a contains() check for runs of
			// paragraphs in the same list. 0 (no list) is never added.
			if ((listOverrideIndex != 0) &&
				(listOverrideIndex != lastRecordedListOverrideIndex))
			{

				if (!list.contains(listOverrideIndex))
				{
					list.addElement(listOverrideIndex);
				}
				lastRecordedListOverrideIndex = listOverrideIndex;
			}
		}

		return list;
	}

	//--Undo/redo helper methods. These methods contain
	// the code for doing the actual undo and redo work.

	private void undoFormatChanges(GenericUndoChange genericUndoChange)
	{
		if (genericUndoChange.isInitialized())
		{
			undoListFormatChanges();
			undoListOverridesChanges();
		}
	}

	private void redoFormatChanges(GenericUndoChange genericUndoChange)
	{
		if (genericUndoChange.isInitialized())
		{
			redoParaFormatChanges();
			redoCharFormatChanges();
			redoListFormatChanges();
			redoListOverridesChanges();
		}
	}

	private void redoParaFormatChanges()
	{
		int numChanges = mParaFormatChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mParaFormatChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					DataUtils.addParaFormat(mFile, (SparseParaFormat)undoChange.mFormat);
				}
				break;
			}
		}
	}

	private void redoCharFormatChanges()
	{
		int numChanges = mCharFormatChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mCharFormatChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					DataUtils.addCharFormat(mFile, (SparseCharFormat)undoChange.mFormat);
				}
				break;
			}
		}
	}

	private void redoListFormatChanges()
	{
		int numChanges = mListFormatChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mListFormatChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					mFile.mListFormats = (ListFormat[])Arrays.add(mFile.mListFormats,
						(ListFormat)undoChange.mFormat, true);
				}
				break;
			}
		}
	}

	private void undoListFormatChanges()
	{
		int numChanges = mListFormatChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mListFormatChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					// This removes the last list format once per recorded insert, so the result
					// depends on the inserts still being the last entries.
					mFile.mListFormats = (ListFormat[])Arrays.remove(mFile.mListFormats,
						mFile.mListFormats[mFile.mListFormats.length - 1], true);
				}
				break;
			}
		}
	}

	private void redoListOverridesChanges()
	{
		int numChanges = mListOverridesChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mListOverridesChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					mFile.mListOverrides = (ListOverrides[])Arrays.add(mFile.mListOverrides,
						(ListOverrides)undoChange.mFormat, true);
				}
				break;
			}
		}
	}

	private void undoListOverridesChanges()
	{
		int numChanges = mListOverridesChanges.mChanges.size();

		for (int i = 0; i < numChanges; i++)
		{
			FormatChange undoChange = (FormatChange)mListOverridesChanges.mChanges.elementAt(i);

			switch (undoChange.mType)
			{
				case 1:
				{
					mFile.mListOverrides = (ListOverrides[])Arrays.remove(mFile.mListOverrides,
						mFile.mListOverrides[mFile.mListOverrides.length - 1], true);
				}
				break;
			}
		}
	}

	/** A single place for adding paraformats so that paraFormatChanges can be maintained.
	 * 	Any code that wishes to add a paraformat should call this method.
	 */
	int addParaFormat(SparseParaFormat paraFormat)
	{
		int lastEntry = mFile.mParaFormats.length;
		int paraFormatIndex = DataUtils.addParaFormat(mFile, paraFormat);
		SparseParaFormat cloneFormat;

		// If we have actually added a new paraformat then we record the change.
		if (paraFormatIndex == lastEntry)
		{
			cloneFormat = (SparseParaFormat)paraFormat.cloneThis();
			mParaFormatChanges.addInsertChange(paraFormatIndex, cloneFormat);
		}
		return paraFormatIndex;
	}
}
