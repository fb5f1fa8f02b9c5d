package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.Canvas;
import com.quanetro.dxtg.common.glue.XYDimension;
import com.quanetro.dxtg.common.glue.XYRect;

/**
 * The default engine for rendering one line of text.
 */
public class RenderEngine 
{
    //the width of the cursor in pixels 
    protected static final int CURSOR_WIDTH = 2;
    
    public static final int NO_TAP_CHAR = 0;
    public static final int ENDNOTE_REF_CHAR = 1;
    public static final int FOOTNOTE_REF_CHAR = 2;
    public static final int COMMENT_REF_CHAR = 3;
    public static final int TEXTBOX_REF_CHAR = 4;
    public static final int UNSUPPORTED_FEATURE_CHAR = 5;
    public static final int FIELD_TAP_CHAR = 6;
    public static final int GRAPHIC_CHAR = 7;
    public static final int UNSUPPORTED_GRAPHIC_CHAR = 8;
    
    protected static final boolean SHOW_EOP = false;

    protected static final int DEFAULT_MARGIN = 1;

    protected static final int ROMAN_SPACE_RESERVE = 7; //avg number of chars for 
                                                        //a roman number
    protected static final int ARABIC_SPACE_RESERVE = 3; //avg number of chars for 
                                                         //arabic number
    protected static final int BULLET_SPACE_RESERVE = 1;
    
    protected static String ROMAN_SAMPLE_STRING = "XVIII"; 
    protected static String LETTER_SAMPLE_STRING = "WW"; 
    protected static String NUMBER_SAMPLE_STRING = "99";
    protected static String BULLET_SAMPLE_STRING = "W";
    
    //space between AutoNumber and the text
    protected static final int AUTONUMBER_PADDING = 3; //3 pixels

    protected CanvasManager mCanvasManager = null;
    protected FontCache mFontCache = new FontCache();
    
    protected static class FontCache {
        protected static final int CACHE_SIZE = 8;
        
        public static class FontMap {
            Object font;
            int id = -1;
            int fontHint = -1;
            int fontEffects = -1;
            int fontSize = -1;
            float horizScale = 1;
        }
        
        public FontMap[] mArray = new FontMap[CACHE_SIZE];
        
        public FontCache() {
            for (int i = 0; i < CACHE_SIZE; i++) {
                mArray[i] = new FontMap();
            }
        }
        
        public void clear() {
            for (int i = 0; i < CACHE_SIZE; i++) {
                mArray[i].id = -1;
                mArray[i].font = null;
            }
        }
        
        public Object findFont(int id, int size, int effects, float horizScale) {
            Object loadedFont = null;
            for (int i = 0; i < CACHE_SIZE; i++) {
                FontMap entry = mArray[i];
                if (entry.font != null
                    && entry.id == id
                    && entry.fontSize == size
                    && entry.fontEffects == effects
                    && entry.horizScale == horizScale) {
                        
                    //move this entry to the front
                    for (int j = i; j > 0; --j) {
                        mArray[j] = mArray[j - 1];
                    }
                    mArray[0] = entry;
                    loadedFont = entry.font;
                    break;
                }
            }
            
            return loadedFont;
        }
        
        public void addFont(int size, int effects, float horizScale, Object newFont, int id) {
            FontMap newEntry = mArray[CACHE_SIZE - 1];
            newEntry.id = id;
            newEntry.fontEffects = effects;
            newEntry.fontSize = size;
            newEntry.font = newFont;
            newEntry.horizScale = horizScale;
            
            //insert this entry to the front
            for (int i = CACHE_SIZE - 1; i > 0; --i) {
                mArray[i] = mArray[i - 1];
            }
            mArray[0] =  newEntry;
        }
    }
    
    protected static class CharInfo
    {
        public static final int LINE_ENDER = 0x01;
        public static final int WHITE_SPACE = 0x02;
        public static final int DOC_BREAK = 0x04;
        
        public int pixelPos; //0-based starting position of this component
        public int typeFlags; //0 means it's not any of the above types
        
        public static final int NO_ICON = 0;
        public static final int TEXTBOX_ICON = 1;
        public static final int UNSUPPORTED_ICON = 2;
        public int displayIcon = NO_ICON;
        
    }
    
    protected static class ExtCharFormat extends CharFormat
    {
        public int ascender; //max height over baseline without any padding
        public int descender;//max depth under baseline without any padding
        
        public float horizontalScale = 1;
        
        //superscript and subscript runs extend the line by half the ascender
        
        public int getAscenderExtension() {
            int extension = 0;
            if ((flags & CharFormat.SUPERSCRIPT) != 0) {
                extension = ascender >> 1;
            }
            return extension;
        }
        
        public int getDescenderExtension() {
            int extension = 0;
            if ((flags & CharFormat.SUBSCRIPT) != 0) {
                //note this is intentional; use ascender instead of descender 
                extension = ascender >> 1;
            }
            return extension;
        }
    }

    protected static class RenderText
    {
        public static final int MAX_NUM_CHARS = 3000; 
        
        public char[] chars;
        public CharInfo[] charInfoArray;
        public int numChars;
        public int startOffset; //0-based starting position of line
        public int endOffset; //0-based exclusive end position of line

        public RenderText() {
            this.chars = new char[MAX_NUM_CHARS];
            this.charInfoArray = new CharInfo[MAX_NUM_CHARS];

            //store MAX_NUM_CHARS of CharInfo
            //we may not use them all, but at least we hang onto our space
            for (int i = 0; i < MAX_NUM_CHARS; i++) {
                this.charInfoArray[i] = new CharInfo();
            }
        }
    }
    
    protected RenderText mRenderText = new RenderText();
    
    protected static class TextRun
    {
        public int startOffset, endOffset;
        public int charFormatIndex;
        
        public int length() {
            return endOffset - startOffset;
        }
    }
    
    protected static class WordBounds
    {
        public int startPos;
        public int endPos;
        public boolean isWhiteSpace;
    }
    
    protected boolean mIsFirstLine;
    protected boolean mApplyFirstLineFormat;
    protected boolean mIsLastLine;

    protected int mNumTextRuns;
    protected TextRun[] mTextRuns;
    
    protected boolean mAppliedJustification;
    
    /** store all the char formats that are in this line */
    protected int mNumCharFormats;
    protected ExtCharFormat[] mCharFormatArray;
    
    protected int mAutoNumberWidth;
    protected int mAutoNumberStringWidth;
    protected int mAutoNumberPos;
    protected ExtCharFormat mAutoNumberCharFormat;
    protected String mAutoNumberString;
    
    //info about padding that we have to know to calc correct line height/baseline
    protected int mSpaceAbove;
    protected int mSpaceBelow;
    
    protected int mLeftIndent;
    protected int mRightIndent;
    
    protected int mLeftMargin;
    protected int mRightMargin;
    
    protected int mMaxAscender, mMaxDescender;
    protected int mTrailingSpaceStartPos;
    
    protected RenderParams mRenderParams;
    
    /** the actual range of chars that we are displaying */
    protected DisplayableRange mDisplayableBounds;
    /** the bounds and format for the current paragraph */
    protected ParaBounds mParaBounds;
    protected ParaFormat mParaFormat;
    /** the bounds for the char runs in progress */
    protected DataRange mCharRunBounds;
    
    protected DataRange mCurrentSelection;
    protected DataRange mPredictiveRange;
    
    //this is used locally by the parsing code
    protected WordBounds mLocalWordBounds;
    
    /**
     * Creates a new RenderEngine.
     * @param canvasManager Canvas to draw to.
     */
    public RenderEngine(CanvasManager canvasManager) {
        mPredictiveRange = new DataRange();
        mCurrentSelection = new DataRange();
        mLocalWordBounds = new WordBounds();
        mParaFormat = new ParaFormat();
        mParaBounds = new ParaBounds();
        mDisplayableBounds = new DisplayableRange();
        mCharRunBounds = new DataRange();
    
        mLeftMargin = DEFAULT_MARGIN;
        mRightMargin = DEFAULT_MARGIN;
        
        invalidateLineCache();
        
        mCanvasManager = canvasManager;
        
        mCharFormatArray = new ExtCharFormat[10];
        mTextRuns = new TextRun[10];
        
        for (int i = 0; i < mCharFormatArray.length; i++) {
            mCharFormatArray[i] = new ExtCharFormat();
        }
        for (int i = 0; i < mTextRuns.length; i++) {
            mTextRuns[i] = new TextRun();
        }

        mAutoNumberCharFormat = new ExtCharFormat();
    }

    protected Object[] mFontMap;
    
    /**
     * Invalidates the font map and creates a new one, using the supplied text 
     * render data provider.
     */
    public void buildFontMap(TextRendererDataProvider model) {
        int numFonts = model.getNumFonts();
        FontInfo font = new FontInfo();

        mFontCache.clear();
        
        mFontMap = new Object[numFonts];
        for (int i = 0; i < numFonts; i++) {
            model.getFont(i, font);
            
            int hint = Canvas.FONT_HINT_SERIF;
            switch (font.hint) {
                case FontInfo.SANS_SERIF:
                    hint = Canvas.FONT_HINT_SANS_SERIF;
                    break;
                case FontInfo.MONOSPACE:
                    hint = Canvas.FONT_HINT_MONOSPACED;
                    break;
            }
            
            mFontMap[i] = mCanvasManager.getFontFamily(font.name, hint, Canvas.CHARSET_LATIN);
        }
    }
        
    /** Invalidates line info caches. */
    public void invalidateLineCache() {
        mRenderText.startOffset = -1;
    }
    
    /**
     * Sets the zoom level for the canvas manager.
     * 
     * @see com.quanetro.dxtg.common.drawing.text.CanvasManager#setZoom(int)
     * @param zoomLevel Percent zoom level to set.
     */
    public void setZoom(int zoomLevel) {
        mCanvasManager.setZoom(zoomLevel);
        invalidateLineCache();
    }
    
    public int getTapChar(TextRendererDataProvider dp, int charOffset, int viewMode) {
        char[] ch = new char[1];
        dp.getText(charOffset, 1, ch, 0, viewMode);
        switch (ch[0]) {
            case '\u0001': return GRAPHIC_CHAR;
            case '\u0002': return FOOTNOTE_REF_CHAR; 
            case '\u0003': return ENDNOTE_REF_CHAR;
            case '\u0004': return COMMENT_REF_CHAR;
            case '\u0005': return TEXTBOX_REF_CHAR;
            case '\u0006': return UNSUPPORTED_FEATURE_CHAR;
        }
        return NO_TAP_CHAR;
    }
    
    /**
     * Draw the provided line and specify information back about the line.
     * 
     * @see #getCharAtPos(RenderParams, boolean, int)
     * @see #getCharPos(RenderParams, int)
     * @see #getInsertionPointSelection(RenderParams, DataRange)
     * 
     * @param renderParams All of the various parameters for rendering the current line
     * @param drawRect The rectangle in which to draw the line. If null, no 
     * drawing is done.
     * @param lineInfo An object to which information about the line is set upon
     * draw. If null, information is not set.
     */
    public void renderLine(
            RenderParams renderParams, XYRect drawRect, LineInfo lineInfo) {
        
        mRenderParams = renderParams;

        //parse the line if it hasn't been done before
        if (mRenderParams.startOffset != mRenderText.startOffset) {
            preRenderLine();
        }

        if (drawRect != null) {
            if (!mAppliedJustification) {
                applyJustification();
            }
            drawLine(drawRect);
        }
        
        if (lineInfo != null) {
            lineInfo.startOffset = mRenderText.startOffset;
            lineInfo.endOffset = mRenderText.endOffset;
            lineInfo.height = getLineHeight();
            lineInfo.width = getLineWidth();
        }
    }
    
    /**
     * Gets the pixel position for the character at the given position.
     * 
     * @param renderParams All of the various parameters for rendering the current line
     * @param charOffset The character position for which to return a pixel position 
     * @return The pixel position for the character at charOffset in the current line.
     * 0 if the specified character is not included on the line.
     */
    public int getCharPos(RenderParams renderParams, int charOffset) {
        int pixelPos = 0;
        
        mRenderParams = renderParams;
        
        if (mRenderParams.startOffset != mRenderText.startOffset) {
            preRenderLine();
        }
        if (!mAppliedJustification) {
            applyJustification();
        }
        
        if (charOffset >= mRenderText.startOffset && charOffset <= mRenderText.endOffset) {
            //convert the offset to a position in the render text
            int currPos = 0;
            for (int i = 0; i < mNumTextRuns; i++) {
                if (charOffset >= mTextRuns[i].startOffset
                    && charOffset < mTextRuns[i].endOffset) {
                    
                    currPos += charOffset - mTextRuns[i].startOffset;
                    break;
                }
                else if (charOffset <= mTextRuns[i].startOffset) {
                    break;
                }
                currPos += mTextRuns[i].endOffset - mTextRuns[i].startOffset;
            }
            final int charPos = currPos;
            pixelPos = mRenderText.charInfoArray[charPos].pixelPos;
        }
        
        return pixelPos;
    }
    
    /**
     * Gets the character position for the given pixel position.
     * 
     * @param renderParams All of the various parameters for rendering the current line
     * @param allowExclusiveEnd If true and the position is after the last character,
     * the character offset beyond the last draw-able character is returned.
     * @param pixelPos The pixel position for which to return a character offset
     * @return The character offset at the pixel position, never less than the start
     * of the line. Returns endOffset - 1 if the position is after the last character
     * and allowExclusiveEnd is false.
     */
    public int getCharAtPos(RenderParams renderParams, boolean allowExclusiveEnd, int pixelPos) {
        int charOffset;
        
        mRenderParams = renderParams;
        
        if (mRenderParams.startOffset != mRenderText.startOffset) {
            preRenderLine();
        }
        if (!mAppliedJustification) {
            applyJustification();
        }
        
        int i;
        for (i = 0; i < mRenderText.numChars; i++) {
            int currPixel = mRenderText.charInfoArray[i].pixelPos;
            int nextPixel = mRenderText.charInfoArray[i + 1].pixelPos;
            if (pixelPos <= (mRenderText.charInfoArray[i].pixelPos + 
                        mRenderText.charInfoArray[i + 1].pixelPos) >> 1) {
                //we're on the left half of the char
                break;
            }
            else if (pixelPos >= currPixel &&
                pixelPos < nextPixel &&
            	(mRenderText.chars[i] < ' ' || mRenderText.charInfoArray[i].displayIcon != CharInfo.NO_ICON)) {
                //we're on a control char or icon, so the whole char is a hit
                break;
            }
        }
        if (i != mRenderText.numChars) {
            int currPos = 0;
            charOffset = -1;
            for (int j = 0; j < mNumTextRuns; j++) {
                int amtInRun = mTextRuns[j].endOffset - mTextRuns[j].startOffset;
                if (currPos + amtInRun > i) {
                    charOffset = i - currPos + mTextRuns[j].startOffset;
                    break;
                }
                currPos += amtInRun;
            }
        }
        else if (allowExclusiveEnd) {
        	charOffset = mRenderText.endOffset;
        }
        else {
        	charOffset = mRenderText.endOffset - 1;
        }

        return Math.max(charOffset, mRenderText.startOffset);
    }
    
    /**
     * Determines the selection bounds for an insertion point.
     *  
     * @param renderParams All of the various parameters for rendering the current line
     * @param selection On entry this is the initial insertion point bounds and on exit
     * this is the range that is shown for the insertion point.
     */
    public void getInsertionPointSelection(RenderParams renderParams, DataRange selection) {
        mRenderParams = renderParams;
        
        //parse the line if it hasn't been done before
        if (mRenderParams.startOffset != mRenderText.startOffset) {
            preRenderLine();
        }
        getInsertionPointSelectionPrivate(selection);
    }
    
    protected void getInsertionPointSelectionPrivate(DataRange selection) {
    
        for (int i = 0; i < mNumTextRuns; i++) {
            if (mTextRuns[i].startOffset <= selection.startOffset &&
                    mTextRuns[i].endOffset > selection.endOffset) {
                selection.endOffset += 1;
                break;
            }
            else if (mTextRuns[i].startOffset > selection.startOffset) {
                //the insertion point isn't in a displayed run, so move it to the
                //start of the next run
                selection.startOffset = mTextRuns[i].startOffset;
                selection.endOffset = selection.startOffset + 1;
                break;
            }
        }
    }
    
    /** Parse and break the line and calculate its height. */
    protected void preRenderLine() {
    
        resetMemberVars();
        parseLine();
        
        //if we didn't get anything in the block, the line ends at the
        //end of the requested range
        if (mRenderText.numChars > 0) {
            breakLine();
        }
        else {
            mRenderText.endOffset = mRenderParams.endOffset;
        }
        
        calcLineHeightComponents();
    }
    
    /** Reset all the instance variables so they can be reinitialized for this line. */
    protected void resetMemberVars() {
        mRenderText.numChars = 0;
        mRenderText.startOffset = mRenderParams.startOffset;
        mRenderText.endOffset = mRenderParams.startOffset;
        
        mIsFirstLine = false;
        mApplyFirstLineFormat = false;
        mIsLastLine = false;

        mNumTextRuns = 0;
        mAppliedJustification = false;
        
        mCharRunBounds.startOffset = -1;
        mCharRunBounds.endOffset = -1;
        
        mAutoNumberPos = 0;
        mAutoNumberWidth = 0;
        mAutoNumberString = null;
        mAutoNumberStringWidth = 0;
        
        mSpaceBelow = 0;
        mSpaceAbove = 0;
        mRightMargin = DEFAULT_MARGIN;
        mLeftMargin = DEFAULT_MARGIN;
        mNumCharFormats = 0;
    }
    
    /** Parse character info into arrays for impending render. */
    protected void parseLine() {

        boolean isLineComplete = false;
        int numCharsParsed = 0;
        boolean isCapitalRun = false;
        
        //get initial set of text
        loadAdditionalText();
        if (mRenderText.numChars > 0) {
            storeParaFormat(mRenderText.chars[0]);
            
            int currPixelPos = getTextStartPosition();
            int stopPixelPos;
            if (mRenderParams.wrap) {
            	stopPixelPos = mRenderParams.lineWidth - mRightMargin - mRightIndent;
            } else {
            	stopPixelPos = Integer.MAX_VALUE;
            }
            
            while (!isLineComplete) {
                //if we've parsed everything in the cache, load some more
                if (numCharsParsed == mRenderText.numChars) {
                    loadAdditionalText();
                    if (numCharsParsed == mRenderText.numChars) {
                        //we're done with all the text
                        break;
                    }
                }
                
                if (mRenderText.endOffset >= mCharRunBounds.endOffset) {
                    storeCharFormat();
                    applyFontInfo(mCharFormatArray[mNumCharFormats - 1]);
                    
                    if ((mCharFormatArray[mNumCharFormats - 1].flags & 0xc0) != 0) {
                        //we have caps or small caps
                        isCapitalRun = true;
                    }
                    else {
                        isCapitalRun = false;
                    }
                }

                //if we've finished the current run, start a new one
                int numCharsBeforeTextRun = numCharsParsed;
                conditionallyStartNewTextRun(mRenderText.endOffset, 
                        mNumCharFormats - 1);
                
                //for each char in the current text run
                int reloadPos = Math.min(mRenderText.numChars, 
                    mCharRunBounds.endOffset - mTextRuns[mNumTextRuns - 1].startOffset + 
                    numCharsBeforeTextRun);
                for (; numCharsParsed < reloadPos; ++numCharsParsed) {
                    mRenderText.charInfoArray[numCharsParsed].pixelPos = currPixelPos;
                    mRenderText.charInfoArray[numCharsParsed].displayIcon = CharInfo.NO_ICON;
                    char ch;
                    
                    if (isCapitalRun) {
                        ch = Character.toUpperCase(mRenderText.chars[numCharsParsed]);
                    }
                    else {
                        ch = mRenderText.chars[numCharsParsed];
                    }
                            
                    if (ch > ' ') {
                        //we have a visible char
                        mRenderText.charInfoArray[numCharsParsed].typeFlags = 0x0;
                        currPixelPos += mCanvasManager.getAdvance(ch);
                        if ((currPixelPos > stopPixelPos)
                            // if a line is too long, force a partial word.
                            && (numCharsParsed != 0)) { // always show at least one char
                            isLineComplete = true;
                            currPixelPos -= mCanvasManager.getAdvance(ch);
                            break;
                        }
                    }
                    else if (ch == ' ') {
                        mRenderText.charInfoArray[numCharsParsed].typeFlags 
                            = CharInfo.WHITE_SPACE;
                        currPixelPos += mCanvasManager.getAdvance(ch);
                    }
                    else {
                        //a control char gets a text run of its own

                        //end the current text run
                        mTextRuns[mNumTextRuns - 1].endOffset = mTextRuns[mNumTextRuns - 1].startOffset + 
                            (numCharsParsed - numCharsBeforeTextRun);
                        mRenderText.endOffset += mTextRuns[mNumTextRuns - 1].length();
                        numCharsBeforeTextRun = numCharsParsed;
                        conditionallyStartNewTextRun(mRenderText.endOffset, -1);
                        
                        int specialCharWidth;
                        switch (ch) {
                            case '\u0001': {
                                //graphic
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                                final XYDimension dimensions = getScaledGraphicDimensions(
                                        mRenderText.endOffset);
                                if ((dimensions.width + currPixelPos > stopPixelPos)
                                    && (numCharsParsed != 0)) { // always show at least one char
                                    isLineComplete = true;
                                }
                                else {
                                    currPixelPos += dimensions.width;
                                }
                                break;
                            }
                            case '\u0002':
                            case '\u0003':
                            case '\u0004':
                            case '\u0005':
                            case '\u0006':
                                break;
                            case '\b':
                                //we're going to display a few periods and store their width
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                                specialCharWidth = mCanvasManager.getAdvance('.') * 3;
                                if ((currPixelPos + specialCharWidth > stopPixelPos)
                                    && (numCharsParsed != 0)) { // always show at least one char 
                                    isLineComplete = true;
                                }
                                else {
                                    currPixelPos += specialCharWidth;
                                }
                                break;
                            case '\t':
                                mRenderText.charInfoArray[numCharsParsed].typeFlags 
                                    = CharInfo.WHITE_SPACE;
                                specialCharWidth = getTabStop(currPixelPos);
                                if ((currPixelPos + specialCharWidth > stopPixelPos)
                                    && (numCharsParsed != 0)) { // always show at least one char 
                                    isLineComplete = true;
                                }
                                else {
                                    currPixelPos += specialCharWidth;
                                }
                                break;
                            case '\f':
                                //page break
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = CharInfo.DOC_BREAK;
                                if (numCharsParsed == 0) {
                                    //make the line consume the page break
                                    mRenderText.charInfoArray[numCharsParsed].pixelPos = 0;
                                    currPixelPos = mRenderParams.lineWidth;
                                    ++numCharsParsed; //the current char is done
                                }
                                isLineComplete = true;
                                break;
                            case '\u000e':
                                //column break; columns aren't supported
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = 0x0;
                                break;
                            case '\u0013':
                                //store the pixel width of the field (date/time/hdr/slide number)
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = 0;
                                specialCharWidth = getMetaCharWidth(mTextRuns[mNumTextRuns - 1].startOffset);
                                if ((currPixelPos + specialCharWidth > stopPixelPos)
                                    && (numCharsParsed != 0)) { // always show at least one char 
                                    isLineComplete = true;
                                }
                                else {
                                    currPixelPos += specialCharWidth;
                                }
                                break;
                            default:
                                //any other char ends the line; all but a line break
                                //also end the paragraph
                                if (ch != '\u000b') {
                                    mIsLastLine = true;
                                }
                                mRenderText.charInfoArray[numCharsParsed].typeFlags = 
                                    CharInfo.LINE_ENDER | CharInfo.WHITE_SPACE;
                                currPixelPos += 2; //some minor space so the user can see the char
                                ++numCharsParsed; //the current char is done
                                isLineComplete = true;
                                break;
                        }
                        
                        if (isLineComplete) {
                            break;
                        }                    
                        
                        //the control char's run is complete, so start the next one
                        mTextRuns[mNumTextRuns - 1].endOffset++;
                        mRenderText.endOffset++;
                        numCharsBeforeTextRun++;
                        conditionallyStartNewTextRun(mRenderText.endOffset, -1);
                    }
                }
                
                //end the current text run                
                mTextRuns[mNumTextRuns - 1].endOffset = mTextRuns[mNumTextRuns - 1].startOffset + 
                    (numCharsParsed - numCharsBeforeTextRun);
                //increment the offset so we know where we need to be for the next text run
                mRenderText.endOffset += mTextRuns[mNumTextRuns - 1].length();
            }
            
            //put the last pixel position value in the char array so when we subtract off
            //adjacent values for a char, we can get it's length
            mRenderText.charInfoArray[numCharsParsed].pixelPos = currPixelPos;
            mRenderText.numChars = numCharsParsed;
        }
    }

    /** Loads additional text. */
    protected void loadAdditionalText() {
        boolean isDisplayable = false;
        int numRequestedChars;
        while (!isDisplayable && mRenderText.endOffset < mRenderParams.endOffset) {
            isDisplayable = mRenderParams.dataProvider.getDisplayableRange(
                    mRenderText.endOffset, mDisplayableBounds, mRenderParams.source);
            if (!isDisplayable) {
                //the range was rejected, so skip over it
                mRenderText.endOffset = mDisplayableBounds.endOffset;
            }
        }   
        numRequestedChars = mDisplayableBounds.endOffset - mRenderText.endOffset;
        if (mRenderText.numChars + numRequestedChars > RenderText.MAX_NUM_CHARS) {
            numRequestedChars = RenderText.MAX_NUM_CHARS - mRenderText.numChars;
        }
        if (numRequestedChars > 0) {
            if (mRenderText.numChars + numRequestedChars >= mRenderText.chars.length) {
                //we don't have any space left
                final char[] newCharArray = new char[mRenderText.chars.length + 
                    numRequestedChars + 1];
                final CharInfo[] newCharInfoArray = new CharInfo[mRenderText.chars.length + 
                    numRequestedChars + 1];
                
                //copy the old data in and make space for all the new elements
                System.arraycopy(mRenderText.chars, 0, newCharArray, 0, mRenderText.numChars);
                System.arraycopy(mRenderText.charInfoArray, 0, newCharInfoArray, 0, 
                    mRenderText.numChars);
                for (int i = mRenderText.numChars; i < newCharInfoArray.length; i++) {
                    newCharInfoArray[i] = new CharInfo();
                }
                mRenderText.chars = newCharArray;
                mRenderText.charInfoArray = newCharInfoArray;
            }
            mRenderText.numChars += mRenderParams.dataProvider.getText(
                mRenderText.endOffset, numRequestedChars, mRenderText.chars, 
                mRenderText.numChars, mRenderParams.source);
        }
    }

    /** @param firstChar Char at the beginning of the range. */
    protected void storeParaFormat(char firstChar) {
    
        mRenderParams.dataProvider.getParaInfo(
            mRenderText.endOffset, mParaBounds, mParaFormat, mRenderParams.source);

        if (mRenderText.startOffset <= mParaBounds.startOffset) {
            mIsFirstLine = true;
        }
        
        //if this is the start of a paragraph and it's not a break char,
        //set apply first line flag to true
        if (mIsFirstLine && firstChar != '\f') {
            mApplyFirstLineFormat = true;
        }
        else if (mRenderText.startOffset == mParaBounds.startOffset + 1) {
            //the render text is starting after the start of the para
            //so we have to peek back one char
            final char[] peekChar = new char[2];
            mRenderParams.dataProvider.getText(mParaBounds.startOffset, 1, peekChar, 0,
               mRenderParams.source);
            if (peekChar[0] == '\f') {
                //the paragraph started with a page break, so this is its first text line
                mApplyFirstLineFormat = true;
            }
        }
       
        if (hasAutoNumberOrBullet()) {
            storeAutoNumberInfo(mRenderText.endOffset);
        }
        mLeftIndent = getFirstLineIndent();
        
        if (hasAutoNumberOrBullet()) {
            //the autonumber starts at the first line indent
        	mAutoNumberPos = mLeftIndent; 
        	mAutoNumberWidth = Math.max(mAutoNumberWidth, Math.abs(mParaFormat.firstLineIndent) / mCanvasManager.getScreenTwipsPerPixel());
        }
        if (!mApplyFirstLineFormat) {
            mLeftIndent = getLeftIndent();
        }
        mRightIndent = getRightIndent();
    }
    
    /**
     * Store information about the autonumber/bullet that will start this paragraph.
     * @param charOffset The offset of paragraph.
     */
    protected void storeAutoNumberInfo(int charOffset) {
        int sampleStringWidth = 0;
       
        mRenderParams.dataProvider.getAutoNumberCharacterFormat(charOffset, 
            mAutoNumberCharFormat, mRenderParams.source);
        
        mAutoNumberCharFormat.horizontalScale = 1.0f;
       
        mAutoNumberCharFormat.flags &= ~0x3070;
        mAutoNumberCharFormat.doublePointSize = mAutoNumberCharFormat.doublePointSize * 
        	mCanvasManager.getScaleFactor() / 1000;
        applyFontInfo(mAutoNumberCharFormat);
       
        mAutoNumberWidth = 0;

        //bullet font and font size are use for the renderer
        ExtCharFormat format = new ExtCharFormat();
        format.copy(mAutoNumberCharFormat);
        
        // by default the point size is relative to what's used in the autonumber
        if ((mParaFormat.flags & ParaFormat.HAS_BULLET_SIZE) != 0) {
        	if (mParaFormat.bulletSize > 0) { // > 0 means percent, < 0 means points
        		format.doublePointSize = mAutoNumberCharFormat.doublePointSize * mParaFormat.bulletSize / 100; 
        	} else { // point size
        		format.doublePointSize = -mParaFormat.bulletSize;
        	}
        }
        if ((mParaFormat.flags & ParaFormat.HAS_BULLET_FONT) != 0) {
        	format.fontIndex = mParaFormat.bulletFontIndex;
        }
        applyFontInfo(format);
       
        // Is there a bullet?
        if (((mParaFormat.flags & ParaFormat.HAS_BULLET) != 0) &&
            ((mParaFormat.flags & ParaFormat.HAS_AUTO_NUMBER) == 0)) {
            // A Bullet
            mAutoNumberString = "" + (char)mParaFormat.bulletChar;  
        }
        else {
            // An AutoNumber
            mAutoNumberString = mRenderParams.dataProvider.getAutoNumberString(
                mRenderParams.startOffset, mRenderParams.source);
        }
        mAutoNumberWidth = mCanvasManager.getAdvance(mAutoNumberString);
        mAutoNumberWidth += sampleStringWidth;
    }
    
    /**
     * Gets the default extra indent.
     * @return Currently always returns 0.
     */
    protected int getBulletLevelIndent() {
        return 0;
    }
    
    /**
     * Has autonumber or bullet.
     * @return true if current paragraph has autonumber or bullet.
     */
    protected boolean hasAutoNumberOrBullet() {
        return ((mParaFormat.flags & ParaFormat.HAS_BULLET) > 0) ||
        	((mParaFormat.flags & ParaFormat.HAS_AUTO_NUMBER) > 0);
    }

    /**
     * Gets the first line indent.
     * @return The first line indent.
     */
    protected int getFirstLineIndent() {
        //The first line indent is the offset from the left margin and any amount applied
        //from styles. Note that the autonumber baseline is always the first line indent
        int indent = Math.max(0, getBulletLevelIndent() + 
                mParaFormat.leftIndent + mParaFormat.firstLineIndent)
            / mCanvasManager.getScreenTwipsPerPixel();
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels()) {
        	indent = 0;
        } else {
            final int rightIndent = getRightIndent();
            if (indent + rightIndent + mCanvasManager.getMinNonIndentPixels() >
            	  mRenderParams.lineWidth) {
            	indent = mRenderParams.lineWidth - (
            			mCanvasManager.getMinNonIndentPixels() + rightIndent);
            }
        }
        return indent;
    }
    

    /**
     * @return the amount of indent for lines other that the first line.
     */
    protected int getLeftIndent() {
        int indent = Math.max(0, getBulletLevelIndent() + 
            mParaFormat.leftIndent) / mCanvasManager.getScreenTwipsPerPixel();
        if (hasAutoNumberOrBullet()
            && mAutoNumberPos + mAutoNumberWidth
            + AUTONUMBER_PADDING > indent) {
        	//the indent now has to be bumped up past the autonumber
            indent = mAutoNumberPos + mAutoNumberWidth + AUTONUMBER_PADDING;
        }
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels()) {
        	indent = 0;
        } else {
            final int rightIndent = getRightIndent();
            if (indent + rightIndent + mCanvasManager.getMinNonIndentPixels() >
            	  mRenderParams.lineWidth) {
            	indent = mRenderParams.lineWidth - (
            			mCanvasManager.getMinNonIndentPixels() + rightIndent);
            }
        }
        return indent;
    }
    /**
     * @return the amount of indent on the right.
     */
    protected int getRightIndent() {
        int indent = 0;
        
        if (mRenderParams.lineWidth < mCanvasManager.getMinNonIndentPixels()) {
        	indent = 0;
        } else {
        	indent = Math.min(indent, 
        			(mRenderParams.lineWidth - mCanvasManager.getMinNonIndentPixels()) >> 1);
        }
        return indent;
    }
    
    /**
     * Starts a new text run unless the last run is still empty, in which case
     * it is reused.
     * @param startOffset Offset at which the new run starts.
     * @param charFormatIndex Char format index for the new run, or -1 to inherit the
     * index from the prior run.
     */
    protected void conditionallyStartNewTextRun(int startOffset, int charFormatIndex) {
        TextRun lastTextRun;
        if (mNumTextRuns > 0) {
            lastTextRun = mTextRuns[mNumTextRuns - 1];
        }
        else {
            lastTextRun = null;
        }
        
        if (charFormatIndex == -1) {
            if (mNumTextRuns == 0) {
                charFormatIndex = 0;
            }
            else {
                charFormatIndex = lastTextRun.charFormatIndex;
            }
        }
        
        if (mNumTextRuns == 0 || lastTextRun.length() > 0) {
            if (mNumTextRuns == mTextRuns.length) {
                mTextRuns = (TextRun[])com.quanetro.dxtg.common.glue.Arrays.add(
                    mTextRuns, new TextRun(), true);
            }
            ++mNumTextRuns;
        }
        
        lastTextRun = mTextRuns[mNumTextRuns - 1];
        lastTextRun.startOffset = startOffset;
        lastTextRun.endOffset = startOffset;
        lastTextRun.charFormatIndex = charFormatIndex;
    }
    
    /**
     * There are two different tab algorithms (for the first and other lines).
     * @param pixelPos Current position
     * @return Width to next tab stop.
     */
    protected int getTabStop(int pixelPos) {
        int numPixels;
        
        final int twipsPerPixel = mCanvasManager.getScreenTwipsPerPixel();
        if (mApplyFirstLineFormat 
            && pixelPos < mLeftMargin + mParaFormat.leftIndent / twipsPerPixel) {
            //if we're in the indent area, then tab to the left indent
            numPixels = mLeftMargin + mParaFormat.leftIndent / twipsPerPixel - pixelPos;
        }
        else {
            //otherwise, we use the default tab stops
            final int tabPixels = mParaFormat.defaultTabsSize / twipsPerPixel;
            numPixels = tabPixels - pixelPos % tabPixels;
        }

        return numPixels;
    }
    
    /** Stores the character format from the data provider. */
    protected void storeCharFormat() {
        if (mNumCharFormats == mCharFormatArray.length) {
            mCharFormatArray = (ExtCharFormat[])com.quanetro.dxtg.common.glue.Arrays.add(
                mCharFormatArray, new ExtCharFormat(), true);
        }
        mRenderParams.dataProvider.getCharRunInfo(mRenderText.endOffset, mCharRunBounds,
            mCharFormatArray[mNumCharFormats++], mRenderParams.source);
           
        //scale the double point size
        mCharFormatArray[mNumCharFormats - 1].doublePointSize  = 
        	mCharFormatArray[mNumCharFormats - 1].doublePointSize * mCanvasManager.getScaleFactor() / 1000;
        if (mCharFormatArray[mNumCharFormats - 1].position < 0) {
            //it's sub script
            mCharFormatArray[mNumCharFormats - 1].flags |= CharFormat.SUBSCRIPT;
        }
        else if (mCharFormatArray[mNumCharFormats - 1].position > 0) {
            //it's super script
            mCharFormatArray[mNumCharFormats - 1].flags |= CharFormat.SUPERSCRIPT;
        }
    }
    
    /**
     * Sets the given font on the canvas manager, taking into account flags.
     * @param charFormat Character format to use for the font.
     */
    public void applyFontInfo(ExtCharFormat charFormat) {
        
        int fontEffects = 0;
        final Object family = mFontMap[charFormat.fontIndex];
        
        if ((charFormat.flags & CharFormat.BOLD) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_BOLD;
        }
        if ((charFormat.flags & CharFormat.ITALIC) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_ITALIC;
        }
        if ((charFormat.flags & CharFormat.EMBOSS) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_EMBOSS;
        }
        if ((charFormat.flags & CharFormat.ENGRAVE) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_ENGRAVE;
        }
        if ((charFormat.flags & CharFormat.SHADOW) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_DROP_SHADOW;
        }
        if ((charFormat.flags & CharFormat.OUTLINE) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_OUTLINE;
        }

        //halve the double point size

        int fontHeight = charFormat.doublePointSize >> 1;
        
        //superscript and subscript use a smaller font
        if ((charFormat.flags & 0xc00) != 0) {
            fontHeight = (fontHeight << 1) / 3;
        }

        if (fontHeight < mCanvasManager.getMinFontHeight()) {//MIN NORMAL FONT HEIGHT 
            fontHeight = mCanvasManager.getMinFontHeight();//MIN NORMAL FONT HEIGHT 
        }

        if (fontHeight > mCanvasManager.getMaxFontHeight()) {//MAX NORMAL FONT HEIGHT 
            fontHeight = mCanvasManager.getMaxFontHeight();//MAX NORMAL FONT HEIGHT 
        }
        
        Object font = mFontCache.findFont(charFormat.fontIndex, fontHeight, fontEffects,
                charFormat.horizontalScale);
        if (font == null) {
	        if (charFormat.horizontalScale == 1.0f) {
	        	font = mCanvasManager.getFont(family, fontHeight, fontEffects);
	        }
	        else {
		        font = mCanvasManager.getFont(family, fontHeight, fontEffects, charFormat.horizontalScale);
	        }
	        mFontCache.addFont(fontHeight, fontEffects, charFormat.horizontalScale, font, charFormat.fontIndex);
        }
        mCanvasManager.setFont(font);
        
        charFormat.descender = mCanvasManager.getDescent();
        //add the leading onto the ascent
        charFormat.ascender = mCanvasManager.getAscent() + mCanvasManager.getLeading();
    }
    

    public boolean applyBulletFontInfo(ExtCharFormat charFormat) {
        
        int fontEffects = 0;
        FontInfo fontInfo = new FontInfo();
        boolean defaultFont = false;
        mRenderParams.dataProvider.getFont(charFormat.fontIndex, fontInfo);
        
        int hint = Canvas.FONT_HINT_SERIF;
        switch (fontInfo.hint) {
            case FontInfo.SANS_SERIF:
            	hint = Canvas.FONT_HINT_SANS_SERIF;
                break;
            case FontInfo.MONOSPACE:
            	hint = Canvas.FONT_HINT_MONOSPACED;
                break;
        }
        Object family = mCanvasManager.getFontFamily(fontInfo.name, hint, Canvas.CHARSET_LATIN, true);
        if (family == null) {
        	if (((mParaFormat.flags & ParaFormat.HAS_AUTO_NUMBER) == 0) &&
        		((mParaFormat.flags & ParaFormat.HAS_BULLET) > 0)) {
        		//a bullet in a missing font gets the default bullet font
        		family = mCanvasManager.getFontFamily("Arial", Canvas.FONT_HINT_SANS_SERIF, Canvas.CHARSET_LATIN);
        		defaultFont = true;
        	} else {
        		family = mCanvasManager.getFontFamily(fontInfo.name, hint, Canvas.CHARSET_LATIN);
        	}
        }
        
        if ((charFormat.flags & CharFormat.BOLD) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_BOLD;
        }
        if ((charFormat.flags & CharFormat.ITALIC) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_ITALIC;
        }
        if ((charFormat.flags & CharFormat.EMBOSS) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_EMBOSS;
        }
        if ((charFormat.flags & CharFormat.ENGRAVE) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_ENGRAVE;
        }
        if ((charFormat.flags & CharFormat.SHADOW) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_DROP_SHADOW;
        }
        if ((charFormat.flags & CharFormat.OUTLINE) != 0) {
            fontEffects |= Canvas.FONT_EFFECT_OUTLINE;
        }

        //halve the double point size

        int fontHeight = charFormat.doublePointSize >> 1;
        
        //superscript and subscript use a smaller font
        if ((charFormat.flags & 0xc00) != 0) {
            fontHeight = (fontHeight << 1) / 3;
        }

        if (fontHeight < mCanvasManager.getMinFontHeight()) {//MIN NORMAL FONT HEIGHT 
            fontHeight = mCanvasManager.getMinFontHeight();//MIN NORMAL FONT HEIGHT 
        }

        if (fontHeight > mCanvasManager.getMaxFontHeight()) {//MAX NORMAL FONT HEIGHT 
            fontHeight = mCanvasManager.getMaxFontHeight();//MAX NORMAL FONT HEIGHT 
        }
        
        Object font = mCanvasManager.getFont(family, fontHeight, fontEffects, charFormat.horizontalScale);
        mCanvasManager.setFont(font);
        
        charFormat.descender = mCanvasManager.getDescent();
        //add the leading onto the ascent
        charFormat.ascender = mCanvasManager.getAscent() + mCanvasManager.getLeading();
        
        return defaultFont;
    }

    /**
     * Get the dimensions for a graphic.
     * @param charOffset Offset of the graphic character.
     * @return Dimensions of the graphic.
     */
    protected XYDimension getScaledGraphicDimensions(int charOffset) {
        //subclasses that draw graphics must implement this
        return null;
    }

    /**
     * Get the display text for a field character (slide numbers, 
     * date and time fields, header and footer).
     * @param charOffset Offset of the meta character.
     * @return Text to display for the character.
     */
    protected String getMetaCharString(int charOffset) {
        final int type = mRenderParams.dataProvider.getMetaCharType(charOffset, 
        		mRenderParams.shape, mRenderParams.source);
        String fieldCharString = "";
        
        switch (type) {
            case TextRendererDataProvider.META_CHAR_SLIDE_NUMBER:
                fieldCharString = Integer.toString(mRenderParams.currSlideNumber + 1);
                break;
            case TextRendererDataProvider.META_CHAR_GENERIC_DATE:
                //current time in the user-set format from the data provider
                fieldCharString = mCanvasManager.getCurrentTime(
                        mRenderParams.dataProvider.getUserDateFormatId());
                break;
            case TextRendererDataProvider.META_CHAR_DATE: {
                //current time in an explicit format
                final int formatId = 
                    mRenderParams.dataProvider.getMetaCharFormatIndex(
                        charOffset, mRenderParams.source);
                fieldCharString = mCanvasManager.getCurrentTime(formatId);
                break;
            }
            case TextRendererDataProvider.META_CHAR_HEADER:
                fieldCharString = mRenderParams.dataProvider.getHeaderString();
                break;
            case TextRendererDataProvider.META_CHAR_FOOTER:
                fieldCharString = mRenderParams.dataProvider.getFooterString();
                break;
            case TextRendererDataProvider.META_CHAR_USER_DATE:
                fieldCharString = mRenderParams.dataProvider.getUserDateString();
                break;
        }
        
        return fieldCharString;
    }
    /**
     * Get the width of a field character.
     * @param charOffset Offset of the meta character.
     * @return Width in pixels.
     */
    protected int getMetaCharWidth(int charOffset) {
        int charWidth = 0;
        final String displayString = getMetaCharString(charOffset);
        for (int i = 0; i < displayString.length(); ++i) {
            charWidth += mCanvasManager.getAdvance(displayString.charAt(i));
        }
        return charWidth;
    }
    /**
     * Generate the label text for a reference character.
     * @param charOffset Offset of range containing the reference character.
     * @param charType Type of reference character.
     * @return Label string.
     */
    protected String getReferenceString(int charOffset, char charType) {
        return null;
    }
    
    /** Analyze parsing information and adjust line breaks appropriately. */
    protected void breakLine() {
        //break the line at word boundaries if we didn't fit all the chars on the line
        int numCharsInLine = mRenderText.numChars;
        final int typeFlags = mRenderText.charInfoArray[numCharsInLine - 1].typeFlags;
        
        if (mRenderText.endOffset != mRenderParams.endOffset && (typeFlags & 
                (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) == 0) {
            getWordBounds(numCharsInLine, numCharsInLine + 1, mLocalWordBounds);
            if (mLocalWordBounds.endPos > numCharsInLine && mLocalWordBounds.startPos > 0) {
                //we are in the middle of a word, so break before it
                numCharsInLine = mLocalWordBounds.startPos;    
                
                if (numCharsInLine > 1 && mRenderText.chars[numCharsInLine - 1] == '\t') {
                    //don't hang on to a tab at the word boundary
                    --numCharsInLine;
                }
            }
        
        }
        else if (numCharsInLine > 1 && 
            mRenderText.chars[numCharsInLine - 1] == '\t' && 
            (mRenderText.charInfoArray[numCharsInLine].typeFlags & 
                (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK)) == 0 ) {
                //the char at the end of this line is a tab but the char that starts
                //the next line isn't white space
                --numCharsInLine;
        }
       
        //add ellipsis
        //If we shouldn't wrap, and the current line width exceeds that of our view
        //window, then begin to pop off characters until the width of the line is
        //less than the view window, and then display an ellipsis.
        if (mRenderParams.truncateWithEllipsis) {
            if (mRenderParams.wrap) {
                //just replace the last char
                CharInfo info = mRenderText.charInfoArray[numCharsInLine - 1];
                info.typeFlags = 0x0;
                info.displayIcon = CharInfo.NO_ICON;
                mRenderText.chars[numCharsInLine - 1] = '\u2026';
            }
            else if (
                mRenderText.charInfoArray[numCharsInLine - 1].pixelPos >= mRenderParams.lineWidth) {
                int i;
                //we have to remove multiple chars since the wrapping was off for this line
                for (i = numCharsInLine - 1; 
                    i > 0 && mRenderText.charInfoArray[i].pixelPos >= mRenderParams.lineWidth; --i) {
                    
                    --numCharsInLine;
                    mRenderText.chars[i] = ' ';
                }
                
                //now we have the last char that we can display; place the ellipsis there
                CharInfo info = mRenderText.charInfoArray[i];
                info.typeFlags = 0x0;
                info.displayIcon = CharInfo.NO_ICON;
                mRenderText.chars[i] = '\u2026';
            }
        }
        
        //drop the chars that are no longer part of the line from the runs
        trimTextRuns(numCharsInLine);
        
        final TextRun textRun = mTextRuns[mNumTextRuns - 1];
        mRenderText.endOffset = textRun.endOffset;
        mRenderText.numChars = numCharsInLine;
        
        if (textRun.length() == 0) {
            --mNumTextRuns;//back up if we don't have any chars left
        }
        
        //store the starting pos of our trailing white space so we don't stretch lines
        //to fit whitespace
        
        mTrailingSpaceStartPos = mRenderText.numChars;
        while(mTrailingSpaceStartPos > 0 && 
            (mRenderText.chars[mTrailingSpaceStartPos - 1] == ' ' ||
            (mRenderText.charInfoArray[mTrailingSpaceStartPos - 1].typeFlags & 
                CharInfo.LINE_ENDER) != 0) ) {
            
            --mTrailingSpaceStartPos;
        }
    }
    
    /**
     * Determines whether the line can be broken before its end.
     * @param renderParams All of the various parameters for rendering the current line
     * @return true if the line can be broken before the position to allow
     * fitting more characters on the line, false if the line is unbreakable.
     */
    public boolean isLineBreakable(RenderParams renderParams) {
        int numCharsInLine = 0;
        int firstBreakableOffset = -1;
        boolean result;
        
        mRenderParams = renderParams;
        
        //parse the line if it hasn't been done before
        if (mRenderParams.startOffset != mRenderText.startOffset) {
            preRenderLine();
        }
        
        //if the line is long enough, we can see if we can break after the
        //first word
        for (int i = 0; i < mNumTextRuns; i++) {
            numCharsInLine += mTextRuns[i].length();
        }
            
        if (numCharsInLine > 1) {
            getWordBounds(0, numCharsInLine + 1, mLocalWordBounds);
            if (mLocalWordBounds.isWhiteSpace) {
            	firstBreakableOffset = renderParams.startOffset;
            } else if (mLocalWordBounds.endPos < numCharsInLine) {
            	firstBreakableOffset = mLocalWordBounds.endPos;
            }
            result = firstBreakableOffset >= 0;
        }
        else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Analyze the text to determine the word boundaries.
     * @param charPos Character pos around which to analyze the word.
     * @param maxPos The max position to consider (exclusive)
     * @param wordBounds Returns the bounds of the word.
     */
    protected void getWordBounds(int charPos, int maxPos, WordBounds wordBounds) {
        wordBounds.startPos = charPos;
        wordBounds.endPos = charPos + 1;
        wordBounds.isWhiteSpace = (mRenderText.charInfoArray[charPos].typeFlags
                & CharInfo.WHITE_SPACE) != 0;
        
        if (isStandAloneChar(charPos)) {
        	return;
        }
        
        boolean isCurrCharWhiteSpace;
        while (wordBounds.endPos < maxPos && !isStandAloneChar(wordBounds.endPos)) {
            isCurrCharWhiteSpace = ((mRenderText.charInfoArray[wordBounds.endPos].typeFlags & 
                    CharInfo.WHITE_SPACE) != 0);
            if (isCurrCharWhiteSpace != wordBounds.isWhiteSpace) {
                //the char type changed, so the word ends here
                break;
            }
            wordBounds.endPos++;
        }
        
        //then loop down to find the start of the word that this char is bounded by
        while (wordBounds.startPos > 0 && !isStandAloneChar(wordBounds.startPos - 1)) {
            isCurrCharWhiteSpace = ((mRenderText.charInfoArray[wordBounds.startPos - 1].typeFlags &
                    CharInfo.WHITE_SPACE) != 0);
            if (isCurrCharWhiteSpace != wordBounds.isWhiteSpace) {
                //the char type changed, so the word starts here
                break;
            }
            wordBounds.startPos--;
        }
    }
    
    /**
     * Get the horizontal start pixel of the first display character.
     * @return The start pixel position of the text.
     */
    protected int getTextStartPosition() {
    	int startPos = mLeftMargin + mLeftIndent;
    	if (hasAutoNumberOrBullet()) {
    		startPos = Math.max(mLeftMargin + getLeftIndent(), startPos);
    	}
        return startPos;
    }
    
    /**
     * Is this character a stand-alone character (graphic or doc break)?
     * @param charPos The position of the character.
     * @return true if the specified character is a stand-alone character, 
     * otherwise false.
     */
    protected boolean isStandAloneChar(int charPos) {
        return mRenderText.chars[charPos] == '\u0001' ||
        		((mRenderText.charInfoArray[charPos].typeFlags & CharInfo.DOC_BREAK) != 0);
    }
    
    /**
     * Remove all the chars off the end of the runs if they are no longer
     * part of the line.
     * @param numChars Number of character to leave.
     */
    protected void trimTextRuns(int numChars) {
        int numCharsInRuns = 0;
        for (int i = 0; i < mNumTextRuns; ++i) {
            TextRun textRun = mTextRuns[i];
            numCharsInRuns += textRun.length();
            if (numCharsInRuns >= numChars) {
                //trim back this run and return
                textRun.endOffset -= numCharsInRuns - numChars;
                mNumTextRuns = i + 1;
                break;
            }
        }
    }

    /** Calc the height/ascender/descender/baseline for the line so we can draw it. */
    protected void calcLineHeightComponents() {
        
        ExtCharFormat charFormat = null;
        mMaxAscender = mMaxDescender = 0;

        int charPos = 0;
        
        if (mNumTextRuns == 0) {
            //use the base line thickness
            mMaxAscender = mCanvasManager.getLineThickness() - mMaxDescender;
        }
        else {
            //for all text runs that we have, plus a pseudo run for the autonumber
            
            for (int i = 0; i <= mNumTextRuns; i++) {
                
                boolean useTextCharFormat = false;
                
                int descender = 0;
                int ascender = 0;
                
                if (i == mNumTextRuns) {
                    if (mApplyFirstLineFormat && hasAutoNumberOrBullet()) {
                        charFormat = mAutoNumberCharFormat;
                        useTextCharFormat = true;
                    }
                }
                else if ((mRenderText.charInfoArray[charPos].typeFlags & CharInfo.DOC_BREAK) != 0) {
                    final int lineHeight = mCanvasManager.getBreakLineHeight();
                    //we center the line on the middle point
                    descender = lineHeight >> 1;
                    ascender = lineHeight - descender;
                }
                else if (mRenderText.chars[charPos] == '\u0001') {
                    final XYDimension dimensions = getScaledGraphicDimensions(mTextRuns[i].startOffset);
                    descender = 0;
                    ascender = dimensions.height;
                }
                else if (mRenderText.charInfoArray[charPos].displayIcon != CharInfo.NO_ICON) {
                    descender = 0;
                    ascender = 0;
                }
                else {
                    charFormat = mCharFormatArray[mTextRuns[i].charFormatIndex];
                    useTextCharFormat = true;
                }
                
                if (useTextCharFormat) {
                    //determine the ascending and descending line components of a character run
                    ascender = charFormat.ascender + charFormat.getAscenderExtension();
                    descender = charFormat.descender + charFormat.getDescenderExtension();
                         
                    if (charFormat.underline != CharFormat.UNDERLINE_NONE && charPos < mTrailingSpaceStartPos) {
                        //the underline may need more depth than the descender
                        updateMaxDescenderForUnderline(charFormat);
                    }
                }
            
                if (descender > mMaxDescender) {
                    mMaxDescender = descender;
                }
                
                if (ascender > mMaxAscender) {
                    mMaxAscender = ascender;
                }
                
                if (i < mNumTextRuns) {
	                charPos += mTextRuns[i].length();
                }
            }
        }
            
        //convert the space before/after values; non-negative values are percentages
        //of the line height, negative values are absolute
        int normalHeight = mMaxAscender + mMaxDescender;
        
        if (mParaFormat.spaceAfter >= 0) {
            mParaFormat.spaceAfter = 
                (mParaFormat.spaceAfter * normalHeight) / 100;
        }
        else {
            mParaFormat.spaceAfter = -mParaFormat.spaceAfter;
        }
        
        if (mParaFormat.spaceBefore >= 0) {
            mParaFormat.spaceBefore = 
                (mParaFormat.spaceBefore * normalHeight) / 100;
        }
        else {
            mParaFormat.spaceBefore = -mParaFormat.spaceBefore;
        }
        
        if (mParaFormat.lineSpacing >= 0) {
            mMaxAscender = (mParaFormat.lineSpacing * mMaxAscender) / 100;
            mMaxDescender = (mParaFormat.lineSpacing * mMaxDescender) / 100;
        }
        else {
            mMaxAscender = -mParaFormat.lineSpacing;
            mMaxDescender = 0;
        }

        if (mApplyFirstLineFormat) {
            //add on the space required for the first line
            mSpaceAbove = mParaFormat.spaceBefore;
        }
        if (mIsLastLine) {
            //we finished the paragraph, so add the space after
            mSpaceBelow = mParaFormat.spaceAfter;
        }
        
        if (mRenderParams.shapeRange.startOffset == mRenderText.startOffset) {
            //this is the first line of the shape, so we don't have any space above
            mSpaceAbove = 0;
        }
        if (mRenderParams.shapeRange.endOffset == mRenderText.endOffset) {
            //this is the last line of the shape, so zero the space below as well
            mSpaceBelow = 0;
        }
    }
    
    /**
     * Makes sure the max descender leaves room for the underline.
     * @param charFormat Char format.
     */
    protected void updateMaxDescenderForUnderline(ExtCharFormat charFormat) {
        int maxRequiredDescender = 0;
        int superSubExtension = charFormat.getDescenderExtension() -
            charFormat.getAscenderExtension();
        switch (charFormat.underline) {
            case CharFormat.UNDERLINE_SINGLE:
            case CharFormat.UNDERLINE_BY_WORD:
            case CharFormat.UNDERLINE_DOT:
            case CharFormat.UNDERLINE_DASH:
            case CharFormat.UNDERLINE_DOT_DASH:
            case CharFormat.UNDERLINE_DOT_DOT_DASH:
            case CharFormat.UNDERLINE_LONG_DASH:
                maxRequiredDescender = superSubExtension + 
                    (mCanvasManager.getLineThickness() << 1);
                break;
            case CharFormat.UNDERLINE_DOUBLE:
            case CharFormat.UNDERLINE_THICK:
            case CharFormat.UNDERLINE_THICK_DOT:
            case CharFormat.UNDERLINE_THICK_DASH:
            case CharFormat.UNDERLINE_THICK_DOT_DASH:
            case CharFormat.UNDERLINE_THICK_DOT_DOT_DASH:
            case CharFormat.UNDERLINE_THICK_LONG_DASH:
                maxRequiredDescender = superSubExtension + 
                    (mCanvasManager.getLineThickness() * 3);
                break;
            case CharFormat.UNDERLINE_WAVY:
                maxRequiredDescender = superSubExtension + 
                    (mCanvasManager.getLineThickness() << 2);
                break;
            case CharFormat.UNDERLINE_THICK_WAVY:
                maxRequiredDescender = superSubExtension + 
                    (mCanvasManager.getLineThickness() * 5);
                break;
            case CharFormat.UNDERLINE_DOUBLE_WAVY:
                maxRequiredDescender = superSubExtension + 
                    (mCanvasManager.getLineThickness() * 6);
                break;
        }
        
        if (maxRequiredDescender > mMaxDescender) {
            mMaxDescender = maxRequiredDescender;
        }
    }
    
    /**
     * Calculates the number of pixels of space above the current line.
     * @param textHeight Height in pixels used by the text. 
     * @return Amount of space above the line in pixels.
     */
    protected int getSpaceAboveLine(int textHeight) {
        int spaceAbove = 0;
        if ((mParaFormat.flags & ParaFormat.LINE_SPACING_TYPE_MASK) != 0) {
            int textHeightMultiplier = 240 / mCanvasManager.getLineScrollAmount();
            if (textHeightMultiplier == 0) {
                textHeightMultiplier = 1;
            }
            spaceAbove = (mParaFormat.lineSpacing - textHeight * textHeightMultiplier) /
                mCanvasManager.getScreenTwipsPerPixel();
            if (spaceAbove < 0) {
                spaceAbove = 0;
            }
        }
        if (mApplyFirstLineFormat) {
            //if it's the first line, apply the spacing before the paragraph
            spaceAbove += mParaFormat.spaceBefore / mCanvasManager.getScreenTwipsPerPixel();
        }
        return spaceAbove;
    }
    
    /**
     * Calculates the number of pixels of space below the current line.
     * @param textHeight Height in pixels used by the text.
     * @return Amount of space below the line in pixels.
     */
    protected int getSpaceBelowLine(int textHeight) {
        int spaceBelow = 0;
        if ((mParaFormat.flags & ParaFormat.LINE_SPACING_TYPE_MASK) == 0 
            && mParaFormat.lineSpacing > 240) {
            //calculate the space below from the line spacing (240 means single)
            spaceBelow = ((mParaFormat.lineSpacing - 240) * textHeight /240) >> 1;
        }
        if (mIsLastLine) {
            //if it's the last line, spacing after paragraph value will be added in
            spaceBelow += mParaFormat.spaceAfter / mCanvasManager.getScreenTwipsPerPixel();
        }
        return spaceBelow;
    }
    /**
     * Gets the height of the line.
     * @return Height in pixels of the line.
     */
    protected int getLineHeight() {
        return mSpaceAbove + mMaxAscender + mMaxDescender + mSpaceBelow;
    }
    /**
     * Gets the line width in pixels, up to the trailing white space.
     * @return Line width in pixels.
     */
    protected int getLineWidth() {
        int numCharsInLine = 0;
        int applicableLineWidth = 0;
        for (int i = 0; i < mNumTextRuns; i++) {
            numCharsInLine += mTextRuns[i].length();
        }
        
        if (numCharsInLine > 0) {
            applicableLineWidth = mRenderText.charInfoArray[mTrailingSpaceStartPos].pixelPos;
        }

        return applicableLineWidth;
    }

    /**
     * Applies the paragraph justification to the pixel positions of the chars.
     */
    protected void applyJustification() {
        final int justification = mParaFormat.flags & ParaFormat.ALIGN_MASK;
        int numCharsInLine = 0;
        int numPixelsToShift = 0;
        int applicableLineWidth;
        int lineWidth = mRenderParams.lineWidth;
        
        if (justification != ParaFormat.ALIGN_LEFT) {

        	int i;
            if (mNumTextRuns > 0 && (mRenderText.charInfoArray[0].typeFlags &
                    CharInfo.DOC_BREAK) == 0) {
                //we have some chars that are not just a doc break
            
                for (i = 0; i < mNumTextRuns; i++) {
                    numCharsInLine += mTextRuns[i].length();
                }
                
                if (numCharsInLine > 0) {
                	//determine applicable line width
                	lineWidth -= (mRightMargin + mRightIndent);

                    applicableLineWidth = mRenderText.charInfoArray[mTrailingSpaceStartPos].pixelPos;
                    
                    if (justification == ParaFormat.ALIGN_CENTER) {
                        //centered
                        numPixelsToShift = (lineWidth - applicableLineWidth) >> 1;
                    }
                    else if (justification == ParaFormat.ALIGN_RIGHT) {
                        //right-justified
                        numPixelsToShift = lineWidth - applicableLineWidth;
                    }
                    else {
                        applySpacedOutJustification(
                                lineWidth - applicableLineWidth, numCharsInLine);
                    }
                    
                    if (numPixelsToShift != 0) {
                        
                        //we also have to adjust the auto number position
                        mAutoNumberPos += numPixelsToShift;
                        
                        for (i = 0; i <= numCharsInLine; i++) {
                            mRenderText.charInfoArray[i].pixelPos += numPixelsToShift;
                        }
                    }
                }
            }
        }
        mAppliedJustification = true;
    }
    
    /**
     * Distributes the remaining space on the line over the movable points of the line.
     * @param numPixelsToFill Number of pixels remaining on the line.
     * @param numCharsInLine Number of characters in the line, including trailing spaces.
     */
    protected void applySpacedOutJustification(int numPixelsToFill, int numCharsInLine) {
        final int justification = mParaFormat.flags & ParaFormat.ALIGN_MASK;
	    int numMovablePoints = 0;
        boolean inWhiteSpace = false;
        boolean hitNonWhiteSpace = false;
        int numPointsToJump = 0;
        int numPixelsToShift = 0;
    
        if (numPixelsToFill > 0 && 
        		(justification == ParaFormat.ALIGN_DISTRIBUTED || !mIsLastLine)) {
            
            final int[] movableCharArray = new int[numCharsInLine + 1];
            int i;
            for (i = 0; i < numCharsInLine; i++) {

                //only the text after the last tab is spread out
                if (mRenderText.chars[i] == '\t') {
                    numMovablePoints = 0;
                    hitNonWhiteSpace = false;
                }
            
                if (justification == ParaFormat.ALIGN_DISTRIBUTED) {
                    //distributed: every char after the first non-white space char moves
                    if (hitNonWhiteSpace && i < mTrailingSpaceStartPos) {
                        movableCharArray[numMovablePoints++] = i;
                    }
                    else if ((mRenderText.charInfoArray[i].typeFlags & CharInfo.WHITE_SPACE) == 0) {
                        hitNonWhiteSpace = true;
                    }
                }
                else {
                    if ((mRenderText.charInfoArray[i].typeFlags & CharInfo.WHITE_SPACE) != 0) {
                        inWhiteSpace = true;
                    }
                    else if (inWhiteSpace && hitNonWhiteSpace) {
                        //a word following white space moves
                        movableCharArray[numMovablePoints++] = i;
                        inWhiteSpace = false;
                    }
                    else {
                        hitNonWhiteSpace = true;
                        inWhiteSpace = false;
                    }
                }
            }
            if (numMovablePoints > 0) {
                //spread them out like peanut butter
                movableCharArray[numMovablePoints] = numCharsInLine + 1;
                int basePixelsToFill = numPixelsToFill / numMovablePoints;
                int remainderPixelsToFill = numPixelsToFill % numMovablePoints;
                if (remainderPixelsToFill > 0) {
                    numPointsToJump = numMovablePoints / remainderPixelsToFill;
                }
                
                for (i = 0; i < numMovablePoints; i++) {
                    numPixelsToShift += basePixelsToFill;
                    if (remainderPixelsToFill > 0 && i % numPointsToJump == 0) {
                        //evenly distribute the remaining pixels over the entire run
                        numPixelsToShift += 1;
                        --remainderPixelsToFill;
                    }

                    for (int j = movableCharArray[i]; j < movableCharArray[i + 1]; j++) {
                        mRenderText.charInfoArray[j].pixelPos += numPixelsToShift;
                    }
                    //the moved chars need a run of their own
                    splitTextRun(movableCharArray[i]);
                }
            }
        }
    }
    
    /**
     * Splits a render run at the given char position.
     * @param charPos Character position at which to split the run.
     */
    protected void splitTextRun(int charPos) {
        int numCharsInRuns = 0;
        for (int i = 0; i < mNumTextRuns; ++i) {
            if (charPos > numCharsInRuns 
                    && charPos < mTextRuns[i].length() + numCharsInRuns) {
                if (mNumTextRuns == mTextRuns.length) {
                    mTextRuns = (TextRun[])com.quanetro.dxtg.common.glue.Arrays.add(
                            mTextRuns, new TextRun(), true);
                }
                //move all the runs down a slot
                for (int j = mNumTextRuns - 1; j >= i; j--) {
                    mTextRuns[j + 1].startOffset = mTextRuns[j].startOffset;
                    mTextRuns[j + 1].endOffset = mTextRuns[j].endOffset;
                    mTextRuns[j + 1].charFormatIndex = 
                        mTextRuns[j].charFormatIndex;
                }
                ++mNumTextRuns;
                
                //the current run gets shorter, the next run has the remaining chars
                mTextRuns[i].endOffset = 
                    mTextRuns[i].startOffset + (charPos - numCharsInRuns);
                mTextRuns[i + 1].startOffset = mTextRuns[i].endOffset;
                        
                break;
            }
            numCharsInRuns += mTextRuns[i].length();
        }
    }
    
    /** Draw the current line with the provided canvas. */
    protected void drawLine(XYRect drawRect) {
        int i, j;
        int charPos = 0;
        final int selectedTextColor = mCanvasManager.getSelectedTextColor();
        int selectionColor = mCanvasManager.getSelectionColor();
        int selStartX = 0;
        int selEndX = 0;
        XYDimension graphicDimensions = null;
        final DataRange selection = mCurrentSelection;
        
        //Get the current selection info
        mRenderParams.dataProvider.getSelection(selection,
                mRenderParams.source);
        selection.normalize();

        if (selection.endOffset == selection.startOffset &&
                mRenderText.startOffset <= selection.startOffset &&
                mRenderText.endOffset > selection.startOffset) {
        
            //insertion point case; the end needs to be incremented
            getInsertionPointSelectionPrivate(selection);
            selectionColor = mCanvasManager.getInsertionPointColor();
        }

        if (mRenderText.chars[charPos] == '\f') {

            //draw the line across the width of the box
            int offsetToBreakLine = mSpaceAbove;
            
            drawBreakLine(drawRect, offsetToBreakLine);
        }
        else {
            if (mNumTextRuns > 0 && mApplyFirstLineFormat && hasAutoNumberOrBullet()) {
            	// we have an autonumber
                final int autoNumStart = mAutoNumberPos + 
                	mLeftMargin;
                final int autoNumEnd = mAutoNumberPos + 
                mLeftMargin + mAutoNumberWidth;
                final ExtCharFormat charFormat = mAutoNumberCharFormat;
                applyFontInfo(charFormat);
                if (mAutoNumberString == null) {
                    mAutoNumberString = 
                        mRenderParams.dataProvider.getAutoNumberString(mTextRuns[0].startOffset,
                                mRenderParams.source);
                    applyFontInfo(mAutoNumberCharFormat);
                    int advance =mCanvasManager.getAdvance(mAutoNumberString);
                    mAutoNumberStringWidth = advance;
                    mAutoNumberWidth = advance;
                }
                
                int fontColor = charFormat.textRGB;
                int bgColor;
                if (charFormat.highlightRGB == -1) {
                    bgColor = charFormat.shadeRGB;
                }
                else {
                    bgColor = charFormat.highlightRGB;
                }

                if (!mRenderParams.focus) {
                    bgColor = 0x00ffffff;
                    fontColor = 0x00000000;
                }

                int ascender = charFormat.ascender;
                int ascenderExtension = charFormat.getAscenderExtension();
                int descenderExtension = charFormat.getDescenderExtension();
                int xPos = drawRect.x + autoNumStart;
                int yPos = drawRect.y + mSpaceAbove + mMaxAscender - ascender +
                	descenderExtension - ascenderExtension;
                
                if (bgColor != 0x00FFFFFF) {
                    mCanvasManager.setColor(bgColor);
                    mCanvasManager.fillRect(xPos, drawRect.y + mSpaceAbove, 
                        mAutoNumberStringWidth, mMaxAscender + mMaxDescender);
                }
   
                mCanvasManager.setColor(fontColor);

                if (mParaBounds.endOffset - mParaBounds.startOffset != 1 ||
                        mCurrentSelection.startOffset == mParaBounds.startOffset) {
                    
                	// bullet font and font size are use for the renderer

                	ExtCharFormat bulletFmt = new ExtCharFormat();
                    boolean bullet;
                    boolean defaultFont = false;
                    
                	if (((mParaFormat.flags & ParaFormat.HAS_AUTO_NUMBER) == 0) && 
                		((mParaFormat.flags & ParaFormat.HAS_BULLET) > 0)) {
                		// A Bullet
                		bullet = true;
                	} else {
                		// An AutoNumber
                		bullet = false;
                	}
                	
                    //set the default values for the bulletFmt
                    if ((mParaFormat.flags & ParaFormat.HAS_BULLET_SIZE) != 0) {
                    	if (mParaFormat.bulletSize > 0) {
    	                	// > 0 means percent of the autonumber size
                			bulletFmt.doublePointSize = mAutoNumberCharFormat.doublePointSize * 
                			    mParaFormat.bulletSize / 100; 
                    	} else { // point size
                    		bulletFmt.doublePointSize = -mParaFormat.bulletSize;
                    	}
                    } else {
                    	bulletFmt.doublePointSize = mAutoNumberCharFormat.doublePointSize;
                    }
                    if ((mParaFormat.flags & ParaFormat.HAS_BULLET_FONT) != 0) {
                    	bulletFmt.fontIndex = mParaFormat.bulletFontIndex;
                    } else {
                    	bulletFmt.fontIndex = mAutoNumberCharFormat.fontIndex;
                    }
                    if ((mParaFormat.flags & ParaFormat.HAS_BULLET_COLOR) != 0) {
                    	bulletFmt.textRGB = mParaFormat.bulletColor;
                    } else {
                    	bulletFmt.textRGB = mAutoNumberCharFormat.textRGB;
                    }

                    defaultFont = applyBulletFontInfo(bulletFmt);
            	    ascender = bulletFmt.ascender;
                    ascenderExtension = bulletFmt.getAscenderExtension();
                    descenderExtension = bulletFmt.getDescenderExtension();
                    yPos = drawRect.y + mSpaceAbove + mMaxAscender - ascender +
                    	descenderExtension - ascenderExtension;
                    
                    mCanvasManager.setColor(bulletFmt.textRGB);               
                    if (bullet) {
                    	// the default font gets the default bullet
                    	if (defaultFont) {
                            mCanvasManager.drawText((char)0x2022, xPos, yPos);
                    	} else {
    	                    mCanvasManager.drawText((char)mParaFormat.bulletChar, xPos, yPos);
                    	}
                    } else {
    	                //we have an automatic number                    
                        mCanvasManager.drawText(mAutoNumberString, xPos, yPos);
                    }
                    
                    // for now just use charformat to draw the underline etc.
                    drawLineFormatting(charFormat, drawRect.x, autoNumStart, 
                            mAutoNumberStringWidth, yPos, ascender, false, -1, -1);
                }
            }
            
            final int trailingSpacePos = mRenderText.charInfoArray[
                mTrailingSpaceStartPos].pixelPos;
            
            for (i = 0; i < mNumTextRuns; i++) {
                int selWidth = 0;

                final TextRun textRun = mTextRuns[i];
                final int startXPos = mRenderText.charInfoArray[charPos].pixelPos;
                
                //grab the ending pixel position of the run
                final int textEndXPos = mRenderText.charInfoArray[textRun.length() + charPos].pixelPos;
                
                //trailing spaces at the end of the line don't get formatting
                final int nonTrailingSpaceFormatWidth = Math.min(textEndXPos, 
                    trailingSpacePos) - startXPos;
                
                final int displayIcon = mRenderText.charInfoArray[charPos].displayIcon;
                final ExtCharFormat charFormat = mCharFormatArray[textRun.charFormatIndex];
                int ascender, ascenderExtension, descenderExtension;

                applyFontInfo(charFormat);
                
                if (mRenderText.chars[charPos] == '\u0001') {
                    graphicDimensions = 
                        getScaledGraphicDimensions(mTextRuns[i].startOffset);
                    descenderExtension = ascenderExtension = 0;
                    ascender = graphicDimensions.height;
                }
                else if (displayIcon != CharInfo.NO_ICON) {
                    ascender = descenderExtension = ascenderExtension = 0; 
                }
                else {
                    ascender = charFormat.ascender;
                    ascenderExtension = charFormat.getAscenderExtension();
                    descenderExtension = charFormat.getDescenderExtension();
                }
                
                //get the color for this text run
                int fontColor = charFormat.textRGB;
                int bgColor = charFormat.highlightRGB;
                if (charFormat.highlightRGB == -1) {
                    bgColor = charFormat.shadeRGB;
                }
                    
                switch (mRenderText.chars[charPos]) {
                    //footnote and endnote refs
                    case '\u0002':
                    case '\u0003':
                        fontColor = 0x0000ff;
                        break;

                    //comment refs
                    case '\u0004':
                        bgColor = 0x00ffff00;
                        break;
                }
                
                if (!mRenderParams.focus) {
                    bgColor = 0x00ffffff;
                    fontColor = 0x00000000;
                }

                int xPos = drawRect.x + startXPos;
                int yPos = drawRect.y + mSpaceAbove + mMaxAscender - ascender + 
                    descenderExtension - ascenderExtension;
                
                if (bgColor != 0x00FFFFFF && nonTrailingSpaceFormatWidth > 0) {
                    mCanvasManager.setColor(bgColor);
                    mCanvasManager.fillRect(xPos, drawRect.y + mSpaceAbove, 
                        nonTrailingSpaceFormatWidth, mMaxAscender + mMaxDescender);
                }
                
                int selStart, selEnd; //offsets relative to render text
                if ((selection.intersects(textRun.startOffset, textRun.endOffset, false))) {

                    //figure out the offset relative to the render text
                    selStart = Math.max(selection.startOffset, textRun.startOffset);
                    selEnd = Math.min(selection.endOffset, textRun.endOffset);
                    selStart = selStart - textRun.startOffset + charPos;
                    selEnd = selEnd - textRun.startOffset + charPos;
                    selStartX = mRenderText.charInfoArray[selStart].pixelPos;
                    selEndX = mRenderText.charInfoArray[selEnd].pixelPos;
                    selWidth = selEndX - selStartX;

                    mCanvasManager.setColor(selectionColor);
                    mCanvasManager.fillRect(drawRect.x + selStartX, drawRect.y + mSpaceAbove, 
                            selWidth, mMaxAscender + mMaxDescender);
                }
                else {
                    selEnd = charPos;
                    selStart = charPos;
                }

                if (displayIcon == CharInfo.NO_ICON) {
                    
                    if (mRenderText.chars[charPos] == '\u0001') {
	                    if (selection.includes(mTextRuns[i].startOffset, false)) {
	                        //we show a faded graphic
	                        mCanvasManager.setGlobalAlpha(128);
		                    drawGraphic(mTextRuns[i].startOffset, graphicDimensions, xPos, yPos);
		                    mCanvasManager.setGlobalAlpha(255);
	                    }
	                    else {
	                        drawGraphic(mTextRuns[i].startOffset, graphicDimensions, xPos, yPos);
	                    }
                    }
                    else if (mRenderText.chars[charPos] != '\t' 
                        && mRenderText.chars[charPos] != '\u000e' 
                        && (mRenderText.charInfoArray[charPos].typeFlags & CharInfo.LINE_ENDER) == 0) {

                        //keep white text on a white background visible
                        if (fontColor == bgColor && fontColor == 0x00FFFFFF && 
                            (charFormat.flags & 0x3000) != 0) {
                            fontColor = 0x0;
                        }
                        mCanvasManager.setColor(fontColor);
                        if (mRenderText.chars[charPos] == '\b') {
                            //display a few periods
                            int ellipsisWidth = 0;
                            if (selection.includes(mTextRuns[i].startOffset, false)) {
                                mCanvasManager.setColor(selectedTextColor);
                            }
                            for (j = 0; j < 3; j++) {
                                mCanvasManager.drawText('.', xPos + ellipsisWidth, yPos);
                                ellipsisWidth += mCanvasManager.getAdvance('.');
                            }
                        }
                        else if (mRenderText.chars[charPos] != '\u0002'
                                && mRenderText.chars[charPos] != '\u0003'
                                && mRenderText.chars[charPos] != '\u0004') {
                            if (mRenderText.chars[charPos] != '\u0013') {
                                final int endPos = charPos + textRun.length();

                                /* 
                                 * we have caps or small caps on; for now both are
                                 * drawn with upper case chars
                                 */
                                if ((charFormat.flags & 0xc0) != 0) {

                                    mCanvasManager.setColor(fontColor);
                                    for (j = charPos; j < selStart; j++) {
                                        mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]),
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                    mCanvasManager.setColor(selectedTextColor);
                                    for (j = selStart; j < selEnd; j++) {
                                        mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]),
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                    mCanvasManager.setColor(fontColor);
                                    for (j = selEnd; j < endPos; j++) {
                                        mCanvasManager.drawText(Character.toUpperCase(mRenderText.chars[j]),
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                }
                                else {
                                    mCanvasManager.setColor(fontColor);
                                    for (j = charPos; j < selStart; j++) {
                                        mCanvasManager.drawText(mRenderText.chars[j],
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                    mCanvasManager.setColor(selectedTextColor);
                                    for (j = selStart; j < selEnd; j++) {
                                        mCanvasManager.drawText(mRenderText.chars[j],
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                    mCanvasManager.setColor(fontColor);
                                    for (j = selEnd; j < endPos; j++) {
                                        mCanvasManager.drawText(mRenderText.chars[j],
                                            drawRect.x + mRenderText.charInfoArray[j].pixelPos, yPos);
                                    }
                                }
                            }
                            else {
                                //field char (date/time/hdr/slide number)
                                String referenceString = getMetaCharString(mTextRuns[i].startOffset);
                                int stringWidth = 0;
                                if (selection.includes(mTextRuns[i].startOffset, false)) {
                                    mCanvasManager.setColor(selectedTextColor);
                                }
                                for (j = 0; j < referenceString.length(); j++) {
                                    final char ch = referenceString.charAt(j);
                                    mCanvasManager.drawText(ch, xPos + stringWidth, yPos);
                                    stringWidth += mCanvasManager.getAdvance(ch);
                                }
                            }
                        }
                        else {
                            //reference char
                            String referenceString = 
                                getReferenceString(mTextRuns[i].startOffset, 
                                        mRenderText.chars[charPos]);
                            int stringWidth = 0;
                            if (selection.includes(mTextRuns[i].startOffset, false)) {
                                mCanvasManager.setColor(selectedTextColor);
                            }
                            for (j = 0; j < referenceString.length(); j++) {
                                final char ch = referenceString.charAt(j);
                                mCanvasManager.drawText(ch, xPos + stringWidth, yPos);
                                stringWidth += mCanvasManager.getAdvance(ch);
                            }
                        }
                    }
                }// end of non icon grouping
                
                if (nonTrailingSpaceFormatWidth > 0) {

                    if (selWidth > 0) {
                        //formatting for a selection is drawn in multiple stages
                        drawLineFormatting(charFormat, drawRect.x, startXPos, selStartX - startXPos, 
                            yPos, ascender, isSharedUnderlinedSuperscript(i), charPos, selStart - charPos + 1);
                        charFormat.textRGB = selectedTextColor;
                        drawLineFormatting(charFormat, drawRect.x, selStartX, selWidth, 
                            yPos, ascender, isSharedUnderlinedSuperscript(i), selStart, selEnd - selStart);
                        charFormat.textRGB = fontColor;
                        drawLineFormatting(charFormat, drawRect.x, selEndX,
                            nonTrailingSpaceFormatWidth - (selEndX - startXPos), yPos, 
                            ascender, isSharedUnderlinedSuperscript(i), selEnd, mTextRuns[i].length() - 
                            (selEnd - charPos));
                    }

                    else {
                        drawLineFormatting(charFormat, drawRect.x, startXPos, 
                            nonTrailingSpaceFormatWidth, yPos, ascender, 
                            isSharedUnderlinedSuperscript(i), charPos, mTextRuns[i].length());
                    }
                }

                //update the position pointer so we know where we're at
                if (textRun != null) {
                    charPos += textRun.length();
                }
            }
        }
    }

    /**
     * Draw the marker for a doc break.
     * @param drawRect Rectangle in which to draw.
     * @param offsetToBreakLine Number of pixels of offset for the break line.
     */
    protected void drawBreakLine(XYRect drawRect, int offsetToBreakLine) {
        final int lineVertPos = drawRect.y + offsetToBreakLine +
            ((mCanvasManager.getBreakLineHeight() - mCanvasManager.getLineThickness()) >> 1);
        mCanvasManager.setColor(0x00);
        mCanvasManager.fillRect(drawRect.x, lineVertPos, drawRect.width, 
            mCanvasManager.getLineThickness());
    }

    /**
     * Draws the graphic now, or informs the client to do so.
     * @param charOffset Offset of the text range containing the graphic.
     * @param dimensions The scaled nominal dimensions of the graphic.
     * @param xPos Horizontal position at which to draw.
     * @param yPos Vertical position at which to draw.
     */
    protected void drawGraphic(int charOffset, XYDimension dimensions, int xPos, int yPos) {
    }
    
    /**
     * Determines if an underlined superscript run shares its underline with a
     * neighbouring run that is neither superscript nor subscript.
     * @param textRunIndex Index of the text run.
     * @return true if the run is sharing an underline.
     */
    protected boolean isSharedUnderlinedSuperscript(int textRunIndex) {
        boolean isSharedUnderlinedSuperscript;
        
        ExtCharFormat charFormat = mCharFormatArray[mTextRuns[textRunIndex].charFormatIndex];
        
        isSharedUnderlinedSuperscript = false;
        ExtCharFormat prevCharFormat = null;
        ExtCharFormat nextCharFormat = null;
        
        
        if ((charFormat.flags & CharFormat.SUPERSCRIPT) != 0
            && charFormat.underline != CharFormat.UNDERLINE_NONE) {
            
            if (textRunIndex > 0) {
                prevCharFormat = mCharFormatArray[mTextRuns[textRunIndex - 1].charFormatIndex];
            }
            
            if (textRunIndex + 1 < mNumTextRuns) {
                nextCharFormat = mCharFormatArray[mTextRuns[textRunIndex + 1].charFormatIndex];
            }
            
            if ((prevCharFormat != null && prevCharFormat.underline == charFormat.underline &&
                (prevCharFormat.flags & 0xc00) == 0) || 
                (nextCharFormat != null && nextCharFormat.underline == charFormat.underline &&
                (nextCharFormat.flags & 0xc00) == 0)) {
            
                //the underline will be drawn at the neighbour's baseline
                isSharedUnderlinedSuperscript = true;    
            }
        }
        
        return isSharedUnderlinedSuperscript;
    }
    
    /**
     * Draws the underline and strike-through of a run -- the line height is
     * determined by the thickness value from the canvas manager.
     * @param charFormat Char format.
     * @param leftCharMargin Left horizontal margin of the char.
     * @param startXPos Horizontal position to start the line.
     * @param extent Horizontal length of the line.
     * @param yPos Vertical position of the top of the text.
     * @param ascender Ascender height above the baseline.
     * @param isSharedUnderlinedSuperscript If true, the underline is moved down
     * to the baseline of the neighbouring text.
     * @param numCharsBeforeRun for WORDS
     * @param numCharsInRun for WORDS
     */
    protected void drawLineFormatting(ExtCharFormat charFormat, int leftCharMargin, 
        int startXPos, int extent, int yPos, int ascender,
        boolean isSharedUnderlinedSuperscript, int numCharsBeforeRun, int numCharsInRun) {
        
        int lineXPos, baseLine, offsetFromTop;
        //don't draw the line off of the left boundary
        lineXPos = Math.max(leftCharMargin + startXPos, 0);
        int drawableLength = Math.max(leftCharMargin + startXPos + extent, 0) - lineXPos;
        
        int underlineType = charFormat.underline;
        
        if (drawableLength > 0) {

            if (underlineType != CharFormat.UNDERLINE_NONE) {
    
                mCanvasManager.setColor(charFormat.textRGB);

                baseLine = yPos + ascender;
                if (isSharedUnderlinedSuperscript) {
                    baseLine += charFormat.getAscenderExtension();
                }
                if (underlineType == CharFormat.UNDERLINE_BY_WORD &&
                    numCharsBeforeRun == -1) {
                    //the words only underline needs the char positions, so
                    //use a single underline without them
                    underlineType = CharFormat.UNDERLINE_SINGLE;
                }
                
                switch (underlineType) {
                    case CharFormat.UNDERLINE_SINGLE:
                    case CharFormat.UNDERLINE_THICK:
                        drawSingleUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK);
                        break;
                    case CharFormat.UNDERLINE_BY_WORD:
                        drawWordsOnlyUnderline(leftCharMargin, baseLine, numCharsBeforeRun,
                            numCharsInRun);
                        break;
                    case CharFormat.UNDERLINE_DOUBLE:
                        drawDoubleUnderline(lineXPos, lineXPos + drawableLength, baseLine);
                        break;
                    case CharFormat.UNDERLINE_DOT:
                    case CharFormat.UNDERLINE_THICK_DOT:
                        drawPatternUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK_DOT, 2, -1, -1, 2);
                        break;
                    case CharFormat.UNDERLINE_DASH:
                    case CharFormat.UNDERLINE_THICK_DASH:
                        drawPatternUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK_DASH, 5, -1, -1, 2);
                        break;
                    case CharFormat.UNDERLINE_DOT_DASH:
                    case CharFormat.UNDERLINE_THICK_DOT_DASH:
                        drawPatternUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK_DOT_DASH, 2, 5, -1, 2);
                        break;
                    case CharFormat.UNDERLINE_DOT_DOT_DASH:
                    case CharFormat.UNDERLINE_THICK_DOT_DOT_DASH:
                        drawPatternUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK_DOT_DOT_DASH, 2, 2, 5, 2);
                        break;
                    case CharFormat.UNDERLINE_WAVY:
                    case CharFormat.UNDERLINE_THICK_WAVY:
                    case CharFormat.UNDERLINE_DOUBLE_WAVY:
                        drawWavyUnderline(lineXPos, lineXPos + drawableLength, baseLine, underlineType);
                        break;
                    case CharFormat.UNDERLINE_LONG_DASH:
                    case CharFormat.UNDERLINE_THICK_LONG_DASH:
                        drawPatternUnderline(lineXPos, lineXPos + drawableLength, baseLine, 
                            underlineType == CharFormat.UNDERLINE_THICK_LONG_DASH, 8, -1, -1, 5);
                        break;
                }
            }
    
            if ((charFormat.flags & 0xc) != 0) {
                mCanvasManager.setColor(charFormat.textRGB);
                offsetFromTop = ascender;
                drawStrikethrough(lineXPos, lineXPos + drawableLength, yPos, offsetFromTop,
                    (charFormat.flags & CharFormat.DOUBLE_STRIKETHROUGH) != 0);
            }
            
        }
        
    }
    
    /**
     * Draws a single or double thickness line.
     * @param startXPos Horizontal position to start the underline.
     * @param endXPos Horizontal position to end the underline.
     * @param yPos Vertical position of the underline.
     * @param doubleThick True if the line should be double its normal thickness.
     */
    protected void drawSingleUnderline(
            int startXPos, int endXPos, int yPos, boolean doubleThick) {
        int lineThickness = doubleThick ? mCanvasManager.getLineThickness() << 1 : mCanvasManager.getLineThickness();
        mCanvasManager.fillRect(startXPos, mCanvasManager.getLineThickness() + yPos, 
            endXPos - startXPos, lineThickness);
    }

    /**
     * Draws a double underline.
     * @param startXPos Horizontal position to start the underline.
     * @param endXPos Horizontal position to end the underline.
     * @param yPos Vertical position of the underline.
     */
    protected void drawDoubleUnderline(int startXPos, int endXPos, int yPos) {
        mCanvasManager.fillRect(startXPos, yPos, endXPos - startXPos, mCanvasManager.getLineThickness());
        mCanvasManager.fillRect(startXPos, (mCanvasManager.getLineThickness() << 1) + yPos, 
            endXPos - startXPos, mCanvasManager.getLineThickness());
    }

    /**
     * Draws a pattern underline line.
     * @param startXPos Horizontal position at which to start the underline.
     * @param endXPos Horizontal position at which to end the underline.
     * @param yPos Vertical position of the baseline.
     * @param drawDoubleThickness If true, draw a double-thickness line.
     * @param length1 The length of the first line piece of the pattern.
     * @param length2 The length of the second line piece of the pattern (-1 if not used).
     * @param length3 The length of the third line piece of the pattern (-1 if not used).
     * @param gapLength The length of the gap after each line piece.
     */
    protected void drawPatternUnderline(int startXPos, int endXPos, int yPos, 
        boolean drawDoubleThickness, int length1, int length2, int length3, int gapLength) {
        
        int screenPos = startXPos;
        int nextPos = 0;
        boolean drawPiece = false;
        int pieceXPos = 0;
        int pieceYPos = yPos + mCanvasManager.getLineThickness();
        int pieceWidth = 0;
        int pieceHeight = drawDoubleThickness ? mCanvasManager.getLineThickness() << 1 :
        	mCanvasManager.getLineThickness();
        int pieceLength = length1 + gapLength;
        
        if (length2 != -1) {
            pieceLength += length2 + gapLength;
        }
        if (length3 != -1) {
            pieceLength += length3 + gapLength;
        }
        
        int pattern = screenPos % pieceLength;
        
        while (screenPos < endXPos) {
            
            //determine the pattern and piece length
            if (pattern < length1) {
                //it's a first part of the pattern
                nextPos = length1;
                drawPiece = true;
            }
            else if (pattern < (length1 + gapLength)) {
                //we're out of the piece so add the gap
                nextPos = length1 + gapLength;
                drawPiece = false;
            }
            
            else if (length2 != -1 && pattern < (length1 + gapLength + length2)) {
                //it's the second part of the pattern (but it's used)
                nextPos = length1 + gapLength + length2;
                drawPiece = true;
            }
            else if (length2 != -1 && pattern < (length1 + gapLength + length2 + gapLength)) {
                //we're out of this piece (second part) so add the gap
                nextPos = length1 + gapLength + length2 + gapLength;
                drawPiece = false;
            }
            
            else if (length3 != -1 && 
                pattern < (length1 + gapLength + length2 + gapLength + length3)) {
                //it's a third part of the pattern (but it's used)
                nextPos = length1 + gapLength + length2 + gapLength + length3;
                drawPiece = true;
            }
            else if (length3 != -1 && pattern < 
                (length1 + gapLength + length2 + gapLength + length3 + gapLength)) {
                //we're out of this piece (third part) so add the gap
                nextPos = length1 + gapLength + length2 + gapLength + length3 + gapLength;
                drawPiece = false;
            }
            
            if (nextPos > endXPos) {
                nextPos = endXPos;
            }
            
            pieceXPos = screenPos;
            pieceWidth = nextPos - pattern;

            if (drawPiece) {
                mCanvasManager.fillRect(pieceXPos, pieceYPos, pieceWidth, pieceHeight);
            }
            
            screenPos += pieceWidth;
            if (pattern == pieceLength) {
                //wrap around to the start of the pattern
                pattern = 0;
            }
            else {
                pattern = nextPos;
            }
        }
    }
    
    /**
     * Draws the words only underline.
     * @param xOffset Horizontal position offset to add to start and end positions.
     * @param yPos Vertical position of the baseline.
     * @param numCharsBeforeRun Number of characters before the text range.
     * @param numCharsInRun Number of characters in the text range.
     */
    protected void drawWordsOnlyUnderline(int xOffset, int yPos, 
            int numCharsBeforeRun, int numCharsInRun) {
        int charPos = numCharsBeforeRun; //current position
        int endCharPos = charPos + numCharsInRun;
        int lineXPos, lineYPos, lineWidth, lineHeight;
        lineYPos = yPos + mCanvasManager.getLineThickness();
        lineHeight = mCanvasManager.getLineThickness();
        
        while (charPos < endCharPos) {
            //skip through all the white space
            while (charPos < endCharPos && 
                (mRenderText.charInfoArray[charPos].typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK))
                    != 0) {
                
                charPos++;
            }
            final int lineStartCharPos = charPos;
            
            //skip through all the non-white space
            while (charPos < endCharPos && 
                (mRenderText.charInfoArray[charPos].typeFlags & (CharInfo.WHITE_SPACE | CharInfo.DOC_BREAK))
                    == 0) {
                
                charPos++;
            }

            if (charPos > lineStartCharPos) {
                //we have a line that needs to be drawn
                lineXPos = xOffset + mRenderText.charInfoArray[lineStartCharPos].pixelPos;
                lineWidth = xOffset + mRenderText.charInfoArray[charPos].pixelPos - lineXPos;
                mCanvasManager.fillRect(lineXPos, lineYPos, lineWidth, lineHeight);
            }
        }
    }
    
    /**
     * Draws different types of wavy lines.
     * @param startXPos Horizontal position to start the underline.
     * @param endXPos Horizontal position to end the underline.
     * @param baseYPos Vertical position of the underline.
     * @param underlineType The type of wavy underline (wave, double, or heavy).
     */
    protected void drawWavyUnderline(
            int startXPos, int endXPos, int baseYPos, int underlineType) {
    
        final int maxDashLenX = 7;
        final int maxDashLenY = 3;
        
        int xPos = startXPos;
        int xEndPos;
        int amountIntoXStart, amountIntoXEnd;
        int yPos, yEndPos;
        int amountIntoYStart, amountIntoYEnd;
        
        int baseY = baseYPos + mCanvasManager.getLineThickness();
    
        while (xPos <= endXPos) {
            amountIntoXStart = xPos % maxDashLenX;
            xEndPos 
                = Math.min(maxDashLenX - amountIntoXStart - 1 + xPos, endXPos);
            
            amountIntoXEnd = xEndPos % maxDashLenX;
            
            amountIntoYStart = (amountIntoXStart * maxDashLenY) / maxDashLenX;
            amountIntoYEnd = (amountIntoXEnd * maxDashLenY) / maxDashLenX;
            
            if (xPos % (maxDashLenX << 1) < maxDashLenX) {
                //we are in the phase of the first part of the pattern
                yPos = baseY + amountIntoYStart;
                yEndPos = baseY + amountIntoYEnd;
            }
            else {
                //we are in the phase of the second part of the pattern
                yPos = baseY + ((maxDashLenY - 1) - 
                    amountIntoYStart);
                yEndPos = baseY + ((maxDashLenY - 1) - 
                        amountIntoYEnd);
            }
            
            mCanvasManager.drawLine(xPos, yPos, xEndPos, yEndPos);
            //draw extra line for the double and heavy waves
            if (underlineType == CharFormat.UNDERLINE_THICK_WAVY) {
                mCanvasManager.drawLine(xPos, yPos + 1, xEndPos, yEndPos + 1);
            }
            else if (underlineType == CharFormat.UNDERLINE_DOUBLE_WAVY) {
                mCanvasManager.drawLine(xPos, yPos + 2, xEndPos, yEndPos + 2);
            }
            xPos = xEndPos + 1;//end point is drawn
        }
    }
    
    /**
     * Draws a strike-through horizontally in the center of the ascender.
     * @param startXPos Horizontal position to start the line.
     * @param endXPos Horizontal position to end the line.
     * @param topYPos Vertical position at which to start from.
     * @param height Height of the ascender.
     * @param dbl Draw a double line or just a single strike through.
     */
    protected void drawStrikethrough(int startXPos, int endXPos, 
            int topYPos, int height, boolean dbl) {

        int lineThickness = mCanvasManager.getLineThickness();
        int midY = topYPos + (height >> 1);

        //draw the line in the middle of the ascender, biased downward for
        //larger fonts
        if (height > lineThickness << 3) {
            midY += lineThickness << 1;
        }
        else if (height > lineThickness << 2) {
            midY += lineThickness;
        }

        if (dbl) {
            mCanvasManager.fillRect(startXPos, midY - lineThickness, 
                    endXPos - startXPos, lineThickness);
            mCanvasManager.fillRect(startXPos, midY + lineThickness, 
                    endXPos - startXPos, lineThickness);
        }
        else {
            mCanvasManager.fillRect(startXPos, midY, endXPos - startXPos, lineThickness);
        }
    }
    
    /**
     * Draws a predictive underline for the given range.
     * @param predictiveRange Range of data that represents the predictive range.
     * @param textRun Text run for which we are drawing the predictive underline.
     * @param charPos Character position corresponding to the start of the text run.
     * @param charFormat Char format.
     * @param offsetXPos Horizontal position offset to add to line start and end positions.
     * @param yPos Vertical position of the top of the ascender in the text run.
     * @param ascender Ascender height for the text run.
     * @param isSharedUnderlinedSuperscript Flag indicating if the run shares the
     * underline of its neighbour.
     */
    protected void drawPredictiveUnderline(DataRange predictiveRange, TextRun textRun, 
            int charPos, ExtCharFormat charFormat, int offsetXPos, int yPos, int ascender,
            boolean isSharedUnderlinedSuperscript) {
        
        final int rangeStart = Math.max(predictiveRange.startOffset, textRun.startOffset);
        final int rangeEnd = Math.min(predictiveRange.endOffset, textRun.endOffset);
        final int rangeStartLocalized = rangeStart - (textRun.startOffset - charPos);
        final int rangeEndLocalized = rangeEnd - (textRun.startOffset - charPos);
        
        int startXPos = mRenderText.charInfoArray[rangeStartLocalized].pixelPos;
        int endXPos = mRenderText.charInfoArray[rangeEndLocalized].pixelPos;
        int extent = endXPos - startXPos;
        //for now just brute force by changing value of the format.
        int saveRGB = charFormat.textRGB;
        int saveUnderline = charFormat.underline;
        if (charFormat.underline != CharFormat.UNDERLINE_NONE && 
                (charFormat.textRGB & 0xffffff) == 0) {
            charFormat.textRGB = Canvas.RED;
        } else {
            charFormat.textRGB = Canvas.BLACK;
        }
        charFormat.underline = CharFormat.UNDERLINE_DOT;
        drawLineFormatting(charFormat, offsetXPos, startXPos, extent, yPos, ascender, 
                isSharedUnderlinedSuperscript, rangeStartLocalized, rangeEndLocalized - 
                    rangeStartLocalized);
        charFormat.textRGB = saveRGB;
        charFormat.underline = saveUnderline;
    }
}
