/*
 * Static string helpers: substring appending by offset and length, and null-aware equality.
 */
package com.quanetro.dxtg.common.glue;

public class StringUtilities
{
	public static StringBuffer append(StringBuffer strBuf, String str, int offset, int length)
	{
		// The end index is offset plus length, so offset 2 and length 3 appends the characters at
		// indexes 2 to 4.
		return strBuf.append(str, offset, offset + length);
	}

	public static boolean strEqual(String s1, String s2)
	{
		boolean rc = false;

		if ((s1 == null) && (s2 != null)) {
			;
		} else if ((s1 != null) && (s2 == null)) {
			;
		} else if ((s1 == null) && (s2 == null)) {
			rc = true;
		} else {
			rc = s1.equals(s2);
		}

		return rc;
	}
}
