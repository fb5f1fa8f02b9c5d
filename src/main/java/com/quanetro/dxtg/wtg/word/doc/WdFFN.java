/*
 * Holds the fields of a font table entry, with fixed 10-byte and 24-byte arrays that addFont
 * writes in that order.
 */
package com.quanetro.dxtg.wtg.word.doc;

final class WdFFN
	{
	byte	cbFfnM1;

	byte	prq;

	short	wWeight;

	byte	chs;

	byte	ixchSzAlt;

	byte[]	panose;

	byte[]	fs;

	WdFFN()
		{
		panose = new byte[10];
		fs = new byte[24];
		}
	}
