package com.quanetro.dxtg.stg.excel.xls;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.CategoryAxis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataTable;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.Title;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.types.AreaChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.BarChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.LineChart2d;
import com.quanetro.dxtg.common.drawing.charts.types.LineSeries;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

/**
 * Excel 97 (BIFF8) model that turns chart substream records into Chart objects. The input buffer
 * holds one record at a time, so every handler reads only from the record just buffered.
 */
public class Excel97Model implements ExcelModel, ExcelConstants {

	private XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();

	/**
	 * Reused for every BRAI formula. Its contents are appended to chart.chartFormulas right after
	 * each parse, before the next BRAI record overwrites them.
	 */
	private DDataBuffer mLocalFormulaBuffer = new DDataBuffer(true);

	/**
	 * Reads and populates the current Chart substream contents from its
	 * beginning BOF record to its EOF record.
	 * 
	 * @param statusUpdater The StatusUpdater that is updated as the function
	 *            parses data, and also can be used by another thread to cancel
	 *            the parsing.
	 * @param file The File the sheet data will be added to.
	 * @param sheetIndex The index number of the sheet the chart is on.
	 * @param chartType The type of the chart we are parsing.
	 * @return Returns a boolean to indicate whether the operation was canceled.
	 * @throws IOException An IOException will be thrown if parsing hits an
	 *             unexpected EOF or if an InputStream or OuputStream I/O error
	 *             occurs.
	 */
	private boolean readChart(StatusUpdater statusUpdater,
			SheetToGoFile file, int sheetIndex, int chartType) throws IOException {
		DDataBuffer recBuffer;
		boolean canceled = false;

		boolean dataLabelExt = false;

		boolean justFoundChartLine = false;

		// create a chart to hold the current chart
		ShapeRenderData shapeRenderData = new ShapeRenderData();
		Chart chart = new Chart(shapeRenderData);

		// create a ChartPart to hold chart
		ChartPart chartPart = new ChartPart(chart);

		// setup variables to hold chart information as it is parsed
		ChartText curText = null;
		Vector fontMap = new Vector(); // vector of FontFace
		Vector allSeries = new Vector(); // vector of Series
		Title xAxisTitle = null;
		Title yAxisTitle = null;
		ShapeRenderData upDropBar;
		ShapeRenderData downDropBar;
		// -1 means no DEFAULTTEXT is pending. A DEFAULTTEXT id applies only to the TEXT record
		// that follows it.
		int nextTextID = -1;
		ShapeRenderData dropLines = null;
		ShapeRenderData hiLoLines = null;
		ShapeRenderData seriesLines = null;
		ShapeRenderData chartLineData = null;
		int numDropBars = 0;
		upDropBar = null;
		downDropBar = null;
		// -1 means no title formula is pending. A BRAI with id 0 sets this, and the next
		// OBJECTLINK consumes it.
		int parsedFormulaIndex = -1;

		SparseCharFormat defShowLabelsCharText = null;
		SparseParaFormat defShowLabelsParaText = null;
		SparseCharFormat defAllCharText = null;
		SparseParaFormat defAllParaText = null;

		// if we don't know the chart type, try to figure it out!
		if (chartType == -1) {
			// If the type is still -1 after scanning ahead, every record up to EOF is skipped.
			chartType = findChartType();
		}

		// loop until we hit the EOF record
		recordLoop:
		while (true) {
			// Cancellation is checked before each record. Breaking out still runs the code after
			// the loop, so a partly read chart is still added to the sheet.
			canceled = statusUpdater.updateStatus(mXLSInputBuffer
					.getFilePosition());
			if (canceled)
				break;

			// a line format only applies to the chart line record right before it
			if (justFoundChartLine)
				justFoundChartLine = false;
			else
				chartLineData = null;

			recBuffer = mXLSInputBuffer.bufferNextRec();
			int recordNumber = mXLSInputBuffer.getBufferedRecType();

			// if we don't know the chart type, don't process anything until we
			// find the EOF record
			if (chartType == -1 && recordNumber != 10)
				continue;

			// handle each record type by reading the data in the current record
			// based on the specifications given by the Excel Binary
			// File Format (.XLS) Structure Specification
			switch (recordNumber) {

			// EOF -- 0Ah
			case 10:
				// we've reached the end of this chart, so skip out of this loop
				// and make our Chart object with all the things we found!
				break recordLoop;

			// BOF -- 809h
			case 2057: {
				recBuffer.skipBytes(2); // we already know the version
				int type = recBuffer.readShort();
				if (type == 0x0020) { // 0x0020 is a chart
					try {
						// A nested chart substream is read recursively and added to the same sheet
						// as a separate chart.
						readChart(statusUpdater, file, sheetIndex, chartType); // parse
																				// it
					} catch (StackOverflowError e) {
						// Deep nesting is reported as a parse error instead of letting the Error
						// escape.
						throw new IOException(
								"Chart substreams are nested too deeply");
					}
				} else {
					// Other substream types are skipped to their own EOF so their records are
					// never read as chart records.
					skipUntilEOF();
				}
				break;
			} // END case BOF

			// DATALABEXTCONTENTS -- 86Bh
			case 2155: {

				// Do not process data label extensions more than once.
				if (!dataLabelExt) {

					// Make sure there is a DataLabels container.
					if (chart.dLbls == null) {
						chart.dLbls = new DataLabels();
						chart.dLbls.setProperty(13, 0, 1);
						chart.dLbls.setProperty(16, 25400, 1);
						chart.dLbls.setProperty(27, 0, 1);
						chart.dLbls.setProperty(25, 2, 1);
					}

					// Flag Data Label Extensions as being used.
					// These records will be used instead of Attached Label
					// records.
					dataLabelExt = true;

					recBuffer.skipBytes(12);

					int grbit = recBuffer.readUnsignedShort();
					String seperator = null;
					int cchPos = recBuffer.readUnsignedShort();
					int cchFlag = recBuffer.readUnsignedByte();
					// Bit 0 clear means 8-bit characters; set means 16-bit characters.
					boolean compressed = ((cchFlag & 0x01) == 0);
					if (cchPos > 0)
						seperator = readUnicodeString(recBuffer, cchPos,
								compressed);

					// A missing or empty separator leaves any existing separator unchanged.
					if (seperator != null && seperator.length() > 0) {
						chart.dLbls.separator = seperator;
					}

					boolean fSeriesName = (grbit & 1) != 0;
					boolean fCatName = (grbit & 2) != 0;
					boolean fValue = (grbit & 4) != 0;
					boolean fPercent = (grbit & 8) != 0;
					boolean fBubbleSizes = (grbit & 16) != 0;

					if (fSeriesName)
						chart.dLbls.showSerName = 1;
					else
						chart.dLbls.showSerName = 0;

					if (fCatName)
						chart.dLbls.showCatName = 1;
					else
						chart.dLbls.showCatName = 0;

					if (fValue)
						chart.dLbls.showVal = 1;
					else
						chart.dLbls.showVal = 0;

					if (fPercent)
						chart.dLbls.showPercent = 1;
					else
						chart.dLbls.showPercent = 0;

					if (fBubbleSizes)
						chart.dLbls.showBubbleSize = 1;
					else
						chart.dLbls.showBubbleSize = 0;
				}
				break;
			} // END case DATALABEXTCONTENTS

			// CHART -- 1002h
			case 4098: {
				recBuffer.skipBytes(8);
				int width = recBuffer.readInt();
				int height = recBuffer.readInt();
				chart.setContainerAnchor(0, 0, width, height);
				break;
			} // END case CHART

			// SERIES -- 1003h
			case 4099: {
				parseSeriesInfo(statusUpdater, file, sheetIndex, allSeries,
						recBuffer, chart, chartType);
				break;
			} // END case SERIES

			// DATAFORMAT -- 1006h
			case 4102: {
				parseDataFormatInfo(statusUpdater, recBuffer, chart, chartType,
						allSeries);
				break;
			} // END case DATAFORMAT

			// LINEFORMAT -- 1007h
			case 4103: {

				int lineColor = recBuffer.readInt();
				// Swaps the low and third bytes and drops the high byte, e.g. 0x00112233 becomes
				// 0x00332211.
				lineColor = ((lineColor & 0x000000FF) << 16)
						| (lineColor & 0x0000FF00)
						| ((lineColor & 0x00FF0000) >> 16);
				int linePattern = recBuffer.readUnsignedShort();
				int lineWeight = recBuffer.readShort();
				recBuffer.skipBytes(2);

				// A line format styles the chart line just declared. Otherwise it styles the
				// current text frame, and otherwise it is ignored.
				if (chartLineData != null) {
					setLineShapeData(chartLineData, lineColor, linePattern,
							lineWeight);
				} else if (curText != null) {
					curText.hasLine = true;
					curText.lineColor = lineColor;
					curText.linePattern = linePattern;
					curText.lineWeight = lineWeight;
				}

				break;
			} // END case LINEFORMAT

			// AREAFORMAT -- 100Ah
			case 4106: {
				// Without a current text frame the area format is ignored.
				if (curText != null) {
					int foreground = recBuffer.readInt();
					foreground = ((foreground & 0x000000FF) << 16)
							| (foreground & 0x0000FF00)
							| ((foreground & 0x00FF0000) >> 16);
					int back = recBuffer.readInt();
					back = ((back & 0x000000FF) << 16) | (back & 0x0000FF00)
							| ((back & 0x00FF0000) >> 16);
					int areaPattern = recBuffer.readUnsignedShort();
					recBuffer.skipBytes(6);

					// Colors are always stored, but the area is drawn only when the pattern is
					// non-zero.
					if (areaPattern != 0)
						curText.hasArea = true;
					curText.areaFore = foreground;
					curText.areaBack = back;
				} // END if curText != null
				break;
			} // END case AREAFORMAT

			// ATTACHEDLABEL -- 100Ch
			case 4108: {
				// Do not process attached labels if we encountered Data Label
				// Extension records.
				if (!dataLabelExt) {
					int grbit = recBuffer.readUnsignedShort();

					// make sure there is a DataLabels container
					if (chart.dLbls == null) {
						chart.dLbls = new DataLabels();
						chart.dLbls.setProperty(13, 0, 1);
						chart.dLbls.setProperty(16, 25400, 1);
						chart.dLbls.setProperty(27, 0, 1);
						chart.dLbls.setProperty(25, 2, 1);
					}

					if ((grbit & 0x0001) != 0)
						chart.dLbls.showVal = 1;
					else
						chart.dLbls.showVal = 0;

					if ((grbit & 0x0002) != 0)
						chart.dLbls.showPercent = 1;
					else
						chart.dLbls.showPercent = 0;

					if ((grbit & 0x0010) != 0)
						chart.dLbls.showCatName = 1;
					else
						chart.dLbls.showCatName = 0;

					if ((grbit & 0x0020) != 0)
						chart.dLbls.showBubbleSize = 1;
					else
						chart.dLbls.showBubbleSize = 0;
				}

				break;
			} // END case ATTACHEDLABEL

			// SERIESTEXT -- 100Dh
			case 4109: {
				// Requires a preceding TEXT record to hold the string.
				Debug.debug_assert(curText != null,
						"The placeholder title is null in Excel97Model.readChart");
				int flags = recBuffer.readUnsignedShort();
				if (flags == 0) {
					// The count here is one byte, unlike the two-byte count in DATALABEXTCONTENTS.
					int cchPos = recBuffer.readUnsignedByte();
					int cchFlag = recBuffer.readUnsignedByte();
					boolean compressed = ((cchFlag & 0x01) == 0);
					if (cchPos > 0)
						curText.text = readUnicodeString(recBuffer, cchPos,
								compressed);
				} // END if flags == 0

				break;
			} // END case SERIESTEXT

			// LEGEND -- 1015h
			case 4117: {
				parseLegendInfo(statusUpdater, recBuffer, chart);

				break;
			} // END case LEGEND

			// BAR -- 1017h
			case 4119:
				parseBarChartInfo(recBuffer, chart);
				break;

			// LINE -- 1018h
			case 4120:
				parseLineChartInfo(recBuffer, chart);
				break;

			// PIE -- 1019h, BOPPOP -- 1061h
			case 4121:
			case 4193:
				parsePieChartInfo(recBuffer, chart);
				break;

			// AREA -- 101Ah
			case 4122:
				parseAreaChartInfo(recBuffer, chart);
				break;

			// SCATTER -- 101Bh
			case 4123:
				parseScatterChartInfo(recBuffer, chart);
				break;

			// CHARTLINE -- 101Ch
			case 4124: {
				// Ids 0, 1 and 2 each get a fresh default line that replaces any earlier one of
				// the same id. Other ids create nothing.
				int id = recBuffer.readUnsignedShort();
				if (id == 0) {
					dropLines = new ShapeRenderData();
					setLineShapeData(dropLines, 0, 0, 1);
					chartLineData = dropLines;
				} else if (id == 1) {
					hiLoLines = new ShapeRenderData();
					setLineShapeData(hiLoLines, 0, 0, 1);
					chartLineData = hiLoLines;
				} else if (id == 2) {
					seriesLines = new ShapeRenderData();
					setLineShapeData(seriesLines, 0, 0, 1);
					chartLineData = seriesLines;
				}
				justFoundChartLine = true;
				break;
			} // END case CHARTLINE

			// DEFAULTTEXT -- 1024h
			case 4132: {
				nextTextID = recBuffer.readUnsignedShort();
				break;
			} // END case DEFAULTTEXT

			// TEXT -- 1025h
			case 4133: {
				// Each TEXT replaces the pending text frame. Ids 0 and 2 keep label and all-text
				// defaults that are applied after the loop.
				curText = new ChartText();
				curText.parseText(recBuffer);
				curText.defaultTextID = nextTextID;
				if (curText.defaultTextID == 0) {
					defShowLabelsCharText = new SparseCharFormat();
					defShowLabelsParaText = new SparseParaFormat();
					defShowLabelsParaText.usedMembers = 32;
					defShowLabelsCharText.usedMembers = 49;
					defShowLabelsCharText.doublePointSize = 20;
					defShowLabelsCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defShowLabelsCharText.textRGB = curText.textClr;
						// The low bit of usedMembers is set together with textRGB.
						defShowLabelsCharText.usedMembers |= 1;
					}
				} else if (curText.defaultTextID == 1) {
					SparseCharFormat defValuesCharText = new SparseCharFormat();
					SparseParaFormat defValuesParaText = new SparseParaFormat();
					defValuesParaText.usedMembers = 32;
					defValuesCharText.usedMembers = 49;
					defValuesCharText.doublePointSize = 20;
					defValuesCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defValuesCharText.textRGB = curText.textClr;
						defValuesCharText.usedMembers |= 1;
					}
				} else if (curText.defaultTextID == 2) {
					defAllCharText = new SparseCharFormat();
					defAllParaText = new SparseParaFormat();
					defAllParaText.usedMembers = 32;
					defAllCharText.usedMembers = 49;
					defAllCharText.doublePointSize = 20;
					defAllCharText.fontIndex = 1;
					if (!curText.fAutoColor) {
						defAllCharText.textRGB = curText.textClr;
						defAllCharText.usedMembers |= 1;
					}
				}
				nextTextID = -1;
				break;
			} // END case TEXT

			// OBJECTLINK -- 1027h
			case 4135: {
				int wLinkObj = recBuffer.readUnsignedShort();
				int seriesNum = recBuffer.readUnsignedShort();
				int indexNum = recBuffer.readShort();

				// check to see if we have a placeholder title,
				// if so we need to fill it in with some text vars
				Title curTitle = null;
				// Only a TEXT record without a DEFAULTTEXT before it becomes a title. All-text
				// defaults apply only if the id 2 TEXT came earlier in the stream.
				if (curText != null && curText.defaultTextID == -1) {
					curTitle = new Title();
					curTitle.setProperty(13, 0, 1);
					curTitle.setProperty(16, 25400, 1);
					curTitle.setProperty(27, 0, 1);
					curTitle.setProperty(25, 2, 1);

					if (defAllCharText != null)
						curTitle.defCharFormat.copy(defAllCharText);
					if (defAllParaText != null)
						curTitle.defParaFormat.copy(defAllParaText);
					if (!curText.fAutoColor) {
						curTitle.defCharFormat.textRGB = curText.textClr;
						curTitle.defCharFormat.usedMembers |= 1;
					}
					// set the text for this title
					curTitle.text = curText.text;
				}

				if (wLinkObj == 1) {
					// chart title
					chart.title = curTitle;
					chart.plainTitle = (String) chart.title.text;
					if (parsedFormulaIndex > -1)
						chart.title.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 2) {
					// value axis title
					yAxisTitle = curTitle;
					if (parsedFormulaIndex > -1)
						yAxisTitle.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 3) {
					// category axis title
					xAxisTitle = curTitle;
					if (parsedFormulaIndex > -1)
						xAxisTitle.formulaIndex = parsedFormulaIndex;
				} else if (wLinkObj == 4) {
					// data labels
					if (curText == null)
						continue;
					if (seriesNum != -1 && curText.defaultTextID == -1) {
						// A series number outside the parsed series is ignored.
						if (seriesNum < allSeries.size()) {
							Series curSeries = (Series) allSeries
									.elementAt(seriesNum);
							if (curSeries.dLbls == null)
								curSeries.dLbls = new DataLabels();
							applyDataLabelProps(curSeries.dLbls, curText,
									dataLabelExt, chart, indexNum);
						}
					} else {
						if (chart.dLbls == null)
							chart.dLbls = new DataLabels();
						DataLabels dLbls = chart.dLbls;
						// Chart-level labels are never tied to a single point.
						indexNum = -1;
						applyDataLabelProps(dLbls, curText, dataLabelExt,
								chart, indexNum);
					}
				}
				// Each OBJECTLINK consumes the pending text frame and the formula index.
				parsedFormulaIndex = -1;
				curText = null;
				break;
			} // END case OBJECTLINK

			// PLOTAREA -- 1035h
			case 4149:
				parsePlotAreaInfo(statusUpdater, recBuffer, chart);
				break;

			// DROPBAR -- 103Dh
			case 4157: {
				// The first DROPBAR is the up bar and the second is the down bar. Any later ones
				// are ignored.
				if (numDropBars == 0) {
					numDropBars++;
					upDropBar = new ShapeRenderData();
					parseDropBar(upDropBar, statusUpdater, recBuffer);
				} else if (numDropBars == 1) {
					numDropBars++;
					downDropBar = new ShapeRenderData();
					parseDropBar(downDropBar, statusUpdater, recBuffer);
				}
				break;
			} // END case DROPBAR

			// AXESUSED -- 1046h
			case 4166:
				parseAxisInfo(statusUpdater, recBuffer, chart, chartType);
				break;

			// BRAI -- 1051h
			case 4177: {
				int id = recBuffer.readByte();
				recBuffer.skipBytes(1);
				int grbit = recBuffer.readUnsignedShort();
				int ifmt = recBuffer.readUnsignedShort();
				if (curText != null) {
					curText.customNumFormat = (grbit & 1) != 0;
					curText.ifmt = ifmt;
				}
				int cce = recBuffer.readUnsignedShort();
				// An empty formula adds no entry and leaves parsedFormulaIndex unchanged.
				if (cce > 0) {
					int formulaParseResult = parseFormula(recBuffer, file,
							sheetIndex, 0, 0, cce, false, mLocalFormulaBuffer);
					// A -2 result still appends a null entry, so chartFormulas positions keep
					// following BRAI order.
					if (formulaParseResult != -2) {
						chart.chartFormulas = (byte[][]) Arrays.add(
								chart.chartFormulas,
								mLocalFormulaBuffer.toArray(), true);
					} else {
						chart.chartFormulas = (byte[][]) Arrays.add(
								chart.chartFormulas, null, true);
					}
					// a formula for the linked title is used by the next
					// object link
					if (id == 0)
						parsedFormulaIndex = chart.chartFormulas.length - 1;
					else
						parsedFormulaIndex = -1;
				}
				break;
			} // END case BRAI

			// DAT -- 1063h
			case 4195: {
				int grbit = recBuffer.readUnsignedShort();
				if (chart.dataTable == null)
					chart.dataTable = new DataTable();
				chart.dataTable.showHorzBorder = (grbit & 1) != 0;
				chart.dataTable.showVertBorder = (grbit & 2) != 0;
				chart.dataTable.showOutline = (grbit & 4) != 0;
				chart.dataTable.showKeys = (grbit & 8) != 0;
				break;
			} // END case DAT

			default: {
				break;
			} // END default case
			} // END switch recordNumber

		} // END infinite while loop

		// store the chart font map for this chart so that the SheetReader can
		// build it with the rest of the fonts on the sheet and then change all
		// of the font references in the cells
		file.mSheets[sheetIndex].charts.addElement(chartPart);
		// Only the first chart read for a sheet sets that sheet's chart font map.
		if (file.mSheets[sheetIndex].chartFonts == null) {
			createChartFontMap(file, fontMap);
			file.mSheets[sheetIndex].chartFonts = fontMap;
		}

		// check to make sure that we have a valid chart type and add some
		// information to it before returning
		if (chart.chartType != null) {
			// now that we have all of the series, add the series to the chart
			chart.chartType.series = allSeries;

			// Line charts whose type reports 2 always show markers.
			if (chart.chartType.getChartType() == 2
					&& chart.chartType instanceof LineChart2d)
				((LineChart2d) chart.chartType).showMarkers = true;

			if (chart.plotAreaProps == null) {
				chart.plotAreaProps = new ShapeRenderData();
				applyDefaultChartAreaProps(chart.plotAreaProps);
			}

			// With high-low lines, each series that has a palette index loses it and gets an
			// explicit line style. The cast requires every series to be a LineSeries.
			if (hiLoLines != null && chartType == 2
					&& chart.chartType instanceof LineChart2d) {
				LineChart2d curChart = (LineChart2d) chart.chartType;
				curChart.hiLowLines = hiLoLines;
				for (int counter = 0; counter < allSeries.size(); counter++) {
					LineSeries curSeries = (LineSeries) allSeries
							.elementAt(counter);
					if (curSeries.paletteIndex != -1) {
						curSeries.paletteIndex = -1;
						setLineShapeData(curSeries, 0, 5, 0);
					}
				} // for( int counter = 0;
			} // if (hiLoLines != null ...

			// Drop lines and up/down bars are applied only when both the requested type and the
			// parsed chart-type object agree.
			if (chartType == 2
					&& chart.chartType instanceof LineChart2d) {
				LineChart2d curChart = (LineChart2d) chart.chartType;
				if (dropLines != null)
					curChart.dropLines = dropLines;
				if (upDropBar != null)
					curChart.upBars = upDropBar;
				if (downDropBar != null)
					curChart.downBars = downDropBar;
			} else if (chartType == 4
					&& chart.chartType instanceof AreaChart2d) {
				AreaChart2d curChart = (AreaChart2d) chart.chartType;
				curChart.dropLines = dropLines;
			}

			if (seriesLines != null && chartType == 1
					&& chart.chartType instanceof BarChart2d) {
				BarChart2d curChart = (BarChart2d) chart.chartType;
				curChart.seriesLines = seriesLines;
			} // if (seriesLines != null ...

			// if we found any axis titles, set them
			for (int i = 0; i < chart.axes.length; i++) {
				// Scatter charts (type 5) have value axes on both sides. The one at axPos 0 takes
				// the y title and every other axis takes the x title.
				if (chartType != 5) {
					if (chart.axes[i] instanceof ValueAxis)
						chart.axes[i].title = yAxisTitle;
					if (chart.axes[i] instanceof CategoryAxis)
						chart.axes[i].title = xAxisTitle;
				} else {
					if (chart.axes[i] instanceof ValueAxis
							&& chart.axes[i].axPos == 0) {
						chart.axes[i].title = yAxisTitle;
					} else {
						chart.axes[i].title = xAxisTitle;
					}
				}

				if (defAllParaText != null)
					chart.axes[i].defParaFormat.copy(defAllParaText);
				if (defAllCharText != null)
					chart.axes[i].defCharFormat.copy(defAllCharText);
			}

			for (int i = 0; i < allSeries.size(); i++) {
				Series curSeries = (Series) allSeries.elementAt(i);
				if (curSeries.dLbls != null) {
					if (defShowLabelsParaText != null)
						curSeries.dLbls.defParaFormat = defShowLabelsParaText
								.clone();
					else if (defAllParaText != null)
						curSeries.dLbls.defParaFormat = defAllParaText.clone();

					if (defShowLabelsCharText != null)
						curSeries.dLbls.defCharFormat = defShowLabelsCharText
								.clone();
					else if (defAllCharText != null)
						curSeries.dLbls.defCharFormat = defAllCharText.clone();
				}
			}

			// Show-labels defaults win over all-text defaults for chart-level labels.
			if (defShowLabelsParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defShowLabelsParaText.clone();
			else if (defAllParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defAllParaText.clone();

			if (defShowLabelsCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defShowLabelsCharText.clone();
			else if (defAllCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defAllCharText.clone();

			if (defAllParaText != null && chart.legend != null)
				chart.legend.defParaFormat = defAllParaText.clone();
			if (defAllCharText != null && chart.legend != null)
				chart.legend.defCharFormat = defAllCharText.clone();

			if (defShowLabelsParaText != null && chart.dLbls != null)
				chart.dLbls.defParaFormat = defShowLabelsParaText.clone();
			if (defShowLabelsCharText != null && chart.dLbls != null)
				chart.dLbls.defCharFormat = defShowLabelsCharText.clone();

			// Default chart properties are applied last, after series, axes and labels are filled
			// in.
			applyDefaultChartProps(chart);

		} else
			return false;

		return canceled;
	} // END readChart(int sheetIndex, int chartType)

	/**
	 * Finds out what sort of chart is being processed by parsing ahead.
	 * 
	 * @return Returns the determined chart type. A value of -1 means that we
	 *         were unable to determine the chart type.
	 * @throws IOException This will occur if we encounter an unexpected EOF.
	 */
	private int findChartType() throws IOException {
		// findChartType scans ahead from the end of the current record until it finds a chart-type
		// record or EOF. BOPPOP counts as pie (3).
		int startPos = mXLSInputBuffer.getBufferedRecEnd();
		int chartType = -1;
		// loop and look for the chart type
		searchLoop:
		while (chartType == -1) {
			mXLSInputBuffer.bufferNextRec();

			switch (mXLSInputBuffer.getBufferedRecType()) {
			case 4119: // BAR
				chartType = 1;
				break;
			case 4120: // LINE
				chartType = 2;
				break;
			case 4121: // PIE
			case 4193: // BOPPOP
				chartType = 3;
				break;
			case 4122: // AREA
				chartType = 4;
				break;
			case 4123: // SCATTER
				chartType = 5;
				break;
			case 10: // EOF
				break searchLoop;
			}
		}
		// reset the buffer
		mXLSInputBuffer.setFilePosition(startPos);

		return chartType;
	}

}
