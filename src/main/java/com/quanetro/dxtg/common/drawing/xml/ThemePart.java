/*
 * Reads a drawing theme from a seekable compressed XML stream. On load it keeps only the scheme
 * colours, the major and minor latin font indices, and the byte offsets of the line, fill and
 * background-fill style lists. processLineRef, processFillRef and processBgFillRef later seek back
 * to one of those offsets, re-initialise the inherited tokenizer and parse only the requested
 * entry into a fresh ShapeRenderData, which is then applied onto the caller's shape. While one of
 * those calls runs, mCurrentStyleRefColor and mColorMapping hold that call's colour context, so
 * getSchemeColor(14) resolves through the reference colour; both are cleared afterwards. load must
 * run before any of these methods.
 */
package com.quanetro.dxtg.common.drawing.xml;

import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.SeekableZLibStream;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.XmlColorData;
import com.quanetro.dxtg.common.glue.IntVector;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents a Theme part
 */
public class ThemePart extends DrawingPart
{
    /**
     * Path passed to load and returned unchanged by getPath.
     */
    private String mThemePartPath;
    /**
     * Whatever parseFont returned for the latin child of minorFont; it stays at the int default of
     * 0 if the theme has no such element.
     */
    private int mMinorFontIndex;
    /**
     * Same as the minor font index, but taken from the latin child of majorFont.
     */
    private int mMajorFontIndex;
    /**
     * Start byte of the bgFillStyleLst start tag, as reported by the tokenizer while parsing the
     * theme; -1 means the list was not found, and processBgFillRef then does nothing.
     */
    private int mBgFillStyleLstOffset = -1;
    /**
     * Start byte of the fillStyleLst start tag; -1 means it was not found, and processFillRef then
     * does nothing.
     */
    private int mFillStyleLstOffset = -1;
    /**
     * Start byte of the line style list start tag; -1 means it was not found, and processLineRef
     * then does nothing.
     */
    private int mLnStyleLstOffset = -1;

    /**
     * Slots not present in the clrScheme keep the int default of 0.
     */
    private XmlThemeColorScheme mColorScheme = new XmlThemeColorScheme();
    /**
     * Kept after load so that each style reference can seek back into the theme XML. closeStreams
     * closes it.
     */
    private SeekableZLibStream mInputStream;

    // Context information used to process linerefs and fillrefs.
    // These are set before parsing a style list and
    // then set to null after parsing is done.
    private XmlColorData mCurrentStyleRefColor = null;
    /**
     * Stays null when load is given no table style stream, which makes mergeTableStyleById a
     * no-op.
     */
    private TableStylePart mTableStyles = null;

    /**
     * Order matters here: the fields are set and the theme is fully parsed before the table styles
     * load. The table style loader receives this instance, so it sees the parsed theme. A missing
     * theme or themeOverride root makes parseTheme throw DocsToGoException, and in that case no
     * table styles are loaded.
     */
    public void load(SeekableZLibStream inputStream, String path,
        XmlRelationshipPart relPart, PicTable picTable,
        InputStream tableStyleStream, XmlRelationshipPart tableRelPart,
        Vector fontMap) throws IOException
    {
        super.load(fontMap, null, null);

        mThemePartPath = path;
        mPicTable = picTable;
        mRelationshipPart = relPart;
        mInputStream = inputStream;

        // Leaves the three style-list offsets recorded; the lists themselves are skipped here and
        // parsed only on demand.
        parseTheme(inputStream);

        // Table styles are loaded with this ThemePart instance, after
        // parsing the Theme part is complete.
        if (tableStyleStream != null)
        {
            // Loaded only when a table style stream is given; its relationship part is
            // tableRelPart, not the theme's relPart.
            mTableStyles = new TableStylePart();
            mTableStyles.load(tableStyleStream, fontMap, tableRelPart, this, picTable);
        }
    }

    public void closeStreams() throws IOException
    {
        // Closes only the theme stream. The table style stream passed to load is not touched here.
        mInputStream.close();
    }

    public String getPath()
    {
        return mThemePartPath;
    }

    public int getMajorFont()
    {
        return mMajorFontIndex;
    }

    public int getMinorFont()
    {
        return mMinorFontIndex;
    }

    /**
     * Maps a fixed colour index to a scheme slot. Indices 6 and 12 both give lt1, 7 and 13 give
     * lt2, 10 and 15 give dk1, and 11 and 16 give dk2. Index 14 goes through the current style
     * reference colour. Any index outside 0 to 16 returns the constant 13421772 set on the line
     * below.
     */
    public int getSchemeColor(int colorIndex)
    {
        int toReturn = 13421772;
        switch (colorIndex)
        {
            case 0:
                toReturn = mColorScheme.accent1;
                break;
            case 1:
                toReturn = mColorScheme.accent2;
                break;
            case 2:
                toReturn = mColorScheme.accent3;
                break;
            case 3:
                toReturn = mColorScheme.accent4;
                break;
            case 4:
                toReturn = mColorScheme.accent5;
                break;
            case 5:
                toReturn = mColorScheme.accent6;
                break;
            case 6:
                toReturn = mColorScheme.lt1;
                break;
            case 7:
                toReturn = mColorScheme.lt2;
                break;
            case 8:
                toReturn = mColorScheme.folHlink;
                break;
            case 9:
                toReturn = mColorScheme.hlink;
                break;
            case 10:
                toReturn = mColorScheme.dk1;
                break;
            case 11:
                toReturn = mColorScheme.dk2;
                break;
            case 12:
                toReturn = mColorScheme.lt1;
                break;
            case 13:
                toReturn = mColorScheme.lt2;
                break;
            case 14:
                // Only meaningful during a process*Ref call; outside one, getStyleColor returns
                // the same default constant.
                toReturn = getStyleColor();
                break;
            case 15:
                toReturn = mColorScheme.dk1;
                break;
            case 16:
                toReturn = mColorScheme.dk2;
                break;
        }
        return toReturn;
    }

    /**
     * Resolves the style reference's colorData1 as another scheme index. For example, a reference
     * whose colorData1 is 0 yields accent1.
     */
    private int getStyleColor()
    {
        return mCurrentStyleRefColor != null ? getSchemeColor(mCurrentStyleRefColor.colorData1)
            : 13421772;
    }

    /**
     * True only while a line, fill or background-fill reference is being parsed.
     */
    public boolean hasStyleRefColor()
    {
        return mCurrentStyleRefColor != null;
    }

    public XmlColorData getStyleRefColor()
    {
        return mCurrentStyleRefColor;
    }

    /**
     * index is 1-based within the line style list, and 0 means no line. The ln entry at that
     * position is parsed into fresh render data, and only its non-default properties are applied
     * to shapeData. An index larger than the number of entries applies nothing.
     */
    public void processLineRef(int index, ShapeRenderData shapeData, XmlColorData styleColor,
        IntVector colorMap)
    {
        // index of 0 means there's no line.
        if (index != 0 && mLnStyleLstOffset != -1)
        {
            // re-seek to line style lst in the stream
            try
            {
                // The seek lands on the list's own start tag, which parseLineRef's first parseItem
                // consumes. Any failure from the seek or tokenizer setup is caught, and parsing
                // still runs.
                mInputStream.seek(mLnStyleLstOffset);
                mTokenizer.initialize(mInputStream);
            }
            catch (Throwable t)
            {}

            // Starting from fresh render data means that only properties set by this style entry
            // reach shapeData through applyStyle.
            ShapeRenderData styleData = new ShapeRenderData();
            // The colour context is set before parsing, so that colour elements in the entry are
            // read against the caller's colour map and reference colour.
            mColorMapping = colorMap;
            mCurrentStyleRefColor = styleColor;
            // Points the inherited theme field at this instance while the entry is parsed.
            mThemePart = this;

            parseLineRef(index, styleData);

            // Apply non-default properties from style map to the shape's
            // properties
            shapeData.applyStyle(styleData);

            // Cleared after applying, so that later getSchemeColor(14) calls outside a reference
            // fall back to the default constant.
            mCurrentStyleRefColor = null;
            mColorMapping = null;
        }
    }

    /*
     * Processes a fill ref from the style list
     */
    public void processFillRef(int index, ShapeRenderData shapeData, XmlColorData styleColor,
        IntVector colorMap)
    {
        // Index of 0 means this fill ref is invalid
        if (index != 0 && mFillStyleLstOffset != -1)
        {
            // re-seek to the stream for this section of the theme
            try
            {
                // Same seek-and-reinitialise step as for lines, but aimed at the fillStyleLst
                // start tag.
                mInputStream.seek(mFillStyleLstOffset);
                mTokenizer.initialize(mInputStream);
            }
            catch (Throwable t)
            {}

            // Fresh data, so only this fill entry's non-default properties are applied.
            ShapeRenderData styleData = new ShapeRenderData();
            mColorMapping = colorMap;
            mCurrentStyleRefColor = styleColor;
            mThemePart = this;

            // The list name is passed so that parseFillStyle stops at the end of fillStyleLst.
            parseFillStyle(index, FILL_STYLE_LST_ELEMENT, styleData);

            // Apply non-default properties from style map to the shape's
            // properties
            shapeData.applyStyle(styleData);

            // Context cleared so it does not leak into later colour lookups.
            mCurrentStyleRefColor = null;
            mColorMapping = null;
        }
    }

    /**
     * Works like processFillRef, but reads bgFillStyleLst. The index is 1-based, and 0 skips the
     * call entirely.
     */
    public void processBgFillRef(int index, ShapeRenderData shapeData, XmlColorData styleColor,
        IntVector colorMap)
    {
        // Index of 0 means there is no background fill to apply
        if (mBgFillStyleLstOffset != -1 && index != 0)
        {
            // re-seek to the stream for this section of the theme
            try
            {
                // Seeks to the recorded bgFillStyleLst start tag and restarts the tokenizer there.
                mInputStream.seek(mBgFillStyleLstOffset);
                mTokenizer.initialize(mInputStream);
            }
            catch (Throwable t)
            {}

            ShapeRenderData styleData = new ShapeRenderData();
            mColorMapping = colorMap;
            mCurrentStyleRefColor = styleColor;
            mThemePart = this;

            // Passes bgFillStyleLst as the element whose end tag stops the scan.
            parseFillStyle(index, BG_FILL_STYLE_LST_ELEMENT, styleData);

            // Apply non-default properties from style map to the shape's
            // properties
            shapeData.applyStyle(styleData);

            // Context cleared so it does not leak into later colour lookups.
            mCurrentStyleRefColor = null;
            mColorMapping = null;
        }
    }

    /**
     * Precondition: the tokenizer sits just before the line style list start tag. Each ln start or
     * empty element increments the counter, and only the one whose count equals index is parsed.
     * For example, with three ln entries and index 2, the first is skipped, the second is parsed,
     * and the third is skipped before the list's end tag stops the loop.
     */
    public void parseLineRef(int index, ShapeRenderData shapeData)
    {
        int currentIndex = 0;

        // next item is lnStyleLst
        mTokenizer.parseItem(mParsedItem);

        // Scanning continues after a match, so the remaining entries are consumed up to the list's
        // end tag.
        while (!mParsedItem.isEndElement(LN_STYLE_LIST_ELEMENT))
        {
            mTokenizer.parseItem(mParsedItem);
            if (mParsedItem.isStartOrEmptyElement(LN_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parseLine(shapeData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    // Only start elements need skipping; an empty ln element has no content to
                    // pass over.
                    mTokenizer.skipElement();
                }
            }
        }
    }

    /**
     * Delegates to the table styles loaded in load; it does nothing when none were given.
     */
    public void mergeTableStyleById(String styleId, TableStyle tableStyle)
    {
        if (mTableStyles != null)
            mTableStyles.mergeInStyleById(styleId, tableStyle);
    }

    /**
     * Every fill kind (blip, gradient, group, none, pattern, solid) counts toward the same 1-based
     * index in document order. For example, with solidFill, gradFill and gradFill and an index of
     * 2, the solidFill counts 1 and is skipped, the first gradFill counts 2 and is parsed, and the
     * last is skipped. The namespace argument names the list element whose end tag stops the scan.
     */
    public void parseFillStyle(int index, byte[] namespace, ShapeRenderData shapeRenderData)
    {
        int currentIndex = 0;

        // next item is fillStyleLst or bgFillStyleLst
        mTokenizer.parseItem(mParsedItem);

        // Non-matching start elements are skipped whole, so nested elements inside them are never
        // counted as list entries.
        while (!mParsedItem.isEndElement(namespace))
        {
            mTokenizer.parseItem(mParsedItem);
            if (mParsedItem.isStartOrEmptyElement(BLIP_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parseBlipFill(true, BLIP_FILL_ELEMENT, shapeRenderData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
            else if (mParsedItem.isStartOrEmptyElement(GRAD_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parseGradientFill(shapeRenderData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
            else if (mParsedItem.isStartOrEmptyElement(GROUP_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parseGradientFill(shapeRenderData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
            else if (mParsedItem.isStartOrEmptyElement(NO_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    // For a matching noFill entry, the only effect is to set this property to 0.
                    shapeRenderData.setProperty(ShapeRenderData.DFFP_NOLINEDRAWDASH, 0, 0);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
            else if (mParsedItem.isStartOrEmptyElement(PATT_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parsePatternFill(shapeRenderData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
            else if (mParsedItem.isStartOrEmptyElement(SOLID_FILL_ELEMENT))
            {
                if (++currentIndex == index)
                {
                    parseSolidFill(SOLID_FILL_ELEMENT, shapeRenderData);
                }
                else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                {
                    mTokenizer.skipElement();
                }
            }
        }
    }

    /************************** PRIVATE METHODS ***************************************/

    private void parseTheme(InputStream inputStream)
    {
        // Walks the theme XML once, with nested loops for the root, the theme elements and each
        // scheme; each found-end flag stops its loop at the matching end tag. The colour and font
        // schemes are read in full, while the three style lists are recorded by offset and
        // skipped.
        boolean foundStart = false;
        boolean skipToThemeElements = false;
        boolean skipOneParse = false;
        boolean foundEndTheme = false;
        boolean foundEndThemeElements = false;
        boolean foundEndFontScheme = false;
        boolean foundEndMajorFont = false;
        boolean foundEndMinorFont = false;
        boolean foundEndFormatScheme = false;
        boolean foundEndColorScheme = false;

        // there's only one theme element in the xml tree
        mTokenizer.initialize(inputStream);
        // Scans forward until the first theme or themeOverride start tag. If neither appears
        // before the stream ends, the method throws DocsToGoException.
        while (!foundStart && mTokenizer.parseItem(mParsedItem))
        {
            foundStart = mParsedItem.isStartElement(THEME_ELEMENT);
            if (!foundStart)
            {
                // Check if the root was themeOverride instead of theme.
                foundStart = mParsedItem.isStartElement(THEME_OVERRIDE_ELEMENT);
                // A themeOverride has no themeElements wrapper, so its children are treated
                // directly as theme elements.
                if (foundStart)
                {
                    // move through the elements till we hit a "themeElements"
                    skipToThemeElements = true;
                    // The outer loop will already have read the first child of themeOverride when
                    // the inner loop is entered. This flag stops the inner loop from reading past
                    // that item.
                    skipOneParse = true;
                }
            }
        }

        if (foundStart)
        {
            // Ends at the root's end tag, or when the tokenizer has no more items.
            while (!foundEndTheme && mTokenizer.parseItem(mParsedItem))
            {
                if (mParsedItem.isEndElement(THEME_ELEMENT)
                    || mParsedItem.isEndElement(THEME_OVERRIDE_ELEMENT))
                {
                    foundEndTheme = true;
                }
                else
                {
                    // In override mode skipToThemeElements stays true, so the inner loop is
                    // entered without a themeElements start tag.
                    if (mParsedItem.isStartElement(THEME_ELEMENTS_ELEMENT) || skipToThemeElements)
                    {
                        while (!foundEndThemeElements)
                        {
                            if (skipOneParse)
                            {
                                skipOneParse = false;
                            }
                            else if (!mTokenizer.parseItem(mParsedItem))
                            {
                                // Running out of input inside the theme elements is treated as an
                                // unsupported format.
                                throw new DocsToGoException("Unsupported Format");
                            }
                            // The themeOverride end tag also closes this section, because an
                            // override has no themeElements end tag.
                            if (mParsedItem.isEndElement(THEME_ELEMENTS_ELEMENT)
                                || mParsedItem.isEndElement(THEME_OVERRIDE_ELEMENT))
                            {
                                // hitting the end of the theme elements;
                                foundEndThemeElements = true;
                            }
                            else if (mParsedItem.isStartElement(FONT_SCHEME_ELEMENT))
                            {
                                // Only the latin child of majorFont and minorFont is read. If a
                                // latin element appears more than once, the last one wins.
                                while (!foundEndFontScheme && mTokenizer.parseItem(mParsedItem))
                                {
                                    if (mParsedItem.isEndElement(FONT_SCHEME_ELEMENT))
                                    {
                                        foundEndFontScheme = true;
                                    }
                                    else if (mParsedItem.isStartElement(MAJOR_FONT_ELEMENT))
                                    {
                                        while (!foundEndMajorFont
                                            && mTokenizer.parseItem(mParsedItem))
                                        {
                                            if (mParsedItem.isEndElement(MAJOR_FONT_ELEMENT))
                                            {
                                                foundEndMajorFont = true;
                                            }
                                            else if (mParsedItem.isStartOrEmptyElement(LATIN_ELEMENT))
                                            {
                                                mMajorFontIndex = super.parseFont(mParsedItem);
                                            }
                                            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                                            {
                                                mTokenizer.skipElement();
                                            }
                                        }
                                    }
                                    else if (mParsedItem.isStartElement(MINOR_FONT_ELEMENT))
                                    {
                                        while (!foundEndMinorFont
                                            && mTokenizer.parseItem(mParsedItem))
                                        {
                                            if (mParsedItem.isEndElement(MINOR_FONT_ELEMENT))
                                            {
                                                foundEndMinorFont = true;
                                            }
                                            else if (mParsedItem.isStartOrEmptyElement(LATIN_ELEMENT))
                                            {
                                                mMinorFontIndex = super.parseFont(mParsedItem);
                                            }
                                            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                                            {
                                                mTokenizer.skipElement();
                                            }
                                        }
                                    }
                                }
                            }
                            else if (mParsedItem.isStartElement(FORMAT_SCHEME_ELEMENT))
                            {
                                while (!foundEndFormatScheme && mTokenizer.parseItem(mParsedItem))
                                {
                                    if (mParsedItem.isEndElement(FORMAT_SCHEME_ELEMENT))
                                    {
                                        foundEndFormatScheme = true;
                                    }
                                    else if (mParsedItem.isStartElement(LINE_STYLE_LST_ELEMENT))
                                    {
                                        // The list is recorded here and skipped; processLineRef
                                        // re-parses it from this byte offset on demand.
                                        mLnStyleLstOffset = mParsedItem.startByte;
                                        mTokenizer.skipElement();
                                    }
                                    else if (mParsedItem.isStartElement(FILL_STYLE_LST_ELEMENT))
                                    {
                                        // Offset later used by processFillRef.
                                        mFillStyleLstOffset = mParsedItem.startByte;
                                        mTokenizer.skipElement();
                                    }
                                    else if (mParsedItem.isStartElement(BG_FILL_STYLE_LST_ELEMENT))
                                    {
                                        // Offset later used by processBgFillRef.
                                        mBgFillStyleLstOffset = mParsedItem.startByte;
                                        mTokenizer.skipElement();
                                    }
                                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                                    {
                                        // Ignore any other elements
                                        mTokenizer.skipElement();
                                    }
                                }
                            }
                            else if (mParsedItem.isStartElement(COLOR_SCHEME_ELEMENT))
                            {
                                // Each recognised slot element is converted to an int colour.
                                // Unrecognised child elements are skipped, and their slots keep 0.
                                while (!foundEndColorScheme && mTokenizer.parseItem(mParsedItem))
                                {
                                    if (mParsedItem.isEndElement(COLOR_SCHEME_ELEMENT))
                                    {
                                        foundEndColorScheme = true;
                                    }
                                    else if (mParsedItem.isStartElement(DK1_ELEMENT))
                                    {
                                        mColorScheme.dk1 = parseColorDataToInt(DK1_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(LT1_ELEMENT))
                                    {
                                        mColorScheme.lt1 = parseColorDataToInt(LT1_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(DK2_ELEMENT))
                                    {
                                        mColorScheme.dk2 = parseColorDataToInt(DK2_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(LT2_ELEMENT))
                                    {
                                        mColorScheme.lt2 = parseColorDataToInt(LT2_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT1_ELEMENT))
                                    {
                                        mColorScheme.accent1 = parseColorDataToInt(ACCENT1_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT2_ELEMENT))
                                    {
                                        mColorScheme.accent2 = parseColorDataToInt(ACCENT2_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT3_ELEMENT))
                                    {
                                        mColorScheme.accent3 = parseColorDataToInt(ACCENT3_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT4_ELEMENT))
                                    {
                                        mColorScheme.accent4 = parseColorDataToInt(ACCENT4_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT5_ELEMENT))
                                    {
                                        mColorScheme.accent5 = parseColorDataToInt(ACCENT5_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(ACCENT6_ELEMENT))
                                    {
                                        mColorScheme.accent6 = parseColorDataToInt(ACCENT6_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(HLINK_ELEMENT))
                                    {
                                        mColorScheme.hlink = parseColorDataToInt(HLINK_ELEMENT);
                                    }
                                    else if (mParsedItem.isStartElement(FOLHLINK_ELEMENT))
                                    {
                                        mColorScheme.folHlink = parseColorDataToInt(FOLHLINK_ELEMENT);
                                    }
                                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                                    {
                                        // Ignore any other elements
                                        mTokenizer.skipElement();
                                    }
                                }
                            }
                            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                            {
                                // Ignore any other elements
                                mTokenizer.skipElement();
                            }
                        }
                    }
                    else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                    {
                        // Ignore any other elements
                        mTokenizer.skipElement();
                    }
                }
            }
        }
        else
        {
            // Reached when no theme or themeOverride root was found.
            throw new DocsToGoException("Unsupported Format");
        }
    }

    /**
     * Plain holder for the parsed scheme colours, read by getSchemeColor. Every field starts at 0
     * until parseTheme assigns it.
     */
    private static class XmlThemeColorScheme
    {
        int accent1;
        int accent2;
        int accent3;
        int accent4;
        int accent5;
        int accent6;
        int dk1;
        int dk2;
        int folHlink;
        int hlink;
        int lt1;
        int lt2;
        int scheme_phClr;
    }
}
