package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.PZFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.ZipEntry;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.glue.Comparator;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.CellParseResult;
import com.quanetro.dxtg.stg.Rect;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.docstogoapp.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads and saves xlsx packages. During a save it acts as the zip callback, writing each part from
 * the SaveData attached to it.
 */
public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
    private static final byte[][] XF_ELEMENT_ORDER = {ALIGNMENT, PROTECTION, EXT_LST};
    private SupportingParts mParts = new SupportingParts();
    private ZipArchive mZipFile;
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    private String mFilePath;
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();
    private StringBuffer[] mDefinedNames = new StringBuffer[0];
    private IntVector mSheetIndexMap = new IntVector();
    private SheetLocation[] mNewCommentMap = new SheetLocation[0];
    private VmlShapeInfo[] mNewVmlShapeMap = new VmlShapeInfo[0];
    private IntVector mNewVmlShapeStartIndexes = new IntVector();
    private Rect[] mNewShapeMap = new Rect[0];
    private IntVector mNewShapeStartIndexes = new IntVector();
    private CellRef mLocalCellRef = new CellRef();
    private CellParseResult mLocalCellParseResult = new CellParseResult();
    private SharedFormulaMap mLocalSharedFormulaMap = new SharedFormulaMap();
    private ThemePart mThemePart = null;
    private Vector mFontMap = null;

    private static class SharedFormulaMap implements Comparator {
        int formulaIndex;
        int id;
        boolean supported;

        public void copy(SharedFormulaMap s) {
            id = s.id;
            formulaIndex = s.formulaIndex;
            supported = s.supported;
        }

        // Orders shared formula entries by their id
        @Override
        public int compare(Object o1, Object o2) {
            // Sorting with this comparator orders entries by ascending id.
            return ((SharedFormulaMap) o1).id - ((SharedFormulaMap) o2).id;
        }
    }

    private int mCachedCommentSheetIndex = -1;
    private PZFile mCachedCommentPart;
    private RAFileInputStream mCachedCommentIS;
    private int mChartFormulaCount;
    private SharedFormulaMap[] mSharedFormulas;
    private static final class SaveData {
        SheetToGoFile file;
        StatusUpdater statusUpdater;

        /**
         * PART_UNKNOWN parts are dispatched by file name, or copied from partData or the archive.
         */
        int partType;
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;

        // Raw data to copy for this part, if any
        RAFile partData;

        /**
         * Stays -1 for parts that belong to no sheet or chart.
         */
        int sheetIndex = -1;
        int chartIndex = -1;

        int statusPercent;
    }

    private static class LocaleData {
        char[][] functionNames;
        String[] errorNames;

        String trueString;
        String falseString;
        char argumentSeparator;
        char decimalSeparator;
        char thousandSeparator;
    }

    private LocaleData mSavedLocaleData = new LocaleData();

    private static String CONTENT_TYPES_FILENAME = "[Content_Types].xml";
    private static String TOP_LEVEL_RELATIONSHIP_FILENAME = "_rels/.rels";

    private static class XLSXRowInfo {
        int row;
        int height;
        int flags;
        int formatIndex;

        XLSXRowInfo() {
            init();
        }

        void init() {
            // row and formatIndex use -1 for unset values. height starts at 15.
            row = -1;
            height = 15;
            flags = 0;
            formatIndex = -1;
        }
    }

    private XLSXRowInfo mCurrRowInfo = new XLSXRowInfo();
    private Vector mDataMovements = new Vector();
    private static final byte[][] BOOK_ELEMENT_ORDER;
    private static final byte[][] SHEET_ELEMENT_ORDER;

    static {

        // Order of the top-level elements in the workbook and worksheet parts

        BOOK_ELEMENT_ORDER = new byte[][]{
                FILE_VERSION, FILE_SHARING, WORKBOOK_PR, WORKBOOK_PROTECTION, BOOK_VIEWS,
                SHEETS, FUNCTION_GROUPS, EXTERNAL_REFERENCES, DEFINED_NAMES, CALC_PR,
                CUSTOM_WORKBOOK_VIEWS, PIVOT_CACHES, SMART_TAG_PR, SMART_TAG_TYPES,
                WEB_PUBLISHING, FILE_RECOVERY_PR, WEB_PUBLISH_OBJECTS, EXT_LST
        };

        SHEET_ELEMENT_ORDER = new byte[][]{
                SHEET_PR, DIMENSION, SHEET_VIEWS, SHEET_FORMAT_PR, COLS,
                SHEET_DATA, SHEET_CALC_PR, SHEET_PROTECTION,
                PROTECTED_RANGES, SCENARIOS, AUTO_FILTER, SORT_STATE,
                DATA_CONSOLIDATE, CUSTOM_SHEET_VIEWS, MERGE_CELLS, PHONETIC_PR,
                CONDITIONAL_FORMATTING, DATA_VALIDATIONS, HYPERLINKS, PRINT_OPTIONS,
                PAGE_MARGINS, PAGE_SETUP, HEADER_FOOTER, ROW_BREAKS, COL_BREAKS,
                CUSTOM_PROPERTIES, CELL_WATCHES, IGNORED_ERRORS, SMART_TAGS,
                DRAWING, LEGACY_DRAWING, LEGACY_DRAWING_H_F, PICTURE, OLE_OBJECTS,
                CONTROLS, WEB_PUBLISH_ITEMS, TABLE_PARTS, EXT_LST
        };
    }

    private Hashtable mCopiedComments = new Hashtable();

    @Override
    public SheetToGoFile createDocument(String filePath, StatusUpdater statusUpdater) {
        // A new document is written as a default file on disk and then opened with no password
        // like any other file.
        try {
            // Create a default document on disk
            createDefaultDocument(filePath);

            // Now just open the default document we created
            return openDocument(filePath, null, statusUpdater);
        } catch (Throwable t) {
            throw new SheetToGoException(t);
        }
    }

    @Override
    public SheetToGoFile openDocument(String filePath, String password, StatusUpdater statusUpdater) {
        try {
            mFilePath = filePath;

            try {
                mZipFile = new ZipArchive();
                mZipFile.open(mFilePath);
            } catch (Throwable t) {
                // A failed open is reported as an unsupported format. The outer catch then wraps
                // this exception again.
                throw new SheetToGoException(R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
            }

            // Make sure it's an Excel file
            checkDocumentRecognition();

            // Translation runs with the English locale. Every exit path, including the catch
            // below, restores the device locale.
            setupEnglishLocale();

            SheetToGoFile stgFile = translateDocument(statusUpdater);

            restoreDeviceLocale();

            // No document was produced, so the temp files won't be used
            if (stgFile == null) {
                cleanupTempFiles();
            }

            return stgFile;
        } catch (Throwable t) {
            // The device locale is restored and temp files are removed whether the failure came
            // from opening, recognition or translation.
            restoreDeviceLocale();
            cleanupTempFiles();

            throw new SheetToGoException(t);
        }
    }

    @Override
    public void saveDocument(SheetToGoFile file, StatusUpdater statusUpdater) {
        saveDocumentAs(mFilePath, file, statusUpdater);
    }

    @Override
    public void saveDocumentAs(String filePath, SheetToGoFile file, StatusUpdater statusUpdater) {
        try {
            int i, sheetCount;
            int soFar = 0;
            // Only the progress range left after the current stage is shared out. A part's share
            // is its size over totalLargePartSize; for example, with 80 percent to fill, a
            // 1000-byte sheet out of 4000 gets 20.
            int percentToFill = 100 - statusUpdater.getNextStageLocation();

            setupEnglishLocale();

            // Write comments we copied over from different sheets
            preserveCommentsCopiedAcrossSheets(file);

            handleSheetMovements();

            // Figure out which parts have been added or removed since the last save
            addAndRemoveCommentParts(file);
            addAndRemoveVmlDrawingParts(file);

            // Upper bound on the number of parts written or deleted
            sheetCount = file.mSheets.length;
            // Upper bound on the slot count: five per worksheet (sheet, rels, comments, VML
            // drawing, drawing), six for the book-level parts (content types, workbook, workbook
            // rels, styles, sst, calcChain), plus deletions. Chart and chart user-shape counts are
            // added below. Slots left unfilled are cleared after the lists are built.
            int totalCount = mParts.worksheetPartNames.length * 5 + 6 + mParts.partsToDelete.size();

            // Size used to spread the progress over the large parts
            int totalLargePartSize = mParts.totalSize - mParts.stylesPartSize;
            for (i = 0; i < sheetCount; ++i) {
                if (mParts.worksheetChartPartNames[i] != null) {
                    totalCount += mParts.worksheetChartPartNames[i].size();
                }
                if (mParts.worksheetChartUserShapesPartNames[i] != null) {
                    totalCount += mParts.worksheetChartUserShapesPartNames[i].size();
                }
            }

            // Create and populate the arrays we will pass to the zip API
            String[] partNames = new String[totalCount];
            ZipCallback[] zipCallbacks = new ZipCallback[totalCount];
            Object[] callbackData = new Object[totalCount];

            for (i = 0; i < totalCount; ++i) {
                // Most parts will just use 'this', so fill the array with that
                zipCallbacks[i] = this;
                SaveData data = new SaveData();
                data.statusUpdater = statusUpdater;
                data.file = file;
                callbackData[i] = data;
            }

            // Write the parts array
            partNames[soFar] = CONTENT_TYPES_FILENAME;
            ((SaveData)(callbackData[soFar++])).partData = mParts.contentTypesPartFile;

            partNames[soFar++] = mParts.workbookPartName;

            if (mParts.workbookRelPartName != null) {
                partNames[soFar] = mParts.workbookRelPartName;
                ((SaveData)(callbackData[soFar++])).partData = mParts.workbookRelPartFile;
            }

            if (mParts.stylesPartName != null) {
                partNames[soFar] = mParts.stylesPartName;
                ((SaveData)(callbackData[soFar++])).statusPercent = (percentToFill * mParts.stylesPartSize / totalLargePartSize);
            }

            if (mParts.sstPartName != null) {
                partNames[soFar] = mParts.sstPartName;
                ((SaveData)(callbackData[soFar++])).statusPercent = (percentToFill * mParts.sstPartSize / totalLargePartSize);
            }

            if (mParts.calcChainPartName != null) {
                // The calcChain part gets no callback
                partNames[soFar] = mParts.calcChainPartName;
                // Like the deletions below, calcChain is passed with a null callback.
                zipCallbacks[soFar++] = null;
            }

            for (i = 0; i < sheetCount; ++i) {
                partNames[soFar] = mParts.worksheetPartNames[i];
                ((SaveData)(callbackData[soFar])).partType = SaveData.PART_SHEET;
                ((SaveData)(callbackData[soFar])).sheetIndex = i;
                ((SaveData)(callbackData[soFar++])).statusPercent = (percentToFill * mParts.worksheetPartSizes[i] / totalLargePartSize);

                if (mParts.worksheetRelPartNames[i] != null) {
                    // The rels part is copied from the prepared temp file held in partData, not
                    // regenerated.
                    partNames[soFar] = mParts.worksheetRelPartNames[i];
                    ((SaveData)(callbackData[soFar])).partData = mParts.worksheetRelPartFiles[i];
                    ((SaveData)(callbackData[soFar++])).sheetIndex = i;
                }

                if (mParts.worksheetCommentsPartNames[i] != null) {
                    partNames[soFar] = mParts.worksheetCommentsPartNames[i];
                    ((SaveData)(callbackData[soFar])).partType = SaveData.PART_SHEET_COMMENTS;
                    ((SaveData)(callbackData[soFar])).sheetIndex = i;
                    ((SaveData)(callbackData[soFar++])).statusPercent =(percentToFill * mParts.worksheetCommentPartSizes[i] / totalLargePartSize);
                }

                if (mParts.worksheetVmlDrawingPartNames[i] != null) {
                    partNames[soFar] = mParts.worksheetVmlDrawingPartNames[i];
                    ((SaveData)(callbackData[soFar])).partType = SaveData.PART_SHEET_VML_DRAWING;
                    ((SaveData)(callbackData[soFar])).sheetIndex = i;
                    ((SaveData)(callbackData[soFar++])).statusPercent =(percentToFill * mParts.worksheetVmlDrawingPartSizes[i] / totalLargePartSize);
                }

                if (mParts.worksheetDrawingPartNames[i] != null) {
                    partNames[soFar] = mParts.worksheetDrawingPartNames[i];
                    ((SaveData)(callbackData[soFar])).partType = SaveData.PART_SHEET_DRAWING;
                    ((SaveData)(callbackData[soFar++])).sheetIndex = i;
                }

                if (mParts.worksheetChartPartNames[i] != null) {
                    for (int j = 0; j < mParts.worksheetChartPartNames[i].size(); ++j) {
                        partNames[soFar] = (String)mParts.worksheetChartPartNames[i].elementAt(j);
                        ((SaveData)(callbackData[soFar])).partType = SaveData.PART_CHART;
                        ((SaveData)(callbackData[soFar])).sheetIndex = i;
                        ((SaveData)(callbackData[soFar++])).chartIndex = j;

                        // The user-shape names are read at the same index as the chart names, so
                        // both vectors must stay the same length. When the name is null, soFar is
                        // not advanced, and the next part overwrites that slot.
                        partNames[soFar] = (String)mParts.worksheetChartUserShapesPartNames[i].elementAt(j);
                        if (partNames[soFar] != null) {
                            ((SaveData)(callbackData[soFar])).partType = SaveData.PART_CHART_USER_SHAPES;
                            ((SaveData)(callbackData[soFar])).sheetIndex = i;
                            ((SaveData)(callbackData[soFar++])).chartIndex = j;
                        }
                    }
                }
            }

            // Now list any parts that need to be deleted
            for (i = 0; i < mParts.partsToDelete.size(); ++i) {
                partNames[soFar] = (String)mParts.partsToDelete.elementAt(i);
                zipCallbacks[soFar++] = null;
            }

            // The delete list is emptied before addFiles runs, because its names are already in
            // partNames.
            mParts.partsToDelete.removeAllElements();

            // Clear the unused trailing slots
            for (i = soFar; i < totalCount; ++i) {
                zipCallbacks[i] = null;
                callbackData[i] = null;
            }

            // Close the start index lists after the last sheet
            mNewVmlShapeStartIndexes.addElement(0);
            mNewShapeStartIndexes.addElement(0);

            mZipFile.addFiles(partNames, zipCallbacks, callbackData, filePath);

            // Update to the new file path
            mFilePath = filePath;

            // Flush other caches
            mCachedCommentSheetIndex = -1;

            mDataMovements.removeAllElements();
            mSheetIndexMap.removeAllElements();
            mCopiedComments.clear();

            // The maps built while this save ran become the current file map. Fresh empty ones are
            // started so that the next save builds its own.
            mXLSXFileMap.commentMap = mNewCommentMap;
            mXLSXFileMap.vmlShapeMap = mNewVmlShapeMap;
            mXLSXFileMap.vmlShapeSheetStartIndexes = mNewVmlShapeStartIndexes;

            mXLSXFileMap.shapeMap = mNewShapeMap;
            mXLSXFileMap.shapeSheetStartIndexes = mNewShapeStartIndexes;

            mNewCommentMap = new SheetLocation[0];
            mNewVmlShapeMap = new VmlShapeInfo[0];
            mNewVmlShapeStartIndexes = new IntVector();

            mNewShapeMap = new Rect[0];
            mNewShapeStartIndexes = new IntVector();
        } catch (Throwable t) {
            restoreDeviceLocale();

            throw new SheetToGoException(t);
        }

        restoreDeviceLocale();
    }

    @Override
    public void writeUncompressedFileData(OutputStream out, String fileName,
                                          Object callbackData)
            throws IOException {
        // Write the new stream based on what we're saving
        SaveData data = (SaveData)callbackData;
        // The workbook is matched by name before partType is checked. Parts with no writer and no
        // partData are copied unchanged from the open archive.
        InputStream in = null; // Don't create a stream unless we have to

        data.statusUpdater.setStageFactor(data.statusPercent);

        if (fileName.equals(mParts.workbookPartName)) {
            writeWorkbookPart(out, data);
        } else if (data.partType == SaveData.PART_SHEET) {
            writeWorksheetPart(out, fileName, data);
        } else if (fileName.equals(mParts.stylesPartName)) {
            writeStylesPart(out, data);
        } else if (fileName.equals(mParts.sstPartName)) {
            writeSstPart(out, data);
        } else if (data.partType == SaveData.PART_SHEET_COMMENTS) {
            writeCommentPart(out, data);
        } else if (data.partType == SaveData.PART_SHEET_VML_DRAWING) {
            writeVmlDrawingPart(out, data);
        } else if (data.partType == SaveData.PART_SHEET_DRAWING) {
            writeDrawingPart(out, data);
        } else if (data.partType == SaveData.PART_CHART) {
            writeChartPart(out, fileName, data);
        } else if (data.partType == SaveData.PART_CHART_USER_SHAPES) {
            writeChartUserShapesPart(out, fileName, data);
        } else if (data.partData != null) {
            in = (InputStream)new RAFileInputStream(data.partData);
        } else {
            in = mZipFile.getFileBytes(fileName);
        }

        if (in != null) {
            streamInToOut(in, out);
            in.close();
        }
    }

    @Override
    public void repointDocument(String filePath) {
        // Reopen the archive at the given path
        mFilePath = filePath;

        mZipFile.close();
        // The archive is reopened so that later reads of unchanged parts come from the new path.
        mZipFile.open(mFilePath);
    }

    @Override
    public void closeDocument() {
        cleanupTempFiles();

        mFilePath = null;
    }

    @Override
    public String getOpenDocumentPath() {
        return mFilePath;
    }

    @Override
    public int getLineEndingPreference() {
        return 2;
    }

    @Override
    public String getString(int stringID) {
        String result;
        // String IDs are routed by their top bits, and the order of the checks matters: bit 31
        // marks a formula result string, bit 30 a comment read from the file, and bit 29 a comment
        // added by the user. Only IDs with none of these bits set are plain shared-string indexes.
        // For example, 0x40000005 reads file comment 5, and 0x20000003 returns commentStrings[3].
        int flag = 0x80000000 & stringID;

        try {
            if (flag != 0) {
                result = getFormulaString(stringID);
            } else if ((0x40000000 & stringID) != 0) {
                // Normal comment string (from file).
                result = getCommentStringFromFile(0xbfffffff & stringID);
            } else if ((0x20000000 & stringID) != 0) {
                // Added comment string (added by user).
                result = mXLSXFileMap.commentStrings[0xdfffffff & stringID];
            } else if (stringID < mXLSXFileMap.sstStringCount) {
                // Normal sst string (from file).
                int stringOffset = mXLSXFileMap.sstStringOffsets.elementAt(stringID);
                // IDs below sstStringCount point into the shared-string part through a byte
                // offset. Higher IDs are user-added strings, counted from sstStringCount upward.
                result = getSSTStringFromFile(stringOffset);
            } else {
                // Added sst string (added by user).
                int addedStringID = stringID - mXLSXFileMap.sstStringCount;
                result = mXLSXFileMap.userAddedStrings[addedStringID];
            }

            return result;
        } catch (Throwable t) {
            throw new SheetToGoException(t);
        }
    }

    /**
     * Gets a formula result string.
     *
     * @param stringID The string ID with the formula string flag set.
     * @return A String from the formula result string array.
     */
    private String getFormulaString(int stringID) {
        // Clearing bit 31 leaves the index into formulaResultStrings.
        int stringIndex = 0x7fffffff & stringID;

        return mXLSXFileMap.formulaResultStrings[stringIndex];
    }

    /**
     * The offset points at an si element in the shared-string part. The tokenizer is restarted
     * there on every call.
     */
    private String getSSTStringFromFile(int stringOffset) {
        mParts.sstPartInputStream.setPosition(stringOffset);
        mTokenizer.initialize(mParts.sstPartInputStream);

        return parseRichTextString(SI);
    }

    private String getCommentStringFromFile(int stringIndex) throws IOException {
        // The comment map gives the sheet and the byte offset of this comment inside that sheet's
        // comment part.
        int sheetIndex = mXLSXFileMap.commentMap[stringIndex].sheetIndex;
        String result = "";

        // Only one sheet's comment part is cached at a time, so switching sheets copies a whole
        // part again.
        if (sheetIndex != mCachedCommentSheetIndex) {
            cacheSheetComments(sheetIndex);
        }

        mCachedCommentIS.setPosition(mXLSXFileMap.commentMap[stringIndex].offset);
        mTokenizer.initialize(mCachedCommentIS);

        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(COMMENT)) {
                // Keep processing
            } else if (mParsedItem.isStartElement(TEXT)) {
                result = parseRichTextString(TEXT);

                break;
            } else if (mParsedItem.isEndElement(COMMENT)) {
                // No text element found in this comment
                break;
            } else if (mParsedItem.type == 2) {
                // Skip element
                mTokenizer.skipElement();
            }
        }

        // The result is an empty string when the comment has no text element.
        return result;
    }

    /**
     * Sets up the comment part cache, and then caches the comments for the
     * specified sheet.
     */
    private void cacheSheetComments(int sheetIndex) throws IOException {
        ZipEntry commentEntry;
        InputStream commentsIS;

        // A sheet that has no comment part yet gets a newly created one, so the cache always holds
        // a comment part.
        commentEntry = mZipFile.getEntry(mParts.worksheetCommentsPartNames[sheetIndex]);

        if (commentEntry != null) {
            commentsIS = mZipFile.getFileBytes(commentEntry);
        } else {
            // Create a new comment stream
            commentsIS = createCommentsPart();
        }

        if (mCachedCommentPart == null) {
            mCachedCommentPart = new PZFile();
            // One temp file is reused for every sheet and emptied with setSize(0) before each
            // copy.
            mCachedCommentPart.open(FileUtils.getDeviceDvzTempRoot() + "cachedComments.pz", true, 65536);
        }
        else {
            // Reset the part
            mCachedCommentPart.setSize(0);
       }

        // Write out the file
        MemUtils.streamToFile(commentsIS, mCachedCommentPart, 0);
        commentsIS.close();

        // Set the comment input stream to use new part data
        mCachedCommentIS = new RAFileInputStream(mCachedCommentPart);

        // After a save, this index is reset to -1 so that comment parts written by that save are
        // read again.
        mCachedCommentSheetIndex = sheetIndex;
    }

    /**
     * Add a new string to the end of the user added string array. First,
     * check to see if there is an exact match already in the array.
     */
    @Override
    public int addString(String str) {
        int id = -1;
        int i;

        // Truncate overly long strings
        if (str.length() >= 32767) {
            str = str.substring(0, 32766);
        }

        // Duplicates are looked for only among user-added strings, after truncation. Two long
        // strings that share their first 32766 characters therefore get the same ID.
        for (i = 0; i < mXLSXFileMap.userAddedStringCount; i++) {
            if (str.equals(mXLSXFileMap.userAddedStrings[i])) {
                // The string already exists in the array.
                id = mXLSXFileMap.sstStringCount + i;
                return id;
            }
        }


        // The string is not in the array. Add it to the end.
        mXLSXFileMap.userAddedStringCount++;


        // Grow the string array if necessary.
        if (mXLSXFileMap.userAddedStringCount > mXLSXFileMap.userAddedStrings.length) {
            mXLSXFileMap.userAddedStrings = STGMemUtils.expandArray(mXLSXFileMap.userAddedStrings);
        }

        // Populate the next slot in the array.
        mXLSXFileMap.userAddedStrings[mXLSXFileMap.userAddedStringCount - 1] = str;
        // For example, with 100 shared strings in the file, the first added string gets ID 100.
        id = (mXLSXFileMap.userAddedStringCount - 1) + mXLSXFileMap.sstStringCount;

        return id;
    }

    /**
     * Add a new comment string to the end of the user added comment string
     * array. First,
     * check to see if there is an exact match already in the array.
     *
     * @param str       The comment string to add
     * @param userName  The user for the comment string
     * @return          The comment string id for the added comment string
     */
    @Override
    public int addCommentString(String str, String userName) {
        int id = -1;
        int i;

        // Truncate overly long strings
        if (str.length() >= 32767) {
            str = str.substring(0, 32766);
        }


        // A comment is reused only when both its text and its user name match. userName must not
        // be null.
        for (i = 0; i < mXLSXFileMap.commentStringCount; i++) {
            if (str.equals(mXLSXFileMap.commentStrings[i])) {
                // The string already exists in the array.
                if (userName.equals(mXLSXFileMap.commentUserNames[i])) {
                    // Comment strings and usernames match, return the same id
                    id = i | 0x20000000;
                    return id;
                }
            }
        }

        // The string is not in the array. Add it to the end.
        mXLSXFileMap.commentStringCount++;


        // Grow the string array if necessary.
        if (mXLSXFileMap.commentStringCount > mXLSXFileMap.commentStrings.length) {
            // Both arrays are grown together so that a comment and its user name stay at the same
            // index.
            mXLSXFileMap.commentStrings = STGMemUtils.expandArray(mXLSXFileMap.commentStrings);
            mXLSXFileMap.commentUserNames = STGMemUtils.expandArray(mXLSXFileMap.commentUserNames);
        }

        // Populate the next slot in the comment and user array.
        mXLSXFileMap.commentStrings[mXLSXFileMap.commentStringCount - 1] = str;
        mXLSXFileMap.commentUserNames[mXLSXFileMap.commentStringCount - 1] = userName;
        // Bit 29 makes getString read the result from commentStrings and not from the shared
        // strings.
        id = (mXLSXFileMap.commentStringCount - 1) | 0x20000000;

        return id;
    }
}
