package com.quanetro.dxtg.wtg;

/* Plex class used for offset-range mappings.
 * This purpose of this class is to handle an additional
 * case. This case is used for inserts. If the current range,
 * does not have an author id, this is marked as the inserting author,
 * instead of having a range added.
 */
class TrackInsertPlex extends TrackChangePlex
{
    public void addText( int charOffset, int amount )
    {

        boolean addEntry = false;
        int index = getRangeIndex( charOffset );

        // While tracking, inserted text belongs to mCurrAuthorIndex. Inside that author's range
        // nothing is split.
        if ( mTrackChanges ) {
            // Do not do anything if already inserting the same author id.
            if ( !isTracked( index, mCurrAuthorIndex ) ) {
                int rangeOffset = getCharOffsetFromIndex( index);
                if ( ( charOffset == rangeOffset ) && (index > 0 )
                     && isTracked( index - 1, mCurrAuthorIndex ) ) 
                {
                    // Typing right after the current author's range extends that range instead of
                    // adding one.
                    --charOffset;
                }
                else {
                    addEntry = true;
                }
            }
        }
        else {
            // When not tracking, text inside a tracked range is split out. At a tracked start
            // after an untracked range, it joins the untracked range.
            if ( isTracked( index ) ) {
                int rangeOffset = getCharOffsetFromIndex( index);
                if ( ( charOffset == rangeOffset ) && ( index > 0 )
                     && !isTracked( index - 1 ) ) 
                {
                    --charOffset;
                }
                else {
                    addEntry = true;
                }
            }
        }

        super.addText( charOffset, amount );

        if ( addEntry ) {
            // Copy before overwriting, so the text after the insert keeps its original author.
            copyDataToArray( index, mReadBuffer1 );
            
            int entryIndex = charOffset + amount;
                insertEntry( entryIndex, mReadBuffer1, true, 0 );

            int rangeOffset = getCharOffsetFromIndex( index );
            if ( rangeOffset != charOffset ) {
                insertEntry( charOffset, null, true, 0 );
                ++index;
            }

            copyDataToArray( index, mReadBuffer1 );
            mData.setPosition( mDataSize * index );
            // Unlike the delete and format plexes, the new entry gets the current author and
            // dateTime. When not tracking, that is whatever those fields hold.
            mData.writeInt( mCurrAuthorIndex );
            mData.writeInt( mCurrDateTime );
            copyDataToArray( index, mReadBuffer2 );

            addDataChange( index, mReadBuffer1, mReadBuffer2, true );
        }
    }


    public void removeText(
        int     startOffset        // start offset of text, inclusive
        , int     endOffset        // end offset of text, non-inclusive
    ) {
        // Find to see if the last entry covers the end offset.
        int index = getRangeIndex( startOffset );
        int rangeOffset = getCharOffsetFromIndex( index );
        int nextRangeOffset = getCharOffsetFromIndex( index + 1 );
        // Move the boundary to where deletion begins, logging the old value before overwriting it.
        if ( ( endOffset >= nextRangeOffset )
             && startOffset > rangeOffset 
        ) {
            int[] array = mOffsets.getArray();
            addOffsetChange( index+1, array[index+1], startOffset );
            array[index + 1] = startOffset;                
        }

        super.removeText( startOffset, endOffset );
    }


    protected void adjustOffsets(
        int   startIndex         // index to start adjusting offsets
        , int adjustAmount       // amount to adjust the offsets by
        , boolean addChange
    ) {
        if ( addChange ) {
            addAdjustOffsetChange( startIndex, adjustAmount );
        }

        super.adjustOffsets( startIndex, adjustAmount, addChange );
    }


    /*******************************************
     * undo the operation by walking up the list
     * of undo objects 
     */
    void undo( GenericUndoChange undoChange )
    {
        if ( mExtendedChanges.isEmpty() ) {
            return;
        }

        // Changes are undone newest first so each one sees the state it produced.
        for( int i = mExtendedChanges.size() - 1; i >= 0; i-- ) {
            PlexUndoChange change = (PlexUndoChange)mExtendedChanges.elementAt( i );
            undoChange( undoChange, change );
        }
    }


    /*******************************************
     * redo the undo by walking down the list
     * of undo objects, in the reverse order
     * of undo
     */
    void redo( GenericUndoChange undoChange )
    {
        if ( mExtendedChanges.isEmpty() ) {
            return;
        }

        int size = mExtendedChanges.size();
        for( int i = 0; i < size; ++i ) {
            PlexUndoChange change = (PlexUndoChange)mExtendedChanges.elementAt( i );
            redoChange( undoChange, change );
        }
    }
}
