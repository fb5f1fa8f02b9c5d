/*
 * Lets the user create, edit or remove a hyperlink at the current location through the
 * ActionManager. On creation it asks the ActionManager to fill a HyperlinkInfo, then pre-fills the
 * display-text and address fields from it. When bit 0x10 of its flags is set, the text field shows
 * a fixed message instead and is disabled. A Remove button appears only when a URL already exists.
 * Filters on the address field turn a typed space into a dot and turn Enter into a submit.
 * Submitting, by OK or Enter, needs a non-blank address, uses the address as the text when the
 * text is blank, then sets the link and closes; Cancel closes without changes.
 */
package com.quanetro.dxtg.wtg.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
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
import com.quanetro.dxtg.wtg.HyperlinkInfo;
import com.quanetro.dxtg.wtg.WordToGo;

/**
 * A Dialog instance for 'insert hyperlink'.
 */
class InsertHyperlinkDialog extends Dialog
{
    private Context mContext;
    private ActionManager mActionManager;
    
    InsertHyperlinkDialog(Context context, ActionManager actionManager)
    {
        super(context);
        mContext = context;
        mActionManager = actionManager;
    }
    
    /**
     * Only a single typed space is rewritten. Pasted or multi-character input passes through
     * unchanged, spaces included.
     */
    private class HyperlinkInputFilter implements InputFilter {
        public CharSequence filter(CharSequence source,
                int start, int end, Spanned dest, int dstart, int dend) {
            if (source.length() == 1 && source.charAt(0) == ' ')
               return ".";
            else
               return source;
         }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Empty holder that mActionManager.getHyperlink fills further down; its url, text and
        // flags drive the initial field contents.
        HyperlinkInfo hyperlinkInfo = new HyperlinkInfo();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wtg_insert_hyperlink_dialog);

        EditText hyperlinkTextField = (EditText)findViewById(R.id.insert_hyperlink_text_id);
        EditText hyperlinkAddressField = (EditText)findViewById(R.id.insert_hyperlink_address_id);
 
        /* add a filter that replaces typed spaces in the address with dots */
        InputFilter noSpaces = new HyperlinkInputFilter();
    
        /* ...and a filter for newline characters */
        InputFilter noNewlines = new InputFilter() {
               public CharSequence filter(CharSequence source,
                       int start, int end, Spanned dest, int dstart, int dend) {
                   // Enter in the address field submits the dialog, and returning an empty string
                   // keeps the newline out of the address.
                   if (source.length() == 1 && (source.charAt(0)=='\n' || source.charAt(0)=='\r')) {
                       /* newline char */
                       validateInputAndDismiss();
                       return "";
                   }
                   return source;
               }
        };

        /* apply the filters */
        hyperlinkAddressField.setFilters(new InputFilter[] {noSpaces, noNewlines});

        /* now check to see if there is an existing link or anything selected */
        mActionManager.getHyperlink(hyperlinkInfo);
        // A null or empty url both count as no existing link, which decides the address pre-fill
        // and whether Remove is shown.
        boolean bHaveHyperlink = hyperlinkInfo.url != null && hyperlinkInfo.url.length() > 0;
        boolean bNonTextContentSelected = (hyperlinkInfo.flags & 0x10) != 0;
        
        // This branch takes precedence, so the supplied text is ignored whenever the 0x10 flag bit
        // is set.
        if (bNonTextContentSelected){

        	/* non-text content is selected - show our own message and disable the text field */
        	Resources r = WordToGo.mResources; 
        	hyperlinkTextField.setText(r.getString(R.string.STR_INSERT_HYPERLINK_COMPLEX_SELECTION));
        	hyperlinkTextField.setEnabled(false);         	
        
        }else if (hyperlinkInfo.text != null){
        	hyperlinkTextField.setText(hyperlinkInfo.text);
        }
        
        if (bHaveHyperlink){ 
        	hyperlinkAddressField.setText(hyperlinkInfo.url); 
        }else{
        	/* if we don't already have a link in this location, show some placeholder text */
        	hyperlinkAddressField.setText("http://");
        }

        Button okButton = (Button)findViewById(R.id.insert_hyperlink_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validateInputAndDismiss(); } 
        });

        Button cancelButton = (Button)findViewById(R.id.insert_hyperlink_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });

        // The Remove button is visible and wired only when a link exists; otherwise it keeps its
        // layout visibility and has no listener.
        if (bHaveHyperlink){
            Button removeButton = (Button)findViewById(R.id.insert_hyperlink_remove_button_id);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                // Removes the existing link and closes without reading either field.
                public void onClick(View v) { mActionManager.removeHyperlink(); dismiss(); }
            });      	
        }
    }
    
    private void validateInputAndDismiss()
    {
        EditText hyperlinkTextField = (EditText)findViewById(R.id.insert_hyperlink_text_id);
        EditText hyperlinkAddressField = (EditText)findViewById(R.id.insert_hyperlink_address_id);

        // Both values are trimmed, so whitespace-only input counts as blank.
        String linkAddress = hyperlinkAddressField.getText().toString().trim();
        String linkText = hyperlinkTextField.getText().toString().trim();
        
        // A blank address leaves the dialog open after the alert.
        if (linkAddress.length() == 0) {        
            /* Display error */
            SimpleDialog.alert(
            		mContext,
            		WordToGo.mResources.getString(R.string.STR_ADDRESS_CANNOT_BE_BLANK), null);                       
            
        } else {
            // Example: address "a.com" with blank text becomes link text "a.com".
            if(linkText.length() == 0) {
                linkText = linkAddress;
            }
            mActionManager.setHyperlink(linkAddress, linkText);
            dismiss();
        }
    }
}
