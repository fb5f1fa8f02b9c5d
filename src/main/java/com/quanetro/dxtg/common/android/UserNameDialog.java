/*
 * Shows a dialog asking for a user name and initials, prefilled from the shared ToGoPrefs fields.
 * Pressing OK, or typing a single return character in either field, truncates both entries; if
 * both are non-empty it stores them through setUserInfo, runs the success callback and closes,
 * otherwise it shows an alert and stays open. Cancel closes it without running the callback.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;

class UserNameDialog extends Dialog
{
    private Context             mContext;
    private ToGoPrefs           mPrefs;
    private Runnable            mSuccessRunnable;
    private String              mMessage;
    
    UserNameDialog(Context context, ToGoPrefs prefs, String message, Runnable successRunnable)
    {
        super(context);

        mContext = context;
        mPrefs = prefs;
        mMessage = message;
        mSuccessRunnable = successRunnable;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.user_name_dialog);
        
        TextView tv = (TextView) findViewById(R.id.user_name_message_id);
        tv.setText(mMessage);
        
        String name = mPrefs.userName;
        // Calls length directly, so userName must already be non-null, as load ensures with its
        // empty-string default.
        if (name.length() == 0)
        {
        	name = "";
        }
        
        String initials = mPrefs.userInitials;
        if (initials.length() == 0)
        {
        	initials = "";
        }
        
        InputFilter filters [] = new InputFilter [1];
        // Catches a single typed return character, drops it so no line break enters the field, and
        // submits as OK would; input of any other length passes through unchanged.
        filters[0] = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, 
                                               Spanned dest, int dstart, int dend) 
            {
                CharSequence result = source;
                
                if (source.length() == 1) 
                {
                    if (source.charAt(0) == '\n' || source.charAt(0) == '\r')
                    {
                    	// Return key pressed.
                    	result = "";
                    	okButton();
                    }
                }
                
                return result;
            }
        };
        
        ((EditText) findViewById(R.id.user_name_name_id)).setFilters(filters);
        ((EditText) findViewById(R.id.user_name_initials_id)).setFilters(filters);
        ((EditText) findViewById(R.id.user_name_name_id)).setText(name);
        ((EditText) findViewById(R.id.user_name_initials_id)).setText(initials);
        
        // Setup the buttons
        Button okButton = (Button)findViewById(R.id.user_name_ok_button_id);
        okButton.setOnClickListener
        (
            new android.view.View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	okButton();
                }
            }
        );

        Button cancelBut = (Button)findViewById(R.id.user_name_cancel_button_id);
        cancelBut.setOnClickListener
        (
            new android.view.View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	cancelButton();
                }
            }
        );
    }

	
    private void okButton()
	{
    	String name = ((EditText) findViewById(R.id.user_name_name_id)).getText().toString();
    	String initials = ((EditText) findViewById(R.id.user_name_initials_id)).getText().toString();
    	
    	// Truncates rather than rejects: a 60-character name keeps its first 52 characters, and
    	// initials keep at most 9.
    	name = name.substring(0, Math.min(ToGoPrefs.MAX_NAME_LENGTH, name.length()));
    	initials = initials.substring(0, Math.min(ToGoPrefs.MAX_INITIALS_LENGTH, initials.length()));
    	
    	// Checked after truncation; on failure the alert appears over this dialog, which stays
    	// open so the entry can be corrected.
    	if ((name.length() == 0) || (initials.length() == 0))
        {
    		SimpleDialog.alert(mContext, DocsToGoDefs.mResources.getString(R.string.STR_NEED_VALID_USER_INFO), null);
        }
    	else
    	{
    		// Saving comes before the callback, so the callback sees the new values in prefs;
    		// dismiss comes last.
    		mPrefs.setUserInfo(name, initials);
    		mSuccessRunnable.run();
    		dismiss();
    	}
	}
    
    
    private void cancelButton()
	{
    	dismiss();
	}
}
