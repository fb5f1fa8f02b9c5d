package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;

import java.util.Vector;

/**
 * The TrackedText class aggregates the text changed tracking info for the paragraph
 * parser.  Because we don't get the information incrementally, we need to aggregate
 * it, so that we can create the Translatable Styles structure from all the change
 * text.  This class also converts the change info into the translation output structures.
 */
class TrackedText
{
    /***************************************************************************/
    // Private Data Members
    private Vector mTrackedItems = new Vector();     // The list of tracked items.
    /**
     * handleStart and handleEnd must be paired, so this never drops below zero.
     */
    private int mLevel;                      // What is the current tracked change nesting level
    private IntVector mOffsets;                       // The data structure holding the offsets for the tracked change
                                             // file in the temp storage file.
    private DataBuffer mData;                      // The data for the tracked change in the temp storage file.

    /***************************************************************************/
    // Construction
    TrackedText(IntVector offsets, DataBuffer data)
    {
        mOffsets = offsets;
        mData = data;
    }

    /***************************************************************************/
    // Public Methods
    void handleStart(int iCP, int authorIndex, int date)
    {
        // Items are reused per nesting level. The vector grows only the first time a level is
        // reached, so its size is the deepest level seen.
        TrackedItem item;
    
        // Do we have an existing item at the current level, if not create one.
        if (mTrackedItems.size() <= mLevel)
        {
            mTrackedItems.addElement(item = new TrackedItem());
        }
        else
        {        
            item = (TrackedItem)mTrackedItems.elementAt(mLevel);
        }
    
        // Store the info, but wait until the end to write it, as we won't know the end
        // CP otherwise.
        item.startCp = iCP;
        item.author = authorIndex;
        item.date = date;
        mLevel++;
    }

    /*************************************************************************/
    void handleEnd(int iCP)
    {
        // Each end closes the innermost open change. An end with no matching start makes the index
        // -1, and elementAt throws.
        mLevel--;
        // An empty or reversed range writes nothing but still closes the level.
        TrackedItem item = (TrackedItem)mTrackedItems.elementAt(mLevel);
    
        // Make sure we have enough information to write
        if (item.startCp < iCP)
        {
            // Add in the start range if needed
            if (mOffsets.lastElement() < item.startCp)
            {
                // Each offset ends a run, and the two ints written after it describe the text
                // before it. The gap before startCp gets the enclosing change, or -1 and 0 at top
                // level.
                mOffsets.addElement(item.startCp);
                if (mLevel == 0)
                {
                    // If we are at the top level, then just write that the text doesn't have any tracked changes
                    mData.writeInt(-1);
                    mData.writeInt(0);
                }
                else
                {
                    // Otherwise, we need to get the parent tracked change information
                    TrackedItem prevItem = (TrackedItem)mTrackedItems.elementAt(mLevel - 1);
                    mData.writeInt(prevItem.author);
                    mData.writeInt(prevItem.date);
                }
            }        
            // Example at top level with offsets [0], start 10 and end 20: offsets become [0, 10,
            // 20], and data holds -1, 0, then author, date.
            mOffsets.addElement(iCP);
            mData.writeInt(item.author);
            mData.writeInt(item.date);
        }
    }
    
    /*************************************************************************/
    //  Private Data Structures
    private static final class TrackedItem
    {
        int startCp;
        int author;
        int date;
    }
}
