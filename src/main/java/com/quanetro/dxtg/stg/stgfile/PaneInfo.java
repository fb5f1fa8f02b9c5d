/*
 * Holds the pane layout of a sheet view: freeze and split flags, plus, for rows and for columns, a
 * frozen count, the first visible frozen index and the first visible unfrozen index. copy
 * overwrites every field of this object from another instance.
 */
package com.quanetro.dxtg.stg.stgfile;

/**
 * Pane information for view state metadata
 *
 */
public class PaneInfo
{
    public boolean isFrozen;
    public boolean isSplit;

    // values used for both freeze panes and split panes
    public int visibleFrozenRowCount = 0;
    /**
     * Starts at -1 while the frozen count is 0, whereas the unfrozen top row starts at 0.
     */
    public int topVisibleFrozenRow = -1;

    public int topVisibleUnfrozenRow = 0;

    public int visibleFrozenColCount = 0;
    public int leftVisibleFrozenCol = -1;

    public int leftVisibleUnfrozenCol = 0;


    /**
     * Copies the fields one by one into this object, leaving pi unchanged; a null pi throws
     * NullPointerException on the first field read.
     */
    public void copy(PaneInfo pi)
    {
        isFrozen                = pi.isFrozen;
        isSplit                 = pi.isSplit;
        visibleFrozenRowCount   = pi.visibleFrozenRowCount;
        topVisibleFrozenRow     = pi.topVisibleFrozenRow;
        topVisibleUnfrozenRow   = pi.topVisibleUnfrozenRow;
        visibleFrozenColCount   = pi.visibleFrozenColCount;
        leftVisibleFrozenCol    = pi.leftVisibleFrozenCol;
        leftVisibleUnfrozenCol  = pi.leftVisibleUnfrozenCol;
    }
}
