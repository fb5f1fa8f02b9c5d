package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/**
 * Unlike most chart fields, size defaults to 7 and symbol to SYMBOL_DIAMOND rather than -1.
 * autoCreated marks markers the file did not specify.
 */
public class Marker extends ShapeRenderData
{
	public static final byte SYMBOL_DIAMOND  = 0;
	public static final byte SYMBOL_SQUARE   = 1;
	public static final byte SYMBOL_TRIANGLE = 2;
	public static final byte SYMBOL_X        = 3;
	public static final byte SYMBOL_STAR     = 4;
	public static final byte SYMBOL_CIRCLE   = 5;
	public static final byte SYMBOL_PLUS     = 6;
	public static final byte SYMBOL_DOT      = 7;
	public static final byte SYMBOL_DASH     = 8;
	public static final byte SYMBOL_PICTURE  = 9;
	/**
	 * Highest symbol value. SYMBOL_DIAMOND is 0 and is the default.
	 */
	public static final byte SYMBOL_NONE     = 10;
	
	/** 
	 * Specifies the size of the marker.
	 * The default value is 7.
	 */
	public int size = 7;
	
	/**
	 * Specifies the style of the marker. The default value is SYMBOL_DIAMOND.
	 * SYMBOL_DIAMOND, SYMBOL_SQUARE, SYMBOL_TRIANGLE, SYMBOL_X, SYMBOL_STAR,
	 * SYMBOL_CIRCLE, SYMBOL_PLUS, SYMBOL_DOT, SYMBOL_DASH, SYMBOL_PICTURE, SYMBOL_NONE
	 */
	public byte symbol = SYMBOL_DIAMOND;
	
	/** Specifies that the marker was not specified in the file. */
	public boolean autoCreated = false;
	
	/**
	 * Constructor
	 */
	
	public Marker ()
	{
	}
}
