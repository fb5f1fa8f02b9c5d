/*
 * Describes a requested font by name, character set and a family hint from SERIF to DECORATIVE;
 * these match the name, hint and charSet arguments of CanvasManager.getFontFamily.
 */
package com.quanetro.dxtg.common.drawing.text;

public class FontInfo
{
    public static final int         SERIF                   = 0;
    public static final int         SANS_SERIF              = 1;
    public static final int         MONOSPACE               = 2;
    public static final int         DONT_CARE               = 3;
    public static final int         DECORATIVE              = 4;
    
    public String                   name;
    public int                      charSet;
    public int                      hint;
}
