package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.ZipEntry;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.FormulaDisplay;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a .xlsx package by streaming each original part through mTokenizer and replacing the
 * elements that the .stg model owns with ones generated from it.
 */
public class Excel2007Model
    implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback
{
    private String mFilePath;
    private ZipArchive mZipFile;

    // file names, relationships, etc., in package parts like [Content_Types].xml
    private SupportingParts mParts = new SupportingParts();

    // XML parsing and generation.
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private XmlGenerator mGenerator = new XmlGenerator();
    private DataBuffer mGeneratorBuffer = new DataBuffer();

    // Mapping of .stg model to .xlsx file data (which may be added
    // by the .stg model _after_ the .xlsx file is loaded). Also
    // includes data needed to re-generate .xlsx file from .stg model.
    private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
    /**
     * One entry is appended per written worksheet.
     */
    private IntVector mNewVmlShapeStartIndexes = new IntVector();
    private IntVector mNewShapeStartIndexes = new IntVector();

    /**
     * State for the part currently being saved, passed to every writer during a save.
     */
    private static final class SaveData
    {
        // constants for partType field
        private static final int PART_UNKNOWN = 0;
        private static final int PART_SHEET = 1;
        private static final int PART_SHEET_COMMENTS = 2;
        private static final int PART_SHEET_VML_DRAWING = 3;
        private static final int PART_SHEET_DRAWING = 4;
        private static final int PART_CHART = 5;
        private static final int PART_CHART_USER_SHAPES = 6;

        SheetToGoFile file;

        // -1 if no sheet is being saved
        int sheetIndex = -1;

        // -1 if no chart is being saved
        int chartIndex = -1;

        // part type that is being saved (PART_* constants above)
        int partType;

        // unparsed XML data for current part.
        RAFile partData;

        // used to update status during long save operations
        StatusUpdater statusUpdater;
        int statusPercent;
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
            mGenerator.initialize(SHEET, 4);
            mGenerator.addOrUpdateAttribute(NAME,
                XmlUtils.encodeStringAsUTF8Bytes(
                    saveData.file.mSheets[i].sheetName, true));
            mGenerator.addOrUpdateAttribute(SHEET_ID,
                (byte[])mParts.worksheetIds.elementAt(i));
            mGenerator.addOrUpdateAttribute(R_ID,
                (byte[])mParts.worksheetRIds.elementAt(i));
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
            else if (mParsedItem.type == 2) {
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
                    else if (mParsedItem.type == 2) {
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
            else if (mParsedItem.type == 2) {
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
                (parsedItem.type == 2 ||
                    parsedItem.type == 4 ||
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
        if (mParsedItem.type == 2) {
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
                    if (mParsedItem.type == 2) {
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
                                    mGenerator.generateXml(4,
                                        mGeneratorBuffer, 0);
                                    out.write(
                                        mGeneratorBuffer.getArray(),
                                        mGeneratorBuffer.getArrayStart(),
                                        mGeneratorBuffer.getLength());
                                }
                                if (mParsedItem.type == 2) {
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
                                        if (mParsedItem.type == 2) {
                                            transferCurrentElement(out);
                                        }
                                        else {
                                            transferCurrentItem(out);
                                        }
                                    }
                                }
                                else {
                                    if (mParsedItem.type == 2) {
                                        mTokenizer.skipElement();  // only need to skip contents
                                    }
                                }
                            }
                            else {
                                // If no selection for the active pane has appeared by the first
                                // other child or by the end of sheetView, one is written here, so
                                // the view always ends up with it.
                                if (!foundSelection && (mParsedItem.type == 2 ||
                                        mParsedItem.type == 4 ||
                                        mParsedItem.isEndElement(SHEET_VIEW))) {
                                    writeSelection(out, saveData, activePane, activePane);
                                    foundSelection = true;
                                }
                                if (mParsedItem.isEndElement(SHEET_VIEW)) {
                                    break;
                                }
                                if (mParsedItem.type == 2) {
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
                else if (mParsedItem.type == 2) {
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
            mGenerator.initialize(SHEET_VIEW, 2);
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
        mGenerator.generateXml(2, mGeneratorBuffer, 0);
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
            mGenerator.initialize(PANE, 4);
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

}
