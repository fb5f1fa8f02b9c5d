/*
 * Adds table placement (inside a table, end of cell, end of row, nesting level) and a sparse
 * tab-stop set to the sparse paragraph format. The tab-stop object is created once, and zero,
 * clearForStyle and copy all reuse it.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public class TransParaFormat extends SparseParaFormat
{
	public boolean isInTable;
	public boolean isEndOfCell;
	public boolean isEndOfRow;
	public int        tableLevel;
	public SparseTabStops tabStops;
	
	public TransParaFormat()
	{
		tabStops = new SparseTabStops();
	}
	
	@Override
	public void zero()
	{
		super.zero();
		isInTable = false;
		isEndOfCell = false;
		isEndOfRow = false;
		tableLevel = 0;
		tabStops.zero();
	}
	
	@Override
	public void clearForStyle()
	{
		super.clearForStyle();
		tabStops.zero();
	}
	
	public void copy(TransParaFormat in)
	{
		super.copy(in);
		
		isInTable = in.isInTable;
		isEndOfCell = in.isEndOfCell;
		isEndOfRow = in.isEndOfRow;
		tableLevel = in.tableLevel;
		tabStops.copy(in.tabStops);
	}
}
