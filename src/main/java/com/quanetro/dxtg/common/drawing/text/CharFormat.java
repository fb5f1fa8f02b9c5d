/*
 * Character formatting record holding a bit set of style flags, an underline style code, colours,
 * size, font indices and optional XML colour data. zero clears the core numeric fields. copy
 * duplicates another record and gives this one its own XmlColorData copy rather than sharing the
 * source's.
 */
package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.drawing.XmlColorData;

//===========================================================================        
public class CharFormat
{
    /**
     * These bits combine in flags; for example, BOLD | UNDERLINE gives 0x4001, and a style is
     * tested with flags & BIT.
     */
    public static final int         BOLD                    = 0x0001;
    public static final int         ITALIC                  = 0x0002;
    public static final int         STRIKETHROUGH           = 0x0004;
    public static final int         DOUBLE_STRIKETHROUGH    = 0x0008;
    public static final int         OUTLINE                 = 0x0010;
    public static final int         SHADOW                  = 0x0020;
    public static final int         SMALL_CAPS              = 0x0040;
    public static final int         ALL_CAPS                = 0x0080;
    public static final int         HIDDEN                  = 0x0100;
    public static final int         NON_DISPLAYABLE         = 0x0200;
    public static final int         SUPERSCRIPT             = 0x0400;
    public static final int         SUBSCRIPT               = 0x0800;
    public static final int         EMBOSS                  = 0x1000;
    public static final int         ENGRAVE                 = 0x2000;
    public static final int         UNDERLINE               = 0x4000;
    public static final int         HAS_COLOR_SCHEME_IDX    = 0x8000;
    public static final int         HAS_XML_COLOR_SCHEME    = 0x010000;

    /**
     * These are values for the underline field, not flag bits; DASH is 6 and THICK is 5, so the
     * codes do not follow the listing order.
     */
    public static final int         UNDERLINE_NONE          =  0;
    public static final int         UNDERLINE_SINGLE        =  1;
    public static final int         UNDERLINE_BY_WORD       =  2;
    public static final int         UNDERLINE_DOUBLE        =  3;
    public static final int         UNDERLINE_DOT           =  4;
    public static final int         UNDERLINE_DASH          =  6;
    public static final int         UNDERLINE_THICK         =  5;
    public static final int         UNDERLINE_DOT_DASH      =  7;
    public static final int         UNDERLINE_DOT_DOT_DASH  =  8;
    public static final int         UNDERLINE_WAVY          =  9;
    public static final int         UNDERLINE_THICK_DOT     = 10;
    public static final int         UNDERLINE_THICK_DASH    = 11;
    public static final int         UNDERLINE_THICK_DOT_DASH        = 12;
    public static final int         UNDERLINE_THICK_DOT_DOT_DASH    = 13;
    public static final int         UNDERLINE_THICK_WAVY            = 14;
    public static final int         UNDERLINE_LONG_DASH     = 15;
    public static final int         UNDERLINE_DOUBLE_WAVY   = 16;
    public static final int         UNDERLINE_THICK_LONG_DASH       = 17;
        
    public int flags;
    public int textRGB;
    public int underline;  // underline type; 0 indicates none
    public int doublePointSize;
    public int fontIndex;
    public int position;
    public int symbolFontIndex;
    public int extParaInfoIdx;

    /**
     * Neither zero nor copy touches highlightRGB, shadeRGB or styleIndex, so these keep their
     * earlier values.
     */
    public int highlightRGB;
    public int shadeRGB;
    
    //--------------------------------------------------
    // XML fields
    public XmlColorData xmlColorData;
    /**
     * The index is referring to the theme styles, not the whole theme set.
     */
    public int styleIndex;

    /**
     * Clears the eight core numeric fields only; xmlColorData also stays as it was.
     */
    public void zero()
    {
        flags = 0;
        textRGB = 0;
        underline = 0;
        doublePointSize = 0;
        fontIndex = 0;
        position = 0;
        symbolFontIndex = 0;
        extParaInfoIdx = 0;
    }

    /**
     * Copies the same eight fields and makes a new XmlColorData copy, or sets this one to null
     * when the source has none; copyme must not be null.
     */
    public void copy(CharFormat copyme)
    {
        this.flags = copyme.flags;
        this.textRGB = copyme.textRGB;
        this.underline = copyme.underline;
        this.doublePointSize = copyme.doublePointSize;
        this.fontIndex = copyme.fontIndex;
        this.position = copyme.position;
        this.symbolFontIndex = copyme.symbolFontIndex;
        this.extParaInfoIdx = copyme.extParaInfoIdx;

        if (copyme.xmlColorData != null)
        {
            this.xmlColorData = new XmlColorData();
            this.xmlColorData.copy(copyme.xmlColorData);
        }
        else
        {
            this.xmlColorData = null;
        }
    }
}
