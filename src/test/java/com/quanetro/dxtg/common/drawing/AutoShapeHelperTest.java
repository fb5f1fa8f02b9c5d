/*
 * Looks up a preset shape's type by name, lays it out in 100×50 bounds, and rounds the resulting
 * 16.16 fixed-point outline points to whole units for comparison.
 */
package com.quanetro.dxtg.common.drawing;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Preset shape geometry from the class-path preset shape definitions. */
public class AutoShapeHelperTest {
    private static int[] points(String preset, int flags) {
        ShapeRenderData shape = new ShapeRenderData();
        // An unknown preset name gives null here, and unboxing it throws.
        shape.shapeType = (Integer) AutoShapeHelper.SHAPE_NAME_HASH.get(preset);
        shape.shapeFlags = flags;
        Rect bounds = new Rect();
        bounds.set(0, 0, 100, 50);
        ShapeInfo info = new ShapeInfo();
        new AutoShapeHelper().getAutoShapeInfo(true, shape, bounds, info);
        int[] xy = new int[info.mXPoints.size() * 2];
        for (int i = 0; i < info.mXPoints.size(); i++) {
            // Adding 0x8000, half a unit, before shifting right by 16 rounds to the nearest
            // integer; for example, 0x328000 (50.5) becomes 0x330000 >> 16 = 51.
            xy[2 * i] = (info.mXPoints.elementAt(i) + 0x8000) >> 16;
            xy[2 * i + 1] = (info.mYPoints.elementAt(i) + 0x8000) >> 16;
        }
        return xy;
    }

    @Test
    public void presetGeometryFollowsTheDefinitionsAdjustValuesAndFlips() {
        // triangle: apex at adj (50000 = centre); rtTriangle mirrored by flipH (0x40).
        assertArrayEquals(new int[] {0, 50, 50, 0, 100, 50}, points("triangle", 0));
        // Flag 0x40 flips the right triangle horizontally within the same 100×50 bounds.
        assertArrayEquals(new int[] {100, 50, 100, 0, 0, 50}, points("rtTriangle", 0x40));
    }
}
