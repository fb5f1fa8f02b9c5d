package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/**
 * Byte settings use -1 and value uses NaN for "not given". minus and plus are untyped and may hold
 * any value source.
 */
public class ErrorBars extends ShapeRenderData
{
	public static final byte DIR_X = 0;
	public static final byte DIR_Y = 1;
	
	// possible values for bar type
	public static final byte BAR_TYPE_BOTH  = 0;
	/**
	 * BAR_TYPE_BOTH is 0, so zero is a real choice, while -1 in errBarType means unset.
	 */
	public static final byte BAR_TYPE_MINUS = 1;
	public static final byte BAR_TYPE_PLUS  = 2;
	
	// possible values for value type
	public static final byte VAL_TYPE_CUSTOM = 0;
	/**
	 * errValType stays -1 until set. VAL_TYPE_CUSTOM is 0 and counts as a real type.
	 */
	public static final byte VAL_TYPE_FIXED  = 1;
	public static final byte VAL_TYPE_PERCENT = 2;
	public static final byte VAL_TYPE_STD_DEV = 3;
	public static final byte VAL_TYPE_STD_ERR = 4;
	
	/** 
	 * Specifies the display of error bars. Possible values: BAR_TYPE_BOTH, BAR_TYPE_MINUS, BAR_TYPE_PLUS.
	 */
	public byte errBarType = -1;
	
	/** Specifies the direction of error bar. DIR_X, DIR_Y. */
	public byte errDir = -1;
	
	/**
	 * Specifies the calculation method used to create the error bars. Possible values:
	 * VAL_TYPE_FIXED, VAL_TYPE_PERCENT, VAL_TYPE_CUSTOM, VAL_TYPE_STD_DEV, VAL_TYPE_STD_ERR.
	 */
	public byte errValType = -1;
	
	/** Specifies error bars are displayed with no cap. */
	public boolean noEndCap = true;
	
	/** Specifies the minus values.  */
	public Object minus = null;
	
	/** Specifies the plus values. */
	public Object plus = null;
	
	/**
	 * Specifies the range of the error bars from the plotted data points.
	 * If value is NaN then that value was not set.
	 */
	public double value = Double.NaN;
	
	
	/**
	 * Constructor.
	 */
	
	public ErrorBars ()
	{
	}
}
