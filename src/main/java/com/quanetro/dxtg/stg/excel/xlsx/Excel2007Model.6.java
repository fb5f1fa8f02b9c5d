package com.quanetro.dxtg.stg.excel.xlsx;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.FormulaParser;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * All parse methods share one tokenizer and one parsed item, so calls must not interleave; each
 * reads on from wherever the previous call left the tokenizer.
 */
public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback
{
	/**
	 * The XML parsing helper.
	 */
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	
	/**
	 * The parsed XML item.
	 */
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	
	
	
	/**
	 * The XML parts for the workbook, sheets, etc.
	 */
	private SupportingParts mParts = new SupportingParts();
	
	
	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
	
	
	private String mFilePath;

	private ZipArchive mZipFile;
	
	/**
	 * Scratch result shared by all formula parses; the scanning loops reset it before each parse.
	 */
	private CellParseResult mLocalCellParseResult = new CellParseResult();
	
	/**
	 * Chart
	 */
	private ThemePart mThemePart = null;
	private Vector mFontMap = null;
	
	
	/**
	 * Parses the contents of a Graphical Object Anchor Coordinates structure.
	 * 
	 * @param	anchorCoords	The data structure for the anchor coordinates.
	 * @param	isFrom			True if the anchor coordinates are the from 
	 * 							anchor coordinates.
	 */
	private void parseFromToAnchor(ShapeAnchor anchorCoords, boolean isFrom)
	{
		// The current item must be the from or to start element; anything other than a from start
		// is treated as to, and the loop ends at that element's end.
		byte[] endElement;
		if (mParsedItem.isStartElement(XDR_FROM))
		{
			endElement = XDR_FROM;
		}
		else
		{
			endElement = XDR_TO;
		}
		
		// Absent child elements leave their value at 0; the loop also ends if the stream runs out
		// first.
		int col = 0, colOffset = 0, row = 0, rowOffset = 0;

		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(XDR_COL))
			{
				col = parseXmlInt(XDR_COL);
			}
			else if (mParsedItem.isStartOrEmptyElement(XDR_COL_OFF))
			{
				colOffset = parseXmlInt(XDR_COL_OFF);
			}
			else if (mParsedItem.isStartOrEmptyElement(XDR_ROW))
			{
				row = parseXmlInt(XDR_ROW);
			}
			else if (mParsedItem.isStartOrEmptyElement(XDR_ROW_OFF))
			{
				rowOffset = parseXmlInt(XDR_ROW_OFF);
			}
			else if (mParsedItem.isEndElement(endElement))
			{
				break;
			}
		}
		
		if (isFrom)
		{
			anchorCoords.leftCell = col;
			anchorCoords.leftCellOffset = convertEmusToPixels(colOffset);
			anchorCoords.topCell = row;
			anchorCoords.topCellOffset = convertEmusToPixels(rowOffset);
		}
		else
		{
			anchorCoords.rightCell = col;
			anchorCoords.rightCellOffset = convertEmusToPixels(colOffset);
			anchorCoords.bottomCell = row;
			anchorCoords.bottomCellOffset = convertEmusToPixels(rowOffset);
		}
	}

	
	
	
	/**
	 * Converts from EMUs to twips.  The equivalent function for pixels is 
	 * convertEmusToPixels().
	 * 
	 * @param	emus	The value in EMUs.
	 * 
	 * @return	The value in twips.
	 */
	private int convertEmusToTwips(int emus)
	{
		// 635 EMUs make one twip. Example: 6350 EMUs give 10 twips; adding 0.5 before truncation
		// rounds to the nearest twip for input of zero or more.
		return (int)((float)emus / 635.0F + 0.5);
	}

	
	
	/**
	 * Converts from EMUs to pixels.
	 * 
	 * @param	emus	The value in EMUs.
	 * 
	 * @return	The value in pixels.
	 */
	private int convertEmusToPixels(int emus)
	{
		// 9525 EMUs make one pixel at 96 pixels per inch. Example: 95250 EMUs give 10 pixels,
		// 14288 EMUs give 2.
		return (int)((float)emus / 9525.0F + 0.5);
	}	
	
	
	/**
	 * Finds an open XmlRelationshipPart object for a specific object.
	 */
	private XmlRelationshipPart getTempRelationshipPart(String objectPartName)
		throws IOException
	{
		// Stays null when the object has no relationship part.
		XmlRelationshipPart relPart = null;
		String relPartName = getExistingRelationshipPartName(objectPartName);
		if(relPartName != null)
		{
			InputStream in = mZipFile.getFileBytes(relPartName);
			
			relPart = new XmlRelationshipPart(
										in,
										getRelationshipPartBasePath(relPartName),
										new MemoryFile());
			
			in.close();
		}
		
		return relPart;
	}

	/**
	 * Parses a chart part, its formulas and its user shapes part for a sheet.
	 */
	private void parseChartPart(SheetToGoFile stgFile,int sheetIndex,String chartPartName, Rect anchorCoords)
    throws IOException
    {
        XLSXDataProvider localDataProvider = new XLSXDataProvider(stgFile,mFilePath);      
        StringBuffer localStringBuffer = new StringBuffer("=");
        CellRef refCellRef = new CellRef();
        String currentUserShapesPartName = null;
        int numAlreadyParsedFormulae = 0;
        
        // The theme is parsed for the first chart only and reused for later ones.
        if (mThemePart == null)
        {
        	parseThemePart();
	    }
        
        ShapeRenderData shapeRenderData = new ShapeRenderData();
        Chart chart = new Chart(shapeRenderData);
        ChartPart chartPart = new ChartPart(chart);
        // The chart part is opened three times: once for the chart loader and once for each
        // tokenizer pass below, since each pass needs a fresh stream.
        InputStream stream = mZipFile.getFileBytes(chartPartName);
        chartPart.load(stream,chartPartName,null,mThemePart,mFontMap,null);
        chart.setContainerAnchor(
        		anchorCoords.topLeftX, anchorCoords.topLeftY,
        		anchorCoords.width, anchorCoords.height);
        // The chart is added before its formulas are compiled; the loop below replaces entries of
        // chart.chartFormulas in place, so the stored chart ends up with the compiled bytes.
        stgFile.mSheets[sheetIndex].charts.addElement(chartPart);
        // Every sheet with a chart gets the same font map object.
        stgFile.mSheets[sheetIndex].chartFonts = mFontMap;
        
        /*
         * Navigate and process the XML chart data.
         */
        byte[][] foundFormulas = new byte[0][];
        InputStream localInputStream = mZipFile.getFileBytes(chartPartName);    
        mTokenizer.initialize(localInputStream);
        while (mTokenizer.parseItem(mParsedItem)) {
	      if (mParsedItem.isStartElement(C_F)) {
	         // Truncating to length 1 keeps the leading "=" so the text is parsed as a formula.
	         localStringBuffer.setLength(1);
	         mLocalCellParseResult.reset();
	         FormulaParser.parseFormula(localDataProvider, localStringBuffer.append(parseTextString(C_F)), refCellRef, mLocalCellParseResult);
	         foundFormulas = (byte[][]) Arrays.add(foundFormulas, mLocalCellParseResult.formulaBytes, true);
          }         
        }
        // Formulas from the chart load are kept when present and recompiled by the loop below.
        // Only when the load produced none are the scanned formulas used, and
        // numAlreadyParsedFormulae then makes that loop skip all of them.
        if (chart.chartFormulas.length == 0 && foundFormulas.length != 0) {	         
        	chart.chartFormulas = foundFormulas;
        	numAlreadyParsedFormulae = chart.chartFormulas.length;
        }
        
        Debug.debug_assert(foundFormulas.length == chart.chartFormulas.length, "Chart formulas missed during chart parsing!");
        
        /*
         * Find the user shapes part for the chart part.
         */
        int numFormulaeAlreadyInChartParts = chart.chartFormulas.length;
        localInputStream = mZipFile.getFileBytes(chartPartName);
        mTokenizer.initialize(localInputStream);
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isStartOrEmptyElement(C_USER_SHAPES))
            {
                // Only the last user shapes element with an r:id counts; the relationship part is
                // read again for each one and, when absent, leaves no user shapes part.
                int id = mParsedItem.getAttrIndex(R_ID);
                if (id != -1)
                {
                    XmlRelationshipPart chartRelPart = getTempRelationshipPart(chartPartName);
                    if (chartRelPart != null)
                    {
                        currentUserShapesPartName = chartRelPart.getRelationshipPathById(
                           XmlUtils.getAttrValueBytes(mParsedItem,id),true);
                    }
                }
            }
        }
        if (currentUserShapesPartName != null) {
           parseChartUserShapesPart(stgFile,sheetIndex,currentUserShapesPartName, chart);
        }
        // The two vectors are created together and grow in step, so index i in both refers to the
        // same chart; a null entry means that chart has no user shapes part.
        if (mParts.worksheetChartPartNames[sheetIndex] == null)
        {
            mParts.worksheetChartPartNames[sheetIndex] = new Vector();
            mParts.worksheetChartUserShapesPartNames[sheetIndex] = new Vector();
        }  
        mParts.worksheetChartPartNames[sheetIndex].addElement(chartPartName);
        mParts.worksheetChartUserShapesPartNames[sheetIndex].addElement(currentUserShapesPartName);
        StringBuffer localStringBufferChartFormulaParse = new StringBuffer();
        // Each entry here holds formula text as UTF-8 bytes; it is decoded, prefixed with "=" and
        // replaced in place with the compiled bytes.
        for (int i = numAlreadyParsedFormulae; i < chart.chartFormulas.length && i < numFormulaeAlreadyInChartParts; i++) {
           /*
            * Formulas before numAlreadyParsedFormulae were already parsed above.
            */
           localStringBufferChartFormulaParse.setLength(0);
           localStringBufferChartFormulaParse.append("=");
           localStringBufferChartFormulaParse.append(XmlUtils.decodeUTF8BytesIntoString(chart.chartFormulas[i], 0, chart.chartFormulas[i].length));
           FormulaParser.parseFormula(localDataProvider, localStringBufferChartFormulaParse, refCellRef, mLocalCellParseResult);
           chart.chartFormulas[i] = mLocalCellParseResult.formulaBytes;
           Debug.debug_assert(chart.chartFormulas[i] != null, "Chart formula appears corrupted");
        }
    }
                
    private void parseChartUserShapesPart(SheetToGoFile stgFile,int sheetIndex, String userShapePartName, Chart chart)
            throws IOException
    {
		InputStream localInputStream = mZipFile.getFileBytes(userShapePartName);
		XLSXDataProvider localDataProvider = new XLSXDataProvider(stgFile,this.mFilePath);
		
        StringBuffer localStringBufferChartFormulaParse = new StringBuffer("=");
        CellRef refCellRef = new CellRef();
        
        mTokenizer.initialize(localInputStream);
        while (mTokenizer.parseItem(mParsedItem))
        {
            // Only shapes with a non-empty textlink add a formula, appended compiled after the
            // chart part's formulas.
            if (mParsedItem.isStartOrEmptyElement(CDR_SP))
            {
               int attrIndex = mParsedItem.getAttrIndex(TEXTLINK);
               if (attrIndex != -1) {
                  if (mParsedItem.attrValueLen[attrIndex] > 0) {
                     String chartFormulaString = XmlUtils.decodeUTF8BytesIntoString(mParsedItem.rawData, mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);
                     localStringBufferChartFormulaParse.setLength(1);
                     mLocalCellParseResult.reset();
                     FormulaParser.parseFormula(localDataProvider, localStringBufferChartFormulaParse.append(chartFormulaString), refCellRef, mLocalCellParseResult);
                     chart.chartFormulas = (byte[][]) Arrays.add(chart.chartFormulas, mLocalCellParseResult.formulaBytes, true);
                  }
               }
            }
         }
    }
	
 /**
	 * Parses the contents of a Sheet Format Properties Object (a single 
	 * &sheetFormatPr; tag).
	 * 
	 * @param	sheet	The current Sheet model.  Only a subset of fields are 
	 * 					currently expected to be set.
	 */
	private void parseSheetFormatProperties(Sheet sheet, int worksheetIndex)
	{
		//if there is no defaultColumnWidth we check baseColumnWidth
		int attrIndex;
		// Double.parseDouble throws NumberFormatException for a malformed value; it is not caught
		// here.
		if ((attrIndex = mParsedItem.getAttrIndex(DEFAULT_COL_WIDTH)) != -1)
		{
			sheet.defaultColumnWidth = charsToTwips(Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, attrIndex)));
		}
		else if ((attrIndex = mParsedItem.getAttrIndex(BASE_COL_WIDTH)) != -1)
		{
			// Without defaultColWidth the base width is used, with 5 points of padding added.
			sheet.defaultColumnWidth = charsToTwips(Double.parseDouble(
					XmlUtils.getAttrValueString(mParsedItem, attrIndex))) +
					pointsToTwips(5.0);
		}
			
		
		// Get custom row height that user may have set
		if ((attrIndex = mParsedItem.getAttrIndex(CUSTOM_HEIGHT)) != -1)
		{
			if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
			{
				// Flag bits are only set here, never cleared, so bits already on the sheet are
				// kept.
				sheet.defaultRowFlags |= 0x40;	
			}
		}
		
		if ((attrIndex = mParsedItem.getAttrIndex(DEFAULT_ROW_HEIGHT)) != -1)
		{
			sheet.defaultRowHeight = pointsToTwips(Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, attrIndex)));
		}	
		
		
		// Get zeroHeight attribute
		if ((attrIndex = mParsedItem.getAttrIndex(ZERO_HEIGHT)) != -1)
		{
			if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
			{
				sheet.defaultRowFlags |= 0x20;
			}
		}			
	}
	
	
	
	/**
	 * Parses the contents of a Sheet Views Object (a 
	 * &sheetView;...&sheetView; tag group).
	 * 
	 * @param	sheet	The current Sheet model.  Only a subset of fields are 
	 * 					currently expected to be set.  (Freezing/splitting, 
	 * 					selection/active cell, etc.)
	 */
	private void parseSheetViews(Sheet sheet)
	{
		// Defaults kept when no view matches the last book view: origin and selection both at row
		// 0, column 0.
		sheet.paneInfo.topVisibleFrozenRow = 0;
		sheet.paneInfo.topVisibleUnfrozenRow = 0;
		sheet.paneInfo.leftVisibleFrozenCol = 0;
		sheet.paneInfo.leftVisibleUnfrozenCol = 0;
		sheet.selection.rowAnchor = 0;
		sheet.selection.columnAnchor = 0;
		sheet.selection.rowExtension = 0;
		sheet.selection.columnExtension = 0;
		
		
		// Get sheet views
		
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(SHEET_VIEW))
			{
				int attrIndex = mParsedItem.getAttrIndex(WORKBOOK_VIEW_ID);
				if (attrIndex == -1)
				{
					// workbookViewId is required; a view without it fails the sheet with -2022.
					throw new SheetToGoException(-2022);
				}
				
				
				// Only the sheet view of the last book view is read.
				if (XmlUtils.parseIntAttrValue(mParsedItem, attrIndex) != mXLSXFileMap.bookViewCount - 1)
				{
					// Children of a skipped view are then read by the outer loop, which skips any
					// element with content and ignores the rest.
					continue;
				}
				
				
				// The top-left cell for the sheet view sets the top-left visible 
				// cell for both the top and bottom panes.
				
				if ((attrIndex = mParsedItem.getAttrIndex(TOP_LEFT_CELL)) != -1)
				{
					CellRef cellRef = parseCellRef(mParsedItem.rawData, 
												   	mParsedItem.attrValuePos[attrIndex], 
												   	mParsedItem.attrValueLen[attrIndex]);
					
					// An unreadable top-left cell is an error here, while an unreadable active
					// cell below is only ignored.
					if (cellRef == null)
					{
						throw new SheetToGoException(-2022);
					}
					
					sheet.paneInfo.topVisibleFrozenRow = cellRef.row;
					sheet.paneInfo.topVisibleUnfrozenRow = cellRef.row;
					sheet.paneInfo.leftVisibleFrozenCol = cellRef.col;
					sheet.paneInfo.leftVisibleUnfrozenCol = cellRef.col;
				}
				
				
				if (mParsedItem.type == 2)
				{
					// activePane is only ever assigned these constants, so the identity
					// comparisons with != in the selection checks hold.
					byte[] activePane = TOP_LEFT;
					

					while (mTokenizer.parseItem(mParsedItem))
					{
						// Freezing/splitting
						
						if (mParsedItem.isStartOrEmptyElement(PANE))
						{
							int hiddenRows = 0, hiddenCols = 0;
							
							if ((attrIndex = mParsedItem.getAttrIndex(X_SPLIT)) != -1)
							{
								// If the window is frozen, this refers to the number
								// of visible frozen columns.  If the window is split,
								// it refers to a number of twips.
								hiddenCols = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
							}
							
							if ((attrIndex = mParsedItem.getAttrIndex(Y_SPLIT)) != -1)
							{
								// If the window is frozen, this refers to the number
								// of visible frozen rows.  If the window is split,
								// it refers to a number of twips.
								hiddenRows = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
							}
							
							if ((attrIndex = mParsedItem.getAttrIndex(ACTIVE_PANE)) != -1)
							{
								if (mParsedItem.isAttrValue(attrIndex, TOP_LEFT))
								{
									activePane = TOP_LEFT;
								}
								else if (mParsedItem.isAttrValue(attrIndex, BOTTOM_LEFT))
								{
									activePane = BOTTOM_LEFT;
								}
								else if (mParsedItem.isAttrValue(attrIndex, TOP_RIGHT))
								{
									activePane = TOP_RIGHT;
								}
								else if (mParsedItem.isAttrValue(attrIndex, BOTTOM_RIGHT))
								{
									activePane = BOTTOM_RIGHT;
								}
							}
							
							attrIndex = mParsedItem.getAttrIndex(STATE);
							// Nonzero split values with no state, or state split, mean a split
							// window. The counts are zeroed, so no frozen rows or columns remain
							// and the pane's top-left cell below is not applied.
							if ((hiddenCols > 0 || hiddenRows > 0) &&
								(attrIndex == -1 || 
								mParsedItem.isAttrValue(attrIndex, SPLIT)))
							{
								sheet.paneInfo.isSplit = true;
								
								// A split pane keeps no frozen rows or columns.
								hiddenCols = 0;
								hiddenRows = 0;
							}
							else if ((attrIndex != -1) && (mParsedItem.isAttrValue(attrIndex, FROZEN) ||
									mParsedItem.isAttrValue(attrIndex, FROZEN_SPLIT)))
							{
								sheet.paneInfo.isFrozen = true;
								
								if (mParsedItem.isAttrValue(attrIndex, FROZEN_SPLIT))
								{
									// Frozen and split.
									sheet.paneInfo.isSplit = true;
								}
							}
					
							sheet.paneInfo.visibleFrozenRowCount = hiddenRows;
							sheet.paneInfo.visibleFrozenColCount = hiddenCols;
					
							if ((attrIndex = mParsedItem.getAttrIndex(TOP_LEFT_CELL)) != -1)
							{
								CellRef cellRef = parseCellRef(mParsedItem.rawData, 
																mParsedItem.attrValuePos[attrIndex], 
																mParsedItem.attrValueLen[attrIndex]);
								
								if (cellRef == null)
								{
									throw new SheetToGoException(-2022);
								}
								
								// The pane's top-left cell moves the unfrozen origin only on axes
								// that have frozen rows or columns; the frozen origin stays at the
								// view's top-left cell.
								if (hiddenRows != 0)
								{
									sheet.paneInfo.topVisibleUnfrozenRow = cellRef.row;
								}
								
								if (hiddenCols != 0)
								{
									sheet.paneInfo.leftVisibleUnfrozenCol = cellRef.col;
								}
							}
						}
						
						else if (mParsedItem.isStartOrEmptyElement(SELECTION))
						{
							// The active cell selection is associated with a specific pane.  
							// Only the selection of the pane that matches the frozen/split 
							// state (or the active split pane) is used; a selection without 
							// a pane counts as the top-left pane.
							
							attrIndex = mParsedItem.getAttrIndex(PANE);
							// Only one selection is kept per view. Top-left applies when the
							// window is neither frozen nor split, or split with top-left active.
							// Bottom-left needs frozen rows without frozen columns, top-right
							// frozen columns without frozen rows, and bottom-right both, unless
							// split with that pane active. Example: 2 frozen rows and no frozen
							// columns keep only the bottom-left selection.
							if (attrIndex == -1 || mParsedItem.isAttrValue(attrIndex, TOP_LEFT))
							{
								if ((sheet.paneInfo.isFrozen || sheet.paneInfo.isSplit) &&
									(!sheet.paneInfo.isSplit || activePane != TOP_LEFT))
								{
									continue;
								}
							}
							else if (mParsedItem.isAttrValue(attrIndex, BOTTOM_LEFT))
							{
								if ((!sheet.paneInfo.isFrozen || 
									sheet.paneInfo.visibleFrozenColCount != 0 || 
									sheet.paneInfo.visibleFrozenRowCount <= 0) &&
									(!sheet.paneInfo.isSplit || activePane != BOTTOM_LEFT))
								{
									continue;
								}
							}
							else if (mParsedItem.isAttrValue(attrIndex, TOP_RIGHT))
							{
								if ((!sheet.paneInfo.isFrozen || 
									sheet.paneInfo.visibleFrozenColCount <= 0 || 
									sheet.paneInfo.visibleFrozenRowCount != 0) &&
									(!sheet.paneInfo.isSplit || activePane != TOP_RIGHT))
								{
									continue;
								}
							}
							else if (mParsedItem.isAttrValue(attrIndex, BOTTOM_RIGHT))
							{
								if ((!sheet.paneInfo.isFrozen || 
									sheet.paneInfo.visibleFrozenColCount <= 0 ||
									sheet.paneInfo.visibleFrozenRowCount <= 0) &&
									(!sheet.paneInfo.isSplit || activePane != BOTTOM_RIGHT))
								{
									continue;
								}
							}
							
							CellRef activeCellRef = null;
							if ((attrIndex = mParsedItem.getAttrIndex(ACTIVE_CELL)) != -1)
							{
								activeCellRef = parseCellRef(mParsedItem.rawData, 
																mParsedItem.attrValuePos[attrIndex], 
																mParsedItem.attrValueLen[attrIndex]);
							}
							
							int sqrefAttrIndex = mParsedItem.getAttrIndex(SQREF);
							attrIndex = mParsedItem.getAttrIndex(ACTIVE_CELL_ID);
							// activeCellId picks a range within sqref, so it is an error without
							// sqref; without activeCellId the range at index 0 is used.
							if (sqrefAttrIndex == -1 && attrIndex != -1)
							{
								throw new SheetToGoException(-2022);
							}
							
							if (attrIndex != -1)
							{
								int rangeID = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
								sheet.selection.copy(parseSelection(rangeID,
													XmlUtils.getAttrValueBytes(mParsedItem, sqrefAttrIndex)));
							}
							else if (sqrefAttrIndex != -1)
							{
								sheet.selection.copy(parseSelection(0, 
														XmlUtils.getAttrValueBytes(mParsedItem, sqrefAttrIndex)));
							}
							
							if (activeCellRef != null)
							{
								// An active cell that is not on the first or last row of the
								// selection is moved to the anchor row; columns are handled the
								// same way below.
								if (activeCellRef.row != sheet.selection.rowAnchor &&
									activeCellRef.row != sheet.selection.rowAnchor + sheet.selection.rowExtension)
								{
									activeCellRef.row = sheet.selection.rowAnchor;
								}
								
								if (activeCellRef.col != sheet.selection.columnAnchor &&
									activeCellRef.col != sheet.selection.columnAnchor + sheet.selection.columnExtension)
								{
									activeCellRef.col = sheet.selection.columnAnchor;
								}
								
								// Moves the anchor to the active cell and points the extension at
								// the opposite edge, which may go negative. Example: rows 5 to 8
								// stored as anchor 5, extension 3 with active row 8 become anchor
								// 8, extension -3.
								sheet.selection.rowExtension = ((activeCellRef.row == sheet.selection.rowAnchor ? 
																sheet.selection.rowAnchor + sheet.selection.rowExtension :
																sheet.selection.rowAnchor) - activeCellRef.row);
								sheet.selection.rowAnchor = activeCellRef.row;
								
								sheet.selection.columnExtension = ((activeCellRef.col == sheet.selection.columnAnchor ? 
																	sheet.selection.columnAnchor + sheet.selection.columnExtension :
																	sheet.selection.columnAnchor) - activeCellRef.col);
								sheet.selection.columnAnchor = activeCellRef.col;
							}
						}
						
						else if (mParsedItem.isEndElement(SHEET_VIEW))
						{
							break;
						}
						
						
						// Skip subelements (if any) to avoid messing up the parser.
						
						if (mParsedItem.type == 2)
						{
							mTokenizer.skipElement();
						}
					}
				}
			}
			
			else if (mParsedItem.isEndElement(SHEET_VIEWS))
			{
				break;
			}
			

			// Skip subelements (if any) to avoid messing up the parser.
			
			if (mParsedItem.type == 2)
			{
				mTokenizer.skipElement();
			}
		}
	}
	
	
	/**
	 * Parses the contents of a Merged Cells Object (a 
	 * &mergeCells;...&mergeCells; tag group).
	 * 
	 * @param	sheet	The current Sheet model.  Only a subset of fields are 
	 * 					currently expected to be set.  (mergedRanges)
	 */
	private void parseMergedCells(Sheet sheet)
	{
		// Get merged cell ranges
		
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(MERGE_CELL))
			{
				int attrIndex = mParsedItem.getAttrIndex(REF);
				// Each merged cell must carry ref; otherwise -2022.
				if (attrIndex == -1)
				{
					throw new SheetToGoException(-2022);
				}
				
				
				CellRange mergedRange = parseCellRange(mParsedItem.rawData, 
														mParsedItem.attrValuePos[attrIndex], 
														mParsedItem.attrValueLen[attrIndex]);
				
				// Normalizes the range so both extensions are zero or more and the anchor is the
				// top-left corner. Example: anchor column 5 with extension -2 becomes anchor 3,
				// extension 2.
				if (mergedRange.columnExtension < 0)
				{
					mergedRange.columnExtension = -mergedRange.columnExtension;
					mergedRange.columnAnchor -= mergedRange.columnExtension;
				}
				
				if (mergedRange.rowExtension < 0)
				{
					mergedRange.rowExtension = -mergedRange.rowExtension;
					mergedRange.rowAnchor -= mergedRange.rowExtension;
				}
				
				// The count is raised first, so the array grows once full and the new range goes
				// at count - 1.
				sheet.mergedRangeCount++;
				if (sheet.mergedRangeCount > sheet.mergedRanges.length)
				{
					sheet.mergedRanges = STGMemUtils.expandArray(sheet.mergedRanges);
				}
				sheet.mergedRanges[sheet.mergedRangeCount - 1] = mergedRange;
			}
			
			else if (mParsedItem.isEndElement(MERGE_CELLS))
			{
				break;
			}
			

			// Skip subelements (if any) to avoid messing up the parser.
			
			if (mParsedItem.type == 2)
			{
				mTokenizer.skipElement();
			}
		}
	}
}
