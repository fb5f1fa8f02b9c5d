package com.quanetro.dxtg.common.android;

import android.content.Intent;

/**
 * Class for encapsulating, serializing and deserializing the parameters used by the FileBrowser.
 */
public class FileBrowserParams
{

    /** default, fully capable browse mode */
    static final int BROWSE_MODE_DEFAULT = 0;

    /** used for dialog that selects a destination directory for a save-as operation */
    static final int BROWSE_MODE_SAVEAS_DIR = 1;

    /** used to support the "convenience chooser" activities */
    static final int BROWSE_MODE_CHOOSER = 2;

    /**
     * These key names are what serializeToIntent writes and deserializeFromIntent reads, so
     * renaming one breaks extras written under the old name.
     */
    private static String LAST_DIR = "LASTDIR";
    private static String EXT_COUNT = "EXTCOUNT";
    private static String EXT_BASE = "EXT";
    private static String BROWSE_MODE = "MODE";
    private static String APP_TITLE_ID = "APPTITLE";

    String[] supportedExtensions = new String[0];
    String lastDirectory = null;
    int browseMode = BROWSE_MODE_DEFAULT;
    public String applicationTitle;

    
    /**
     * Create empty params
     */
    public FileBrowserParams() 
    {
    }
    
    /**
     * Create populated params
     */
    public FileBrowserParams(String[] supportedExtensions, String lastDirectory, String applicationTitle) 
    {
        // A null array keeps the empty default, so serializeToIntent can always read its length.
        if (supportedExtensions != null)
        {
            this.supportedExtensions = supportedExtensions;
        }
        this.lastDirectory = lastDirectory;
        this.applicationTitle = applicationTitle;        
    }
    
    /**
     * Choose the filebrowser mode
     */
    public void setBrowseMode(int mode)
    {
        browseMode = mode;
    }  
       
    /**
     * Serialize the browser parameters into the given Intent
     */
    public void serializeToIntent(Intent intent)
    {
        intent.putExtra(LAST_DIR, lastDirectory);
        // Extensions are stored as a count plus one extra per index. For example, {"doc","txt"}
        // becomes EXTCOUNT=2, EXT0="doc", EXT1="txt".
        intent.putExtra(EXT_COUNT, supportedExtensions.length);
        for (int i = 0; i < supportedExtensions.length; i++)
        {
            intent.putExtra(EXT_BASE + Integer.toString(i), supportedExtensions[i]);
        }
        intent.putExtra(BROWSE_MODE, browseMode);
        intent.putExtra(APP_TITLE_ID, applicationTitle);
    }
    
    /**
     * Deserialize the browser parameters from the given Intent
     */
    public void deserializeFromIntent(Intent intent)
    {
        lastDirectory = intent.getStringExtra(LAST_DIR);  
        // With no count extra the result is an empty array, never null.
        int c = intent.getIntExtra(EXT_COUNT, 0);
        supportedExtensions = new String[c];
        for (int i=0; i<c; i++)
        {
            supportedExtensions[i] = intent.getStringExtra(EXT_BASE + Integer.toString(i));
        }   
        // A missing mode falls back to the default, fully capable mode.
        browseMode = intent.getIntExtra(BROWSE_MODE, BROWSE_MODE_DEFAULT);
        applicationTitle = intent.getStringExtra(APP_TITLE_ID);
    }
}
