/*
 * Abstract base for dialogs that edit a ToGoPrefs instance. A subclass sets its content view
 * first, because the helpers locate widgets with findViewById. It then calls the create helpers to
 * fill its fields, and implements save(), which also runs when Enter is typed in the name or
 * initials field. Spinnable binds a spinner by resource id and tracks whether its selection
 * differs from the starting one. The format listener maintains that dirty flag, and saveFormatType
 * writes the preference only when it is set. createFormatTypeSpinner must run before
 * saveFormatType or the listener fires, because mFormatType starts out null.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;

import java.util.ArrayList;

public abstract class ToGoPreferencesDialog extends Dialog
{
	
	/**
	 * An inner class, so it uses the enclosing dialog's findViewById and mContext.
	 */
	public class Spinnable
	{
		public Spinner view;
		public int defaultItem;
		public boolean dirty;
		
		public Spinnable(int view, int defaultItem, String[] choices, AdapterView.OnItemSelectedListener listener)
		{
			this.view = (Spinner)findViewById(view);
			this.defaultItem = defaultItem;
			this.dirty = false;
			// Resets the id to the resource id, which the format listener's switch on
			// parent.getId() matches against.
			this.view.setId(view);
			// With null choices, the adapter comes from the layout, or stays absent if the layout
			// sets none.
			if (choices != null)
			{
				ArrayList<String> strings = new ArrayList<String> ();
				int i;
				for (i = 0 ; i < choices.length ; i++)
				{
					strings.add(choices[i]);
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, strings);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				this.view.setAdapter(adapter);
			}
			this.view.setSelection(defaultItem);
			// The listener is attached after setSelection. Any later report of the starting
			// position equals defaultItem, so it leaves dirty false.
			this.view.setOnItemSelectedListener(listener);
		}
		
		/**
		 * Assumes the spinner's adapter is an ArrayAdapter, as it is when choices were given to
		 * the constructor.
		 */
		void updateAdapter(String string, int position)
		{
			((ArrayAdapter)view.getAdapter()).insert(string, position);
		}
		
	}

	protected Context mContext = null;
	protected ToGoPrefs mPrefs = null;
	
	private Spinnable mFormatType = null;

	public ToGoPreferencesDialog(Context context, ToGoPrefs preferences)
	{
		super(context);
		mContext = context;
		mPrefs = preferences;
	}
	
	protected void createNameAndInitialsFields(int nameField, int initialsField)
	{
		String userName = mPrefs.userName;
		if (userName.length() == 0)
			userName = "";
		String userInitials = mPrefs.userInitials;
		if (userInitials.length() == 0)
			userInitials = "";
		final EditText nameEdit = (EditText)findViewById(nameField);
		nameEdit.setText(userName);
		final EditText initialsEdit = (EditText)findViewById(initialsField);
		initialsEdit.setText(userInitials);
		
		InputFilter[] filters = new InputFilter[1];
		// The same filter array is shared by the name field and the initials field.
		filters[0] = new InputFilter(){
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Enter in either field saves and closes the dialog, and the newline is dropped.
				if (source.length() == 1 && (source.charAt(0) == '\n' || source.charAt(0) == '\r'))
				{
					//	Enter key pressed; save and close
					save();
					dismiss();
					return "";
				}
				return source;
			}
		};	
		((EditText)findViewById(nameField)).setFilters(filters);
		((EditText)findViewById(initialsField)).setFilters(filters);
		
	}

	protected abstract void save();
	
	protected void saveNameAndInitialsFields(int nameField, int initialsField)
	{
		String userName = ((EditText)findViewById(nameField)).getText().toString();
		String userInitials = ((EditText)findViewById(initialsField)).getText().toString();
		
		// Names are cut to 52 characters and initials to 9. For example, a 60-character name keeps
		// its first 52 characters.
		userName = userName.substring(0, Math.min(52, userName.length()));
		userInitials = userInitials.substring(0, Math.min(9, userInitials.length()));
		
		mPrefs.setUserInfo(userName, userInitials);

	}
	
	private AdapterView.OnItemSelectedListener mFormatSpinnerListener = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			switch (parent.getId())
			{
			case R.id.stg_pref_format_for_new_files_spinner_id:
			case R.id.wtg_pref_format_for_new_files_spinner_id:
				// Choosing the starting position again clears dirty, so switching the format away
				// and back writes nothing.
				if (position == mFormatType.defaultItem)
				{
					mFormatType.dirty = false;
				}
				else
				{
					mFormatType.dirty = true;
				}
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}

	};

	protected void createFormatTypeSpinner(int spinner, int string_array)
	{
		// A stored value of 14 maps to spinner position 0, and any other stored value maps to
		// position 1.
		int which = mPrefs.fileFormatPreference == 14 ? 0 : 1;
		mFormatType = new Spinnable(spinner, which, null, mFormatSpinnerListener);
	}
	
	protected void saveFormatType()
	{
		if (mFormatType.dirty)
		{
			// The reverse mapping: position 0 is stored as 14 and any other position as 15.
			mPrefs.setFileFormatPreference(mFormatType.view.getSelectedItemPosition() == 0? 14 : 15);
		}
	}
	
	protected void matchWidgetTextStyle(TextView source, TextView destination)
	{
		destination.setTextColor(source.getTextColors());
		// Copies the size in pixels, because getTextSize() already returns pixels and setting it
		// as sp would scale it a second time.
		destination.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
	}

}
