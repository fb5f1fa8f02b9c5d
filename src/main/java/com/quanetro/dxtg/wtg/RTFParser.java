/*
 * Reads a text file and splits it into tokens: plain text runs, backslash control words with an
 * optional trailing number, and single braces. getNextToken drives the work. getNextTokenChar
 * gathers one token's characters into mCurrentTokenText and parks the delimiter that ended it in
 * mLocalLastChar as a one-character pushback. Control words are then matched against the shared
 * mTokenMap, whose positions are the e*Token constants. parseFontTable and parseColorTable consume
 * whole tables through getNextToken and fill lists that getFontName, getFontHint and getRGBColor
 * read by position. init must run before any token is read.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.FileInputStream;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

class RTFParser
{
    /**
     * Set only by init, and read one character at a time by getNextTokenChar.
     */
    InputStreamReader mInputStream = null;
    /**
     * One-character pushback; 0 means empty, so the next read goes to the stream. It holds the
     * delimiter that ended the previous token, or the '}' that a table parser hands back to its
     * caller.
     */
    char mLocalLastChar;
    
    /**
     * Refilled by every getNextToken call, so a caller that needs a token's text must read it
     * before asking for the next token. Control words keep their leading backslash and their
     * number.
     */
    DataBuffer mCurrentTokenText = null;
    int mCurrentTokenInt;
    boolean mCurrentTokenHasNumber;
    /**
     * Packed colors in the order the color table lists them; a caller's color index is a position
     * here.
     */
    IntVector mColorList = null;
    /**
     * Font names in table order; mFontHintList runs in parallel, so the same index gives a font's
     * name and its hint.
     */
    Vector mFontList = null;
    IntVector mFontHintList = null;
    
    int mFileSize = 0;

	/**
	 * Each token value is the position of its control word in mTokenMap, so these numbers must
	 * stay in step with the order of createTokenMap.
	 */
	static final int eNewParagraphToken = 3;
	static final int eTabToken = 4;
	static final int eBackslashToken = 5;
	static final int ePageBreakToken = 6;
	static final int eOpenGroupToken = 7;
	static final int eCloseGroupToken = 8;
	static final int eDefaultCharPropertiesToken = 9;
	static final int eBoldToken = 10;
	static final int eItalicToken = 11;
	static final int eUnderlineToken = 12;
	static final int eFontIndexToken = 13;
	static final int eFontSizeToken = 14;
	static final int eSubscriptToken = 15;
	static final int eSuperscriptToken = 16;
	static final int eNoSuperSubToken = 17;
	static final int eAllCapsToken = 18;
	static final int eSmallCapsToken = 19;
	static final int eStrikethroughToken = 20;
	static final int eDoubleStrikethroughToken = 21;
	static final int eForegroundColorToken = 22;
	static final int eBackgroundColorToken = 23;
	static final int eDefaultParaPropertiesToken = 24;
	static final int eCenterAlignmentToken = 25;
	static final int eLeftAlignmentToken = 26;
	static final int eRightAlignmentToken = 27;
	static final int eJustifiedAlignmentToken = 28;
	static final int eLeftIndentToken = 29;
	static final int eRightIndentToken = 30;
	static final int eFirstLineIndentToken = 31;
	static final int eSpaceBeforeToken = 32;
	static final int eSpaceAfterToken = 33;
	static final int eSpaceBetweenToken = 34;
	static final int eLineSpacingToken = 35;
	static final int eHeaderToken = eLineSpacingToken + 1;
	static final int eFontTableToken = eHeaderToken + 1;
	static final int eColorTableToken = eFontTableToken + 1;
	static final int eRedToken = eColorTableToken + 1;
	static final int eGreenToken = eRedToken + 1;
	static final int eBlueToken = eGreenToken + 1;
	static final int eStartBraceToken = eBlueToken + 1;
	static final int eEndBraceToken = eStartBraceToken + 1;
	static final int eLineToken = eEndBraceToken + 1;
	static final int eFontHintToken = eLineToken + 1;

    static final int COLOR_UNKNOWN = 0x0FF7FF7F;
    /**
     * ePlainTextToken shares the value 1 with ePlainTextState, so a plain text state passes
     * straight through as the token type. eUnknownToken shares 2 with eControlWordState.
     */
    static final int eUnknownState = 0;
	static final int ePlainTextState = 1;
	static final int ePlainTextToken = ePlainTextState;
	static final int eControlWordState = 2;
	static final int eUnknownToken = 2;

	/**
	 * Static, so every parser shares one map, filled on the first init.
	 */
	static Vector mTokenMap = new Vector();
	
	/**
	 * Serves as both a state and a token type, and lies above every map position (0 to 45), so it
	 * cannot be mistaken for a control word.
	 */
	static final int eDoneReadingRTFState = 0xFFFFFF;

	RTFParser() {
		mCurrentTokenText = new DataBuffer(false);
		mColorList = new IntVector();
		mFontList = new Vector();
		mFontHintList = new IntVector();
	}
	
    void init(String filePath) {
        try {
            // The file is decoded as UTF-8; an open failure becomes WordToGoException -1050.
            mInputStream = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
        } catch(IOException e) {
            throw new WordToGoException(-1050);
        }
		// The size check inside createTokenMap makes later instances reuse the map that is already
		// filled.
		createTokenMap();
    }
    
	/**
	 * Returns ePlainTextToken with the text in mCurrentTokenText, eDoneReadingRTFState at the end,
	 * the map index of a recognized control word, or 0 for an unrecognized one. mCurrentTokenInt
	 * stays 0, and mCurrentTokenHasNumber false, unless a recognized word carried a number.
	 */
	int getNextToken() {
		// Stays 0 for unrecognized words and for brace or control text that matches no real entry.
		int tokenType = 0;
		mCurrentTokenText.reset();
		mCurrentTokenInt = 0;
		mCurrentTokenHasNumber = false;

		int parserState = getNextTokenChar();

		// Plain text is left in the buffer with its read position at the end, so callers rewind
		// before reading it.
		if(parserState == ePlainTextState) {
			tokenType = ePlainTextToken;
		} else if(parserState == eDoneReadingRTFState) {
			tokenType = eDoneReadingRTFState;	
		} else {	
    		try {
    			int textOffset = 0;
    			mCurrentTokenText.rewind();
    			char ch = mCurrentTokenText.readChar();
                boolean ran_out_of_text = false;
    			// Counts the name length up to the first digit, '-' or 0. "\fs24" stops at '2'
    			// with textOffset 3; "\b" runs out of text with textOffset 2.
    			while(ch != 0 && ch != '-' && !foundDigit(ch) && !ran_out_of_text) {
    				textOffset++;
                    if(mCurrentTokenText.eof())
                        ran_out_of_text = true;
                    else
        				ch = mCurrentTokenText.readChar();
    			}

    			int foundTokenType = getTokenFromText(textOffset);
    			// Map positions 0 to 2 are placeholders and 2 is eUnknownToken, so only positions
    			// above eControlWordState count as real tokens.
    			if(foundTokenType > eControlWordState) {
    				tokenType = foundTokenType;
    			}
    		} catch(IOException e) {
                throw new WordToGoException(WordToGoErrors.CLIPBOARD_PASTING_ERROR);
            }
		}
		return tokenType;
	}
	
	public void parseFontTable() {
        char semiColon =';';
        boolean isLastFont = false;
        int bracketLevel = 0;
        int fontHint = 0;
        
		// The loop ends only on a close brace that falls below the starting level, or never if the
		// table is unterminated.
		while(!isLastFont) {
    		try {
    			int tokenType = getNextToken();
				
    			switch(tokenType) {
    			case ePlainTextToken:
        			boolean foundSemiColon = false;
        			mCurrentTokenText.rewind();        			
        			// The buffer is read as two bytes per char, so halving available() gives the
        			// character count.
        			int dataAvailable = mCurrentTokenText.available() / 2;
        			if(dataAvailable == 1) {
        				char temp = mCurrentTokenText.readChar();
        				if(temp == semiColon ) {
        					foundSemiColon = true;
        				}
        			}
        			// A lone ";" separates entries and adds nothing. For "{\f0 Arial;}", "Arial"
        			// ends at ';' and arrives first; ";" arrives next and is skipped here.
        			if(foundSemiColon) {
        				continue;
        			}
        			
        			mCurrentTokenText.rewind();
        			dataAvailable = mCurrentTokenText.available() / 2;
        			// The whole token becomes the name, inner spaces included, as in "Times New
        			// Roman".
        			char fontName[] = new char[dataAvailable];
        			for(int x = 0; x< dataAvailable; x++) {
        				fontName[x] = mCurrentTokenText.readChar();
        			}
        			// Fonts are stored in order of appearance; the number after the font index
        			// word is ignored, so "\f5" as the first font lands at index 0.
        			mFontList.addElement(new String(fontName));
        			// fontHint is not reset between fonts, so a font without its own hint word
        			// takes the previous font's value.
        			mFontHintList.addElement(fontHint);
        			
    				break;
    			case eOpenGroupToken:
    				// Counts nested groups inside the table; it starts at 0 because the caller has
    				// already consumed the table's own opening brace.
    				bracketLevel++;
    				break;
    			case eCloseGroupToken:
    				bracketLevel--;
    	            // In "{\f0 A;}{\f1 B;}}", each font group returns the level to 0, and the
    	            // final brace drops it to -1.
    	            if(bracketLevel < 0) {
    	                // The table's closing brace was consumed as a token; putting it back lets
    	                // the caller see that group close.
    	                mLocalLastChar = '}';
    	                isLastFont = true;
    	            }
    	            break;
    			case eFontHintToken:
    				fontHint = getCurrentTokenInt();
    				break;
    			default:
    				break;
    			}
			} catch(IOException e) {
                throw new WordToGoException(WordToGoErrors.CLIPBOARD_PASTING_ERROR);
            }
		}
	}

    /**
     * Index is the position in table order; elementAt throws for a position outside the list.
     */
    public String getFontName(int fontIndex) {
    	return (String)mFontList.elementAt(fontIndex);
    }
    
    public int getFontHint(int fontIndex) {
    	return mFontHintList.elementAt(fontIndex);
    }
	
	public void parseColorTable() {
        char semiColon =';';
    	int red = 0;
    	int green = 0;
    	int blue = 0;
		boolean lastColor = false;
        
		// Components accumulate across red, green and blue words until a lone ';' commits them.
		// "{\colortbl;\red255\green0\blue0;}" yields 0 first, then 0xFF0000.
		while(!lastColor) {
    		try {
    			int tokenType = getNextToken();
				
    			switch(tokenType) {
    			case ePlainTextToken: 
                    mCurrentTokenText.rewind();     			
        			int dataAvailable = mCurrentTokenText.available() / 2;
        			// Only a one-character plain token is checked. A lone ';' stores the color,
        			// any other single character discards the components, and longer text changes
        			// nothing.
        			if(dataAvailable == 1) {
        				char temp = mCurrentTokenText.readChar();
        				if(temp == semiColon ) {
                            addColorListItem(red, green, blue);
        				}
        				red = 0;
                        green = 0;
                        blue = 0;
        			}
    				break;
    			case eRedToken:
    				red = getCurrentTokenInt();
    				break;
    			case eGreenToken:
    				green = getCurrentTokenInt();
    				break;
    			case eBlueToken:
    				blue = getCurrentTokenInt();
    				break;
    			// Unlike the font table, nesting is not counted: the first close brace ends the
    			// table and is handed back to the caller.
    			case eCloseGroupToken:
        			lastColor = true;
    	            mLocalLastChar = '}';
    				break;
    			default:
    				break;
    			}
			} catch(IOException e) {
                throw new WordToGoException(WordToGoErrors.CLIPBOARD_PASTING_ERROR);
            }
		}
	}

	
	/**
	 * A leading lone ';' in the table makes entry 0 the all-zero color, so the first explicit
	 * color is index 1.
	 */
	int getRGBColor(int index) {
		return mColorList.elementAt(index);
	}
	
	int getCurrentTokenInt() {
		return mCurrentTokenInt;
	}
	
	boolean currentTokenHasNumber() {
		return mCurrentTokenHasNumber;
	}
	
	/**
	 * Returns the live buffer, not a copy; the next getNextToken overwrites it.
	 */
	DataBuffer getCurrentTokenText() { return mCurrentTokenText; }
	
	void close() {
	    if(mInputStream!=null) {
    		try {
                mInputStream.close();
    		} catch(IOException e) {
    		} 
	    }
	}

	/**
	 * Splits the buffer at textEnd into the control word name and the trailing number text, then
	 * finds the name's position in mTokenMap.
	 */
	private int getTokenFromText(int textEnd) throws IOException {
		mCurrentTokenText.rewind();
		int tokenType = eUnknownToken;
		int tokenLength = textEnd;
		char string[] = new char[tokenLength];
		// Characters after the name, e.g. 2 for "\fs24" with textEnd 3.
		int extraLen = mCurrentTokenText.available() / 2 - tokenLength;
		char extraText[] = null;
		int tokenOffset = 0;
		int extraOffset = 0;
		while(!mCurrentTokenText.eof()) {
			char ch = mCurrentTokenText.readChar();
			if(ch != 0 && tokenOffset < tokenLength) {
				string[tokenOffset] = ch;
			} else if(extraOffset < extraLen) {
				if(extraText == null) {
					extraText = new char[extraLen];
				}
				extraText[extraOffset] = ch;
				extraOffset++;
			}
			// Counts every character read, so any character after the name, or a 0 within it, goes
			// to extraText.
			tokenOffset++;
		}
		char test[];
		// Linear search in which the first equal entry wins, so the three identical placeholders
		// at 0 to 2 shadow one another.
		for(int pos = 0; pos < mTokenMap.size(); pos++) {
			test = (char[])mTokenMap.elementAt(pos);
			if(Arrays.equals((char[])mTokenMap.elementAt(pos), string)) {
				tokenType = pos;
				break;
			}
		}
		// "\fs24" gives 24 and "\li-360" gives -360. Text that is not a number makes parseInt
		// throw NumberFormatException, which getNextToken's IOException catch does not stop.
		if(tokenType != eUnknownToken && extraText != null) {
			String temp = String.valueOf(extraText);
			mCurrentTokenInt = Integer.parseInt(temp.trim());
			mCurrentTokenHasNumber = true;
		}
		return tokenType;
	}
	
	/**
	 * Collects one token's characters into mCurrentTokenText and returns the state that classifies
	 * them.
	 */
	private int getNextTokenChar() {
		int parserState = eUnknownState;
		boolean done = false;
		boolean isAppend = true;
		char localText[] = new char[2];
		
		while(!done) {
            // A parked delimiter is consumed before the stream is read again.
            if(mLocalLastChar == 0) {
                try {
                    // End of stream is turned into char 0, so a 0 character in the file also ends
                    // reading.
                    if(mInputStream.read(localText, 0, 1) == -1)
                        localText[0] = 0;
                } catch(IOException e) {
                }
            } else {
        		localText[0] = mLocalLastChar;
        		mLocalLastChar = 0;
            }
			switch(localText[0]) {
				case 0:
				    // Any text already gathered comes back as eDoneReadingRTFState rather than as
				    // its own token type.
				    parserState = eDoneReadingRTFState;
					done = true;
					break;
				// A space ends a control word and is dropped. In plain text it is kept as content.
				case ' ' :
					if(parserState == eControlWordState) {
						done = true;
						isAppend = false;
					} else {
						parserState = ePlainTextState;
					}
					break;
				case '{' :
				case '}' :
					// A brace after other characters ends that token and is parked for the next
					// call. As the first character it is kept and returned alone in eUnknownState.
					if(parserState != eUnknownState) {
						if(localText[0] != 0 ) {
			                mLocalLastChar = localText[0];
							isAppend = false;
						}
					}
					done = true;
					break;

				case '\\' :
					// A backslash either starts a control word or, after other characters, ends
					// the current token and is parked.
					if(parserState != eUnknownState) {
						if('\\' != 0 ) {
			                mLocalLastChar = localText[0];
							isAppend = false;
						}
						done = true;		
					} else {
						parserState = eControlWordState;	
					}
					break;

				case ';' :
					// A semicolon ends a started token; as the first character it starts a plain
					// token that runs to the next delimiter, e.g. ";" before '}'.
					if(parserState != eUnknownState) {
						if(localText[0] != 0 ) {
			                mLocalLastChar = localText[0];
							isAppend = false;
						}
						done = true;		
					} else {
						parserState = ePlainTextState;	
					}
					break;

				default :
					// Letters, digits and '-' extend whatever token has started; as the first
					// character they start plain text.
					if(parserState == eUnknownState) {
						parserState = ePlainTextState;
					}
					break;
			}
			if(isAppend) {
				mCurrentTokenText.writeChar(localText[0]);
			}			
		}
		
		return parserState;
	}	
	
	/**
	 * 255, 128, 0 become (255*256+128)*256+0 = 0xFF8000, with red in the highest of the three
	 * bytes.
	 */
	private void addColorListItem(int red, int green, int blue) {

		// pack the components into one RGB value
		int rgbcolor = red;
		rgbcolor = rgbcolor * 256 + green;
		rgbcolor = rgbcolor * 256 + blue;

		mColorList.addElement(rgbcolor);
	}

	/**
	 * Matches only the ASCII digits '0' to '9'.
	 */
	private boolean foundDigit(char currentChar) {
		boolean retVal = false;
		
		switch (currentChar) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				retVal = true;
				break;
		}
		
		return retVal;
	}

	private void createTokenMap() {
		// Each entry's position must equal its e*Token constant, so an entry added out of order
		// shifts every later token.
		if(mTokenMap.size() <= 0)
		{
		// Positions 0 to 2 are filled with placeholders so that the real words start at 3,
		// matching eNewParagraphToken.
		mTokenMap.addElement(RTFGenerator.UnknownToken); // eUnknown
		mTokenMap.addElement(RTFGenerator.UnknownToken); // ePlainTextToken
		mTokenMap.addElement(RTFGenerator.UnknownToken); // eControlWordState
		mTokenMap.addElement(RTFGenerator.NewParagraphToken);	// eNewParagraphToken
		mTokenMap.addElement(RTFGenerator.TabToken); 
		mTokenMap.addElement(RTFGenerator.BackslashToken); 
		mTokenMap.addElement(RTFGenerator.PageBreakToken); 
		mTokenMap.addElement(RTFGenerator.OpenGroupToken); 
		mTokenMap.addElement(RTFGenerator.CloseGroupToken); 
		mTokenMap.addElement(RTFGenerator.DefaultCharPropertiesToken); 
		mTokenMap.addElement(RTFGenerator.BoldToken); 
		mTokenMap.addElement(RTFGenerator.ItalicToken); 
		mTokenMap.addElement(RTFGenerator.UnderlineToken); 
		mTokenMap.addElement(RTFGenerator.FontIndexToken); 
		mTokenMap.addElement(RTFGenerator.FontSizeToken); 
		mTokenMap.addElement(RTFGenerator.SubscriptToken); 
		mTokenMap.addElement(RTFGenerator.SuperscriptToken); 
		mTokenMap.addElement(RTFGenerator.NoSuperSubToken); 
		mTokenMap.addElement(RTFGenerator.AllCapsToken); 
		mTokenMap.addElement(RTFGenerator.SmallCapsToken); 
		mTokenMap.addElement(RTFGenerator.StrikethroughToken); 
		mTokenMap.addElement(RTFGenerator.DoubleStrikethroughToken); 
		mTokenMap.addElement(RTFGenerator.ForegroundColorToken); 
		mTokenMap.addElement(RTFGenerator.BackgroundColorToken); 
		mTokenMap.addElement(RTFGenerator.DefaultParaPropertiesToken); 
		mTokenMap.addElement(RTFGenerator.CenterAlignmentToken); 
		mTokenMap.addElement(RTFGenerator.LeftAlignmentToken); 
		mTokenMap.addElement(RTFGenerator.RightAlignmentToken); 
		mTokenMap.addElement(RTFGenerator.JustifiedAlignmentToken); 
		mTokenMap.addElement(RTFGenerator.LeftIndentToken); 
		mTokenMap.addElement(RTFGenerator.RightIndentToken); 
		mTokenMap.addElement(RTFGenerator.FirstLineIndentToken); 
		mTokenMap.addElement(RTFGenerator.SpaceBeforeToken); 
		mTokenMap.addElement(RTFGenerator.SpaceAfterToken); 
		mTokenMap.addElement(RTFGenerator.SpaceBetweenToken); 
		mTokenMap.addElement(RTFGenerator.LineSpacingToken); 
		mTokenMap.addElement(RTFGenerator.HeaderToken); 
		mTokenMap.addElement(RTFGenerator.FontTableToken); 
		mTokenMap.addElement(RTFGenerator.ColorTableToken); 
		mTokenMap.addElement(RTFGenerator.RedToken); 
		mTokenMap.addElement(RTFGenerator.GreenToken); 
		mTokenMap.addElement(RTFGenerator.BlueToken); 
		mTokenMap.addElement(RTFGenerator.StartBraceToken); 
		mTokenMap.addElement(RTFGenerator.EndBraceToken); 
		mTokenMap.addElement(RTFGenerator.LineToken);
		mTokenMap.addElement(RTFGenerator.FontHintToken);
		}
	}
}
