package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener
{
	// model of the wrapped line layout
	private LineManager mLineManager = new LineManager();

    private WordToGoObjectPool mObjectPool = null;

	// cached vertical blocks, also used to calculate the maximum view width available for horizontal scrolling
	private IntVector mViewBlockStarts = new IntVector();
	/**
	 * Parallel with mViewBlockStarts: index i in all four vectors describes the same block, and
	 * any insert or remove must touch all four. Starts stay sorted ascending because the binary
	 * searches depend on it.
	 */
	private IntVector mViewBlockTypes = new IntVector();
	private IntVector mViewBlockWidths = new IntVector();
	private IntVector mViewBlockHeights = new IntVector();
	/**
	 * Last looked-up block: its absolute top pixel, start char and index. The three must always
	 * describe the same block.
	 */
	private int mCachedViewBlockPixel = 0;
	private int mCachedViewBlockChar = 0;
	private int mCachedViewBlockIndex = 0;
	
	private int mOffscreenWidth;
	private int mOffscreenHeight;
	
	private ParaBounds mParaBounds = new ParaBounds();
	private DataRange mVisiblePara = new DataRange();
	private DataRange  mRowRange = new DataRange();
	private RowFormat  mRowFormat = new RowFormat();

	private XYRect mDummyDrawRect = new XYRect();
	private RenderParams mRenderParams = new RenderParams();	// instance of rendering parameters for paginating

	private int mWrapUpdateShift = 0;
	private boolean mHitChangedPart = false;

    // view data
	private int mScrollYPos = 0;
	private ViewWindow mActiveWindow = null;
	
	// clients
    private DataProvider mDataProvider;
	private RenderEngine mRenderEngine;
	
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
			mObjectPool.getInstance(0);
		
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
            mObjectPool.getInstance(11);
		DataRange	dataRange = (DataRange)
			mObjectPool.getInstance(0);
		DataRange	domain = (DataRange)
			mObjectPool.getInstance(0);
		ParaBounds paraBounds = (ParaBounds)
			mObjectPool.getInstance(3);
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

}
