/*
 * Records one bookmark edit (delete, insert or rename) as a save change and writes it to a
 * DataBuffer after the fields the parent class writes. After reset(), callers pick the operation
 * with one of the three setter methods, and getLength() uses the same size formula as
 * serializeOut().
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

class BookmarkSaveChange extends SaveChange {

	public static final byte DELETE_BOOKMARK = 0;
	public static final byte INSERT_BOOKMARK = 1;
	public static final byte RENAME_BOOKMARK = 2;
	
	/**
	 * After reset() this is -1, meaning no operation has been chosen yet; only a rename sets
	 * mName2.
	 */
	byte mOperation;
	String mName1, mName2;
		
	void reset() {
		super.reset();
		mOperation = (byte)-1;
		mName1 = mName2 = null;
		mType = SaveChangeTypes.BOOKMARK_CHANGE;
	}
	
	void deleteBookmark(String name) {
		mOperation = DELETE_BOOKMARK;
		mName1 = name;
		mSelectionStart = mSelectionEnd = -1;
	}
	
	void insertBookmark(String name, int start, int end) {
		mOperation = INSERT_BOOKMARK;
		mName1 = name;
		mSelectionStart = start;
		mSelectionEnd = end;
	}
	
	void renameBookmark(String oldName, String newName) {
		mOperation = RENAME_BOOKMARK;
		mName1 = oldName;
		mName2 = newName;
		mSelectionStart = mSelectionEnd = 0;
	}
	
	/**
	 * Each non-null name costs 4 bytes for its int length plus 2 per char, plus 1 byte for the
	 * operation. Deleting "abc" gives 1 + 3*2 + 4 = 11 bytes beyond the parent's length.
	 */
	int getLength() {
		return super.getLength() + 1 + 
			((mName1 != null) ? mName1.length() * 2 + 4 : 0) + 
			((mName2 != null) ? mName2.length() * 2 + 4 : 0);
	}
	
	int serializeOut(DataBuffer dataBuffer) {
		int length = super.serializeOut(dataBuffer);
		
		dataBuffer.writeByte(mOperation);

		if (mName1 != null) {
			dataBuffer.writeInt(mName1.length());
			dataBuffer.writeChars(mName1);
		}

		if (mName2 != null) {
			dataBuffer.writeInt(mName2.length());
			dataBuffer.writeChars(mName2);
		}

		length += 1 + 
			((mName1 != null) ? mName1.length() * 2 + 4 : 0) + 
			((mName2 != null) ? mName2.length() * 2 + 4 : 0);
		
		return length;		
	}
	
}
