package com.quanetro.dxtg.common.drawing.charts;

import java.util.Vector;

/**
 * Defines an array of strings to store in chart data.
 */

public class StringLiteral
{
	/**
	 * Array of strings.
	 */
	public Vector strings = new Vector ();
	
	/**
	 * Constructor
	 */
	
	public StringLiteral ()
	{
	}
}
