package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;

/*
 *	TextRendererDataProvider
 *	
 *		This interface provides methods for retrieving information about
 *		the text being displayed - glyphs, line breaks, word breaks, etc.
 *		
 *	Char Positions
 *
 *		The TextRenderer and TextRendererDataProvider need sync up on
 *		which characters are which. This is done by <charPos>, which is
 *		a 'character position', or the zero-based index of the character,
 *		in this particular case. Synchronization on this is important because
 *		the renderer may be sent selection coordinates, used for finding
 *		displayable ranges, etc.
 */

public interface TextRendererDataProvider
{
	// Character types as returned by getMetaCharType for
	// shape renderers to override.
	public static final int META_CHAR_NONE = -1;	// For regular text
	/**
	 * Meta character codes run from 0 to 5, and META_CHAR_NONE is the only negative one, so a
	 * result below zero from getMetaCharType means regular text. The same codes are passed back as
	 * metaCharType to getMetaCharFormatIndex.
	 */
	public static final int META_CHAR_SLIDE_NUMBER = 0;
	public static final int META_CHAR_GENERIC_DATE = 1;
	public static final int META_CHAR_DATE = 2;
	public static final int META_CHAR_HEADER = 3;
	public static final int META_CHAR_FOOTER = 4;
	public static final int META_CHAR_USER_DATE = 5;

	// Get the text between <theStartPos> and <theEndPos>. The text is copied
	// into <buffer>, starting from <bufferOffset>, up to <theMaxRetVal> characters.
	// So basically, this function copies up to min(
	//     <theMaxRetVal>,
	//     <theEndPos> - <theStartPos>,
	//     <bufferLength>
	// ) characters into the buffer.
	// Returns: The number of characters written to buffer, or negative if function failed.
	public int getText (int theStartPos, int theEndPos, char[] buffer, int bufferOffset, int theMaxRetVal);
	
	// Get the next visible wordbounds beginning at <charPos>, set into <retRange>.
	public void getVisibleWordBounds (int charPos, boolean forward, DataRange retRange, int flags);
		
	// Get the range of characters in the current selection into <range>.
	public void getSelection (DataRange range, int flags);
	
	// Get the bounds of the paragraph at <charPos>.
	// retRange - [OUT] The range of characters the paragraph spans
	public void getVisibleParagraphBounds (int charPos, DataRange retRange, int flags);
	
	// Get the next displayable range beginning at character <charPos>.
	// The function will fail and return false if the next range is not displayable
	// OR if the starting point <charPos> IS NOT DISPLAYABLE (buffers outside the
	// textcontainer, for example). Therefore, caller MUST to make sure
	// <charPos> is displayable.
	// retRange - [OUT] The range of next displayable characters.
	public boolean getDisplayableRange (int charPos, DisplayableRange retRange, int flags);
	
	/**
	 * Number of fonts the provider holds.
	 */
	public int getNumFonts();
	/**
	 * Fills the caller-supplied retFont instead of returning a new object, so one FontInfo can be
	 * reused across indices.
	 */
	public void getFont (int nIndex, FontInfo retFont);
		
	// Return the meta char type at <charPos>. (Or -1 if not rendering a meta char).
	public int getMetaCharType (int charPos, ShapeRenderData shapeData, int flags);

	// Get the header or footer string.
	public String getHeaderString();
	public String getFooterString();
	
	// Get the user date string. Used for date fields.
	public String getUserDateString();
	
	// Get an auto-number string
	public String getAutoNumberString (int autoNumberStart, int autoNumberType);

	// return the format index of a particular meta character
	public int getMetaCharFormatIndex(int charPos, int metaCharType); 
	
	// get a character run
	public void getCharRunInfo(int charPos, DataRange retRange, CharFormat retFormat, int flags); 
	
	// get a paragraph
	public void getParaInfo(int paraIndex, ParaBounds retParaBounds, ParaFormat retParaFormat, int flags);
	
	// Get the format that an auto-number string would be rendered in
	public void getAutoNumberCharacterFormat(int autoNumberStart, CharFormat charFormat, int flags);

	// Get the user date format ID - used for rendering meta data fields
	int getUserDateFormatId();	

}
