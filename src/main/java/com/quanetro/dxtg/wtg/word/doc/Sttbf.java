package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

//------------------
// STTBF
class Sttbf
{
	/**
	 * Raw string table in mData. Header: optional marker, entry count, extra length. Each entry is
	 * a length prefix, the text, then mExtraDataLength extra bytes.
	 */
	protected int mType;
	protected DataBuffer mData = new DataBuffer(false);
	protected Fib mFib;
	protected int mCount;
	protected boolean mHasWideStrings;
	protected int mExtraDataLength;
	
	/**
	 * With the marker, text is UTF-16 with a 2-byte character-count prefix and a 6-byte header.
	 * Without it, the prefix is a 1-byte byte count and the header is 4 bytes.
	 */
	private static final int WIDE_STRING_MARKER = 0xffff;

	Sttbf(Fib fib, int dataType)
	{
		mFib = fib;
		mType = dataType;
	}

	//------------------------------------------------------------------------
	void load(DataBuffer parseData) throws EOFException
	{
		parseData.setPosition(0);
		// Copies the whole source from position 0.
		mData.write(parseData, parseData.getLength());
		parseHeader();
	}

	//------------------------------------------------------------------------
	void finalizeThis()
	{
		// Publishes the current size, which changes with every insert or remove.
		mFib.setDataLength(mType, mData.getLength());
	}

	//------------------------------------------------------------------------
	void save(DataBuffer saveData)
	{
		if (mData != null)
		{
			// Save our contents to the output buffer.
			saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
		}
	}

	//------------------------------------------------------------------------
	private void parseHeader() throws EOFException
	{
		mData.setPosition(0);

		// Get the number of entries.
		mCount = mData.readUnsignedShort();
		
		if (mCount == WIDE_STRING_MARKER)
		{
			mHasWideStrings = true;
			mCount = mData.readUnsignedShort();
		}

		// Read the length of the extra data.
		mExtraDataLength = mData.readUnsignedShort();
	}

	//------------------------------------------------------------------------
	public void create(boolean	supportWideStrings) throws EOFException
	{
		if (mData != null)
		{
			// Only create those sttbfs we think we can use in the future. :)
			switch (mType)
			{
			case Fib.STTBF_BKMK:
			case Fib.STTBF_ATN_BKMK:
			case Fib.STTBF_LIST_NAMES:
			case Fib.XML_BOOKMARK_STR_TABLE:
			case Fib.XML_COMMENT_STR_TABLE:
				mData.setPosition(0);
				// Set header: optional wide string marker, count and extra data length.
                if (supportWideStrings)
                {
                    mData.writeShort(WIDE_STRING_MARKER);
                }
				
				mData.writeShort(0);
				// Type 37 entries carry 10 extra bytes each; the others carry none.
				if (mType == Fib.STTBF_ATN_BKMK)
					mData.writeShort(10);
				else
					mData.writeShort(0);
				
				// Re-reading the header sets mHasWideStrings, which setCount needs to find the
				// count.
				parseHeader();
				setCount(0);
				mFib.addDataEntry(mType);
				mFib.setDataLength(mType, mData.getLength());
				
				break;
			default:
				break;
			}
		}
	}

	//------------------------------------------------------------------------
	void insertEntry(int index, DataBuffer entry) throws EOFException
	{
		int offset;
		int entryLen = entry.getLength();

		// Figure out what index to insert the entry in.
		if (index >= mCount)
			offset = mData.getLength();
		else
			offset = findEntry(index);

		// The caller's entry buffer gets its prefix inserted in place. The prefix excludes extra
		// data, e.g. 14 wide bytes with 4 extra give prefix 5 and 16 bytes total.
		if (!mHasWideStrings)
		{
			// Allocate room for the length.
			MemUtils.bufferInsert(entry, 0, 1);
			entry.setPosition(0);
			entry.writeByte(entryLen - mExtraDataLength);
			entryLen++;		
		}
		else
		{
			// Allocate room for the length.
			MemUtils.bufferInsert(entry, 0, 2);
			entry.setPosition(0);
			entry.writeShort((entryLen - mExtraDataLength)/2);
			entryLen += 2;		
		}

		insertEntryAtOffset(offset, entryLen, entry);
	}

	//------------------------------------------------------------------------
	void removeEntry(int index) throws EOFException
	{
		// Locate the offset to remove at.
		int offset = findEntry(index);
		if (offset != -1)
		{
			int entryLen;
			if (!mHasWideStrings)
			{
				// findEntry leaves the position on the entry's prefix. The size is prefix plus
				// text plus extra data.
				entryLen = mData.readUnsignedByte() + 1 + mExtraDataLength;	// include entry len.
			}
			else
			{
				entryLen = 2 + (mData.readUnsignedShort() << 1) + mExtraDataLength;
			}
			removeEntryAtOffset(offset, entryLen);
		}
	}

	//------------------------------------------------------------------------
	protected int findEntry(int index) throws EOFException
	{
		// Returns -1 when index is not below mCount. Otherwise it leaves mData positioned on that
		// entry.
		int pos = -1;
		if (!mHasWideStrings)
			mData.setPosition(4);
		else
			mData.setPosition(6);

		for (int i = 0; i < mCount; i++)
		{
			// Are we there yet?
			if (index == i)
			{
				// The item will go here.
				pos = mData.getPosition();
				break;
			}
			int entryLen;
			if (!mHasWideStrings)
			{
				// Now skip to the next text item.
				entryLen = mData.readUnsignedByte();
				mData.skipBytes(entryLen + mExtraDataLength);
			}
			else
			{
				// Now skip to the next text item.
				entryLen = mData.readUnsignedShort();
				mData.skipBytes((entryLen << 1) + mExtraDataLength);
			}
		}

		return pos;
	}

	//------------------------------------------------------------------------
	private void insertEntryAtOffset(int offset, int entryLen, DataBuffer entry)
	{
		MemUtils.bufferInsert(mData, offset, entryLen);
		entry.setPosition(0);				// otherwise buffer will append instead inject 
		mData.setPosition(offset);
		mData.write(entry, entryLen);

		// Increment our entries.
		setCount(mCount + 1);
	}

	//------------------------------------------------------------------------
	private void removeEntryAtOffset(int offset, int entryLen)
	{
		MemUtils.bufferRemove(mData, offset, entryLen);

		// Decrement our entries.
		setCount(mCount - 1);
	}

	//------------------------------------------------------------------------
	int getCount()
	{
		return mCount;
	}

	//------------------------------------------------------------------------
	protected void setCount(int newCount)
	{
		// The count follows the marker when there is one.
		int countPos = (!mHasWideStrings) ? 0 : 2;
		mData.setPosition(countPos);
		mData.writeShort(newCount);
		mCount = newCount;
	}

	//------------------------------------------------------------------------
	void clear()
	{
		if (mData != null)
		{
			// Removes the header too; mHasWideStrings and mExtraDataLength keep their values.
			mData.setLength(0);
			mCount = 0;
		}
	}
}
