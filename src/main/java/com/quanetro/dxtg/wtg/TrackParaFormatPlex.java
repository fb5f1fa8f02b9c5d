package com.quanetro.dxtg.wtg;

/* Plex class used for tracked paragraph formatting ranges.
 */
class TrackParaFormatPlex extends TrackChangePlex
{

    public void removeText(
        int     startCharOffset    // start char offset of text, inclusive
        , int     endCharOffset    // end char offset of text, non-inclusive
    ) {
        // Removing only the final character just shrinks the last range.
        int lastNumber = mOffsets.lastElement();
        // For example, if the last offset is 50 and 49..50 is removed, the last offset becomes 49
        // and no range is dropped.
        if ( ( lastNumber == endCharOffset ) 
             && ( startCharOffset + 1 == endCharOffset ) 
        ) {
            adjustOffsets( mOffsets.size() - 1, -1, true );
        }
        else {
            super.removeText( startCharOffset, endCharOffset );
        }
    }
    

}
