package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.glue.XYPoint;
import com.quanetro.dxtg.common.glue.XYRect;

public final class WordToGoView implements Listener
{
    /**
     * Per-window state. While a window is active its scroll, cursor, size and scrollbar values are
     * mirrored in the WordToGoView fields and copied back only by setActiveWindow.
     */
    private static class ViewWindow {
        public int domain           = 0;

        // The string title of the window
        public String title         = null;

        // The title bar portion of the window
        public XYRect titleBar      = new XYRect();

        // The location and bounds of the window
        public XYRect location      = new XYRect();

        // The start and end offsets of this window's data
        public int startOffset      = -1;
        public int endOffset        = -1;

        // The scrollbars
        public XYRect vertScrollbar   = new XYRect();
        public XYRect horzScrollbar   = new XYRect();

        // The scrollable width
        public int scrollableWidth    = 0;

        // Scroll and cursor positions
        public int scrollYPos         = 0;
        public int scrollXPos         = 0;
        public int cursorXPos         = -1;
        public int cursorYPos         = -1;

        // The pixel location of this data block
        public int startPixel       = 0;
        // The number of pixels in this block
        public int numPixels        = 0;

        // Does this window have focus?
        public boolean focus        = false;

        /**
         * Includes the scrollbar strips, which lie outside location to the right and below.
         */
        public boolean contains(final int x, final int y) {
            return location.contains(x, y) ||
                   vertScrollbar.contains(x, y) ||
                   horzScrollbar.contains(x, y);
        }
    }

    // The line manager
    private LineManager mLineManager      = new LineManager();

    // The size of our offscreen
    private int mOffscreenWidth;
    private int mOffscreenHeight;

    // The server for getting document data
    private DataProvider mDataProvider;

    // The current selection
    private DataRange mCurrentSelection     = new DataRange();
    private DataRange mCurrentNormSelection = new DataRange();

    // The cell selection level for the current document selection
    private int mSelectionTableLevel      = -1;

    // The resource manager for getting all our resources
    private ResourceManager mResourceManager;

    // The array of rects that specify the global selection
    private XYRect [] mSelectionRects     = {new XYRect(), new XYRect(),
                                             new XYRect()};

    // Whether the view is in cell mode
    private boolean mInCellMode            = false;

    // The canvas manager
    private CanvasManager mCanvasManager;

    // The pool of reusable objects
    private WordToGoObjectPool mObjectPool  = null;

    // The children windows
    private int mActiveWindowIdx          = -1;
    private int mFocusWindowIdx           = -1;
    private ViewWindow mActiveWindow      = null;
    /**
     * Index 1 is closed by showSelection when the selection moves into domain 0.
     */
    private ViewWindow [] mWindows        = new ViewWindow[2];

    // Scrollbar state
    private XYRect mVertScrollbar         = null;
    private XYRect mHorzScrollbar         = null;

    // Scroll and cursor positions of the active window
    private int mScrollYPos               = 0;
    private int mScrollXPos               = 0;
    private int mCursorXPos               = -1;
    private int mCursorYPos               = -1;

    // The scrollable width
    private int mScrollableWidth          = 0;

    /**
     * Debug check that each visible paragraph's stored height equals the sum of its line heights
     * in the line manager. Failures are reported only through Debug.debug_assert.
     */
    private void verifyIntegrity(int start, int end) {
        DataRange para  = (DataRange)mObjectPool.getInstance(0);

        ParaBounds bounds =
            (ParaBounds)mObjectPool.getInstance(3);

        LineInfo line   = (LineInfo)mObjectPool.getInstance(9);

        DataRange range     = (DataRange)mObjectPool.getInstance(0);
        DataRange rowRange  = (DataRange)mObjectPool.getInstance(0);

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
                        while (dataType == 1 &&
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
            (DataRange)mObjectPool.getInstance(0);
        DataRange tableRange    =
            (DataRange)mObjectPool.getInstance(0);
        ParaBounds paraBounds   =
            (ParaBounds)mObjectPool.getInstance(3);
        DataRange rowCellRange  =
            (DataRange)mObjectPool.getInstance(0);

        int domain, totalHeight;

        for (domain = 0; domain < 4; domain++) {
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
            (XYRect)mObjectPool.getInstance(12);

        // The location of the block we're highlighting
        VerticalBlockLocation block         =
            (VerticalBlockLocation)mObjectPool.getInstance(11);

        // Cache the current selection
        DataRange selection                 =
            (DataRange)mObjectPool.getInstance(0);
        DataRange normalizedSelection       =
                (DataRange)mObjectPool.getInstance(0);

        // Create a render state
        RenderParams renderParams           =
            (RenderParams)mObjectPool.getInstance(10);

        // The place to render from
        XYPoint renderPoint                 =
            (XYPoint)mObjectPool.getInstance(13);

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
                0 &&
                message.mType != 10 &&
                mWindows[1] != null) {
            // Window 1 is closed when the selection moves into domain 0, unless the show type is
            // 10.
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
            (VerticalBlockLocation)mObjectPool.getInstance(11);
        RenderParams renderParams       =
            (RenderParams)mObjectPool.getInstance(10);
        XYRect mOnscreenRect            =
            (XYRect)mObjectPool.getInstance(12);
        XYRect [] rects                 = mSelectionRects;
        XYPoint renderPoint             =
            (XYPoint)mObjectPool.getInstance(13);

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
            throw new WordToGoException(-1039);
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
        case 2:
        case 3:
        case 9:
            dontNeedToShowAll   = false;
            followActiveEdge    = false;

            break;

        case 4:
            forceTop            = true;

            break;

        default:
            dontNeedToShowAll   = false;
            followActiveEdge    = true;
        }

        // Look up the data range at the selection's check position
        DataRange row   = (DataRange)mObjectPool.getInstance(0);

        getFullDataRange(getCharToCheck(selection), 0, null, row);

        mObjectPool.releaseInstance(row);

        // The visible part of the selection
        XYRect intersectRect    =
            (XYRect)mObjectPool.getInstance(12);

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
            if (showSelectionType == 8) {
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
            (DataRange)mObjectPool.getInstance(0);
        VerticalBlockLocation block =
            (VerticalBlockLocation)mObjectPool.getInstance(11);

        // Get the range for the domain
        if (domain == 4) {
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
        newWindow.numPixels     = domain != 4 ?
                                  mDataProvider.getNumPixels(domain) : getNumPixelsForTextbox(textBoxOffset);

        // Pick the window title for the domain
        switch (domain) {
        // Domain 0 has no title.
        case 0:
            break;

        case 1:
            newWindow.title = mResourceManager.loadString(2);

            break;

        case 2:
            newWindow.title = mResourceManager.loadString(4);

            break;

        case 3:
            newWindow.title = mResourceManager.loadString(3);

            break;

        case 4:
            newWindow.title = mResourceManager.loadString(0);

            break;
        }

        // Set up the original position of the window
        if (domain != 0) {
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
}
