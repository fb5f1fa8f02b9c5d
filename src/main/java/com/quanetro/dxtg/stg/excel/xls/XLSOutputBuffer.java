package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.OLEFile;

import java.io.IOException;

/**
 * This class buffers data for an output stream within an OLE file.
 * After <bufferFlushPoint> bytes have been buffered, the buffered data
 * will be written to the stream.
 * 
 */
class XLSOutputBuffer {
	
	private DDataBuffer mDataBuffer;
	private int mOLEStreamPosition;
	private OLEFile mOLEOutputFile;
	private int mOLEStreamIndex;
	private int mBufferFlushPoint;
	
	private XLSEncryption mXLSEncryption = null;

	/**
	 * This creates a buffer for an output stream within an OLE file
	 * @param file the OLE file
	 * @param streamIndex the index of the output stream within <file>
	 * @param buffer pass-by-reference that this class will utilize to hold the buffer data
	 */
	XLSOutputBuffer(OLEFile file, int streamIndex, byte[] buffer) {
		// The caller's array is used directly as storage, and its length is the flush threshold.
		mDataBuffer = new DDataBuffer(false);
		mOLEOutputFile = file;
		mOLEStreamIndex = streamIndex;
		mDataBuffer.setData(buffer, 0);
		mBufferFlushPoint = buffer.length;
	}
	
	/**
	 * Gets the current position within the stream
	 * @return the position within the stream
	 */
	int getCurrentStreamPosition() throws IOException {
		// Flushing first makes the returned position include bytes that were still buffered.
		flush();
		return mOLEStreamPosition;
	}

	/**
	 * Writes data to the buffer
	 * @param data the data to be written
	 * @param offset the offset within <data>
	 * @param length the number of bytes to copy from <data>
	 */
	void write(byte[] data, int offset, int length) throws IOException {
		// Flush first when the new bytes would not fit in what remains of the caller's array.
		if ((mDataBuffer.getLength() + length) > mBufferFlushPoint) {
			flush();
		}
		
		mDataBuffer.write(data, offset, length);
	}
	
	/**
	 * This sets all the data associated with an encryption
	 */
	void setEncryptionData(XLSEncryption encryption) {
		mXLSEncryption = encryption;
	}	
	
	/**
	 * Flushes the buffered data to the output stream
	 */
	void flush() throws IOException {		
		if (mXLSEncryption != null) {
			// Applied before writing, keyed on the stream position of the first buffered byte, so
			// it must run before mOLEStreamPosition advances.
			mXLSEncryption.decryptRecords(mOLEStreamPosition, mDataBuffer.getArray(), 0, mDataBuffer.getLength());
		}
		// No stream index is passed here; the bytes go wherever the OLE file is currently writing.
		mOLEOutputFile.writeStream(mDataBuffer.getArray(), 0, mDataBuffer.getLength());
		mOLEStreamPosition += mDataBuffer.getLength();
		mDataBuffer.setPosition(0);
		mDataBuffer.setLength(0);
	}
	
	/**
	 * Returns the size of the stream that is being buffered
	 * @return the size of the stream
	 */
	int getStreamSize() {
		// Includes bytes not yet flushed to the stream.
		return mOLEOutputFile.getStreamSize(mOLEStreamIndex) + mDataBuffer.getLength();
	}
	
	/**
	 * Returns the position within the OLE file
	 * @return the position within the OLE file
	 */
	int getFilePosition() throws IOException {
		// Flush so the reported file position accounts for all buffered data.
		flush();
		return mOLEOutputFile.getFilePosition();
	}
}
