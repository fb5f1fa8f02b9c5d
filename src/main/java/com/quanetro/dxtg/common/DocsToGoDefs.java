/*
 * Holds global constants and settable statics for version strings, product ids, product codes and
 * the Android Resources handle. The unsuffixed product fields start as null, and the _45 and _47
 * groups hold matching values for two alternative sets.
 */
package com.quanetro.dxtg.common;

import android.content.res.Resources;

import com.quanetro.dxtg.common.android.DocsToGoDefsAndroid;

public class DocsToGoDefs implements DocsToGoDefsAndroid {
    
    /**
     * Not final, so it can be reassigned. It holds VERSION_NO_BUILD followed by BUILD_NUMBER in
     * parentheses.
     */
    public static String VERSION = "1.006 (003)";
    public static String VERSION_NO_BUILD = "1.006";
    public static final String BUILD_NUMBER = "003";
    public static String getBuildNumberString()  { return BUILD_NUMBER; }
    
    //for creating new files
    public static String NEW_DOCUMENT_PLACEHOLDER_NAME = "";
    
    /**
     * Left null here; it pairs with the _45 and _47 variants below.
     */
    public static String PRODUCT_CODE_STANDARD;    
    public static final int PRODUCT_ID_WORDTOGO = 0;
    public static final int PRODUCT_ID_SHEETTOGO = 1;
    public static final int PRODUCT_ID_SLIDESHOWTOGO = 2;
    
    public static String GENERIC_REGI;
    
    public static String PRODUCT_CODE_PREMIUM;
    
    public static String ACTIVATION_IT_POLICY_STRING;
    
    /**
     * Constants for regular BB 4.5
     */
    public static String PRODUCT_CODE_STANDARD_45 = "DXTG-BB-BNDL";
    public static String PRODUCT_CODE_PREMIUM_45 = "DXTG-BB-PRE";
    public static String GENERIC_REGI_45 = "0000000-0000";
    
    public static String ACTIVATION_IT_POLICY_STRING_45 = "Activate Documents To Go Premium 1";
    
    /**
     * Constants for BB 4.7
     */
    public static String PRODUCT_CODE_STANDARD_47 = "DXTG-BBT-BNDL";
    public static String PRODUCT_CODE_PREMIUM_47 = "DXTG-BBT-PRE";
    public static String GENERIC_REGI_47 = "0000000-0000";
    
    public static String ACTIVATION_IT_POLICY_STRING_47 = "Activate Documents To Go Premium 1 for OS 4.7";

    /**
     * DocsToGoException reads its message strings from this field, so it must be set before any
     * exception message is built.
     */
    public static Resources mResources = null;
}
