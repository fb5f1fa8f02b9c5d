package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.ByteVector;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.numberformat.FormattedTextInfo;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener
{
	private DataProvider mDataProvider;
	private Canvas mCanvas;

	private int mZoomLevel;
	private float mPixelsPerPoint = 1;
	private float mTwipScaleFactor = 0.05f;

	// Index of the active sheet, -1 if none.
	private int mActiveSheetIndex = -1;

	/*
	 * Chunk of all the grid geometry information.
	 */
	private static class Grid
	{
		private static class Pane extends Rect
		{
			int leftColumnPixel;  // Pixel location of column to display at left edge of pane.
			int topRowPixel;      // Pixel location of row to display at top edge of pane.

			IntVector rows = new IntVector();         // On-screen rows.
			IntVector rowHeights = new IntVector();   // Heights/onscreen visibility lengths of rows.
			IntVector columns = new IntVector();      // On-screen columns.
			IntVector columnWidths = new IntVector(); // Widths/onscreen visibility lengths of columns.

			/**
			 * Keeping the scroll offsets lets the on-screen lists be rebuilt at the same scroll
			 * position.
			 */
			void clear()
			{
				// Clear doesn't modify leftColumnPixel and topRowPixel.
				topLeftX = 0;
				topLeftY = 0;
				width = 0;
				height = 0;

				rows.setSize(0);
				rowHeights.setSize(0);
				columns.setSize(0);
				columnWidths.setSize(0);
			}
		}

		PaneInfo paneInfo = new PaneInfo();

		int width, height;             // Width and height of whole viewing area.
		int rowLabelWidth;             // Left-to-right width of labels to the left of grid rows.
		int columnLabelHeight;         // Top-to-bottom height of labels to the top of grid columns.

		Pane frozen = new Pane();
		Pane unfrozen = new Pane();
	}
	private Grid mGrid = new Grid();

	/*
	 * During cell selection, a fixed corner of the selection becomes
	 * the "anchor" for the extension of the selection. We don't modify
	 * the actual anchor during cell selection, but bump the second
	 * corner out from this anchor.
	 */
	private CellRange mCellSelectionCopy = new CellRange();

	/*
	 * Full bounds of the selection's anchor, which may span several
	 * cells when it lies on merged cells.
	 */
	private CellRange mCellSelectionMergedAnchor = new CellRange();

	private FontCache mFontCache = new FontCache();

	// Used to keep track of what's going on during mouse-down, drag, up.
	private int mTouchSequenceDownX = -1;
	private int mTouchSequenceDownY = -1;
	private int mTouchSequenceMoveX = -1;
	private int mTouchSequenceMoveY = -1;
	private int mDragSelectHoverCount = -1;

	private boolean mDefaultToGridSnap = true;

	// Phantom line indicating the column/row size during dragging where it will land.
	private int mPhantomLineBasePos;
	private int mPhantomLineMinPos;
	private int mPhantomLineWidth;
	private int mPhantomLineHeight;
	private int mPhantomLineActivePos;

	/**
	 * Methods taking a direction treat any other value as no movement.
	 */
	public static final int MOVE_UP = 0;
	public static final int MOVE_DOWN = 1;
	public static final int MOVE_LEFT = 2;
	public static final int MOVE_RIGHT = 3;

	public static final int SHIFT_MOVE = 1;
	public static final int TOUCH_MOVE = 2;

	static final int TOUCH_REGION_UNKNOWN = 0;
	static final int TOUCH_REGION_GRID = 1;
	static final int TOUCH_REGION_ROW_LABEL = 2;
	static final int TOUCH_REGION_COLUMN_LABEL = 3;
	static final int TOUCH_REGION_VERT_SCROLLBAR = 4;
	static final int TOUCH_REGION_HORZ_SCROLLBAR = 5;
	static final int TOUCH_REGION_INACTIVE = 6;

	/* Constants for flags to moveSelection(). */
	public static final int TOUCH_FLAG_KEEP_ACTIVE_CELL = 1;
	/**
	 * Flags are separate bits and may be combined. With neither bit set, moveSelection collapses
	 * the selection.
	 */
	public static final int TOUCH_FLAG_SELECT_MODE = 1 << 1;

	private static final byte CELL_DIRTY = 1 << 0;

	private static final int DEFAULT_CELL_SELECTED_COLOR = 0x00E4E4EE;
	private static final int DEFAULT_BORDER_COLOR = 0x00C4C4CC;
	private static final int DEFAULT_SEL_HEADER_COLOR = 0x00FFC06F;
	private static final int DEFAULT_HEADER_COLOR = 0x00DFDFEA;
	private static final int DEFAULT_HEADER_BORDER_COLOR = 0x0044444F;
	private static final int DEFAULT_COMMENT_MARK_COLOR = 0x00FF0000;
	private static final int DEFAULT_CELL_PADDING = 3;
	private static final int DEFAULT_COL_LABEL_HEIGHT = 255;
	private static final int DEFAULT_ROW_LABEL_WIDTH = 620;
	private static final int MIN_STANDARD_ROW_COL_SIZE = 60;

	private static final int MAX_TEXT_CELL_OVERLAP = 20;
	private static final int MIN_THUMB_SIZE = 10;
	private static final int SCROLLBAR_THICKNESS = 5;  // Width and height of scroll bars.

	// Font lookup caches.
	private Object[] mFontMap;
	private Object mPrevFont;
	private Object mPrevDerivedFont;

	// Reusable working objects.
	private StringBuffer mLocalHeaderText = new StringBuffer();
	private StringBuffer mLocalText = new StringBuffer();
	private Cell mLocalCell = new Cell();
	private CellFormat mLocalCellFormat = new CellFormat();
	private FontFormat mLocalFontFormat = new FontFormat();
	private FormattedTextInfo mLocalFormattedTextInfo = new FormattedTextInfo();
	private Cell mLocalNeighborCell = new Cell();
	private CellFormat mLocalNeighborCellFormat = new CellFormat();
	private NeighborLocation mLocalNeighborLocation = new NeighborLocation();
	private CellRange mLocalMergedRange = new CellRange();
	private CellRange mLocalOldSelectionAnchor = new CellRange();
	private CellRange mLocalSelectionDelta = new CellRange();

	private ByteVector mCellFlags = new ByteVector(10, 10);

	private boolean mArePremiumFeaturesEnabled;

	SheetToGoView(DataProvider dataProvider, Canvas canvas,
	              ListenerManager listenerManager, int zoomLevel, float pixelsPerPoint,
	              boolean arePremiumFeaturesEnabled)
	{
		mDataProvider = dataProvider;
		mCanvas = canvas;
		mCanvas.setKerningEnabled(true);

		// The grid excludes the scroll bars. setExtent compares against these values, so a later
		// call with the canvas's own size returns early without resizing.
		mGrid.width = mCanvas.getWidth() - SCROLLBAR_THICKNESS;
		mGrid.height = mCanvas.getHeight() - SCROLLBAR_THICKNESS;

		mZoomLevel = zoomLevel;
		mPixelsPerPoint = pixelsPerPoint;
		// Twips become pixels through this factor, at 20 twips per point. For example, zoomLevel
		// 1000 and pixelsPerPoint 1 give 0.05, the same as the field's default.
		mTwipScaleFactor = (mZoomLevel / 20000.0f) * mPixelsPerPoint;
		mArePremiumFeaturesEnabled = arePremiumFeaturesEnabled;

		// Register listeners.
		listenerManager.registerListener(1, this);
		listenerManager.registerListener(2, this);
		listenerManager.registerListener(3, this);
	}

	void updateAfterOpen(int width, int height)
	{
		CellDisplay.setUse1904Dates(mDataProvider.use1904Dates());

		// Initialize the font map.
		buildFontMap();

		// Set up grid geometry.
		handleSheetSwitch();
		setExtent(width, height);
	}

	void setExtent(int width, int height)
	{
		// Modify the width and height by the scroll bar thicknesses to get the grid size
		// from the component size.
		int newWidth = width - SCROLLBAR_THICKNESS;
		int newHeight = height - SCROLLBAR_THICKNESS;

		// An unchanged size skips the resize and the recalculation below entirely.
		if (mGrid.width == newWidth && mGrid.height == newHeight)
			return;

		mCanvas.resize(width, height);
		mGrid.width = newWidth;
		mGrid.height = newHeight;

		// Geometry cannot be computed without an active sheet. The new size is still stored for
		// later use.
		if (mActiveSheetIndex == -1)
		{
			// No active sheet yet.
			return;
		}

		// Recalculate which cells fit onscreen.
		calculateOnscreenFrozenCells();
		calculateOnscreenUnfrozenCells();
		redrawAtSelection(null, 0);
	}

	/*
	 * Utility function to set up the preloaded map of font names to font
	 * objects.
	 */
	private void buildFontMap()
	{
		int numFonts = mDataProvider.getFontFamilyCount();
		FontFamily family = new FontFamily();

		// There is also 1 slot for a default font to use if the font
		// name exported from the spreadsheet is not valid.
		mFontMap = new Object[numFonts + 1];

		// Always have a good fallback starting position if the specified name
		// is invalid.
		mFontMap[0] = mCanvas.getFontFamily("Arial", 1, 0);

		for (int currentFont = 0; currentFont < numFonts; ++currentFont)
		{
			mDataProvider.getFontFamily(currentFont, family);
			int hint;
			// Only hints 1 and 2 pass through; any other value is treated as 0.
			switch (family.hint)
			{
				case 1:
					hint = 1;
					break;
				case 2:
					hint = 2;
					break;
				default:
					hint = 0;
					break;
			}
			mFontMap[currentFont + 1] = mCanvas.getFontFamily(family.name, hint, 0);
		}
	}

	/*
	 * Get the number of pixels for a keypress or mouse wheel forward or back.
	 */
	int getLineScrollPixelAmount(int direction, int numCellMovements)
	{
		int numPixels = 0;

		switch (direction)
		{
			case MOVE_UP:
			case MOVE_DOWN:
				// 1/8 of the grid scrolled per cell movement.
				numPixels = mGrid.height * numCellMovements / 8;
				break;

			case MOVE_LEFT:
			case MOVE_RIGHT:
				numPixels = mGrid.width * numCellMovements / 8;
				break;
		}

		return numPixels;
	}

	/*
	 * Get the number of pixels for a page up or page down.
	 */
	int getPageScrollPixelAmount(int direction)
	{
		int numPixels = 0;

		// A page is 90% of the grid.

		switch (direction)
		{
			case MOVE_UP:
			case MOVE_DOWN:
				// For example, a 400 pixel grid pages by 360 pixels. An unknown direction gives 0.
				numPixels = mGrid.height * 9 / 10;
				break;

			case MOVE_LEFT:
			case MOVE_RIGHT:
				numPixels = mGrid.width * 9 / 10;
				break;
		}

		return numPixels;
	}

	/*
	 * Scroll the sheet view by the desired number of pixels. Handles enforcing
	 * scrolling boundaries and redraw. Returns the number of pixels actually
	 * scrolled.
	 */
	int scroll(int direction, int amount)
	{
		int horizScrollAmount = 0;
		int vertScrollAmount = 0;

		int newRowAnchor;
		// An empty row list uses MAX_ROW_COUNT as a past-the-end anchor. That value is never
		// stored below.
		if (mGrid.unfrozen.rows.isEmpty())
			newRowAnchor = SheetToGoFile.MAX_ROW_COUNT; // "Just past last row."
		else
			newRowAnchor = mGrid.unfrozen.rows.firstElement();

		int newColumnAnchor;
		if (mGrid.unfrozen.columns.isEmpty())
			newColumnAnchor = SheetToGoFile.MAX_COLUMN_COUNT; // "Just past last column."
		else
			newColumnAnchor = mGrid.unfrozen.columns.firstElement();

		int newTopRowPixel = mGrid.unfrozen.topRowPixel;
		int newLeftColumnPixel = mGrid.unfrozen.leftColumnPixel;

		switch (direction)
		{
			case MOVE_UP:
				vertScrollAmount = -amount;
				break;
			case MOVE_DOWN:
				vertScrollAmount = amount;
				break;
			case MOVE_LEFT:
				horizScrollAmount = -amount;
				break;
			case MOVE_RIGHT:
				horizScrollAmount = amount;
				break;
		}

		if (vertScrollAmount != 0)
		{
			newTopRowPixel += vertScrollAmount;
			if (newTopRowPixel < 0)
			{
				int topScrollableRow;
				if (mGrid.paneInfo.visibleFrozenRowCount > 0)
				{
					// The first scrollable row is the one just after the visible frozen rows. The
					// unfrozen pane never backs up into the frozen ones.
					topScrollableRow = mGrid.paneInfo.topVisibleFrozenRow + mGrid.paneInfo
							.visibleFrozenRowCount;
				}
				else
					topScrollableRow = 0;

				// Walks the anchor back one row at a time, adding each row's height, until the
				// offset is non-negative. For example, offset 10 scrolled up by 30 gives -20. Two
				// earlier rows of 15 pixels each bring it to 10, with the anchor two rows higher.
				while (newTopRowPixel < 0)
				{
					if (newRowAnchor == topScrollableRow)
					{
						// We just reached the top of the scrollable rows. Clamp the
						// scroll amount so the top of that row is shown.
						vertScrollAmount -= newTopRowPixel;
						newTopRowPixel = 0;
					}
					else
					{
						--newRowAnchor;
						newTopRowPixel += getRowPixelHeight(newRowAnchor);
					}
				}
			}
			else if (!mGrid.unfrozen.rows.isEmpty())
			{
				// We never want to allow the bottom-most row to scroll off the
				// bottom of the grid.
				int lastUsableRow = SheetToGoFile.MAX_ROW_COUNT - convertToLegalMove(
						SheetToGoFile.MAX_ROW_COUNT, -1, MOVE_UP, 1, false, 0, null);

				int rowHeight = getRowPixelHeight(newRowAnchor);
				// Consumes whole rows while the offset still covers the current row. It never
				// advances past lastUsableRow.
				while (newTopRowPixel >= rowHeight && newRowAnchor < lastUsableRow)
				{
					newTopRowPixel -= rowHeight;
					++newRowAnchor;
					rowHeight = getRowPixelHeight(newRowAnchor);
				}

				// Make sure the user can't page down past the point where the
				// last cell starts to be hidden.
				if (newRowAnchor >= lastUsableRow)
				{
					newRowAnchor = lastUsableRow;
					rowHeight = getRowPixelHeight(newRowAnchor);
					// Clamps the offset into the last usable row to between 0 and rowHeight minus
					// the pane height. A row taller than the pane can still be scrolled through,
					// but no further than its bottom edge. For example, a 500 pixel row in a 300
					// pixel pane allows offsets 0 to 200. Shorter rows force the offset to 0.
					int acceptableTopRowPixel = Math.max(0, Math.min(newTopRowPixel, rowHeight -
							mGrid.unfrozen.height));
					vertScrollAmount -= newTopRowPixel - acceptableTopRowPixel;
					newTopRowPixel = acceptableTopRowPixel;
				}
			}
		}

		if (horizScrollAmount != 0)
		{
			newLeftColumnPixel += horizScrollAmount;

			if (newLeftColumnPixel < 0)
			{
				// Scrolling left
				// Back up to the lowest available column.
				int leftmostScrollableColumn;
				if (mGrid.paneInfo.visibleFrozenColCount > 0)
				{
					leftmostScrollableColumn = mGrid.paneInfo.leftVisibleFrozenCol + mGrid
							.paneInfo.visibleFrozenColCount;
				}
				else
					leftmostScrollableColumn = 0;

				// Walks back whole columns until the offset is non-negative. It stops at the first
				// column after the visible frozen columns and shrinks horizScrollAmount by the
				// leftover.
				while (newLeftColumnPixel < 0)
				{
					if (newColumnAnchor == leftmostScrollableColumn)
					{
						// We just reached the leftmost scrollable column. Clamp the
						// scroll amount so the left edge of that column is shown.
						horizScrollAmount -= newLeftColumnPixel;
						newLeftColumnPixel = 0;
					}
					else
					{
						--newColumnAnchor;
						newLeftColumnPixel += getColumnPixelWidth(newColumnAnchor);
					}
				}
			}
			else if (!mGrid.unfrozen.columns.isEmpty())
			{
				// Scrolling right
				// We never want to allow the right-most column to scroll off the
				// right of the grid.
				int lastUsableColumn = SheetToGoFile.MAX_COLUMN_COUNT - convertToLegalMove(-1,
						SheetToGoFile.MAX_COLUMN_COUNT, MOVE_LEFT, 1, false, 0, null);

				int columnWidth = getColumnPixelWidth(newColumnAnchor);
				while (newLeftColumnPixel >= columnWidth && newColumnAnchor < lastUsableColumn)
				{
					newLeftColumnPixel -= columnWidth;
					++newColumnAnchor;
					columnWidth = getColumnPixelWidth(newColumnAnchor);
				}

				// Make sure the user can't page right past the point where the
				// right-most cell starts to be hidden.
				if (newColumnAnchor >= lastUsableColumn)
				{
					newColumnAnchor = lastUsableColumn;
					columnWidth = getColumnPixelWidth(lastUsableColumn);
					// Same clamp as for rows. A column wider than the pane can be scrolled up to
					// its right edge; otherwise the offset becomes 0.
					int acceptableLeftColumnPixel = Math.max(0, Math.min(newLeftColumnPixel,
							columnWidth - mGrid.unfrozen.width));
					horizScrollAmount -= newLeftColumnPixel - acceptableLeftColumnPixel;
					newLeftColumnPixel = acceptableLeftColumnPixel;
				}
			}
		}

		// When no unfrozen rows were on screen, the anchor stays at the past-the-end sentinel and
		// the stored position is left unchanged.
		if (newRowAnchor < SheetToGoFile.MAX_ROW_COUNT)
		{
			mGrid.paneInfo.topVisibleUnfrozenRow = newRowAnchor;
			mGrid.unfrozen.topRowPixel = newTopRowPixel;
		}

		if (newColumnAnchor < SheetToGoFile.MAX_COLUMN_COUNT)
		{
			mGrid.paneInfo.leftVisibleUnfrozenCol = newColumnAnchor;
			mGrid.unfrozen.leftColumnPixel = newLeftColumnPixel;
		}

		// A scroll at least as large as the pane leaves no reusable pixels, so the whole view is
		// redrawn instead of blitted.
		if (Math.abs(horizScrollAmount) >= mGrid.unfrozen.width || Math.abs(vertScrollAmount) >=
				mGrid.unfrozen.height)
		{
			redraw();
		}
		else
			redrawWithBlit(horizScrollAmount, vertScrollAmount, null);

		// Return the absolute value of the vertical or horizontal scroll amount.
		return Math.abs(vertScrollAmount + horizScrollAmount);
	}

	/*
	 * Moves or extends the selection left/right/up/down by the amount
	 * specified (in cells). If the selected cell doesn't fit onscreen, the
	 * view is scrolled first. If flags has neither KEEP_ACTIVE_CELL nor
	 * SELECT_MODE set, the selection collapses to the new location.
	 * Otherwise the selection is extended from the anchor.
	 */
	void moveSelection(int direction, int amount, int flags)
	{
		int vertScrollAmount = 0;
		int horizScrollAmount = 0;

		/*
		 * vertSlideAmount and horizSlideAmount handle scrolling before moving the cell
		 * selection. If the selected cell doesn't fit onscreen, selection movement
		 * is delayed until the cut off part of the cell has been scrolled into view.
		 */
		int vertSlideAmount = Math.max(1, mGrid.unfrozen.height / 4);
		int horizSlideAmount = Math.max(1, mGrid.unfrozen.width / 4);

		// Check to see if the spreadsheet will allow any selections.
		boolean skipAllCells;
		// When this action is not allowed, the selection, the scroll position and the display are
		// all left untouched.
		if (mDataProvider.isWorksheetActionAllowed(6))
			skipAllCells = false;
		else
			skipAllCells = true;

		boolean skipLockedCells;
		if (mDataProvider.isWorksheetActionAllowed(2))
			skipLockedCells = false;
		else
			skipLockedCells = true;

		int moveAmount = 0;
		if (!skipAllCells)
		{
			if ((flags & TOUCH_FLAG_KEEP_ACTIVE_CELL) == 0 && (flags & TOUCH_FLAG_SELECT_MODE) ==
					0)
			{
				// Delay moving the selection if the selected cell is only partly
				// onscreen; scroll it into view first.
				switch (direction)
				{
					case MOVE_UP:
						if (mGrid.unfrozen.rows.size() == 1 && mCellSelectionCopy.rowAnchor ==
								mGrid.unfrozen.rows.firstElement() && mGrid.unfrozen.topRowPixel >
								0)
						{
							// The selected row fills the view and its top is cut off.
							// Use up this selection move by scrolling it into view and
							// keeping the anchor at the same place.
							vertScrollAmount = -Math.min(vertSlideAmount, mGrid.unfrozen
									.topRowPixel);
						}

						if (vertScrollAmount == 0)
						{
							// No scrolling.
							moveAmount = convertToLegalMove(mCellSelectionMergedAnchor.top(),
									mCellSelectionCopy.columnAnchor, direction, amount, false, 0,
									null);

							// Move from the edge of the merged anchor.
							if (moveAmount > 0)
							{
								mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.top() -
										moveAmount;
							}
							else if (skipLockedCells)
							{
								// No legal move found; make sure the selection is on an
								// unlocked cell based on the direction of the move.
								moveLoopingSelection(direction, mCellSelectionCopy);
							}
						}
						break;
					case MOVE_DOWN:
						if (mGrid.unfrozen.rows.size() == 1 && mCellSelectionCopy.rowAnchor ==
								mGrid.unfrozen.rows.firstElement())
						{
							int rowHeight = mGrid.unfrozen.rowHeights.firstElement();
							if (rowHeight - mGrid.unfrozen.topRowPixel > mGrid.unfrozen.height)
							{
								// Scrolls by at most the part of the row hidden below the pane, so
								// the bottom edge lands exactly at the pane bottom.
								vertScrollAmount = Math.min(vertSlideAmount, rowHeight -
										mGrid.unfrozen.topRowPixel - mGrid.unfrozen.height);
							}
						}

						if (vertScrollAmount == 0)
						{
							// No scrolling.
							moveAmount = convertToLegalMove(mCellSelectionMergedAnchor.bottom(),
									mCellSelectionCopy.columnAnchor, direction, amount, false, 0,
									null);

							// Move from the edge of the merged anchor.
							if (moveAmount > 0)
							{
								mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.bottom()
										+ moveAmount;
							}
							else if (skipLockedCells)
							{
								// No legal move found; make sure the selection is on an
								// unlocked cell based on the direction of the move.
								moveLoopingSelection(direction, mCellSelectionCopy);
							}
						}
						break;
					case MOVE_LEFT:
						if (mGrid.unfrozen.columns.size() == 1 && mCellSelectionCopy.columnAnchor
								== mGrid.unfrozen.columns.firstElement() && mGrid.unfrozen
								.leftColumnPixel > 0)
						{
							horizScrollAmount = -Math.min(horizSlideAmount, mGrid.unfrozen
									.leftColumnPixel);
						}
						if (horizScrollAmount == 0)
						{
							moveAmount = convertToLegalMove(mCellSelectionCopy.rowAnchor,
									mCellSelectionMergedAnchor.left(), direction, amount, false,
									0, null);

							// Move from the edge of the merged anchor.
							if (moveAmount > 0)
							{
								mCellSelectionCopy.columnAnchor = mCellSelectionMergedAnchor.left
										() - moveAmount;
							}
							else if (skipLockedCells)
							{
								// No legal move found; make sure the selection is on an
								// unlocked cell based on the direction of the move.
								moveLoopingSelection(direction, mCellSelectionCopy);
							}
						}
						break;
					case MOVE_RIGHT:
						if (mGrid.unfrozen.columns.size() == 1 && mCellSelectionCopy.columnAnchor
								== mGrid.unfrozen.columns.firstElement())
						{
							int colWidth = mGrid.unfrozen.columnWidths.firstElement();
							if (colWidth - mGrid.unfrozen.leftColumnPixel > mGrid.unfrozen.width)
							{
								horizScrollAmount = Math.min(horizSlideAmount, colWidth -
										mGrid.unfrozen.leftColumnPixel - mGrid.unfrozen.width);
							}
						}

						if (horizScrollAmount == 0)
						{
							moveAmount = convertToLegalMove(mCellSelectionCopy.rowAnchor,
									mCellSelectionMergedAnchor.right(), direction, amount, false,
									0, null);

							// Move from the edge of the merged anchor.
							if (moveAmount > 0)
							{
								mCellSelectionCopy.columnAnchor =
										mCellSelectionMergedAnchor.right() + moveAmount;
							}
							else if (skipLockedCells)
							{
								// No legal move found; make sure the selection is on an
								// unlocked cell based on the direction of the move.
								moveLoopingSelection(direction, mCellSelectionCopy);
							}
						}
						break;
				}

				// Collapse the selection onto its anchor.
				mCellSelectionCopy.rowExtension = mCellSelectionCopy.columnExtension = 0;

			}
			else
			{
				// Extend the selection from its anchor, first converting a merged
				// anchor to a single-cell anchor.
				adjustSelectionAnchorForMergedAnchor(direction);

				switch (direction)
				{
					case MOVE_UP:
						moveAmount = convertToLegalMove(mCellSelectionCopy.rowAnchor +
								mCellSelectionCopy.rowExtension, mCellSelectionCopy.columnAnchor,
								direction, amount, true, mCellSelectionCopy.columnExtension, null);
						mCellSelectionCopy.rowExtension -= moveAmount;
						break;
					case MOVE_DOWN:
						moveAmount += convertToLegalMove(mCellSelectionCopy.rowAnchor +
								mCellSelectionCopy.rowExtension, mCellSelectionCopy.columnAnchor,
								direction, amount, true, mCellSelectionCopy.columnExtension, null);
						mCellSelectionCopy.rowExtension += moveAmount;
						break;
					case MOVE_LEFT:
						moveAmount = convertToLegalMove(mCellSelectionCopy.rowAnchor,
								mCellSelectionCopy.columnAnchor + mCellSelectionCopy
										.columnExtension, direction, amount, true,
								mCellSelectionCopy.rowExtension, null);
						mCellSelectionCopy.columnExtension -= moveAmount;
						break;
					case MOVE_RIGHT:
						moveAmount = convertToLegalMove(mCellSelectionCopy.rowAnchor,
								mCellSelectionCopy.columnAnchor + mCellSelectionCopy
										.columnExtension, direction, amount, true,
								mCellSelectionCopy.rowExtension, null);
						mCellSelectionCopy.columnExtension += moveAmount;
						break;
				}

				// Fix up the selection if this move crossed merged cells.
				adjustSelectionMoveForMergedCells(direction, moveAmount);
			}

			// These offsets are changed directly without re-walking the anchors. That works
			// because the slide amounts above never leave the current single row or column.
			mGrid.unfrozen.leftColumnPixel += horizScrollAmount;
			mGrid.unfrozen.topRowPixel += vertScrollAmount;

			// The data provider only receives the selection when no scroll was needed. A scrolling
			// move just redraws, and the selection is applied on a later move. Select mode passes
			// a different mode value than a plain move.
			if (horizScrollAmount == 0 && vertScrollAmount == 0)
			{
				// No scrolling required to make the move.
				if ((flags & TOUCH_FLAG_SELECT_MODE) == 0)
				{
					mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, 1);
				}
				else
				{
					mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, 7);
				}
			}
			else
			{
				// Scrolling required to make the move.
				redraw();
			}
		}
	}

	/*
	 * Distance to a neighboring cell.
	 */
	private static class NeighborLocation
	{
		int numPixelsAway;
		int numVisibleCellsAway;
	}

}
