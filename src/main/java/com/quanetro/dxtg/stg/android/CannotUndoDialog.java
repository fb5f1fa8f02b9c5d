package com.quanetro.dxtg.stg.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.quanetro.docstogoapp.R;

/**
 * Dialog that warns the user that an action cannot be undone before continuing.
 *
 */
class CannotUndoDialog extends Dialog {
    
    // Button Identifiers
    public static final int OK_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;
    
    // Member data
    private OnButtonClickListener mButtonClickListener;
    
    /**
     * Listener interface for button callbacks. 
     */
    public interface OnButtonClickListener {
        /**
         * Callback that indicates which button was clicked and the state of the checkbox.
         * @param buttonId CannotUndoDialog.OK_BUTTON or CannotUndoDialog.CANCEL_BUTTON
         * @param checked true if checkbox was checked when button was clicked, otherwise false
         */
        void onButtonClick(int buttonId, boolean checked);
    }
    
    /**
     * Constructor.
     * @param context Context of calling activity
     * @param clickListener callbacks when a button is clicked. If null, no callbacks 
     *                      are made.
     */
    public CannotUndoDialog(Context context, OnButtonClickListener clickListener) {
        super(context);
        // A null listener is allowed; every callback below checks for it, so the dialog then just
        // closes.
        mButtonClickListener = clickListener;
    }
    
    /*
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stg_cannot_undo_dialog);
        
        setButtonListeners();
    }
    
    /**
     * Initializes the buttons on this dialog.
     */
    private void setButtonListeners() {
        Button okButton = (Button) findViewById(R.id.cannot_undo_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checkbox is read at click time, so the listener gets its state just before
                // the dialog closes.
                CheckBox checkBox = (CheckBox) CannotUndoDialog.this.findViewById(
                        R.id.cannot_undo_checkbox_id);
                if (mButtonClickListener != null) {
                    mButtonClickListener.onButtonClick(OK_BUTTON, checkBox.isChecked());
                }
                // The listener runs before dismiss(). Dismissing does not fire the cancel
                // listener, so each button reports exactly once.
                CannotUndoDialog.this.dismiss();
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.cannot_undo_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mButtonClickListener != null) {
                    mButtonClickListener.onButtonClick(CANCEL_BUTTON, false);
                }
                CannotUndoDialog.this.dismiss();
            }
        });
        
        // Back-key or outside-touch cancellation reports the same result as the Cancel button:
        // CANCEL_BUTTON and false. Callers therefore see one path for every way of declining.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (mButtonClickListener != null) {
                    mButtonClickListener.onButtonClick(CANCEL_BUTTON, false);
                }
            }
            
        });
    }
}
