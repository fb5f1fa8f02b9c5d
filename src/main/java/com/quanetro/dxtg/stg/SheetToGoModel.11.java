package com.quanetro.dxtg.stg;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;

public class SheetToGoModel implements DataProvider {

    // Private members
    private SheetToGoFile mFile;
    private ExcelEngineThread mExcelEngineThread;
    private RecalculationEngineThread mRecalcEngineThread;
    private ChangeLog mChangeLog = new ChangeLog();
    private ChangeHandler mChangeHandler = new ChangeHandler();

    /**
     * Holds the only changed cell when exactly one cell needs recalculation, so that cell is
     * recalculated alone.
     */
    private CellRef mChangeRecalcCell = new CellRef();

    private int mCurrChangeType;
    private int mCurrChangeAffectedRow = -1;
    private int mCurrChangeFormulaUpdates;
    private boolean mInterruptedRecalc;
    private int mRecalcCellCount;
    private Clipboard mClipboard = new Clipboard();

    private ListenerManager mListenerManager;

    private boolean mRegenerateCalcChain;
    private boolean mForceRecalcAfterInsertDelete = false;
    private Cell mLocalFormulaUpdateCell = new Cell();
    private ResourceManager mResourceManager;

    /**
     * Keeps the sheet count of every supporting book that refers to this workbook equal to
     * sheetCount.
     */
    private void setSelfReferentialSheetCount(int sheetCount) {
        for (int i = 0; i < mFile.mSupportingBookCount; i++) {
            if (mFile.mSupportingBooks[i].selfReferential) {
                mFile.mSupportingBooks[i].sheetCount = sheetCount;
            }
        }
    }

    /**
     * index must lie in [0, array.length). Otherwise every element is copied and the last write
     * falls outside newArray.
     */
    private Sheet[] removeSheetFromArray(Sheet[] array, int index) {
        Sheet[] newArray = new Sheet[array.length - 1];
        int dest = 0;
        for (int src = 0; src < array.length; src++) {
            if (src == index) {
                continue;
            }
            newArray[dest] = array[src];
            dest++;
        }
        return newArray;
    }

    /**
     * The deleted-sheet cache is used as a stack that grows one slot at a time.
     * popSheetFromDeletedArray returns the most recently pushed sheet and expects
     * mDeletedSheetCount > 0.
     */
    private void pushSheetToDeletedArray(Sheet sheet) {
        mFile.mDeletedSheetCount++;
        if (mFile.mDeletedSheetCount > mFile.mDeletedSheetCache.length) {
            Sheet[] temp = new Sheet[mFile.mDeletedSheetCount];
            System.arraycopy(mFile.mDeletedSheetCache, 0, temp, 0, mFile.mDeletedSheetCount - 1);
            mFile.mDeletedSheetCache = temp;
        }
        mFile.mDeletedSheetCache[mFile.mDeletedSheetCount - 1] = sheet;
    }

    private Sheet popSheetFromDeletedArray() {
        mFile.mDeletedSheetCount--;
        return mFile.mDeletedSheetCache[mFile.mDeletedSheetCount];
    }

    // Looks for a supported sheet after startSheet first, then before it. Returns -1 if there is none.
    private int determineNextValidSheet(int startSheet) {
        for (int s = startSheet + 1; s < mFile.mSheets.length; s++) {
            if (isSupportedSheet(s)) {
                return s;
            }
        }
        for (int s = startSheet - 1; s >= 0; s--) {
            if (isSupportedSheet(s)) {
                return s;
            }
        }
        return -1;
    }

    private void updateExternSheetsForInsert(int insertedSheetIndex) {
        if (mFile.mExternSheetCount == 0) {
            return;
        }
        int supbookSelf = getSelfReferentialSupportingBookIndex();
        for (int i = 0; i < mFile.mExternSheetCount; i++) {
            // Only ranges pointing into this workbook are adjusted. Ranges already cleared to -1
            // stay cleared.
            if (mFile.mExternSheets[i].supbookIndex == supbookSelf && mFile.mExternSheets[i].firstTabIndex != -1
                    && mFile.mExternSheets[i].lastTabIndex != -1) {
                // Inserting at or before the first tab shifts the whole range, and inserting
                // inside it only extends the end. Example: range 2..4 becomes 3..5 after inserting
                // at 2, 2..5 after inserting at 3, and stays 2..4 after inserting at 5.
                if (insertedSheetIndex <= mFile.mExternSheets[i].firstTabIndex) {
                    mFile.mExternSheets[i].firstTabIndex++;
                }
                if (insertedSheetIndex <= mFile.mExternSheets[i].lastTabIndex) {
                    mFile.mExternSheets[i].lastTabIndex++;
                }
            }
        }
    }

    private void updateExternSheetsForDelete(int deletedSheetIndex) {
        if (mFile.mExternSheetCount == 0) {
            return;
        }
        int supbookSelf = getSelfReferentialSupportingBookIndex();
        for (int i = 0; i < mFile.mExternSheetCount; i++) {
            if (mFile.mExternSheets[i].supbookIndex == supbookSelf && mFile.mExternSheets[i].firstTabIndex != -1
                    && mFile.mExternSheets[i].lastTabIndex != -1) {
                // Deleting the first tab of a range leaves firstTabIndex alone because the next
                // sheet slides into that index. Only deletions before it shift it. Example: range
                // 2..4 becomes 2..3 after deleting 2, 1..3 after deleting 1, and stays 2..4 after
                // deleting 5.
                if (deletedSheetIndex < mFile.mExternSheets[i].firstTabIndex) {
                    mFile.mExternSheets[i].firstTabIndex--;
                }
                if (deletedSheetIndex <= mFile.mExternSheets[i].lastTabIndex) {
                    mFile.mExternSheets[i].lastTabIndex--;
                }
                // the referenced sheet range no longer exists
                if (mFile.mExternSheets[i].lastTabIndex < mFile.mExternSheets[i].firstTabIndex) {
                    mFile.mExternSheets[i].firstTabIndex = -1;
                    mFile.mExternSheets[i].lastTabIndex = -1;
                }
            }
        }
    }

    // Names that referred to a deleted sheet are mapped onto a workbook-level name of the same name
    // (and removed), or become workbook-level names themselves. Formulas are then updated to the new
    // name indices.
    private void updateDefinedNamesForDelete(int deletedSheetIndex) {
        // map is indexed by the old name index and ends up holding each name's index after
        // removals. Formulas are rewritten through it.
        int[] map = new int[mFile.mDefinedNameCount];
        int numDeleted = 0;
        mChangeHandler.setUndoCheckpoint();
        for (int i = 0; i < mFile.mDefinedNameCount; i++) {
            map[i] = i;
            // A firstTabIndex of -1 marks an extern sheet whose whole range was deleted, as set by
            // updateExternSheetsForDelete. That update has to run before this one for such names
            // to be found.
            if (mFile.mDefinedNames[i].externSheetIndex != -1
                    && mFile.mExternSheets[mFile.mDefinedNames[i].externSheetIndex].firstTabIndex == -1) {
                int j;
                for (j = 0; j < mFile.mDefinedNameCount; j++) {
                    // The match is case-insensitive, so a workbook-level name differing only in
                    // case absorbs the sheet-level one.
                    if (mFile.mDefinedNames[j].externSheetIndex == -1
                            && mFile.mDefinedNames[j].name.equalsIgnoreCase(mFile.mDefinedNames[i].name)) {
                        map[i] = j;
                        break;
                    }
                }
                // With no workbook-level twin, the name is kept under its own index and only loses
                // its sheet scope. So map[i] stays i and it is not removed below.
                if (j >= mFile.mDefinedNameCount) {
                    mChangeHandler.trackModifiedDefinedNameForUndo(i, mFile.mDefinedNames[i]);
                    mFile.mDefinedNames[i].externSheetIndex = -1;
                }
            }
        }
        mChangeHandler.setUndoCheckpoint();
        for (int i = 0; i < map.length; i++) {
            // Each name's current position is i - numDeleted, since earlier removals shift it
            // down. If its map entry no longer points at that position, the name is being merged
            // into a workbook-level name and is removed. Example: names [A on the deleted sheet,
            // B, A workbook-level] start with map [2,1,2]. At i=0 the entry 2 differs from 0, so
            // position 0 is removed and entries above 0 drop by one, giving [1,0,1]. i=1 and i=2
            // then match positions 0 and 1, so the final old-to-new map is 0->1, 1->0, 2->1.
            if (map[i] != i - numDeleted) {
                mChangeHandler.trackDeletedDefinedNameForUndo(i - numDeleted, mFile.mDefinedNames[i - numDeleted]);
                mChangeHandler.setUndoCheckpoint();
                mFile.mDefinedNames = (DefinedName[]) Arrays.removeAt(mFile.mDefinedNames, i - numDeleted, true);
                mFile.mDefinedNameCount--;
                for (int j = 0; j < map.length; j++) {
                    if (map[j] > i - numDeleted) {
                        map[j]--;
                    }
                }
                numDeleted++;
            }
        }
        mChangeHandler.setUndoCheckpoint();
        // Name indices only move when something was removed. Clearing a sheet scope alone leaves
        // every formula valid.
        if (numDeleted > 0) {
            FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);
            CellIterator formulaIterator = new CellIterator();
            int sheetCount = mFile.mSheets.length;
            for (int s = 0; s < sheetCount; s++) {
                formulaIterator.init(mFile, s, 0, 0);
                while (mFile.getNextFormulaCell(formulaIterator)) {
                    int fRow = formulaIterator.currentCell.row;
                    int fColumn = formulaIterator.currentCell.column;
                    getCell(s, fRow, fColumn, true, mLocalFormulaUpdateCell);
                    int newFormulaIndex = refUpdater.updateNameRefs(mLocalFormulaUpdateCell.formulaIndex, map);
                    // Only cells whose formula index actually changed are written back through
                    // setCell.
                    if (mLocalFormulaUpdateCell.formulaIndex != newFormulaIndex) {
                        mLocalFormulaUpdateCell.formulaIndex = newFormulaIndex;
                        setCell(mLocalFormulaUpdateCell);
                    }
                }
            }
            mChangeHandler.delayCalcChainOnUndo();
        }
    }

    private void prvInsertComment(int sheet, int row, int col, String comment, String userName) {
        prvChangeComment(sheet, row, col, mExcelEngineThread.addCommentString(comment, userName), -1);
    }

    // Replaces the comment of an existing note, or inserts a new note. An objectId of -1 keeps
    // the object id of the replaced note.
    private void prvChangeComment(int sheet, int row, int col, int stringId, int objectId) {
        NoteCellRef ref = new NoteCellRef();
        ref.row = row;
        ref.col = col;
        ref.stringId = stringId;
        ref.objectId = objectId;
        // noteCellRefs is kept sorted by the order that ref itself defines as comparator. A
        // negative result encodes the insertion point as -(point) - 1, e.g. -3 means insert at
        // index 2.
        int refSearchResult = Arrays.binarySearch(mFile.mSheets[sheet].noteCellRefs, ref, ref, 0,
                mFile.mSheets[sheet].noteCellRefs.length);
        if (refSearchResult >= 0) {
            int prevStringId = mFile.mSheets[sheet].noteCellRefs[refSearchResult].stringId;
            int prevObjectId = mFile.mSheets[sheet].noteCellRefs[refSearchResult].objectId;
            // The previous ids are recorded before the entry is overwritten so undo can restore
            // them.
            mChangeHandler.trackCommentForUndo(sheet, row, col, prevStringId, prevObjectId);
            if (objectId == -1) {
                ref.objectId = prevObjectId;
            }
            mFile.mSheets[sheet].noteCellRefs[refSearchResult] = ref;
        } else {
            // A newly inserted note is undone by deleting it again.
            mChangeHandler.trackCommentDeletion(sheet, row, col, false);
            mFile.mSheets[sheet].noteCellRefs = (NoteCellRef[]) Arrays.insertAt(mFile.mSheets[sheet].noteCellRefs, ref,
                    -refSearchResult - 1, true);
        }
    }

    private void prvDeleteComment(int sheet, int row, int col) {
        NoteCellRef ref = new NoteCellRef();
        int index = getExistingCellComment(sheet, row, col, ref);
        if (index >= 0) {
            mFile.mSheets[sheet].noteCellRefs = (NoteCellRef[]) Arrays.removeAt(mFile.mSheets[sheet].noteCellRefs,
                    index, true);
            // The ids that the lookup read into ref are recorded so undo can put the removed note
            // back.
            mChangeHandler.trackCommentForUndo(sheet, row, col, ref.stringId, ref.objectId);
        }
    }

    private void startLinkedChange(int changeType) {
        // Every change type except 4 resets the clipboard source to -1.
        if (changeType != 4) {
            mClipboard.source = -1;
        }
        mCurrChangeType = changeType;
        mCurrChangeAffectedRow = -1;
        mCurrChangeFormulaUpdates = 0;
        // A recalculation that was running is stopped. Its being interrupted is remembered so that
        // ending or cancelling the change recalculates everything.
        mInterruptedRecalc = mRecalcEngineThread.stopCurrentTask();
        mRecalcCellCount = 0;
        // Type 3 changes are never recorded in the change log, yet endLinkedChange still
        // broadcasts them.
        if (mCurrChangeType != 3) {
            mChangeLog.startLinkedChange();
        }
    }

    private boolean endLinkedChange() {
        boolean succeeded = true;
        try {
            // The dependency chain is rebuilt before recalculating so recalculation sees the
            // changed references.
            if (mRegenerateCalcChain) {
                mRecalcEngineThread.generateDepChainAndWait();
            }
            // Listeners are told only when the log holds a change in progress, or for type 3,
            // which has no log entry.
            if (mChangeLog.isChangeInProgress() || mCurrChangeType == 3) {
                broadcastDataChange(mCurrChangeType, mCurrChangeAffectedRow);
                handleActiveCellChange();
            }
            if (mCurrChangeType != 3) {
                mChangeLog.endLinkedChange();
            }
            // a single changed cell is recalculated on its own, anything else recalculates everything
            if (mRegenerateCalcChain || mInterruptedRecalc || mRecalcCellCount > 1 || mForceRecalcAfterInsertDelete) {
                mRecalcEngineThread.recalcAll();
            } else if (mRecalcCellCount == 1) {
                mRecalcEngineThread.recalculate(mChangeRecalcCell.sheet, mChangeRecalcCell.row,
                        mChangeRecalcCell.col);
            }
            // These flags are cleared only when the change completes. On a circular reference,
            // cancelLinkedChange handles the calc chain instead.
            mRegenerateCalcChain = false;
            mForceRecalcAfterInsertDelete = false;
        } catch (CircularReferenceException e) {
            succeeded = false;
            cancelLinkedChange();
            mResourceManager.displayMessageLater(7);
        }
        return succeeded;
    }

    private void cancelLinkedChange() {
        try {
            if (mChangeLog.isChangeInProgress()) {
                mChangeLog.cancelLinkedChange(mChangeHandler, mListenerManager);
            }
            if (mRegenerateCalcChain) {
                mRecalcEngineThread.generateDepChainAndWait();
                mRegenerateCalcChain = false;
            }
            // An interrupted recalculation left partial results, so everything is recalculated
            // after the rollback.
            if (mInterruptedRecalc) {
                mRecalcEngineThread.recalcAll();
            }
        } catch (Exception e) {
            // Any failure during rollback is rethrown wrapped in the unchecked SheetToGoException.
            throw new SheetToGoException(e);
        }
    }

    private void broadcastDataChange(int changeType, int affectedRow) {
        DataChangeMessage message = new DataChangeMessage();
        message.changeType = changeType;
        message.affectedRow = affectedRow;
        mListenerManager.broadcastMessage(3, message);
    }

    void reopenFileUsingRecovery() {}

    void removeUndoneChangesFromLog() {}

    void createFileSnapshot(String snapshotId) {}

    void compareFileSnapshot(String snapshotId, boolean isUndoRedo) {}

    void determineUndoRedoFailurePoint(Throwable error) {}

    void forceGremlinRecalc() {}

    // Applies undo and redo changes from the change log
    private final class ChangeHandler implements UndoRedoHandler {
        // The following members are used to apply changes without allocating memory in the heap.
        private Cell mLocalChangeCell = new Cell();
        private DataBuffer mLocalChangeBuffer = new DataBuffer();
        private StringBuffer mLocalChangeFieldContents = new StringBuffer();
        private CellRange mLocalCellRange = new CellRange();
        private boolean mApplyingUndoRedo;

        // ### START OF UndoRedoHandler INTERFACE IMPLEMENTATION ###

        public void undoChange(int changeType, DataBuffer undoData) throws IOException {
            mApplyingUndoRedo = true;
            // Reading starts at position 0 so a record can be applied again, e.g. redone after an
            // undo.
            undoData.setPosition(0);
            // Unknown change types are ignored. Some handlers serve both directions because their
            // record holds the state to apply.
            switch (changeType) {
                case 1:
                    undoCellChange(undoData);
                    break;
                case 3:
                    undoRedoRowHeightChange(undoData);
                    break;
                case 5:
                    undoRedoColumnWidthChange(undoData);
                    break;
                case 7:
                    undoClipboardChange(undoData);
                    break;
                case 8:
                    undoRedoColumnFormatChange(undoData);
                    break;
                case 9:
                    undoRedoRowFormatChange(undoData);
                    break;
                case 12:
                    undoRedoSheetFormatChange(undoData);
                    break;
                case 16:
                    undoSheetInsertionChange(undoData);
                    break;
                case 18:
                    undoSheetDeletionChange(undoData);
                    break;
                case 21:
                    undoGroupRowHeightChange(undoData);
                    break;
                case 23:
                    undoGroupColumnWidthChange(undoData);
                    break;
                case 26:
                    undoRedoCommentChange(undoData);
                    break;
                case 27:
                    undoRedoCommentDeletion(undoData);
                    break;
                case 29:
                    undoNameDeletionChange(undoData);
                    break;
                case 30:
                    undoNameModificationChange(undoData);
                    break;
                case 32:
                    undoChartModificationChange(undoData);
                    break;
                default:
                    break;
            } // switch (changeType)
            mApplyingUndoRedo = false;
        } // undoChange()

        public void redoChange(int changeType, DataBuffer redoData) throws IOException {
            mApplyingUndoRedo = true;
            redoData.setPosition(0);
            switch (changeType) {
                case 0:
                    redoEntryFieldChange(redoData);
                    break;
                case 2:
                    undoRedoRowHeightChange(redoData);
                    break;
                case 4:
                    undoRedoColumnWidthChange(redoData);
                    break;
                case 6:
                    redoClearChange(redoData);
                    break;
                case 7:
                    redoPasteChange(redoData);
                    break;
                case 10:
                    redoAutoFunctionChange(redoData);
                    break;
                case 11:
                    undoRedoSheetFormatChange(redoData);
                    break;
                case 13:
                    redoNumberFormatChange(redoData);
                    break;
                case 14:
                    redoSort(redoData);
                    break;
                case 15:
                    redoSheetInsertionChange(redoData);
                    break;
                case 17:
                    redoSheetDeletionChange(redoData);
                    break;
                case 19:
                    redoCellFormatChange(redoData);
                    break;
                case 20:
                    redoGroupRowHeightChange(redoData);
                    break;
                case 22:
                    redoGroupColumnWidthChange(redoData);
                    break;
                case 24:
                    redoReplace(redoData);
                    break;
                case 25:
                    redoCommentInsertion(redoData);
                    break;
                case 28:
                    undoRedoCommentDeletion(redoData);
                    break;
                case 31:
                    redoInsertDeleteRowColumn(redoData);
                    break;
                default:
                    break;
            } // switch (changeType)
            mApplyingUndoRedo = false;
        } // redoChange()

        public void delayCalcChainManipulation() {
            mRegenerateCalcChain = true;
        }

        /**
         * The sheet is activated first, then its selection is set to the recorded range.
         */
        public void setFinalSelection(int sheet, CellRange range) {
            mFile.setActiveSheet(sheet);
            mFile.mSheets[sheet].selection.copy(range);
        }

        // ### END OF UndoRedoHandler INTERFACE IMPLEMENTATION ###

        // --- UNDO FUNCTIONS ---

        private void undoCellChange(DataBuffer undoData) throws IOException {
            deserializeCellCoordinates(mLocalChangeCell, undoData);
            deserializeCellContents(mLocalChangeCell, undoData);
            setCell(mLocalChangeCell);
            setCellSelection(mLocalChangeCell);
        }

        private void undoClipboardChange(DataBuffer undoData) throws IOException {
            mClipboard.sheet = undoData.readUnsignedShort();
            deserializeCellRange(mClipboard.range, undoData);
            // The remaining 14 bytes of the record are not needed here. The trailing byte selects
            // source 2 when it is 1, otherwise 1.
            undoData.skipBytes(2);
            undoData.skipBytes(12);
            mClipboard.source = (undoData.readByte() == 1) ? 2 : 1;
        }

        private void undoRedoRowHeightChange(DataBuffer undoData) throws IOException {
            int sheet = undoData.readUnsignedShort();
            int row = undoData.readInt();
            int height = undoData.readInt();
            int flags = undoData.readInt();
            setRowHeight(sheet, row, height, flags);
            setRowSelection(sheet, row);
        }

        private void redoGroupRowHeightChange(DataBuffer redoData) throws IOException {
            int sheetIndex = redoData.readUnsignedShort();
            int startRowIndex = redoData.readInt();
            boolean hide = redoData.readBoolean(); // show or hide group
            int numRows = redoData.readInt();
            RowFormatPlex.setGroupHiddenStates(mFile.mSheets[sheetIndex], startRowIndex, numRows, hide);
        }

        private void undoGroupRowHeightChange(DataBuffer undoData) throws IOException {
            int sheetIndex = undoData.readUnsignedShort();
            int startRowIndex = undoData.readInt();
            boolean hide = undoData.readBoolean(); // show or hide group
            int numRows = undoData.readInt();
            int startOfGroup = startRowIndex;
            boolean curHidden;
            int curNumRows;
            int curRowsReadIn = 0;
            int endOfGroup;

            // the state is toggled before each group is read, so start with the opposite state
            if (undoData.readBoolean()) {
                curHidden = false;
            } else {
                curHidden = true;
            }

            // The record holds runs of alternating hidden state whose lengths add up to numRows.
            // Only runs whose original state differs from the applied hide value are set back.
            // Example: start row 10, hide true, first flag true, runs [2,3]. Rows 10-11 were
            // already hidden and stay, while rows 12-14 are shown again.
            while (curRowsReadIn < numRows) {
                if (curHidden) {
                    curHidden = false;
                } else {
                    curHidden = true;
                }
                curNumRows = undoData.readInt();
                endOfGroup = startOfGroup + curNumRows;
                if (hide != curHidden) {
                    RowFormatPlex.setGroupHiddenStates(mFile.mSheets[sheetIndex], startOfGroup, endOfGroup - startOfGroup, curHidden);
                }

                // next group
                curRowsReadIn += curNumRows;
                startOfGroup = startRowIndex + curRowsReadIn;
            }
        }

        private void undoRedoColumnWidthChange(DataBuffer undoData) throws IOException {
            int sheet = undoData.readUnsignedShort();
            int column = undoData.readUnsignedShort();
            int width = undoData.readInt();
            int flags = undoData.readInt();
            setColumnWidth(sheet, column, width, flags);
            setColumnSelection(sheet, column);
        }

        private void redoGroupColumnWidthChange(DataBuffer redoData) throws IOException {
            int sheetIndex = redoData.readUnsignedShort();
            int startColIndex = redoData.readInt();
            boolean hide = redoData.readBoolean(); // show or hide group
            int numCols = redoData.readInt();
            ColumnFormatPlex.setGroupHiddenStates(mFile.mSheets[sheetIndex], startColIndex, numCols, hide, false);
        }

        private void undoGroupColumnWidthChange(DataBuffer undoData) throws IOException {
            int sheetIndex = undoData.readUnsignedShort();
            int startColIndex = undoData.readInt();
            boolean wasHideChange = undoData.readBoolean();
            int numCols = undoData.readInt();
            int colsProcessed = 0;
            int consecutiveCols;
            int originalHideState;
            // Each run holds a column count and then its original state byte, where 0 is shown and
            // 1 or 2 is hidden. Undoing a hide re-shows only the shown runs. Undoing a show
            // re-hides only the hidden runs, passing whether the state was 2.
            while (colsProcessed < numCols) {
                consecutiveCols = undoData.readInt();
                originalHideState = undoData.readByte();
                if (wasHideChange) {
                    if (originalHideState == 0) {
                        ColumnFormatPlex.setGroupHiddenStates(mFile.mSheets[sheetIndex], startColIndex + colsProcessed, consecutiveCols,
                                false /* show */, false);
                    }
                } else {
                    if ((originalHideState == 1) || (originalHideState == 2)) {
                        ColumnFormatPlex.setGroupHiddenStates(mFile.mSheets[sheetIndex], startColIndex + colsProcessed, consecutiveCols, true /* hide */,
                                originalHideState == 2);
                    }
                }
                colsProcessed += consecutiveCols;
            }
        }

        private void undoRedoRowFormatChange(DataBuffer undoData) throws IOException {
            int sheet = undoData.readUnsignedShort();
            int row = undoData.readInt();
            int formatIndex = undoData.readUnsignedShort();
            RowFormatPlex.setRowFormatIndex(mFile.mSheets[sheet], row, formatIndex);
            setRowSelection(sheet, row);
        }

        private void undoRedoColumnFormatChange(DataBuffer undoData) throws IOException {
            int sheet = undoData.readUnsignedShort();
            int column = undoData.readUnsignedShort();
            int formatIndex = undoData.readUnsignedShort();
            ColumnFormatPlex.setColumnFormatIndex(mFile.mSheets[sheet], column, formatIndex);
            setColumnSelection(sheet, column);
        }

    } // End of class ChangeHandler

    private static final class CellRefState {
        static final int MODE_NONE = 0;
        static final int MODE_ACTIVE = 1;
        static final int MODE_COMMITTING = 2;

        int mode = MODE_NONE;
        CellRange formulaCell = new CellRange();
        PaneInfo origPaneInfo = new PaneInfo();
        int origSelStart;
        int origSelEnd;
        StringBuffer origText = new StringBuffer();
        int startPos;
        int endPos;
        int formulaSheet;
    }

}
