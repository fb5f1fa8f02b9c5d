package com.quanetro.dxtg.stg;

/**
 * STG's private version of a rectangle.
 */
public class Rect {
    /**
     * Origin plus size. No check is made on width or height, so zero or negative values are
     * accepted.
     */
    public int  topLeftX;
    public int  topLeftY;
    public int  width;
    public int  height;

    public Rect() {}
    
    public Rect(int _topLeftX, int _topLeftY, int _width, int _height) {
        topLeftX = _topLeftX;
        topLeftY = _topLeftY;
        width = _width;
        height = _height;
    }
    
    /**
     * Copy method. Copies the data in the input Rect
     * to this Rect.
     * 
     * @param copyFrom The Rect to be copied.
     */
    public void copy(Rect copyFrom) {
        // copyFrom must not be null. All four fields are assigned, so this Rect becomes an exact
        // copy.
        topLeftX = copyFrom.topLeftX;
        topLeftY = copyFrom.topLeftY;
        width = copyFrom.width;
        height = copyFrom.height;
    }
}
