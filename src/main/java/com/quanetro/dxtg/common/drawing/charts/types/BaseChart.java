/*
 * Abstract base for chart types that holds the series list, grouping mode, data labels, colour
 * variation and the ids of the chart's two axes. Subclasses report a render family through
 * getChartType: 2D fill, 3D fill or line. getMaxNumSeriesCategories scans every series to find the
 * widest data count. getMarkerForSeries looks up an explicit marker by series index, and the line
 * and scatter charts extend it with default markers.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.Marker;
import com.quanetro.dxtg.common.drawing.charts.NumberLiteral;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.charts.StringLiteral;

import java.util.Vector;

//===========================================================================
public abstract class BaseChart
{
    public static final byte        GROUP_CLUSTERED         = 0;
    public static final byte        GROUP_PERCENT_STACKED   = 1;
    public static final byte        GROUP_STACKED           = 2;
    public static final byte        GROUP_STANDARD          = 3;
    
    public static final int         CHART_2D_FILL           = 0;
    public static final int         CHART_3D_FILL           = 1;
    public static final int         CHART_LINE              = 2;

    /**
     * Holds Series objects. getMaxNumSeriesCategories needs it to be non-null, while
     * getMarkerForSeries treats null as an empty list.
     */
    public Vector series = null;
    public byte grouping = GROUP_STANDARD; // only for bar/area
    public DataLabels dLbls = null;

    public boolean varyColors = false;

    // ids of the axes assigned to this chart
    public int  axisId1 = -1;
    public int  axisId2 = -1;
    
    public BaseChart()
    {
    }
    
    /**
     * Returns the largest point count across all series, taking the greater of the longest
     * category list and the longest value list; for example, categories of 4 and 6 with value
     * lists of 5 give 6.
     */
    public int getMaxNumSeriesCategories()
    {
        int max = 0;
        int numCats = 0;
        int numVals = 0;
        
        for (int i = 0; i < series.size(); i++)
        {
            Series ser = (Series)series.elementAt(i);
            
            // This is counted for values (x) in scatter charts
            // Values로 표현될 수 있는 데이터임. 
            if (ser.catData instanceof NumberLiteral)
                numCats = Math.max(numCats, ((NumberLiteral)ser.catData).entries.length);
            else if (ser.catData instanceof StringLiteral)
                numCats = Math.max(numCats, ((StringLiteral)ser.catData).strings.size());

            // Unlike catData, the values are cast without a type check, so each series' values
            // must be a NumberLiteral; category data of any other type, or null, adds nothing to
            // numCats.
            numVals = Math.max(numVals, ((NumberLiteral)ser.values).entries.length);
        }

        max = Math.max(numVals, numCats);

        return (max);
    }

    public abstract int getChartType();

    /**
     * Returns the marker of the first series whose index field equals seriesNumber and whose
     * marker is set, or null if there is none; the match uses Series.index, not the position in
     * the vector.
     */
    public Marker getMarkerForSeries(int seriesNumber)
    {
        Marker marker = null;
        int numSeries;
        
        if (series != null)
            numSeries = series.size();
        else
            numSeries = 0;
        
        for (int i = 0; i < numSeries; i++)
        {
            // This local shadows the series field, which is why the vector is reached through
            // this.series.
            Series series = (Series)this.series.elementAt(i);
            
            if ((series.marker != null) && (series.index == seriesNumber))
            {
                marker = series.marker;
                break;
            }
        }

        return (marker);
    }
}
