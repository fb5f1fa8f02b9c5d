package com.quanetro.dxtg.wtg;

/**
 * Record sizes in bytes, each including the leading four-byte length field. BASE_CHANGE is 4 +
 * type 1 + flags 1 + two ints 8 = 14.
 */
public class SaveChangeLength {
    //Remember that each change has the four-byte length field at the start
    public static final int BASE_CHANGE = 14;
        
    public static final int TEXT_CHANGE = BASE_CHANGE + 4;
    
    public static final int CREATE_LIST_FORMAT_CHANGE = BASE_CHANGE + 4;
    
    public static final int PARA_FORMAT_CHANGE = 
            (BASE_CHANGE + 1); 
    
    public static final int CHAR_FORMAT_CHANGE =
            (BASE_CHANGE + 1);
    
    public static final int DUPLICATE_LIST_FORMAT_CHANGE =
        (BASE_CHANGE + 8);    
}
