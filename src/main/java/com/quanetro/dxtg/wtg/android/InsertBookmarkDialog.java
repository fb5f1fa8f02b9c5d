/*
 * Collects a bookmark name in a title-less dialog and passes it to the ActionManager for
 * insertion. The name field's input filter limits the length and turns Enter into a submit, the OK
 * button also submits, and Cancel only dismisses. Submitting trims the name and checks it with the
 * ActionManager. A valid new name is inserted and the dialog closes; a name already in use needs a
 * Yes first; an invalid name shows an alert and leaves the dialog open.
 */
package com.quanetro.dxtg.wtg.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.WordToGo;

/**
 * A Dialog instance for 'insert bookmark'.
 */
class InsertBookmarkDialog extends Dialog
{
    /**
     * Parent context for the confirmation and alert dialogs raised while validating.
     */
    private Context mContext;
    private ActionManager mActionManager;

    InsertBookmarkDialog(Context context, ActionManager actionManager)
    {
        super(context);
        mContext = context;
        mActionManager = actionManager;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wtg_insert_bookmark_dialog);
        
        final EditText bookMarkEditor = (EditText)findViewById(R.id.insert_bookmark_name_id);
        
        /* add a filter for the name length and newline characters */
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter() {
               public CharSequence filter(CharSequence source,
                       int start, int end, Spanned dest, int dstart, int dend) {
                  // Accepts input only while the current text length plus the incoming text stays
                  // at most 40, or the input is a single newline reaching 41. Example: with 40
                  // characters, typing 'a' gives 41 and is rejected, while pressing Enter gives 41
                  // and is accepted. Length is counted on the whole current text, not on dest or
                  // the replaced range.
                  if ((bookMarkEditor.length()+source.length() <= 41) &&
                      (bookMarkEditor.length()+source.length()!=41 ||
                       (source.length() == 1 && (source.charAt(0)=='\n' || source.charAt(0)=='\r')))){
                      // A newline that passed the length check submits instead of being inserted.
                      if (source.length() == 1 && (source.charAt(0)=='\n' || source.charAt(0)=='\r')){
                          /* newline char */
                          validateInputAndDismiss();
                          // Returning an empty string drops the newline, so the name never
                          // contains a line break.
                          return "";
                      }
                      return source;
                  }else{
                      // Rejected input is dropped.
                      return "";
                  }
               }
        };

        bookMarkEditor.setFilters(filterArray);

        Button okButton = (Button)findViewById(R.id.insert_bookmark_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                validateInputAndDismiss(); 
            }
        });

        Button cancelButton = (Button)findViewById(R.id.insert_bookmark_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ dismiss(); }
        });
    }
    
    private void validateInputAndDismiss()
    {
        EditText nameField = (EditText)findViewById(R.id.insert_bookmark_name_id);
        final String name = nameField.getText().toString().trim();
        
        if (mActionManager.isValidBookmarkName(name))
        {
            // An unused name is inserted at once and the dialog closes.
            if (!mActionManager.isBookmarkNameInUse(name))
            {
                mActionManager.insertBookmark(name);
                dismiss();             
            }
            else
            {
                SimpleDialog.askYesNo(
                        mContext,
                        WordToGo.mResources.getString(R.string.STR_BOOKMARK_NAME_IN_USE),
                        new SimpleDialog.OnAnswerListener() {
                            public void onAnswer(int answer, boolean back_button) {                	
                                switch (answer) {
                                // Only answer 1 inserts under the existing name and closes; any
                                // other answer leaves the dialog open for editing.
                                case 1:
                                    mActionManager.insertBookmark(name);
                                    dismiss();    
                                    break;
                                }
                            }                
                        }
                );                
            }
        }
        else
        {
            // On an invalid name the dialog stays open so the user can correct it.
            SimpleDialog.alert(
                    mContext,
                    WordToGo.mResources.getString(R.string.STR_ILLEGAL_BOOKMARK_NAME),null);                        
        }
    }
}
