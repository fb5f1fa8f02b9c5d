package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

/**
 * Draws document paragraphs and tables, including nested tables through the drawCell and drawTable
 * recursion, and measures them when no fill rect is given.
 */
public final class WordToGoView implements Listener
{
	// members
	private DataProvider mDataProvider;
	private int mOffscreenWidth;			// width of an offscreen buffer
	private LineManager mLineManager = new LineManager();
	private DataRange mCurrentSelection = new DataRange();		
	private DataRange mCurrentNormSelection = new DataRange();		
	private WordToGoObjectPool mObjectPool = null;
	private boolean mSmoothScroll = true;
	/**
	 * Scratch objects reused by every drawParagraph call instead of allocating per call, so
	 * drawParagraph must not be re-entered while they are in use.
	 */
	private ParaBounds mDPParaBounds = new ParaBounds();
	private DataRange mDPDataRange = new DataRange();
	private LineInfo mDPLineInfo = new LineInfo();
	private ViewWindow mActiveWindow = null;
	/**
	 * -1 means not yet placed; the draw methods set each coordinate only while it is still -1, so
	 * the first spot drawn wins.
	 */
	private int mCursorXPos = -1;
	private int mCursorYPos = -1;
	
	private CanvasManager mCanvasManager;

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
						addViewBlock(visiblePara, mOffscreenWidth, paragraphHeight, 0);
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
		DataRange objectRange = (DataRange)mObjectPool.getInstance(0);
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
		DataRange rowRange = (DataRange)mObjectPool.getInstance(0);
		DataRange cellRange = (DataRange)mObjectPool.getInstance(0);
		// Pool indices 8, 12 and 3 yield the RowFormat, XYRect and ParaBounds used below. The
		// casts depend on those indices.
		RowFormat rowFormat = (RowFormat)mObjectPool.getInstance(8);
		XYRect debugRect = (XYRect)mObjectPool.getInstance(12);
		ParaBounds paraBounds = (ParaBounds)mObjectPool.getInstance(3);
		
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
				addViewBlock(rowRange, 0, rowHeight, 1);
			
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
					DataRange prevRowRange = (DataRange)mObjectPool.getInstance(0);
					RowFormat prevRowFormat = (RowFormat)mObjectPool.getInstance(8);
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
	
						ParaBounds selPbounds = (ParaBounds)mObjectPool.getInstance(3);
						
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
						ParaBounds selPbounds = (ParaBounds)mObjectPool.getInstance(3);
						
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
							addViewBlock(rowRange, width, rowHeight, 1);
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
	
	/**
	 *  This method will draw the contents of a cell
	 */
	
	private synchronized int drawCell(RenderEngine renderEngine, RenderParams renderParams, DataRange cellRange, XYRect drawRect, XYRect fillRect, int tableLevel)
	{
		// Pool index 10 yields a RenderParams, so nested content can lay out at the cell's own
		// width without changing the caller's params.
		DataRange nestedRange = (DataRange)mObjectPool.getInstance(0);
		int cellHeight = 0, nestedTableHeight = 0;
		RenderParams rp = (RenderParams)mObjectPool.getInstance(10);
		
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
}
