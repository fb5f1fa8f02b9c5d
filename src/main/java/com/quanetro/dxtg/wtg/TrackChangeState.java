/*
 * Holds a track-changes state (author, date-time value and on/off flag) as a SaveChange record;
 * getLength predicts the byte count that serializeOut writes after the base record.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

/*******************************************
    * Keeps a track change state.  Used for redo and undo.
    */
    class TrackChangeState extends SaveChange
    {
        void reset()
        {
            super.reset();
            mType = SaveChangeTypes.TRACK_CHANGES_STATE;
            author = null;
            dateTime = 0;
            trackChanges = false;
        }

        int getLength()
        {
            int length = super.getLength();
            length += ( ( author == null ) ? 0 : author.length() * 2 );
            // The fixed 7 bytes are counted as the short length prefix, the int dateTime and the
            // flag byte; each author char adds 2.
            length += 7;

            return( length );
        }

        
        int serializeOut( DataBuffer stream )
        {
            int bytesWritten = super.serializeOut( stream );

            int length = ( author == null ) ? 0 : author.length();
            stream.writeShort ( length );

            for( int i = 0; i < length; ++i ) {
                stream.writeChar( author.charAt( i ) );
            }
                
            stream.writeInt( dateTime );
            stream.writeByte( trackChanges ? 1 : 0 );

            // Mirrors getLength; e.g. author "Ann" adds 2*3 + 7 = 13 bytes.
            bytesWritten += 2 * length + 7;
            return( bytesWritten );
        }

        String author;
        int dateTime;
        boolean trackChanges;
    }
