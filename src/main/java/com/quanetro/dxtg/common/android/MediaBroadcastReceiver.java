package com.quanetro.dxtg.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ActionManagerBase;

/**
 * This broadcast receiver handles any time external media is removed
 * while a document is open in a ToGoActivity.
 */
class MediaBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Chooses between dialog and toast; the container updates it through setIsForeground.
     */
    boolean mIsForeground = false;
    
    /**
     * Gets the intent filter for registering the receiver.
     * 
     */
    IntentFilter getRegistrationFilter()
    {
        IntentFilter intentFilter = 
            new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry a file: URI for the mount point. Without this scheme the filter
        // would match none of them.
        intentFilter.addDataScheme("file");
        
        return intentFilter;
    }
    
    /**
     * Sets whether or not the container is in the foreground.
     * 
     * @param isForeground True sets foreground state
     */
    void setIsForeground(boolean isForeground)
    {
        mIsForeground = isForeground;
    }
    
    /**
     * Receives external media intents. 
     * 
     * @param context       context of the container
     * @param intent        intent containing the broadcast
     */
    public void onReceive(Context context, Intent intent) 
    {
        // Contexts other than a ToGoActivity are ignored, as are activities with no open document.
        if (context instanceof ToGoActivity)
        {
            ToGoActivity activity = (ToGoActivity) context; 
            ActionManagerBase actionManager = activity.getActionManager();
            
            if ((actionManager != null) && actionManager.isOpenDocument())
            {
                // Both flags are read before the connection is terminated or the document closed.
                boolean isEdited = actionManager.isDocumentChanged();
                boolean isNew = actionManager.isNewDocument(); 
                
                if (isEdited)
                {
                    /*
                     * The edited document is not closed here; only its
                     * connection is terminated.
                     */
                    actionManager.terminateDocumentConnection();
                    // In the foreground a dialog explains the removal; otherwise a toast is shown.
                    // Both paths finish the activity.
                    if (mIsForeground)
                    {
                        activity.showDialogAndFinish(R.string.STR_CARD_REMOVED_WITH_EDITED_DOCUMENT);
                    }
                    else
                    {
                        activity.toastSDCardRemovalAndFinish(true, isNew);
                    }
                }
                else
                {
                    actionManager.closeDocument();
                    // Clears the suspended document as well, so no reference to the closed
                    // document remains.
                    activity.clearSuspendedDocument();
                    
                    if (mIsForeground)
                    {
                        activity.showDialogAndFinish(R.string.STR_CARD_REMOVED_WITH_DOCUMENT);
                    }
                    else
                    {
                        activity.toastSDCardRemovalAndFinish(true, isNew);
                    }
                }
            }
        }
    }
}
