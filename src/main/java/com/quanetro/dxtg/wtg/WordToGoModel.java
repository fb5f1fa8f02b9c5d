/*
 * Keeps one open document's text, formats and side structures in memory and edits them in place
 * for the view. All text sits in one offset space split over StringBuffers, with the domains laid
 * end to end. A set of plexes maps ranges of that space to paragraph, run, field, note, revision
 * and other data. Each edit runs beginEdit, then recordDataChange for the view, then removeText
 * and insertText, which shift every plex, bookmark and domain count together, and ends with
 * endEdit, which writes the journal entry and the closing undo part. State is guarded by the
 * model's own lock, and the public edit methods broadcast selection and data changes only after
 * releasing it.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.OfficeEngine;
import com.quanetro.dxtg.common.OfficeEngineThread;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.wtg.word.WordEngine;
import com.quanetro.dxtg.wtg.wtgfile.AutoNumberFormat;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.ParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import com.quanetro.dxtg.wtg.wtgfile.WtgChars;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * The word processor's document model. It opens, creates and saves documents through a
 * WordEngine on an engine thread, serves the translated WordToGoFile to the view and edits it in
 * place. Every edit is written to the SaveChangeLog journal, which WordEngine.applyChanges replays
 * into the file on save, and to the UndoChangeLog, which holds what undo and redo need.
 */
public class WordToGoModel implements DataProvider, SelectionChanger, DisplayableTextProvider
{
    /**
     * The charset of the plain-text clipboard file.
     */
    public static final String TEXT_CLIPBOARD_ENC = "UTF-8";

    // Edit actions passed to setText.
    private static final int ACTION_INSERT = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_BACKSPACE = 2;
    /**
     * In setTextInternal a smart tab inside a table moves between cells. Outside a table, a
     * forward smart tab while editing types the given text, and a reverse smart tab does nothing.
     */
    private static final int ACTION_SMART_TAB = 32;
    private static final int ACTION_REVERSE_SMART_TAB = 64;

    // Edit types asked about by isEditTypePossible.
    private static final int EDIT_TYPE_UNDO = 0;
    private static final int EDIT_TYPE_REDO = 1;
    /**
     * Any other edit type asked about is possible whenever the document is not read-only.
     */
    private static final int EDIT_TYPE_COMMENT = 9;

    // The indent step of increaseIndent and decreaseIndent, in twips (half an inch).
    private static final int INDENT_STEP = 720;

    // The default table width when a row has no page width to go by, in twips (six inches).
    private static final int DEFAULT_TABLE_WIDTH = 8640;

    /**
     * Carries the selection and data change broadcasts, which setSelection and broadcastDataChange
     * send after the model lock has been released.
     */
    private ListenerManager mListenerManager;
    /**
     * Handed to every plex at construction, and supplies the pooled SelectionChangeMessage that
     * setSelection returns after broadcasting.
     */
    private WordToGoObjectPool mObjectPool;
    private ResourceManager mResourceManager;
    /**
     * Told of engine progress and of open and save completion; the open and save handlers call it
     * only after updating the model's own state.
     */
    private ModelStatusCallback mModelStatusCallback;

    /**
     * Null until a document is opened or created, and again after killEngineThread. Graphic, chart
     * and custom link lookups go through it, so they need an open document.
     */
    private WordEngineThread mEngineThread;
    /**
     * The document as the engine translated it, null while none is open; many DataProvider methods
     * read it without a null check. Edits change its text buffers, domain counts and offset
     * vectors in place.
     */
    private WordToGoFile mFile;
    /**
     * Set from isSuspended by openDocument and createDocument, read once by onOpenCompletion to
     * choose between replaying the journals and starting them fresh, then cleared.
     */
    private boolean mRecoverAfterOpen;
    /**
     * When false, getDisplayableRange reports text under a tracked deletion as hidden and not
     * displayable.
     */
    private boolean mShowTrackDeletions;

    // The selection: start is the anchor, end the active edge.
    private int mSelectionStart;
    /**
     * Start may be greater than end; getNormalizedStart and getNormalizedEnd give the ordered pair
     * that edits and queries work on.
     */
    private int mSelectionEnd;

    // Plexes over the file's offset vectors.
    private Vector mDeleteQueue = new Vector();
    /**
     * Index 0 of mPlexes. insertSegment and removeText call this plex and the character plex
     * directly, and loop over the rest of mPlexes from index 2.
     */
    private ParaFormattingPlex mParaPlex = new ParaFormattingPlex();
    private CharFormattingPlex mCharPlex = new CharFormattingPlex();
    private GraphicsPlex mGraphicsPlex = new GraphicsPlex();
    private FieldPlex mFieldPlex = new FieldPlex();
    private SubDocRefPlex mFootnoteRefPlex = new SubDocRefPlex();
    private SubDocRefPlex mEndnoteRefPlex = new SubDocRefPlex();
    private CommentRefPlex mCommentRefPlex = new CommentRefPlex();
    private WordToGoRangePlex mFootnoteTextPlex = new WordToGoRangePlex();
    private WordToGoRangePlex mEndnoteTextPlex = new WordToGoRangePlex();
    private WordToGoRangePlex mCommentTextPlex = new WordToGoRangePlex();
    private TextboxTextPlex mTextboxTextPlex = new TextboxTextPlex();
    private TextboxRefPlex mTextboxRefPlex = new TextboxRefPlex(mTextboxTextPlex);
    private EditableRangePlex mEditableRangePlex = new EditableRangePlex();
    private WordToGoRangePlex mTableOfContentsPlex = new WordToGoRangePlex();
    private TrackDeletePlex mTrackDeletePlex = new TrackDeletePlex();
    private TrackInsertPlex mTrackInsertPlex = new TrackInsertPlex();
    private TrackCharFormatPlex mTrackCharFormatPlex = new TrackCharFormatPlex(mCharPlex);
    private TrackParaFormatPlex mTrackParaFormatPlex = new TrackParaFormatPlex();
    /**
     * Not part of mPlexes, so every text shift, undo serialization, undo and redo calls it
     * separately, after the plexes.
     */
    private BookmarkManager mBookmarkManager = new BookmarkManager();

    // Every plex that takes part in text shifts and undo, in undo object id order.
    private WordToGoPlex[] mPlexes;

    // The journals.
    private SaveChangeLog mSaveChangeLog = new SaveChangeLog();
    /**
     * Read backward by undo and forward by redo. Each record holds one contiguous part of an edit,
     * flagged first or last, so one step spans all of an edit's parts.
     */
    private UndoChangeLog mUndoChangeLog = new UndoChangeLog();
    /**
     * The save changes gathered during one edit. endEdit writes them to the journal in one call;
     * an edit that gathered none writes neither a journal entry nor an undo record.
     */
    private Vector mPendingSaveChanges = new Vector();
    /**
     * Holds the domain, type, offset and counts of the part being built, or of the record just
     * read; its first and last flags bound an edit's parts.
     */
    private GenericUndoChange mGenericUndoChange = new GenericUndoChange();
    /**
     * Holds the text a part inserted and the text it deleted, which applyUndoRecord puts back.
     */
    private TextUndoChange mTextUndoChange = new TextUndoChange();
    /**
     * Position in the undo log, shared by writing and reading records.
     */
    private UndoFileInfo mUndoFileInfo = new UndoFileInfo();
    /**
     * Takes the one-byte undo object id that leads each change inside a record.
     */
    private DataBuffer mUndoReadBuffer = new DataBuffer();
    /**
     * True from beginEdit until the first part is written, so only that part carries the
     * start-of-run flag.
     */
    private boolean mFirstEditPart;
    /**
     * Reused by every edit, undo and redo; initDataChanges in beginEdit, undo and redoInternal
     * clears it before the change is built.
     */
    private DataChangeMessage mDataChangeMessage = new DataChangeMessage();

    // Track changes.
    private boolean mTrackChangesEnabled;
    private String mAuthor;
    /**
     * Set only while showRevision moves the selection, so getCurrentRevision looks at the
     * revision's start; -1 at all other times.
     */
    private int mCurrentRevisionCp = -1;

    // Find state.
    private String mFindString;
    private int mFindType;
    /**
     * Where the current find run first matched, or -1 when none is running. Committed edits, undo,
     * redo, open and close reset it, after which findNext reports not found.
     */
    private int mFindStartOffset = -1;
    private boolean mFindWrapped;

    // Scratch objects.
    private XYDimension mGraphicDimensions = new XYDimension();
    /**
     * Read buffer for pastePlainText; its contents are overwritten on each read.
     */
    private char[] mCharBuffer = new char[256];

    /**
     * Each plex gets the object pool, its per-entry data size, the shared delete queue and its
     * undo object id. The footnote and endnote plexes carry no per-entry data, so their size is 0.
     * No plex sees a file until resetPlexes runs on open.
     */
    public WordToGoModel(ListenerManager listenerManager,
                         WordToGoObjectPool objectPool,
                         ResourceManager resourceManager,
                         ModelStatusCallback callback,
                         boolean showDeletions)
    {
        mListenerManager = listenerManager;
        mObjectPool = objectPool;
        mResourceManager = resourceManager;
        mModelStatusCallback = callback;
        mShowTrackDeletions = showDeletions;

        // The delete queue given to every plex is emptied by beginEdit and endEdit, so it holds
        // entries only while one edit is in progress.
        mParaPlex.init(objectPool, WordToGoFile.PARA_DATA_SIZE, mDeleteQueue, UndoObjectIds.PARAGRAPH_FORMAT_PLEX_ID);
        mCharPlex.init(objectPool, WordToGoFile.CHAR_DATA_SIZE, mDeleteQueue, UndoObjectIds.CHARACTER_FORMAT_PLEX_ID);
        mGraphicsPlex.init(objectPool, WordToGoFile.GRAPHIC_DATA_SIZE, mDeleteQueue, UndoObjectIds.GRAPHICS_PLEX_ID);
        mFieldPlex.init(objectPool, WordToGoFile.FIELD_DATA_SIZE, mDeleteQueue, UndoObjectIds.FIELD_PLEX_ID);
        mFootnoteRefPlex.init(objectPool, 0, mDeleteQueue, UndoObjectIds.FOOTNOTE_REF_PLEX_ID);
        mFootnoteRefPlex.setDomain(DOMAIN_FOOTNOTE);
        mEndnoteRefPlex.init(objectPool, 0, mDeleteQueue, UndoObjectIds.ENDNOTE_REF_PLEX_ID);
        mEndnoteRefPlex.setDomain(DOMAIN_ENDNOTE);
        mCommentRefPlex.init(objectPool, WordToGoFile.COMMENT_REF_DATA_SIZE, mDeleteQueue, UndoObjectIds.COMMENT_REF_PLEX_ID);
        mCommentRefPlex.setDomain(DOMAIN_COMMENT);
        mTextboxRefPlex.init(objectPool, WordToGoFile.TEXTBOX_REF_DATA_SIZE, mDeleteQueue, UndoObjectIds.TEXTBOX_REF_PLEX_ID);
        mFootnoteTextPlex.init(objectPool, 0, mDeleteQueue, UndoObjectIds.FOOTNOTE_TEXT_PLEX_ID);
        mEndnoteTextPlex.init(objectPool, 0, mDeleteQueue, UndoObjectIds.ENDNOTE_TEXT_PLEX_ID);
        mCommentTextPlex.init(objectPool, 0, mDeleteQueue, UndoObjectIds.COMMENT_TEXT_PLEX_ID);
        mTextboxTextPlex.init(objectPool, WordToGoFile.TEXTBOX_TEXT_DATA_SIZE, mDeleteQueue, UndoObjectIds.TEXTBOX_TEXT_PLEX_ID);
        mEditableRangePlex.init(objectPool, WordToGoFile.EDITABLE_DATA_SIZE, mDeleteQueue, UndoObjectIds.EDITABLE_RANGE_PLEX_ID);
        mTableOfContentsPlex.init(objectPool, WordToGoFile.TABLE_OF_CONTENTS_DATA_SIZE, mDeleteQueue, UndoObjectIds.TABLE_OF_CONTENTS_PLEX_ID);
        mTrackDeletePlex.init(objectPool, WordToGoFile.TRACK_DELETE_DATA_SIZE, mDeleteQueue, UndoObjectIds.TRACK_DELETE_PLEX_ID);
        mTrackInsertPlex.init(objectPool, WordToGoFile.TRACK_INSERT_DATA_SIZE, mDeleteQueue, UndoObjectIds.TRACK_INSERT_PLEX_ID);
        mTrackCharFormatPlex.init(objectPool, WordToGoFile.TRACK_CHAR_FORMAT_DATA_SIZE, mDeleteQueue, UndoObjectIds.TRACK_CHAR_FORMAT_PLEX_ID);
        mTrackParaFormatPlex.init(objectPool, WordToGoFile.TRACK_PARA_FORMAT_DATA_SIZE, mDeleteQueue, UndoObjectIds.TRACK_PARA_FORMAT_PLEX_ID);
        mBookmarkManager.init(objectPool);
        mUndoChangeLog.init(resourceManager);

        // The array order is also the order undo records are written in and the order redo walks;
        // undo walks it backward. Index 0 and 1 must stay the paragraph and character plexes.
        mPlexes = new WordToGoPlex[] {
            mParaPlex, mCharPlex, mGraphicsPlex, mFieldPlex, mFootnoteRefPlex, mEndnoteRefPlex,
            mCommentRefPlex, mTextboxRefPlex, mFootnoteTextPlex, mEndnoteTextPlex,
            mCommentTextPlex, mTextboxTextPlex, mEditableRangePlex, mTableOfContentsPlex,
            mTrackDeletePlex, mTrackInsertPlex, mTrackCharFormatPlex, mTrackParaFormatPlex
        };
    }

    //
    // Document lifecycle
    //

    void openDocument(String filePath, boolean isSuspended, String password)
    {
        // A thread left by an open that failed, e.g. on its password, ends first.
        killEngineThread();
        // Read later by onOpenCompletion. The open itself runs on the new thread, so this method
        // returns before the document is available.
        mRecoverAfterOpen = isSuspended;
        mEngineThread = new WordEngineThread();
        mEngineThread.start();
        mEngineThread.openDocument(filePath, password);
    }

    /**
     * The same sequence as openDocument, except that the engine creates a new file in the given
     * format instead of reading one.
     */
    void createDocument(String filePath, int fileFormat, boolean isSuspended)
    {
        killEngineThread();
        mRecoverAfterOpen = isSuspended;
        mEngineThread = new WordEngineThread();
        mEngineThread.start();
        mEngineThread.createDocument(filePath, fileFormat);
    }

    synchronized void reestablishDocumentConnection()
    {
        // Assumes an engine thread exists; the reconnect itself is left to the thread.
        mEngineThread.reestablishDocumentConnection();
    }

    synchronized void terminateDocumentConnection()
    {
        // Both journals are flushed to disk before the engine connection ends, so their edits are
        // on disk when the connection is gone.
        mSaveChangeLog.flush();
        mUndoChangeLog.flush();
        mEngineThread.terminateDocumentConnection();
    }

    void saveDocument()
    {
        // Undone changes are cut from the journal before the engine replays it.
        mSaveChangeLog.flush();
        // The engine gets the journal's path and replays it into the file. onSaveCompletion
        // empties both journals once the engine reports success.
        mEngineThread.saveDocument(mSaveChangeLog.getFilePath());
    }

    /**
     * As saveDocument, but the engine writes the result to the new path.
     */
    void saveDocumentAs(String filePath)
    {
        mSaveChangeLog.flush();
        mEngineThread.saveDocumentAs(filePath, mSaveChangeLog.getFilePath());
    }

    void closeDocument()
    {
        // The thread ends first; then the file, selection and find run are dropped, and both
        // journals are closed without a flush.
        killEngineThread();
        mFile = null;
        mSelectionStart = mSelectionEnd = 0;
        mFindStartOffset = -1;
        mSaveChangeLog.close();
        mUndoChangeLog.close();
    }

    synchronized void freeMemoryForError()
    {
        // With no engine thread there is nothing to free.
        if (mEngineThread != null) {
            mEngineThread.freeMemoryForError();
        }
    }

    synchronized String getOpenDocumentPath()
    {
        return (mEngineThread == null) ? null : mEngineThread.getOpenDocumentPath();
    }

    synchronized boolean isDocumentReadOnly()
    {
        // Either protection kind counts here. The edit methods check only PROT_READ_ONLY, through
        // isDocumentReadOnlyInternal.
        return mFile != null && (mFile.mProtectionFlags &
            (WordToGoFile.PROT_PASSWORD_TO_MODIFY | WordToGoFile.PROT_READ_ONLY)) != 0;
    }

    synchronized int getPercentComplete()
    {
        return (mEngineThread == null) ? 0 : mEngineThread.getPercentComplete();
    }

    synchronized boolean getDocumentEdited()
    {
        // Any journal entry counts as an edit, including a track-changes mode switch written by
        // setTrackChangesMode.
        return !mSaveChangeLog.isEmpty();
    }

    /**
     * Keeps the journals on disk, so a document suspended now can be reopened with its edits.
     */
    void createFileSnapshot(String snapshotId)
    {
        // Flushing puts every edit made so far into the journal files, which a reopen of the
        // suspended document reads back.
        mSaveChangeLog.flush();
        mUndoChangeLog.flush();
    }

    /**
     * The journals are the snapshot; reading them back happens when a suspended document is
     * reopened, so there is nothing to compare here.
     */
    void compareFileSnapshot(String snapshotId)
    {
    }

    /**
     * An engine thread that has already ended only has its document closed. A live one is told to
     * stop, then interrupted and joined until it is dead; exceptions from the join are swallowed,
     * so the loop simply tries again.
     */
    private void killEngineThread()
    {
        if (mEngineThread == null || !mEngineThread.isAlive()) {
            if (mEngineThread != null) {
                mEngineThread.closeDocument();
            }
            mEngineThread = null;
            return;
        }
        mEngineThread.stopThis();
        while (mEngineThread.isAlive()) {
            try {
                mEngineThread.interrupt();
                mEngineThread.join();
            } catch (Exception e) { }
        }
        mEngineThread = null;
    }

    /**
     * Passes progress straight to the status callback without taking the model lock.
     */
    private void onEngineProgress()
    {
        mModelStatusCallback.onModelProgress();
    }

    private void onOpenCompletion(WordToGoFile file, Throwable error)
    {
        // The file is installed under the model lock. A failure while resetting the plexes or
        // replaying the journals becomes the reported error, so the callback below hears of
        // exactly one outcome.
        if (error == null) {
            try {
                synchronized (this) {
                    mFile = file;
                    resetPlexes();
                    mSelectionStart = mSelectionEnd = 0;
                    mFindStartOffset = -1;
                    mCurrentRevisionCp = -1;
                    if (mRecoverAfterOpen) {
                        // A suspended document comes back with the edits its journals hold.
                        mSaveChangeLog.unsuspend();
                        mUndoChangeLog.unsuspend();
                        // Each pass of redoInternal steps the save journal forward one edit and
                        // replays that edit's undo records, until the undo log has nothing left to
                        // redo.
                        while (mUndoChangeLog.canRedo()) {
                            redoInternal();
                        }
                    } else {
                        // A document that was not suspended starts with both journals empty, by
                        // closing and reopening them.
                        mSaveChangeLog.close();
                        mSaveChangeLog.open();
                        mUndoChangeLog.close();
                        mUndoChangeLog.open();
                    }
                    // Cleared so that a later open which is not a resume does not replay anything.
                    mRecoverAfterOpen = false;
                }
            } catch (Throwable t) {
                error = t;
            }
        }
        // Reached whether or not the open worked, outside the model lock.
        mModelStatusCallback.onOpenCompletion(error);
    }

    private void onSaveCompletion(Throwable error)
    {
        if (error == null) {
            synchronized (this) {
                // The engine's document now holds every change, so the journal starts again.
                mSaveChangeLog.empty();
                mUndoChangeLog.empty();
                // After a successful save the in-memory file no longer carries either protection
                // flag, so isDocumentReadOnly reports false from then on.
                mFile.mProtectionFlags &= ~(WordToGoFile.PROT_PASSWORD_TO_MODIFY | WordToGoFile.PROT_READ_ONLY);
            }
        }
        mModelStatusCallback.onSaveCompletion(error);
    }

    /**
     * Points each plex at the new file's offset vectors and data, builds the table of contents
     * ranges from the fields, and turns tracking off. The field and character plexes are reset
     * before the table of contents scan, which reads fields and field code text through them.
     */
    private void resetPlexes()
    {
        WordToGoFile f = mFile;
        mParaPlex.reset(f, f.mParaOffsets, f.mParaData);
        mCharPlex.reset(f, f.mCharOffsets, f.mCharData);
        mGraphicsPlex.reset(f, f.mGraphicOffsets, f.mGraphicData);
        mFieldPlex.reset(f, f.mFieldOffsets, f.mFieldData);
        mFootnoteRefPlex.reset(f, f.mFootnoteRefOffsets, null);
        mEndnoteRefPlex.reset(f, f.mEndnoteRefOffsets, null);
        mCommentRefPlex.reset(f, f.mCommentRefOffsets, f.mCommentRefData);
        mTextboxRefPlex.reset(f, f.mTextboxRefOffsets, f.mTextboxRefData);
        mFootnoteTextPlex.reset(f, f.mFootnoteTextOffsets, null);
        mEndnoteTextPlex.reset(f, f.mEndnoteTextOffsets, null);
        mCommentTextPlex.reset(f, f.mCommentTextOffsets, null);
        mTextboxTextPlex.reset(f, f.mTextboxTextOffsets, f.mTextboxTextData);
        mEditableRangePlex.reset(f, f.mEditableOffsets, f.mEditableData);
        // Each table of contents field, begin to end, is a range; the rest are not.
        f.mTableOfContentsOffsets.addElement(0);
        // The offsets start at 0 and alternate gap and TOC ranges, each tagged by one data byte.
        // With one TOC field from 10 to its end marker at 40 in 100 characters, the offsets become
        // 0, 10, 41, 100 and the tags NON, TOC, NON.
        for (int i = 0; i + 1 < mFieldPlex.getNumItems(); i++) {
            if (mFieldPlex.getMarkerType(i) == WordToGoFile.FIELD_BEGIN && getFieldVariant(i) == WordToGoFile.FIELD_TOC) {
                int end = getFieldEndIndex(i);
                int start = mFieldPlex.getCharOffsetFromIndex(i);
                // A field that starts right where the previous range ended gets no gap range
                // before it.
                if (start > f.mTableOfContentsOffsets.lastElement()) {
                    f.mTableOfContentsData.writeByte(WordToGoFile.NON_TABLE_OF_CONTENTS);
                    f.mTableOfContentsOffsets.addElement(start);
                }
                f.mTableOfContentsData.writeByte(WordToGoFile.TABLE_OF_CONTENTS);
                // A TOC field without an end marker runs to the end of all text, and the scan
                // stops there.
                f.mTableOfContentsOffsets.addElement((end < 0) ? getTotalNumChars() : mFieldPlex.getCharOffsetFromIndex(end) + 1);
                i = (end < 0) ? mFieldPlex.getNumItems() : end;
            }
        }
        // A last non-TOC range closes the vector at the text end, leaving one more offset than
        // there are tag bytes.
        if (f.mTableOfContentsOffsets.lastElement() < getTotalNumChars()) {
            f.mTableOfContentsData.writeByte(WordToGoFile.NON_TABLE_OF_CONTENTS);
            f.mTableOfContentsOffsets.addElement(getTotalNumChars());
        }
        mTableOfContentsPlex.reset(f, f.mTableOfContentsOffsets, f.mTableOfContentsData);
        mTrackDeletePlex.reset(f, f.mTrackDeleteOffsets, f.mTrackDeleteData);
        mTrackInsertPlex.reset(f, f.mTrackInsertOffsets, f.mTrackInsertData);
        mTrackCharFormatPlex.reset(f, f.mTrackCharFormatOffsets, f.mTrackCharFormatData);
        mTrackParaFormatPlex.reset(f, f.mTrackParaFormatOffsets, f.mTrackParaFormatData);
        mBookmarkManager.reset(f, this);
        // Drops any format left waiting at the insertion point from before the reset.
        mCharPlex.clearInsertionPointFormat(true);
        // Tracking starts off for each document, as ActionManager sets it on open.
        mTrackChangesEnabled = false;
        TrackChangePlex[] trackPlexes = getTrackPlexes();
        for (int i = 0; i < trackPlexes.length; i++) {
            // Each track plex is switched off with no author (-1) and a date of 0.
            trackPlexes[i].setTrackChanges(false, -1, 0);
        }
    }

    /**
     * Runs the WordEngine's open, create and save off the UI thread.
     */
    private final class WordEngineThread extends OfficeEngineThread
    {
        private WordEngine mWordEngine = new WordEngine();

        protected OfficeEngine getEngine() {
            return mWordEngine;
        }

        protected Object createDocument(String fileName, int format, ProgressCallback progress)
        {
            return mWordEngine.createDocument(fileName, format, progress);
        }

        protected Object openDocument(String fileName, String password, ProgressCallback progress)
        {
            return mWordEngine.openDocument(fileName, password, progress);
        }

        protected void onEngineThreadProgress()
        {
            onEngineProgress();
        }

        /**
         * The engine's result is cast to the translated file; onOpenCompletion reads it only when
         * error is null.
         */
        protected void onEngineThreadOpenCompletion(Object file, Throwable error)
        {
            onOpenCompletion((WordToGoFile)file, error);
        }

        protected void onEngineThreadSaveCompletion(Throwable error)
        {
            onSaveCompletion(error);
        }

        /**
         * These three call the engine directly on whichever thread calls them.
         */
        InputStream getGraphic(int graphicId) {
            return mWordEngine.getGraphic(graphicId);
        }

        Chart getChart(int graphicId) {
            return mWordEngine.getChart(graphicId);
        }

        String getCustomFieldLink(int linkId) {
            return mWordEngine.getCustomFieldLink(linkId);
        }
    }

    //
    // Text storage and domains
    //

    /**
     * The domains follow one another in the character space: main, footnotes, comments, endnotes,
     * textboxes.
     */
    int getDomainStartOffset(int domain)
    {
        int offset = 0;
        // The cases fall through, so each domain's start is the sum of the counts of the domains
        // before it. For DOMAIN_ENDNOTE with main 100, footnotes 20 and comments 5 the result is 5
        // + 20 + 100 = 125; DOMAIN_MAIN and unknown domains start at 0.
        switch (domain) {
            case DOMAIN_TEXTBOX:
                offset += mFile.mEndnoteTextCount;
            case DOMAIN_ENDNOTE:
                offset += mFile.mCommentTextCount;
            case DOMAIN_COMMENT:
                offset += mFile.mFootnoteTextCount;
            case DOMAIN_FOOTNOTE:
                offset += mFile.mMainTextCount;
            default:
                break;
        }
        return offset;
    }

    /**
     * Unknown domains, such as the filler position, count as holding no text.
     */
    private int getDomainTextCount(int domain)
    {
        switch (domain) {
            case DOMAIN_MAIN: return mFile.mMainTextCount;
            case DOMAIN_FOOTNOTE: return mFile.mFootnoteTextCount;
            case DOMAIN_COMMENT: return mFile.mCommentTextCount;
            case DOMAIN_ENDNOTE: return mFile.mEndnoteTextCount;
            case DOMAIN_TEXTBOX: return mFile.mTextboxTextCount;
            default: return 0;
        }
    }

    /**
     * Keeps the counts that fix every domain's start in step with each insert and delete; an
     * unknown domain is ignored.
     */
    private void adjustDomainTextCount(int domain, int delta)
    {
        switch (domain) {
            case DOMAIN_MAIN: mFile.mMainTextCount += delta; break;
            case DOMAIN_FOOTNOTE: mFile.mFootnoteTextCount += delta; break;
            case DOMAIN_COMMENT: mFile.mCommentTextCount += delta; break;
            case DOMAIN_ENDNOTE: mFile.mEndnoteTextCount += delta; break;
            case DOMAIN_TEXTBOX: mFile.mTextboxTextCount += delta; break;
            default: break;
        }
    }

    /**
     * The buffers together form one offset space, and the offset is walked down buffer by buffer.
     * With buffers of 10 and 5 characters, offset 12 reads index 2 of the second buffer. Past the
     * end of all text it returns '\0'.
     */
    private char getChar(int offset)
    {
        int n = mFile.mTextBuffers.size();
        for (int i = 0; i < n; i++) {
            StringBuffer buffer = (StringBuffer)mFile.mTextBuffers.elementAt(i);
            if (offset < buffer.length()) {
                return buffer.charAt(offset);
            }
            offset -= buffer.length();
        }
        return '\0';
    }

    /**
     * An empty or inverted range gives ""; a range running past the text end yields only the
     * characters that exist.
     */
    private String getString(int start, int end)
    {
        if (end <= start) {
            return "";
        }
        char[] chars = new char[end - start];
        int count = getText(start, end - start, chars, 0);
        return new String(chars, 0, count);
    }

    /**
     * Finds the buffer holding the offset. An offset equal to a buffer's length stays in that
     * buffer only if it is the last buffer. With buffers of 10 and 5, offset 10 inserts at index 0
     * of the second buffer, and offset 15 appends to the second. With no buffers at all, a new one
     * is added.
     */
    private void insertChars(int offset, String text)
    {
        int n = mFile.mTextBuffers.size();
        StringBuffer buffer = null;
        for (int i = 0; i < n; i++) {
            buffer = (StringBuffer)mFile.mTextBuffers.elementAt(i);
            if (offset <= buffer.length() && (offset < buffer.length() || i == n - 1)) {
                break;
            }
            offset -= buffer.length();
        }
        if (buffer == null) {
            buffer = new StringBuffer();
            mFile.mTextBuffers.addElement(buffer);
        }
        buffer.insert(offset, text);
    }

    /**
     * Deletes across buffer boundaries: each buffer gives up what it holds of the range, and later
     * buffers are cut from their start. Buffers are kept even when they become empty.
     */
    private void deleteChars(int start, int end)
    {
        int count = end - start;
        int n = mFile.mTextBuffers.size();
        for (int i = 0; i < n && count > 0; i++) {
            StringBuffer buffer = (StringBuffer)mFile.mTextBuffers.elementAt(i);
            int length = buffer.length();
            if (start < length) {
                int removed = Math.min(count, length - start);
                buffer.delete(start, start + removed);
                count -= removed;
                start = 0;
            } else {
                start -= length;
            }
        }
    }

    //
    // DataProvider: text
    //

    @Override
    public synchronized int getTotalNumChars()
    {
        // The sum of the five domain counts, or 0 with no file.
        if (mFile == null) {
            return 0;
        }
        return mFile.mMainTextCount + mFile.mFootnoteTextCount + mFile.mCommentTextCount +
               mFile.mEndnoteTextCount + mFile.mTextboxTextCount;
    }

    @Override
    public synchronized int getDomain(int offset)
    {
        if (mFile == null || offset < 0) {
            return DOMAIN_UNKNOWN;
        }
        // Returns the first domain, tried in constant order from DOMAIN_MAIN to DOMAIN_TEXTBOX,
        // whose end lies past the offset, so empty domains never match. Any offset at or past the
        // total length is the filler.
        for (int domain = DOMAIN_MAIN; domain <= DOMAIN_TEXTBOX; domain++) {
            if (offset < getDomainStartOffset(domain) + getDomainTextCount(domain)) {
                return domain;
            }
        }
        // The position after the last domain is the document's filler character.
        return DOMAIN_FILLER_CHAR;
    }

    @Override
    public synchronized void getDomainRange(int domain, DataRange range)
    {
        // An empty domain gives an empty range at its start offset.
        range.startOffset = getDomainStartOffset(domain);
        range.endOffset = range.startOffset + getDomainTextCount(domain);
    }

    @Override
    public synchronized boolean doesDomainExist(int domain)
    {
        // A domain counts as existing only while it holds text.
        return mFile != null && getDomainTextCount(domain) > 0;
    }

    /**
     * Copies across buffer boundaries in the same way as getChar. The return value is the number
     * of characters copied, which is fewer than asked when the range runs past the end of the
     * text.
     */
    @Override
    public synchronized int getText(int startOffset, int charCount, char[] dest, int destOffset)
    {
        int copied = 0;
        int n = mFile.mTextBuffers.size();
        for (int i = 0; i < n && charCount > 0; i++) {
            StringBuffer buffer = (StringBuffer)mFile.mTextBuffers.elementAt(i);
            int length = buffer.length();
            if (startOffset < length) {
                int count = Math.min(charCount, length - startOffset);
                buffer.getChars(startOffset, startOffset + count, dest, destOffset + copied);
                copied += count;
                charCount -= count;
                startOffset = 0;
            } else {
                startOffset -= length;
            }
        }
        return copied;
    }

    /**
     * Main text only, without field codes, hidden text or field characters.
     */
    @Override
    public synchronized int readDisplayableText(int docPos, char[] charBuf, int charBufPos, int charsToCopy)
    {
        // Runs that getDisplayableRange rejects are skipped whole, at least one character at a
        // time, so the loop always advances. The return value counts the characters copied, not
        // the positions walked, and the caller's docPos is not advanced.
        int copied = 0;
        int end = mFile.mMainTextCount;
        DisplayableRange range = new DisplayableRange();
        while (docPos < end && copied < charsToCopy) {
            if (!getDisplayableRange(docPos, range)) {
                docPos = Math.max(range.endOffset, docPos + 1);
                continue;
            }
            char c = getChar(docPos);
            if (c != WtgChars.FIELD_BEGIN && c != WtgChars.FIELD_SEPARATOR && c != WtgChars.FIELD_END) {
                charBuf[charBufPos + copied++] = c;
            }
            docPos++;
        }
        return copied;
    }

    //
    // DataProvider: formats
    //

    private int getParaStyleCharFormatIndex(int offset)
    {
        // The paragraph style's character format lies under the run's format when formats are
        // resolved. A row end paragraph's format slot names a row format, so it has no style, and
        // an out-of-range style index also gives -1.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        if ((mParaPlex.getFormatFlags(paraIndex) & WordToGoFile.PARA_ROW_END) != 0) {
            return -1;
        }
        SparseParaFormat paraFormat = mFile.mParaFormats[mParaPlex.getFormatIndex(paraIndex)];
        if (paraFormat.styleIndex >= 0 && paraFormat.styleIndex < mFile.mStyles.length) {
            return mFile.mStyles[paraFormat.styleIndex].charFormatIndex;
        }
        return -1;
    }

    /**
     * Takes the run holding the offset and the style of the paragraph holding it, and lets
     * DataUtils.applyCharFormatChain combine them into result.
     */
    private void getResolvedCharFormat(int offset, SparseCharFormat result)
    {
        int runIndex = mCharPlex.getRangeIndex(offset);
        SparseCharFormat runFormat = mFile.mCharFormats[mCharPlex.getFormatIndex(runIndex)];
        DataUtils.applyCharFormatChain(result, getParaStyleCharFormatIndex(offset), runFormat, mFile);
    }

    private void getResolvedParaFormat(int paraIndex, SparseParaFormat result)
    {
        int formatIndex = mParaPlex.getFormatIndex(paraIndex);
        // A row end paragraph's index names its row format, so it shows the default paragraph.
        if ((mParaPlex.getFormatFlags(paraIndex) & WordToGoFile.PARA_ROW_END) != 0) {
            formatIndex = mFile.mDefaultParaFormatIndex;
        }
        DataUtils.applyParaFormatChain(result, mFile.mParaFormats[formatIndex], mFile);
        // A list override stored on the paragraph entry replaces the format's list index and
        // level; a value of 0 or less leaves the format's own list.
        int listOverrideIndex = mParaPlex.getListOverrideIndex(paraIndex);
        if (listOverrideIndex > 0) {
            result.listIndex = listOverrideIndex;
            result.listLevel = mParaPlex.getListLevel(paraIndex);
        }
    }

    @Override
    public synchronized void getCharRunInfo(int offset, DataRange retChar, CharFormat retCharFmt)
    {
        // A run spans from its own offset to the next run's offset. Either output may be null to
        // skip it.
        int runIndex = mCharPlex.getRangeIndex(offset);
        if (retChar != null) {
            retChar.startOffset = mCharPlex.getCharOffsetFromIndex(runIndex);
            retChar.endOffset = mCharPlex.getCharOffsetFromIndex(runIndex + 1);
        }
        if (retCharFmt != null) {
            SparseCharFormat format = new SparseCharFormat();
            getResolvedCharFormat(offset, format);
            retCharFmt.copy(format);
        }
    }

    @Override
    public synchronized void getParaInfo(int offset, ParaBounds paraBnds, ParaFormat paraFmt)
    {
        // Both outputs are optional. The format is resolved through the style chain and any list
        // override on the paragraph.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        if (paraBnds != null) {
            paraBnds.startOffset = mParaPlex.getCharOffsetFromIndex(paraIndex);
            paraBnds.endOffset = mParaPlex.getCharOffsetFromIndex(paraIndex + 1);
            paraBnds.height = mParaPlex.getParaHeightByIndex(paraIndex);
        }
        if (paraFmt != null) {
            SparseParaFormat format = new SparseParaFormat();
            getResolvedParaFormat(paraIndex, format);
            paraFmt.copy(format);
        }
    }

    @Override
    public synchronized void getRowInfo(int offset, int tableLevel, DataRange range, RowFormat rowFmt)
    {
        // The row format lives on the row end paragraph, the row's last paragraph, so its format
        // index is read from the paragraph holding rowEnd - 1.
        int rowStart = mParaPlex.getRowStartOffset(offset, tableLevel);
        int rowEnd = mParaPlex.getRowEndOffset(offset, tableLevel);
        if (range != null) {
            range.startOffset = rowStart;
            range.endOffset = rowEnd;
        }
        if (rowFmt != null) {
            int rowEndIndex = mParaPlex.getRangeIndex(rowEnd - 1);
            rowFmt.copy(mFile.mRowFormats[mParaPlex.getFormatIndex(rowEndIndex)]);
        }
    }

    @Override
    public synchronized void setParaHeight(int paraOffset, int height)
    {
        int domain = getDomain(paraOffset);
        // The filler character after the last domain is in no paragraph.
        if (domain != DOMAIN_FILLER_CHAR) {
            mParaPlex.setParaHeight(domain, paraOffset, height);
        }
    }

    @Override
    public synchronized int getNumPixels(int domain)
    {
        return mParaPlex.getNumPixels(domain);
    }

    @Override
    public synchronized void resetViewData()
    {
        // Only the paragraph plex is reset over the file's vectors; every other plex keeps its
        // state.
        mParaPlex.reset(mFile, mFile.mParaOffsets, mFile.mParaData);
    }

    @Override
    public synchronized void getFont(int fontIndex, FontInfo fontInfo)
    {
        // Copies only the name and hint into the caller's object; fontIndex must be a valid index
        // into the file's font table.
        FontInfo font = mFile.mFonts[fontIndex];
        fontInfo.name = font.name;
        fontInfo.hint = font.hint;
    }

    @Override
    public synchronized int getNumFonts()
    {
        return (mFile == null) ? 0 : mFile.mFonts.length;
    }

    //
    // DataProvider: lists
    //

    private ListLevel getListLevelFormat(int listOverrideIndex, int level)
    {
        // List override indexes are 1-based and 0 means no list, so override n is entry n - 1. The
        // override leads to its abstract list, whose level is returned. Any index out of range, or
        // a list with no levels, gives null.
        if (listOverrideIndex <= 0 || listOverrideIndex > mFile.mListOverrides.length) {
            return null;
        }
        int abstractIndex = mFile.mListOverrides[listOverrideIndex - 1].abstractListIndex;
        if (abstractIndex < 0 || abstractIndex >= mFile.mListFormats.length) {
            return null;
        }
        ListLevel[] levels = mFile.mListFormats[abstractIndex].levels;
        if (levels == null || level < 0 || level >= levels.length) {
            return null;
        }
        return levels[level];
    }

    @Override
    public synchronized void getAutoNumberFormat(int offset, AutoNumberFormat autoNumFmt)
    {
        // Reset first, so a paragraph outside every list reports the reset values.
        autoNumFmt.reset();
        int paraIndex = mParaPlex.getRangeIndex(offset);
        ListLevel level = getListLevelFormat(mParaPlex.getListOverrideIndex(paraIndex),
                                             mParaPlex.getListLevel(paraIndex));
        if (level != null) {
            autoNumFmt.formatString = (level.text == null) ? "" : level.text;
            autoNumFmt.alignment = level.alignment;
            // Numbered levels are measured from their actual string.
            autoNumFmt.formatType = (level.formatType == ListLevel.FORMAT_BULLET) ?
                                    ListLevel.FORMAT_BULLET : -1;
        }
    }

    @Override
    public synchronized void getAutoNumberCharacterFormat(int offset, int listIndex, int level, CharFormat charFmt)
    {
        SparseCharFormat format = new SparseCharFormat();
        // The number takes the format of the paragraph mark, then the level's own format.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        int paraEnd = mParaPlex.getCharOffsetFromIndex(paraIndex + 1);
        // The number is formatted like the paragraph mark, the paragraph's last character at
        // paraEnd - 1.
        getResolvedCharFormat(Math.max(paraEnd - 1, offset), format);
        ListLevel listLevel = getListLevelFormat(listIndex, level);
        if (listLevel != null && listLevel.charFormatIndex >= 0 &&
            listLevel.charFormatIndex < mFile.mCharFormats.length) {
            // Only the properties the level's own format sets are laid over the mark's format.
            DataUtils.applyUsedCharProperties(format, mFile.mCharFormats[listLevel.charFormatIndex]);
        }
        charFmt.copy(format);
    }

    /**
     * The number of a list paragraph, counted over the paragraphs above it in the same list.
     */
    @Override
    public synchronized String getAutoNumberString(int offset)
    {
        // Counts over every paragraph up to this one that belongs to the same abstract list, level
        // by level. The first paragraph at a level, or one flagged PARA_STARTS_LIST, starts at the
        // level's startAtValue (1 when the level has no format). Later ones add 1, and any
        // paragraph clears the counts of all deeper levels.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        int listOverrideIndex = mParaPlex.getListOverrideIndex(paraIndex);
        int level = mParaPlex.getListLevel(paraIndex);
        ListLevel listLevel = getListLevelFormat(listOverrideIndex, level);
        if (listLevel == null) {
            return "";
        }
        int abstractIndex = mParaPlex.getAbstractListIndex(paraIndex);
        int[] counts = new int[ListFormat.LEVEL_COUNT];
        for (int i = 0; i <= paraIndex; i++) {
            if (mParaPlex.getListOverrideIndex(i) <= 0 ||
                mParaPlex.getAbstractListIndex(i) != abstractIndex) {
                continue;
            }
            int l = mParaPlex.getListLevel(i);
            if (l < 0 || l >= counts.length) {
                continue;
            }
            ListLevel lvl = getListLevelFormat(mParaPlex.getListOverrideIndex(i), l);
            if ((mParaPlex.getFormatFlags(i) & WordToGoFile.PARA_STARTS_LIST) != 0 || counts[l] == 0) {
                counts[l] = (lvl == null) ? 1 : lvl.startAtValue;
            } else {
                counts[l]++;
            }
            // Deeper levels start again below a higher one.
            for (int deeper = l + 1; deeper < counts.length; deeper++) {
                counts[deeper] = 0;
            }
        }
        StringBuffer result = new StringBuffer();
        String text = (listLevel.text == null) ? "" : listLevel.text;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int placeholder = -1;
            // A level text character below LEVEL_COUNT stands for that level's number, and so does
            // %n with a digit n, counted from 1. With text "%1.%2" and counts 3 and 2 the result
            // is 3.2, each number written in its own level's style; a count of 0 prints as 1.
            if (c < ListFormat.LEVEL_COUNT) {
                placeholder = c;
            } else if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                placeholder = text.charAt(++i) - '1';
            }
            if (placeholder >= 0 && placeholder < counts.length) {
                ListLevel placeLevel = getListLevelFormat(listOverrideIndex, placeholder);
                // A placeholder level that has no format is numbered in Arabic numerals.
                int type = (placeLevel == null) ? ListLevel.FORMAT_ARABIC : placeLevel.formatType;
                AutoNumberUtils.concatOneAutoNumber(Math.max(counts[placeholder], 1), type, result);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    @Override
    public synchronized UIListManager getListManager()
    {
        // A new manager is built on every call, over the current file and paragraph plex.
        WordToGoUIListManager listManager = new WordToGoUIListManager();
        listManager.init(mFile, mParaPlex);
        return listManager;
    }

    /**
     * Returns the list override index of the nearest list paragraph above the selection whose
     * list has the given format's type, or -1.
     */
    @Override
    public synchronized int isMatchingListAbove(UIListFormat listfmt, UIListManager listManager)
    {
        // Only the nearest list paragraph above the selection start is looked at. Its override
        // index is returned when its level 0 and the given format agree on being a bullet or not,
        // and -1 otherwise; paragraphs further up are never reached.
        int start = Math.min(mSelectionStart, mSelectionEnd);
        int paraIndex = mParaPlex.getRangeIndex(start);
        for (int i = paraIndex - 1; i >= 0; i--) {
            int listOverrideIndex = mParaPlex.getListOverrideIndex(i);
            if (listOverrideIndex <= 0) {
                continue;
            }
            ListLevel level = getListLevelFormat(listOverrideIndex, 0);
            if (level != null && ((level.formatType == ListLevel.FORMAT_BULLET) ==
                                  (listfmt.getNumberFormatType(0) == ListLevel.FORMAT_BULLET))) {
                return listOverrideIndex;
            }
            return -1;
        }
        return -1;
    }

    //
    // DataProvider: subdocuments and textboxes
    //

    /**
     * The index of the footnote, endnote or comment that an offset stands for: the reference mark
     * in the text, or any offset in the entry's own text. -1 for other offsets.
     */
    private int getSubdocIndex(int offset, WordToGoPointPlex refPlex, WordToGoRangePlex textPlex, int domain)
    {
        if (getDomain(offset) == domain) {
            // In the entry's own domain, the text plex's offsets bound the entries and its last
            // offset closes the last one, so fewer than two offsets means there is no entry. An
            // offset before the first offset, or at or after the last, gives -1. In any other
            // domain the reference plex is asked for a mark at the offset.
            int count = textPlex.getNumItems();
            if (count < 2 || offset < textPlex.getCharOffsetFromIndex(0) ||
                offset >= textPlex.getCharOffsetFromIndex(count - 1)) {
                return -1;
            }
            return textPlex.getRangeIndex(offset);
        }
        return refPlex.getPointIndex(offset, true);
    }

    private int getFootnoteIndex(int offset)
    {
        return getSubdocIndex(offset, mFootnoteRefPlex, mFootnoteTextPlex, DOMAIN_FOOTNOTE);
    }

    private int getEndnoteIndex(int offset)
    {
        return getSubdocIndex(offset, mEndnoteRefPlex, mEndnoteTextPlex, DOMAIN_ENDNOTE);
    }

    private int getCommentIndex(int offset)
    {
        return getSubdocIndex(offset, mCommentRefPlex, mCommentTextPlex, DOMAIN_COMMENT);
    }

    @Override
    public synchronized int getFootnoteReferenceOffset(int offset)
    {
        // An offset in no footnote comes back unchanged; otherwise the result is the footnote's
        // reference mark in the text. The endnote and comment versions below work the same way.
        int index = getFootnoteIndex(offset);
        return (index < 0) ? offset : mFootnoteRefPlex.getCharOffsetFromIndex(index);
    }

    @Override
    public synchronized int getEndnoteReferenceOffset(int offset)
    {
        int index = getEndnoteIndex(offset);
        return (index < 0) ? offset : mEndnoteRefPlex.getCharOffsetFromIndex(index);
    }

    @Override
    public synchronized int getCommentReferenceOffset(int offset)
    {
        int index = getCommentIndex(offset);
        return (index < 0) ? offset : mCommentRefPlex.getCharOffsetFromIndex(index);
    }

    @Override
    public synchronized String getFootnoteReferenceText(int offset)
    {
        int index = getFootnoteIndex(offset);
        // Footnotes are numbered 1, 2, 3 in reference order.
        return (index < 0) ? "" : Integer.toString(index + 1);
    }

    @Override
    public synchronized String getEndnoteReferenceText(int offset)
    {
        int index = getEndnoteIndex(offset);
        if (index < 0) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        // Endnotes are numbered in lower-case Roman numerals, in reference order.
        AutoNumberUtils.concatOneAutoNumber(index + 1, ListLevel.FORMAT_LOWER_ROMAN, text);
        return text.toString();
    }

    @Override
    public synchronized String getCommentReferenceText(int offset)
    {
        int index = getCommentIndex(offset);
        return (index < 0) ? "" : mCommentRefPlex.getCommentString(index);
    }

    @Override
    public synchronized int getCommentAuthorID(int offset)
    {
        int index = getCommentIndex(offset);
        return (index < 0) ? -1 : mCommentRefPlex.getCommentAuthorID(index);
    }

    /**
     * An entry runs from its offset to the next entry's offset; the last entry runs to the end of
     * its domain. An index outside the plex gives -1 for both ends.
     */
    private void getSubdocRange(WordToGoRangePlex plex, int domain, int index, DataRange range)
    {
        if (index < 0 || index >= plex.getNumItems()) {
            range.startOffset = range.endOffset = -1;
            return;
        }
        range.startOffset = plex.getCharOffsetFromIndex(index);
        range.endOffset = (index + 1 < plex.getNumItems()) ? plex.getCharOffsetFromIndex(index + 1) :
                          getDomainStartOffset(domain) + getDomainTextCount(domain);
    }

    @Override
    public synchronized void getFootnoteRange(int offset, DataRange range)
    {
        getSubdocRange(mFootnoteTextPlex, DOMAIN_FOOTNOTE, getFootnoteIndex(offset), range);
    }

    @Override
    public synchronized void getEndnoteRange(int offset, DataRange range)
    {
        getSubdocRange(mEndnoteTextPlex, DOMAIN_ENDNOTE, getEndnoteIndex(offset), range);
    }

    @Override
    public synchronized void getCommentRange(int offset, DataRange range)
    {
        getSubdocRange(mCommentTextPlex, DOMAIN_COMMENT, getCommentIndex(offset), range);
    }

    /**
     * The footnote, comment or endnote entry holding the offset; an empty range at -1 elsewhere.
     */
    synchronized DataRange getSubdocEntryRange(int offset)
    {
        // Offsets in main text or textboxes, and offsets before the first entry, get the -1 range.
        DataRange range = new DataRange();
        range.startOffset = range.endOffset = -1;
        WordToGoRangePlex plex;
        int domain = getDomain(offset);
        switch (domain) {
            case DOMAIN_FOOTNOTE: plex = mFootnoteTextPlex; break;
            case DOMAIN_COMMENT: plex = mCommentTextPlex; break;
            case DOMAIN_ENDNOTE: plex = mEndnoteTextPlex; break;
            default: return range;
        }
        if (plex.getNumItems() > 0 && offset >= plex.getCharOffsetFromIndex(0)) {
            getSubdocRange(plex, domain, plex.getRangeIndex(offset), range);
        }
        return range;
    }

    /**
     * The text of the textbox whose reference mark is at the offset.
     */
    @Override
    public synchronized void getTextboxRange(int offset, DataRange range)
    {
        // The reference mark carries a textbox id, and the text plex is searched for that id
        // rather than taken by position.
        int refIndex = mTextboxRefPlex.getPointIndex(offset, true);
        int index = (refIndex < 0) ? -1 :
                    mTextboxTextPlex.getTextboxIndexById(mTextboxRefPlex.getTextboxId(refIndex));
        getSubdocRange(mTextboxTextPlex, DOMAIN_TEXTBOX, index, range);
    }

    @Override
    public synchronized boolean getTextboxRangeByOffset(int offset, DataRange range)
    {
        // True only for offsets in the textbox domain while textbox entries exist.
        if (getDomain(offset) != DOMAIN_TEXTBOX || mTextboxTextPlex.getNumItems() == 0) {
            return false;
        }
        getSubdocRange(mTextboxTextPlex, DOMAIN_TEXTBOX, mTextboxTextPlex.getRangeIndex(offset), range);
        return true;
    }

    @Override
    public synchronized boolean checkForFootnotes()
    {
        // Each reference list ends with an entry at the document end.
        return mFile != null && mFile.mFootnoteRefOffsets.size() > 1;
    }

    @Override
    public synchronized boolean checkForEndnotes()
    {
        return mFile != null && mFile.mEndnoteRefOffsets.size() > 1;
    }

    @Override
    public synchronized boolean checkForComments()
    {
        return mFile != null && mFile.mCommentRefOffsets.size() > 1;
    }

    //
    // DataProvider: bookmarks
    //

    @Override
    public synchronized int getNumBookmarks()
    {
        return (mFile == null) ? 0 : mBookmarkManager.getCount();
    }

    @Override
    public synchronized String getBookmarkName(int whichBookmark)
    {
        return mBookmarkManager.getBookmarkName(whichBookmark);
    }

    @Override
    public synchronized void getBookmarkRange(int whichBookmark, DataRange range)
    {
        mBookmarkManager.getBookmarkRange(whichBookmark, range);
    }

    //
    // DataProvider: graphics
    //

    private int getGraphicIndex(int offset)
    {
        // The index of a graphic anchored at the offset, or -1.
        return mGraphicsPlex.getPointIndex(offset, true);
    }

    @Override
    public synchronized int getGraphicId(int offset)
    {
        int index = getGraphicIndex(offset);
        return (index < 0) ? -1 : mGraphicsPlex.getGraphicId(index);
    }

    @Override
    public synchronized int getGraphicType(int offset)
    {
        int index = getGraphicIndex(offset);
        return (index < 0) ? WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED : mGraphicsPlex.getGraphicType(index);
    }

    @Override
    public synchronized XYDimension getGraphicDimensions(int offset)
    {
        // Returns the shared scratch object, set to 0 by 0 when no graphic is anchored at the
        // offset.
        int index = getGraphicIndex(offset);
        if (index < 0) {
            mGraphicDimensions.set(0, 0);
        } else {
            mGraphicsPlex.getDimensions(index, mGraphicDimensions);
        }
        return mGraphicDimensions;
    }

    @Override
    public synchronized InputStream getGraphic(int offset)
    {
        // The picture comes from the engine by graphic id; both this and getChart return null when
        // no graphic is anchored at the offset.
        int id = getGraphicId(offset);
        return (id < 0) ? null : mEngineThread.getGraphic(id);
    }

    @Override
    public synchronized Chart getChart(int offset)
    {
        int id = getGraphicId(offset);
        return (id < 0) ? null : mEngineThread.getChart(id);
    }

    //
    // DataProvider: fields and displayable text
    //

    /**
     * Finds the field marker that governs an offset: the begin marker of the field whose code
     * holds it, or the separator of the field whose result holds it. Returns -1 outside fields.
     */
    private int getEnclosingFieldMarker(int offset)
    {
        int index = mFieldPlex.findNextPointBackward(offset);
        // A marker lying exactly at the offset is skipped, so a marker is never its own governor.
        if (index >= 0 && mFieldPlex.getCharOffsetFromIndex(index) == offset) {
            index--;
        }
        // Walks backward keeping a nesting depth: each end marker enters a nested field and each
        // begin marker leaves one, and separators count only at depth 0. From text after markers
        // begin A, separator A, begin B, separator B, end B, the walk passes B's end, separator
        // and begin, and stops at A's separator.
        int depth = 0;
        for (; index >= 0; index--) {
            switch (mFieldPlex.getMarkerType(index)) {
                case WordToGoFile.FIELD_END:
                    depth++;
                    break;
                case WordToGoFile.FIELD_BEGIN:
                    if (depth == 0) {
                        return index;
                    }
                    depth--;
                    break;
                case WordToGoFile.FIELD_SEPARATOR:
                    if (depth == 0) {
                        return index;
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Walks back from any marker to the begin marker of its own field. The starting marker's end
     * type is not counted, so starting on an end marker finds that field's begin.
     */
    private int getFieldBeginIndex(int markerIndex)
    {
        int depth = 0;
        for (int index = markerIndex; index >= 0; index--) {
            int type = mFieldPlex.getMarkerType(index);
            if (type == WordToGoFile.FIELD_END && index != markerIndex) {
                depth++;
            } else if (type == WordToGoFile.FIELD_BEGIN) {
                if (depth == 0) {
                    return index;
                }
                depth--;
            }
        }
        return -1;
    }

    /**
     * Walks forward from a begin marker, counting nested begins, to its matching end; -1 when that
     * end is missing.
     */
    private int getFieldEndIndex(int beginIndex)
    {
        int depth = 0;
        int count = mFieldPlex.getNumItems();
        for (int index = beginIndex + 1; index < count; index++) {
            int type = mFieldPlex.getMarkerType(index);
            if (type == WordToGoFile.FIELD_BEGIN) {
                depth++;
            } else if (type == WordToGoFile.FIELD_END) {
                if (depth == 0) {
                    return index;
                }
                depth--;
            }
        }
        return -1;
    }

    /**
     * The offset where a field's code ends: its separator, or its end when it has no result.
     */
    private int getFieldCodeEnd(int beginIndex)
    {
        int depth = 0;
        int count = mFieldPlex.getNumItems();
        for (int index = beginIndex + 1; index < count; index++) {
            int type = mFieldPlex.getMarkerType(index);
            if (type == WordToGoFile.FIELD_BEGIN) {
                depth++;
            } else if (type == WordToGoFile.FIELD_END) {
                if (depth == 0) {
                    return mFieldPlex.getCharOffsetFromIndex(index);
                }
                depth--;
            } else if (type == WordToGoFile.FIELD_SEPARATOR && depth == 0) {
                return mFieldPlex.getCharOffsetFromIndex(index);
            }
        }
        // With neither a separator nor an end, the code is taken as empty: it ends one past the
        // begin marker.
        return mFieldPlex.getCharOffsetFromIndex(beginIndex) + 1;
    }

    /**
     * A field's kind; fields the file reader left unknown are told by their code.
     */
    private int getFieldVariant(int beginIndex)
    {
        // A variant the reader set to a hyperlink or page reference is kept; anything else is
        // decided from the upper-cased code text. The code ' hyperlink \l "Top" ' becomes an
        // internal hyperlink, since after upper-casing it holds \L.
        int variant = mFieldPlex.getVariant(beginIndex);
        if (variant == WordToGoFile.FIELD_EXTERNAL_HYPERLINK || variant == WordToGoFile.FIELD_INTERNAL_HYPERLINK ||
            variant == WordToGoFile.FIELD_PAGEREF) {
            return variant;
        }
        String code = getString(mFieldPlex.getCharOffsetFromIndex(beginIndex) + 1,
                                getFieldCodeEnd(beginIndex)).trim().toUpperCase();
        if (code.startsWith("HYPERLINK")) {
            return (code.indexOf("\\L") >= 0) ? WordToGoFile.FIELD_INTERNAL_HYPERLINK :
                                                WordToGoFile.FIELD_EXTERNAL_HYPERLINK;
        }
        if (code.startsWith("PAGEREF")) {
            return WordToGoFile.FIELD_PAGEREF;
        }
        if (code.startsWith("TOC")) {
            return WordToGoFile.FIELD_TOC;
        }
        return variant;
    }

    /**
     * The address or bookmark name a link field names: kept by the file engine, or in its code.
     */
    private String getFieldLink(int beginIndex)
    {
        // A hyperlink for which the file engine stores a link (customData 0 or more) gets it from
        // the engine; otherwise the link is parsed out of the field code.
        int customData = mFieldPlex.getCustomData(beginIndex);
        int variant = mFieldPlex.getVariant(beginIndex);
        if ((variant == WordToGoFile.FIELD_EXTERNAL_HYPERLINK || variant == WordToGoFile.FIELD_INTERNAL_HYPERLINK) && customData >= 0) {
            return mEngineThread.getCustomFieldLink(customData);
        }
        return getFieldCodeLink(mFieldPlex.getCharOffsetFromIndex(beginIndex), getFieldCodeEnd(beginIndex));
    }

    @Override
    public synchronized boolean getDisplayableRange(int offset, DisplayableRange range)
    {
        // Builds a run from the offset to the first of: the next field marker, the end of the
        // character run, and, when deletions are hidden, the end of the tracked-deletion range.
        // Displayability and the field and hidden flags hold for the whole run; the TOC flag is
        // read at the offset only. The run is always at least one character long, so callers that
        // skip to its end always move.
        boolean displayable = true;
        int flags = 0;
        int end = getTotalNumChars();

        int markerIndex = mFieldPlex.getPointIndex(offset, true);
        if (markerIndex >= 0) {
            // The marker characters themselves are never shown.
            displayable = false;
            end = offset + 1;
        } else {
            // Inside a field's code the text is a definition and is not shown; inside its result
            // it is shown and flagged as a value.
            int enclosing = getEnclosingFieldMarker(offset);
            if (enclosing >= 0) {
                if (mFieldPlex.getMarkerType(enclosing) == WordToGoFile.FIELD_BEGIN) {
                    displayable = false;
                    flags |= DisplayableRange.FIELD_DEFINITION;
                } else {
                    flags |= DisplayableRange.FIELD_VALUE;
                }
            }
            int next = mFieldPlex.findNextPointForward(offset);
            if (next >= 0) {
                end = Math.min(end, mFieldPlex.getCharOffsetFromIndex(next));
            }
            int runIndex = mCharPlex.getRangeIndex(offset);
            end = Math.min(end, mCharPlex.getCharOffsetFromIndex(runIndex + 1));
            SparseCharFormat format = new SparseCharFormat();
            getResolvedCharFormat(offset, format);
            if ((format.flags & CharFormat.HIDDEN) != 0) {
                displayable = false;
                flags |= DisplayableRange.HIDDEN_TEXT;
            }
            // With deletions shown, deleted text stays displayable and the run is not cut at the
            // deletion's end.
            int deleteIndex = getTrackedRangeIndex(mTrackDeletePlex, offset);
            if (!mShowTrackDeletions && deleteIndex >= 0) {
                if (mTrackDeletePlex.isTracked(deleteIndex)) {
                    displayable = false;
                    flags |= DisplayableRange.HIDDEN_TEXT;
                }
                end = Math.min(end, mTrackDeletePlex.getCharOffsetFromIndex(deleteIndex + 1));
            }
        }
        if (isInTableOfContents(offset)) {
            flags |= DisplayableRange.TOC_TEXT;
        }
        if (range != null) {
            range.startOffset = offset;
            range.endOffset = Math.max(end, offset + 1);
            range.flags = flags;
        }
        return displayable;
    }

    /**
     * The index of the tracked range holding an offset, or -1 outside every range.
     */
    private int getTrackedRangeIndex(WordToGoRangePlex plex, int offset)
    {
        // A range plex's last offset only closes the last range, so an offset at or after it, or
        // before the first offset, lies in no range.
        int count = plex.getNumItems();
        if (count < 2 || offset < plex.getCharOffsetFromIndex(0) ||
            offset >= plex.getCharOffsetFromIndex(count - 1)) {
            return -1;
        }
        return plex.getRangeIndex(offset);
    }

    private boolean isInTableOfContents(int offset)
    {
        // Reads the range's tag byte straight from the file's data buffer, which holds one byte
        // per range starting at the buffer's array start.
        int count = mTableOfContentsPlex.getNumItems();
        if (count == 0 || offset < mTableOfContentsPlex.getCharOffsetFromIndex(0) ||
            offset >= mTableOfContentsPlex.getCharOffsetFromIndex(count - 1)) {
            return false;
        }
        int index = mTableOfContentsPlex.getRangeIndex(offset);
        return (mFile.mTableOfContentsData.getArray()[mFile.mTableOfContentsData.getArrayStart() + index] ==
                WordToGoFile.TABLE_OF_CONTENTS);
    }

    @Override
    public synchronized void getFieldInformation(int offset, FieldInfo fieldInfo)
    {
        // Starts from a marker at the offset, or else the marker governing it, and climbs to that
        // field's begin, so any offset inside a field, code or result, describes the innermost
        // field holding it. The field ends one past its end marker, or at the text end when it has
        // none.
        fieldInfo.clear();
        int marker = mFieldPlex.getPointIndex(offset, true);
        if (marker < 0) {
            marker = getEnclosingFieldMarker(offset);
        }
        int begin = (marker < 0) ? -1 : getFieldBeginIndex(marker);
        if (begin < 0) {
            return;
        }
        int end = getFieldEndIndex(begin);
        fieldInfo.setFieldStartOffset(mFieldPlex.getCharOffsetFromIndex(begin));
        fieldInfo.setFieldEndOffset((end < 0) ? getTotalNumChars() : mFieldPlex.getCharOffsetFromIndex(end) + 1);
        int customData = mFieldPlex.getCustomData(begin);
        switch (getFieldVariant(begin)) {
            case WordToGoFile.FIELD_EXTERNAL_HYPERLINK:
                fieldInfo.setExternalHyperlinkData(getFieldLink(begin));
                break;
            case WordToGoFile.FIELD_INTERNAL_HYPERLINK:
                fieldInfo.setInternalHyperlinkData(mBookmarkManager.getBookmarkIndexByName(getFieldLink(begin)));
                break;
            case WordToGoFile.FIELD_PAGEREF:
                // A page reference uses the bookmark index the engine stored when there is one;
                // otherwise it looks the bookmark up by the name in its code.
                fieldInfo.setPageRefData((customData >= 0) ? customData :
                    mBookmarkManager.getBookmarkIndexByName(getFieldLink(begin)));
                break;
            default:
                // Fields of other kinds are reported as table of contents data when the offset
                // lies in a TOC range.
                if (isInTableOfContents(offset)) {
                    fieldInfo.setTableOfContentsData();
                }
                break;
        }
    }

    @Override
    public synchronized boolean getEditableRange(int offset, DataRange range)
    {
        int count = mEditableRangePlex.getNumItems();
        if (count == 0) {
            // Without permission ranges the whole domain is editable.
            if (range != null) {
                getDomainRange(getDomain(offset), range);
            }
            return true;
        }
        // With permission ranges, offsets before the first offset or at or after the last are not
        // editable; inside, the range's own flag decides.
        if (offset < mEditableRangePlex.getCharOffsetFromIndex(0) ||
            offset >= mEditableRangePlex.getCharOffsetFromIndex(count - 1)) {
            return false;
        }
        int index = mEditableRangePlex.getRangeIndex(offset);
        if (range != null) {
            range.startOffset = mEditableRangePlex.getCharOffsetFromIndex(index);
            range.endOffset = mEditableRangePlex.getCharOffsetFromIndex(index + 1);
        }
        return mEditableRangePlex.getIsEditable(index);
    }

    @Override
    public synchronized void getPredictiveComposedRange(DataRange range)
    {
        // No composition is held: the range is the insertion point.
        range.startOffset = range.endOffset = mSelectionEnd;
    }

    //
    // Selection
    //

    @Override
    public synchronized void getSelection(DataRange range)
    {
        range.startOffset = mSelectionStart;
        range.endOffset = mSelectionEnd;
    }

    @Override
    public void setSelection(int startCp, int endCp, int selectionSource)
    {
        // Compares and stores under the lock but broadcasts outside it, so listeners can call back
        // into the model. The message holds the old selection at index 0 and the new one at index
        // 1, and goes back to the pool after the broadcast. Setting the same selection again sends
        // nothing.
        int oldStart, oldEnd;
        synchronized (this) {
            if (startCp == mSelectionStart && endCp == mSelectionEnd) {
                return;
            }
            oldStart = mSelectionStart;
            oldEnd = mSelectionEnd;
            mSelectionStart = startCp;
            mSelectionEnd = endCp;
            // A moved insertion point leaves the format picked for it behind.
            if (mFile != null) {
                mCharPlex.clearInsertionPointFormat(false);
            }
        }
        SelectionChangeMessage message = (SelectionChangeMessage)mObjectPool.getInstance(
            WordToGoObjectPool.SELECTION_CHANGE_MESSAGE);
        message.numChanges = 2;
        message.changeSource = selectionSource;
        message.setSelectionByIndex(0, oldStart, oldEnd);
        message.setSelectionByIndex(1, startCp, endCp);
        mListenerManager.broadcastMessage(WordToGoListenerDefines.SELECTION_CHANGE_MESSAGE, message);
        mObjectPool.releaseInstance(message);
    }

    private int getNormalizedStart()
    {
        return Math.min(mSelectionStart, mSelectionEnd);
    }

    private int getNormalizedEnd()
    {
        return Math.max(mSelectionStart, mSelectionEnd);
    }

    //
    // Edit framework: each user edit is one undo record and one linked set in the journal.
    //

    private void beginEdit(int undoType)
    {
        // Starts one user edit: clears the pending save changes and the delete queue, resets the
        // change message and marks the next part as the first, so every change made until endEdit
        // is gathered into this edit.
        mPendingSaveChanges.removeAllElements();
        mDeleteQueue.removeAllElements();
        mDataChangeMessage.initDataChanges();
        mFirstEditPart = true;
        clearEditPart(undoType);
    }

    /**
     * Clears the in-progress undo state of every participant and sets the generic change's type;
     * used at an edit's start and between its parts.
     */
    private void clearEditPart(int undoType)
    {
        mGenericUndoChange.clearCurrentChange();
        mGenericUndoChange.setType(undoType);
        mTextUndoChange.clearCurrentChange();
        for (int i = 0; i < mPlexes.length; i++) {
            mPlexes[i].clearCurrentChange();
        }
        mBookmarkManager.clearCurrentChange();
    }

    /**
     * Writes the undo record of one contiguous part of an edit. The first part carries the start
     * flag and the last the end flag, so undo and redo take the parts as one step.
     */
    private void writeEditPart(boolean last)
    {
        if (mFirstEditPart) {
            mGenericUndoChange.beginChangeRun();
        }
        if (last) {
            mGenericUndoChange.endChangeRun();
        }
        // A record holds the generic change, then the text change, then each plex in mPlexes
        // order, then the bookmarks. readUndoRecord reads the generic part first and takes the
        // rest by the id that leads each one.
        mUndoChangeLog.beginWriteChangeToLog(mUndoFileInfo);
        mGenericUndoChange.serializeOut(mUndoFileInfo);
        mTextUndoChange.serializeOut(mUndoFileInfo);
        for (int i = 0; i < mPlexes.length; i++) {
            mPlexes[i].serializeOutUndoChange(mUndoFileInfo);
        }
        mBookmarkManager.serializeOutUndoChange(mUndoFileInfo);
        mUndoChangeLog.endWriteChangeToLog(mUndoFileInfo);
        mFirstEditPart = false;
    }

    /**
     * Closes the undo record of the part done so far; what follows is a new contiguous part.
     */
    private void nextEditPart()
    {
        // Keeps the edit's type for the next part. Used where one edit touches separate places, as
        // removeHyperlink, insertComment and replaceAll do.
        int type = mGenericUndoChange.getType();
        writeEditPart(false);
        clearEditPart(type);
    }

    private void endEdit(int dataChangeType)
    {
        // Writes the journal entry, then the closing undo part, and resets the find run, since
        // offsets may have moved. With nothing pending, no journal entry or undo record is written
        // and the find run is kept.
        mDeleteQueue.removeAllElements();
        if (mPendingSaveChanges.isEmpty()) {
            return;
        }
        mSaveChangeLog.writeChangesToLog(mPendingSaveChanges);
        mPendingSaveChanges.removeAllElements();
        writeEditPart(true);
        mDataChangeMessage.mDataChangeType = dataChangeType;
        mFindStartOffset = -1;
    }

    private void broadcastDataChange()
    {
        // Called by the public edit methods outside the model lock, once the change message is
        // complete.
        mDataChangeMessage.sortChangesForBroadcast();
        mListenerManager.broadcastMessage(WordToGoListenerDefines.DATA_CHANGE_MESSAGE, mDataChangeMessage);
    }

    /**
     * Records one affected range for the view: the range, the whole paragraphs it touches and the
     * length change. The last paragraph is the one holding end - 1, so a range ending on a
     * paragraph boundary does not take in the next paragraph, and an empty range uses the start's
     * paragraph. Callers run it before the text changes, so these are pre-edit offsets.
     */
    private void recordDataChange(int domain, int start, int end, int delta)
    {
        int paraIndex = mParaPlex.getRangeIndex(start);
        int paraStart = mParaPlex.getCharOffsetFromIndex(paraIndex);
        int paraEnd = mParaPlex.getCharOffsetFromIndex(mParaPlex.getRangeIndex(Math.max(start, end - 1)) + 1);
        int textboxId = 0;
        if (domain == DOMAIN_TEXTBOX && mTextboxTextPlex.getNumItems() > 0) {
            textboxId = mTextboxTextPlex.getTextboxId(mTextboxTextPlex.getRangeIndex(start));
        }
        mDataChangeMessage.storeInitialSelection(domain, textboxId, start, end, paraStart, paraEnd);
        mDataChangeMessage.updateDelta(domain, textboxId, delta);
        mDataChangeMessage.updatePostEditRangeByDelta(domain, textboxId, delta);
    }

    /**
     * Inserts text at an offset, keeping every plex, the domain counts and the undo record in step.
     * Text is put in paragraph by paragraph, so each paragraph mark starts a new paragraph.
     */
    private void insertText(int offset, String text, TextSaveChange saveChange)
    {
        insertText(getDomain(offset), offset, text, saveChange);
    }

    private void insertText(int domain, int offset, String text, TextSaveChange saveChange)
    {
        // Each segment ends just after a paragraph mark, or at the text end, and the offset moves
        // past it. For ab, mark, cd at offset 10 the segments are ab plus the mark at 10, and cd
        // at 13. The save change gets the whole text once, at the first segment's offset.
        int start = 0;
        int length = text.length();
        while (start < length) {
            int eop = text.indexOf(WtgChars.END_OF_PARAGRAPH, start);
            int end = (eop < 0) ? length : eop + 1;
            insertSegment(domain, offset, text.substring(start, end), eop >= 0);
            offset += end - start;
            start = end;
        }
        if (saveChange != null) {
            saveChange.addText(domain, offset - length, text.toCharArray());
        }
    }

    private void insertSegment(int domain, int offset, String segment, boolean containsEOP)
    {
        int count = segment.length();
        int paraIndex = mParaPlex.getRangeIndex(offset);
        int paraStart = mParaPlex.getCharOffsetFromIndex(paraIndex);
        // New text takes the format of the character before it in its paragraph.
        int formatOffset = (offset > paraStart) ? offset - 1 : offset;
        int charFormatIndex = mCharPlex.getFormatIndex(mCharPlex.getRangeIndex(formatOffset));
        // Copies the holding paragraph's data entry before anything changes, for use by the
        // paragraph plex's addText.
        DataBuffer paraData = new DataBuffer();
        paraData.write(mFile.mParaData.getArray(),
                       mFile.mParaData.getArrayStart() + paraIndex * WordToGoFile.PARA_DATA_SIZE,
                       WordToGoFile.PARA_DATA_SIZE);

        // The characters go in first. Then the character and paragraph plexes grow their ranges,
        // the other plexes and the bookmarks shift by count, and the domain count grows, which
        // moves the start of every later domain.
        insertChars(offset, segment);
        mCharPlex.addText(offset, count, charFormatIndex, getParaStyleCharFormatIndex(offset));
        mParaPlex.addText(domain, offset, count, mParaPlex.getFormatIndex(paraIndex), paraData,
                          containsEOP, null);
        for (int i = 2; i < mPlexes.length; i++) {
            mPlexes[i].addText(offset, count);
        }
        mBookmarkManager.addText(offset, count);
        adjustDomainTextCount(domain, count);

        // The undo part records the insertion and its characters, which redo puts back.
        mGenericUndoChange.addText(domain, 0, offset, count);
        mTextUndoChange.addText(segment.toCharArray());
    }

    private void removeText(int start, int end, TextSaveChange saveChange)
    {
        // Works in the reverse order of insertion. The text undo change copies the text first,
        // while it still exists; then the plexes and bookmarks drop their entries, the character
        // plex and bookmarks noting what they lose in the generic change; last the characters go
        // and the domain shrinks. The whole range is counted against the start's domain.
        if (end <= start) {
            return;
        }
        int domain = getDomain(start);
        mTextUndoChange.removeText(start, end, this);
        mGenericUndoChange.removeText(domain, 0, start, end);
        if (saveChange != null) {
            saveChange.removeText(domain, start, end);
        }

        mCharPlex.removeText(start, end, mGenericUndoChange);
        mParaPlex.removeText(domain, start, end, null, false);
        mBookmarkManager.removeText(start, end, mGenericUndoChange);
        for (int i = 2; i < mPlexes.length; i++) {
            mPlexes[i].removeText(start, end);
        }
        deleteChars(start, end);
        adjustDomainTextCount(domain, start - end);
    }

    /**
     * A paragraph mark that ends a table cell or row, or the last mark of a domain, is kept.
     */
    private boolean isProtectedChar(int offset)
    {
        // A domain's last character counts as protected whatever it is. A cell or row end counts
        // only when the offset is its paragraph's last character.
        int domain = getDomain(offset);
        if (offset == getDomainStartOffset(domain) + getDomainTextCount(domain) - 1) {
            return true;
        }
        int paraIndex = mParaPlex.getRangeIndex(offset);
        if (mParaPlex.getCharOffsetFromIndex(paraIndex + 1) - 1 != offset) {
            return false;
        }
        return (mParaPlex.getFormatFlags(paraIndex) &
                (WordToGoFile.PARA_CELL_END | WordToGoFile.PARA_ROW_END)) != 0;
    }

    private boolean rangeHasProtectedChar(int start, int end)
    {
        // Checks each character in turn, so the cost grows with the range length.
        for (int offset = start; offset < end; offset++) {
            if (isProtectedChar(offset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the selection with text, deletes forward or backward, or moves by smart tab.
     */
    void setText(StringBuffer text, int action, boolean editing)
    {
        // mLaterSelectionStart is reset and filled under the lock but read after it, so a smart
        // tab's cell move is broadcast outside the lock. A text edit broadcasts only the data
        // change.
        boolean changed;
        synchronized (this) {
            mLaterSelectionStart = -1;
            changed = setTextInternal(text, action, editing);
        }
        if (changed) {
            broadcastDataChange();
        } else if (mLaterSelectionStart >= 0) {
            setSelection(mLaterSelectionStart, mLaterSelectionEnd, SELECTION_SOURCE_DATA_DRIVEN);
        }
    }

    private boolean setTextInternal(StringBuffer text, int action, boolean editing)
    {
        if (mFile == null) {
            return false;
        }
        int start = getNormalizedStart();
        int end = getNormalizedEnd();

        // Inside a table either smart tab moves to a cell and changes no text, even when not
        // editing.
        if (action == ACTION_SMART_TAB || action == ACTION_REVERSE_SMART_TAB) {
            int tableLevel = mParaPlex.getTableLevel(mParaPlex.getRangeIndex(start));
            if (tableLevel > 0) {
                moveToAdjacentCell(start, tableLevel, action == ACTION_SMART_TAB);
                return false;
            }
            if (!editing || action == ACTION_REVERSE_SMART_TAB) {
                return false;
            }
            action = ACTION_INSERT;
        }
        if (!editing || isDocumentReadOnlyInternal()) {
            return false;
        }

        // A collapsed selection turns backspace into removing the character before it, never past
        // its domain's start, and delete into removing the one after. With the insertion point at
        // 50, backspace removes 49 to 50.
        if (start == end) {
            if (action == ACTION_BACKSPACE) {
                if (start <= getDomainStartOffset(getDomain(start))) {
                    return false;
                }
                start--;
            } else if (action == ACTION_DELETE) {
                end++;
            }
        }
        String insertion = (action == ACTION_INSERT) ? text.toString() : "";
        // Nothing happens when there is nothing to remove or insert, or when the range holds a
        // protected mark.
        if ((start == end && insertion.length() == 0) || rangeHasProtectedChar(start, end)) {
            return false;
        }

        beginEdit(UndoChangeTypes.TEXT_CHANGE);
        int domain = getDomain(start);
        // The delta is how much the text grows: typing 3 characters over a 5-character selection
        // gives -2.
        recordDataChange(domain, start, end, insertion.length() - (end - start));
        TextSaveChange saveChange = new TextSaveChange();
        removeText(start, end, saveChange);
        // The removal and the insertion share one save change and one undo part, so undo takes
        // both back together.
        insertText(start, insertion, saveChange);
        mPendingSaveChanges.addElement(saveChange);
        endEdit(DataChangeMessage.TYPE_TEXT_CHANGE);

        // The cursor lands after the inserted text, or at the range start for a deletion.
        mSelectionStart = mSelectionEnd = start + insertion.length();
        return true;
    }

    private boolean isDocumentReadOnlyInternal()
    {
        return (mFile.mProtectionFlags & WordToGoFile.PROT_READ_ONLY) != 0;
    }

    private void moveToAdjacentCell(int offset, int tableLevel, boolean forward)
    {
        int cellStart = mParaPlex.getCellStartOffset(offset, tableLevel);
        int cellEnd = mParaPlex.getCellEndOffset(offset, tableLevel);
        int target;
        if (forward) {
            // The row end paragraph is not a cell, so the next cell may be in the next row.
            target = cellEnd;
            // Math.min keeps the lookup inside the text when the cell ends the document.
            int targetPara = mParaPlex.getRangeIndex(Math.min(target, getTotalNumChars() - 1));
            if ((mParaPlex.getFormatFlags(targetPara) & WordToGoFile.PARA_ROW_END) != 0) {
                target = mParaPlex.getCharOffsetFromIndex(targetPara + 1);
            }
            // There is no move past the text end, or into text at a lower table level, which lies
            // outside this table.
            if (target >= getTotalNumChars() ||
                mParaPlex.getTableLevel(mParaPlex.getRangeIndex(target)) < tableLevel) {
                return;
            }
        } else {
            // Going backward, a row end paragraph before the cell is stepped over to the previous
            // row's last cell. A cell at the text start, a row end as the first paragraph, or a
            // move out of the table does nothing.
            if (cellStart <= 0) {
                return;
            }
            int prevPara = mParaPlex.getRangeIndex(cellStart - 1);
            if ((mParaPlex.getFormatFlags(prevPara) & WordToGoFile.PARA_ROW_END) != 0) {
                if (prevPara == 0) {
                    return;
                }
                prevPara--;
            }
            if (mParaPlex.getTableLevel(prevPara) < tableLevel) {
                return;
            }
            target = mParaPlex.getCellStartOffset(mParaPlex.getCharOffsetFromIndex(prevPara), tableLevel);
        }
        // The target cell is selected up to, not including, its end mark; an empty cell gives an
        // insertion point at its start.
        int targetEnd = mParaPlex.getCellEndOffset(target, tableLevel) - 1;
        setSelectionLater(target, Math.max(target, targetEnd));
    }

    /**
     * -1 means no selection is waiting; set by setSelectionLater and read by setText.
     */
    private int mLaterSelectionStart = -1;
    private int mLaterSelectionEnd;

    /**
     * Records a selection for setText to broadcast once the model lock is released.
     */
    private void setSelectionLater(int start, int end)
    {
        mLaterSelectionStart = start;
        mLaterSelectionEnd = end;
    }

    //
    // Undo and redo
    //

    boolean isEditTypePossible(int type)
    {
        synchronized (this) {
            if (mFile == null) {
                return false;
            }
            switch (type) {
                case EDIT_TYPE_UNDO:
                    // Undo also needs a non-empty save journal, so after a save, which empties
                    // both journals, there is nothing to undo.
                    return mUndoChangeLog.canUndo() && !mSaveChangeLog.isEmpty();
                case EDIT_TYPE_REDO:
                    return mUndoChangeLog.canRedo();
                case EDIT_TYPE_COMMENT:
                    // Comments go into the main text only.
                    return getDomain(getNormalizedStart()) == DOMAIN_MAIN &&
                           getDomain(getNormalizedEnd()) == DOMAIN_MAIN;
                default:
                    return !isDocumentReadOnlyInternal();
            }
        }
    }

    void undo()
    {
        synchronized (this) {
            // Steps the save journal back one edit, then reads undo records backward and applies
            // each, until the record flagged as an edit's first part, so a multi-part edit goes
            // back as one step. An IOException from the log becomes a WordToGoException.
            if (mFile == null || !mUndoChangeLog.canUndo() || mSaveChangeLog.isEmpty()) {
                return;
            }
            mDataChangeMessage.initDataChanges();
            try {
                mSaveChangeLog.undo();
                // The parts of one edit are taken back last first, down to its first part.
                do {
                    int length = mUndoChangeLog.readPreviousChangeFromLog(mUndoFileInfo);
                    readUndoRecord(length);
                    applyUndoRecord(true);
                } while (!mGenericUndoChange.getIsFirst() && mUndoChangeLog.canUndo());
            } catch (IOException e) {
                throw new WordToGoException(e);
            }
        }
        // The message built over all the parts is broadcast once, outside the lock.
        broadcastDataChange();
    }

    void redo()
    {
        synchronized (this) {
            if (mFile == null || !mUndoChangeLog.canRedo()) {
                return;
            }
            redoInternal();
        }
        broadcastDataChange();
    }

    private void redoInternal()
    {
        // Works like undo in the other direction: the journal steps forward one edit, and records
        // are read forward until one is flagged last. onOpenCompletion also uses it to replay a
        // suspended document's edits, with no broadcast.
        mDataChangeMessage.initDataChanges();
        try {
            mSaveChangeLog.redo();
            do {
                int length = mUndoChangeLog.readNextChangeFromLog(mUndoFileInfo);
                readUndoRecord(length);
                applyUndoRecord(false);
            } while (!mGenericUndoChange.getIsLast() && mUndoChangeLog.canRedo());
        } catch (IOException e) {
            throw new WordToGoException(e);
        }
    }

    /**
     * Reads one undo record: the generic change, then the text and plex changes, each led by its
     * undo object id.
     */
    private void readUndoRecord(int length) throws IOException
    {
        // length is the record's byte count from the current log position. Paragraph, format and
        // list ids go to the paragraph plex, character ids to the character plex, bookmark ids to
        // the bookmark manager, and any other id to the plex in mPlexes with that undo object id;
        // an id that no plex claims throws.
        int recordEnd = mUndoFileInfo.getFileOffset() + length;
        // Every change holder is cleared first, so participants absent from this record apply as
        // empty.
        mGenericUndoChange.clearCurrentChange();
        mTextUndoChange.clearCurrentChange();
        for (int i = 0; i < mPlexes.length; i++) {
            mPlexes[i].clearCurrentChange();
        }
        mBookmarkManager.clearCurrentChange();
        mGenericUndoChange.serializeIn(mUndoFileInfo);
        while (mUndoFileInfo.getFileOffset() < recordEnd) {
            mUndoFileInfo.readFromFile(mUndoReadBuffer, 1, false);
            int id = mUndoReadBuffer.readUnsignedByte();
            switch (id) {
                case UndoObjectIds.TEXT_ID:
                    mTextUndoChange.serializeIn(mUndoFileInfo);
                    break;
                case UndoObjectIds.PARAGRAPH_FORMAT_PLEX_ID:
                case UndoObjectIds.PARAGRAPH_FORMAT_ID:
                case UndoObjectIds.NEW_LIST_CHAR_FORMAT:
                case UndoObjectIds.LIST_FORMAT_ID:
                case UndoObjectIds.LIST_OVERRIDES_ID:
                    mParaPlex.serializeInUndoChange(id, mUndoFileInfo);
                    break;
                case UndoObjectIds.CHARACTER_FORMAT_PLEX_ID:
                case UndoObjectIds.CHARACTER_FORMAT_ID:
                    mCharPlex.serializeInUndoChange(id, mUndoFileInfo);
                    break;
                case UndoObjectIds.BOOKMARK_START_PLEX_ID:
                case UndoObjectIds.BOOKMARK_END_PLEX_ID:
                case UndoObjectIds.BOOKMARK_NAME_ID:
                    mBookmarkManager.serializeInUndoChange(id, mUndoFileInfo);
                    break;
                default:
                    WordToGoPlex plex = getPlexByUndoId(id);
                    if (plex == null) {
                        throw new WordToGoException(WordToGoErrors.UNKNOWN_CHANGE_TYPE);
                    }
                    plex.serializeInUndoChange(id, mUndoFileInfo);
                    break;
            }
        }
    }

    private WordToGoPlex getPlexByUndoId(int id)
    {
        for (int i = 0; i < mPlexes.length; i++) {
            if (mPlexes[i].mUndoObjectId == id) {
                return mPlexes[i];
            }
        }
        return null;
    }

    /**
     * Takes the text back to before (undo) or after (redo) the change read last, then the plexes.
     */
    private void applyUndoRecord(boolean undo)
    {
        GenericUndoChange change = mGenericUndoChange;
        int domain = change.getDomain();
        int type = change.getType();
        int start, end, delta;

        if (type == UndoChangeTypes.FORMAT_CHANGE || type == UndoChangeTypes.HYPERLINK_CHANGE ||
            !change.isInitialized()) {
            // The format kinds keep the range's start and end in the offset and deletion count.
            start = change.getCurrentChangeOffset();
            // For a range 20 to 30 the offset is 20 and the deletion count 30; Math.max keeps end
            // from falling before start. A domain below 0 is worked out from the start.
            end = Math.max(start, change.getDeletionCount());
            delta = 0;
            if (domain < 0) {
                domain = getDomain(Math.max(start, 0));
            }
            recordDataChange(domain, start, end, 0);
            mDataChangeMessage.mDataChangeType = DataChangeMessage.TYPE_FORMAT_CHANGE;
        } else {
            // Undo removes what the edit inserted and puts back what it deleted; redo removes what
            // was deleted and puts back what was inserted. For a change offset of 50 with 5
            // deleted, start is 45.
            start = change.getCurrentChangeOffset() - change.getDeletionCount();
            int removedCount = undo ? change.getInsertionCount() : change.getDeletionCount();
            String restored;
            if (undo) {
                StringBuffer deleted = new StringBuffer();
                UndoTextChangeInfo info = new UndoTextChangeInfo();
                info.offset = 0;
                // The deleted text comes back in pieces until info.offset reaches the deletion
                // count or an empty piece ends the loop.
                while (info.offset < change.getDeletionCount()) {
                    mTextUndoChange.getDeletedText(info);
                    if (info.text == null || info.text.length() == 0) {
                        break;
                    }
                    deleted.append(info.text);
                }
                restored = deleted.toString();
            } else {
                restored = mTextUndoChange.mInsertedText.toString();
            }
            // The net length change of applying this record: undoing an edit that typed 4
            // characters over 2 restores 2 and removes 4, so delta is -2.
            delta = restored.length() - removedCount;
            // The view takes pre-edit offsets from before the whole step and post-edit offsets
            // from after it. Undo takes the parts back last first, so a part moves the post-edit
            // ranges of later domains; redo puts them back in order, so the parts redone in
            // earlier domains are taken back from a part's pre-edit offsets. A part after its
            // domain's change extends that change.
            int earlierDelta = 0;
            for (int i = 0; i < mDataChangeMessage.getNumChanges(); i++) {
                DataChange other = mDataChangeMessage.getDataChangeByIndex(i);
                if (other.domain < domain) {
                    earlierDelta += other.characterDelta;
                } else if (other.domain > domain) {
                    other.postEditAffectedStart += delta;
                    other.postEditAffectedEnd += delta;
                }
            }
            DataChange domainChange = mDataChangeMessage.getDataChangeByDomain(domain, 0, false);
            // With no change yet in this domain, or a part starting inside it, the part gets its
            // own recorded range, whose pre-edit offsets are then moved back by the deltas of
            // parts in earlier domains.
            if (domainChange == null || start < domainChange.postEditAffectedEnd) {
                recordDataChange(domain, start, start + removedCount, delta);
                if (earlierDelta != 0) {
                    DataChange recorded = mDataChangeMessage.getDataChangeByDomain(domain, 0, false);
                    recorded.preEditAffectedStart -= earlierDelta;
                    recorded.preEditAffectedEnd -= earlierDelta;
                    recorded.preEditAffectedParaStart -= earlierDelta;
                    recorded.preEditAffectedParaEnd -= earlierDelta;
                }
            } else {
                mDataChangeMessage.updateDelta(domain, 0, delta);
                mDataChangeMessage.updatePostEditRangeByDelta(domain, 0, delta);
            }
            if (!undo && domain == DOMAIN_COMMENT) {
                // Comments' text put back is laid out anew, as insertComment reports it.
                mDataChangeMessage.updateChangeFlags(domain, 0, DataChange.FLAG_COMPLEX_CHANGE);
            }
            // The characters are swapped and the domain count adjusted before any plex is undone
            // or redone.
            deleteChars(start, start + removedCount);
            insertChars(start, restored);
            adjustDomainTextCount(domain, delta);
            end = start + restored.length();
            mDataChangeMessage.mDataChangeType = DataChangeMessage.TYPE_TEXT_CHANGE;
        }

        // Plexes are undone in reverse mPlexes order and redone in forward order, with the
        // bookmarks last either way.
        if (undo) {
            for (int i = mPlexes.length - 1; i >= 0; i--) {
                mPlexes[i].undo(change);
            }
            mBookmarkManager.undo(change);
        } else {
            for (int i = 0; i < mPlexes.length; i++) {
                mPlexes[i].redo(change);
            }
            mBookmarkManager.redo(change);
        }
        mDataChangeMessage.mFlags |= DataChangeMessage.FLAG_UNDO_REDO_CHANGE;
        mCharPlex.clearInsertionPointFormat(true);
        mFindStartOffset = -1;
        // The selection ends over the text put back, or over the formatted range.
        mSelectionStart = start;
        mSelectionEnd = end;
    }

    //
    // Character and paragraph formats
    //

    synchronized void getCharacterFormat(UICharFormat format)
    {
        // With an insertion point, a UI format waiting at it wins outright. Failing that, the
        // result is the resolved format of the character before it (or at it, at a paragraph
        // start), with any waiting format laid over it. A selection merges the resolved format of
        // each run it touches into format.
        format.clear();
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        SparseCharFormat resolved = new SparseCharFormat();
        if (start == end) {
            if (mCharPlex.checkUIInsertionPointFormat()) {
                mCharPlex.getUIInsertionPointFormat(format);
                return;
            }
            int paraStart = mParaPlex.getCharOffsetFromIndex(mParaPlex.getRangeIndex(start));
            getResolvedCharFormat((start > paraStart) ? start - 1 : start, resolved);
            if (mCharPlex.checkInsertionPointFormat()) {
                mCharPlex.getInsertionPointFormat(resolved);
            }
            format.mergeCharFormat(resolved);
            return;
        }
        int offset = start;
        while (offset < end) {
            int runIndex = mCharPlex.getRangeIndex(offset);
            getResolvedCharFormat(offset, resolved);
            format.mergeCharFormat(resolved);
            offset = mCharPlex.getCharOffsetFromIndex(runIndex + 1);
        }
    }

    void setCharacterFormat(UICharFormat format)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            int start = getNormalizedStart();
            int end = getNormalizedEnd();
            if (start == end) {
                // The format waits at the insertion point for the text typed next.
                int paraStart = mParaPlex.getCharOffsetFromIndex(mParaPlex.getRangeIndex(start));
                // For an insertion point no edit is begun and nothing is broadcast; the format is
                // only held by the character plex for the text typed next.
                mCharPlex.formatText(start, end, format, (start > paraStart) ? start - 1 : start,
                                     mParaPlex, true);
                return;
            }
            int domain = getDomain(start);
            // The generic change stores the range as start and end, the form applyUndoRecord reads
            // back for format changes.
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            mGenericUndoChange.formatText(domain, 0, start, end);
            recordDataChange(domain, start, end, 0);
            // The format offset argument here is the range start.
            mCharPlex.formatText(start, end, format, start, mParaPlex, true);
            CharFormatSaveChange saveChange = new CharFormatSaveChange();
            saveChange.mDomain = domain;
            saveChange.setSelection(start, end);
            saveChange.setCharFormat(format);
            mPendingSaveChanges.addElement(saveChange);
            endEdit(DataChangeMessage.TYPE_FORMAT_CHANGE);
        }
        broadcastDataChange();
    }

    /**
     * Turns one attribute (1 bold, 2 italic, 0x4000 underline) on for the selection, or off where
     * the whole selection has it.
     */
    void toggleCharFormat(int flag)
    {
        // Takes the lock twice, once in getCharacterFormat and once in setCharacterFormat; only
        // the toggled property is set in change.
        UICharFormat current = new UICharFormat();
        UICharFormat change = new UICharFormat();
        getCharacterFormat(current);
        switch (flag) {
            case CharFormat.BOLD:
                change.setBold(!current.getBold());
                break;
            case CharFormat.ITALIC:
                change.setItalic(!current.getItalic());
                break;
            case CharFormat.UNDERLINE:
                change.setUnderline((current.getUnderline() == CharFormat.UNDERLINE_NONE) ?
                                    CharFormat.UNDERLINE_SINGLE : CharFormat.UNDERLINE_NONE);
                break;
            default:
                return;
        }
        setCharacterFormat(change);
    }

    private int getSelectionParaStart()
    {
        return mParaPlex.getCharOffsetFromIndex(mParaPlex.getRangeIndex(getNormalizedStart()));
    }

    /**
     * The paragraph holding the selection's last character closes the range, so a selection ending
     * at a paragraph start leaves that paragraph out; for an insertion point it is the paragraph
     * holding it.
     */
    private int getSelectionParaEnd()
    {
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        int last = (end > start) ? end - 1 : start;
        return mParaPlex.getCharOffsetFromIndex(mParaPlex.getRangeIndex(last) + 1);
    }

    synchronized void getParagraphFormat(UIParaFormat format)
    {
        // Row end paragraphs are skipped, as their format slot names a row format.
        format.clear();
        int paraIndex = mParaPlex.getRangeIndex(getSelectionParaStart());
        int lastIndex = mParaPlex.getRangeIndex(getSelectionParaEnd() - 1);
        SparseParaFormat resolved = new SparseParaFormat();
        for (int i = paraIndex; i <= lastIndex; i++) {
            if ((mParaPlex.getFormatFlags(i) & WordToGoFile.PARA_ROW_END) != 0) {
                continue;
            }
            getResolvedParaFormat(i, resolved);
            format.mergeParaFormat(resolved);
        }
    }

    void setParagraphFormat(UIParaFormat format)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            // Always formats whole paragraphs, from the first selected paragraph's start to the
            // last one's end, even for an insertion point.
            int start = getSelectionParaStart();
            int end = getSelectionParaEnd();
            int domain = getDomain(start);
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            mGenericUndoChange.formatText(domain, 0, start, end);
            recordDataChange(domain, start, end, 0);
            mParaPlex.formatText(start, end, format, false, false, true);
            ParaFormatSaveChange saveChange = new ParaFormatSaveChange();
            saveChange.mDomain = domain;
            saveChange.setSelection(start, end);
            saveChange.setParaFormat(format);
            mPendingSaveChanges.addElement(saveChange);
            endEdit(DataChangeMessage.TYPE_FORMAT_CHANGE);
        }
        broadcastDataChange();
    }

    void increaseIndent()
    {
        changeIndent(INDENT_STEP);
    }

    void decreaseIndent()
    {
        changeIndent(-INDENT_STEP);
    }

    private void changeIndent(int delta)
    {
        UIParaFormat current = new UIParaFormat();
        getParagraphFormat(current);
        // An indeterminate left indent across the selection counts as 0. The indent never goes
        // below 0, and nothing is done when it would not change: decreasing from 300 twips gives
        // 0, and from 0 it does nothing.
        int left = current.getFileLeftIndent();
        if (left == UICharFormat.INDETERMINATE) {
            left = 0;
        }
        int newLeft = Math.max(0, left + delta);
        if (newLeft == left) {
            return;
        }
        UIParaFormat change = new UIParaFormat();
        change.setFileLeftAndFirstLineIndent(newLeft, current.getFileFirstLineIndent());
        setParagraphFormat(change);
    }

    //
    // Tables
    //

    void insertTable(int numRows, int numColumns)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal() || numRows <= 0 || numColumns <= 0) {
                return;
            }
            int offset = getNormalizedStart();
            int domain = getDomain(offset);
            // Each row is one paragraph mark per cell plus one for the row end, so 3 rows by 2
            // columns insert 3 x 3 = 9 marks.
            int numChars = numRows * (numColumns + 1);
            beginEdit(UndoChangeTypes.TABLE_STRUCTURE_CHANGE);
            // The table goes in at the selection start; no selected text is removed.
            recordDataChange(domain, offset, getNormalizedEnd(), numChars);

            // A table starts a paragraph, so the paragraph holding the insertion point is split.
            int paraIndex = mParaPlex.getRangeIndex(offset);
            if (offset != mParaPlex.getCharOffsetFromIndex(paraIndex)) {
                TextSaveChange split = new TextSaveChange();
                insertText(offset, "\r", split);
                mPendingSaveChanges.addElement(split);
                offset++;
                // The split adds one more character to the recorded change, beyond numChars.
                mDataChangeMessage.updateDelta(domain, 0, 1);
                mDataChangeMessage.updatePostEditRangeByDelta(domain, 0, 1);
            }
            // The new table is one level deeper than the paragraph it goes into.
            int tableLevel = mParaPlex.getTableLevel(mParaPlex.getRangeIndex(offset)) + 1;

            StringBuffer marks = new StringBuffer();
            for (int i = 0; i < numChars; i++) {
                marks.append(WtgChars.END_OF_PARAGRAPH);
            }
            insertText(offset, marks.toString(), null);

            RowFormat rowFormat = new RowFormat(numColumns);
            rowFormat.cellCount = numColumns;
            // Columns share DEFAULT_TABLE_WIDTH equally, and the last edge is set to the full
            // width, so the rounding loss lands in the last cell. 3 columns give edges 0, 2880,
            // 5760, 8640; 7 columns give cells of 1234 twips and a last cell of 1236.
            int columnWidth = DEFAULT_TABLE_WIDTH / numColumns;
            for (int column = 0; column <= numColumns; column++) {
                rowFormat.cellPositions[column] = column * columnWidth;
            }
            rowFormat.cellPositions[numColumns] = DEFAULT_TABLE_WIDTH;
            for (int column = 0; column < numColumns; column++) {
                // Every cell gets a white shade.
                rowFormat.cellShadeRGBs[column] = 0xFFFFFF;
            }
            int rowFormatIndex = DataUtils.addRowFormat(mFile, rowFormat);

            int firstPara = mParaPlex.getRangeIndex(offset);
            // Every (numColumns + 1)th mark becomes a row end carrying the row format; the others
            // become cell ends at the new level and keep their own paragraph format. With 2
            // columns, marks 2, 5 and 8 end rows.
            for (int i = 0; i < numChars; i++) {
                int para = firstPara + i;
                if ((i + 1) % (numColumns + 1) == 0) {
                    mParaPlex.setTableData(para, WordToGoFile.PARA_ROW_END, tableLevel, rowFormatIndex);
                } else {
                    mParaPlex.setTableData(para, WordToGoFile.PARA_CELL_END, tableLevel,
                                           mParaPlex.getFormatIndex(para));
                }
            }

            // The journal gets the table as one insertion described by its shape rather than its
            // marks, after the paragraph split, which is journalled as a text change.
            InsertTableSaveChange saveChange = new InsertTableSaveChange();
            saveChange.mDomain = domain;
            saveChange.mSelectionStart = saveChange.mSelectionEnd = offset;
            saveChange.mNumRows = numRows;
            saveChange.mNumColumns = numColumns;
            saveChange.mLeftColumnStart = 0;
            saveChange.mRowWidth = DEFAULT_TABLE_WIDTH;
            mPendingSaveChanges.addElement(saveChange);
            endEdit(DataChangeMessage.TYPE_TABLE_STRUCTURE_CHANGE);
            // The cursor goes to the first cell.
            mSelectionStart = mSelectionEnd = offset;
        }
        broadcastDataChange();
    }

    /**
     * The rows of the table level holding the selection, from the first row it touches to the
     * last, as [start, end).
     */
    private boolean getSelectedRows(DataRange rows)
    {
        // Uses the table level of the start's paragraph; false outside tables. The last row is
        // taken from end - 1, so a selection ending on a row boundary stops at the row before it.
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        int tableLevel = mParaPlex.getTableLevel(mParaPlex.getRangeIndex(start));
        if (tableLevel == 0) {
            return false;
        }
        rows.startOffset = mParaPlex.getRowStartOffset(start, tableLevel);
        rows.endOffset = mParaPlex.getRowEndOffset(Math.max(start, end - 1), tableLevel);
        return true;
    }

    /**
     * Removes whole rows, marks included, as one text deletion.
     */
    private void deleteTableRange(int start, int end)
    {
        // The marks go with the text, so whole rows vanish; the journal sees a plain text
        // deletion.
        int domain = getDomain(start);
        beginEdit(UndoChangeTypes.TABLE_STRUCTURE_CHANGE);
        recordDataChange(domain, start, end, start - end);
        TextSaveChange saveChange = new TextSaveChange();
        removeText(start, end, saveChange);
        mPendingSaveChanges.addElement(saveChange);
        endEdit(DataChangeMessage.TYPE_TABLE_STRUCTURE_CHANGE);
        mSelectionStart = mSelectionEnd = start;
    }

    void deleteTable()
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            int start = getNormalizedStart();
            int tableLevel = mParaPlex.getTableLevel(mParaPlex.getRangeIndex(start));
            if (tableLevel == 0) {
                return;
            }
            // Removes the table at the start paragraph's own level, nested or not, with all its
            // rows.
            int tableStart = mParaPlex.getTableStartOffset(start, tableLevel, -1);
            int tableEnd = mParaPlex.getTableEndOffset(start, tableLevel, -1, false);
            deleteTableRange(tableStart, tableEnd);
        }
        broadcastDataChange();
    }

    void deleteRows()
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            DataRange rows = new DataRange();
            if (!getSelectedRows(rows)) {
                return;
            }
            deleteTableRange(rows.startOffset, rows.endOffset);
        }
        broadcastDataChange();
    }

    /**
     * Inserts one row above (0) or below (1) the rows holding the selection, shaped like the row
     * it is placed next to.
     */
    void insertRows(int insertionLocation)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            DataRange rows = new DataRange();
            if (!getSelectedRows(rows)) {
                return;
            }
            int start = getNormalizedStart();
            int tableLevel = mParaPlex.getTableLevel(mParaPlex.getRangeIndex(start));
            // The new row takes the shape of the first selected row when inserting above and of
            // the last when inserting below; that row's end paragraph gives the row format and
            // cell count.
            int sourceRowEnd = (insertionLocation == 0) ?
                mParaPlex.getRowEndOffset(rows.startOffset, tableLevel) : rows.endOffset;
            int rowEndPara = mParaPlex.getRangeIndex(sourceRowEnd - 1);
            int rowFormatIndex = mParaPlex.getFormatIndex(rowEndPara);
            int numColumns = mFile.mRowFormats[rowFormatIndex].cellCount;
            // Above goes in at the first row's start, below at the last row's end.
            int offset = (insertionLocation == 0) ? rows.startOffset : rows.endOffset;
            int domain = getDomain(offset);
            int numChars = numColumns + 1;

            beginEdit(UndoChangeTypes.TABLE_STRUCTURE_CHANGE);
            recordDataChange(domain, offset, offset, numChars);
            // Every new cell takes the paragraph format of one existing paragraph: the first row's
            // first paragraph when inserting above, or the one holding rows.endOffset - 2, just
            // before the last row's end mark, when inserting below.
            int cellFormatIndex = mParaPlex.getFormatIndex(mParaPlex.getRangeIndex(
                (insertionLocation == 0) ? rows.startOffset : rows.endOffset - 2));
            StringBuffer marks = new StringBuffer();
            for (int i = 0; i < numChars; i++) {
                marks.append(WtgChars.END_OF_PARAGRAPH);
            }
            insertText(offset, marks.toString(), null);
            // Marks 0 to numColumns - 1 become cell ends and the last one the row end, all at the
            // selection's table level.
            int firstPara = mParaPlex.getRangeIndex(offset);
            for (int i = 0; i < numColumns; i++) {
                mParaPlex.setTableData(firstPara + i, WordToGoFile.PARA_CELL_END, tableLevel, cellFormatIndex);
            }
            mParaPlex.setTableData(firstPara + numColumns, WordToGoFile.PARA_ROW_END, tableLevel, rowFormatIndex);

            InsertRowsSaveChange saveChange = new InsertRowsSaveChange();
            saveChange.mDomain = domain;
            // The engine copies the row at the selection start, at its table level.
            int baseRowStart = mParaPlex.getRowStartOffset(sourceRowEnd - 1, tableLevel);
            saveChange.mSelectionStart = baseRowStart;
            saveChange.mSelectionEnd = sourceRowEnd;
            saveChange.mNumRows = 1;
            saveChange.mLevel = tableLevel;
            saveChange.mInsertType = insertionLocation;
            mPendingSaveChanges.addElement(saveChange);
            endEdit(DataChangeMessage.TYPE_TABLE_STRUCTURE_CHANGE);
            // The cursor goes to the new row's first cell.
            mSelectionStart = mSelectionEnd = offset;
        }
        broadcastDataChange();
    }

    //
    // Bookmarks
    //

    /**
     * A bookmark name starts with a letter, holds only letters, digits and underscores, and is at
     * most MAX_BOOKMARK_LENGTH long.
     */
    boolean isValidBookmarkName(String name)
    {
        // Top_2 passes; 2Top, Top-2 and an empty name fail. Character.isLetter accepts letters of
        // any script.
        if (name == null || name.length() == 0 || name.length() > WordToGoFile.MAX_BOOKMARK_LENGTH ||
            !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    synchronized boolean isBookmarkNameInUse(String name)
    {
        // Compares without regard to case, so Top and TOP clash.
        if (mFile == null) {
            return false;
        }
        for (int i = 0; i < mFile.mBookmarkNames.size(); i++) {
            if (name.equalsIgnoreCase((String)mFile.mBookmarkNames.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The range goes into the generic change in the format-change form, and the save change is
     * queued before endEdit writes both. Math.max reads the domain at 0 for a negative start.
     */
    private void bookmarkEdit(BookmarkSaveChange saveChange, int start, int end)
    {
        int domain = getDomain(Math.max(start, 0));
        mGenericUndoChange.formatText(domain, 0, start, end);
        saveChange.mDomain = domain;
        mPendingSaveChanges.addElement(saveChange);
        endEdit(DataChangeMessage.TYPE_FORMAT_CHANGE);
    }

    void insertBookmark(String name)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal() || !isValidBookmarkName(name)) {
                return;
            }
            int start = getNormalizedStart();
            int end = getNormalizedEnd();
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            // A name used already moves to the new place.
            int existing = mBookmarkManager.getBookmarkIndexByName(name);
            // The old bookmark's deletion is journalled ahead of the new insertion, so replay
            // removes the name before adding it again.
            if (existing >= 0) {
                BookmarkSaveChange remove = new BookmarkSaveChange();
                remove.reset();
                remove.deleteBookmark(name);
                mPendingSaveChanges.addElement(remove);
                mBookmarkManager.removeBookmark(existing);
            }
            mBookmarkManager.insertBookmark(start, end, name);
            BookmarkSaveChange saveChange = new BookmarkSaveChange();
            saveChange.reset();
            saveChange.insertBookmark(name, start, end);
            // Reported to the view as a format change, with no length change.
            recordDataChange(getDomain(start), start, end, 0);
            bookmarkEdit(saveChange, start, end);
        }
        broadcastDataChange();
    }

    void removeBookmark(int index)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            // The name and range are read before removal: the journal needs the name and the view
            // the range.
            String name = mBookmarkManager.getBookmarkName(index);
            DataRange range = new DataRange();
            mBookmarkManager.getBookmarkRange(index, range);
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            mBookmarkManager.removeBookmark(index);
            BookmarkSaveChange saveChange = new BookmarkSaveChange();
            saveChange.reset();
            saveChange.deleteBookmark(name);
            recordDataChange(getDomain(range.startOffset), range.startOffset, range.endOffset, 0);
            bookmarkEdit(saveChange, range.startOffset, range.endOffset);
        }
        broadcastDataChange();
    }

    void renameBookmark(int index, String newName)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal() || !isValidBookmarkName(newName)) {
                return;
            }
            // The journal gets both the old and the new name; the range does not move.
            String oldName = mBookmarkManager.getBookmarkName(index);
            DataRange range = new DataRange();
            mBookmarkManager.getBookmarkRange(index, range);
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            mBookmarkManager.renameBookmark(index, newName);
            BookmarkSaveChange saveChange = new BookmarkSaveChange();
            saveChange.reset();
            saveChange.renameBookmark(oldName, newName);
            recordDataChange(getDomain(range.startOffset), range.startOffset, range.endOffset, 0);
            bookmarkEdit(saveChange, range.startOffset, range.endOffset);
        }
        broadcastDataChange();
    }

    //
    // Hyperlinks
    //

    private String getFieldCodeLink(int beginOffset, int separatorOffset)
    {
        // Reads the code between the begin marker and the given end offset. A quoted code gives
        // its first quoted part, up to the closing quote or the code end: HYPERLINK \l "Top" gives
        // Top.
        String code = getString(beginOffset + 1, separatorOffset);
        int quote = code.indexOf('"');
        if (quote >= 0) {
            int close = code.indexOf('"', quote + 1);
            return code.substring(quote + 1, (close < 0) ? code.length() : close);
        }
        // Unquoted, the link is the first word after the field name that is not a switch.
        String[] words = code.trim().split("\\s+");
        // For PAGEREF Top \h the words are PAGEREF, Top and \h, and Top is returned; words[0] is
        // skipped as the field name.
        for (int i = 1; i < words.length; i++) {
            if (!words[i].startsWith("\\")) {
                return words[i];
            }
        }
        return "";
    }

    /**
     * The hyperlink field holding the offset, as indexes of its begin, separator and end
     * markers; false when the offset is in no hyperlink.
     */
    private boolean findHyperlinkField(int offset, int[] markers)
    {
        // Starts from the innermost field at the offset and climbs outward until a field is a
        // hyperlink. The separator must belong to the hyperlink itself, not to a field nested in
        // it, hence the getFieldBeginIndex check; a hyperlink lacking its own separator or end
        // gives false.
        int marker = mFieldPlex.getPointIndex(offset, true);
        if (marker < 0) {
            marker = getEnclosingFieldMarker(offset);
        }
        while (marker >= 0) {
            int begin = getFieldBeginIndex(marker);
            if (begin < 0) {
                return false;
            }
            int variant = getFieldVariant(begin);
            if (variant == WordToGoFile.FIELD_EXTERNAL_HYPERLINK || variant == WordToGoFile.FIELD_INTERNAL_HYPERLINK) {
                int end = getFieldEndIndex(begin);
                int separator = -1;
                for (int i = begin + 1; i < end; i++) {
                    if (mFieldPlex.getMarkerType(i) == WordToGoFile.FIELD_SEPARATOR &&
                        getFieldBeginIndex(i) == begin) {
                        separator = i;
                        break;
                    }
                }
                if (end < 0 || separator < 0) {
                    return false;
                }
                markers[0] = begin;
                markers[1] = separator;
                markers[2] = end;
                return true;
            }
            // An enclosing field of another kind: look further out.
            marker = (begin > 0) ? getEnclosingFieldMarker(mFieldPlex.getCharOffsetFromIndex(begin)) : -1;
        }
        return false;
    }

    @Override
    public synchronized void getHyperlink(HyperlinkInfo info)
    {
        // Inside a hyperlink, info gets its link and shown text; otherwise it gets the selected
        // text, with flags for what it holds.
        info.url = null;
        info.text = null;
        info.flags = 0;
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        // A selection whose first and last characters lie in different domains is flagged.
        if (getDomain(start) != getDomain(Math.max(start, end - 1))) {
            info.flags |= HyperlinkInfo.SPANS_MULTIPLE_REFERENCES;
        }
        int[] markers = new int[3];
        if (findHyperlinkField(start, markers)) {
            int beginOffset = mFieldPlex.getCharOffsetFromIndex(markers[0]);
            int separatorOffset = mFieldPlex.getCharOffsetFromIndex(markers[1]);
            int endOffset = mFieldPlex.getCharOffsetFromIndex(markers[2]);
            info.url = getFieldLink(markers[0]);
            info.text = getString(separatorOffset + 1, endOffset);
            // A selection reaching past the hyperlink's end marker holds more than this one link.
            if (end > endOffset + 1) {
                info.flags |= HyperlinkInfo.CONTAINS_MULTIPLE_LINKS;
            }
            return;
        }
        info.flags |= HyperlinkInfo.CONTAINS_NO_FIELDS;
        // Any field marker inside the selection means it holds a field that is not a hyperlink;
        // otherwise it holds no field.
        int next = mFieldPlex.findNextPointForward(start);
        if (next >= 0 && mFieldPlex.getCharOffsetFromIndex(next) < end) {
            info.flags |= HyperlinkInfo.CONTAINS_UNSUPPORTED_FIELD;
            info.flags &= ~HyperlinkInfo.CONTAINS_NO_FIELDS;
        }
        String text = getString(start, end);
        // Control characters other than tab make the text complex, and a protected paragraph mark
        // in it means whole cells are selected.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < ' ' && c != WtgChars.TAB) {
                info.flags |= HyperlinkInfo.CONTAINS_COMPLEX_TEXT;
                if (c == WtgChars.END_OF_PARAGRAPH && isProtectedChar(start + i)) {
                    info.flags |= HyperlinkInfo.CONTAINS_WHOLE_CELLS;
                }
            }
        }
        info.text = text;
    }

    /**
     * Puts a HYPERLINK field with the given address and shown text in place of the selection, or
     * changes the hyperlink the selection is in.
     */
    void setHyperlink(String address, String text)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            int start = getNormalizedStart();
            int end = getNormalizedEnd();
            int[] markers = new int[3];
            // Inside a hyperlink the whole field, markers included, is replaced.
            if (findHyperlinkField(start, markers)) {
                start = mFieldPlex.getCharOffsetFromIndex(markers[0]);
                end = mFieldPlex.getCharOffsetFromIndex(markers[2]) + 1;
            }
            if (rangeHasProtectedChar(start, end)) {
                return;
            }
            // getHyperlink looks at the selection itself, not the widened field range.
            HyperlinkInfo info = new HyperlinkInfo();
            getHyperlink(info);
            if ((info.flags & HyperlinkInfo.CONTAINS_COMPLEX_TEXT) != 0) {
                text = info.text; // the dialog shows a placeholder for such a selection
            }
            // With no shown text the address itself is shown.
            if (text == null || text.length() == 0) {
                text = address;
            }
            // An address starting with # is an internal link to the bookmark named after it: #Top
            // becomes the code HYPERLINK \l "Top".
            boolean internal = address.startsWith("#");
            String code = internal ? " HYPERLINK \\l \"" + address.substring(1) + "\" " :
                                     " HYPERLINK \"" + address + "\" ";
            // The field is begin marker, code, separator, shown text, end marker. For a code of
            // length c the separator sits at start + 1 + c, and the end marker one past the shown
            // text after it.
            StringBuffer field = new StringBuffer();
            field.append(WtgChars.FIELD_BEGIN).append(code).append(WtgChars.FIELD_SEPARATOR)
                 .append(text).append(WtgChars.FIELD_END);
            int domain = getDomain(start);

            beginEdit(UndoChangeTypes.TEXT_CHANGE);
            recordDataChange(domain, start, end, field.length() - (end - start));
            TextSaveChange saveChange = new TextSaveChange();
            removeText(start, end, saveChange);
            insertText(start, field.toString(), saveChange);
            mPendingSaveChanges.addElement(saveChange);

            int separatorOffset = start + 1 + code.length();
            int endOffset = separatorOffset + 1 + text.length();
            byte type = internal ? WordToGoFile.FIELD_INTERNAL_HYPERLINK : WordToGoFile.FIELD_EXTERNAL_HYPERLINK;
            // The new markers enter the field plex after the text is in, at the offsets worked out
            // from the code and text lengths.
            mFieldPlex.addField(type, start, separatorOffset, endOffset);
            HyperlinkSaveChange linkChange = new HyperlinkSaveChange();
            linkChange.reset();
            linkChange.mDomain = domain;
            linkChange.mSelectionStart = start;
            linkChange.mSelectionEnd = endOffset + 1;
            linkChange.set(type, start, separatorOffset, endOffset);
            mPendingSaveChanges.addElement(linkChange);
            endEdit(DataChangeMessage.TYPE_HYPERLINK_CHANGE);
            // The cursor lands just after the end marker.
            mSelectionStart = mSelectionEnd = endOffset + 1;
        }
        broadcastDataChange();
    }

    /**
     * Takes the hyperlink field the selection is in out, keeping its shown text.
     */
    void removeHyperlink()
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            int[] markers = new int[3];
            if (!findHyperlinkField(getNormalizedStart(), markers)) {
                return;
            }
            int beginOffset = mFieldPlex.getCharOffsetFromIndex(markers[0]);
            int separatorOffset = mFieldPlex.getCharOffsetFromIndex(markers[1]);
            int endOffset = mFieldPlex.getCharOffsetFromIndex(markers[2]);
            int domain = getDomain(beginOffset);
            beginEdit(UndoChangeTypes.TEXT_CHANGE);
            // The delta removes the begin marker, the code and the separator, separatorOffset -
            // beginOffset + 1 characters, plus the end marker. With the begin at 10 and the
            // separator at 30 that is -22.
            recordDataChange(domain, beginOffset, endOffset + 1, -(separatorOffset - beginOffset + 2));
            // The end marker goes first, so the offsets before it stay good.
            TextSaveChange endChange = new TextSaveChange();
            removeText(endOffset, endOffset + 1, endChange);
            mPendingSaveChanges.addElement(endChange);
            // The two removals are separate places, so each gets its own undo part; undo still
            // takes both back as one step.
            nextEditPart();
            TextSaveChange codeChange = new TextSaveChange();
            removeText(beginOffset, separatorOffset + 1, codeChange);
            mPendingSaveChanges.addElement(codeChange);
            endEdit(DataChangeMessage.TYPE_HYPERLINK_CHANGE);
            // The selection covers the shown text at its new place: with begin 10, separator 30
            // and end 50, the text was 31 to 49 and becomes 10 to 28, ending at 29.
            mSelectionStart = beginOffset;
            mSelectionEnd = endOffset - (separatorOffset - beginOffset + 1);
        }
        broadcastDataChange();
    }

    //
    // Comments
    //

    private static int packDateTime(java.util.Calendar now)
    {
        // Packs a local time into one int: years since 1900 from bit 20, month 1 to 12 from bit
        // 16, day from bit 11, hour from bit 6, and minute in the low six bits. Calendar months
        // count from 0, hence the + 1.
        return ((now.get(java.util.Calendar.YEAR) - 1900) << 20) |
               ((now.get(java.util.Calendar.MONTH) + 1) << 16) |
               (now.get(java.util.Calendar.DAY_OF_MONTH) << 11) |
               (now.get(java.util.Calendar.HOUR_OF_DAY) << 6) |
               now.get(java.util.Calendar.MINUTE);
    }

    /**
     * Puts a comment on the selection: its reference mark after the selection and an empty
     * comment text, as the file engine lays them out when it replays the journal. Only main text
     * takes comments.
     */
    void insertComment(String name, String initials)
    {
        synchronized (this) {
            // Refused unless both ends of the selection lie in main text.
            if (mFile == null || isDocumentReadOnlyInternal() || !isEditTypePossible(EDIT_TYPE_COMMENT)) {
                return;
            }
            int start = getNormalizedStart();
            int end = getNormalizedEnd();
            // Whether the comments domain must be created is decided before any text is added.
            boolean newDomain = !doesDomainExist(DOMAIN_COMMENT);
            // The new comment's index among the comments, in reference order.
            int index = mCommentRefPlex.getPointIndex(end, false);
            beginEdit(UndoChangeTypes.TEXT_CHANGE);
            // The view is told of one character, the reference mark, added at the selection end.
            recordDataChange(DOMAIN_MAIN, end, end, 1);
            mDataChangeMessage.updateChangeFlags(DOMAIN_MAIN, 0, DataChange.FLAG_COMMENTS_AFFECTED);
            // The domain creation is journalled ahead of the comment itself.
            if (newDomain) {
                DomainCreationSaveChange domainChange = new DomainCreationSaveChange();
                domainChange.setDomain(DOMAIN_COMMENT);
                domainChange.mSelectionStart = domainChange.mSelectionEnd = 0;
                mPendingSaveChanges.addElement(domainChange);
            }
            CommentSaveChange saveChange = new CommentSaveChange();
            saveChange.mDomain = DOMAIN_MAIN;
            saveChange.mSelectionStart = start;
            saveChange.mSelectionEnd = end;
            saveChange.set(start, end, packDateTime(java.util.Calendar.getInstance()), initials, name);
            mPendingSaveChanges.addElement(saveChange);

            // The reference mark in the main text.
            insertText(DOMAIN_MAIN, end, String.valueOf(WtgChars.COMMENT_REF), null);
            // Each reference entry holds the initials' length, capped at 9, nine initials
            // characters padded with 0, and the author's index in the file's author table.
            DDataBuffer refData = new DDataBuffer();
            refData.writeShort((initials == null) ? 0 : Math.min(initials.length(), 9));
            for (int i = 0; i < 9; i++) {
                refData.writeChar((initials != null && i < initials.length()) ? initials.charAt(i) : 0);
            }
            refData.writeInt(DataUtils.addAuthor(mFile, (name == null) ? "" : name));
            refData.trim();
            byte[] refBytes = refData.getArray();
            // The entry goes in at the comment's index, keeping the reference plex in text order.
            mCommentRefPlex.insertEntry(index, end, refBytes, true);
            // This closes the main text part; the comment text that follows lies in another domain
            // and is a separate part.
            nextEditPart();

            // The comments domain starts after the main text, which the reference mark has just
            // grown.
            int domainStart = getDomainStartOffset(DOMAIN_COMMENT);
            if (newDomain) {
                // A new comments domain starts with a paragraph of its own. At the document's end
                // no paragraph follows to take its mark, so the mark goes in before the last one,
                // as the file engine creates the domain.
                int eopOffset = (domainStart < getTotalNumChars()) ? domainStart : domainStart - 1;
                insertText(DOMAIN_COMMENT, eopOffset, String.valueOf(WtgChars.END_OF_PARAGRAPH), null);
                nextEditPart();
            }
            // The comment's text: its reference mark and a paragraph mark.
            int entries = mCommentTextPlex.getNumItems();
            // The new comment text goes at the start of the entry now at its index, or at the
            // closing offset when it comes last, or at the domain start when the domain has no
            // entries yet.
            int textStart = (index + 1 < entries) ? mCommentTextPlex.getCharOffsetFromIndex(index) :
                            (entries > 0) ? mCommentTextPlex.getCharOffsetFromIndex(entries - 1) : domainStart;
            // Nothing is inserted when that position is at or past the end of all text.
            if (textStart < getTotalNumChars()) {
                String commentText = String.valueOf(WtgChars.COMMENT_REF) + WtgChars.END_OF_PARAGRAPH;
                insertText(DOMAIN_COMMENT, textStart, commentText, null);
                // The view lays the comments out again from the paragraph before the new text,
                // whose offset before the edit was one less, for the reference mark.
                recordDataChange(DOMAIN_COMMENT, textStart - 1, textStart - 1,
                                 commentText.length() + (newDomain ? 1 : 0));
                mDataChangeMessage.updateChangeFlags(DOMAIN_COMMENT, 0, DataChange.FLAG_COMPLEX_CHANGE);
                // The text plex's new offsets are journalled, so undo takes them out and redo
                // puts them back.
                if (entries == 0) {
                    // With no entries, the plex gets both a start and a closing offset. In the
                    // middle, a new entry boundary goes in. At the end, a new closing offset is
                    // appended, and the old closing offset becomes the new comment's start.
                    mFile.mCommentTextOffsets.addElement(textStart);
                    mCommentTextPlex.addInsertChange(0, textStart, null);
                    mFile.mCommentTextOffsets.addElement(textStart + commentText.length());
                    mCommentTextPlex.addInsertChange(1, textStart + commentText.length(), null);
                } else if (index + 1 < entries) {
                    mCommentTextPlex.insertEntry(textStart + commentText.length(), null, true, 0);
                } else {
                    mFile.mCommentTextOffsets.addElement(textStart + commentText.length());
                    mCommentTextPlex.addInsertChange(entries, textStart + commentText.length(), null);
                }
            }
            endEdit(DataChangeMessage.TYPE_TEXT_CHANGE);
            // An insertion point goes past the new reference mark, as after typing.
            mSelectionStart = (start == end) ? end + 1 : start;
            mSelectionEnd = (start == end) ? end + 1 : end;
        }
        broadcastDataChange();
    }

    //
    // Lists
    //

    synchronized void getUIAutoNumberFormat(UIAutoNumberFormat format)
    {
        // listFormat stays null when the selected paragraphs belong to different lists or to none.
        format.listFormat = null;
        int firstPara = mParaPlex.getRangeIndex(getSelectionParaStart());
        int lastPara = mParaPlex.getRangeIndex(getSelectionParaEnd() - 1);
        // These flags are set even when the function returns early.
        format.multipleSelected = lastPara > firstPara;
        format.topParagraphSelected = (firstPara == 0);
        int listOverrideIndex = mParaPlex.getListOverrideIndex(firstPara);
        for (int i = firstPara + 1; i <= lastPara; i++) {
            if (mParaPlex.getListOverrideIndex(i) != listOverrideIndex) {
                // Paragraphs of different lists show no list.
                return;
            }
        }
        if (listOverrideIndex > 0) {
            WordToGoUIListManager listManager = (WordToGoUIListManager)getListManager();
            format.listFormat = listManager.getListFormatByID(listOverrideIndex);
        }
    }

    /**
     * Makes the selected paragraphs a list with the given format, continuing the list above when
     * resumeList is set and it matches; a null format takes them out of their list.
     */
    void setAutoNumberFormat(UIListFormat listFormat, UIListManager listManager, boolean resumeList)
    {
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            int start = getSelectionParaStart();
            int end = getSelectionParaEnd();
            int domain = getDomain(start);
            beginEdit(UndoChangeTypes.FORMAT_CHANGE);
            mGenericUndoChange.formatText(domain, 0, start, end);
            recordDataChange(domain, start, end, 0);

            // 0 is the override index meaning no list. With resumeList the nearest list above is
            // reused when its bullet kind matches; otherwise a new list definition is created and
            // journalled before the paragraphs are formatted.
            int listOverrideIndex = 0;
            if (listFormat != null) {
                listOverrideIndex = resumeList ? isMatchingListAbove(listFormat, listManager) : -1;
                if (listOverrideIndex <= 0) {
                    listOverrideIndex = mParaPlex.createListDefinition(listFormat);
                    CreateListFormatSaveChange listChange = new CreateListFormatSaveChange();
                    listChange.mDomain = domain;
                    listChange.mSelectionStart = start;
                    listChange.mSelectionEnd = end;
                    listChange.setListFormat(listOverrideIndex, listFormat);
                    mPendingSaveChanges.addElement(listChange);
                }
            }
            UIParaFormat paraFormat = new UIParaFormat();
            paraFormat.setListIndex(listOverrideIndex);
            // Every selected paragraph goes to level 0 of its list.
            paraFormat.setListLevel(0);
            mParaPlex.formatText(start, end, paraFormat, false, false, true);
            ParaFormatSaveChange saveChange = new ParaFormatSaveChange();
            saveChange.mDomain = domain;
            saveChange.setSelection(start, end);
            saveChange.setParaFormat(paraFormat);
            mPendingSaveChanges.addElement(saveChange);
            // Numbers below the selection may change, so the view is told that autonumbers are
            // affected.
            mDataChangeMessage.updateChangeFlags(domain, 0, DataChange.FLAG_AUTONUMBERS_AFFECTED);
            endEdit(DataChangeMessage.TYPE_FORMAT_CHANGE);
        }
        broadcastDataChange();
    }

    //
    // Table of contents
    //

    /**
     * The start of the first table of contents, or -1 when there is none.
     */
    synchronized int getTableOfContentsOffset()
    {
        // Walks the tag bytes of the ranges built by resetPlexes and returns the first range
        // tagged as a table of contents.
        if (mFile == null) {
            return -1;
        }
        int count = mTableOfContentsPlex.getNumItems();
        for (int i = 0; i + 1 < count; i++) {
            if (mFile.mTableOfContentsData.getArray()[mFile.mTableOfContentsData.getArrayStart() + i] ==
                WordToGoFile.TABLE_OF_CONTENTS) {
                return mTableOfContentsPlex.getCharOffsetFromIndex(i);
            }
        }
        return -1;
    }

    /**
     * One item per paragraph of the table of contents holding the offset: its shown text up to
     * the page number, and its start.
     */
    synchronized Vector getTableOfContentsSummary(int offset)
    {
        // Empty when the offset is outside every TOC. Otherwise each paragraph of that range gives
        // its displayable text up to the first tab or paragraph mark, so a line Intro, tab, 3
        // yields Intro; paragraphs with only blank text are left out.
        Vector items = new Vector();
        if (!isInTableOfContents(offset)) {
            return items;
        }
        int index = mTableOfContentsPlex.getRangeIndex(offset);
        int end = mTableOfContentsPlex.getCharOffsetFromIndex(index + 1);
        int paraIndex = mParaPlex.getRangeIndex(mTableOfContentsPlex.getCharOffsetFromIndex(index));
        DisplayableRange range = new DisplayableRange();
        while (paraIndex + 1 < mParaPlex.getNumItems() && mParaPlex.getCharOffsetFromIndex(paraIndex) < end) {
            int paraStart = mParaPlex.getCharOffsetFromIndex(paraIndex);
            int paraEnd = Math.min(mParaPlex.getCharOffsetFromIndex(paraIndex + 1), end);
            TableOfContentsItem item = new TableOfContentsItem();
            item.charOffset = paraStart;
            for (int p = paraStart; p < paraEnd; p++) {
                // Hidden runs and field codes are jumped over in one step; p is set one short
                // because the loop adds one.
                if (!getDisplayableRange(p, range)) {
                    p = range.endOffset - 1;
                    continue;
                }
                char c = getChar(p);
                if (c == WtgChars.TAB || c == WtgChars.END_OF_PARAGRAPH) {
                    break;
                }
                item.text.append(c);
            }
            if (item.text.toString().trim().length() > 0) {
                items.addElement(item);
            }
            paraIndex++;
        }
        return items;
    }

    /**
     * The bookmark that a table of contents paragraph links to, or -1.
     */
    synchronized int scanParagraphForTOCLink(int paragraphOffset)
    {
        int paraIndex = mParaPlex.getRangeIndex(paragraphOffset);
        int paraStart = mParaPlex.getCharOffsetFromIndex(paraIndex);
        int paraEnd = mParaPlex.getCharOffsetFromIndex(paraIndex + 1);
        FieldInfo info = new FieldInfo();
        // Looks at each field that begins in the paragraph and returns the first bookmark index
        // one resolves to; internal hyperlinks and page references are read through
        // getFieldInformation.
        int index = mFieldPlex.findNextPointForward(paraStart);
        while (index >= 0 && index < mFieldPlex.getNumItems() &&
               mFieldPlex.getCharOffsetFromIndex(index) < paraEnd) {
            if (mFieldPlex.getMarkerType(index) == WordToGoFile.FIELD_BEGIN) {
                int beginOffset = mFieldPlex.getCharOffsetFromIndex(index);
                getFieldInformation(beginOffset, info);
                int bookmark = -1;
                if (info.getFieldType() == FieldInfo.FIELD_TYPE_INTERNAL_HYPERLINK) {
                    bookmark = info.getInternalHyperlinkData();
                } else if (info.getFieldType() == FieldInfo.FIELD_TYPE_PAGE_REF) {
                    bookmark = info.getPageRefData();
                }
                if (bookmark < 0) {
                    // A link made in this session names its bookmark in the field code.
                    int separator = getFieldEndIndex(index);
                    for (int i = index + 1; i < mFieldPlex.getNumItems(); i++) {
                        if (mFieldPlex.getMarkerType(i) != WordToGoFile.FIELD_BEGIN) {
                            separator = i;
                            break;
                        }
                    }
                    if (separator > index) {
                        String name = getFieldCodeLink(beginOffset, mFieldPlex.getCharOffsetFromIndex(separator));
                        bookmark = mBookmarkManager.getBookmarkIndexByName(name);
                    }
                }
                // A bookmark index is returned only when it is in range.
                if (bookmark >= 0 && bookmark < getNumBookmarks()) {
                    return bookmark;
                }
            }
            index++;
        }
        return -1;
    }

    //
    // Track changes
    //

    synchronized void setShowTrackDeletions(boolean showDeletions)
    {
        // Takes effect at the next getDisplayableRange call; no change is broadcast here.
        mShowTrackDeletions = showDeletions;
    }

    synchronized boolean hasTrackedChange()
    {
        return mFile != null && (mTrackDeletePlex.hasTrackedChange() || mTrackInsertPlex.hasTrackedChange() ||
                                 mTrackCharFormatPlex.hasTrackedChange() || mTrackParaFormatPlex.hasTrackedChange());
    }

    @Override
    public synchronized boolean isTrackChangesEnabled()
    {
        return mTrackChangesEnabled;
    }

    synchronized void setAuthor(String author)
    {
        mAuthor = author;
    }

    /**
     * Turns tracking of insertions on or off for this session; the file engine gets the new mode
     * when the document is saved.
     */
    synchronized void setTrackChangesMode(boolean trackOn)
    {
        if (mFile == null || trackOn == mTrackChangesEnabled) {
            return;
        }
        mTrackChangesEnabled = trackOn;
        int dateTime = packDateTime(java.util.Calendar.getInstance());
        // Turning tracking on registers the author, empty when unset, in the file's author table;
        // turning it off passes -1.
        int authorIndex = trackOn ? DataUtils.addAuthor(mFile, (mAuthor == null) ? "" : mAuthor) : -1;
        mTrackInsertPlex.setTrackChanges(trackOn, authorIndex, dateTime);
        mTrackDeletePlex.setTrackChanges(trackOn, authorIndex, dateTime);
        mTrackCharFormatPlex.setTrackChanges(trackOn, authorIndex, dateTime);
        mTrackParaFormatPlex.setTrackChanges(trackOn, authorIndex, dateTime);

        // The switch is journalled as a zero-length format change in main text, so the document
        // counts as edited and the journal carries the mode and author.
        beginEdit(UndoChangeTypes.FORMAT_CHANGE);
        mGenericUndoChange.formatText(DOMAIN_MAIN, 0, 0, 0);
        TrackChangeState state = new TrackChangeState();
        state.reset();
        state.mSelectionStart = state.mSelectionEnd = 0;
        state.author = mAuthor;
        state.dateTime = dateTime;
        state.trackChanges = trackOn;
        mPendingSaveChanges.addElement(state);
        endEdit(DataChangeMessage.TYPE_FORMAT_CHANGE);
    }

    /**
     * Matches getTrackPlexes entry by entry, so index i gives plex i's revision type.
     */
    private static final int[] REVISION_TYPES = {
        Revision.TRACK_DELETE, Revision.TRACK_INSERT, Revision.TRACK_CHAR_FORMAT, Revision.TRACK_PARA_FORMAT
    };

    /**
     * A new array on each call; its order decides which revision wins where several overlap,
     * deletions first.
     */
    private TrackChangePlex[] getTrackPlexes()
    {
        return new TrackChangePlex[] { mTrackDeletePlex, mTrackInsertPlex, mTrackCharFormatPlex, mTrackParaFormatPlex };
    }

    /**
     * Fills in the revision at an offset; false when no revision covers it.
     */
    private boolean getRevisionAt(int offset, Revision revision)
    {
        // Takes the first plex, in getTrackPlexes order, with a tracked range at the offset. The
        // author name comes from the file's author table, and is null for an index out of range.
        TrackChangePlex[] plexes = getTrackPlexes();
        for (int i = 0; i < plexes.length; i++) {
            int index = getTrackedRangeIndex(plexes[i], offset);
            if (index >= 0 && plexes[i].isTracked(index)) {
                if (revision != null) {
                    plexes[i].getRevision(offset, revision);
                    revision.type = REVISION_TYPES[i];
                    revision.author = (revision.authorIndex >= 0 && revision.authorIndex < mFile.mAuthors.length) ?
                                      mFile.mAuthors[revision.authorIndex] : null;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean getCurrentRevision(Revision revision)
    {
        if (mFile == null) {
            return false;
        }
        // While showRevision is moving the selection, the revision being shown is used instead of
        // the selection start.
        int offset = (mCurrentRevisionCp >= 0) ? mCurrentRevisionCp : getNormalizedStart();
        return getRevisionAt(offset, revision);
    }

    @Override
    public synchronized boolean getRevision(Revision revision, int offset)
    {
        return mFile != null && getRevisionAt(offset, revision);
    }

    synchronized Revision getNextRevision()
    {
        int start = getNormalizedStart();
        int from = getNormalizedEnd();
        Revision current = new Revision();
        // A revision the selection is in or shows is passed; one starting at the cursor is next.
        if (getRevisionAt(start, current) && (start > current.cp || from > start)) {
            from = Math.max(from, current.cp + current.len);
        }
        int best = -1;
        TrackChangePlex[] plexes = getTrackPlexes();
        // Each plex offers its next tracked range at or after from, raised to the plex's first
        // offset, and the nearest across the four plexes wins. A plex with fewer than two offsets,
        // or whose last offset is not past from, is skipped.
        for (int i = 0; i < plexes.length; i++) {
            if (plexes[i].getNumItems() < 2 || from >= plexes[i].getCharOffsetFromIndex(plexes[i].getNumItems() - 1)) {
                continue;
            }
            int next = plexes[i].getNextTracked(Math.max(from, plexes[i].getCharOffsetFromIndex(0)));
            if (next >= from && (best < 0 || next < best)) {
                best = next;
            }
        }
        if (best < 0) {
            return null;
        }
        // The revision is read back at its start, so its type is that of the first plex covering
        // that offset.
        Revision revision = new Revision();
        getRevisionAt(best, revision);
        return revision;
    }

    synchronized Revision getPreviousRevision()
    {
        // A cursor inside a revision searches before that revision's start. Each plex is asked for
        // its last tracked range before that point, no later than its closing offset - 1, and the
        // latest across the plexes wins.
        int before = getNormalizedStart();
        Revision current = new Revision();
        if (getRevisionAt(before, current)) {
            before = current.cp;
        }
        int best = -1;
        TrackChangePlex[] plexes = getTrackPlexes();
        for (int i = 0; i < plexes.length; i++) {
            if (plexes[i].getNumItems() < 2 || before <= plexes[i].getCharOffsetFromIndex(0)) {
                continue;
            }
            int last = plexes[i].getCharOffsetFromIndex(plexes[i].getNumItems() - 1);
            int previous = plexes[i].getPrevTracked(Math.min(before - 1, last - 1));
            if (previous >= 0 && previous < before && previous > best) {
                best = previous;
            }
        }
        if (best < 0) {
            return null;
        }
        Revision revision = new Revision();
        getRevisionAt(best, revision);
        return revision;
    }

    void showRevision(Revision revision)
    {
        synchronized (this) {
            // Listeners that ask for the current revision while the selection message is broadcast
            // get this revision's start.
            mCurrentRevisionCp = revision.cp;
        }
        setSelection(revision.cp, revision.cp + revision.len, SELECTION_SOURCE_DATA_DRIVEN);
        synchronized (this) {
            mCurrentRevisionCp = -1;
        }
    }

    /**
     * Accepting a deletion or rejecting an insertion removes the revision's text.
     */
    private void resolveRevision(boolean accept)
    {
        boolean changed = false;
        synchronized (this) {
            Revision revision = new Revision();
            if (mFile == null || isDocumentReadOnlyInternal() || !getRevisionAt(getNormalizedStart(), revision)) {
                return;
            }
            boolean removeText = (accept && revision.type == Revision.TRACK_DELETE) ||
                                 (!accept && revision.type == Revision.TRACK_INSERT);
            if (removeText && !rangeHasProtectedChar(revision.cp, revision.cp + revision.len)) {
                int domain = getDomain(revision.cp);
                // Insertion tracking is paused during the removal and, if tracking was on,
                // restarted afterwards with the author and a new date.
                boolean tracking = mTrackChangesEnabled;
                mTrackInsertPlex.setTrackChanges(false, -1, 0);
                beginEdit(UndoChangeTypes.TEXT_CHANGE);
                recordDataChange(domain, revision.cp, revision.cp + revision.len, -revision.len);
                TextSaveChange saveChange = new TextSaveChange();
                removeText(revision.cp, revision.cp + revision.len, saveChange);
                mPendingSaveChanges.addElement(saveChange);
                endEdit(DataChangeMessage.TYPE_TEXT_CHANGE);
                if (tracking) {
                    mTrackInsertPlex.setTrackChanges(true, DataUtils.addAuthor(mFile, (mAuthor == null) ? "" : mAuthor),
                                                     packDateTime(java.util.Calendar.getInstance()));
                }
                // The cursor goes to where the removed text began.
                mSelectionStart = mSelectionEnd = revision.cp;
                changed = true;
            }
        }
        if (changed) {
            broadcastDataChange();
        }
    }

    void acceptChange()
    {
        resolveRevision(true);
    }

    void rejectChange()
    {
        resolveRevision(false);
    }

    //
    // Find and replace
    //

    private static final int FIND_WHOLE_WORDS = 0x10;
    /**
     * The find type bits and the result codes of the find methods.
     */
    private static final int FIND_CASE_SENSITIVE = 0x20;
    private static final int FIND_FOUND = 0;
    private static final int FIND_NOT_FOUND = 1;
    private static final int FIND_NO_MATCH = 4;

    synchronized String getDefaultFindString()
    {
        // A selection of 1 to 255 characters without a paragraph mark seeds the find string;
        // otherwise the last string searched for, or empty.
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        if (mFile != null && end > start && end - start <= 255) {
            String selected = getString(start, end);
            if (selected.indexOf(WtgChars.END_OF_PARAGRAPH) < 0) {
                return selected;
            }
        }
        return (mFindString == null) ? "" : mFindString;
    }

    synchronized boolean findStarted()
    {
        return mFindStartOffset >= 0;
    }

    private boolean isWordChar(char c)
    {
        // Letters, digits, underscore and apostrophe, so don't counts as one word for whole-word
        // matching and word bounds.
        return Character.isLetterOrDigit(c) || c == '_' || c == '\'';
    }

    /**
     * The next match at or after an offset in the domain's text, wrapping once to the domain start;
     * -1 when there is none.
     */
    private int findFrom(int from, String text, int type)
    {
        // Searches only the domain holding from, clamped into the text, as one string, lower-cased
        // unless case matters. The first pass runs from from to the domain end, the second from
        // the domain start, so a match before from is found on the wrap. With whole words,
        // searching cat in "cat catalog" matches only at 0; a match must also start on displayable
        // text.
        int domain = getDomain(Math.max(0, Math.min(from, getTotalNumChars() - 1)));
        DataRange domainRange = new DataRange();
        getDomainRange(domain, domainRange);
        String content = getString(domainRange.startOffset, domainRange.endOffset);
        String pattern = text;
        if ((type & FIND_CASE_SENSITIVE) == 0) {
            content = content.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        // position is relative to the domain start; a negative value starts the search at 0.
        int position = from - domainRange.startOffset;
        for (int pass = 0; pass < 2; pass++) {
            int index = content.indexOf(pattern, Math.max(position, 0));
            while (index >= 0) {
                boolean whole = true;
                if ((type & FIND_WHOLE_WORDS) != 0) {
                    int after = index + pattern.length();
                    whole = (index == 0 || !isWordChar(content.charAt(index - 1))) &&
                            (after >= content.length() || !isWordChar(content.charAt(after)));
                }
                if (whole && getDisplayableRange(domainRange.startOffset + index, null)) {
                    return domainRange.startOffset + index;
                }
                index = content.indexOf(pattern, index + 1);
            }
            position = 0;
        }
        return -1;
    }

    /**
     * Remembers the string and type for findNext, and keeps the first match of a run as its start;
     * a miss ends the run. The selection is set outside the lock.
     */
    private int findAndSelect(String text, int type, int from)
    {
        int found;
        synchronized (this) {
            if (mFile == null || text == null || text.length() == 0) {
                return FIND_NO_MATCH;
            }
            mFindString = text;
            mFindType = type;
            found = findFrom(from, text, type);
            if (found < 0) {
                mFindStartOffset = -1;
                return FIND_NO_MATCH;
            }
            if (mFindStartOffset < 0) {
                mFindStartOffset = found;
            }
        }
        setSelection(found, found + text.length(), SELECTION_SOURCE_DATA_DRIVEN);
        return FIND_FOUND;
    }

    int find(String text, int type, ProgressCallback callback)
    {
        synchronized (this) {
            // A new find starts a new run from the selection start, so the current selection can
            // match again.
            mFindStartOffset = -1;
        }
        return findAndSelect(text, type, getNormalizedStart());
    }

    int findNext(ProgressCallback callback)
    {
        if (!findStarted()) {
            return FIND_NOT_FOUND;
        }
        // Searches from one past the selection start, so the current match is passed over; a miss,
        // or a run never started, reports FIND_NOT_FOUND.
        int result = findAndSelect(mFindString, mFindType, getNormalizedStart() + 1);
        return (result == FIND_FOUND) ? FIND_FOUND : FIND_NOT_FOUND;
    }

    /**
     * Replaces the selection when it is a match, then finds the next match.
     */
    int replace(String findText, String replacementText, int type, ProgressCallback callback)
    {
        // Replaces only when the selected text equals the find text, ignoring case unless asked,
        // then searches on from the selection end, which replaceRange put after the new text.
        if (findText == null || findText.length() == 0 || replacementText == null) {
            return FIND_NOT_FOUND;
        }
        boolean replaced = false;
        synchronized (this) {
            if (mFile == null) {
                return FIND_NO_MATCH;
            }
            int start = getNormalizedStart();
            int end = getNormalizedEnd();
            String selected = getString(start, end);
            boolean matches = ((type & FIND_CASE_SENSITIVE) != 0) ? selected.equals(findText) :
                              selected.equalsIgnoreCase(findText);
            if (matches && !isDocumentReadOnlyInternal() && !rangeHasProtectedChar(start, end)) {
                replaceRange(start, end, replacementText);
                replaced = true;
            }
        }
        if (replaced) {
            broadcastDataChange();
        }
        return findAndSelect(findText, type, getNormalizedEnd());
    }

    int replaceAll(String findText, String replacementText, int type, ProgressCallback callback)
    {
        if (findText == null || findText.length() == 0 || replacementText == null) {
            return 0;
        }
        int count = 0;
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return 0;
            }
            // Works over main text only; domainEnd follows the end of main text as each
            // replacement changes its length by delta.
            int domainEnd = mFile.mMainTextCount;
            int from = 0;
            int delta = replacementText.length() - findText.length();
            beginEdit(UndoChangeTypes.TEXT_CHANGE);
            // One recorded change covers all of main text, and the total delta is added to it at
            // the end.
            mDataChangeMessage.storeInitialSelection(DOMAIN_MAIN, 0, 0, domainEnd, 0, domainEnd);
            while (from < domainEnd) {
                int found = findFrom(from, findText, type);
                // findFrom wraps to the domain start, so a match before from means the search has
                // come round, and it stops.
                if (found < from || found >= domainEnd) {
                    break;
                }
                int end = found + findText.length();
                if (!rangeHasProtectedChar(found, end)) {
                    // Each replacement after the first starts a new undo part, and undo takes them
                    // all back as one step.
                    if (count > 0) {
                        nextEditPart();
                    }
                    TextSaveChange saveChange = new TextSaveChange();
                    removeText(found, end, saveChange);
                    insertText(found, replacementText, saveChange);
                    mPendingSaveChanges.addElement(saveChange);
                    domainEnd += delta;
                    count++;
                    // The search resumes after the new text, so text inside a replacement is not
                    // matched again: replacing a with aa in aaa gives aaaaaa after 3 replacements.
                    from = found + replacementText.length();
                } else {
                    from = found + 1;
                }
                if (callback != null) {
                    // Progress is the share of main text passed so far.
                    callback.updateProgress((float)from / Math.max(domainEnd, 1));
                }
            }
            mDataChangeMessage.updateDelta(DOMAIN_MAIN, 0, count * delta);
            mDataChangeMessage.updatePostEditRangeByDelta(DOMAIN_MAIN, 0, count * delta);
            mDataChangeMessage.mFlags |= DataChangeMessage.FLAG_REPLACE_ALL;
            endEdit(DataChangeMessage.TYPE_REPLACE_ALL_CHANGE);
            // The selection collapses to its start, kept below the total length.
            mSelectionStart = mSelectionEnd = Math.min(mSelectionStart, getTotalNumChars() - 1);
        }
        if (count > 0) {
            broadcastDataChange();
        }
        return count;
    }

    /**
     * One edit that replaces a range and leaves the new text selected.
     */
    private void replaceRange(int start, int end, String text)
    {
        int domain = getDomain(start);
        beginEdit(UndoChangeTypes.TEXT_CHANGE);
        recordDataChange(domain, start, end, text.length() - (end - start));
        TextSaveChange saveChange = new TextSaveChange();
        removeText(start, end, saveChange);
        insertText(start, text, saveChange);
        mPendingSaveChanges.addElement(saveChange);
        endEdit(DataChangeMessage.TYPE_TEXT_CHANGE);
        mSelectionStart = start;
        mSelectionEnd = start + text.length();
    }

    //
    // Clipboard
    //

    /**
     * Writes the selection to each clipboard: plain text as TEXT_CLIPBOARD_ENC text, RTF with its
     * character and paragraph formats.
     */
    synchronized void copy(Vector clipboards)
    {
        // Each clipboard is written from the same selection; types other than plain text and RTF
        // are skipped, and an IOException stops the copy as a WordToGoException.
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        if (mFile == null || start == end) {
            return;
        }
        for (int i = 0; i < clipboards.size(); i++) {
            Clipboard clipboard = (Clipboard)clipboards.elementAt(i);
            try {
                if (clipboard.type == Clipboard.CLIPBOARD_PLAIN_TEXT) {
                    writePlainClipboard(clipboard, start, end);
                } else if (clipboard.type == Clipboard.CLIPBOARD_RTF) {
                    writeRTFClipboard(clipboard, start, end);
                }
            } catch (IOException e) {
                throw new WordToGoException(e);
            }
        }
    }

    /**
     * Joins the displayable runs of the range, dropping hidden text and field codes, so the result
     * can be shorter than end - start.
     */
    private String getDisplayableString(int start, int end)
    {
        StringBuffer text = new StringBuffer();
        DisplayableRange range = new DisplayableRange();
        int offset = start;
        while (offset < end) {
            if (!getDisplayableRange(offset, range)) {
                offset = Math.max(range.endOffset, offset + 1);
                continue;
            }
            int segmentEnd = Math.min(range.endOffset, end);
            text.append(getString(offset, segmentEnd));
            offset = segmentEnd;
        }
        return text.toString();
    }

    private void writePlainClipboard(Clipboard clipboard, int start, int end) throws IOException
    {
        String text = getDisplayableString(start, end);
        // A bounded clipboard takes only its first maxSize characters.
        if (clipboard.maxSize != Clipboard.UNBOUNDED && text.length() > clipboard.maxSize) {
            text = text.substring(0, clipboard.maxSize);
        }
        // The writer is closed even when writing fails.
        Writer writer = new OutputStreamWriter(new FileOutputStream(clipboard.getFilePath()), TEXT_CLIPBOARD_ENC);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes one RTF group: a paragraph format whenever the paragraph changes, then each segment
     * with its character format. A segment ends at the first of the displayable run end, the
     * selection end, the run end and the paragraph end, so one format holds for it; a bounded
     * clipboard stops after maxSize characters.
     */
    private void writeRTFClipboard(Clipboard clipboard, int start, int end) throws IOException
    {
        RTFGenerator generator = new RTFGenerator();
        generator.init(clipboard.getFilePath(), this);
        UICharFormat charFormat = new UICharFormat();
        UIParaFormat paraFormat = new UIParaFormat();
        SparseCharFormat resolvedChar = new SparseCharFormat();
        SparseParaFormat resolvedPara = new SparseParaFormat();
        DisplayableRange range = new DisplayableRange();
        int lastPara = -1;
        int written = 0;
        int offset = start;
        generator.openGroup();
        while (offset < end) {
            if (!getDisplayableRange(offset, range)) {
                offset = Math.max(range.endOffset, offset + 1);
                continue;
            }
            int paraIndex = mParaPlex.getRangeIndex(offset);
            if (paraIndex != lastPara) {
                getResolvedParaFormat(paraIndex, resolvedPara);
                paraFormat.clear();
                paraFormat.mergeParaFormat(resolvedPara);
                generator.writeParaFormat(paraFormat);
                lastPara = paraIndex;
            }
            int runIndex = mCharPlex.getRangeIndex(offset);
            int segmentEnd = Math.min(Math.min(range.endOffset, end),
                                      Math.min(mCharPlex.getCharOffsetFromIndex(runIndex + 1),
                                               mParaPlex.getCharOffsetFromIndex(paraIndex + 1)));
            if (clipboard.maxSize != Clipboard.UNBOUNDED) {
                segmentEnd = Math.min(segmentEnd, offset + clipboard.maxSize - written);
            }
            // A segment with no room left ends the output.
            if (segmentEnd <= offset) {
                break;
            }
            getResolvedCharFormat(offset, resolvedChar);
            charFormat.clear();
            charFormat.mergeCharFormat(resolvedChar);
            generator.writeCharFormat(charFormat);
            char[] chars = getString(offset, segmentEnd).toCharArray();
            generator.writeText(chars, chars.length);
            written += chars.length;
            offset = segmentEnd;
        }
        generator.closeGroup();
        generator.writeFile();
    }

    void cut(Vector clipboards)
    {
        // Copies first, then removes the selection through setText as a forward delete. An empty
        // selection copies nothing, and a read-only document is copied but not changed, since
        // setText refuses the edit.
        copy(clipboards);
        synchronized (this) {
            if (mSelectionStart == mSelectionEnd) {
                return;
            }
        }
        setText(new StringBuffer(), ACTION_DELETE, true);
    }

    /**
     * Inserts a clipboard's text in place of the selection; RTF keeps its character formats.
     */
    void paste(Clipboard clipboard)
    {
        // Both paths run under the lock, and the broadcast follows outside it even when pasteText
        // did nothing.
        synchronized (this) {
            if (mFile == null || isDocumentReadOnlyInternal()) {
                return;
            }
            try {
                if (clipboard.type == Clipboard.CLIPBOARD_RTF) {
                    pasteRTF(clipboard);
                } else {
                    pastePlainText(clipboard);
                }
            } catch (IOException e) {
                throw new WordToGoException(e);
            }
        }
        broadcastDataChange();
    }

    /**
     * A CR LF pair becomes one paragraph mark, as does a lone LF. Other control characters are
     * dropped, except tab, paragraph mark, page break and soft return.
     */
    private String normalizePastedText(String text)
    {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                continue;
            }
            if (c == '\n') {
                c = WtgChars.END_OF_PARAGRAPH;
            }
            // Field and object characters cannot come in as plain text.
            if (c < ' ' && c != WtgChars.TAB && c != WtgChars.END_OF_PARAGRAPH &&
                c != WtgChars.PAGE_BREAK && c != WtgChars.SOFT_RETURN) {
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }

    private void pastePlainText(Clipboard clipboard) throws IOException
    {
        // Reads the whole clipboard file in TEXT_CLIPBOARD_ENC before any edit starts.
        StringBuffer text = new StringBuffer();
        Reader reader = new InputStreamReader(new FileInputStream(clipboard.getFilePath()), TEXT_CLIPBOARD_ENC);
        try {
            int count;
            while ((count = reader.read(mCharBuffer, 0, mCharBuffer.length)) > 0) {
                text.append(mCharBuffer, 0, count);
            }
        } finally {
            reader.close();
        }
        pasteText(normalizePastedText(text.toString()), null, null);
    }

    /**
     * Pastes text; runs, when given, are pairs of an end offset into the text and the character
     * format to apply up to it.
     */
    private void pasteText(String text, IntVector runEnds, Vector runFormats)
    {
        // Empty text, or a protected mark in the selection, cancels the paste with no edit.
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        if (text.length() == 0 || rangeHasProtectedChar(start, end)) {
            return;
        }
        int domain = getDomain(start);
        beginEdit(UndoChangeTypes.TEXT_CHANGE);
        recordDataChange(domain, start, end, text.length() - (end - start));
        TextSaveChange saveChange = new TextSaveChange();
        removeText(start, end, saveChange);
        insertText(start, text, saveChange);
        mPendingSaveChanges.addElement(saveChange);
        // Formats are laid on after the text is in, run by run from the paste start: run ends 3
        // and 8 format start to start + 3 and start + 3 to start + 8. Each run is journalled as
        // its own format change within the same edit.
        if (runEnds != null) {
            int runStart = start;
            for (int i = 0; i < runEnds.size(); i++) {
                int runEnd = start + runEnds.elementAt(i);
                if (runEnd > runStart) {
                    UICharFormat format = (UICharFormat)runFormats.elementAt(i);
                    mCharPlex.formatText(runStart, runEnd, format, runStart, mParaPlex, true);
                    CharFormatSaveChange formatChange = new CharFormatSaveChange();
                    formatChange.mDomain = domain;
                    formatChange.setSelection(runStart, runEnd);
                    formatChange.setCharFormat(format);
                    mPendingSaveChanges.addElement(formatChange);
                }
                runStart = runEnd;
            }
        }
        endEdit(DataChangeMessage.TYPE_TEXT_CHANGE);
        mSelectionStart = mSelectionEnd = start + text.length();
    }

    private void pasteRTF(Clipboard clipboard) throws IOException
    {
        // Walks the RTF tokens, collecting text and the character format in force. Whenever text
        // arrives under a format that differs from the current run's, the run is closed at the
        // text length so far.
        RTFParser parser = new RTFParser();
        parser.init(clipboard.getFilePath());
        RTFState state = new RTFState();
        state.setStateDefaults();
        Vector stateStack = new Vector();
        StringBuffer text = new StringBuffer();
        IntVector runEnds = new IntVector();
        Vector runFormats = new Vector();
        UICharFormat runFormat = new UICharFormat();
        runFormat.copy(state.mCharFormat);
        try {
            int token;
            while ((token = parser.getNextToken()) != RTFParser.eDoneReadingRTFState) {
                int value = parser.getCurrentTokenInt();
                UICharFormat chars = state.mCharFormat;
                switch (token) {
                    case RTFParser.ePlainTextToken:
                        if (!runFormat.equals(chars)) {
                            runEnds.addElement(text.length());
                            runFormats.addElement(runFormat);
                            runFormat = new UICharFormat();
                            runFormat.copy(chars);
                        }
                        DataBuffer tokenText = parser.getCurrentTokenText();
                        // Token text arrives as UTF-16LE bytes.
                        text.append(new String(tokenText.getArray(), tokenText.getArrayStart(),
                                               tokenText.getLength(), "UTF-16LE"));
                        break;
                    case RTFParser.eNewParagraphToken:
                    case RTFParser.eLineToken:
                        text.append(WtgChars.END_OF_PARAGRAPH);
                        break;
                    case RTFParser.eTabToken:
                        text.append(WtgChars.TAB);
                        break;
                    case RTFParser.ePageBreakToken:
                        text.append(WtgChars.PAGE_BREAK);
                        break;
                    case RTFParser.eBackslashToken:
                        text.append('\\');
                        break;
                    case RTFParser.eStartBraceToken:
                        text.append('{');
                        break;
                    case RTFParser.eEndBraceToken:
                        text.append('}');
                        break;
                    // Open and close group save and restore the character and paragraph formats,
                    // so formatting set inside a group ends with it.
                    case RTFParser.eOpenGroupToken: {
                        RTFState saved = new RTFState();
                        saved.mCharFormat.copy(state.mCharFormat);
                        saved.mParaFormat.copy(state.mParaFormat);
                        stateStack.addElement(saved);
                        break;
                    }
                    case RTFParser.eCloseGroupToken:
                        if (!stateStack.isEmpty()) {
                            state = (RTFState)stateStack.lastElement();
                            stateStack.removeElementAt(stateStack.size() - 1);
                        }
                        break;
                    case RTFParser.eFontTableToken:
                        parser.parseFontTable();
                        break;
                    case RTFParser.eColorTableToken:
                        parser.parseColorTable();
                        break;
                    case RTFParser.eDefaultCharPropertiesToken:
                        state.setStateCharDefaults();
                        break;
                    case RTFParser.eBoldToken:
                        chars.setBold(isRTFSwitchOn(parser, value));
                        break;
                    case RTFParser.eItalicToken:
                        chars.setItalic(isRTFSwitchOn(parser, value));
                        break;
                    case RTFParser.eUnderlineToken:
                        chars.setUnderline((value > 0 || !isRTFSwitchOn(parser, value)) ? value :
                                           CharFormat.UNDERLINE_SINGLE);
                        break;
                    case RTFParser.eStrikethroughToken:
                        chars.setStrikethrough(isRTFSwitchOn(parser, value));
                        break;
                    case RTFParser.eFontSizeToken:
                        // The size is the token's number as given.
                        chars.setFontSize(value);
                        break;
                    case RTFParser.eForegroundColorToken:
                        // Entry 0 of the colour table is the automatic colour.
                        if (value > 0 && value < parser.mColorList.size()) {
                            chars.setTextColor(parser.getRGBColor(value));
                        }
                        break;
                    default:
                        break;
                }
            }
        } finally {
            parser.close();
        }
        // The last run is closed at the text end, so the runs cover all the text.
        runEnds.addElement(text.length());
        runFormats.addElement(runFormat);
        pasteText(normalizePastedText(text.toString()), runEnds, runFormats);
    }

    /**
     * A switch word without a number turns its attribute on, as "\b" does; "\b0" turns it off.
     */
    private static boolean isRTFSwitchOn(RTFParser parser, int value)
    {
        return value != 0 || !parser.currentTokenHasNumber();
    }

    //
    // Word count
    //

    synchronized void getWordCount(WordCountInfo info)
    {
        // Counts the selection, or all of main text when nothing is selected, over displayable
        // text only. A word is a stretch of plain or dash-and-reference characters, ended by white
        // space or a break. A paragraph counts only when it holds text, and text after the last
        // paragraph mark counts as one more.
        info.clear();
        if (mFile == null) {
            return;
        }
        int start = getNormalizedStart();
        int end = getNormalizedEnd();
        if (start == end) {
            start = 0;
            end = mFile.mMainTextCount;
        }
        String text = getDisplayableString(start, end);
        boolean inWord = false;
        boolean paraHasText = false;
        for (int i = 0; i < text.length(); i++) {
            int type = WordCountInfo.charValueToCharType(text.charAt(i));
            switch (type) {
                case WordCountInfo.PLAIN_CHAR:
                case WordCountInfo.DASH_OR_REFERENCE:
                    if (!inWord) {
                        info.words++;
                        inWord = true;
                    }
                    info.characters++;
                    info.charactersWithSpaces++;
                    paraHasText = true;
                    break;
                case WordCountInfo.WHITE_SPACE:
                    inWord = false;
                    info.charactersWithSpaces++;
                    break;
                case WordCountInfo.END_OR_BREAK:
                    inWord = false;
                    if (paraHasText && text.charAt(i) == WtgChars.END_OF_PARAGRAPH) {
                        info.paragraphs++;
                        paraHasText = false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (paraHasText) {
            info.paragraphs++;
        }
    }

    //
    // DataProvider: paragraphs, tables and view blocks
    //

    /**
     * The paragraph or, when the offset is in a table nested below tableLevel, the table holding
     * it. Returns DATA_TYPE_PLAIN_TEXT or DATA_TYPE_TABLE.
     */
    @Override
    public synchronized int getDataRange(int offset, int tableLevel, DataRange range)
    {
        // A paragraph deeper than tableLevel answers with the whole table at level tableLevel + 1.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        if (mParaPlex.getTableLevel(paraIndex) > tableLevel) {
            range.startOffset = mParaPlex.getTableStartOffset(offset, tableLevel + 1, -1);
            range.endOffset = mParaPlex.getTableEndOffset(offset, tableLevel + 1, -1, false);
            return DATA_TYPE_TABLE;
        }
        // The text block runs over the paragraphs at this level, within the range's bounds.
        mParaPlex.getTextBounds(offset, range.startOffset, range.endOffset, range);
        return DATA_TYPE_PLAIN_TEXT;
    }

    @Override
    public synchronized void getVisibleParagraphBounds(int offset, DataRange range)
    {
        int paraIndex = mParaPlex.getRangeIndex(offset);
        range.startOffset = mParaPlex.getCharOffsetFromIndex(paraIndex);
        range.endOffset = mParaPlex.getCharOffsetFromIndex(paraIndex + 1);
    }

    @Override
    public synchronized void getVisibleWordBounds(int offset, boolean forward, DataRange range)
    {
        // A word character extends both ways over word characters within the paragraph; going
        // forward, the spaces after it join the word, stopping before the paragraph's last
        // character. Any other character is a range of one. In "ab cd" from offset 1 going forward
        // the range is 0 to 3.
        DataRange para = new DataRange();
        getVisibleParagraphBounds(offset, para);
        int start = offset;
        int end = offset;
        if (offset < para.endOffset && isWordChar(getChar(offset))) {
            while (start > para.startOffset && isWordChar(getChar(start - 1))) {
                start--;
            }
            while (end < para.endOffset && isWordChar(getChar(end))) {
                end++;
            }
            if (forward) {
                // The spaces after a word go with it.
                while (end < para.endOffset - 1 && getChar(end) == ' ') {
                    end++;
                }
            }
        } else {
            end = Math.min(offset + 1, para.endOffset);
        }
        range.startOffset = start;
        range.endOffset = end;
    }

    @Override
    public synchronized int getCellIndex(int offset, int tableLevel)
    {
        // Walks cell ends from the row start until one lies past the offset; a cell end that does
        // not move forward also stops the walk, so it cannot loop.
        int cellStart = mParaPlex.getRowStartOffset(offset, tableLevel);
        int index = 0;
        while (true) {
            int cellEnd = mParaPlex.getCellEndOffset(cellStart, tableLevel);
            if (offset < cellEnd || cellEnd <= cellStart) {
                return index;
            }
            cellStart = cellEnd;
            index++;
        }
    }

    @Override
    public synchronized void getCellRange(int offset, int tableLevel, DataRange range)
    {
        range.startOffset = mParaPlex.getCellStartOffset(offset, tableLevel);
        range.endOffset = mParaPlex.getCellEndOffset(offset, tableLevel);
    }

    @Override
    public synchronized void getCellRangeFromCellIndex(int rowStart, int tableLevel, int cellIndex, DataRange range)
    {
        // Steps over cellIndex cells from the row start; index 0 is the first cell.
        int cellStart = rowStart;
        for (int i = 0; i < cellIndex; i++) {
            cellStart = mParaPlex.getCellEndOffset(cellStart, tableLevel);
        }
        range.startOffset = cellStart;
        range.endOffset = mParaPlex.getCellEndOffset(cellStart, tableLevel);
    }

    /**
     * The height of the block starting at an offset: a paragraph outside tables, or a whole
     * top-level table row, whose height its row end paragraph holds. Unmeasured blocks count 0.
     */
    private int getBlock(int offset, VerticalBlockLocation block, DataRange blockRange)
    {
        // A table block always spans a level 1 row, even for a paragraph in a nested table.
        int paraIndex = mParaPlex.getRangeIndex(offset);
        block.startOffset = mParaPlex.getCharOffsetFromIndex(paraIndex);
        int heightIndex = paraIndex;
        if (mParaPlex.getTableLevel(paraIndex) > 0) {
            block.type = DATA_TYPE_TABLE;
            block.startOffset = mParaPlex.getRowStartOffset(offset, 1);
            blockRange.endOffset = mParaPlex.getRowEndOffset(offset, 1);
            heightIndex = mParaPlex.getRangeIndex(blockRange.endOffset - 1);
        } else {
            block.type = DATA_TYPE_PLAIN_TEXT;
            blockRange.endOffset = mParaPlex.getCharOffsetFromIndex(paraIndex + 1);
        }
        blockRange.startOffset = block.startOffset;
        return Math.max(0, mParaPlex.getParaHeightByIndex(heightIndex));
    }

    @Override
    public synchronized void getVerticalBlockByPixelOffset(int startOffset, int pixelOffset, int startPixel,
                                                           VerticalBlockLocation location)
    {
        // Adds block heights from startPixel, block by block from startOffset, until the block
        // holding pixelOffset, or the domain's last block when the pixel lies below all text. With
        // blocks of 20 and 30 pixels from pixel 0, pixel 35 gives the second block at pixel 20.
        DataRange domain = new DataRange();
        getDomainRange(getDomain(startOffset), domain);
        DataRange blockRange = new DataRange();
        int offset = startOffset;
        int pixel = startPixel;
        while (true) {
            int height = getBlock(offset, location, blockRange);
            location.startPixel = pixel;
            if (pixel + height > pixelOffset || blockRange.endOffset >= domain.endOffset) {
                return;
            }
            pixel += height;
            offset = blockRange.endOffset;
        }
    }

    @Override
    public synchronized void getVerticalBlockByCharOffset(int charOffset, int startOffset, int startPixel,
                                                          VerticalBlockLocation location)
    {
        // Walks from the earlier of startOffset and charOffset, adding heights, until the block
        // holding charOffset; a block ending at or before where it began also stops the walk.
        DataRange blockRange = new DataRange();
        int offset = Math.min(startOffset, charOffset);
        int pixel = startPixel;
        while (true) {
            int height = getBlock(offset, location, blockRange);
            location.startPixel = pixel;
            if (charOffset < blockRange.endOffset || blockRange.endOffset <= offset) {
                return;
            }
            pixel += height;
            offset = blockRange.endOffset;
        }
    }
}
