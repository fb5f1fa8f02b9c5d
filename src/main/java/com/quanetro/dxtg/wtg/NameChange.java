package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;

/**
 * Undo class for recording insert, delete and rename changes to custom document properties.
 */

class NameChange {
	//change types
	final static int UNKNOWN_CHANGE = 0;
	final static int INSERT_CHANGE = 1;
	final static int DELETE_CHANGE = 2;
	final static int RENAME_CHANGE = 3;

	//fields
	int mType = UNKNOWN_CHANGE;	//change type
	int mIndex;					//index of change
	StringBuffer mDeletedName = new StringBuffer();		//name before change
	StringBuffer mInsertedName = new StringBuffer();	//name after change

	private DataBuffer mChangeBuffer;

	/**
	 * constructor
	 */
	NameChange() {
		mChangeBuffer = new DataBuffer();
	}

	/**
	 * Clears member variables of the object to enable it to be reused in memory.
	 */
	void clearCurrentChange() {
		mType = UNKNOWN_CHANGE;
		mIndex = 0;
		mDeletedName.setLength(0);
		mInsertedName.setLength(0);
	}

	/**
	 * Record layout: type byte, index int, then for delete and rename the deleted name, then for
	 * insert and rename the inserted name. Each name is an int char count followed by the chars.
	 * serializeIn must read in this same order.
	 */
	void serializeOut(UndoFileInfo fileInfo) {
		mChangeBuffer.setLength(0);			//re-init the change buffer to 0
		int size;							    //size of name strings

		//write members
		mChangeBuffer.writeByte(mType);
		mChangeBuffer.writeInt(mIndex);

		//if the name was deleted(rename & delete)
		if (RENAME_CHANGE == mType || DELETE_CHANGE == mType) {
			//write int length, then data, if there are any chars
			size = mDeletedName.length();
			mChangeBuffer.writeInt(size);
			// An empty name writes only its zero count.
			if (size > 0) {
				mChangeBuffer.writeChars(mDeletedName.toString());
			}
		}
		//if the name was inserted (rename & insert)
		if (RENAME_CHANGE == mType || INSERT_CHANGE == mType) {
			//write int length, then data, if there are any chars
			size = mInsertedName.length();
			mChangeBuffer.writeInt(size);
			if (size > 0) {
				mChangeBuffer.writeChars(mInsertedName.toString());
			}
		}

		//flush to disk
		fileInfo.writeToFile(mChangeBuffer);
	}

	void serializeIn(UndoFileInfo fileInfo) throws EOFException {
		// 5 bytes: the type byte plus the index int.
		fileInfo.readFromFile(mChangeBuffer, 5, true);
		int size;
		int numBytes;
		char tmpChar;

		//read in members
		mType = mChangeBuffer.readByte();
		mIndex = mChangeBuffer.readInt();

		//if the name was deleted, read it in
		if (RENAME_CHANGE == mType || DELETE_CHANGE == mType) {
			fileInfo.readFromFile(mChangeBuffer, 4, true);
			size = mChangeBuffer.readInt();
			// A zero count reads no chars and leaves the buffer's previous contents as they were.
			if (size > 0) {
				// Two bytes per char, matching writeChars on the way out.
				numBytes = size * 2;
				fileInfo.readFromFile(mChangeBuffer, numBytes, true);
				//set length of mDeletedName to number of chars being read in, so the
				//chars are not appended onto old chars
				mDeletedName.setLength(size);
				//read in each char to string
				for (int i = 0; i < size; i++) {
					tmpChar = mChangeBuffer.readChar();
					mDeletedName.setCharAt(i, tmpChar);
				}
			}
		}
		//if the name was inserted, read it in
		if (RENAME_CHANGE == mType || INSERT_CHANGE == mType) {
			fileInfo.readFromFile(mChangeBuffer, 4, true);
			size = mChangeBuffer.readInt();
			if (size > 0) {
				numBytes = size * 2;
				fileInfo.readFromFile(mChangeBuffer, numBytes, true);
				//set length of mInsertedName to number of chars being read in, so
				//the chars are not appended onto old chars
				mInsertedName.setLength(size);
				//read in each char to string
				for (int i = 0; i < size; i++) {
					tmpChar = mChangeBuffer.readChar();
					mInsertedName.setCharAt(i, tmpChar);
				}
			}
		}
	}
}
