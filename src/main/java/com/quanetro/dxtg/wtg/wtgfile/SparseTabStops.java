/*
 * Extends the tab stop list with an isDeletion vector that runs parallel to positions, alignments
 * and leaders. zero() empties all four vectors together. equals() compares the counts first, then
 * each stop's four values in turn.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.IntVector;

public class SparseTabStops extends TabStops {

	public IntVector isDeletion = new IntVector(); // Vector of one=deleted,
													// zero=added

	public void zero() {
		positions.setSize(0);
		alignments.setSize(0);
		leaders.setSize(0);
		isDeletion.setSize(0);
	}

	public void copy(SparseTabStops otherFormat) {
		super.copy(otherFormat);
		// Sizing first makes the backing array large enough for copyInto to fill.
		isDeletion.setSize(otherFormat.isDeletion.size());
		otherFormat.isDeletion.copyInto(isDeletion.getArray());
	}

	public boolean equals(SparseTabStops otherFormat) {
		int count = positions.size();

		if (count != otherFormat.positions.size())
			return false;

		for (int i = 0; i < count; i++) {
			if (positions.elementAt(i) != otherFormat.positions.elementAt(i))
				return false;
			else if (alignments.elementAt(i) != otherFormat.alignments
					.elementAt(i))
				return false;
			else if (leaders.elementAt(i) != otherFormat.leaders.elementAt(i))
				return false;
			else if (isDeletion.elementAt(i) != otherFormat.isDeletion
					.elementAt(i))
				return false;

		}

		return true;
	}
}
