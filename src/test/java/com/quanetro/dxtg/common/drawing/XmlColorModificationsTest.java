package com.quanetro.dxtg.common.drawing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** DrawingML color transforms (a:alpha, a:lumMod ...) as DrawingPart hands them on. */
public class XmlColorModificationsTest {
    private static int apply(int rgb, int... typeValuePairs) {
        XmlColorModifications mods = new XmlColorModifications();
        for (int i = 0; i < typeValuePairs.length; i += 2) {
            mods.addModification(typeValuePairs[i], typeValuePairs[i + 1]);
        }
        return mods.applyColorModifications(rgb);
    }

    @Test
    public void transformsChangeOnlyWhatTheyName() {
        // Alpha alone leaves the color as it was, though it goes through HLS and back.
        assertEquals(0x7FC0504D, apply(0xC0504D, XmlColorModifications.XML_COLOR_ELEMENT_ALPHA, 50000));
        assertEquals(0x7F808080, apply(0x808080, XmlColorModifications.XML_COLOR_ELEMENT_ALPHA, 50000));
        // lumMod 75 and lumOff 40 on top of lumMod 60: Office's "darker 25%" and "lighter 40%".
        assertEquals(0xFF376092, apply(0x4F81BD, XmlColorModifications.XML_COLOR_ELEMENT_LUM_MOD, 75));
        assertEquals(0xFF95B3D7, apply(0x4F81BD, XmlColorModifications.XML_COLOR_ELEMENT_LUM_MOD, 60,
            XmlColorModifications.XML_COLOR_ELEMENT_LUM_OFF, 40));
    }

    @Test
    public void opacityAboveFullStaysOpaque() {
        // alphaOff can take an opaque color past 100%: it stays opaque.
        assertEquals(0xFFC0504D, apply(0xC0504D, XmlColorModifications.XML_COLOR_ELEMENT_ALPHA_OFF, 20000));
    }
}
