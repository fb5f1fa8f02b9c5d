package com.quanetro.dxtg.wtg;

import java.io.EOFException;

/* Plex classes used for tracking revisions.
 * See Plex for an explanation of columns and rows.
 * The Author Index is stored in the first column.
 * DateTime is in the second 32 bit column.
 */
abstract class TrackChangePlex extends WordToGoRangePlex
{
    /**
     * -1 is the same marker isTracked treats as untracked, so it is the default before any author
     * is set.
     */
    protected boolean mTrackChanges  = false;
    protected int mCurrAuthorIndex   = -1;
    protected int mCurrDateTime;

    void setTrackChanges( boolean trackChanges, int authorIndex, int dateTime )
    {
        mTrackChanges = trackChanges;
        mCurrAuthorIndex = authorIndex;
        mCurrDateTime = dateTime;
    }

    
    /**
     * Like findNextTracked, this stops before index getNumItems() - 1, so that final item is never
     * tested. A plex with one item or none returns false.
     */
    boolean hasTrackedChange()
    {
        boolean hasTrackedChange = false;
        int range = getNumItems() - 1;

        for( int index = 0; index < range; index++ ) {
            if ( isTracked( index ) ) {
                hasTrackedChange = true;;
                break;
            }
        }

        return( hasTrackedChange );
    }

    
    /* A cp is tracked if it is tracked by any author.
     */
    boolean isTracked( int offset )
    {
        try {
            // Initialize
            mData.setPosition( mDataSize * offset );;
            // The first int of each record is the author index, and any negative value means
            // untracked. An index past the data raises EOFException, which is rethrown as
            // WordToGoException.
            int authorId = mData.readInt();
            return( authorId >= 0 );
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
    }

    
    /* retuns true if offset is tracked by the specified authorId.
    */
    boolean isTracked( int offset, int authorId )
    {
        try {
            // Initialize
            mData.setPosition( mDataSize * offset );
            int testAuthorId = mData.readInt();
            // Exact match, so authorId -1 matches ranges that untracking wrote as -1.
            return( testAuthorId == authorId );
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
    }

    
    /* If cp is tracked, extends the range until it hits the end or a change of authorId.
     * If not tracked, returns the next tracked cp, or -1 if end of doc.
     */
    int getNextTracked( int cp )
    {
        int nextTracked = -1;
        int range = getRangeIndex( cp );

        if ( isTracked( range ) ) {
            // we are already tracked so get the start of this changed section
            nextTracked = getRevisionStartCp( cp );

            if ( nextTracked < cp ) {
                // cp was withing the tracked revision so calculate the next tracked
                int endOfTrackedRange = getRevisionEndCp( cp );
                range = getRangeIndex( endOfTrackedRange );

                if ( isTracked( range ) ) {
                    // the revison that followed this one was tracked so output this range
                    nextTracked = endOfTrackedRange;
                }
                else {
                    // this revision was not tracked, so look for the next one
                    range = findNextTracked( range + 1 );
                    if ( range != -1 ) {
                        nextTracked = getCharOffsetFromIndex( range );
                    }
                    else {
                        nextTracked = -1;
                    }
                }
            }
        }
        else {
            // not tracked so look for the next one
            range = findNextTracked( range + 1 );
            if ( range != -1 ) {
                nextTracked = getCharOffsetFromIndex( range );
            }
            else {
                nextTracked = -1;
            }
        }
        
        return( nextTracked );
    }

    
    /* If cp is tracked, returns the start of the range.
     * If cp is not tracked, returns the previous tracked cp, or -1 if start of doc.
     */
    int getPrevTracked( int cp )
    {
        int nextTracked = -1;
        int range = getRangeIndex( cp );

        if ( isTracked( range ) ) {
            // we are already tracked so get the start of this the range
            nextTracked = getRevisionStartCp( cp );
        }
        else {
            // not tracked so look for the previous tracked range
            range = findPrevTracked( range - 1 );

            if ( range != -1 ) {
                // need to find the end of the range
                nextTracked = getRevisionStartCp( getCharOffsetFromIndex( range + 1 ) - 1 );
            }
            else {
                nextTracked = -1;
            }
        }
        return( nextTracked );
    }

    
    /* Helper for getNextTracked to find the next tracked cp.
     */
    private int findNextTracked( int index )
    {
        int next = -1;
        int range = getNumItems() - 1;

        for( ; index < range; index++ ) {
            if ( isTracked( index ) ) {
                next = index;
                break;
            }
        }
        return( next );
    }

    
    /* Helper for getPrevTracked to find the previous tracked cp.
     */
    private int findPrevTracked( int index )
    {
        int prev = -1;

        for( ; index >= 0; index-- ) {
            if ( isTracked( index ) ) {
                prev = index;
                break;
            }
        }

        return( prev );
    }

    
    /* If cp is tracked, retuns the offset where the author last changed.
     */
    protected int getRevisionStartCp( int cp )
    {
        int startCp;

        try {
            int index = getRangeIndex( cp );
            mData.setPosition( mDataSize * index );
            int authorId = mData.readInt();

            int startRecordOffset = index - 1;
            for( ; startRecordOffset >= 0; startRecordOffset-- ) {
                mData.setPosition( mDataSize * startRecordOffset );
                if ( mData.readInt() != authorId ) {
                    break;
                }
            }

            startCp = getCharOffsetFromIndex( startRecordOffset + 1 );
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
        return( startCp );
    }


    /* Following a revision, return the next start offset.
     */
    protected int getRevisionEndCp( int cp )
    {
        int endCp;
        
        try {
            int index = getRangeIndex( cp );
            int range =  getNumItems() - 1;
            mData.setPosition( mDataSize * index );
            int authorId = mData.readInt();

            int range2 = index + 1;
            for( ; range2 < range; range2++ ) {
                mData.setPosition( mDataSize * range2 );
                if ( mData.readInt() != authorId ) {
                    break;
                }
            }

            endCp = getCharOffsetFromIndex( range2 );
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
        return( endCp );
    }


    /* Gets the author and cp range for the revision containing the given cp.
     */
    void getRevision( int cp, Revision revision )
    {
        try {
            int index = getRangeIndex( cp );
            
            // Initialize
            mData.setPosition( mDataSize * index );
            revision.authorIndex = mData.readInt();
            revision.dateTime = mData.readInt();
            revision.cp = getRevisionStartCp( cp );
            revision.len = getRevisionEndCp( cp ) - revision.cp;
        }
        catch( EOFException ee ) {
            throw new WordToGoException( ee );
        }
    }
}
