package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.numberformat.FormattedTextInfo;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRange;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.PaneInfo;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

public class SheetToGoView implements Listener
{
	//
	// Constants.
	//
	
	private static final int		COMMENT_MARK_SIDE_WIDTH_PIXELS	= 3;
	private static final int		COMMENT_MARK_SIDE_WIDTH_TWIPS	= 60;
	private static final int		MAX_NUM_VISIBLE_STRING_DISTANCE	= 20;

	//
	// Helper classes.
	//
	
	private static class Grid
	{
		private static class Pane extends Rect
		{
			IntVector	rows;
			IntVector	rowHeights;
			IntVector	columns;
			IntVector	columnWidths;
			int			topRowPixel;
			int			leftColumnPixel;
	
			Pane()
			{
				rows = new IntVector();
				rowHeights = new IntVector();
				columns = new IntVector();
				columnWidths = new IntVector();
			}

			void clear()
			{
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

		PaneInfo	paneInfo;
		Pane		frozen;
		Pane		unfrozen;
		int			width;
		int			height;
		int			rowLabelWidth;
		int			columnLabelHeight;
		
		Grid ()
		{
			paneInfo = new PaneInfo();
			frozen = new Pane();
			unfrozen = new Pane();
		}
	}

	private static class NeighborLocation
	{
		int numVisibleCellsAway;
		int numPixelsAway;
	}


	//
	// Instance members.
	//

	// Cached info.
	private float mTwipScaleFactor = 0.05f;
	private int mActiveSheetIndex = -1;
	private Grid mGrid = new Grid();
	private CellRange mCellSelectionCopy = new CellRange();
	private CellRange mCellSelectionMergedAnchor = new CellRange();
	private FontCache mFontCache = new FontCache();
	private Object[] mFontMap;
	private Object mPrevFont;
	private Object mPrevDerivedFont;

	// The source of data that the app gets its data from.
	private DataProvider mDataProvider;
	
	// The canvas to draw on.
	private Canvas mCanvas;
	
	// Temporary objects.
	private StringBuffer mLocalText = new StringBuffer();
	/**
	 * These scratch objects are reused on every call. getNeighborString and handleCellOverflow
	 * both overwrite mLocalNeighborCell, so none of them holds a value across calls.
	 */
	private Cell mLocalCell = new Cell();
	private CellFormat mLocalCellFormat = new CellFormat();
	private FontFormat mLocalFontFormat = new FontFormat();
	private FormattedTextInfo mLocalFormattedTextInfo	= new FormattedTextInfo();
	private Cell mLocalNeighborCell = new Cell();
	private CellFormat mLocalNeighborCellFormat = new CellFormat();
	private NeighborLocation mLocalNeighborLocation = new NeighborLocation();
	private CellRange mLocalMergedRange = new CellRange();
	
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
			mLocalCell.type = 1;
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

			if (mLocalCell.type == 1)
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
						mLocalCellFormat.horizAlignment = 1;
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
					mLocalCellFormat.horizAlignment = 1;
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
				if (mLocalCellFormat.horizAlignment == 0)
				{
					mLocalCellFormat.horizAlignment = mapGeneralAlignment(mLocalCell.type, isTextFormat);
				}

				// Find out how wide the string is at the current font.
				int numPixelsWide = mCanvas.getAdvance(mLocalText) >> 16;

				if (isValidFormat == false)
				{
					// If the number is too wide for the column to contain, put a string
					// of numeric symbols instead of the number.
					mLocalCellFormat.horizAlignment = 1;
					mLocalText.setLength(0);
					insertFillerChars(mLocalText, 0, cellContentWidth, '#');

				}
				else if ((numPixelsWide + cellInsetLeft) > cellContentWidth)
				{
					// The text is too wide for the cell: extend it over the empty cells to the right and clip to them.
					numPixelsOverlap = handleCellOverflow(mLocalCell, mLocalText, numPixelsWide + cellInsetLeft, bounds, mLocalNeighborLocation.numVisibleCellsAway, mLocalCellFormat.numberFormatIndex);
					mLocalCellFormat.horizAlignment = 1;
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
					if (mLocalCell.type == 1)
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
				if (mLocalCellFormat.horizAlignment == 2)
					cellInsetLeft = (cellContentWidth - numPixelsWide) >> 1;
				else if (mLocalCellFormat.horizAlignment == 3)
					cellInsetLeft = cellContentWidth - numPixelsWide;
				else
					cellInsetLeft += 1;

				// Determine the vertical string cell offset based on the alignment and 
				// height of the string in the cell.
				if (mLocalCellFormat.vertAlignment == 1)
					cellInsetTop = (bounds.height - renderedTextHeight) >> 1;
				else if (mLocalCellFormat.vertAlignment != 0)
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
					if ((mLocalFontFormat.faceFlags & 0x600) != 0 && mLocalCell.type != 3)
					{
						textX = x + 1;
						if (mLocalCell.type == 1)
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
				mDataProvider.isWorksheetActionAllowed(6))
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
		int align = 1;
		switch (cellType)
		{
		case 3:
			if (!isTextFormat)
				align = 3;
			break;
		case 4:
		case 5:
			align = 2;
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
				if (mLocalNeighborCell.type == 2)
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
				else if (mLocalNeighborCell.type == 1)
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
		case 1:
		case 2:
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
						if (mLocalNeighborCell.type != 1)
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
		case 3:
		case 4:
		case 5:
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
