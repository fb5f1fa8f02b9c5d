package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Excel2007Model implements
        ExcelModel,
        ExcelConstants,
        XmlStringConstants,
        ZipCallback
{
    private RAFileInputStream mCachedCommentIS;
    private SupportingParts mParts = new SupportingParts();
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    /**
     * -1 means no sheet's comments are cached yet.
     */
    private int mCachedCommentSheetIndex = -1;
    private Vector mDataMovements = new Vector();
    /**
     * Maps a current sheet index to that sheet's original index.
     */
    private IntVector mSheetIndexMap = new IntVector();
    /**
     * Keys are Integer comment indexes; values are CachedComment.
     */
    private Hashtable mCopiedComments = new Hashtable();

    private static final class CachedComment
    {
        String author;
        DataBuffer rawXmlComment = new DataBuffer();
    }

    private static final class SaveData
    {
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;

        SheetToGoFile file;
        int partType = PART_UNKNOWN;
        /**
         * -1 means not set.
         */
        int sheetIndex = -1;
        int chartIndex = -1;
        RAFile partData;
        StatusUpdater statusUpdater;
        int statusPercent;
    }

    /**
     * Forwards every call to the wrapped stream and counts the bytes passed through write.
     * write(int) counts one byte, and the array forms count the array length or len.
     */
    private static final class TrackingOutputStream extends OutputStream
    {
        TrackingOutputStream(OutputStream wrappedStream)
        {
            mStream = wrappedStream;
        }

        int getNumBytesWritten()
        {
            return mNumBytesWritten;
        }

        public void close() throws IOException
        {
            mStream.close();
        }

        public void flush() throws IOException
        {
            mStream.flush();
        }

        public void write(byte[] b) throws IOException
        {
            mStream.write(b);
            mNumBytesWritten += b.length;
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            mStream.write(b, off, len);
            mNumBytesWritten += len;
        }

        public void write(int b) throws IOException
        {
            mStream.write(b);
            ++mNumBytesWritten;
        }

        private OutputStream mStream;
        private int mNumBytesWritten;
    }

    /**
     * Appends ' t="…"' at pos and returns the number of bytes added. The caller must leave enough
     * room in data.
     */
    private int appendCellType(Cell cell, byte[] data, int pos)
    {
        final int origPos = pos;
        data[pos++] = ' ';
        data[pos++] = 't';
        data[pos++] = '=';
        data[pos++] = '\"';
        switch (cell.type)
        {
            // Type 2 gives "s" when there is no formula, meaning a shared string id, and "str"
            // when a formula produced the string. Type 4 gives "e" and type 5 gives "b".
            case 2:
                if (cell.formulaIndex == -1)
                {
                    // A shared string.
                    data[pos++] = 's';
                }
                else
                {
                    // A formula string.
                    data[pos++] = 's';
                    data[pos++] = 't';
                    data[pos++] = 'r';
                }
                break;
            case 4:
                data[pos++] = 'e';
                break;
            case 5:
                data[pos++] = 'b';
                break;
            default:
                // n is the default.
                break;
        }
        data[pos++] = '\"';
        return pos - origPos;
    }

    /**
     * Appends ' s="<formatIndex>"' and returns the number of bytes added.
     */
    private int appendCellFormat(Cell cell, byte[] data, int pos)
    {
        final int origPos = pos;

        data[pos++] = ' ';
        data[pos++] = 's';
        data[pos++] = '=';
        data[pos++] = '\"';
        pos += appendNonNegativeNumber(cell.formatIndex, data, pos);
        data[pos++] = '\"';

        return pos - origPos;
    }

    private int appendSpacePreserveAttr(byte[] data, int pos)
    {
        final int origPos = pos;

        data[pos++] = ' ';
        System.arraycopy(XML_SPACE, 0, data, pos, XML_SPACE.length);
        pos += XML_SPACE.length;
        data[pos++] = '=';
        data[pos++] = '\"';
        System.arraycopy(PRESERVE, 0, data, pos, PRESERVE.length);
        pos += PRESERVE.length;
        data[pos++] = '\"';

        return pos - origPos;
    }

    private int appendCellValue(Cell cell, byte[] data, int pos)
    {
        final int origPos = pos;
        byte[] buffer = null;
        boolean formulaString;

        // The formula string is encoded before the tag is opened so its first and last bytes can
        // decide the xml:space attribute. The same buffer is then written as the value in case 2.
        formulaString = (cell.formulaIndex != -1) && (cell.type == 2);
        if (formulaString)
        {
            // cell.value holds the ID of the formula string, so we need to get the string for it.
            buffer = XmlUtils.encodeStringAsUTF8Bytes(getFormulaString((int)cell.value), false);
        }

        data[pos++] = '<';
        data[pos++] = 'v';

        if (formulaString)
        {
            // Add xml:space="preserve" attribute to the <v> tag to let Excel know we don't want
            // most whitespace removed from this element.
            if ((buffer.length > 0) && ((buffer[0] <= ' ') || (buffer[buffer.length - 1] <= ' ')))
            {
                pos += appendSpacePreserveAttr(data, pos);
            }
        }

        data[pos++] = '>';

        switch (cell.type)
        {
            case 2:
                if (cell.formulaIndex == -1)
                {
                    // Write the string ID to <v>
                    buffer = XmlUtils.itoa((int)cell.value);
                    System.arraycopy(buffer, 0, data, pos, buffer.length);
                    pos += buffer.length;
                }
                else
                {
                    // Write a formula string to <v>
                    System.arraycopy(buffer, 0, data, pos, buffer.length);
                    pos += buffer.length;
                }
                break;
            case 3:
                String numberString;
                // Integral values that fit in an int are written without a fraction: 3.0 gives "3"
                // and 2.5 gives "2.5". Larger values such as 1e10 fail this test, because the cast
                // saturates, and are written by Double.toString as "1.0E10".
                if (cell.value == (int)cell.value)
                {
                    numberString = Integer.toString((int)cell.value);
                }
                else
                {
                    numberString = Double.toString(cell.value);
                }
                System.arraycopy(numberString.getBytes(), 0, data, pos, numberString.length());
                pos += numberString.length();
                break;
            case 4:
                // Only the listed values write error text. Any other value leaves <v></v> empty.
                switch ((int)cell.value)
                {
                    case 0:
                        System.arraycopy(E_NULL, 0, data, pos, E_NULL.length);
                        pos += E_NULL.length;
                        break;
                    case 7:
                        System.arraycopy(E_DIV0, 0, data, pos, E_DIV0.length);
                        pos += E_DIV0.length;
                        break;
                    case 15:
                        System.arraycopy(E_VALUE, 0, data, pos, E_VALUE.length);
                        pos += E_VALUE.length;
                        break;
                    case 23:
                        System.arraycopy(E_REF, 0, data, pos, E_REF.length);
                        pos += E_REF.length;
                        break;
                    case 29:
                        System.arraycopy(E_NAME, 0, data, pos, E_NAME.length);
                        pos += E_NAME.length;
                        break;
                    case 36:
                        System.arraycopy(E_NUM, 0, data, pos, E_NUM.length);
                        pos += E_NUM.length;
                        break;
                    case 42:
                        System.arraycopy(E_NA, 0, data, pos, E_NA.length);
                        pos += E_NA.length;
                        break;
                }
                break;
            case 5:
                // Any nonzero value, including negatives, is written as 1.
                data[pos++] = (byte) ((cell.value == 0.0) ? '0' : '1');
                break;
            default:
                // Other types have no value.
        }
        data[pos++] = '<';
        data[pos++] = '/';
        data[pos++] = 'v';
        data[pos++] = '>';
        return pos - origPos;
    }

    private void writeSheetProtections(OutputStream out, SaveData saveData) throws IOException
    {
        int protections;

        protections = saveData.file.mSheets[saveData.sheetIndex].protectionFlags;
        // A value of exactly 6 writes no element at all; any other value, including 0, writes one.
        // Bits 0x2, 0x4, 0x4000 and 0x8000 work in reverse: a clear bit adds the attribute with 1.
        // The other bits add theirs with 0 when set. For example, 7 (0x1|0x2|0x4) gives sheet="1",
        // objects="1" and scenarios="1".
        if (6 != protections)
        {
            // First insert the <sheetProtection> tag:
            mGenerator.initialize(SHEET_PROTECTION, 4);
            if (0 != (protections & 0x1))
                mGenerator.addOrUpdateAttribute(SHEET, 1);
            if (0 == (protections & 0x2))
                mGenerator.addOrUpdateAttribute(SELECT_LOCKED_CELLS, 1);
            if (0 == (protections & 0x4))
                mGenerator.addOrUpdateAttribute(SELECT_UNLOCKED_CELLS, 1);
            if (0 != (protections & 0x8))
                mGenerator.addOrUpdateAttribute(FORMAT_CELLS, 0);
            if (0 != (protections & 0x10))
                mGenerator.addOrUpdateAttribute(FORMAT_COLUMNS, 0);
            if (0 != (protections & 0x20))
                mGenerator.addOrUpdateAttribute(FORMAT_ROWS, 0);
            if (0 != (protections & 0x40))
                mGenerator.addOrUpdateAttribute(INSERT_COLUMNS, 0);
            if (0 != (protections & 0x80))
                mGenerator.addOrUpdateAttribute(INSERT_ROWS, 0);
            if (0 != (protections & 0x100))
                mGenerator.addOrUpdateAttribute(INSERT_HYPERLINKS, 0);
            if (0 != (protections & 0x200))
                mGenerator.addOrUpdateAttribute(DELETE_COLUMNS, 0);
            if (0 != (protections & 0x400))
                mGenerator.addOrUpdateAttribute(DELETE_ROWS, 0);
            if (0 != (protections & 0x800))
                mGenerator.addOrUpdateAttribute(SORT, 0);
            if (0 != (protections & 0x1000))
                mGenerator.addOrUpdateAttribute(AUTO_FILTER, 0);
            if (0 != (protections & 0x2000))
                mGenerator.addOrUpdateAttribute(PIVOT_TABLES, 0);
            if (0 == (protections & 0x4000))
                mGenerator.addOrUpdateAttribute(OBJECTS, 1);
            if (0 == (protections & 0x8000))
                mGenerator.addOrUpdateAttribute(SCENARIOS, 1);
            // mGeneratorBuffer is shared by every writer, so it is cleared before each use.
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
        }

        // The new element is written first and the original one is skipped afterwards, so the
        // replacement sits where the original was.
        if (mParsedItem.isStartElement(SHEET_PROTECTION))
        {
            // Skip the existing <sheetProtection> element in the original file.
            mTokenizer.skipElement();
        }
    }

    private void writeMergedCells(OutputStream out, SaveData saveData) throws IOException
    {
        int numMergedCells, i;
        CellRange[] mergedCellRanges;

        numMergedCells = saveData.file.mSheets[saveData.sheetIndex].mergedRangeCount;
        mergedCellRanges = saveData.file.mSheets[saveData.sheetIndex].mergedRanges;
        // With no merged ranges nothing is written, but any original mergeCells element is still
        // skipped below, so it is removed.
        if (numMergedCells > 0)
        {
            mGeneratorBuffer.setLength(0);
            // The count attribute is always the number of mergeCell children written after it.
            XmlUtils.insertStartElement(MERGE_CELLS, COUNT, XmlUtils.itoa(numMergedCells),
                                        mGeneratorBuffer, mGeneratorBuffer.getLength());
            for (i = 0; i < numMergedCells; ++i)
            {
                XmlUtils.insertEmptyElement(MERGE_CELL, REF, generateCellArea(mergedCellRanges[i]),
                                            mGeneratorBuffer, mGeneratorBuffer.getLength());
            }
            XmlUtils.insertEndElement(MERGE_CELLS, mGeneratorBuffer, mGeneratorBuffer.getLength());
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
        }

        if (mParsedItem.isStartElement(MERGE_CELLS))
        {
            // Skip the existing <MERGE_CELLS> element in the original file.
            mTokenizer.skipElement();
        }
    }

    private void writeConditionalFormatting(OutputStream out, SaveData saveData) throws IOException
    {
        final int mergeCellRefsAttrIndex = mParsedItem.getAttrIndex(SQREF);
        // Data movements are keyed by the sheet's original index, so the current sheet index is
        // mapped back before ranges are adjusted.
        final int origSheetIndex = mSheetIndexMap.elementAt(saveData.sheetIndex);
        byte[] mergedCellRefs = null;

        if (-1 != mergeCellRefsAttrIndex)
            mergedCellRefs =
                generateAdjustedMultiCellRangeAttr(mParsedItem, mergeCellRefsAttrIndex, origSheetIndex);
        // A null result means no range survived, and the whole element with its rules is dropped.
        if (null != mergedCellRefs)
        {
            // Write this CF element and any <cfRule>s inside it if any of its ranges remain.

            mGenerator.initialize(mParsedItem);
            mGenerator.addOrUpdateAttribute(SQREF, mergedCellRefs);
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
            // Write all tags from the original element until its end tag.
            while (mTokenizer.parseItem(mParsedItem))
            {
                // Each item is written before the end-tag test, so the closing tag of this element
                // is copied too.
                transferCurrentItem(out);
                if (mParsedItem.isEndElement(CONDITIONAL_FORMATTING))
                    break;
            }
        }
        else
        {
            // None of the element's ranges remain. Skip it entirely.
            mTokenizer.skipElement();
        }
    }

    private byte[] generateAdjustedMultiCellRangeAttr(XmlTokenizer.Item parsedItem, int attrIndex, int origSheetIndex)
    {
        final int attrStartPos = parsedItem.attrValuePos[attrIndex];
        final int attrEndPos = attrStartPos + parsedItem.attrValueLen[attrIndex];
        final DataBuffer buffer = new DataBuffer();

        int rangeStartPos, rangeEndPos;
        CellRange range;
        boolean addSpace;

        rangeStartPos = findNonWhiteSpace(parsedItem.rawData, attrStartPos, attrEndPos);
        // The attribute is a space-separated list of ranges. Ranges that do not parse, or for
        // which the adjustment returns false, are dropped. Kept ranges are joined with single
        // spaces, so "A1:B2 C3" keeps that form when both survive.
        while (rangeStartPos < attrEndPos)
        {
            // Parse one cell range, then look for dataMovements that apply to it.
            rangeEndPos = findWhiteSpace(parsedItem.rawData, rangeStartPos, attrEndPos);
            range = parseCellRange(parsedItem.rawData, rangeStartPos, rangeEndPos - rangeStartPos);

            addSpace = (range != null) && ExcelUtils.adjustCellRangeForDataMovements(origSheetIndex, range, mDataMovements);

            rangeStartPos = findNonWhiteSpace(parsedItem.rawData, rangeEndPos, attrEndPos);
            if (addSpace)
            {
                if (buffer.getLength() > 0)
                    buffer.write(' ');
                buffer.write(generateCellArea(range));
            }
        }

        // Returns null rather than an empty array when no range remains.
        return buffer.getLength() > 0 ? buffer.toArray() : null;
    }

    /**
     * Returns the index of the first byte above ' ' in [startPos, endPos), or endPos if there is
     * none.
     */
    private int findNonWhiteSpace(byte[] data, int startPos, int endPos)
    {
        for (int i = startPos; i < endPos; ++i)
            if (data[i] > ' ')
            {
                endPos = i;
                break;
            }
        return endPos;
    }

    /**
     * Returns the index of the first byte at or below ' ' in [startPos, endPos), or endPos if
     * there is none.
     */
    private int findWhiteSpace(byte[] data, int startPos, int endPos)
    {
        for (int i = startPos; i < endPos; ++i)
            if (data[i] <= ' ')
            {
                endPos = i;
                break;
            }
        return endPos;
    }

    private void writeLegacyDrawing(OutputStream out, SaveData saveData) throws IOException
    {
        if (!mParsedItem.isStartOrEmptyElement(SHEET_PROTECTION))
        {
            String vmlDrawingPart = mParts.worksheetVmlDrawingPartNames[saveData.sheetIndex];
            // If the sheet had a VMLDrawing part, add a LegacyDrawing element.
            if (vmlDrawingPart != null)
            {
                byte[] rId = mParts.worksheetRelParts[saveData.sheetIndex].getRelationshipIdByPath(vmlDrawingPart);

                mGeneratorBuffer.setLength(0);
                XmlUtils.insertEmptyElement(LEGACY_DRAWING, R_ID, rId, mGeneratorBuffer, 0);
                out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
            }
        }

        if (mParsedItem.isStartElement(SHEET_PROTECTION))
        {
            // Skip the existing <sheetProtection> element.
            mTokenizer.skipElement();
        }
    }

    private void writeCommentPart(OutputStream out, SaveData saveData) throws IOException
    {
        TrackingOutputStream trackingOut = new TrackingOutputStream(out);
        Vector authors = null;

        // Sheet comments are cached per sheet. The cached stream is re-read from position 0 every
        // time this part is written.
        if (mCachedCommentSheetIndex != saveData.sheetIndex)
        {
            cacheSheetComments(saveData.sheetIndex);
        }

        mCachedCommentIS.setPosition(0);
        mTokenizer.initialize(mCachedCommentIS);
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isStartElement(COMMENTS))
            {
                transferCurrentItem(trackingOut);
                while (mTokenizer.parseItem(mParsedItem))
                {
                    if (mParsedItem.isStartOrEmptyElement(AUTHORS))
                    {
                        // The returned author list is handed to writeCommentList, so the authors
                        // element has to be handled before the comment list in the same pass.
                        authors = writeCommentAuthors(trackingOut, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(COMMENT_LIST))
                    {
                        writeCommentList(trackingOut, saveData, authors);
                    }
                    else if (mParsedItem.type == 2)
                    {
                        transferCurrentElement(trackingOut);
                    }
                    else
                    {
                        transferCurrentItem(trackingOut);
                    }

                    if (mParsedItem.isEndElement(COMMENTS))
                    {
                        break;
                    }
                }
            }
            else if (mParsedItem.type == 2)
            {
                transferCurrentElement(trackingOut);
            }
            else
            {
                transferCurrentItem(trackingOut);
            }
        }
    }

    private Vector writeCommentAuthors(OutputStream out, SaveData saveData) throws IOException
    {
        final Vector authorNames = new Vector();
        final NoteCellRef[] comments = saveData.file.mSheets[saveData.sheetIndex].noteCellRefs;
        final int commentCount = comments.length;
        String name;
        int i, j, commentIdx;
        CachedComment cachedComment;

        // Make sure any authors we'll be writing for comments will be in
        // the authors list (they might not be in the original authors
        // list if we've inserted comments).
        if (mParsedItem.type == 2)
        {
            // Parse the existing authors from the part.
            parseCommentAuthors(authorNames);
        }
        if (!mCopiedComments.isEmpty() || mXLSXFileMap.commentUserNames.length > 0)
        {
            // Get the author for any comments we've inserted, add it as a new
            // author if it's not already in the authorNames list.
            for (i = 0; i < commentCount; ++i)
            {
                name = null;
                // The copied flag is tested before the inserted flag, so an id carrying both
                // counts as copied. The low bits that remain index mXLSXFileMap.commentMap or
                // commentUserNames.
                if (0 != (comments[i].stringId & 0x40000000))
                {
                    // We've copied this comment.
                    commentIdx = (comments[i].stringId & ~0x40000000);
                    // A copied comment whose source is this same sheet adds no name here. Only
                    // comments copied from other sheets take their author from mCopiedComments.
                    if (mXLSXFileMap.commentMap[commentIdx].sheetIndex != saveData.sheetIndex)
                    {
                        cachedComment = (CachedComment)mCopiedComments.get(new Integer(commentIdx));
                        name = cachedComment.author;
                    }
                }
                else if (0 != (comments[i].stringId & 0x20000000))
                {
                    // We've inserted this comment.
                    commentIdx = (comments[i].stringId & ~0x20000000);
                    name = mXLSXFileMap.commentUserNames[commentIdx];
                }
                if (name != null)
                {
                    // A new name is added only if no equal name is already listed. Duplicates
                    // already in the original list stay as they are.
                    for (j = 0; j < authorNames.size(); ++j)
                    {
                        if (name.equals((String) authorNames.elementAt(j)))
                            break;
                    }
                    if (j == authorNames.size())
                        authorNames.addElement(name);
                }
            }
        }

        // Write out all authors names.
        mGeneratorBuffer.setLength(0);
        XmlUtils.insertStartElement(AUTHORS, mGeneratorBuffer, mGeneratorBuffer.getLength());
        for (i = 0; i < authorNames.size(); ++i)
        {
            appendTextString(AUTHOR, (String)authorNames.elementAt(i), mGeneratorBuffer);
        }
        XmlUtils.insertEndElement(AUTHORS, mGeneratorBuffer, mGeneratorBuffer.getLength());
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

        return authorNames;
    }

    private void parseCommentAuthors(Vector authorNames)
    {
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isStartElement(AUTHOR))
            {
                authorNames.addElement(parseTextString(AUTHOR));
            }
            else if (mParsedItem.isEmptyElement(AUTHOR))
            {
                // An empty <author/> entry still takes a slot, as an empty name, so later
                // positions are not shifted.
                authorNames.addElement("");
            }
            else if (mParsedItem.isEndElement(AUTHORS))
            {
                break;
            }
        }
    }

}
