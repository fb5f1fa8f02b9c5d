package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.glue.IntVector;

//===========================================================================
public class OfPieChart
    extends PieChart2d
{
    public static final byte        OF_PIE_TYPE_BAR     = 0;
    public static final byte        OF_PIE_TYPE_PIE     = 1; // sub-pie

    public static final byte        SPLIT_AUTO          = 0; // no explicit split
    public static final byte        SPLIT_CUSTOM        = 1; // custom split
    public static final byte        SPLIT_PERCENT       = 2; // split <x%
    public static final byte        SPLIT_POSITION      = 3; // split last x
    public static final byte        SPLIT_VALUE         = 4; // split <x

    public byte                     type;
    public byte                     splitType;
    public IntVector                customSplit; // contains the indexes to move
    public double                   splitPosition; // val depending on splitType
    public int                      gapWidth; // integer percentage,
                                              // width of gap for bar of pie
    public int                      secondPieSize; // integer percentage, of
                                                   // group of categories to
                                                   // split out.
    public ShapeRenderData          seriesLines;

    /**
     * Defaults to a sub-pie with an automatic split. Gap width and second pie size both start at
     * 100 percent.
     */
    public OfPieChart()
    {
        customSplit = null;
        gapWidth = 100;
        seriesLines = null;
        secondPieSize = 100;
        splitPosition = 0.0;
        splitType = SPLIT_AUTO;
        type = OF_PIE_TYPE_PIE;
    }

    /**
     * Returns true only when idx appears in customSplit.
     */
    public boolean customSplitToSecondPie(int idx)
    {
        int i;

        if (customSplit != null)
        {
            for (i =  0; i < customSplit.size(); i++)
                if (customSplit.elementAt(i) == idx)
                    return (true);
        }

        return (false);
    }
}
