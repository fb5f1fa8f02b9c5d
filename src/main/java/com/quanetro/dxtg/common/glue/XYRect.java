package com.quanetro.dxtg.common.glue;

/**
 * A rectangle given by its top left corner and its size. X2() and Y2() are the right and bottom
 * edges, one past the last point inside.
 */
public class XYRect
    {
    public int x;
    public int y;
    public int width;
    public int height;

    public XYRect()
        {
        }

    public XYRect( int x, int y, int width, int height )
        {
        set( x, y, width, height );
        }

    public void set( int x, int y, int width, int height )
        {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        }

    public void set( XYRect rect )
        {
        set( rect.x, rect.y, rect.width, rect.height );
        }

    public int X2()
        {
        return x + width;
        }

    public int Y2()
        {
        return y + height;
        }

    public boolean contains( int px, int py )
        {
        return px >= x && px < X2() && py >= y && py < Y2();
        }

    /**
     * Makes this rectangle the part that it shares with rect; an empty one when they don't meet.
     */
    public void intersect( XYRect rect )
        {
        int left = Math.max( x, rect.x );
        int top = Math.max( y, rect.y );
        int right = Math.min( X2(), rect.X2() );
        int bottom = Math.min( Y2(), rect.Y2() );
        set( left, top, Math.max( 0, right - left ), Math.max( 0, bottom - top ) );
        }
    }
