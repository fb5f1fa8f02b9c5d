package com.quanetro.dxtg.wtg;

/**
 * Formatting that is preserved before doing an internal para
 * merge operation or a table merge operation, and is restored
 * after the operation is complete.
 */

final class ParaMergePreservedFormats {
	
	/**
	 * Pre-merge para format index.
	 */
	int paraFormatIndex;
	
	/**
	 * Pre-merge table level.
	 */
	int tableLevel;
	
	/**
	 * End offset of the end paragraph mark of the final run.  This is determined
	 * during the merge process and used when restoring the paragraph formats at
	 * the end of the operation.
	 */
	int endParaEndOffset;
	
	/**
	 * Domain size prior to the merge.
	 */
	int preEditDomainSize;
	
	void reset() {
		// -1 marks no preserved para format, while the table level, offsets and size start at
		// zero.
		paraFormatIndex = -1;
		tableLevel = 0;
		endParaEndOffset = 0;
		preEditDomainSize = 0;
	}
}
