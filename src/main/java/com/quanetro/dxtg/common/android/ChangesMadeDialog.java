/*
 * Shows a dialog with no title and with save, discard and cancel buttons, and reports the choice
 * to an OnButtonClickListener as OK_BUTTON, DISCARD_BUTTON or CANCEL_BUTTON. Each button calls the
 * listener first and then dismisses the dialog; cancelling the dialog, for example with the back
 * key, reports CANCEL_BUTTON.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quanetro.docstogoapp.R;

class ChangesMadeDialog
{
	interface OnButtonClickListener
	{
		public void onButtonClick(int buttonID);
	}

	static final int OK_BUTTON      = 1;
	static final int DISCARD_BUTTON = 2;
	static final int CANCEL_BUTTON  = 3;

	/**
	 * Returns true only once show() has returned; any throwable during setup, such as a view
	 * missing from the layout, is printed and yields false with no callback.
	 */
	static boolean go(Context context, final OnButtonClickListener clickListener)
	{
		boolean showedDialog = false;

		try
		{
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.changes_made_dialog);
	
			// OK button action.
			Button okBtn = (Button) dialog.findViewById(R.id.changes_made_save_button_id);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					clickListener.onButtonClick(OK_BUTTON);
					dialog.dismiss();
				}
			});
	
			// Discard button action.
			Button discardBtn = (Button) dialog.findViewById(R.id.changes_made_discard_button_id);
			discardBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					clickListener.onButtonClick(DISCARD_BUTTON);
					dialog.dismiss();
				}
			});
	
			// Cancel button action.
			Button cancelBtn = (Button) dialog.findViewById(R.id.changes_made_cancel_button_id);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick (View v) {
					clickListener.onButtonClick(CANCEL_BUTTON);
					dialog.dismiss();
				}
			});
	
			// Default cancel action is same as cancel button action.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel (DialogInterface di) {
					// There is no dismiss here because cancelling already closes the dialog, and
					// the buttons' dismiss calls do not fire this listener, so each choice is
					// reported once.
					clickListener.onButtonClick(CANCEL_BUTTON);
				}
			});
	
			dialog.show();
			
			showedDialog = true;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		return showedDialog;
	}
}
