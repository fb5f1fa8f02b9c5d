/*
 * Holds a growable byte array with one shared cursor, mPosition, used by both the DataInput reads
 * and the DataOutput writes, and mLength, which marks how many bytes from index 0 are valid. Every
 * multi-byte read and write takes its byte order from mIsLittleEndian, which is fixed at
 * construction. Writes grow the array when needed, advance the cursor, and raise mLength only when
 * the cursor passes it, so overwriting earlier bytes keeps the length. Writes leave the cursor at
 * the end, so a caller reads back with setPosition(0); setData instead swaps in an existing array
 * to read from.
 */
package com.quanetro.dxtg.common;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

public class DDataBuffer implements DataOutput, DataInput
{
	/**
	 * True selects low-byte-first order for every multi-byte read and write.
	 */
	private boolean mIsLittleEndian;
	/**
	 * Backing array, often longer than the valid data; getArray hands out this same reference, so
	 * after a later grow an earlier caller still holds the old array.
	 */
	private byte[] mBuffer;
	/**
	 * Capacity tracked apart from mBuffer.length; each grow, setData and trim updates both
	 * together.
	 */
	private int mBufferSize;
	/**
	 * Shared read and write cursor; only read(byte[],int,int) and readByteArray compare it against
	 * mLength, while the primitive reads check only the array's own bounds.
	 */
	private int mPosition;
	/**
	 * Count of valid bytes from index 0; toArray, eof and read stop here rather than at capacity.
	 */
	private int mLength;
	
	//---------------------------------------------------------------------------
	public DDataBuffer()
	{
		// Init big endian
		mIsLittleEndian = false;
		
		// Starts with room for 8 bytes, from which expandBuffer doubles.
		mBuffer = new byte[8];
		mBufferSize = 8;
		mPosition = 0;
		mLength = 0;
	}
	
	//---------------------------------------------------------------------------
	public DDataBuffer(boolean bigEndianFlag)
	{
		// Init endian
		mIsLittleEndian = !bigEndianFlag;
		
		mBuffer = new byte[8];
		mBufferSize = 8;
		mPosition = 0;
		mLength = 0;
	}
	
	//---------------------------------------------------------------------------
	public DDataBuffer(int initialSize, boolean bigEndianFlag)
	{
		// Init endian
		mIsLittleEndian = !bigEndianFlag;
		
		// An initialSize of 0 is allowed, because expandBuffer grows arrays under 8 bytes by 8 on
		// the first write.
		mBuffer = new byte[initialSize];
		mBufferSize = initialSize;
		mPosition = 0;
		mLength = 0;
	}
	
	//---------------------------------------------------------------------------
	public boolean isBigEndian()
	{
		return !mIsLittleEndian;
	}
	
	//---------------------------------------------------------------------------
	public int getPosition()
	{
		return mPosition;
	}
	
	//---------------------------------------------------------------------------
	public void setPosition(int pos)
	{
		// Not bounds-checked; a position at or past mLength makes eof true.
		mPosition = pos;
	}
	
	//---------------------------------------------------------------------------
	public int skipBytes(final int numBytes)
	{
		// Only moves the cursor and always reports the full count as skipped, even past mLength.
		mPosition += numBytes;
		return numBytes;
	}
	
	//---------------------------------------------------------------------------
	public void setData(byte[] contents, int numBytes)
	{
		// Adopts the caller's array without copying, so writes here change that array until a grow
		// replaces it; numBytes becomes the valid length and the cursor rewinds to 0.
		mBuffer = contents;
		mBufferSize = contents.length;
		mPosition = 0;
		mLength = numBytes;
	}
	
	//---------------------------------------------------------------------------
	public void setData(byte[] contents, int offset, int numBytes)
	{
		// Start with the contents
		byte [] n = contents;
		
		// If necessary, take a subset of the entire array
		if (offset != 0)
		{
			// With a non-zero offset only numBytes bytes are copied out, so the data starts at
			// index 0 as the rest of the class assumes; with offset 0 the array is adopted as is.
			n = new byte[numBytes];
			System.arraycopy(contents, offset, n, 0, numBytes);
		}
		
		// Set the data
		setData(n, numBytes);
	}
	
	//---------------------------------------------------------------------------
	public byte [] getArray()
	{
		return mBuffer;
	}
	
	//---------------------------------------------------------------------------
	public int getArrayStart()
	{
		// Data always begins at index 0 of getArray(), since setData re-bases any offset by
		// copying.
		return 0;
	}
	
	//---------------------------------------------------------------------------
	public byte [] toArray()
	{
		// Copies exactly mLength bytes, ignoring spare capacity and the cursor; an empty buffer
		// gives a zero-length array.
		byte [] newArray = new byte[mLength];
		System.arraycopy(mBuffer, 0, newArray, 0, mLength);
		return newArray;
	}
	
	//---------------------------------------------------------------------------
	public void trim()
	{
		// Create the new trimmed array
		byte [] newArray = new byte[mPosition];
		// Cuts at the cursor, not at mLength: bytes after mPosition are dropped and the length
		// becomes the position.
		System.arraycopy(mBuffer, 0, newArray, 0, mPosition);
		
		// Set the arrays back to the trimmed array
		mBuffer = newArray;
		mBufferSize = mBuffer.length;
		mLength = mPosition;
	}
	
	//---------------------------------------------------------------------------
	public void ensureCapacity(int bytesToEnsurePastCurrentPosition)
	{
		// Check if the current buffer is too small
		int minimumDesiredBufferSize = mPosition + bytesToEnsurePastCurrentPosition;
		// Grows to exactly the requested size rather than doubling and copies the whole old
		// capacity; for example, position 10, a request of 20 and capacity 16 give a 30-byte
		// array.
		if (mBufferSize < minimumDesiredBufferSize)
		{
			// Create a new buffer
			byte [] newArray = new byte[minimumDesiredBufferSize];
			
			// Copy the current array into the new array
			System.arraycopy(mBuffer, 0, newArray, 0, mBufferSize);
			
			// Set the new array
			mBuffer = newArray;
			mBufferSize = mBuffer.length;
		}
	}
	
	//---------------------------------------------------------------------------
	public int getLength()
	{
		return mLength;
	}
	
	public boolean eof()
	{
		// True once the cursor reaches or passes the valid length, including after skipBytes or
		// setPosition beyond it.
		return mPosition >= mLength;
	}
	
	//---------------------------------------------------------------------------
	public void setLength(int newLength)
	{
		// Check to resize up
		if (newLength > mBufferSize)
		{
			// Create a new array
			byte [] newBuffer = new byte[newLength];
			// Growth copies the full old array; shrinking leaves the array alone and only lowers
			// mLength, so bytes past it stay in memory but no longer count.
			System.arraycopy(mBuffer, 0, newBuffer, 0, mBufferSize);
			
			// Set the new buffer
			mBuffer = newBuffer;
			mBufferSize = newLength;
		}
		
		// Set the new length
		mLength = newLength;
		
		// Constrain the position to its new limit (if necessary)
		if (mPosition > mLength)
			mPosition = mLength;
	}
	
	//---------------------------------------------------------------------------
	public byte readByte()
	{
		// Returns the raw signed byte and does not compare the cursor with mLength.
		return mBuffer[mPosition++];
	}
	
	//------
	public boolean readBoolean()
	{
		// Any non-zero byte reads as true, which matches the 0 and 1 that writeBoolean stores.
		return mBuffer[mPosition++] != 0;
	}
	
	//---------------------------------------------------------------------------
	public short readShort()
	{
		short i;
		
		if (mIsLittleEndian)
		{
			// The low byte is masked to stop sign extension, and the cast to short drops the sign
			// bits that the high byte's shift puts above bit 15; for example, bytes 0x34 then 0x12
			// give 0x1234.
			i = (short)(((mBuffer[mPosition++] & 0xFF)) |
						((mBuffer[mPosition++] << 8)));
		}
		else
		{
			// Reads the same two bytes with the high byte first, so 0x12 then 0x34 give 0x1234.
			i = (short)(((mBuffer[mPosition++] << 8)) | 
						((mBuffer[mPosition++] & 0xFF)));
		}
		
		return i;
	}
	
	//---------------------------------------------------------------------------
	public int readInt()
	{
		int i;
		
		if (mIsLittleEndian)
		{
			// Each byte except the top one is masked after shifting, so its sign-extended bits
			// cannot spill into higher bytes, and the 24-bit shift pushes the top byte's extension
			// out; for example, 0x78 0x56 0x34 0x12 give 0x12345678.
			i = (((mBuffer[mPosition++] & 0xFF)) |
				 ((mBuffer[mPosition++] << 8) & 0xFF00) |
				 ((mBuffer[mPosition++] << 16) & 0xFF0000) |
				 ((mBuffer[mPosition++] << 24)));
		}
		else
		{
			// Applies the same masking with the most significant byte read first, so 0xFF 0xFF
			// 0xFF 0xFE give -2.
			i = (((mBuffer[mPosition++] << 24)) | 
				 ((mBuffer[mPosition++] << 16) & 0xFF0000) |
				 ((mBuffer[mPosition++] << 8) & 0xFF00) |
				 ((mBuffer[mPosition++] & 0xFF)));
		}
		
		return i;
	}
	
	//---------------------------------------------------------------------------
	public long readLong()
	{
		long i;
		
		if (mIsLittleEndian)
		{
			// Each byte is widened to long before shifting so that shifts of 32 and more keep
			// their bits, and the masks strip sign extension from every byte except the top one.
			i = ((((long)mBuffer[mPosition++]) & 0xFFL) | 
				 (((long)mBuffer[mPosition++] << 8) & 0xFF00L) |
				 (((long)mBuffer[mPosition++] << 16) & 0xFF0000L) |
				 (((long)mBuffer[mPosition++] << 24) & 0xFF000000L) |
				 (((long)mBuffer[mPosition++] << 32) & 0xFF00000000L) |
				 (((long)mBuffer[mPosition++] << 40) & 0xFF0000000000L) |
				 (((long)mBuffer[mPosition++] << 48) & 0xFF000000000000L) |
				 (((long)mBuffer[mPosition++] << 56)));
		}	
		else
		{
			// Reads the high byte first, and its unmasked shift by 56 leaves only that byte's own
			// bits in the top position.
			i = (((long)mBuffer[mPosition++] << 56) | 
				 (((long)mBuffer[mPosition++] << 48) & 0xFF000000000000L) |
				 (((long)mBuffer[mPosition++] << 40) & 0xFF0000000000L) |
				 (((long)mBuffer[mPosition++] << 32) & 0xFF00000000L) |
				 (((long)mBuffer[mPosition++] << 24) & 0xFF000000L) |
				 (((long)mBuffer[mPosition++] << 16) & 0xFF0000L) |
				 (((long)mBuffer[mPosition++] << 8) & 0xFF00L) |
				 ((((long)mBuffer[mPosition++]) & 0xFFL)));
		}
		
		return i;
	}
	
	//---------------------------------------------------------------------------
	public double readDouble()
	{
		// Reuses readLong, so the double's bits follow the buffer's byte order.
		return Double.longBitsToDouble(readLong());
	}
	
	//---------------------------------------------------------------------------
	public float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}
	
	//---------------------------------------------------------------------------
	public void readFully(byte[] b) throws IOException
	{
		readFully(b, 0, b.length);
	}
	
	//------
	public void readFully(byte[] b, int off, int len) throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		
		// An empty destination returns at once, even when off and len are non-zero.
		if (b.length == 0)
		{
			return;
		}
		
		// Because read clips at the valid data, a short count means mLength was reached and
		// becomes an EOFException; the cursor has still moved past the bytes that were copied.
		int amt = read(b, off, len);
		
		if (amt != len)
		{
			throw new EOFException();
		}
	}
	
	//---------------------------------------------------------------------------
	public char readChar()
	{
		// Reads the char as a 16-bit short in buffer order, and the cast to char restores the
		// unsigned value.
		return (char)readShort();
	}
	
	//---------------------------------------------------------------------------
	public int readUnsignedByte()
	{
		return this.readByte() & 0xFF;
	}
	
	//---------------------------------------------------------------------------
	public int readUnsignedShort()
	{
		int i;
		
		if (mIsLittleEndian)
		{
			// The 16-bit value is cast to short and masked back with 0xFFFF, so the result lies in
			// 0..65535; for example, 0xFF 0xFF gives 65535 rather than -1.
			i = ((((short)(((mBuffer[mPosition++] & 0xFF)) |
						   ((mBuffer[mPosition++] << 8) & 0xFF00))) & 0xFFFF));
		}
		else
		{
			i = ((((short)(((mBuffer[mPosition++] << 8) & 0xFF00) | 
						   ((mBuffer[mPosition++] & 0xFF)))) & 0xFFFF));
		}
		
		return i;
	}
	
	//---------------------------------------------------------------------------
	public String readUTF() throws IOException
	{
		// We assume Unicode Transformation Format
		
		// Get the number of bytes
		int len = readUnsignedShort();

		// Get a string in UTF-8
		String string = new String(mBuffer, mPosition, len, "UTF-8");
		// Decodes len bytes straight from the backing array with standard UTF-8 and moves past
		// them; the two-byte length prefix follows the buffer's byte order, as writeUTF writes it.
		mPosition += len;
		
		return string;
	}
	
	//---------------------------------------------------------------------------
	public String readLine()
	{
		throw new DocsToGoException("UNIMPLEMENTED - readLine()");
	}
	
	//---------------------------------------------------------------------------
	public int read(byte[] b)
	{
		return read(b, 0, b.length);
	}
	
	//------
	public int read(byte [] outputBuffer, int outputBufferOffset, int outputBufferLength)
	{
		// We can only read to the end of the buffer
		if (mPosition+outputBufferLength > mLength)
			outputBufferLength = mLength - mPosition;
		
		// Copy the bytes requested
		System.arraycopy(mBuffer, mPosition, outputBuffer, outputBufferOffset, outputBufferLength);
		
		// Advance the position
		mPosition += outputBufferLength;
		
		// Returns the count actually copied, clipped to mLength - mPosition; for example, position
		// 6, length 10 and a request of 8 copy 4 and return 4, and it never returns -1.
		return outputBufferLength;
	}
	
	//---------------------------------------------------------------------------
	public byte[] readByteArray()
	{
		// Expects the 4-byte length prefix that writeByteArray writes, in the same byte order.
		int length = readInt();
		
		// The stored length can never exceed the data that remains
		if (length < 0 || length > mLength - mPosition)
			throw new DocsToGoException("Invalid byte array length: " + length);
		
		// The range check above guarantees that read fills the whole array.
		byte [] array = new byte[length];
		read(array);
		
		return array;
	}
	
	//---------------------------------------------------------------------------
	public void write(int b) throws IOException
	{
		// Only the low 8 bits of b are kept.
		writeByte(b & 0xFF);
	}
	
	//------
	public void writeByte(int i)
	{
		// Make sure we have one available byte
		if (mPosition+1 > mBufferSize)
			expandBuffer();
		
		// Write the data
		mBuffer[mPosition++] = (byte)i;
		
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void writeBoolean(boolean i)
	{
		// Make sure we have one available byte
		if (mPosition+1 > mBufferSize)
			expandBuffer();
		
		// Write the data
		if(i == false)
			mBuffer[mPosition++] = (byte)0;
		else
			mBuffer[mPosition++] = (byte)1;
			
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void writeShort(int i)
	{
		// Make sure we have two available bytes
		if (mPosition+2 > mBufferSize)
			expandBuffer();
		
		// Write the data
		if (mIsLittleEndian)
		{
			// Writes the low byte first; each byte cast keeps only 8 bits, so bits of i above 16
			// are ignored.
			mBuffer[mPosition++] = (byte)(i);
			mBuffer[mPosition++] = (byte)(i >> 8);
		}
		else
		{
			// Writes the high byte first, the order that readShort and readUnsignedShort expect
			// when big-endian.
			mBuffer[mPosition++] = (byte)(i >> 8);
			mBuffer[mPosition++] = (byte)(i);
		}
		
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void writeInt(int i)
	{
		// Make sure we have four available bytes
		if (mPosition+4 > mBufferSize)
			expandBuffer();
		
		// Write the data
		if (mIsLittleEndian)
		{
			// Writes the bytes low to high, so 0x12345678 becomes 78 56 34 12.
			mBuffer[mPosition++] = (byte)(i);
			mBuffer[mPosition++] = (byte)(i >> 8);
			mBuffer[mPosition++] = (byte)(i >> 16);
			mBuffer[mPosition++] = (byte)(i >> 24);
		}
		else
		{
			// Writes the bytes high to low, so 0x12345678 becomes 12 34 56 78.
			mBuffer[mPosition++] = (byte)(i >> 24);
			mBuffer[mPosition++] = (byte)(i >> 16);
			mBuffer[mPosition++] = (byte)(i >> 8);
			mBuffer[mPosition++] = (byte)(i);
		}
		
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void writeLong(long i)
	{
		// Make sure we have eight available bytes
		if (mPosition+8 > mBufferSize)
			expandBuffer();
		
		// Write the data
		if (mIsLittleEndian)
		{
			// Writes the eight bytes low to high, the order the little-endian branch of readLong
			// reassembles.
			mBuffer[mPosition++] = (byte)(i);
			mBuffer[mPosition++] = (byte)(i >> 8);
			mBuffer[mPosition++] = (byte)(i >> 16);
			mBuffer[mPosition++] = (byte)(i >> 24);
			mBuffer[mPosition++] = (byte)(i >> 32);
			mBuffer[mPosition++] = (byte)(i >> 40);
			mBuffer[mPosition++] = (byte)(i >> 48);
			mBuffer[mPosition++] = (byte)(i >> 56);
		}
		else
		{
			// Writes the eight bytes high to low, the order the big-endian branch of readLong
			// reassembles.
			mBuffer[mPosition++] = (byte)(i >> 56);
			mBuffer[mPosition++] = (byte)(i >> 48);
			mBuffer[mPosition++] = (byte)(i >> 40);
			mBuffer[mPosition++] = (byte)(i >> 32);
			mBuffer[mPosition++] = (byte)(i >> 24);
			mBuffer[mPosition++] = (byte)(i >> 16);
			mBuffer[mPosition++] = (byte)(i >> 8);
			mBuffer[mPosition++] = (byte)(i);
		}
		
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void writeFloat(float f)
	{
		// Stores the IEEE bit pattern through writeInt, so floats follow the buffer's byte order,
		// and readFloat reverses this.
		writeInt(Float.floatToIntBits(f));
	}
	
	//------
	public void writeDouble(double d)
	{
		// Stores the IEEE bit pattern through writeLong, which readDouble reverses.
		writeLong(Double.doubleToLongBits(d));
	}
	
	//------
	public void writeChar(int ch)
	{
		// Only the low 16 bits of ch are written, in buffer order.
		writeShort(ch);
	}
	
	//------
	public void writeChars(String chars)
	{
		int len = chars.length();
		// Each char becomes two bytes with no length prefix, so a reader must get the count
		// elsewhere.
		for (int i=0; i<len; i++)
			writeChar(chars.charAt(i));
	}
	
	//------
	public void writeUTF(String str) throws IOException
	{
		// We assume Unicode Transformation Format
		
		if (str == null)
			throw new NullPointerException();
		
		// Get the bytes for the string in UTF-8
		byte [] bytes = str.getBytes("UTF-8");
		
		// Get the number of bytes
		int len = bytes.length;
		// The length goes into an unsigned 16-bit prefix, so a string whose UTF-8 form exceeds
		// 65535 bytes is refused before anything is written.
		if (len > 65535)
			throw new UTFDataFormatException();
			
		// Write the number of bytes
		writeShort(len);
		
		// Write the data
		write(bytes);
	}
	
	//---------------------------------------------------------------------------
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}
	
	//------
	public void write(byte [] b, int off, int len)
	{
		// Make sure we have the space available
		if (mPosition + len > mBufferSize)
			expandBuffer(mPosition + len);
		
		// Write the data
		System.arraycopy(b, off, mBuffer, mPosition, len);
		
		// Advance the buffer position
		mPosition += len;
		
		// Maintain the data length
		if (mPosition > mLength)
			mLength = mPosition;
	}
	
	//------
	public void write(DDataBuffer buffer, int len)
	{
		// Copies len bytes starting at the source buffer's cursor, and only this buffer's position
		// advances.
		write(buffer.getArray(), buffer.getPosition(), len);
	}
	
	//---------------------------------------------------------------------------
	public void writeByteArray(byte [] array)
	{
		// Writes a 4-byte length followed by the bytes, the layout readByteArray reads back.
		writeInt(array.length);
		write(array);
	}
	
	//------
	public void writeByteArray(byte [] array, int offset, int length)
	{
		writeInt(length);
		write(array, offset, length);
	}
	
	//---------------------------------------------------------------------------
	public void fillBytes(final int value, final int amount)
	{
		for (int i = 0; i < amount; i++)
		{
			// Makes one writeByte call per byte, so an amount of zero or less writes nothing and
			// only the low 8 bits of value are stored.
			writeByte(value);
		}
	}
	
	//---------------------------------------------------------------------------
	private void expandBuffer()
	{
		// Arrays of 8 bytes or more double, while smaller ones grow by 8, so a zero-capacity
		// buffer becomes 8; only the first mLength bytes are copied into the new array.
		if (mBufferSize >= 8)
		{
			// Make array twice as large
			byte [] newBuffer = new byte[mBufferSize*2];
			System.arraycopy(mBuffer, 0, newBuffer, 0, mLength);
			mBuffer = newBuffer;
			mBufferSize *= 2;
		}
		else
		{
			// Make array 8 larger since it's smaller than 8
			byte [] newBuffer = new byte[mBufferSize+8];
			System.arraycopy(mBuffer, 0, newBuffer, 0, mLength);
			mBuffer = newBuffer;
			mBufferSize += 8;
		}
	}
	
	//---------------------------------------------------------------------------
	private void expandBuffer(int size)
	{
		// Repeats the single-step grow until size fits; for example, capacity 8 and size 40 go
		// through 16, 32 and 64.
		while (size > mBufferSize)
		{
			expandBuffer();
		}
	}
	
	@Override
	public void writeBytes(String str)
	{
		throw new DocsToGoException("UNIMPLEMENTED - writeBytes()");		
	}
}
