package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.ByteArrayPool;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.PZFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlContentTypesPart;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants,
                XmlStringConstants, ZipCallback {

    private static String CONTENT_TYPES_FILENAME = "[Content_Types].xml";

    private static String TOP_LEVEL_RELATIONSHIP_FILENAME = "_rels/.rels";

    // Models the xlsx format file
    private ZipArchive mZipFile;

    // Parts of the package other than the worksheet data.
    private SupportingParts mParts = new SupportingParts();

    // A tool used to parse and manipulate xml data.
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    // The current parsed data object provided by mTokenizer.
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();

    // This object formats and writes XML tags.
    private XmlGenerator mGenerator = new XmlGenerator();

    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();

    /**
     * Copies the element that mParsedItem currently holds, from its start tag through its matching
     * end tag, straight to out. The nesting count starts at 1 because that start tag has already
     * been read, and the loop stops as soon as the count returns to zero.
     */
    private void transferCurrentElement(OutputStream out) throws IOException {
        // The initial element is at the top of the stack.
        int nestingLevel = 1;

        // Transfer the start element tag.
        transferCurrentItem(out);

        // Loop and copy the inner contents of the element.
        while (nestingLevel > 0 && mTokenizer.parseItem(mParsedItem)) {
            // A start element tag (type 2) increments the nesting level, an
            // end element tag (type 3) decrements it.
            if (mParsedItem.type == 2) {
                nestingLevel++;
            } else if (mParsedItem.type == 3) {
                nestingLevel--;
            }

            // Copy the data to the out stream.
            transferCurrentItem(out);
        }

        // A non-zero level means the tokenizer ran out of items before the matching end tag
        // appeared, so the copied output is truncated and the call fails with -2023.
        if (nestingLevel != 0) {
            throw new SheetToGoException(-2023);
        }
    }

    // Copy the current tokenized item to the given output stream.
    private void transferCurrentItem(OutputStream out) throws IOException {
        out.write(mParsedItem.rawData, mParsedItem.rawDataPos,
                        mParsedItem.rawDataLen);
    }

    private void streamInToOut(InputStream in, OutputStream out)
                    throws IOException {
        // allocate a transport buffer.
        byte[] transferBuffer = ByteArrayPool.getByteArray(65536);

        // copy the contents of the file. keep copying until we reach the end
        // of the file.
        for (int bytesRead = 0; bytesRead != -1;) {
            bytesRead = in.read(transferBuffer);
            if (bytesRead != -1)
                out.write(transferBuffer, 0, bytesRead);
        }

        // clean up.
        ByteArrayPool.releaseByteArray(transferBuffer);

    }

    /**
     * Copies data from a RAFile object directly to an output stream.
     * 
     * @param in RAFile to copy data from
     * @param out output stream to copy data to
     * @param pos start position in RAFile
     * @param len number of bytes to copy
     * @throws IOException
     */
    private void streamFileToOut(RAFile in, OutputStream out, int pos, int len)
                    throws IOException {
        byte[] transferBuffer = ByteArrayPool.getByteArray(65536);
        int endPos = pos + len;
        int bytesRead;
        while (pos < endPos) {
            // Each read asks for at most one buffer's worth or whatever remains, so it never runs
            // past pos + len. For example, pos 100 and len 70000 reads 65536 bytes and then 4464.
            bytesRead = in.read(pos, transferBuffer, 0, Math.min(transferBuffer.length, endPos - pos));
            // A read that yields no bytes before endPos would otherwise loop forever, so a short
            // file is reported as error -2023. When len is 0 nothing is read or written.
            if (bytesRead <= 0) {
                throw new SheetToGoException(-2023);
            }
            out.write(transferBuffer, 0, bytesRead);
            pos += bytesRead;
        }
        ByteArrayPool.releaseByteArray(transferBuffer);
    }

    /**
     * Registers the part name, content type override and workbook relationship before any bytes
     * exist. This needs mParts.workbookPartName, workbookRelPart, contentTypesPart and mZipFile to
     * be set already.
     */
    private InputStream createStylesPart() {
        MemoryFile stylesFile = new MemoryFile();
        int pos = 0;

        mParts.stylesPartName = getUniquePartName(mParts.workbookPartName,
                        "styles.xml");
        writeNewPartMetaData(mParts.stylesPartName, STYLES_PART_CONTENT_TYPE,
                        mParts.workbookRelPart, STYLES_PART_REL_TYPE);

        stylesFile.write(pos, DEFAULT_XML_HEADER, 0, DEFAULT_XML_HEADER.length);
        insertDefaultIntoStylesPart(stylesFile, DEFAULT_XML_HEADER.length + pos);
        return new RAFileInputStream(stylesFile);
    }

    /**
     * Each fragment is written at the previous offset plus the previous fragment's length.
     * Reordering the writes means reordering these sums, and it also changes the order of the
     * elements inside the styles element.
     */
    private void insertDefaultIntoStylesPart(RAFile stylesFile, int pos) {
        stylesFile.write(pos, DEFAULT_STYLES_ELEMENT_START, 0,
                        DEFAULT_STYLES_ELEMENT_START.length);

        int fontPos = pos + DEFAULT_STYLES_ELEMENT_START.length;
        stylesFile.write(fontPos, DEFAULT_FONT_FORMAT, 0,
                        DEFAULT_FONT_FORMAT.length);

        int fillPos = fontPos + DEFAULT_FONT_FORMAT.length;
        stylesFile.write(fillPos, DEFAULT_FILL_FORMAT, 0,
                        DEFAULT_FILL_FORMAT.length);

        int borderPos = fillPos + DEFAULT_FILL_FORMAT.length;
        stylesFile.write(borderPos, DEFAULT_BORDER_FORMAT, 0,
                        DEFAULT_BORDER_FORMAT.length);

        int cellStyleXfPos = borderPos + DEFAULT_BORDER_FORMAT.length;
        stylesFile.write(cellStyleXfPos, DEFAULT_CELL_STYLE_XF, 0,
                        DEFAULT_CELL_STYLE_XF.length);

        int cellXfPos = cellStyleXfPos + DEFAULT_CELL_STYLE_XF.length;
        stylesFile.write(cellXfPos, DEFAULT_CELL_XF, 0, DEFAULT_CELL_XF.length);

        int extraStylesPos = cellXfPos + DEFAULT_CELL_XF.length;
        stylesFile.write(extraStylesPos, DEFAULT_EXTRA_STYLES, 0,
                        DEFAULT_EXTRA_STYLES.length);

        stylesFile.write(extraStylesPos + DEFAULT_EXTRA_STYLES.length,
                        DEFAULT_STYLES_ELEMENT_END, 0,
                        DEFAULT_STYLES_ELEMENT_END.length);
    }

    /**
     * The start element is followed directly by the end element, so the new shared string table
     * holds no strings.
     */
    private InputStream createSstPart() {
        MemoryFile sstFile = new MemoryFile();
        int pos = 0;

        mParts.sstPartName = getUniquePartName(mParts.workbookPartName,
                        "sharedStrings.xml");
        writeNewPartMetaData(mParts.sstPartName, SST_PART_CONTENT_TYPE,
                        mParts.workbookRelPart, SST_PART_REL_TYPE);

        sstFile.write(pos, DEFAULT_XML_HEADER, 0, DEFAULT_XML_HEADER.length);
        pos += DEFAULT_XML_HEADER.length;

        sstFile.write(pos, DEFAULT_SST_ELEMENT_START, 0,
                        DEFAULT_SST_ELEMENT_START.length);
        pos += DEFAULT_SST_ELEMENT_START.length;

        sstFile.write(pos, DEFAULT_SST_ELEMENT_END, 0,
                        DEFAULT_SST_ELEMENT_END.length);

        return new RAFileInputStream(sstFile);
    }

    /**
     * Generate a blank xml worksheet part.
     * 
     * @return an InputStream containing the default worksheet.
     */
    private InputStream createWorksheetPart(boolean makeActive,
                    int defaultTwipRowHeight) {
        // copy in the xml header.
        DataBuffer buffer = new DataBuffer();
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_WORKSHEET_ELEMENT_START);
        buffer.write(DEFAULT_DIMENSION);

        XmlUtils.insertStartElement(SHEET_VIEWS, buffer, buffer.getLength());

        // tabSelected is written only for the active sheet, while workbookViewId is always 0.
        mGenerator.initialize(SHEET_VIEW, 4);
        if (makeActive)
            mGenerator.addOrUpdateAttribute(TAB_SELECTED, 1);
        mGenerator.addOrUpdateAttribute(WORKBOOK_VIEW_ID, 0);
        mGenerator.generateXml(buffer, buffer.getLength());

        XmlUtils.insertEndElement(SHEET_VIEWS, buffer, buffer.getLength());

        // The default row height is passed in twips and converted for the attribute.
        // createDefaultDocument passes 300.
        XmlUtils.insertEmptyElement(SHEET_FORMAT_PR, DEFAULT_ROW_HEIGHT,
                        getPointSizeAttrValue(defaultTwipRowHeight), buffer, buffer.getLength());

        // write an empty sheet data element.
        XmlUtils.insertEmptyElement(SHEET_DATA, buffer, buffer.getLength());

        // write the page margins
        buffer.write(DEFAULT_PAGE_MARGINS);

        // write a closing tag to the worksheet.
        XmlUtils.insertEndElement(WORKSHEET, buffer, buffer.getLength());
        // The stream covers only the used region of the buffer, starting at getArrayStart, not the
        // whole backing array.
        return new ByteArrayInputStream(buffer.getArray(),
                        buffer.getArrayStart(), buffer.getLength());
    }

    private InputStream createCommentsPart() {
        DataBuffer buffer = new DataBuffer();
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_COMMENTS_ELEMENT_START);

        XmlUtils.insertEmptyElement(AUTHORS, buffer, buffer.getLength());
        XmlUtils.insertEmptyElement(COMMENT_LIST, buffer, buffer.getLength());
        XmlUtils.insertEndElement(COMMENTS, buffer, buffer.getLength());

        return new ByteArrayInputStream(buffer.getArray(),
                        buffer.getArrayStart(), buffer.getLength());
    }

    /**
     * Unlike the other generated parts, this part gets no DEFAULT_XML_HEADER. It starts directly
     * with the VML root and ends with the XML end element.
     */
    private InputStream createVmlDrawingPart() {
        DataBuffer buffer = new DataBuffer();
        buffer.write(DEFAULT_VML_XML_ROOT);
        buffer.write(DEFAULT_VML_SHAPE_LAYOUT);
        buffer.write(DEFAULT_VML_COMMENT_SHAPE_TYPE);

        XmlUtils.insertEndElement(XML, buffer, buffer.getLength());

        return new ByteArrayInputStream(buffer.getArray(),
                        buffer.getArrayStart(), buffer.getLength());
    }

    private InputStream createRelationshipPart() {
        DataBuffer buffer = new DataBuffer();
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_RELS_ELEMENT_START);
        XmlUtils.insertEndElement(RELATIONSHIPS, buffer, buffer.getLength());

        return new ByteArrayInputStream(buffer.getArray(),
                        buffer.getArrayStart(), buffer.getLength());
    }

    /** 
     * @return the file name of a part with the given neighbor name, basename,
     *         and file extension that does not already exist. 
     */
    private String getUniquePartName(String neighborName, String nameTemplate) {
        // Builds the name in the neighbor's folder and numbers it before the extension until it is
        // unused. For example, neighbor "xl/workbook.xml" and template "styles.xml" try
        // "xl/styles.xml", then "xl/styles1.xml", then "xl/styles2.xml". With no '/' in the
        // neighbor the prefix is empty, and with no '.' the number goes at the end.
        int cutoff = neighborName.lastIndexOf('/');
        int index = 0;
        String newName = null;
        String fullName = neighborName.substring(0, cutoff + 1) + nameTemplate;
        int extOffset = fullName.lastIndexOf('.');
        if (extOffset == -1)
            extOffset = fullName.length();

        // the new file should not already exist.
        do {
            // keep generating file names for the new part until the new file
            // is unique within the package.
            if (newName == null) {
                newName = fullName;
            } else {
                newName = fullName.substring(0, extOffset)
                                + Integer.toString(++index)
                                + fullName.substring(extOffset);
            }
        } while (mZipFile.getEntry(newName) != null
                        || mParts.contentTypesPart.isOverridden(newName));

        return newName;
    }

    /**
     * Adds the content type override, decoding the type from UTF-8 bytes, and a relationship to
     * partName in relPart. It returns whatever addRelationship returns.
     */
    private byte[] writeNewPartMetaData(String partName, byte[] contentType,
                    XmlRelationshipPart relPart, byte[] relType) {
        mParts.contentTypesPart.addOverride(partName,
                        XmlUtils.getStringFromUTF8Bytes(contentType));
        return relPart.addRelationship(relType, partName, true);
    }

    /** Removes all parts associated to a particular sheet. */
    private void removeSheetZipParts(int sheetIndex) {
        int i;

        if (mParts.worksheetCommentsPartNames[sheetIndex] != null)
            removeZipPart(mParts.worksheetCommentsPartNames[sheetIndex], null);

        if (mParts.worksheetVmlDrawingPartNames[sheetIndex] != null)
            removeZipPart(mParts.worksheetVmlDrawingPartNames[sheetIndex], null);

        if (mParts.worksheetDrawingPartNames[sheetIndex] != null)
            removeZipPart(mParts.worksheetDrawingPartNames[sheetIndex], null);

        if (mParts.worksheetChartPartNames[sheetIndex] != null) {
            for (i = 0; i < mParts.worksheetChartPartNames[sheetIndex].size(); i++)
                removeZipPart((String) mParts.worksheetChartPartNames[sheetIndex].elementAt(i),
                                null);
        }

        if (mParts.worksheetChartUserShapesPartNames[sheetIndex] != null) {
            for (i = 0; i < mParts.worksheetChartUserShapesPartNames[sheetIndex].size(); i++) {
                // A user shapes entry is null where a chart has no such part, so it is skipped.
                String partName = (String) mParts.worksheetChartUserShapesPartNames[sheetIndex].elementAt(i);
                if (partName != null)
                    removeZipPart(partName, null);
            }
        }

        removeZipPart(mParts.worksheetPartNames[sheetIndex],
                        mParts.workbookRelPart);
    }

    /**
     * Records that the given part should be removed from the package, and
     * associated content type entries and relationship entries should also be
     * removed.
     */
    private void removeZipPart(String partName, XmlRelationshipPart relPart) {
        mParts.contentTypesPart.removeOverride(partName);
        if (relPart != null)
            relPart.removeRelationshipByPath(partName);

        mParts.partsToDelete.addElement(partName);

        String existingRelationshipPartName = 
            getExistingRelationshipPartName(partName);
            
        if (existingRelationshipPartName != null) {
            mParts.contentTypesPart.removeOverride(existingRelationshipPartName);
            mParts.partsToDelete.addElement(existingRelationshipPartName);
        }
    }

    /**
     * Create a minimal filepackage for the data model.
     * 
     * @param filepath path  to use for constructing the document.
     */
    private void createDefaultDocument(String filepath) {
        final String DEFAULT_WORKBOOK_PART_NAME = "xl/workbook.xml";
        final String[] DEFAULT_SHEET_RIDS = { "rId1", "rId2", "rId3" };
        final String DEFAULT_WORKBOOK_REL_PART_NAME = "xl/_rels/workbook.xml.rels";
        final String[] DEFAULT_SHEET_PART_NAMES = {"xl/worksheets/sheet1.xml",
                                                   "xl/worksheets/sheet2.xml",
                                                   "xl/worksheets/sheet3.xml"};
        // create the document and populate the contents.
        ZipArchive newFile = new ZipArchive();
        String[] partNames = new String[7];
        InputStream[] streams = new InputStream[7];
        int streamIndex = 0;
        DataBuffer buffer = new DataBuffer();

        // copy in the default content types file.
        partNames[streamIndex] = CONTENT_TYPES_FILENAME;
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_CONTENT_TYPES);
        streams[streamIndex] = new ByteArrayInputStream(buffer.toArray());
        streamIndex++;

        // copy in the relationship part for the root of the package.
        partNames[streamIndex] = TOP_LEVEL_RELATIONSHIP_FILENAME;
        // The one buffer is reused for every part, so it is emptied before each part is written.
        buffer.setLength(0);
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_MAIN_REL_PART);
        streams[streamIndex] = new ByteArrayInputStream(buffer.toArray());
        streamIndex++;

        // copy in the workbook part.
        partNames[streamIndex] = DEFAULT_WORKBOOK_PART_NAME;
        buffer.setLength(0);
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_WORKBOOK_ELEMENT_START);
        buffer.write(DEFAULT_FILE_VERSION);
        buffer.write(DEFAULT_WORKBOOK_PR);
        buffer.write(DEFAULT_BOOK_VIEWS);
        XmlUtils.insertStartElement(SHEETS, buffer, buffer.getLength());

        int i;
        // Sheet i gets sheetId i + 1 and rId i + 1, taken from DEFAULT_SHEET_RIDS.
        for (i = 0; i < 3; i++) {
            mGenerator.initialize(SHEET, 4);
            mGenerator.addOrUpdateAttribute(NAME,
                            XmlUtils.encodeStringAsUTF8Bytes(Locale.defaultSheetNames[i], true));
            mGenerator.addOrUpdateAttribute(SHEET_ID, i + 1);
            mGenerator.addOrUpdateAttribute(R_ID,
                            XmlUtils.encodeStringAsUTF8Bytes(DEFAULT_SHEET_RIDS[i],
                                            true));
            mGenerator.generateXml(buffer, buffer.getLength());
        }

        XmlUtils.insertEndElement(SHEETS, buffer, buffer.getLength());
        XmlUtils.insertEndElement(WORKBOOK, buffer, buffer.getLength());
        streams[streamIndex] = new ByteArrayInputStream(buffer.toArray());
        streamIndex++;

        // copy in the relationship part for the workbook part.
        partNames[streamIndex] = DEFAULT_WORKBOOK_REL_PART_NAME;
        buffer.setLength(0);
        buffer.write(DEFAULT_XML_HEADER);
        buffer.write(DEFAULT_WORKBOOK_REL_PART);
        streams[streamIndex] = new ByteArrayInputStream(buffer.toArray());

        // create the sheets.
        for (i = 0; i < 3; i++) {
            // streamIndex was not advanced after the workbook relationship part, so it is advanced
            // first here. That places the sheets at indexes 4, 5 and 6.
            streamIndex++;
            partNames[streamIndex] = DEFAULT_SHEET_PART_NAMES[i];
            // Only the first sheet is marked as the selected tab. 300 twips is a 15 point default
            // row height at 20 twips per point.
            streams[streamIndex] = createWorksheetPart(i == 0, 300);
        }

        newFile.addFiles(partNames, streams, filepath, null);
        newFile.close();
    }

    /**
     * Assumes 5.25 points per character, which is 105 twips, rounded half up for non-negative
     * input. For example, 8.43 characters gives 885.15 + 0.5, so the result is 885.
     */
    private int charsToTwips(double chars) {
        return (int) (5.25 * chars * 20.0 + 0.5);
    }

    private double twipsToChars(int twips) {
        // The inverse of charsToTwips without rounding, so 885 twips gives about 8.4286
        // characters.
        return (double) twips / 105.0;
    }

    private int pointsToTwips(double points) {
        // Rounds half up for non-negative input. For example, 11.25 points gives 225 + 0.5, so the
        // result is 225.
        return (int) (points * 20.0 + 0.5);
    }
    
    private double twipsToPoints(int twips) {
        return (double)twips / 20.0;
    }

    public int dbgGetNoteCompareMode() {
        return 2;
    }

    public void dbgCompareFileMaps(ExcelModel otherModel) {
        // Throws ClassCastException if otherModel is a different ExcelModel implementation.
        Excel2007Model other = (Excel2007Model)otherModel;
        XLSXFileMap.compareMaps(mXLSXFileMap, other.mXLSXFileMap);
    }

    
    private static final class CachedComment {
        String author;
        DataBuffer rawXmlComment = new DataBuffer();
    }

    private static class LocaleData {
        String trueString;
        String falseString;
        char[][] functionNames;
        String[] errorNames;
        char decimalSeparator;
        char thousandSeparator;
        char argumentSeparator;
    }

    /**
     * Collects the data associated with a part when saving an xlsx file: the
     * part type, its sheet and chart index, and the status updater and
     * percentage used to report progress.
     */
    private static final class SaveData  {
        /**
         * partType holds one of the PART_ constants, with PART_UNKNOWN as 0. A sheetIndex or
         * chartIndex of -1 means the part belongs to no sheet or chart.
         */
        private static final int PART_UNKNOWN = 0;
        SheetToGoFile file;
        RAFile partData;
        int partType;
        int sheetIndex = -1;
        int chartIndex = -1;
        StatusUpdater statusUpdater;
        int statusPercent;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;
    }


    /**
     * Maps a shared formula id of the xlsx document to the index of its
     * formula and whether that formula is supported.
     */
    private static class SharedFormulaMap implements Comparator {

        /** The shared formula id in the xlsx document */
        int id;

        /** The index of the formula. */
        int formulaIndex;

        /** true if the formula at formulaIndex is supported. */
        boolean supported;

        /** Copies the contents of a SharedFormulaMap to another object */
        public void copy(SharedFormulaMap s) {
            id = s.id;
            formulaIndex = s.formulaIndex;
            supported = s.supported;
        }

        /** Compares the integer ids of two SharedFormulaMap objects. */
        public int compare(Object o1, Object o2) {
            return ((SharedFormulaMap) o1).id - ((SharedFormulaMap) o2).id;
        }
    }

    /**
     * This class stores information about the parts and associated metadata
     * of the package that is not document data.
     */
    private static final class SupportingParts {
        /**
         * Models the part with filename [Content_Types].xml, which lists the
         * parts in the package and their type.
         */
        XmlContentTypesPart contentTypesPart;

        /** The file holding the content types part data. */
        MemoryFile contentTypesPartFile;

        /** Models the workbook's relationship part. */
        XmlRelationshipPart workbookRelPart;

        /** The file holding the workbook relationship part data. */
        MemoryFile workbookRelPartFile;

        /** The names of the paths to the worksheet parts. */
        String[] worksheetPartNames;

        /** The sizes of the worksheet parts. */
        int[] worksheetPartSizes;

        /**
         * For each worksheet, a vector of the paths to its chart parts.
         */
        Vector[] worksheetChartPartNames;

        /**
         * For each worksheet, a vector of the paths to the user shapes parts
         * of its charts. An entry is null where a chart has no such part.
         */
        Vector[] worksheetChartUserShapesPartNames;

        /** The names of the worksheet comment parts that the sheets reference. */
        String[] worksheetCommentsPartNames;

        /** The sizes of the comments parts. */
        int[] worksheetCommentPartSizes;

        /**
         * The names of the worksheet vml drawing parts that the sheets
         * reference.
         */
        String[] worksheetVmlDrawingPartNames;

        /** The sizes of the vml drawing parts. */
        int[] worksheetVmlDrawingPartSizes;

        /** The names of the worksheet drawing parts that the sheets reference. */
        String[] worksheetDrawingPartNames;

        /** The names of the workbook level externalLink parts. */
        String[] externalLinkPartNames;

        /** The worksheets' relationship parts. */
        XmlRelationshipPart[] worksheetRelParts;

        /** The files holding the worksheets' relationship part data. */
        MemoryFile[] worksheetRelPartFiles;

        /**
         * The name of the part with the relationship entry for the worksheet
         * part.
         */
        String[] worksheetRelPartNames;

        /** parallel to externalLinkPartNames, the external link relationship parts. */
        XmlRelationshipPart[] externalLinkRelParts;

        /** The files holding the external link relationship part data. */
        MemoryFile[] externalLinkRelPartFiles;

        /**
         * parallel to externalLinkPartNames, the names of the external link
         * relationship parts.
         */
        String[] externalLinkRelPartNames;

        /** The name of the sharedStrings part. */
        String sstPartName;

        /** A pzFile to read and write the sharedStrings part. */
        PZFile sstPartFile;

        /** A pzFile to read and write the styles part. */
        PZFile stylesPartFile;

        /** The name of the styles part. */
        String stylesPartName;

        /** The size of the sst part. */
        int sstPartSize;

        /** The size of the styles part. */
        int stylesPartSize;

        /** The rids of the worksheets in the workbook. */
        Vector worksheetRIds;

        /** The worksheet ids parsed in the workbook part. */
        Vector worksheetIds;

        /** The rIds of the externalLinks in the workbook. */
        Vector externalLinkRIds;

        /** The rIds of the externalBooks in the workbook. */
        Vector externalBookRIds;

        /** The name of the calculation chain part. */
        String calcChainPartName;
        
        /** The names of the parts to remove from the package on save. */
        Vector partsToDelete;
        
        /** The name of the workbook's theme part. */
        String themePartName;
        
        /** The total size of the parts. */
        int totalSize;
        
        /**
         * Only the files and vectors are created here. Every per-sheet and per-link array stays
         * null until it is sized elsewhere.
         */
        SupportingParts() {
            stylesPartFile = new PZFile();
            sstPartFile = new PZFile();
            worksheetRIds = new Vector();
            worksheetIds = new Vector();
            externalLinkRIds = new Vector();
            externalBookRIds = new Vector();            
            partsToDelete = new Vector();
        }
    }

    /**
     * Counts the bytes handed to the wrapped stream. The count is added only after the write
     * returns, so a write that throws is not counted.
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

        /**
         * Overridden so bulk writes reach the wrapped stream in one call rather than through
         * OutputStream's byte-by-byte default.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            mStream.write(b, off, len);
            mNumBytesWritten += len;
        }

        public void write(int b) throws IOException {
            mStream.write(b);
            mNumBytesWritten++;
        }
    }

    private static class XLSXRowInfo {
        
        int row;
        int height;
        int flags;
        int formatIndex;
        
        XLSXRowInfo() {
            init();
        }
        
        /**
         * Resets an instance for reuse. A row and formatIndex of -1 mean none is set, and height
         * returns to 15.
         */
        void init() {
            row = -1;
            height = 15;
            flags = 0;
            formatIndex = -1;
        }
    }
}
