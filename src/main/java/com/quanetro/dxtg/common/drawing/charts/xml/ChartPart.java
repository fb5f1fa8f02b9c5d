package com.quanetro.dxtg.common.drawing.charts.xml;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.drawing.ShapeConstants;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.XmlColorData;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.CategoryAxis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabel;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.DataTable;
import com.quanetro.dxtg.common.drawing.charts.DateAxis;
import com.quanetro.dxtg.common.drawing.charts.ErrorBars;
import com.quanetro.dxtg.common.drawing.charts.Layout;
import com.quanetro.dxtg.common.drawing.charts.Legend;
import com.quanetro.dxtg.common.drawing.charts.LegendEntry;
import com.quanetro.dxtg.common.drawing.charts.Marker;
import com.quanetro.dxtg.common.drawing.charts.MultiLevelStringRef;
import com.quanetro.dxtg.common.drawing.charts.NumberLiteral;
import com.quanetro.dxtg.common.drawing.charts.NumberRef;
import com.quanetro.dxtg.common.drawing.charts.PictureOptions;
import com.quanetro.dxtg.common.drawing.charts.RichText;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.SeriesAxis;
import com.quanetro.dxtg.common.drawing.charts.StringLiteral;
import com.quanetro.dxtg.common.drawing.charts.StringRef;
import com.quanetro.dxtg.common.drawing.charts.Title;
import com.quanetro.dxtg.common.drawing.charts.Trendline;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.Wall;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart3d;
import com.quanetro.dxtg.common.drawing.charts.types.AreaSeries;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart3d;
import com.quanetro.dxtg.common.drawing.charts.types.BarSeries;
import com.quanetro.dxtg.common.drawing.charts.types.BaseChart;
import com.quanetro.dxtg.common.drawing.charts.types.DoughnutChart;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart3d;
import com.quanetro.dxtg.common.drawing.charts.types.LineSeries;
import com.quanetro.dxtg.common.drawing.charts.types.OfPieChart;
import com.quanetro.dxtg.common.drawing.charts.types.PieChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.PieChart3d;
import com.quanetro.dxtg.common.drawing.charts.types.PieSeries;
import com.quanetro.dxtg.common.drawing.charts.types.ScatterChart;
import com.quanetro.dxtg.common.drawing.text.CharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;
import com.quanetro.dxtg.common.drawing.xml.DrawingPart;
import com.quanetro.dxtg.common.drawing.xml.PicTable;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ChartPart extends DrawingPart implements XmlChartConstants
{
	// The Chart representation of the chart
	private Chart mChart = null;

	// The current RichText element being parsed
	private RichText mCurrentRichText = null;

	// AutoFitScaling object for tracking auto fit scaling on the chart
	private AutoFitScaling mAutoFitScaling = new AutoFitScaling();
	
	/**
	 * Creates a new ChartPart
	 *
	 * @param chartToParse The chart representation for opening the file
	 */
	public ChartPart(Chart chartToParse)
	{
		mChart = chartToParse;
	}

	/**
	 * Gets an attribute value as a double
	 *
	 * @param defaultValue The default value of the attribute
	 * @param attrIndex The index of the attribute
	 * @return The parsed value
	 */
	private double getAttrAsDouble(double defaultValue, int attrIndex)
	{
		double val = defaultValue;

		try
		{
			val = Double.parseDouble(XmlUtils.getAttrValueString(
					mParsedItem, attrIndex));
		}
		catch (NumberFormatException nfe)
		{
		}

		return val;
	}
	
	/**
	 * Load and parse a Chart from the input stream
	 *
	 * @param inputStream The stream containing the data
	 * @param name The name of the file
	 * @param relPart The relationship info part
	 * @param theme The theme part
	 * @param fonts The font table
	 * @param picTable The picture hash used while parsing
	 */
	public void load(InputStream inputStream, String name,
			XmlRelationshipPart relPart, ThemePart theme, Vector fonts, PicTable picTable)
		throws IOException
	{
		super.load(fonts, theme, picTable);

		mRelationshipPart = relPart;

		mTokenizer.initialize(inputStream);
		parseChartSpace();

		// Set the font table
		mChart.mFontTable = mFontMap;

		// If you do not receive a chart style then you should
		// default to style 2.
		if (mChart.style < 0)
		{
			mChart.style = 2;
		}

		// Apply any necessary defaults based on the chart style
		ChartStyleHelper.applyDefaultChartStyle(this);
	}

	/**
	 * Gets the chart
	 *
	 * @return The Chart object for this part
	 */
	public Chart getChart()
	{
		return mChart;
	}
	
	/**
	 * Get the theme part
	 *
	 * @return The theme part
	 */
	public ThemePart getThemePart()
	{
		return mThemePart;
	}
	
	/**
	 * Gets the color map
	 *
	 * @return The color mapping
	 */
	public IntVector getColorMap()
	{
		return mColorMapping;	
	}
	
	public String getPlainTitle()
	{
		return getChart().plainTitle;
	}
	
	/**
	 * Parse a chart space element
	 */
	private void parseChartSpace()
	{
		// Find the chartSpace tag
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(CHART_SPACE_ELEMENT))
			{
				break;
			}
		}

		if (mParsedItem.isStartElement(CHART_SPACE_ELEMENT))
		{
			// Loop inside the chart space
			int i;
			while (mTokenizer.parseItem(mParsedItem))
			{
				// Check for color map override
				if (mParsedItem.isStartOrEmptyElement(CLR_MAP_OVR_ELEMENT))
				{
					// Create color map if it isn't setup yet
					if (mColorMapping == null)
					{
						mColorMapping = new IntVector(17);
						for (i = 0; i < 17; i++)
						{
							mColorMapping.addElement(i);
						}
					}

					for (i = 0; i < mParsedItem.attributeCount; i++)
					{
						mColorMapping.setElementAt(
								getSchemeColorTypeFromName(mParsedItem, i),
								getSchemeColorTypeFromValue(mParsedItem, i));
					}
				}
				// Check for 1904 style dates
				else if (mParsedItem.isStartOrEmptyElement(DATE_1904_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						mChart.use1904Dates =
							XmlUtils.parseBooleanAttrValue(mParsedItem, i);
					}
				}
				// Check for rounded corners
				else if (mParsedItem.isStartOrEmptyElement(ROUNDED_CORNERS_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						mChart.roundedCorners =
							XmlUtils.parseBooleanAttrValue(mParsedItem, i);
					}
				}
				// Check for language
				else if (mParsedItem.isStartOrEmptyElement(LANG_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						mChart.language =
							XmlUtils.getAttrValueString(mParsedItem, i);
					}
				}
				// Check for chart style
				else if (mParsedItem.isStartOrEmptyElement(CHART_STYLE_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						mChart.style =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
				// Check for shape properties
				else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
				{
					parseShapeProperties(SP_PR_ELEMENT, mChart);
				}
				// Check for text properties
				else if (mParsedItem.isStartOrEmptyElement(TX_PR_ELEMENT))
				{
					parseTxPrForCharFormat(
							mChart.defCharFormat, mChart.defParaFormat);
				}
				// Check for chart tag
				else if (mParsedItem.isStartElement(CHART_ELEMENT))
				{
					parseChart();
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
	}

	/**
	 * Parse a chart element
	 */
	protected void parseChart()
	{
		int i;
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(CHART_ELEMENT))
			{
				// Exit out of the chart tag
				break;
			}

			// Check for auto title deleted tag
			if (mParsedItem.isStartOrEmptyElement(AUTO_TITLE_DELETED_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					mChart.autoTitleDeleted =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check display blanks as tag
			else if (mParsedItem.isStartOrEmptyElement(DISP_BLANKS_AS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, GAP_VALUE))
					{
						mChart.dispBlankAs = Chart.BLANK_AS_GAP;
					}
					else if (mParsedItem.isAttrValue(i, SPAN_VALUE))
					{
						mChart.dispBlankAs = Chart.BLANK_AS_SPAN;
					}
					else if (mParsedItem.isAttrValue(i, ZERO_VALUE))
					{
						mChart.dispBlankAs = Chart.BLANK_AS_ZERO;
					}
					else
					{
						mChart.dispBlankAs = -1;
					}
				}
			}
			// Check for plot visible only tag
			else if (mParsedItem.isStartOrEmptyElement(PLOT_VIS_ONLY_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					mChart.plotVisOnly =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for show data lables over max tag
			else if (mParsedItem.isStartOrEmptyElement(SHOW_D_LBLS_OVER_MAX_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					mChart.showDLblsOverMax =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for back wall tag
			else if (mParsedItem.isStartOrEmptyElement(BACK_WALL_ELEMENT))
			{
				mChart.backWall = parseWall(BACK_WALL_ELEMENT);
			}
			// Check for side wall element
			else if (mParsedItem.isStartOrEmptyElement(SIDE_WALL_ELEMENT))
			{
				mChart.sideWall = parseWall(SIDE_WALL_ELEMENT);
			}
			// Check for floor element
			else if (mParsedItem.isStartOrEmptyElement(FLOOR_ELEMENT))
			{
				mChart.floor = parseWall(FLOOR_ELEMENT);
			}
			// Check for legend tag
			else if (mParsedItem.isStartElement(LEGEND_ELEMENT))
			{
				mChart.legend = parseLegend();
			}
			// Check for title tag
			else if (mParsedItem.isStartElement(TITLE_ELEMENT))
			{
				mChart.title = parseTitle(TITLE_ELEMENT);
				if(mChart.title!=null && mChart.title.text!=null) {
					if (mChart.title.text instanceof RichText) { 
						RichText titleText  = (RichText)mChart.title.text;
						if (titleText.mTextCount>0 && titleText.mStringBuffers.size()>0) {
							mChart.plainTitle = new String((StringBuffer)titleText.mStringBuffers.elementAt(0));
						}
					} 
					else if(mChart.title.text instanceof StringRef){
						StringRef titleText = (StringRef)mChart.title.text;
						if(titleText.strings.size()>0){
							mChart.plainTitle = (String)titleText.strings.elementAt(0);
						}
						//two ways of storing a title.
						if(titleText.formulaIndex>=0){
							mChart.title.formulaIndex = titleText.formulaIndex;
						}
					}	
					if(mChart.plainTitle!=null && mChart.plainTitle.length()>0){
						
						int index;
						index = mChart.plainTitle.indexOf('\r');
						if(index>=0){
							mChart.plainTitle = mChart.plainTitle.substring(0,index);
						}
						if((index=mChart.plainTitle.indexOf('\n'))>=0){
							mChart.plainTitle = mChart.plainTitle.substring(0,index);
						}
					}	
				}			
			}
			// Check for plot area tag
			else if (mParsedItem.isStartElement(PLOT_AREA_ELEMENT))
			{
				parsePlotArea();
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}
	}

	/**
	 * Parse a text properties tag
	 *
	 * @param charFormat The SparseCharFormat for all the default
	 *	character properties
	 * @param paraFormat The SparseParaFormat for all the default
	 *	paragraph properties
	 */
	protected void parseTxPrForCharFormat(
			SparseCharFormat charFormat, SparseParaFormat paraFormat)
	{
		// Loop inside this tag
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(TX_PR_ELEMENT))
			{
				// Exit out of the tag
				break;
			}

			// Check for paragraph properties
			if (mParsedItem.isStartOrEmptyElement(PARA_PROPS_ELEMENT))
			{
				parseParagraphProperties(
						PARA_PROPS_ELEMENT, paraFormat, charFormat, false);
			}
		}
	}

	/**
	 * Parse a wall tag
	 *
	 * @param wallTag The wall tag byte array to find
	 * @return The parsed wall
	 */
	protected Wall parseWall(byte[] wallTag)
	{
		int i;
		Wall wall = new Wall();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(wallTag))
			{
				// End of the wall tag
				break;
			}
			else if (mParsedItem.isStartOrEmptyElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, wall);
			}
			else if (mParsedItem.isStartOrEmptyElement(THICKNESS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					wall.thickness =
						 XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartElement(PICTURE_OPTIONS_ELEMENT))
			{
				wall.pictureOptions =
					parsePictureOptions();
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return wall;
	}

	/**
	 * Parse a picture option tag
	 *
	 * @return The parsed picture options
	 */
	protected PictureOptions parsePictureOptions()
	{
		int i;
		PictureOptions picOpt = new PictureOptions();

		// Loop inside this tag
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(
					PICTURE_OPTIONS_ELEMENT))
			{
				// Exit out of the picture options tag
				break;
			}

			// Check for apply to end tag
			if (mParsedItem.isStartOrEmptyElement(APPLY_TO_END_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					picOpt.applyToEnd =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for apply to front tag
			else if (mParsedItem.isStartOrEmptyElement(APPLY_TO_FRONT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					picOpt.applyToFront =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for apply to sides tag
			else if (mParsedItem.isStartOrEmptyElement(APPLY_TO_SIDES_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					picOpt.applyToSides =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for picture format tag
			else if (mParsedItem.isStartOrEmptyElement(PICTURE_FORMAT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, PICTURE_FORMAT_STACK_VALUE))
					{
						picOpt.format = PictureOptions.FORMAT_STACK;
					}
					else if (mParsedItem.isAttrValue(i,
							PICTURE_FORMAT_STACK_SCALE_VALUE))
					{
						picOpt.format = PictureOptions.FORMAT_STACK_SCALE;
					}
					else if (mParsedItem.isAttrValue(i,
							PICTURE_FORMAT_STRETCH))
					{
						picOpt.format = PictureOptions.FORMAT_STRETCH;
					}
				}
			}
			// Check for picture stack unit
			else if (mParsedItem.isStartOrEmptyElement(PICTURE_STACK_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					picOpt.unit =
						getAttrAsDouble(picOpt.unit, i);
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return picOpt;
	}

	/**
	 * Parses a legend tag
	 *
	 * @return The parsed Legend
	 */
	protected Legend parseLegend()
	{
		int i;
		Legend legend = new Legend();

		// Loop inside this tag
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(LEGEND_ELEMENT))
			{
				// Exit out of the legend tag
				break;
			}

			if (mParsedItem.isStartElement(LEGEND_ENTRY_ELEMENT))
			{
				// Parse the legend entry
				LegendEntry entry = new LegendEntry();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(LEGEND_ENTRY_ELEMENT))
					{
						// Exit out of the legend entry tag
						break;
					}

					// Check for the index tag
					if (mParsedItem.isStartOrEmptyElement(IDX_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							entry.index = XmlUtils.parseIntAttrValue(mParsedItem, i);
						}
					}
					// Check for the delete tag
					else if (mParsedItem.isStartOrEmptyElement(DELETE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							entry.delete = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
						}
					}
					// Check for text properties
					else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
					{
						parseTxPrForCharFormat(
								entry.defCharFormat, entry.defParaFormat);
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				if (legend.legendEntries == null)
				{
					legend.legendEntries = new Vector<>();
				}

				legend.legendEntries.addElement(entry);
			}
			// Check for shape properties
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, legend);
			}
			// Check for text properties
			else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
			{
				parseTxPrForCharFormat(
						legend.defCharFormat, legend.defParaFormat);
			}
			// Check for overlay tag
			else if (mParsedItem.isStartOrEmptyElement(OVERLAY_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				legend.overlay = (i >= 0) ?
					XmlUtils.parseBooleanAttrValue(mParsedItem, i) : false;
			}
			// Check for layout tag
			else if (mParsedItem.isStartElement(LAYOUT_ELEMENT))
			{
				legend.layout = parseLayout();
			}
			// Check for legend position tag
			else if (mParsedItem.isStartOrEmptyElement(LEGEND_POS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, ALGN_VALUE_B))
					{
						legend.legendPos = Legend.LEGEND_POS_B;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_T))
					{
						legend.legendPos = Legend.LEGEND_POS_T;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_L))
					{
						legend.legendPos = Legend.LEGEND_POS_L;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_R))
					{
						legend.legendPos = Legend.LEGEND_POS_R;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_TR))
					{
						legend.legendPos = Legend.LEGEND_POS_TR;
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return legend;
	}

	/**
	 * Parse a layout tag
	 *
	 * @return The parsed layout
	 */
	protected Layout parseLayout()
	{
		int i;
		Layout layout = null;

		// Search for manual layout tag
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(LAYOUT_ELEMENT))
			{
				// Exit out of the layout tag
				break;
			}

			// Check for the manual layout tag
			if (mParsedItem.isStartElement(MANUAL_LAYOUT_ELEMENT))
			{
				// Parse the layout
				layout = new Layout();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(MANUAL_LAYOUT_ELEMENT))
					{
						// Exit out of the layout
						break;
					}

					// Check the x tag
					if (mParsedItem.isStartOrEmptyElement(X_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							layout.x = getAttrAsDouble(
									layout.x, i);
						}
					}
					// Check the y tag
					else if (mParsedItem.isStartOrEmptyElement(Y_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							layout.y = getAttrAsDouble(
									layout.y, i);
						}
					}
					// Check the w tag
					else if (mParsedItem.isStartOrEmptyElement(W_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							layout.w = getAttrAsDouble(
									layout.w, i);
						}
					}
					// Check the h tag
					else if (mParsedItem.isStartOrEmptyElement(H_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							layout.h = getAttrAsDouble(
									layout.h, i);
						}
					}
					// Check the xMode tag
					else if (mParsedItem.isStartOrEmptyElement(X_MODE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, MODE_EDGE))
							{
								layout.xEdge = true;
							}
							else if (mParsedItem.isAttrValue(i, MODE_FACTOR))
							{
								layout.xEdge = false;
							}
						}
					}
					// Check the yMode tag
					else if (mParsedItem.isStartOrEmptyElement(Y_MODE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, MODE_EDGE))
							{
								layout.yEdge = true;
							}
							else if (mParsedItem.isAttrValue(i, MODE_FACTOR))
							{
								layout.yEdge = false;
							}
						}
					}
					// Check the wMode tag
					else if (mParsedItem.isStartOrEmptyElement(W_MODE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, MODE_EDGE))
							{
								layout.wEdge = true;
							}
							else if (mParsedItem.isAttrValue(i, MODE_FACTOR))
							{
								layout.wEdge = false;
							}
						}
					}
					// Check the hMode tag
					else if (mParsedItem.isStartOrEmptyElement(H_MODE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, MODE_EDGE))
							{
								layout.hEdge = true;
							}
							else if (mParsedItem.isAttrValue(i, MODE_FACTOR))
							{
								layout.hEdge = false;
							}
						}
					}
					// Check the layout target tag
					else if (mParsedItem.isStartOrEmptyElement(
							LAYOUT_TARGET_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, TARGET_OUTER))
							{
								layout.layoutTarget = 0;
							}
							else if (mParsedItem.isAttrValue(i, TARGET_INNER))
							{
								layout.layoutTarget = 1;
							}
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return layout;
	}

	/**
	 * Parse a title tag
	 *
	 * @param tagName The byte array for the tag name of the title
	 * @return A newly created Title with the values inside it
	 */
	protected Title parseTitle(byte[] tagName)
	{
		int i;
		Title title = new Title();
		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check for the title end tag
			if (mParsedItem.isEndElement(tagName))
			{
				break;
			}

			if (mParsedItem.isStartOrEmptyElement(OVERLAY_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					title.overlay = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartElement(LAYOUT_ELEMENT))
			{
				title.layout = parseLayout();
			}
			else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
			{
				parseTxPrForCharFormat(title.defCharFormat, title.defParaFormat);
			}
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, title);
			}
			else if (mParsedItem.isStartElement(TX_ELEMENT))
			{
				title.text = parseChartText(title);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return title;
	}

	/**
	 * Parses a text rich text tag
	 *
	 * @param container The ShapeRenderData that the text should
	 *	be inserted into
	 * @return The parsed Object for the chart text
	 */
	protected Object parseChartText(ShapeRenderData container)
	{
		Object text = null;

		while (mTokenizer.parseItem(mParsedItem))
		{
			// If we found the end element exit the loop
			if (mParsedItem.isEndElement(TX_ELEMENT))
			{
				break;
			}

			if (mParsedItem.isStartElement(STR_REF_ELEMENT))
			{
				StringRef text1 = parseStringRef();
				text = text1;
			}
			else if (mParsedItem.isStartElement(RICH_ELEMENT))
			{
				RichText text2 = parseRichText(container);
				text = text2;
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return text;
	}

	/**
	 * Parses a string reference
	 *
	 * @return The parsed StringRef
	 */
	protected StringRef parseStringRef()
	{
		StringRef strRef = new StringRef();

		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(STR_REF_ELEMENT))
			{
				// Exit the string reference element
				break;
			}

			// Check for a formula
			if (mParsedItem.isStartElement(F_ELEMENT))
			{
				strRef.formula = parseFormula();

				// Add formula to cache
				mChart.chartFormulas = (byte[][])Arrays.add(mChart.chartFormulas,
					XmlUtils.encodeStringAsUTF8Bytes(strRef.formula, false),
					true);

				// Save formula index in reference
				strRef.formulaIndex = mChart.chartFormulas.length - 1;
			}
			else if (mParsedItem.isStartElement(STR_CACHE_ELEMENT))
			{
				strRef.strings = parseStringCache(STR_CACHE_ELEMENT);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return strRef;
	}

	/**
	 * Parses a formula
	 *
	 * @return The formula
	 */
	protected String parseFormula()
	{
		String formula = ""; //$NON-NLS-1$

		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(F_ELEMENT))
			{
				// If we found the formula end element exit the loop
				break;
			}

			if (mParsedItem.type == XmlTokenizer.Item.TEXT)
			{
				formula += XmlUtils.decodeUTF8BytesIntoString(
					mParsedItem.rawData, mParsedItem.rawDataPos,
					mParsedItem.rawDataLen).trim();
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return formula;
	}

	/**
	 * Parses a string cache
	 *
	 * @param tag The tag to end the string cache
	 * @return The vector containing the cache
	 */
	protected Vector parseStringCache(byte[] tag)
	{
		Vector cache = new Vector();
		int count = -1;
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(tag))
			{
				// If we found the string cache exit the loop
				break;
			}

			// Check for the point count
			int attrIndex;
			if (mParsedItem.isStartOrEmptyElement(PT_COUNT_ELEMENT))
			{
				attrIndex = mParsedItem.getAttrIndex(VAL_VALUE);
				if (attrIndex >= 0)
				{
					count = XmlUtils.parseIntAttrValue(
							mParsedItem, attrIndex);
				}

				// Add elements to the vector
				for (int i = 0; i < count; i++)
				{
					cache.addElement(null);
				}
			}
			// Check for a point
			else if (mParsedItem.isStartElement(PT_ELEMENT))
			{
				// Get the index for this point
				int index = -1;
				attrIndex = mParsedItem.getAttrIndex(IDX_ATTR);
				if (attrIndex >= 0)
				{
					index = XmlUtils.parseIntAttrValue(
							mParsedItem, attrIndex);
				}

				// Parse the point for its string
				String element = ""; //$NON-NLS-1$
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(PT_ELEMENT))
					{
						// If we found the point end element exit the loop
						break;
					}

					if (mParsedItem.type == XmlTokenizer.Item.TEXT)
					{
						element += XmlUtils.decodeUTF8BytesIntoString(
								mParsedItem.rawData, mParsedItem.rawDataPos,
								mParsedItem.rawDataLen);
					}
				}

				// Add this element to the vector in the correct index
				if (index >= 0 && index < cache.size())
				{
					cache.setElementAt(element, index);
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return cache;
	}

	/**
	 * Parses a multi-level string reference
	 *
	 * @return The multi-level string reference
	 */
	protected MultiLevelStringRef parseMultiLevelStringRef()
	{
		MultiLevelStringRef ref = new MultiLevelStringRef();

		int pos = 0;
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(MULTI_LVL_STR_REF_ELEMENT))
			{
				// If we found the multi-level string reference
				// end element exit the loop
				break;
			}

			// Check for a formula
			if (mParsedItem.isStartElement(F_ELEMENT))
			{
				ref.formula = parseFormula();

				// Add formula to cache
				mChart.chartFormulas = (byte[][])Arrays.add(mChart.chartFormulas,
					XmlUtils.encodeStringAsUTF8Bytes(ref.formula, false),
					true);

				// Save formula index in the reference
				ref.formulaIndex = mChart.chartFormulas.length - 1;
			}
			else if (mParsedItem.isStartElement(MULTI_LVL_STR_CACHE_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(MULTI_LVL_STR_CACHE_ELEMENT))
					{
						// If we found the multi-level string-cache
						// end element exit the loop
						break;
					}

					// Check for the level count
					if (mParsedItem.isStartOrEmptyElement(PT_COUNT_ELEMENT))
					{
						int attrIndex = mParsedItem.getAttrIndex(VAL_VALUE);
						if (attrIndex >= 0)
						{
							int levelCount = XmlUtils.parseIntAttrValue(
									mParsedItem, attrIndex);
							if (levelCount >= 0)
							{
								ref.levels = new Vector[levelCount];
							}
						}
					}
					// Check for a level
					else if (mParsedItem.isStartElement(LVL_ELEMENT))
					{
						Vector level = new Vector();
						if (ref.levels != null && pos >= 0 && pos < ref.levels.length)
						{
							ref.levels[pos] = level;
						}
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(LVL_ELEMENT))
							{
								// If we found the end of the level exit the loop
								break;
							}

							if (mParsedItem.isStartElement(PT_ELEMENT))
							{
								while (mTokenizer.parseItem(mParsedItem))
								{
									// If we found the end of the cache point exit the loop
									if (mParsedItem.isEndElement(PT_ELEMENT))
									{
										break;
									}

									if (mParsedItem.type == XmlTokenizer.Item.TEXT)
									{
										level.addElement(
												XmlUtils.decodeUTF8BytesIntoString(
														mParsedItem.rawData,
														mParsedItem.rawDataPos,
														mParsedItem.rawDataLen));
									}
								}
							}

							// Additional sub-levels?
							if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}

						// Increment to the next level position
						pos++;
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return ref;
	}

	/**
	 * Parse a number literal tag
	 *
	 * @return The number literal
	 */
	protected NumberLiteral parseNumberLiteral()
	{
		int i;
		NumberLiteral numLit = new NumberLiteral();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(NUM_LIT_ELEMENT))
			{
				// If we found the number literal end element exit the loop
				break;
			}

			// Check for the point count
			if (mParsedItem.isStartOrEmptyElement(PT_COUNT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					int count = XmlUtils.parseIntAttrValue(mParsedItem, i);
					if (count >= 0)
					{
						numLit.entries = new double[count];
						numLit.entryNumberFormats = new String[count];
					}
				}
			}
			// Check for the format code
			else if (mParsedItem.isStartElement(FORMAT_CODE_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(FORMAT_CODE_ELEMENT))
					{
						// Hit the end element of the format code
						break;
					}

					if (mParsedItem.type == XmlTokenizer.Item.TEXT)
					{
						numLit.numberFormat = XmlUtils.decodeUTF8BytesIntoString(
								mParsedItem.rawData, mParsedItem.rawDataPos,
								mParsedItem.rawDataLen);
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}
			// Check for a point node
			else if (mParsedItem.isStartElement(PT_ELEMENT))
			{
				// Get the point position
				int pos = -1;
				i = mParsedItem.getAttrIndex(IDX_ATTR);
				if (i >= 0)
				{
					pos = XmlUtils.parseIntAttrValue(mParsedItem, i);
				}

				boolean validPos = pos >= 0 && numLit.entries != null
					&& pos < numLit.entries.length;

				// Get the number format for this particular point
				i = mParsedItem.getAttrIndex(FORMAT_CODE_ATTR);
				if (i >= 0 && pos >= 0 && numLit.entryNumberFormats != null
						&& pos < numLit.entryNumberFormats.length)
				{
					numLit.entryNumberFormats[pos] =
						XmlUtils.decodeUTF8BytesIntoString(
								mParsedItem.rawData, mParsedItem.attrValuePos[i],
								mParsedItem.attrValueLen[i]);
				}

				// Get the numeric value
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(PT_ELEMENT))
					{
						// Hit the end of the point node
						break;
					}

					if (mParsedItem.type == XmlTokenizer.Item.TEXT && validPos)
					{
						try {
							numLit.entries[pos] = Double.parseDouble(
									XmlUtils.decodeUTF8BytesIntoString(
											mParsedItem.rawData, mParsedItem.rawDataPos,
											mParsedItem.rawDataLen));
						}
						catch (NumberFormatException nfe)
						{
							numLit.entries[pos] = Double.NaN;
						}
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		// Saved without cached values (no ptCount), it has no points.
		if (numLit.entries == null)
		{
			numLit.entries = new double[0];
			numLit.entryNumberFormats = new String[0];
		}
		return numLit;
	}

	/**
	 * Parses a number reference tag
	 *
	 * @return The parsed NumberRef that was in the file
	 */
	protected NumberRef parseNumberRef()
	{
		NumberRef numRef = new NumberRef();

		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(NUM_REF_ELEMENT))
			{
				// If we found the NumberRef end element exit the loop
				break;
			}

			// Check for a formula
			if (mParsedItem.isStartElement(F_ELEMENT))
			{
				numRef.formula = parseFormula();

				// Add formula to cache
				mChart.chartFormulas = (byte[][])Arrays.add(mChart.chartFormulas,
					XmlUtils.encodeStringAsUTF8Bytes(numRef.formula, false),
					true);

				// Save formula index in reference
				numRef.formulaIndex = mChart.chartFormulas.length - 1;
			}
			else if (mParsedItem.isStartElement(NUM_CACHE_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(NUM_CACHE_ELEMENT))
					{
						// If we found NumberRef cache end element exit the loop
						break;
					}

					int i;
					if (mParsedItem.isStartOrEmptyElement(PT_COUNT_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							int count = XmlUtils.parseIntAttrValue(mParsedItem, i);
							if (count >= 0)
							{
								numRef.entries = new double[count];
								numRef.entryNumberFormats = new String[count];
							}
						}
					}
					// Check for the format code
					else if (mParsedItem.isStartElement(FORMAT_CODE_ELEMENT))
					{
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(FORMAT_CODE_ELEMENT))
							{
								// Hit the end element of the format code
								break;
							}

							if (mParsedItem.type == XmlTokenizer.Item.TEXT)
							{
								numRef.numberFormat = XmlUtils.decodeUTF8BytesIntoString(
										mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
							}

							// Additional sub-levels?
							if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}
					}
					// Check for a point node
					else if (mParsedItem.isStartElement(PT_ELEMENT))
					{
						// Get the point position
						int pos = -1;
						i = mParsedItem.getAttrIndex(IDX_ATTR);
						if (i >= 0)
						{
							pos = XmlUtils.parseIntAttrValue(mParsedItem, i);
						}

						boolean validPos = pos >= 0 && numRef.entries != null
							&& pos < numRef.entries.length;

						// Get the number format for this particular point
						i = mParsedItem.getAttrIndex(FORMAT_CODE_ATTR);
						if (i >= 0 && pos >= 0 && numRef.entryNumberFormats != null
								&& pos < numRef.entryNumberFormats.length)
						{
							numRef.entryNumberFormats[pos] =
								XmlUtils.decodeUTF8BytesIntoString(
										mParsedItem.rawData, mParsedItem.attrValuePos[i],
										mParsedItem.attrValueLen[i]);
						}

						// Get the numeric value
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(PT_ELEMENT))
							{
								// Hit the end of the point node
								break;
							}

							if (mParsedItem.type == XmlTokenizer.Item.TEXT && validPos)
							{
								try
								{
									numRef.entries[pos] = Double.parseDouble(
											XmlUtils.decodeUTF8BytesIntoString(
													mParsedItem.rawData, mParsedItem.rawDataPos,
													mParsedItem.rawDataLen));
								}
								catch (NumberFormatException e)
								{
									numRef.entries[pos] = Double.NaN;
								}
							}
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		// Saved without cached values (no ptCount), it has no points.
		if (numRef.entries == null)
		{
			numRef.entries = new double[0];
			numRef.entryNumberFormats = new String[0];
		}
		return numRef;
	}

	/**
	 * Parses a rich text tag
	 *
	 * @param container The ShapeRenderData that the text should
	 *	be inserted into
	 * @return The parsed RichText that was in the file
	 */
	protected RichText parseRichText(ShapeRenderData container)
	{
		mCurrentRichText = new RichText();

		int totalTextLen = 0;
		boolean doNotParseStyles = false;

		Vector strBuffer = mCurrentRichText.mStringBuffers;
		IntVector charFormatOffsets = mCurrentRichText.mCharFormatOffsets;
		DDataBuffer charFormatData = mCurrentRichText.mCharFormatData;
		IntVector paraOffsets = mCurrentRichText.mParagraphOffsets;
		DDataBuffer paraData = mCurrentRichText.mParagraphData;
		SparseCharFormat defParaCharFormat = new SparseCharFormat();
		SparseCharFormat charFormat = new SparseCharFormat();
		SparseParaFormat paraFormat = new SparseParaFormat();

		charFormatOffsets.addElement(0);
		paraOffsets.addElement(0);

		mAutoFitScaling.reset();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(RICH_ELEMENT))
			{
				// If we found the RichText end element exit the loop
				break;
			}

			if (mParsedItem.isStartElement(PARA_ELEMENT))
			{
				// Prepare the Paragraph
				defParaCharFormat.zero();
				paraFormat.zero();
				paraFormat.lineSpacing = 100;
				paraFormat.defaultTabsSize = 576;
				int paraTextLen = 0;

				// Parse the paragraph
				boolean addInEop = true;
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(PARA_ELEMENT))
					{
						// Hit the end paragraph element
						if (addInEop)
						{
							// Add in the ending mark
							addInParaEop(strBuffer, charFormatOffsets);

							totalTextLen++;
							paraTextLen++;
						}

						applyParaFormatRun(
								paraFormat.indentLevel,
								paraFormat,
								paraTextLen,
								paraOffsets,
								paraData);

						break;
					}
					else if (mParsedItem.isStartElement(FIELD_ELEMENT))
					{
						// Skip all the tags inside the field
						mTokenizer.skipElement();
					}
					else if (mParsedItem.isStartElement(TEXT_RUN_ELEMENT))
					{
						boolean runIsHLink = false;
						charFormat.zero();
						int textLen = 0;

						// Parse the text run
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(TEXT_RUN_ELEMENT))
							{
								if (textLen > 0)
								{
									applyCharFormatRun(
											runIsHLink,
											paraFormat.indentLevel,
											charFormat,
											defParaCharFormat,
											textLen,
											charFormatOffsets,
											charFormatData);
								}

								break;
							}
							else if (mParsedItem.isStartOrEmptyElement(TEXT_RUN_PROPS_ELEMENT))
							{
								runIsHLink = super.parseCharacterProperties(
										TEXT_RUN_PROPS_ELEMENT, charFormat, doNotParseStyles);
							}
							else if (mParsedItem.isStartElement(TEXT_ELEMENT))
							{
								textLen = parseText(strBuffer);

								totalTextLen += textLen;
								paraTextLen += textLen;
							}
							// Additional sub-levels?
							else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}
					}
					else if (mParsedItem.isStartOrEmptyElement(TEXT_BREAK_ELEMENT))
					{
						// A self-closed break has no end element to wait for.
						boolean emptyBreak = mParsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT;
						while (emptyBreak || mTokenizer.parseItem(mParsedItem))
						{
							if (emptyBreak || mParsedItem.isEndElement(TEXT_BREAK_ELEMENT))
							{
								// Text Break is only one character
								addInTextBreak(strBuffer);
								applyCharFormatRun(
										false,	// Line Breaks can not be HLinks
										paraFormat.indentLevel,
										charFormat,
										defParaCharFormat,
										1,
										charFormatOffsets,
										charFormatData);

								totalTextLen++;
								paraTextLen++;

								break;
							}
							else if (mParsedItem.isStartOrEmptyElement(TEXT_RUN_PROPS_ELEMENT))
							{
								charFormat.zero();
								super.parseCharacterProperties(
										TEXT_RUN_PROPS_ELEMENT, charFormat, doNotParseStyles);
							}
							// Additional sub-levels?
							else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}
					}
					else if (mParsedItem.isStartOrEmptyElement(PARA_PROPS_ELEMENT))
					{
						// Get the indent len for this Paragraph
						int i = mParsedItem.getAttrIndex(LEVEL_ATTR);
						if (i >= 0)
						{
							paraFormat.indentLevel =
								XmlUtils.parseIntAttrValue(mParsedItem, i);
						}

						super.parseParagraphProperties(
								PARA_PROPS_ELEMENT, paraFormat, defParaCharFormat,
								doNotParseStyles);
					}
					else if (mParsedItem.isStartOrEmptyElement(END_PARA_PROPS_ELEMENT))
					{
						addInEop = false;

						parseCharacterProperties(
								END_PARA_PROPS_ELEMENT, charFormat, doNotParseStyles);

						// Add the paragraph mark to the string
						addInParaEop(strBuffer, null);

						totalTextLen++;
						paraTextLen++;

						applyCharFormatRun(
								false,	// Paragraph marks can not be HLinks
								paraFormat.indentLevel,
								charFormat,
								null,
								1,
								charFormatOffsets,
								charFormatData);

						// Additional sub-levels?
						if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
						{
							mTokenizer.skipElement();
						}
					}
					// Additional sub-levels?
					else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}
			else if (mParsedItem.isStartElement(STYLE_ELEMENT) && !doNotParseStyles)
			{
				// Skip all the style definitions
				mTokenizer.skipElement();
			}
			else if (mParsedItem.isStartOrEmptyElement(BODY_PROPS_ELEMENT))
			{
				setShapeTextProperties(container, mAutoFitScaling);
			}
			// Additional sub-levels?
			else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		mCurrentRichText.mTextCount = totalTextLen;
		mCurrentRichText.mCharFormatOffsets.addElement(mCurrentRichText.mTextCount);
		mCurrentRichText.mParagraphOffsets.addElement(mCurrentRichText.mTextCount);
		mCurrentRichText.mMetaCharOffsets.addElement(mCurrentRichText.mTextCount);

		return mCurrentRichText;
	}

	/**
	 * Adds a &#92;r character into the last string in the StringBuffer
	 *
	 * @param strBuffer The string vector
	 * @param charOffsets The character offsets vector to add to
	 */
	protected void addInParaEop(Vector strBuffer, IntVector charOffsets)
	{
		((StringBuffer)strBuffer.elementAt(strBuffer.size() - 1)).append('\r');
		if (charOffsets != null)
		{
			int lastCharRun = charOffsets.elementAt(charOffsets.size() - 1);
			charOffsets.setElementAt(lastCharRun + 1, charOffsets.size() - 1);
		}
	}

	/**
	 * Adds a &#92;u000B character into the last string in the StringBuffer
	 *
	 * @param strBuffer The string vector
	 */
	protected void addInTextBreak(Vector strBuffer)
	{
		((StringBuffer)strBuffer.elementAt(strBuffer.size() - 1)).append('\u000B');
	}

	/**
	 * Adds a &#92;u0013 character into the last string in the StringBuffer
	 *
	 * @param strBuffer The string vector
	 */
	protected void addInFieldMetaChar(Vector strBuffer)
	{
		((StringBuffer)strBuffer.elementAt(strBuffer.size() - 1)).append('\u0013');
	}

	/**
	 * Applies a character run to the rich text
	 *
	 * @param runIsHLink If the run is an HLink
	 * @param level The indent level
	 * @param charFormat The character format
	 * @param parentStyle The parent style of the character run
	 *	or null if there is no parent style
	 * @param charRunLen The length of the character run
	 * @param charOffsets The offsets vector for this run
	 * @param charData The stored formatting data for this run
	 */
	protected void applyCharFormatRun(boolean runIsHLink, int level,
			SparseCharFormat charFormat, SparseCharFormat parentStyle,
			int charRunLen, IntVector charOffsets, DDataBuffer charData)
	{
		if (parentStyle != null)
		{
			charFormat.mergeInParentStyleInfo(parentStyle, true);
		}
		// Apply auto-scaling to font size
		if (mAutoFitScaling != null && mAutoFitScaling.fontScale > 0)
		{
			charFormat.doublePointSize = (charFormat.doublePointSize *
					mAutoFitScaling.fontScale) / 100000;
		}
		// Build up the colors
		if ((charFormat.flags & CharFormat.HAS_XML_COLOR_SCHEME) != 0)
		{
			charFormat.textRGB = charFormat.xmlColorData.getARGB(
					mThemePart, mColorMapping);
			charFormat.flags &= ~CharFormat.HAS_XML_COLOR_SCHEME;
			charFormat.xmlColorData = null;		// Free up the memory
		}

		// Flag the runs that are HLinks with the hyperlink color and underline
		if (runIsHLink)
		{
			int mappedSchemeID = XmlColorData.XML_SCHEME_COLOR_HLINK;
			if(mColorMapping!=null) {
				mappedSchemeID = mColorMapping.elementAt(XmlColorData.XML_SCHEME_COLOR_HLINK);
			}
			if (mThemePart != null)
			{
				charFormat.usedMembers |= SparseCharFormat.USE_TEXT_RGB;
				charFormat.textRGB = mThemePart.getSchemeColor(mappedSchemeID);
			}	
			charFormat.usedMembers |= SparseCharFormat.USE_UNDERLINE;
			charFormat.underline = CharFormat.UNDERLINE_SINGLE;
		}
		// Add the char format definition
		int charFormatIdx = addCharFormat(charFormat);

		// Mark the end of this run
		charOffsets.addElement(charOffsets.elementAt(charOffsets.size() - 1) + charRunLen);

		// Add format to the buffer
		charData.writeShort(charFormatIdx);
	}

	/**
	 * Apply a paragraph format run to the rich text
	 *
	 * @param level The indent level
	 * @param paraFormat The paragraph properties of this run
	 * @param paraRunLen The length of the paragraph run
	 * @param paraOffsets The known paragraph offsets
	 * @param paraData The stored formatting data for this run
	 */
	protected void applyParaFormatRun(int level, SparseParaFormat paraFormat,
			int paraRunLen, IntVector paraOffsets, DDataBuffer paraData)
	{
		// Add the paragraph definition
		int paraFormatIdx = addParaFormat(paraFormat);

		// Mark the end of this run
		paraOffsets.addElement(paraOffsets.elementAt(paraOffsets.size() - 1) + paraRunLen);

		// Add format to the buffer
		paraData.writeShort(paraFormatIdx);
	}

	/**
	 * Parse a text element
	 *
	 * @param buffer The string buffer to insert the text into
	 * @return The number of characters added to the buffer
	 */
	protected int parseText(Vector buffer)
	{
		boolean foundEnd = false;
		int totalLen = 0;
		StringBuffer strBuffer = null;

		if (buffer != null)
		{
			strBuffer = (StringBuffer)buffer.elementAt(buffer.size() - 1);
		}

		if (strBuffer != null && strBuffer.length() > 65536)
		{
			strBuffer = new StringBuffer(65536);
			buffer.addElement(strBuffer);
		}

		while (!foundEnd && mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(TEXT_ELEMENT))
			{
				foundEnd = true;
			}
			else if (mParsedItem.type == XmlTokenizer.Item.TEXT)
			{
				char wChar;

				// Process the data in the buffer that we have yet to process
				byte[] rawData = mParsedItem.rawData;
				int rawDataEndPos = mParsedItem.rawDataPos + mParsedItem.rawDataLen;
				for (int i = mParsedItem.rawDataPos; i < rawDataEndPos;)
				{
					byte ch = rawData[i];

					int len = 1;
					if (ch == '&')
					{
						len = XmlUtils.getEntityLength(rawData, i, rawDataEndPos - i);
						wChar = XmlUtils.resolveEntity(rawData, i, len);
					}
                	else if ((ch & 0x80) == 0)
					{
                		wChar = (char)ch;
					}
                	else if ((ch & 0x40) == 0)
					{
                		throw new DocsToGoException("ERROR"); // Shouldn't happen //$NON-NLS-1$
					}
                	else if ((ch & 0x20) == 0)
					{
                		wChar = (char)(rawData[i + 1] & 0x3F);
                		wChar = (char)(((ch & 0x1F) << 6) | wChar);
                		len = 2;
					}
                	else if ((ch & 0x10) == 0)
					{
                		wChar = (char)(rawData[i + 2] & 0x3F);
                		wChar = (char)(((rawData[i + 1] & 0x3F) << 6) | wChar);
                		wChar = (char)(((ch & 0xF) << 12) | wChar);
                		len = 3;
					}
                	else if ((ch & 0x08) == 0)
					{
                		wChar = '_'; // Couldn't fit into UNICODE! Const char?
                		len = 4;
					}
                	else if ((ch & 0x04) == 0)
					{
                		wChar = '_'; // Couldn't fit into UNICODE! Const char?
                		len = 5;
					}
                	else
					{
                		throw new DocsToGoException("Error"); // Shouldn't happen //$NON-NLS-1$
					}

					i += len;
                	if (strBuffer != null)
                	{
                		strBuffer.append(wChar);
                	}

                	totalLen++;
				}
			}
		}

		return totalLen;
	}

	/**
	 * Set the shape text properties
	 *
	 * @param shapeRenderData The text properties in this class should
	 *	       be set by this method
	 * @param autoFitScaling The AutoFitScale object that the
	 *	       scale should be set to
	 */
	protected void setShapeTextProperties(
			ShapeRenderData shapeRenderData, AutoFitScaling autoFitScaling)
	{
		boolean anchorCenter = false;

		int attrIdx = mParsedItem.getAttrIndex(ANCHOR_CTR_ATTR);
		if (attrIdx >= 0 && mParsedItem.isAttrValue(attrIdx, ONE_VALUE))
		{
			anchorCenter = true;
		}

		attrIdx = mParsedItem.getAttrIndex(ANCHOR_ATTR);
		if (attrIdx >= 0)
		{
			int anchor;
			if (mParsedItem.isAttrValue(attrIdx, T_VAL))
			{
				anchor = (anchorCenter) ? ShapeConstants.TEXT_ANCHOR_TOP_CENTERED : ShapeConstants.TEXT_ANCHOR_TOP;
			}
			else if (mParsedItem.isAttrValue(attrIdx, B_VAL))
			{
				anchor = (anchorCenter) ? ShapeConstants.TEXT_ANCHOR_BOTTOM_CENTERED : ShapeConstants.TEXT_ANCHOR_BOTTOM;
			}
			else
			{
				anchor = (anchorCenter) ? ShapeConstants.TEXT_ANCHOR_MIDDLE_CENTERED : ShapeConstants.TEXT_ANCHOR_MIDDLE;
			}
			shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTANCHORTEXT, anchor, 0);
		}

		// Bottom inset
		attrIdx = mParsedItem.getAttrIndex(B_INS_ATTR);
		if (attrIdx >= 0)
		{
			shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTBORDERBOTTOM,
					XmlUtils.parseIntAttrValue(mParsedItem, attrIdx), 0);
		}

		// Left inset
		attrIdx = mParsedItem.getAttrIndex(L_INS_ATTR);
		if (attrIdx >= 0)
		{
			shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTBORDERLEFT,
					XmlUtils.parseIntAttrValue(mParsedItem, attrIdx), 0);
		}

		// Right inset
		attrIdx = mParsedItem.getAttrIndex(R_INS_ATTR);
		if (attrIdx >= 0)
		{
			shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTBORDERRIGHT,
					XmlUtils.parseIntAttrValue(mParsedItem, attrIdx), 0);
		}

		// Top inset
		attrIdx = mParsedItem.getAttrIndex(T_INS_ATTR);
		if (attrIdx >= 0)
		{
			shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTBORDERTOP,
					XmlUtils.parseIntAttrValue(mParsedItem, attrIdx), 0);
		}

		// Text wrapping
		attrIdx = mParsedItem.getAttrIndex(WRAP_ATTR);
		if (attrIdx >= 0)
		{
			if (mParsedItem.isAttrValue(attrIdx, WRAP_VALUE_NONE))
			{
				shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTWRAPTEXT, ShapeConstants.MSO_WRAPNONE, 0);
			}
			else
			{
				shapeRenderData.setProperty(ShapeRenderData.DFFP_TEXTWRAPTEXT, ShapeConstants.MSO_WRAPSQUARE, 0);
			}
		}

		if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
		{	    	
			boolean bodyPropsEnded = false;
			while (bodyPropsEnded == false)
			{
				if (!mTokenizer.parseItem(mParsedItem))
				{
					throw new DocsToGoException("Error Parsing"); //$NON-NLS-1$
				}

				if (mParsedItem.isStartOrEmptyElement(NORMAL_AUTO_FIT_ELEMENT))
                {
					attrIdx = mParsedItem.getAttrIndex(FONT_SCALE_ATTR);
					if (attrIdx >= 0)
					{
						autoFitScaling.fontScale = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
					}
					attrIdx = mParsedItem.getAttrIndex(LINE_SPACE_RDCTN_ATTR);
					if (attrIdx >= 0)
					{
						autoFitScaling.lineSpaceScaleRed = XmlUtils.parseIntAttrValue(mParsedItem, attrIdx);
					}
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
				else
				{
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				if (mParsedItem.isEndElement(BODY_PROPS_ELEMENT))
				{
					bodyPropsEnded = true;
				}
			}
		}
	}

	/**
	 * Adds a character format and returns its index
	 *
	 * @param format The character format to add
	 * @return The index of the SparseCharFormat
	 */
	protected int addCharFormat(SparseCharFormat format)
	{
		int hashCode = format.hashCode();
		for (int i = 0; i < mCurrentRichText.charFormats.size(); i++)
		{
			if (((SparseCharFormat)mCurrentRichText.charFormats.elementAt(i)).hashCode() == hashCode &&
				((SparseCharFormat)mCurrentRichText.charFormats.elementAt(i)).equals(format))
			{
				return i;
			}
		}

		mCurrentRichText.charFormats.addElement(format.clone());
		return mCurrentRichText.charFormats.size() - 1;
	}

	/**
	 * Adds a paragraph format and returns its index
	 *
	 * @param format The paragraph format to add
	 * @return The index of the SparseParaFormat
	 */
	protected int addParaFormat(SparseParaFormat format)
	{
		int hashCode = format.hashCode();
		for (int i = 0; i < mCurrentRichText.paraFormats.size(); i++)
		{
			if (((SparseParaFormat)mCurrentRichText.paraFormats.elementAt(i)).hashCode() == hashCode)
			{
				return i;
			}
		}

		mCurrentRichText.paraFormats.addElement(format.clone());
		return mCurrentRichText.paraFormats.size() - 1;
	}

	/**
	 * Parses a plot area tag
	 */
	protected void parsePlotArea()
	{
		Vector axes = new Vector();

		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(PLOT_AREA_ELEMENT))
			{
				// End of plot area element
				break;
			}

			// Check for tags
			if (mParsedItem.isStartElement(D_TABLE_ELEMENT))
			{
				mChart.dataTable = parseDataTable();
			}
			else if (mParsedItem.isStartElement(DATE_AX_ELEMENT))
			{
				axes.addElement(parseDateAxis());
			}
			else if (mParsedItem.isStartElement(VAL_AX_ELEMENT))
			{
				axes.addElement(parseValueAxis());
			}
			else if (mParsedItem.isStartElement(CAT_AX_ELEMENT))
			{
				axes.addElement(parseCategoryOrSeriesAxis(true));
			}
			else if (mParsedItem.isStartElement(SER_AX_ELEMENT))
			{
				axes.addElement(parseCategoryOrSeriesAxis(false));
			}
			else if (mParsedItem.isStartElement(LAYOUT_ELEMENT))
			{
				mChart.layout = parseLayout();
			}
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				mChart.plotAreaProps = new ShapeRenderData();
				parseShapeProperties(SP_PR_ELEMENT, mChart.plotAreaProps);
			}
			else if (mParsedItem.isStartElement(BAR_CHART_ELEMENT))
			{
				mChart.chartType = parseBarChart(BAR_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(BAR_3D_CHART_ELEMENT))
			{
				mChart.chartType = parseBarChart(BAR_3D_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(LINE_CHART_ELEMENT))
			{
				mChart.chartType = parseLineChart(LINE_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(LINE_3D_CHART_ELEMENT))
			{
				mChart.chartType = parseLineChart(LINE_3D_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(AREA_CHART_ELEMENT))
			{
				mChart.chartType = parseAreaChart(AREA_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(AREA_3D_CHART_ELEMENT))
			{
				mChart.chartType = parseAreaChart(AREA_3D_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(PIE_CHART_ELEMENT))
			{
				mChart.chartType = parsePieChart(PIE_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(PIE_3D_CHART_ELEMENT))
			{
				mChart.chartType = parsePieChart(PIE_3D_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(OF_PIE_CHART_ELEMENT))
			{
				mChart.chartType = parseOfPieChart();
			}
			else if (mParsedItem.isStartElement(DOUGHNUT_CHART_ELEMENT))
			{
				mChart.chartType = parseDoughnutChart();
			}
			else if (mParsedItem.isStartElement(STOCK_CHART_ELEMENT))
			{
				mChart.chartType = parseLineChart(STOCK_CHART_ELEMENT);
			}
			else if (mParsedItem.isStartElement(SCATTER_CHART_ELEMENT))
			{
				mChart.chartType = parseScatterChart();
			}

			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		// Move the axes into the array
		mChart.axes = new Axis[axes.size()];
		axes.copyInto(mChart.axes);
	}

	/**
	 * Parses a data table tag
	 *
	 * @return The parsed data table
	 */
	protected DataTable parseDataTable()
	{
		DataTable table = new DataTable();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(D_TABLE_ELEMENT))
			{
				// Hit the end of the dTable tag
				break;
			}

			// Check for the showHorzBorder tag
			int i;
			if (mParsedItem.isStartOrEmptyElement(SHOW_HORZ_BORDER_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					table.showHorzBorder =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the showKeys tag
			else if (mParsedItem.isStartOrEmptyElement(SHOW_KEYS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					table.showKeys =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the showOutline tag
			else if (mParsedItem.isStartOrEmptyElement(SHOW_OUTLINE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					table.showOutline =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the showVertBorder tag
			else if (mParsedItem.isStartOrEmptyElement(SHOW_VERT_BORDER_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					table.showVertBorder =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the shape properties tag
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, table);
			}
			// Check for text properties
			else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
			{
				parseTxPrForCharFormat(table.defCharFormat, table.defParaFormat);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return table;
	}

	/**
	 * Parses all the tags that are common to all axes
	 *
	 * @param axis The axis to parse the tags into
	 * @return True if the tag was a common axis tag,
	 *         False if the tag was not a common axis tag
	 */
	protected boolean parseCommonAxisElement(Axis axis)
	{
		boolean handled = true;
		int i;

		if (mParsedItem.isStartOrEmptyElement(AX_ID_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				axis.axId = XmlUtils.parseIntAttrValue(mParsedItem, i);
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(AX_POS_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, ALGN_VALUE_B))
				{
					axis.axPos = Axis.AXIS_POS_B;
				}
				else if (mParsedItem.isAttrValue(i, ALGN_VALUE_T))
				{
					axis.axPos = Axis.AXIS_POS_T;
				}
				else if (mParsedItem.isAttrValue(i, ALGN_VALUE_L))
				{
					axis.axPos = Axis.AXIS_POS_L;
				}
				else if (mParsedItem.isAttrValue(i, ALGN_VALUE_R))
				{
					axis.axPos = Axis.AXIS_POS_R;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(CROSS_AX_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				axis.crossAx = XmlUtils.parseIntAttrValue(mParsedItem, i);
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(CROSSES_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, CROSSES_AUTO_ZERO_VALUE))
				{
					axis.crosses = Axis.CROSSES_AUTO_ZERO;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_MIN_VALUE))
				{
					axis.crosses = Axis.CROSSES_MIN;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_MAX_VALUE))
				{
					axis.crosses = Axis.CROSSES_MAX;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(CROSSES_AT_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				axis.crossesAt = getAttrAsDouble(axis.crossesAt, i);
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(MAJOR_GRIDLINES_ELEMENT))
		{
			axis.majorGridlines = new ShapeRenderData();
			if (mParsedItem.isStartElement(MAJOR_GRIDLINES_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(MAJOR_GRIDLINES_ELEMENT))
					{
						// End of the major grid lines
						break;
					}

					if (mParsedItem.isStartElement(SP_PR_ELEMENT))
					{
						parseShapeProperties(SP_PR_ELEMENT, axis.majorGridlines);
					}
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(MAJOR_TICK_MARK_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, CROSSES_CROSS_VALUE))
				{
					axis.majorTickMark = Axis.TICK_CROSS;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_IN_VALUE))
				{
					axis.majorTickMark = Axis.TICK_IN;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_OUT_VALUE))
				{
					axis.majorTickMark = Axis.TICK_OUT;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_NONE_VALUE))
				{
					axis.majorTickMark = Axis.TICK_NONE;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(MINOR_GRIDLINES_ELEMENT))
		{
			axis.minorGridlines = new ShapeRenderData();
			if (mParsedItem.isStartElement(MINOR_GRIDLINES_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(MINOR_GRIDLINES_ELEMENT))
					{
						// End of the minor grid lines
						break;
					}

					if (mParsedItem.isStartElement(SP_PR_ELEMENT))
					{
						parseShapeProperties(SP_PR_ELEMENT, axis.minorGridlines);
					}
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(MINOR_TICK_MARK_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, CROSSES_CROSS_VALUE))
				{
					axis.minorTickMark = Axis.TICK_CROSS;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_IN_VALUE))
				{
					axis.minorTickMark = Axis.TICK_IN;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_OUT_VALUE))
				{
					axis.minorTickMark = Axis.TICK_OUT;
				}
				else if (mParsedItem.isAttrValue(i, CROSSES_NONE_VALUE))
				{
					axis.minorTickMark = Axis.TICK_NONE;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(NUM_FMT_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(FORMAT_CODE_ATTR);
			if (i >= 0)
			{
				axis.numberFormat = XmlUtils.decodeUTF8BytesIntoString(
						mParsedItem.rawData, mParsedItem.attrValuePos[i],
						mParsedItem.attrValueLen[i]);
			}
		}
		else if (mParsedItem.isStartElement(SCALING_ELEMENT))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(SCALING_ELEMENT))
				{
					// End of the scaling element
					break;
				}

				// Check for scaling tags
				if (mParsedItem.isStartOrEmptyElement(LOG_BASE_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						axis.scaleLogBase = getAttrAsDouble(axis.scaleLogBase, i);
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(MAX_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						axis.scaleMax = getAttrAsDouble(axis.scaleMax, i);
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(MIN_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						axis.scaleMin = getAttrAsDouble(axis.scaleMin, i);
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(ORIENTATION_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						if (mParsedItem.isAttrValue(i, ORIENTATION_MINMAX))
						{
							axis.orientation = Axis.ORIENTATION_MINMAX;
						}
						else if (mParsedItem.isAttrValue(i, ORIENTATION_MAXMIN))
						{
							axis.orientation = Axis.ORIENTATION_MAXMIN;
						}
					}
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(TICK_LBL_POS_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, TICK_LBL_POS_HIGH))
				{
					axis.tickLblPos = Axis.TICK_LBL_HIGH;
				}
				else if (mParsedItem.isAttrValue(i, TICK_LBL_POS_LOW))
				{
					axis.tickLblPos = Axis.TICK_LBL_LOW;
				}
				else if (mParsedItem.isAttrValue(i, TICK_LBL_POS_NEXT_TO))
				{
					axis.tickLblPos = Axis.TICK_LBL_NEXT_TO;
				}
				else if (mParsedItem.isAttrValue(i, TICK_LBL_POS_NONE))
				{
					axis.tickLblPos = Axis.TICK_LBL_NONE;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(DELETE_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				axis.delete = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
			}
		}
		else if (mParsedItem.isStartElement(TITLE_ELEMENT))
		{
			axis.title = parseTitle(TITLE_ELEMENT);
			if(axis.title.text!=null && (axis.title.text instanceof StringRef)){
				StringRef curText = (StringRef)axis.title.text;
				if(curText.formulaIndex>=0){
					axis.title.formulaIndex = curText.formulaIndex;
				}
			}	
		}
		else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
		{
			parseShapeProperties(SP_PR_ELEMENT, axis);
		}
		else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
		{
			parseTxPrForCharFormat(axis.defCharFormat, axis.defParaFormat);
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * Parses a date axis
	 *
	 * @return The parsed DateAxis
	 */
	protected DateAxis parseDateAxis()
	{
		int i;
		DateAxis axis = new DateAxis();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(DATE_AX_ELEMENT))
			{
				// End of the date axis tag
				break;
			}

			// See if the tag was a common axes tag
			if (parseCommonAxisElement(axis))
			{
				// It was a common axes tag, continuing on with our loop
			}
			// Check for major unit
			else if (mParsedItem.isStartOrEmptyElement(MAJOR_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.majorUnit = getAttrAsDouble(axis.majorUnit, i);
				}
			}
			// Check for minor unit
			else if (mParsedItem.isStartOrEmptyElement(MINOR_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.minorUnit = getAttrAsDouble(axis.minorUnit, i);
				}
			}
			// Check for auto tag
			else if (mParsedItem.isStartOrEmptyElement(AUTO_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.auto = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for base time unit
			else if (mParsedItem.isStartOrEmptyElement(BASE_TIME_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, TIME_UNIT_DAYS))
					{
						axis.baseTimeUnit = DateAxis.TIME_UNIT_DAYS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_MONTHS))
					{
						axis.baseTimeUnit = DateAxis.TIME_UNIT_MONTHS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_YEARS))
					{
						axis.baseTimeUnit = DateAxis.TIME_UNIT_YEARS;
					}
				}
			}
			// Check for major time unit tag
			else if (mParsedItem.isStartOrEmptyElement(MAJOR_TIME_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, TIME_UNIT_DAYS))
					{
						axis.majorTimeUnit = DateAxis.TIME_UNIT_DAYS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_MONTHS))
					{
						axis.majorTimeUnit = DateAxis.TIME_UNIT_MONTHS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_YEARS))
					{
						axis.majorTimeUnit = DateAxis.TIME_UNIT_YEARS;
					}
				}
			}
			// Check for minor time unit tag
			else if (mParsedItem.isStartOrEmptyElement(MINOR_TIME_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, TIME_UNIT_DAYS))
					{
						axis.minorTimeUnit = DateAxis.TIME_UNIT_DAYS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_MONTHS))
					{
						axis.minorTimeUnit = DateAxis.TIME_UNIT_MONTHS;
					}
					else if (mParsedItem.isAttrValue(i, TIME_UNIT_YEARS))
					{
						axis.minorTimeUnit = DateAxis.TIME_UNIT_YEARS;
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return axis;
	}

	/**
	 * Parses a value axis
	 *
	 * @return The parsed ValueAxis
	 */
	protected ValueAxis parseValueAxis()
	{
		int i = -1;
		ValueAxis axis = new ValueAxis();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(VAL_AX_ELEMENT))
			{
				// End of the value axis tag
				break;
			}

			// See if the tag was a common axes tag
			if (parseCommonAxisElement(axis))
			{
				// It was a common axes tag, continuing on with our loop
			}
			// Check for major unit
			else if (mParsedItem.isStartOrEmptyElement(MAJOR_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.majorUnit = getAttrAsDouble(axis.majorUnit, i);
				}
			}
			// Check for minor unit
			else if (mParsedItem.isStartOrEmptyElement(MINOR_UNIT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.minorUnit = getAttrAsDouble(axis.minorUnit, i);
				}
			}
			// Check for cross between tag
			else if (mParsedItem.isStartOrEmptyElement(CROSS_BETWEEN_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.crossBetween = mParsedItem.isAttrValue(i, BETWEEN) ? true : false;
				}
			}
			// Check for display units tag
			else if (mParsedItem.isStartElement(DISP_UNITS_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(DISP_UNITS_ELEMENT))
					{
						// End of display units tag
						break;
					}

					// Check for one of the display units tags
					if (mParsedItem.isStartOrEmptyElement(BUILT_IN_UNIT_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_HUNDREDS))
							{
								axis.dispUnits = 1E-02;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_THOUSANDS))
							{
								axis.dispUnits = 1E-03;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_TEN_THOUSANDS))
							{
								axis.dispUnits = 1E-04;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_HUNDRED_THOUSANDS))
							{
								axis.dispUnits = 1E-05;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_MILLIONS))
							{
								axis.dispUnits = 1E-06;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_TEN_MILLIONS))
							{
								axis.dispUnits = 1E-07;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_HUNDRED_MILLIONS))
							{
								axis.dispUnits = 1E-08;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_BILLIONS))
							{
								axis.dispUnits = 1E-09;
							}
							else if (mParsedItem.isAttrValue(i, BUILT_IN_UNIT_TRILLIONS))
							{
								axis.dispUnits = 1E-12;
							}
						}
					}
					// Check for a custom unit
					else if (mParsedItem.isStartOrEmptyElement(CUST_UNIT_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							axis.dispUnits = getAttrAsDouble(axis.dispUnits, i);
						}
					}
					// Check for the dispUnitsLbl
					else if (mParsedItem.isStartElement(DISP_UNITS_LBL_ELEMENT))
					{
						axis.dispUnitsLbl = parseTitle(DISP_UNITS_LBL_ELEMENT);
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return axis;
	}

	/**
	 * Parses a category axis or a series axis
	 *
	 * @param category Is the axis a category, false if a series axis
	 * @return The parsed CategoryAxis or SeriesAxis
	 */
	protected Axis parseCategoryOrSeriesAxis(boolean category)
	{
		int i;
		CategoryAxis axis;
		if (category)
		{
			axis = new CategoryAxis();
		}
		else
		{
			axis = new SeriesAxis();
		}

		while (mTokenizer.parseItem(mParsedItem))
		{
			// Exit the tag when we hit one of the two end names
			if ((mParsedItem.isEndElement(CAT_AX_ELEMENT) && category) ||
					(mParsedItem.isEndElement(SER_AX_ELEMENT) && !category))
			{
				// If its one of our end tags exit the loop
				break;
			}

			// See if the tag was a common axes tag
			if (parseCommonAxisElement(axis))
			{
				// It was a common axes tag, continuing on with our loop
			}
			// Check for label offset tag
			else if (mParsedItem.isStartOrEmptyElement(LBL_OFFSET_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.lblOffset =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for lblAlignment tag
			else if (mParsedItem.isStartOrEmptyElement(LBL_ALGN_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, ALGN_VALUE_L))
					{
						axis.lblAlign = CategoryAxis.LABEL_ALIGN_LEFT;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_R))
					{
						axis.lblAlign = CategoryAxis.LABEL_ALIGN_RIGHT;
					}
					else if (mParsedItem.isAttrValue(i, ALGN_VALUE_CTR))
					{
						axis.lblAlign = CategoryAxis.LABEL_ALIGN_CENTER;
					}
				}
			}
			// Check for noMultiLvlLbl tag
			else if (mParsedItem.isStartOrEmptyElement(NO_MULTI_LVL_LBL_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.noMultiLvlLbl =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for tickLblSkip tag
			else if (mParsedItem.isStartOrEmptyElement(TICK_LBL_SKIP_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.tickLblSkip =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for tick mark skip tag
			else if (mParsedItem.isStartOrEmptyElement(TICK_MARK_SKIP_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.tickMarkSkip =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartOrEmptyElement(AUTO_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					axis.auto = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return axis;
	}

	/**
	 * Parses a series marker
	 *
	 * @return The parsed Marker
	 */
	protected Marker parseMarker()
	{
		int attrIndex;
		Marker marker = new Marker();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(MARKER_ELEMENT))
			{
				// End of the marker tag
				break;
			}

			// Check for the shape properties tag
			if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, marker);
			}
			// Marker size tag
			else if (mParsedItem.isStartOrEmptyElement(SIZE_ELEMENT))
			{
				attrIndex = mParsedItem.getAttrIndex(VAL_VALUE);
				if (attrIndex >= 0)
				{
					marker.size = XmlUtils.parseIntAttrValue(
							mParsedItem, attrIndex);
				}
			}
			// Marker symbol tag
			else if (mParsedItem.isStartOrEmptyElement(SYMBOL_ELEMENT))
			{
				attrIndex = mParsedItem.getAttrIndex(VAL_VALUE);
				if (attrIndex >= 0)
				{
					if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_DASH))
					{
						marker.symbol = Marker.SYMBOL_DASH;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_DOT))
					{
						marker.symbol = Marker.SYMBOL_DOT;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_PLUS))
					{
						marker.symbol = Marker.SYMBOL_PLUS;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_CIRCLE))
					{
						marker.symbol = Marker.SYMBOL_CIRCLE;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_STAR))
					{
						marker.symbol = Marker.SYMBOL_STAR;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_X))
					{
						marker.symbol = Marker.SYMBOL_X;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_TRIANGLE))
					{
						marker.symbol = Marker.SYMBOL_TRIANGLE;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_SQUARE))
					{
						marker.symbol = Marker.SYMBOL_SQUARE;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_DIAMOND))
					{
						marker.symbol = Marker.SYMBOL_DIAMOND;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_PICTURE))
					{
						marker.symbol = Marker.SYMBOL_PICTURE;
					}
					else if (mParsedItem.isAttrValue(attrIndex, MARKER_SYMBOL_NONE))
					{
						marker.symbol = Marker.SYMBOL_NONE;
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return marker;
	}

	/**
	 * Parses a data point
	 *
	 * @return The parsed DataPoint
	 */
	protected DataPoint parseDataPoint()
	{
		int i;
		DataPoint pt = new DataPoint();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(D_PT_ELEMENT))
			{
				// End of the data point tag
				break;
			}

			// Check for the bubble 3d tag
			if (mParsedItem.isStartOrEmptyElement(BUBBLE_3D_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					pt.bubble3d = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the explosion tag
			else if (mParsedItem.isStartOrEmptyElement(EXPLOSION_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					pt.explosion = XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for the picture options tag
			else if (mParsedItem.isStartElement(PICTURE_OPTIONS_ELEMENT))
			{
				pt.pictureOptions = parsePictureOptions();
			}
			// Check for the shape properties tag
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, pt);
			}
			// Check for the invertIfNegative tag
			else if (mParsedItem.isStartOrEmptyElement(INVERT_IF_NEGATIVE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					pt.invertIfNegative = XmlUtils.parseBooleanAttrValue(
							mParsedItem, i);
				}
			}
			// Check for index tag
			else if (mParsedItem.isStartOrEmptyElement(IDX_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					pt.idx = XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for the marker tag
			else if (mParsedItem.isStartElement(MARKER_ELEMENT))
			{
				pt.marker = parseMarker();
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return pt;
	}

	/**
	 * Parses any of the properties that are common to all data labels
	 *
	 * @param dLblProp The data label properties to set
	 * @return Were the properties set
	 */
	protected boolean parseCommonDataLabelProperty(DataLabelProperties dLblProp)
	{
		boolean handled = true;
		int i;

		if (mParsedItem.isStartOrEmptyElement(D_LBL_POS_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (mParsedItem.isAttrValue(i, D_LBL_POS_B))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_BOTTOM;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_BEST_FIT))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_BEST_FIT;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_CTR))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_CENTER;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_IN_BASE))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_INSIDE_BASE;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_IN_END))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_INSIDE_END;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_L))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_LEFT;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_OUT_END))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_OUTSIDE_END;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_R))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_RIGHT;
				}
				else if (mParsedItem.isAttrValue(i, D_LBL_POS_T))
				{
					dLblProp.dLblPos = DataLabelProperties.LABEL_POS_TOP;
				}
			}
		}
		else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
		{
			parseShapeProperties(SP_PR_ELEMENT, dLblProp);
		}
		else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
		{
			parseTxPrForCharFormat(dLblProp.defCharFormat, dLblProp.defParaFormat);
		}
		else if (mParsedItem.isStartOrEmptyElement(DELETE_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				dLblProp.delete =
					XmlUtils.parseBooleanAttrValue(mParsedItem, i);
			}
		}
		else if (mParsedItem.isStartElement(LAYOUT_ELEMENT))
		{
			dLblProp.layout = parseLayout();
		}
		else if (mParsedItem.isStartOrEmptyElement(NUM_FMT_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(FORMAT_CODE_ATTR);
			if (i >= 0)
			{
				dLblProp.numberFormat = XmlUtils.decodeUTF8BytesIntoString(
							mParsedItem.rawData, mParsedItem.attrValuePos[i],
							mParsedItem.attrValueLen[i]);
			}

			i = mParsedItem.getAttrIndex(SOURCE_LINKED_ATTR);
			if (i >= 0)
			{
				dLblProp.sourceLinked =
					XmlUtils.parseBooleanAttrValue(mParsedItem, i);
			}
		}
		else if (mParsedItem.isStartElement(SEPARATOR_ELEMENT))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(SEPARATOR_ELEMENT))
				{
					// End of the separator element
					break;
				}

				// Parse the separator data
				if (mParsedItem.type == XmlTokenizer.Item.TEXT)
				{
					dLblProp.separator = XmlUtils.decodeUTF8BytesIntoString(
							mParsedItem.rawData, mParsedItem.rawDataPos,
							mParsedItem.rawDataLen);
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_BUBBLE_SIZE_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
				{
					dLblProp.showBubbleSize = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showBubbleSize = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_CAT_NAME_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
				{
					dLblProp.showCatName = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showCatName = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_LEGEND_KEY_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
				{
					dLblProp.showLegendKey = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showLegendKey = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_PERCENT_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
				{
					dLblProp.showPercent = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showPercent = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_SER_NAME_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
				{
					dLblProp.showSerName = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showSerName = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartOrEmptyElement(SHOW_VAL_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				final boolean showVal =
					XmlUtils.parseBooleanAttrValue(mParsedItem, i);

				if (showVal)
				{
					dLblProp.showVal = DataLabelProperties.LABEL_PROP_ON;
				}
				else
				{
					dLblProp.showVal = DataLabelProperties.LABEL_PROP_OFF;
				}
			}
		}
		else if (mParsedItem.isStartElement(TX_ELEMENT))
		{
			dLblProp.text = parseChartText(dLblProp);
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * Parses a data label
	 *
	 * @return The data label
	 */
	protected DataLabel parseDataLabel()
	{
		int i;
		DataLabel dLbl = new DataLabel();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(D_LBL_ELEMENT))
			{
				// End of the data label tag
				break;
			}

			// Check for all the common data label properties
			if (!parseCommonDataLabelProperty(dLbl))
			{
				// Check for the index tag
				if (mParsedItem.isStartOrEmptyElement(IDX_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						dLbl.index = XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return dLbl;
	}

	/**
	 * Parses a list of data labels
	 *
	 * @return The data labels
	 */
	protected DataLabels parseDataLabels()
	{
		DataLabels dLbls = new DataLabels();
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(D_LBLS_ELEMENT))
			{
				// End of the data labels tag
				break;
			}

			// Check for all the common data label properties
			if (!parseCommonDataLabelProperty(dLbls))
			{
				// Check for the leader lines tag
				if (mParsedItem.isStartElement(LEADER_LINES_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isEndElement(LEADER_LINES_ELEMENT))
						{
							break;
						}

						// Check for the shape properties tag
						if (mParsedItem.isStartElement(SP_PR_ELEMENT))
						{
							dLbls.leaderLines = new ShapeRenderData();
							parseShapeProperties(SP_PR_ELEMENT, dLbls.leaderLines);
						}
					}
				}
				// Check for the data label tag
				else if (mParsedItem.isStartElement(D_LBL_ELEMENT))
				{
					if (dLbls.dLbls == null)
					{
						dLbls.dLbls = new Vector<>();
					}

					dLbls.dLbls.addElement(parseDataLabel());
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return dLbls;
	}

	/**
	 * Parses a trendline
	 *
	 * @return The parsed trendline
	 */
	protected Trendline parseTrendline()
	{
		int i;

		Trendline tl = new Trendline();
		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check for the end of the trendline element
			if (mParsedItem.isEndElement(TRENDLINE_ELEMENT))
			{
				break;
			}

			// Check for backward trendline tag
			if (mParsedItem.isStartOrEmptyElement(BACKWARD_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.backward = getAttrAsDouble(tl.backward, i);
				}
			}
			// Check for forward trendline tag
			else if (mParsedItem.isStartOrEmptyElement(FORWARD_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.forward = getAttrAsDouble(tl.backward, i);
				}
			}
			// Check for displaying equation tag
			else if (mParsedItem.isStartOrEmptyElement(DISP_EQ_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.dispEq = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for displaying R2 tag
			else if (mParsedItem.isStartOrEmptyElement(DISP_R_SQR_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.dispRSqr = XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for intercept tag
			else if (mParsedItem.isStartOrEmptyElement(INTERCEPT_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.intercept = getAttrAsDouble(tl.intercept, i);
				}
			}
			// Check for name tag
			else if (mParsedItem.isStartElement(NAME_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(NAME_ELEMENT))
					{
						// Hit the end of the name tag
						break;
					}

					// Parse the name
					if (mParsedItem.type == XmlTokenizer.Item.TEXT)
					{
						tl.name = XmlUtils.decodeUTF8BytesIntoString(
								mParsedItem.rawData, mParsedItem.rawDataPos,
								mParsedItem.rawDataLen);
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}
			// Check for order tag
			else if (mParsedItem.isStartOrEmptyElement(ORDER_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.order = (byte)Math.max(1,
							Math.min(XmlUtils.parseIntAttrValue(mParsedItem, i), 6));
				}
			}
			// Check for period tag
			else if (mParsedItem.isStartOrEmptyElement(PERIOD_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					tl.period = (byte)Math.max(2, Math.min(
							XmlUtils.parseIntAttrValue(mParsedItem, i), 255));
				}
			}
			// Check for trend line label tag
			else if (mParsedItem.isStartElement(TRENDLINE_LBL_ELEMENT))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(TRENDLINE_LBL_ELEMENT))
					{
						// Hit the end of the trendline label element
						break;
					}

					// Check for the layout tag
					if (mParsedItem.isStartElement(LAYOUT_ELEMENT))
					{
						tl.layout = parseLayout();
					}
					// Check for the shape properties tag
					else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
					{
						if (tl.lblProps == null)
						{
							tl.lblProps = new ShapeRenderData();
						}

						parseShapeProperties(SP_PR_ELEMENT, tl.lblProps);
					}
					// Check for number format tag
					else if (mParsedItem.isStartElement(NUM_FMT_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(FORMAT_CODE_ATTR);
						if (i >= 0)
						{
							tl.numberFormat = XmlUtils.decodeUTF8BytesIntoString(
									mParsedItem.rawData, mParsedItem.attrValuePos[i],
									mParsedItem.attrValueLen[i]);
						}

						i = mParsedItem.getAttrIndex(SOURCE_LINKED_ATTR);
						if (i >= 0)
						{
							tl.sourceLinked =
								XmlUtils.parseBooleanAttrValue(mParsedItem, i);
						}
					}
					// Check for text properties
					else if (mParsedItem.isStartElement(TX_PR_ELEMENT))
					{
						parseTxPrForCharFormat(tl.defCharFormat, tl.defParaFormat);
					}
					// Check for text tag
					else if (mParsedItem.isStartElement(TX_ELEMENT))
					{
						tl.text = parseChartText(tl);
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}
			}
			// Check for the shape properties tag
			else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				parseShapeProperties(SP_PR_ELEMENT, tl);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return tl;
	}

	/**
	 * Parses properties that are common to all series
	 *
	 * @param series The series to set the properties on
	 * @return Did the method parse the data point
	 */
	protected boolean parseCommonSeriesProperties(Series series)
	{
		int i;
		boolean handled = true;

		if (mParsedItem.isStartOrEmptyElement(IDX_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				series.index = XmlUtils.parseIntAttrValue(mParsedItem, i);
			}
		}
		// Check for order tag
		else if (mParsedItem.isStartOrEmptyElement(ORDER_ELEMENT))
		{
			i = mParsedItem.getAttrIndex(VAL_VALUE);
			if (i >= 0)
			{
				series.order = XmlUtils.parseIntAttrValue(mParsedItem, i);
			}
		}
		// Check for the shape properties tag
		else if (mParsedItem.isStartElement(SP_PR_ELEMENT))
		{
			parseShapeProperties(SP_PR_ELEMENT, series);
		}
		// Check for the text tag
		else if (mParsedItem.isStartElement(TX_ELEMENT))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(TX_ELEMENT))
				{
					// Hit the end of the tag
					break;
				}

				if (mParsedItem.isStartElement(STR_REF_ELEMENT))
				{
					series.seriesText = parseStringRef();
					if(series.seriesText!=null && (series.seriesText instanceof StringRef) ){
						StringRef curRef = (StringRef)series.seriesText;
						if(curRef.formulaIndex>=0){
							if(series.titleFormula==null){
								series.titleFormula = new NumberRef();
							}
							series.titleFormula.formulaIndex = curRef.formulaIndex;
						}
					}						
				}
				else if (mParsedItem.isStartElement(V_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isEndElement(V_ELEMENT))
						{
							// Hit the end of the series text
							break;
						}

						// Parse the whole string into the series text
						if (mParsedItem.type == XmlTokenizer.Item.TEXT)
						{
							series.seriesText = XmlUtils.decodeUTF8BytesIntoString(
									mParsedItem.rawData, mParsedItem.rawDataPos,
									mParsedItem.rawDataLen);
						}
					}
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
		// Check for the marker tag
		else if (mParsedItem.isStartElement(MARKER_ELEMENT))
		{
			series.marker = parseMarker();
		}
		// Check for the data point tag
		else if (mParsedItem.isStartElement(D_PT_ELEMENT))
		{
			if (series.dataPoints == null)
			{
				series.dataPoints = new Vector<>();
			}

			series.dataPoints.addElement(parseDataPoint());
		}
		// Check for the data labels tag
		else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
		{
			series.dLbls = parseDataLabels();
		}
		// Check for the error bars tag
		else if (mParsedItem.isStartElement(ERR_BARS_ELEMENT))
		{
			series.errorBars = new ErrorBars();
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(ERR_BARS_ELEMENT))
				{
					// End of the error bars tag
					break;
				}

				// Check one of the error bar tags
				if (mParsedItem.isStartOrEmptyElement(ERR_BAR_TYPE_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						if (mParsedItem.isAttrValue(i, ERR_BAR_TYPE_PLUS))
						{
							series.errorBars.errBarType = ErrorBars.BAR_TYPE_PLUS;
						}
						else if (mParsedItem.isAttrValue(i, ERR_BAR_TYPE_MINUS))
						{
							series.errorBars.errBarType = ErrorBars.BAR_TYPE_MINUS;
						}
						else if (mParsedItem.isAttrValue(i, ERR_BAR_TYPE_BOTH))
						{
							series.errorBars.errBarType = ErrorBars.BAR_TYPE_BOTH;
						}
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(ERR_DIR_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						if (mParsedItem.isAttrValue(i, X_ATTR))
						{
							series.errorBars.errDir = ErrorBars.DIR_X;
						}
						else if (mParsedItem.isAttrValue(i, Y_ATTR))
						{
							series.errorBars.errDir = ErrorBars.DIR_Y;
						}
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(ERR_VAL_TYPE_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						if (mParsedItem.isAttrValue(i, ERR_VAL_TYPE_CUST))
						{
							series.errorBars.errValType = ErrorBars.VAL_TYPE_CUSTOM;
						}
						else if (mParsedItem.isAttrValue(i, ERR_VAL_TYPE_FIXED_VALUE))
						{
							series.errorBars.errValType = ErrorBars.VAL_TYPE_FIXED;
						}
						else if (mParsedItem.isAttrValue(i, ERR_VAL_TYPE_PERCENTAGE))
						{
							series.errorBars.errValType = ErrorBars.VAL_TYPE_PERCENT;
						}
						else if (mParsedItem.isAttrValue(i, ERR_VAL_TYPE_STD_DEV))
						{
							series.errorBars.errValType = ErrorBars.VAL_TYPE_STD_DEV;
						}
						else if (mParsedItem.isAttrValue(i, ERR_VAL_TYPE_STD_ERR))
						{
							series.errorBars.errValType = ErrorBars.VAL_TYPE_STD_ERR;
						}
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(NO_END_CAP_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						series.errorBars.noEndCap =
							XmlUtils.parseBooleanAttrValue(mParsedItem, i);
					}
				}
				else if (mParsedItem.isStartOrEmptyElement(VAL_ELEMENT))
				{
					i = mParsedItem.getAttrIndex(VAL_VALUE);
					if (i >= 0)
					{
						series.errorBars.value = getAttrAsDouble(series.errorBars.value, i);
					}
				}
				else if (mParsedItem.isStartElement(MINUS_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isEndElement(MINUS_ELEMENT))
						{
							// End of the minus tag
							break;
						}

						if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
						{
							series.errorBars.minus = parseNumberLiteral();
						}
						else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
						{
							series.errorBars.minus = parseNumberRef();
						}

						// Additional sub-levels?
						if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
						{
							mTokenizer.skipElement();
						}
					}
				}
				else if (mParsedItem.isStartElement(PLUS_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isEndElement(PLUS_ELEMENT))
						{
							// End of the plus tag
							break;
						}

						if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
						{
							series.errorBars.plus = parseNumberLiteral();
						}
						else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
						{
							series.errorBars.plus = parseNumberRef();
						}

						// Additional sub-levels?
						if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
						{
							mTokenizer.skipElement();
						}
					}
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
		// Check for "val" tag
		else if (mParsedItem.isStartElement(VAL_ELEMENT))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(VAL_ELEMENT))
				{
					// Hit the end of the values
					break;
				}

				// Parse the values tag
				if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
				{
					series.values = parseNumberLiteral();
				}
				else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
				{
					series.values = parseNumberRef();
					if (((NumberRef)series.values).formulaIndex >= 0)
					{
						if (series.valuesFormula == null)
						{
							series.valuesFormula = new NumberRef();
						}

						series.valuesFormula.formulaIndex =
							((NumberRef)series.values).formulaIndex;
					}
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
		// Check for "cat" tag
		else if (mParsedItem.isStartElement(CAT_ELEMENT))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isEndElement(CAT_ELEMENT))
				{
					// Hit the end of the category
					break;
				}

				// Parse the cat tag
				if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
				{
					series.catData = parseNumberLiteral();
				}
				else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
				{
					series.catData = parseNumberRef();
					if (((NumberRef)series.catData).formulaIndex >= 0)
					{
						if (series.catFormula == null)
						{
							series.catFormula = new NumberRef();
						}

						series.catFormula.formulaIndex =
							((NumberRef)series.catData).formulaIndex;
					}
				}
				else if (mParsedItem.isStartElement(STR_REF_ELEMENT))
				{
					series.catData = parseStringRef();
					if (((StringRef)series.catData).formulaIndex >= 0)
					{
						if (series.catFormula == null)
						{
							series.catFormula = new NumberRef();
						}

						series.catFormula.formulaIndex =
							((StringRef)series.catData).formulaIndex;
					}
				}
				else if (mParsedItem.isStartElement(STR_LIT_ELEMENT))
				{
					series.catData = new StringLiteral();
					((StringLiteral)series.catData).strings = parseStringCache(STR_LIT_ELEMENT);
				}
				else if (mParsedItem.isStartElement(MULTI_LVL_STR_REF_ELEMENT))
				{
					series.catData = parseMultiLevelStringRef();
					if (((MultiLevelStringRef)series.catData).formulaIndex >= 0)
					{
						if (series.catFormula == null)
						{
							series.catFormula = new NumberRef();
						}

						series.catFormula.formulaIndex =
							((MultiLevelStringRef)series.catData).formulaIndex;
					}
				}

				// Additional sub-levels?
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
				{
					mTokenizer.skipElement();
				}
			}
		}
		// Check for trend line tag
		else if (mParsedItem.isStartElement(TRENDLINE_ELEMENT))
		{
			if (series.trendlines == null)
			{
				series.trendlines = new Vector<>();
			}

			series.trendlines.addElement(parseTrendline());
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	/**
	 * Parses a bar chart
	 *
	 * @param chartTag The byte array for the tag that the bar chart
	 *	   starts with
	 * @return An instance of BaseChart for this bar chart
	 */
	protected BaseChart parseBarChart(byte[] chartTag)
	{
		int i;
		BarChart2d chart;

		if (mParsedItem.isStartElement(BAR_CHART_ELEMENT))
		{
			chart = new BarChart2d();
		}
		else
		{
			chart = new BarChart3d();
		}

		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(chartTag))
			{
				break;
			}

			// Check for the axis id
			if (mParsedItem.isStartOrEmptyElement(AX_ID_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					// Set the axis id that is not already set
					if (chart.axisId1 == -1)
					{
						chart.axisId1 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
					else if (chart.axisId2 == -1)
					{
						chart.axisId2 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
			}
			// Check for the bar direction
			else if (mParsedItem.isStartOrEmptyElement(BAR_DIR_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, BAR_DIR_COL))
					{
						chart.horizontal = false;
					}
					else if (mParsedItem.isAttrValue(i, BAR_DIR_BAR))
					{
						chart.horizontal = true;
					}
				}
			}
			// Check for the gap width
			else if (mParsedItem.isStartOrEmptyElement(GAP_WIDTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.gapWidth =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for the grouping value
			else if (mParsedItem.isStartOrEmptyElement(GROUPING_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, BAR_GROUPING_CLUSTERED))
					{
						chart.grouping = BaseChart.GROUP_CLUSTERED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_PERCENT_STACKED))
					{
						chart.grouping = BaseChart.GROUP_PERCENT_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STACKED))
					{
						chart.grouping = BaseChart.GROUP_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STANDARD))
					{
						chart.grouping = BaseChart.GROUP_STANDARD;
					}
				}
			}
			// Vary colors
			else if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				BarSeries series = new BarSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for the shape tag
					else if (mParsedItem.isStartOrEmptyElement(SHAPE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (mParsedItem.isAttrValue(i, SHAPE_TYPE_BOX))
							{
								series.shape = BarSeries.BOX;
							}
							else if (mParsedItem.isAttrValue(i, SHAPE_TYPE_CONE))
							{
								series.shape = BarSeries.CONE;
							}
							else if (mParsedItem.isAttrValue(i, SHAPE_TYPE_CONE_TO_MAX))
							{
								series.shape = BarSeries.CONE_MAX;
							}
							else if (mParsedItem.isAttrValue(i, SHAPE_TYPE_CYLINDER))
							{
								series.shape = BarSeries.CYLINDER;
							}
							else if (mParsedItem.isAttrValue(i, SHAPE_TYPE_PYRAMID))
							{
								series.shape = BarSeries.PYRAMID;
							}
							else if (mParsedItem.isAttrValue(i, SHAPE_TYPE_PYRAMID_TO_MAX))
							{
								series.shape = BarSeries.PYRAMID_MAX;
							}
						}
					}
					// Check for invertIfNeg
					else if (mParsedItem.isStartOrEmptyElement(INVERT_IF_NEGATIVE_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							series.invertIfNeg =
								XmlUtils.parseBooleanAttrValue(mParsedItem, i);
						}
					}
					// Check for the picture opetions
					else if (mParsedItem.isStartElement(PICTURE_OPTIONS_ELEMENT))
					{
						series.pictureOptions = parsePictureOptions();
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series to the chart
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}
			// Check for overlap tag
			else if (mParsedItem.isStartOrEmptyElement(OVERLAP_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.overlap =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for series lines tag
			else if (mParsedItem.isStartOrEmptyElement(SER_LINES_ELEMENT))
			{
				chart.seriesLines = new ShapeRenderData();
				if (mParsedItem.isStartElement(SER_LINES_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						if (mParsedItem.isEndElement(SER_LINES_ELEMENT))
						{
							// Hit the end of the series lines element
							break;
						}

						if (mParsedItem.isStartElement(SP_PR_ELEMENT))
						{
							// Parse shape properties
							parseShapeProperties(SP_PR_ELEMENT, chart.seriesLines);
						}
					}
				}
			}
			// Check for 3d chart gap depth
			else if (mParsedItem.isStartOrEmptyElement(GAP_DEPTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					((BarChart3d)chart).gapDepth =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}


	/**
	 * Parses a line chart or a stock chart
	 *
	 * @param chartTag The byte array with the tag to exit out
	 *	   of the chart on
	 * @return An instance of BaseChart for this line chart
	 */
	protected BaseChart parseLineChart(byte[] chartTag)
	{
		int i;
		LineChart2d chart;

		if (Arrays.equals(chartTag, LINE_3D_CHART_ELEMENT))
		{
			chart = new LineChart3d();
		}
		else
		{
			chart = new LineChart2d();
		}

		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(chartTag))
			{
				break;
			}

			// Check for the axis id
			if (mParsedItem.isStartOrEmptyElement(AX_ID_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					// Set the axis id that is not already set
					if (chart.axisId1 == -1)
					{
						chart.axisId1 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
					else if (chart.axisId2 == -1)
					{
						chart.axisId2 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
			}
			// Check for the grouping value
			else if (mParsedItem.isStartOrEmptyElement(GROUPING_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, BAR_GROUPING_CLUSTERED))
					{
						chart.grouping = BaseChart.GROUP_CLUSTERED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_PERCENT_STACKED))
					{
						chart.grouping = BaseChart.GROUP_PERCENT_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STACKED))
					{
						chart.grouping = BaseChart.GROUP_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STANDARD))
					{
						chart.grouping = BaseChart.GROUP_STANDARD;
					}
				}
			}
			// Vary colors
			else if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Drop lines
			else if (mParsedItem.isStartOrEmptyElement(DROP_LINES_ELEMENT))
			{
				chart.dropLines = new ShapeRenderData();
			    if (mParsedItem.isStartElement(DROP_LINES_ELEMENT))
			    {
			    	parseTagForShapeProperties(DROP_LINES_ELEMENT, chart.dropLines);
			    }
			}
			// High low lines
			else if (mParsedItem.isStartOrEmptyElement(HI_LOW_LINES_ELEMENT))
			{
				chart.hiLowLines = new ShapeRenderData();
			    if (mParsedItem.isStartElement(HI_LOW_LINES_ELEMENT))
			    {
			    	parseTagForShapeProperties(HI_LOW_LINES_ELEMENT, chart.hiLowLines);
			    }
			}
			// Up and down bars
			else if (mParsedItem.isStartElement(UP_DOWN_BARS_ELEMENT))
			{
				// Parse the up and down bars
				chart.upBars = new ShapeRenderData();
				chart.downBars = new ShapeRenderData();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(UP_DOWN_BARS_ELEMENT))
					{
						// End of the up down bars tag
						break;
					}

					if (mParsedItem.isStartElement(UP_BARS_ELEMENT))
					{
						parseTagForShapeProperties(UP_BARS_ELEMENT, chart.upBars);
					}
					else if (mParsedItem.isStartElement(DOWN_BARS_ELEMENT))
					{
						parseTagForShapeProperties(DOWN_BARS_ELEMENT, chart.downBars);
					}
					else if (mParsedItem.isStartOrEmptyElement(GAP_WIDTH_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							chart.gapWidth =
								XmlUtils.parseIntAttrValue(mParsedItem, i);
						}
					}
				}
			}
			// Check for data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for marker tag
			else if (mParsedItem.isStartOrEmptyElement(MARKER_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.showMarkers =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for smooth tag
			else if (mParsedItem.isStartElement(SMOOTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
					{
						chart.smooth = LineSeries.SMOOTH_TRUE;
					}
					else
					{
						chart.smooth = LineSeries.SMOOTH_FALSE;
					}
				}
			}
			// Check for 3d line chart gap depth
			else if (mParsedItem.isStartElement(GAP_DEPTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0 && chart instanceof LineChart3d)
				{
					((LineChart3d)chart).gapDepth =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				LineSeries series = new LineSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for smooth tag
					else if (mParsedItem.isStartOrEmptyElement(SMOOTH_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
							{
								series.smooth = LineSeries.SMOOTH_TRUE;
							}
							else
							{
								series.smooth = LineSeries.SMOOTH_FALSE;
							}
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parses an area chart
	 *
	 * @param chartTag The byte array with the tag to exit out
	 *	   of the chart on
	 * @return An instance of BaseChart for this area chart
	 */
	protected BaseChart parseAreaChart(byte[] chartTag)
	{
		int i;
		AreaChart2d chart;

		if (Arrays.equals(chartTag, AREA_3D_CHART_ELEMENT))
		{
			chart = new AreaChart3d();
		}
		else
		{
			chart = new AreaChart2d();
		}

		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(chartTag))
			{
				break;
			}

			// Check for the axis id
			if (mParsedItem.isStartOrEmptyElement(AX_ID_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					// Set the axis id that is not already set
					if (chart.axisId1 == -1)
					{
						chart.axisId1 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
					else if (chart.axisId2 == -1)
					{
						chart.axisId2 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
			}
			// Check for the grouping value
			else if (mParsedItem.isStartOrEmptyElement(GROUPING_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, BAR_GROUPING_CLUSTERED))
					{
						chart.grouping = BaseChart.GROUP_CLUSTERED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_PERCENT_STACKED))
					{
						chart.grouping = BaseChart.GROUP_PERCENT_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STACKED))
					{
						chart.grouping = BaseChart.GROUP_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STANDARD))
					{
						chart.grouping = BaseChart.GROUP_STANDARD;
					}
				}
			}
			// Vary colors
			else if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Drop lines
			else if (mParsedItem.isStartOrEmptyElement(DROP_LINES_ELEMENT))
			{
				chart.dropLines = new ShapeRenderData();
			    if (mParsedItem.isStartElement(DROP_LINES_ELEMENT))
			    {
			    	parseTagForShapeProperties(DROP_LINES_ELEMENT, chart.dropLines);
			    }
			}
			// Check for data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for 3d area chart gap depth
			else if (mParsedItem.isStartElement(GAP_DEPTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0 && chart instanceof AreaChart3d)
				{
					((AreaChart3d)chart).gapDepth =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				AreaSeries series = new AreaSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for the picture opetions
					else if (mParsedItem.isStartElement(PICTURE_OPTIONS_ELEMENT))
					{
						series.pictureOptions = parsePictureOptions();
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parses a pie chart
	 *
	 * @param chartTag The byte array with the tag to exit out
	 *	   of the chart on
	 * @return An instance of BaseChart for this pie chart
	 */
	protected BaseChart parsePieChart(byte[] chartTag)
	{
		int i;
		PieChart2d chart;
		if (Arrays.equals(chartTag, PIE_3D_CHART_ELEMENT))
		{
			chart = new PieChart3d();
		}
		else
		{
			chart = new PieChart2d();
		}

		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(chartTag))
			{
				break;
			}

			// Vary colors
			if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for the firstSliceAngle tag
			else if (mParsedItem.isStartOrEmptyElement(FIRST_SLICE_ANGLE))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.firstSliceAngle =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for series tag
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				PieSeries series = new PieSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for the explosion tag
					else if (mParsedItem.isStartOrEmptyElement(EXPLOSION_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							series.explosion =
								XmlUtils.parseIntAttrValue(mParsedItem, i);
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parses an of pie type chart
	 *
	 * @return An instance of BaseChart for this of pie chart
	 */
	protected BaseChart parseOfPieChart()
	{
		int i;
		OfPieChart chart = new OfPieChart();
		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(OF_PIE_CHART_ELEMENT))
			{
				break;
			}

			// Check for a custom split element
			if (mParsedItem.isStartOrEmptyElement(CUST_SPLIT_ELEMENT))
			{
				chart.customSplit = new IntVector();
				if (mParsedItem.isStartElement(CUST_SPLIT_ELEMENT))
				{
					while (mTokenizer.parseItem(mParsedItem))
					{
						// Are we finished with the cust split?
						if (mParsedItem.isEndElement(CUST_SPLIT_ELEMENT))
						{
							// Exit out
							break;
						}

						// Check for the second pie point
						if (mParsedItem.isStartOrEmptyElement(SECOND_PIE_PT_ELEMENT))
						{
							i = mParsedItem.getAttrIndex(VAL_VALUE);
							if (i >= 0)
							{
								// Parse the int and add it to the vector
								chart.customSplit.addElement(
										XmlUtils.parseIntAttrValue(mParsedItem, i));
							}
						}
					}
				}
			}
			// Check for the gap width tag
			else if (mParsedItem.isStartOrEmptyElement(GAP_WIDTH_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.gapWidth =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for into of pie value
			else if (mParsedItem.isStartOrEmptyElement(OF_PIE_TYPE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					// Check for the valid values
					if (mParsedItem.isAttrValue(i, BAR_VALUE))
					{
						chart.type = OfPieChart.OF_PIE_TYPE_BAR;
					}
					else if (mParsedItem.isAttrValue(i, PIE_VALUE))
					{
						chart.type = OfPieChart.OF_PIE_TYPE_PIE;
					}
				}
			}
			// Check for the second pie size tag
			else if (mParsedItem.isStartOrEmptyElement(SECOND_PIE_SIZE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.secondPieSize =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for the series lines tag
			else if (mParsedItem.isStartOrEmptyElement(SER_LINES_ELEMENT))
			{
				chart.seriesLines = new ShapeRenderData();
				if (mParsedItem.isStartElement(SER_LINES_ELEMENT))
				{
					parseTagForShapeProperties(SER_LINES_ELEMENT, chart.seriesLines);
				}
			}
			// Check for the split pos tag
			else if (mParsedItem.isStartOrEmptyElement(SPLIT_POS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.splitPosition = getAttrAsDouble(0, i);
				}
			}
			// Check for a split type
			else if (mParsedItem.isStartOrEmptyElement(SPLIT_TYPE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, AUTO_VALUE))
					{
						chart.splitType = OfPieChart.SPLIT_AUTO;
					}
					else if (mParsedItem.isAttrValue(i, CUST_VALUE))
					{
						chart.splitType = OfPieChart.SPLIT_CUSTOM;
					}
					else if (mParsedItem.isAttrValue(i, PERCENT_VALUE))
					{
						chart.splitType = OfPieChart.SPLIT_PERCENT;
					}
					else if (mParsedItem.isAttrValue(i, POS_VALUE))
					{
						chart.splitType = OfPieChart.SPLIT_POSITION;
					}
					else if (mParsedItem.isAttrValue(i, VAL_VALUE))
					{
						chart.splitType = OfPieChart.SPLIT_VALUE;
					}
				}
			}

			// Vary colors
			else if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for the firstSliceAngle tag
			else if (mParsedItem.isStartOrEmptyElement(FIRST_SLICE_ANGLE))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.firstSliceAngle =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for series tag
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				PieSeries series = new PieSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for the explosion tag
					else if (mParsedItem.isStartOrEmptyElement(EXPLOSION_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							series.explosion =
								XmlUtils.parseIntAttrValue(mParsedItem, i);
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parses an doughnut type chart
	 *
	 * @return An instance of BaseChart for this doughnut chart
	 */
	protected BaseChart parseDoughnutChart()
	{
		int i;
		DoughnutChart chart = new DoughnutChart();
		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(DOUGHNUT_CHART_ELEMENT))
			{
				break;
			}

			// Vary colors
			if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for the data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for the firstSliceAngle tag
			else if (mParsedItem.isStartOrEmptyElement(FIRST_SLICE_ANGLE))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.firstSliceAngle =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for the hole size tag
			else if (mParsedItem.isStartOrEmptyElement(HOLE_SIZE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.holeSize =
						XmlUtils.parseIntAttrValue(mParsedItem, i);
				}
			}
			// Check for series tag
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				PieSeries series = new PieSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for the explosion tag
					else if (mParsedItem.isStartOrEmptyElement(EXPLOSION_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							series.explosion =
								XmlUtils.parseIntAttrValue(mParsedItem, i);
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}

				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parses a scatter chart
	 *
	 * @return An instance of BaseChart for this scatter chart
	 */
	protected BaseChart parseScatterChart()
	{
		int i;
		ScatterChart chart = new ScatterChart();
		while (mTokenizer.parseItem(mParsedItem))
		{
			// Check that we didn't find the end of the chart tag
			if (mParsedItem.isEndElement(SCATTER_CHART_ELEMENT))
			{
				break;
			}

			// Check for the axis id
			if (mParsedItem.isStartOrEmptyElement(AX_ID_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					// Set the axis id that is not already set
					if (chart.axisId1 == -1)
					{
						chart.axisId1 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
					else if (chart.axisId2 == -1)
					{
						chart.axisId2 =
							XmlUtils.parseIntAttrValue(mParsedItem, i);
					}
				}
			}
			// Check for the grouping value
			else if (mParsedItem.isStartOrEmptyElement(GROUPING_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, BAR_GROUPING_CLUSTERED))
					{
						chart.grouping = BaseChart.GROUP_CLUSTERED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_PERCENT_STACKED))
					{
						chart.grouping = BaseChart.GROUP_PERCENT_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STACKED))
					{
						chart.grouping = BaseChart.GROUP_STACKED;
					}
					else if (mParsedItem.isAttrValue(i, BAR_GROUPING_STANDARD))
					{
						chart.grouping = BaseChart.GROUP_STANDARD;
					}
				}
			}
			// Vary colors
			else if (mParsedItem.isStartOrEmptyElement(VARY_COLORS_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					chart.varyColors =
						XmlUtils.parseBooleanAttrValue(mParsedItem, i);
				}
			}
			// Check for data labels
			else if (mParsedItem.isStartElement(D_LBLS_ELEMENT))
			{
				chart.dLbls = parseDataLabels();
			}
			// Check for scatter style tag
			else if (mParsedItem.isStartOrEmptyElement(SCATTER_STYLE_ELEMENT))
			{
				i = mParsedItem.getAttrIndex(VAL_VALUE);
				if (i >= 0)
				{
					if (mParsedItem.isAttrValue(i, LINE_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_LINE;
					}
					else if (mParsedItem.isAttrValue(i, LINE_MARKER_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_LINE_MARKER;
					}
					else if (mParsedItem.isAttrValue(i, MARKER_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_MARKER;
					}
					else if (mParsedItem.isAttrValue(i, NONE_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_NONE;
					}
					else if (mParsedItem.isAttrValue(i, SMOOTH_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_SMOOTH;
					}
					else if (mParsedItem.isAttrValue(i, SMOOTH_MARKER_VALUE))
					{
						chart.scatterStyle = ScatterChart.STYLE_SMOOTH_MARKER;
					}
				}
			}
			else if (mParsedItem.isStartElement(SER_ELEMENT))
			{
				LineSeries series = new LineSeries();
				while (mTokenizer.parseItem(mParsedItem))
				{
					if (mParsedItem.isEndElement(SER_ELEMENT))
					{
						// Hit the end of the series element
						break;
					}

					// See if this common series tag
					if (parseCommonSeriesProperties(series))
					{
						// It was a common series tag, continuing the loop
					}
					// Check for smooth tag
					else if (mParsedItem.isStartOrEmptyElement(SMOOTH_ELEMENT))
					{
						i = mParsedItem.getAttrIndex(VAL_VALUE);
						if (i >= 0)
						{
							if (XmlUtils.parseBooleanAttrValue(mParsedItem, i))
							{
								series.smooth = LineSeries.SMOOTH_TRUE;
							}
							else
							{
								series.smooth = LineSeries.SMOOTH_FALSE;
							}
						}
					}
					// Check for the x value tag
					else if (mParsedItem.isStartElement(X_VAL_ELEMENT))
					{
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(X_VAL_ELEMENT))
							{
								// End of the xVal element
								break;
							}

							// Parse the values tag
							if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
							{
								series.catData = parseNumberLiteral();
							}
							else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
							{
								series.catData = parseNumberRef();
								if (((NumberRef)series.catData).formulaIndex >= 0)
								{
									if (series.catFormula == null)
									{
										series.catFormula = new NumberRef();
									}

									series.catFormula.formulaIndex =
										((NumberRef)series.catData).formulaIndex;
								}
							}
							else if (mParsedItem.isStartElement(STR_REF_ELEMENT))
							{
								series.catData = parseStringRef();
								if (((StringRef)series.catData).formulaIndex >= 0)
								{
									if (series.catFormula == null)
									{
										series.catFormula = new NumberRef();
									}

									series.catFormula.formulaIndex =
										((StringRef)series.catData).formulaIndex;
								}
							}
							else if (mParsedItem.isStartElement(STR_LIT_ELEMENT))
							{
								series.catData = new StringLiteral();
								((StringLiteral)series.catData).strings = parseStringCache(STR_LIT_ELEMENT);
							}
							else if (mParsedItem.isStartElement(MULTI_LVL_STR_REF_ELEMENT))
							{
								series.catData = parseMultiLevelStringRef();
								if (((MultiLevelStringRef)series.catData).formulaIndex >= 0)
								{
									if (series.catFormula == null)
									{
										series.catFormula = new NumberRef();
									}

									series.catFormula.formulaIndex =
										((MultiLevelStringRef)series.catData).formulaIndex;
								}
							}

							// Additional sub-levels?
							if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}
					}
					// Check for the "yVal" tag
					else if (mParsedItem.isStartElement(Y_VAL_ELEMENT))
					{
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isEndElement(Y_VAL_ELEMENT))
							{
								// End of the yVal element
								break;
							}

							// Parse the values tag
							if (mParsedItem.isStartElement(NUM_LIT_ELEMENT))
							{
								series.values= parseNumberLiteral();
							}
							else if (mParsedItem.isStartElement(NUM_REF_ELEMENT))
							{
								series.values = parseNumberRef();
								if (((NumberRef)series.values).formulaIndex >= 0)
								{
									if (series.valuesFormula == null)
									{
										series.valuesFormula = new NumberRef();
									}

									series.valuesFormula.formulaIndex =
										((NumberRef)series.values).formulaIndex;
								}
							}

							// Additional sub-levels?
							if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							{
								mTokenizer.skipElement();
							}
						}
					}

					// Additional sub-levels?
					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						mTokenizer.skipElement();
					}
				}

				// Add the series to the chart
				if (chart.series == null)
				{
					chart.series = new Vector<>();
				}
				chart.series.addElement(series);
			}

			// Additional sub-levels?
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}

		return chart;
	}

	/**
	 * Parse a tag into its shape properties
	 * 
	 * @param tag The tag to parse the properties from
	 * @param shapeData The data to set all the properties on
	 */
	protected void parseTagForShapeProperties(byte[] tag,
			ShapeRenderData shapeData)
	{
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isEndElement(tag))
			{
				// End of the tag
				break;
			}

			// Was this the shape properties tag?
			if (mParsedItem.isStartElement(SP_PR_ELEMENT))
			{
				// Parse the shape properties
				parseShapeProperties(SP_PR_ELEMENT, shapeData);
			}
		}
	}
}
