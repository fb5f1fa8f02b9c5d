package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.Arrays;

public final class WordToGoView implements Listener {
	private static final int VERT_SCROLLBAR_WIDTH = 5;
	private static final int HORZ_SCROLLBAR_HEIGHT = 5;
	private static final int SELECTION_MODE_CHAR = 1;
	private static final int SELECTION_MODE_WORD = 2;
	private static final int SELECTION_MODE_PARA = 3;
	private static final int MIN_TABLE_PIXEL_PRESENCE = 30;
	private static final int MIN_THUMB_SIZE = 10;
	private static final boolean SLOW_VERIFY_INTEGRITY = false;

	public static final int JUMP_TO_TOP = 0;
	public static final int JUMP_TO_BOTTOM = 1;
	static final int JUMP_UP = 2;
	static final int JUMP_DOWN = 3;
	public static final int SCROLL_UP = 4;
	public static final int SCROLL_DOWN = 5;
	public static final int SCROLL_RIGHT = 6;
	public static final int SCROLL_LEFT = 7;
	public static final int MOVE_UP = 8;
	public static final int MOVE_DOWN = 9;
	public static final int MOVE_LEFT = 10;
	public static final int MOVE_RIGHT = 11;
	public static final int MOVE_HOME = 12;
	public static final int MOVE_END = 13;

	public static final int SHIFT_MOVE = 1;
	public static final int CONTROL_MOVE = 2;

	/**
	 * Touch flag indicating that only the cursor should be moved (no
	 * selection will take place).
	 */
	public static final int TOUCH_FLAG_CURSOR_MOVE_ONLY = 1;

	/**
	 * Touch flag indicating that the selection should not be shown for this
	 * touch.
	 */
	public static final int TOUCH_FLAG_NO_SHOW_SELECTION = 2;

	/**
	 * Touch flag indicating that tapped characters should not be launched.
	 */
	public static final int TOUCH_FLAG_NO_LAUNCH_TAP_CHARS = 4;

	private static final int ATTEMPT_TO_USE_CURRENT = 0x4;

	// window types
	public static final int COMMENTS_WINDOW = 0;
	public static final int FOOTNOTES_WINDOW = 1;
	public static final int ENDNOTES_WINDOW = 2;

	// our data provider
	private DataProvider mDataProvider;

	// who makes selection changes
	private SelectionChanger mSelectionChanger;

	// our local line manager
	private LineManager mLineManager = new LineManager();

	// field information
	private FieldInfo mFieldInfo = new FieldInfo();

	// current selection
	private DataRange mCurrentSelection = new DataRange();
	private DataRange mCurrentNormSelection = new DataRange();

	// table level of current selection
	private int mSelectionTableLevel = -1;

	private XYRect mSelectionRects[] = { new XYRect(), new XYRect(),
			new XYRect() };

	// indicates if we are in cell mode
	private boolean mInCellMode = false;

	// current zoom level
	private int mZoomLevel = 1000;

	// indicates whether we should display tables compactly
	private boolean mCompressTables = false;

	// the app's object pool
	private WordToGoObjectPool mObjectPool = null;

	// resource manager
	private ResourceManager mResourceManager;

	// the offscreen canvas
	private CanvasManager mCanvasManager;

	// canvas used for doing pagination
	private CanvasManager mPaginationCanvasManager;

	// system for rendering to the offscreen canvas
	private RenderEngine mRenderEngine;

	// flag indicating whether to do smooth scrolling
	// default is yes
	private boolean mSmoothScroll = true;

	// flag indicating whether a touch down is being tracked
	private boolean mGotTouchDown = false;

	// flag indicating whether we're in char, word or para dragging mode
	private int mDragSelectMode = SELECTION_MODE_CHAR;

	// last screen coordinates of touch down
	private int mLastDownX = -1;
	private int mLastDownY = -1;
	// last tracked pixel location of touch
	private int mLastTouchX = -1;
	private int mLastTouchY = -1;

	// selection before the touch selection started
	private SelectionInfo mInitialTouchSelection = new SelectionInfo();

	// current touch selection
	private SelectionInfo mCurrentTouchSelection = new SelectionInfo();

	// starting pixel, width, height and type of each view block
	private IntVector mViewBlockStarts = new IntVector();
	private IntVector mViewBlockWidths = new IntVector();
	private IntVector mViewBlockHeights = new IntVector();
	private IntVector mViewBlockTypes = new IntVector();

	// for caching the most recently queried block
	private int mCachedViewBlockPixel = 0;
	private int mCachedViewBlockChar = 0;
	private int mCachedViewBlockIndex = 0;

	// for finding paragraph bounds
	private ParaBounds mParaBounds = new ParaBounds();
	private LineInfo mLineInfo = new LineInfo();
	private LineInfo mNewLineInfo = new LineInfo();

	// the currently visible para range
	private DataRange mVisiblePara = new DataRange();

	// row range and format
	private DataRange mRowRange = new DataRange();
	private RowFormat mRowFormat = new RowFormat();

	private XYRect mDummyDrawRect = new XYRect();

	private RenderParams mRenderParams = new RenderParams();

	private int mWrapUpdateShift = 0;
	private boolean mHitChangedPart = false;

	private ParaBounds mDPParaBounds = new ParaBounds();
	private DataRange mDPDataRange = new DataRange();
	private LineInfo mDPLineInfo = new LineInfo();

	private LineInfo mGetTextSelectionLineInfo = new LineInfo();
	private DataRange mGetTextSelectionTempSelection = new DataRange();
	private DataRange mGetTextSelectionTempSelectionNorm = new DataRange();

	// for getCurrentRevision
	private Revision mCurrRevision = new Revision();
	// ...and location
	private XYRect mCurrRevisionLocation = new XYRect();
	private boolean mCurrRevisionValid;

	// window management
	private int mActiveWindowIdx = -1;
	private int mFocusWindowIdx = -1;
	private ViewWindow mActiveWindow = null;
	private ViewWindow mWindows[] = new ViewWindow[2];

	// scrolling state
	private XYRect mVertScrollbar = null;
	private XYRect mHorzScrollbar = null;
	private int mScrollYPos = 0;
	private int mScrollXPos = 0;
	private int mCursorXPos = -1;
	private int mCursorYPos = -1;
	private int mScrollableWidth = 0;

	// pagination thread state
	private PaginationThread mPaginationThread;
	private ListenerManager mListenerManager;

	// dimensions of the offscreen bitmap
	private int mOffscreenHeight;
	private int mOffscreenWidth;

	private static final class SelectionInfo {
		/** The tapped character. */
		public int tapChar;
		/** The table level of the selection. */
		public int tableLevel;
		/** The data offset of the end of the selection. */
		public int endOffset;
		/** The data offset of the start of the selection. */
		public int startOffset;
		/** Indicates that the cursor is after the last character of the line. */
		public boolean isCursorAtLineEnd;

		/**
		 * -1 marks each offset and level as unset.
		 */
		void reset() {
			tapChar = -1;
			tableLevel = -1;
			endOffset = -1;
			startOffset = -1;
			isCursorAtLineEnd = false;
		}
	};

	private static class ViewWindow {
		public int domain = 0;
		public String title = null;

		// point to the screen
		public XYRect titleBar = new XYRect(); // location of window's title
		// bar
		public XYRect location = new XYRect(); // location of window
		public int startOffset = -1; // current starting character offset
		public int endOffset = -1; // current ending character offset

		public XYRect vertScrollbar = new XYRect();
		public XYRect horzScrollbar = new XYRect();
		public int scrollableWidth = 0;
		public int scrollYPos = 0;
		public int scrollXPos = 0;
		public int cursorXPos = -1;
		public int cursorYPos = -1;
		public int startPixel = 0;
		public int numPixels = 0;
		public boolean focus = false;

		/**
		 * A hit on either scrollbar counts as inside the window, so scrollbar touches go to that
		 * window.
		 */
		public boolean contains(int x, int y) {
			return location.contains(x, y) || vertScrollbar.contains(x, y)
					|| horzScrollbar.contains(x, y);
		}
	}

	public static class WordToGoViewParameters {
		public DataProvider dataProvider;
		public WordToGoObjectPool objectPool;
		public ListenerManager listenerManager;
		public ResourceManager resourceManager;
		public SelectionChanger selectionChanger;
		public boolean compressTables = false; // remove extra space from tables
		public int zoomLevel = 1000; // current zoom
		public CanvasManager offscreenCanvas = null; // offscreen canvas
		public CanvasManager paginationCanvas = null; // pagination canvas
		/** Initial track change options passed to the render engine. */
		public TrackChangeOptions trackChangeOptions = null;
	}

	/**
	 * The render engine draws into the offscreen canvas. trackChangeOptions may still be null
	 * here; updateAfterOpen sets the options again from the data provider.
	 */
	public WordToGoView(WordToGoViewParameters viewParams) {
		mDataProvider = viewParams.dataProvider;
		mSelectionChanger = viewParams.selectionChanger;
		mObjectPool = viewParams.objectPool;
		mListenerManager = viewParams.listenerManager;
		mResourceManager = viewParams.resourceManager;

		mZoomLevel = viewParams.zoomLevel;
		mCompressTables = viewParams.compressTables;

		mCanvasManager = viewParams.offscreenCanvas;
		mPaginationCanvasManager = viewParams.paginationCanvas;

		mRenderEngine = new RenderEngine(mResourceManager, mCanvasManager);
		mRenderEngine.setTableCompress(mCompressTables);

		mRenderEngine.setTrackChangeOptions(viewParams.trackChangeOptions);
	}

	@Override
	public synchronized void handleMessage(int msg, Message info) {
		switch (msg) {
		case WordToGoListenerDefines.SHOW_SELECTION_MESSAGE:
			showSelection((ShowSelectionMessage) info);
			// Revision info is not refreshed while a touch is being tracked, so it is not
			// recomputed for every drag step.
			if (!mGotTouchDown) {
				updateRevisionInfo();
			}
			break;

		case WordToGoListenerDefines.SELECTION_CHANGE_MESSAGE:
			updateAfterSelectionChange((SelectionChangeMessage) info);
			// Selection changes from source 3 leave the revision info as it is.
			if (((SelectionChangeMessage) info).changeSource != 3) {
				updateRevisionInfo();
			}
			break;

		case WordToGoListenerDefines.DATA_CHANGE_MESSAGE:
			updateAfterDataChange((DataChangeMessage) info);
			// Any data change makes the cached revision stale until the next selection update.
			invalidateCurrentRevision();
			break;
		case WordToGoListenerDefines.PAGINATION_UPDATE_MESSAGE:
			// Only the main window's pixel count is refreshed here; a sub-window keeps its own
			// numPixels.
			mWindows[0].numPixels = mDataProvider
					.getNumPixels(DataProvider.DOMAIN_MAIN);
			break;
		}
	}

	int getRevisionColor(int authorIndex, int type) {
		return mRenderEngine.getRevisionColor(authorIndex, type);
	}

	boolean showTrackChangeBalloons() {
		return mRenderEngine.showTrackChangeBalloons();
	}

	/**
	 * Returns the revision the active selection lies on, or null if there is
	 * no valid current revision.
	 */
	Revision getCurrentRevision() {
		return mCurrRevisionValid ? mCurrRevision : null;
	}

	XYRect getCurrentRevisionLocation() {
		return mCurrRevisionValid ? mCurrRevisionLocation : null;
	}

	/**
	 * Keeps mCurrRevision and mCurrRevisionLocation in step with the selection. They are valid
	 * only when balloons are shown and the selection has a usable offset. The current revision is
	 * tried first, then the revision at the selection start.
	 */
	private void updateRevisionInfo() {
		if (mRenderEngine.showTrackChangeBalloons()) {
			boolean isValid = true;
			DataRange sel = (DataRange) mObjectPool
					.getInstance(WordToGoObjectPool.DATA_RANGE);
			mDataProvider.getSelection(sel);
			// test for start and end are invalid and for start == end == '\r'
			if (sel.startOffset == -1 || sel.endOffset == -1) {
				isValid = false;
			} else if (sel.startOffset == sel.endOffset) {
				char[] text = new char[1];
				mDataProvider.getText(sel.startOffset, 1, text, 0);
				if (text[0] == '\r') {
					isValid = false;
				}
			}
			if (isValid) {
				mCurrRevisionValid = mDataProvider
						.getCurrentRevision(mCurrRevision);
				if (!mCurrRevisionValid) {
					// The selection can run backwards (start after end), so the lower offset is
					// used as its first character.
					mCurrRevisionValid = mDataProvider.getRevision(
							mCurrRevision,
							Math.min(sel.startOffset, sel.endOffset));
				}
				if (mCurrRevisionValid) {
					getSelectionTopEdge(mCurrRevisionLocation);
				}
			} else {
				mCurrRevisionValid = false;
			}
			// The pooled range must go back to the pool on every path through this method.
			mObjectPool.releaseInstance(sel);
		} else {
			mCurrRevisionValid = false;
		}
	}

	private void invalidateCurrentRevision() {
		mCurrRevisionValid = false;
	}

	/**
	 * Returns true only when the width changed, which is also when a full repagination is started.
	 * A height-only change rebuilds the main window in place and returns false, as does an
	 * unchanged extent.
	 */
	public boolean setExtent(int width, int height) {
		boolean retVal = true;

		synchronized (this) {
			if (width == mCanvasManager.getWidth()
					&& height == mCanvasManager.getHeight()) {
				return false;
			}

			// Same width means line wrapping is unaffected, so only the window layout needs
			// rebuilding.
			if (width == mCanvasManager.getWidth())
				retVal = false;

			mCanvasManager.setExtent(width, height);
			if (retVal == false) {
				// only the height changed, no repagination needed
				for (int i = 0; i < mWindows.length; i++)
					mWindows[i] = null;

				mActiveWindowIdx = -1;
				mFocusWindowIdx = -1;

				// add the main window
				mWindows[0] = createWindow(0, 0, 0, 0,
						mCanvasManager.getWidth(), mCanvasManager.getHeight());

				setActiveWindow(0);
				setFocusWindow(0);

				sendShowSelectionMessage(ShowSelectionMessage.TYPE_NO_SHOW_SELECTION);
			} else {
				// re-pagination

				mPaginationThread.stopThis();
				reset();

				getSelection();
				if (mSelectionTableLevel > 0)
					goToTableLevelZeroBeforePagination();
			}

			draw();
		}

		// Pagination is started after the lock is released, as in setZoom and setTableCompress.
		// Each does its reset and draw under the lock first.
		if (retVal == true) {
			beginFullPagination();
		}

		return retVal;
	}

	/**
	 * Any touch being tracked is dropped when the scroll mode changes.
	 */
	public void setSmoothScroll(boolean smoothScroll) {
		mGotTouchDown = false;
		mSmoothScroll = smoothScroll;
		redraw();
	}

	public boolean setZoom(int newZoom) {
		synchronized (this) {
			if (newZoom == mZoomLevel)
				return false;

			mZoomLevel = newZoom;

			mPaginationThread.stopThis();
			reset();

			getSelection();

			if (mSelectionTableLevel > 0)
				goToTableLevelZeroBeforePagination();

			draw();
		}

		beginFullPagination();

		return true;
	}

	public synchronized int getZoom() {
		return mZoomLevel;
	}

	public boolean setTableCompress(boolean compress) {
		synchronized (this) {
			if (compress == mCompressTables)
				return false;

			mCompressTables = compress;

			mPaginationThread.stopThis();
			reset();

			getSelection();

			if (mSelectionTableLevel > 0)
				goToTableLevelZeroBeforePagination();

			draw();
		}

		beginFullPagination();

		return true;
	}

	/**
	 * Sets the track change options for the render engine.
	 *
	 * @param tco A TrackChangeOptions object with the desired track change options.
	 * @param isPaginationRequired flag indicating if the document must be paginated again.
	 */
	void setTrackChangeOptions(TrackChangeOptions tco, boolean isPaginationRequired) {
		// When no repagination is needed, the options change without taking the view lock or
		// redrawing.
		if (isPaginationRequired) {
			synchronized (this) {
				mRenderEngine.setTrackChangeOptions(tco);
				mPaginationThread.stopThis();
				reset();
				draw();
			}
			beginFullPagination();
		} else {
			mRenderEngine.setTrackChangeOptions(tco);
		}
	}

	/**
	 * Returns the screen y of the selection top, measured in the focus window. The focus window is
	 * made active first, because the scroll offset and window location used below belong to the
	 * active window.
	 */
	public synchronized int getSelectionTop() {
		int yPos;

		setActiveWindow(mFocusWindowIdx);

		getSelection();

		VerticalBlockLocation loc = (VerticalBlockLocation) mObjectPool
				.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
		// The block containing the normalised start gives the pixel origin that getSelectionRects
		// measures from.
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(WordToGoObjectPool.XYPOINT);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(WordToGoObjectPool.RENDER_PARAMS);

		topLeft.x = 0;
		topLeft.y = loc.startPixel;

		initRenderParams(renderParams, loc.startOffset);
		getSelectionRects(renderParams, 0, mCurrentSelection,
				mCurrentNormSelection, topLeft, mSelectionRects);

		yPos = mSelectionRects[2].y - mScrollYPos;

		// A selection scrolled above the window is clamped to the window's top edge.
		yPos = Math.max(yPos, 0);

		// Every pooled instance taken above is released before returning.
		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(topLeft);
		mObjectPool.releaseInstance(loc);

		return mActiveWindow.location.y + yPos;
	}

	public synchronized boolean getSelectionActiveEdge(XYRect rect) {
		setActiveWindow(mFocusWindowIdx);

		getSelection();

		VerticalBlockLocation loc = (VerticalBlockLocation) mObjectPool
				.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(WordToGoObjectPool.XYPOINT);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(WordToGoObjectPool.RENDER_PARAMS);

		topLeft.x = 0;
		topLeft.y = loc.startPixel;

		initRenderParams(renderParams, loc.startOffset);
		getSelectionRects(renderParams, 0, mCurrentSelection,
				mCurrentNormSelection, topLeft, mSelectionRects);

		rect.set(mSelectionRects[1]);

		// Converts from document pixels to screen pixels: subtract the scroll position, then add
		// the window origin.
		rect.y = rect.y - mScrollYPos + mActiveWindow.location.y;
		rect.x = rect.x - mScrollXPos + mActiveWindow.location.x;

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(topLeft);
		mObjectPool.releaseInstance(loc);

		// True when the selection runs forward, that is, start <= end, including a collapsed
		// selection.
		return (mCurrentSelection.startOffset <= mCurrentSelection.endOffset);
	}

	public synchronized boolean getSelectionTopEdge(XYRect rect) {
		setActiveWindow(mFocusWindowIdx);

		getSelection();

		VerticalBlockLocation loc = (VerticalBlockLocation) mObjectPool
				.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(WordToGoObjectPool.XYPOINT);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(WordToGoObjectPool.RENDER_PARAMS);

		topLeft.x = 0;
		topLeft.y = loc.startPixel;

		initRenderParams(renderParams, loc.startOffset);
		getSelectionRects(renderParams, 0, mCurrentSelection,
				mCurrentNormSelection, topLeft, mSelectionRects);

		// Rect 0 is used here; getSelectionActiveEdge uses rect 1 and getSelectionTop uses rect 2.
		rect.set(mSelectionRects[0]);

		rect.y = rect.y - mScrollYPos + mActiveWindow.location.y;
		rect.x = rect.x - mScrollXPos + mActiveWindow.location.x;

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(topLeft);
		mObjectPool.releaseInstance(loc);

		return (mCurrentSelection.startOffset <= mCurrentSelection.endOffset);
	}

	/**
	 * Stops the canvas threads and the pagination thread.
	 */
	public void stopThreads() {
		if (mCanvasManager != null)
			mCanvasManager.stopThreads();
		if (mPaginationCanvasManager != null)
			mPaginationCanvasManager.stopThreads();
		stopPaginationThread();
	}

	public void stopPaginationThread() {
		if (mPaginationThread != null) {
			mPaginationThread.stopThis();

			// Repeats until the thread has really ended. An exception from join(), including an
			// interruption of the caller, is swallowed and the wait is retried.
			while (mPaginationThread.isAlive()) {
				try {
					mPaginationThread.interrupt();
					mPaginationThread.join();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The main window becomes active and focused before the footnote window is closed. The cursor
	 * is then restored at the main window's saved position.
	 */
	public synchronized void closeSubWindow() {
		if (mWindows[FOOTNOTES_WINDOW] != null) {
			// Only the FOOTNOTES_WINDOW slot is checked, whatever domain the window there shows.
			setActiveWindow(0);
			setFocusWindow(0);
			closeWindow(FOOTNOTES_WINDOW);
			dropCursorOnScreenInternal(mActiveWindow.cursorXPos,
					mActiveWindow.cursorYPos);
			draw();
		}
	}

	public synchronized boolean isCommentsWindowOpen() {
		boolean retVal = false;

		for (int i = 0; i < mWindows.length; i++) {
			if (mWindows[i] != null) {
				// Each of these checks looks at every slot.
				if (mWindows[i].domain == DataProvider.DOMAIN_COMMENT) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	public synchronized boolean isEndnotesWindowOpen() {
		boolean retVal = false;

		for (int i = 0; i < mWindows.length; i++) {
			if (mWindows[i] != null) {
				if (mWindows[i].domain == DataProvider.DOMAIN_ENDNOTE) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	public synchronized boolean isFootnotesWindowOpen() {
		boolean retVal = false;

		for (int i = 0; i < mWindows.length; i++) {
			if (mWindows[i] != null) {
				if (mWindows[i].domain == DataProvider.DOMAIN_FOOTNOTE) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	public synchronized boolean isTextboxWindowOpen() {
		boolean retVal = false;

		for (int i = 0; i < mWindows.length; i++) {
			if (mWindows[i] != null) {
				if (mWindows[i].domain == DataProvider.DOMAIN_TEXTBOX) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	public void updateAfterOpen(int offscreenWidth, int offscreenHeight) {
		// set listeners
		mListenerManager.registerListener(WordToGoListenerDefines.PAGINATION_LISTENER,
				this);
		mListenerManager.registerListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, this);
		mListenerManager.registerListener(WordToGoListenerDefines.SELECTION_CHANGE_LISTENER,
				this);
		mListenerManager.registerListener(WordToGoListenerDefines.SHOW_SELECTION_LISTENER,
				this);

		// tell our line manager how big we are
		mLineManager.setNumChars(mDataProvider.getTotalNumChars());

		// build font map
		mRenderEngine.buildFontMap(mDataProvider);

		// make sure the canvas is set to given width and height
		if (offscreenWidth != mCanvasManager.getWidth()
				|| offscreenHeight != mCanvasManager.getHeight()) {
			mCanvasManager.setExtent(offscreenWidth, offscreenHeight);
		}

		/**
		 * Set initial track change options for the render engine:
		 * balloons are shown only when track changes are enabled,
		 * the original text is hidden in both cases.
		 */
		TrackChangeOptions tco = new TrackChangeOptions();
		mRenderEngine.getTrackChangeOptions(tco);
		if (mDataProvider.isTrackChangesEnabled()) {
			tco.mShowBalloons = true;
			tco.mShowOriginal = false;
		} else {
			tco.mShowBalloons = false;
			tco.mShowOriginal = false;
			tco.setInsertionType(0);
			tco.setDeletionType(7);
			tco.setFormattingType(0);
		}
		mRenderEngine.setTrackChangeOptions(tco);
		// reset the view state
		reset();

		// reset() must leave mActiveWindow set, or this line fails.
		mDummyDrawRect.set(mActiveWindow.location);

		// get initial selection information from dataprovider
		getSelection();

		// The selection is moved out of table cells before pagination starts.
		if (mSelectionTableLevel > 0)
			goToTableLevelZeroBeforePagination();

		// fire it up
		draw();

		// launch a new pagination thread
		beginFullPagination();

		return;
	}

	/**
	 * Listeners are removed so the selection messages raised by each moveOutOfCell() step do not
	 * re-enter handleMessage while the view is being rebuilt. The four ids must match those
	 * registered in updateAfterOpen.
	 */
	private void goToTableLevelZeroBeforePagination() {
		// stop listening while moving out of the table cells
		mListenerManager.unregisterListener(
				WordToGoListenerDefines.PAGINATION_LISTENER, this);
		mListenerManager.unregisterListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER,
				this);
		mListenerManager.unregisterListener(
				WordToGoListenerDefines.SELECTION_CHANGE_LISTENER, this);
		mListenerManager.unregisterListener(WordToGoListenerDefines.SHOW_SELECTION_LISTENER,
				this);

		// Ends only once mSelectionTableLevel reaches 0 or below, so each moveOutOfCell() call
		// must lower it, or this loop never exits.
		while (mSelectionTableLevel > 0) {
			moveOutOfCell();
		}

		// register the listeners again
		mListenerManager.registerListener(
				WordToGoListenerDefines.PAGINATION_LISTENER, this);
		mListenerManager.registerListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, this);
		mListenerManager.registerListener(
				WordToGoListenerDefines.SELECTION_CHANGE_LISTENER, this);
		mListenerManager.registerListener(WordToGoListenerDefines.SHOW_SELECTION_LISTENER,
				this);
	}

	public void beginFullPagination() {
		// rerun the pagination thread...
		synchronized (this) {
			// If another thread is still alive running the pagination thread
			// then shut it down before we start a new one
			if ((mPaginationThread != null) && mPaginationThread.isAlive()) {
				// stopThis() is not followed by a join here; the old thread is only told to stop
				// before it is replaced.
				mPaginationThread.stopThis();
			}

			// make a new pagination thread
			mPaginationThread = new PaginationThread(mListenerManager);
			mPaginationThread.setZoom(mZoomLevel);
			mPaginationThread.setTableCompress(mCompressTables);

			// run at a lower priority
			mPaginationThread.setPriority(Thread.MIN_PRIORITY);

			// The new thread gets the current zoom and table-compress settings before it starts,
			// so it paginates with the same values the view just drew with.
			mPaginationThread.paginate();
		}

		// run it
		mPaginationThread.start();
	}

	/**
	 * Returns the first window whose area, title bar excluded, or scrollbars contain the point, or
	 * -1 when none does.
	 */
	private int findWindowByPixel(int x, int y) {
		int retVal = -1;

		for (int i = 0; i < mWindows.length; i++) {
			if (mWindows[i] != null && mWindows[i].contains(x, y)) {
				retVal = i;
				break;
			}
		}

		return retVal;
	}

    /**
     * Converts the passed in cursorOffset to a range, depending on the current
     * drag-select mode
     */
    private void getCurrentMouseRange(int cursorOffset, boolean isExclusiveLineEndOffset, DataRange range) {
        boolean isBackwardsSelection = false;

        // After reset() startOffset is -1, which means there is no anchor and the selection is
        // never treated as backwards.
        if (mInitialTouchSelection.startOffset >= 0)
            if (cursorOffset < mInitialTouchSelection.startOffset)
                isBackwardsSelection = true;

        switch (mDragSelectMode) {
        case SELECTION_MODE_CHAR:
            range.startOffset = cursorOffset;
            range.endOffset = cursorOffset;
            break;
        case SELECTION_MODE_WORD:
            mDataProvider.getVisibleWordBounds(cursorOffset, true, range);
            // At an exclusive line end the offset equals the start of the next line's first word.
            // A forward selection re-queries one offset earlier so the word ending the current
            // line is selected instead.
            if (!isBackwardsSelection && isExclusiveLineEndOffset && cursorOffset == range.startOffset) {
                mDataProvider.getVisibleWordBounds(cursorOffset - 1, true, range);
            }
            break;
        case SELECTION_MODE_PARA:
        default:
            mDataProvider.getVisibleParagraphBounds(cursorOffset, range);
            // This is the same line-end rule as word mode, applied to paragraphs. A forward drag
            // that ends past the last character keeps the paragraph on that line rather than
            // taking the next one.
            if (!isBackwardsSelection && isExclusiveLineEndOffset && cursorOffset == range.startOffset) {
                mDataProvider.getVisibleParagraphBounds(cursorOffset - 1, range);
            }
            break;
        }

        // if we are selecting backwards, swap range.startOffset and
        // range.endOffset, because of how we select ranges
        if (isBackwardsSelection)
            range.invert();

        // Slide both ends to editable offsets: for a forward selection the
        // start slides left and the end right, for a backward one the reverse.
        range.startOffset = slideToEditableOffset(range.startOffset, -1, !isBackwardsSelection);
        range.endOffset = slideToEditableOffset(range.endOffset, -1, isBackwardsSelection);
    }

    /**
     * Pass in the screen x and y coordinates to get a char offset. There is
     * also a 'selecting' bool which will handle the case of tapping at the last
     * char in a line. If you are dragging the cursor to make a selection, it is
     * desirable to treat the tap differently then if you are just tapping with
     * the cursor.
     */
    private void getCharOffsetAtPoint(int x, int y, boolean selecting, SelectionInfo charInfo) {

        // pooled object type ids: 0 data range, 3 para bounds, 8 row format,
        // 9 line info, 10 render params, 11 vertical block location,
        // 14 displayable range
        VerticalBlockLocation blk = (VerticalBlockLocation) mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
        LineInfo line = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
        RenderParams rp = (RenderParams) mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);
        DataRange blkRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange rowRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange cellRange = null;
        ParaBounds paraBds = (ParaBounds) mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
        RowFormat rowFormat = (RowFormat) mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
        DisplayableRange dispRange = (DisplayableRange) mObjectPool.getInstance(WordToGoObjectPool.DISPLAYABLE_RANGE);

        int tblLevel, blkOffset, cellIndex = 0, leftPixel = 0, rightPixel = 0, cy = 0, width = mOffscreenWidth;
        int charOffset = -1;
        int offsetStart = 0;
        boolean endOfLine = false;

        // make absolute
        x = x + mScrollXPos;
        y = y + mScrollYPos;
        // If we are past the bottom of the window then go to the last
        // pixel/char.
        if (y >= mActiveWindow.numPixels) {
            // Integer.MAX_VALUE makes getCharAtPos pick the end of the last line.
            x = Integer.MAX_VALUE;
            y = mActiveWindow.numPixels - 1;
        }

        getVerticalBlockByPixelOffset(y, blk);
        cy = blk.startPixel;
        offsetStart = blkOffset = blk.startOffset;
        tblLevel = 0;

        while (blkOffset < mActiveWindow.endOffset) {
            int blkType = getFullDataRange(blkOffset, tblLevel, cellRange, blkRange);

            // 1 = table, 0 = text
            if (blkType == 1) {
                tblLevel++;

                mDataProvider.getRowInfo(blkOffset, tblLevel, rowRange, rowFormat);

                // The row's height is taken from the paragraph at the row's last offset. The loop
                // below uses it to step from row to row.
                mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBds, null);

                // This skips rows that end above y. It stops on the table's last row, so a y below
                // the table leaves the last row with a height that still ends above y.
                while ((paraBds.height + cy) < y && rowRange.endOffset < blkRange.endOffset) {
                    cy += paraBds.height;
                    mDataProvider.getRowInfo(rowRange.endOffset, tblLevel, rowRange, rowFormat);
                    mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBds, null);
                }

                // if this row is greater then or equal to the yOffset then we
                // need to drill down instead of using line data.
                if ((paraBds.height + cy) >= y) {
                    adjustRowFormat(mRenderEngine, width, tblLevel, rowFormat);

                    cellIndex = -1;
                    for (int cell = 0; cell < rowFormat.cellCount; cell++) {
                        leftPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cell]);
                        rightPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cell + 1]);
                        if (x >= leftPixel && x < rightPixel) {
                            cellIndex = cell;
                            break;
                        }
                    }
                    // cellPositions holds cellCount + 1 boundaries, and cell i spans
                    // [cellPositions[i], cellPositions[i+1]). A point left of the first boundary
                    // clamps to cell 0, and anything else outside clamps to the last cell.
                    if (cellIndex < 0) {
                        if (x < mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[0])) {
                            cellIndex = 0;
                        } else {
                            cellIndex = rowFormat.cellCount - 1;
                        }
                        leftPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIndex]);
                        rightPixel = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIndex + 1]);
                    }
                    // cellRange is taken from the pool only once a table row is hit. It is
                    // released only when it was taken.
                    if (cellRange == null)
                        cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

                    mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tblLevel, cellIndex, cellRange);

                    // Increase the points by the padding amount. This
                    // increase in points will mean that selections are better
                    // and have a slight padding and won't just be one char
                    // wide. WE MUST ALSO reduce the width so that we have
                    // padding on the right side as well.
                    x -= leftPixel + 2;
                    // With cell pixels 100..300 and x at 150, x becomes 48 and the width becomes
                    // 196.
                    width = rightPixel - leftPixel - 4;

                    offsetStart = cellRange.startOffset;

                    // This re-enters the loop at the cell's first offset with tblLevel raised and
                    // x and width now relative to the cell. A nested table inside the cell
                    // descends one more level. cy stays at the row's top pixel.
                    blkOffset = offsetStart;
                    continue;
                }
                // if we got here, then no line was found in the specified
                // range.
                else {
                    // so move down where we were
                    cy += paraBds.height;
                    blkOffset = blkRange.endOffset;

                    // move back up to the level we came from
                    tblLevel--;
                    continue;
                }
            } else if (blkType == 0) {
                int lineIdx;

                // Get the line we're on.
                lineIdx = mLineManager.getLineInfo(blkOffset, line);

                while ((line.height + cy) < y && line.startOffset < blkRange.endOffset) {
                    cy += line.height;
                    mLineManager.getLineInfoByIdx(++lineIdx, line);
                }

                // need to check in case we reached the end of range
                if (line.startOffset < blkRange.endOffset) {
                    offsetStart = line.startOffset;

                    initRenderParams(rp, offsetStart);
                    rp.lineWidth = width;
                    rp.endOffset = line.endOffset;
                    charOffset = mRenderEngine.getCharAtPos(rp, (selecting
                                    && line.endOffset != mActiveWindow.endOffset) , x);
                    // Set this boolean flag to true if 'charOffset' is
                    // the end of the current line.
                    endOfLine = (charOffset == line.endOffset ? true : false);
                    break; // out of while loop.
                } else {
                    blkOffset = blkRange.endOffset;
                    // If the cell's lines run out before reaching y and the block ends at the cell
                    // end, the last offset inside the cell is used. This keeps the cursor from
                    // landing in the next cell.
                    if (cellRange != null && cellRange.endOffset == blkOffset) {
                        // Inside the last cell.
                        charOffset = cellRange.endOffset - 1;
                        break;
                    }
                }
            }
        } // end while loop

        charInfo.endOffset = charOffset;
        charInfo.startOffset = charOffset;
        charInfo.tableLevel = tblLevel;
        charInfo.isCursorAtLineEnd = endOfLine;

        charInfo.tapChar = mRenderEngine.getTapChar(mDataProvider, charOffset);

        if (charInfo.tapChar == 0) {
            mDataProvider.getDisplayableRange(charOffset, dispRange);
            // flag 2: the range contains fields
            if ((dispRange.flags & 2) != 0) {
                FieldInfo finfo = new FieldInfo();
                mDataProvider.getFieldInformation(charOffset, finfo);
                charInfo.tapChar = getSelectedTapChar(finfo.getFieldStartOffset(), finfo.getFieldEndOffset(), null);
                charInfo.startOffset = finfo.getFieldStartOffset();
                charInfo.endOffset = finfo.getFieldEndOffset();
            }
        }

        // Every pooled instance taken above is returned here. Any new exit path from this method
        // must release them as well.
        mObjectPool.releaseInstance(blk);
        mObjectPool.releaseInstance(line);
        mObjectPool.releaseInstance(rp);
        mObjectPool.releaseInstance(blkRange);
        mObjectPool.releaseInstance(rowRange);
        mObjectPool.releaseInstance(paraBds);
        mObjectPool.releaseInstance(rowFormat);
        mObjectPool.releaseInstance(dispRange);
        if (cellRange != null)
            mObjectPool.releaseInstance(cellRange);
    }

    public boolean touchDown(int x, int y, int downCount, int touchMode) {
        int idx = findWindowByPixel(x, y);

        // The touch is not recorded, so touchMove and touchUp ignore the rest of the gesture.
        if (idx < 0)
            return false;

        if (idx != mFocusWindowIdx)
            setFocusWindow(idx);

        setActiveWindow(idx);

        // The hit test uses window-relative coordinates.
        getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, false, mInitialTouchSelection);

        mGotTouchDown = true;
        mLastDownX = x;
        mLastDownY = y;
        mLastTouchX = x;
        mLastTouchY = y;

        // In smooth-scroll mode a touch down only records the point, and drags scroll. A selection
        // is started only when smooth scrolling is off.
        if (!mSmoothScroll) {
            DataRange range = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
            switch (downCount) {
            case 1:
                mDragSelectMode = SELECTION_MODE_CHAR;
                break;
            case 2:
                mDragSelectMode = SELECTION_MODE_WORD;
                break;
            default:
                mDragSelectMode = SELECTION_MODE_PARA;
                break;
            }

            getCurrentMouseRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.isCursorAtLineEnd, range);
            mSelectionChanger.setSelection(range.startOffset, range.endOffset, 3);
            mObjectPool.releaseInstance(range);
        }

        invalidateCurrentRevision();
        return true;
    }

    private boolean shouldDragScroll(int x, int y) {
        // The edges X2() and Y2() count as inside the window.
        if ((x < mActiveWindow.location.x || x > mActiveWindow.location.X2()) || (y < mActiveWindow.location.y || y > mActiveWindow.location.Y2()))
            return true;
        else
            return false;
    }

    private void dragScroll(int x, int y) {
        int offset;
        int dx = 0, dy = 0, tmp;
        // Horizontal scroll:
        if (x < mActiveWindow.location.x)
            dx = x - mActiveWindow.location.x;
        else if (x > mActiveWindow.location.X2())
            dx = x - mActiveWindow.location.X2();

        // Vertical scroll:
        if (y < mActiveWindow.location.y)
            dy = y - mActiveWindow.location.y;
        else if (y > mActiveWindow.location.Y2())
            dy = y - mActiveWindow.location.Y2();

        if (dx != 0)
            scroll(false, dx);

        if (dy != 0) {
            LineInfo line = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
            VerticalBlockLocation vbloc = (VerticalBlockLocation) mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

            scroll(true, dy);

            // After scrolling we adjust by the line at the leading edge of the
            // active window, so that it is not clipped.
            if (dy < 0)
                offset = mScrollYPos;
            else
                offset = mScrollYPos + mActiveWindow.location.height;

            // The leading edge is clamped to the window's last content pixel, so the block lookup
            // never goes past the end.
            offset = Math.min(offset, mActiveWindow.numPixels - 1);
            getVerticalBlockByPixelOffset(offset, vbloc);
            if (vbloc.type != DataProvider.DATA_TYPE_TABLE) {
                int lIdx, lOff;

                tmp = vbloc.startPixel;
                lOff = vbloc.startOffset;
                lIdx = mLineManager.getLineInfo(lOff, line);
                // This advances to the line whose pixel span contains the leading edge offset.
                while (tmp + line.height < offset) {
                    tmp += line.height;
                    lIdx += 1;
                    mLineManager.getLineInfoByIdx(lIdx, line);
                }

                if (tmp > offset || tmp + line.height <= offset) {
                    // this shouldn't happen! The line found doesn't contain
                    // the offset, so leave the position as it is.
                } else {
                    // Scrolling up, the leading line's top is aligned to the window top. With the
                    // line at 490 and the edge at 500, this scrolls by -10.
                    if (dy < 0)
                        scroll(true, tmp - (offset));
                    else
                        scroll(true, (offset - tmp) + line.height);
                }
            }
            mObjectPool.releaseInstance(line);
            mObjectPool.releaseInstance(vbloc);
        }
    }

    private void doDragSelect(int x, int y) {
        DataRange initRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange currRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // Scrolling happens before the hit test, so the point is mapped against the new scroll
        // position.
        if (shouldDragScroll(x, y))
            dragScroll(x, y);

        getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, true, mCurrentTouchSelection);

        boolean isBackwards = mCurrentTouchSelection.startOffset < mInitialTouchSelection.startOffset ? true : false;
        if (mCurrentTouchSelection.tableLevel == mInitialTouchSelection.tableLevel) {
            if (mCurrentTouchSelection.tableLevel == 0) {
                getCurrentMouseRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.isCursorAtLineEnd,
                                currRange);
                getCurrentMouseRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.isCursorAtLineEnd,
                        initRange);
            } else {
                // get the range by one level.
                getFullDataRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel - 1, null,
                        initRange);
                getFullDataRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.tableLevel - 1, null,
                        currRange);

                // The touches sit in different enclosing blocks one level up. This walks up from
                // the initial touch's level until the range at that level contains the current
                // offset, then selects whole rows there. It stops at level 1.
                if (initRange.startOffset != currRange.startOffset || initRange.endOffset != currRange.endOffset) {
                    // the ranges are different so we need to snap to cell
                    // boundries.
                    int tLevel = mInitialTouchSelection.tableLevel;

                    for (; tLevel > 1; tLevel--) {
                        getFullDataRange(mInitialTouchSelection.startOffset, tLevel - 1, null, initRange);
                        if (initRange.includes(mCurrentTouchSelection.startOffset, false)) {
                            // found parent row
                            break;
                        }
                    }

                    mDataProvider.getRowInfo(mInitialTouchSelection.startOffset, tLevel, initRange, null);
                    mDataProvider.getRowInfo(mCurrentTouchSelection.startOffset, tLevel, currRange, null);
                } else {
                    // if the initial cursor row contained the current cursor
                    // offset then we know that we can just select the
                    // individual cursors.
                    mDataProvider.getRowInfo(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel,
                                    initRange, null);
                    initRange.normalize();
                    // Both points in the same row and cell give a normal character, word or
                    // paragraph range. The same row with different cells selects whole cells.
                    // Different rows select whole rows.
                    if (initRange.includes(mCurrentTouchSelection.startOffset,mCurrentTouchSelection.isCursorAtLineEnd)) {
                        mDataProvider.getCellRange(mInitialTouchSelection.startOffset, mInitialTouchSelection.tableLevel,
                                        initRange);
                        if (initRange.includes(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.isCursorAtLineEnd)) {
                            getCurrentMouseRange(mInitialTouchSelection.startOffset,
                                            mInitialTouchSelection.isCursorAtLineEnd, initRange);
                            getCurrentMouseRange(mCurrentTouchSelection.startOffset,
                                            mCurrentTouchSelection.isCursorAtLineEnd, currRange);
                        } else {
                            mDataProvider.getCellRange(mCurrentTouchSelection.startOffset, mCurrentTouchSelection.tableLevel,currRange);
                        }
                    } else {
                        mDataProvider.getRowInfo(mCurrentTouchSelection.startOffset,
                                        mCurrentTouchSelection.tableLevel, currRange, null);
                    }
                }
            }
        }
        // they are not on the same level...
        else {
            // si1 is the selection with the lowest level.
            SelectionInfo si1, si2;
            if (mCurrentTouchSelection.tableLevel < mInitialTouchSelection.tableLevel) {
                si1 = mCurrentTouchSelection;
                si2 = mInitialTouchSelection;
            } else {
                si1 = mInitialTouchSelection;
                si2 = mCurrentTouchSelection;
            }

            if (si1.tableLevel == 0) {// non-row
                getCurrentMouseRange(si1.startOffset, si1.isCursorAtLineEnd, initRange);
                mDataProvider.getRowInfo(si2.startOffset, 1, currRange, null);
            } else {
                mDataProvider.getCellRange(si1.startOffset, si1.tableLevel, initRange);
                if (initRange.includes(si2.startOffset, false)) { // within cell
                    getCurrentMouseRange(si1.startOffset, si1.isCursorAtLineEnd, initRange);
                    mDataProvider.getRowInfo(si2.startOffset, si1.tableLevel + 1, currRange, null);
                } else {// not within cell
                    mDataProvider.getRowInfo(si1.startOffset, si1.tableLevel, initRange, null);
                    mDataProvider.getRowInfo(si2.startOffset, si1.tableLevel, currRange, null);
                }
            }
        }

        currRange.normalize();
        initRange.normalize();

        // The selection is the union of both ranges, so the anchor's word, paragraph, cell or row
        // stays fully selected.
        int start = Math.min(currRange.startOffset, initRange.startOffset);
        int end = Math.max(currRange.endOffset, initRange.endOffset);

        // A backward drag passes the larger offset first, so the selection's orientation follows
        // the drag direction.
        if ((isBackwards && start < end) || (!isBackwards && start > end))
            mSelectionChanger.setSelection(end, start, 3);
        else
            mSelectionChanger.setSelection(start, end, 3);

        mLastTouchX = x;
        mLastTouchY = y;
        mObjectPool.releaseInstance(initRange);
        mObjectPool.releaseInstance(currRange);
    }

    boolean touchMove(int x, int y, int touchMode) {
        if (mGotTouchDown) {
            if (mSmoothScroll) {
                // The content follows the finger, so scrolling is by the negated delta. A finger
                // moving down 15 pixels scrolls by -15.
                int dx = x - mLastTouchX, dy = y - mLastTouchY;

                scroll(false, -dx);
                scroll(true, -dy);
                mLastTouchX = x;
                mLastTouchY = y;
            } else if ((touchMode & TOUCH_FLAG_CURSOR_MOVE_ONLY) != 0) {
                // re-tap: start over as a new touch down
                if (!touchDown(x, y, mDragSelectMode, touchMode))
                    return false;
                sendShowSelectionMessage(ShowSelectionMessage.TYPE_TOUCH_SCREEN);
            } else {
                doDragSelect(x, y);
            }
            return true;
        } else
            return false;
    }

    boolean touchUp(int x, int y, int touchMode) {
        boolean retVal = false, selectionMade = false;
        // This must be read before the hit test below overwrites mCurrentTouchSelection. It is
        // non-negative only when doDragSelect ran during this gesture, because it is reset at the
        // end of every touch up.
        if (mCurrentTouchSelection.startOffset >= 0) {
            selectionMade = true;
        }

        if (mGotTouchDown) {
            getCharOffsetAtPoint(x - mActiveWindow.location.x, y - mActiveWindow.location.y, false, mCurrentTouchSelection);

            // Only a tap that stayed within 10 pixels of the touch down and
            // wasn't dragged can activate a tapChar.
            if (mInitialTouchSelection.startOffset == mCurrentTouchSelection.startOffset && Math.abs(mLastDownX - x) <= 10
                            && Math.abs(mLastDownY - y) <= 10 && (touchMode & TOUCH_FLAG_NO_LAUNCH_TAP_CHARS) == 0) {
                // Check to see if tapping on tapchar
                if (mInitialTouchSelection.tapChar != 0) {
                    retVal = activateTapChar(mInitialTouchSelection.tapChar, mInitialTouchSelection.startOffset);
                } else {
                    int tapChar;

                    /*
                     * If we get here, the initial offset is not a tapChar, but
                     * the current selection may start on one.
                     */
                    if (mCurrentSelection.startOffset != mInitialTouchSelection.startOffset) {
                        tapChar = mRenderEngine.getTapChar(mDataProvider, mCurrentSelection.startOffset);
                        if (tapChar != 0) {
                            retVal = activateTapChar(tapChar, mCurrentSelection.startOffset);
                        }
                    }
                }
            }

            // Clearing both touch states makes the next gesture start without an anchor and read
            // selectionMade as false.
            mInitialTouchSelection.reset();
            mCurrentTouchSelection.reset();
            mLastTouchX = mLastTouchY = 0;
            mGotTouchDown = false;
            // A touch that made no drag selection is always reported as handled.
            if (!selectionMade)
                retVal = true;

            if (!selectionMade && !mSmoothScroll && (touchMode & TOUCH_FLAG_NO_SHOW_SELECTION) == 0) {
                sendShowSelectionMessage(ShowSelectionMessage.TYPE_TOUCH_SCREEN);
            }
        }

        return retVal;
    }

    public synchronized int pixelScroll(boolean isVertical, int newPos) {
        int originalPos;

        if (isVertical) {
            originalPos = mScrollYPos;
            scroll(true, newPos);
            // newPos is a delta. The result is the position after scrolling minus the position
            // before, e.g. from 100 to 130 it returns 30.
            newPos = originalPos - mScrollYPos;
        } else {
            originalPos = mScrollXPos;
            scroll(false, newPos);
            newPos = originalPos - mScrollXPos;
        }

        return -newPos;
    }

    /**
     * Pages the current window up, down, left or right
     */
    public synchronized void pageScroll(int scroll)
    {
        boolean verticalScroll;
        boolean forward;
        boolean alreadyAtTop = false;
        boolean alreadyAtBottom = false;

        // No layout is available before pagination has made progress, so paging is ignored.
        if (    mPaginationThread == null || 
                mPaginationThread.getPercentComplete() == 0) {
            return;
        }

        // mActiveWindow is read below, so the focus window is made active first.
        setActiveWindow(mFocusWindowIdx);

        backOutToZeroTableLevel();

        // The document height keeps growing while pagination runs, so it is re-read before any
        // bounds check.
        if (mPaginationThread != null && 
            mPaginationThread.getPercentComplete() < 100) {
            mActiveWindow.numPixels = mDataProvider.getNumPixels(
                mActiveWindow.domain);
        }

        switch (scroll) {
            case SCROLL_UP:
            forward = false;
            verticalScroll = true;
            break;

            case SCROLL_DOWN:
            forward = true;
            verticalScroll = true;
            break;

            case SCROLL_RIGHT:
            forward = true;
            verticalScroll = false;                    
            break;

            case SCROLL_LEFT:
            forward = false;
            verticalScroll = false;
            break;

            default:
            throw new IllegalArgumentException(
                "Bad parameter in WordToGoView::lineScroll()");
        }          
                
        if (verticalScroll == false) {
            // Horizontal scroll.
            int amount = (mOffscreenWidth * 3) / 4;
            scroll(false,  forward ? amount : -amount);
        }
        else { // verticalScroll
            if( forward &&
                mScrollYPos + mOffscreenHeight >= mActiveWindow.numPixels ) {
                alreadyAtBottom = true;
            }
            else if( !forward && mScrollYPos == 0 ) {
                alreadyAtTop = true;
            }

            if( !alreadyAtBottom && !alreadyAtTop ) {
                // Vertical.
                int posToTest;
                if (forward) {
                    // Forward paging tests the first pixel below the window, and backward paging
                    // tests the top row.
                    posToTest = mScrollYPos + mOffscreenHeight;
                }
                else {
                    posToTest = mScrollYPos;
                }
                
                int type = getVerticalBlockType(posToTest);

                // Block type 1 is a table, and it is moved by a fixed 3/4 screen instead of being
                // aligned to lines.
                if (type == DataProvider.DATA_TYPE_TABLE) {
                    // Scroll table rows.
                    int amount = (mOffscreenHeight * 3) / 4;
                    scroll(true, forward ? amount : -amount);
                }
                else {
                    verticalPageScroll( forward );
                }
            }
        }


        // A page that cannot move still moves the cursor, to the top-left corner or to the
        // bottom-right corner. The bottom row is clamped to the last document pixel when the
        // document is shorter than the window, e.g. 100 pixels of document gives row 99.
        if( alreadyAtTop ) {
            mCursorYPos = 0;
            mCursorXPos = 0;
        }
        else if( alreadyAtBottom ) {
            mCursorXPos = mOffscreenWidth-1;
            mCursorYPos = Math.min( mActiveWindow.numPixels - 1,
                                    mOffscreenHeight - 1 );
        }

        dropCursorOnScreenInternal( mCursorXPos, mCursorYPos );
    }

    /**
     * Handles paging vertically through the document 
     * @param forward  scroll direction
     */
    private void verticalPageScroll(boolean forward)
    {

        int fallbackAmount = (mOffscreenHeight * 3) / 4;

        // All three pooled objects must be released on every exit path. Each early return below
        // releases them itself.
        LineInfo lineInfo = (LineInfo)mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
        ParaBounds paraBounds = (ParaBounds)
            mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
        VerticalBlockLocation vertLocation = (VerticalBlockLocation)
            mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

        int currY;
        int lineIdx;
        int amount;

        if( !forward ) {
            // We are paging up and want to be scrolled to the beginning
            // of a paragraph, or at least at the beginning of a line.
            // We always go to the very top of the paragraph if possible,
            // unless it is larger than the current page, in which case we
            // go to the top of the current line.
            getVerticalBlockByPixelOffset( mScrollYPos, vertLocation );

            while (true) {
                currY = vertLocation.startPixel; 

                mDataProvider.getVisibleParagraphBounds( vertLocation.startOffset,
                                                         paraBounds );
                lineIdx = mLineManager.getLineInfo(vertLocation.startOffset,
                                                   lineInfo);

                // Walks the paragraph's lines from the block start to the first line at or below
                // the window top. Past the last line the previous line info is kept.
                while( currY < mScrollYPos &&
                       lineInfo.endOffset <= paraBounds.endOffset ) {
                    currY += lineInfo.height;
                    lineIdx ++;

                    if (lineIdx < mLineManager.size()) {
                        mLineManager.getLineInfoByIdx(lineIdx, lineInfo);
                    }
                }

                // A line taller than the window cannot be aligned to either edge, so only a fixed
                // 3/4-screen step is possible.
                if (lineInfo.height >= mOffscreenHeight) {
                    // This is a ridiculously large, multi-screen-height line.
                    // Just scroll back a screen.
                    scroll(true, -fallbackAmount);
                    mObjectPool.releaseInstance(paraBounds);
                    mObjectPool.releaseInstance(lineInfo);
                    mObjectPool.releaseInstance(vertLocation);
                    return;                    
                }

                // The paragraph ended above the window top before currY reached it. Retry with the
                // block just below. A table block there falls back to a plain screen scroll.
                if (currY < mScrollYPos) {
                    getVerticalBlockByPixelOffset(currY + 1, vertLocation);

                    if (vertLocation.type == DataProvider.DATA_TYPE_TABLE) {
                        // Scroll back a screen.
                        scroll(true, -fallbackAmount);
                        mObjectPool.releaseInstance(paraBounds);
                        mObjectPool.releaseInstance(lineInfo);
                        mObjectPool.releaseInstance(vertLocation);
                        return;                        
                    }
                }
                else {
                    break;
                }
            }
            // Scrolls up so the line at currY ends on the bottom row: the new top is currY +
            // lineInfo.height - mOffscreenHeight. With mScrollYPos 1000, height 300, currY 1010
            // and a 20-pixel line, the new top is 730 and the line fills rows 280-299.
            scroll(true, -(mOffscreenHeight - (currY - mScrollYPos)
                           - lineInfo.height));

            // Now we're scrolled up to the point at the beginning of the
            // paragraph aligned at the bottom.  We might however be in the
            // middle of a table block, in which case we do not scroll any
            // further.
            getVerticalBlockByPixelOffset(mScrollYPos, vertLocation);

            // Scrolling stops here if the new top falls inside a table block, because lines are
            // not aligned within tables.
            if (vertLocation.type == DataProvider.DATA_TYPE_TABLE) {
                mObjectPool.releaseInstance(paraBounds);
                mObjectPool.releaseInstance(lineInfo);
                mObjectPool.releaseInstance(vertLocation);
                return;                
            }

            // If everything is perfect at this point, the top of the paragraph
            // starts exactly at the top of the window and mScrollYPos has not
            // changed.  If we are not at the very top of the paragraph then we
            // scroll back up a bit to show a partial line at the top.
            int origScrollY = mScrollYPos;
            amount = 0;

            currY = vertLocation.startPixel; 

            mDataProvider.getVisibleParagraphBounds( vertLocation.startOffset,
                                                     paraBounds );
            lineIdx = mLineManager.getLineInfo(vertLocation.startOffset,
                                               lineInfo);

            while( currY < mScrollYPos &&
                   lineInfo.endOffset < paraBounds.endOffset ) {
                currY += lineInfo.height;
                lineIdx ++;

                mLineManager.getLineInfoByIdx(lineIdx, lineInfo);

                if( lineInfo.height + currY > mScrollYPos ) {
                    amount = lineInfo.height + currY - mScrollYPos;
                    break;
                }
            }

            if( mScrollYPos + amount >= origScrollY ) {
                // Moves the top of the view to currY. This is negative when a line straddles the
                // top edge, so that line ends up shown in full, and it is zero or positive when
                // the paragraph already starts at or below the top.
                amount = currY - mScrollYPos;
                scroll( true, amount );
            }
            else if( amount > 0 ) {
                scroll( true, amount );
            }
        }
        else {
            // We are paging down and want to be scrolled to the end
            // of a paragraph, or at least at the end of a line.

            getVerticalBlockByPixelOffset( mScrollYPos + mOffscreenHeight,
                                            vertLocation );

            currY = vertLocation.startPixel; 

            mDataProvider.getVisibleParagraphBounds( vertLocation.startOffset,
                                                     paraBounds );
            lineIdx = mLineManager.getLineInfo(vertLocation.startOffset,
                                               lineInfo);

            // The first line of the block holding the bottom pixel runs past the window bottom, so
            // the page break is measured from the preceding block instead.
            if( lineInfo.height + currY > mScrollYPos + mOffscreenHeight ) {
                // The top of the next page begins in the middle of a block.
                // Look at the block before it instead.
                getVerticalBlockByPixelOffset( vertLocation.startPixel - 1,
                                                vertLocation );
                if (vertLocation.type == DataProvider.DATA_TYPE_TABLE) {
                    // Scroll forward a screen.
                    scroll(true, fallbackAmount);
                    mObjectPool.releaseInstance(paraBounds);
                    mObjectPool.releaseInstance(lineInfo);
                    mObjectPool.releaseInstance(vertLocation);
                    return;                        
                }

                currY = vertLocation.startPixel; 

                mDataProvider.getVisibleParagraphBounds(
                                                vertLocation.startOffset,
                                                paraBounds );
                lineIdx = mLineManager.getLineInfo(vertLocation.startOffset,
                                                   lineInfo);
            }

            // Advances while the current line ends above the window bottom and does not end the
            // paragraph.
            while( lineInfo.height + currY < mScrollYPos + mOffscreenHeight &&
                    lineInfo.endOffset < paraBounds.endOffset ) {
                currY += lineInfo.height;
                lineIdx ++;

                if (lineIdx < mLineManager.size()) {
                    mLineManager.getLineInfoByIdx(lineIdx, lineInfo);
                }
            }

            // The line reached crosses the bottom edge, so step back one line. The new page then
            // starts with the last line that fitted, which is shown again as overlap. The block's
            // first line is kept so that the step never leaves the block.
            if( lineInfo.height + currY > mScrollYPos + mOffscreenHeight &&
                lineInfo.startOffset != vertLocation.startOffset ) {
                lineIdx --;
                mLineManager.getLineInfoByIdx(lineIdx, lineInfo);
                currY -= lineInfo.height;
            }

            amount = currY - mScrollYPos;
            
            // No forward progress was found, e.g. when a single line fills the page. The fixed
            // amount keeps page down from stalling.
            if( amount <= 0 ) {
                amount = fallbackAmount;
            }

            scroll(true, amount);
        }
        
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(lineInfo);
        mObjectPool.releaseInstance(vertLocation);
    }

    /**
     * Scrolls the document either vertically or horizontally by a given
     * number of pixels, which can be either positive or negative
     * @param vertical  if True, scrolls vertically.  Otherwise,
     *        scrolls horizontally
     * @param amount  amount to scroll (positive numbers scroll either
     *        right or down, negative numbers scroll left or up)
     */
    private void scroll(boolean vertical, int amount)
    {
        XYRect rect = (XYRect)mObjectPool.getInstance(WordToGoObjectPool.XYRECT);
        rect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
        
        if (mPaginationThread != null && 
            mPaginationThread.getPercentComplete() < 100) {
            mActiveWindow.numPixels = mDataProvider.getNumPixels(
                mActiveWindow.domain);
        }

        if(vertical) {
            // The bottom clamp runs before the top clamp, so a document shorter than the window
            // always ends at 0. With numPixels 200, height 300, mScrollYPos 0 and amount 50, the
            // first clamp gives -100 and the second gives 0.
            if (mScrollYPos + amount + mOffscreenHeight > mActiveWindow.numPixels) {
                amount = mActiveWindow.numPixels - mOffscreenHeight - mScrollYPos;
            }

            if (mScrollYPos + amount < 0) {
                amount = -mScrollYPos;
            }

            mScrollYPos += amount;

            // The pixels already drawn are shifted and only the exposed strip is redrawn. With
            // height 300 and amount 40, rows 40-299 move to 0-259, and rows 260-299 are drawn from
            // document pixel mScrollYPos + 260. A window or more leaves nothing to shift.
            if(Math.abs(amount) >= mOffscreenHeight) {
                draw(rect, mScrollYPos);
            }
            else if(amount > 0) {
                rect.y += amount;
                rect.height -= amount;
                shiftArea(rect, 0, -amount);

                rect.y = mOffscreenHeight-amount;
                rect.height = amount;
                draw(rect, mScrollYPos + rect.y);
            }
            else if(amount < 0) {
                // When scrolling up, the kept rows move down by -amount and only the top strip is
                // drawn, starting at the new mScrollYPos.
                rect.height += amount;
                shiftArea(rect, 0, -amount);

                rect.height = -amount;
                draw(rect, mScrollYPos);
            }

	    // If the horizontal position now lies past the scrollable width,
	    // pull it back and redraw the whole window.
	    if (mScrollXPos + mOffscreenWidth > mScrollableWidth) {
                rect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
                mScrollXPos = mScrollableWidth - mOffscreenWidth;
                draw( rect, mScrollYPos );
	    }

        }
        else {
            if(mScrollXPos + amount + mOffscreenWidth > mScrollableWidth ) {
                amount = mScrollableWidth - mOffscreenWidth - mScrollXPos;
            }

            if(mScrollXPos + amount < 0) {
                amount = -mScrollXPos;
            }

            mScrollXPos += amount;
            
            if(Math.abs(amount) >= mOffscreenWidth) {
                draw(rect, mScrollYPos);
            }
            else if(amount > 0) {
                rect.x += amount;
                rect.width -= amount;
                shiftArea(rect, -amount, 0);

                rect.x = mOffscreenWidth-amount;
                rect.width = amount;
                draw(rect, mScrollYPos);
            }
            else if(amount < 0) {
                rect.width += amount;
                shiftArea(rect, -amount, 0);

                rect.width = -amount;
                draw(rect, mScrollYPos);
            }
        }

        mObjectPool.releaseInstance(rect);
    }

    /**
     * Jumps to a given bookmark
     * @param index  an integer corresponding to the offset into the list
     *        of bookmarks
     */
    public synchronized void jumpToBookmark(int index)
    {
        DataRange range = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        mDataProvider.getBookmarkRange(index, range);
        
        mSelectionChanger.setSelection( range.startOffset, range.endOffset, 
            0 );

        sendShowSelectionMessage(ShowSelectionMessage.TYPE_GOTO_BOOKMARK);

        mObjectPool.releaseInstance(range);                   
    }

    public synchronized void jump(int jumpType) 
    {    
        int posOutOfOneThousand, maxPos, docHeight;        
        boolean alreadyAtTop = false;
        boolean alreadyAtBottom = false;
            
        docHeight = mActiveWindow.numPixels;

        // Position in thousandths of the document height. The long arithmetic keeps mScrollYPos *
        // 1000 from overflowing int on very tall documents, and a zero height gives 0 instead of a
        // division by zero.
        posOutOfOneThousand = (docHeight == 0) ?
            0 : (int)(((long)mScrollYPos * 1000)/(long)docHeight);
            
        maxPos = Math.max(0, docHeight - mOffscreenHeight);
        
        setActiveWindow(mFocusWindowIdx);

        if (mPaginationThread != null && 
            mPaginationThread.getPercentComplete() < 100) {
            mActiveWindow.numPixels = mDataProvider.getNumPixels(
                mActiveWindow.domain);
        }
        // Pressing the key again at the top or the bottom only moves the cursor, and skips the
        // scroll.
        if( jumpType == JUMP_UP && mScrollYPos == 0 ) {
            alreadyAtTop = true;
        }
        else if( jumpType == JUMP_DOWN &&
            ( docHeight < mOffscreenHeight || 
                mScrollYPos == docHeight - mOffscreenHeight ) ) {
            alreadyAtBottom = true;
        }

        if( !alreadyAtBottom && !alreadyAtTop ) {
            switch (jumpType) {
            case JUMP_TO_TOP:
                alreadyAtTop = true;
                mScrollYPos = 0;
                break;

            case JUMP_TO_BOTTOM:
                alreadyAtBottom = true;
                mScrollYPos = maxPos;
                break;

            case JUMP_UP:
                // Steps back, then rounds down to a multiple of 50 (a 5% mark). 430 becomes 405
                // and then 400, and 475 becomes 450 and then 450. Each jump moves back by 25 to 75
                // thousandths.
                posOutOfOneThousand -= 25;
                mScrollYPos = (int)(
                    ((long)(posOutOfOneThousand -
                    (posOutOfOneThousand%50))*
                        (long)docHeight)/1000);

                if (mScrollYPos < 0) {
                    mScrollYPos = 0;
                }            
                break;

            case JUMP_DOWN:
                // Steps forward, then rounds down to a 5% mark. 400 becomes 475 and then 450, and
                // 430 becomes 505 and then 500. The result is clamped so the last page still fills
                // the window.
                posOutOfOneThousand += 75;
                mScrollYPos = (int)(
                    ((posOutOfOneThousand - (posOutOfOneThousand%50))*
                        (long)docHeight)/1000);

                if (mScrollYPos > maxPos) {
                    mScrollYPos = maxPos;
                }
                break;
            }
        }
        // A jump can move any distance, so the whole window is redrawn.
        draw();

        if( alreadyAtTop ) {
            mCursorYPos = 0;
            mCursorXPos = 0;
        }
        else if( alreadyAtBottom ) {
            mCursorXPos = mOffscreenWidth-1;
            mCursorYPos = Math.min( mActiveWindow.numPixels - 1,
                                    mOffscreenHeight - 1 );
        }

        dropCursorOnScreenInternal( mCursorXPos, mCursorYPos );
    }

   /**
    * Moves the selection in a given direction, optionally adding to the
    * current selection.
    * @param whichWay  direction to move: up, down, left, right, home or end
    * @param distance  number of steps to move for up, down, left and right
    * @param flags     bit field; bit 1 extends the current selection
    */
    public synchronized void moveInsertionPoint(int whichWay, int distance, int flags)
    {
        boolean moveXResult = false;
        int cellWidth = mOffscreenWidth;
        
        setActiveWindow(mFocusWindowIdx);
        
        // A level of -1 means the selection has not been read. getSelection fills both the level
        // and mCurrentSelection.
        if (mSelectionTableLevel == -1) {
            getSelection();
        }
        
        // Inside a table, a non-positive width means the insertion point has left the cell's
        // table.
        if (mSelectionTableLevel > 0) {
            cellWidth = getCellWidthAndRange(getCharToCheck(
                mCurrentSelection),mSelectionTableLevel, null);
        }
        
        if (cellWidth > 0) {
            switch(whichWay) {
                case MOVE_UP:
                // Only the last step's result is kept in moveXResult.
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointUp( flags ); 
                }
                break;
                
                case MOVE_DOWN:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointDown( flags ); 
                }
                break;
                
                case MOVE_LEFT:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointLeft( flags ); 
                }
                break;
                
                case MOVE_RIGHT:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointRight( flags ); 
                }
                break;
                
                case MOVE_HOME:
                moveXResult = moveInsertionPointHome( flags ); 
                break;
                
                case MOVE_END:
                moveXResult = moveInsertionPointEnd( flags );        
                break;
            }
        }
        else {
            // Insertion point has moved out of current table.  Redisplay with
            // new cursor position.
            moveOutOfCell();
            moveXResult = true;
        }

        // A successful move is committed. Otherwise the local copy is reloaded from the provider,
        // discarding any partial change.
        if( moveXResult ) {
            mSelectionChanger.setSelection(
                mCurrentSelection.startOffset, mCurrentSelection.endOffset,
                1);
        }
        else {
            mDataProvider.getSelection( mCurrentSelection );
        }

        if(  moveXResult && 
             ( 
               (flags & SHIFT_MOVE) != 0 ||
               mInCellMode == false ||
               whichWay == MOVE_HOME || 
               whichWay == MOVE_END ||
               mSelectionTableLevel > 0
               )  
             ) {

            // Pick the kind of selection message to send

            if ((flags & SHIFT_MOVE) != 0) {
                if (whichWay == MOVE_DOWN || 
                    whichWay == MOVE_UP) {
                    cellWidth = ShowSelectionMessage.TYPE_VERTICAL_SHIFT_KEY_MOVEMENT;
                }
                else {
                    cellWidth = ShowSelectionMessage.TYPE_HORIZONTAL_SHIFT_KEY_MOVEMENT;
                }
            }
            else {
                cellWidth = ShowSelectionMessage.TYPE_GENERAL_KEY_MOVEMENT;
            }
            
            sendShowSelectionMessage(cellWidth);
        }
        else if( (flags & SHIFT_MOVE) == 0 && 
                mInCellMode && mSelectionTableLevel == 0 ) {
            if (moveXResult) {
                // The cursor did not leave the cell, but we are on a character
                // so we want to update the cursor position to that character.
                if ((whichWay == MOVE_UP) ||
                    (whichWay == MOVE_DOWN)) {
                    sendShowSelectionMessage(ShowSelectionMessage.TYPE_VERTICAL_CELL_MOVEMENT);
                }
            }
            else {
                // The insertion point could not move, so we just scroll
                // in the requested direction.
                switch(whichWay) {
                case MOVE_UP:
                    scroll( true, -40);
                    break;
                case MOVE_DOWN:
                    scroll( true, 40);
                    break;
                case MOVE_LEFT:
                    scroll( false, -40);
                    break;
                case MOVE_RIGHT:
                    scroll( false, 40);
                    break;
                }
            }
        }
    }

    /**
     * Selects the whole range of the domain holding the selection start,
     * or the text box range for text box domains
     */
    public synchronized void selectAll()
    {
        int domain;
        DataRange range = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
                
        if (mSelectionTableLevel < 0) {
            getSelection();
        }

        domain = mDataProvider.getDomain( mCurrentSelection.startOffset );
        mDataProvider.getDomainRange(domain, range);

        // A text box domain selects only the text box around the selection start, replacing the
        // domain range.
        if( domain == DataProvider.DOMAIN_TEXTBOX ) {
            mDataProvider.getTextboxRangeByOffset(
                mCurrentSelection.startOffset, range );
        }

        mSelectionChanger.setSelection(
                range.startOffset, range.endOffset, 0);
        mObjectPool.releaseInstance(range);
    }

    /**
     * Takes the appropriate subaction depending on the 
     * domain window type
     */
    public synchronized boolean openSubDomainWindow(int windowType)
    {
        int idx;
        boolean retval;
        int newDomain = 0;    
    
        // When the document has none, a message is shown and no window opens.
        switch (windowType) {
        case COMMENTS_WINDOW:
            newDomain = DataProvider.DOMAIN_COMMENT;
            retval = mDataProvider.checkForComments();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_NO_ANNOTATIONS);
            }            
            break;

        case FOOTNOTES_WINDOW:
            newDomain = DataProvider.DOMAIN_FOOTNOTE;
            retval = mDataProvider.checkForFootnotes();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_NO_FOOTNOTES);
            }            
            break;

        case ENDNOTES_WINDOW:
            newDomain = DataProvider.DOMAIN_ENDNOTE;
            retval = mDataProvider.checkForEndnotes();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_NO_ENDNOTES);
            }            
            break;
            
        default:
            retval = false;
        }

        if (retval == true) {
            idx = openSubDomainWindowInternal(newDomain, 0);

            setActiveWindow(idx);
            setFocusWindow(idx);
            dropCursorOnScreenInternal(0, 0);
            draw();
        }
        
        return retval;
    }

    /**
     * Creates a split screen
     * 
     */    
    private synchronized int openSubDomainWindowInternal(int domain, int textBoxOffset)
    {
        int idx = 1;
        int startX, startY, width, height;

        width = mCanvasManager.getWidth();

        // The second window always goes in slot 1. Any window already there is closed first, and
        // the first window gives up half its height.
        ViewWindow wnd = mWindows[0];
        setActiveWindow(0);
        
        if( mWindows[1] != null ) {
            closeWindow(1);
        }
        
        mCanvasManager.clear(
                wnd.vertScrollbar.x, wnd.vertScrollbar.y, 
                wnd.vertScrollbar.width, wnd.vertScrollbar.height);

        wnd.location.height /= 2;

        mOffscreenHeight = wnd.location.height;
        mVertScrollbar.height = mOffscreenHeight;

        mHorzScrollbar.y = wnd.location.y + mOffscreenHeight;

        startX = 0;
        startY = wnd.horzScrollbar.Y2();
        // The new window takes the rest of the canvas. With a 320-pixel canvas, a location halved
        // to 140, a 10-pixel scrollbar and a 16-pixel title bar, its height is 154.
        height = mCanvasManager.getHeight() - wnd.location.height 
                    - wnd.horzScrollbar.height - wnd.titleBar.height;

        mWindows[idx] = createWindow(domain, textBoxOffset, 
            startX, startY, width, height);

        return idx;        
    }

    /**
     * Determines the appropriate course of action based on
     * the status of the pagination thread and the tap char.
     * Some actions are skipped while pagination is running.
     */
    private boolean activateTapChar(int tapChar, int offset)
    {
        boolean stillPaginating;

        if (mPaginationThread.getPercentComplete() < 100) {
            stillPaginating = true;
        }
        else {
            stillPaginating = false;
        }

        boolean handled = true;

        // Jumps (1-4) are silently ignored while paginating. The table of contents (9) shows a
        // message instead.
        switch (tapChar) {
        case 1:
        case 2:
        case 3:
        case 4:            
            if (stillPaginating == false) {
                jumpForTapChar(tapChar, offset);
            }
            
            break;
            
        case 5:
            // The message is suppressed while Debug.GREMLINS_RUNNING is set.
            if (Debug.GREMLINS_RUNNING == false) {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_UNSUPPORTED_FEATURE);
            }
            
            break;
            
        case 6:
            handled = handleFieldClick(offset);
            break;
            
        case 7: 
            GraphicViewMessage msg = (GraphicViewMessage)
                mObjectPool.getInstance(WordToGoObjectPool.GRAPHIC_VIEW_MESSAGE);
                
            msg.charOffset = offset;
            mListenerManager.broadcastMessage(
                WordToGoListenerDefines.GRAPHIC_VIEW_REQUEST, msg);

            mObjectPool.releaseInstance(msg);
            break;
            
        case 8:
            if (Debug.GREMLINS_RUNNING == false) {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_UNSUPPORTED_GRAPHIC);         
            }
            
            break;
            
        case 9:
            if (stillPaginating == false) {
                TableOfContentsMessage tocMsg = new TableOfContentsMessage();
                tocMsg.charOffset = offset;
                
                mListenerManager.broadcastMessage(WordToGoListenerDefines.TABLE_OF_CONTENTS_MESSAGE,
                                                 tocMsg);
            }
            else {
                mResourceManager.displayMessageLater(ResourceManager.MESSAGE_TOC_UNAVAILABLE);
            }
            
            break;
            
        // Only unknown tap chars, and field clicks that handleFieldClick rejects, return false.
        default:
            handled = false;
            break;
        }
        
        return handled;        
    }

    /**
     * When the user presses the select key, handles taps depending on
     * cell mode, smooth scrolling and the tap char under the selection
     */
    public synchronized boolean actOnSelection()
    {
        boolean handled = false;
        
        // When getCurrentRevision returns true, the select key is left unhandled.
        if (mDataProvider.getCurrentRevision(null) == true) {
            handled = false;
        }
        else {
            if (mSelectionTableLevel == -1) {
                getSelection();
            }
    
            if (mInCellMode) {
                // just select the cell
                handled = true;            
                moveIntoCell();
            }
            else if (mSmoothScroll == false) {
                DataRange tapCharRange = (DataRange)
                    mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);            
                int tapChar = 0;
    
                // An empty selection checks the tap char at the insertion point. Otherwise, or if
                // none is found there, the tap char is searched for in the selected range, which
                // also sets tapCharRange.
                if (mCurrentSelection.startOffset == 
                        mCurrentSelection.endOffset) {
                    tapChar = mRenderEngine.getTapChar(mDataProvider,
                        mCurrentSelection.startOffset);
                    tapCharRange.startOffset = mCurrentSelection.startOffset;
                    tapCharRange.endOffset = tapCharRange.startOffset;                    
                }
    
                if (tapChar == 0) {
                    tapChar = getSelectedTapChar(mCurrentSelection.startOffset, 
                        mCurrentSelection.endOffset, tapCharRange);
                }
                
                handled = activateTapChar(tapChar, tapCharRange.startOffset);
                
                mObjectPool.releaseInstance(tapCharRange);
            }
        }
        
        return handled;
    }

    /*
    * Method     : backOut
    * Description: Determines what action the view should attempt when the user "backs out" of a context.
    * Parameters : None
    * Returns    : True if backOut() was able to do anything, false otherwise.
    */
    public synchronized boolean backOut()
    {
        // Only one action is taken per call. A text selection is collapsed first, otherwise the
        // table cell is left, otherwise the sub window is closed.
        boolean handled = false;

        // A negative table level means the cached selection is out of date, so it is refreshed
        // before the tests.
        if (mSelectionTableLevel < 0)
        {
            getSelection();
        }

        // if text is selected and not in cell mode, collapse the selection.
        if (!mInCellMode && (mCurrentSelection.startOffset != mCurrentSelection.endOffset))
        {
            handled = true;

            // The code chosen depends on whether the selection runs forward or backward.
            if (mCurrentSelection.startOffset < mCurrentSelection.endOffset)
            {
                moveInsertionPoint(MOVE_RIGHT, 1, 0);
            }
            else
            {
                moveInsertionPoint(MOVE_LEFT, 1, 0);
            }
        }
        else if (mSelectionTableLevel > 0)
        {
            // inside a table - back out of the cell.
            handled = true;
            moveOutOfCell();
        }
        else if (mWindows[1] != null)
        {
            handled = true;
            closeSubWindow();
        }

        return handled;
    }

    /*
    * Method     : cancelSelection
    * Description: Cancels the current selection.
    * Parameters : None
    * Returns    : None
    */
    public synchronized void cancelSelection()
    {

        // This works like backOut, but it never leaves a cell or closes a window.
        if (mSelectionTableLevel < 0)
        {
            getSelection();
        }

        // if text selected and not in cell mode, cancel selection.
        if (!mInCellMode && (mCurrentSelection.startOffset != mCurrentSelection.endOffset))
        {
            if (mCurrentSelection.startOffset < mCurrentSelection.endOffset)
            {
                moveInsertionPoint(MOVE_RIGHT, 1, 0);
            }
            else
            {
                moveInsertionPoint(MOVE_LEFT, 1, 0);
            }
        }
    }

    /*
    * Method     : dropCursorOnScreenInternal
    * Description: Attempts to place the cursor as close to the x, y coordinates as possible.
    * Parameters : int x             the left x coordinate at which to drop the cursor.
    *              int y             the top y coordinate at which to drop the cursor.
    * Returns    : None.
    */
    private synchronized void dropCursorOnScreenInternal(int x, int y)
    {
        // Screen coordinates become document coordinates. For example, y 40 with scroll 300 gives
        // 340.
        int desiredDocY = y + mScrollYPos;
        int desiredDocX = x + mScrollXPos;

        // Every pooled object taken here is released before the selection is set.
        VerticalBlockLocation loc = (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
        LineInfo lineInfo = (LineInfo)mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
        boolean done = false;
        boolean forceToLeft = false;
        DataRange blockRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        RenderParams renderParams = (RenderParams)mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);

        // The search never goes past the end of the active window.
        int numChars = mActiveWindow.endOffset;

        // Find the block to start with
        getVerticalBlockByPixelOffset(desiredDocY, loc);

        int currY = loc.startPixel;
        int currOffset = loc.startOffset;
        // The level is held at 0 during the search and set to -1 afterwards, so the next reader
        // refreshes it.
        mSelectionTableLevel = 0;   // Default to non-table

        // One block is handled per pass. A block that gives no position moves currOffset to its
        // end. If the window end is reached first, mCurrentSelection keeps its previous value.
        while (!done && currOffset < numChars )
        {
            // A result of 0 takes the line path. Any other result is walked row by row.
            if (getFullDataRange(currOffset, 0, null, blockRange) == 0)
            {
                int idx = mLineManager.getLineInfo(currOffset, lineInfo);
                // Lines are skipped while the target y lies below them. The skipping stops at the
                // last line and at the block end, so a y below the block lands on its last line.
                while (lineInfo.height + currY < desiredDocY &&
                       idx + 1 < mLineManager.size() &&
                       lineInfo.endOffset < blockRange.endOffset)
                {
                    currY += lineInfo.height;
                    idx++;
                    mLineManager.getLineInfoByIdx(idx, lineInfo);
                }

                initRenderParams(renderParams, lineInfo.startOffset);
                renderParams.endOffset = lineInfo.endOffset;
                done = true;
                int offset = mRenderEngine.getCharAtPos(renderParams, false, desiredDocX);
                int slidOffset = slideToEditableOffset(offset, 0, true);
                // The slid offset is used only while it stays inside this block.
                if (slidOffset <= blockRange.endOffset)
                {
                    mCurrentSelection.startOffset = slidOffset;
                    mCurrentSelection.endOffset = slidOffset;
                }
                else
                {
                    // The slid offset went past the block; try again and, if that lands
                    // before the block, continue with the next block.
                    int slidOffset1 = slideToEditableOffset(offset, 0, true);
                    if (slidOffset1 < blockRange.startOffset)
                    {
                        // Set up the loop to try again.
                        done = false;
                        currOffset = blockRange.endOffset;
                    }
                    else
                    {
                        mCurrentSelection.startOffset = slidOffset1;
                        mCurrentSelection.endOffset = slidOffset1;
                    }
                }

                if (done)
                {
                    // Horizontal scroll is reset only when the cursor lands in text.
                    forceToLeft = true;
                }
            }
            else
            {
                ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
                DataRange rowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
                // These are released at the end of each pass, so each pass takes fresh ones.
                RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);

                mDataProvider.getRowInfo(currOffset, 1, rowRange, rowFormat);
                mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBounds, null);

                // Walk the rows until an editable row reaches the desired y position.
                while ((!mDataProvider.getEditableRange(rowRange.endOffset - 1, null) ||
                        paraBounds.height + currY < desiredDocY) &&
                       rowRange.endOffset < blockRange.endOffset)
                {
                    // Negative heights add nothing to the running y.
                    currY += paraBounds.height > 0 ? paraBounds.height : 0;
                    mDataProvider.getRowInfo(rowRange.endOffset, 1, rowRange, rowFormat);
                    mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBounds, null);
                }

                if (mDataProvider.getEditableRange(rowRange.endOffset - 1, null) &&
                        paraBounds.height + currY >= desiredDocY)
                {
                    done = true;
                    // A hit in a row turns on cell mode, and a whole cell range becomes the
                    // selection.
                    mInCellMode = done;

                    int cellIdx = rowFormat.cellCount - 1;

                    if (!getCellRangeNearPixelPos(rowRange.startOffset, desiredDocX, 1, mCurrentSelection))
                    {
                        // No cell near the position; fall back to the last non-merged cell.
                        cellIdx = slideToNonMergedCell(rowFormat, cellIdx, true, true);
                        mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, 1, cellIdx, mCurrentSelection);
                    }
                }
                else
                {
                    currOffset = blockRange.endOffset;
                }
                mObjectPool.releaseInstance(rowRange);
                mObjectPool.releaseInstance(rowFormat);
                mObjectPool.releaseInstance(paraBounds);
            }
        }
        mSelectionTableLevel = -1;

        mObjectPool.releaseInstance(renderParams);
        mObjectPool.releaseInstance(blockRange);
        mObjectPool.releaseInstance(lineInfo);
        mObjectPool.releaseInstance(loc);

        // Now go set the selection.
        mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);

        // After dropping the cursor into text, scroll back to the left edge.
        if (forceToLeft && mScrollXPos > 0)
        {
            mScrollXPos = 0;
            // Only the scroll changed, so a full redraw is needed.
            draw();
        }
    }

    /**
     * This refreshes the selection, handles a deletion or else domains 0 to 4 in order,
     * recalculates window start pixels, then shows the selection or restores the active window.
     */
    private synchronized void updateAfterDataChange(DataChangeMessage dataChangeMessage)
    {
        VerticalBlockLocation loc = (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
        DataRange dataRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);

        int activeWindow = mActiveWindowIdx;
        boolean noNeedToShow = false;
        int domain = 0;

        int textBoxChangeIdx = 0;
        int runningDelta = 0;

        mSelectionTableLevel = -1;

        // Update the current selection
        mDataProvider.getSelection(mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mCurrentNormSelection.normalize();

        int numTextBoxChngs = dataChangeMessage.getNumTextboxChanges();

        // First, poison the already open windows
        for (int i = 0; i < mWindows.length; ++i)
        {
            // A startPixel of -1 marks the window for recalculation in the final loop. That loop
            // runs after every offset shift is done.
            if (mWindows[i] != null)
            {
                mWindows[i].startPixel = -1;
            }
        }

        DataChange change;

        // First, if something was deleted, handle that
        if (dataChangeMessage.getDataChangeByDomain(DataProvider.DOMAIN_FILLER_CHAR, 0, false) != null)
        {
            // There is only one of these so don't bother messing with loops
            // Also, it simply invalidates the looking for the heights.
            change = dataChangeMessage.getDataChangeByDomain(DataProvider.DOMAIN_FILLER_CHAR, 0, false);

            mLineManager.invalidateLines(change.preEditAffectedStart, change.characterDelta);
            invalidateViewBlocks(change.preEditAffectedStart - 1, change.characterDelta);


            // Now, go fix any windows; the other domains are skipped.
            domain = 5;
            for (int i = 0; i < mWindows.length; ++i)
            {
                if (mWindows[i] != null)
                {
                    // Only bounds at or after the deleted span's end move. For example, with end
                    // 100 and delta -20, a start of 150 becomes 130.
                    if (mWindows[i].startOffset >= change.preEditAffectedEnd)
                    {
                        mWindows[i].startOffset += change.characterDelta;
                    }
                    if (mWindows[i].endOffset >= change.preEditAffectedEnd)
                    {
                        mWindows[i].endOffset += change.characterDelta;
                    }
                }


            }

            noNeedToShow = true;
        }

        // Now, do the other changes
        while (domain <= DataProvider.DOMAIN_TEXTBOX)
        {
            change = null;

            // Domains 0 to 3 give at most one change each. Domain 4 walks the textbox changes.
            if (domain != DataProvider.DOMAIN_TEXTBOX)
            {
                change = dataChangeMessage.getDataChangeByDomain(domain, 0, false);
            }
            else if (textBoxChangeIdx < numTextBoxChngs)
            {
                change = dataChangeMessage.getTextboxChangeByIndex(textBoxChangeIdx);
            }

            if (change != null)
            {
                // Pre-edit positions are moved by the deltas of the changes already applied, so
                // they refer to the current text. For example, after a first change of +5, a start
                // of 200 becomes 205.
                change.preEditAffectedEnd += runningDelta;
                change.preEditAffectedStart += runningDelta;
                change.preEditAffectedParaStart += runningDelta;
                change.preEditAffectedParaEnd += runningDelta;

                // The lines in multiple textboxes can change, so we need a running tally for that
                runningDelta += change.characterDelta;

                int windowIdx = findWindow(domain, change.preEditAffectedStart);

                resetCursorXPos();
                resetCursorYPos();

                // If there is an open window for this, set up things.
                if (windowIdx >= 0)
                {
                    // The window is activated only if its domain still exists. The handlers below
                    // rely on mActiveWindow.
                    if (mDataProvider.doesDomainExist(domain))
                    {
                        setActiveWindow(windowIdx);
                        mDataProvider.getVerticalBlockByCharOffset(mActiveWindow.startOffset, 0, 0, loc);
                        mActiveWindow.startPixel = loc.startPixel;
                    }
                }

                if ((change.flags & DataChange.FLAG_DOMAIN_CREATED) != 0)
                {
                    change.preEditAffectedParaStart--;
                }

                // Now, figure out what to do about this change
                // Can we special case this?
                if (change.domain == DataProvider.DOMAIN_TEXTBOX &&
                    (change.flags & DataChange.FLAG_TEXTBOX_DELETED) != 0)
                {
                    // We can do some specialized invalidation.
                    mLineManager.invalidateLines(change.preEditAffectedStart, change.characterDelta);

                    invalidateViewBlocks(change.preEditAffectedParaStart, change.characterDelta);

                    mDataProvider.setParaHeight(change.postEditAffectedStart, 0);
                    mLineManager.addLineHeight(change.postEditAffectedStart, change.postEditAffectedStart + 1, 0);

                    paraBounds.startOffset = change.postEditAffectedStart;
                    paraBounds.endOffset = paraBounds.startOffset + 1;

                    addViewBlock(paraBounds, 0, 0, DataProvider.DATA_TYPE_PLAIN_TEXT);
                }
                else
                {
                    // A complex change takes the full repagination path.
                    if ((change.flags & DataChange.FLAG_COMPLEX_CHANGE) != 0)
                    {
                        handleComplexDataChange(change, windowIdx);
                    }
                    else
                    {
                        handleSimpleDataChange(change, windowIdx);
                    }

                    // check the textbox size
                    if (change.domain == DataProvider.DOMAIN_TEXTBOX)
                    {
                        // If the textbox's height is invalid, reset it.
                        mDataProvider.getTextboxRangeByOffset(change.postEditAffectedStart, paraBounds);
                        mDataProvider.getParaInfo(paraBounds.endOffset, paraBounds, null);
                        if (paraBounds.height < 0)
                        {
                            mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                            addViewBlock(paraBounds, 0, 0, DataProvider.DATA_TYPE_PLAIN_TEXT);
                            // add line height to prevent invalidateLine caches from complaining about total height not
                            // matching the total number of chars.
                            mLineManager.addLineHeight(paraBounds.startOffset, paraBounds.endOffset, 0);
                        }               // Check for invalid paragraph height.
                    }           // if textbox is included in change.
                }

                // Fix up the windows
                for (int i = 0; i < mWindows.length; ++i)
                {
                    if (mWindows[i] != null)
                    {
                        // Unlike the deletion pass, both ends move, and only for windows that
                        // start strictly after the change.
                        if (change.preEditAffectedStart < mWindows[i].startOffset)
                        {
                            mWindows[i].startOffset += change.characterDelta;
                            mWindows[i].endOffset += change.characterDelta;
                        }
                    }
                }

                if (change.domain > 0 &&
                    mDataProvider.getDomain(change.postEditAffectedEnd) == DataProvider.DOMAIN_FILLER_CHAR )
                {
                    // The char after the change is in the deleted domain; invalidate it.
                    dataRange.startOffset = change.postEditAffectedEnd;
                    dataRange.endOffset = dataRange.startOffset + 1;
                    addViewBlock(dataRange, 0, 0, DataProvider.DATA_TYPE_PLAIN_TEXT);

                    mDataProvider.setParaHeight(change.postEditAffectedEnd, 0);
                    mLineManager.addLineHeight(change.postEditAffectedEnd, change.postEditAffectedEnd + 1,  0);
                }

            }

            // Domain stays at 4 until every textbox change has been handled. It then becomes 5 and
            // the loop ends.
            if (domain == DataProvider.DOMAIN_TEXTBOX && (textBoxChangeIdx + 1) < numTextBoxChngs)
            {
                textBoxChangeIdx++;     // We've got more textbox changes to take care of.
            }
            else
            {
                domain++;
            }
        }

        // Now, do any work for windows we needed to update
        for (int i = 0; i < mWindows.length; ++i)
        {
            // Windows whose domain no longer exists keep -1.
            if (mWindows[i] != null && mWindows[i].startPixel < 0 && mDataProvider.doesDomainExist(mWindows[i].domain))
            {
                mDataProvider.getVerticalBlockByCharOffset(mWindows[i].startOffset, 0, 0, loc);
                mWindows[i].startPixel = loc.startPixel;
            }
        }
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(loc);

        // A replace-all change also stops the selection from being shown.
        if (noNeedToShow || (dataChangeMessage.mFlags & DataChangeMessage.FLAG_REPLACE_ALL) != 0)
        {
            noNeedToShow = true;
        }
        else
        {
            noNeedToShow = false;
        }

        if (!noNeedToShow)
        {
            int showSelectionType;

            switch (dataChangeMessage.mDataChangeType)
            {
                case 2:
                case 5:
                case 6:
                    showSelectionType = ShowSelectionMessage.TYPE_FORMAT_EDIT;
                    break;

                default:
                    showSelectionType = ShowSelectionMessage.TYPE_TEXT_EDIT;
                    break;
            }

            sendShowSelectionMessage(showSelectionType);
        }
        else
        {
            // Make sure to reset our active window if we didn't need to
            // scroll the active selection into view.
            setActiveWindow(activeWindow);
        }
    }

    /**
     * This invalidates from the paragraph start, repaginates the visible paragraphs around the
     * change, rewraps sub-document references, then updates the window and scroll.
     */
    private void handleComplexDataChange(DataChange dataChange, int windowIdx)
    {
        DataRange dataRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange domainRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange prevRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        mDataProvider.getDomainRange(dataChange.domain, domainRange);

        // Invalidate the affected lines.
        mLineManager.invalidateLines(dataChange.preEditAffectedParaStart, dataChange.characterDelta);
        invalidateViewBlocks(dataChange.preEditAffectedParaStart, dataChange.characterDelta);
        clearCache();

        // Get the height information about the affected data range
        mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedStart, dataRange);
        int paginateStart = dataRange.startOffset;

        // If the range just before the change ends exactly at the change start, its height is
        // cleared and pagination starts one character earlier so it is laid out again. The first
        // test keeps start - 1 inside the domain.
        if (dataChange.postEditAffectedStart > domainRange.startOffset &&
            getFullDataRange(dataChange.postEditAffectedStart - 1, 0, null, prevRange) == 1 &&
            prevRange.endOffset == dataChange.postEditAffectedStart)
        {
            mDataProvider.setParaHeight(dataChange.postEditAffectedStart - 1, -1);
            paginateStart--;
        }

        // For an empty post-edit range, dataRange still holds the start's paragraph, so pagination
        // ends there.
        if (dataChange.postEditAffectedStart != dataChange.postEditAffectedEnd)
        {
            if (dataChange.postEditAffectedEnd < domainRange.endOffset)
            {
                int dataType = getFullDataRange(dataChange.postEditAffectedEnd, 0,
                        null, dataRange);

                if (dataType == DataProvider.DATA_TYPE_PLAIN_TEXT)
                {
                    mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedEnd, dataRange);
                    mDataProvider.setParaHeight(dataRange.endOffset - 1, -1);
                }

            }
            else
            {
                // We're at then end, so use the domain truncated range
                mDataProvider.getVisibleParagraphBounds(dataChange.postEditAffectedEnd - 1, dataRange);
            }
        }
        int paginateEnd = dataRange.endOffset;

        paginate(paginateStart, paginateEnd);

        // Also, make sure we invalidate any referenced objects.
        if (dataChange.affectedSubDocReferences != null && dataChange.affectedSubDocReferences.size() > 0)
        {
            // One zero-delta, one-character change is reused for every reference, so only wrapping
            // is redone.
            DataChange fakeChange = new DataChange();
            int size = dataChange.affectedSubDocReferences.size();
            for ( int i = 0; i < size; i++ )
            {
                mRenderEngine.invalidateLineCache();

                fakeChange.characterDelta = 0;
                fakeChange.preEditAffectedStart = dataChange.affectedSubDocReferences.elementAt(i);
                fakeChange.preEditAffectedEnd = fakeChange.preEditAffectedStart + 1;
                fakeChange.postEditAffectedStart = fakeChange.preEditAffectedStart;
                fakeChange.postEditAffectedEnd = fakeChange.preEditAffectedEnd;

                updateLineWrapping(fakeChange, mSelectionRects[0]);
            }
            mSelectionRects[0].set(0, mScrollYPos, mOffscreenWidth, mOffscreenHeight);	// make sure there isn't empty space at the bottom.
            mWrapUpdateShift = 0; // don't allow that scrolling through to redraw the bottom.
        }

        // Check the window and active doc
        if (windowIdx >= 0 && mDataProvider.doesDomainExist(dataChange.domain))
        {
            mActiveWindow.endOffset += dataChange.characterDelta;

            // Textboxes are measured by their start offset, and other domains by domain.
            mActiveWindow.numPixels = mActiveWindow.domain != DataProvider.DOMAIN_TEXTBOX ?
                        mDataProvider.getNumPixels(mActiveWindow.domain) :
                        getNumPixelsForTextbox(mActiveWindow.startOffset);

            // Check if there are any window things to do
            if (mActiveWindow.endOffset <= mActiveWindow.startOffset )
            {
                closeWindow(windowIdx);
                setActiveWindow(windowIdx - 1);
            }
            else
            {
                // Handle scrolls, etc here.
                if (mActiveWindow.numPixels > mOffscreenHeight &&
                        mActiveWindow.numPixels < mScrollYPos + mOffscreenHeight)
                {
                    mScrollYPos = mActiveWindow.numPixels - mOffscreenHeight;
                }
                else if (mActiveWindow.numPixels <= mOffscreenHeight)
                {
                    if (mScrollYPos > 0)
                        mScrollYPos = 0;
                }

                if (windowIdx >= 0)
                {
                    draw(windowIdx);
                }
            }
        }

        mObjectPool.releaseInstance(prevRange);
        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(domainRange);
    }

    private void handleSimpleDataChange(DataChange dataChange, int windowIdx)
    {
        // These alias the shared scratch rects. updateLineWrapping fills affectedRect in document
        // coordinates.
        XYRect affectedRect = mSelectionRects[0];
        XYRect shiftRect = mSelectionRects[1];

        mRenderEngine.invalidateLineCache();

        // Update the wrapping on this change and get the area that was effected
        updateLineWrapping(dataChange, mSelectionRects[0]);

        // Also, make sure we invalidate any referenced objects.
        if (dataChange.affectedSubDocReferences != null && dataChange.affectedSubDocReferences.size() > 0)
        {
            DataChange fakeChange = new DataChange();
            int size = dataChange.affectedSubDocReferences.size();
            for ( int i = 0; i < size; i++ )
            {
                mRenderEngine.invalidateLineCache();

                fakeChange.characterDelta = 0;
                fakeChange.preEditAffectedStart = dataChange.affectedSubDocReferences.elementAt(i);
                fakeChange.preEditAffectedEnd = fakeChange.preEditAffectedStart + 1;
                fakeChange.postEditAffectedStart = fakeChange.preEditAffectedStart;
                fakeChange.postEditAffectedEnd = fakeChange.preEditAffectedEnd;

                // Update the wrapping on this change and get the area that was effected
                updateLineWrapping(fakeChange, affectedRect);
            }
            affectedRect.set(0, mScrollYPos, mOffscreenWidth, mOffscreenHeight);	// make sure there isn't empty space at the bottom.
            mWrapUpdateShift = 0; // don't allow that scrolling through to redraw the bottom.
        }

        // Downconvert the affectedRect to the portion on screen.
        int drawStart = affectedRect.y;
        affectedRect.y -= mScrollYPos;

        if (windowIdx >= 0 && mDataProvider.doesDomainExist(dataChange.domain))
        {
            mActiveWindow.endOffset += dataChange.characterDelta;
            mActiveWindow.numPixels = mDataProvider.getNumPixels(mActiveWindow.domain);

            // Check if there are any window things to do
            if (mActiveWindow.endOffset <= mActiveWindow.startOffset )
            {
                closeWindow(windowIdx);
                setActiveWindow(windowIdx - 1);
            }
            else if (mActiveWindow.numPixels < mScrollYPos + mOffscreenHeight &&
                     mScrollYPos > 0)
            {
                // we have to shrink the active window, which requires special handling
                mScrollYPos = Math.max(0, mActiveWindow.numPixels - mOffscreenHeight);
                draw(windowIdx);
            }
            else if ((dataChange.flags & DataChange.FLAG_AUTONUMBERS_AFFECTED) == 0 &&
                     (dataChange.flags & DataChange.FLAG_ENDNOTES_AFFECTED) == 0 &&
                     (dataChange.flags & DataChange.FLAG_FOOTNOTES_AFFECTED) == 0 &&
                     (dataChange.flags & DataChange.FLAG_COMMENTS_AFFECTED) == 0)
            {
                // The shifted area starts where the old bottom of the changed band was, before the
                // wrap moved it. For example, with affected y 100, height 40 and shift 20, it
                // starts at 120 and runs to the bottom of the screen.
                shiftRect.y = affectedRect.Y2() - mWrapUpdateShift;
                shiftRect.x = 0;
                shiftRect.height = mOffscreenHeight - shiftRect.y;
                shiftRect.width = mOffscreenWidth;

                if (shiftRect.height > 0 && mWrapUpdateShift != 0)
                {
                    shiftArea(shiftRect, 0, mWrapUpdateShift);
                }

                if (affectedRect.Y2() > mOffscreenHeight)
                {
                    affectedRect.height = mOffscreenHeight - affectedRect.y;
                }

                // This clips the part above the screen. drawStart moves down by the amount cut off
                // so it still matches the new top. For example, y -30, height 50 and drawStart 270
                // become y 0, height 20 and drawStart 300.
                if (affectedRect.y < 0)
                {
                    drawStart = drawStart - affectedRect.y;
                    affectedRect.height = Math.max(0, affectedRect.height + affectedRect.y);
                    affectedRect.y = 0;
                }

                draw(affectedRect, drawStart);
                // A negative shift means content moved up and left a strip of that height empty at
                // the bottom. The strip is redrawn at its document y, which is its screen y plus
                // the scroll. For example, with shift -25 and height 320, the strip is y 295,
                // height 25.
                if (mWrapUpdateShift < 0)
                {
                    XYRect drawRect = (XYRect) mObjectPool.getInstance(WordToGoObjectPool.XYRECT);

                    mWrapUpdateShift = -mWrapUpdateShift;
                    drawRect.set(0, mOffscreenHeight - mWrapUpdateShift, mOffscreenWidth, mWrapUpdateShift);
                    draw(drawRect, drawRect.y + mScrollYPos);
                    mObjectPool.releaseInstance(drawRect);
                }
            }
            else
            {
                // Handle scrolls, etc here.
                setActiveWindow(windowIdx);

                // Only the top is clipped here. The whole window is redrawn if anything is
                // visible.
                if (affectedRect.y < 0)
                {
                    affectedRect.height = affectedRect.height + affectedRect.y;
                    affectedRect.y = 0;
                }

                if (affectedRect.height > 0)
                {
                    draw(windowIdx);
                }
            }
        }
        // The shift is used up, so the next update starts from zero.
        mWrapUpdateShift = 0;
    }

    /**
     * Debug check that each visible paragraph's stored height equals the sum of its line heights
     * in the line manager. Failures are reported only through Debug.debug_assert.
     */
    private void verifyIntegrity(int start, int end) {
        DataRange para  = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        ParaBounds bounds =
            (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);

        LineInfo line   = (LineInfo)mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);

        DataRange range     = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange rowRange  = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // Uses end - 1 so the paragraph holding the last character is found, not the one that
        // starts at end. An empty range (start == end) looks up end itself. Example: start 10, end
        // 20 looks up offset 19.
        mDataProvider.getVisibleParagraphBounds(start < end ? end - 1 : end, para);

        int endOffset = para.endOffset;

        mDataProvider.getVisibleParagraphBounds(start, para);

        int startOffset = para.startOffset;

        if (!mLineManager.verifyIntegrity(startOffset, endOffset)) {
            return;
        }

        while (para.startOffset < endOffset) {
            mDataProvider.getVisibleParagraphBounds(para.startOffset, para);

            // Queries the paragraph's last character so the bounds belong to this paragraph.
            mDataProvider.getParaInfo(para.endOffset - 1, bounds, null);

            // Send off an error message if this is a -1 height
            if (bounds.height >= 0) {
                int height  = 0;

                int lineIdx = mLineManager.getLineInfo(para.startOffset, line);

                while (line.startOffset < para.endOffset) {
                    mLineManager.getLineInfoByIdx(lineIdx, line);

                    height += line.height;

                    lineIdx++;
                    // Moves the loop test past this line; getLineInfoByIdx overwrites the rest on
                    // the next pass.
                    line.startOffset = line.endOffset;
                }

                if (bounds.height != height) {
                    boolean isReallyOK  = false;

                    // Check if this is an empty paragraph
                    if (bounds.startOffset == bounds.endOffset - 1) {
                        int level   = 0;

                        // The 0 / -1 values are reset before every getDataRange query.
                        range.startOffset   = 0;
                        range.endOffset     = -1;

                        int dataType = mDataProvider.getDataRange(
                                           bounds.startOffset, level, range);

                        // Walks outward through nesting levels while the data type at this offset
                        // is 1, until a row ending here is found.
                        while (dataType == DataProvider.DATA_TYPE_TABLE &&
                                 !isReallyOK) {
                            // Check if this a row end
                            mDataProvider.getRowInfo(bounds.startOffset,
                                                     level + 1, rowRange,
                                                     null);

                            if (rowRange.endOffset - 1 == bounds.startOffset) {
                                isReallyOK = true;
                            }
                            else {
                                level++;
                                range.startOffset   = 0;
                                range.endOffset     = -1;

                                dataType = mDataProvider.getDataRange(
                                               bounds.startOffset, level, range);
                            }
                        }
                    }

                    if (!isReallyOK) {
                        Debug.debug_assert(false, this, "Para Height does not equal total line height!");
                    }
                }
            }
            else {
                Debug.debug_assert(false, this, "-1 Paragraph Height found in verifyIntegrity()!");
            }

            para.startOffset = para.endOffset;
        }

        mObjectPool.releaseInstance(para);
        mObjectPool.releaseInstance(bounds);
        mObjectPool.releaseInstance(line);
        mObjectPool.releaseInstance(range);
        mObjectPool.releaseInstance(rowRange);
    }

    /**
     * Debug check that for domains 0 to 3 the summed paragraph heights, with each table row
     * counted once, equal getNumPixels for that domain.
     */
    private synchronized void verifyParaHeightsAndDomainPixels() {
        DataRange domainRange   =
            (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange tableRange    =
            (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        ParaBounds paraBounds   =
            (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
        DataRange rowCellRange  =
            (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        int domain, totalHeight;

        for (domain = DataProvider.DOMAIN_MAIN; domain < DataProvider.DOMAIN_TEXTBOX; domain++) {
            mDataProvider.getDomainRange(domain, domainRange);

            totalHeight         = 0;
            tableRange.startOffset  = domainRange.startOffset;

            while (tableRange.startOffset < domainRange.endOffset) {
                int resultLevel =
                     getFullDataRange(tableRange.startOffset,
                                      0, null,
                                      tableRange);

                // Are we just getting paragraph heights or row heights?
                if (resultLevel == 0) {
                    // There are no tables
                    paraBounds.startOffset = tableRange.startOffset;

                    while (paraBounds.startOffset < tableRange.endOffset) {
                        // Get the bounds of this paragraph
                        mDataProvider.getParaInfo(paraBounds.startOffset,
                                                  paraBounds, null);

                        totalHeight += paraBounds.height;

                        // Get the next paragraph
                        paraBounds.startOffset = paraBounds.endOffset;
                    }
                }
                else {
                    // These are table rows
                    rowCellRange.startOffset    = tableRange.startOffset;

                    while (rowCellRange.startOffset < tableRange.endOffset) {
                        // Get the row range
                        mDataProvider.getRowInfo(rowCellRange.startOffset,
                                                 1, rowCellRange,
                                                 null);

                        // Get the height of the last paragraph in the row
                        mDataProvider.getParaInfo(rowCellRange.endOffset - 1,
                                                  paraBounds, null);

                        totalHeight += paraBounds.height;

                        // Get the next row
                        rowCellRange.startOffset = rowCellRange.endOffset;
                    }
                }

                tableRange.startOffset = tableRange.endOffset;
            }

            if (totalHeight != mDataProvider.getNumPixels(domain)) {
                Debug.debug_assert(false, this,
                    "Error: Total Height in domain is != getNumPixels(" + domain
                    + ") [" + totalHeight + " != "
                    + mDataProvider.getNumPixels(domain) + "]!");
            }
        }

        mObjectPool.releaseInstance(domainRange);
        mObjectPool.releaseInstance(tableRange);
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(rowCellRange);
    }

    /**
     * Redraws each changed selection range in the window holding it, using the union rect rects[2]
     * clipped to the window. Windows are switched temporarily and the previous active window is
     * restored at the end.
     */
    private synchronized void updateAfterSelectionChange(SelectionChangeMessage selectionChange) {
        // The rect to redraw
        XYRect renderRect                   =
            (XYRect)mObjectPool.getInstance(WordToGoObjectPool.XYRECT);

        // The location of the block we're highlighting
        VerticalBlockLocation block         =
            (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

        // Cache the current selection
        DataRange selection                 =
            (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange normalizedSelection       =
                (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // Create a render state
        RenderParams renderParams           =
            (RenderParams)mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);

        // The place to render from
        XYPoint renderPoint                 =
            (XYPoint)mObjectPool.getInstance(WordToGoObjectPool.XYPOINT);

        // Remember the active window so it can be restored afterwards
        XYRect [] rects         = mSelectionRects;
        int backupActiveWindow  = mActiveWindowIdx;

        // Info for preventing redraws of the exact same thing
        int lastRenderTop               = -1;
        int lastRenderW                 = -1;
        int lastRenderH                 = -1;

        renderRect.set(0, 0, mOffscreenWidth, 0);

        // Invalidate the cell selection level
        if (selectionChange.changeSource != 1) {
            mSelectionTableLevel = -1;
        }

        // Get the current selection
        mDataProvider.getSelection(mCurrentSelection);

        // Normalize the current selection
        mCurrentNormSelection.copy(mCurrentSelection);

        mCurrentNormSelection.normalize();

        // Now process all the selection changes
        for (int i = 0; mLineManager.size() > 0 && i < selectionChange.numChanges; i++) {
            selectionChange.getSelectionByIndex(i, selection);

            normalizedSelection.copy(selection);
            normalizedSelection.normalize();

            int domain      =
                mDataProvider.getDomain(normalizedSelection.startOffset);

            int windowIdx   = findWindow(domain, selection.startOffset);

            // Redraw the changed selection in the window that holds it
            if (windowIdx >= 0) {
                setActiveWindow(windowIdx);

                getVerticalBlockByCharOffset(
                                normalizedSelection.startOffset, block);

                renderPoint.x = 0;
                renderPoint.y = block.startPixel;
                // Init the renderparams and then render our selection
                initRenderParams(renderParams, block.startOffset);

                // Get the selection rects for the selection
                getSelectionRects(renderParams, 0,
                                  selection, normalizedSelection,
                                  renderPoint, rects);

                // Our invalidate rect is the whole _new_ selection
                renderRect.set(rects[2]);

                // Store the y coord so we can optimize the redraw
                // by not redrawing more than one of the same
                int newRenderTop    = rects[2].y;

                // Convert to screen positions
                renderRect.y -= mScrollYPos;
                renderRect.x = 0;

                // Clip to the offscreen height
                renderRect.height = Math.min(renderRect.height,
                                        mOffscreenHeight - renderRect.y);

                renderRect.width = mOffscreenWidth;

                // Only the immediately previous redraw is compared, so consecutive changes that
                // map to the same band are drawn once.
                if (renderRect.width > 0 && renderRect.height > 0
                        && (newRenderTop != lastRenderTop ||
                            renderRect.width != lastRenderW ||
                            renderRect.height != lastRenderH)) {
                    // Remember what was drawn to skip identical redraws
                    lastRenderTop   = newRenderTop;
                    lastRenderW     = renderRect.width;
                    lastRenderH     = renderRect.height;

                    draw(renderRect, newRenderTop);
                }
            }
        }

        // Finally set the active window back to the real active window
        setActiveWindow(backupActiveWindow);

        mObjectPool.releaseInstance(renderParams);
        mObjectPool.releaseInstance(renderPoint);
        mObjectPool.releaseInstance(renderRect);
        mObjectPool.releaseInstance(selection);
        mObjectPool.releaseInstance(normalizedSelection);
        mObjectPool.releaseInstance(block);
    }

    /**
     * We got a show selection message, so show the current selection.
     * A comment window is closed when the selection lies in the body.
     *
     * @param  message    the selection message
     */
    private synchronized void showSelection(ShowSelectionMessage message) {
        // If we weren't told our cell level
        if (mSelectionTableLevel == -1) {
            // Get the new selection
            getSelection();
        }

        // close the comment window if exists and selection is made in the BODY
        if (mDataProvider.getDomain(mCurrentSelection.startOffset) ==
                DataProvider.DOMAIN_MAIN &&
                message.mType != ShowSelectionMessage.TYPE_TOUCH_SCREEN &&
                mWindows[1] != null) {
            // Window 1 is closed when the selection moves into the main domain, unless the show
            // type is TYPE_TOUCH_SCREEN.
            closeWindow(1);
        }

        // Show our selection
        showSelection(message.mType, mCurrentSelection,
                      mCurrentNormSelection);
    }

    /**
     * Scrolls the window that holds the selection so that the selection
     * is visible, opening a window for it if needed.
     *
     * @param showSelectionType    how we want to show the selection
     * @param selection            the selection to show
     * @param normSelection        the normalized selection
     */
    private synchronized void showSelection(int showSelectionType,
    										DataRange selection,
    										DataRange normSelection) {
        VerticalBlockLocation block     =
            (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
        RenderParams renderParams       =
            (RenderParams)mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);
        XYRect mOnscreenRect            =
            (XYRect)mObjectPool.getInstance(WordToGoObjectPool.XYRECT);
        XYRect [] rects                 = mSelectionRects;
        XYPoint renderPoint             =
            (XYPoint)mObjectPool.getInstance(WordToGoObjectPool.XYPOINT);

        boolean followActiveEdge        = true;
        boolean dontNeedToShowAll       = false;
        boolean drawBeforeShowSelection = false;
        boolean forceTop                = false;

        // Check to see if the selection is in the body domain or some other
        // window.
        int domain  = mDataProvider.getDomain(selection.startOffset);

        int windowIdx   = findWindow(domain, selection.startOffset);

        // If the selection has no window yet, open one for it
        if (windowIdx < 0) {
            // A newly opened window is drawn before scrolling so that the scroll works on drawn
            // content.
            drawBeforeShowSelection = true;

            // open a window for the selection
            windowIdx = openSubDomainWindowInternal(mDataProvider.getDomain(selection.startOffset),
                                                    selection.startOffset);
        }

        if (windowIdx < 0) {
            throw new WordToGoException(WordToGoErrors.UNABLE_TO_OPEN_SUBWINDOW);
        }

        setActiveWindow(windowIdx);

        // If this is the current selection, the window gets focus
        if (selection.startOffset == mCurrentSelection.startOffset
                && selection.endOffset == mCurrentSelection.endOffset) {
            setFocusWindow(windowIdx);
        }

        // Was a window opened?  If so, draw it now
        if (drawBeforeShowSelection) {
            draw(windowIdx);
        }

        // Set up the onscreen rect
        mOnscreenRect.set(mScrollXPos, mScrollYPos, mOffscreenWidth,
                          mOffscreenHeight);

        int newY    = mScrollYPos;
        int newX    = mScrollXPos;

        // Start at the beginning of the normalized selection
        int charPos = normSelection.startOffset;

        // Find the block at the start of the selection
        getVerticalBlockByCharOffset(charPos, block);
        initRenderParams(renderParams, block.startOffset);

        // Convert the document y position to a real location
        renderPoint.y = block.startPixel;

        // Get the selection rects for the selection
        getSelectionRects(renderParams, 0, selection,
                          normSelection, renderPoint, rects);

        // Types 2, 3 and 9 scroll minimally to the whole selection, type 4 puts the selection at
        // the top left, and every other type follows rects[1].
        switch (showSelectionType) {
        case ShowSelectionMessage.TYPE_TEXT_EDIT:
        case ShowSelectionMessage.TYPE_FIND:
        case ShowSelectionMessage.TYPE_GOTO_BOOKMARK:
            dontNeedToShowAll   = false;
            followActiveEdge    = false;

            break;

        case ShowSelectionMessage.TYPE_TAP:
            forceTop            = true;

            break;

        default:
            dontNeedToShowAll   = false;
            followActiveEdge    = true;
        }

        // Look up the data range at the selection's check position
        DataRange row   = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        getFullDataRange(getCharToCheck(selection), 0, null, row);

        mObjectPool.releaseInstance(row);

        // The visible part of the selection
        XYRect intersectRect    =
            (XYRect)mObjectPool.getInstance(WordToGoObjectPool.XYRECT);

        intersectRect.set(mOnscreenRect);
        // The part of the selection currently visible.
        intersectRect.intersect(rects[2]);

        if (forceTop)    {
            newY = rects[2].y;
            newX = 0;
        }
        // The selection is already visible enough, so stay put
        else if (dontNeedToShowAll
                && (intersectRect.width >= mOnscreenRect.width / 2
                    && intersectRect.height >= mOnscreenRect.height / 2
                    || (rects[2].width == intersectRect.width
                        && rects[2].height == intersectRect.height))) {
            newX            = mScrollXPos;
            newY            = mScrollYPos;
        }
        // Just scroll up and over far enough to see it
        else if (!followActiveEdge) {
            // Y first
            if (rects[2].height <= mOnscreenRect.height) {
                // Do we already contain the selection?
                if (rects[2].y < mScrollYPos) {
                    newY    = rects[2].y;
                }
                else if (rects[2].Y2() > mOnscreenRect.Y2())
                    newY = rects[2].Y2() - mOnscreenRect.height;
            }
            // Selection is too tall so just top left corner
            else {
                newY = rects[0].y;
            }

            // X next
            if (rects[2].width <= mOnscreenRect.width) {
                // Do we already contain the selection?
                if (rects[2].x < mScrollXPos) {
                    newX    = rects[2].x;
                }
                else if (rects[2].X2() > mOnscreenRect.X2()) {
                    newX = rects[2].X2() - mOnscreenRect.width;
                }
            }
            // Selection is too wide so just top left corner
            else {
                newX = rects[0].x;
            }
        }
        else if (mInCellMode) {
            // Cell mode with type 8 scrolls only when less than 30 px of the selection is visible
            // on an axis, and then brings in at most 30 px of it. Example: view y 100..300,
            // selection 400..500, so newY = min(500, 430) - 200 = 230 and rows 400..430 sit at the
            // bottom.
            if (showSelectionType == ShowSelectionMessage.TYPE_VERTICAL_CELL_MOVEMENT) {
                // Y first
                if (intersectRect.height < 30) {
                    // Do we already contain the selection?
                    if (rects[2].y < mScrollYPos) {
                        newY    = Math.max(rects[2].y,
                                           rects[2].Y2() - 30);
                    }
                    else if (rects[2].Y2() > mOnscreenRect.Y2()) {
                        newY = Math.min(rects[2].Y2(),
                                        rects[2].y + 30) - mOnscreenRect.height;
                    }
                }

                // X next
                if (intersectRect.width < 30) {
                    // Do we already contain the selection?
                    if (rects[2].x < mScrollXPos) {
                        newX    = Math.max(rects[2].x,
                                          rects[2].X2() - 30);
                    }
                    else if (rects[2].X2() > mOnscreenRect.X2()) {
                        newX = Math.min(rects[2].X2(),
                                        rects[2].x + 30) - mOnscreenRect.width;
                    }
                }
            }
            else {
                // Y first
                // Do we already contain the selection?
                if (rects[2].y < mScrollYPos) {
                    newY    = rects[2].y;
                }
                else if (rects[2].Y2() > mOnscreenRect.Y2()) {
                    // Brings the bottom in with a 5 px margin, but never scrolls past the
                    // selection's top.
                    newY = Math.min(rects[2].y,
                                    rects[2].Y2() -(mOnscreenRect.height - 5));
                }

                // Make sure the top is visible
                newY    = Math.min(newY, rects[2].y);

                // X next
                // Do we already contain the selection?
                if (rects[2].x < mScrollXPos) {
                    newX    = rects[2].x;
                }
                else if (rects[2].X2() > mOnscreenRect.X2()) {
                    newX = Math.min(rects[2].x,
                                    rects[2].X2() - (mOnscreenRect.width - 5));
                }

                // Make sure the left edge is visible
                newX    = Math.min(newX, rects[2].x);
            }
        }
        else {
            XYRect followRect   = null;

            if (followActiveEdge) {
                followRect = rects[1];
            }
            else {
                followRect = rects[0];
            }

            // The order of the edge checks differs by direction, and the later check wins when the
            // followed rect is larger than the view. For a forward selection the right and bottom
            // edges win; for a backward one the left and top edges win.
            if (selection.startOffset <= selection.endOffset) {
                // Scroll so that the active point is visible
                // X first
                // Do we already contain the selection?
                if (followRect.x < mOnscreenRect.x) {
                    newX    = followRect.x;
                }

                // Rebuilt after each change so the next check compares against the updated
                // position.
                mOnscreenRect.set(newX, newY, mOffscreenWidth, mOffscreenHeight);

                if (followRect.X2() > mOnscreenRect.X2()) {
                    newX = followRect.X2() - mOnscreenRect.width;
                }

                // Y next
                // Do we already contain the selection?
                if (followRect.y < mOnscreenRect.y) {
                    newY    = followRect.y;
                }

                // Did the x change?
                mOnscreenRect.set(newX, newY, mOffscreenWidth, mOffscreenHeight);

                if (followRect.Y2() > mOnscreenRect.Y2()) {
                    newY = followRect.Y2() - mOnscreenRect.height;
                }
            } else {
                // X first
                // Do we already contain the selection?
                if (followRect.X2() > mOnscreenRect.X2()) {
                    newX = followRect.X2() - mOnscreenRect.width;
                }

                // Did the x change?
                mOnscreenRect.set(newX, newY, mOffscreenWidth, mOffscreenHeight);

                if (followRect.x < mOnscreenRect.x) {
                    newX    = followRect.x;
                }

                // Y next
                if (followRect.Y2() > mOnscreenRect.Y2()) {
                    newY = followRect.Y2() - mOnscreenRect.height;
                }

                // Did the x change?
                mOnscreenRect.set(newX, newY, mOffscreenWidth, mOffscreenHeight);

                if (followRect.y < mOnscreenRect.y) {
                    newY    = followRect.y;
                }
            }
        }

        // Did the scroll positions change?
        if (newY != mScrollYPos || newX != mScrollXPos) {
            int yDelta  = newY - mScrollYPos;
            int xDelta  = newX - mScrollXPos;

            // Small moves scroll incrementally, x before y; larger ones set the positions directly
            // and redraw everything.
            if (Math.abs(xDelta) < mOffscreenHeight
                && Math.abs(yDelta) < mOffscreenWidth) {
                if (xDelta != 0) {
                    scroll(false, xDelta);
                }

                if (yDelta != 0) {
                    scroll(true, yDelta);
                }
            }
            // Too far to scroll, so just jump and redraw
            else {
                mScrollYPos = newY;
                mScrollXPos = newX;

                draw();
            }
        }

        // Make the focus window the active window again
        setActiveWindow(mFocusWindowIdx);

        mObjectPool.releaseInstance(renderParams);
        mObjectPool.releaseInstance(renderPoint);
        mObjectPool.releaseInstance(intersectRect);
        mObjectPool.releaseInstance(mOnscreenRect);
        mObjectPool.releaseInstance(block);
    }

    public synchronized void redraw() {
        draw();
    }

    /**
     * The window at windowIdx must exist. The old focus window is cleared and redrawn before the
     * new one is recorded and drawn, and the cached cell level is invalidated.
     */
    private void setFocusWindow(final int windowIdx) {
        if (windowIdx != mFocusWindowIdx) {
            mWindows[windowIdx].focus   = true;

            if (mFocusWindowIdx >= 0 && mWindows[mFocusWindowIdx] != null) {
                mWindows[mFocusWindowIdx].focus = false;

                draw(mFocusWindowIdx);
            }

            mFocusWindowIdx = windowIdx;

            draw(mFocusWindowIdx);

            mSelectionTableLevel    = -1;
        }
    }

    /**
     * Save the state of the current window and set the windowIdx as the
     * new active window.
     *
     * @param    windowIdx        the index of the window to make active.
     *
     */
    private void setActiveWindow(final int windowIdx) {
        // Saves the shared scroll, cursor and size fields into the old window before switching,
        // then loads them from the new one. The index must refer to a non-null window. Passing the
        // current index does nothing, so nothing is reloaded from the window.
        if (windowIdx != mActiveWindowIdx) {
            // Save the old active window's state
            if (mActiveWindowIdx >= 0) {
                // The active window's size lives in mOffscreenWidth and mOffscreenHeight while it
                // is active, so it is written back here.
                mActiveWindow.location.width    = mOffscreenWidth;
                mActiveWindow.location.height   = mOffscreenHeight;
                mActiveWindow.scrollYPos        = mScrollYPos;
                mActiveWindow.scrollXPos        = mScrollXPos;
                mActiveWindow.cursorXPos        = mCursorXPos;
                mActiveWindow.cursorYPos        = mCursorYPos;
                mActiveWindow.scrollableWidth   = mScrollableWidth;
            }

            mActiveWindowIdx    = windowIdx;
            mActiveWindow       = mWindows[mActiveWindowIdx];

            mOffscreenWidth     = mActiveWindow.location.width;
            mOffscreenHeight    = mActiveWindow.location.height;
            mVertScrollbar      = mActiveWindow.vertScrollbar;
            mHorzScrollbar      = mActiveWindow.horzScrollbar;
            mScrollYPos         = mActiveWindow.scrollYPos;
            mScrollXPos         = mActiveWindow.scrollXPos;
            mCursorXPos         = mActiveWindow.cursorXPos;
            mCursorYPos         = mActiveWindow.cursorYPos;
            mScrollableWidth    = mActiveWindow.scrollableWidth;
        }
    }

    /**
     * Create a child window of this one.
     *
     * @param domain    The domain ID of the window to create.
     * @param textBoxOffset The offset of the textbox to create if we are
     *                      creating a textbox window.
     * @param absX
     * @param absY
     * @param width
     * @param height    The location of the window.
     *
     * @return the new window
     */
    private ViewWindow createWindow(final int domain, final int textBoxOffset,
                                    final int absX, final int absY,
                                    final int width, final int height) {
        // Domain 4 takes its range and pixel count from the textbox at textBoxOffset; other
        // domains use the domain's own range and pixel count.
        ViewWindow newWindow    = new ViewWindow();
        DataRange tempRange     =
            (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        VerticalBlockLocation block =
            (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

        // Get the range for the domain
        if (domain == DataProvider.DOMAIN_TEXTBOX) {
            mDataProvider.getTextboxRangeByOffset(textBoxOffset, tempRange);
        }
        else {
            mDataProvider.getDomainRange(domain, tempRange);
        }

        // The block at the range's first character supplies the window's starting pixel.
        mDataProvider.getVerticalBlockByCharOffset(tempRange.startOffset,
                                                  0, 0, block);

        // Pass values back in the window header
        newWindow.domain        = domain;
        newWindow.startOffset   = tempRange.startOffset;
        newWindow.endOffset     = tempRange.endOffset;
        newWindow.startPixel    = block.startPixel;
        newWindow.numPixels     = domain != DataProvider.DOMAIN_TEXTBOX ?
                                  mDataProvider.getNumPixels(domain) : getNumPixelsForTextbox(textBoxOffset);

        // Pick the window title for the domain
        switch (domain) {
        // Domain 0 has no title.
        case DataProvider.DOMAIN_MAIN:
            break;

        case DataProvider.DOMAIN_FOOTNOTE:
            newWindow.title = mResourceManager.loadString(ResourceManager.FOOTNOTES_WINDOW_TITLE);

            break;

        case DataProvider.DOMAIN_COMMENT:
            newWindow.title = mResourceManager.loadString(ResourceManager.ANNOTATION_WINDOW_TITLE);

            break;

        case DataProvider.DOMAIN_ENDNOTE:
            newWindow.title = mResourceManager.loadString(ResourceManager.ENDNOTES_WINDOW_TITLE);

            break;

        case DataProvider.DOMAIN_TEXTBOX:
            newWindow.title = mResourceManager.loadString(ResourceManager.TEXTBOX_WINDOW_TITLE);

            break;
        }

        // Set up the original position of the window
        if (domain != DataProvider.DOMAIN_MAIN) {
            // The titlebar location
            newWindow.titleBar.set(absX, absY, mCanvasManager.getWidth(),
                      mCanvasManager.getTitleBarHeight() + 4);

            // The window location
            int maxHeight   = height - newWindow.titleBar.height;

            newWindow.location.set(absX, newWindow.titleBar.Y2(),
                               (width - 5), (maxHeight - 5));
        }
        // The body window has no title bar
        else {
            newWindow.location.set(absX, absY,
                               (width - 5), (height - 5));
        }

        // Place the scrollbars to the right of and below the window
        newWindow.vertScrollbar.set(newWindow.location.X2(), newWindow.location.y,
                5, newWindow.location.height);

        newWindow.horzScrollbar.set(newWindow.location.x, newWindow.location.Y2(),
                newWindow.location.width, 5);

        // Start scrolled to the top left
        newWindow.scrollXPos        = 0;
        newWindow.scrollYPos        = 0;
        newWindow.scrollableWidth   = 0;

        // Return the pooled objects
        mObjectPool.releaseInstance(tempRange);
        mObjectPool.releaseInstance(block);

        return newWindow;
    }

    private int getNumPixelsForTextbox(
        int textBoxOffset)
    {
        DataRange tbRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange range = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange blockRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        ParaBounds paraBounds = (ParaBounds) mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);

        int dataType;
        int height;

        height = 0;

        mDataProvider.getTextboxRangeByOffset(textBoxOffset, tbRange);

        range.startOffset = tbRange.startOffset;

        while (range.startOffset < tbRange.endOffset)
        {
            // Each pass bounds getDataRange by the textbox end again, because the previous call
            // narrowed range.endOffset to one block.
            range.endOffset = tbRange.endOffset;

            dataType = mDataProvider.getDataRange(range.startOffset, 0, range);

            blockRange.startOffset = range.startOffset;

            // Add up the heights of the paragraphs in the block
            //
            while (blockRange.startOffset < range.endOffset)
            {
                if (dataType == DataProvider.DATA_TYPE_PLAIN_TEXT)
                {
                    mDataProvider.getVisibleParagraphBounds(blockRange.startOffset, blockRange);
                }
                else
                {
                    mDataProvider.getRowInfo(blockRange.startOffset, 1, blockRange, null);
                }

                // The height is read at the last character of the block, since endOffset is
                // exclusive.
                mDataProvider.getParaInfo(blockRange.endOffset - 1, paraBounds, null);

                height += paraBounds.height;

                // Progress depends on the provider returning an endOffset past startOffset; an
                // empty block would not advance.
                blockRange.startOffset = blockRange.endOffset;
            }

            range.startOffset = range.endOffset;
        }

        mObjectPool.releaseInstance(tbRange);
        mObjectPool.releaseInstance(range);
        mObjectPool.releaseInstance(blockRange);
        mObjectPool.releaseInstance(paraBounds);

        return (height);
    }

    private void closeWindow(
        int idx)
    {
        // The space freed is the closed window's content, title bar and horizontal scrollbar. It
        // goes to the window above it, so idx must be at least 1.
        int height = mWindows[idx].location.height + mWindows[idx].titleBar.height + mWindows[idx].horzScrollbar.height;

        mWindows[idx - 1].location.height += height;
        mWindows[idx - 1].vertScrollbar.height += height;
        // The horizontal scrollbar moves down by the same amount so it stays at the bottom of the
        // enlarged window.
        mWindows[idx - 1].horzScrollbar.y += height;
        mWindows[idx] = null;

        if (idx == mActiveWindowIdx)
        {
            setActiveWindow(idx - 1);
        }
        else
        {
            mOffscreenHeight += height;
        }

        // The else branch redraws window idx - 1 directly, because it would not otherwise be drawn
        // here after growing.
        if (idx == mFocusWindowIdx)
        {
            setFocusWindow(idx - 1);
        }
        else
        {
            draw(idx - 1);
        }
    }

    private int findWindow(
        int domain,
        int textBoxOffset)
    {
        for (int i = 0; i < mWindows.length; ++i)
        {
            if ((mWindows[i] != null) && (mWindows[i].domain == domain))
            {
                // For a textbox, we need to compare stored offsets as there may
                // be multiple textbox windows open at a time.
                //
                if (domain == DataProvider.DOMAIN_TEXTBOX)
                {
                    // The end offset is exclusive, so a textbox starting exactly at another
                    // window's end does not match it.
                    if ((textBoxOffset >= mWindows[i].startOffset) && (textBoxOffset < mWindows[i].endOffset))
                    {
                        return i;
                    }
                }
                else
                {
                    return i;
                }
            }
        }

        // Returns the first matching slot, or -1 when no window shows that domain.
        return -1;
    }

    private void pushWindow()
    {
        // The clip includes the scrollbar widths so scrollbars are drawn inside it. Every push
        // must be matched by popWindow while mActiveWindow is unchanged.
        mCanvasManager.pushClipRect(mActiveWindow.location.x, mActiveWindow.location.y,
            mActiveWindow.location.width + mVertScrollbar.width, mActiveWindow.location.height + mHorzScrollbar.height);

        mCanvasManager.translate(mActiveWindow.location.x, mActiveWindow.location.y);
    }

    private void popWindow()
    {
        // The translation is undone before the clip is popped, which reverses the order used in
        // pushWindow.
        mCanvasManager.translate(-mActiveWindow.location.x, -mActiveWindow.location.y);

        mCanvasManager.popClipRect();
    }

    private void getSelection()
    {
        int charToCheck;
        int dataType;

        DataRange dataRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // Initialize our selection range.
        //
        mDataProvider.getSelection(mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mCurrentNormSelection.normalize();
        mSelectionTableLevel = 0;
        mInCellMode = false;

        // Check the cell containment for each table level.  If there is a level where
        // the selection is in the row but not in a particular cell, break
        // out of the loop.
        //
        for (;;)
        {
            charToCheck = getCharToCheck(mCurrentSelection);
            dataType = getFullDataRange(charToCheck, mSelectionTableLevel, ((mSelectionTableLevel > 0) ? cellRange : null), dataRange);

            if ((dataType != DataProvider.DATA_TYPE_PLAIN_TEXT) &&
                    (mCurrentNormSelection.startOffset >= dataRange.startOffset) &&
                    (mCurrentNormSelection.endOffset <= dataRange.endOffset))
            {
                mDataProvider.getCellRange(charToCheck, mSelectionTableLevel + 1, cellRange);

                if ((mCurrentNormSelection.startOffset == cellRange.startOffset) &&
                        (mCurrentNormSelection.endOffset == cellRange.endOffset))
                {
                    mInCellMode = true;
                    break;
                }
                else if ((mCurrentNormSelection.startOffset >= cellRange.startOffset) &&
                        (mCurrentNormSelection.endOffset <= cellRange.endOffset))
                {
                    mSelectionTableLevel++;
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }

        mObjectPool.releaseInstance(dataRange);
        mObjectPool.releaseInstance(cellRange);
    }

    private void reset()
    {
        // Zoom and table compression are set before the caches are cleared, so the new layout uses
        // them.
        mRenderEngine.setZoom(mZoomLevel);
        mRenderEngine.setTableCompress(mCompressTables);
        clearVerticalBlockWidths();
        clearCache();

        mDataProvider.resetViewData();
        mLineManager.reset();

        resetCursorXPos();
        resetCursorYPos();

        // Reset the scrollbar offsets
        mScrollXPos = -1;
        mScrollYPos = -1;

        // The selection is re-read before the windows are rebuilt, and setActiveWindow and
        // setFocusWindow run afterwards.
        getSelection();

        for (int i = 0; i < mWindows.length; ++i)
        {
            mWindows[i] = null;
        }

        mActiveWindowIdx = -1;
        mFocusWindowIdx = -1;
        // After a reset there is one window covering the whole canvas; setMaxGraphicHeights reads
        // it.
        mWindows[0] = createWindow(0, 0, 0, 0, mCanvasManager.getWidth(), mCanvasManager.getHeight());

        setMaxGraphicHeights(mWindows[0]);

        setActiveWindow(0);

        setFocusWindow(0);

        mCurrRevisionValid = false;
    }

    private void setMaxGraphicHeights(ViewWindow fullWindow)
    {
        // Margin subtracted from both maximum graphic heights.
        final int PIXEL_BUFFER = 8;
        // With a window height of 400, the main limit is 320 - 8 = 312. With a canvas of 400, a
        // scrollbar of 10, an empty title bar and getTitleBarHeight() of 16, the sub-domain limit
        // is 400 - 200 - 10 - 0 - 10 - 20 - 8 = 152.
        int mainDomainWindowHeight = (fullWindow.location.height * 8) / 10;
        int fullSubDomainHeight = mCanvasManager.getHeight() - (fullWindow.location.height / 2) - fullWindow.horzScrollbar.height
        - fullWindow.titleBar.height;
        int subDomainWindowHeight = fullSubDomainHeight - fullWindow.horzScrollbar.height - (mCanvasManager.getTitleBarHeight() + 4);

        mCanvasManager.setMaxGraphicHeights(mainDomainWindowHeight - PIXEL_BUFFER, subDomainWindowHeight - PIXEL_BUFFER);
        mPaginationCanvasManager.setMaxGraphicHeights(mainDomainWindowHeight - PIXEL_BUFFER, subDomainWindowHeight - PIXEL_BUFFER);
    }

    private void moveIntoCell()
    {
        DataRange range = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // A width of 0 means there is no cell to enter, and the selection is left unchanged.
        int width = getCellWidthAndRange(mCurrentNormSelection.startOffset, mSelectionTableLevel + 1, null);

        if (width > 0)
        {
            resetCursorXPos();

            mCurrentSelection.startOffset = mCurrentNormSelection.startOffset;
            // The selection collapses to a caret at the start of the old selection before the
            // level is raised.
            mCurrentSelection.endOffset = mCurrentSelection.startOffset;

            mSelectionTableLevel++;

            range.startOffset = 0;
            range.endOffset = -1;

            int dataType = mDataProvider.getDataRange(mCurrentSelection.startOffset, mSelectionTableLevel, range);
            mInCellMode = false;

            // When the new level is itself a row, the whole next-level cell becomes the selection
            // in cell mode instead of a caret.
            if (dataType == DataProvider.DATA_TYPE_TABLE)
            {
                mInCellMode = true;
                mDataProvider.getCellRange(mCurrentSelection.startOffset, mSelectionTableLevel + 1, mCurrentSelection);
            }

            mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);

            sendShowSelectionMessage(ShowSelectionMessage.TYPE_GENERAL_KEY_MOVEMENT);
        }

        mObjectPool.releaseInstance(range);
    }

    private void moveOutOfCell()
    {
        resetCursorXPos();

        // The cell range is taken at the level before the decrement, so this line must stay ahead
        // of mSelectionTableLevel--.
        mDataProvider.getCellRange(mCurrentNormSelection.startOffset, mSelectionTableLevel, mCurrentSelection);
        mCurrentNormSelection.copy(mCurrentSelection);
        mSelectionTableLevel--;

        mSelectionChanger.setSelection(mCurrentSelection.startOffset, mCurrentSelection.endOffset, 1);
        mInCellMode = true;

        sendShowSelectionMessage(ShowSelectionMessage.TYPE_GENERAL_KEY_MOVEMENT);
    }

    private int slideToEditableOffset(
        int offset,
        int tableLevel,
        boolean slideLeft)
    {
        DataRange dataRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        int offsetInternal;

        // if at the end of the window, immediately subtract 1 to get the the actual character to the left of the tap
        if (offset == mActiveWindow.endOffset)
        {
            offsetInternal = offset - 1;
        }
        else
        {
            offsetInternal = offset;
        }

        if (!(mDataProvider.getEditableRange(offsetInternal, dataRange)))
        {
            // This compares the caller's offset, not offsetInternal. An offset already at the
            // start of the non-editable range stays where it is.
            if (offset != dataRange.startOffset)
            {
                offsetInternal = slideLeft ? dataRange.startOffset : dataRange.endOffset;
            }
            else
            {
                offsetInternal = offset;
            }
        }

        mObjectPool.releaseInstance(dataRange);

        return (offsetInternal);
    }

    /**
     * return true if the insertion point lies in a hidden, non-editable last line of the text block
     */
    private boolean isInsertionPointInTrailingHiddenText(
        DataRange selection,
        DataRange textBlockRange)
    {
        boolean isInTrailingHiddenText = false;

        DataRange editableRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);

        // Only a caret (empty selection) can be in trailing hidden text.
        if (selection.startOffset == selection.endOffset)
        {
            int insertionPoint = selection.endOffset;
            // The non-editable range must start inside the block and reach its end.
            if (!mDataProvider.getEditableRange(insertionPoint, editableRange) && (editableRange.startOffset < textBlockRange.endOffset)
                    && (editableRange.endOffset >= textBlockRange.endOffset))
            {
                mLineManager.getLineInfo(textBlockRange.endOffset - 1, lineInfo);

                if ((editableRange.startOffset <= lineInfo.startOffset) && isRangeHidden(lineInfo.startOffset, lineInfo.endOffset))
                {
                    if ((insertionPoint >= lineInfo.startOffset) && (insertionPoint < lineInfo.endOffset))
                    {
                        isInTrailingHiddenText = true;
                    }
                }
            }
        }
        mObjectPool.releaseInstance(editableRange);
        mObjectPool.releaseInstance(lineInfo);
        return isInTrailingHiddenText;
    }

    private boolean isRangeHidden(
        int startOffset,
        int endOffset)
    {
        boolean visible = false;

        DisplayableRange range = (DisplayableRange) mObjectPool.getInstance(WordToGoObjectPool.DISPLAYABLE_RANGE);

        int currOffset = startOffset;

        // Reversed bounds are swapped. An empty range counts as visible, so it is never reported
        // as hidden.
        if (startOffset > endOffset)
        {
            currOffset = endOffset;
            endOffset = startOffset;
        }

        if (currOffset == endOffset)
        {
            visible = true;
        }
        else
        {
            // The scan stops at the first displayable range.
            while (!visible && (currOffset < endOffset))
            {
                visible = mDataProvider.getDisplayableRange(currOffset, range);
                currOffset = range.endOffset;
            }
        }

        mObjectPool.releaseInstance(range);

        return !visible;
    }

    private void jumpForTapChar(
        int tapChar,
        int charOffset)
    {
        int currDomain = mDataProvider.getDomain(charOffset);

        DataRange range = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

        // From the main domain the jump goes to the note, comment or textbox, with a caret at its
        // start. From any other domain it goes back to the reference in the main domain, selecting
        // one character.
        if (currDomain == DataProvider.DOMAIN_MAIN)
        {
            getRangeInReferenceDomain(tapChar, charOffset, range);

            mSelectionChanger.setSelection(range.startOffset, range.startOffset, 1);
            sendShowSelectionMessage(ShowSelectionMessage.TYPE_TAP);
        }
        else
        {
            getRangeInMainDomain(tapChar, charOffset, range);
            showSelection(ShowSelectionMessage.TYPE_GENERAL_KEY_MOVEMENT, range, range);
        }

        mObjectPool.releaseInstance(range);
    }

    private void getRangeInReferenceDomain(
        int tapChar,
        int charOffset,
        DataRange range)
    {
        switch (tapChar)
        {
            case 1:
                mDataProvider.getEndnoteRange(charOffset, range);
                break;

            case 2:
                mDataProvider.getFootnoteRange(charOffset, range);
                break;

            case 3:
                mDataProvider.getCommentRange(charOffset, range);
                break;

            case 4:
                mDataProvider.getTextboxRange(charOffset, range);
                break;
        }
    }

    private void getRangeInMainDomain(
        int tapChar,
        int charOffset,
        DataRange range)
    {
        switch (tapChar)
        {
            case 1:
                range.startOffset = mDataProvider.getEndnoteReferenceOffset(charOffset);
                break;

            case 2:
                range.startOffset = mDataProvider.getFootnoteReferenceOffset(charOffset);
                break;

            case 3:
                range.startOffset = mDataProvider.getCommentReferenceOffset(charOffset);
                break;
        }

        range.endOffset = range.startOffset + 1;
    }

    private boolean handleFieldClick(
        int offset)
    {
        mDataProvider.getFieldInformation(offset, mFieldInfo);

        if (mFieldInfo.getFieldType() == 2)
        {
            // An internal link jumps only once pagination reaches 100 percent. Before that the
            // click is still reported as handled.
            if (mPaginationThread.getPercentComplete() == 100)
            {
                int bookmark = mFieldInfo.getInternalHyperlinkData();

                jumpToBookmark(bookmark);
            }
        }
        else if (mFieldInfo.getFieldType() == 1)
        {
            HyperlinkLaunchMessage msg = (HyperlinkLaunchMessage) mObjectPool
                .getInstance(WordToGoObjectPool.HYPERLINK_LAUNCH_MESSAGE);

            msg.url = mFieldInfo.getExternalHyperlinkData();

            mListenerManager.broadcastMessage(WordToGoListenerDefines.HYPERLINK_LAUNCH_MESSAGE, msg);

            // The message goes back to the pool right after the broadcast, so listeners must not
            // keep it.
            mObjectPool.releaseInstance(msg);
        }
        else
        {
            // Returning false leaves the click to the caller for any other field type.
            return (false);
        }

        return (true);
    }

    private int getSelectedTapChar(
        int startOffset,
        int endOffset,
        DataRange tapCharRange)
    {
        DisplayableRange range = (DisplayableRange) mObjectPool.getInstance(WordToGoObjectPool.DISPLAYABLE_RANGE);
        boolean isField = false;
        int fieldOffset = 0;
        int numDisplayableChars = 0;
        int savedOffset = 0;
        int tapChar = 0;

        if (startOffset > endOffset)
        {
            int temp = endOffset;
            endOffset = startOffset;
            startOffset = temp;
        }

        for (int currOffset = startOffset; currOffset < endOffset; currOffset = range.endOffset)
        {
            if (mDataProvider.getDisplayableRange(currOffset, range))
            {
                // A field is noted only when the first displayable range has flag 2 set.
                if ((numDisplayableChars == 0) && ((range.flags & 2) != 0))
                {
                    isField = true;
                    fieldOffset = range.startOffset;
                }

                // Counts are clipped to the selection. With selection 10..12, displayable 8..11
                // and hidden 11..12, the count is min(12, 11) - max(10, 8) = 1 and savedOffset is
                // 10.
                savedOffset = Math.max(startOffset, range.startOffset);
                numDisplayableChars += Math.min(endOffset, range.endOffset) - savedOffset;
            }
        }

        if (numDisplayableChars == 1)
        {
            // The selected segment contains a single displayable character.  Check to
            // see if it is a tappable character.
            tapChar = mRenderEngine.getTapChar(mDataProvider, savedOffset);

            if (tapCharRange != null)
            {
                tapCharRange.startOffset = savedOffset;
                tapCharRange.endOffset = savedOffset + 1;
            }
        }

        if (isField && (tapChar == 0))
        {
            mDataProvider.getFieldInformation(fieldOffset, mFieldInfo);

            // The bounds compared here are the swapped ones, so a backward selection over the full
            // field also matches.
            if ((startOffset == mFieldInfo.getFieldStartOffset()) && (endOffset == mFieldInfo.getFieldEndOffset()))
            {
                // The selection is the full extents of the field.  If the field
                // has a known type, return the field tap character.
                if (mFieldInfo.getFieldType() != -1)
                {
                    if (tapCharRange != null)
                    {
                        tapCharRange.startOffset = startOffset;
                        tapCharRange.endOffset = endOffset;
                    }

                    tapChar = 6;
                }
            }
        }

        mObjectPool.releaseInstance(range);

        return (tapChar);
    }

    private int getCharToCheck(
        DataRange range)
    {
        // For a forward selection the last selected character is checked: 10..15 gives 14. A caret
        // at 12 gives 12, and a backward selection 15..10 gives 10; both of these yield endOffset.
        return ((range.startOffset < range.endOffset) ? (range.endOffset - 1) :
            ((range.startOffset > range.endOffset) ? range.endOffset : range.endOffset));
    }

    private int getFullDataRange(
        int charOffset,
        int tableLevel,
        DataRange restriction,
        DataRange range)
    {
        if (restriction != null)
        {
            range.startOffset = restriction.startOffset;
            range.endOffset = restriction.endOffset;
        }
        else
        {
            range.startOffset = 0;
            range.endOffset = -1;
        }

        return (mDataProvider.getDataRange(charOffset, tableLevel, range));
    }

    /**
     * step from currIdx in the given direction past cells whose flags mark them as merged;
     * returns -1 if the edge of the row is passed
     */
    private int slideToNonMergedCell(
        RowFormat rowFormat,
        int currIdx,
        boolean attemptCurrent,
        boolean left)
    {
        int idx = currIdx;

        // With attemptCurrent set, currIdx itself is tested first; otherwise the search starts one
        // cell over.
        if (!attemptCurrent)
        {
            if (left)
            {
                --idx;
            }
            else
            {
                ++idx;
            }
        }

        // The bounds test runs before cellFlags is indexed. A cell is skipped only when flag 1 is
        // set and flag 2 is clear. With flags [0,1,1,0], moving right from 0 gives 3.
        while (((left && (idx >= 0)) || (!left && (idx < rowFormat.cellCount))) && ((rowFormat.cellFlags[idx] & 1) != 0)
        && ((rowFormat.cellFlags[idx] & 2) == 0))
        {
            if (left)
            {
                --idx;
            }
            else
            {
                ++idx;
            }
        }

        return (((left && (idx < 0)) || (!left && (idx >= rowFormat.cellCount))) ? -1 : idx);
    }

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the right. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the end of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the next
	 * cell or row.
	 * <p>
	 * This method accounts for hidden text and fonts within the document, which
	 * may be ignored.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table cell
	 * @param textBlockRange The range of text for the current text block
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveTextInsertionPointRight(int flags, DataRange cellRange, DataRange textBlockRange) {
		// Bit 1 extends the selection, bit 2 keeps the offset from stepping, bit 4 re-checks the
		// current end first and skips no hidden ranges.
		boolean shiftPressed = (flags & SHIFT_MOVE) != 0;
		boolean ctrlPressed = (flags & CONTROL_MOVE) != 0;
		boolean dontSkipHidden = (flags & 4) != 0;
		boolean strikeAvoided = false;
		boolean escapeAttempt = false;

		// This aliases the live selection, so every assignment below is visible to callers and to
		// the recursive calls.
		DataRange currSel = mCurrentSelection;
		// The original end stays fixed for the hidden-range check, even after several loop passes.
		int currInsPt = currSel.endOffset;
		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		int newOffset = 0;
		boolean movePossible;
		do {
			// Determine what new offset the user wants to move to
			if (dontSkipHidden) {
				// Only the first pass re-checks the current end; later passes step normally so the
				// loop can still get past hidden text.
				dontSkipHidden = false; // only work the first time
				newOffset = currSel.endOffset;
			} else if (ctrlPressed) {
				// The CTRL key does not step the offset.
			} else if (shiftPressed) {
				// SHIFT means "extend the selection, not reduce it"
				// so always go right and extend the selection
				newOffset = currSel.endOffset + 1;
			} else {
				if (currSel.startOffset < currSel.endOffset) {
					// having start < end means there was a character selection
					// with the insertion point on the right, so move to the
					// right of the selection
					newOffset = currSel.endOffset;
				} else if (currSel.endOffset < currSel.startOffset) {
					// else if selection with insertion point on the left then
					// move right to remove the selection
					newOffset = currSel.startOffset;
				} else {
					// else no selection, just an insertion point
					newOffset = currSel.endOffset + 1;
				}
			}

			// With shift the end may reach the exclusive block end. In a block [10,20), shift
			// moves the end from 19 to 20, while a plain move stops at 19.
			if (shiftPressed) {
				// allow the end of the text block
				movePossible = (newOffset <= textBlockRange.endOffset);
			} else {
				movePossible = (newOffset < textBlockRange.endOffset);
			}

			// Sliding is done only strictly inside the block, so a shift end at the block end is
			// kept as is.
			if (movePossible && newOffset < textBlockRange.endOffset) {
				// Construct the offset location that takes into account
				// non-editable characters.
				newOffset = slideToEditableOffset(newOffset, mSelectionTableLevel, false);

				// The 'new' offset may have gone past the end of the text.
				movePossible = (newOffset < textBlockRange.endOffset);
			}

			// Perform the insertion point or selection move if which ever is
			// appropriate.
			if (movePossible) {
				// Move the insertion point or adjust the selection.
				if (shiftPressed) {
					currSel.endOffset = newOffset; // move end of selection
				} else {
					currSel.startOffset = currSel.endOffset = newOffset;
				}
			}

			// Keep moving while the insertion point lands in trailing hidden
			// text or the move crossed a hidden range.
			if (movePossible) {
				// Trailing hidden text forces another pass, so the insertion point never rests
				// inside it.
				strikeAvoided = isInsertionPointInTrailingHiddenText(currSel, textBlockRange);
			}

			// The check covers the whole span from the starting end to the new offset, so a hidden
			// run anywhere in between causes another step. Bit 4 turns it off.
			if (movePossible && !strikeAvoided && newOffset < textBlockRange.endOffset && (flags & 4) == 0) {
				strikeAvoided = isRangeHidden(currInsPt, newOffset);
			}
		} while (strikeAvoided && movePossible); // repeat the move over hidden text

		// Only a plain move (flags == 0) from a bare insertion point can turn into a tap-character
		// selection.
		if (movePossible && prevSelStartPt == prevSelEndPt && flags == 0) {
			if (getSelectedTapChar(prevSelStartPt, currSel.startOffset, null) != 0) {
				// Moving over a tap character selects it instead of stepping
				// past it.
				currSel.startOffset = prevSelStartPt;
			}
		}

		// If the move is not possible, meaning we're at the edge of the current
		// text block, continue in the neighbouring cell, table or window edge.
		else if (!movePossible) {
			// Both pooled ranges are released after the branches; every path below must reach
			// those releases.
			DataRange table = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
			DataRange row = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

			// At the end of the cell, keep the insertion point inside the cell
			// on the last displayable position, or restore the old selection
			// when extending it.
			if (cellRange != null && newOffset >= cellRange.endOffset) {
				if (!shiftPressed) {
					// Clamps to the last position in the cell. For example, a selection 12..15 in
					// cell [5,14) gives 13.
					int prevPos = Math.min(Math.max(prevSelStartPt, prevSelEndPt), cellRange.endOffset - 1);
					currSel.startOffset = currSel.endOffset = prevPos;
					// Step back to a displayable position within the cell
					while (currSel.startOffset > cellRange.startOffset && !mDataProvider.getDisplayableRange(currSel.startOffset, null)) {
						currSel.startOffset = currSel.endOffset = currSel.startOffset - 1;
					}
				} else {
					currSel.startOffset = prevSelStartPt;
					currSel.endOffset = prevSelEndPt;
				}
			}

			// A table follows the text block within the active window.
			else if (textBlockRange.endOffset < mActiveWindow.endOffset) {
				// A one-character backward selection collapses to an insertion point so that it
				// takes the forward branch.
				if (currSel.endOffset == currSel.startOffset - 1) {
					currSel.startOffset = currSel.endOffset;
				}
				if (currSel.endOffset < currSel.startOffset) {
					// With a backward selection, the end jumps to the table start and the table
					// move decides the result.
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, table);
					currSel.endOffset = table.startOffset;
					escapeAttempt = true;
					movePossible = moveTableInsertionPointRight(flags, cellRange, table);
				} else {
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, table);
					// Table rows sit one nesting level deeper than the surrounding text, hence
					// level + 1.
					mDataProvider.getRowInfo(textBlockRange.endOffset, mSelectionTableLevel + 1, row, null);
					boolean setCellSel = true;
					// Without an editable row to step into, move past the table
					if ((!mDataProvider.getEditableRange(row.endOffset - 1, null))
							&& (!getNextRow(row.startOffset, mSelectionTableLevel, row, null))) {
						currSel.endOffset = table.endOffset;
						if (!shiftPressed) {
							currSel.startOffset = currSel.endOffset;
						}
						setCellSel = false;
						// This overwrites the caller's textBlockRange with the block after the
						// table. Bit 4 makes the recursion re-check that spot before stepping.
						getFullDataRange(currSel.endOffset, mSelectionTableLevel, cellRange, textBlockRange);
						escapeAttempt = true;
						movePossible = moveTextInsertionPointRight(flags | 4, cellRange, textBlockRange);
					}

					if (setCellSel) {
						if (shiftPressed) {
							currSel.endOffset = row.endOffset;
						} else {
							// Moving into a table without shift selects a whole cell, so cell mode
							// is set.
							mInCellMode = true;
							mDataProvider.getCellRange(row.startOffset, mSelectionTableLevel + 1, currSel);
						}
					}
				}
			} else {
				// At the end of the window: move there if it is editable,
				// otherwise report no move.
				if (mDataProvider.getEditableRange(mActiveWindow.endOffset - 1, null)) {
					// The window end is exclusive: shift may select up to it, while a plain move
					// stops on its last character.
					if (shiftPressed) {
						currSel.endOffset = mActiveWindow.endOffset;
					} else {
						currSel.endOffset = mActiveWindow.endOffset - 1;
						currSel.startOffset = currSel.endOffset;
					}
				} else {
					// The window end is not editable, so the move fails and the selection keeps
					// whatever the loop set.
					escapeAttempt = true;
					movePossible = false;
				}
			}
			mObjectPool.releaseInstance(table);
			mObjectPool.releaseInstance(row);
		}

		// A recursive move decides the result; otherwise report whether the
		// selection changed, or a requested move without stepping.
		return escapeAttempt ? movePossible : ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset))
				|| (((prevSelStartPt == currSel.startOffset) && (prevSelEndPt == currSel.endOffset)) && ((flags & 4) != 0));
	}

	/**
	 * Moves a table insertion point to the right. Affects the current selection
	 * as specified.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table
	 *            cell
	 * @param tableBlockRange The range of text for the current table
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveTableInsertionPointRight(int flags, DataRange cellRange, DataRange tableBlockRange) {
		boolean shiftPressed = (flags & SHIFT_MOVE) != 0;
		int newCellIndex;
		RowFormat rowFmt;
		DataRange row, edit;
		DataRange currSel = mCurrentSelection;

		row = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		rowFmt = (RowFormat) mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);

		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		// The current row and its format are fetched from one level below the selection's own
		// level.
		mDataProvider.getRowInfo(getCharToCheck(currSel), mSelectionTableLevel + 1, row, rowFmt);
		int currCellIndx;
		// An end lying on the row end has no cell of its own, so it counts as the last cell.
		if (currSel.endOffset == row.endOffset) {
			currCellIndx = rowFmt.cellCount - 1;
		} else {
			currCellIndx = mDataProvider.getCellIndex(getCharToCheck(currSel), mSelectionTableLevel + 1);
		}
		// Move to the right of the selected cell
		if (currSel.startOffset < currSel.endOffset) {
			// The selection ends one before the row end; without shift, the cell holding endOffset
			// - 1 becomes the selection.
			if (currSel.endOffset == row.endOffset - 1) {
				// Select next cell mark
				if (!shiftPressed) {
					mInCellMode = true;
					mDataProvider.getCellRange(currSel.endOffset - 1, mSelectionTableLevel + 1, currSel);
				}
			} else if (currSel.endOffset == row.endOffset) {
				if (!shiftPressed) {
					// move past row mark to next row
					boolean setCellSel = true;
					// Same rule as for text: the table is left only if the row's last character is
					// not editable and no next row exists.
					if ((!mDataProvider.getEditableRange(row.endOffset - 1, null))
							&& (!getNextRow(row.startOffset, mSelectionTableLevel, row, rowFmt))) {
						// No editable row follows, so move over the table
						setCellSel = false;
					}

					if (setCellSel) {
						int nextCellIndx = slideToNonMergedCell(rowFmt, currCellIndx, true, true);
						mInCellMode = true;
						mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, nextCellIndx, currSel);
					} else {
						// move to the text after the table
						edit = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
						currSel.startOffset = currSel.endOffset = tableBlockRange.endOffset;
						getFullDataRange(currSel.startOffset, mSelectionTableLevel, cellRange, edit);
						// The selection is first placed at the table end, and bit 4 makes the text
						// move start from that spot.
						moveTextInsertionPointRight(flags | 4, cellRange, edit);
						mObjectPool.releaseInstance(edit);
					}
				}
			} else {
				edit = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
				// Find the next cell, select it, move to the beginning
				// If we attempted to go beyond the end, then we are already
				// at the end so do nothing.
				newCellIndex = slideToNonMergedCell(rowFmt, currCellIndx, false, false);
				// A negative index means no further non-merged cell was found.
				if (newCellIndex >= 0) {
					mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, edit);
					currSel.endOffset = edit.endOffset;
					if (!shiftPressed) {
						mInCellMode = true;
						currSel.startOffset = edit.startOffset;
						// If this is outermost table, ensure we don't scroll
						// the table right out of view.
						if (mSelectionTableLevel == 0) {
							// Only the outermost table is checked against the horizontal scroll.
							adjustRowFormat(mRenderEngine, -1, 1, rowFmt);
							int cellStartX = mRenderEngine.tableTwipsToPixels(rowFmt.cellPositions[newCellIndex]);
							// This reads the position after the new cell, so cellPositions must
							// hold one more entry than the index.
							int cellEndX = mRenderEngine.tableTwipsToPixels(rowFmt.cellPositions[newCellIndex + 1]);
							// The amount of cell X location off the right edge
							// of the screen we allow before moving back and
							// keeping the original start.
							int min = 30;
							// The allowed overhang is 30 px or half the cell width, whichever is
							// smaller. A 40 px cell allows 20 px.
							int padX = Math.min(min, (cellEndX - cellStartX) >> 1);

							// With scroll 0, width 320 and padding 30, a cell starting beyond x =
							// 290 undoes the move.
							if (cellStartX > (mScrollXPos + mOffscreenWidth) - padX) {
								// The new cell is off the right side of the
								// screen. Reset the selection points to their
								// previous state.
								currSel.startOffset = prevSelStartPt;
								currSel.endOffset = prevSelEndPt;
							}
						}
					}
				} else {
					// An invalid cell index was returned so select the cell
					// before the selection end.
					if (!shiftPressed) {
						mInCellMode = true;
						mDataProvider.getCellRange(currSel.endOffset - 1, mSelectionTableLevel + 1, currSel);
					}
				}
				mObjectPool.releaseInstance(edit);
			}
		} else // No selection range or selection range with start > end
		{
			if (shiftPressed) {
				// With shift, the end is extended to the end of the cell holding the current end.
				if (currSel.startOffset < row.endOffset) {
					edit = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
					mDataProvider.getCellRange(currSel.endOffset, mSelectionTableLevel + 1, edit);
					currSel.endOffset = edit.endOffset;
					// The end did not move because it was already at the cell end, so a whole cell
					// is selected instead.
					if (currSel.startOffset == currSel.endOffset) {
						if (currSel.startOffset == row.endOffset - 1) {
							// Select the last cell mark
							mInCellMode = true;
							// This selects the cell holding row.endOffset - 2.
							mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
						} else {
							newCellIndex = slideToNonMergedCell(rowFmt, currCellIndx, false, false);
							mInCellMode = true;
							if (newCellIndex >= 0) {
								mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, currSel);
							} else {
								// An invalid cell index was returned so use the
								// found cell index.
								mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, currCellIndx, currSel);
							}
						}
					}
					mObjectPool.releaseInstance(edit);
				} else {
					// Move to first character in first cell.
					if (!shiftPressed) {
						newCellIndex = slideToNonMergedCell(rowFmt, 0, true, false);
						mInCellMode = true;
						mDataProvider.getCellRangeFromCellIndex(row.startOffset, mSelectionTableLevel + 1, newCellIndex, currSel);
					}
				}
			}
		}

		mObjectPool.releaseInstance(row);
		mObjectPool.releaseInstance(rowFmt);

		// Success means only that the start or end changed.
		return ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset));
	}

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the right. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the end of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the next
	 * cell or row.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the end of the current window's
	 *         text)
	 */
	private boolean moveInsertionPointRight(int flags) {
		boolean success;
		boolean isTable;
		DataRange restrict = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange entire = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange currSel = mCurrentSelection;

		restrict.startOffset = mActiveWindow.startOffset;
		restrict.endOffset = mActiveWindow.endOffset;

		// If the selection runs backward, invert it for right navigation.
		if ((mInCellMode && (currSel.startOffset > currSel.endOffset)) || (((flags & SHIFT_MOVE) == 0) && (currSel.startOffset > currSel.endOffset))) {
			currSel.invert();
		}

		// Perform the moves based on the current selection and insertion point
		if (mSelectionTableLevel > 0) {
			// Inside a nested table, the move is limited to the enclosing cell rather than the
			// window.
			mDataProvider.getCellRange(getCharToCheck(currSel), mSelectionTableLevel, restrict);
		}
		// A nonzero result means the position lies in a table, and entire receives that table's or
		// text block's range.
		isTable = (getFullDataRange(getCharToCheck(currSel), mSelectionTableLevel, restrict, entire) != 0);

		// Always turn off cell mode
		mInCellMode = false;

		if (!isTable) {
			success = moveTextInsertionPointRight(flags, (mSelectionTableLevel > 0) ? restrict : null, entire);
		} else {
			success = moveTableInsertionPointRight(flags, (mSelectionTableLevel > 0) ? restrict : null, entire);
		}

		// Reset the view x and y position of the insertion point if the
		// selection changed.
		if (success) {
			// Remembered cursor positions are reset only when the selection changed.
			resetCursorXPos();
			resetCursorYPos();
		}

		mObjectPool.releaseInstance(entire);
		mObjectPool.releaseInstance(restrict);

		return success;
	}

	/**
	 * Moves the text insertion point or modifies the current selection so that
	 * the insertion point or selection end moves one character to the left. If
	 * the range is limited to a specific cell, then the selection range is not
	 * allowed to extend beyond the beginning of the cell; otherwise, the text
	 * insertion point or selection is allowed to move to characters in the
	 * previous cell or row.
	 * <p>
	 * This method factors in the use of hidden fonts and hidden text within the
	 * document, which can be ignored.
	 * 
	 * @param flags is a bitfield. If bit 1 (shift) is set, then the selection
	 *            end moves; otherwise, the text is unselected/unhighlighted and
	 *            the insertion point is moved. If bit 2 (control) is set, the
	 *            offset is not stepped. If bit 4 is set, the move starts from
	 *            the current selection end and hidden ranges are not skipped.
	 * @param cellRange The optional range of text for the table cell
	 *            containing the selection to advance, or null if the cell is
	 *            not known or this is not a character update within a table cell
	 * @param textBlockRange The range of text for the current text block
	 * @return true to indicate that the operation modified the selection;
	 *         false, otherwise (e.g. already at the beginning of the current
	 *         window's text)
	 */
	private boolean moveTextInsertionPointLeft(int flags, DataRange cellRange, DataRange textBlockRange) {
		boolean shiftPressed = (flags & SHIFT_MOVE) != 0;
		boolean ctrlPressed = (flags & CONTROL_MOVE) != 0;
		boolean dontSkipHidden = (flags & 4) != 0;
		boolean strikeAvoided = false;
		boolean escapeAttempt = false;

		DataRange currSel = mCurrentSelection;
		int currInsPt = currSel.endOffset;
		int prevSelStartPt = currSel.startOffset;
		int prevSelEndPt = currSel.endOffset;
		int newOffset = 0;
		boolean movePossible;
		do {
			// Determine what new offset the user wants to move to
			if (dontSkipHidden) {
				dontSkipHidden = false; // only work once
				newOffset = currSel.endOffset;
			} else if (ctrlPressed) {
				// The CTRL key does not step the offset.
			} else if (shiftPressed) {
				// SHIFT means "extend the selection, not reduce it"
				// so always go left and extend the selection
				newOffset = currSel.endOffset - 1;
			} else {
				if (currSel.startOffset < currSel.endOffset) {
					// having start < end means there was a character selection
					// with the insertion point on the right, so move left to
					// remove the selection
					newOffset = currSel.startOffset;
				} else if (currSel.endOffset < currSel.startOffset) {
					// else if selection with insertion point on the left then
					// move to left of the selection
					newOffset = currSel.endOffset;
				} else {
					// else no selection, just an insertion point
					newOffset = currSel.endOffset - 1;
				}
			}

			// Unlike the right move, shift gets no extra position here: the block start is the
			// limit either way.
			movePossible = (newOffset >= textBlockRange.startOffset);

			if (movePossible) {
				// Construct the offset location that takes into account
				// non-editable characters.
				newOffset = slideToEditableOffset(newOffset, mSelectionTableLevel, true);

				// The 'new' offset may have gone before the start of the text.
				movePossible = (newOffset >= textBlockRange.startOffset);
			}

			// Perform the insertion point or selection move if which ever is
			// appropriate.
			if (movePossible) {
				// Move the insertion point or adjust the selection.
				if (shiftPressed) {
					currSel.endOffset = newOffset; // move end of selection
				} else {
					currSel.startOffset = currSel.endOffset = newOffset;
				}
			}

			// Unless hidden ranges are not to be skipped, keep moving while
			// the move crossed a hidden range.
			if (movePossible && ((flags & 4) == 0)) {
				// There is no trailing hidden-text check here. Only the span from the starting end
				// to the new offset is tested.
				strikeAvoided = isRangeHidden(currInsPt, newOffset);
			}
		} while (strikeAvoided && movePossible); // repeat the move over hidden text

		if (movePossible && (prevSelStartPt == prevSelEndPt) && (flags == 0)) {
			if (getSelectedTapChar(prevSelStartPt, currSel.startOffset, null) != 0) {
				// Moving over a tap character selects it instead of stepping
				// past it.
				currSel.startOffset = prevSelStartPt;
			}
		}
		// If the move is not possible, meaning we're at the edge of the current
		// text block, continue in the neighbouring table or window edge.
		else if (!movePossible) {
			DataRange table = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
			DataRange row = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

			// At the cell start nothing changes, and the return value comes from whether the loop
			// moved the selection.
			if (cellRange != null && newOffset < cellRange.startOffset) {
				// Before the start of the cell: nothing more to do.
			}

			// If we are not at the start of the active text, then we are at
			// the beginning of a text block after a table.
			else if (textBlockRange.startOffset > mActiveWindow.startOffset) {
				// With a forward selection, the end jumps to the table end and the table move
				// decides the result.
				if (currSel.endOffset > currSel.startOffset) {
					getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, table);
					currSel.endOffset = table.endOffset;
					escapeAttempt = true;
					movePossible = moveTableInsertionPointLeft(flags, cellRange, table);
				} else {
					getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, table);
					// The row holding the character just before the block is the table's last row.
					mDataProvider.getRowInfo(textBlockRange.startOffset - 1, mSelectionTableLevel + 1, row, null);
					if (!mDataProvider.getEditableRange(row.endOffset - 1, null)) {
						if (!getPrevRow(row.startOffset, mSelectionTableLevel, row, null)) {
							// At the top of the table, move out of the table.
							if (cellRange == null || table.startOffset != cellRange.startOffset) {
								// Outside of cell and text is before table.
								if (table.startOffset > mActiveWindow.startOffset) {
									// The end is placed on the last character before the table;
									// bit 4 makes the recursion re-check it first.
									currSel.endOffset = table.startOffset - 1;
									if (!shiftPressed) {
										currSel.startOffset = currSel.endOffset;
									}
									escapeAttempt = true;
									getFullDataRange(currSel.endOffset, mSelectionTableLevel, cellRange, textBlockRange);
									movePossible = moveTextInsertionPointLeft(flags | 4, cellRange, textBlockRange);
								} else {
									// The table starts the window: restore the
									// previous selection.
									currSel.startOffset = prevSelStartPt;
									currSel.endOffset = prevSelEndPt;
									escapeAttempt = true;
									movePossible = false;
								}
							} else {
								// The table starts the cell, so move out of the
								// cell.
								moveOutOfCell();
							}
						} else // Moving within table and not outside of
								// table.
						{
							if (shiftPressed) {
								currSel.endOffset = row.startOffset;
							} else {
								mInCellMode = true;
								// After the inversion the cell runs backward, with its end at the
								// cell start.
								mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
								currSel.invert();
							}
						}
					} else {
						if (shiftPressed) {
							currSel.endOffset = row.startOffset;
						} else {
							mInCellMode = true;
							mDataProvider.getCellRange(row.endOffset - 2, mSelectionTableLevel + 1, currSel);
							currSel.invert();
						}
					}
				}
			}

			// At the start of the window: move there if it is editable,
			// otherwise report no move.
			else {
				// The window start is inclusive, so it is used directly when it is editable.
				if (mDataProvider.getEditableRange(mActiveWindow.startOffset, null)) {
					currSel.endOffset = mActiveWindow.startOffset;
					if (!shiftPressed) {
						currSel.startOffset = currSel.endOffset;
					}
				} else {
					escapeAttempt = true;
					movePossible = false;
				}
			}
			mObjectPool.releaseInstance(table);
			mObjectPool.releaseInstance(row);
		}

		// A recursive move decides the result; otherwise report whether the
		// selection changed, or a requested move without stepping.
		return escapeAttempt ? movePossible : ((prevSelStartPt != currSel.startOffset) || (prevSelEndPt != currSel.endOffset))
				|| (((prevSelStartPt == currSel.startOffset) && (prevSelEndPt == currSel.endOffset)) && ((flags & 4) != 0));
	}

    // Flag bit 1 extends the selection; bit 4 lets the move start on the first line of the text block.
    private boolean moveInsertionPointLeft(int flags) {

        // Both ranges come from the pool and are released at the end on every path.
        DataRange cellRange      = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        DataRange textBlockRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 

        DataRange currentSelection = mCurrentSelection;
     
        boolean hasMoved;

        cellRange.startOffset = mActiveWindow.startOffset;
        cellRange.endOffset = mActiveWindow.endOffset;

        // A forward selection is inverted when in cell mode, or when the move does not extend it
        // (flag bit 1 clear).
        if ((mInCellMode && currentSelection.startOffset < currentSelection.endOffset) ||
            ((flags & SHIFT_MOVE) == 0 && currentSelection.startOffset < currentSelection.endOffset)) {
        
            currentSelection.invert();
        }
        // Only a nested selection narrows cellRange to its cell. Otherwise it spans the active
        // window.
        if (mSelectionTableLevel > 0) {
            mDataProvider.getCellRange(getCharToCheck(currentSelection), mSelectionTableLevel, cellRange);
        }

        int dataType = getFullDataRange(getCharToCheck(currentSelection), mSelectionTableLevel, cellRange, textBlockRange);
        // This is cleared before dispatch. The move methods set it again when they land on a whole
        // cell.
        mInCellMode = false;
        
        // Data type 0 is a text block, anything else a table
        if (dataType == DataProvider.DATA_TYPE_PLAIN_TEXT) {
            hasMoved = moveTextInsertionPointLeft(flags, mSelectionTableLevel > 0 ? cellRange : null, textBlockRange);
        } else {
            hasMoved = moveTableInsertionPointLeft(flags, mSelectionTableLevel > 0 ? cellRange : null, textBlockRange);
        }
        
        // The remembered cursor column is reset only after a real move, so a blocked move keeps it
        // for later vertical moves.
        if (hasMoved) {
            resetCursorXPos();
            resetCursorYPos();
        }

        mObjectPool.releaseInstance(textBlockRange);
        mObjectPool.releaseInstance(cellRange);

        return hasMoved;
    }      

    private boolean moveTableInsertionPointLeft(int flags, DataRange cellRange, DataRange tableBlockRange) {

        boolean shift = (flags & SHIFT_MOVE) != 0;
        
        DataRange currentSelection = mCurrentSelection;

        DataRange prevCell = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
        boolean hasMoved;

        int originalSelectionStartOffset = currentSelection.startOffset;
        int originalSelectionEndOffset = currentSelection.endOffset;

        // Still in Table Cell...
        mDataProvider.getRowInfo(getCharToCheck(currentSelection), mSelectionTableLevel + 1, prevCell, rowFormat);
        

        int slideToCellStartIdx;
        // When the selection ends at the row end, the search starts from the last cell. With
        // cellCount 4, that is index 3.
        if (currentSelection.endOffset == prevCell.endOffset) {
            slideToCellStartIdx = rowFormat.cellCount - 1;
        } else {
            slideToCellStartIdx = mDataProvider.getCellIndex(getCharToCheck(currentSelection), mSelectionTableLevel + 1);
        }

        if (currentSelection.startOffset > currentSelection.endOffset) {
            // The end is already at the row start. Without shift the first non-merged cell is
            // selected and inverted; with shift nothing changes.
            if (currentSelection.endOffset == prevCell.startOffset) {
                if (!shift) {
                    int startIdx;
                    startIdx = slideToNonMergedCell(rowFormat, 0, true, false);

                    mInCellMode = true;

                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, startIdx, currentSelection);
                    currentSelection.invert();
                }
            } else {
                DataRange currCell = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 

                // A negative index means no cell was found. Then only cell mode is set, and the
                // offsets stay.
                int endIdx = slideToNonMergedCell(rowFormat, slideToCellStartIdx, false, true);
                if (endIdx >= 0) {
                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, endIdx, currCell);
                    currentSelection.endOffset = currCell.startOffset;
                    if (!shift) {
                        mInCellMode = true; // We're now at a single insertion point
                        currentSelection.startOffset = currCell.endOffset;

                        //  Ignore it if a selection is moved out of view and left wrapped. 
                        if (mSelectionTableLevel == 0) {
                            
                            adjustRowFormat(mRenderEngine, -1, 1, rowFormat);
                            
                            // Check if we should ignore as selection has been moved out of view and left wrapped
                            int cellLeft = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[endIdx]);
                            int cellRight = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[endIdx + 1]);
                            // Only top-level tables get this check: if the target cell's right
                            // edge sits left of the scroll position plus the smaller of 30 pixels
                            // and half the cell's width, the move is undone. For example, with the
                            // cell at 100 to 160 pixels and a scroll of 150, 160 < 150 + 30, so
                            // the original selection is restored.
                            if (cellRight < mScrollXPos + Math.min(30, (cellRight - cellLeft) >> 1)) {
                                
                                // Ignore it
                                 currentSelection.startOffset = originalSelectionStartOffset;
                                 currentSelection.endOffset = originalSelectionEndOffset;
                            }
                        }
                    }
                } else {
                    if (!shift) {
                        mInCellMode = true;
                    }
                }
                mObjectPool.releaseInstance(currCell);
            }
        } else {
            // A forward shift selection inside the row has its end pushed to the end of the found
            // cell. If that empties the selection, the whole cell is selected inverted.
            if (shift && currentSelection.startOffset >= prevCell.startOffset && currentSelection.endOffset < prevCell.endOffset) {
                DataRange currentCell = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
                int endIdx = slideToNonMergedCell(rowFormat, slideToCellStartIdx, false, true);
                if (endIdx >= 0) {
                    mDataProvider.getCellRangeFromCellIndex(prevCell.startOffset, mSelectionTableLevel + 1, endIdx, currentCell);
                    currentSelection.endOffset = currentCell.endOffset;
                    if (currentSelection.startOffset == currentSelection.endOffset) {
                        mInCellMode = true; // We're now at a single insertion point
                        currentSelection.endOffset = currentCell.startOffset;
                        currentSelection.startOffset = currentCell.endOffset;
                    }
                } 
                mObjectPool.releaseInstance(currentCell);
            }
        }
        mObjectPool.releaseInstance(prevCell);
        mObjectPool.releaseInstance(rowFormat);
        // A move counts only if either end offset changed.
        hasMoved = originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset;
        return hasMoved;
    }

    /**
     * Each level's row format is adjusted with the parent cell's width, so this recurses once per
     * enclosing level. A top-level table uses -1.
     */
    private int getCellWidthAndRange(int charOffset, int tableLevel, DataRange cellRange) {

        int parentCellOuterWidth = -1;
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT); 
    
        if (tableLevel > 1) {
            parentCellOuterWidth = getCellWidthAndRange(charOffset, tableLevel - 1, null);
        }

        mDataProvider.getRowInfo(charOffset, tableLevel, null, rowFormat);

        adjustRowFormat(mRenderEngine, parentCellOuterWidth, tableLevel, rowFormat);
        int cellIdx = mDataProvider.getCellIndex(charOffset, tableLevel); 

        // cellRange is null when only the width is needed, as in the recursive call.
        if (cellRange != null) {
            mDataProvider.getCellRange(charOffset, tableLevel, cellRange);
        }
        
        // Return cell's usable (content) width (twips to pixel conversion done here)
        byte outerLeftBorderWidthRef = 1;
        byte outerRightBorderWidthRef = 1;
        byte cellPaddingWidth = 1;
        // Content width is the cell's pixel width minus 1 pixel per outer border and 1 pixel of
        // padding per side. For example, edges at 100 and 180 pixels give 80 - 1 - 1 - 2 = 76. A
        // cell under 4 pixels wide gives a negative width.
        int cellWidth = (mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIdx + 1]) -
            mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[cellIdx]) -
            outerLeftBorderWidthRef - outerRightBorderWidthRef - 2 * cellPaddingWidth);
        
        // Release object instances
        mObjectPool.releaseInstance(rowFormat);
        
        return cellWidth;
    }

    /**
     * The search looks upward through earlier rows for a shaded cell (flag bit 2). That cell must
     * start within 10 twips of cellStartPos, so a start of 1440 matches cells from 1430 to 1450.
     * With no match the result is 0x00FFFFFF.
     */
    private int getParentCellShading(int rowOffset, int parentCellOuterWidth, int parentTableLevel, int cellStartPos, int cellEndPos) {

        int shading = 0x00FFFFFF;
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);        
        DataRange parentRowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);        
        boolean parentRowFound = false;

        parentRowRange.startOffset = rowOffset;
        // The loop starts from the row holding rowOffset, and getPrevRow steps before it, so that
        // row itself is never examined. It stops once no earlier editable row exists.
        while ((!parentRowFound) && getPrevRow(parentRowRange.startOffset, parentTableLevel - 1, parentRowRange, rowFormat)) {
            int cellIdx;
        
            adjustRowFormat(mRenderEngine, parentCellOuterWidth, parentTableLevel, rowFormat);            
            for (cellIdx = 0; cellIdx < rowFormat.cellCount; cellIdx++) {
                
                // A shaded cell starting within 10 twips of the given position
                if (cellStartPos >= rowFormat.cellPositions[cellIdx] - 10 &&
                    cellStartPos <= rowFormat.cellPositions[cellIdx] + 10 &&
                    (rowFormat.cellFlags[cellIdx] & 2) != 0) {

                    shading = rowFormat.cellShadeRGBs[cellIdx];
                    parentRowFound = true;
                    break;
                }
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(rowFormat);
        mObjectPool.releaseInstance(parentRowRange);

        // When there is no shading or no parent, return white
        return shading;
    }

    /**
     * This finds the nearest earlier row whose last character is editable, and it is false at the
     * table start. range may be null and is written only on success. rowFormat holds the last row
     * examined.
     */
    private boolean getPrevRow(int charOffset, int tableLevel, DataRange range, RowFormat rowFormat) {
        
        DataRange wholeTableRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        DataRange rowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        boolean hasPrevRow;

        wholeTableRange.startOffset = 0;
        wholeTableRange.endOffset = -1;
        mDataProvider.getDataRange(charOffset, tableLevel, wholeTableRange);

        mDataProvider.getRowInfo(charOffset, tableLevel + 1, rowRange, rowFormat);

        if (rowRange.startOffset == wholeTableRange.startOffset) {  // Beginning of Table...
            hasPrevRow = false; 
        } else {
            mDataProvider.getRowInfo(rowRange.startOffset - 1, tableLevel + 1, rowRange, rowFormat);

            hasPrevRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            // It steps one character before each row's start until an editable row or the table
            // start is reached.
            while (!hasPrevRow && rowRange.startOffset > wholeTableRange.startOffset) {
                rowRange.startOffset = rowRange.startOffset - 1;
                mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                hasPrevRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            }

            if (hasPrevRow && range != null) {
                range.copy(rowRange);
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(wholeTableRange);
        mObjectPool.releaseInstance(rowRange);

        return hasPrevRow;
    }

    /**
     * This mirrors getPrevRow going forward. range is written whenever a row is found, so callers
     * must pass one.
     */
    private boolean getNextRow(int charOffset, int tableLevel, DataRange range, RowFormat rowFormat) {

        DataRange wholeTableRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        DataRange rowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        boolean hasNextRow;

        wholeTableRange.startOffset = 0;
        wholeTableRange.endOffset = -1;
        mDataProvider.getDataRange(charOffset, tableLevel, wholeTableRange);

        mDataProvider.getRowInfo(charOffset, tableLevel + 1, rowRange, rowFormat);

        if (rowRange.endOffset == wholeTableRange.endOffset) {  // End of table...
            hasNextRow = false;
        } else {
            mDataProvider.getRowInfo(rowRange.endOffset, tableLevel + 1, rowRange, rowFormat);

            hasNextRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            while (!hasNextRow && rowRange.endOffset < wholeTableRange.endOffset) {
                rowRange.startOffset = rowRange.endOffset;
                mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                hasNextRow = mDataProvider.getEditableRange(rowRange.endOffset - 1, null);
            }

            if (hasNextRow) {
                range.copy(rowRange);
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(wholeTableRange);
        mObjectPool.releaseInstance(rowRange);

        return hasNextRow;
    }

    /**
     * Nested tables take their width from the enclosing cell. Top-level tables use the offscreen
     * width.
     */
    private boolean getCellRangeNearPixelPos(int charOffset, int pixelPos, int tableLevel, DataRange cellRange) {
        
        int parentCellOuterWidth;
        if (tableLevel > 1) {
            parentCellOuterWidth = getCellWidthAndRange(charOffset, tableLevel - 1, null);
        }
        else {
            parentCellOuterWidth = mOffscreenWidth;
        }
        
        RowFormat rowFormat  = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT); 
        boolean foundCell;
        int cellIdx;

        foundCell =  true;
        cellIdx = -1;

        // cellRange first receives the row range, and its startOffset is then the base for the
        // cell lookup.
        mDataProvider.getRowInfo(charOffset, tableLevel, cellRange, rowFormat);

        adjustRowFormat(mRenderEngine, parentCellOuterWidth, tableLevel, rowFormat);
        // Pick the first cell whose right edge lies past the pixel position
        for (int i = 1; i <= rowFormat.cellCount; i++) {
            // This picks the first cell whose right edge lies past pixelPos. With edges at 0, 100,
            // 200 and 300 pixels and pixelPos 150, i is 2 and the cell is 1. A position past every
            // edge falls back to the last cell.
            if (mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) > pixelPos) {
                cellIdx = i - 1;
                break;
            }
        }

        if (cellIdx < 0) {
            cellIdx = rowFormat.cellCount - 1;
        }
        // A cell with flag bit 1 set and bit 2 clear is not selectable. The result is false, and
        // cellRange is left holding the row range.
        if ((rowFormat.cellFlags[cellIdx] & 1) != 0 &&
            (rowFormat.cellFlags[cellIdx] & 2) == 0) {
        
            foundCell = false;
        } else {
            mDataProvider.getCellRangeFromCellIndex(cellRange.startOffset, tableLevel, cellIdx, cellRange);
        }

        // Release object instances
        mObjectPool.releaseInstance(rowFormat);

        return foundCell;
    }

    /**
     * Returns whether the selection changed; when the move continues into the
     * preceding text block, the result of moveTextInsertionPointUp() is returned.
     */
    private boolean moveTableInsertionPointUp(int flags, DataRange cellRange, int parentCellOuterWidth, DataRange tableBlockRange) {

        boolean shift = (flags & SHIFT_MOVE) != 0;

        DataRange currentSelection = mCurrentSelection;
        
        boolean handledAction = true;
        DataRange currentRow = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
        
        boolean moveTextUp = true;

        int originalSelectionStartOffset = currentSelection.startOffset;
        
        int originalSelectionEndOffset = currentSelection.endOffset;

        VerticalBlockLocation verticalBlockLocation = (VerticalBlockLocation)mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

        // Still in Table...
        mDataProvider.getRowInfo(getCharToCheck(currentSelection), mSelectionTableLevel + 1, currentRow, null);

        if (currentRow.startOffset > tableBlockRange.startOffset) {
            DataRange prevRow = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
            // Move to previous row of same cell
            if (getPrevRow(currentRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                moveTextUp = false;
                if (!shift) {
                    boolean foundCell;
                    // Rows with no selectable cell near the cursor column are skipped. When rows
                    // run out, the move continues into the text above.
                    do {
                        foundCell = getCellRangeNearPixelPos(prevRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                        if (!foundCell) {
                            if (!getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                                moveTextUp = true; // Ran out of rows so move up
                                break;
                            }
                        }
                    } while (!foundCell);

                    if (!moveTextUp) {
                        //  Ignore it if a selection is moved out of view within X, change row. 
                        if (mSelectionTableLevel == 0) {
                            
                            // Check if we should ignore as selection has been moved out of view and changed X table row
                            getVerticalBlockByCharOffset(prevRow.startOffset, verticalBlockLocation);
                            int rowTop = verticalBlockLocation.startPixel;
                            getVerticalBlockByCharOffset(prevRow.endOffset, verticalBlockLocation);
                            int rowBottom = verticalBlockLocation.startPixel;
                            // This is the vertical form of the out-of-view rule. If the bottom of
                            // the target row is above the scroll position plus the smaller of 30
                            // pixels and half the row height, the original selection is kept.
                            if (rowBottom < mScrollYPos + Math.min(30, (rowBottom - rowTop) >> 1)) {
                                
                                // Ignore it
                                currentSelection.startOffset = originalSelectionStartOffset;
                                currentSelection.endOffset = originalSelectionEndOffset;
                            }
                        }

                        mInCellMode = true; // We're now at a single insertion point
                    }

                } else {
                    // If the end is at the row end it moves to the row start. If that empties the
                    // selection, the previous row is selected inverted.
                    if (currentSelection.endOffset == currentRow.endOffset) {
                        // Moving up from a location at the end of the row
                        currentSelection.endOffset = currentRow.startOffset;
                        if (currentSelection.endOffset == currentSelection.startOffset) {
                            currentSelection.copy(prevRow);
                            currentSelection.invert();
                        }
                    } else {
                        // Moving up from within the row
                        currentSelection.startOffset = Math.max(currentSelection.startOffset, currentRow.endOffset);
                        currentSelection.endOffset = prevRow.startOffset;
                    }
                }
            } 
            // Release object instances
            mObjectPool.releaseInstance(prevRow);
        } else if (cellRange != null && tableBlockRange.startOffset == cellRange.startOffset) {
            // The table starts the enclosing cell, so the move leaves the cell instead.
            moveTextUp = false;
            moveOutOfCell();
        } else if (tableBlockRange.startOffset == mActiveWindow.startOffset) {
            // The table starts the window, so there is nothing above. Without shift the insertion
            // point goes to the cell in this row nearest the cursor column.
            moveTextUp = false;

            if (!shift) {
                // If we're at the start of the table, reposition the IP
                getCellRangeNearPixelPos(currentRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                mInCellMode = true; // We're now at a single insertion point
            }
        } else if (shift && (currentSelection.startOffset < tableBlockRange.startOffset && mDataProvider.getEditableRange(currentRow.endOffset - 1, null))) {
            // A shift selection that began above the table extends to the start of this editable
            // row.
            moveTextUp = false;
            currentSelection.endOffset = currentRow.startOffset;
        }
        
        //  Ignore it if a selection is moved out of view within X, change row. 
        if (moveTextUp && !shift) {
            
            // The row's top is above the visible area, so the selection stays in the table as a
            // single insertion point instead of moving into the text above.
            if (mSelectionTableLevel == 0) {
                
                // Check if we should ignore as selection has been moved out of view and changed X table row
                getVerticalBlockByCharOffset(currentRow.startOffset, verticalBlockLocation);
                int rowBottom = verticalBlockLocation.startPixel;
                if (rowBottom < mScrollYPos) {
                    moveTextUp = false;
                    mInCellMode = true; // We're now at a single insertion point
                }
            }
        }


        if (moveTextUp) {

            // If changing row within empty cell, visually select entire cell by pushing
            // selection anchor point to end of prior row

            if (shift && currentRow.includes(currentSelection.startOffset, false)) {
                currentSelection.startOffset = Math.max(currentSelection.startOffset, currentRow.endOffset);
            }
            
            DataRange prevTextBlock = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
            
            // The end is placed on the last character before the table. Flag bit 4 then makes the
            // text move start from that line instead of skipping it.
            currentSelection.endOffset = tableBlockRange.startOffset - 1;
            getFullDataRange(tableBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTextBlock);

            handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth, prevTextBlock);
            
            resetCursorXPos();
            // Release object instances
            mObjectPool.releaseInstance(currentRow);
            mObjectPool.releaseInstance(prevTextBlock);
            // Release object instances
            mObjectPool.releaseInstance(verticalBlockLocation);
        } else {
            // Release object instances
            mObjectPool.releaseInstance(currentRow);
            // Release object instances
            mObjectPool.releaseInstance(verticalBlockLocation);
            handledAction = originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset;
        }

        return handledAction;
    }

    /**
     * Returns whether the selection changed (always true when flag bit 4 is set
     * and the selection stayed put); when the move continues into a preceding
     * table, the result of that move is returned instead.
     */
    private boolean moveTextInsertionPointUp(int flags, DataRange cellRange, int parentCellOuterWidth, DataRange textBlockRange) {

        DataRange currentSelection = mCurrentSelection;
        boolean handledAction = false;
        boolean shift = (flags & SHIFT_MOVE) != 0;
        
        // Set when the result is taken from handledAction instead of the selection change
        boolean moveIntoTable = false;

        LineInfo currentLine = (LineInfo)mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO); 
        RenderParams renderParams = (RenderParams)mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS); 

        int originalSelectionStartOffset = currentSelection.startOffset;
         
        int originalSelectionEndOffset = currentSelection.endOffset;

        // Still in Text...
        mLineManager.getLineInfo(getCharToCheck(currentSelection), currentLine);

        // On the first line of a cell nothing moves unless flag bit 4 is set. The result is then
        // false.
        if (cellRange == null || currentLine.startOffset != cellRange.startOffset || (flags & 4) != 0) {

            // On the window's first line the end, or both ends without shift, go to the window
            // start.
            if (currentLine.startOffset == mActiveWindow.startOffset) {

                if (shift) {
                    currentSelection.endOffset = mActiveWindow.startOffset;
                } else {
                    currentSelection.endOffset = currentSelection.startOffset = mActiveWindow.startOffset;
                }
            } else {

            if (currentLine.startOffset > textBlockRange.startOffset || (currentLine.startOffset == textBlockRange.startOffset && (flags & 4) != 0)) {

                boolean firstIteration = true;

                do {
                    // With flag bit 4 the first pass stays on the current line
                    if ((flags & 4) == 0 || !firstIteration) {
                        mLineManager.getLineInfo(currentLine.startOffset - 1, currentLine);
                    }

                    renderParams.startOffset = currentLine.startOffset;
                    renderParams.endOffset = textBlockRange.endOffset;
                    renderParams.lineWidth = parentCellOuterWidth;
                    renderParams.dataProvider = mDataProvider;
                    int offset = mRenderEngine.getCharAtPos(renderParams, false, mCursorXPos); 

                    offset = slideToEditableOffset(offset, mSelectionTableLevel, true);

                    // No editable character was found at or before the block start. Unless this
                    // block starts the cell or the window, the move falls through to the preceding
                    // table.
                    if (offset <= textBlockRange.startOffset && (!mDataProvider.getEditableRange(offset, null)) && 
                        (cellRange == null || textBlockRange.startOffset != cellRange.startOffset) &&
                        textBlockRange.startOffset != mActiveWindow.startOffset) {

                        // Edge case: we didn't find an editable character, so try the preceding block
                        moveIntoTable = true;
                    } else {
                        if (shift) {
                            if (currentSelection.startOffset < currentSelection.endOffset) {
                                // Moving from bottom up
                                currentSelection.endOffset = Math.max(offset, currentLine.startOffset + 1);
                            } else {
                                currentSelection.endOffset = offset;
                            }
                            
                        } else {
                            currentSelection.endOffset = currentSelection.startOffset = offset;
                        }
                    }

                    firstIteration = false;
                } while (isInsertionPointInTrailingHiddenText(currentSelection, textBlockRange) && !moveIntoTable);

            } else {
                moveIntoTable = true;
            }

            // The move leaves the block only when something above it lies in the window.
            if (moveIntoTable && textBlockRange.startOffset > mActiveWindow.startOffset) {
                moveIntoTable = false;
                
                DataRange prevTableRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
                DataRange prevRow = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE); 
                // A forward selection that starts above this block, with an editable character
                // just before it, stays in text. Shift moves the end to the block start; without
                // shift the selection is left as it is.
                if (currentSelection.endOffset >= currentSelection.startOffset && currentSelection.startOffset < textBlockRange.startOffset && 
                    mDataProvider.getEditableRange(textBlockRange.startOffset - 1, null)) {

                    if (shift) {
                        currentSelection.endOffset = textBlockRange.startOffset;
                    }
                } else {
                    getFullDataRange(textBlockRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                    mDataProvider.getRowInfo(prevTableRange.endOffset - 1, mSelectionTableLevel + 1, prevRow, null);
                    // This applies when the previous table's last row is not editable and no
                    // earlier editable row exists. The move then jumps to one character before
                    // that table and recurses with flag bit 4. At offset 0 it stops and returns
                    // false.
                    if (!mDataProvider.getEditableRange(prevRow.endOffset - 1, null) && !getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                        // There is no editable row in the previous table
                        // Keep pushing up, recursively...
                        if (prevTableRange.startOffset > 0) {
                            currentSelection.endOffset = prevTableRange.startOffset - 1;
                            getFullDataRange(prevTableRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                            moveIntoTable = true;
                            // Each recursion starts one character before the skipped table, so a
                            // chain of tables without editable rows is crossed one table per call.
                            handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth,
                                                      prevTableRange);
                        } else {
                            moveIntoTable = true;
                            handledAction = false;
                        }
                    }

                    if (!moveIntoTable) {
                        if (!shift) {
                            boolean foundCell;
                            do {
                                foundCell = getCellRangeNearPixelPos(prevRow.startOffset, mCursorXPos, mSelectionTableLevel + 1, currentSelection);
                                if (!foundCell) {
                                    if (!getPrevRow(prevRow.startOffset, mSelectionTableLevel, prevRow, null)) {
                                        break;
                                    }
                                }
                            } while (!foundCell);

                            if (foundCell) {
                                mInCellMode = true; // We're now at a single insertion point
                            } else {
                                // There are no editable cells in the previous table
                                // Keep pushing up, recursively...
                                if (prevTableRange.startOffset > 0) {
                                    currentSelection.endOffset = prevTableRange.startOffset - 1;
                                    getFullDataRange(prevTableRange.startOffset - 1, mSelectionTableLevel, cellRange, prevTableRange);
                                    moveIntoTable = true;
                                    handledAction = moveTextInsertionPointUp(flags | 4, cellRange, parentCellOuterWidth,
                                                              prevTableRange);
                                } else {
                                    moveIntoTable = true;
                                    handledAction = false;
                                }
                            }
                        } else {
                            // We're moving up into an editable row of the previous table
                            currentSelection.endOffset = prevRow.startOffset;
                        }
                    }
                }

                mObjectPool.releaseInstance(prevTableRange);
                mObjectPool.releaseInstance(prevRow);
            } else {
                handledAction = false;
            }
            }
        }

        // Release object instances
        mObjectPool.releaseInstance(currentLine);
        mObjectPool.releaseInstance(renderParams);
        
        // With flag bit 4 set, an unchanged selection still counts as handled. So a continued move
        // from a table that lands back on the same offsets reports true. After a recursive move
        // into a table, that move's own result is returned instead.
        return moveIntoTable ? handledAction
                : originalSelectionStartOffset != currentSelection.startOffset || originalSelectionEndOffset != currentSelection.endOffset ||
                        (originalSelectionStartOffset == currentSelection.startOffset && originalSelectionEndOffset == currentSelection.endOffset &&
                         (flags & 4) != 0 );
    }

	/**
	 * Moves the insertion point up by one line
	 * 
	 * @param flags Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true if the move was successful
	 */
	private boolean moveInsertionPointUp(int flags)
	{
		// Pool type 0 yields DataRange; both are released after the move.
		DataRange blockRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int cellWidth = mOffscreenWidth;

		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		// Start from the whole active window; narrowed to the cell below when inside a table.
		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		// If the extend selection flag is not set and selection startOffset
		// < endOffset, invert the selection.
		if ((flags & SHIFT_MOVE) == 0
				&& mCurrentSelection.startOffset < mCurrentSelection.endOffset)
		{
			// Collapsing on Up/Down first swaps the ends when start < end. The movement below then
			// starts from the lower offset.
			mCurrentSelection.invert();
		}

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, take into account the current cell width
			// and range.
			cellWidth = getCellWidthAndRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		// Get the full range.
		blockRange.startOffset = cellRange.startOffset;
		blockRange.endOffset = cellRange.endOffset;
		int dataType = mDataProvider.getDataRange(getCharToCheck(mCurrentSelection),
				mSelectionTableLevel, blockRange);

		// Cleared before every vertical move; the helpers set it again when the move lands in a
		// cell.
		mInCellMode = false;

		boolean result;
		// Type 0 is a text block; anything else is handled as a table.
		if (dataType == DataProvider.DATA_TYPE_PLAIN_TEXT)
		{
			// The cell range is passed only inside a table; null tells the helper it is not bound
			// by a cell.
			result = moveTextInsertionPointUp(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}
		else
		{
			result = moveTableInsertionPointUp(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		// Up and Down count a move only if the selection differs from where it began. A plain swap
		// of the two ends also counts as no move, so the earlier inversion alone never reports
		// success. The original orientation is put back.
		if ((oldStartOffset == mCurrentSelection.startOffset && oldEndOffset == mCurrentSelection.endOffset)
				|| (oldStartOffset == mCurrentSelection.endOffset && oldEndOffset == mCurrentSelection.startOffset))
		{
			// We didn't really move.
			mCurrentSelection.startOffset = oldStartOffset;
			mCurrentSelection.endOffset = oldEndOffset;
			result = false;
		}

		if (result)
		{
			resetCursorYPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one table row
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @param cellRange The range of the cell
	 * @param cellWidth The drawable cell width
	 * @param tableBlockRange The data range of the table itself
	 * @return Returns true if the move was successful
	 */
	private boolean moveTableInsertionPointDown(int flags, DataRange cellRange, int cellWidth, DataRange tableBlockRange)
	{
		boolean extendSel = (flags & SHIFT_MOVE) != 0;
		/* Find start of next row, if there is one */
		boolean moveToFollowingTextBlock = true;
		// Alias: changes to selection are changes to mCurrentSelection.
		DataRange selection = mCurrentSelection;
		DataRange rowRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int oldStartOffset = selection.startOffset;
		int oldEndOffset = selection.endOffset;
		VerticalBlockLocation block = (VerticalBlockLocation) mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);

		mDataProvider.getRowInfo(getCharToCheck(selection), mSelectionTableLevel + 1, rowRange, null);

		// Only a row that is not the table's last can have a next row.
		if (rowRange.endOffset < tableBlockRange.endOffset)
		{
			DataRange nextRow = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

			if (getNextRow(rowRange.startOffset, mSelectionTableLevel, nextRow, null))
			{
				moveToFollowingTextBlock = false;
				
				// Not extending the selection
				if (!extendSel)
				{
					// Set the selection to the cell near the cursor x position in the next row
					while (!getCellRangeNearPixelPos(nextRow.startOffset, mCursorXPos, mSelectionTableLevel+1, selection))
					{
						// Cell not found - try another row
						if (!getNextRow(nextRow.startOffset, mSelectionTableLevel, nextRow, null))
						{
							// Move into text
							moveToFollowingTextBlock = true;
							break;
						}
					}

					if (!moveToFollowingTextBlock)
					{
						if (mSelectionTableLevel == 0)
						{
							// If the row is too far below the visible part of the active window,
							// keep the old selection.
							getVerticalBlockByCharOffset(nextRow.startOffset, block);
							int blockStart = block.startPixel;

							getVerticalBlockByCharOffset(nextRow.endOffset, block);
							int blockEnd = block.startPixel;

							// Margin is half the row's pixel height, capped at 30. Example: row
							// tops at 290 and 340 give min(30, 25) = 25. With mScrollYPos 0 and
							// mOffscreenHeight 300, 290 > 275, so the old selection is kept.
							int vertOffset = Math.min(30, (blockEnd - blockStart) >> 1);
							if (blockStart > (mScrollYPos + mOffscreenHeight - vertOffset))
							{
								selection.startOffset = oldStartOffset;
								selection.endOffset = oldEndOffset;
							}
						}

						// Put us in 'in cell' editing mode.
						mInCellMode = true;
					}
				}
				else
				{
					// If we've actually made a selection and we're still within a table and have not gone past the end
					if (selection.startOffset > selection.endOffset && selection.startOffset >= rowRange.endOffset)
					{
						// The backward selection's active end is clipped to the end of the current
						// row.
						selection.endOffset = rowRange.endOffset;

						// If we're at the end of the row then move on to the next row
						if (selection.endOffset == selection.startOffset && rowRange.endOffset != tableBlockRange.endOffset)
						{
							// We're selecting in a table.  Just carry on.
							selection.copy(nextRow);
						}
					}
					else
					{
						// If startOffset is within the range of the row then we have the start within
						// the row so leave it but we know the end offset is correct.  Otherwise there is
						// no chance the startOffset is in the row so select all of it including the start.
						selection.startOffset = Math.min(selection.startOffset, rowRange.startOffset);
						selection.endOffset = nextRow.endOffset;
					}
				}
			}

			mObjectPool.releaseInstance(nextRow);
		}

		// If not extending the selection and we're in the top table then check to see if
		// the end of the current row is off-screen.  If so then stay in the table in
		// 'in cell' editing mode.
		if (moveToFollowingTextBlock && !extendSel && mSelectionTableLevel == 0)
		{
			getVerticalBlockByCharOffset(rowRange.endOffset, block);
			int blockStart = block.startPixel;

			if (blockStart > mScrollYPos + mOffscreenHeight)
			{
				moveToFollowingTextBlock = false;
				mInCellMode = true;
			}
		}

		boolean result;
		if (moveToFollowingTextBlock)
		{
			// Extend the start of the selection to the start of this row
			if (extendSel && rowRange.includes(selection.startOffset, false))
			{
				selection.startOffset = Math.min(selection.startOffset, rowRange.startOffset);
			}

			// Move into the text block following the table
			DataRange textBlock = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

			// Put the active end one past the table. With flag 4, moveTextInsertionPointDown then
			// reads this line without first advancing to the next one.
			selection.endOffset = tableBlockRange.endOffset+1;
			getFullDataRange(tableBlockRange.endOffset, mSelectionTableLevel, cellRange, textBlock);
			
			// Flag 4 marks arrival from a table. The callee then skips the first line advance and
			// reports true even when the selection is unchanged.
			result = moveTextInsertionPointDown(flags | 4,
					cellRange, cellWidth, textBlock);
			resetCursorXPos();

			// Every pooled object is released on both branches.
			mObjectPool.releaseInstance(rowRange);
			mObjectPool.releaseInstance(textBlock);
			mObjectPool.releaseInstance(block);
		}
		else
		{
			mObjectPool.releaseInstance(rowRange);
			mObjectPool.releaseInstance(block);

			// Success here just means either offset changed.
			result = oldStartOffset != selection.startOffset || oldEndOffset != selection.endOffset;
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one line
	 * 
	 * @private
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection),
	 *            optionally combined with 4 (coming from a table)
	 * @param cellRange
	 *            The range of the cell
	 * @param cellWidth
	 *            The drawable cell width
	 * @param textBlockRange
	 *            The text block we are w/in
	 * @return Returns true iff the move was successful
	 */
	private boolean moveTextInsertionPointDown(int flags, DataRange cellRange, int cellWidth, DataRange textBlockRange)
	{
		DataRange selection = mCurrentSelection;
		boolean extendSel = (flags & SHIFT_MOVE) != 0;
		boolean useRecursiveResult = false;
		boolean recursiveResult = false;
		LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
		RenderParams renderParams = (RenderParams) mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);

		int oldStartOffset = selection.startOffset;
		int oldEndOffset = selection.endOffset;

		mLineManager.getLineInfo(getCharToCheck(selection), lineInfo);

		// Inside a cell, on the cell's last line and not arriving from a table, nothing moves and
		// false is returned.
		if (cellRange == null || (lineInfo.endOffset != cellRange.endOffset || (flags & 4) != 0))
		{
			// If we're at the end of the active window then bring the insertion point to
			// the end of the window.
			if (lineInfo.endOffset >= mActiveWindow.endOffset)
			{
				if (extendSel)
				{
					// We'll extend the selection by making the active insertion point the endOffset of the range.
					selection.endOffset = mActiveWindow.endOffset;	
				}
				else
				{
					// Make the insertion point the end of the active window.
					int insertionPoint = mActiveWindow.endOffset - 1;
					selection.endOffset = insertionPoint;
					selection.startOffset = insertionPoint;
				}
			}
			else
			{
				if (lineInfo.endOffset < textBlockRange.endOffset
						|| (lineInfo.endOffset == textBlockRange.endOffset && (flags & 4) != 0))
				{
					// Set the selection to the character at x position in next line.
					boolean firstTime = true;
					do
					{
						// Move on to the next line unless we just came from a table and this is
						// the first pass.
						if ((flags & 4) == 0
								|| !firstTime)
						{
							mLineManager.getLineInfo(lineInfo.endOffset, lineInfo);
						}
										
						// Set up renderParams to calculate the character offset from the pixel
						renderParams.startOffset = lineInfo.startOffset;
						renderParams.endOffset = textBlockRange.endOffset;
						renderParams.lineWidth = cellWidth;
						renderParams.dataProvider = mDataProvider;
						
						int rawCharToSelect = mRenderEngine.getCharAtPos(renderParams, false, mCursorXPos);
						// The offset under mCursorXPos is moved to an editable position before
						// use.
						int charToSelect = slideToEditableOffset(rawCharToSelect, mSelectionTableLevel, false);
						
						// If the character to select (the end of the range) is within the current text block set the
						// selection.
						if (charToSelect >= textBlockRange.endOffset)
						{
							// If we've gone past the end of the cell, stay where we were.
							if (cellRange != null && charToSelect >= cellRange.endOffset)
							{
								// We didn't change anything so reset the selection (i.e. don't do anything).
								selection.startOffset = oldStartOffset;
								selection.endOffset = oldEndOffset;
							}
							else
							{
								useRecursiveResult = true;
							}
						}
						else
						{
							// If we're extending the selection...
							if (extendSel)
							{
								// If the selection runs forward, keep the active insertion point past the
								// start of the line.
								if (selection.startOffset <= selection.endOffset)
								{
									// A forward selection keeps at least one character of the new
									// line. Example: line starts at 120 and the x position maps to
									// 120, giving endOffset 121.
									selection.endOffset = Math.max(charToSelect, lineInfo.startOffset + 1);
								}
								else
								{
									// Move active insertion point.
									selection.endOffset = charToSelect;
								}
							}
							else
							{
								// Select the character that's come back ('select' is probably a bad thing to say
								// since it's more of a move of the insertion point).
								selection.endOffset = charToSelect;
								selection.startOffset = charToSelect;
							}
						}
						
						firstTime = false;
					} while (isInsertionPointInTrailingHiddenText(selection, textBlockRange) && !useRecursiveResult);
				}
				else
				{
					useRecursiveResult = true;
				}

				// If we couldn't find a character on this next line then we're at the
				// end of this text block.
				if (useRecursiveResult)
				{
					// The flag is reused below to mean "result came from a recursive move".
					useRecursiveResult = false; // Reset just-in-case we set it above.

					DataRange fullRanges = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
					DataRange rowRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

					// Get the table following this text block and its first row.
					getFullDataRange(textBlockRange.endOffset, mSelectionTableLevel, cellRange, fullRanges);
					// First row of the table that follows this text block.
					mDataProvider.getRowInfo(fullRanges.startOffset, mSelectionTableLevel + 1, rowRange, null);

					// A backward selection whose anchor lies past this block, with an editable
					// first row, is left mostly as is.
					if (selection.endOffset < selection.startOffset && selection.startOffset > textBlockRange.endOffset
							&& mDataProvider.getEditableRange(rowRange.endOffset - 1, null))
					{
						// The selection was left ready for the user to select down from insertion point
						if (extendSel)
						{
							// Expand the selection to the selection end since active end is up the document
							selection.endOffset = textBlockRange.endOffset;
						}
					}
					else
					{
						// If the row has nothing editable and there is no next row, move past the table.
						if (!mDataProvider.getEditableRange(rowRange.endOffset - 1, null)
								&& !getNextRow(rowRange.startOffset, mSelectionTableLevel, rowRange, null))
						{
							// The first row has nothing editable and there is no next row. Skip
							// past the whole table and move down in the text after it.
							selection.endOffset = fullRanges.endOffset + 1;
							getFullDataRange(fullRanges.endOffset, mSelectionTableLevel, cellRange, fullRanges);

							useRecursiveResult = true;
							recursiveResult = moveTextInsertionPointDown(flags | 4, cellRange, cellWidth, fullRanges);
						}
	
						if (!useRecursiveResult)
						{
							if (!extendSel)
							{
								getCellRangeNearPixelPos(rowRange.startOffset, mCursorXPos, mSelectionTableLevel+1, selection);
								mInCellMode = true;

								// Set the selection to the character at x position in next row
								while (!getCellRangeNearPixelPos(rowRange.startOffset, mCursorXPos, mSelectionTableLevel+1, selection))
								{
									// Cell not found; try another row
									if (!getNextRow(rowRange.startOffset, mSelectionTableLevel, rowRange, null))
									{
										// No row found; move back before the table
										selection.endOffset = fullRanges.startOffset - 1;
										getFullDataRange(fullRanges.startOffset-1, mSelectionTableLevel, cellRange, fullRanges);
			
										useRecursiveResult = true;
										recursiveResult = moveTextInsertionPointUp(flags | 4, cellRange, cellWidth, fullRanges);
										break;
									}
								}
	
								if (!useRecursiveResult)
								{
									// Put us in 'in cell' editing mode.
									mInCellMode = true;
								}
							}
							else
							{
								// Goto the end of this row
								selection.endOffset = rowRange.endOffset;
							}
						}
					}

					mObjectPool.releaseInstance(fullRanges);
					mObjectPool.releaseInstance(rowRange);
				}
			}
		}

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(lineInfo);

		boolean result;
		if (useRecursiveResult)
		{
			result = recursiveResult;
		}
		else
		{
			// Change in either offset means success. With no change, success only when flag 4
			// (arrived from a table) is set.
			result = oldStartOffset != selection.startOffset || oldEndOffset != selection.endOffset
					// If the selection did not change, return true only if we came from a table.
					|| (oldStartOffset == selection.startOffset && oldEndOffset == selection.endOffset && (flags & 4) != 0);
		}

		return result;
	}

	/**
	 * Moves the insertion point down by one line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointDown(int flags)
	{
		DataRange blockRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		boolean result;

		int cellWidth = mOffscreenWidth;

		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		// If the extend selection flag is not set and selection
		// startOffset < endOffset, invert the selection.
		if ((flags & SHIFT_MOVE) == 0
				&& mCurrentSelection.startOffset < mCurrentSelection.endOffset)
		{
			// Same collapse step as in moveInsertionPointUp. The no-move check below undoes the
			// swap if nothing else changed.
			mCurrentSelection.invert();
		}

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, take into account the current cell
			// width and
			// range.
			cellWidth = getCellWidthAndRange(getCharToCheck(mCurrentSelection),
					mSelectionTableLevel, cellRange);
		}

		// Get the full range.
		blockRange.startOffset = cellRange.startOffset;
		blockRange.endOffset = cellRange.endOffset;
		int dataType = mDataProvider.getDataRange(getCharToCheck(mCurrentSelection),
				mSelectionTableLevel, blockRange);

		mInCellMode = false;

		if (dataType == DataProvider.DATA_TYPE_PLAIN_TEXT)
		{
			result = moveTextInsertionPointDown(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}
		else
		{
			result = moveTableInsertionPointDown(flags,
					mSelectionTableLevel > 0 ? cellRange : null, cellWidth, blockRange);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		if ((oldStartOffset == mCurrentSelection.startOffset && oldEndOffset == mCurrentSelection.endOffset)
				|| (oldStartOffset == mCurrentSelection.endOffset && oldEndOffset == mCurrentSelection.startOffset))
		{
			// We didn't really move.
			mCurrentSelection.startOffset = oldStartOffset;
			mCurrentSelection.endOffset = oldEndOffset;
			result = false;
		}

		if (result)
		{
			resetCursorYPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point to the home position of the line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointHome(int flags)
	{
		boolean bExtendSelection = (flags & SHIFT_MOVE) != 0;
		DataRange blockRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, restrict to the current cell's range.
			mDataProvider.getCellRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		if (getFullDataRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel, cellRange,
				blockRange) == 0)
		{
			LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
			mLineManager.getLineInfo(getCharToCheck(mCurrentSelection), lineInfo);

			int charToSelect = lineInfo.startOffset;
			charToSelect = slideToEditableOffset(charToSelect, mSelectionTableLevel, false);
			mCurrentSelection.endOffset = charToSelect;

			// If we're extending the selection then just leave the startOffset where it was.
			if (!bExtendSelection)
			{
				mCurrentSelection.startOffset = charToSelect;
			}

			mObjectPool.releaseInstance(lineInfo);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		boolean result;
		// Home and End report success only when an offset changed.
		if (mCurrentSelection.startOffset == oldStartOffset && mCurrentSelection.endOffset == oldEndOffset)
		{
			result = false;
		}
		else
		{
			result = true;
		}

		if (result)
		{
			// Home and End reset the remembered x so the next vertical move uses the new column.
			resetCursorXPos();
		}

		return result;
	}

	/**
	 * Moves the insertion point to the end position of the line
	 * 
	 * @param flags
	 *            Zero (collapse selection) or 1 (extend selection)
	 * @return Returns true iff the move was successful
	 */
	private boolean moveInsertionPointEnd(int flags)
	{
		boolean extendSelection = (flags & SHIFT_MOVE) != 0;
		DataRange blockRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange cellRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int oldStartOffset = mCurrentSelection.startOffset;
		int oldEndOffset = mCurrentSelection.endOffset;

		cellRange.startOffset = mActiveWindow.startOffset;
		cellRange.endOffset = mActiveWindow.endOffset;

		if (mSelectionTableLevel > 0)
		{
			// If selection starts in a table, restrict to the current cell's range.
			mDataProvider.getCellRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel,
					cellRange);
		}

		if (getFullDataRange(getCharToCheck(mCurrentSelection), mSelectionTableLevel, cellRange,
				blockRange) == 0)
		{
			LineInfo lineInfo = (LineInfo) mObjectPool.getInstance(WordToGoObjectPool.LINE_INFO);
			mLineManager.getLineInfo(getCharToCheck(mCurrentSelection), lineInfo);

			// Collapsed, End lands on the line's last offset, endOffset - 1. Extending reaches
			// endOffset so that offset is included.
			int charToSelect = extendSelection ? lineInfo.endOffset : lineInfo.endOffset - 1;

			// The true argument asks for the forward direction, unlike Home which passes false.
			charToSelect = slideToEditableOffset(charToSelect, mSelectionTableLevel, true);
			mCurrentSelection.endOffset = charToSelect;

			// If we're extending the selection then just leave the startOffset where it was.
			if (!extendSelection)
			{
				mCurrentSelection.startOffset = charToSelect;
			}

			mObjectPool.releaseInstance(lineInfo);
		}

		mObjectPool.releaseInstance(blockRange);
		mObjectPool.releaseInstance(cellRange);

		boolean result;
		if (mCurrentSelection.startOffset == oldStartOffset && mCurrentSelection.endOffset == oldEndOffset)
		{
			result = false;
		}
		else
		{
			result = true;
		}

		if (result)
		{
			resetCursorXPos();
		}

		return result;
	}

	/**
	 * Renders the view in its current state.
	 * 
	 * @private
	 */
	private void draw()
	{
		// Windows that are null are skipped in draw(int).
		for (int i = 0; i < mWindows.length; i++)
		{
			draw(i);
		}
	}

	/**
	 * Renders the given window in its current state.
	 * 
	 * @private
	 */
	private void draw(int windowIndex)
	{
		if (mWindows[windowIndex] != null)
		{
			XYRect fillRect = (XYRect) mObjectPool.getInstance(WordToGoObjectPool.XYRECT);

			// Drawing a window makes it active temporarily. The previous active window is restored
			// below, even when the index is -1.
			int oldActiveIndex = mActiveWindowIdx;

			setActiveWindow(windowIndex);

			// Draw the title bar if it has a position past (0,0).
			if (mActiveWindow.titleBar.x > 0 || mActiveWindow.titleBar.y > 0)
			{
				mCanvasManager.drawTitleBar(mActiveWindow.title, mActiveWindow.titleBar.x, mActiveWindow.titleBar.y,
						mActiveWindow.titleBar.width, mActiveWindow.titleBar.height);
			}

			fillRect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
			draw(fillRect, mScrollYPos);

			// Now restore previous active window.
			setActiveWindow(oldActiveIndex);
			mObjectPool.releaseInstance(fillRect);
		}
	}

	/**
	 * Shifts the given area by the given distance.
	 * 
	 * @private
	 */
	private void shiftArea(XYRect area, int xDelta, int yDelta)
	{
		// The shift runs inside pushWindow/popWindow, like all drawing in this class.
		pushWindow();

		mCanvasManager.shiftArea(area.x, area.y, area.width, area.height, xDelta, yDelta);

		popWindow();
	}

	/**
	 * Draws the content into the view in its current state.
	 * 
	 * @param fillRect The rect to fill
	 * @param paintPos The position in the document to paint at the top of the rect
	 * @private
	 */
	private void draw(XYRect fillRect, int paintPos)
	{
		pushWindow();

		drawInDocumentCoordinates(fillRect, paintPos);

		popWindow();

		drawScrollbars();
	}

	/** This is the real draw code that works in Document coordinates */
	private void drawInDocumentCoordinates(XYRect fillRect, int paintPos)
	{
		XYRect writeRect = (XYRect) mObjectPool.getInstance(WordToGoObjectPool.XYRECT);
		RenderParams renderParams = (RenderParams) mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);

		VerticalBlockLocation vertBlock = (VerticalBlockLocation) mObjectPool
				.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
		DataRange dataRange = (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);

		int maxChar = mActiveWindow.endOffset;

		// Find the block at the scroll position and how far paintPos is below its top
		getVerticalBlockByPixelOffset(mScrollYPos, vertBlock);
		int vertBlockType = vertBlock.type;
		// Distance from the top of the block at the scroll position down to paintPos. Example:
		// block top 480, paintPos 500 gives 20.
		int verticalOffset = paintPos - vertBlock.startPixel;

		initRenderParams(renderParams, vertBlock.startOffset);

		// The scrollable width is the view width
		mScrollableWidth = mOffscreenWidth;
		// writeRect begins verticalOffset above fillRect and grows by the same amount, so the
		// first block is laid out from its own top. It is also shifted left by the horizontal
		// scroll and widened to match.
		writeRect.set(-mScrollXPos, fillRect.y - verticalOffset, mOffscreenWidth + mScrollXPos, fillRect.height
				+ verticalOffset);

		// Unfocused windows get a grey background. It is set back to white after drawing.
		mCanvasManager.setBackgroundColor(mActiveWindow.focus ? 0xFFFFFFFF : 0xFFDDDDDD);
		mCanvasManager.clear(fillRect.x, fillRect.y, fillRect.width, fillRect.height);
		// The clip is offset by the active window's location, while the clear above uses fillRect
		// as given.
		mCanvasManager.pushClipRect(fillRect.x + mActiveWindow.location.x, fillRect.y + mActiveWindow.location.y, fillRect.width,
				fillRect.height);

		while (renderParams.startOffset < maxChar)
		{
			dataRange.startOffset = renderParams.startOffset;
			// -1 before the level-0 lookup, which fills in the block range.
			dataRange.endOffset = -1;

			int dataType = mDataProvider.getDataRange(renderParams.startOffset, 0, dataRange);
			initRenderParams(renderParams, renderParams.startOffset);

			if (dataType == DataProvider.DATA_TYPE_TABLE)
			{
				drawTable(mRenderEngine, renderParams, writeRect, fillRect, 1);
			}
			else
			{
				renderParams.endOffset = dataRange.endOffset;
				drawParagraph(mRenderEngine, renderParams, 0, writeRect, fillRect);
				// Never resume past the end of the block just drawn.
				renderParams.startOffset = Math.min(dataRange.endOffset, renderParams.startOffset);
			}

			// A writeRect height of zero or less means the fill area is used up. Stop even if
			// characters remain before maxChar.
			if (writeRect.height <= 0)
			{
				break;
			}
		}

		mCanvasManager.popClipRect();
		mCanvasManager.setBackgroundColor(0xFFFFFFFF);

		mObjectPool.releaseInstance(renderParams);
		mObjectPool.releaseInstance(dataRange);
		mObjectPool.releaseInstance(vertBlock);
		mObjectPool.releaseInstance(writeRect);
	}

	/**
	 * Returns the height of the paragraph, or -1 if the draw rect ran out before its last line.
	 * Either way renderParams.startOffset ends at the paragraph end.
	 */
	private synchronized int drawParagraph(RenderEngine renderEngine, RenderParams renderParams, int tableLevel, XYRect drawRect, XYRect fillRect)
	{
		DataRange visiblePara = mDPDataRange;
		ParaBounds paraBounds = mDPParaBounds;
		LineInfo lineInfo = mDPLineInfo;
		LineInfo debugLineInfo = null;
		int paragraphHeight = 0;
		int lineCount = -1;

		// find paragraph bounds based on incoming data
		mDataProvider.getVisibleParagraphBounds(renderParams.startOffset, visiblePara);
		
		// make sure we give the render engine the true end so that it will word wrap correctly
		mDataProvider.getParaInfo(visiblePara.endOffset - 1, paraBounds, null);
		
		// temporarily set render params end offset to only paragraph limit
		renderParams.endOffset = visiblePara.endOffset;
	
		// When measuring (null fillRect) or inside a table, lines are laid out to the paragraph
		// end whatever height is left; otherwise only while the draw rect still has room.
		while ((fillRect == null || tableLevel > 0 || drawRect.height > 0))
		{
			// Cleared each pass so values from the previous line cannot leak into this one.
			lineInfo.height = 0;
			lineInfo.endOffset = 0;
			lineInfo.startOffset = 0;
			
			// look to see if we have a line offset, if we do, then use this to 
			// get line height otherwise use the renderengine to render the line
			// to an offscreen buffer for measurement
			if (lineCount >= 0)
			{
				mLineManager.getLineInfoByIdx(lineCount, lineInfo);
				lineCount++;
			}
			else
			{
				// A stored height of -1 means the paragraph was never measured, so the line is
				// rendered with a null rect to measure it only. Otherwise the first line is found
				// by offset and later lines by index.
				if (paraBounds.height != -1)
				{
					lineCount = mLineManager.getLineInfo(renderParams.startOffset, lineInfo);
					++lineCount;
				}
				else
				{
					renderEngine.renderLine(renderParams, null, lineInfo);
				}
			}
			
			// On the first measurement every line is recorded so later passes can read it back by
			// index.
			if (paraBounds.height == -1)
			{
				// add line info
				mLineManager.addLineHeight(lineInfo.startOffset, lineInfo.endOffset, lineInfo.height);
			}
			
			// since the page view can be floating around and we need to use it as a 
			// NO DRAW rect here, we will do this line test here and if the lineInfo
			// offscreen height is greater than the view offset, then draw.	
			
			// specifically for smooth scroll case: draw the line according to updated
			// renderParams
			if ((fillRect != null) 
					&& ((drawRect.y + lineInfo.height) > fillRect.y)  
					&& ((drawRect.x >= fillRect.x && drawRect.x <= fillRect.X2())	// use BORDER rect here for check
					|| (drawRect.x < fillRect.x && drawRect.X2() >= fillRect.X2())
					|| (drawRect.X2() >= fillRect.x && drawRect.X2() <= fillRect.X2())))
			{
				// Lines that end above the paint area or fall outside it horizontally are only
				// measured, not drawn.
				renderEngine.renderLine(renderParams, drawRect, debugLineInfo);

				// update cursor position
				if ((mCurrentSelection.endOffset >= lineInfo.startOffset)
						&& (mCurrentSelection.endOffset < lineInfo.endOffset))
				{
					int charPos = renderEngine.getCharPos(renderParams, mCurrentSelection.endOffset);
					
					if (mCursorXPos == -1) {								
							mCursorXPos = drawRect.x + charPos;
						}
					
						if (mCursorYPos == -1)
							mCursorYPos = drawRect.y;	
				}
			}
			
			// The draw rect advances by every line, drawn or not, so layout stays the same
			// whatever the paint area.
			paragraphHeight += lineInfo.height;
			drawRect.y += lineInfo.height;
			drawRect.height -= lineInfo.height;
			renderParams.startOffset = lineInfo.endOffset;
			renderParams.endOffset = visiblePara.endOffset;
			
			if (lineInfo.endOffset >= visiblePara.endOffset)
			{
				// get range info  
				mDataProvider.getParaInfo(visiblePara.endOffset - 1, paraBounds, null);
				
				// add view block
				if (paraBounds.height == -1)
				{
					// Only top-level paragraphs get a view block. Table rows add theirs in
					// drawRow.
					if (tableLevel == 0) 
					{
						addViewBlock(visiblePara, mOffscreenWidth, paragraphHeight, DataProvider.DATA_TYPE_PLAIN_TEXT);
					}
					
					// set height
					mDataProvider.setParaHeight(paraBounds.startOffset, paragraphHeight);
	
					// going to zero other portions of the paragraph height
					if (paraBounds.startOffset != visiblePara.startOffset)
					{
						// The visible range spans several paragraph records. The whole height is
						// stored on the last record and the earlier ones are set to 0, so the
						// total is not counted twice.
						int endOffset = paraBounds.startOffset;
						mDataProvider.getParaInfo(visiblePara.startOffset, paraBounds, null);	
						
						while (paraBounds.startOffset < endOffset)
						{
							mDataProvider.setParaHeight(paraBounds.startOffset, 0);
							mDataProvider.getParaInfo(paraBounds.endOffset, paraBounds, null);	
						}
					}
				}
				break;
			}
		}				   

		// The loop stopped short of the paragraph end, so the caller treats it as unfinished.
		if (lineInfo.endOffset < visiblePara.endOffset)
		{
			paragraphHeight = -1;
		}

		renderParams.startOffset = visiblePara.endOffset;
		return paragraphHeight;
	}

	/**
	 * This method will do a nested draw starting with a table, and
	 * if it finds a nested table, then it will begin a recursive
	 * call that will handle that new table.
	 */
	private synchronized int drawTable(RenderEngine renderEngine, RenderParams renderParams, 
												
										XYRect drawRect, XYRect fillRect, int tableLevel)
	{
		// Pool index 0 yields a DataRange. Every instance taken must be released before returning.
		DataRange objectRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int tableHeight = 0;
		
		objectRange.startOffset = 0;
		objectRange.endOffset = -1;
		// Reads the range of the whole table at the enclosing level. Its end is kept, because
		// objectRange is reused for each row.
		mDataProvider.getDataRange(renderParams.startOffset, tableLevel - 1, objectRange);
		
		// set the temporary end offset to the end of the table
		int tempEndOffset = objectRange.endOffset;

		// Nothing is left to draw into, so the table reports itself unfinished without drawing any
		// rows.
		if (fillRect != null && drawRect.height <= 0) 
		{ 
			// already passed view by bottom
			tableHeight = -1; 
		}
		
		// iterate rows and draw them
		while ((fillRect == null || drawRect.height > 0) && renderParams.startOffset < tempEndOffset)
		{
			// draw the row
			mDataProvider.getRowInfo(renderParams.startOffset, tableLevel, objectRange, null);
	
			// The last row is the one whose end matches the table end. drawRow adds one extra
			// pixel to its height.
			int rowHeight = drawRow(renderEngine, renderParams, drawRect, fillRect, tableLevel, (objectRange.endOffset == tempEndOffset));
			
			// An unfinished row ends the table. Rows below it are not drawn.
			if (rowHeight < 0) 
			{
				tableHeight = -1;
				break;
			}
			
			// update the render params and keep going!
			tableHeight += rowHeight;
			renderParams.startOffset = objectRange.endOffset;
		}

		// updates the render offset to the end of the table (or at least to the end
		// of the rows drawn)
		renderParams.startOffset = objectRange.endOffset;

		mObjectPool.releaseInstance(objectRange);
		
		return tableHeight;
	}

	/** 
	 * A utility function to make row display a bit
	 * nicer given that fact that precision is not
	 * an issue though readability is.  This method will shift
	 * the row right if it starts off left of zero, lining a
	 * top level row up with the left margin, and it will shrink
	 * the cells of a nested row until the row fits the line width.
	 * It determines whether the row is nested by its level.
	 */
	private void adjustRowFormat(RenderEngine renderEngine, int lineWidth, int tableLevel, RowFormat rowFormat)
	{
		// cellPositions holds cellCount + 1 cell boundaries in twips.
		int i;
		int remainderOfCols;
		int margin = 0;

		if (tableLevel == 1)
			margin = renderEngine.tablePixelsToTwips(renderEngine.getLeftMargin());

		// set the offset to zero if greater than, 
		// otherwise make it positive added to the left
		// shift the table to line up with the document left margin (word wrap checks this)
		int offset = rowFormat.cellPositions[0] > 0 ? 0 : -(rowFormat.cellPositions[0]) + margin;
		
		// move the whole row right, if needed, so 
		// it starts at x==0 for display purpose
		for (i = 0; i <= rowFormat.cellCount; i++)
		{
			rowFormat.cellPositions[i] += offset;
		}

		// get the new left and right positions in pixels of the row
		int pixLeft = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[0]);
		int pixRight = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]);
		int pixWidth = pixRight - pixLeft;
		
		// Only nested rows are shrunk. Each pass moves every boundary after the first left by the
		// same amount. That narrows the first cell and the whole row by that amount, so the loop
		// repeats until the row is narrower than lineWidth - 4. For example, width 210, lineWidth
		// 200 and 4 cells give a step of 3 px.
		while (tableLevel > 1 && pixWidth> (lineWidth - 4))
		{
			remainderOfCols = (pixWidth + 2 - lineWidth) / rowFormat.cellCount;
			if ((pixWidth + 2 - lineWidth) % rowFormat.cellCount > 0)
				++remainderOfCols;
			remainderOfCols = Math.max(remainderOfCols, 1);
			
			for (i = 1; i < rowFormat.cellCount + 1; i++)
				rowFormat.cellPositions[i] -= renderEngine.tablePixelsToTwips(remainderOfCols);
			
			pixLeft = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[0]);
			pixRight = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]);
			pixWidth = pixRight - pixLeft;
		}		
	}

	/**
	 * Returns the row height including borders, or -1 if a cell could not be finished.
	 */
	private synchronized int drawRow(RenderEngine renderEngine, RenderParams renderParams,
										XYRect drawRect, XYRect fillRect, int tableLevel, boolean lastRow)
	{
		DataRange rowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange cellRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		// Pool indices 8, 12 and 3 yield the RowFormat, XYRect and ParaBounds used below. The
		// casts depend on those indices.
		RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
		XYRect debugRect = (XYRect)mObjectPool.getInstance(WordToGoObjectPool.XYRECT);
		ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
		
		int rowHeight = 0;
		int cellHeight = 0;
		boolean didNotFinishRow = false;
		
		mDataProvider.getRowInfo(renderParams.startOffset, tableLevel, rowRange, rowFormat);
		
		// get the property bounds of the paragraph which is the last paragraph of the row/table
		mDataProvider.getParaInfo(rowRange.endOffset - 1, paraBounds, null);
		
		adjustRowFormat(renderEngine, renderParams.lineWidth, tableLevel, rowFormat);
		
		int leftOffset = drawRect.x;
		
		int pixLeft = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[0]) + leftOffset;
		int pixRight = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]) + leftOffset;
		
		// if the row is not displayable, then skip over it and add a space
		if (!mDataProvider.getDisplayableRange(rowRange.endOffset - 1, null))
		{
			// add a space
			renderParams.startOffset = rowRange.endOffset;
			// A hidden row takes no height, except one pixel when it is the last row of its table.
			// Its cells and paragraphs are zeroed so later passes skip them.
			rowHeight = lastRow ? 1 : 0;
			drawRect.y += rowHeight;
			drawRect.height -= rowHeight;

			// we need to keep track of the heights and add paraheights
			mDataProvider.setParaHeight(rowRange.endOffset - 1, rowHeight);
	
			// add view block
			if (tableLevel == 1)
				addViewBlock(rowRange, 0, rowHeight, DataProvider.DATA_TYPE_TABLE);
			
			// zero out all cells
			for (int i = 0; i < rowFormat.cellCount; i++) 
			{
				mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tableLevel, i, cellRange);
				mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
			}

			// add paragraph end
			mLineManager.addLineHeight(rowRange.endOffset - 1, rowRange.endOffset, 0);
	
			// zero out all paragraphs
			paraBounds.startOffset = rowRange.startOffset;
			while (paraBounds.startOffset < rowRange.endOffset - 1)
			{
				//get the paragraph info of the paragraph at ptr
				mDataProvider.getParaInfo(paraBounds.startOffset, paraBounds, null);
				
				if (paraBounds.height == -1)
				{	
					mDataProvider.setParaHeight(paraBounds.startOffset, 0);
				}
				
				paraBounds.startOffset = paraBounds.endOffset;
			}	
		}
		else
		{
			// Otherwise a measured row that misses the paint area is skipped using its stored
			// height.
			if (paraBounds.height == -1 			// row/para has never been drawn
				|| fillRect == null 				// we need to measure table height
				|| (drawRect.y < fillRect.Y2()  	// the vertical of the row intersects the paint area
					&& drawRect.y + paraBounds.height > fillRect.y))
			{
				// draw the top border of the row only if its top edge lies within the paint area
				if (fillRect != null && (drawRect.y >= fillRect.y && drawRect.y <= fillRect.Y2()))
				{
					DataRange prevRowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
					RowFormat prevRowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
					int prevPixLeft = pixLeft;
					int prevPixRight = pixRight;
					
					// The top border spans the union of this row and the row above, so differing
					// widths still join up.
					if (getPrevRow(rowRange.startOffset, tableLevel - 1, prevRowRange, prevRowFormat))
					{
						adjustRowFormat(renderEngine, renderParams.lineWidth, tableLevel, prevRowFormat);
						prevPixLeft = renderEngine.tableTwipsToPixels(prevRowFormat.cellPositions[0]) + leftOffset;
						prevPixRight = renderEngine.tableTwipsToPixels(prevRowFormat.cellPositions[prevRowFormat.cellCount]) + leftOffset;
					}
					
					prevPixLeft = Math.min(prevPixLeft, pixLeft);
					prevPixRight = Math.max(prevPixRight, pixRight);
					renderEngine.drawTableBorder(renderParams, prevPixLeft, drawRect.y, prevPixRight, drawRect.y);	
					
					mObjectPool.releaseInstance(prevRowRange);
					mObjectPool.releaseInstance(prevRowFormat);
				}
				
				// walk the cells of the row
				int i = 0;
				cellRange.startOffset = rowRange.startOffset;
	
				// Stops before the row end mark, which is not a cell.
				while (cellRange.startOffset < rowRange.endOffset - 1)
				{
					// The content rect is inset 2 px on each side. Boundaries at 100 and 160 px
					// with leftOffset 10 give x 112 and width 56.
					debugRect.x = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) + leftOffset + 2;
					debugRect.y = drawRect.y + 2;
					debugRect.width = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[i + 1]) - renderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) - 4;
					debugRect.height = drawRect.height;
				
					// does a check for the selection bounds
					mDataProvider.getCellRange(cellRange.startOffset, tableLevel, cellRange);
					// A cell counts as selected only when it lies wholly inside the normalized
					// selection.
					boolean selected = (mCurrentNormSelection.startOffset <= cellRange.startOffset)
									   && (mCurrentNormSelection.endOffset >= cellRange.endOffset); 
						
					// draw the selection rect of a selected cell
					if (fillRect != null && paraBounds.height > 0 && selected
								&& ((rowFormat.cellFlags[i] & 2) != 0 
									|| (rowFormat.cellFlags[i] & 1) == 0))
					{
						if ((cellRange.startOffset == mCurrentNormSelection.startOffset)
								&& (cellRange.endOffset == mCurrentNormSelection.endOffset))
						{
							if (mCursorXPos == -1)
								mCursorXPos = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]);
							
							if (mCursorYPos == -1)
								mCursorYPos = drawRect.y;	
						}

						renderEngine.drawSelectionRect(renderParams, debugRect.x-1, debugRect.y-1, debugRect.width + 3, paraBounds.height - 1);
					}
					
					// a vertically merged cell is filled with its parent cell's shading
					// and its height is zeroed
					if ((rowFormat.cellFlags[i] & 1) != 0
						&& (rowFormat.cellFlags[i] & 2) == 0)				
					{					
						// if our fill rect is null we are not drawing, and if the window is not
						// focused, just zero cell height
						if (fillRect != null && mActiveWindow.focus && !selected)
							{
								// get the parent cell shading 
								int color = getParentCellShading(rowRange.startOffset, 
																 renderParams.lineWidth,
																 tableLevel,
																 rowFormat.cellPositions[i],
																 rowFormat.cellPositions[i + 1]);
								mCanvasManager.setColor(color);
								if (paraBounds.height >= 0)
									mCanvasManager.fillRect(debugRect.x - 2, 
															debugRect.y - 2, 
															debugRect.width + 4, 
															paraBounds.height - 1);
								else
									mCanvasManager.fillRect(debugRect.x - 2, 
															debugRect.y - 2, 
															debugRect.width + 4, 
															drawRect.height);
							}
						
						cellHeight = 0;
						mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, cellHeight);
						renderParams.startOffset = cellRange.endOffset;
	
						ParaBounds selPbounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
						
						selPbounds.startOffset = cellRange.startOffset;
						while (selPbounds.startOffset < cellRange.endOffset)
						{
							mDataProvider.getParaInfo(selPbounds.startOffset, selPbounds, null);
							mDataProvider.setParaHeight(selPbounds.startOffset, 0);
							selPbounds.startOffset = selPbounds.endOffset;
						}
						
						mObjectPool.releaseInstance(selPbounds);
						
					}
					// a cell of known height that lies outside the paint area is
					// skipped over using the known row height
					else if (paraBounds.height != -1 
							 && fillRect != null
							 && (debugRect.y >= fillRect.Y2()
								 || debugRect.y + paraBounds.height <= fillRect.y
								 || debugRect.x >= fillRect.X2()
								 || debugRect.X2() <= fillRect.x))	
					{
						// The stored height includes the 3 px added below, and 1 more for a last
						// row. Subtracting them gives back the same stored value: 43 becomes 39,
						// then 39 + 3 + 1 = 43.
						if (lastRow)
							cellHeight = paraBounds.height - 4;
						else
							cellHeight = paraBounds.height - 3;
						
						renderParams.startOffset = cellRange.endOffset;
					}
					// a cell of zero width is not drawn; zero out its lines and paragraphs
					else if (debugRect.width <= 0)
					{
						ParaBounds selPbounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
						
						mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
						selPbounds.startOffset = cellRange.startOffset;
						
						while (selPbounds.startOffset < cellRange.endOffset)
						{
							mDataProvider.getParaInfo(selPbounds.startOffset, selPbounds, null);
							mDataProvider.setParaHeight(selPbounds.startOffset, 0);
							selPbounds.startOffset = selPbounds.endOffset;
						}
						
						mObjectPool.releaseInstance(selPbounds);
					}
					// otherwise fill the cell shading and draw the cell contents
					else
					{		
						if (fillRect != null && !selected && mActiveWindow.focus)
						{
    						mCanvasManager.setColor(rowFormat.cellShadeRGBs[i]);
    						if (paraBounds.height >= 0)
    							mCanvasManager.fillRect(debugRect.x - 1, debugRect.y - 1, debugRect.width + 3, paraBounds.height - 1);
    						else
    							mCanvasManager.fillRect(debugRect.x - 1, debugRect.y - 1, debugRect.width + 3, drawRect.height);
						}
						
						cellHeight = drawCell(renderEngine, renderParams, cellRange, debugRect, fillRect, tableLevel);
					}
					
					// move on to the next cell; a negative height means
					// the cell could not be finished
					cellRange.startOffset = cellRange.endOffset;
					
					if (cellHeight < 0)
						didNotFinishRow = true;
					else {
						rowHeight = Math.max(rowHeight, cellHeight);
					}
						
					++i;
				}
				
				// add row end paragraph
				if (paraBounds.height == -1)
					mLineManager.addLineHeight(rowRange.endOffset - 1 , rowRange.endOffset, 0);
	
				// An unfinished row is extended to the bottom of the paint area so its vertical
				// borders reach the bottom.
				if (didNotFinishRow)
					rowHeight = fillRect.Y2() - drawRect.y;
				else
					rowHeight += 3;
	
				// Draw the table borders
				for (i = 0; i <= rowFormat.cellCount; i++)
				{
					int x = renderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) + leftOffset;
					
					if (fillRect != null
							&& x >= fillRect.x 				// cell positions intersect the paint area
							&& x <= fillRect.X2()
							&& drawRect.y + rowHeight >= fillRect.y)
								renderEngine.drawTableBorder(renderParams, x, drawRect.y, x, drawRect.y + rowHeight);
				}
	
				// Draw the bottom table border
				if (fillRect != null && !didNotFinishRow 
						&& drawRect.y + rowHeight >= fillRect.y				// bottom of the row lies within the paint area
						&& drawRect.y + rowHeight <= fillRect.Y2())
					renderEngine.drawTableBorder(renderParams, pixLeft, drawRect.y + rowHeight, pixRight, drawRect.y + rowHeight);
				
				
				if (lastRow)
					++rowHeight;
				
				drawRect.y += rowHeight;
				drawRect.height -= rowHeight;
				
				
				// On the first measurement the area below the row is cleared before anything else
				// is drawn there.
				if (fillRect != null && paraBounds.height == -1)
				{	
					mCanvasManager.clear(drawRect.x,
											drawRect.y,
											drawRect.width,
											drawRect.height);
				}
				
				// store the row height if it changed or if we are measuring,
				// unless the row was not finished
				if (paraBounds.height != rowHeight || fillRect == null)
				{
					if (didNotFinishRow == false)
					{
						if (tableLevel == 1)
						{
							int width = pixRight + 10; // tag on 10 more pixels
							addViewBlock(rowRange, width, rowHeight, DataProvider.DATA_TYPE_TABLE);
						}
	
						// set para height
						mDataProvider.setParaHeight(rowRange.endOffset - 1, rowHeight);
					}
				}
			}
			else
			{
				// move cursor offset
				drawRect.y += paraBounds.height;
				drawRect.height -= paraBounds.height;
				
				renderParams.startOffset = rowRange.endOffset;
				rowHeight = paraBounds.height;
			}

		}
		
		mObjectPool.releaseInstance(debugRect);
		mObjectPool.releaseInstance(rowRange);
		mObjectPool.releaseInstance(cellRange);
		mObjectPool.releaseInstance(paraBounds);
		mObjectPool.releaseInstance(rowFormat);
		
		return didNotFinishRow ? -1 : rowHeight;
	}

	private synchronized int drawCell(RenderEngine renderEngine, RenderParams renderParams, DataRange cellRange, XYRect drawRect, XYRect fillRect, int tableLevel)
	{
		// Pool index 10 yields a RenderParams, so nested content can lay out at the cell's own
		// width without changing the caller's params.
		DataRange nestedRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		int cellHeight = 0, nestedTableHeight = 0;
		RenderParams rp = (RenderParams)mObjectPool.getInstance(WordToGoObjectPool.RENDER_PARAMS);
		
		rp.startOffset = cellRange.startOffset;
		rp.lineWidth = drawRect.width;
		rp.dataProvider = renderParams.dataProvider;
		rp.focus = mActiveWindow.focus;
		// Selection is not drawn by the render engine while smooth scroll is on.
		rp.drawSelection = !mSmoothScroll;
		
		// clip drawing to the cell
		if (fillRect != null) 
		{ 
			// The clip is in window coordinates, so the window location is added to the cell rect.
			mCanvasManager.pushClipRect(drawRect.x + mActiveWindow.location.x, 
										drawRect.y + mActiveWindow.location.y, 
										drawRect.width, 
										drawRect.height); 
		}
				
		while (rp.startOffset < cellRange.endOffset && (fillRect == null || drawRect.height > 0))									
		{	
			nestedRange.startOffset = 0;
			nestedRange.endOffset = -1;
			
			// 0 means the next item is a paragraph at this level. Anything else is a nested table,
			// drawn one level deeper.
			if (mDataProvider.getDataRange(rp.startOffset, tableLevel, nestedRange) == 0)
			{
				rp.endOffset = nestedRange.endOffset;
				nestedTableHeight = drawParagraph(renderEngine, rp, tableLevel, drawRect, fillRect);

			}
			
			else
				nestedTableHeight = drawTable(renderEngine, rp, drawRect, fillRect, tableLevel + 1);
			
			if (nestedTableHeight < 0)
			{
				cellHeight = -1;
				break;
			}
			else
				cellHeight += nestedTableHeight;
		}
		
		// if we are coming to the end of the cell and we are not finished drawing nested 
		// elements, then report the cell as unfinished
		if (drawRect.height <= 0 && rp.startOffset < cellRange.endOffset)
			cellHeight = -1;
		
		// pop the clip rect
		if (fillRect != null)
		{
			// Popped only under the same condition as the push, so the clip stack stays balanced.
			mCanvasManager.popClipRect();	
		}
		
		renderParams.startOffset = cellRange.endOffset;
		
		mObjectPool.releaseInstance(rp);
		mObjectPool.releaseInstance(nestedRange);
		
		return cellHeight;
	}	

    private void clearVerticalBlockWidths()
	{
	    mViewBlockStarts.removeAllElements();
	    mViewBlockTypes.removeAllElements();
	    mViewBlockWidths.removeAllElements();
	    mViewBlockHeights.removeAllElements();
		mCachedViewBlockPixel = 0;
		mCachedViewBlockIndex = 0;
		mCachedViewBlockChar = 0;
	}

    private void addViewBlock(DataRange charRange, int width,
                                      int height, int type)
    {
        // search for an existing view block that starts at the new view block
		int[] array = mViewBlockStarts.getArray();
        int numViewBlocks = mViewBlockStarts.size();
		// A negative result encodes the insertion point p as -p-1. Example: starts {0,50,120} and
		// new start 80 give -3, so the block is inserted at 2.
		int index = Arrays.binarySearch(
									array, charRange.startOffset, 0, numViewBlocks);
		if (index < 0)
		{
            // it doesn't exist, insert the block at the appropriate location
			index = - index - 1;
		    mViewBlockStarts.insertElementAt(charRange.startOffset, index);
		    mViewBlockTypes.insertElementAt(type, index);
    		mViewBlockWidths.insertElementAt(width, index);
		    mViewBlockHeights.insertElementAt(height, index);
			++numViewBlocks;
    		// Fetch the array again after the insert, because the loop below reads starts through
    		// it.
    		array = mViewBlockStarts.getArray();
		}
        else
		{
		    mViewBlockStarts.setElementAt(charRange.startOffset, index);
		    mViewBlockTypes.setElementAt(type, index);
    		mViewBlockWidths.setElementAt(width, index);
		    mViewBlockHeights.setElementAt(height, index);
	    }
		
        // remove any view blocks that start inside this view block
        while ((index + 1 < numViewBlocks) &&
		       (array[index + 1] < charRange.endOffset))
	    {
		    // Blocks starting inside the new block are covered by it. Adding [40,130) to starts
		    // {0,40,50,120,200} drops 50 and 120 and keeps 200.
		    mViewBlockStarts.removeElementAt(index + 1);
		    mViewBlockTypes.removeElementAt(index + 1);
		    mViewBlockWidths.removeElementAt(index + 1);
		    mViewBlockHeights.removeElementAt(index + 1);
			--numViewBlocks;
	    }
    }

	private int getViewBlockIndexForPixelPos(int pixelPos)
	{
		// find the vertical block index that corresponds to the given pixel position
		int[] array = mViewBlockHeights.getArray();
		int numViewBlocks = mViewBlockHeights.size();
		int index = mCachedViewBlockIndex;
		int startPixel = mCachedViewBlockPixel;
		// Walk from the cached block instead of from 0. Positions here are absolute, including the
		// window's startPixel. Moving back stops at block 0 even if pixelPos lies above it.
		if (startPixel > pixelPos)
		{
			while (index > 0)
			{
				if (startPixel > pixelPos)
				{
					--index;
					startPixel -= array[index];
				}
				else break;
			}
		}
		else if (index < numViewBlocks &&
				 array[index] + startPixel <= pixelPos)
		{
			// Advance while pixelPos is at or below the current block's bottom. Example: heights
			// {20,30,40}, starting from index 0 at pixel 0, with pixelPos 55 end at index 2, start
			// pixel 50.
			while (index < numViewBlocks)
			{
				if (array[index] + startPixel <= pixelPos)
				{
					startPixel += array[index];
					++index;
				}
				else break;
			}
			// Past the last block, clamp to it. In the example above, pixelPos 200 also ends at
			// index 2, start 50.
			if (index == numViewBlocks)
			{
				--index;
				startPixel -= array[index];
			}
		}
		
		mCachedViewBlockIndex = index;
		mCachedViewBlockPixel = startPixel;
		// Needs at least one cached block; with none, index 0 is out of range here.
		mCachedViewBlockChar = mViewBlockStarts.elementAt(index);
		return index;
	}

	private int getMaxScrollableWidth(int startPos, int endPos)
	{

		int[] heights = mViewBlockHeights.getArray();
		int[] widths = mViewBlockWidths.getArray();
		int viewBlockCount = mViewBlockStarts.size();
		// The result is never narrower than the offscreen buffer.
		int maxWidth = mOffscreenWidth; // this is the minimum width possible
		// Callers pass window-relative pixels, while the block cache is in absolute pixels.
		startPos += mActiveWindow.startPixel;
		endPos += mActiveWindow.startPixel;
		
		if (viewBlockCount > 0)
		{
			int index = getViewBlockIndexForPixelPos(startPos);
			// Relies on the lookup above having set the cached start pixel for the returned index.
			int pixel = mCachedViewBlockPixel;
			// Every block that overlaps [startPos, endPos) contributes its width.
			while (index < viewBlockCount && pixel < endPos)
			{
				maxWidth = Math.max(widths[index], maxWidth);
				pixel += heights[index];
				index++;
			}
		}
		
		return maxWidth;
	}

	private void getVerticalBlockByPixelOffset(int pixelOffset,
	                                             VerticalBlockLocation rtn)
    {
		rtn.reset();
		if (mViewBlockStarts.size() > 0)
		{
			// if the view block cache is not empty use it
			getViewBlockIndexForPixelPos(pixelOffset + mActiveWindow.startPixel);
			rtn.startOffset = mCachedViewBlockChar;
			// Results are returned relative to the active window's top.
			rtn.startPixel = mCachedViewBlockPixel - mActiveWindow.startPixel;
			rtn.type = mViewBlockTypes.elementAt(mCachedViewBlockIndex);
		}
		else
		{
			// if the view block cache is empty use the DataProvider
			mDataProvider.getVerticalBlockByPixelOffset(mActiveWindow.startOffset,
														pixelOffset, 0, rtn);
		}
	}

	private void getVerticalBlockByCharOffset(int charOffset,
											 VerticalBlockLocation rtn)
	{
		int[] heights = mViewBlockHeights.getArray();
		int[] starts = mViewBlockStarts.getArray();
		int viewBlockCount = mViewBlockStarts.size();
		rtn.reset();
		if (viewBlockCount > 0)
		{
			int index = mCachedViewBlockIndex;
			int viewBlockStartPixel = mCachedViewBlockPixel;
			int viewBlockStartChar = mCachedViewBlockChar;
			
			// The result is the last block starting at or before charOffset, or block 0 when
			// charOffset precedes every block.
			if (viewBlockStartChar > charOffset)
			{
				while (index > 0 && viewBlockStartChar > charOffset)
				{
					--index;
					viewBlockStartPixel -= heights[index];
					viewBlockStartChar = starts[index];
				}
			}
			else if (index + 1 < viewBlockCount &&
			         viewBlockStartChar < charOffset &&
			         starts[index + 1] <= charOffset)
			{
				while ((index + 1 < viewBlockCount) &&
				       (viewBlockStartChar < charOffset) &&
				       (starts[index + 1] <= charOffset))
				{
					viewBlockStartPixel += heights[index];
					++index;
					viewBlockStartChar = starts[index];
				}
			}
			// Keep the cache on the block just found so that nearby lookups walk only a few steps.
			mCachedViewBlockIndex = index;
			mCachedViewBlockPixel = viewBlockStartPixel;
			mCachedViewBlockChar = viewBlockStartChar;
			rtn.startOffset = mCachedViewBlockChar;
			rtn.startPixel = mCachedViewBlockPixel - mActiveWindow.startPixel;
			rtn.type = mViewBlockTypes.elementAt(index);
		}
		else
		{
			// if the view block cache is empty use the DataProvider
			mDataProvider.getVerticalBlockByCharOffset(charOffset,
			                                           mActiveWindow.startOffset, 0, rtn);
		}
	}

	private int getVerticalBlockType(int pixelPosition)
	{
		// Requires a non-empty block cache.
		pixelPosition += mActiveWindow.startPixel;
		return mViewBlockTypes.elementAt(getViewBlockIndexForPixelPos(pixelPosition));
	}

	private void invalidateViewBlocks(int firstPosition, int offset)
	{
		int[] array = mViewBlockStarts.getArray();
		int numViewBlocks = mViewBlockStarts.size();
		int BATCH_SIZE = 100;
		int index;

		// Search only the part of the sorted starts on firstPosition's side of the cached block.
		if (firstPosition < mCachedViewBlockChar)
		{
			index = Arrays.binarySearch(array, firstPosition, 0, mCachedViewBlockIndex);
		}
		else if (firstPosition > mCachedViewBlockChar)
		{
			index = Arrays.binarySearch(array, firstPosition, mCachedViewBlockIndex, numViewBlocks);
		}
		else
			index = mCachedViewBlockIndex;

		if (index < 0)
		{
			// A negative search result encodes the insertion point p as -p-1, so -index-2 is p-1.
			// That is the block whose start precedes firstPosition, the one containing it. Clamp
			// to 0 when firstPosition precedes every block.
			index = - index - 2;

			if (index < 0)
				index = 0;
		}

		// Step past the block containing firstPosition, whose start does not move. Example: starts
		// {0,50,120,200} and firstPosition 60 give a search result of -3, then index 1, then 2.
		++index;
		
		// A negative offset may swallow later blocks. With offset -70 the block at 120 would land
		// at 50, at or before firstPosition, so it is dropped; 200 survives as 130.
		while (index < numViewBlocks && array[index] + offset <= firstPosition)
		{
			mViewBlockStarts.removeElementAt(index);
			mViewBlockHeights.removeElementAt(index);
			mViewBlockWidths.removeElementAt(index);
			mViewBlockTypes.removeElementAt(index);
			--numViewBlocks;
		}
		
		// shift the remaining block starts, unrolled in batches of BATCH_SIZE
		int numBatches = (numViewBlocks - index) / BATCH_SIZE;
		for (int batch = 0; batch < numBatches; batch++)
		{
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
            array[index++] += offset;
		}
		for (; index < numViewBlocks; ++index)
		{
			array[index] += offset;
		}
		
		// Indices and offsets have changed, so the lookup cache restarts at index 0, pixel 0, char
		// 0, the same state clearVerticalBlockWidths sets.
		mCachedViewBlockIndex = 0;
		mCachedViewBlockPixel = 0;
		mCachedViewBlockChar = 0;
	}

	private void paginate(int startOffset, int endOffset)
	{
		DataRange dataRange = (DataRange)
			mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		
		initRenderParams(mRenderParams, startOffset);

		// Drawing into this full offscreen-size rectangle lays content out without an on-screen
		// target.
		mDummyDrawRect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
		// Each pass must move mRenderParams.startOffset forward, either by drawing or by skipping
		// content already laid out. Otherwise this loop never ends.
		while ( mRenderParams.startOffset < endOffset )
		{

			dataRange.startOffset = mRenderParams.startOffset;
			dataRange.endOffset = -1;
				
			int itemType;

			itemType = mDataProvider.getDataRange(mRenderParams.startOffset, 0, dataRange);

			mRenderParams.startOffset = dataRange.startOffset;
			mRenderParams.endOffset = dataRange.endOffset;
			
			// Type 0 is paragraph content; anything else is handled as a table row.
			if (itemType == 0)
			{
				paginateParagraph( mRenderEngine, mRenderParams, dataRange );
			}
			else
			{
				paginateRow( mRenderEngine, mRenderParams, dataRange );
			}
      	}
		
		// The pooled range is taken and released once per call.
		mObjectPool.releaseInstance(dataRange);
	}

    private void paginateRow( RenderEngine renderEngine, RenderParams	renderParams, DataRange tableRange )
	{
		renderParams.dataProvider.getRowInfo( renderParams.startOffset, 1, mRowRange, mRowFormat );
		
		renderParams.dataProvider.getParaInfo( mRowRange.endOffset - 1, mParaBounds, null );
		
		// A height of -1 marks a paragraph not laid out yet. The row's last paragraph decides for
		// the whole row.
		if( mParaBounds.height == -1 )
			// if the row's last paragraph isn't laid out yet, draw the row
			drawRow( renderEngine, renderParams, mDummyDrawRect, null, 1, mRowRange.endOffset == tableRange.endOffset );
		else
			// update the render params start offset
			renderParams.startOffset = mRowRange.endOffset;
	}

	private void paginateParagraph( RenderEngine renderEngine, RenderParams renderParams, DataRange textBlock )
	{
		renderParams.dataProvider.getVisibleParagraphBounds( renderParams.startOffset, mVisiblePara );
		renderParams.dataProvider.getParaInfo( mVisiblePara.endOffset - 1, mParaBounds, null );
		if( mParaBounds.height == -1 )
		{
			renderParams.endOffset = mVisiblePara.endOffset;
			drawParagraph(renderEngine, renderParams, 0, mDummyDrawRect, null);
		}
		else
			// update the render params start offset
			renderParams.startOffset = mVisiblePara.endOffset;
	}

    private void updateLineWrapping(DataChange change, XYRect updateRect)
	{
        VerticalBlockLocation wrapLocationStart = (VerticalBlockLocation)
            mObjectPool.getInstance(WordToGoObjectPool.VERTICAL_BLOCK_LOCATION);
		DataRange	dataRange = (DataRange)
			mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		DataRange	domain = (DataRange)
			mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
		ParaBounds paraBounds = (ParaBounds)
			mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
		int endOffset = -1;
        
        // The view blocks and the line manager are shifted with pre-edit offsets before any
        // post-edit queries.
        invalidateViewBlocks(change.preEditAffectedStart, change.characterDelta);
        
		mDataProvider.getDomainRange(
								  mDataProvider.getDomain(change.postEditAffectedStart), domain);

		int itemType = getFullDataRange(change.postEditAffectedStart, 0, null, dataRange);

        // A nonzero shift is consumed only by the table-row branch below.
        mWrapUpdateShift = mLineManager.applyCharacterDelta(change.preEditAffectedStart, change.characterDelta);
        
        if (change.postEditAffectedEnd < domain.endOffset)
		{
			// the edit ends inside the domain
			mDataProvider.getVisibleParagraphBounds(change.postEditAffectedEnd, mVisiblePara);
			mDataProvider.getParaInfo(mVisiblePara.endOffset - 1, paraBounds, null);
			if (paraBounds.height < 0)
			{
				// the paragraph isn't laid out yet, so the affected end is its end
				endOffset = mVisiblePara.endOffset;
			}
		}

        if (endOffset == -1)
        {
			// get the visible paragraph bounds of the char before postEditAffectedEnd
			mDataProvider.getVisibleParagraphBounds(Math.max(change.postEditAffectedStart,
									  change.postEditAffectedEnd - 1), mVisiblePara);
			endOffset = mVisiblePara.endOffset;
   		}

        // Starts as a zero-height strip across the full width. Its y is offset by the wrap base
        // pixel only at the end.
        updateRect.set(0, 0, mOffscreenWidth, 0);

		// get the visible paragraph that contains the start of the change
		mDataProvider.getVisibleParagraphBounds(change.postEditAffectedStart, mVisiblePara);

		if (mVisiblePara.startOffset > 0)
		{
			// get the previous vertical block to establish a vertical base for the new item(s)
			getVerticalBlockByCharOffset(mVisiblePara.startOffset - 1, wrapLocationStart);

			// The cached block of the previous character gives the base. The DataProvider result
			// is relative to that block, so the two are summed.
			int currItemStart = wrapLocationStart.startPixel;
			int currItemChar = wrapLocationStart.startOffset;

			mDataProvider.getVerticalBlockByCharOffset(mVisiblePara.startOffset,
                                                        wrapLocationStart.startOffset, 0, wrapLocationStart);

			wrapLocationStart.startPixel += currItemStart;
			wrapLocationStart.startOffset += currItemChar;
		}
		else
		{
			// get first vertical block in DataProvider instead of view block cache
			mDataProvider.getVerticalBlockByCharOffset(mVisiblePara.startOffset, 0 ,0, wrapLocationStart);
		}

		if(itemType == 0)
        {
			mVisiblePara.startOffset = change.postEditAffectedStart;

			mHitChangedPart = false;

			// loop thru all paragraphs starting with the visible paragraph that contains the active edit region
			while( mVisiblePara.startOffset < endOffset )
			{
				mDataProvider.getVisibleParagraphBounds(mVisiblePara.startOffset, mVisiblePara);
				updateLineWrappingParagraph(mVisiblePara, change.postEditAffectedStart, change.postEditAffectedEnd, mOffscreenWidth, 0, updateRect);
				mVisiblePara.startOffset = mVisiblePara.endOffset;
			}
        }
		else
        {
			// get the bounds of the paragraph that contains the first paragraph of the first cell
			mDataProvider.getVisibleParagraphBounds(change.postEditAffectedStart, mVisiblePara);
			// The row update runs to endOffset rather than to the paragraph's own end.
			mVisiblePara.endOffset = endOffset;

            // get the row that contains the changes and the format for that row
            mDataProvider.getRowInfo( change.postEditAffectedStart, 1, mRowRange, mRowFormat);
        
			// pass in the all cell paragraph bounds to update and...
			// rowRange, rowFormat, type, isLastRow, outerWidth,
			// change.postEditAffectedStart and change.postEditAffectedEnd give
			// updateLineWrappingRow() enough information to locate the row that contains the
			// cells to update...
   			updateLineWrappingRow(mRowRange, mRowFormat, 1 ,
                                   mRowRange.endOffset == dataRange.endOffset, mOffscreenWidth,
                                   mVisiblePara, change.postEditAffectedStart,
                                   change.postEditAffectedEnd, updateRect);
       			
   			if( mWrapUpdateShift != 0 )
   			{
   				// the shift moves everything below, so update down to the bottom of the view
       			mWrapUpdateShift = 0;
   				// Extend to the bottom of the offscreen view. With offscreen height 400, y 150 and
   				// scroll 100, the height becomes 350.
   				updateRect.height = mOffscreenHeight - (updateRect.y - mScrollYPos);
   			}
		}
        
		updateRect.y += wrapLocationStart.startPixel;

		// Each pooled instance taken at the top is released here exactly once.
		mObjectPool.releaseInstance(dataRange);
		mObjectPool.releaseInstance(domain);
		mObjectPool.releaseInstance(paraBounds);
		mObjectPool.releaseInstance(wrapLocationStart);
	}

    /**
     * Re-wraps one table row at the given nesting level and returns its pixel height, which is
     * stored at the row's last offset. Only the cell that fully contains parasToUpdate is
     * re-wrapped; the other cells are measured with drawCell. Every pooled object taken here is
     * released on both paths before returning.
     */
    private int updateLineWrappingRow (DataRange rowRange, RowFormat rowFormat,
            int tableLevel, boolean lastRow, int lineWidth, DataRange parasToUpdate,
            int startAffected, int endAffected, XYRect affectedRect) {
        DataRange cellRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
        DataRange block = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange paraBlock = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange nestedRowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        RowFormat nestedRowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
        int height = 0;
        boolean found = false;
        
        // The row's visibility is judged by its last offset alone.
        if (!mDataProvider.getDisplayableRange(rowRange.endOffset - 1, null)) {
            //A hidden row gets no height, except the last row, which keeps a height of 1.
            height = lastRow ? 1 : 0;
            mDataProvider.setParaHeight(rowRange.endOffset - 1, height);
            // Only top-level rows become view blocks. Nested rows are covered by their outer row.
            if (tableLevel == 1)
                addViewBlock(rowRange, 0, height, DataProvider.DATA_TYPE_TABLE);
            for (int i = 0; i < rowFormat.cellCount; ++i) {
                mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tableLevel, i, cellRange);
                mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
            }
            mLineManager.addLineHeight(rowRange.endOffset - 1, rowRange.endOffset, 0);
            
            //Clear out the heights of the paras in the hidden row that have none yet
            paraBounds.startOffset = rowRange.startOffset;
            while (paraBounds.startOffset < rowRange.endOffset - 1) {
                mDataProvider.getParaInfo(paraBounds.startOffset, paraBounds, null);
                // Only heights still unset (-1) are cleared; heights already set are kept.
                if (paraBounds.height == -1)
                    mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                paraBounds.startOffset = paraBounds.endOffset;
            }
        } else {
            // cellPositions must be adjusted before widths are derived from it. It holds cellCount
            // + 1 edges.
            adjustRowFormat(mRenderEngine, lineWidth, tableLevel, rowFormat);
            
            int cellWidth;
            int cellHeight;
            
            for (int i = 0; i < rowFormat.cellCount; ++i) {
                cellHeight = 0;
                mDataProvider.getCellRangeFromCellIndex(rowRange.startOffset, tableLevel, i, cellRange);
                // Cell width is the pixel distance between two adjacent edges, less 4. For
                // example, edges at 0 and 96 pixels give a width of 92.
                cellWidth = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i + 1]) -
                        mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) - 
                        4;
                if ((parasToUpdate.startOffset >= cellRange.startOffset) &&
                        (parasToUpdate.endOffset <= cellRange.endOffset)) {
                    affectedRect.y += 2;
                    //Cells with flag 1 set and flag 2 clear are hidden:
                    //just reset the height and hide the paragraphs.
                    if (((rowFormat.cellFlags[i] & 1) != 0) && ((rowFormat.cellFlags[i] & 2) == 0)) {
                        paraBounds.startOffset = cellRange.startOffset;
                        mLineManager.addLineHeight(cellRange.startOffset, cellRange.endOffset, 0);
                        while (paraBounds.startOffset < cellRange.endOffset) {
                            mDataProvider.getParaInfo(paraBounds.startOffset, paraBounds, null);
                            mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                            paraBounds.startOffset = paraBounds.endOffset;
                        }
                    } else {
                        block.startOffset = cellRange.startOffset;
                        // mHitChangedPart is carried across paragraphs by
                        // updateLineWrappingParagraph, so it is reset at the start of each
                        // re-wrapped cell.
                        mHitChangedPart = false;
                        while (block.startOffset < cellRange.endOffset) {
                            // Bound the search to the cell. getDataRange sets the block's real
                            // end, and returns non-zero when the block is a nested table.
                            block.endOffset = cellRange.endOffset;
                            if (mDataProvider.getDataRange(block.startOffset, tableLevel, block) == 0) {
                                mDataProvider.getVisibleParagraphBounds(block.startOffset, paraBlock);
                                //If this is the section we're actually adjusting, adjust the para
                                //text blocks just for that range; otherwise, just take the para height
                                //already determined elsewhere.
                                if ((paraBlock.startOffset >= parasToUpdate.startOffset) &&
                                        (paraBlock.endOffset <= parasToUpdate.endOffset)) {
                                    cellHeight += updateLineWrappingParagraph(paraBlock, startAffected, endAffected, cellWidth, tableLevel, affectedRect);
                                    // After the edited part is found, the heights of later blocks
                                    // no longer push affectedRect.y down.
                                    found = true;
                                } else {
                                    mDataProvider.getParaInfo(paraBlock.endOffset - 1, paraBounds, null);
                                    cellHeight += paraBounds.height;
                                    if (!found)
                                        affectedRect.y += paraBounds.height;
                                }
                                block.startOffset = paraBlock.endOffset;
                            } else {
                                nestedRowRange.startOffset = block.startOffset;
                                while (nestedRowRange.startOffset < block.endOffset) {
                                    mDataProvider.getRowInfo(nestedRowRange.startOffset, tableLevel + 1, nestedRowRange, nestedRowFormat);
                                    if ((parasToUpdate.startOffset >= nestedRowRange.startOffset) &&
                                            (parasToUpdate.endOffset <= nestedRowRange.endOffset)) {
                                        // A nested row counts as the last row when it ends exactly
                                        // at the nested table's end.
                                        cellHeight += updateLineWrappingRow(nestedRowRange, nestedRowFormat, tableLevel + 1,
                                                (block.endOffset == nestedRowRange.endOffset),
                                                cellWidth, parasToUpdate, startAffected, endAffected, affectedRect);
                                        found = true;
                                    } else {
                                        // A nested row's height is read from its last offset,
                                        // where the recursive call stores it.
                                        mDataProvider.getParaInfo(nestedRowRange.endOffset - 1, paraBounds, null);
                                        cellHeight += paraBounds.height;
                                        if (!found)
                                            affectedRect.y += paraBounds.height;
                                    }
                                    nestedRowRange.startOffset = nestedRowRange.endOffset;
                                }
                                block.startOffset = block.endOffset;
                            }
                        }
                    }
                    height = Math.max(height, cellHeight);
                } else {
                    // mDummyDrawRect is shared, so it is narrowed to the cell width only for this
                    // measurement and restored to the full offscreen size afterwards.
                    mDummyDrawRect.set(0, 0, cellWidth, mOffscreenHeight);
                    mRenderParams.startOffset = cellRange.startOffset;
                    mRenderParams.endOffset = cellRange.endOffset;
                    mRenderParams.lineWidth = cellWidth;
                    mRenderParams.dataProvider = mDataProvider;
                    height = Math.max(height, drawCell(mRenderEngine, mRenderParams, cellRange, mDummyDrawRect, null, tableLevel));
                    mDummyDrawRect.set(0, 0, mOffscreenWidth, mOffscreenHeight);
                }
            }
            // The tallest cell plus 3, plus 1 more for the last row. A tallest cell of 40 gives
            // 43, or 44 for the last row.
            height += 3;
            if (lastRow)
                ++height;
            mDataProvider.setParaHeight(rowRange.endOffset - 1, height);
            if (tableLevel == 1) {
                // The block is as wide as the right edge of the last cell in pixels, plus 10.
                int width = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]) + 10;
                addViewBlock(rowRange, width, height, DataProvider.DATA_TYPE_TABLE);
            }
        }
        
        mObjectPool.releaseInstance(cellRange);
        mObjectPool.releaseInstance(paraBounds);
        mObjectPool.releaseInstance(block);
        mObjectPool.releaseInstance(paraBlock);
        mObjectPool.releaseInstance(nestedRowRange);
        mObjectPool.releaseInstance(nestedRowFormat);
        
        return height;
    }

    /**
     * Re-wraps one paragraph block against the cached lines in mLineManager. It inserts or
     * replaces lines that differ, grows affectedRect over the changed lines, adds to
     * mWrapUpdateShift and returns the block's total height.
     */
    private int updateLineWrappingParagraph (DataRange paraRange, int startAffected, int endAffected, int lineWidth, int tableLevel, XYRect affectedRect) {
        int height = 0;
        ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(WordToGoObjectPool.PARA_BOUNDS);
        boolean stopPreRendering = false;
        int startOfReRender = paraRange.startOffset;
        // This cached size is refreshed after every insert or replace below.
        int lineMgrSize = mLineManager.size();
        
        mRenderParams.startOffset = paraRange.startOffset;
        mRenderParams.endOffset = paraRange.endOffset;
        mRenderParams.dataProvider = mDataProvider;
        mRenderParams.lineWidth = lineWidth;

        int idx = mLineManager.getLineInfo(paraRange.startOffset, mLineInfo);
        
        //If the affected area is within this paragraph, find the line
        //where the re-render has to start by walking back from the
        //line holding the affected text.
        if (paraRange.includes(startAffected, false)) {
            int idxForText = mLineManager.getLineInfo(startAffected, mLineInfo);
            
            // Editing can change how earlier lines wrap, so walk back line by line from the one
            // holding startAffected. Stop at the first line whose re-rendered end matches the
            // cached end and which is breakable. Re-rendering then starts at that line. If the
            // walk reaches the paragraph start, startOfReRender stays at the paragraph start.
            while (mLineInfo.startOffset > paraRange.startOffset) {
                --idxForText;
                mLineManager.getLineInfoByIdx(idxForText, mLineInfo);
                mRenderParams.startOffset = mLineInfo.startOffset;
                mRenderEngine.renderLine(mRenderParams, null, mNewLineInfo);
                //Stop at the first earlier line whose end is unchanged
                //and which can be broken.
                if ((mLineInfo.endOffset == mNewLineInfo.endOffset) &&
                        mRenderEngine.isLineBreakable(mRenderParams)) {
                    break;
                }
            }
            
            // True only when the walk stopped before the paragraph start.
            if (mLineInfo.startOffset > paraRange.startOffset) {
                mLineManager.getLineInfoByIdx(idxForText, mNewLineInfo);
                startOfReRender = mNewLineInfo.startOffset;
            }
            
            // Restore mLineInfo to the paragraph's first line, since the walk back overwrote it.
            mLineManager.getLineInfoByIdx(idx, mLineInfo);
        }
        
        //Iterate the paragraph, re-doing the line wrapping
        mRenderParams.startOffset = paraRange.startOffset;
        // Lines before startOfReRender, and all lines once stopPreRendering is set, are copied
        // from the cache rather than re-rendered. Past the end of the cache a placeholder with
        // start -1 and height -1 is used, so a rendered line never matches it and is always
        // inserted.
        while (mRenderParams.startOffset < paraRange.endOffset) {
            if (idx < lineMgrSize)
                mLineManager.getLineInfoByIdx(idx, mLineInfo);
            else {
                mLineInfo.startOffset = -1;
                //End offset is the end of the para because we're rendering to the end,
                //not because that's how the line (which doesn't exist yet) ends
                mLineInfo.endOffset = paraRange.endOffset;
                mLineInfo.height = -1;
            }
            if (!stopPreRendering &&
                    (mRenderParams.startOffset >= startOfReRender)) {
                mRenderEngine.renderLine(mRenderParams, null, mNewLineInfo);
            } else {
                mNewLineInfo.copy(mLineInfo);
            }
            if (mNewLineInfo.startOffset != mLineInfo.startOffset) {
                //If there is a line missing in the cached LineInfo list, add a new line
                //at this location.
                affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                mHitChangedPart = true;
                mWrapUpdateShift += mLineManager.addLineHeight(
                        mNewLineInfo.startOffset, mNewLineInfo.endOffset, mNewLineInfo.height);
                lineMgrSize = mLineManager.size();
                
                //If the new line starts after the cached one, move on to the next slot;
                //otherwise retry this slot, which now holds the new line.
                if (mNewLineInfo.startOffset > mLineInfo.startOffset)
                    ++idx;
            } else if ((mNewLineInfo.endOffset == mLineInfo.endOffset) &&
                    (mNewLineInfo.height == mLineInfo.height)) {
                //The line is unchanged.
                
                //If the affected text starts on this line,
                //then record the line as needing an update
                if ((startAffected >= mNewLineInfo.startOffset) &&
                        (startAffected < mNewLineInfo.endOffset)) {
                    mHitChangedPart = true;
                    affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                } else if (mHitChangedPart) {
                    affectedRect.height += mNewLineInfo.height;
                    // Once a change has been seen, the first unchanged line that reaches
                    // endAffected ends re-rendering. The rest of the paragraph is copied from the
                    // cache.
                    if (mNewLineInfo.endOffset >= endAffected)
                        stopPreRendering = true;
                }
            } else {
                //The new line doesn't match the end/height of the old line,
                //so replace it in the list.
                
                //This line's height will be considered changed.
                affectedRect.height += Math.max(mNewLineInfo.height, mLineInfo.height);
                mHitChangedPart = true;

                mWrapUpdateShift += mLineManager.setLineInfoByIdx(idx,
                        mNewLineInfo.startOffset, mNewLineInfo.endOffset, mNewLineInfo.height);
                lineMgrSize = mLineManager.size();
            }
            
            // Until a change is hit, affectedRect.y advances past each unchanged line above it.
            if (!mHitChangedPart)
                affectedRect.y += mNewLineInfo.height;
            
            height += mNewLineInfo.height;
            ++idx;
            // Each rendered line must end after it starts, or this loop never advances.
            mRenderParams.startOffset = mNewLineInfo.endOffset;
        }

        //Store the height of the whole paragraph at its last para and zero the ones before it
        mDataProvider.getParaInfo(paraRange.endOffset - 1, paraBounds, null);
        mDataProvider.setParaHeight(paraBounds.startOffset, height);
        if (paraBounds.startOffset != paraRange.startOffset) {
            int endPoint = paraBounds.startOffset;
            mDataProvider.getParaInfo(paraRange.startOffset, paraBounds, null);
            while (paraBounds.startOffset < endPoint) {
                mDataProvider.setParaHeight(paraBounds.startOffset, 0);
                mDataProvider.getParaInfo(paraBounds.endOffset, paraBounds, null);
            }
        }
        // Only top-level paragraphs are added as view blocks. Table text is covered by its row's
        // block.
        if (tableLevel == 0)
            addViewBlock(paraRange, lineWidth, height, DataProvider.DATA_TYPE_PLAIN_TEXT);

        mObjectPool.releaseInstance(paraBounds);

        return height;
    }

    /**
     * The message goes back to the pool right after the broadcast, so listeners must not keep it.
     */
    private void sendShowSelectionMessage (int type) {
        ShowSelectionMessage msg = (ShowSelectionMessage)mObjectPool.getInstance(WordToGoObjectPool.SHOW_SELECTION_MESSAGE);
        msg.mType = type;
        mListenerManager.broadcastMessage(WordToGoListenerDefines.SHOW_SELECTION_MESSAGE, msg);
        mObjectPool.releaseInstance(msg);
    }

    /**
     * Each moveOutOfCell call must lower mSelectionTableLevel, or this loop never ends.
     */
    private void backOutToZeroTableLevel () {
        while (mSelectionTableLevel > 0) {
            moveOutOfCell();
        }
    }

    /**
     * Fills result[0] with the first-line rect, result[1] with the last-line rect and result[2]
     * with the bounding rect. result needs at least 3 entries. result[2] starts at -1, -1 to mark
     * it as not yet set. For an insertion point the loops use <=, so a caret at the end offset is
     * still reached.
     */
    private void getSelectionRects (RenderParams renderParams, int tableLevel, DataRange selection, DataRange normalizedSelection, XYPoint rect, XYRect[] result) {
        DataRange subrange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange block = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        DataRange rowRange = (DataRange)mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
        RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(WordToGoObjectPool.ROW_FORMAT);
        boolean insertionPt = (selection.startOffset == selection.endOffset);
        int startX = rect.x;
        
        result[0].set(0, 0, 0, 0);
        result[1].set(0, 0, 0, 0);
        result[2].set(-1, -1, 0, 0);
        
        while (((!insertionPt &&
                (renderParams.startOffset < normalizedSelection.endOffset)) ||
                (insertionPt &&
                (renderParams.startOffset <= normalizedSelection.endOffset)))) {
            subrange.startOffset = renderParams.startOffset;
            subrange.endOffset = -1;
            if (mDataProvider.getDataRange(subrange.startOffset, tableLevel, subrange) != 0) {
                rowRange.startOffset = subrange.startOffset;
                do {
                    mDataProvider.getRowInfo(rowRange.startOffset, tableLevel + 1, rowRange, rowFormat);
                    getRowSelectionRects(renderParams, tableLevel + 1, rowRange, rowFormat, selection, normalizedSelection, rect, result);
                    rowRange.startOffset = rowRange.endOffset;
                } while ((rowRange.startOffset < subrange.endOffset) &&
                        ((!insertionPt &&
                        (rowRange.startOffset < normalizedSelection.endOffset)) ||
                        (insertionPt && (rowRange.startOffset <= normalizedSelection.endOffset))));
            } else {
                block.startOffset = subrange.startOffset;
                while ((block.startOffset < subrange.endOffset) &&
                        ((!insertionPt &&
                        (block.startOffset < normalizedSelection.endOffset)) ||
                        (insertionPt && (block.startOffset <= normalizedSelection.endOffset)))) {
                    mDataProvider.getVisibleParagraphBounds(block.startOffset, block);
                    renderParams.endOffset = block.endOffset;
                    getTextSelectionRects (renderParams, tableLevel, block, selection, normalizedSelection, rect, result);
                    block.startOffset = block.endOffset;
                }
            }
            // Nested rows move rect.x, so it is reset for each top-level subrange.
            rect.x = startX;
            renderParams.startOffset = subrange.endOffset;
        }
        
        mObjectPool.releaseInstance(rowRange);
        mObjectPool.releaseInstance(block);
        mObjectPool.releaseInstance(subrange);
        mObjectPool.releaseInstance(rowFormat);
    }

    /**
     * Uses member scratch objects, so calls must not overlap. The caller's selection objects are
     * never modified; an adjusted caret is copied into the member temps.
     */
    private void getTextSelectionRects (RenderParams renderParams, int tableLevel, DataRange paraRange, DataRange selection, DataRange normalizedSelection, XYPoint rect, XYRect[] result) {
        LineInfo lineInfo = mGetTextSelectionLineInfo;
        boolean insertionPt = (normalizedSelection.startOffset == normalizedSelection.endOffset);
        // A forward selection has the same start before and after normalizing.
        boolean ltrSelection = (selection.startOffset == normalizedSelection.startOffset);
        int startX = 0;
        int endingX = 0;
        int selStartX = 0;
        int selEndingX = 0;
        
        
        int idx = mLineManager.getLineInfo(paraRange.startOffset, lineInfo);
        if (lineInfo.startOffset < paraRange.endOffset &&
                lineInfo.endOffset > paraRange.endOffset) {
            //Clip the line to the end of the paragraph.
            lineInfo.endOffset = paraRange.endOffset;
        }
        while ((lineInfo.endOffset <= paraRange.endOffset) &&
                ((!insertionPt && (lineInfo.startOffset < normalizedSelection.endOffset)) ||
                (insertionPt && (lineInfo.startOffset <= normalizedSelection.endOffset)))) {
            renderParams.startOffset = lineInfo.startOffset;
            //If the line contains any of this selection, determine where it starts and stops
            if (((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset <= lineInfo.endOffset)) ||
                    ((normalizedSelection.endOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset <= lineInfo.endOffset))) {
                //In insertion-point mode, let the render engine adjust
                //the selection for this line
                if (insertionPt) {
                    DataRange adjTest = mGetTextSelectionTempSelection;
                    adjTest.copy(selection);
                    // The render engine may move a caret. If it moves, the rest of this paragraph
                    // uses the moved position.
                    mRenderEngine.getInsertionPointSelection(renderParams, adjTest);
                    if (adjTest.startOffset != selection.startOffset) {
                        //If it moved, use the adjusted selection from here on
                        selection = adjTest;
                        normalizedSelection = mGetTextSelectionTempSelectionNorm;
                        normalizedSelection.copy(selection);
                        normalizedSelection.normalize();
                    }
                }
                startX = rect.x + mRenderEngine.getCharPos(renderParams, lineInfo.startOffset);
                endingX = rect.x + mRenderEngine.getCharPos(renderParams, lineInfo.endOffset);
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                selStartX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset);
            }
            // endOffset - 1 is the last selected character. The rect ends after it, at endOffset.
            if ((normalizedSelection.endOffset - 1 >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset - 1 < lineInfo.endOffset)) {
                selEndingX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.endOffset);
            }
            //But if this is a text insertion, skip the endOffset -1 assumption and use
            //just the startOffset for both values.
            if ((normalizedSelection.startOffset == normalizedSelection.endOffset) &&
                    (normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                selStartX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset);
                // A caret gets the width of the single character after it.
                selEndingX = rect.x + mRenderEngine.getCharPos(renderParams, normalizedSelection.startOffset + 1);
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.startOffset < lineInfo.endOffset) &&
                    (normalizedSelection.endOffset >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset <= lineInfo.endOffset)) {
                //Selection fits entirely on one line, so add a rect
                result[0].x = selStartX;
                result[0].y = rect.y;
                result[0].width = selEndingX - result[0].x;
                result[0].height = lineInfo.height;
                
                result[1].set(result[0]);
                result[2].set(result[0]);
                break;
            }
            if ((normalizedSelection.startOffset >= lineInfo.startOffset) && 
                    (normalizedSelection.startOffset < lineInfo.endOffset)) {
                //First line of the selection: rect from the selection start
                //to the end of the line.
                result[0].x = selStartX;
                result[0].y = rect.y;
                result[0].width = endingX - result[0].x;
                result[0].height = lineInfo.height;

                // Fill the -1 markers from the first line reached.
                if (result[2].x < 0)
                    result[2].x = result[0].x;
                if (result[2].y < 0)
                    result[2].y = result[0].y;
                // result[1] holds the rect on the line of selection.endOffset: the first line for
                // a reversed selection, the last line for a forward one.
                if (!ltrSelection)
                    result[1].set(result[0]);
                if (result[2].X2() < result[0].X2())
                    result[2].width = result[2].X2() - result[2].x;
                result[2].height += lineInfo.height;
            } else if ((normalizedSelection.endOffset - 1 >= lineInfo.startOffset) &&
                    (normalizedSelection.endOffset - 1 < lineInfo.endOffset)) {
                //Last line of the selection: rect from the start of the line
                //to the selection end.
                if (ltrSelection) {
                    result[1].x = startX;
                    result[1].y = rect.y;
                    result[1].width = selEndingX - result[1].x;
                    result[1].height = lineInfo.height;
                }
                result[2].x = Math.min(startX, result[2].x);
                if (result[2].X2() < selEndingX)
                    result[2].width = selEndingX - result[2].x;
                result[2].height += lineInfo.height;
            } else if ((normalizedSelection.startOffset < lineInfo.startOffset) &&
                    (normalizedSelection.endOffset >= lineInfo.endOffset)) {
                //If this line is entirely covered by the selection,
                //just add it to the overall rect, growing it if necessary
                result[2].x = Math.min(result[2].x, rect.x);
                result[2].width = Math.max(result[2].width, endingX - result[2].x);
                result[2].height += lineInfo.height;
            }
            
            // Lines stack down, so rect.y leaves off below this paragraph for the next one.
            rect.y += lineInfo.height;
            ++idx;
            // Stop at the end of the cached lines.
            if (idx >= mLineManager.size())
                break;
            mLineManager.getLineInfoByIdx(idx, lineInfo);
            if (lineInfo.startOffset < paraRange.endOffset &&
                    lineInfo.endOffset > paraRange.endOffset) {
                //Clip the line to the end of the paragraph.
                lineInfo.endOffset = paraRange.endOffset;
            }
        }
        
        //Widen the overall rect to cover the first and last line rects.
        result[2].width = Math.max(result[2].width,
                Math.max(result[0].X2(), result[1].X2()) -
                        Math.min(result[2].x, 
                                Math.min(result[0].x, result[1].x)));
        
        // Leaves renderParams positioned after this paragraph.
        renderParams.startOffset = paraRange.endOffset;
    }

    final class PaginationThread extends Thread {
        private volatile int mPercentComplete;
        private volatile boolean mStart;
        private volatile boolean mStop;
        private RenderParams mPaginationRenderParams = new RenderParams ();
        private RenderEngine mPaginationRenderEngine = null;
        private ListenerManager mListenerManager = null;
        
        public PaginationThread(ListenerManager listenerMgr) {
            mListenerManager = listenerMgr;
            mPaginationRenderEngine = new RenderEngine(mResourceManager,
                                                 mPaginationCanvasManager);
        }
        
        /**
         * Runs on the caller's thread. It only raises mStart and prepares state; the worker sees
         * the flag on its next poll, within 500 ms.
         */
        public void paginate() {
            mStart = true;
            mPaginationRenderEngine.buildFontMap(mDataProvider);
            initRenderParams (mPaginationRenderParams, 0);
            mPercentComplete = 0;
        }
        
        /**
         * The worker checks mStop between blocks, so it halts after the block in progress.
         */
        public void stopThis() {
            mStop = true;
            mPercentComplete = 0;
        }
        
        public void setZoom(int zoomLevel) {
            mPaginationRenderEngine.setZoom(zoomLevel);
        }
        
        public void setTableCompress(boolean compress) {
            mPaginationRenderEngine.setTableCompress(compress);
        }
        
        public int getPercentComplete () {
            return mPercentComplete;
        }
        
        @Override
        public void run() {
            while (true) {
                // idle until a pagination is requested or the thread is stopped
                if (!mStart && !mStop) {
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                    }
                    continue;
                }
                
                // Stop wins over start. run returns for good, because nothing in this class clears
                // mStop.
                if (mStop) return;
                synchronized(this) {
                    int prevChunkOffset = 0;
                    Throwable error = null;
                    try {
                        DataRange range =
                                 (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);                                      
                        DataRange totalRange =
                                 (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
                        DataRange textBoxRange =
                                 (DataRange) mObjectPool.getInstance(WordToGoObjectPool.DATA_RANGE);
                        int totalChars = mDataProvider.getTotalNumChars ();
                        // Progress is reported about every tenth of the text. For example, 5000
                        // chars gives chunkSize 500, so at most about ten updates. Under 10 chars,
                        // chunkSize is 0 and every block triggers an update.
                        int chunkSize = totalChars / 10;
                        
                        mDataProvider.getDomainRange(DataProvider.DOMAIN_TEXTBOX,
                                                     textBoxRange);
                        totalRange.startOffset = 0;
                        // The first pass covers offsets from 0 up to where domain 4 begins. The
                        // second pass walks domain 4 one text box at a time, so each box starts
                        // its layout from its own first offset.
                        totalRange.endOffset = textBoxRange.startOffset;
            
                        initRenderParams (mPaginationRenderParams,
                                          totalRange.startOffset);
                        while (mPaginationRenderParams.startOffset < totalRange.endOffset) {
                            if (mStop) break;
                            
                            // An offset in domain -2 gets a one-char view block with zero height,
                            // and zero line and paragraph height. It is then stepped over one char
                            // at a time.
                            if (mDataProvider.getDomain(mPaginationRenderParams.startOffset)
                                  == DataProvider.DOMAIN_FILLER_CHAR) {
                                range.startOffset = mPaginationRenderParams.startOffset;
                                range.endOffset = range.startOffset + 1;
                                addViewBlock (range, 0, 0, DataProvider.DATA_TYPE_PLAIN_TEXT);
                                mLineManager.addLineHeight(mPaginationRenderParams.startOffset,
                                                           mPaginationRenderParams.startOffset + 1, 0);
                                mDataProvider.setParaHeight(mPaginationRenderParams.startOffset, 0);
                                ++mPaginationRenderParams.startOffset;
                                continue;
                            }

                            range.startOffset = mPaginationRenderParams.startOffset;
                            // An end of -1 leaves getDataRange unbounded here. In the text box
                            // pass the end is set to the box end instead, so a block cannot run
                            // past its box.
                            range.endOffset = -1;
                            // A result of 0 means the block is laid out as a paragraph. Any other
                            // result means it is laid out as a table row.
                            if (mDataProvider.getDataRange(mPaginationRenderParams.startOffset,
                                                           0,
                                                           range) == 0) {
                                paginateParagraph(mPaginationRenderEngine,
                                                  mPaginationRenderParams, range);
                            } else {
                                paginateRow(mPaginationRenderEngine,
                                            mPaginationRenderParams, range);
                            }

                            if (mPaginationRenderParams.startOffset >= (prevChunkOffset + chunkSize)) {
                                prevChunkOffset += chunkSize;
                                // Capped at 99 so that only the final call in run reports 100. For
                                // example, offset 4990 of 5000 gives 99.
                                updatePercentComplete(
                                        Math.min(mPaginationRenderParams.startOffset * 100 / totalChars, 99), null);                                       
                            }    
                        }

                        mDataProvider.getDomainRange(DataProvider.DOMAIN_TEXTBOX, totalRange);
                        // Raised by one so the loop below also visits the last offset that
                        // getDomainRange returns.
                        totalRange.endOffset++;

                        textBoxRange.startOffset = totalRange.startOffset;
                        while (textBoxRange.startOffset < totalRange.endOffset) {

                            if (mDataProvider.getDomain(textBoxRange.startOffset) ==
                                                DataProvider.DOMAIN_FILLER_CHAR) {
                                range.startOffset = textBoxRange.startOffset;
                                range.endOffset = range.startOffset + 1;
                                addViewBlock (range, 0, 0, DataProvider.DATA_TYPE_PLAIN_TEXT);
                                mLineManager.addLineHeight(textBoxRange.startOffset,
                                                            textBoxRange.startOffset + 1, 0);
                                mDataProvider.setParaHeight(textBoxRange.startOffset, 0);
                                ++textBoxRange.startOffset;
                                continue;
                            }

                            mDataProvider.getTextboxRangeByOffset(textBoxRange.startOffset,
                                                                  textBoxRange);
                            initRenderParams (mPaginationRenderParams, textBoxRange.startOffset);

                            while (mPaginationRenderParams.startOffset < textBoxRange.endOffset) {
                                if (mStop) break;

                                range.startOffset = mPaginationRenderParams.startOffset;
                                range.endOffset = textBoxRange.endOffset;
                                if (mDataProvider.getDataRange(mPaginationRenderParams.startOffset,
                                                                   0, range) == 0) {
                                    paginateParagraph(mPaginationRenderEngine, mPaginationRenderParams, range);
                                } else {
                                    paginateRow (mPaginationRenderEngine, mPaginationRenderParams, range);
                                }

                                if (mPaginationRenderParams.startOffset >= (prevChunkOffset + chunkSize)) {
                                    prevChunkOffset += chunkSize;
                                    updatePercentComplete(
                                            Math.min(mPaginationRenderParams.startOffset * 100 / totalChars, 99), null);
                                }
                            }
                            // Jump to the end of the box just laid out, so the next pass picks up
                            // the following text box.
                            textBoxRange.startOffset = textBoxRange.endOffset;
                        }
                        mObjectPool.releaseInstance(range);
                        mObjectPool.releaseInstance(totalRange);
                        mObjectPool.releaseInstance(textBoxRange);
                    }
                    catch (Throwable t) {
                        error = t;
                    }
                    // A stopped run sends no completion message.
                    if (!mStop) {
                        updatePercentComplete (100, error);
                    }
                    // Cleared so the loop idles again until paginate is called.
                    mStart = false;
                }
            }
        }
        
        public void updatePercentComplete(
                int percentComplete, Throwable error) {
            PaginationUpdateMessage msg =
                (PaginationUpdateMessage) mObjectPool.getInstance(WordToGoObjectPool.PAGINATION_UPDATE_MESSAGE);

            // Values above 100 are clamped. Lower values pass through unchanged.
            if (percentComplete > 100) {
                percentComplete = 100;
            }
            mPercentComplete = percentComplete;
            msg.percent = percentComplete;
            msg.error = error;
            mListenerManager.broadcastMessage(
                WordToGoListenerDefines.PAGINATION_UPDATE_MESSAGE, msg);
            // Gives other threads a chance to react to the update before this one carries on.
            Thread.yield();
            // The message goes back to the pool as soon as the broadcast returns. Listeners must
            // copy what they need rather than keep msg.
            mObjectPool.releaseInstance(msg);
        }
    }    

    /**
     * Builds selection rects for one table row and grows them. rects[2].x or y below 0 means that
     * rect is not set yet. On return, topLeft.y has moved down by the row height and
     * renderParams.startOffset is at the row end, so the caller can go on with the next block.
     */
    private void getRowSelectionRects(RenderParams renderParams, int tableLevel, DataRange rowRange, RowFormat rowFormat,
            DataRange selection, DataRange normSelection, XYPoint topLeft, XYRect[] rects) {
        final int minWidth = renderParams.lineWidth;
        // The selection runs forward when its anchor is the smaller offset.
        boolean forwardSel = (normSelection.startOffset == selection.startOffset);
        boolean rectFilled = false;

        final ParaBounds paraBounds = (ParaBounds) mObjectPool.getInstance (3);
        // The row height is taken from the paragraph holding the row's last char.
        mDataProvider.getParaInfo (rowRange.endOffset-1, paraBounds, null);

        // Must come before the cell positions below are turned into pixels.
        adjustRowFormat(mRenderEngine, minWidth, tableLevel, rowFormat);

        final int rowStartX = topLeft.x +
                              mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[0]);

        int rowEndX = topLeft.x +
                      mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[rowFormat.cellCount]);

        if (normSelection.intersects(rowRange)) {
            // The selection begins at the row start and covers the whole row, so all three rects
            // get the full row.
            if ((normSelection.startOffset == rowRange.startOffset) &&
                (normSelection.endOffset >= rowRange.endOffset)) {

                rects[0].x = rowStartX;
                rects[0].y = topLeft.y;
                rects[0].width = rowEndX - rowStartX;
                rects[0].height = paraBounds.height;

                rects[1].set(rects[0]);
                rects[2].set(rects[0]);
                rectFilled = true;
            } else if (forwardSel &&
                       (normSelection.startOffset < rowRange.startOffset) &&
                       (normSelection.endOffset == rowRange.endOffset)) {

                rects[1].x = rowStartX;
                rects[1].y = topLeft.y;
                rects[1].width = rowEndX - rowStartX;
                rects[1].height = paraBounds.height;
            } else if (!forwardSel &&
                       (normSelection.startOffset == rowRange.startOffset) &&
                       (normSelection.endOffset >= rowRange.endOffset)) {

                rects[0].x = rowStartX;
                rects[0].y = topLeft.y;
                rects[0].width = rowEndX - rowStartX;
                rects[0].height = paraBounds.height;
                rects[1].set(rects[0]);
            } else if ((normSelection.startOffset >= rowRange.startOffset) &&
                       (normSelection.endOffset < rowRange.endOffset)) {
                // The selection starts and ends inside this row. The cells are walked in order,
                // each starting where the previous cell ended.
                int currCharOffset = rowRange.startOffset;
                DataRange cellRange = (DataRange) mObjectPool.getInstance (0);
                for (int i = 0; i < rowFormat.cellCount; ++i) {
                    cellRange.startOffset = currCharOffset;
                    cellRange.endOffset = rowRange.endOffset;
                    mDataProvider.getCellRange(currCharOffset, tableLevel, cellRange);

                    if ((normSelection.startOffset == cellRange.startOffset) &&
                        (normSelection.endOffset >= cellRange.endOffset) ||
                        (cellRange.startOffset < normSelection.startOffset) &&
                        (cellRange.endOffset - 1 >= normSelection.startOffset) &&
                        (cellRange.endOffset - 1 < normSelection.endOffset)) {

                        rects[0].x = topLeft.x + 
                                     mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]);
                        rects[0].y = topLeft.y;
                        rects[0].width = (topLeft.x + 
                                          mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i+1])) -
                                         rects[0].x;
                        rects[0].height = paraBounds.height;
                        rects[1].set(rects[0]);
                        rects[2].set(rects[0]);
                    } else if ((normSelection.startOffset < cellRange.startOffset) &&
                               (normSelection.endOffset >= cellRange.endOffset)) {

                        rects[0].width = topLeft.x +
                                         mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i+1]) -
                                         rects[0].x;
                        rects[1].set(rects[0]);
                        rects[2].set(rects[0]);
                    } else if ((normSelection.startOffset >= cellRange.startOffset) &&
                               ((normSelection.startOffset != normSelection.endOffset) &&
                                (normSelection.endOffset <= cellRange.endOffset) ||
                                (normSelection.startOffset == normSelection.endOffset) &&
                                (normSelection.endOffset < cellRange.endOffset))) {

                        final int savedWidth = renderParams.lineWidth;
                        final int savedX = topLeft.x;
                        // Cell text is inset by 2 pixels on each side. For example, a cell 100
                        // pixels wide is laid out in a line width of 96.
                        topLeft.x = topLeft.x + mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) + 2;
                        topLeft.y = topLeft.y + 2;
                        renderParams.lineWidth = mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i+1]) -
                                                 mRenderEngine.tableTwipsToPixels(rowFormat.cellPositions[i]) - 4;
                        renderParams.startOffset = cellRange.startOffset;

                        getSelectionRects(renderParams, tableLevel, selection,
                                          normSelection, topLeft, rects);

                        // The width and x are restored for the next cell.
                        renderParams.lineWidth = savedWidth;
                        topLeft.x = savedX;
                    }
                    currCharOffset = cellRange.endOffset;
                }
                mObjectPool.releaseInstance(cellRange);
                rectFilled = true;
            }

            // No branch claimed this row, so rects[2] grows to take it in. Its height increases by
            // the row height, and its x and width become the union with the row's span.
            if (!rectFilled) {
                if (rects[2].x < 0) {
                    rects[2].x = topLeft.x;
                }
                if (rects[2].y < 0) {
                    rects[2].y = topLeft.y;
                }

                rects[2].height += paraBounds.height;
                final int x = Math.min(rowStartX, rects[2].x);
                rects[2].width = Math.max(rects[2].width, Math.max(rowEndX - rowStartX,
                                                                   (rects[2].x + rects[2].width) - x));
                rects[2].x = x;
            }            
        }

        topLeft.y += paraBounds.height;
        renderParams.startOffset = rowRange.endOffset;
        mObjectPool.releaseInstance(paraBounds);
    }    

    private void clearCache() {
        mRenderEngine.invalidateLineCache();
    }

    private void resetCursorXPos () {
        mCursorXPos = -1;
    }

    private void resetCursorYPos () {
        mCursorYPos = -1;
    }

    /**
     * Selection is drawn only when smooth scrolling is off.
     */
    private void initRenderParams(RenderParams renderParams, int startOffset) {
        renderParams.dataProvider = mDataProvider;
        renderParams.startOffset = startOffset;
        renderParams.lineWidth = mOffscreenWidth;
        renderParams.focus = mActiveWindow.focus;
        renderParams.drawSelection = !mSmoothScroll;
    }

    void drawScrollbars() {
        final int scrollbarBackColor = 0x00BBBBBB;
        final int scrollbarThumbColor = 0x00888888;
        final int scrollbarBorderColor = 0xFF000000;
        
        int x = mVertScrollbar.x;
        int y = mVertScrollbar.y;
        int w = mVertScrollbar.width;
        int h = mVertScrollbar.height;
        int percent, thumbHeight, thumbY;

        if (mPaginationThread != null && 
            mPaginationThread.getPercentComplete() < 100) {
            // pagination still running: refresh the pixel height
            mActiveWindow.numPixels = mDataProvider.getNumPixels(mActiveWindow.domain);
        }

        if (mActiveWindow.numPixels > 0) {
            // Visible share of the document. For example, a 400 pixel view over 2000 pixels gives
            // 20 percent, so a 300 pixel bar gets a 60 pixel thumb.
            percent = (mOffscreenHeight * 100) / mActiveWindow.numPixels;
        } else {
            percent = 100;
        }
        
        // the thumb is at least 10 pixels long
        thumbHeight = Math.min(mVertScrollbar.height, Math.max(10,
                                                               ((mVertScrollbar.height * percent) / 100)));

        if (mActiveWindow.numPixels > 0) {
            // The thumb centre follows the middle of the view. For example, scrollY 800 gives
            // (800+200)*100/2000 = 50, so thumbY = y + 150 - 30 = y + 120.
            percent = ((mScrollYPos + (mOffscreenHeight / 2)) * 100) / mActiveWindow.numPixels;
        } else {
            percent = 100;
        }
        thumbY = mVertScrollbar.y + (((mVertScrollbar.height * percent) / 100) - (thumbHeight / 2));
        // The thumb is kept within the bar at both ends.
        if (thumbY < mVertScrollbar.y) {
            thumbY = mVertScrollbar.y;
        }
        if ((thumbY + thumbHeight) >= mVertScrollbar.Y2()) {
            thumbY = mVertScrollbar.Y2() - thumbHeight;
        }

        // Each pushClipRect must be matched by a popClipRect before the next bar is drawn.
        mCanvasManager.pushClipRect(mVertScrollbar.x, mVertScrollbar.y,
                                    mVertScrollbar.width, mVertScrollbar.height);
        mCanvasManager.clear(mVertScrollbar.x, mVertScrollbar.y,
                             mVertScrollbar.width, mVertScrollbar.height);
        mCanvasManager.setColor(scrollbarBackColor);
        mCanvasManager.fillRoundRect(x, y, w, h, 5, 5);
        mCanvasManager.setColor(scrollbarThumbColor);
        mCanvasManager.fillRoundRect(x, thumbY, w, thumbHeight, 5, 5);
        mCanvasManager.setColor(scrollbarBorderColor);
        mCanvasManager.drawRoundRect(x, thumbY, w, thumbHeight, 5, 5);
        mCanvasManager.popClipRect();

        // The width only counts the lines now on screen, so the bar follows the widest visible
        // content.
        mScrollableWidth = getMaxScrollableWidth(mScrollYPos, mScrollYPos + mOffscreenHeight);        
        percent = (mOffscreenWidth * 100) / mScrollableWidth;
        // From here on, thumbY and thumbHeight hold the horizontal thumb's x and width.
        thumbHeight = Math.max(10, ((mHorzScrollbar.width * percent) / 100));
        // Integer division makes this true only when the view is at least as wide as the content.
        // In that case the thumb is drawn in the background colors.
        boolean bInactive = (percent == 100 ? true : false);
        percent = ((mScrollXPos + (mOffscreenWidth / 2)) * 100) / mScrollableWidth;        
        thumbY = mHorzScrollbar.x + (((mHorzScrollbar.width * percent) / 100) - (thumbHeight / 2));
        if (thumbY < mHorzScrollbar.x) thumbY = mHorzScrollbar.x;
        if ((thumbY + thumbHeight) > mHorzScrollbar.X2()) {
            thumbY = mHorzScrollbar.X2() - thumbHeight;
        }
        
        x = mHorzScrollbar.x;
        y = mHorzScrollbar.y;
        w = mHorzScrollbar.width;
        h = mHorzScrollbar.height;
        
        mCanvasManager.pushClipRect(mHorzScrollbar.x, mHorzScrollbar.y,
                                    mHorzScrollbar.width, mHorzScrollbar.height);
        mCanvasManager.clear(mHorzScrollbar.x, mHorzScrollbar.y,
                             mHorzScrollbar.width, mHorzScrollbar.height);
        mCanvasManager.setColor(scrollbarBackColor);
        mCanvasManager.fillRoundRect(x, y, w, h, 5, 5);
        mCanvasManager.setColor(bInactive ? scrollbarBackColor :
                                            scrollbarThumbColor);
        mCanvasManager.fillRoundRect(thumbY, y, thumbHeight, h, 5, 5);
        mCanvasManager.setColor(bInactive ? scrollbarThumbColor :
                                            scrollbarBorderColor);        
        mCanvasManager.drawRoundRect(thumbY, y, thumbHeight, h, 5, 5);
        mCanvasManager.popClipRect();        
    }
}
