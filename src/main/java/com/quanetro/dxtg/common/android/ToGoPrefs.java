/*
 * Holds the app's user, registration, recent-document, browsing, zoom and file-format settings in
 * public fields and mirrors them to one SharedPreferences store. load fills the fields from the
 * store, falling back to defaults, and snaps the zoom to a scale the subclass supports. save
 * writes every field back in one commit. Each setter updates its field and then calls save, so a
 * single change rewrites the whole set. prefsContext must be set before load, save or
 * developerClearPrefs run, since each of them dereferences it.
 */
package com.quanetro.dxtg.common.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

abstract public class ToGoPrefs
{
	private static String PREFS_KEY_USERNAME = "common_username";
	private static String   PREFS_KEY_USERINITIALS = "common_initials";
	private static String PREFS_KEY_FIRST_USE_STATE = "common_first_use_state";
	private static String PREFS_KEY_REGI_NUMBER = "common_regi_number";
	private static String PREFS_KEY_ACTIVATION_KEY = "common_activation_key";
	private static String PREFS_KEY_LAST_REGI_DISPLAY_TIME = "common_last_regi_display_time";
	
	private static String EMPTYSTRING = "";
	public static final int MAX_NAME_LENGTH = 52;
	public static final int MAX_INITIALS_LENGTH = 9;
	
	public static String GENERIC_REGI_NUMBER = "4234440-9582";
	
	public static int RECENT_DOCUMENT_CAPACITY = 7;
	
	/**
	 * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds, one day, which fits in int arithmetic
	 * before widening to long.
	 */
	public static long REGISTRATION_REMINDER_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;
	
	/**
	 * Values stored under the first-use key; load uses the beginning state when none is stored.
	 */
	public static int FIRST_USE_STATE_DONE = 0;
	public static int FIRST_USE_STATE_BEGINNING = 1;
	public static int FIRST_USE_STATE_REGISTRATION = 2;
	
	// Recently opened document list.
	public String [] recentDocuments;
	public String currentDocumentPath;
	public String lastBrowsedPath;
	
	public String userName;
	public String userInitials;
	
	public int firstUseState;
	
	public String regiNumber;
	public String activationKey;
	public long lastRegiDisplayTime;
	
	// Internal use.
	protected static String PREFS_KEY_RECENTBASE;
	/**
	 * None of these keys gets a value in this class; recent entries are stored under the recent
	 * base key followed by the index, so slot 3 uses the base plus "3".
	 */
	protected static String PREFS_KEY_LASTDIR;
	protected static String PREFS_KEY_CURRENTDOC;
	protected static String PREFS_KEY_RECENTCOUNT;
	protected static String PREFS_KEY_FORMATPREF;
	protected static String PREFS_KEY_ZOOM;
	
	// User-specified preference for output file format.
	public int fileFormatPreference;
	
	// User-specified preference for default zoom level.
	public int zoomLevel;
	
	protected Context prefsContext;
	
	// Returns an array of integer zoom percentages supported on this platform.
	abstract public int[] getZoomScales();
	
	abstract public int getDefaultZoomLevel();
	
	/**
	 * Starts with an empty recent list of seven slots, no paths or user data, format -1 and zoom 0
	 * until load replaces them.
	 */
	public ToGoPrefs()
	{
		recentDocuments = new String[RECENT_DOCUMENT_CAPACITY];
		lastBrowsedPath = null;
		currentDocumentPath = null;
		userName = null;
		userInitials = null;
		regiNumber = null;
		activationKey = null;
		lastRegiDisplayTime = 0;
		fileFormatPreference = -1;
		zoomLevel = 0;
		firstUseState = FIRST_USE_STATE_BEGINNING;
	}
	
	/**
	 * Recent entries are read only up to the stored count, so slots past it keep whatever the
	 * array already held.
	 */
	public void load()
	{
		SharedPreferences prefs = prefsContext.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);
	    
		userName = prefs.getString(PREFS_KEY_USERNAME, EMPTYSTRING);
		userInitials = prefs.getString(PREFS_KEY_USERINITIALS, EMPTYSTRING);
		firstUseState = prefs.getInt(PREFS_KEY_FIRST_USE_STATE, FIRST_USE_STATE_BEGINNING);
		regiNumber = prefs.getString(PREFS_KEY_REGI_NUMBER, GENERIC_REGI_NUMBER);
		activationKey = prefs.getString(PREFS_KEY_ACTIVATION_KEY, EMPTYSTRING);
		lastRegiDisplayTime = prefs.getLong(PREFS_KEY_LAST_REGI_DISPLAY_TIME, 0);
		
	    int recentDocCount = prefs.getInt(PREFS_KEY_RECENTCOUNT, 0);
	    for(int i = 0; i < recentDocCount; i++) {
	    	recentDocuments [i] = prefs.getString(PREFS_KEY_RECENTBASE + Integer.toString(i), null);
	    }
	    
	    lastBrowsedPath = prefs.getString(PREFS_KEY_LASTDIR, null);
	    currentDocumentPath = prefs.getString(PREFS_KEY_CURRENTDOC, null);
	    zoomLevel = prefs.getInt(PREFS_KEY_ZOOM, getDefaultZoomLevel());
	    
	    // Snap the stored zoom level to the nearest supported scale and persist it
	    // if it changed or was never stored.
	    int correctedZoom;
	    int[] zoomScales = getZoomScales();
	    correctedZoom = findClosestZoom(zoomLevel, zoomScales);
	    
	    // Writing back when the key is absent stores the default on first run, so later loads find
	    // a saved value.
	    if((correctedZoom != zoomLevel) || !prefs.contains(PREFS_KEY_ZOOM))
	    {
	    	zoomLevel = correctedZoom;
	    	
	    	Editor editor = prefs.edit();
			editor.putInt(PREFS_KEY_ZOOM, zoomLevel);
			editor.commit();
	    }
	    
	    // Read after the zoom commit, so only the zoom is written back by load; 14 is used when no
	    // format was stored.
	    fileFormatPreference = prefs.getInt(PREFS_KEY_FORMATPREF, 14);
	}
	
	/**
	 * Writes every field through one editor and one commit; the recent count saved is the array
	 * length, so a seven-slot array stores seven entries, nulls included.
	 */
	public void save()
	{
		SharedPreferences prefs = prefsContext.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);
		
		Editor editor = prefs.edit();
		editor.putString(PREFS_KEY_USERNAME, userName);
		editor.putString(PREFS_KEY_USERINITIALS, userInitials);
		editor.putInt(PREFS_KEY_FIRST_USE_STATE, firstUseState);
		editor.putString(PREFS_KEY_REGI_NUMBER, regiNumber);
		editor.putString(PREFS_KEY_ACTIVATION_KEY, activationKey);
		editor.putLong(PREFS_KEY_LAST_REGI_DISPLAY_TIME, lastRegiDisplayTime);
		
		editor.putInt(PREFS_KEY_RECENTCOUNT, recentDocuments.length);
		for(int i = 0; i < recentDocuments.length; i++) {
			editor.putString(PREFS_KEY_RECENTBASE + Integer.toString(i), recentDocuments [i]);
		}
		
		editor.putString(PREFS_KEY_LASTDIR, lastBrowsedPath);
		editor.putString(PREFS_KEY_CURRENTDOC, currentDocumentPath);
		editor.putInt(PREFS_KEY_ZOOM, zoomLevel);
		editor.putInt(PREFS_KEY_FORMATPREF, fileFormatPreference);
		
		editor.commit();
	}
	
	/**
	 * Each setter below assigns its field and then calls save, so every change persists all fields
	 * at once.
	 */
	public void setCurrentDocument(String path)
	{
		currentDocumentPath = path;
		save();
	}
	
	public void setFileFormatPreference(int format)
	{
		fileFormatPreference = format;
		save();
	}
	
	public void setRecentDocuments(String[] docs)
	{
		recentDocuments = docs;
		save();
	}
	
	public void setLastBrowsedPath(String path)
	{
		lastBrowsedPath = path;
		save();
	}
	
	public void setUserInfo(String name, String initials)
	{
		userName = name;
		userInitials = initials;
		save();
	}
	
	public void setFirstUse(int status)
	{
		firstUseState = status;
		save();
	}
	
	public void setRegiNumber(String regi)
	{
		regiNumber = regi;
		save();
	}
	
	public void setActivationKey(String key)
	{
		activationKey = key;
		save();
	}
	
	public void setLastRegiDisplayTime(long time)
	{
		lastRegiDisplayTime = time;
		save();
	}
	
	public void setZoomLevel(int zoomPct)
	{
		zoomLevel = zoomPct;
		save();
	}
	
	/**
	 * Wipes the whole store, then reloads so fields return to defaults and the default zoom is
	 * written back; the recent array is replaced first because load now finds a count of zero and
	 * fills no slots.
	 */
	public void developerClearPrefs()
	{
		SharedPreferences prefs = prefsContext.getSharedPreferences(ToGoActivity.PREFS_DB_NAME, 0);
		Editor editor = prefs.edit();
		
		editor.clear();
		editor.commit();
		
		recentDocuments = new String [RECENT_DOCUMENT_CAPACITY];
		load();
	}
	
	/*
	 * Finds and returns the closest matching zoom value from the specified list of zoom percentages.
	 */
	protected static int findClosestZoom(int value, int[] zooms)
	{
		// A null or empty list returns the value unchanged.
		if((zooms == null) || (zooms.length == 0))
			return value;
		int closestValue = Integer.MAX_VALUE;
		int theIndex = 0;
		
        int countValues = zooms.length;
        for(int i = 0; i < countValues; i++)
        {
        	int candidateValue = Math.abs(zooms[i] - value);
        	// Strict comparison keeps the earlier scale on ties: with scales {50, 100} and value
        	// 75 both distances are 25, so 50 wins; with {50, 75, 100} and 90 the distances are
        	// 40, 15, 10, giving 100.
        	if(candidateValue < closestValue)
        	{
        		theIndex = i;
        		closestValue = candidateValue;
        	}
        }
        
        return zooms[theIndex];
	}
}
