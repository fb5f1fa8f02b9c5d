package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.common.glue.ZLibInputStream;
import com.quanetro.dxtg.common.glue.ZLibOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/** 
 * Simple compressed (ZLIB) random-access file.
 */
public final class PZFile implements com.quanetro.dxtg.common.RAFile {

	// pz file allocation table is an array of these objects which 
	// contain an index to a physical chunk in native file	
	private static final class ZipPart {
		/** uncompressed length of this part (used for random access) */
		int uncompressedSize;
		/** length of this part in the contents portion of the pz file*/
		int compressedSize;
		/** index into the physical parts table */
		int physicalPartIndex = -1;
	}
	
	// working buffer info is used when locating a file part to include
	// which buffer the part is in and the offset it starts in the data
	private static final class WorkingBufferInfo {
		/**
		 * Filled by getWorkingBuffer; startOffset is the logical file offset of the first byte of
		 * the part at partIndex.
		 */
		DataBuffer buffer;
		int partIndex;
		int startOffset;
	}
	
	// a ByteArrayOutputStream that gives direct access to its internal
	// byte[].  This avoids excess copying of the data when this is used
	private static final class AccessibleOutputStream extends ByteArrayOutputStream {
		AccessibleOutputStream() {
			super();
		}
		/** protected access to the internal byte[] */
		byte[] getArray() {
			// Returns the live internal array, which is only valid up to size() and can be longer
			// than the data.
			return buf;
		}
	}
	
	/** the native file the pz produces */
	private NativeFile mFile;
	/** path to the native file (for new file creation) */
	private String mFilePath;
	
	/** vector of ZipPart */
	private Vector mZipParts;
	
	/** holds sizes of all of the physical chunks on disk (in the native file) */
	private IntVector mPhysicalPartCapacities;
	
	/** buffer a */
	private DataBuffer mBufferA;
	/** buffer b */
	private DataBuffer mBufferB;
	
	/** index of the part in buffer a (in mZipParts) */
	private int mBufferAIndex;
	/** index of the part in buffer b (in mZipParts*/
	private int mBufferBIndex;
	
	/** dirty flag for buffer a */
	private boolean mIsBufferADirty;
	/** dirty flag for buffer b */
	private boolean mIsBufferBDirty;

	/** preferred size for buffers - above this the buffer should split up to 
	    minimize amount of data to decompress/compress writting small sizes
	    and also limit the amount of copying needed for insert/remove operations */
	private int mIdealBufferSize;

	/** default growth % a chunk will leave for expanded data written */
	private static final int DEFAULT_GROWTH_PERCENT = 20;

	/** size of header for the native pz file */
	private static final int FILE_HEADER_SIZE = 12;

	/** internal structure used to locate working buffers and return their data */
	private WorkingBufferInfo mLocalBufferInfo;

	/**
	 * A buffer index of -1 means that buffer holds no part.
	 */
	public PZFile() {
		mZipParts = new Vector();
		mPhysicalPartCapacities = new IntVector();
		mBufferA = new DataBuffer();
		mBufferB = new DataBuffer();
		mBufferAIndex = -1;
		mBufferBIndex = -1;
		mLocalBufferInfo = new WorkingBufferInfo();
	}
	
	/** open the compressed file with given maximum buffer size */
	public void open(String filePath, boolean createNewFile, int maxInitialUnzippedSize)
	throws IOException {
		// set ideal size to half this size
		mIdealBufferSize = maxInitialUnzippedSize / 2;
		// The ideal part size is half the given maximum, e.g. 65536 gives 32768; a maximum below 2
		// gives 0 and is rejected.
		if (mIdealBufferSize <= 0)
			throw new IllegalArgumentException();
		// A new file starts with one empty part so every offset lookup finds a part; the native
		// file is only created when data is first flushed.
		if (createNewFile) {
			mFile = null;
			mFilePath = filePath;
            mZipParts.addElement(new ZipPart());
		} else {
			mFile = new NativeFile(); // create the file
    		mFile.open(filePath, createNewFile);
    		parseMetaData(); // get the file index, etc ...
		}
	}
	public void close(boolean delete) {
		// When deleting, dirty buffers are discarded rather than compressed and written.
		if (!delete)
			flush();
		if (mFile != null)
			mFile.close(delete);
		// clear internal stuff
		mZipParts.setSize(0);
		mPhysicalPartCapacities.setSize(0);
		mBufferA.setLength(0);
		mBufferA.trim(); // release space
		mBufferB.setLength(0);
		mBufferB.trim(); // release space
		mBufferAIndex = -1;
		mBufferBIndex = -1;
		mIsBufferADirty = false;
		mIsBufferBDirty = false;
		mIdealBufferSize = 0;
	}

	public int read(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) {
		int numBytesReadIn = 0;
		while (numBytesReadIn < numBytes) {
			// first check the buffer that contains the current offset
			//  get buffer info, make sure buffer is loaded
			getWorkingBuffer(fileOffset, mLocalBufferInfo, false);
			DataBuffer workingBuffer = mLocalBufferInfo.buffer;
			int partIndex = mLocalBufferInfo.partIndex;
			int startOffset = mLocalBufferInfo.startOffset;
			// get the part & its size
			ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
			int endOffset = startOffset + part.uncompressedSize;
			// determine how many bytes to read (handling if we reach the end)
			int numBytesToRead = Math.min(numBytes - numBytesReadIn, endOffset - fileOffset);
			// This is zero only at end of file, so a read running past the end returns fewer bytes
			// than requested.
			if (numBytesToRead == 0)
				break;
			// move to the offset to read from
			workingBuffer.setPosition(fileOffset - startOffset);
			// read the data already in buffer
			workingBuffer.read(buffer, bufferOffset, numBytesToRead);
			// update info for next read
			numBytesReadIn += numBytesToRead;
			fileOffset += numBytesToRead;
			bufferOffset += numBytesToRead;
		}
		return numBytesReadIn;
	}
	public void write(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) {
		// Writing past the end first zero-fills the gap through setSize.
		if (fileOffset > getSize()) {
			setSize(fileOffset);
		}
		// try writing to the existing parts in the buffers 
		int numBytesWritten = 0;
		DataBuffer workingBuffer = null;
		int partIndex = 0;
		int startOffset = 0;
		ZipPart part = null;
		// First stage: overwrite bytes inside existing parts without changing their sizes.
		while (numBytesWritten < numBytes) {
			// first check the buffer that contains the current offset (& get it's part in the table)
			//  get buffer info, make sure this part is loaded & set write dirty flag
			getWorkingBuffer(fileOffset, mLocalBufferInfo, true);
			workingBuffer = mLocalBufferInfo.buffer;
			partIndex = mLocalBufferInfo.partIndex;
			startOffset = mLocalBufferInfo.startOffset;
			part = (ZipPart)mZipParts.elementAt(partIndex);
			// get the end offset of the part
			int endOffset = startOffset + part.uncompressedSize;
			// determine how many bytes to write (handling if we reach the end)
			int numBytesToWrite = Math.min(numBytes - numBytesWritten, endOffset - fileOffset);
			// write the data to the part, even if the part is empty there is already
			//  a 0 sized entry opened for this part so we can write without checking
			if (numBytesToWrite > 0) {
				workingBuffer.setPosition(fileOffset - startOffset);
				workingBuffer.write(buffer, bufferOffset, numBytesToWrite);
				// update info for next read
				numBytesWritten += numBytesToWrite;
				fileOffset += numBytesToWrite;
				bufferOffset += numBytesToWrite;
			}
			// if last part, stop looking for parts so we can go to following stage
			if (partIndex == mZipParts.size() - 1)
				break;
		}
		// continue writing to end of the file - usually (when appending)
		while (numBytesWritten < numBytes) {
			// if the part is too big we will need to split it up
			if (part.uncompressedSize >= mIdealBufferSize) {
				// split off the data past the ideal size into a new part
				//  and load the part that now contains the write offset
				splitZipPart(partIndex);
				// get buffer info, make sure buffer is loaded
				getWorkingBuffer(fileOffset, mLocalBufferInfo, true);
				// After a split the write offset lies in the new tail part, which splitZipPart
				// left in the other buffer.
				workingBuffer = mLocalBufferInfo.buffer;
				partIndex = mLocalBufferInfo.partIndex;
				startOffset = mLocalBufferInfo.startOffset;
				part = (ZipPart)mZipParts.elementAt(partIndex);
			}
			// calculate the offset where we'll stop writing for this cycle
			int endOffset = startOffset + mIdealBufferSize;
			// calculate how many bytes we will write (handles reaching end and stopping)
			int numBytesToWrite = Math.min(numBytes - numBytesWritten, endOffset - fileOffset);
			// write the data to the buffer 
			workingBuffer.setPosition(fileOffset - startOffset);
			workingBuffer.write(buffer, bufferOffset, numBytesToWrite);
			// update info for next read
			numBytesWritten += numBytesToWrite;
			fileOffset += numBytesToWrite;
			bufferOffset += numBytesToWrite;
			// Appending grows only the last part, at most up to mIdealBufferSize per pass; the
			// next pass splits it so a new part takes the rest.
			part.uncompressedSize += numBytesToWrite;
		}
	}
	public void insert(int fileOffset, byte[] buffer, int bufferOffset, int numBytes) {
		if (numBytes > 0) {
			if (fileOffset > getSize()) {
				setSize(fileOffset);
			}
			//  get buffer info, make sure buffer is loaded & set write dirty flag
			getWorkingBuffer(fileOffset, mLocalBufferInfo, true);
			DataBuffer workingBuffer = mLocalBufferInfo.buffer;
			int partIndex = mLocalBufferInfo.partIndex;
			int startOffset = mLocalBufferInfo.startOffset;
			// calculate the local insert position
			// start by moving and then write the new bytes
			int insertPosition = fileOffset - startOffset;
			// Opens a gap of numBytes at the insert position, which the write below fills.
			MemUtils.bufferInsert(workingBuffer, insertPosition, numBytes);
			workingBuffer.setPosition(insertPosition);
			workingBuffer.write(buffer, bufferOffset, numBytes);
			ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
			part.uncompressedSize += numBytes;
			// if this causes the buffer to be too large, split it up
			while (((ZipPart)mZipParts.elementAt(partIndex)).uncompressedSize > mIdealBufferSize * 2) {
				// Each split keeps mIdealBufferSize bytes and moves the tail into the next part,
				// held in the other buffer, so the next split can work on it. E.g. ideal 100 and a
				// part of 450 end as parts of 100, 100, 100 and 150.
				splitZipPart(partIndex++);
			}
		} //end if (numBytes > 0)
	}
	public void remove(int fileOffset, int numBytes) {
		// we loop from the last byte to be removed to the first byte
		//  because it makes the logic work out simpler for the first/last chunks
		//  NOTE: backspaceOffset is the boundary in the NEXT iteration
		int[] capacities = mPhysicalPartCapacities.getArray();
		int startOffset;
		// Walks from the end of the range toward its start, one part per pass; each pass locates
		// the part holding the byte just before backspaceOffset.
		for (int backspaceOffset = fileOffset + numBytes;
		backspaceOffset > fileOffset; backspaceOffset = startOffset) {
			//  get buffer info, make sure buffer is loaded & set write dirty flag
			getWorkingBuffer(backspaceOffset - 1, mLocalBufferInfo, true);
			DataBuffer workingBuffer = mLocalBufferInfo.buffer;
			int partIndex = mLocalBufferInfo.partIndex;
			startOffset = mLocalBufferInfo.startOffset;
			// get the part & its size
			ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
			int endOffset = startOffset + part.uncompressedSize;
			// if we're clearing the whole part, just delete it
			if ((startOffset < fileOffset) || (endOffset != backspaceOffset)) {
				//  calculate the local remove position
				int removePosition = Math.max(fileOffset - startOffset, 0);
				int numBytesToRemove = (backspaceOffset - startOffset) - removePosition;
				// shift the data over starting from the removal position, ends up overwriting the removed data
				MemUtils.bufferRemove(workingBuffer, removePosition, numBytesToRemove);
				part.uncompressedSize -= numBytesToRemove;
			} else {
				// remove from parts vector
				if (part.physicalPartIndex != -1)
					capacities[part.physicalPartIndex] *= -1;
				mZipParts.removeElementAt(partIndex);

				// based on which part we're removing, we need to adjust the
				// buffer index info so it won't be off when we are reloading
				// buffers below
				if (partIndex == mBufferAIndex) {
					// The dropped part was in one of the buffers, so that buffer is emptied
					// without flushing and the other buffer's index shifts down past the removed
					// slot.
					mIsBufferADirty = false;
					mBufferAIndex = -1;
					if (mBufferBIndex > partIndex)
						--mBufferBIndex;
				} else {
					mIsBufferBDirty = false;
					mBufferBIndex = -1;
					if (mBufferAIndex > partIndex)
						--mBufferAIndex;
				}
			}
		} //end for (..backspaceOffset
		// make sure there is one entry (could end up with 0 after removing all)
		if (mZipParts.isEmpty()) {
			// Restores the rule that there is always at least one part.
			mZipParts.addElement(new ZipPart());
		}
	}
	public int getSize() {
		// getting the size requires adding up all of the part lengths
		int byteCount = 0;
		// The size is the sum of all uncompressed part sizes, recomputed on every call.
		int numParts = mZipParts.size();
		for (int i = 0; i < numParts; i++) {
			byteCount += ((ZipPart)mZipParts.elementAt(i)).uncompressedSize;
		}
		return byteCount;
	}
	public void setSize(int newSize) {
		int fileSize = getSize();
		// if setting to larger than file size we need write data
		//  to append default (0) byte values to the end 
		if (newSize > fileSize) {
			// write more data - must be appending to the end
			byte[] fillerBuffer = new byte[Math.min(newSize - fileSize, 1024)];
			// Zeros are appended in slices of at most 1024 bytes, e.g. growing by 3000 writes
			// 1024, 1024 and 952.
			while (fileSize < newSize) {
				int numBytesToWrite = Math.min(newSize - fileSize, fillerBuffer.length);
				write(fileSize, fillerBuffer, 0, numBytesToWrite);
				fileSize += numBytesToWrite;
			}
		} else {
			// set smaller size is same as removing data from end
			remove(newSize, fileSize - newSize);
		}
	}
	
	public void flush() {
		ensureFileIsOpen();

		// Buffers are compressed before the metadata is written because zipping updates compressed
		// sizes and chunk assignments that the metadata records.
		flushBufferA();
		flushBufferB();

		writeMetaData();

		mFile.flush();
	}
	
	private void ensureFileIsOpen() {
		try {
			// A file opened with createNewFile is only created here, on first need.
			if (mFile == null) {
				mFile = new NativeFile();
				mFile.open(mFilePath, true);
			}
		} catch (IOException e) {
			// If this ever happens, there is nothing that can be done about it.
			// There is nobody up the stack that can save us (since everybody
			// calls RAFile API methods, which have no checked exceptions, and
			// because we have multiple writers that write in a buffered manner),
			// and so with a heavy heart, we'll just throw a
			// RuntimeException back up the stack.
			throw new DocsToGoException(e);
		}
	}
	
	/**
	 * Maps a logical offset to the part holding it and makes sure that part is in A or B. An
	 * offset equal to the file size maps to the last part so appends work; a larger one throws.
	 */
	private void getWorkingBuffer(int fileOffset, WorkingBufferInfo info, boolean setDirtyFlag) {
		int byteCount = 0;
		int partIndex;
		int numParts = mZipParts.size();
		for (partIndex = 0; partIndex < numParts; partIndex++) {
			byteCount += ((ZipPart)mZipParts.elementAt(partIndex)).uncompressedSize;
			if (byteCount > fileOffset)
				break;
		}

		if (fileOffset > byteCount)
			throw new DocsToGoException(new EOFException());
		
		// if the read position is at the end, we need to handle specially
		//  adjust part index to point at last part which encloses the end offset
		if (fileOffset == byteCount)
			partIndex = numParts - 1;
		
		// load the buffer if neither A or B
		if ((partIndex != mBufferAIndex) && (partIndex != mBufferBIndex))
			loadWorkingBuffer(partIndex);

		if (partIndex == mBufferAIndex) {
			info.buffer = mBufferA;
			if (setDirtyFlag)
				mIsBufferADirty = true;
		} else if (partIndex == mBufferBIndex) {
			info.buffer = mBufferB;
			if (setDirtyFlag)
				mIsBufferBDirty = true;
		}
		info.partIndex = partIndex;
		// E.g. parts of 100 and 80 with offset 130: byteCount stops at 180, so startOffset is 100.
		info.startOffset = byteCount - ((ZipPart)mZipParts.elementAt(partIndex)).uncompressedSize;
	}

	private void loadWorkingBuffer(int partIndex) {
		boolean loadA;

		// Picks the buffer to replace so that a part adjacent to the one already loaded stays
		// loaded, letting sequential access alternate between A and B.
		if (mBufferAIndex == -1) { 
			// buffer a is empty, load it
			loadA = true;
		} else if (mBufferBIndex == -1) {
			// buffer b is empty, load it
			loadA = false;
		} else if (partIndex == mBufferAIndex + 1) {
			// load b - after part in a
			loadA = false;
		} else if (partIndex == mBufferBIndex + 1) {
			// load a - after part in b
			loadA = true;
		} else if (partIndex == mBufferAIndex - 1) {
			// load b to be before part in a 
			loadA = false;
		} else {
			// default to loading buffer A
			loadA = true;
		}

		if (loadA) {
			// The replaced part is compressed first if dirty; empty parts are never unzipped since
			// they may have no chunk.
			flushBufferA();
			if (((ZipPart)mZipParts.elementAt(partIndex)).uncompressedSize > 0)
				unzipFilePart(mBufferA, partIndex);
			else
				mBufferA.setLength(0);
			mBufferAIndex = partIndex;
		} else {
			flushBufferB();
			if (((ZipPart)mZipParts.elementAt(partIndex)).uncompressedSize > 0)
				unzipFilePart(mBufferB, partIndex);
			else
				mBufferB.setLength(0);
			mBufferBIndex = partIndex;
		}
	}

	private void flushBufferA() {
		if (mIsBufferADirty) {
			zipFilePart(mBufferA, mBufferAIndex);
			mIsBufferADirty = false;
		}
	}
	private void flushBufferB() {
		if (mIsBufferBDirty) {
			zipFilePart(mBufferB, mBufferBIndex);
			mIsBufferBDirty = false;
		}
	}

	private void zipFilePart(DataBuffer workingBuffer, int partIndex) {
		ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
		// create a stream for the buffer array data to be written to
		AccessibleOutputStream byteOutputStream = new AccessibleOutputStream();
		ZLibOutputStream zlibStream = new ZLibOutputStream(byteOutputStream, true, -1, 9);
		ensureFileIsOpen();
		try {
			// write the buffer into the stream, then flush and close it
			zlibStream.write(workingBuffer.getArray(), workingBuffer.getArrayStart(), workingBuffer.getLength());
			zlibStream.flush();
			zlibStream.close();
			// update the compressed size& get the data storage index
			part.compressedSize = byteOutputStream.size();
			// get the offset of the part
			int partOffset = getPhysicalFileOffset(part);
			// if the part is new the physical index will be -1, this indiactes we will
			//  need to assign a new chunk
			if (partOffset != -1) {
				// the offset was valid, meaning the part has a physical part index
				//  based on that we get the  partition size stored in the file table
				int[] capacities = mPhysicalPartCapacities.getArray();
				// Rewritten data stays in its chunk only if it fits the capacity; otherwise the
				// old chunk is freed and another assigned.
				if (capacities[part.physicalPartIndex] < part.compressedSize) {
					// the compressed data is bigger than the partition
					//  we need to get a new part which marks the partition unused
					//  (the part index will be changed by assign part below)
					capacities[part.physicalPartIndex] *= -1;
					// set bad part index value so we will get a new chunk below
					partOffset = -1;
				}
			}
			// if partition is -1 then we need to assign
			if (partOffset == -1) {
				partOffset = assignPhysicalZipPart(part);
			}
			// write the part using the stream array buffer
			mFile.write(partOffset, byteOutputStream.getArray(), 0, part.compressedSize);
		} catch (Throwable t) {
			// There is nothing that can be done about any errors that occur 
			// during any of this (see comment above in ensureFileIsOpen()).
			throw new DocsToGoException(t);
		}
	}
	/**
	 * A part holding data must already have a chunk; a part never written to disk throws here.
	 */
	private void unzipFilePart(DataBuffer workingBuffer, int partIndex) {
		ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
		ensureFileIsOpen();
		// get the offset of the part
		int partOffset = getPhysicalFileOffset(part);
		// if the part is new the physical index will be -1, if so we throw
		if (partOffset == -1)
			throw new IllegalArgumentException();
		// create an array temporarily & read in the compressed part from the file
		byte[] tempBuffer = ByteArrayPool.getByteArray(part.compressedSize);
		mFile.read(partOffset, tempBuffer, 0, part.compressedSize);
		// create a decompressing stream to read from the array and a data buffer
		//  to write the uncompressed data too
		ByteArrayInputStream stream = new ByteArrayInputStream(tempBuffer, 0, part.compressedSize);
		ZLibInputStream zlibStream = new ZLibInputStream(stream, true);
		// read in the compressed data and write to the data buffer
		workingBuffer.setLength(0); // clear the buffer, prepare for array read in
		MemUtils.streamToBuffer(workingBuffer,zlibStream);
		// release the temporary buffer
		ByteArrayPool.releaseByteArray(tempBuffer);
		try { // close is ok to ignore
			zlibStream.close();
		} catch (IOException e) { }
	}
	
	private int getPhysicalFileOffset(ZipPart part) {
		// Chunks lie back to back after the 12-byte header, free ones included, e.g. capacities
		// 1200, -500, 800 place chunk 2 at 12 + 1200 + 500 = 1712.
		int partOffset = FILE_HEADER_SIZE; // offset= to start of parts (after header) 
		int[] capacities = mPhysicalPartCapacities.getArray();
		if (part.physicalPartIndex != -1) {
			// not a new part, we need to accumulate the sizes of all of the parts before this one
			for (int i = 0; i < part.physicalPartIndex; i++) {
				partOffset += Math.abs(capacities[i]);
			}
		} else {
			// new part, return a bad index
			partOffset = -1;
		}
		return partOffset;
	}
	
	private int assignPhysicalZipPart(ZipPart part) {
		// look for an unused partition that is large enough for this part, if none exists
		//  a new partition is added at the end of the file
		int numChunks = mPhysicalPartCapacities.size();
		int[] capacities = mPhysicalPartCapacities.getArray();
		int i = 0;
		while (i < numChunks) {
			// First fit among free chunks, which hold negative capacities; a reused chunk keeps
			// its full capacity.
			if (-capacities[i] >= part.compressedSize) {
				part.physicalPartIndex = i;
				// negating the capacity is used as a flag to indicate the chunk is in use
				capacities[i] *= -1;
				break;
			}
			i++;
		}
		// if we didnt find a partition it should equal the number of elements
		if (i == numChunks) {
			// no match found, place at end  
			// resize the part size to a value that will leave appropriate room for growth
			int newCapacity = (part.compressedSize * (100 + DEFAULT_GROWTH_PERCENT)) / 100;
			// A new chunk reserves 20% headroom for growth, e.g. 1000 compressed bytes reserve
			// 1200.
			mPhysicalPartCapacities.addElement(newCapacity);
			
			part.physicalPartIndex = mPhysicalPartCapacities.size() - 1;
		}
		return getPhysicalFileOffset(part);
	}

	private void splitZipPart(int partIndex) {
		ZipPart part = (ZipPart)mZipParts.elementAt(partIndex);
		ZipPart newPart = new ZipPart();
		int splitAt;

		// A part below mIdealBufferSize is left whole; a part of exactly that size gets an empty
		// tail part.
		if (part.uncompressedSize < mIdealBufferSize)
			return;

		splitAt = mIdealBufferSize;

		newPart.uncompressedSize = part.uncompressedSize - splitAt;
		part.uncompressedSize = splitAt;

		DataBuffer bufFrom, bufTo;

		// The part must be in A or B; the other buffer is flushed and reused for the tail, which
		// becomes part partIndex + 1 and is marked dirty so it gets its own chunk when flushed.
		if (partIndex == mBufferAIndex) {
			flushBufferB();
			mBufferBIndex = partIndex + 1;
			bufFrom = mBufferA;
			bufTo = mBufferB;
			mIsBufferBDirty = true;
		} else if (partIndex == mBufferBIndex) {
			flushBufferA();
			mBufferAIndex = partIndex + 1;
			bufFrom = mBufferB;
			bufTo = mBufferA;
			mIsBufferADirty = true;
		} else {
			throw new IllegalArgumentException();
		}

		bufFrom.setPosition(part.uncompressedSize);
		bufTo.setLength(0);
		bufTo.write(bufFrom, newPart.uncompressedSize);
		bufFrom.setLength(part.uncompressedSize);

		mZipParts.insertElementAt(newPart, partIndex + 1);
	}

	private void parseMetaData() throws EOFException {
		DataBuffer metaData = new DataBuffer();
		ensureFileIsOpen();
		// get the offset and the length stored at offset 4
		metaData.setLength(8);
		// Header bytes 4 to 11 hold the metadata offset and length.
		mFile.read(4,metaData.getArray(), metaData.getArrayStart(), 8);
		metaData.setPosition(0);
		int metaDataOffset = metaData.readInt();
		int metaDataLength = metaData.readInt();
		// read the data that describes the metadata
		metaData.setLength(metaDataLength);
		// Metadata holds the part count, then per part its uncompressed size, compressed size and
		// chunk index, then the chunk count and each signed capacity.
		mFile.read(metaDataOffset, metaData.getArray(), metaData.getArrayStart(), metaDataLength);
		// parse out all the parts from the metaData
		metaData.setPosition(0);
		// get the number of zip parts
		int numZipParts = metaData.readInt();
		mZipParts.setSize(0); // clear the current part info
		// parse the part info
		for (int i = 0; i < numZipParts; i++) {
			ZipPart part = new ZipPart();
			part.uncompressedSize = metaData.readInt();
			part.compressedSize = metaData.readInt();
			part.physicalPartIndex = metaData.readInt();
			mZipParts.addElement(part);
		}
		// get the number of physical file chunks
		int numFileChunks = metaData.readInt();
		mPhysicalPartCapacities.setSize(numFileChunks);
		int[] capacities = mPhysicalPartCapacities.getArray();
		// read in the part info for the file chunks
		for (int j = 0; j < numFileChunks; j++) {
			capacities[j] = metaData.readInt();
		}
		// everything was ok to this point, clear the meta data offset and length
		//  in the header
		metaData.setPosition(0);
		// The header fields stay zeroed while the file is open until writeMetaData rewrites them
		// on flush.
		metaData.writeInt(0);
		metaData.writeInt(0);
		mFile.write(4, metaData.getArray(), metaData.getArrayStart(), 8);
	}
	
	private void writeMetaData() {
		DataBuffer metaData = new DataBuffer();
		int numZipParts = mZipParts.size();
		int numFileChunks = mPhysicalPartCapacities.size();
		int[] capacities = mPhysicalPartCapacities.getArray();
		
		ensureFileIsOpen();

		// meta data will start after the header and all of the physical chunks
		int dataOffset = FILE_HEADER_SIZE;
		
		// write out the meta data
		metaData.writeInt(numZipParts);//table count
		// write out the parts
		for (int i = 0; i < numZipParts; i++) {
			ZipPart part = (ZipPart)mZipParts.elementAt(i);
			metaData.writeInt(part.uncompressedSize);
			metaData.writeInt(part.compressedSize);
			metaData.writeInt(part.physicalPartIndex);

		}
		metaData.writeInt(numFileChunks);
		for (int j = 0; j < numFileChunks; j++) {
			// Metadata goes just past the last chunk, free chunks included.
			dataOffset += Math.abs(capacities[j]);
			metaData.writeInt(capacities[j]);
		}
		// write metadata into the file
		int metaDataLength = metaData.getLength();
		mFile.write(dataOffset, metaData.getArray(), metaData.getArrayStart(), metaDataLength);
		// Truncating to the end of the metadata drops anything left beyond it.
		int max = dataOffset + metaDataLength;
		// resize the file so that the metadata is at end
		mFile.setSize(max);
		// write offset and length into the header fields
		metaData.setPosition(0);
		metaData.writeInt(dataOffset);
		metaData.writeInt(metaDataLength);
		// The header is written last, once chunks and metadata are in place.
		mFile.write(4, metaData.getArray(), metaData.getArrayStart(), 8);
	}
}
