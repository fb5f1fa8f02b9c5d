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
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.glue.Arrays;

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
		listenerManager.registerListener(SheetToGoListenerDefines.SHEET_CHANGE_LISTENER, this);
		listenerManager.registerListener(SheetToGoListenerDefines.SELECTION_CHANGE_LISTENER, this);
		listenerManager.registerListener(SheetToGoListenerDefines.DATA_CHANGE_LISTENER, this);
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
		mFontMap[0] = mCanvas.getFontFamily("Arial", Canvas.FONT_HINT_SANS_SERIF, Canvas.CHARSET_LATIN);

		for (int currentFont = 0; currentFont < numFonts; ++currentFont)
		{
			mDataProvider.getFontFamily(currentFont, family);
			int hint;
			// Only hints 1 and 2 pass through; any other value is treated as 0.
			switch (family.hint)
			{
				case 1:
					hint = Canvas.FONT_HINT_SANS_SERIF;
					break;
				case 2:
					hint = Canvas.FONT_HINT_MONOSPACED;
					break;
				default:
					hint = Canvas.FONT_HINT_SERIF;
					break;
			}
			mFontMap[currentFont + 1] = mCanvas.getFontFamily(family.name, hint, Canvas.CHARSET_LATIN);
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
		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_CELLS))
			skipAllCells = false;
		else
			skipAllCells = true;

		boolean skipLockedCells;
		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS))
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
					mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, DataProvider.SELECTION_SOURCE_KEY_DRIVEN);
				}
				else
				{
					mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, DataProvider.SELECTION_SOURCE_TOUCH_DRIVEN);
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


    private void moveLoopingSelection(int direction, CellRange selection) {
        // set up the coordinate system
        int anchorRow = selection.rowAnchor;
        // Both anchors are read before the clamp, so the scan starts from the raw position while
        // the stop test uses the clamped one.
        int anchorCol = selection.columnAnchor;
        int rowMin = 0;
        int colMin = 0;
        int rowMax = mDataProvider.getRowCount(mActiveSheetIndex);
        int colMax = mDataProvider.getColumnCount(mActiveSheetIndex);
        boolean wrapping = false;

        // Abort if there are no cells.
        if (rowMin >= rowMax || colMin >= colMax) {
            return;
        }

        // boundaries used for movement limiting
        rowMax = (rowMax < SheetToGoFile.MAX_ROW_COUNT) ? rowMax + 1 : rowMax;
        // Each limit takes one index past the data unless it is already at the sheet maximum, so a
        // move can reach the first empty row or column. For example, 10 data rows give rowMax 11
        // and legal rows 0 to 10.
        colMax = (colMax < SheetToGoFile.MAX_COLUMN_COUNT) ? colMax + 1 : colMax;

        // sanity checks
        if (selection.rowAnchor < rowMin) {
            selection.rowAnchor = rowMin;
        }
        else if (selection.rowAnchor >= rowMax) {
            selection.rowAnchor = rowMax - 1;
        }

        if (selection.columnAnchor < colMin) {
            selection.columnAnchor = colMin;
        }
        else if (selection.columnAnchor >= colMax) {
            selection.columnAnchor = colMax - 1;
        }

        // The clamp above keeps each start anchor inside the scanned range. Every loop below stops
        // only after wrapping back to that anchor, so without the clamp a sheet with no legal
        // target would loop forever.
        switch (direction) {
        // Moving up past the top wraps to the bottom of the previous column.
        case 0: // up
            if (anchorCol > colMax) {
                anchorCol = colMax;
            }
            while (true) {
                if (anchorCol > colMin) {
                    anchorCol--;
                }
                else {
                    anchorCol = colMax - 1;
                    wrapping = true;
                }
                // Zero-width columns are skipped. Once the scan has wrapped back to the start
                // column, it gives up.
                if (getColumnPixelWidth(anchorCol) <= 0) {
                    // don't wrap into this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // One step up from rowMax finds the lowest legal row in this column. With rowMax
                // 11, row 10 hidden and row 9 legal, the distance is 2, so anchorRow becomes 9.
                // Zero means the column has no legal row.
                int convertedRow = convertToLegalMove(rowMax, anchorCol, direction,
                        1, false, 0, null);
                if (convertedRow <= 0) {
                    // jump is not legal, so don't wrap to this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // jump is legal, so wrap to this column
                anchorRow = rowMax - convertedRow;
                break;
            }
            break;
        // Moving down past the bottom wraps to the top of the next column.
        case 1: // down
            if (anchorCol < colMin - 1) {
                anchorCol = colMin - 1;
            }
            while (true) {
                if (anchorCol < colMax - 1) {
                    anchorCol++;
                }
                else {
                    anchorCol = colMin;
                    wrapping = true;
                }
                if (getColumnPixelWidth(anchorCol) <= 0) {
                    // don't wrap into this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // One step down from -1 finds the first legal row, so -1 plus the distance is that
                // row's index.
                int convertedRow = convertToLegalMove(rowMin - 1, anchorCol, direction,
                        1, false, 0, null);
                if (convertedRow <= 0) {
                    // jump is not legal, so don't wrap to this column
                    if (!wrapping || anchorCol != selection.columnAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                // jump is legal, so wrap to this column
                anchorRow = rowMin - 1 + convertedRow;
                break;
            }
            break;
        // Moving left past the first column wraps to the right end of the previous row.
        case 2: // left
            if (anchorRow > rowMax) {
                anchorRow = rowMax;
            }
            while (true) {
                if (anchorRow > rowMin) {
                    anchorRow--;
                }
                else {
                    anchorRow = rowMax - 1;
                    wrapping = true;
                }
                if (getRowPixelHeight(anchorRow) <= 0) {
                    // don't wrap into this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                int convertedCol = convertToLegalMove(anchorRow, colMax, direction,
                        1, false, 0, null);
                if (convertedCol <= 0) {
                    // jump is not legal, so don't wrap to this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                anchorCol = colMax - convertedCol;
                break;
            }
            break;
        // Moving right past the end wraps to the start of the next row.
        case 3: // right
            if (anchorRow < rowMin - 1) {
                anchorRow = rowMin - 1;
            }
            while (true) {
                if (anchorRow < rowMax - 1) {
                    anchorRow++;
                }
                else {
                    anchorRow = rowMin;
                    wrapping = true;
                }
                if (getRowPixelHeight(anchorRow) <= 0) {
                    // don't wrap into this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                int convertedCol = convertToLegalMove(anchorRow, colMin - 1, direction,
                        1, false, 0, null);
                if (convertedCol <= 0) {
                    // jump is not legal, so don't wrap to this row
                    if (!wrapping || anchorRow != selection.rowAnchor) {
                        continue;
                    }
                    // stop altogether
                    break;
                }
                anchorCol = colMin - 1 + convertedCol;
                break;
            }
            break;
        }
        // When no target qualified, the scanned coordinate ends on the clamped start and the other
        // coordinate keeps its value from before the clamp.
        selection.rowAnchor = anchorRow;
        selection.columnAnchor = anchorCol;
    }

    /**
     * Moves the selection one screen in the given direction, based on the rows and columns the
     * grid currently shows. It then collapses the selection to one cell and hands it to the data
     * provider.
     */
    void pageScroll(int direction) {
        int firstMoveableRow = 0;
        int firstMoveableColumn = 0;

        // When frozen rows are shown, paging may not go above the first row after the frozen
        // block.
        if (mGrid.paneInfo.visibleFrozenRowCount > 0) {
            firstMoveableRow = mGrid.paneInfo.topVisibleFrozenRow
                    + mGrid.paneInfo.visibleFrozenRowCount;
        }

        if (mGrid.paneInfo.visibleFrozenColCount > 0) {
            firstMoveableColumn = mGrid.paneInfo.leftVisibleFrozenCol
                    + mGrid.paneInfo.visibleFrozenColCount;
        }

        // backoff one from the determined leftTop cell and then forward to a legal position
        firstMoveableRow -= 1;
        // Column -1 turns off lock checks. One step down from the row before lands on the first
        // row at or after it with nonzero height; if there is none, the value stays one below.
        firstMoveableRow += convertToLegalMove(firstMoveableRow, -1,
                1, 1, false, 0, null);
        firstMoveableColumn -= 1;
        firstMoveableColumn += convertToLegalMove(-1, firstMoveableColumn,
                3, 1, false, 0, null);

        int testRow, testColumn;
        // Only one case uses the running sum, so it starts at 0 on each call.
        int distanceAggregate = 0;

        switch (direction) {
        case 0: // up
            if (mGrid.unfrozen.rows.isEmpty()) {
                // With no unfrozen rows shown, the selection jumps to the lowest legal row of its
                // column, or stays put when there is none.
                testRow = SheetToGoFile.MAX_ROW_COUNT
                        - convertToLegalMove(SheetToGoFile.MAX_ROW_COUNT,
                                mCellSelectionCopy.columnAnchor,
                                0, 1, false, 0, null);
                if (testRow >= SheetToGoFile.MAX_ROW_COUNT) {
                    testRow = mCellSelectionCopy.rowAnchor;
                }
            }
            else { // unfrozen rows visible
                testRow = mGrid.unfrozen.rows.firstElement();
                // a selection below the top visible row moves up to that row
                if (mCellSelectionCopy.rowAnchor <= testRow) {
                    // Only a selection already at or above the top visible row pages. One inside
                    // the frozen rows goes to the first frozen row instead.
                    if (!mGrid.frozen.rows.isEmpty()
                            && mCellSelectionCopy.rowAnchor <= firstMoveableRow) {
                        testRow = mGrid.frozen.rows.firstElement();
                    }
                    else {
                        // default behavior
                        for (; testRow >= firstMoveableRow; --testRow) {
                            // Heights are added upward from the top visible row until they pass
                            // the pane height. With a 100-pixel pane and 20-pixel rows from row
                            // 50, the sum passes at row 45.
                            distanceAggregate += getRowPixelHeight(testRow);
                            if (distanceAggregate > mGrid.unfrozen.height) {
                                break;
                            }
                        }
                        // Steps back to the last row that fit, which is 46 in that example, or to
                        // firstMoveableRow when the walk ran out.
                        ++testRow;
                        // ensure movement if possible
                        if (testRow >= mGrid.unfrozen.rows.firstElement()) {
                            // A single row taller than the pane would otherwise leave the view
                            // where it is, so move at least one row, but not above
                            // firstMoveableRow.
                            testRow = Math
                                    .max(mGrid.unfrozen.rows.firstElement() - 1, firstMoveableRow);
                        }
                    }
                }
            }
            mCellSelectionCopy.rowAnchor = testRow;
            break;
        case 1: // down
            // With no unfrozen rows shown the row stays, but the selection is still collapsed and
            // sent.
            if (!mGrid.unfrozen.rows.isEmpty()) {
                testRow = mGrid.unfrozen.rows.lastElement();
                // a selection above the bottom visible row moves down to that row
                if (mCellSelectionCopy.rowAnchor >= testRow) {
                    // default behavior
                    for (; testRow < SheetToGoFile.MAX_ROW_COUNT; ++testRow) {
                        // Heights are added downward from the bottom visible row until they pass
                        // the pane height; the step back then leaves the last row that fit.
                        distanceAggregate += getRowPixelHeight(testRow);
                        if (distanceAggregate > mGrid.unfrozen.height ) {
                            break;
                        }
                    }
                    --testRow;
                    // ensure movement if possible
                    if (testRow <= mGrid.unfrozen.rows.lastElement()) {
                        testRow = mGrid.unfrozen.rows.lastElement() + 1;
                    }
                    // if this not legal to this position, go back to a legal position
                    if (testRow >= SheetToGoFile.MAX_ROW_COUNT - 1) {
                        // Near the sheet's end, fall back to the lowest row with nonzero height,
                        // counted up from the limit with lock checks off.
                        testRow = SheetToGoFile.MAX_ROW_COUNT
                                - convertToLegalMove(SheetToGoFile.MAX_ROW_COUNT, -1,
                                        0, 1, false, 0, null);
                    }
                }
                mCellSelectionCopy.rowAnchor = testRow;
            }
            break;
        case 2: // left
            // The column cases mirror the row cases, using widths and the pane width.
            if (mGrid.unfrozen.columns.isEmpty()) {
                testColumn = SheetToGoFile.MAX_COLUMN_COUNT
                        - convertToLegalMove(mCellSelectionCopy.rowAnchor,
                                SheetToGoFile.MAX_COLUMN_COUNT,
                                2, 1, false, 0, null);
                if (testColumn >= SheetToGoFile.MAX_COLUMN_COUNT) {
                    testColumn = mCellSelectionCopy.columnAnchor;
                }
            }
            else { // unfrozen columns visible
                testColumn = mGrid.unfrozen.columns.firstElement();
                // a selection right of the leftmost visible column moves to that column
                if (mCellSelectionCopy.columnAnchor <= testColumn) {
                    if (!mGrid.frozen.columns.isEmpty()
                            && mCellSelectionCopy.columnAnchor <= firstMoveableColumn) {
                        testColumn = mGrid.frozen.columns.firstElement();
                    }
                    else {
                        // default behavior
                        for (; testColumn >= firstMoveableColumn; --testColumn) {
                            distanceAggregate += getColumnPixelWidth(testColumn);
                            if (distanceAggregate > mGrid.unfrozen.width) {
                                break;
                            }
                        }
                        ++testColumn;
                        // ensure movement if possible
                        if (testColumn >= mGrid.unfrozen.columns.firstElement()) {
                            testColumn = Math.max(mGrid.unfrozen.columns.firstElement() - 1,
                                    firstMoveableColumn);
                        }
                    }
                }
            }
            mCellSelectionCopy.columnAnchor = testColumn;
            break;
        case 3: // right
            if (!mGrid.unfrozen.columns.isEmpty()) {
                testColumn = mGrid.unfrozen.columns.lastElement();
                // a selection left of the rightmost visible column moves to that column
                if (mCellSelectionCopy.columnAnchor >= testColumn) {
                    // default behavior
                    for (; testColumn < SheetToGoFile.MAX_COLUMN_COUNT; ++testColumn) {
                        distanceAggregate += getColumnPixelWidth(testColumn);
                        if (distanceAggregate > mGrid.unfrozen.width) {
                            break;
                        }
                    }
                    --testColumn;
                    // ensure movement if possible
                    if (testColumn <= mGrid.unfrozen.columns.lastElement()) {
                        testColumn = mGrid.unfrozen.columns.lastElement() + 1;
                    }
                    // if this not legal to this position, go back to a legal position
                    if (testColumn >= SheetToGoFile.MAX_COLUMN_COUNT - 1) {
                        testColumn = SheetToGoFile.MAX_COLUMN_COUNT
                                - convertToLegalMove(-1, SheetToGoFile.MAX_COLUMN_COUNT,
                                        2, 1, false, 0, null);
                    }
                }
                mCellSelectionCopy.columnAnchor = testColumn;
            }
            break;
        }

        // collapse selection and update the data provider
        mCellSelectionCopy.columnExtension = mCellSelectionCopy.rowExtension = 0;
        // Extensions are cleared so paging always leaves a single cell.
        mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, DataProvider.SELECTION_SOURCE_PAGE_DRIVEN);
    }

    // Returns how far the position can legally move in the given direction.
    private int convertToLegalMove(int currentRow, int currentColumn, int direction, int amount,
            boolean expanding, int counterExtension, CellRange currentSelection) {
        // Takes up to amount steps and returns the summed distance. Each step goes to the next row
        // or column that has nonzero size and passes the lock rules. A step that finds nothing
        // ends the walk, so 0 means no move at all.
        int distanceTraveled = 0;

        int rowTestValue;
        int columnTestValue;
        int testDistance;
        int firstVisibleRow = 0;
        int firstVisibleColumn = 0;
        boolean preventJump = false;
        boolean preventAdd = false;
        // These are exclusive upper limits. A test value reaching one means the step found
        // nothing.
        int lastVisibleRow = SheetToGoFile.MAX_ROW_COUNT;
        int lastVisibleColumn = SheetToGoFile.MAX_COLUMN_COUNT;

        // Locks apply only when action 2 is not allowed and the move runs along a given column
        // (up, down) or a given row (left, right). Passing -1 for that coordinate turns them off.
        // An expanding move refuses to cross locked cells, while a plain move skips over them.
        if (!mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)) {
            if (((direction == 0) || (direction == 1)) && (currentColumn != -1)
                    || ((direction == 2) || (direction == 3))
                    && (currentRow != -1)) {

                if (expanding) {
                    preventJump = true;
                }
                else {
                    preventAdd = true;
                    // add an extra row and column
                    lastVisibleRow = mDataProvider.getRowCount(mActiveSheetIndex) + 1;
                    // Plain moves are also capped one past the data, so they can reach at most the
                    // first empty row and column.
                    lastVisibleColumn = mDataProvider.getColumnCount(mActiveSheetIndex) + 1;
                }
            }
        }

        for (int index = 0; index < amount; ++index) {
            testDistance = 0;
            switch (direction) {
            case 0: // up
                rowTestValue = currentRow;
                do {
                    // With no selection, a locked cell right next to the start ends the step at
                    // once through an out-of-range value, giving distance 0.
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    rowTestValue - 1, 0, currentColumn, counterExtension)) {
                        rowTestValue = firstVisibleRow - 1;
                        break;
                    }

                    // Stepping continues while the found row has zero height, or is locked for a
                    // plain move, or for an expanding selection would bring a locked cell into the
                    // span up to the selection's top.
                    rowTestValue = mDataProvider.getPreviousVisibleRow(mActiveSheetIndex,
                            rowTestValue - 1);
                } while ((rowTestValue >= firstVisibleRow)
                        && ((getRowPixelHeight(rowTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        rowTestValue, currentColumn)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                rowTestValue, currentSelection.top() - rowTestValue,
                                                currentColumn, counterExtension)))));
                if (rowTestValue >= firstVisibleRow) {
                    // The distance counts skipped rows: from row 5 with rows 4 and 3 hidden,
                    // landing on row 2 gives 3.
                    testDistance = currentRow - rowTestValue;
                    currentRow -= testDistance;
                }
                break;
            case 1: // down
                // A start at or below -1 is treated as -1, so a walk from -1 can land on row 0.
                rowTestValue = Math.max(currentRow, firstVisibleRow - 1);
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    rowTestValue + 1, 0, currentColumn, counterExtension)) {
                        rowTestValue = lastVisibleRow;
                        break;
                    }

                    rowTestValue = mDataProvider.getNextVisibleRow(mActiveSheetIndex,
                            rowTestValue + 1);
                } while ((rowTestValue < lastVisibleRow)
                        && ((getRowPixelHeight(rowTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        rowTestValue, currentColumn)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                rowTestValue, currentSelection.top()
                                                        - rowTestValue, currentColumn,
                                                counterExtension)))));
                if (rowTestValue < lastVisibleRow) {
                    testDistance = rowTestValue - currentRow;
                    currentRow += testDistance;
                }
                break;
            case 2: // left
                columnTestValue = currentColumn;
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    currentRow, counterExtension, columnTestValue - 1, 0)) {
                        columnTestValue = firstVisibleColumn - 1;
                        break;
                    }

                    columnTestValue = mDataProvider.getPreviousVisibleColumn(mActiveSheetIndex,
                            columnTestValue - 1);
                } while ((columnTestValue >= firstVisibleColumn)
                        && ((getColumnPixelWidth(columnTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        currentRow, columnTestValue)))
                                || (preventJump && (currentSelection != null)
                                        && (mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                currentRow, counterExtension, columnTestValue,
                                                currentSelection.left() - columnTestValue)))));
                if (columnTestValue >= firstVisibleColumn) {
                    testDistance = currentColumn - columnTestValue;
                    currentColumn -= testDistance;
                }
                break;
            case 3: // right
                columnTestValue = Math.max(currentColumn, firstVisibleColumn - 1);
                do {
                    if (preventJump && (currentSelection == null)
                            && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                    currentRow, counterExtension, columnTestValue + 1, 0)) {
                        columnTestValue = lastVisibleColumn;
                        break;
                    }

                    columnTestValue = mDataProvider.getNextVisibleColumn(mActiveSheetIndex,
                            columnTestValue + 1);
                } while ((columnTestValue < lastVisibleColumn)
                        && ((getColumnPixelWidth(columnTestValue) == 0)
                                || (preventAdd && (mDataProvider.isLockedCell(mActiveSheetIndex,
                                        currentRow, columnTestValue)))
                                || (preventJump && (currentSelection != null)
                                        && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex,
                                                currentRow, counterExtension, columnTestValue,
                                                currentSelection.left() - columnTestValue))));
                if (columnTestValue < lastVisibleColumn) {
                    testDistance = columnTestValue - currentColumn;
                    currentColumn += testDistance;
                }
                break;
            default:
                break;
            }

            // no more motion is possible
            if (testDistance <= 0) {
                // Distance from earlier steps is kept when a later step cannot move.
                break;
            }

            distanceTraveled += testDistance;
        }

        return distanceTraveled;
    }

    /**
     * When the anchor is a merged block of more than one cell and the selection does not fully
     * cover it, the selection is reset to exactly that block, anchored at the corner that fits the
     * move.
     */
    private void adjustSelectionAnchorForMergedAnchor(int moveDirection) {
        // move the anchor to a corner of the merged anchor when the selection
        // doesn't cover the entire merge
        if (mCellSelectionMergedAnchor.rowExtension != 0
                 || mCellSelectionMergedAnchor.columnExtension != 0) {
            if (!(mCellSelectionCopy.top() <= mCellSelectionMergedAnchor.top()
                    && mCellSelectionCopy.bottom() >= mCellSelectionMergedAnchor.bottom()
                        && mCellSelectionCopy.left() <= mCellSelectionMergedAnchor.left() 
                        && mCellSelectionCopy.right() >= mCellSelectionMergedAnchor.right())) { 
                switch (moveDirection) {
                case 0: // up
                case 2: // left
                    // Up and left anchor at the bottom-right with negative extensions. A block
                    // with bottom-right (5,3), height 3 and width 2 gives anchor (5,3) and
                    // extensions -2 and -1.
                    mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.bottom();
                    mCellSelectionCopy.rowExtension =
                            -(mCellSelectionMergedAnchor.height() - 1);
                    mCellSelectionCopy.columnAnchor = mCellSelectionMergedAnchor.right();
                    mCellSelectionCopy.columnExtension =
                            -(mCellSelectionMergedAnchor.width() - 1);
                    break;
                case 1: // down
                case 3: // right
                    // Down and right anchor at the top-left with positive extensions. A block with
                    // top-left (3,2), height 3 and width 2 gives anchor (3,2) and extensions 2 and
                    // 1.
                    mCellSelectionCopy.rowAnchor = mCellSelectionMergedAnchor.top();
                    mCellSelectionCopy.rowExtension =
                            (mCellSelectionMergedAnchor.height() - 1);
                    mCellSelectionCopy.columnAnchor = mCellSelectionMergedAnchor.left();
                    mCellSelectionCopy.columnExtension =
                            (mCellSelectionMergedAnchor.width() - 1);
                    break;
                }
            }
        }
    }

	/**
	 * The selection is taken as already moved by amount in direction (0 up, 1 down, 2 left, 3
	 * right, as in the drag code). It is adjusted so merged blocks are never cut: shrinking toward
	 * the anchor skips whole blocks, and growing away from it widens to their union.
	 */
	private void adjustSelectionMoveForMergedCells(int direction, int amount)
	{
		// This is mCellSelectionCopy itself, not a copy, so changes here and in
		// expandSelectionForMergedCells hit the same object.
		CellRange selection = mCellSelectionCopy;
		CellRange union = mLocalMergedRange;
		// Locked cells stop the selection unless the sheet allows acting on them.
		boolean enforceLockedCellsRule = !(mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS));

		// An amount of 0 or less leaves the selection as it is.
		if (amount > 0)
		{
			// Check if target cell is merged & expand if needed
			switch (direction)
			{
				case 0:
					if (selection.rowExtension >= 0)
					{
						int adjustedRow = selection.rowAnchor + selection.rowExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, adjustedRow, 0, selection.columnAnchor, selection.columnExtension, union))
						{
							if (union.bottom() > adjustedRow)
							{
								// The leading edge landed inside a merged block that reaches below
								// it, so the edge jumps past the block's top. Example: anchor 2
								// and extension 5 put the edge on row 7; with rows 6 to 9 merged,
								// the extension drops by 2 to 3, leaving the edge on row 5.
								selection.rowExtension -= (adjustedRow - union.top() + 1);
								// A negative extension means the edge crossed the anchor. The
								// selection is re-anchored on the block's bottom so it covers the
								// whole block, then stepped one more row up.
								if (selection.rowExtension < 0)
								{
									selection.rowAnchor = union.bottom();
									selection.rowExtension = union.top() - selection.rowAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					// The edge is growing here, so the selection widens to the union of every
					// merged block it touches, unless that union holds a locked cell.
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.rowExtension += amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 1:
					if (selection.rowExtension <= 0)
					{
						int adjustedRow = selection.rowAnchor + selection.rowExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, adjustedRow, 0, selection.columnAnchor, selection.columnExtension, union))
						{
							if (union.top() < adjustedRow)
							{
								// Mirror of the upward case: the edge skips past the bottom of a
								// merged block that starts above it, and a positive extension
								// means the anchor was crossed.
								selection.rowExtension += (union.bottom() - adjustedRow + 1);
								if (selection.rowExtension > 0)
								{
									selection.rowAnchor = union.top();
									selection.rowExtension = union.bottom() - selection.rowAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.rowExtension -= amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 2:
					if (selection.columnExtension >= 0)
					{
						int adjustedCol = selection.columnAnchor + selection.columnExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, adjustedCol, 0, union))
						{
							if (union.right() > adjustedCol)
							{
								// Same as the row case, for columns: with the edge on column 7 and
								// columns 6 to 9 merged, the extension shrinks by 2.
								selection.columnExtension -= ( adjustedCol - union.left() + 1);
								if (selection.columnExtension < 0)
								{
									selection.columnAnchor = union.right();
									selection.columnExtension = union.left() - selection.columnAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.columnExtension += amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				case 3:
					if (selection.columnExtension <= 0)
					{
						int adjustedCol = selection.columnAnchor + selection.columnExtension;
						if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, adjustedCol, 0, union))
						{
							if (union.left() < adjustedCol)
							{
								selection.columnExtension += (union.right() - adjustedCol + 1);
								if (selection.columnExtension > 0)
								{
									selection.columnAnchor = union.left();
									selection.columnExtension = union.right() - selection.columnAnchor;
									moveSelection(direction, 1, 1);
								}
							}
						}
						break;
					}
					if (mDataProvider.getMergedCellUnion(mActiveSheetIndex, selection.rowAnchor, selection.rowExtension, selection.columnAnchor, selection.columnExtension, union))
					{
						if (enforceLockedCellsRule && mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, union.rowAnchor, union.rowExtension, union.columnAnchor, union.columnExtension))
						{
							// If any cell within new merged cell range is locked we need to
							// restore range passed to us otherwise select entire cell range
							selection.columnExtension -= amount;
						}
						else
						{
							expandSelectionForMergedCells(union);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Replaces the selection with newRange, keeping the anchor on the side opposite the leading
	 * edge so the edge keeps its direction. Example: a row extension of -2 and newRange rows 3 to
	 * 8 give anchor 8, extension -5.
	 */
	private void expandSelectionForMergedCells(CellRange newRange)
	{
		// Calc new row anchor & extension
		if (mCellSelectionCopy.rowExtension < 0)
		{
			// Row extent is in a "top" state, thus set anchor as new bottom
			mCellSelectionCopy.rowAnchor = newRange.bottom();
			mCellSelectionCopy.rowExtension = newRange.top() - mCellSelectionCopy.rowAnchor;
		}
		else if (mCellSelectionCopy.rowExtension > 0)
		{
			// Row extent is in a "bottom" state, thus set anchor as new top
			mCellSelectionCopy.rowAnchor = newRange.top();
			mCellSelectionCopy.rowExtension = newRange.bottom() - mCellSelectionCopy.rowAnchor;
		}
		else // => single row selected
		{
			// With one row selected, the column direction picks the row anchor, so both anchors
			// sit at the same corner, opposite the edge.
			if (mCellSelectionCopy.columnExtension < 0)
			{
				// Column extent is in a "left" state, thus use bottom row as anchor
				mCellSelectionCopy.rowAnchor = newRange.bottom();
				mCellSelectionCopy.rowExtension = newRange.top() - mCellSelectionCopy.rowAnchor;
			}
			else
			{
				// Otherwise use top row as anchor
				mCellSelectionCopy.rowAnchor = newRange.top();
				mCellSelectionCopy.rowExtension = newRange.bottom() - mCellSelectionCopy.rowAnchor;
			}
		}

		// Calc new column anchor & extension
		if (mCellSelectionCopy.columnExtension < 0)
		{
			// Column extent is in a "left" state, thus set anchor as new right
			mCellSelectionCopy.columnAnchor = newRange.right();
			mCellSelectionCopy.columnExtension = newRange.left() - mCellSelectionCopy.columnAnchor;
		}
		else if (mCellSelectionCopy.columnExtension > 0)
		{
			// Column extent is in a "right" state, thus set anchor as new left
			mCellSelectionCopy.columnAnchor = newRange.left();
			mCellSelectionCopy.columnExtension = newRange.right() - mCellSelectionCopy.columnAnchor;
		}
		else // => single column selected
		{
			// This reads rowExtension after it was rewritten above, so a multi-row newRange
			// decides the column anchor side here.
			if (mCellSelectionCopy.rowExtension < 0)
			{
				// Row extent is in a "top" state, thus use right column as anchor
				mCellSelectionCopy.columnAnchor = newRange.right();
				mCellSelectionCopy.columnExtension = newRange.left() - mCellSelectionCopy.columnAnchor;
			}
			else
			{
				// Otherwise use left column as anchor
				mCellSelectionCopy.columnAnchor = newRange.left();
				mCellSelectionCopy.columnExtension = newRange.right() - mCellSelectionCopy.columnAnchor;
			}
		}
	}

	/**
	 * Begins a sequence of touch events.
	 */
	boolean touchDown(int x, int y, int flags)
	{
		// Touches up to 4 pixels past the grid's right and bottom edges still count, matching the
		// margins getTouchedRegion reports as 4 and 5.
		boolean invalidTouch = (x < 0) ||
				(y < 0) ||
				(x >= (mGrid.width + 5)) ||
				(y >= (mGrid.height + 5));

		// Besides out-of-range points, the corner beyond both grid edges and the label corner are
		// rejected, except when flag 2 starts a drag selection.
		if (invalidTouch
				|| ((((x >= mGrid.width)
						&& (y >= mGrid.height))
						|| ((x <= mGrid.rowLabelWidth)
								&& (y <= mGrid.columnLabelHeight)))
						&& ((flags & 2) == 0)))
		{
			// Invalidate the sequence so move / up events are ignored.
			invalidateTouchSequence();
			return false;
		}

		// Start a new sequence.
		mTouchSequenceMoveX = x;
		mTouchSequenceDownX = x;
		mTouchSequenceMoveY = y;
		mTouchSequenceDownY = y;

		// Flag 1 only records the start point. Flag 2 extends the current selection to the touch
		// point. Otherwise a tap on a row label, column label or cell starts a new selection.
		if ((flags & 1) != 0)
		{
			// Only start the sequence, leave the selection untouched.
		}
		else if ((flags & 2) != 0)
		{
			// Skipped while the column extension equals MAX_COLUMN_COUNT - 1, as when every column
			// from 0 is selected. The row check below mirrors this.
			if (mCellSelectionCopy.columnExtension
					!= (SheetToGoFile.MAX_COLUMN_COUNT - 1))
			{
				dragSelectHorizontally(x, 0);
			}

			if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
			{
				dragSelectVertically(y, 0);
			}
		}
		else
		{
			if (x <= mGrid.rowLabelWidth)
			{
				int r = getTouchedRow(y);

				// Don't allow selecting locked rows if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
						|| !mDataProvider.doesRangeContainLockedCell(
								mActiveSheetIndex, r, 0, 0, SheetToGoFile.MAX_COLUMN_COUNT - 1))
				{
					mCellSelectionCopy.rowAnchor = r;
					mCellSelectionCopy.rowExtension = 0;
					selectRows(7);
				}
			}
			else if (y <= mGrid.columnLabelHeight)
			{
				int c = getTouchedColumn(x);

				// Don't allow selecting locked columns if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
						|| !mDataProvider.doesRangeContainLockedCell(
								mActiveSheetIndex, 0, c, SheetToGoFile.MAX_ROW_COUNT - 1, 0))
				{
					mCellSelectionCopy.columnAnchor = c;
					mCellSelectionCopy.columnExtension = 0;
					selectColumns(7);
				}
			}
			else
			{
				int c = getTouchedColumn(x);
				int r = getTouchedRow(y);

				// Don't allow selecting locked cells if sheet is protected.
				if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
						|| !mDataProvider.isLockedCell(mActiveSheetIndex, r, c))
				{
					mCellSelectionCopy.rowAnchor = r;
					mCellSelectionCopy.columnAnchor = c;
					mCellSelectionCopy.columnExtension = mCellSelectionCopy.rowExtension = 0;
					mDataProvider.setSelection(
							mActiveSheetIndex,
							mCellSelectionCopy,
							7);
				}
			}
		}

		return true;
	}

	/**
	 * Ends a sequence of touch events.
	 */
	boolean touchUp(int x, int y, int flags)
	{
		boolean touchHandled = false;

		if (isTouchSequenceValid())
		{
			// Selection changes were already applied on each move event,
			// so only the sequence has to end here.
			invalidateTouchSequence();

			touchHandled = true;
		}

		return touchHandled;
	}

	/**
	 * Called when a move event occurs during a gesture. It either pans the
	 * view across the document or extends the selection by dragging.
	 */
	boolean touchMove(int x, int y, int flags)
	{
		boolean touchHandled = false;

		if (!isTouchSequenceValid())
		{
			// We were invalidated, we ignore the event completely.
			touchHandled = false;
		}
		else
		{
			if ((flags & 2) == 0)
			{
				// Sequences started inside the frozen region don't pan in that direction.
				boolean noPanHoriz = mTouchSequenceDownX < (mGrid.frozen.width + mGrid.rowLabelWidth); 
				// Both flags test the down point, not the current one, so a sequence that began in
				// the frozen area never pans that way.
				boolean noPanVert = mTouchSequenceDownY < (mGrid.frozen.height + mGrid.columnLabelHeight);
				if (!noPanHoriz)
				{
					// Deltas are measured from the previous move point, not the down point,
					// because the move coordinates are updated after every event.
					panHorizontally(mTouchSequenceMoveX, x);
				}
				if (!noPanVert)
				{
					panVertically(mTouchSequenceMoveY, y);
				}
			}
			else
			{
				// Repeated moves to the same point raise the hover count, which speeds up drag
				// scrolling; any real movement resets it to 0.
				if (x == mTouchSequenceMoveX && y == mTouchSequenceMoveY)
				{
					mDragSelectHoverCount++;
				}
				else
				{
					mDragSelectHoverCount = 0;
				}

				if (mCellSelectionCopy.columnExtension
						!= (SheetToGoFile.MAX_COLUMN_COUNT - 1))
				{
					dragSelectHorizontally(x, mDragSelectHoverCount);
				}
				if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
				{
					dragSelectVertically(y, mDragSelectHoverCount);
				}
			}

			// Remember the current touch coordinates for use next time.
			mTouchSequenceMoveX = x;
			mTouchSequenceMoveY = y;

			touchHandled = true;
		}

		return touchHandled;
	}

	/**
	 * Processes a touch down event for resizing a column.
	 */
	boolean touchDownColumnAdjustment(int x, int y)
	{
		// The hit test is inclusive, so a touch exactly on the rectangle's border counts.
		boolean touchHandled = true;

		// Get the phantom line's location in the display.
		Rect phantomRect = getPhantomLineLocation();

		// Check if the user is touching the phantom line.
		if ((x < phantomRect.topLeftX)
				|| (x > (phantomRect.topLeftX + phantomRect.width))
				|| (y < phantomRect.topLeftY)
				|| (y > (phantomRect.topLeftY + phantomRect.height)))
		{
			touchHandled = false;
		}

		return touchHandled;
	}

	/**
	 * Processes a move event for resizing a column.
	 */
	void touchMoveColumnAdjustment(int x, int y)
	{
		// The first call always runs. The second runs only if x still differs from
		// mPhantomLineActivePos afterwards, and uses the delta recomputed from that value.
		adjustActiveColumnWidth(x - mPhantomLineActivePos, true);

		if (mPhantomLineActivePos != x)
		{
			adjustActiveColumnWidth(x - mPhantomLineActivePos, false);
		}
	}

	/**
	 * Processes a touch down event for resizing a row.
	 */
	boolean touchDownRowAdjustment(int x, int y)
	{
		boolean touchHandled = true;

		// Get the phantom line's location in the display.
		Rect phantomRect = getPhantomLineLocation();

		// Check if the user is touching the phantom line.
		if ((x < phantomRect.topLeftX)
				|| (x > (phantomRect.topLeftX + phantomRect.width))
				|| (y < phantomRect.topLeftY)
				|| (y > (phantomRect.topLeftY + phantomRect.height)))
		{
			touchHandled = false;
		}

		return touchHandled;
	}

	/**
	 * Processes a move event for resizing a row.
	 */
	void touchMoveRowAdjustment(int x, int y)
	{
		adjustActiveRowHeight(y - mPhantomLineActivePos, true);

		if (mPhantomLineActivePos != y)
		{
			adjustActiveRowHeight(y - mPhantomLineActivePos, false);
		}
	}

	/**
	 * Gets the region of the SheetToGo grid on which the touch occurs.
	 */
	int getTouchedRegion(int x, int y)
	{
		// Codes: 0 outside the grid plus its 5-pixel margin, 6 either corner, 4 right margin, 5
		// bottom margin, 2 row labels, 3 column labels, 1 cells. Margins are tested before labels.
		int active;

		if ((x < 0) ||
				(y < 0) ||
				(x >= (mGrid.width + 5)) ||
				(y >= (mGrid.height + 5)))
		{
			active = 0;
		}
		else if (
				((x >= mGrid.width)
						&& (y >= mGrid.height)) ||
						((x <= mGrid.rowLabelWidth)
								&& (y <= mGrid.columnLabelHeight)))
		{
			active = 6;
		}
		else if (x >= mGrid.width)
		{
			active = 4;
		}
		else if (y >= mGrid.height)
		{
			active = 5;
		}
		else if (x <= mGrid.rowLabelWidth)
		{
			active = 2;
		}
		else if (y <= mGrid.columnLabelHeight)
		{
			active = 3;
		}
		else
		{
			active = 1;
		}

		return active;
	}

	/**
	 * @return <code>true</code> while a touch sequence started by
	 * <code>touchDown</code> is in progress.
	 */
	private boolean isTouchSequenceValid()
	{
		// Only the down coordinates mark a live sequence. touchDown rejects negative coordinates,
		// so -1 never collides with a real point.
		return ((-1 != mTouchSequenceDownX) && (-1 != mTouchSequenceDownY));
	}

	/**
	 * Stops the processing of any touch events by causing the down and move
	 * states to have no valid state.
	 */
	private void invalidateTouchSequence()
	{
		// After this, touchMove and touchUp ignore events until the next accepted touchDown.
		mTouchSequenceDownY = -1;
		mTouchSequenceDownX = -1;
		mTouchSequenceMoveY = -1;
		mTouchSequenceMoveX = -1;
	}

	/**
	 * @param x The x coordinate to use as the selection extent
	 * @param hoverCount Number of consecutive move events that stayed at the
	 * same point; controls how fast the sheet scrolls.
	 */
	private void dragSelectHorizontally(int x, int hoverCount)
	{
		// Store the current selection extent's horizontal leading edge.
		int horizontalLeadingEdge = mCellSelectionCopy.columnAnchor + mCellSelectionCopy.columnExtension;

		// Store the border of frozen and unfrozen panes.
		int horizontalFreezeBorder = (mGrid.paneInfo.leftVisibleFrozenCol + mGrid.paneInfo.visibleFrozenColCount - 1);

		// Past the right edge the sheet scrolls right and x is clamped to the grid width, so the
		// edge lands on the last shown column.
		if (x > mGrid.width)
		{
			// Scroll to show the selection extent offscreen to the right.
			scroll(3, getDragScrollAmount(hoverCount));
			x = mGrid.width;
		} else if ((x < (mGrid.rowLabelWidth + mGrid.frozen.width))
				&& (horizontalLeadingEdge > horizontalFreezeBorder))
		{
			// Drag select towards the frozen pane while the leading edge is in the unfrozen pane.
			if (scroll(2, getDragScrollAmount(hoverCount)) > 0)
			{
				// Only after a real scroll is x put one pixel into the unfrozen pane, so the edge
				// stays there instead of jumping to a frozen column.
				x = (mGrid.rowLabelWidth + mGrid.frozen.width + 1);
			}
		} else if ((x >= (mGrid.rowLabelWidth + mGrid.frozen.width))
				&& (horizontalLeadingEdge <= horizontalFreezeBorder))
		{
			// Drag select into unfrozen pane: show it from its first column.
			if (((mGrid.unfrozen.leftColumnPixel > 0) || (mDataProvider.getNextVisibleColumn(
					mActiveSheetIndex, horizontalFreezeBorder) != mGrid.paneInfo.leftVisibleUnfrozenCol)))
			{
				// Reached only when the unfrozen pane is scrolled: it is reset to start right
				// after the freeze border, with no pixel offset.
				mGrid.paneInfo.leftVisibleUnfrozenCol = (horizontalFreezeBorder + 1);
				mGrid.unfrozen.leftColumnPixel = 0;

				redraw();
			}
		}

		// Get the global column index corresponding to the x coordinate.
		int newLeadingEdge = getTouchedColumn(x);

		// With a full-height row extension, the drag reselects whole columns from the anchor
		// instead of moving the edge.
		if (mCellSelectionCopy.rowExtension != (SheetToGoFile.MAX_ROW_COUNT - 1))
		{
			if (horizontalLeadingEdge < newLeadingEdge)
			{
				// Selection extent has grown.
				int delta = 0;
				// Only columns with width above 0 are counted, so hidden columns are stepped over.
				// Example: edge on column 3, new edge 6, column 5 hidden gives delta 2.
				int c = horizontalLeadingEdge + 1;

				while (c <= newLeadingEdge)
				{
					// Check if the column to be scrolled is visible.
					if (mDataProvider.getColumnWidth(mActiveSheetIndex, c) > 0)
					{
						delta++;
					}
					c++;
				}

				if (delta > 0)
				{
					moveSelection(3, delta, 2);
				}
			}
			else
			{
				// Selection extent has shrunk.
				int delta = 0;
				// Also reached when the edge didn't move; the loop then runs zero times and
				// nothing moves.
				int c = horizontalLeadingEdge - 1;

				while (c >= newLeadingEdge)
				{
					// Check if the column to be scrolled is visible.
					if (mDataProvider.getColumnWidth(mActiveSheetIndex, c) > 0)
					{
						delta++;
					}
					c--;
				}

				if (delta > 0)
				{
					moveSelection(2, delta, 2);
				}
			}
		}
		else
		{
			selectColumns(mCellSelectionCopy.columnAnchor, newLeadingEdge,
					7);
		}
	}

	/**
	 * @param y The y coordinate to use as the selection extent
	 * @param hoverCount Number of consecutive move events that stayed at the
	 * same point; controls how fast the sheet scrolls.
	 */
	private void dragSelectVertically(int y, int hoverCount)
	{
		// Store the current selection extent's vertical leading edge.
		int verticalLeadingEdge = mCellSelectionCopy.rowAnchor + mCellSelectionCopy.rowExtension;

		// Store the border of frozen and unfrozen panes.
		int verticalFreezeBorder = (mGrid.paneInfo.topVisibleFrozenRow + mGrid.paneInfo.visibleFrozenRowCount - 1);

		if (y > mGrid.height)
		{
			// Scroll to show the selection extent offscreen below.
			scroll(1, getDragScrollAmount(hoverCount));
			y = mGrid.height;
		} else if ((y < (mGrid.columnLabelHeight + mGrid.frozen.height))
				&& (verticalLeadingEdge > verticalFreezeBorder))
		{
			// Drag select towards the frozen pane while the leading edge is in the unfrozen pane.
			if (scroll(0, getDragScrollAmount(hoverCount)) > 0)
			{
				y = (mGrid.columnLabelHeight + mGrid.frozen.height + 1);
			}
		} else if ((y >= (mGrid.columnLabelHeight + mGrid.frozen.height))
				&& (verticalLeadingEdge <= verticalFreezeBorder))
		{
			// Drag select into unfrozen pane: show it from its first row.
			if (((mGrid.unfrozen.topRowPixel > 0) || (mDataProvider.getNextVisibleRow(mActiveSheetIndex,
					verticalFreezeBorder) != mGrid.paneInfo.topVisibleUnfrozenRow)))
			{
				mGrid.paneInfo.topVisibleUnfrozenRow = (verticalFreezeBorder + 1);
				mGrid.unfrozen.topRowPixel = 0;
				redraw();
			}
		}

		// Get the global row index corresponding to the y coordinate.
		int newLeadingEdge = getTouchedRow(y);

		// Mirrors dragSelectHorizontally for rows, with directions 1 (down) and 0 (up).
		if (mCellSelectionCopy.columnExtension != (SheetToGoFile.MAX_COLUMN_COUNT - 1))
		{
			if (verticalLeadingEdge < newLeadingEdge)
			{
				// Selection extent has grown.
				int delta = 0;
				int r = verticalLeadingEdge + 1;

				while (r <= newLeadingEdge)
				{
					// Check if the row to be scrolled is visible.
					if (mDataProvider.getRowHeight(mActiveSheetIndex, r) > 0)
					{
						delta++;
					}
					r++;
				}

				if (delta > 0)
				{
					moveSelection(1, delta, 2);
				}
			}
			else
			{
				// Selection extent has shrunk.
				int delta = 0;
				int r = verticalLeadingEdge - 1;

				while (r >= newLeadingEdge)
				{
					// Check if the row to be scrolled is visible.
					if (mDataProvider.getRowHeight(mActiveSheetIndex, r) > 0)
					{
						delta++;
					}
					r--;
				}

				if (delta > 0)
				{
					moveSelection(0, delta, 2);
				}
			}
		}
		else
		{
			selectRows(mCellSelectionCopy.rowAnchor, newLeadingEdge,
					7);
		}
	}

	/**
	 * Direction codes match the drag code: 3 scrolls right and 2 scrolls left.
	 */
	private void panHorizontally(int start, int end)
	{
		int dx = end - start;

		// The sheet scrolls opposite to the movement of the touch point.
		if (dx < 0)
		{
			scroll(3, Math.abs(dx));
		} else if (dx > 0)
		{
			scroll(2, dx);
		}
	}

	private void panVertically(int start, int end)
	{
		int dy = end - start;

		// The sheet scrolls opposite to the movement of the touch point.
		if (dy < 0)
		{
			scroll(1, Math.abs(dy));
		} else if (dy > 0)
		{
			scroll(0, dy);
		}
	}

	/**
	 * Returns the global index of the column under the given x coordinate
	 * of the grid, as fed to <code>touchDown</code>.
	 */
	private int getTouchedColumn(int touchX)
	{
		// Walks frozen then unfrozen widths from the label edge and takes the first column whose
		// right edge is at or past touchX. The first column of each pane loses its scrolled-off
		// pixels. Example: label 40, frozen 50, unfrozen 60 and 60 with 20 scrolled give edges 90,
		// 130, 190, so touchX 100 maps to the first unfrozen column. Anything unmatched within the
		// grid width returns 0.
		int foundColumn = 0;

		int cf = 0; // Frozen columns
		// Stays MAX_VALUE when the touch falls in the frozen pane, so the unfrozen lookup below
		// cannot match.
		int cu = Integer.MAX_VALUE; // Unfrozen columns

		int traversedAmount = mGrid.rowLabelWidth;

		while (cf < mGrid.frozen.columnWidths.size())
		{
			traversedAmount += mGrid.frozen.columnWidths.elementAt(cf);

			if (0 == cf)
			{
				// Display of frozen pane takes into account scroll pixel.
				traversedAmount -= mGrid.frozen.leftColumnPixel;
			}

			if (traversedAmount >= touchX)
			{
				break;
			}

			cf++;
		}

		if (cf == mGrid.frozen.columnWidths.size())
		{
			cu = 0;
			while (cu < mGrid.unfrozen.columnWidths.size())
			{
				traversedAmount += mGrid.unfrozen.columnWidths.elementAt(cu);

				if (0 == cu)
				{
					// Display of unfrozen pane takes into account scroll pixel.
					traversedAmount -= mGrid.unfrozen.leftColumnPixel;
				}

				if (traversedAmount >= touchX)
				{
					break;
				}

				++cu;
			}
		}

		if (cf < mGrid.frozen.columns.size())
		{
			// Selected column is in the frozen pane.
			foundColumn = mGrid.frozen.columns.elementAt(cf);
		} else if (cu < mGrid.unfrozen.columns.size())
		{
			// Selected column is in the unfrozen pane.
			foundColumn = mGrid.unfrozen.columns.elementAt(cu);
		} else if (touchX > mGrid.width)
		{
			// Return the index of the rightmost column when x is beyond
			// the grid width (i.e. beyond the last cell).
			foundColumn = mGrid.unfrozen.columns.elementAt(mGrid.unfrozen.columns
					.size() - 1);
		}

		return foundColumn;
	}

	/**
	 * Returns the global index of the row under the given y coordinate
	 * of the grid, as fed to <code>touchDown</code>.
	 */
	private int getTouchedRow(int touchY)
	{
		int foundRow = 0;

		int rf = 0; // Frozen rows
		int ru = Integer.MAX_VALUE; // Unfrozen rows

		// Same walk as getTouchedColumn, over row heights and top scroll pixels.
		int traversedAmount = mGrid.columnLabelHeight;

		while (rf < mGrid.frozen.rowHeights.size())
		{
			traversedAmount += mGrid.frozen.rowHeights.elementAt(rf);

			if (0 == rf)
			{
				// Display of frozen pane takes into account scroll pixel.
				traversedAmount -= mGrid.frozen.topRowPixel;
			}

			if (traversedAmount >= touchY)
			{
				break;
			}

			rf++;
		}

		if (rf == mGrid.frozen.rowHeights.size())
		{
			ru = 0;

			while (ru < mGrid.unfrozen.rowHeights.size())
			{
				traversedAmount += mGrid.unfrozen.rowHeights.elementAt(ru);

				if (0 == ru)
				{
					// Display of unfrozen pane takes into account scroll pixel.
					traversedAmount -= mGrid.unfrozen.topRowPixel;
				}

				if (traversedAmount >= touchY)
				{
					break;
				}

				++ru;
			}
		}

		if (rf < mGrid.frozen.rows.size())
		{
			// Selected row is in the frozen pane.
			foundRow = mGrid.frozen.rows.elementAt(rf);
		} else if (ru < mGrid.unfrozen.rows.size())
		{
			// Selected row is in the unfrozen pane.
			foundRow = mGrid.unfrozen.rows.elementAt(ru);
		} else if (touchY > mGrid.height)
		{
			// Return the index of the bottommost row when y is beyond the
			// grid height (i.e. beyond the last cell).
			foundRow = mGrid.unfrozen.rows.elementAt(mGrid.unfrozen.rows
					.size() - 1);
		}

		return foundRow;
	}

	/**
	 * Returns how much the sheet should scroll during a drag selection,
	 * given how many consecutive move events stayed at the same point.
	 */
	private int getDragScrollAmount(int hoverCount)
	{
		// A hover count of -1 or 0 gives 10, 1 to 2 give 20, 3 to 4 give 40, and 5 or more give
		// 60.
		if (hoverCount < 1)
		{
			return 10;
		}
		else if (hoverCount < 3)
		{
			return 20;
		}
		else if (hoverCount < 5)
		{
			return 40;
		}

		return 60;
	}

	private void redrawAtSelection()
	{
		redrawAtSelection(null, 0);
	}

	/** Scrolls the unfrozen pane so the selection is visible, then redraws. */
	private void redrawAtSelection(CellRange selectionDelta, int selectionChangeSource) {
		/** The adjusted location of the active cell, in terms of its row */
		int activeRow;
		// The active row is the far end of the extension: the bottom when the extension is zero or
		// positive, the top when it is negative.
		if (mCellSelectionCopy.rowExtension >= 0)
			activeRow = mCellSelectionCopy.bottom(); // "normal" selection
		else
			activeRow = mCellSelectionCopy.top();

		/** The adjusted location of the active cell, in terms of its column */
		int activeColumn;
		if (mCellSelectionCopy.columnExtension >= 0)
			activeColumn = mCellSelectionCopy.right(); // "normal" selection
		else
			activeColumn = mCellSelectionCopy.left();

		boolean needScrollUp = false, needScrollDown = false;
		boolean needScrollLeft = false, needScrollRight = false;
		int numPixelsNeeded = 0, height = 0, width = 0;
		int numRowsNeeded = 0, numColsNeeded = 0;
		int windowRowAnchor = 0, windowColAnchor = 0; // leading corner coordinates
		int scrollAmtRow = 0, scrollAmtCol = 0; // pixel offsets into the leading row and column
		int vertScrollAmount = 0, horizScrollAmount = 0;
		// Records that source 0 was turned into source 2 above.
		boolean convertedFromDataDriven = false;

		// For source 6 or an empty grid, the onscreen cells are rebuilt.
		if (selectionChangeSource == DataProvider.SELECTION_SOURCE_MODEL_DRIVEN || mGrid.unfrozen.rows.isEmpty()
				|| mGrid.unfrozen.columns.isEmpty()) {
			resetOnscreenCells();
			selectionDelta = null; // this disables the optimized scrolling.
		}

		// With snapping off, source 0 is handled as source 2. The flag keeps the full-height and
		// full-width exemptions below that apply to source 0.
		if (!mDefaultToGridSnap && (selectionChangeSource == DataProvider.SELECTION_SOURCE_DATA_DRIVEN)) {
			selectionChangeSource = DataProvider.SELECTION_SOURCE_PAGE_DRIVEN;
			convertedFromDataDriven = true;
		}

		/** The adjusted location of the active cell */
		int startRow = 0, endRow = 0, startColumn = 0, endColumn = 0;
		// Only a single-cell selection outside source 2 tracks the whole merged extent. Any other
		// selection tracks just the active cell.
		if (mCellSelectionCopy.rowExtension != 0 || mCellSelectionCopy.columnExtension != 0
				|| selectionChangeSource == DataProvider.SELECTION_SOURCE_PAGE_DRIVEN) {
			startRow = endRow = activeRow;
			startColumn = endColumn = activeColumn;
		} else {
			// For a single-cell selection, use the full (possibly merged) cell.
			startRow = mCellSelectionMergedAnchor.top();
			endRow = mCellSelectionMergedAnchor.bottom();
			startColumn = mCellSelectionMergedAnchor.left();
			endColumn = mCellSelectionMergedAnchor.right();
		}

		/** The top visible unfrozen row */
		int minRowToShow = mGrid.unfrozen.rows.isEmpty() ? SheetToGoFile.MAX_ROW_COUNT : mGrid.unfrozen.rows
				.firstElement();

		/** The bottom visible unfrozen row */
		int maxRowToShow = mGrid.unfrozen.rows.isEmpty() ? SheetToGoFile.MAX_ROW_COUNT : mGrid.unfrozen.rows
				.lastElement();

		/** The leftmost visible unfrozen column */
		int minColumnToShow = mGrid.unfrozen.columns.isEmpty() ? SheetToGoFile.MAX_COLUMN_COUNT : mGrid.unfrozen.columns
				.firstElement();

		/** The rightmost visible unfrozen column */
		int maxColumnToShow = mGrid.unfrozen.columns.isEmpty() ? SheetToGoFile.MAX_COLUMN_COUNT : mGrid.unfrozen.columns
				.lastElement();

		windowRowAnchor = minRowToShow;
		windowColAnchor = minColumnToShow;

		// Decide whether the rows need to scroll.
		if (selectionChangeSource == DataProvider.SELECTION_SOURCE_COLUMN_DRIVEN) {
			// no vertical scrolling for this source
		} else if (convertedFromDataDriven && mCellSelectionCopy.height() == SheetToGoFile.MAX_ROW_COUNT) {
			// a selection of full height needs no adjustment
		} else if (selectionChangeSource == DataProvider.SELECTION_SOURCE_DATA_DRIVEN && mCellSelectionCopy.height() == SheetToGoFile.MAX_ROW_COUNT) {
			// a selection of full height needs no adjustment
		} else {
			// An active row outside the visible range decides the direction first. Only after that
			// can a merged extent that touches an edge cause a scroll. The last listed row may be
			// only partly shown, so reaching it scrolls down.
			if (activeRow >= maxRowToShow)
				needScrollDown = true;
			else if (activeRow < minRowToShow)
				needScrollUp = true;
			else if (startRow <= minRowToShow)
				needScrollUp = true;
			else if (endRow >= maxRowToShow)
				needScrollDown = true;
		}

		if (selectionChangeSource == DataProvider.SELECTION_SOURCE_ROW_DRIVEN) {
			// no horizontal scrolling for this source
		} else if (convertedFromDataDriven && mCellSelectionCopy.width() == SheetToGoFile.MAX_COLUMN_COUNT) {
			// a selection of full width needs no adjustment
		} else if (selectionChangeSource == DataProvider.SELECTION_SOURCE_DATA_DRIVEN && mCellSelectionCopy.width() == SheetToGoFile.MAX_COLUMN_COUNT) {
			// a selection of full width needs no adjustment
		} else {
			// Column scrolling...
			if (activeColumn >= maxColumnToShow)
				needScrollRight = true;
			else if (activeColumn < minColumnToShow)
				needScrollLeft = true;
			else if (startColumn <= minColumnToShow)
				needScrollLeft = true;
			else if (endColumn >= maxColumnToShow)
				needScrollRight = true;
		}

		// Row scrolling.
		int heightAvailable = mGrid.unfrozen.height;
		// Walk up from the active row through visible rows only, taking rows while they fit.
		// numRowsNeeded also counts hidden rows that were skipped, so the anchor at the end comes
		// out as a row index. For example, if active row 10 fits and 8 and 9 are hidden before row
		// 7 fits, the count is 1 + 3 = 4, and the anchor is 10 - 4 + 1 = 7.
		if (needScrollDown) {
			int prevRow = activeRow + 1;
			for (int row = activeRow; row >= startRow; row = mDataProvider.getPreviousVisibleRow(
					mActiveSheetIndex, row - 1)) {
				height = getRowPixelHeight(row);
				// Then this is the first portion of a cell we'll see.
				if (numPixelsNeeded + height > heightAvailable)
					break;
				numPixelsNeeded += height; // add a new row in
				numRowsNeeded += prevRow - row; // and count any skipped rows.
				prevRow = row;
			}
			// Try to put the whole selection on the screen if it fits.
			if (numRowsNeeded == activeRow - startRow + 1) {
				// Take out the "hot zone" for active cell.
				for (int row = activeRow + 1; row <= endRow; row = mDataProvider.getNextVisibleRow(
						mActiveSheetIndex, row + 1)) {
					// Rows below the active row that are still inside the merged range are
					// reserved from the space. The search for context rows above stops once that
					// space is used up.
					heightAvailable -= getRowPixelHeight(row);
					if (heightAvailable < numPixelsNeeded)
						break;
				}
				// If we can fit different stuff outside that zone, add it.
				if (heightAvailable > numPixelsNeeded) {
					prevRow = startRow;
					for (int row = startRow - 1; row >= minRowToShow; row = mDataProvider.getPreviousVisibleRow(
							mActiveSheetIndex, row - 1)) {
						height = getRowPixelHeight(row);
						if (numPixelsNeeded + height > heightAvailable)
							break;
						numPixelsNeeded += height; // add a new row in
						numRowsNeeded += prevRow - row; // and count any
														// skipped rows.
						prevRow = row;
					}
				}

			}

			// For source 2, allow one more, partially shown row at the top.
			if (selectionChangeSource == DataProvider.SELECTION_SOURCE_PAGE_DRIVEN) {
				// The extra row is only partly visible. height still holds the last row measured,
				// usually the one that broke the loop. For example, with 100 px available, 80 px
				// used and a 30 px row, the offset is 10, so 20 px of that row show at the top.
				if (numPixelsNeeded < heightAvailable) {
					numRowsNeeded++;
					// This makes sure that we see partials at the top, not the bottom.
					scrollAmtRow = height - (heightAvailable - numPixelsNeeded);
				}
			} else {
				if (numRowsNeeded == 0)
					numRowsNeeded = 1; // always leave room to see start of 1st
				// cell (which is the active one).
				// If the active row stays the top row, keep its current pixel offset.
				if (minRowToShow == activeRow && selectionChangeSource == DataProvider.SELECTION_SOURCE_KEY_DRIVEN
						&& mCellSelectionCopy.rowExtension == 0)
					scrollAmtRow = mGrid.unfrozen.topRowPixel;
			}

			// The anchor never moves above the first row after the frozen rows.
			windowRowAnchor = Math.max(activeRow - numRowsNeeded + 1, mGrid.paneInfo.topVisibleFrozenRow
					+ mGrid.paneInfo.visibleFrozenRowCount);
		} else if (needScrollUp) {
			// Unlike scrolling down, this steps one row index at a time toward the start row,
			// keeping the highest anchor whose rows still fit.
			windowRowAnchor = activeRow;
			for (int row = activeRow; row >= startRow; row--) {
				height = getRowPixelHeight(row);
				if (numPixelsNeeded + height > heightAvailable)
					break;
				windowRowAnchor = row;
				numPixelsNeeded += height;
			}

			// Keep the anchor below the frozen rows.
			windowRowAnchor = Math.max(windowRowAnchor,
					mGrid.paneInfo.topVisibleFrozenRow + mGrid.paneInfo.visibleFrozenRowCount);

			if ((selectionChangeSource == DataProvider.SELECTION_SOURCE_KEY_DRIVEN)
					&& (mCellSelectionCopy.columnExtension == 0)) {
				// Offset into the first row if it's taller than the pane.
				height = getRowPixelHeight(windowRowAnchor);
				if (height > heightAvailable) {
					// Shows the bottom of a row taller than the pane. A 150 px row in a 100 px
					// pane gives an offset of 50.
					scrollAmtRow = height - heightAvailable;
				}
			}
		}

		// Column scrolling.
		numPixelsNeeded = 0;
		// numPixelsNeeded was reset just above. width is left from this pass for the source 2
		// offset.
		int widthAvailable = mGrid.unfrozen.width;
		if (needScrollRight) {
			int prevCol = activeColumn + 1;
			for (int col = activeColumn; col >= startColumn; col = mDataProvider.getPreviousVisibleColumn(
					mActiveSheetIndex, col - 1)) {
				width = getColumnPixelWidth(col);

				// Then this is the first portion of a col we'll see.
				if (numPixelsNeeded + width > widthAvailable)
					break;
				numPixelsNeeded += width; // add a new col in
				numColsNeeded += prevCol - col; // and count any skipped cols
				prevCol = col;
			}
			// Try to put the whole selection on the screen if it fits.
			if (numColsNeeded == activeColumn - startColumn + 1) {
				// Take out the "hot zone" for active cell.
				for (int col = activeColumn + 1; col <= endColumn; col = mDataProvider.getNextVisibleColumn(
						mActiveSheetIndex, col + 1)) {
					widthAvailable -= getColumnPixelWidth(col);
					if (widthAvailable < numPixelsNeeded)
						break;
				}
				// If we can fit different stuff outside that zone, add it.
				if (widthAvailable > numPixelsNeeded) {
					prevCol = startColumn;
					for (int col = startColumn - 1; col >= minColumnToShow; col = mDataProvider
							.getPreviousVisibleColumn(mActiveSheetIndex, col - 1)) {
						width = getColumnPixelWidth(col);
						if (numPixelsNeeded + width > widthAvailable)
							break;
						numPixelsNeeded += width; // add a new col in
						numColsNeeded += prevCol - col; // and count any
														// skipped cols.
						prevCol = col;
					}
				}
			}

			// For source 2, allow one more, partially shown column at the left.
			if (selectionChangeSource == DataProvider.SELECTION_SOURCE_PAGE_DRIVEN) {
				if (numPixelsNeeded < widthAvailable) {
					numColsNeeded++;
					scrollAmtCol = width - (widthAvailable - numPixelsNeeded);
				}
			} else {
				if (numColsNeeded == 0)
					numColsNeeded = 1;
				// If the active column stays the left column, keep its current pixel offset.
				if (minColumnToShow == activeColumn
						&& selectionChangeSource == DataProvider.SELECTION_SOURCE_KEY_DRIVEN
						&& mCellSelectionCopy.columnExtension == 0)
					scrollAmtCol = mGrid.unfrozen.leftColumnPixel;
			}

			windowColAnchor = Math.max(activeColumn - numColsNeeded + 1, mGrid.paneInfo.leftVisibleFrozenCol
					+ mGrid.paneInfo.visibleFrozenColCount);
		} else if (needScrollLeft) {
			windowColAnchor = activeColumn;
			for (int col = activeColumn; col >= startColumn; col--) {
				width = getColumnPixelWidth(col);
				if (numPixelsNeeded + width > widthAvailable)
					break;
				windowColAnchor = col;
				numPixelsNeeded += width;
			}

			// Keep the anchor right of the frozen columns.
			windowColAnchor = Math.max(windowColAnchor, mGrid.paneInfo.leftVisibleFrozenCol
					+ mGrid.paneInfo.visibleFrozenColCount);

			if ((selectionChangeSource == DataProvider.SELECTION_SOURCE_KEY_DRIVEN)
					&& (mCellSelectionCopy.columnExtension == 0)) {
				// Offset into the first column if it's wider than the pane.
				width = getColumnPixelWidth(windowColAnchor);
				if (width > widthAvailable) {
					scrollAmtCol = width - widthAvailable;
				}
			}
		}

		if (selectionChangeSource == DataProvider.SELECTION_SOURCE_PAGE_DRIVEN) {
			// without vertical scrolling, keep the current row pixel offset
			if (!needScrollUp && !needScrollDown)
				scrollAmtRow = mGrid.unfrozen.topRowPixel;
		}

		if (selectionChangeSource == DataProvider.SELECTION_SOURCE_PAGE_DRIVEN) {
			// without horizontal scrolling, keep the current column pixel offset
			if (!needScrollRight && !needScrollLeft)
				scrollAmtCol = mGrid.unfrozen.leftColumnPixel;
		}

		// This must run before the pane state below is overwritten, because both helpers measure
		// from the current first unfrozen row and pixel offsets. It only runs when the grid was
		// not empty, so firstElement() in the helpers has an element to return.
		if (selectionDelta != null) {
			vertScrollAmount = calcVertScrollAmount(windowRowAnchor, scrollAmtRow, mGrid.unfrozen.height);
			horizScrollAmount = calcHorizScrollAmount(windowColAnchor, scrollAmtCol, mGrid.unfrozen.width);
		}

		// Setup to draw the actual data.
		mGrid.paneInfo.topVisibleUnfrozenRow = windowRowAnchor;
		mGrid.unfrozen.topRowPixel = scrollAmtRow;
		mGrid.paneInfo.leftVisibleUnfrozenCol = windowColAnchor;
		mGrid.unfrozen.leftColumnPixel = scrollAmtCol;

		// Integer.MAX_VALUE from either helper means the move is at least a whole pane, so the
		// full redraw is used instead.
		if ((selectionDelta != null) && (vertScrollAmount != Integer.MAX_VALUE)
				&& (horizScrollAmount != Integer.MAX_VALUE)) {
			redrawWithBlit(horizScrollAmount, vertScrollAmount, selectionDelta);
		} else {
			redraw();
		}
	}

	/**
	 * Returns the signed pixel distance the content moves, positive when the anchor moves down.
	 * For example, with top row 5 at offset 10, rows 5 and 6 each 20 px high, and a new anchor of
	 * 7 at offset 0, it returns -10 + 20 + 20 = 30.
	 */
	private int calcVertScrollAmount(int windowRowAnchor, int yOffset, int scrollRegionHeight) {
		int scrollAmt;
		// Get the scroll pixel distance
		int topRow = mGrid.unfrozen.rows.firstElement();
		if (windowRowAnchor > topRow) {
			// Moving down.
			scrollAmt = -mGrid.unfrozen.topRowPixel;
			for (int row = topRow; row < windowRowAnchor; row = mDataProvider.getNextVisibleRow(mActiveSheetIndex,
					row + 1)) {
				scrollAmt += getRowPixelHeight(row);
				// Stops early because any total this large is replaced by Integer.MAX_VALUE below.
				if (scrollAmt >= scrollRegionHeight) {
					break;
				}
			}
			scrollAmt += yOffset;
		} else if (windowRowAnchor < topRow) {
			// Moving up.
			scrollAmt = -mGrid.unfrozen.topRowPixel;
			for (int row = topRow - 1; row >= windowRowAnchor; row = mDataProvider.getPreviousVisibleRow(
					mActiveSheetIndex, row - 1)) {
				scrollAmt -= getRowPixelHeight(row);
				if (scrollAmt <= -scrollRegionHeight) {
					break;
				}
			}
			scrollAmt += yOffset;
		} else {
			// Same anchor row: only the pixel offset changes.
			scrollAmt = yOffset - mGrid.unfrozen.topRowPixel;
		}
		if (Math.abs(scrollAmt) >= scrollRegionHeight) {
			// No point in mucking about with unreasonable scroll values.
			scrollAmt = Integer.MAX_VALUE;
		}
		return scrollAmt;
	}

	/**
	 * Mirror of calcVertScrollAmount for columns. The result is positive when the anchor moves
	 * right.
	 */
	private int calcHorizScrollAmount(int windowColAnchor, int xOffset, int scrollRegionWidth) {
		int scrollAmt;
		// Get the scroll pixel distance
		int leftColumn = mGrid.unfrozen.columns.firstElement();
		if (windowColAnchor > leftColumn) {
			// Moving right.
			scrollAmt = -mGrid.unfrozen.leftColumnPixel;
			for (int col = leftColumn; col < windowColAnchor; col = mDataProvider.getNextVisibleColumn(
					mActiveSheetIndex, col + 1)) {
				scrollAmt += getColumnPixelWidth(col);
				if (scrollAmt >= scrollRegionWidth) {
					break;
				}
			}
			scrollAmt += xOffset;
		} else if (windowColAnchor < leftColumn) {
			// Moving left.
			scrollAmt = -mGrid.unfrozen.leftColumnPixel;
			for (int col = leftColumn - 1; col >= windowColAnchor; col = mDataProvider.getPreviousVisibleColumn(
					mActiveSheetIndex, col - 1)) {
				scrollAmt -= getColumnPixelWidth(col);
				if (scrollAmt <= -scrollRegionWidth) {
					break;
				}
			}
			scrollAmt += xOffset;
		} else {
			// Same anchor column: only the pixel offset changes.
			scrollAmt = xOffset - mGrid.unfrozen.leftColumnPixel;
		}
		if (Math.abs(scrollAmt) >= scrollRegionWidth) {
			// No point in mucking about with unreasonable scroll values.
			scrollAmt = Integer.MAX_VALUE;
		}
		return scrollAmt;
	}

	/**
	 * Reads the anchor cell rather than the active far-end cell. The shared buffer is reused, so
	 * the result is a new String copy of it.
	 */
	String getActiveCellContents() {
		mDataProvider.getCell(mActiveSheetIndex, mCellSelectionCopy.rowAnchor, mCellSelectionCopy.columnAnchor, false,
				mLocalCell);
		CellDisplay.getGridString(mDataProvider, mLocalCell, mLocalText, -1, null, false, null);
		return mLocalText.toString();
	}

	String getActiveCellFormula() {
		mDataProvider.getCell(mActiveSheetIndex, mCellSelectionCopy.rowAnchor, mCellSelectionCopy.columnAnchor, false,
				mLocalCell);
		// Cells with formulaIndex -1 have no formula and yield an empty string.
		if (mLocalCell.formulaIndex == -1) {
			mLocalText.setLength(0);
		} else {
			CellRef baseCoord = new CellRef();
			baseCoord.sheet = mLocalCell.sheet;
			baseCoord.row = mLocalCell.row;
			baseCoord.col = mLocalCell.column;
			FormulaDisplay.getFormulaString(mDataProvider, mDataProvider.getFormula(mLocalCell.formulaIndex), baseCoord,
					mLocalText);
		}
		return mLocalText.toString();
	}

	/**
	 * Does the active sheet have frozen panes?
	 */
	boolean doesActiveSheetHaveFrozenPanes() {
		return mGrid.paneInfo.isFrozen;
	}

	/**
	 * Freeze the panes at the active cell.
	 */
	void freezePanes() {
		// With nothing on screen there is no corner to freeze at. The firstElement() calls below
		// also need non-empty lists.
		if (mGrid.unfrozen.rows.isEmpty() || mGrid.unfrozen.columns.isEmpty())
			return;

		// Any existing freeze is cleared before the visible corner is read, so the new pane is
		// measured from unfrozen layout.
		if (doesActiveSheetHaveFrozenPanes())
			unfreezePanesWithoutRedraw();

		/** The frozen area starts at the top-left visible unfrozen cell */
		int topVisFrozenRow = mGrid.paneInfo.topVisibleUnfrozenRow;
		int leftVisFrozenCol = mGrid.paneInfo.leftVisibleUnfrozenCol;
		int numRowsToFreeze, numColsToFreeze;

		// Set the pane to be the "midpoint" by default, but pick the active cell if it's a good
		// choice.
		if (mCellSelectionCopy.rowAnchor < mGrid.unfrozen.rows.firstElement()
				|| mCellSelectionCopy.columnAnchor < mGrid.unfrozen.columns.firstElement()
				|| mCellSelectionCopy.rowAnchor > mGrid.unfrozen.rows.lastElement()
				|| mCellSelectionCopy.columnAnchor > mGrid.unfrozen.columns.lastElement()
				// Hack away the case where it seems the selection moves with the "top left" unfrozen cell
				|| (mCellSelectionCopy.rowAnchor == mGrid.unfrozen.rows.firstElement() && mCellSelectionCopy.columnAnchor == mGrid.unfrozen.columns
						.firstElement())) {
			// Falls back to half of the listed rows and columns, for example 10 of 20. This
			// happens when the anchor is off screen, or when it sits on the top-left cell, where
			// it would freeze nothing.
			numRowsToFreeze = mGrid.unfrozen.rows.size() / 2;
			numColsToFreeze = mGrid.unfrozen.columns.size() / 2;
		} else {
			// Freezes everything from the visible corner up to the anchor. A top row of 3 and an
			// anchor row of 8 freeze 5 rows.
			numRowsToFreeze = mCellSelectionCopy.rowAnchor - topVisFrozenRow;
			numColsToFreeze = mCellSelectionCopy.columnAnchor - leftVisFrozenCol;
		}

		mDataProvider.setFrozenPane(mActiveSheetIndex, topVisFrozenRow, numRowsToFreeze, leftVisFrozenCol,
				numColsToFreeze);
		resetOnscreenCells();
		redrawAtSelection();
	}

	/**
	 * Unfreeze the panes on the active sheet.
	 */
	void unfreezePanes() {
		if (doesActiveSheetHaveFrozenPanes()) {
			unfreezePanesWithoutRedraw();
			redrawAtSelection();
		}
	}

	/*
	 * Unfreeze the panes on the active sheet without redrawing.
	 */
	private void unfreezePanesWithoutRedraw() {
		// Passing -1 as the start and 0 as the count clears the frozen pane.
		mDataProvider.setFrozenPane(mActiveSheetIndex, -1, 0, -1, 0);
		resetOnscreenCells();
	}

	/**
	 * Set the zoom level for this sheet.
	 */
	void setZoom(int level) {
		mZoomLevel = level;
		// Zoom 100 at 1.0 pixels per point gives 100 / 20000 * 1.0 = 0.005. Until setZoom is
		// called the field keeps its initial value.
		mTwipScaleFactor = ((float) mZoomLevel / (float) 20000) * mPixelsPerPoint;
		resetOnscreenCells();
		redrawAtSelection();
	}

	/**
	 * Get the zoom level for this sheet.
	 */
	int getZoom() {
		return mZoomLevel;
	}

	/**
	 * Select all the rows in the current selection.
	 */
	void selectRows() {
		// Source 4 is the source for which redrawAtSelection skips horizontal scrolling, so a
		// full-width row selection does not jump sideways.
		selectRows(4);
	}

	/*
	 * Select all the rows in the current selection.
	 */
	private void selectRows(int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = mCellSelectionCopy.top();
		// The extension is height - 1, so the rows run from top to top + height - 1. It is never
		// negative.
		selection.rowExtension = mCellSelectionCopy.height() - 1;
		selection.columnAnchor = 0;
		selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;

		// The selection is set only if worksheet action 2 is allowed or the range holds no locked
		// cell. Otherwise the request is dropped without notice.
		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/*
	 * Select all the rows in the given range.
	 */
	private void selectRows(int row1, int row2, int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = row1;
		// If row2 is less than row1, the extension is negative and the selection runs upward from
		// row1.
		selection.rowExtension = row2 - row1;
		selection.columnAnchor = 0;
		selection.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;

		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/**
	 * Select all the columns in the current selection.
	 */
	void selectColumns() {
		// Source 5 is the source for which redrawAtSelection skips vertical scrolling.
		selectColumns(5);
	}

	/*
	 * Select all the columns in the current selection.
	 */
	private void selectColumns(int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = 0;
		selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
		selection.columnAnchor = mCellSelectionCopy.left();
		selection.columnExtension = mCellSelectionCopy.width() - 1;

		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

	/*
	 * Select all the columns in the given range.
	 */
	private void selectColumns(int column1, int column2, int selectionSource) {
		CellRange selection = new CellRange();

		selection.rowAnchor = 0;
		selection.rowExtension = SheetToGoFile.MAX_ROW_COUNT - 1;
		selection.columnAnchor = column1;
		// If column2 is less than column1, the extension is negative and the selection runs left
		// from column1.
		selection.columnExtension = column2 - column1;

		if (mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_LOCKED_CELLS)
				|| !mDataProvider.doesRangeContainLockedCell(mActiveSheetIndex, selection.rowAnchor,
						selection.rowExtension, selection.columnAnchor, selection.columnExtension)) {
			mDataProvider.setSelection(mActiveSheetIndex, selection, selectionSource);
		}
	}

    /*
     * Called as part of a column width adjustment move.  This method works
     * similarly to enterRowHeightAdjustmentMode(), but for columns.
     *
     * @param phantomLineWidth  The width in pixels of the phantom line
     *                          to be drawn during repositioning.
     *
     * @return true if it is acceptable to enter column width adjustment
     *         mode; this means that the selected column is not a frozen
     *         column to the left of the visible frozen columns.
     */
    boolean enterColumnWidthAdjustmentMode(int phantomLineWidth) {
        Grid.Pane pane;
        if (mCellSelectionCopy.columnAnchor <
                mGrid.paneInfo.leftVisibleFrozenCol +
                mGrid.paneInfo.visibleFrozenColCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        // Refused when the anchor lies in frozen columns scrolled off to the left of the ones
        // shown, which have no position on screen.
        if (!
            (mGrid.paneInfo.visibleFrozenColCount > 0 &&
             mCellSelectionCopy.columnAnchor < mGrid.paneInfo.leftVisibleFrozenCol)) {

            // When the selection is already a single cell, cancelSelection() changes nothing, so
            // the selection is redrawn here directly.
            if (!cancelSelection()) {
                redrawAtSelection(mCellSelectionCopy, 0);
            }

            // Starts one pixel before the first listed column's left edge, allowing for the part
            // of that column scrolled out of view. Adding the widths of every listed column up to
            // and including the anchor then leaves the position on the anchor column's last pixel.
            // Example: topLeftX 40, leftColumnPixel 10 and two 64-pixel columns with the anchor
            // second give 40 - 10 - 1 + 128 = 157.
            mPhantomLineActivePos = pane.topLeftX - pane.leftColumnPixel - 1;
            int i;
            for (i = 0;
                i < pane.columns.size() &&
                pane.columns.elementAt(i) <= mCellSelectionCopy.columnAnchor;
                i++) {
                mPhantomLineActivePos += pane.columnWidths.elementAt(i);
            }

            mPhantomLineHeight = mGrid.height;
            mPhantomLineWidth = phantomLineWidth;

            // An odd width lets the line sit centred on the active position, covering pos -
            // width/2 through pos + width/2. A requested width of 4 becomes 5, two pixels on each
            // side.
            if (mPhantomLineWidth % 2 == 0)
                mPhantomLineWidth++;

            // No listed column lies at or before the anchor, so there is no width to measure back
            // from. Base and minimum both equal the start, and the line cannot be dragged left of
            // it.
            if (i == 0) {
                mPhantomLineBasePos = mPhantomLineActivePos;
                mPhantomLineMinPos = mPhantomLineActivePos;
            }
            else {
                // The limit is 60 twips unless premium features are enabled, when it is zero.
                // Taking the min with the active position means a column already narrower than the
                // limit is not forced wider by the clamp in adjustActiveColumnWidth().
                int minTwipHeight = mArePremiumFeaturesEnabled ? 0 : 60;
                // For a zero-width anchor column the base is the line's own start, so the measured
                // width starts at zero instead of taking the width at index i - 1.
                if (mDataProvider.getColumnWidth(mActiveSheetIndex, mCellSelectionCopy.columnAnchor) == 0) {
                    mPhantomLineBasePos = mPhantomLineActivePos;
                }
                else {
                    // Base is the pixel just before the anchor column, so active minus base is the
                    // current width and exitColumnWidthAdjustmentMode() returns that width
                    // unchanged if the line is not moved.
                    mPhantomLineBasePos = mPhantomLineActivePos - pane.columnWidths.elementAt(i - 1);
                }
                mPhantomLineMinPos = Math.min(mPhantomLineActivePos,
                                              mPhantomLineBasePos + twipsToDevice(minTwipHeight));
            }

            // If the line already overhangs the unfrozen pane's right edge, it is scrolled into
            // view by the overhang before dragging starts.
            int phantomRightEdge = mPhantomLineActivePos + (mPhantomLineWidth / 2 + 1);
            if (phantomRightEdge >= mGrid.unfrozen.topLeftX + mGrid.unfrozen.width) {
                scrollForPhantomLine(3, phantomRightEdge - (mGrid.unfrozen.topLeftX + mGrid.unfrozen.width));
            }

            return true;
        }

        return false;
    }

    /*
     * Called as part of a column width adjustment move.  The grid pixel
     * <code>pixelDelta</code> is added to the phantom line's active position,
     * which is kept between its minimum and maximum positions.  If
     * <code>allowScroll</code> is true and the phantom line has reached an
     * edge of the unfrozen pane, scrolling is performed.
     *
     * @param pixelDelta   Delta in pixels that the touch has moved since the last adjustment.
     * @param allowScroll  Specifies whether movement onto the pane edges
     *                     should trigger scrolling.
     */
    void adjustActiveColumnWidth(int pixelDelta, boolean allowScroll) {
        final int MAX_COLUMN_WIDTH = 26850; // twips
        // The bound is measured from the base, so it caps the resulting width at 26850 twips
        // wherever the drag began.
        int phantomLineMaxPos = mPhantomLineBasePos + columnTwipsToPixels(MAX_COLUMN_WIDTH);

        mPhantomLineActivePos += pixelDelta;

        // Clamped before the scroll check, so any overhang is computed from the clamped position.
        if (mPhantomLineActivePos < mPhantomLineMinPos)
            mPhantomLineActivePos = mPhantomLineMinPos;
        else if (mPhantomLineActivePos > phantomLineMaxPos)
            mPhantomLineActivePos = phantomLineMaxPos;

        if (allowScroll) {
            int phantomLeftEdge = mPhantomLineActivePos - mPhantomLineWidth / 2;
            int phantomRightEdge = mPhantomLineActivePos + (mPhantomLineWidth / 2 + 1);
            if (phantomLeftEdge <= mGrid.unfrozen.topLeftX) {
                scrollForPhantomLine(2, mGrid.unfrozen.topLeftX - phantomLeftEdge);
            }
            else if (phantomRightEdge >= mGrid.unfrozen.topLeftX + mGrid.unfrozen.width) {
                scrollForPhantomLine(3, phantomRightEdge - (mGrid.unfrozen.topLeftX + mGrid.unfrozen.width));
            }
        }
    }

    /*
     * Called after a touch column width adjustment move has finished.  If
     * <code>newWidthToBeCommitted</code> is false and the phantom line's base
     * position lies above the unfrozen pane, the view is redrawn.
     *
     * @param newWidthToBeCommitted  Indicates whether the selected column is
     *                               to keep its new width.
     *
     * @return the distance in twips between the phantom line's base and
     *         active positions.
     */
    int exitColumnWidthAdjustmentMode(boolean newWidthToBeCommitted) {
        if (!newWidthToBeCommitted && (mPhantomLineBasePos + 1 < mGrid.unfrozen.topLeftY)) {
            redrawAtSelection();
        }

        return columnPixelsToTwips(mPhantomLineActivePos - mPhantomLineBasePos);
    }

    /*
     * Handles scrolling during a touch phantom line repositioning move.
     * The scrolling takes place after the phantom line has already been
     * repositioned in <code>adjustActiveRowHeight()</code> or
     * <code>adjustActiveColumnWidth()</code>, which means that the phantom line
     * might have gone off the extremity of the unfrozen pane.  The phantom
     * line's positions are shifted by the amount actually scrolled.
     *
     * @param direction      The direction to scroll in.
     * @param phantomLineGap The width in pixels of the portion of the phantom
     *                       line that is outside the bounds of the unfrozen pane.
     */
    private void scrollForPhantomLine(int direction, int phantomLineGap) {
        // Asks scroll() for the overhang plus a quarter of the grid height, then shifts every
        // stored position by the amount actually scrolled, so the line stays over the same grid
        // content. The maximum position is recomputed from the base on each adjustment and needs
        // no shift. Example: an overhang of 5 on a 400-pixel grid asks for 105.
        int scroll = scroll(direction, phantomLineGap + mGrid.height / 4);
        // Directions as the callers use them: 0 top edge, 1 bottom, 2 left, 3 right. Scrolling
        // toward the top or left moves content down or right, so positions grow; the other two
        // shrink them.
        switch (direction) {
        case 0:
            mPhantomLineActivePos += scroll;
            mPhantomLineBasePos += scroll;
            mPhantomLineMinPos += scroll;
            break;

        case 1:
            mPhantomLineActivePos -= scroll;
            mPhantomLineBasePos -= scroll;
            mPhantomLineMinPos -= scroll;
            break;

        case 2:
            mPhantomLineActivePos += scroll;
            mPhantomLineBasePos += scroll;
            mPhantomLineMinPos += scroll;
            break;

        case 3:
            mPhantomLineActivePos -= scroll;
            mPhantomLineBasePos -= scroll;
            mPhantomLineMinPos -= scroll;
            break;
        }
    }

    /*
     * Returns the position and dimensions of the phantom line to be
     * drawn during a touch phantom line repositioning move.
     *
     * @return The dimensions and location of the phantom line.
     */
    Rect getPhantomLineLocation() {
        Rect location;
        // The enter methods make a column line as long as the grid height and a row line as wide
        // as the grid, which is how orientation is told apart here. The vertical case is tested
        // first. If the grid size changed since the mode was entered, neither matches and null is
        // returned.
        if (mPhantomLineHeight == mGrid.height) {
            location = new Rect
                (mPhantomLineActivePos - mPhantomLineWidth / 2,
                 0,
                 mPhantomLineWidth,
                 mGrid.height);
        }
        else if (mPhantomLineWidth == mGrid.width) {
            location = new Rect
                (0,
                 mPhantomLineActivePos - mPhantomLineHeight / 2,
                 mGrid.width,
                 mPhantomLineHeight);
        }
        else {
            location = null;
        }

        return location;
    }

    /*
     * Returns, for each column in the selection, the width in twips that
     * fits the widest cell data found around the unfrozen pane's first row.
     * Columns of zero width keep their width.
     *
     * @return an array of column widths.
     */
    int[] getFitColumnWidths() {
        // Indexed by column minus the leftmost column; entries for columns skipped by
        // getNextVisibleColumn() stay 0.
        int[] fitWidths = new int[mCellSelectionCopy.width()];
        int leftmostColumn = mCellSelectionCopy.left();
        int rightmostColumn = mCellSelectionCopy.right();
        int topmostRow = 0;
        int bottommostRow = mDataProvider.getRowCount(mActiveSheetIndex);

        // The maximum number of non-empty cells to be considered in a column.
        final int MAX_CELL_IN_UNFROZEN_PANE = 300;
        
        // The cell row number in the unfrozen pane that is used as a baseline
        // from which to start examining in both directions.
        int anchorRow;

        // With no unfrozen rows laid out, sampling starts from row 0.
        if (mGrid.unfrozen.rows.isEmpty()) {
            anchorRow = 0;
        }
        else {
            anchorRow = mGrid.unfrozen.rows.firstElement();
        }

        // At least half of the cells may come from above anchorRow, more if
        // there are not enough rows below it.
        int maxCellCountAbovePivotCell = Math.max(MAX_CELL_IN_UNFROZEN_PANE / 2,
                                                  MAX_CELL_IN_UNFROZEN_PANE -
                                                  (bottommostRow - anchorRow));

        int maxCellCount = MAX_CELL_IN_UNFROZEN_PANE;

        for (int i = leftmostColumn; i <= rightmostColumn;
             i = mDataProvider.getNextVisibleColumn(mActiveSheetIndex, i + 1)) {
            fitWidths[i - leftmostColumn] =
                mDataProvider.getColumnWidth(mActiveSheetIndex, i);
            if (fitWidths[i - leftmostColumn] != 0) {
                // One count serves both scans, so cells found above the anchor row use up part of
                // the 300 allowed in total.
                int cellCount = 0;
                int maxStrWidth = 0;
                int j;

                for (j = anchorRow - 1; j >= topmostRow; j--) {
                    int strWidth = getCellDataWidth(j, i);
                    if (strWidth > 0) {
                        if (strWidth > maxStrWidth)
                            maxStrWidth = strWidth;
                        
                        cellCount++;
                        
                        if (cellCount == maxCellCountAbovePivotCell)
                            break;
                    }
                }

                // Continues downward from the anchor row itself until the shared total reaches
                // maxCellCount.
                for (j = anchorRow; j < bottommostRow; j++) {
                    int strWidth = getCellDataWidth(j, i);
                    if (strWidth > 0) {
                        if (strWidth > maxStrWidth)
                            maxStrWidth = strWidth;
                        
                        cellCount++;
                        
                        if (cellCount == maxCellCount)
                            break;
                    }
                }

                // Three pixels of padding are added. A column where no non-empty cell was sampled
                // gets the width of those 3 pixels alone.
                fitWidths[i - leftmostColumn] = columnPixelsToTwips(maxStrWidth + 3);
            }
        }

        return fitWidths;
    }

    /*
     * Called as part of a touch phantom line repositioning move.  This method
     * causes the app to go into a mode where the row whose height is about to be
     * adjusted is the one in which the active cell is located.  Scrolling is
     * performed if the phantom line lies at the bottom edge of the unfrozen pane.
     *
     * @param phantomLineHeight    The height in pixels of the phantom line to be
     *                             drawn during repositioning.
     *
     * @return true if it is acceptable to enter row height adjustment
     *         mode; this means that the active cell is not in a frozen
     *         row above the visible frozen rows.
     */
    boolean enterRowHeightAdjustmentMode(int phantomLineHeight) {
        Grid.Pane pane;
        if (mCellSelectionCopy.rowAnchor <
                mGrid.paneInfo.topVisibleFrozenRow +
                mGrid.paneInfo.visibleFrozenRowCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        if (!
            (mGrid.paneInfo.visibleFrozenRowCount > 0 &&
             mCellSelectionCopy.rowAnchor < mGrid.paneInfo.topVisibleFrozenRow)) {

            if (!cancelSelection()) {
                redrawAtSelection(mCellSelectionCopy, 0);
            }

            // As in the column case, this ends on the anchor row's last pixel.
            mPhantomLineActivePos = pane.topLeftY - pane.topRowPixel - 1;
            int i;
            for (i = 0; i < pane.rows.size() &&
                     pane.rows.elementAt(i) <= mCellSelectionCopy.rowAnchor;
                 i++) {
                mPhantomLineActivePos += pane.rowHeights.elementAt(i);
            }

            mPhantomLineWidth = mGrid.width;
            mPhantomLineHeight = phantomLineHeight;

            if (mPhantomLineHeight % 2 == 0) {
                mPhantomLineHeight++;
            }

            if (i == 0) {
                mPhantomLineBasePos = mPhantomLineActivePos;
                mPhantomLineMinPos = mPhantomLineActivePos;
            }
            else {
                // 60 twips unless premium features are enabled; a row already shorter than this
                // keeps its current position as the minimum.
                int minTwipHeight = mArePremiumFeaturesEnabled ? 0 : 60;
                if (mDataProvider.getRowHeight(mActiveSheetIndex, mCellSelectionCopy.rowAnchor) == 0) {
                    mPhantomLineBasePos = mPhantomLineActivePos;
                }
                else {
                    // Base is the pixel just above the anchor row, so the returned height is
                    // unchanged if the line is not moved.
                    mPhantomLineBasePos = mPhantomLineActivePos - pane.rowHeights.elementAt(i - 1);
                }
                mPhantomLineMinPos = Math.min(mPhantomLineActivePos,
                                              mPhantomLineBasePos + twipsToDevice(minTwipHeight));
            }

            int phantomBottomEdge = mPhantomLineActivePos + (mPhantomLineHeight / 2 + 1);
            if (phantomBottomEdge >= mGrid.unfrozen.topLeftY + mGrid.unfrozen.height) {
                scrollForPhantomLine
                    (1,
                     phantomBottomEdge - (mGrid.unfrozen.topLeftY + mGrid.unfrozen.height));
            }

            return true;
        }

        return false;
    }

    /*
     * Called as part of a row height adjustment move.  This method works
     * similarly to adjustActiveColumnWidth(), but for rows.
     *
     * @param pixelDelta   Delta in pixels that the touch has moved since the last adjustment.
     * @param allowScroll  Specifies whether movement onto the pane edges
     *                     should trigger scrolling.
     */
    void adjustActiveRowHeight(int pixelDelta, boolean allowScroll) {
        final int MAX_ROW_HEIGHT = 8190; // twips
        // The height is capped at 8190 twips measured from the base.
        int phantomLineMaxPos = mPhantomLineBasePos + rowTwipsToPixels(MAX_ROW_HEIGHT);

        mPhantomLineActivePos += pixelDelta;

        if (mPhantomLineActivePos < mPhantomLineMinPos)
            mPhantomLineActivePos = mPhantomLineMinPos;
        else if (mPhantomLineActivePos > phantomLineMaxPos)
            mPhantomLineActivePos = phantomLineMaxPos;

        if (allowScroll) {
            int phantomTopEdge = mPhantomLineActivePos - mPhantomLineHeight / 2;
            int phantomBottomEdge = mPhantomLineActivePos + (mPhantomLineHeight / 2 + 1);
            if (phantomTopEdge <= mGrid.unfrozen.topLeftY) {
                scrollForPhantomLine(0, mGrid.unfrozen.topLeftY - phantomTopEdge);
            }
            else if (phantomBottomEdge >= mGrid.unfrozen.topLeftY + mGrid.unfrozen.height) {
                scrollForPhantomLine(1, phantomBottomEdge - (mGrid.unfrozen.topLeftY + mGrid.unfrozen.height));
            }
        }
    }

    /*
     * Called after a touch row height adjustment move has finished.  This
     * method works similarly to exitColumnWidthAdjustmentMode(), but for rows.
     *
     * @param newHeightToBeCommitted  Indicates whether the selected row is
     *                                to keep its new height.
     *
     * @return the distance in twips between the phantom line's base and
     *         active positions.
     */
    int exitRowHeightAdjustmentMode(boolean newHeightToBeCommitted) {
        if (!newHeightToBeCommitted && (mPhantomLineBasePos + 1 < mGrid.unfrozen.topLeftY)) {
            redrawAtSelection();
        }

        return rowPixelsToTwips(mPhantomLineActivePos - mPhantomLineBasePos);
    }

    @Override
    public void handleMessage(int interestType, Message msg) {
        // Type 2 is a selection change, 1 a sheet switch, 3 a data change; others are ignored.
        // Each cast requires the message class to match its type.
        switch (msg.getType()) {
        case 2:
            handleSelectionChange((SelectionChangeMessage)msg);
            break;

        case 1:
            handleSheetSwitch();
            break;

        case 3:
            handleDataChange((DataChangeMessage)msg);
            break;

        default:
            break;
        }
    }

    private void handleSheetSwitch() {
        mActiveSheetIndex = mDataProvider.getActiveSheetIndex();

        storeSelectionCopy();

        resetOnscreenCells();
        redrawAtSelection();
    }

    boolean backOut() {
        return cancelSelection();
    }

    /*
     * Shrinks a multi-cell selection to its anchor cell.
     *
     * @return true if the selection was shrunk.
     */
    boolean cancelSelection() {
        // A single-cell selection returns false without calling setSelection().
        if (mCellSelectionCopy.width() > 1 || mCellSelectionCopy.height() > 1) {
            mCellSelectionCopy.rowExtension = 0;
            mCellSelectionCopy.columnExtension = 0;
            mDataProvider.setSelection
                (mActiveSheetIndex,
                 mCellSelectionCopy,
                 0);
            return true;
        }

        return false;
    }

    /*
     * Returns the vertical pixel position of the top-most row in
     * the selection.
     *
     * @return The pixel position (within the view) of the top-most row in
     *         the selection.
     */
    int getSelectionTop() {
        int location = 0;

        Grid.Pane pane;
        int topSelectedRow = mCellSelectionCopy.top();

        if (topSelectedRow < mGrid.paneInfo.topVisibleFrozenRow +
            mGrid.paneInfo.visibleFrozenRowCount) {
            pane = mGrid.frozen;
        }
        else {
            pane = mGrid.unfrozen;
        }

        if (!pane.rows.isEmpty()) {

            int firstRow = pane.rows.firstElement();
            int lastRow = pane.rows.lastElement();

            // Rows above the pane's first listed row map to 0, rows below its last one to the grid
            // height.
            if (topSelectedRow < firstRow) {
                location = 0;
            }
            else if (topSelectedRow > lastRow) {
                location = mGrid.height;
            }
            else {
                // Screen offset of the first listed row plus the span of rows from it up to the
                // selection top, converted from twips.
                location = pane.topLeftY - pane.topRowPixel +
                    (rowTwipsToPixels(mDataProvider.getRowSpan(mActiveSheetIndex, firstRow,
                                                    topSelectedRow - firstRow)));
            }
        }

        return location;
    }

    /*
     * Moves the cursor to the first selectable cell of the sheet.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoHome(boolean selectionMode) {

        // The first cell is the top left corner of the visible part of the
        // frozen panes, or the top-left corner of the grid if there are no
        // frozen panes visible.

        int topmostRow, leftmostColumn;

        if (mGrid.paneInfo.visibleFrozenRowCount > 0) {
            topmostRow = mGrid.paneInfo.topVisibleFrozenRow;
        }
        else {
            topmostRow = 0;
        }

        if (mGrid.paneInfo.visibleFrozenColCount > 0) {
            leftmostColumn = mGrid.paneInfo.leftVisibleFrozenCol;
        }
        else {
            leftmostColumn = 0;
        }

        // Ask for a legal move of one row from just above the top row, then for a
        // legal move of one column from just left of the leftmost column.

        int topSelectableRow = convertToLegalMove
            (topmostRow - 1,
             mCellSelectionCopy.columnAnchor,
             1,
             1,
             selectionMode,
             mCellSelectionCopy.columnExtension,
             mCellSelectionCopy) + topmostRow - 1;

        int leftmostSelectableColumn = convertToLegalMove
            (topSelectableRow,
             leftmostColumn - 1,
             3,
             1,
             selectionMode,
             (topSelectableRow == mCellSelectionCopy.rowAnchor) ?
             mCellSelectionCopy.rowExtension :
             -mCellSelectionCopy.rowExtension,
             mCellSelectionCopy) + leftmostColumn - 1;

        // Home works in two steps. If the selection top is not yet on the first selectable row,
        // only the row moves. Once it is, only the column moves to the leftmost selectable column.
        if (mCellSelectionCopy.top() == topSelectableRow &&
            leftmostSelectableColumn != -1) {
            if (selectionMode) {
                mCellSelectionCopy.columnExtension = leftmostSelectableColumn -
                    mCellSelectionCopy.columnAnchor;
            }
            else {
                mCellSelectionCopy.columnAnchor = leftmostSelectableColumn;
                mCellSelectionCopy.columnExtension = 0;
            }
        }
        else if (topSelectableRow != -1) {
            if (selectionMode) {
                mCellSelectionCopy.rowExtension = topSelectableRow -
                    mCellSelectionCopy.rowAnchor;
            }
            else {
                mCellSelectionCopy.rowAnchor = topSelectableRow;
                mCellSelectionCopy.rowExtension = 0;
            }
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Moves the cursor to a given cell address.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoCell(int row, int column, boolean selectionMode) {
        if (selectionMode) {
            mCellSelectionCopy.rowExtension = row - mCellSelectionCopy.rowAnchor;
            mCellSelectionCopy.columnExtension = column - mCellSelectionCopy.columnAnchor;
        }
        else {
            mCellSelectionCopy.rowAnchor = row;
            mCellSelectionCopy.columnAnchor = column;
            mCellSelectionCopy.columnExtension = 0;
            mCellSelectionCopy.rowExtension = 0;
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Moves the cursor to the last selectable cell of the sheet.  If
     * <code>selectionMode</code> is true, the selection is extended
     * to that cell; otherwise, the selection anchor is moved there.
     *
     * @param selectionMode Indicates whether the action is to be performed
     *                      in selection mode.
     */
    void gotoEnd(boolean selectionMode) {

        // The last cell is the bottom right corner of the sheet.

        int bottommostRow = Math.max(mDataProvider.getRowCount(mActiveSheetIndex),
                                  (mGrid.paneInfo.visibleFrozenRowCount > 0) ?
                                  (mGrid.paneInfo.topVisibleFrozenRow + 1) : 0);
        int rightmostColumn = Math.max(mDataProvider.getColumnCount(mActiveSheetIndex),
                                    (mGrid.paneInfo.visibleFrozenColCount > 0) ?
                                    (mGrid.paneInfo.leftVisibleFrozenCol + 1) : 0);

        // Ask for a legal move of one row from the bottom row, then for a legal
        // move of one column from the rightmost column.
        
        int bottomSelectableRow = bottommostRow - convertToLegalMove
            (bottommostRow,
             mCellSelectionCopy.columnAnchor,
             0,
             1,
             selectionMode,
             mCellSelectionCopy.columnExtension,
             mCellSelectionCopy);

        int rightmostSelectableColumn = rightmostColumn - convertToLegalMove
            (bottomSelectableRow,
             rightmostColumn,
             2,
             1,
             selectionMode,
             (bottomSelectableRow == mCellSelectionCopy.rowAnchor) ?
             mCellSelectionCopy.rowExtension :
             -mCellSelectionCopy.rowExtension,
             mCellSelectionCopy);

        // Same two steps as gotoHome(): the row first, then the column once the selection bottom
        // is on that row.
        if (mCellSelectionCopy.bottom() == bottomSelectableRow &&
            rightmostSelectableColumn != rightmostColumn) {
            if (selectionMode) {
                mCellSelectionCopy.columnExtension = rightmostSelectableColumn -
                    mCellSelectionCopy.columnAnchor;
            }
            else {
                mCellSelectionCopy.columnAnchor = rightmostSelectableColumn;
                mCellSelectionCopy.columnExtension = 0;
            }
        }
        else if (bottomSelectableRow != bottommostRow) {
            if (selectionMode) {
                mCellSelectionCopy.rowExtension = bottomSelectableRow -
                    mCellSelectionCopy.rowAnchor;
            }
            else {
                mCellSelectionCopy.rowAnchor = bottomSelectableRow;
                mCellSelectionCopy.rowExtension = 0;
            }
        }

        mDataProvider.setSelection
            (mActiveSheetIndex,
             mCellSelectionCopy,
             0);
    }

    /*
     * Sets the value of mDefaultToGridSnap.
     */
    void setDefaultToGridSnap(boolean defaultToGridSnap) {
        mDefaultToGridSnap = defaultToGridSnap;
    }

    private void handleDataChange(DataChangeMessage msg) {
        // Change types 0 and 3, or a change on another sheet, are handled like a sheet switch.
        if (mActiveSheetIndex != mDataProvider.getActiveSheetIndex() ||
            (msg.changeType == DataChangeMessage.CHANGE_TYPE_SHEET ||
             msg.changeType == DataChangeMessage.CHANGE_TYPE_UNDO_REDO)) {
            handleSheetSwitch();
        }
        else {
            storeSelectionCopy();
            
            if (msg.changeType == DataChangeMessage.CHANGE_TYPE_GRID) {
                // Change type 1 re-reads the pane info before the frozen and then the unfrozen
                // cells are recomputed.
                mDataProvider.getPaneInfo
                    (mActiveSheetIndex,
                     mGrid.paneInfo);
                
                calculateOnscreenFrozenCells();
                calculateOnscreenUnfrozenCells();
            }
            
            // An affected row of -1 redraws around the selection. Otherwise only that row is
            // redrawn, across every column from 0 to MAX_COLUMN_COUNT - 1.
            if (msg.affectedRow == -1) {
                redrawAtSelection();
            }
            else {
                mLocalSelectionDelta.rowAnchor = msg.affectedRow;
                mLocalSelectionDelta.rowExtension = 0;
                mLocalSelectionDelta.columnAnchor = 0;
                mLocalSelectionDelta.columnExtension = SheetToGoFile.MAX_COLUMN_COUNT - 1;
                
                redrawAtSelection(mLocalSelectionDelta, 0);
            }
        }
    }

    private void handleSelectionChange(SelectionChangeMessage message)
    {
        // Listener callback for selection change.
        int selectionTop = 0;
        int selectionBottom = 0;
        int selectionLeft = 0;
        int selectionRight = 0;

        // Keep track of the old selection anchor.
        mLocalOldSelectionAnchor.copy(mCellSelectionMergedAnchor);

        // Copy the current selection.
        storeSelectionCopy();

        // Don't do anything if we don't have to.
        if (message.source != DataProvider.SELECTION_SOURCE_PANE_DRIVEN)
        {
            // Check for old selection of both height and width 0.
            // If so, use the old selection anchor.

            CellRange oldSelection;
            // A zero-extent old selection is replaced by the previous merged anchor, so the redraw
            // covers the whole merged cell rather than just its top-left cell.
            if ((message.oldSelection.rowExtension == 0) && (message.oldSelection.columnExtension == 0))
            {
                oldSelection = mLocalOldSelectionAnchor;
            }
            else
            {
                oldSelection = message.oldSelection;
            }

            // Do everything in terms of the copied selection.
            CellRange newSelection = getUISelection();

            // Get the bounding range of the old and new selections.
            selectionTop = Math.min(oldSelection.top(), newSelection.top());
            selectionBottom = Math.max(oldSelection.bottom(), newSelection.bottom());
            selectionLeft = Math.min(oldSelection.left(), newSelection.left());
            selectionRight = Math.max(oldSelection.right(), newSelection.right());

            // When only one edge moved, limit the delta to the strip between the old and new edge.
            int extendedTop = (newSelection.top() != oldSelection.top()) ? 1 : 0;
            int extendedBottom = (newSelection.bottom() != oldSelection.bottom()) ? 1 : 0;
            int extendedLeft = (newSelection.left() != oldSelection.left()) ? 1 : 0;
            int extendedRight = (newSelection.right() != oldSelection.right()) ? 1 : 0;
            if (extendedTop + extendedBottom + extendedLeft + extendedRight == 1)
            {
                if (extendedTop == 1)
                {
                    selectionBottom = Math.max(oldSelection.top(), newSelection.top());
                }
                else if (extendedBottom == 1)
                {
                    selectionTop = Math.min(oldSelection.bottom(), newSelection.bottom());
                }
                else if (extendedLeft == 1)
                {
                    selectionRight = Math.max(oldSelection.left(), newSelection.left());
                }
                else if (extendedRight == 1)
                {
                    selectionLeft = Math.min(oldSelection.right(), newSelection.right());
                }
            }

            //store local selection delta. 
            mLocalSelectionDelta.rowAnchor = selectionTop;
            mLocalSelectionDelta.columnAnchor = selectionLeft;
            mLocalSelectionDelta.rowExtension = selectionBottom - selectionTop;
            mLocalSelectionDelta.columnExtension = selectionRight - selectionLeft;

            // Update the display, based on what has changed.
            if (message.source == DataProvider.SELECTION_SOURCE_TOUCH_DRIVEN)
            {
                // Redraw without shifting; only the cells in the selection delta stay dirty.
                this.redrawWithBlit(0, 0, mLocalSelectionDelta);
            }
            else
            {
                // Essentially, just mark the selection rectangle as dirty.
                redrawAtSelection(mLocalSelectionDelta, message.source);
            }
        }
    }

    private void storeSelectionCopy()
    {
        // Merged cell business.
        mDataProvider.getSelection(mActiveSheetIndex, mCellSelectionCopy);
        mDataProvider.getMergedCellRange(mActiveSheetIndex, mCellSelectionCopy.rowAnchor,
            mCellSelectionCopy.columnAnchor, mCellSelectionMergedAnchor);
    }

    private CellRange getUISelection()
    {
        // A single-cell selection is widened to its merged range, so the whole merged cell is
        // highlighted.
        return (mCellSelectionCopy.rowExtension == 0 && mCellSelectionCopy.columnExtension == 0) ? mCellSelectionMergedAnchor
            : mCellSelectionCopy;
    }

    void redraw()
    {
        /* Draw the row/col headers, the frozen and unfrozen panes, and the
         * scrollbars.
         */

        /* Blank the entire canvas area. */
        mCanvas.clear(0, 0, mCanvas.getWidth() << 16, mCanvas.getHeight() << 16);

        /* Render contents from scratch. */
        calculateOnscreenUnfrozenCells();
        markAllCellsDirty();
        renderAllCells();
        drawRowColHeaders();
        drawScrollbars();

    }

    void redrawMinimallyAtSelection()
    {
        redrawAtSelection(mCellSelectionCopy, 0);
    }

    private void redrawWithBlit(int amtX, int amtY, CellRange selectionDelta)
    {
        /* Shift the pixels already on screen and redraw only the cells that
         * the shift revealed. */

        /* Note: X and Y are flip-flopped because they're relative to the top-left
         * of the screen, instead of the origin of the coordinate system in which
         * the app works.
         */
        int i;
        int j;

        /* Flip-flop.
         */
        int x = -amtX;
        int y = -amtY;

        // Recomputes the cell lists and starts with every cell dirty. The rectangle logic below
        // then clears the cells that the blit already shows.
        calculateOnscreenUnfrozenCells();
        markAllCellsDirty();

        /* Set the rectangle's range of cells relative to the "off-screen" area,
         * which is the part of the unfrozen pane that will actually be rendered
         * to the screen.
         */
        int rowCount = mGrid.unfrozen.rows.size();
        int[] rowHeights = mGrid.unfrozen.rowHeights.getArray();
        int columnCount = mGrid.unfrozen.columns.size();
        int[] columnWidths = mGrid.unfrozen.columnWidths.getArray();

        int rectangleTopRow = 0;
        int rectangleBottomRow = rowCount - 1;
        int rectangleLeftColumn = 0;
        int rectangleRightColumn = columnCount - 1;

        /* Shift the screen pixels first, then update */
        shiftScreenPixels(x, y);

        int pos;
        /* What follows should act identically for columns and rows.
         */
        if (amtY < 0)
        {
            // pos starts at the top edge of the first unfrozen row, which may sit above the pane
            // when that row is partly scrolled off. Rows whose top edge is above topLeftY + y fall
            // in the strip the downward shift uncovered, so they end up in 0..rectangleBottomRow.
            // If no row reaches that line, every row stays dirty.
            pos = mGrid.unfrozen.topLeftY - mGrid.unfrozen.topRowPixel;
            for (i = 0; i < rowCount; i++)
            {
                if (pos >= mGrid.unfrozen.topLeftY + y)
                {
                    rectangleBottomRow = i - 1;
                    break;
                }
                pos += rowHeights[i];
            }
        }
        else if (amtY > 0)
        {
            // The pixels move up here. Every row whose bottom edge still fits above topLeftY +
            // height + y was shifted intact. The rows after them, from rectangleTopRow down, are
            // in the uncovered strip at the bottom.
            pos = mGrid.unfrozen.topLeftY - mGrid.unfrozen.topRowPixel;
            for (i = 0; i < rowCount; i++)
            {
                pos += rowHeights[i];
                if (pos > mGrid.unfrozen.topLeftY + mGrid.unfrozen.height + y)
                {
                    break;
                }
                rectangleTopRow = i + 1;
            }
        }
        else
        {
            // An empty range (top greater than bottom), so no row is treated as revealed.
            rectangleTopRow = Integer.MAX_VALUE;
            rectangleBottomRow = Integer.MIN_VALUE;
        }

        if (amtX < 0)
        {
            pos = mGrid.unfrozen.topLeftX - mGrid.unfrozen.leftColumnPixel;
            for (j = 0; j < columnCount; j++)
            {
                if (pos >= mGrid.unfrozen.topLeftX + x)
                {
                    rectangleRightColumn = j - 1;
                    break;
                }
                pos += columnWidths[j];
            }
        }
        else if (amtX > 0)
        {
            pos = mGrid.unfrozen.topLeftX - mGrid.unfrozen.leftColumnPixel;
            for (j = 0; j < columnCount; j++)
            {
                pos += columnWidths[j];
                if (pos > mGrid.unfrozen.topLeftX + mGrid.unfrozen.width + x)
                {
                    break;
                }
                rectangleLeftColumn = j + 1;
            }
        }
        else
        {
            rectangleLeftColumn = Integer.MAX_VALUE;
            rectangleRightColumn = Integer.MIN_VALUE;
        }

        /* Mark all cells that haven't been revealed by shifting the screen as
         * clean (so we don't re-render them).  Cells inside the selection
         * delta stay dirty so they are redrawn.
         */
        markCleanCellsAfterBlit(rectangleTopRow, rectangleBottomRow, rectangleLeftColumn,
            rectangleRightColumn, selectionDelta);

        /* Render the dirty cells, then the headers and scrollbars. */
        renderAllCells();
        drawRowColHeaders();
        drawScrollbars();
    }

    private void shiftScreenPixels(int x, int y)
    {
        int leftPixel;
        int topPixel;
        int width;
        int height;

        /* Shift screen pixels left or right, depending on the amount passed.
         */
        if (x != 0)
        {
            if (x < 0)
            {
                leftPixel = mGrid.unfrozen.topLeftX - x;
            }
            else
            {
                leftPixel = mGrid.unfrozen.topLeftX;
            }
            topPixel = mGrid.frozen.topLeftY;
            width = mGrid.unfrozen.width - Math.abs(x);
            height = mGrid.frozen.height + mGrid.unfrozen.height;
            // Canvas coordinates are passed shifted left by 16 bits, so 10 pixels becomes 10 << 16
            // = 655360.
            mCanvas.shiftArea(leftPixel << 16, topPixel << 16, width << 16, height << 16, x << 16, 0);
        }

        /* Same goes for up and down.
         */
        if (y != 0)
        {
            leftPixel = mGrid.frozen.topLeftX;
            if (y < 0)
            {
                topPixel = mGrid.unfrozen.topLeftY - y;
            }
            else
            {
                topPixel = mGrid.unfrozen.topLeftY;
            }
            width = mGrid.frozen.width + mGrid.unfrozen.width;
            height = mGrid.unfrozen.height - Math.abs(y);

            mCanvas.shiftArea(leftPixel << 16, topPixel << 16, width << 16, height << 16, 0, y << 16);
        }
    }

    private void markCleanCellsAfterBlit(int rectangleTopRow, int rectangleBottomRow,
        int rectangleLeftColumn, int rectangleRightColumn, CellRange selectionDelta)
    {
        /* Set each clean cell's flags to clean. */
        int frozenRowCount = 0;
        int frozenColumnCount = 0;
        int rowOffset = 0;
        int rowCount;
        int columnCount;

        rowCount = mGrid.unfrozen.rows.size();
        columnCount = mGrid.unfrozen.columns.size();
        // The rectangles were measured in unfrozen-pane indices. Shifting them by the frozen
        // counts makes them match the combined flag layout, where frozen rows and columns come
        // first. Without a frozen pane the counts stay 0 and the unfrozen arrays are picked up at
        // index 0.
        if (mGrid.paneInfo.isFrozen)
        {
            frozenRowCount = mGrid.frozen.rows.size();
            rowCount += frozenRowCount;
            rectangleTopRow += frozenRowCount;
            rectangleBottomRow += frozenRowCount;
            frozenColumnCount = mGrid.frozen.columns.size();
            columnCount += frozenColumnCount;
            rectangleLeftColumn += frozenColumnCount;
            rectangleRightColumn += frozenColumnCount;
        }
        int colOffset = 0;

        int i;
        int j;
        int[] rows = mGrid.frozen.rows.getArray();
        for (i = 0; i < rowCount; i++)
        {
            if (i == frozenRowCount)
            {
                rows = mGrid.unfrozen.rows.getArray();
                rowOffset = frozenRowCount;
            }

            /* Handle vertical dirtiness.
             */
            if (i >= rectangleTopRow && i <= rectangleBottomRow)
            {
                continue;
            }

            int[] columns = mGrid.frozen.columns.getArray();
            colOffset = 0;
            for (j = 0; j < columnCount; j++)
            {
                if (j == frozenColumnCount)
                {
                    columns = mGrid.unfrozen.columns.getArray();
                    colOffset = frozenColumnCount;
                }

                /* Handle horizontal dirtiness.  Also handle cell dirtiness.
                 */
                if (j >= rectangleLeftColumn && j <= rectangleRightColumn)
                {
                    continue;
                }

                // With a null delta, every cell outside the revealed strips is marked clean.
                if (selectionDelta == null
                    || !selectionDelta.contains(rows[i - rowOffset], columns[j - colOffset]))
                {
                    setCellFlagsAt((byte) 0, i, j);
                }
            }
        }
    }

    private void resetOnscreenCells()
    {
        /* Row and column headers are always shown. */
        boolean showHeaders = true;
        if (showHeaders)
        {
            mGrid.rowLabelWidth = twipsToDevice(620);
            mGrid.columnLabelHeight = twipsToDevice(255);
        }
        else
        {
            mGrid.rowLabelWidth = 1;
            mGrid.columnLabelHeight = 1;
        }

        mDataProvider.getPaneInfo(mActiveSheetIndex, mGrid.paneInfo);

        // The frozen pane must be sized first, because the unfrozen pane starts at the label size
        // plus the frozen size. ensureVisibleFrozenSelection reads the trimmed top row and left
        // column, so it must come after.
        calculateOnscreenFrozenCells();
        ensureVisibleFrozenSelection();

        /* Reset the unfrozen pane's pixel offsets. */
        mGrid.unfrozen.topRowPixel = 0;
        mGrid.unfrozen.leftColumnPixel = 0;

        calculateOnscreenUnfrozenCells();
    }

    private void calculateOnscreenFrozenCells()
    {
        /* Check to see if a frozen pane is too darned big.  Calculate the
         * maximum width and height as being half the usable window.  If a
         * frozen pane is bigger than this and we need to scroll within it,
         * we fix that.
         */
        int maxFrozenWidth = (mGrid.width - mGrid.rowLabelWidth) / 2;
        int maxFrozenHeight = (mGrid.height - mGrid.columnLabelHeight) / 2;
        int size;

        /* Fill the pane structure with this info. */
        int rowIndex = mGrid.paneInfo.topVisibleFrozenRow + (mGrid.paneInfo.visibleFrozenRowCount - 1);
        int colIndex = mGrid.paneInfo.leftVisibleFrozenCol + (mGrid.paneInfo.visibleFrozenColCount - 1);
        mGrid.frozen.clear();
        mGrid.frozen.topRowPixel = 0;
        mGrid.frozen.leftColumnPixel = 0;
        mGrid.frozen.topLeftX = mGrid.rowLabelWidth;
        mGrid.frozen.topLeftY = mGrid.columnLabelHeight;

        if (mGrid.paneInfo.isFrozen)
        {
            /* Based on the total number of frozen rows and columns,
             * calculate the row and column coordinates.
             */

            /* Screen coordinates as offsets from 0,0 -- with some rows
             * possibly being scrolled off the left and up.
             */
            while (mGrid.frozen.height < maxFrozenHeight)
            {
                if (rowIndex < mGrid.paneInfo.topVisibleFrozenRow)
                {
                    break;
                }

                size = getRowPixelHeight(rowIndex);
                if (size > 0)
                {
                    mGrid.frozen.rows.insertElementAt(rowIndex, 0);
                    mGrid.frozen.rowHeights.insertElementAt(size, 0);
                }
                mGrid.frozen.height += size;

                rowIndex--;
            }
            // Undoes the final decrement, so rowIndex is the last row index the loop looked at. If
            // the loop ran out of rows, this equals topVisibleFrozenRow and the count is left
            // unchanged.
            rowIndex++;

            // When the pane overshoots the cap, the excess is scrolled off the top so the bottom
            // row stays aligned. For example, with a cap of 100 and three 40-pixel rows, the
            // height reaches 120, topRowPixel becomes 20 and the height is clamped to 100.
            if (mGrid.frozen.height > maxFrozenHeight)
            {
                mGrid.frozen.topRowPixel = mGrid.frozen.height - maxFrozenHeight;
                mGrid.frozen.height = maxFrozenHeight;
            }
            if (rowIndex > mGrid.paneInfo.topVisibleFrozenRow)
            {
                /* Row at row index was the last one that could fit. Skip
                 * up to it.
                 */
                mGrid.paneInfo.visibleFrozenRowCount -= rowIndex - mGrid.paneInfo.topVisibleFrozenRow;
                mGrid.paneInfo.topVisibleFrozenRow = rowIndex;
            }

            while (mGrid.frozen.width < maxFrozenWidth)
            {
                if (colIndex < mGrid.paneInfo.leftVisibleFrozenCol)
                {
                    break;
                }

                size = getColumnPixelWidth(colIndex);
                if (size > 0)
                {
                    mGrid.frozen.columns.insertElementAt(colIndex, 0);
                    mGrid.frozen.columnWidths.insertElementAt(size, 0);
                }
                mGrid.frozen.width += size;

                colIndex--;
            }
            colIndex++;

            if (mGrid.frozen.width > maxFrozenWidth)
            {
                mGrid.frozen.leftColumnPixel = mGrid.frozen.width - maxFrozenWidth;
                mGrid.frozen.width = maxFrozenWidth;
            }
            if (colIndex > mGrid.paneInfo.leftVisibleFrozenCol)
            {
                /* Column at colIndex was the last one that could fit. Skip
                 * to it!.
                 */
                mGrid.paneInfo.visibleFrozenColCount -= colIndex - mGrid.paneInfo.leftVisibleFrozenCol;
                mGrid.paneInfo.leftVisibleFrozenCol = colIndex;
            }

            // A count trimmed to zero sets the top index to -1, the same value used when there is
            // no frozen pane.
            if (mGrid.paneInfo.visibleFrozenRowCount == 0)
            {
                mGrid.paneInfo.topVisibleFrozenRow = -1;
            }
            if (mGrid.paneInfo.visibleFrozenColCount == 0)
            {
                mGrid.paneInfo.leftVisibleFrozenCol = -1;
            }

        }
        else
        {
            /* There is no frozen pane, so the visible frozen pane parameters
             * are cleared.
             */
            mGrid.paneInfo.topVisibleFrozenRow = -1;
            mGrid.paneInfo.visibleFrozenRowCount = 0;
            mGrid.paneInfo.leftVisibleFrozenCol = -1;
            mGrid.paneInfo.visibleFrozenColCount = 0;
        }

    }

    private void ensureVisibleFrozenSelection()
    {
        boolean changedSelection = false;

        // Only set this if we're dealing with a frozen pane.
        if (mCellSelectionCopy.top() < mGrid.paneInfo.topVisibleFrozenRow)
        {
            mCellSelectionCopy.rowAnchor = mGrid.paneInfo.topVisibleFrozenRow;
            mCellSelectionCopy.rowExtension = 0;
            changedSelection = true;
        }
        if (mCellSelectionCopy.left() < mGrid.paneInfo.leftVisibleFrozenCol)
        {
            mCellSelectionCopy.columnAnchor = mGrid.paneInfo.leftVisibleFrozenCol;
            mCellSelectionCopy.columnExtension = 0;
            changedSelection = true;
        }

        if (changedSelection)
        {
            /* Changed the selection! */
            mDataProvider.setSelection(mActiveSheetIndex, mCellSelectionCopy, DataProvider.SELECTION_SOURCE_PANE_DRIVEN);
        }
    }

    private void calculateOnscreenUnfrozenCells()
    {
        int size;

        /* Calculate the offsets of the left and top edges of the view. */
        int startX = mGrid.rowLabelWidth + mGrid.frozen.width;
        int startY = mGrid.columnLabelHeight + mGrid.frozen.height;
        // Starting at startY minus topRowPixel lets the first row be partly scrolled off above the
        // pane. Rows keep being added until the running edge passes the grid height, so the last
        // row may be clipped at the bottom.
        int currX = startX - mGrid.unfrozen.leftColumnPixel;
        int currY = startY - mGrid.unfrozen.topRowPixel;

        int rowIndex = mGrid.paneInfo.topVisibleUnfrozenRow;
        int colIndex = mGrid.paneInfo.leftVisibleUnfrozenCol;

        mGrid.unfrozen.clear();
        mGrid.unfrozen.topLeftX = startX;
        mGrid.unfrozen.topLeftY = startY;
        mGrid.unfrozen.width = mGrid.width - startX;
        mGrid.unfrozen.height = mGrid.height - startY;

        while (currY < mGrid.height && rowIndex < SheetToGoFile.MAX_ROW_COUNT)
        {
            size = getRowPixelHeight(rowIndex);
            if (size > 0)
            {
                mGrid.unfrozen.rows.addElement(rowIndex);
                mGrid.unfrozen.rowHeights.addElement(size);

                currY += size;
                rowIndex += 1; /* Regular row. */
            }
            else
            {
                /* Hidden row.  Check again. */
                rowIndex += 1; /* Hidden row. */
                // At the row limit, continue skips the provider lookup with an out-of-range index,
                // and the loop condition then ends the walk.
                if (rowIndex >= SheetToGoFile.MAX_ROW_COUNT)
                {
                    continue;
                }
                rowIndex = mDataProvider.getNextVisibleRow(mActiveSheetIndex, rowIndex);
            }
        }

        while (currX < mGrid.width && colIndex < SheetToGoFile.MAX_COLUMN_COUNT)
        {
            size = getColumnPixelWidth(colIndex);
            if (size > 0)
            {
                mGrid.unfrozen.columns.addElement(colIndex);
                mGrid.unfrozen.columnWidths.addElement(size);

                currX += size;
                colIndex += 1; /* Regular column. */
            }
            else
            {
                colIndex += 1; /* Hidden column. */
                if (colIndex >= SheetToGoFile.MAX_COLUMN_COUNT)
                {
                    continue;
                }
                colIndex = mDataProvider.getNextVisibleColumn(mActiveSheetIndex, colIndex);
            }
        }

        /* Report the top-left unfrozen cell to the DataProvider. */
        mDataProvider.setUnfrozenPane(mActiveSheetIndex, mGrid.paneInfo.topVisibleUnfrozenRow,
            mGrid.paneInfo.leftVisibleUnfrozenCol);
    }

    /**
     * Holds one flag byte per onscreen cell: 1 means dirty and 0 means clean. There are (frozen +
     * unfrozen rows) times (frozen + unfrozen columns) entries. For example, 3 + 20 rows and 2 + 8
     * columns give 230 flags. This must run after the pane row and column lists are recalculated,
     * or the size will not match them.
     */
    private void markAllCellsDirty()
    {
        mCellFlags.setSize((mGrid.frozen.rows.size() + mGrid.unfrozen.rows.size())
            * (mGrid.frozen.columns.size() + mGrid.unfrozen.columns.size()));
        Arrays.fill(mCellFlags.getArray(), (byte) 1, 0, mCellFlags.size());
    }

    private void drawRowColHeaders()
    {
        int paneIndex;
        int rowCount = 0;
        int columnCount = 0;
        int[] rows;
        int[] rowHeights;
        int[] columns;
        int[] columnWidths;

        int i;
        int posX = 0;
        int posY = 0;

        boolean selected;

        /* Headers within the selection are drawn highlighted when selection
         * is allowed.
         */
        CellRange uiSelection = getUISelection();
        boolean allowSelection = mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_CELLS);

        mCanvas.setStrokeColor(0xff000000);

        /* Draw upper-left corner of the frame. */
        drawRect(0, 0, mGrid.rowLabelWidth, mGrid.columnLabelHeight);

        Grid.Pane pane;
        for (paneIndex = 0; paneIndex < 2; paneIndex++)
        {
            if (paneIndex == 0)
            {
                pane = mGrid.frozen;
            }
            else
            {
                pane = mGrid.unfrozen;
            }

            rowCount = pane.rows.size();
            if (rowCount <= 0)
            {
                continue;
            }

            rows = pane.rows.getArray();
            rowHeights = pane.rowHeights.getArray();

            posX = 0;
            posY = pane.topLeftY - pane.topRowPixel;

            // Header drawing is clipped to the pane's vertical span, so a partly scrolled first
            // row does not spill into the column-header band.
            pushState(0, pane.topLeftY, mGrid.rowLabelWidth, pane.height);

            for (i = 0; i < rowCount; i++)
            {
                // Headers are highlighted only when the provider allows selection. The highlight
                // spans the merged UI selection.
                if (allowSelection && rows[i] >= uiSelection.top() && rows[i] <= uiSelection.bottom())
                {
                    selected = true;
                }
                else
                {
                    selected = false;
                }
                renderRowHeader(posX, posY, mGrid.rowLabelWidth, rowHeights[i], rows[i], selected);
                posY += rowHeights[i];
            }

            popState();
        }

        /* Wipe out any area that the frozen and unfrozen panes don't
         * take up. */
        if (posY < mGrid.height)
        {
            posY = Math.max(posY, mGrid.columnLabelHeight);
            mCanvas.setFillColor(0xffffffff);
            fillRect(0, posY, mGrid.width, mGrid.height - posY);
        }

        /* Draw column headers in a similar fashion. */
        for (paneIndex = 0; paneIndex < 2; paneIndex++)
        {
            if (paneIndex == 0)
            {
                pane = mGrid.frozen;
            }
            else
            {
                pane = mGrid.unfrozen;
            }

            columnCount = pane.columns.size();
            if (columnCount <= 0)
            {
                continue;
            }

            columns = pane.columns.getArray();
            columnWidths = pane.columnWidths.getArray();

            posX = pane.topLeftX - pane.leftColumnPixel;
            posY = 0;

            pushState(pane.topLeftX, 0, pane.width, mGrid.columnLabelHeight);

            for (i = 0; i < columnCount; i++)
            {
                if (allowSelection && columns[i] >= uiSelection.left()
                    && columns[i] <= uiSelection.right())
                {
                    selected = true;
                }
                else
                {
                    selected = false;
                }
                renderColumnHeader(posX, posY, columnWidths[i], mGrid.columnLabelHeight, columns[i],
                    selected);
                posX += columnWidths[i];
            }

            popState();
        }

        /* Paint the background and draw the border right of the column headers, if any. */
        if (posX < mGrid.width)
        {
            posX = Math.max(posX, mGrid.rowLabelWidth);
            mCanvas.setFillColor(-1);
            fillRect(posX, 0, mGrid.width - posX, mGrid.height);
            mCanvas.setStrokeColor(0xff000000);
            drawRect(posX, 0, mGrid.width - posX, 1);
        }
    }

    private void renderRowHeader(int startX, int startY, int width, int height, int rowNumber,
        boolean isSelected)
    {
        int widthOfStr;
        final boolean useOldWay = true;

        /* If the row labels are collapsed, draw no label text. */
        if (mGrid.rowLabelWidth > 1)
        {
            mLocalHeaderText.setLength(0);
            FormulaDisplay.appendRowLabel(rowNumber, mLocalHeaderText);

            /* Use a smaller font for longer row numbers. */
            int twipFontSize;
            // Longer row labels get a smaller font so they still fit in the fixed label width.
            if (rowNumber < 9999)
            {
                twipFontSize = 200;
            }
            else if (rowNumber < 99999)
            {
                twipFontSize = 160;
            }
            else
            {
                twipFontSize = 120;
            }

            this.setFont(0, twipsToDevice(twipFontSize), 0);

            widthOfStr = mCanvas.getAdvance(mLocalHeaderText) >> 16;

            /* Highlight the header if it is selected. */
            mCanvas.setFillColor(isSelected ? 0xFFC06F : 0xDFDFEA);
            fillRect(startX, startY, width, height);

            /* Draw the text! */
            mCanvas.setStrokeColor(0xff000000);
            if (useOldWay)
            {
                // Centers the label horizontally. For example, with a width of 40 and text 24
                // pixels wide, the text starts 8 pixels in.
                mCanvas.drawText(mLocalHeaderText, (startX + ((width - widthOfStr) >> 1)) << 16,
                    (startY + (height >> 1) - (mGrid.columnLabelHeight >> 1)) << 16);
            }
            else
            {
                mCanvas.drawText(mLocalHeaderText, (startX + ((width - widthOfStr) >> 1)) << 16,
                    (startY + ((height - 1 - (mCanvas.getAscent() >> 16)) >> 1) - ((mCanvas.getLeading() - mCanvas.getDescent()) >> 16)) << 16);
            }
        }

        /* Header border, starting one pixel higher to overlap the previous row's border. */
        mCanvas.setStrokeColor(0x44444F);
        drawRect(startX, startY - 1, width, height + 1);
    }

	// Renderers
	private void renderColumnHeader(int px, int py, int width, int colHeight, int colNum, boolean highlight) {
		if (mGrid.columnLabelHeight > 1) {
			mLocalHeaderText.setLength(0);
			FormulaDisplay.appendColumnLabel(colNum, mLocalHeaderText);
			setFont(0, twipsToDevice(200), 0);
			// The advance is 16.16 fixed point, so shifting right 16 gives whole pixels for
			// centring.
			int textWidth = mCanvas.getAdvance(mLocalHeaderText) >> 16;
			mCanvas.setFillColor(highlight ? 0xFFC06F : 0xDFDFEA);
			fillRect(px, py, width, colHeight);
			
			mCanvas.setStrokeColor(0xFF000000);
			final boolean useOldWay = true;
			if (useOldWay) {
				mCanvas.drawText(mLocalHeaderText, ((px + ((width - textWidth) >> 1)) << 16), py<<16);
			} else {
				int ascent = mCanvas.getAscent() >> 16;
				int leadingOffset = mCanvas.getLeading() - mCanvas.getDescent() >> 16;
				mCanvas.drawText(mLocalHeaderText, ((px + ((width - textWidth) >> 1)) << 16), ((py + ((colHeight - ascent) >> 1)) - leadingOffset << 16));
			}
		}

		mCanvas.setStrokeColor(0x44444F);
		// The border starts one pixel left, so adjacent headers share a single line.
		drawRect(px - 1, py, width + 1, colHeight);
	}

	private void drawScrollbars() {
		// Rounded corner sizes, in 16.16 fixed point
		final int arcWidth = 5<<16;
		final int arcHeight = 5<<16;
		final int fillColor = 0xbbbbbb;
		final int knobColor = 0x888888;

		int firstRow;
		int firstColumn;
		// With no scrollable rows on screen, the offset is measured up to the last possible row,
		// which pushes the knob to the end of the track.
		if (mGrid.unfrozen.rows.isEmpty()) {
			firstRow = SheetToGoFile.MAX_ROW_COUNT;
		} else {
			firstRow = mGrid.unfrozen.rows.firstElement();
		}
		if (mGrid.unfrozen.columns.isEmpty()) {
			firstColumn = SheetToGoFile.MAX_COLUMN_COUNT;
		} else {
			firstColumn = mGrid.unfrozen.columns.firstElement();
		}

		mCanvas.pushState();
		{
			/////// VERTICAL SCROLL BAR
			{
				int slideableX = mGrid.width;
				int slidableY = 0;
				int slidableWidth = 5;
				int slidableHeight = mGrid.height;

				int selectedTopY = rowTwipsToPixels(mDataProvider.getRowSpan(mActiveSheetIndex, 0, mDataProvider.getRowCount(mActiveSheetIndex)));
				int selectedTopOffScreen = rowTwipsToPixels(mDataProvider.getRowSpan(mActiveSheetIndex, 0, firstRow)) + mGrid.unfrozen.topRowPixel;
				// The content height is at least the current offset plus the visible height, so
				// the knob never runs past the track when scrolled beyond the last used row.
				selectedTopY = Math.max(selectedTopY, selectedTopOffScreen + mGrid.unfrozen.height);

				// The knob is at least 10 pixels tall and is clamped so it ends inside the track.
				// For example, a 200 px pane on a 400 px track over 1000 px of rows gives an 80 px
				// knob. At an offset of 500 px, knobY is 200.
				int knobHeight = Math.max((mGrid.unfrozen.height * slidableHeight) / selectedTopY, 10);
				int knobY = Math.min((selectedTopOffScreen * slidableHeight) / selectedTopY, slidableHeight - knobHeight);

				// The canvas takes 16.16 fixed point, so pixel values are shifted left 16 only
				// after the integer knob arithmetic.
				slideableX <<= 16;
				slidableY <<= 16;
				slidableWidth <<= 16;
				slidableHeight <<= 16;
				knobY <<= 16;
				knobHeight <<= 16;

				mCanvas.clear(slideableX, slidableY, slidableWidth, slidableHeight);
				mCanvas.setStrokeAlpha(0);
				mCanvas.setFillAlpha(255);
				mCanvas.setFillColor(fillColor);
				mCanvas.drawRoundedRect(slideableX, slidableY, slidableWidth, slidableHeight, arcWidth, arcHeight);
				mCanvas.setStrokeAlpha(255);
				mCanvas.setFillColor(knobColor);
				mCanvas.setStrokeColor(0xFF000000);
				mCanvas.drawRoundedRect(slideableX, knobY, slidableWidth, knobHeight, arcWidth, arcHeight);
			}

			/////// HORIZONTAL SCROLL BAR
			{
				int slideableX = 0;
				int slidableY = mGrid.height;
				int slidableWidth = mGrid.width;
				int slidableHeight = 5;

				int selectedMaxX = columnTwipsToPixels(mDataProvider.getColumnSpan(mActiveSheetIndex, 0, mDataProvider.getColumnCount(mActiveSheetIndex)));
				int selectedMinAtX = columnTwipsToPixels(mDataProvider.getColumnSpan(mActiveSheetIndex, 0, firstColumn)) + mGrid.unfrozen.leftColumnPixel;
				selectedMaxX = Math.max(selectedMaxX, selectedMinAtX + mGrid.unfrozen.width);

				int knobWidth = Math.max((mGrid.unfrozen.width * slidableWidth) / selectedMaxX, 10);
				int knobX = Math.min((selectedMinAtX * slidableWidth) / selectedMaxX, slidableWidth - knobWidth);

				slideableX <<= 16;
				slidableY <<= 16;
				slidableWidth <<= 16;
				slidableHeight <<= 16;
				knobX <<= 16;
				knobWidth <<= 16;

				mCanvas.clear(slideableX, slidableY, slidableWidth, slidableHeight);
				mCanvas.setStrokeAlpha(0);
				mCanvas.setFillAlpha(255);
				mCanvas.setFillColor(fillColor);
				mCanvas.drawRoundedRect(slideableX, slidableY, slidableWidth, slidableHeight, arcWidth, arcHeight);
				mCanvas.setStrokeAlpha(255);
				mCanvas.setFillColor(knobColor);
				mCanvas.setStrokeColor(0xFF000000);
				mCanvas.drawRoundedRect(knobX, slidableY, knobWidth, slidableHeight, arcWidth, arcHeight);
			}

			/////// RESIZE CORNER
			{
				final int x = (0 + mGrid.width) << 16;
				final int y = mGrid.height << 16;
				final int width = arcWidth;
				final int height = arcHeight;
				// This clears the square where the two scroll bars meet.
				mCanvas.clear(x, y, width, height);
			}
		}
		mCanvas.popState();
	}

	private void renderAllCells() {
		// Render everything
		int count = mGrid.frozen.rows.size();
		int count2 = mGrid.unfrozen.rows.size();

		// Starting above the pane by topRowPixel places the first row's hidden part outside the
		// clip.
		int currentY = mGrid.frozen.topLeftY - mGrid.frozen.topRowPixel;
		for (int i = 0; i < count; i++) {
			currentY += renderRow(currentY, mGrid.frozen, i);
		}

		currentY = mGrid.unfrozen.topLeftY - mGrid.unfrozen.topRowPixel;
		for (int i = 0; i < count2; i++) {
			currentY += renderRow(currentY, mGrid.unfrozen, i);
		}

		// The divider lines are drawn after all cells so no cell paints over them. They appear
		// only when a frozen pane exists.
		mCanvas.setFillColor(0xFF000000);
		if (mGrid.frozen.rows.size() > 0) {
			fillRect(mGrid.frozen.topLeftX, mGrid.unfrozen.topLeftY - 1, mGrid.frozen.width + mGrid.unfrozen.width, 1);	// Bottom
		}
		if (mGrid.frozen.columns.size() > 0) {
			fillRect(mGrid.unfrozen.topLeftX - 1, mGrid.frozen.topLeftY, 1, mGrid.frozen.height + mGrid.unfrozen.height);	// Right
		}
	}

	private int renderRow(int startY, Grid.Pane aPane, int i) {
		int row = aPane.rows.elementAt(i);
		int rowHeight = aPane.rowHeights.elementAt(i);

		// Only the first row of a pane can be partly scrolled off its top edge.
		int topOffset = i == 0 ? aPane.topRowPixel : 0;
		Rect rowToDraw = new Rect();

		int savedClipX = mCanvas.getClipX();
		int savedClipY = mCanvas.getClipY();
		int savedClipW = mCanvas.getClipWidth();
		int savedClipH = mCanvas.getClipHeight();

		// Unfrozen rows follow the frozen rows in the flag table, so their index is offset by the
		// frozen row count.
		int paneColumnRowBiasIndex = aPane == mGrid.frozen? 0 : mGrid.frozen.rows.size();
		rowToDraw.topLeftY = startY;
		rowToDraw.height = rowHeight;
		for (int j = 0; j < 2; j++) {	// For frozen and unfrozen panes.
			Grid.Pane pane;
			if (j == 0) {
				pane = mGrid.frozen;
			} else {
				pane = mGrid.unfrozen;
			}
			int paneColumnColumnBiasIndex = j == 0 ? 0 : mGrid.frozen.columns.size();

			int numColumns = pane.columns.size();
			if (numColumns > 0) {
				int[] columns = pane.columns.getArray();
				int[] columnWidths = pane.columnWidths.getArray();

				// Clip off the space above the rows that are not part of the selected height for the pane.
				mCanvas.setClipRect(pane.topLeftX << 16, (startY + topOffset) << 16, pane.width << 16, (rowHeight - topOffset) << 16);
				int overlapColumnWidth = -1;

				rowToDraw.topLeftX = pane.topLeftX - pane.leftColumnPixel;
				for (int k = 0; k < numColumns; k++) {
					byte cellFlagsForOnScreenCell = getCellFlagsAt(paneColumnRowBiasIndex + i, paneColumnColumnBiasIndex + k);
					rowToDraw.width = columnWidths[k];
					// Bit 1 marks a cell that needs drawing. A positive overlap width from the
					// cell to the left also forces a draw, so text spilling across is painted over
					// neighbours that are not marked.
					if ((cellFlagsForOnScreenCell & 1) != 0 || overlapColumnWidth > 0) {
						overlapColumnWidth = renderCell(row, columns[k], pane, rowToDraw, overlapColumnWidth);
						// The flag is cleared once drawn, so later passes skip this cell until it
						// is marked again.
						cellFlagsForOnScreenCell &= ~1;
						setCellFlagsAt(cellFlagsForOnScreenCell, paneColumnRowBiasIndex + i, paneColumnColumnBiasIndex + k);
					} else {
						overlapColumnWidth = -1;
					}
					rowToDraw.topLeftX += rowToDraw.width;
				}
			}
		}

		mCanvas.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
		// The full row height is returned, including any hidden top part, because the caller
		// started above the pane by topRowPixel.
		return rowToDraw.height;
	}

	private byte getCellFlagsAt(int row, int column) {
		// Flags are stored row-major over every on-screen row and column, frozen ones first. The
		// vector must hold rows times total columns entries, and indexes shift whenever the column
		// count changes.
		return mCellFlags.elementAt(row * (mGrid.unfrozen.columns.size() + mGrid.frozen.columns.size()) + column);
	}

	private void setCellFlagsAt(byte aFlag, int row, int column) {
		mCellFlags.setElementAt(aFlag, row * (mGrid.unfrozen.columns.size() + mGrid.frozen.columns.size()) + column);
	}

	private int getCellDataWidth(int rowNum, int colNum) {
		int retval = 0;

		mDataProvider.getCell(mActiveSheetIndex, rowNum, colNum, false, mLocalCell);
		if (mLocalCell.type != Cell.VALUE_TYPE_BLANK) {
			mDataProvider.getCellFormat(mLocalCell.formatIndex, mLocalCellFormat);
			mDataProvider.getFontFormat(mLocalCellFormat.fontFormatIndex, mLocalFontFormat);

			CellDisplay.getGridString(mDataProvider, mLocalCell, mLocalText, -1, null, true, null);
			setFont(mLocalFontFormat.familyIndex + 1, 
					twipsToDevice(mLocalFontFormat.height), 
					mLocalFontFormat.faceFlags);
			retval = (mCanvas.getAdvance(mLocalText) >> 16);
		}

		return retval;
	}

	private static final int		COMMENT_MARK_SIDE_WIDTH_PIXELS	= 3;

	private static final int		COMMENT_MARK_SIDE_WIDTH_TWIPS	= 60;

	private static final int		MAX_NUM_VISIBLE_STRING_DISTANCE	= 20;

	/**
	 * Draws one cell and returns how many pixels of its text overflow into the cells to its right.
	 */
	private int renderCell(int rowIndex, int columnIndex, Rect paneRect, Rect bounds, int remainingWidth)
	{
		int x = bounds.topLeftX;
		int right = bounds.topLeftX + bounds.width - 1;
		int y = bounds.topLeftY;
		int bottom = bounds.topLeftY + bounds.height - 1;
		int cellContentWidth = bounds.width - 3;

		// Declare graphics variables.
		boolean pushedClipRect = false;
		int cellInsetLeft = 0;
		int cellInsetTop = 0;
		boolean isValidFormat = true;
		boolean isTextFormat = false;
		int repeatCharPos = -1;
		char repeatChar = 0;

		// Get the cell and format data.
		mDataProvider.getCell(mActiveSheetIndex, rowIndex, columnIndex, true, mLocalCell);
		if (mDataProvider.getMergedCellRange(mActiveSheetIndex, rowIndex, columnIndex, mLocalMergedRange) &&
			(!mLocalMergedRange.isAnchor(rowIndex, columnIndex)))
		{
			// Cells of a merged range other than the anchor show as blank with the anchor's format.
			mLocalCell.type = Cell.VALUE_TYPE_BLANK;
			mDataProvider.getCell(mActiveSheetIndex, mLocalMergedRange.rowAnchor, mLocalMergedRange.columnAnchor, true, mLocalNeighborCell);
			mDataProvider.getCellFormat(mLocalNeighborCell.formatIndex, mLocalCellFormat);
		}
		else
			mDataProvider.getCellFormat(mLocalCell.formatIndex, mLocalCellFormat);

		int numPixelsOverlap;

		// A positive width means text from a cell to the left already covers this cell, so it is not drawn.
		if (remainingWidth <= 0)
		{
			// Paint background
			mCanvas.setFillColor(getCellBackgroundColor(rowIndex, columnIndex, mLocalCellFormat.rgbShadeColor));
			fillRect(bounds.topLeftX , bounds.topLeftY , bounds.width  , bounds.height );

			mCanvas.setFillColor(0xff000000);

			if (mLocalCell.type == Cell.VALUE_TYPE_BLANK)
			{
				// Only -1 asks for text running in from the left. 0 draws the cell blank without
				// walking its neighbors.
				if (remainingWidth == -1)
				{
					// Get the correctly aligned and formatted string and get the leading offset for
					// overlap correction.
					getNeighborString(mLocalCell, mLocalText, mLocalCellFormat, mLocalFontFormat, mLocalNeighborLocation);
					if (mLocalText.length() > 0)
					{
						setFont(mLocalFontFormat.familyIndex + 1, twipsToDevice(mLocalFontFormat.height), mLocalFontFormat.faceFlags);
						// The negative inset starts the neighbor's text where it would begin in
						// the neighbor's own cell. The width test at 227 and the left alignment
						// then treat it as a continuation rather than new text.
						cellInsetLeft = - mLocalNeighborLocation.numPixelsAway;
						mLocalCellFormat.horizAlignment = CellFormat.HALIGN_LEFT;
					}
				}
				else
					mLocalText.setLength(0);
			}
			else
			{
				// Get the font format that will be applied to the output string.
				mDataProvider.getFontFormat(mLocalCellFormat.fontFormatIndex, mLocalFontFormat);

				// Set the scaled font for this font format.
				setFont(mLocalFontFormat.familyIndex + 1, twipsToDevice(mLocalFontFormat.height), mLocalFontFormat.faceFlags);

				// Now that the font has been set, get the string that needs to be printed and the color it should be.
				CellDisplay.getGridString(mDataProvider, mLocalCell, mLocalText, cellContentWidth, mCanvas, true, mLocalFormattedTextInfo);

				isValidFormat = mLocalFormattedTextInfo.isValidFormat;
				isTextFormat = mLocalFormattedTextInfo.isTextFormat;
				if (mLocalFormattedTextInfo.useColor)
					mLocalFontFormat.rgbColor = mLocalFormattedTextInfo.rgbColor;
				if (mLocalFormattedTextInfo.repeatCharPos != -1)
				{
					repeatCharPos = mLocalFormattedTextInfo.repeatCharPos;
					repeatChar = mLocalFormattedTextInfo.repeatChar;
					mLocalCellFormat.horizAlignment = CellFormat.HALIGN_LEFT;
				}
				
				// Own text starts at this cell, so overflow counting starts from zero.
				mLocalNeighborLocation.numVisibleCellsAway = 0;
				mLocalNeighborLocation.numPixelsAway = 0;
			}

			numPixelsOverlap = 0;
			
			// If the text is not empty show it.
			if ((mLocalText.length() > 0) || (isValidFormat == false))
			{

				// If its a general aligned amount, turn it into a real alignment.
				if (mLocalCellFormat.horizAlignment == CellFormat.HALIGN_GENERAL)
				{
					mLocalCellFormat.horizAlignment = mapGeneralAlignment(mLocalCell.type, isTextFormat);
				}

				// Find out how wide the string is at the current font.
				int numPixelsWide = mCanvas.getAdvance(mLocalText) >> 16;

				if (isValidFormat == false)
				{
					// If the number is too wide for the column to contain, put a string
					// of numeric symbols instead of the number.
					mLocalCellFormat.horizAlignment = CellFormat.HALIGN_LEFT;
					mLocalText.setLength(0);
					insertFillerChars(mLocalText, 0, cellContentWidth, '#');

				}
				else if ((numPixelsWide + cellInsetLeft) > cellContentWidth)
				{
					// The text is too wide for the cell: extend it over the empty cells to the right and clip to them.
					numPixelsOverlap = handleCellOverflow(mLocalCell, mLocalText, numPixelsWide + cellInsetLeft, bounds, mLocalNeighborLocation.numVisibleCellsAway, mLocalCellFormat.numberFormatIndex);
					mLocalCellFormat.horizAlignment = CellFormat.HALIGN_LEFT;
					repeatCharPos = -1;
					// Clip from the cell's left (or the pane's left, if that is further right) to
					// the end of the overflow, but never past the pane's right edge. For example,
					// a cell at 100 with width 64, overlap 86 and a pane spanning 0..300 gets a
					// clip of 100..300.
					int clipLeft = Math.max(bounds.topLeftX, paneRect.topLeftX);
					int clipWidth = (Math.min((bounds.topLeftX + bounds.width + numPixelsOverlap - clipLeft), paneRect.topLeftX + paneRect.width - clipLeft));
					pushState(clipLeft, mCanvas.getClipY() >> 16, clipWidth, (mCanvas.getClipHeight() >> 16));
					pushedClipRect = true;
				}
				else
				{
					// The string fits in the cell.  Text taken from a neighbor is clipped to this cell.
					if (mLocalCell.type == Cell.VALUE_TYPE_BLANK)
					{
						int clipLeft = Math.max(bounds.topLeftX, paneRect.topLeftX);
						int clipWidth = bounds.topLeftX + bounds.width - clipLeft;
						pushState(clipLeft, mCanvas.getClipY() >> 16, bounds.width, (mCanvas.getClipHeight() >> 16));
						pushedClipRect = true;
					}
				}

				// Set the text color.
				mCanvas.setStrokeColor(mLocalFontFormat.rgbColor);

				// Determine information about the scaled font format (used for aligning the string).
				int renderedTextAscent = (mCanvas.getLeading() + mCanvas.getAscent()) >> 16;
				int renderedTextHeight = renderedTextAscent + (mCanvas.getDescent() >> 16);

				// Determine the horizontal string cell offset based on the alignment and 
				// width of the string in the cell.
				if (mLocalCellFormat.horizAlignment == CellFormat.HALIGN_CENTER)
					cellInsetLeft = (cellContentWidth - numPixelsWide) >> 1;
				else if (mLocalCellFormat.horizAlignment == CellFormat.HALIGN_RIGHT)
					cellInsetLeft = cellContentWidth - numPixelsWide;
				else
					cellInsetLeft += 1;

				// Determine the vertical string cell offset based on the alignment and 
				// height of the string in the cell.
				if (mLocalCellFormat.vertAlignment == CellFormat.VALIGN_CENTER)
					cellInsetTop = (bounds.height - renderedTextHeight) >> 1;
				else if (mLocalCellFormat.vertAlignment != CellFormat.VALIGN_TOP)
					cellInsetTop = bounds.height - renderedTextHeight - 1;
				else
					cellInsetTop = 0;

				int textX = x + cellInsetLeft;
				int textY = y + cellInsetTop;

				// Skip text that ends left of the cell.
				if (textX + numPixelsWide > bounds.topLeftX)
				{
					int numPixelsRendered;

					// Render the string modified at repeat char positions if necessary.
					if (repeatCharPos == -1)
					{
						int textAdvance = mCanvas.drawText(mLocalText, textX << 16, textY << 16);
						numPixelsRendered = textAdvance >> 16;
					}
					else
					{
						// The text after the repeat position is right aligned; the gap before it
						// is filled with the repeat character.
						int tailStart = repeatCharPos;
						// The tail length and the tail position are taken before filler is
						// inserted. Reordering would count the filler as part of the right-aligned
						// tail.
						int tailLength = mLocalText.length() - tailStart;
						int tailX = textX + cellContentWidth - (mCanvas.getAdvance(mLocalText, repeatCharPos, tailLength) >> 16);
						if (repeatChar != ' ')
						{
							// Filler goes in at the repeat position, so tailStart moves by the
							// number inserted. The first draw then covers the head plus the
							// filler, and the second draws only the original tail.
							tailStart += insertFillerChars(mLocalText, repeatCharPos, cellContentWidth - numPixelsWide, repeatChar);
						}
						mCanvas.drawText(mLocalText, 0, tailStart, textX << 16, textY << 16);
						mCanvas.drawText(mLocalText, tailStart, tailLength, tailX << 16, textY << 16);
						numPixelsRendered = cellContentWidth;
					}

					// Render the underline/strikethru.
					int cellFontDescent = renderedTextHeight - renderedTextAscent;
					int thickness;
					// For example, a descent of 6 gives a 2-pixel line. The thickness is never
					// below 1.
					if (cellFontDescent / 3 > 1)
						thickness = cellFontDescent / 3;
					else
						thickness = 1;

					// Draw the line through the text.
					if ((mLocalFontFormat.faceFlags & 0x4) != 0)
					{
						mCanvas.setFillColor(mLocalFontFormat.rgbColor);
						fillRect(textX, renderedTextAscent * 2 / 3 + textY, numPixelsRendered, thickness);
					}

					// These styles draw their lines across the cell rather than under the text only.
					if ((mLocalFontFormat.faceFlags & 0x600) != 0 && mLocalCell.type != Cell.VALUE_TYPE_DOUBLE)
					{
						textX = x + 1;
						if (mLocalCell.type == Cell.VALUE_TYPE_BLANK)
							numPixelsRendered = 0;
						else
							numPixelsRendered = Math.max(0, right - x - 3);
					}

					// Draw a single line below the text.
					if ((mLocalFontFormat.faceFlags & 0x280) != 0)
					{
						mCanvas.setFillColor(mLocalFontFormat.rgbColor);
						fillRect(textX, textY + renderedTextAscent + thickness, numPixelsRendered, thickness);
					}
					// Draw a double line below the text.
					else if ((mLocalFontFormat.faceFlags & 0x500) != 0)
					{
						int moveToCompensateForBaseline;
						// With a descent of 2 pixels or less, both lines move up one pixel so the
						// second still fits.
						if (cellFontDescent <= 2)
							moveToCompensateForBaseline = -1;
						else
							moveToCompensateForBaseline = 0;

						mCanvas.setFillColor(mLocalFontFormat.rgbColor);
						fillRect(textX, textY + renderedTextAscent + moveToCompensateForBaseline, numPixelsRendered, thickness);
						fillRect(textX, textY + renderedTextAscent + thickness * 2 + moveToCompensateForBaseline, numPixelsRendered, thickness);
					}
				}

				mCanvas.setStrokeColor(0xff000000);

			}
			
			// Turn off the pane clipping rectangle.
			if (pushedClipRect)
				popState();
		}
		else
		{
			// Pass on the part of the overflow that reaches past this cell.
			numPixelsOverlap = remainingWidth - bounds.width;
			if (numPixelsOverlap < 0)
				numPixelsOverlap = 0;
		}

		// Draw the comment indicator on the corner of the cell.
		if (mLocalCell.hasComment)
			drawCommentMark(bounds);

		mCanvas.setStrokeColor(0xc4c4cc);

		// Draw the current row's bottom border if last row in the merged range
		if (rowIndex == mLocalMergedRange.bottom())
			drawLine(x, bottom , right  , bottom  );

		// Draw the right border if the text does not overflow and this is the last column in the merged range.
		if ( (numPixelsOverlap == 0) &&
			(columnIndex == mLocalMergedRange.right()))
			drawLine(right , y, right , bottom );

		// If the cell is inside the current selection for this sheet, draw a border around it
		CellRange selection = getUISelection();

		if (selection.contains(rowIndex, columnIndex) &&  
				mDataProvider.isWorksheetActionAllowed(Sheet.PROT_FLAG_SELECT_CELLS))
		{
			boolean topBorder = (rowIndex == selection.top());
			boolean bottomBorder = (rowIndex == selection.bottom());
			boolean leftBorder = (columnIndex == selection.left());
			boolean rightBorder = (columnIndex == selection.right());

			// Selection borders sit one pixel inside the cell. Edges not at the selection's right
			// or bottom are extended back by one pixel so neighboring segments join.
			right = right - 1;
			bottom = bottom  - 1;

			mCanvas.setStrokeColor(0xff000000);
			if (topBorder)
				drawLine(x, y, right + (rightBorder ? 0 : 1), y);
			if (bottomBorder)
				drawLine(x, bottom , right + (rightBorder ? 0 : 1), bottom  );
			if (leftBorder)
				drawLine(x, y , x , bottom + (bottomBorder ? 0 : 1));
			if (rightBorder)
				drawLine(right , y, right , bottom + (bottomBorder ? 0 : 1));
		}
		return numPixelsOverlap;
	}

	private int getCellBackgroundColor(int row, int column, int bgRGB)
	{
		// If the cell is inside the current copy selection, shade the color and use the shaded one.
		int color = bgRGB;
		boolean isCopySelected = 
			mCellSelectionCopy.contains(row, column) && (!mCellSelectionMergedAnchor.contains(row, column));
		
		if (isCopySelected)
		{
			// Plain white gets a fixed tint instead of the computed one.
			if (color == 0xffffff)
				color = 0xe4e4ee;
			else
			{
				int r = (color & 0xff0000) >> 16;
				int g = (color & 0xff00) >> 8;
				int b = (color & 0xff);

				// Move each component two thirds of the way towards the middle.
				if (r > 128)
					r = r - ((r - 128) * 2 / 3);
				else
					r += ((128 - r) * 2 / 3);
				if (g > 128)
					g = g - ((g - 128) * 2 / 3);
				else
					g += ((128 - g) * 2 / 3);
				if (b > 128)
					b = b - ((b - 128) * 2 / 3);
				else
					b += ((128 - b) * 2 / 3);

				color = (r << 16) + (g << 8) + b;
			}
		}
		return color;
	}

	private int mapGeneralAlignment(int cellType, boolean isTextFormat)
	{
		// This yields 1 (left), 2 (center) or 3 (right), matching the offsets used in renderCell.
		// Type 3 text-format cells stay left-aligned.
		int align = CellFormat.HALIGN_LEFT;
		switch (cellType)
		{
		case Cell.VALUE_TYPE_DOUBLE:
			if (!isTextFormat)
				align = CellFormat.HALIGN_RIGHT;
			break;
		case Cell.VALUE_TYPE_ERROR:
		case Cell.VALUE_TYPE_BOOL:
			align = CellFormat.HALIGN_CENTER;
			break;
		default:
			break;
		}
		return align;
	}

	private void setFont(int familyIndex, int fontHeight, int style)
	{
		int fontFaceFlags = 0;

		// Rebuild the font map if it does not cover this family.
		if (familyIndex >= mFontMap.length)
			buildFontMap();

		Object family = mFontMap[familyIndex];

		if ((style & 0x1) != 0)
			fontFaceFlags |= 0x1;
		if ((style & 0x2) != 0)
			fontFaceFlags |= 0x2;
		if ((style & 0x8) != 0)
			fontFaceFlags |= 0x8;
		if ((style & 0x10) != 0)
			fontFaceFlags |= 0x40;

		// The cache key includes the family, height and translated face flags.
		Object newFont = mFontCache.findFont(familyIndex, fontHeight, fontFaceFlags, 1.0f);
		if (newFont == null)
		{
			newFont = mCanvas.getFont(family, fontHeight << 16, fontFaceFlags);
			mFontCache.addFont(fontHeight, fontFaceFlags, 1.0f, newFont, familyIndex);
		}

		// The canvas's current font is also compared, because a popState or another setter can
		// change it without going through this method.
		if (newFont != mPrevFont || mCanvas.getCurrentFont() != mPrevDerivedFont)  {
			mCanvas.setFont(newFont);
			mPrevFont = newFont;
			mPrevDerivedFont = mCanvas.getCurrentFont();
		}
	}

	/**
	 * Finds the text of a label to the left whose text runs into this cell.
	 */
	private void getNeighborString(Cell cell, StringBuffer text, CellFormat cellFormat, FontFormat fontFormat, NeighborLocation loc)
	{
		text.setLength(0);
		loc.numVisibleCellsAway = 0;
		loc.numPixelsAway = 0;
		
		// If out of range of the row, it'll be blank.
		if (cell.row >= mDataProvider.getRowCount(mActiveSheetIndex))
			return;
		
		int numLeadingPixels = 0;
		int xcolumn = cell.column - 1;
		int numVisible = 0;
		// If this is off to the right of the populated cells on the sheet, skip straight to the last populated column.
		if (cell.column > mDataProvider.getColumnCount(mActiveSheetIndex))
		{
			// Every column past the populated area is counted as visible and assumed to be as wide
			// as this one. If 20 or more are skipped, the loop ends with no text.
			numVisible = cell.column - mDataProvider.getColumnCount(mActiveSheetIndex);
			numLeadingPixels = numVisible * getColumnPixelWidth(cell.column);
			xcolumn -= numVisible;
		}

		while (true)
		{
			if (xcolumn < 0)
				break;

			// Terminate when we walk too far.
			if (numVisible >= MAX_NUM_VISIBLE_STRING_DISTANCE)
				break;

			// Get the cell before the current cell.
			mDataProvider.getCell(cell.sheet, cell.row, xcolumn, false, mLocalNeighborCell);

			// Hidden columns are skipped.
			int neighborColumnWidth = getColumnPixelWidth(xcolumn);
			if (neighborColumnWidth != 0)
			{
				if (mLocalNeighborCell.type == Cell.VALUE_TYPE_STRING)
				{
					CellDisplay.getGridString(mDataProvider, mLocalNeighborCell, text, -1, null, true, mLocalFormattedTextInfo);

					// Use the neighbor's vertical alignment for the text.
					mDataProvider.getCellFormat(mLocalNeighborCell.formatIndex, mLocalNeighborCellFormat);
					cellFormat.vertAlignment = mLocalNeighborCellFormat.vertAlignment;

					// Replace the font format with the one from the neighbor so we render the string with
					// the correct options.
					mDataProvider.getFontFormat(mLocalNeighborCellFormat.fontFormatIndex, fontFormat);
					if (mLocalFormattedTextInfo.useColor)
						fontFormat.rgbColor = mLocalFormattedTextInfo.rgbColor;

					// The total includes the neighbor's own column, so it is the distance from the
					// neighbor's left edge to this cell's left edge.
					numLeadingPixels += neighborColumnWidth; //  Number of pixels necessary to indent the text for no overlap.

					// Stop gathering visible text.
					numVisible++;
					break;
				}
				else if (mLocalNeighborCell.type == Cell.VALUE_TYPE_BLANK)
				{
					numLeadingPixels += neighborColumnWidth; //  Number of pixels necessary to indent the text for no overlap.
					numVisible++;
				}
				else
				{
					// Any other populated cell stops the search.
					break;
				}
			}

			// Move to the previous visible column.
			xcolumn = mDataProvider.getPreviousVisibleColumn(cell.sheet, xcolumn - 1);
		}

		// The location is filled in only when text was found; otherwise both fields stay 0.
		if (text.length() > 0)
		{
			loc.numVisibleCellsAway = numVisible;
			loc.numPixelsAway = numLeadingPixels;
		}
	}

	/**
	 * Extends text that is too wide over the blank cells to its right, or replaces it with filler characters.
	 * Returns the number of pixels the text extends past the cell.
	 */
	private int handleCellOverflow(Cell cell, StringBuffer text, int stringWidth, Rect bounds, int numVisibleCellsAway, int numberFormatIndex)
	{
		int numPixelsOverlap = 0;
		int cellContentWidth = bounds.width - 3;
		
		switch (cell.type)
		{
		case Cell.VALUE_TYPE_BLANK:
		case Cell.VALUE_TYPE_STRING:
			{
				int nextCellIndex = cell.column + 1;
				// Overflow never extends past the right edge of the grid.
				if (stringWidth > (mGrid.width - (bounds.topLeftX) ))
					stringWidth = mGrid.width - (bounds.topLeftX);

				// The count starts from the cells already crossed on the left, so the 20-cell
				// limit spans the whole run of text.
				int numberOfVisibleCellsPastRight = numVisibleCellsAway;
				while (stringWidth > (cellContentWidth + numPixelsOverlap ))
				{
					if (numberOfVisibleCellsPastRight >= MAX_NUM_VISIBLE_STRING_DISTANCE)
						break;

					if (nextCellIndex >= SheetToGoFile.MAX_COLUMN_COUNT)
						break;

					// Hidden columns are skipped.
					int neighborColumnWidth = getColumnPixelWidth(nextCellIndex);
					if (neighborColumnWidth > 0)
					{
						// Only blank cells can be overlapped.
						mDataProvider.getCell(cell.sheet, cell.row, nextCellIndex, true, mLocalNeighborCell);
						if (mLocalNeighborCell.type != Cell.VALUE_TYPE_BLANK)
							break;

						mDataProvider.getCellFormat(mLocalNeighborCell.formatIndex, mLocalNeighborCellFormat);
						mCanvas.setFillColor(getCellBackgroundColor(cell.row, nextCellIndex, mLocalNeighborCellFormat.rgbShadeColor));

						// Fill the background.
						fillRect(bounds.topLeftX + bounds.width + numPixelsOverlap, bounds.topLeftY, neighborColumnWidth, bounds.height);
						++numberOfVisibleCellsPastRight;
						numPixelsOverlap += neighborColumnWidth;
					}
					++nextCellIndex;
				}
			}
			break;
		case Cell.VALUE_TYPE_DOUBLE:
		case Cell.VALUE_TYPE_ERROR:
		case Cell.VALUE_TYPE_BOOL:
			text.setLength(0);
			insertFillerChars(text, 0, cellContentWidth, '#');
			break;
		default:
			break;
		}

		return numPixelsOverlap;
	}

	private int insertFillerChars(StringBuffer s, int i, int pixels, char c)
	{
		int numCharsAdded = 0;
		
		int charWidth = mCanvas.getAdvance(c) >> 16;
		// For example, 61 pixels of a 7-pixel '#' gives 8 characters. The returned count lets the
		// caller shift indices that follow the insertion.
		while (pixels >= charWidth)
		{
			s.insert(i, c);
			pixels -= charWidth;
			
			numCharsAdded++;
		}

		return numCharsAdded;
	}

	private void drawCommentMark(Rect bounds)
	{
		// At the default scale, 60 twips is 3 pixels, and the mark is never smaller than that. At
		// a scale of 0.1 it is 6.
		int side = Math.max(COMMENT_MARK_SIDE_WIDTH_PIXELS, (int) (COMMENT_MARK_SIDE_WIDTH_TWIPS * (double) mTwipScaleFactor));

		// Keep the indicator inside the cell.
		int indicatorWidth = Math.min(side, bounds.width - 1);
		int indicatorHeight = Math.min(side, bounds.height - 1);
		int x = bounds.topLeftX + bounds.width - 1 - indicatorWidth;
		int y = bounds.topLeftY;

		mCanvas.setFillColor(0xff0000);
		fillRect(x, y, indicatorWidth, indicatorHeight);
	}

	private int getColumnPixelWidth(int column)
	{
		return columnTwipsToPixels (mDataProvider.getColumnWidth(mActiveSheetIndex, column));
	}

	private int columnTwipsToPixels(int twips)
	{
		// Columns carry an extra 1.15 factor and round to nearest. For example, 1440 twips at 0.05
		// gives 83 pixels.
		return (twips > 0 ? (int) (twips * mTwipScaleFactor * 1.15f + 0.5f) : 0);
	}

	private int columnPixelsToTwips(int pixels)
	{
		// This truncates, so it is not an exact inverse: 83 pixels gives back 1443 twips.
		return (pixels > 0 ? (int) (pixels / mTwipScaleFactor / 1.15f) : 0);
	}

	private int getRowPixelHeight(int row)
	{
		return rowTwipsToPixels (mDataProvider.getRowHeight(mActiveSheetIndex, row));
	}

	private int rowTwipsToPixels(int twips)
	{
		return (twips > 0 ? (int) (twips * mTwipScaleFactor + 0.5f) : 0);
	}

	private int rowPixelsToTwips(int pixels)
	{
		return (pixels > 0 ? (int) (pixels / mTwipScaleFactor) : 0);
	}

	private void drawRect(int x, int y, int width, int height)
	{
		// Draw only the outline by making the fill transparent.
		int alpha = mCanvas.getFillAlpha();
		// The previous fill alpha is restored afterwards, so callers keep their own setting.
		mCanvas.setFillAlpha(0x00);
		mCanvas.drawRect(x << 16, y << 16, width << 16, height << 16);
		mCanvas.setFillAlpha(alpha);
	}	

	private void fillRect(int x, int y, int width, int height)
	{
		// Fill only by making the outline transparent.
		int alpha = mCanvas.getStrokeAlpha();
		mCanvas.setStrokeAlpha(0x00);
		mCanvas.drawRect(x << 16, y << 16, width << 16, height << 16);
		mCanvas.setStrokeAlpha(alpha);
	}	

	private void drawLine(int x, int y, int toX, int toY)
	{
		mCanvas.drawLine(x << 16, y << 16, toX << 16, toY << 16);
	}

	private int twipsToDevice(int inTwips)
	{
		// Font heights truncate and have no 1.15 factor, unlike columnTwipsToPixels.
		return (int) (inTwips * mTwipScaleFactor);
	}

	/** 
	 * Saves the canvas state and clips to the given rectangle.
	*/
	private void pushState(int x, int y, int w, int h)
	{
		// Every pushState needs one popState. renderCell pops only when pushedClipRect was set.
		mCanvas.pushState();
		mCanvas.setClipRect(x << 16, y << 16, w << 16, h << 16);
	}

	/** 
	 * Restores the canvas state saved by {@link #pushState}.
	*/
	private void popState()
	{
		mCanvas.popState();
	}
}
