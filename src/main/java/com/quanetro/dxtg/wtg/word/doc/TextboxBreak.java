/*
 * Tracks text box break entries of 6 bytes each on top of RangePlex. Any addText or removeText
 * call marks the table as edited. When the table is finalized after edits, the 0x0800 bit is set
 * in every entry before the base class finalizes.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

class TextboxBreak extends RangePlex
	{
	private static final int DATA_SIZE				= 6;
	private static final int BKD_FUNK_MASK			= 0x0800;


	/**
	 * Set by either text edit and never cleared here, so every finalize after an edit sets the bit
	 * again.
	 */
	private boolean	mHasEdits;
	TextboxBreak(Fib fib, int dataType) throws EOFException
		{
		super(fib, dataType, DATA_SIZE);
		}

	@Override
	public void finalizeThis() throws EOFException
		{
		if (mData != null)
			{
			if (mHasEdits)
				invalidateBreaks();

			super.finalizeThis();
			}
		}

	private void invalidateBreaks() throws EOFException
		{
		int iCol;

		int numEntries = getEntryCount();
		for (int i = 0; i < numEntries; i++)
			{
			// The short at byte 4 of each entry carries the flag; for entry 2 that is byte 16.
			mData.setPosition(i * DATA_SIZE + 4);
			iCol = mData.readUnsignedShort();

			iCol |= BKD_FUNK_MASK;

			mData.setPosition(i * DATA_SIZE + 4);
			mData.writeShort(iCol);
			}
		}

	@Override
	public void addText(int cp, int amount)
		{
		super.addText(cp, amount);
		mHasEdits = true;
		}

	@Override
	public void removeText(int startCP, int endCP)
		{
		super.removeText(startCP, endCP);
		mHasEdits = true;
		}
	}
