package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabel;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.Marker;
import com.quanetro.dxtg.common.drawing.charts.NumberRef;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.types.AreaSeries;
import com.quanetro.dxtg.common.drawing.charts.types.BarSeries;
import com.quanetro.dxtg.common.drawing.charts.types.LineSeries;
import com.quanetro.dxtg.common.drawing.charts.types.PieSeries;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads Excel 97 records into chart, series and label objects.
 */
public class Excel97Model implements ExcelModel, ExcelConstants {
	private  XLSInputBuffer mXLSInputBuffer = new XLSInputBuffer();
	private XLSFileMap mXLSFileMap = new XLSFileMap();
	private DDataBuffer mLocalFormulaBuffer= new DDataBuffer(true);
	private void applyDefaultChartProps(Chart chart) {
        chart.setProperty(27, 524296, 0);
        chart.setProperty(14, -1907998, 0);
        chart.setProperty(13, 1048592, 0);
        chart.setProperty(5, 0, 0);
        chart.setProperty(6, 134217733, 1);
	}
	private void applyDefaultChartAreaProps(ShapeRenderData plotArea) {
		plotArea.setProperty(13, 1048592, 1);
        plotArea.setProperty(5, -1, 1);
        plotArea.setProperty(6, 134217733, 1);
	}
	private void applyDataLabelProps(DataLabels dataLabels, ChartText curText, boolean dataLabelExt, Chart chart, int indexNum) {
		DataLabelProperties curDataLabelProps;
		// An index of -1 styles the label set itself. Any other value appends a new DataLabel on
		// every call.
		if(indexNum == -1) {
			curDataLabelProps = dataLabels;
		} else {
			DataLabel curDataLabel = new DataLabel();
			dataLabels.dLbls.addElement(curDataLabel);
			curDataLabel.index = indexNum;
			curDataLabelProps = curDataLabel;
		}
		// A deleted label clears every show flag and gets none of the styling below.
		if(curText.fDeleted) {
			curDataLabelProps.separator = "";
			curDataLabelProps.delete = true;
			curDataLabelProps.showSerName = 0;
			curDataLabelProps.showCatName = 0;
			curDataLabelProps.showVal = 0;
			curDataLabelProps.showPercent = 0;
			curDataLabelProps.showBubbleSize = 0;
		} else {
			//set up defaults
            curDataLabelProps.setProperty(13, 0, 1);
            curDataLabelProps.setProperty(16, 25400, 1);
            curDataLabelProps.setProperty(27, 0, 1);
            curDataLabelProps.setProperty(25, 2, 1);

			if (curText.fShowValue) {
				 curDataLabelProps.showVal = 1;
			} else {
				 curDataLabelProps.showVal = 0;
			}
			if (curText.fShowPct) {
				 curDataLabelProps.showPercent = 1;
			} else {
				 curDataLabelProps.showPercent = 0;
			}
			if (curText.fShowBubbleSizes) {
				 curDataLabelProps.showBubbleSize = 1;
			} else {
				 curDataLabelProps.showBubbleSize = 0;
			}

			//copy over extended datalabel properties if they exist
			if(dataLabelExt) {
				// Runs after the flags above, so the extended values from chart.dLbls override
				// showVal, showPercent and showBubbleSize.
				curDataLabelProps.separator = chart.dLbls.separator;
				curDataLabelProps.showSerName = chart.dLbls.showSerName;
				curDataLabelProps.showCatName = chart.dLbls.showCatName;
				curDataLabelProps.showVal = chart.dLbls.showVal;
				curDataLabelProps.showPercent = chart.dLbls.showPercent;
				curDataLabelProps.showBubbleSize = chart.dLbls.showBubbleSize;
			}
			if (curText.hasLine) {
				setLineShapeData(curDataLabelProps, curText.lineColor, curText.linePattern, curText.lineWeight);
			}

			if (curText.hasArea) {
				// Forces the top byte to 0xFF on both colours.
				curDataLabelProps.setProperty(5, curText.areaFore | 0xFF000000, 1);
				curDataLabelProps.setProperty(6, curText.areaBack | 0xFF000000, 1);
				curDataLabelProps.setProperty(13, 1048604, 1);
			}
			if (curText.fShowKey) {
				curDataLabelProps.showLegendKey = 1;
			} else {
				curDataLabelProps.showLegendKey = 0;
			}
			// A dlp of 0, or any value above 10, leaves dLblPos unchanged.
			if (curText.dlp != 0) {
				if (curText.dlp == 1) {
					curDataLabelProps.dLblPos = 6;
				}
				else if (curText.dlp == 2) {
					curDataLabelProps.dLblPos = 3;
				}
				else if (curText.dlp == 3) {
					curDataLabelProps.dLblPos = 2;
				}
				else if (curText.dlp == 4) {
					curDataLabelProps.dLblPos = 1;
				}
				else if (curText.dlp == 5) {
					curDataLabelProps.dLblPos = 8;
				}
				else if (curText.dlp == 6) {
					curDataLabelProps.dLblPos = 0;
				}
				else if (curText.dlp == 7) {
					curDataLabelProps.dLblPos = 5;
				}
				else if (curText.dlp == 8) {
					curDataLabelProps.dLblPos = 7;
				}
				else if (curText.dlp == 9) {
					curDataLabelProps.dLblPos = 1;
				}
				else if (curText.dlp == 10) {
					curDataLabelProps.dLblPos = 1;
				}
			}
			if (curText.customNumFormat) {
				curDataLabelProps.numberFormatIndex = curText.ifmt;
				boolean exists = false;
				//mark as used
				for(int i=0;i<mXLSFileMap.assignedIFmtList.size();i++) {
				   if(mXLSFileMap.assignedIFmtList.elementAt(i) == curDataLabelProps.numberFormatIndex) {
				       exists = true;
				       break;
				   }
				}
				// The two lists grow together, so an index in assignedIFmtList lines up with its
				// entry in fileBasedFormatList.
				if(!exists) {
					mXLSFileMap.assignedIFmtList.addElement(curDataLabelProps.numberFormatIndex);
					mXLSFileMap.fileBasedFormatList.addElement(0);
				}
			}
		}
	}
	/**
	 * colorData is the unswapped value, and index counts series starting from 1.
	 */
	private void applySeriesProps(SheetToGoFile file, Series seriesData, int index, boolean autoColor, int colorData, int chartType) {
		//reverse r and b, get rid of all components but right-side
		int rgbColor = ((colorData&0x0000FF)<<16)|(colorData&0x00FF00)|((colorData&0xFF0000)>>16);
		if(chartType == 2 || chartType == 5) {
			//line series start 8 entries further into the default color table
			index += 8;
		}
		if(autoColor) {
			seriesData.paletteIndex = findSeriesAutoFillPaletteIndex(index);
		}
		// Line series get no fill properties. Their colour comes from the line record.
		if(chartType != 5 && chartType!= 2){
			seriesData.setProperty(13, 1048592, 1);
			seriesData.setProperty(5, 0xFF000000|rgbColor, 1);
			seriesData.setProperty(6, 134217733, 1);
		}
	}
	private int findSeriesAutoFillPaletteIndex(int index) {
		//starts at 15 and wraps around past 55
		int palIndex = index + 15;
		// Indexes past 55 wrap modulo 56. For example, index 41 gives 56, which becomes 0.
		if(palIndex > 55) {
			palIndex = palIndex%56;
		}
		return palIndex;
	}
	/**
	 * Reads one series' records and appends the series to allSeries unless it is an error bar or
	 * trendline series.
	 */
	private void parseSeriesInfo(StatusUpdater statusUpdater, SheetToGoFile file, int sheetIndex, Vector allSeries, DDataBuffer recBuffer,
	    Chart chart, int chartType) throws IOException {
		boolean eof = false;
		Series curSeries = null;
		// chartType must be 1 to 5. Any other value leaves curSeries null.
		if(chartType == 1) {		//BarChart
			curSeries = new BarSeries();
		} else if((chartType == 2) || (chartType == 5))	{	//LineChart
			curSeries = new LineSeries();
		} else if(chartType == 3) {	//PieChart
			curSeries = new PieSeries();
		} else if(chartType == 4) {	//AreaChart
			curSeries = new AreaSeries();
		}
		boolean lineAutoColor = true;
		boolean areaAutoColor = true;
		boolean lineFound = false;
		boolean markerFound = false;
		boolean errorBarSeries = false;
		boolean trendLineseries = false;
		int areaColor = 0;
		DataPoint curDataPoint = null;
		int pointNumber = -1;
		// The loop also stops when updateStatus returns true. The series gathered so far is still
		// finished and added below.
		while (!eof && !statusUpdater.updateStatus(mXLSInputBuffer.getFilePosition())) {
			recBuffer = mXLSInputBuffer.bufferNextRec();
			switch(mXLSInputBuffer.getBufferedRecType()) {
			case 4109:
				// The text is only read when the first field is 0. A length of 0 leaves seriesText
				// unchanged.
				if(recBuffer.readUnsignedShort() == 0) {
					int length = recBuffer.readUnsignedByte();
					int uncompressed = recBuffer.readUnsignedByte();
					//can have empty labels
					if(length > 0) {
						curSeries.seriesText = readUnicodeString(recBuffer, length, (uncompressed & 1) == 0);
					}
				}
				break;
			case 4102:
				// A point number of -1 means the records that follow style the whole series. Any
				// other value starts a new data point, and the previous point is stored first.
				pointNumber = recBuffer.readShort();
				int seriesIndex = recBuffer.readUnsignedShort();
				recBuffer.readUnsignedShort();
				recBuffer.readUnsignedShort();
				if(pointNumber != -1) {
					if(curSeries.dataPoints == null) {
						curSeries.dataPoints = new Vector();
					}
					if(curDataPoint != null) {
						curSeries.dataPoints.addElement(curDataPoint);
					}
					curDataPoint = new DataPoint();
					curDataPoint.idx = pointNumber;
				}
				curSeries.index = seriesIndex;
				break;
			case 4103:
				if(pointNumber == -1) {
					lineFound = true;
				}
				int rgb = recBuffer.readInt();
				//reverse r and b, get rid of all components but right-side
				rgb = ((rgb&0x0000FF)<<16)|(rgb&0x00FF00)|((rgb&0xFF0000)>>16);
				int pattern = recBuffer.readUnsignedShort();
				int weight = recBuffer.readShort();
				int grbit = recBuffer.readUnsignedShort();
				// The auto-colour flags only come from series-level records. Point-level records
				// never change them.
				if( (grbit & 0x0001) != 0 && pointNumber == -1) {
					lineAutoColor = true;
				} else if( (grbit & 0x0001) == 0 && pointNumber == -1) {
					lineAutoColor = false;
				}
				if (curDataPoint != null && pointNumber != -1) {
					setLineShapeData(curDataPoint, rgb, pattern, weight);
				}
				if(pointNumber == -1) {
					setLineShapeData(curSeries, rgb, pattern, weight);
				}
				break;
			case 4105:
				markerFound = true;
				int rgbFore = recBuffer.readInt();
	 			//reverse r and b, get rid of all components but right-side
				rgbFore = ((rgbFore&0x0000FF)<<16)|(rgbFore&0x00FF00)|((rgbFore&0xFF0000)>>16);
				int rgbBack = recBuffer.readInt();
	 			//reverse r and b, get rid of all components but right-side
				rgbBack = ((rgbBack&0x0000FF)<<16)|(rgbBack&0x00FF00)|((rgbBack&0xFF0000)>>16);
				int type = recBuffer.readUnsignedShort();
				grbit = recBuffer.readUnsignedShort();
				recBuffer.skipBytes(4);
				int size = recBuffer.readInt();
				// Only line types 2 and 5 keep markers. Other types read the record and discard
				// it.
				if(chartType == 2 || (chartType == 5) ) {
					if(curSeries.marker == null) {
						curSeries.marker = new Marker();
					}
					if(type == 0) {
						curSeries.marker.symbol = 10;
					} else if(type == 1) {
						curSeries.marker.symbol = 1;
					} else if(type == 2) {
						curSeries.marker.symbol = 0;
					} else if(type == 3) {
						curSeries.marker.symbol = 2;
					} else if(type == 4) {
						curSeries.marker.symbol = 3;
					} else if(type == 5) {
						curSeries.marker.symbol = 4;
					} else if(type == 6) {
						curSeries.marker.symbol = 8;
					} else if(type == 7) {
						curSeries.marker.symbol = 8;
					} else if(type == 8) {
						curSeries.marker.symbol = 5;
					} else if(type == 9) {
						curSeries.marker.symbol = 6;
					}
					// Uses integer division, so a size of 100 gives 5 and sizes under 20 give 0.
					curSeries.marker.size = size/20;

					if ((grbit & 0x0010) == 0) {
						setLineShapeData(curSeries.marker, rgbFore, 0, 1);
					}

					if ((grbit & 0x0020) == 0) {
						curSeries.marker.setProperty(5, rgbBack | 0xFF000000, 1);
						curSeries.marker.setProperty(13, 1048592, 1);
						curSeries.marker.setProperty(6, 134217733, 1);
					}
				}
				break;
			case 4106:
				// Nothing is read here, which is fine because the next loop pass buffers the next
				// record.
				if(chartType == 2 || (chartType == 5)) {
					//line charts ignore area formats
				} else {
					int explicitColor = recBuffer.readInt();
					if(pointNumber == -1) {
						// The raw value is kept before the swap below because applySeriesProps
						// does its own swap. Passing the swapped value would reverse it twice.
						areaColor = explicitColor;
					}
					//reverse r and b, get rid of all components but right-side
					explicitColor = ((explicitColor&0x0000FF)<<16)|(explicitColor&0x00FF00)|((explicitColor&0xFF0000)>>16);
					recBuffer.skipBytes(4);
					pattern = recBuffer.readUnsignedShort();
					grbit = recBuffer.readUnsignedShort();
					recBuffer.skipBytes(2);
					recBuffer.skipBytes(2);
					if( (grbit & 0x0001) != 0 && pointNumber == -1) {
						areaAutoColor = true;
					} else if( (grbit & 0x0001) == 0 && pointNumber == -1) {
						areaAutoColor = false;
					}
					// A point fill is applied only when the pattern is nonzero and a point is
					// open.
					if (pattern != 0 && curDataPoint != null && pointNumber != -1) {
						curDataPoint.setProperty(13, 1048592, 1);
						curDataPoint.setProperty(5, 0xFF000000|explicitColor, 1);
						curDataPoint.setProperty(6, 134217733, 1);
					}
				}
				break;
			case 4107:
				int piePercent = recBuffer.readUnsignedShort();
				if (curSeries instanceof PieSeries) {
					((PieSeries)curSeries).explosion = piePercent;
				}
				break;
			case 4108:
				grbit = recBuffer.readUnsignedShort();
				DataLabelProperties curLabels = new DataLabelProperties();
				//set up defaults
	            curLabels.setProperty(13, 0, 1);
	            curLabels.setProperty(16, 25400, 1);
	            curLabels.setProperty(27, 0, 1);
	            curLabels.setProperty(25, 2, 1);

				if ((grbit & 0x0001) != 0) {
					 curLabels.showVal = 1;
				} else {
					 curLabels.showVal = 0;
				}
				if ((grbit & 0x0002) != 0) {
					 curLabels.showPercent = 1;
				} else {
					 curLabels.showPercent = 0;
				}
				if ((grbit & 0x0010) != 0) {
					 curLabels.showCatName = 1;
				} else {
					 curLabels.showCatName = 0;
				}
				if ((grbit & 0x0020) != 0) {
					 curLabels.showBubbleSize = 1;
				} else {
					 curLabels.showBubbleSize = 0;
				}
				if(pointNumber == -1) {
					curSeries.dLbls = new DataLabels();
					curSeries.dLbls.copy(curLabels);
				} else {
					if(curSeries.dLbls == null) {
						curSeries.dLbls = new DataLabels();
					}
					DataLabel curPointLabel = new DataLabel();
					curPointLabel.copy(curLabels);
					curPointLabel.index = pointNumber;
					curSeries.dLbls.dLbls.addElement(curPointLabel);
				}
				break;
			case 2128:
			case 2130:
			case 2131:
			case 2134:
			case 2204:
			case 2205:
			case 2206:
			case 2212:
			case 2213:
			case 2215:
			case 4130:
			case 4134:
			case 4147:
			case 4148:
			case 4165:
			case 4170:
			case 4189:
			case 4191:
				//records skipped inside a series
			    break;
			case 4187:
                errorBarSeries = true;
                break;
			case 4171:
				//Trendline series data is currently ignored.
			    trendLineseries = true;
                break;
			case 4177:
			    int id = recBuffer.readUnsignedByte();
			    recBuffer.skipBytes(1);
			    recBuffer.readUnsignedShort();
			    recBuffer.skipBytes(2);
			    int cce = recBuffer.readUnsignedShort();
			    if (cce > 0) { // if the size of the formula is less than 1, don't bother saving it.
			        int formulaParseResult = parseFormula(recBuffer, file, sheetIndex, 0, 0, cce, false, mLocalFormulaBuffer);
			        // When the result is -2, a null entry is still appended, so every formula with
			        // a nonzero length takes one slot in chartFormulas.
			        if (formulaParseResult != -2) {
			            chart.chartFormulas = (byte[][])Arrays.add(chart.chartFormulas, mLocalFormulaBuffer.toArray(), true);
			            int curFormulaIndex = chart.chartFormulas.length-1;
				        // Ids other than 0, 1 and 2 keep their formula slot but are attached to
				        // nothing.
				        if(id == 1) {
				            if(curSeries.valuesFormula == null) {
				                curSeries.valuesFormula = new NumberRef();
				            }
				            curSeries.valuesFormula.formulaIndex = curFormulaIndex;
				        } else if(id == 0) {
				            if(curSeries.titleFormula == null) {
				                curSeries.titleFormula = new NumberRef();
				            }
				            curSeries.titleFormula.formulaIndex = curFormulaIndex;
				        } else if (id == 2) {
				            if(curSeries.catFormula == null) {
				                curSeries.catFormula = new NumberRef();
				            }
				            curSeries.catFormula.formulaIndex = curFormulaIndex;
				        }
			        } else {
			            chart.chartFormulas = (byte[][])Arrays.add(chart.chartFormulas, null, true);
			        }
			    }
				break;
			default:
				// Moves the file position back 4 bytes so that the record that ended this series
				// is left for the caller to read. Any record type not listed above ends the
				// series.
				mXLSInputBuffer.setFilePosition(mXLSInputBuffer.getFilePosition()-4);
				eof = true;
				break;
			}
		}

		//trendline and error bar series are not added.
		if(!errorBarSeries && !trendLineseries) {
			if((!markerFound && chartType == 2) || (!markerFound && chartType == 5)) {
				if (curSeries.marker == null) {
					curSeries.marker = new Marker();
				}
				//cycle marker types for series without markers.
				if(allSeries.size()%9 == 0) {
					curSeries.marker.symbol = 0;
				} else if(allSeries.size()%9 == 1) {
					curSeries.marker.symbol = 1;
				} else if(allSeries.size()%9 == 2) {
					curSeries.marker.symbol = 2;
				} else if(allSeries.size()%9 == 3) {
					curSeries.marker.symbol = 3;
				} else if(allSeries.size()%9 == 4) {
					curSeries.marker.symbol = 4;
				} else if(allSeries.size()%9 == 5) {
					curSeries.marker.symbol = 0;
				} else if(allSeries.size()%9 == 6) {
					curSeries.marker.symbol = 6;
				} else if(allSeries.size()%9 == 7) {
					curSeries.marker.symbol = 7;
				} else if(allSeries.size()%9 == 8) {
					curSeries.marker.symbol = 8;
				}
				curSeries.marker.autoCreated=true;
			}
			//each series type using AreaFormatRec hasn't necessarily been given a specific
			//color.
			boolean autoColor = true;
			if(chartType == 2 || (chartType == 5) ) {
			    autoColor = lineAutoColor;
			} else if(chartType == 4 || chartType == 3 || (chartType == 1) ) {
			    autoColor = areaAutoColor;
			} else {
				Debug.debug_assert(false, "Unknown or unaccounted for chart type in parseSeriesInfo");
			}
			// Palette positions start at 1 for the first series. With index 1, a bar series gets
			// palette 16 and a line series gets 1+8+15 = 24.
			applySeriesProps(file, curSeries, allSeries.size() + 1, autoColor, areaColor, chartType);

			//series with no line should have an invisible line and no explicit color.
			if(!lineFound) {
				// Runs after applySeriesProps, so the invisible line replaces any line properties
				// set there.
				if(curSeries instanceof LineSeries) {
					((LineSeries)curSeries).autoCreated = true;
				}
				setLineShapeData(curSeries, 0, 0, 1);
			}
			// The last data point is only stored here, because points are otherwise stored when
			// the next 4102 record arrives.
			if (curDataPoint != null) {
				if(curSeries.dataPoints == null) {
					curSeries.dataPoints = new Vector();
				}
				curSeries.dataPoints.addElement(curDataPoint);
			}

	        allSeries.addElement(curSeries);
		}
	}

}
