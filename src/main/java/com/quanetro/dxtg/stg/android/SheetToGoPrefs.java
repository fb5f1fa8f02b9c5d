/*
 * Spreadsheet-specific preferences kept in the shared preferences file named by
 * ToGoActivity.PREFS_DB_NAME. The constructor points the base class's key fields at
 * spreadsheet-prefixed names, and load and save extend the base versions with four row and column
 * warning flags and a locale. Each setter stores its value and immediately writes the whole set
 * through save, base preferences included.
 */
package com.quanetro.dxtg.stg.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.android.ToGoPrefs;

public class SheetToGoPrefs extends ToGoPrefs
{
	// preference keys
	private static String PREFS_KEY_INSROWWARN			= "stg_ins_row_warn";
	private static String PREFS_KEY_INSCOLWARN			= "stg_ins_col_warn";
	private static String PREFS_KEY_DELROWWARN			= "stg_del_row_warn";
	private static String PREFS_KEY_DELCOLWARN			= "stg_del_col_warn";
	private static String PREFS_KEY_LOCALE             = "stg_locale";

	/**
	 * ZOOM_SCALES lists these from largest to smallest, and getDefaultZoomLevel returns 1200.
	 */
	public static final int ZOOM_LEVEL_200_PERCENT = 2400;
	public static final int ZOOM_LEVEL_150_PERCENT = 1800;
	public static final int ZOOM_LEVEL_100_PERCENT = 1200;
	public static final int ZOOM_LEVEL_75_PERCENT = 960;
	public static final int ZOOM_LEVEL_50_PERCENT = 720;
	public static final int ZOOM_LEVEL_25_PERCENT = 480;
	public static final int[] ZOOM_SCALES = {
												ZOOM_LEVEL_200_PERCENT,
												ZOOM_LEVEL_150_PERCENT,
												ZOOM_LEVEL_100_PERCENT,
												ZOOM_LEVEL_75_PERCENT,
												ZOOM_LEVEL_50_PERCENT,
												ZOOM_LEVEL_25_PERCENT };

	// variables for the various preferences
	public boolean insertRowWarningDisabled;
	public boolean insertColumnWarningDisabled;
	public boolean deleteRowWarningDisabled;
	public boolean deleteColumnWarningDisabled;
	public int locale;

	public SheetToGoPrefs(Context ctx)
	{
		super();
		
		// need to set the PREFS_KEY names
		PREFS_KEY_LASTDIR           = "stg_last_dir";
		PREFS_KEY_RECENTBASE        = "stg_recent";
		PREFS_KEY_RECENTCOUNT       = "stg_recent_i";
		PREFS_KEY_CURRENTDOC        = "stg_current_doc";
		PREFS_KEY_ZOOM              = "stg_zoom";
		PREFS_KEY_FORMATPREF		= "stg_format_pref";
		
		prefsContext = ctx;
	}
	
	@Override
	public int getDefaultZoomLevel()
	{
		return ZOOM_LEVEL_100_PERCENT;
	}

	@Override
	public int[] getZoomScales()
	{
		return ZOOM_SCALES;
	}
	
	@Override
	public void load()
	{
		super.load();
		
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = ToGoActivity.context.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);

		insertRowWarningDisabled = settings.getBoolean(PREFS_KEY_INSROWWARN, false);
		insertColumnWarningDisabled = settings.getBoolean(PREFS_KEY_INSCOLWARN, false);
		deleteRowWarningDisabled = settings.getBoolean(PREFS_KEY_DELROWWARN, false);
		deleteColumnWarningDisabled = settings.getBoolean(PREFS_KEY_DELCOLWARN, false);
		// A missing locale key loads as -1, which the preferences dialog's locale spinner matches
		// to no entry and so shows position 0.
		locale = settings.getInt(PREFS_KEY_LOCALE, -1);
	}
	
	@Override
	public void save()
	{
		super.save();
		
		SharedPreferences settings = ToGoActivity.context.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_KEY_INSROWWARN, insertRowWarningDisabled);
		editor.putBoolean(PREFS_KEY_INSCOLWARN, insertColumnWarningDisabled);
		editor.putBoolean(PREFS_KEY_DELROWWARN, deleteRowWarningDisabled);
		editor.putBoolean(PREFS_KEY_DELCOLWARN, deleteColumnWarningDisabled);
		editor.putInt(PREFS_KEY_LOCALE, locale);
		// commit writes the changes synchronously before save returns.
		editor.commit();
	}

	// Setters for the baseclass to use and other users to get the 
	// appropriate warning settings

	public void setInsertRowWarningDisabled(boolean disabled)
	{
		// Each setter saves immediately, which also rewrites the base-class preferences through
		// super.save.
		insertRowWarningDisabled = disabled;
		save();
	}

	public void setInsertColumnWarningDisabled(boolean disabled)
	{
		insertColumnWarningDisabled = disabled;
		save();
	}

	public void setDeleteRowWarningDisabled(boolean disabled)
	{
		deleteRowWarningDisabled = disabled;
		save();
	}

	public void setDeleteColumnWarningDisabled(boolean disabled)
	{
		deleteColumnWarningDisabled = disabled;
		save();
	}

	public void setLocale(int lcid)
	{
		locale = lcid;
		save();
	}
}
