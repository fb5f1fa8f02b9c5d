/*
 * Carries the welcome screen's title, recent document list and nested file browser settings
 * between activities as intent extras, written by serializeToIntent and read back by
 * deserializeFromIntent under the same keys.
 */
package com.quanetro.dxtg.common.android;

import android.content.Intent;

public class WelcomeScreenParams {
	private static String APP_TITLE_ID = "APPTITLE";
	private static String RECENT_DOC_COUNT = "RECENTDOCCOUNT";
	private static String RECENT_DOC = "RECENTDOC";
	
	public String applicationTitle;
	public String[] recentDocuments = {};
	public FileBrowserParams browserParams = new FileBrowserParams();
	
	public WelcomeScreenParams() {
	}
	
	/**
	 * Null arguments keep the defaults: an empty recent list and the browser's own extensions and
	 * directory. The title is copied into the browser settings as well.
	 */
	public WelcomeScreenParams(String appTitle, String[] recentDocs, String[] supportedExtensions, String lastBrowsedDirectory) {
		applicationTitle = appTitle;
		browserParams.applicationTitle = appTitle;
		
		if(recentDocs != null) {
			recentDocuments = recentDocs;
		}
		
		if(supportedExtensions != null) {
			browserParams.supportedExtensions = supportedExtensions;
		}
		
		if(lastBrowsedDirectory != null) {
			browserParams.lastDirectory = lastBrowsedDirectory;
		}
	}
	
	public void serializeToIntent(Intent intent) {
        intent.putExtra(APP_TITLE_ID, applicationTitle);

        // Put the recently-opened documents list into the intent also.
        // First count out how many recent docs we really have.
        int numRecentDocs = 0;
        for(int i = 0; i < recentDocuments.length; i++) {
        	if(recentDocuments [i] != null) {
        		numRecentDocs++;
        	} else {
        		break;
        	}
        }
        
        intent.putExtra(RECENT_DOC_COUNT, numRecentDocs);
        for(int i = 0; i < numRecentDocs; i++) {
        	// Each entry goes under RECENTDOC plus its index, giving RECENTDOC0, RECENTDOC1 and so
        	// on.
        	intent.putExtra(RECENT_DOC + Integer.toString(i), recentDocuments [i]);
        }
        
	    browserParams.serializeToIntent(intent);
	}
	
	public void deserializeFromIntent(Intent intent) {
		applicationTitle = intent.getStringExtra(APP_TITLE_ID);
        
        // -1 marks a missing count; then the existing recent list is kept, which is empty for a
        // new instance.
        int numRecentDocs = intent.getIntExtra(RECENT_DOC_COUNT, -1);
        if(numRecentDocs != -1) {
            recentDocuments = new String [numRecentDocs];
            for(int i = 0; i < numRecentDocs; i++) {
            	recentDocuments [i] = intent.getStringExtra(RECENT_DOC + Integer.toString(i));
            }
        }
        
        browserParams.deserializeFromIntent(intent);
	}	
}
