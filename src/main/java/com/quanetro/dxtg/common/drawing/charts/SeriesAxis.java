package com.quanetro.dxtg.common.drawing.charts;

/** Series axis. */

public class SeriesAxis extends CategoryAxis
{


}
