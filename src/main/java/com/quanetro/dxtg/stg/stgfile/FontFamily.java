package com.quanetro.dxtg.stg.stgfile;

/**
 * Stores all of the attributes which describe the font family.
 * <br/>
 * <i>Family</i> and <i>scheme</i> are intertwined. If a font specifies <i>scheme</i>,
 * the font assigned to that <b>Font Scheme</b> in the file theme determines which font to use.
 * <br/>
 * <b>Family</b> specifiers are used to select a suitable substitute font if the named font is
 * unavailable on the device.
 */

public class FontFamily {
	/**
	 * Scheme values belong in scheme. The family values below share the same numbers but belong in
	 * lfFamily, so SCHEME_NONE and SERIF are both 0.
	 */
	public static final int SCHEME_NONE 		= 0x00;
	public static final int SCHEME_MAJOR 		= 0x01; 
	public static final int SCHEME_MINOR 		= 0x02;

	public static final int DONT_CARE			= 0x03;
	public static final int SERIF 				= 0x00;
	public static final int SANS_SERIF 			= 0x01;
	public static final int MONOSPACE 			= 0x02;
	
	/** font name, if specified */
	public String	name;
	/** 
	 * If <i>scheme</i> is specified, <i>name</i> is set from the doc theme.
	 */
	public int		scheme;
	/** mappable font family used if <i>name</i> cannot be resolved */
	public int 		lfFamily;
	/** character set of the font, used together with <i>lfFamily</i> for font mapping */ 
	public int		lfCharSet;
	/** AKA panose1. */
	public int		hint;

	/**
	 * Copies field by field. Sharing the name reference is harmless because Strings are immutable.
	 */
	public void copy(FontFamily source) {
		lfFamily = source.lfFamily;
		lfCharSet = source.lfCharSet;
		scheme = source.scheme;
		hint = source.hint;
		name = source.name;
	}
}
