package com.quanetro.dxtg.common.drawing.charts;

/**
 * Stores a string reference.
 */

public class StringRef extends StringLiteral
{
	/** Formula. If this exists then strings will be used as cache. */
	public String formula = null;
	
	/** Formula index. */
	public int formulaIndex = -1;
	
	/**
	 * Constructor.
	 */
	
	public StringRef ()
	{
	}
}
