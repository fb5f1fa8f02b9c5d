package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Fib;

import java.io.EOFException;

// Implemented to manage section properties and keep track of sections that 
// have been deleted
class Sed extends RangePlex
{
	/**
	 * Each section record is a short, an int, a short and an int: 2 + 4 + 2 + 4 = 12 bytes.
	 */
	private static final int DATA_SIZE = 12;
	private IntVector mDeleteQueue;
	private Hdd mHeaderObject;

	Sed(Fib fib, IntVector deleteQueue, Hdd headerObject)
		throws EOFException
	{
		super (fib, Fib.PLCF_SED, DATA_SIZE);
		
		mDeleteQueue = deleteQueue;
		mHeaderObject = headerObject;
	}

	//==========================================================================
	// createDefault
	//==========================================================================
	void createDefault() throws EOFException
	{
		// A single section covering the whole main domain text
		DataBuffer data = new DataBuffer(false);
		short fn = 0;
		int fcSepx = -1;
		short fnMpr = 0;
		int fcMpr = -1;	
	    
		// This uses the stream layout load parses: two offsets, then one 12-byte entry, so load
		// finds (20 - 4) / 16 = 1 section.
		data.writeInt(0);
		data.writeInt(mFib.getDomainTextCount(Fib.MAIN_DOMAIN));
		data.writeShort(fn);
		data.writeInt(fcSepx);
		data.writeShort(fnMpr);
		data.writeInt(fcMpr);
		
		mFib.addDataEntry(Fib.PLCF_SED);
		mFib.setDataLength(Fib.PLCF_SED, data.getLength());

		load(data);
    }
	
	//==========================================================================
	// deleteAt
	// 
	// Overrides RangePlex.deleteAt so deleted sections that contain header
	// data are added to the delete queue
	//==========================================================================
	@Override
	protected void deleteAt(int deleteIndex)
	{
		// The section being removed is entry deleteIndex - 1. The queue receives the offset index
		// and is filled before the base removal runs.
		if (mHeaderObject.doesSectionContainData(deleteIndex - 1))
			mDeleteQueue.addElement(deleteIndex);
		super.deleteAt(deleteIndex);
	}
}
