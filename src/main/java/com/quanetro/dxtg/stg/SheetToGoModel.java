package com.quanetro.dxtg.stg;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;
import com.quanetro.dxtg.stg.recalc.RecalculationEngineThread;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Document model behind the spreadsheet views. Public queries are synchronized on this object and
 * most of them read mFile directly, so they require an open document. Loading and saving run on an
 * ExcelEngineThread and end in onOpenCompletion or onSaveCompletion.
 */
public class SheetToGoModel implements DataProvider {


    /**********************************************************************
     * Constants
     *********************************************************************/


    public static final int SHEET_NAME_VALID = 0;
    public static final int SHEET_NAME_INVALID_LENGTH = 1;
    public static final int SHEET_NAME_INVALID_CHARS = 2;
    public static final int SHEET_NAME_DUPLICATE = 3;

	static final int FIND_RESULT_FOUND_WORD = 0; /* expression was found */
	static final int FIND_RESULT_FINISHED = 1;   /* search reached end (not necessarily an error) */
	static final int FIND_RESULT_CANCELLED = 2;  /* user stopped the search */
	static final int FIND_RESULT_INVALID_FORMULA = 3;
	static final int FIND_RESULT_NOT_FOUND = 4;



	static final int FIND_FLAG_SEARCH_SHEET_ONLY = 0x00000001;
	static final int FIND_FLAG_SEARCH_FORMULAS   = 0x00000002;
	static final int FIND_FLAG_SEARCH_VALUES     = 0x00000004;
	static final int FIND_FLAG_SEARCH_COMMENTS   = 0x00000008;
	static final int FIND_FLAG_ENTIRE_CELL       = 0x00000010;
	static final int FIND_FLAG_CASE_SENSITIVE    = 0x00000020;
	
    /* Where to insert a new sheet. */
    public static final int INSERT_SHEET_BEFORE = 0;
    public static final int INSERT_SHEET_AFTER = 1;
    public static final int INSERT_SHEET_END = 2;






    /**********************************************************************
     * Variables
     **********************************************************************/

    /* The open document; null when no document is open. */
    private SheetToGoFile mFile;
    /**
     * Set by createDocument and openDocument, and cleared once open completion has read it.
     */
    private boolean mRecoverAfterOpen;
    private boolean mInterruptedRecalc;
    private boolean mRegenerateCalcChain;
    private int mRecalcCellCount;                // total number of cells to recalc
    /**
     * Lock for mRecalcEngineThread, so that open completion cannot use the recalc thread while
     * killRecalculationThread is clearing it.
     */
    private Object mRecalcSyncObject = new Object();

    /* Pointers to other modules. */;
    private ListenerManager mListenerManager;
    private ResourceManager mResourceManager;
    private ModelStatusCallback mModelStatusCallbackObject;
    private RecalcStatusCallback mRecalcCallback;
    private ActiveCellCallback mActiveCellCallback;

    /* Managers for asynchronous mode. */;
    private ExcelEngineThread mExcelEngineThread;
    private RecalculationEngineThread mRecalcEngineThread;

    private ChangeLog mChangeLog = new ChangeLog();
    private ChangeHandler mChangeHandler = new ChangeHandler();
    private int mCurrChangeType;
    private int mCurrChangeFormulaUpdates;
    private CellRef mChangeRecalcCell = new CellRef();

    private Clipboard mClipboard = new Clipboard();
    private int mPlatformLineEnding = 1;

    /* Row affected by the current change, or -1. */
    private int mCurrChangeAffectedRow = -1;

    private CellRefState mCellRefState = new CellRefState();
    private FindState mFindState = new FindState();

    private Cell mFirstEqualCellInReplaceAll = null;
    private Cell mFirstEqualButNotReplacedCell = null;
    private int mReplacesInReplaceAll = 0;
    private boolean mInReplaceAll = false;

    private boolean mForceRecalcAfterInsertDelete = false;
    
    private StringBuffer mLocalActiveCellCoordinates = new StringBuffer();
    private StringBuffer mLocalActiveCellDisplay = new StringBuffer();
    private Cell mLocalActiveCell = new Cell();

    private Cell mLocalLockedCell = new Cell();
    private CellFormat mLocalLockedCellFormat = new CellFormat();
    private Cell mLocalUndoCell = new Cell();
    private CellRange mLocalMergedRange = new CellRange();
    private Cell mLocalPasteSourceCell = new Cell();
    private Cell mLocalPasteTargetCell = new Cell();
    private Cell mLocalFormulaUpdateCell = new Cell();
    private Cell mLocalFitCell = new Cell();


    /**********************************************************************
     * Class definitions
     **********************************************************************/

    private static final class Clipboard {
        /* Sources. */
        static final int SOURCE_COPY = 1;
        static final int SOURCE_CUT = 2;

        /* Corners. */
        static final int BOTTOM_RIGHT_TO_TOP_LEFT = 0;
        static final int TOP_RIGHT_TO_BOTTOM_LEFT = 1;
        static final int BOTTOM_LEFT_TO_TOP_RIGHT = 2;
        static final int TOP_LEFT_TO_BOTTOM_RIGHT = 3;

        /* Traversal orders. */
        static final int TRAVERSAL_TOP_BOTTOM_FLAG = 0x00000001;
        static final int TRAVERSAL_LEFT_RIGHT_FLAG = 0x00000002;

        /**
         * -1 in source means the clipboard is empty; closeDocument resets it this way.
         */
        int source;
        int sheet;
        CellRange range;

        Clipboard() {
            this.source = -1;
            this.sheet = -1;
            this.range = new CellRange();
        }
    }

    private static final class CellRefState {
        /* Modes. */
        static final int MODE_NONE = 0;
        static final int MODE_ACTIVE = 1;
        static final int MODE_COMMITTING = 2;

        int mode;
        int startPos;
        int endPos;
        CellRange formulaCell;
        PaneInfo origPaneInfo;
        int origSelStart;
        int origSelEnd;
        StringBuffer origText;
        int formulaSheet;

        CellRefState() {
            this.mode = MODE_NONE;
            this.formulaCell = new CellRange();
            this.origPaneInfo = new PaneInfo();
            this.origText = new StringBuffer();
        }
    }





    /**********************************************************************
     * Initialization / lifecycle
     **********************************************************************/

    SheetToGoModel(
                   ListenerManager listenerManager,
                   ResourceManager resourceManager,
                   ModelStatusCallback modelStatusCallbackObject,
                   RecalcStatusCallback recalcCallbackObject,
                   ActiveCellCallback cellCallbackObject) {
        /* Save initial parameters. */
        if (recalcCallbackObject == null) {
            // Only the recalc callback is checked here, because every open or create passes it to
            // a new RecalculationEngineThread. The other callbacks may be null until they are
            // first used.
            throw new NullPointerException();
        }
        mListenerManager = listenerManager;
        mResourceManager = resourceManager;
        mModelStatusCallbackObject = modelStatusCallbackObject;
        mRecalcCallback = recalcCallbackObject;
        mActiveCellCallback = cellCallbackObject;
    }

    void createDocument(String filePath, int fileFormat, boolean isSuspendedDocument)
    {
        mRecoverAfterOpen = isSuspendedDocument;
        // Each create or open replaces both engine threads. The recalc thread is built before the
        // engine thread starts, so it already exists when open completion checks for it.
        mRecalcEngineThread = new RecalculationEngineThread(this, mRecalcCallback);
        mExcelEngineThread = new ExcelEngineThread();
        mExcelEngineThread.start();
        mExcelEngineThread.createDocument(filePath, fileFormat);
    }

    void openDocument(String filePath, boolean isSuspendedDocument, String password)
    {
        mRecoverAfterOpen = isSuspendedDocument;
        mRecalcEngineThread = new RecalculationEngineThread(this, mRecalcCallback);
        mExcelEngineThread = new ExcelEngineThread();
        mExcelEngineThread.start();
        mExcelEngineThread.openDocument(filePath, password);
    }

    /**
     * Specify which line endings to write out when inserting text into the
     * file.
     *
     * @param lineEnding The type of line ending to write.
     */
    public void setPlatformLineEnding(int lineEnding)
    {
        mPlatformLineEnding = lineEnding;
    }

    /**
     * Re-establish the document connection after it was closed with
     * terminateDocumentConnection().
     */
    synchronized void reestablishDocumentConnection() {
        mExcelEngineThread.reestablishDocumentConnection();
    }

    /**
     * Disconnect from the currently open Excel document. To reconnect to the
     * current file, use <code>reestablishDocumentConnection</code>.
     */
    synchronized void terminateDocumentConnection() {
        mExcelEngineThread.terminateDocumentConnection();
    }

    /**
     * Get the full path to the file currently being edited.
     *
     * @return A String containing the file path, or null if no engine thread exists.
     */
    public synchronized String getOpenDocumentPath()
    {
        return (mExcelEngineThread == null) ? null : mExcelEngineThread.getOpenDocumentPath();
    }

    /**
     *  Reports whether the change log holds committed changes.
     */
    synchronized boolean isDocumentChanged()
    {
        return mChangeLog.areChangesCommitted();
    }

    synchronized boolean isDocumentReadOnly()
    {
        // Bits 2 and 4 (mask 6) mark read-only. A successful save clears both in onSaveCompletion.
        // mFile is not null-checked here.
        return ((mFile.mProtectionFlags & 6) != 0);
    }

    synchronized boolean isDocumentContentLocked()
    {
        return (mFile != null) ? mFile.isContentLocked() : false;
    }

    synchronized boolean isGeneratingCalcChain()
    {
        return mRecalcEngineThread != null && mRecalcEngineThread.isGeneratingCalcChain();
    }

    synchronized boolean isRecalculating()
    {
        return mRecalcEngineThread != null && mRecalcEngineThread.isRecalculating();
    }
    
    private void onEngineProgress() {
        mModelStatusCallbackObject.onModelProgress();
    }

    private void onOpenCompletion(SheetToGoFile translatedDocument, Throwable error)
    {
        // Captured before mRecoverAfterOpen is cleared below, because the calc chain decision
        // further down needs the original value.
        boolean createCalcChain = mRecoverAfterOpen;

        if (error == null) {
            try {
                boolean isChangeLogValid = true;
    
                /* Initialize document data; this doesn't include managers. */
                mFile = translatedDocument;

                if (mRecoverAfterOpen) {
                    /* Reconnect to the suspended change log and replay its changes. */
                    isChangeLogValid = mChangeLog.unsuspend();
                    // Replays every redoable entry, so a recovered document reopens with all of
                    // its logged edits.
                    while (mChangeLog.canRedo()) {
                        mChangeLog.redo(mChangeHandler);
                    }
                }
                else {
                    /* Start a new change log. */
                    mChangeLog.close();
                    mChangeLog.open();
                }

                mRecoverAfterOpen = false;

                /* Set up the view from the current doc values; does not handle managers. */
                selectValidActiveSheet();

                handleActiveCellChange();
    
                if (!isChangeLogValid) {
                    mResourceManager.displayMessageLater(1);
                }
    
                if ((translatedDocument.mProtectionFlags & 2) != 0) {
                    mResourceManager.displayMessageLater(0);
                }
    
                // Dependency work starts only when the document has formulas and its content is
                // not locked.
                if (translatedDocument.mFormulas != null &&
                    translatedDocument.mFormulaCount > 0 &&
                    !translatedDocument.isContentLocked()) {
                    synchronized (mRecalcSyncObject) {
                        if (mRecalcEngineThread != null) {
                            boolean generateCalcChain = false;

                            if (createCalcChain) {
                                /* After recovery, regenerate the calc chain; recalculate everything if that succeeds. */
                                mRegenerateCalcChain = true;
                                // The full recalculation below runs only if this check succeeds.
                                // Otherwise only the dependency chain is built, as on a normal
                                // open.
                                generateCalcChain = checkForCircularReferencesFromInsertDelete(false, -1, -1, -1);
                            }

                            if (generateCalcChain) {
                                mRecalcEngineThread.recalcAll();
                            }
                            else {
                                mRecalcEngineThread.generateDepChain();
                            }
                        }
                    }
                }
            }
            catch (Throwable e) {
                // A failure during setup is reported like a load error. mFile may already point at
                // the new document.
                error = e;
            }
        }

        // Called exactly once per open, with null on success.
        mModelStatusCallbackObject.onOpenCompletion(error);
    }

    private void selectValidActiveSheet()
    {
        /* Select a valid active sheet (fix it if an invalid sheet is active). */
        int origSheetIndex = mFile.getActiveSheet();

        // Only an unsupported active sheet is replaced. A supported one is left unchanged.
        if (!isSupportedSheet(origSheetIndex))
        {
            int newSheetIndex = -1;
            int sheetCount = getSheetCount();

            for (int i = 0; i < sheetCount; i++)
            {
                if (isSupportedSheet(i))
                {
                    // Keeps the last supported sheet found so far. If no supported sheet follows
                    // the original, the nearest supported one before it wins. For example, with
                    // the original at 2 and only sheets 0 and 1 supported, sheet 1 is selected.
                    newSheetIndex = i;

                    /*
                     * This will normally select the sheet after the original one rather than
                     * on top of it. For example, if there's a chart or hidden sheet at position
                     * 2, and we originally wanted sheet 2, then this code will use sheet 3.
                     */
                    if (i > origSheetIndex)
                    {
                        break;
                    }
                }
            }

            if (newSheetIndex == -1)
            {
                // Thrown when no sheet is a visible type-16 sheet, so an open never ends with an
                // unusable active sheet.
                throw new SheetToGoException(R.string.STR_NO_SUPPORTED_SHEETS);
            }
            else
            {
                mFile.setActiveSheet(newSheetIndex);
            }
        }
    }

    synchronized boolean isSupportedSheet(int sheetIndex)
    {
        if (isHiddenSheet(sheetIndex))
        {
            return false;
        }

        // Hidden sheets are rejected first, whatever their type.
        return (mFile.mSheets[sheetIndex].type == 16);
    }

    synchronized boolean isChartSheet(int sheetIndex)
    {
        if (isHiddenSheet(sheetIndex))
        {
            return false;
        }

        return (mFile.mSheets[sheetIndex].type == 32);
    }

    synchronized boolean isHiddenSheet(int sheetIndex)
    {
        // Only the low two bits matter. Values 1 and 2 count as hidden, while 0 and 3 count as
        // visible.
        int visibilityFlags = (mFile.mSheets[sheetIndex].optionFlags & 3);

        return ((visibilityFlags == 1) ||
                (visibilityFlags == 2));
    }
    
    synchronized void displayContentLockedMessage()
    {
        String title =  mResourceManager.loadString(4);
        StringBuffer message = new StringBuffer();
        // Clamped so that a recorded count larger than the array cannot index past its end.
        int outLen = Math.min(mFile.mUnsupportedFormulas.length, mFile.mUnsupportedFormulaCount);
        int lastUnsupportedFormulaSheet = -1;

        message.append(mResourceManager.loadString(5));
        message.append('\n');

        /* Add the formulas, if any. */
        if (outLen > 0) {
            message.append('\n');
            message.append(mResourceManager.loadString(48));
            message.append(": ");
            message.append('\n');

            for (int i = 0; i < outLen; i++) {
                CellRef currUnsupportedFormula = mFile.mUnsupportedFormulas[i];
                int currUnsupportedFormulaSheet = currUnsupportedFormula.sheet;

                /* If we're on a new sheet, add the name. */
                if (currUnsupportedFormulaSheet != lastUnsupportedFormulaSheet) {
                    message.append(mResourceManager.loadString(6));
                    message.append(": ");
                    message.append(getSheetName(currUnsupportedFormula.sheet));
                    message.append('\n');
                    lastUnsupportedFormulaSheet = currUnsupportedFormulaSheet;
                }

                message.append("  ");
                FormulaDisplay.appendColumnLabel(currUnsupportedFormula.col, message);
                FormulaDisplay.appendRowLabel(currUnsupportedFormula.row, message);
                message.append('\n');
            }
        }

        /* Add the unsupported name formulas, if any. */
        if (mFile.mUnsupportedNameFormulas.size() > 0) {
            message.append('\n');
            message.append(mResourceManager.loadString(47));
            message.append(": ");
            message.append('\n');

            for (int i = 0; i < mFile.mUnsupportedNameFormulas.size(); i++) {
                message.append(mFile.mDefinedNames[mFile.mUnsupportedNameFormulas.elementAt(i)].name);
                message.append('\n');
            }
        }

        /* Add the unsupported table sheets, if any. */
        if (mFile.mUnsupportedTableSheets.size() > 0) {
            message.append('\n');
            message.append(mResourceManager.loadString(49));
            message.append(": ");
            message.append('\n');

            for (int i = 0; i < mFile.mUnsupportedTableSheets.size(); i++) {
                message.append(mResourceManager.loadString(6));
                message.append(": ");
                message.append(getSheetName(mFile.mUnsupportedTableSheets.elementAt(i)));
                message.append('\n');
            }
        }

        // The dialog is queued, not shown synchronously.
        mResourceManager.displayCustomMessageLater(2,
                                                   title,
                                                   message.toString(),
                                                   0);
    }

    synchronized int getPercentComplete() {
        return mExcelEngineThread.getPercentComplete();
    }

    synchronized void freeMemoryForError() {
        if (mExcelEngineThread != null) {
            mExcelEngineThread.freeMemoryForError();
        }
    }

    void saveDocument()
    {
        if (isDocumentReadOnly()) {
            // Saving a read-only document is refused. saveDocumentAs has no such check.
            throw new SheetToGoException(-2014);
        }

        // Any running recalculation task is stopped before the change log is finalized and its
        // path is handed to the engine.
        mRecalcEngineThread.stopCurrentTask();

        /* Finish writing the change log. */
        mChangeLog.truncate();
        mChangeLog.flush();

        mExcelEngineThread.saveDocument(mChangeLog.getFilePath());
    }

    void saveDocumentAs(String filePath)
    {
        mRecalcEngineThread.stopCurrentTask();

        /* Finish writing the change log. */
        mChangeLog.truncate();
        mChangeLog.flush();

        mExcelEngineThread.saveDocumentAs(filePath, mChangeLog.getFilePath());
    }

    private void onSaveCompletion(Throwable error) {
        if (error == null) {
            /* The document has been saved, so empty the change log. */
            mChangeLog.empty();

            // Clearing bits 4 and 2 makes isDocumentReadOnly return false after a successful save.
            // For example, flags 6 become 0.
            mFile.mProtectionFlags &= ~4;
            mFile.mProtectionFlags &= ~2;

            mFile.mDeletedSheetCount = 0;
            // Deleted sheets are forgotten only once a save has succeeded. After a failed save
            // they are kept.
            mFile.mDeletedSheetCache = new Sheet[0];
        }

        mModelStatusCallbackObject.onSaveCompletion(error);
    }

    void closeDocument() {
        // The recalc thread is released first, then this blocks until the engine thread has ended.
        // After that, the document and clipboard are cleared, so wouldPasteChangeLockedCells sees
        // an empty clipboard.
        killRecalculationThread();
        killExcelEngineThread();
        mFile = null;
        mClipboard.source = -1;
        mChangeLog.close();
    }

    private void killExcelEngineThread() {
        // Does nothing if there is no engine thread or it has already finished.
        if (mExcelEngineThread == null || !mExcelEngineThread.isAlive()) {
            return;
        }

        mExcelEngineThread.stopThis();

        // Interrupts and joins repeatedly, ignoring exceptions, until the thread is dead. The
        // caller blocks for as long as that takes.
        while (mExcelEngineThread.isAlive()) {
            try {
                mExcelEngineThread.interrupt();
                mExcelEngineThread.join();
            } catch (Exception e) { }
        }

        // Cleared only after the thread has died. From then on, getOpenDocumentPath returns null.
        mExcelEngineThread = null;
    }

    private void killRecalculationThread()
    {
        synchronized(mRecalcSyncObject) {
            if (mRecalcEngineThread != null)
            {
                // Intake is stopped before the running task, then the reference is dropped while
                // still holding the lock.
                mRecalcEngineThread.stopAcceptingTasks();
                mRecalcEngineThread.stopCurrentTask();
                mRecalcEngineThread = null;
            }
        }
    }





    /**********************************************************************
     * Data queries
     *
     * These functions return information about the model.
     **********************************************************************/


    public synchronized boolean isWorksheetActionAllowed(int protectedActionType) {
        boolean isActionAllowed = true;
        int activeSheet = mFile.getActiveSheet();
        CellRange selection = mFile.mSheets[activeSheet].selection;

        // When bit 1 of the sheet's protection flags is clear, every action is allowed.
        if ((mFile.mSheets[activeSheet].protectionFlags & 1) != 0) {
            // 0x40000000 checks the active cell, 0x20000000 checks the whole selection, and
            // 0x10000000 checks the paste target for locked cells. Any other type is a bit that
            // must be set in the sheet's protection flags.
            if (protectedActionType == 1073741824) {
                isActionAllowed = !isLockedCell(activeSheet, selection.rowAnchor, selection.columnAnchor);
            }
            else if (protectedActionType == 536870912) {
                isActionAllowed = !doesRangeContainLockedCell(activeSheet, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension);
            }
            else if (protectedActionType == 268435456) {
                isActionAllowed = !wouldPasteChangeLockedCells();
            }
            else {
                isActionAllowed = ((mFile.mSheets[activeSheet].protectionFlags & protectedActionType) != 0);
            }
        }

        return isActionAllowed;
    }

    public synchronized boolean isWorkbookActionAllowed(int protectedActionType) {
        boolean isActionAllowed = true;

        // Types 1, 2 and 4 are blocked when workbook flag 8 is set. All other types are always
        // allowed.
        switch (protectedActionType) {
            case 1:
            case 2:
            case 4: {
                isActionAllowed = ((mFile.mProtectionFlags & 8) == 0);
            }
        }

        return isActionAllowed;
    }

    private boolean wouldPasteChangeLockedCells() {
        CellRange oppositePasteRect = new CellRange();

        /* If nothing is on the clipboard... */
        if (mClipboard.source == -1) {
            // An empty clipboard cannot change locked cells.
            return false;
        }

        /* If the paste rect is invalid... */
        if (!calculatePasteRect(mClipboard, oppositePasteRect)) {
            // A paste rectangle that cannot be computed is reported as not touching locked cells.
            return false;
        }

        /* If the paste rect contains locked cells... */
        return (doesRangeContainLockedCell(mFile.getActiveSheet(), oppositePasteRect.rowAnchor, oppositePasteRect.rowExtension, oppositePasteRect.columnAnchor, oppositePasteRect.columnExtension));
    }

    public void changeLocale(int localeIndex)
    {
        Locale.loadLocaleBasedDefaults(localeIndex);

        // The engine gets the number formats only after the locale defaults have been reloaded.
        // Then every view is told that its data changed.
        mExcelEngineThread.changeLocale(mFile.mNumberFormats);

        broadcastDataChange(2, -1);
        handleActiveCellChange();
    }

    /**
     * Returns the total number of sheets in a given document.
     */
    public synchronized int getSheetCount()
    {
        return mFile.mSheets.length;
    }

    /**
     * Returns the index of the sheet currently being edited
     */
    public synchronized int getActiveSheetIndex()
    {
        return mFile.getActiveSheet();
    }

    synchronized boolean setActiveSheetIndex(int sheetNumber) {
        boolean ret;

        // Re-selecting the current sheet succeeds without any check, broadcast or active-cell
        // update.
        if (mFile.getActiveSheet() != sheetNumber) {
            if (isSupportedSheet(sheetNumber)) {
                mFile.setActiveSheet(sheetNumber);
                mListenerManager.broadcastMessage(1, new SheetChangeMessage(sheetNumber));

                handleActiveCellChange();
                ret = true;
            }
            else {
                // Chart sheets (type 32) get their own message. Hidden and other unsupported
                // sheets share the other one.
                if (mFile.mSheets[sheetNumber].type == 32) {
                    mResourceManager.displayMessageLater(3);
                }
                else {
                    mResourceManager.displayMessageLater(4);
                }
                ret = false;
            }
        }
        else {
            ret = true;
        }

        return ret;
    }

    /* Implements DataProvider.getSheetName() */
    public synchronized String getSheetName(int sheetIndex) {
        return mFile.mSheets[sheetIndex].sheetName;
    }

    /* Implements DataProvider.getSheetType() */
    public synchronized int getSheetType(int sheetIndex) {
        return mFile.mSheets[sheetIndex].type;
    }

    /* Implements DataProvider.getPaneInfo() */
    public synchronized void getPaneInfo(int sheet, PaneInfo paneInfo) {
        paneInfo.copy(mFile.mSheets[sheet].paneInfo);
    }

    /* Implements DataProvider.setUnfrozenPane() */
    public synchronized void setUnfrozenPane(int sheetIndex, int topVisibleUnfrozenRow, int leftVisibleUnfrozenCol) {
        PaneInfo paneInfo = mFile.mSheets[sheetIndex].paneInfo;

        paneInfo.topVisibleUnfrozenRow = topVisibleUnfrozenRow;
        paneInfo.leftVisibleUnfrozenCol = leftVisibleUnfrozenCol;
    }

    /* Implements DataProvider.setFrozenPane(). */
    public synchronized void setFrozenPane(int sheetIndex, int topVisibleFrozenRow, int visibleFrozenRowCount, int leftVisibleFrozenCol, int visibleFrozenColCount) {
        PaneInfo paneInfo = mFile.mSheets[sheetIndex].paneInfo;

        // A count of zero or less turns off freezing in that direction and resets the anchor to
        // -1.
        if (visibleFrozenRowCount <= 0) {
            visibleFrozenRowCount = 0;
            topVisibleFrozenRow = -1;
        }

        if (visibleFrozenColCount <= 0) {
            visibleFrozenColCount = 0;
            leftVisibleFrozenCol = -1;
        }

        paneInfo.topVisibleFrozenRow = topVisibleFrozenRow;
        paneInfo.visibleFrozenRowCount = visibleFrozenRowCount;
        paneInfo.leftVisibleFrozenCol = leftVisibleFrozenCol;
        paneInfo.visibleFrozenColCount = visibleFrozenColCount;

        if (visibleFrozenRowCount <= 0 && visibleFrozenColCount <= 0) {
            paneInfo.isFrozen = false;
        }
        else {
            paneInfo.isFrozen = true;

            // Pushes the scrolling area below the frozen block. For example, a frozen top of 5
            // with 3 frozen rows puts the unfrozen top at 8 or later.
            if (paneInfo.topVisibleUnfrozenRow < paneInfo.topVisibleFrozenRow + paneInfo.visibleFrozenRowCount) {
                paneInfo.topVisibleUnfrozenRow = paneInfo.topVisibleFrozenRow + paneInfo.visibleFrozenRowCount;
            }

            if (paneInfo.leftVisibleUnfrozenCol < paneInfo.leftVisibleFrozenCol + paneInfo.visibleFrozenColCount) {
                paneInfo.leftVisibleUnfrozenCol = paneInfo.leftVisibleFrozenCol + paneInfo.visibleFrozenColCount;
            }
        }

        // Setting frozen panes always clears any split.
        paneInfo.isSplit = false;
    }

    /* Implements DataProvider.getRowCount. */
    public synchronized int getRowCount(int sheetIndex) {
        // lastRow is zero-based, so a lastRow of 9 gives 10 rows.
        return (mFile.mSheets[sheetIndex].lastRow + 1);
    }

    /* Implements DataProvider.getRowHeight. The interface documentation describes the result and exceptions. */
    public synchronized int getRowHeight(int sheet, int row) {
        Sheet currSheet = mFile.mSheets[sheet];
        int rowHeight = 0;

        /* If the row is visible... */
        if ((RowFormatPlex.getRowFlags(currSheet.rowFormatRanges, currSheet.rowFormatData, row) & 0x20) == 0) {
            rowHeight = RowFormatPlex.getRowHeight(currSheet.rowFormatRanges, currSheet.rowFormatData, row);
        }

        return rowHeight;
    }

    /* Implements DataProvider.getNextVisibleRow. See interface documentation for results and exceptions. */
    public synchronized int getNextVisibleRow(int sheet, int targetRow) {
        Sheet currSheet = mFile.mSheets[sheet];

        return RowFormatPlex.getNextVisibleRow(currSheet.rowFormatRanges, currSheet.rowFormatData, targetRow);
    }

    /* Implements DataProvider.getPreviousVisibleRow. See interface documentation for results and exceptions. */
    public synchronized int getPreviousVisibleRow(int sheet, int targetRow) {
        Sheet currSheet = mFile.mSheets[sheet];

        return RowFormatPlex.getPreviousVisibleRow(currSheet.rowFormatRanges, currSheet.rowFormatData, targetRow);
    }

    /* Implements DataProvider.getNextHiddenRow. See interface documentation for results and exceptions. */
    public synchronized int getNextHiddenRow(int sheet, int targetRow) {
        Sheet currSheet = mFile.mSheets[sheet];

        return RowFormatPlex.getNextHiddenRow(currSheet.rowFormatRanges, currSheet.rowFormatData, targetRow);
    }

    private boolean isRowHeightSoft(int sheet, int row) {
        Sheet currSheet = mFile.mSheets[sheet];

        return RowFormatPlex.isRowHeightSoft(currSheet.rowFormatRanges, currSheet.rowFormatData, row);
    }

    /* Implements DataProvider.getRowSpan. */
    public synchronized int getRowSpan(int sheet, int startRow, int rowCount) {
        Sheet currSheet = mFile.mSheets[sheet];

        return RowFormatPlex.getVisibleRowSpan(currSheet.rowFormatRanges, currSheet.rowFormatData, startRow, rowCount);
    }






}
