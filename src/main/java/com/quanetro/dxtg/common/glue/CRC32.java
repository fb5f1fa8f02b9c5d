/*
 * Keeps running CRC-32 checksums keyed by the int value last returned to the caller, so a caller
 * can hold only an int and still continue a checksum across update calls. Two parallel static
 * arrays pair each returned value with the java.util.zip.CRC32 object that produced it. Each
 * update looks up the caller's value with findCachedCRC, feeds the data to that object, and stores
 * and returns the new bitwise-inverted 32-bit value. A value with no match starts a new checksum.
 */
package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DocsToGoException;

public class CRC32
    {
    /**
     * Indexes line up with associatedCRCObjects: entry i is the value last returned from object i.
     */
    static private int[]                    handedOutCRCValues      = new int[0];
    static private java.util.zip.CRC32[]    associatedCRCObjects    = new java.util.zip.CRC32[0];

    
    public static int update(int crc, byte[] buffer, int offset, int length)
        {
        int             activeCRCIndex      = findCachedCRC( crc );
        java.util.zip.CRC32    crcObject           = associatedCRCObjects[activeCRCIndex];
        
        crcObject.update( buffer, offset, length );
        // The stored value must be refreshed after every update, or the next lookup by the
        // returned value would miss.
        handedOutCRCValues[activeCRCIndex]      = coreCRCFromAndroidCRC( crcObject.getValue() );
        associatedCRCObjects[activeCRCIndex]    = crcObject;

        return handedOutCRCValues[activeCRCIndex];
        }

    public static int update(int crc, int value)
        {    
        int             activeCRCIndex      = findCachedCRC( crc );
        java.util.zip.CRC32    crcObject           = associatedCRCObjects[activeCRCIndex];
        
        // java.util.zip.CRC32.update(int) adds only the low eight bits of value.
        crcObject.update( value );
        handedOutCRCValues[activeCRCIndex]      = coreCRCFromAndroidCRC( crcObject.getValue() );
        associatedCRCObjects[activeCRCIndex]    = crcObject;

        return handedOutCRCValues[activeCRCIndex];
        }

    public static int update(int crc, byte[] buffer)
        {
        return update( crc, buffer, 0, buffer.length );    
        }
    
    
    /**
     * Drops every cached checksum, so any value returned before this call starts a new checksum on
     * its next use.
     */
    public static void clearCRCCache()
        {
        handedOutCRCValues      = new int[0];
        associatedCRCObjects    = new java.util.zip.CRC32[0];
        }


    /**
     * Returns the slot whose stored value equals crc; if several slots match, the first one wins.
     * When none matches, a slot is appended with a fresh CRC32 object and a placeholder stored
     * value of 0, which the calling update then overwrites.
     */
    static private int findCachedCRC( int crc )
        {
        int     activeCRCCount = CRC32.handedOutCRCValues.length;
        int     activeCRCIndex = 0;

        for( activeCRCIndex = 0; activeCRCIndex < activeCRCCount; activeCRCIndex++ )
            {
            if( handedOutCRCValues[activeCRCIndex] == crc )
                {
                break;
                }
            }

        if( activeCRCIndex < activeCRCCount )
            {
            // Consistency check: the stored value must still equal the inverted value of its own
            // object, or DocsToGoException is thrown.
            if( crc != coreCRCFromAndroidCRC( associatedCRCObjects[activeCRCIndex].getValue() ) )
                {
                throw new DocsToGoException( "Bad CRC32 Implementation!" );
                }
            }
        else
            {
            // Create a new CRC cache element
            activeCRCIndex = activeCRCCount;        // Set index and create space for one more element

            CRC32.handedOutCRCValues        = Arrays.add( CRC32.handedOutCRCValues, 0, true );
            CRC32.associatedCRCObjects      = (java.util.zip.CRC32[])
                                                Arrays.add( CRC32.associatedCRCObjects,new java.util.zip.CRC32(), true );
            }

        return activeCRCIndex;
        }


    static private int coreCRCFromAndroidCRC( long androidCRCValue )
        {
        // Keeps the low 32 bits of the library's long result and inverts every bit. For example, a
        // fresh CRC32 with value 0 maps to -1.
        return ~(int)androidCRCValue;
        }

    }
