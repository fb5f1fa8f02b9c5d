package com.quanetro.dxtg.common;

/**
 * The Canvas class provides an interface defining Canvas methods supplied by
 * the device-specific subclass.
 *
 */

public interface Canvas {

    // baseline
    // ^    rn
    // |   /  
    // |  /__
    // | / a |
    // |/____|
    //  advance       

    // left-to-right text baseline is on the top, even when top-anchored.
    // right-to-left text baseline is always on the right edge
    
    //---------------------------------------------------------------
    // Fixed point constants

    public static final int FIX_ONE = 0x10000;
    /**
     * 16.16 fixed point: FIX_ONE and FIX_NUM both equal 1 << FIX_BITS and stand for 1.0, so 1.5 is
     * 0x18000 and 0.25 is 0x4000.
     */
    public static final int FIX_NUM = 0x10000;
    public static final int FIX_BITS = 16;

    /**
     * A plain * on two 16.16 values is scaled by 2^16 too much and overflows int quickly: 2.0 *
     * 2.0 is 0x20000 * 0x20000, which is 2^34.
     */
    public int mul(int x, int y);
    public int div(int x, int y);
    
    //---------------------------------------------------------------
    // colors
    
    public final static int RED         = 0xFFFF0000;
    /**
     * These colors are ARGB with 0xFF in the top byte, and as ints they are negative. They are not
     * interchangeable with the 24-bit ColorUtils values: ColorUtils.WHITE is 0xffffff, with a zero
     * top byte, while WHITE here is 0xFFFFFFFF.
     */
    public final static int GREEN       = 0xFF00FF00;
    public final static int BLUE        = 0xFF0000FF;
    public final static int BLACK       = 0xFF000000;
    public final static int WHITE       = 0xFFFFFFFF;
    
    //---------------------------------------------------------------
    // concept of the current state    

    /** 
     * push the current state on the stack */
    int pushState();
    
    /** 
     * pop the current state off the stack */
    int popState();
    
    /** 
     * get the number of states currently on the stack */
    int getStateDepth();
            
    //---------------------------------------------------------------
    // clear and resize methods

    /** 
     * clear the area, within the canvas, with the background color */
    void clear(int x, int y, int w, int h);

    /** 
     * reset the size of the canvas */
    void resize(int w, int h);

    /** 
     * get the width of the canvas */
    int getWidth();

    /** 
     * get the height of the canvas */
    int getHeight();

    //---------------------------------------------------------------
    // Transformations

    /** 
     * concatenate a transformation matrix with the current canvas.
     * The matrix is of the form 
     * <pre>[ m00 m01 m02 ]
     *   | m10 m11 m12 |
     *   [  0   0   1  ]</pre>
     */
    void concatenate(int m00, int m01, int m02, int m10, int m11, int m12);
    
    /** 
     * reset transformation matrix to identity */
    void resetTransformation();
    
    /** 
     * translate a tx and ty pair with respect to the current canvas */
    void translate(int tx, int ty);
    
    /** 
     * scale a sx and sy pair with respect to the current canvas */
    void scale(int sx, int sy);
    
    /**
     * skew a tx and ty pair with respect to the current canvas 
     * x_new = x + y * tx;
     * y_new = y + x * ty;
     */
    void skew(int tx, int ty);
    
    /** 
     * rotate a theta ccw with respect to the current canvas */
    void rotate(int theta);

    //--------------------------------------------------------------------
    // clipping
    
    public int getClipX();
    public int getClipY();
    public int getClipWidth();
    public int getClipHeight();

    /** 
     * set the clip to a rectangle */
    void setClipRect(int x, int y, int w, int h);

    //---------------------------------------------------------------
    // get/set color methods
    
    int getBackgroundColor();
    void setBackgroundColor(int color);
    
    int getGlobalAlpha();
    void setGlobalAlpha(int alpha);

    int getFillColor();
    int getFillAlpha();
    int getFillRule();
    int getFillType();

    void setFillColor(int color);
    void setFillAlpha(int alpha);
    void setFillRule(int rule);
    
    void setFillColor(int pixels[], int x, int y, int width, int height, int spreadType);
    void setFillColor(int bitmap[], int width);
    void setFillColor(int colors[], int positions[], int x, int y, int width, int height);
    void setFillColor(int colors[], int positions[], int cx, int cy, int radius);

    int getStrokeColor();
    int getStrokeAlpha();
    int getStrokeWidth();
    int getMiterLimit();
    
    int getLineJoin();
    int getLineCap();

    void setStrokeColor(int color);
    void setStrokeAlpha(int alpha);
    void setStrokeWidth(int width);
    void setDashPattern(int dashPattern[], int dashOffset);
    void setMiterLimit(int miterLimit);

    void setKerningEnabled(boolean enabled);
    boolean getKerningEnabled();
    
    //---------------------------------------------------------------
    // text attribute methods

    void setTextDirection(int dir);
    int getTextDirection();
    void setTextAnchor(int anchor);
    int getTextAnchor();
    
    // font methods
    Object getFontFamily(String name, int fontHint, int charSet);
    Object getFontFamily(String name, int fontHint, int charSet, boolean exactMatchOnly);
    Object setFont(String name, int fontHint, int charSet, int size, int effects);
    Object setFont(String name, int fontHint, int charSet, int size, int effects, int scaleX, int skewY, int skewX, int scaleY, int deltaX, int deltaY);
    
    void setFont(Object font);
    Object getFont(Object font, int size, int effects);
    Object getFont(Object font, int size, int effects, int scaleX, int skewY, int skewX, int scaleY, int deltaX, int deltaY);
    Object getCurrentFont();
     
    int getAscent();    
    int getDescent();       
    int getLeading();       
    int getAdvance(char[] buffer, int start, int length);
    int drawText(char[] buffer, int start, int length, int x, int y);
    int getAdvance(StringBuffer buffer, int start, int length);
    int drawText(StringBuffer buffer, int start, int length, int x, int y);
    int getAdvance(String buffer, int start, int length);
    int drawText(String buffer, int start, int length, int x, int y);

    int getAdvance(char[] buffer);
    int drawText(char[] buffer, int x, int y);
    int getAdvance(StringBuffer buffer);
    int drawText(StringBuffer buffer, int x, int y);
    int getAdvance(String buffer);
    int drawText(String buffer, int x, int y);

    int getAdvance(char buffer);
    int drawText(char buffer, int x, int y);

    // font attributes
    public final static int CHARSET_LATIN  = 0;
    /**
     * Sequential codes for the charSet parameter of getFontFamily and setFont, one value per call.
     */
    public final static int CHARSET_GB     = 1;
    public final static int CHARSET_BIG5   = 2;
    public final static int CHARSET_JIS    = 3;
    public final static int CHARSET_KOREAN = 4;
    
    /**
     * Sequential codes for the fontHint parameter; only one hint applies at a time.
     */
    public final static int FONT_HINT_SERIF = 0;
    public final static int FONT_HINT_SANS_SERIF = 1;
    public final static int FONT_HINT_MONOSPACED = 2;
    public final static int FONT_HINT_DECORATIVE = 3;
    
    /**
     * Single bits, so effects combine with |: FONT_EFFECT_BOLD | FONT_EFFECT_UNDERLINE is 5. The
     * charset, hint, anchor, direction, fill and line constants are sequential codes instead and
     * must not be OR-ed.
     */
    public final static int FONT_EFFECT_BOLD   = (1 << 0);
    public final static int FONT_EFFECT_ITALIC = (1 << 1);    
    public final static int FONT_EFFECT_UNDERLINE = (1 << 2);
    public final static int FONT_EFFECT_OUTLINE = (1 << 3);
    public final static int FONT_EFFECT_EMBOSS  = (1 << 4);
    public final static int FONT_EFFECT_ENGRAVE  = (1 << 5);
    public final static int FONT_EFFECT_DROP_SHADOW  = (1 << 6);
    
    /**
     * One anchor at a time, passed to setTextAnchor and read back from getTextAnchor.
     */
    public final static int TEXT_ANCHOR_BASELINE = 0;
    public final static int TEXT_ANCHOR_TOP = 1;
    public final static int TEXT_ANCHOR_BOTTOM = 2;
    public final static int TEXT_ANCHOR_VCENTER = 3;
    
    /**
     * Codes for setTextDirection and the direction parameter of setFont and getFont. The baseline
     * note above describes how LR and RL place the baseline.
     */
    public final static int TEXT_DIR_LR = 0;
    public final static int TEXT_DIR_RL = 1;
    public final static int TEXT_DIR_TB = 2;

    //---------------------------------------------------------------
    // draw various items to the canvas
    
    final static int FILL_RULE_EVENODD = 0;
    /**
     * Codes for setFillRule.
     */
    final static int FILL_RULE_WINDING = 1;
    
    final static int FILL_SOLID = 0;
    final static int FILL_BITMAP = 1;
    final static int FILL_TILED_BITMAP = 2;
    final static int FILL_LINEAR_GRADIENT = 3;
    final static int FILL_RADIAL_GRADIENT = 4;
    
    void shiftArea(int x, int y, int w, int h, int dx, int dy);
    
    void getScanline(int x, int y, int w, int pixels[], int components);
    void setScanline(int x, int y, int w, int pixels[], int components);

    void drawARGB(int[] pixels, int offset, int scansize, int x, int y, int width);

    void drawTo(Canvas canvas, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh);
    

    /**
     * setLineCap and setLineJoin take a parameter named flags, but these are sequential codes.
     * LINE_CAP_SQUARE | LINE_CAP_ROUND is 3, which matches no cap.
     */
    public final static int LINE_CAP_BUTT = 0;
    public final static int LINE_CAP_SQUARE = 1;
    public final static int LINE_CAP_ROUND = 2;
    
    public final static int LINE_JOIN_MITER = 0;
    public final static int LINE_JOIN_ROUND = 1;
    public final static int LINE_JOIN_BEVEL = 2;
    
    void setLineCap(int flags);
    void setLineJoin(int flags);
    
    void drawLine(int x1, int y1, int x2, int y2);

    void drawRect(int x, int y, int w, int h);
    void drawRoundedRect(int x, int y, int w, int h, int arcW, int arcH);
    
    void drawEllipse(int x, int y, int w, int h);
    
    void drawPolygon(int xPoints[], int yPoints[]);
    void drawPolygon(int xPoints[], int yPoints[], int start, int length);
    void drawPolyline(int xPoints[], int yPoints[]);
    void drawPolyline(int xPoints[], int yPoints[], int start, int length);
    
    void drawArc(int x, int y, int w, int h, int a, int l);
    void drawArc(int x, int y, int w, int h, int a1x, int a1y, int a2x, int a2y);
    
    void drawChord(int x, int y, int w, int h, int a, int l);
    void drawChord(int x, int y, int w, int h, int a1x, int a1y, int a2x, int a2y);
    
    void drawPie(int x, int y, int w, int h, int a, int l);
    void drawPie(int x, int y, int w, int h, int a1x, int a1y, int a2x, int a2y);

    //---------------------------------------------------------------
    // manipulate Paths
    Object createPath();
    void releasePath(Object path);
    
    void moveTo(Object path, int x, int y);
    void lineTo(Object path, int x, int y);
    
    void quadraticBezierCurveTo(Object path, int x1, int y1, int x, int y);
    void cubicBezierCurveTo(Object path, int x1, int y1, int x2, int y2, int x, int y);
    void closePath(Object path);

    void drawPath(Object path);
    void clipPath(Object path);

    // miscellaneous math functions
    int sin(int value);
    int cos(int value);
    int tan(int value);
    int atan2(int y, int x);    
    int distance(int x, int y);
    int sqrt(int value);
}
