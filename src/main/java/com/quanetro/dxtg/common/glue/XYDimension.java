/*
 * Holds a mutable width and height; the copy constructor copies the two ints, so later changes to
 * either object leave the other alone.
 */
package com.quanetro.dxtg.common.glue;

/**
 * A width and a height.
 */
public class XYDimension
    {
    public int width;
    public int height;

    public XYDimension()
        {
        }

    public XYDimension( int width, int height )
        {
        set( width, height );
        }

    public XYDimension( XYDimension dimension )
        {
        set( dimension.width, dimension.height );
        }

    public void set( int width, int height )
        {
        this.width = width;
        this.height = height;
        }
    }
