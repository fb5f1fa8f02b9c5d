/*
 * Line chart settings covering drop lines, high-low lines, up/down bars, marker display and
 * smoothing; it reports the line chart type and supplies default markers.
 */
package com.quanetro.dxtg.common.drawing.charts.types;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Marker;

//===========================================================================
public class LineChart2d
    extends BaseChart
{
    public ShapeRenderData dropLines = null;
    public ShapeRenderData hiLowLines = null;

    public boolean showMarkers = false;
    public byte smooth = LineSeries.SMOOTH_NOT_SET;

    public ShapeRenderData upBars = null;
    public ShapeRenderData downBars = null;
    public int gapWidth = 100;

    public int getChartType() { return (BaseChart.CHART_LINE); }
    
    /**
     * When no series defines a marker, a new one is made: size 7 with a symbol chosen by series
     * number if showMarkers is set, otherwise no symbol.
     */
    public Marker getMarkerForSeries(int seriesNumber)
    {
        Marker marker = super.getMarkerForSeries(seriesNumber);
        
        if (marker == null)
        {
            marker = new Marker();
            
            if (showMarkers)
            {
                marker.size = 7;
                // The symbol cycles through nine codes, so series 0 and series 9 both get symbol
                // 0.
                marker.symbol = (byte)(seriesNumber % 9);
            }
            else
                marker.symbol = Marker.SYMBOL_NONE;
        }

        return (marker);
    }
}
