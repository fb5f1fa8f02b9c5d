/*
 * Writes a small .xlsx to a temporary file with ThemePartTest's theme and one chart part, then
 * loads the theme, which fills the shared font vector. The chart part is loaded next into a Chart
 * with that theme and vector, and the test reads back the title text and layout, fill and line
 * properties, error bars and data-label leader lines. load wraps test content in the same
 * chartSpace prologue so its namespace declarations stay in place.
 */
package com.quanetro.dxtg.common.drawing.charts.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.charts.Chart;
import com.quanetro.dxtg.common.drawing.charts.DataLabels;
import com.quanetro.dxtg.common.drawing.charts.ErrorBars;
import com.quanetro.dxtg.common.drawing.charts.Series;
import com.quanetro.dxtg.common.drawing.xml.ThemePart;
import com.quanetro.dxtg.common.drawing.xml.ThemePartTest;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A chart part of a .xlsx, read with its theme as Excel2007Model.parseChartPart reads it. */
public class ChartPartTest {
    /**
     * The title carries bold text "Sales" and a manual layout with x 0.25 in edge mode. The
     * chart-level spPr fills with accent1 at lumMod 75000 and draws a 12700-wide line in preset
     * dkSlateGray with a sysDot dash.
     */
    static final String CHART = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
        + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><c:chart>"
        + "<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:r><a:rPr b=\"1\"/><a:t>Sales</a:t></a:r></a:p></c:rich></c:tx>"
        + "<c:layout><c:manualLayout><c:xMode val=\"edge\"/><c:x val=\"0.25\"/></c:manualLayout></c:layout></c:title>"
        + "</c:chart><c:spPr><a:solidFill><a:schemeClr val=\"accent1\"><a:lumMod val=\"75000\"/></a:schemeClr></a:solidFill>"
        + "<a:ln w=\"12700\"><a:solidFill><a:prstClr val=\"dkSlateGray\"/></a:solidFill><a:prstDash val=\"sysDot\"/></a:ln>"
        + "</c:spPr></c:chartSpace>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chartTextLayoutAndThemeColorsAreRead() throws Exception {
        ZipArchive zip = ThemePartTest.zip(tmp.newFile("c.xlsx"),
            "xl/theme/theme1.xml", ThemePartTest.THEME, "xl/charts/chart1.xml", CHART);
        Vector fonts = new Vector();
        ThemePart theme = ThemePartTest.load(zip, fonts);
        Chart chart = new Chart(new ShapeRenderData());
        // The theme supplies scheme colors such as accent1, and the font vector is the one the
        // theme load filled.
        new ChartPart(chart).load(zip.getFileBytes("xl/charts/chart1.xml"), "xl/charts/chart1.xml", null, theme, fonts, null);

        assertEquals("Sales", chart.plainTitle);
        assertEquals(0.25, chart.title.layout.x, 0);
        assertTrue(chart.title.layout.xEdge);
        // accent1 4F81BD at 75% luminance: Office's "darker 25%", 376092.
        assertEquals(0xFF376092, chart.getProperty(5));
        // Property 14 holds the line color from the preset dkSlateGray (2F4F4F, opaque), 16 its
        // width in EMU (12700, one point), and 17 the sysDot dash as value 2.
        assertEquals(0xFF2F4F4F, chart.getProperty(14));
        assertEquals(12700, chart.getProperty(16));
        assertEquals(2, chart.getProperty(17));
    }

    /** The chart part around the given chart content, loaded as chartTextLayoutAndThemeColorsAreRead loads it. */
    private Chart load(String content) throws Exception {
        // An unnamed temporary file lets several tests build their own packages. Only the text
        // before the first <c:chart> is kept, so the default title and chart-level spPr are
        // dropped.
        ZipArchive zip = ThemePartTest.zip(tmp.newFile(),
            "xl/theme/theme1.xml", ThemePartTest.THEME, "xl/charts/chart1.xml",
            CHART.substring(0, CHART.indexOf("<c:chart>")) + "<c:chart>" + content + "</c:chart></c:chartSpace>");
        Vector fonts = new Vector();
        ThemePart theme = ThemePartTest.load(zip, fonts);
        Chart chart = new Chart(new ShapeRenderData());
        new ChartPart(chart).load(zip.getFileBytes("xl/charts/chart1.xml"), "xl/charts/chart1.xml", null, theme, fonts, null);
        return chart;
    }

    private static Series series(Chart chart) {
        // Takes the first series of the chart's type; elementAt throws if no series was parsed.
        return (Series) chart.chartType.series.elementAt(0);
    }

    @Test
    public void verticalErrorBarsKeepTheirDirection() throws Exception {
        Chart chart = load("<c:plotArea><c:barChart><c:ser><c:idx val=\"0\"/>"
            + "<c:errBars><c:errDir val=\"y\"/><c:errBarType val=\"both\"/></c:errBars></c:ser></c:barChart></c:plotArea>");
        // An errDir of y is stored as DIR_Y, not left at another direction.
        assertEquals(ErrorBars.DIR_Y, series(chart).errorBars.errDir);
    }

    @Test
    public void aSelfClosedLineBreakInTheTitleEndsThere() throws Exception {
        Chart chart = load("<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:r><a:t>Sales</a:t></a:r><a:br/><a:r><a:t>2024</a:t></a:r></a:p>"
            + "</c:rich></c:tx></c:title><c:plotArea><c:barChart><c:ser><c:idx val=\"0\"/></c:ser></c:barChart></c:plotArea>");
        // The check uses endsWith because the separator the a:br inserts is not asserted; the
        // series check below shows parsing went past the self-closed break into the plot area.
        assertTrue(chart.plainTitle.endsWith("2024"));
        assertNotNull(series(chart));
    }

    @Test
    public void leaderLinesKeepTheirOwnOutline() throws Exception {
        Chart chart = load("<c:plotArea><c:pieChart><c:ser><c:idx val=\"0\"/><c:dLbls><c:leaderLines><c:spPr><a:ln w=\"9525\"/></c:spPr>"
            + "</c:leaderLines><c:showVal val=\"1\"/></c:dLbls></c:ser></c:pieChart></c:plotArea>");
        DataLabels labels = series(chart).dLbls;
        // The 9525 width inside leaderLines lands on the leader lines' own properties and not on
        // the data labels around them.
        assertEquals(9525, labels.leaderLines.getProperty(16));
        assertNotEquals(9525, labels.getProperty(16));
    }
}
