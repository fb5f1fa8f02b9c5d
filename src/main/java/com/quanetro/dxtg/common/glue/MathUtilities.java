/*
 * Passes each inverse trig, exponential and logarithm call unchanged to Math, so results follow
 * Math, including NaN from acos or asin outside -1 to 1.
 */
package com.quanetro.dxtg.common.glue;

/**
 * The math functions that the code calls through this class, on java.lang.Math.
 */
public class MathUtilities
    {
    public static double acos( double value )
        {
        return Math.acos( value );
        }

    public static double asin( double value )
        {
        return Math.asin( value );
        }

    public static double atan( double value )
        {
        return Math.atan( value );
        }

    public static double atan2( double y, double x )
        {
        // Takes y first, as Math.atan2 does; the result lies in -pi to pi.
        return Math.atan2( y, x );
        }

    public static double exp( double value )
        {
        return Math.exp( value );
        }

    public static double log( double value )
        {
        return Math.log( value );
        }
    }
