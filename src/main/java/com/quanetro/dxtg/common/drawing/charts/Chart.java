package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.Rect;
import com.quanetro.dxtg.common.drawing.ShapeConstants;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.types.BaseChart;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

import java.util.Vector;

public class Chart extends ShapeRenderData
{
	/**
	 * dispBlankAs holds one of these, or -1 when not given.
	 */
	public static final byte BLANK_AS_GAP  = 0; // leave gap for blank
	public static final byte BLANK_AS_ZERO = 1; // treat blanks like 0's
	public static final byte BLANK_AS_SPAN = 2; // span across blanks
	
	/* Chart Drawings */
	public static final int CHART_UNKNOWN    = -1;
	/**
	 * No chart kind uses 0, and CHART_UNKNOWN is -1.
	 */
	public static final int CHART_BAR_COL    = 1;
	public static final int CHART_LINE       = 2;
	public static final int CHART_PIE        = 3;
	public static final int CHART_AREA       = 4;
	public static final int CHART_SCATTER    = 5;
	
	
	public Vector mFontTable = null;

	/** Specifies the language identifier for the chart object's text. */
	public String language = "en-US";
	
	/** Specifies whether this chart uses the 1904 base date. */
	public boolean use1904Dates = false;
	
	/** Specifies if the chart object has rounded corners. */
	public boolean roundedCorners = false;
	
	/** Specifies the style for the chart object. -1: unknown */
	public int style = -1;
	
	/** User shapes. Is/may be null. */
	public Vector userShapes = null;
	
	/** Specifies the default character format for the chart object. */
	public SparseCharFormat defCharFormat = new SparseCharFormat();
	
	/** Specifies the default paragraph format for the chart object. */
	public SparseParaFormat defParaFormat = new SparseParaFormat();
	
	/** Specifies if the automatic title for the chart object has been deleted. */
	public boolean autoTitleDeleted = false;
	
	/**
	 * Specifies how blank cells in a chart are being plotted. 0 blank shown as a gap; 1 blank shown as a zero; 2 blank is spanned.
	 */
	public byte dispBlankAs = -1;
	
	/** Specifies if data only in visible cells are plotted. */
	public boolean plotVisOnly = false;
	
	/** Specifies if data labels are shown over the maximum. */
	public boolean showDLblsOverMax = false;
	
	/** Specifies the back wall object. */
	public Wall backWall = null;
	
	/** Specifies the floor object. */
	public Wall floor = null;
	
	/** Specifies the side wall object. */
	public Wall sideWall = null;
	
	/** Specifies the legend. */
	public Legend legend = null;

	/** Specifies the chart title. */
	public Title title = null;
	
	/** Plain text title. */
	public String plainTitle = null;
	
	/** Stores the formula information. */
	public byte[][] chartFormulas = new byte[][] {};

	/** Layout for the plot area. */
	public Layout layout = null;

	/** Plot area border, interior, position and effects. */
	public ShapeRenderData plotAreaProps = null;

	/** Array of axes. */
	public Axis[] axes = null;
	
	/**
	 * Data table properties for a chart that includes a data table.
	 * Otherwise they are null.
	 */
	public DataTable dataTable = null;

	/** Data labels property. */
	public DataLabels dLbls = null;
	
	/**
	 * fillInBlankSeries reads the series list from this object, so it does nothing while this is
	 * null.
	 */
	public BaseChart chartType = null;

	/**
	 * Constructor.
	 */

	public Chart (ShapeRenderData shapeProps)
	{
		// Copies the given shape's properties first so the fixed shapeType set next overrides
		// whatever the copy brought in.
		shallowCopy (shapeProps);
		shapeType = ShapeConstants.SHAPE_TYPE_CHART;
	}

	/**
	 * Names each series that has no text as defaultSeriesName plus its 1-based position, e.g.
	 * "Series" gives "Series1", "Series2". Series that already have text keep it but still count
	 * toward the numbering.
	 */
	public void fillInBlankSeries (String defaultSeriesName)
	{
		// Nothing to fill without a chart type or with an empty or missing series list.
		if (null == chartType || null == chartType.series ||
			0 == chartType.series.size ()) {

			return;
		}

		for (int i = 0; i < (chartType.series.size ()); i++) {
			// Every element of the series list must be a Series or this cast fails.
			Series curSeries = (Series)chartType.series.elementAt (i);
			if (null == curSeries.seriesText) {
				curSeries.seriesText =	defaultSeriesName + Integer.toString (i + 1);
			}
		}
	}

	/**
	 * Stores the anchor as edges, not size: (10, 20, 300, 200) gives right 310 and bottom 220.
	 */
	public void setContainerAnchor (int anchorLeft, int anchorTop,
		int anchorWidth, int anchorHeight)
	{
		this.anchorLeft = anchorLeft;
		anchorRight = anchorLeft + anchorWidth;
		this.anchorTop = anchorTop;
		anchorBottom = anchorTop + anchorHeight;

		return;
	}

	public Rect getContainerAnchors()
        {
		Rect toReturn = new Rect();

		// Default size when no anchor has been set
		if ( 0 == anchorBottom && 0 == anchorRight && 0 == anchorLeft && 0 == anchorTop) {
			// All four edges zero is taken to mean never anchored, so a 100 x 75 default is
			// returned.
			toReturn.set (0, 0, 100, 75);
			return toReturn;
		}

		// The result is a size placed at the origin. abs keeps width and height non-negative even
		// if the edges are reversed.
		toReturn.set (0, 0, Math.abs (anchorRight - anchorLeft),
			Math.abs (anchorBottom - anchorTop) );

		return toReturn;

	}

} // end class Chart
