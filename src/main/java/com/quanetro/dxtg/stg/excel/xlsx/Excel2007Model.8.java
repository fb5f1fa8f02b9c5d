package com.quanetro.dxtg.stg.excel.xlsx;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses .xlsx zip archives for acquiring data.
 */
public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback
{
    private static class SharedFormulaMap implements Comparator
    {
        int id;
        int formulaIndex;
        boolean supported;
        
        public void copy(SharedFormulaMap s)
        {
            this.id = s.id;
            this.formulaIndex = s.formulaIndex;
            this.supported = s.supported;
        }
        
        @Override
        public int compare(Object o1, Object o2)
        {
            return ((SharedFormulaMap)o1).id - ((SharedFormulaMap)o2).id;
        }
    }

    private SupportingParts mParts = new SupportingParts();
    private ZipArchive mZipFile;
    private SharedFormulaMap[] mSharedFormulas;
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    private XLSXRowInfo mCurrRowInfo = new XLSXRowInfo();
    private SharedFormulaMap mLocalSharedFormulaMap = new SharedFormulaMap();

    /**
     * Stores an unsupported formula so that the user can be notified 
     * after the parsing has completed.
     * @param file
     * @param nSheet The sheet index.
     * @param row The row index in which the unsupported formula occurred.
     * @param col The column index in which the unsupported formula occurred.
     */
    private void storeUnsupportedFormula(SheetToGoFile file, int nSheet, int row, int col)
    {
        // at most 50 unsupported formulas are recorded
        if(file.mUnsupportedFormulaCount < 50)
        {
            file.mUnsupportedFormulaCount++;
            if(file.mUnsupportedFormulaCount > file.mUnsupportedFormulas.length)
            {
                file.mUnsupportedFormulas = STGMemUtils.expandArray(file.mUnsupportedFormulas);
            }
            
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount-1] = new CellRef();
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount-1].sheet = nSheet;
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount-1].row = row;
            file.mUnsupportedFormulas[file.mUnsupportedFormulaCount-1].col = col;
        }
    }

    /**
     * Stores a shared formula's id to the complete formula's XML stream start byte.
     * @param id The id of the complete formula.
     * @param formulaIndex The index (byte) in of the "f" (formula) start element in {@link mParsedItem}
     * @param supported True if the shared formula is supported.
     */
    private void storeSharedFormula(int id, int formulaIndex, boolean supported)
    {
        SharedFormulaMap s = new SharedFormulaMap();
        s.id = id;
        s.formulaIndex = formulaIndex;
        s.supported = supported;
        int searchResult = Arrays.binarySearch(mSharedFormulas, s, s, 0, mSharedFormulas.length);
        if(searchResult < 0)
        {
            mSharedFormulas = (SharedFormulaMap[])Arrays.insertAt(mSharedFormulas, s, searchResult * -1 - 1, true);        
        }
    }           
    
    /**
     * Returns the stored shared formula with the given id.
     * @param id The id of the shared formula.
     * @return The matching shared formula map.
     */
    private SharedFormulaMap getSharedFormula(int id)
    {
        mLocalSharedFormulaMap.id = id;
        int index = Arrays.binarySearch(mSharedFormulas, mLocalSharedFormulaMap, mLocalSharedFormulaMap,
                0, mSharedFormulas.length);
        if(index < 0)
        {
            throw new SheetToGoException(-2022);
        }
        return mSharedFormulas[index];
    }
        
    /**
     * Parses column nodes and stores column width and format/style information.
     * @param file
     * @param nSheet The sheet index.
     */
    private void parseColForPlexes(SheetToGoFile file, int nSheet)
    {
        Sheet sheet = file.mSheets[nSheet];
        int format = 0;
        int flags = 0;
        int width = 0; 
        
        int attrIndex = mParsedItem.getAttrIndex(MIN);
        if(attrIndex == -1)
        {
            throw new SheetToGoException(-2022);
        }
        int colFirst = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex) - 1; // subtract one to take 1 based to zero based
        attrIndex = mParsedItem.getAttrIndex(MAX);
        if(attrIndex == -1)
        {
            throw new SheetToGoException(-2022);
        }
        int colLast = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex) - 1; // subtract one to take 1 based to zero based
        
        //Parse flags into one int
        attrIndex = mParsedItem.getAttrIndex(HIDDEN);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 1; // hidden
            }
        }
        
        attrIndex = mParsedItem.getAttrIndex(BEST_FIT);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 4; // best fit
            }
        }
        
        attrIndex = mParsedItem.getAttrIndex(COLLAPSED);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x1000; // collapsed
            }
        }
        
        attrIndex = mParsedItem.getAttrIndex(CUSTOM_WIDTH);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 2; // custom width
            }
        }
        
        attrIndex = mParsedItem.getAttrIndex(PHONETIC);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 8; // phonetic
            }
        }

        attrIndex = mParsedItem.getAttrIndex(OUTLINE_LEVEL);
        if(attrIndex != -1)
        {
            int level = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
            flags |= (level << 8) & 0x700; // outline level in bits 8-10
        }
        
        attrIndex = mParsedItem.getAttrIndex(STYLE);
        if(attrIndex != -1)
        {
            format = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
        }
        
        attrIndex = mParsedItem.getAttrIndex(WIDTH);
        if(attrIndex != -1)
        {
            width = charsToTwips(Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, attrIndex)));
        }
        
        if(sheet.columnFormatRanges.size() == 0)
        {
            initializeColumnInfo(sheet);
        }
        
        if(width == 0)
        {
            flags |= 1; // zero width columns are hidden
        }
        
        ColumnFormatPlex.setRangeData(sheet.columnFormatRanges, sheet.columnFormatData, colFirst, colLast + 1, width, format, flags);

        if(width != sheet.defaultColumnWidth || format != SheetToGoFile.DEFAULT_COLUMN_FORMAT || flags != SheetToGoFile.DEFAULT_COLUMN_FLAGS)
        {
            sheet.lastColumn = Math.min(16383, Math.max(sheet.lastColumn, colLast));        
        }
    }
    
    /**
     * Initializes the column format plex with a single range covering all columns.
     * @param sheet
     */
    private void initializeColumnInfo(Sheet sheet)
    {
        //one range with the default column width, format 0 and flags 0
        sheet.columnFormatRanges.addElement(0);
        sheet.columnFormatRanges.addElement(SheetToGoFile.MAX_COLUMN_COUNT);
        sheet.columnFormatData.writeShort(sheet.defaultColumnWidth);
        sheet.columnFormatData.writeShort(0);
        sheet.columnFormatData.writeShort(0);
    }
    
    /**
     * Parse the row information of the current row element.
     * @param row The row index to parse.
     * @param file
     * @param nSheet
     */
    private void parseRowForPlexes(int row, SheetToGoFile file, int nSheet)
    {
        Sheet sheet = file.mSheets[nSheet];
        int format = -1;
        int flags = 0;
        int height = sheet.defaultRowHeight;
        int attrIndex;
        
        //Parse flags into one int
        attrIndex = mParsedItem.getAttrIndex(CUSTOM_FORMAT);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                attrIndex = mParsedItem.getAttrIndex(S);
                if(attrIndex != -1)
                {
                    format = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
                }
            }
        }
        
        attrIndex = mParsedItem.getAttrIndex(COLLAPSED);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x10; // collapsed
            }
        }
            
        attrIndex = mParsedItem.getAttrIndex(OUTLINE_LEVEL);
        if(attrIndex != -1)
        {
            int level = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
            flags |= (level << 0) & 7; // outline level in bits 0-2
        }
            
        attrIndex = mParsedItem.getAttrIndex(PH);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 8; // show phonetic
            }
        }
            
        attrIndex = mParsedItem.getAttrIndex(THICK_BOT);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x200; // thick bottom
            }
        }
            
        attrIndex = mParsedItem.getAttrIndex(THICK_TOP);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x100; // thick top
            }
        }
            
        attrIndex = mParsedItem.getAttrIndex(CUSTOM_HEIGHT);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x40; // custom height
            }
        }
        else
        {
            flags &= ~0x40;
        }

        attrIndex = mParsedItem.getAttrIndex(HT);
        if(attrIndex != -1)
        {
            height = pointsToTwips(Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, attrIndex)));
        }
            
        attrIndex = mParsedItem.getAttrIndex(HIDDEN);
        if(attrIndex != -1)
        {
            if(XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex))
            {
                flags |= 0x20; // hidden
            }
        }
        else
        {
            flags &= ~0x20;
        }
        
        // Rows skipped since the previous row record get the sheet defaults.
        if(row != mCurrRowInfo.row + 1) //will signify a skipped row, so store the current row info as a range
        {
            if(mCurrRowInfo.height != sheet.defaultRowHeight || mCurrRowInfo.flags != sheet.defaultRowFlags ||
                    mCurrRowInfo.formatIndex != -1)
            {
                sheet.rowFormatRanges.addElement(mCurrRowInfo.row + 1);
                sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
                sheet.rowFormatData.writeShort(-1);
                sheet.rowFormatData.writeShort(sheet.defaultRowFlags);
                
                //store the skipped row information
                ++mCurrRowInfo.row;
                mCurrRowInfo.height = sheet.defaultRowHeight;
                mCurrRowInfo.formatIndex = -1;
                mCurrRowInfo.flags = sheet.defaultRowFlags;
            }
        }

        if(height != mCurrRowInfo.height || flags != mCurrRowInfo.flags || format != mCurrRowInfo.formatIndex)
        {
            sheet.rowFormatRanges.addElement(row);
            sheet.rowFormatData.writeShort(height);
            sheet.rowFormatData.writeShort(format);
            sheet.rowFormatData.writeShort(flags);
        }
                
        mCurrRowInfo.row = row;
        mCurrRowInfo.height = height;
        mCurrRowInfo.formatIndex = format;
        mCurrRowInfo.flags = flags;
    }
    
    /**
     * Finish parsing the last row (ends with a single row with all the explicit defaults for all following rows)
     */
    private void finishRowInfo(Sheet sheet, int nSheet)
    {
        //write the values.
        if(mCurrRowInfo.height != sheet.defaultRowHeight ||
           mCurrRowInfo.flags != sheet.defaultRowFlags ||
           mCurrRowInfo.formatIndex != -1)
        {
            sheet.rowFormatRanges.addElement(mCurrRowInfo.row+1);
            sheet.rowFormatData.writeShort(sheet.defaultRowHeight);
            sheet.rowFormatData.writeShort(-1);
            sheet.rowFormatData.writeShort(sheet.defaultRowFlags);
            
        }
                
        sheet.lastRow = Math.min(1048575, Math.max(sheet.lastRow, sheet.rowFormatRanges.lastElement()-1));
        
        sheet.rowFormatRanges.addElement(1048576);
        mCurrRowInfo.init();
        
        // release unused capacity
        sheet.rowFormatRanges.trimToSize();
        sheet.rowFormatData.trim();
    }

    // conversion functions
    /**
     * Parses a cell reference into a zero-based column index.
     * @param b The bytes containing the reference.
     * @param off The starting index of the reference.
     * @param len The length of the reference in bytes.
     * @return The column index;
     */
    private int parseColumnIndex(byte[] b, int off, int len)
    {
        int column = 0;
        int endOffset = off + len;
        byte currByte;
        for(int i = off; i < endOffset; ++i)
        {
            currByte = b[i];
            if(currByte >= 'A' && currByte <= 'Z')
            {
                column *= 26;
                column += currByte - 'A' + 1;
                
                //make sure the next byte is a letter otherwise return
                if (b[i+1] >= 'A')
                {
                    continue;
                }
                // Return index beginning at zero, not 1
                return column - 1;
            }
            else if(currByte >= 'a' && currByte <= 'z')
            {
                column *= 26;
                column += currByte - 'a' + 1;
                
                //make sure the next byte is a letter otherwise return
                if (b[i+1] >= 'A')
                {
                    continue;
                }
                // Return index beginning at zero, not 1
                return column - 1;
            }
            // Return index beginning at zero, not 1
            return column - 1;
        }
        return column - 1;
    }
            
    
    /**
     * Parse an inline String tag, adding the value to the SST part if it is parsed.
     * @param nSheet The index of the sheet currently being parsed.
     * @return The SST index of the string.
     */
    private int parseInlineString(int nSheet)
    {
        try
        {
            if(mParsedItem.isStartElement(IS))
            {
                int strPos = mXLSXFileMap.sstSIInsertPos;
                int numBytesToCopy = 0;
                int startByte = mParsedItem.endByte;
                    
                while(mTokenizer.parseItem(mParsedItem))
                {                    
                    if(mParsedItem.isEndElement(IS))
                    {
                        numBytesToCopy = mParsedItem.startByte - startByte;
                        break;
                    }
                }
                // For an inline string, we must copy the string data into the "sst" complete with 
                // the correct tags.  For this reason use SI_START and SI_END for 
                // cases where there is more one rich text string in an inline string. 

                mParts.sstPartFile.insert(strPos, SI_START, 0, SI_START.length);
                byte[] bytes = new byte[numBytesToCopy];
                InputStream is = mZipFile.getFileBytes(mParts.worksheetPartNames[nSheet]);
                is.skip(startByte);
                is.read(bytes, 0, numBytesToCopy);
                mParts.sstPartFile.insert(SI_START.length + strPos, bytes, 0, bytes.length);
                mParts.sstPartFile.insert(SI_START.length + strPos + numBytesToCopy, SI_END, 0, SI_END.length);
                
                mXLSXFileMap.sstSIInsertPos += SI_START.length + numBytesToCopy + SI_END.length;
                
                // Note the string offset
                mXLSXFileMap.sstStringOffsets.addElement(strPos);
                
                return mXLSXFileMap.sstStringCount++;
            }
            return -1;
        }
        catch(IOException e)
        {
            throw new SheetToGoException(e);
        }
    }
    
    /**
     * Parse the comments part of a worksheet, adding comments to the sheet.
     * It is done in a separate method because comment parsing begins after
     * the cells of a worksheet have been read.
     * @param statusUpdater
     * @param file
     * @param nSheet
     * @return true if the operation was cancelled.
     */
    private boolean parseCommentPart(StatusUpdater statusUpdater, SheetToGoFile file, int nSheet)
    {
        boolean cancelled = false;
        CellRef commentRef = null;
        Cell currCell = new Cell();
        
        statusUpdater.setStageFactor((mParts.worksheetCommentPartSizes[nSheet] * 100) / mParts.totalSize);
        statusUpdater.setStageControlValues(mParts.worksheetCommentPartSizes[nSheet], 16384);

        if (mParts.worksheetCommentsPartNames[nSheet] != null)
        {
            InputStream is = mZipFile.getFileBytes(mParts.worksheetCommentsPartNames[nSheet]);
            
            mTokenizer.initialize(is);
            
            nextAuthor:while(mTokenizer.parseItem(mParsedItem))
            {
                if(mParsedItem.isStartElement(COMMENTS))
                {
                    while(mTokenizer.parseItem(mParsedItem))
                    {
                        if(mParsedItem.isStartElement(COMMENT_LIST))
                        {
                            while(mTokenizer.parseItem(mParsedItem))
                            {
                                if(mParsedItem.isStartElement(COMMENT))
                                {
                                    int attrIndex = mParsedItem.getAttrIndex(REF);
                                    if(attrIndex != -1)
                                    {
                                        commentRef = parseCellRef(
                                            mParsedItem.rawData, 
                                            mParsedItem.attrValuePos[attrIndex], 
                                            mParsedItem.attrValueLen[attrIndex]);
                                    }
                                    
                                    if(attrIndex == -1 || commentRef == null)
                                    {
                                        throw new SheetToGoException(-2022);
                                    }
                                    
                                    mXLSXFileMap.commentMap = 
                                        (SheetLocation[])Arrays.add(mXLSXFileMap.commentMap, new SheetLocation(nSheet, mParsedItem.startByte), true);

                                    NoteCellRef ref = new NoteCellRef();
                                    ref.row = commentRef.row;
                                    ref.col = commentRef.col;
                                    
                                    //the stringId will store the direct offset to the location in the commentMap,
                                    //flagged with 0x40000000 as a comment index.
                                    ref.stringId = (mXLSXFileMap.commentMap.length - 1) | 0x40000000;
                                    file.mSheets[nSheet].noteCellRefs = 
                                        (NoteCellRef[])Arrays.add(file.mSheets[nSheet].noteCellRefs, ref, true);
                                    
                                    
                                    if (!file.getCell(nSheet, commentRef.row, commentRef.col, currCell))
                                    {
                                        currCell.type = 0; //just set type to empty if not already defined
                                    }
                                    currCell.hasComment = true;
                                    file.addCell(currCell);
                                    
                                    cancelled = statusUpdater.updateStatus(mParsedItem.startByte);
                                    if(cancelled)
                                    {
                                        break nextAuthor;
                                    }
                                    
                                }
                                else if(mParsedItem.isEndElement(COMMENT_LIST))
                                {
                                    break;
                                }
                                
                                //if we encounter an additional start tag, just skip the element
                                if(mParsedItem.type == 2)
                                {
                                    mTokenizer.skipElement();
                                }
                            }
                        }
                        else if (mParsedItem.isEndElement(COMMENTS))
                        {
                            break;
                        }
                        
                        //if we encounter an additional start tag, just skip the element
                        if(mParsedItem.type == 2)
                        {
                            mTokenizer.skipElement();
                        }
                    }
                }
            }
        }
        
        return cancelled;
    }

    /**
     * Parse the vmlDrawing part of a worksheet, adding shapes to the sheet.
     * It is done in a separate method because vmlDrawing parsing begins after
     * the cells of a worksheet have been read.
     * @param statusUpdater
     * @param file
     * @param nSheet
     * @return true if the operation was cancelled.
     */
    private boolean parseVmlDrawingPart(StatusUpdater statusUpdater, SheetToGoFile file, int nSheet)
    {
        boolean cancelled = false;
        
        //data elements to hold shape data
        NoteCellRef noteRef = new NoteCellRef();
        ShapeAnchor anchorCoords = new ShapeAnchor();
        Rect absLocation = new Rect();

        statusUpdater.setStageFactor((mParts.worksheetVmlDrawingPartSizes[nSheet] * 100) / mParts.totalSize);
        statusUpdater.setStageControlValues(mParts.worksheetVmlDrawingPartSizes[nSheet], 16384);

        if (mParts.worksheetVmlDrawingPartNames[nSheet] != null)
        {
            InputStream is = mZipFile.getFileBytes(mParts.worksheetVmlDrawingPartNames[nSheet]);
                        
            mTokenizer.initialize(is);
            
            while(mTokenizer.parseItem(mParsedItem))
            {
                if(mParsedItem.isStartElement(XML))
                {
                    while(mTokenizer.parseItem(mParsedItem))
                    {
                        if(mParsedItem.isStartElement(V_SHAPE))
                        {
                            //give user a chance to interrupt
                            cancelled = statusUpdater.updateStatus(mParsedItem.startByte);
                            if(cancelled)
                            {
                                return cancelled;
                            }
                            
                            //set default start values
                            boolean isComment = false;
                            boolean isVisible = true;
                            noteRef.row = -1;
                            noteRef.col = -1;
                            absLocation.height = -1;
                            absLocation.width = -1;
                            absLocation.topLeftY = -1;
                            absLocation.topLeftX = -1;
                            
                            int offset = mParsedItem.startByte;
                            
                            while(mTokenizer.parseItem(mParsedItem))
                            {
                                //capture the client data
                                if(mParsedItem.isStartElement(X_CLIENT_DATA))
                                {
                                    //Check the client data type, a value='Note' indicates a comment cell, 
                                    //otherwise the shape is an embedded object
                                    int attrIndex = mParsedItem.getAttrIndex(OBJECT_TYPE);
                                    if(attrIndex != -1 && mParsedItem.isAttrValue(attrIndex, NOTE))
                                    {
                                        isComment = true;
                                    }
                                    else
                                    {
                                        isComment = false;
                                    }
                                    
                                    //comments start hidden, other shapes start visible; an x:Visible element overrides this
                                    if(isComment)
                                    {
                                        isVisible = false;
                                    }
                                    else
                                    {
                                        isVisible = true;
                                    }
                                    
                                    //parse the rest of the client data
                                    while(mTokenizer.parseItem(mParsedItem)) 
                                    {           
                                        if(mParsedItem.isStartElement(X_ANCHOR))
                                        {
                                            if(parseClientDataAnchor(anchorCoords))
                                            {
                                                //store the rect for all objects
                                                ExcelUtils.getLocationFromAnchor(file.mSheets[nSheet], anchorCoords, absLocation);
                                            }
                                        }
                                        else if(mParsedItem.isStartElement(X_ROW))
                                        {
                                            if(isComment)
                                            {
                                                //x:row stores 0 based row index
                                                noteRef.row = parseXmlInt(X_ROW);
                                            }
                                            else
                                            {
                                                //not a comment, so skip the element
                                                mTokenizer.skipElement();
                                            }
                                        }
                                        else if(mParsedItem.isStartElement(X_COLUMN))
                                        {
                                            if(isComment)
                                            {
                                                //x:column stores 0 based column index
                                                noteRef.col = parseXmlInt(X_COLUMN);
                                            }
                                            else
                                            {
                                                //not a comment, so skip the element
                                                mTokenizer.skipElement();
                                            }
                                        }
                                        else if(mParsedItem.isStartOrEmptyElement(X_VISIBLE))
                                        {
                                            isVisible = parseClientDataBoolean(X_VISIBLE, true, null);
                                        }
                                        else if(mParsedItem.isEndElement(X_CLIENT_DATA))
                                        {
                                            break;
                                        }
                                    }
                                }
                                else if(mParsedItem.isEndElement(V_SHAPE))
                                {
                                    mXLSXFileMap.vmlShapeMap = 
                                        (VmlShapeInfo[])Arrays.add(mXLSXFileMap.vmlShapeMap, new VmlShapeInfo(nSheet, offset, absLocation, isVisible), true);
                                    
                                    //increment the number of shapes on this sheet
                                    mXLSXFileMap.vmlShapeSheetStartIndexes.getArray()[mXLSXFileMap.vmlShapeSheetStartIndexes.size()-1]++;
                                    
                                    //if the file was a comment, let's link them together (stored in file's mSheets[].noteCellRefs)
                                    if(isComment && noteRef.row != -1 && noteRef.col != -1)
                                    {
                                        //Find the index of the noteRef, set the objectId to mXLSXFileMap.vmlShapeMap.length - 1 (mXLSXFileMap.vmlShapeMap
                                        //contains all the shapes in the entire file, so any value here implies that we are on this sheet)
                                        int index = Arrays.binarySearch(file.mSheets[nSheet].noteCellRefs, noteRef, noteRef, 
                                                0, file.mSheets[nSheet].noteCellRefs.length);
                                        if(index >= 0)
                                        {
                                            file.mSheets[nSheet].noteCellRefs[index].objectId = mXLSXFileMap.vmlShapeMap.length - 1;
                                        }
                                    }
                                    
                                    break;
                                }
                            }
                        }
                        else if(mParsedItem.isEndElement(XML))
                        {
                            break;
                        }
                        //if we encounter an additional start tag, just skip the element
                        if(mParsedItem.type == 2)
                        {
                            mTokenizer.skipElement();
                        }
                    }
                }
            }
        }
        
        return cancelled;
    }
}
