package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;

import java.io.IOException;

/**
 * This class buffers data from a stream within an OLE file.
 * Buffering reduces the number of direct disk accesses.
 * 
 */
class XLSInputBuffer {
	
	/**
	 * Holds the current window of stream bytes; reused across init calls while the requested size
	 * stays the same.
	 */
	private DDataBuffer mDataBuffer;
	/**
	 * Stream offset of byte 0 of mDataBuffer, so stream position = mDataBufferStartPos + buffer
	 * position.
	 */
	private int mDataBufferStartPos;
	/**
	 * Number of valid bytes in the window; it can be smaller than mDataBufferSize near the end of
	 * the stream or after decryption.
	 */
	private int mBufferedDataLength;
	private int mDataBufferSize;
	private OLEFile mXLSFile;
	private int mXLSStreamIndex;
	
	// Bounds, type and size of the most recently buffered record; -1 when no record is buffered.
	private int mBufferedRecStart = -1; 	// stream offset of the first buffered rec header byte
	private int mBufferedRecEnd = -1;		// stream offset of the first byte of the next record 
	private int mBufferedRecType = -1;
	private int mBufferedRecSize = -1;		// the size of the record's actual data, minus the 4-byte header
	
	private XLSEncryption mXLSEncryption = null;

	/*
	 * Constructor
	 */
	XLSInputBuffer() {
		
	}

	/**
	 * Resets the buffer so that it points to a new stream and new point within that stream
	 * @param bufferSize the size of the stream buffer
	 * @param xlsFile the file containing the stream
	 * @param streamIndex the index of the stream to read
	 * @param streamOffset the offset within the stream to start reading
	 */
	void init(int bufferSize, OLEFile xlsFile, int streamIndex, int streamOffset) throws IOException {
		// Allocate only when the size changes, so repeated init calls with one size reuse the same
		// buffer.
		if (mDataBuffer == null || bufferSize != mDataBufferSize) {
			mDataBuffer = new DDataBuffer(bufferSize, false);
		}
		mDataBufferSize = bufferSize;
		mDataBufferStartPos = 0;
		mXLSFile = xlsFile;
		mXLSStreamIndex = streamIndex;
		
		// A negative minimum always forces a reload, because mBufferedDataLength may still
		// describe the previous stream.
		updateDataBuffer(streamOffset, -1);

		// No record from the new stream or offset has been buffered yet
		mBufferedRecStart = -1;
		mBufferedRecEnd = -1;
		mBufferedRecType = -1;
		mBufferedRecSize = -1;
	}
	
	/**
	 * Stores the encryption and decrypts the data already buffered
	 */
	void setEncryptionData(XLSEncryption encryption) throws IOException{
		// save off encryption
		mXLSEncryption = encryption;
		
		// Start a the beginning of the buffer
		int origBufferPos = mDataBuffer.getPosition();
		mDataBuffer.setPosition(0);
		
		// Decrypt
		int streamSize = mXLSEncryption.decryptRecords(0, mDataBuffer.getArray(), 0, mDataBuffer.getLength());
		mBufferedDataLength = streamSize;
		
		// Set back to where we started
		mDataBuffer.setLength(streamSize);
		mDataBuffer.setPosition(origBufferPos);
	}	
	
	/**
	 * Moves the position within the stream that the buffer provides access to.
	 * @param pos the position within the stream
	 */
	void setFilePosition(int pos) throws IOException {
		// Asking for one byte reloads the window only when pos is outside the bytes already
		// buffered.
		updateDataBuffer(pos, 1);

		// Invalidate the buffered rec data while we're at it
		mBufferedRecStart = -1;
		mBufferedRecEnd = -1;
		mBufferedRecType = -1;
		mBufferedRecSize = -1;
	}
	
	/**
	 * Returns the position within the stream
	 * @return the position within the stream
	 */
	int getFilePosition() {
		return mDataBufferStartPos + mDataBuffer.getPosition();
	}
	
	/**
	 * Returns the stream offset of the most recently buffered record's header
	 * @return the record's starting offset, or -1 if none is buffered
	 */
	int getBufferedRecStart() {
		return mBufferedRecStart;
	}
	
	/**
	 * Returns the stream offset just past the most recently buffered record, or -1 if none is buffered
	 */
	int getBufferedRecEnd() {
		return mBufferedRecEnd;
	}
	
	/**
	 * Returns the type of the most recently buffered record, or -1 if none is buffered
	 */
	int getBufferedRecType() {
		return mBufferedRecType;
	}
	
	/**
	 * Returns the size of the most recently buffered record (only the size 
	 * of the data, not the header), or -1 if none is buffered
	 */
	int getBufferedRecSize() {
		return mBufferedRecSize;
	}
	
    /**
     * Buffers the next record after the current record that the file offset
     * points to. This methods assumes the stream offset is currently at
     * the end of the current record. Must guarantee that the desired record data is
     * buffered. Only works for records that have a complete header inside the buffer.
     * @return a reference to mDataBuffer, which points at the record data
     */
	DDataBuffer bufferNextRec() throws IOException {

		// If the caller read only part of the previous record, jump to its end so the next header
		// is read from the right place.
		int curPos = getFilePosition();
		
		// move to the end of the previously buffered record, if any
		if (mBufferedRecStart != -1 && mBufferedRecEnd != -1) {
			if ((curPos != mBufferedRecEnd)) {
				curPos = mBufferedRecEnd;
				// This also clears the buffered record fields. They are set again below once the
				// new header is read.
				setFilePosition(mBufferedRecEnd);
			}
		}
				
		// Get the size of the next record
		int recPos = curPos;
		// The header is four bytes, a 2-byte type followed by a 2-byte data size. The return value
		// is how many bytes are buffered from curPos onward.
		int extraBufferedDataLength = updateDataBuffer(curPos, 4);
		int recType = mDataBuffer.readShort();
		int recSize = mDataBuffer.readShort();
		// For example, a record with recSize 20 occupies 24 stream bytes including its header.
		int recTotalSize = 4 + recSize;
		
		// set class vars with info about this record
		mBufferedRecStart = recPos;
		mBufferedRecEnd = recPos + recTotalSize;
		mBufferedRecType = recType;
		mBufferedRecSize = recSize;
		
		// When the record body runs past the window, reload starting at the header. A record
		// larger than the buffer makes updateDataBuffer throw -2003.
		if (extraBufferedDataLength < recTotalSize) {
			updateDataBuffer(recPos, recTotalSize);
			mDataBuffer.skipBytes(4); // step past the record header again after reloading
		}
		
		return mDataBuffer;
	}
    
	/**
	 * Assures that the record containing the specified stream offset is buffered.
	 * @param streamOffset stream offset indicating where in the stream the desired record starts
	 * @param recordBoundaries a vector of record boundaries (offsets) for faster lookup
	 * @returns a reference to this buffer's data buffer, with the buffer's position set to the 
	 * specified stream offset. It can be assumed that the portion of the data buffer between 
	 * its current position and its length contains all the data of the record starting at the specified
	 * stream offset.
	 */
	DDataBuffer bufferContainingRec(int streamOffset, IntVector recordBoundaries) throws IOException {
		
		DDataBuffer resultDataBuffer = null;
		
		// With no record buffered both bounds are -1, so this test is always false.
		if ((streamOffset >= this.mBufferedRecStart) && (streamOffset < this.mBufferedRecEnd)) {
			// The desired record is already buffered, just set the buffer position and return
			mDataBuffer.setPosition(streamOffset - mDataBufferStartPos);
			resultDataBuffer = mDataBuffer;
		} 
		else {
			// The desired record is not currently buffered, so use the record boundaries vector
			// to get the desired record.
			int i = 0;
			// Boundaries are taken as consecutive pairs, with the last entry acting only as an end
			// bound. Fewer than two entries, or an offset at or past the last entry, ends in the
			// exception below.
			for (i = 0; i < recordBoundaries.size()-1; i++) {
				int thisRecordStart = recordBoundaries.elementAt(i);
				int thisRecordEnd = recordBoundaries.elementAt(i+1);
				if ((streamOffset >= thisRecordStart) && (streamOffset < thisRecordEnd)) {
					// we found the desired record
					setFilePosition(thisRecordStart);
					bufferNextRec();
					// The position may fall inside the record rather than at its header. Only the
					// bytes from there to the record end are guaranteed.
					mDataBuffer.setPosition(streamOffset - mDataBufferStartPos);
					break;
				}
			}
			if (i >= recordBoundaries.size()-1) { 
				// Couldn't find the desired stream offset
				throw new SheetToGoException("Invalid record bounds in bufferContainingRec");
			} 
			resultDataBuffer = mDataBuffer;
		}
		
		return resultDataBuffer;
	}

	/**
	 * Ensures that a specified number of bytes (record) are buffered starting at a specific position in the stream.
	 * If not, will buffer data from the stream. This method does not guarantee that no more than amountMinBuffered are
	 * buffered. If there has been data buffered as a result of a previous buffer reload, the required bytes might
	 * not be copied to the beginning of the buffer; this may cause a bit more than amountMinBuffered to be buffered.
	 * @param streamPos the starting position in the stream to load from
	 * @param amountMinBuffered the minimum number of bytes required to be buffered
	 * @return number of bytes beyond the specified streamPos that are actually buffered
	 */
	// fails if a single desired record is larger than the buffer
	private int updateDataBuffer(int streamPos, int amountMinBuffered) throws IOException {

		// One request can never be met by a single window larger than the allocated buffer.
		if (amountMinBuffered > mDataBufferSize) {
			throw new SheetToGoException(SheetToGoErrors.UNEXPECTED_RECORD_SIZE);
		}
		
		// Reload when a reload is forced (negative amount), the position lies before the window,
		// or the requested range runs past the valid bytes.
		if (amountMinBuffered < 0 || streamPos < mDataBufferStartPos || 
			(streamPos + amountMinBuffered) > (mDataBufferStartPos + mBufferedDataLength)) {

			// We need to do some buffering
			
			// How much do we want to read from the stream?
			int amountToRead = mDataBufferSize;
			
			// Do not read past the end of the stream
			int streamSize = mXLSFile.getStreamSize(mXLSStreamIndex);	
			// Clamp at stream end. For example, a 4096-byte buffer at position 9000 of a
			// 10000-byte stream reads only 1000 bytes.
			if (amountToRead > (streamSize - streamPos)) {
				amountToRead = streamSize - streamPos;
			}

			mDataBuffer.setLength(amountToRead);

			mBufferedDataLength = amountToRead;
			
			// Only buffer what we want to read, not the entire data buffer
			mDataBufferStartPos = streamPos;
			mXLSFile.readStream(mXLSStreamIndex, streamPos, mDataBuffer.getArray(), 0, amountToRead);
			
			// Decrypt Data Buffer if necessary
			if (mXLSEncryption != null){
				// decrypt
				streamSize = mXLSEncryption.decryptRecords(mDataBufferStartPos, mDataBuffer.getArray(), 0, amountToRead);
				
				// set lengths
				mBufferedDataLength = streamSize;
				mDataBuffer.setLength(streamSize);				
			}
		}
		
		// Set the position in the data buffer
		int posInBuffer = streamPos - mDataBufferStartPos;
		// Return example: window start 1000, 4096 valid bytes, streamPos 1200 gives 3896.
		mDataBuffer.setPosition(posInBuffer);
		
		// return number of extra bytes buffered
		return mBufferedDataLength - posInBuffer;
	}
}
