package com.quanetro.dxtg.wtg.wtgfile;

/**
 * Alignment and leader choices for one absolutely positioned tab.
 */
public class AbsolutelyPositionedTabInfo
{
    public int alignment;      /* Value of TAB_ALIGN_* specifying the
                                  required alignment of the tab stop */
    public int leader;         /* Value of TAB_LEADER_* specifying the
                                  type of tab leader required */
}
