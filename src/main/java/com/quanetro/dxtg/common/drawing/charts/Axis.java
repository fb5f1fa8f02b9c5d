package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * Base for chart axes. Most fields start at -1 or NaN to mean "not given", so check for those
 * before using a value.
 */
public class Axis extends ShapeRenderData 
{
	// possible values for axis position - axPos
	public static final byte AXIS_POS_B = 3;
	/**
	 * The numeric order is B=3, L=0, R=1, T=2, not the order listed, so compare against the named
	 * constants rather than relying on numeric order.
	 */
	public static final byte AXIS_POS_L = 0;
	public static final byte AXIS_POS_R = 1;
	public static final byte AXIS_POS_T = 2;
	
	// possible values for crosses
	public static final byte CROSSES_AUTO_ZERO = 0;
	/**
	 * crosses stays -1 until set. CROSSES_AUTO_ZERO is 0, so a zero here is a real setting, not
	 * "unset".
	 */
	public static final byte CROSSES_MAX = 1;
	public static final byte CROSSES_MIN = 2;
	
	// possible values for orientation
	public static final byte ORIENTATION_MINMAX = 0;
	public static final byte ORIENTATION_MAXMIN = 1;	
	
	/**
	 * Specifies an ID number used to reference this axis.
	 */
	public int axId = -1;
	
	/**
	 * Specifies the position of this axis.
	 */
	public byte axPos = -1;
	
	/** Specifies the axId value of the axis that this axis crosses. */
	public int crossAx = -1;
	
	/** Specifies the crossing type of the axis. */
	public byte crosses = -1;
	
	/**
	 * Specifies the axis value at which the crossing axis crosses this axis.
	 * If value is NaN, this property is not set.
	 */
	public double crossesAt = Double.NaN;
	
	/** Specifies if this axis is deleted. */
	public boolean delete = false;
	
	/** Specifies the gridlines on a major tick mark. Is/may be null. */
	public ShapeRenderData majorGridlines = null;
	
	/** Specifies the type of major tick mark used on the axis. */
	public byte majorTickMark = TICK_NONE;
	
	/** Specifies the gridlines on a minor tick mark. */
	public ShapeRenderData minorGridlines = null;

	/** Specifies the type of minor tick mark used on the axis. */
	public byte minorTickMark = TICK_NONE;

	/** Specifies the custom (i.e., non-built-in) number format used by the axis tick-mark labels. */
	public String numberFormat = null;
	
	/**
	 * Specifies the number format index for the tick-mark labels.
	 */
	public int numberFormatIndex = -1;
	
	/**
	 * Specifies the position of the tick-mark labels on this axis.
	 * TICK_LBL_HIGH: tick-label is placed at the high end of the plot view area
	 * TICK_LBL_LOW: tick-label is placed at the low end of the plot view area
	 */
	public byte tickLblPos = -1;
	
	/**
	 * Specifies the logarithmic scale base. If value is NaN, logBase is not set.
	 */
	public double scaleLogBase = Double.NaN;
	
	/** Specifies the axis value at the maximum (i.e., rightmost or topmost) axis point. */
	public double scaleMax = Double.NaN;
	
	/** Specifies the axis value at the minimum (i.e., leftmost or bottommost) axis point. */
	public double scaleMin = Double.NaN;
	
	/**
	 * Specifies the order of the axis points.
	 *
	 * ORIENTATION_MINMAX: minimum value resides at the bottom
	 * ORIENTATION_MAXMIN: minimum value resides at the top
	 */
	public byte orientation = -1;
	
	/** Specifies the title for the axis. */
	public Title title = null;
	
	/**
	 * Default text formats for this axis, allocated per instance so they are never null on a new
	 * Axis.
	 */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
////////////////////////////////////////////
//  Constants - Major and Minor Tick Mark
///////////////////////////////////////////
	public static final byte TICK_NONE  = 0;
	/**
	 * Tick marks default to TICK_NONE (0), not -1, so an unset tick mark means none. ValueAxis
	 * changes the major default to TICK_OUT.
	 */
	public static final byte TICK_CROSS = 1;
	public static final byte TICK_IN    = 2;
	public static final byte TICK_OUT   = 3;

////////////////////////////////////////////
// Tick Label Position Constants
///////////////////////////////////////////
	public static final byte TICK_LBL_NONE      = 0;
	/** Specifies that labels are in the high position. */
	public static final byte TICK_LBL_HIGH      = 1;
	/** Specifies that labels are in the low position. */
	public static final byte TICK_LBL_LOW       = 2;
	/**
	 * TICK_LBL_NONE is 0 while tickLblPos starts at -1, which keeps "no labels" apart from "not
	 * specified".
	 */
	public static final byte TICK_LBL_NEXT_TO   = 3;
	
	/**
	 * Constructor.
	 */

	public Axis ()
	{
	}
}
