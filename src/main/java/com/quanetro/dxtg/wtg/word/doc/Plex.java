/*
 * Holds one Word plex in memory: an ascending list of character positions in mOffsets, where n
 * entries use n+1 positions, and n fixed-size data items packed back to back in mData. A plex is
 * filled either by load, which parses the stored layout of all positions followed by all items, or
 * by create, which builds a plex with no items that spans the relevant text and registers its type
 * with the Fib. getData and setData convert one item between raw bytes and a typed object chosen
 * by mType. save writes the same layout that load reads, and finalizeThis records that byte size
 * in the Fib. translatePlex copies shifted positions into per-type vectors on the WordToGoFile,
 * and verifyDataIntegrity asserts on bad ordering or sizes.
 */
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
	 * After load, holds exactly mDataSize bytes per entry, with item i starting at byte
	 * i*mDataSize.
	 */
	protected DataBuffer mData;			// contains data items (flattened to a byte array)
	/**
	 * Entry i starts at position i and the last position closes the final entry; null until load,
	 * create or a subclass appendRawData fills it.
	 */
	protected IntVector mOffsets;		// character positions for each entry
	protected Fib mFib;					// pointer to high-level file control info

	/**
	 * Selects both the Fib slot this plex is recorded under and the item layout used by getData
	 * and setData.
	 */
	protected int mType;				// identifies the type of plex
	protected int mDataSize;			// size of data in bytes, for each entry

	//==========================================================================
	// Constructor
	//==========================================================================
	public Plex(Fib fib, int dataType, int dataSize) throws EOFException
	{
		// Only records the parameters; mOffsets and mData stay null, and save, clear and
		// verifyDataIntegrity treat null as an absent plex.
		mFib = fib;
		mType = dataType;
		mDataSize = dataSize;
	}

	//==========================================================================
	// load
	//==========================================================================
	public void load(DataBuffer parseData) throws EOFException
	{
		// The stored form is n+1 four-byte positions followed by n items, so length = 4 +
		// n*(mDataSize + 4); with mDataSize 2 and 22 bytes, n = 18/6 = 3. Integer division ignores
		// trailing bytes that do not make a whole entry.
		int numEntries = (parseData.getLength() - 4) / (mDataSize + 4);

		mOffsets = new IntVector(numEntries + 1);
		mData = new DataBuffer(mDataSize * numEntries, false);

		// Read and cache the data
		mOffsets.setSize(numEntries + 1);
		int[] offsetArray = mOffsets.getArray();
		// Positions are read from the start, and each readInt advances the buffer, so the item
		// copy that follows begins right after the last position.
		parseData.setPosition(0);
		for (int i = 0; i <= numEntries; i++)
		{
			offsetArray [i] = parseData.readInt();
		}
		// Copies n*mDataSize raw bytes starting from the parse buffer's current array position,
		// which is just past the n+1 positions.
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
			// Matches what save writes: four bytes per position plus the raw item bytes, so 4
			// positions and 6 item bytes give 22.
			mFib.setDataLength(mType, (mOffsets.size() << 2) + mData.getLength());
		}
		else
		{
			// A plex that was never filled, or has been cleared, is recorded with length zero.
			mFib.setDataLength(mType, 0);
		}
	}

	//==========================================================================
	// create
	//==========================================================================
	public void create()
	{
		// Starts a plex with no items: the switch gives it one closing position at the end of the
		// text it covers, so getEntryCount is 0 and mData is empty. Types without a case get no
		// position at all.
		mOffsets = new IntVector(1);
		mData = new DataBuffer(false);
		
		// Load the appropriate range into the character positions vector
		switch (mType)
		{
			case Fib.PLCF_AND_REF:
				mOffsets.addElement(mFib.getDocumentTextCount() + 1);
				break;
			case Fib.PLCF_AND_TXT:
				// Comment text gets two positions, 0 and two past the comment domain's count, so
				// this type reports one entry while mData is still empty.
				mOffsets.addElement(0);
				mOffsets.addElement(mFib.getDomainTextCount(Fib.COMMENT_DOMAIN) + 2);
				break;
			case Fib.PLCF_FLD_MOM:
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
			case Fib.PLCF_FLD_FTN:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN) + 2);
				break;
			case Fib.PLCF_FLD_ATN:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.COMMENT_DOMAIN) + 2);
				break;
			case Fib.PLCF_BKF:
			case Fib.PLCF_BKL:
			case Fib.XML_BOOKMARK_F_PLEX:
			case Fib.XML_BOOKMARK_L_PLEX:
				mOffsets.addElement(mFib.getDocumentTextCount() + 2);
				break;
			case Fib.PLCF_ATN_BKF:
			case Fib.PLCF_ATN_BKL:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.MAIN_DOMAIN) + 2);
				break;
			case Fib.PLCF_FLD_EDN:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN) + 2);
				break;
			case Fib.PLCF_FLD_TXBX:
				mOffsets.addElement(mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN) + 2);
				break;				
		}

		// The type is registered with the Fib only when no length is recorded yet, so calling
		// create twice does not add a second entry. The length is then set to 1, and finalizeThis
		// computes the real size from the contents.
		if (mFib.getDataLength(mType) == 0)
			mFib.addDataEntry(mType);
		mFib.setDataLength(mType, 1);
	}

	//==========================================================================
	// save
	//==========================================================================
	public void save(DataBuffer saveData)
	{
		// Nothing is written for an absent or cleared plex, which agrees with finalizeThis
		// recording length zero.
		if (mOffsets == null || mData == null)
			return;

		// Write PlexOffsets
		int numEntries = mOffsets.size() - 1;
		int[] offsets = mOffsets.getArray();
		// All n+1 positions are written first, then the items: the same layout that load parses.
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
		// Fills one of the file's translated-offset vectors, chosen by mType, from this plex's
		// positions. offsetDelta turns positions counted within one domain into positions in the
		// translated stream.
		IntVector translatedOffsets = null;
		int offsetDelta = 0;
		int relativeDomain = 0;

		if (mOffsets != null)
		{
			int numEntries = mOffsets.size();

			// Determine the translated offsets and relative domain
			switch (mType)
			{
				case Fib.PLCF_FND_REF:
				case Fib.XML_FOOTNOTE_REF_PLEX:
					translatedOffsets = file.mFootnoteRefOffsets;
					relativeDomain = Fib.MAIN_DOMAIN;
					// Reference plexes drop their closing position, so only the n entry starts are
					// copied. Text plexes copy all n+1 positions, including the end.
					numEntries--;
					break;
				case Fib.PLCF_FND_TXT:
				case Fib.XML_FOOTNOTE_TXT_PLEX:
					translatedOffsets = file.mFootnoteTextOffsets;
					relativeDomain = Fib.FOOTNOTE_DOMAIN;
					break;
				case Fib.PLCF_AND_REF:
				case Fib.XML_COMMENT_REF_PLEX:
					translatedOffsets = file.mCommentRefOffsets;
					relativeDomain = Fib.MAIN_DOMAIN;
					numEntries--;
					break;
				case Fib.PLCF_AND_TXT:
				case Fib.XML_COMMENT_TXT_PLEX:
					translatedOffsets = file.mCommentTextOffsets;
					relativeDomain = Fib.COMMENT_DOMAIN;
					break;
				case Fib.PLCF_END_REF:
				case Fib.XML_ENDNOTE_REF_PLEX:
					translatedOffsets = file.mEndnoteRefOffsets;
					relativeDomain = Fib.MAIN_DOMAIN;
					numEntries--;
					break;
				case Fib.PLCF_END_TXT:
				case Fib.XML_ENDNOTE_TXT_PLEX:
					translatedOffsets = file.mEndnoteTextOffsets;
					relativeDomain = Fib.ENDNOTE_DOMAIN;
					break;
				case Fib.PLCF_TXBX_TXT:
				case Fib.XML_TEXTBOX_TEXT_PLEX:
					translatedOffsets = file.mTextboxTextOffsets;
					relativeDomain = Fib.TEXTBOX_DOMAIN;
					break;
				case Fib.XML_TEXTBOX_REF_PLEX:
					translatedOffsets = file.mTextboxRefOffsets;
					relativeDomain = Fib.MAIN_DOMAIN;
					numEntries--;
					break;
			}

			// Compute the offset delta (sum of all preceding domain text counts)
			for (int i = 0; i < relativeDomain; i++)
				offsetDelta += mFib.getTranslatedDomainTextCount(i);

			// Actually copy and translate the offsets
			int[] sourceOffsets = mOffsets.getArray();
			// Only types that have a case above can be translated; any other type leaves
			// translatedOffsets null here. The destination is resized to exactly the copied count
			// and every slot is overwritten.
			translatedOffsets.setSize(numEntries);
			int[] destOffsets = translatedOffsets.getArray();
			// Each position gains the summed translated text counts of all domains numbered below
			// relativeDomain. For example, with relativeDomain 2 and counts 100 and 20 for domains
			// 0 and 1, a position of 5 becomes 125.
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
		// Reads entry index into the caller's object in place. The object's class must match mType
		// or the cast throws, and types without a case leave the object untouched. Each case uses
		// its own fixed stride, which must equal mDataSize for items to line up with what load
		// copied.
		switch (mType)
		{
			case Fib.PLCF_FLD_MOM:
			case Fib.PLCF_FLD_FTN:
			case Fib.PLCF_FLD_ATN:
			case Fib.PLCF_FLD_EDN:
			case Fib.PLCF_FLD_TXBX:
			{
				wdFLD fieldData = (wdFLD)data;
				// Field items are two single bytes.
				mData.setPosition(index * 2);
				fieldData.ch = mData.readByte();
				fieldData.variant = mData.readByte();
				break;
			}
			case Fib.PLCF_BKF:
			case Fib.PLCF_ATN_BKF:
			case Fib.XML_BOOKMARK_F_PLEX:
			{
				WdBKF bookmarkData = (WdBKF)data;
				mData.setPosition(index * 4);
				bookmarkData.ibkl = mData.readShort();
				bookmarkData.itcFirst = mData.readShort();
				break;
			}
			case Fib.PLC_SPA_MOM:
			case Fib.PLC_SPA_HDR:
			{
				WdSPA spaData = (WdSPA)data;
				// 26 bytes: five ints, a short and an int.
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
			case Fib.PLCF_TXBX_TXT:
			case Fib.PLCF_HDR_TXBX_TXT:
			case Fib.XML_TEXTBOX_REF_PLEX:
			case Fib.XML_TEXTBOX_TEXT_PLEX:
			{
				WdTXBXS textboxTextData = (WdTXBXS)data;
				// 22 bytes: two ints, a short and three ints.
				mData.setPosition(index * 22);
				textboxTextData.cTxbx = mData.readInt();
				textboxTextData.cReusable = mData.readInt();
				textboxTextData.fReusable = mData.readShort();
				textboxTextData.reserved = mData.readInt();
				textboxTextData.lid = mData.readInt();
				textboxTextData.txidUndo = mData.readInt();
				break;
			}
			case Fib.PLCF_LVC:
			case Fib.XML_LVC_PLEX:
			{
				WdDVZLVC lvcData = (WdDVZLVC)data;
				// 12 bytes: a short, two bytes, an int and two shorts.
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
		// Writes the object's fields over entry index at the same strides getData reads; as there,
		// the object's class must match mType.
		switch (mType)
		{
			case Fib.PLCF_AND_REF:
			case Fib.XML_COMMENT_REF_PLEX:
			{
				WdATRD commentRefData = (WdATRD)data;
				// 30 bytes: ten two-byte initials characters, three shorts and an int.
				mData.setPosition(index * 30);
				for (int i = 0; i < 10; i++)
					mData.writeChar(commentRefData.xstUsrInitl [i]);
				mData.writeShort(commentRefData.ibst);
				mData.writeShort(commentRefData.ak);
				mData.writeShort(commentRefData.grfbmc);
				mData.writeInt(commentRefData.lTagBkmk);
				break;
			}
			case Fib.PLCF_FLD_MOM:
			case Fib.PLCF_FLD_FTN:
			case Fib.PLCF_FLD_ATN:
			case Fib.PLCF_FLD_EDN:
			case Fib.PLCF_FLD_TXBX:
			{
				wdFLD fieldData = (wdFLD)data;
				mData.setPosition(index * 2);
				mData.writeByte(fieldData.ch);
				mData.writeByte(fieldData.variant);
				break;
			}
			case Fib.PLCF_BKF:
			case Fib.PLCF_ATN_BKF:
			case Fib.XML_BOOKMARK_F_PLEX:
			{
				WdBKF bookmarkData = (WdBKF)data;
				mData.setPosition(index * 4);
				mData.writeShort(bookmarkData.ibkl);
				mData.writeShort(bookmarkData.itcFirst);
				break;
			}
			case Fib.PLCF_TXBX_TXT:
			case Fib.PLCF_HDR_TXBX_TXT:
			case Fib.XML_TEXTBOX_REF_PLEX:
			case Fib.XML_TEXTBOX_TEXT_PLEX:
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

			case Fib.PLCF_LVC:
			case Fib.XML_LVC_PLEX:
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
		// Drops both containers so the plex reads as absent: getEntryCount returns 0, save writes
		// nothing and finalizeThis records zero. mData is assumed to be set whenever mOffsets is.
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
			
		// A single position gives 0 entries. An empty vector gives -1, which skips the loop and
		// requires empty data.
		int numEntries = mOffsets.size() - 1;
		int [] offsetArray = mOffsets.getArray();
		// Starting at -1 lets a first position of 0 pass. A first position of -1 counts as a
		// duplicate, and anything lower counts as out of order.
		int prevOffset = -1;
		boolean allowDuplicatedOffsets = false;
		
		// There are certain types of Plex's that can contain duplicated
		// offsets (two or more entries with the same offset value).
		switch (mType)
		{
			case Fib.PLCF_HDD:
			case Fib.PLCF_BKF:
			case Fib.PLCF_BKL:
			case Fib.PLCF_ATN_BKF:
			case Fib.PLCF_ATN_BKL:
			case Fib.PLCF_SPL:
			case Fib.PLCF_GRAM:
			case Fib.XML_COMMENT_START_PLEX:
			case Fib.XML_COMMENT_END_PLEX:
				allowDuplicatedOffsets = true;
				break;
		}
		
		// Check Plex offset range(s) for proper ordering and sizing, as well
		// size of the associated data array
		for (int i = 0; i <= numEntries; i++)
		{
			// Positions 0, 5, 5, 9 pass for a bookmark plex but report a duplicate for other
			// types; 0, 9, 5 is reported as out of order for every type. Checks only assert and
			// never change the plex.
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
		if (numEntries > 0)
		{
			// Each entry needs exactly one item, so 3 entries of 4 bytes need 12 bytes.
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
