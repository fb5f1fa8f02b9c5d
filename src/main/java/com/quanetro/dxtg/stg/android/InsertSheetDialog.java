/*
 * Dialog that asks for a new sheet's name and placement and inserts the sheet through the action
 * manager. onCreate proposes a numbered default name, attaches a length and newline filter to the
 * name field, fills the placement spinner and wires the buttons. Both the OK button and an Enter
 * key typed into the name field go through validateAndInsert. On a bad or duplicate name it shows
 * an alert and the dialog stays open; otherwise it inserts the sheet and the caller dismisses the
 * dialog.
 */
package com.quanetro.dxtg.stg.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.SheetToGoModel;

class InsertSheetDialog extends Dialog
{
	private ActionManager mActionManager;

	private EditText mSheetName;
	private Spinner mSheetPlacement;
	private Context mContext;
	private Resources mResources;

	public InsertSheetDialog(Context context, ActionManager act)
	{
		super(context);
		mActionManager = act;
		mContext = context;
		mResources = context.getResources();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stg_insert_sheet_dialog);

		// Init Default Sheet Name
		String default_name = mResources.getString(R.string.STR_DEFAULT_SHEET_NAME);
		// Numbering starts at the sheet count plus one and climbs until the model reports the name
		// valid; e.g., with 3 sheets and the name ending in 4 already taken, the default ends in
		// 5.
		int i = mActionManager.getSheetCount() + 1;
		while (mActionManager.checkSheetNameValidity(default_name + i, -1) != SheetToGoModel.SHEET_NAME_VALID)
			i ++;
		default_name += i;

		// Get References
		mSheetName = (EditText)findViewById(R.id.insert_sheet_name_edittext_id);

		// Limit sheet name to 32 characters
		InputFilter[] inputFilter = new InputFilter[1];
		inputFilter[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// Prevent more than 32 characters from getting into the field,
				// as well as any new-line characters.
				int newTextLength = mSheetName.length() + source.length();
				if((newTextLength > 32) || ((newTextLength == 32) && !((source.length() == 1) && ((source.charAt(0) == '\n') || (source.charAt(0) == '\r')))))
					return "";
				// if they hit enter, run the OK action
				else if((source.length() == 1) && ((source.charAt(0) == '\n') || (source.charAt(0) == '\r')))
				{
					// If the validation succeeds, dismiss
					if (validateAndInsert()) {
						InsertSheetDialog.this.dismiss();
					}
					return "";
				}
				else
				{
					return source;
				}
			}
		};

		mSheetName.setFilters(inputFilter);

		// The filter is installed first, so the default name passes through it as well.
		mSheetName.setText(default_name);

		mSheetPlacement = (Spinner)findViewById(R.id.insert_sheet_location_spinner_id);
		// the placement choices
		String[] spinorder = new String[] {
				mResources.getString(R.string.STR_AT_THE_END),
				mResources.getString(R.string.STR_BEFORE_CURRENT_SHEET),
				mResources.getString(R.string.STR_AFTER_CURRENT_SHEET)
		};
		ArrayAdapter<String> menuadapter = new ArrayAdapter<String>(
				mContext,
				android.R.layout.simple_spinner_item,
				spinorder);
		menuadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSheetPlacement.setAdapter(menuadapter);

		// Init OK Button
		Button OKButton = (Button) this.findViewById(R.id.insert_sheet_ok_button_id);
		OKButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// If the validation succeeds, dismiss
				if (validateAndInsert()) {
					InsertSheetDialog.this.dismiss();
				}
			}
		});

		Button cancelButton = (Button) this.findViewById(R.id.insert_sheet_cancel_button_id);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InsertSheetDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Validates the entered sheet name and, if it is valid, inserts the sheet
	 * at the chosen placement.
	 */
	private boolean validateAndInsert()
	{
		boolean insertedSheet = false;
		String newSheetName = mSheetName.getText().toString();

		// Validate Sheet Name
		int sheetNameValidityValue = mActionManager.checkSheetNameValidity(newSheetName, -1);
		// Only SHEET_NAME_DUPLICATE gets its own message; every other non-valid code shows the
		// generic invalid-name alert, and the false result keeps the dialog open.
		if (sheetNameValidityValue != SheetToGoModel.SHEET_NAME_VALID)
		{
			// check if there's a duplicate error
			if (sheetNameValidityValue == SheetToGoModel.SHEET_NAME_DUPLICATE)
			{
				SimpleDialog.alert(mContext,
						mResources.getString(R.string.STR_DUPLICATE_SHEET_NAME), null);
			}
			else
			{
				SimpleDialog.alert(mContext,
						mResources.getString(R.string.STR_INVALID_SHEET_NAME), null);
			}
		}
		else
		{
			// Inserting the sheet
			String locationChoice = (String) mSheetPlacement.getSelectedItem();

			if (locationChoice.equals(mResources.getString(R.string.STR_BEFORE_CURRENT_SHEET)))
			{
				mActionManager.insertSheet(newSheetName, SheetToGoModel.INSERT_SHEET_BEFORE);
			}
			else if(locationChoice.equals(mResources.getString(R.string.STR_AFTER_CURRENT_SHEET)))
			{
				mActionManager.insertSheet(newSheetName, SheetToGoModel.INSERT_SHEET_AFTER);
			}
			else
			{
				mActionManager.insertSheet(newSheetName, SheetToGoModel.INSERT_SHEET_END);
			}

			insertedSheet = true;
		}

		return insertedSheet;
	}
}
