package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Page table for the LVC data.
 */
class Lvcx extends Px {
	//**************************************************************************************
	// Constructors
	//**************************************************************************************
	Lvcx(Word97Fib fib) {
		// 86 is the same id later passed to addDataEntry and setDataLength.
		super(Fib.PLCF_BTE_LVCX, fib);
	}			
					
	//**************************************************************************************
	// Methods
	//**************************************************************************************
	/**
	 * Creates a default table covering the whole text if none exists yet.
	 */
	void ensureLvcxExists() {
		// A null bin table means none was loaded. The new single page is counted in mNumNewPages.
		if (mBinTableOffsets == null) {
			mBinTableOffsets = new IntVector();
			mBinTablePages = new IntVector();
			mBinTablePages.addElement(-1);
			mNumNewPages++;
			mFib.addDataEntry(Fib.PLCF_BTE_LVCX);
			setupDefaultLvcx(mFib.getMinTextPosition(), mFib.getMaxTextPosition());
		}
	}
	
	//**************************************************************************************
	// Protected methods
	//**************************************************************************************
	/**
	 * Instead of reading the stored FKPs, replaces them with a single default FKP
	 * covering the same range.
	 */
	@Override
	protected void loadFkps(OLEFile oleFile) throws IOException {
		// The bin table holds one more offset than pages, so elementAt(numFkps) is the end of the
		// last page. Page 0 is marked dirty so the replacement gets written. An empty table is
		// left as it is.
		int numFkps = mBinTablePages.size();
		if (numFkps > 0) {
			setupDefaultLvcx(mBinTableOffsets.elementAt(0), 
				mBinTableOffsets.elementAt(numFkps));
			markPageDirty(0);
		}
	}

	private void setupDefaultLvcx(int minTextPos, int maxTextPos) {
		mFkps = new Vector<>(1);
		mFkps.addElement(createDefaultFKP(minTextPos, maxTextPos));
		mBinTableOffsets.setSize(2);
		mBinTableOffsets.setElementAt(minTextPos, 0);
		mBinTableOffsets.setElementAt(maxTextPos, 1);
		mBinTablePages.setSize(1);
		// 12 bytes: two 4-byte offsets plus one 4-byte page entry.
		mFib.setDataLength(Fib.PLCF_BTE_LVCX, 12);
	}
	
	/**
	 * Creates an FKP holding a single entry that covers the given range.
	 */
	@Override
	protected DataBuffer createDefaultFKP(int minTextPos, int maxTextPos) {
		DataBuffer fkp = new DataBuffer(512, false);
		// Word offset of the entry data within the page
		int grpprlWordOffset = 254;
		int num = 1;
		fkp.setLength(512);
		fkp.zero();
		fkp.setPosition(0);
		fkp.writeInt(minTextPos);
		fkp.writeInt(maxTextPos);
		// Write the word offset of the entry data
		fkp.writeByte(grpprlWordOffset);
		// 254 << 1 = 508, so the three data bytes fill 508-510 and the count lands in byte 511,
		// the last byte of the 512-byte page.
		fkp.setPosition(grpprlWordOffset << 1);
		fkp.write(new byte[]{2, 1, 1});
		// Count of entries
		fkp.writeByte(num);
		return fkp;		
	}
	
	//***************************************************************************************
	// Package methods
	//***************************************************************************************
	/**
	 * Sets the end offset of the single range in the page table.
	 */
	void addText(int offset) throws EOFException {
		// Assumes the single default FKP from setupDefaultLvcx; position 4 is its second offset,
		// the end of its only range.
		DataBuffer fkp = (DataBuffer)mFkps.firstElement();
		// Write the last offset in the table
		fkp.setPosition(4);
		fkp.writeInt(offset);
		markPageDirty(0);
		// Keeps the bin table end in step with the page.
		mBinTableOffsets.setElementAt(offset, 1);
	}
	
}
