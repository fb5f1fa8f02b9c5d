package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

/**
 * This class represents a "plex" (Data Structure) that is a list of
 * ranges of character positions.  CP's (character positions) are
 * offsets into memory representing a position between characters in the
 * document.  For instance, a character pos of 5 is between the 5'th and
 * 6'th characters in the document (a zero based system).  Range n starts at
 * offset n and ends at offset n + 1.
 * <p>
 * This plex can also have associated "parallel data".  A "parallel data"
 * entry is a collection of bytes that correspond to the associated range in
 * the list of offsets (just like in java when element n of one array has a
 * parallel relationship to element n of another array).
 * <p>
 * Each element in a WordToGoPlex is undoable.
 */
public class WordToGoRangePlex
    extends WordToGoPlex
{
    /**
     * The range index found by the most recent lookup (used to speed up
     * nearby lookups).
     */
    protected int mRecentIndex;

    /**
     * Add text.  mOffsets is an actual array of offsets for the text - the
     * size of any offsets after text 'atCp' are adjusted.
     */
    @Override
    public void addText(
        int atCp,
        int numChars )
    {
        // Parallel entry n belongs to range n, which runs from offset n up to offset n + 1.
        int rangeIndex;
        int first;
        int last;

        if ( mOffsets.size() > 0 )
        {
            // Special treatment if we are to the right or left of the 1st
            // or last range
            first = mOffsets.firstElement();
            last = mOffsets.lastElement();

            // Text before the first offset shifts every offset, so adjustment starts at index 0.
            if ( atCp < first )
            {
                rangeIndex = -1;
            }
            else if ( atCp >= last )
            {
                // Text at or past the last offset shifts nothing, not even the last offset.
                rangeIndex = mOffsets.size();
            }
            else
            {
                // Get the range that this is affecting.
                rangeIndex = getRangeIndex( atCp );
            }

            // Adjust cps now
            adjustOffsets( rangeIndex + 1, numChars, true );
        }
    }

    /**
     * Remove text.  Any range boundaries inside the removed text are
     * removed from the plex, and the remaining offsets after the removed
     * text are shifted back.
     */
    @Override
    public void removeText(
        int fromCp,
        int toCp )
    {
        int startOfRange;
        int endOfRange;
        int index;

        // Must be inside of a range for this to make sense, and must be
        // deleting some chars for this to make sense.
        if ( mOffsets.size() > 0 && fromCp != toCp )
        {
            int last = mOffsets.lastElement();
            int first = mOffsets.firstElement();

            // Nothing to do if the removal starts after the last offset.
            if ( fromCp < last )
            {
                // Text from the first offset on is removed first; the part
                // before it then shifts all offsets (index -1).
                if ( fromCp < first )
                {
                    if ( toCp > first )
                    {
                        removeText( first, toCp );
                        toCp = first;
                    }

                    index = -1;
                }
                else
                {
                    // from/to reference
                    startOfRange = getRangeIndex( fromCp );

                    // Remove all of the range boundaries that fall between
                    // from and to (if start == end it's a no op).
                    endOfRange = getRangeIndex( toCp );
                    int n;

                    // Boundaries startOfRange + 1 through endOfRange are deleted from the top
                    // down, so the lower indexes stay valid. Example: offsets 0, 10, 20, 30 and
                    // removing 5..25 deletes 20, then 10, leaving 0, 30. The shift then gives 0,
                    // 10.
                    for ( n = endOfRange; n > startOfRange; n-- )
                    {
                        deleteAt( n, true );
                        endOfRange--;
                    }

                    index = endOfRange;
                }

                // Adjust the cp's of the remaining points.
                adjustOffsets( index + 1, ( toCp - fromCp ) * -1, true );
            }
        }
    }

    /**
     * Reset.
     */
    @Override
    public void reset(
        WordToGoFile file,
        IntVector offsets,
        DataBuffer parallelData )
    {
        // The cached index refers to the old offsets. It is cleared so the first lookup does not
        // start from a stale slot.
        mRecentIndex = 0;

        super.reset( file, offsets, parallelData );
    }

    /**
     * Returns the index of the range that contains the specified cp.  The
     * most recently found range and its neighbours are checked first.
     */
    public int getRangeIndex(
        int forThisCP )
    {
        int[] offsetArray = mOffsets.getArray();
        int size = mOffsets.size();

        // Get in bounds.
        if ( mRecentIndex >= size )
        {
            // Deletions can leave the cached index past the end.
            mRecentIndex  = 0;
        }

        int index;

        // Range i covers offset[i] <= cp < offset[i + 1]. The cached range and its two neighbours
        // are tried before a full search.
        if ( mRecentIndex + 1 < size
             && forThisCP >= offsetArray[ mRecentIndex ]
             && forThisCP < offsetArray[ mRecentIndex + 1 ] )
        {
            index = mRecentIndex;
        }
        else if ( mRecentIndex + 2 < size
             && forThisCP >= offsetArray[ mRecentIndex + 1 ]
             && forThisCP < offsetArray[ mRecentIndex + 2 ] )
        {
            index = mRecentIndex + 1;
        }
        else if ( mRecentIndex > 0
             && forThisCP >= offsetArray[ mRecentIndex - 1 ]
             && forThisCP < offsetArray[ mRecentIndex ] )
        {
            index = mRecentIndex - 1;
        }
        else
        {
            // Not near the recent range, do a full lookup.
            index =
                DataUtils.getRangeIndex( forThisCP, mOffsets );

            // Only a full lookup moves the cache. Hits on a neighbour leave it where it was.
            mRecentIndex = index;
        }

        return index;
    }

    /**
     * Deletes a range at a specific index (this will record an undo change
     * if requested).
     */
    protected void deleteAt(
        int index,
        boolean trackChanges )
    {
        if ( trackChanges )
        {
            // Removing boundary n merges ranges n - 1 and n. The merged range keeps range n's
            // data, so entry n - 1 is dropped. Callers therefore pass index >= 1.
            copyDataToArray( index - 1, mReadBuffer1 );

            addDeleteChange(
                index,
                getCharOffsetFromIndex( index ),
                mReadBuffer1 );
        }
        
        mOffsets.removeElementAt( index );

        // If there is a parallel array associated with this, it needs to be
        // manipulated accordingly.
        removeDataEntry( index - 1 );
    }

    /**
     * Inserts a range at a specific index (this will record an undo change
     * if requested).
     */
    protected void insertEntry(
        int forThisCP,
        byte[] parallelData,
        boolean trackChanges,
        int nChars )
    {
        // The new offset goes right after the range containing the cp.
        int index = getRangeIndex( forThisCP ) + 1;

        // The new boundary splits the range that contains forThisCP. Its data goes into slot
        // index, the part from forThisCP onward.
        mOffsets.insertElementAt( forThisCP, index );

        // If there is a parallel array associated with this, it needs to be
        // manipulated accordingly.
        insertDataEntry( index, parallelData );

        if ( trackChanges )
        {
            // Note that this is setting the new cp, so remember to factor
            // in how much is being added.
            if ( parallelData == null && mReadBuffer1 != null )
            {
                // No data was given, so record the entry's current data.
                parallelData = mReadBuffer1;

                copyDataToArray( index, parallelData );
            }

            addInsertChange(
                index,
                forThisCP + nChars,
                parallelData );
        }
    }

    /**
     * Undo an insert
     */
    @Override
    protected void undoInsert(
        GenericUndoChange change,
        PlexUndoChange subChange )
    {
        // This was an insert entry, so now we delete it.
        mOffsets.removeElementAt( subChange.mIndex );
        removeDataEntry( subChange.mIndex );
    }

    /**
     * Redo a delete
     */
    @Override
    protected void redoDelete(
        GenericUndoChange change,
        PlexUndoChange subChange )
    {
        // This repeats deleteAt's removal of data entry index - 1, without recording an undo.
        mOffsets.removeElementAt( subChange.mIndex );

        // Note that if you remove entry 1 (linked to range 1,2) you are
        // in fact removing parallel entry 0.
        removeDataEntry( subChange.mIndex - 1 );
    }

    /**
     * Undo delete
     */
    @Override
    protected void undoDelete(
        PlexUndoChange subChange )
    {
        // The offset goes right after the range containing the cp.
        int index = getRangeIndex( subChange.mNewCharOffset ) + 1;

        // Restores the boundary and puts the data back into slot index - 1. This mirrors what
        // deleteAt removed.
        mOffsets.insertElementAt( subChange.mNewCharOffset, index );

        // The parallel entry is associated with the previous offset.
        insertDataEntry( index - 1, subChange.mNewData );
    }

    /**
     * Redo insert
     */
    @Override
    protected void redoInsert(
        PlexUndoChange subChange )
    {
        // The offset goes right after the range containing the cp; one that went in after the
        // last range goes back there.
        int index = ( subChange.mIndex == mOffsets.size() ) ? subChange.mIndex :
                    getRangeIndex( subChange.mNewCharOffset ) + 1;

        mOffsets.insertElementAt( subChange.mNewCharOffset, index );

        // The data slot matches insertEntry, which puts it at index and not index - 1.
        insertDataEntry( index, subChange.mNewData );
    }

    /**
     * Undo the shift.
     */
    @Override
    protected void undoShift(
        int cpThreshold,
        int shiftAmount )
    {
        int index = 0;
        int x;

        // If there are any ranges to adjust...
        if ( mOffsets.size() > 0 )
        {
            // Nothing to shift if the threshold is past the last offset.
            x = mOffsets.lastElement();
            if ( cpThreshold < x )
            {
                // A threshold before the first offset leaves index at 0, so everything shifts. A
                // threshold at or past the last offset shifts nothing.
                if ( cpThreshold >= mOffsets.firstElement() )
                {
                    // Shift starting right after the range containing the
                    // threshold.
                    index = getRangeIndex( cpThreshold ) + 1;
                }

                adjustOffsets( index, shiftAmount, false );
            }
        }
    }
}
