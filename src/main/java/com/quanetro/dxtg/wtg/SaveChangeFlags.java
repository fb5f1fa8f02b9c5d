package com.quanetro.dxtg.wtg;

/**
 * Distinct bits, combined with OR into SaveChange.mFlags. The three linking flags mark the records
 * of one multi-record change, so undo and redo step over the whole set as one unit.
 */
public class SaveChangeFlags {
    // flag when this is the first of linked changes
    public static final int START_LINKED_CHANGE = 0x1;
    
    // flag for all but the first of linked changes
    public static final int LINKED_CHANGE = 0x2;

    // flag when this is the last of linked changes
    public static final int END_LINKED_CHANGE = 0x4;      
    
    // flag to indicate that the format of the newly entered text
    // should match what is already stored in the document, instead 
    // of matching the formatting of the insertion point
    public static final int USE_STORED_FORMATTING = 0x8;       

    public static final int APPLY_PARA_MERGE_RULE = 0x10;
    
    public static final int APPLY_TABLE_START_RULE = 0x20;
    
    public static final int APPLY_PRESERVE_AUTO_NUMBER_FORMAT_RULE = 0x40;
    
    public static final int DELETE_BOOKMARK_AT_START_OF_DOMAIN = 0x80; 
    
    public static final int NO_MERGE_FORMAT = 0x100;  
}
