/*
 * Holds a format string, alignment and format type. reset() nulls the string and zeroes both ints.
 */
package com.quanetro.dxtg.wtg.wtgfile;

public final class AutoNumberFormat
{
    public String   formatString; // two-byte chars
    public int      alignment;
    public int      formatType;

    public void reset()
    {
        formatString = null;
        alignment = 0;
        formatType = 0;
    }
}
