package com.quanetro.dxtg.common.glue;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable with Integer keys that can copy its keys into an int array
 */
public class IntHashtable extends Hashtable
    {
    
    /**
     * array must hold at least size() elements. Every key must be an Integer. The key order is the
     * Hashtable's enumeration order, which is unspecified.
     */
    public int keysToArray( int[] array )
        {
        int numEntries = size();
        Enumeration e = keys();
        
        for ( int i = 0; i < numEntries; i++ ) 
            {
            array[i] = ((Integer) e.nextElement()).intValue();
            }
    
        return numEntries;
        }

    }
