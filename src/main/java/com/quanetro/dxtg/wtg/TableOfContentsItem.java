package com.quanetro.dxtg.wtg;

/**
 * Holds data about an item in the table of contents. 
 */
public final class TableOfContentsItem {
    /**
     * text starts as an empty buffer, never null; charOffset defaults to 0.
     */
    public StringBuffer text;
    public int charOffset;

    public TableOfContentsItem() {
        text = new StringBuffer();
    }    
}
