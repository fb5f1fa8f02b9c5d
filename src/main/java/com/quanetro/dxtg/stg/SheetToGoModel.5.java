package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.NumberLiteral;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.StringLiteral;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.types.ScatterChart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.util.Vector;

public class SheetToGoModel
implements DataProvider {
	
	private SheetToGoFile mFile;
	private ChangeLog mChangeLog = new ChangeLog();
	private ChangeHandler mChangeHandler = new ChangeHandler();
	private ExcelEngineThread mExcelEngineThread;
	private ListenerManager mListenerManager;

	void deleteComments() {
		// The tracked selection and comment deletions up to endLinkedChange are grouped as one
		// linked change.
		startLinkedChange(2);
		int sheetIndex = mFile.getActiveSheet();
		Sheet s = mFile.mSheets[sheetIndex];
		CellRange selection =s.selection;

		Cell cell = new Cell();
		mChangeHandler.trackSelection(sheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor,
				selection.columnExtension);
		int top =selection.top();
		int bottom = selection.bottom();
		int left = selection.left();
		int right = selection.right();
		int start;
		int end;
		int numDeleted=0;
		NoteCellRef ref = new NoteCellRef();
		ref.row = top;
		ref.col = left;
		// noteCellRefs is searched with ref as its own comparator, so it must stay sorted in that
		// order. A miss returns -(insertion point)-1, and start becomes the first entry at or
		// after (top, left). For example, a result of -4 gives start 3.
		start = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
		if (start < 0) {
			start = (-1 * start) - 1;
		}
		ref.row = bottom;
		ref.col = right;
		end = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
		if (end < 0) {
			// On a miss, end becomes the last entry before (bottom, right). The same -4 would give
			// end 2, so start can exceed end and the loop then does nothing.
			end = (-1 * end) - 2;
		}
		if (end > s. noteCellRefs.length) {
			end = s. noteCellRefs.length -1;
		}
		// The sorted span [start, end] also holds cells from selected rows that lie outside the
		// selected columns, hence the column test below. Each deletion steps i back and lowers the
		// bound by one. That keeps the walk correct when removing the entry at i shifts the later
		// entries down.
		for (int i=start;i<= end - numDeleted;i++) {
			if (i >= s.noteCellRefs.length) {
				break;
			}
			if ((s.noteCellRefs[i].col <= right) && 
					(s.noteCellRefs[i].col >= left)) { // only delete those in the selected columns
				
				// The cell flag is cleared and the deletion tracked before the note entry is
				// removed, while noteCellRefs[i] still names this cell.
				getCell(sheetIndex,s.noteCellRefs[i].row,s.noteCellRefs[i].col,true,cell);
				cell.hasComment = false;
				setCell(cell);
				mChangeHandler.trackCommentDeletion(sheetIndex, s.noteCellRefs[i].row, s.noteCellRefs[i].col, true);
				prvDeleteComment(sheetIndex,s.noteCellRefs[i].row,s.noteCellRefs[i].col);
				i--; numDeleted++;
			}
		}

		endLinkedChange();
	}
	
	synchronized boolean canUndo() {
		return mChangeLog.canUndo();
	}
	void undo() {
		// Any Throwable, including Errors, reaches callers wrapped as SheetToGoException.
		try
		{
			if (mChangeLog.canUndo()) {
				startLinkedChange(3);
				mChangeLog.undo(mChangeHandler,mListenerManager);
				endLinkedChange();
			}
		}
		catch (Throwable e) {
			throw new SheetToGoException(e);
		}
				
	}
	synchronized boolean canRedo() {
		return mChangeLog.canRedo();
	}
	void redo() {
		try
		{
			if (mChangeLog.canRedo()) {
				startLinkedChange(3);
				mChangeLog.redo(mChangeHandler);
				endLinkedChange();
			}
		}
		catch (Throwable e) {
			throw new SheetToGoException(e);
		}
				
	}

	
	/** Saves information about cells using unsupported formulas. */
	public synchronized void addUnsupportedCell(int sheet, int row,
			int column) {
		// Grow the array when every slot is used, so the store below stays in bounds.
		if (mFile.mUnsupportedFormulaCount >= mFile.mUnsupportedFormulas.length) {
			mFile.mUnsupportedFormulas = STGMemUtils.expandArray(mFile.mUnsupportedFormulas);
		}
		CellRef ref = new CellRef();
		ref.sheet = sheet;
		ref.row = row;
		ref.col = column;
		ref.flags = 0;
		mFile.mUnsupportedFormulas[mFile.mUnsupportedFormulaCount] = ref; 
		mFile.mUnsupportedFormulaCount++;
	}

	public synchronized void resetForCalcChainGeneration() {
		// Only the count is reset. Old entries stay in the array and are overwritten by later
		// addUnsupportedCell calls.
		mFile.mUnsupportedFormulaCount = 0;
		mFile.resetCellTopology();
	}

	public synchronized void getExistentCell(int sheet, int row, int col, Cell cell) {
		mFile.getExistentCell(sheet, row, col, cell);
	}

	public synchronized CellIterator getCellIterator(int sheet, int row, int col) {
		CellIterator iterator = new CellIterator();
		iterator.init(mFile, sheet, row, col);
		return iterator;
	}

	public synchronized boolean getNextCell(CellIterator iterator) {
		return mFile.getNextCell(iterator);
	}

	/** Updates the value and error status of a cell during calculation. */
	public synchronized void updateRecalculatedCell(Cell cell) {
		mFile.setCell(cell);
	}

	/**
	 * Updates a cell's position in the workbook topology.
	 */
	public synchronized void updateCellTopology(Cell cell) {
		mFile.setCellTopology(cell);
	}

	/**
	 * Inserts an empty cell at the cell's address if no cell exists there.
	 */
	public synchronized void addNonExistentCell(Cell cell) {
		// If a cell exists, getCell fills the passed cell with its stored contents and nothing is
		// added. Otherwise an empty cell of type 0 is added at that address.
		if (!mFile.getCell(cell.sheet, cell.row, cell.column, cell)) {
			cell.type = 0;
			mFile.addCell(cell);
		}
	}

	/**
	 * Gets the row in a sheet containing the last entry.
	 */
	public synchronized int getLastDataRow(int sheetIndex) {
		return mFile.mSheets[sheetIndex].lastDataRow;
	}

	public synchronized int getLastDataColumn(int sheetIndex) {
		return mFile.mSheets[sheetIndex].lastDataColumn;
	}
	/**
	 * Adds a formula string, returning a string index.
	 */
	public synchronized int addFormulaString(int stringID, String str) {
		return mExcelEngineThread.addFormulaString(stringID,str);
	}

	@Override
	public synchronized int getFirstExternSheet(int externSheetIndex) {
		return mFile.mExternSheets[externSheetIndex].firstTabIndex;
	}

	@Override
	public synchronized int getLastExternSheet(int externSheetIndex) {
		return mFile.mExternSheets[externSheetIndex].lastTabIndex;
	}

	@Override
	public synchronized Vector getCharts(int sheetIndex) {
		return mFile.mSheets[sheetIndex].charts;
	}

	public synchronized void loadChartData(Chart theChart) {
		//Get chart title from formula
		Vector theSeries = theChart.chartType.series;
		int numCategories = -1;
		Axis setNumberFormatAxis = null;
		Series curSeries = null;
		if (theChart.title!=null && theChart.title.formulaIndex>=0) {
			theChart.title.text=getTitleFromChartFormula(theChart.chartFormulas[theChart.title.formulaIndex]);
		}

		//Get axes titles from formula and axes number formats
		for (int i=0;theChart.axes!=null && i<theChart.axes.length;i++) {
			Axis curAxis = theChart.axes[i];
			if (curAxis!=null) {
				if (curAxis.title!=null && curAxis.title.formulaIndex>=0) {
					curAxis.title.text=getTitleFromChartFormula(theChart.chartFormulas[curAxis.title.formulaIndex]);
				}
				// Axis formats from the file are resolved here, before any axis is picked below. A
				// format found here is not replaced by a series format.
				if (curAxis.numberFormatIndex != -1 && curAxis.numberFormatIndex < mFile.mNumberFormatCount) {
					curAxis.numberFormat=new String(mFile.mNumberFormats[curAxis.numberFormatIndex]);
				}
			}
		}
		if (theSeries !=null && theSeries.size()>0) {
			if (theChart.axes!=null && theChart.axes.length > 0) {
				//find first ValueAxis and use it for formatting - if necessary its numberFormat
				//will be set to the number format of the first series

				// Below we are using a chart-dependent notion of which axis is the value axis so that we can assign
				// a valueAxis variable to the appropriate axis.
				for (int i = 0; i < theChart.axes.length && setNumberFormatAxis == null; i++) {
					if (theChart.axes[i] instanceof ValueAxis) {
						if (theChart.chartType instanceof ScatterChart) { // We can have x values in the y axis for scatter charts
							if (theChart.axes[i].axPos != 0 && theChart.axes[i].axPos != 1) {
								continue;
							}
						}
						setNumberFormatAxis = theChart.axes[i];
					}
				}
			}
			// This must run before the series loop, because getValuesFromChartFormula reads the
			// resolved dLbls.numberFormat strings.
			extractDataLabelNumberFormatting(theChart);
			for (int i=0;i < theSeries.size();i++){
				curSeries= (Series) theSeries.elementAt(i);
				if (curSeries.paletteIndex != -1) {
					if (theChart.chartType.getChartType() == 2) {
						// OR with 0xff000000 sets the alpha byte, so palette colours are always
						// fully opaque.
						curSeries.setProperty(14,mFile.mPalette[curSeries.paletteIndex] | 0xff000000,1);
					}
					else {
						curSeries.setProperty(5,mFile.mPalette[curSeries.paletteIndex] | 0xff000000,1);
					}
				}
				if (curSeries.valuesFormula!=null && curSeries.valuesFormula.formulaIndex>=0) {
					curSeries.values = getValuesFromChartFormula(theChart.chartFormulas[curSeries.valuesFormula.formulaIndex],curSeries, false, setNumberFormatAxis);
				}
				if (curSeries.titleFormula!=null && curSeries.titleFormula.formulaIndex>=0) {
					curSeries.seriesText = getTitleFromChartFormula(theChart.chartFormulas[curSeries.titleFormula.formulaIndex]);
				}
				if (curSeries.catFormula!=null && curSeries.catFormula.formulaIndex>=0) {

					if (theChart.chartType instanceof ScatterChart) { // We can have x values in the y axis for scatter charts
						curSeries.catData = getValuesFromChartFormula(theChart.chartFormulas[curSeries.catFormula.formulaIndex], curSeries, true, null);
					}
					else {
						curSeries.catData = getCategoryDataFromChartFormula(theChart.chartFormulas[curSeries.catFormula.formulaIndex]);
					}
				}
				if (curSeries!=null && curSeries.values != null && curSeries.values instanceof NumberLiteral) {
					// numCategories carries over between series. A series without NumberLiteral
					// values keeps the previous series' count.
					numCategories = ((NumberLiteral)curSeries.values).entries.length;	
				}
				if (curSeries.catData==null && curSeries.values!=null && curSeries.values instanceof NumberLiteral) {
					// Without category data, categories are labelled "1", "2", ... up to the
					// number of values.
					StringLiteral defaultCategories = new StringLiteral();
					for (int j=0;j<numCategories;j++) {
						String curString = Integer.toString(j+1);
						defaultCategories.strings.addElement(curString);
					}
					curSeries.catData = defaultCategories;
				}

				if (theChart.chartType.varyColors && numCategories > 0) {
					for (int j = 0; j < numCategories; j++) {
						// mPalette must hold at least 56 entries. Worked indices: j=0 gives 16,
						// j=39 gives 55, j=40 gives 40, and j=60 gives 4.
						int palIndex = j+16; // offset from the set of series colors ...
						if (palIndex > 55) { // loop if necessary
							palIndex = j%56;
						}
						// Points that already carry formatting are left as they are. Only the
						// missing ones get a style-only DataPoint.
						if (curSeries.getDataPointFormatting(j) == null) {
							DataPoint dPt = new DataPoint();
							dPt.fakeForStyle = true;
							dPt.idx = j;
							dPt.setProperty(5, mFile.mPalette[palIndex] | 0xff000000, 1);
							if (curSeries.dataPoints == null) {
								curSeries.dataPoints = new Vector<DataPoint>();
							}
							curSeries.dataPoints.addElement(dPt);
						}
					}
				}

			}		
		}
	}

	/*
	 * Extract any stored data label number formatting information at this
	 * point.
	 */
	private void extractDataLabelNumberFormatting(Chart curChart) {
		if (curChart != null) {
			if (curChart.dLbls != null) {
				if (curChart.dLbls.numberFormatIndex>-1 && curChart.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
					curChart.dLbls.numberFormat=new String(mFile.mNumberFormats[curChart.dLbls.numberFormatIndex]);
				}
				if (curChart.dLbls.dLbls != null) {
					for (int j = 0; j < curChart.dLbls.dLbls.size(); j++) {
						DataLabelProperties curProps = (DataLabelProperties)curChart.dLbls.dLbls.elementAt(j);
						if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
							curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
						}
					}
				}
			}
			if (curChart.chartType != null) {
				if (curChart.chartType.dLbls != null) {
					if (curChart.chartType.dLbls.numberFormatIndex>-1 && curChart.chartType.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
						curChart.chartType.dLbls.numberFormat=new String(mFile.mNumberFormats[curChart.chartType.dLbls.numberFormatIndex]);
					}
					if (curChart.chartType.dLbls.dLbls != null) {
						for (int j = 0; j < curChart.chartType.dLbls.dLbls.size(); j++) {
							DataLabelProperties curProps = (DataLabelProperties)curChart.chartType.dLbls.dLbls.elementAt(j);
							if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
								curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
							}
						}
					}
				}
				if (curChart.chartType.series != null) {
					for (int j = 0; j < curChart.chartType.series.size(); j++) {
						Series curSeries = (Series)curChart.chartType.series.elementAt(j);
						if (curSeries.dLbls != null) {
							if (curSeries.dLbls.numberFormatIndex>-1 && curSeries.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
								curSeries.dLbls.numberFormat=new String(mFile.mNumberFormats[curSeries.dLbls.numberFormatIndex]);
							}
							if (curSeries.dLbls.dLbls != null) {
								for (int k = 0; k < curSeries.dLbls.dLbls.size(); k++) {
									DataLabelProperties curProps = (DataLabelProperties)curSeries.dLbls.dLbls.elementAt(k);
									if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
										curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gets a chart title from the cell that the passed byte formula refers to.
	 */
	private String getTitleFromChartFormula(byte[] formula) {
		String s;
		Object cellData = extractCellInfoFromFormula(formula);
		// A reference that resolves to an error shows "#REF". Anything that is neither an error
		// nor a single cell gives an empty title.
		if (cellData instanceof ErrorValue) {
			s = "#REF";
		}
		else if (cellData instanceof CellRef) {
			CellRef cellRef = (CellRef)cellData;
			Cell curCell = new Cell();
			this.getCell(((CellRef)cellRef).sheet, ((CellRef)cellRef).row, ((CellRef)cellRef).col, false, curCell);
			StringBuffer strBuffer = new StringBuffer();
			// The title uses the same text the grid would display for that cell.
			CellDisplay.getGridString(this, curCell, strBuffer, -1, null, false, null);
			s = new String(strBuffer);			
		}
		else {
			s = "";
		}
		return s;
	}

	private StringLiteral getCategoryDataFromChartFormula(byte[] formula) {
		Vector stringVector = new Vector();
		StringLiteral seriesValues = new StringLiteral();
		Object cellData = extractCellInfoFromFormula(formula);
		if ((cellData instanceof CellArea) || (cellData instanceof CellRef)) {
			CellArea a;

			// A single cell yields exactly one category. A value that cannot be turned into a
			// String becomes "".
			if (cellData instanceof CellRef) {
				CellRef curCell = (CellRef)cellData;
				Object value = ValueUtilities.getValueFromCell(this, curCell.sheet, curCell.row, curCell.col);
				if (value instanceof String) {
					seriesValues.strings.addElement((String)value);
				}
				else {
					value = ValueUtilities.basicValueToString(value, -1);
					if (value instanceof String) {
						seriesValues.strings.addElement((String)value);
					}
					else {
						seriesValues.strings.addElement("");
					}
				}
				return seriesValues;
			}
			else {
				a = (CellArea)cellData;
			}
			ValueUtilities.rangeCollectStrings(this, a, stringVector, 0);
			for (int i = 0; i< stringVector.size(); i++) {
				Object curValue = stringVector.elementAt(i);
				if (curValue instanceof String ) {
					seriesValues.strings.addElement( curValue);
				}
				else {
					seriesValues.strings.addElement("");
				}
			}
		}
		else {
			// A formula that is not a cell or area gives an empty category list.
			seriesValues = new StringLiteral();
		}
		return seriesValues;
	}
	
	private NumberLiteral getValuesFromChartFormula(byte[] formula, Series curSeries, boolean simpleFillOnErrorOrString, Axis setNumberFormatAxis) {
		Vector valueVector = new Vector();
		boolean foundNonDouble = false;

		final int NOT_SET=-1;
		final int HORIZONTAL=0;
		final int VERTICAL=1;
		int horzOrVertical=NOT_SET;
		NumberLiteral seriesValues = new NumberLiteral();
		
		Object cellData = extractCellInfoFromFormula(formula);
		// A formula that is neither a cell nor an area yields the single value 1.0, so the series
		// never has zero entries.
		if( cellData == null ||  !((cellData instanceof CellArea) || (cellData instanceof CellRef))) {
			seriesValues = new NumberLiteral();
			seriesValues.entries = new double[1];
			seriesValues.entries[0] = 1.0;
			return seriesValues;
		}
		CellArea a;

		if (cellData instanceof CellRef) {
			CellRef curRef = (CellRef)cellData;
			a = new CellArea();
			a.startCol = curRef.col;
			a.endCol = curRef.col;
			a.startRow = curRef.row;
			a.endRow = curRef.row;
			a.startSheet = curRef.sheet;
			a.endSheet = curRef.sheet;
		}
		else {
			a = (CellArea)cellData;
		}
		ValueUtilities.rangeCollectNumbers(this, a, valueVector, 0);
		seriesValues.entries = new double[valueVector.size()];
		seriesValues.entryNumberFormats=new String[seriesValues.entries.length];
		// Orientation is set only when the area is one row or one column on one sheet and yields
		// one value per cell. For example, B2:B5 gives 4 values, and endRow-startRow = 3 = 4-1, so
		// it is VERTICAL. Otherwise no per-entry formats are filled.
		if ((valueVector.size()>0) && (a.endCol-a.startCol == valueVector.size()-1) 
				&& (a.startRow == a.endRow) && (a.startSheet == a.endSheet)) {
			horzOrVertical=HORIZONTAL;
		}
		else if ((valueVector.size()>0) && (a.endRow-a.startRow == valueVector.size()-1)
				&& (a.startCol == a.endCol) && (a.startSheet == a.endSheet)) {
			horzOrVertical=VERTICAL;
		}
		if (horzOrVertical!=NOT_SET) { //check for number formats here
			Cell curCell = new Cell();
			int startPos=0;
			int endPos=0;
			if (horzOrVertical==HORIZONTAL) {
				startPos = a.startCol; 
				endPos = a.endCol;
			}
			else if (horzOrVertical==VERTICAL) {
				startPos = a.startRow; 
				endPos = a.endRow;
			}
			// Format precedence for each entry: the series data-label format, then the per-point
			// label format, and only then the cell's own format. The cell format is skipped when
			// it is "general", in any case.
			for (int j = startPos; j <= endPos; j++) {
				if (curSeries.dLbls != null) {
					if (curSeries.dLbls.sourceLinked==false && curSeries.dLbls.numberFormat != null) {
						seriesValues.entryNumberFormats[j-startPos] = curSeries.dLbls.numberFormat;
					}
					DataLabelProperties curLabel = curSeries.dLbls.getDataLabelPropsForIndex(j-startPos);
					if (curLabel != null && curLabel instanceof DataLabels == false && curLabel.sourceLinked==false && curLabel.numberFormat != null) {
						seriesValues.entryNumberFormats[j-startPos] = curLabel.numberFormat;
					}
					if (seriesValues.entryNumberFormats[j-startPos]!=null) {
						continue;
					}
				}
				if (horzOrVertical==HORIZONTAL) {
					this.getCell(a.startSheet, a.startRow, j,false,curCell);
				}
				else if (horzOrVertical==VERTICAL) {
					this.getCell(a.startSheet, j, a.startCol,false,curCell);
				}
				if (curCell.formatIndex > -1 && curCell.formatIndex < mFile.mCellFormats.length) {
					String strFormat=new String(getNumberFormat(mFile.mCellFormats[curCell.formatIndex].numberFormatIndex));
					if (!strFormat.toLowerCase().equals("general")) {
						seriesValues.entryNumberFormats[j-startPos] = strFormat;
					}
				}
			}
		}
		for (int i = 0; i < valueVector.size(); i++) {
			Object curValue = valueVector.elementAt(i);
			if (curValue instanceof DoubleValue ) {
				seriesValues.entries[i] = ((DoubleValue)curValue).mValue;
			}
			else {
				seriesValues.entries[i] = 0.0;
				foundNonDouble = true;
			}
		}
		// For scatter X data, any non-numeric cell replaces the whole series with 0, 1, 2, ...
		// rather than only the bad entries.
		if (simpleFillOnErrorOrString && foundNonDouble == true) {
			for (int i = 0; i < seriesValues.entries.length; i++) {
				seriesValues.entries[i] = ((double)i);
			}
		}
		// An area with no collected values also falls back to the single value 1.0.
		// entryNumberFormats stays empty in that case, so the axis below is not given a format.
		if (seriesValues.entries.length < 1) {
			seriesValues.entries = new double[1];
			seriesValues.entries[0] = 1.0;
		}
		// The axis takes the first entry's format only if it has none yet, so the earliest series
		// that supplies one decides it. That first entry may be null.
		if (setNumberFormatAxis != null && setNumberFormatAxis.numberFormat == null &&
				seriesValues.entryNumberFormats.length > 0) {
			setNumberFormatAxis.numberFormat = seriesValues.entryNumberFormats[0];
		}
		return seriesValues;
	}
	
}
