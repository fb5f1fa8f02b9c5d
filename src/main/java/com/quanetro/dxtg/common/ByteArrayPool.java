package com.quanetro.dxtg.common;

import java.util.Vector;

/**
 * Manages a pool of byte[] to be reused.
 * 
 */

public class ByteArrayPool {

    /**
     * Shared by every caller and only touched inside synchronized static methods. A buffer handed
     * out is removed from here and belongs to its holder until released. After releaseByteArray
     * the caller must stop using it, because the next request may hand it to someone else.
     */
    private static Vector mBuffers = new Vector();

    // 64K byte arrays
    private static final int TARGET_SIZE = 65536;

    /**
     * 
     *  Returns a byte[] from the pool, if there is at least one. 
     *  If not, creates a new byte[] of TARGET_SIZE and returns that.
     */
    public static byte[] getByteArray() 
    {
        // Both bounds at -1 means any pooled buffer qualifies, so this can return a smaller array
        // released earlier rather than 64K.
        return getByteArray(-1, -1);
    }

    /**
     *  Returns a byte[] from the pool, of at least minSize byte, 
     *  if there is at least one. If not, creates a new byte[] of 
     *  TARGET_SIZE or minSize bytes, whichever is larger, and returns that.
     *  
     *  If the minSize parameter is zero or greater, the returned 
     *  byte[] will be at least that size.
     */
    public static byte[] getByteArray(int minSize) 
    {
        return getByteArray(minSize, -1);
    }
 
    /**
     * 
     *  Returns a byte[] from the pool, within the specified range, 
     *  if there is at least one. If not, creates a new byte[] as close 
     *  to TARGET_SIZE as the range allows and returns that.
     *  
     *  If the minSize parameter is zero or greater, the returned 
     *  byte[] will be at least that size.
     *  If the maxSize parameter is zero or greater, the returned
     *  byte[] will be no more than that size.  If minSize and 
     *  maxSize are equal, your buffer will be exactly that size.
     */
    synchronized public static byte[] getByteArray(int minSize, int maxSize) 
    {
    	int i;
    	byte[] buff;
    	
       // Scans from the end, so the most recently released fit is reused first and removal needs
       // no shifting. It takes the first fit, not the best fit: asking for 10 bytes may take a 64K
       // array.
       for (i = mBuffers.size() - 1; i>=0 ; i--)
        {
            buff = (byte[])mBuffers.elementAt(i);
            if ((minSize < 0 || buff.length >= minSize) &&
                (maxSize < 0 || buff.length <= maxSize))
            {
                mBuffers.removeElementAt(i);
                return buff;
            }
        }

        // no buffers available, create a new one within our range
        int size = TARGET_SIZE;
       
        // Examples: min 100000 with max -1 gives 100000; min -1 with max 4096 gives 4096; min 10
        // with max 200000 gives 65536.
        if (minSize < 0 && maxSize < 0)
        {
            // neither min nor max specified.  
           size = TARGET_SIZE;
        }
        
        else if (maxSize < 0)
        {
            // minSize set, but !maxSize...
            if (TARGET_SIZE > minSize)
                size = TARGET_SIZE;
            else
                size = minSize;
        }
        else if (minSize < 0)
        {
            // maxSize set, but !minSize...
            if (TARGET_SIZE < maxSize)
                size = TARGET_SIZE;
            else
                size = maxSize;
        }
		// min & max set.  Choose appropriate size.
        else if (minSize > TARGET_SIZE)
        {
            // asking for TOO MANY bytes!
            size = minSize;
        }
        else if (maxSize < TARGET_SIZE)
        {
            // asking for too few bytes.
            size = maxSize;
        }
        else
        {
            // minSize <= TARGET_SIZE <= maxSize.   Return standard buff.
            size = TARGET_SIZE;
        }
        
        buff = new byte[size];
        return buff;
    }

    
    /** free a buffer, allowing it to be reused */

    synchronized public static void releaseByteArray(byte[] buffer) 
    {
        // Vector.contains uses equals, which for arrays is identity, so releasing the same array
        // twice pools it once. Zero-length arrays are dropped.
        if (buffer != null && buffer.length > 0 && !mBuffers.contains(buffer)) 
        {
            mBuffers.addElement(buffer);
        }
    }

    /** 
     * This method is used  for low memory condition
     * free an element from the buffers */
    
    synchronized public static byte[] freeElement()
    {
    	byte[] buff = null;
        if (mBuffers.size() > 0)
        {
            // Takes the oldest released buffer, at index 0, while getByteArray takes from the end.
            // Returns null when the pool is empty.
            buff = (byte[])mBuffers.elementAt(0);
            mBuffers.removeElementAt(0);
        }
        return buff;
    }
}
