/*
 * Reads and writes a bookmark name table whose entries are length-prefixed strings, each followed
 * by mExtraDataLength bytes. translateNames copies every name into the file's supported or
 * unsupported list, indexOf finds a name by comparing raw bytes, and insertName encodes a name the
 * same way the table stores it.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

class SttbfBkmk extends Sttbf
	{
	/**
	 * Scratch buffer reused by insertName and cleared on each call.
	 */
	private DataBuffer	mTempName;


	SttbfBkmk(Fib fib, int dataType)
		{
		super(fib, dataType);

		mTempName = new DataBuffer(false);
		}


	void translateNames(WordToGoFile file, IntVector indexMap) throws EOFException
		{
		StringBuffer nameBuffer = new StringBuffer();
		int entryLen;

		if (mData == null || indexMap == null)
			return;

		// The first entry starts after a 6-byte header in wide-string tables and after 4 bytes
		// otherwise.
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

			mData.skipBytes(mExtraDataLength);

			// An indexMap value of -1 marks a bookmark as unsupported. Its name still goes into a
			// list, so the order of names is kept.
			if (indexMap.elementAt(i) != -1)
				{
				file.mBookmarkNames.addElement(nameBuffer.toString());
				}
			else
				{
				file.mUnsupportedBookmarkNames.addElement(nameBuffer.toString());
				}
			}
		}

	public int indexOf(String string) throws EOFException
		{
		byte[] stringBytes;
		int entryLen;
		int pos;
		int strlen;

		if (mHasWideStrings)
			{
			try
				{
				// Stored wide strings are little-endian
				stringBytes = string.getBytes("UTF-16BE");
				for (int i = 0; i < stringBytes.length; i += 2)
					{
					byte temp = stringBytes[i];
					stringBytes[i] = stringBytes[i+1];
					stringBytes[i+1] = temp;
					}
				}
			catch (Throwable e)
				{
				// If encoding fails, the empty array can match only an entry of length zero.
				stringBytes = new byte[0];
				}
			mData.setPosition(6);
			}
		else
			{
			try
				{
				stringBytes = string.getBytes("US-ASCII");
				}
			catch (Throwable e)
				{
				stringBytes = new byte[0];
				}
			mData.setPosition(4);
			}

		strlen = stringBytes.length;
		for (int i = 0; i < mCount; i++)
			{
			if (mHasWideStrings)
				{
				entryLen = mData.readUnsignedShort();
				// The wide length counts characters, so it is doubled to bytes: a 3-character name
				// occupies 6 bytes.
				entryLen <<= 1;
				}
			else
				entryLen = mData.readUnsignedByte();
			// The start of the string is saved before skipping past it and its extra data, so the
			// next loop pass begins at the following entry while the comparison still reads this
			// one.
			pos = mData.getPosition();
			mData.skipBytes(mExtraDataLength + entryLen);
			// The length check comes first, so bytes are compared only for entries of matching
			// size. The first match wins.
			if (strlen == entryLen && Arrays.equals(mData.getArray(), pos, stringBytes, 0, entryLen))
				return i;
			}

		return -1;
		}

	void insertName(int index, String name) throws EOFException
		{
		mTempName.setLength(0);
		if (mHasWideStrings)
			mTempName.writeChars(name);
		else
			{
			try
				{
				byte[] bytes = name.getBytes("US-ASCII");
				mTempName.write(bytes);
				}
			catch (Throwable e)
				{
				// Falls back to two-byte characters if ASCII encoding throws.
				mTempName.writeChars(name);
				}
			}
		insertEntry(index, mTempName);
		}
	}
