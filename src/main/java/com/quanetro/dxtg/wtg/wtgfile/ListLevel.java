/*
 * Describes how one list level is numbered: start value, FORMAT_ code, alignment, FOLLOW_ code,
 * restart rule, level text, and indices of its paragraph, character and linked-style formats.
 * copy() takes every field from another level and shares its text string.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public class ListLevel
{
    // Number format constants
    public static final int FORMAT_ARABIC       = 0;
    public static final int FORMAT_UPPER_ROMAN  = 1;
    public static final int FORMAT_LOWER_ROMAN  = 2;
    public static final int FORMAT_UPPER_LETTER = 3;
    public static final int FORMAT_LOWER_LETTER = 4;
    public static final int FORMAT_ORDINAL      = 5;
    /**
     * FORMAT_NONE is -1, outside the non-negative format codes, and formatType may hold it.
     */
    public static final int FORMAT_NONE         = -1;

    public static final int FORMAT_BULLET       = 23;

    // Following character constants
    public static final int FOLLOW_TAB          = 0;
    public static final int FOLLOW_SPACE        = 1;
    public static final int FOLLOW_NONE         = 2;

    public int startAtValue;
    public int formatType;      // Static FORMAT_, above; can be none
    public int alignment;       // JUSTIFY_
    public int followChar;      // Static FOLLOW_, above
    public boolean noRestart;
    public int restartAfterLevel;
    public String text;             // Level text for this format
    public int paraFormatIndex;
    public int charFormatIndex;
    /**
     * This starts at -1, outside any non-negative index, while the other int fields start at 0.
     */
    public int linkedStyleIndex = -1;

    /**
     * All fields are taken from the source, which must not be null. text is copied by reference,
     * and because Strings are immutable neither level can change the other's text through it.
     */
    public void copy(ListLevel levelFormatSrc)
    {
        startAtValue = levelFormatSrc.startAtValue;
        formatType = levelFormatSrc.formatType;
        alignment = levelFormatSrc.alignment;
        followChar = levelFormatSrc.followChar;
        noRestart = levelFormatSrc.noRestart;
        restartAfterLevel = levelFormatSrc.restartAfterLevel;
        text = levelFormatSrc.text;
        paraFormatIndex = levelFormatSrc.paraFormatIndex;
        charFormatIndex = levelFormatSrc.charFormatIndex;
        linkedStyleIndex = levelFormatSrc.linkedStyleIndex;
    }

}
