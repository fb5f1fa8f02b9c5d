/*
 * Builds query URLs from mBaseURL plus a redirect name and opens them in a browser through an
 * ACTION_VIEW intent. The update-check and help URLs append the registration number from the
 * passed ToGoPrefs, the product code, the installed version name, the upper-cased language string
 * from resources and the platform code, while the feedback URL carries only the redirect. Each
 * public method does nothing while Debug.GREMLINS_RUNNING is true, ignores a missing browser, and
 * rethrows a failed package lookup as DocsToGoException. The tag and code fields are public and
 * not final, so changing them changes every URL built afterwards.
 */
package com.quanetro.dxtg.common.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.DocsToGoException;

public class BrowserLaunch
{
	// URL parameters.
	public static String mRegiTag = "rgfull";
	public static String mProdTag = "prodcode";
	public static String mVersTag = "version";
	public static String mLangTag = "lang";
	public static String mPlatTag = "hh_platform";
	
	// Static base URL string.
	public static String mBaseURL = "http://www.vendor.example/";
	
	public static String mAndroidStdProdCode       = "DXTG-STD-AND-ANDMKT";
	public static String mAndroidPlatformCode      = "AND";
	public static String mAndroidMktStdRedirect    = "versioncheckerDTGAndroidMarketStd";
	public static String mAndroidHelpStdRedirect   = "dtgandroidstdhelp";
	public static String mAndroidFeedbackStdRedirect = "DTGAndrodMktStdFeedback";		// <--- Note Android is misspelled in this redirect.
	
	/**
	 * Reads STR_LANGUAGE from DocsToGoDefs.mResources, so that field must be set before any URL is
	 * built; toUpperCase uses the default locale, so a resource value of en becomes EN.
	 */
	static private String GetLanguageString()
	{
		String languageString;		
		languageString = DocsToGoDefs.mResources.getString(R.string.STR_LANGUAGE);
		languageString = languageString.toUpperCase();		
		return languageString;
	}
	
	static private String GetCheckForUpdatesRedirectString()
	{
		return (mAndroidMktStdRedirect);
	}
	
	static private String GetHelpRedirectString()
	{
		return (mAndroidHelpStdRedirect);
	}
	
	static private String GetFeedbackRedirectString()
	{
		return (mAndroidFeedbackStdRedirect);
	}
	
	static private String GetProdCodeString()
	{
		return (mAndroidStdProdCode);
	}
	
	static private String GetPlatformCodeString()
	{
		return (mAndroidPlatformCode);
	}
	
	static public void DoCheckForUpdates(Context context, ToGoPrefs inPrefs)
	{
        // With this flag set, no URL is built and no activity is started.
        if (!Debug.GREMLINS_RUNNING) // Do not allow gremlins to bring up the webpage.
        {
    		////////////////////////////////////
    		// Generate URL for update check.
    		String updatesURL = mBaseURL + GetCheckForUpdatesRedirectString();
    		
    		////////////////////////////////////
    		// Add registration and product values.
    		String regiNum = inPrefs.regiNumber;
    		// The value is appended as it stands; a null regiNumber becomes the text null through
    		// string concatenation, giving rgfull=null in the query.
    		updatesURL += "?" + mRegiTag + "=" + regiNum;
    		updatesURL += "&" + mProdTag + "=" + GetProdCodeString();
    
    		////////////////////////////////////
    		// Add current application version.
            PackageManager manager = context.getPackageManager();
            
            try
            {
                // The version name comes from the installed package, so the URL reflects the
                // running build; for a versionName of 2.0 this adds &version=2.0.
                PackageInfo pi = manager.getPackageInfo("com.quanetro.docstogoapp", 0);
                String      versionString = pi.versionName;
                updatesURL += "&" + mVersTag + "=" + versionString;
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
            	// Any failure here ends the launch before the intent is built and reaches the
            	// caller as an unchecked DocsToGoException that carries only the message.
            	throw new DocsToGoException(t.getMessage());
            }
    
    		////////////////////////////////////
    		// Add language and platform strings.
    		String language = GetLanguageString();
    		updatesURL += "&" + mLangTag + "=" + language;
    		updatesURL += "&" + mPlatTag + "=" + GetPlatformCodeString();
    
    		////////////////////////////////////
    		// Launch web browser.
    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updatesURL));
    		try
    		{
                // With no activity to handle the view intent, this throws
                // ActivityNotFoundException, which is swallowed, so the user sees nothing.
                context.startActivity(browserIntent);
			}
    		catch (ActivityNotFoundException anfe)
    		{
    			// No browser available; ignore.
			} 
        }
	}
	
	static public void DoHelp(Context context, ToGoPrefs inPrefs)
	{
        if (!Debug.GREMLINS_RUNNING)
        {
			////////////////////////////////////
			// Generate URL for help.
			String updatesURL = mBaseURL + GetHelpRedirectString();
			
			////////////////////////////////////
			// Add registration and product values.
			String regiNum = inPrefs.regiNumber;
			// Same prefix as the update check, but the help redirect is used and the platform tag
			// comes before the version and language tags.
			updatesURL += "?" + mRegiTag + "=" + regiNum;
			updatesURL += "&" + mProdTag + "=" + GetProdCodeString();
	
			////////////////////////////////////
			// Add platform string.
			updatesURL += "&" + mPlatTag + "=" + GetPlatformCodeString();
	
			////////////////////////////////////
			// Add current application version.
            PackageManager manager = context.getPackageManager();
        	
            try 
            {
	            PackageInfo pi = manager.getPackageInfo("com.quanetro.docstogoapp", 0);
	            String      versionString = pi.versionName;
	            updatesURL += "&" + mVersTag + "=" + versionString;
			} 
            catch (Throwable t)
            {
            	t.printStackTrace();
            	throw new DocsToGoException(t.getMessage());
			}
	
			////////////////////////////////////
			// Add language string.
			String language = GetLanguageString();
			updatesURL += "&" + mLangTag + "=" + language;
	
	
			////////////////////////////////////
			// Launch web browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updatesURL));
			try
			{
                context.startActivity(browserIntent);
			}
			catch (ActivityNotFoundException anfe)
			{
				// No browser available; ignore.
			} 
        }
	}
	
	/**
	 * Needs no preferences: the URL is mBaseURL followed directly by the feedback redirect, with
	 * no query string.
	 */
	static public void DoFeedback(Context context)
	{
        if (!Debug.GREMLINS_RUNNING)
        {
	   		////////////////////////////////////
			// Generate URL for feedback.
			String feedbackURL = mBaseURL + GetFeedbackRedirectString();
			
			////////////////////////////////////
			// Launch web browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedbackURL));
			try
			{
                context.startActivity(browserIntent);
			}
			catch (ActivityNotFoundException anfe)
			{
				// No browser available; ignore.
			} 
        }		
	}

}
