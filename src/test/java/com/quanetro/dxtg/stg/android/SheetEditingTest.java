/*
 * Drives cell editing on a fresh workbook through the same menu items, key events and dialogs a
 * user touches, then checks the engine through the shared ActionManager and the Cells helpers. The
 * @Before method starts a new sheet screen for each test, so no sheet state carries from one test
 * to the next. Most steps follow one pattern. The test moves the active cell with gotoCell, where
 * a true last argument extends the selection from the previous cell. It then fires a menu item or
 * key, answers any dialog, and polls with assertShown until recalculation shows the expected text.
 */
package com.quanetro.dxtg.stg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.Cells;
import com.quanetro.dxtg.stg.UICellFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Cell editing on a new workbook, through the sheet screen's menus, keys and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SheetEditingTest extends SheetScreen {
    @Before
    public void newWorkbook() {
        // A null path answers the welcome screen with a new workbook instead of opening a file.
        start(null);
    }

    @Test
    public void editCellCommitsOrCancels() {
        type(0, 0, "12");
        type(1, 0, "=A1*2");
        // With A1 at 12, A2's =A1*2 shows 24.
        assertShown("24", 1, 0);
        menu(R.id.edit_submenu_editcell_id);
        enter("99");
        // Cancelling throws away the typed 99, so A2 still shows the formula's 24.
        menu(R.id.activecell_menu_cancel_id);
        assertShown("24", 1, 0);
        // typing on the grid starts over the active cell's content
        activity.mMainField.getText().append("7");
        idle();
        // After idle, the typed 7 has moved out of the grid field, and the entry field holds only
        // the 7 rather than A2's formula.
        assertEquals("", activity.mMainField.getText().toString());
        assertEquals("7", activity.mActiveCellField.getText().toString());
        key(activity.mActiveCellField, KeyEvent.KEYCODE_ENTER);
        // Enter commits the 7 over A2's formula.
        assertShown("7", 1, 0);
    }

    @Test
    public void roundOfAHalfStoredJustBelowGoesUp() {
        // The double nearest 1.005 lies just below it, so plain binary rounding would give 1.00,
        // but the engine must show 1.01.
        type(0, 0, "=ROUND(1.005,2)");
        assertShown("1.01", 0, 0);
    }

    @Test
    public void enterOnAnIncompleteFormulaKeepsTheEntryField() {
        am.gotoCell(0, 0, false);
        enter("=SUM(B2:");
        // The formula stops after the colon, so Enter does not commit it and focus stays in the
        // entry field.
        key(activity.mActiveCellField, KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.mActiveCellField.hasFocus());
    }

    @Test
    public void keysMoveAndExtendTheSelection() {
        type(0, 0, "1");
        type(1, 0, "2");
        type(2, 0, "3");
        am.gotoCell(0, 0, false);
        // From A1, Down moves to A2, whose value is 2.
        key(activity.mMainField, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2", Cells.active(am));
        // Only a down event is sent, with Shift in its meta state, so the selection grows from A2
        // to A3 instead of moving.
        activity.mMainField.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0, KeyEvent.META_SHIFT_ON));
        key(activity.mMainField, KeyEvent.KEYCODE_DEL);
        // Delete clears both selected cells, A2 and A3, while A1 keeps its 1.
        assertShown("1", 0, 0);
        assertShown("", 1, 0);
        assertShown("", 2, 0);
    }

    @Test
    public void cellReferencePickedWhileEditing() {
        type(0, 0, "5");
        // B1 is the cell being edited, and A1 holds the 5 that the reference should reach.
        am.gotoCell(0, 1, false);
        enter("=");
        menu(R.id.activecell_menu_cellreference_id);
        assertEquals(ActionManager.MODE_SELECTING_CELL_REFERENCE, am.getMode());
        // In reference mode, Left moves the picked cell from B1 to A1.
        key(activity.mMainField, KeyEvent.KEYCODE_DPAD_LEFT);
        menu(R.id.cellrefmode_menu_commit_id);
        // Committing the pick appends A1 after the typed equals sign.
        assertEquals("=A1", activity.mActiveCellField.getText().toString());
        // The IME done action commits the entry just as Enter does.
        activity.mActiveCellField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertShown("5", 0, 1);
    }

    @Test
    public void insertFunctionFromItsList() {
        am.gotoCell(0, 0, false);
        menu(R.id.insert_submenu_function_id);
        // The function list is launched for a result, so the test builds that activity itself from
        // the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        InsertFunctionActivity functions = Robolectric.buildActivity(InsertFunctionActivity.class, started.intent).setup().get();
        ListView list = functions.findViewById(R.id.insert_function_function_list_id);
        // Each row is rendered through the adapter to find the one whose text starts with PI(.
        // Clicking that row sets the list activity's result.
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().startsWith("PI(")) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        Intent result = shadowOf(functions).getResultIntent();
        // The result goes back to the sheet screen as if the list activity had finished.
        shadowOf(activity).receiveResult(started.intent, shadowOf(functions).getResultCode(), result);
        assertEquals("=PI()", activity.mActiveCellField.getText().toString());
        key(activity.mActiveCellField, KeyEvent.KEYCODE_ENTER);
        // Pi is shown to ten significant digits.
        assertShown("3.141592654", 0, 0);
    }

    @Test
    public void autoSumAddsTheColumnAbove() {
        type(0, 0, "1");
        type(1, 0, "2");
        am.gotoCell(2, 0, false);
        menu(R.id.insert_submenu_autosum_id);
        // The first AutoSum entry sums the filled cells above A3, here A1:A2, so 1 + 2 gives 3.
        choose(0);
        assertEquals("=SUM(A1:A2)", activity.mActiveCellField.getText().toString());
        key(activity.mActiveCellField, KeyEvent.KEYCODE_ENTER);
        assertShown("3", 2, 0);
    }

    @Test
    public void formatCellSetsBold() {
        type(0, 0, "x");
        am.gotoCell(0, 0, false);
        menu(R.id.format_submenu_cell_id);
        ((CheckBox) dialog().findViewById(R.id.format_cell_bold_checkbox_id)).performClick();
        // The checkbox click turned bold on, and OK applies it to the active cell A1.
        click(R.id.format_cell_ok_button_id);
        UICellFormat format = new UICellFormat();
        am.getUICellFormat(format);
        // getUICellFormat fills the passed object with the active cell's format.
        assertTrue(format.getIsBold());
    }

    @Test
    public void aTextColorPickedInFormatCellIsRedrawnOnItsButton() {
        type(0, 0, "x");
        menu(R.id.format_submenu_cell_id);
        View button = dialog().findViewById(R.id.format_cell_textcolor_button_id);
        button.performClick();
        // Clearing the flag after the picker opens means only the colour pick itself can satisfy
        // the later check.
        shadowOf(button).clearWasInvalidated();
        ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.color_picker_colorgrid_id)).getChildAt(0)).getChildAt(1).performClick();
        // Picking the second swatch in the grid's first row must redraw the colour button.
        assertTrue(shadowOf(button).wasInvalidated());
    }

    @Test
    public void formatCellKeepsMixedUnderlinesItDidNotTouch() {
        type(0, 0, "x");
        type(1, 0, "y");
        am.gotoCell(0, 0, false);
        UICellFormat format = new UICellFormat();
        am.getUICellFormat(format);
        // Only A1 gets this underline, so A1 and A2 differ in underline once both are selected.
        format.setUnderline(128);
        am.setUICellFormat(format);
        // The true argument extends the selection from A1 to A2.
        am.gotoCell(1, 0, true);
        menu(R.id.format_submenu_cell_id);
        ((CheckBox) dialog().findViewById(R.id.format_cell_bold_checkbox_id)).performClick();
        // The dialog changed only bold, so OK must bold both cells without replacing A1's
        // underline with A2's.
        click(R.id.format_cell_ok_button_id);
        am.gotoCell(0, 0, false);
        format = new UICellFormat();
        am.getUICellFormat(format);
        assertTrue(format.getIsBold());
        assertEquals(128, format.getUnderline());
    }

    @Test
    public void sortLeavesAHiddenRowInPlace() {
        type(1, 0, "3");
        type(2, 0, "9");
        type(3, 0, "1");
        type(4, 0, "2");
        am.gotoCell(2, 0, false);
        // The third row (index 2), holding 9, is hidden before the sort.
        menu(R.id.row_submenu_hiderow_id);
        am.gotoCell(1, 0, false);
        am.gotoCell(4, 0, true);
        menu(R.id.format_submenu_sort_id);
        // The sort covers indexes 1 to 4, which hold 3, 9, 1 and 2.
        click(R.id.sort_ok_button_id);
        // The visible rows take 1, 2 and 3 in order, while the hidden 9 stays at index 2.
        assertShown("1", 1, 0);
        assertShown("9", 2, 0);
        assertShown("2", 3, 0);
        assertShown("3", 4, 0);
    }

    @Test
    public void sortOrdersTheSelection() {
        type(0, 0, "n");
        type(1, 0, "3");
        type(2, 0, "1");
        type(3, 0, "2");
        am.gotoCell(0, 0, false);
        am.gotoCell(3, 0, true);
        menu(R.id.format_submenu_sort_id);
        // The dialog starts with its header box checked here, so the first row, n, stays on top
        // and only the three numbers below it are sorted.
        assertTrue(((CheckBox) dialog().findViewById(R.id.sort_header_check_box)).isChecked());
        click(R.id.sort_ok_button_id);
        assertShown("n", 0, 0);
        assertShown("1", 1, 0);
        assertShown("2", 2, 0);
        assertShown("3", 3, 0);
    }

    @Test
    public void cutCopyPasteUndoRedo() {
        type(0, 0, "7");
        am.gotoCell(0, 0, false);
        menu(R.id.edit_submenu_copy_id);
        am.gotoCell(0, 1, false);
        menu(R.id.edit_submenu_paste_id);
        // Copy then paste puts 7 in B1, and A1 keeps its 7.
        assertShown("7", 0, 1);
        // Cut takes B1, which is still the active cell after the paste.
        menu(R.id.edit_submenu_cut_id);
        am.gotoCell(0, 2, false);
        menu(R.id.edit_submenu_paste_id);
        assertShown("", 0, 1);
        assertShown("7", 0, 2);
        // Undo reverses the last paste: B1 gets its 7 back and C1 is empty again.
        menu(R.id.edit_submenu_undo_id);
        assertShown("7", 0, 1);
        assertShown("", 0, 2);
        menu(R.id.edit_submenu_redo_id);
        assertShown("7", 0, 2);
    }

    @Test
    public void insertAndDeleteRowsAndColumnsAfterTheWarning() {
        type(0, 0, "1");
        am.gotoCell(0, 0, false);
        // Inserting rows shows the cannot-undo warning. Checking its box before OK stops the
        // warning from coming back for row inserts.
        menu(R.id.insert_submenu_rows_id);
        ((CheckBox) dialog().findViewById(R.id.cannot_undo_checkbox_id)).setChecked(true);
        click(R.id.cannot_undo_ok_button_id);
        // The new row at A1 pushes the 1 down to A2.
        assertShown("1", 1, 0);
        am.gotoCell(0, 0, false);
        menu(R.id.insert_submenu_columns_id);
        // Cancel leaves the sheet as it was, so the 1 stays in A2.
        click(R.id.cannot_undo_cancel_button_id);
        assertShown("1", 1, 0);
        am.gotoCell(0, 0, false);
        menu(R.id.insert_submenu_columns_id);
        click(R.id.cannot_undo_ok_button_id);
        // The inserted column moves the 1 from A2 to B2.
        assertShown("1", 1, 1);
        am.gotoCell(0, 0, false);
        menu(R.id.delete_submenu_column_id);
        click(R.id.cannot_undo_ok_button_id);
        // Deleting column A moves the 1 back to A2.
        assertShown("1", 1, 0);
        am.gotoCell(0, 0, false);
        menu(R.id.delete_submenu_row_id);
        click(R.id.cannot_undo_ok_button_id);
        // Deleting row 1 moves the 1 back to A1.
        assertShown("1", 0, 0);
        // the warning turned off for inserting rows: no dialog this time
        am.gotoCell(0, 0, false);
        menu(R.id.insert_submenu_rows_id);
        assertShown("1", 1, 0);
    }

    @Test
    public void deletingRowsAcrossRow8192KeepsTheRowsAboveAndMovesTheRowsBelow() {
        type(8187, 0, "kept");
        type(8190, 0, "gone");
        type(8192, 0, "gone too");
        type(8195, 0, "moved");
        type(8197, 0, "moved too");
        // Rows 8190 to 8194, five rows in all, are selected and deleted, taking "gone" and "gone
        // too". Row 8187 lies above the selection and stays, while 8195 and 8197 shift up by five
        // to 8190 and 8192.
        am.gotoCell(8190, 0, false);
        am.gotoCell(8194, 0, true);
        menu(R.id.delete_submenu_row_id);
        click(R.id.cannot_undo_ok_button_id);
        assertShown("kept", 8187, 0);
        assertShown("moved", 8190, 0);
        assertShown("moved too", 8192, 0);
    }

    @Test
    public void insertedColumnTakesTheFormatOfTheThirdRowLeftOfIt() {
        type(2, 0, "x");
        type(0, 1, "y");
        am.gotoCell(2, 0, false);
        // Bold is set on A3, row index 2 of column A.
        menu(R.id.format_submenu_cell_id);
        ((CheckBox) dialog().findViewById(R.id.format_cell_bold_checkbox_id)).performClick();
        click(R.id.format_cell_ok_button_id);
        am.gotoCell(0, 1, false);
        // A column is inserted at B from B1, so the new column sits to the right of A.
        menu(R.id.insert_submenu_columns_id);
        click(R.id.cannot_undo_ok_button_id);
        am.gotoCell(2, 1, false);
        UICellFormat format = new UICellFormat();
        am.getUICellFormat(format);
        // B3 in the new column, on the same row as the bold A3, must carry bold.
        assertTrue(format.getIsBold());
    }

    @Test
    public void hideUnhideSelectAndAutofit() throws Exception {
        type(0, 0, "a rather long piece of text");
        am.gotoCell(1, 0, false);
        menu(R.id.row_submenu_hiderow_id);
        // A hidden row has zero height.
        assertEquals(0, Cells.rowHeight(am, 1));
        am.gotoCell(0, 0, false);
        am.gotoCell(2, 0, true);
        // Selecting rows 1 to 3, which surround the hidden row 2, lets unhide restore it.
        menu(R.id.row_submenu_unhiderow_id);
        assertNotEquals(0, Cells.rowHeight(am, 1));
        am.gotoCell(0, 1, false);
        // This item id hides the active column, B here, whose width becomes zero.
        menu(R.id.column_submenu_hiderow_id);
        assertEquals(0, Cells.columnWidth(am, 1));
        am.gotoCell(0, 0, false);
        am.gotoCell(0, 2, true);
        menu(R.id.column_submenu_unhiderow_id);
        assertNotEquals(0, Cells.columnWidth(am, 1));
        int width = Cells.columnWidth(am, 0);
        am.gotoCell(0, 0, false);
        menu(R.id.column_submenu_select_id);
        // A1's long text makes autofit give column A a width different from before.
        menu(R.id.column_submenu_autofit_id);
        assertNotEquals(width, Cells.columnWidth(am, 0));
        type(0, 1, "b");
        am.gotoCell(0, 1, false);
        // Selecting the row from B1 also covers A1, so Delete clears A1's long text.
        menu(R.id.row_submenu_select_id);
        key(activity.mMainField, KeyEvent.KEYCODE_DEL);
        assertShown("", 0, 0);
    }

    @Test
    public void worksheetsInsertSwitchAndDelete() {
        int count = am.getSheetCount();
        // The insert-sheet dialog asks for the new sheet's name.
        menu(R.id.insert_submenu_sheet_id);
        ((EditText) dialog().findViewById(R.id.insert_sheet_name_edittext_id)).setText("Data");
        click(R.id.insert_sheet_ok_button_id);
        assertEquals(count + 1, am.getSheetCount());
        // The new sheet takes the next index, which equals the old count.
        assertEquals("Data", Cells.name(am, count));
        menu(R.id.view_submenu_worksheets_id);
        // The worksheet list rows follow sheet indexes, so row 0 picks the first sheet and row
        // count picks the new one.
        choose(0);
        assertEquals(0, am.getActiveSheetIndex());
        menu(R.id.view_submenu_worksheets_id);
        choose(count);
        assertEquals(count, am.getActiveSheetIndex());
        // Deleting the active new sheet brings the count back to what it was.
        menu(R.id.delete_submenu_sheet_id);
        assertEquals(count, am.getSheetCount());
    }

    @Test
    public void freezeAndUnfreezePanes() {
        am.gotoCell(2, 2, false);
        // Freezing at C3 leaves the sheet with frozen panes.
        menu(R.id.view_submenu_freezepanes_id);
        assertTrue(am.doesActiveSheetHaveFrozenPanes());
        menu(R.id.view_submenu_unfreezepanes_id);
        assertFalse(am.doesActiveSheetHaveFrozenPanes());
    }

    @Test
    public void goToHomeEndAndCell() {
        type(4, 2, "end");
        type(0, 0, "home");
        // End goes to the last row, then along it to the last column; Home likewise
        menu(R.id.view_submenu_go_id);
        choose(1);
        menu(R.id.view_submenu_go_id);
        choose(1);
        assertEquals("end", Cells.active(am));
        menu(R.id.view_submenu_go_id);
        choose(0);
        menu(R.id.view_submenu_go_id);
        choose(0);
        assertEquals("home", Cells.active(am));
        menu(R.id.view_submenu_go_id);
        choose(2);
        // The third Go entry asks for a reference. Lowercase c5 is accepted and reaches row 4,
        // column 2, the "end" cell.
        input("c5");
        assertEquals("end", Cells.active(am));
        menu(R.id.view_submenu_go_id);
        choose(2);
        input("IW1");
        // IW1 is rejected with the invalid reference alert, and the active cell stays on C5.
        assertEquals(activity.getString(R.string.STR_INVALID_97_CELL_REFERENCE), alertText());
        assertEquals("end", Cells.active(am));
    }

    @Test
    public void zoomIsSetAndKept() {
        menu(R.id.view_submenu_zoom_id);
        choose(0);
        // The first zoom entry is 200 percent.
        assertEquals(SheetToGoPrefs.ZOOM_LEVEL_200_PERCENT, am.getZoom());
        // Loading a fresh prefs object from storage shows the zoom was saved, not just set on the
        // engine.
        SheetToGoPrefs prefs = new SheetToGoPrefs(activity);
        prefs.load();
        assertEquals(SheetToGoPrefs.ZOOM_LEVEL_200_PERCENT, prefs.zoomLevel);
    }

    @Test
    public void cellCommentsInsertViewDelete() {
        am.gotoCell(0, 0, false);
        // Inserting a comment first asks for a user name and initials, then for the comment text.
        menu(R.id.insert_submenu_cellcomment_id);
        ((EditText) dialog().findViewById(R.id.user_name_name_id)).setText("Ann Lee");
        ((EditText) dialog().findViewById(R.id.user_name_initials_id)).setText("AL");
        click(R.id.user_name_ok_button_id);
        input("Check this");
        assertTrue(am.doesActiveCellHaveComment());
        menu(R.id.view_submenu_viewcellcomment_id);
        // Viewing the comment shows its text in a simple alert.
        assertTrue(alertText().contains("Check this"));
        menu(R.id.delete_submenu_cellcomment_id);
        assertFalse(am.doesActiveCellHaveComment());
    }
}
