/*
 * Holds one 18-byte record per comment reference, at the same index as the reference plex: a dttm
 * int followed by zeroed fields. Records are inserted and removed by index, and the raw bytes are
 * loaded and saved as one block.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.Fib;

class AndRefExtra
{
    public static final int SIZE = 18;

    private Fib			mFib;
    private DataBuffer	mData;

    AndRefExtra( Fib fib )
    {
        mFib = fib;
        mData = new DataBuffer( false );
    }

    void removeEntry( int refIndex )
    {
        MemUtils.bufferRemove( mData, refIndex * SIZE, SIZE );
    }

    void insertEntry( int index, int dttm )
    {
        mData.setPosition( index * SIZE );
        // Appending at the end needs no gap; any other index first opens 18 bytes there, so later
        // records move up.
        if( mData.getPosition() != mData.getLength() )
            MemUtils.bufferInsert( mData, index * SIZE, SIZE );

        // Write the entry: dttm followed by zeroed fields.
        mData.writeInt( dttm );
        mData.writeShort( 0 );
        mData.writeInt( 0 );
        mData.writeInt( 0 );
        mData.writeInt( 0 );
    }

    boolean hasData()
    {
        return mData.getLength() != 0;
    }

    public void load( DataBuffer loadData )
    {
        // Empty input leaves the current records in place.
        if( loadData.getLength() != 0 )
        {
            mData.setLength( 0 );
            mData.write( loadData.getArray(), loadData.getArrayStart(), loadData.getLength() );
        }
    }

    public void save( DataBuffer saveData )
    {
        saveData.write( mData.getArray(), mData.getArrayStart(), mData.getLength() );
    }

    public void finalizeThis()
    {
        boolean mFixBroken = false;
        // Disabled: the data length is not written at finalize time.
        if(mFixBroken)
        {
            mFib.setDataLength( Fib.AND_REF_EXTRA, mData.getLength() );
        }
    }
}
