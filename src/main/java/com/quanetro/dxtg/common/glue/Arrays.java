/*
 * Static array helpers on raw and primitive arrays, most of which delegate to java.util.Arrays or
 * System.arraycopy. The Object-based add, remove, removeAt and insertAt never change the array
 * passed in: each builds a new array one slot longer or shorter, with the same component type
 * found by reflection through getArrayComponentType. The int[] add and insertAt overloads share
 * intArrayInsert. binarySearch and equals take a range or offsets and use the library call
 * directly only when the range covers whole arrays from index zero.
 */
package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DocsToGoException;

import java.lang.reflect.Array;

/**
 * Fake implementation of goofy util.Arrays class
 */
public class Arrays
    {

    
    /**
     * Searches the half-open range [fromIndex, toIndex) and returns an index into the full array:
     * the index of a match, or -(insertion point)-1. The array must be sorted within that range.
     */
    public static int binarySearch( int[] array, int key, int fromIndex, int toIndex )
        {
        // Actual implementation only searches full array (from 0 to array.length)
        if( fromIndex == 0 && toIndex == array.length )
            {
            return java.util.Arrays.binarySearch( array, key );
            }
        else
            {
            if( fromIndex == toIndex )
                {
                // For an empty range the insertion point is fromIndex, so the result is
                // -(fromIndex)-1.
                return -1 - fromIndex;
                }
            else
                {
                // The range is copied into a new array so the whole-array library search can be
                // used; this costs O(n) time and memory per call.
                int searchArray[] = new int[toIndex-fromIndex];
                
                // Do inefficient binary search
                System.arraycopy( array, fromIndex, searchArray, 0, toIndex-fromIndex );
                
                int searchResult = java.util.Arrays.binarySearch( searchArray, key );
                
                // Worked example for a miss with array {1,3,5,7,9}, fromIndex 2, toIndex 5 and key
                // 6. The copy is {5,7,9}, and the search returns -2 for local insertion point 1.
                // Subtracting 2 gives -4, which is -(3)-1, so the insertion point is absolute
                // index 3.
                if( searchResult < 0 )
                    {
                    // Spec says that for a negative return value, the prescribed index is (-i - 1)  
                    // (where i is the index of the first element larger than the key).  
                    // Since we're binary searching from offset fromIndex, add offset to ret value
                    searchResult -= fromIndex;
                    }
                else
                    {
                    // For positive return values, spec says index is relative to start of data
                    // Since we're doing binary search starting not at array[0] but array[fromIndex],
                    // add offset back
                    searchResult += fromIndex;
                    }
                        
                return searchResult;   
                
                }
            }
        }

    /**
     * Only the whole-array case is handled; any other range throws DocsToGoException.
     */
    public static int binarySearch( Object array[], Object key, java.util.Comparator<Object> comparator, int fromIndex, int toIndex )
        {
    	int retVal;
    	
        // Actual implementation only works on whole array
        if( fromIndex == 0 && toIndex == array.length )
            {
            retVal = java.util.Arrays.binarySearch( array, key, comparator );   
            }
        else
            {
            throw new DocsToGoException("Incomplete Implementation - Arrays.binarySearch()");
            }
        
        return retVal;
        }
    

    public static boolean equals( byte[] one, byte[] two )
        {
        return java.util.Arrays.equals( one, two );
        }
    
    
    /**
     * Compares length elements, starting at oneOffset in one and at twoOffset in two. The library
     * path is taken only when both arrays are exactly length long and both offsets are zero. When
     * length is zero, the result is true.
     */
    public static boolean equals( byte[] one, int oneOffset, byte[] two, int twoOffset, int length )
        {
        // Normally, would just call java.util.Arrays.equals(), but one or more of its 
        // arguments is an offset instead of the origin actually being at zero
        boolean retVal;
        
        if( one.length != two.length || one.length != length || oneOffset != 0 || twoOffset != 0 )
        	{
        	retVal = true;
        	
        	// Both indices advance in step, and the loop stops at the first mismatch. If an offset
        	// plus length runs past either array, ArrayIndexOutOfBoundsException is thrown.
        	for( int i = 0, iOne = oneOffset, iTwo = twoOffset; i < length; i++ )
            	{
        		if( one[iOne++] != two[iTwo++] )
            		{
        			retVal = false;
            		break;
            		}
            	}
        	}
        else
        	{
        	retVal = java.util.Arrays.equals( one, two );
        	}
        
        return retVal;
        }
    
    

    public static boolean equals( char[] one, char[] two )
        {
        return java.util.Arrays.equals( one, two );
        }
    
    
    /**
     * Same rules as the byte overload: the library path is used only for whole arrays at offset
     * zero, and otherwise a manual loop compares length chars and stops at the first mismatch.
     */
    public static boolean equals( char[] one, int oneOffset, char[] two, int twoOffset, int length )
        {
        // Normally, would just call java.util.Arrays.equals(), but one or more of its 
        // arguments is an offset instead of the origin actually being at zero
        boolean retVal;
        
        if( one.length != two.length || one.length != length || oneOffset != 0 || twoOffset != 0 )
        	{
        	retVal = true;
        	
        	for( int i = 0, iOne = oneOffset, iTwo = twoOffset; i < length; i++ )
            	{
        		if( one[iOne++] != two[iTwo++] )
            		{
        			retVal = false;
            		break;
            		}
            	}
        	}
        else
        	{
        	retVal = java.util.Arrays.equals( one, two );
        	}
        
        return retVal;
        }
    
    
    /**
     * Returns a new array, one element longer, with object in the last slot; the input array is
     * left as it was. The new array has the same component type, so it can be cast back to the
     * caller's array type.
     */
    public static Object add( Object array, Object object, boolean returnIsStored )
        {
        Class        componentType = getArrayComponentType( array );
        int          length        = Array.getLength( array );
        Object       newArray      = Array.newInstance( componentType, length + 1 );

        System.arraycopy( array, 0, newArray, 0, length );
        
        Object[] wrapper = (Object[]) newArray;
        wrapper[length] = object;

        return newArray;
        }
    

    public static int[] add( int[] array, int object, boolean returnIsStored )
        {
        return intArrayInsert( array, array.length, object );
        }
    
    
    /**
     * Finds the first element identical (==) to object and returns a copy without it. If there is
     * no identical element, the same array reference is returned.
     */
    public static Object remove( Object array, Object object, boolean returnIsStored )
        {
        // Validates that an array was passed in
        getArrayComponentType( array );        
        int   length        = Array.getLength( array );
        int   i;

        for( i = 0; i < length; i++ )
            {
            Object[] wrapper = (Object[]) array;

            if( wrapper[i] == object )
                {
                 break;
                }
            }
        
        // After the loop, i equals length only when nothing matched.
        return (i < length ? removeAt( array, i, returnIsStored ) : array);
        }
    
    
    /**
     * Builds a new array one shorter, copying the elements before index and then the elements
     * after it, shifted down one slot. index must be in [0, length).
     */
    public static Object removeAt( Object array, int index, boolean returnIsStored )
        {
        Class        componentType = getArrayComponentType( array );
        int          length        = Array.getLength( array );
        Object       newArray      = Array.newInstance( componentType, length - 1 );
        
        // Each guard skips an empty copy, for example removing the first or the last element.
        if( index > 0 )
            {
            System.arraycopy( array, 0, newArray, 0, index );
            }
        if( index + 1 < length )
            {
            System.arraycopy( array, index + 1, newArray, index, length - (index + 1) );
            }
        
        return newArray;
        }
    
    
    /**
     * index may range from 0 to length inclusive. For example, inserting X at 1 into {A,B} gives
     * {A,X,B}, and inserting at 2 appends.
     */
    public static Object insertAt( Object array, Object object, int index, boolean returnIsStored )
        {
        Class        componentType   = getArrayComponentType( array );
        int          length          = Array.getLength( array );
        Object       newArray        = Array.newInstance( componentType, length + 1 );
        
        System.arraycopy( array, 0, newArray, 0, index );
        
        if( index < length )
            {
            System.arraycopy( array, index, newArray, index + 1, length - index );
            }
        
        Object[]    wrapper     = (Object[]) newArray;
        
        wrapper[index] = object;
        return newArray;
        }
    
    
    /**
     * Delegates to intArrayInsert, so location follows the same 0..length rule and a new array is
     * returned.
     */
    public static int[] insertAt( int[] array, int object, int location, boolean returnIsStored )
        {
        return intArrayInsert( array, location, object );
        }


    public static byte[] copy( byte[] from )
        {
        byte[] to = new byte[from.length];

        System.arraycopy(from, 0, to, 0, from.length);
        return to;
        }


    public static char[] copy( char[] from )
        {
        char[] to = new char[from.length];

        System.arraycopy(from, 0, to, 0, from.length);
        return to;
        }


    public static int[] copy( int[] from )
        {
        int[] to = new int[from.length];

        System.arraycopy(from, 0, to, 0, from.length);
        return to;
        }


    /**
     * Returns a new array holding from[offset] through from[offset+length-1].
     */
    public static byte[] copy( byte[] from, int offset, int length )
        {
        byte[] to = new byte[length];
        
        System.arraycopy(from, offset, to, 0, length);
        return to;
        }
    
    
    public static int[] copy( int[] from, int offset, int length )
        {
        int[] to = new int[length];
        
        System.arraycopy(from, offset, to, 0, length);
        return to;
        }
    

    /**
     * Converts the (offset, length) pair to the library's half-open [offset, offset+length). For
     * example, offset 2 and length 3 fill indices 2, 3 and 4.
     */
    public static void fill( byte[] array, byte element, int offset, int length )
        {
        java.util.Arrays.fill( array, offset, offset + length,  element );
        }

    public static void fill( int[] array, int element, int offset, int length )
        {
        java.util.Arrays.fill( array, offset, offset + length, element );
        }


    public static void fill( int[] array, int value )
        {
        java.util.Arrays.fill( array, value );
        }
    
    
    public static void zero( int[] array )
        {
        java.util.Arrays.fill( array, 0 );
        }
    
    
    public static void zero( byte[] array )
        {
        java.util.Arrays.fill( array, (byte )0 );
        }
    
    
    public static void sort( Object[] array, java.util.Comparator<Object> comparator )
        {
        java.util.Arrays.sort( array, comparator );
        }

    public static void sort( int[] array, int from, int to )
        {
        java.util.Arrays.sort( array, from, to );
        }

    
    /**
     * Linear scan for the first element equal to element. Returns its index, or -1 if none
     * matches.
     */
    public static int getIndex( int[] array, int element )
        {
        int     l = array.length;
        int     i;

        for( i = 0; i < l; i++ )
            {
            if( array[i] == element )
                {
                break;
                }
            }
        
        return (i < l ? i : -1);
        }
    
    
    /**
     * Rejects a non-array argument with DocsToGoException, so the reflective helpers fail early
     * with a clear message. A null argument throws NullPointerException from getClass.
     */
    private static Class getArrayComponentType( Object array )
        {
        Class   cl = array.getClass();
        
        if( !cl.isArray() )
            {
            throw new DocsToGoException( "non-array object passed in to getArrayComponentType()" );
            }
        
        return cl.getComponentType();
        }
    
    
    /**
     * Returns a new array one longer, with value at index and the elements from index onward
     * shifted up one. index must be in [0, currSize].
     */
    private static int[] intArrayInsert( int[] array, int index, int value )
        {
        int     currSize       = array.length;
        int[]   tempStorage    = new int[currSize + 1];  // make room for one additional element
        
        // Copy old elements before the content to be inserted
        System.arraycopy( array, 0, tempStorage, 0, index );

        // Copy old elements after content to be inserted
        if( index < currSize )
            {
            System.arraycopy( array, index, tempStorage, index + 1, currSize - index );
            }
        
        // Add inserted value
        tempStorage[index] = value;
        
        return tempStorage;
        }

    }
