/*
 * Holds one undo record and stores it in, or loads it from, an UndoFileInfo through a single
 * static buffer that all instances share. serializeOut writes a type byte and an index int, then
 * only the offsets and data arrays that the change type uses. serializeIn reads the same fields in
 * the same order. mDataSize is never written, so it must be set before serializeIn, or no data
 * bytes are read.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;

class PlexUndoChange
{
	/**
	 * Type codes, written to the stream as one byte each.
	 */
	static final int UNKNOWN_CHANGE			= 0;
	static final int INSERT_CHANGE          = 1;
	static final int DELETE_CHANGE          = 2;
	static final int DATA_CHANGE            = 3;
	static final int DATA_FROM_INSERT_CHANGE= 4;
	static final int OFFSET_CHANGE          = 5;
	static final int ADJUST_OFFSET_CHANGE   = 6;
	
	int mType;
	int mIndex;
	
	/**
	 * Byte count for each data array that is present; zero or less means no data is copied or
	 * serialized.
	 */
	int mDataSize;
	
	// Offsets are only serialized for the change types that use them:
	//		mOldCharOffset for offset changes,
	//		mNewCharOffset for insert, delete, offset and adjust offset changes.
	// Data is only serialized when mDataSize is positive:
	//		mOldData for data and data from insert changes,
	//		mNewData for insert, delete, data and data from insert changes.
	
	int mNewCharOffset;
	int mOldCharOffset;
	
	byte[] mNewData;
	byte[] mOldData;
	
	/**
	 * Each serialize call refills this buffer before use, since every record passes through it.
	 */
	static DataBuffer mChangeBuffer = new DataBuffer();
	
	PlexUndoChange()
	{
		mIndex 			= 	-1;
		mNewCharOffset	=	-1;
		mOldCharOffset	=	-1;
		mNewData		=	null;
		mOldData		=	null;
	}
	
	/**
	 * Restores the state of a new instance; mType 0 is UNKNOWN_CHANGE.
	 */
	void reset()
	{
		mDataSize = 0;
		mType = UNKNOWN_CHANGE;
		mIndex = -1;
		mNewCharOffset = -1;
		mOldCharOffset	= -1;
		mNewData = null;
		mOldData = null;
	}
	
	void serializeOut(UndoFileInfo ufi)
	{
		// Clearing the buffer keeps the previous record's bytes from being written again.
		mChangeBuffer.setLength(0);
		mChangeBuffer.writeByte(mType);
		mChangeBuffer.writeInt(mIndex);
		
		if ( OFFSET_CHANGE == mType )
			mChangeBuffer.writeInt(mOldCharOffset);
		if ( INSERT_CHANGE == mType 
			 || DELETE_CHANGE == mType
			 || OFFSET_CHANGE == mType
			 || ADJUST_OFFSET_CHANGE == mType )
			mChangeBuffer.writeInt(mNewCharOffset);
		
		// Example: a DATA_CHANGE with mDataSize 8 writes 1 + 4 + 8 + 8 = 21 bytes.
		if (mDataSize > 0)
		{
			if ( DATA_CHANGE == mType || DATA_FROM_INSERT_CHANGE == mType )
				mChangeBuffer.write(mOldData, 0, mDataSize);
			if ( INSERT_CHANGE == mType 
				 || DELETE_CHANGE == mType 
				 || DATA_CHANGE == mType
				 || DATA_FROM_INSERT_CHANGE == mType )
				mChangeBuffer.write(mNewData, 0, mDataSize);
		}
		
		ufi.writeToFile(mChangeBuffer);
	}
	
	void serializeIn(UndoFileInfo ufi)
		throws EOFException
	{
		// type byte followed by the index int
		ufi.readFromFile(mChangeBuffer, 5, true);
		// The 5 bytes read above are the 1-byte type and the 4-byte index.
		mType = mChangeBuffer.readByte();
		mIndex = mChangeBuffer.readInt();
		
		if ( OFFSET_CHANGE == mType )
		{
			ufi.readFromFile(mChangeBuffer, 4, true);
			mOldCharOffset = mChangeBuffer.readInt();
		}
		if ( INSERT_CHANGE == mType 
			 || DELETE_CHANGE == mType
			 || OFFSET_CHANGE == mType
			 || ADJUST_OFFSET_CHANGE == mType )
		{
			ufi.readFromFile(mChangeBuffer, 4, true);
			mNewCharOffset = mChangeBuffer.readInt();
		}
		
		if (mDataSize > 0)
		{
			if ( DATA_CHANGE == mType || DATA_FROM_INSERT_CHANGE == mType )
			{
				// An existing array is reused, so it must already hold at least mDataSize bytes.
				if (mOldData == null)
					mOldData = new byte[mDataSize];
				ufi.readFromFile(mChangeBuffer, mDataSize, true);
				mChangeBuffer.read(mOldData, 0, mDataSize);
			}
			if ( INSERT_CHANGE == mType 
				 || DELETE_CHANGE == mType 
				 || DATA_CHANGE == mType
				 || DATA_FROM_INSERT_CHANGE == mType )
			{
				if (mNewData == null)
					mNewData = new byte[mDataSize];
				ufi.readFromFile(mChangeBuffer, mDataSize, true);
				mChangeBuffer.read(mNewData, 0, mDataSize);
			}
		}
	}
	
	/**
	 * Copies the first mDataSize bytes, so newData must be at least that long.
	 */
	void setNewData(byte[] newData) 
	{
		if(mDataSize>0) {
			if(mNewData == null) {
				mNewData = new byte[mDataSize];
			}
			System.arraycopy(newData, 0, mNewData, 0, mDataSize);
		}
	}
	
	void setOldData(byte[] oldData) 
	{
		if(mDataSize>0) {
			if(mOldData == null) {
				mOldData = new byte[mDataSize];
			}
			System.arraycopy(oldData, 0, mOldData, 0, mDataSize);
		}
	}
}
