package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.FormulaDataProvider;
import com.quanetro.dxtg.stg.FormulaParser;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
    
    private XmlTokenizer mTokenizer = new XmlTokenizer();    
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    
    private String mFilePath;

    private CellRef mLocalCellRef = new CellRef();
    private CellParseResult mLocalCellParseResult = new CellParseResult();
    private SharedFormulaMap mLocalSharedFormulaMap = new SharedFormulaMap();

    /**
     * Reads the attributes of a sheetProtection element. The "allow" flags are set
     * when the matching attribute says the item is not protected.
     */
    private void parseSheetProtections(Sheet sheetPtrs) {
        int attrIndex = mParsedItem.getAttrIndex(SHEET);
        if (attrIndex != -1) {
            if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 1;
            } else {
                sheetPtrs.protectionFlags &= ~1;
            }
        } else {
            sheetPtrs.protectionFlags &= ~1;
        }
        
        attrIndex = mParsedItem.getAttrIndex(OBJECTS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x4000;
            } else {
                sheetPtrs.protectionFlags &= ~0x4000;
            }
        } else {
            sheetPtrs.protectionFlags |= 0x4000;
        }
        
        attrIndex = mParsedItem.getAttrIndex(SCENARIOS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x8000;
            } else {
                sheetPtrs.protectionFlags &= ~0x8000;
            }
        } else {
            sheetPtrs.protectionFlags |= 0x8000;
        }
        
        attrIndex = mParsedItem.getAttrIndex(FORMAT_CELLS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 8;
            } else {
                sheetPtrs.protectionFlags &= ~8;
            }
        } else {
            sheetPtrs.protectionFlags &= ~8;
        }
        
        attrIndex = mParsedItem.getAttrIndex(FORMAT_COLUMNS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x10;
            } else {
                sheetPtrs.protectionFlags &= ~0x10;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x10;
        }

        attrIndex = mParsedItem.getAttrIndex(FORMAT_ROWS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x20;
            } else {
                sheetPtrs.protectionFlags &= ~0x20;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x20;
        }
        
        attrIndex = mParsedItem.getAttrIndex(INSERT_COLUMNS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x40;
            } else {
                sheetPtrs.protectionFlags &= ~0x40;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x40;
        }
        
        attrIndex = mParsedItem.getAttrIndex(INSERT_ROWS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x80;
            } else {
                sheetPtrs.protectionFlags &= ~0x80;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x80;
        }
        
        attrIndex = mParsedItem.getAttrIndex(INSERT_HYPERLINKS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x100;
            } else {
                sheetPtrs.protectionFlags &= ~0x100;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x100;
        }
        
        attrIndex = mParsedItem.getAttrIndex(DELETE_COLUMNS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x200;
            } else {
                sheetPtrs.protectionFlags &= ~0x200;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x200;
        }
        
        attrIndex = mParsedItem.getAttrIndex(DELETE_ROWS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x400;
            } else {
                sheetPtrs.protectionFlags &= ~0x400;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x400;
        }
        
        attrIndex = mParsedItem.getAttrIndex(SELECT_LOCKED_CELLS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 2;
            } else {
                sheetPtrs.protectionFlags &= ~2;
            }
        } else {
            sheetPtrs.protectionFlags |= 2;
        }
        
        attrIndex = mParsedItem.getAttrIndex(SELECT_UNLOCKED_CELLS);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 4;
            } else {
                sheetPtrs.protectionFlags &= ~4;
            }
        } else {
            sheetPtrs.protectionFlags |= 4;
        }
        
        attrIndex = mParsedItem.getAttrIndex(SORT);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x800;
            } else {
                sheetPtrs.protectionFlags &= ~0x800;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x800;
        }
        
        attrIndex = mParsedItem.getAttrIndex(AUTO_FILTER);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x1000;
            } else {
                sheetPtrs.protectionFlags &= ~0x1000;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x1000;
        }
        
        attrIndex = mParsedItem.getAttrIndex(PIVOT_TABLES);
        if (attrIndex != -1) {
            if (!XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
                sheetPtrs.protectionFlags |= 0x2000;
            } else {
                sheetPtrs.protectionFlags &= ~0x2000;
            }
        } else {
            sheetPtrs.protectionFlags &= ~0x2000;
        }
    }

    private CellRange parseSelection(int which, byte[] refs) {
        int count = 0;
        int item;
        int start = 0;
        for (item = 0; count != which; ) {
            if (refs[item++] == ' ') {
                count++;
            }

            // Malformed: fewer space-separated references than requested.
            if (item == refs.length) {
                return null;
            }
        }
        start = item;

        for ( ; item < refs.length; ) {
            if (refs[item++] == ' ') {
                break;
            }
        }

        if (item != refs.length) {
            item--;
        }

        return parseCellRange(refs, start, item - start);
    }

    private CellRange parseCellRange(byte[] ref, int start, int len) {
        int item;
        int end = start + len;
        for (item = start; item < end; ) {
            if (ref[item++] == ':') {
                break;
            }
        }
        if (item != end) {
            //on the colon, not past it.
            item--;
        }

        //item is now the index of the colon ':'
        CellRange range;
        if (item == end) {
            //single cell
            CellRef cellRef = parseCellRef(ref, start, len);
            range = new CellRange();
            range.rowAnchor = cellRef.row;
            range.columnAnchor = cellRef.col;
        } else {
            CellRef left = parseCellRef(ref, start, item - start);
            
            CellRef right = parseCellRef(ref, item + 1, end - (item + 1));
            if (left != null && right != null) {
                range = new CellRange();
                range.rowAnchor = left.row;
                range.columnAnchor = left.col;
                //corner cell will be INSIDE the range.
                range.rowExtension = right.row - left.row;
                range.columnExtension = right.col - left.col;
            } else {
                range = null;
            }
        }

        return range;
    }

    private CellRef parseCellRef(byte[] ref, int start, int len) {
        int item;
        int row = 0;
        int col = 0;

        int end = start + len;

        for (item = start; item < end; ) {
            int letter = ref[item];
            if (letter >= 'A' && letter <= 'Z') {
                col *= 26;
                col += letter - 'A' + 1;
            } else if (letter >= 'a' && letter <= 'z') {
                col *= 26;
                col += letter - 'a' + 1;
            } else {
                break;
            }
            item++;
            // Check to make sure the next character is still a letter.
            if (item < end && ref[item] < 'A') {
                break;
            } 
        }

        for ( ; item < end; item++) {
            byte digit = ref[item];
            if (digit >= '0' && digit <= '9') {
                row *= 10;
                row += digit - '0';
            } else {
                break;
            }
        }
        
        CellRef cellRef;
        if (item == end) {
            cellRef = new CellRef();
            cellRef.row = row - 1;
            cellRef.col = col - 1;
        } else {
            //malformed.
            cellRef = null;
        }

        return cellRef;
    }

    private String parseRichTextString(byte[] elementName) {
        String ret = "";

        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(T)) {
                ret += parseTextString(T);
            } else if (mParsedItem.isEndElement(elementName)) {
                break;
            }
        }
        
        return ret;
    }

    /**
     * Reads the text of the current element up to its end tag, keeping the
     * surrounding white space only when xml:space="preserve" is set.
     * @param endTag name of the element whose end tag stops the reading
     * @return String of the value.
     */
    private String parseTextString(byte[] endTag) {
        String str = "";
        boolean retainSpace = false;

        int aindex = mParsedItem.getAttrIndex(XML_SPACE);
        if (aindex != -1 && mParsedItem.isAttrValue(aindex, PRESERVE)) {
            retainSpace = true;
        }

        while (mTokenizer.parseItem(mParsedItem)) {
            // 5: text content
            if (mParsedItem.type == 5) {
                str = XmlUtils.decodeUTF8BytesIntoString(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
            } else if (mParsedItem.isEndElement(endTag)) {
                break;
            }
        }

        if (!retainSpace) {
            str = str.trim();
        }
        return str;
    }

    private boolean parseSheetData(StatusUpdater updater, SheetToGoFile file, int sheetIndex) {
        boolean canceled = false;
        int attr;
        int row = -1;

        XLSXDataProvider formulaDataProvider = new XLSXDataProvider(file, mFilePath);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartOrEmptyElement(ROW)) {
                attr = mParsedItem.getAttrIndex(R);
                if (attr == -1) {
                    row++;
                } else {
                    row = XmlUtils.parseIntAttrValue(mParsedItem, attr) - 1;
                }
                int column = -1;

                parseRowForPlexes(row, file, sheetIndex);

                // 2: start tag that has content
                if (mParsedItem.type == 2) {
                    while (mTokenizer.parseItem(mParsedItem)) {
                        if (mParsedItem.isStartOrEmptyElement(C)) {
                            
                            int rowXf = -1;
                            boolean showPhonetic = false;
                            
                            int formulaIndex = -1;
                            
                            attr = mParsedItem.getAttrIndex(R);
                            if (attr == -1) {
                                column++;
                            } else {
                                column = parseColumnIndex(mParsedItem.rawData, 
                                                          mParsedItem.attrValuePos[attr],
                                                          mParsedItem.attrValueLen[attr]);
                            }
                            attr = mParsedItem.getAttrIndex(S);        
                            if (attr != -1) {
                                rowXf = XmlUtils.parseIntAttrValue(mParsedItem, attr);
                            } else {
                                rowXf = 0;
                            }
                            
                            attr = mParsedItem.getAttrIndex(PH);
                            if (attr != -1 && XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attr)) {
                                showPhonetic = true;
                            }
                            
                            attr = mParsedItem.getAttrIndex(CM);
                            
                            attr = mParsedItem.getAttrIndex(VM);
                            if (attr != -1) {
                                mXLSXFileMap.hasValueMetadata = true;
                            } 

                            // 1 blank, 2 string, 3 number, 4 error, 5 boolean
                            int cellType = 1;
                            
                            boolean isFormulaString = false;
                            
                            attr = mParsedItem.getAttrIndex(T);
                            if (attr == -1) {
                                //type was not specified; it becomes a number if a value follows.
                                cellType = 1;
                            }  else if (mParsedItem.isAttrValue(attr, S)) {
                                cellType = 2;
                            } else if (mParsedItem.isAttrValue(attr, B)) {
                                cellType = 5;
                            } else if (mParsedItem.isAttrValue(attr, E)) {
                                cellType = 4;
                            } else if (mParsedItem.isAttrValue(attr, STR)) {
                                isFormulaString = true;
                                cellType = 2;
                            } else if (mParsedItem.isAttrValue(attr, INLINE_STR)) {
                                cellType = 2;
                            } else if (mParsedItem.isAttrValue(attr, N)) {
                                cellType = 3;
                            }
                             
                            boolean foundString = false;

                            double fp = -1;
                            if (mParsedItem.type == 2) {
                            while (mTokenizer.parseItem(mParsedItem)) {
                                if (mParsedItem.isStartElement(V)) {
                                    if (cellType == 2) {
                                        if (isFormulaString) {
                                            fp = addFormulaString(-1, parseTextString(V));
                                        } else {
                                            fp = parseXmlInt(V);
                                        }
                                        foundString = true;
                                        // The rest of the cell is left to the row loop.
                                        break;
                                    } else {
                                        if (cellType == 1) {
                                            cellType = 3;
                                        }
                                        fp = parseCellValue(cellType);
                                    }
                                } else if (mParsedItem.isStartOrEmptyElement(F)) {
                                    formulaIndex = parseFormula(file, formulaDataProvider, sheetIndex, row, column);
                                } else if (mParsedItem.isStartElement(IS)) {
                                    fp = parseInlineString(sheetIndex);
                                    foundString = true;
                                } else if (mParsedItem.isEndElement(C)) {
                                    break;
                                } else if (mParsedItem.isStartOrEmptyElement(EXT_LST)) {
                                    //don't skip it!
                                } else if (mParsedItem.type == 2) {
                                    mTokenizer.skipElement();
                                }
                            }
                            
                            // Sometimes a cell claims to have a string, but in fact has no string. 
                            // It is then added as a blank cell.
                            if (cellType == 2 && !foundString) {
                                cellType = 1;
                            }
                            } //Sub if for value cell parsing
                            
                            file.addCell(sheetIndex, row, column, cellType, rowXf, formulaIndex, 0, fp, false, 
                                    showPhonetic);
                             
                        } else if (mParsedItem.isStartOrEmptyElement(EXT_LST)) {
                            // Don't skip.
                        } else if (mParsedItem.isEndElement(ROW)) {
                            break;
                        } else if (mParsedItem.type == 2) {
                            mTokenizer.skipElement();
                        }
                    }
                }
                canceled = updater.updateStatus(mParsedItem.startByte);
                if (canceled) {
                    break;
                }
            } else if (mParsedItem.isEndElement(SHEET_DATA)) {
                break;
            }
        }
        return canceled;
    }

    private double parseCellValue(int cellType) {
        double fp;
        fp = -1; // -1 until a value has been parsed.
        //convert mParsedItem.rawData to an fp
        numberParsing: while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.type == 5) {
                switch (cellType) {
                    case 3: {
                        // Could be a 64-bit double or an integer
                        String temp = new String(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                        fp = Double.parseDouble(temp);
                        break;
                    }
                    case 5:
                        fp = XmlUtils.parseStrictXmlBoolean(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                        if (fp == -1) {
                            throw new SheetToGoException(-2022);
                        }
                        break;
                    case 4: {
                        fp = -1;
                        switch (mParsedItem.rawDataLen) {
                            case 4: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NA, 0, 4)) {
                                fp = 42; // #N/A
                            }
                            break;
                            case 5: 
                                    if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NUM, 0, 5)) {
                                        fp = 36; // #NUM!
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_REF, 0, 5)) {
                                        fp = 23; // #REF!
                                    }
                                    break;
                            case 6: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NAME, 0, 6)) {
                                        fp = 29; // #NAME?
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NULL, 0, 6)) {
                                        fp = 0; // #NULL!
                                    }
                                    break;
                            case 7: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_VALUE, 0, 7)) {
                                        fp = 15; // #VALUE!
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_DIV0, 0, 7)) {
                                        fp = 7; // #DIV/0!
                                    }
                                    break;
                            default:
                            
                        }
                        if (fp == -1) {
                            throw new SheetToGoException(-2022);
                        }
                        break;
                    }
                    default:
                }
                
            } else if (mParsedItem.isEndElement(V)) {
                break numberParsing;
            } 
        }
        return fp;
    }
    
    private int parseFormula(SheetToGoFile file, FormulaDataProvider dataProvider, int sheet, int row, int col) {
        int formulaIndex = -1;
        int attr;
        boolean formulaParsed = true;
        CellRange supportedOnlyForRange = null;
        mLocalCellParseResult.reset();
        
        if ((attr = mParsedItem.getAttrIndex(T)) != -1 
                && !mParsedItem.isAttrValue(attr, NORMAL)) {
            if (mParsedItem.isAttrValue(attr, SHARED)) {
                attr = mParsedItem.getAttrIndex(SI);
                if (attr == -1) {
                    //malformed.
                    throw new SheetToGoException(-2022);
                }
                int shareID = XmlUtils.parseIntAttrValue(mParsedItem, attr);
                attr = mParsedItem.getAttrIndex(REF);
    
                if (attr != -1) { 
                    //it is set, and it IS the template/index one.
                    if (mParsedItem.type == 2) {
                        StringBuffer formula = new StringBuffer("=");
                        formula.append(parseTextString(F));
                        mLocalCellRef.row = row;
                        mLocalCellRef.col = col;
                        mLocalCellRef.sheet = sheet;
                        formulaParsed = FormulaParser.parseFormula(dataProvider, formula, mLocalCellRef, mLocalCellParseResult);
                        formulaParsed = formulaParsed && mLocalCellParseResult.supported;
                        if (mLocalCellParseResult.formulaBytes != null) {
                            formulaIndex = file.addFormula(mLocalCellParseResult.formulaBytes);
                        } else {
                            formulaIndex = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
                        }
                        storeSharedFormula(shareID, formulaIndex, formulaParsed);
                    }
                } else {
                    mLocalSharedFormulaMap.copy(getSharedFormula(shareID));
                    formulaIndex = mLocalSharedFormulaMap.formulaIndex;
                    formulaParsed = mLocalSharedFormulaMap.supported;
                }
            } else {
                // Any other formula type (such as an array formula) is unsupported, over its range if one is given.
                attr = mParsedItem.getAttrIndex(REF);
                if (attr != -1) {
                    supportedOnlyForRange = parseCellRange(mParsedItem.rawData,
                            mParsedItem.attrValuePos[attr],
                            mParsedItem.attrValueLen[attr]);
                }
                formulaIndex = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
                formulaParsed = false;
            }
        } else if (mParsedItem.type == 2) {
            StringBuffer formula = new StringBuffer("=");
            formula.append(parseTextString(F));
            mLocalCellRef.row = row;
            mLocalCellRef.col = col;
            mLocalCellRef.sheet = sheet;
            formulaParsed = FormulaParser.parseFormula(dataProvider, formula, mLocalCellRef, mLocalCellParseResult);
            formulaParsed = formulaParsed && mLocalCellParseResult.supported;
            if (mLocalCellParseResult.formulaBytes != null) {
                formulaIndex = file.addFormula(mLocalCellParseResult.formulaBytes);
            } else {
                formulaIndex = file.addFormula(XLS_DEFAULT_UNSUPPORTED_FORMULA);
            }
        }
        if (!formulaParsed) {
            if (supportedOnlyForRange == null) {
                storeUnsupportedFormula(file, sheet, row, col);
            } else {
                for (int r = supportedOnlyForRange.top(); r <= supportedOnlyForRange.bottom(); ++r) {
                    for (int c = supportedOnlyForRange.left(); c <= supportedOnlyForRange.right(); ++c) {
                        storeUnsupportedFormula(file, sheet, r, c);
                    }
                }
            }
        }
        
        return formulaIndex;
    }

}
