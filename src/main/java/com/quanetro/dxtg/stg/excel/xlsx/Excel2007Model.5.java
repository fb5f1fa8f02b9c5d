package com.quanetro.dxtg.stg.excel.xlsx;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
	private SupportingParts mParts = new SupportingParts();
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
	private ZipArchive mZipFile;
	private SharedFormulaMap[] mSharedFormulas;
	/**
	 * Sorts by id in ascending order.
	 */
	private static class SharedFormulaMap implements Comparator {
		int	id;
		int	formulaIndex;
		boolean supported;
		
		public void copy(SharedFormulaMap other){
			id = other.id;
			formulaIndex = other.formulaIndex;
			supported = other.supported;
		}
		
		public int compare(Object obj1, Object obj2) {
			SharedFormulaMap sharedForm1 = (SharedFormulaMap)obj1;
			SharedFormulaMap sharedForm2 = (SharedFormulaMap)obj2;
			return sharedForm1.id - sharedForm2.id;
		}	
	}

	
	/**
	 * Does nothing unless the current item is the cellXfs start element; it reads up to the
	 * closing cellXfs tag.
	 */
	private void parseCellXfs(SheetToGoFile file) {
	    if (mParsedItem.isStartElement(CELL_XFS)) {
	    	// For each XF record, we construct an STG cellformat record.
		    while (mTokenizer.parseItem(mParsedItem)) {
		        if (mParsedItem.isStartOrEmptyElement(XF)) {
		        	// Every xf adds exactly one CellFormat, so an xf's position in cellXfs equals
		        	// its index in mCellFormats from here on.
		        	mXLSXFileMap.xfRecCount++;
		        	file.mCellFormatCount++;
		        	if (file.mCellFormatCount > file.mCellFormats.length)
		        		file.mCellFormats = STGMemUtils.expandArray(file.mCellFormats); 
		        	file.mCellFormats[file.mCellFormatCount - 1] = new CellFormat();
		        	CellFormat format = file.mCellFormats[file.mCellFormatCount - 1];
		        	int attrIndex = mParsedItem.getAttrIndex(NUM_FMT_ID);
		        	if (attrIndex != -1) {
		        		long value = XmlUtils.parseLongAttrValue(mParsedItem, attrIndex);
		        		format.numberFormatIndex = (int)value;		        		
		        	}
		        	attrIndex = mParsedItem.getAttrIndex(FONT_ID);
		        	if (attrIndex != -1) {
		        		int value = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
		        		format.fontFormatIndex = value;		        		
		        	}
		        	// White is the default shade; a missing or out-of-range fillId keeps it. The
		        	// lookup relies on fillShades being filled before cellXfs is parsed.
		        	format.rgbShadeColor = 0xFFFFFF;
		        	attrIndex = mParsedItem.getAttrIndex(FILL_ID);
		        	if (attrIndex != -1) {
		        		int value = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
		        		if (value >= 0 && value < mXLSXFileMap.fillShades.length)
		        			format.rgbShadeColor = mXLSXFileMap.fillShades[value];
		        	}
		        	// Bit 5 holds quotePrefix; bit 4 holds shrinkToFit, bit 2 wrapText, bit 1
		        	// hidden and bit 0 locked.
		        	attrIndex = mParsedItem.getAttrIndex(QUOTE_PREFIX);
		        	if (attrIndex != -1) {
		        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
		        			format.flags |= 1 << 5;
		        		} else {
		        			format.flags &= ~(1 << 5);
		        		}
		        	}
		        	// Bit 0 is the locked flag and is on by default; a protection child with
		        	// locked="0" clears it below, so this must stay before the child loop.
		        	format.flags |= 1 << 0;
		        	format.vertAlignment = 2;
		        	// The inner loop reads until the closing xf tag, so it is entered only for
		        	// items not of type 4.
		        	if (mParsedItem.type != 4) {
				        while (mTokenizer.parseItem(mParsedItem)) {
				            if (mParsedItem.isStartOrEmptyElement(ALIGNMENT)) {
					        	// Horizontal codes: 0 general, 1 left, 2 center, 3 right, 4 fill,
					        	// 5 justify, 6 centerContinuous, 7 distributed. An unknown value
					        	// leaves the field unchanged.
					        	attrIndex = mParsedItem.getAttrIndex(HORIZONTAL);
					        	if (attrIndex != -1) {
					        		if (mParsedItem.isAttrValue(attrIndex, LEFT)) {
					        			format.horizAlignment = 1;
					        		} else if (mParsedItem.isAttrValue(attrIndex, RIGHT)) {
					        			format.horizAlignment = 3;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER)) {
					            		format.horizAlignment = 2;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER_CONTINUOUS)) {
					            		format.horizAlignment = 6;
					            	} else if (mParsedItem.isAttrValue(attrIndex, JUSTIFY)) {
					            		format.horizAlignment = 5;
					            	} else if (mParsedItem.isAttrValue(attrIndex, DISTRIBUTED)) {
					            		format.horizAlignment = 7;
					            	} else if (mParsedItem.isAttrValue(attrIndex, GENERAL)) {
					            		format.horizAlignment = 0;
					            	} else if (mParsedItem.isAttrValue(attrIndex, FILL)) {
					            		format.horizAlignment = 4;
					            	}
					        	}
					        	// Vertical codes: 0 top, 1 center, 2 bottom, 3 justify, 4
					        	// distributed. An unknown value keeps the bottom default.
					        	attrIndex = mParsedItem.getAttrIndex(VERTICAL);
					        	if (attrIndex != -1) {
					        		if (mParsedItem.isAttrValue(attrIndex, BOTTOM)) {
					        			format.vertAlignment = 2;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER)) {
					            		format.vertAlignment = 1;
					            	} else if (mParsedItem.isAttrValue(attrIndex, TOP)) {
					            		format.vertAlignment = 0;
					            	} else if (mParsedItem.isAttrValue(attrIndex, JUSTIFY)) {
					            		format.vertAlignment = 3;
					            	} else if (mParsedItem.isAttrValue(attrIndex, DISTRIBUTED)) {
					            		format.vertAlignment = 4;
					            	}					        		
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(SHRINK_TO_FIT);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= 1 << 4;
					        		} else {
					        			format.flags &= ~(1 << 4);
					        		}
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(WRAP_TEXT);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= 1 << 2;
					        		} else {
					        			format.flags &= ~(1 << 2);
					        		}
					        	}				        		
				            }
				            else if (mParsedItem.isStartOrEmptyElement(PROTECTION)) {
					        	attrIndex = mParsedItem.getAttrIndex(HIDDEN);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= 1 << 1;
					        		} else {
					        			format.flags &= ~(1 << 1);
					        		}
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(LOCKED);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= 1 << 0;
					        		} else {
					        			format.flags &= ~(1 << 0);
					        		}
					        	}				        		
				            }
				            else if (mParsedItem.isEndElement(XF)) {
				            	break;
				            }
				            // Type 2 children are skipped whole so that their nested elements are
				            // not taken for siblings of alignment or protection.
				            if (mParsedItem.type == 2) {
				            	mTokenizer.skipElement();//need to skip on children we don't particularly care about
				            }
				        }
		        	}
		        }
		        else if (mParsedItem.isEndElement(CELL_XFS)) {
		            break;
		        }
		    }
	    }
	}
	
	/**
	 * Does nothing unless the current item is the numFmts start element. A numFmt without
	 * attributes is stored with ID 0 and an empty code.
	 */
	private void parseNumberFormats(SheetToGoFile file) {
	    if (mParsedItem.isStartElement(NUM_FMTS)) {
	    	// Each numFmt record is stored as a number format of the file.
		    while (mTokenizer.parseItem(mParsedItem)) {
		        if (mParsedItem.isStartOrEmptyElement(NUM_FMT)) {
		        	int numberFormatID = 0;
		        	String formatCode = "";
		        	int attrIndex = mParsedItem.getAttrIndex(NUM_FMT_ID);
		        	if (attrIndex != -1) {
		        		long value = XmlUtils.parseLongAttrValue(mParsedItem, attrIndex);
		        		numberFormatID = (int)value;		        		
		        	}
		        	attrIndex = mParsedItem.getAttrIndex(FORMAT_CODE);
		        	if (attrIndex != -1) {
		        		// The format code is decoded from the attribute's raw UTF-8 bytes.
		        		formatCode = XmlUtils.decodeUTF8BytesIntoString(mParsedItem.rawData, 
		        				mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);		        		
		        	}
		        	
		        	ExcelUtils.storeNumberFormat(file, numberFormatID, formatCode, mXLSXFileMap.assignedIFmtList, mXLSXFileMap.fileBasedFormatList);
		        	mXLSXFileMap.formatRecCount++;
		        } else if (mParsedItem.isEndElement(NUM_FMTS)) {
		            break;
		        }
		    }
	    }
	}
	/**
	 * Parses the shared string table part.
	 */
	private boolean parseSstPart(StatusUpdater statusUpdater) throws IOException {
		boolean cancelled = false;
		// Integer division gives the sst part's share of the total in percent, e.g. 30000 * 100 /
		// 120000 = 25.
		statusUpdater.setStageFactor((mParts.sstPartSize * 100) / mParts.totalSize);
		statusUpdater.setStageControlValues(mParts.sstPartSize, 16384);
		InputStream in;
		// the sst part will be stored in a temp file to save memory
		
		if (mParts.sstPartName == null) {
			in = createSstPart();
		} 
		else {
			in = mZipFile.getFileBytes(mParts.sstPartName);
		}
        // The part is copied to a temp file before tokenizing, so the recorded si offsets refer to
        // positions in this file, not in the zip entry.
        mParts.sstPartFile.open(FileUtils.getDeviceDvzTempRoot() + "sstPart.pz", true, 64 * 1024);
        MemUtils.streamToFile(in, mParts.sstPartFile, 0);
        in.close();
		mParts.sstPartInputStream = new RAFileInputStream(mParts.sstPartFile);
		mTokenizer.initialize(mParts.sstPartInputStream);
		while (mTokenizer.parseItem(mParsedItem)) {
		    if (mParsedItem.isStartElement(SST)) {
		        while (mTokenizer.parseItem(mParsedItem)) {
		            if (mParsedItem.isStartElement(SI)) {
		            	// Only byte offsets are recorded here; the vector index of an offset is
		            	// the string's index in the table.
		            	mXLSXFileMap.sstStringOffsets.addElement(mParsedItem.startByte);
		            	mXLSXFileMap.sstStringCount++;
		            	cancelled = statusUpdater.updateStatus(mParsedItem.startByte);
		            	if (cancelled)
		            		return cancelled;
		                // Skipping keeps string contents unparsed at this stage.
		                mTokenizer.skipElement();
		            }
		            else if (mParsedItem.isEndElement(SST)) {
		            	// The offset of the closing sst tag is kept as the point where new si
		            	// entries can be inserted.
		            	mXLSXFileMap.sstSIInsertPos = mParsedItem.startByte;
		                break;
		            }
		        }
		    } else if (mParsedItem.isEmptyElement(SST)) {// no strings, replace the empty element by a start and an end tag
		        mParts.sstPartFile.remove(mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
		    	mParts.sstPartFile.write(mParsedItem.startByte, DEFAULT_SST_ELEMENT_START, 0, DEFAULT_SST_ELEMENT_START.length);
		    	mXLSXFileMap.sstSIInsertPos = mParsedItem.startByte + DEFAULT_SST_ELEMENT_START.length;
		    	mParts.sstPartFile.write(mXLSXFileMap.sstSIInsertPos, DEFAULT_SST_ELEMENT_END, 0, DEFAULT_SST_ELEMENT_END.length);
		    	break;
		    }
		    else if (mParsedItem.type == 2) {
		        mTokenizer.skipElement();//need to skip on children we don't particularly care about
		    }
		}
		return cancelled;
	}


	/**
	 * Parses a worksheet part. Can return true if it gets canceled.
	 */
	private boolean parseWorksheetPart(StatusUpdater statusUpdater, SheetToGoFile file, int sheetIndex) throws IOException {
		boolean cancelled = false;
		boolean parseDrawing = false;
		Sheet  sheet = file.mSheets[sheetIndex];
		
		// Shared formulas are per sheet, so the map starts empty for each worksheet.
		mSharedFormulas = new SharedFormulaMap[0];
		// Each sheet appends a copy of the running shape count, and parseDrawingPart increments it
		// per anchor, so entry n holds the total count through sheet n. Both vectors must already
		// hold one element before the first sheet.
		mXLSXFileMap.vmlShapeSheetStartIndexes.addElement(mXLSXFileMap.vmlShapeSheetStartIndexes.lastElement());
		mXLSXFileMap.shapeSheetStartIndexes.addElement(mXLSXFileMap.shapeSheetStartIndexes.lastElement());
		sheet.defaultRowHeight = SheetToGoFile.DEFAULT_ROW_HEIGHT;
		sheet.defaultColumnWidth = SheetToGoFile.DEFAULT_COLUMN_WIDTH;
		// Float division is used here, unlike the integer percentage for the sst part.
		statusUpdater.setStageFactor(((float)mParts.worksheetPartSizes[sheetIndex] * 100) / (float)mParts.totalSize);
		statusUpdater.setStageControlValues(mParts.worksheetPartSizes[sheetIndex], 16384);
		InputStream in = mZipFile.getFileBytes(mParts.worksheetPartNames[sheetIndex]);
		mTokenizer.initialize(in);
		while (mTokenizer.parseItem(mParsedItem)) {
		    if (mParsedItem.isStartElement(WORKSHEET)) {
		        while (mTokenizer.parseItem(mParsedItem)) {
		            if (mParsedItem.isStartElement(SHEET_DATA)) {
		            	cancelled = parseSheetData(statusUpdater, file, sheetIndex);
		            	if (cancelled)
		            		return cancelled;
		            }
		            else if (mParsedItem.isStartElement(MERGE_CELLS)) {
		            	parseMergedCells(sheet);
		            }
		            else if (mParsedItem.isStartElement(SHEET_VIEWS)) {
		            	parseSheetViews(sheet);
		            }
		            else if (mParsedItem.isStartOrEmptyElement(SHEET_FORMAT_PR)) {
		            	parseSheetFormatProperties(sheet, sheetIndex);
		            }
		            else if (mParsedItem.isStartElement(COLS)) {
				        while (mTokenizer.parseItem(mParsedItem)) {
				            if (mParsedItem.isStartOrEmptyElement(COL)) {
				            	parseColForPlexes(file, sheetIndex);
				            }
				            else if (mParsedItem.isEndElement(COLS)) {
				                break;
				            }
				        }
		            }
		            else if (mParsedItem.isStartOrEmptyElement(SHEET_PROTECTION)) {
		            	parseSheetProtections(sheet);
		            }
		            else if (mParsedItem.isStartOrEmptyElement(DRAWING)) {
		            	parseDrawing = true;
		            }
		            else if (mParsedItem.isStartElement(TABLE_PARTS)) {
				        while (mTokenizer.parseItem(mParsedItem)) {
				            if (mParsedItem.isStartOrEmptyElement(TABLE_PART)){
				            	// A sheet is listed only once, however many table parts it has.
				            	if (!file.mUnsupportedTableSheets.contains(sheetIndex))
				            		file.mUnsupportedTableSheets.addElement(sheetIndex);
				            }
				            else if (mParsedItem.isEndElement(TABLE_PARTS)) {
				                break;
				            }
				        }
		            }
		            else if (mParsedItem.isEndElement(WORKSHEET)) {
		                // A worksheet is typed only once its closing tag is reached.
		                sheet.type = 16;
		                break;
		            }		            
		            cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
		            if (cancelled)
		            	return cancelled;		            
		            if (mParsedItem.type == 2) {
		            	mTokenizer.skipElement();//need to skip on children we don't particularly care about
		            }
		        }
		        if (cancelled)
		        	return cancelled;

		    }
		    else if (mParsedItem.isStartOrEmptyElement(CHARTSHEET)) {
			    while (mTokenizer.parseItem(mParsedItem)) {
			        if (mParsedItem.isStartOrEmptyElement(DRAWING)) {
			        	parseDrawing = true;
			        	break;
			        }
			    }		    	
		        sheet.type = 32;
		        break;
		    }
		    else if (mParsedItem.isStartOrEmptyElement(XM_MACROSHEET)) {
		        sheet.type = 64;
		    }
		    else if (mParsedItem.isStartOrEmptyElement(DIALOGSHEET)) {
		        sheet.type = 128;
		    }
		    if (mParsedItem.type == 2) {
		    	mTokenizer.skipElement();//need to skip on children we don't particularly care about
		    }		    
		}
		in.close();
		// With no cols element, a default column range is still set up.
		if (sheet.columnFormatRanges.size() == 0)// in case no <cols> found, go ahead and put a column range
			initializeColumnInfo(sheet);
		finishRowInfo(sheet, sheetIndex);		
		if (!cancelled && parseDrawing) {
			parseDrawingPart(file, sheetIndex);
		} else {
			// The name is cleared when the sheet has no drawing element.
			mParts.worksheetDrawingPartNames[sheetIndex] = null;
		}
		if (mParts.worksheetRelParts[sheetIndex] != null){
			if (mParts.worksheetRelParts[sheetIndex].getRelationshipPathByType(
    			PIVOT_TABLE_PART_REL_TYPE, true) != null){				
				if (!file.mUnsupportedTableSheets.contains(sheetIndex))
					file.mUnsupportedTableSheets.addElement(sheetIndex);
			}
		}
		return cancelled;
	}
	
	/**
	 * Parses a drawing part referenced by some worksheet.
	 */
	private void parseDrawingPart(SheetToGoFile file, int sheetIndex) throws IOException {
		Sheet  sheet = file.mSheets[sheetIndex];				
		byte chartRids[][] = new byte[0][];
		boolean chartFound = false;
		ShapeAnchor anchorCoords = new ShapeAnchor();
		Hashtable chartAnchors = new Hashtable();
		// A drawing part name is required here; without one this throws SheetToGoException(-2022).
		if (mParts.worksheetDrawingPartNames[sheetIndex] == null){
			throw new SheetToGoException(-2022);
		} else {
			InputStream in = mZipFile.getFileBytes(mParts.worksheetDrawingPartNames[sheetIndex]);
			mTokenizer.initialize(in);
			while (mTokenizer.parseItem(mParsedItem)) {
			    if (mParsedItem.isStartElement(XDR_WS_DR)) {
			        while (mTokenizer.parseItem(mParsedItem)) {
			        	// The anchor kind is decided again for every item, so nothing carries over
			        	// from the previous anchor.
			        	boolean isAbsoluteAnchor = false;
			        	boolean isOneCellAnchor = isAbsoluteAnchor;
			        	boolean isTwoCellAnchor = isAbsoluteAnchor;
			            if (mParsedItem.isStartElement(XDR_TWO_CELL_ANCHOR)) {
			            	isTwoCellAnchor = true;
			            }
			            else if (mParsedItem.isStartElement(XDR_ONE_CELL_ANCHOR)) {
			            	isOneCellAnchor = true;
			            }
			            else if (mParsedItem.isStartElement(XDR_ABSOLUTE_ANCHOR)) {
			            	isAbsoluteAnchor = true;
			            }
			            
			            if (!(isTwoCellAnchor || isOneCellAnchor || isAbsoluteAnchor)) {
			            	if (mParsedItem.isEndElement(XDR_WS_DR)) {
			            		break;
			            	} else if (mParsedItem.type == 2) {
			            		mTokenizer.skipElement();//need to skip on children we don't particularly care about
			            	}			            	
			            }
			            else {
			            	anchorCoords.reset();					            	
				            Rect absLocation = new Rect(-1, -1, -1, -1);
				            int width = -1;
				            int height = -1;
				            while (mTokenizer.parseItem(mParsedItem)) {
					            if (mParsedItem.isStartElement(XDR_FROM)) {
					            	parseFromToAnchor(anchorCoords, true);
					            	// A one-cell anchor has no to element, so its bottom-right
					            	// cell mirrors the top-left cell; its size comes from ext
					            	// instead.
					            	if (isOneCellAnchor) {
					            		anchorCoords.bottomCell = anchorCoords.topCell;
					            		anchorCoords.bottomCellOffset = anchorCoords.topCellOffset;
					            		anchorCoords.rightCell = anchorCoords.leftCell;
					            		anchorCoords.rightCellOffset = anchorCoords.leftCellOffset;
					            	}
					            }
					            else if (mParsedItem.isStartElement(XDR_TO)) {
					            	parseFromToAnchor(anchorCoords, false);
					            }
					            else if (mParsedItem.isStartOrEmptyElement(XDR_POS)) {
					            	int attrIndex = mParsedItem.getAttrIndex(X);
					            	if (attrIndex != -1) {
					            		absLocation.topLeftX = convertEmusToTwips(XmlUtils.parseIntAttrValue(mParsedItem, attrIndex));
					            	}
					            	attrIndex = mParsedItem.getAttrIndex(Y);
					            	if (attrIndex != -1) {
					            		absLocation.topLeftY = convertEmusToTwips(XmlUtils.parseIntAttrValue(mParsedItem, attrIndex));
					            	}				            	
					            }
					            else if (mParsedItem.isStartOrEmptyElement(XDR_EXT)) {
					            	int attrIndex = mParsedItem.getAttrIndex(CX);
					            	if (attrIndex != -1) {
					            		width = convertEmusToTwips(XmlUtils.parseIntAttrValue(mParsedItem, attrIndex));
					            	}
					            	attrIndex = mParsedItem.getAttrIndex(CY);
					            	if (attrIndex != -1) {
					            		height = convertEmusToTwips(XmlUtils.parseIntAttrValue(mParsedItem, attrIndex));
					            	}				            	
					            }					            
					            else if (mParsedItem.isStartOrEmptyElement(C_CHART)) {
				            		int attrIndex = mParsedItem.getAttrIndex(R_ID);
					            	chartRids = (byte[][])Arrays.add(chartRids, XmlUtils.getAttrValueBytes(mParsedItem, attrIndex), true);
					            	chartFound = true;
					            }
					            else if (mParsedItem.isEndElement(XDR_TWO_CELL_ANCHOR) 
					            		|| mParsedItem.isEndElement(XDR_ONE_CELL_ANCHOR) || mParsedItem.isEndElement(XDR_ABSOLUTE_ANCHOR)) {					            	
					            	// Only absolute anchors keep the pos coordinates as they are;
					            	// cell anchors derive the location from the sheet's rows and
					            	// columns.
					            	if (!isAbsoluteAnchor){// get position information from rows and cols information
					            		ExcelUtils.getLocationFromAnchor(sheet, anchorCoords, absLocation);
					            	}
					            	// Two-cell anchors take their size from the anchor cells; the
					            	// others use ext, and stay at -1 when no ext was seen.
					            	if (!isTwoCellAnchor){
					            		absLocation.width = width;
					            		absLocation.height = height;
					            	}
					            	mXLSXFileMap.shapeMap = (Rect[]) Arrays.add(mXLSXFileMap.shapeMap, absLocation, true);
					            	// Counts this shape toward the sheet currently being parsed,
					            	// the last entry added in parseWorksheetPart.
					            	mXLSXFileMap.shapeSheetStartIndexes.getArray()[mXLSXFileMap.shapeSheetStartIndexes.size() - 1]++;
					            	if (chartFound) {
					            		// The last rId added belongs to the chart inside this
					            		// anchor, so the chart is mapped to this anchor's
					            		// rectangle.
					            		chartAnchors.put(new String(chartRids[chartRids.length - 1]), absLocation);
					            	}
					            	// Reset so an anchor without a chart is not linked to the
					            	// previous chart's rId.
					            	chartFound = false;//need to reset the boolean
					            	break;
					            }
				            }
			            }			                
			        }

			    }
	            else if (mParsedItem.type == 2) {
	            	mTokenizer.skipElement();//need to skip on children we don't particularly care about
	            }	
			}
			in.close();
			// Charts are handled only after the drawing part has been fully read and closed, in
			// the order their rIds appeared.
			if (chartRids.length >0){ // If a drawing file refers to chart parts, process the chart into an embedded file
				XmlRelationshipPart tempDrawingRel = getTempRelationshipPart(mParts.worksheetDrawingPartNames[sheetIndex]);
				// Without a relationship part for the drawing, no chart is parsed.
				if (tempDrawingRel != null){
					for (int i=0; i<chartRids.length; i++){
						Rect curAnchors = (Rect)chartAnchors.get(new String(chartRids[i]));
						Debug.debug_assert(curAnchors != null, "Anchors not found in Excel2007Model::ParseDrawingPart");
						String tempChartPartName = tempDrawingRel.getRelationshipPathById(chartRids[i], true);					
						parseChartPart(file, sheetIndex, tempChartPartName, curAnchors);
					}
				}
			} 
		}
	}
	
}
