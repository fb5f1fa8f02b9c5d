/*
 * Abstract drawing surface for text layout and rendering. Subclasses supply font metrics, font
 * lookup, drawing primitives, clipping, zoom and time strings. This base keeps the shared display
 * settings, such as twips-per-pixel ratios, font size limits, selection and caret colours, and a
 * scale factor. These protected fields are meant to be set by subclasses and are read through the
 * plain getters at the end.
 */
package com.quanetro.dxtg.common.drawing.text;

public abstract class CanvasManager
{   
    protected static final int TWIPS_PER_INCH =  1440; // twips per inch

    /**
     * Captured once when the class is initialised, so every instance sees the same value.
     */
    protected static final long CREATION_TIME =  System.currentTimeMillis();
    
    // The average number of word spaces per line in a Word document
    // Used for statistical wrap width reduction
    protected static final int NUM_WS_PER_WORD_LINE   = 45;

    protected int breakLineHeight;      // line height of break chars
    protected int defaultTabStop;
    protected int lineScrollAmount;
    protected int lineThickness;        // min pixel line thickness
    protected int minNonIndentPixels;
    /**
     * There are three separate twip-to-pixel ratios, for screen, table and text. At 1440 twips per
     * inch, a value of 15 means 96 pixels per inch.
     */
    protected int screenTwipsPerPixel;// twips per pixel (screen)
    protected int minFontHeight = 6;    // smallest font to be found, in points
    protected int maxFontHeight = 48;   // largest font height, in points
    /**
     * Colours are packed ARGB ints with alpha in the top byte; 0xFF makes each default fully
     * opaque.
     */
    protected int selectionColor      = 0xFFAAAAAA; // light gray
    protected int selectedTextColor   = 0xFFFFFFFF; // white
    protected int insertionPtColor    = 0xFF0000FF; // blue
    protected int tableTwipsPerPixel;
    protected int textTwipsPerPixel;
    /**
     * getScaleFactor returns this value as is; it is separate from the float scaleFactor argument
     * of the second getFont overload.
     */
    protected int scaleFactor = 1000;

    public abstract int getAscent();
    public abstract int getDescent();
    public abstract int getAdvance(char ch);
    public abstract int getAdvance(String s);
    public abstract int getHeight();
    public abstract int getWidth();
    public abstract int getTitleBarHeight();
    public abstract void drawTitleBar(String title, int x, int y, int width, int height);
    public abstract int getFontHeight();
    public abstract int getLeading();
    public abstract void clear(int x, int y, int width, int height);
    public abstract void setColor(int color);
    public abstract void setBackgroundColor(int color);
    public abstract void setFont(Object font);
    public abstract void fillRect(int x, int y, int width, int height);
    public abstract void drawRect(int x, int y, int width, int height);
    public abstract void drawText(String s, int x, int y);
    public abstract void drawText(char ch, int x, int y);
    public abstract void drawLine(int x1, int y1, int x2, int y2);
    public abstract void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    public abstract void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    public abstract void pushClipRect(int x, int y, int width, int height);
    public abstract void popClipRect();
    /**
     * Pixels arrive as packed ARGB ints, read from rgbData starting at offset for a width by
     * height block.
     */
    public abstract void drawARGB(int[] rgbData, int offset, int x, int y, int width, int height);
    public abstract void setZoom(int zoom);
    public abstract void setGlobalAlpha(int value);
    public abstract void shiftArea(int x, int y, int width, int height, int dx, int dy);
    public abstract void translate(int x, int y);
    public abstract void setExtent(int width, int height);
    /**
     * Font families and fonts are untyped Objects, so callers pass whatever a subclass returns
     * here back into getFont, and the result of getFont into setFont.
     */
    public abstract Object getFontFamily(String name, int hint, int charSet);
    public abstract Object getFontFamily(String name, int hint, int charSet, boolean findOnly);
    public abstract Object getFont(Object fontFamObj, int fontStyle, int size);
    public abstract Object getFont(Object fontFamObj, int fontStyle, int size, float scaleFactor);
    public abstract String getCurrentTime(int flag);
    
    /**
     * Font size limits are in points and are 6 to 48 unless a subclass changes them.
     */
    public int getMinFontHeight()
    {
        return minFontHeight;
    }
    
    public int getMaxFontHeight()
    {
        return maxFontHeight;
    }

    public int getLineScrollAmount()
    {
        return lineScrollAmount;
    }

    public int getScreenTwipsPerPixel()
    {
        return screenTwipsPerPixel;
    }

    public int getMinNonIndentPixels()
    {
        return minNonIndentPixels;
    }
    
    public int getLineThickness()
    {
        return lineThickness;
    }

    public int getBreakLineHeight()
    {
        return breakLineHeight;
    }

    public int getDefaultTabStop()
    {
        return defaultTabStop;
    }

    public int getSelectionColor()
    {
        return selectionColor;
    }

    public int getSelectedTextColor()
    {
        return selectedTextColor;
    }

    public int getInsertionPointColor()
    {
        return insertionPtColor;
    }

    public int getScaleFactor()
    {
        return scaleFactor;
    }
}
