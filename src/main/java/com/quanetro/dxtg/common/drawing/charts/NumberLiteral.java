package com.quanetro.dxtg.common.drawing.charts;

/**
 * Stores numeric literals used as values or categories.
 */

public class NumberLiteral 
{
	/**
	 * entries starts null, because the constructor allocates nothing.
	 */
	public double[] entries;
	
	public String numberFormat;
	
	/** Number format of each entry. */
	public String[] entryNumberFormats;

	
	/**
	 * Constructor.
	 */
	
	public NumberLiteral ()
	{
		// nothing here
	}
}
