package com.quanetro.dxtg.common.drawing.charts;

/**
 * format and unit stay -1 until given. FORMAT_STACK is 0, so zero is a real format.
 */
public class PictureOptions 
{
	// possible values for picture format
	public static final byte FORMAT_STACK       = 0;
	public static final byte FORMAT_STACK_SCALE = 1;
	public static final byte FORMAT_STRETCH     = 2;
	
	/** Specifies that the chart picture are applied to end points. */
	public boolean applyToEnd = false;
	
	/** Specifies that the chart picture are applied to front points. */
	public boolean applyToFront = false;

	/** Specifies that the chart picture are applied to sides points. */
	public boolean applyToSides = false;
	
	/**
	 * Specifies the format of the picture. The following are the options:
	 * FORMAT_STACK, FORMAT_STACK_SCALE, FORMAT_STRETCH
	 */
	public byte format = -1;

	/** Specifies the unit of stack and stack-scale values. */
	public double unit = -1;
	
	/**
	 * Constructor.
	 */
	
	public PictureOptions ()
	{
	}
}
