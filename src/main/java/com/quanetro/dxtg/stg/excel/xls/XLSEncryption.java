package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DvzCrypt;
import com.quanetro.dxtg.common.EncodedKeyData;
import com.quanetro.dxtg.common.MemUtils;

import java.io.IOException;

/**
 * Decrypts XLS record data.
 * 
 * The cipher details are left to DvzCrypt; this class tracks the stream
 *  position and the per-block key so that records can be decrypted in place.
 */
public class XLSEncryption {

	// Constants
	final int ENCRYPTION_BLOCK_SIZE = 1024;
	// Member variables

	EncodedKeyData mCurrentKey;
	int mCurrentEncryptionPosition;
	byte[] mHashedPasswordDigest;
	int mCurrentBlock;


	XLSEncryption() {
		mCurrentKey   	= new EncodedKeyData();
		mCurrentBlock   = 0;
	}
	
	/** Sets the password of this instance and encryption methods.
	 * 
	 * @param hashedPasswordDigest - the password to set
	 */
	void init( byte[] hashedPasswordDigest ) {
		mHashedPasswordDigest = hashedPasswordDigest;
		reset();
	}

	/** Puts position and associated state in a well-defined state. */
	void reset() {
		mCurrentBlock = 0;
		mCurrentEncryptionPosition = 0;
		DvzCrypt.makeKey( mCurrentBlock, mCurrentKey, mHashedPasswordDigest );
	}

	//-------------------------------------------
	// void setEncryptionPosition(..)
	//-------------------------------------------
	void setEncryptionPosition( int newPosition ) {
		int block = newPosition / ENCRYPTION_BLOCK_SIZE;
		if (block != mCurrentBlock || newPosition < mCurrentEncryptionPosition) {
			DvzCrypt.makeKey(block, mCurrentKey, mHashedPasswordDigest);
			int count = newPosition % ENCRYPTION_BLOCK_SIZE;
			DvzCrypt.dvzDummyDecode( (short) count, mCurrentKey);
			mCurrentBlock = block;
			// note that mCurrentEncryptionPosition is set AFTER
		}
		else {
			DvzCrypt.dvzDummyDecode( (short) (newPosition - mCurrentEncryptionPosition), mCurrentKey);
		}
		mCurrentEncryptionPosition = newPosition;
	}

	//-------------------------------------------
	// void decryptData( ...)
	// Parameters:
	// - currentStreamPos: the absolute position in the stream of the start of the record
	// - array: array of record data to be decrypted
	// - arrayOffset: offset into data array
	// - dataLength: length of data to decrypt
	//-------------------------------------------
	void decryptData( int currentStreamPos, byte[] array, int arrayOffset, int dataLength) {
		// each encrypted block is 1024 bytes
		int enc_pos = currentStreamPos + arrayOffset;
		int enc_len = dataLength;
		int enc_offset=0;			// advanced as we progress
		short enc_step;

		setEncryptionPosition(currentStreamPos + arrayOffset);

		while (mCurrentBlock != ((enc_pos+enc_len) / ENCRYPTION_BLOCK_SIZE)) {
			enc_step = (short) (ENCRYPTION_BLOCK_SIZE - (enc_pos%ENCRYPTION_BLOCK_SIZE));

			DvzCrypt.dvzdecode(array, arrayOffset+enc_offset, enc_step, mCurrentKey);
			enc_offset += enc_step;
			enc_pos += enc_step;
			enc_len -= enc_step;
			DvzCrypt.makeKey(++mCurrentBlock, mCurrentKey, mHashedPasswordDigest);
		}
		DvzCrypt.dvzdecode(array, arrayOffset+enc_offset, (short) enc_len, mCurrentKey);

		// all the way done
		mCurrentEncryptionPosition += dataLength;
	}
	//-------------------------------------------
	// void decryptRecord( ...)
	// Parameters:
	// - recordType: the type of record to decrypt
	// - currentStreamPos: the absolute position in the stream of the start of the record
	// - array: array of record data to be decrypted
	// - arrayOffset: offset into data array
	// - recordLength: length of record
	//-------------------------------------------
	void decryptRecord( short recordType, int currentStreamPos, byte[] array, int arrayOffset, int recordLength ) throws IOException
	{
		byte[] skipBytes = new byte[4];
		byte[] typeAndSize = new byte[4];
		// keep copies of the bytes that are not encrypted: the record header
		System.arraycopy(array, arrayOffset, typeAndSize, 0, 4);
		if (recordType == 0x85)   // BOUNDSHEET: its stream offset field is not encrypted either
		{
			System.arraycopy(array, arrayOffset + 4, skipBytes, 0, 4);
		}

		setEncryptionPosition(currentStreamPos + arrayOffset);
		decryptData(currentStreamPos, array, arrayOffset, recordLength);

		// restore the unencrypted bytes
		System.arraycopy(typeAndSize, 0, array, arrayOffset, 4);
		if (recordType == 0x85)
		{
			System.arraycopy(skipBytes, 0, array, arrayOffset + 4, 4);
		}
	}

	/**
	 * Walks the complete records in the buffer and decrypts each one,
	 *  except for record types that are not encrypted.
	 *   
	 * @param streamPos - the stream position of the buffer data
	 * @param buffer - data
	 * @param bufferOffset - offset of the data in the buffer
	 * @param length - length of the data
	 * @return the number of bytes covered by the complete records processed
	 * @throws IOException
	 */
	int decryptRecords( int streamPos, byte[] buffer, int bufferOffset, int length ) throws IOException
	{
		int currentPos = 0;		// buffer position, 0-based
		short recType;
		short recSize;

		while (currentPos < length && currentPos + 4 <= length)
		{
			recType = (short) MemUtils.readShortLE(buffer, currentPos + bufferOffset);
			recSize = (short) MemUtils.readShortLE(buffer, currentPos + bufferOffset + 2);

			// stop at a record that is not completely in the buffer
			if (currentPos + 4 + recSize > length)
				break;

			switch(recType)
			{
			case 0x00:
			case 0x2f:
			case 0xe1:
			case 0x0809:
				break;
			default:
				this.decryptRecord(recType, streamPos, buffer, bufferOffset + currentPos, recSize + 4);
			}
			
			// move to the start of the next record
			currentPos += 4 + recSize;
		}
		
		return currentPos;
	}

}
