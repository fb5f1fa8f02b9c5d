package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * type, order and period are -1, and backward, forward and intercept are NaN, until given. order
 * and period are bytes, so values above 127 do not fit.
 */
public class Trendline extends ShapeRenderData
{
	/**
	 * EXPONENTIAL is 0, so zero is a real type, while -1 means unset.
	 */
	public static final byte EXPONENTIAL = 0;
	public static final byte LINEAR      = 1;
	public static final byte LOGARITHMIC = 2;
	public static final byte MOVING_AVG  = 3;
	public static final byte POLYNOMIAL  = 4;
	public static final byte POWER       = 5;

	/** Specifies the trendline type. */
	public byte type = -1;
	
	/** Specifies the backward forecast period of the trendline. Is NaN if does not exist. */
	public double backward = Double.NaN;
	
	/** Specifies the forward forecast period of the trendline. Is NaN if does not exist. */
	public double forward = Double.NaN;
	
	/** Specifies if the equation for the trendline is displayed on the chart. */
	public boolean dispEq = false;
	
	/** Specifies if the R-squared value for the trendline is displayed on the chart. */
	public boolean dispRSqr = false;
	
	/**
	 * Specifies the value on the value axis where this trendline crosses. If does not exist value is NaN.
	 */
	public double intercept = Double.NaN;
	
	/**
	 * Specifies the name of the trendline. May be null if doesn't exist.
	 */
	public String name = null;
	
	/** Specifies the order of the polynomial trendline. */
	public byte order = -1;
	
	/**
	 * Specifies the period of the moving average trendline.
	 */
	public byte period = -1;

	/**
	 * Specifies the size and position of the trendline label. Is/may be null.
	 */
	public Layout layout = null;
	
	/**
	 * Specifies if source linked is set for the trendline label.
	 */
	public boolean sourceLinked = false;
	
	/**
	 * Specifies the number format of the trendline label.
	 */
	public String numberFormat = null;

	/**
	 * Label shape properties.
	 */
	public ShapeRenderData lblProps = null;

	/** Specifies the text for trend line. */
	public Object text = null;
	
	/** Specifies the default char properties. */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	
	/** Specifies the default para properties. */
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/**
	 * Constructor.
	 */
	
	public Trendline ()
	{
	}
}
