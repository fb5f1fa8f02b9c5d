/*
 * Holds a 22-byte record: five ints make 20 bytes and one short 2.
 */
package com.quanetro.dxtg.wtg.word.doc;

public final class WdTXBXS
	{
	public static final int SIZE = 22;

	public int		cTxbx;

	public int		reserved;

	public int		lid;

	public int		txidUndo;

	public int		cReusable;

	public short	fReusable;
	}
