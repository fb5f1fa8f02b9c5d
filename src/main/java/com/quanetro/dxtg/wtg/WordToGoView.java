package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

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
		case 3:
			showSelection((ShowSelectionMessage) info);
			// Revision info is not refreshed while a touch is being tracked, so it is not
			// recomputed for every drag step.
			if (!mGotTouchDown) {
				updateRevisionInfo();
			}
			break;

		case 1:
			updateAfterSelectionChange((SelectionChangeMessage) info);
			// Selection changes from source 3 leave the revision info as it is.
			if (((SelectionChangeMessage) info).changeSource != 3) {
				updateRevisionInfo();
			}
			break;

		case 2:
			updateAfterDataChange((DataChangeMessage) info);
			// Any data change makes the cached revision stale until the next selection update.
			invalidateCurrentRevision();
			break;
		case 5:
			// Only the main window's pixel count is refreshed here; a sub-window keeps its own
			// numPixels.
			mWindows[0].numPixels = mDataProvider
					.getNumPixels(0);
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
					.getInstance(0);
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

				sendShowSelectionMessage(0);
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
				.getInstance(11);
		// The block containing the normalised start gives the pixel origin that getSelectionRects
		// measures from.
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(13);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(10);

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
				.getInstance(11);
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(13);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(10);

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
				.getInstance(11);
		getVerticalBlockByCharOffset(mCurrentNormSelection.startOffset, loc);

		XYPoint topLeft = (XYPoint) mObjectPool
				.getInstance(13);
		RenderParams renderParams = (RenderParams) mObjectPool
				.getInstance(10);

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
				// Domain 2 marks comments, 3 endnotes, 1 footnotes and 4 text boxes in these
				// checks. Each checks every slot.
				if (mWindows[i].domain == 2) {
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
				if (mWindows[i].domain == 3) {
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
				if (mWindows[i].domain == 1) {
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
				if (mWindows[i].domain == 4) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	public void updateAfterOpen(int offscreenWidth, int offscreenHeight) {
		// set listeners
		mListenerManager.registerListener(5,
				this);
		mListenerManager.registerListener(2, this);
		mListenerManager.registerListener(1,
				this);
		mListenerManager.registerListener(3,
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
				5, this);
		mListenerManager.unregisterListener(2,
				this);
		mListenerManager.unregisterListener(
				1, this);
		mListenerManager.unregisterListener(3,
				this);

		// Ends only once mSelectionTableLevel reaches 0 or below, so each moveOutOfCell() call
		// must lower it, or this loop never exits.
		while (mSelectionTableLevel > 0) {
			moveOutOfCell();
		}

		// register the listeners again
		mListenerManager.registerListener(
				5, this);
		mListenerManager.registerListener(2, this);
		mListenerManager.registerListener(
				1, this);
		mListenerManager.registerListener(3,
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
}
