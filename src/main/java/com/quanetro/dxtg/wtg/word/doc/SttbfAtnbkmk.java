/*
 * Keeps a table of 12-byte entries whose middle int is an ID. load scans every entry to track the
 * largest ID, insertComment adds an entry carrying the next ID, and getID reads an entry's ID
 * back.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

class SttbfAtnbkmk extends Sttbf
	{
	/**
	 * Starts at 1 and only grows. If the stored IDs are 3 and 7, load leaves 7 and the next
	 * insertComment returns 8.
	 */
	public int mMaxlTagBkmk = 1;


	SttbfAtnbkmk(Fib fib)
		{
		super(fib, Fib.STTBF_ATN_BKMK);
		}


	@Override
	void load(DataBuffer parseData) throws EOFException
		{
		super.load(parseData);

		mData.setPosition(6);
		for (int i = 0; i < mCount; i++)
			{
			mData.skipBytes(4);

			int id = mData.readInt();
			mMaxlTagBkmk = (mMaxlTagBkmk > id) ? mMaxlTagBkmk : id;

			mData.skipBytes(4);
			}
		}

	int insertComment(int index)
		{
		int pos = (mHasWideStrings ? 6 : 4) + (index * 12);

		// The count is raised first, so the new entry is the last one exactly when index equals
		// the old count; that case writes at the end without shifting anything.
		setCount(mCount + 1);

		if (index != mCount - 1)
			MemUtils.bufferInsert(mData, pos, 12);

		mData.setPosition(pos);

		mData.writeShort(0);
		mData.writeShort(256);
		mMaxlTagBkmk++;
		mData.writeInt(mMaxlTagBkmk);
		mData.writeInt(-1);

		return mMaxlTagBkmk;
		}
	int getID(int index) throws EOFException
		{
		// Relies on findEntry leaving the buffer at the start of the entry.
		findEntry(index);
		mData.readUnsignedShort();
		mData.skipBytes(2);
		return mData.readInt();
		}
	}
