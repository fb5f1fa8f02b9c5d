/*
 * Holds one 30-byte record: 10 two-byte characters make 20 bytes, three shorts 6, and one int 4.
 */
package com.quanetro.dxtg.wtg.word.doc;

public final class WdATRD
	{
	public static final int SIZE = 30;

	public char[]	xstUsrInitl = new char[10];

	public short	ibst;

	public short	ak;

	public short	grfbmc;

	public int		lTagBkmk;
	}
