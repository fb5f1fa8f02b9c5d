package com.quanetro.dxtg.wtg;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;

public final class WordToGoView implements Listener {
    
    public static class WordToGoViewParameters {
        public CanvasManager offscreenCanvas = null;        
        public CanvasManager paginationCanvas = null;
        public DataProvider dataProvider;        
        public SelectionChanger selectionChanger;
        public ResourceManager resourceManager;
        public boolean compressTables = false;
        public int zoomLevel = 1000;
        public TrackChangeOptions trackChangeOptions = null;
        public WordToGoObjectPool objectPool;
        public ListenerManager listenerManager;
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
                                 (DataRange) mObjectPool.getInstance(0);                                      
                        DataRange totalRange =
                                 (DataRange) mObjectPool.getInstance(0);
                        DataRange textBoxRange =
                                 (DataRange) mObjectPool.getInstance(0);
                        int totalChars = mDataProvider.getTotalNumChars ();
                        // Progress is reported about every tenth of the text. For example, 5000
                        // chars gives chunkSize 500, so at most about ten updates. Under 10 chars,
                        // chunkSize is 0 and every block triggers an update.
                        int chunkSize = totalChars / 10;
                        
                        mDataProvider.getDomainRange(4,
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
                                  == -2) {
                                range.startOffset = mPaginationRenderParams.startOffset;
                                range.endOffset = range.startOffset + 1;
                                addViewBlock (range, 0, 0, 0);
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

                        mDataProvider.getDomainRange(4, totalRange);
                        // Raised by one so the loop below also visits the last offset that
                        // getDomainRange returns.
                        totalRange.endOffset++;

                        textBoxRange.startOffset = totalRange.startOffset;
                        while (textBoxRange.startOffset < totalRange.endOffset) {

                            if (mDataProvider.getDomain(textBoxRange.startOffset) ==
                                                -2) {
                                range.startOffset = mPaginationRenderParams.startOffset;
                                range.endOffset = range.startOffset + 1;
                                addViewBlock (range, 0, 0, 0);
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
                (PaginationUpdateMessage) mObjectPool.getInstance(6);

            // Values above 100 are clamped. Lower values pass through unchanged.
            if (percentComplete > 100) {
                percentComplete = 100;
            }
            mPercentComplete = percentComplete;
            msg.percent = percentComplete;
            msg.error = error;
            mListenerManager.broadcastMessage(
                5, msg);
            // Gives other threads a chance to react to the update before this one carries on.
            Thread.yield();
            // The message goes back to the pool as soon as the broadcast returns. Listeners must
            // copy what they need rather than keep msg.
            mObjectPool.releaseInstance(msg);
        }
    }    
    
    private static final class SelectionInfo {
        /** The character offset the user tapped on. */
        public int tapChar;
        /** The table nesting level of the tap. */
        public int tableLevel;
        /** The actual start and end offset of the selection. */
        public int startOffset;
        public int endOffset;
        /** True if the cursor is placed at the end of a line. */
        public boolean isCursorAtLineEnd;
        
        /**
         * -1 marks each offset as unset.
         */
        void reset() {
            tapChar = -1;
            tableLevel = -1;
            startOffset = endOffset = -1;
            isCursorAtLineEnd = false;
        }        
    }
    
    private static class ViewWindow {
        
        public int domain = 0;
        public String title = null;
        public XYRect titleBar = new XYRect();
        public XYRect location = new XYRect();
        public int startOffset = -1;
        public int endOffset = -1;
        public XYRect vertScrollbar = new XYRect();
        public XYRect horzScrollbar = new XYRect();
        public int scrollableWidth = 0;
        public int scrollYPos = 0;
        public int scrollXPos = 0;
        /**
         * -1 means no remembered cursor position.
         */
        public int cursorXPos = -1;
        public int cursorYPos = -1;
        public int startPixel = 0;
        public int numPixels = 0;
        public boolean focus = false;
        
        /**
         * Taps on either scrollbar count as hits on the window too.
         */
        public boolean contains (int x, int y) {
            return location.contains(x, y) ||
                   vertScrollbar.contains(x, y) ||
                   horzScrollbar.contains(x, y);
        }
    }

    private int mOffscreenHeight, mOffscreenWidth;
    private LineManager mLineManager = new LineManager();
    private DataProvider mDataProvider;
    private RenderEngine mRenderEngine;
    private CanvasManager mCanvasManager;
    private ResourceManager mResourceManager;
    private PaginationThread mPaginationThread;
    private CanvasManager mPaginationCanvasManager;
    private WordToGoObjectPool mObjectPool = null; 
    private boolean mSmoothScroll = true;
    private ViewWindow mActiveWindow = null;
    private XYRect mVertScrollbar = null;
    private XYRect mHorzScrollbar = null;
    private int mScrollYPos = 0;
    private int mScrollXPos = 0;
    private int mCursorXPos = -1;
    private int mCursorYPos = -1;
    private int mScrollableWidth = 0;    
    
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
