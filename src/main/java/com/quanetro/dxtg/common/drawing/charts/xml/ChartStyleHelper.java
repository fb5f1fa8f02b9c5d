package com.quanetro.dxtg.common.drawing.charts.xml;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.drawing.ShapeConstants;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.XmlColorData;
import com.quanetro.dxtg.common.drawing.XmlColorModifications;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.Trendline;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BaseChart;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart2d;
import com.quanetro.dxtg.common.drawing.text.DataRange;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

import java.util.Vector;

public class ChartStyleHelper {

	/**
	 * These are passed to applyStyle as theme style refs, where a positive Integer selects a line
	 * or fill ref by that number.
	 */
	protected static final Integer SUBTLE = new Integer(1);
	protected static final Integer MODERATE = new Integer(2);
	protected static final Integer INTENSE = new Integer(3);

	protected static final Object[][] DEFAULT_LINE_FORMATTING;
	protected static final Object[][] DEFAULT_FILL_FORMATTING;
	protected static final Object[][] UP_DOWN_BAR_FORMATTING;
	protected static final Object[][] DEFAULT_2D_DATA_POINT_FORMATTING;
	protected static final Object[][] DEFAULT_3D_DATA_POINT_FORMATTING;
	protected static final Object[][] DEFAULT_LINE_DATA_POINT_FORMATTING;
	protected static final ModifiedColor[][] COLOR_REPEAT_PATTERNS;

	static {
		// Column 0 is the range of style ids a row covers. Columns 1 to 4 are outline colors
		// picked by the column argument of applyTable2: 1 for axes and gridlines, 3 for the chart,
		// data table and floor, 4 for trendlines, error bars, series, drop and high-low lines.
		// Column 5 holds a style ref or null.
		DEFAULT_LINE_FORMATTING = new Object[][] {
			{new DataRange(1, 32), new ModifiedColor(0, 10), new ModifiedColor(50, 10), new ModifiedColor(75, 10), new ModifiedColor(0, 10), SUBTLE},
			{new DataRange(33, 34), new ModifiedColor(0, 15), new ModifiedColor(50, 10), new ModifiedColor(75, 15), new ModifiedColor(0, 15), SUBTLE},
			{new DataRange(35, 40), new ModifiedColor(0, 15), new ModifiedColor(50, 10), new ModifiedColor(75, 15), new ModifiedColor(-25, 15), SUBTLE},
			{new DataRange(41, 48), new ModifiedColor(0, 15), new ModifiedColor(90, 10), new ModifiedColor(75, 12), new ModifiedColor(0, 12), null},
		};
		// Column 0 is the style range, columns 1 and 2 are fill colors (1 for the chart, 2 for the
		// floor, back wall and plot area), and column 3 is the fill ref. The first row's nulls
		// make styles in its range clear those fills through applyStyle.
		DEFAULT_FILL_FORMATTING = new Object[][] {
			{new DataRange(1, 32), null, null, null},
			{new DataRange(33, 34), new ModifiedColor(0, 12), new ModifiedColor(80, 15), SUBTLE},
			{new DataRange(35, 35), new ModifiedColor(0, 12), new ModifiedColor(80, 0), SUBTLE},
			{new DataRange(36, 36), new ModifiedColor(0, 12), new ModifiedColor(80, 1), SUBTLE},
			{new DataRange(37, 37), new ModifiedColor(0, 12), new ModifiedColor(80, 2), SUBTLE},
			{new DataRange(38, 38), new ModifiedColor(0, 12), new ModifiedColor(80, 3), SUBTLE},
			{new DataRange(39, 39), new ModifiedColor(0, 12), new ModifiedColor(80, 4), SUBTLE},
			{new DataRange(40, 40), new ModifiedColor(0, 12), new ModifiedColor(80, 5), SUBTLE},
			{new DataRange(41, 48), new ModifiedColor(0, 15), new ModifiedColor(25, 15), SUBTLE},
		};
		// There is one row per zero-based style, 48 in all. The columns are up bar fill, down bar
		// fill, fill ref, line ref and line color. In columns 0, 1 and 4 an Integer is a theme
		// color id.
		UP_DOWN_BAR_FORMATTING = new Object[][] {
			{new ModifiedColor(85, 15), new ModifiedColor(25, 15), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(95, 15), new ModifiedColor(5, 15), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 0), new ModifiedColor(-50, 0), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 1), new ModifiedColor(-50, 1), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 2), new ModifiedColor(-50, 2), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 3), new ModifiedColor(-50, 3), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 4), new ModifiedColor(-50, 4), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 5), new ModifiedColor(-50, 5), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(85, 15), new ModifiedColor(25, 15), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(95, 15), new ModifiedColor(5, 15), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 0), new ModifiedColor(-50, 0), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 1), new ModifiedColor(-50, 1), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 2), new ModifiedColor(-50, 2), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 3), new ModifiedColor(-50, 3), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 4), new ModifiedColor(-50, 4), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(50, 5), new ModifiedColor(-50, 5), SUBTLE, SUBTLE, new Integer(10)},
			{new ModifiedColor(85, 15), new ModifiedColor(25, 15), INTENSE, null, new Integer(10)},
			{new ModifiedColor(95, 15), new ModifiedColor(5, 15), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 0), new ModifiedColor(-50, 0), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 1), new ModifiedColor(-50, 1), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 2), new ModifiedColor(-50, 2), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 3), new ModifiedColor(-50, 3), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 4), new ModifiedColor(-50, 4), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 5), new ModifiedColor(-50, 5), INTENSE, null, new Integer(10)},
			{new ModifiedColor(85, 15), new ModifiedColor(25, 15), INTENSE, null, new Integer(10)},
			{new ModifiedColor(95, 15), new ModifiedColor(5, 15), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 0), new ModifiedColor(-50, 0), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 1), new ModifiedColor(-50, 1), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 2), new ModifiedColor(-50, 2), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 3), new ModifiedColor(-50, 3), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 4), new ModifiedColor(-50, 4), INTENSE, null, new Integer(10)},
			{new ModifiedColor(50, 5), new ModifiedColor(-50, 5), INTENSE, null, new Integer(10)},
			{new Integer(12), new ModifiedColor(85, 15), SUBTLE, SUBTLE, new Integer(15)},
			{new Integer(12), new ModifiedColor(95, 15), SUBTLE, SUBTLE, new Integer(15)},
			{new Integer(12), new ModifiedColor(-50, 0), SUBTLE, SUBTLE, new ModifiedColor(-50, 0)},
			{new Integer(12), new ModifiedColor(-50, 1), SUBTLE, SUBTLE, new ModifiedColor(-50, 1)},
			{new Integer(12), new ModifiedColor(-50, 2), SUBTLE, SUBTLE, new ModifiedColor(-50, 2)},
			{new Integer(12), new ModifiedColor(-50, 3), SUBTLE, SUBTLE, new ModifiedColor(-50, 3)},
			{new Integer(12), new ModifiedColor(-50, 4), SUBTLE, SUBTLE, new ModifiedColor(-50, 4)},
			{new Integer(12), new ModifiedColor(-50, 5), SUBTLE, SUBTLE, new ModifiedColor(-50, 5)},
			{new ModifiedColor(85, 15), new ModifiedColor(25, 15), INTENSE, null, null},
			{new Integer(12), new Integer(15), INTENSE, null, null},
			{new ModifiedColor(50, 0), new ModifiedColor(-50, 0), INTENSE, null, null},
			{new ModifiedColor(50, 1), new ModifiedColor(-50, 1), INTENSE, null, null},
			{new ModifiedColor(50, 2), new ModifiedColor(-50, 2), INTENSE, null, null},
			{new ModifiedColor(50, 3), new ModifiedColor(-50, 3), INTENSE, null, null},
			{new ModifiedColor(50, 4), new ModifiedColor(-50, 4), INTENSE, null, null},
			{new ModifiedColor(50, 5), new ModifiedColor(-50, 5), INTENSE, null, null},
		};
		// There is one row per zero-based style, 48 in all. The columns are fill ref, fill color,
		// line ref and line color. A non-negative Integer color is a theme color id; a negative
		// one selects a COLOR_REPEAT_PATTERNS group.
		DEFAULT_2D_DATA_POINT_FORMATTING = new Object[][] {
			{SUBTLE, new Integer(-1), null, null},
			{SUBTLE, new Integer(-2), null, null},
			{SUBTLE, new ModifiedColor(0, 0), null, null},
			{SUBTLE, new ModifiedColor(0, 1), null, null},
			{SUBTLE, new ModifiedColor(0, 2), null, null},
			{SUBTLE, new ModifiedColor(0, 3), null, null},
			{SUBTLE, new ModifiedColor(0, 4), null, null},
			{SUBTLE, new ModifiedColor(0, 5), null, null},
			{SUBTLE, new Integer(-1), SUBTLE, new Integer(12)},
			{SUBTLE, new Integer(-2), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 0), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 1), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 2), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 3), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 4), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 5), SUBTLE, new Integer(12)},
			{INTENSE, new Integer(-1), null, null},
			{INTENSE, new Integer(-2), null, null},
			{INTENSE, new ModifiedColor(0, 0), null, null},
			{INTENSE, new ModifiedColor(0, 1), null, null},
			{INTENSE, new ModifiedColor(0, 2), null, null},
			{INTENSE, new ModifiedColor(0, 3), null, null},
			{INTENSE, new ModifiedColor(0, 4), null, null},
			{INTENSE, new ModifiedColor(0, 5), null, null},
			{INTENSE, new Integer(-1), null, null},
			{INTENSE, new Integer(-2), null, null},
			{INTENSE, new ModifiedColor(0, 0), null, null},
			{INTENSE, new ModifiedColor(0, 1), null, null},
			{INTENSE, new ModifiedColor(0, 2), null, null},
			{INTENSE, new ModifiedColor(0, 3), null, null},
			{INTENSE, new ModifiedColor(0, 4), null, null},
			{INTENSE, new ModifiedColor(0, 5), null, null},
			{SUBTLE, new Integer(-1), SUBTLE, new ModifiedColor(-50, 15)},
			{SUBTLE, new Integer(-2), SUBTLE, new Integer(-3)},
			{SUBTLE, new ModifiedColor(0, 0), SUBTLE, new ModifiedColor(50, 0)},
			{SUBTLE, new ModifiedColor(0, 1), SUBTLE, new ModifiedColor(50, 1)},
			{SUBTLE, new ModifiedColor(0, 2), SUBTLE, new ModifiedColor(50, 2)},
			{SUBTLE, new ModifiedColor(0, 3), SUBTLE, new ModifiedColor(50, 3)},
			{SUBTLE, new ModifiedColor(0, 4), SUBTLE, new ModifiedColor(50, 4)},
			{SUBTLE, new ModifiedColor(0, 5), SUBTLE, new ModifiedColor(50, 5)},
			{INTENSE, new Integer(-4), null, null},
			{INTENSE, new Integer(-2), null, null},
			{INTENSE, new ModifiedColor(0, 0), null, null},
			{INTENSE, new ModifiedColor(0, 1), null, null},
			{INTENSE, new ModifiedColor(0, 2), null, null},
			{INTENSE, new ModifiedColor(0, 3), null, null},
			{INTENSE, new ModifiedColor(0, 4), null, null},
			{INTENSE, new ModifiedColor(0, 5), null, null},
		};
		// This table has the same layout and color encoding as the 2D table.
		DEFAULT_3D_DATA_POINT_FORMATTING = new Object[][] {
			{SUBTLE, new Integer(-1), null, null},
			{SUBTLE, new Integer(-2), null, null},
			{SUBTLE, new ModifiedColor(0, 0), null, null},
			{SUBTLE, new ModifiedColor(0, 1), null, null},
			{SUBTLE, new ModifiedColor(0, 2), null, null},
			{SUBTLE, new ModifiedColor(0, 3), null, null},
			{SUBTLE, new ModifiedColor(0, 4), null, null},
			{SUBTLE, new ModifiedColor(0, 5), null, null},
			{SUBTLE, new Integer(-1), SUBTLE, new Integer(12)},
			{SUBTLE, new Integer(-2), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 0), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 1), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 2), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 3), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 4), SUBTLE, new Integer(12)},
			{SUBTLE, new ModifiedColor(0, 5), SUBTLE, new Integer(12)},
			{SUBTLE, new Integer(-1), null, null},
			{INTENSE, new Integer(-2), null, null},
			{SUBTLE, new ModifiedColor(0, 0), null, null},
			{SUBTLE, new ModifiedColor(0, 1), null, null},
			{SUBTLE, new ModifiedColor(0, 2), null, null},
			{SUBTLE, new ModifiedColor(0, 3), null, null},
			{SUBTLE, new ModifiedColor(0, 4), null, null},
			{SUBTLE, new ModifiedColor(0, 5), null, null},
			{SUBTLE, new Integer(-1), null, null},
			{INTENSE, new Integer(-2), null, null},
			{SUBTLE, new ModifiedColor(0, 0), null, null},
			{SUBTLE, new ModifiedColor(0, 1), null, null},
			{SUBTLE, new ModifiedColor(0, 2), null, null},
			{SUBTLE, new ModifiedColor(0, 3), null, null},
			{SUBTLE, new ModifiedColor(0, 4), null, null},
			{SUBTLE, new ModifiedColor(0, 5), null, null},
			{SUBTLE, new Integer(-1), SUBTLE, new ModifiedColor(-50, 15)},
			{SUBTLE, new Integer(-2), SUBTLE, new Integer(-3)},
			{SUBTLE, new ModifiedColor(0, 0), SUBTLE, new ModifiedColor(50, 0)},
			{SUBTLE, new ModifiedColor(0, 1), SUBTLE, new ModifiedColor(50, 1)},
			{SUBTLE, new ModifiedColor(0, 2), SUBTLE, new ModifiedColor(50, 2)},
			{SUBTLE, new ModifiedColor(0, 3), SUBTLE, new ModifiedColor(50, 3)},
			{SUBTLE, new ModifiedColor(0, 4), SUBTLE, new ModifiedColor(50, 4)},
			{SUBTLE, new ModifiedColor(0, 5), SUBTLE, new ModifiedColor(50, 5)},
			{SUBTLE, new Integer(-4), null, null},
			{INTENSE, new Integer(-2), null, null},
			{SUBTLE, new ModifiedColor(0, 0), null, null},
			{SUBTLE, new ModifiedColor(0, 1), null, null},
			{SUBTLE, new ModifiedColor(0, 2), null, null},
			{SUBTLE, new ModifiedColor(0, 3), null, null},
			{SUBTLE, new ModifiedColor(0, 4), null, null},
			{SUBTLE, new ModifiedColor(0, 5), null, null},
		};
		// Column 0 is the line width in points and column 1 the line color, with the same color
		// encoding as the 2D table.
		DEFAULT_LINE_DATA_POINT_FORMATTING = new Object[][] {
			{new Integer(3), new Integer(-1)},
			{new Integer(3), new Integer(-2)},
			{new Integer(3), new ModifiedColor(0, 0)},
			{new Integer(3), new ModifiedColor(0, 1)},
			{new Integer(3), new ModifiedColor(0, 2)},
			{new Integer(3), new ModifiedColor(0, 3)},
			{new Integer(3), new ModifiedColor(0, 4)},
			{new Integer(3), new ModifiedColor(0, 5)},
			{new Integer(5), new Integer(-1)},
			{new Integer(5), new Integer(-2)},
			{new Integer(5), new ModifiedColor(0, 0)},
			{new Integer(5), new ModifiedColor(0, 1)},
			{new Integer(5), new ModifiedColor(0, 2)},
			{new Integer(5), new ModifiedColor(0, 3)},
			{new Integer(5), new ModifiedColor(0, 4)},
			{new Integer(5), new ModifiedColor(0, 5)},
			{new Integer(5), new Integer(-1)},
			{new Integer(5), new Integer(-2)},
			{new Integer(5), new ModifiedColor(0, 0)},
			{new Integer(5), new ModifiedColor(0, 1)},
			{new Integer(5), new ModifiedColor(0, 2)},
			{new Integer(5), new ModifiedColor(0, 3)},
			{new Integer(5), new ModifiedColor(0, 4)},
			{new Integer(5), new ModifiedColor(0, 5)},
			{new Integer(7), new Integer(-1)},
			{new Integer(7), new Integer(-2)},
			{new Integer(7), new ModifiedColor(0, 0)},
			{new Integer(7), new ModifiedColor(0, 1)},
			{new Integer(7), new ModifiedColor(0, 2)},
			{new Integer(7), new ModifiedColor(0, 3)},
			{new Integer(7), new ModifiedColor(0, 4)},
			{new Integer(7), new ModifiedColor(0, 5)},
			{new Integer(5), new Integer(-1)},
			{new Integer(5), new Integer(-2)},
			{new Integer(5), new ModifiedColor(0, 0)},
			{new Integer(5), new ModifiedColor(0, 1)},
			{new Integer(5), new ModifiedColor(0, 2)},
			{new Integer(5), new ModifiedColor(0, 3)},
			{new Integer(5), new ModifiedColor(0, 4)},
			{new Integer(5), new ModifiedColor(0, 5)},
			{new Integer(5), new Integer(-4)},
			{new Integer(5), new Integer(-2)},
			{new Integer(5), new ModifiedColor(0, 0)},
			{new Integer(5), new ModifiedColor(0, 1)},
			{new Integer(5), new ModifiedColor(0, 2)},
			{new Integer(5), new ModifiedColor(0, 3)},
			{new Integer(5), new ModifiedColor(0, 4)},
			{new Integer(5), new ModifiedColor(0, 5)},
		};
		// Each group has six colors. applySeriesFormat cycles through a group by index modulo its
		// length and shifts luminance on each full pass.
		COLOR_REPEAT_PATTERNS = new ModifiedColor[][] {
			{new ModifiedColor(88.5, 15), new ModifiedColor(55, 15), new ModifiedColor(78, 15),
				new ModifiedColor(92.5, 15), new ModifiedColor(70, 15), new ModifiedColor(30, 15)},
			{new ModifiedColor(0, 0), new ModifiedColor(0, 1), new ModifiedColor(0, 2),
				new ModifiedColor(0, 3), new ModifiedColor(0, 4), new ModifiedColor(0, 5)},
			{new ModifiedColor(-50, 0), new ModifiedColor(-50, 1), new ModifiedColor(-50, 2),
				new ModifiedColor(-50, 3), new ModifiedColor(-50, 4), new ModifiedColor(-50, 5)},
			{new ModifiedColor(5, 15), new ModifiedColor(55, 15), new ModifiedColor(78, 15),
				new ModifiedColor(15, 15), new ModifiedColor(70, 15), new ModifiedColor(30, 15)},
		};
	}

	/*************************************************************
	 *                      Static Members                       *
	 *************************************************************/
	protected static XmlColorData mTempColorData = new XmlColorData();
	/**
	 * These are shared scratch objects for applyStyle and applyColor. Both methods are
	 * synchronized on the class because of them, and the contents are only valid until the next
	 * call to either. applyStyle calls applyColor while holding the same lock.
	 */
	protected static ShapeRenderData mTempStyleData = new ShapeRenderData();

	/*************************************************************
	 *                        Static Methods                     *
	 *************************************************************/
	public static void applyDefaultChartStyle(ChartPart part) {
		Chart chart = part.getChart();
		int style = chart.style;
		// if chart default format is not set, use the theme minor font and 10 point font size
		if (chart.defCharFormat == null)
			chart.defCharFormat = new SparseCharFormat();

		if ((chart.defCharFormat.usedMembers & SparseCharFormat.USE_FONT_INDEX) == 0) {
			// Only members whose usedMembers bit is clear are filled in, so values already set on
			// the chart are kept.
			chart.defCharFormat.fontIndex = part.getThemePart().getMinorFont();
			chart.defCharFormat.usedMembers |= SparseCharFormat.USE_FONT_INDEX;
		}
		
		if ((chart.defCharFormat.usedMembers & SparseCharFormat.USE_DOUBLE_POINT_SIZE) == 0) {
			// doublePointSize counts half points, so 20 gives the 10 point default.
			chart.defCharFormat.doublePointSize = 20;
			chart.defCharFormat.usedMembers |= SparseCharFormat.USE_DOUBLE_POINT_SIZE;
		}
		
		// set default paragraph format to have line spacing of 100
		if (chart.defParaFormat == null)
			chart.defParaFormat = new SparseParaFormat();

		// Unlike the character format, zero() discards any paragraph settings already present
		// before the spacing is set.
		chart.defParaFormat.zero();
		chart.defParaFormat.usedMembers |= SparseParaFormat.USE_LINE_SPACING;
		chart.defParaFormat.lineSpacing = 100;
		
		// Styles of 0 and below keep only the font and paragraph defaults set above. Every table
		// lookup below needs 1 to 48.
		if (style <= 0)	// when there is no style for this chart
			return;
		// From here on, style is a zero-based row from 0 to 47; applyTable3 adds the one back
		// itself.
		style--;		// the style id is 1 based, the tables are 0 based
		
		// if the default text color hasn't been set, apply it based on the style
		if ((chart.defCharFormat.usedMembers & SparseCharFormat.USE_TEXT_RGB) == 0) {
			// styles 41-48 use white as the default font color,
			// the others take it from the line formatting table
			if (style >= 40 && style <= 47) {
				chart.defCharFormat.textRGB = Canvas.WHITE;
				chart.defCharFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
			} else {
				// set the data to the default
				mTempStyleData.reset();
				applyTable2(part, style, 1, mTempStyleData);
				chart.defCharFormat.textRGB = mTempStyleData.getProperty(ShapeRenderData.DFFP_LINECOLOR);
				chart.defCharFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
			}
		}
		
		// go through the axes and apply their default styles
		if (chart.axes != null) {
			for (int i = 0; i < chart.axes.length; i++) {
				Axis axis = chart.axes[i];
				// apply style to the axis itself
				applyTable2(part, style, 1, axis);
				// Each axis and its gridlines take outline column 1 and then the subtle line ref.
				applyStyle(part, SUBTLE, true, axis);
				
				if (axis.majorGridlines != null) {
					applyTable2(part, style, 1, axis.majorGridlines);
					applyStyle(part, SUBTLE, true, axis.majorGridlines);
				}
				
				if (axis.minorGridlines != null) {
					applyTable2(part, style, 1, axis.minorGridlines);
					applyStyle(part, SUBTLE, true, axis.minorGridlines);
				}
			}
		}
		
		// give the chart itself the default styling
		applyTable2(part, style, 3, chart);
		// The chart takes an outline from line column 3, then fill column 1, then the subtle fill
		// ref.
		applyTable3(part, style, 1, chart);
		applyStyle(part, SUBTLE, false, chart);
		
		// apply the styling to the data table, if present
		if (chart.dataTable != null) {
			applyTable2(part, style, 3, chart.dataTable);
			applyStyle(part, SUBTLE, true, chart.dataTable); 
		}
			
		// apply styles for the surfaces, if present
		if (chart.floor != null) {
			// The floor takes an outline as well as a fill; the back wall below gets only the fill
			// columns.
			applyTable2(part, style, 3, chart.floor);
			applyTable3(part, style, 2,  chart.floor);
			applyTable3(part, style, 3,  chart.floor);
		}
		
		if (chart.backWall != null) {
			applyTable3(part, style, 2, chart.backWall);
			applyTable3(part, style, 3, chart.backWall);
		}

		// if there is no plot area properties, we create our own w/ default fill/outline
		if (chart.plotAreaProps == null)
			chart.plotAreaProps = new ShapeRenderData();

		// apply default fill for plot area
		if (chart.chartType != null && chart.chartType.getChartType() != BaseChart.CHART_3D_FILL) {
			applyTable3(part, style, 2, chart.plotAreaProps);
			applyStyle(part, SUBTLE, false, chart.plotAreaProps);
		}

		// apply the chart type specific styles
		if (chart.chartType != null && chart.chartType.series != null) {
			Vector seriesList = chart.chartType.series;
			int numSeries = seriesList.size();
			for (int i = 0; i < numSeries; i++) {
				Series series = (Series)seriesList.elementAt(i);
				if (series.trendlines != null) {
					for (int j = 0; j < series.trendlines.size(); j++) {
						Trendline trendline = (Trendline)series.trendlines.elementAt(j);
						applyTable2(part, style, 4, trendline);
						applyStyle(part, SUBTLE, true, trendline);
					}
				}
				
				if (series.errorBars != null) {
					applyTable2(part, style, 4, series.errorBars);
					applyStyle(part, SUBTLE, true, series.errorBars);
				}
				
				if (chart.chartType.varyColors == true) {
					// Each series gets a point for every index below this count, and points are
					// added where none exist.
					int numCategories = chart.chartType.getMaxNumSeriesCategories();
					for (int j = 0; j < numCategories; j++) {
						// get formatting for this data point if it is there
						DataPoint dPt = series.getDataPointFormatting(j);
						
						if (dPt == null) {
							dPt = new DataPoint();
							// A missing point is created so that each category can get its own
							// color. idx ties it to category j.
							dPt.fakeForStyle = true;	// we are adding this for style only and know
														// that it might not need to be written out
							dPt.idx = j;
							if (series.dataPoints == null)
								series.dataPoints = new Vector();

							series.dataPoints.addElement(dPt);
						}
						
						applySeriesFormat(part, j, numCategories, dPt);
					}
				}
				// The series is colored by series.index, not by the loop position, over numSeries.
				// Data points above are colored by category number over numCategories.
				applySeriesFormat(part, series.index, numSeries, series);
			}
			
			// apply styles for any chart type specifics
			applyChartSpecificStyles(part);
		}
	}
	
	protected static void applyChartSpecificStyles(ChartPart part) {
		Chart chart = part.getChart();
		// This is recomputed from chart.style. It is only reached from applyDefaultChartStyle
		// after the style <= 0 return, so the result is 0 to 47.
		int style = chart.style - 1;
		
		if (chart.chartType instanceof BarChart2d) {
			BarChart2d bar = (BarChart2d)chart.chartType;
			if (bar.seriesLines != null) {
				applyTable2(part, style, 4, bar.seriesLines);
				applyStyle(part, SUBTLE, true, bar.seriesLines);
			}
		} 
		else if (chart.chartType instanceof LineChart2d) {
			LineChart2d line = (LineChart2d)chart.chartType;
			if (line.dropLines != null) {
				applyTable2(part, style, 4, line.dropLines);
				applyStyle(part, SUBTLE, true, line.dropLines);
			}
			
			if (line.hiLowLines != null) {
				applyTable2(part, style, 4, line.hiLowLines);
				applyStyle(part, SUBTLE, true, line.hiLowLines);
			}
			
			// Up and down bars take both colors and refs from UP_DOWN_BAR_FORMATTING instead of
			// the line table.
			if (line.upBars != null)
				applyTable4(part, style, true, line.upBars);
			if (line.downBars != null)
				applyTable4(part, style, false, line.downBars);
		} 
		else if (chart.chartType instanceof AreaChart2d) {
			AreaChart2d area = (AreaChart2d)chart.chartType;
			if (area.dropLines != null) {
				applyTable2(part, style, 4, area.dropLines);
				applyStyle(part, SUBTLE, true, area.dropLines);
			}
		}
	}
	
	/**
	 * Colors one series or data point from the data point table that the chart type selects. index
	 * is the position being colored and numSeries the count it is spread over. chart.style must be
	 * 1 to 48, since the zero-based style picks a table row directly. Chart types other than 0, 1
	 * and 2 leave all four values null.
	 */
	protected static void applySeriesFormat(ChartPart part, int index, int numSeries, ShapeRenderData data) {
		Chart chart = part.getChart();
		int style = chart.style - 1;
		int lineWidth = -1;
		int chartType = chart.chartType.getChartType();
		
		// set up defaults for the various formatting values
		Object fillStyle = null;
		Object fillPattern = null;
		Object lineStyle = null;
		Object linePattern = null;

		switch (chartType) {
			case 0:	// 2D data point table
				fillStyle = DEFAULT_2D_DATA_POINT_FORMATTING[style][0];
				fillPattern = DEFAULT_2D_DATA_POINT_FORMATTING[style][1];
				lineStyle = DEFAULT_2D_DATA_POINT_FORMATTING[style][2];
				linePattern = DEFAULT_2D_DATA_POINT_FORMATTING[style][3];
				break;
			case 1:	// 3D data point table
				fillStyle = DEFAULT_3D_DATA_POINT_FORMATTING[style][0];
				fillPattern = DEFAULT_3D_DATA_POINT_FORMATTING[style][1];
				lineStyle = DEFAULT_3D_DATA_POINT_FORMATTING[style][2];
				linePattern = DEFAULT_3D_DATA_POINT_FORMATTING[style][3];
				break;
			case 2:	// line data point table
				// Width 3 later becomes 914400 * 3 / 72 = 38100 EMUs, and 5 becomes 63500. A width
				// already set on the element is kept.
				lineWidth = ((Integer)DEFAULT_LINE_DATA_POINT_FORMATTING[style][0]).intValue();
				linePattern = DEFAULT_LINE_DATA_POINT_FORMATTING[style][1];
				break;
		}
		
		// apply the line pattern formatting if we have something here
		if (linePattern != null) {
			// if the value is a positive number, it is a theme color,
			// a negative number references a predefined color series
			if (linePattern instanceof Integer) {
				// A negative value -n selects COLOR_REPEAT_PATTERNS[n - 1], so -1 to -4 map to
				// groups 0 to 3.
				int color = ((Integer)linePattern).intValue();
				if (color >= 0) {
					applyColor(part, color, 0, true, data);
				} else {
					// go get the right group of repeat colors (offset is 1, since
					// we don't want to ever use id of 0)
					Object[] repeatColors = COLOR_REPEAT_PATTERNS[-(color + 1)];
					// now we need to figure out what to display based on the number of series
					// and the number of colors in the repeat pattern
					int colorIndex = index % repeatColors.length;
					int indexMod = index / repeatColors.length;
					// With six colors per group and numSeries 8, modDenom starts at 8 / 6 = 1 and
					// is raised to 3 below because 8 is not a multiple of 6; index 7 then uses
					// colorIndex 1 with indexMod 1, a shift of -70 + (2 / 3) * 140 = 23.33, and
					// index 1 gets -23.33.
					int modDenom = numSeries / repeatColors.length;
					
					// now we make the modifications to the color based on index and number of series 
					ModifiedColor temp = (ModifiedColor)repeatColors[colorIndex];
					
					// if we are perfectly divisible (0 remainder) we have our modDenom set correctly
					if (numSeries % repeatColors.length != 0)
						modDenom += 2;
						
					// we also apply a secondary modification to the lum value of the pattern modification
					double modification = -70 + ((double)(indexMod + 1) / (double)modDenom) * 140;
					// The luminance shift is added to the group entry's own mod. Each full pass
					// through the six colors moves every color further along the same -70 to +70
					// scale.
					applyColor(part, temp.colorId, temp.mod + modification, true, data);
				}
			} else if (linePattern instanceof ModifiedColor) {
				ModifiedColor temp = (ModifiedColor)linePattern;
				// A single color is spread evenly by position. With numSeries 3, index 0, 1 and 2
				// get -35, 0 and +35, so for any index below numSeries the shift stays strictly
				// between -70 and +70.
				double modification = -70 + 140 * ((double)(index + 1) / (numSeries + 1));
				applyColor(part, temp.colorId, temp.mod + modification, true, data);
			}
		}
		
		// line width (property 16) from points to EMUs
		if (!data.isPropSet(ShapeRenderData.DFFP_LINEWIDTH))
			data.setProperty(ShapeRenderData.DFFP_LINEWIDTH, (914400 * lineWidth) / 72, 0);
		
		// The order is line color, line width, line style, then fill color and fill style, so each
		// style ref is applied after its color.
		applyStyle(part, lineStyle, true, data);	 	
		
		// apply the fill pattern formatting if we have something here
		if (fillPattern != null) {
			// if the value is a positive number, it is a theme color,
			// a negative number references a predefined color series
			if (fillPattern instanceof Integer) {
				// This uses the same color encoding and luminance math as the line branch above,
				// applied as a fill; keep the two in step.
				int color = ((Integer)fillPattern).intValue();
				if (color >= 0) {
					applyColor(part, color, 0, false, data);
				} else {
					// go get the right group of repeat colors (offset is 1, since
					// we don't want to ever use id of 0)
					Object[] repeatColors = COLOR_REPEAT_PATTERNS[-(color + 1)];
					// now we need to figure out what to display based on the number of series
					// and the number of colors in the repeat pattern
					int colorIndex = index % repeatColors.length;
					int indexMod = index / repeatColors.length;
					int modDenom = numSeries / repeatColors.length;
					
					// now we make the modifications to the color based on index and number of series 
					ModifiedColor temp = (ModifiedColor)repeatColors[colorIndex];
					
					// if we are perfectly divisible (0 remainder) we have our modDenom set correctly
					if (numSeries % repeatColors.length != 0)
						modDenom += 2;
					// we also apply a secondary modification to the lum value of the pattern modification
					double modification = -70 + ((double)(indexMod + 1) / (double)modDenom) * 140;
					applyColor(part, temp.colorId, temp.mod + modification, false, data);
				}
			} else if (fillPattern instanceof ModifiedColor) {
				ModifiedColor temp = (ModifiedColor)fillPattern;
				double modification = -70 + 140 * ((double)(index + 1) / (double)(numSeries + 1));
				applyColor(part, temp.colorId, temp.mod + modification, false, data);
			}
		}

		applyStyle(part, fillStyle, false, data);	 	
	}

	
	/**
	 * Applies style with index "style" from the line formatting table.
	 * The formatting for the specified element (defined as the "column") is applied to "element".
	 * @param style the style (row) in the table
	 * @param column the column in the table to use for formatting
	 * @param element the element that we are applying style data from table 2 to
	 */
	protected static void applyTable2(ChartPart part, int style, int column, ShapeRenderData element) {
		// Rows are scanned in order and the first whose range includes style wins; if none
		// matches, nothing is applied. style is compared as given here, while applyTable3 compares
		// style + 1, so the same row bounds line up with different style ids in the two tables.
		for (int i = 0; i < DEFAULT_LINE_FORMATTING.length; i++) {
			if (((DataRange)DEFAULT_LINE_FORMATTING[i][0]).includes(style, true)) {
				applyStyle(part, DEFAULT_LINE_FORMATTING[i][column], true, element);
				break;
			}
		}
	}
	
	/**
	 * Applies style with index "style" from the fill formatting table.
	 * The formatting for the specified element (defined as the "column") is applied to "element".
	 * @param style the style (row) in the table
	 * @param column the column in the table to use for formatting
	 * @param element the element that we are applying style data from table 3 to
	 */
	protected static void applyTable3(ChartPart part, int style, int column, ShapeRenderData element) {
		// This is the same first-match scan as applyTable2, but against style + 1, and the chosen
		// value is applied as a fill rather than an outline.
		for (int i = 0; i < DEFAULT_FILL_FORMATTING.length; i++) {
			// fill table is off by 1
			if (((DataRange)DEFAULT_FILL_FORMATTING[i][0]).includes(style+1, true)) {
				applyStyle(part, DEFAULT_FILL_FORMATTING[i][column], false, element);
				break;
			}
		}
	}
	
	/**
	 * Applies style with index "style" from the up/down bar formatting table to "element".
	 * @param style the style (row) in the table
	 * @param isUp is this the style for the up bars or down bars style
	 * @param element the element that we are applying style data from table 4 to
	 */
	protected static void applyTable4(ChartPart part, int style, boolean isUp, ShapeRenderData element) {
		// Rows here are taken directly by index with no range check, so style must be 0 to 47. An
		// Integer in column 4 or in the fill columns is passed to applyColor as a theme color id
		// with no luminance change, not as a style ref. A null line ref passes through applyStyle
		// as a zero outline color.
		Object lineLuminance = UP_DOWN_BAR_FORMATTING[style][4];
		Object line = UP_DOWN_BAR_FORMATTING[style][3];
		Object fill = UP_DOWN_BAR_FORMATTING[style][2];
		Object fillLum = null;
		if (isUp)
			fillLum = UP_DOWN_BAR_FORMATTING[style][0];
		else
			fillLum = UP_DOWN_BAR_FORMATTING[style][1];
		
		if (lineLuminance != null) {
			if (lineLuminance instanceof ModifiedColor)
				applyColor(part, ((ModifiedColor)lineLuminance).colorId, ((ModifiedColor)lineLuminance).mod, true, element);
			else
				applyColor(part, ((Integer)lineLuminance).intValue(), 0, true, element);
		}

		applyStyle(part, line, true, element);	 	
		
		if (fillLum != null) {
			if (fillLum instanceof ModifiedColor)
				applyColor(part, ((ModifiedColor)fillLum).colorId, ((ModifiedColor)fillLum).mod, false, element);
			else
				applyColor(part, ((Integer)fillLum).intValue(), 0, false, element);
		}

		applyStyle(part, fill, false, element);	 	
	}

	
	/**
	 * Applies the style data for "style" to "element". A null style clears the outline/fill color,
	 * a modified color is applied as a color, a positive integer is used as a theme style reference.
	 * @param style modified color or theme ID
	 * @param stroke is this an outline style?
	 * @param element the element that we are applying style data to
	 */
	protected synchronized static void applyStyle(ChartPart part, Object style, boolean stroke, ShapeRenderData element) {
		// set the fill or line style
			if (style == null) {
				// A null cell is not skipped: it passes a zero color to the element, using the
				// same property numbers applyColor uses for the outline or fill.
				mTempStyleData.reset();
				// special case. set style to set outline/fill to 0
				if (stroke) {
					mTempStyleData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, ShapeConstants.STROKE_FLAGS, 0);
					mTempStyleData.setProperty(ShapeRenderData.DFFP_LINECOLOR, 0, 0);
				} else {
					mTempStyleData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, ShapeConstants.FILL_FLAGS, 0);
					mTempStyleData.setProperty(ShapeRenderData.DFFP_FILLCOLOR, 0, 0);
				}

				element.applyStyle(mTempStyleData);
			} else if (style instanceof ModifiedColor) {
				ModifiedColor color = (ModifiedColor)style;
				applyColor(part, color.colorId, color.mod, stroke, element);
			} else if (style instanceof Integer) {
				int key = ((Integer)style).intValue();
				// Integers of 0 and below do nothing here. Negative values only have meaning in
				// applySeriesFormat, which resolves them before reaching this method.
				if (key > 0) {
					mTempStyleData.reset();
					if (stroke)
						part.getThemePart().processLineRef(key, mTempStyleData, mTempColorData, part.getColorMap());
					else
						part.getThemePart().processFillRef(key, mTempStyleData, mTempColorData, part.getColorMap());
					element.applyStyle(mTempStyleData);
				}
			}
	}
	
	/**
	 * Applies color data with id "colorId" using "modification" as the luminance percentage.
	 * @param colorId theme color id
	 * @param modification luminance modification percent
	 * @param stroke is this an outline style?
	 * @param element the element that we are applying style data to
	 */
	protected synchronized static void applyColor(ChartPart part, int colorId, double modification, boolean stroke, ShapeRenderData element) {
		// Both scratch objects are cleared first, so nothing from the previous element carries
		// over.
		mTempStyleData.reset();
		// store the style temp color here
		mTempColorData.zero();
		// build scheme color ref data
		mTempColorData.typeOfColorFlags = XmlColorData.XML_BG_COLOR_TYPE_SCHEME_CLR;
		// A shift of +25 is written as a tint of 75, and a shift of -25 as a shade
		// of 75. Zero adds nothing and leaves the plain theme color. The (int) cast truncates
		// toward zero, so 23.33 becomes 23 and is written as 77.
		mTempColorData.colorData1 = colorId;
		
		// lum modifications
		// in the case of a positive, the math is a little backwards. luminance of 100 represents a complete fade to white
		// but, luminance of 0 is the norm. We have to adjust for that
		if (modification > 0)
			mTempColorData.xmlColorModifications.addModification(XmlColorModifications.XML_COLOR_ELEMENT_TINT, 100 - (int)modification);
		// we just set it normally on the negative side, because that goes from 100 to 0 naturally in lum mod
		else if (modification < 0)
			mTempColorData.xmlColorModifications.addModification(XmlColorModifications.XML_COLOR_ELEMENT_SHADE, (int)modification + 100);
		
		// set the fill (could also set a styleRef index, but we assume there is none)
		// set the line/fill style and color
		if (stroke) {
			mTempStyleData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, ShapeConstants.STROKE_FLAGS, 0);
			mTempStyleData.setProperty(ShapeRenderData.DFFP_LINECOLOR, mTempColorData.getARGB(part.getThemePart(), part.getColorMap()), 0);
		} else {
			mTempStyleData.setProperty(ShapeRenderData.DFFP_FNOFILLHITTEST, ShapeConstants.FILL_FLAGS, 0);
			mTempStyleData.setProperty(ShapeRenderData.DFFP_FILLCOLOR, mTempColorData.getARGB(part.getThemePart(), part.getColorMap()), 0);
		}

		element.applyStyle(mTempStyleData);
	}
	
	/*************************************************************
	 *                          Inner Classes                    *
	 *************************************************************/
	private static class ModifiedColor {
		double mod;
		int colorId;
		
		public ModifiedColor(double modifier, int colorId) {
			mod = modifier;
			this.colorId = colorId;
		}
	}
}
