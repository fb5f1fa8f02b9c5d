package com.quanetro.dxtg.common.drawing.charts;

public class ValueAxis extends Axis
{
	// values used for dispUnits
	public static final double BILLIONS          = 1.0E-9;
	/**
	 * Each value is the reciprocal of the unit it names. For example, 25000 times THOUSANDS
	 * (1.0E-3) gives 25.
	 */
	public static final double HUNDREDS          = 1.0E-2;
	public static final double HUNDRED_MILLIONS  = 1.0E-8;
	public static final double HUNDRED_THOUSANDS = 1.0E-5;
	public static final double MILLIONS          = 1.0E-6;
	public static final double TEN_MILLIONS      = 1.0E-7;
	public static final double TEN_THOUSANDS     = 1.0E-4;
	public static final double THOUSANDS         = 1.0E-3;
	public static final double TRILLIONS         = 1.0E-12;

	/** Specifies if the value axis crosses between categories. */
	public boolean crossBetween = false;

	/**
	 * Specifies the scale value at which number labels are abbreviated. If value is NaN dispUnits does not exist.
	 * These may be:
	 * BILLIONS
	 * HUNDREDS
	 * HUNDRED_MILLIONS
	 * HUNDRED_THOUSANDS
	 * MILLIONS
	 * TEN_MILLIONS
	 * TEN_THOUSANDS
	 * THOUSANDS
	 * TRILLIONS
	 */
	public double dispUnits = Double.NaN;
	
	/** Specifies the custom label for the units of the axis values. Is/may be null. */
	public Title dispUnitsLbl = null;
	
	/** Specifies the major unit for the value axis. If value is NaN majorUnit is not set. */
	public double majorUnit = Double.NaN;
	
	/** Specifies the minor unit for the value axis. If value is NaN minorUnit is not set. */
	public double minorUnit = Double.NaN;
	
	/**
	 * Constructor.
	 */
	
	public ValueAxis ()
	{
	  // Set in the constructor, which runs after the Axis field initializers, so value axes
	  // default to outward major ticks instead of TICK_NONE.
	  majorTickMark = TICK_OUT;		
	}
}
