/*
 * Stores a cell index and an offset within that cell for the left, top, right and bottom edges;
 * reset zeroes all eight.
 */
package com.quanetro.dxtg.stg.excel;

public class ShapeAnchor
{
	public int leftCell;
	public int leftCellOffset;
	public int topCell;
	public int topCellOffset;
	public int rightCell;
	public int rightCellOffset;
	public int bottomCell;
	public int bottomCellOffset;

	public void reset ()
		{
		leftCell = 0;
		leftCellOffset = 0;
		topCell = 0;
		topCellOffset = 0;
		rightCell = 0;
		rightCellOffset = 0;
		bottomCell = 0;
		bottomCellOffset = 0;
		}
}
