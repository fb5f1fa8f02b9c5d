package com.quanetro.dxtg.wtg.wtgfile;

//=============================================================================

public class FontInfo
{

    // constants for font hint field
    
    public static final int SERIF       = 0;
    public static final int SANS_SERIF  = 1;
    public static final int MONOSPACE   = 2;
    public static final int DONT_CARE   = 3;
    
    //----------------------------------
    
    public String name;
    /**
     * Holds one of SERIF, SANS_SERIF, MONOSPACE or DONT_CARE above.
     */
    public int hint;            // for lookup table in font metric file
}
