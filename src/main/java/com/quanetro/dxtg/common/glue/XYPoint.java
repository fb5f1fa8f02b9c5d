/*
 * Holds a mutable integer x and y, both zero until set or assigned.
 */
package com.quanetro.dxtg.common.glue;

/**
 * A point.
 */
public class XYPoint
    {
    public int x;
    public int y;

    public XYPoint()
        {
        }

    public void set( int x, int y )
        {
        this.x = x;
        this.y = y;
        }
    }
