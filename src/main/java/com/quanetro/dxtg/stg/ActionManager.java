package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.ActionManagerBase;
import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.Mutex;
import com.quanetro.dxtg.common.PasswordProtectedException;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.stg.recalc.RecalcStatusCallback;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellIterator;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.util.Vector;

/**
 * The action manager presents an API similar to the model interface, but
 * sometimes takes additional actions before forwarding requests to the model,
 * and often forwards incoming queries to the view or elsewhere.  It also
 * serves as a universal access point to both the model and view.
 */
public class ActionManager implements ActionManagerBase, ModelStatusCallback {

	/**
	 * Class constructor.
	 * @param listenerManager a handle to the message center
	 * @param resourceManager a handle to the resource manager
	 * @param modelCallbackObject a callback object for load, pagination, and save messages
	 * @param recalcCallbackObject a callback object for recalculation messages
	 * @param cellCallbackObject a callback object for active cell messages
	 */
	public ActionManager(ListenerManager listenerManager,
						 ResourceManager resourceManager,
						 ModelStatusCallback modelCallbackObject,
						 RecalcStatusCallback recalcCallbackObject,
						 ActiveCellCallback cellCallbackObject) {

		// The model receives this object as its status callback. Open, save and progress events
		// therefore pass through this class, which adjusts the mode before forwarding them to
		// modelCallbackObject.
		mListenerManager = listenerManager;
		mResourceManager = resourceManager;
		mModelStatusCallback = modelCallbackObject;

		// Initialize the model
		mModel = new SheetToGoModel(	listenerManager,
										resourceManager,
										this,
										recalcCallbackObject,
										cellCallbackObject );
	}


	/**
	 * Open the specified document.
	 * @param filePath the path to the STG file to open, or <code>null</code> to begin with no document preloaded
	 * @param isSuspended <code>true</code> if the system is suspending
	 */
	public void openDocument(	String filePath,
								boolean isSuspended,
								String password ) {
		lock();

		// Every locked method follows this pattern. The catch releases the lock before rethrowing,
		// because the throw skips the trailing unlock(). Any Throwable, including errors, reaches
		// the caller wrapped in SheetToGoException.
		try {

			// Bail if the mode is not valid
			if ( mMode != MODE_NO_DOCUMENT )
				throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

			// Request the model to open the document
			mIsNewDocument = false;
			// The mode must be MODE_OPENING before the model starts. onOpenCompletion rejects a
			// completion that arrives in any mode other than MODE_OPENING or MODE_NO_DOCUMENT.
			setMode( MODE_OPENING );
			mModel.openDocument( filePath, isSuspended, password );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Create the specified document.
	 * @param filePath the path of the document to create
	 * @param fileFormat the format of the new document to create
	 * @param isSuspended <code>true</code> if the system is suspending
	 */
	public void createDocument(	String filePath,
								int fileFormat,
								boolean isSuspended ) {
		lock();

		try {

			// Bail if the mode is not valid
			if ( mMode != MODE_NO_DOCUMENT )
				throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

			// Request the model to create the document
			mIsNewDocument = true;
			// The mode must be MODE_OPENING before the model starts. onOpenCompletion only acts on
			// a completion in MODE_OPENING, and creation is reported through that same callback.
			setMode( MODE_OPENING );
			mModel.createDocument( filePath, fileFormat, isSuspended );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Create a user interface view.
	 * @param offscreenCanvas the offscreen canvas that the view will use to paint
	 * 		its content
	 * @param zoom the zoom percentage to apply to the view
	 * @param pixelsPerPoint the conversion factor between points and pixels
	 * @param arePremiumFeaturesEnabled the flag indicating whether this view should
	 * 		enable premium features or not
	 */
	public void createView(	Canvas offscreenCanvas,
							int zoom,
							float pixelsPerPoint,
							boolean arePremiumFeaturesEnabled ) {
		lock();

		// The extents start at the canvas size. setExtent later overwrites them, and
		// onOpenCompletion passes them to updateAfterOpen.
		try {

			// Instantiate the view
			mView = new SheetToGoView( mModel, offscreenCanvas, mListenerManager, zoom, pixelsPerPoint, arePremiumFeaturesEnabled );

			// Start with the extents of the offscreen canvas
			mViewExtentWidth = offscreenCanvas.getWidth();
			mViewExtentHeight = offscreenCanvas.getHeight();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Set the view extents to the new dimensions.
	 */
	public void setExtent(	int width,
							int height ) {
		lock();

		// The view is resized only while a document is shown. In MODE_NO_DOCUMENT, MODE_OPENING
		// and MODE_SAVING the new size stays in the cache until onOpenCompletion or
		// onSaveCompletion hands it to the view.
		try {

			// Only resize the view while a document is being shown
			if ( mMode != MODE_NO_DOCUMENT &&
				 mMode != MODE_OPENING &&
				 mMode != MODE_SAVING )
					mView.setExtent( width, height );

			// Cache the view extent width and height in case the view doesn't
			// yet exist
			mViewExtentWidth = width;
			mViewExtentHeight = height;
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Set the platform line ending sequence to the specified value.
	 * @param ending the line ending sequence required by the platform
	 */
	public void setPlatformLineEnding( int ending ) {
		lock();

		try {

			mModel.setPlatformLineEnding( ending );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Callback executed while the model is working on a long-running task.
	 */
	public void onModelProgress() {
		lock();

		try {

			// The callback runs while this object's lock is held.
			mModelStatusCallback.onModelProgress();	
		} catch ( Throwable t ) {

			// Errors raised by the model status callback are ignored
		}

		unlock();
	}


	/**
	 * Called following a discrete open operation (any time this.openDocument()
	 * is called.)
	 */
	public void onOpenCompletion( Throwable throwable ) {
		lock();

		// A completion that arrives after closeDocument has reset the mode to MODE_NO_DOCUMENT is
		// dropped, and the status callback is not notified.
		try {

			// No-op if there is no document open
			if ( mMode == MODE_NO_DOCUMENT ) {

			// Bail if the document is not being opened
			} else if ( mMode != MODE_OPENING ) {

				// Any mode other than MODE_OPENING or MODE_NO_DOCUMENT means the completion does
				// not match an open request.
				throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

			} else {

				// If we successfully opened the document, update the view, and
				// set the mode of the action manager to viewing.
				if ( throwable == null ) {

					// The view is sized from the cached extents, because setExtent calls made
					// while opening only updated the cache.
					mView.updateAfterOpen( mViewExtentWidth, mViewExtentHeight );
					setMode( MODE_VIEWING );
				}				

				// If the document is password protected, set the mode to
				// no document
				if ( throwable instanceof PasswordProtectedException )
					setMode( MODE_NO_DOCUMENT );

				// Notify the listener of the open completion
				mModelStatusCallback.onOpenCompletion( throwable );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		// Runs after the lock is released, so other runnable threads, including ones waiting in
		// lock(), get a chance to run.
		Thread.yield();
	}


	/**
	 * Re-establish the document connection.  Should be called before using an
	 * open document that was previously suspended.
	 */
	public void reestablishDocumentConnection() {
		lock();

		try {

			mModel.reestablishDocumentConnection();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Terminates an active document connection.  Properly closes the document,
	 * and can be used to "shut down" the document prior to suspend, while
	 * leaving the document open.
	 */
	public void terminateDocumentConnection() {
		lock();

		try {

			mModel.terminateDocumentConnection();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Attempts to save the document using the opened filename.
	 */
	public void saveDocument() {
		lock();

		try {

			if ( !( mMode == MODE_VIEWING ||
				 	mMode == MODE_EDITING ) )
				throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

			// A locked document, a calc chain being built or a recalculation in progress leaves
			// the mode unchanged; only a message is shown.
			if ( mModel.isDocumentContentLocked() )
				mModel.displayContentLockedMessage();
			else if ( mModel.isGeneratingCalcChain() || mModel.isRecalculating() )
				mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SAVE_DURING_RECALC );
			else {
				// mPreviousMode records MODE_VIEWING or MODE_EDITING, so that onSaveCompletion can
				// return to it after a successful save.
				mPreviousMode = mMode;
				setMode( MODE_SAVING );
				mModel.saveDocument();
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Attempts to save the document as the filename specified.
	 * @param filename the filename to save to the document as
	 */
	public void saveDocumentAs( String filename ) {
		lock();

		try {

			if ( !( mMode == MODE_VIEWING ||
				 	mMode == MODE_EDITING ) )
				throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

			if ( mModel.isGeneratingCalcChain() || mModel.isRecalculating() )
				mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SAVE_DURING_RECALC );
			else {
				// mPreviousMode records MODE_VIEWING or MODE_EDITING, so that onSaveCompletion can
				// return to it after a successful save.
				mPreviousMode = mMode;
				setMode( MODE_SAVING );
				mModel.saveDocumentAs( filename );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Called following a discrete save operation (any time this.saveDocument()
	 * or this.saveDocumentAs is called.)
	 */
	public void onSaveCompletion( Throwable throwable ) {
		lock();

		try {

			// If the save operation was successful, return to the previous mode.
			if ( throwable == null ) {

				// A successful completion must arrive in MODE_SAVING. Otherwise it raises -2001
				// and the status callback is not notified.
				if ( mMode != MODE_SAVING )
					throw new SheetToGoException( SheetToGoErrors.INVALID_MODE );

				mIsNewDocument = false;
				// Reapplies the cached extents, because setExtent only updated the cache while the
				// mode was MODE_SAVING.
				mView.setExtent( mViewExtentWidth, mViewExtentHeight );
				setMode( mPreviousMode );
			} else

				// If the save operation was unsuccessful, return to the editing
				// mode so that editing actions can be done again.
				setMode( MODE_EDITING );

			// Reset the previous mode
			mPreviousMode = MODE_NO_DOCUMENT;
			// The status callback hears about both outcomes, and only after the mode has been set.
			mModelStatusCallback.onSaveCompletion( throwable );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Close the document.
	 */
	public void closeDocument() {

		// Reset the action manager to its original state and set the mode
		setMode( MODE_NO_DOCUMENT );

		// Close the document with the model
		if ( mModel != null )
			mModel.closeDocument();
	}


	/**
	 * Asks the model to free memory after an error.
	 */
	public void freeMemoryForError() {
		// Runs without taking the lock.
		if ( mModel != null )
			mModel.freeMemoryForError();
	}


	/**
	 * Tests to see whether there is an open document.
	 */
	public boolean isOpenDocument() {
		boolean rval = false;
		lock();

		try {

			// True only when a model exists and reports a non-null open document path.
			rval = mModel != null && mModel.getOpenDocumentPath() != null;
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Flag accessor for the creation state of the open document.
	 */
	public boolean isNewDocument() {
		// Set true by createDocument and false by openDocument, and cleared after any successful
		// save.
		return mIsNewDocument;
	}


	/**
	 * Returns <code>true</code> if the document is open and read-only; returns <code>false</code> otherwise.
	 */
	public boolean isDocumentReadOnly() {
		boolean rval = false;
		lock();

		try {

			rval = mModel.isDocumentReadOnly();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns <code>true</code> if the document is open and the content is
	 * locked; returns <code>false</code> otherwise.
	 */
	public boolean isDocumentContentLocked() {
		boolean rval = false;
		lock();

		try {

			rval = mModel.isDocumentContentLocked();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns <code>true</code> if the calculation chain is currently
	 * being generated; returns <code>false</code> otherwise.
	 */
	public boolean isGeneratingCalcChain() {
		boolean rval = false;
		lock();

		try {

			rval = mModel.isGeneratingCalcChain();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns the percentage of the model's current operation that is
	 * complete, ranging from 0 to 100.
	 */
	public int getModelPercentComplete() {
		// Not locked, so progress can be read while another thread holds the lock.
		try {

			return mModel.getPercentComplete();
		} catch ( Throwable t ) {

			throw new SheetToGoException( t );
		}
	}


	/**
	 * Returns the percentage of the pagination for the open document.
	 */
	public int getPaginationPercentComplete() {
		// Pagination is always reported as complete.
		return 100;
	}


	/**
	 * Enable or disable editing based on the boolean value provided.
	 * @param doEnableEditing <code>true</code> to enable editing; <code>false</code> to disable editing
	 */
	public void enableEditing( boolean doEnableEditing ) {
		lock();

		try {

			// Outside MODE_VIEWING and MODE_EDITING the request is ignored. Disabling always
			// returns to MODE_VIEWING.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ) {

				if ( doEnableEditing ) {

					// Enabling is refused while the content is locked or the calc chain is being
					// generated, and the mode then stays unchanged.
					if ( mModel.isDocumentContentLocked() )
						mModel.displayContentLockedMessage();
					else if ( mModel.isGeneratingCalcChain() )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_EDIT_DURING_CHAIN_GENERATION );
					else
						setMode( MODE_EDITING );
				} else

					setMode( MODE_VIEWING );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Accessor for the current viewing mode.
	 */
	public int getMode() {
		return mMode;
	}


	/**
	 * Sets the internal mode of the action manager (viewing, selecting, etc),
	 * and fires a new event to notify listeners of the state change.
	 */
	private void setMode( int mode ) {
		// Listeners are notified only on an actual change. mMode is updated before the broadcast,
		// so a listener that calls getMode sees the new value.
		if ( mode != mMode ) {
			ModeChangeMessage modeChangeMessage = new ModeChangeMessage();

			modeChangeMessage.oldMode = mMode;
			modeChangeMessage.newMode = mode;
			mMode = mode;
			mListenerManager.broadcastMessage( SheetToGoListenerDefines.MODE_CHANGE_LISTENER, modeChangeMessage );
		}
	}


	/**
	 * Ask the model if the document has changed.
	 */
	public boolean isDocumentChanged() {

		// (Not locked.)
		return mModel.isDocumentChanged();
	}


	/**
	 * Sets the locale being used by the application.
	 * @param index the index of the locale to use
	 */
	public void changeLocale( int index ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.changeLocale( index );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Backs out of the current operation (such as cell reference mode).
	 */
	public boolean backOut() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mView.backOut();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Cancels the current selection.
	 */
	public void cancelSelection() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.cancelSelection();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();
	}


	/**
	 * Returns the number of sheets in the document.
	 */
	public int getSheetCount() {
		int rval = 0;
		lock();

		try {

			// 0 is returned while no document is shown in one of these modes.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.getSheetCount();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}



	/**
	 * Returns the index of the active sheet from 0 to <code>getSheetCount() - 1</code>.
	 */
	public int getActiveSheetIndex() {
		int rval = 0;
		lock();

		try {

			// Outside these modes 0 is returned, which is the same value as the first sheet's
			// index.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.getActiveSheetIndex();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}



	/**
	 * Sets the index of the active sheet from 0 to <code>getSheetCount() - 1</code>.
	 * @param sheetIndex the index of the sheet to select
	 */
	public void setActiveSheetIndex( int sheetIndex ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mModel.setActiveSheetIndex( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Returns <code>true</code> if the sheet at <code>index</code> supports
	 * being the active sheet; <code>false</code> otherwise.
	 * @param sheetIndex the index of the sheet
	 */
	boolean isSupportedSheet( int sheetIndex ) {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.isSupportedSheet( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns <code>true</code> if the sheet at <code>index</code> is hidden; <code>false</code> otherwise.
	 * @param sheetIndex the index of the sheet
	 */
	public boolean isHiddenSheet( int sheetIndex ) {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.isHiddenSheet( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns the name of the sheet at <code>index</code>.
	 * @param sheetIndex the index of the sheet
	 */
	public String getSheetName( int sheetIndex ) {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.getSheetName( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns the selection of the specified sheet
	 * @param sheetIndex the index of the sheet
	 */
	CellRange getSheetSelection( int sheetIndex ) {
		// The result is never null. Outside these modes an unfilled CellRange is returned.
		CellRange rval = new CellRange();
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mModel.getSelection( sheetIndex, rval );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns true if the specified sheet is a chart sheet
	 * @param sheetIndex the index of the sheet
	 */
	boolean isChartSheet( int sheetIndex ) {
		boolean rval = false;
		lock();

		try {

			// Unlike the sheet queries above, MODE_SELECTING_CELL_REFERENCE is not accepted here.
			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING )
				rval = mModel.isChartSheet( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns embedded charts for the specified worksheet
	 * @param sheetIndex the index of the sheet
	 *
	 * @return vector of Charts
	 */
	Vector getSheetCharts( int sheetIndex ) {
		// Null is returned outside MODE_VIEWING and MODE_EDITING.
		Vector charts = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				charts = mModel.getCharts( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return charts;
	}


	/**
	 * Returns the chart fonts for the specified worksheet
	 * @param sheetIndex the index of the sheet
	 *
	 * @return mapping of embedded charts, contained fonts
	 */
	Vector getSheetChartFonts( int sheetIndex ) {
		// Null is returned outside MODE_VIEWING and MODE_EDITING.
		Vector fontmap = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				fontmap = mModel.getChartFonts( sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return fontmap;
	}


	/**
	 * Loads the actual data for the chart
	 * @param theChart chart data is loaded for
	 */
	void getChartData( Chart theChart ) {
		lock();

		try {

			// There is no mode check; the model is asked to load the data in any mode.
			mModel.loadChartData( theChart );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Causes the view to redraw.
	 */
	public void redraw() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.redraw();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Returns <code>true</code> if the worksheet action <code>protectedAction</code>
	 * is allowed; returns <code>false</code> otherwise.
	 * @param protectedActionType the action to query
	 */
	public boolean isWorksheetActionAllowed( int protectedActionType ) {
		boolean rval = false;
		lock();

		try {

			if (	mMode == MODE_VIEWING ||
					mMode == MODE_EDITING ||
					mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mModel.isWorksheetActionAllowed( protectedActionType );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns <code>true</code> if the workbook action <code>protectedAction</code>
	 * is allowed; returns <code>false</code> otherwise.
	 * @param protectedActionType the action to query
	 */
	public boolean isWorkbookActionAllowed( int protectedActionType ) {
		boolean rval = false;
		lock();

		try {

			if (	mMode == MODE_EDITING )
				rval = mModel.isWorkbookActionAllowed( protectedActionType );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Scrolls the view or moves the selection by the specified amount.
	 * @param direction the direction in which to scroll or move the selection
	 * @param amount the amount by which to scroll or move the selection
	 * @param flags the flags controlling whether selection extending or endpoint snapping is enabled
	 */
	public void moveSelection(	int direction,
								int amount,
								int flags ) {
		lock();

		try {

			// In the row and column adjustment modes, and while no document is shown, the request
			// is ignored.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE ) {

				// If the chosen movement keys are not allowed, translate command
				// into a scroll
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_SELECT_CELLS ) )
					mView.moveSelection( direction, amount, flags );
				else

					// Perform a line scroll
					mView.scroll( direction,
									mView.getLineScrollPixelAmount( direction, amount ) );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();
	}


	/**
	 * Translates the touch event as either a scroll or a selection action.
	 * @param x the x-coordinate of the touch contact
	 * @param y the y-coordinate of the touch contact
	 * @param flags the touch modifier flags
	 * @return true if the touch event was handled; return false to allow others to handle it
	 */
	public boolean touchDown(	int x,
								int y,
								int flags ) {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE ) {

				// If the document doesn't support selection movement, force
				// a toggle fixed anchor
				if ( !mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_SELECT_CELLS ) )
					flags |= 1;

				rval = mView.touchDown( x, y, flags );
			}
			else if ( mMode == MODE_ADJUSTING_COLUMN_WIDTH ) {

				// If the touch down is not on the phantom line indicator, clean
				// up column width adjustment mode
				boolean result = mView.touchDownColumnAdjustment( x, y );

				// A touch away from the phantom line leaves adjustment mode without committing the
				// new width. The touch is reported as handled either way, and the exit acquires
				// the lock again while it is held.
				if ( !result )
					exitColumnWidthAdjustmentMode( false );

				rval = true;
			}
			else if ( mMode == MODE_ADJUSTING_ROW_HEIGHT ) {

				// If the touch down is not on the phantom line indicator, clean
				// up row height adjustment mode
				boolean result = mView.touchDownRowAdjustment( x, y );

				// A touch away from the phantom line leaves adjustment mode without committing the
				// new height. The touch is reported as handled either way, and the exit acquires
				// the lock again while it is held.
				if ( !result )
					exitRowHeightAdjustmentMode( false );

				rval = true;
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Accepts touch contacts resulting from a touch release.
	 * @param x the x-coordinate of the touch contact
	 * @param y the y-coordinate of the touch contact
	 * @param flags the touch modifier flags
	 * @return true if the touch event was handled; return false to allow others to handle it
	 */
	public boolean touchUp( 	int x,
								int y,
								int flags ) {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mView.touchUp( x, y, flags );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Translates a touch drag as either a scroll or a selection action.
	 * @param x the x-coordinate of the touch contact
	 * @param y the y-coordinate of the touch contact
	 * @param flags the touch modifier flags
	 * @return true if the touch event was handled; return false to allow others to handle it
	 */
	public boolean touchMove(	int x,
								int y,
								int flags ) {
		boolean rval = false;
		lock();

		try {

			// In the adjustment modes a drag moves the phantom line instead of the selection, and
			// it is always reported as handled.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mView.touchMove( x ,y ,flags);
			else if ( mMode == MODE_ADJUSTING_COLUMN_WIDTH ) {

				mView.touchMoveColumnAdjustment( x, y );	
				rval = true;
			} else if ( mMode == MODE_ADJUSTING_ROW_HEIGHT ) {

				mView.touchMoveRowAdjustment( x, y );
				rval = true;
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns a region code for the touch location.
	 * @param x the x-coordinate of the touch contact
	 * @param y the y-coordinate of the touch contact
	 * @return a region code
	 */
	int getTouchedRegion(	int x,
							int y ) {
		int rval;
		lock();

		try {

			// There is no mode check, so createView must already have set mView.
			rval = mView.getTouchedRegion( x, y );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Causes the view to redraw itself minimally after a selection of the
	 * active sheet.
	 */
	void redrawMinimallyAtSelection() {
		lock();

		try {

			if (	mMode == MODE_VIEWING ||
					mMode == MODE_EDITING ||
					mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.redrawMinimallyAtSelection();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();
	}


	/**
	 * Scrolls an entire page in the specified direction.
	 * @param direction the direction relative to the current view.
	 */
	void pageScroll(int direction) {
		lock();

		try {

			// The allowance check below goes through this class rather than the model, so it
			// acquires the lock again while this method holds it.
			if (	mMode == MODE_VIEWING ||
					mMode == MODE_EDITING ||
					mMode == MODE_SELECTING_CELL_REFERENCE ) {

				// Perform a page scroll if the document allows it
				if ( isWorksheetActionAllowed( Sheet.PROT_FLAG_SELECT_LOCKED_CELLS ) )
					mView.pageScroll( direction );
				else

					// Scroll the view by a page's worth of pixels as an alternative
					mView.scroll( direction,
									mView.getPageScrollPixelAmount( direction ) );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
	
		unlock();
	}


	/**
	 * Set the new active zoom to the percentage indicated.
	 * @param zoom the new zoom percentage to set
	 */
	public void setZoom( int zoom ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.setZoom( zoom );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();
	}


	/**
	 * Accessor for the current zoom setting.  Returns 0 if no document is
	 * being shown.
	 */
	public int getZoom() {
		int rval = 0;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mView.getZoom();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}
		
		unlock();

		return rval;
	}


	/**
	 * Returns the contents of the active cell.
	 */
	String getActiveCellContents() {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mView.getActiveCellContents();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns the formula in the active cell (if present).
	 */
	String getActiveCellFormula() {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING )
				rval = mView.getActiveCellFormula();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Does the active cell have a user comment attached to it?
	 */
	public boolean doesActiveCellHaveComment() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING )
				rval = mModel.doesActiveCellHaveComment();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Does the selection contain a comment on any of its cells?
	 */
	public boolean doesSelectionContainComment() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING )
				rval = mModel.doesSelectionContainComment();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns the comment in the active cell (if present).
	 */
	public String getActiveCellComment() {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING )
				rval = mModel.getActiveCellComment();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}

	/**
	 * Flag indicating whether there are frozen panes in the active sheet.
	 */
	public boolean doesActiveSheetHaveFrozenPanes() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				rval = mView.doesActiveSheetHaveFrozenPanes();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Freezes the panes of the active sheet.
	 */
	public void freezePanes() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Integer.MIN_VALUE ) )
					mView.freezePanes();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	/**
	 * Unfreezes the panes of the active sheet.
	 */
	public void unfreezePanes() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Integer.MIN_VALUE ) )
					mView.unfreezePanes();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	/**
	 * Expands the selection, if necessary, to include all cells in the rows whose
	 * entire rows are currently selected.
	 */
	public void selectRows() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.selectRows();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Expands the selection, if necessary, to include all cells in the columns 
	 * whose entire columns are currently selected.
	 */
	public void selectColumns() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.selectColumns();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Automatically adjusts the column width to fit the cell contents.
	 */
	public void fitColumns() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				// Only allow an autofit if the target columns support that
				// action
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_COLUMNS ) )
					mModel.fitColumns( mView.getFitColumnWidths() );				
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Enable row height adjustment mode.
	 */
	void enterRowHeightAdjustmentMode( int rowHeight ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				// Only allow the adjustment if the target rows support that
				// action
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_ROWS ) ) {

					// The mode is switched before the view is asked. If the view refuses,
					// exitRowHeightAdjustmentMode then finds MODE_ADJUSTING_ROW_HEIGHT and
					// restores mPreviousMode.
					mPreviousMode = mMode;
					setMode( MODE_ADJUSTING_ROW_HEIGHT );

					// On refusal the exit runs without committing, and it acquires the lock again
					// while this method still holds it.
					if ( !mView.enterRowHeightAdjustmentMode( rowHeight ) ) {

						exitRowHeightAdjustmentMode( false );

						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_RESIZE_ROW );
					}
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Hide the active row.
	 */
	public void hideRow() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_ROWS ) ) {

					if ( !mModel.hideRow() )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN );
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Unhide the selected rows.
	 */
	public void unhideRow() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_ROWS ) ) {

					if ( !mModel.unhideRow() )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN );
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Hide the active column.
	 */
	public void hideColumn() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_COLUMNS ) ) {

					if ( !mModel.hideColumn() )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN );
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Unhide the selected columns.
	 */
	public void unhideColumn() {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_COLUMNS ) ) {

					if ( !mModel.unhideColumn() )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN );
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Adjust the active row height by the desired amount of pixels.
	 * @param delta the number of pixels by which to adjust the row
	 */
	void adjustActiveRowHeight( int delta ) {
		lock();

		try {

			// Deltas are ignored unless row height adjustment mode is active.
			if ( mMode == MODE_ADJUSTING_ROW_HEIGHT )
				mView.adjustActiveRowHeight( delta, true );		
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Cleans up the state of exit row height adjustment mode.
	 */
	void exitRowHeightAdjustmentMode( boolean doCommit ) {
		lock();

		try {

			// Outside MODE_ADJUSTING_ROW_HEIGHT this has no effect, so a repeated exit call
			// changes nothing.
			if ( mMode == MODE_ADJUSTING_ROW_HEIGHT ) {

				// Get the updated row height value
				int finalHeight = mView.exitRowHeightAdjustmentMode( doCommit );

				// If committing was requested, commit the new row height to
				// the active sheet
				if ( doCommit )
					mModel.setActiveRowHeight( finalHeight );

				// Reset the mode to what it was previously
				setMode( mPreviousMode );
				// MODE_NO_DOCUMENT marks that no earlier mode is pending.
				mPreviousMode = MODE_NO_DOCUMENT;
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	/**
	 * Enable column width adjustment mode.
	 */
	void enterColumnWidthAdjustmentMode( int columnWidth ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING || mMode == MODE_EDITING ) {

				// Only allow the adjustment if the target columns support that
				// action
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_COLUMNS ) ) {

					// The mode is switched before the view is asked. If the view refuses,
					// exitColumnWidthAdjustmentMode then finds MODE_ADJUSTING_COLUMN_WIDTH and
					// restores mPreviousMode.
					mPreviousMode = mMode;
					setMode( MODE_ADJUSTING_COLUMN_WIDTH );

					// On refusal the exit runs without committing, and it acquires the lock again
					// while this method still holds it.
					if ( !mView.enterColumnWidthAdjustmentMode( columnWidth ) ) {

						exitColumnWidthAdjustmentMode( false );

						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_CANNOT_RESIZE_COLUMN );
					}
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	/**
	 * Adjust the active column width by the desired amount of pixels.
	 * @param delta the number of pixels by which to adjust the column
	 */
	void adjustActiveColumnWidth( int delta ) {
		lock();

		try {

			// Deltas are ignored unless column width adjustment mode is active.
			if ( mMode == MODE_ADJUSTING_COLUMN_WIDTH )
				mView.adjustActiveColumnWidth( delta, true );		
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}



	/**
	 * Cleans up the state of exit column width adjustment mode.
	 */
	void exitColumnWidthAdjustmentMode( boolean doCommit ) {
		lock();

		try {

			// Outside MODE_ADJUSTING_COLUMN_WIDTH this has no effect, so a repeated exit call
			// changes nothing.
			if ( mMode == MODE_ADJUSTING_COLUMN_WIDTH ) {

				// Get the updated column width value
				int finalWidth = mView.exitColumnWidthAdjustmentMode( doCommit );

				// If committing was requested, commit the new column width to
				// the active sheet
				if ( doCommit )
					mModel.setActiveColumnWidth( finalWidth );

				// Reset the mode to what it was previously
				setMode( mPreviousMode );
				// MODE_NO_DOCUMENT marks that no earlier mode is pending.
				mPreviousMode = MODE_NO_DOCUMENT;
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Inserts empty rows at the selection.
	 */
	public void insertRows() {	
		lock();

		try {

			// Row and column structure changes require MODE_EDITING; in viewing mode the request
			// is ignored without a message.
			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_INSERT_ROWS ) )
					mModel.insertRows();
				else

					mResourceManager.displayMessage( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Deletes rows that are present in the current selection.
	 */
	public void deleteRows() {	
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_DELETE_ROWS ) )
					mModel.deleteRows();
				else

					mResourceManager.displayMessage( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Inserts empty columns at the selection.
	 */
	public void insertColumns() {	
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_INSERT_COLUMNS ) )
					mModel.insertColumns();
				else

					mResourceManager.displayMessage( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Deletes columns that are present in the current selection.
	 */
	public void deleteColumns() {	
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_DELETE_COLUMNS ) )
					mModel.deleteColumns();
				else

					mResourceManager.displayMessage( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Returns the phantom line indicator screen location for a column width or
	 * row height adjustment for display to the user.
	 */
	Rect getPhantomLineLocation() {
		Rect rval = null;
		lock();

		try {

			// Null is returned unless a row height or column width adjustment is in progress.
			if ( mMode == MODE_ADJUSTING_ROW_HEIGHT ||
				 mMode == MODE_ADJUSTING_COLUMN_WIDTH )
				rval = mView.getPhantomLineLocation();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Sets whether the view snaps the selection to the grid by default.
	 */
	void setDefaultToGridSnap( boolean doEnableDefaultToGridSnap ) {
		lock();

		try {

			// There is no mode check, so createView must already have set mView.
			mView.setDefaultToGridSnap( doEnableDefaultToGridSnap );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Enable cell reference selection mode.
	 */
	public void enterCellReferenceMode() {
		lock();

		try {

			// Cell reference mode can start only from MODE_EDITING, so mPreviousMode is
			// MODE_EDITING when exitCellReferenceMode restores it.
			if ( mMode == MODE_EDITING ) {
				mPreviousMode = mMode;
				setMode( MODE_SELECTING_CELL_REFERENCE );
				mModel.enterCellReferenceMode();
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Disable cell reference selection mode.
	 * @param writeToCell <code>true</code> to cause the current selection to be written to the cell editing box <code>false</code> otherwise
	 */
	public void exitCellReferenceMode( boolean writeToCell ) {
		lock();

		try {

			if ( mMode == MODE_SELECTING_CELL_REFERENCE ) {
				// The model writes or discards the reference before the mode change is broadcast
				// to listeners.
				mModel.exitCellReferenceMode( writeToCell );
				setMode( mPreviousMode );
				mPreviousMode = MODE_NO_DOCUMENT;
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Go to the first cell in the sheet.
	 * @param doSelect adjust the selection if <code>true</code>
	 */
	public void gotoHome( boolean doSelect ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.gotoHome( doSelect );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Go to the indicated cell in the sheet.
	 * @param row the target cell's row index
	 * @param col the target cell's column index
	 * @param doSelect adjust the selection if <code>true</code>
	 */
	public void gotoCell( int row,
						  		int col,
						  		boolean doSelect ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.gotoCell( row, col, doSelect );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Go to the last cell in the sheet.
	 * @param doSelect adjust the selection if <code>true</code>
	 */
	public void gotoEnd( boolean doSelect ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING ||
				 mMode == MODE_SELECTING_CELL_REFERENCE )
				mView.gotoEnd( doSelect );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Determine whether the document can be undone.
	 * @return <code>true</code> if the document can be undone; <code>false</code> otherwise.
	 */
	public synchronized boolean canUndo() {
		boolean rval = false;
		// Holds this object's monitor in addition to mMutex. canRedo, getUINumberFormat and
		// getUICellFormat do the same.
		lock();

		try {

			rval = mModel.canUndo();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Determine whether the document can be redone.
	 * @return <code>true</code> if the document can be redone; <code>false</code> otherwise.
	 */
	public synchronized boolean canRedo() {
		boolean rval = false;
		lock();

		try {

			rval = mModel.canRedo();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Commit the contents of the cell entry field to the active cell.
	 */
	public boolean commitCellEntryField() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				// rval stays false when not editing or when the worksheet refuses the action.
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_CELL ) )
					rval = mModel.commitCellEntryField();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_LOCKED_CELL );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Cancel the current cell editing operation.
	 */
	public void cancelCellEntryField() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.cancelCellEntryField();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Tests if the clipboard is empty.
	 * @return true if the clipboard is empty, otherwise false.
	 */
	public boolean isClipboardEmpty() {
		// Reports an empty clipboard while no document is shown in MODE_VIEWING or MODE_EDITING.
		boolean rval = true;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.isClipboardEmpty();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Cuts the selection.
	 * This copies the cell contents and then clears the selected cells.
	 */
	public boolean cut() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_SELECTION ) ) {

					// True means only that the model's cut ran without throwing.
					mModel.cut();
					rval = true;
				} else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_LOCKED_CELL );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Copies the selection.
	 */
	public void copy() {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.copy();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Pastes the cell contents in the clipboard starting at the current selection.
	 */
	public void paste() {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_PASTE ) )
					mModel.paste();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_LOCKED_CELL );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Clears the contents of the selected cells.
	 */
	public void clear() {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_SELECTION ) )
					mModel.clear();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_LOCKED_CELL );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Sorts the current selection.
	 */
	public void sort( UISortInfo sortInfo ) {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {
				// isSelectionSortable takes no lock, so this call does not acquire mMutex a second
				// time. It also repeats the MODE_EDITING check.
				if ( isSelectionSortable() ) {

					mModel.sort( sortInfo );
				} else
		
					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Tests if the current selection is sortable.
	 *
	 * @return true if the selection is sortable, otherwise false.
	 */
	public boolean isSelectionSortable() {
		// Takes no lock. The mode must be MODE_EDITING and both worksheet allowances must pass.
		if ( ( mMode == MODE_EDITING ) &&
			 mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_SELECTION ) &&
			 mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_SORT ) )
			return true;

		return false;
	}


	/**
	 * Returns the top row headers of the current selection.
	 *
	 * @param sortInfo the object containing the header values
	 */
	public void getSelectionHeaderValues( UISortInfo sortInfo ) {
		lock();
		try {

			if ( mMode == MODE_EDITING ) {
				mModel.getSelectionHeaderValues( sortInfo );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	
	/**
	 * Attaches a comment to the active cell.
	 * @param comment the comment contents
	 * @param authorName the identity of the comment's author
	 */
	public void insertComment( String comment,
							   String authorName) {
		lock();

		try {

			// Comments may be inserted while only viewing, but deleting them requires
			// MODE_EDITING.
			if ( mMode == MODE_EDITING || mMode == MODE_VIEWING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_OBJECTS ) )
					mModel.insertComment( comment, authorName );
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Deletes any comments that might be attached to cells in the selection.
	 */
	public void deleteComments() {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {
				
				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_EDIT_OBJECTS ) )
					mModel.deleteComments();
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Inserts the new autofunction into the cell edit box.
	 * @param index the index of the function to insert
	 */
	public String insertAutoFunction( int index ) {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Integer.MIN_VALUE ) )
					rval = mModel.insertAutoFunction( index );
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns the function string for the autofunction at <code>index</code>
	 * @param index the index of the function to query
	 */
	public String getActiveAutoFunctionString( int index ) {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_EDITING )
				rval = mModel.getActiveAutoFunctionString( index );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Retrieves the number format information from the active cell for display
	 * and modification by the user interface.
	 * @param numberFormat the UINumberFormat object into which the format is loaded
	 */
	synchronized void getUINumberFormat( UINumberFormat numberFormat ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.getUINumberFormat( numberFormat );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Sets the active cell's format to the ID specified.  Additional values
	 * that are required to define the format are provided by the UINumberFormat
	 * object.
	 * @param numberFormat a UINumberFormat object containing the ID and supplemental attributes defining a format
	 */
	void setUINumberFormat( UINumberFormat numberFormat ) {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_CELLS ) )
					mModel.setUINumberFormat( numberFormat );
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	
	/**
	 * Retrieves the cell information from the active cell for display
	 * and modification by the user interface.
	 * @param uiCellFormat the UICellFormat object into which the format is loaded
	*/
	public synchronized void getUICellFormat( UICellFormat uiCellFormat ) {
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.getUICellFormat( uiCellFormat );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Applies the cell format information to the active cell.
	 * @param uiCellFormat a UICellFormat object containing the format to apply
	 */
	public void setUICellFormat( UICellFormat uiCellFormat ) {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( mModel.isWorksheetActionAllowed( Sheet.PROT_FLAG_FORMAT_CELLS ) )
					mModel.setUICellFormat( uiCellFormat );
				else

					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKSHEET_ACTION );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}

	
	/**
	 * Retrieves the sheet information from the active sheet for display
	 * and modification by the user interface.
	 * @param uiSheetFormat the UISheetFormat object into which the format is loaded
	 */
	void getActiveSheetFormat( UISheetFormat uiSheetFormat ) {
		lock();

		try {

			// The model's active index is read directly rather than through getActiveSheetIndex,
			// which would take the lock again.
			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				mModel.getSheetFormat( mModel.getActiveSheetIndex(), uiSheetFormat );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Sets sheets information to the active sheet's format.  
	 * @param uiSheetFormat the UISheetFormat object to apply
	 */
	void setActiveSheetFormat( UISheetFormat uiSheetFormat ) {
		lock();

		try {

			// If the workbook forbids renaming, the format is still applied as long as the name
			// equals the current one. getSheetName and getActiveSheetIndex each acquire the lock
			// again while it is held.
			if ( mMode == MODE_EDITING ) {

				// Renaming the sheet is refused when the workbook does not
				// allow it
				if ( !mModel.isWorkbookActionAllowed( SheetToGoFile.WORKBOOK_PROT_FLAG_RENAME_SHEET ) &&
					 !uiSheetFormat.getSheetName().equals( getSheetName( getActiveSheetIndex() ) ) )
						mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKBOOK_ACTION );
				else

					mModel.setActiveSheetFormat( uiSheetFormat );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Verifies that the sheet name <code>name</code> is valid.
	 *
	 * @return the validity code reported by the model; 0 if no document is
	 * 	being shown
	 */
	public int checkSheetNameValidity( String sheetNameText,
									   int sheetIndex ) {
		int rval = 0;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.checkSheetNameValidity( sheetNameText, sheetIndex );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Inserts a new sheet with <code>name</code> at <code>index</code>.
	 *
	 * @param name the name of the sheet to insert
	 * @param index the index in the sheet collection at which to insert the sheet
	 */
	public void insertSheet( 	String name,
								int index ) {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( !mModel.isWorkbookActionAllowed( SheetToGoFile.WORKBOOK_PROT_FLAG_INSERT_SHEET ) )
					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKBOOK_ACTION );
				else

					mModel.insertSheet( name, index );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Deletes the sheet at the <code>index</code> specified.
	 * @param index the index of the sheet to delete
	 */
	public void deleteSheet( int index ) {
		lock();

		try {

			if ( mMode == MODE_EDITING ) {

				if ( !mModel.isWorkbookActionAllowed( SheetToGoFile.WORKBOOK_PROT_FLAG_DELETE_SHEET ) )
					mResourceManager.displayMessageLater( ResourceManager.MESSAGE_PROTECTED_WORKBOOK_ACTION );
				else

					mModel.deleteSheet( index );
			}
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Accessor for the upper bound of the sheet selection.
	 */
	public int getSelectionTop() {
		int rval = 0;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mView.getSelectionTop();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Return the string at the beginning of the current selection, or <code>null</code> if there is no string at the start of the selection.
	 */
	public String	getDefaultFindString() {
		String rval = null;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.getDefaultFindString();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Returns <code>true</code> if a Find operation has been initiated and not concluded -- that is, it has been started, and has not completed successfully or been cancelled.
	 */
	public	boolean	findStarted() {
		boolean rval = false;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.findStarted();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Start a new Find operation, or continue a prior Find operation.
	 */
	public	int 	find( 	String findString,
							int matchFlags,
							ProgressCallback progressCallback ) {
		// 1 is returned unchanged when the mode does not allow finding.
		int rval = 1;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.find( findString, matchFlags, progressCallback );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Finds the next match of the current Find operation.
	 */
	public	int 	findNext( ProgressCallback progressCallback ) {
		// 1 is returned unchanged when the mode does not allow finding.
		int rval = 1;
		lock();

		try {

			if ( mMode == MODE_VIEWING ||
				 mMode == MODE_EDITING )
				rval = mModel.findNext( progressCallback );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Replace the currently found text, if found text is present in the current selection.  Then find the next match for the replace operation.
	 */
	public	int 	replace( 	String findString,
							 	String replaceString,
							 	int matchFlags,
							 	ProgressCallback progressCallback ) {
		// Replacing requires MODE_EDITING; otherwise 1 is returned unchanged.
		int rval = 1;
		lock();

		try {

			if ( mMode == MODE_EDITING )
				rval = mModel.replace( findString, replaceString, matchFlags, progressCallback );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Replace <em>all</em> occurrences of the text specified in <code>findString</code> with the text specified in <code>replaceString</code>.
	 */
	public	int 	replaceAll( 	String findString,
							 	String replaceString,
							 	int matchFlags,
							 	ProgressCallback progressCallback ) {
		// 0 is returned when not in MODE_EDITING.
		int rval = 0;
		lock();

		try {

			if ( mMode == MODE_EDITING )
				rval = mModel.replaceAll( findString, replaceString, matchFlags, progressCallback );
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();

		return rval;
	}


	/**
	 * Undoes the last undoable event.
	 */
	public void undo() {
		lock();

		try {

			// Undo and redo run only in MODE_EDITING, even though canUndo and canRedo answer in
			// any mode.
			if ( mMode == MODE_EDITING )
				mModel.undo();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Redoes the next redoable event.
	 */
	public void redo() {
		lock();

		try {

			if ( mMode == MODE_EDITING )
				mModel.redo();
		} catch ( Throwable t ) {

			unlock();

			throw new SheetToGoException( t );
		}

		unlock();
	}


	/**
	 * Returns <code>true</code> if the action manager is locked; otherwise,
	 * returns <code>false</code>.
	 */
	public boolean isLocked() {
		// Reports the state at the moment of the call; another thread can take or release the lock
		// right afterwards.
		return mMutex.locked();
	}


	/**
	 * Attempts to acquire a lock on the mutex associated with this object. This 
	 * method is simply a wrapper around the API of the <i>Mutex</i> object 
	 * used.
	 *
	 * @exception SheetToGoException caused by a thread interrupt() call.
	 */
	public void lock() {
		// If an interrupt arrives while waiting, the lock is left unheld and the caller gets a
		// SheetToGoException. Callers must not unlock after lock() throws.
		try {
			
			mMutex.acquire();
		} catch ( InterruptedException e ) {

			throw new SheetToGoException( e );
		}
	}


	/**
	 * Releases the lock on the mutex associated with this object. This method is 
	 * simply a wrapper around the API of the <i>Mutex</i> object used.
	 */
	public void unlock() {
		mMutex.release();
	}


	/**
	 * Attempts to acquire a lock on the mutex associated with this object. This 
	 * method uses the timed form of the attempt() mutex function, where the 
	 * caller can specify the maximum number of milliseconds to retry the mutex 
	 * acquisition.  
	 *
	 * @param msec the number of milliseconds to retry the mutex acquisition
	 * @return true if the lock was acquired, false otherwise
	 */
	public boolean attempt( long msec ) {
		boolean rval = false;

		try {

			// An interrupted timed attempt reports false. The caller holds the lock, and must
			// later unlock, only when true is returned.
			rval = mMutex.attempt( msec );
		} catch ( InterruptedException e ) { }

		return rval;
	}


	/**
	 * File snapshots are not supported; does nothing.
	 */
	public void createFileSnapshot()
	{	
	}
	

	
	/**
	 * File snapshots are not supported; does nothing.
	 */
	public void compareFileSnapshot()
	{
	}
	
	
// ---------------DEBUG API (STUBS)---------------
	
	
	/**
	 * Debug stub; always returns <code>false</code>.
	 */
	boolean dbgIsGeneratingCalcChain() {
		return false;
	}


	/**
	 * Debug stub; always returns <code>false</code>.
	 */
	boolean dbgIsRecalculating() {
		return false;
	}


	/**
	 * Debug stub; does nothing.
	 */
	void dbgForceGremlinRecalc() {
	}


	/**
	 * Debug stub; always returns <code>null</code>.
	 */
	CellIterator dbgGetCellIterator(	int sheetIndex,
										int rowIndex,
										int colIndex ){
		return null;
	}


	/** 
	 * Debug stub; always returns <code>null</code>.
	 */
	String dbgGetOpenDocumentPath() {
		return null;
	}


	/**
	 * Debug stub; does nothing.
	 */
	void dbgSetSelection(	int sheetIndex,
							CellRange selection,
							int changeSource) {
	}


	/**
	 * Debug stub; always returns 0.
	 */
	int dbgGetColumnWidth(	int sheetIndex,
							int columnIndex) {
		return 0;
	}


	/**
	 * Debug stub; always returns 0.
	 */
	int dbgGetRowHeight(	int sheetIndex,
							int rowIndex) {
		return 0;
	}


	/**
	 * Debug stub; always returns 0.
	 */
	int dbgGetLastDataRow(	int sheetIndex) {
		return 0;
	}


	/**
	 * Debug stub; always returns 0.
	 */
	int dbgGetLastDataColumn(	int sheetIndex) {
		return 0;
	}


	/**
	 * Debug stub; always returns <code>false</code>.
	 */
	boolean dbgGetCell(	int sheetIndex,
						int rowIndex,
						int columnIndex,
						boolean lookupNonExistentCellFormat,
						Cell cell) {
		return false;
	}


	/**
	 * Debug stub; does nothing.
	 */
	void dbgCreateFileSnapshot(String snapshotId) {
	}

	/**
	 * Debug stub; does nothing.
	 */
	void dbgDetermineUndoRedoFailurePoint(Throwable throwable) {
	}
	
	
	/**
	 * Debug stub; does nothing.
	 */
	void dbgRemoveUndoneChangesFromLog() {
	}

	
	/**
	 * Debug stub; does nothing.
	 */
	void dbgCompareFileSnapshot( String snapshotId,
								 boolean isUndoRedo ) {
	}


	/**
	 * Debug stub; does nothing.
	 */
	void dbgReopenFileUsingRecovery() {
	}	

	/****
	 * Instance Variables
	 ****/



	// Listener manager
	private ListenerManager mListenerManager;

	// Resource manager
	private ResourceManager mResourceManager;

	// Mutex used for thread synchronization
	private Mutex	mMutex =  new Mutex();

	// SheetToGo view
	private SheetToGoView mView;

	// View's width and height extents, which represent the offscreen bitmap's
	// usable area
	private int mViewExtentWidth;
	private int mViewExtentHeight;

	// Mode of the action manager (open, viewing, editing, etc)
	private int mMode = MODE_NO_DOCUMENT;
	/**
	 * Holds the mode to restore after saving, size adjustment or cell reference selection. Only
	 * one of these can be pending, because each starts from MODE_VIEWING or MODE_EDITING and
	 * leaves that mode. MODE_NO_DOCUMENT means nothing is pending.
	 */
	private int mPreviousMode = MODE_NO_DOCUMENT;

	// Model status callback (an object that handles callbacks from the
	// model with respect to loading and saving progress)
	private ModelStatusCallback mModelStatusCallback;

	// SheetToGo model
	private SheetToGoModel  mModel;

	// Flag indicating whether the document being visualized was newly
	// created and has not been saved yet
	private boolean mIsNewDocument;

// ---------------CONSTANTS: MODE VALUES---------------

	// No document
 	private static final int MODE_NO_DOCUMENT = 0;

	// Opening a document
	private static final int MODE_OPENING = 1;

	// Viewing a document
 	private static final int MODE_VIEWING = 3;

	// Editing a document
	private static final int MODE_EDITING = 4;

	// Saving a document
	private static final int MODE_SAVING = 5;

	// Adjusting the active row height
	public static final int MODE_ADJUSTING_ROW_HEIGHT = 100;

	// Adjusting the active column width
	public static final int MODE_ADJUSTING_COLUMN_WIDTH = 101;

	// Selecting a cell reference
	public static final int MODE_SELECTING_CELL_REFERENCE = 102;
}
