package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;

/**
 * An FKP entry for Chpx/Papx data
 */
class FkpEntry
{
	int pageNumber;
	int startFC;
	int endFC;
	int grpprlOffset;
	int sameAsDelta;
	/**
	 * Each entry owns a fresh grpprl buffer, created with the entry.
	 */
	DataBuffer grpprl = new DataBuffer(false);
}
