/*
 * Keeps the Word To Go settings in the shared preferences database, adding table compression, four
 * track-change colors and one encoded track-change options value to the base settings. The
 * constructor sets the inherited key names to "wtg" values and stores the context, which load and
 * save both need. load fills the public fields and falls back to defaults for missing keys. save
 * writes every field and commits. Each setter changes one field and then writes everything.
 */
package com.quanetro.dxtg.wtg.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.android.ToGoPrefs;

/**
 * Derived from ToGoPrefs to provide settings specific to the Android Word To Go app
 */
public class WordToGoPrefs extends ToGoPrefs {

	public static final int ZOOM_LEVEL_200_PERCENT = 2160;
	public static final int ZOOM_LEVEL_150_PERCENT = 1680;
	public static final int ZOOM_LEVEL_100_PERCENT = 1200;
	public static final int ZOOM_LEVEL_75_PERCENT = 900;
	public static final int ZOOM_LEVEL_50_PERCENT = 600;
	public static final int ZOOM_LEVEL_25_PERCENT = 300;

	/**
	 * Ordered from largest to smallest zoom; getDefaultZoomLevel returns the 100 percent entry
	 * from this list.
	 */
	public static final int [] ZOOM_SCALES =  { 
		ZOOM_LEVEL_200_PERCENT,
		ZOOM_LEVEL_150_PERCENT,
		ZOOM_LEVEL_100_PERCENT,
		ZOOM_LEVEL_75_PERCENT,
		ZOOM_LEVEL_50_PERCENT, 
		ZOOM_LEVEL_25_PERCENT };

	/**
	 * These keys share the PREFS_DB_NAME store with the base keys, so they must stay distinct from
	 * them.
	 */
	private static String PREFS_KEY_CMPTAB =			"wtg_cmp_tab";
	private static String PREFS_KEY_INSCLR =			"wtg_ins_clr";
	private static String PREFS_KEY_DELCLR =			"wtg_del_clr";
	private static String PREFS_KEY_CMTCLR =			"wtg_cmt_clr";
	private static String PREFS_KEY_FMTCLR =			"wtg_fmt_clr";
	private static String PREFS_KEY_TCO =				"wtg_tco";

	public boolean	compressTables;
	public int     insertionColor;
	public int     deletionColor;
	public int     commentColor;
	public int     formattingColor;
	public int trackChangesOptions;

	public WordToGoPrefs(Context context) {
		PREFS_KEY_LASTDIR = "wtg_last_dir";
		PREFS_KEY_RECENTBASE = "wtg_recent";
		PREFS_KEY_RECENTCOUNT = "wtg_recent_i";
		PREFS_KEY_CURRENTDOC = "wtg_current_doc";
		PREFS_KEY_ZOOM = "wtg_zoom";
		PREFS_KEY_FORMATPREF = "wtg_format_pref";
		prefsContext = context;
	}

    @Override
    public int getDefaultZoomLevel() {
    	return ZOOM_LEVEL_100_PERCENT;
    }

    @Override
    public int[] getZoomScales() {
    	return ZOOM_SCALES;
    }

	@Override
	public void load() {
		// Call super to get base prefs
		super.load();

		SharedPreferences prefs = prefsContext.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);

		// Absent keys give false and zero colors. The track-change options word has its own
		// non-zero encoded default.
		compressTables = prefs.getBoolean(PREFS_KEY_CMPTAB, false);
		insertionColor = prefs.getInt(PREFS_KEY_INSCLR, 0);
		deletionColor = prefs.getInt(PREFS_KEY_DELCLR, 0);
		commentColor = prefs.getInt(PREFS_KEY_CMTCLR, 0);
		formattingColor = prefs.getInt(PREFS_KEY_FMTCLR, 0);
		// default encoded track change options
		trackChangesOptions = prefs.getInt(PREFS_KEY_TCO, 0x40808684);
	}

	@Override
	public void save() {
		// Call super to save base prefs
		super.save();
		
		SharedPreferences prefs = prefsContext.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);
		// All puts go into one editor, so the fields are written together; commit writes them
		// synchronously.
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(PREFS_KEY_CMPTAB, compressTables);
		editor.putInt(PREFS_KEY_INSCLR, insertionColor);
		editor.putInt(PREFS_KEY_DELCLR, deletionColor);
		editor.putInt(PREFS_KEY_CMTCLR, commentColor);
		editor.putInt(PREFS_KEY_FMTCLR, formattingColor);
		editor.putInt(PREFS_KEY_TCO, trackChangesOptions);

		// Commit changes and flush to prefs file
		editor.commit();
	}

	/**
	 * Every setter calls the full save, so WordToGoPreferencesDialog.save, which can call several
	 * setters, commits once per changed setting.
	 */
	public void setCompressTables(boolean compress) {
		compressTables = compress;
		save();
	}

	public void setInsertionColor(int color) {
		insertionColor = color;
		save();
	}

	public void setDeletionColor(int color) {
		deletionColor = color;
		save();
	}

	public void setCommentColor(int color) {
		commentColor = color;
		save();
	}

	public void setFormattingColor(int color) {
	    formattingColor = color;
	    save();
	}

	public void setTrackChangeOptions(int tco) {
	    trackChangesOptions = tco;
	    save();
	}


}
