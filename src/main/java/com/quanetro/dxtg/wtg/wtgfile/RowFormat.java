package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.Arrays;

public class RowFormat implements UniqueFormat {
	public final static int MAX_CELL_COUNT = 63;
	// cell flag constants
	public final static int VERT_MERGED_CELL = 1;
	public final static int TOP_VERT_MERGED_CELL = 2;
	public final static int HEADER_ROW = 1;

	public int flags;
	public int cellCount; // Number of columns in the row
	/**
	 * Holds cellCount + 1 entries, so the last edge follows the last cell.
	 */
	public int[] cellPositions; // X positions, one more than columns
	public int[] cellFlags; // One for each column
	public int[] cellShadeRGBs;
	private int mHash;

	// Public Methods

	public RowFormat() {
	}

	/**
	 * Arrays hold initialCapacity cells; cellPositions gets the extra edge slot.
	 */
	public RowFormat(int initialCapacity) {
		cellPositions = new int[initialCapacity + 1];
		cellFlags = new int[initialCapacity];
		cellShadeRGBs = new int[initialCapacity];
	} // end constructor

	/**
	 * Arrays are kept; only the count and cached hash reset.
	 */
	public void zero() {
		flags = 0;
		cellCount = 0;
		mHash = 0;
	}

	public void copy(RowFormat otherFormat) {
		flags = otherFormat.flags;
		cellCount = otherFormat.cellCount;
		// Copies are trimmed to cellCount, so the source arrays must hold at least that many
		// entries, plus one for positions.
		cellPositions = Arrays.copy(otherFormat.cellPositions, 0,
				cellCount + 1);
		cellFlags = Arrays.copy(otherFormat.cellFlags, 0, cellCount);
		cellShadeRGBs = Arrays.copy(otherFormat.cellShadeRGBs, 0,
				cellCount);
		mHash = otherFormat.mHash;
	}

	// implement UniqueFormat interface

	public boolean equals(UniqueFormat otherFormat) {
		// Throws ClassCastException if handed any other UniqueFormat.
		RowFormat other = (RowFormat) otherFormat;
		boolean result;

		if (cellCount != other.cellCount)
			result = false;
		else if (flags != other.flags)
			result = false;
		else {
			result = true;

			for (int i = 0; i < cellCount; i++)
				if (cellPositions[i] != other.cellPositions[i]) {
					result = false;
					break;
				} // end if
				else if (cellFlags[i] != other.cellFlags[i]) {
					result = false;
					break;
				} // end else if
				else if (cellShadeRGBs[i] != other.cellShadeRGBs[i]) {
					result = false;
					break;
				} // end else if
			// The loop stops before the trailing edge, so it is compared separately.
			if (result)
				if (cellPositions[cellCount] != other.cellPositions[cellCount])
					result = false;
		} // end else

		return result;
	} // end equals

	public int calcHash() {
		mHash = 0;
		return (getHash());
	} // end calcHash()

	/**
	 * mHash 0 means not yet computed, so a result of 0 is stored as 1 to stay cached. After
	 * changing fields, call calcHash() to refresh it.
	 */
	public int getHash() {
		if (mHash == 0) {
			// Example: flags 1, cellCount 2 starts at 0x100000 + 0x20000 = 0x120000. The trailing
			// edge position is not hashed, though equals compares it.
			mHash = (flags << 20) + (cellCount << 16);
			for (int i = 0; i < cellCount; i++) {
				mHash += cellPositions[i];
				mHash += cellFlags[i] << 8;
				mHash += cellShadeRGBs[i];
			} // end for i
			if (mHash == 0)
				mHash = 1;
		} // end if
		return (mHash);
	} // end getHash()

	public UniqueFormat cloneThis() {
		RowFormat newFormat = new RowFormat();
		newFormat.copy(this);
		return newFormat;
	} // end cloneThis

} // end class
