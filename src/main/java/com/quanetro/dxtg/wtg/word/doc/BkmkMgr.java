package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;

public class BkmkMgr
{
	
	private WdBKF mBkf = new WdBKF();
	private DataBuffer mTempName = new DataBuffer(false);
    
    private Fib mFib;
    private TextBoxBoundsHelper mShapeManager;
    
    private Bkmk mBookmarkFirstPlex;
	private Bkmk mBookmarkLimitPlex;
	private SttbfBkmk mBookmarkNames;
	
	
	public BkmkMgr(Fib fib, TextBoxBoundsHelper shapeManager, boolean isXmlModel) throws EOFException {
		
		mFib = fib;
		mShapeManager = shapeManager;
		
		if(isXmlModel) {
			mBookmarkFirstPlex = new Bkmk(fib, Fib.XML_BOOKMARK_F_PLEX);
			mBookmarkLimitPlex = new Bkmk(fib, Fib.XML_BOOKMARK_L_PLEX);
			mBookmarkNames = new SttbfBkmk(fib, Fib.XML_BOOKMARK_STR_TABLE);
		} else {
			mBookmarkFirstPlex = new Bkmk(fib, Fib.PLCF_BKF);
			mBookmarkLimitPlex = new Bkmk(fib, Fib.PLCF_BKL);
			mBookmarkNames = new SttbfBkmk(fib, Fib.STTBF_BKMK);
		}
	}
	
	
	public void loadBookmarkFirst(DataBuffer parseData) throws EOFException {
		
		mBookmarkFirstPlex.load(parseData);
		
	}
	
	
	public void loadBookmarkLimit(DataBuffer parseData) throws EOFException {
		
		mBookmarkLimitPlex.load(parseData);
		
	}
	
	
	public void loadBookmarkNames(DataBuffer parseData) throws EOFException {
		
		mBookmarkNames.load(parseData);
		
	}
	
	
	public void checkDocumentIntegrity() throws EOFException {
		
		mBookmarkFirstPlex.checkDocumentIntegrity();
		mBookmarkLimitPlex.checkDocumentIntegrity();
		
	}
	
	
	public void finalizeThis() throws EOFException {
		
		mBookmarkFirstPlex.finalizeThis();
		mBookmarkLimitPlex.finalizeThis();
		mBookmarkNames.finalizeThis();
		
	}
	
	
	public void saveBookmarkFirst(DataBuffer saveData) {
		mBookmarkFirstPlex.save(saveData);
		
	}
	
	
	public void saveBookmarkLimit(DataBuffer saveData) {
		mBookmarkLimitPlex.save(saveData);
		
	}
	
	
	public void saveBookmarkNames(DataBuffer saveData) {
		mBookmarkNames.save(saveData);
	}
	
	
	public void translateBookmarks(WordToGoFile file) throws EOFException {
		
		if (mBookmarkFirstPlex != null && mBookmarkLimitPlex != null && mBookmarkNames != null) {
			// The index map from the start plex is passed to the names, so names stay aligned with
			// their starts.
			IntVector indexMap = mBookmarkFirstPlex.translateBookmarkPlex(file);
			mBookmarkLimitPlex.translateBookmarkPlex(file);
			mBookmarkNames.translateNames(file, indexMap);
		}
	}
	
	
	public void deleteBookmark(int index) throws IOException {
		deleteBookmarkInternal(index);
	}
	
	
	/**
	 * Reads the start entry first so its ibkl is known. Limit indices above it are lowered before
	 * the limit entry goes, so the other starts keep pointing at their own limits. Names share the
	 * start plex's index.
	 */
	private void deleteBookmarkInternal(int index) throws IOException {
		
		mBookmarkFirstPlex.getPointByIndex(index, mBkf);
		mBookmarkFirstPlex.updateLimitIndices(mBkf.ibkl, -1);
		mBookmarkFirstPlex.deleteAt(index);
		mBookmarkLimitPlex.deleteAt(mBkf.ibkl);
		mBookmarkNames.removeEntry(index);
		
	}
	
	
	public void insertBookmark(String name, Range selection) throws IOException {
		
		// An empty names table means the plexes are created here before the first insert.
		if (mBookmarkNames.getCount() == 0) {
			mBookmarkFirstPlex.create();
			mBookmarkLimitPlex.create();
			mBookmarkNames.create(true);
		}
		
		int firstIdx = mBookmarkFirstPlex.getPointIndex(selection.start);
		int lastIdx = mBookmarkLimitPlex.getPointIndex(selection.end);
		
		// A negative result encodes an insertion point as -(point)-1; for example, -4 becomes
		// index 3.
		if (firstIdx < 0) {
			firstIdx = -firstIdx - 1;
		}
		if (lastIdx < 0) {
			lastIdx = -lastIdx - 1;
		}
		
		// lastIdx is taken before anything is inserted. updateLimitIndices then moves existing
		// ibkl values at or after it up by one, making room for the new limit entry at lastIdx.
		mBkf.ibkl = (short)lastIdx;
		mBookmarkFirstPlex.updateLimitIndices(mBkf.ibkl, 1);
		mBookmarkFirstPlex.insertAt(firstIdx, selection.start, mBkf);
		mBookmarkLimitPlex.insertAt(lastIdx, selection.end, null);
		
		// The lookup must come before insertName. The new name goes in at firstIdx, which moves
		// any later entry down one. For example, an old duplicate at 2 with firstIdx 2 is deleted
		// at 3.
		int existing = mBookmarkNames.indexOf(name);
		mBookmarkNames.insertName(firstIdx, name);
		
		if (existing >= 0) {
			if (existing >= firstIdx) {
				existing++;
			}
			deleteBookmarkInternal(existing);
		}
	}
	
	
	public void renameBookmark(int index, String name) throws IOException {
		
		// The lookup runs before the rename. removeEntry followed by insertName at the same index
		// leaves every other entry where it was, so existing still names the old holder of this
		// name.
		int existing = mBookmarkNames.indexOf(name);
		
		mBookmarkNames.removeEntry(index);
		mBookmarkNames.insertName(index, name);
		
		if (existing >= 0 && index != existing) {
			deleteBookmarkInternal(existing);
		}
	}
	
	
	public void fixBookmarksForCommentInsertion(int cp) throws EOFException {
		
		if (mBookmarkFirstPlex.mOffsets != null)
		{
			int startIndex = mBookmarkFirstPlex.findNextPointForward(cp);
			
			// If the comment & bookmark are at the end of document (missing return)
			// and 'startIndex' will be the size() rather than -1
			
			while (startIndex < mBookmarkFirstPlex.mOffsets.size() &&
				   startIndex >= 0 &&
				   mBookmarkFirstPlex.getPointByIndex(startIndex, null) == cp)
			{
				// A start at cp moves forward by 2. Its limit moves too only when it is also at
				// cp, i.e. the bookmark is empty. A limit beyond cp is left in place.
				int endIndex = mBookmarkFirstPlex.getLimitIndex(startIndex);
				if (mBookmarkLimitPlex.getPointByIndex(endIndex, null) != cp)
				{
					mBookmarkFirstPlex.mOffsets.setElementAt(
							mBookmarkFirstPlex.mOffsets.elementAt(startIndex)+ 2,
							startIndex);
				}
				else
				{
					mBookmarkFirstPlex.mOffsets.setElementAt(
							mBookmarkFirstPlex.mOffsets.elementAt(startIndex)+ 2,
							startIndex);
					mBookmarkLimitPlex.mOffsets.setElementAt(
							mBookmarkLimitPlex.mOffsets.elementAt(endIndex)+ 2,
							endIndex);
				}
				startIndex++;
			}
		}
	}
	
	
	public void fixBookmarksForDomainCreation(int cp) throws EOFException {
		
		if (mBookmarkFirstPlex.mOffsets != null)
		{
			int index;
			
			// Only starts and limits exactly at cp are moved, and each moves forward by 1.
			for (index = mBookmarkFirstPlex.findNextPointForward(cp);
				 index < mBookmarkFirstPlex.mOffsets.size() &&
				 index >= 0 &&
				 mBookmarkFirstPlex.getPointByIndex(index, null) == cp;
				 index++)
			{
				mBookmarkFirstPlex.mOffsets.setElementAt(
						mBookmarkFirstPlex.mOffsets.elementAt(index)+ 1,
						index);
			}
			for (index = mBookmarkLimitPlex.findNextPointForward(cp);
				 index < mBookmarkLimitPlex.mOffsets.size() &&
				 index >= 0 &&
				 mBookmarkLimitPlex.getPointByIndex(index, null) == cp;
				 index++)
			{
				mBookmarkLimitPlex.mOffsets.setElementAt(
						mBookmarkLimitPlex.mOffsets.elementAt(index)+ 1,
						index);
			}
		}
	}
	
	
	public void addText(int cp, int amount)
	{
		mBookmarkFirstPlex.addText(cp, amount);
		mBookmarkLimitPlex.addText(cp, amount);
	}
	
	
	public void removeText(int startCP, int endCP, int numBackspaces,
			RangePlex textPlex) throws EOFException {
		
		// If the text of one of the non-main domains is completely deleted, the
		// domain itself goes away, so bookmarks belonging to that domain have to be
		// removed before the remaining bookmark positions are shifted.
		
		int count = mBookmarkFirstPlex.getEntryCount();
		if (count > 0) {
			// find first bookmark starting at or after startCP
			int indexFirst = mBookmarkFirstPlex.findNextPointForward(startCP);
			// -1 means no bookmark starts at or after startCP. Setting indexFirst to count skips
			// the loop.
			if (indexFirst == -1) {
				indexFirst = count;
			}
			
			int indexLimit;
			int cpFirst;
			int cpLimit;
			// iterate thru bookmark records to see if any of them will become obsolete
			// after this text has been deleted
			while (indexFirst < count && (cpFirst = mBookmarkFirstPlex.getPointByIndex(indexFirst, null)) <= endCP) {
				indexLimit = mBookmarkFirstPlex.getLimitIndex(indexFirst);
				cpLimit = mBookmarkLimitPlex.getPointByIndex(indexLimit, null);
				
				boolean mustDelete = false;
				
				// A non-empty bookmark goes when it lies wholly inside the deletion. An empty one
				// goes only when it sits strictly inside, past startCP + numBackspaces and before
				// endCP.
				if (((startCP <= cpFirst) && (endCP >= cpLimit) && (cpFirst != cpLimit)) ||
					(((startCP + numBackspaces) < cpFirst) && (endCP > cpLimit) && (cpFirst == cpLimit))) {
					// bookmark is completely being deleted
					mustDelete = true;
				} else {
					// will be deleting one of the special domain's text?
					int domain;
					if ((startCP == cpFirst) && (cpFirst == cpLimit)) {
						// empty bookmark at the start of the deletion
						domain = mFib.getDomain(startCP);
						int domainCP = mFib.documentCP2DomainCP(startCP);
						Range range = new Range();
						if (textPlex != null)
							textPlex.getRangeByOffset(domainCP, range, null);
						
						if (domainCP == 0 || (textPlex != null && domainCP == range.start)) {
							// the first cp in this domain is deleting
							mustDelete = true;
						} else if ((domain == Fib.TEXTBOX_DOMAIN || domain == Fib.HEADER_TEXTBOX_DOMAIN) &&
								(domainCP == mShapeManager.getTextboxStartByOffset(domain, domainCP))) {
							// the first cp in this textbox is deleting
							mustDelete = true;
						}
					} else {
						domain = mFib.getDomain(startCP);
						if (domain != Fib.MAIN_DOMAIN && (mFib.getDomainTextCount(domain) - (endCP - startCP)) == 1) {
							// will end up deleting the last character of this domain
							mustDelete = true;
						}
					}
				}
				
				if (mustDelete) {
					// delete this bookmark record
					mBookmarkFirstPlex.updateLimitIndices(indexLimit, -1);
					mBookmarkFirstPlex.deleteAt(indexFirst);
					mBookmarkLimitPlex.deleteAt(indexLimit);
					mBookmarkNames.removeEntry(indexFirst);
					
					count--;							// we just removed a plcf entry
				} else {
					indexFirst++;
				}
			}
		} else {
			return;// no bookmark entries; nothing to do
		}
		
		// since this text is being ZAPPED, we must
		// remove any bookmark references that may exist within the zappage
		
		// are we deleting all text in this set of bookmarks?
		if (count == 0) {
			// yes, clear all
			mBookmarkFirstPlex.clear();
			mBookmarkLimitPlex.clear();
			mBookmarkNames.clear();
		} else {
			int indexFirst;
			int indexLimit;
			
			// modify the array containing cp's of bookmark starts
			mBookmarkFirstPlex.removeSurroundingText(startCP, endCP);
			
			// delete any references to text within this zappage
			mBookmarkLimitPlex.removeSurroundingText(startCP, endCP);
			
			// find next bookmark beyond the deletion
			indexFirst = mBookmarkFirstPlex.findNextPointForward(endCP);
			// if found, shift individual entries backwards
			if (indexFirst != -1) {
				// The delta is negative. Deleting cp 10 to 15 moves later points back by 5.
				mBookmarkFirstPlex.shiftPoints(indexFirst, startCP - endCP);
			}
			
			// find next bookmark beyond the deletion
			indexLimit = mBookmarkLimitPlex.findNextPointForward(endCP);
			// if found, shift individual entries backwards
			if (indexLimit != -1) {
				mBookmarkLimitPlex.shiftPoints(indexLimit, startCP - endCP);
			}
		}
	}
	
	
	public void verifyDataIntegrity() throws EOFException {
		
		mBookmarkFirstPlex.verifyDataIntegrity();
		mBookmarkLimitPlex.verifyDataIntegrity();
		
	}
	
	
	public void appendRawBookmarkStart(int startCP, String name) throws EOFException {
		// ibkl -1 marks a start whose end has not been appended yet. setLastOffset drops any still
		// marked this way.
		mBkf.ibkl = -1;
		mBookmarkFirstPlex.appendRawData(startCP, mBkf);
		// mTempName is reused between calls. setLastOffset sets it to null, so raw appends must
		// all come before setLastOffset.
		mTempName.setLength(0);
		for (int i = 0; i < name.length(); i++) {
			mTempName.writeChar(name.charAt(i));
		}
		int index = mBookmarkNames.getCount();
		// The names table is created on the first raw append.
		if (index == 0) {
			mBookmarkNames.create(true);
		}
		mBookmarkNames.insertEntry(index, mTempName);
	}
	
	
	public void appendRawBookmarkEnd(int endCP, int startIndex) throws EOFException {
		// The limit entry about to be appended lands at the current count. Its index is stored in
		// the matching start's Bkf.
		mBkf.ibkl = (short) mBookmarkLimitPlex.getEntryCount();
		mBookmarkLimitPlex.appendRawData(endCP, null);
		mBookmarkFirstPlex.setPointByIndex(startIndex, -1, mBkf);
	}
	
	
	public int getLastOffset() {
		return mBookmarkFirstPlex.getLastOffset();
	}
	
	
	public void setLastOffset(int offset) throws EOFException {
		
		int i;
		mBookmarkFirstPlex.setLastOffset(offset);
		mBookmarkLimitPlex.setLastOffset(offset);
		
		// drop bookmarks that were started but never ended
		for (i = 0; i < mBookmarkFirstPlex.getEntryCount(); i++) {
			mBookmarkFirstPlex.getPointByIndex(i, mBkf);
			if (mBkf.ibkl == -1) {
				mBookmarkFirstPlex.deleteAt(i);
				mBookmarkNames.removeEntry(i);
				i--;
			}
		}
		
		mTempName = null;
	}
	
	
	public int getBookmarkStart(int index) throws EOFException {
		return mBookmarkFirstPlex.getPointByIndex(index, null);
	}
	
	
	public int getBookmarkEnd(int index) throws EOFException {
		
		mBookmarkFirstPlex.getPointByIndex(index, mBkf);
		// The end is found through the start's ibkl, not through the same index.
		return mBookmarkLimitPlex.getPointByIndex(mBkf.ibkl, null);
		
	}
	
	
	public int getBookmarkIndexByName(String name) throws EOFException {
		return mBookmarkNames.indexOf(name);
	}
}
