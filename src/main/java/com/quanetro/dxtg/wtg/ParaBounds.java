package com.quanetro.dxtg.wtg;

/**
 * Extends DataRange with info about the bounds and/or height of a paragraph,
 * once the paragraph height has finally been calculated.
 */

final class ParaBounds extends DataRange {
	
	/**
	 * Total height of the paragraph.
	 */
	int height;
	
	@Override
	void reset() {
		// Clears the inherited range fields along with the calculated height.
		super.reset();
		height = 0;
	}
	
}
