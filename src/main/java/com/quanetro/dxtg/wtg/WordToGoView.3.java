package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.glue.XYRect;

/** 
 * OO wrapper for the WordToGo screen.
 */
public final class WordToGoView implements Listener {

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
        public int cursorXPos = -1;
        public int cursorYPos = -1;
        public int startPixel = 0;
        public int numPixels = 0;
        public boolean focus = false;
                
        public boolean contains(int x, int y) {
            return (location.contains(x, y) ||
                    vertScrollbar.contains(x, y) ||
                    horzScrollbar.contains(x, y));
        }
    }
    
    private int mOffscreenHeight;
    private int mOffscreenWidth;

    private LineManager mLineManager = new LineManager();

    private DataRange mCurrentSelection = new DataRange();
    // selection table level should only be set by getSelection
    private int mSelectionTableLevel = -1;
    private boolean mInCellMode = false;

    private WordToGoObjectPool mObjectPool = null;

    private boolean mSmoothScroll = true;

    private int mFocusWindowIdx = -1;
    private ViewWindow mActiveWindow = null;
    private ViewWindow[] mWindows = new ViewWindow[2];

    private XYRect mVertScrollbar = null;
    private XYRect mHorzScrollbar = null;

    private int mScrollYPos = 0;
    private int mScrollXPos = 0;   
    private int mCursorXPos = -1;
    private int mCursorYPos = -1;
    private int mScrollableWidth = 0;

    private DataProvider mDataProvider;
    private SelectionChanger mSelectionChanger;
    private ListenerManager mListenerManager;
    private ResourceManager mResourceManager;    
    private CanvasManager mCanvasManager;
    private RenderEngine mRenderEngine;    
    private PaginationThread mPaginationThread;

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
            case 4:
            forward = false;
            verticalScroll = true;
            break;

            case 5:
            forward = true;
            verticalScroll = true;
            break;

            case 6:
            forward = true;
            verticalScroll = false;                    
            break;

            case 7:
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
                if (type == 1) {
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
        LineInfo lineInfo = (LineInfo)mObjectPool.getInstance(9);
        ParaBounds paraBounds = (ParaBounds)
            mObjectPool.getInstance(3);
        VerticalBlockLocation vertLocation = (VerticalBlockLocation)
            mObjectPool.getInstance(11);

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

                    if (vertLocation.type == 1) {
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
            if (vertLocation.type == 1) {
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
                if (vertLocation.type == 1) {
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
        XYRect rect = (XYRect)mObjectPool.getInstance(12);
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
            // document pixel mScrollYPos + 260.
            if(amount > 0) {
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
            
            if(amount > 0) {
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
        DataRange range = (DataRange)mObjectPool.getInstance(0);
        mDataProvider.getBookmarkRange(index, range);
        
        mSelectionChanger.setSelection( range.startOffset, range.endOffset, 
            0 );

        sendShowSelectionMessage(9);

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
        if( jumpType == 2 && mScrollYPos == 0 ) {
            alreadyAtTop = true;
        }
        else if( jumpType == 3 &&
            ( docHeight < mOffscreenHeight || 
                mScrollYPos == docHeight - mOffscreenHeight ) ) {
            alreadyAtBottom = true;
        }

        if( !alreadyAtBottom && !alreadyAtTop ) {
            switch (jumpType) {
            case 0:
                alreadyAtTop = true;
                mScrollYPos = 0;
                break;

            case 1:
                alreadyAtBottom = true;
                mScrollYPos = maxPos;
                break;

            case 2:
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

            case 3:
                // Steps forward, then rounds down to a 5% mark. 400 becomes 475 and then 450, and
                // 430 becomes 505 and then 500. The result is clamped so the last page still fills
                // the window.
                posOutOfOneThousand += 75;
                mScrollYPos = (int)(
                    ((long)((posOutOfOneThousand - (posOutOfOneThousand%50))*
                        (long)docHeight))/1000);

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
                case 8:
                // Only the last step's result is kept in moveXResult.
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointUp( flags ); 
                }
                break;
                
                case 9:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointDown( flags ); 
                }
                break;
                
                case 10:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointLeft( flags ); 
                }
                break;
                
                case 11:
                for( int i = 0; i < distance; i++ ) {
                    moveXResult = moveInsertionPointRight( flags ); 
                }
                break;
                
                case 12:
                moveXResult = moveInsertionPointHome( flags ); 
                break;
                
                case 13:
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
               (flags & 1) != 0 ||
               mInCellMode == false ||
               whichWay == 12 || 
               whichWay == 13 ||
               mSelectionTableLevel > 0
               )  
             ) {

            // Pick the kind of selection message to send

            if ((flags & 1) != 0) {
                if (whichWay == 9 || 
                    whichWay == 8) {
                    cellWidth = 6;
                }
                else {
                    cellWidth = 7;
                }
            }
            else {
                cellWidth = 5;
            }
            
            sendShowSelectionMessage(cellWidth);
        }
        else if( (flags & 1) == 0 && 
                mInCellMode && mSelectionTableLevel == 0 ) {
            if (moveXResult) {
                // The cursor did not leave the cell, but we are on a character
                // so we want to update the cursor position to that character.
                if ((whichWay == 8) ||
                    (whichWay == 9)) {
                    sendShowSelectionMessage(8);
                }
            }
            else {
                // The insertion point could not move, so we just scroll
                // in the requested direction.
                switch(whichWay) {
                case 8:
                    scroll( true, -40);
                    break;
                case 9:
                    scroll( true, 40);
                    break;
                case 10:
                    scroll( false, -40);
                    break;
                case 11:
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
        DataRange range = (DataRange)mObjectPool.getInstance(0);
                
        if (mSelectionTableLevel < 0) {
            getSelection();
        }

        domain = mDataProvider.getDomain( mCurrentSelection.startOffset );
        mDataProvider.getDomainRange(domain, range);

        // A text box domain selects only the text box around the selection start, replacing the
        // domain range.
        if( domain == 4 ) {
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
    public synchronized boolean openSubDomainWindow(int domain)
    {
        int idx;
        boolean retval;
        int newDomain = 0;    
    
        // Domain 0 opens domain 2, domain 1 opens domain 1, and domain 2 opens domain 3. When the
        // document has none, a message is shown and no window opens.
        switch (domain) {
        case 0:
            newDomain = 2;
            retval = mDataProvider.checkForComments();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(4);
            }            
            break;

        case 1:
            newDomain = 1;
            retval = mDataProvider.checkForFootnotes();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(2);
            }            
            break;

        case 2:
            newDomain = 3;
            retval = mDataProvider.checkForEndnotes();
            
            if (retval == false) {
                mResourceManager.displayMessageLater(3);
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
                mResourceManager.displayMessageLater(0);
            }
            
            break;
            
        case 6:
            handled = handleFieldClick(offset);
            break;
            
        case 7: 
            GraphicViewMessage msg = (GraphicViewMessage)
                mObjectPool.getInstance(20);
                
            msg.charOffset = offset;
            mListenerManager.broadcastMessage(
                7, msg);

            mObjectPool.releaseInstance(msg);
            break;
            
        case 8:
            if (Debug.GREMLINS_RUNNING == false) {
                mResourceManager.displayMessageLater(1);         
            }
            
            break;
            
        case 9:
            if (stillPaginating == false) {
                TableOfContentsMessage tocMsg = new TableOfContentsMessage();
                tocMsg.charOffset = offset;
                
                mListenerManager.broadcastMessage(9,
                                                 tocMsg);
            }
            else {
                mResourceManager.displayMessageLater(13);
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
                    mObjectPool.getInstance(0);            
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
    
}
