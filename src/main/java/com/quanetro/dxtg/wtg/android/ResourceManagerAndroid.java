package com.quanetro.dxtg.wtg.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.wtg.Icon;
import com.quanetro.dxtg.wtg.ResourceManager;
import com.quanetro.dxtg.wtg.WordToGo;
import com.quanetro.dxtg.wtg.WordToGoException;

class ResourceManagerAndroid extends ResourceManager
{
    @Override
    public synchronized String loadString(int stringID) {
    	boolean internalStringID = false; // watch for WTG strings that are located differently 
    	int r_id;
		switch (stringID) {
    		case 0: r_id = R.string.STR_TEXTBOX; break;
    		case 1: r_id = R.string.STR_ENDNOTES; break;
    		case 2: r_id = R.string.STR_FOOTNOTES; break;
    		case 3: r_id = R.string.STR_ENDNOTES; break;
    		case 4: r_id = R.string.STR_COMMENTS; break;
    		case 5: r_id = R.string.STR_ENDNOTES; break;
    		case 6: r_id = R.string.STR_ENDNOTES; break;
    		case 7: r_id = R.string.STR_ENDNOTES; break;
    		case 8: r_id = R.string.STR_ENDNOTES; break;
    		case 9: r_id = R.string.STR_ENDNOTES; break;
    		case 10: r_id = R.string.STR_ENDNOTES; break;
    		case 11: r_id = R.string.STR_UNSUPPORTED_FEATURE; break;
    		case 12: r_id = R.string.STR_UNSUPPORTED_GRAPHIC; break;
    		case 13: r_id = R.string.STR_NO_FOOTNOTES; break;
    		case 14: r_id = R.string.STR_NO_ENDNOTES; break;
    		case 15: r_id = R.string.STR_NO_COMMENTS; break;
    		case 16: r_id = R.string.STR_ENDNOTES; break;
    		case 17: r_id = -1;break;
    		case 18: r_id = R.string.STR_ENDNOTES; break;
    		case 19: r_id = R.string.STR_PASSWORD_TO_MODIFY_WARNING;internalStringID = true; break;
    		case 20: r_id = R.string.STR_ENDNOTES; break;
    		case 21: r_id = -1;break;
     		case 22: r_id = R.string.STR_ENDNOTES; break;
    		case 23: r_id = -1;break;
    		case 24: r_id = R.string.STR_ENDNOTES; break;
    		case 25: r_id = -1;break;
    		case 29: r_id = R.string.STR_ENDNOTES; break;
    		case 30: r_id = R.string.STR_FIND_WRAP_SELECTION; break;
    		case 31: r_id = R.string.STR_FIND_WRAP_DOCUMENT_END; break;
    		case 32: r_id = R.string.STR_ENDNOTES; break;
    		case 33: r_id = R.string.STR_FIND_FINISHED; break;
    		case 34: r_id = R.string.STR_ENDNOTES; break;
    		case 35: r_id = R.string.STR_RECOVERY_VERSION_MISMATCH;internalStringID = true; break;
    		case 36: r_id = R.string.STR_ENDNOTES; break;
    		case 37: r_id = R.string.STR_TOC_UNAVAILABLE; break;
    		default: r_id = 0;
    	}
		
		if(r_id < 0){
			return null;
		}else{
			return internalStringID?DocsToGoDefs.mResources.getString(r_id):WordToGo.mResources.getString(r_id);
		}
    }

    /* this is a helper function to convert a Drawable to the Icon format WTG uses internally */
    @Override
    public synchronized Icon loadIcon(int iconID){

     Icon icon = new Icon();
     Bitmap bmp;
     int transColor = 0xFF00; // this must match the color coding in the icon file
     
    switch (iconID) {
    case 1:
    	bmp = BitmapFactory.decodeResource(WordToGo.mResources, R.drawable.wtg_textbox_icon);
    	break;
    case 2:		
    	bmp = BitmapFactory.decodeResource(WordToGo.mResources, R.drawable.wtg_unsupported_icon);        
    	break;
    case 3:		
    	bmp = BitmapFactory.decodeResource(WordToGo.mResources, R.drawable.wtg_toc_icon);        
    	break;
    default:
    	return null;
    }

    /* copy the raw pixels of the image */
    icon.imageData = new int[bmp.getWidth()*bmp.getHeight()];
    bmp.getPixels(icon.imageData, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    icon.width = bmp.getWidth();
    icon.height = bmp.getHeight();

    /* iterate the icon data replacing transparent color with white */
    for (int pixel = 0; pixel < icon.imageData.length; pixel++){
        if ((icon.imageData[pixel] & 0x00FFFFFF) == transColor)
    		icon.imageData[pixel] = 0x00FFFFFF;
    }

    return icon;
    }
    
    private volatile boolean mDisplayingMessage;
    
    /**
     * Display a message to the user.
     * When running unattended, only the button options 0 and 2 are accepted and no message is shown.
     * Otherwise the message is shown as a non-blocking alert; button options 1 and 3 are not
     * supported in that mode.
     * 
     * @param messageType the type of the message
     * @param title the title for the dialog
     * @param message the message
     * @param buttonOptions the buttons requested
     * @return 2 if buttonOptions is 2, otherwise 0
     */
    @Override
    public int displayCustomMessage(final int messageType, final String title, final String message, int buttonOptions) {
      final int fButtonOptions = buttonOptions;
      final String fMessage = message;
      
      int returnValue = 0;
      if (Debug.GREMLINS_RUNNING)  {
    	  if(buttonOptions == 0 || buttonOptions == 2) {
        	  returnValue = buttonOptions == 2?2:0;
          } else {
        	  throw new WordToGoException("Gremlins generated a dialog that requires feedback in displayCustomMessage()");
          }
      } else {
    	  /* not running unattended, show the message box in non-blocking mode */
    	  WordToGoActivity.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 switch(fButtonOptions){
		      	  	case 1: throw new WordToGoException("CANCEL usage undefined with non-blocking dialogs");
		      	  	case 3: throw new WordToGoException("YES/NO usage undefined with non-blocking dialogs");
		      	  	default:{
		      	  	 	mDisplayingMessage = true; // set flag indicating whenever we are waiting to dismiss a dialog
						SimpleDialog.alert(WordToGoActivity.context, fMessage, null);
						mDisplayingMessage = false;
		      	  	}
		      	  	break;
				 }
			}
    	  });
    	  
    	  returnValue = fButtonOptions == 2?2:0;
      }
      
      return returnValue;
    }
    
    @Override
    public boolean isDisplayingMessage(){
    	return mDisplayingMessage;
    }
    
    @Override
    public void displayMessageLater(int messageID){
    	if(Debug.GREMLINS_RUNNING)return;
    	
    	displayMessage(messageID);
    }
}
