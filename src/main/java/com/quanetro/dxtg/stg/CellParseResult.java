/*
 * Holds the outcome of parsing one cell entry: its type, value, format string, formula bytes and
 * formula error span; the constructor calls reset, which restores blank defaults so one instance
 * can be reused.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.stg.stgfile.Cell;

public class CellParseResult
{
	public int				cellType;
	public double			cellValue; // cell value (double)
	public char[]			formatString;
	public byte[]			formulaBytes;
	public int				formulaError;
	public int				formulaErrorStart; // range of the formula error
	public int				formulaErrorEnd;
	
	public boolean			isForcedText;
	
	public boolean			supported = true;

	public CellParseResult()
	{
		reset();
	}

	public void reset()
	{
		// After a reset, the result reads as a blank cell with no formula and no error.
		cellType = Cell.VALUE_TYPE_BLANK;
		cellValue = 0.0;
		formatString = null;
		formulaBytes = null;
		formulaError = 0;
		formulaErrorStart = 0;
		formulaErrorEnd = 0;
		
		supported = true;
	}
}
