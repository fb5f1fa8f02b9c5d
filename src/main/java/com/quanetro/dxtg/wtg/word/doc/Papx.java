package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

/**
 * Paragraph formatting page tables
 */
class Papx extends Px {

	private boolean mUseBaseOverrideGrpprl;
	private DataBuffer mLocalGrpprl = new DataBuffer(false);
	private DataBuffer mBaseOverrideGrpprl = new DataBuffer(false);
	/**
	 * Default paragraph height data written with each new entry.
	 */
	private byte[] mDefaultPhe = new byte[12];
	
	//**************************************************************************************
	// Methods
	//**************************************************************************************
	/** 
	 * Constructor.
	 */
	Papx(Word97Fib fib) {
		// 13 is the id of this table's data entry, passed on to Px.
		super(Fib.PLCF_BTE_PAPX, fib);
	}

	//**************************************************************************************
	// Protected methods
	//**************************************************************************************
	/**
	 * Creates an FKP holding a single default paragraph entry that covers the given range.
	 */
	@Override
	protected DataBuffer createDefaultFKP(int minTextPos, int maxTextPos) {
		DataBuffer fkp = new DataBuffer(512, false);
		// The default entry data
		byte[] upxArray = new byte[5];
		upxArray[1] = 1;
	
		// Word offset of the entry data within the page
		int upxWordOffset = 253;
		int num = 1;
		
		fkp.setLength(512);
		// Null out the remaining bytes
		fkp.zero();

		fkp.setPosition(0);
		fkp.writeInt(minTextPos);
		fkp.writeInt(maxTextPos);
		// Write the word offset of the entry data
		fkp.writeByte(upxWordOffset);
	
		// Write upx info
		fkp.setPosition(upxWordOffset << 1);
		// 253 << 1 = 506, so the five bytes fill 506-510 and the count lands in byte 511, the last
		// byte of the page.
		fkp.write(upxArray);
		// Count of entries
		fkp.writeByte(num);
		return fkp;
	}

	/**
	 * @param offset the file offset of the character to check
	 * @param unicode whether the text is stored as two-byte characters
	 * @return whether a paragraph ends right after that character
	 */
	boolean isEndOfParagraph(int offset, boolean unicode) throws EOFException {
		FkpEntry upx = new FkpEntry();
		boolean isEndOfParagraph = false;
		
		// Offsets at or past getMaxFc are never reported as paragraph ends. A character is 2 bytes
		// wide when unicode is set, and 1 byte otherwise.
		if (offset < getMaxFc()) {
			getFkpEntry(offset, upx);
			isEndOfParagraph = (upx.endFC == ((unicode) ? offset + 2 : offset + 1));
		}
	
		return isEndOfParagraph;
	}
	
	/**
	 * Add a paragraph mark ending at the given offset and inheriting formatting from the
	 * paragraph at the given base offset, without the sprms removed by filterGrpprl.
	 * @param fcEnd the end offset of the new paragraph
	 * @param fcBase the offset of the paragraph to inherit from, or -1 for none
	 */
	void addText(int fcEnd, int fcBase) throws EOFException {
		int grpprlOffset = 0;
		int basePapxRangeIndex = 0;
		boolean updateGrpprl = false;
		mLocalGrpprl.setLength(0);
		// If a base override format is set, use that for the base.
		if (mUseBaseOverrideGrpprl) {
			mLocalGrpprl.write(mBaseOverrideGrpprl.getArray(), 
				mBaseOverrideGrpprl.getArrayStart(), mBaseOverrideGrpprl.getLength());
			updateGrpprl = true;
		} else if (fcBase != -1) {
			cacheFkpByOffset(fcBase);
			basePapxRangeIndex = mCachedBinTableIndex;
			int baseRangeIndex = getCachedFkpRangeIndex(fcBase);
			// Stored grpprl offsets count 2-byte words, so shifting by 1 gives the byte position.
			grpprlOffset = mCachedGrpprlOffsets[baseRangeIndex] << 1;
			getCachedGrpprl(grpprlOffset, mLocalGrpprl);
		} else {
			// No base: use an empty grpprl
			mLocalGrpprl.writeShort(0);
			updateGrpprl = true;
		}
		// We don't need to filter if we provide a new grpprl altogether.
		if (mLocalGrpprl.getLength() > 0 && !updateGrpprl) {
			updateGrpprl = filterGrpprl(mLocalGrpprl);
		}
		
		// Try to add the entry to the last FKP
		int lastFKPIndex = mBinTablePages.size() - 1;
		cacheFkpByIndex(lastFKPIndex);
	
		// An entry takes 17 bytes (range end, grpprl offset, phe); storing its own
		// grpprl adds the grpprl, its size byte and a possible pad byte
		int bytesNeeded;
		if (updateGrpprl) {
			// -1 tells addFinalCachedFkpEntry to place the grpprl below the lowest grpprl in the
			// page.
			grpprlOffset = -1;
			// Example: a 6-byte grpprl needs 6 + 19 = 25 bytes.
			bytesNeeded = mLocalGrpprl.getLength() + 19;
		} else if (grpprlOffset == 0) {
			// A zero offset means the base paragraph has no grpprl, so only the 17-byte entry is
			// needed.
			bytesNeeded = 17;
		} else if (basePapxRangeIndex == lastFKPIndex) {
			// A base in the last FKP shares its grpprl by offset; a base in an earlier FKP has its
			// grpprl copied.
			bytesNeeded = 17;
		} else {
			bytesNeeded = mLocalGrpprl.getLength() + 19;
		}
		int bytesAvailable = getCachedFkpSizeAvailable();
		if (bytesNeeded <= bytesAvailable) {
			if (updateGrpprl) {
				addFinalCachedFkpEntry(fcEnd, mLocalGrpprl, grpprlOffset);
			} else if (mLocalGrpprl.getLength() == 0) {
				// An empty grpprl needs no grpprl data
				addFinalCachedFkpEntry(fcEnd, null, 0);
			} else if (basePapxRangeIndex == lastFKPIndex) { 
				// The base grpprl is in this FKP, so share it
				addFinalCachedFkpEntry(fcEnd, null, grpprlOffset);
			} else {
				addFinalCachedFkpEntry(fcEnd, mLocalGrpprl, -1);
			}
		} else {
			// The cached FC offsets hold one more value than there are ranges, so this is the end
			// of the last range, where the new page begins.
			int fcStartOfPara = mCachedFCOffsets[mCachedNumRanges];
			createNewFkpAndPopulate(fcStartOfPara, fcEnd, mLocalGrpprl);
		}
	}

	/**
	 * Replaces the grpprl of the paragraph at the given offset.
	 */
	void formatParagraph(int offset, DataBuffer newUpxData) throws EOFException {
		cacheFkpByOffset(offset);
		setCachedFkpGrpprl(offset, newUpxData);
	}

	/**
	 * During PAPX creation, use grpprl instead of built up result.
	 */
	void setBaseOverrideFormat(DataBuffer grpprl) {
		grpprl.setPosition(0);
		mBaseOverrideGrpprl.setLength(0);
		mBaseOverrideGrpprl.write(grpprl, grpprl.getLength());
		mUseBaseOverrideGrpprl = true;
	}
	
	void clearBaseOverrideFormat() {
		mBaseOverrideGrpprl.setLength(0);
		mUseBaseOverrideGrpprl = false;
	}
	
	//***************************************************************************************
	// Private methods
	//***************************************************************************************
	/**
	 * Removes the sprms 9283, 9291 and 50751 from the grpprl.
	 * @return whether anything was removed
	 */
	private boolean filterGrpprl(DataBuffer grpprl) throws EOFException {
		boolean modified = false;
		int origGrpprlSize = grpprl.getLength();
		int grpprlSize = origGrpprlSize;
		SprmValues sprmValues = new SprmValues();
		// Sprms start after the first two bytes of the grpprl.
		int offset = 2;
		
		grpprl.setPosition(offset);
		// A sprm id needs two more bytes, so a single trailing byte ends the scan.
		while (offset < grpprlSize - 1) {
			int sprm = grpprl.readUnsignedShort();
			sprmValues.init(sprm);
			int sprmLen = SprmUtils.getSprmLength(sprm, grpprl, sprmValues.len) + 2;
			switch (sprm) {
			case 9283:
			case 9291:
			case 50751:
				// After a removal the next sprm has moved to offset, so offset stays where it is.
				MemUtils.bufferRemove(grpprl, offset, sprmLen);
				grpprlSize -= sprmLen;
				break;
			default:
				offset += sprmLen;
			}
			grpprl.setPosition(offset);
		}
		modified = grpprlSize != origGrpprlSize;
		return modified;
	}
	
	/*
	 * Creates a new FKP and populates the last range with the passed data.
	 * The FKP grpprls are filled from the end.
	 */	
	 private void createNewFkpAndPopulate(int offset, int rangeEnd, 
			DataBuffer grpprlData) {
		int grpprlLen = grpprlData.getLength();
		boolean extraPad = false;
		
		DataBuffer newFkp = createNewFkp(rangeEnd);
		int grpprlOffset;
		// Example: a 6-byte grpprl gives 510 - 7 = 503, which is made even as 502. That puts a
		// zero pad byte at 502, the size byte 3 at 503 and the data at 504-509. A 5-byte grpprl
		// gives 504 with no pad, so the pad appears exactly when the length is even.
		if (grpprlLen == 0) {
			grpprlOffset = 0;
		} else {
			// Leave room for the size byte before the last byte of the page
			grpprlOffset = 510 - 
				(grpprlLen + 1);
		}
		// If a grpprl needs an even offset, make it even
		if (grpprlOffset % 2 != 0) {
			--grpprlOffset;
			extraPad = true;
		}
		// Write the ranges, the grpprl offset and the default phe
		newFkp.setPosition(0);
		newFkp.writeInt(offset);
		newFkp.writeInt(rangeEnd);
		// The entry stores the grpprl position in words; 0 means no grpprl.
		newFkp.writeByte(grpprlOffset >> 1);
		newFkp.write(mDefaultPhe);
		
		// Store the grpprl
		if (grpprlOffset != 0) {
			grpprlData.setPosition(0);
			newFkp.setPosition(grpprlOffset);
			if (extraPad) {
				newFkp.writeByte(0);
			}
			newFkp.writeByte((grpprlLen % 2 != 0) ? 
				((grpprlLen + 1) >> 1) : grpprlLen >> 1);
			newFkp.write(grpprlData, grpprlLen);
		}
		
		// Store the number of entries
		newFkp.setPosition(511);
		newFkp.writeByte(1);
	}
	
	 /**
	  * Appends an entry ending at fcEnd to the cached FKP. A known_offset of -1 places grpprlData
	  * below the lowest existing grpprl, 0 stores no grpprl, and any other value shares the grpprl
	  * already at that byte position.
	  */
	 private void addFinalCachedFkpEntry(int fcEnd, DataBuffer grpprlData, int known_offset) {
	 	int lastGrpprlBoundary = getCachedFkpMinGrpprlPosition();
	 	int lastRangeInsertPos = (4 * (mCachedNumRanges + 1));
	 	int dataEnd, offset;
	 	boolean extraByteInserted = false;
	 	
	 	// A null grpprl has no data
	 	dataEnd = (grpprlData == null) ? 0 : grpprlData.getLength();
	 	
		// The page holds n + 1 four-byte offsets followed by n 13-byte records (a grpprl word
		// offset plus a 12-byte phe). The records move 4 bytes up to free the slot for the new
		// offset. Example with n = 3: the new offset goes to 16-19, the records move to 20-58 and
		// the new record goes at 59.
		MemUtils.bufferMemMove(mCachedFkp, 
			lastRangeInsertPos + 4, lastRangeInsertPos, 
			mCachedNumRanges * 13);
		
		// Insert the new FC boundary
		mCachedFkp.setPosition(lastRangeInsertPos);
		mCachedFkp.writeInt(fcEnd);
	
		// If there is no known location, create a new one
		if (known_offset == -1) {
			// Compute grpprl position
			if (dataEnd == 0) {
				offset = 0;
			} else {
				// Leave room for the size byte
				offset = lastGrpprlBoundary - 
					(dataEnd + 1);
			}
			// If a grpprl needs an even offset, make it even
			if (offset % 2 != 0) {
				--offset;
				extraByteInserted = true;
			}
		} else {
			offset = known_offset;
		}
	
		mCachedFkp.setPosition(lastRangeInsertPos + 4 + 
			mCachedNumRanges * 13);
		mCachedFkp.writeByte(offset >> 1);
		mCachedFkp.write(mDefaultPhe);
		
		// Store the grpprl
		if ((offset != 0) && (grpprlData != null)) {
			grpprlData.setPosition(0);
			mCachedFkp.setPosition(offset);
			if (extraByteInserted) {
				mCachedFkp.writeByte(0);
			}
			mCachedFkp.writeByte((dataEnd % 2 != 0) ? ((dataEnd + 1) >> 1 ) : dataEnd >> 1);
			mCachedFkp.write(grpprlData, dataEnd);
		}
		
		// Reflect the count of entries
		setCachedFkpEntryCount(mCachedNumRanges + 1);
	
		// Modify the value in the range array, and cache state that needs
		// updating
		mBinTableOffsets.setElementAt(fcEnd, mBinTableOffsets.size() - 1);
		mCachedFCOffsets[mCachedNumRanges] = fcEnd;
		mCachedGrpprlOffsets[mCachedNumRanges - 1] = offset >> 1;
		mCachedFCEnd = fcEnd;
		
		markPageDirty(mCachedBinTableIndex);
	}
}
