/*
 * Character codes that mark paragraph ends, note and comment references, breaks, tabs and other
 * special positions in text.
 */
package com.quanetro.dxtg.common.drawing.text;

public class Chars
{
    public static final char            END_OF_PARAGRAPH        = 0x0D;
    public static final char            FOOTNOTE_REF            = 0x02;
    public static final char            ENDNOTE_REF             = 0x03;
    public static final char            COMMENT_REF             = 0x04;
    public static final char            TEXTBOX_REF             = 0x05;
    public static final char            UNSUPPORTED_FEATURE     = 0x06;
    /**
     * TAB and SPACE match their ASCII codes; the other codes reuse control characters for
     * document-specific markers.
     */
    public static final char            TAB                     = 0x09;
    public static final char            PAGE_BREAK              = 0x0C;
    public static final char            SOFT_RETURN             = 0x0B;
    public static final char            NON_DISPLAYABLE_CHAR    = 0x0E;
    public static final char            SPACE                   = 0x20;
    public static final char            ELLIPSIS                = 0x08; 
                                                        // discarded on import
    public static final char            META_CHAR               = 0x13; 
                                                        // discarded on import
    public static final char            GRAPHIC                 = 0x01;
}
