package com.quanetro.dxtg.wtg.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.WordToGo;

/**
 * A Dialog instance for 'insert table'.
 */
class InsertTableDialog extends Dialog
{
    // Character limits for rows and columns
    private static final int ROW_MAX_CHARS = 2; 
    private static final int COLUMN_MAX_CHARS = 2;
    
    // Above this many cells the user is asked to confirm
    private static final int MAX_CELLS = 120; 

    // Default values for fields in this dialog box
    private static final String DEFAULT_ROWS = "2";
    private static final String DEFAULT_COLUMNS = "2";

    private Context mContext;
    private ActionManager mActionManager;
    InsertTableDialog(Context context, ActionManager actionManager) 
    {
        super(context);
        mContext = context;
        mActionManager = actionManager;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wtg_insert_table_dialog);

        EditText rows = (EditText)findViewById(R.id.insert_table_rows_id);
        EditText cols = (EditText)findViewById(R.id.insert_table_columns_id);
        
        // Set up filters for rows and cols
        InputFilter[] rows_filter = new InputFilter[1];
        rows_filter[0] = new InputFilter.LengthFilter(ROW_MAX_CHARS);

        InputFilter[] cols_filter = new InputFilter[1];
        cols_filter[0] = new InputFilter.LengthFilter(COLUMN_MAX_CHARS);

        // Apply filters to their respective elements
        rows.setFilters(rows_filter);
        cols.setFilters(cols_filter);
        
        // Set displayed default values        
        rows.setText(DEFAULT_ROWS);
        cols.setText(DEFAULT_COLUMNS);

        Button okButton = (Button)findViewById(R.id.insert_table_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ validateInputAndDismiss(); }
        });

        Button cancelButton = (Button)findViewById(R.id.insert_table_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){ dismiss(); }
        });
    }
    
    // If user entered values are within bounds insert the table and dismiss the dialog,
    // else display an error
    private void validateInputAndDismiss()
    {
        EditText rows = (EditText)findViewById(R.id.insert_table_rows_id);
        EditText cols = (EditText)findViewById(R.id.insert_table_columns_id);
  
        String inputRows = rows.getText().toString().trim();
        String inputColumns = cols.getText().toString().trim();

        int numRows = 0;
        int numCols = 0;

        try {
            numRows = Integer.valueOf(inputRows);
            numCols = Integer.valueOf(inputColumns);
        } catch (NumberFormatException e) {
            numRows = 0;
        }
        
        // Display error if bad values and don't allow dialog to go away
        if (inputRows.equals("") || inputColumns.equals("") || 
                inputRows.length() == 0 || inputColumns.length() == 0 || 
                numRows <= 0 || numCols <= 0 ||              
                numCols > 63) { 
              SimpleDialog.alert(
              		mContext,
              		WordToGo.mResources.getString(R.string.STR_ROWS_COLUMNS_GREATER_THAN_ZERO), 
              		null);                                
        }
        else
        {
            // Check that the number of cells is not too big, because it might take too long to create
            // If it is too big, ask the user to verify, and then insert anyway.
            // Otherwise, just insert the table.
            if (numRows * numCols > MAX_CELLS)
            {
                final int finalRows = numRows;
                final int finalColumns = numCols;
                SimpleDialog.askYesNo(
                		mContext,
                		WordToGo.mResources.getString(R.string.STR_ACTION_MAY_TAKE_A_WHILE),
                		new SimpleDialog.OnAnswerListener() {
                    public void onAnswer(int answer, boolean back_button) {
                        switch (answer) {
                        case 1:
                        	mActionManager.insertTable(finalRows, finalColumns);
                            dismiss();		                
                            break;
                        }
                    }                
                });                
            }
            else
            {
                mActionManager.insertTable(numRows, numCols);
                dismiss();
            }
        }
   }
}
