/*
 * Holds a 4-byte record made of two shorts.
 */
package com.quanetro.dxtg.wtg.word.doc;

final class WdBKF
	{
	static final int SIZE = 4;

	short			ibkl;
	short			itcFirst;
	}
