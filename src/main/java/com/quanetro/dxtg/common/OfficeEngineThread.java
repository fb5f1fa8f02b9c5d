package com.quanetro.dxtg.common;

/**
 * This is a helper class that runs the open, create and save operations of an
 * OfficeEngine on a separate thread.
 */
public abstract class OfficeEngineThread
        extends Thread
        implements ProgressCallback {

    private static final int OPENING = 0;
    private static final int SAVING = 1;
    private static final int SAVING_AS = 2;

    private String mFilePath;
    private String mChangeFilePath;
    private int mNewFileType = -1;  // -1 if opening, else something else
    private int mMode;
    private String mPassword = null;
    /**
     * Set by caller threads and polled by run(), hence volatile.
     */
    private volatile boolean mStart;
    private volatile boolean mStop;
    private volatile float mPercentComplete;

    /**
     * Does an openDocument on the OfficeEngine asynchronously, using a separate thread.
     * Call onEngineThreadOpenCompletion when the open is done, either passing in the
     * document result or notifying the caller of an error.
     * @param filePath the file path
     * @param password the password for the document
     */
    public void openDocument( String filePath, String password ) {
        // Only records the request. run() picks it up on its next poll, within about 500 ms.
        mPercentComplete = 0f;
        mFilePath = filePath;
        mNewFileType = -1;  // -1 if opening, else something else
        mMode = OPENING;
        mPassword = password;
        mStart = true;
    }

    /**
     * Creates a new document on the thread with the given filepath and type.
     * @param filePath the file path
     * @param fileType the file type to create
     */
    public void createDocument( String filePath, int fileType ) {
        // mPassword is left as it was, since the create path does not use it.
        mPercentComplete = 0f;
        mFilePath = filePath;
        mNewFileType = fileType;  // -1 if opening, else something else
        mMode = OPENING;
        mStart = true;
    }

    /**
     * Reestablishes the document connection of the engine.
     */
    public void reestablishDocumentConnection() {
        getEngine().reestablishDocumentConnection();
    }

    /**
     * Terminates the document connection of the engine.
     */
    public void terminateDocumentConnection() {
        getEngine().terminateDocumentConnection();
    }

    /**
     * Starts overwriting the currently-opened document on this thread.
     * @param pathToNewTempFile If non-null, the document engine will save to
     * this file instead.
     */
    public void saveDocument( String pathToNewTempFile ) {
        mPercentComplete = 0f;
        // mFilePath keeps the open document's path, because SAVING passes only mChangeFilePath to
        // the engine.
        mChangeFilePath = pathToNewTempFile;
        mMode = SAVING;
        mStart = true;
    }

    /**
     * Starts saving as a different document on this thread, keeping the previous
     * document open.
     * @param newFileName - the new file to save to
     * @param pathToNewTempFile - If non-null, the document engine will save to
     * this file instead.
     */
    public void saveDocumentAs( String newFileName, String pathToNewTempFile ) {
        mPercentComplete = 0f;
        mChangeFilePath = pathToNewTempFile;
        mFilePath = newFileName;
        mMode = SAVING_AS;
        mStart = true;
    }

    /**
     * Closes the document synchronously
     */
    public void closeDocument() {
        // Unlike the connection methods, this tolerates a null engine.
        if ( getEngine() != null ) {
            getEngine().closeDocument();
        }
    }

    /**
     * Gets the open document path directly.
     * @return the document path, if there is one open, else null
     */
    public String getOpenDocumentPath() {
        return getEngine() == null ? null : getEngine().getOpenDocumentPath();
    }

    /**
     * Signals this thread to stop after finishing its current operation.
     */
    public void stopThis() {
        // Checked before each request, and returned from updateProgress so an engine that polls
        // the callback can stop early.
        mStop = true;
    }

    /**
     * @return the progress of this document operation, as a percentage in the range 0 to 100.
     * This percentage is derived from mPercentComplete, which will be a
     * fractionary (between 0 and 1) complete number.
     */
    public int getPercentComplete() {
        // Example: 0.756 gives 75, because the cast truncates.
        return Math.min( 100, (int) ( mPercentComplete * 100 ) );
    }

    /**
     * This is the main method of the engine thread.
     * It waits for a start flag, and when it appears, either opens or saves a document.
     * When stopThis is called, the document is closed and the thread ends.
     */
    public void run() {
        while ( true ) {
            // Polls every 500 ms instead of waiting on a monitor, so a request can start up to
            // half a second late.
            if ( !mStart && !mStop ) {
                try {
                    sleep( 500 ); // 1/2 s
                } catch ( InterruptedException ie ) {
                    // An interrupt only ends the current sleep. The loop continues until mStop is
                    // set.
                    System.err.println( ie.toString() );
                }
                continue;
            }
            // Stop wins over a pending start, so a request posted together with stopThis never
            // runs.
            if ( mStop ) {
                closeDocument(); // finish the job
                return;
            }
            // Holds this object's monitor for the whole operation, so other code synchronizing on
            // this thread object waits until the operation ends.
            synchronized ( this ) {
                // Cleared before the work, so a request made while an operation runs is kept for
                // the next loop.
                mStart = false;
                final int mode = mMode;
                try {
                    if ( mode == OPENING ) {
                        Object doc;
                        if ( mNewFileType == -1 ) {
                            doc = openDocument( mFilePath, mPassword, this );
                        } else {
                            doc = createDocument( mFilePath, mNewFileType, this );
                        }
                        // If stopped during the operation, success is not reported.
                        if ( !mStop ) {
                            updateProgress( 1f );
                            onEngineThreadOpenCompletion( doc, null );
                        }
                    } else if ( mode == SAVING || mode == SAVING_AS ) {
                        if ( mode == SAVING ) {
                            getEngine().saveDocument( mChangeFilePath, this );
                        } else {
                            getEngine().saveDocumentAs( mFilePath, mChangeFilePath, this );
                        }
                        if ( !mStop ) {
                            updateProgress( 1f );
                            onEngineThreadSaveCompletion( null ); // need not supply document; it exists
                        }
                    }
                } catch ( Throwable t ) {
                    // "Throwable" indicates that this might be an io or some other error
                    if ( mode == OPENING ) {
                        // Errors are reported even when mStop is set. Catching Throwable keeps the
                        // loop alive for the next request.
                        onEngineThreadOpenCompletion( null, t );
                    } else if ( mode == SAVING || mode == SAVING_AS ) {
                        onEngineThreadSaveCompletion( t );
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.quanetro.dxtg.common.ProgressCallback#updateProgress(float)
     */
    public boolean updateProgress( float percentComplete ) {
        // Clamps to 1 and ignores values that do not exceed the current progress, so the reported
        // percentage never decreases and onEngineThreadProgress fires only on a real advance. The
        // return value tells the engine whether to stop.
        if ( percentComplete > 1f ) {
            percentComplete = 1f;
        }
        if ( percentComplete > mPercentComplete ) {
            mPercentComplete = percentComplete;
            onEngineThreadProgress();
            Thread.yield(); // let concurrency go round
        }
        return mStop;
    }

    /**
     * Frees memory after an error by closing the document
     */
    public void freeMemoryForError() {
        try {
            // Any failure while closing is ignored, since this already runs after an error.
            getEngine().closeDocument();
        } catch ( Throwable t ) {
        }
    }

    
    /**
     * Opens a document for this type of OfficeEngine thread.
     * Called on a non-UI thread.
     * @param filePath the name of the file to open, the full path
     * @param password the password for the document
     * @param pcb the callback to use for reporting progress
     * @return the newly opened document
     */
    protected abstract Object openDocument( String filePath, String password, ProgressCallback pcb );
    
    /**
     * Creates a document for this type of OfficeEngine thread.
     * Called on a non-UI thread.
     * @param filePath the name of the file to open, the full path
     * @param fileFormatPattern the file format for this new file
     * @param pcb the callback to use for reporting progress
     * @return the newly opened document
     */
    protected abstract Object createDocument( String filePath, int fileFormatPattern, ProgressCallback pcb );
    
    /**
     * Return the engine used in this thread.
     * @return the engine
     */
    protected abstract OfficeEngine getEngine();

    /**
     * Called when a document open finishes, either with an exception or
     * with a successfully opened document.
     * Called on a non-UI thread.
     * @param doc the document that was opened
     * @param t the exception that displays the error. May be null.
     */
    protected abstract void onEngineThreadOpenCompletion( Object doc, Throwable t );
    
    /**
     * Called when a document save finishes, either successfully or with an exception.
     * Called on a non-UI thread.
     * @param t the exception that displays the error. Null if the save succeeded.
     */
    protected abstract void onEngineThreadSaveCompletion( Throwable t );
    
    /**
     * Called when a document operation has progressed. Updated
     * progress is available from getPercentComplete().
     * Called on a non-UI thread.
     */
    protected abstract void onEngineThreadProgress();
    
}
