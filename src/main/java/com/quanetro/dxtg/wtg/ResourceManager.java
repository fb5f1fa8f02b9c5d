/*
 * Turns a short message code into a localized dialog. displayMessage maps each code to a dialog
 * kind, title and message string ids, and a button set; it loads the strings through the
 * subclass's loadString and shows them through the subclass's displayCustomMessage. Three id
 * spaces overlap in value: string ids for loadString, icon ids for loadIcon, and MESSAGE_* codes
 * for displayMessage. A value is only meaningful for the method it is passed to.
 */
package com.quanetro.dxtg.wtg;

/**
 * Provides localized strings and icons, and displays messages built from them.
 * <p>
 * <strong>Important:</strong> Implementing classes are responsible for all
 * string localization.
 */
public abstract class ResourceManager {
		/**
		 * String ids for loadString. The shown ids stay below 50 (the highest is 37); values from
		 * FIRST_PLATFORM_STRING up are left to platform subclasses.
		 */
		public static final int TEXTBOX_WINDOW_TITLE = 0;
		public static final int FIND_WINDOW_TITLE = 1;
		public static final int FOOTNOTES_WINDOW_TITLE = 2;
		public static final int ENDNOTES_WINDOW_TITLE = 3;
		public static final int ANNOTATION_WINDOW_TITLE = 4;
		public static final int DEFAULT_INFORMATION_DIALOG_TITLE = 5;
		public static final int DEFAULT_CONFIRMATION_DIALOG_TITLE = 6;
		public static final int DEFAULT_WARNING_DIALOG_TITLE = 7;
		public static final int DEFAULT_ERROR_DIALOG_TITLE = 8;
		public static final int CANNOT_OPEN_WINDOW_TITLE = 10;
		
		public static final int OKAY_STRING = 26;
		public static final int CANCEL_STRING = 27;
		public static final int CONTINUE_STRING = 28;
		
	    // platform dependent constants
	    public static final int FIRST_PLATFORM_STRING = 50;
	    /**
	     * Same value as FIRST_PLATFORM_STRING; it marks where platform-specific message codes
	     * begin, above the shared codes 0 to 13.
	     */
	    public static final int FIRST_PLATFORM_MESSAGE = 50;
		
		public static final int FIND_CONTINUE_TITLE = 29;
		public static final int FIND_WRAP_SELECTION_MESSAGE = 30;
		public static final int FIND_WRAP_DOCUMENT_END_MESSAGE = 31;
		public static final int FIND_FINISHED_TITLE = 32;
		public static final int FIND_FINISHED_MESSAGE = 33;
	    public static final int RECOVERY_VERSION_MISMATCH_TITLE = 34;
	    public static final int RECOVERY_VERSION_MISMATCH_MESSAGE = 35;
	    
	    
		/**
		 * Button identifiers, a separate numbering from the BUTTON_OPTION_* sets that choose which
		 * buttons a dialog offers.
		 */
		public static final int BUTTON_OKAY = 0;
		public static final int BUTTON_CANCEL = 1;
		public static final int BUTTON_CONTINUE = 2;
		public static final int BUTTON_YES = 3;
		public static final int BUTTON_NO = 4;
		
		/**
		 * Button sets passed as displayCustomMessage's option argument; 0 is the single OK button
		 * that displayMessage uses by default.
		 */
		public static final int BUTTON_OPTION_OKAY = 0;
		public static final int BUTTON_OPTION_OKAY_CANCEL = 1;
		public static final int BUTTON_OPTION_CONTINUE = 2;
		public static final int BUTTON_OPTION_YES_NO = 3;
		
		/**
		 * Dialog kinds passed as kindOf; INFORMATION is 0, so any message that sets no kind is
		 * shown as information.
		 */
		public static final int INFORMATION = 0;
		public static final int CONFIRMATION = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	 
	    /**
	     * Icon ids for loadIcon, numbered from 0 apart from the string ids.
	     */
	    public static final int CLOSE_WINDOW_ICON = 0;

	    /**
	     * The icon to display on the window that is used to display
	     * text boxes. 
	     */
	    public static final int TEXTBOX_ICON = 1;
	 
	    /**
	     * The icon that is displayed when the user tries to access a feature
	     * that is not supported.
	     */
	    public static final int UNSUPPORTED_FEATURE_ICON = 2;
	    
	    /** The Table of Contents. */
	    public static final int TOC_ICON = 3;
	    
	    /**
	     * String ids for the message bodies used when a footnote, endnote or annotation window
	     * cannot open.
	     */
	    public static final int NO_FOOTNOTES_MESSAGE = 13;
	    public static final int NO_ENDNOTES_MESSAGE = 14;
	    public static final int NO_ANNOTATIONS_MESSAGE = 15;
	    
	    /**
	     * Window title indicating the user tried to use an unsupported feature.
	     */
	    public static final int UNSUPPORTED_FEATURE_TITLE = 9;
	    public static final int UNSUPPORTED_FEATURE_MESSAGE = 11;
	    /**
	     * Message codes for displayMessage, numbered 0 to 13; each one appears as exactly one case
	     * there.
	     */
	    public static final int MESSAGE_UNSUPPORTED_FEATURE = 0;
	    public static final int MESSAGE_UNSUPPORTED_GRAPHIC = 1;
	    public static final int MESSAGE_NO_FOOTNOTES = 2;
	    public static final int MESSAGE_NO_ENDNOTES = 3;
	    public static final int MESSAGE_NO_ANNOTATIONS = 4;
	    
	    public static final int MESSAGE_FIND_WRAP_SELECTION = 9;
	    public static final int MESSAGE_FIND_WRAP_DOCUMENT_END = 10;
	    public static final int MESSAGE_FIND_FINISHED = 11;
	    public static final int MESSAGE_RECOVERY_VERSION_MISMATCH = 12;
	    public static final int MESSAGE_TOC_UNAVAILABLE = 13;
	    
	    /**
	     * String id, not a message code; the value 12 is also MESSAGE_RECOVERY_VERSION_MISMATCH,
	     * so the two must not be swapped.
	     */
	    public static final int UNSUPPORTED_GRAPHIC_MESSAGE = 12;
	    public static final int TOC_UNAVAILABLE_MESSAGE = 37;
	    
	    public static final int TOC_UNAVAILABLE_TITLE = 36;
		
		public static final int FILE_WRITE_PROTECTED_TITLE=18;
		public static final int FILE_WRITE_PROTECTED_MESSAGE=19;

        public static final int RECOVERY_SUCCEEDED_TITLE = 20;
        public static final int RECOVERY_SUCCEEDED_MESSAGE = 21;

		public static final int LOW_STORAGE_WARNING_TITLE=22;
		public static final int LOW_STORAGE_WARNING_MESSAGE=23;
		public static final int PASTE_PROGRESS_TITLE=24;
		public static final int PASTE_PROGRESS_MESSAGE=25;
		
		public static final int MISSING_TEMP_FILES_TITLE = 16;
		public static final int MISSING_TEMP_FILES_MESSAGE = 17;
		public static final int MESSAGE_TEMP_FILES_MISSING = 5;
		public static final int MESSAGE_FILE_WRITE_PROTECTED = 6;
		public static final int MESSAGE_RECOVERY_SUCCEEDED = 7;
		public static final int MESSAGE_LOW_STORAGE_WARNING = 8;



    /**
     * Gets a localized string.
     */
    public abstract String loadString(int id);
    
    /**
     * Takes one of the *_ICON ids.
     */
    public abstract Icon loadIcon(int id);
    
    public abstract void displayMessageLater(int which);
    
    public abstract boolean isDisplayingMessage();
    
    /**
     * displayMessage passes a dialog kind, loaded title and message text, and a BUTTON_OPTION_*
     * set, and returns the int this call gives.
     */
    public abstract int displayCustomMessage(int kindOf, String title, String message, int option);
    
    /**
     * Any code from 0 to 13 is shown. Each case picks string ids, and anything it leaves unset
     * stays at 0, meaning INFORMATION with an OK button.
     */
    public int displayMessage(int which) {
        String title = null;
        String message = null;
        int    kindOf = 0;
        int    option = 0;

        switch (which) {
            case MESSAGE_FIND_WRAP_SELECTION:
            	// Both wrap questions share the FIND_CONTINUE_TITLE title and offer yes and no, so
            	// the caller can act on the answer.
            	kindOf = CONFIRMATION;
                title = loadString(FIND_CONTINUE_TITLE);
                message = loadString(FIND_WRAP_SELECTION_MESSAGE);
                option = BUTTON_OPTION_YES_NO;
                break;

            case MESSAGE_FIND_WRAP_DOCUMENT_END:
            	kindOf = CONFIRMATION;
                title = loadString(FIND_CONTINUE_TITLE);
                message = loadString(FIND_WRAP_DOCUMENT_END_MESSAGE);
                option = BUTTON_OPTION_YES_NO;
                break;

            case MESSAGE_FIND_FINISHED:
            	kindOf = INFORMATION;
             title = loadString(FIND_FINISHED_TITLE);
                message = loadString(FIND_FINISHED_MESSAGE);
                break;

            case MESSAGE_NO_ANNOTATIONS:
            	kindOf = WARNING;
                // Footnotes, endnotes and annotations share one title and differ only in the
                // message body.
                title = loadString(CANNOT_OPEN_WINDOW_TITLE);
                message = loadString(NO_ANNOTATIONS_MESSAGE);
                break;

            case MESSAGE_NO_ENDNOTES:
            	kindOf = WARNING;
                title = loadString(CANNOT_OPEN_WINDOW_TITLE);
                message = loadString(NO_ENDNOTES_MESSAGE);
                break;

            case MESSAGE_NO_FOOTNOTES:
            	kindOf = WARNING;
                title = loadString(CANNOT_OPEN_WINDOW_TITLE);
                message = loadString(NO_FOOTNOTES_MESSAGE);
                break;

            case MESSAGE_TOC_UNAVAILABLE:
            	kindOf = WARNING;
                title = loadString(TOC_UNAVAILABLE_TITLE);
                message = loadString(TOC_UNAVAILABLE_MESSAGE);
                break;

            case MESSAGE_TEMP_FILES_MISSING:
            	kindOf = ERROR;
            	title = loadString(MISSING_TEMP_FILES_TITLE);
            	message = loadString(MISSING_TEMP_FILES_MESSAGE);
            	break;

            case MESSAGE_FILE_WRITE_PROTECTED:
            	kindOf = WARNING;
                title = loadString(FILE_WRITE_PROTECTED_TITLE);
                message = loadString(FILE_WRITE_PROTECTED_MESSAGE);
                break;

            case MESSAGE_RECOVERY_SUCCEEDED:
            	// Sets no kind or buttons, so it shows as information with OK.
            	title = loadString(RECOVERY_SUCCEEDED_TITLE);
                message = loadString(RECOVERY_SUCCEEDED_MESSAGE);
                break;

            case MESSAGE_LOW_STORAGE_WARNING:
            	kindOf = WARNING;
            	title = loadString(LOW_STORAGE_WARNING_TITLE);
            	message = loadString(LOW_STORAGE_WARNING_MESSAGE);
            	break;

            case MESSAGE_RECOVERY_VERSION_MISMATCH:
            	kindOf = ERROR;
                title = loadString(RECOVERY_VERSION_MISMATCH_TITLE);
                message = loadString(RECOVERY_VERSION_MISMATCH_MESSAGE);
                break;

            case MESSAGE_UNSUPPORTED_FEATURE:
	            // The feature and graphic cases share UNSUPPORTED_FEATURE_TITLE and, like recovery
	            // success, keep the information and OK defaults.
	            title = loadString(UNSUPPORTED_FEATURE_TITLE);
	            message = loadString(UNSUPPORTED_FEATURE_MESSAGE);
	            break;

            case MESSAGE_UNSUPPORTED_GRAPHIC:
	            title = loadString(UNSUPPORTED_FEATURE_TITLE);
	            message = loadString(UNSUPPORTED_GRAPHIC_MESSAGE);
	            break;

            default:
                // A code outside 0 to 13 shows nothing and returns 0 without calling
                // displayCustomMessage.
                return 0;
        }
        
        return displayCustomMessage(kindOf, title, message, option);
    }
}
