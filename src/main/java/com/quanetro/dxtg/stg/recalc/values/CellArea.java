/*
 * Holds a block of cells spanning sheets, rows and columns, with flag bits for each corner. It
 * offers size, membership, union and intersection operations on those bounds. All bounds are
 * inclusive. union and intersect change this object in place and never touch the flag fields.
 */
package com.quanetro.dxtg.stg.recalc.values;

/**
   Allocatable area with flags for whether it is an absolute or
   relative reference. Nothing is to be assumed about where the
   range is in the currently open sheet.
 */
public class CellArea {
	public int startSheet;
	public int startRow;
	public int startCol;
	public int startFlags;

	public int endSheet;
	public int endRow;
	public int endCol;
	public int endFlags;

	// Flag bit 1 marks an absolute column, bit 2 an absolute row.
	public boolean startColRelative() {
		// A cleared bit means relative. For example, startFlags of 2 gives a relative column and
		// an absolute row.
		return (startFlags & 1) == 0;
	}
	
	public boolean startRowRelative() {
		return (startFlags & 2) == 0;
	}
	
	public boolean endColRelative() {
		return (endFlags & 1) == 0;
	}
	
	public boolean endRowRelative() {
		return (endFlags & 2) == 0;
	}
	
	public int getNumRows() {
		// Bounds are inclusive, so rows 3 through 5 give 5 - 3 + 1 = 3. This assumes endRow is not
		// below startRow.
		return endRow - startRow + 1;
	}
	
	public int getNumColumns() {
		return endCol - startCol + 1;
	}

	public boolean isSingleCell() {
		// The flags must match too, so equal corners with different absolute or relative bits are
		// not reported as a single cell.
		return (startSheet == endSheet &&
				startCol == endCol &&
				startRow == endRow &&
				startFlags == endFlags);
	}
	
	public boolean contains( int sheet, int row, int col ) {
		return (sheet >= startSheet && sheet <= endSheet &&
				row >= startRow && row <= endRow &&
				col >= startCol && col <= endCol);
	}

	/**
	 * Grows this area in place to the bounding box of both areas and keeps this area's flags. Rows
	 * 2-4 united with rows 6-7 gives rows 2-7, which includes row 5 between them.
	 */
	public void union( CellArea otherArea ) {
		startSheet = Math.min(startSheet,otherArea.startSheet);
		endSheet = Math.max(endSheet,otherArea.endSheet);
		startRow = Math.min(startRow,otherArea.startRow);
		endRow = Math.max(endRow,otherArea.endRow);
		startCol = Math.min(startCol,otherArea.startCol);
		endCol = Math.max(endCol,otherArea.endCol);
	}

	/**
	 * When the areas share no row, column or sheet, this returns false and leaves this area
	 * unchanged. Otherwise it shrinks this area to the overlap and returns true.
	 */
	public boolean intersect( CellArea otherArea ) {
		if (this.endRow < otherArea.startRow ||
		    this.startRow > otherArea.endRow ||
		    this.endCol < otherArea.startCol ||
		    this.startCol > otherArea.endCol ||
		    this.endSheet < otherArea.startSheet ||
		    this.startSheet > otherArea.endSheet) {
			return false;
		}
		startSheet = Math.max(startSheet,otherArea.startSheet);
		endSheet = Math.min(endSheet,otherArea.endSheet);
		startRow = Math.max(startRow,otherArea.startRow);
		endRow = Math.min(endRow,otherArea.endRow);
		startCol = Math.max(startCol,otherArea.startCol);
		endCol = Math.min(endCol,otherArea.endCol);
		return true;		
  }
}
