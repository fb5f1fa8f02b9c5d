package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Arrays;

/**
 * This class represents a "plex" (Data Structure) that is a list of
 * CP's.  CP's (character positions) are offsets into memory representing
 * a position between characters in the document.  For instance, a character
 * pos of 5 is between the 5'th and 6'th characters in the document (a zero
 * based system).
 * <p>
 * This plex can also have associated "parallel data".  A "parallel data"
 * entry is a collection of bytes that correspond to the associated CP in the
 * list of offsets (just like in java when element n of one array has a
 * parallel relationship to element n of another array).
 * <p>
 * Each element in a WordToGoPlex is undoable.
 */
public class WordToGoPointPlex
    extends WordToGoPlex
{
    /**
     * Add text.  mOffsets is an actual array of offsets for the text - the
     * size of any offsets after text 'atCp' are adjusted.
     */
    @Override
    public void addText(
        int atCp,
        int numChars )
    {
        // Find the first position >= the 'atCp', and adjust that.
        int index = findNextPointForward( atCp );

        // -1 means no point lies at or after atCp, so nothing shifts. A point exactly at atCp does
        // shift, so text typed at a point's cp ends up before that point.
        if ( -1 != index )
        {
            adjustOffsets( index, numChars, true );
        }
    }

    /**
     * Remove text.  Any points within the removed range need to be removed
     * from the plex (points have no meaning if they point to a character
     * that has been deleted).  The points after the range are shifted back
     * by the number of removed characters.
     */
    @Override
    public void removeText(
        int fromCp,
        int toCp )
    {
        // An empty plex has nothing to remove or shift.
        if ( mOffsets.size() > 0 )
        {
            // Find the last point that comes before the end of this range.
            int index = findNextPointBackward( toCp );

            // Walk backwards and remove every point inside this range.
            while ( index >= 0
                    && getCharOffsetFromIndex( index ) >= fromCp )
            {
                // Deleting from the highest index down leaves the indexes of earlier points
                // unchanged. Points at exactly toCp are not deleted; they are shifted below.
                // Example: points 3, 8, 12 and removing 5..10 deletes 8, then shifts 12 by -5 to
                // 7, giving 3, 7.
                deleteAt( index, true );
                index--;
            }

            // Adjust the cp's of the remaining points.
            adjustOffsets( index + 1, ( toCp - fromCp ) * -1, true );
        }
    }

    /**
     * Sets the cp stored at a specific index.
     */
    void setPointIndex(
        int index,
        int charOffset )
    {
        // No undo is recorded here and order is not checked. The caller must keep offsets
        // ascending, because every lookup in this class is a binary search.
        mOffsets.setElementAt( charOffset, index );
    }

    /**
     * Does a binary search to return the array index pointing to the cp
     * (as if the offsets were a list of int's that in the array)
     */
    int getPointIndex(
        int forThisIndex,
        boolean exactMatch )
    {
        int indexInOffsets;

        // Do a binary search to find this cp.
        indexInOffsets = Arrays.binarySearch(
            mOffsets.getArray( ),
            forThisIndex,
            0,
            mOffsets.size( ) - 1 );

        // A negative result means the cp was not found; it then encodes the
        // insertion point as -(insertionPoint) - 1.
        if ( exactMatch && indexInOffsets < 0 )
        {
            indexInOffsets = -1;
        }
        else if ( indexInOffsets < 0 )
        {
            // Converts -(insertionPoint) - 1 back to the insertion point. Example: -3 becomes 3,
            // then 2. With several equal cps, an exact hit may be any one of them.
            indexInOffsets *= -1;
            indexInOffsets--;
        }

        return indexInOffsets;
    }

    /**
     * Find the next refrence point
     */
    int findNextPointForward(
        int forThisCp )
    {
        int index = 0;
        int cp;
        boolean foundRange = false;

        if ( mOffsets.size() > 0 )
        {
            // The exact lookup runs first so that duplicate cps can be walked back to the first
            // one below.
            index = getPointIndex( forThisCp, true );

            // -1 means there is no exact match
            if ( -1 == index )
            {
                index = getPointIndex( forThisCp, false );

                // If we did not get an exact match, then find the next point
                // that comes after this.  For instance, if you ask for
                // 10 and the points are 5 and 15, return the index that
                // has 15.
                cp = getCharOffsetFromIndex( index );
                if ( cp < forThisCp && index < mOffsets.size() )
                {
                    index++;
                    cp = getCharOffsetFromIndex( index );
                }

                // If no point is at or after forThisCp, the result is -1.
                if ( cp >= forThisCp )
                {
                    foundRange = true;
                }
            }
            else
            {
                foundRange = true;
                
                // The binary search may land on any of several equal cps.
                cp = forThisCp;

                // Find the first one of these points (for instance,
                // handle the case of two or more points that have the
                // same offset (e.g., 10 10 10)  - we want to find the
                // first one in the list).
                while ( cp == forThisCp && index > 0 )
                {
                    cp = getCharOffsetFromIndex( index - 1 );

                    if ( cp == forThisCp )
                    {
                        index--;
                    }
                }
            }
        }

        return foundRange ? index : -1;
    }

    /**
     * Find the next refrence point backwards (only will return points that
     * come *before* the 'forThisCp' ).
     */
    int findNextPointBackward(
        int forThisCp )
    {
        int index = 0;
        int cp;
        boolean foundRange = false;

        if ( mOffsets.size() > 0 )
        {
            index = getPointIndex( forThisCp, true );

            // -1 means there is no exact match
            if ( -1 == index )
            {
                index = getPointIndex( forThisCp, false );

                // If we did not get an exact match, then find the next
                // point that comes *before* this. For instance, if you
                // ask for 10 and the points are 3 and 15, return the
                // index that has 3.
                cp = getCharOffsetFromIndex( index );
                if ( cp >= forThisCp && index > 0 )
                {
                    index--;
                    cp = getCharOffsetFromIndex( index );
                }

                // Only a point strictly before forThisCp counts. For cp 10 with points 10 and 15,
                // the result is -1.
                if ( cp < forThisCp )
                {
                    foundRange = true;
                }
            }
            else
            {
                // An exact hit is not itself a result. The loop skips every point equal to
                // forThisCp and succeeds only on a smaller one. If index 0 still equals forThisCp,
                // the result is -1.
                foundRange = false;
                cp = forThisCp;
                
                // Walk back until a point that comes *before* the cp is
                // found.
                while ( cp >= forThisCp && index > 0 )
                {
                    index--;
                    cp = getCharOffsetFromIndex( index );

                    if ( cp < forThisCp )
                    {
                        foundRange = true;
                    }
                }
            }
        }

        return foundRange ? index : -1;
    }

    /**
     * Tells if a range has a point in it.
     */
    public boolean doesRangeHavePoint(
        int fromCp,
        int ofLength )
    {
        boolean doesRangeHavePoint = false;
        int index = findNextPointForward( fromCp );

        // Make sure the returned cp actually applies to the range specified.
        if ( index >= 0 )
        {
            int returnedCp = getCharOffsetFromIndex( index );

            // The range is half-open. Example: fromCp 10 with ofLength 5 matches points 10 to 14
            // only, and ofLength 0 never matches.
            if ( returnedCp >= fromCp && returnedCp < fromCp + ofLength )
            {
                doesRangeHavePoint = true;
            }
        }

        return doesRangeHavePoint;
    }

    /**
     * Deletes a point at a specific index (this will record an undo change
     * if requested).
     */
    protected void deleteAt(
        int index,
        boolean trackChanges )
    {
        if ( trackChanges )
        {
            // The data and cp are captured before the removal below, so an undo can reinsert the
            // same offset and data at this index.
            copyDataToArray( index, mReadBuffer1 );

            addDeleteChange(
                index,
                getCharOffsetFromIndex( index ),
                mReadBuffer1 );
        }
        
        mOffsets.removeElementAt( index );

        // If there is a parallel array associated with this, it needs to be
        // manipulated accordingly.
        removeDataEntry( index );
    }

    /**
     * Inserts a point at a specific index (this will record an undo change
     * if requested).
     */
    protected void insertEntry(
        int index,
        int offset,
        byte[] parallelData,
        boolean trackChanges )
    {
        // The offset and its parallel data go in at the same index so that the two arrays stay
        // aligned. index must keep the offsets ascending.
        mOffsets.insertElementAt( offset, index );

        // If there is a parallel array associated with this, it needs to be
        // manipulated accordingly.
        insertDataEntry( index, parallelData );

        if ( trackChanges )
        {
            addInsertChange( index, offset, parallelData );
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
        deleteAt( subChange.mIndex, false );
    }

    /**
     * Redo a delete
     */
    @Override
    protected void redoDelete(
        GenericUndoChange change,
        PlexUndoChange subChange )
    {
        // Redoing a delete is the same removal as undoing an insert. It passes false, so the redo
        // records no new undo entry.
        undoInsert( change, subChange );
    }

    /**
     * Undo delete
     */
    @Override
    protected void undoDelete(
        PlexUndoChange subChange )
    {
        insertEntry(
            subChange.mIndex,
            subChange.mNewCharOffset,
            subChange.mNewData,
            false );
    }

    /**
     * Redo insert
     */
    @Override
    protected void redoInsert(
        PlexUndoChange subChange )
    {
        // Redoing an insert reinserts the recorded offset and data, with no new undo entry.
        undoDelete( subChange );
    }

    /**
     * Undo the shift.
     */
    @Override
    protected void undoShift(
        int cpThreshold,
        int shiftAmount )
    {
        // If there are any points to adjust...
        if ( mOffsets.size() > 0 )
        {
            // Find the first position >= the 'cpThreshold', and adjust that.
            int index = findNextPointForward( cpThreshold );
    
            // Makesure there are points to shift.
            if ( index >= 0 )
            {
                // false keeps the undo itself from being recorded. Points exactly at cpThreshold
                // are shifted as well.
                adjustOffsets( index, shiftAmount, false );
            }
        }
    }
}
