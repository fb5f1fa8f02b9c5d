/*
 * Keeps tab stops as three parallel integer vectors, one entry per stop for position, alignment
 * and leader; alignment and leader codes come from the constants.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.IntVector;

public class TabStops {
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_DECIMAL = 3;
	
	public static final int LEADER_NONE = 0;
	public static final int LEADER_DOT = 1;
	public static final int LEADER_HYPHEN = 2;
	public static final int LEADER_LINE = 3;
	public static final int LEADER_HEAVY_LINE = 4;
	public static final int LEADER_MIDDLE_DOT = 5;
	
	public IntVector positions;
	public IntVector alignments;
	public IntVector leaders;
	
	public TabStops() {
		positions = new IntVector();
		alignments = new IntVector();
		leaders = new IntVector();
	}
	
	/**
	 * Each vector is resized to the size of the matching vector in the source, and the source
	 * vector is then copied into this vector's array, so setSize runs before copyInto.
	 */
	public void copy(TabStops in) {
		positions.setSize(in.positions.size());
		in.positions.copyInto(positions.getArray());
		alignments.setSize(in.alignments.size());
		in.alignments.copyInto(alignments.getArray());
		leaders.setSize(in.leaders.size());
		in.leaders.copyInto(leaders.getArray());
	}
}
