/*
 * Asks the user for a document password and reports the outcome to a listener passed to the
 * constructor. onCreate sets the layout and then wires the handlers. OK passes the typed text with
 * OK_BUTTON, while the Cancel button and cancelling the dialog (such as with the back key) both
 * pass null with CANCEL_BUTTON.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.quanetro.docstogoapp.R;

/**
 * Dialog used by ToGo products to obtain document passwords from the user.
 */
public class PasswordDialog extends Dialog 
{
    /**
     * These ids are passed as the first argument of onButtonClick to say how the dialog closed.
     */
    public static final int OK_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;
    
    public interface OnButtonClickListener
    {
        /**
         * Called when the password dialog is dismissed either via the 
         * back key, OK button, or Cancel button.
         * 
         * @param buttonId button that caused the dialog to close
         * @param inputText password text
         */
        public void onButtonClick(int buttonId, String inputText);
    }
    
    /**
     * May be null; each handler checks it, so the dialog still closes without reporting.
     */
    private OnButtonClickListener mButtonListener;
    
    public PasswordDialog(Context context, OnButtonClickListener onButtonClick)
    {
        super(context);
        mButtonListener = onButtonClick;
    }
    
    /**
     * Called when the dialog is first created. 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be changed after content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.password_dialog);
        
        setupButtonHandlers();
    }
    
    private void setupButtonHandlers()
    {
        Button okButton = (Button) findViewById(R.id.password_dialog_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The field is read at click time, so the listener gets the text as it is when OK
                // is pressed.
                EditText inputText = 
                    (EditText) findViewById(R.id.password_dialog_input_id);
                
                if (mButtonListener != null)
                {
                    mButtonListener.onButtonClick(OK_BUTTON, 
                        inputText.getText().toString());
                }
                
                // dismiss does not fire the cancel listener, so an OK click produces exactly one
                // callback.
                PasswordDialog.this.dismiss();
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.password_dialog_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (mButtonListener != null)
                {
                    mButtonListener.onButtonClick(CANCEL_BUTTON, null);
                }
                
                PasswordDialog.this.dismiss();
            }
        });
        
        // Cancelling the dialog already dismisses it, so this handler only reports CANCEL_BUTTON
        // with a null password, matching the Cancel button.
        this.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                if (mButtonListener != null)
                {
                    mButtonListener.onButtonClick(CANCEL_BUTTON, null);
                }
            }
            
        });
    }
    
}
