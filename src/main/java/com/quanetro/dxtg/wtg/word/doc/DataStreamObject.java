/*
 * Serves reads and writes on the OLE file's "Data" stream using two kinds of edit: chunks that
 * overwrite bytes inside the original stream, stored per start offset in mStreamChanges, and bytes
 * past the original end, kept in mNewData. read merges both with the original bytes. saveStream
 * writes the original bytes with the chunks spliced in, then the appended bytes, and drops all
 * edits.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntHashtable;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.IOException;

//gives access to the "Data" stream, keeping edits in memory until the stream is saved
public class DataStreamObject
{
	private OLEFile mOLEFile;
	private int mStreamIndex;
	private int mStreamSize;
	/**
	 * Maps a start offset inside the original stream to the byte array written there; a second
	 * write at the same offset replaces the first.
	 */
	private IntHashtable mStreamChanges = new IntHashtable();
	private DataBuffer mNewData = new DataBuffer( false );

	DataStreamObject( OLEFile file ) throws IOException
	{
		reinit( file );
	}
	
	void reinit( OLEFile file ) throws IOException
	{
		mOLEFile = file;
		mStreamIndex = mOLEFile.getStreamIndex( "Data" );
		
		// With no "Data" stream the size is 0, so every offset is treated as appended data.
		if( mStreamIndex != -1 )
		{
			mStreamSize = mOLEFile.getStreamSize( mStreamIndex );
		}
		else
		{
			mStreamSize = 0;
		}
		
		mStreamChanges.clear();
		mNewData.setLength( 0 );
	}
	
	int read( int streamOffset, byte buffer[], int bufferOffset, int numBytes ) throws IOException
	{
		int numBytesRead;
		
		//deal with new data
		if( streamOffset < mStreamSize )
		{
			// A read that starts inside the original stream takes its bytes only from that stream
			// plus overlays, never from mNewData.
			numBytesRead = mOLEFile.readStream( mStreamIndex, streamOffset, buffer, bufferOffset, numBytes );
			
			//lay the stored changes over the bytes read from the original stream
			int changeOffsets[] = new int[mStreamChanges.size()];
			mStreamChanges.keysToArray( changeOffsets );
			// Sorting ascending means that where chunks overlap, the one starting later is copied
			// last and wins.
			Arrays.sort( changeOffsets, 0, changeOffsets.length );
			for( int i=0; i<changeOffsets.length; i++ )
			{
				byte [] changedData = (byte [])mStreamChanges.get( changeOffsets[i] );
				// Clips each chunk to the span actually read; e.g. a 4-byte chunk at 10 and a read
				// at offset 12 of 8 bytes copies chunk bytes 2-3 into buffer positions 0-1.
				int start = Math.max( changeOffsets[i], streamOffset );
				int end = Math.min( changeOffsets[i] + changedData.length, streamOffset + numBytesRead );
				if( start < end )
				{
					System.arraycopy( changedData, start - changeOffsets[i], buffer, bufferOffset + start - streamOffset, end - start );
				}
			}
		}
		else
		{
			mNewData.setPosition( streamOffset - mStreamSize );
			numBytesRead = mNewData.read( buffer, bufferOffset, numBytes );
		}
		
		return numBytesRead;
	}
	
	void write( int streamOffset, byte buffer[], int bufferOffset, int numBytes )
	{
		//deal with new data
		if( streamOffset < mStreamSize )
		{
			byte [] newData = Arrays.copy( buffer, bufferOffset, numBytes );
			mStreamChanges.put( streamOffset, newData );
		}
		else
		{
			// Appends may not leave a gap: with an original size of 100 and 10 appended bytes,
			// offset 110 extends mNewData while 111 throws.
			if( streamOffset > mStreamSize + mNewData.getLength() )
			{
				throw new WordToGoException( WordToGoErrors.INVALID_DATA_STREAM_WRITE_OFFSET );
			}
			
			mNewData.setPosition( streamOffset - mStreamSize );
			mNewData.write( buffer, bufferOffset, numBytes );
		}
	}
	
	int getEditedStreamSize()
	{
		return mStreamSize + mNewData.getLength();
	}
	
	void saveStream( OLEFile newFile, byte transferBuffer[] ) throws IOException
	{
		int i,numChanges,currOffset,changeOffsets[];
		
		numChanges = mStreamChanges.size();
		changeOffsets = new int[numChanges];
		currOffset = 0;
		
		mStreamChanges.keysToArray( changeOffsets );
		Arrays.sort( changeOffsets, 0, numChanges );
		
		for( i=0; i<numChanges; i++ )
		{
			//transfer contents of old
			transferStreamBytes( newFile, currOffset, changeOffsets[i], transferBuffer );
			
			byte [] changedData = (byte [])mStreamChanges.get( changeOffsets[i] );
			newFile.writeStream( changedData, 0, changedData.length );
			
			currOffset = changeOffsets[i] + changedData.length;
		}
		
		transferStreamBytes( newFile, currOffset, mStreamSize, transferBuffer );
		
		newFile.writeStream( mNewData.getArray(), mNewData.getArrayStart(), mNewData.getLength() );
		
		// Edits are cleared after saving, while mStreamSize and mOLEFile are left unchanged.
		mStreamChanges.clear();
		mNewData.setLength( 0 );
	}

	private void transferStreamBytes( OLEFile newFile, 
									  int startOffset, 
									  int endOffset, 
									  byte transferBuffer[] ) throws IOException
	{
		while( startOffset < endOffset )
		{
			int bytesToRead = Math.min( transferBuffer.length, endOffset - startOffset );
			int numBytesReadIn = mOLEFile.readStream( mStreamIndex, startOffset, transferBuffer, 0, bytesToRead );
			newFile.writeStream( transferBuffer, 0, numBytesReadIn );
			// Each pass advances by the count actually read, so a short read is continued on the
			// next pass.
			startOffset += numBytesReadIn;
		}
	}
}
