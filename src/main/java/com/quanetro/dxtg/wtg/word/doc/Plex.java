package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

//==============================================================================
// Represents a Plex structure, which is a sorted list of CP offsets and a
// corresponding data item at each offset.  The offsets represent the beginnings
// of ranges of characters in the document text stream (see "Character Positions"
// in the Word file format documentation for details).
// 
// The data in each plex is of a fixed size.
//==============================================================================
public class Plex
{
	/**
	 * Layout rule kept by every method: n entries use n + 1 offsets, the last one closing the
	 * final entry, and n * mDataSize data bytes, with entry i at byte i * mDataSize.
	 */
	protected DataBuffer mData;			// contains data items (flattened to a byte array)
	protected IntVector mOffsets;		// character positions for each entry
	protected Fib mFib;					// pointer to high-level file control info

	protected int mType;				// identifies the type of plex
	protected int mDataSize;			// size of data in bytes, for each entry

	//==========================================================================
	// Constructor
	//==========================================================================
	public Plex(Fib fib, int dataType, int dataSize) throws EOFException
	{
		mFib = fib;
		mType = dataType;
		mDataSize = dataSize;
	}

	//==========================================================================
	// load
	//==========================================================================
	public void load(DataBuffer parseData) throws EOFException
	{
		// The stream holds numEntries + 1 four-byte offsets followed by numEntries data items, so
		// length = 4 + numEntries * (mDataSize + 4). Example: mDataSize 2 and 22 bytes give (22 -
		// 4) / 6 = 3 entries. Trailing bytes that do not make a whole entry are ignored.
		int numEntries = (parseData.getLength() - 4) / (mDataSize + 4);

		mOffsets = new IntVector(numEntries + 1);
		mData = new DataBuffer(mDataSize * numEntries, false);

		// Read and cache the data
		mOffsets.setSize(numEntries + 1);
		int[] offsetArray = mOffsets.getArray();
		parseData.setPosition(0);
		for (int i = 0; i <= numEntries; i++)
		{
			offsetArray [i] = parseData.readInt();
		}
		// After the offset loop the buffer position sits at the first data item, so the data is
		// copied from there.
		mData.write(parseData.getArray(), parseData.getArrayPosition(),
			mDataSize * numEntries);
	}

	//==========================================================================
	// finalizeThis
	//==========================================================================
	public void finalizeThis() throws EOFException
	{
		// Update the length
		if (mData != null)
		{
			// This is the same size save writes: four bytes per offset plus the data. Example: 4
			// offsets and 3 two-byte items give 16 + 6 = 22.
			mFib.setDataLength(mType, (mOffsets.size() << 2) + mData.getLength());
		}
		else
		{
			// A cleared or never loaded plex is recorded with length 0.
			mFib.setDataLength(mType, 0);
		}
	}

	//==========================================================================
	// create
	//==========================================================================
	public void create()
	{
		// Starts a plex with no data bytes and only the closing offset(s) chosen per type below.
		// Type 5 gets two offsets; the others get one.
		mOffsets = new IntVector(1);
		mData = new DataBuffer(false);
		
		// Load the appropriate range into the character positions vector
		switch (mType)
		{
			case 4:
				mOffsets.addElement(mFib.getDocumentTextCount() + 1);
				break;
			case 5:
				mOffsets.addElement(0);
				mOffsets.addElement(mFib.getDomainTextCount(Fib.COMMENT_DOMAIN) + 2);
				break;
			case 16:
				// If there are subdocuments, the field entry covers all of
				// the text in the text stream; otherwise it covers the main
				// domain text.
				int fieldPlcTextCount;
				if (mFib.hasSubDocuments())
					fieldPlcTextCount = mFib.getDocumentTextCount() + 1;
				else
					fieldPlcTextCount = mFib.getDomainTextCount(Fib.MAIN_DOMAIN);

				mOffsets.addElement(fieldPlcTextCount);
				break;
			case 18:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN) + 2);
				break;
			case 19:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.COMMENT_DOMAIN) + 2);
				break;
			case 22:
			case 23:
			case 176:
			case 177:
				mOffsets.addElement(mFib.getDocumentTextCount() + 2);
				break;
			case 42:
			case 43:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.MAIN_DOMAIN) + 2);
				break;
			case 48:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN) + 2);
				break;
			case 57:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN) + 2);
				break;				
		}

		// The Fib entry is added only when no length is recorded yet. The nonzero length marks it
		// present so a repeated create does not add it again, and finalizeThis later stores the
		// real size.
		if (mFib.getDataLength(mType) == 0)
			mFib.addDataEntry(mType);
		mFib.setDataLength(mType, 1);
	}

	//==========================================================================
	// save
	//==========================================================================
	public void save(DataBuffer saveData)
	{
		// Nothing is written for a plex that was never loaded or created, or that has been
		// cleared.
		if (mOffsets == null || mData == null)
			return;

		// Write PlexOffsets
		int numEntries = mOffsets.size() - 1;
		// Offsets come first, then data, which is the same layout load reads back.
		int[] offsets = mOffsets.getArray();
		for (int i = 0; i <= numEntries; i++)
			saveData.writeInt(offsets [i]);
			
		// Write PlexData
		saveData.write(mData.getArray(), mData.getArrayStart(), mData.getLength());
	}

	//==========================================================================
	// translatePlex
	//==========================================================================
	public void translatePlex(WordToGoFile file) throws EOFException
	{
		IntVector translatedOffsets = null;
		int offsetDelta = 0;
		int relativeDomain = 0;

		if (mOffsets != null)
		{
			int numEntries = mOffsets.size();

			// Determine the translated offsets and relative domain
			switch (mType)
			{
				// Reference types (the cases that decrement numEntries) copy only their entry
				// positions, without the closing offset. Text types copy every offset.
				case 2:
				case 166:
					translatedOffsets = file.mFootnoteRefOffsets;
					relativeDomain = 0;
					numEntries--;
					break;
				case 3:
				case 167:
					translatedOffsets = file.mFootnoteTextOffsets;
					relativeDomain = 1;
					break;
				case 4:
				case 170:
					translatedOffsets = file.mCommentRefOffsets;
					relativeDomain = 0;
					numEntries--;
					break;
				case 5:
				case 171:
					translatedOffsets = file.mCommentTextOffsets;
					relativeDomain = 3;
					break;
				case 46:
				case 168:
					translatedOffsets = file.mEndnoteRefOffsets;
					relativeDomain = 0;
					numEntries--;
					break;
				case 47:
				case 169:
					translatedOffsets = file.mEndnoteTextOffsets;
					relativeDomain = 4;
					break;
				case 56:
				case 175:
					translatedOffsets = file.mTextboxTextOffsets;
					relativeDomain = 5;
					break;
				case 174:
					translatedOffsets = file.mTextboxRefOffsets;
					relativeDomain = 0;
					numEntries--;
					break;
			}

			// Compute the offset delta (sum of all preceding domain text counts)
			for (int i = 0; i < relativeDomain; i++)
				offsetDelta += mFib.getTranslatedDomainTextCount(i);

			// Actually copy and translate the offsets
			int[] sourceOffsets = mOffsets.getArray();
			// offsetDelta is the sum of translated text counts of the domains before
			// relativeDomain; for example, relativeDomain 3 adds domains 0, 1 and 2. The
			// destination vector is resized and overwritten, not appended to.
			translatedOffsets.setSize(numEntries);
			int[] destOffsets = translatedOffsets.getArray();
			for (int i = 0; i < numEntries; i++)
				destOffsets[i] = sourceOffsets [i] + offsetDelta;
		}
	}

	//==========================================================================
	// getEntryCount
	//==========================================================================
	public int getEntryCount()
	{
		// return size = offsets.size - 1
		return (mOffsets == null || mOffsets.isEmpty()) ? 0 : mOffsets.size() - 1;
	}

	//==========================================================================
	// getData
	//==========================================================================
	protected void getData(int index, Object data) throws EOFException
	{
		// The stride is hard-coded per type rather than taken from mDataSize, so it must match the
		// record size: 2, 4, 26 (five ints, a short, an int), 22 and 12 bytes. Types without a
		// case leave data untouched.
		switch (mType)
		{
			case 16:
			case 18:
			case 19:
			case 48:
			case 57:
			{
				wdFLD fieldData = (wdFLD)data;
				mData.setPosition(index * 2);
				fieldData.ch = mData.readByte();
				fieldData.variant = mData.readByte();
				break;
			}
			case 22:
			case 42:
			case 176:
			{
				WdBKF bookmarkData = (WdBKF)data;
				mData.setPosition(index * 4);
				bookmarkData.ibkl = mData.readShort();
				bookmarkData.itcFirst = mData.readShort();
				break;
			}
			case 40:
			case 41:
			{
				WdSPA spaData = (WdSPA)data;
				mData.setPosition(index * 26);
				spaData.spid = mData.readInt();
				spaData.xaLeft = mData.readInt();
				spaData.yaTop = mData.readInt();
				spaData.xaRight = mData.readInt();
				spaData.yaBottom = mData.readInt();
				spaData.flags = mData.readShort();
				spaData.cTxbx = mData.readInt();
				break;
			}
			case 56:
			case 58:
			case 174:
			case 175:
			{
				WdTXBXS textboxTextData = (WdTXBXS)data;
				mData.setPosition(index * 22);
				textboxTextData.cTxbx = mData.readInt();
				textboxTextData.cReusable = mData.readInt();
				textboxTextData.fReusable = mData.readShort();
				textboxTextData.reserved = mData.readInt();
				textboxTextData.lid = mData.readInt();
				textboxTextData.txidUndo = mData.readInt();
				break;
			}
			case 88:
			case 164:
			{
				WdDVZLVC lvcData = (WdDVZLVC)data;
				mData.setPosition(index * 12);
				lvcData.flags = mData.readShort();
				lvcData.autoNumberLevel = mData.readByte();
				lvcData.tableLevel = mData.readByte();
				lvcData.autoNumberListIndex = mData.readInt();
				lvcData.autoNumberOverrideIndex = mData.readShort();
				lvcData.formatIndex = mData.readShort();
				break;
			}
		}
	}

	//==========================================================================
	// setData
	//==========================================================================
	protected void setData(int index, Object data) throws EOFException
	{
		// Uses the same hard-coded strides as getData, plus 30 bytes for the comment reference
		// record (ten chars, three shorts, an int). Unlisted types write nothing.
		switch (mType)
		{
			case 4:
			case 170:
			{
				WdATRD commentRefData = (WdATRD)data;
				mData.setPosition(index * 30);
				for (int i = 0; i < 10; i++)
					mData.writeChar(commentRefData.xstUsrInitl [i]);
				mData.writeShort(commentRefData.ibst);
				mData.writeShort(commentRefData.ak);
				mData.writeShort(commentRefData.grfbmc);
				mData.writeInt(commentRefData.lTagBkmk);
				break;
			}
			case 16:
			case 18:
			case 19:
			case 48:
			case 57:
			{
				wdFLD fieldData = (wdFLD)data;
				mData.setPosition(index * 2);
				mData.writeByte(fieldData.ch);
				mData.writeByte(fieldData.variant);
				break;
			}
			case 22:
			case 42:
			case 176:
			{
				WdBKF bookmarkData = (WdBKF)data;
				mData.setPosition(index * 4);
				mData.writeShort(bookmarkData.ibkl);
				mData.writeShort(bookmarkData.itcFirst);
				break;
			}
			case 56:
			case 58:
			case 174:
			case 175:
			{
				WdTXBXS textboxTextData = (WdTXBXS)data;
				mData.setPosition(index * 22);
				mData.writeInt(textboxTextData.cTxbx);
				mData.writeInt(textboxTextData.cReusable);
				mData.writeShort(textboxTextData.fReusable);
				mData.writeInt(textboxTextData.reserved);
				mData.writeInt(textboxTextData.lid);
				mData.writeInt(textboxTextData.txidUndo);
				break;
			}

			case 88:
			case 164:
			{
				WdDVZLVC lvcData = (WdDVZLVC)data;
				mData.setPosition(index * 12);
				mData.writeShort(lvcData.flags);
				mData.writeByte(lvcData.autoNumberLevel);
				mData.writeByte(lvcData.tableLevel);
				mData.writeInt(lvcData.autoNumberListIndex);
				mData.writeShort(lvcData.autoNumberOverrideIndex);
				mData.writeShort(lvcData.formatIndex);
				break;
			}
		}
	}

	//==========================================================================
	// clear
	//==========================================================================
	protected void clear()
	{
		// Both fields become null together, so save writes nothing, finalizeThis records length 0
		// and getEntryCount returns 0.
		if (mOffsets != null)
		{
			mOffsets.removeAllElements();
			mData.setLength(0);
			mOffsets = null;
			mData = null;
		}
	}

	//==========================================================================
	// verifyDataIntegrity
	//==========================================================================
	public void verifyDataIntegrity() throws EOFException
	{
		if (mOffsets == null)
			return;							// this is OK -- not every file has a Plex of every type
			
		int numEntries = mOffsets.size() - 1;
		int [] offsetArray = mOffsets.getArray();
		// Offsets must be non-decreasing, and equal neighbours are allowed only for the types
		// listed below. Starting at -1 lets a first offset of 0 pass.
		int prevOffset = -1;
		boolean allowDuplicatedOffsets = false;
		
		// There are certain types of Plex's that can contain duplicated
		// offsets (two or more entries with the same offset value).
		switch (mType)
		{
			case 11:
			case 22:
			case 23:
			case 42:
			case 43:
			case 55:
			case 90:
			case 172:
			case 173:
				allowDuplicatedOffsets = true;
				break;
		}
		
		// Check Plex offset range(s) for proper ordering and sizing, as well
		// size of the associated data array
		for (int i = 0; i <= numEntries; i++)
		{
			if (offsetArray[i] <= prevOffset)
			{
				// Only assert if the current offset is smaller than the previous
				// one, or if it is equal and such duplication is not supposed to
				// occur.
				if (!allowDuplicatedOffsets && offsetArray[i] == prevOffset)
					Debug.debug_assert(false, this, "Unexpected duplicate plex offset in verifyDataIntegrity()");
				if (offsetArray[i] < prevOffset)
					Debug.debug_assert(false, this, "Plex offset out of order in verifyDataIntegrity()");
			}
			prevOffset = offsetArray[i];
		}
		// With a single offset (no entries) there must be no data bytes; otherwise there must be
		// exactly mDataSize bytes per entry.
		if (numEntries > 0)
		{
			if (mData.getLength() != mDataSize * numEntries)
				Debug.debug_assert(false, this, "Plex data length is incorrect in verifyDataIntegrity()");
		}
		else
		{
			if (mData.getLength() != 0)
				Debug.debug_assert(false, this, "Plex data exists when it shouldn't in verifyDataIntegrity()");
		}
	}
}
