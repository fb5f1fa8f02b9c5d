package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {

    private static final class SaveData {
        private SaveData() {
            // -1 marks that no sheet or chart index has been set.
            sheetIndex = -1;
            chartIndex = -1;
        }
        StatusUpdater statusUpdater;
        RAFile partData;
        SheetToGoFile file;
        int partType;
        int statusPercent;
        int chartIndex;
        int sheetIndex;
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;
    }

    /**
     * Passes writes through and counts the bytes, so the offsets of new shapes within the part can
     * be recorded.
     */
    private static final class TrackingOutputStream extends OutputStream {
        private OutputStream mStream;
        private int mNumBytesWritten;

        TrackingOutputStream(OutputStream wrappedStream) {
            mStream = wrappedStream;
        }

        int getNumBytesWritten() {
            return mNumBytesWritten;
        }

        public void close() throws IOException {
            mStream.close();
        }

        public void flush() throws IOException {
            mStream.flush();
        }

        public void write(byte[] b) throws IOException {
            mStream.write(b);
            mNumBytesWritten += b.length;
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
            mStream.write(b, off, len);
            mNumBytesWritten += len;
        }
        
        public void write(int b) throws IOException {
            mStream.write(b);
            mNumBytesWritten++;
        }
    }

    private ZipArchive mZipFile;
    private SupportingParts mParts = new SupportingParts();
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    
    
    /** A list of DataMovement objects for each data movement that has happened to the shape.*/
    private Vector mDataMovements = new Vector();
    
    /**
     * Maps a sheet's index in the file being saved to the sheet index the data movements use.
     */
    private IntVector mSheetIndexMap = new IntVector();

    /** Array of info about comment shapes created in the save operation.*/
    private VmlShapeInfo[] mNewVmlShapeMap = new VmlShapeInfo[0];
    
    /** Indexes into mNewVmlShapeMap that represent the start of each sheet's new comment shapes.*/    
    private IntVector mNewVmlShapeStartIndexes = new IntVector();

    /** Array of bounding boxes for shapes created in this save operation.*/
    private Rect[] mNewShapeMap = new Rect[0];

    /** Indexes into mNewShapeMap that represent the start of each sheet's new shapes.*/    
    private IntVector mNewShapeStartIndexes = new IntVector();

    
    
    /**
     * Reads the integer text of the current element, trimming bytes of 32 or less at both ends.
     * Children are read only when the current item has type 2. Otherwise, or with no text, 0 is
     * returned, and a value of -1 also comes back as 0.
     */
    private int parseXmlInt(byte[] elementType) {
        int result = -1;
        if (mParsedItem.type == 2) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.type == 5) {
                    int i = mParsedItem.rawDataPos;
                    int end = i + mParsedItem.rawDataLen;
                    
                    for (; i < end && mParsedItem.rawData[i] <= 32; i++);
                    for (; i < end && mParsedItem.rawData[end - 1] <= 32; end--);
                    result = XmlUtils.atoi(mParsedItem.rawData, i, end - i);
                    continue;
                }
                if (mParsedItem.isEndElement(elementType)) {
                    break;
                }
            }
        }
        if (result == -1) {
            result = 0;
        }
        return result;
    }

    /**
     * Every item consumed, starting with the current one, is copied to saveData when it is not
     * null, so the caller can write the element back unchanged.
     */
    private boolean parseClientDataBoolean(byte[] elementType, boolean defaultValue, DataBuffer saveData) {
        boolean result = defaultValue;
        if (saveData != null) {
            saveData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
        }
        if (mParsedItem.type == 2) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (saveData != null) {
                    saveData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                }
                if (mParsedItem.type == 5) {
                    String boolStr = XmlUtils.getStringFromUTF8Bytes(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen).trim();

                    // Only the exact trimmed texts "True" and "False" change the result; anything
                    // else keeps defaultValue.
                    if (boolStr.equals("True")) {
                        result = true;
                    }
                    else if (boolStr.equals("False")) {
                        result = false;
                    }
                    continue;
                }
                if (mParsedItem.isEndElement(elementType)) {
                    break;
                }
            }
        }
        return result;
    }

    private boolean parseClientDataAnchor(ShapeAnchor anchorCoords) {
        int v = 0;
        boolean negative = false;
        int numCoords = 0;
        
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.type == 5) {
                byte c;
                int end = mParsedItem.rawDataPos + mParsedItem.rawDataLen;

                // Runs one step past the text so that i == end acts as a closing comma, and the
                // last value is stored without a comma in the text. Every text item gets this
                // closing comma. "2, 15, 3, 10, 4, 15, 7, 4" fills all eight fields and returns
                // true, while a trailing comma in the text counts nine and returns false.
                for (int i = mParsedItem.rawDataPos; i <= end; i++) {
                    if (i == end) {
                        c = ',';
                    }
                    else {
                        c = mParsedItem.rawData[i];
                    }
                    if (c > 32) {
                        if (c == ',') {
                            // A value that began with '-' is stored as 0, so negative anchor
                            // coordinates are never kept.
                            if (negative) {
                                v = 0;
                            }
                            switch (numCoords) {
                                case 0: anchorCoords.leftCell = v; break;
                                case 1: anchorCoords.leftCellOffset = v; break;
                                case 2: anchorCoords.topCell = v; break;
                                case 3: anchorCoords.topCellOffset = v; break;
                                case 4: anchorCoords.rightCell = v; break;
                                case 5: anchorCoords.rightCellOffset = v; break;
                                case 6: anchorCoords.bottomCell = v; break;
                                case 7: anchorCoords.bottomCellOffset = v; break;
                            }
                            numCoords++;
                            v = 0;
                            negative = false;
                        }
                        else if ((c == '-') && (v == 0)) {
                            negative = true;
                        }
                        else if ((c >= '0') && (c <= '9') && (numCoords < 8)) {
                            v = (v * 10) + (c - '0');
                        }
                        else {
                            // Any other printable character, or a digit after the eighth value,
                            // stops scanning this text item. v and numCoords carry over to the
                            // next item.
                            break;
                        }
                    }
                }
                continue;
            }
            if (mParsedItem.isEndElement(X_ANCHOR)) {
                break;
            }
        }
        // True only when exactly eight values were terminated. Otherwise the result is false, but
        // the fields set so far stay written.
        return (numCoords == 8);
    }

    /**
     * Writes a VML comment shape for each note of the current sheet not marked in touchedNotes.
     * touchedNotes must have at least one entry per note.
     */
    private void writeNewCommentShapes(TrackingOutputStream out, SaveData saveData, boolean writeVmlShapeType, boolean[] touchedNotes, int shapeId) throws IOException {
        Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];
        NoteCellRef[] noteCellRefs = sheet.noteCellRefs;
        int numNotes = noteCellRefs.length;
        DataBuffer shape = new DataBuffer();
        Rect location = new Rect();

        for (int i = 0; i < numNotes; i++) {
            if (!touchedNotes[i]) {
                boolean noteIsVisible = false;

                // The shared shape type is written once, before the first new shape, and only if
                // the caller has not written it already.
                if (!writeVmlShapeType) {
                    out.write(DEFAULT_VML_COMMENT_SHAPE_TYPE);
                    writeVmlShapeType = true;
                }
                ExcelUtils.getDefaultCommentLocation(sheet, noteCellRefs[i].row, noteCellRefs[i].col, location);
                // A negative objectId means the note had no existing shape, so it keeps the
                // default size and stays hidden.
                if (noteCellRefs[i].objectId >= 0) {
                    // A width or height of -1 means the old shape gave none, and the default from
                    // getDefaultCommentLocation stays.
                    if (mXLSXFileMap.vmlShapeMap[noteCellRefs[i].objectId].absLocation.width != -1) {
                        location.width = mXLSXFileMap.vmlShapeMap[noteCellRefs[i].objectId].absLocation.width;
                    }
                    if (mXLSXFileMap.vmlShapeMap[noteCellRefs[i].objectId].absLocation.height != -1) {
                        location.height = mXLSXFileMap.vmlShapeMap[noteCellRefs[i].objectId].absLocation.height;
                    }
                    noteIsVisible = mXLSXFileMap.vmlShapeMap[noteCellRefs[i].objectId].isVisible;
                }
                shape.setLength(0);
                appendNewCommentShape(sheet, noteCellRefs[i].row, noteCellRefs[i].col, shapeId, location, noteIsVisible, shape);
                // The recorded offset is the byte count before the shape is written, which is the
                // shape's start within the output part.
                mNewVmlShapeMap = (VmlShapeInfo[]) Arrays.add(mNewVmlShapeMap, new VmlShapeInfo(saveData.sheetIndex, out.getNumBytesWritten(), location, noteIsVisible), true);
                // Counts this shape against the current sheet. The caller must already have added
                // this sheet's entry, or size() - 1 is -1.
                mNewVmlShapeStartIndexes.getArray()[mNewVmlShapeStartIndexes.size() - 1]++;
                out.write(shape.getArray(), shape.getArrayStart(), shape.getLength());
                // From here on objectId indexes mNewVmlShapeMap, not mXLSXFileMap.vmlShapeMap, so
                // the old shape info must be read above, before this reassignment.
                noteCellRefs[i].objectId = mNewVmlShapeMap.length - 1;
                // shapeId and writeVmlShapeType are local copies, so the caller does not see their
                // updates.
                shapeId++;
            }
        }
    }

    /**
     * Appends the specified shape as a VML comment.
     * @param sheet The parent sheet.
     * @param row The row index.
     * @param col The column index.
     * @param id The z-index to be used for this shape.
     * @param location The location of the shape.
     * @param visible <code>true</code> if the shape is visible; <code>false</code> otherwise.
     * @param out Buffer to receive the comment info.
     */
    private void appendNewCommentShape(Sheet sheet, int row, int col, int id, Rect location, boolean visible, DataBuffer out) {
        ShapeAnchor uaShapeCoords = new ShapeAnchor();
        boolean hiddenRow = RowFormatPlex.isRowHidden(sheet.rowFormatRanges, sheet.rowFormatData, row);
        boolean hiddenCol = ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, sheet.columnFormatData, col) != 0;

        ExcelUtils.getAnchorFromLocation(sheet, location, uaShapeCoords);
        mGenerator.initialize(V_SHAPE, 2);
        mGenerator.addOrUpdateAttribute(TYPE, VML_COMMENT_SHAPE_TYPE_ID);
        // The style hides the shape on a hidden row or column, but the visible element below
        // follows the visible flag alone.
        mGenerator.addOrUpdateAttribute(STYLE, getNewCommentShapeStyle(location, id, visible && !hiddenRow && !hiddenCol));
        mGenerator.addOrUpdateAttribute(FILLCOLOR, VML_COMMENT_DEFAULT_COLOR);
        mGenerator.addOrUpdateAttribute(O_INSETMODE, AUTO);
        mGenerator.generateXml(out, out.getLength());
        out.write(VML_COMMENT_DEFAULT_FILL);
        out.write(VML_COMMENT_DEFAULT_SHADOW);
        out.write(VML_COMMENT_DEFAULT_PATH);
        out.write(VML_COMMENT_DEFAULT_TEXTBOX);
        XmlUtils.insertStartElement(X_CLIENT_DATA, OBJECT_TYPE, NOTE, out, out.getLength());
        XmlUtils.insertEmptyElement(X_MOVE_WITH_CELLS, out, out.getLength());
        XmlUtils.insertEmptyElement(X_SIZE_WITH_CELLS, out, out.getLength());
        insertAnchorElement(uaShapeCoords, out, out.getLength());
        out.write(VML_COMMENT_DEFAULT_AUTO_FILL);
        XmlUtils.insertStartElement(X_ROW, out, out.getLength());
        out.write(XmlUtils.itoa(row));
        XmlUtils.insertEndElement(X_ROW, out, out.getLength());
        XmlUtils.insertStartElement(X_COLUMN, out, out.getLength());
        out.write(XmlUtils.itoa(col));
        XmlUtils.insertEndElement(X_COLUMN, out, out.getLength());
        if (visible) {
            XmlUtils.insertEmptyElement(X_VISIBLE, out, out.getLength());
        }
        if (hiddenRow) {
            XmlUtils.insertEmptyElement(X_ROW_HIDDEN, out, out.getLength());
        }
        if (hiddenCol) {
            XmlUtils.insertEmptyElement(X_COL_HIDDEN, out, out.getLength());
        }
        XmlUtils.insertEndElement(X_CLIENT_DATA, out, out.getLength());
        XmlUtils.insertEndElement(V_SHAPE, out, out.getLength());
    }

    /**
     * Gets the style information for the specified shape.
     * @param location The location of the shape.
     * @param id The z-index to be used for this shape.
     * @param visible <code>true</code> if the shape is visible; <code>false</code> otherwise.
     * @return The style information for the specified shape.
     */
    private byte[] getNewCommentShapeStyle(Rect location, int id, boolean visible) {
        Hashtable stylesMap = new Hashtable();

        stylesMap.put("position", "absolute");
        // Location values are divided by 20 to give points. For example, a topLeftX of 1440
        // becomes "72.0pt".
        stylesMap.put("margin-left", convertFromScientificNotation(Double.toString(location.topLeftX / 20.0)) + "pt");
        stylesMap.put("margin-top", convertFromScientificNotation(Double.toString(location.topLeftY / 20.0)) + "pt");
        stylesMap.put("width", convertFromScientificNotation(Double.toString(location.width / 20.0)) + "pt");
        stylesMap.put("height", convertFromScientificNotation(Double.toString(location.height / 20.0)) + "pt");
        stylesMap.put("z-index", Integer.toString(id));
        stylesMap.put("visibility", visible ? "visible" : "hidden");
        
        return XmlUtils.generateVmlProperties(stylesMap);
    }

    /**
     * Takes a string rep of a double that could be in scientific notation and returns a string
     * rep that is not in scientific notation.
     * @param str String rep of a double.
     * @return String rep of a double.  This string rep will not be in scientific notation.
     */
    private String convertFromScientificNotation(String str) {
        String retStr = str;
        try {
            int ePos = str.indexOf('E');
            
            if (ePos != -1) {
                int pow = Integer.parseInt(str.substring(ePos + 1, str.length()));
                if (pow >= 0) {
                    // We'll do a simple algorithm that supports non-negative powers only.
                    StringBuffer buff = new StringBuffer(str);
                    int dotPos = str.indexOf('.');
                    
                    buff.setLength(ePos); // Remove the E formatter from the number.
                    if (dotPos != -1) {
                        buff.deleteCharAt(dotPos);
                        if (dotPos + pow < buff.length()) {
                            // Only insert a "." if digits remain after it.
                            buff.insert(dotPos + pow, '.');
                        }
                        // pow now holds the zeros still needed, after subtracting the digits that
                        // followed the dot.
                        pow -= (buff.length() - dotPos);
                    }
                    for (int i = 0; i < pow; i++) {
                        buff.append('0');
                    }
                    return buff.toString();
                }
            }
        }
        catch (Throwable t) {
            // If anything goes wrong return the original string.
        }
        return retStr;
    }

    /**
     * Writes the eight coordinates as "a, b, c, ..." in the order parseClientDataAnchor reads them
     * back. Negative values written here read back as 0.
     */
    private void insertAnchorElement(ShapeAnchor shapeCoords, DataBuffer data, int insertPos) {
        int origDataPos = data.getPosition();
        int origDataLen = data.getLength();

        // The anchor is built at the end of the buffer first, because its length is only known
        // once written. It is then moved to insertPos.
        XmlUtils.insertStartElement(X_ANCHOR, data, data.getLength() );
        
        data.write( XmlUtils.itoa( shapeCoords.leftCell ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.leftCellOffset ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.topCell ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.topCellOffset ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.rightCell ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.rightCellOffset ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.bottomCell ) );
        data.write( ',' );
        data.write( ' ' );
        data.write( XmlUtils.itoa( shapeCoords.bottomCellOffset ) );

        XmlUtils.insertEndElement( X_ANCHOR, data, data.getLength() );

        int anchorSize = data.getLength() - origDataLen;

        // Opens a gap at insertPos, copies the anchor (now shifted by anchorSize) into it, then
        // drops the copy left at the end.
        MemUtils.bufferInsert( data, insertPos, anchorSize );
        MemUtils.bufferMemMove( data, insertPos, origDataLen + anchorSize, anchorSize );
        MemUtils.bufferRemove( data, origDataLen + anchorSize, anchorSize );
        // Keeps the caller's position on the same data: a position at or after insertPos moves by
        // the anchor's length.
        if ( origDataPos >= insertPos ) {
            origDataPos += anchorSize;
        } 
        data.setPosition( origDataPos );
    }

    /**
     * Copies the sheet's drawing part to out, rewriting the from and to anchors of each shape for
     * the recorded data movements. Each anchor element takes the next entry of
     * mXLSXFileMap.shapeMap, starting at the sheet's start index, so anchors must appear in the
     * order that map was built in.
     */
    private void writeDrawingPart(OutputStream out, SaveData saveData) throws IOException {
        boolean moveWithCells = true;
        boolean sizeWithCells = true;
        byte[] anchorElem = null;
        ShapeAnchor saveAnchor = new ShapeAnchor();
        boolean isFromTagFound = false;
        int origSheetIndex = mSheetIndexMap.elementAt(saveData.sheetIndex);
        Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];
        int curShapeStartIndex = mXLSXFileMap.shapeSheetStartIndexes.elementAt(saveData.sheetIndex);
        boolean isOneCellAnchor;
        InputStream drawingStream = mZipFile.getFileBytes(mZipFile.getEntry(mParts.worksheetDrawingPartNames[saveData.sheetIndex]));

        mTokenizer.initialize(drawingStream);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(XDR_WS_DR)) {
                transferCurrentItem(out);
                // Process a sequence of shapes.
                while (mTokenizer.parseItem(mParsedItem)) {
                    boolean isTwoCellAnchor = false;
                    boolean startTagFound = false;

                    isOneCellAnchor = false;
                    if (mParsedItem.isStartElement(XDR_TWO_CELL_ANCHOR)) {
                        int attrIndex;

                        startTagFound = true;
                        isTwoCellAnchor = true;
                        // editAs="absolute" neither moves nor sizes with cells, "oneCell" moves
                        // only, and any other value or none does both.
                        if (((attrIndex = mParsedItem.getAttrIndex(EDIT_AS)) != -1) && mParsedItem.isAttrValue(attrIndex, ABSOLUTE)) {
                            moveWithCells = false;
                            sizeWithCells = false;
                        }
                        else if ((attrIndex != -1) && mParsedItem.isAttrValue(attrIndex, ONE_CELL)) {
                            moveWithCells = true;
                            sizeWithCells = false;
                        }
                        else { // editAs="twoCell" (the default) or no editAs attribute.
                            moveWithCells = true;
                            sizeWithCells = true;
                        }
                        anchorElem = XDR_TWO_CELL_ANCHOR;
                        isFromTagFound = true;
                    }
                    else if (mParsedItem.isStartElement(XDR_ONE_CELL_ANCHOR)) {
                        startTagFound = true;
                        isOneCellAnchor = true;
                        moveWithCells = true;
                        sizeWithCells = false;
                        anchorElem = XDR_ONE_CELL_ANCHOR;
                        isFromTagFound = true;
                    }
                    else if (mParsedItem.isStartElement(XDR_ABSOLUTE_ANCHOR)) {
                        startTagFound = true;
                        moveWithCells = false;
                        sizeWithCells = false;
                        anchorElem = XDR_ABSOLUTE_ANCHOR;
                        // An absolute anchor has no from element, so its content is copied
                        // unchanged. Its location is still recorded below.
                        isFromTagFound = false;
                    }

                    // Anything other than an anchor is copied as is, a whole element at once when
                    // the item has type 2.
                    if (!startTagFound) {
                        if (mParsedItem.type == 2) {
                            transferCurrentElement(out);
                        }
                        else {
                            transferCurrentItem(out);
                        }
                    }
                    else {
                        transferCurrentItem(out);
                        Rect shapeLocation = new Rect();
                        shapeLocation.copy(mXLSXFileMap.shapeMap[curShapeStartIndex]);
                        saveAnchor.reset();

                        // Update From/To Anchor according to multiple DataMovements.
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartElement(XDR_FROM)) {
                                // The from and to elements are consumed here rather than copied.
                                // The adjusted ones are written in their place.
                                parseFromToAnchor(saveAnchor, true);
                                // A one-cell anchor has no to element, so the end cell is set to
                                // the start cell before adjusting.
                                if (isOneCellAnchor) {
                                    saveAnchor.bottomCell = saveAnchor.topCell;
                                    saveAnchor.bottomCellOffset = saveAnchor.topCellOffset;
                                    saveAnchor.rightCell = saveAnchor.leftCell;
                                    saveAnchor.rightCellOffset = saveAnchor.leftCellOffset;
                                }
                                continue;
                            }
                            else if (mParsedItem.isStartElement(XDR_TO)) {
                                parseFromToAnchor(saveAnchor, false);
                                continue;
                            }
                            else if (isFromTagFound && (mParsedItem.type != 5)) {
                                ExcelUtils.adjustShapeLocationForDataMovements(saveAnchor, shapeLocation, origSheetIndex, sheet, moveWithCells, sizeWithCells, mDataMovements);
                                writeFromToAnchors(out, saveAnchor, isTwoCellAnchor);
                                isFromTagFound = false;
                            }

                            if (mParsedItem.type == 2) {
                                transferCurrentElement(out);
                            }
                            else {
                                transferCurrentItem(out);
                            }

                            if (mParsedItem.isEndElement(anchorElem)) {
                                break;
                            }
                        }
                        // One entry is added per anchor, moved or not. The caller must already
                        // have added this sheet's entry to mNewShapeStartIndexes.
                        mNewShapeMap = (Rect[]) Arrays.add(mNewShapeMap, shapeLocation, true);
                        mNewShapeStartIndexes.getArray()[mNewShapeStartIndexes.size() - 1]++;
                        curShapeStartIndex++;
                    }

                    if (mParsedItem.isEndElement(XDR_WS_DR)) {
                        break;
                    }
                }
            }
            else {
                if ( mParsedItem.type == 2) {
                    transferCurrentElement(out);
                }
                else {
                    transferCurrentItem(out);
                }
            }
        }

        drawingStream.close();
    }
}
