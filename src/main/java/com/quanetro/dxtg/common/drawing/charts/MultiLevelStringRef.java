package com.quanetro.dxtg.common.drawing.charts;

import java.util.Vector;

/**
 * Stores multi-level string references.
 */

public class MultiLevelStringRef
{
	/**
	 * Formula that specifies multi level string reference.
	 */
	public String formula = null;
	
	/** Formula index. */
	public int formulaIndex = -1;
	
	/**
	 * Array of Vectors of strings, one Vector per level.
	 */
	public Vector[] levels = null;
	
	/**
	 * Constructor
	 */
	
	public MultiLevelStringRef ()
	{
	}
}
