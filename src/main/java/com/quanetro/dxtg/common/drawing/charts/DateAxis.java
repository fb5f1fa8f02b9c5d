package com.quanetro.dxtg.common.drawing.charts;

/** Date axis. */
public class DateAxis extends Axis
{
	/**
	 * Values for baseTimeUnit, majorTimeUnit and minorTimeUnit. Each of those stays -1 when not
	 * given, as do majorUnit and minorUnit.
	 */
	public static final byte TIME_UNIT_DAYS   = 0;
	public static final byte TIME_UNIT_MONTHS = 1;
	public static final byte TIME_UNIT_YEARS  = 2;

	
	/** Specifies if the axis values are automatic. */
	public boolean auto = false;
	
	/** Specifies the base time unit for the axis. */
	public byte baseTimeUnit = -1;
		
	/** Specifies the tick label offset of the axis. */
	public int lblOffset = -1;

	/** Specifies the major time unit of the axis. */
	public byte majorTimeUnit = -1;
	
	/** Specifies the custom major unit of the axis. */
	public double majorUnit = -1;
	
	/** Specifies the minor time unit of the axis. */
	public byte minorTimeUnit = -1;

	/** Specifies the custom minor unit of the axis. */
	public double minorUnit = -1;
	
	/**
	 * Constructor
	 */
	
	public DateAxis ()
	{
	}
}
