/*
 * Describes a run's character formatting as nine fields: style, font and colour indices, point
 * size, an UNDERLINE_ code, and a flags word. The flags word packs boolean attributes and a
 * two-bit superscript/subscript field. zero() and copy() clear or transfer all nine fields
 * together. diff() builds a mask with one bit per differing attribute. The mask matches the flag
 * positions only for the first ten flags, so it must not be read back through the flag constants.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public class CharFormat
{
    // Constants that define the underline types
    public static final int UNDERLINE_NONE              = 0;
    /**
     * Underline kinds are whole values in the underline field, not bits, and diff() only tests
     * them for equality.
     */
    public static final int UNDERLINE_SINGLE            = 1;
    public static final int UNDERLINE_BY_WORD           = 2;
    public static final int UNDERLINE_DOUBLE            = 3;
    public static final int UNDERLINE_DOT               = 4;
    public static final int UNDERLINE_THICK             = 5;
    public static final int UNDERLINE_DASH              = 6;
    public static final int UNDERLINE_DOT_DASH          = 7;
    public static final int UNDERLINE_DOT_DOT_DASH      = 8;
    public static final int UNDERLINE_WAVY              = 9;
    public static final int UNDERLINE_THICK_DOT         = 10;
    public static final int UNDERLINE_THICK_DASH        = 11;
    public static final int UNDERLINE_THICK_DOT_DASH    = 12;
    public static final int UNDERLINE_THICK_DOT_DOT_DASH = 13;
    public static final int UNDERLINE_THICK_WAVY        = 14;
    public static final int UNDERLINE_LONG_DASH         = 15;
    public static final int UNDERLINE_DOUBLE_WAVY       = 16;
    public static final int UNDERLINE_THICK_LONG_DASH   = 17;

    // Bit flags in the flags field
    public static final int BOLD                        = 0x0001;
    /**
     * These flags are tested by masking flags; bits 0 to 9 are single attributes, while bits 10
     * and 11 together form the super/sub field.
     */
    public static final int ITALIC                      = 0x0002;
    public static final int STRIKETHROUGH               = 0x0004;
    public static final int DOUBLE_STRIKETHROUGH        = 0x0008;
    public static final int OUTLINE                     = 0x0010;
    public static final int SHADOW                      = 0x0020;
    public static final int SMALL_CAPS                  = 0x0040;
    public static final int ALL_CAPS                    = 0x0080;
    public static final int HIDDEN                      = 0x0100;
    public static final int NON_DISPLAYABLE             = 0x0200;
    /**
     * The stored value is (flags & SUPER_SUB_MASK) >> SUPER_SUB_SHIFT_AMOUNT. For example,
     * subscript is kept as 2 << 10 = 0x0800.
     */
    public static final int SUPER_SUB_MASK              = 0x0C00;
    public static final int SUPER_SUB_SHIFT_AMOUNT      = 10;
    public static final int SUPER_SUB_NONE              = 0;
    public static final int SUPER_SUB_SUPERSCRIPT       = 1;
    public static final int SUPER_SUB_SUBSCRIPT         = 2;
    public static final int EMBOSS                      = 0x1000;
    public static final int ENGRAVE                     = 0x2000;
    public static final int UNDERLINE                   = 0x4000;

    public int styleIndex;          // index into StyleSheet specifying the style
    public int flags;               // various bit flags, see above
    public int textRGB;             // text color
    public int shadeRGB;            // shading color
    public int highlightRGB;        // highlight color
    public int underline;           // static UNDERLINE_ type
    public int fontIndex;           // index into the Font Table
    public int symbolFontIndex;     // index into the Font Table
    public int doublePointSize;     // text size

    //==============================================================
    public void zero()
    {
        // Every field becomes 0, which also means UNDERLINE_NONE, SUPER_SUB_NONE and no flag bits
        // set.
        styleIndex = 0;
        flags = 0;
        textRGB = 0;
        shadeRGB = 0;
        highlightRGB = 0;
        underline = 0;
        doublePointSize = 0;
        fontIndex = 0;
        symbolFontIndex = 0;
    }

    //==============================================================
    public void copy(CharFormat chp)
    {
        // Copies all nine fields one by one; chp must not be null.
        styleIndex = chp.styleIndex;
        flags = chp.flags;
        textRGB = chp.textRGB;
        shadeRGB = chp.shadeRGB;
        highlightRGB = chp.highlightRGB;
        underline = chp.underline;
        doublePointSize = chp.doublePointSize;
        fontIndex = chp.fontIndex;
        symbolFontIndex = chp.symbolFontIndex;
    }

    //==============================================================
    public int diff(CharFormat chp)
    {
        // A result of 0 means every compared attribute matches. For example, formats that differ
        // only in ITALIC and doublePointSize give 0x0002 | 0x40000 = 0x40002.
        int differences = 0;

        // Both sides are masked so only this bit's state is compared, and the same bit is set in
        // the result.
        if ((flags & BOLD) != (chp.flags & BOLD))
            differences |= BOLD;

        if ((flags & ITALIC) != (chp.flags & ITALIC))
            differences |= ITALIC;

        if ((flags & STRIKETHROUGH) != (chp.flags & STRIKETHROUGH))
            differences |= STRIKETHROUGH;

        if ((flags & DOUBLE_STRIKETHROUGH) != (chp.flags & DOUBLE_STRIKETHROUGH))
            differences |= DOUBLE_STRIKETHROUGH;

        if ((flags & OUTLINE) != (chp.flags & OUTLINE))
            differences |= OUTLINE;

        if ((flags & SHADOW) != (chp.flags & SHADOW))
            differences |= SHADOW;

        if ((flags & SMALL_CAPS) != (chp.flags & SMALL_CAPS))
            differences |= SMALL_CAPS;

        if ((flags & ALL_CAPS) != (chp.flags & ALL_CAPS))
            differences |= ALL_CAPS;

        if ((flags & HIDDEN) != (chp.flags & HIDDEN))
            differences |= HIDDEN;

        if ((flags & NON_DISPLAYABLE) != (chp.flags & NON_DISPLAYABLE))
            differences |= NON_DISPLAYABLE;

        // From here on the difference bits no longer match the flag bits
        if ((flags & SUPER_SUB_MASK) != (chp.flags & SUPER_SUB_MASK))
            differences |= 0x00000400;

        // The super/sub test compares the whole two-bit field, so superscript against subscript is
        // one change at 0x0400. Emboss and engrave then report one bit below their flag positions,
        // at 0x0800 and 0x1000.
        if ((flags & EMBOSS) != (chp.flags & EMBOSS))
            differences |= 0x00000800;

        if ((flags & ENGRAVE) != (chp.flags & ENGRAVE))
            differences |= 0x00001000;

        // This compares the UNDERLINE_ code, not the UNDERLINE flag bit. This field and the ones
        // after it each take the next result bit, from 0x2000 up to 0x80000.
        if (underline != chp.underline)
            differences |= 0x00002000;

        if (styleIndex != chp.styleIndex)
            differences |= 0x00004000;

        if (textRGB != chp.textRGB)
            differences |= 0x00008000;

        if (shadeRGB != chp.shadeRGB)
            differences |= 0x00010000;

        if (highlightRGB != chp.highlightRGB)
            differences |= 0x00020000;

        if (doublePointSize != chp.doublePointSize)
            differences |= 0x00040000;

        if (fontIndex != chp.fontIndex)
            differences |= 0x00080000;

        // At most twenty bits can be set, all within bits 0 to 19.
        return differences;
    }
}
