/*
 * Holds a 26-byte record: one short makes 2 bytes and six ints 24.
 */
package com.quanetro.dxtg.wtg.word.doc;

final class WdSPA
	{
	static final int SIZE = 26;

	short	flags;

	int		xaLeft;
	int		xaRight;
	int		yaTop;
	int		yaBottom;
	int		spid;
	int		cTxbx;
	}
