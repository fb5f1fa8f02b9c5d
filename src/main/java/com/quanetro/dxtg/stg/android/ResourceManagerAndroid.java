/*
 * Android resource manager. loadString maps numeric message IDs to string resources taken from
 * either the shared or the sheet-specific resource set. The display methods show messages as
 * non-blocking alerts posted to the UI thread. While Debug.GREMLINS_RUNNING is set, the
 * later-variants show nothing, and displayCustomMessage returns at once without a dialog, throwing
 * for button options that would need a user answer.
 */
package com.quanetro.dxtg.stg.android;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.stg.ResourceManager;
import com.quanetro.dxtg.stg.SheetToGo;
import com.quanetro.dxtg.stg.SheetToGoException;

class ResourceManagerAndroid extends ResourceManager
{
	
	/**
	 * 
	 * Maps the string ID to a localizable string.
	 * 
	 * @param stringID
	 * 
	 * @return a string, or null if the string ID is unknown
	 */

	public synchronized String loadString(int stringID)
	{
		// common selects DocsToGoDefs.mResources instead of SheetToGo.mResources; only IDs 1 and 3
		// set it.
		boolean common = false;
		int resId;
		
		switch (stringID)
		{
			// Any ID not listed leaves resId at -1, which makes the method return null.
			default:
				resId = -1;
				break;

			case 1:
				resId = R.string.STR_PASSWORD_TO_MODIFY_WARNING;
				common = true;
				break;
				
			case 8:
				resId = R.string.STR_PROTECTED_WORKSHEET_ACTION;
				break;
			case 50:
				resId = R.string.STR_PROTECTED_WORKBOOK_ACTION;
				break;

			case 32:
				resId = R.string.STR_FIND_FAILED;
				break;

			case 30:
				resId = R.string.STR_INVALID_FORMULA_UNION_OPERATOR;
				break;
			case 16:
				resId = R.string.STR_CIRCULAR_EXPRESSION;
				break;
			case 18:
				resId = R.string.STR_PASTE_IN_MERGED_CELLS;
				break;

			case 40:
				resId = R.string.STR_SORT_SELECTION_TOO_LARGE;
				break;
			case 42:
				resId = R.string.STR_SORT_IN_MERGED_CELLS;
				break;

			case 26:
				resId = R.string.STR_INVALID_FORMULA_ARRAYS;
				break;
			case 27:
				resId = R.string.STR_INVALID_FORMULA_TOO_FEW_ARGS;
				break;
			case 28:
				resId = R.string.STR_INVALID_FORMULA_TOO_MANY_ARGS;
				break;
			case 29:
				resId = R.string.STR_INVALID_FORMULA_TOO_MANY_PARENS;
				break;

			case 24:
				resId = R.string.STR_INVALID_FORMULA_GENERAL;
				break;

			case 25:
				resId = R.string.STR_INVALID_FORMULA_INCOMPLETE;
				break;

			case 3:
				resId = R.string.STR_RECOVERY_VERSION_MISMATCH;
				common = true;
				break;

			// message displayed when trying to delete last sheet.
			case 34:
				resId = R.string.STR_CANNOT_DELETE_LAST_SHEET;
				break;

			case 22:
				resId = R.string.STR_CANNOT_SAVE_DURING_RECALC;
				break;

			// dialog strings for row column sizes, etc.
			case 13:
				resId = R.string.STR_CANNOT_RESIZE_ROW;
				break;
			case 14:
				resId = R.string.STR_CANNOT_RESIZE_COLUMN;
				break;
			case 36:
				resId = R.string.STR_CANNOT_SHOW_HIDE_FULL_ROW_COLUMN;
				break;

			case 44:
				resId = R.string.STR_INSERT_OUT_OF_BOUNDS_MESSAGE;
				break;

			case 38:
				resId = R.string.STR_LOCKED_CELL;
				break;

			case 20:
				resId = R.string.STR_CHAIN_GENERATION_CANNOT_EDIT;
				break;

			// Unsupported sheet strings
			case 10:
				resId = R.string.STR_UNSUPPORTED_CHART_SHEET;
				break;

			case 11:
				resId = R.string.STR_UNSUPPORTED_GENERAL_SHEET;
				break;

			case 6:
				resId = R.string.STR_EXCEL_SHEET;
				break;

			case 5:
				resId = R.string.STR_CONTENT_LOCKED;
				break;
				
			case 49:
				resId = R.string.STR_CONTENT_LOCKED_TABLES;
				break;
				
			case 46:
				resId = R.string.STR_SELECTION_TOO_LARGE;
				break;
				
			case 47:
				resId = R.string.STR_CONTENT_LOCKED_NAMES;
				break;
				
			case 48:
				resId = R.string.STR_CONTENT_LOCKED_FORMULA_CELLS;
				break;
		}
		
	    if (resId >= 0)
	    {
            // Load the string from the standard resources or the sheet specific resources?
            if (common)
                return DocsToGoDefs.mResources.getString(resId);
            else
                return SheetToGo.mResources.getString(resId);
	    }
	    else
	    {
	        return null;
	    }
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.quanetro.dxtg.stg.ResourceManager#displayCustomMessageLater(int,
	 * String, String, int)
	 */

	@Override
	public void displayCustomMessageLater(int messageType, String title,
			String message, int buttonOptions)
	{
		// While gremlins are running nothing is shown at all, so no automatic answer is computed
		// either.
		if(!Debug.GREMLINS_RUNNING)
			displayCustomMessage(messageType, title, message, buttonOptions);
	}
	
	/**
	 * Displays a simple alert on the UI thread for the given message.
	 * 
	 * @return 2 if buttonOptions is 2, otherwise 0
	 */

	public synchronized int displayCustomMessage(int messageType, String title,
			String message, int buttonOptions)
	{
		if(Debug.GREMLINS_RUNNING)
		{
			// Under gremlins only options 0 and 2 are answered automatically, with the same return
			// values as the normal path; any other option throws.
			if((buttonOptions == 2) || (buttonOptions == 0))
			{
				return (buttonOptions == 2) ? 2 : 0;
			}
			else
			{
				throw new SheetToGoException("Gremlins generated a dialog that requires feedback in displayCustomMessage()");
			}
		}
		else
		{
			// Final copies let the anonymous Runnable capture the values.
			final int fButtonOptions = buttonOptions;
			
			final String fMessage = message;
	
			SheetToGoActivity.context.runOnUiThread( new Runnable()
	        {
	        	
				public void run()
	            {
					// Options 1 and 3 throw on the UI thread, not in the caller, because the check
					// runs inside the posted Runnable; every other value shows a plain alert with
					// the message, and neither title nor messageType is used.
					switch(fButtonOptions)
					{
					case 1:
						throw new SheetToGoException("CANCEL usage undefined with non-blocking dialogs");
					case 3:
						throw new SheetToGoException("YES/NO usage undefined with non-blocking dialogs");
					default:
						SimpleDialog.alert(SheetToGoActivity.context, fMessage, null);
						break;
					}
	            }
	        });
			
		    // Returns before the alert is shown or dismissed: 2 for option 2 and 0 for everything
		    // else, including 1 and 3, whose exception comes later on the UI thread.
		    return (buttonOptions == 2) ? 2 : 0;

		}
	}
	
	public void displayMessageLater(int messageID)
	{
		// Calls the inherited displayMessage unless gremlins are running.
		if(!Debug.GREMLINS_RUNNING)
			displayMessage(messageID);
	}
}
