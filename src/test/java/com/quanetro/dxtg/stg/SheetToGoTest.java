/*
 * Edits a new .xls workbook through ActionManager: typed values, formulas, recalculation, undo,
 * and a suspended session picked up by a new one. Every test starts from a fresh workbook with
 * editing on and closes it afterwards. Results are read with SheetSession.shown, which polls until
 * background recalculation reaches the expected string.
 */
package com.quanetro.dxtg.stg;

import static org.junit.Assert.assertEquals;

import com.quanetro.dxtg.common.android.ToGoActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new workbook edited through stg.ActionManager, as the sheet screen joins it. */
@RunWith(RobolectricTestRunner.class)
public class SheetToGoTest {
    private SheetSession screen;
    private ActionManager am;

    /**
     * A new workbook, with editing turned on before any cell is typed into.
     */
    @Before
    public void newWorkbook() throws Exception {
        screen = new SheetSession();
        am = screen.am;
        am.createDocument(new File(ToGoActivity.context.getCacheDir(), "new.xls").getPath(), 12, false);
        assertEquals("ok", screen.await());
        screen.edit();
    }

    @After
    public void close() {
        am.closeDocument();
    }

    /** Types text into a cell and commits it, as the active cell field does; the refusal message stays queued. */
    private void type(int row, int col, String text) {
        am.gotoCell(row, col, false);
        screen.entry.setLength(0);
        screen.entry.append(text);
        // The result is not asserted, so a refused entry leaves its message for the test to await.
        am.commitCellEntryField();
    }

    @Test
    public void cellsRecalculateAndUndo() throws Exception {
        type(0, 0, "Rent");
        type(1, 0, "1,200");
        type(2, 0, "3/15/2024");
        type(3, 0, "=SUM(A2,5)");
        type(4, 0, "=IF(A4>1000,\"high\",\"low\")");
        type(5, 0, "=PMT(0.05/12,12,1000)");
        type(6, 0, "=A2/0");
        type(7, 0, "=SUM(1,");
        // The unfinished formula is refused with this message and A8 stays empty.
        assertEquals("message " + ResourceManager.MESSAGE_INVALID_FORMULA_INCOMPLETE, screen.await());
        type(0, 1, "-100");
        type(1, 1, "60");
        type(2, 1, "60");
        type(3, 1, "=IRR(B1:B3)");
        assertEquals("Rent", screen.shown(0, 0, "Rent"));
        assertEquals("1,200", screen.shown(1, 0, "1,200"));
        assertEquals("3/15/2024", screen.shown(2, 0, "3/15/2024"));
        // SUM(A2,5) is 1,200 + 5 = 1,205.
        assertEquals("1,205", screen.shown(3, 0, "1,205"));
        assertEquals("high", screen.shown(4, 0, "high"));
        // PMT(0.05/12, 12, 1000) is a monthly payment of about -85.61, shown in parentheses.
        assertEquals("($85.61)", screen.shown(5, 0, "($85.61)"));
        assertEquals("#DIV/0!", screen.shown(6, 0, "#DIV/0!"));
        assertEquals("", screen.shown(7, 0, ""));
        // IRR of -100, 60, 60 is the rate r where 60/(1+r) + 60/(1+r)^2 = 100, about 0.1307, shown
        // as 13%.
        assertEquals("13%", screen.shown(3, 1, "13%"));

        // With A2 at 7, A4 becomes 7 + 5 = 12, and A5 turns low because 12 is not above 1000.
        type(1, 0, "7");
        assertEquals("12", screen.shown(3, 0, "12"));
        assertEquals("low", screen.shown(4, 0, "low"));

        // Undo restores A2 to 1,200, so A4 recalculates back to 1,205.
        am.undo();
        assertEquals("1,205", screen.shown(3, 0, "1,205"));
    }

    @Test
    public void anAbsoluteReferenceTakesItsCellsFormat() throws Exception {
        type(2, 0, "3/15/2024");
        type(5, 1, "=$A$3");
        assertEquals("3/15/2024", screen.shown(5, 1, "3/15/2024"));
    }

    /**
     * The first session leaves an unsaved edit when its connection ends. A second session opens
     * the same path with the second argument true, and sees both the edit and its undo history.
     * The first ActionManager is closed only afterwards.
     */
    @Test
    public void aSuspendedWorkbookReopensWithItsEditsAndUndoesThem() throws Exception {
        type(0, 0, "1");
        File f = new File(ToGoActivity.context.getCacheDir(), "kept.xls");
        screen.save(f.getPath());
        am.openDocument(f.getPath(), false, null);
        assertEquals("ok", screen.await());
        screen.edit();
        type(0, 0, "2");
        am.terminateDocumentConnection();
        ActionManager first = am;
        screen = new SheetSession();
        am = screen.am;
        try {
            am.openDocument(f.getPath(), true, null);
            assertEquals("ok", screen.await());
            screen.edit();
            assertEquals("2", screen.shown(0, 0, "2"));
            am.undo();
            assertEquals("1", screen.shown(0, 0, "1"));
        } finally {
            first.closeDocument();
        }
    }

    @Test
    public void substituteAndMidOnText() throws Exception {
        type(0, 0, "a-b-c");
        type(1, 0, "=SUBSTITUTE(A1,\"-\",\"+\")");
        type(2, 0, "=SUBSTITUTE(A1,\"-\",\"+\",2)");
        // 2147483647 is Integer.MAX_VALUE, a length far past the text's end: MID from position 3
        // returns the rest, b-c.
        type(3, 0, "=MID(A1,3,2147483647)");
        assertEquals("a+b+c", screen.shown(1, 0, "a+b+c"));
        assertEquals("a-b+c", screen.shown(2, 0, "a-b+c"));
        assertEquals("b-c", screen.shown(3, 0, "b-c"));
    }
}
