package com.quanetro.dxtg.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Accepts arrays of chunk start points and chunk lengths and presents the data
 * out of these chunks as a continuous stream.
 * It implements all methods required by the InputStream interface and it is used like
 * a normal InputStream.
 */
public class SegmentedStream extends InputStream
{
	private InputStream mStream;
	private int[] mChunkStarts;
	private int[] mChunkLens;

	/**
	 * -1 means no chunk is loaded yet. The first read then loads index 0. mSourcePos assumes the
	 * source starts at offset 0.
	 */
	private int mCurrChunkIndex = -1;
	private int mCurrChunkLen = 0;
	private int mSourcePos = 0;

	private byte[] mByteArray = new byte[1];


	/**
	 * Constructor for creating a SegmentedStream from one chunk
	 * 
	 * @param source
	 *            The source data stream
	 * @param start
	 *            Starting byte location of the chunk
	 * @param length
	 *            Length of the chunk
	 */
	public SegmentedStream(InputStream source, int start, int length)
	{
		mStream = source;
		mChunkStarts = new int[1];
		mChunkStarts[0] = start;

		mChunkLens = new int[1];
		mChunkLens[0] = length;
	}
	
	/**
	 * Constructor for creating a SegmentedStream from a group of chunks
	 * 
	 * @param source
	 *            The source data stream
	 * @param segmentStarts
	 *            Starting byte locations of each chunk
	 * @param segmentLengths
	 *            Lengths of each chunk
	 */
	public SegmentedStream(InputStream source, int[] segmentStarts, int[] segmentLengths)
	{
		mStream = source;
		mChunkStarts = segmentStarts;
		mChunkLens = segmentLengths;
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @return The next byte in the stream
	 */
	public int read() throws IOException
	{
		if (read(mByteArray, 0, 1) == 1)
			return 0xFF & mByteArray[0];
		else
			return -1;
	}

	/**
	 * Implementation of the InputStream interface
	 *
	 * @param b
	 *            The buffer to copy the data to
	 * @param off
	 *            The offset of buffer "b" where data may be assigned
	 * @param len
	 *            The max number of bytes to read from the stream
	 * @return The number of bytes that were copied to buffer "b"
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
	  int num, tot = 0;

	  while (tot < len) {
  	  //
  	  // If we've used up all of this plane, then get the next one.
  	  //
  	  if (mCurrChunkLen > 0) {

    	  // Each read is capped at what remains of the current chunk, so it never runs on into the
    	  // bytes after it.
    	  num = mStream.read(b, off + tot, Math.min(mCurrChunkLen, len - tot));
    	  // If the source hits its end, the loop breaks and returns whatever was gathered so far.
    	  if (num != -1) {
    	    tot += num;
    				
    			mCurrChunkLen -= num;
    			mSourcePos += num;
    			continue;
    		}
  	  }
	  	//Load the next chunk.  If we're out, then return.
  	  else if (loadNextChunk())
  			continue;

  	  break;
	  }

	  // -1 is returned only when nothing was read and len > 0. A zero-length request returns 0.
	  return (tot == 0 && len > 0) ? -1 : tot;
	}

	/**
	 * Calculates size of next chunk and sets up to read it.
	 * 
	 * @return True if there was another chunk.
	 */
	private boolean loadNextChunk() throws IOException
	{
	  //
	  // If we have used all of the planes, quit.
	  //
	  if ((mCurrChunkIndex + 1 >= mChunkStarts.length) || (mCurrChunkIndex + 1 >= mChunkLens.length))
	  	return false;
    	
	  //
	  // Get the next plane, and skip to the correct file position for it.
	  //
	  mCurrChunkIndex++;
	  // Chunks are taken in array order, and the shorter of the two arrays decides the count. A
	  // zero-length chunk yields no bytes and the next read moves straight on.
	  mCurrChunkLen = mChunkLens[mCurrChunkIndex];
		if ( mCurrChunkLen <= 0 )
			return true;
		
		//The next chunk may start before the current position, in which case
		//we have to seek backwards instead of skipping.
		if ( mCurrChunkLen > 0 && mChunkStarts[mCurrChunkIndex] < mSourcePos )
		{
			// Going backwards needs seek. A plain InputStream cannot revisit earlier bytes.
			if ( mStream instanceof SeekableStream )
			{
				SeekableStream seekable = (SeekableStream) mStream;
				seekable.seek( mChunkStarts[ mCurrChunkIndex ] );
			}
			else
			{
				throw new IOException( "Cannot seek backwards in SegmentedStream." +
				                       " Must pass SeekableStream to constructor." );
			}
		}
		else
		{
			// Forward gap: with mSourcePos 100 and a next start of 250, this skips 150.
			long remaining = mChunkStarts[ mCurrChunkIndex ] - mSourcePos;
			while ( remaining > 0 )
			{
				long skipped = mStream.skip( remaining );
				if ( skipped <= 0 )
				{
					if ( mStream.read() == -1 )
						break;
					skipped = 1;
				}
				remaining -= skipped;
			}
		}
		// Now positioned at the chunk start.
		mSourcePos = mChunkStarts[ mCurrChunkIndex ];

	  return true;
	}
}
