package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.FileOutputStream;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.io.IOException;
import java.io.OutputStreamWriter;

class RTFGenerator
{
	static final String DEFAULT_ENCODING = "UTF-8";
	
	static final char[] UnknownToken			= new char[] { };
	static final char[] NewParagraphToken 		= { '\\','p','a','r' };
	static final char[] TabToken				= { '\\','t','a','b' };
	static final char[] BackslashToken			= { '\\','\\' };
	static final char[] PageBreakToken			= { '\\','p','a','g','e' };
	static final char[] OpenGroupToken 			= { '{' };
	static final char[] CloseGroupToken 		= { '}' };
	static final char[] DefaultCharPropertiesToken  
											    = { '\\','p','l','a','i','n' };
	static final char[] BoldToken				= { '\\','b' };
	static final char[] ItalicToken				= { '\\','i' };
	static final char[] UnderlineToken			= { '\\','u','l' };
	static final char[] FontIndexToken			= { '\\','f' }; 
	static final char[] FontSizeToken			= { '\\','f','s' };
	static final char[] SubscriptToken			= { '\\','d','n' };
	static final char[] SuperscriptToken		= { '\\','u','p' };
	static final char[] NoSuperSubToken			= { '\\','n','o','s','u','p','e','r','s','u','b' };
	
	static final char[] AllCapsToken			= { '\\','c','a','p','s' };
	static final char[] SmallCapsToken			= { '\\','s','c','a','p','s' };
	static final char[] StrikethroughToken		= { '\\','s','t','r','i','k','e' };
	static final char[] DoubleStrikethroughToken= { '\\','s','t','r','i','k','e','d','l' };
	static final char[] ForegroundColorToken	= { '\\','c','f' };
	static final char[] BackgroundColorToken	= { '\\','c','b' };
	  
	static final char[] DefaultParaPropertiesToken
											    = { '\\','p','a','r','d' };
	static final char[] CenterAlignmentToken	= { '\\','q','c' };
	static final char[] LeftAlignmentToken		= { '\\','q','l' };
	static final char[] RightAlignmentToken		= { '\\','q','r' };
	static final char[] JustifiedAlignmentToken	= { '\\','q','j' };
	static final char[] LeftIndentToken			= { '\\','l','i' };
	static final char[] RightIndentToken		= { '\\','r','i' };
	static final char[] FirstLineIndentToken	= { '\\','f','i' };
	static final char[] SpaceBeforeToken		= { '\\','s','b' };
	static final char[] SpaceAfterToken			= { '\\','s','a' };
	static final char[] SpaceBetweenToken		= { '\\','s','l' };
	static final char[] LineSpacingToken		= { '\\','s','i','m','u','l','t' };
	
	static final char[] HeaderToken				= { '\\','r','t','f' };
	
	static final char[] FontTableToken			= { '\\','f','o','n','t','t','b','l' };
	static final char[] ColorTableToken			= { '\\','c','o','l','o','r','t','b','l' };

	static final char[] RedToken				= { '\\','r','e','d' };
	static final char[] GreenToken				= { '\\','g','r','e','e','n' };
	static final char[] BlueToken				= { '\\','b','l','u','e' };
	static final char[] StartBraceToken			= { '\\','s','t','a','r','t','b','r','a','c','e' };
	static final char[] EndBraceToken			= { '\\','e','n','d','b','r','a','c','e' };
	static final char[] LineToken				= { '\\','l','i','n','e' };
	static final char[] FontHintToken			= { '\\','f','h','i','n','t' };
	
	// These members are used while generating the RTF and are written out by writeFile.
	String mFilePath = null;
	IntVector mFontList = null;
	IntVector mColorList = null;
	DataProvider mDataProvider = null;
	StringBuffer mRTFBody = null;
	
	//--------------------------------------------------------------------------------------------
	// Begin Public Methods
	
	void init(String filePath, DataProvider dataProvider)
	{
		// Initialize the members used to generate this RTF file
		mFilePath = filePath;
		mDataProvider = dataProvider;
		mFontList = new IntVector();
		mColorList = new IntVector();
		mRTFBody = new StringBuffer();
		
		// font 0 always occupies rtf font index 0 (the default font)
		mFontList.addElement(0);
	}

	void openGroup()
	{
		mRTFBody.append(OpenGroupToken);
	}
	
	void closeGroup()
	{
		mRTFBody.append(CloseGroupToken);
	}
	
	void writeParaFormat(UIParaFormat uiParaFormat)
	{
		int alignment = uiParaFormat.getAlignment();
		int leftIndent = uiParaFormat.getUILeftIndent();
		int rightIndent = uiParaFormat.getRightIndent();
		int firstLineIndent = uiParaFormat.getUIFirstLineIndent();
		int spaceBefore = uiParaFormat.getSpaceBefore();
		int spaceAfter = uiParaFormat.getSpaceAfter();
		int lineSpacingType = uiParaFormat.getLineSpacingType();
		int lineSpacing = uiParaFormat.getLineSpacing();
		
		mRTFBody.append(DefaultParaPropertiesToken);
		
		if ( alignment != 0 )
		{
			switch (alignment)
			{
				case 1:
					mRTFBody.append(CenterAlignmentToken);
					break;
				case 3:
				case 4:
					mRTFBody.append(JustifiedAlignmentToken);
					break;
				case 2:
					mRTFBody.append(RightAlignmentToken);
					break;
				default:
					break;
			}
		}

		if (leftIndent != 0)
		{
			mRTFBody.append(LeftIndentToken);
			mRTFBody.append(leftIndent);
		}

		if (rightIndent != 0)
		{
			mRTFBody.append(RightIndentToken);
			mRTFBody.append(rightIndent);
		}
		
		if (firstLineIndent != 0)
		{
			mRTFBody.append(FirstLineIndentToken);
			mRTFBody.append(firstLineIndent);
		}
		
		if (spaceBefore != 0)
		{
			mRTFBody.append(SpaceBeforeToken);
			mRTFBody.append(spaceBefore);
		}
		
		if (spaceAfter != 0)
		{
			mRTFBody.append(SpaceAfterToken);
			mRTFBody.append(spaceAfter);
		}
		
		if (lineSpacing != 240)
		{
			mRTFBody.append(SpaceBetweenToken);
			mRTFBody.append(lineSpacing);
			
			mRTFBody.append(LineSpacingToken);
			if ( lineSpacingType == 0 )
				mRTFBody.append(1);	// multiple line spacing
			else if ( lineSpacingType == 1
					  || lineSpacingType == 2)
				mRTFBody.append(0);	// spacing given in absolute units
		}
	}
	
	void writeCharFormat(UICharFormat uiCharFormat)	
	{
		boolean bold = uiCharFormat.getBold();
		boolean italic = uiCharFormat.getItalic();
		int underline = uiCharFormat.getUnderline();
		int fontSize = uiCharFormat.getFontSize();
		int textColor = uiCharFormat.getTextColor();
		int highlight = uiCharFormat.getHighlightColor();
		int shading = uiCharFormat.getShadeColor();
		boolean strikethrough = uiCharFormat.getStrikethrough();
		boolean doubleStrikethrough = uiCharFormat.getDoubleStrikethrough();
		boolean smallCaps = uiCharFormat.getSmallCaps();
		boolean allCaps = uiCharFormat.getAllCaps();
		int superSubscript = uiCharFormat.getSuperSubscript();
			
		int fontIndex = uiCharFormat.getFontIndex(); 
			
		mRTFBody.append(DefaultCharPropertiesToken);
		
		if ( bold )
			mRTFBody.append(BoldToken);
		
		if ( italic )
			mRTFBody.append(ItalicToken);

		if ( underline > 0 )
		{
			mRTFBody.append(UnderlineToken);
			mRTFBody.append(underline);
		}
		
		if ( fontSize != 24 )
		{
			mRTFBody.append(FontSizeToken);
			mRTFBody.append(fontSize);
		}

		if ( superSubscript == 2 )
		{
			mRTFBody.append(SubscriptToken);  		
		}
		else if ( superSubscript == 1 )
		{
			mRTFBody.append(SuperscriptToken);
		}
		
		if ( allCaps )
			mRTFBody.append(AllCapsToken);
		
		if ( smallCaps )
			mRTFBody.append(SmallCapsToken);
		
		if ( strikethrough )
			mRTFBody.append(StrikethroughToken);
		
		if ( doubleStrikethrough )
			mRTFBody.append(DoubleStrikethroughToken);
		
		int colorIndex;
		if (textColor != 0)
		{
			mRTFBody.append(ForegroundColorToken);
			colorIndex = getColorListIndex(textColor);
			colorIndex++;	// rtf color zero is the autocolor
			mRTFBody.append(colorIndex);			
		}
		
		// Use the highlight color if set, otherwise the shading color
		if (highlight == -1)
			highlight = shading;
		
		if (  highlight != 16777215 )
		{	
			mRTFBody.append(BackgroundColorToken);
			colorIndex = getColorListIndex(highlight);
			colorIndex++;	// rtf color zero is the autocolor
			mRTFBody.append(colorIndex);
		}

		if ( fontIndex != 0)
		{
			mRTFBody.append(FontIndexToken);
			int newfontIndex = getFontListIndex(fontIndex);
			mRTFBody.append(newfontIndex);	// rtf font zero is the default font
			newfontIndex = getFontListIndex(fontIndex);
		}
	}
	
	void writeText(char[] text, int numChars)
	{
		// Escape control characters and the special characters '\', '{', '}'
		openGroup();
		int i, start;
		for (i = 0, start = 0; i < numChars; i++)
		{
			if (text[i] < 32 ||	text[i] == '\\' ||
				text[i] == '{' || text[i] == '}')
			{
				mRTFBody.append(text, start, i - start);
				writeControlChar(text[i]);
				start = i + 1;
			}
		}
		mRTFBody.append(text, start, i - start);
		closeGroup();
	}
	
	void writeFile()
	{
		closeGroup();
		
		StringBuffer rtfHeader = createRTFHeader();
	    try
	    {
	        OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(mFilePath), DEFAULT_ENCODING);
	        fileWriter.write(rtfHeader.toString());
	        fileWriter.write(mRTFBody.toString());
	        fileWriter.flush();
	        fileWriter.close();
	    }
	    catch (IOException e)
	    {
	     	throw new WordToGoException(WordToGoErrors.CLIPBOARD_WRITTING_ERROR);
	    }
	}

	//--------------------------------------------------------------------------------------------
	// Begin Private Methods

	private StringBuffer createRTFHeader()
	{
		FontInfo fontInfo = new FontInfo();
		
		// Generate the rtf header using the current font list
		StringBuffer headerBuffer = new StringBuffer();
		headerBuffer.append("{\\rtf1\\ansi\\deff0");
		
		// write the fonttbl which defines each font id ( id, family, charset, hint, name )
		headerBuffer.append(OpenGroupToken);
		headerBuffer.append(FontTableToken);
		int i, fontIndex;
		for (i = 0; i < mFontList.size(); i++)
		{
			headerBuffer.append(OpenGroupToken);
			headerBuffer.append(FontIndexToken);
			headerBuffer.append(i);		
			headerBuffer.append("\\fnil\\fcharset0");
			fontIndex = mFontList.elementAt(i);
			mDataProvider.getFont(fontIndex, fontInfo);
			
			headerBuffer.append(FontHintToken);
			headerBuffer.append(fontInfo.hint);
			headerBuffer.append("\\fprq0");
			headerBuffer.append(' ');
			headerBuffer.append(fontInfo.name);
			headerBuffer.append(';');
			headerBuffer.append(CloseGroupToken);
		}
		headerBuffer.append(CloseGroupToken);

		// write the color table; the first entry is the default color
		headerBuffer.append(OpenGroupToken);
		headerBuffer.append(ColorTableToken);
		headerBuffer.append(';');
		for (i = 0; i < mColorList.size(); i++)
		{
			coreRGBtoRTFColorTableEntry(mColorList.elementAt(i), headerBuffer);
		}
		headerBuffer.append(CloseGroupToken);
		
		return headerBuffer;
	}
	
	private void coreRGBtoRTFColorTableEntry(int rgbColor, StringBuffer stringBuffer)
	{
		int blue  = rgbColor % 256;
	    int green = (rgbColor/256) % 256;
	    int red   = (rgbColor/256/256) % 256;

		stringBuffer.append(RedToken);
		stringBuffer.append(red);
		stringBuffer.append(GreenToken);
		stringBuffer.append(green);
		stringBuffer.append(BlueToken);
		stringBuffer.append(blue);
		stringBuffer.append(';');
	}
	
	private void writeControlChar(char ch)
	{
		openGroup();
		switch(ch)
		{
			case '\n':
			case '\r':
			case '\u0007':
				mRTFBody.append(NewParagraphToken);
				break;
			case '\t':
				mRTFBody.append(TabToken);
				break;
			case '\f':
				mRTFBody.append(PageBreakToken);
				break;
			case '\\':
				mRTFBody.append(BackslashToken);
				break;
			case '{':
				mRTFBody.append(StartBraceToken);
				break;
			case '}':
				mRTFBody.append(EndBraceToken);
				break;
			case '\u000B':	// line break
				mRTFBody.append(LineToken);
				break;
		}		
		closeGroup();
	}
	
	private int getColorListIndex(int rgbColor)
	{
		if (!mColorList.contains(rgbColor))	
			mColorList.addElement(rgbColor);
		return mColorList.indexOf(rgbColor);
	}
	
	private int getFontListIndex(int fontIndex)
	{
		if (!mFontList.contains(fontIndex))
			mFontList.addElement(fontIndex);
		return mFontList.indexOf(fontIndex);
	}
}
