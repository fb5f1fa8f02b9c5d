/*
 * Lets code obtain an int start position from a domain and an offset without depending on the
 * class that computes it. The lookup may throw EOFException.
 */
package com.quanetro.dxtg.wtg.word.doc;

import java.io.EOFException;

public interface TextBoxBoundsHelper
	{
	public int getTextboxStartByOffset(int domain, int offset) throws EOFException;
	}
