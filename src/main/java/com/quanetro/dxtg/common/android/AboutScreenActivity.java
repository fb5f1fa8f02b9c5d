package com.quanetro.dxtg.common.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.DocsToGoException;

/**
 * Class that builds/shows the About screen.
 */
public class AboutScreenActivity extends Activity
{
	/**
	 * Intent extra holding the registration number. When it is absent or null, the screen shows
	 * the unregistered text and the register link.
	 */
	static final String REGI_NUM_EXTRA_KEY     = "regi_number";
	
    /**
     * Build the about screen. Look up registration and version information
     * at runtime.
     * 
     * @param savedInstanceState saved state of this activity.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Any failure below is logged and rethrown as DocsToGoException carrying only the message,
    	// so onCreate does not complete. This includes getPackageInfo not finding the package.
    	try {
	    	// Show about screen view.
	        setContentView(R.layout.about_screen_main);
	        
	        // Set screen title.
	        setTitle(DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_TITLE));
	
	        // Get registration and version information.
	        String regiNumber = null;
	        
	        Intent selfIntent = getIntent();
	        if (selfIntent != null)
	            regiNumber = selfIntent.getStringExtra(REGI_NUM_EXTRA_KEY);
	        
	        PackageManager packageManager = getPackageManager();
	        PackageInfo packInfo = packageManager.getPackageInfo("com.quanetro.docstogoapp", 0);
	        
	        // Shown as name plus code. For example, versionName "2.0" and versionCode 12 give "2.0
	        // (12)".
	        String versionString = packInfo.versionName + " (" + Integer.toString(packInfo.versionCode) + ")";
	
	        // Setup version TextView.
	        TextView versionView = (TextView) findViewById(R.id.about_screen_version_id);
	        versionView.setText(versionString);
	        
	        // Setup registration number TextView.
	        TextView regiView = (TextView) findViewById(R.id.about_screen_reginumber_id);
	        if (regiNumber != null)
	        {
	            regiView.setText(regiNumber);
	        }
	        else
	        {
	            regiView.setText(DocsToGoDefs.mResources.getString(R.string.STR_UNREGISTERED));
	            
	            // Add link to registration screen.
	            TextView regiLinkView = (TextView) findViewById(R.id.about_screen_link_text_id);
	            
	            // Layout pressed text with selection highlight.
	            regiLinkView.setBackgroundResource(android.R.drawable.list_selector_background);
	            regiLinkView.setText(DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_REGISTER_LINK));
	            
	            // Format as link...
	            Spannable span = (Spannable) regiLinkView.getText();
	            // Underlines the whole link text, from 0 to its length.
	            span.setSpan(new UnderlineSpan(), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            
	            regiLinkView.setOnClickListener(new View.OnClickListener() 
	            {	            	
	                // Returns result code 10 and closes. The caller must check for this same code
	                // to start registration.
	                public void onClick (View v)
	                {
	                    // Device is not registered; return to the caller so it
	                    // can offer registration.
	                    setResult(10);
	                    finish();
	                }
	            });
	        }
	        
	        // Build credits section.
	        String markup1 = null;
	        String markup2 = null;
	        
	        WebView credit = (WebView)findViewById(R.id.about_screen_credit_google);
	        String    text1 = DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT1);
	        String    text2 = DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_CREDIT_GOOGLE_TEXT2);
	        String link1Text = DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_LINK1_TEXT);
	        String link2Text = DocsToGoDefs.mResources.getString(R.string.STR_ABOUT_SCREEN_LINK2_TEXT);
	        
	        markup1 = "<a href=\"http://code.google.com/policies.html\">"              + link1Text + "</a>";
	        markup2 = "<a href=\"http://creativecommons.org/licenses/by/2.5/\">"       + link2Text + "</a>";
	        
	        credit.getSettings().setDefaultFontSize(11);
	        // The page is assembled by concatenation: text1, first link, text2, second link, then
	        // a period.
	        credit.loadData("<html><body><p><center>"+text1+" "+markup1+" "+text2+" "+markup2+"." +"</center></p></body></html>",  "text/html", "utf-8");
	        
	        // Add backdoor to clear preferences (see onClick listener field definition for details)
	        ImageView logoView = (ImageView) findViewById(R.id.about_screen_logo_id);
	        // The logo doubles as a hidden trigger; see the listener below.
	        logoView.setOnClickListener (mDeveloperBackdoorListener);
        }
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		throw new DocsToGoException(t.getMessage());
    	}
    }
    
    //--------------------------------------------------------------------------

    private View.OnClickListener mDeveloperBackdoorListener = new View.OnClickListener() 
    {
    	// Click state lives in the listener instance, so it persists for the life of this
    	// activity.
    	private int  clickCount     = 0;
    	private long startClickTime = 0;
    	
        public void onClick(View v)
        {
        	// Clicking the logo on the About Screen 4 times within a second
        	// offers to clear the preferences.
        	
        	long currentClickTime = System.currentTimeMillis();
        	// With startClickTime at 0 the delta is huge, so the first click always opens a new
        	// window.
        	long deltaTime        = currentClickTime - startClickTime;
        	
        	// A click counts only within 1000 ms of the window's first click. Clicks at 0, 300,
        	// 600 and 900 ms reach 4, while a click at 1200 ms starts a new window at count 1. A
        	// negative delta, from the clock moving back, also restarts.
        	if (deltaTime >= 0 && deltaTime <= 1000)
        	{
        		clickCount++;
        		if (clickCount == 4)
        		{
        			SimpleDialog.askYesNo(AboutScreenActivity.this, "Developer Backdoor - Delete Preferences?", new SimpleDialog.OnAnswerListener() {
						public void onAnswer(int buttonID, boolean wasBackKey) 
						{
							// Only button ID 1 clears the preferences. This relies on
							// ToGoActivity.context being a ToGoActivity.
							if (buttonID == 1)
							{
								((ToGoActivity) ToGoActivity.context).mPrefs.developerClearPrefs();
							}
						}
        			});        			
        			
        			// Resetting the click time to 0, so that the next time it has to 
        			// reach the count of 4 as well.  Otherwise it would execute this 
        			// the next time 2 more clicks occur, which wouldn't be desired here.
        			startClickTime = 0;
        			clickCount     = 0;
        		}
        	}
        	else
        	{
        		startClickTime = currentClickTime;
        		clickCount     = 1;
        	}
        }
    };
}
