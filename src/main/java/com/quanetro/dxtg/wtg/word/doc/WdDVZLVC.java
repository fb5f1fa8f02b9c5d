/*
 * Holds a 12-byte record: three shorts make 6 bytes, one int 4, and two bytes 2.
 */
package com.quanetro.dxtg.wtg.word.doc;

public final class WdDVZLVC
	{
	public static final int SIZE = 12;

	public short	flags;

	public short	formatIndex;

	public short	autoNumberOverrideIndex;

	public int		autoNumberListIndex;

	public byte		tableLevel;

	public byte		autoNumberLevel;
	}
