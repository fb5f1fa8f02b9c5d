package com.quanetro.dxtg.wtg;

/**
 * Info about a list from the last pass over paragraphs to determine if
 * startAtOverrides are needed for a list for list overrides.
 */

final class OverrideStartAtTracker {

	/**
	 * Index of the list override
	 */
	int overrideIndex;

	/**
	 * # of items seen from this list
	 */
	int itemCount;
}
