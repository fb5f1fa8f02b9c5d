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
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.docstogoapp.R;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import com.quanetro.dxtg.common.SeekableZLibStream;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.MassDataMovement;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.XmlContentTypesPart;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.stg.FormulaParser;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.FormulaDataProvider;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.FormulaDisplay;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import java.io.ByteArrayInputStream;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.common.ByteArrayPool;

/**
 * Reads and saves xlsx packages. During a save it acts as the zip callback, writing each part from
 * the SaveData attached to it.
 */
public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
    private static final byte[][] XF_ELEMENT_ORDER = {ALIGNMENT, PROTECTION, EXT_LST};
    private static final byte[] XMLNS_R = {'x', 'm', 'l', 'n', 's', ':', 'r'};
    private static final byte[] R_NAMESPACE = {'h', 't', 't', 'p', ':', '/', '/', 's', 'c', 'h', 'e', 'm', 'a', 's', '.', 'o', 'p', 'e', 'n', 'x', 'm', 'l', 'f', 'o', 'r', 'm', 'a', 't', 's', '.', 'o', 'r', 'g', '/', 'o', 'f', 'f', 'i', 'c', 'e', 'D', 'o', 'c', 'u', 'm', 'e', 'n', 't', '/', '2', '0', '0', '6', '/', 'r', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p', 's'};
    private SupportingParts mParts = new SupportingParts();
    private ZipArchive mZipFile;
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    private String mFilePath;
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();
    private boolean mRootDeclaresR; // the root of the part being written declares xmlns:r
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

        private SaveData() {
            // -1 marks that no sheet or chart index has been set.
            sheetIndex = -1;
            chartIndex = -1;
        }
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
                throw new SheetToGoException(com.quanetro.docstogoapp.R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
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
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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

	/**
	 * Determine the index of a formula result string. If the given stringID
	 * already carries an assigned index, the string is stored at that index.
	 * Otherwise, a new index is generated for it.
	 * 
	 * @param stringID
	 *            -- the stringID provided by the parser
	 * @param str
	 *            -- the string itself
	 * @return int index of the string
	 */
	@Override
	public int addFormulaString(int stringID, String str) {
		// A stringID of -1 or one with the high bit clear has no slot yet, so a new one is
		// allocated. The -1 test is explicit because -1 has the high bit set and would otherwise
		// be taken as an assigned index. For example, with a count of 0 the count becomes 1 and
		// the returned ID is 0x80000000, which is slot 0.
		if (stringID == -1 || (stringID & 0x80000000) == 0) {
			mXLSXFileMap.formulaResultStringCount++;

			if (mXLSXFileMap.formulaResultStringCount > mXLSXFileMap.formulaResultStrings.length) {
				mXLSXFileMap.formulaResultStrings = STGMemUtils
						.expandArray(mXLSXFileMap.formulaResultStrings);
			}

			stringID = (mXLSXFileMap.formulaResultStringCount - 1)
					| 0x80000000;
		}

		// Masking off the high bit gives the array slot, so an assigned ID simply overwrites its
		// earlier string.
		mXLSXFileMap.formulaResultStrings[stringID & 0x7fffffff] = str;
		return stringID;
	}

	/**
	 * Change the locale settings of the number formats.
	 * 
	 * @param numberFormats
	 *            the locale's number formats
	 */
	@Override
	public void changeLocale(char[][] numberFormats) {
		ExcelUtils.changeLocale(numberFormats,
				mXLSXFileMap.assignedIFmtList,
				mXLSXFileMap.fileBasedFormatList);
	}

	/**
	 * Record the insertion of a new sheet, but do not actually insert the
	 * sheet in the zip file.
	 * 
	 * @param insertIndex
	 *            the index of the sheet to be inserted
	 */
	@Override
	public void insertSheet(int insertIndex) {
		// A sheet insert records its index in both position arguments with a count of 1.
		mDataMovements.addElement(new MassDataMovement(0,
				insertIndex, insertIndex, 1));
	}

	/**
	 * Record the deletion of a sheet, but do not actually delete the sheet
	 * from the zip file.
	 * 
	 * @param deleteIndex
	 *            the index of the sheet to be deleted
	 */
	@Override
	public void deleteSheet(int deleteIndex) {
		mDataMovements.addElement(new MassDataMovement(1,
				deleteIndex, deleteIndex, 1));
	}

	/**
	 * Record the insertion of rows, but do not actually make changes to
	 * actual rows in the sheet.
	 * 
	 * @param sheetIndex
	 *            the index of the sheet containing the rows
	 * @param insertIndex
	 *            the index of the first row that will be inserted
	 * @param insertCount
	 *            the number of rows being inserted
	 */
	@Override
	public void insertRows(int sheetIndex, int insertIndex, int insertCount) {
		mDataMovements.addElement(new MassDataMovement(2,
				sheetIndex, insertIndex, insertCount));
	}

	/**
	 * Record the deletion of rows, but do not actually make changes to
	 * actual rows in the sheet.
	 * 
	 * @param sheetIndex the index of the sheet containing the rows
	 * @param deleteIndex the index of the first row that will be deleted
	 * @param deleteCount the number of rows being deleted
	 */
	@Override
	public void deleteRows(int sheetIndex, int deleteIndex, int deleteCount) {
		mDataMovements.addElement(new MassDataMovement(3,
				sheetIndex, deleteIndex, deleteCount));
	}

	/**
	 * Record the insertion of columns into the given sheet.
	 * 
	 * @param sheetIndex
	 *            the sheet to insert columns into
	 * @param insertIndex
	 *            the index of the first column that will be inserted
	 * @param insertCount
	 *            the number of columns being inserted
	 */
	@Override
	public void insertColumns(int sheetIndex, int insertIndex, int insertCount) {
		mDataMovements.addElement(new MassDataMovement(4,
				sheetIndex, insertIndex, insertCount));
	}

	/**
	 * Record the deletion of columns from the given sheet.
	 * 
	 * @param sheetIndex
	 *            the sheet to delete columns from
	 * @param deleteIndex
	 *            the index of the first column that will be deleted
	 * @param deleteCount
	 *            the number of columns being deleted
	 */
	@Override
	public void deleteColumns(int sheetIndex, int deleteIndex, int deleteCount) {
		mDataMovements.addElement(new MassDataMovement(5,
				sheetIndex, deleteIndex, deleteCount));
	}

	private void checkDocumentRecognition() throws IOException {
		byte[][] typeHints = { EXCEL_MAIN_DOCUMENT_TYPE,
				EXCEL_MACRO_DOCUMENT_TYPE, EXCEL_TEMPLATE_DOCUMENT_TYPE,
				EXCEL_MACRO_TEMPLATE_DOCUMENT_TYPE };
		mParts.workbookPartName = XmlUtils.recognizeOffice2007Document(
				mZipFile, typeHints);

		if (mParts.workbookPartName == null) {
			throw new SheetToGoException(com.quanetro.docstogoapp.R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
		}
	}

	/**
	 * Formula names, booleans and separators are global. They are switched to English for parsing,
	 * and the device values are saved so restoreDeviceLocale can put them back.
	 */
	private void setupEnglishLocale() {
		mSavedLocaleData.functionNames = Locale.functionNames;
		mSavedLocaleData.errorNames = Locale.errorNames;
		mSavedLocaleData.trueString = Locale.trueString;
		mSavedLocaleData.falseString = Locale.falseString;
		mSavedLocaleData.decimalSeparator = Locale.decimalSeparator;
		mSavedLocaleData.thousandSeparator = Locale.thousandSeparator;
		mSavedLocaleData.argumentSeparator = Locale.argumentSeparator;

		Locale.functionNames = ENGLISH_FUNCTION_NAMES;
		Locale.errorNames = ENGLISH_ERROR_NAMES;
		Locale.trueString = "TRUE";
		Locale.falseString = "FALSE";
		Locale.decimalSeparator = '.';
		Locale.thousandSeparator = ',';
		Locale.argumentSeparator = ',';
	}

	/**
	 * Only saved values are restored. A null or '\0' means setupEnglishLocale never ran, so the
	 * current Locale is left as it is.
	 */
	private void restoreDeviceLocale() {
		if (mSavedLocaleData.functionNames != null) {
			Locale.functionNames = mSavedLocaleData.functionNames;
		}

		if (mSavedLocaleData.errorNames != null) {
			Locale.errorNames = mSavedLocaleData.errorNames;
		}

		if (mSavedLocaleData.trueString != null) {
			Locale.trueString = mSavedLocaleData.trueString;
		}

		if (mSavedLocaleData.falseString != null) {
			Locale.falseString = mSavedLocaleData.falseString;
		}

		if (mSavedLocaleData.decimalSeparator != '\0') {
			Locale.decimalSeparator = mSavedLocaleData.decimalSeparator;
		}

		if (mSavedLocaleData.thousandSeparator != '\0') {
			Locale.thousandSeparator = mSavedLocaleData.thousandSeparator;
		}

		if (mSavedLocaleData.argumentSeparator != '\0') {
			Locale.argumentSeparator = mSavedLocaleData.argumentSeparator;
		}
	}

	/**
	 * Every error, including OutOfMemoryError, is swallowed so cleanup never throws. Nulling
	 * mZipFile makes a second call do nothing.
	 */
	private void cleanupTempFiles() {
		try {
			if (mZipFile != null) {
				mZipFile.close();
				mZipFile = null;
			}
		} catch (OutOfMemoryError e) {

		} catch (Throwable t) {

		}
	}

	/**
	 * The grid limits and defaults below are static, so they affect every SheetToGoFile created
	 * afterward. Returns null if any step reports a cancel.
	 */
	private SheetToGoFile translateDocument(StatusUpdater statusUpdater)
		throws IOException {
		SheetToGoFile file = new SheetToGoFile();
		NoteCellRef noteCellRef = new NoteCellRef();

		if (FileUtils.isFileReadOnly(mFilePath)) {
			// Flag bit set for a read-only source file.
			file.mProtectionFlags |= 4;
		}

		// XLSX grid limits and row/column defaults
		SheetToGoFile.MAX_COLUMN_COUNT = 16384;
		SheetToGoFile.MAX_ROW_COUNT = 1048576;
		SheetToGoFile.DEFAULT_COLUMN_FORMAT = 0;
		SheetToGoFile.DEFAULT_ROW_FORMAT = -1;
		SheetToGoFile.DEFAULT_COLUMN_FLAGS = 0;
		SheetToGoFile.DEFAULT_ROW_FLAGS = 0;
		RowFormatPlex.setRowFormatMask(-1);

		// create and initialize our default color palette
		ExcelUtils.createDefaultColorPalette(file, 8);

		// Add built-in number formats to the file based format list
		ExcelUtils.addBuiltInNumberFormats(file,
				mXLSXFileMap.assignedIFmtList,
				mXLSXFileMap.fileBasedFormatList);

		// parse the workbook to build our sheet plex and check for book views
		parseWorkbookPart(file);

		// load supporting part names
		loadSupportingPartNames();
		loadLargePartSizes();

		// parse external link parts
		parseExternalLinkParts(file);

		// parse the stored defined names
		parseStoredDefinedNames(file);

		// try to obtain the theme data
		if (mXLSXFileMap.themeColors == null) {
			// themeColors can already be set by the workbook's default theme version. In that case
			// the theme part is not parsed here.
			if (mParts.themePartName == null) {
				createDefaultTheme();
			} else {
				parseThemePart();
			}
		}

		// parse the styles
		boolean cancelled = parseStylesPart(statusUpdater, file);
		if (!cancelled) {
			// parse the shared strings
			cancelled = parseSstPart(statusUpdater);
		}

		// set default height and width for Calibri
		if (file.mFontFamilyCount > 0
				&& file.mFontFamilies[0].name.equals("Calibri")) {
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 300;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;
		} else {
			SheetToGoFile.DEFAULT_ROW_HEIGHT = 255;
			SheetToGoFile.DEFAULT_COLUMN_WIDTH = 960;
		}

		// initialize vml shape part collection sheet start indexes
		mXLSXFileMap.vmlShapeSheetStartIndexes.addElement(Integer.valueOf(0));
		// Sheet 0's shapes start at index 0. Later sheets add their own start indexes while their
		// parts are parsed.
		mXLSXFileMap.shapeSheetStartIndexes.addElement(0);

		// load supporting parts
		for (int i = 0; !cancelled && i < file.mSheets.length; i++) {
			cancelled = parseWorksheetPart(statusUpdater, file, i);

			if (!cancelled) {
				cancelled = parseCommentPart(statusUpdater, file, i);
			}

			Sheet s = file.mSheets[i];
			// sort the note cell references
			if (s.noteCellRefs.length > 0) {
				// Note references are sorted even for a sheet whose parsing was cancelled.
				Arrays.sort(s.noteCellRefs, noteCellRef);
			}

			if (!cancelled) {
				cancelled = parseVmlDrawingPart(statusUpdater, file, i);
			}
		}

		if (cancelled) {
			file = null;
		} else {
			ExcelUtils.mapNumberFormatIndexes(file,
					mXLSXFileMap.assignedIFmtList,
					mXLSXFileMap.fileBasedFormatList);

			// The translated counts are fixed only after all sheets are parsed, once every format
			// is known.
			file.mTransCellFormatCount = file.mCellFormatCount;
			file.mTransFontFormatCount = file.mFontFormatCount;
			mCurrRowInfo.init();

			// update status bar
			statusUpdater.fillStatusBar();
		}

		return file;
	}

	private void parseExternalLinkParts(SheetToGoFile file) {
		for (int i = 0; i < mParts.externalLinkPartNames.length; i++) {
			InputStream stream = mZipFile
					.getFileBytes(mParts.externalLinkPartNames[i]);
			mTokenizer.initialize(stream);

			// Book 0 is the workbook itself, added when the sheets list ends, so external link i
			// maps to book i + 1.
			SupportingBook newBook = file.mSupportingBooks[i + 1];
			newBook.sheetNames = new String[0];

			while (mTokenizer.parseItem(mParsedItem)) {
				if (mParsedItem.isStartElement(EXTERNAL_LINK)) {
					while (mTokenizer.parseItem(mParsedItem)) {
						if (mParsedItem.isStartElement(EXTERNAL_BOOK)) {
							int attrPos = mParsedItem.getAttrIndex(R_ID);
							if (attrPos != -1) {
								newBook.workbookName = FileUtils
										.filterURLEncodedString(mParts.externalLinkRelParts[i]
												.getRelationshipPathById(
														XmlUtils.getAttrValueBytes(
																mParsedItem,
																attrPos),
														false));
							}

							while (mTokenizer.parseItem(mParsedItem)) {
								if (mParsedItem.isStartElement(SHEET_NAMES)) {
									while (mTokenizer.parseItem(mParsedItem)) {
										if (mParsedItem
												.isStartOrEmptyElement(SHEET_NAME)) {
											attrPos = mParsedItem
													.getAttrIndex(VAL);
											if (attrPos != -1) {
												// sheetCount is kept equal to the length of
												// sheetNames. A sheet name without a value is not
												// counted.
												newBook.sheetCount++;

												newBook.sheetNames = (String[]) com.quanetro.dxtg.common.glue.Arrays
														.add(newBook.sheetNames,
																XmlUtils.decodeUTF8BytesIntoString(
																		mParsedItem.rawData,
																		mParsedItem.attrValuePos[attrPos],
																		mParsedItem.attrValueLen[attrPos]),
																true);
											}

											if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
												mTokenizer.skipElement();
											}
										} else if (mParsedItem
												.isEndElement(SHEET_NAMES)) {
											break;
										}

										// Unrecognized start items are skipped whole, so nested
										// content cannot be mistaken for the elements sought.
										if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
											mTokenizer.skipElement();
										}
									}
								} else if (mParsedItem
										.isEndElement(EXTERNAL_BOOK)) {
									break;
								}

								if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
									mTokenizer.skipElement();
								}
							}
						} else if (mParsedItem.isEndElement(EXTERNAL_LINK)) {
							break;
						}

						if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
							mTokenizer.skipElement();
						}
					}
				}
			}
		}
	}

	private void createDefaultTheme() {
		mXLSXFileMap.themeColors = new int[12];
		mXLSXFileMap.themeColors[0] = 0x00ffffff;
		mXLSXFileMap.themeColors[1] = 0x00000000;
		mXLSXFileMap.themeColors[2] = 0x00eeece1;
		mXLSXFileMap.themeColors[3] = 0x001F497D;
		mXLSXFileMap.themeColors[4] = 0x004F81BD;
		mXLSXFileMap.themeColors[5] = 0x00C0504D;
		mXLSXFileMap.themeColors[6] = 0x009BBB59;
		mXLSXFileMap.themeColors[7] = 0x008064A2;
		mXLSXFileMap.themeColors[8] = 0x004BACC6;
		mXLSXFileMap.themeColors[9] = 0x00F79646;
		mXLSXFileMap.themeColors[10] = 0x000000FF;
		mXLSXFileMap.themeColors[11] = 0x00800080;
	}

	/**
	 * This acts only on a 66-entry palette whose first 8 colors equal the next 8. It then drops
	 * the first 8, leaving 58 entries.
	 */
	private void shrinkPalette(SheetToGoFile file) {
		boolean equalColors;
		int currIndex;

		currIndex = 0;
		equalColors = file.mPalette.length == 66;

		while (equalColors) {
			// The loop stops at the first pair that differs, so a single mismatch among indexes
			// 0..7 keeps the full palette.
			equalColors = file.mPalette[currIndex] == file.mPalette[currIndex + 8];

			if (currIndex == 7) {
				break;
			}

			currIndex++;
		}

		if (equalColors) {
			file.mPaletteSize = 58;
			file.mPalette = Arrays.copy(file.mPalette, 8, 58);
		}
	}

	/**
	 * On a shrunk palette, indexes above 7 shift down by 8. Indexes 0..7 still read the first
	 * entries, which match the removed ones. Out-of-range indexes give black.
	 */
	private int getColorFromPalette(SheetToGoFile file, int colorIndex) {
		if (colorIndex > 7 && file.mPaletteSize == 58) {
			colorIndex -= 8;
		}

		if (colorIndex >= 0 && colorIndex < file.mPaletteSize) {
			return file.mPalette[colorIndex];
		}

		return 0x00000000;
	}

	/**
	 * Tints outside -1..1 are first reduced. An odd whole tint gives pure black (negative) or pure
	 * white (positive). Otherwise the nearest even integer is subtracted: 2.5 becomes 0.5, 3.5
	 * becomes -0.5 and -1.5 becomes 0.5. The result carries no alpha byte.
	 */
	private int resolveTint(int argb, double tint) {
		int newArgb = argb;

		if (tint != 0.0) {
			if (tint > 1.0 || tint < -1.0) {
				if (tint == (int) tint && Math.abs(tint) % 2 == 1) {
					newArgb = tint < 0.0 ? 0x00000000 : 0x00ffffff;
					return newArgb;
				}

				int base = Math.abs((int) tint) % 2 == 1 ? (tint < 0.0 ? (int) tint - 1
						: (int) tint + 1)
						: (int) tint;
				tint -= base;
			}

			double faded;
			double r = (argb & 0xff0000) >> 16;
			double g = (argb & 0xff00) >> 8;
			double b = argb & 0xff;

			// A negative tint scales each channel toward 0. A positive tint scales it and then
			// adds the removed share of 255. For channel 128: tint -0.5 gives 64, and tint 0.5
			// gives 64 + 127.5, truncated to 191.
			faded = 1.0 - Math.abs(tint);
			r *= faded;
			g *= faded;
			b *= faded;

			if (tint < 0.0) {
				newArgb = ((int) r << 16 | (int) g << 8 | (int) b);
			} else {
				faded = (1.0 - faded) * 255.0;
				r += faded;
				g += faded;
				b += faded;
				newArgb = ((int) r << 16 | (int) g << 8 | (int) b);
			}
		}

		return newArgb;
	}

	/**
	 * The ThemePart, and the fonts it adds to mFontMap, are loaded only once. The color scheme is
	 * re-tokenized and themeColors reallocated on every call.
	 */
	private void parseThemePart() throws IOException {
		if (mThemePart == null) {
			mThemePart = new ThemePart();

			SeekableZLibStream inputStream = new SeekableZLibStream(mZipFile,
					mParts.themePartName);

			if (mFontMap == null) {
				mFontMap = new Vector();
			}

			mThemePart.load(inputStream, mParts.themePartName, null, null,
					null, null, mFontMap);
		}

		mXLSXFileMap.themeColors = new int[12];
		mTokenizer.initialize(mZipFile.getFileBytes(mParts.themePartName));
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(A_THEME)) {
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartElement(A_THEME_ELEMENTS)) {
						while (mTokenizer.parseItem(mParsedItem)) {
							if (mParsedItem.isStartElement(A_CLR_SCHEME)) {
								int colorIndex = -1;

								while (mTokenizer.parseItem(mParsedItem)) {
									if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
										colorIndex++;
										int mappedIndex;

										// swap the dark/light pairs into theme color order
										if (colorIndex == 3
												|| colorIndex == 1) {
											mappedIndex = colorIndex - 1;
										} else if (colorIndex == 0
												|| colorIndex == 2) {
											mappedIndex = colorIndex + 1;
										} else {
											mappedIndex = colorIndex;
										}

										// Reads the color inside this scheme child. Of the two
										// color forms, the system color uses its last-color value.
										// The loop ends at the child's closing item.
										while (mTokenizer.parseItem(mParsedItem)) {
											if (mParsedItem
													.isStartOrEmptyElement(A_SRGB_CLR)) {
												int attrPos = mParsedItem
														.getAttrIndex(VAL);
												if (attrPos != -1) {
													mXLSXFileMap.themeColors[mappedIndex] = XmlUtils
															.parseHexAttrValue(
																	mParsedItem,
																	attrPos);
												}
											} else if (mParsedItem
													.isStartOrEmptyElement(A_SYS_CLR)) {
												int attrPos = mParsedItem
														.getAttrIndex(LAST_CLR);
												if (attrPos != -1) {
													mXLSXFileMap.themeColors[mappedIndex] = XmlUtils
															.parseHexAttrValue(
																	mParsedItem,
																	attrPos);
												}
											} else if (mParsedItem.type == XmlTokenizer.Item.END_ELEMENT) {
												break;
											}

											if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
												mTokenizer.skipElement();
											}
										}
									} else if (mParsedItem
											.isEndElement(A_CLR_SCHEME)
											&& colorIndex == 11)
										break;
								}
							} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
								mTokenizer.skipElement();
							} else if (mParsedItem
									.isEndElement(A_THEME_ELEMENTS)) {
								break;
							}
						}
					} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					} else if (mParsedItem.isEndElement(A_THEME)) {
						break;
					}
				}
			}
		}
	}

	private void parseWorkbookPart(SheetToGoFile file) throws IOException {
		InputStream stream = mZipFile.getFileBytes(mParts.workbookPartName);

		mTokenizer.initialize(stream);

		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(WORKBOOK)) {
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isStartOrEmptyElement(WORKBOOK_PR)) {
						int attrPos = mParsedItem.getAttrIndex(DATE_1904);
						if (attrPos != -1) {
							file.mUse1904 = XmlUtils
									.parseBooleanAttrValue(mParsedItem,
											attrPos);
						}

						// The workbook may have no theme part, so default colors are set up front.
						if (mParsedItem.getAttrIndex(DEFAULT_THEME_VERSION) != -1) {
							// this file might not have a theme part, we need to
							// create default theme first
							createDefaultTheme();
						}
					} else if (mParsedItem
							.isStartOrEmptyElement(WORKBOOK_PROTECTION)) {
						int attrPos = mParsedItem.getAttrIndex(LOCK_STRUCTURE);
						if (attrPos != -1
								&& XmlUtils.parseBooleanAttrValue(mParsedItem,
										attrPos)) {
							// Flag bit set when the workbook structure is locked.
							file.mProtectionFlags |= 8;
						}
					} else if (mParsedItem.isStartElement(BOOK_VIEWS)) {
						parseBookViews(file);
					} else if (mParsedItem.isStartElement(SHEETS)) {
						parseSheets(file);
					} else if (mParsedItem.isStartElement(EXTERNAL_REFERENCES)) {
						parseExternalReferences(file);
					} else if (mParsedItem.isStartElement(DEFINED_NAMES)) {
						parseDefinedNames(file);
					} else if (mParsedItem.isEndElement(WORKBOOK)) {
						break;
					}

					if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
						mTokenizer.skipElement();
					}
				}
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}

		stream.close();

		// The active tab is read before the sheet count is final, so it is clamped here: a tab
		// past the last sheet falls back to 0.
		if (file.getActiveSheet() >= file.mSheets.length) {
			file.setActiveSheet(0);
		}
	}

	private void parseBookViews(SheetToGoFile file) {
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(WORKBOOK_VIEW)) {
				int activeTabIndex = 0;
				mXLSXFileMap.bookViewCount++;
				int attrPos = mParsedItem.getAttrIndex(ACTIVE_TAB);
				if (attrPos != -1) {
					activeTabIndex = XmlUtils.parseIntAttrValue(mParsedItem,
							attrPos);
				}

				// With several workbook views, the last one read sets the active sheet. Negative
				// tabs become 0.
				file.setActiveSheet((activeTabIndex < 0) ? 0 : activeTabIndex);
			} else if (mParsedItem.isEndElement(BOOK_VIEWS)) {
				break;
			}

			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
	}

	private void parseSheets(SheetToGoFile file) {
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(SHEET)) {
				// Sheets that parseSheetElement rejects are dropped, so sheet indexes follow only
				// the accepted entries.
				Sheet sheet = parseSheetElement(mParsedItem);
				if (sheet != null) {
					file.mSheets = (Sheet[]) com.quanetro.dxtg.common.glue.Arrays
							.add(file.mSheets, sheet, true);
				}
			} else if (mParsedItem.isEndElement(SHEETS)) {
				// now create the initial supporting book array
				SupportingBook newBook = new SupportingBook();

				// The self-referential book counts only accepted sheets. It is created only when
				// the sheets element closes.
				newBook.sheetCount = file.mSheets.length;
				newBook.selfReferential = true;

				file.mSupportingBooks = (SupportingBook[]) com.quanetro.dxtg.common.glue.Arrays
						.add(file.mSupportingBooks, newBook, true);
				file.mSupportingBookCount++;
				break;
			}
		}
	}

	private Sheet parseSheetElement(XmlTokenizer.Item sheetElement) {

		// Parse the sheet name
		Sheet sheet = new Sheet();

		// Get the name
		int attrIndex = sheetElement.getAttrIndex(NAME);
		if (attrIndex == -1) {
			throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
		}
		sheet.sheetName = XmlUtils.decodeUTF8BytesIntoString(sheetElement.rawData, sheetElement.attrValuePos[attrIndex], sheetElement.attrValueLen[attrIndex]);

		// Get the r:id we can use to find the part name
		attrIndex = sheetElement.getAttrIndex(R_ID);
		if (attrIndex == -1) {
			throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
		}
		
		// If the r:id is empty, ignore the sheet
		byte[] rid = XmlUtils.getAttrValueBytes(sheetElement, attrIndex);
		// A sheet with an empty r:id yields null and adds nothing to worksheetRIds or
		// worksheetIds, so those two vectors stay index-aligned.
		if (rid.length == 0) {
			sheet = null;
		}
		
		else {

			mParts.worksheetRIds.addElement(rid);
						
			// See if we have a sheet ID
			attrIndex = sheetElement.getAttrIndex(SHEET_ID);
			if (attrIndex == -1) {
				throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
			}
			mParts.worksheetIds.addElement(XmlUtils.getAttrValueBytes(sheetElement, attrIndex));
	
			// See if it's hidden
			attrIndex = sheetElement.getAttrIndex(STATE);
			if (attrIndex != -1) {
				if (sheetElement.isAttrValue(attrIndex, HIDDEN)) {
					// Bit 1 marks hidden and bit 2 marks very hidden; a state with any other value
					// leaves the flags unchanged.
					sheet.optionFlags |= 1;
				} else if (sheetElement.isAttrValue(attrIndex, VERY_HIDDEN)) {
					sheet.optionFlags |= 2;
				}
			}
		}
		
		return sheet;
	}

	private void parseExternalReferences(SheetToGoFile file) {

		// The loop ends at the externalReferences end tag or at the end of input.
		while (mTokenizer.parseItem(mParsedItem)) {

			// externalReferences/externalReference
			if (mParsedItem.isStartOrEmptyElement(EXTERNAL_REFERENCE)) {

				// Add space for a supporting book
				SupportingBook newBook = new SupportingBook();
				newBook.selfReferential = false;
				// A supporting book and its r:id are appended together, so externalLinkRIds grows
				// in step with the books added here.
				file.mSupportingBooks = (SupportingBook[])Arrays.add(file.mSupportingBooks, newBook, true);
				file.mSupportingBookCount++;
				
				// Store the 'r:id' of the supporting book
				int attrIndex = mParsedItem.getAttrIndex(R_ID);
				if (attrIndex == -1) {
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
				}
				byte[] rid = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
				if (rid.length == 0) {
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
				}
				mParts.externalLinkRIds.addElement(rid);
							
				// Skip to end element
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					mTokenizer.skipElement();
				}
			}

			// End of externalReferences
			else if (mParsedItem.isEndElement(EXTERNAL_REFERENCES)) {
				break;
			}

			// Skip to next element
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}
	}

	private void parseDefinedNames(SheetToGoFile file) {

		XLSXDataProvider dataProvider = new XLSXDataProvider(file, mFilePath);
		
		while (mTokenizer.parseItem(mParsedItem)) {

			// DefinedNames/definedName
			if (mParsedItem.isStartElement(DEFINED_NAME)) {

				DefinedName definedName = new DefinedName();
				mLocalCellParseResult.reset();
				// The formula text always starts with "=" before the element text is appended.
				StringBuffer nameFormula = new StringBuffer("=");

				// Set the engine id, then store it in the XLSX file map
				definedName.engineId = file.mDefinedNameCount;
				mXLSXFileMap.definedNameMap.addElement(definedName.engineId);

				// Function
				int attrIndex = mParsedItem.getAttrIndex(FUNCTION);
				if (attrIndex != -1) {
					if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// FunctionGroupId
				if (mParsedItem.getAttrIndex(FUNCTION_GROUP_ID) != -1) {
					definedName.supported = false;
				}

				// XLM
				attrIndex = mParsedItem.getAttrIndex(XLM);
				if (attrIndex != -1) {
					if (XmlUtils.parseBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// VB procedure
				attrIndex = mParsedItem.getAttrIndex(VB_PROCEDURE);
				if (attrIndex != -1) {
					if (XmlUtils.parseBooleanAttrValue(mParsedItem, attrIndex)) {
						definedName.supported = false;
					}
				}
				
				// Get the localSheetId or externsheetid
				attrIndex = mParsedItem.getAttrIndex(LOCAL_SHEET_ID);
				// With no localSheetId the name is global and gets -1.
				if (attrIndex == -1) {
					
					// Global name
					definedName.externSheetIndex = -1;
				} 
				else {
					int sheetIndex = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
					// localSheetId is mapped to an extern sheet index that covers a single sheet.
					definedName.externSheetIndex = dataProvider.getExternSheetIndex(sheetIndex, sheetIndex, -1);
					if (sheetIndex < 0) {
						throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
					}
				}
				
				// Store the name
				attrIndex = mParsedItem.getAttrIndex(NAME);
				if (attrIndex == -1) {
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
				}
				definedName.name = XmlUtils.decodeUTF8BytesIntoString(mParsedItem.rawData, mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);
				if (definedName.name.length() == 0) {
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
				}

				// Parse the name string
				nameFormula.append(parseTextString(DEFINED_NAME));
				
				// Add the defined name
				mDefinedNames = (StringBuffer[])Arrays.add(mDefinedNames, nameFormula, true);
				file.mDefinedNames = (DefinedName[])Arrays.add(file.mDefinedNames, definedName, true);
				file.mDefinedNameCount++;
			}

			// DefinedNames
			else if (mParsedItem.isEndElement(DEFINED_NAMES)) {
				break;
			}
		}
	}

	private void parseStoredDefinedNames(SheetToGoFile file) {

		int i;
		CellRef dummyRef = new CellRef();
		XLSXDataProvider dataProvider = new XLSXDataProvider(file, mFilePath);
		// Only names present before this loop are parsed; the count is taken once.
		int origNameCount = file.mDefinedNameCount;
		
		for (i = 0; i < origNameCount; i++) {
			
			mLocalCellParseResult.reset();
			DefinedName definedName = file.mDefinedNames[i];
			// Index i names the same defined name in mDefinedNames and file.mDefinedNames, because
			// parseDefinedNames appends to both together. Formulas are parsed only here, after
			// every name has been collected into file.
			if (FormulaParser.parseFormula(dataProvider, mDefinedNames[i], dummyRef, mLocalCellParseResult)) {
				if (!mLocalCellParseResult.supported) {
					definedName.supported = false;
				}
			}
			else {
				definedName.supported = false;
			}
				
			// Assign the formula
			if (mLocalCellParseResult.formulaBytes != null) {
				definedName.formula = mLocalCellParseResult.formulaBytes;
			} else {
				// No formula bytes were produced, so definedName.formula keeps its constructed
				// value and only the index is recorded.
				file.mUnsupportedNameFormulas.addElement(i);
			}
		}
	}

	private void loadSupportingPartNames() throws IOException {
		
		InputStream in;
		int sheetCount = mParts.worksheetRIds.size();
				
		// Workbook part name is required
		if (mParts.workbookPartName == null || mParts.workbookPartName.length() == 0) {
			// Without a workbook part name nothing else can be located, so loading stops with an
			// error.
			throw new SheetToGoException(SheetToGoErrors.CANNOT_LOAD_SUPPORTING_PART_NAMES);
		}
		
		// Worksheets
		mParts.worksheetPartNames = new String[sheetCount];
		mParts.worksheetRelPartNames = new String[sheetCount];
		mParts.worksheetRelPartFiles = new MemoryFile[sheetCount];
		mParts.worksheetRelParts = new XmlRelationshipPart[sheetCount];
		mParts.worksheetCommentsPartNames = new String[sheetCount];
		mParts.worksheetVmlDrawingPartNames = new String[sheetCount];
		mParts.worksheetDrawingPartNames = new String[sheetCount];
		mParts.worksheetChartPartNames = new Vector[sheetCount];
        mParts.worksheetChartUserShapesPartNames = new Vector[sheetCount];
		
		// 
		// Load content types XML (required)
		// 
		
		// Get the content types part
		in = mZipFile.getFileBytes(CONTENT_TYPES_FILENAME);
		mParts.contentTypesPartFile = new MemoryFile();
		
		// Create the content types part
		mParts.contentTypesPart = new XmlContentTypesPart(in, mParts.contentTypesPartFile);
		
		in.close();
		
		// 
		// Load workbook relationships XML
		// 
		
		// Get the workbook relationship part, if available
		mParts.workbookRelPartName = getExistingRelationshipPartName(mParts.workbookPartName);
		if (mParts.workbookRelPartName != null) {
			in = mZipFile.getFileBytes(mParts.workbookRelPartName);
			mParts.workbookRelPartFile = new MemoryFile();
			mParts.workbookRelPart = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.workbookRelPartName), mParts.workbookRelPartFile);
			in.close();
		} 					
		else {
			// Without workbook relationships nothing else can be located
			return;
		}

		// Get the styles part name
		mParts.stylesPartName = getExistingPartNameByType(mParts.workbookRelPart, STYLES_PART_REL_TYPE);
		
		// Get the theme part name
		mParts.themePartName = getExistingPartNameByType(mParts.workbookRelPart, THEMES_PART_REL_TYPE);
		
		// Get the SST part name
		mParts.sstPartName = getExistingPartNameByType(mParts.workbookRelPart, SST_PART_REL_TYPE);
		
		// Get the calc chain part name
		mParts.calcChainPartName = getExistingPartNameByType(mParts.workbookRelPart, CALC_CHAIN_PART_REL_TYPE);

		// 
		// Load sheet related parts
		// 

		// Worksheets
		for (int i =  0; i < sheetCount; i++) {
			
			// Try to get the part
			mParts.worksheetPartNames[i] = mParts.workbookRelPart.getRelationshipPathById((byte[]) mParts.worksheetRIds.elementAt(i), true);

			// Try to get the relationship
			mParts.worksheetRelPartNames[i] = getExistingRelationshipPartName(mParts.worksheetPartNames[i]);

			// Create the relationship part if found
			if (mParts.worksheetRelPartNames[i] != null) {
			
				in = mZipFile.getFileBytes(mParts.worksheetRelPartNames[i]);
				mParts.worksheetRelPartFiles[i] = new MemoryFile();
				mParts.worksheetRelParts[i] = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.worksheetRelPartNames[i]), mParts.worksheetRelPartFiles[i]);
				in.close();
				
				// Try and get the comments part name
				mParts.worksheetCommentsPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(COMMENTS_PART_REL_TYPE, true);
				
				// Try and get the VML part name
				mParts.worksheetVmlDrawingPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(VML_DRAWING_PART_REL_TYPE, true);

				// Try and get the DrawingML part name
				mParts.worksheetDrawingPartNames[i] = mParts.worksheetRelParts[i].getRelationshipPathByType(DRAWING_PART_REL_TYPE, true);
				
			}
			
		}
		
		// External links (may be null if no external link file name)
		int externalLinkCount = mParts.externalLinkRIds.size();
		mParts.externalLinkPartNames = new String[externalLinkCount];
		mParts.externalLinkRelPartNames = new String[externalLinkCount];
		mParts.externalLinkRelPartFiles = new MemoryFile[externalLinkCount];
		mParts.externalLinkRelParts = new XmlRelationshipPart[externalLinkCount];
		for (int i = 0; i < mParts.externalLinkRIds.size(); i++) {

			// Try to get the part
			mParts.externalLinkPartNames[i] = mParts.workbookRelPart.getRelationshipPathById((byte[]) mParts.externalLinkRIds.elementAt(i), true);
			
			// Try to get the relationship
			mParts.externalLinkRelPartNames[i] = getExistingRelationshipPartName(mParts.externalLinkPartNames[i]);
			if (mParts.externalLinkRelPartNames[i] != null) {
				
				in = mZipFile.getFileBytes(mParts.externalLinkRelPartNames[i]);
				mParts.externalLinkRelPartFiles[i] = new MemoryFile();
				mParts.externalLinkRelParts[i] = new XmlRelationshipPart(in, getRelationshipPartBasePath(mParts.externalLinkRelPartNames[i]), mParts.externalLinkRelPartFiles[i]);
				in.close();
				
			}
			
		}

	}

	private String getExistingRelationshipPartName(String docPartName) {
		
		// Get the relationship part name
		String relPartName = null;
		// Returns null when the document part is null or its rels entry is not in the archive.
		if (docPartName != null) {
			relPartName = getRelationshipPartName(docPartName);
			ZipEntry entry = mZipFile.getEntry(relPartName);
			if (entry == null) {
				relPartName = null;
			}
		}

		return relPartName;
	}

	private String getRelationshipPartName(String docPartName) {

		// Worksheets/comments/externalLinks all have same rel naming format:
		// Example: /xl/worksheets/sheet3.xml --> /xl/worksheets/_rels/sheet3.xml.rels
		int namePos = docPartName.lastIndexOf('/') + 1;
		// With no '/' in the name, namePos is 0 and the result is "_rels/<name>.rels".
		return docPartName.substring(0, namePos) + "_rels/" + docPartName.substring(namePos) + ".rels";
	}

	private String getRelationshipPartBasePath(String relPartName) {

		// Worksheets/comments/externalLinks all have same rel naming format so
		// the base path is the folder above "_rels/".
		// Example: /xl/worksheets/_rels/sheet3.xml.rels --> /xl/worksheets/
		int namePos = relPartName.lastIndexOf('/') + 1;
		int basePathLength;
		// "_rels/" is 6 characters, so this guard keeps the substring length from going negative
		// on short names. The code assumes the last folder is "_rels" and does not check it.
		// Example: "/_rels/.rels" gives namePos 7 and base "/".
		if (namePos >= 6) {
			basePathLength = namePos - "_rels/".length();
		} else {
			basePathLength = 0;
		}
		return relPartName.substring(0, basePathLength);
	}

	private String getExistingPartNameByType(XmlRelationshipPart relPart, byte[] type) {

		// Get the part name
		String name = relPart.getRelationshipPathByType(type, true);
		
		// Verify that it exists
		if (name != null) {
			ZipEntry entry = mZipFile.getEntry(name);
			if (entry == null) {
				// A relationship whose target is missing from the archive is removed, so later
				// lookups of this type on relPart find nothing.
				relPart.removeRelationshipByType(type);
				name = null;
			}
		}
		
		return name;
	}

	private void loadLargePartSizes() throws IOException {
		
		ZipEntry entry;
		int totalSize = 0;
		int sheetCount = mParts.worksheetPartNames.length;
		
		// Allocate arrays
		mParts.worksheetPartSizes = new int[sheetCount];
		mParts.worksheetCommentPartSizes = new int[sheetCount];
		mParts.worksheetVmlDrawingPartSizes = new int[sheetCount];
				
		// Get style part file
		if (mParts.stylesPartName != null) {
			entry = mZipFile.getEntry(mParts.stylesPartName);
			mParts.stylesPartSize = entry.getSize();
			// The styles part is counted twice because parseStylesPart reads it twice: once in
			// doStylesFirstPass and once more after the rewind.
			totalSize += mParts.stylesPartSize * 2;
		}
		
		// Get SST part file
		if (mParts.sstPartName != null) {
			entry = mZipFile.getEntry(mParts.sstPartName);
			mParts.sstPartSize = entry.getSize();
			totalSize += mParts.sstPartSize;
		}

		// Get all the worksheet part sizes
		for (int i = 0; i < sheetCount; i++) {
			
			// Get the worksheet part
			entry = mZipFile.getEntry(mParts.worksheetPartNames[i]);
			mParts.worksheetPartSizes[i] = entry.getSize();
			totalSize += mParts.worksheetPartSizes[i];

			// Get the comments part size, if available
			if (mParts.worksheetCommentsPartNames[i] != null) {
				
				// Get the comment part
				entry = mZipFile.getEntry(mParts.worksheetCommentsPartNames[i]);
				mParts.worksheetCommentPartSizes[i] = entry.getSize();
				totalSize += mParts.worksheetCommentPartSizes[i];

				// Get the VML part
				entry = mZipFile.getEntry(mParts.worksheetVmlDrawingPartNames[i]);
				mParts.worksheetVmlDrawingPartSizes[i] = entry.getSize();
				totalSize += mParts.worksheetVmlDrawingPartSizes[i];
			}
		}
		
		// Store total size
		mParts.totalSize = totalSize;
	}

	private boolean parseStylesPart(StatusUpdater statusUpdater, SheetToGoFile file) throws IOException {
	
		// Set the stage weighting
		statusUpdater.setStageFactor(mParts.stylesPartSize*100*2/mParts.totalSize);
		statusUpdater.setStageControlValues(mParts.stylesPartSize*2, 16384);

		// Create the styles part file if not found
		InputStream in;
		if (mParts.stylesPartName == null) {
			in = createStylesPart();
		} else {
			in = mZipFile.getFileBytes(mParts.stylesPartName);
		}

		// Open the styles part memory image
		mParts.stylesPartFile.open(FileUtils.getDeviceDvzTempRoot() + "stylesPart.pz", true, 65536);
	
		// Copy the styles to the memory stream
		MemUtils.streamToFile(in, mParts.stylesPartFile, 0);
		in.close();

		// Initialize the styles part tokenizer
		mParts.stylesPartInputStream = new RAFileInputStream(mParts.stylesPartFile);
		mTokenizer.initialize(mParts.stylesPartInputStream);
		
		// Build the style palette and colors
		boolean cancelled = doStylesFirstPass(statusUpdater, file);
		if (!cancelled) {
	
			// Shrink the palette
			shrinkPalette(file);
	
			// Reinitialize the styles part tokenizer to beginning
			mParts.stylesPartInputStream.setPosition(0);
			mTokenizer.initialize(mParts.stylesPartInputStream);

			// Parse the styles part
			while (mTokenizer.parseItem(mParsedItem)) {

				// Parse number formats
				if (mParsedItem.isStartElement(NUM_FMTS)) {
					parseNumberFormats(file);
				}

				// Parse fonts
				else if (mParsedItem.isStartElement(FONTS)) {
					parseFontFormats(file);
				}
					
				// Parse fills
				else if (mParsedItem.isStartElement(FILLS)) {
					parseFillFormats(file);
				}
				
				// Parse cell formats
				else if (mParsedItem.isStartElement(CELL_XFS)) {
					parseCellXfs(file);
				}
				
				// Skip everything other than style sheet start tag
				else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT && !mParsedItem.isStartElement(STYLE_SHEET)) {
					mTokenizer.skipElement();
				} else {
					continue;
				}
		
				// Update status
				cancelled = statusUpdater.updateStatus(mParsedItem.startByte);
				// Cancellation is checked only after a handled or skipped section, and it is
				// returned to the caller.
				if (cancelled) {
					break;
				}
			}
		}
		
		return cancelled;
	}

    /*
     * Each int[3] holds {start offset, end offset, state} of a styles section:
     * state 1 = section is empty and gets replaced, 0 = section is missing and a
     * default is inserted, -1 = section has entries and is kept.
     */
    private boolean doStylesFirstPass(StatusUpdater statusUpdater, SheetToGoFile file) {
        boolean cancelled = false;
        int [] styleSheet = new int[3], fontFormats = new int[3],
                fillFormats = new int[3], borderFormats = new int[3], cellXFindex = new int[3];

        while (mTokenizer.parseItem(mParsedItem)) {

            if (mParsedItem.isStartElement(STYLE_SHEET)) {

                // Each missing section is inserted right after the last section seen before it, so
                // these offsets start just after the opening stylesheet tag. Each closing tag
                // found later moves the offsets of the sections that follow it, which keeps
                // inserted defaults in schema order: numFmts, fonts, fills, borders, cellStyleXfs,
                // cellXfs.
                cellXFindex[0] = mParsedItem.endByte;
                borderFormats[0] = mParsedItem.endByte;
                fillFormats[0] = mParsedItem.endByte;
                fontFormats[0] = mParsedItem.endByte;

                while (mTokenizer.parseItem(mParsedItem)) {

                    if (mParsedItem.isEndElement(NUM_FMTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.endByte;
                        continue;
                    }

                    if (mParsedItem.isEmptyElement(NUM_FMTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.endByte;
                        continue;
                    }

                    else if (mParsedItem.isStartElement(FONTS)) {

                        // startByte is used rather than endByte so that removing an empty section
                        // takes out its opening tag as well.
                        fontFormats[0] = mParsedItem.startByte;
                        // A section counts as empty until its first child is seen; one child is
                        // enough to keep it.
                        fontFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(FONT)) {
                                fontFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(FONTS)) {
                                fontFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                borderFormats[0] = mParsedItem.endByte;
                                fillFormats[0] = mParsedItem.endByte;
                                // updateStatus reports the byte position and returns true on
                                // cancel. An early return leaves stylesPartFile unedited, because
                                // all edits happen after the loop.
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(FONTS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.endByte;
                        fontFormats[0] = mParsedItem.startByte;
                        fontFormats[1] = mParsedItem.endByte;
                        fontFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isStartElement(FILLS)) {

                        fillFormats[0] = mParsedItem.startByte;
                        fillFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(FILL)) {
                                fillFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(FILLS)) {
                                fillFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                borderFormats[0] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(FILLS)) {

                        borderFormats[0] = mParsedItem.endByte;
                        cellXFindex[0] = mParsedItem.endByte;
                        fillFormats[0] = mParsedItem.startByte;
                        fillFormats[1] = mParsedItem.endByte;
                        fillFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isStartElement(BORDERS)) {

                        borderFormats[0] = mParsedItem.startByte;
                        borderFormats[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(BORDER)) {
                                borderFormats[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(BORDERS)) {
                                borderFormats[1] = mParsedItem.endByte;
                                cellXFindex[0] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;

                    } else if (mParsedItem.isEmptyElement(BORDERS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        borderFormats[0] = mParsedItem.startByte;
                        borderFormats[1] = mParsedItem.endByte;
                        borderFormats[2] = 1;
                        continue;

                    } else if (mParsedItem.isEndElement(CELL_STYLE_XFS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        continue;

                    } else if (mParsedItem.isEmptyElement(CELL_STYLE_XFS)) {

                        cellXFindex[0] = mParsedItem.endByte;
                        continue;

                    } else if (mParsedItem.isStartElement(CELL_XFS)) {

                        cellXFindex[0] = mParsedItem.startByte;
                        cellXFindex[2] = 1;
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(XF)) {
                                cellXFindex[2] = -1;
                                continue;
                            } else if (mParsedItem.isEndElement(CELL_XFS)) {
                                cellXFindex[1] = mParsedItem.endByte;
                                cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
                                if (cancelled)
                                    return cancelled;
                                break;
                            } else {
                                continue;
                            }
                        }
                        continue;
                    } else if (mParsedItem.isEmptyElement(CELL_XFS)) {

                        cellXFindex[0] = mParsedItem.startByte;
                        cellXFindex[1] = mParsedItem.endByte;
                        cellXFindex[2] = 1;
                        continue;
                    } else if (mParsedItem.isStartElement(COLORS)) {

                        // parseColors reads up to the closing colors tag, so the palette is filled
                        // during this pass and the outer loop resumes after that section.
                        parseColors(file);
                        continue;
                    }

                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {

                        mTokenizer.skipElement();
                        continue;
                    } else if (mParsedItem.isEndElement(STYLE_SHEET)) {

                        break;
                    }
                }
                continue;
            } else if (mParsedItem.isEmptyElement(STYLE_SHEET)) {

                styleSheet[0] = mParsedItem.startByte;
                styleSheet[1] = mParsedItem.endByte;
                styleSheet[2] = 1;
                continue;
            }
        }

        if (styleSheet[2] == 1) {

            // An empty stylesheet element is cut out and a full default is put in its place, so no
            // per-section edits are needed.
            mParts.stylesPartFile.remove(styleSheet[0], styleSheet[1] - styleSheet[0]);
            insertDefaultIntoStylesPart(mParts.stylesPartFile, styleSheet[0]);

        } else {
            // fontFormats[0] is set when the stylesheet start tag is read, so 0 here is taken to
            // mean no stylesheet element was found. After the loop, mParsedItem still holds the
            // last item of the part, so the whole default goes after it.
            if (styleSheet[2] == 0 && fontFormats[0] == 0) {
                insertDefaultIntoStylesPart(mParts.stylesPartFile, mParsedItem.endByte);
            } else {
                // The edits run from the back of the part to the front (cellXfs, borders, fills,
                // fonts), because each start offset is at or after the ones of the sections before
                // it; editing the later section first keeps the earlier offsets valid. State 0
                // only inserts a default, state 1 first removes the empty section, and -1 leaves
                // it alone.
                if (cellXFindex[2] >= 0) {

                    if (cellXFindex[2] == 1)
                        mParts.stylesPartFile.remove(cellXFindex[0], cellXFindex[1]
                                - cellXFindex[0]);
                    mParts.stylesPartFile.insert(cellXFindex[0], DEFAULT_CELL_XF, 0,
                            DEFAULT_CELL_XF.length);
                }
                if (borderFormats[2] >= 0) {

                    if (borderFormats[2] == 1)
                        mParts.stylesPartFile.remove(borderFormats[0], borderFormats[1]
                                - borderFormats[0]);
                    mParts.stylesPartFile.insert(borderFormats[0], DEFAULT_BORDER_FORMAT, 0,
                            DEFAULT_BORDER_FORMAT.length);
                }
                if (fillFormats[2] >= 0) {

                    if (fillFormats[2] == 1)
                        mParts.stylesPartFile.remove(fillFormats[0], fillFormats[1]
                                - fillFormats[0]);
                    mParts.stylesPartFile.insert(fillFormats[0], DEFAULT_FILL_FORMAT, 0,
                            DEFAULT_FILL_FORMAT.length);
                }
                if (fontFormats[2] >= 0) {

                    if (fontFormats[2] == 1)
                        mParts.stylesPartFile.remove(fontFormats[0],
                                fontFormats[1] - fontFormats[0]);
                    mParts.stylesPartFile.insert(fontFormats[0], DEFAULT_FONT_FORMAT, 0,
                            DEFAULT_FONT_FORMAT.length);
                }
            }

        }

        return cancelled;
    }

    /**
     * Does nothing unless the current item is the colors start tag. It leaves the tokenizer at the
     * closing colors tag or at the item that ended the indexed list.
     */
    private void parseColors(SheetToGoFile file) {
        if (mParsedItem.isStartElement(COLORS)) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.isStartElement(INDEXED_COLORS)) {
                    int index = 0;
                    while (mTokenizer.parseItem(mParsedItem)) {
                        if (mParsedItem.isStartOrEmptyElement(RGB_COLOR)) {
                            int attr = mParsedItem.getAttrIndex(RGB);
                            // Entries past the end of the palette are read but not stored. A color
                            // with no rgb attribute still uses up an index, stored as 0, so later
                            // entries keep their positions.
                            if (index < file.mPalette.length) {
                                if (attr != -1) {
                                    // The mask drops the top byte of the ARGB value, so FF1F4E79
                                    // is stored as 0x1F4E79.
                                    file.mPalette[index++] = XmlUtils
                                            .parseHexAttrValue(mParsedItem, attr) & 0xFFFFFF;
                                } else {
                                    file.mPalette[index++] = 0;
                                }
                            }
                            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                mTokenizer.skipElement();
                            }
                        } else if (mParsedItem.isEndElement(INDEXED_COLORS) || index >= 64) {
                            break;
                        }
                    } // end loop to parse colors
                } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                    mTokenizer.skipElement();
                } else if (mParsedItem.isEndElement(COLORS)) {
                    break;
                }
            }
        }
    }

    /**
     * Adds one fillShades entry for each fill start tag, in document order. Each entry starts as
     * white (0xFFFFFF) and keeps that value when the pattern is missing or none.
     */
    private void parseFillFormats(SheetToGoFile file) {
        byte [] color = null;

        if (mParsedItem.isStartElement(FILLS)) {

            while (mTokenizer.parseItem(mParsedItem)) {

                if (mParsedItem.isStartElement(FILL)) {

                    mXLSXFileMap.fillRecCount++;

                    if (mXLSXFileMap.fillShades.length < mXLSXFileMap.fillRecCount)
                        mXLSXFileMap.fillShades = STGMemUtils
                                .expandArray(mXLSXFileMap.fillShades);
                    mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0xFFFFFF;

                    while (mTokenizer.parseItem(mParsedItem)) {

                        if (mParsedItem.isStartOrEmptyElement(PATTERN_FILL)) {

                            int i = mParsedItem.getAttrIndex(PATTERN_TYPE);
                            if (i != -1 && !mParsedItem.isAttrValue(i, NONE)) {
                                // A solid fill shows its foreground color; any other pattern is
                                // shaded with its background color.
                                if (mParsedItem.isAttrValue(i, SOLID)) {
                                    color = FG_COLOR;
                                } else {
                                    color = BG_COLOR;
                                }

                                if (color == null)
                                    continue;

                                if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
                                    while (mTokenizer.parseItem(mParsedItem)) {
                                        if (mParsedItem.isStartOrEmptyElement(color)) {
                                            mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = parseAttributesForColor(file);
                                            break;
                                        }

                                        else if (mParsedItem.isEndElement(PATTERN_FILL)) {
                                            // When the pattern has no color child, a solid fill is
                                            // stored as black (0x0) and other patterns as white.
                                            if (color == FG_COLOR)
                                                mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0x0;
                                            else
                                                mXLSXFileMap.fillShades[mXLSXFileMap.fillRecCount - 1] = 0xFFFFFF;
                                            break;
                                        } else {
                                            continue;
                                        }
                                    }
                                }
                                // Only the first patternFill of a fill is read; the outer loop
                                // then scans ahead to the next fill.
                                break;
                            }
                            break;
                        } else if (mParsedItem.isEndElement(FILL)) {
                            break;
                        }
                    }
                    continue;
                } else if (mParsedItem.isEndElement(FILLS)) {
                    break;
                }
            }
        }
    }

    /**
     * Adds one FontFormat for each font element, start or empty, in document order. An empty font
     * gets a new FontFormat with only its defaults, and familyIndex is not set for it.
     */
    private void parseFontFormats(SheetToGoFile file) {
        int rgbColor;
        String faceName;

        if (mParsedItem.isStartElement(FONTS)) {

            while (mTokenizer.parseItem(mParsedItem)) {

                if (mParsedItem.isStartOrEmptyElement(FONT)) {

                    mXLSXFileMap.fontRecCount++;
                    file.mFontFormatCount++;
                    if (file.mFontFormatCount > file.mFontFormats.length)
                        file.mFontFormats = STGMemUtils.expandArray(file.mFontFormats);
                    file.mFontFormats[file.mFontFormatCount - 1] = new FontFormat();

                    if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
                        FontFormat nFontFormat = file.mFontFormats[file.mFontFormatCount - 1];
                        // These defaults apply whenever the font has no name, charset, family or
                        // scheme child.
                        faceName = "Calibri";
                        int charSet = 0;
                        int fontFamily = 2;
                        int fontScheme = 0;
                        while (mTokenizer.parseItem(mParsedItem)) {

                            int i;

                            // Boolean properties are turned on by a bare element with no val
                            // attribute; a val attribute sets the flag only when it parses as
                            // true. Flags are ORed, so a repeated element never clears a flag.
                            if (mParsedItem.isStartOrEmptyElement(B)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 1;
                                } else {
                                    nFontFormat.faceFlags |= 1;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(I)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 2;
                                } else {
                                    nFontFormat.faceFlags |= 2;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(U)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, DOUBLE))
                                        nFontFormat.faceFlags |= 0x100;
                                    else if (mParsedItem.isAttrValue(i, DOUBLE_ACCOUNTING))
                                        nFontFormat.faceFlags |= 0x400;
                                    else if (mParsedItem.isAttrValue(i, SINGLE))
                                        nFontFormat.faceFlags |= 0x80;
                                    else if (mParsedItem.isAttrValue(i, SINGLE_ACCOUNTING))
                                        nFontFormat.faceFlags |= 0x200;
                                    else if (mParsedItem.isAttrValue(i, NONE))
                                        nFontFormat.faceFlags |= 0;
                                } else {
                                    // An underline element with no val attribute is treated as
                                    // single.
                                    nFontFormat.faceFlags |= 0x80;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(STRIKE)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 4;
                                } else {
                                    nFontFormat.faceFlags |= 4;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(OUTLINE)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 8;
                                } else {
                                    nFontFormat.faceFlags |= 8;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(SHADOW)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, i))
                                        nFontFormat.faceFlags |= 0x10;
                                } else {
                                    nFontFormat.faceFlags |= 0x10;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(VERT_ALIGN)) {

                                // A vertAlign value other than subscript or superscript leaves the
                                // flags unchanged.
                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, SUBSCRIPT))
                                        nFontFormat.faceFlags |= 0x40;
                                    else if (mParsedItem.isAttrValue(i, SUPERSCRIPT))
                                        nFontFormat.faceFlags |= 0x20;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(SZ)) { // Font height/size

                                // A val that is not a number makes Double.parseDouble throw
                                // NumberFormatException out of this method.
                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1)
                                    // Convert from points, using double
                                    nFontFormat.height = pointsToTwips(Double.parseDouble(
                                            XmlUtils.getAttrValueString(mParsedItem, i)));

                            } else if (mParsedItem.isStartOrEmptyElement(CHARSET)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    charSet = XmlUtils.parseIntAttrValue(mParsedItem, i);
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(FAMILY)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    fontFamily = XmlUtils.parseIntAttrValue(mParsedItem, i);
                                }
                            }

                            else if (mParsedItem.isStartOrEmptyElement(SCHEME)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    if (mParsedItem.isAttrValue(i, MAJOR))
                                        fontScheme = 1;
                                    else if (mParsedItem.isAttrValue(i, MINOR))
                                        fontScheme = 2;
                                    else if (mParsedItem.isAttrValue(i, NONE))
                                        fontScheme = 0;
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(NAME)) {

                                i = mParsedItem.getAttrIndex(VAL);
                                if (i != -1) {
                                    faceName = XmlUtils.decodeUTF8BytesIntoString(
                                            mParsedItem.rawData, mParsedItem.attrValuePos[i],
                                            mParsedItem.attrValueLen[i]);
                                }
                            } else if (mParsedItem.isStartOrEmptyElement(COLOR)) {

                                rgbColor = parseAttributesForColor(file);
                                nFontFormat.rgbColor = rgbColor;

                            } else if (mParsedItem.isEndElement(FONT)) {
                                break;
                            }

                            // Children that have content are skipped whole, so their nested tags
                            // are not read as font properties.
                            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                mTokenizer.skipElement();
                            }
                        }

                        // The family is stored only after the closing font tag, once name,
                        // charset, family and scheme are all known.
                        nFontFormat.familyIndex = ExcelUtils.storeFontFamily(file, fontFamily,
                                charSet, fontScheme, faceName);
                    } else
                        continue;
                } else if (mParsedItem.isEndElement(FONTS)) {
                    break;
                }
            }
        }
    }

    /**
     * Later attributes win: indexed, then rgb, then theme. The tint is then applied to whatever
     * color resulted. With none of these attributes the color is black (0). A theme index outside
     * themeColors keeps the earlier value.
     */
    private int parseAttributesForColor(SheetToGoFile file) {
        int rgbColor = 0x0;

        int i = mParsedItem.getAttrIndex(INDEXED);
        if (i != -1) {
            rgbColor = getColorFromPalette(file, XmlUtils.parseIntAttrValue(mParsedItem, i));
        }

        i = mParsedItem.getAttrIndex(RGB);
        if (i != -1) {
            // Keeps only the low 24 bits, so an ARGB value such as FFFF0000 becomes 0xFF0000.
            rgbColor = (XmlUtils.parseHexAttrValue(mParsedItem, i) & 0xFFFFFF);
        }

        i = mParsedItem.getAttrIndex(THEME);
        if (i != -1) {
            int themeIndex = XmlUtils.parseIntAttrValue(mParsedItem, i);
            if (themeIndex >= 0 && themeIndex < mXLSXFileMap.themeColors.length) {
                rgbColor = mXLSXFileMap.themeColors[themeIndex];
            }
        }

        i = mParsedItem.getAttrIndex(TINT);
        if (i != -1) {
            rgbColor = resolveTint(rgbColor,
                    Double.parseDouble(XmlUtils.getAttrValueString(mParsedItem, i)));
        }
        return rgbColor;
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
		        			format.flags |= CellFormat.STRING_APOSTROPHE;
		        		} else {
		        			format.flags &= ~CellFormat.STRING_APOSTROPHE;
		        		}
		        	}
		        	// Bit 0 is the locked flag and is on by default; a protection child with
		        	// locked="0" clears it below, so this must stay before the child loop.
		        	format.flags |= CellFormat.LOCKED;
		        	format.vertAlignment = CellFormat.VALIGN_BOTTOM;
		        	// The inner loop reads until the closing xf tag, so it is entered only for
		        	// items not of type 4.
		        	if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT) {
				        while (mTokenizer.parseItem(mParsedItem)) {
				            if (mParsedItem.isStartOrEmptyElement(ALIGNMENT)) {
					        	// Horizontal codes: 0 general, 1 left, 2 center, 3 right, 4 fill,
					        	// 5 justify, 6 centerContinuous, 7 distributed. An unknown value
					        	// leaves the field unchanged.
					        	attrIndex = mParsedItem.getAttrIndex(HORIZONTAL);
					        	if (attrIndex != -1) {
					        		if (mParsedItem.isAttrValue(attrIndex, LEFT)) {
					        			format.horizAlignment = CellFormat.HALIGN_LEFT;
					        		} else if (mParsedItem.isAttrValue(attrIndex, RIGHT)) {
					        			format.horizAlignment = CellFormat.HALIGN_RIGHT;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER)) {
					            		format.horizAlignment = CellFormat.HALIGN_CENTER;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER_CONTINUOUS)) {
					            		format.horizAlignment = CellFormat.HALIGN_CENTER_SEL;
					            	} else if (mParsedItem.isAttrValue(attrIndex, JUSTIFY)) {
					            		format.horizAlignment = CellFormat.HALIGN_JUSTIFY;
					            	} else if (mParsedItem.isAttrValue(attrIndex, DISTRIBUTED)) {
					            		format.horizAlignment = CellFormat.HALIGN_DISTRIBUTED;
					            	} else if (mParsedItem.isAttrValue(attrIndex, GENERAL)) {
					            		format.horizAlignment = CellFormat.HALIGN_GENERAL;
					            	} else if (mParsedItem.isAttrValue(attrIndex, FILL)) {
					            		format.horizAlignment = CellFormat.HALIGN_FILL;
					            	}
					        	}
					        	// Vertical codes: 0 top, 1 center, 2 bottom, 3 justify, 4
					        	// distributed. An unknown value keeps the bottom default.
					        	attrIndex = mParsedItem.getAttrIndex(VERTICAL);
					        	if (attrIndex != -1) {
					        		if (mParsedItem.isAttrValue(attrIndex, BOTTOM)) {
					        			format.vertAlignment = CellFormat.VALIGN_BOTTOM;
					            	} else if (mParsedItem.isAttrValue(attrIndex, CENTER)) {
					            		format.vertAlignment = CellFormat.VALIGN_CENTER;
					            	} else if (mParsedItem.isAttrValue(attrIndex, TOP)) {
					            		format.vertAlignment = CellFormat.VALIGN_TOP;
					            	} else if (mParsedItem.isAttrValue(attrIndex, JUSTIFY)) {
					            		format.vertAlignment = CellFormat.VALIGN_JUSTIFY;
					            	} else if (mParsedItem.isAttrValue(attrIndex, DISTRIBUTED)) {
					            		format.vertAlignment = CellFormat.VALIGN_DISTRIBUTED;
					            	}					        		
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(SHRINK_TO_FIT);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= CellFormat.SHRINK_TO_FIT;
					        		} else {
					        			format.flags &= ~CellFormat.SHRINK_TO_FIT;
					        		}
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(WRAP_TEXT);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= CellFormat.WRAP_TEXT;
					        		} else {
					        			format.flags &= ~CellFormat.WRAP_TEXT;
					        		}
					        	}				        		
				            }
				            else if (mParsedItem.isStartOrEmptyElement(PROTECTION)) {
					        	attrIndex = mParsedItem.getAttrIndex(HIDDEN);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= CellFormat.HIDDEN;
					        		} else {
					        			format.flags &= ~CellFormat.HIDDEN;
					        		}
					        	}
					        	attrIndex = mParsedItem.getAttrIndex(LOCKED);
					        	if (attrIndex != -1) {
					        		if (XmlUtils.parseStrictBooleanAttrValue(mParsedItem, attrIndex)) {
					        			format.flags |= CellFormat.LOCKED;
					        		} else {
					        			format.flags &= ~CellFormat.LOCKED;
					        		}
					        	}				        		
				            }
				            else if (mParsedItem.isEndElement(XF)) {
				            	break;
				            }
				            // Type 2 children are skipped whole so that their nested elements are
				            // not taken for siblings of alignment or protection.
				            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
		    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
		                sheet.type = XLS_BOF_WORKSHEET;
		                break;
		            }		            
		            cancelled = statusUpdater.updateStatus(mParsedItem.endByte);
		            if (cancelled)
		            	return cancelled;		            
		            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
		        sheet.type = XLS_BOF_CHART;
		        break;
		    }
		    else if (mParsedItem.isStartOrEmptyElement(XM_MACROSHEET)) {
		        sheet.type = XLS_BOF_MACROSHEET;
		    }
		    else if (mParsedItem.isStartOrEmptyElement(DIALOGSHEET)) {
		        sheet.type = 128;
		    }
		    if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
			throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
			            	} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
	            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
						throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
					}
					
					sheet.paneInfo.topVisibleFrozenRow = cellRef.row;
					sheet.paneInfo.topVisibleUnfrozenRow = cellRef.row;
					sheet.paneInfo.leftVisibleFrozenCol = cellRef.col;
					sheet.paneInfo.leftVisibleUnfrozenCol = cellRef.col;
				}
				
				
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
									throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
								throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
						
						if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
			
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
					throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
			
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}
	}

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
            if (mParsedItem.type == XmlTokenizer.Item.TEXT) {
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
                if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
                            int cellType = Cell.VALUE_TYPE_BLANK;
                            
                            boolean isFormulaString = false;
                            
                            attr = mParsedItem.getAttrIndex(T);
                            if (attr == -1) {
                                //type was not specified; it becomes a number if a value follows.
                                cellType = Cell.VALUE_TYPE_BLANK;
                            }  else if (mParsedItem.isAttrValue(attr, S)) {
                                cellType = Cell.VALUE_TYPE_STRING;
                            } else if (mParsedItem.isAttrValue(attr, B)) {
                                cellType = Cell.VALUE_TYPE_BOOL;
                            } else if (mParsedItem.isAttrValue(attr, E)) {
                                cellType = Cell.VALUE_TYPE_ERROR;
                            } else if (mParsedItem.isAttrValue(attr, STR)) {
                                isFormulaString = true;
                                cellType = Cell.VALUE_TYPE_STRING;
                            } else if (mParsedItem.isAttrValue(attr, INLINE_STR)) {
                                cellType = Cell.VALUE_TYPE_STRING;
                            } else if (mParsedItem.isAttrValue(attr, N)) {
                                cellType = Cell.VALUE_TYPE_DOUBLE;
                            }
                             
                            boolean foundString = false;

                            double fp = -1;
                            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                            while (mTokenizer.parseItem(mParsedItem)) {
                                if (mParsedItem.isStartElement(V)) {
                                    if (cellType == Cell.VALUE_TYPE_STRING) {
                                        if (isFormulaString) {
                                            fp = addFormulaString(-1, parseTextString(V));
                                        } else {
                                            fp = parseXmlInt(V);
                                        }
                                        foundString = true;
                                        // The rest of the cell is left to the row loop.
                                        break;
                                    } else {
                                        if (cellType == Cell.VALUE_TYPE_BLANK) {
                                            cellType = Cell.VALUE_TYPE_DOUBLE;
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
                                } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                    mTokenizer.skipElement();
                                }
                            }
                            
                            // Sometimes a cell claims to have a string, but in fact has no string. 
                            // It is then added as a blank cell.
                            if (cellType == Cell.VALUE_TYPE_STRING && !foundString) {
                                cellType = Cell.VALUE_TYPE_BLANK;
                            }
                            } //Sub if for value cell parsing
                            
                            file.addCell(sheetIndex, row, column, cellType, rowXf, formulaIndex, 0, fp, false, 
                                    showPhonetic);
                             
                        } else if (mParsedItem.isStartOrEmptyElement(EXT_LST)) {
                            // Don't skip.
                        } else if (mParsedItem.isEndElement(ROW)) {
                            break;
                        } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
            if (mParsedItem.type == XmlTokenizer.Item.TEXT) {
                switch (cellType) {
                    case Cell.VALUE_TYPE_DOUBLE: {
                        // Could be a 64-bit double or an integer
                        String temp = new String(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                        fp = Double.parseDouble(temp);
                        break;
                    }
                    case Cell.VALUE_TYPE_BOOL:
                        fp = XmlUtils.parseStrictXmlBoolean(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                        if (fp == -1) {
                            throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
                        }
                        break;
                    case Cell.VALUE_TYPE_ERROR: {
                        fp = -1;
                        switch (mParsedItem.rawDataLen) {
                            case 4: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NA, 0, 4)) {
                                fp = XLS_BOOLERR_NA;
                            }
                            break;
                            case 5: 
                                    if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NUM, 0, 5)) {
                                        fp = XLS_BOOLERR_NUM;
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_REF, 0, 5)) {
                                        fp = XLS_BOOLERR_REF;
                                    }
                                    break;
                            case 6: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NAME, 0, 6)) {
                                        fp = XLS_BOOLERR_NAME;
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_NULL, 0, 6)) {
                                        fp = XLS_BOOLERR_NULL;
                                    }
                                    break;
                            case 7: if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_VALUE, 0, 7)) {
                                        fp = XLS_BOOLERR_VALUE;
                                    } else if (Arrays.equals(mParsedItem.rawData, mParsedItem.rawDataPos, E_DIV0, 0, 7)) {
                                        fp = XLS_BOOLERR_DIV0;
                                    }
                                    break;
                            default:
                            
                        }
                        if (fp == -1) {
                            throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
                    throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
                }
                int shareID = XmlUtils.parseIntAttrValue(mParsedItem, attr);
                attr = mParsedItem.getAttrIndex(REF);
    
                if (attr != -1) { 
                    //it is set, and it IS the template/index one.
                    if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
        } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
        }
        int colFirst = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex) - 1; // subtract one to take 1 based to zero based
        attrIndex = mParsedItem.getAttrIndex(MAX);
        if(attrIndex == -1)
        {
            throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
                new DataInputStream(is).readFully(bytes);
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
                                        throw new SheetToGoException(SheetToGoErrors.CORRUPT_XML_FILE);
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
                                        currCell.type = Cell.VALUE_TYPE_NONEXISTENT; //just set type to empty if not already defined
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
                                if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
                        if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
                        if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                        {
                            mTokenizer.skipElement();
                        }
                    }
                }
            }
        }
        
        return cancelled;
    }

    /** Saved comment data for preserving comments copied across sheets. */
    private static final class CachedComment {
        String author;
        DataBuffer rawXmlComment = new DataBuffer();
    }

    /**
     * Tries to locate any comments being copied across sheets that want to be
     * preserved and effectively adds them to the set of copied comments.
     */
    private void preserveCommentsCopiedAcrossSheets(SheetToGoFile stgFile)
            throws IOException {
        int sheetCount = stgFile.mSheets.length;

        mCopiedComments.clear();
        for (int i = 0; i < sheetCount; i++) {
            NoteCellRef[] comments = stgFile.mSheets[i].noteCellRefs;
            int commentCount = comments.length;
            for (int j = 0; j < commentCount; j++) {
                // Bit 30 of stringId marks a note that refers back to a comment in the loaded
                // file, and the remaining bits index mXLSXFileMap.commentMap. For example,
                // 0x40000005 gives map index 5. The mask clears only bit 30.
                if ((comments[j].stringId & 0x40000000) != 0) {
                    int mapIndex = comments[j].stringId
                            & 0xbfffffff;
                    // The comment's original sheet, adjusted by the pending data movements,
                    // differs from sheet i, so this note was copied here from another sheet and
                    // its XML must be captured before sheets are rewritten.
                    if (ExcelUtils.adjustSheetForDataMovements(
                            mXLSXFileMap.commentMap[mapIndex].sheetIndex, 
                            mDataMovements) != i) {
                        // found a copied comment, save the raw XML data...
                        Integer key = new Integer(mapIndex);
                        if (!mCopiedComments.containsKey(key)) {
                            CachedComment commentData = getRawCommentData(
                                    mXLSXFileMap.commentMap[mapIndex]);
                            mCopiedComments.put(key, commentData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts the XML for the given comment from the cache and returns it as
     * an instance of a CachedComment.
     */
    private CachedComment getRawCommentData(SheetLocation commentLocation)
            throws IOException {
        CachedComment commentData = new CachedComment();
        Vector authorNames = new Vector();
        int attrIndex;

        // Only one sheet's comments part is cached at a time, and -1 means none is cached. Reading
        // comments in sheet order avoids reloading the cache.
        if (mCachedCommentSheetIndex != commentLocation.sheetIndex) {
            cacheSheetComments(commentLocation.sheetIndex);
        }
        // Every lookup rescans the cached stream from the start, because the wanted comment is
        // found by byte offset, not by sequence.
        mCachedCommentIS.setPosition(0);
        mTokenizer.initialize(mCachedCommentIS);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(COMMENTS)) {
                while (mTokenizer.parseItem(mParsedItem)) {
                    if (mParsedItem.isStartElement(AUTHORS)) {
                        // authorId is an index into the names collected so far, so this lookup
                        // relies on <authors> coming before any <comment> in the stream.
                        parseCommentAuthors(authorNames);
                    } else if (mParsedItem.isStartElement(COMMENT)) {
                        // A comment is identified by the byte offset of its start element in the
                        // cached stream, which must match the offset recorded in the file map.
                        if (mParsedItem.startByte == commentLocation.offset) {
                            if ((attrIndex = mParsedItem.getAttrIndex(AUTHOR_ID)) != -1) {
                                commentData.author = (String) authorNames
                                        .elementAt(XmlUtils.parseIntAttrValue(mParsedItem,
                                                attrIndex));
                            }
                            // Copies every raw item from the <comment> start element through its
                            // end element inclusive, so the saved XML is a complete element.
                            do {
                                // Add the raw bytes of the item...
                                commentData.rawXmlComment.write(
                                        mParsedItem.rawData,
                                        mParsedItem.rawDataPos,
                                        mParsedItem.rawDataLen);
                                if (mParsedItem
                                        .isEndElement(COMMENT)) {
                                    break;
                                }
                            } while (mTokenizer.parseItem(mParsedItem));
                            return commentData;
                        }
                        // Non-matching comments are skipped whole so their children are not
                        // mistaken for top-level items.
                        mTokenizer.skipElement();
                    } else if (mParsedItem
                            .isEndElement(COMMENTS)) {
                        break;
                    }
                }
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                mTokenizer.skipElement();
            }
        }
        // Reached only if no comment starts at the recorded offset. The result then has no XML
        // bytes and a null author.
        return commentData;
    }

    /**
     * Modifies the internal sheet index map to correctly and completely handle
     * any sheet insertions and deletions that might be occuring as a result of
     * a data movement command contained in mDataMovements associated with the
     * SheetToGoFile being saved. In addition, appropriately massages sheets
     * data and comments.
     */
    private void handleSheetMovements() {
        // The map starts as the identity over the loaded sheets. Insertions add -1 for sheets with
        // no source part, and deletions drop entries. For example, with 3 sheets, inserting at 1
        // gives [0,-1,1,2], and then deleting 0 gives [-1,1,2].
        int sheetCount = mParts.worksheetPartNames.length;
        int count = mDataMovements.size();

        mSheetIndexMap.removeAllElements();
        for (int i = 0; i < sheetCount; i++) {
            mSheetIndexMap.addElement(i);
        }
        // Movements are applied in list order, so each index refers to the sheet layout left by
        // the movements before it.
        for (int i = 0; i < count; i++) {
            MassDataMovement mdm = (MassDataMovement) mDataMovements.elementAt(i);
            switch (mdm.type) {
            case 0:
                // sheet insertion
                handleSheetInsertion(mdm.index);
                break;
            case 1:
                // sheet deletion
                handleSheetDeletion(mdm.index);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Designed to be called by handleSheetMovements (above) not directly on the
     * stgfile being saved. Modifies the internal sheet index map of the
     * Excel2007Model itself by inserting a new sheet before the index
     * specified. The only modification to the actual saved file that takes
     * place here is the generation of the correct Microsoft Office structural
     * data for the sheet insertion.
     */
    private void handleSheetInsertion(int insertIndex) {
        int sheetCount = mParts.worksheetIds.size();
        byte[] maxID = null;
        int commentCount = mXLSXFileMap.commentMap.length;
        int vmlShapeCount = mXLSXFileMap.vmlShapeMap.length;
        /*
         * We'll use the first sheet in the file as the 'neighbor' to help find
         * the next available new part name
         */
        String partName = getUniquePartName(mParts.worksheetPartNames[0],
                "newsheet.xml");
        byte[] rId = writeNewPartMetaData(partName, WORKSHEET_CONTENT_TYPE,
                mParts.workbookRelPart, WORKSHEET_REL_TYPE);

        // Determine the max worksheet ID used in the workbook for worksheet ID
        // generation below.
        for (int i = 0; i < sheetCount; i++) {
            byte[] id = (byte[]) mParts.worksheetIds.elementAt(i);
            if (XmlUtils.isIntValGreaterThan(maxID, id)) {
                maxID = id;
            }
        }
        // The new sheet ID is one greater than the largest existing ID. The increment is applied
        // to the result of Arrays.copy, not to the element still held in worksheetIds.
        maxID = XmlUtils.incrementIntString(Arrays.copy(maxID));

        // Modify the mParts data structures for the sheet insertion.
        mParts.worksheetRIds.insertElementAt(rId, insertIndex);
        mParts.worksheetIds.insertElementAt(maxID, insertIndex);
        mParts.worksheetPartNames = (String[]) Arrays.insertAt(
                mParts.worksheetPartNames, partName, insertIndex, true);
        mParts.worksheetRelPartNames = (String[]) Arrays.insertAt(
                mParts.worksheetRelPartNames, null, insertIndex, true);
        mParts.worksheetRelPartFiles = (MemoryFile[]) Arrays.insertAt(
                mParts.worksheetRelPartFiles, null, insertIndex, true);
        mParts.worksheetRelParts = (XmlRelationshipPart[]) Arrays.insertAt(
                mParts.worksheetRelParts, null, insertIndex, true);
        mParts.worksheetCommentsPartNames = (String[]) Arrays.insertAt(
                mParts.worksheetCommentsPartNames, null, insertIndex, true);
        mParts.worksheetVmlDrawingPartNames = (String[]) Arrays.insertAt(
                mParts.worksheetVmlDrawingPartNames, null, insertIndex, true);
        mParts.worksheetDrawingPartNames = (String[]) Arrays.insertAt(
                mParts.worksheetDrawingPartNames, null, insertIndex, true);
        mParts.worksheetChartPartNames = (Vector[]) Arrays.insertAt(
                mParts.worksheetChartPartNames, null, insertIndex, true);
        mParts.worksheetChartUserShapesPartNames = (Vector[]) Arrays.insertAt(
                mParts.worksheetChartUserShapesPartNames, null, insertIndex,
                true);
        // The new sheet has no parts of its own yet, so its sizes are 0 and totalSize is left
        // unchanged.
        mParts.worksheetPartSizes = Arrays.insertAt(
                mParts.worksheetPartSizes, 0, insertIndex, true);
        mParts.worksheetCommentPartSizes = Arrays.insertAt(
                mParts.worksheetCommentPartSizes, 0, insertIndex, true);
        mParts.worksheetVmlDrawingPartSizes = Arrays.insertAt(
                mParts.worksheetVmlDrawingPartSizes, 0, insertIndex, true);

        // Fix up any sheet indexes in mXLSXFileMap that need to be adjusted.
        for (int i = 0; i < commentCount; i++) {
            // Uses >= because the sheet previously at insertIndex moves up one place along with
            // its comments.
            if (mXLSXFileMap.commentMap[i].sheetIndex >= insertIndex) {
                mXLSXFileMap.commentMap[i].sheetIndex++;
            }
        }
        for (int i = 0; i < vmlShapeCount; i++) {
            if (mXLSXFileMap.vmlShapeMap[i].sheetIndex >= insertIndex) {
                mXLSXFileMap.vmlShapeMap[i].sheetIndex++;
            }
        }
        // Duplicates the start index of the sheet now after the new one, giving the new sheet an
        // empty shape range. This reads the entry at insertIndex, so the vector must hold one
        // there.
        mXLSXFileMap.vmlShapeSheetStartIndexes.insertElementAt(
                mXLSXFileMap.vmlShapeSheetStartIndexes.elementAt(insertIndex),
                insertIndex);
        mXLSXFileMap.shapeSheetStartIndexes.insertElementAt(
                mXLSXFileMap.shapeSheetStartIndexes.elementAt(insertIndex),
                insertIndex);
        // Keeps the cached comment stream tied to the sheet it was read from.
        if (mCachedCommentSheetIndex >= insertIndex) {
            mCachedCommentSheetIndex++;
        }

        // All done, update the internal sheet index map to reflect the
        // insertion.
        mSheetIndexMap.insertElementAt(-1,
                insertIndex);
    }

    /**
     * Designed to be called by handleSheetMovements (above) not directly on the
     * stgfile being saved. Modifies the internal sheet index map of the
     * Excel2007Model itself by deleting the sheet at the specified index. The
     * only modification to the actual saved file that takes place here is the 
     * removal of the correct Microsoft Office structural data for the sheet 
     * deletion.
     */
    private void handleSheetDeletion(int deleteIndex) {
        int commentCount = mXLSXFileMap.commentMap.length;
        int vmlShapeCount = mXLSXFileMap.vmlShapeMap.length;

        // Must run before the arrays below are shortened, since it needs the part names still
        // stored at deleteIndex.
        removeSheetZipParts(deleteIndex);

        mParts.worksheetRIds.removeElementAt(deleteIndex);
        mParts.worksheetIds.removeElementAt(deleteIndex);
        mParts.worksheetPartNames = (String[]) Arrays.removeAt(
                mParts.worksheetPartNames, deleteIndex, true);
        mParts.worksheetRelPartNames = (String[]) Arrays.removeAt(
                mParts.worksheetRelPartNames, deleteIndex, true);
        mParts.worksheetRelPartFiles = (MemoryFile[]) Arrays.removeAt(
                mParts.worksheetRelPartFiles, deleteIndex, true);
        mParts.worksheetRelParts = (XmlRelationshipPart[]) Arrays.removeAt(
                mParts.worksheetRelParts, deleteIndex, true);
        mParts.worksheetCommentsPartNames = (String[]) Arrays.removeAt(
                mParts.worksheetCommentsPartNames, deleteIndex, true);
        mParts.worksheetVmlDrawingPartNames = (String[]) Arrays.removeAt(
                mParts.worksheetVmlDrawingPartNames, deleteIndex, true);
        mParts.worksheetDrawingPartNames = (String[]) Arrays.removeAt(
                mParts.worksheetDrawingPartNames, deleteIndex, true);
        mParts.worksheetChartPartNames = (Vector[]) Arrays.removeAt(
                mParts.worksheetChartPartNames, deleteIndex, true);
        mParts.worksheetChartUserShapesPartNames = (Vector[]) Arrays.removeAt(
                mParts.worksheetChartUserShapesPartNames, deleteIndex, true);
        // Sizes are subtracted before the size arrays lose the deleted sheet's entries.
        mParts.totalSize -= mParts.worksheetPartSizes[deleteIndex];
        mParts.totalSize -= mParts.worksheetCommentPartSizes[deleteIndex];
        mParts.totalSize -= mParts.worksheetVmlDrawingPartSizes[deleteIndex];
        mParts.worksheetPartSizes = (int[]) Arrays.removeAt(
                mParts.worksheetPartSizes, deleteIndex, true);
        mParts.worksheetCommentPartSizes = (int[]) Arrays.removeAt(
                mParts.worksheetCommentPartSizes, deleteIndex, true);
        mParts.worksheetVmlDrawingPartSizes = (int[]) Arrays.removeAt(
                mParts.worksheetVmlDrawingPartSizes, deleteIndex, true);

        // Fix up any sheet indexes in mXLSXFileMap that need to be adjusted.
        for (int i = 0; i < commentCount; i++) {
            // Comments and shapes of the deleted sheet get -1 so that they match no remaining
            // sheet. Those on later sheets shift down by one.
            if (mXLSXFileMap.commentMap[i].sheetIndex == deleteIndex) {
                mXLSXFileMap.commentMap[i].sheetIndex = -1;
            } else if (mXLSXFileMap.commentMap[i].sheetIndex > deleteIndex) {
                mXLSXFileMap.commentMap[i].sheetIndex--;
            }
        }
        for (int i = 0; i < vmlShapeCount; i++) {
            if (mXLSXFileMap.vmlShapeMap[i].sheetIndex == deleteIndex) {
                mXLSXFileMap.vmlShapeMap[i].sheetIndex = -1;
            } else if (mXLSXFileMap.vmlShapeMap[i].sheetIndex > deleteIndex) {
                mXLSXFileMap.vmlShapeMap[i].sheetIndex--;
            }
        }
        mXLSXFileMap.vmlShapeSheetStartIndexes.removeElementAt(deleteIndex);
        mXLSXFileMap.shapeSheetStartIndexes.removeElementAt(deleteIndex);
        // A cache built from the deleted sheet is dropped so it can't be reused for a different
        // sheet at the same index.
        if (mCachedCommentSheetIndex == deleteIndex) {
            mCachedCommentSheetIndex = -1;
        } else if (mCachedCommentSheetIndex > deleteIndex) {
            mCachedCommentSheetIndex--;
        }
        mSheetIndexMap.removeElementAt(deleteIndex);
    }

    /**
     * Adds and removes comments parts to/from the XLSX file based on the
     * existance of comments in the corresponding sheet references in the given
     * SheetToGoFile.
     */
    private void addAndRemoveCommentParts(SheetToGoFile stgFile)
            throws IOException {
        // Indexes mParts by stgFile sheet index, so the mParts arrays must already match
        // stgFile.mSheets, as handleSheetMovements leaves them.
        int sheetCount = stgFile.mSheets.length;

        for (int i = 0; i < sheetCount; i++) {
            boolean hadCommentsThen;
            if (mParts.worksheetCommentsPartNames[i] != null) {
                hadCommentsThen = true;
            } else {
                hadCommentsThen = false;
            }
            boolean hasCommentsNow;
            if (stgFile.mSheets[i].noteCellRefs.length > 0) {
                hasCommentsNow = true;
            } else {
                hasCommentsNow = false;
            }
            // The part is removed only when a sheet lost all its notes. Sheets that keep notes
            // keep their existing part name.
            if (hadCommentsThen && (!hasCommentsNow)) {
                removeZipPart(mParts.worksheetCommentsPartNames[i],
                        mParts.worksheetRelParts[i]);
                mParts.worksheetCommentsPartNames[i] = null;
                mParts.totalSize -= mParts.worksheetCommentPartSizes[i];
                mParts.worksheetCommentPartSizes[i] = 0;
            } else if ((!hadCommentsThen) && hasCommentsNow) {
                // A sheet without a relationship part gets a new in-memory one, because the new
                // comments part must be linked from it.
                if (mParts.worksheetRelParts[i] == null) {
                    mParts.worksheetRelPartNames[i] = getRelationshipPartName(mParts.worksheetPartNames[i]);
                    mParts.worksheetRelPartFiles[i] = new MemoryFile();
                    mParts.worksheetRelParts[i] = new XmlRelationshipPart(
                            createRelationshipPart(),
                            getRelationshipPartBasePath(mParts.worksheetRelPartNames[i]),
                            mParts.worksheetRelPartFiles[i]);
                }
                mParts.worksheetCommentsPartNames[i] = getUniquePartName(
                        mParts.workbookPartName, "newComments.xml");
                writeNewPartMetaData(mParts.worksheetCommentsPartNames[i],
                        COMMENTS_PART_CONTENT_TYPE,
                        mParts.worksheetRelParts[i], COMMENTS_PART_REL_TYPE);
            }
        }
    }

    /**
     * Adds VML drawing parts to the XLSX file based on the existance of
     * comments in the corresponding sheet references in the given
     * SheetToGoFile.
     */
    private void addAndRemoveVmlDrawingParts(SheetToGoFile stgFile)
            throws IOException {
        // VML parts are only added here, never removed, even when a sheet no longer has notes.
        int sheetCount = stgFile.mSheets.length;

        for (int i = 0; i < sheetCount; i++) {
            boolean hadDrawingsThen;
            if (mParts.worksheetVmlDrawingPartNames[i] != null) {
                hadDrawingsThen = true;
            } else {
                hadDrawingsThen = false;
            }
            boolean hasDrawingsNow;
            if (stgFile.mSheets[i].noteCellRefs.length > 0) {
                hasDrawingsNow = true;
            } else {
                hasDrawingsNow = false;
            }
            if ((!hadDrawingsThen) && hasDrawingsNow) {
                if (mParts.worksheetRelParts[i] == null) {
                    mParts.worksheetRelPartNames[i] = getRelationshipPartName(mParts.worksheetPartNames[i]);
                    mParts.worksheetRelPartFiles[i] = new MemoryFile();
                    mParts.worksheetRelParts[i] = new XmlRelationshipPart(
                            createRelationshipPart(),
                            getRelationshipPartBasePath(mParts.worksheetRelPartNames[i]),
                            mParts.worksheetRelPartFiles[i]);
                }
                // The dummy neighbour name places the new VML part relative to xl/drawings/.
                mParts.worksheetVmlDrawingPartNames[i] = getUniquePartName(
                        "xl/drawings/dummy", "newVmlDrawing.vml");
                writeNewPartMetaData(mParts.worksheetVmlDrawingPartNames[i],
                        VML_DRAWING_PART_CONTENT_TYPE,
                        mParts.worksheetRelParts[i], VML_DRAWING_PART_REL_TYPE);
            }
        }
    }

    /**
     * Writes the workbook part.
     */
    private void writeWorkbookPart(OutputStream out, SaveData saveData)
            throws IOException {
        // Order number of the last recognised workbook child. Unrecognised children (-1) leave it
        // unchanged, so a missing <bookViews> can still be inserted before the next recognised
        // element.
        int prevOrderNumber = -1;

        InputStream in = mZipFile.getFileBytes(mParts.workbookPartName);
        mTokenizer.initialize(in);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(WORKBOOK)) {
                mRootDeclaresR = mParsedItem.getAttrIndex(XMLNS_R) != -1;
                transferCurrentItem(out);
                while (mTokenizer.parseItem(mParsedItem)) {
                    // Called before the current item is written, so any skipped element is emitted
                    // ahead of it in schema order.
                    int currOrderNumber = fillInSkippedWorkbookElements(
                            prevOrderNumber, mParsedItem, out, saveData);
                    if (mParsedItem.isStartElement(BOOK_VIEWS)) {
                        writeBookViews(out, saveData);
                    } else if (mParsedItem.isStartElement(SHEETS)) {
                        writeSheets(out, saveData);
                    } else if (mParsedItem.isStartElement(DEFINED_NAMES)) {
                        writeDefinedNames(out, saveData);
                    } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                        transferCurrentElement(out);
                    } else {
                        transferCurrentItem(out);
                    }
                    if (currOrderNumber != -1) {
                        prevOrderNumber = currOrderNumber;
                    }
                }
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                transferCurrentElement(out);
            } else {
                transferCurrentItem(out);
            }
        }
        in.close();
    }

    /**
     * Fills in the workbook elements that are skipped before the item
     * specified.
     */
    private int fillInSkippedWorkbookElements(int prevOrderNumber,
            XmlTokenizer.Item parsedItem, OutputStream out, SaveData saveData)
            throws IOException {
        // Check to see if the item's order number skipped one or more element
        // orders. If so, insert the skipped elements in the correct order.
        int currOrderNumber = getChildOrderNumber(parsedItem, BOOK_ELEMENT_ORDER,
                WORKBOOK);
        // Only recognised children can reveal a gap. Of the skipped elements, only bookViews is
        // regenerated.
        if (currOrderNumber != -1) {
            for (int i = prevOrderNumber + 1; i < currOrderNumber; i++) {
                if (Arrays.equals(BOOK_ELEMENT_ORDER[i], BOOK_VIEWS)) {
                    writeBookViews(out, saveData);
                }
            }
        }
        return currOrderNumber;
    }

    /** Writes the book view data to the workbook. */
    private void writeBookViews(OutputStream out, SaveData saveData)
            throws IOException {
        // When reached through fillInSkippedWorkbookElements, mParsedItem is a later element, not
        // <bookViews>, and is written by the caller afterwards.
        int activeSheetIndex = saveData.file.getActiveSheet();
        int viewCount = 0;

        mGeneratorBuffer.setLength(0);
        // A fresh start tag is written, and the original <bookViews> start tag is never
        // transferred.
        XmlUtils.insertStartElement(BOOK_VIEWS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());

        if (mParsedItem.isStartElement(BOOK_VIEWS)) {
            // Copy/update the original book view elements.
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.isStartOrEmptyElement(WORKBOOK_VIEW)) {
                    mGenerator.initialize(mParsedItem);
                    viewCount++;
                    // Only the last view receives the current active sheet. Other views are
                    // clamped to the last sheet. For example, with 3 sheets, activeTab 5 becomes
                    // 2.
                    if (viewCount == mXLSXFileMap.bookViewCount) {
                        // Update the possibly changed active worksheet index.
                        mGenerator.addOrUpdateAttribute(ACTIVE_TAB,
                                activeSheetIndex);
                    } else if (mGenerator.getAttrValueInt(ACTIVE_TAB) >= saveData.file.mSheets.length) {
                        // Book view is looking at a sheet that no longer
                        // exists, update it to be valid.
                        mGenerator.addOrUpdateAttribute(ACTIVE_TAB,
                                saveData.file.mSheets.length - 1);
                    }

                    mGeneratorBuffer.setLength(0);
                    mGenerator.generateXml(mGeneratorBuffer, 0);
                    out.write(mGeneratorBuffer.getArray(),
                            mGeneratorBuffer.getArrayStart(),
                            mGeneratorBuffer.getLength());
                } else if (mParsedItem.isEndElement(BOOK_VIEWS)) {
                    break;
                } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                    transferCurrentElement(out);
                } else {
                    transferCurrentItem(out);
                }
            }
        } else {
            // There was no original book views element, so add a new book view
            // element.
            mGeneratorBuffer.setLength(0);
            XmlUtils.insertEmptyElement(WORKBOOK_VIEW, ACTIVE_TAB, XmlUtils.itoa(
                    activeSheetIndex), mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(),
                    mGeneratorBuffer.getArrayStart(),
                    mGeneratorBuffer.getLength());
            // Records the single created view so later saves update it as the last view.
            mXLSXFileMap.bookViewCount = 1;
        }

        mGeneratorBuffer.setLength(0);
        XmlUtils.insertEndElement(BOOK_VIEWS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
    }

    /**
     * Always writes a fresh sheets element from the model. worksheetIds and worksheetRIds must
     * hold one entry per sheet, in the same order as mSheets.
     */
    private void writeSheets(OutputStream out, SaveData saveData)
        throws IOException
    {
        int sheetCount = saveData.file.mSheets.length;

        // Generate sheets element and child elements, until sheets end element
        // is reached.

        mGeneratorBuffer.setLength(0);
        XmlUtils.insertStartElement(SHEETS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        for (int i = 0; i < sheetCount; ++ i) {
            mGenerator.initialize(SHEET, XmlTokenizer.Item.EMPTY_ELEMENT);
            mGenerator.addOrUpdateAttribute(NAME,
                XmlUtils.encodeStringAsUTF8Bytes(
                    saveData.file.mSheets[i].sheetName, true));
            mGenerator.addOrUpdateAttribute(SHEET_ID,
                (byte[])mParts.worksheetIds.elementAt(i));
            mGenerator.addOrUpdateAttribute(R_ID,
                (byte[])mParts.worksheetRIds.elementAt(i));
            if (!mRootDeclaresR) {
                mGenerator.addOrUpdateAttribute(XMLNS_R, R_NAMESPACE);
            }
            // bit 2: very hidden, bit 1: hidden
            if ((saveData.file.mSheets[i].optionFlags & 2) != 0) {
                // The very-hidden test comes first, so it wins when both flag bits are set.
                mGenerator.addOrUpdateAttribute(STATE, VERY_HIDDEN);
            }
            else if ((saveData.file.mSheets[i].optionFlags & 1) != 0) {
                mGenerator.addOrUpdateAttribute(STATE, HIDDEN);
            }
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        mGeneratorBuffer.setLength(0);
        XmlUtils.insertEndElement(SHEETS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        // Be sure to process elements up to and including sheets end element.
        if (mParsedItem.isStartElement(SHEETS)) {
            mTokenizer.skipElement();
        }

    }

    /**
     * Expects mParsedItem to hold the definedNames start tag. Each kept name gets its localSheetId
     * and formula text from the .stg model; names no longer in the model are dropped from both the
     * output and definedNameMap.
     */
    private void writeDefinedNames(OutputStream out, SaveData saveData)
        throws IOException
    {
        int nameCount = 0;
        int nameID;
        StringBuffer formulaBuff;
        XLSXDataProvider dataProvider = new XLSXDataProvider(saveData.file,
            mFilePath);
        CellRef baseCoord = new CellRef();

        formulaBuff = new StringBuffer();

        transferCurrentItem(out);  // definedNames start tag

        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(DEFINED_NAME)) {
                // The map's entry at nameCount always belongs to the current definedName element,
                // because nameCount only advances for names that are kept and a deleted name's
                // entry is removed, shifting later entries down onto the same index.
                nameID = mXLSXFileMap.definedNameMap.elementAt(nameCount);
                int i = 0;
                while (i < saveData.file.mDefinedNameCount && saveData.file.mDefinedNames[i].engineId
                    != nameID) {
                    ++ i;
                }
                if (i < saveData.file.mDefinedNameCount) {  // name still exists (was not deleted)
                    mGenerator.initialize(mParsedItem);
                    // An externSheetIndex of -1 marks a name with no sheet scope, so any
                    // localSheetId from the original file is removed.
                    if (saveData.file.mDefinedNames[i].externSheetIndex == -1) {
                        mGenerator.deleteAttribute(LOCAL_SHEET_ID);
                    }
                    else {
                        mGenerator.addOrUpdateAttribute(LOCAL_SHEET_ID,
                            saveData.file.mExternSheets[saveData.file.mDefinedNames[i].externSheetIndex].firstTabIndex);
                    }
                    mGeneratorBuffer.setLength(0);
                    mGenerator.generateXml(mGeneratorBuffer, 0);
                    out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                        mGeneratorBuffer.getLength());

                    // The generated formula begins with '=', which SpreadsheetML does not store in
                    // definedName text; the deletion below relies on the string being non-empty.
                    FormulaDisplay.getFormulaString(dataProvider, saveData.file.mDefinedNames[i].formula,
                        baseCoord, formulaBuff);
                    // Delete leading '='
                    formulaBuff.deleteCharAt(0);
                    out.write(XmlUtils.encodeStringAsUTF8Bytes(formulaBuff.toString(), false));

                    // skip to end element
                    while (mTokenizer.parseItem(mParsedItem)) {
                        if (mParsedItem.isEndElement(DEFINED_NAME)) {
                            transferCurrentItem(out);
                            break;
                        }
                    }

                    ++ nameCount;
                }
                else {  // name was deleted
                    mTokenizer.skipElement();
                    mXLSXFileMap.definedNameMap.removeElementAt(nameCount);
                }
            }
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                transferCurrentElement(out);
            }
            else {
                transferCurrentItem(out);
            }

            // This check comes after the transfer so that the definedNames end tag is written
            // before the loop stops.
            if (mParsedItem.isEndElement(DEFINED_NAMES)) {
                break;
            }
        }
    }

    /**
     * Streams one worksheet part to out, replacing the children the .stg model owns and adding
     * missing ones in schema order. prevOrderNumber is the order slot of the last listed child
     * seen.
     */
    private void writeWorksheetPart(OutputStream out,
            String worksheetPartName, SaveData saveData)
        throws IOException
    {
        int prevOrderNumber = -1;
        // Each worksheet's new-shape start index begins where the previous worksheet's ended, so
        // both vectors must hold at least one entry before the first worksheet is written.
        mNewVmlShapeStartIndexes.addElement(mNewVmlShapeStartIndexes.lastElement());
        mNewShapeStartIndexes.addElement(mNewShapeStartIndexes.lastElement());

        ZipEntry part = mZipFile.getEntry(worksheetPartName);
        InputStream in;
        if (part != null) {
            in = mZipFile.getFileBytes(part);
        }
        else {
            // .stg file has data for worksheet that is not in .xlsx file;
            // generate minimal worksheet part so that that data can be
            // written to .xlsx file.
            in = createWorksheetPart(false,
                saveData.file.mSheets[saveData.sheetIndex].defaultRowHeight);
        }

        mTokenizer.initialize(in);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(WORKSHEET)) {
                mRootDeclaresR = mParsedItem.getAttrIndex(XMLNS_R) != -1;
                transferCurrentItem(out);
                while (mTokenizer.parseItem(mParsedItem)) {
                    // Filling must happen before the current item is handled, so that the
                    // generated elements precede it in schema order.
                    int currOrderNumber =
                        fillInSkippedWorksheetElements(prevOrderNumber,
                            mParsedItem, out, saveData);
                    if (mParsedItem.isStartOrEmptyElement(DIMENSION)) {
                        // .stg file has more current information;
                        // don't transfer this.
                        skipCurrentElement();
                    }
                    else if (mParsedItem.isStartOrEmptyElement(SHEET_VIEWS)) {
                        writeSheetViews(out, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(SHEET_FORMAT_PR)) {
                        writeSheetFormatProperties(out, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(COLS)) {
                        writeCols(out, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(SHEET_DATA)) {
                        writeRowBlocks(out, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(SHEET_PROTECTION)) {
                        writeSheetProtections(out, saveData);
                    }
                    else if (mParsedItem.isStartOrEmptyElement(MERGE_CELLS)) {
                        writeMergedCells(out, saveData);
                    }
                    else if (mParsedItem.isStartElement(CONDITIONAL_FORMATTING)) {
                        writeConditionalFormatting(out, saveData);
                    }
                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                        transferCurrentElement(out);
                    }
                    else {
                        transferCurrentItem(out);
                    }
                    // Items whose order number is -1, such as end tags of children or text, do not
                    // advance the order, so they can never cause an element to be filled in twice.
                    if (currOrderNumber != -1) {
                        prevOrderNumber = currOrderNumber;
                    }
                }
            }
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                transferCurrentElement(out);
            }
            else {
                transferCurrentItem(out);
            }
        }
        in.close();
    }

    /**
     * Writes the model-owned children whose order slots lie strictly between the last listed child
     * seen and the current one, e.g. prevOrderNumber 1 and currOrderNumber 5 visits slots 2, 3 and
     * 4. Only the six elements tested below are ever generated; other skipped slots stay absent.
     */
    private int fillInSkippedWorksheetElements(int prevOrderNumber,
            XmlTokenizer.Item parsedItem, OutputStream out,
            SaveData saveData)
        throws IOException
    {
        int currOrderNumber =
            getChildOrderNumber(parsedItem, SHEET_ELEMENT_ORDER, WORKSHEET);
        if (currOrderNumber != -1) {
            // Insert any elements before currOrderNumber that don't
            // exist in original data but which must exist in that order.
            for (int i = prevOrderNumber + 1; i < currOrderNumber; ++ i) {
                if (Arrays.equals(SHEET_ELEMENT_ORDER[i], SHEET_VIEWS)) {
                    writeSheetViews(out, saveData);
                }
                else if (Arrays.equals(SHEET_ELEMENT_ORDER[i], SHEET_FORMAT_PR)) {
                    writeSheetFormatProperties(out, saveData);
                }
                else if (Arrays.equals(SHEET_ELEMENT_ORDER[i], COLS)) {
                    writeCols(out, saveData);
                }
                else if (Arrays.equals(SHEET_ELEMENT_ORDER[i], SHEET_PROTECTION)) {
                    writeSheetProtections(out, saveData);
                }
                else if (Arrays.equals(SHEET_ELEMENT_ORDER[i], MERGE_CELLS)) {
                    writeMergedCells(out, saveData);
                }
                else if (Arrays.equals(SHEET_ELEMENT_ORDER[i], LEGACY_DRAWING)) {
                    writeLegacyDrawing(out, saveData);
                }
            }
        }
        return currOrderNumber;
    }

    /**
     * Returns the index of the first entry in elementOrder that the item starts,
     * elementOrder.length for an unlisted child or the parent's end tag, and -1 for anything else.
     */
    private int getChildOrderNumber(XmlTokenizer.Item parsedItem,
        byte[][] elementOrder, byte[] parentElement)
    {
        int childOrderNumber = -1;
        for (int i = 0; i < elementOrder.length; ++ i) {
            if (parsedItem.isStartOrEmptyElement(elementOrder[i])) {
                childOrderNumber = i;
                break;
            }
        }
        // If no match was found and the item is an unlisted child or the
        // end of the parent element, use elementOrder.length, indicating
        // that all listed children come before it.
        if (childOrderNumber == -1 &&
                !parsedItem.isStartOrEmptyElement(parentElement) &&
                (parsedItem.type == XmlTokenizer.Item.START_ELEMENT ||
                    parsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT ||
                    parsedItem.isEndElement(parentElement))) {
            childOrderNumber = elementOrder.length;
        }
        return childOrderNumber;
    }

    /**
     * Only items of type 2 have content that needs skipping; any other item is already consumed.
     */
    private void skipCurrentElement()
    {
        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
            mTokenizer.skipElement();
        }
    }

    /**
     * Always writes a fresh sheetViews wrapper. The sheetView whose workbookViewId equals
     * bookViewCount - 1 gets its start tag, pane and selection from the model; every other
     * sheetView is copied unchanged.
     */
    private void writeSheetViews(OutputStream out, SaveData saveData)
        throws IOException
    {
        // Only export pane info (from .stg data model) in sheetView element corresponding
        // to last workbook view element.
        boolean wroteView = false;
        boolean foundSelection = false;
        PaneInfo paneInfo = saveData.file.mSheets[saveData.sheetIndex].paneInfo;

        mGeneratorBuffer.setLength(0);
        XmlUtils.insertStartElement(SHEET_VIEWS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        if (mParsedItem.isStartElement(SHEET_VIEWS)) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.isStartOrEmptyElement(SHEET_VIEW) &&
                        mParsedItem.getAttrIndex(WORKBOOK_VIEW_ID) != -1 &&
                        XmlUtils.parseIntAttrValue(mParsedItem,
                            mParsedItem.getAttrIndex(WORKBOOK_VIEW_ID)) ==
                        mXLSXFileMap.bookViewCount - 1) {
                    writeSheetViewStartElement(mParsedItem, out, saveData);
                    // When the pane is not split, the pane and selections come entirely from the
                    // model, and the loop below drops the original pane and selection children.
                    if (!paneInfo.isSplit) {
                        writePaneAndSelections(out, saveData);
                        foundSelection = true;
                    }
                    // For an empty original sheetView there are no children to read, but the end
                    // tag below is still needed because the start tag was always written open.
                    if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                        byte[] activePane;
                        if (paneInfo.isFrozen) {
                            activePane = getActiveFrozenPane(paneInfo);
                        }
                        else {
                            activePane = TOP_LEFT;
                        }
                        while (mTokenizer.parseItem(mParsedItem)) {
                            if (mParsedItem.isStartOrEmptyElement(PANE)) {
                                // A split pane keeps its original element, with activePane
                                // updated, and with the split counts and topLeftCell updated when
                                // frozen. Its contents are skipped, so it is written in the same
                                // form as an empty element.
                                if (paneInfo.isSplit) {
                                    mGenerator.initialize(mParsedItem);
                                    mGenerator.addOrUpdateAttribute(ACTIVE_PANE, activePane);
                                    if (paneInfo.isFrozen) {
                                        mGenerator.addOrUpdateAttribute(X_SPLIT, paneInfo.visibleFrozenColCount);
                                        mGenerator.addOrUpdateAttribute(Y_SPLIT, paneInfo.visibleFrozenRowCount);
                                        mGenerator.addOrUpdateAttribute(TOP_LEFT_CELL, generateCellRef(
                                            paneInfo.topVisibleUnfrozenRow, paneInfo.leftVisibleUnfrozenCol));
                                    }
                                    mGeneratorBuffer.setLength(0);
                                    mGenerator.generateXml(XmlTokenizer.Item.EMPTY_ELEMENT,
                                        mGeneratorBuffer, 0);
                                    out.write(
                                        mGeneratorBuffer.getArray(),
                                        mGeneratorBuffer.getArrayStart(),
                                        mGeneratorBuffer.getLength());
                                }
                                if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                    mTokenizer.skipElement();  // only need to skip contents
                                }
                            }
                            else if (mParsedItem.isStartOrEmptyElement(SELECTION)) {
                                // Only the selection for the active pane is replaced from the
                                // model; selections for other panes are copied.
                                if (paneInfo.isSplit) {
                                    int attrIndex = mParsedItem.getAttrIndex(PANE);
                                    if ((attrIndex != -1 && mParsedItem.isAttrValue(attrIndex, activePane)) ||
                                            (attrIndex == -1 && Arrays.equals(activePane, TOP_LEFT))) {
                                        foundSelection = true;
                                    }
                                    else {
                                        foundSelection = false;
                                    }
                                    if (foundSelection) {
                                        writeSelection(out, saveData, activePane, activePane);
                                    }
                                    else {
                                        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                            transferCurrentElement(out);
                                        }
                                        else {
                                            transferCurrentItem(out);
                                        }
                                    }
                                }
                                else {
                                    if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                        mTokenizer.skipElement();  // only need to skip contents
                                    }
                                }
                            }
                            else {
                                // If no selection for the active pane has appeared by the first
                                // other child or by the end of sheetView, one is written here, so
                                // the view always ends up with it.
                                if (!foundSelection && (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT ||
                                        mParsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT ||
                                        mParsedItem.isEndElement(SHEET_VIEW))) {
                                    writeSelection(out, saveData, activePane, activePane);
                                    foundSelection = true;
                                }
                                if (mParsedItem.isEndElement(SHEET_VIEW)) {
                                    break;
                                }
                                if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                                    transferCurrentElement(out);
                                }
                                else {
                                    transferCurrentItem(out);
                                }
                            }
                        }
                    }
                    mGeneratorBuffer.setLength(0);
                    XmlUtils.insertEndElement(SHEET_VIEW, mGeneratorBuffer, 0);
                    out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                        mGeneratorBuffer.getLength());
                    wroteView = true;
                }
                else if (mParsedItem.isEndElement(SHEET_VIEWS)) {
                    break;
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                    transferCurrentElement(out);
                }
                else {
                    transferCurrentItem(out);
                }
            }
        }

        // Also covers files with no sheetViews element at all, or none matching the last workbook
        // view.
        if (!wroteView) {  // i.e., no matching sheetView element
            writeSheetViewStartElement(null, out, saveData);
            writePaneAndSelections(out, saveData);
            mGeneratorBuffer.setLength(0);
            XmlUtils.insertEndElement(SHEET_VIEW, mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        mGeneratorBuffer.setLength(0);
        XmlUtils.insertEndElement(SHEET_VIEWS, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());
    }

    /**
     * topLeftCell uses the first frozen row or column when any are frozen, and the first unfrozen
     * one otherwise. When parsedItem is null a new sheetView is built whose workbookViewId is
     * bookViewCount - 1, never below 0; with bookViewCount 0 it is 0.
     */
    private void writeSheetViewStartElement(XmlTokenizer.Item parsedItem,
        OutputStream out, SaveData saveData)
        throws IOException
    {
        PaneInfo paneInfo = saveData.file.mSheets[saveData.sheetIndex].paneInfo;
        int topRow;
        if (paneInfo.visibleFrozenRowCount == 0) {
            topRow = paneInfo.topVisibleUnfrozenRow;
        }
        else {
            topRow = paneInfo.topVisibleFrozenRow;
        }
        int leftCol;
        if (paneInfo.visibleFrozenColCount == 0) {
            leftCol = paneInfo.leftVisibleUnfrozenCol;
        }
        else {
            leftCol = paneInfo.leftVisibleFrozenCol;
        }

        if (parsedItem != null) {
            mGenerator.initialize(parsedItem);
        }
        else {
            mGenerator.initialize(SHEET_VIEW, XmlTokenizer.Item.START_ELEMENT);
            mGenerator.addOrUpdateAttribute(WORKBOOK_VIEW_ID,
                Math.max(0, mXLSXFileMap.bookViewCount - 1));
        }

        // tabSelected is removed from every other sheet so that only the active sheet carries it.
        if (saveData.sheetIndex == saveData.file.getActiveSheet()) {
            mGenerator.addOrUpdateAttribute(TAB_SELECTED, 1);
        }
        else {
            mGenerator.deleteAttribute(TAB_SELECTED);
        }
        mGenerator.addOrUpdateAttribute(TOP_LEFT_CELL,
            generateCellRef(topRow, leftCol));
        mGeneratorBuffer.setLength(0);
        // The start tag is left open; callers must write the matching sheetView end tag.
        mGenerator.generateXml(XmlTokenizer.Item.START_ELEMENT, mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());
    }

    /**
     * Writes one selection for each visible pane. For example, 2 frozen columns and no frozen rows
     * give xSplit 2, activePane topRight, and selections for topLeft and topRight.
     */
    private void writePaneAndSelections(OutputStream out, SaveData saveData)
        throws IOException
    {
        PaneInfo paneInfo = saveData.file.mSheets[saveData.sheetIndex].paneInfo;
        if (paneInfo.isFrozen) {
            mGenerator.initialize(PANE, XmlTokenizer.Item.EMPTY_ELEMENT);
            if (paneInfo.visibleFrozenColCount > 0) {
                mGenerator.addOrUpdateAttribute(X_SPLIT, paneInfo.visibleFrozenColCount);
            }
            if (paneInfo.visibleFrozenRowCount > 0) {
                mGenerator.addOrUpdateAttribute(Y_SPLIT, paneInfo.visibleFrozenRowCount);
            }
            mGenerator.addOrUpdateAttribute(TOP_LEFT_CELL,
                generateCellRef(paneInfo.topVisibleUnfrozenRow, 
                paneInfo.leftVisibleUnfrozenCol));
            byte[] activePane = getActiveFrozenPane(paneInfo);
            mGenerator.addOrUpdateAttribute(ACTIVE_PANE, activePane);
            mGenerator.addOrUpdateAttribute(STATE, FROZEN);
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());

            writeSelection(out, saveData, TOP_LEFT, activePane);
            if (paneInfo.visibleFrozenColCount > 0) {
                writeSelection(out, saveData, TOP_RIGHT, activePane);
            }
            if (paneInfo.visibleFrozenRowCount > 0) {
                writeSelection(out, saveData, BOTTOM_LEFT, activePane);
            }
            if (paneInfo.visibleFrozenColCount > 0 && paneInfo.visibleFrozenRowCount > 0) {
                writeSelection(out, saveData, BOTTOM_RIGHT, activePane);
            }
        }
        else {  // not frozen (maybe split)
            writeSelection(out, saveData, TOP_LEFT, TOP_LEFT);
        }
    }

    /**
     * The active pane is the one holding unfrozen cells: bottomRight with frozen rows and columns,
     * topRight with columns only, bottomLeft with rows only, and topLeft when nothing is frozen.
     */
    private byte[] getActiveFrozenPane(PaneInfo paneInfo)
    {
        byte[] activePane = TOP_LEFT;
        if (paneInfo.visibleFrozenColCount > 0 && paneInfo.visibleFrozenRowCount > 0) {
            activePane = BOTTOM_RIGHT;
        }
        else if (paneInfo.visibleFrozenColCount > 0) {
            activePane = TOP_RIGHT;
        }
        else if (paneInfo.visibleFrozenRowCount > 0) {
            activePane = BOTTOM_LEFT;
        }
        return activePane;
    }

    private void writeSelection(OutputStream out, SaveData saveData,
        byte[] pane, byte[] activePane) throws IOException
    {
        PaneInfo paneInfo = saveData.file.mSheets[saveData.sheetIndex].paneInfo;
        CellRange selection = saveData.file.mSheets[saveData.sheetIndex].selection;
        byte[] activeCellRef;
        byte[] selectionRef;

        // Only the active pane carries the real selection. The others get a single cell: the
        // top-left visible cell of that pane.
        if (Arrays.equals(pane, activePane)) {
            // use the active cell/selection range
            activeCellRef = generateCellRef(selection.rowAnchor, selection.columnAnchor);
            selectionRef = generateCellArea(selection);
        } else { // an inactive pane
             // use the first cell that is visible in the pane
            int row, column;
            if (Arrays.equals(pane, TOP_LEFT)) {
                if (paneInfo.visibleFrozenRowCount > 0) {
                    // at least one frozen row is visible
                    row = paneInfo.topVisibleFrozenRow;
                } else {
                    row = paneInfo.topVisibleUnfrozenRow;
                }
                if (paneInfo.visibleFrozenColCount > 0) {
                    // at least one frozen column is visible
                    column = paneInfo.leftVisibleFrozenCol;
                } else {
                    column = paneInfo.leftVisibleUnfrozenCol;
                }
            } else if (Arrays.equals(pane, TOP_RIGHT)) {
                if (paneInfo.visibleFrozenRowCount > 0) {
                    // at least one frozen row is visible
                    row = paneInfo.topVisibleFrozenRow;
                } else {
                    row = paneInfo.topVisibleUnfrozenRow;
                }
                column = paneInfo.leftVisibleUnfrozenCol;
            } else if (Arrays.equals(pane, BOTTOM_LEFT)) {
                row = paneInfo.topVisibleUnfrozenRow;
                if (paneInfo.visibleFrozenColCount > 0) {
                    // at least one frozen column is visible
                    column = paneInfo.leftVisibleFrozenCol;
                } else {
                    column = paneInfo.leftVisibleUnfrozenCol;
                }
            } else {
                row = paneInfo.topVisibleUnfrozenRow;
                column = paneInfo.leftVisibleUnfrozenCol;
            }
            selectionRef = activeCellRef = generateCellRef(row, column);
        }

        mGenerator.initialize(SELECTION, XmlTokenizer.Item.EMPTY_ELEMENT);
        // topLeft is the default pane value, so the attribute is left out for it.
        if (!Arrays.equals(pane, TOP_LEFT)) {
            mGenerator.addOrUpdateAttribute(PANE, pane);
        }
        mGenerator.addOrUpdateAttribute(ACTIVE_CELL, activeCellRef);
        mGenerator.addOrUpdateAttribute(SQREF, selectionRef);

        // recreate full selection element and remove from input stream
        mGeneratorBuffer.setLength(0);
        mGenerator.generateXml(mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        // Replaces the parsed selection element with the regenerated one.
        if (mParsedItem.isStartElement(SELECTION)) {
            mTokenizer.skipElement();
        }
    }

    private byte[] generateCellRef(int row, int column)
    {
        int pos = 0;
        // 16 bytes hold a three-letter label plus the 10-byte digit scratch area of
        // appendNonNegativeNumber.
        byte[] bigBuffer = new byte[16];

        pos += appendColumnLabel(column, bigBuffer, pos);
        pos += appendNonNegativeNumber(row + 1, bigBuffer, pos);
        return Arrays.copy(bigBuffer, 0, pos);
    }

    private byte[] generateCellArea(CellRange cellRange)
    {
        int pos = 0;
        // 32 bytes cover two labels, the colon and the digit scratch area needed by the second
        // reference.
        byte[] bigBuffer = new byte[32];

        pos += appendColumnLabel(cellRange.left(), bigBuffer, pos);
        pos += appendNonNegativeNumber(cellRange.top() + 1, bigBuffer, pos);
        if (cellRange.rowExtension != 0 || cellRange.columnExtension != 0) {
            // not a single cell
            bigBuffer[pos++] = ':';
            pos += appendColumnLabel(cellRange.right(), bigBuffer, pos);
            pos += appendNonNegativeNumber(cellRange.bottom() + 1, bigBuffer, pos);
        }
        return Arrays.copy(bigBuffer, 0, pos);
    }

    private void writeSheetFormatProperties(OutputStream out, SaveData saveData)
        throws IOException
    {
        Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];

        // An existing element keeps its other attributes; only zeroHeight is updated.
        if (mParsedItem.isStartOrEmptyElement(SHEET_FORMAT_PR)) {
            mGenerator.initialize(mParsedItem);
        } else {
            // setup the sheet format properties data
            mGenerator.initialize(SHEET_FORMAT_PR, XmlTokenizer.Item.EMPTY_ELEMENT);
        }

        // check and update any attributes
        if ((sheet.defaultRowFlags & 0x20) != 0) {
            mGenerator.addOrUpdateAttribute(ZERO_HEIGHT, 1);
        } else {
            mGenerator.deleteAttribute(ZERO_HEIGHT);
        }

        // generate the element if it has any attributes
        if (mGenerator.getAttributeCount() > 0) {
            mGeneratorBuffer.setLength(0);
            mGenerator.generateXml(XmlTokenizer.Item.EMPTY_ELEMENT, mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start element
        if (mParsedItem.isStartElement(SHEET_FORMAT_PR)) {
            mTokenizer.skipElement();
        }
    }

    private void writeCols(OutputStream out, SaveData saveData) throws IOException
    {
        // fetch the column format data
        IntVector ranges = saveData.file.mSheets[saveData.sheetIndex].columnFormatRanges;
        DDataBuffer data = saveData.file.mSheets[saveData.sheetIndex].columnFormatData;
        int defaultWidth = saveData.file.mSheets[saveData.sheetIndex].defaultColumnWidth;
        boolean wroteCol = false;

        // consolidate similar column ranges
        ColumnFormatPlex.consolidateColumns(ranges, data);

        // setup the generator to write the cols data
        mGeneratorBuffer.setLength(0);
        XmlUtils.insertStartElement(COLS, mGeneratorBuffer,
            mGeneratorBuffer.getLength());

        // write out the cols
        data.setPosition(0);
        // ranges holds boundaries, so it has one fewer range than elements. Range i spans 0-based
        // columns [ranges[i], ranges[i+1]).
        for (int i = 0; i < ranges.size() - 1; i++) {
            // All three shorts are read even for skipped ranges so the data stays aligned with the
            // range index.
            int width = data.readShort();
            int style = data.readShort();
            int flags = data.readShort();
            if (width != defaultWidth || style != 0 || flags != 0) {
                wroteCol = true;

                // setup the col element
                mGenerator.initialize(COL, XmlTokenizer.Item.EMPTY_ELEMENT);
                // The start is converted to 1-based. The exclusive 0-based end equals the
                // inclusive 1-based max: ranges 0 and 3 give min 1, max 3.
                mGenerator.addOrUpdateAttribute(MIN, ranges.elementAt(i) + 1);
                mGenerator.addOrUpdateAttribute(MAX, ranges.elementAt(i + 1));
                mGenerator.addOrUpdateAttribute(WIDTH,
                    XmlUtils.getUTF8BytesFromString(Double.toString(twipsToChars(width))));
                if (style != 0) {
                    mGenerator.addOrUpdateAttribute(STYLE, style);
                }

                // optionally add attributes based on the flags
                if (flags != 0) {
                    if ((flags & 1) != 0) {
                        mGenerator.addOrUpdateAttribute(HIDDEN, 1);
                    }
                    if ((flags & 4) != 0) {
                        mGenerator.addOrUpdateAttribute(BEST_FIT, 1);
                    }
                    if ((flags & 0x1000) != 0) {
                        mGenerator.addOrUpdateAttribute(COLLAPSED, 1);
                    }
                    if ((flags & 2) != 0) {
                        mGenerator.addOrUpdateAttribute(CUSTOM_WIDTH, 1);
                    }
                    if ((flags & 8) != 0) {
                        mGenerator.addOrUpdateAttribute(PHONETIC, 1);
                    }
                    // Bits 8-10 give an outline level of 0-7.
                    int level = (flags & 0x700) >> 8;
                    if (level > 0) {
                        mGenerator.addOrUpdateAttribute(OUTLINE_LEVEL, level);
                    }
                }

                // generate the XML
                mGenerator.generateXml(mGeneratorBuffer,
                    mGeneratorBuffer.getLength());
            }
        }

        // write out </cols> if we outputted any cols
        XmlUtils.insertEndElement(COLS, mGeneratorBuffer,
            mGeneratorBuffer.getLength());
        // The cols element is emitted only when at least one col differs from the default width
        // with no style or flags.
        if (wroteCol) {
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start element
        if (mParsedItem.isStartElement(COLS)) {
            mTokenizer.skipElement();
        }
    }

    private void writeRowBlocks(OutputStream out, SaveData saveData) throws IOException
    {
        // fetch the sheet and row index limits
        SheetToGoFile stgFile = saveData.file;
        int sheetIndex = saveData.sheetIndex;
        int lastRow = stgFile.mSheets[sheetIndex].lastRow;

        CellIterator cellIterator = new CellIterator();
        int formattedRowIndex = getNextFormattedRow(stgFile, sheetIndex, 0);

        boolean rowHasData = false;
        boolean rowHasFormatting = false;

        XLSXDataProvider formulaDataProvider = new XLSXDataProvider(stgFile,
            mFilePath);

        // setup the update status items
        saveData.statusUpdater.setStageControlValues(lastRow + 1,
            Math.max(50, (lastRow + 1) / 30));

        // open the `sheetData` element
        mGeneratorBuffer.setLength(0);
        // The second argument tracks whether an end tag is appended later: 2 when it is, 4 when it
        // is not. Here the closing tag is written only when lastRow != -1, and rows without cells
        // get no </row>.
        mGenerator.initialize(SHEET_DATA,
            lastRow != -1
                ? 2
                : 4);
        mGenerator.generateXml(mGeneratorBuffer, 0);
        out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
            mGeneratorBuffer.getLength());

        // initialize the cell iterator to row 0
        cellIterator.init(stgFile, sheetIndex, 0, 0);

        // put the first cell into the cell iterator
        if (!stgFile.getNextCell(cellIterator)) {
            // MAX_ROW_COUNT is past any real row, so it never matches currRow. It also leaves the
            // skip-ahead below limited by formatted rows only.
            cellIterator.currentCell.row = SheetToGoFile.MAX_ROW_COUNT;
        }

        // loop over the rows in the worksheet that have data or formatting
        mGeneratorBuffer.setLength(0);
        for (int currRow = 0; currRow <= lastRow; currRow++) {
            saveData.statusUpdater.updateStatus(currRow);

            // see if any data is on this row
            if (currRow == cellIterator.currentCell.row) {
                rowHasData = true;
            }

            // see if any formatting is on this row
            if (currRow == formattedRowIndex) {
                rowHasFormatting = true;
            }

            if (!rowHasData && !rowHasFormatting) {
                // skip ahead to the next index of interest
                currRow = Math.min(cellIterator.currentCell.row,
                    formattedRowIndex) - 1;
                continue;
            }

            // initialize the row generator
            mGenerator.initialize(ROW,
                rowHasData
                    ? 2
                    : 4);
            addRowAttributes(stgFile, sheetIndex, currRow, mGenerator);
            mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());

            // setup the next interesting formatted row
            if (rowHasFormatting) {
                // Searched only after a formatted row is consumed, so each range is scanned once
                // as the loop advances.
                formattedRowIndex = getNextFormattedRow(stgFile, sheetIndex, currRow + 1);
            }
            
            // add the cells of the row
            if (rowHasData) {
                // add each cell to the row
                while (cellIterator.currentCell.row == currRow) {
                    appendCell(formulaDataProvider, cellIterator.currentCell,
                        mGeneratorBuffer);

                    if (!stgFile.getNextCell(cellIterator)) {
                        // set the row to the invalid value
                        cellIterator.currentCell.row = SheetToGoFile.MAX_ROW_COUNT;
                        break;
                    }
                }
                XmlUtils.insertEndElement(ROW, mGeneratorBuffer,
                    mGeneratorBuffer.getLength());
            }

            // write out the row and reset for next row
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
            mGeneratorBuffer.setLength(0);
            rowHasData = rowHasFormatting = false;
        }

        // close the sheetData element
        if (lastRow != -1) {
            mGeneratorBuffer.setLength(0);
            XmlUtils.insertEndElement(SHEET_DATA, mGeneratorBuffer, 0);
            out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(),
                mGeneratorBuffer.getLength());
        }

        // skip if a start sheetData element
        if (mParsedItem.isStartElement(SHEET_DATA)) {
            mTokenizer.skipElement();
        }
    }

    /**
     * Returns the first row at or after startRowIndex whose format differs from the sheet
     * defaults, or MAX_ROW_COUNT if none. Each range holds three shorts: height, format index (-1
     * for none) and flags.
     */
    private int getNextFormattedRow(SheetToGoFile stgFile, int sheetIndex, int startRowIndex)
        throws IOException
    {
        int rowIndex = SheetToGoFile.MAX_ROW_COUNT;
        Sheet sheet = stgFile.mSheets[sheetIndex];

        int rangeCount = sheet.rowFormatRanges.size() - 1;
        for (int rangeIndex = RowFormatPlex.seekRowData(sheet.rowFormatRanges,
                sheet.rowFormatData, startRowIndex); rangeIndex < rangeCount;
            rangeIndex++) {
            int rowHeight = sheet.rowFormatData.readShort();
            int rowFormat = sheet.rowFormatData.readShort();
            int rowFlags = sheet.rowFormatData.readShort();
            if (rowHeight != sheet.defaultRowHeight || rowFormat != -1
                || rowFlags != sheet.defaultRowFlags) {
                // non default formatting found on this (or the following) row
                rowIndex = Math.max(startRowIndex,
                    sheet.rowFormatRanges.elementAt(rangeIndex));
                break;
            }
        }

        return rowIndex;
    }

    private void addRowAttributes(SheetToGoFile stgFile, int sheetIndex, int rowIndex,
        XmlGenerator rowElement)
    {
        // get all the format data
        Sheet sheet = stgFile.mSheets[sheetIndex];
        IntVector rowFormatRanges = sheet.rowFormatRanges;
        DDataBuffer rowFormatData = sheet.rowFormatData;

        // seek to the row format data
        RowFormatPlex.seekRowData(rowFormatRanges, rowFormatData, rowIndex);
        int miyRw = rowFormatData.readShort();
        int ixfe = rowFormatData.readShort();
        int grbit = rowFormatData.readShort();

        // add the row format
        mGenerator.addOrUpdateAttribute(R, rowIndex + 1);
        if (ixfe != -1) {
            mGenerator.addOrUpdateAttribute(CUSTOM_FORMAT, 1);
            mGenerator.addOrUpdateAttribute(S, ixfe);
        }
        if (miyRw != sheet.defaultRowHeight) {
            mGenerator.addOrUpdateAttribute(HT,
                getPointSizeAttrValue(miyRw));
        }

        // optionally add attributes based on the flags
        if (grbit != 0) {
            if ((grbit & 0x10) != 0) {
                mGenerator.addOrUpdateAttribute(COLLAPSED, 1);
            }
            // Bits 0-2 give an outline level of 0-7.
            int outlineLevel = (grbit & 7) >> 0;
            if (outlineLevel > 0) {
                mGenerator.addOrUpdateAttribute(OUTLINE_LEVEL, outlineLevel);
            }
            if ((grbit & 8) != 0) {
                mGenerator.addOrUpdateAttribute(PH, 1);
            }
            if ((grbit & 0x200) != 0) {
                mGenerator.addOrUpdateAttribute(THICK_BOT, 1);
            }
            if ((grbit & 0x100) != 0) {
                mGenerator.addOrUpdateAttribute(THICK_TOP, 1);
            }
            if ((grbit & 0x40) != 0) {
                mGenerator.addOrUpdateAttribute(CUSTOM_HEIGHT, 1);
            }
            if ((grbit & 0x20) != 0) {
                mGenerator.addOrUpdateAttribute(HIDDEN, 1);
            }
        }
    }

    private void appendCell(FormulaDataProvider dataProvider, Cell cell,
        DataBuffer buffer)
    {
        final int HALF_MAX_BYTES = 72;
        // Length of ' xml:space="preserve"' (1 + 9 + 1 + 10 bytes).
        final int SPACE_PRESERVE_LEN = 21;
        int length = buffer.getLength();
        // Reserves room for the fixed parts of the cell: tag, reference, style, phonetic flag,
        // type and the closing tags. Formula and long values reserve more before they are written.
        int maxCapacity = HALF_MAX_BYTES * 2; // some comfortable space
        buffer.ensureCapacity(length + maxCapacity);
        byte[] data = buffer.getArray();
        int pos = buffer.getArrayPosition();
        data[pos++] = '<';
        data[pos++] = 'c';

        // append the cell reference
        pos += appendCellReference(cell, data, pos);

        // check the cell formatting
        if (cell.formatIndex != SheetToGoFile.DEFAULT_COLUMN_FORMAT) {
            // non-default cell formatting
            pos += appendCellFormat(cell, data, pos);
        }
        if (cell.showPhonetic) {
            pos += appendCellPhoneticFlag(data, pos);
        }

        // check the cell type
        if (cell.type != Cell.VALUE_TYPE_BLANK && cell.type != Cell.VALUE_TYPE_DOUBLE) {
            pos += appendCellType(cell, data, pos);
        }

        // Type 1 never gets a value element. Without a formula it becomes a self-closing <c .../>.
        if (cell.type == Cell.VALUE_TYPE_BLANK
            && cell.formulaIndex == -1) {
            // no value and no formula: empty element
            data[pos++] = '/';
            data[pos++] = '>';
        } else {
            data[pos++] = '>';

            if (cell.formulaIndex != -1) {
                int arrayStart = buffer.getArrayStart();
                StringBuffer buff = new StringBuffer();
                CellRef baseCoord = new CellRef();
                baseCoord.sheet = cell.sheet;
                baseCoord.row = cell.row;
                baseCoord.col = cell.column;
                FormulaDisplay.getFormulaString(dataProvider,
                    dataProvider.getFormula(cell.formulaIndex), baseCoord,
                    buff);
                String formulaString = buff.toString();

                byte [] formulaStringBytes =
                    XmlUtils.encodeStringAsUTF8Bytes(formulaString, false);
                int formulabyteLen = formulaStringBytes.length;
                
                // make room for the formula element
                buffer.ensureCapacity(pos + SPACE_PRESERVE_LEN +
                    formulaStringBytes.length + HALF_MAX_BYTES);
                data = buffer.getArray();
                int arrayAdvance = buffer.getArrayStart() - arrayStart;
                pos += arrayAdvance;
                
                data[pos++] = '<';
                data[pos++] = 'f';

                // the first byte of the formula string is not written;
                // leading whitespace in the rest needs xml:space="preserve"
                if (formulabyteLen > 1 && formulaStringBytes[1] <= 32) {
                    pos += appendSpacePreserveAttr(data, pos);
                }
                data[pos++] = '>';
                
                for (int k = 1; k < formulabyteLen; k++) {
                    data[pos++] = formulaStringBytes[k];
                }
                
                data[pos++]='<';
                data[pos++]='/';
                data[pos++]='f';
                data[pos++]='>';
            }

            if (cell.type != Cell.VALUE_TYPE_BLANK) {
                if (cell.type == Cell.VALUE_TYPE_STRING && cell.formulaIndex != -1) {
                    int arrayStart = buffer.getArrayStart();
                    // account for extra space
                    int len = getFormulaString((int) cell.value).length();
                    // Up to 3 UTF-8 bytes per UTF-16 char of the string. Same array re-fetch and
                    // position shift as for the formula.
                    buffer.ensureCapacity(pos + SPACE_PRESERVE_LEN
                        + (len*3) + 8);
                    data = buffer.getArray();
                    int arrayAdvance = buffer.getArrayStart() - arrayStart;
                    pos += arrayAdvance;
                }
                
                pos += this.appendCellValue(cell, data, pos);
            }
            data[pos++] = '<';
            data[pos++] = '/';
            data[pos++] = 'c';
            data[pos++] = '>';
        }

        // adjust the position and length of the buffer
        buffer.setLength(buffer.getArrayStart() + pos);
        buffer.setPosition(buffer.getLength());
    }

    /**
     * Appends a cell reference (attribute 'r') to the specified data buffer.
     * 
     * @param cell   the cell reference.
     * @param data   the buffer to append data to.
     * @param pos    the position in the buffer to start writing.
     * 
     * @return the number of bytes written.  
     */
    private int appendCellReference(Cell cell, byte[] data, int pos)
    {
        int origPos = pos;
        data[pos++] = ' ';
        data[pos++] = 'r';
        data[pos++] = '=';
        data[pos++] = '\"';
        pos += appendColumnLabel(cell.column, data, pos);
        pos += appendNonNegativeNumber(cell.row + 1, data, pos);
        data[pos++] = '\"';
        // return the amount of buffer written
        return pos - origPos;
    }

    /**
     * Converts a 0-based column index to its letter label, at most three bytes: 0 -> "A", 25 ->
     * "Z", 26 -> "AA", 27 -> "AB". 702 is the first three-letter index ("AAA"), so 702 -> "AAA".
     */
    private int appendColumnLabel(int columnIndex, byte[] buffer, int pos)
    {
        int num = columnIndex;
        int origPos = pos;

        // append the column label
        while (num >= 26) {
            if (num < 702) {
                buffer[pos++] = (byte)(65 + (num / 26) - 1);
                num %= 26;
            } else {
                // Three-letter case: emit the leading letter, then map the rest into 26..701 so
                // the two-letter branch finishes it. For 702: 'A', then num = 26, which gives
                // "AA".
                buffer[pos++] = (byte)(65 + ((num - 702) / 676));
                num = ((num - 702) % 676 + 26);
            }
        }
        buffer[pos++] = (byte)(65 + num);

        return pos - origPos;
    }

    /**
     * Writes the decimal digits of number at pos and returns the count. Digits are first built
     * backwards ending at pos + 9, so the buffer needs 10 spare bytes past pos even for short
     * numbers. number must not be negative.
     */
    private int appendNonNegativeNumber(int number, byte[] buffer, int pos)
    {
        int buffPos = pos + 9;

        if (number != 0) {
            // write the digits backwards, then move them into place
            while (number > 0) {
                buffer[buffPos--] = (byte)((number % 10) + '0');
                number /= 10;
            }

            // For 123: digits land at pos+7..pos+9, buffPos ends at pos+6, so 3 bytes are copied
            // down to pos.
            int bytesWritten = (pos + 9) - buffPos;
            System.arraycopy(buffer, buffPos + 1, buffer, pos, bytesWritten);
            return bytesWritten;
        } else {
            buffer[pos] = '0';
            return 1;
        }
    }

    private int appendCellPhoneticFlag(byte[] data, int pos)
    {
        data[pos++] = ' ';
        data[pos++] = 'p';
        data[pos++] = 'h';
        data[pos++] = '=';
        data[pos++] = '\"';
        data[pos++] = '1';
        data[pos++] = '\"';
        return 7;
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
            case Cell.VALUE_TYPE_STRING:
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
            case Cell.VALUE_TYPE_ERROR:
                data[pos++] = 'e';
                break;
            case Cell.VALUE_TYPE_BOOL:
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
        formulaString = (cell.formulaIndex != -1) && (cell.type == Cell.VALUE_TYPE_STRING);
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
            case Cell.VALUE_TYPE_STRING:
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
            case Cell.VALUE_TYPE_DOUBLE:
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
            case Cell.VALUE_TYPE_ERROR:
                // Only the listed values write error text. Any other value leaves <v></v> empty.
                switch ((int)cell.value)
                {
                    case XLS_BOOLERR_NULL:
                        System.arraycopy(E_NULL, 0, data, pos, E_NULL.length);
                        pos += E_NULL.length;
                        break;
                    case XLS_BOOLERR_DIV0:
                        System.arraycopy(E_DIV0, 0, data, pos, E_DIV0.length);
                        pos += E_DIV0.length;
                        break;
                    case XLS_BOOLERR_VALUE:
                        System.arraycopy(E_VALUE, 0, data, pos, E_VALUE.length);
                        pos += E_VALUE.length;
                        break;
                    case XLS_BOOLERR_REF:
                        System.arraycopy(E_REF, 0, data, pos, E_REF.length);
                        pos += E_REF.length;
                        break;
                    case XLS_BOOLERR_NAME:
                        System.arraycopy(E_NAME, 0, data, pos, E_NAME.length);
                        pos += E_NAME.length;
                        break;
                    case XLS_BOOLERR_NUM:
                        System.arraycopy(E_NUM, 0, data, pos, E_NUM.length);
                        pos += E_NUM.length;
                        break;
                    case XLS_BOOLERR_NA:
                        System.arraycopy(E_NA, 0, data, pos, E_NA.length);
                        pos += E_NA.length;
                        break;
                }
                break;
            case Cell.VALUE_TYPE_BOOL:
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
            mGenerator.initialize(SHEET_PROTECTION, XmlTokenizer.Item.EMPTY_ELEMENT);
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
                mGenerator.initialize(LEGACY_DRAWING, XmlTokenizer.Item.EMPTY_ELEMENT);
                mGenerator.addOrUpdateAttribute(R_ID, rId);
                if (!mRootDeclaresR)
                    mGenerator.addOrUpdateAttribute(XMLNS_R, R_NAMESPACE);
                mGenerator.generateXml(mGeneratorBuffer, 0);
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
                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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
        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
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

	/**
	 * Writes out all comments of the sheet as a single list:
	 * <pre>
     *    &ltcommentList> 
	 *		&ltcomment ref="C3" authorId="1">
     *			...
     *		&lt/comment> 
	 *	  &lt/commentList> 
	 * </pre>
	 * The existing comment list in the part is skipped and parsing resumes after it.
	 * @param out
	 * @param saveData
	 * @param authorNames a list of author names for the workbook, where the referenced author name is stored by index
	 * @throws IOException
	 */
	private void writeCommentList(TrackingOutputStream out,
			SaveData saveData, Vector  authorNames) throws IOException {
		NoteCellRef[] comments = saveData.file.mSheets[saveData.sheetIndex].noteCellRefs;
		final int commentCount = comments.length;
		int savePos;

		// At a start element, the old list is skipped up to its end. An empty element has no
		// content, so its own end byte is where trailing content resumes.
		if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			savePos = mTokenizer.skipElement(); // this is the END of the element
		else // we are already at the end
			savePos = mParsedItem.endByte;		

		// write out the enclosing element
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertStartElement(COMMENT_LIST, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		
		// Each pass records where the comment starts, as a byte offset from the start of this
		// part, and then rewrites the note's stringId to its new mNewCommentMap index with bit 30
		// set. After this loop, every note on the sheet reads as an existing comment.
		for(int i=0; i<commentCount; i++) {
			// Create the relation between the new comment and the stg note
			mNewCommentMap = (SheetLocation[]) Arrays.add(
					mNewCommentMap,
					new SheetLocation(saveData.sheetIndex, out.getNumBytesWritten()),
					true);
			// Bit 30 of stringId marks a comment that already exists in the package. Masking with
			// 0xbfffffff clears only that bit and leaves the index into mXLSXFileMap.commentMap;
			// for example, 0x40000005 gives index 5.
			if((comments[i].stringId & 0x40000000) != 0) {
				// an existing comment: either from this sheet, or copied from another
				// sheet, in which case its author is written from the cached copy
				int commentIndex = comments[i].stringId & 0xbfffffff;
				String commentAuthor;
				// A comment from this sheet is re-read from the cached part at its original
				// offset, and a null author keeps its authorId. A comment copied from another
				// sheet is read from its cached bytes, and its author is mapped to an index in
				// this workbook's list.
				if (mXLSXFileMap.commentMap[commentIndex].sheetIndex == saveData.sheetIndex) {
					int commentPos = mXLSXFileMap.commentMap[commentIndex].offset;
					commentAuthor = null;
					// use the author in the comment
					mCachedCommentIS.setPosition(commentPos);
					mTokenizer.initialize(mCachedCommentIS);
				} else {
					// use the author in the comment we copied
					CachedComment cachedComment	= (CachedComment)mCopiedComments.get(
							new Integer(commentIndex));
					commentAuthor = cachedComment.author;
					DataBuffer commentXml = cachedComment.rawXmlComment;
					ByteArrayInputStream in = new ByteArrayInputStream(
							commentXml.getArray(), commentXml.getArrayStart(), commentXml.getLength());
					mTokenizer.initialize(in);
				}
				writeExistingComment(out, comments[i], authorNames, commentAuthor);
			}
			else 
				writeNewComment(out, comments[i], authorNames);
			// now refer to the comment in mNewCommentMap
			comments[i].stringId = (mNewCommentMap.length - 1) | 0x40000000;
		}
		
		// write out the enclosing element
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(COMMENT_LIST, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// resume reading trailing content
		mCachedCommentIS.setPosition(savePos);
		// The tokenizer was pointed at each comment's source in turn, so it must be reset to the
		// byte after the old comment list. Otherwise parsing would continue inside the last
		// comment.
		mTokenizer.initialize(mCachedCommentIS, savePos);
	}

	// copy an existing comment, updating its cell reference and, if copied, its author
	private void writeExistingComment(OutputStream out, NoteCellRef stgComment,
			Vector authorNames, String copiedAuthor) throws IOException {
		
		while(mTokenizer.parseItem(mParsedItem)) {
			// The comment start tag is matched before the generic start-element case, so it is
			// regenerated instead of copied whole with its children.
			if(mParsedItem.isStartElement(COMMENT)) {
				// write the original attributes, overwriting any IDs as required
				mGenerator.initialize(mParsedItem);
				// over write the ref value, since we may have inserted or deleted rows or columns and/or moved data
				mGenerator.addOrUpdateAttribute(REF, generateCellRef(stgComment.row, stgComment.col));
				if(copiedAuthor != null) {
					mGenerator.addOrUpdateAttribute(AUTHOR_ID, 
							getCommentAuthorIndex(copiedAuthor, authorNames));
				}
				mGeneratorBuffer.setLength(0);
				mGenerator.generateXml(mGeneratorBuffer, 0);
				out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
			} else if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				transferCurrentElement(out);
			} else {
				transferCurrentItem(out);
			}
			// This is checked after the item has been written, so the closing comment tag is
			// copied before the loop stops.
			if(mParsedItem.isEndElement(COMMENT))
				// we're done
				break;
		}
	}

	// write out the user authored data and the required defaults
	private void writeNewComment(OutputStream out, NoteCellRef stgComment, 
			Vector authorNames) throws IOException {
		
		// Masking with 0xdfffffff clears only bit 29 and leaves the index into commentStrings and
		// commentUserNames; for example, 0x20000003 gives 3.
		int newCommentIndex = stgComment.stringId & 0xdfffffff;
		String newComment = mXLSXFileMap.commentStrings[newCommentIndex];
		String authorLineCap = ":\r\n";

		mGeneratorBuffer.setLength(0);
		mGenerator.initialize(COMMENT, XmlTokenizer.Item.START_ELEMENT);
		mGenerator.addOrUpdateAttribute(REF, generateCellRef(stgComment.row, stgComment.col));
		mGenerator.addOrUpdateAttribute(AUTHOR_ID, 
				getCommentAuthorIndex(mXLSXFileMap.commentUserNames[newCommentIndex], authorNames));
		mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertStartElement(TEXT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		
		// indexOf returns -1 when there is no ":\r\n", so the length becomes 0, the bold run is
		// skipped, and the whole text goes into the plain run. With "Ann:\r\nHi", indexOf is 3, so
		// "Ann:" is bold and "\r\nHi" is plain.
		int authorLineLen = newComment.indexOf(authorLineCap) + 1;
		if(authorLineLen > 0) {
			// author line, up to and including the colon, is formatted bold
			XmlUtils.insertStartElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
				appendDefaultCommentFormat(true, mGeneratorBuffer);
				appendTextString(T, newComment.substring(0, authorLineLen), mGeneratorBuffer);
			XmlUtils.insertEndElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}
		// rest of string is not bold
		XmlUtils.insertStartElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
			appendDefaultCommentFormat(false, mGeneratorBuffer);
			appendTextString(T, newComment.substring(authorLineLen), mGeneratorBuffer);
		XmlUtils.insertEndElement(R, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(TEXT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(COMMENT, mGeneratorBuffer, mGeneratorBuffer.getLength());
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	// index of the author in authorNames
	private int getCommentAuthorIndex(String commentAuthor, Vector authorNames) {
		// The first matching name wins if names repeat. An unknown author, or an empty
		// authorNames, yields 0. commentAuthor must not be null.
		int authorId = -1;
		for(int j=0; j< authorNames.size(); j++) {
			if(commentAuthor.equals((String)authorNames.elementAt(j))) {
				authorId = j;
				break;
			}
		}
		// fall back to the first author when not found
		if(authorId == -1) authorId = 0;
		return authorId;
	}

	//	&lt/rPr> 
	private void appendDefaultCommentFormat(boolean applyBold, DataBuffer buffer) {
		XmlUtils.insertStartElement(R_PR, buffer, buffer.getLength());
			if(applyBold)
				XmlUtils.insertEmptyElement(B, buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(SZ, VAL, XmlUtils.itoa(8), buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(COLOR, RGB, XmlUtils.itoa(0), buffer, buffer.getLength());
			XmlUtils.insertEmptyElement(R_FONT, VAL, 
					XmlUtils.getUTF8BytesFromString("Tahoma"), buffer, buffer.getLength());	
			XmlUtils.insertEmptyElement(CHARSET, VAL, XmlUtils.itoa(1), buffer, buffer.getLength());
		XmlUtils.insertEndElement(R_PR, buffer, buffer.getLength());
	}

	/**
	 * Write out the vml drawing part. In this part, write out
	 * the original shapes with any modifications, then any new comment shapes.
	 * @param out
	 * @param saveData
	 * @throws IOException
	 */
	private void writeVmlDrawingPart(OutputStream out, SaveData saveData) throws IOException {
		// Offsets recorded in mNewVmlShapeMap count from this stream's creation, so they are
		// relative to the start of this part.
		TrackingOutputStream trackingOut = new TrackingOutputStream(out);
	
		boolean sawCommentShapeType = false;
		DataBuffer shapeData = new DataBuffer();

		Sheet sheet = saveData.file.mSheets[saveData.sheetIndex];
		NoteCellRef[] notes = sheet.noteCellRefs;
		NoteCellRef noteRef = new NoteCellRef();
		boolean[] processedNotes = new boolean[notes.length];
		// next free z-index after the existing shapes
		int nextZIndex = 0;

		Rect absLocation = new Rect();
		
		// index into mXLSXFileMap for the first shape on this sheet
		int origShapeIndex = mXLSXFileMap.vmlShapeSheetStartIndexes.elementAt(saveData.sheetIndex);
		
		// open the original vml part if it exists, otherwise use default part
		ZipEntry entry = mZipFile.getEntry(
				mParts.worksheetVmlDrawingPartNames[saveData.sheetIndex]);
		InputStream in;
		if(entry != null) {
			in = mZipFile.getFileBytes(entry);
		} else {
			in = createVmlDrawingPart();
		}
		
		mTokenizer.initialize(in);

		// copy the vml shapes part, modifying positions as we go
		while(mTokenizer.parseItem(mParsedItem)) {

			// Shapes are only processed inside the xml root. Everything outside it is copied
			// unchanged, and the inner loop ends at the closing root tag.
			if(mParsedItem.isStartElement(XML)) {
				transferCurrentItem(trackingOut);
				
				while(mTokenizer.parseItem(mParsedItem)){
					// Whether the comment shape type is already defined is passed on to
					// writeNewCommentShapes.
					if(mParsedItem.isStartOrEmptyElement(V_SHAPETYPE)) {
						// scan for a comment shape type
						int attrIndex = mParsedItem.getAttrIndex(ID);
						if(attrIndex != -1) {
							if(mParsedItem.isAttrValue(attrIndex, VML_COMMENT_SHAPE_TYPE_ID))
								sawCommentShapeType = true;
						}
					}
				
				
					// origShapeIndex advances once for every v:shape, whether it is kept, deleted
					// or dropped, so that it stays aligned with vmlShapeMap, which is in file
					// order.
					if(mParsedItem.isStartElement(V_SHAPE)) {
						VmlShapeInfo shapeInfo = mXLSXFileMap.vmlShapeMap[origShapeIndex];
						absLocation.copy(shapeInfo.absLocation);
						// process the object and return its z index;
						// noteRef receives the comment's cell, if any
						int zIndex = processVmlShapeForWriting(shapeData, 
								saveData.sheetIndex, sheet, absLocation, noteRef);
						
						// Integer.MIN_VALUE means the shape's cell was deleted. The shape is then
						// not written, but the index still advances.
						if(zIndex != Integer.MIN_VALUE) {
							// New shapes are stacked above all kept ones. With z-indexes 1 and 3,
							// nextZIndex becomes 4.
							nextZIndex = Math.max(nextZIndex, zIndex + 1);
							
							if (noteRef.row != -1) {
								// The binary search requires notes to be sorted in noteRef's
								// comparison order. The shape is kept only if the note found still
								// owns this original shape index; otherwise it is dropped.
								int refSearchResult = Arrays.binarySearch(
										notes, noteRef, noteRef, 0, notes.length);
								// The last entry of mNewVmlShapeStartIndexes must already be this
								// sheet's shape counter, because each kept shape increments it.
								if(refSearchResult >= 0 && notes[refSearchResult].objectId == origShapeIndex) {
									mNewVmlShapeMap = (VmlShapeInfo[])Arrays.add(
											mNewVmlShapeMap, 
											new VmlShapeInfo(saveData.sheetIndex, 
													trackingOut.getNumBytesWritten(), 
													absLocation, shapeInfo.isVisible), 
											true);
									// increment the shape count for the sheet
									mNewVmlShapeStartIndexes.getArray()[mNewVmlShapeStartIndexes.size()-1]++;
									
									// append the shape to the vml drawing part
									trackingOut.write(shapeData.getArray(), shapeData.getArrayStart(),
											shapeData.getLength());

									// now refer to the vml object in mNewVmlShapeMap
									notes[refSearchResult].objectId = mNewVmlShapeMap.length-1;
									// the note already has its shape
									processedNotes[refSearchResult] = true;
								}
								// else silently absorb the now unused shape
							} else {
								// not a comment shape: preserve it
								mNewVmlShapeMap = (VmlShapeInfo[])Arrays.add(
										mNewVmlShapeMap, 
										new VmlShapeInfo(saveData.sheetIndex, 
												trackingOut.getNumBytesWritten(), 
												absLocation, shapeInfo.isVisible), 
										true);
								// increment the shape count for the sheet
								mNewVmlShapeStartIndexes.getArray()[mNewVmlShapeStartIndexes.size()-1]++;
								
								// append the shape to the vml drawing part
								trackingOut.write(shapeData.getArray(), shapeData.getArrayStart(),
										shapeData.getLength());
							}
						}
						// continue processing the next VML shape
						origShapeIndex++;
					} else if(mParsedItem.isEndElement(XML)) {
						// add the new shapes, if any
						writeNewCommentShapes(trackingOut, saveData, sawCommentShapeType, processedNotes, nextZIndex);

						mGeneratorBuffer.setLength(0);
						XmlUtils.insertEndElement(XML, mGeneratorBuffer, 0);
						trackingOut.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
						break;
					} else {
						// anything not specifically handled is simply transferred to the vml drawing part
						if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) 
							transferCurrentElement(trackingOut);
						else
							transferCurrentItem(trackingOut);
					}
				} // parseItem()
		
			} else {
				// anything not specifically handled is simply transferred to the vml drawing part
				if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) 
					transferCurrentElement(trackingOut);
				else
					transferCurrentItem(trackingOut);
			}
		} // parseItem()
		in.close();
	}

	/**
	 * Copy the current vml shape into shapeData, updating its row, column, visibility
	 * and anchor for the data movements of the sheet.
	 * @param shapeData receives the updated shape
	 * @param sheetIndex
	 * @param sheet
	 * @param absLocation the shape's location, updated for data movements
	 * @param noteRef receives the comment's cell, or row and column -1 if the shape is no comment
	 * @return the shape's z-index, or Integer.MIN_VALUE if the shape was deleted
	 */
	private int processVmlShapeForWriting(DataBuffer shapeData, int sheetIndex, Sheet sheet,
			Rect absLocation, NoteCellRef noteRef) {

		int zIndex = 0;
		boolean isShapeDeleted = false;
		boolean isShapeVisible = true;
		boolean isComment = false;
		boolean handleVisibleStates = false;
		Hashtable styleValues = new Hashtable();
		int stylePos = -1, styleLen = 0;
		int anchorPos = -1;
		boolean isVisible = true;
		int row = -1, column = -1, origRow = -1, origColumn = -1;
		ShapeAnchor anchorCoords = new ShapeAnchor();
		// Data movements are looked up by the sheet's index from mSheetIndexMap, not by the
		// current sheet index.
		int origSheetIndex = mSheetIndexMap.elementAt(sheetIndex);
		boolean moveWithCells = true;
		boolean sizeWithCells = true;
		
		shapeData.setLength(0);
		int attrIndex = mParsedItem.getAttrIndex(STYLE);
		if(attrIndex != -1) {
			// shapeData is cleared and then starts with the shape's raw start tag, so this offset
			// into the raw item is also the style value's offset within shapeData.
			stylePos = mParsedItem.attrValuePos[attrIndex] - mParsedItem.rawDataPos;
			styleLen = mParsedItem.attrValueLen[attrIndex];
			
			XmlUtils.parseVmlProperties(mParsedItem.rawData, 
					mParsedItem.attrValuePos[attrIndex], styleLen, styleValues);
			// A missing z-index counts as 0. A non-integer value makes parseInt throw
			// NumberFormatException.
			String value = (String)styleValues.get("z-index");
			if(value != null) zIndex = Integer.parseInt(value);
			String value1 = (String)styleValues.get("visibility");
			if((value1 != null) && value1.equals("hidden"))
				isShapeVisible = false;
		}

		shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
		
		while(mTokenizer.parseItem(mParsedItem)) {
			if(mParsedItem.isStartElement(X_CLIENT_DATA)) {
				attrIndex = mParsedItem.getAttrIndex(OBJECT_TYPE);
				if(attrIndex != -1) {
					if(mParsedItem.isAttrValue(attrIndex, NOTE))
						isComment = true;
					else
						isComment = false;
				}
				else
					isComment = false;

				// A note defaults to hidden and any other object to visible, until a Visible
				// element says otherwise.
				if(isComment)
					// comments are hidden unless the client data says otherwise
					isVisible = false;
				else
					isVisible = true;

				shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

				
				// update the client data where necessary and 
				// just include all the other client data lines
				
				mixed_client_data:
				while(mTokenizer.parseItem(mParsedItem)) {

					// This runs once after the column has been written, on the first item that is
					// not Visible, RowHidden, ColHidden or of type 5. RowHidden and ColHidden are
					// therefore regenerated at that point from the sheet's current row and column
					// states.
					if(handleVisibleStates && !isShapeDeleted && mParsedItem.type != XmlTokenizer.Item.TEXT && 
							!mParsedItem.isStartOrEmptyElement(X_VISIBLE) && 
							!mParsedItem.isStartOrEmptyElement(X_ROW_HIDDEN) && 
							!mParsedItem.isStartOrEmptyElement(X_COL_HIDDEN)) {
						// add the hidden row and column elements if necessary
						if (RowFormatPlex.isRowHidden(sheet.rowFormatRanges, 
								sheet.rowFormatData, row)) {
							XmlUtils.insertEmptyElement(X_ROW_HIDDEN, shapeData, shapeData.getLength());
							isVisible = false;
						}
						if (ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, 
								sheet.columnFormatData, column) != 0) {
							XmlUtils.insertEmptyElement(X_COL_HIDDEN, shapeData, shapeData.getLength());
							isVisible = false;
						}
						
						handleVisibleStates = false;
					}
					
					if(mParsedItem.isStartOrEmptyElement(X_MOVE_WITH_CELLS)) {
						// copy the original moveWithCell setting, or
						// the default if none exists
						if(parseClientDataBoolean(X_MOVE_WITH_CELLS, true, shapeData))
							moveWithCells = false;
						else
							moveWithCells = true;
					}
						
					else if(mParsedItem.isStartOrEmptyElement(X_SIZE_WITH_CELLS)) {
						// copy the original sizeWithCell setting, or
						// the default if none exists
						if(parseClientDataBoolean(X_SIZE_WITH_CELLS, true, shapeData))
							sizeWithCells = false;
						else 
							sizeWithCells = true;
					}

					else if(mParsedItem.isStartElement(X_ANCHOR)) {
						// the anchor is written back once the shape is complete
						if(parseClientDataAnchor(anchorCoords)) {
							// The anchor is not copied at this point. Its position is remembered,
							// and the anchor is written there after being adjusted when the shape
							// ends.
							anchorPos = shapeData.getPosition();
							
						}
					}

					else if(mParsedItem.isStartOrEmptyElement(X_ROW)) {
						origRow = parseXmlInt(X_ROW);
						// adjust row below to track data movement
						row = ExcelUtils.adjustRowForDataMovements(origSheetIndex, origRow, mDataMovements);
						// -1 means the row was deleted. The shape is still built, but the caller
						// discards it.
						if(row == -1)
							isShapeDeleted = true;
						XmlUtils.insertStartElement(X_ROW, shapeData, shapeData.getLength());
						shapeData.write(XmlUtils.itoa(row));
						XmlUtils.insertEndElement(X_ROW, shapeData, shapeData.getLength());
					}

					else if(mParsedItem.isStartOrEmptyElement(X_COLUMN)) {
						origColumn = parseXmlInt(X_COLUMN);
						// adjust column below to track data movement
						column = ExcelUtils.adjustColumnForDataMovements(origSheetIndex, origColumn, mDataMovements);
						if(column == -1)
							isShapeDeleted = true;
						XmlUtils.insertStartElement(X_COLUMN, shapeData, shapeData.getLength());
						shapeData.write(XmlUtils.itoa(column));
						XmlUtils.insertEndElement(X_COLUMN, shapeData, shapeData.getLength());
						handleVisibleStates = true;
					}

					else if(mParsedItem.isStartOrEmptyElement(X_VISIBLE)) {
						// include visibility state of an existing object
						isVisible = parseClientDataBoolean(X_VISIBLE, true, shapeData);
					}
					
					else if(mParsedItem.isStartOrEmptyElement(X_ROW_HIDDEN) ||
							mParsedItem.isStartOrEmptyElement(X_COL_HIDDEN)) {
						// dropped; regenerated from the row and column states
						if(mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
							mTokenizer.skipElement();
					}

					else 
						shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
					
					if(mParsedItem.isEndElement(X_CLIENT_DATA)) {
						// we finished the client data
						break mixed_client_data;
					}
				}
			} else
				shapeData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

			// The loop stops right after the closing shape tag, so the caller resumes parsing at
			// the next item.
			if(mParsedItem.isEndElement(V_SHAPE)) {
					
				if (!isShapeDeleted) {
					// update the visibility style
					if(stylePos != -1) {
						// if the visibility state changed,
						// update the style now
						if(isShapeVisible != isVisible) {
							styleValues.put("visibility", isVisible?"visible":"hidden");
							byte [] newStyle = XmlUtils.generateVmlProperties(styleValues);
							MemUtils.bufferRemove(shapeData, stylePos, styleLen);
							MemUtils.bufferInsert(shapeData, stylePos, newStyle.length);
							// Bytes are removed and the same count is inserted at stylePos, so the
							// write fills exactly the opened gap.
							shapeData.setPosition(stylePos);
							shapeData.write(newStyle);
							if(anchorPos != -1)
								anchorPos += newStyle.length - styleLen;
						}
					}
					
					// then insert the anchor
					if(anchorPos != -1) {
						if(isComment) 
							ExcelUtils.adjustCommentLocationForDataMovements(
									anchorCoords, absLocation, origSheetIndex, origRow, origColumn, sheet,
									moveWithCells, sizeWithCells, mDataMovements);
						else
							ExcelUtils.adjustShapeLocationForDataMovements(
									anchorCoords, absLocation, origSheetIndex, sheet,
									moveWithCells, sizeWithCells, mDataMovements);
						insertAnchorElement(anchorCoords, shapeData, anchorPos);
					}
				}
				break;
			}
		}
		
		// if the object pertains to a note, noteRef receives the note position
		if(noteRef != null) {
			// Row and column are both set to -1 for a non-comment shape or a deleted cell, which
			// the caller reads as "not a note".
			if(!isComment || row == -1 || column == -1) {
				// no comment, or its cell was deleted
				row = -1;
				column = -1;
			}
			noteRef.row = row;
			noteRef.col = column;
		}

		return (isShapeDeleted ? Integer.MIN_VALUE : zIndex);
	}

    /**
     * Reads the integer text of the current element, trimming bytes of 32 or less at both ends.
     * Children are read only when the current item has type 2. Otherwise, or with no text, 0 is
     * returned, and a value of -1 also comes back as 0.
     */
    private int parseXmlInt(byte[] elementType) {
        int result = -1;
        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (mParsedItem.type == XmlTokenizer.Item.TEXT) {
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
        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
            while (mTokenizer.parseItem(mParsedItem)) {
                if (saveData != null) {
                    saveData.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);
                }
                if (mParsedItem.type == XmlTokenizer.Item.TEXT) {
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
            if (mParsedItem.type == XmlTokenizer.Item.TEXT) {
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
        mGenerator.initialize(V_SHAPE, XmlTokenizer.Item.START_ELEMENT);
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
                        if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
                            else if (isFromTagFound && (mParsedItem.type != XmlTokenizer.Item.TEXT)) {
                                ExcelUtils.adjustShapeLocationForDataMovements(saveAnchor, shapeLocation, origSheetIndex, sheet, moveWithCells, sizeWithCells, mDataMovements);
                                writeFromToAnchors(out, saveAnchor, isTwoCellAnchor);
                                isFromTagFound = false;
                            }

                            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
                if ( mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                    transferCurrentElement(out);
                }
                else {
                    transferCurrentItem(out);
                }
            }
        }

        drawingStream.close();
    }

	private void writeFromToAnchors(OutputStream out, ShapeAnchor anchorCoords, boolean isTwoCellAnchor) throws IOException
	{
		mGeneratorBuffer.setLength(0);
		
		XmlUtils.insertStartElement(XDR_FROM, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertStartElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.leftCell));
			XmlUtils.insertEndElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
			XmlUtils.insertStartElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			// Each offset is multiplied by 9525 before writing, so an offset of 4 is written as
			// 38100; the same scale applies to all four offsets.
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.leftCellOffset * 9525));
			XmlUtils.insertEndElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			
			XmlUtils.insertStartElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.topCell));
			XmlUtils.insertEndElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
			XmlUtils.insertStartElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.topCellOffset * 9525));
			XmlUtils.insertEndElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(XDR_FROM, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
		// Only a two-cell anchor gets a closing "to" corner; otherwise only the "from" corner is
		// written.
		if (isTwoCellAnchor) {
			XmlUtils.insertStartElement(XDR_TO, mGeneratorBuffer, mGeneratorBuffer.getLength());
				XmlUtils.insertStartElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.rightCell));
				XmlUtils.insertEndElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.rightCellOffset * 9525));
				XmlUtils.insertEndElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.bottomCell));
				XmlUtils.insertEndElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.bottomCellOffset * 9525));
				XmlUtils.insertEndElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(XDR_TO, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}
		
		// The whole anchor is built in the shared buffer first and written in one call, so the
		// buffer is reset on entry.
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	private void writeStylesPart(OutputStream out, SaveData saveData) throws IOException
	{
		SheetToGoFile stgFile = saveData.file;
		boolean handledNumFmts = false;
		int copyPos = 0;
		int assignedNumFormatCount = mXLSXFileMap.assignedIFmtList.size();
		int[] newXfFillIndexes = null;

		// The styles part is re-read from its start on every save. Bytes between replaced elements
		// are copied from copyPos unchanged.
		mParts.stylesPartInputStream.setPosition(0);
		mTokenizer.initialize(mParts.stylesPartInputStream);
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(STYLE_SHEET))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					// An empty numFmts element is dropped here. A replacement is written later,
					// before fonts, only if there are formats to add.
					if (mParsedItem.isEmptyElement(NUM_FMTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(NUM_FMTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						writeNumberFormats(out, stgFile);
						handledNumFmts = true;
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(FONTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						// Number formats must precede fonts. When the part had no numFmts element,
						// they are written at this point instead.
						if (!handledNumFmts) {
							writeNumberFormats(out, stgFile);
						}
						writeFontFormats(out, stgFile);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(FILLS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						// Fills must come before cellXfs. Otherwise newXfFillIndexes is still null
						// when the cell formats are written.
						newXfFillIndexes = writeFillFormats(out, stgFile);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(CELL_XFS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						writeCellXfs(out, stgFile, newXfFillIndexes);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isEndElement(STYLE_SHEET))
					{
						break;
					}
					else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					{
						// Unrecognized start elements are skipped whole, so their nested children
						// are never mistaken for top-level style elements.
						mTokenizer.skipElement();
					}
				}
			}
			else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}
		streamFileToOut(mParts.stylesPartFile, out, copyPos, mParts.stylesPartFile.getSize() - copyPos);
		// The ids appended while writing are discarded, so each save starts from the same assigned
		// list.
		mXLSXFileMap.assignedIFmtList.setSize(assignedNumFormatCount);
	}

	private void writeNumberFormats(OutputStream out, SheetToGoFile stgFile) throws IOException
	{
		int translatedIFmtCount = mXLSXFileMap.assignedIFmtList.size();
		long nextIFmt = 0;
		long currIFmt;
		// Formats below translatedIFmtCount already have ids. Only the remainder are new, and they
		// are added to the existing records.
		int newCount = mXLSXFileMap.formatRecCount + stgFile.mNumberFormatCount - translatedIFmtCount;
		
		if ((newCount != 0) || mParsedItem.isStartElement(NUM_FMTS))
		{
			for (int i = 0; i < translatedIFmtCount; i++)
			{
				// The mask reads the stored int as unsigned.
				currIFmt = (long) mXLSXFileMap.assignedIFmtList.elementAt(i) & 0xFFFFFFFFL;
				if (currIFmt >= nextIFmt)
					nextIFmt = currIFmt + 1;
			}
			// New ids are one past the largest assigned id and never below 164. For example,
			// assigned {5, 170} gives 171, and assigned {5} gives 164.
			if (nextIFmt <= 163)
				nextIFmt = 164;
			
			mGeneratorBuffer.setLength(0);
			XmlUtils.insertStartElement(NUM_FMTS, COUNT, XmlUtils.itoa(newCount), mGeneratorBuffer, 0);
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
			if (mParsedItem.isStartElement(NUM_FMTS))
			{
				// Existing numFmt children are copied verbatim from the end of the start tag to
				// the start of the closing tag.
				int copyPos = mParsedItem.endByte;
				boolean foundEnd = false;
				while(mTokenizer.parseItem(mParsedItem))
					if (mParsedItem.isEndElement(NUM_FMTS))
					{
						foundEnd = true;
						break;
					}
				// existing formats are copied only when the closing element was reached
				if (foundEnd)
					streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
			}
			
			mGeneratorBuffer.setLength(0);
			for (int i = translatedIFmtCount; i < stgFile.mNumberFormatCount; i++)
			{
				mGenerator.initialize(NUM_FMT, XmlTokenizer.Item.EMPTY_ELEMENT);
				mGenerator.addOrUpdateAttribute(NUM_FMT_ID, XmlUtils.ltoa(nextIFmt));
				mGenerator.addOrUpdateAttribute(FORMAT_CODE, XmlUtils.encodeStringAsUTF8Bytes(new String(stgFile.mNumberFormats[i]), true));
				mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());
				// Ids are appended in format order, so format i keeps its id at list position i.
				mXLSXFileMap.assignedIFmtList.addElement((int)nextIFmt);
				nextIFmt++;
			}
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

			mGeneratorBuffer.setLength(0);
			XmlUtils.insertEndElement(NUM_FMTS, mGeneratorBuffer, 0);
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		}
	}

	private void writeFontFormats(OutputStream out, SheetToGoFile stgFile) throws IOException
	{
		// The arrays are sized for fontRecCount, so the part must hold no more font elements than
		// that count.
		int[] fontStartPos = new int[mXLSXFileMap.fontRecCount];;
		int[] fontEndPos = new int[mXLSXFileMap.fontRecCount];;
		int parentIndex, i, index = 0, copyPos;
		DataBuffer transferBuffer = new DataBuffer();
		
		mGeneratorBuffer.setLength(0);
		// The count covers existing and new fonts, because every existing font is copied unchanged
		// as well.
		XmlUtils.insertStartElement(FONTS, COUNT, XmlUtils.itoa(stgFile.mFontFormatCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		
		copyPos = mParsedItem.endByte;
		while(mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(FONT))
			{
				fontStartPos[index] = mParsedItem.startByte;
				// For a font with content, the range ends where skipElement finishes. For an empty
				// font, it ends at the tag itself.
				fontEndPos[index] = (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT ? 
						mTokenizer.skipElement() : mParsedItem.endByte);
				index++;
			}
			else if (mParsedItem.isEndElement(FONTS))
			{
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			}
			else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				mTokenizer.skipElement();
			}
		}
		
		mGeneratorBuffer.setLength(0);
		for (i = mXLSXFileMap.fontRecCount; i < stgFile.mFontFormatCount; i++)
		{
			parentIndex = i;
			// A new font is built from the existing font at the root of its parent chain. The
			// chain must reach an index below fontRecCount, or this loop never ends.
			while (parentIndex >= mXLSXFileMap.fontRecCount)
				parentIndex = stgFile.mFontFormats[parentIndex].parentFormatIndex;
			transferBuffer.setLength(fontEndPos[parentIndex] - fontStartPos[parentIndex]);
			mParts.stylesPartFile.read(fontStartPos[parentIndex], transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
			mergeFonts(transferBuffer, stgFile.mFontFormats[parentIndex], stgFile.mFontFormats[i], 
					stgFile.mFontFamilies[stgFile.mFontFormats[i].familyIndex]);
			out.write(transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
		}
		
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(FONTS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	/**
	 * Rewrites one font element in xmlData. Children whose value differs between child and root
	 * parent are dropped and rewritten after the kept children. All other children are kept as
	 * they were.
	 */
	private void mergeFonts(DataBuffer xmlData, FontFormat parentFormat, FontFormat childFormat, FontFamily childFamily)
	{
		XmlTokenizer tokenizer = new XmlTokenizer();
		XmlTokenizer.Item parsedItem = new XmlTokenizer.Item();
		MemoryFile file = new MemoryFile();
		RAFileInputStream in = new RAFileInputStream(file);
		boolean applyName = false;
		boolean applyFamily = false;
		boolean applyCharset = false;
		boolean applyScheme = false;
		boolean applySize = false;
		boolean applyBold = false;
		boolean applyItalic = false;
		boolean applyUnderline = false;
		boolean applyStrike = false;
		boolean applyColor = false;
		
		if (childFormat.familyIndex != parentFormat.familyIndex) {
			applyName = true;
			applyFamily = true;
			applyCharset = true;
			applyScheme = true;
		}
		if (childFormat.height != parentFormat.height) {
			applySize = true;
		}
		if ((childFormat.faceFlags & 1) != (parentFormat.faceFlags & 1)) {
			applyBold = true;
		}
		if ((childFormat.faceFlags & 2) != (parentFormat.faceFlags & 2)) {
			applyItalic = true;
		}
		// Mask 0x780 holds the underline style bits, 128 through 1024.
		if ((childFormat.faceFlags & 0x780) != (parentFormat.faceFlags & 0x780)) {
			applyUnderline = true;
		}
		if ((childFormat.faceFlags & 4) != (parentFormat.faceFlags & 4)) {
			applyStrike = true;
		}
		if (childFormat.rgbColor != parentFormat.rgbColor) {
			applyColor = true;
		}
		
		// The input is moved into a memory file, so xmlData can be cleared and reused as the
		// output.
		file.write(0, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		xmlData.setLength(0);
		
		tokenizer.initialize(in);
		while(tokenizer.parseItem(parsedItem))
		{
			if (parsedItem.isStartOrEmptyElement(FONT))
			{
				XmlUtils.insertStartElement(FONT, xmlData, xmlData.getLength());
			} else if (parsedItem.isEndElement(FONT)) {
				break;
			} else if ((applyName && parsedItem.isStartOrEmptyElement(NAME)) ||
					(applyFamily && parsedItem.isStartOrEmptyElement(FAMILY)) ||
					(applyCharset && parsedItem.isStartOrEmptyElement(CHARSET)) ||
					(applyScheme && parsedItem.isStartOrEmptyElement(SCHEME)) ||
					(applySize && parsedItem.isStartOrEmptyElement(SZ)) ||
					(applyBold && parsedItem.isStartOrEmptyElement(B)) ||
					(applyItalic && parsedItem.isStartOrEmptyElement(I)) ||
					(applyUnderline && parsedItem.isStartOrEmptyElement(U)) ||
					(applyStrike && parsedItem.isStartOrEmptyElement(STRIKE)) ||
					(applyColor && parsedItem.isStartOrEmptyElement(COLOR))) {
				// A dropped element with content is skipped whole, so its children are not copied.
				if (parsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					tokenizer.skipElement();
			} else {
				xmlData.write(parsedItem.rawData, parsedItem.rawDataPos, parsedItem.rawDataLen);
			}
		}

		if (applyName)
			XmlUtils.insertEmptyElement(NAME, VAL, 
					XmlUtils.encodeStringAsUTF8Bytes(childFamily.name, true), xmlData, xmlData.getLength());
		if (applyFamily)
			XmlUtils.insertEmptyElement(FAMILY, VAL, 
					XmlUtils.itoa(childFamily.lfFamily), xmlData, xmlData.getLength());
		if (applyCharset)
			XmlUtils.insertEmptyElement(CHARSET, VAL, 
					XmlUtils.itoa(childFamily.lfCharSet), xmlData, xmlData.getLength());
		if (applyScheme)
			XmlUtils.insertEmptyElement(SCHEME, VAL, 
					getSchemeAttrValue(childFamily.scheme), xmlData, xmlData.getLength());
		if (applySize)
			XmlUtils.insertEmptyElement(SZ, VAL, 
					getPointSizeAttrValue(childFormat.height), xmlData, xmlData.getLength());
		// Bold, italic and strike are flag elements. When the child clears the flag, the dropped
		// element is simply not re-added.
		if (applyBold && ((childFormat.faceFlags & 1) != 0))
			XmlUtils.insertEmptyElement(B, xmlData, xmlData.getLength());
		if (applyItalic && ((childFormat.faceFlags & 2) != 0))
			XmlUtils.insertEmptyElement(I, xmlData, xmlData.getLength());
		if (applyUnderline && ((childFormat.faceFlags & 0x780) != 0))
			XmlUtils.insertEmptyElement(U, VAL,
					getUnderlineAttrValue(childFormat.faceFlags), xmlData, xmlData.getLength());
		if (applyStrike && ((childFormat.faceFlags & 4) != 0))
			XmlUtils.insertEmptyElement(STRIKE, xmlData, xmlData.getLength());
		if (applyColor)
			XmlUtils.insertEmptyElement(COLOR, RGB, 
					getColorAttrValue(childFormat.rgbColor), xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(FONT, xmlData, xmlData.getLength());
	}

	private byte[] getSchemeAttrValue(int stgScheme)
	{
		byte[] result;
		
		switch (stgScheme)
		{
		case 1:
			result = MAJOR;
			break;
		case 2:
			result = MINOR;
			break;
		default:
			result = NONE;
		}
		
		return result;
	}

	private byte[] getPointSizeAttrValue(int twipSize)
	{
		// Twips are divided by 20. So 240 gives "12", and 250 gives "12.5" through
		// Double.toString.
		return (((twipSize % 20) == 0) ? XmlUtils.itoa((int)twipsToPoints(twipSize)) : 
			XmlUtils.getUTF8BytesFromString(Double.toString(twipsToPoints(twipSize))));
	}

	private byte[] getUnderlineAttrValue(int faceFlags)
	{
		byte[] result;
		int underline = faceFlags & 0x780;
		
		// Only a single underline bit maps to a style. Combined bits or no bits give NONE.
		switch (underline)
		{
		case 128:
			result = SINGLE;
			break;
		case 256:
			result = DOUBLE;
			break;
		case 512:
			result = SINGLE_ACCOUNTING;
			break;
		case 1024:
			result = DOUBLE_ACCOUNTING;
			break;
		default:
			result = NONE;
		}
		
		return result;
	}

	private byte[] getColorAttrValue(int rgbColor)
	{
		byte[] hexColor = new byte[8];
		
		// The top byte is forced to ff, giving eight hex digits with the alpha first, such as
		// ff00ff00 for 0x00ff00.
		XmlUtils.getHexString(0xff000000 | rgbColor, hexColor, 0, 8);
		return hexColor;
	}

	private int[] writeFillFormats(OutputStream out, SheetToGoFile stgFile) throws IOException {
		// One slot per format added beyond those read from the file. It holds the new shade color,
		// or -1 when the ancestor's fill already matches.
		int[] newXFFillColors = new int[stgFile.mCellFormatCount - mXLSXFileMap.xfRecCount];
		int newCount = mXLSXFileMap.fillRecCount;
		byte[] hexColor = new byte[8];
		int newIndex = 0, i, j;
		int parentIndex;

		for (i = mXLSXFileMap.xfRecCount; i < stgFile.mCellFormatCount; i++) {
			// Walks up the parent chain to the nearest format read from the source file, below
			// xfRecCount. A new fill is needed only when the shade differs from that ancestor, not
			// from the direct parent.
			for (parentIndex = i; parentIndex >= mXLSXFileMap.xfRecCount; parentIndex = stgFile.mCellFormats[parentIndex].parentFormatIndex)
				;

			if (stgFile.mCellFormats[i].rgbShadeColor != stgFile.mCellFormats[parentIndex].rgbShadeColor) {
				newXFFillColors[i - mXLSXFileMap.xfRecCount] = stgFile.mCellFormats[i].rgbShadeColor;
				newCount++;
			} else
				newXFFillColors[i - mXLSXFileMap.xfRecCount] = -1;
		}

		// write out the "fills" element start tag
		mGeneratorBuffer.setLength(0);
		// Count is the source fills plus one per new format with a changed shade. With 3 source
		// fills and 2 changed formats, the count is 5.
		XmlUtils.insertStartElement(FILLS, COUNT, XmlUtils.itoa(newCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// copy the existing fill elements
		int copyPos = mParsedItem.endByte;
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(FILLS)) {
				// copy all of the data up to this item
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			}
		}

		// generate and write out additional fill elements
		mGeneratorBuffer.setLength(0);
		for (i = mXLSXFileMap.fillRecCount; i < newCount; i++) {
			// Pairs each generated fill, in order, with the next entry that needs one, then
			// overwrites that color with the fill index. The returned array then maps each new
			// format to a fill index, or -1 for none. With fillRecCount 4 and entries [-1, red,
			// blue], the result is [-1, 4, 5].
			for (j = newIndex; j < newXFFillColors.length; j++) {
				if (newXFFillColors[j] != -1) {
					// The alpha byte is forced to FF so the fill is written as 8 hex digits.
					XmlUtils.getHexString(0xFF000000 | newXFFillColors[j], hexColor, 0, 8);
					newXFFillColors[j] = i;
					newIndex = j + 1;
					break;
				}
			}

			XmlUtils.insertStartElement(FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertStartElement(PATTERN_FILL, PATTERN_TYPE, SOLID, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEmptyElement(FG_COLOR, RGB, hexColor, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(PATTERN_FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}

		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// write out the "fills" element end tag
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(FILLS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		return newXFFillColors;
	}

	private void writeCellXfs(OutputStream out, SheetToGoFile stgFile, int[] newXfFillIndexes) throws IOException {
		int[] xfStartPos = new int[mXLSXFileMap.xfRecCount];
		int[] xfEndPos = new int[mXLSXFileMap.xfRecCount];
		int index = 0;
		int parentIndex;
		DataBuffer transferBuffer = new DataBuffer();

		// write out the "cellXfs" element start tag
		mGeneratorBuffer.setLength(0);
		// One xf is written per cell format: the source ones first, then every format added after
		// them.
		XmlUtils.insertStartElement(CELL_XFS, COUNT, XmlUtils.itoa(stgFile.mCellFormatCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// copy the existing XF elements
		int copyPos = mParsedItem.endByte;
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(XF)) {
				xfStartPos[index] = mParsedItem.startByte;
				// A start tag (type 2) extends to the end of its children, while an empty element
				// (type 4) ends at its own tag.
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
					xfEndPos[index] = mTokenizer.skipElement();
				else
					xfEndPos[index] = mParsedItem.endByte;
				index++;
			} else if (mParsedItem.isEndElement(CELL_XFS)) {
				// copy all of the data up to this item
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
				mTokenizer.skipElement();
			}
		}

		// generate and write out additional XF elements
		mGeneratorBuffer.setLength(0);
		for (int i = mXLSXFileMap.xfRecCount; i < stgFile.mCellFormatCount; i++) {
			for (parentIndex = i; parentIndex >= mXLSXFileMap.xfRecCount; parentIndex = stgFile.mCellFormats[parentIndex].parentFormatIndex)
				;
			// Each new xf is built from a copy of its original ancestor's xf element, with the
			// differences then merged in.
			transferBuffer.setLength(xfEndPos[parentIndex] - xfStartPos[parentIndex]);
			mParts.stylesPartFile.read(xfStartPos[parentIndex], transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());

			mergeCellXfs(transferBuffer, stgFile.mCellFormats[parentIndex], stgFile.mCellFormats[i], newXfFillIndexes[i - mXLSXFileMap.xfRecCount]);

			out.write(transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
		}

		// write out the "cellXfs" element end tag
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(CELL_XFS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	private void mergeCellXfs(DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat, int fillIndex) {
		XmlTokenizer tokenizer = new XmlTokenizer();
		XmlTokenizer.Item parsedItem = new XmlTokenizer.Item();
		final MemoryFile file = new MemoryFile();
		RAFileInputStream in = new RAFileInputStream(file);
		boolean applyAlignment = false;
		boolean applyFill = false;
		boolean applyFont = false;
		boolean applyNumberFormat = false;
		boolean applyProtection = false;
		boolean applyApostrophe = false;
		boolean useEmptyXfElement = false;

		// Masked to read the assigned id as unsigned 32 bits, so that -1 prints as 4294967295, not
		// as a negative number.
		long numFmtID = ((long)mXLSXFileMap.assignedIFmtList.elementAt(childFormat.numberFormatIndex)) & 0xFFFFFFFFL;
		int prevOrderNumber = -1;

		// Flag bit 4 is wrap text, bit 1 is locked and 0x20 is the quote prefix. Each is compared
		// against the original ancestor format.
		if (childFormat.horizAlignment != parentFormat.horizAlignment || childFormat.vertAlignment != parentFormat.vertAlignment
				|| (childFormat.flags & CellFormat.WRAP_TEXT) != (parentFormat.flags & CellFormat.WRAP_TEXT))
			applyAlignment = true;
		if (childFormat.rgbShadeColor != parentFormat.rgbShadeColor)
			applyFill = true;
		if (childFormat.fontFormatIndex != parentFormat.fontFormatIndex)
			applyFont = true;
		if (childFormat.numberFormatIndex != parentFormat.numberFormatIndex)
			applyNumberFormat = true;
		if ((childFormat.flags & CellFormat.LOCKED) != (parentFormat.flags & CellFormat.LOCKED))
			applyProtection = true;
		if ((childFormat.flags & CellFormat.STRING_APOSTROPHE) != (parentFormat.flags & CellFormat.STRING_APOSTROPHE))
			applyApostrophe = true;

		// The source xf bytes are moved into a memory file to be tokenized, and xmlData is cleared
		// and reused as the output buffer.
		file.write(0, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		xmlData.setLength(0);

		tokenizer.initialize(in);
		while (tokenizer.parseItem(parsedItem)) {
			int currOrderNumber = getChildOrderNumber(parsedItem, XF_ELEMENT_ORDER, XF);

			if (currOrderNumber != -1) {
				// check for elements that are out of order that
				// need to be inserted
				for (int i = prevOrderNumber + 1; i < currOrderNumber; i++) {
					if (applyAlignment && Arrays.equals(XF_ELEMENT_ORDER[i], ALIGNMENT)) {
						insertAlignmentElement(null, xmlData, parentFormat, childFormat);
					} else if (applyProtection && Arrays.equals(XF_ELEMENT_ORDER[i], PROTECTION)) {
						insertProtectionElement(null, xmlData, parentFormat, childFormat);
					}
				}
			}

			if (parsedItem.isStartOrEmptyElement(XF)) {
				mGenerator.initialize(parsedItem);

				if (applyNumberFormat)
					mGenerator.addOrUpdateAttribute(NUM_FMT_ID, XmlUtils.ltoa(numFmtID));
				if (applyFont)
					mGenerator.addOrUpdateAttribute(FONT_ID, childFormat.fontFormatIndex);
				if (applyFill && fillIndex != -1)
					mGenerator.addOrUpdateAttribute(FILL_ID, fillIndex);
				if (applyApostrophe) {
					if ((childFormat.flags & CellFormat.STRING_APOSTROPHE) != 0)
						mGenerator.addOrUpdateAttribute(QUOTE_PREFIX, 1);
					else
						mGenerator.deleteAttribute(QUOTE_PREFIX);
				}
				if (applyAlignment)
					mGenerator.addOrUpdateAttribute(APPLY_ALIGNMENT, 1);
				if (applyFill)
					mGenerator.addOrUpdateAttribute(APPLY_FILL, 1);
				if (applyFont)
					mGenerator.addOrUpdateAttribute(APPLY_FONT, 1);
				if (applyNumberFormat)
					mGenerator.addOrUpdateAttribute(APPLY_NUMBER_FORMAT, 1);
				if (applyProtection)
					mGenerator.addOrUpdateAttribute(APPLY_PROTECTION, 1);

				// if the element was empty on the way in and it stays empty then use an empty element on the way out
				// otherwise use a start element
				if (parsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT && !(applyAlignment || applyProtection))
					useEmptyXfElement = true;
				else
					useEmptyXfElement = false;
				mGenerator.generateXml(useEmptyXfElement ? 4 : 2, xmlData, 0);

				if (parsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT) {
					break;
				}
			} else if (parsedItem.isEndElement(XF)) {
				break;
			} else if (applyAlignment && parsedItem.isStartOrEmptyElement(ALIGNMENT)) {
				insertAlignmentElement(parsedItem, xmlData, parentFormat, childFormat);
			} else if (applyProtection && parsedItem.isStartOrEmptyElement(PROTECTION)) {
				insertProtectionElement(parsedItem, xmlData, parentFormat, childFormat);
			} else {
				xmlData.write(parsedItem.rawData, parsedItem.rawDataPos, parsedItem.rawDataLen);
			}

			if (currOrderNumber != -1)
				prevOrderNumber = currOrderNumber;
		}

		// The loop breaks before copying the source end tag, so it is always written here when a
		// start tag was generated. parsedItem still holds the xf item that ended the loop.
		if (!useEmptyXfElement) {
			// the source xf element was empty, so add the needed child elements
			if (parsedItem.isEmptyElement(XF)) {
				if (applyAlignment) {
					insertAlignmentElement(null, xmlData, parentFormat, childFormat);
				}
				if (applyProtection) {
					insertProtectionElement(null, xmlData, parentFormat, childFormat);
				}
			}

			XmlUtils.insertEndElement(XF, xmlData, xmlData.getLength());
		}
	}

	/**
	 * A null parsedItem creates a new empty alignment element, and otherwise the copied element is
	 * updated. Wrap text is always set from the child, added or deleted.
	 */
	private void insertAlignmentElement(XmlTokenizer.Item parsedItem, DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat) {
		if (parsedItem == null)
			mGenerator.initialize(ALIGNMENT, XmlTokenizer.Item.EMPTY_ELEMENT);
		else
			mGenerator.initialize(parsedItem);

		if (childFormat.horizAlignment != parentFormat.horizAlignment) {
			mGenerator.addOrUpdateAttribute(HORIZONTAL, getHorizAlignAttrValue(childFormat.horizAlignment));
		}

		if (childFormat.vertAlignment != parentFormat.vertAlignment) {
			mGenerator.addOrUpdateAttribute(VERTICAL, getVertAlignAttrValue(childFormat.vertAlignment));
		}

		if ((childFormat.flags & CellFormat.WRAP_TEXT) != 0)
			mGenerator.addOrUpdateAttribute(WRAP_TEXT, 1);
		else
			mGenerator.deleteAttribute(WRAP_TEXT);

		mGenerator.generateXml(xmlData, xmlData.getPosition());
	}

	/**
	 * Values not listed map to general.
	 */
	private byte[] getHorizAlignAttrValue(int stgHorizAlignment) {
		byte[] value;

		switch (stgHorizAlignment) {
		case 1:
			value = LEFT;
			break;
		case 2:
			value = CENTER;
			break;
		case 3:
			value = RIGHT;
			break;
		case 4:
			value = FILL;
			break;
		case 5:
			value = JUSTIFY;
			break;
		case 6:
			value = CENTER_CONTINUOUS;
			break;
		case 7:
			value = DISTRIBUTED;
			break;
		default:
			value = GENERAL;
			break;
		}

		return value;
	}

	/**
	 * Values not listed, including 2, map to bottom.
	 */
	private byte[] getVertAlignAttrValue(int stgVertAlignment) {
		byte[] value;

		switch (stgVertAlignment) {
		case 0:
			value = TOP;
			break;
		case 1:
			value = CENTER;
			break;
		case 3:
			value = JUSTIFY;
			break;
		case 4:
			value = DISTRIBUTED;
			break;
		default:
			value = BOTTOM;
			break;
		}

		return value;
	}

	private void insertProtectionElement(XmlTokenizer.Item parsedItem, DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat) {
		if (parsedItem == null)
			mGenerator.initialize(PROTECTION, XmlTokenizer.Item.EMPTY_ELEMENT);
		else
			mGenerator.initialize(parsedItem);

		// Locked is written only when it differs from the parent, and otherwise the source value
		// is kept.
		if ((childFormat.flags & CellFormat.LOCKED) != (parentFormat.flags & CellFormat.LOCKED))
			mGenerator.addOrUpdateAttribute(LOCKED, (childFormat.flags & CellFormat.LOCKED) != 0 ? 1 : 0);

		mGenerator.generateXml(xmlData, xmlData.getPosition());
	}

	/**
	 * The source sst start tag is replaced by DEFAULT_SST_ELEMENT_START. User-added strings go in
	 * at sstSIInsertPos, which must lie after that tag, and the rest of the file is copied
	 * unchanged.
	 */
	private void writeSstPart(OutputStream out, SaveData saveData) throws IOException {

		// copy source sharedStrings.xml and fixup the <sst> element
		mParts.sstPartInputStream.setPosition(0);
		mTokenizer.initialize(mParts.sstPartInputStream);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(SST)) {
				streamFileToOut(mParts.sstPartFile, out, 0, mParsedItem.startByte);
				out.write(DEFAULT_SST_ELEMENT_START);
				streamFileToOut(mParts.sstPartFile, out, mParsedItem.endByte, mXLSXFileMap.sstSIInsertPos - mParsedItem.endByte);
				break;
			}
		}

		// write out the user-added strings
		for (int j = 0; j < mXLSXFileMap.userAddedStringCount; j++) {
			mGeneratorBuffer.setLength(0);
			XmlUtils.insertStartElement(SI, mGeneratorBuffer, mGeneratorBuffer.getLength());
			appendTextString(T, mXLSXFileMap.userAddedStrings[j], mGeneratorBuffer);
			XmlUtils.insertEndElement(SI, mGeneratorBuffer, mGeneratorBuffer.getLength());
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		}

		// copy the remainder of the source file
		streamFileToOut(mParts.sstPartFile, out, mXLSXFileMap.sstSIInsertPos, mParts.sstPartFile.getSize()
				- mXLSXFileMap.sstSIInsertPos);
	}

	private void appendTextString(byte[] elementType, String userString, DataBuffer buffer) {
		byte[] utf8String;
		int strLen;
		boolean requiresSpacePreserve;

		utf8String = XmlUtils.encodeStringAsUTF8Bytes(userString, false);
		strLen = utf8String.length;
		// xml:space="preserve" is added when the first or last UTF-8 byte compares at or below
		// 0x20, and never for an empty string.
		requiresSpacePreserve = (strLen > 0 && (utf8String[0] <= 0x20 || utf8String[strLen - 1] <= 0x20)) ? true : false;

		// write out the start element
		if (requiresSpacePreserve)
			XmlUtils.insertStartElement(elementType, XML_SPACE, PRESERVE, buffer, buffer.getLength());
		else
			XmlUtils.insertStartElement(elementType, buffer, buffer.getLength());

		// write out the string content
		buffer.write(utf8String);

		// write out the end element
		XmlUtils.insertEndElement(elementType, buffer, buffer.getLength());
	}

	/**
	 * Rewrites each c:f in document order from chartFormulas, and a null entry leaves the source
	 * element untouched. The count reached is stored in mChartFormulaCount so the chart's
	 * user-shapes part, written afterwards, continues from the next formula index.
	 */
	private void writeChartPart(OutputStream out, String fileName, SaveData saveData) throws IOException {
		final XLSXDataProvider dataProvider = new XLSXDataProvider(saveData.file, mFilePath);
		final CellRef baseCoord = new CellRef();
		final StringBuffer formulaBuff = new StringBuffer();
		final byte[][] chartFormulas = ((ChartPart) saveData.file.mSheets[saveData.sheetIndex].charts.elementAt(saveData.chartIndex)).getChart().chartFormulas;
		int formulaCount = 0;
		boolean deleteCache = false;
		InputStream in = mZipFile.getFileBytes(fileName);

		mTokenizer.initialize(in);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(C_F)) {
				if (chartFormulas == null || chartFormulas.length <= 0 || chartFormulas[formulaCount] == null) {
					transferCurrentElement(out);
					formulaCount++;
					deleteCache = false;
					continue;
				}

				// transfer the start element
				transferCurrentItem(out);

				// generate the element text for the output document
				FormulaDisplay.getFormulaString(dataProvider, chartFormulas[formulaCount++], baseCoord, formulaBuff);

				// strip the leading '=' from the formula
				formulaBuff.deleteCharAt(0);

				out.write(XmlUtils.encodeStringAsUTF8Bytes(formulaBuff.toString(), false));

				// skip to the end element
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isEndElement(C_F)) {
						transferCurrentItem(out);
						break;
					}
				}

				// check for a #REF error
				if (formulaBuff.toString().indexOf("#REF") >= 0)
					deleteCache = true;
				else
					deleteCache = false;
			} else if (mParsedItem.isStartElement(C_STR_CACHE) && deleteCache) {
				// formula has a #REF error, so skip the cache
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(C_STR_CACHE));
				deleteCache = false;
			} else if (mParsedItem.isStartElement(C_NUM_CACHE) && deleteCache) {
				// write a placeholder numeric cache in place of the original one
				String fillerCache = "<c:numCache><c:formatCode>General</c:formatCode><c:ptCount val=\"1\" /><c:pt idx=\"0\"><c:v>1</c:v>" +
						"</c:pt></c:numCache>";
				out.write(fillerCache.getBytes("UTF-8"));
				// skip the cache
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(C_NUM_CACHE));
				deleteCache = false;
			} else {
				transferCurrentItem(out);
				deleteCache = false;
			}
		}

		in.close();

		mChartFormulaCount = formulaCount;
	}

	private void writeChartUserShapesPart(OutputStream out, String fileName, SaveData saveData) throws IOException {
		final XLSXDataProvider dataProvider = new XLSXDataProvider(saveData.file, mFilePath);
		final CellRef baseCoord = new CellRef();
		final StringBuffer formulaBuff = new StringBuffer();
		final byte[][] chartFormulas = ((ChartPart) saveData.file.mSheets[saveData.sheetIndex].charts.elementAt(saveData.chartIndex)).getChart().chartFormulas;
		// Text-link formulas follow the chart's own c:f formulas in the same array, so this part
		// must be written after writeChartPart for the same chart.
		int formulaCount = mChartFormulaCount;
		InputStream in = mZipFile.getFileBytes(fileName);

		mTokenizer.initialize(in);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(CDR_SP)) {
				int attrIndex = mParsedItem.getAttrIndex(TEXTLINK);

				// only update attribute if there is a text link formula
				if (attrIndex != -1 && mParsedItem.attrValueLen[attrIndex] > 0) {
					mGenerator.initialize(mParsedItem);

					// generate the element text for the output document
					if (chartFormulas[formulaCount] != null) {
						FormulaDisplay.getFormulaString(dataProvider, chartFormulas[formulaCount], baseCoord, formulaBuff);

						// strip the leading '=' from the formula
						formulaBuff.deleteCharAt(0);

						mGenerator.addOrUpdateAttribute(TEXTLINK, XmlUtils.encodeStringAsUTF8Bytes(formulaBuff.toString(), true));
					}

					mGeneratorBuffer.setLength(0);
					mGenerator.generateXml(mGeneratorBuffer, 0);
					out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getArrayLength());

					formulaCount++;
				} else {
					transferCurrentItem(out);
				}
			} else {
				transferCurrentItem(out);
			}
		}

		in.close();
	}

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
            if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                nestingLevel++;
            } else if (mParsedItem.type == XmlTokenizer.Item.END_ELEMENT) {
                nestingLevel--;
            }

            // Copy the data to the out stream.
            transferCurrentItem(out);
        }

        // A non-zero level means the tokenizer ran out of items before the matching end tag
        // appeared, so the copied output is truncated and the call fails with -2023.
        if (nestingLevel != 0) {
            throw new SheetToGoException(SheetToGoErrors.LOST_IN_XML_FILE);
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
                throw new SheetToGoException(SheetToGoErrors.LOST_IN_XML_FILE);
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
        mGenerator.initialize(SHEET_VIEW, XmlTokenizer.Item.EMPTY_ELEMENT);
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
            mGenerator.initialize(SHEET, XmlTokenizer.Item.EMPTY_ELEMENT);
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

        /** The name of the workbook part. */
        String workbookPartName;

        /** The name of the workbook's relationship part. */
        String workbookRelPartName;

        /** A stream over stylesPartFile. */
        RAFileInputStream stylesPartInputStream;

        /** A stream over sstPartFile. */
        RAFileInputStream sstPartInputStream;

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
}
