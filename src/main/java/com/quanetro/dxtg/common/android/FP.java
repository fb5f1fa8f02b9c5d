/*
 * Stores reals as ints scaled by 65536 and offers multiply, divide, square root and trig on them;
 * Mul and Div compute in long so the product or shifted dividend cannot overflow 32 bits.
 */
package com.quanetro.dxtg.common.android;

/**
 * 16.16 fixed point arithmetic for AndroidCanvas. Angles are in radians.
 */
class FP
{
	static int Mul( int num1, int num2 )
	{
		return (int)( ( (long)num1 * num2 ) >> 16 );
	}

	static int Div( int dividend, int divisor )
	{
		// A zero divisor throws ArithmeticException; e.g. Div(0x30000, 0x20000) gives 0x18000,
		// which is 1.5.
		return (int)( ( (long)dividend << 16 ) / divisor );
	}

	static int Sin( int angle )
	{
		return toFixed( Math.sin( toDouble( angle ) ) );
	}

	static int Cos( int angle )
	{
		return toFixed( Math.cos( toDouble( angle ) ) );
	}

	static int Tan( int angle )
	{
		return toFixed( Math.tan( toDouble( angle ) ) );
	}

	static int Sqrt( int value )
	{
		return toFixed( Math.sqrt( toDouble( value ) ) );
	}

	private static double toDouble( int fixed )
	{
		return fixed / 65536.0;
	}

	private static int toFixed( double value )
	{
		return (int)( value * 65536.0 );
	}
}
