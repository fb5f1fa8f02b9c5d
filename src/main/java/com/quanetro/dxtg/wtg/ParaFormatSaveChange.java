/*
 * Records a paragraph format change: setParaFormat serializes a UIParaFormat into the inherited
 * buffer, and serializeOut appends a merge flag after the superclass output.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

/**
 * Extends FormatSaveChange with para format change info.
 */

class ParaFormatSaveChange extends FormatSaveChange {
	
	boolean mergeWithPreviousRun = true;
	
	ParaFormatSaveChange() {
		reset();
		mType = SaveChangeTypes.PARA_FORMAT_CHANGE;
	}
	
	void disableMerge() {
		mergeWithPreviousRun = false;
	}
	
	void setParaFormat(UIParaFormat uiParaFormat) {
		mDataBuffer.reset();
		uiParaFormat.serializeOut(mDataBuffer);
	}
	
	/**
	 * Returns length written.
	 */
	@Override
	int serializeOut(DataBuffer out) {
		int totalLength = super.serializeOut(out);
		
		out.writeBoolean(mergeWithPreviousRun);
		// The boolean counts as one byte, so the returned length includes it.
		totalLength += 1;
		
		return totalLength;
	}
	
}
