/*
 * Scatter chart settings whose style code decides whether lines, smoothing and markers are shown;
 * it reports the line chart type and supplies default markers.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.charts.Marker;

//===========================================================================
public class ScatterChart
    extends BaseChart
{
    public static final byte        STYLE_NONE          = 0;
    public static final byte        STYLE_MARKER        = 1;
    public static final byte        STYLE_LINE          = 2;
    public static final byte        STYLE_LINE_MARKER   = 3;
    public static final byte        STYLE_SMOOTH        = 4;
    public static final byte        STYLE_SMOOTH_MARKER = 5;

    /**
     * Holds one of the STYLE_ constants. No constructor sets it, so it starts at 0, which is
     * STYLE_NONE.
     */
    public byte                     scatterStyle;

    public int getChartType() { return (BaseChart.CHART_LINE); }
    
    /**
     * Uses a series' own marker if it has one. Otherwise only the three marker styles get a
     * default size-7 marker, and every other style gets no symbol.
     */
    public Marker getMarkerForSeries(int seriesNumber)
    {
        Marker marker = super.getMarkerForSeries(seriesNumber);
        
        if (marker == null)
        {
            marker = new Marker();
            
            if ((scatterStyle == STYLE_MARKER) ||
                (scatterStyle == STYLE_LINE_MARKER) ||
                (scatterStyle == STYLE_SMOOTH_MARKER))
            {
                marker.size = 7;
                // The symbol cycles every nine series; for example, series 11 gets symbol 2.
                marker.symbol = (byte)(seriesNumber % 9);
            }
            else
                marker.symbol = Marker.SYMBOL_NONE;
        }

        return (marker);
    }
}
