/*
 * Records a character-format edit as a save change: the format's serialized bytes sit in the
 * inherited mDataBuffer, and serializeOut appends a merge flag.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;

class CharFormatSaveChange extends FormatSaveChange {

	/**
	 * Stays true unless disableMerge() is called.
	 */
	boolean mergeWithPreviousRun;
	
	CharFormatSaveChange() {
		mergeWithPreviousRun = true;
		reset();
		// Set after reset() so that CHAR_FORMAT_CHANGE is the value left in place.
		mType = SaveChangeTypes.CHAR_FORMAT_CHANGE;
	}
	
	void disableMerge() {
		mergeWithPreviousRun = false;
	}

	/**
	 * Resets the buffer first so only the newest format's bytes remain.
	 */
	void setCharFormat(UICharFormat charFormat) {
		mDataBuffer.reset();
		charFormat.serializeOut(mDataBuffer);
	}
	
	int serializeOut(DataBuffer dataBuffer) {
		
		int length = super.serializeOut(dataBuffer);
		dataBuffer.writeBoolean(mergeWithPreviousRun);
		return length + 1;	// 1 for boolean
	}
	
}
