package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DocsToGoException;

/**
 * A growable byte array. mUnderSize always tracks mArray.length, the capacity, while mUsedSize is
 * the logical size.
 */
public class ByteVector
 {
    // Capacity is extended "incrementally", by mIncrement elements at a time
    private byte[]      mArray = new byte[0];   // initial capacity is zero
    private int         mUsedSize = 0;
    private int         mUnderSize = 0;
    private int         mIncrement = 10;             // Size of next "allocation block" to use when expanding capacity


    public ByteVector(int initialCapacity, int capacityIncrement)
        {
        // Allocating here, before the increment is set, means the initial capacity is exact.
        ensureCapacity( initialCapacity );
        
        // Only a positive value replaces the default increment
        if( capacityIncrement > 0 )
            {
            mIncrement = capacityIncrement;
            }
        }

    public int size()
        {
        return mUsedSize;
        }
    
    public void addElement( byte object )
        {
        // Grows only when full, one mIncrement block at a time. With size 10 and increment 10,
        // capacity becomes 20.
        if( mUsedSize >= mUnderSize )       // "Full" array
            {
            expandArrayIncrementally();
            }
        
        mArray[mUsedSize++] = object;
        }
    
    /**
     * The index is checked only against capacity, not size(). Slots past size() return stale or
     * zero bytes.
     */
    public byte elementAt( int location )
        {
        return mArray[location];
        }

    // Returns underlying array that the ByteVector is wrapping
    // **Caller should regard this as "read-only"!!** 
    public byte[] getArray()
        {
        // The array may be longer than size(). Only the first size() bytes are current. A later
        // growth replaces it with a new array.
        return mArray;
        }
    
    /**
     * location must be in 0..size(). Growth happens before the shift so that location+1 has room.
     */
    public void insertElementAt( byte object, int location )
        {
        if( mUsedSize >= mUnderSize )       // "Full" array
            {
            expandArrayIncrementally();
            }
        
        // Move elements between current end and 'location' to make space for element to insert
        if( location < mUsedSize )                  // If "location" is at end there's no need to move anything
            {
            System.arraycopy( mArray, location, mArray, location+1, mUsedSize - location );
            }
        mUsedSize++;
        mArray[location] = object;
        }
    
    /**
     * The vacated last slot is not cleared. Its old byte stays in the backing array.
     */
    public void removeElementAt( int location )
        {
        // Move all elements behind "location" down one to fill hole
        if( (location + 1) < mUsedSize )
            {
            System.arraycopy( mArray, location + 1, mArray, location, mUsedSize - (location + 1) );
            }
        mUsedSize--;
        }
    
    public void setElementAt( byte object, int location )
        {
        // "Set" can write anywhere inside capacity; size is not changed
        mArray[location] = object;
        }
    
    public void removeAllElements()
        {
        mUsedSize = 0;
        }
    
    /**
     * Reads slot 0 even when the vector is empty.
     */
    public byte firstElement()
        {
        return mArray[0];
        }
    
    public byte lastElement()
        {
        // Throws ArrayIndexOutOfBoundsException on an empty vector.
        return mArray[mUsedSize - 1];
        }
    
    /**
     * Growing the size exposes whatever the slots hold: zeros from allocation or bytes left by
     * earlier removes.
     */
    public void setSize( int size )
        {
        ensureCapacity( size );
        mUsedSize = size;
        }
    
    public boolean isEmpty()
        {
        return( mUsedSize == 0 );
        }
    
    // Truncate extra capacity so that capacity == size()
    public void trimToSize() 
        {
        if( mUsedSize != mUnderSize )
            {
            byte[] trimmedArray = new byte[mUsedSize];
            
            // Copy contents of old array that might possibly be filled to new array
            System.arraycopy( mArray, 0, trimmedArray, 0, mUsedSize );
            
            // Save new underlying array
            mUnderSize = mUsedSize;
            mArray = trimmedArray;
            }
        }
    
    /**
     * Compares the signed byte values. indexOf(200) never matches, but a stored 0xC8 is found as
     * -56.
     */
    public int indexOf( int object )
        {
        int     x, size = mUsedSize;
        byte    array[] = mArray;
        
        x = -1;
        for( int idx = 0; idx < size; idx++ )
            {
            if( array[idx] == object )
                {
                x = idx;
                break;
                }
            }
        
        return x;
        }
    
    // Increase the size of this vector's underlying array to the size specified, on those occasions 
    // where we know exactly how big this ByteVector needs to grow to
    public void ensureCapacity( int capacity )
        {
        // Create new array only if requested capacity is larger (no need to trim)
        if( capacity > mUnderSize )
            {
            byte[] expandedArray = new byte[capacity];
            
            // Copy of old array to new, expanded array
            System.arraycopy( mArray, 0, expandedArray, 0, mUsedSize );
            
            // Save new underlying array
            mUnderSize = capacity;
            mArray = expandedArray;
            }
        
        return;
        }
    
    // Expand capacity by one "block" to get more storage 
    private void expandArrayIncrementally()
        {
        // This private method shouldn't be called unless the used size is equal to the array's full "capacity"
        if( mUsedSize != mUnderSize )
            {
            throw new DocsToGoException("Invalid array usage detected in IntVector::expandArray()" );
            }
        
        byte[] expandedArray = new byte[mUsedSize + mIncrement];
        
        // Copy of old array to new, expanded array; entire array may be valid data
        System.arraycopy( mArray, 0, expandedArray, 0, mUsedSize );
        
        // Save new underlying array
        mUnderSize = mUsedSize + mIncrement;
        mArray = expandedArray;
        }

    }
