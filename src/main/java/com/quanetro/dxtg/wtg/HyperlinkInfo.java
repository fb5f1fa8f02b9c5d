/*
 * Holds a hyperlink's url and text, plus bit flags that describe the selected range.
 */
package com.quanetro.dxtg.wtg;

public class HyperlinkInfo
{
    public String url;
    public String text;
    public static final int CONTAINS_MULTIPLE_LINKS = 1;
    public static final int CONTAINS_UNSUPPORTED_FIELD = 2;
    public static final int CONTAINS_NO_FIELDS = 4;
    public static final int CONTAINS_WHOLE_CELLS = 8;
    public static final int CONTAINS_COMPLEX_TEXT = 16;
    public static final int SPANS_MULTIPLE_REFERENCES = 32;
    public int flags;
    
    public boolean canInsertHyperlink() {
        // 0x2B is 1 + 2 + 8 + 32: multiple links, an unsupported field, whole cells or multiple
        // references block insertion, while the no-fields and complex-text bits do not.
        return (this.flags & 0x2B) == 0x0;
    }
}
