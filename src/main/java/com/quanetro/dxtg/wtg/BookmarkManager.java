package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

/**
 * Keeps three structures in step: the start plex, the end plex and the bookmark name list. The
 * name list runs parallel to the start plex, so name i belongs to start entry i. Each start entry
 * carries the index of its limit in the end plex. The end plex has its own order, so these two
 * indices generally differ.
 */
class BookmarkManager
{
	private WordToGoFile 			mFile;
	private WordToGoObjectPool		mObjectPool;
	private WordToGoModel	 	    mWTGModel;			
	/**
	 * Entries here are 2 bytes wide and hold the linked limit index, written as a short by
	 * insertBookmark.
	 */
	private BookmarkStartPlex		mBookmarkStartPlex		= new BookmarkStartPlex();
	private BookmarkPlex			mBookmarkEndPlex		= new BookmarkPlex();
	private BookmarkNameChanges		mBookmarkNameChanges	= new BookmarkNameChanges();
	private IntVector				mDeletedBookmarkStarts	= new IntVector();
	private IntVector				mDeletedBookmarkLimits	= new IntVector();
	
	void init(WordToGoObjectPool objectPool)
	{
		mObjectPool = objectPool;
		
		// start plex entries carry a 2 byte limit index, end plex entries carry no data;
		// 14 and 15 are the undo change ids of the start and end plexes
		mBookmarkStartPlex.init(mObjectPool, 2, null, 14);
		mBookmarkEndPlex.init(mObjectPool, 0, null, 15);
		mBookmarkNameChanges.init(mObjectPool);
	}
	
	void reset(WordToGoFile file, WordToGoModel wtgModel)
	{
		mFile = file;
		mWTGModel = wtgModel;
		
		mBookmarkStartPlex.reset(mFile, mFile.mBookmarkStartOffsets, mFile.mBookmarkOffsetMap);
		mBookmarkEndPlex.reset(mFile, mFile.mBookmarkEndOffsets, null);
	}
	
	int getCount()
	{
		// The number of items in the bookmark start plex is always one 
		// greater than the number of bookmarks
		int count = mBookmarkStartPlex.getNumItems();
		if (count > 0)
		{
			count--;
		}
		return count;
	}
		
	String getBookmarkName(int index)
	{
		return (String)mFile.mBookmarkNames.elementAt(index);
	}
	
	int getBookmarkIndexByName(String  name)
	{
		return mFile.mBookmarkNames.indexOf(name);
	}
		
	/**
	 * The start offset is read at index in the start plex. The end offset is read through the
	 * stored limit index, not the same index, because the two plexes are ordered independently.
	 */
	void getBookmarkRange(int index, DataRange range)
	{
		int endIndex = mBookmarkStartPlex.getBookmarkEndIndex(index);
		range.startOffset = mBookmarkStartPlex.getCharOffsetFromIndex(index);
		range.endOffset = mBookmarkEndPlex.getCharOffsetFromIndex(endIndex);
	}
	
	/**************************************************************************************
	* Fixes bookmark character offsets when adding a new annotation representation to the
	* data character array.  This new character internally consumes extra characters (two)
	* in an associated bookmark plex and therefore the associated character offsets need 
	* to be fixed.
	*
	* INPUT:	annotationRepCharOffset - index in character array of the annotation 
	*								representation
    * RETURN:   n/a                               
    **************************************************************************************/
	void fixBookmarksForCommentInsertion(int annotationRepCharOffset)
	{
		// A file without bookmark offsets has nothing to adjust.
		if (mBookmarkStartPlex.mOffsets != null)
		{
			int bmkStartIndex = mBookmarkStartPlex.findNextPointForward(annotationRepCharOffset);
	
			// Every bookmark whose start lies exactly on the annotation character is moved past
			// it. findNextPointForward may return -1, which ends the loop.
			while ((bmkStartIndex < mBookmarkStartPlex.mOffsets.size()) && (bmkStartIndex >= 0) &&
				   (mBookmarkStartPlex.getCharOffsetFromIndex(bmkStartIndex) == annotationRepCharOffset))
			{
				int bmkLimitIndex = mBookmarkStartPlex.getBookmarkEndIndex(bmkStartIndex);
				int origBmkStartOffset = mBookmarkStartPlex.mOffsets.elementAt(bmkStartIndex);
				
				final int ANNOTATION_DATA_LEN = 2;
					
				// An empty bookmark at the annotation moves start and limit together by 2 and
				// stays empty. In this branch the limit offset equals origBmkStartOffset, so that
				// value also serves as the old limit.
				if (mBookmarkEndPlex.getCharOffsetFromIndex(bmkLimitIndex) == annotationRepCharOffset)
				{
					mBookmarkStartPlex.mOffsets.setElementAt(origBmkStartOffset + ANNOTATION_DATA_LEN, bmkStartIndex);
					mBookmarkStartPlex.addOffsetChange(bmkStartIndex, origBmkStartOffset, origBmkStartOffset + ANNOTATION_DATA_LEN);
					
					mBookmarkEndPlex.mOffsets.setElementAt(origBmkStartOffset + ANNOTATION_DATA_LEN, bmkLimitIndex);
					mBookmarkEndPlex.addOffsetChange(bmkLimitIndex, origBmkStartOffset, origBmkStartOffset + ANNOTATION_DATA_LEN);
				}
				else
				{
					// bookmark start offset has to be adjusted
					mBookmarkStartPlex.mOffsets.setElementAt(origBmkStartOffset + ANNOTATION_DATA_LEN, bmkStartIndex);
					// Only the start moves; the limit of a non-empty bookmark is left as is.
					mBookmarkStartPlex.addOffsetChange(bmkStartIndex, origBmkStartOffset, origBmkStartOffset + ANNOTATION_DATA_LEN);
				}
				
				bmkStartIndex++;
			}
		}
	}
	
	/**
	 * Order matters. Limit indices are renumbered while the start plex still holds every entry.
	 * The name change is recorded before the name is removed, so undo can reinsert it at the same
	 * index.
	 */
	void removeBookmark(int index)
	{
		int linkedEntryIndex = mBookmarkStartPlex.getBookmarkEndIndex(index);
		
		// first update all of the bookmark limit indices that are greater 
		// than the index of the limit that is getting deleted
		updateLimitIndices(linkedEntryIndex, true);

		// remove the bookmark start offset information from the start plex
		mBookmarkStartPlex.deleteAt(index, true);
		
		mBookmarkNameChanges.addDeleteChange(index, (String)mFile.mBookmarkNames.elementAt(index));
		mFile.mBookmarkNames.removeElementAt(index);
		
		// Removing the limit last leaves linkedEntryIndex valid for the name and start deletions
		// above.
		mBookmarkEndPlex.deleteAt(linkedEntryIndex, true);
	}
	
	/**************************************************************************************
	* Inserts a new bookmark into the document by adding the bookmark information to
	* the start and end plexes and the bookmark names.  All of the linked index entries
	* must be updated when a new bookmark is added.
	*
	* INPUT:	int startOffset			- character offset of the bookmark start
	*			int limitOffset			- character offset of the bookmark limit
	*			String bookmarkName		- the name string of the new bookmark
    * RETURN: n/a                               
    **************************************************************************************/
	void insertBookmark(int startOffset, int limitOffset, String bookmarkName)
	{
		// determine indices of start and end
		int startIndex = mBookmarkStartPlex.getPointIndex(startOffset, false);
		int limitIndex = mBookmarkEndPlex.getPointIndex(limitOffset, false);
		
		// create small data buffer containing the limit index
		DDataBuffer limitIndexBuffer = new DDataBuffer(mBookmarkStartPlex.mData.isBigEndian());
		// The limit index is stored as a 2-byte short, matching the data size given to the start
		// plex in init.
		limitIndexBuffer.writeShort(limitIndex);
		limitIndexBuffer.trim();
		
		// update all of initial indices before adding the new bookmark
		updateLimitIndices(limitIndex, false);
		
		//add new offsets/indices to the plexes
		mBookmarkStartPlex.insertEntry(startIndex, startOffset, limitIndexBuffer.getArray(), true);
		// Existing limit indices were raised before this call. The new entry carries the unshifted
		// limitIndex, which is then correct once its limit is inserted at that position. Example:
		// existing limits 0,1,2 and a new limit at 1 make the old 1 and 2 become 2 and 3.
		mBookmarkEndPlex.insertEntry(limitIndex, limitOffset, null, true);
	
		// The name goes in at startIndex so the name list stays parallel to the start plex.
		mBookmarkNameChanges.addInsertChange(startIndex, bookmarkName);
		// ok to insert duplicate
		if (mFile.mUnsupportedBookmarkNames.indexOf(bookmarkName) >= 0)
		{
			int unsBkmkIndex = mFile.mUnsupportedBookmarkNames.indexOf(bookmarkName);
			// A negative index marks the unsupported name list, encoded as -(i + 1). So 0 becomes
			// -1 and 3 becomes -4, and undo/redo decode it as -index - 1.
			mBookmarkNameChanges.addDeleteChange(-(unsBkmkIndex + 1), bookmarkName);
			mFile.mUnsupportedBookmarkNames.removeElementAt(unsBkmkIndex);
		}
		mFile.mBookmarkNames.insertElementAt(bookmarkName, startIndex);
	}
	
	void renameBookmark(int index, String newName)
	{
		mBookmarkNameChanges.addRenameChange(index, (String)mFile.mBookmarkNames.elementAt(index), newName);	
		// ok to rename to duplicate 
		if (mFile.mUnsupportedBookmarkNames.indexOf(newName) >= 0)
		{
			int unsBkmkIndex = mFile.mUnsupportedBookmarkNames.indexOf(newName);
			mBookmarkNameChanges.addDeleteChange(-(unsBkmkIndex + 1), newName);
			mFile.mUnsupportedBookmarkNames.removeElementAt(unsBkmkIndex);
		}
		mFile.mBookmarkNames.setElementAt(newName, index);
	}
	
	
	/*------------------------------------------------------------------------------------------
							PACKAGE VISIBILITY METHODS		
	------------------------------------------------------------------------------------------*/	
	
	boolean removeText(int startOffset, int limitOffset, GenericUndoChange currChange)
	{
		// Returns true when an empty bookmark sitting at startOffset was deleted (tests 3 to 5 in
		// determineBookmarksToDelete).
		boolean storedBookmarkDeleted = false;
		
		int numItems = mBookmarkStartPlex.getNumItems();
		if (numItems > 0)
		{
			storedBookmarkDeleted = determineBookmarksToDelete(startOffset, limitOffset, mDeletedBookmarkStarts, mDeletedBookmarkLimits);
			// delete any bookmark that got deleted from the selection
			// need to go back to front, and need to adjust all of the limit indices
			// to account for deleted bookmarks
			// do this in two steps - update the limit indices for each remaining
			// bookmark using the sorted limit array and then delete the offsets
			int bookmarkStartIndex, bookmarkLimitIndex;
			
			if (!mDeletedBookmarkStarts.isEmpty())
			{
				// update the limit indices using the sorted deleted limits
				updateLimitIndicesForBatchDeletion(mDeletedBookmarkLimits.getArray(), mDeletedBookmarkLimits.size());
				
				// Limit indices were already renumbered against the full set of deleted limits.
				// That has to happen before any entry is removed, while every start still sits at
				// its original index.
				while (!mDeletedBookmarkStarts.isEmpty())
				{
					// first delete the bookmark start offsets
					bookmarkStartIndex = mDeletedBookmarkStarts.lastElement();
					// Starts are ascending by collection order and limits are ascending after the
					// sort, so each list is removed largest first and the smaller indices stay
					// valid. A start and limit removed together need not belong to the same
					// bookmark, but every collected entry is removed.
					bookmarkLimitIndex = mDeletedBookmarkLimits.lastElement();
					
					mBookmarkStartPlex.deleteAt(bookmarkStartIndex, true);
					// Keeps the tracked offsets' indices in step with the entry just removed; it
					// must use the same index as deleteAt.
					mBookmarkStartPlex.deleteTrackedOffset(bookmarkStartIndex);
					
					mBookmarkNameChanges.addDeleteChange(bookmarkStartIndex, (String)mFile.mBookmarkNames.elementAt(bookmarkStartIndex));
					mFile.mBookmarkNames.removeElementAt(bookmarkStartIndex);
					
					mBookmarkEndPlex.deleteAt(bookmarkLimitIndex, true);
					mBookmarkEndPlex.deleteTrackedOffset(bookmarkLimitIndex);
					
					// shrink the arrays
					mDeletedBookmarkStarts.removeElementAt(mDeletedBookmarkStarts.size() - 1);
					mDeletedBookmarkLimits.removeElementAt(mDeletedBookmarkLimits.size() - 1);
				}
			}
			
			// adjust indices of bookmarks that follow the range that is getting deleted
			if (mBookmarkStartPlex.getNumItems() == 0)
			{
				// All bookmarks are being deleted, just clear things out.
				mBookmarkStartPlex.clear();
				// Clearing the names too keeps them parallel to the now empty start plex.
				mBookmarkEndPlex.clear();
				mFile.mBookmarkNames.removeAllElements();
			}
			else
			{
				// remove any overlapping offsets
				mBookmarkStartPlex.removeSurroundingText(startOffset, limitOffset, currChange);
				// Offsets inside (startOffset, limitOffset] are pulled back to startOffset first.
				mBookmarkEndPlex.removeSurroundingText(startOffset, limitOffset, currChange);
			
				bookmarkStartIndex = mBookmarkStartPlex.findNextPointForward(limitOffset);
				if (-1 != bookmarkStartIndex)
				{
					// Points after the deleted range move left by its length. Deleting [10, 14)
					// turns 20 into 16.
					mBookmarkStartPlex.adjustOffsets(bookmarkStartIndex, (limitOffset - startOffset) * -1, true);
				}
				bookmarkLimitIndex = mBookmarkEndPlex.findNextPointForward(limitOffset);
				if (-1 != bookmarkLimitIndex)
				{
					mBookmarkEndPlex.adjustOffsets(bookmarkLimitIndex, (limitOffset - startOffset) * -1, true);
				}
			}
		}
		return storedBookmarkDeleted;
	}
	
	void addText(int offset, int numCharsToAdd)
	{
		mBookmarkStartPlex.addText(offset, numCharsToAdd);
		mBookmarkEndPlex.addText(offset, numCharsToAdd);
	}

	void clearCurrentChange()
	{
		mBookmarkStartPlex.clearCurrentChange();
		mBookmarkEndPlex.clearCurrentChange();
		mBookmarkNameChanges.clearCurrentChange();
	}
	
	// All of the following serialization methods handle bookmarks and bookmark names
	void serializeOutUndoChange(UndoFileInfo undoFile)
	{
		// Each part writes its own change id (14, 15, 16), so serializeInUndoChange can dispatch
		// on it.
		mBookmarkStartPlex.serializeOutUndoChange(undoFile);
		mBookmarkEndPlex.serializeOutUndoChange(undoFile);
		mBookmarkNameChanges.serializeOutUndoChange(undoFile);
	}
	
	void serializeInUndoChange(int changeId, UndoFileInfo undoFile) throws EOFException
	{
		// 14 and 15 are the ids passed to the plexes in init; 16 is written by
		// BookmarkNameChanges. Other ids are ignored here.
		switch(changeId)
		{
			case 14 :
				mBookmarkStartPlex.serializeInUndoChange(changeId, undoFile);
				break;
			case 15 :
				mBookmarkEndPlex.serializeInUndoChange(changeId, undoFile);
				break;
			case 16 :
				mBookmarkNameChanges.serializeInUndoChange(undoFile);
				break;
			default: 
				// nothing
		}
	}
	
	void undo(GenericUndoChange undoChange)
	{
		mBookmarkStartPlex.undo(undoChange);
		mBookmarkEndPlex.undo(undoChange);
		undoBookmarkNameChanges(undoChange);
	}
	
	void redo(GenericUndoChange undoChange)
	{
		mBookmarkStartPlex.redo(undoChange);
		mBookmarkEndPlex.redo(undoChange);
		redoBookmarkNameChanges(undoChange);
	}
	
	void dumpChange(int changeId, DataBuffer buffer, StringBuffer dumpText) throws EOFException
	{
		switch(changeId)
		{
			case 14 :
				mBookmarkStartPlex.dumpPlexChange(changeId, buffer, dumpText);
				break;
			case 15:
				mBookmarkEndPlex.dumpPlexChange(changeId, buffer, dumpText);
				break;
			case 16 :
				mBookmarkNameChanges.dumpChange(buffer, dumpText);
				break;
			default: 
				// nothing
		}
	}
	
	/*------------------------------------------------------------------------------------------
						SPECIFIC UNDO/REDO/DUMP PROCESSING METHODS FOR BOOKMARKS		
	------------------------------------------------------------------------------------------*/
	
	private void undoBookmarkNameChanges(GenericUndoChange undoRecord)
	{
		// Records are replayed last to first, so each record sees the list as it was right after
		// that record was applied.
		int numChanges = mBookmarkNameChanges.mChanges.size();
		
		if (undoRecord.isInitialized() && numChanges > 0)
		{
			// process the change records backwards in the order they were added
			for (int i = numChanges - 1; i >= 0; i--)
			{
				NameChange currNameChange = (NameChange)mBookmarkNameChanges.mChanges.elementAt(i);
				switch (currNameChange.mType)
				{
					case 1 : // insert
						mFile.mBookmarkNames.removeElementAt(currNameChange.mIndex);
						break;
					case 2 : // delete
						// A negative index refers to the unsupported name list, decoded as -index
						// - 1.
						if (currNameChange.mIndex >= 0)
						{
							mFile.mBookmarkNames.insertElementAt(currNameChange.mDeletedName.toString(), currNameChange.mIndex);
						}
						else
						{
							mFile.mUnsupportedBookmarkNames.insertElementAt(currNameChange.mDeletedName.toString(), (-currNameChange.mIndex - 1));
						}					
						break;
					case 3 : // rename
						// A rename is undone by a remove followed by an insert at the same index.
						mFile.mBookmarkNames.removeElementAt(currNameChange.mIndex);
						mFile.mBookmarkNames.insertElementAt(currNameChange.mDeletedName.toString(), currNameChange.mIndex);
						break;
				}
			}
		}
	}
	
	private void redoBookmarkNameChanges(GenericUndoChange undoRecord) 
	{
		int numChanges = mBookmarkNameChanges.mChanges.size();
		
		if (undoRecord.isInitialized() && numChanges > 0)
		{
			// process the change records forwards in the order they were added
			for (int i = 0; i < numChanges; i++)
			{
				// Redo replays the records in their original order.
				NameChange currNameChange = (NameChange)mBookmarkNameChanges.mChanges.elementAt(i);
				switch (currNameChange.mType)
				{
					case 1 : // insert
						mFile.mBookmarkNames.insertElementAt(currNameChange.mInsertedName.toString(), currNameChange.mIndex);
						break;
					case 2 : // delete
						if (currNameChange.mIndex >= 0)
						{
							mFile.mBookmarkNames.removeElementAt(currNameChange.mIndex);
						}
						else 
						{
							mFile.mUnsupportedBookmarkNames.removeElementAt(-currNameChange.mIndex - 1);
						}
						break;
					case 3 : // rename
						mFile.mBookmarkNames.removeElementAt(currNameChange.mIndex);
						mFile.mBookmarkNames.insertElementAt(currNameChange.mInsertedName.toString(), currNameChange.mIndex);
						break;
				}
			}
		}
	}
	
       
	/*------------------------------------------------------------------------------------------
						PRIVATE SUPPORT METHODS		
	------------------------------------------------------------------------------------------*/	
	
	// Method to determine which bookmark start offsets and bookmark limits 
	// need to be deleted based on the current selection range.	
	private boolean determineBookmarksToDelete(int startOffset, int limitOffset, IntVector deletingStarts, IntVector deletingLimits)
	{
		// Collects the start and limit indices of the bookmarks that the deletion of [startOffset,
		// limitOffset] removes. The deletion is greedy: a bookmark that is merely touched goes
		// too.
		int bookmarkStartIndex, bookmarkLimitIndex, offsetFromStartPlex, offsetFromLimitPlex;
		boolean deleteBookmarkStart, insertCursorAtBookmarkStart = false;
		
		deletingStarts.setSize(0);
		deletingLimits.setSize(0);
		
		// "greedy" search for start and limits > startOffset and < limitOffset
		bookmarkStartIndex = mBookmarkStartPlex.findNextPointForward(startOffset);
		// The last start plex item is not a bookmark, so it is never examined.
		while (bookmarkStartIndex < (mBookmarkStartPlex.getNumItems() - 1))
		{
			offsetFromStartPlex = mBookmarkStartPlex.getCharOffsetFromIndex(bookmarkStartIndex);
			// Starts are ascending, so no later bookmark can fall inside the range.
			if (offsetFromStartPlex > limitOffset)
				break;
			
			bookmarkLimitIndex = mBookmarkStartPlex.getBookmarkEndIndex(bookmarkStartIndex);
			offsetFromLimitPlex = mBookmarkEndPlex.getCharOffsetFromIndex(bookmarkLimitIndex);
			
			deleteBookmarkStart = false;
			
			// there are 5 tests, all of them are "greedy" tests, meaning
			// that the trailing bookmark is deleted if the selection just
			// touches it (i.e. - same start/limit, or the actual limit plex item)
			
			// 1. easy test to see if the bookmark is completely enclosed in the delete range
			// 2. check for deletion of an empty bookmark strictly inside the selection
			// 3,4. these 2 tests take into account the domain and subdoc entry start
			// 5. test for deletion of bookmark at start of textbox
			if (((startOffset <= offsetFromStartPlex) && (limitOffset >= offsetFromLimitPlex) && (offsetFromStartPlex != offsetFromLimitPlex)) ||
				((startOffset < offsetFromStartPlex)  && (limitOffset > offsetFromLimitPlex)  && (offsetFromStartPlex == offsetFromLimitPlex)))
			{
				// Deleting [5, 10): a bookmark 5..10 goes by test 1. An empty bookmark at 7 goes
				// by test 2. An empty one at 10 stays, and an empty one at 5 falls to the tests
				// below.
				deleteBookmarkStart = true;
			}
			// test classes 3,4 and 5 handle an empty bookmark at the start of the deleted range
			else if ((startOffset == offsetFromStartPlex) && (offsetFromStartPlex == offsetFromLimitPlex))
			{
			
				// An empty bookmark at startOffset goes only if startOffset opens its domain, a
				// subdoc entry or a textbox.
				int delRangeDomain = mWTGModel.getDomain(startOffset);
				int delStartDomain = mWTGModel.getDomainStartOffset(delRangeDomain);
				
				DataRange subdocEntryRange = mWTGModel.getSubdocEntryRange(startOffset);
				if ((delStartDomain == startOffset) || (subdocEntryRange.startOffset == startOffset))
				{
					// #3 - if we are deleting at the beginning of a domain, then
					// we have an open range and must delete the bookmark
					// #4 - deleting at the start of a subdoc entry
					deleteBookmarkStart = true;
				}
				else if (4 == delRangeDomain) // textbox domain
				{
					// #5 - check for deletion at the start of a text box
					DataRange textboxRange = new DataRange();
					mWTGModel.getTextboxRangeByOffset(startOffset, textboxRange);
					if (startOffset == textboxRange.startOffset)
					{
						deleteBookmarkStart = true;
					}
				}
				
				// if we are not going to delete on the current iteration of the delete tests
				// and we have already set the insert cursor at bookmark start rule, then
				// leave it set
				if (insertCursorAtBookmarkStart || deleteBookmarkStart)
				{
					insertCursorAtBookmarkStart = true;
				}
			}
			
			if (deleteBookmarkStart)
			{
				// remember this bookmark for deletion
				deletingStarts.addElement(bookmarkStartIndex);
				deletingLimits.addElement(bookmarkLimitIndex);
			}
			
			bookmarkStartIndex++;
		}
		
		// need to sort the limits in order to recompute "downstream" limit indices
		Arrays.sort(deletingLimits.getArray(), 0, deletingLimits.size());
		
		// The limits were sorted for the binary search in updateLimitIndicesForBatchDeletion, so
		// position k in the two lists no longer refers to the same bookmark.
		return insertCursorAtBookmarkStart;
	}
	
	private void updateLimitIndicesForBatchDeletion(int newDeletedLimits[], int numBookmarksDeleted)
	{
		// need to iterate through all of the bookmark start offsets to see if
		// the limit index that they contain needs to be adjusted to account for
		// one or more new deleted limits
		int currEntryLimitIndex, i, numStarts = mBookmarkStartPlex.getNumItems() - 1;
		
		int currNewLimitIndex;
		for (i = 0; i < numStarts; i++)
		{
			currEntryLimitIndex = mBookmarkStartPlex.getBookmarkEndIndex(i);
					
			// The result is read as -(insertion point) - 1, where the insertion point is the count
			// of deleted limits below this one. A non-negative result means this limit is itself
			// being deleted, and it is left unchanged.
			currNewLimitIndex = Arrays.binarySearch(newDeletedLimits, currEntryLimitIndex, 0, numBookmarksDeleted);
						
			if (currNewLimitIndex < -1)
			{
				// some deleted limits precede this limit, shift it down by their count
				currNewLimitIndex = -currNewLimitIndex - 1;
				// With deleted limits {2, 5}: limit 7 gives -3, so 2 below, so 5. Limit 4 gives
				// -2, so 1 below, so 3. Limit 1 gives -1 and is unchanged.
				mBookmarkStartPlex.setBookmarkEndIndex(i, (currEntryLimitIndex - currNewLimitIndex), false);
			}
		}
	}
		
	private void updateLimitIndices(int startingLimitIndex, boolean starting)
	{
		// need to iterate through all of the bookmark start offsets to see if
		// the limit index that they contain needs to be adjusted to account for
		// the newly deleted or inserted limit

		int currEntryLimitIndex, i, numStarts = mBookmarkStartPlex.getNumItems() - 1;
		
		for (i = 0; i < numStarts; i++)
		{
			currEntryLimitIndex = mBookmarkStartPlex.getBookmarkEndIndex(i);
		
			// Entries at or past startingLimitIndex move. starting is true for a deletion, which
			// decrements, and false for an insertion, which increments.
			if (currEntryLimitIndex >= startingLimitIndex)
			{
				if (starting)
				{
					currEntryLimitIndex--;
				}
				else
				{
					currEntryLimitIndex++;
				}
				mBookmarkStartPlex.setBookmarkEndIndex(i, currEntryLimitIndex, false);
			}
		}	
	}
}
