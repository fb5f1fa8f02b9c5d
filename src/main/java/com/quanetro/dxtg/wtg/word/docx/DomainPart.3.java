package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.drawing.charts.xml.XmlChartConstants;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

class DomainPart implements XmlStringConstants {
    protected StylesPart mStylesPart;
    protected XmlRelationshipPart mRelPart = null;
    protected XmlTokenizer mTokenizer = new XmlTokenizer();
    protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    protected NumbersPart mNumbersPart = null;
    private TransParaFormat mLocalFinalParaFormat = new TransParaFormat();
    private SparseCharFormat mLocalFinalCharFormat = new SparseCharFormat();

    private static final class ParaParseParams {
        /**
         * Characters counted so far in this paragraph; offsets are paraStartOffset plus this
         * count.
         */
        int charCount;
        XmlElementStack elementStack;
        XmlTokenizer.Item initialParseItem;
        int paraEndOffset;
        int paraStartOffset;
        ParseDataObjects parseDataObjects;
        WordToGoFile wtgFile;

        void init(XmlTokenizer.Item iniItem, int startOff, int endOff, ParseDataObjects docData, WordToGoFile wtgF, XmlElementStack stack) {
            this.initialParseItem = iniItem;
            this.paraStartOffset = startOff;
            this.paraEndOffset = endOff;
            this.parseDataObjects = docData;
            this.wtgFile = wtgF;
            this.elementStack = stack;
        }
    }

    private static final class TransGraphic {
        int height;
        String target;
        int tbEndByte;
        int tbStartByte;
        int tbTextFlow;
        int width;

        /**
         * This clears size, target and text flow only; tbStartByte and tbEndByte keep their
         * values.
         */
        void reset() {
            this.height = 0;
            this.width = 0;
            this.target = null;
            this.tbTextFlow = 0;
        }
    }

    private static final class RowProperties {
        int alignment = 0;
        int columnsBefore;
        int preferredWidthBefore;
        TrackedElement trackDelete;
        TrackedElement trackInsert;

        private RowProperties() {
            this.trackDelete = new TrackedElement();
            this.trackInsert = new TrackedElement();
        }

        void reinit() {
            this.alignment = 0;
            this.columnsBefore = 0;
            this.preferredWidthBefore = 0;
            this.trackDelete.zero();
            this.trackInsert.zero();
        }
    }

    private static final class CellProperties {
        int columnSpan;
        int flags;
        int preferredCellWidth;
        int shadeRGB;

        private CellProperties() {
            this.columnSpan = 1;
            // Starts at 0xFFFFFF with a span of 1, the same values reinit sets.
            this.shadeRGB = 16777215;
        }

        void reinit() {
            this.preferredCellWidth = 0;
            this.flags = 0;
            this.columnSpan = 1;
            this.shadeRGB = 16777215;
        }
    }

    /**
     * Reads the text under the current element and appends the decoded characters to textBuffer if
     * one is given. Every kept character adds one to charCount. Decoding errors throw
     * WordToGoException.
     */
    private void parseText(ParaParseParams parseParams, StringBuffer textBuffer) {
        int startNestingLevel = parseParams.initialParseItem.nestingLevel;
        int nonWhiteSpaceCount = 0;
        int trailingWhiteSpaceCount = 0;
        char wChar = 0;
        int attrIndex = parseParams.initialParseItem.getAttrIndex(XML_SPACE);
        boolean doPreserveSpace = attrIndex != -1 && parseParams.initialParseItem.isAttrValue(attrIndex, PRESERVE);
        while (this.mTokenizer.parseItem(this.mParsedItem)) {
            if (parseParams.elementStack != null) {
                parseParams.elementStack.handleParsedItem(this.mParsedItem);
            }
            if (this.mParsedItem.type == 5) {
                byte[] rawText = this.mParsedItem.rawData;
                int rawTextEnd = this.mParsedItem.rawDataPos + this.mParsedItem.rawDataLen;
                int i;
                int len;
                for (i = this.mParsedItem.rawDataPos; i < rawTextEnd; i += len) {
                    byte ch = rawText[i];
                    len = 1;
                    boolean isValidChar = true;
                    if (XmlTokenizer.isXMLWhiteSpace(ch)) {
                        // Leading white space is dropped unless space is preserved; CR is always dropped
                        if (ch != 13 && (doPreserveSpace || nonWhiteSpaceCount > 0)) {
                            // LF always becomes a space. A tab becomes a space unless space is
                            // preserved.
                            if (ch != 10 && (ch != 9 || doPreserveSpace)) {
                                wChar = (char) ch;
                            } else {
                                wChar = ' ';
                            }
                            trailingWhiteSpaceCount++;
                        } else {
                            isValidChar = false;
                        }
                    } else {
                        if (ch == 38) {
                            // len covers the whole entity, e.g. "&amp;" gives len 5, so the loop
                            // steps past it in one go.
                            len = XmlUtils.getEntityLength(rawText, i, rawTextEnd - i);
                            wChar = XmlUtils.resolveEntity(rawText, i, len);
                        } else if ((ch & 0x80) == 0) {
                            wChar = (char) ch;
                        } else {
                            // UTF-8 multi-byte sequence
                            if ((ch & 0x40) == 0) {
                                throw new WordToGoException(-1043);
                            }
                            if ((ch & 0x20) == 0) {
                                // Two-byte UTF-8 takes five bits from the lead byte and six from
                                // the next, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                                wChar = (char) (rawText[i + 1] & 0x3f);
                                wChar = (char) ((ch & 0x1f) << 6 | wChar);
                                len = 2;
                            } else if ((ch & 0x10) == 0) {
                                // Three-byte UTF-8 takes 4 + 6 + 6 bits, e.g. E2 82 AC gives
                                // 0x20AC.
                                wChar = (char) (rawText[i + 2] & 0x3f);
                                wChar = (char) ((rawText[i + 1] & 0x3f) << 6 | wChar);
                                wChar = (char) ((ch & 0xf) << 12 | wChar);
                                len = 3;
                                // Map private-use symbol range 0xF0xx down to 0x00xx
                                if ((0xff00 & wChar) == 61440) {
                                    // For example 0xF0A7 becomes 0x00A7.
                                    wChar = (char) (~0xff00 & wChar);
                                }
                            } else if ((ch & 8) == 0) {
                                // Four-byte sequences are skipped as a whole and replaced by a
                                // single '_', so charCount still grows by one.
                                wChar = '_';
                                len = 4;
                            } else {
                                // Lead bytes with bit 2 also set are rejected; the remaining ones
                                // are taken as five-byte sequences and become '_'.
                                if ((ch & 4) != 0) {
                                    throw new WordToGoException(-1043);
                                }
                                wChar = '_';
                                len = 5;
                            }
                        }
                        trailingWhiteSpaceCount = 0;
                        nonWhiteSpaceCount++;
                    }
                    if (isValidChar) {
                        if (parseParams.elementStack != null) {
                            // The element stack gets each character with its source byte offset
                            // and the number of bytes it used.
                            parseParams.elementStack.handleChar(wChar,
                                    this.mParsedItem.startByte + (i - this.mParsedItem.rawDataPos), len);
                        }
                        if (textBuffer != null) {
                            textBuffer.append(wChar);
                        }
                        parseParams.charCount++;
                    }
                }
                // An entity or multi-byte sequence that runs past the end of this text item leaves
                // i beyond rawTextEnd.
                if (i > rawTextEnd) {
                    throw new WordToGoException(-1043);
                }
                // Without preserved space, white space at the end of this text item is removed
                // from both charCount and the buffer. The count is reset only by a non-white
                // character.
                if (!doPreserveSpace && trailingWhiteSpaceCount > 0) {
                    parseParams.charCount -= trailingWhiteSpaceCount;
                    if (textBuffer != null) {
                        textBuffer.setLength(textBuffer.length() - trailingWhiteSpaceCount);
                    }
                }
                continue;
            }
            // A non-text item at the starting nesting level ends the run, so only text nested
            // inside the start element is read.
            if (this.mParsedItem.nestingLevel == startNestingLevel) {
                break;
            }
        }
    }

    /**
     * Appends one field mark: its offset goes to fieldOffsets, and six bytes (type, variant, int
     * extra) go to fieldData. Type 1 marks 19, which opens a field; type 2 marks 20; type 3 marks
     * 21, which closes one.
     */
    private void addFieldChar(int offset, char ch, ParseDataObjects parseDataObjs) throws EOFException {
        byte type = 0;
        byte variant = 0;
        int fieldExtra = -1;
        switch (ch) {
            case 19:
                type = 1;
                parseDataObjs.fieldNesting++;
                if (this.mParsedItem.isStartOrEmptyElement(W_FLD_CHAR)) {
                    variant = 7;
                } else {
                    String link = null;
                    if (this.mParsedItem.isStartElement(W_FLD_SIMPLE)) {
                        int instrIndex = this.mParsedItem.getAttrIndex(W_INSTR);
                        if (instrIndex != -1) {
                            link = XmlUtils.getAttrValueString(this.mParsedItem, instrIndex);
                            variant = 4;
                        }
                    } else if (this.mParsedItem.isStartElement(W_HYPERLINK)) {
                        int anchorIndex = this.mParsedItem.getAttrIndex(W_ANCHOR);
                        if (anchorIndex != -1) {
                            link = XmlUtils.getAttrValueString(this.mParsedItem, anchorIndex);
                            variant = 5;
                        } else {
                            int idIndex = this.mParsedItem.getAttrIndex(R_ID);
                            if (idIndex != -1) {
                                byte[] relID = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                                link = this.mRelPart.getRelationshipPathById(relID, false);
                                variant = 6;
                            }
                        }
                    }
                    // extra is the index of this link in fieldUrls. The link is added even when
                    // null, so the indices stay in step with the begin marks.
                    fieldExtra = parseDataObjs.fieldUrls.size();
                    parseDataObjs.fieldUrls.addElement(link);
                }
                break;
            case 20:
                type = 2;
                break;
            case 21:
                type = 3;
                // A close while outer fields are still open gets variant 1.
                int count = parseDataObjs.fieldNesting - 1;
                parseDataObjs.fieldNesting = count;
                if (count > 0) {
                    variant = 1;
                }
                break;
            default:
                break;
        }
        parseDataObjs.fieldOffsets.addElement(offset);
        DataBuffer dataBuffer = parseDataObjs.fieldData;
        dataBuffer.writeByte(type);
        dataBuffer.writeByte(variant);
        dataBuffer.writeInt(fieldExtra);
    }

    /**
     * Returns 6 and clears the result unless exactly one image, text box, blip or chart was found.
     * A single image, blip or chart gives 1 and a text box gives 5. Scanning stops at the first
     * item at or above the starting depth.
     */
    private char parsePictObjectDrawing(TransGraphic result) {
        int objCount = 0;
        int objWidth = 0;
        int objHeight = 0;
        String vShapeStyle = null;
        int startDepth = this.mParsedItem.nestingLevel;
        char objType = 6;
        result.reset();
        while (this.mTokenizer.parseItem(this.mParsedItem) && this.mParsedItem.nestingLevel > startDepth) {
            if (this.mParsedItem.isStartElement(V_SHAPE)) {
                int styleIndex = this.mParsedItem.getAttrIndex(STYLE);
                if (styleIndex != -1) {
                    vShapeStyle = XmlUtils.getAttrValueString(this.mParsedItem, styleIndex);
                }
            } else if (this.mParsedItem.isEmptyElement(V_IMAGEDATA)) {
                objCount++;
                if (objCount == 1) {
                    if (vShapeStyle != null) {
                        Hashtable<String, String> shapeStyleHash = parseProperty(vShapeStyle);
                        if (shapeStyleHash.containsKey("width") && shapeStyleHash.containsKey("height")) {
                            result.width = convertToTWIP(shapeStyleHash.get("width"));
                            result.height = convertToTWIP(shapeStyleHash.get("height"));
                        }
                    }
                    objType = 1;
                    int idIndex = this.mParsedItem.getAttrIndex(R_ID);
                    if (idIndex != -1) {
                        byte[] id = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                        String tmp = this.mRelPart.getRelationshipPathById(id, true);
                        result.target = tmp;
                    }
                }
            } else if (this.mParsedItem.isStartElement(V_TEXTBOX)) {
                objCount++;
                if (objCount == 1) {
                    objType = 5;
                }
                int styleIndex2 = this.mParsedItem.getAttrIndex(STYLE);
                if (styleIndex2 >= 0) {
                    String styleValue = XmlUtils.getAttrValueString(this.mParsedItem, styleIndex2);
                    Hashtable<String, String> propertyHash = parseProperty(styleValue);
                    if (propertyHash.containsKey("layout-flow") && !propertyHash.get("layout-flow").equals("horizontal")) {
                        result.tbTextFlow = 1;
                    }
                }
                // This consumes everything through the end of v:textbox. Nested text boxes are
                // skipped, and only the byte range of w:txbxContent is kept.
                while (this.mTokenizer.parseItem(this.mParsedItem)) {
                    if (this.mParsedItem.isStartElement(W_TXBX_CONTENT)) {
                        result.tbStartByte = this.mParsedItem.startByte;
                        result.tbEndByte = this.mTokenizer.skipElement();
                    } else if (this.mParsedItem.isStartElement(V_TEXTBOX)) {
                        this.mTokenizer.skipElement();
                    } else if (this.mParsedItem.isEndElement(V_TEXTBOX)) {
                        break;
                    }
                }
            } else if (this.mParsedItem.isStartOrEmptyElement(A_BLIP)) {
                objCount++;
                if (objCount == 1) {
                    objType = 1;
                    int idIndex2 = this.mParsedItem.getAttrIndex(R_EMBED);
                    if (idIndex2 != -1) {
                        byte[] id2 = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex2);
                        String tmp2 = this.mRelPart.getRelationshipPathById(id2, true);
                        result.target = tmp2;
                    }
                }
            } else if (this.mParsedItem.isEmptyElement(A_EXT)) {
                // Sizes are in EMUs; 635 EMUs make one twip
                int widthIndex = this.mParsedItem.getAttrIndex(CX);
                int heightIndex = this.mParsedItem.getAttrIndex(CY);
                if (widthIndex != -1 && heightIndex != -1) {
                    result.width = XmlUtils.parseIntAttrValue(this.mParsedItem, widthIndex) / 635;
                    result.height = XmlUtils.parseIntAttrValue(this.mParsedItem, heightIndex) / 635;
                }
            } else if (this.mParsedItem.isStartOrEmptyElement(XmlStringConstants.WP_EXTENT)) {
                // The extent is only used by a chart element that follows it.
                objWidth = XmlUtils.parseIntAttrValue(this.mParsedItem, this.mParsedItem.getAttrIndex(CX)) / 635;
                objHeight = XmlUtils.parseIntAttrValue(this.mParsedItem, this.mParsedItem.getAttrIndex(CY)) / 635;
            } else if (this.mParsedItem.isStartOrEmptyElement(XmlChartConstants.CHART_ELEMENT)) {
                int idIndex3 = this.mParsedItem.getAttrIndex(R_ID);
                if (idIndex3 >= 0) {
                    objType = 1;
                    byte[] id3 = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex3);
                    String tmp3 = this.mRelPart.getRelationshipPathById(id3, true);
                    result.target = tmp3;
                    result.width = objWidth;
                    result.height = objHeight;
                    objCount++;
                }
            }
        }
        if (objCount != 1) {
            result.reset();
            return (char) 6;
        }
        return objType;
    }

    /**
     * Splits a style string such as "width:72pt;height:36pt" into {width=72pt, height=36pt}.
     * Segments without ':' are dropped, nothing is trimmed, and a later duplicate key overwrites
     * an earlier one.
     */
    private Hashtable<String, String> parseProperty(String propertyStr) {
        String key = null;
        Hashtable<String, String> hash = new Hashtable<>();
        int prev = 0;
        for (int i = 0; i <= propertyStr.length(); i++) {
            if (i == propertyStr.length() || propertyStr.charAt(i) == ';') {
                if (key != null) {
                    hash.put(key, propertyStr.substring(prev, i));
                    prev = i + 1;
                    key = null;
                }
            } else if (propertyStr.charAt(i) == ':') {
                key = propertyStr.substring(prev, i);
                prev = i + 1;
            }
        }
        return hash;
    }

    /**
     * Handles only "pt" and "in" suffixes; anything else, or a string of two characters or fewer,
     * gives 0. The number is truncated before scaling, so "72pt" gives 1440 but "1.5in" also gives
     * 1440. A non-numeric prefix throws NumberFormatException.
     */
    private int convertToTWIP(String value) {
        int intValue = 0;
        if (value.length() > 2) {
            if (value.charAt(value.length() - 2) == 'p' && value.charAt(value.length() - 1) == 't') {
                float floatValue = Float.parseFloat(value.substring(0, value.length() - 2));
                intValue = ((int) floatValue) * 20;
            } else if (value.charAt(value.length() - 2) == 'i' && value.charAt(value.length() - 1) == 'n') {
                float floatValue2 = Float.parseFloat(value.substring(0, value.length() - 2));
                intValue = ((int) floatValue2) * 1440;
            }
        }
        return intValue;
    }

    private void translateParaFormat(ParaParseParams ppp, TransParaFormat formatChanges, TrackedParaInfo trackingInfo) {
        DataBuffer wtgParaData = ppp.wtgFile.mParaData;
        // Unless bit 256 is set in usedMembers, the working format first starts from the styles
        // part's default paragraph format.
        if ((formatChanges.usedMembers & 256) == 0) {
            this.mStylesPart.getDefaultParaFormat(this.mLocalFinalParaFormat);
        }
        DataUtils.applyParaFormatChain(this.mLocalFinalParaFormat, formatChanges, ppp.wtgFile);
        int formatIndex = DataUtils.addParaFormat(ppp.wtgFile, this.mLocalFinalParaFormat);
        SparseParaFormat paraFormat = ppp.wtgFile.mParaFormats[formatIndex];
        // Each paragraph adds a 12-byte record: flags (short), list level (byte), a pad byte,
        // abstract list index (int), list index (short), and format index (short). Non-list
        // paragraphs leave all of these except the level and the format index as skipped bytes.
        wtgParaData.setLength(wtgParaData.getLength() + 12);
        if (paraFormat.listIndex > 0) {
            int absIndex = this.mNumbersPart.getAbstractListIndex(paraFormat.listIndex);
            int flags = 0;
            int[] absListIndexes = ppp.parseDataObjects.abstractListIndexes.getArray();
            int i = ppp.parseDataObjects.abstractListIndexes.size() - 1;
            // The search runs from the newest entry back; a list is recorded the first time one of
            // its paragraphs appears.
            while (i >= 0 && absListIndexes[i] != absIndex) {
                i--;
            }
            // First paragraph seen for this abstract list
            if (i < 0) {
                flags |= 4;
                ppp.parseDataObjects.abstractListIndexes.addElement(absIndex);
            }
            wtgParaData.writeShort(flags);
            wtgParaData.writeByte(paraFormat.listLevel);
            wtgParaData.skipBytes(1);
            wtgParaData.writeInt(absIndex);
            wtgParaData.writeShort(paraFormat.listIndex);
        } else {
            wtgParaData.skipBytes(2);
            wtgParaData.writeByte(paraFormat.listLevel);
            wtgParaData.skipBytes(7);
        }
        ppp.wtgFile.mParaData.writeShort(formatIndex);
        // The paragraph's offset is its start plus the characters already counted.
        ppp.wtgFile.mParaOffsets.addElement(ppp.paraStartOffset + ppp.charCount);
    }

    private void translateCharFormat(ParaParseParams ppp, int paraStyle, SparseCharFormat formatChanges, TrackedCharFormat trackingInfo) {
        int paraStyleCharIndex = -1;
        // A run is recorded only when the offset differs from the last recorded one, so a second
        // change at the same offset is ignored. mCharOffsets must not be empty.
        if (ppp.paraStartOffset + ppp.charCount != ppp.wtgFile.mCharOffsets.lastElement()) {
            if (paraStyle != -1) {
                // The paragraph style's character format is the base of the chain; -1 means there
                // is none.
                paraStyleCharIndex = ppp.wtgFile.mStyles[paraStyle].charFormatIndex;
            }
            DataUtils.applyCharFormatChain(this.mLocalFinalCharFormat, paraStyleCharIndex, formatChanges, ppp.wtgFile);
            int charFormatIndex = DataUtils.addCharFormat(ppp.wtgFile, this.mLocalFinalCharFormat);
            ppp.wtgFile.mCharData.writeShort(charFormatIndex);
            ppp.wtgFile.mCharOffsets.addElement(ppp.paraStartOffset + ppp.charCount);
        }
    }

    /**
     * specialChar 2, 3 and 4 choose footnotes, endnotes and comments. The point is added at the
     * current offset whether or not w:id is present.
     */
    private void handleReferenceMarker(XmlTokenizer.Item parsedItem, char specialChar, ParaParseParams ppp) throws EOFException {
        Vector refIDs = null;
        PointPlex refPlex = null;
        switch (specialChar) {
            case 2:
                refPlex = ppp.parseDataObjects.footnotesRefPlex;
                refIDs = ppp.parseDataObjects.footnoteIDs;
                break;
            case 3:
                refPlex = ppp.parseDataObjects.endnotesRefPlex;
                refIDs = ppp.parseDataObjects.endnoteIDs;
                break;
            case 4:
                refPlex = ppp.parseDataObjects.commentsRefPlex;
                refIDs = ppp.parseDataObjects.commentIDs;
                break;
            default:
                break;
        }
        refPlex.appendRawData(ppp.paraStartOffset + ppp.charCount, null);
        int idIndex = parsedItem.getAttrIndex(W_ID);
        if (idIndex != -1) {
            if (specialChar == 4) {
                // Comment IDs are also passed to checkMaxCommentId before being stored.
                ppp.parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(parsedItem, idIndex));
            }
            refIDs.addElement(XmlUtils.getAttrValueBytes(parsedItem, idIndex));
        }
    }

    /**
     * Reads up to the end of w:tblPr and returns the last w:tblInd width, or 0 if none appears.
     */
    private int parseTableProperties() {
        int leftColIndent = 0;
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_TBL_IND)) {
                    leftColIndent = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEndElement(W_TBL_PR)) {
                    break;
                }
            } else {
                break;
            }
        }
        return leftColIndent;
    }

    private void parseTableGrid(IntVector tableGrid) {
        // The grid is cleared first, then gets one width per w:gridCol in document order.
        tableGrid.setSize(0);
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_GRID_COL)) {
                    tableGrid.addElement(getTableWidth(this.mParsedItem));
                } else if (this.mParsedItem.isEndElement(W_TBL_GRID)) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void parseRowProperties(RowProperties rowProps) {
        // Reset first so values from the previous row do not carry over.
        rowProps.reinit();
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_JC)) {
                    int valIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (valIndex != -1) {
                        // Only left, center and right map to 0, 1 and 2; any other value leaves
                        // the alignment unchanged.
                        if (this.mParsedItem.isAttrValue(valIndex, LEFT)) {
                            rowProps.alignment = 0;
                        } else if (this.mParsedItem.isAttrValue(valIndex, CENTER)) {
                            rowProps.alignment = 1;
                        } else if (this.mParsedItem.isAttrValue(valIndex, RIGHT)) {
                            rowProps.alignment = 2;
                        }
                    }
                } else if (this.mParsedItem.isEmptyElement(W_GRID_BEFORE)) {
                    int cBeforeIdx = this.mParsedItem.getAttrIndex(W_VAL);
                    if (cBeforeIdx != -1) {
                        rowProps.columnsBefore = XmlUtils.parseIntAttrValue(this.mParsedItem, cBeforeIdx);
                    }
                } else if (this.mParsedItem.isEmptyElement(W_W_BEFORE)) {
                    rowProps.preferredWidthBefore = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEmptyElement(W_DEL)) {
                    WordXmlUtils.parseTrackedElement(this.mParsedItem, rowProps.trackDelete);
                } else if (this.mParsedItem.isEmptyElement(W_INS)) {
                    WordXmlUtils.parseTrackedElement(this.mParsedItem, rowProps.trackInsert);
                } else if (this.mParsedItem.isEndElement(W_TR_PR)) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void parseCellProperties(CellProperties cellProps) {
        cellProps.reinit();
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_TC_W)) {
                    cellProps.preferredCellWidth = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEmptyElement(W_V_MERGE)) {
                    // Flag 1 marks a vertically merged cell, and flag 2 marks the cell that
                    // restarts the merge.
                    cellProps.flags |= 1;
                    int typeIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (typeIndex != -1 && this.mParsedItem.isAttrValue(typeIndex, RESTART)) {
                        cellProps.flags |= 2;
                    }
                } else if (this.mParsedItem.isEmptyElement(W_GRID_SPAN)) {
                    int csIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (csIndex != -1) {
                        cellProps.columnSpan = XmlUtils.parseIntAttrValue(this.mParsedItem, csIndex);
                    }
                } else if (this.mParsedItem.isEmptyElement(W_SHD)) {
                    cellProps.shadeRGB = WordXmlUtils.parseShadeRGB(this.mParsedItem);
                } else if (this.mParsedItem.isEndElement(W_TC_PR)) {
                    break;
                }
            } else {
                break;
            }
        }
        // A missing or zero preferred width falls back to 1440.
        if (cellProps.preferredCellWidth == 0) {
            cellProps.preferredCellWidth = 1440;
        }
    }
}
