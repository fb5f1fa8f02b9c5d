package com.quanetro.dxtg.wtg.android;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy Paint has all font metrics 0, so every text line is 0 px high and nothing
 * scrolls. This shadow gives text a height proportional to its size, like a real font.
 */
@Implements(Paint.class)
public class FontMetricsPaint extends ShadowPaint {
    @Implementation
    protected float getFontMetrics(Paint.FontMetrics m) {
        float size = getTextSize();
        if (m != null) {
            m.top = -1.06f * size;
            m.ascent = -0.93f * size;
            m.descent = 0.24f * size;
            m.bottom = 0.27f * size;
            m.leading = 0;
        }
        return 1.17f * size;
    }
}
