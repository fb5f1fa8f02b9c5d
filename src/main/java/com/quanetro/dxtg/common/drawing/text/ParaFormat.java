/*
 * Holds one paragraph's formatting as plain int fields plus one packed flags word, with its bit
 * constants declared beside them. Callers read and write the fields directly. zero() returns an
 * instance to a blank state, and copy() overwrites every field from another instance, so one
 * object can be reused across paragraphs. The notes next to the bullet and auto-number constants
 * tie some fields to a flag bit, such as bulletSize to HAS_BULLET_SIZE and numberingType to
 * HAS_AUTO_NUMBER.
 */
package com.quanetro.dxtg.common.drawing.text;

/**
 *  ParaFormat
 */
public class ParaFormat
{
    public int indentLevel;
    public int flags;
    public int bulletChar;
    public int bulletFontIndex;
    public int bulletSize;
    public int bulletColor;
    public int leftIndent;
    public int firstLineIndent;
    public int spaceBefore;
    public int spaceAfter;
    /**
     * A new instance starts at 100, but zero() sets this field to 0 instead.
     */
    public int lineSpacing = 100;
    public int defaultTabsSize;
    public int numberingType;
    /**
     * Counting starts at 1 by default, and zero() restores 1 rather than 0.
     */
    public int numberingStart = 1;
    public int textRulerIndex = -1; // -1 means no text ruler

    // flags
        // alignment options
        public static final int ALIGN_LEFT          = 0x0;
        /**
         * Alignment is a 3-bit value in the low bits, not a set of separate bits, so read it as
         * flags & ALIGN_MASK; for example flags 0x00050001 gives 0x1, center, and the bullet bits
         * above it do not affect the result.
         */
        public static final int ALIGN_CENTER        = 0x1;
        public static final int ALIGN_RIGHT         = 0x2;
        public static final int ALIGN_JUSTIFIED     = 0x3;
        public static final int ALIGN_DISTRIBUTED   = 0x4;
        public static final int ALIGN_THAI_DIST     = 0x5;
        public static final int ALIGN_JUSTIFY_LOW   = 0x6;
        public static final int ALIGN_MASK          = 0x7;

        /**
         * The bullet, auto-number and colour-scheme options sit in bits 16 to 21, clear of the
         * alignment and line-spacing values in the low byte.
         */
        public static final int HAS_BULLET          = 0x00010000;
        public static final int HAS_BULLET_FONT     = 0x00020000;   // bulletFontIndex
        public static final int HAS_BULLET_SIZE     = 0x00040000;   // bulletSize
        public static final int HAS_BULLET_COLOR    = 0x00080000;   // bulletColor
        public static final int HAS_AUTO_NUMBER     = 0x00100000;   // uses numberingType and numberingStart

        public static final int HAS_COLOR_SCHEME_IDX = 0x00200000;

        /**
         * The line-spacing type uses bits 0x20 and 0x40 of the low byte; compare flags &
         * LINE_SPACING_TYPE_MASK against EXACT_SPACING or AT_LEAST_SPACING.
         */
        public static final int LINE_SPACING_TYPE_MASK = 0x60;
        public static final int EXACT_SPACING          = 0x20;
        public static final int AT_LEAST_SPACING       = 0x40;
        public static final int LINE_SPACING_MULTIPLIER= 0xF0;

        /**
         * Covers the low byte and bits 16 to 23, which takes in every flag constant declared in
         * this class.
         */
        public static final int ALL_FLAGS_MASK     = 0x00FF00FF;

        /**
         * Combines to 0x000F0000, so one mask tests or clears all four bullet bits at once.
         */
        public static final int HAS_BULLET_FLAGS_MASK = ( HAS_BULLET |
                                                            HAS_BULLET_FONT |
                                                            HAS_BULLET_SIZE |
                                                            HAS_BULLET_COLOR );

    // numbering type - for use with HAS_AUTO_NUMBER
        public static final int AUTONUM_TYPE_a      = 0;
        /**
         * These are consecutive values 0 to 15 for numberingType, not bits, so compare them with
         * == rather than masking.
         */
        public static final int AUTONUM_TYPE_A      = 1;
        public static final int AUTONUM_TYPE_1P     = 2;
        public static final int AUTONUM_TYPE_1      = 3;
        public static final int AUTONUM_TYPE_pip    = 4;
        public static final int AUTONUM_TYPE_ip     = 5;
        public static final int AUTONUM_TYPE_i      = 6;
        public static final int AUTONUM_TYPE_I      = 7;
        public static final int AUTONUM_TYPE_pap    = 8;
        public static final int AUTONUM_TYPE_ap     = 9;
        public static final int AUTONUM_TYPE_pAp    = 10;
        public static final int AUTONUM_TYPE_Ap     = 11;
        public static final int AUTONUM_TYPE_p1p    = 12;
        public static final int AUTONUM_TYPE_1_     = 13;
        public static final int AUTONUM_TYPE_pIp    = 14;
        public static final int AUTONUM_TYPE_Ip     = 15;

    /**
     * Every field is reset for reuse; numberingStart and textRulerIndex get 1 and -1 rather than
     * 0, so a blank format still counts from 1 and has no ruler.
     */
    public void zero()
    {
        indentLevel     = 0;
        flags           = 0;
        bulletChar      = 0;
        bulletFontIndex = 0;
        bulletSize      = 0;
        bulletColor     = 0;
        leftIndent      = 0;
        firstLineIndent = 0;
        spaceBefore     = 0;
        spaceAfter      = 0;
        lineSpacing     = 0;
        defaultTabsSize = 0;
        numberingType   = 0;
        numberingStart  = 1;
        textRulerIndex  = -1;
    }

    /**
     * Overwrites all fifteen fields from otherFormat; they are all ints, so the two objects share
     * nothing afterwards.
     */
    public void copy( ParaFormat otherFormat )
    {
        indentLevel     = otherFormat.indentLevel;
        flags           = otherFormat.flags;
        bulletChar      = otherFormat.bulletChar;
        bulletFontIndex = otherFormat.bulletFontIndex;
        bulletSize      = otherFormat.bulletSize;
        bulletColor     = otherFormat.bulletColor;
        leftIndent      = otherFormat.leftIndent;
        firstLineIndent = otherFormat.firstLineIndent;
        spaceBefore     = otherFormat.spaceBefore;
        spaceAfter      = otherFormat.spaceAfter;
        lineSpacing     = otherFormat.lineSpacing;
        defaultTabsSize = otherFormat.defaultTabsSize;
        numberingType   = otherFormat.numberingType;
        numberingStart  = otherFormat.numberingStart;
        textRulerIndex  = otherFormat.textRulerIndex;
    }
}
