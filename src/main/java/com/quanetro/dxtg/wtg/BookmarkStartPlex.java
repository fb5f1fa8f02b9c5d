package com.quanetro.dxtg.wtg;

import java.io.EOFException;

/**
 * Contains logic specific to Bookmark plex, 
 * for reading/manipulating bookmark end indexes (records are shorts). 
 */
class BookmarkStartPlex extends BookmarkPlex {

	int getBookmarkEndIndex(int index) {
		
		// Records are shorts, so record i starts at byte i * 2.
		int position = index * 2;
		try {
			super.mData.setPosition(position);
			return mData.readShort();
		}
		catch (EOFException e) {
			throw new WordToGoException(e);
		}		
	}
	

	void setBookmarkEndIndex(int index, int endIndex, boolean forInsert) {
		
		// Save state to undo
		int position = index * 2;
		// Before and after images of the one record are taken around the write so the change can
		// be undone and redone.
		copyDataToArray(index, mReadBuffer1);

		// Make change
		super.mData.setPosition(position);
		mData.writeShort(endIndex);

		// Save state to redo
		copyDataToArray(index, mReadBuffer2);

		addDataChange(index, mReadBuffer1, mReadBuffer2, forInsert);
	}
	
}
