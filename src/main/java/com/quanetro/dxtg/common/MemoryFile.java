package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;

/**
 * Implements the RAFile interface using an in-memory buffer
 */
public class MemoryFile implements RAFile
{
	// All the data for this in-memory file, stored in an expandable DataBuffer.
	// The getLength() of the buffer is equivalent to the size of this file.
	private DataBuffer mFileData;
	
	/**
	 * Construct an empty in-memory file.
	 */
	public MemoryFile() 	
	{
		mFileData = new DataBuffer();
	}
	
	// See RAFile
	public int read(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) 	
	{
		// An offset equal to the size is accepted; only offsets beyond the end throw.
		if (fileOffset < 0)
			throw new IllegalArgumentException();
		else if (fileOffset > mFileData.getLength())
			throw new DocsToGoException(new EOFException());
		
		mFileData.setPosition(fileOffset);
		
		return mFileData.read(buffer, bufferOffset, numBytes);
	}
	
	// See RAFile
	public void write(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) 
	{
		if (fileOffset < 0)
			throw new IllegalArgumentException();
		
		int	fileSize = mFileData.getLength();
		
		// Writing past the end zero-fills the gap. fillN leaves the position at fileOffset, so the
		// data follows the gap: with size 10, a write at 15 first sets bytes 10..14 to 0.
		if (fileOffset > fileSize)
			fillN(fileSize, fileOffset - fileSize, 0);
		else
			mFileData.setPosition(fileOffset);
		
		mFileData.write(buffer, bufferOffset, numBytes);
	}
	
	// See RAFile
	public void insert(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) 
	{
		if (fileOffset < 0)
			throw new IllegalArgumentException();
		
		int fileSize = mFileData.getLength();
		// At or past the end there is no tail to shift, so this is a plain write that also
		// zero-fills any gap.
		if (fileOffset >= fileSize)
        	write(fileOffset, buffer, bufferOffset, numBytes);
		else
		{
			shiftData(fileOffset, numBytes);

			mFileData.setPosition(fileOffset);
			
			mFileData.write(buffer, bufferOffset, numBytes);
		}
	}
	 
	// See RAFile
	public void remove(int fileOffset, int numBytes) 
	{
		if (fileOffset < 0)
			throw new IllegalArgumentException();
		
		int	fileSize = mFileData.getLength();

		if (fileOffset + numBytes > fileSize)
			throw new DocsToGoException(new EOFException());
		
		// Pulls the tail down over the removed block. shiftData never shrinks the buffer, so the
		// truncation follows.
		shiftData(fileOffset + numBytes, -numBytes);

		mFileData.setLength(fileSize - numBytes);
	}

	// See RAFile
	public int getSize() 
	{
		return mFileData.getLength();
	}
	
	// See RAFile
	public void setSize(int newSize) 
	{
		if (newSize < 0)
			throw new IllegalArgumentException();

		int fileSize = mFileData.getLength();

		if (newSize > fileSize)
			fillN(fileSize, newSize - fileSize, 0);
		else if (newSize < fileSize)
			mFileData.setLength(newSize);
	}
	
	// See RAFile
	public void flush()
	{
	}

	/**
	 * Fill a block of numBytes in this file, starting at fileOffset, with the
	 * specified byteValue
	 * @param fileOffset File offset where the block gets filled in.
	 * @param numBytes How many bytes to fill starting at fileOffset
	 * @param byteValue The byte value to repeat for the block.
	 */
	private void fillN(int fileOffset, int numBytes, int byteValue)
	{
        byte [] tempBuffer = ByteArrayPool.getByteArray(0x10000);
        int bytesToWrite = Math.min(tempBuffer.length, numBytes);

        // Only the first bytesToWrite bytes are filled. Every later chunk is no larger because
        // numBytes only falls, so no unfilled byte is ever written.
        Arrays.fill(tempBuffer, (byte) byteValue, 0, bytesToWrite);
                    
        mFileData.setPosition(fileOffset);
        
        while (numBytes > 0)
        {
        	bytesToWrite = Math.min(tempBuffer.length, numBytes);
        	mFileData.write(tempBuffer, 0, bytesToWrite);
        	numBytes -= bytesToWrite;
        }
        
        ByteArrayPool.releaseByteArray(tempBuffer);
	}

	/**
	 * Copy data around when inserting or deleting a block
	 * @param fileOffset Offset where the de/insertion happened.
	 * @param distanceToMove How much to move.  Positive for inserting and negative for deleting.
	 */
	private void shiftData(int fileOffset, int distanceToMove)
	{
		int fileSize = mFileData.getLength();
		int	amountToBeMoved = fileSize - fileOffset;

		if (distanceToMove == 0)
			return;
		
        byte [] tempBuffer = ByteArrayPool.getByteArray(0x10000);
        int	currBlockSize = Math.min(tempBuffer.length, amountToBeMoved);
		// Inserting copies blocks from the end backwards and deleting copies from the start
		// forwards, so no block is overwritten before it is read. With size 100, offset 40 and
		// distance 10, bytes 40..99 move to 50..109.
		int	currCopyPos = (distanceToMove > 0) ? (fileSize - currBlockSize) : fileOffset;
		
		if (distanceToMove > 0)
		{
			// Grow first so writes past the old end fit.
			mFileData.setLength(fileSize + distanceToMove);
		}

		while (amountToBeMoved > 0)
		{
			mFileData.setPosition(currCopyPos);
			mFileData.read(tempBuffer, 0, currBlockSize);
			            
			mFileData.setPosition(currCopyPos + distanceToMove);
			mFileData.write(tempBuffer, 0, currBlockSize);
			
			amountToBeMoved -= currBlockSize;
			
			if (distanceToMove > 0)
			{
				currBlockSize = Math.min(tempBuffer.length, amountToBeMoved);
				// Backward: size the next block first, then step back by that size.
				currCopyPos -= currBlockSize;
			}
			else
			{
				// Forward: step past the block just copied, then size the next one.
				currCopyPos += currBlockSize;
				currBlockSize = Math.min(tempBuffer.length, amountToBeMoved);
			}
		}

		ByteArrayPool.releaseByteArray(tempBuffer);
		
		mFileData.setPosition(fileOffset + distanceToMove);
	}
}
