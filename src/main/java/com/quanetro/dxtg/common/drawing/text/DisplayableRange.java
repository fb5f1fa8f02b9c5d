/*
 * Data range whose extra flag bits mark field definitions, field values and hidden text; these sit
 * above the two DataRange bits, so they do not clash.
 */
package com.quanetro.dxtg.common.drawing.text;

public class DisplayableRange
    extends DataRange
{
    final public static int FIELD_DEFINITION   = 0x0010;
    final public static int FIELD_VALUE        = 0x0020;
    final public static int HIDDEN_TEXT        = 0x0040;
}
