/*
 * Holds one cell format: indexes to a parent, a font and a number format, horizontal and vertical
 * alignment codes, a shade color and a bit set of flags. copy and equals cover the same seven
 * fields, so any new field must be added to both to keep copies equal.
 */
package com.quanetro.dxtg.stg.stgfile;

/*
 * Stores information related to cell formats.
 */
public class CellFormat {

	/**
	 * Bit values for the flags field, meant to be combined, e.g. LOCKED | WRAP_TEXT gives 0x0005.
	 */
	public static final int	LOCKED				= 0x0001;
	public static final int	HIDDEN				= 0x0002;
	public static final int	WRAP_TEXT			= 0x0004;
	public static final int	MERGE_CELLS			= 0x0008;
	public static final int	SHRINK_TO_FIT		= 0x0010;
	public static final int	STRING_APOSTROPHE	= 0x0020;

	public static final int	HALIGN_GENERAL			= 0;
	public static final int	HALIGN_LEFT				= 1;
	public static final int	HALIGN_CENTER			= 2;
	public static final int	HALIGN_RIGHT			= 3;
	public static final int	HALIGN_FILL				= 4;
	public static final int	HALIGN_JUSTIFY			= 5;
	public static final int	HALIGN_CENTER_SEL		= 6;
	public static final int	HALIGN_DISTRIBUTED		= 7;

	public static final int	VALIGN_TOP				= 0;
	public static final int	VALIGN_CENTER			= 1;
	public static final int	VALIGN_BOTTOM			= 2;
	public static final int	VALIGN_JUSTIFY			= 3;
	public static final int	VALIGN_DISTRIBUTED		= 4;

    /**
     * Only this field has an initializer; the others start at 0 until they are assigned or copied.
     */
    public int parentFormatIndex = -1;
	public int fontFormatIndex;
	public int	numberFormatIndex;
	public int	horizAlignment;
	public int	vertAlignment;
	public int	rgbShadeColor;
	public int	flags;

	public CellFormat()
	{
	}

	public void copy( CellFormat from ) {

        parentFormatIndex = from.parentFormatIndex;
		fontFormatIndex = from.fontFormatIndex;

		numberFormatIndex = from.numberFormatIndex;
		horizAlignment = from.horizAlignment;
		vertAlignment = from.vertAlignment;
		rgbShadeColor = from.rgbShadeColor;
		flags = from.flags;
    }

    /**
     * This overloads rather than overrides Object.equals, so collections and other code calling
     * equals(Object) still compare by identity.
     */
    public boolean equals( CellFormat other ) {
        if ( parentFormatIndex != other.parentFormatIndex ||
            fontFormatIndex != other.fontFormatIndex ||
            numberFormatIndex != other.numberFormatIndex ||
            horizAlignment != other.horizAlignment ||
            vertAlignment != other.vertAlignment ||
            rgbShadeColor != other.rgbShadeColor ||
            flags != other.flags ) {
            return false;
        } else {
            return true;
        }
    }
}
