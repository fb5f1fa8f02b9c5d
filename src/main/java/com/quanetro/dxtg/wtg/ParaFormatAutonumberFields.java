package com.quanetro.dxtg.wtg;

/**
 * Vars used for autonumbering fields, which are sometimes stored in ParaFormat, other times
 * stored in FormatAutonumbering.
 */

final class ParaFormatAutonumberFields {

	/**
	 * flags from the word file uiParaFormat
	 */
	int flags;
	
	/**
	 * listOverrideIndex from word file uiParaFormat
	 */
	int listOverrideIndex;
	
	/**
	 * abstractListIndex from word file uiParaFormat
	 */
	int abstractListIndex;
	
	/**
	 * list level from word file
	 */
	int  level;

	void reset() {
		// All indices, flags and the level return to zero, ready for reuse.
		flags = 0;
		listOverrideIndex = 0;
		abstractListIndex = 0;
		level = 0;
	}
}
