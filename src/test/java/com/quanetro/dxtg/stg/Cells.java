/*
 * Test helpers that read cell text, sheet names and sizes back through an ActionManager. Column
 * widths and row heights come from its private model, reached by reflection.
 */
package com.quanetro.dxtg.stg;

import java.lang.reflect.Field;

/** Test helper: reads cells back through the ActionManager (shown() moves the selection). */
public final class Cells {
    /**
     * Only static helpers, so no instances.
     */
    private Cells() {}

    /**
     * Moves the active cell first, because getActiveCellContents reads only the active cell.
     */
    public static String shown(ActionManager am, int row, int col) {
        am.gotoCell(row, col, false);
        return am.getActiveCellContents();
    }

    public static String active(ActionManager am) {
        return am.getActiveCellContents();
    }

    public static String name(ActionManager am, int sheet) {
        return am.getSheetName(sheet);
    }

    public static int columnWidth(ActionManager am, int col) throws Exception {
        return model(am).getColumnWidth(am.getActiveSheetIndex(), col);
    }

    public static int rowHeight(ActionManager am, int row) throws Exception {
        return model(am).getRowHeight(am.getActiveSheetIndex(), row);
    }

    /**
     * Reads the private mModel field by reflection. This throws if the field is renamed or
     * removed.
     */
    private static SheetToGoModel model(ActionManager am) throws Exception {
        Field f = ActionManager.class.getDeclaredField("mModel");
        f.setAccessible(true);
        return (SheetToGoModel) f.get(am);
    }
}
