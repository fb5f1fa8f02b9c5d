package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;

import java.io.EOFException;

/* Plex class used for offset-range mappings.
 * This purpose of this class is to maintain a
 * special case where the current offset-range mapping
 * encompasses an editor change while offset-range
 * mapping in the character formatting plex only
 * encompasses a format change.
 */
class TrackCharFormatPlex extends TrackChangePlex
{
    private CharFormattingPlex      mCharFormatPlex; // Save this so we don't need to look up the parent.
    
    TrackCharFormatPlex( CharFormattingPlex charFormatPlex ) 
    {
        mCharFormatPlex = charFormatPlex;
    }

    
    /**
     * Starts from the author-based start, then steps back across boundaries of both plexes. It
     * stops at the first boundary where the difference between the document format and the tracked
     * format changes. The result is never before the author-based start.
     */
    protected int getRevisionStartCp( int cp )
    {
        int returnCp = super.getRevisionStartCp( cp );
        // Load the first format.
        int formatIndex = mCharFormatPlex.getRangeIndex( cp );
        int formatId  = mCharFormatPlex.getFormatIndex( formatIndex );
        int formatStart = mCharFormatPlex.getCharOffsetFromIndex( formatIndex );
        SparseCharFormat format1 = mFile.mCharFormats[formatId];

        // Load the tracked format.
        int trackedIndex    = getRangeIndex( cp );
        int trackedFormatId = getTrackedFormatIndex( trackedIndex );
        int trackedStart    = getCharOffsetFromIndex( trackedIndex ); 
        SparseCharFormat format2 = mFile.mCharFormats[trackedFormatId];

        int diff = format1.diff( format2 );

        // returnCp is currently at the beginning of the revision.
        // We need to continually work backward until we find where the 
        // tracked format is different from the revison format.
        while( ( formatStart > returnCp ) 
               || ( trackedStart > returnCp ) 
        ) {
            // When both starts coincide, both plexes step back together.
            if ( formatStart >= trackedStart ) {
                formatId = mCharFormatPlex.getFormatIndex( --formatIndex );
                format1 = mFile.mCharFormats[formatId];
            }

            if ( trackedStart >= formatStart ) {
                trackedFormatId = getTrackedFormatIndex( --trackedIndex );
                format2 = mFile.mCharFormats[trackedFormatId];
            }

            if ( diff != format1.diff( format2 ) ) {
                // We are no longer dealing with the same difference format, so quit.
                returnCp = Math.max( formatStart, trackedStart );
                break;
            }

            formatStart = mCharFormatPlex.getCharOffsetFromIndex( formatIndex );
            trackedStart = getCharOffsetFromIndex( trackedIndex ); 
        }
        
        return( returnCp );
    }


    /**
     * Mirror of getRevisionStartCp, walking forward. The result is never past the author-based
     * end.
     */
    protected int getRevisionEndCp( int cp )
    {
        int returnCp = super.getRevisionEndCp( cp );
        // Load the first format.
        int formatIndex = mCharFormatPlex.getRangeIndex( cp );
        int formatId  = mCharFormatPlex.getFormatIndex( formatIndex );
        int formatEnd = mCharFormatPlex.getCharOffsetFromIndex( formatIndex + 1 );
        SparseCharFormat format1 = mFile.mCharFormats[formatId];

        // Load the tracked format.
        int trackedIndex    = getRangeIndex( cp );
        int trackedFormatId = getTrackedFormatIndex( trackedIndex );
        int trackedEnd      = getCharOffsetFromIndex( trackedIndex + 1 );
        SparseCharFormat format2 = mFile.mCharFormats[trackedFormatId];

        int diff = format1.diff( format2 );

        // returnCp is currently at the end of the revision.
        // We need to continually work forward until we find where the 
        // tracked format is different from the revison format.
        while( ( formatEnd < returnCp ) 
               || ( trackedEnd < returnCp ) 
        ) {
            // When both ends coincide, both plexes step forward together.
            if ( formatEnd <= trackedEnd ) {
                formatId = mCharFormatPlex.getFormatIndex( ++formatIndex );
                format1 = mFile.mCharFormats[formatId];
            }

            if ( trackedEnd <= formatEnd ) {
                trackedFormatId = getTrackedFormatIndex( ++trackedIndex );
                format2 = mFile.mCharFormats[trackedFormatId];
            }

            if ( diff != format1.diff( format2 ) ) {
                // We are no longer dealing with the same difference so quit.
                returnCp = Math.min( formatEnd, trackedEnd );
                break;
            }

            formatEnd = mCharFormatPlex.getCharOffsetFromIndex( formatIndex + 1 );
            trackedEnd = getCharOffsetFromIndex( trackedIndex + 1 );
        }
        
        return( returnCp );
    }

    
    int getTrackedFormatIndex( int index )
    {
        try {
            // The format id is a short at byte 8 of the record, after the author and dateTime
            // ints. It indexes mFile.mCharFormats.
            mData.setPosition( mDataSize * index + 8 );
            return( mData.readShort() );
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
    }


    public void addText(
        int     charOffset
        , int   amount
    ) {
        boolean addEntry = false;
        int index = getRangeIndex( charOffset );

        // Text typed at the start of a tracked range that follows an untracked range is given to
        // the untracked range by moving the offset back one. Otherwise, text inside a tracked
        // range is split out below and marked untracked.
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
            // Copy the record before it is overwritten, so the text after the insert keeps the
            // original tracking. For example, a tracked range 10..20 that grows to 10..23 from an
            // insert of 3 at 15 ends up as 10..15 tracked, 15..18 untracked and 18..23 tracked.
            copyDataToArray( index, mReadBuffer1 );
            
            int entryIndex = charOffset + amount;
                insertEntry( entryIndex, mReadBuffer1, true, 0 );

            int rangeOffset = getCharOffsetFromIndex( index );
            if ( rangeOffset != charOffset ) {
                insertEntry( charOffset, null, true, 0 );
                ++index;
            }

            // The old record goes to mReadBuffer1 and the new one to mReadBuffer2, so undo can
            // restore it.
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
        // When a deletion starts inside a range and reaches the next boundary, that boundary is
        // moved to startOffset first and logged for undo. For example, with ranges 0..10 and
        // 10..20, removing 5..15 moves 10 to 5.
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
