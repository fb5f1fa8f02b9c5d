package com.quanetro.dxtg.stg;

/**
* ResourceManager is a platform port interface for things like loading strings 
* and displaying dialogs.  The implementer for a platform must extend this 
* class.
*/
public abstract class ResourceManager {

	// status message ids
	public static final int MESSAGE_FILE_WRITE_PROTECTED = 0;
	/**
	 * These ids are the cases of displayMessage. MESSAGE_RECOVERY_VERSION_MISMATCH, declared last,
	 * takes value 1, so the range 0..26 has no gaps.
	 */
	public static final int MESSAGE_PROTECTED_WORKSHEET_ACTION = 2;
	public static final int MESSAGE_UNSUPPORTED_CHART_SHEET = 3;
	public static final int MESSAGE_UNSUPPORTED_GENERAL_SHEET = 4;
	public static final int MESSAGE_CANNOT_RESIZE_ROW = 5;
	public static final int MESSAGE_CANNOT_RESIZE_COLUMN = 6;
	public static final int MESSAGE_CIRCULAR_REFERENCE_FOUND = 7;
	public static final int MESSAGE_PASTE_IN_MERGED_CELLS = 8;
	public static final int MESSAGE_CANNOT_EDIT_DURING_CHAIN_GENERATION = 9;
	public static final int MESSAGE_CANNOT_SAVE_DURING_RECALC = 10;
	public static final int MESSAGE_INVALID_FORMULA_GENERAL = 11;
	public static final int MESSAGE_INVALID_FORMULA_INCOMPLETE = 12;
	public static final int MESSAGE_INVALID_FORMULA_ARRAYS = 13;
	public static final int MESSAGE_INVALID_FORMULA_TOO_FEW_ARGS = 14;
	public static final int MESSAGE_INVALID_FORMULA_TOO_MANY_ARGS = 15;
	public static final int MESSAGE_INVALID_FORMULA_TOO_MANY_PARENS = 16;
	public static final int MESSAGE_INVALID_FORMULA_UNION_OPERATOR = 17;
	public static final int MESSAGE_FIND_FAILED = 18;
	public static final int MESSAGE_CANNOT_DELETE_LAST_SHEET = 19;
	public static final int MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN = 20;
	public static final int MESSAGE_LOCKED_CELL = 21;
	public static final int MESSAGE_SORT_SELECTION_TOO_LARGE = 22;
	public static final int MESSAGE_SORT_IN_MERGED_CELLS = 23;
	public static final int MESSAGE_INSERT_OUT_OF_BOUNDS = 24;
	public static final int MESSAGE_SELECTION_TOO_LARGE = 25;
	public static final int MESSAGE_PROTECTED_WORKBOOK_ACTION = 26;
	/**
	 * Value 1 fills the gap between MESSAGE_FILE_WRITE_PROTECTED (0) and
	 * MESSAGE_PROTECTED_WORKSHEET_ACTION (2).
	 */
	public static final int MESSAGE_RECOVERY_VERSION_MISMATCH = 1;
	
	// message box button id's
	public static final int BUTTON_OKAY = 0;
	/**
	 * These are the values a message box returns. They reuse 0..4, so they overlap numerically
	 * with the icon and button option ids.
	 */
	public static final int BUTTON_CANCEL = 1;
	public static final int BUTTON_CONTINUE = 2;
	public static final int BUTTON_YES = 3;
	public static final int BUTTON_NO = 4;
	
	// message box button option ids
	public static final int BUTTON_OPTION_OKAY = 0;
	/**
	 * These choose which buttons a box shows. Each option maps to the BUTTON_ ids it can return,
	 * e.g. BUTTON_OPTION_YES_NO returns BUTTON_YES or BUTTON_NO.
	 */
	public static final int BUTTON_OPTION_OKAY_CANCEL = 1;
	public static final int BUTTON_OPTION_CONTINUE = 2;
	public static final int BUTTON_OPTION_YES_NO = 3;
	
	// message box icon enumerations
	public static final int INFORMATION = 0;
	public static final int CONFIRMATION = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;
	
	// generic string ids
	public static final int SHEET_STRING = 6;
	public static final int FILE_WRITE_PROTECTED_TITLE = 0;
	public static final int FILE_WRITE_PROTECTED_MESSAGE = 1;
	public static final int RECOVERY_VERSION_MISMATCH_TITLE = 2;
	public static final int RECOVERY_VERSION_MISMATCH_MESSAGE = 3;
	public static final int CONTENT_LOCKED_TITLE = 4;
	public static final int CONTENT_LOCKED_MESSAGE = 5;
	public static final int PROTECTED_ACTION_TITLE = 7;
	public static final int PROTECTED_WORKSHEET_ACTION_MESSAGE = 8;
	public static final int UNSUPPORTED_SHEET_TITLE = 9;
	public static final int UNSUPPORTED_CHART_SHEET_MESSAGE = 10;
	public static final int UNSUPPORTED_GENERAL_SHEET_MESSAGE = 11;
	public static final int CANNOT_RESIZE_TITLE = 12;
	public static final int CANNOT_RESIZE_ROW_MESSAGE = 13;
	public static final int CANNOT_RESIZE_COLUMN_MESSAGE = 14;
	public static final int CIRCULAR_REFERENCE_TITLE = 15;
	public static final int CIRCULAR_REFERENCE_MESSAGE = 16;
	public static final int PASTE_IN_MERGED_CELLS_TITLE = 17;
	public static final int PASTE_IN_MERGED_CELLS_MESSAGE = 18;
	public static final int CANNOT_EDIT_DURING_CHAIN_GENERATION_TITLE = 19;
	public static final int CANNOT_EDIT_DURING_CHAIN_GENERATION_MESSAGE = 20;
	public static final int CANNOT_SAVE_DURING_RECALC_TITLE = 21;
	public static final int CANNOT_SAVE_DURING_RECALC_MESSAGE = 22;
	public static final int INVALID_FORMULA_TITLE = 23;
	public static final int INVALID_FORMULA_GENERAL_MESSAGE = 24;
	public static final int INVALID_FORMULA_INCOMPLETE_MESSAGE = 25;
	public static final int INVALID_FORMULA_ARRAYS_MESSAGE = 26;
	public static final int INVALID_FORMULA_TOO_FEW_ARGS_MESSAGE = 27;
	public static final int INVALID_FORMULA_TOO_MANY_ARGS_MESSAGE = 28;
	public static final int INVALID_FORMULA_TOO_MANY_PARENS_MESSAGE = 29;
	public static final int INVALID_FORMULA_UNION_OPERATOR_MESSAGE = 30;
	public static final int FIND_FAILED_TITLE = 31;
	public static final int FIND_FAILED_MESSAGE = 32;
	public static final int CANNOT_DELETE_LAST_SHEET_TITLE = 33;
	public static final int CANNOT_DELETE_LAST_SHEET_MESSAGE = 34;
	public static final int CANNOT_SHOW_HIDE_FULL_ROW_COLUMN_TITLE = 35;
	public static final int CANNOT_SHOW_HIDE_FULL_ROW_COLUMN_MESSAGE = 36;
	public static final int LOCKED_CELL_TITLE = 37;
	public static final int LOCKED_CELL_MESSAGE = 38;
	public static final int SORT_SELECTION_TOO_LARGE_TITLE = 39;
	public static final int SORT_SELECTION_TOO_LARGE_MESSAGE = 40;
	public static final int SORT_IN_MERGED_CELLS_TITLE = 41;
	public static final int SORT_IN_MERGED_CELLS_MESSAGE = 42;
	public static final int INSERT_OUT_OF_BOUNDS_TITLE = 43;
	public static final int INSERT_OUT_OF_BOUNDS_MESSAGE = 44;
	public static final int SELECTION_TOO_LARGE_TITLE = 45;
	public static final int SELECTION_TOO_LARGE_MESSAGE = 46;
	public static final int CONTENT_LOCKED_NAMES_STRING = 47;
	public static final int CONTENT_LOCKED_FORMULA_CELLS_STRING = 48;
	public static final int CONTENT_LOCKED_TABLES_STRING = 49;
	public static final int PROTECTED_WORKBOOK_ACTION_MESSAGE = 50;
	
	// reserved for first platform
	public static final int FIRST_PLATFORM_MESSAGE = 50;
	/**
	 * Platform string ids start at 100, above the shared string ids 0..50. This keeps loadString
	 * able to tell them apart.
	 */
	public static final int FIRST_PLATFORM_STRING = 100;

	
	/**
	 * Constructs a message box with the string representation of the 
	 * message id, shows it, and returns the button pressed.
	 * @param messageId the id of the message to show.
	 * @return the button pressed in the message box to dismiss it.  Valid
	 *          values are BUTTON_* constants.
	 * @see #displayMessageLater(int)
	 */
	public int displayMessage(int messageId) {
		// Despite its name, this holds an icon constant (INFORMATION, WARNING or ERROR) and is
		// passed as the iconId argument of displayCustomMessage.
		int buttonId;
		int buttonOptions;
		// Every case assigns all four values and the default returns, so these zero initial values
		// are always overwritten before use.
		int titleId = 0;
		int contentId = 0;
		
		// Each MESSAGE_ constant below is a case label, so two of them sharing a value fails to
		// compile. Each case sets the icon, the buttons and a title/content string pair.
		switch (messageId) {
			case MESSAGE_FILE_WRITE_PROTECTED:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = FILE_WRITE_PROTECTED_TITLE;
				contentId = FILE_WRITE_PROTECTED_MESSAGE;
				break;
			case MESSAGE_RECOVERY_VERSION_MISMATCH:
				buttonId = ERROR;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = RECOVERY_VERSION_MISMATCH_TITLE;
				contentId = RECOVERY_VERSION_MISMATCH_MESSAGE;
				break;
			case MESSAGE_PROTECTED_WORKSHEET_ACTION:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				// The worksheet and workbook protection messages share this title and differ only
				// in content.
				titleId = PROTECTED_ACTION_TITLE;
				contentId = PROTECTED_WORKSHEET_ACTION_MESSAGE;
				break;
			case MESSAGE_PROTECTED_WORKBOOK_ACTION:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = PROTECTED_ACTION_TITLE;
				contentId = PROTECTED_WORKBOOK_ACTION_MESSAGE;
				break;
			case MESSAGE_UNSUPPORTED_CHART_SHEET:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				// Chart and general unsupported sheets share this title. The same sharing holds
				// for the resize pair and for all invalid formula messages.
				titleId = UNSUPPORTED_SHEET_TITLE;
				contentId = UNSUPPORTED_CHART_SHEET_MESSAGE;				
				break;
			case MESSAGE_UNSUPPORTED_GENERAL_SHEET:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = UNSUPPORTED_SHEET_TITLE;
				contentId = UNSUPPORTED_GENERAL_SHEET_MESSAGE;				
				break;
			case MESSAGE_CANNOT_RESIZE_ROW:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_RESIZE_TITLE;
				contentId = CANNOT_RESIZE_ROW_MESSAGE;				
				break;
			case MESSAGE_CANNOT_RESIZE_COLUMN:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_RESIZE_TITLE;
				contentId = CANNOT_RESIZE_COLUMN_MESSAGE;				
				break;
			case MESSAGE_CIRCULAR_REFERENCE_FOUND:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CIRCULAR_REFERENCE_TITLE;
				contentId = CIRCULAR_REFERENCE_MESSAGE;				
				break;
			case MESSAGE_PASTE_IN_MERGED_CELLS:
				buttonId = INFORMATION;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = PASTE_IN_MERGED_CELLS_TITLE;
				contentId = PASTE_IN_MERGED_CELLS_MESSAGE;				
				break;
			case MESSAGE_CANNOT_EDIT_DURING_CHAIN_GENERATION:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_EDIT_DURING_CHAIN_GENERATION_TITLE;
				contentId = CANNOT_EDIT_DURING_CHAIN_GENERATION_MESSAGE;				
				break;
			case MESSAGE_CANNOT_SAVE_DURING_RECALC:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_SAVE_DURING_RECALC_TITLE;
				contentId = CANNOT_SAVE_DURING_RECALC_MESSAGE;				
				break;				
			case MESSAGE_INVALID_FORMULA_GENERAL:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_GENERAL_MESSAGE;				
				break;				
			case MESSAGE_INVALID_FORMULA_INCOMPLETE:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_INCOMPLETE_MESSAGE;				
				break;		
			case MESSAGE_INVALID_FORMULA_ARRAYS:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_ARRAYS_MESSAGE;				
				break;		
			case MESSAGE_INVALID_FORMULA_TOO_FEW_ARGS:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_TOO_FEW_ARGS_MESSAGE;				
				break;	
			case MESSAGE_INVALID_FORMULA_TOO_MANY_ARGS:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_TOO_MANY_ARGS_MESSAGE;				
				break;
			case MESSAGE_INVALID_FORMULA_TOO_MANY_PARENS:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_TOO_MANY_PARENS_MESSAGE;				
				break;	
			case MESSAGE_INVALID_FORMULA_UNION_OPERATOR:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INVALID_FORMULA_TITLE;
				contentId = INVALID_FORMULA_UNION_OPERATOR_MESSAGE;		
				break;	
			case MESSAGE_FIND_FAILED:
				buttonId = INFORMATION;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = FIND_FAILED_TITLE;
				contentId = FIND_FAILED_MESSAGE;				
				break;
			case MESSAGE_CANNOT_DELETE_LAST_SHEET:
				buttonId = INFORMATION;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_DELETE_LAST_SHEET_TITLE;
				contentId = CANNOT_DELETE_LAST_SHEET_MESSAGE;				
				break;
			case MESSAGE_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN:
				buttonId = INFORMATION;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = CANNOT_SHOW_HIDE_FULL_ROW_COLUMN_TITLE;
				contentId = CANNOT_SHOW_HIDE_FULL_ROW_COLUMN_MESSAGE;				
				break;
			case MESSAGE_LOCKED_CELL:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = LOCKED_CELL_TITLE;
				contentId = LOCKED_CELL_MESSAGE;				
				break;
			case MESSAGE_SORT_SELECTION_TOO_LARGE:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = SORT_SELECTION_TOO_LARGE_TITLE;
				contentId = SORT_SELECTION_TOO_LARGE_MESSAGE;				
				break;
			case MESSAGE_SORT_IN_MERGED_CELLS:
				buttonId = INFORMATION;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = SORT_IN_MERGED_CELLS_TITLE;
				contentId = SORT_IN_MERGED_CELLS_MESSAGE;				
				break;
			case MESSAGE_INSERT_OUT_OF_BOUNDS:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = INSERT_OUT_OF_BOUNDS_TITLE;
				contentId = INSERT_OUT_OF_BOUNDS_MESSAGE;				
				break;
			case MESSAGE_SELECTION_TOO_LARGE:
				buttonId = WARNING;
				buttonOptions = BUTTON_OPTION_OKAY;
				titleId = SELECTION_TOO_LARGE_TITLE;
				contentId = SELECTION_TOO_LARGE_MESSAGE;				
				break;			
			// Ids not listed here, including platform ids from FIRST_PLATFORM_MESSAGE up, show
			// nothing and report BUTTON_OKAY as if the user had dismissed a box. A new MESSAGE_
			// constant also needs a case here, or it is silently dropped.
			default:
				return BUTTON_OKAY;
		}

		// show message and return button pressed
		String title = loadString(titleId);
		String content = loadString(contentId);
		// Every case picks BUTTON_OPTION_OKAY, so the value returned is whatever the platform
		// reports for an OK-only box.
		return displayCustomMessage(buttonId, title, content, buttonOptions);
	}
	

	/**
	 * Constructs a message box with the string representation of the 
	 * message id and shows it.
	 * The button pressed is not returned.
	 * @param messageId the id of the message to show
	 * @see #displayMessage(int)
	 */
	public abstract void displayMessageLater(int messageId);


	/**
	 * Constructs and displays a message box with the given:
	 * title, message, icon, and buttons.
	 *
	 * @param iconId the id of the icon to display in the message box.
	 *   Valid values are INFORMATION, CONFIRMATION, WARNING, or ERROR.
	 *
	 * @param title the string to display as the title in the message box.
	 *
	 * @param message the string to display as the content in the message box.
	 *
	 * @param buttonOptions the buttons to display in the message box.
	 *   Valid values are: BUTTON_OPTION_OKAY, BUTTON_OPTION_OKAY_CANCEL,
	 *   BUTTON_OPTION_CONTINUE, and BUTTON_OPTION_YES_NO.  These values 
	 *   determine which buttons are displayed in the message box.  
	 *
	 * @return the button pressed in the message box.  Valid values are:
	 *   BUTTON_OKAY, BUTTON_CANCEL, BUTTON_CONTINUE,
	 *   BUTTON_YES, BUTTON_NO.
	 * @see #displayCustomMessageLater(int, String, String, int)
	 */
	public abstract int displayCustomMessage(int iconId, String title, String message, int buttonOptions );

	/**
	 * Constructs and displays a message box with the given:
	 * title, message, icon, and buttons.
	 * The button pressed is not returned.
	 *
	 * @param iconId the id of the icon to display in the message box.
	 *   Valid values are INFORMATION, CONFIRMATION, WARNING, or ERROR.
	 *
	 * @param title the string to display as the title in the message box.
	 *
	 * @param message the string to display as the content in the message box.
	 *
	 * @param buttonOptions the buttons to display in the message box.
	 *   Valid values are: BUTTON_OPTION_OKAY, BUTTON_OPTION_OKAY_CANCEL,
	 *   BUTTON_OPTION_CONTINUE, and BUTTON_OPTION_YES_NO.  These values 
	 *   determine which buttons are displayed in the message box.  
	 * @see #displayCustomMessage(int, String, String, int)
	 */
	public abstract void displayCustomMessageLater(int iconId, String title, String message, int buttonOptions );
	
	/**
	 * Gets a localized string for the given id.
	 * 
	 * @param id the id of the string, one of the string id constants.
	 * 
	 * @return the localized string represented by the id.
	 */
	public abstract String loadString(int id);
	
}

// end of ResourceManager.java
