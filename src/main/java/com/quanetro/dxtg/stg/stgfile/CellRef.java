/*
 * Cell reference whose flag bits mark the column or row as absolute; a clear bit means relative.
 */
package com.quanetro.dxtg.stg.stgfile;

public class CellRef {

	public static final int COLUMN_ABSOLUTE = 0x01;
	public static final int ROW_ABSOLUTE = 0x02;

	public int flags;
	public int sheet;
	public int row;
	public int col;
	
	public boolean colRelative()
	{
		return (flags & COLUMN_ABSOLUTE) == 0;
	}
	
	public boolean rowRelative()
	{
		return (flags & ROW_ABSOLUTE) == 0;			
	}
	
}
