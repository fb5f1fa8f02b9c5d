/*
 * Rectangular range given as an anchor cell plus signed row and column extensions, so it may
 * extend up or left of the anchor; the edge methods turn this into normalized bounds.
 */
package com.quanetro.dxtg.stg.stgfile;

public class CellRange {

	public int rowAnchor;
	public int columnAnchor;
	public int rowExtension;
	public int columnExtension;
	
	public CellRange()
	{
	}
	
	public CellRange( CellRange inRange )
	{
		copy(inRange);
	}
	
	public boolean isAnchor( int row, int column )
	{
		return row == rowAnchor && column == columnAnchor;
	}
	
	public boolean contains( int row, int column )
	{
		return column >= left() && column <= right() 
				&& row >= top() && row <= bottom();		
	}
	
	public void copy(CellRange inRange)
	{
		rowAnchor = inRange.rowAnchor;
		columnAnchor = inRange.columnAnchor;
		rowExtension = inRange.rowExtension;
		columnExtension = inRange.columnExtension;
	}
	
	public int top()
	{
		// A non-positive extension puts the anchor at the bottom: anchor 5 with extension -3 gives
		// top 2 and bottom 5.
		return rowExtension > 0 ? rowAnchor : rowAnchor + rowExtension; 		
	}
	
	public int left()
	{
		return columnExtension > 0 ? columnAnchor : columnAnchor + columnExtension;
	}

	public int right()
	{
		return columnExtension > 0 ? columnAnchor + columnExtension 
				: columnAnchor;
	}
	
	public int bottom()
	{
		return rowExtension > 0 ? rowAnchor + rowExtension : rowAnchor; 
	}
	
	public int width()
	{
		// Counts both end cells, so an extension of 0 gives width 1.
		return Math.abs(columnExtension) + 1;
	}
	
	public int height()
	{
		return Math.abs(rowExtension) + 1;
	}

}
