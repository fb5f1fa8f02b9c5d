/*
 * Walks every length-prefixed revision-mark name in the table, skips each entry's extra data, and
 * hands each name to DataUtils.addAuthor for the file.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

class SttbfRMark extends Sttbf
	{
	SttbfRMark(Fib fib, int dataType)
		{
		super(fib, dataType);
		}


	void translateNames(WordToGoFile file) throws EOFException
		{
		StringBuffer nameBuffer = new StringBuffer();
		int entryLen;

		if (mData == null)
			return;

		if (mHasWideStrings)
			mData.setPosition(6);
		else
			mData.setPosition(4);

		for (int i = 0; i < mCount; i++)
			{
			nameBuffer.setLength(0);
			if (mHasWideStrings)
				{
				entryLen = mData.readUnsignedShort();
				for (int j = 0; j < entryLen; j++)
					{
					nameBuffer.append(mData.readChar());
					}
				}
			else
				{
				entryLen = mData.readUnsignedByte();
				for (int j = 0; j < entryLen; j++)
					{
					nameBuffer.append((char) mData.readUnsignedByte());
					}
				}

			// Keeps the read position aligned on the next entry's length prefix.
			mData.skipBytes(mExtraDataLength);

			DataUtils.addAuthor(file, nameBuffer.toString());
			}
		}
	}
