package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.ActionManagerBase;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.Mutex;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.io.InputStream;
import java.util.Vector;

// The ActionManager class serves as the main point of coordination for
// actions taken by the consumers of this library and is thus responsible
// for holding the mapping between those actions and their effects upon the
// display.

public class ActionManager implements ActionManagerBase, ModelStatusCallback, Listener
{
    // Our intermal buffer is used for single-character insertions.
    private StringBuffer mInternalBuffer;

    private ResourceManager mResourceManager;

    // The model is created along with this object and serves both as the
    // data provider and the selection changer for the view.
    private WordToGoModel mModel;

    /**
     * The consumer's callback. The model reports to this object, which forwards to it.
     */
    private ModelStatusCallback mModelStatusCallback;
    /**
     * True from createDocument until the first successful save. openDocument clears it.
     */
    private boolean mIsNewDocument;

    // The mode in which we're running; until a file is opened, we'll be in
    // mode 'none'.
    private static final int NO_FILE_OPEN = 0;
    /**
     * These values are broadcast in ModeChangeMessage and returned by getMode(), so consumers
     * depend on the numbers. The normal path is NO_FILE_OPEN, then OPENING_FILE, then FILE_OPEN
     * while paginating, then IMAGE_EDITING_MODE or TEXT_EDITING_MODE. SAVING_FILE is entered from
     * any of the last three. FILE_OPEN is entered again whenever the view repaginates.
     */
    private static final int OPENING_FILE = 1;
    private static final int FILE_OPEN = 2;
    private static final int IMAGE_EDITING_MODE = 3;
    private static final int TEXT_EDITING_MODE = 4;
    private static final int SAVING_FILE = 5;

    /**
     * Written only through setMode.
     */
    private int mMode = NO_FILE_OPEN;

    // We have to save the mode going into a save; on completion of a save
    // our end state is based on what was our beginning state.
    private int mPreSaveMode = NO_FILE_OPEN;

    // Smooth scroll setting applied to the view in the non-editing modes.
    private boolean mViewModeSmoothScroll = false;

    // True if we were editing when changed track change options forced a
    // repagination.
    private boolean mWasEditing = false;

    // The progress of the view's pagination, in percent.
    private int mPaginationPercent;

    /**
     * Shared with the model and the view. Messages taken from it here are returned right after
     * broadcast.
     */
    private WordToGoObjectPool mObjectPool;

    // True if this was an open operation and not an auto-save.
    private boolean mPaginatingForOpen;

    // The view specific things here.
    private ListenerManager mListenerManager;

    // Reused to receive font information from the model.
    private FontInfo mFontInfo;

    // Our view object.  It'll be created on an open, active for most other
    // modes.
    private WordToGoView mView;

    // Guards access to this object from multiple threads.
    private Mutex mMutex;

    // Our current extent.
    private int mViewExtentWidth;
    /**
     * The last requested extent. It is kept while no document is showing and applied after an open
     * and after a save.
     */
    private int mViewExtentHeight;

    public ActionManager(ListenerManager listenerMgr,
                         WordToGoObjectPool objectPool,
                         ResourceManager resourceManager,
                         ModelStatusCallback callbackObject,
                         boolean showDeletions)
    {
    	// mInternalBuffer is shared by all single-key methods and refilled under the lock before
    	// each setText call.
    	mInternalBuffer = new StringBuffer();
        mFontInfo = new FontInfo();
        mMutex = new Mutex();

        mListenerManager = listenerMgr;
        mObjectPool = objectPool;
        mResourceManager = resourceManager;
        mModelStatusCallback = callbackObject;

        // Register to be notified of pagination events; these events have
        // to go to the view and can't be delivered directly to the model,
        // as they are needed to trigger actions in the view.
        mListenerManager.registerListener(WordToGoListenerDefines.PAGINATION_LISTENER, this);

        // Construct our model yielding ourselves as the standard callback
        // object.
        mModel = new WordToGoModel(mListenerManager, mObjectPool,
                                   mResourceManager, this,
                                   showDeletions);
    }

    @Override
    public void openDocument(String filePath, boolean isSuspended,
						     String password)
    {
        lock();
        try {
            // We should only open a file if we aren't doing anything else.
            if (mMode != NO_FILE_OPEN)
                throw new WordToGoException(WordToGoErrors.INVALID_MODE);

            // Going into open, we are by definition not a new document.
            mIsNewDocument = false;
            // The mode is set before the model call, so onOpenCompletion finds OPENING_FILE. If
            // the model call throws, the mode stays OPENING_FILE until closeDocument.
            setMode(OPENING_FILE);
            mModel.openDocument(filePath, isSuspended, password);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }


    @Override
    public void createDocument(String filePath, int fileFormat,
    						   boolean isSuspended)
    {
        lock();
        try {
            // We should only create a file if we aren't doing anything else.
            if (mMode != NO_FILE_OPEN)
                throw new WordToGoException(WordToGoErrors.INVALID_MODE);

            // A created document is always new.
            mIsNewDocument = true;
            // As with openDocument, a throw from the model leaves OPENING_FILE in place.
            setMode(OPENING_FILE);

            mModel.createDocument(filePath, fileFormat, isSuspended);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void createView(CanvasManager offscreenCanvas,
    		               CanvasManager paginationCanvas,
                           int zoomLevel, boolean tableCompress,
                           TrackChangeOptions trackChangeOptions)
    {
        lock();
        try {
		    // This must run before an open completes. onOpenCompletion, setMode and most commands
		    // call mView with no null check.
		    WordToGoView.WordToGoViewParameters params =
		       new WordToGoView.WordToGoViewParameters();
		
		    // We use the model as a data provider and a selection changer.
		    params.dataProvider = mModel;
		    params.selectionChanger = mModel;
		    params.objectPool = mObjectPool;
		    params.listenerManager = mListenerManager;
		    params.resourceManager = mResourceManager;
		    params.compressTables = tableCompress;
		    params.zoomLevel = zoomLevel;
		    params.offscreenCanvas = offscreenCanvas;
		    params.paginationCanvas = paginationCanvas;
		    params.trackChangeOptions = trackChangeOptions;
		    mView = new WordToGoView(params);
		
		    // The offscreen canvas' size is the initial view extent.
		    mViewExtentWidth = offscreenCanvas.getWidth();
		    // This is the initial extent. setExtent replaces it even when no document is showing.
		    mViewExtentHeight = offscreenCanvas.getHeight();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }


    
    // Messages supplied by the model through ModelStatusCallback
    
    @Override
    public void onModelProgress()
    {
    	lock();
        try {
            // Notify the consumer of progress.
            mModelStatusCallback.onModelProgress();
        } catch (Throwable t) {}
    	// Any exception from the consumer is dropped here, so it never reaches the model that
    	// reported the progress.
    	unlock();
    }

    @Override
    public void onOpenCompletion(Throwable t)
    {
        lock();
        try {
            // This may occur after a close, in which case there is nothing
            // to do.
            if (mMode != NO_FILE_OPEN) {

                // Since the model is a server for open, we really should be
                // in a state of attempting a connection.
                if (mMode != OPENING_FILE) {
                    throw new WordToGoException(WordToGoErrors.INVALID_MODE);
                }

                // If we were successful, we begin pagination, so set our
                // mode appropriately.
                if (t == null) {
                    // The view is laid out at the extent last given to createView or setExtent. An
                    // extent set while opening is applied here.
                    mView.updateAfterOpen(mViewExtentWidth, mViewExtentHeight);

                    // Track changes mode starts off for an opened document.
                    setTrackChangesMode(false);
                    setMode(FILE_OPEN);
                }                

                // If the open failed due to a password issue, we reset our
                // mode to not having an open file, as that is how things
                // will leave it.
                if (t instanceof PasswordProtectedException) {
                    setMode(NO_FILE_OPEN);
                }
                // The consumer's callback runs while this object's lock is held. Locked calls from
                // other threads wait until it returns.
                mModelStatusCallback.onOpenCompletion(t);
            }
        } catch (Throwable t2) {
       	    unlock();
       	    throw new WordToGoException(t2);
    	}
    	unlock();
    }

    @Override
    public void reestablishDocumentConnection()
    {
    	lock();
        try {
            // There is no mode check here, so this reaches the model in any mode.
            // terminateDocumentConnection and the snapshot methods behave the same way.
            mModel.reestablishDocumentConnection();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    @Override
    public void terminateDocumentConnection()
    {
    	lock();
        try {
            mModel.terminateDocumentConnection();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    @Override
    public void saveDocument()
    {
        lock();
        try {
            // We should only save a file if we've successfully opened one.
            if (mMode != TEXT_EDITING_MODE && mMode != IMAGE_EDITING_MODE &&
                mMode != FILE_OPEN)
                throw new WordToGoException(WordToGoErrors.INVALID_MODE);

            // We're now out of this mode until the save completes.
            mPreSaveMode = mMode;
            // mPreSaveMode must be recorded first, because setMode(SAVING_FILE) overwrites mMode.
            setMode(SAVING_FILE);

            // Call our model to do the deed.
            mModel.saveDocument();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    @Override
    public void saveDocumentAs(String saveAsFilename)
    {
        lock();
        try {
            // We should only save a file if we've successfully opened one.
            if (mMode != TEXT_EDITING_MODE && mMode != IMAGE_EDITING_MODE &&
                mMode != FILE_OPEN) {
                    throw new WordToGoException(WordToGoErrors.INVALID_MODE);
            }            

            // We're now out of this mode until the save completes.
            mPreSaveMode = mMode;
            // As in saveDocument, the pre-save mode is recorded before the mode changes.
            setMode(SAVING_FILE);

            // Call our model to do the deed.
            mModel.saveDocumentAs(saveAsFilename);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    @Override
    public void onSaveCompletion(Throwable t)
    {
        lock();
        try {
            // If there was an error, go to text editing mode and pass on
            // the error.
            if (t != null) {
                setMode(TEXT_EDITING_MODE);
            } else {
                // We should be in the middle of a save.
                if (mMode != SAVING_FILE) {
                    throw new WordToGoException(WordToGoErrors.INVALID_MODE);
                }                        

                // We are no longer a new document after a save.
                mIsNewDocument = false;

                // Set the view extent which will trigger a resize of our
                // view if the extent has actually changed.  If the view was
                // resized, then we'll go to the pagination mode; otherwise,
                // we'll restore the pre-save mode.
                if (!mView.setExtent(mViewExtentWidth, mViewExtentHeight)) {
                    if (mPreSaveMode == FILE_OPEN) {
                        mView.beginFullPagination();
                    }

                    // Restore ourself to the proper mode.
                    setMode(mPreSaveMode);
                } else {
                    // This started another view pagination.
                    setMode(FILE_OPEN);
                }
            }

            // Whether it was successful or not, this returns us to no save
            // mode at all.
            mPreSaveMode = NO_FILE_OPEN;

            // The model is by definition done with any action it requested.
            mModelStatusCallback.onSaveCompletion(t);
        } catch (Throwable t2) {
       	    unlock();
       	    throw new WordToGoException(t2);
    	}
    	unlock();
    }

    @Override
    public void closeDocument()
    {
        // We need to tell the view to get rid of any existing pagination
        // threads it has running.
         setMode(NO_FILE_OPEN);
         if (mView != null)
            mView.stopThreads();

        if (mModel != null) {
            mModel.closeDocument();
        }

        // Note that this might be setting to the same mode that was already
        // configured - this does no harm.
        setMode(NO_FILE_OPEN);
    }    

    @Override
    public void handleMessage(int listenerType, Message message)
    {
        // Pagination updates take the lock, so they wait for any command in progress and are
        // handled after it.
        lock();
        try {
            switch (message.getType()) {
                // Pagination update
                case WordToGoListenerDefines.PAGINATION_UPDATE_MESSAGE:
                    // The cast relies on every type 5 message being a PaginationUpdateMessage.
                    PaginationUpdateMessage paginationMsg =
                            (PaginationUpdateMessage) message;

                    // The mode will be changed only if an error isn't the
                    // reason for the last pagination completion.
                    if (paginationMsg.error == null) {
                        mPaginationPercent = ((PaginationUpdateMessage)
                                                 message).percent;
                        // Only exactly 100 changes the mode. Partial progress only updates the
                        // value returned by getPaginationPercentComplete.
                        if (mPaginationPercent == 100) {

                            // A new document that was just opened, or a
                            // document that was being edited, goes into text
                            // edit mode; otherwise we go into image edit
                            // mode.
                            if (mIsNewDocument && mPaginatingForOpen) {
                               setMode(TEXT_EDITING_MODE);
                            } else {
                                if (mWasEditing) {
                                    setMode(TEXT_EDITING_MODE);
                                } else {
                                    setMode(IMAGE_EDITING_MODE);
                                }                            
                            }
                        }
                    }
                    break;

                default:
                break;
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void freeMemoryForError()
    {
        if (mModel != null)
            mModel.freeMemoryForError();
    }

    // Simple property queries
    @Override
    public boolean isOpenDocument()
    {
        // The file path will be null prior to an open or after a close.
        lock();
        boolean answer;
        try {
        	answer = false;
        	// This depends on the model's document path, not on mMode. It can be true while the
        	// mode is still OPENING_FILE or SAVING_FILE.
        	if (mModel != null && mModel.getOpenDocumentPath() != null) {
                answer = true;
        	}
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
        return answer;
    }

    @Override
    public boolean isNewDocument()
    {
        // Returns true if the current open document was created as a new
        // document and hasn't been saved since.

        return mIsNewDocument;
    }    

    @Override
    public boolean isDocumentReadOnly()
    {
        // True if this document is read-only
        lock();
        boolean answer;
        try {
        	answer = mModel.isDocumentReadOnly();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return answer;
    }

    @Override
    public int getModelPercentComplete()
    {
        // No lock is taken, so this does not wait while another thread holds the mutex.
        try {
            // Progress made by the model.
            return mModel.getPercentComplete();
        } catch (Throwable t) {
       	    throw new WordToGoException(t);
    	}
    }

    @Override
    public int getPaginationPercentComplete()
    {
        // Progress made by the view.
        return mPaginationPercent;
    }

    @Override
    public boolean isLocked()
    {
        return mMutex.locked();
    }

    // Tries to acquire the lock within the given time.
    public boolean attempt(long millis)
    {
        // Interruption is reported as false. On true, the caller holds the mutex and must call
        // unlock().
        boolean acquired = false;
        try {
            acquired = mMutex.attempt(millis);
        } catch (InterruptedException e) {}
        return acquired;
    }

    @Override
    public int getMode()
    {
    	// Unlocked read. The value can change right after it is returned.
    	return mMode;
    }

    /**
     * This is the single place where mMode changes. Callers hold the lock, except closeDocument.
     * The view must already exist before any change into TEXT_EDITING_MODE, IMAGE_EDITING_MODE or
     * FILE_OPEN, and before SAVING_FILE from FILE_OPEN, because those branches call mView
     * directly.
     */
    private void setMode(int mode)
    {
        // Changing to the opening file or file open mode resets the view
        // pagination value to zero.
        if (mode == OPENING_FILE || mode == FILE_OPEN) {
            mPaginationPercent = 0;
        }            

        // We track whether this was an open operation, and not a save-
        // related operation.
        if (mode != FILE_OPEN || mMode != FILE_OPEN) {
            mPaginatingForOpen = (mode == FILE_OPEN &&
                                  mMode == OPENING_FILE);
        }

        // We only announce mode changes when they actually occur.
        if (mode != mMode) {
            ModeChangeMessage message = new ModeChangeMessage();
            message.oldMode = mMode;
            message.newMode = mode;

            // Smooth scrolling is off in text editing mode and follows the
            // view mode setting otherwise.
            if (mode == TEXT_EDITING_MODE) {
                mView.setSmoothScroll(false);
            } else if (mode == FILE_OPEN || mode == IMAGE_EDITING_MODE) {
                mView.setSmoothScroll(mViewModeSmoothScroll);
            }

            // If saving while still paginating, stop the view pagination
            // thread.
            if (mode == SAVING_FILE && mMode == FILE_OPEN) {
                mView.stopPaginationThread();
            }

            // mMode is updated before the broadcast, so a listener that calls getMode() during it
            // sees the new mode. The old mode is carried only in the message.
            mMode = mode;

            // Inform all our listeners of the mode change.
            mListenerManager.broadcastMessage(WordToGoListenerDefines.MODE_CHANGE_MESSAGE, message);                                        
        }
    }

    // Switches between text editing and image editing mode once
    // pagination has completed.
    @Override
    public void enableEditing(boolean doEnableEditing)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE || mMode == IMAGE_EDITING_MODE) {
                if (doEnableEditing) {
                    setMode(TEXT_EDITING_MODE);
                } else {
                    setMode(IMAGE_EDITING_MODE);
                }
            }
        } catch (Throwable e) {
       	    unlock();
       	    throw new WordToGoException(e);
    	}
    	unlock();
    }

    // Set the extent that we're given.
    public void setExtent(int width, int height)
    {
        lock();
        try {
        // If we've actually got an open document, then our view can be
        // resized and any resulting repagination is signalled by the
        // return value of setExtent.
            if (mMode != NO_FILE_OPEN && mMode != OPENING_FILE &&
                mMode != SAVING_FILE) {
                // A true result means the view resized and is repaginating, so the mode goes back
                // to FILE_OPEN.
                if (mView.setExtent(width, height)) {
                    setMode(FILE_OPEN);
                }
            }                
    
            // We always store the values so they can be applied on a later
            // open or save.
            mViewExtentWidth = width;
            mViewExtentHeight = height;
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Sets our zoom level
    public void setZoom(int zoom)
    {
        lock();
    
        try {
            // The && stops the view's setZoom from running outside these modes. Unlike the extent,
            // a zoom request made then is dropped and not stored.
            if ((mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                 mMode == IMAGE_EDITING_MODE) && mView.setZoom(zoom)) {
                 
                 // The view is repaginating.
                 setMode(FILE_OPEN);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public int getZoom()
    {
        lock();
        int zoom;
        try {
         	zoom = mView.getZoom();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return zoom;
    }

    // Sets our table compression
    public void setTableCompress(boolean tableCompress)
    {
        lock();
        try {
          if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
              mMode == IMAGE_EDITING_MODE ) {
              // A true result means the view is repaginating with the new setting, so the mode
              // goes back to FILE_OPEN.
              if (mView.setTableCompress(tableCompress))
                  setMode(FILE_OPEN);
         }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // True if we should be managing balloons for the view.
    public boolean showTrackChangeBalloons()
    {
    	// Balloons are only shown once pagination has completed.
        return mView.showTrackChangeBalloons() &&
           (getMode() == IMAGE_EDITING_MODE ||
            getMode() == TEXT_EDITING_MODE);
    }

    // Sets several parameters that control how revisions are displayed.
    public void setTrackChangeOptions(TrackChangeOptions tco)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                // Deletions are shown for every deletion type except 7. The model is told before
                // the view, so the repagination the view starts uses the new setting.
                mModel.setShowTrackDeletions(tco.getDeletionType() != 7);
                // The second argument is true only when a document is showing. In that case the
                // mode drops to FILE_OPEN while the view repaginates.
                mView.setTrackChangeOptions(tco, true);
                // The editing state must be captured before setMode(FILE_OPEN) below overwrites
                // mMode. handleMessage uses it to return to TEXT_EDITING_MODE at 100 percent.
                mWasEditing = (mMode == TEXT_EDITING_MODE);
                setMode(FILE_OPEN);
            } else if (mMode == NO_FILE_OPEN || mMode == OPENING_FILE) {
                if (mModel != null) {
                    mModel.setShowTrackDeletions(tco.getDeletionType() != 7);
                }                            
                if (mView !=  null) {
                    mView.setTrackChangeOptions(tco, false);
                }
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public int getRevisionColor(int nAuthor, int type)
    {
        int color;
        lock();
        try {
         	color = mView.getRevisionColor(nAuthor, type);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return color;
    }
    
    // True if there are any unreconciled changes in the document
    public boolean hasTrackedChange()
    {
        lock();
        boolean hasText;
        try {
        	hasText = mModel.hasTrackedChange();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return hasText;
    }
    
    public Revision getCurrentRevision()
    {
        lock();
        Revision rev;
        try {
        	rev = mView.getCurrentRevision();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return rev;
    }
    
    public XYRect getCurrentRevisionLocation()
    {
        lock();
        XYRect rect;
        try {
        	rect = mView.getCurrentRevisionLocation();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return rect;
    }
    
    public Revision getNextRevision()
    {
        lock();
        Revision rev;
        try {
        	rev = mModel.getNextRevision();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return rev;
    }
    
    public Revision getPreviousRevision()
    {
        lock();
        Revision rev;
        try {
        	rev = mModel.getPreviousRevision();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return rev;
    }
    
    public void showRevision(Revision rev)
    {
        lock();
        try {
        	mModel.showRevision(rev);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Sets the name to be associated with tracked changes.
    public void setAuthor(String author)
    {
        lock();
        try {
        	mModel.setAuthor(author);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    

    // Gets and sets whether we are putting changes into tracking mode
    public boolean getTrackChangesMode()
    {
        lock();
        boolean mode;
        try {
        	mode = mModel.isTrackChangesEnabled();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return mode;
    }

    public void setTrackChangesMode(boolean trackOn)
    {
        lock();
        try {
        	mModel.setTrackChangesMode(trackOn);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // Accepts or rejects the current change.
    void acceptChange()
    {
        lock();
        try {
        	mModel.acceptChange();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    void rejectChange()
    {
        lock();
        try {
        	mModel.rejectChange();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Current number of characters in the model.
    public int getTotalNumChars()
    {
        lock();
        int charCount;
        try {
             charCount = mModel.getTotalNumChars();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return charCount;
    }

    void setViewModeSmoothScroll(boolean smoothScroll)
    {
        lock();
        try {
            mViewModeSmoothScroll = smoothScroll;
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // True if the current document has been edited, but not saved.
    @Override
    public boolean isDocumentChanged()
    {
    	// Unlocked, like isNewDocument and getModelPercentComplete. mModel is set in the
    	// constructor, so it is not null here.
    	return mModel.getDocumentEdited();
    }
    
    public int getTableOfContentsOffset()
    {
        lock();
        int offset;
        try {
            offset = mModel.getTableOfContentsOffset();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return offset;
    }
    
    // True if one of the view's subwindows is currently open.
    boolean isFootnoteWindowOpen()
    {
        lock();
        boolean open;
        try {
            open = mView.isFootnotesWindowOpen();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return open;
    }

    boolean isEndnoteWindowOpen()
    {
        lock();
        boolean open;
        try {
            open = mView.isEndnotesWindowOpen();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return open;
    }

    boolean isCommentWindowOpen()
    {
        lock();
        boolean open;
        try {
            open = mView.isCommentsWindowOpen();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return open;
    }

    boolean isTextboxWindowOpen()
    {
        lock();
        boolean open;
        try {
            open = mView.isTextboxWindowOpen();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return open;
    }


    public boolean isEditTypePossible(int type)
    {
        lock();
        boolean open;
        try {
            open =  mModel.isEditTypePossible(type);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return open;
    }

    
    // Simply dispatches the method to the view.
    public boolean touchDown(int mouseX, int mouseY, int clickCount,
                             int touchFlags)
    {
        lock();
        boolean intercept = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                // Outside the open modes the view is not asked, and false is returned.
                intercept = mView.touchDown(mouseX, mouseY, clickCount, touchFlags);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return intercept;
    }

    public boolean touchMove(int mouseX, int mouseY, int touchFlags)
    {
        lock();
        boolean intercept = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                intercept = mView.touchMove(mouseX, mouseY, touchFlags);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return intercept;
    }
    
    public boolean touchUp(int mouseX, int mouseY, int touchFlags)
    {
        lock();
        boolean intercept = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                intercept = mView.touchUp(mouseX, mouseY, touchFlags);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return intercept;
    }

    public int pixelScroll(boolean vertical, int distance)
    {
        lock();
        int itemsMoved = 0;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                // Outside the open modes nothing scrolls, and 0 is returned.
                itemsMoved = mView.pixelScroll(vertical, distance);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return itemsMoved;
    }

    void pageScroll(int direction)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.pageScroll(direction);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void jumpScroll(int jumpType)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.jump(jumpType);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void redraw()
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.redraw();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void drawScrollbars()
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.drawScrollbars();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }                

    public void openFootnoteWindow()
    {
        lock();
        try {
            // Subwindows open only after pagination completes.
            if (mMode == TEXT_EDITING_MODE || mMode == IMAGE_EDITING_MODE) {
                mView.openSubDomainWindow(WordToGoView.FOOTNOTES_WINDOW);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void openEndnoteWindow()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE || mMode == IMAGE_EDITING_MODE) {
                mView.openSubDomainWindow(WordToGoView.ENDNOTES_WINDOW);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void openCommentWindow()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE || mMode == IMAGE_EDITING_MODE) {
                mView.openSubDomainWindow(WordToGoView.COMMENTS_WINDOW);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    void closeSubWindow()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE || mMode == IMAGE_EDITING_MODE) {
                mView.closeSubWindow();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public boolean backOut()
    {
        lock();
        boolean moved = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                // A false result also comes back when no document is showing.
                moved = mView.backOut();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return moved;
    }                

    // Simply dispatches the cancelSelection method
    @Override
    public void cancelSelection()
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.cancelSelection();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void moveInsertionPoint(int direction, int unitType,
                                   int modifierFlags)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.moveInsertionPoint(direction, unitType, modifierFlags);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public boolean actOnSelection()
    {
        lock();
        boolean taken = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                taken = mView.actOnSelection();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return taken;
    }
    
    public void undo()
    {
        lock();
        try {
            // Document-changing commands act only in TEXT_EDITING_MODE. Elsewhere, including
            // during pagination and saving, they do nothing and raise no error.
            if (mMode == TEXT_EDITING_MODE) {
                mModel.undo();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void redo()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.redo();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void cut(Vector filteredClipboards)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.cut(filteredClipboards);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void copy(Vector filteredClipboards)
    {
        lock();
        try {
            // Copy does not change the document, so it is also allowed while paginating and in
            // image editing mode. cut and paste are not.
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.copy(filteredClipboards);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void paste(Clipboard clipboard)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.paste(clipboard);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    void selectAll()
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mView.selectAll();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void enterText(StringBuffer buffer)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                // Action 0 is the plain text action that enterReturn and enterPageBreak also use.
                // Backspace uses 2 and forward delete uses 1.
                mModel.setText(buffer, 0, true);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void enterBackspace()
     {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                    // An empty string with the backspace action.
                    mInternalBuffer.setLength(0);
                    // The shared buffer was emptied just above, so no text from an earlier
                    // keystroke goes out with the delete.
                    mModel.setText(mInternalBuffer, 2, true);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    void enterForwardDelete()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                    // An empty string with the forward delete action.
                    mInternalBuffer.setLength(0);
                    mModel.setText(mInternalBuffer, 1, true);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void enterReturn()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                    // Set an actual string.
                    mInternalBuffer.setLength(0);
                    // The buffer now holds exactly one character. Any earlier content was cleared
                    // first.
                    mInternalBuffer.append('\r');
                    mModel.setText(mInternalBuffer, 0, true);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void enterPageBreak()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                    // Set an actual string.
                    mInternalBuffer.setLength(0);
                    mInternalBuffer.append('\f');
                    mModel.setText(mInternalBuffer, 0, true);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void enterSmartTab(boolean shift)
    {
        lock();
    
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mInternalBuffer.setLength(0);
                mInternalBuffer.append('\t');
                // Reverse smart tab with shift, forward otherwise.
                mModel.setText(mInternalBuffer,
                               shift ? 64 : 32,
                               mMode == TEXT_EDITING_MODE);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void getCharacterFormat(UICharFormat format)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getCharacterFormat(format);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }    

    public void setCharacterFormat(UICharFormat format)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.setCharacterFormat(format);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void getParagraphFormat(UIParaFormat paraFormat)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getParagraphFormat(paraFormat);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }    
    
    public void setParagraphFormat(UIParaFormat paraFormat)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.setParagraphFormat(paraFormat);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void increaseIndent()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.increaseIndent();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public void decreaseIndent()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.decreaseIndent();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    
    public void insertTable(int numRows, int numColumns)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.insertTable(numRows, numColumns);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    void deleteTable()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.deleteTable();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    void insertRows(int insertionLocation)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.insertRows(insertionLocation);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    void deleteRows()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.deleteRows();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // Toggles the given character attribute (such as bold, italic, etc).
    public void toggleCharFormat(int attribute)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.toggleCharFormat(attribute);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // Fills in the list format of the current selection.  Returns true if
    // there is a list format and the top paragraph is not selected.
    public boolean getUIAutoNumberFormat(UIAutoNumberFormat uiAutoNumberFormat)
    {
        lock();
        boolean newListCurrent = false;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getUIAutoNumberFormat(uiAutoNumberFormat);
                // The result is computed only after the model fills the structure. Outside the
                // open modes this returns false and leaves the structure untouched.
                newListCurrent = (uiAutoNumberFormat.listFormat != null &&
                    	      uiAutoNumberFormat.topParagraphSelected == false);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return newListCurrent;
    }
    
    
    public void setAutoNumberFormat(UIListFormat newListFormat,
    							    UIListManager listManager,
                                    boolean resumeList)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.setAutoNumberFormat(newListFormat, listManager,
                                           resumeList);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public UIListManager getListManager()
    {
        lock();
        UIListManager listManager = null;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                listManager = mModel.getListManager();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return listManager;
    }

    
    // Gives the number of fonts in the model.
    public int getNumFonts()
    {
        lock();
        int numFonts = 0;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                numFonts = mModel.getNumFonts();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return numFonts;
    }
    
    public String getFontName(int fontIndex)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getFont(fontIndex, mFontInfo);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	// mFontInfo is read after the lock is released. Outside the open modes no lookup happens,
    	// and the name returned is whatever the previous call left.
    	return mFontInfo.name;
    }

    public void insertComment(String name, String initials)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.insertComment(name, initials);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Gives the number of bookmarks in the document.
    public int getNumBookmarks()
    {
        lock();
        int numBookmarks = 0;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                numBookmarks = mModel.getNumBookmarks();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return numBookmarks;
    }

    public String getBookmarkName(int bookmarkNumber)
    {
        lock();
        String name = null;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                name = mModel.getBookmarkName(bookmarkNumber);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return name;
    }

    // Navigates to the specified bookmark.
    public void goToBookmark(int bookmarkNumber)
    {
        lock();
        try {
            // Bookmark jumps, like subwindows and find, are refused during FILE_OPEN and only work
            // once pagination has completed.
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                mView.jumpToBookmark(bookmarkNumber);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Removes the indicated bookmark.
    void removeBookmark(int bookmarkNumber)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.removeBookmark(bookmarkNumber);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // Renames the bookmark whose number is given to the supplied string.
    void renameBookmark(int bookmarkNumber, String bookmarkName)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.renameBookmark(bookmarkNumber, bookmarkName);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    // Inserts a bookmark into the document.
    public void insertBookmark(String bookmarkName)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.insertBookmark(bookmarkName);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    public boolean isValidBookmarkName(String bookmarkName)
     {
        lock();
        boolean isValid;
        try {
            isValid =  mModel.isValidBookmarkName(bookmarkName);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return isValid;
    }

    // Returns false if the name is not used, true otherwise.
    public boolean isBookmarkNameInUse(String bookmarkName)
    {
        lock();
        boolean inUse;
        try {
            inUse = mModel.isBookmarkNameInUse(bookmarkName);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return inUse;
    }

    int getGraphicType(int objectOffset)
    {
        lock();
        // Outside the open modes this returns 0.
        int type = 0;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                type = mModel.getGraphicType(objectOffset);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return type;
    }

    // Returns the object's dimensions
    XYDimension getGraphicDimensions(int objectOffset)
    {
        lock();
        XYDimension answer = null;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                answer = mModel.getGraphicDimensions(objectOffset);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return answer;
    }
    
    // Returns a stream of the graphic's data, or null if no file is open.
    InputStream getGraphicStream(int objectOffset)
    {
        lock();
        InputStream answer = null;
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                answer = mModel.getGraphic(objectOffset);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return answer;
    }
    
    public Vector getTableOfContentsSummary(int offset)
    {
        lock();
        Vector answer = null;
        try {
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                answer = mModel.getTableOfContentsSummary(offset);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return answer;
    }
    
    // Scans the paragraph in which the TOC reference is found for a
    // TOC link and returns the bookmark index it references.
    public int scanParagraphForTOCLink(int paragraphOffset)
    {
        lock();
        int bookmarkID = 0;
        try {
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                bookmarkID = mModel.scanParagraphForTOCLink(paragraphOffset);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return bookmarkID;
    }
    
    // Fills the hyperlink structure with the current link info.
    public void getHyperlink(HyperlinkInfo hyperlink)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.getHyperlink(hyperlink);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    // Sets a hyperlink with the given address and text.
    public void setHyperlink(String address, String text)
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.setHyperlink(address, text);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    public void removeHyperlink()
    {
        lock();
        try {
            if (mMode == TEXT_EDITING_MODE) {
                mModel.removeHyperlink();
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }                

    // Fills in the location of the selection's active edge.
    public boolean getSelectionActiveEdge(XYRect textArea)
    {
        lock();
        boolean active;
        try {
            // There is no mode check here, so mView must already exist.
            active = mView.getSelectionActiveEdge(textArea);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return active;
    }
    
    // Where the selection is located, as measured from the top of the view.
    @Override
    public int getSelectionTop()
    {
        lock();
        int rawTop;
        try {
            rawTop = mView.getSelectionTop();
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return rawTop;
    }

    @Override
    public String getDefaultFindString()
    {
        lock();
        String defaultFindString = null;
        try {
            // Outside the two editing modes this returns null.
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                defaultFindString = mModel.getDefaultFindString();
            }
        } catch (Throwable t) {
            unlock();
            throw new WordToGoException(t);
        }
        unlock();
        return defaultFindString;
    }    

    @Override
    public boolean findStarted()
    {
        lock();
        boolean started = false;
        try {
            // True if a find has already been done in this docuemnt.
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                started = mModel.findStarted();
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return started;
    }    

    // Searches for the next instance of the specified string.
    @Override
    public int find(String textToFind, int findType, ProgressCallback cb)
    {
        lock();
        // Outside the two editing modes this returns 1 without searching. findNext and replace do
        // the same, and replaceAll returns 0.
        int ret = 1;
        try {
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                ret = mModel.find(textToFind, findType, cb);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return ret;
    }

    @Override
    public int findNext(ProgressCallback cb)
    {
        lock();
        int ret = 1;
        try {
            if (mMode == IMAGE_EDITING_MODE || mMode == TEXT_EDITING_MODE) {
                ret = mModel.findNext(cb);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return ret;
    }    

    @Override
    public int replace(String findText, String replacementText,
                       int findType, ProgressCallback cb)
    {
        lock();
        int ret = 1;
        try {
            if (mMode == TEXT_EDITING_MODE) {
                ret = mModel.replace(findText, replacementText,
                                     findType, cb);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return ret;
    }    

    @Override
    public int replaceAll(String findText, String replacementText,
                          int findType, ProgressCallback cb)
    {
        lock();
        int count = 0;
        try {
            if (mMode == TEXT_EDITING_MODE) {
                count = mModel.replaceAll(findText, replacementText,
                                          findType, cb);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    	return count;
    }    
    
    void getWordCount(WordCountInfo wordCountInfo)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getWordCount(wordCountInfo);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }

    void getSelection(DataRange range)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.getSelection(range);
            }
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }                

    public void setSelection(DataRange range)
    {
        lock();
        try {
            if (mMode == FILE_OPEN || mMode == TEXT_EDITING_MODE ||
                mMode == IMAGE_EDITING_MODE) {
                mModel.setSelection(range.startOffset, range.endOffset, 0);
                // The message comes from the shared pool and is released as soon as the broadcast
                // returns. Listeners must not keep a reference to it.
                ShowSelectionMessage message = (ShowSelectionMessage)
                                               mObjectPool.getInstance(WordToGoObjectPool.SHOW_SELECTION_MESSAGE);
                // The type is set on each use because the pooled instance may carry a value from
                // an earlier use.
                message.mType = ShowSelectionMessage.TYPE_FIND;
                // Broadcast the message
                mListenerManager.broadcastMessage(WordToGoListenerDefines.SHOW_SELECTION_MESSAGE, message);
                // Pass it back to the object pool
                mObjectPool.releaseInstance(message);
            }                
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }                
    
    @Override
    public void createFileSnapshot()
    {
        lock();
        try {
            // Both snapshot methods pass null to the model.
            mModel.createFileSnapshot(null);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
    @Override
    public void compareFileSnapshot()
    {
        lock();
        try {
            mModel.compareFileSnapshot(null);
        } catch (Throwable t) {
       	    unlock();
       	    throw new WordToGoException(t);
    	}
    	unlock();
    }
    
   /**
    * Every locked method has the same shape. It calls lock() before the try, calls unlock() in the
    * catch before rethrowing as a WordToGoException, and calls unlock() again after the try. A new
    * method that returns from inside the try, or adds another exit, must release the mutex on that
    * path too, or every later locked call will block. Because lock() sits outside each try, an
    * interrupted acquire throws here and never reaches a matching unlock().
    */
   public void lock()
   {
   	   try {
    	   mMutex.acquire();
       } catch (InterruptedException e) {
    	   throw new WordToGoException(e);
       }
   }

   public void unlock()
   {
	   mMutex.release();
   }
   
   public WordToGoModel getModel()
   {
       // Callers that use the model directly bypass both the lock and the mode checks.
       return mModel;
   }
   
}
