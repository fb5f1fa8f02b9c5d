/*
 * Holds one package-level int constant, GENERIC_CHANGE, set to 19.
 */
package com.quanetro.dxtg.wtg;

class UndoChangeLength 
{
	static final int GENERIC_CHANGE = 19;
}
