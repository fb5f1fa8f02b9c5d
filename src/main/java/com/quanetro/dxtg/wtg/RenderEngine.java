package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.wtgfile.AutoNumberFormat;
import com.quanetro.dxtg.wtg.wtgfile.CharFormat;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.ParaFormat;

final class RenderEngine
{
    // getTapChar return codes
    static public final int NO_TAP_CHAR              = 0;
    static public final int ENDNOTE_REF_CHAR         = 1;
    static public final int FOOTNOTE_REF_CHAR        = 2;
    static public final int COMMENT_REF_CHAR         = 3;
    static public final int TEXTBOX_REF_CHAR         = 4;
    static public final int UNSUPPORTED_FEATURE_CHAR = 5;
    static public final int FIELD_TAP_CHAR           = 6;
    static public final int GRAPHIC_CHAR             = 7;
    static public final int UNSUPPORTED_GRAPHIC_CHAR = 8;
    static public final int TABLE_OF_CONTENTS_CHAR   = 9;
    
    static final private boolean SHOW_EOP  = false;

    static final private int CURSOR_WIDTH   = 2;  // width in pixels of insertion point cursor
    
    private boolean mApplyFirstLineFormat;
    private int     mSpaceAbove;
    private int     mSpaceBelow;
    private int     mMaxAscender;
    private int     mMaxDescender;
    
    private boolean     mIsFirstLine;
    private boolean     mIsLastLine;
    private int         mNumTextRuns;
    private RenderParams mRenderParams;
    private int         mTrailingSpaceStartPos;
    private Icon        mTextBoxIcon = null;
    private Icon        mUnsupportedFeatureIcon = null;
    private Icon        mTOCIcon = null;

    private CanvasManager mCanvasManager = null;
    private FontCache     mFontCache = new FontCache();
    private Object[]      mFontMap = null;
    private RenderText    mRenderText = new RenderText();
    
    private ResourceManager mResourceManager;    
    
    // member variables stored here to avoid recreating with every renderLine call
    private DisplayableRange mDisplayableBounds = new DisplayableRange();
    private ParaBounds       mParaBounds        = new ParaBounds();
    private ParaFormat       mParaFormat        = new ParaFormat();
    
    // Number of pixels reserved by renderer that aren't to be allocated to justified text  
    private int               mLeftMargin = 1;
    private int               mLeftIndent;
    private int               mRightMargin = 1;
    private int               mRightIndent;
    private DataRange         mCurrentSelection = new DataRange();
    private DataRange         mPredictiveRange  = new DataRange();
    
    private boolean           mAppliedJustification;
    private boolean           mCompressTables = false;
    private TrackChangeOptions  mTrackChangeOptions = new TrackChangeOptions();
    private Revision          mRevision = new Revision();
    private AutoNumberFormat  mAutoNumberFormat = new AutoNumberFormat ();
    private String            mAutoNumberString = null;
    private int               mAutoNumberWidth = 0;
    private int               mAutoNumberStringWidth = 0;
    private int               mAutoNumberPos = 0;
    private ExtCharFormat     mAutoNumberCharFormat = new ExtCharFormat();
    private int               mNumCharFormats;
    private DataRange         mCharRunBounds = new DataRange();
    private ExtCharFormat []  mCharFormatArray = new ExtCharFormat [10];
    private TextRun []        mTextRuns = new TextRun [10];
    private WordBounds        mLocalWordBounds = new WordBounds();

    RenderEngine(ResourceManager resourceManager, CanvasManager canvasManager)
    {
        invalidateLineCache();
        mResourceManager = resourceManager;
        mCanvasManager = canvasManager;
        
        // initialize char format array so memory not allocated with each use
        for (int i = 0; i < mCharFormatArray.length; i++)
        {
            mCharFormatArray[i] = new ExtCharFormat();
        }
        
        for (int i = 0; i < mTextRuns.length; i++)
        {
            mTextRuns[i] = new TextRun();
        }
    }
    
    //---------------------------------------------------------------------
    // Sample strings used to estimate auto-number widths
    //---------------------------------------------------------------------
    private static String UPPER_ROMAN_SAMPLE_STRING  = "XVIII";
    private static String LOWER_ROMAN_SAMPLE_STRING  = "xviii";
    private static String UPPER_LETTER_SAMPLE_STRING = "WI";
    private static String LOWER_LETTER_SAMPLE_STRING = "wi";
    private static String NUMBER_SAMPLE_STRING       = "99";
    private static String BULLET_SAMPLE_STRING       = "W";
    private static String ORDINAL_SAMPLE_STRING      = "24th";

    private static final int ROMAN_SPACE_RESERVE     = 7;
    private static final int ARABIC_SPACE_RESERVE    = 3;
    private static final int BULLET_SPACE_RESERVE    = 1;
    private static final int AUTONUMBER_PADDING      = 3;

     
    public void buildFontMap(DataProvider model)
    {
        int numFonts = model.getNumFonts();
        FontInfo font = new FontInfo();
        int hint;
        mFontMap = new Object[numFonts];
        for (int i = 0; i < numFonts; i++)
        {
            model.getFont(i, font);
            switch (font.hint)
            {
                case FontInfo.SANS_SERIF:
                    hint = Canvas.FONT_HINT_SANS_SERIF;
                    break;
                case FontInfo.MONOSPACE:
                    hint = Canvas.FONT_HINT_MONOSPACED;
                    break;
                default:
                    hint = Canvas.FONT_HINT_SERIF;
                    break;
            }
            mFontMap[i] = mCanvasManager.getFontFamily(font.name, hint, Canvas.CHARSET_LATIN);
        }
    }
    
    /** Forces the next render call to parse the line again. */
    public void invalidateLineCache()
    {
        mRenderText.startOffset = -1;
    }
    
    public void setZoom(int zoomLevel)
    {
        mCanvasManager.setZoom(zoomLevel);
        mCanvasManager.clearGraphicCache();
        invalidateLineCache();    
        mTextBoxIcon = null;
        mUnsupportedFeatureIcon = null;
        mTOCIcon = null;
    }
    
    public void setTableCompress(boolean compress)
    {
        mCompressTables = compress;
        mCanvasManager.clearGraphicCache();
        invalidateLineCache();    
        mTextBoxIcon = null;
        mUnsupportedFeatureIcon = null;
        mTOCIcon = null;
    }
    
    public void setTrackChangeOptions(TrackChangeOptions tco)
    {
        mTrackChangeOptions.copy(tco);
    }
    
    public void getTrackChangeOptions(TrackChangeOptions tco)
    {
        tco.copy(mTrackChangeOptions);
    }
    
    public boolean showTrackChangeBalloons()
    {
        return mTrackChangeOptions.mShowBalloons;
    }
    
    public int tableTwipsToPixels(int widthInTwips)
    {
        int pixels =  widthInTwips / mCanvasManager.getTableTwipsPerPixel();
        return mCompressTables ? pixels / 2 : pixels;
    }
    
    public int tablePixelsToTwips(int pixels)
    {
        return mCanvasManager.getTableTwipsPerPixel() * pixels;
    }
    
    public int getLeftMargin()
    {
        return mLeftMargin;
    }
    
    public void drawTableBorder(RenderParams renderParams, int x, int y, int x2, int y2)
    {
        mCanvasManager.setColor(0);
        mCanvasManager.drawLine(x, y, x2, y2);
    }
    
    public void drawSelectionRect(RenderParams renderParams, int x, int y, int width, int height)
    {
        mCanvasManager.setColor(mCanvasManager.getSelectionColor());
        mCanvasManager.fillRect(x, y, width, height);    
    }
    
    public int getTapChar(DataProvider dp, int charOffset)
    {
        int tapChar;
        char [] ch = new char[1];
        dp.getText(charOffset, 1, ch, 0);
        
        switch (ch[0])
        {
            case '\u0001':
                // graphic types that can't be rendered are reported as unsupported graphics
                int type = dp.getGraphicType(charOffset);
                if (type == 0 ||
                    type == 4 ||
                    type == 1 ||
                    type == 8)
                {
                    tapChar = UNSUPPORTED_GRAPHIC_CHAR;
                }
                else
                {
                    tapChar = GRAPHIC_CHAR;
                }
                break;
            case '\u0013':
                FieldInfo fieldInfo = new FieldInfo();
                dp.getFieldInformation(charOffset, fieldInfo);
                switch (fieldInfo.getFieldType())
                {
                    case 1:
                    case 2:
                    case 3:
                        tapChar = FIELD_TAP_CHAR;
                        break;
                    case 4:
                        tapChar = TABLE_OF_CONTENTS_CHAR;
                        break;
                    default:
                        tapChar = NO_TAP_CHAR;
                }
                break;
            case '\u0002':
                tapChar = FOOTNOTE_REF_CHAR;
                break;
            case '\u0003':
                tapChar = ENDNOTE_REF_CHAR;
                break;
            case '\u0005':
                tapChar = TEXTBOX_REF_CHAR;
                break;
            case '\u0004':
                tapChar = COMMENT_REF_CHAR;
                break;
            case '\u0006':
                tapChar = UNSUPPORTED_FEATURE_CHAR;
                break;
            default:
                tapChar = NO_TAP_CHAR;
        }
        return tapChar;
    }

    public void renderLine(RenderParams renderParams, XYRect drawRect, LineInfo lineInfo)
    {
        mRenderParams = renderParams;
        if (renderParams.dataProvider.getNumFonts() > mFontMap.length)
        {
            buildFontMap(renderParams.dataProvider);
        }

        if (mRenderParams.startOffset != mRenderText.startOffset)
        {
            preRenderLine();
        }
        
        if (drawRect != null)
        {
            if (!mAppliedJustification)
            {
                applyJustification();
            }
            drawLine(drawRect);
        }
        
        if (lineInfo != null)
        {
            lineInfo.startOffset = mRenderText.startOffset;
            lineInfo.endOffset   = mRenderText.endOffset;
            lineInfo.height      = getLineHeight();
        }
    }

    public int getCharPos(RenderParams renderParams, int charOffset)
    {
        int pixelPos = 0;
        int charPos;
        if (renderParams.lineWidth > 0)
        {
            mRenderParams = renderParams;
            
            if (mRenderParams.startOffset != mRenderText.startOffset)
            {
                preRenderLine();
            }
            
            if (!mAppliedJustification)
            {
                applyJustification();
            }

            if (charOffset >= mRenderText.startOffset && charOffset <= mRenderText.endOffset)
            {
                int currPos = 0;
                for (int i = 0; i < mNumTextRuns; i++)
                {
                    if (charOffset >= mTextRuns[i].startOffset &&
                        charOffset <  mTextRuns[i].endOffset)
                    {
                        currPos += charOffset - mTextRuns[i].startOffset;
                        break;
                    }
                    else if (charOffset <= mTextRuns[i].startOffset)
                    {
                        break;  // the char position is a trailing space
                    }
                    else
                    {
                        currPos += mTextRuns[i].endOffset - mTextRuns[i].startOffset;
                    }
                }
                charPos = currPos;
                pixelPos = mRenderText.charInfoArray[charPos].pixelPos;
            }
        }

        return pixelPos;
    }

    public int getCharAtPos(RenderParams renderParams, boolean allowExclusiveEnd, int pixelPos)
    {
        int i, charOffset;
        
        mRenderParams = renderParams;
        if (mRenderParams.startOffset != mRenderText.startOffset)
        {
            preRenderLine();
        }
        
        if (!mAppliedJustification)
        {
            applyJustification();
        }

        for (i = 0; i < mRenderText.numChars; i++)
        {
            int currPixel = mRenderText.charInfoArray[i].pixelPos;
            int nextPixel = mRenderText.charInfoArray[i + 1].pixelPos;
            if (pixelPos <= (mRenderText.charInfoArray[i].pixelPos +
                             mRenderText.charInfoArray[i + 1].pixelPos) >> 1 ||
                (pixelPos >= currPixel &&
                 pixelPos < nextPixel) &&
                (mRenderText.chars[i] < ' ' || mRenderText.charInfoArray[i].displayIcon != CharInfo.NO_ICON))
            {
                break;
            }
        }
        
        if (i != mRenderText.numChars)
        {
            int currPos = 0;
            charOffset = -1;
            for (int j = 0; j < mNumTextRuns; j++)
            {
                int amtInRun = mTextRuns[j].endOffset - mTextRuns[j].startOffset; 
                if ((currPos + amtInRun) > i)
                {
                    charOffset = i - currPos + mTextRuns[j].startOffset;
                    break;
                }
                else
                {
                    currPos += amtInRun;
                }
            }
        }
        else
        {
            charOffset = (allowExclusiveEnd ? mRenderText.endOffset : mRenderText.endOffset - 1);
        }

        return Math.max(charOffset, mRenderText.startOffset);
    }
    
    public void getInsertionPointSelection(RenderParams renderParams, DataRange selection)
    {
        mRenderParams = renderParams;
        if (mRenderParams.startOffset != mRenderText.startOffset)
        {
            preRenderLine();
        }
        
        getInsertionPointSelectionPrivate(selection);
    }
    
    private void getInsertionPointSelectionPrivate(DataRange selection)
    {
        for (int i = 0; i < mNumTextRuns; i++)
        {
            if (mTextRuns[i].startOffset <= selection.startOffset &&
                mTextRuns[i].endOffset > selection.endOffset)
            {
                selection.endOffset++;   // insertion point selection
                break;
            }
            else if (mTextRuns[i].startOffset > selection.startOffset)
            {
                selection.startOffset = mTextRuns[i].startOffset;
                selection.endOffset = selection.startOffset + 1;
                break;
            }
        }
    }
    
    private void preRenderLine()
    {
        resetMemberVars();
        parseLine();
        if (mRenderText.numChars > 0)
        {
            breakLine();
        }
        else
        {
            // (mRenderText.startOffset == mRenderText.endOffset)
            mRenderText.endOffset = mRenderParams.endOffset;
        }
        calcLineHeightComponents();
    }
    
    private void resetMemberVars()
    {
        mRenderText.numChars      = 0;
        mRenderText.startOffset   = mRenderParams.startOffset;
        mRenderText.endOffset     = mRenderParams.startOffset;
        mIsFirstLine              = false;
        mApplyFirstLineFormat     = false;
        mIsLastLine               = false;
        mNumTextRuns              = 0;
        mAppliedJustification      = false;
        mCharRunBounds.startOffset = -1;
        mCharRunBounds.endOffset   = -1;
        mNumCharFormats           = 0;
        mAutoNumberPos            = 0;
        mAutoNumberWidth          = 0;
        mAutoNumberFormat.reset();
        mAutoNumberString         = null;
        mAutoNumberStringWidth    = 0;
    }
    
    private void parseLine()
    {
        boolean isLineComplete = false;
        int currPixelPos;
        int numCharsParsed = 0;
        boolean isCapitalRun = false;
        
        loadAdditionalText();
        if (mRenderText.numChars > 0)
        {
            storeParaFormat(mRenderText.chars[0]);

            /* After retrieving all of the indexing information, left starting
             * pixel position and right ending pixel position can be determined.  
             */
            currPixelPos = getTextStartPosition();

            // leave room for the right margin and indent
            int stopPixelPos = mRenderParams.lineWidth - mRightMargin - mRightIndent;
        
            while (!isLineComplete)
            {
                // if there aren't any more characters to parse, check for new text
                // If none, break because end of document has been hit
                if (numCharsParsed == mRenderText.numChars)
                {
                    loadAdditionalText();
                    if (numCharsParsed == mRenderText.numChars)
                    {
                        mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.UNKNOWN;
                        break;
                    }
                }
        
                // Start a new CharFormat if applicable
                if (mRenderText.endOffset >= mCharRunBounds.endOffset)
                {
                    storeCharFormat();
                    
                    applyFontInfo(mCharFormatArray[mNumCharFormats - 1]);

                    // all caps or small caps
                    if ((mCharFormatArray[mNumCharFormats - 1].flags & 0xc0) != 0)
                    {
                        isCapitalRun = true;
                    }
                    else
                    {
                        isCapitalRun = false;
                    }
                }
                int numCharsBeforeTextRun = numCharsParsed;
                conditionallyStartNewTextRun(mRenderText.endOffset, mNumCharFormats - 1);
                
                // Indexing is faster when all characters with the same format are parsed 
                // together without refreshing the format for every character.  
                // The last character belonging to the same format is the character before 
                // the reference within the current char format run
                int reloadPos = Math.min(mRenderText.numChars,
                                         numCharsBeforeTextRun + (mCharRunBounds.endOffset - mTextRuns[mNumTextRuns - 1].startOffset));
                for (; numCharsParsed < reloadPos; numCharsParsed++)
                {
                    // record the pixel position of each character individually
                    mRenderText.charInfoArray[numCharsParsed].pixelPos = currPixelPos;
                    mRenderText.charInfoArray[numCharsParsed].displayIcon = CharInfo.NO_ICON;
                    
                    char ch;
                    if (isCapitalRun)
                    {
                        ch = Character.toUpperCase(mRenderText.chars[numCharsParsed]);
                    }
                    else
                    {
                        ch = mRenderText.chars[numCharsParsed];
                    }
                    if (ch > ' ')
                    {
                        mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                        currPixelPos += mCanvasManager.getAdvance(ch);
                        
                        /* Handle overflow and void the increment.  If this is not the first character,
                         * the parse may be complete, but if it is the first character, it must be the
                         * only one on the line. 
                         */
                        if (currPixelPos > stopPixelPos && numCharsParsed != 0)
                        {
                            isLineComplete = true;
                            currPixelPos -= mCanvasManager.getAdvance(ch);
                            break;
                        }
                        continue;
                    }
                    else if (ch == ' ')
                    {   // white space - no width restrictions
                        mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.WHITE_SPACE;
                        currPixelPos += mCanvasManager.getAdvance(ch);
                        continue;
                    }
                    
                    // Special characters are single length runs that require different rendering.
                    // If the character won't fit on the line, void it.
                    mTextRuns[mNumTextRuns - 1].endOffset = mTextRuns[mNumTextRuns - 1].startOffset +
                                                            (numCharsParsed - numCharsBeforeTextRun);
                    mRenderText.endOffset += mTextRuns[mNumTextRuns - 1].length();
                    
                    numCharsBeforeTextRun = numCharsParsed;  // use numCharsParsed as offset for current text run
                    conditionallyStartNewTextRun(mRenderText.endOffset, -1);
                    
                    int specialCharWidth;
                    switch (ch)
                    {
                        case '\t':
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.WHITE_SPACE;
                            specialCharWidth = getTabStop(currPixelPos);
                            if (currPixelPos + specialCharWidth > stopPixelPos && numCharsParsed != 0)
                            {
                                isLineComplete = true;
                                break;  // don't increment numChars
                            }
                            currPixelPos += specialCharWidth;
                            break;
                            
                        case '\u0001':
                            // graphic
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                            XYDimension graphicDimensions = getScaledGraphicDimensions(mRenderText.endOffset);
                            if (graphicDimensions.width + currPixelPos > stopPixelPos && numCharsParsed != 0)
                            {
                                isLineComplete = true;
                                break;  // don't increment numChars
                            }
                            currPixelPos += graphicDimensions.width;
                            break;
                            
                        case '\u0002':
                        case '\u0003':
                        case '\u0004':
                            // footnote, endnote and comment references
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                            specialCharWidth = getReferenceCharWidth(mTextRuns[mNumTextRuns - 1].startOffset, ch);
                            if (currPixelPos + specialCharWidth > stopPixelPos && numCharsParsed != 0)
                            {
                                isLineComplete = true;
                                break;  // don't increment numChars
                            }
                            currPixelPos += specialCharWidth;
                            break;
                            
                        case '\u0013':
                        case '\u0005':
                        case '\u0006':
                            // field, text box and unsupported feature characters are drawn as icons
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                            if (ch == '\u0005')
                            {
                                mRenderText.charInfoArray[numCharsParsed].displayIcon = CharInfo.TEXTBOX_ICON;
                            }
                            else if (ch == '\u0013')
                            {
                                mRenderText.charInfoArray[numCharsParsed].displayIcon = CharInfo.TOC_ICON;
                            }
                            else
                            {
                                mRenderText.charInfoArray[numCharsParsed].displayIcon = CharInfo.UNSUPPORTED_ICON;
                            }
                            
                            specialCharWidth = getIcon(mRenderText.charInfoArray[numCharsParsed].displayIcon).width;
                            if (ch == '\u0013')
                            {
                                if (numCharsParsed == 0)
                                {
                                    currPixelPos += specialCharWidth;
                                    numCharsParsed++;
                                }
                                isLineComplete = true;
                                break;  // don't increment numChars
                            }
                            else if (currPixelPos + specialCharWidth > stopPixelPos && numCharsParsed != 0)
                            {
                                isLineComplete = true;
                                break;  // don't increment numChars
                            }
                            currPixelPos += specialCharWidth;
                            break;
                            
                        case '\u000e':
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                            break;
                            
                        case '\f':
                            // page break
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.DOC_BREAK;
                            if (numCharsParsed == 0)
                            {
                                mRenderText.charInfoArray[numCharsParsed].pixelPos = 0;
                                currPixelPos = mRenderParams.lineWidth;
                                numCharsParsed++;   // char not included in numChars yet so increment here
                            }
                            isLineComplete = true;
                            break;
                            
                        default:
                            // any other control character ends the line; all but a vertical tab
                            // also end the paragraph
                            if (ch != '\u000b')
                            {
                                mIsLastLine = true;
                            }
                            mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.LINE_ENDER | CharInfo.WHITE_SPACE;
                            currPixelPos += 2;
                            numCharsParsed++;   // char not included in numChars yet so increment here
                            isLineComplete = true;
                            break;
                    }
                    
                    // this character doesn't fit on the line, so break
                    if (isLineComplete)
                    {
                        break;
                    }
        
                    /* This character is going to be included on the line, so move
                     * it within the offset information.  Then include it in current text
                     * run and then start another with the following character
                     */
                    mTextRuns[mNumTextRuns - 1].endOffset++;
                    mRenderText.endOffset++;
                    numCharsBeforeTextRun++;   // use numCharsParsed as offset for current text run
                    conditionallyStartNewTextRun(mRenderText.endOffset, -1);
                }
                mTextRuns[mNumTextRuns - 1].endOffset = mTextRuns[mNumTextRuns - 1].startOffset +
                                                        (numCharsParsed - numCharsBeforeTextRun);
                mRenderText.endOffset += mTextRuns[mNumTextRuns - 1].length();
            }
        
            // parse is done, so record ending pixelPos in (numChars + 1) array element
            // this makes width calculation easier
            mRenderText.charInfoArray[numCharsParsed].pixelPos = currPixelPos;
            mRenderText.numChars = numCharsParsed;
        }
    }
    
    private void loadAdditionalText()
    {
        boolean isDisplayable = false;
        while (!isDisplayable && mRenderText.endOffset < mRenderParams.endOffset)
        {
            isDisplayable = mRenderParams.dataProvider.getDisplayableRange(mRenderText.endOffset, mDisplayableBounds);
            if (!isDisplayable)
            {
                // skip over the non-displayable range
                mRenderText.endOffset = mDisplayableBounds.endOffset;
            }
        }

        int numRequestedChars = mDisplayableBounds.endOffset - mRenderText.endOffset;
        
        if (mRenderText.numChars + numRequestedChars > RenderText.MAX_NUM_CHARS)
        {
            numRequestedChars = RenderText.MAX_NUM_CHARS - mRenderText.numChars;
        }

        if (numRequestedChars > 0)
        {
            if (mRenderText.numChars + numRequestedChars >= mRenderText.chars.length)
            {
                // extend the length of char and char info array
                char[] newCharArray = new char[mRenderText.chars.length + numRequestedChars + 1];
                CharInfo[] newCharInfoArray = new CharInfo[mRenderText.chars.length + numRequestedChars + 1];
                
                // copy over existing characters
                System.arraycopy(mRenderText.chars, 0, newCharArray, 0, mRenderText.numChars);
                System.arraycopy(mRenderText.charInfoArray, 0, newCharInfoArray, 0, mRenderText.numChars);
                
                // initialize unused character info elements
                for (int i = mRenderText.numChars; i < newCharInfoArray.length; i++)
                {
                    newCharInfoArray[i] = new CharInfo();
                }
                
                // set the member array elements to use the new ones
                mRenderText.chars = newCharArray;
                mRenderText.charInfoArray = newCharInfoArray;
            }
            
            mRenderText.numChars += mRenderParams.dataProvider.getText(mRenderText.endOffset, numRequestedChars, mRenderText.chars, mRenderText.numChars);
        }
    }
    
    private void storeParaFormat(char firstChar)
    {
        mRenderParams.dataProvider.getParaInfo(mRenderText.endOffset, mParaBounds, mParaFormat);
        if (mRenderText.startOffset <= mParaBounds.startOffset)
        {
            mIsFirstLine = true;
        }
        if (mIsFirstLine && firstChar != '\f')
        {
            mApplyFirstLineFormat = true;
        }
        else if (mRenderText.startOffset == mParaBounds.startOffset + 1)
        {
            char [] peekChar = new char [2];
            mRenderParams.dataProvider.getText(mParaBounds.startOffset, 1, peekChar, 0);
            if (peekChar [0] == '\f')
            {
                mApplyFirstLineFormat = true; 
            }
        }
        
        if (mParaFormat.listIndex > 0) 
        {
            storeAutoNumberInfo (mRenderText.endOffset);
        }
        
        // get left first line and right indents 
        mLeftIndent = getFirstLineIndent();
        
        if (mParaFormat.listIndex > 0) 
        {
            // position autonumber from first line indentation position
            switch (mAutoNumberFormat.alignment)
            {
                case 1:
                    // centered
                    mAutoNumberPos = mLeftIndent - (mAutoNumberWidth / 2);
                    break;                    
                case 2:
                    // right aligned
                    mAutoNumberPos = mLeftIndent - mAutoNumberWidth;
                    break;
                default:
                    mAutoNumberPos = mLeftIndent;
                    break;                                    
            }
        }
        
        // left indent is calculated differently depending on 
        // whether first line format should be applied or not 
        if (!mApplyFirstLineFormat)
        {
            mLeftIndent = getLeftIndent();
        }
        mRightIndent = getRightIndent();
    }

    private void storeAutoNumberInfo (int charOffset)
    {
        // Get format for this list and list level
        mRenderParams.dataProvider.getAutoNumberFormat (charOffset, mAutoNumberFormat);
        
        // Get the character format for this list
        mRenderParams.dataProvider.getAutoNumberCharacterFormat (charOffset, 
                                                                 mParaFormat.listIndex,
                                                                 mParaFormat.listLevel,
                                                                 mAutoNumberCharFormat);
        
        // Measure the autonumber at normal horizontal scale
        mAutoNumberCharFormat.horizontalScale = 1f;
        
        // clear out any flags that might affect the advance width of the string
        mAutoNumberCharFormat.flags &= ~0x3070; 
        
        mAutoNumberCharFormat.doublePointSize = mAutoNumberCharFormat.doublePointSize * 
                                                mCanvasManager.getScaleFactor() / 1000;
        applyFontInfo (mAutoNumberCharFormat);
        
        // Determine width of formatting characters, except for bullets
        mAutoNumberWidth = 0;
        if (mAutoNumberFormat.formatType != 23)
        {
            for (int i = 0; i < mAutoNumberFormat.formatString.length (); i++)
            {
                if (mAutoNumberFormat.formatString.charAt (i) > ' ')
                {
                    mAutoNumberWidth += mCanvasManager.getAdvance (mAutoNumberFormat.formatString.charAt (i));
                }
            }
        }

        // determine sample string
        String sampleString;
        switch (mAutoNumberFormat.formatType)
        {            
            case -1:
                sampleString = mRenderParams.dataProvider.getAutoNumberString (charOffset);
                mAutoNumberString = sampleString;
                break;
                
            case 1:
                sampleString = UPPER_ROMAN_SAMPLE_STRING;
                break;
                
            case 2:
                sampleString = LOWER_ROMAN_SAMPLE_STRING;
                break;
                
            case 3: 
                sampleString = UPPER_LETTER_SAMPLE_STRING;
                break;
                
            case 4:
                sampleString = LOWER_LETTER_SAMPLE_STRING;
                break;
                
            case 5: 
                sampleString = ORDINAL_SAMPLE_STRING;
                break;
        
            case 23:
                sampleString = BULLET_SAMPLE_STRING;
                break;
                
            default:
                sampleString = NUMBER_SAMPLE_STRING;
                break;
        }
        
        mAutoNumberWidth += mCanvasManager.getAdvance (sampleString);        
    }
    
    private int getFirstLineIndent()
    {            
        int indent = Math.max (0, mParaFormat.leftIndent + mParaFormat.firstLineIndent) /
                                  mCanvasManager.getScreenTwipsPerPixel();
        if (mParaFormat.listIndex > 0)
        {
            // ensure the autonumber has room to fit from its position (negative indent)
            // to the final indent position (2 = right aligned, 1 = centered)
            if (mAutoNumberFormat.alignment == 2 &&
                indent < mAutoNumberWidth)
            {
                indent = mAutoNumberWidth;
            }
            else if (mAutoNumberFormat.alignment == 1 &&
                     indent < (mAutoNumberWidth / 2))
            {
                indent = mAutoNumberWidth / 2;
            }
        }
        
        // don't put an indent if we're really small            
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels())
        {
            indent = 0;
        }
        else
        {
            // call getRightIndent to determine indent amount that is
            // currently going to be used
            int rightIndent = getRightIndent();
            if (indent + rightIndent + mCanvasManager.getMinNonIndentPixels() > mRenderParams.lineWidth)
            {                    
                // ensure that there is preferred amount of justifiable text amount
                indent = mRenderParams.lineWidth - (mCanvasManager.getMinNonIndentPixels() + rightIndent);                                
            }    
        }
        return indent;
    }
    
    private int getLeftIndent()
    {
        int indent = Math.max (0, mParaFormat.leftIndent) /
                                  mCanvasManager.getScreenTwipsPerPixel();
    
        if (mParaFormat.listIndex > 0)
        {
            // ensure the autonumber has room to fit from its position (negative indent)
            // to the final indent position                
            if ( (mAutoNumberPos + mAutoNumberWidth + AUTONUMBER_PADDING) > indent )
            {
                indent = mAutoNumberPos + mAutoNumberWidth + AUTONUMBER_PADDING;
            }            
        }
        
        // don't put an indent if we're really small                                     
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels())
        {
            indent = 0;
        }
        else
        {
            // call getRightIndent to determine indent amount that is
            // currently going to be used
            int rightIndent = getRightIndent();
            if (indent + rightIndent + mCanvasManager.getMinNonIndentPixels() > mRenderParams.lineWidth)
            {        
                // ensure that there is preferred amount of justifiable text amount
                indent = mRenderParams.lineWidth - (mCanvasManager.getMinNonIndentPixels() + rightIndent);
            }    
        }
        return indent;
    }        
    
    private int getRightIndent ()
    {   
        int indent = Math.max (0,  mParaFormat.rightIndent) /
                                   mCanvasManager.getScreenTwipsPerPixel();                                   
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels())
        {
            indent = 0;
        }
        else
        {
            indent = Math.min (indent, (mRenderParams.lineWidth -
                                        mCanvasManager.getMinNonIndentPixels()) >> 1);                
        }            
        return indent;
    }
    
    private void conditionallyStartNewTextRun(int startOffset, int charFormatIndex)
    {
        TextRun lastTextRun;
        if (mNumTextRuns > 0)
        {
            lastTextRun = mTextRuns[mNumTextRuns - 1];
        }
        else
        {
            lastTextRun = null;
        }
        
        if (charFormatIndex == -1)
        {
            if (mNumTextRuns == 0)
            {
                charFormatIndex = 0;
            }
            else
            {
                charFormatIndex = lastTextRun.charFormatIndex;
            }
        }
        
        if (mNumTextRuns == 0 || lastTextRun.length() > 0)
        {
            if (mNumTextRuns == mTextRuns.length)
            {
                mTextRuns = (TextRun[]) Arrays.add(mTextRuns, new TextRun(), true);
            }
            mNumTextRuns++;
        }
        lastTextRun = mTextRuns[mNumTextRuns - 1];
        lastTextRun.startOffset = startOffset;
        lastTextRun.endOffset = startOffset;
        lastTextRun.charFormatIndex = charFormatIndex;
    }
    
    private int getTabStop(int pixelPos)
    {
        int numPixels;
        if (mApplyFirstLineFormat && pixelPos < mLeftMargin + mLeftIndent)
        {
            numPixels = mLeftMargin + mLeftIndent - pixelPos;
        }
        else
        {
            numPixels = mCanvasManager.getDefaultTabStop() - (pixelPos % mCanvasManager.getDefaultTabStop());
        }
        return numPixels;
    }
    
    private void storeCharFormat()
    {
        if (mNumCharFormats == mCharFormatArray.length)
        {
            mCharFormatArray = (ExtCharFormat[]) Arrays.add(mCharFormatArray, new ExtCharFormat(), true);
        }

        mRenderParams.dataProvider.getCharRunInfo(mRenderText.endOffset, mCharRunBounds, mCharFormatArray[mNumCharFormats++]);
        
        // scale the point size by the canvas scale factor
        mCharFormatArray[mNumCharFormats - 1].doublePointSize = (mCharFormatArray[mNumCharFormats - 1].doublePointSize * mCanvasManager.getScaleFactor()) / 1000; 
        
        if (mRenderParams.dataProvider.getRevision(mRevision, mRenderText.endOffset))
        {
            if (mRevision.type == Revision.TRACK_DELETE)
            {
                int format = mTrackChangeOptions.getDeletionType();
                if (format != 0)
                {
                    mCharFormatArray[mNumCharFormats - 1].textRGB = getRevisionColor(mRevision.authorIndex, Revision.TRACK_DELETE);
                    setTrackFormatting(mCharFormatArray[mNumCharFormats - 1], format);
                }
            }
            else
            if (mRevision.type == Revision.TRACK_INSERT)
            {
                int format = mTrackChangeOptions.getInsertionType();
                if (format != 0)
                {
                    mCharFormatArray[mNumCharFormats - 1].textRGB = getRevisionColor(mRevision.authorIndex, Revision.TRACK_INSERT);
                    setTrackFormatting(mCharFormatArray[mNumCharFormats - 1], format);            
                }
            }
        }
    }
    
    private void setTrackFormatting(CharFormat fmt, int format)
    {
        switch (format)
        {
            case 2:
                fmt.flags |= 1;
                break;
            case 3:
                fmt.flags |= 2;
                break;
            case 4:
                fmt.flags |= 0x4000;
                fmt.underline = 1;
                break;
            case 5:
                fmt.flags |= 0x4000;
                fmt.underline = 3;
                break;
            case 6:
                fmt.flags |= 4;
                break;
            case 10:
                fmt.flags |= 8;
                break;
        }
    }
    
    public int getRevisionColor(int authorIndex, int type)
    {
        int revisionRGB;
        if (type == Revision.TRACK_INSERT)
        {
            revisionRGB = mTrackChangeOptions.isInsertionColorByAuthor() ? TrackChangeOptions.BY_AUTHOR_COLORS[authorIndex % TrackChangeOptions.BY_AUTHOR_COLORS.length] :
                          mTrackChangeOptions.mInsertionColor;
        }
        else if (type == Revision.TRACK_DELETE)
        {
            revisionRGB = mTrackChangeOptions.isDeletionColorByAuthor() ? TrackChangeOptions.BY_AUTHOR_COLORS[authorIndex % TrackChangeOptions.BY_AUTHOR_COLORS.length] :
                          mTrackChangeOptions.mDeletionColor;
        }
        else if (type == Revision.TRACK_CHAR_FORMAT ||
                 type == Revision.TRACK_PARA_FORMAT)
        {
            revisionRGB = mTrackChangeOptions.isFormattingColorByAuthor() ? TrackChangeOptions.BY_AUTHOR_COLORS[authorIndex % TrackChangeOptions.BY_AUTHOR_COLORS.length] :
                          mTrackChangeOptions.mFormattingColor; 
        }
        else if (type == Revision.TRACK_COMMENT)
        {
            revisionRGB = mTrackChangeOptions.isCommentColorByAuthor() ? TrackChangeOptions.COMMENT_BY_AUTHOR_COLORS[authorIndex % TrackChangeOptions.COMMENT_BY_AUTHOR_COLORS.length] : 
                          mTrackChangeOptions.mCommentColor;
        }
        else
        {
            revisionRGB = 0x000000;    
        }
        
        return revisionRGB;
    }
    
    public void applyFontInfo(ExtCharFormat charFormat)
    {
        int fontEffects = 0;
        Object family = mFontMap[charFormat.fontIndex];
        
        if ((charFormat.flags & 1) != 0)
        {
            fontEffects |= 1;
        }
        
        if ((charFormat.flags & 2) != 0)
        {
            fontEffects |= 2;
        }
        if ((charFormat.flags & 0x1000) != 0)
        {
            fontEffects |= 0x10;
        }
        if ((charFormat.flags & 0x2000) != 0)
        {
            fontEffects |= 0x20;
        }
        if ((charFormat.flags & 0x20) != 0)
        {
            fontEffects |= 0x40;
        }
        if ((charFormat.flags & 0x10) != 0)
        {
            fontEffects |= 8;
        }

        int fontHeight = (charFormat.doublePointSize >> 1) + 4;

        if ((charFormat.flags & 0xc00) != 0)
        {
            // make superscript/subscript 2/3 the height
            fontHeight = fontHeight * 2 / 3;
        }

        if (fontHeight < mCanvasManager.getMinFontHeight())
        {
            fontHeight = mCanvasManager.getMinFontHeight();
        }
        if (fontHeight > mCanvasManager.getMaxFontHeight())
        {
            fontHeight = mCanvasManager.getMaxFontHeight();
        }
        
        Object font = mFontCache.findFont(charFormat.fontIndex, fontHeight, fontEffects, charFormat.horizontalScale);
        if (font == null)
        {
            if (charFormat.horizontalScale == 1f)
            {
                font = mCanvasManager.getFont(family, fontHeight, fontEffects);
            }
            else
            {
                font = mCanvasManager.getFont(family, fontHeight, fontEffects, charFormat.horizontalScale);
            }
            mFontCache.addFont(fontHeight, fontEffects, charFormat.horizontalScale, font, charFormat.fontIndex);
        }
        mCanvasManager.setFont(font);
        
        charFormat.descender = mCanvasManager.getDescent();
        charFormat.ascender = mCanvasManager.getAscent() + mCanvasManager.getLeading();
    }
    
    // Returns the graphic dimensions scaled to pixels, limited to the available line width
    // and the domain's maximum graphic height.  A graphic without a width gets a small default size.
    private XYDimension getScaledGraphicDimensions(int charOffset)
    {
        XYDimension graphicDimensions = mRenderParams.dataProvider.getGraphicDimensions(charOffset);
        int scaledWidth = 10;    // some small arbitrary values for when graphic doesn't exist
        int scaledHeight = 10;
        int leftPos = getTextStartPosition();
        int maxHeight;
        int domain = mRenderParams.dataProvider.getDomain(charOffset); 

        int maxWidth = mRenderParams.lineWidth - leftPos - mRightMargin - mRightIndent;

        if (graphicDimensions.width > 0)
        {
            // normal graphic - scale appropriately
            scaledWidth = Math.min(graphicDimensions.width / mCanvasManager.getTextTwipsPerPixel(), maxWidth);
            scaledHeight = (graphicDimensions.height * scaledWidth) / graphicDimensions.width;
  
            if (domain == DataProvider.DOMAIN_MAIN)
            {
                maxHeight = mCanvasManager.getMainDomainMaxGraphicHeight();
            }
            else 
            {
                maxHeight = mCanvasManager.getSubDomainMaxGraphicHeight();                
            }
            if (scaledHeight > maxHeight)
            {
                // limit the height and keep the aspect ratio
                scaledHeight = maxHeight;
                scaledWidth = (graphicDimensions.width * scaledHeight) / graphicDimensions.height;
            }
            scaledWidth = Math.max (scaledWidth, 1);
            scaledHeight = Math.max(scaledHeight, 1);
        }
        
        graphicDimensions.set(scaledWidth, scaledHeight);

        return graphicDimensions;
    }
    
    private int getReferenceCharWidth(int charOffset, char placeholderChar)
    {
        int chWidth;
        int charWidth = 0;
        String displayString = getReferenceString(charOffset, placeholderChar); 
        for (int i = 0; i < displayString.length(); i++)
        {
            chWidth = mCanvasManager.getAdvance(displayString.charAt(i));
            charWidth += chWidth;
        }
        return charWidth;                    
    }
    
    private String getReferenceString(int charOffset, char placeholderChar)
    {
        String displayString = null;
        switch (placeholderChar)
        {
            case '\u0002':
                displayString = mRenderParams.dataProvider.getFootnoteReferenceText(charOffset);
                break;
            case '\u0003':
                displayString = mRenderParams.dataProvider.getEndnoteReferenceText(charOffset);
                break;
            case '\u0004':
                displayString = mRenderParams.dataProvider.getCommentReferenceText(charOffset);
                break;
        }
        return displayString;
    }
    
    private void breakLine()
    {
        WordBounds wordBounds;
        
        int numCharsInLine = mRenderText.numChars;
        
        int typeFlags = mRenderText.charInfoArray[numCharsInLine - 1].typeFlags;
        if (mRenderText.endOffset == mRenderParams.endOffset || (typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) != 0)
        {   // last character parsed
            if (numCharsInLine > 1 && mRenderText.chars[numCharsInLine - 1] == '\t')
            {
                typeFlags = mRenderText.charInfoArray[numCharsInLine].typeFlags;
                if ((typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) == 0 && typeFlags != CharInfo.UNKNOWN)
                {   // EOF has not been hit
                    numCharsInLine--;
                }
            }
        }
        else
        {                
            wordBounds = getWordBounds(numCharsInLine, numCharsInLine + 1, mLocalWordBounds);     
            if (wordBounds.endPos > numCharsInLine && wordBounds.startPos > 0)  // there is another wordBounds
            {       
                numCharsInLine = wordBounds.startPos;
                if (numCharsInLine > 1 && mRenderText.chars[numCharsInLine-1] == '\t')
                   numCharsInLine--;
            }
        }
        trimTextRuns(numCharsInLine);
        
        TextRun textRun = mTextRuns[mNumTextRuns - 1];
        mRenderText.endOffset = textRun.endOffset;
        mRenderText.numChars = numCharsInLine;
        
        if (textRun.length() == 0)
        {
            mNumTextRuns--;
        }
        
        // Determine trailing space width for trailing justification, if possible
        mTrailingSpaceStartPos = mRenderText.numChars;
        while (mTrailingSpaceStartPos > 0 && 
               (mRenderText.chars[mTrailingSpaceStartPos - 1] == ' ' ||
                (mRenderText.charInfoArray[mTrailingSpaceStartPos - 1].typeFlags & CharInfo.LINE_ENDER) != 0))
        {
            mTrailingSpaceStartPos--;
        }
    }
    
    public boolean isLineBreakable(RenderParams renderParams)
    {
        int numCharsInLine = 0;
        int firstBreakableOffset = -1;
        int i;
        WordBounds wordBounds;
        boolean breakable;
        
        mRenderParams = renderParams;
        if (mRenderParams.startOffset != mRenderText.startOffset)
        {
            preRenderLine();
        }
        
        for (i = 0; i < mNumTextRuns; i++)
        {
            numCharsInLine += mTextRuns[i].length();
        }
        
        if (numCharsInLine > 1)
        {
            wordBounds = getWordBounds(0, numCharsInLine + 1, mLocalWordBounds);     
            
            if (wordBounds.isWhiteSpace)
            {   
                // line starts with white space, so it can break at its start
                firstBreakableOffset = renderParams.startOffset;
            }
            else if (wordBounds.endPos < numCharsInLine)
            {   // break at the end of the first word
                firstBreakableOffset = wordBounds.endPos;
            }
            breakable = (firstBreakableOffset >= 0);
        }
        else
        {
            breakable = false;
        }
        return breakable;
    }
    
    private WordBounds getWordBounds(int charPos, int maxPos, WordBounds wordBounds)
    {
        wordBounds.startPos = charPos;
        wordBounds.endPos = charPos + 1;
        wordBounds.isWhiteSpace = (mRenderText.charInfoArray[charPos].typeFlags & CharInfo.WHITE_SPACE) != 0;
        
        if (!isStandAloneChar(charPos))
        {
            // Don't rely on mNumChars - the range of characters returned for hyphenation
            // may extend beyond the character bounds of the line if word wrapping
            boolean isCurrCharWhiteSpace;
            while ((wordBounds.endPos < maxPos) && !isStandAloneChar(wordBounds.endPos))
            {
                isCurrCharWhiteSpace = (mRenderText.charInfoArray[wordBounds.endPos].typeFlags & CharInfo.WHITE_SPACE) != 0; 
                if (isCurrCharWhiteSpace != wordBounds.isWhiteSpace)
                {
                    break;
                }
                wordBounds.endPos++;
            }
            while ((wordBounds.startPos > 0) && !isStandAloneChar(wordBounds.startPos - 1))
            {
                isCurrCharWhiteSpace = (mRenderText.charInfoArray[wordBounds.startPos - 1].typeFlags & CharInfo.WHITE_SPACE) != 0;                                                          
                if (isCurrCharWhiteSpace != wordBounds.isWhiteSpace)
                {
                    break;
                }
                wordBounds.startPos--;
            }
        }
        return wordBounds;
    }
    
    private int getTextStartPosition()
    {
        int startPos = mLeftMargin + mLeftIndent;

        if (mParaFormat.listIndex > 0)
        {
            if (mApplyFirstLineFormat)
            {                    
                startPos = mAutoNumberPos + mAutoNumberWidth + AUTONUMBER_PADDING + mLeftMargin;
            }
            startPos = Math.max(mLeftMargin + getLeftIndent(), startPos);
        }
        return startPos;
    }
    
    private boolean isStandAloneChar(int charPos)
    {
        return mRenderText.chars[charPos] == '\u0001' || 
               (mRenderText.charInfoArray[charPos].typeFlags & CharInfo.DOC_BREAK) != 0 ||
               mRenderText.charInfoArray[charPos].displayIcon != CharInfo.NO_ICON;
    }
    
    private void trimTextRuns(int numChars)
    {
        TextRun textRun;
        int i;
        int numCharsInRuns = 0;
        
        for (i = 0; i < mNumTextRuns; i++)
        {
            textRun = mTextRuns[i];
            
            numCharsInRuns += textRun.length();
            if (numCharsInRuns >= numChars)
            {
                textRun.endOffset -= (numCharsInRuns - numChars);
                mNumTextRuns = i + 1;
                break;
            }
        }
    }
    
    private void calcLineHeightComponents()
    {
        int descender = 0, ascender = 0, charPos = 0, i;
    
        mMaxAscender = 0;
        mMaxDescender = 0;

        ExtCharFormat charFormat;
        if (mNumTextRuns == 0)
        {
            int fontHeight = mCanvasManager.getLineThickness();
            mMaxAscender = fontHeight - mMaxDescender;
        }
        else
        {
            // needs to loop mNumTextRuns plus one more time if first line format applies
            // and lineIndex > 0 in order to compensate for auto-number string height
            for (i = 0; i <= mNumTextRuns; i++)
            {
                boolean textBasedRun = false;
                charFormat = null;
                if (i < mNumTextRuns)
                {
                    charFormat = mCharFormatArray[mTextRuns[i].charFormatIndex];
                }
                if (i == mNumTextRuns)
                {
                    // process auto-number string even though single character
                    if (mApplyFirstLineFormat && mParaFormat.listIndex > 0)
                    {
                        charFormat = mAutoNumberCharFormat;
                        textBasedRun = true;
                    }
                }
                else if ((mRenderText.charInfoArray[charPos].typeFlags & CharInfo.DOC_BREAK) != 0)
                {   // handle page break char
                    int fontHeight = mCanvasManager.getBreakLineHeight();
                    descender = fontHeight >> 1;
                    ascender = fontHeight - descender;
                    charFormat = null;
                }
                else if (mRenderText.chars[charPos] == '\u0001')
                {
                    XYDimension graphicDimensions = getScaledGraphicDimensions (mTextRuns[i].startOffset);
                    ascender = graphicDimensions.height;
                    descender = 0;
                }
                else if (mRenderText.charInfoArray[charPos].displayIcon != CharInfo.NO_ICON)
                {
                    ascender = getIcon(mRenderText.charInfoArray[charPos].displayIcon).height;
                    descender = 0;
                }
                else
                {   // has run of text
                    // descender and ascender is used directly below
                    textBasedRun = true;
                }
                
                // check for underline and set ascender and descender to include it if necessary
                // Set descender if underlining is used
                if (textBasedRun)
                {
                    ascender = charFormat.ascender + charFormat.getAscenderExtension ();
                    descender = charFormat.descender + charFormat.getDescenderExtension ();
                }
                if (charFormat != null &&
                    charFormat.underline != 0 &&
                    charPos < mTrailingSpaceStartPos)
                {
                    updateMaxDescenderForUnderline(charFormat, textBasedRun);
                }
    
                // increase max ascender and descender if this char format's size is larger than
                // previously recorded sizes
                if (descender > mMaxDescender)
                {
                    mMaxDescender = descender;
                }
                if (ascender > mMaxAscender)
                {
                    mMaxAscender = ascender;
                }
                
                if (i < mNumTextRuns)
                {
                    charPos += mTextRuns[i].length();
                }
            }
        }
    
        mSpaceAbove = getSpaceAboveLine(mMaxAscender + mMaxDescender);
        mSpaceBelow = getSpaceBelowLine(mMaxAscender + mMaxDescender);
    }
    
    private void updateMaxDescenderForUnderline(ExtCharFormat charFormat, boolean textBasedRun)
    {
        int maxRequiredDescender = 0;
        int superSubExtension;

        if (textBasedRun)
        {
            superSubExtension = charFormat.getDescenderExtension() - charFormat.getAscenderExtension();
        }
        else
        {
            superSubExtension = 0;
        }
        switch (charFormat.underline)
        {
            case 1:
            case 2:
            case 4:
            case 6:
            case 7:
            case 8:
            case 15:
                maxRequiredDescender = superSubExtension + (mCanvasManager.getLineThickness() << 1);
                break;
            case 3:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                maxRequiredDescender = superSubExtension + mCanvasManager.getLineThickness() * 3;
                break;
            case 9:
                maxRequiredDescender = superSubExtension + (mCanvasManager.getLineThickness() << 2);
                break;
            case 14:
                maxRequiredDescender = superSubExtension + mCanvasManager.getLineThickness() * 5;
                break;
            case 16:
                maxRequiredDescender = superSubExtension + mCanvasManager.getLineThickness() * 6;
                break;
        }

        if (maxRequiredDescender > mMaxDescender)
        {
            mMaxDescender = maxRequiredDescender;
        }
    }
    
    private int getSpaceAboveLine(int textHeight)
    {
        int spaceAbove = 0;
        
        if ((mParaFormat.flags & 0x60) != 0)
        {
            int textHeightMultiplier = 240 / mCanvasManager.getLineScrollAmount();
            if (textHeightMultiplier == 0) textHeightMultiplier = 1;
            spaceAbove = (mParaFormat.lineSpacing - (textHeight * textHeightMultiplier))
                        / mCanvasManager.getScreenTwipsPerPixel();
            if (spaceAbove < 0)
            {
                spaceAbove = 0;
            }
        }
        if (mApplyFirstLineFormat)
        {
            // apply space before param after accounting for other space above
            spaceAbove += mParaFormat.spaceBefore / mCanvasManager.getScreenTwipsPerPixel();
        }
        
        // room for the break line drawn above the paragraph
        if (mIsFirstLine && (mParaFormat.flags & 0x80) != 0)
        {
            spaceAbove += mCanvasManager.getBreakLineHeight();
        }
        
        return spaceAbove;
    }
    
    private int getSpaceBelowLine(int textHeight)
    {
        int spaceBelow = 0;
        
        if ((mParaFormat.flags & 0x60) == 0 && mParaFormat.lineSpacing > 240)
        {
            spaceBelow = ((mParaFormat.lineSpacing - 240) * textHeight / 240) >> 1; // account for space below
        }
        if (mIsLastLine)
        {
            spaceBelow += mParaFormat.spaceAfter / mCanvasManager.getScreenTwipsPerPixel();
        }
        
        return spaceBelow;
    }
    
    private int getLineHeight()
    {
        return mSpaceAbove + mMaxAscender + mMaxDescender + mSpaceBelow;
    }
    
    private void applyJustification()
    {
        int justification = (mParaFormat.flags & 7);
        int numCharsInLine = 0;
        int numPixelsToShift = 0;
        int applicableLineWidth;
        int lineWidth = mRenderParams.lineWidth;
        
        if (justification != 0 &&
            mNumTextRuns > 0 &&
            (mRenderText.charInfoArray[0].typeFlags & CharInfo.DOC_BREAK) == 0)
        {
            int i;
            
            for (i = 0; i < mNumTextRuns; i++)
            {
                numCharsInLine += mTextRuns[i].length();
            }
            
            if (numCharsInLine > 0)
            {
                lineWidth -= mRightMargin + mRightIndent;
                applicableLineWidth = mRenderText.charInfoArray[mTrailingSpaceStartPos].pixelPos;
                if (applicableLineWidth < lineWidth)
                {
                    // handle centered and right justification
                    if (justification == 1)
                    {
                        numPixelsToShift = (lineWidth - applicableLineWidth) >> 1;
                    }
                    else if (justification == 2)
                    {
                        numPixelsToShift = lineWidth - applicableLineWidth;
                    }
                    else
                    {   // handle spaced out justification
                        applySpacedOutJustification(lineWidth - applicableLineWidth, numCharsInLine);
                    }
                    
                    // Move char pixel positions for centered and right justification
                    if (numPixelsToShift != 0)
                    {
                        // also shift auto-number for this line
                        mAutoNumberPos += numPixelsToShift;
                        
                        // note: the last character is the next character positioned outside this last text run
                        for (i = 0; i <= numCharsInLine; i++)
                        {
                            mRenderText.charInfoArray[i].pixelPos += numPixelsToShift;
                        }
                    }
                }
            }
        }
        // remember that justification has been applied so it doesn't need to be reapplied in the future
        mAppliedJustification = true;
    }
    
    private void applySpacedOutJustification(int numPixelsToFill, int numCharsInLine)
    {
        int justification = (mParaFormat.flags & 7);
        int numMovablePoints = 0, numPixelsToShift = 0;
        int i, j, basePixelsToFill, remainderPixelsToFill, numPointsToJump = 0;
        boolean inWhiteSpace = false, hitNonWhiteSpace = false;
    
        // distributed justification (4) also spreads out the last line
        if (numPixelsToFill > 0 && (justification == 4 || !mIsLastLine))
        {
            int[] movableCharArray = new int[numCharsInLine + 1];
            for (i = 0; i < numCharsInLine; i++)
            {
                if (mRenderText.chars[i] == '\t')
                {
                    numMovablePoints = 0;
                    hitNonWhiteSpace = false;
                    continue;   // tab has fixed next char position
                }
                
                if (justification == 4)
                {
                    // while within covered token
                    if (hitNonWhiteSpace && (i < mTrailingSpaceStartPos))
                    {
                        // every character after the first non-white-space one is movable
                        movableCharArray[numMovablePoints++] = i;
                    }
                    else if ((mRenderText.charInfoArray[i].typeFlags & CharInfo.WHITE_SPACE) == 0)
                    {
                        hitNonWhiteSpace = true;
                    }
                }
                else if ((mRenderText.charInfoArray[i].typeFlags & CharInfo.WHITE_SPACE) != 0)
                {
                    inWhiteSpace = true;
                }
                else if (inWhiteSpace && hitNonWhiteSpace)
                {   // record the first character after white-space
                    movableCharArray[numMovablePoints++] = i;
                    inWhiteSpace = false;
                }
                else
                {
                    hitNonWhiteSpace = true;
                    inWhiteSpace = false;
                }
            }
            if (numMovablePoints > 0)
            {
                movableCharArray[numMovablePoints] = numCharsInLine + 1; // shift remaining chars
                basePixelsToFill = numPixelsToFill / numMovablePoints;
                remainderPixelsToFill = numPixelsToFill % numMovablePoints;
                if (remainderPixelsToFill > 0)
                {
                    numPointsToJump = numMovablePoints / remainderPixelsToFill;
                }
    
                for (i = 0; i < numMovablePoints; i++)
                {
                    numPixelsToShift += basePixelsToFill;
                    if (remainderPixelsToFill > 0 && (i % numPointsToJump) == 0)
                    {
                        // distribute remainder evenly among positions available
                        numPixelsToShift += 1;
                        remainderPixelsToFill--;
                    }
                    
                    for (j = movableCharArray[i]; j < movableCharArray[i + 1]; j++)
                    {
                        mRenderText.charInfoArray[j].pixelPos += numPixelsToShift;
                    }
    
                    // split text runs if called for
                    splitTextRun(movableCharArray[i]);
                }
            }
        }
    }
    
    private void splitTextRun(int charPos)
    {
        int numCharsInRuns = 0;
        int i, j;
    
        for (i = 0; i < mNumTextRuns; i++)
        {
            if (charPos > numCharsInRuns && charPos < mTextRuns[i].length() + numCharsInRuns)
            {
                // this text run needs to be split
                if (mNumTextRuns == mTextRuns.length)
                {
                    mTextRuns = (TextRun[]) Arrays.add(mTextRuns, new TextRun(), true);
                }
    
                // shift trailing elements down
                for (j = mNumTextRuns - 1; j >= i; j--)
                {
                    mTextRuns[j + 1].startOffset    = mTextRuns[j].startOffset;
                    mTextRuns[j + 1].endOffset      = mTextRuns[j].endOffset;
                    mTextRuns[j + 1].charFormatIndex  = mTextRuns[j].charFormatIndex;
                }
    
                mNumTextRuns++;
                mTextRuns[i].endOffset = mTextRuns[i].startOffset + charPos - numCharsInRuns;
                mTextRuns[i + 1].startOffset = mTextRuns[i].endOffset;
    
                // only the first run needs to be split
                break;
            }
            else
            {
                numCharsInRuns += mTextRuns[i].length();
            }
        }
    }
    
    private void drawLine(XYRect drawRect)
    {
        int i, j, selWidth;
        int charPos = 0;
        int endPos, nonTrailingSpaceFormatWidth;
        int offsetToBreakLine = 0;

        ExtCharFormat charFormat;
        TextRun textRun;
        Icon icon;
        String str;
        int textRGB, highlightRGB;
        int textStartXPos, textEndXPos, ascenderDescent;
        int display, ascenderExtension, descenderExtension;
        int drawXPos, drawYPos;
        int trailingSpacePos;
        char ch;
        
        int selectedTextColor = mCanvasManager.getSelectedTextColor();
        int selectionColor = mCanvasManager.getSelectionColor();
        XYDimension graphicDimensions = null;

        DataRange selection = mCurrentSelection;
        int selStartX = 0;
        int selEndX = 0;
        
        boolean drawingInsertionPoint = false;
        
        mRenderParams.dataProvider.getSelection(selection);
        selection.normalize();  // ensure the end and start offsets are ordered properly
        
        if (mRenderParams.drawSelection && selection.endOffset == selection.startOffset &&
            mRenderText.startOffset <= selection.startOffset && mRenderText.endOffset > selection.startOffset)
        {
            // reset member variable for insertion point rendering
            getInsertionPointSelectionPrivate(selection);
            
            // its an insertion point selection since start and end are equal
            selectionColor = mCanvasManager.getInsertionPointColor();
            drawingInsertionPoint = true;
        }
        
        if (mIsFirstLine && (mParaFormat.flags & 0x80) != 0)
        {   // draw space above the line in addition to break line 
            drawBreakLine(drawRect, offsetToBreakLine);
            offsetToBreakLine += mCanvasManager.getBreakLineHeight(); 
        }

        if (mRenderText.chars[charPos] == '\f')
        {   // draw space above the line in addition to break line
            offsetToBreakLine += mSpaceAbove; 
            drawBreakLine(drawRect, offsetToBreakLine);
        }
        else
        {
            // Without text runs there is nothing to draw, so the trailing space position isn't needed.
            trailingSpacePos = 0;
            if (mNumTextRuns > 0 )
            {
                // if the first line and lineIndex > 0, draw autonumbering string
                if (mApplyFirstLineFormat && mParaFormat.listIndex > 0)
                {
                    // Calculate the draw positions
                    textStartXPos =  mAutoNumberPos;
                    textEndXPos =  mAutoNumberPos + mAutoNumberWidth;
                    
                    charFormat = mAutoNumberCharFormat;
                    textRGB       = charFormat.textRGB;
    
                    applyFontInfo(charFormat);
                    
                    // Setup autonumber string - substitute character counting meta information with
                    // the correct embedded value
                    if (mAutoNumberString == null)
                    {
                        boolean giveUpOnHorizontalScale = false;
                        mAutoNumberString = mRenderParams.dataProvider.getAutoNumberString (mTextRuns[0].startOffset);
                          
                        // Make sure that the autonumber string matches the capital letters flags
                        if ((mAutoNumberCharFormat.flags & 0x80) != 0 ||
                            (mAutoNumberCharFormat.flags & 0x40) != 0 )
                        {
                            mAutoNumberString = mAutoNumberString.toUpperCase ();
                        }
                        
                        // get autonumber string width
                        mAutoNumberStringWidth = mCanvasManager.getAdvance(mAutoNumberString);
                        
                        // If the autonumber string is wider than the intended 'not to exceed' width,
                        // reduce the horizontal scale or size until it fits
                        while (mAutoNumberStringWidth  > mAutoNumberWidth && 
                               mAutoNumberCharFormat.doublePointSize > mCanvasManager.getMinFontHeight())
                        {
                            if (!giveUpOnHorizontalScale && mAutoNumberCharFormat.horizontalScale > 0.5)
                            {
                                // First try to resize horizontally
                                mAutoNumberCharFormat.horizontalScale -= 0.1;
                            }
                            else
                            {
                                // If it is still too wide and has
                                // already been horizontally scaled, then
                                // reduce the size
                                giveUpOnHorizontalScale = true;
                                mAutoNumberCharFormat.doublePointSize--;
                            }                          
                            applyFontInfo(mAutoNumberCharFormat);                            
                            mAutoNumberStringWidth = mCanvasManager.getAdvance(mAutoNumberString);
                        }
                    }

                    highlightRGB = charFormat.highlightRGB;
                    if (highlightRGB == -1)
                    {   // For auto highlight, use the shade color
                        highlightRGB = charFormat.shadeRGB;
                    }
                    if (!mRenderParams.focus)
                    {
                        textRGB = 0;
                        highlightRGB = 0xFFFFFF;
                    }
                    
                    if (textRGB == 0xFFFFFF && mAutoNumberFormat.formatType == 23)
                    {
                        // a white bullet is drawn black
                        textRGB = 0;
                    }
                    
                    ascenderDescent = charFormat.ascender;
                    ascenderExtension = charFormat.getAscenderExtension();
                    descenderExtension = charFormat.getDescenderExtension();
                    drawXPos = drawRect.x + textStartXPos;
                    drawYPos = drawRect.y + mSpaceAbove + mMaxAscender - ascenderDescent +
                               descenderExtension - ascenderExtension;
    
                    if (highlightRGB != 0xFFFFFF)
                    {                                        
                        mCanvasManager.setColor(highlightRGB);
                        mCanvasManager.fillRect(drawXPos, drawRect.y + mSpaceAbove, mAutoNumberStringWidth, mMaxAscender + mMaxDescender);
                    }
                    
                    mCanvasManager.setColor(textRGB);    
                    
                    if (mAutoNumberFormat.alignment == 1)
                    {
                        // centered
                        drawXPos += (mAutoNumberWidth / 2) - (mAutoNumberStringWidth / 2);
                    }
                    else if (mAutoNumberFormat.alignment == 2)
                    {
                        // right aligned
                        drawXPos = drawRect.x + (textEndXPos - mAutoNumberStringWidth);
                        textStartXPos = Math.max(drawXPos, drawRect.x +  textStartXPos);
                    }
                    
                    // bullet list
                    if (mAutoNumberFormat.formatType == 23)
                    {
                        // Draw the bullet character, accounting for character references
                        if (mAutoNumberString.length() > 0)
                        {
                            if ((mAutoNumberString.charAt (0) & 0xFF) == 0x6F)
                            {                    
                                // draw o character 
                                mCanvasManager.drawText (mAutoNumberString, drawXPos, drawYPos);
                            }
                            else
                            {
                                // draw generic bullet, preferably a round ellipse 
                                int x = drawXPos + (mAutoNumberWidth / 2);
                                int y = drawYPos + (mCanvasManager.getAscent() + mCanvasManager.getLeading()) / 2;
                                int width = (mCanvasManager.getAscent() + mCanvasManager.getLeading()) / 3;
                                int height = width;
                            
                                x -= width / 2;
                                if ((mAutoNumberString.charAt (0) & 0xB7) == 0xB7)
                                {
                                    mCanvasManager.fillRoundRect (x, y, 
                                                                  width, height,
                                                                  width, height);
                                }
                                else
                                {
                                    mCanvasManager.fillRect (x, y, width, height);
                                }
                            }
                        }
                    }
                    else
                    {    
                        // draw the entire auto-number string as text after checking for all capitals
                        if ((mAutoNumberCharFormat.flags & 0x80) != 0)
                        {
                            str = mAutoNumberString.toUpperCase();
                        }
                        else
                        {
                            str = mAutoNumberString;        
                        }
                        mCanvasManager.drawText(str, drawXPos, drawYPos);
                    }
                    
                    // Draw auto-number and paragraph line formatting
                    drawLineFormatting (charFormat, 
                                        drawRect.x, 
                                        textStartXPos,
                                        mAutoNumberStringWidth, 
                                        drawYPos,
                                        ascenderDescent,
                                        false, //isSharedUnderlinedSuperscript,
                                        -1, //numCharsBeforeRun,
                                        -1); // numCharsInRun
                }
                trailingSpacePos = mRenderText.charInfoArray[mTrailingSpaceStartPos].pixelPos;
            }
            
            // draw characters and text formatting
            for (i = 0; i < mNumTextRuns; i++)
            {
                selWidth = 0;  // default to no selection width
                textRun = mTextRuns[i];
                display = CharInfo.NO_ICON;
                
                textStartXPos = mRenderText.charInfoArray[charPos].pixelPos;
                textEndXPos = mRenderText.charInfoArray[charPos + textRun.length()].pixelPos;
                
                // calculate non-trailing space width and draw from pixel offset
                nonTrailingSpaceFormatWidth = Math.min(textEndXPos, trailingSpacePos) - textStartXPos;
                
                display = mRenderText.charInfoArray[charPos].displayIcon;
                charFormat = mCharFormatArray[textRun.charFormatIndex];
                applyFontInfo(charFormat);
                if (mRenderText.chars[charPos] == '\u0001')
                {
                    graphicDimensions = getScaledGraphicDimensions (mTextRuns[i].startOffset);
                    ascenderDescent = graphicDimensions.height;
                    ascenderExtension = 0;
                    descenderExtension = 0;
                }
                else if (display != CharInfo.NO_ICON)
                {
                    ascenderDescent = getIcon(display).height;
                    ascenderExtension = 0;
                    descenderExtension = 0;
                }
                else
                {
                    ascenderDescent = charFormat.ascender;
                    ascenderExtension = charFormat.getAscenderExtension();
                    descenderExtension = charFormat.getDescenderExtension();
                }            
                
                textRGB       = charFormat.textRGB;
                highlightRGB  = charFormat.highlightRGB;
                if (highlightRGB == -1)
                {   // For auto highlight, use the shade color
                    highlightRGB = charFormat.shadeRGB;
                }
                
                switch (mRenderText.chars[charPos])
                {
                    case '\u0002':
                    case '\u0003':
                        // footnote and endnote references are drawn in blue
                        textRGB = 0xff;
                        break;
                    case '\u0004':
                        // comment references are highlighted in the comment color
                        highlightRGB = getRevisionColor
                            (mRenderParams.dataProvider.getCommentAuthorID(textRun.startOffset), 5);
                        break;
                    default:
                        break;
                }
                
                if (!mRenderParams.focus)
                {
                    textRGB = 0;
                    highlightRGB = 0xFFFFFF;
                }
                drawXPos = drawRect.x + textStartXPos;
                drawYPos = drawRect.y + mSpaceAbove + mMaxAscender - ascenderDescent +
                           descenderExtension - ascenderExtension;

                if (highlightRGB != 0xFFFFFF && nonTrailingSpaceFormatWidth > 0)
                {   // fill rect if color is not white highlight color
                    mCanvasManager.setColor(highlightRGB);
                    mCanvasManager.fillRect(drawXPos, drawRect.y + mSpaceAbove, nonTrailingSpaceFormatWidth, mMaxAscender + mMaxDescender);
                }

                int hStart;
                int hEnd;
                if (mRenderParams.drawSelection && selection.intersects(textRun.startOffset, textRun.endOffset))
                {   // selection include a portion of this text run
                    hStart = Math.max(selection.startOffset, textRun.startOffset);
                    hEnd = Math.min(selection.endOffset, textRun.endOffset);
                    hStart = hStart - textRun.startOffset + charPos;
                    hEnd = hEnd - textRun.startOffset + charPos;
    
                    selStartX = mRenderText.charInfoArray[hStart].pixelPos;
                    selEndX   = mRenderText.charInfoArray[hEnd].pixelPos;
                    selWidth = selEndX - selStartX;
                    if (selWidth == 0)
                    {
                        selWidth = 1;
                    }
                    mCanvasManager.setColor(selectionColor);
                    mCanvasManager.fillRect(drawRect.x + selStartX, drawRect.y + mSpaceAbove, selWidth, mMaxAscender + mMaxDescender);
                }
                else
                {   // set character positions to default values
                    hEnd = charPos;
                    hStart = charPos;
                }
                
                if (display != CharInfo.NO_ICON)
                {                    
                    icon = getIcon (display);
                    if (selection.includes(mTextRuns[i].startOffset, false))
                    {
                        mCanvasManager.setGlobalAlpha(128);
                        mCanvasManager.drawARGB(icon.imageData, icon.width, drawXPos, drawYPos, icon.width, icon.height);
                        mCanvasManager.setGlobalAlpha(255);
                    }
                    else
                    {
                        mCanvasManager.drawARGB(icon.imageData, icon.width, drawXPos, drawYPos, icon.width, icon.height);
                    }
                }
                else if (mRenderText.chars[charPos] == '\u0001')
                {
                    // test if graphic within selection to gray selection
                    if (selection.includes(mTextRuns[i].startOffset, false))
                    {
                        mCanvasManager.setGlobalAlpha(128);
                        drawGraphic(mTextRuns[i].startOffset, graphicDimensions, drawXPos, drawYPos);
                        mCanvasManager.setGlobalAlpha(255);
                    }
                    else
                    {
                        drawGraphic(mTextRuns[i].startOffset, graphicDimensions, drawXPos, drawYPos);
                    }
                }
                else if (mRenderText.chars[charPos] != '\t' && mRenderText.chars[charPos] != '\u000e' &&
                         (mRenderText.charInfoArray[charPos].typeFlags & CharInfo.LINE_ENDER) == 0)
                {
                    // Set text color to black if distinguishability is a problem
                    // testing if drawing onto white highlight color
                    if (textRGB == highlightRGB && textRGB == 0xFFFFFF &&
                        (charFormat.flags & 0x3000) != 0)
                    {
                        textRGB = 0;
                    }
                    
                    mCanvasManager.setColor(textRGB);
                
                    if (mRenderText.chars[charPos] == '\u0002' ||
                        mRenderText.chars[charPos] == '\u0003' ||
                        mRenderText.chars[charPos] == '\u0004')
                    {
                        // reference run
                        str = getReferenceString(mTextRuns[i].startOffset, mRenderText.chars[charPos]); 
    
                        int chWidth;
                        int charWidth = 0;
                        if (selection.includes(mTextRuns[i].startOffset, false))
                        {
                            mCanvasManager.setColor(selectedTextColor);
                        }
                        for (j = 0; j < str.length(); j++)
                        {
                            ch = str.charAt(j);
                            mCanvasManager.drawText(ch, drawXPos + charWidth, drawYPos);
                            chWidth = mCanvasManager.getAdvance(ch);
                            charWidth += chWidth;
                        }                        
                    }
                    else
                    {
                        endPos = charPos + textRun.length();
                        int width = drawRect.width;
                        
                        mCanvasManager.translate(drawRect.x, drawYPos);
                    
                        // all caps or small caps
                        if ((charFormat.flags & 0xc0) != 0)
                        {
                            mCanvasManager.setColor(textRGB);
                            for (j = charPos; j < hStart; j++)
                            {
                                mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]), mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                            mCanvasManager.setColor(selectedTextColor);
                            for (j = hStart; j < hEnd; j++)
                            {
                                mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]), mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                            mCanvasManager.setColor(textRGB);
                            for (j = hEnd; j < endPos; j++)
                            {
                                mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]), mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                        }
                        else{
                            mCanvasManager.setColor(textRGB);
                            for (j = charPos; j < hStart; j++)
                            {
                                mCanvasManager.drawText(mRenderText.chars[j], mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                            mCanvasManager.setColor(selectedTextColor);
                            for (j = hStart; j < hEnd; j++)
                            {
                                mCanvasManager.drawText(mRenderText.chars[j], mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                            mCanvasManager.setColor(textRGB);
                            for (j = hEnd; j < endPos; j++)
                            {
                                mCanvasManager.drawText(mRenderText.chars[j], mRenderText.charInfoArray[j].pixelPos, 0);
                            }
                        }

                        mCanvasManager.translate(-drawRect.x, -drawYPos);
                    }
                }
                
                if (nonTrailingSpaceFormatWidth > 0)
                {
                    if (selWidth > 0)
                    {
                        drawLineFormatting(charFormat, drawRect.x, textStartXPos, selStartX - textStartXPos, drawYPos, 
                                           ascenderDescent, isSharedUnderlinedSuperscript(i), charPos, hStart - charPos + 1);
                        charFormat.textRGB = selectedTextColor;
                        drawLineFormatting(charFormat, drawRect.x, selStartX, selWidth, drawYPos, ascenderDescent,
                                           isSharedUnderlinedSuperscript(i), hStart, hEnd - hStart);
                        charFormat.textRGB = textRGB;
                        drawLineFormatting(charFormat, drawRect.x, selEndX, nonTrailingSpaceFormatWidth - (selEndX - textStartXPos), 
                                           drawYPos, ascenderDescent, isSharedUnderlinedSuperscript(i), hEnd, textRun.length() - (hEnd - charPos));
                    }
                    else
                    {
                        drawLineFormatting(charFormat, drawRect.x, textStartXPos, nonTrailingSpaceFormatWidth, drawYPos,
                                ascenderDescent, isSharedUnderlinedSuperscript(i), charPos, textRun.length());
                    }
                }
                
                // underline predictive range, if applicable
                if (drawingInsertionPoint)
                {
                    mRenderParams.dataProvider.getPredictiveComposedRange(mPredictiveRange);
                    if (mPredictiveRange.startOffset != mPredictiveRange.endOffset &&
                        mPredictiveRange.intersects(textRun.startOffset, textRun.endOffset))
                    {
                        drawPredictiveUnderline(mPredictiveRange, textRun, charPos, charFormat, drawRect.x, drawYPos, ascenderDescent, isSharedUnderlinedSuperscript(i));
                    }
                }
    
                if (textRun != null)
                {
                    charPos += textRun.length();
                }
            }
        }
    }
    
    private void drawBreakLine(XYRect drawRect, int offsetToBreakLine)
    {
        int lineVertPos = drawRect.y + offsetToBreakLine + 
                          (mCanvasManager.getBreakLineHeight() - mCanvasManager.getLineThickness() >> 1);
        mCanvasManager.setColor(0);
        mCanvasManager.fillRect(drawRect.x, lineVertPos, drawRect.width, mCanvasManager.getLineThickness());
    }
    
    private Icon getIcon(int iconType)
    {
        Icon mTextBoxIcon;
        if (iconType == CharInfo.TEXTBOX_ICON)
        {
            if (this.mTextBoxIcon == null)
            {
                this.mTextBoxIcon = mResourceManager.loadIcon(ResourceManager.TEXTBOX_ICON);
            }
            mTextBoxIcon = this.mTextBoxIcon;
        }
        else if (iconType == CharInfo.UNSUPPORTED_ICON)
        {
            if (mUnsupportedFeatureIcon == null)
            {
                mUnsupportedFeatureIcon = mResourceManager.loadIcon(ResourceManager.UNSUPPORTED_FEATURE_ICON);
            }
            mTextBoxIcon = mUnsupportedFeatureIcon;
        }
        else if (iconType == CharInfo.TOC_ICON)
        {
            if (mTOCIcon == null)
            {
                mTOCIcon = mResourceManager.loadIcon(ResourceManager.TOC_ICON);
            }
            mTextBoxIcon = mTOCIcon;
        }
        else
        {
            mTextBoxIcon = null;
        }
        return mTextBoxIcon;
    }

    private void drawGraphic(int charOffset, XYDimension dimensions, int xPos, int yPos)
    {
        mCanvasManager.drawGraphic(mRenderParams.dataProvider, charOffset, xPos, yPos, dimensions.width, dimensions.height);
    }
    
    private boolean isSharedUnderlinedSuperscript(int textRunIndex)
    {
        boolean isSharedUnderlinedSuperscript = false;
        ExtCharFormat charFormat = mCharFormatArray[mTextRuns[textRunIndex].charFormatIndex];
        ExtCharFormat prevCharFormat = null;
        ExtCharFormat nextCharFormat = null;

        int superSubscriptValue = (charFormat.flags & 0xc00) >> 10;

        if (superSubscriptValue == 1 && charFormat.underline != 0)
        {
            // underlined superscript whose previous or next run has the same underline and no superscript/subscript
            if (textRunIndex > 0)
            {
                prevCharFormat = mCharFormatArray[mTextRuns[textRunIndex - 1].charFormatIndex];
            }
            if (textRunIndex + 1 < mNumTextRuns)
            {
                nextCharFormat = mCharFormatArray[mTextRuns[textRunIndex + 1].charFormatIndex];
            }
    
            if ((prevCharFormat != null && prevCharFormat.underline == charFormat.underline && (prevCharFormat.flags & 0xc00) == 0) ||
                (nextCharFormat != null && nextCharFormat.underline == charFormat.underline && (nextCharFormat.flags & 0xc00) == 0))
            {
                isSharedUnderlinedSuperscript = true;
            }
        }
        return isSharedUnderlinedSuperscript;
    }

    private void drawLineFormatting(ExtCharFormat charFormat, int horizLineStartPos, int horizFormatStartPos, int horizFormatLength, int topPixelPos, 
                                   int ascenderHeight, boolean isSharedUnderlinedSuperscript, int numCharsBeforeRun, int numCharsInRun)
    {
        // Set up horizontal start and end pos
        int startX = Math.max (horizLineStartPos + horizFormatStartPos, 0);
        int endX   = Math.max (horizLineStartPos + horizFormatStartPos + horizFormatLength, 0);
        int underlineType = charFormat.underline;

        // nothing to draw for an empty horizontal range
        if (endX > startX)
        {
            // draw underline if applicable
            if (underlineType != 0)
            {
                mCanvasManager.setColor(charFormat.textRGB);
                int baseLine = topPixelPos + ascenderHeight;
                if (isSharedUnderlinedSuperscript)
                {   // Apply ascender extension
                    baseLine += charFormat.getAscenderExtension();
                }
                                
                // words-only underline without character positions becomes a single underline
                if ( (2 == underlineType) && (-1 == numCharsBeforeRun))
                {                    
                    underlineType = 1;
                }

                switch (underlineType)
                {
                    case 1:
                    case 5:
                        drawSingleUnderline(startX, endX, baseLine, underlineType == 5);
                        break;
                    case 2:
                        drawWordsOnlyUnderline(horizLineStartPos, baseLine, numCharsBeforeRun, numCharsInRun);
                        break;
                    case 3:
                        drawDoubleUnderline(startX, endX, baseLine);
                        break;
                    case 4:
                    case 10:
                        drawPatternUnderline(startX, endX, baseLine, underlineType == 10, 2, -1, -1, 2);
                        break;
                    case 6:
                    case 11:
                        drawPatternUnderline(startX, endX, baseLine, underlineType == 11, 5, -1, -1, 2);
                        break;
                    case 7:
                    case 12:
                        drawPatternUnderline(startX, endX, baseLine, underlineType == 12, 2, 5, -1, 2);
                        break;
                    case 8:
                    case 13:
                        drawPatternUnderline(startX, endX, baseLine, underlineType == 13, 2, 2, 5, 2);
                        break;
                    case 15:
                    case 17:
                        drawPatternUnderline(startX, endX, baseLine, underlineType == 17, 8, -1, -1, 5);
                        break;
                    case 9:
                    case 14:
                    case 16:
                        drawWavyUnderline(startX, endX, baseLine, underlineType);
                        break;
                }
            }
    
            // draw strikethrough if applicable
            if ((charFormat.flags & 0xc) != 0)
            {
                mCanvasManager.setColor(charFormat.textRGB);
                drawStrikethrough(startX, endX, topPixelPos, ascenderHeight, (charFormat.flags & 8) != 0);
            }
        }
    }
        
    private void drawSingleUnderline(int startX, int endX, int baseLine, boolean isThick)
    {
        int i = isThick ? mCanvasManager.getLineThickness() << 1 : mCanvasManager.getLineThickness();
        mCanvasManager.fillRect(startX, mCanvasManager.getLineThickness() + baseLine, endX - startX, i);
    }
    
    private void drawDoubleUnderline(int startX, int endX, int baseLine)
    {
        mCanvasManager.fillRect(startX, baseLine, endX - startX, mCanvasManager.getLineThickness());
        mCanvasManager.fillRect(startX, (mCanvasManager.getLineThickness() << 1) + baseLine, endX - startX, mCanvasManager.getLineThickness());
    }
    
    private void drawPatternUnderline(int startX, int endX, int baseLine, boolean isThick, int width1, int width2, int width3, int gapWidth)
    {
        int screenPos = startX, nextPatternPos = 0, pieceWidth;
        boolean drawPiece = false;
        
        int pieceYPos = baseLine + mCanvasManager.getLineThickness();
    
        int pieceHeight;
        if (isThick)
        {
            pieceHeight = mCanvasManager.getLineThickness() << 1;
        }
        else
        {
            pieceHeight = mCanvasManager.getLineThickness();
        }
    
        int fullPatternWidth = width1 + gapWidth;
        if (width2 != -1)
        {
            fullPatternWidth += width2 + gapWidth;
        }
        if (width3 != -1)
        {
            fullPatternWidth += width3 + gapWidth;
        }
    
        int patternPos = screenPos % fullPatternWidth;
    
        while (screenPos < endX)
        {
            if (patternPos < width1)
            {
                nextPatternPos = width1;
                drawPiece = true;
            }
            else if (patternPos < width1 + gapWidth)
            {
                nextPatternPos = width1 + gapWidth;
                drawPiece = false;
            }
            else if (width2 != -1 && patternPos < width1 + gapWidth + width2)
            {
                nextPatternPos = width1 + gapWidth + width2;
                drawPiece = true;
            }
            else if (width2 != -1 && patternPos < width1 + gapWidth + width2 + gapWidth)
            {
                nextPatternPos = width1 + gapWidth + width2 + gapWidth;
                drawPiece = false;
            }
            else if (width3 != -1 && patternPos < width1 + gapWidth + width2 + gapWidth + width3)
            {
                nextPatternPos = width1 + gapWidth + width2 + gapWidth + width3;
                drawPiece = true;
            }
            else if (width3 != -1 && patternPos < width1 + gapWidth + width2 + gapWidth + width3 + gapWidth)
            {
                nextPatternPos = width1 + gapWidth + width2 + gapWidth + width3 + gapWidth;
                drawPiece = false;
            }
    
            // clamp the pattern position to endX
            if (nextPatternPos > endX)
            {
                nextPatternPos = endX;
            }
            
            int pieceXPos = screenPos;
            pieceWidth = nextPatternPos - patternPos;
            
            if (drawPiece)
            {   // draw the piece
                mCanvasManager.fillRect(pieceXPos, pieceYPos, pieceWidth, pieceHeight);
            }
            screenPos += pieceWidth;
    
            // reset pattern position if needed and loop back up
            if (patternPos == fullPatternWidth)
            {
                patternPos = 0;
            }
            else
            {
                patternPos = nextPatternPos;
            }
        }
    }

    private void drawWordsOnlyUnderline(int horizLineStartPos, int baseLine, int numCharsBeforeRun, int numCharsInRun)
    {
        int lineXPos;
        int currCharPos = numCharsBeforeRun;
        int endCharPos = currCharPos + numCharsInRun;

        // calculate line ypos and height once since it's always the same
        int lineYPos  = baseLine + mCanvasManager.getLineThickness();
        int lineHeight = mCanvasManager.getLineThickness();

        while (currCharPos < endCharPos)
        {
            // skip white space and breaks
            while (currCharPos < endCharPos && ((mRenderText.charInfoArray[currCharPos].typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) != 0))
                currCharPos++;

            // on a word, so record its startpos, then skip over it
            int lineStartCharPos = currCharPos;
            while (currCharPos < endCharPos && ((mRenderText.charInfoArray[currCharPos].typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) == 0))
               currCharPos++;

            // if there was a word, underline it
            if (currCharPos > lineStartCharPos)
            {
                lineXPos = horizLineStartPos + mRenderText.charInfoArray[lineStartCharPos].pixelPos;
                int lineWidth = horizLineStartPos + mRenderText.charInfoArray[currCharPos].pixelPos - lineXPos;
                mCanvasManager.fillRect(lineXPos, lineYPos, lineWidth, lineHeight);
            }
        }
    }
    
    private void drawWavyUnderline(int startX, int endX, int baseLine, int underlineType)
    {
        int maxDashLenX         = 7;
        int maxDashLenY         = 3;
        int xPos, yPosStart;
        int amountIntoXStart, amountIntoXEnd, amountIntoYStart, amountIntoYEnd;
        int xEndPos, yEndPos;

        int baseY       = baseLine + mCanvasManager.getLineThickness();

        xPos      = startX;
        
        // draw the wave as alternating rising and falling dashes
        while (xPos <= endX)
        {
            amountIntoXStart = xPos % maxDashLenX;
            
            // need to reduce max dash len by one since the end of the previous dash is the start of the next
            xEndPos = Math.min ((xPos + maxDashLenX) - amountIntoXStart - 1, endX);
            amountIntoXEnd   = xEndPos % maxDashLenX;

            amountIntoYStart = (amountIntoXStart * maxDashLenY) / maxDashLenX;
            amountIntoYEnd   = (amountIntoXEnd * maxDashLenY) / maxDashLenX;

            if ((xPos % (maxDashLenX << 1)) < maxDashLenX)
            {
                // slope is increasing
                yPosStart = baseY + amountIntoYStart;
                yEndPos   = baseY + amountIntoYEnd;
            }
            else
            {
                // slope is decreasing
                 yPosStart = baseY + (maxDashLenY - 1) - amountIntoYStart; 
                 yEndPos   = baseY + (maxDashLenY - 1) - amountIntoYEnd;  
            }
            
            mCanvasManager.drawLine(xPos, yPosStart, xEndPos, yEndPos);
            
            // the other wave styles add a second line one or two pixels lower
            if (underlineType == 14)
            {
                mCanvasManager.drawLine(xPos, yPosStart + 1, xEndPos, yEndPos + 1);
            }
            else if (underlineType == 16)
            {
                mCanvasManager.drawLine(xPos, yPosStart + 2, xEndPos, yEndPos + 2);
            }

            xPos = xEndPos + 1;
        }
    }
    
    private void drawStrikethrough(int startX, int endX, int topPixelPos, int ascenderHeight, boolean isDoubleLine)
    {
        int lineThickness = mCanvasManager.getLineThickness();
        int midLine = topPixelPos + (ascenderHeight >> 1);
        if (ascenderHeight > (lineThickness << 3))
        {
            midLine += (lineThickness << 1);
        }
        else if (ascenderHeight > (lineThickness << 2))
        {
            midLine += lineThickness;
        }

        if (isDoubleLine)
        {
            mCanvasManager.fillRect(startX, midLine - lineThickness, endX - startX, lineThickness);
            mCanvasManager.fillRect(startX, midLine + lineThickness, endX - startX, lineThickness);
        }
        else
        {
            mCanvasManager.fillRect(startX, midLine, endX - startX, lineThickness);
        }
    }
    
    private void drawPredictiveUnderline(DataRange predictiveRange, TextRun textRun, 
                                         int charPos, ExtCharFormat charFormat, int horizLineStartPos, 
                                         int topPixelPos, int ascenderHeight, boolean isSharedUnderlinedSuperscript)
    {
        // limit predictive range to current text run
        int rangeStart = Math.max(predictiveRange.startOffset, textRun.startOffset);
        int rangeEnd = Math.min(predictiveRange.endOffset, textRun.endOffset);
        
        // convert offsets to logical line char positions
        rangeStart -= textRun.startOffset - charPos;
        rangeEnd -= textRun.startOffset - charPos;
        int rangeStartX = mRenderText.charInfoArray[rangeStart].pixelPos;
        int rangeEndX   = mRenderText.charInfoArray[rangeEnd].pixelPos;
        int rangeWidth = rangeEndX - rangeStartX;
        // temporarily draw the composed range with a dotted underline
        int saveRGB = charFormat.textRGB;
        int saveUnderline = charFormat.underline;
        if ( (charFormat.underline != 0) && ((charFormat.textRGB & 0xFFFFFF) == 0))
        {    
            charFormat.textRGB = 0xFFFF0000; // red, to stand out from an existing black underline
        }
        else
        {
            charFormat.textRGB = 0xFF000000; // black
        }
        charFormat.underline = 4;
        drawLineFormatting (charFormat, horizLineStartPos, rangeStartX, rangeWidth, topPixelPos, ascenderHeight, isSharedUnderlinedSuperscript, rangeStart, rangeEnd - rangeStart);
        // restore textRGB & underline
        charFormat.textRGB = saveRGB;
        charFormat.underline = saveUnderline;
    }    
    
    // Helper data structures                                                                                                                   
    static class CharInfo
    {
        static final int UNKNOWN = -1;
        static final int LINE_ENDER  = 0x01;
        static final int WHITE_SPACE = 0x02;
        static final int DOC_BREAK   = 0x04;
        
        static final int NO_ICON = 0;
        static final int TEXTBOX_ICON = 1;
        static final int UNSUPPORTED_ICON = 2;
        static final int TOC_ICON = 3;
        
        int pixelPos;
        int typeFlags;
        int displayIcon = NO_ICON;
    }
    
    static class FontCache
    {
        FontMap[] mArray;
        private static final int CACHE_SIZE = 8;
    
        FontCache()
        {
            mArray = new FontMap[CACHE_SIZE];
            for (int i = 0; i < CACHE_SIZE; i++)
            {
                mArray[i] = new FontMap();
            }
        }
    
        Object findFont(int id, int size, int effects, float horizScale)
        {
            Object loadedFont = null;
            for (int i = 0; i < CACHE_SIZE; i++)
            {
                FontMap entry = mArray[i];
                if (entry.font != null && entry.id == id && 
                    entry.fontSize == size && entry.fontEffects == effects && entry.horizScale == horizScale )
                {
                    // move the found entry to the front
                    for (int j = i; j > 0; j--)
                    {
                        mArray[j] = mArray[j - 1];
                    }
                    mArray[0] = entry;
                   loadedFont = entry.font;
                   break;
                }
            }
            return loadedFont;
        }
    
        void addFont(int size, int effects, float horizScale, Object newFont, int id)
        {
            // recycle the least recently used cache entry
            FontMap newEntry = mArray[CACHE_SIZE - 1];
            newEntry.id          = id;
            newEntry.fontEffects = effects;
            newEntry.fontSize    = size;
            newEntry.font        = newFont;
            newEntry.horizScale  = horizScale;
                        
            for (int i = CACHE_SIZE - 1; i > 0; i--)
            {
                mArray[i] = mArray[i - 1];
            }
            mArray[0] = newEntry;
        }
        
        static class FontMap
        {
            int id;
            int fontHint;
            int fontEffects;
            int fontSize;
            float horizScale;
            Object font;
        
            FontMap()
            {
                id          = -1;
                fontHint    = -1;
                fontEffects = -1;
                fontSize    = -1;
                horizScale  = 1f;
            }
        }
    }
    
    static class TextRun
    {
        int startOffset;
        int endOffset;
        int charFormatIndex;
    
        int length()
        {
            return endOffset - startOffset;
        }
    }
    
    static class WordBounds
    {
        int startPos;
        int endPos;
        boolean isWhiteSpace;
    }
    
    static class RenderText
    {
        char [] chars;
        CharInfo [] charInfoArray;
        int startOffset;
        int endOffset;  
        int numChars;
        
        static final int MAX_NUM_CHARS     = 100;
        
        RenderText()
        {
            this.chars = new char[MAX_NUM_CHARS];
            this.charInfoArray = new CharInfo[MAX_NUM_CHARS];
            
            for (int i = 0; i < MAX_NUM_CHARS; i++)
            {
                charInfoArray[i] = new CharInfo();
            }
        }
    }
    
}
