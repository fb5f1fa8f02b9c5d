/*
 * Holds three values: a short, an int and a short, 8 bytes in total.
 */
package com.quanetro.dxtg.wtg.word.doc;

final class WdPCD
	{
	short	flags;

	int		FC;

	short	PRM;
	}
