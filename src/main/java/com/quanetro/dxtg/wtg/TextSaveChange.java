package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

/**
 * A TextSaveChange stores the information necessary to save a single change to the 
 * text portion of a document.  A change includes a contiguous piece of added text and
 * the number of characters deleted from the end of the added text.
 *
 */

class TextSaveChange extends SaveChange {
	/**
	 * Characters removed beyond the start of the pending insertion. removeText raises it only once
	 * mInsertionString is empty.
	 */
	int mCurrentChangeDelCount;
	boolean mFabricatedSelection;
	StringBuffer mInsertionString = new StringBuffer();
	
	TextSaveChange() {
		reset();
		mType = SaveChangeTypes.TEXT_CHANGE;
	}
	
	boolean isEmpty() {
		boolean result = super.isEmpty();
		if (result && (mInsertionString.length() > 0 || mCurrentChangeDelCount > 0)) {
			result = false;
		}
		return result;
	}
	
	void setFabricatedSelection(boolean fabricatedSelection) {
		mFabricatedSelection = fabricatedSelection;
	}
	
	int getInsertionCount() {
		return mInsertionString.length();
	}
	
	int getDeletionCount() {
		return mCurrentChangeDelCount;
	}
	
	void reset() {
		super.reset();
		mCurrentChangeDelCount = 0;
		if (null != mInsertionString) {
			mInsertionString.setLength(0);
		}
	}
	
	/**
	 * @return the base item length plus the length of the insertion text (2 bytes/char). 
	 */
	int getLength() {
		int length = super.getLength();
		// Each inserted char is stored as two bytes, so 3 chars add 6 to the base length.
		return length + (mInsertionString.length() << 1);	
	}
	
	int getUpdatedChangeOffset() {
	    // Example: end 10, 3 chars inserted, 1 deleted gives 12.
	    return mSelectionEnd + mInsertionString.length() - mCurrentChangeDelCount;
	}

	void addText(int domain, int charOffset, char []textToAdd) {
		// A start of -1 means the change has no anchor yet. The first add or remove fixes the
		// offsets and domain, and later calls keep them.
		if (-1 == mSelectionStart) {
			mSelectionStart = charOffset;
			mSelectionEnd = charOffset;
			mDomain = domain;
		}
		mInsertionString.append(textToAdd);
	}
	
	void removeText(int domain, int start, int end) {
		int charsToRemove = end - start;
		if (-1 == mSelectionStart) {
			mDomain = domain;
			mSelectionStart = start;
			mSelectionEnd = end;
		}
		for (int i = 0; i < charsToRemove; i++) {
			// Removal eats the pending insertion from its end first. Example: "abc" inserted and
			// then 5 removed leaves no insertion and a delete count of 2.
			if (mInsertionString.length() > 0) {
				mInsertionString.deleteCharAt(mInsertionString.length()-1);
			} else {
				mCurrentChangeDelCount++;
			}
		}
	}
	
	int serializeOut(DataBuffer buffer) {
		int currentPos = super.serializeOut(buffer);
		
		// Write the deletion value, then the inserted text itself.
		buffer.writeInt(mFabricatedSelection ? mCurrentChangeDelCount :
			(mSelectionStart - (mSelectionEnd - mCurrentChangeDelCount)));
		// The deletion value written above is a 4-byte int.
		currentPos += 4;
		String charString = mInsertionString.toString();
		buffer.writeChars(charString);
		currentPos += (charString.length() << 1);
		return currentPos;
	}
	
	int getAdjustedSelectionStart() {
		return mSelectionEnd - mCurrentChangeDelCount;	
	}
}
