package com.quanetro.dxtg.common.numberformat;

/**
 * Class used to obtain information about formatted text in a cell.
 */
public final class FormattedTextInfo
{
	/**
	* flag indicated if format is a valid
	 */
	public boolean isValidFormat;

	/**
	 * flag indicated if a specific color is used to display
	 * the line of text
	 */
	public boolean useColor;

	/**
	 * If isValidFormat, this is the 24-bit RGB color represented by a 32-bit int
	 * If not isValidFormat, this parameter is undefined
	 */
	public int rgbColor;

	/**
	 * if isValidFormat, this contains the index where a repeat-character was found,
	 * if not isValidFormat, this parameter is undefined
	 * if this is not a repeat char situation, this is set to -1
	 */
	public int repeatCharPos;

	/**
	 * if isValidFormat, this contains the repeat-character
	 * if no repeat-character, this has an undefined character.
	 */
	public char repeatChar;

	/**
	 * flag indicating if number format is text
	 */
	public boolean isTextFormat;

	/**
	 * rgbColor and repeatChar are left untouched, as they are undefined until a format sets them.
	 * repeatCharPos -1 means no repeat character.
	 */
	public void reset()
	{
		this.isValidFormat = true;
		this.useColor = false;
		this.repeatCharPos = -1;
		this.isTextFormat = false;
	}
}
