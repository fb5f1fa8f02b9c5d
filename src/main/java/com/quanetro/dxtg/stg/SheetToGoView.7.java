package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.ByteVector;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener {
	////////
	// Data
	private int mActiveSheetIndex = -1;
	private DataProvider mDataProvider;
	private Canvas mCanvas;

	//////////////////
	// Local Storages
	private Grid mGrid = new Grid();
	/**
	 * These are scratch objects reused by each call. Their contents hold only until the next call
	 * fills them.
	 */
	private StringBuffer mLocalHeaderText = new StringBuffer();
	private StringBuffer mLocalText = new StringBuffer();
	private Cell mLocalCell = new Cell();
	private CellFormat mLocalCellFormat = new CellFormat();
	private FontFormat mLocalFontFormat = new FontFormat();
	private ByteVector mCellFlags = new ByteVector(10, 10);

	/////////////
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
		if (mLocalCell.type != 1) {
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

	/////////
	// Types
	private static class Grid {
		PaneInfo paneInfo = new PaneInfo();
		int height;
		int width;
		int columnLabelHeight;
		int rowLabelWidth;
		Pane frozen = new Pane();
		Pane unfrozen = new Pane();
		private static class Pane extends Rect {
			IntVector rows = new IntVector();		// Rows of this pane that are on screen.
			IntVector rowHeights = new IntVector();	// The heights of these rows, in pixels.
			IntVector columns = new IntVector();	// Columns of this pane that are on screen.
			IntVector columnWidths = new IntVector();	// The widths of these columns, in pixels.
			int topRowPixel;
			int leftColumnPixel;

			/**
			 * The scroll offsets topRowPixel and leftColumnPixel are kept.
			 */
			void clear() {
				topLeftX = topLeftY = width = height = 0;
				rows.setSize(0);
				rowHeights.setSize(0);
				columns.setSize(0);
				columnWidths.setSize(0);
			}
		}
	}
}
