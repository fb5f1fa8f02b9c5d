package com.quanetro.dxtg.wtg;

/* This plex dynamically maintains text that has been deleted. 
 */
class TrackDeletePlex extends TrackChangePlex
{
    public void addText( int charOffset, int amount )
    {
        boolean addEntry = false;
        int index = getRangeIndex( charOffset );

        // Same rule as the format plex. Text at the start of a tracked range after an untracked
        // one joins the untracked range. Text inside a tracked range is split out below.
        if ( isTracked( index ) ) {
            int rangeOffset = getCharOffsetFromIndex( index);
            if ( ( index > 0 ) && ( charOffset == rangeOffset ) 
                 && !isTracked( index - 1 ) ) 
            {
                --charOffset;
            }
            else {
                addEntry = true;
            }
        }
        

        super.addText( charOffset, amount );

        if ( addEntry ) {
            // Copy before overwriting; the copy, inserted at charOffset + amount, keeps the
            // tracking of the text after the insert.
            copyDataToArray( index, mReadBuffer1 );
            
            int entryIndex = charOffset + amount;
                insertEntry( entryIndex, mReadBuffer1, true, 0 );

            int rangeOffset = getCharOffsetFromIndex( index );
            if ( rangeOffset != charOffset ) {
                insertEntry( charOffset, null, true, 0 );
                ++index;
            }

            // The inserted text is marked untracked (-1 author, 0 dateTime). Old and new records
            // are kept for undo.
            copyDataToArray( index, mReadBuffer1 );
            mData.setPosition( mDataSize * index );
            mData.writeInt( -1 );
            mData.writeInt( 0 );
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
            addOffsetChange( index + 1, array[index + 1], startOffset );
            array[index + 1] = startOffset;                
        }
        
        super.removeText( startOffset, endOffset );
    }
    

    protected void adjustOffsets(
        int   startIndex         // index to start adjusting offsets
        , int adjustAmount       // amount to adjust the offsets by
        , boolean addChange
    ) {
        // The shift is logged before delegating, and only when addChange is set.
        if ( addChange ) {
            // Add the adjust offset change to the GlobalUndoChange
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
