package com.quanetro.dxtg.wtg;

class WordCountInfo
{
	// Character types returned by charValueToCharType
	static final int PLAIN_CHAR = 0;
	static final int END_OR_BREAK  = 1;
	static final int WHITE_SPACE = 2;
	static final int DASH_OR_REFERENCE = 3;
	static final int NON_DISPLAYABLE = 4;

	int paragraphs;
	int words;
	int characters;
	int charactersWithSpaces;
	
	/* 'structors
	 *************************************************************************/
	
	public WordCountInfo()
	{
		clear();
	}
	
	
	/* public methods
	 *************************************************************************/
	
	public void clear()
	{
		paragraphs = 0;
		words = 0;
		characters = 0;
		charactersWithSpaces = 0;
	}
	
	
	/**
	 * return one of the following values:
	 *  PLAIN_CHAR
	 *  END_OR_BREAK
	 *  WHITE_SPACE
	 *  DASH_OR_REFERENCE
	 *  NON_DISPLAYABLE
	 */
	public static int charValueToCharType(char curChar)
	{
		// return the type of the given character
		int toReturn = PLAIN_CHAR;  
		switch (curChar)
		{
			case '\u0001':
			{
				// new track change format
			}
			case '\u001f':
			{
				// 0x001F 31
			}
			case '\u200c':
			{
				// zero width non joiner
			}
			case '\u200d':
			{
				// zero width joiner
			}
			{
				toReturn = NON_DISPLAYABLE;
				break;
			}
			case '\u0007':
			{
				// table cell mark
				// fall through
			}
			case '\r':
			{
				// page break or line (paragraph)
				// fall through
			}
			case '\u000e':
			{
				// 0x000e col break
				// fall through
			}
			case '\f':
			{
				// page break or line (paragraph)
			}
			{
				toReturn = END_OR_BREAK;
				break;
			}
			case '\t':
				// Tab
			{
				// fall through
			}
			case '\u000b':
			{
				// 0x000b vertical tab (new line)
				// fall through
			}
			case ' ':
			{
				// spaces are special
				// fall through
			}
			case '\u00a0':
			{
				// Non-breaking Space
			}
			case '\u2005':
			{
				// four-per-em space, spec says count as space
				toReturn = WHITE_SPACE;
				break;
			}
			case '\u2013':
			{
				// en dash
				// fall through
			}
			case '\u0096':
			{
				// en dash (Windows code page)
			}
			{
				toReturn = DASH_OR_REFERENCE;
				break;
			}
			case '\u0097':
			{
				// em dash
				// fall through
			}
			case '\u2014':
			{
				// unicode em dash
				// used for single words
				toReturn = DASH_OR_REFERENCE;
				break;
			}
		}
	
	return toReturn;
	
	}
}
