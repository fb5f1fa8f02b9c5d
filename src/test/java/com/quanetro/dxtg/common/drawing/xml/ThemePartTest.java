package com.quanetro.dxtg.common.drawing.xml;

import static org.junit.Assert.assertEquals;

import com.quanetro.dxtg.common.SeekableZLibStream;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.XmlColorData;
import com.quanetro.dxtg.common.drawing.text.FontInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The theme part of a .xlsx/.docx, read as the file models read it. */
public class ThemePartTest {
    public static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"T\"><a:themeElements>"
        + "<a:clrScheme name=\"T\"><a:dk1><a:sysClr val=\"windowText\" lastClr=\"000000\"/></a:dk1>"
        + "<a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1><a:dk2><a:srgbClr val=\"1F497D\"/></a:dk2>"
        + "<a:lt2><a:srgbClr val=\"EEECE1\"/></a:lt2><a:accent1><a:srgbClr val=\"4F81BD\"/></a:accent1>"
        + "<a:accent2><a:srgbClr val=\"C0504D\"/></a:accent2></a:clrScheme>"
        + "<a:fontScheme name=\"T\"><a:majorFont><a:latin typeface=\"Cambria\"/></a:majorFont>"
        + "<a:minorFont><a:latin typeface=\"Calibri\"/></a:minorFont></a:fontScheme>"
        + "<a:fmtScheme name=\"T\"><a:fillStyleLst><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>"
        + "<a:solidFill><a:schemeClr val=\"phClr\"><a:shade val=\"50000\"/></a:schemeClr></a:solidFill></a:fillStyleLst>"
        + "<a:lnStyleLst><a:ln w=\"9525\"/></a:lnStyleLst><a:bgFillStyleLst><a:noFill/></a:bgFillStyleLst>"
        + "</a:fmtScheme></a:themeElements></a:theme>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a zip package with the given parts (name, text, ...) and opens it as the models do. */
    public static ZipArchive zip(File file, String... parts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < parts.length; i += 2) {
                // Stored with size and CRC up front: the archive reader takes no data descriptors.
                byte[] data = parts[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(parts[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        ZipArchive zip = new ZipArchive();
        zip.open(file.getPath());
        return zip;
    }

    public static ThemePart load(ZipArchive zip, Vector fonts) throws Exception {
        ThemePart theme = new ThemePart();
        theme.load(new SeekableZLibStream(zip, "xl/theme/theme1.xml"), "xl/theme/theme1.xml", null, null, null, null, fonts);
        return theme;
    }

    @Test
    public void colorsFontsAndStyleReferencesComeFromTheTheme() throws Exception {
        Vector fonts = new Vector();
        ThemePart theme = load(zip(tmp.newFile("t.xlsx"), "xl/theme/theme1.xml", THEME), fonts);
        assertEquals(0x4F81BD, theme.getSchemeColor(XmlColorData.XML_SCHEME_COLOR_ACCENT1));
        assertEquals(0x000000, theme.getSchemeColor(XmlColorData.XML_SCHEME_COLOR_DK1));
        assertEquals("Cambria", ((FontInfo) fonts.elementAt(theme.getMajorFont())).name);
        assertEquals("Calibri", ((FontInfo) fonts.elementAt(theme.getMinorFont())).name);

        // A fillRef picks the n-th fill of the theme; its phClr takes the reference's own color.
        XmlColorData accent2 = new XmlColorData();
        accent2.typeOfColorFlags = XmlColorData.XML_BG_COLOR_TYPE_SCHEME_CLR;
        accent2.colorData1 = XmlColorData.XML_SCHEME_COLOR_ACCENT2;
        ShapeRenderData shape = new ShapeRenderData();
        theme.processFillRef(1, shape, accent2, null);
        assertEquals(0xFFC0504D, shape.getProperty(5));
        // The second fill shades it by half, channel by channel in log space: C0 50 4D becomes
        // 85 2F 2D (a round trip through HLS must not move the channels).
        shape = new ShapeRenderData();
        theme.processFillRef(2, shape, accent2, null);
        assertEquals(0xFF852F2D, shape.getProperty(5));
    }
}
