package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.IOException;

/**
 * Word 97 file information block at the start of the "WordDocument" stream: 154 fixed bytes, then
 * cfclcb fc/lcb pairs that locate data objects in the table stream.
 */
class Word97Fib implements Fib
{
	private FibData mFibData = new FibData();
	private int mDateTimeFC;
	private int mDateTimeLcb;
	/**
	 * End of the table stream, where addDataEntry places new objects. It starts as the stream size
	 * and is then moved by setDataLength.
	 */
	private int mNewDataObjectPos;
	private boolean mDoRemoveOCX;
	
	static final int DVZ_BLACKBERRY_NEW_FILE_TAG = 0x4433;
	static final int DVZ_BLACKBERRY_REVISION_TAG = 0x4434;

	// Values for the wIdent field.
	static final short WORD95_IDENT_MAGIC_NUMBER	= (short)0xa5dc;
	static final short WORD97_IDENT_MAGIC_NUMBER	= (short)0xa5ec;
	
	// Bit masks for the fDot field.
	static final short FENCRYPTED_MASK		= 0x0100;
	static final short FWHICHTBLSTM_MASK	= 0x0200;
	static final short FREADONLYREC_MASK	= 0x0400;
	static final short FWRITERES_MASK		= 0x0800;
	static final short FGLSY_MASK			= 0x0002;
	static final short FCOMPLEX_MASK		= 0x0004;

	// Word 97 FIB data, using the original member names.

	private static final class FibData
	{
		short wIdent;		// Magic Number
		short nFib;			// FIB version written
		short nProduct;     // product version
		short lid;			// language stamp
		short pnNext;
		short fDot;
		short nFibBack;     // version
		int lKey;
		byte envr;
		byte fMac;
		short chs;
		short chsTables;
		
		int fcMin;	 		// Lower bound of char positions containing text.
		int fcMac;			// Upper bound of char position containing text.
		short csw;			// count of fib shorts
		
		// Public and private magic numbers
		short wMagicCreated;	// Public Magic number: 0x4433
		short wMagicRevised;	// public magic number: 0x4434
		short wMagicCreatedPvt;	// private magic number: 0xd98e
		short wMagicRevisedPvt; // private magic number: 0xd98e

		// Word 6 style entries
		short pnFbpChpFirst_W6;
		short pnChpFirst_W6;
		short cpnBteChp_W6;
		short pnFbpPapFirst_W6;
		short pnPapFirst_W6;
		short cpnBtePap_W6;
		short pnFbpLvcFirst_W6;
		short pnLvcFirst_W6;
		short cpnBteLvc_W6;
		
		short lidFE;

		short clw;						// count of fib longs

		int cbMac;
		int lProductCreated;
		int lProductRevised;
		int ccpText;					// count of characters in main text document
		int ccpFtn;						// count of characters in main document footnote subdocument
		int ccpHdd;
		int ccpMcr;
		int ccpAtn;
		int ccpEdn;
		int ccpTxbx;					// count of characters in main document textbox story
		int ccpHdrTxbx;					// count of characters in header document textbox story subdocument
		int pnFbpChpFirst;
		int pnChpFirst;
		int cpnBteChp;
		int pnFbpPapFirst;
		int pnPapFirst;
		int cpnBtePap;
		int pnFbpLvcFirst;
		int pnLvcFirst;
		int cpnBteLvc;
		int fcIslandFirst;
		int fcIslandLim;
		short cfclcb;					// count of following fc/lcb pairs

		int[] fcArray;					// fc table for objects in Table stream
		int[] lcbArray;					// lcb table for objects in Table stream
		
		/**
		 * Smart copy of this FibData instance.
		 * @return Duplicate instance of this FibData object.
		 */
		FibData cloneThis()
		{
			FibData clone = new FibData();
			clone.wIdent = wIdent;
			clone.nFib = nFib;
			clone.nProduct = nProduct;
			clone.lid = lid;
			clone.pnNext = pnNext;
			clone.fDot = fDot;
			clone.nFibBack = nFibBack;
			clone.lKey = lKey;
			clone.envr = envr;
			clone.fMac = fMac;
			clone.chs = chs;
			clone.chsTables = chsTables;
			clone.fcMin = fcMin;
			clone.fcMac = fcMac;
			clone.csw = csw;
			clone.wMagicCreated = wMagicCreated;
			clone.wMagicRevised = wMagicRevised;
			clone.wMagicCreatedPvt = wMagicCreatedPvt;
			clone.wMagicRevisedPvt = wMagicRevisedPvt;
			clone.pnFbpChpFirst_W6 = pnFbpChpFirst_W6;
			clone.pnChpFirst_W6 = pnChpFirst_W6;
			clone.cpnBteChp_W6 = cpnBteChp_W6;
			clone.pnFbpPapFirst_W6 = pnFbpPapFirst_W6;
			clone.pnPapFirst_W6 = pnPapFirst_W6;
			clone.cpnBtePap_W6 = cpnBtePap_W6;
			clone.pnFbpLvcFirst_W6 = pnFbpLvcFirst_W6;
			clone.pnLvcFirst_W6 = pnLvcFirst_W6;
			clone.cpnBteLvc_W6 = cpnBteLvc_W6;
			clone.lidFE = lidFE;
			clone.clw = clw;
			clone.cbMac = cbMac;
			clone.lProductCreated = lProductCreated;
			clone.lProductRevised = lProductRevised;
			clone.ccpText = ccpText;
			clone.ccpFtn = ccpFtn;
			clone.ccpHdd = ccpHdd;
			clone.ccpMcr = ccpMcr;
			clone.ccpAtn = ccpAtn;
			clone.ccpEdn = ccpEdn;
			clone.ccpTxbx = ccpTxbx;
			clone.ccpHdrTxbx = ccpHdrTxbx;
			clone.pnFbpChpFirst = pnFbpChpFirst;
			clone.pnChpFirst = pnChpFirst;
			clone.cpnBteChp = cpnBteChp;
			clone.pnFbpPapFirst = pnFbpPapFirst;
			clone.pnPapFirst = pnPapFirst;
			clone.cpnBtePap = cpnBtePap;
			clone.pnFbpLvcFirst = pnFbpLvcFirst;
			clone.pnLvcFirst = pnLvcFirst;
			clone.cpnBteLvc = cpnBteLvc;
			clone.fcIslandFirst = fcIslandFirst;
			clone.fcIslandLim = fcIslandLim;
			clone.cfclcb = cfclcb;
			clone.fcArray = Arrays.copy(fcArray);
			clone.lcbArray = Arrays.copy(lcbArray);
			return clone;
		}

	}
	
	// Number of FC/LCB data components for Word 97 files.
	private static final int NUM_WORD97_FC_LCB_PAIRS = 93;
	
	// Size of FIB up to the Fc/Lcb array.
	private static final int STATIC_FIB_SIZE = 154;
	
	// The OLE file containing this FIB.
	private OLEFile mOLEFile;
	
	// Hiding constructor to create an empty FIB.
	private Word97Fib()
	{
		// No-op by design.
	}
	
	/**
	 * Creates and synchronizes a new FIB object.
	 * @param file OLE file containing this FIB, null if a new file.
	 * @exception	IOException
	 */
	Word97Fib(OLEFile file) throws IOException
	{
		// Without a file, mOLEFile stays null and defaults are used; readFibData needs a non-null
		// mOLEFile.
		if (file == null)
		{
			this.createDefaultFibData();
		}
		else
		{
			mOLEFile = file;
			this.readFibData(false);
		}		
	}
	
	/**
	 * Smart copy of a Word97Fib instance.
	 * @return A duplicate object of this Word97Fib.
	 */
	Word97Fib cloneThis()
	{
		// The clone refers to the same OLEFile object. mNewDataObjectPos and mDoRemoveOCX are not
		// copied, so they start at 0 and false.
		Word97Fib clone = new Word97Fib();
		clone.mOLEFile = mOLEFile;
		clone.mFibData = mFibData.cloneThis();
		clone.mDateTimeFC = mDateTimeFC;
		clone.mDateTimeLcb = mDateTimeLcb;
		return clone;
	}
	
	
	/** 
	 * Gets the magic number stored in this FIB.  Used to distinguish
	 * between the Word file formats for Word 95 and Word 97.
	 * @return FIB's document identification constant.
	 */
	short getDocumentIndentification()
	{
		return mFibData.wIdent;
	}

	/** 
	 * Gets the flags associated with the file.
	 * @return FIB's document flags constant.
	 */
	short getDocumentFlags()
	{
		return mFibData.fDot;
	}

	/** 
	 * Gets the magic number which identifies the creator of this Word file.
	 * @return FIB's magic created constant.
	 */
	short getMagicCreated()
	{
		return mFibData.wMagicCreated;
	}

	/** 
	 * Gets the magic number which identifies the last reviser of this Word file.
	 * @return FIB's magic revised constant.
	 */
	short getMagicRevised()
	{
		return mFibData.wMagicRevised;
	}

	/** 
	 * Gets the private magic number of the creator of this Word file.
	 * @return FIB's private magic created constant.
	 */
	short getPrivateMagicCreated()
	{
		return mFibData.wMagicCreatedPvt;
	}

	/** 
	 * Gets the private magic number of the last reviser of this Word file.
	 * @return FIB's private magic revised constant.
	 */
	short getPrivateMagicRevised()
	{
		return mFibData.wMagicRevisedPvt;
	}

	/** 
	 * Gets the pnNext field of this FIB.
	 * @return FIB's pnNext value.
	 */
	short getSupplementalFileInfo()
	{
		return mFibData.pnNext;
	}
	
	/** 
	 * Gets the lower bound of character position containing text of the main document.
	 * @return Minimum document text index.
	 */
	int getMinTextPosition()
	{
		return mFibData.fcMin;
	}

	/** 
	 * Gets the upper bound of character position containing text of the main document.
	 * @return Maximum document text index.
	 */
	int getMaxTextPosition()
	{
		return mFibData.fcMac;
	}

	/**
	 * Gets starting character index within the Word document for
	 * the specified subdocument text domain.
	 * @param domain	Subdocument text area constant.
	 * @return	Subdocument starting character index.
	 */
	@Override
	public int getDomainStartCP(int domain)
	{
		int documentCP = 0;

		// The fall-through adds the counts of every domain before the requested one, in the order
		// Text, Ftn, Hdd, Atn, Edn, Txbx. Example: ccpText 100, ccpFtn 20, ccpHdd 5 gives 125 as
		// the start of domain 3. Domain 0 and unknown domains give 0.
		switch(domain)
		{
			case HEADER_TEXTBOX_DOMAIN:
				documentCP += mFibData.ccpTxbx;
				// ...and drop through.
			case TEXTBOX_DOMAIN:
				documentCP += mFibData.ccpEdn;
				// ...and drop through.
			case ENDNOTE_DOMAIN:
				documentCP += mFibData.ccpAtn;
				// ...and drop through.
			case COMMENT_DOMAIN:
				documentCP += mFibData.ccpHdd;
				// ...and drop through.
			case HEADER_DOMAIN:
				documentCP += mFibData.ccpFtn;
				// ...and drop through.
			case FOOTNOTE_DOMAIN:
				documentCP += mFibData.ccpText;
			break;
		}

		return documentCP;
	}

	/**
	 * Gets number of text characters contributed by the specified domain.
	 * @param domain	Subdocument text area constant.
	 * @return	Subdocument character count.
	 */
	@Override
	public int getDomainTextCount(int domain)
	{
		int textCount = 0;
		// Unknown domains count 0 characters. ccpMcr belongs to no domain.
		switch(domain)
		{
			case MAIN_DOMAIN:
				textCount = mFibData.ccpText;
				break;
			case FOOTNOTE_DOMAIN:
				textCount = mFibData.ccpFtn;
				break;
			case HEADER_DOMAIN:
				textCount = mFibData.ccpHdd;
				break;
			case COMMENT_DOMAIN:
				textCount = mFibData.ccpAtn;
				break;
			case ENDNOTE_DOMAIN:
				textCount = mFibData.ccpEdn;
				break;
			case TEXTBOX_DOMAIN:
				textCount = mFibData.ccpTxbx;
				break;
			case HEADER_TEXTBOX_DOMAIN:
				textCount = mFibData.ccpHdrTxbx;
				break;
		}
		return textCount;
	}
	
	/**
	 * Gets the number of character points translated from the original
	 * text domain in the Word data.
	 */
	@Override
	public int getTranslatedDomainTextCount(int domain)
	{
		int textCount = this.getDomainTextCount(domain);
		switch(domain)
		{
			// Header and header textbox text is not counted.
			case HEADER_DOMAIN:
			case HEADER_TEXTBOX_DOMAIN:
				textCount = 0;
				break;
		}
		return textCount;
	}
	
	/**
	 * Gets character count of all domains.
	 * @return	Combined subdocument character count.
	 */
	@Override
	public int getDocumentTextCount()
	{
		// ccpMcr is left out, matching the seven domains used by getDomain.
		return mFibData.ccpText
			 + mFibData.ccpFtn
			 + mFibData.ccpEdn
			 + mFibData.ccpAtn
			 + mFibData.ccpTxbx
			 + mFibData.ccpHdd
			 + mFibData.ccpHdrTxbx;
	}
	
	/**
	 * Adjusts the character count for the specified domain.
	 * @param domain	Subdocument text area constant.
	 * @param amount	Character count adjustment, positive or negative.
	 */
	void adjustDomainTextCount(int domain, int amount)
	{
		// Unknown domains are ignored. Counts are not clamped, so a large negative amount can take
		// them below zero.
		switch(domain)
		{
			case MAIN_DOMAIN:
				mFibData.ccpText += amount;
				break;
			case FOOTNOTE_DOMAIN:
				mFibData.ccpFtn += amount;
				break;
			case HEADER_DOMAIN:
				mFibData.ccpHdd += amount;
				break;
			case COMMENT_DOMAIN:
				mFibData.ccpAtn += amount;
				break;
			case ENDNOTE_DOMAIN:
				mFibData.ccpEdn += amount;
				break;
			case TEXTBOX_DOMAIN:
				mFibData.ccpTxbx += amount;
				break;
			case HEADER_TEXTBOX_DOMAIN:
				mFibData.ccpHdrTxbx += amount;
				break;
		}
	}
	
	/**
	 * Gets the text domain which contains the given Word document character position.
	 * @param documentCP	Document index for character position.
	 * @return	Domain constant containing the given document position.
	 */
	@Override
	public int getDomain(int documentCP)
	{
		// Running totals use the same domain order as getDomainStartCP. Empty domains are skipped,
		// because the total does not grow past the position. A position equal to or beyond the
		// full count throws.
		int charCount = 0;
		
		charCount += mFibData.ccpText;
		if(charCount > documentCP)
			return MAIN_DOMAIN;
		charCount += mFibData.ccpFtn;
		if(charCount > documentCP)
			return FOOTNOTE_DOMAIN;
		charCount += mFibData.ccpHdd;
		if(charCount > documentCP)
			return HEADER_DOMAIN;
		charCount += mFibData.ccpAtn;
		if(charCount > documentCP)
			return COMMENT_DOMAIN;
		charCount += mFibData.ccpEdn;
		if(charCount > documentCP)
			return ENDNOTE_DOMAIN;
		charCount += mFibData.ccpTxbx;
		if(charCount > documentCP)
			return TEXTBOX_DOMAIN;
		charCount += mFibData.ccpHdrTxbx;
		if(charCount > documentCP)
			return HEADER_TEXTBOX_DOMAIN;
		
		// Invalid document position.
		throw new WordToGoException(WordToGoErrors.FAILED_TO_FIND_DOMAIN);
	}

	/**
	 * Converts a domain-relative position to an overall Word document
	 * character position.
	 * @param domain	Subdocument text domain.
	 * @param domainCP	Domain-relative Word character index.
	 * @return	Absolute Word document character index.
	 */
	@Override
	public int domainCP2DocumentCP(int domain, int domainCP)
	{
		return this.getDomainStartCP(domain) + domainCP;
	}

	/**
	 * Converts an overall Word document character position (as if there
	 * were only one text domain) to a domain-relative position.
	 * @param documentCP	Absolute Word document character index.
	 * @return	Domain-relative Word character index.
	 */
	@Override
	public int documentCP2DomainCP(int documentCP)
	{
		return documentCP - this.getDomainStartCP(this.getDomain(documentCP));
	}
	
	/**
	 * Walks the domains by translated counts, where header domains 2 and 6 count zero, then maps
	 * the remainder to a real document position. Example: ccpText 100, ccpFtn 20, ccpHdd 30,
	 * ccpAtn 10; position 125 leaves 5 in domain 3, which gives 150 + 5 = 155.
	 */
	int wtgCP2DocumentCP(int documentCP)
	{
		int i;
		for(i = 0; i < DOMAIN_COUNT; i++)
		{
			int wtgDomainTextCount = this.getTranslatedDomainTextCount(i);
			if(documentCP < wtgDomainTextCount)
				break;
			documentCP -= wtgDomainTextCount;
		}
		return this.domainCP2DocumentCP(i, documentCP);
	}
	
	/**
	 * Gets the stream offset for the requested object relative to
	 * the logically stored Word data (ignoring encryption).
	 * @param dataType	Stored data constant for data index.
	 * @return	Position offset into the specified file.
	 */
	int getDataPos(int dataType)
	{
		// Indexes past the array read as position 0. A negative index is not checked.
		if(dataType >= mFibData.fcArray.length)
		{
			return 0;
		}
		return mFibData.fcArray[dataType];
	}

	/**
	 * Gets the stream length of the requested Word data.
	 * @param dataType	Stored data constant for data index.
	 * @return	Size of the specified Word data object.
	 */
	@Override
	public int getDataLength(int dataType)
	{
		if(dataType >= mFibData.lcbArray.length)
		{
			return 0;
		}
		return mFibData.lcbArray[dataType];
	}

	/**
	 * Creates a new empty Word data object for the specified type.
	 * @param dataType	Stored data constant for data index.
	 */
	@Override
	public void addDataEntry(int dataType)
	{
		// Don't wipe out non-empty data objects.
		if(mFibData.lcbArray[dataType] == 0)
		{
			// New objects start at the current end of the table stream.
			mFibData.fcArray[dataType] = mNewDataObjectPos;
		}
	}
	
	/**
	 * Makes stylesheet entry 0 describe exactly the same data as entry 1.
	 */
	void matchStyleSheets()
	{
		mFibData.fcArray[0] = mFibData.fcArray[1];
		mFibData.lcbArray[0] = mFibData.lcbArray[1];
	}
	
	@Override
	public void setOCXRemovalFlag(boolean doRemoveOCX)
	{
		// Only read by removeUnsupportedData during save, where it clears the length of entry
		// 0x55.
		mDoRemoveOCX = doRemoveOCX;
	}
	
	/**
	 * Sets the size of the requested Word data object, without physically
	 * shifting data.
	 * @param	dataType	Data type constant.
	 * @param	dataLength	Size of new data object.
	 */
	void setDataLengthWithoutShift(int dataType, int dataLength)
	{
		mFibData.lcbArray[dataType] = dataLength;
	}
	
	/**
	 * Sets the size of the requested Word data object.
	 * @param	dataType	Data type constant.
	 * @param	dataLength	Size of new data object.
	 */
	@Override
	public void setDataLength(int dataType, int dataLength)
	{
		int offset = mFibData.fcArray[dataType];
		int lengthDelta = dataLength - mFibData.lcbArray[dataType];
		boolean matchStyleSheetFC = false;
		boolean matchStyleSheetLcb = false;
		
		// A zero delta leaves the offsets, the length and mNewDataObjectPos untouched.
		if(lengthDelta != 0)
		{
			// Note the relationship of stylesheet entries 0 and 1.
			if((dataType == 1)
					&& mFibData.lcbArray[0] != 0)
			{
				// Entries 0 and 1 may describe the same data. The shift loop below moves entry 0's
				// fc, because it equals offset, while entry 1's fc is reset to offset, so a shared
				// fc and lcb are recorded first and copied back afterwards.
				if(mFibData.fcArray[1]
						== mFibData.fcArray[0])
					matchStyleSheetFC = true;
				if(mFibData.lcbArray[1]
						== mFibData.lcbArray[0])
					matchStyleSheetLcb = true;
			}
			
			// Offset all succeeding objects.
			for(int i = 0;i < mFibData.cfclcb;i++)
			{
				// The changed object and any zero-length entries at the same offset also match
				// here. The object's own fc is restored below. Example: object at 1000 grows from
				// 50 to 80, so delta is 30; an entry at 1050 moves to 1080 and an entry at 900
				// stays.
				if(mFibData.fcArray[i] >= offset)
				{
					mFibData.fcArray[i] += lengthDelta;
				}
			}

			// Modify requested data object.
			mFibData.fcArray[dataType] = offset;
			mFibData.lcbArray[dataType] = dataLength;
			// The table stream end moves with the size change, so later addDataEntry calls place
			// new objects after the resized data.
			mNewDataObjectPos += lengthDelta;

			// Restore the StyleSheet relationship.
			if(matchStyleSheetFC)
				mFibData.fcArray[0] = mFibData.fcArray[1];
			if(matchStyleSheetLcb)
				mFibData.lcbArray[0] = mFibData.lcbArray[1];
		}
	}

	/**
	 * Indicates whether Word data exists containing subdocument content.
	 * @return	true if subdocument data exists.
	 */
	@Override
	public boolean hasSubDocuments()
	{ 
		// Do we have any content other than main text?
		return this.getDocumentTextCount() - mFibData.ccpText > 0;
	}

	/**
	 * Gets the maximum end-of-Word data stream within the logical table stream.
	 * @return The logical end-of-data offset.
	 */
	int getTableStreamEndOffset()
	{
		int maxOffset = 0;

		for(int i = 0;i < mFibData.cfclcb;i++)
		{
			// Zero-length entries are skipped, whatever their fc. With no non-empty entry the
			// result is 0.
			if(mFibData.lcbArray[i] > 0
					&& mFibData.fcArray[i] + mFibData.lcbArray[i] > maxOffset)
			{
				maxOffset = mFibData.fcArray[i] + mFibData.lcbArray[i];
			}
		}
		
		return maxOffset;
	}
	
	/**
	 * 0x0800 is the same bit as FWRITERES_MASK.
	 */
	void finalizeThis()
	{
		// Clear the write-reservation flag.
		mFibData.fDot &= ~0x0800;
	}
	
	/**
	 * Saves this FIB to disk.
	 * @param file	Stream write location.
	 */
	int save(OLEFile file) throws IOException
	{
		// Wipe out the data for unsupported fields.
		this.removeUnsupportedData();

		// Stamp the revision tag.
		mFibData.wMagicRevised = DVZ_BLACKBERRY_REVISION_TAG;
		// Both the public and the private revised fields get the same tag, unlike new files, whose
		// private fields are set to 0xd98e.
		mFibData.wMagicRevisedPvt = DVZ_BLACKBERRY_REVISION_TAG;

		// Mark the document as complex.
		mFibData.fDot |= FCOMPLEX_MASK;

		// The write order must match readFibData field for field. The fixed part is 14 shorts, one
		// int, two bytes and two shorts (34 bytes), then csw's 14 shorts and clw, then clw's 22
		// ints, then cfclcb, making 154 bytes. 93 pairs give 898 bytes in all.
		DataBuffer fibBuffer = new DataBuffer(false);
		
		fibBuffer.writeShort(mFibData.wIdent);
		fibBuffer.writeShort(mFibData.nFib);
		fibBuffer.writeShort(mFibData.nProduct);
		fibBuffer.writeShort(mFibData.lid);
		fibBuffer.writeShort(mFibData.pnNext);
		fibBuffer.writeShort(mFibData.fDot);
		fibBuffer.writeShort(mFibData.nFibBack);
		fibBuffer.writeInt(mFibData.lKey);
		fibBuffer.writeByte(mFibData.envr);
		fibBuffer.writeByte(mFibData.fMac);
		fibBuffer.writeShort(mFibData.chs);
		fibBuffer.writeShort(mFibData.chsTables);
		fibBuffer.writeInt(mFibData.fcMin);
		fibBuffer.writeInt(mFibData.fcMac);
		fibBuffer.writeShort(mFibData.csw);
		fibBuffer.writeShort(mFibData.wMagicCreated);
		fibBuffer.writeShort(mFibData.wMagicRevised);
		fibBuffer.writeShort(mFibData.wMagicCreatedPvt);
		fibBuffer.writeShort(mFibData.wMagicRevisedPvt);
		fibBuffer.writeShort(mFibData.pnFbpChpFirst_W6);
		fibBuffer.writeShort(mFibData.pnChpFirst_W6);
		fibBuffer.writeShort(mFibData.cpnBteChp_W6);
		fibBuffer.writeShort(mFibData.pnFbpPapFirst_W6);
		fibBuffer.writeShort(mFibData.pnPapFirst_W6);
		fibBuffer.writeShort(mFibData.cpnBtePap_W6);
		fibBuffer.writeShort(mFibData.pnFbpLvcFirst_W6);
		fibBuffer.writeShort(mFibData.pnLvcFirst_W6);
		fibBuffer.writeShort(mFibData.cpnBteLvc_W6);
		fibBuffer.writeShort(mFibData.lidFE);
		fibBuffer.writeShort(mFibData.clw);
		fibBuffer.writeInt(mFibData.cbMac);
		fibBuffer.writeInt(mFibData.lProductCreated);
		fibBuffer.writeInt(mFibData.lProductRevised);
		fibBuffer.writeInt(mFibData.ccpText);
		fibBuffer.writeInt(mFibData.ccpFtn);
		fibBuffer.writeInt(mFibData.ccpHdd);
		fibBuffer.writeInt(mFibData.ccpMcr);
		fibBuffer.writeInt(mFibData.ccpAtn);
		fibBuffer.writeInt(mFibData.ccpEdn);
		fibBuffer.writeInt(mFibData.ccpTxbx);
		fibBuffer.writeInt(mFibData.ccpHdrTxbx);
		fibBuffer.writeInt(mFibData.pnFbpChpFirst);
		fibBuffer.writeInt(mFibData.pnChpFirst);
		fibBuffer.writeInt(mFibData.cpnBteChp);
		fibBuffer.writeInt(mFibData.pnFbpPapFirst);
		fibBuffer.writeInt(mFibData.pnPapFirst);
		fibBuffer.writeInt(mFibData.cpnBtePap);
		fibBuffer.writeInt(mFibData.pnFbpLvcFirst);
		fibBuffer.writeInt(mFibData.pnLvcFirst);
		fibBuffer.writeInt(mFibData.cpnBteLvc);
		fibBuffer.writeInt(mFibData.fcIslandFirst);
		fibBuffer.writeInt(mFibData.fcIslandLim);
		fibBuffer.writeShort(mFibData.cfclcb);
		for(int i = 0; i < mFibData.cfclcb; i++)
		{
			// Index 0x57 is written from the values held at load time. For a FIB created without a
			// file these are both 0.
			if (i == 0x57)
			{
				// Write back the original date/time entry.
				fibBuffer.writeInt(mDateTimeFC);
				fibBuffer.writeInt(mDateTimeLcb);
			}
			else
			{
				fibBuffer.writeInt(mFibData.fcArray[i]);
				fibBuffer.writeInt(mFibData.lcbArray[i]);
			}
		}
		file.writeStream(fibBuffer.getArray(), fibBuffer.getArrayStart(), fibBuffer.getLength());
		
		return fibBuffer.getLength();
	}
	
	/**
	 * Destroys Word data which are not supported for saving.
	 */
	private void removeUnsupportedData()
	{
		// Only the lengths are cleared; the positions stay as they were. This runs at the start of
		// save, so the cleared lengths are what gets written.
		mFibData.lcbArray[0x08] = 0;
		mFibData.lcbArray[0x0e] = 0;
		mFibData.lcbArray[0x1e] = 0;
		mFibData.lcbArray[0x3f] = 0;
		mFibData.lcbArray[0x40] = 0;
		mFibData.lcbArray[0x58] = 0;
		if (mDoRemoveOCX)
		{
			mFibData.lcbArray[0x55] = 0;
		}
				
		// Destroy the table data objects beyond the Word 97 set,
		// except entry 0x77.
		for(int i = NUM_WORD97_FC_LCB_PAIRS; i < mFibData.cfclcb; i++) {
			// Entries past the Word 97 set have their length zeroed, except entry 0x77. Positions
			// are kept.
			if (i != 0x77)
				mFibData.lcbArray[i] = 0;
		}
	}
	
	/**
	 * Initializes this FIB from an empty state.  Used to synchronize
	 * the FIB when no file exists for loading.
	 */
	private void createDefaultFibData()
	{
		mFibData.wIdent = WORD97_IDENT_MAGIC_NUMBER;
		mFibData.nFib = 0x0c1;
		mFibData.nProduct = 0x0047;
		mFibData.lid = 0x0409;
		mFibData.fDot = 0x1200;
		mFibData.nFibBack = 0x0bf;
		mFibData.fMac = 0x10;
		mFibData.fcMin = 0x00000600;
		mFibData.fcMac = 0x00000801;
		// 14 is the number of shorts from wMagicCreated through lidFE, as written by save.
		mFibData.csw = 0x000e;
		mFibData.wMagicCreated = DVZ_BLACKBERRY_NEW_FILE_TAG;
		mFibData.wMagicRevised = DVZ_BLACKBERRY_NEW_FILE_TAG;
		mFibData.wMagicCreatedPvt = (short) 0xd98e;
		mFibData.wMagicRevisedPvt = (short) 0xd98e;
		mFibData.lidFE = 0x0409;
		// 22 is the number of ints from cbMac through fcIslandLim, as written by save.
		mFibData.clw = 0x0016;
		mFibData.lProductCreated = 0x0001b3ec;
		mFibData.lProductRevised = 0x0001b3ec;
		// With one main-text character, position 0 resolves to domain 0 instead of throwing in
		// getDomain.
		mFibData.ccpText = 1;
		mFibData.pnFbpChpFirst = 0x000fffff;
		mFibData.pnFbpPapFirst = 0x000fffff;
		mFibData.pnFbpLvcFirst = 0x000fffff;
		mFibData.cfclcb = NUM_WORD97_FC_LCB_PAIRS;
		// Java zero-fills the new arrays, so every data entry of a new FIB starts empty at
		// position 0.
		mFibData.fcArray = new int[mFibData.cfclcb];
		mFibData.lcbArray = new int[mFibData.cfclcb];		
	}
	
	/**
	 * Reads the Word file header information.
	 * @throws	IOException
	 */
	private void readFibData(boolean isEncryptedLoad) throws IOException
	{
		byte[] fibData = new byte[STATIC_FIB_SIZE];
		DataBuffer fibBuffer = new DataBuffer(false);
		int streamIndex = mOLEFile.getStreamIndex("WordDocument");

		if(streamIndex == -1)
		{
			throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
		}
		mOLEFile.readStream(streamIndex, 0, fibData, 0, STATIC_FIB_SIZE);
		int start = 0;
		int end = fibData.length;
		fibBuffer.setData(fibData, start, end);
		mFibData.wIdent = fibBuffer.readShort();
		mFibData.nFib = fibBuffer.readShort();
		mFibData.nProduct = fibBuffer.readShort();
		mFibData.lid = fibBuffer.readShort();
		mFibData.pnNext = fibBuffer.readShort();
		mFibData.fDot = fibBuffer.readShort();
		mFibData.nFibBack = fibBuffer.readShort();
		mFibData.lKey = fibBuffer.readInt();
		mFibData.envr = fibBuffer.readByte();
		mFibData.fMac = fibBuffer.readByte();
		mFibData.chs = fibBuffer.readShort();
		mFibData.chsTables = fibBuffer.readShort();
		mFibData.fcMin = fibBuffer.readInt();
		mFibData.fcMac = fibBuffer.readInt();
		mFibData.csw = fibBuffer.readShort();
		mFibData.wMagicCreated = fibBuffer.readShort();
		mFibData.wMagicRevised = fibBuffer.readShort();
		mFibData.wMagicCreatedPvt = fibBuffer.readShort();
		mFibData.wMagicRevisedPvt = fibBuffer.readShort();
		mFibData.pnFbpChpFirst_W6 = fibBuffer.readShort();
		mFibData.pnChpFirst_W6 = fibBuffer.readShort();
		mFibData.cpnBteChp_W6 = fibBuffer.readShort();
		mFibData.pnFbpPapFirst_W6 = fibBuffer.readShort();
		mFibData.pnPapFirst_W6 = fibBuffer.readShort();
		mFibData.cpnBtePap_W6 = fibBuffer.readShort();
		mFibData.pnFbpLvcFirst_W6 = fibBuffer.readShort();
		mFibData.pnLvcFirst_W6 = fibBuffer.readShort();
		mFibData.cpnBteLvc_W6 = fibBuffer.readShort();
		mFibData.lidFE = fibBuffer.readShort();
		mFibData.clw = fibBuffer.readShort();
		mFibData.cbMac = fibBuffer.readInt();
		mFibData.lProductCreated = fibBuffer.readInt();
		mFibData.lProductRevised = fibBuffer.readInt();
		mFibData.ccpText = fibBuffer.readInt();
		mFibData.ccpFtn = fibBuffer.readInt();
		mFibData.ccpHdd = fibBuffer.readInt();
		mFibData.ccpMcr = fibBuffer.readInt();
		mFibData.ccpAtn = fibBuffer.readInt();
		mFibData.ccpEdn = fibBuffer.readInt();
		mFibData.ccpTxbx = fibBuffer.readInt();
		mFibData.ccpHdrTxbx = fibBuffer.readInt();
		mFibData.pnFbpChpFirst = fibBuffer.readInt();
		mFibData.pnChpFirst = fibBuffer.readInt();
		mFibData.cpnBteChp = fibBuffer.readInt();
		mFibData.pnFbpPapFirst = fibBuffer.readInt();
		mFibData.pnPapFirst = fibBuffer.readInt();
		mFibData.cpnBtePap = fibBuffer.readInt();
		mFibData.pnFbpLvcFirst = fibBuffer.readInt();
		mFibData.pnLvcFirst = fibBuffer.readInt();
		mFibData.cpnBteLvc = fibBuffer.readInt();
		mFibData.fcIslandFirst = fibBuffer.readInt();
		mFibData.fcIslandLim = fibBuffer.readInt();
		mFibData.cfclcb = fibBuffer.readShort();
				
		// Remember the end of the table stream, where new data
		// objects may be added.
		int tableStreamIndex;
		// The fDot bit chooses whether the table data is in "1Table" or "0Table".
		if ((mFibData.fDot & FWHICHTBLSTM_MASK) != 0)
		{
			tableStreamIndex = mOLEFile.getStreamIndex("1Table");
		}
		else
		{
			tableStreamIndex = mOLEFile.getStreamIndex("0Table");
		}
		
		if(tableStreamIndex >= 0) // silently ignore any garbage documents with missing streams
		{
			// With no table stream, mNewDataObjectPos stays 0.
			mNewDataObjectPos = mOLEFile.getStreamSize(tableStreamIndex);
		}

		// An encrypted file stops here with fcArray and lcbArray still unset; they are only filled
		// when loadEncryptedFibData calls back with isEncryptedLoad true.
		if((mFibData.fDot & FENCRYPTED_MASK) != 0 && !isEncryptedLoad)
			return;
		// Rejecting fewer than 93 pairs guarantees that the fixed indexes used elsewhere (0x08
		// through 0x58) are inside both arrays.
		if(mFibData.cfclcb < NUM_WORD97_FC_LCB_PAIRS)
		{
			throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
		}
		// Each fc/lcb pair is two 4-byte ints, so 8 bytes per pair; 93 pairs read 744 bytes,
		// following the 154 fixed bytes.
		fibData = new byte[mFibData.cfclcb << 3];
		mOLEFile.readStream(streamIndex, STATIC_FIB_SIZE, fibData, 0, fibData.length);
		start = 0;
		end = fibData.length;
		fibBuffer.setData(fibData, start, end);
				
		mFibData.fcArray = new int[mFibData.cfclcb];
		mFibData.lcbArray = new int[mFibData.cfclcb];
		for(int i = 0; i < mFibData.cfclcb; i++)
		{
			mFibData.fcArray[i] = fibBuffer.readInt();
			mFibData.lcbArray[i] = fibBuffer.readInt();
		}
		
		// The date/time entry at index 0x57 is held outside the arrays and its length zeroed, so
		// setDataLength, getDataLength and getTableStreamEndOffset never see it; save writes these
		// held values back unchanged at the same index.
		mDateTimeFC = mFibData.fcArray[0x57];
		mDateTimeLcb = mFibData.lcbArray[0x57];
		// Don't allow anyone to touch the date/time information.
		mFibData.lcbArray[0x57] = 0;
	}
	
	/**
	 * Rereads the whole FIB from the file, fixed part included, and this time also reads the
	 * fc/lcb pairs of an encrypted file. Any changes made in memory before the call are
	 * overwritten.
	 */
	public void loadEncryptedFibData() throws IOException
	{
		readFibData(true);
	}
}
