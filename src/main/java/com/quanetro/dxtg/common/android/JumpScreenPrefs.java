/*
 * Gives the jump screen its own stored preferences by setting the inherited key names to "jump_"
 * variants and keeping the context, and returns a zoom level of -1 and no zoom scales.
 */
package com.quanetro.dxtg.common.android;

import android.content.Context;

/**
 * Android-specific Preferences class
 */
public class JumpScreenPrefs extends ToGoPrefs
{    
    public JumpScreenPrefs(Context context)
    {
        PREFS_KEY_LASTDIR = "jump_last_dir"; 
        PREFS_KEY_RECENTBASE = "jump_recent";
        PREFS_KEY_RECENTCOUNT = "jump_recent_i";
        PREFS_KEY_CURRENTDOC = "jump_current_doc";
        PREFS_KEY_ZOOM = "jump_zoom";
        PREFS_KEY_FORMATPREF = "jump_format_pref";
         
        prefsContext = context;
    }
    
    public int getDefaultZoomLevel() 
    {
        return -1;
    }
    
    public int[] getZoomScales()
    {
        return new int[0];
    }
} // End of JumpScreenPrefs class
