/*
 * Exposes a DDataBuffer through the standard DataInput and DataOutput interfaces, forwarding
 * nearly every call to the single wrapped instance. Reads convert index-out-of-bounds or I/O
 * failures from the wrapped buffer into EOFException, as DataInput callers expect at end of data.
 * setPosition and skipBytes clamp their targets to the current data length. reset swaps in a new
 * wrapped buffer, so anything obtained earlier from getDDataBuffer or getArray then refers to the
 * old one.
 */
package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.DocsToGoException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public class DataBuffer implements DataOutput, DataInput
    {
    private DDataBuffer  ddataBuffer;

    public DataBuffer()
        {
        this.ddataBuffer = new DDataBuffer();
        }


    public DataBuffer(boolean bigEndianFlag)
        {
        this.ddataBuffer = new DDataBuffer(bigEndianFlag);
        }


    public DataBuffer( int initialSize, boolean bigEndianFlag)
        {
        this.ddataBuffer = new DDataBuffer(initialSize, bigEndianFlag);
        }


    /**
     * The buffer is built first with only the endianness, then loaded with numBytes bytes from
     * contents starting at offset.
     */
    public DataBuffer(byte[] contents, int offset, int numBytes, boolean bigEndianFlag)
        {
        this.ddataBuffer = new DDataBuffer( bigEndianFlag );
        this.ddataBuffer.setData(contents, offset, numBytes);
        }

    public boolean isBigEndian()
        {
        return ddataBuffer.isBigEndian();
        }
    
    public int getPosition()
        {
        return ddataBuffer.getPosition();
        }
    
    // for DataBuffer instances, set the position to the length of the stream if 
    // the position is set beyond the end
    public void setPosition(int pos)
        {
        int i;
        
        // Positions past the data length are clamped to the length. For example, with a length of
        // 10, setPosition(15) moves to 10. Values at or below the length are passed through
        // unchanged.
        i = pos > ddataBuffer.getLength() ? ddataBuffer.getLength() : pos;  
        ddataBuffer.setPosition(i);
        }
    
    // for DataBuffer instances, skip to the end of the stream if position + numBytes is
    // beyond the end
    public int skipBytes(int numBytes)
        {
        int currentPos = ddataBuffer.getPosition();
        int currentLength = ddataBuffer.getLength();
        int i;
        
        // The skip is shortened so it stops at the end of the data. For example, at position 8 of
        // length 10, skipBytes(5) skips 2, and that count is returned.
        i = currentPos + numBytes > currentLength ? currentLength - currentPos : numBytes; 
        return ddataBuffer.skipBytes(i);
        }
    
    public void setData(byte[] contents, int offset, int numBytes)
        {
        ddataBuffer.setData( contents, offset, numBytes );    
        }


    public byte[] getArray()
        {
        return ddataBuffer.getArray();
        }


    public int getArrayStart()
        {
        return ddataBuffer.getArrayStart();
        }


    /**
     * Returns the length of the backing array, which can exceed getLength when the array holds
     * spare capacity.
     */
    public int getArrayLength()
        {
        return ddataBuffer.getArray().length;
        }


    public byte[] toArray()
        {
        return ddataBuffer.toArray();
        }


    public void trim()
        {
        ddataBuffer.trim();
        }


    public int getLength()
        {
        return ddataBuffer.getLength();
        }


    public boolean eof()
        {
        return ddataBuffer.eof();
        }


    public int available()
        {
        // Throws DocsToGoException when the position lies beyond the length, instead of returning
        // a negative count.
        int bytesLeft = ddataBuffer.getLength() - ddataBuffer.getPosition();

        if (bytesLeft < 0)
            {
            throw new DocsToGoException( "Illegal buffer position and/or length in available()" );
            }
        return bytesLeft;
        }


    public void rewind()
        {
        ddataBuffer.setPosition(0);
        }


    public void reset()
        {
        // Only the endianness carries over; contents, length and position start fresh in a new
        // wrapped buffer.
        ddataBuffer = new DDataBuffer(ddataBuffer.isBigEndian());
        }


    public int getArrayPosition()
        {
        return ddataBuffer.getPosition();
        }


    public void setLength( int newLength )
        {
        ddataBuffer.setLength( newLength );
        }


    public void zero()
        {
        // Clears the first getLength bytes of the backing array, counting from index 0; the length
        // and position are not changed.
        int bytesToClear = ddataBuffer.getLength();
        byte[] array = ddataBuffer.getArray();
        Arrays.fill(array, (byte) 0, 0, bytesToClear);
        }


    // for DataBuffer instances, its OK for the array capacity to be pushed 
    // beyond the current length
    public void ensureCapacity(int dataLength)
        {
        ddataBuffer.ensureCapacity( dataLength );
        }


    // DataInput methods

    public byte readByte() throws EOFException
        {
        // Each typed read below follows this pattern: an out-of-bounds index raised by the wrapped
        // buffer becomes EOFException, and other exceptions pass through.
        try
            {
            return ddataBuffer.readByte();
            }
        catch(ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public boolean readBoolean() throws EOFException
        {
        try
            {
            return ddataBuffer.readBoolean();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public short readShort() throws EOFException
        {
        try
            {
            return ddataBuffer.readShort();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public int readInt() throws EOFException
        {
        try
            {
            return ddataBuffer.readInt();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public long readLong() throws EOFException
        {
        try
            {
            return ddataBuffer.readLong();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public double readDouble() throws EOFException
        {
        try
            {
            return ddataBuffer.readDouble();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public float readFloat() throws EOFException
        {
        try
            {
            return ddataBuffer.readFloat();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public void readFully(byte[] b) throws EOFException
        {
        try
            {
            // readFully converts any IOException, not only end of data, into EOFException.
            ddataBuffer.readFully(b);
            }
        catch (IOException e)
            {
            throw new EOFException();
            }
        }


    public void readFully(byte[] b, int off, int len) throws EOFException
        {
        try
            {
            ddataBuffer.readFully(b, off, len);
            }
        catch (IOException e)
            {
            throw new EOFException();
            }
        }


    public char readChar() throws EOFException
        {
        try
            {
            return ddataBuffer.readChar();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public int readUnsignedByte() throws EOFException
        {
        try
            {
            return ddataBuffer.readUnsignedByte();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public int readUnsignedShort() throws EOFException
        {
        try
            {
            return ddataBuffer.readUnsignedShort();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }


    public String readUTF() throws IOException
        {
        // Unlike the other reads, readUTF is not wrapped, so whatever the wrapped buffer throws
        // reaches the caller unchanged.
        return ddataBuffer.readUTF();
        }

    
    public int read( byte[] b )
        {
        return ddataBuffer.read( b );
        }
    
    
    public int read(byte[] outputBuffer, int outputBufferOffset, int outputBufferLength)
        {
        return ddataBuffer.read( outputBuffer, outputBufferOffset, outputBufferLength );
        }
    
    
    public byte[] readByteArray() throws IOException
        {
        try
            {
            return ddataBuffer.readByteArray();
            }
        catch (ArrayIndexOutOfBoundsException e)
            {
            throw new EOFException();
            }
        }
    
    
    // DataOutput methods
    
    public void write (int b)
        {
        // The wrapped write(int) declares IOException, but this method drops the checked exception
        // from its signature and rethrows any such failure as the unchecked DocsToGoException.
        try
            {
            ddataBuffer.write(b);
            }
        catch (IOException e)
            {
            throw new DocsToGoException( "Exception thrown unexpectedly from DDataBuffer::write()" );
            }
        }


    public void writeByte(int value)
        {
        ddataBuffer.writeByte(value);
        }


    public void writeBoolean(boolean value)
        {
        ddataBuffer.writeBoolean(value);
        }


    public void writeShort(int value)
        {
        ddataBuffer.writeShort(value);
        }


    public void writeInt(int value)
        {
        ddataBuffer.writeInt(value);
        }


    public void writeLong(long value)
        {
        ddataBuffer.writeLong(value);
        }


    public void writeFloat(float value)
        {
        ddataBuffer.writeFloat(value);
        }


    public void writeDouble(double value)
        {
        ddataBuffer.writeDouble(value);
        }


    public void writeChar(int ch)
        {
        ddataBuffer.writeChar(ch);
        }


    public void writeChars(String chars)
        {
        ddataBuffer.writeChars(chars);
        }


    public void writeUTF(String str) throws IOException
        {
        ddataBuffer.writeUTF(str);
        }


    public void write (byte[] b)
        {
        ddataBuffer.write(b);
        }


    public void write (byte[] b, int off, int len)
        {
        ddataBuffer.write(b, off, len);
        }


    public void write(DataBuffer buffer, int len)
        {
        // Reads the other buffer's private wrapped instance directly, which Java permits within
        // the same class, and passes it on together with len.
        ddataBuffer.write(buffer.ddataBuffer, len);
        }


    public void writeByteArray(byte[] array)
        {
        ddataBuffer.writeByteArray(array);
        }

    
    public void writeByteArray(byte[] array, int offset, int length)
        {
        ddataBuffer.writeByteArray(array, offset, length);
        }

    public String readLine()
        {
        return ddataBuffer.readLine();
        }

    public void writeBytes(String str)
        {
        ddataBuffer.writeBytes(str);
        }
    
    /**
     * Gives callers direct access to the wrapped buffer. The reference is replaced by reset, so it
     * should not be kept across that call.
     */
    public DDataBuffer getDDataBuffer(){
        return ddataBuffer;
    }
    }
