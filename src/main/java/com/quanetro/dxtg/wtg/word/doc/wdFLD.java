/*
 * Holds a record of two single bytes, which matches SIZE 2.
 */
package com.quanetro.dxtg.wtg.word.doc;

class wdFLD
	{
	public static final int	SIZE = 2;

	byte	ch;

	byte	variant;
	}
