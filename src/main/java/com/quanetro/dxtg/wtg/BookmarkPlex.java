package com.quanetro.dxtg.wtg;

import java.util.Vector;

/**
 * WordToGoPlex subclass to handle offset adjustments for plexes whose contents are 
 * bookmark character offsets
 * 
 */
class BookmarkPlex
		extends WordToGoPointPlex
{
	/**
	 * Offsets clamped by removeSurroundingText during the current change. They let repeated clamps
	 * of one entry share a single change record, whose new offset is patched before writing.
	 */
	private Vector mTrackedOffsets;
	
	BookmarkPlex()
	{
		mTrackedOffsets = new Vector();
	}
	
	/* ===========================================================================
		addText(int offset, int numBytesToAdd)
		NOTES:  This method inserts the passed number of characters at the passed offset.
			The superclass is called with the offset moved one past the insert position.	
		INPUT:	int offset - the offset of the newly added text
				int numBytesToAdd - the number of bytes added
		RETURN: n/a			
	=========================================================================== */	
	@Override
	public void addText(int offset, int numBytesToAdd)
	{
		// The superclass sees the insert one position later than it is, so a point lying exactly
		// at offset is not treated like a point after the inserted text.
		super.addText(offset + 1, numBytesToAdd);
	}

	/* ===========================================================================
		undoShift(int offset, int numBytes)
		NOTES:  Shifts the offsets when undoing; for a positive shift the superclass
				is called with the offset moved one past the passed position.	
		INPUT:	int offset - the offset of the shift
				int numBytes - the number of bytes to shift
		RETURN: n/a			
	=========================================================================== */	
	@Override
	public void undoShift(int offset, int numBytes)
	{
		// A positive shift mirrors addText with the same +1 rule. A negative shift is passed
		// through unchanged.
		if (numBytes > 0)
		{
			super.undoShift(offset + 1, numBytes);
		}
		else
		{
			super.undoShift(offset, numBytes);
		}
	}
	
	/* ===========================================================================
	  	serializeOutUndoChange(UndoFileInfo undoFile) 
			NOTES:  The serializeOutUndoChange method takes an UndoFileInfo object
					as input and calls the superclass serialize routine to 
					serialize out the current change.  Before doing this, however,
					we must write out the currently tracked offsets to the
					new offset fix up index.						
		INPUT:		UndoFile - the file to write to (and update)							
			RETURN: n/a  									
	   =========================================================================== */
	@Override
	void serializeOutUndoChange(UndoFileInfo undoFile)
	{
		// first write out the tracked offsets to update the extended offsets array
		writeTrackedOffsets();

		// The tracked offsets were just written into their change records. Clearing them makes the
		// next change start with an empty list.
		mTrackedOffsets.removeAllElements();
		
		// now call the super to serialize out the change
		super.serializeOutUndoChange(undoFile);
	}
	
	/* ===========================================================================
		removeSurroundingText(int startOffset, int limitOffset, GenericUndoChange currChange)
		NOTES:  Bookmarks must be adjusted when text is removed - offsets inside the 
				deleted range are truncated to the start of the range. 	
		INPUT:	int startOffset - start of the deleted range
				int limitOffset - limit of the deleted range
				GenericUndoChange currChange - the current undo change	
		RETURN: n/a				
	=========================================================================== */
	void removeSurroundingText(int startOffset, int limitOffset, GenericUndoChange currChange)
	{
		// Pulls offsets in (startOffset, limitOffset] back to startOffset. A point equal to
		// startOffset stays where it is. Deleting [10, 15) moves 12 and 15 to 10 and leaves 16 for
		// the caller to shift.
		int currOffset, index = findNextPointForward (startOffset);
	
		while ((-1 != index) && (index != getNumItems() - 1))
		{
			currOffset = getCharOffsetFromIndex(index);
			
			if (currOffset > limitOffset)
				break;
				
			// Each clamp is recorded so that undo can restore the original offset.
			if ((currOffset > startOffset) && (currOffset <= limitOffset))
			{				
				// text is getting deleted from range that overlaps current bookmark
				// the current entry needs to be truncated to the "startOffset"
				setPointIndex(index, startOffset);
				addTrackedOffset(currOffset, index, startOffset, limitOffset, currChange);	
			}
			index++;
		}
	}
	
	/* METHOD:	addTrackedOffset()
		NOTES:  Called from the removeSurroundingText method; records the offset
				change so that offsets can be tracked when text is deleted
		INPUT: 	oldOffset - the currently stored offset (prior to text deletion)
				index - the index that was fixed up in the text deletion
				newOffset - the new offset - the one that was just set to 
				selectionEnd - end of the current selection range (deleted range)
				currChange - the current undo change
		RETURN: n/a
	============================================================================>*/	
	protected void addTrackedOffset(int oldOffset, int index, int newOffset, int selectionEnd, GenericUndoChange currChange)
	{
		boolean exists = false;
		
		// when a tracked offset exists for the index, update its new offset,
		// otherwise add an offset change and a new tracked offset

		TrackedOffset offsetTracker;
		
		// removeSurroundingText only passes offsets at or below limitOffset, so this holds for
		// those calls.
		if (oldOffset <= selectionEnd)
		{
			for (int i = 0; i < mTrackedOffsets.size(); i++)
			{
				offsetTracker = (TrackedOffset)mTrackedOffsets.elementAt(i);

				// A second clamp of the same entry only updates newOffset. The first oldOffset and
				// its change record are kept, so there is one record per entry.
				if ((offsetTracker.currentIndex == index))
				{
					offsetTracker.newOffset = newOffset;
					exists = true;
					break;
				}
			}
			
			if (!exists)
			{
				addOffsetChange(index, oldOffset, newOffset);
				
				offsetTracker = new TrackedOffset();
				
				// -1 means the change has no current offset yet; otherwise the larger of the two
				// is kept.
				if (currChange.getCurrentChangeOffset() != - 1)
				{
					offsetTracker.maxOffset = Math.max(currChange.getCurrentChangeOffset(), selectionEnd);
				}
				else
				{
					offsetTracker.maxOffset = selectionEnd;
				}
				offsetTracker.oldOffset = oldOffset;
				offsetTracker.newOffset = newOffset;
				offsetTracker.currentIndex = index;
				// This is the record added by addOffsetChange just above, which is the last
				// element of mExtendedChanges.
				offsetTracker.changeRecordOffset = mExtendedChanges.size() - 1;
				mTrackedOffsets.addElement(offsetTracker);
			}
		}
	}

	void deleteTrackedOffset(int indexOffSetReference)
	{
	
		// walk through list, mark the deleted tracked offset and adjust the other current
		// index values in the tracked offsets array
		TrackedOffset offsetTracker;
		for (int i = 0; i < mTrackedOffsets.size(); i++)
		{
			offsetTracker = (TrackedOffset)mTrackedOffsets.elementAt(i);
			// Keeps currentIndex aligned with deleteAt. The deleted entry is marked -1, and later
			// entries move down by one.
			if (offsetTracker.currentIndex >= indexOffSetReference)
			{
				if (offsetTracker.currentIndex == indexOffSetReference)
				{
					// this offset has been deleted
					offsetTracker.currentIndex = -1;
				}
				else
				{
					offsetTracker.currentIndex--;
				}
			}
		}
	}
	
	
	/*-------------------------------------------------------------------------------------------
						Private and Package Visibility Helper Methods		
	-------------------------------------------------------------------------------------------*/	

	protected void writeTrackedOffsets()
	{
		TrackedOffset offsetTracker;
		PlexUndoChange plexChange;
		
		if ((mTrackedOffsets.size() > 0) && (mExtendedChanges.size() > 0))
		{
			for (int i = 0; i < mTrackedOffsets.size(); i++)
			{
				offsetTracker = (TrackedOffset)mTrackedOffsets.elementAt(i);
				plexChange = (PlexUndoChange)mExtendedChanges.elementAt(offsetTracker.changeRecordOffset);
			
				// Only changeRecordOffset is used here, so an entry marked -1 by
				// deleteTrackedOffset still gets its record patched.
				plexChange.mNewCharOffset = offsetTracker.newOffset;
			}
		}
	}
}
