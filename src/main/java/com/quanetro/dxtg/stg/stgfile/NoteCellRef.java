package com.quanetro.dxtg.stg.stgfile;

import com.quanetro.dxtg.common.glue.Comparator;

/**
 * Maps notes and annotations to Cells. Instances are ordered by row, then column.
 */
public class NoteCellRef implements Comparator {
	public int row; 
	public int col;
	/** 
	 * Index of the note's string or shape. -1 if not set.
	 */
	public int stringId = -1;
	/**
	 * Identifier of the annotation object associated with this cell.
	 * A value of -1 indicates no annotation is known.
	 */
	public int objectId = -1;
	
	@Override
	public int compare(Object o1, Object o2) {
		NoteCellRef cellRef1 = (NoteCellRef)o1;
		NoteCellRef cellRef2 = (NoteCellRef)o2;

		// Only row and col are compared, so two refs to the same cell compare equal whatever their
		// stringId and objectId. Explicit comparisons avoid the overflow that subtracting ints
		// could cause.
		return (cellRef1.row < cellRef2.row ? -1 : cellRef1.row > cellRef2.row ? 1 : 
			(cellRef1.col < cellRef2.col ? -1 : cellRef1.col > cellRef2.col ? 1 :0));
	}
}
