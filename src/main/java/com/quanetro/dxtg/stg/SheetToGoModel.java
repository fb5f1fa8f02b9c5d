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
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.NoteCellRef;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.stg.recalc.CircularReferenceException;
import com.quanetro.dxtg.stg.stgfile.Column;
import com.quanetro.dxtg.stg.stgfile.STGMemUtils;
import com.quanetro.dxtg.common.drawing.charts.Axis;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabelProperties;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.DataPoint;
import com.quanetro.dxtg.common.drawing.charts.NumberLiteral;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.StringLiteral;
import com.quanetro.dxtg.common.drawing.charts.ValueAxis;
import com.quanetro.dxtg.common.drawing.charts.types.BaseChart;
import com.quanetro.dxtg.common.drawing.charts.types.ScatterChart;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import java.util.Vector;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.stgfile.ExternSheet;
import com.quanetro.dxtg.stg.stgfile.SupportingBook;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.stg.stgfile.DefinedName;
import com.quanetro.dxtg.common.glue.DataBuffer;
import java.io.IOException;
import com.quanetro.dxtg.common.OfficeEngine;
import com.quanetro.dxtg.common.OfficeEngineThread;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelEngine;
import java.io.EOFException;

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
        return ((mFile.mProtectionFlags & (SheetToGoFile.PROT_PASSWORD_TO_MODIFY | SheetToGoFile.PROT_READ_ONLY)) != 0);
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
                    mResourceManager.displayMessageLater(ResourceManager.MESSAGE_RECOVERY_VERSION_MISMATCH);
                }
    
                if ((translatedDocument.mProtectionFlags & SheetToGoFile.PROT_PASSWORD_TO_MODIFY) != 0) {
                    mResourceManager.displayMessageLater(ResourceManager.MESSAGE_FILE_WRITE_PROTECTED);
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
        return (mFile.mSheets[sheetIndex].type == ExcelConstants.XLS_BOF_WORKSHEET);
    }

    synchronized boolean isChartSheet(int sheetIndex)
    {
        if (isHiddenSheet(sheetIndex))
        {
            return false;
        }

        return (mFile.mSheets[sheetIndex].type == ExcelConstants.XLS_BOF_CHART);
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
            throw new SheetToGoException(SheetToGoErrors.READ_ONLY_DOCUMENT_IN_SAVE);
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
        if ((mFile.mSheets[activeSheet].protectionFlags & Sheet.PROT_FLAG_IS_PROTECTED) != 0) {
            // 0x40000000 checks the active cell, 0x20000000 checks the whole selection, and
            // 0x10000000 checks the paste target for locked cells. Any other type is a bit that
            // must be set in the sheet's protection flags.
            if (protectedActionType == Sheet.PROT_FLAG_EDIT_CELL) {
                isActionAllowed = !isLockedCell(activeSheet, selection.rowAnchor, selection.columnAnchor);
            }
            else if (protectedActionType == Sheet.PROT_FLAG_EDIT_SELECTION) {
                isActionAllowed = !doesRangeContainLockedCell(activeSheet, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension);
            }
            else if (protectedActionType == Sheet.PROT_FLAG_PASTE) {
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
            case SheetToGoFile.WORKBOOK_PROT_FLAG_INSERT_SHEET:
            case SheetToGoFile.WORKBOOK_PROT_FLAG_DELETE_SHEET:
            case SheetToGoFile.WORKBOOK_PROT_FLAG_RENAME_SHEET: {
                isActionAllowed = ((mFile.mProtectionFlags & SheetToGoFile.PROT_WORKBOOK_STRUCTURES) == 0);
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

        broadcastDataChange(DataChangeMessage.CHANGE_TYPE_GENERAL, -1);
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
                mListenerManager.broadcastMessage(SheetToGoListenerDefines.SHEET_CHANGE_LISTENER, new SheetChangeMessage(sheetNumber));

                handleActiveCellChange();
                ret = true;
            }
            else {
                // Chart sheets get their own message. Hidden and other unsupported
                // sheets share the other one.
                if (mFile.mSheets[sheetNumber].type == ExcelConstants.XLS_BOF_CHART) {
                    mResourceManager.displayMessageLater(ResourceManager.MESSAGE_UNSUPPORTED_CHART_SHEET);
                }
                else {
                    mResourceManager.displayMessageLater(ResourceManager.MESSAGE_UNSUPPORTED_GENERAL_SHEET);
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







	/**
	 * Returns the index of the format for the specified row.
	 * @param sheet the sheet
	 * @param row the row
	 * @return the index (or -1 if the row has no format)
	 */
	synchronized int getRowFormatIndex(int sheet, int row)
	{
		Sheet s = mFile.mSheets[sheet];
		return RowFormatPlex.getRowFormatIndex(s.rowFormatRanges, s.rowFormatData, row);
	}

	/**
	 * Retrieves the row format from the data model supporting the STG file.
	 * @param sheet the sheet
	 * @param row the row
	 * @param format where the row format should be placed
	 * @return the row format index
	 */
	private int getRowFormat(int sheet, int row, CellFormat format)
	{
		int formatIndex = getRowFormatIndex(sheet, row);
		// A row with no format explicitly maps to DEFAULT_COLUMN_FORMAT rather than relying on the
		// fallback to format 0 in getCellFormat.
		if (formatIndex == -1)
			formatIndex = SheetToGoFile.DEFAULT_COLUMN_FORMAT;
		getCellFormat(formatIndex, format);
		return formatIndex;
	}

	/**
	 * Gets the number of columns present.
	 * @param sheet the sheet for which columns are counted
	 */
	@Override
	public synchronized int getColumnCount(int sheet)
	{
		// lastColumn is a zero-based index, so a lastColumn of 4 means 5 columns.
		return mFile.mSheets[sheet].lastColumn + 1;
	}

	/**
	 * Gets the width of the specified column.
	 * @param sheet the sheet 
	 * @param column index of the column for which a width is needed
	 * @return the width, or 0 if the column is hidden
	 */
	@Override
	public synchronized int getColumnWidth(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		int width = 0;
		// Bit value 1 of the column flags marks the column as hidden, and a hidden column reports
		// width 0.
		if ((ColumnFormatPlex.getColumnFlags(s.columnFormatRanges, s.columnFormatData, column) & 1) == 0)
			width = ColumnFormatPlex.getColumnWidth(s.columnFormatRanges, s.columnFormatData, column);
		return width;
	}

	@Override
	public synchronized int getNextVisibleColumn(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getNextVisibleColumn(s.columnFormatRanges, s.columnFormatData, column);
	}

	@Override
	public synchronized int getPreviousVisibleColumn(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getPreviousVisibleColumn(s.columnFormatRanges, s.columnFormatData, column);
	}

	/**
	 * Retrieves the number of visible columns in a specified column range. Starts with the specified first column and moves to the right.
	 * @param first index of the first column in the range
	 * @param columnCount number of columns to count
	 * @return the number of visible columns in that range (including the <code>first</code> column)
	 */
	@Override
	public synchronized int getColumnSpan(int sheet, int first, int columnCount)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getVisibleColumnSpan(s.columnFormatRanges, s.columnFormatData, first, columnCount);
	}

	/**
	 * Retrieves the index of the format for the specified column.
	 * @param sheet the sheet
	 * @param column the column
	 * @return the index (or -1 if the column has no format)
	 */
	synchronized int getColumnFormatIndex(int sheet, int column)
	{
		Sheet s = mFile.mSheets[sheet];
		return ColumnFormatPlex.getColumnFormatIndex(s.columnFormatRanges, s.columnFormatData, column);
	}

	/**
	 * Retrieves the column format from the data model supporting the STG file.
	 * @param sheet the sheet
	 * @param column the column
	 * @param format where the column format should be placed
	 * @return the column format index
	 */
	private int getColumnFormat(int sheet, int column, CellFormat format)
	{
		int formatIndex = getColumnFormatIndex(sheet, column);
		// Unlike getRowFormat, a -1 index is passed through as-is. getCellFormat then substitutes
		// format 0, but -1 is still returned.
		getCellFormat(formatIndex, format);
		return formatIndex;
	}

	/**
	 * Retrieves the contents of the specified cell.
	 * @param sheet the sheet
	 * @param row the cell's row
	 * @param column the cell's column
	 * @param lookupNonExistentCellFormat if true, the row or column cell format is looked up when the cell does not exist
	 * @param cell where the result should be stored
	 * @return true if the cell exists in the file
	 */
	@Override
	public synchronized boolean getCell(int sheet, int row, int column, boolean lookupNonExistentCellFormat, Cell cell)
	{
		boolean exists = mFile.getCell(sheet, row, column, cell);
		if (!exists && lookupNonExistentCellFormat)
		{
			// A cell that is not in the file takes its row's format first and falls back to its
			// column's format only when the row has none. The column result may still be -1.
			cell.formatIndex = getRowFormatIndex(sheet, row); 
			if (cell.formatIndex == -1)
			{
				cell.formatIndex = getColumnFormatIndex(sheet, column);
			}
		}
		return exists;
	}

	/**
	 * Retrieves the string with the specified ID.
	 * @param stringID the string's ID
	 * @return the string
	 */
	@Override
	public synchronized String getString(int stringID)
	{
		return mExcelEngineThread.getString(stringID, mPlatformLineEnding);
	}

	/**
	 * Retrieves the cell format represented by the specified index.
	 * @param index the index
	 * @param format where the format should be placed
	 */
	@Override
	public synchronized void getCellFormat(int index, CellFormat format)
	{
		// Any out-of-range index, including -1 for "no format", yields format 0 instead of
		// failing.
		if (index < 0 || index >= mFile.mCellFormatCount) index = 0;
		format.copy(mFile.mCellFormats[index]);
	}

	/**
	 * Reports whether the cell's cell format indicates the cell is locked or not.
	 * @param sheet the cell's sheet index
	 * @param row the cell's row
	 * @param column the column
	 * @return true if the cell is locked
	 */
	@Override
	public synchronized boolean isLockedCell(int sheet, int row, int column)
	{
		// Note that the format of the merge anchor is used if the specified cell is part of a merged range.
		getCell(sheet, row, column, true /* lookupNonExistentCellFormat */, mLocalLockedCell);
		// For a non-anchor cell of a merged range, the lock state comes from the anchor's format.
		convertToMergeAnchor(mLocalLockedCell);
		getCellFormat(mLocalLockedCell.formatIndex, mLocalLockedCellFormat);
		// Bit value 1 of the cell format flags marks the cell as locked.
		return ((mLocalLockedCellFormat.flags & CellFormat.LOCKED) != 0);
	}

	/**
	 * Reports whether the specified range contains at least one locked cell.
	 * @param sheet the searched sheet
	 * @param rowAnchor row of the cell anchor
	 * @param rowExtension rows the range extends away from the anchor
	 * @param columnAnchor column of the cell anchor
	 * @param columnExtension columns the range extends away from the anchor
	 * @return true if the specified range contains at least one locked cell
	 */
	@Override
	public synchronized boolean doesRangeContainLockedCell(int sheet, int rowAnchor, int rowExtension,
			int columnAnchor, int columnExtension)
	{
		// normalize the range so the anchor row/column is less than the extended row/column
		int startRow = (rowExtension > 0) ? rowAnchor : rowAnchor + rowExtension;
		int endRow = (rowExtension < 0) ? rowAnchor : rowAnchor + rowExtension;
		int startColumn = (columnExtension > 0) ? columnAnchor : columnAnchor + columnExtension;
		int endColumn = (columnExtension < 0) ? columnAnchor : columnAnchor + columnExtension;
		
		// clamp values to zero
		startRow = (startRow < 0) ? 0 : startRow;
		startColumn = (startColumn < 0) ? 0 : startColumn;
		
		// clamp values to the actual size of the spreadsheet
		endRow = (endRow > getRowCount(sheet)) ? getRowCount(sheet) : endRow;
		endColumn = (endColumn > getColumnCount(sheet)) ? getColumnCount(sheet) : endColumn;
		
		// Both ends are inclusive. Every cell is checked one by one, each through a merge lookup,
		// so the cost grows with rows times columns.
		for (int row = startRow; row <= endRow; row++)
		{
			for (int column = startColumn; column <= endColumn; column++)
			{
				if (isLockedCell(sheet, row, column))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reports whether the specified cell or range is part of a merged range,
	 * and sets the cell range to be the merged range if appropriate.
	 */
	@Override
	public synchronized boolean getMergedCellRange(int sheet, int row, int column, CellRange range)
	{
		boolean isMergedCell = false;
		CellRange[] ranges = mFile.mSheets[sheet].mergedRanges;
		int rangeCount = mFile.mSheets[sheet].mergedRangeCount;

		for (int ii = 0; ii < rangeCount; ii++)
		{
			CellRange r = ranges[ii];
			// Bounds are inclusive. The first merged range containing the cell wins.
			if ((row >= r.rowAnchor)
					&& (column >= r.columnAnchor)
					&& (row <= r.rowAnchor + r.rowExtension)
					&& (column <= r.columnAnchor + r.columnExtension))
			{
				isMergedCell = true;
				range.copy(r);
				break;
			}
		}
		// A cell outside every merged range is reported as a single-cell range with zero
		// extensions.
		if (!isMergedCell)
		{
			range.rowAnchor = row;
			range.columnAnchor = column;
			range.rowExtension = 0;
			range.columnExtension = 0;
		}
		return isMergedCell;
	}

	/**
	 * Reports whether the specified arbitrary range should be expanded to include
	 * one or more entire merged ranges, and sets the cell range to be the merged range.
	 */
	@Override
	public synchronized boolean getMergedCellUnion(int sheet,
			int rowAnchor, int numRows, int columnAnchor, int numCols,
			CellRange union)
	{
		int startRow, endRow, startCol, endCol, 
			initStartRow, initEndRow, initStartCol, initEndCol;
		boolean isExpanded = false;

		// normalize the range so the anchor row/column is less than the extended row/column
		initStartRow = (numRows > 0) ? rowAnchor : rowAnchor + numRows;
		initEndRow = (numRows < 0) ? rowAnchor : rowAnchor + numRows;
		initStartCol = (numCols > 0) ? columnAnchor : columnAnchor + numCols;
		initEndCol = (numCols < 0) ? columnAnchor : columnAnchor + numCols;
		startRow = initStartRow;
		endRow = initEndRow;
		startCol = initStartCol;
		endCol = initEndCol;

		CellRange[] mergedRanges = mFile.mSheets[sheet].mergedRanges;
		int mergedRangeCount = mFile.mSheets[sheet].mergedRangeCount;
		
		boolean done= false;
		// Loop until a whole pass leaves the bounds unchanged. Growing the range to take in one
		// merged range can make it overlap another that an earlier pass had missed. The bounds
		// only ever grow, and they are limited by the merged ranges, so the loop ends. For
		// example, starting from B2 with merged ranges B2:C3 and C3:D5, the bounds grow to B2:C3
		// and then to B2:D5.
		while (!done)
		{
			done = true;
			for (int ii = 0; ii < mergedRangeCount; ii++)
			{
				CellRange mergedRange = mergedRanges[ii];
				int mergedStartRow = mergedRange.rowAnchor;
				int mergedEndRow = mergedStartRow + mergedRange.rowExtension;
				int mergedStartColumn = mergedRange.columnAnchor;
				int mergedEndColumn = mergedStartColumn + mergedRange.columnExtension;
				// Inclusive overlap test: a merged range that only touches the current bounds on
				// an edge row or column still counts as overlapping.
				if ((mergedStartRow <= endRow)
						&& (mergedEndRow >= startRow)
						&& (mergedStartColumn <= endCol)
						&& (mergedEndColumn >= startCol))
				{
					if (mergedStartRow < startRow)
						startRow = mergedStartRow;
					if (mergedEndRow > endRow)
						endRow = mergedEndRow;
					if (mergedStartColumn < startCol)
						startCol = mergedStartColumn;
					if (mergedEndColumn > endCol)
						endCol = mergedEndColumn;
				}
			}
			// Any change in this pass marks the result as expanded and starts another pass from
			// the new bounds. A pass with no change ends the loop and keeps isExpanded as it was.
			if (startRow != initStartRow || endRow != initEndRow || startCol != initStartCol || endCol != initEndCol)
			{
				done = false;
				isExpanded = true;
				initStartRow = startRow;
				initEndRow = endRow;
				initStartCol = startCol;
				initEndCol = endCol;
			}

		}

		// The union is returned with its anchor at the top-left corner, so both extensions are
		// zero or positive.
		union.rowAnchor = startRow;
		union.rowExtension = endRow - startRow;
		union.columnAnchor = startCol;
		union.columnExtension = endCol - startCol;
		return isExpanded;
	}

	/**
	 * If the specified cell is part of a merged range, replace it with the merged cell anchor.
	 * 
	 * @param cell   The cell to convert
	 * @return true if the cell was part of a merged range and not its anchor
	 */
	private boolean convertToMergeAnchor(Cell cell)
	{
		boolean mergedCell = false;
		// A cell that is itself the anchor is left untouched, and false is returned.
		// mLocalMergedRange is shared scratch state, so this relies on the synchronized callers.
		if (getMergedCellRange(cell.sheet, cell.row, cell.column, mLocalMergedRange)
				&& (mLocalMergedRange.rowAnchor != cell.row || mLocalMergedRange.columnAnchor != cell.column))
		{
			// The cell's contents are replaced by the anchor's, with row or column format lookup
			// when the anchor does not exist.
			getCell(cell.sheet, mLocalMergedRange.rowAnchor, mLocalMergedRange.columnAnchor, true, cell);
			mergedCell = true;
		}
		return mergedCell;
	}

	/**
	 * Retrieves the formula represented by the specified index.
	 * @param index the index
	 * @return the formula
	 */
	@Override
	public synchronized byte[] getFormula(int index)
	{
		// An index past the formula count throws SheetToGoException -2013.
		if (index >= mFile.mFormulaCount) throw new SheetToGoException(SheetToGoErrors.INVALID_FORMULA_INDEX);
		return mFile.mFormulas[index];
	}

	/**
	 * Adds a formula to the data model supporting the STG file and returns
	 * its index.
	 * @param formula the formula
	 * @return the formula index
	 */
	public synchronized int getFormulaIndex(byte[] formula)
	{
		return mFile.addFormula(formula);
	}

	/**
	 * Retrieves the font format represented by the specified index.
	 * @param index the index
	 * @param format where the format should be placed
	 */
	@Override
	public synchronized void getFontFormat(int index, FontFormat format)
	{
		// An index past the count falls back to font format 0.
		if (index >= mFile.mFontFormatCount) index = 0;
		format.copy(mFile.mFontFormats[index]);
	}

	/**
	 * Retrieves the number of font families present.
	 * @return the font family count
	 */
	@Override
	public synchronized int getFontFamilyCount()
	{
		return mFile.mFontFamilyCount;
	}

	/**
	 * Retrieves the font family represented by the specified index.
	 * @param index the index
	 * @param family where the family should be placed
	 */
	@Override
	public synchronized void getFontFamily(int index, FontFamily family)
	{
		// An index past the count falls back to font family 0.
		if (index >= mFile.mFontFamilyCount) index = 0;
		family.copy(mFile.mFontFamilies[index]);
	}

	/**
	 * Gets a number format from the data model supporting the STG file.
	 * @param index the format's index
	 * @return the number format string
	 */
	@Override
	public synchronized char[] getNumberFormat(int index)
	{
		// An index past the count falls back to number format 0.
		if (index >= mFile.mNumberFormatCount) index = 0;
		return mFile.mNumberFormats[index];
	}

	/**
	 * Maps a color index found in STG file to a color.
	 * @param colorIndex an index
	 * @return the mapped color, or 0 if the index is out of range
	 */
	@Override
	public synchronized int mapColorIndex(int colorIndex)
	{
		return (colorIndex >= 0 && colorIndex < mFile.mPaletteSize) ? mFile.mPalette[colorIndex] : 0;
	}

	/**
	 * Indicates whether the file uses 1900 or 1904 dates.
	 * @return <code>true</code> if 1904 dates are used
	 */
	@Override
	public synchronized boolean use1904Dates()
	{
		return mFile.mUse1904;
	}

	/**
	 * Reports whether the active cell has a comment.
	 */
	synchronized boolean doesActiveCellHaveComment()
	{
		Cell cell = new Cell();
		getActiveCell(cell);
		return cell.hasComment;
	}

	/**
	 * Reports whether any cell in the active sheet's selection has an associated comment.
	 * This method assumes that the note references are ordered by row, then column.
	 */
	synchronized boolean doesSelectionContainComment()
	{
		int sheetIndex = mFile.getActiveSheet();
		Sheet s = mFile.mSheets[sheetIndex];
		CellRange selection = s.selection;
		
		// With no note references there is nothing to search, so the result is false.
		if (s.noteCellRefs.length != 0)
		{
			int top = selection.top();
			int bottom = selection.bottom();
			int left = selection.left();
			int right = selection.right();

			int startIndex;
			int endIndex;
			
			NoteCellRef ref = new NoteCellRef();
			
			// Retrieve the index of the first cell reference for the upper-left-most cell in the selection.
			ref.row = top;
			ref.col = left;
			startIndex = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
			// A negative search result encodes the insertion point as -(point) - 1, so -4 becomes
			// 3. This makes startIndex the first reference at or after (top, left).
			if (startIndex < 0) startIndex = (startIndex * -1) - 1;
			
			// Retrieve the index of the first cell reference for the lower-right-most cell in the selection.
			ref.row = bottom;
			ref.col = right;
			endIndex = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
			if (endIndex < 0) endIndex = (endIndex * -1) - 1;
			
			// The index range runs from (top, left) to (bottom, right) in row-then-column order,
			// so it also holds references on the rows in between whose columns lie outside the
			// selection. The column test below skips those. The end index can equal the array
			// length, hence the bounds check.
			for (int ii = startIndex; (ii <= endIndex) && (ii < s.noteCellRefs.length); ii++)
			{
				if ((s.noteCellRefs[ii].col <= right) && (s.noteCellRefs[ii].col >= left))
				{
					return true;
				}
			}
			return false;
		}

		return false;
	}

	/**
	 * Retrieves the comment for the active cell.
	 */
	synchronized String getActiveCellComment()
	{
		Cell cell = new Cell();
		getActiveCell(cell);
		return getCellComment(cell);
	}

	/**
	 * Retrieves the comment for the specified cell.
	 * @return the comment, or an empty string if the cell has none
	 */
	private String getCellComment(Cell cell)
	{
		String result;
		NoteCellRef noteRef = new NoteCellRef();
		if (getExistingCellComment(cell.sheet, cell.row, cell.column, noteRef) != -1)
		{
			result = mExcelEngineThread.getString(noteRef.stringId, mPlatformLineEnding);
		}
		else
		{
			// A cell with no comment yields an empty string, never null.
			result = "";
		}
		return result;
	}

	/**
	 * Retrieves the selection for the specified sheet.
	 * @param sheet the sheet
	 * @param selection where the selection should be placed
	 */
	@Override
	public synchronized void getSelection(int sheet, CellRange selection)
	{
		selection.copy(mFile.mSheets[sheet].selection);
	}

	/**
	 * Sets the selection for the specified sheet.
	 * @param sheetIndex the sheet
	 * @param selection the selection
	 */
	@Override
	public synchronized void setSelection(int sheetIndex, CellRange selection, int changeSource)
	{
		CellRange currSelection = mFile.mSheets[sheetIndex].selection;
		if (sheetIndex == mFile.getActiveSheet())
		{
			// Created from the current selection before it is overwritten below.
			SelectionChangeMessage message = new SelectionChangeMessage(changeSource, currSelection);
			boolean isActiveCellChange = false;
			
			// Only a move of the anchor counts as an active cell change. Extending the selection
			// alone does not refresh the entry field.
			if (!currSelection.isAnchor(selection.rowAnchor, selection.columnAnchor))
			{
				isActiveCellChange = true;
			}

			currSelection.copy(selection);

			// No selection message is broadcast while replace all is running.
			if (!mInReplaceAll)
			{
				mListenerManager.broadcastMessage(
						2,
						message);
			}

			// In cell reference mode 1, every selection change refreshes, so the inserted
			// reference follows the selection.
			if (isActiveCellChange || mCellRefState.mode == CellRefState.MODE_ACTIVE)
			{
				handleActiveCellChange();
			}
		}
		else
		{
			// save off the value of the current selection to restore it if the sheet can't be activated.
			CellRange originalSelection = new CellRange();
			originalSelection.copy(currSelection);
			
			currSelection.copy(selection);
			// The selection is stored before activation is tried. If the sheet cannot be
			// activated, the sheet's previous selection is put back.
			if (!setActiveSheetIndex(sheetIndex))
			{
				currSelection.copy(originalSelection);
			}
		}
		// Find state is told about the requested selection in every branch, even when activation
		// failed.
		mFindState.selectionChanged(sheetIndex, selection);
	}

	/**
	 * Handles an update to the active cell.
	 */
	private void handleActiveCellChange()
	{
		int sheet = mFile.getActiveSheet();
		int row = mFile.mSheets[sheet].selection.rowAnchor;
		int column = mFile.mSheets[sheet].selection.columnAnchor;

		// Mode 1 inserts a reference into the entry field, and mode 0 shows the active cell. Any
		// other mode leaves the display alone.
		if (mCellRefState.mode == CellRefState.MODE_ACTIVE)
		{
			insertCellReferenceIntoEntryField();
		}
		else if (mCellRefState.mode == CellRefState.MODE_NONE)
		{
			getCell(sheet, row, column, false, mLocalActiveCell);
			convertToMergeAnchor(mLocalActiveCell);

			// The shared buffer is cleared and then filled with the column label followed by the
			// row label.
			mLocalActiveCellCoordinates.setLength(0);
			FormulaDisplay.appendColumnLabel(mLocalActiveCell.column, mLocalActiveCellCoordinates);
			FormulaDisplay.appendRowLabel(mLocalActiveCell.row, mLocalActiveCellCoordinates);

			CellDisplay.getEntryFieldString(this, mLocalActiveCell, mLocalActiveCellDisplay);

			mActiveCellCallback.setCoordinateString(mLocalActiveCellCoordinates);
			mActiveCellCallback.setEntryFieldDisplayString(mLocalActiveCellDisplay);
		}
	}

	/**
	 * Commits the contents of the cell entry field to the active cell.
	 * @return <code>true</code> if the commit operation succeeded
	 */
	boolean commitCellEntryField()
	{
		boolean succeeded = true;
		startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
		StringBuffer entryFieldContents = new StringBuffer();
		Cell cell = new Cell();
		StringBuffer cellDisplay = new StringBuffer();
		CellRange selection = mFile.mSheets[mFile.getActiveSheet()].selection;
		mActiveCellCallback.getEntryFieldString(entryFieldContents);
		getActiveCell(cell);
		CellDisplay.getEntryFieldString(this, cell, cellDisplay);
		String contents = entryFieldContents.toString();
		// An entry field that matches the cell's current display is not committed or tracked. The
		// linked change is still ended normally.
		if (!contents.equals(cellDisplay.toString()))
		{
			// The affected row is recorded only for a single-cell selection.
			if (selection.rowExtension == 0 && selection.columnExtension == 0)
			{
				mCurrChangeAffectedRow = selection.rowAnchor;
			}
			// track the change
			mChangeHandler.trackEntryFieldChange(cell, contents);
			succeeded = prvCommitCellEntryField(cell, entryFieldContents);
		}
		if (succeeded)
		{
			succeeded = endLinkedChange();
		}
		else
		{
			// A failed commit cancels the whole linked change.
			cancelLinkedChange();
		}
		return succeeded;
	}

	/**
	 * Cancels editing of the cell entry field.
	 */
	synchronized void cancelCellEntryField()
	{
		handleActiveCellChange();
	}

	/**
	 * Returns <code>true</code> if the clipboard is empty.
	 */
	synchronized boolean isClipboardEmpty()
	{
		return mClipboard.source == -1;
	}

	/**
	 * Cuts the active sheet's current selection.
	 * <P>
	 * Only the source sheet and range are stored on the clipboard; the data is moved when it is pasted.
	 */
	synchronized void cut()
	{
		int sheet = mFile.getActiveSheet();
		CellRange currentSelection = mFile.mSheets[sheet].selection;
		mClipboard.sheet = sheet;
		mClipboard.range.rowAnchor = currentSelection.rowAnchor;
		mClipboard.range.rowExtension = currentSelection.rowExtension;
		mClipboard.range.columnAnchor = currentSelection.columnAnchor;
		mClipboard.range.columnExtension = currentSelection.columnExtension;
		// Source 2 marks a cut and 1 marks a copy, while -1 means empty. The range is copied field
		// by field, so later selection changes do not alter the clipboard.
		mClipboard.source = Clipboard.SOURCE_CUT;
	}

	/**
	 * Copies the active sheet's current selection.
	 * <P>
	 * Only the source sheet and range are stored on the clipboard; the data is copied when it is pasted.
	 * @see cut()
	 */
	synchronized void copy()
	{
		int sheet = mFile.getActiveSheet();
		CellRange currentSelection = mFile.mSheets[sheet].selection;
		mClipboard.sheet = sheet;
		mClipboard.range.rowAnchor = currentSelection.rowAnchor;
		mClipboard.range.rowExtension = currentSelection.rowExtension;
		mClipboard.range.columnAnchor = currentSelection.columnAnchor;
		mClipboard.range.columnExtension = currentSelection.columnExtension;
		mClipboard.source = Clipboard.SOURCE_COPY;
	}

	/**
	 * Pastes the data stored in the clipboard.
	 * @see cut()
	 */
	void paste()
	{
		startLinkedChange(DataChangeMessage.CHANGE_TYPE_PASTE);
		boolean canceled = false;
		int sourceSheet = mClipboard.sheet;
		int pasteSheet = mFile.getActiveSheet();
		CellRange pasteRect = new CellRange();
		CellRange sourceRect = mClipboard.range;
		boolean isCut = mClipboard.source == Clipboard.SOURCE_CUT;
		// cancel if the clipboard is empty or the paste rectangle can't be calculated.
		canceled = (mClipboard.source == -1)
				|| !calculatePasteRect(mClipboard, pasteRect);
		// determine whether the paste operation will affect merged cells. Don't allow the paste if so.
		if(!canceled)
		{
			int mergedRangeCount = mFile.mSheets[pasteSheet].mergedRangeCount;
			CellRange[] mergedRanges = mFile.mSheets[pasteSheet].mergedRanges;
			for (int ii = 0; ii < mergedRangeCount; ii++)
			{
				// Pasting is refused if the paste rectangle overlaps any merged range on the
				// target sheet, counting shared edges as overlap.
				if (pasteRect.left() <= mergedRanges[ii].right()
						&& mergedRanges[ii].left() <= pasteRect.right()
						&& pasteRect.top() <= mergedRanges[ii].bottom()
						&& mergedRanges[ii].top() <= pasteRect.bottom())
				{
					mResourceManager.displayMessageLater(ResourceManager.MESSAGE_PASTE_IN_MERGED_CELLS);
					canceled = true;
					break;
				}
			}
		}
		// support undo/redo
		if (!canceled)
		{
			// Selection and paste are both tracked before prvPaste runs. A true result from
			// prvPaste means the paste was canceled.
			mChangeHandler.trackSelection(pasteSheet, pasteRect.rowAnchor, pasteRect.rowExtension,
					pasteRect.columnAnchor, pasteRect.columnExtension);
			mChangeHandler.trackPasteChange(sourceSheet, sourceRect, pasteSheet, pasteRect, isCut);
			canceled = prvPaste(sourceSheet, sourceRect, pasteSheet, pasteRect, isCut);
			mFile.mSheets[pasteSheet].selection.copy(pasteRect);
		}
		// for cut-and-paste, clear the clipboard data after pasting. Do not update the clipboard if the paste
		// operation was canceled!
		if (isCut && !canceled)
		{
			mClipboard.source = -1;
		}
		if (canceled)
		{
			cancelLinkedChange();
		}
		else
		{
			endLinkedChange();
		}
	}

	/**
	 * Attempts to clear the contents of the active sheet's selection.
	 */
	void clear()
	{
		startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
		int activeSheet = mFile.getActiveSheet();
		CellRange selection = mFile.mSheets[activeSheet].selection;
		// Tracking happens before prvClear, so undo can restore the cleared cells and the
		// selection.
		mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
				selection.columnAnchor, selection.columnExtension);
		mChangeHandler.trackClearChange(activeSheet, selection);
		prvClear(activeSheet, selection);
		endLinkedChange();
	}

	/**
	 * Sets the width of the columns starting at the selection's left column. If the specified width for a column
	 * is zero, no change is made to the specified column's width.
	 * @param newColumnWidths the new column widths.
	 */
	void fitColumns(int[] newColumnWidths)
	{
		startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);
		int activeSheet = mFile.getActiveSheet();
		Sheet sheet = mFile.mSheets[activeSheet];
		CellRange selection = sheet.selection;
		// newColumnWidths[0] applies to the selection's left column, and each following entry to
		// the next column to the right.
		int firstCol = selection.left();

		mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
				selection.columnAnchor, selection.columnExtension);

		for (int ii = 0; ii < newColumnWidths.length; ii++)
		{
			// Do nothing, i.e., leave the column width and flags as-is, if the specified width for the column is zero.
			if (newColumnWidths[ii] != 0)
			{
				// OR-ing with 6 keeps the existing flags and sets the bits of value 2 and 4. Bit
				// value 1, which getColumnWidth reads as hidden, is left as it was.
				int flags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, firstCol + ii)
					| 6;
				// track the change
				mChangeHandler.trackColumnWidthChange(activeSheet, firstCol + ii, newColumnWidths[ii], flags, true);
				// set the column's width and flags
				setColumnWidth(activeSheet, firstCol + ii, newColumnWidths[ii], flags);
			}
		}
		endLinkedChange();
	}

    /** Sets the height of the active row. */
    void setActiveRowHeight(int height) {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int rowInfoFlags;
        
        // Every path through these editing methods must close the linked change with
        // endLinkedChange or cancelLinkedChange. Otherwise the tracked steps are left open.
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        rowInfoFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, sel.rowAnchor);

        // A height of 0 keeps the row's current height and sets bit 0x20. Any explicit height
        // clears that bit. Bit 0x40 is set in both cases.
        if (height == 0) {
            height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, sel.rowAnchor);
            rowInfoFlags |= 0x20;
        } else {
            rowInfoFlags &= ~0x20;
        }

        rowInfoFlags |= 0x40;

        // Selection and height are tracked before setRowHeight applies the change, so the recorded
        // steps and the applied change use the same values.
        mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
        mChangeHandler.trackRowHeightChange(sheetIndex, sel.rowAnchor, height, rowInfoFlags, true);
        setRowHeight(sheetIndex, sel.rowAnchor, height, rowInfoFlags);
        
        endLinkedChange();
    }

    /** Sets the width of the active column. */
    void setActiveColumnWidth(int width) {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int columnInfoFlags;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        columnInfoFlags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, sel.columnAnchor);

        // A width of 0 keeps the column's current width and sets bit 1. Any explicit width clears
        // it. Bit 2 is always set and bit 4 always cleared.
        if (width == 0) {
            width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, sel.columnAnchor);
            columnInfoFlags |= 1;
        } else {
            columnInfoFlags &= ~1;
        }

        columnInfoFlags |= 2;
        columnInfoFlags &= ~4;
        
        mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
        mChangeHandler.trackColumnWidthChange(sheetIndex, sel.columnAnchor, width, columnInfoFlags, true);
        setColumnWidth(sheetIndex, sel.columnAnchor, width, columnInfoFlags);

        endLinkedChange();        
    }

    /** Hides selected rows from display.
     * 
     * @return <b>true</b> if rows have been hidden, <b>false</b> otherwise.
     */
    boolean hideRow() {
        int sheetIndex;
        CellRange sel;
        int startIdx, endIdx;
        int rowCount;
        boolean success = false;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        // An empty selection, or one covering every row, is refused and returns false. Hiding all
        // rows of the sheet is never attempted.
        if (sel.height() > 0 && sel.height() != SheetToGoFile.MAX_ROW_COUNT) {
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.top();
            endIdx = sel.bottom();
            rowCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startIdx, rowCount, false, null, 0, true, true);

            setGroupRowHiddenStates(sheetIndex, startIdx, endIdx, true);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Unhides all hidden rows from display within and around currently
     *  selected rows.
     * @return <b>true</b> if rows have been unhidden, <b>false</b> otherwise.
     */
    boolean unhideRow() {
        int sheetIndex;
        CellRange sel;
        boolean success = false;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        if (sel.height() > 0 && sel.height() != SheetToGoFile.MAX_ROW_COUNT) {
            int startIdx, endIdx;
            int rowCount;

            // With a single row selected and all rows before or after it hidden, extend the selection over them
            if (sel.height() == 1 && sel.top() > 0 && getRowSpan(sheetIndex, 0, sel.top()) == 0) {
                sel.rowExtension = -1 * sel.rowAnchor;
            } else if (sel.height() == 1 && sel.bottom() + 1 < SheetToGoFile.MAX_ROW_COUNT &&
                       getRowSpan(sheetIndex, sel.bottom() + 1,
                                  SheetToGoFile.MAX_ROW_COUNT - (sel.bottom() + 1)) == 0) {
                // This extends from the anchor to row MAX_ROW_COUNT - 1. For example, anchor 10
                // gets an extension of MAX_ROW_COUNT - 11.
                sel.rowExtension = SheetToGoFile.MAX_ROW_COUNT - sel.rowAnchor - 1;

            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.top();
            endIdx = sel.bottom();
            rowCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startIdx, rowCount, false, null, 0, false, true);

            setGroupRowHiddenStates(sheetIndex, startIdx, endIdx, false);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Hides selected columns from display.
     * @return <b>true</b> if columns have been hidden, <b>false</b> otherwise.
     */
    boolean hideColumn() {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        int startIdx, endIdx;
        int colCount;
        boolean success = false;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // A selection spanning every column is refused, so hiding all columns is never attempted.
        if (sel.width() > 0 && sel.width() != SheetToGoFile.MAX_COLUMN_COUNT) {

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.left();
            endIdx = sel.right();
            colCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startIdx, colCount,
                                                         null, null, 0, true, true);

            setGroupColHiddenStates(sheetIndex, startIdx, endIdx, true);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Unhides all hidden columns from display within and around currently
     *  selected columns.
     * @return <b>true</b> if columns have been unhidden, <b>false</b> otherwise.
     */
    boolean unhideColumn() {
        int sheetIndex;
        Sheet sheet;
        CellRange sel;
        boolean success = false;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() > 0 && sel.width() != SheetToGoFile.MAX_COLUMN_COUNT) {
            int startIdx, endIdx;
            int colCount;

            // With a single column selected and all columns before or after it hidden, extend the selection over them
           if (sel.width() == 1 && sel.left() > 0 && getColumnSpan(sheetIndex, 0, sel.left()) == 0) {
                // As with rows, the selection is widened in place. An anchor of 3 gives an
                // extension of -3, covering columns 0 through 3.
                sel.columnExtension = -1 * sel.columnAnchor;
           } else if (sel.width() == 1 && sel.right() + 1 < SheetToGoFile.MAX_COLUMN_COUNT &&
                      getColumnSpan(sheetIndex, sel.right() + 1,
                                    SheetToGoFile.MAX_COLUMN_COUNT - (sel.right() + 1)) == 0) {
               sel.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - sel.columnAnchor - 1;

           }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);

            startIdx = sel.left();
            endIdx = sel.right();
            colCount = endIdx - startIdx + 1;
            
            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startIdx, colCount,
                                                         null, null, 0, false, true);
           
            setGroupColHiddenStates(sheetIndex, startIdx, endIdx, false);
            success = true;
            endLinkedChange();
        } else {
            cancelLinkedChange();
        }
        
        return success;
    }

    /** Inserts an empty row or rows across the active selection.
     */
    void insertRows() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numRowsToInsert;
        int rowToInsertInsertInto;
        int lastRow;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // A single-cell selection inside a merged area is widened in place to the whole merged
        // range, so the insert covers every row the merge spans.
        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numRowsToInsert = sel.height();
        rowToInsertInsertInto = sel.top();
        lastRow = getLastDataRow(sheetIndex);

        // Rows are refused if the last data row would be pushed to MAX_ROW_COUNT or beyond.
        // Message 24 is shown and nothing is tracked.
        if ((lastRow + numRowsToInsert) >= SheetToGoFile.MAX_ROW_COUNT) {
            // Insert attempt goes beyond the max - balk.
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_INSERT_OUT_OF_BOUNDS);
            cancelLinkedChange();
        } else if (numRowsToInsert > 1000) {
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SELECTION_TOO_LARGE);
            cancelLinkedChange();
        } else if (rowToInsertInsertInto > sheet.lastRow) {
            // Trying to insert rows past the last row - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            // The undo wall is set before tracking the insert, and the insert itself runs only
            // after it has been tracked.
            mChangeHandler.setUndoWall();
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(false, sheetIndex, rowToInsertInsertInto, numRowsToInsert, 0);

            prvInsertDeleteRowColumn(false, sheetIndex, rowToInsertInsertInto, numRowsToInsert, 0);
            endLinkedChange();
        }
    }

    /** Inserts an empty column or columns across the active selection.
     */
    void insertColumns() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numColumnsToInsert;
        int columnToInsertInsertInto;
        int lastColumn;
        
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);

        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numColumnsToInsert = sel.width();
        columnToInsertInsertInto = sel.left();
        lastColumn = getLastDataColumn(sheetIndex);

        // A selection as wide as the whole sheet is also refused, along with any insert that would
        // push the last data column to MAX_COLUMN_COUNT.
        if ((lastColumn + numColumnsToInsert) >= SheetToGoFile.MAX_COLUMN_COUNT || numColumnsToInsert == SheetToGoFile.MAX_COLUMN_COUNT) {
            // Insert attempt goes beyond the max - balk.
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_INSERT_OUT_OF_BOUNDS);
            cancelLinkedChange();
        } else if (numColumnsToInsert > 1000) {
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SELECTION_TOO_LARGE);
            cancelLinkedChange();
        } else if (columnToInsertInsertInto > sheet.lastColumn) {
            // Trying to insert columns past the last column - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(true, sheetIndex, columnToInsertInsertInto, numColumnsToInsert, 0);

            prvInsertDeleteRowColumn(true, sheetIndex, columnToInsertInsertInto, numColumnsToInsert, 0);
            endLinkedChange();
        }
    }

    /** Deletes the active selected columns.
     */
    void deleteColumns() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numColumnsToDelete;
        int columnToDeleteFrom;

        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numColumnsToDelete = sel.width();
        columnToDeleteFrom = sel.left();

        // Deleting MAX_COLUMN_COUNT - 1 or more columns, or more than 1000, is refused with
        // message 25.
        if (numColumnsToDelete >= SheetToGoFile.MAX_COLUMN_COUNT - 1 || numColumnsToDelete > 1000) {
            // Too many columns to delete - report it.
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SELECTION_TOO_LARGE);
            cancelLinkedChange();
        } else if (columnToDeleteFrom > sheet.lastColumn) {
            // Trying to delete columns past the last column - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            
            // The count is clamped to the columns that exist up to lastColumn. With lastColumn 9,
            // a start of 7 and 5 selected columns, only 3 columns (7 to 9) are deleted.
            if (numColumnsToDelete > (sheet.lastColumn - columnToDeleteFrom + 1)) {
                numColumnsToDelete = sheet.lastColumn - columnToDeleteFrom + 1;
            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            // A negative delta means delete. The same negated count goes to both the tracker and
            // the data change.
            mChangeHandler.trackInsertDeleteRowColumn(true, sheetIndex, columnToDeleteFrom, numColumnsToDelete * -1, 0);
            prvInsertDeleteRowColumn(true, sheetIndex, columnToDeleteFrom, numColumnsToDelete * -1, 0);
            endLinkedChange();
        }
    }

    /** Deletes the active selected rows.
     */
    void deleteRows() {
        int sheetIndex;
        CellRange sel;
        Sheet sheet;
        int numRowsToDelete;
        int rowToDeleteFrom;
        int numRowsFrom;

        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GRID);
        
        sheetIndex = mFile.getActiveSheet();
        sheet = mFile.mSheets[sheetIndex];
        sel = sheet.selection;

        // Last row of the sheet before the delete
        numRowsFrom = sheet.lastRow;

        if (sel.width() == 1 && sel.height() == 1) {
            getMergedCellRange(sheetIndex, sel.rowAnchor, sel.columnAnchor, sel);
        }

        numRowsToDelete = sel.height();
        rowToDeleteFrom = sel.top();

        // Unlike columns, exactly 1000 rows is already refused here.
        if (numRowsToDelete >= 1000) {
            // Too many rows to delete - report it.
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SELECTION_TOO_LARGE);
            cancelLinkedChange();
        } else if (rowToDeleteFrom > sheet.lastRow) {
            // Trying to delete rows past the last row - ignore for now.
            endLinkedChange();
        } else {
            if ( mRecalcEngineThread.getCalcChainSize( ) > 0 ) {
                mRegenerateCalcChain = true;
            }

            mChangeHandler.setUndoWall();
            
            // The count is clamped the same way as columns. With lastRow 20, a start of 18 and 10
            // selected rows, 3 rows are deleted.
            if (numRowsToDelete > (sheet.lastRow - rowToDeleteFrom + 1)) {
                numRowsToDelete = sheet.lastRow - rowToDeleteFrom + 1;
            }

            mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
            mChangeHandler.trackInsertDeleteRowColumn(false, sheetIndex, rowToDeleteFrom, numRowsToDelete * -1, numRowsFrom);
            prvInsertDeleteRowColumn(false, sheetIndex, rowToDeleteFrom, numRowsToDelete * -1, numRowsFrom);
            endLinkedChange();
        }
    }

    /** Deletes or inserts the rows or columns at the specified index by the specified change value.
     *
     * @param isColumn <b>true</b> to delete or insert a column, <b>false</b> for a row.
     * @param activeSheet The index into the sheet array to change.
     * @param startPos The 0-based index of the first column or row to change.
     * @param delta Whether to delete or insert the specified number of columns or rows using a
     *              negative or positive value, respectively.
     * @param numRowsFrom If deleting rows, the last row of the sheet prior to the delete.
     *              Pass in 0 for inserts and column deletes.
     */
    private void prvInsertDeleteRowColumn(boolean isColumn, int activeSheet, int startPos, int delta, int numRowsFrom) {
        // Update the references first, then move the data
        if (isColumn) {
            // References are adjusted while the rows and columns are still at their old positions.
            // The data is shifted afterwards.
            if (delta > 0) {
                updateReferencesFromInsertDelete(true, activeSheet, startPos, delta);
                insertNewColumns(startPos, delta);
            } else if (delta < 0) {
                updateReferencesFromInsertDelete(true, activeSheet, startPos, delta);
                deleteSelectedColumns(startPos, delta * -1);
            }
        } else {
            if (delta > 0) {
                updateReferencesFromInsertDelete(false, activeSheet, startPos, delta);
                insertNewRows(startPos, delta);
            } else if (delta < 0) {
                updateReferencesFromInsertDelete(false, activeSheet, startPos, delta);
                deleteSelectedRows(startPos, delta * -1, numRowsFrom);
            }
        }

        // The circular reference check runs only after the move, and is skipped when delta is 0,
        // since then nothing was changed.
        if (delta != 0) {
            checkForCircularReferencesFromInsertDelete(isColumn, activeSheet, startPos, delta);
        }
    }

    /** Updates all references in the file that include the insert or delete of one
     * or more rows or columns.
     *
     * @param isColumn <b>true</b> if the given range refers to a column, <b>false</b>
     *                 if the given range is a row.
     * @param activeSheet The index into the sheet array to change.
     * @param startPos The 0-based index of the first column or row to change.
     * @param numChanged Whether deleting or inserting the specified number of columns or rows as negative or positive value, respectively.
     */
    private void updateReferencesFromInsertDelete(boolean isColumn, int activeSheet, int startPos, int numChanged) {
        if (numChanged != 0) {
            // All reference kinds are updated with the same start and signed count. Defined names
            // are skipped when the file has none.
            updateFormulaRefsFromInsertDelete(new FormulaRefUpdater(this), isColumn, activeSheet, startPos, numChanged, false);
            updateMergedRangesFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateFrozenDataFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateNoteRefsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateFormatPlexFromInsertDelete(isColumn, activeSheet, startPos, numChanged);

            if (mFile.mDefinedNameCount > 0) {
                updateDefinedNamesFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            }

            updateChartsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
            updateDataConstraintsFromInsertDelete(isColumn, activeSheet, startPos, numChanged);
        }
    }

    /** Deletes all columns at the specified position of the specified width.
     * @param pos The column at which to delete the columns.
     * @param numCols The number of columns to delete.
     */
    private void deleteSelectedColumns(int pos, int numCols) {
        // The data shift always acts on the active sheet, whatever sheet index was used for the
        // reference updates.
        int activeSheet = mFile.getActiveSheet();
        int absLastCol = -1;
        Sheet sheet = mFile.mSheets[activeSheet];
        Column[] newColumns;
        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too large in deleteSelectedColumns");
        Debug.debug_assert(numCols > 0, "Delete columns received a negative or zero number of columns to delete");

        // Find the last column.
        for(int i = sheet.columns.length - 1; absLastCol == -1 && i >= 0; --i) {
            if (sheet.columns[i]!= null) {
                absLastCol = i;
            }
        }

        if (absLastCol == -1 || sheet.columns.length == 0) {
            // Nothing to delete.
        } else if (pos > absLastCol) {
            // Nothing to delete.
        } else {
            // Limit the range to the valid range of data.
            if (pos+numCols > absLastCol + 1) {
                numCols = absLastCol+1 - pos;
            }
            Debug.debug_assert(numCols > 0, "Invalid number of columns designated for removal");


            // Create a temporary array of columns to move the column data into.
            newColumns = new Column[sheet.columns.length];

            // Transfer the column data around the selected columns to be removed.
            if (pos > 0) {
                System.arraycopy(sheet.columns, 0, newColumns, 0, pos);
            }
            if (pos + numCols < sheet.columns.length) {
                System.arraycopy(sheet.columns, pos + numCols, newColumns, pos,
                                 sheet.columns.length - (pos + numCols));
            }

            sheet.columns = newColumns;
        }
    }

    /** Deletes all rows at the specified position of the specified width.
     * @param pos The row at which to delete the rows.
     * @param numRows The number of rows to delete.
     * @param numRowsFrom The last row of the sheet prior to the delete.
     */
    private void deleteSelectedRows(int pos, int numRows, int numRowsFrom) {
        int absLastRow = numRowsFrom;
        int activeSheet = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[activeSheet];

        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too large in deleteSelectedRows");
        Debug.debug_assert(numRows > 0, "Delete rows received a negative or zero number of rows to delete");

        // Rows are removed per column, so null columns hold no rows and are skipped. No clamping
        // happens here; deleteRows must already have clamped numRows, or the assertion below
        // fires.
        if (absLastRow == -1 || sheet.columns.length == 0) {
            // Nothing to delete.
        } else if (pos > absLastRow) {
            // Nothing to delete.
        } else {
            // The range is expected to lie within the data.
            if (pos + numRows > absLastRow + 1) {
                Debug.debug_assert(false, "Incorrect calculation on number of rows to delete in deleteSelectedRows");
            }
            Debug.debug_assert(numRows > 0, "Invalid number of rows designated for removal");

            // Perform the delete on all existing columns.
            for(int i = 0; i < sheet.columns.length; ++i) {
                if (sheet.columns[i] != null) {
                    sheet.columns[i].removeRows(pos, numRows);
                }
            }
        }
    }

    /** Inserts the specified number of empty columns at the specified position.
     * @param pos The column at which to insert the columns.
     * @param numCols The number of columns to add.
     */
    private void insertNewColumns(int pos, int numCols) {
        int newColPos = pos;
        int activeSheet = mFile.getActiveSheet();
        Column baseColumn = null;
        int absLastCol = -1;
        Column[] newColumnArray = null;
        Sheet sheet = mFile.mSheets[activeSheet];
        int posIn = pos;
        Debug.debug_assert(sheet.columns.length <= SheetToGoFile.MAX_COLUMN_COUNT, "Length of column array is too great!");
        Debug.debug_assert(numCols > 0, "Insert new columns received a negative or zero number of columns to insert");
        // Find the last column.
        for(int i = sheet.columns.length - 1; absLastCol == -1 && i >= 0; --i) {
            if (sheet.columns[i] != null) {
                absLastCol = i;
            }
        }

        // Columns can only be inserted up to one past the last real column. On a sheet with no
        // columns, only position 0 proceeds.
        if (pos > absLastCol + 1) {
            // Nothing to do.
        } else {

            // New columns copy the format of the column to their left
            if (posIn == 0) {
                baseColumn = null;
            } else if (sheet.columns[posIn - 1] == null) {
                baseColumn = null;
            } else {
                baseColumn = sheet.columns[posIn - 1].createBlankCopy();
            }

            // The array grows until it can hold absLastCol + numCols. It stops growing just below
            // MAX_COLUMN_COUNT.
            while (absLastCol + numCols >= sheet.columns.length && absLastCol + numCols < SheetToGoFile.MAX_COLUMN_COUNT - 1) {
                sheet.columns = STGMemUtils.expandArray(sheet.columns);
            }

            newColumnArray = new Column[sheet.columns.length];

            // Create the blank columns and insert them into the array.
            if (posIn > 0) {
                System.arraycopy(sheet.columns, 0, newColumnArray, 0, posIn);
            }

            if (posIn < sheet.columns.length) {
                // The columns at and after pos shift right by numCols. Any column that would pass
                // MAX_COLUMN_COUNT is dropped. With absLastCol 5, pos 2 and 3 new columns, old
                // slots 2-5 move to 5-8.
                System.arraycopy(sheet.columns, posIn, newColumnArray, posIn + numCols,
                                 Math.min(absLastCol + 1, SheetToGoFile.MAX_COLUMN_COUNT - numCols) - posIn);
            }


            for(int i = 0; i < numCols; ++i) {
                // The first new slot takes the blank copy itself. Each later slot gets its own
                // exact copy, so no two slots share one Column object.
                if (i == 0) {
                    newColumnArray[newColPos++] = baseColumn;
                } else {
                    if (baseColumn == null) {
                        newColumnArray[newColPos++] = null;
                    } else {
                        newColumnArray[newColPos++] = baseColumn.createExactCopy();
                    }
                }
            }

            sheet.columns = newColumnArray;
        }
    }

    /** Inserts the specified number of empty rows at the specified position.
     * @param pos The row at which to insert the rows.
     * @param numRows The number of rows to add.
     */
    private void insertNewRows(int pos, int numRows) {
        int activeSheet = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[activeSheet];
        Debug.debug_assert(numRows > 0, "Insert new rows received a negative or zero number of rows to insert");


        // Inserting below the last row has nothing to shift. Null columns are skipped.
        if (pos > sheet.lastRow) {
            // Nothing to do.
        } else {
    
            // Create the blank cells and insert them into the array.
            for(int i = 0; i < sheet.columns.length; ++i) {
                if (sheet.columns[i] != null) {
                    sheet.columns[i].insertRows(pos, numRows);
                }
            }
        }
    }

    /** Pastes an auto function at the active location.
     * @return The function text guessed for the selection when the function
     * could not be committed directly, or null otherwise.
     */
    String insertAutoFunction(int functionNum) {
        int sheetIndex;
        CellRange sel;
        String functionText = null;

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;
        
        boolean madeChange = false;
        
        try {
            // Only function numbers 0, 4, 5, 6 and 7 are handled. Any other number cancels the
            // linked change and returns null.
            startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);            
            
            switch (functionNum) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
                mChangeHandler.trackSelection(sheetIndex, sel.rowAnchor, sel.rowExtension, sel.columnAnchor, sel.columnExtension);
                // When the commit fails, the text is built from a guessed range and returned
                // instead. The linked change is cancelled, which discards the tracked selection.
                if (commitAutoFunction(functionNum, sheetIndex, sel)) {
                    madeChange = true;
                } else {
                    functionText = constructAutoFunctionText(
                        functionNum, guessAutoFunctionRange(sheetIndex, sel));
                }
                break;
            default:
                break;
            }

            if (madeChange) {
                endLinkedChange();
            } else {
                cancelLinkedChange();
            }
        
        } catch (CircularReferenceException cre) {
            cancelLinkedChange();
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_CIRCULAR_REFERENCE_FOUND);
        }       

        return functionText;
    }

    /** Builds the auto function text string using guessed or active selection.
     * @return The built autofunction string.
     */
    synchronized String getActiveAutoFunctionString(int functionNum) {
        int sheetIndex;
        CellRange sel;
        String functionText = null;

        sheetIndex = mFile.getActiveSheet();
        sel = mFile.mSheets[sheetIndex].selection;

        switch (functionNum) {
        case 0:
        case 4:
        case 5:
        case 6:
        case 7:
            functionText = constructAutoFunctionText(
                functionNum, guessAutoFunctionRange(sheetIndex, sel));
            break;
        default:
            break;
        }

        return functionText;
    }

    /**
     * Starts reference mode by saving the entry field text, its selection and the formula cell,
     * then inserts a reference to the current selection at the insertion point.
     */
    void enterCellReferenceMode() {
        mCellRefState.mode = CellRefState.MODE_ACTIVE; // started
        mCellRefState.formulaSheet = mFile.getActiveSheet();
        // The formula cell and pane info are saved so that exiting the mode can return to them.
        mCellRefState.formulaCell.copy(mFile.mSheets[mCellRefState.formulaSheet].selection);
        mCellRefState.origPaneInfo.copy(mFile.mSheets[mCellRefState.formulaSheet].paneInfo);

        // initially set the selection positions to the position already selected
        mActiveCellCallback.getEntryFieldString(mCellRefState.origText);
        int origLen = mActiveCellCallback.getEntryFieldStringLength();
        mActiveCellCallback.deleteEntryFieldSelection();
        int newLen = mActiveCellCallback.getEntryFieldStringLength();

        mCellRefState.origSelStart = mActiveCellCallback.getEntryFieldInsertionPos();
        // The selected text was just deleted, so the length difference is its length. Example: 10
        // characters with 3 selected from position 4 leaves 7, giving origSelEnd 7.
        mCellRefState.origSelEnd = mCellRefState.origSelStart + origLen - newLen;

        // Set the start and end positions for inserting reference text
        mCellRefState.startPos = mCellRefState.endPos = mCellRefState.origSelStart;

        // okay, let's insert the cell reference
        insertCellReferenceIntoEntryField();
    }

    void exitCellReferenceMode(boolean commitReference) {
        // Set the insertion position and selection to the end position of the
        // reference that was inserted.  If cancelling then put back the
        // original text and selection.
        mCellRefState.mode = CellRefState.MODE_COMMITTING; // exited

        if (commitReference) {
            mActiveCellCallback.setEntryFieldSelection(mCellRefState.endPos, mCellRefState.endPos);
        } else {
            // Canceling reference...restore original string
            mActiveCellCallback.setEntryFieldString(mCellRefState.origText);
            mActiveCellCallback.setEntryFieldSelection(mCellRefState.origSelStart, mCellRefState.origSelEnd);
        }

        // switch back to the original selection
        mFile.mSheets[mCellRefState.formulaSheet].paneInfo.copy(mCellRefState.origPaneInfo);
        setSelection(mCellRefState.formulaSheet, mCellRefState.formulaCell, SELECTION_SOURCE_MODEL_DRIVEN);
        mCellRefState.mode = CellRefState.MODE_NONE;
    }

    private void insertCellReferenceIntoEntryField() {
        // prefix the sheet name when the referenced sheet is not the
        // sheet holding the formula
        int activeSheet = mFile.getActiveSheet();
        StringBuffer refDisplay = new StringBuffer();
        CellRange ref = mFile.mSheets[activeSheet].selection;

        if (activeSheet != mCellRefState.formulaSheet) {
            String sheetName = getSheetName(activeSheet);
            FormulaDisplay.getValid3DSheetString(this, null, sheetName, sheetName, refDisplay);
        }

        appendCellRange(ref, refDisplay);

        // update the entry field
        mActiveCellCallback.insertEntryFieldString(refDisplay, mCellRefState.startPos, mCellRefState.endPos);

        // remember where the inserted reference ends
        mCellRefState.endPos = mCellRefState.startPos + refDisplay.length();
    }

    // Appends the range reference in A1 notation into "buffer"
    private void appendCellRange(CellRange range, StringBuffer buffer) {
        // Whole rows are tested first, so a selection spanning every row and every column is
        // written as a row range.
        if (range.columnExtension == SheetToGoFile.MAX_COLUMN_COUNT - 1) {
            // Selection is entire row(s)
            FormulaDisplay.appendRowLabel(range.top(), buffer);
            buffer.append(':');
            FormulaDisplay.appendRowLabel(range.bottom(), buffer);
        } else if (range.rowExtension == SheetToGoFile.MAX_ROW_COUNT - 1) {
            // Selection is entire column(s)
            FormulaDisplay.appendColumnLabel(range.left(), buffer);
            buffer.append(':');
            FormulaDisplay.appendColumnLabel(range.right(), buffer);
        } else {
            FormulaDisplay.appendColumnLabel(range.left(), buffer);
            FormulaDisplay.appendRowLabel(range.top(), buffer);
            // A single cell is written without a colon, for example "B3".
            if (range.rowExtension != 0 || range.columnExtension != 0) {
                buffer.append(':');
                FormulaDisplay.appendColumnLabel(range.right(), buffer);
                FormulaDisplay.appendRowLabel(range.bottom(), buffer);
            }
        }
    }

    synchronized void getUINumberFormat(UINumberFormat numberFormat) {
        int formatIndex, numberFormatIndex;
        int i, j;
        int sheetIndex = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[sheetIndex];
        int top = sheet.selection.top();
        // Clamping to one row past the data keeps whole-column selections from scanning every
        // empty row, while still including one blank cell's format. Math.max keeps bottom at least
        // at top. Example: top 0, selection bottom at the sheet's last row, lastRow 9, gives
        // bottom 10.
        int bottom = Math.max(top, Math.min(sheet.selection.bottom(), sheet.lastRow + 1));
        int left = sheet.selection.left();
        int right = Math.max(left, Math.min(sheet.selection.right(), sheet.lastColumn + 1));
        char[] format;

        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();

        numberFormat.setDataProvider(this);
        getActiveCell(cell);
        numberFormat.setSampleCellInfo(cell.type, cell.value);
        numberFormat.setCustomFormats(mFile.mNumberFormats, mFile.mNumberFormatCount);

        // format selection
        getCell(sheetIndex, top, left, true, cell);
        // When the top-left cell is reported as adjusted for a merge, only that cell's format is
        // shown and the range scan below is skipped.
        boolean adjustedForMerge = convertToMergeAnchor(cell);
        getCellFormat(cell.formatIndex, cellFormat);
        format = getNumberFormat(cellFormat.numberFormatIndex);
        numberFormat.setNumberFormatString(format);

        if (!adjustedForMerge) {
            formatIndex = cell.formatIndex;
            numberFormatIndex = cellFormat.numberFormatIndex;

            for (j = left; j <= right; j++) {
                for (i = top; i <= bottom; i++) {
                    getCell(sheetIndex, i, j, true, cell);

                    // Cells sharing the previous format index are skipped, so format lookups
                    // happen only where the index changes.
                    if (cell.formatIndex != formatIndex) {
                        getCellFormat(cell.formatIndex, cellFormat);

                        if (cellFormat.numberFormatIndex != numberFormatIndex) {
                            // Different number format indexes can hold the same format string, so
                            // only a textual difference marks the selection as mixed, reported as
                            // a null string.
                            if (!Arrays.equals(format, getNumberFormat(cellFormat.numberFormatIndex))) {
                                numberFormat.setNumberFormatString(null);
                                return;
                            }
                            numberFormatIndex = cellFormat.numberFormatIndex;
                        }

                        formatIndex = cell.formatIndex;
                    }
                }
            }
        }
    }

    /**
     * Apply the format to the current active range
     * 
     * @param numberFormat
     */
    void setUINumberFormat(UINumberFormat numberFormat) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
        int activeSheet = mFile.getActiveSheet();
        CellRange selection = mFile.mSheets[activeSheet].selection;

        // track the selection, and save any info needed to undo the format
        // change
        mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
                selection.columnAnchor, selection.columnExtension);
        mChangeHandler.trackNumberFormatChange(activeSheet, selection, numberFormat);

        prvSetNumberFormat(activeSheet, selection, numberFormat);

        endLinkedChange();
    }

    // uiCellFormat modified and passed back
    synchronized void getUICellFormat(UICellFormat uiCellFormat) {
        int formatIndex;
        int i, j;
        int sheetIndex = mFile.getActiveSheet();
        Sheet sheet = mFile.mSheets[sheetIndex];
        int top = sheet.selection.top();
        int bottom = Math.max(top, Math.min(sheet.selection.bottom(), sheet.lastRow + 1));
        int left = sheet.selection.left();
        int right = Math.max(left, Math.min(sheet.selection.right(), sheet.lastColumn + 1));

        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        FontFormat fontFormat = new FontFormat();

        uiCellFormat.setFontNames(mFile.mFontFamilies, mFile.mFontFamilyCount);
        uiCellFormat.setColorPalette(mFile.mPalette, mFile.mPaletteSize);

        // format selection
        getCell(sheetIndex, top, left, true, cell);
        boolean adjustedForMerge = convertToMergeAnchor(cell);
        getCellFormat(cell.formatIndex, cellFormat);
        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
        uiCellFormat.mergeFormat(cellFormat, fontFormat);

        if (!adjustedForMerge) {
            formatIndex = cell.formatIndex;

            for (j = left; j <= right; j++) {
                for (i = top; i <= bottom; i++) {
                    getCell(sheetIndex, i, j, true, cell);

                    if (cell.formatIndex != formatIndex) {
                        getCellFormat(cell.formatIndex, cellFormat);
                        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                        uiCellFormat.mergeFormat(cellFormat, fontFormat);

                        formatIndex = cell.formatIndex;
                    }
                }
            }
        }
    }

    /**
     * Apply the format to the current active range
     * 
     * @param uiCellFormat
     */
    void setUICellFormat(UICellFormat uiCellFormat) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
        int activeSheet = mFile.getActiveSheet();
        CellRange selection = mFile.mSheets[activeSheet].selection;

        // track the selection, and save any info needed to undo the format
        // change
        mChangeHandler.trackSelection(activeSheet, selection.rowAnchor, selection.rowExtension,
                selection.columnAnchor, selection.columnExtension);
        mChangeHandler.trackCellFormatChange(activeSheet, selection, uiCellFormat);

        prvSetCellFormat(activeSheet, selection, uiCellFormat);

        endLinkedChange();
    }

    synchronized void getSheetFormat(int sheetIndex, UISheetFormat sheetFormat) {
        Sheet sheet = mFile.mSheets[sheetIndex];

        sheetFormat.setSheetName(sheet.sheetName);
        sheetFormat.setProtectionFlags(sheet.protectionFlags);
    }

    /**
     * Apply the format to the active sheet
     * 
     * @param sheetFormat
     */
    void setActiveSheetFormat(UISheetFormat sheetFormat) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
        int activeSheetIndex = mFile.getActiveSheet();

        // An invalid name does not cancel the change. The current name is kept and the other sheet
        // settings are still applied and tracked.
        if (checkSheetNameValidity(sheetFormat.getSheetName(), activeSheetIndex) != SHEET_NAME_VALID) {
            // Input has errors:
            // discard input and revert to the sheet's current name
            sheetFormat.setSheetName(mFile.mSheets[activeSheetIndex].sheetName);
        }

        // track the change (so we can undo it later) and do the deed
        mChangeHandler.trackSheetFormatChange(activeSheetIndex, sheetFormat, true);
        setSheetFormat(activeSheetIndex, sheetFormat);

        endLinkedChange();
    }

    // Returns 0 if valid, 1 for a bad length, 2 for an invalid character, 3 for a duplicate name
    synchronized int checkSheetNameValidity(String sheetName, int replaceSheetIndex) {
        int i;
        int nameLen = sheetName.length();
        int sheetCount = mFile.mSheets.length;

        // Check the length.
        if (nameLen <= 0 || nameLen > 31)
            return SHEET_NAME_INVALID_LENGTH;

        // Check invalid characters
        for (i = 0; i < nameLen; i++) {
            char c = sheetName.charAt(i);

            // Must avoid control characters and /\?*[]:
            if (c < 32) {
                return SHEET_NAME_INVALID_CHARS;
            }
            switch (c) {
            case '\\':
            case '/':
            case '?':
            case '*':
            case '[':
            case ']':
            case ':':
                return SHEET_NAME_INVALID_CHARS;
            }
        }

        // Single quotes are not allowed at either end of the sheetName.
        if (sheetName.charAt(0) == '\'' || sheetName.charAt(nameLen - 1) == '\'')
            return SHEET_NAME_INVALID_CHARS;

        // Check validity in relation to other sheets.
        // Make sure uniqueness, unless we're replacing one sheet with another
        for (i = 0; i < sheetCount; i++) {
            // Passing -1 compares against every sheet. Names are compared without regard to case.
            if (i != replaceSheetIndex) {
                if (sheetName.equalsIgnoreCase(mFile.mSheets[i].sheetName))
                    return SHEET_NAME_DUPLICATE;
            }
        }

        return SHEET_NAME_VALID;
    }

    void insertSheet(String sheetName, int position) {
        int insertionIndex;
        boolean cancelled = false;
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_SHEET);
        int activeSheetIndex = mFile.getActiveSheet();

        // An invalid name ends the linked change with nothing tracked and no message.
        if (checkSheetNameValidity(sheetName, -1) != SHEET_NAME_VALID)
            cancelled = true;

        if (!cancelled) {
            switch (position) {
            case INSERT_SHEET_BEFORE: // before the active sheet
                insertionIndex = activeSheetIndex;
                break;
            case INSERT_SHEET_AFTER: // after the active sheet
                insertionIndex = activeSheetIndex + 1;
                break;
            default: // at the end
                insertionIndex = mFile.mSheets.length;
                break;
            }

            // track the change, so we can undo it later, and do the deed
            mChangeHandler.trackSheetInsertionForRedo(insertionIndex, sheetName);
            mChangeHandler.trackSheetInsertionForUndo(activeSheetIndex, insertionIndex, mFile.mExternSheetCount,
                    mFile.mExternSheets);
            prvInsertSheet(sheetName, insertionIndex);
        }
        endLinkedChange();
    }

    void deleteSheet(int deleteSheetIndex) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_SHEET);
        int resultSheetIndex = determineNextValidSheet(deleteSheetIndex);

        // -1 means no other sheet can become active, so the deletion is refused with message 19.
        if (resultSheetIndex != -1) {
            // track the change, so we can undo it later, and do the deed
            mChangeHandler.trackSheetDeletionForRedo(deleteSheetIndex, resultSheetIndex);
            mChangeHandler.trackSheetDeletionForUndo(deleteSheetIndex, mFile.mExternSheetCount, mFile.mExternSheets);
            prvDeleteSheet(deleteSheetIndex, resultSheetIndex);
        } else {
            // no other valid sheet to switch to
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_CANNOT_DELETE_LAST_SHEET);
        }

        endLinkedChange();
    }

    void sort(UISortInfo sortInfo) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_SORT);
        int activeSheet = getActiveSheetIndex();
        int i;

        // get selection info
        CellRange curSelection = new CellRange();
        getSelection(activeSheet, curSelection);
        mChangeHandler.trackSelection(activeSheet, curSelection.rowAnchor, curSelection.rowExtension,
                curSelection.columnAnchor, curSelection.columnExtension);

        int lastColInSel = Math.min(getLastDataColumn(activeSheet), curSelection.right());
        int lastRowInSel = Math.min(getLastDataRow(activeSheet), curSelection.bottom());
        int width = lastColInSel - curSelection.left() + 1;
        int height = lastRowInSel - curSelection.top() + 1;

        // Fewer than two data rows, or no data columns, leaves nothing to sort, and the linked
        // change is discarded.
        if (width <= 0 || height <= 1) {
            // Sheet selection has zero area or is only one row (nothing to
            // sort)
            cancelLinkedChange();
            return;
        }

        // don't handle more than 50,000 cells or 8,000 rows
        if (width * height > 50000 || height > 8000) {
            // too large of a sort range, cancel
            cancelLinkedChange();
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SORT_SELECTION_TOO_LARGE);
            return;
        }

        // Sorting is not allowed when the sorted area overlaps a merged range
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        CellRange[] mergedRanges = mFile.mSheets[activeSheet].mergedRanges;

        for (i = 0; i < mergedRangeCount; i++) {
            // Standard rectangle overlap test against the data-clamped sort area, not the full
            // selection.
            if (curSelection.left() <= mergedRanges[i].right() && mergedRanges[i].left() <= curSelection.left() + width
                    - 1 && curSelection.top() <= mergedRanges[i].bottom() && mergedRanges[i].top() <= curSelection.top()
                    + height - 1) {
                cancelLinkedChange();
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_SORT_IN_MERGED_CELLS);
                return;
            }
        }

        // progress bar
        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, new ProgressStartMessage(ProgressStartMessage.PROGRESS_TYPE_SORT, 500));

        // Share of the progress bar given to the sorting phase, with the row swap filling the
        // rest. One column gives 0.6, and wide ranges approach 0.125.
        float sortPart = 0.475f / width + 0.125f;

        SortUtils mSorter = new SortUtils(sortInfo, curSelection, this, mListenerManager, sortPart, height);
        int[] rowSwapArray = mSorter.getSortRowSwapArray();

        int top = curSelection.top();
        int left = curSelection.left();
        // Rows are swapped. Columns are not.
        curSelection.columnAnchor = left;
        curSelection.columnExtension = width - 1;
        curSelection.rowAnchor = top;
        curSelection.rowExtension = height - 1;
        // The swap pass gets its own copy, and the array from the sorter is the one recorded for
        // undo.
        int[] copy = new int[rowSwapArray.length];
        System.arraycopy(rowSwapArray, 0, copy, 0, rowSwapArray.length);
        applySwapArray(copy, curSelection, sortPart);

        // post activity to change handler
        mChangeHandler.trackSortChange(activeSheet, curSelection, rowSwapArray);

        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, new ProgressChangeMessage(1.0f));

        endLinkedChange();
    }

    private void applySwapArray(int[] rowSwapArray, CellRange sortRange, float percentComplete) {
        // Don't try to swap anything unless there is at least one row and
        // at least one column in the selection.
        if (sortRange.width() <= 0 || rowSwapArray == null || rowSwapArray.length <= 0)
            return;

        int i, j;
        int destRow;
        int length = rowSwapArray.length;
        int width = sortRange.width();
        boolean[] hasBeenSwapped = new boolean[length];
        boolean destHasComment;
        int activeSheet = getActiveSheetIndex();
        int rowAnchor = sortRange.top();
        int colAnchor = sortRange.left();
        Cell memCell = new Cell();
        NoteCellRef memNoteRef = new NoteCellRef();
        Cell curCell = new Cell();
        ProgressChangeMessage msg = new ProgressChangeMessage(percentComplete);
        float prevProgress = msg.progress;
        // Each cell step adds an equal share of the progress left after sorting. Example: start
        // 0.6, width 2, 100 rows gives 0.002 per step, and a message goes out only when progress
        // has advanced more than 0.005 since the last one.
        float incr = (1 - percentComplete) / (width * length);

        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        // Rows visited during column 0 are marked, so a later i that belongs to an already handled
        // cycle is skipped.
        for (i = 0; i < length; i++) {

            // First, set all items that don't need to be moved to true
            if (rowSwapArray[i] == i) {
                hasBeenSwapped[i] = true;
                continue;
            }

            // Secondly, since cells in each column will be copied to each
            // other, do them column by column.
            // This doesn't offer much of a speedup because there are useless
            // getCell's if done in rows with columns inside
            if (hasBeenSwapped[i] == false) {
                for (j = 0; j < width; j++) {
                    // Row i is overwritten first in the cycle, so its cell (and below, its comment
                    // reference) must be saved before the loop starts.
                    getCell(activeSheet, rowAnchor + i, colAnchor + j, true, memCell);
                    // Save the comment reference of the first cell of the cycle
                    if (memCell.hasComment) {
                        getExistingCellComment(activeSheet, rowAnchor + i, colAnchor + j, memNoteRef);
                    }

                    // Set the destrow to that which is specified by rowSwapArray
                    destRow = i;
                    // destHasComment always describes the cell currently in the destination row,
                    // so transferCellComment knows whether a comment there must be overwritten or
                    // removed.
                    destHasComment = memCell.hasComment;

                    // Perform full cycle of rows for this column
                    do {
                        msg.progress += incr;
                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                        }
                        // rowSwapArray[d] is the source row for destination row d, both relative
                        // to the range top. Example with [1,2,0] and i = 0: row 0 takes row 1, row
                        // 1 takes row 2, then the loop stops because rowSwapArray[2] is 0, and the
                        // saved row 0 goes into row 2.
                        getCell(activeSheet, rowAnchor + rowSwapArray[destRow], colAnchor + j, true, curCell);
                        transferCellComment(curCell, activeSheet, rowAnchor + destRow, colAnchor + j,
                                destHasComment);
                        curCell.row = rowAnchor + destRow;
                        // Formula references are recalculated for the new row, as for a copy, so
                        // relative references follow the moved cell.
                        if (curCell.formulaIndex != -1)
                            curCell.formulaIndex = refUpdater.updateCopiedRefs(curCell.formulaIndex, activeSheet,
                                    activeSheet, curCell.row, curCell.column);
                        setCell(curCell);
                        // The row that was just copied to now has correct values pasted into it
                        // Mark it as a row that has already been moved
                        hasBeenSwapped[destRow] = true;

                        // Find the next place to move to
                        // No need to store previous value of destRow,
                        // because the cycle ends back at i
                        destRow = rowSwapArray[destRow];
                        destHasComment = curCell.hasComment;
                    } while ((!hasBeenSwapped[destRow] || j != 0) && rowSwapArray[destRow] != i);

                    // The cycle for this column is complete; the saved first cell
                    // goes into the last destination row.
                    msg.progress += incr;
                    if ((msg.progress - prevProgress) > 0.005f) {
                        prevProgress = msg.progress;
                        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                    }
                    // The last destination in the cycle receives the saved first cell. Its comment
                    // is replaced by the saved one, or deleted if the saved cell had none and the
                    // destination had one.
                    if (memCell.hasComment) {
                        prvChangeComment(activeSheet, rowAnchor + destRow, colAnchor + j, memNoteRef.stringId,
                                memNoteRef.objectId);
                    } else if (destHasComment) {
                        prvDeleteComment(activeSheet, rowAnchor + destRow, colAnchor + j);
                    }
                    memCell.row = rowAnchor + destRow;
                    if (memCell.formulaIndex != -1)
                        memCell.formulaIndex = refUpdater.updateCopiedRefs(memCell.formulaIndex, activeSheet,
                                activeSheet, memCell.row, memCell.column);
                    setCell(memCell);
                    hasBeenSwapped[destRow] = true;

                }
            }

        }

    }

    /*
     * getSelectionHeaderValues() Get a handle to sort info, and this method will check to see whether there may be a
     * header row in a selection, and set the names and values for the columns.
     */
    synchronized void getSelectionHeaderValues(UISortInfo sortInfo) {
        CellRange curSelection = new CellRange();
        getSelection(getActiveSheetIndex(), curSelection);
        int lastColInSel = Math.min(getLastDataColumn(getActiveSheetIndex()), curSelection.right());
        int lastRowInSel = Math.min(getLastDataRow(getActiveSheetIndex()), curSelection.bottom());
        int width = lastColInSel - curSelection.left() + 1;
        int height = lastRowInSel - curSelection.top() + 1;

        // Return if nothing (or just one row) is selected
        if (width <= 0 || height <= 1)
            return;

        // A header row is assumed only when the selection starts at the first sheet row and spans
        // more than two data rows.
        if (curSelection.top() == 0 && height > 2)
            sortInfo.mFirstRowInSelection = true;

        String[] columnNames = new String[width];
        String[] columnValues = new String[width];
        int i;

        // Default column names ("Column" plus the column label)
        if (height > 1) {
            String headerString;

            for (i = 0; i < width; i++) {
                headerString = getColumnName(curSelection.left() + i);
                // Column names and values are cut to at most 20 characters.
                columnNames[i] = headerString.substring(0, Math.min(20, headerString.length()));
            }
        }

        if (height > 2) {
            StringBuffer tempBuffer = new StringBuffer();
            Cell curCell = new Cell();
            String headerString;

            // Column values are taken from the first row of the selection
            for (i = 0; i < width; i++) {
                getCell(getActiveSheetIndex(), curSelection.top(), curSelection.left() + i, false, curCell);
                CellDisplay.getGridString(this, curCell, tempBuffer, -1, null, true, null);

                headerString = tempBuffer.toString();
                // Insert the default column value if the cell is blank
                if (headerString.length() == 0) {
                    headerString = getColumnName(curSelection.left() + i);
                }
                columnValues[i] = headerString.substring(0, Math.min(20, headerString.length()));
            }
        }

        sortInfo.setColumnNames(columnNames);
        sortInfo.setColumnValues(columnValues);

        // Get "A1 symbol notation" selection ranges
        StringBuffer theRange = new StringBuffer();

        FormulaDisplay.appendColumnLabel(curSelection.left(), theRange);
        // Row indexes are 0-based, and labels are 1-based.
        theRange.append(String.valueOf(curSelection.top() + 1));
        theRange.append(":");
        FormulaDisplay.appendColumnLabel(lastColInSel, theRange);
        theRange.append(String.valueOf(lastRowInSel + 1));
        sortInfo.mNamesRange = theRange.toString();

        theRange.setLength(0);
        FormulaDisplay.appendColumnLabel(curSelection.left(), theRange);
        // Values start one row below the header row. Example: columns A to C and rows 0 to 9 give
        // names "A1:C10" and values "A2:C10".
        theRange.append(String.valueOf(curSelection.top() + 2));
        theRange.append(":");
        FormulaDisplay.appendColumnLabel(lastColInSel, theRange);
        theRange.append(String.valueOf(lastRowInSel + 1));
        sortInfo.mValuesRange = theRange.toString();
    }

    private String getColumnName(int index) {
        StringBuffer colName = new StringBuffer(SheetToGo.mResources.getString(R.string.STR_MENU_COLUMN));
        colName.append(" ");
        FormulaDisplay.appendColumnLabel(index, colName);
        return colName.toString();
    }

    void insertComment(String comment, String userName) {
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
        Cell cell = new Cell();
        getActiveCell(cell);
        // The affected row is recorded before the change is tracked.
        mCurrChangeAffectedRow = cell.row;
        mChangeHandler.trackCommentInsertion(cell.sheet, cell.row, cell.column, comment, userName);
        prvInsertComment(cell.sheet, cell.row, cell.column, comment, userName);
        // The cell's comment flag is set and written back, so the cell matches the comment just
        // inserted.
        cell.hasComment = true;
        setCell(cell);
        endLinkedChange();
    }

	void deleteComments() {
		// The tracked selection and comment deletions up to endLinkedChange are grouped as one
		// linked change.
		startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
		int sheetIndex = mFile.getActiveSheet();
		Sheet s = mFile.mSheets[sheetIndex];
		CellRange selection =s.selection;

		Cell cell = new Cell();
		mChangeHandler.trackSelection(sheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor,
				selection.columnExtension);
		int top =selection.top();
		int bottom = selection.bottom();
		int left = selection.left();
		int right = selection.right();
		int start;
		int end;
		int numDeleted=0;
		NoteCellRef ref = new NoteCellRef();
		ref.row = top;
		ref.col = left;
		// noteCellRefs is searched with ref as its own comparator, so it must stay sorted in that
		// order. A miss returns -(insertion point)-1, and start becomes the first entry at or
		// after (top, left). For example, a result of -4 gives start 3.
		start = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
		if (start < 0) {
			start = (-1 * start) - 1;
		}
		ref.row = bottom;
		ref.col = right;
		end = Arrays.binarySearch(s.noteCellRefs, ref, ref, 0, s.noteCellRefs.length);
		if (end < 0) {
			// On a miss, end becomes the last entry before (bottom, right). The same -4 would give
			// end 2, so start can exceed end and the loop then does nothing.
			end = (-1 * end) - 2;
		}
		if (end > s. noteCellRefs.length) {
			end = s. noteCellRefs.length -1;
		}
		// The sorted span [start, end] also holds cells from selected rows that lie outside the
		// selected columns, hence the column test below. Each deletion steps i back and lowers the
		// bound by one. That keeps the walk correct when removing the entry at i shifts the later
		// entries down.
		for (int i=start;i<= end - numDeleted;i++) {
			if (i >= s.noteCellRefs.length) {
				break;
			}
			if ((s.noteCellRefs[i].col <= right) && 
					(s.noteCellRefs[i].col >= left)) { // only delete those in the selected columns
				
				// The cell flag is cleared and the deletion tracked before the note entry is
				// removed, while noteCellRefs[i] still names this cell.
				getCell(sheetIndex,s.noteCellRefs[i].row,s.noteCellRefs[i].col,true,cell);
				cell.hasComment = false;
				setCell(cell);
				mChangeHandler.trackCommentDeletion(sheetIndex, s.noteCellRefs[i].row, s.noteCellRefs[i].col, true);
				prvDeleteComment(sheetIndex,s.noteCellRefs[i].row,s.noteCellRefs[i].col);
				i--; numDeleted++;
			}
		}

		endLinkedChange();
	}

	synchronized boolean canUndo() {
		return mChangeLog.canUndo();
	}

	void undo() {
		// Any Throwable, including Errors, reaches callers wrapped as SheetToGoException.
		try
		{
			if (mChangeLog.canUndo()) {
				startLinkedChange(DataChangeMessage.CHANGE_TYPE_UNDO_REDO);
				mChangeLog.undo(mChangeHandler,mListenerManager);
				endLinkedChange();
			}
		}
		catch (Throwable e) {
			throw new SheetToGoException(e);
		}
				
	}

	synchronized boolean canRedo() {
		return mChangeLog.canRedo();
	}

	void redo() {
		try
		{
			if (mChangeLog.canRedo()) {
				startLinkedChange(DataChangeMessage.CHANGE_TYPE_UNDO_REDO);
				mChangeLog.redo(mChangeHandler);
				endLinkedChange();
			}
		}
		catch (Throwable e) {
			throw new SheetToGoException(e);
		}
				
	}

	/** Saves information about cells using unsupported formulas. */
	public synchronized void addUnsupportedCell(int sheet, int row,
			int column) {
		// Grow the array when every slot is used, so the store below stays in bounds.
		if (mFile.mUnsupportedFormulaCount >= mFile.mUnsupportedFormulas.length) {
			mFile.mUnsupportedFormulas = STGMemUtils.expandArray(mFile.mUnsupportedFormulas);
		}
		CellRef ref = new CellRef();
		ref.sheet = sheet;
		ref.row = row;
		ref.col = column;
		ref.flags = 0;
		mFile.mUnsupportedFormulas[mFile.mUnsupportedFormulaCount] = ref; 
		mFile.mUnsupportedFormulaCount++;
	}

	public synchronized void resetForCalcChainGeneration() {
		// Only the count is reset. Old entries stay in the array and are overwritten by later
		// addUnsupportedCell calls.
		mFile.mUnsupportedFormulaCount = 0;
		mFile.resetCellTopology();
	}

	public synchronized void getExistentCell(int sheet, int row, int col, Cell cell) {
		mFile.getExistentCell(sheet, row, col, cell);
	}

	public synchronized CellIterator getCellIterator(int sheet, int row, int col) {
		CellIterator iterator = new CellIterator();
		iterator.init(mFile, sheet, row, col);
		return iterator;
	}

	public synchronized boolean getNextCell(CellIterator iterator) {
		return mFile.getNextCell(iterator);
	}

	/** Updates the value and error status of a cell during calculation. */
	public synchronized void updateRecalculatedCell(Cell cell) {
		mFile.setCell(cell);
	}

	/**
	 * Updates a cell's position in the workbook topology.
	 */
	public synchronized void updateCellTopology(Cell cell) {
		mFile.setCellTopology(cell);
	}

	/**
	 * Inserts an empty cell at the cell's address if no cell exists there.
	 */
	public synchronized void addNonExistentCell(Cell cell) {
		// If a cell exists, getCell fills the passed cell with its stored contents and nothing is
		// added. Otherwise an empty cell of type 0 is added at that address.
		if (!mFile.getCell(cell.sheet, cell.row, cell.column, cell)) {
			cell.type = Cell.VALUE_TYPE_NONEXISTENT;
			mFile.addCell(cell);
		}
	}

	/**
	 * Gets the row in a sheet containing the last entry.
	 */
	public synchronized int getLastDataRow(int sheetIndex) {
		return mFile.mSheets[sheetIndex].lastDataRow;
	}

	public synchronized int getLastDataColumn(int sheetIndex) {
		return mFile.mSheets[sheetIndex].lastDataColumn;
	}

	/**
	 * Adds a formula string, returning a string index.
	 */
	public synchronized int addFormulaString(int stringID, String str) {
		return mExcelEngineThread.addFormulaString(stringID,str);
	}

	@Override
	public synchronized int getFirstExternSheet(int externSheetIndex) {
		return mFile.mExternSheets[externSheetIndex].firstTabIndex;
	}

	@Override
	public synchronized int getLastExternSheet(int externSheetIndex) {
		return mFile.mExternSheets[externSheetIndex].lastTabIndex;
	}

	@Override
	public synchronized Vector getCharts(int sheetIndex) {
		return mFile.mSheets[sheetIndex].charts;
	}

	public synchronized void loadChartData(Chart theChart) {
		//Get chart title from formula
		Vector theSeries = theChart.chartType.series;
		int numCategories = -1;
		Axis setNumberFormatAxis = null;
		Series curSeries = null;
		if (theChart.title!=null && theChart.title.formulaIndex>=0) {
			theChart.title.text=getTitleFromChartFormula(theChart.chartFormulas[theChart.title.formulaIndex]);
		}

		//Get axes titles from formula and axes number formats
		for (int i=0;theChart.axes!=null && i<theChart.axes.length;i++) {
			Axis curAxis = theChart.axes[i];
			if (curAxis!=null) {
				if (curAxis.title!=null && curAxis.title.formulaIndex>=0) {
					curAxis.title.text=getTitleFromChartFormula(theChart.chartFormulas[curAxis.title.formulaIndex]);
				}
				// Axis formats from the file are resolved here, before any axis is picked below. A
				// format found here is not replaced by a series format.
				if (curAxis.numberFormatIndex != -1 && curAxis.numberFormatIndex < mFile.mNumberFormatCount) {
					curAxis.numberFormat=new String(mFile.mNumberFormats[curAxis.numberFormatIndex]);
				}
			}
		}
		if (theSeries !=null && theSeries.size()>0) {
			if (theChart.axes!=null && theChart.axes.length > 0) {
				//find first ValueAxis and use it for formatting - if necessary its numberFormat
				//will be set to the number format of the first series

				// Below we are using a chart-dependent notion of which axis is the value axis so that we can assign
				// a valueAxis variable to the appropriate axis.
				for (int i = 0; i < theChart.axes.length && setNumberFormatAxis == null; i++) {
					if (theChart.axes[i] instanceof ValueAxis) {
						if (theChart.chartType instanceof ScatterChart) { // We can have x values in the y axis for scatter charts
							if (theChart.axes[i].axPos != 0 && theChart.axes[i].axPos != 1) {
								continue;
							}
						}
						setNumberFormatAxis = theChart.axes[i];
					}
				}
			}
			// This must run before the series loop, because getValuesFromChartFormula reads the
			// resolved dLbls.numberFormat strings.
			extractDataLabelNumberFormatting(theChart);
			for (int i=0;i < theSeries.size();i++){
				curSeries= (Series) theSeries.elementAt(i);
				if (curSeries.paletteIndex != -1) {
					if (theChart.chartType.getChartType() == BaseChart.CHART_LINE) {
						// OR with 0xff000000 sets the alpha byte, so palette colours are always
						// fully opaque.
						curSeries.setProperty(14,mFile.mPalette[curSeries.paletteIndex] | 0xff000000,1);
					}
					else {
						curSeries.setProperty(5,mFile.mPalette[curSeries.paletteIndex] | 0xff000000,1);
					}
				}
				if (curSeries.valuesFormula!=null && curSeries.valuesFormula.formulaIndex>=0) {
					curSeries.values = getValuesFromChartFormula(theChart.chartFormulas[curSeries.valuesFormula.formulaIndex],curSeries, false, setNumberFormatAxis);
				}
				if (curSeries.titleFormula!=null && curSeries.titleFormula.formulaIndex>=0) {
					curSeries.seriesText = getTitleFromChartFormula(theChart.chartFormulas[curSeries.titleFormula.formulaIndex]);
				}
				if (curSeries.catFormula!=null && curSeries.catFormula.formulaIndex>=0) {

					if (theChart.chartType instanceof ScatterChart) { // We can have x values in the y axis for scatter charts
						curSeries.catData = getValuesFromChartFormula(theChart.chartFormulas[curSeries.catFormula.formulaIndex], curSeries, true, null);
					}
					else {
						curSeries.catData = getCategoryDataFromChartFormula(theChart.chartFormulas[curSeries.catFormula.formulaIndex]);
					}
				}
				if (curSeries!=null && curSeries.values != null && curSeries.values instanceof NumberLiteral) {
					// numCategories carries over between series. A series without NumberLiteral
					// values keeps the previous series' count.
					numCategories = ((NumberLiteral)curSeries.values).entries.length;	
				}
				if (curSeries.catData==null && curSeries.values!=null && curSeries.values instanceof NumberLiteral) {
					// Without category data, categories are labelled "1", "2", ... up to the
					// number of values.
					StringLiteral defaultCategories = new StringLiteral();
					for (int j=0;j<numCategories;j++) {
						String curString = Integer.toString(j+1);
						defaultCategories.strings.addElement(curString);
					}
					curSeries.catData = defaultCategories;
				}

				if (theChart.chartType.varyColors && numCategories > 0) {
					for (int j = 0; j < numCategories; j++) {
						// mPalette must hold at least 56 entries. Worked indices: j=0 gives 16,
						// j=39 gives 55, j=40 gives 40, and j=60 gives 4.
						int palIndex = j+16; // offset from the set of series colors ...
						if (palIndex > 55) { // loop if necessary
							palIndex = j%56;
						}
						// Points that already carry formatting are left as they are. Only the
						// missing ones get a style-only DataPoint.
						if (curSeries.getDataPointFormatting(j) == null) {
							DataPoint dPt = new DataPoint();
							dPt.fakeForStyle = true;
							dPt.idx = j;
							dPt.setProperty(5, mFile.mPalette[palIndex] | 0xff000000, 1);
							if (curSeries.dataPoints == null) {
								curSeries.dataPoints = new Vector<DataPoint>();
							}
							curSeries.dataPoints.addElement(dPt);
						}
					}
				}

			}		
		}
	}

	/*
	 * Extract any stored data label number formatting information at this
	 * point.
	 */
	private void extractDataLabelNumberFormatting(Chart curChart) {
		if (curChart != null) {
			if (curChart.dLbls != null) {
				if (curChart.dLbls.numberFormatIndex>-1 && curChart.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
					curChart.dLbls.numberFormat=new String(mFile.mNumberFormats[curChart.dLbls.numberFormatIndex]);
				}
				if (curChart.dLbls.dLbls != null) {
					for (int j = 0; j < curChart.dLbls.dLbls.size(); j++) {
						DataLabelProperties curProps = (DataLabelProperties)curChart.dLbls.dLbls.elementAt(j);
						if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
							curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
						}
					}
				}
			}
			if (curChart.chartType != null) {
				if (curChart.chartType.dLbls != null) {
					if (curChart.chartType.dLbls.numberFormatIndex>-1 && curChart.chartType.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
						curChart.chartType.dLbls.numberFormat=new String(mFile.mNumberFormats[curChart.chartType.dLbls.numberFormatIndex]);
					}
					if (curChart.chartType.dLbls.dLbls != null) {
						for (int j = 0; j < curChart.chartType.dLbls.dLbls.size(); j++) {
							DataLabelProperties curProps = (DataLabelProperties)curChart.chartType.dLbls.dLbls.elementAt(j);
							if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
								curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
							}
						}
					}
				}
				if (curChart.chartType.series != null) {
					for (int j = 0; j < curChart.chartType.series.size(); j++) {
						Series curSeries = (Series)curChart.chartType.series.elementAt(j);
						if (curSeries.dLbls != null) {
							if (curSeries.dLbls.numberFormatIndex>-1 && curSeries.dLbls.numberFormatIndex<mFile.mNumberFormatCount) {
								curSeries.dLbls.numberFormat=new String(mFile.mNumberFormats[curSeries.dLbls.numberFormatIndex]);
							}
							if (curSeries.dLbls.dLbls != null) {
								for (int k = 0; k < curSeries.dLbls.dLbls.size(); k++) {
									DataLabelProperties curProps = (DataLabelProperties)curSeries.dLbls.dLbls.elementAt(k);
									if (curProps.numberFormatIndex>-1 && curProps.numberFormatIndex<mFile.mNumberFormatCount) {
										curProps.numberFormat=new String(mFile.mNumberFormats[curProps.numberFormatIndex]);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets a chart title from the cell that the passed byte formula refers to.
	 */
	private String getTitleFromChartFormula(byte[] formula) {
		String s;
		Object cellData = extractCellInfoFromFormula(formula);
		// A reference that resolves to an error shows "#REF". Anything that is neither an error
		// nor a single cell gives an empty title.
		if (cellData instanceof ErrorValue) {
			s = "#REF";
		}
		else if (cellData instanceof CellRef) {
			CellRef cellRef = (CellRef)cellData;
			Cell curCell = new Cell();
			this.getCell(cellRef.sheet, cellRef.row, cellRef.col, false, curCell);
			StringBuffer strBuffer = new StringBuffer();
			// The title uses the same text the grid would display for that cell.
			CellDisplay.getGridString(this, curCell, strBuffer, -1, null, false, null);
			s = new String(strBuffer);			
		}
		else {
			s = "";
		}
		return s;
	}

	private StringLiteral getCategoryDataFromChartFormula(byte[] formula) {
		Vector stringVector = new Vector();
		StringLiteral seriesValues = new StringLiteral();
		Object cellData = extractCellInfoFromFormula(formula);
		if ((cellData instanceof CellArea) || (cellData instanceof CellRef)) {
			CellArea a;

			// A single cell yields exactly one category. A value that cannot be turned into a
			// String becomes "".
			if (cellData instanceof CellRef) {
				CellRef curCell = (CellRef)cellData;
				Object value = ValueUtilities.getValueFromCell(this, curCell.sheet, curCell.row, curCell.col);
				if (value instanceof String) {
					seriesValues.strings.addElement((String)value);
				}
				else {
					value = ValueUtilities.basicValueToString(value, -1);
					if (value instanceof String) {
						seriesValues.strings.addElement((String)value);
					}
					else {
						seriesValues.strings.addElement("");
					}
				}
				return seriesValues;
			}
			else {
				a = (CellArea)cellData;
			}
			ValueUtilities.rangeCollectStrings(this, a, stringVector, 0);
			for (int i = 0; i< stringVector.size(); i++) {
				Object curValue = stringVector.elementAt(i);
				if (curValue instanceof String ) {
					seriesValues.strings.addElement( curValue);
				}
				else {
					seriesValues.strings.addElement("");
				}
			}
		}
		else {
			// A formula that is not a cell or area gives an empty category list.
			seriesValues = new StringLiteral();
		}
		return seriesValues;
	}

	private NumberLiteral getValuesFromChartFormula(byte[] formula, Series curSeries, boolean simpleFillOnErrorOrString, Axis setNumberFormatAxis) {
		Vector valueVector = new Vector();
		boolean foundNonDouble = false;

		final int NOT_SET=-1;
		final int HORIZONTAL=0;
		final int VERTICAL=1;
		int horzOrVertical=NOT_SET;
		NumberLiteral seriesValues = new NumberLiteral();
		
		Object cellData = extractCellInfoFromFormula(formula);
		// A formula that is neither a cell nor an area yields the single value 1.0, so the series
		// never has zero entries.
		if( cellData == null ||  !((cellData instanceof CellArea) || (cellData instanceof CellRef))) {
			seriesValues = new NumberLiteral();
			seriesValues.entries = new double[1];
			seriesValues.entries[0] = 1.0;
			return seriesValues;
		}
		CellArea a;

		if (cellData instanceof CellRef) {
			CellRef curRef = (CellRef)cellData;
			a = new CellArea();
			a.startCol = curRef.col;
			a.endCol = curRef.col;
			a.startRow = curRef.row;
			a.endRow = curRef.row;
			a.startSheet = curRef.sheet;
			a.endSheet = curRef.sheet;
		}
		else {
			a = (CellArea)cellData;
		}
		ValueUtilities.rangeCollectNumbers(this, a, valueVector, 0);
		seriesValues.entries = new double[valueVector.size()];
		seriesValues.entryNumberFormats=new String[seriesValues.entries.length];
		// Orientation is set only when the area is one row or one column on one sheet and yields
		// one value per cell. For example, B2:B5 gives 4 values, and endRow-startRow = 3 = 4-1, so
		// it is VERTICAL. Otherwise no per-entry formats are filled.
		if ((valueVector.size()>0) && (a.endCol-a.startCol == valueVector.size()-1) 
				&& (a.startRow == a.endRow) && (a.startSheet == a.endSheet)) {
			horzOrVertical=HORIZONTAL;
		}
		else if ((valueVector.size()>0) && (a.endRow-a.startRow == valueVector.size()-1)
				&& (a.startCol == a.endCol) && (a.startSheet == a.endSheet)) {
			horzOrVertical=VERTICAL;
		}
		if (horzOrVertical!=NOT_SET) { //check for number formats here
			Cell curCell = new Cell();
			int startPos=0;
			int endPos=0;
			if (horzOrVertical==HORIZONTAL) {
				startPos = a.startCol; 
				endPos = a.endCol;
			}
			else if (horzOrVertical==VERTICAL) {
				startPos = a.startRow; 
				endPos = a.endRow;
			}
			// Format precedence for each entry: the series data-label format, then the per-point
			// label format, and only then the cell's own format. The cell format is skipped when
			// it is "general", in any case.
			for (int j = startPos; j <= endPos; j++) {
				if (curSeries.dLbls != null) {
					if (curSeries.dLbls.sourceLinked==false && curSeries.dLbls.numberFormat != null) {
						seriesValues.entryNumberFormats[j-startPos] = curSeries.dLbls.numberFormat;
					}
					DataLabelProperties curLabel = curSeries.dLbls.getDataLabelPropsForIndex(j-startPos);
					if (curLabel != null && curLabel instanceof DataLabels == false && curLabel.sourceLinked==false && curLabel.numberFormat != null) {
						seriesValues.entryNumberFormats[j-startPos] = curLabel.numberFormat;
					}
					if (seriesValues.entryNumberFormats[j-startPos]!=null) {
						continue;
					}
				}
				if (horzOrVertical==HORIZONTAL) {
					this.getCell(a.startSheet, a.startRow, j,false,curCell);
				}
				else if (horzOrVertical==VERTICAL) {
					this.getCell(a.startSheet, j, a.startCol,false,curCell);
				}
				if (curCell.formatIndex > -1 && curCell.formatIndex < mFile.mCellFormats.length) {
					String strFormat=new String(getNumberFormat(mFile.mCellFormats[curCell.formatIndex].numberFormatIndex));
					if (!strFormat.toLowerCase().equals("general")) {
						seriesValues.entryNumberFormats[j-startPos] = strFormat;
					}
				}
			}
		}
		for (int i = 0; i < valueVector.size(); i++) {
			Object curValue = valueVector.elementAt(i);
			if (curValue instanceof DoubleValue ) {
				seriesValues.entries[i] = ((DoubleValue)curValue).mValue;
			}
			else {
				seriesValues.entries[i] = 0.0;
				foundNonDouble = true;
			}
		}
		// For scatter X data, any non-numeric cell replaces the whole series with 0, 1, 2, ...
		// rather than only the bad entries.
		if (simpleFillOnErrorOrString && foundNonDouble == true) {
			for (int i = 0; i < seriesValues.entries.length; i++) {
				seriesValues.entries[i] = ((double)i);
			}
		}
		// An area with no collected values also falls back to the single value 1.0.
		// entryNumberFormats stays empty in that case, so the axis below is not given a format.
		if (seriesValues.entries.length < 1) {
			seriesValues.entries = new double[1];
			seriesValues.entries[0] = 1.0;
		}
		// The axis takes the first entry's format only if it has none yet, so the earliest series
		// that supplies one decides it. That first entry may be null.
		if (setNumberFormatAxis != null && setNumberFormatAxis.numberFormat == null &&
				seriesValues.entryNumberFormats.length > 0) {
			setNumberFormatAxis.numberFormat = seriesValues.entryNumberFormats[0];
		}
		return seriesValues;
	}

    /**
     * Extract cell information (ref or area) from a formula byte array.
     * This may be used for getting information from binary chart formulas. At this time,
     * we expect all these to be of the ref or area type.
     *
     * @formula		: the formula to extract cell information from
     * @return 		: CellRef or CellArea object.
     */
    private Object extractCellInfoFromFormula(byte[] formula) {

        int offset = 0;
        Object cellInfo = null;
        CellRef cellRef = null;

        try {
            // Tokens are read in order, and each ref or area overwrites cellInfo, so the last one
            // wins. An unknown token returns null at once, and an empty array returns null. A
            // formula cut off partway through a token throws, is caught below, and returns
            // whatever cellInfo held by then.
            while (offset < formula.length) {
                // Check the item. Remember its signed.
                int unsignedByte = formula[offset++] & 0xFF;

                // See if theres or'ed in high bit or not so we know
                // how to mask off the base parse token.
                if ((unsignedByte & 0x40) > 0) {
                    // If bit 0x40 is set, bit 0x20 is forced on before masking with 0x3f, so both
                    // token variants collapse to one base code. Example: 0x5A becomes 0x7A, and
                    // 0x7A & 0x3f = 0x3A = 58, the same base code that 0x3A itself gives.
                    unsignedByte = unsignedByte | 0x20;
                }

                // Examine the base parse token. Then get it if we found one we know.
                exec_parse:
                {
                    switch (unsignedByte & 0x3f) {
                        case 58:
                            // REF STUFF
                            int sheetNum = (formula[offset++] << 8) & 0xFF00;
                            sheetNum |= formula[offset++] & 0xFF;
                            int firstSheet = getFirstExternSheet(sheetNum);
                            int lastSheet = getLastExternSheet(sheetNum);

                            // chart formula got linked to multiple sheets
                            if (firstSheet == lastSheet) {
                                cellRef = ValueUtilities.getCellRef();
                                cellRef.sheet = firstSheet;
                                // An extern sheet that cannot be resolved (-1) makes the whole
                                // formula yield null.
                                if (cellRef.sheet == -1) {
                                    return null;
                                }

                                // After the 2-byte sheet index, a ref holds 1 flag byte and then
                                // row and column as 4-byte big-endian ints, 9 bytes in all. An
                                // area holds two such groups, 18 bytes after its sheet index.
                                cellRef.flags = formula[offset++] & 0xff;
                                cellRef.row = (formula[offset++] << 24) & 0xFF000000;
                                cellRef.row |= (formula[offset++] << 16) & 0x00FF0000;
                                cellRef.row |= (formula[offset++] << 8) & 0x0000FF00;
                                cellRef.row |= formula[offset++] & 0xFF;
                                cellRef.col = (formula[offset++] << 24) & 0xFF000000;
                                cellRef.col |= (formula[offset++] << 16) & 0x00FF0000;
                                cellRef.col |= (formula[offset++] << 8) & 0x0000FF00;
                                cellRef.col |= formula[offset++] & 0xFF;

                            }
                            // 3d charts not yet supported
                            else {
                                Debug.debug_assert(false, "3D chart formula spans multiple sheets!");
                            }

                            cellInfo = cellRef;
                            // If either row/cell relative flag is set, it won't match the
                            // CellRef that may be in the row/column. For now, assert this case
                            // in debug.
                            if (cellRef.colRelative() || cellRef.rowRelative()) {
                                Debug.debug_assert(false, "Oh No! handle relative row/col references in extractCellInfoFromFormula - cellRef");
                            }
                            break exec_parse;

                        case 59:
                            // AREA STUFF
                            CellArea cellArea = ValueUtilities.getCellArea();
                            sheetNum = (formula[offset++] << 8) & 0xFF00;
                            sheetNum |= formula[offset++] & 0xFF;
                            cellArea.startSheet = getFirstExternSheet(sheetNum);
                            cellArea.endSheet = getLastExternSheet(sheetNum);

                            if ((cellArea.startSheet == -1)
                                    || (cellArea.endSheet == -1)) {
                                return null;
                            }
                            cellArea.startFlags = formula[offset++] & 0xff;
                            cellArea.startRow = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.startRow |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.startRow |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.startRow |= formula[offset++] & 0xFF;
                            cellArea.startCol = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.startCol |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.startCol |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.startCol |= formula[offset++] & 0xFF;
                            cellArea.endFlags = formula[offset++] & 0xff;
                            cellArea.endRow = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.endRow |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.endRow |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.endRow |= formula[offset++] & 0xFF;
                            cellArea.endCol = (formula[offset++] << 24) & 0xFF000000;
                            cellArea.endCol |= (formula[offset++] << 16) & 0x00FF0000;
                            cellArea.endCol |= (formula[offset++] << 8) & 0x0000FF00;
                            cellArea.endCol |= formula[offset++] & 0xFF;
                            cellInfo = cellArea;
                            if (cellArea.startRowRelative() || cellArea.endRowRelative()
                                    || cellArea.startColRelative() || cellArea.endColRelative()) {
                                Debug.debug_assert(false, "Oh No! handle relative row/col references in extractCellInfoFromFormula - cellarea");
                            }
                            break exec_parse;

                        // Tokens 60 and 61 yield ErrorValue.ERROR_REF, so callers must accept an
                        // ErrorValue as well as a CellRef, a CellArea or null.
                        case 60:
                        case 61:
                            return ErrorValue.ERROR_REF;

                        default:
                            return null;
                    }
                }
            }
        } catch (Throwable ignore) {
            // Just in case. Won't bother user if something goes wrong
            // with extraction of a link from a chart formula. Just won't
            // be able to tell user what its linked to.
            Debug.debug_assert(false, "Exception thrown during binary chart formula loading");
        }
        return cellInfo;
    }

    /**
     * Get a list of ChartFonts Usage information for a sheet.
     */
    @Override
    public synchronized Vector getChartFonts(int sheetIndex) {
        return mFile.mSheets[sheetIndex].chartFonts;
    }

    /**
     * Get the token array for a name
     */
    public synchronized byte[] getNameFormula(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].formula;
    }

    /**
     * Copies the externsheet record, and the supporting book
     * for a given externsheet index.
     */
    @Override
    public synchronized void getExternSheet(int externSheetIndex,
                                            ExternSheet externSheet, SupportingBook supportingBook) {
        mFile.mExternSheets[externSheetIndex].copy(externSheet);
        // externSheet is filled first because its supbookIndex selects which supporting book to
        // copy.
        mFile.mSupportingBooks[externSheet.supbookIndex].copy(supportingBook);
    }

    /**
     * find a sheet index given its name, and supporting book
     * this is used to get the sheet indexes straight out of external references
     *
     * @param name	the name of the sheet to find
     * @param supbookIndex the supporting book index, or -1 for the local book
     * @return the sheet index, or -1 if none exists
     */
    @Override
    public synchronized int findSheetByName(String name, int supbookIndex) {

        int result = -1;
        // This lookup may append a self-referential supporting book as a side effect, even when
        // searching an external book.
        int ownerBook = getSelfReferentialSupportingBookIndex();
        if ((supbookIndex == -1) || (supbookIndex == ownerBook)) {
            int sheetCnt = mFile.mSheets.length;
            for (int ecount = 0; ecount < sheetCnt; ecount++) {
                if (mFile.mSheets[ecount].sheetName.equalsIgnoreCase(name)) {
                    result = ecount;
                    break;
                }
            }
        } else {
            // Any exception while reading the sheet list leaves result at -1.
            try {
                int sheetCnt = mFile.mSupportingBooks[supbookIndex].sheetCount;
                String sheetNames[] = mFile.mSupportingBooks[supbookIndex].sheetNames;
                for (int ecount = 0; ecount < sheetCnt; ecount++) {
                    if (sheetNames[ecount].equalsIgnoreCase(name)) {
                        result = ecount;
                        break;
                    }
                }

            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * get the externsheet index for a sheet range in the local book,
     * adding a new externsheet if none matches
     */
    public synchronized int getExternSheetIndex(int firstTab, int lastTab) {
        return getExternSheetIndex(firstTab, lastTab, -1);
    }

    /**
     * get the externsheet index for a sheet range in a supporting book,
     * adding a new externsheet if none matches
     */
    @Override
    public synchronized int getExternSheetIndex(int firstTab, int lastTab, int supBookIndex) {
        // get the selfreferential supportingbook. add it if necessary
        if (supBookIndex == -1) {
            // -1 is mapped to the local book, which is created if the file has none.
            supBookIndex = getSelfReferentialSupportingBookIndex();
        }

        // see if this exact ref exists in the existing externsheet list
        int result = -1;
        int exCount = mFile.mExternSheetCount;
        // Only the first mExternSheetCount entries are live. An existing entry with the same first
        // tab, last tab and book is reused, so each range keeps one index.
        for (int ecount = 0; ecount < exCount; ecount++) {
            if (mFile.mExternSheets[ecount].firstTabIndex == firstTab) {
                if (mFile.mExternSheets[ecount].lastTabIndex == lastTab) {
                    if (mFile.mExternSheets[ecount].supbookIndex == supBookIndex) {
                        result = ecount;
                        break;
                    }
                }
            }
        }

        // add the new match
        if (result == -1) {
            // The new entry's index is the count taken before it is incremented.
            int newExIndex = mFile.mExternSheetCount;
            ExternSheet newExternSheet = new ExternSheet();
            newExternSheet.supbookIndex = supBookIndex;
            newExternSheet.firstTabIndex = firstTab;
            newExternSheet.lastTabIndex = lastTab;
            mFile.mExternSheets = (ExternSheet[]) Arrays.add(
                    mFile.mExternSheets, newExternSheet, true);
            mFile.mExternSheetCount++;
            result = newExIndex;
        }

        return result;
    }

    /**
     * Get the external name (extern name) string index given an extern sheet.
     *
     * @param name 	 	: contains the name to look up.
     * @param sheetIndex 	: contains the sheet index this name is scoped to.
     * @param supbookIndex	: the supporting book this name will be looked up in.
     * @return int	 	: result of search, -1 if not found, or the index to return.
     */
    @Override
    public int getExternNameIndex(String name, int sheetIndex, int supbookIndex) {

        SupportingBook s = mFile.mSupportingBooks[supbookIndex];
        int globalMatch = -1;
        // A match scoped to sheetIndex returns at once. A name with sheet index -1 is global and
        // is returned only if no scoped match exists, and the last such global match wins.
        for (int i = 0; i < s.externNameCount; i++) {
            if (s.externNames[i].equalsIgnoreCase(name)) {
                if (s.externNameSheetIndexes[i] == -1) {
                    globalMatch = i;
                } else if (s.externNameSheetIndexes[i] == sheetIndex) {
                    return i;
                }
            }
        }

        return globalMatch;
    }

    @Override
    public boolean isTranslationDataProvider() {
        return false;
    }

    /**
     * makes sure there is a self referential supporting book in the file,
     * adding one if necessary. Returns that index.
     */
    private int getSelfReferentialSupportingBookIndex() {
        int foundIndex = -1;
        for (int ecount = 0; ecount < mFile.mSupportingBookCount; ecount++) {
            if (mFile.mSupportingBooks[ecount].selfReferential) {
                foundIndex = ecount;
                break;
            }
        }
        if (foundIndex == -1) {
            foundIndex = mFile.mSupportingBookCount;
            SupportingBook sb = new SupportingBook();
            sb.selfReferential = true;
            mFile.mSupportingBooks = (SupportingBook[]) Arrays.add(
                    mFile.mSupportingBooks, sb, true);
            mFile.mSupportingBookCount++;
        }
        return foundIndex;
    }

    /**
     * returns a name from its integer index.
     */
    @Override
    public synchronized String getDefinedName(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].name;
    }

    /**
     * returns the name of the local sheet for a name, or null if no local
     * sheet or if the local sheet is unknown
     */
    @Override
    public synchronized String getDefinedNameSheet(int nameIndex) {
        // Returns null when the name has no extern sheet or its extern sheet's first tab is -1.
        return (mFile.mDefinedNames[nameIndex].externSheetIndex != -1) ?
                (mFile.mExternSheets[mFile.mDefinedNames[nameIndex].externSheetIndex].
                        firstTabIndex == -1 ? null :
                        mFile.mSheets[mFile.mExternSheets[mFile.mDefinedNames[
                                nameIndex].externSheetIndex].firstTabIndex].sheetName) :
                null;
    }

    /**
     * find a defined name given its name, and the associated local sheet
     *
     * @param name		the name of the name to find
     * @param sheetIndex  the index of the local sheet of the name
     * @return the defined name index, or -1 if none exists
     */
    @Override
    public synchronized int getDefinedNameIndex(String name, int sheetIndex) {
        // from the ones that match, find the one with the requested
        // sheet, or the one that matches, and has no locality
        int globalNameIndex = -1;
        int ncount = mFile.mDefinedNameCount;
        // This uses the same precedence as getExternNameIndex: a match on sheetIndex wins at once,
        // otherwise the last global match (extern sheet -1) is returned.
        for (int ecount = 0; ecount < ncount; ecount++) {
            if (mFile.mDefinedNames[ecount].name.equalsIgnoreCase(name)) {
                if (mFile.mDefinedNames[ecount].externSheetIndex == -1) {
                    globalNameIndex = ecount;
                } else if (mFile.mExternSheets[mFile.mDefinedNames[ecount].
                        externSheetIndex].firstTabIndex == sheetIndex) {
                    return ecount;
                }
            }
        }
        return globalNameIndex;
    }

    /**
     * a name is supported if only the types we currently understand are used
     * in the definition of this name
     */
    @Override
    public synchronized boolean isDefinedNameSupported(int nameIndex) {
        return mFile.mDefinedNames[nameIndex].supported;
    }

    @Override
    public synchronized String getWorkbookName() {
        String fname = getOpenDocumentPath();
        return FileUtils.getBasename(fname);
    }

    String getDefaultFindString() {
        return mFindState.findString;
    }

    /**
     * A find-state sheet of -1 means no search is under way.
     */
    boolean findStarted() {
        return mFindState.sheet != -1;
    }

    // allows the user to find a string within the sheets
    int find(String findString, int flags, ProgressCallback progress) {
        // Returns 0 and selects the cell on a match. On an empty string or no match it returns 4
        // and resets the find state, so findNext will not continue.
        int retVal = FIND_RESULT_NOT_FOUND;

        if (findString.length() > 0 && internalFind(findString, flags, progress)) {
            selectFoundCell();
            retVal = FIND_RESULT_FOUND_WORD;
        } else {
            mFindState.reset();
        }

        return retVal;
    }

    // moves cursor to the next cell, which contains the string
    int findNext(ProgressCallback progress) {
        // Returns 1 and shows message 18 when no find is under way or no further match exists, and
        // the find state is reset in that case.
        int retVal = FIND_RESULT_FINISHED;

        if (findStarted() && internalFind(mFindState.findString, mFindState.flags, progress)) {
            selectFoundCell();
            retVal = FIND_RESULT_FOUND_WORD;
        } else {
            mFindState.reset();
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_FIND_FAILED);
        }

        return retVal;
    }

    public int replace(String findString, String replaceString, int flags,
                       ProgressCallback progress) {
        // result starts at 1, so a null or empty find string ends the linked change normally
        // rather than canceling it.
        int result = 1;
        // Every path below must close this linked change with cancelLinkedChange or
        // endLinkedChange.
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);

        if ((findString == null) || (findString.length() == 0)) {
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_FIND_FAILED);
        } else if (replaceString != null) {
            result = internalReplace(findString, replaceString, flags, progress);

            // if we found a string to replace then we do the replace,
            // then mark the selection
            if (result == 0) {
                selectFoundCell();
            }
        }

        // Results 2 (too long) and 3 (parse failure) discard the recorded change.
        if ((result == 3) ||
                (result == 2)) {
            cancelLinkedChange();
        } else {
            endLinkedChange();
        }

        return result;
    }

    public int replaceAll(String findString, String replaceString, int flags,
                          ProgressCallback progress) {
        int result = -1;
        startLinkedChange(DataChangeMessage.CHANGE_TYPE_GENERAL);
        // Both remembered cells are reset for this run, and internalReplace reads a row and column
        // of -1 as not yet recorded.
        mFirstEqualCellInReplaceAll = new Cell();
        mFirstEqualButNotReplacedCell = new Cell();
        mReplacesInReplaceAll = 0;

        if ((findString != null) && (findString.length() > 0)) {
            if (replaceString != null) {
                mInReplaceAll = true;
                // result starts at -1, so the loop runs at least once. A result of 0 means another
                // match was found, so the loop goes round again.
                while ((result != 1) &&
                        (result != 2) &&
                        (result != 3) &&
                        (result != 4)) {
                    result = internalReplace(findString, replaceString, flags, progress);
                }
                mInReplaceAll = false;
            }
        }

        // A result of 2 becomes 0 and 3 becomes a fixed negative code. Anything else gives the
        // replacement count if endLinkedChange succeeds, otherwise 0.
        if (result == 2) {
            cancelLinkedChange();
            result = 0;
        } else if (result == 3) {
            cancelLinkedChange();
            result = -1168197103;
        } else {
            result = endLinkedChange() ? mReplacesInReplaceAll : 0;
        }
        return result;
    }

    /**
     * Replaces every occurrence in the active cell, then searches for the next match only when
     * progress is non-null. Flags: 2 formulas, 0x20 case sensitive, 0x10 whole cell, and 1 limits
     * internalFind to one sheet. Returns 0 when another match was found, and 1 when this call
     * replaced something or replaceAll came back to a remembered cell. Returns 2 when the text is
     * too long or not committed, 3 when it does not parse, and 4 when nothing was replaced or
     * found. With a null callback, replaceAll stops after one call.
     */
    private int internalReplace(String findString, String replaceString, int flags,
                                ProgressCallback progress) {
        int currSheet = mFile.getActiveSheet();
        Cell curCell = new Cell();
        StringBuffer cellString = new StringBuffer();
        String cellStringStr = null;
        String cellStringCompare = null;
        String findStringCompare = null;
        boolean found = false;
        boolean replaced = false;

        // search option flags
        boolean formulas = (flags & FIND_FLAG_SEARCH_FORMULAS) != 0;
        boolean caseSensitive = (flags & FIND_FLAG_CASE_SENSITIVE) != 0;
        boolean wholeWords = (flags & FIND_FLAG_ENTIRE_CELL) != 0;

        Debug.debug_assert(formulas, "Not replacing in 'Formulas'. Comments and Values should not be replaceable");

        // get current cell contents
        getActiveCell(curCell);
        CellDisplay.getEntryFieldString(this, curCell, cellString);

        // if we have a string to find, and there is room for it in the cell
        if ((cellString != null) &&
                (cellString.length() >= findString.length())) {
            cellStringStr = cellString.toString();

            // case insensitive search compares upper case copies
            if (caseSensitive) {
                findStringCompare = findString;
                cellStringCompare = cellStringStr;
            } else {
                cellStringCompare = cellStringStr.toUpperCase();
                findStringCompare = findString.toUpperCase();
            }

            int index = cellStringCompare.indexOf(findStringCompare);
            if (index != -1) {
                // for an entire cell match the whole contents have to be checked
                if (wholeWords) {
                    found = confirmEntireCellMatch(findString, cellStringCompare, index, formulas, curCell);
                } else {
                    found = true;
                }
            }

        }

        // catch the infinite replace problem in replace all
        if (found) {
            // During replaceAll the first matching cell is remembered, and meeting it again
            // returns 1, which ends the replaceAll loop. Without this, replacing "a" with "aa"
            // would keep matching the same cell forever. A row and column of -1 mean no cell is
            // recorded yet.
            if (mInReplaceAll) {
                // this is the first time in here, so we store this location
                // and if we pass it again we will be all set
                if ((mFirstEqualCellInReplaceAll.row == -1) &&
                        (mFirstEqualCellInReplaceAll.column == -1)) {
                    mFirstEqualCellInReplaceAll.row = curCell.row;
                    mFirstEqualCellInReplaceAll.column = curCell.column;
                    mFirstEqualCellInReplaceAll.sheet = curCell.sheet;
                } else if ((mFirstEqualCellInReplaceAll.row == curCell.row) &&
                        (mFirstEqualCellInReplaceAll.column == curCell.column) &&
                        (mFirstEqualCellInReplaceAll.sheet == curCell.sheet)) {
                    // we've reached the first equal cell again, so
                    // stop the replace all
                    return FIND_RESULT_FINISHED;
                } else if ((mFirstEqualButNotReplacedCell.row == curCell.row) &&
                        (mFirstEqualButNotReplacedCell.column == curCell.column) &&
                        (mFirstEqualButNotReplacedCell.sheet == curCell.sheet)) {
                    // we cannot continue, the only choice is to return so
                    // we do not lock up
                    return FIND_RESULT_FINISHED;
                }
            }

            // one or more match(es), so replace them all
            int currIndex = 0;
            IntVector matchIndexes = new IntVector();

            // get all match indexes
            boolean doneChecking = false;
            int tempIndex = currIndex;
            while (doneChecking == false) {
                // Matches never overlap, because after a hit the search resumes past its end. For
                // example, "aaaa" with "aa" gives indexes 0 and 2, not 0, 1 and 2.
                tempIndex = cellStringCompare.indexOf(findStringCompare, tempIndex);
                if (tempIndex == -1) {
                    doneChecking = true;
                } else {
                    matchIndexes.addElement(tempIndex);
                    tempIndex = tempIndex + findStringCompare.length();
                }
            }

            // for each found string, replace (use the string for the computation)
            for (int scount = (matchIndexes.size() - 1); scount >= 0; scount--) {
                // replace that string
                int curMatchIndex = matchIndexes.elementAt(scount);
                // Matches are spliced from the last back to the first, so the indexes of earlier
                // matches still point at unchanged text. Example: "a-b-a" with find "a" and
                // replace "xyz" gives "a-b-xyz" at index 4 first, then "xyz-b-xyz" at index 0.
                String wordUpToReplace = "";
                String wordAfterReplace = "";
                if (curMatchIndex != 0) {
                    wordUpToReplace = cellStringStr.substring(0, curMatchIndex);
                }

                if ((curMatchIndex + findStringCompare.length()) != cellStringStr.length()) {
                    wordAfterReplace = cellStringStr.substring(
                            (curMatchIndex + findStringCompare.length()), (cellStringStr.length()));
                }

                cellStringStr = wordUpToReplace + replaceString + wordAfterReplace;
            }

            if (matchIndexes.size() > 0) {
                // try to lay the new cell
                CellRef parseAnchor = new CellRef();
                CellParseResult parseResult = new CellParseResult();
                // cellContents is what gets committed below. The length test allows at most 32766
                // characters, and because it comes first in the &&, the commit is skipped entirely
                // when the text is too long. A too-long or uncommitted result returns 2, which
                // cancels the linked change.
                StringBuffer cellContents = new StringBuffer(cellStringStr);

                parseAnchor.sheet = curCell.sheet;
                parseAnchor.row = curCell.row;
                parseAnchor.col = curCell.column;
                parseAnchor.flags = 0;
                if (CellParser.parseCell(this, cellContents, parseAnchor, parseResult) == false) {
                    // During replaceAll the first cell whose new text will not parse is
                    // remembered, so a later visit to it returns 1 above. Returning 3 makes
                    // replace and replaceAll cancel the whole linked change.
                    if (mInReplaceAll) {
                        if (mFirstEqualButNotReplacedCell.row == -1) {
                            mFirstEqualButNotReplacedCell.row = curCell.row;
                            mFirstEqualButNotReplacedCell.column = curCell.column;
                            mFirstEqualButNotReplacedCell.sheet = curCell.sheet;
                        }
                    }
                    return FIND_RESULT_INVALID_FORMULA;
                }

                // make sure we can fit the result
                // (replacing matches could have expanded the size of the
                // cell past 32766 characters, so check before replacing)
                if ((cellStringStr.length() < 32767) &&
                        prvCommitCellEntryField(curCell, cellContents)) {
                    replaced = true;

                    if (mInReplaceAll) {
                        mReplacesInReplaceAll++;
                    }

                    // track the replace for undo/redo unless the current
                    // linked change type is 3
                    if (mCurrChangeType != DataChangeMessage.CHANGE_TYPE_UNDO_REDO) {
                        CellRange cr = new CellRange();
                        cr.rowAnchor = curCell.row;
                        cr.columnAnchor = curCell.column;
                        cr.rowExtension = 0;
                        cr.columnExtension = 0;
                        mChangeHandler.trackReplaceChange(currSheet, flags, cr,
                                findString, replaceString);
                    }
                } else {
                    // the change doesn't fit, stop here
                    return 2;
                }
            }
        }

        // with a progress callback, look for the next matching cell
        return (progress != null && internalFind(findString, flags, progress)) ? FIND_RESULT_FOUND_WORD : (replaced ? FIND_RESULT_FINISHED : FIND_RESULT_NOT_FOUND);
    }

    /**
     * @return true if a match was found
     */
    boolean internalFind(String findString, int flags, ProgressCallback progress) {
        boolean found = false;
        // Flag bit 1 restricts the search to one sheet; otherwise every sheet is a candidate.
        int numberOfSheets = (flags & FIND_FLAG_SEARCH_SHEET_ONLY) != 0 ? 1 : mFile.mSheets.length;

        // An empty string returns false without touching the find state.
        if (findString.length() == 0) {
            found = false;
        } else {
            // search one extra sheet when the find state was not set up afresh
            if (!prepareFindState(findString, flags)) {
                numberOfSheets += 1;
            }

            // need to loop over all sheets if find() is used
            boolean done = false;
            while (!done && numberOfSheets > 0) {
                // only search supported sheets
                if (isSupportedSheet(mFindState.sheet)) {
                    // however, if we've advanced around to our original search start,
                    // then we need to search until that bound
                    if (!mFindState.loopedAround()) {
                        found = findWithinSheet(false, progress);
                    }

                    if (!found) {
                        found = findWithinSheet(true, progress);
                    }
                }

                // If we're here and haven't found anything, then we need to move on to
                // the next sheet.
                if (!found) {
                    // Each sheet without a match counts down numberOfSheets, so the loop ends with
                    // found false after that many advances.
                    mFindState.advanceToNextSheet(mFile);
                    numberOfSheets--;
                } else {
                    done = true;
                }
            }
        }

        return found;
    }

    /** Formula chain updates in one change above which the calc chain may be regenerated. */
    private static final int CHANGE_FULL_RECALC_THRESHOLD = 10;

    /** Calc chain size above which many formula updates cause the calc chain to be regenerated. */
    private static final int FORMULA_FULL_RECALC_THRESHOLD = 1000;

    /**
     * Restarts the find only when the text, flags or focused sheet changed, or when the selection
     * anchor is no longer on the iterator's current cell. It returns true when it restarted, so
     * repeated "find next" calls continue from the last match.
     */
    private boolean prepareFindState(String findString, int flags) {
        int focusedSheet = mFile.getActiveSheet();
        CellRange focusSelection = mFile.mSheets[focusedSheet].selection;

        int sheetRange;
        boolean prepared = false;
        if (!findString.equals(mFindState.findString) ||
            flags != mFindState.flags ||
            focusedSheet != mFindState.sheet ||
            !focusSelection.isAnchor(mFindState.cellIter.currentCell.row, mFindState.cellIter.currentCell.column)) {
            // Reset the find.
            prepared = true;

            // With flag bit 1 clear the search covers the whole book. This collapses the sheet's
            // own selection object, not a copy, before it is saved into the find state.
            if ((flags & FIND_FLAG_SEARCH_SHEET_ONLY) == 0) {
                // Search the whole book: collapse the selection to its anchor cell.
                focusSelection.rowExtension = 0;
                focusSelection.columnExtension = 0;
                sheetRange = -1;
            } else
                sheetRange = focusedSheet;

            mFindState.findString = findString;
            mFindState.flags = flags;
            mFindState.selection.copy(focusSelection);

            mFindState.startCell.sheet = focusedSheet;
            mFindState.startCell.row = focusSelection.rowAnchor;

            mFindState.startCell.col = focusSelection.columnAnchor;
            // The sheet is set to -1 so advanceToNextSheet starts over from the start cell.
            mFindState.sheet = -1;
            mFindState.totalCellCount = getTotalFindCellCount(sheetRange, focusSelection);
            mFindState.advanceToNextSheet(mFile);
        }
        return prepared;
    }

    private boolean findWithinSheet(boolean loopAround, ProgressCallback callback) {
        boolean foundAtThisSheetLevel = false;

        String findString = mFindState.findString;
        int flags = mFindState.flags;
        int findLen = findString.length();
        Cell currCell = mFindState.cellIter.currentCell;

        int startRow = mFindState.getStartRowInSheet();
        int startCol = mFindState.getStartColInSheet();
        int cellIndex = 0;
        // Only one source is searched: formulas, then values, then comments. With none of these
        // flags set, every cell is skipped.
        boolean checkFormulas = (flags & FIND_FLAG_SEARCH_FORMULAS) != 0;
        boolean checkValues = (flags & FIND_FLAG_SEARCH_VALUES) != 0;
        boolean checkComments = (flags & FIND_FLAG_SEARCH_COMMENTS) != 0;
        boolean caseSensitive = (flags & FIND_FLAG_CASE_SENSITIVE) != 0;
        boolean entireCellOnly = (flags & FIND_FLAG_ENTIRE_CELL) != 0;

        // when looping around, stop at the cell where the search started
        if (loopAround && !mFindState.loopedAround())
            mFindState.loopAround(mFile);

        // use an uppercase search string for case-insensitive searches
        String fixedCaseFindStr;
        if (!caseSensitive)
            fixedCaseFindStr = findString.toUpperCase();
        else {
            fixedCaseFindStr = findString;
        }

        // for each non-empty cell in the range (optionally looping around back to the start)
        while ((checkComments ? mFile.getNextCellWithComment(mFindState.cellIter) : mFile.getNextCell(mFindState.cellIter))
               && (!loopAround || currCell.row < startRow || (currCell.row == startRow && currCell.column <= startCol))) {

            // update the progress about every 100 cells
            if (cellIndex++ >= 100) {
                if (callback != null)
                    callback.updateProgress((float) getCurrentFindCellCount() / mFindState.totalCellCount);
                cellIndex = 0;
            }

            // construct the data to search in
            mFindState.cellContents.setLength(0);
            if (checkFormulas)
                CellDisplay.getEntryFieldString(SheetToGoModel.this, currCell, mFindState.cellContents);
            else if (checkValues)
                CellDisplay.getGridString(SheetToGoModel.this, currCell, mFindState.cellContents, -1, null, false, null);
            else if (checkComments)
                mFindState.cellContents.append(getCellComment(currCell));
            else
                continue;

            // go to the next cell if the current one does not have enough characters
            int cellTextLen = mFindState.cellContents.length();
            if (cellTextLen < findLen)
                continue;

            // also go to the next cell if it has too many characters when entireCellOnly is checked
            if (entireCellOnly && (cellTextLen > findLen + 1))
                continue;

            // search on an uppercase string if case-insensitive search is specified
            String currCellContents = mFindState.cellContents.toString();
            String fixedCaseCurrCellContents;
            if (!caseSensitive)
                fixedCaseCurrCellContents = currCellContents.toUpperCase();
            else {
                fixedCaseCurrCellContents = currCellContents;
            }

            // do the search; stop at the first cell that contains the text
            int ibFound = fixedCaseCurrCellContents.indexOf(fixedCaseFindStr);
            if (ibFound != -1) {

                // any occurrence is a match unless whole cell matches are required
                boolean matchFound;
                // indexOf returns the first occurrence, so a whole-cell match must start at offset
                // 0, or at offset 1 after an apostrophe.
                if (entireCellOnly)
                    matchFound = confirmEntireCellMatch(fixedCaseFindStr, fixedCaseCurrCellContents, ibFound, checkFormulas, currCell);
                else
                    matchFound = true;

                if (mInReplaceAll && matchFound) {
                    // in replace-all mode, move the selection to the matching cell
                    CellRange newSelection = new CellRange();
                    newSelection.rowAnchor = currCell.row;
                    newSelection.columnAnchor = currCell.column;
                    newSelection.rowExtension = 0;
                    newSelection.columnExtension = 0;
                    setSelection(currCell.sheet, newSelection, SELECTION_SOURCE_MODEL_DRIVEN);
                }

                // A cell that contains the text but fails the whole-cell check still ends the
                // scan, and the method returns false.
                foundAtThisSheetLevel = matchFound;
                break;
            }
        } // for each cell in sheet

        // report the final progress
        if (callback != null)
            callback.updateProgress((float) getCurrentFindCellCount() / mFindState.totalCellCount);
        return foundAtThisSheetLevel;
    }

    /**
     * Offset e is 1 only for a formula search whose text starts with an apostrophe and whose
     * format has the forced-text bit 0x20. Example: "'ABC" matches "ABC" only with e = 1 (found at
     * 1, length 4 = 3 + 1). Otherwise the match must be at 0 with equal lengths.
     */
    private boolean confirmEntireCellMatch(String findStrUpper, String cellContentsUpper, int ibFound, boolean wasFormulaSearch, Cell cell) {
        int e;
        if (!wasFormulaSearch || cellContentsUpper.charAt(0) != '\'')
            e = 0;
        else {
            // if a formula search with data beginning with a leading apos then start matching at the 2nd character
            CellFormat format = new CellFormat();
            getCellFormat(cell.formatIndex, format);
            e = (((format.flags & CellFormat.STRING_APOSTROPHE) != 0) ? 1 : 0);
        }

        return (ibFound == e) && (cellContentsUpper.length() == findStrUpper.length() + e);
    }

    /**
     * Area up to the last data row and column. Example: lastDataRow 9 and lastDataColumn 4 give 10
     * * 5 = 50.
     */
    private int getSheetDataCellCount(int sheetIndex) {
        return (mFile.mSheets[sheetIndex].lastDataRow + 1) * (mFile.mSheets[sheetIndex].lastDataColumn + 1);
    }

    /**
     * With -1 the whole book's data areas are summed and the selection is ignored. On one sheet, a
     * single-cell selection counts that sheet's whole data area.
     */
    private int getTotalFindCellCount(int sheet, CellRange selection) { // sheet may be -1 for all sheets
        int totalCellCount = 0;
        if (sheet != -1) {
            if (selection.rowExtension == 0 && selection.columnExtension == 0)
                totalCellCount = getSheetDataCellCount(sheet);
            else
                totalCellCount = selection.width() * selection.height();
        } else {
            int bookTotalCellCount = 0;

            int sheetCount = mFile.mSheets.length;
            for (int i = 0; i < sheetCount; i++)
                bookTotalCellCount += getSheetDataCellCount(i);
            totalCellCount = bookTotalCellCount;
        }
        return totalCellCount;
    }

    /**
     * Estimates how many cells the find has passed, in the same units as totalCellCount, for the
     * progress fraction.
     */
    private int getCurrentFindCellCount() {
        int currentCount = 0;

        CellRef startCell = mFindState.startCell;
        int startSheet = startCell.sheet;

        Cell currCell = mFindState.cellIter.currentCell;
        if (currCell.sheet != startSheet) {
            // not currently on the start sheet
            int sheetIndex2, sheetCount = (currCell.sheet > startSheet ? currCell.sheet : mFile.mSheets.length);
            for (int sheetIndex = startSheet; sheetIndex < sheetCount; sheetIndex++)
                currentCount += getSheetDataCellCount(sheetIndex);
            if (sheetCount != currCell.sheet) {
                // looping back to the start sheet
                for (sheetIndex2 = 0; sheetIndex2 < currCell.sheet; sheetIndex2++)
                    currentCount += getSheetDataCellCount(sheetIndex2);
            }
            if (mFindState.loopedAround())
                // looped around, so add the entire count of the current sheet
                currentCount += getSheetDataCellCount(currCell.sheet);
            else
                // add the cell count up to the current cell
                currentCount += currCell.row * (mFile.mSheets[currCell.sheet].lastDataColumn + 1) + currCell.column;
        } else {
            // currently on the start sheet
            int firstRow, lastRow, firstColumn, lastColumn;

            if (mFindState.selection.rowExtension == 0 && mFindState.selection.columnExtension == 0) {
                firstRow = 0;
                firstColumn = 0;
                lastRow = mFile.mSheets[startSheet].lastDataRow + 1;
                lastColumn = mFile.mSheets[startSheet].lastDataColumn + 1;
            } else {
                // consider only the selected range
                firstRow = mFindState.selection.top();
                firstColumn = mFindState.selection.left();
                lastRow = firstRow + mFindState.selection.height();
                lastColumn = firstColumn + mFindState.selection.width();
            }

            // clamp the start cell to the range
            int startRow = (startCell.row < lastRow) ? startCell.row : lastRow - 1;
            int startCol = (startCell.col < lastColumn) ? startCell.col : lastColumn - 1;

            if (mFindState.loopedAround())
                currentCount = (lastRow - startRow) * (lastColumn - firstColumn) - (startCol - firstColumn) + (currCell.row - firstRow) * (lastColumn - firstColumn) + (currCell.column - firstColumn);
            else
                currentCount = (currCell.row - startRow) * (lastColumn - firstColumn) - (startCol - firstColumn) + (currCell.column - firstColumn);
        }

        // Capped so the progress fraction never exceeds 1.
        return (currentCount > mFindState.totalCellCount) ? mFindState.totalCellCount : currentCount;
    }

    private void selectFoundCell() {
        CellRange newSelection = new CellRange();
        newSelection.rowAnchor = mFindState.cellIter.currentCell.row;
        newSelection.columnAnchor = mFindState.cellIter.currentCell.column;

        // Uses the find state's sheet, not the current cell's sheet.
        setSelection(mFindState.sheet, newSelection, SELECTION_SOURCE_DATA_DRIVEN);
    }

    /**
     * Parses the entry field into cellMode and writes it. cellMode is changed in place, and new
     * formats, strings and formulas are added to the file before setCell runs.
     */
    private boolean prvCommitCellEntryField(Cell cellMode, StringBuffer fieldContents) {
        CellRef cell = new CellRef();
        CellParseResult result = new CellParseResult();

        boolean success = false;

        // Parse the field.
        cell.sheet = cellMode.sheet;
        cell.row = cellMode.row;
        cell.col = cellMode.column;
        cell.flags = 0;
        if (CellParser.parseCell(SheetToGoModel.this, fieldContents, cell, result)) {
            String fieldContentsStr = fieldContents.toString();

            // Commit the parsed formula to the document.
            cellMode.type = result.cellType;

            // For type 2 the raw field text is stored, not result.cellValue.
            if (cellMode.type == Cell.VALUE_TYPE_STRING)
                cellMode.value = mExcelEngineThread.addString(fieldContentsStr);
            else
                cellMode.value = result.cellValue;

            if (result.formatString != null) {
                CellFormat fmt = new CellFormat();
                getCellFormat(cellMode.formatIndex, fmt);

                char[] currentFmt = getNumberFormat(fmt.numberFormatIndex);
                // The parsed number format is applied only when the cell's number format is pure
                // general, so an explicit format the user set is kept.
                if (CellDisplay.isPureGeneralFormat(currentFmt)) {
                    // If there is no specific cell format, set the new format.
                    fmt.numberFormatIndex = mFile.addNumberFormat(result.formatString);
                    cellMode.formatIndex = mFile.addCellFormat(fmt, cellMode.formatIndex);
                }
            }

            // For strings, keep the forced-text flag of the format in sync with the parse result
            if (cellMode.type == Cell.VALUE_TYPE_STRING) {
                boolean updatedCellFormat = false;

                CellFormat fmt = new CellFormat();
                getCellFormat(cellMode.formatIndex, fmt);
                boolean oldForceLeftAlignedStrings = ((fmt.flags & CellFormat.STRING_APOSTROPHE) != 0);
                if (result.isForcedText != oldForceLeftAlignedStrings) {
                    if (result.isForcedText)
                        fmt.flags |= CellFormat.STRING_APOSTROPHE;
                    else
                        fmt.flags &= ~CellFormat.STRING_APOSTROPHE;
                    updatedCellFormat = true;
                }

                // turn on wrapping if the text contains line breaks and the format doesn't wrap yet
                if ((fmt.flags & CellFormat.WRAP_TEXT) == 0 && containsReturn(fieldContentsStr)) {
                    fmt.flags |= CellFormat.WRAP_TEXT;
                    updatedCellFormat = true;
                }

                // if either of the above modified the cell format then assign a new format based on the old format with the above changes
                if (updatedCellFormat)
                    cellMode.formatIndex = mFile.addCellFormat(fmt, cellMode.formatIndex);
            }

            if (result.formulaBytes != null)
                cellMode.formulaIndex = mFile.addFormula(result.formulaBytes);
            else
                cellMode.formulaIndex = -1;

            // Set cell with new formula.
            try {
                setCell(cellMode);
                success = true;
            } catch (CircularReferenceException e) {
                // Tell the user about the circular reference.
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_CIRCULAR_REFERENCE_FOUND);
            }
        } else {
            // On a parse failure the error span is selected in the entry field and nothing is
            // written.
            mActiveCellCallback.setEntryFieldSelection(result.formulaErrorStart, result.formulaErrorEnd);
            displayInvalidFormulaError(result.formulaError);
        }

        return success;
    }

    private boolean containsReturn(String text)
    {
        return (text.indexOf('\r') != -1) || (text.indexOf('\n') != -1);
    }

    // Shows the message for a formula parse error code.
    private void displayInvalidFormulaError(int error) {
        // Message 11 is shown for any other code. Codes -2 to -7 map to 12 to 17 (10 - error); for
        // example, -4 shows 14.
        int errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_GENERAL;

        switch (error)
        {
            case -7:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_UNION_OPERATOR;
                break;
            case -6:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_TOO_MANY_PARENS;
                break;
            case -5:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_TOO_MANY_ARGS;
                break;
            case -4:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_TOO_FEW_ARGS;
                break;
            case -3:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_ARRAYS;
                break;
            case -2:
                errorMessageID = ResourceManager.MESSAGE_INVALID_FORMULA_INCOMPLETE;
                break;
            default:
                break;
        }

        mResourceManager.displayMessageLater(errorMessageID);
    }

    private void prvClear(int sheet, CellRange selection) {
        int row0 = selection.top();
        // The bottom and right edges are clamped to the sheet size. The top and left edges are
        // used as given.
        int row1 = Math.min(selection.bottom(), getRowCount(sheet) - 1);
        int col0 = selection.left();
        int col1 = Math.min(selection.right(), getColumnCount(sheet) - 1);

        Cell cell = new Cell();
        ProgressChangeMessage msg = new ProgressChangeMessage(0f);
        float prevProgress = msg.progress;
        final float UPDATE_THRESHOLD = .01f;
        // Progress is broadcast only when it has moved by at least 1 percent, and a final 1.0 is
        // always sent.
        ProgressStartMessage startMessage = new ProgressStartMessage(ProgressStartMessage.PROGRESS_TYPE_CLEAR, 250);

        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, startMessage);

        float progressIncrement = 1.0f / ((row1 - row0 + 1) * (col1 - col0 + 1));

        for (int r = row0; r <= row1; r++)
        {
            for (int c = col0; c <= col1; c++)
            {
                msg.progress += progressIncrement;
                if (msg.progress - prevProgress >= UPDATE_THRESHOLD) {
                    prevProgress = msg.progress;
                    mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                }
                getCell(sheet, r, c, false, cell);
                // Only cells not already type 1 without a formula are rewritten, so empty cells
                // add no undo entries. The cell format is left unchanged.
                if (cell.type != Cell.VALUE_TYPE_BLANK || cell.formulaIndex != -1) {
                    cell.type = Cell.VALUE_TYPE_BLANK;
                    cell.formulaIndex = -1;
                    setCell(cell);
                }
            }
        }

        msg.progress = 1.0f;
        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
    }

    private void getActiveCell(Cell cell) {
        int sheet = mFile.getActiveSheet();
        int row = mFile.mSheets[sheet].selection.rowAnchor;
        int column = mFile.mSheets[sheet].selection.columnAnchor;
        getCell(sheet, row, column, true, cell);

        // The active cell is taken from the selection anchor and then mapped to its merge anchor.
        convertToMergeAnchor(cell);
    }

    /**
     * Updates a cell of the STG model. It also records the old contents for undo
     * and updates the formula chain in the recalc engine when needed.
     *
     * This method does NOT merge the new cell format with the undo cell's
     * format. Make sure that the formats are merged beforehand if the undo,
     * reapply or repeat formatting functionality is needed.
     */
    private void setCell(Cell cell) throws CircularReferenceException {
        // Get the cell's current contents.
        mFile.getCell(cell.sheet, cell.row, cell.column, mLocalUndoCell);
        // Record the old contents for undo.
        mChangeHandler.trackUndoCellChange(mLocalUndoCell);

        // Keep the existing nextCellIndex.
        if (cell.nextCellIndex != mLocalUndoCell.nextCellIndex) {
            cell.nextCellIndex = mLocalUndoCell.nextCellIndex;
        }

        // Update the cell.
        mFile.addCell(cell);

        // If we have been recovering from an invalid state, only perform the model
        // modification and not any recalcs.
        if (mRecoverAfterOpen) {
            // While recovering, neither the calc chain nor the recalc trigger is updated.
            return;
        }

        // Once a full regeneration is pending, per-cell chain edits are skipped. The recalc
        // trigger is still counted.
        if (!mRegenerateCalcChain) {
            // Update the formula chain.
            updateFormulaChain(mLocalUndoCell, cell);
        }

        // Update the recalc trigger count and cell.
        updateRecalcTrigger(cell);
    }

    private void updateFormulaChain(Cell oldCell, Cell newCell) throws CircularReferenceException {
        if (oldCell.formulaIndex != newCell.formulaIndex) {
            // If formulas differ, then update calc engine
            if (oldCell.formulaIndex >= 0) {
                mRecalcEngineThread.removeCellFromChain(oldCell);
            }

            if (newCell.formulaIndex < 0) {
                // Not a formula so link it to a parent if necessary
                mRecalcEngineThread.linkCellToFirstParent(newCell);
            } else
            {
                // Formula so check it for circular references
                int status = mRecalcEngineThread.checkForCircularReference(newCell);
                // A circular status of 1 throws only for a single-cell change (type 2). Any other
                // change falls through to case 2 and regenerates the chain instead of inserting
                // the cell.
                switch (status) {
                    case 1:
                        // Don't allow self-referencing formulas in a single cell change
                        if (mCurrChangeType == DataChangeMessage.CHANGE_TYPE_GENERAL) {
                            throw new CircularReferenceException();
                        }
                        // Otherwise fall through and regenerate the calc chain.
                    case 2:
                        // Regenerate the calc chain.
                        mRegenerateCalcChain = true;
                        break;
                    default:
                        // Insert cell into chain for calculation
                        mRecalcEngineThread.insertCellIntoChain(newCell);
                        break;
                }
            }

            ++mCurrChangeFormulaUpdates;
        } else if (oldCell.nextCellIndex < 0 && oldCell.formulaIndex == -1) {
            // Same formula, but the cell is not on the calc chain: link it to its first parent.
            mRecalcEngineThread.linkCellToFirstParent(newCell);
            ++mCurrChangeFormulaUpdates;
        }

        // If there were many formula chain updates on a long calc chain, regenerate the chain.
        if (mCurrChangeFormulaUpdates > CHANGE_FULL_RECALC_THRESHOLD
                && mRecalcEngineThread.getCalcChainSize() > FORMULA_FULL_RECALC_THRESHOLD) {
            mRegenerateCalcChain = true;
        }
    }

    /**
     * Update the recalc trigger count and cell.
     */
    private void updateRecalcTrigger(Cell cell)
    {
        // Count cells that are off the calc chain or trigger a full recalc.
        if (cell.nextCellIndex < 0 ||
            mRecalcEngineThread.doesCellTriggerFullRecalc(cell.sheet, cell.row, cell.column)) {
            // Remember the first such cell.
            if (mRecalcCellCount == 0) {
                // Only the first triggering cell in a change is remembered. Later ones only raise
                // the count.
                mChangeRecalcCell.sheet = cell.sheet;
                mChangeRecalcCell.row = cell.row;
                mChangeRecalcCell.col = cell.column;
            }

            ++mRecalcCellCount;
        }
    }

    //
    private void setGroupRowHiddenStates(int sheetIndex, int startRowIndex, int endRowIndex, boolean hide) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int rowRangeNumRows = endRowIndex - startRowIndex + 1;
            int[] consecHideStates = new int[10];
            int nConsecHideStates = 0;

            int rowIndex = startRowIndex;
            boolean firstEntryHidden = RowFormatPlex.isRowHidden(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
            boolean curRowHidden = firstEntryHidden;
            do {
                if (nConsecHideStates >= consecHideStates.length){
                    consecHideStates = STGMemUtils.expandArray(consecHideStates);
                }
                consecHideStates[nConsecHideStates] = curRowHidden ? RowFormatPlex.getNextVisibleRow(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex + 1) - rowIndex : RowFormatPlex.getNextHiddenRow(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex + 1) - rowIndex;
                rowIndex += consecHideStates[nConsecHideStates];
                if (curRowHidden) {
                    curRowHidden = false;
                } else {
                    curRowHidden = true;
                }
                nConsecHideStates++;
            } while (rowIndex <= endRowIndex);

            // If we ran past the range, shorten the last run to end at the range.
            if (rowIndex > endRowIndex)
                consecHideStates[nConsecHideStates - 1] -= rowIndex - endRowIndex - 1;

            // Tracked before the rows change so undo sees the old runs. Any Throwable is rethrown
            // as SheetToGoException.
            mChangeHandler.trackGroupHideRowsStateChange(sheetIndex, startRowIndex, rowRangeNumRows,
                firstEntryHidden, consecHideStates, nConsecHideStates, hide, false);
            RowFormatPlex.setGroupHiddenStates(sheet, startRowIndex, rowRangeNumRows, hide);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    //
    private void setRowHeight(int sheetIndex, int rowIndex, int height, int flags) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int oldHeight = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        int oldFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
        // The old values are recorded before they are overwritten.
        mChangeHandler.trackRowHeightChange(sheetIndex, rowIndex, oldHeight, oldFlags, false);
        RowFormatPlex.setRowHeight(sheet, rowIndex, height, flags);
    }

    //
    private void setRowFormatIndex(int sheetIndex, int rowIndex, int formatIndex) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int oldFormatIndex = RowFormatPlex.getRowFormatIndex(sheet.rowFormatRanges, sheet.rowFormatData, rowIndex);
            mChangeHandler.trackRowFormatChange(sheetIndex, rowIndex, oldFormatIndex);
            RowFormatPlex.setRowFormatIndex(sheet, rowIndex, formatIndex);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    //
    private void setGroupColHiddenStates(int sheetIndex, int startColIndex, int endColIndex, boolean hide) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int colRangeNumCols = endColIndex - startColIndex + 1;
            int[] consecHideStates = new int[10];
            int[] hideStates = new int[10];
            int nConsecStates = 0;

            int colIndex = startColIndex;
            do {
                if (nConsecStates >= consecHideStates.length) {
                    consecHideStates = STGMemUtils.expandArray(consecHideStates);
                    hideStates = STGMemUtils.expandArray(hideStates);
                }
                int curHideState = ColumnFormatPlex.getColumnHideState(sheet.columnFormatRanges, sheet.columnFormatData, colIndex);
                int nextDiffHideStateColIndex = ColumnFormatPlex.findNextDifferentHideState(sheet.columnFormatRanges, sheet.columnFormatData, colIndex + 1, curHideState);
                consecHideStates[nConsecStates] = nextDiffHideStateColIndex - colIndex;
                hideStates[nConsecStates] = curHideState;
                colIndex += consecHideStates[nConsecStates];
                ++nConsecStates;
            } while (colIndex <= endColIndex); // Also stop if ran past end of range.

            // If we ran past the range, fix the last value since it takes us past the end of the range.
            if (colIndex > endColIndex)
                consecHideStates[nConsecStates - 1] -= colIndex - endColIndex - 1;

            mChangeHandler.trackGroupHideColsStateChange(sheetIndex, startColIndex, colRangeNumCols, consecHideStates,
                hideStates, nConsecStates, hide, false);
            ColumnFormatPlex.setGroupHiddenStates(sheet, startColIndex, colRangeNumCols, hide, false);
        } catch (Throwable e) {
            throw new SheetToGoException(e);
        }
    }

    //
    private void setColumnWidth(int sheetIndex, int columnIndex, int width, int flags) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int oldWidth = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        int oldFlags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, columnIndex);
        // The old values are recorded before they are overwritten.
        mChangeHandler.trackColumnWidthChange(sheetIndex, columnIndex, oldWidth, oldFlags, false);
        ColumnFormatPlex.setColumnWidth(sheet, columnIndex, width, flags);
    }

    /**
     * Sets the format index of a particular column of the specified sheet
     */
    private void setColumnFormatIndex(int sheetIndex, int columnIndex, int formatIndex) {
        try {
            Sheet sheet = mFile.mSheets[sheetIndex];
            int oldFormatIndex = ColumnFormatPlex.getColumnFormatIndex(sheet.columnFormatRanges, sheet.columnFormatData,
                    columnIndex);

            // The old index is recorded before it is overwritten.
            mChangeHandler.trackColumnFormatChange(sheetIndex, columnIndex, oldFormatIndex);
            ColumnFormatPlex.setColumnFormatIndex(sheet, columnIndex, formatIndex);
        } catch (Throwable e) {
            // Any failure, including a bad sheet index, comes out as SheetToGoException.
            throw new SheetToGoException(e);
        }
    }

    private void fitRowToContents(int sheetIndex, int row) {
        Sheet sheet = mFile.mSheets[sheetIndex];
        int lastColumn = sheet.lastColumn;
        int previousFormatIndex = -1;
        int maxFontHeight = -1;
        CellFormat[] cellFormats = mFile.mCellFormats;
        FontFormat[] fontFormats = mFile.mFontFormats;
        int currentHeight = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, row);
        int rowFlags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, row);

        // We don't want to fit if the height is hard set.
        if (isRowHeightSoft(sheetIndex, row)) {
            // Otherwise, we need to find the largest font height on the row and size
            // the row from it
            for (int col = 0; col <= lastColumn; col++) {
                if (getCell(sheetIndex, row, col, false, mLocalFitCell)) {
                    // Consecutive cells with the same format share a font, so the lookup is
                    // skipped. Only a change from the previous cell's format triggers it.
                    if (mLocalFitCell.formatIndex != previousFormatIndex) {
                        int cellFontHeight = fontFormats[cellFormats[mLocalFitCell.formatIndex].fontFormatIndex].height;

                        if (cellFontHeight > maxFontHeight) {
                            maxFontHeight = cellFontHeight;
                        }

                        previousFormatIndex = mLocalFitCell.formatIndex;
                    }
                }
            }

            // If there were cells on this row, then it has a new height, else leave height
            // alone
            if (maxFontHeight != -1) {
                // Height is 1.25 times the largest font height, so 200 becomes 250. It is never
                // below the sheet default.
                int newHeight = maxFontHeight + (maxFontHeight >> 2);
                newHeight = Math.max(newHeight, sheet.defaultRowHeight);

                // Changes of 10 or less are ignored, so refitting does not keep nudging row
                // heights.
                if (Math.abs(newHeight - currentHeight) > 10) {
                    setRowHeight(sheetIndex, row, newHeight, rowFlags);
                }
            }
        }
    }

    private void fitRowsToContents(int sheet, int top, int bottom) {
        int maxRowFitLimit = 1000;

        // Fit at most 1000 rows past top, then stop at the sheet's last row. Top 5 and bottom 3000
        // gives bottom 1005.
        if (bottom - top > maxRowFitLimit) {
            bottom = top + maxRowFitLimit;
        }

        bottom = Math.min(bottom, mFile.mSheets[sheet].lastRow);

        for (int r = top; r <= bottom; r++) {
            fitRowToContents(sheet, r);
        }
    }

    private boolean prvPaste(int sourceSheet, CellRange sourceRect, int destSheet, CellRange destRect, boolean isCut) {
        int traversal = 0;
        CellRange tile = new CellRange();
        boolean circularRefFound = false;

        ProgressChangeMessage msg = new ProgressChangeMessage(0.0F);
        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, new ProgressStartMessage(ProgressStartMessage.PROGRESS_TYPE_PASTE, 250));

        try {
            // Fraction of the progress given to pasting the tiles; the rest goes to
            // updating formula references to cut cells.
            float pasteTilePart = 1.0F;

            if (isCut && mRecalcEngineThread.getCalcChainSize() > 0) {
                pasteTilePart = (sourceRect.height() * sourceRect.width())
                        / (mRecalcEngineThread.getCalcChainSize() * 20.0F);

                // Turn the cells-to-work ratio x into the share x/(1+x). For example, a 10x10 cut
                // with a calc chain of 5 gives 100/(5*20) = 1.0, so half the progress goes to
                // tiles and half to reference updates.
                pasteTilePart /= 1.0F + pasteTilePart;
            }

            // Set up the first tile paste.
            tile.columnAnchor = destRect.left();
            tile.rowAnchor = destRect.top();
            // The first tile has the source's size, anchored at the destination's top-left.
            tile.columnExtension = sourceRect.width() - 1;
            tile.rowExtension = sourceRect.height() - 1;

            // Determine the traversal that should be used for the first tile.
            if ((sourceRect.contains(tile.bottom(), tile.left())) || (sourceRect.contains(tile.bottom(), tile.right()))) {
                traversal |= Clipboard.TRAVERSAL_TOP_BOTTOM_FLAG;
            }

            if ((sourceRect.contains(tile.top(), tile.right())) || (sourceRect.contains(tile.bottom(), tile.right()))) {
                traversal |= Clipboard.TRAVERSAL_LEFT_RIGHT_FLAG;
            }

            FormulaRefUpdater formulaRefUpdater = new FormulaRefUpdater(this);

            // Only the first tile is pasted as a cut and uses the computed traversal.
            pasteTile(sourceSheet, sourceRect, destSheet, tile, isCut, traversal, formulaRefUpdater, msg, pasteTilePart);

            if (isCut) {
                // Reference updates for a cut run after the first tile lands and before
                // replication, so the replicated tiles are plain copies of it.
                updateFormulaRefsToCutCells(formulaRefUpdater, msg, sourceSheet, sourceRect, destSheet, destRect,
                        1.0F - pasteTilePart);
            }

            // Now paste over the remaining tiles.
            int actualTotTileWidth = destRect.width();
            int actualTotTileHeight = destRect.height();

            // Paste from the same place each tile.
            if (actualTotTileWidth - tile.width() != 0) {
                // The remaining tiles repeat the first pasted tile, not the clipboard, so the
                // caller's sourceRect is overwritten here. These pastes are plain copies with
                // traversal 0 because tile and destination never overlap.
                sourceSheet = destSheet;
                sourceRect.copy(tile);
            }
            // destRect should be an exact multiple of the tile, as calculatePasteRect produces. A
            // width of 10 with a tile of 3 would paste tiles at 3, 6 and 9, running past
            // destRect.right().
            for (int p = actualTotTileWidth - tile.width(); p > 0; p -= tile.width()) {
                tile.columnAnchor += tile.width();
                pasteTile(sourceSheet, sourceRect, destSheet, tile, false, 0, formulaRefUpdater, msg, pasteTilePart);
            }

            if (actualTotTileHeight - tile.height() != 0) {
                // The vertical pass uses a tile as wide as the whole destination, so each step
                // copies a full row band of already-pasted tiles.
                tile.columnAnchor = destRect.left();
                tile.columnExtension = destRect.width() - 1;
                sourceSheet = destSheet;
                sourceRect.copy(tile);
            }
            for (int p = actualTotTileHeight - tile.height(); p > 0; p -= tile.height()) {
                tile.rowAnchor += tile.height();
                pasteTile(sourceSheet, sourceRect, destSheet, tile, false, 0, formulaRefUpdater, msg, pasteTilePart);
            }

            // Skip row fitting when whole rows were pasted, since pasteRowFormatting already
            // carried the row heights across.
            if (!((sourceRect.left() == 0) && (sourceRect.right() == SheetToGoFile.MAX_COLUMN_COUNT - 1))) {

                // Fit applied to source if cut
                if (isCut) {
                    fitRowsToContents(sourceSheet, sourceRect.top(), sourceRect.bottom());
                }

                // Fit applied to dest
                fitRowsToContents(destSheet, destRect.top(), destRect.bottom());
            }

        } catch (CircularReferenceException e) {
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_CIRCULAR_REFERENCE_FOUND);

            circularRefFound = true;
        }

        // Always ends progress at 1.0, even after a circular reference.
        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, new ProgressChangeMessage(1.0F));
        return circularRefFound;
    }

    private void pasteTile(int sourceSheet, CellRange sourceRect, int destSheet, CellRange destRect, boolean isCut,
            int traversal, FormulaRefUpdater refUpdater, ProgressChangeMessage msg, float part) {

        int left = sourceRect.left();
        int right = sourceRect.right();
        int top = sourceRect.top();
        int bottom = sourceRect.bottom();

        int rDiff = destRect.top() - top;
        int cDiff = destRect.left() - left;

        boolean isWholeRow = false;
        boolean isWholeColumn = false;

        float prevProgress = msg.progress;

        // Pasting a range onto itself on the same sheet does nothing.
        if ((left != destRect.left()) || (right != destRect.right()) || (top != destRect.top())
                || (bottom != destRect.bottom()) || (sourceSheet != destSheet)) {

            // For whole columns, walk only up to the last used row of either sheet. Using the
            // larger one also clears destination cells beyond the source's data.
            if ((top == 0) && (bottom == SheetToGoFile.MAX_ROW_COUNT - 1)) {

                isWholeColumn = true;
                bottom = Math.max(mFile.mSheets[sourceSheet].lastRow, mFile.mSheets[destSheet].lastRow);
            }

            if ((left == 0) && (right == SheetToGoFile.MAX_COLUMN_COUNT - 1)) {

                isWholeRow = true;
                right = Math.max(mFile.mSheets[sourceSheet].lastColumn, mFile.mSheets[destSheet].lastColumn);
            }

            int lastSourceRow = mFile.mSheets[sourceSheet].lastRow;
            int lastSourceColumn = mFile.mSheets[sourceSheet].lastColumn;
            int lastDestRow = mFile.mSheets[destSheet].lastRow;
            int lastDestColumn = mFile.mSheets[destSheet].lastColumn;
            int numCells = Math.abs((right - left + 1) * (bottom - top + 1));

            if (traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) {
                for (int c = left; c <= right; c++) {
                    for (int r = top; r <= bottom; r++) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        // Broadcast only after progress grows by more than 0.005, which caps each
                        // paste at about 200 updates.
                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                        }
                    }
                }
            } else if (traversal == Clipboard.TOP_RIGHT_TO_BOTTOM_LEFT) {
                for (int c = right; c >= left; c--) {
                    for (int r = top; r <= bottom; r++) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                        }
                    }
                }
            } else if (traversal == Clipboard.BOTTOM_LEFT_TO_TOP_RIGHT) {

                for (int c = left; c <= right; c++) {
                    for (int r = bottom; r >= top; r--) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                        }
                    }
                }
            } else {
                for (int c = right; c >= left; c--) { // If traversal is 0, which is default.
                    for (int r = bottom; r >= top; r--) {
                        pasteCell(sourceRect, sourceSheet, r, c, destRect, destSheet, r + rDiff, c + cDiff,
                                lastSourceRow, lastSourceColumn, lastDestRow, lastDestColumn, (isWholeRow || isWholeColumn),
                                isCut, refUpdater);
                        msg.progress += (part / numCells);

                        if ((msg.progress - prevProgress) > 0.005f) {
                            prevProgress = msg.progress;
                            mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                        }
                    }
                }
            }

            // Paste any affected column formatting.
            if (isWholeColumn) {
                // Formatting covers the full selected range, not just the used area the cell loop
                // was cut down to.
                right = sourceRect.right();

                // Formatting walks columns (or rows, below) in the same direction as the cell
                // traversal, so overlapping cut ranges are read before being reset.
                if ((traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) || (traversal == Clipboard.BOTTOM_LEFT_TO_TOP_RIGHT)) {
                    for (int c = left; c <= right; c++) {
                        pasteColumnFormatting(sourceSheet, c, destSheet, c + cDiff, isCut);
                    }
                } else {
                    for (int c = right; c >= left; c--) {
                        pasteColumnFormatting(sourceSheet, c, destSheet, c + cDiff, isCut);
                    }
                }
            }

            // Paste any affected row formatting.
            if (isWholeRow) {
                bottom = sourceRect.bottom();

                if ((traversal == Clipboard.TOP_LEFT_TO_BOTTOM_RIGHT) || (traversal == Clipboard.TOP_RIGHT_TO_BOTTOM_LEFT)) {
                    for (int r = top; r <= bottom; r++) {
                        pasteRowFormatting(sourceSheet, r, destSheet, r + rDiff, isCut);
                    }
                } else {
                    for (int r = bottom; r >= top; r--) {
                        pasteRowFormatting(sourceSheet, r, destSheet, r + rDiff, isCut);
                    }
                }
            }
        }
    }

    private void pasteCell(CellRange sourceRect, int sourceSheet, int sourceRow, int sourceColumn, CellRange destRect,
            int destSheet, int destRow, int destColumn, int maxSourceRow, int maxSourceColumn, int maxDestRow,
            int maxDestColumn, boolean wholeRowColumn, boolean cut, FormulaRefUpdater refUpdater) {

        boolean sourceExists = getPasteCell(sourceSheet, sourceRow, sourceColumn, maxSourceRow, maxSourceColumn,
                mLocalPasteSourceCell);
        boolean destExists = getPasteCell(destSheet, destRow, destColumn, maxDestRow, maxDestColumn,
                mLocalPasteTargetCell);

        // Paste if either the source or target exists or the source and target formats
        // differ.
        // If paste is whole row or whole column and both cells do not exist we don't
        // paste the cell.
        if ((sourceExists || destExists || (mLocalPasteSourceCell.formatIndex != mLocalPasteTargetCell.formatIndex))
                && (sourceExists || destExists || !wholeRowColumn)) {
            // This must run before the target's fields are overwritten, because it reads the
            // target's own hasComment to decide whether to delete an existing comment.
            transferCellComment(mLocalPasteSourceCell, mLocalPasteTargetCell.sheet, mLocalPasteTargetCell.row,
                    mLocalPasteTargetCell.column, mLocalPasteTargetCell.hasComment);

            mLocalPasteTargetCell.type = mLocalPasteSourceCell.type;
            mLocalPasteTargetCell.value = mLocalPasteSourceCell.value;
            mLocalPasteTargetCell.formatIndex = mLocalPasteSourceCell.formatIndex;
            mLocalPasteTargetCell.formulaIndex = mLocalPasteSourceCell.formulaIndex;
            mLocalPasteTargetCell.hasComment = mLocalPasteSourceCell.hasComment;
            mLocalPasteTargetCell.showPhonetic = mLocalPasteSourceCell.showPhonetic;

            if (mLocalPasteTargetCell.formulaIndex != -1) { // We are going to keep a formula
                // A copy gets its own string entry for a string-typed formula value instead of
                // sharing the source's index. A cut keeps the index.
                if ((!cut) && (mLocalPasteTargetCell.type == Cell.VALUE_TYPE_STRING)) {
                    mLocalPasteTargetCell.value = addFormulaString(-1, getString((int) mLocalPasteTargetCell.value));
                }

                if (!cut) {
                    mLocalPasteTargetCell.formulaIndex = refUpdater.updateCopiedRefs(mLocalPasteTargetCell.formulaIndex,
                            sourceSheet, destSheet, destRow, destColumn);
                } else {
                    mLocalPasteTargetCell.formulaIndex = refUpdater.updateCutRefs(mLocalPasteTargetCell.formulaIndex,
                            sourceRect, sourceSheet, sourceRow, sourceColumn, destSheet, destRow, destColumn);
                }
            }

            setCell(mLocalPasteTargetCell);

            if ((cut) && (sourceExists)) { // Exists and we need to delete the source
                // Clear the cut source only when the paste did not just overwrite it, which
                // happens when the source lies inside destRect on the same sheet.
                if ((sourceSheet != destSheet) || !destRect.contains(sourceRow, sourceColumn)) {
                    if (mLocalPasteSourceCell.hasComment) {
                        prvDeleteComment(sourceSheet, sourceRow, sourceColumn);
                    }

                    mLocalPasteSourceCell.type = Cell.VALUE_TYPE_BLANK;
                    mLocalPasteSourceCell.formatIndex = -1;
                    mLocalPasteSourceCell.formulaIndex = -1;
                    mLocalPasteSourceCell.hasComment = false;
                    mLocalPasteSourceCell.showPhonetic = false;

                    setCell(mLocalPasteSourceCell);
                }
            }
        }
    }

    private boolean getPasteCell(int sheet, int row, int column, int maxRow, int maxColumn, Cell cell) {
        boolean result;

        // If we're outside the bounds of both rows and columns feed in a dummy cell, no
        // need to hit
        // the database.
        if ((row > maxRow) && (column > maxColumn)) {
            cell.sheet = sheet;
            cell.row = row;
            cell.column = column;
            cell.type = Cell.VALUE_TYPE_BLANK;
            cell.formatIndex = SheetToGoFile.DEFAULT_COLUMN_FORMAT;
            cell.formulaIndex = -1;
            cell.hasComment = false;
            cell.showPhonetic = false;

            result = false;
        } else { // Otherwise report whether the cell or a comment for it exists
            // A cell that exists only as a comment still counts as existing for paste.
            result = (getCell(sheet, row, column, true, cell) || cell.hasComment);
        }

        return result;
    }

    private void transferCellComment(Cell sourceCell, int destSheet, int destRow, int destColumn, boolean destHasComment) {
        if (sourceCell.hasComment) {
            NoteCellRef ref = new NoteCellRef();

            if (getExistingCellComment(sourceCell.sheet, sourceCell.row, sourceCell.column, ref) != -1) {
                prvChangeComment(destSheet, destRow, destColumn, ref.stringId, ref.objectId);
            }
        } else if (destHasComment) {
            prvDeleteComment(destSheet, destRow, destColumn);
        }
    }

    private int getExistingCellComment(int sheet, int row, int column, NoteCellRef noteRef) {
        NoteCellRef[] sheetRefs = mFile.mSheets[sheet].noteCellRefs;

        noteRef.row = row;
        noteRef.col = column;

        // The search needs noteCellRefs sorted in the order noteRef itself compares by row and
        // column.
        int refSearchResult = Arrays.binarySearch(sheetRefs, noteRef, noteRef, 0, sheetRefs.length);

        if (refSearchResult >= 0) {
            noteRef.stringId = sheetRefs[refSearchResult].stringId;
            noteRef.objectId = sheetRefs[refSearchResult].objectId;
        } else {
            // Negative insertion points are reduced to -1, so callers test only for -1.
            refSearchResult = -1;
        }

        return refSearchResult;
    }

    private void pasteColumnFormatting(int sourceSheet, int sourceColumn, int destSheet, int destColumn, boolean cut) {
        Sheet sheet = mFile.mSheets[sourceSheet];
        int width = ColumnFormatPlex.getColumnWidth(sheet.columnFormatRanges, sheet.columnFormatData, sourceColumn);
        int flags = ColumnFormatPlex.getColumnFlags(sheet.columnFormatRanges, sheet.columnFormatData, sourceColumn);

        // The destination width always gets flag bit 2 set. The cut source below keeps its flags
        // minus bit 1.
        setColumnWidth(destSheet, destColumn, width, flags | 2);
        setColumnFormatIndex(destSheet, destColumn, getColumnFormatIndex(sourceSheet, sourceColumn));

        if (cut) {
            setColumnWidth(sourceSheet, sourceColumn, mFile.mSheets[sourceSheet].defaultColumnWidth,
                    flags & ~1);
            setColumnFormatIndex(sourceSheet, sourceColumn, SheetToGoFile.DEFAULT_COLUMN_FORMAT);
        }
    }

    private void pasteRowFormatting(int sourceSheet, int sourceRow, int destSheet, int destRow, boolean cut) {
        Sheet sheet = mFile.mSheets[sourceSheet];
        int height = RowFormatPlex.getRowHeight(sheet.rowFormatRanges, sheet.rowFormatData, sourceRow);
        int flags = RowFormatPlex.getRowFlags(sheet.rowFormatRanges, sheet.rowFormatData, sourceRow);

        setRowHeight(destSheet, destRow, height, flags);
        setRowFormatIndex(destSheet, destRow, getRowFormatIndex(sourceSheet, sourceRow));

        if (cut) {
            // The cut source row keeps its flags except bit 0x20, and its height goes back to the
            // sheet default.
            setRowHeight(sourceSheet, sourceRow, mFile.mSheets[sourceSheet].defaultRowHeight,
                    flags & ~0x20);
            setRowFormatIndex(sourceSheet, sourceRow, SheetToGoFile.DEFAULT_ROW_FORMAT);
        }
    }

    private boolean calculatePasteRect(Clipboard clipboard, CellRange outRange) {
        CellRange clipRect = clipboard.range;
        CellRange selection = mFile.mSheets[mFile.getActiveSheet()].selection;

        int clipWidth = clipRect.width();
        int clipHeight = clipRect.height();

        boolean pastedInBounds = true;

        // Fails when the clipboard-sized block from the selection's top-left would leave the
        // sheet. outRange is then left unchanged.
        if ((selection.left() + clipWidth > SheetToGoFile.MAX_COLUMN_COUNT)
                || (selection.top() + clipHeight > SheetToGoFile.MAX_ROW_COUNT)) {
            pastedInBounds = false;
        } else {

            int selectionWidth = selection.width();
            int selectionHeight = selection.height();

            // A cut only fills the selection when the selection has the clipboard's size.
            boolean undoCut = (clipboard.source == Clipboard.SOURCE_CUT) ? true : false;

            boolean singleTile = ((selectionWidth == clipWidth) && (selectionHeight == clipHeight)) ? true : false;

            boolean whole = true; // Check for exact multiple.

            if (!singleTile) {
                // For example, a 6x4 selection with a 3x2 clipboard divides evenly and becomes a
                // 2x2 tiling. A 5x4 selection falls back to 3x2.
                if ((selectionWidth % clipWidth != 0) || (selectionHeight % clipHeight != 0)) {
                    whole = false;
                }
            }

            if ((whole) && ((!undoCut) || (singleTile))) { // Paste target is exactly the size of the selection
                outRange.copy(selection);
            } else { // Paste target should be size of clipboard
                outRange.columnAnchor = selection.left();
                outRange.rowAnchor = selection.top();
                outRange.columnExtension = clipRect.width() - 1;
                outRange.rowExtension = clipRect.height() - 1;
            }
        }

        return pastedInBounds;
    }

    /*
    * Updates formulas, defined names and chart formulas that refer to cut cells,
    * reporting progress through msg.
    */
    private void updateFormulaRefsToCutCells(FormulaRefUpdater refUpdater, ProgressChangeMessage msg, int sourceSheet, CellRange sourceRect, int destSheet,
            CellRange destRect, float part) {
        int sheetCount = mFile.mSheets.length;
        int calcChainSize = mRecalcEngineThread.getCalcChainSize();
        float prevProgress = msg.progress;
        
        /*
        * Go through all formulas on all sheets and let the updater update
        * any that refer to the cut cells.
        */
        CellIterator formulaIterator = new CellIterator();
        for (int s = 0 ; s < sheetCount ; ++s) {
            formulaIterator.init(mFile, s, 0, 0);
            while (mFile.getNextFormulaCell(formulaIterator)) {
                // Progress advances by part / calcChainSize for each formula cell. With an empty
                // chain no progress is added, so no division by zero occurs.
                if (calcChainSize != 0) {
                    msg.progress += (part / calcChainSize);
                    // A message is broadcast only after progress has moved by more than 0.005
                    // since the last one, which keeps the number of messages down.
                    if ((msg.progress - prevProgress) > 0.005f) {
                        prevProgress = msg.progress;
                        mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, msg);
                    }
                }
                    
                int fSheet = s;
                int fRow = formulaIterator.currentCell.row;
                int fColumn = formulaIterator.currentCell.column;
                
                // Skip the cells inside the source and destination ranges
                if (((sourceSheet == fSheet) &&
                        (fRow >= sourceRect.top()) &&
                        (fRow <= sourceRect.bottom()) &&
                        (fColumn >= sourceRect.left()) &&
                        (fColumn <= sourceRect.right())) ||
                        ((destSheet == fSheet) &&
                        (fRow >= destRect.top()) &&
                        (fRow <= destRect.bottom()) &&
                        (fColumn >= destRect.left()) &&
                        (fColumn <= destRect.right()))) {
                    continue;
                }
                
                // The shared cell object is refilled for each formula cell. setCell writes it back
                // only when the updater returned a different formula index.
                getExistentCell(fSheet, fRow, fColumn, mLocalFormulaUpdateCell);
                int newFormulaIndex = refUpdater.updateRefsToCutCells(fSheet, fRow,
                        fColumn, mLocalFormulaUpdateCell.formulaIndex, sourceSheet, sourceRect, destSheet, destRect);
                if (mLocalFormulaUpdateCell.formulaIndex != newFormulaIndex) {
                    /* Fix up the formula */
                    mLocalFormulaUpdateCell.formulaIndex = newFormulaIndex;
                    setCell(mLocalFormulaUpdateCell);
                }
            }
        }
        int i = 0;
        
        // Update the defined names.
        for (i = 0 ; i < mFile.mDefinedNameCount ; i++) {
            DefinedName curName = mFile.mDefinedNames[i];
            byte[] newFormula = null;
            if (curName.formula != null)
                newFormula = refUpdater.updateSpecialFormulasAfterCut(Arrays.copy(curName.formula), sourceSheet, sourceRect, destSheet, destRect);

            if (newFormula != null){
                // Replace formula cause we made a change
                mChangeHandler.trackModifiedDefinedNameForUndo(i, curName);
                curName.formula = newFormula;
                // A changed name formula can change dependencies, so the calc chain must be
                // rebuilt.
                mRegenerateCalcChain = true;
            }
        }
        
        // Now traverse all the charts and update the formulas there
        
        for (i = 0 ; i < mFile.mSheets.length ; i++) {
            if (mFile.mSheets[i] == null || mFile.mSheets[i].charts.size() <= 0) continue;
                
            for (int j = 0 ; j < mFile.mSheets[i].charts.size() ; j++) {
                Chart curChart = ((ChartPart)(mFile.mSheets[i].charts.elementAt(j))).getChart();
                if (curChart == null) continue;
                
                if ((curChart.chartFormulas != null) && (curChart.chartFormulas.length > 0)) {
                    byte[][] chartFormulas = curChart.chartFormulas;
                    for (int k = 0 ; k < chartFormulas.length ; k++) {
                        byte[] curFormula = chartFormulas[k];
                        if (curFormula == null) continue;
                        
                        byte[] newFormula = refUpdater.updateSpecialFormulasAfterCut(Arrays.copy(curFormula), sourceSheet, sourceRect, destSheet, destRect);
                        if (newFormula != null){
                            // Replace formula cause we made a change                        
                            mChangeHandler.trackModifiedChartFormulaForUndo(i, j, k, curFormula);                        
                            chartFormulas[k] = newFormula;
                            mRegenerateCalcChain = true;
                        }
                    }                
                }
            }
        }
    }

    private boolean checkForCircularReferencesFromInsertDelete(boolean isColumn, int sheet, int pos, int delta) {
        // regenerate the calc chain first, unless we're recovering after open
        mForceRecalcAfterInsertDelete = false;
        try {
            // The chain is rebuilt only when a change requested it and the model is not recovering
            // after open.
            if (mRegenerateCalcChain && !mRecoverAfterOpen) {
                mRecalcEngineThread.generateDepChainAndWait();
                mForceRecalcAfterInsertDelete = true;
                mRegenerateCalcChain = false;
                // Returns true only after a successful rebuild, which also sets the forced-recalc
                // flag and clears the rebuild request.
                return true;
            }
        } catch (CircularReferenceException e) {
            // on a circular reference, update only the REF-modified 3D formulas
            updateFormulaRefsFromInsertDelete(new FormulaRefUpdater(this), isColumn, sheet, pos, delta, true);
        }
        return false;
    }

    private void updateFormulaRefsFromInsertDelete(FormulaRefUpdater refUpdater, boolean isColumn, int sourceSheet, int pos, int delta, boolean onlyREFmodified3dFormulas) {
        int sheetCount = mFile.mSheets.length;
        // Update cell formulas
        // don't handle progress listener since only called in conjunction with other opp that's area of concern
        CellIterator formulaIterator = new CellIterator();
        for (int s = 0 ; s < sheetCount ; ++s) {
            
            // In this mode, a sourceSheet of -1 scans every sheet; any other value scans only that
            // sheet.
            if (onlyREFmodified3dFormulas && (sourceSheet != -1) && (s != sourceSheet))
                continue;
            
            formulaIterator.init(mFile, s, 0, 0);
            while (mFile.getNextFormulaCell(formulaIterator)) {
                int fSheet = s;
                int fRow = formulaIterator.currentCell.row;
                int fColumn = formulaIterator.currentCell.column;
                
                getExistentCell(fSheet, fRow, fColumn, mLocalFormulaUpdateCell);
                int newFormulaIndex = refUpdater.updateFormulasAfterInsertDelete(
                        isColumn, fSheet, fRow, fColumn, mLocalFormulaUpdateCell.formulaIndex, sourceSheet, pos, delta, onlyREFmodified3dFormulas);
                if (mLocalFormulaUpdateCell.formulaIndex != newFormulaIndex) {
                    /* Fix up the formula */
                    mLocalFormulaUpdateCell.formulaIndex = newFormulaIndex;
                    setCell(mLocalFormulaUpdateCell);
                }
            }
        }
    }

    private void updateMergedRangesFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        CellRange[] mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
        for (int i = 0 ; i < mergedRangeCount ; i++) {
            int mergedStart = 0;
            int mergedEnd = 0;
            int boundary = 0; // this is the max size of a sheet in the dimension
                              // of change...if we change columns, this should be
                              // max column count, etc
            if (isColumn) {
                mergedStart = mergedRanges[i].columnAnchor;
                mergedEnd = mergedRanges[i].columnAnchor + mergedRanges[i].columnExtension;
                boundary = SheetToGoFile.MAX_COLUMN_COUNT;
            } else {
                mergedStart = mergedRanges[i].rowAnchor;
                mergedEnd = mergedRanges[i].rowAnchor + mergedRanges[i].rowExtension; 
                boundary = SheetToGoFile.MAX_ROW_COUNT;
            }
            if (delta > 0) {
                // if the insert position falls inside a mergedRange,
                // then increase the size of the range's extension(s)
                if ((pos > mergedStart) && (pos <= mergedEnd)) {
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension + delta;
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension + delta;
                } else if (pos <= mergedStart) {
                    // if it falls before, just increase the range anchor(s).
                    if (isColumn)
                        mergedRanges[i].columnAnchor = mergedRanges[i].columnAnchor + delta;
                    else
                        mergedRanges[i].rowAnchor = mergedRanges[i].rowAnchor + delta;
                }
                
                if (isColumn) {
                    mergedStart = mergedRanges[i].columnAnchor;
                    mergedEnd = mergedRanges[i].columnAnchor + mergedRanges[i].columnExtension;
                } else {
                    mergedStart = mergedRanges[i].rowAnchor;
                    mergedEnd = mergedRanges[i].rowAnchor + mergedRanges[i].rowExtension; 
                }
                
                // check if the range is now outside the boundary dimensions.
                // if so, get rid of it
                if (mergedStart >= boundary) {
                    deleteMergedRange(activeSheet, i);
                    // deleteMergedRange shifts later entries down and replaces the array, so index
                    // i is visited again and the cached count and array are reloaded.
                    i--;
                    mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
                    mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
                } else if (mergedEnd >= boundary) {
                    // now that it's inserted, the range's extent might go
                    // outside the bounds of the sheet dimension. if so,
                    // snap the end down to the max boundary - range-start - 1
                    if (isColumn)
                        mergedRanges[i].columnExtension = boundary - mergedStart - 1;
                    else
                        mergedRanges[i].rowExtension = boundary - mergedStart - 1;
                }
            } else if (delta < 0) {
                int delStart = pos;
                // This is the last deleted index, inclusive. For example, pos 3 with delta -2
                // deletes 3..4.
                int delEnd = pos - delta - 1;
                // A delete strictly inside the range only shrinks it. For example, with range
                // 5..10 and a delete of 7..8, the extension becomes 3, giving 5..8.
                if ((delStart > mergedStart) && (delEnd < mergedEnd)) {
                    // if the deletion was within the bounds of the range, just decrease the extension
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension + delta;
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension + delta;
                } else if ((delStart > mergedStart) && (delEnd >= mergedEnd) && (delStart <= mergedEnd)) {
                    // if delStart is inside the range, and the range's end is inside
                    // or equal to the deletion, then pull the end in to just before delStart
                    if (isColumn)
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension - (mergedEnd - delStart + 1);
                    else
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension - (mergedEnd - delStart + 1);
                } else if ((mergedStart >= delStart) && (mergedEnd > delEnd) && (delEnd >= mergedStart)) {
                    // if the start of the range is inside the deletion, then move the anchor
                    // back by the part of the deletion before the range, and reduce the
                    // extension by the part of the deletion inside the range.
                    if (isColumn){
                        // The anchor moves back only by the deleted part before the range, so it
                        // lands on delStart. For example, with range 5..10 (anchor 5, extension 5)
                        // and a delete of 3..6 (pos 3, delta -4), the anchor becomes 5 - (4 - 2) =
                        // 3 and the extension 5 - 2 = 3, giving 3..6.
                        mergedRanges[i].columnAnchor = mergedRanges[i].columnAnchor - ((delEnd - delStart) + 1 - ((delEnd - mergedStart) + 1));
                        mergedRanges[i].columnExtension = mergedRanges[i].columnExtension - ((delEnd - mergedStart) + 1);
                    } else {
                        mergedRanges[i].rowAnchor = mergedRanges[i].rowAnchor - ((delEnd - delStart) + 1 - ((delEnd - mergedStart) + 1));
                        mergedRanges[i].rowExtension = mergedRanges[i].rowExtension - ((delEnd - mergedStart) + 1);
                    }
                } else if ((delStart <= mergedStart) && (delEnd >= mergedEnd)) {
                    // get rid of the merge
                    deleteMergedRange(activeSheet, i);
                    // Same as the insert case: revisit index i and reload the count and array,
                    // which deleteMergedRange replaced.
                    i--;
                    mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
                    mergedRanges = mFile.mSheets[activeSheet].mergedRanges;
                } else if (mergedStart > delEnd)  {
                    // just fix the anchor(s)
                    if (isColumn)
                        mergedRanges[i].columnAnchor += delta;
                    else
                        mergedRanges[i].rowAnchor += delta;
                }
            }
        }
    }

    /* will remove merged range at index rangeIndex */
    private void deleteMergedRange(int activeSheet, int rangeIndex) {
        int mergedRangeCount = mFile.mSheets[activeSheet].mergedRangeCount;
        // An out-of-range index is ignored. Removing the only entry leaves a zero-length array
        // with a count of 0.
        if (rangeIndex < mergedRangeCount) {
            CellRange[] newMergedRange = new CellRange[mergedRangeCount - 1];
            if (mergedRangeCount == 1) {
                mFile.mSheets[activeSheet].mergedRanges = newMergedRange;
                mFile.mSheets[activeSheet].mergedRangeCount = 0;
            } else {
                if (rangeIndex > 0)
                    System.arraycopy(mFile.mSheets[activeSheet].mergedRanges, 0, newMergedRange,
                            0, rangeIndex);
    
                if (mergedRangeCount > (rangeIndex + 1))
                    System.arraycopy(mFile.mSheets[activeSheet].mergedRanges, rangeIndex + 1,
                            newMergedRange, rangeIndex, mergedRangeCount - rangeIndex - 1);
    
                mFile.mSheets[activeSheet].mergedRanges = newMergedRange;
                mFile.mSheets[activeSheet].mergedRangeCount = mergedRangeCount - 1;
            }
        }
    }

    private void updateFrozenDataFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        PaneInfo frozenPane = mFile.mSheets[activeSheet].paneInfo;
        boolean updatedFrozenArea = false;
        int leastVisibleFrozen = 0;
        int visibleFrozenCount = 0;
        if (isColumn) {
            leastVisibleFrozen = frozenPane.leftVisibleFrozenCol;
            visibleFrozenCount = frozenPane.visibleFrozenColCount;
        } else {
            leastVisibleFrozen = frozenPane.topVisibleFrozenRow;
            visibleFrozenCount = frozenPane.visibleFrozenRowCount;
        }
        // A delete leaves the pane alone when only one row or column is frozen. Nothing changes
        // unless the sheet is frozen with a known first frozen position.
        if (frozenPane.isFrozen && (leastVisibleFrozen != -1) && !((delta < 0) && (visibleFrozenCount <= 1))) {
            if (delta > 0) {
                if (pos < (leastVisibleFrozen + visibleFrozenCount)) {
                    // change the width of the frozen area to encompass the
                    // new values that went into the frozen area via the
                    // insertion
                    if (isColumn)
                        frozenPane.visibleFrozenColCount += delta;
                    else
                        frozenPane.visibleFrozenRowCount += delta;
                    updatedFrozenArea = true;
                }
            } else if (delta < 0) {
                // leastVisibleFrozen + visibleFrozenCount is the first unfrozen position. A delete
                // that starts before it and ends at or before it shrinks the frozen count by the
                // deleted amount.
                if ((pos < (leastVisibleFrozen + visibleFrozenCount)) && 
                        ((pos - delta) <= (leastVisibleFrozen + visibleFrozenCount))) {
                    // the deletion ends inside the frozen area:
                    // shrink it by the deleted count
                    if (isColumn)
                        frozenPane.visibleFrozenColCount += delta;
                    else
                        frozenPane.visibleFrozenRowCount += delta;
                    updatedFrozenArea = true;
                } else if ((pos < (leastVisibleFrozen + visibleFrozenCount)) && 
                        ((pos - delta) >= (leastVisibleFrozen + visibleFrozenCount))) {
                    // the deletion runs past the end of the frozen area:
                    // shrink it by the part from pos to its end
                    if (isColumn)
                        frozenPane.visibleFrozenColCount -= (visibleFrozenCount - pos);
                    else
                        frozenPane.visibleFrozenRowCount -= (visibleFrozenCount - pos);
                    updatedFrozenArea = true;
                }
            }
            
            if (updatedFrozenArea) {
                if (isColumn) {
                    // keep at least one frozen column
                    if (frozenPane.visibleFrozenColCount <= 1)
                        frozenPane.visibleFrozenColCount = 1;
                    // The first unfrozen column always sits right after the frozen ones, so it is
                    // recomputed from the new count.
                    frozenPane.leftVisibleUnfrozenCol = frozenPane.leftVisibleFrozenCol + frozenPane.visibleFrozenColCount;
                } else {
                    // keep at least one frozen row
                    if (frozenPane.visibleFrozenRowCount <= 1)
                        frozenPane.visibleFrozenRowCount = 1;
                    // The first unfrozen row is recomputed from the new count, the same way as for
                    // columns.
                    frozenPane.topVisibleUnfrozenRow = frozenPane.topVisibleFrozenRow + frozenPane.visibleFrozenRowCount;
                }
            }
        }
    }

    private void updateNoteRefsFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        NoteCellRef cellRef = new NoteCellRef();
        int noteCount = mFile.mSheets[activeSheet].noteCellRefs.length;
        for (int i = 0 ; i < noteCount ; i++) {
            cellRef = mFile.mSheets[activeSheet].noteCellRefs[i];
            int notePos = 0;
            if (isColumn)
                notePos = cellRef.col;
            else 
                notePos = cellRef.row;
                
            if (delta > 0) {
                // if the insert position falls prior to the note,
                // then shift it by the amount of the insert
                if (pos <= notePos) {
                    if (isColumn)
                        cellRef.col += delta;
                    else
                        cellRef.row += delta;
                } 
            } else if (delta < 0) {
                // pos - delta is the first position after the deleted block. For example, with pos
                // 3 and delta -2, a note at 5 moves to 3.
                if ((pos - delta) <= notePos) {
                    // just shift it over when the delete ends before the note position
                    if (isColumn)
                        cellRef.col += delta;
                    else
                        cellRef.row += delta;
                } else if ((notePos >= pos) && (notePos < (pos - delta))) {
                    // if it falls within the deleted area, get rid of the note
                    NoteCellRef[] newNoteRef = new NoteCellRef[noteCount - 1];

                    // This was the only note, so the sheet is left with an empty array and nothing
                    // remains to scan.
                    if (noteCount == 1) {
                        mFile.mSheets[activeSheet].noteCellRefs = newNoteRef;
                        return;
                    }

                    if (i > 0) System.arraycopy(mFile.mSheets[activeSheet].noteCellRefs, 0, newNoteRef, 0, i);
                    if (noteCount > (i + 1)) System.arraycopy(mFile.mSheets[activeSheet].noteCellRefs, i + 1, newNoteRef, i, noteCount - i - 1);
                    // The array has been rebuilt without entry i, so the same index is checked
                    // again against the shorter count.
                    i--;
                    noteCount--;

                    mFile.mSheets[activeSheet].noteCellRefs = newNoteRef;
                }
            }
        }        
    }

    // Defined names need to be tracked as well
    private void updateDefinedNamesFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        int i = 0;
        for (i = 0 ; i < mFile.mDefinedNameCount ; i++) {
            // Need to go through and update formulas
            DefinedName curName = mFile.mDefinedNames[i];
            
            byte[] curFormula = curName.formula;
            if (curFormula == null) continue;
            
            // The returned value is not used here and the formula array is passed without a copy,
            // so only changes the updater makes in place take effect.
            refUpdater.updateSpecialFormulasAfterInsertDelete(isColumn, activeSheet, curFormula, pos, delta);
        }
    }

    // Charts need to be tracked as well
    private void updateChartsFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        FormulaRefUpdater refUpdater = new FormulaRefUpdater(this);

        // Traverse all the charts and update the formulas there
        int i = 0;
        for (i = 0 ; i < mFile.mSheets.length ; i++) {
            if (mFile.mSheets[i] == null || mFile.mSheets[i].charts.size() <= 0) continue;
                
            for (int j = 0 ; j < mFile.mSheets[i].charts.size() ; j++) {
                Chart curChart = ((ChartPart)(mFile.mSheets[i].charts.elementAt(j))).getChart();
                if (curChart == null) continue;
                
                if ((curChart.chartFormulas != null) && (curChart.chartFormulas.length > 0)) {
                    byte[][] chartFormulas = curChart.chartFormulas;
                    for (int k = 0 ; k < chartFormulas.length ; k++) {
                        byte[] curFormula = chartFormulas[k];
                        if (curFormula == null) continue;
                        
                        // As with defined names, the result is not used; only in-place changes to
                        // curFormula remain.
                        refUpdater.updateSpecialFormulasAfterInsertDelete(isColumn, activeSheet, curFormula, pos, delta);
                    }                
                }
            }
        }
    }

    private void updateFormatPlexFromInsertDelete(boolean isColumn, int activeSheet, int pos, int delta) {
        Sheet curSheet = mFile.mSheets[activeSheet];
        IntVector formatPlex = null;
        if (isColumn)
            formatPlex = curSheet.columnFormatRanges;
        else
            formatPlex = curSheet.rowFormatRanges;
        
        if (delta > 0) {
            // get rid of entries that would be pushed out of bounds
            if (isColumn)
                ColumnFormatPlex.removeRange(curSheet, SheetToGoFile.MAX_COLUMN_COUNT - delta, SheetToGoFile.MAX_COLUMN_COUNT, false);
            else
                RowFormatPlex.removeRange(curSheet, SheetToGoFile.MAX_ROW_COUNT - delta, SheetToGoFile.MAX_ROW_COUNT, false);
            
            // Shift the positions at or after the insert point
            for (int i = formatPlex.size() - 1 ; i > 0 ; i--) {
                if (formatPlex.elementAt(i) >= pos)
                    formatPlex.setElementAt(formatPlex.elementAt(i) + delta, i);
            }
        } else if (delta < 0) {
            // Remove the deleted range
            if (isColumn)
                ColumnFormatPlex.removeRange(curSheet, pos, pos - delta - 1, true);
            else
                RowFormatPlex.removeRange(curSheet, pos, pos - delta - 1, true);
        }
    }

    /**
     * Keeps a sheet's used extent (lastColumn/lastRow) and data extent
     * (lastDataColumn/lastDataRow) in step with an insert (delta > 0) or delete (delta < 0) of
     * |delta| rows or columns at pos. A data position of -1 means the sheet holds no data in that
     * direction.
     */
    private void updateDataConstraintsFromInsertDelete(boolean isColumn,
                                                       int activeSheet,
                                                       int pos,
                                                       int delta) {
        Sheet sheet = mFile.mSheets[activeSheet];
        int lastPos;
        int lastDataPos;
        int max;

        if (isColumn) {
            lastPos = sheet.lastColumn;
            lastDataPos = sheet.lastDataColumn;
            max = SheetToGoFile.MAX_COLUMN_COUNT;
        } else {
            lastPos = sheet.lastRow;
            lastDataPos = sheet.lastDataRow;
            max = SheetToGoFile.MAX_ROW_COUNT;
        }


        if (delta > 0) {


            if (pos <= lastPos) {
                if (isColumn) {
                    sheet.lastColumn = lastPos + delta;
                } else {
                    sheet.lastRow = lastPos + delta;
                }



                // The shifted position is clamped so it never goes past the last valid index of
                // the sheet.
                if (lastPos + delta >= max) {
                    if (isColumn) {
                        sheet.lastColumn = max - 1;
                    } else {
                        sheet.lastRow = max - 1;
                    }
                }
            }


            if (pos <= lastDataPos) {
                if (isColumn) {
                    sheet.lastDataColumn = lastDataPos + delta;
                } else {
                    sheet.lastDataRow = lastDataPos + delta;
                }
            } else {

                // An insert directly after the last data position extends the data bound only when
                // formatting there would be carried into the new slots.
                if (lastDataPos != -1 && pos == lastDataPos + 1) {

                    // The columns array may be shorter than lastDataPos, so the length check must
                    // come before indexing.
                    if (isColumn && sheet.columns.length > lastDataPos &&
                            sheet.columns[lastDataPos] != null &&
                            sheet.columns[lastDataPos].hasFormatting(-1)) {

                        sheet.lastDataColumn = lastDataPos + delta;

                    } else {
                        // For rows, any column holding formatting at the last data row is enough,
                        // and the scan stops at the first one found.
                        if (!isColumn) {

                            boolean hasFormatting = false;
                            for (int i = 0;
                                 i < sheet.columns.length && !hasFormatting;
                                 i++) {
                                if (sheet.columns[i] != null &&
                                    sheet.columns[i].hasFormatting(
                                            lastDataPos) == true) {
                                    hasFormatting = true;
                                    sheet.lastDataRow = lastDataPos + delta;
                                }
                            }
                        }
                    }
                }
            }

        } else if (delta < 0) {
            int originalLastPos = lastPos;

            if (pos <= lastPos) {
                // Only the deleted slots at or before the last position shrink it. Example: pos 3,
                // delta -2, lastPos 10 gives deleteMax 4, so 2 is subtracted and lastPos becomes
                // 8. With lastPos 3, deleteMax is 3 and only 1 is subtracted.
                int deleteMax = Math.min(lastPos, pos - delta - 1);
                if (isColumn) {
                    sheet.lastColumn -= deleteMax - pos + 1;
                } else {
                    sheet.lastRow -= deleteMax - pos + 1;
                }

                if (originalLastPos > -1 && lastPos == -1) {
                    if (isColumn) {
                        sheet.lastColumn = 0;
                    } else {
                        sheet.lastRow = 0;
                    }
                }
            }

            if (pos <= lastDataPos) {
                int deleteMax = Math.min(lastDataPos, pos - delta - 1);
                if (isColumn) {
                    sheet.lastDataColumn -= deleteMax - pos + 1;
                } else {
                    sheet.lastDataRow -= deleteMax - pos + 1;
                }

                if (lastPos >= 0 && lastDataPos < 0) {
                    if (isColumn) {
                        sheet.lastDataColumn = 0;
                    } else {
                        sheet.lastDataRow = 0;
                    }
                }
            }
        }
    }

    /**
     * Writes an auto function (Locale.functionNames[functionIndex]) for the selection and reports
     * whether anything was written. A single-cell selection never succeeds. The selection object
     * is changed in place to cover the written result cells.
     */
    private boolean commitAutoFunction(int functionIndex, int sheetIndex,
                                       CellRange selection)
            throws CircularReferenceException {
        boolean succeeded = false;
        CellRange autoRange = null;
        Cell cell = new Cell();
        int selLeft = selection.left();
        int selRight = selection.right();
        int selTop = selection.top();
        int selBottom = selection.bottom();

        if (selection.rowExtension == 0 && selection.columnExtension == 0) {

            succeeded = false;
        } else if (isRangeEmpty(sheetIndex, selTop, selBottom, selLeft,
                selRight)) {
            // A range is guessed only for an empty one-row or one-column selection. An empty
            // two-dimensional selection fails.
            if (selection.rowExtension == 0 || selection.columnExtension == 0) {

                autoRange = guessAutoFunctionRange(sheetIndex, selection);
            }
            if (autoRange != null) {
                succeeded = true;
                applyAutoFunctionFormulas(sheetIndex, selection.rowAnchor,
                        selection.columnAnchor,
                        selTop, selBottom,
                        selLeft, selRight,
                        functionIndex, autoRange);
            }
        } else {
            succeeded = true;
            CellRange fillRange = new CellRange();
            // With data in the selection, results go into the last column if it is empty (or the
            // selection is one row), and into the last row if that is empty (or further down
            // otherwise).
            boolean isEmptyLastColumn =
                    isRangeEmpty(sheetIndex, selTop, selBottom,
                            selRight, selRight);
            boolean isEmptyLastRow =
                    isRangeEmpty(sheetIndex, selBottom, selBottom,
                            selLeft, selRight);

            if (isEmptyLastColumn || selection.rowExtension == 0) {
                int emptyColumn = selRight;

                // If the last column holds data, the target column is the first cell of a type
                // that isRangeEmpty counts as empty along the anchor row, stopping at the last
                // sheet column.
                if (!isEmptyLastColumn) {

                    // Walk right along the anchor row to the first empty cell
                    while (true) {
                        getCell(sheetIndex, selection.rowAnchor, emptyColumn,
                                false, cell);
                        if (cell.type == Cell.VALUE_TYPE_BLANK ||
                                emptyColumn == SheetToGoFile.MAX_COLUMN_COUNT -
                                        1) {
                            break;
                        }
                        emptyColumn++;
                    }
                }

                fillRange.rowAnchor = selection.top();
                fillRange.rowExtension = 0;
                fillRange.columnAnchor = selection.left();
                fillRange.columnExtension =
                        selection.right() - fillRange.columnAnchor;
                // When the target column is the selection's own last column, it is dropped from
                // the argument range so a result never refers to itself.
                if (fillRange.right() == emptyColumn) {
                    fillRange.columnExtension -= 1;
                }

                applyAutoFunctionFormulas(sheetIndex, selection.top(),
                        emptyColumn,
                        selTop, selBottom,
                        emptyColumn, emptyColumn,
                        functionIndex, fillRange);


                selection.columnAnchor = emptyColumn;
                selection.columnExtension = 0;
            }

            if (isEmptyLastRow ||
                    (!isEmptyLastColumn && selection.rowExtension != 0)) {
                int emptyRow = selBottom;

                // The target row is the first row at or below the selection bottom whose cells
                // between selLeft and selRight are all empty, stopping at the last sheet row.
                if (!isEmptyLastRow) {
                    boolean isEmptyRow;
                    while (true) {
                        isEmptyRow = true;
                        for (int i = selLeft; i <= selRight; i++) {
                            getCell(sheetIndex, emptyRow, i, false, cell);
                            if (cell.type != Cell.VALUE_TYPE_BLANK) {
                                isEmptyRow = false;
                                break;
                            }
                        }
                        if (isEmptyRow ||
                                emptyRow == SheetToGoFile.MAX_ROW_COUNT - 1) {
                            break;
                        }
                        emptyRow++;
                    }
                }

                fillRange.rowAnchor = selection.top();
                fillRange.rowExtension =
                        selection.bottom() - fillRange.rowAnchor;
                fillRange.columnAnchor = selection.left();
                fillRange.columnExtension = 0;

                if (fillRange.bottom() == emptyRow) {
                    fillRange.rowExtension -= 1;
                }
                int lastCol;

                // If the first pass already filled the last column, the row of results stops one
                // column short of it.
                if (isEmptyLastColumn) {
                    lastCol = selRight - 1;
                } else {
                    lastCol = selRight;
                }
                applyAutoFunctionFormulas(sheetIndex, emptyRow,
                        selection.left(), emptyRow, emptyRow,
                        selLeft, lastCol, functionIndex, fillRange);

                // Negative extensions anchor the selection at the bottom-right corner while still
                // spanning the original rectangle.
                if (isEmptyLastColumn) {
                    selection.columnAnchor = selRight;
                    selection.columnExtension = selLeft - selRight;
                    selection.rowAnchor = selBottom;
                    selection.rowExtension = selTop - selBottom;
                } else {
                    selection.rowAnchor = emptyRow;
                    selection.rowExtension = 0;
                }
            }
        }

        return succeeded;
    }

    /**
     * A range counts as empty only when every cell has type 1. The break only leaves the inner
     * loop, so later rows are still read.
     */
    private boolean isRangeEmpty(int sheet, int topRow, int bottomRow,
                                 int leftCol, int rightCol) {
        boolean isEmpty = true;
        Cell cell = new Cell();

        for (int i = topRow; i <= bottomRow; i++) {
            for (int j = leftCol; j <= rightCol; j++) {
                getCell(sheet, i, j, false, cell);
                if (cell.type != Cell.VALUE_TYPE_BLANK) {
                    isEmpty = false;
                    break;
                }
            }
        }

        return isEmpty;
    }

    /**
     * Parses one formula relative to the master cell and stores its index in every cell of the
     * top..bottom by left..right block. The change is recorded for undo before any cell is
     * touched.
     */
    private void applyAutoFunctionFormulas(int sheet, int masterRow,
                                           int masterCol, int topRow,
                                           int bottomRow, int leftCol,
                                           int rightCol, int functionIndex,
                                           CellRange argRange) {

        CellRef formulaCell = new CellRef();
        StringBuffer formulaString = new StringBuffer();
        CellParseResult result = new CellParseResult();
        Cell cell = new Cell();

        mChangeHandler.trackAutoFunctionChange(sheet, masterRow, masterCol,
                topRow, bottomRow,
                leftCol, rightCol,
                functionIndex, argRange);


        formulaCell.sheet = sheet;
        formulaCell.row = masterRow;
        formulaCell.col = masterCol;

        formulaString.append('=');
        formulaString.append(constructAutoFunctionText(functionIndex, argRange));

        if (FormulaParser.parseFormula(this, formulaString, formulaCell,
                result)) {

            // The formula is added once, and every target cell shares this index.
            int formulaIndex = mFile.addFormula(result.formulaBytes);


            for (int i = topRow; i <= bottomRow; i++) {
                for (int j = leftCol; j <= rightCol; j++) {
                    getCell(sheet, i, j, true, cell);


                    // Cells covered by a merge are converted to their anchor. When that conversion
                    // succeeds the cell is not overwritten.
                    if (!convertToMergeAnchor(cell)) {


                        cell.type = Cell.VALUE_TYPE_BLANK;
                        cell.value = 0.0;

                        cell.formulaIndex = formulaIndex;


                        setCell(cell);
                    }
                }
            }
        }
    }

    /**
     * Looks up to 10 cells above and to the left of the selection anchor for a cell of type 3. It
     * returns null if neither direction finds one.
     */
    private CellRange guessAutoFunctionRange(int sheetIndex,
                                             CellRange selection) {
        CellRange autoRange = null;
        Cell cell = new Cell();
        int vertCellDistance = Integer.MAX_VALUE;


        int horizCellDistance = Integer.MAX_VALUE;



        final int rowAnchor = selection.rowAnchor;
        final int SearchRange = 10;
        final int stopIndex = Math.max(0, rowAnchor - SearchRange);
        int index;
        for (index = selection.rowAnchor - 1; index >= stopIndex; index--) {
            getCell(sheetIndex, index, selection.columnAnchor, false, cell);

            if (cell.type == Cell.VALUE_TYPE_DOUBLE) {
                vertCellDistance = selection.rowAnchor - index;
                break;
            }
        }

        // A hit directly above always wins, so the horizontal search is skipped.
        if (vertCellDistance != 1) {
            final int columnAnchor = selection.columnAnchor;
            final int SEARCH_RANGE = 10;
            final int STOP_INDEX = Math.max(0, columnAnchor - SEARCH_RANGE);
            for (index = selection.columnAnchor - 1;
                 index >= STOP_INDEX;
                 index--) {
                getCell(sheetIndex, selection.rowAnchor, index, false, cell);
                if (cell.type == Cell.VALUE_TYPE_DOUBLE) {
                    horizCellDistance = selection.columnAnchor - index;
                    break;
                }
            }
        }
        if (vertCellDistance == Integer.MAX_VALUE &&
                horizCellDistance == Integer.MAX_VALUE) {
            return autoRange;
        }

        autoRange = new CellRange();
        // Ties prefer the vertical range.
        if (vertCellDistance <= horizCellDistance) {

            autoRange.columnAnchor = selection.columnAnchor;
            autoRange.columnExtension = 0;
            autoRange.rowAnchor = selection.rowAnchor - 1;
            // The range starts at the cell just above the anchor and extends up through the
            // contiguous run of type-3 cells. Example: anchor row 10 with type-3 cells in rows
            // 5..8 gives distance 2. The scan stops at row 4, so rowAnchor is 9 and rowExtension
            // is -4, covering rows 5..9.
            for (index = selection.rowAnchor - vertCellDistance;
                 index >= 0;
                 index--) {
                getCell(sheetIndex, index, selection.columnAnchor, false, cell);
                if (cell.type != Cell.VALUE_TYPE_DOUBLE) {
                    break;
                }
            }
            autoRange.rowExtension = index + 1 - autoRange.rowAnchor;
        } else {

            autoRange.rowAnchor = selection.rowAnchor;
            autoRange.rowExtension = 0;
            autoRange.columnAnchor = selection.columnAnchor - 1;
            for (index = selection.columnAnchor - horizCellDistance;
                 index >= 0; index--) {
                getCell(sheetIndex, selection.rowAnchor, index, false, cell);
                if (cell.type != Cell.VALUE_TYPE_DOUBLE) {
                    break;
                }
            }
            autoRange.columnExtension = index + 1 - autoRange.columnAnchor;
        }
        return autoRange;
    }

    /**
     * A null range yields the function name with empty parentheses.
     */
    private String constructAutoFunctionText(int functionIndex,
                                             CellRange range) {
        StringBuffer text = new StringBuffer();

        text.append(Locale.functionNames[functionIndex]);
        text.append('(');
        if (range != null) {
            appendCellRange(range, text);
        }
        text.append(')');

        return text.toString();
    }

    /**
     * Gives every cell in the selection the requested number format. It keeps each cell's other
     * format properties by deriving a new format from the cell's current one.
     */
    private void prvSetNumberFormat(int sheetIndex, CellRange selection,
                                    UINumberFormat numberFormat) {
        int top = selection.top();
        int bottom = selection.bottom();
        int left = selection.left();
        int right = selection.right();
        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        char[] numberFormatString = numberFormat.getNumberFormatString();
        int oldCachedFormatIndex = -1;
        int newCachedFormatIndex = -1;
        // An empty format string changes nothing and is never registered with the file.
        if (numberFormatString == null || numberFormatString.length == 0) {
            return;
        }
        int numberFormatIndex = mFile.addNumberFormat(numberFormatString);





        // A single selected cell inside a merge is redirected to the merge anchor.
        if (selection.rowExtension == 0 && selection.columnExtension == 0) {
            getCell(sheetIndex, top, left, false, cell);
            if (convertToMergeAnchor(cell)) {
                bottom = cell.row;
                top = bottom;
                right = cell.column;
                left = right;
            }
        } else if (selection.height() == SheetToGoFile.MAX_ROW_COUNT) {

            // A whole-column selection also updates the column default formats, then limits the
            // per-cell pass to rows up to lastRow.
            for (int col = left; col <= right; col++) {
                int parentIndex = getColumnFormat(sheetIndex, col, cellFormat);
                if (cellFormat.numberFormatIndex != numberFormatIndex) {
                    cellFormat.numberFormatIndex = numberFormatIndex;
                    setColumnFormatIndex(sheetIndex, col,
                            mFile.addCellFormat(cellFormat, parentIndex));
                }
            }



            bottom = mFile.mSheets[sheetIndex].lastRow;
        } else if (selection.width() == SheetToGoFile.MAX_COLUMN_COUNT) {

            for (int i = top; i <= bottom; i++) {
                int parentIndex = getRowFormat(sheetIndex, i, cellFormat);
                if (cellFormat.numberFormatIndex != numberFormatIndex) {
                    cellFormat.numberFormatIndex = numberFormatIndex;
                    setRowFormatIndex(sheetIndex, i,
                            mFile.addCellFormat(cellFormat, parentIndex));
                }
            }




            right = mFile.mSheets[sheetIndex].lastColumn;
        }

        for (int j = left; j <= right; j++) {
            for (int i = top; i <= bottom; i++) {
                getCell(sheetIndex, i, j, true, cell);
                // Two cached indices let a run of cells with the same format reuse one
                // addCellFormat result. Cells already at the new index are skipped.
                if (cell.formatIndex != newCachedFormatIndex) {
                    if (cell.formatIndex == oldCachedFormatIndex) {
                        cell.formatIndex = newCachedFormatIndex;
                    } else {
                        oldCachedFormatIndex = newCachedFormatIndex =
                                cell.formatIndex;
                        getCellFormat(cell.formatIndex, cellFormat);
                        if (cellFormat.numberFormatIndex != numberFormatIndex) {
                            cellFormat.numberFormatIndex = numberFormatIndex;
                            newCachedFormatIndex =
                                    mFile.addCellFormat(cellFormat,
                                            cell.formatIndex);
                            cell.formatIndex = newCachedFormatIndex;
                        } else {
                            // The format already uses this number format. The cache now maps the
                            // index to itself and the cell is not rewritten.
                            continue;
                        }
                    }
                    setCell(cell);
                }
            }
        }
    }

    /**
     * Applies uiCellFormat to every cell in the selection, and to column or row defaults for
     * whole-column or whole-row selections. Rows in the affected range are refit afterwards.
     */
    private void prvSetCellFormat(int sheetIndex, CellRange selection,
                                  UICellFormat uiCellFormat) {
        int top = selection.top();
        int bottom = selection.bottom();
        int left = selection.left();
        int right = selection.right();
        Cell cell = new Cell();
        CellFormat cellFormat = new CellFormat();
        FontFormat fontFormat = new FontFormat();
        int oldCachedFormatIndex = -1;
        int newCachedFormatIndex = -1;
        int[] appliedColumnFormats = null;
        int[] appliedRowFormats = null;


        if (selection.rowExtension == 0 && selection.columnExtension == 0) {
            getCell(sheetIndex, top, left, false, cell);
            if (convertToMergeAnchor(cell)) {
                bottom = cell.row;
                top = bottom;
                right = cell.column;
                left = right;
            }
        } else if (selection.height() == SheetToGoFile.MAX_ROW_COUNT) {

            appliedColumnFormats = new int[right - left + 1];
            for (int i = left; i <= right; i++) {
                int parentIndex = getColumnFormat(sheetIndex, i, cellFormat);
                getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                uiCellFormat.applyToFormat(cellFormat, fontFormat);
                // The font is registered first because the cell format stores the resulting font
                // index.
                cellFormat.fontFormatIndex =
                        mFile.addFontFormat(fontFormat,
                                cellFormat.fontFormatIndex);
                int newColumnFormat = mFile.addCellFormat(cellFormat,
                        parentIndex);
                setColumnFormatIndex(sheetIndex, i, newColumnFormat);
                appliedColumnFormats[i - left] = newColumnFormat;
            }




            bottom = mFile.mSheets[sheetIndex].lastRow;
        } else if (selection.width() == SheetToGoFile.MAX_COLUMN_COUNT) {

            appliedRowFormats = new int[bottom - top + 1];
            for (int i = top; i <= bottom; i++) {
                int parentIndex = getRowFormat(sheetIndex, i, cellFormat);
                getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                uiCellFormat.applyToFormat(cellFormat, fontFormat);
                cellFormat.fontFormatIndex =
                        mFile.addFontFormat(fontFormat,
                                cellFormat.fontFormatIndex);
                int newRowFormat = mFile.addCellFormat(cellFormat, parentIndex);
                setRowFormatIndex(sheetIndex, i, newRowFormat);
                appliedRowFormats[i - top] = newRowFormat;
            }




            right = mFile.mSheets[sheetIndex].lastColumn;
        }

        for (int j = left; j <= right; j++) {
            for (int i = top; i <= bottom; i++) {
                getCell(sheetIndex, i, j, true, cell);
                // Cells that already carry the column or row format just written are skipped, so
                // the change is not applied to them a second time.
                if (cell.formatIndex != newCachedFormatIndex &&
                        (appliedColumnFormats == null ||
                                appliedColumnFormats[j - left] !=
                                        cell.formatIndex) &&
                        (appliedRowFormats == null ||
                                appliedRowFormats[i - top] != cell.formatIndex)
                        ) {
                    if (cell.formatIndex == oldCachedFormatIndex) {
                        cell.formatIndex = newCachedFormatIndex;
                    } else {
                        oldCachedFormatIndex = cell.formatIndex;
                        getCellFormat(cell.formatIndex, cellFormat);
                        getFontFormat(cellFormat.fontFormatIndex, fontFormat);
                        uiCellFormat.applyToFormat(cellFormat, fontFormat);
                        cellFormat.fontFormatIndex =
                                mFile.addFontFormat(fontFormat,
                                        cellFormat.fontFormatIndex);
                        newCachedFormatIndex =
                                mFile.addCellFormat(cellFormat, cell.formatIndex);
                        cell.formatIndex = newCachedFormatIndex;
                    }
                    setCell(cell);
                }
            }
        }
        fitRowsToContents(sheetIndex, top, bottom);
    }

    private void setSheetFormat(int sheetIndex, UISheetFormat sheetFormat) {
        Sheet sheet = mFile.mSheets[sheetIndex];

        UISheetFormat oldFormat = new UISheetFormat();
        getSheetFormat(sheetIndex, oldFormat);
        // The old format is recorded before any field changes so the change can be undone.
        mChangeHandler.trackSheetFormatChange(sheetIndex, oldFormat, false);
        // An empty name leaves the current sheet name in place.
        if (sheetFormat.getSheetName().length() > 0) {
            sheet.sheetName = sheetFormat.getSheetName();
        }
        // Only the low 28 bits of the protection flags are stored.
        sheet.protectionFlags = sheetFormat.getProtectionFlags() & 0x0FFFFFFF;
    }

    private void prvInsertSheet(String sheetName, int insertionIndex) {
        Sheet emptySheet = new Sheet();

        // A sheet insert or delete marks the calculation chain for rebuilding.
        mRegenerateCalcChain = true;

        emptySheet.sheetName = sheetName;
        emptySheet.type = ExcelConstants.XLS_BOF_WORKSHEET;
        emptySheet.paneInfo.visibleFrozenRowCount = 0;
        emptySheet.paneInfo.topVisibleFrozenRow = 0;
        emptySheet.paneInfo.topVisibleUnfrozenRow = 0;
        emptySheet.paneInfo.visibleFrozenColCount = 0;
        emptySheet.paneInfo.leftVisibleFrozenCol = 0;
        emptySheet.paneInfo.leftVisibleUnfrozenCol = 0;
        emptySheet.defaultRowFlags = SheetToGoFile.DEFAULT_ROW_FLAGS;
        // Format ranges hold start/end bounds covering the whole sheet, with one record of three
        // shorts: width or height, format, flags.
        emptySheet.columnFormatRanges.addElement(0);
        emptySheet.columnFormatRanges.addElement(SheetToGoFile.MAX_COLUMN_COUNT);
        emptySheet.columnFormatData.writeShort(emptySheet.defaultColumnWidth);
        emptySheet.columnFormatData.writeShort(SheetToGoFile.DEFAULT_COLUMN_FORMAT);
        emptySheet.columnFormatData.writeShort(SheetToGoFile.DEFAULT_COLUMN_FLAGS);
        emptySheet.rowFormatRanges.addElement(0);
        emptySheet.rowFormatRanges.addElement(SheetToGoFile.MAX_ROW_COUNT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_HEIGHT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_FORMAT);
        emptySheet.rowFormatData.writeShort(SheetToGoFile.DEFAULT_ROW_FLAGS);

        // The sheet count and external sheet references are updated only after the new array is
        // installed, and before the active sheet moves to the new sheet.
        mFile.mSheets = insertSheetIntoArray(mFile.mSheets, emptySheet, insertionIndex);
        setSelfReferentialSheetCount(mFile.mSheets.length);

        updateExternSheetsForInsert(insertionIndex);

        mFile.setActiveSheet(insertionIndex);
        handleActiveCellChange();
    }

    private void prvDeleteSheet(int deletionIndex, int resultIndex) {
        mRegenerateCalcChain = true;

        // The removed sheet is kept in the deleted-sheets array before it leaves mFile.mSheets.
        pushSheetToDeletedArray(mFile.mSheets[deletionIndex]);

        mFile.mSheets = removeSheetFromArray(mFile.mSheets, deletionIndex);
        setSelfReferentialSheetCount(mFile.mSheets.length);

        updateExternSheetsForDelete(deletionIndex);
        updateDefinedNamesForDelete(deletionIndex);

        // resultIndex refers to positions before the delete, so indices past the deleted sheet
        // shift down by one. Example: deleting 1 with result 3 activates 2.
        int i = resultIndex > deletionIndex ? resultIndex - 1 : resultIndex;
        mFile.setActiveSheet(i);

        selectValidActiveSheet();
        handleActiveCellChange();
    }

    /**
     * Returns a new array one longer with sheet at index and leaves the input untouched. index
     * must be 0..array.length. Equal to the length appends.
     */
    private Sheet[] insertSheetIntoArray(final Sheet[] array, final Sheet sheet,
                                         final int index) {
        Sheet[] newArray = new Sheet[array.length + 1];

        System.arraycopy(array, 0, newArray, 0, index);
        if (index < array.length) {
            System.arraycopy(array, index, newArray, index + 1,
                    array.length - index);
        }
        newArray[index] = sheet;

        return newArray;
    }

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
        if (changeType != DataChangeMessage.CHANGE_TYPE_PASTE) {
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
        if (mCurrChangeType != DataChangeMessage.CHANGE_TYPE_UNDO_REDO) {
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
            if (mChangeLog.isChangeInProgress() || mCurrChangeType == DataChangeMessage.CHANGE_TYPE_UNDO_REDO) {
                broadcastDataChange(mCurrChangeType, mCurrChangeAffectedRow);
                handleActiveCellChange();
            }
            if (mCurrChangeType != DataChangeMessage.CHANGE_TYPE_UNDO_REDO) {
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
            mResourceManager.displayMessageLater(ResourceManager.MESSAGE_CIRCULAR_REFERENCE_FOUND);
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
        mListenerManager.broadcastMessage(SheetToGoListenerDefines.DATA_CHANGE_LISTENER, message);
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
                case ChangeLog.CHANGE_TYPE_UNDO_CELL:
                    undoCellChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_ROW_HEIGHT:
                    undoRedoRowHeightChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_COLUMN_WIDTH:
                    undoRedoColumnWidthChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_PASTE:
                    undoClipboardChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_COLUMN_FORMAT:
                    undoRedoColumnFormatChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_ROW_FORMAT:
                    undoRedoRowFormatChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_SHEET_FORMAT:
                    undoRedoSheetFormatChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_INSERT_SHEET:
                    undoSheetInsertionChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_DELETE_SHEET:
                    undoSheetDeletionChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_GROUP_ROW_HEIGHT:
                    undoGroupRowHeightChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_GROUP_COLUMN_WIDTH:
                    undoGroupColumnWidthChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_COMMENT:
                    undoRedoCommentChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_DELETE_COMMENT_FOR_UNDO:
                    undoRedoCommentDeletion(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_DELETE_NAME:
                    undoNameDeletionChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_MODIFIED_NAME:
                    undoNameModificationChange(undoData);
                    break;
                case ChangeLog.CHANGE_TYPE_UNDO_MODIFIED_CHART:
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
                case ChangeLog.CHANGE_TYPE_ENTRY_FIELD:
                    redoEntryFieldChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_ROW_HEIGHT:
                    undoRedoRowHeightChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_COLUMN_WIDTH:
                    undoRedoColumnWidthChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_CLEAR:
                    redoClearChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_PASTE:
                    redoPasteChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_AUTO_FUNCTION:
                    redoAutoFunctionChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_SHEET_FORMAT:
                    undoRedoSheetFormatChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_NUMBER_FORMAT:
                    redoNumberFormatChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_SORT:
                    redoSort(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_INSERT_SHEET:
                    redoSheetInsertionChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_DELETE_SHEET:
                    redoSheetDeletionChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_CELL_FORMAT:
                    redoCellFormatChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_GROUP_ROW_HEIGHT:
                    redoGroupRowHeightChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_GROUP_COLUMN_WIDTH:
                    redoGroupColumnWidthChange(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_REPLACE:
                    redoReplace(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_INSERT_COMMENT:
                    redoCommentInsertion(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_DELETE_COMMENT_FOR_REDO:
                    undoRedoCommentDeletion(redoData);
                    break;
                case ChangeLog.CHANGE_TYPE_REDO_MOVE_ROW_COLUMN:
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
            mClipboard.source = (undoData.readByte() == 1) ? Clipboard.SOURCE_CUT : Clipboard.SOURCE_COPY;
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


		/**
		 * Redoes an operation that committed the entry field contents to a cell.
		 * 
		 * @param data
		 *            Contains the cell coordinates and the entry field contents
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoEntryFieldChange (DataBuffer data) throws IOException {
			deserializeCellCoordinates (mLocalChangeCell, data);
			// The entry field contents fill the rest of the record, so the character count is the
			// remaining byte count divided by two, at two bytes per character. For example, 20
			// bytes left after the coordinates give 10 characters. Nothing may be written after
			// the contents in a type 0 record, or it would be read as text.
			deserializeEntryFieldContents (mLocalChangeFieldContents, data, (data.getLength () - data.getPosition ()) / 2);
			
			// Decode the retrieved contents, and place them in the specified cell
			SheetToGoModel.this.getCell (mLocalChangeCell.sheet, mLocalChangeCell.row,
					mLocalChangeCell.column, true, mLocalChangeCell);
			// The cell is loaded before the commit so the contents are applied to its current
			// state. The cell selection then moves to it.
			SheetToGoModel.this.prvCommitCellEntryField (mLocalChangeCell, mLocalChangeFieldContents);
			
			setCellSelection (mLocalChangeCell);
		}

		/**
		 * Redoes a paste operation.
		 * 
		 * @param data
		 *            Contains information about the paste operation to be
		 *            redone
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoPasteChange (DataBuffer data) throws IOException {
			// Fresh ranges are used because two ranges are live at the same time, and the single
			// shared range could hold only one of them.
			CellRange sourceCells = new CellRange ();
			CellRange destCells = new CellRange ();
			// The field order is source sheet, source range, destination sheet, destination range,
			// cut flag. This must match the order trackPasteChange writes. Only a byte of exactly
			// 1 counts as a cut.
			int sourceSheet = data.readUnsignedShort ();
			int destSheet;
			boolean cut;
			
			deserializeCellRange (sourceCells, data);
			destSheet = data.readUnsignedShort ();
			deserializeCellRange (destCells, data);
			cut = (data.readByte () == 1);
			
			SheetToGoModel.this.prvPaste (sourceSheet, sourceCells, destSheet, destCells, cut);
			// After the paste, the selection becomes the destination range.
			setCellRangeSelection (destSheet, destCells);
		}

		/**
		 * Redoes an operation that cleared cells.
		 * 
		 * @param data
		 *            Contains information about the clear operation to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoClearChange (DataBuffer data) throws IOException {
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (mLocalCellRange, data);
			
			SheetToGoModel.this.prvClear (sheetIndex, mLocalCellRange);
			// After the clear, the selection becomes the cleared range.
			setCellRangeSelection (sheetIndex, mLocalCellRange);
		}

		/**
		 * Redoes an operation that applied the current function.
		 * 
		 * @param data
		 *            Contains information about the auto function operation to
		 *            redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoAutoFunctionChange (DataBuffer data) throws IOException {
			// The record order is sheet, master cell, row bounds, column bounds, function index,
			// range. Rows are ints while columns and the sheet are unsigned shorts.
			int sheet = data.readUnsignedShort ();
			int masterRow = data.readInt ();
			int masterCol = data.readUnsignedShort (); 
			int topRow = data.readInt ();
			int bottomRow = data.readInt ();
			int leftCol = data.readUnsignedShort ();
			int rightCol = data.readUnsignedShort ();
			int functionIndex = data.readUnsignedShort ();
			deserializeCellRange (mLocalCellRange, data);
			
			SheetToGoModel.this.applyAutoFunctionFormulas (sheet, masterRow, masterCol, topRow, bottomRow,
					leftCol, rightCol, functionIndex, mLocalCellRange);
			
			// The selection collapses to the single master cell, with both extensions at zero.
			SheetToGoModel.this.mFile.setActiveSheet (sheet);
			SheetToGoModel.this.mFile.mSheets[sheet].selection.rowAnchor = masterRow;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.columnAnchor = masterCol;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.rowExtension = 0;
			SheetToGoModel.this.mFile.mSheets[sheet].selection.columnExtension = 0;
		}

		/**
		 * Redoes an operation that applied a numeric format to a cell range.
		 * 
		 * @param data
		 *            Contains information about the set number format operation
		 *            to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoNumberFormatChange (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			UINumberFormat format = new UINumberFormat ();
			
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (selection, data);
			// The format reads its own fields after the range, in the order it wrote them.
			format.serializeIn (data);
			
			SheetToGoModel.this.prvSetNumberFormat (sheetIndex, selection, format);
			setCellRangeSelection (sheetIndex, selection);
		}

		/**
		 * Redoes an operation that applied cell formatting to a cell range.
		 * 
		 * @param data
		 *            Contains information about the set cell format operation to
		 *            redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoCellFormatChange (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			UICellFormat format = new UICellFormat ();
			
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (selection, data);
			format.serializeIn (data);
			
			SheetToGoModel.this.prvSetCellFormat (sheetIndex, selection, format);
			setCellRangeSelection (sheetIndex, selection);
		}

		/**
		 * Undoes or redoes an operation that changed the sheet-level formatting
		 * for a given sheet.
		 * 
		 * @param data
		 *            Contains information about the change operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoSheetFormatChange (DataBuffer data) throws IOException {
			UISheetFormat format = new UISheetFormat ();
			int sheetIndex = data.readUnsignedShort ();
			
			format.serializeIn (data);
			SheetToGoModel.this.setSheetFormat (sheetIndex, format);
			// The sheet whose formatting changed is made active so the change is visible.
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
		}

		/**
		 * Re-does an operation that sorts a portion of the specified sheet.
		 * 
		 * @param data
		 *            Contains information about the sort to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSort (DataBuffer data) throws IOException {
			CellRange sortRange = new CellRange ();
			int sheetIndex = data.readUnsignedShort ();
			deserializeCellRange (sortRange, data);
			int lenOfArray = data.readInt ();
			int[] rowSwapArray;
			
			// The selection moves to the sort range even when the swap array is empty and no rows
			// move.
			setCellRangeSelection (sheetIndex, sortRange);
			
			// A length of zero or less leaves the sheet unchanged and broadcasts no progress
			// messages.
			if (lenOfArray > 0) {
				rowSwapArray = new int[lenOfArray];
				
				// Retreive the row swap array
				if(lenOfArray <= 65536) {
					for (int i = 0; i < lenOfArray; i++) {
						rowSwapArray[i] = data.readUnsignedShort ();
					}
				} else {
					for (int i = 0; i < lenOfArray; i++) {
						rowSwapArray[i] = data.readInt ();
					}
				}
				
				// Change the view of the cells, according to the row swap array
				mListenerManager.broadcastMessage (4, new ProgressStartMessage
						(2, 250));
				SheetToGoModel.this.applySwapArray (rowSwapArray, sortRange, 0.40f);
				// Progress is set to 1.0 after the swap so the indicator always ends complete.
				mListenerManager.broadcastMessage (4, new
						ProgressChangeMessage (1.0f));
			}
		}

		/**
		 * Undoes an operation that inserted a sheet into the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoSheetInsertionChange (DataBuffer data) throws IOException {
			int oldSelectedSheetIndex = data.readShort ();
			int insertedSheetIndex = data.readShort ();
	
			SheetToGoModel.this.mFile.mSheets = SheetToGoModel.this.removeSheetFromArray
				(SheetToGoModel.this.mFile.mSheets, insertedSheetIndex);
			// The self-referential sheet count must follow every change to the sheet array length,
			// so it is reset right after the array is replaced.
			SheetToGoModel.this.setSelfReferentialSheetCount (SheetToGoModel.this.mFile.mSheets.length);

			// The extern sheet entries sit at the end of the record, after the two indices. They
			// are restored only after the sheet array has its new length.
			undoExternSheetChanges (data);
			SheetToGoModel.this.mFile.setActiveSheet (oldSelectedSheetIndex);
			// Removing or restoring a sheet shifts sheet indices that formulas may depend on, so
			// the calc chain is rebuilt later instead of being patched here.
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}

		/**
		 * Re-does an operation that inserts a sheet into the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSheetInsertionChange (DataBuffer data) throws IOException {
			// The name length is stored in a single byte, followed by that many characters.
			int insertedSheetIndex = data.readShort (), nameLen = data.readByte ();
			StringBuffer name = new StringBuffer ();
			
			for (int i = 0; i < nameLen; i++) {
				name.append (data.readChar ());
			}
	
			SheetToGoModel.this.prvInsertSheet (name.toString (), insertedSheetIndex);
		}

		/**
		 * Undoes an operation that deleted a sheet from the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoSheetDeletionChange (DataBuffer data) throws IOException {
			// Deleted sheets are popped last-in first-out, so deletions must be undone in the
			// reverse order they were made. The pop happens before any data is read, and it needs
			// a sheet pushed by the matching deletion.
			Sheet deletedSheet = SheetToGoModel.this.popSheetFromDeletedArray ();
			int deletedIndex = data.readShort ();
			SheetToGoModel.this.mFile.mSheets = SheetToGoModel.this.insertSheetIntoArray
				(SheetToGoModel.this.mFile.mSheets, deletedSheet, deletedIndex);
			SheetToGoModel.this.setSelfReferentialSheetCount (SheetToGoModel.this.mFile.mSheets.length);

			undoExternSheetChanges (data);
			// The restored sheet becomes the active sheet.
			SheetToGoModel.this.mFile.setActiveSheet (deletedIndex);
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}

		/**
		 * Re-does an operation that deleted a sheet from the workbook.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoSheetDeletionChange (DataBuffer data) throws IOException {
			int deletedIndex = data.readShort ();
			int resultIndex = data.readShort ();
			
			SheetToGoModel.this.prvDeleteSheet (deletedIndex, resultIndex);
		}

		/**
		 * Undoes an operation that deleted a defined name.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoNameDeletionChange (DataBuffer data) throws IOException {
			StringBuffer name = new StringBuffer ();
			DefinedName definedName = new DefinedName ();
			int insertIndex = data.readInt ();
			
			definedName.supported = data.readBoolean ();
			definedName.externSheetIndex = data.readInt ();
			definedName.engineId = data.readInt ();
			int nameLength = data.readInt ();
			name.setLength (0);

			int j = 0;
			while (j < nameLength) {				
				name.append (data.readChar ());
				j++;
			}
			definedName.name = name.toString ();

			// A nonzero flag byte means a formula byte array follows. A zero flag reads nothing
			// more and leaves the formula as the new DefinedName has it.
			if (data.readByte () != 0) {
				definedName.formula = data.readByteArray ();
			}
			
			// The name goes back at its original index so later entries keep their earlier
			// positions. The count is raised by one to keep it in step with the array.
			SheetToGoModel.this.mFile.mDefinedNames = (DefinedName[])Arrays.insertAt (
					SheetToGoModel.this.mFile.mDefinedNames, definedName, insertIndex, true);
			SheetToGoModel.this.mFile.mDefinedNameCount += 1;
		}

		/**
		 * Undoes an operation that modified a defined name.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoNameModificationChange (DataBuffer data) throws IOException {
			int index = data.readInt ();
			int externSheetIndex = data.readInt ();
			
			// The index must be valid in the current defined name array. No bounds check is made.
			SheetToGoModel.this.mFile.mDefinedNames[index].externSheetIndex = externSheetIndex;
			
			// The formula is replaced only when the flag byte is nonzero; otherwise the existing
			// formula is kept.
			if (data.readByte () != 0) {
				SheetToGoModel.this.mFile.mDefinedNames[index].formula = data.readByteArray ();
			}

			SheetToGoModel.this.mRegenerateCalcChain = true;
		}

		/**
		 * Undoes an operation that modified a formula of a chart.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoChartModificationChange (DataBuffer data) throws IOException {
			int sheetIndex = data.readInt ();
			int chartIndex = data.readInt ();
			int formulaIndex = data.readInt ();
			byte[][] chartFormulas;
			byte[] formula = null;
			if (data.readByte () != 0) {
				formula = data.readByteArray ();
			}
			
			// The chart formula is restored only when one was logged, but the calc chain is
			// flagged in either case.
			if (formula != null) {
				chartFormulas = ((ChartPart)SheetToGoModel.this.mFile.mSheets[sheetIndex].charts
						.elementAt (chartIndex)).getChart ().chartFormulas;
				chartFormulas[formulaIndex] = formula;
			}
			
			SheetToGoModel.this.mRegenerateCalcChain = true;
		}

		/**
		 * Re-does an operation that inserted a new comment object and/or a comment
		 * record.
		 * 
		 * @param data
		 *            Contains information about the operation to re-do
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoCommentInsertion (DataBuffer data) throws IOException {
			// In comment records the sheet is a short and the row and column are ints, unlike the
			// cell range records.
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			int commentLength = data.readInt ();
			StringBuffer comment = new StringBuffer ();
			StringBuffer userName = new StringBuffer ();
			
			int i = 0;
			for (i = 0; i < commentLength; i++) {
				comment.append (data.readChar ());
			}
			
			int userNameLength = data.readInt ();
			for (i = 0; i < userNameLength; i++) {
				userName.append (data.readChar ());
			}
			
			prvInsertComment (sheet, row, col, comment.toString (), userName.toString ());

			// The comment is inserted first, then the cell's hasComment flag is set and written
			// back, so the cell shows the new comment.
			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			mLocalChangeCell.hasComment = true;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}

		/**
		 * Undoes or redoes an operation that edited an existing comment object
		 * and/or comment record.
		 * 
		 * @param data
		 *            Contains information about the operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoCommentChange (DataBuffer data) throws IOException {
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			int stringId = data.readInt ();
			int objectId = data.readInt ();
			
			prvChangeComment (sheet, row, col, stringId, objectId);

			// The flag is set to true after both undo and redo, since both leave a comment on the
			// cell.
			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			mLocalChangeCell.hasComment = true;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}

		/**
		 * Removes a comment object and/or comment record when undoing or redoing
		 * an operation.
		 * 
		 * @param data
		 *            Contains information about the operation to apply
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoRedoCommentDeletion (DataBuffer data) throws IOException {
			int sheet = data.readShort ();
			int row = data.readInt ();
			int col = data.readInt ();
			
			prvDeleteComment (sheet, row, col);

			SheetToGoModel.this.getCell (sheet, row, col, true, mLocalChangeCell);
			// Once the comment is removed, the cell's flag is cleared so it no longer shows a
			// comment.
			mLocalChangeCell.hasComment = false;
			SheetToGoModel.this.setCell (mLocalChangeCell);
			setCellSelection (sheet, row, col);
		}

		/**
		 * Redoes an operation that searched a range of cells for a given
		 * substring, and replaced it with the specified replacement.
		 * 
		 * @param data
		 *            Contains the cell range by which the search was bounded,
		 *            the sheet being searched, and the substring that was
		 *            replaced
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoReplace (DataBuffer data) throws IOException {
			CellRange selection = new CellRange ();
			int sheetIndex = data.readUnsignedShort ();
			// The record order is sheet, flags, range, find string, replace string.
			int flags = data.readInt ();
			deserializeCellRange (selection, data);
			String findString = data.readUTF ();
			String replaceString = data.readUTF ();
			
			// The selection is set before the replace, because the search range itself is not
			// passed to internalReplace.
			setCellRangeSelection (sheetIndex, selection);
			SheetToGoModel.this.internalReplace (findString, replaceString, flags, null);
		}

		/**
		 * Redoes an operation that inserts or removes rows or columns.
		 * 
		 * @param data
		 *            Contains information about the operation to redo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void redoInsertDeleteRowColumn (DataBuffer data) throws IOException {
			final boolean isColumn = data.readBoolean ();
			final int sheetIndex = data.readInt ();
			final int startPos = data.readInt ();
			final int delta = data.readInt ();
			final int oldLastRow = data.readInt ();
			
			// The whole affected row or column is selected before the structure changes.
			if (isColumn) setColumnSelection (sheetIndex, startPos);
			else          setRowSelection (sheetIndex, startPos);
			SheetToGoModel.this.prvInsertDeleteRowColumn (isColumn, sheetIndex,
					startPos, delta, oldLastRow);
		}

		/**
		 * Undoes any changes that were made to the external sheet reference
		 * records, including insertion or deletion.
		 * 
		 * @param data
		 *            Contains information about the operation to undo
		 * @throws IOException
		 *             Thrown if an IO error occurs while applying the specified
		 *             change
		 */
		private void undoExternSheetChanges (DataBuffer data) throws IOException {
			int logCount, restoreCount;
			
			// Retrieve the number of extern sheets
			logCount = data.readShort ();
			restoreCount = logCount;
			
			// If the number of sheets has changed, compensate
			if (logCount != SheetToGoModel.this.mFile.mExternSheetCount) {
				ExternSheet[] newExternSheets;

				// Keep only as many entries as both counts have in common
				restoreCount = Math.min (logCount, SheetToGoModel.this.mFile.mExternSheetCount);
				// The array is only ever shrunk here, never grown. With 5 logged entries and 3
				// current ones, 3 are restored and 8 bytes are skipped. With 2 logged and 4
				// current, the array is cut to 2 and nothing is skipped.
				newExternSheets = new ExternSheet[restoreCount];
				
				System.arraycopy (SheetToGoModel.this.mFile.mExternSheets, 0, newExternSheets,
						0, restoreCount);
				SheetToGoModel.this.mFile.mExternSheetCount = restoreCount;
				SheetToGoModel.this.mFile.mExternSheets = newExternSheets;
			}
			
			// Read as many as fit in the array
			for (int x = 0; x < restoreCount; x++) {
				// Each logged entry is two shorts, 4 bytes in all, so the skip after the loop
				// moves past (logCount - restoreCount) * 4 bytes. The record must be consumed in
				// full, with exactly logCount * 4 bytes, whatever the current count is.
				SheetToGoModel.this.mFile.mExternSheets[x].firstTabIndex = data.readShort ();
				SheetToGoModel.this.mFile.mExternSheets[x].lastTabIndex = data.readShort ();
			}
			
			// Skip over the logged entries that did not fit
			data.skipBytes ((logCount - restoreCount) * 4);
		}

		/* Common private utility functions used by the different change types */
		private void setCellSelection (Cell selectedCell) {
			setCellSelection (selectedCell.sheet, selectedCell.row, selectedCell.column);
		}

		private void setCellSelection (int sheetIndex, int rowIndex, int columnIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = rowIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = columnIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = 0;
		}

		private void setRowSelection (int sheetIndex, int rowIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = rowIndex;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = 0;
			// With the anchor at column 0, an extension of MAX_COLUMN_COUNT - 1 spans every
			// column. If the maximum were 256, the extension would be 255, covering columns 0 to
			// 255.
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;
		}

		private void setColumnSelection (int sheetIndex, int columnIndex) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowAnchor = 0;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnAnchor = columnIndex;
			// With the anchor at row 0, an extension of MAX_ROW_COUNT - 1 spans every row.
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.columnExtension = 0;
		}

		private void setCellRangeSelection (int sheetIndex, CellRange range) {
			SheetToGoModel.this.mFile.setActiveSheet (sheetIndex);
			SheetToGoModel.this.mFile.mSheets[sheetIndex].selection.copy (range);
		}

		/**
		 * Stores the current selection as a separate item in the change log. For
		 * example, if the user selected a cell, then typed in a value, then
		 * selected another cell, then pressed ctrl-Z, he would expect to see the
		 * cell selection change to the first of the two originally selected cells
		 * before actually undoing the operation.
		 * 			
		 * @param sheetIndex
		 *            The index of the sheet on which the current selection
		 *            resides
		 * @param rowAnchor
		 *            The row index of the first (anchor) cell in the current
		 *            selection
		 * @param rowExtension
		 *            The number of cells by which the selection extends beyond
		 *            the anchor cell
		 * @param columnAnchor
		 *            The column index of the acnchor cell in the current
		 *            selection
		 * @param columnExtension
		 *            The number of cells by which the selection extends beyond
		 *            the anchor cell
		 */
		void trackSelection (int sheetIndex, int rowAnchor, int rowExtension,
				int columnAnchor, int columnExtension) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setSelection (sheetIndex, rowAnchor, rowExtension,
						columnAnchor, columnExtension);
		}

		/**
		 * Sets an undo checkpoint to separate discrete client-recognizable
		 * changes.
		 */
		void setUndoCheckpoint () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setUndoCheckpoint ();
		}

		/**
		 * Sets an undo wall to prevent changes from being merged together
		 * later.
		 */
		void setUndoWall () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.setUndoWall ();
		}

		/**
		 * Indicates that an undo or redo operation must RE-generate the calc
		 * chain after all other operations have completed.
		 */
		void delayCalcChainOnUndo () {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo)
				mChangeLog.delayCalcChainOnUndo ();
		}

		/**
		 * Tracks a change that commits the entry field contents to a cell.
		 * 
		 * @param activeCell
		 *            The cell whose coordinates are recorded
		 * @param entryFieldContents
		 *            The contents of the active entry field
		 */
		private void trackEntryFieldChange (Cell activeCell, String entryFieldContents) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// Preserve the cell reference
				mLocalChangeBuffer.setLength (0);
				// A type 0 record holds the coordinates and then the contents.
				// redoEntryFieldChange reads the contents as the whole remainder, so nothing may
				// follow them.
				serializeCellCoordinates (activeCell, mLocalChangeBuffer);
				serializeEntryFieldContents (entryFieldContents, mLocalChangeBuffer);
				
				// The change type codes used here (0 entry field, 1 cell, 2 and 3 row, 4 and 5
				// column, 6 clear, 7 paste, 9 row format, 20 and 21 row hiding) must match the
				// codes the undo/redo dispatch expects.
				mChangeLog.writeChange (ChangeLog.CHANGE_TYPE_ENTRY_FIELD, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks a paste operation.
		 * 
		 * @param sourceSheet
		 *            The index of the sheet containing the cell range to copy
		 * @param sourceCells
		 *            The range of cells to copy
		 * @param destSheet
		 *            The index of the sheet into which the cell range should be
		 *            pasted
		 * @param destCells
		 *            The range of cells that should be modified by the paste
		 *            operation
		 * @param cut
		 *            Set if the paste follows a cut
		 */
		private void trackPasteChange (int sourceSheet, CellRange sourceCells,
				int destSheet, CellRange destCells, boolean cut) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// The shared buffer is emptied first, or bytes from the previous record would be
				// logged again.
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sourceSheet);
				serializeCellRange (sourceCells, mLocalChangeBuffer);
				mLocalChangeBuffer.writeShort (destSheet);
				serializeCellRange (destCells, mLocalChangeBuffer);
				mLocalChangeBuffer.writeByte (cut ? 1 : 0);
				
				mChangeLog.writeChange (ChangeLog.CHANGE_TYPE_PASTE, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks a clear operation on a range of cells.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the cells were deleted
		 * @param selection
		 *            The range of cells that was deleted by the clear operation
		 */
		private void trackClearChange (int sheetIndex, CellRange selection) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sheetIndex);
				serializeCellRange (selection, mLocalChangeBuffer);
				
				mChangeLog.writeChange (ChangeLog.CHANGE_TYPE_CLEAR, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks a change that affects the cells affected by a set operation.
		 * The specified cell should represent the state of the cell BEFORE
		 * modification.
		 * 
		 * @param undoCell
		 *            A reference to the cell, BEFORE modification
		 */
		private void trackUndoCellChange (Cell undoCell) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// The cell must still hold its values from before the modification, since these
				// contents are what undo restores.
				mLocalChangeBuffer.setLength (0);
				serializeCellCoordinates (undoCell, mLocalChangeBuffer);
				serializeCellContents (undoCell, mLocalChangeBuffer);
				
				mChangeLog.writeChange (ChangeLog.CHANGE_TYPE_UNDO_CELL, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks a change that affects the height of a row.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the row resides
		 * @param rowIndex
		 *            The index of the row whose height changed
		 * @param height
		 *            If the row height has changed, this parameter contains the
		 *            row's height prior to change
		 * @param flags
		 *            If the row has changed custom formatting, this parameter
		 *            contains the row's previously set formatting, prior to
		 *            change, and as stored in the spreadsheet file's cell style
		 *            sheet
		 * @param isNewHeight
		 *            Set if the height has been changed from its default, or
		 *            cleared if the formatting has changed
		 */
		private void trackRowHeightChange (int sheetIndex, int rowIndex, int height, int flags,
				boolean isNewHeight) {
			if (!mApplyingUndoRedo) {
				// Type 2 logs a height change and type 3 logs a formatting change. Both use the
				// same 14-byte layout: sheet short, then row, height and flags as ints.
				final int changeType = isNewHeight ? ChangeLog.CHANGE_TYPE_ROW_HEIGHT : ChangeLog.CHANGE_TYPE_UNDO_ROW_HEIGHT;
				final DataBuffer buffer = mLocalChangeBuffer;
				buffer.setLength (0);
				buffer.writeShort (sheetIndex);
				buffer.writeInt (rowIndex);
				buffer.writeInt (height);
				buffer.writeInt (flags);
				mChangeLog.writeChange (changeType, buffer);
			}
		}

		private void trackGroupHideRowsStateChange (int sheetIndex, int startRowIndex, 
				int numRows, boolean isFirstEntryHidden,  
				int[] consecHideStates, int numStates, boolean hide, 
				boolean isNewHeight) {
			// Do nothing if mApplyingUndoRedo is set
			if (!mApplyingUndoRedo) {
				// Type 20 logs a height change and type 21 a formatting change.
				final int changeType = isNewHeight ? ChangeLog.CHANGE_TYPE_GROUP_ROW_HEIGHT : ChangeLog.CHANGE_TYPE_UNDO_GROUP_ROW_HEIGHT; 
				mLocalChangeBuffer.setLength (0);

				// The record layout is sheet short, start row int, hide boolean, row count int.
				// When states are given, the first-entry flag and numStates ints follow.
				mLocalChangeBuffer.writeShort (sheetIndex);
				mLocalChangeBuffer.writeInt (startRowIndex);
				mLocalChangeBuffer.writeBoolean (hide);
				mLocalChangeBuffer.writeInt (numRows);

				// Write the consecutive hide states only when they are given
				if ((consecHideStates != null) && (numStates > 0)) {
					int written = 0;

					mLocalChangeBuffer.writeBoolean (isFirstEntryHidden);
					for (int i = 0; i < numStates; i++) {
						mLocalChangeBuffer.writeInt (consecHideStates[i]);
					} // write out all of the consecutive hide count entries.
					Debug.debug_assert (written == numRows, "Number of rows written to the change tracker does not equal the number expected to be written! (" + String.valueOf (written) + " != " + String.valueOf (numRows) + ")");
				}

				mChangeLog.writeChange (changeType, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks the setting of a row-level format for the specified row.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the row at the specified
		 *            index resides
		 * @param rowIndex
		 *            The index of the row to format
		 * @param index
		 *            The previously-set formatting for the row, as stored in the
		 *            spreadsheet file's cell style sheet
		 */
		private void trackRowFormatChange (int sheetIndex, int rowIndex, int index) {
			if (!mApplyingUndoRedo) {
				mLocalChangeBuffer.setLength (0);
				mLocalChangeBuffer.writeShort (sheetIndex);
				mLocalChangeBuffer.writeInt (rowIndex);
				// The format index is written as a short, so only its low 16 bits are logged. The
				// record is 8 bytes: sheet, row, index.
				mLocalChangeBuffer.writeShort (index);
				mChangeLog.writeChange (ChangeLog.CHANGE_TYPE_UNDO_ROW_FORMAT, mLocalChangeBuffer);
			}
		}

		/**
		 * Tracks a change that affects the width of a column.
		 * 
		 * @param sheetIndex
		 *            The index of the sheet on which the column resides
		 * @param columnIndex
		 *            The index of the column whose width changed
		 * @param width
		 *            If the column width has changed, this parameter contains the
		 *            column's width prior to change
		 * @param flags
		 *            If the column has changed custom formatting, this parameter
		 *            contains the column's previously set formatting, prior to
		 *            change, and as stored in the spreadsheet file's cell style
		 *            sheet
		 * @param isNewWidth
		 *            Set if the width has been changed from its default, or
		 *            cleared if the formatting has changed
		 */
		private void trackColumnWidthChange (int sheetIndex, int columnIndex, int width, int flags,
				boolean isNewWidth) {
			if (!mApplyingUndoRedo) {
				// Type 4 logs a width change and type 5 a formatting change. The column is a short
				// here while rows elsewhere are ints, giving 12 bytes per record.
				final int changeType = isNewWidth ? ChangeLog.CHANGE_TYPE_COLUMN_WIDTH : ChangeLog.CHANGE_TYPE_UNDO_COLUMN_WIDTH;
				final DataBuffer buffer = mLocalChangeBuffer;
				buffer.setLength (0);
				buffer.writeShort (sheetIndex);
				buffer.writeShort (columnIndex);
				buffer.writeInt (width);
				buffer.writeInt (flags);
				mChangeLog.writeChange (changeType, buffer);
			}
		}

        /**
         * Writes sheet, col, isHiding and numCols, then numHide (int, byte) pairs. numHide itself
         * is not written, so the pair count follows only from the record length at 5 bytes per
         * pair; hiddenArray needs at least numHide entries.
         */
        private void trackGroupHideColsStateChange(int sheet, int col, int numCols,
                                                   int[] consecHide, int[] hiddenArray,
                                                   int numHide, boolean isHiding, boolean isGroup)
        {
            if (!mApplyingUndoRedo)
            {
                // Group and hide share this layout and are told apart only by code 22 or 23.
                int changeType = (isGroup) ? ChangeLog.CHANGE_TYPE_GROUP_COLUMN_WIDTH : ChangeLog.CHANGE_TYPE_UNDO_GROUP_COLUMN_WIDTH;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeBoolean(isHiding);
                mLocalChangeBuffer.writeInt(numCols);
					 
                if ((consecHide != null) && (numHide > 0)) {
                    for (int i = 0; i < numHide; i++) {
                        mLocalChangeBuffer.writeInt(consecHide[i]);
                        mLocalChangeBuffer.writeByte(hiddenArray[i]);
                    }
                }
					 
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }

        private void trackInsertDeleteRowColumn(boolean isGroup, int sheet,
                                                int index, int num,
                                                int pendingAction) {
            if (!mApplyingUndoRedo) {
                int changeType = ChangeLog.CHANGE_TYPE_REDO_MOVE_ROW_COLUMN;

                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeBoolean(isGroup);
                mLocalChangeBuffer.writeInt(sheet);
                mLocalChangeBuffer.writeInt(index);
                mLocalChangeBuffer.writeInt(num);
                mLocalChangeBuffer.writeInt(pendingAction);
                
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }

        private void trackColumnFormatChange(int sheet, int colIndex, int formatIndex)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeShort(colIndex);
                mLocalChangeBuffer.writeShort(formatIndex);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_COLUMN_FORMAT, mLocalChangeBuffer);
            }
        }

        private void trackAutoFunctionChange(int sheet, int row, int col,
                                             int origStartRow, int origEndRow,
                                             int origStartCol, int origEndCol,
                                             int origFunctionId, CellRange cellRange)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeShort(col);
                mLocalChangeBuffer.writeInt(origStartRow);
                mLocalChangeBuffer.writeInt(origEndRow);
                mLocalChangeBuffer.writeShort(origStartCol);
                mLocalChangeBuffer.writeShort(origEndCol);
                mLocalChangeBuffer.writeShort(origFunctionId);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_AUTO_FUNCTION, mLocalChangeBuffer);
            }
        }

        private void trackNumberFormatChange(int sheet, CellRange cellRange,
                                             UINumberFormat uiNumberFormat)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                uiNumberFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_NUMBER_FORMAT, mLocalChangeBuffer);
            }
        }

        private void trackCellFormatChange(int sheet, CellRange cellRange,
                                           UICellFormat uiCellFormat)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
                serializeCellRange(cellRange, mLocalChangeBuffer);
					 
                uiCellFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_CELL_FORMAT, mLocalChangeBuffer);
            }
        }

        private void trackSheetFormatChange(int sheet, UISheetFormat uiSheetFormat, boolean isRedo)
        {
            if (!mApplyingUndoRedo)
            {
                // The same layout is logged as CHANGE_TYPE_SHEET_FORMAT for a redo state and
                // CHANGE_TYPE_UNDO_SHEET_FORMAT for an undo state.
                int changeType = (isRedo) ? ChangeLog.CHANGE_TYPE_SHEET_FORMAT : ChangeLog.CHANGE_TYPE_UNDO_SHEET_FORMAT;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheet);
					 
                uiSheetFormat.serializeOut(mLocalChangeBuffer);
					 
                mChangeLog.writeChange(changeType, mLocalChangeBuffer);
            }
        }

        private void trackSheetInsertionForRedo(int sheetIndex, String sheetName)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(sheetIndex);
                // The name length is stored in a single byte, so only lengths up to 255 read back
                // as written.
                mLocalChangeBuffer.writeByte(sheetName.length());
                mLocalChangeBuffer.writeChars(sheetName);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_INSERT_SHEET, mLocalChangeBuffer);
            }
        }

        private void trackSheetInsertionForUndo(int tabIndex, int activeSheet,
                                                int extSheetCount, ExternSheet[] extSheetArray)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(activeSheet);
                mLocalChangeBuffer.writeShort(extSheetCount);
					 
                for (int j = 0; j < extSheetCount; j++) {
                    mLocalChangeBuffer.writeShort(extSheetArray[j].firstTabIndex);
                    mLocalChangeBuffer.writeShort(extSheetArray[j].lastTabIndex);
                }
                    
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_INSERT_SHEET, mLocalChangeBuffer);
            }
        }

        private void trackSheetDeletionForRedo(int tabIndex, int activeSheet)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(activeSheet);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_DELETE_SHEET, mLocalChangeBuffer);
            }
        }

        private void trackSheetDeletionForUndo(int tabIndex, int extSheetCount,
                                               ExternSheet[] extSheetArray)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort(tabIndex);
                mLocalChangeBuffer.writeShort(extSheetCount);
					 
                for (int j = 0; j < extSheetCount; j++) {
                    mLocalChangeBuffer.writeShort(extSheetArray[j].firstTabIndex);
                    mLocalChangeBuffer.writeShort(extSheetArray[j].lastTabIndex);
                }
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_DELETE_SHEET, mLocalChangeBuffer);
            }
        }

        private void trackDeletedDefinedNameForUndo(int undoRedoIndex, DefinedName name)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(undoRedoIndex);
                mLocalChangeBuffer.writeBoolean(name.supported);
                mLocalChangeBuffer.writeInt(name.externSheetIndex);
                mLocalChangeBuffer.writeInt(name.engineId);
                mLocalChangeBuffer.writeInt(name.name.length());
                mLocalChangeBuffer.writeChars(name.name);
                // This presence byte lets the reader know whether formula bytes follow, so a null
                // formula costs one byte.
                mLocalChangeBuffer.writeByte((name.formula != null) ? 1 : 0);

                if (name.formula != null)
                {
                    mLocalChangeBuffer.writeByteArray(name.formula);
                }
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_DELETE_NAME, mLocalChangeBuffer);
            }
        }

        private void trackModifiedDefinedNameForUndo(int undoRedoIndex, DefinedName name)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(undoRedoIndex);
                mLocalChangeBuffer.writeInt(name.externSheetIndex);
                mLocalChangeBuffer.writeByte((name.formula != null) ? 1 : 0);
					 
                if (name.formula != null)
                {
                    mLocalChangeBuffer.writeByteArray(name.formula);
                }
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_MODIFIED_NAME, mLocalChangeBuffer);
            }
        }

        private void trackModifiedChartFormulaForUndo(int sheet, int chart, int sequence,
                                                      byte[] origFormVal)
        {
            if (!mApplyingUndoRedo)
            {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeInt(sheet);
                mLocalChangeBuffer.writeInt(chart);
                mLocalChangeBuffer.writeInt(sequence);
                mLocalChangeBuffer.writeByte((origFormVal != null) ? 1 : 0);
					 
                if (origFormVal != null)
                {
                    mLocalChangeBuffer.writeByteArray(origFormVal);
                }
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_MODIFIED_CHART, mLocalChangeBuffer);
            }
        }

        private void trackCommentInsertion(int sheet, int row, int col,
                                           String text, String author)
        {
            if (!mApplyingUndoRedo) {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeInt(text.length());
                mLocalChangeBuffer.writeChars(text);
                mLocalChangeBuffer.writeInt(author.length());
                mLocalChangeBuffer.writeChars(author);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_INSERT_COMMENT,
											  mLocalChangeBuffer);
            }
        }

        private void trackCommentForUndo(int sheet, int row, int col,
                                         int authIndex, int authNumber)
        {
            if (!mApplyingUndoRedo) {
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
                mLocalChangeBuffer.writeInt(authIndex);
                mLocalChangeBuffer.writeInt(authNumber);
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_UNDO_COMMENT,
											  mLocalChangeBuffer);
            }
        }

        private void trackCommentDeletion(int sheet, int row, int col, boolean isRedo)
        {
            if (!mApplyingUndoRedo) {
                // Deletion records use 27 or 28 depending on isRedo, with the same layout.
                int cl = (isRedo) ? ChangeLog.CHANGE_TYPE_DELETE_COMMENT_FOR_REDO : ChangeLog.CHANGE_TYPE_DELETE_COMMENT_FOR_UNDO;
					 
                mLocalChangeBuffer.setLength(0);
                mLocalChangeBuffer.writeShort((short)sheet);
                mLocalChangeBuffer.writeInt(row);
                mLocalChangeBuffer.writeInt(col);
					 
                mChangeLog.writeChange(cl, mLocalChangeBuffer);
            }
        }

        /**
         * Uses its own buffer, not the shared one, and writes a record that can grow large with
         * the swap array.
         */
        private void trackSortChange(int sheet, CellRange cellRange, int[] rowSwapArray)
        {
            if (!mApplyingUndoRedo) {
                DataBuffer serialBuffer = new DataBuffer();
					 
                serialBuffer.writeShort(sheet);
                serializeCellRange(cellRange, serialBuffer);

                serialBuffer.writeInt(rowSwapArray.length);

                // Entry width depends only on the array length written just above. Up to 65536
                // entries are stored as shorts (65536 entries take 131072 bytes); more are stored
                // as ints. The reader must apply the same threshold to that length.
                if (rowSwapArray.length <= 65536) {
                    for (int i = 0; i < rowSwapArray.length; i++)
                        serialBuffer.writeShort(rowSwapArray[i]);
                }
                else {
                    for (int i = 0; i < rowSwapArray.length; i++)
                        serialBuffer.writeInt(rowSwapArray[i]);
                }
					 
                mChangeLog.writeChange(ChangeLog.CHANGE_TYPE_SORT, serialBuffer);
            }
        }

        private void trackReplaceChange(int sheet, int flags, CellRange selection,
                                        String findStr, String replaceStr)
        {
            if (!mApplyingUndoRedo) {
                int cl = ChangeLog.CHANGE_TYPE_REPLACE;
					 
                // writeChange is inside the try, so if either string cannot be written, no replace
                // record is logged and only the debug assertion fires.
                try {
                    mLocalChangeBuffer.setLength(0);
                    mLocalChangeBuffer.writeShort(sheet);
                    mLocalChangeBuffer.writeInt(flags);
						  
                    serializeCellRange(selection, mLocalChangeBuffer);
						  
                    mLocalChangeBuffer.writeUTF(findStr);
                    mLocalChangeBuffer.writeUTF(replaceStr);
						  
                    mChangeLog.writeChange(cl, mLocalChangeBuffer);
                }
                catch (IOException e) {
                    Debug.debug_assert(false, "Invalid string passed into trackReplaceChange");
                }
            }
        }

        /**
         * Sheet and column go out as shorts and are read back unsigned, so both round-trip only
         * within 0..65535. The row is a full int.
         */
        private void serializeCellCoordinates(Cell cell, DataBuffer buffer)
        {
            buffer.writeShort(cell.sheet);
            buffer.writeInt(cell.row);
            buffer.writeShort(cell.column);
        }

        private void deserializeCellCoordinates(Cell cell, DataBuffer buffer)
            throws EOFException
        {
            cell.sheet = buffer.readUnsignedShort();
            cell.row = buffer.readInt();
            cell.column = buffer.readUnsignedShort();
        }

        /**
         * No length is written here; the reader must be given the character count separately.
         */
        private void serializeEntryFieldContents(String contents, DataBuffer buffer)
        {
            buffer.writeChars(contents);
        }

        private void deserializeEntryFieldContents(StringBuffer contents,
                                            DataBuffer buffer, int stringLength)
            throws EOFException
        {
            contents.setLength(0);

            // Reads exactly stringLength characters, one readChar per writeChars character, after
            // discarding the old contents.
            for (int i = 0; i < stringLength; i++)
            {
                contents.append(buffer.readChar());
            }
        }

        private void serializeCellRange(CellRange range, DataBuffer buffer)
        {
            buffer.writeInt(range.rowAnchor);
            buffer.writeShort(range.columnAnchor);
            buffer.writeInt(range.rowExtension);
            buffer.writeShort(range.columnExtension);
        }

        /**
         * Columns come back as signed shorts, so column values round-trip only within 0..32767.
         */
        private void deserializeCellRange(CellRange range, DataBuffer buffer)
            throws EOFException
        {
            range.rowAnchor = buffer.readInt();
            range.columnAnchor = buffer.readShort();
            range.rowExtension = buffer.readInt();
            range.columnExtension = buffer.readShort();
        }

        /**
         * Field order and widths must match deserializeCellContents exactly.
         */
        private void serializeCellContents(Cell cell, DataBuffer buffer)
        {
            buffer.writeByte(cell.type);
            buffer.writeShort(cell.formatIndex);
            buffer.writeShort(cell.formulaIndex);
            buffer.writeDouble(cell.value);
            buffer.writeByte(cell.hasComment ? 1 : 0);
            buffer.writeByte(cell.showPhonetic ? 1 : 0);
            buffer.writeInt(cell.nextCellIndex);
        }

        private void deserializeCellContents(Cell cell, DataBuffer buffer)
            throws IOException
        {
            cell.type = buffer.readUnsignedByte();
            cell.formatIndex = buffer.readShort();
            cell.formulaIndex = buffer.readShort();
            cell.value = buffer.readDouble();
            // Any non-zero byte reads back as true, not just the 1 written by
            // serializeCellContents.
            cell.hasComment = (buffer.readByte() != 0) ? true : false;
            cell.showPhonetic = (buffer.readByte() != 0) ? true : false;
            cell.nextCellIndex = buffer.readInt();
        }
    } // End of class ChangeHandler

    /* allow thread access to excel engine */
    private final class ExcelEngineThread extends OfficeEngineThread
    {
        private ExcelEngine mExcelEngine = new ExcelEngine();

        String getString(int id, int format) {
            return mExcelEngine.getString(id, format);
        }

        int addString(String str) {
            return mExcelEngine.addString(str);
        }
        
        int addCommentString(String str, String author) {
            return mExcelEngine.addCommentString(str, author);
        }
		  
        int addFormulaString(int formulaID, String string) {
            return mExcelEngine.addFormulaString(formulaID, string);
        }

        void changeLocale(char[][] numberFormats)
        {
            mExcelEngine.changeLocale(numberFormats);
        }
        
        protected OfficeEngine getEngine() {
            return mExcelEngine;
        }

        protected Object createDocument(String fileName, int format, ProgressCallback progress)
        {
            return mExcelEngine.createDocument(fileName, format, progress);
        }
		  
        protected Object openDocument(String fileName, String password, ProgressCallback progress)
        {
            return mExcelEngine.openDocument(fileName, password, progress);
        }

        protected void onEngineThreadProgress()
        {
            onEngineProgress();
        }

        protected void onEngineThreadOpenCompletion(Object file, Throwable error)
        {
            // The object returned by openDocument must be a SheetToGoFile, or this cast throws.
            onOpenCompletion((SheetToGoFile)file, error);
        }
        
        protected void onEngineThreadSaveCompletion(Throwable error) 
        {
            onSaveCompletion(error);
        }
    }

    /**
     * Holds the position of a find or replace between calls so that "find next" resumes after the
     * last hit. A sheet of -1 means no search is in progress.
     */
    private static final class FindState
    {
        String findString;
        int flags;
        CellRange selection;
        CellRef startCell;

        int sheet;
        int totalCellCount;
        CellIterator cellIter;
        StringBuffer cellContents;

        private boolean mLoopedAround;

        FindState() {
            findString = "";
            selection = new CellRange();
            startCell = new CellRef();
            sheet = -1;
            cellIter = new CellIterator();
            cellContents = new StringBuffer();
        }

        /**
         * Marks the search as not started, so the next advanceToNextSheet starts over at
         * startCell's sheet.
         */
        void reset() {
            sheet = -1;
        }

        /**
         * The state is kept only when the new selection is a single cell on the same sheet,
         * sitting exactly on the iterator's current cell (where the last find left it). Any other
         * selection, including any multi-cell range, restarts the search.
         */
        void selectionChanged(int newSheet, CellRange newSelection) {
            if ((newSheet != sheet) ||
                    !newSelection.isAnchor(cellIter.currentCell.row,
                                           cellIter.currentCell.column) ||
                    (newSelection.rowExtension != 0) ||
                    (newSelection.columnExtension != 0)) {
                reset();
            }
        }
		  
        boolean loopedAround() {
            return mLoopedAround;
        }

        /**
         * Restarts the iterator at the top-left of either the used area of the sheet or the
         * selection. That lets the search reach the cells before the start cell; mLoopedAround
         * tells the caller this second pass has begun.
         */
        void loopAround(SheetToGoFile file) {
            // Zero extents mean a single-cell selection, which is treated as searching the whole
            // sheet rather than just one cell.
            if ((selection.rowExtension == 0) &&
                    (selection.columnExtension == 0))
                cellIter.init(file, sheet, 0, 0, 0, 0,
                              file.mSheets[sheet].lastDataRow,
                              file.mSheets[sheet].lastDataColumn);
            else
                cellIter.init(file, sheet, 0, 0, selection.top(),
                              selection.left(), selection.bottom(),
                              selection.right());
            mLoopedAround = true;
        }

        void advanceToNextSheet(SheetToGoFile file) {
            // flag bit 1 keeps the search on the starting sheet
            if ((sheet == -1) || ((flags & FIND_FLAG_SEARCH_SHEET_ONLY) != 0))
                sheet = startCell.sheet;
            else
                sheet = (sheet + 1) % file.mSheets.length;

            // On the starting sheet, the iterator begins one column past the start cell, so the
            // start cell is examined last. For example, a start at row 4, column 2 begins at row
            // 4, column 3.
            if (sheet == startCell.sheet) {
                if ((selection.rowExtension == 0) &&
                        (selection.columnExtension == 0))
                    cellIter.init(file, sheet, startCell.row, startCell.col + 1,
                                  0, 0, file.mSheets[sheet].lastDataRow,
                                  file.mSheets[sheet].lastDataColumn);
                else
                    cellIter.init(file, sheet, startCell.row, startCell.col + 1,
                                  selection.top(), selection.left(),
                                  selection.bottom(), selection.right());
            }
            else {
                // Other sheets are searched from their first cell with no bounds given here.
                cellIter.init(file, sheet, 0, 0);
            }

            // Every new sheet pass begins as a first pass.
            mLoopedAround = false;
        }

        /**
         * Returns -1 on any sheet other than the starting one, since the start position only
         * applies there.
         */
        int getStartRowInSheet() {
            return (sheet == startCell.sheet) ? startCell.row : -1;
        }

        int getStartColInSheet() {
            return (sheet == startCell.sheet) ? startCell.col : -1;
        }
    }
}
