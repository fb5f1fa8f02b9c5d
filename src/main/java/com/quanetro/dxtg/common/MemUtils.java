package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.InputStream;
import java.io.OutputStream;

public class MemUtils 
{
	/**
	 * Shared 64 KB scratch array. streamToBuffer is synchronized because every call uses this one
	 * array.
	 */
	private static byte [] mTransferBuffer = new byte[64 * 1024];

	/**
	 * Insert numBytes of unitialized space into a DataBuffer.
	 * Any data between pos and pos+numBytes will be free to be overwritten.
	 */
	public static void bufferInsert(DataBuffer buffer, int pos, int numBytes)
	{
		int	savePos = buffer.getPosition();

		// Grow first so the moved tail fits. The move count equals the old length minus pos: with
		// length 10, pos 4 and numBytes 3, the length becomes 13 and bytes 4..9 move to 7..12.
		buffer.setLength(buffer.getLength() + numBytes);
		bufferMemMove(buffer, pos + numBytes, pos, buffer.getLength() - numBytes - pos);

		// A position after pos follows its data. A position exactly at pos stays put and points at
		// the start of the gap.
		if (savePos > pos)
			savePos += numBytes;

		buffer.setPosition(savePos);
	}

	/**
	 * Insert numBytes of unitialized space into a DDataBuffer.
	 * Any data between pos and pos+numBytes will be free to be overwritten.
	 */
	public static void bufferInsert(DDataBuffer buffer, int pos, int numBytes)
	{
		int	savePos = buffer.getPosition();

		// Same steps and position rule as the DataBuffer overload.
		buffer.setLength(buffer.getLength() + numBytes);
		bufferMemMove(buffer, pos + numBytes, pos, buffer.getLength() - numBytes - pos);

		if (savePos > pos)
			savePos += numBytes;

		buffer.setPosition(savePos);
	}

	/**
	 * Remove numBytes of data from pos in a DataBuffer.
	 */
	public static void bufferRemove(DataBuffer buffer, int pos, int numBytes) 
	{
		int	savePos = buffer.getPosition();

		// Move before shrinking so the tail is still inside the buffer length. With length 10, pos
		// 2 and numBytes 3, bytes 5..9 move to 2..6 and the length becomes 7.
		bufferMemMove(buffer, pos, pos + numBytes, buffer.getLength() - numBytes - pos);
		buffer.setLength(buffer.getLength() - numBytes);

		// A position past the removed block shifts back by numBytes (7 becomes 4). One inside the
		// block collapses to pos (4 becomes 2). One at or before pos is unchanged.
		if (savePos >= pos + numBytes)
			savePos -= numBytes;
		else if (savePos > pos)
			savePos = pos;

		buffer.setPosition(savePos);
	}

	/**
	 * Remove numBytes of data from pos in a DDataBuffer.
	 */
	public static void bufferRemove(DDataBuffer buffer, int pos, int numBytes)
	{
		int	savePos = buffer.getPosition();

		// Same steps and position rule as the DataBuffer overload.
		bufferMemMove(buffer, pos, pos + numBytes, buffer.getLength() - numBytes - pos);
		buffer.setLength(buffer.getLength() - numBytes);

		if (savePos >= pos + numBytes)
			savePos -= numBytes;
		else if (savePos > pos)
			savePos = pos;

		buffer.setPosition(savePos);
	}

	/**
	 * Copy chunk of data from sourcePos to destPos in a DDataBuffer.
	 */
	public static void bufferMemMove(DDataBuffer buffer, int destPos, int sourcePos, int numBytes) 
	{
	    // System.arraycopy copies overlapping ranges as if through a temporary array, so moves in
	    // either direction within one array come out right.
	    System.arraycopy(buffer.getArray(), sourcePos, buffer.getArray(), destPos, numBytes);
	}

	/**
	 * Copy chunk of data from sourcePos to destPos in a DataBuffer.
	 */
	public static void bufferMemMove(DataBuffer buffer, int destPos, int sourcePos, int numBytes) 
	{
	    System.arraycopy(buffer.getArray(), sourcePos, buffer.getArray(), destPos, numBytes);
	}

	/**
	 * Appends chunks until read returns -1. Any failure, including an IOException, is rethrown as
	 * DocsToGoException, which is unchecked since no throws clause is declared.
	 */
	public static synchronized void streamToBuffer(DataBuffer buffer, InputStream streamedData) 
	{
		try
		{
			int	numBytes = streamedData.read(mTransferBuffer);

			while (numBytes != -1)
			{
				buffer.write(mTransferBuffer, 0, numBytes);

				numBytes = streamedData.read(mTransferBuffer);
			}
		}
		catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}

	public static void streamToFile(InputStream stream, RAFile file, int startPos) 
	{
		try
		{
		    byte[] tempBuffer = ByteArrayPool.getByteArray(0x10000);
			int numBytes = stream.read(tempBuffer);

			while (numBytes != -1)
			{
				// Each chunk lands right after the previous one, starting at startPos.
				file.write(startPos, tempBuffer, 0, numBytes);
				startPos += numBytes;
				numBytes = stream.read(tempBuffer);
			}
			ByteArrayPool.releaseByteArray(tempBuffer);
		}
		catch (Throwable e)
		{
			throw new DocsToGoException(e);
		}
	}
	
    /**
     * Copy a stream to another stream.
     * Closing the streams is not handled here
     * 
     */
    public static void streamToStream(InputStream in, OutputStream out)
    {
        try
        {
            byte[] tempBuffer = ByteArrayPool.getByteArray(0x10000);
            int numBytes = in.read(tempBuffer);

            while (numBytes != -1)
            {
                out.write(tempBuffer, 0, numBytes);
                numBytes = in.read(tempBuffer);
            }
            
            ByteArrayPool.releaseByteArray(tempBuffer);
        }
        catch (Throwable e)
        {
            throw new DocsToGoException(e);
        }
    }

	/*
	 * Single-byte, 16-bit, 32-bit and 64-bit reads from/writes to memory, using explicit
	 * byte array. Little-Endian and Big-Endian versions included.
	 * 
	 * Note: All offsets start at 0.
	 */

	/* 8-bit read */
	public static int readByte(byte[] buff, int pos) 
	{
		// The byte is sign-extended, so 0xFF reads as -1. readUnsignedByte gives 0..255.
		return buff[pos];
	}

	public static int readUnsignedByte(byte[] buff, int pos)
	{
		return (((int) buff[pos]) & 0x000000ff);
	}

	public static int readShortBE(byte[] buff, int pos) 
	{
		// The high byte keeps its sign, so the range is -32768..32767; bytes FF 01 give -255.
		// Masking the low byte stops its sign from subtracting 256.
		return ((((int) buff[pos]) << 8) & 0xFFFFFF00) 
				+ (((int) buff[ pos + 1 ]) & 0x000000FF);
	}

	public static int readShortLE(byte[] buff, int pos) 
	{
		return ((((int) buff[pos + 1]) << 8) & 0xFFFFFF00) 
				+ (((int) buff[ pos ]) & 0x000000FF);
	}

	public static int readUnsignedShortBE(byte[] buff, int pos) 
	{
		// The range is 0..65535; bytes FF 01 give 65281.
		return ((((int) buff[pos]) << 8) & 0x0000FF00) 
				+ (((int) buff[pos + 1]) & 0x000000FF);
	}

	public static int readUnsignedShortLE(byte[] buff, int pos) 
	{
	return ((((int) buff[pos + 1]) << 8) & 0x0000FF00) 
		+ (((int) buff[pos]) & 0x000000FF);
	}

	public static int readIntBE(byte[] buff, int pos) 
	{
		// The masked parts never overlap, so adding them equals OR-ing them: bytes 12 34 56 78
		// give 0x12345678.
		return ((((int) buff[pos]) << 24) & 0xFF000000) 
				+ ((((int) buff[pos + 1]) << 16) & 0x00FF0000) 
				+ ((((int) buff[pos + 2]) << 8) & 0x0000FF00) 
				+ (((int) buff[pos + 3]) & 0x000000FF);
	}

	public static int readIntLE(byte[] buff, int pos) 
	{
		return ((((int) buff[pos + 3]) << 24) & 0xFF000000) 
				+ ((((int) buff[pos + 2]) << 16) & 0x00FF0000) 
				+ ((((int) buff[pos + 1]) << 8) & 0x0000FF00) 
				+ (((int) buff[pos ]) & 0x000000FF);
	}

	public static long readLongBE(byte[] buff, int pos) 
	{
		// The cast to long comes before the shift, because an int shift uses only the low 5 bits
		// of its count.
		return ((((long) buff[pos]) << 56) & 0xFF00000000000000L) 
				+ ((((long) buff[pos + 1]) << 48) & 0x00FF000000000000L) 
				+ ((((long) buff[pos + 2]) << 40) & 0x0000FF0000000000L) 
				+ ((((long) buff[pos + 3]) << 32) & 0x000000FF00000000L) 
				+ ((((long) buff[pos + 4]) << 24) & 0x00000000FF000000L) 
				+ ((((long) buff[pos + 5]) << 16) & 0x0000000000FF0000L) 
				+ ((((long) buff[pos + 6]) << 8) & 0x000000000000FF00L) 
				+ (((long) buff[pos + 7]) & 0x00000000000000FFL);
	}

	public static long readLongLE(byte[] buff, int pos) 
	{
		return ((((long) buff[pos + 7]) << 56) & 0xFF00000000000000L) 
				+ ((((long) buff[pos + 6]) << 48) & 0x00FF000000000000L) 
				+ ((((long) buff[pos + 5]) << 40) & 0x0000FF0000000000L) 
				+ ((((long) buff[pos + 4]) << 32) & 0x000000FF00000000L) 
				+ ((((long) buff[pos + 3]) << 24) & 0x00000000FF000000L) 
				+ ((((long) buff[pos + 2]) << 16) & 0x0000000000FF0000L) 
				+ ((((long) buff[pos + 1]) << 8) & 0x000000000000FF00L) 
				+ (((long) buff[pos]) & 0x00000000000000FFL);
	}

	/* 8-bit write */
	public static void writeByte(int value, byte[] buff, int pos) 
	{
		buff[ pos ] = (byte) (value & 0xFF);
	}

	public static void writeShortBE(int value, byte[] buff, int pos) 
	{
		// The byte cast keeps the low 8 bits, so bits above 16 are dropped: 0x12345 writes 23 45.
		buff[ pos ] = (byte) (value >> 8);
		buff[pos + 1 ] = (byte) (value);
	}

	public static void writeShortLE(int value, byte[] buff, int pos) 
	{
		buff[pos + 1 ] = (byte) (value >> 8);
		buff[ pos ] = (byte) (value);
	}

	public static void writeIntBE(int value, byte[] buff, int pos) 
	{
		buff[ pos ] = (byte) (value >> 24); // and 0xFF
		buff[pos + 1 ] = (byte) (value >> 16); // and 0xFF
		buff[pos + 2 ] = (byte) (value >> 8); // and 0xFF
		buff[pos + 3 ] = (byte) (value); // and 0xFF
	}

	public static void writeIntLE(int value, byte[] buff, int pos) 
	{
		// The low byte comes first, so 0x12345678 is stored as 78 56 34 12.
		buff[pos + 3 ] = (byte) (value >> 24); // and 0xFF
		buff[pos + 2 ] = (byte) (value >> 16); // and 0xFF
		buff[pos + 1 ] = (byte) (value >> 8); // and 0xFF
		buff[ pos ] = (byte) (value); // and 0xFF
	}

	public static void writeLongBE(long value, byte[] buff, int pos) 
	{
		buff[ pos ] = (byte) (value >> 56); // and 0xFF
		buff[pos + 1 ] = (byte) (value >> 48); // and 0xFF
		buff[pos + 2 ] = (byte) (value >> 40); // and 0xFF
		buff[pos + 3 ] = (byte) (value >> 32); // and 0xFF
		buff[pos + 4 ] = (byte) (value >> 24); // and 0xFF
		buff[pos + 5 ] = (byte) (value >> 16); // and 0xFF
		buff[pos + 6 ] = (byte) (value >> 8); // and 0xFF
		buff[pos + 7 ] = (byte) (value); // and 0xFF
	}

	public static void writeLongLE(long value, byte[] buff, int pos) 
	{
		buff[pos + 7 ] = (byte) (value >> 56); // and 0xFF
		buff[pos + 6 ] = (byte) (value >> 48); // and 0xFF
		buff[pos + 5 ] = (byte) (value >> 40); // and 0xFF
		buff[pos + 4 ] = (byte) (value >> 32); // and 0xFF
		buff[pos + 3 ] = (byte) (value >> 24); // and 0xFF
		buff[pos + 2 ] = (byte) (value >> 16); // and 0xFF
		buff[pos + 1 ] = (byte) (value >> 8); // and 0xFF
		buff[ pos ] = (byte) (value); // and 0xFF
	}
}
