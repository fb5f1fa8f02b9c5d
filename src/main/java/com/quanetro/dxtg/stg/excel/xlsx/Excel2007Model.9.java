package com.quanetro.dxtg.stg.excel.xlsx;
import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ExcelUtils;
import com.quanetro.dxtg.stg.excel.MassDataMovement;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Excel2007Model implements ExcelModel, ExcelConstants,
        XmlStringConstants, ZipCallback {
    private RAFileInputStream mCachedCommentIS;
    private ZipArchive mZipFile;
    private SupportingParts mParts = new SupportingParts();
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    private int mCachedCommentSheetIndex = -1;
    private Vector mDataMovements = new Vector<>();
    private IntVector mSheetIndexMap = new IntVector();
    private Hashtable mCopiedComments = new Hashtable<>();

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
            } else if (mParsedItem.type == 2) {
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
                    } else if (mParsedItem.type == 2) {
                        transferCurrentElement(out);
                    } else {
                        transferCurrentItem(out);
                    }
                    if (currOrderNumber != -1) {
                        prevOrderNumber = currOrderNumber;
                    }
                }
            } else if (mParsedItem.type == 2) {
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
                } else if (mParsedItem.type == 2) {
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

    private static final class SaveData {
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;

        /**
         * -1 means no sheet or chart is being saved.
         */
        int sheetIndex = -1;
        int chartIndex = -1;
        int partType;
        StatusUpdater statusUpdater;
        int statusPercent;
        RAFile partData;
        SheetToGoFile file;
    }
}
