/*
 * Preferences dialog for the spreadsheet side. On creation it builds the format spinner and the
 * name and initials fields through the base class, plus a locale spinner listing the 57 locale
 * names in sorted order. The spinner listener marks the locale choice dirty whenever the selection
 * differs from its starting item. OK calls save, which stores the base settings and, only when the
 * locale choice is dirty, maps the sorted position back to a locale index, stores it and asks the
 * action manager to change locale.
 */
package com.quanetro.dxtg.stg.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.ToGoPreferencesDialog;
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.Locale;

public class SheetToGoPreferencesDialog extends ToGoPreferencesDialog
{
	private ActionManager mActionManager = null;

	private Spinnable mLocaleChoices = null;
	/**
	 * Filled by getSortedLocaleNames: entry k holds the index into Locale.localeNames of the name
	 * shown at sorted position k.
	 */
	private int[] mLocales = new int[57];
	
	/* onItemSelected */
	private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		{
			switch (parent.getId())
			{
				case R.id.stg_locale_spinner_id:
					if (pos == mLocaleChoices.defaultItem)
						mLocaleChoices.dirty = false;
					else
						mLocaleChoices.dirty = true;
					break;
			}
		}

		/* onNothingSelected */
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	public SheetToGoPreferencesDialog(Context ctx, SheetToGoPrefs p, ActionManager act)
	{
		super(ctx, p);
		mActionManager = act;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stg_preferences_dialog);
		
		createFormatTypeSpinner(R.id.stg_pref_format_for_new_files_spinner_id, R.array.stg_formats);
		createNameAndInitialsFields(R.id.stg_pref_name_text_id, R.id.stg_pref_initials_text_id);
		createLocaleSpinner();
		
		// Specify the behavior of the OK button
		Button ok = (Button)findViewById(R.id.stg_preferences_ok_button_id);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				save();
				SheetToGoPreferencesDialog.this.dismiss();
			}
		});

		// Specify the behavior of the Cancel button
		Button cancel = (Button)findViewById(R.id.stg_preferences_cancel_button_id);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				SheetToGoPreferencesDialog.this.dismiss();
			}
		});
	}

	protected void save()
	{
		super.saveFormatType();
		super.saveNameAndInitialsFields(R.id.stg_pref_name_text_id, R.id.stg_pref_initials_text_id);
		if (mLocaleChoices.dirty)
		{
			int selected_item = mLocaleChoices.view.getSelectedItemPosition();
			((SheetToGoPrefs) mPrefs).setLocale(mapSelectedLocale(selected_item));
			mActionManager.changeLocale(((SheetToGoPrefs) mPrefs).locale);
		}
	}

	private void createLocaleSpinner()
	{
		String[] names = getSortedLocaleNames();
		int default_item = 0;
		// getSortedLocaleNames must run first because it fills mLocales; a saved -1 or any
		// unmatched locale leaves position 0 selected.
		for (int i = 0; i < 57; ++i)
		{
			// Set default selection
			if (((SheetToGoPrefs) mPrefs).locale == mLocales[i])
			{
				default_item = i;
				break;
			}
		}
		mLocaleChoices = new Spinnable(R.id.stg_locale_spinner_id, default_item, names, mSpinnerListener);
	}
	
	private String[] getSortedLocaleNames()
	{
		String[] names = new String[57];

		int i, j, low, high, m = 0, res = 0;

		// Do an insertion sort on the language names.
		for (i = 0; i < 57; ++i)
		{
			low = 0;
			high = i - 1;
			// Binary search over the i names already placed; m ends at the insertion point and is
			// bumped by one when the new name sorts after names[m], while an equal name is
			// inserted at m.
			while (low <= high)
			{
				m = (low + high) / 2;
				res = Locale.localeNames[i].compareTo(names[m]);
				if (res < 0)
					high = m - 1;
				else if (res > 0)
					low = m + 1;
				else
					break;
			}
			if (res > 0)				// Move out of the way
				++m;
			// Shifts everything from m onward one slot right in both arrays, dropping the last
			// slot, which is still empty because only i entries are filled; e.g., at i = 2 with m
			// = 1, j = 57 - 1 - 1 = 55 elements move.
			j = names.length - m - 1;
			System.arraycopy(names, m, names, m + 1, j);
			names[m] = Locale.localeNames[i];
			System.arraycopy(mLocales, m, mLocales, m + 1, j);
			mLocales[m] = i;
		}
		return names;
	}
	
	private int mapSelectedLocale(int sortedListIdx)
	{
		// Out-of-range positions, such as -1 when nothing is selected, fall back to locale index
		// 0.
		if ((sortedListIdx >= 0) && (sortedListIdx < 57))
			return mLocales[sortedListIdx];
		return 0;
	}
}
