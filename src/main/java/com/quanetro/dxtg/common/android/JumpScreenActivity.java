/*
 * Entry screen that either opens the registration screen or shows buttons for the Word and Sheet
 * activities, about, update check, feedback and register. onCreate loads the preferences into
 * mPrefs and sets the shared resources before it decides which of the two to show. Registration
 * results come back through onActivityResult under request 130: it records when the reminder was
 * last shown, stores the returned registration number and activation key, updates the first-use
 * state, and then finishes or shows the jump screen. The about screen uses request 131, and a
 * result of 10 from it reopens registration. onResume reloads the preferences and swaps the
 * register button for feedback once a real number is stored.
 */
package com.quanetro.dxtg.common.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.stg.android.SheetToGoActivity;
import com.quanetro.dxtg.wtg.android.WordToGoActivity;

public class JumpScreenActivity 
    extends Activity
{
    /**
     * Both buttons stay null until displayJumpScreen runs, which may never happen if registration
     * was auto-launched, so onResume checks them for null.
     */
    private Button mRegisterButton;
    private Button mFeedbackButton;
    /**
     * Created in onCreate through loadPrefs; every other method reads it without a null check, so
     * it must be set first.
     */
    protected JumpScreenPrefs mPrefs; 

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        loadPrefs();
        // Must be set before displayJumpScreen, which reads the title string through these shared
        // resources.
        DocsToGoDefs.mResources = getResources();
        if (displayRegistrationScreen())
        {
            startRegistrationUserInfoScreenActivity(true);
        }
        else
        {
            displayJumpScreen();
        }
    }
    
    /**
     * Override of onResume.
     */
    protected void onResume()
    {
        super.onResume();
        
        // Reload the preferences before refreshing the button state.
        mPrefs.load();
        
        // The button swap only happens after the jump screen exists and a non-generic registration
        // number has been saved, for example after registering from the register button.
        String regiNum = mPrefs.regiNumber;
        if (   (regiNum != null)
            && (regiNum.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0)
            && (mRegisterButton != null)
            && (mFeedbackButton != null)
           )
        {
            mRegisterButton.setVisibility(View.GONE);
            mFeedbackButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Load Preferences being stored between runs.
     */
    private void loadPrefs()
    {
        mPrefs = new JumpScreenPrefs(this);
        mPrefs.load();        
    }
    
    /**
     * Determines if the RegistrationUserInfoScreenActivity should be started
     * by checking various app preferences.
     * @return true if the screen should be displayed
     */
    private boolean displayRegistrationScreen()
    {
        boolean retVal;
        
        String regiNum = mPrefs.regiNumber;
        
        // A compareTo result other than zero means the stored number differs from the generic one,
        // which is treated as registered.
        if (regiNum.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0)
        {
            /*
             * If the user is already registered the reg screen doesn't
             * need to be displayed.
             */
            retVal = false;
        }
        else if (   (mPrefs.firstUseState == 
                        ToGoPrefs.FIRST_USE_STATE_BEGINNING)
                 || (mPrefs.firstUseState == 
                        ToGoPrefs.FIRST_USE_STATE_REGISTRATION)
                )
        {
            /*
             * If it is the first time the app has been opened, or if the user
             * started a registration operation but has not finished it, 
             * the RegistrationUserInfoScreen should be displayed.
             */
            retVal = true;
        }
        else
        {
            /*
             * Otherwise the screen is only displayed to remind the user
             * to register.
             */
            long currentTime = System.currentTimeMillis();
            long lastDisplayTime = mPrefs.lastRegiDisplayTime;
            // Milliseconds since the reminder was last shown. The screen is shown again only when
            // this is strictly greater than the reminder interval, so at exactly the interval it
            // stays hidden.
            long diff = currentTime - lastDisplayTime;
            retVal = (diff > ToGoPrefs.REGISTRATION_REMINDER_INTERVAL_MILLIS);
        }
        
        return retVal;
    }
    
    
    /**
     * Starts the RegistrationUserInfoScreenActivity.
     * 
     * @param isAutoLaunch the activity is being launched from the JumpScreen
     * without an explicit request by the user.
     */
    private void startRegistrationUserInfoScreenActivity(boolean isAutoLaunch)
    {
        // onActivityResult reads the same three extra keys back from the returned data to decide
        // what to store and whether to finish.
        Intent i = new Intent(this, RegistrationUserInfoScreenActivity.class);
        i.setAction(ToGoActivity.ACTION_REGISTER);
        i.putExtra("FIRST_USE_CHECK", mPrefs.firstUseState);
        i.putExtra(
            "REGISTRATION_NUMBER", 
            mPrefs.regiNumber);
        i.putExtra("IS_REGI_SCREEN_AUTO_LAUNCH", 
            isAutoLaunch);
        
        // Request code 130 is the one onActivityResult matches for registration results.
        startActivityForResult(i, 
            130);
    }
    
    protected void onActivityResult (int requestCode, 
                                     int resultCode, 
                                     Intent data)
    {
        // Any Throwable raised while handling a result is printed and swallowed, so a failure here
        // leaves the activity running.
        try 
        {
            super.onActivityResult(requestCode, resultCode, data);
            
            if (requestCode == 130)
            {
                // Result 9 finishes the activity whatever data came back, and nothing is stored.
                if (resultCode == 9)
                {
                    /*
                     * Registration was not done, so close the activity.
                     */
                    finish();
                }
                else
                {
                    // Any other result restarts the reminder clock, so displayRegistrationScreen
                    // will not auto-launch again until the interval has passed.
                    mPrefs.setLastRegiDisplayTime(System.currentTimeMillis());
                    
                    if (data != null)
                    {
                       // Only result code 7 carries registration details; for other results only
                       // the first-use state and auto-launch flag are read.
                       if (resultCode == 7)
                        {
                           String regiNum = 
                               data.getStringExtra(
                                    "REGISTRATION_NUMBER");
                           String actKey =
                               data.getStringExtra(
                                    "ACTIVATION_KEY");
                           
                           /*
                            * Store the registration info returned from the UI.
                            */
                           if ((regiNum != null) && 
                               (regiNum.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0))
                           {
                               mPrefs.setRegiNumber(regiNum);
                           }
                           if (actKey != null)
                           {
                               mPrefs.setActivationKey(actKey);
                           }
                        }
                        // A missing extra counts as done. The beginning state is never written
                        // back, so the stored state cannot go back to first launch.
                        int firstUseState = data.getIntExtra( 
                            "FIRST_USE_CHECK",
                                ToGoPrefs.FIRST_USE_STATE_DONE);        
                            
                        if (firstUseState != ToGoPrefs.FIRST_USE_STATE_BEGINNING)
                        {
                            mPrefs.setFirstUse(firstUseState);
                        }    
                        
                        boolean isAutoLaunch = 
                            data.getBooleanExtra(
                                "IS_REGI_SCREEN_AUTO_LAUNCH", false);
                        
                        // Manual launches start from a jump screen that is already shown, so
                        // nothing more is needed for them.
                        if (isAutoLaunch)
                        {
                            // An auto-launch happens from onCreate before any content view is set,
                            // so this branch must either finish or build the jump screen.
                            if (firstUseState != ToGoPrefs.FIRST_USE_STATE_DONE)
                            {
                                /*
                                 * The reg screen was auto-launched and the registration
                                 * operation is not done so close the activity and 
                                 * return to the home screen.
                                 */
                                finish();  
                            }
                            else
                            {
                                displayJumpScreen();
                            }
                        }
                    }
                } 
            }
            else if (requestCode == 131)
            {
                /*
                 * If result is user info return code then display the registration activity.
                 */
                if ((resultCode == 10))
                {
                    startRegistrationUserInfoScreenActivity(false);
                }
            }
        } 
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
  
    /**
     * Displays the Jump Screen.
     */
    private void displayJumpScreen()
    {
        // Called either from onCreate or after an auto-launched registration completes, so the
        // layout is built here rather than in onCreate.
        setContentView(R.layout.jump_screen_main);

        View mainLayout = findViewById(R.id.jump_screen_layout_id);
        mainLayout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        setTitle(DocsToGoDefs.mResources.getString(R.string.STR_JUMP_SCREEN_TITLE));
        
        Button wtgButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_wtg_button_id);
        wtgButton.setOnClickListener(
            new View.OnClickListener() 
            {
               public void onClick(View view) 
               {
                  launchWordToGo();
               }
            });
        
        Button stgButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_stg_button_id);
        stgButton.setOnClickListener(
            new View.OnClickListener() 
            {
               public void onClick(View view) 
               {
                  launchSheetToGo();
               }
            });
        
        
        Button aboutButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_about_button_id);
        aboutButton.setOnClickListener(
            new View.OnClickListener() 
            {
               public void onClick(View view) 
               {
                   launchAboutScreen();
               }
            });       
        
        
        Button updatesButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_check_for_updates_button_id);
        updatesButton.setOnClickListener(
            new View.OnClickListener() 
            {
               public void onClick(View view) 
               {
                   launchCheckForUpdates();
               }
            });       
        
        // Kept as fields so onResume can toggle them later.
        mFeedbackButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_feedback_button_id);
        mFeedbackButton.setOnClickListener(
            new View.OnClickListener() 
            {
               public void onClick(View view) 
               {
                   launchFeedback();
               }
            });       
              

        mRegisterButton = 
            (Button) mainLayout.findViewById(R.id.jump_screen_register_button_id);
        mRegisterButton.setOnClickListener(
            new View.OnClickListener() 
            {
                public void onClick(View view) 
                {
                    startRegistrationUserInfoScreenActivity(false);
                }
            });     
        
        // Exactly one of register and feedback stays visible: register while the number is
        // generic, feedback once it is real.
        String regiNum = mPrefs.regiNumber;
        if (regiNum.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0)
        {
            mRegisterButton.setVisibility(View.GONE);
        }
        else
        {
            mFeedbackButton.setVisibility(View.GONE);
        }        
    }
    
    
    private void launchWordToGo()
    {
        Intent i = new Intent(this, WordToGoActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        startActivity(i);
    }
    
    private void launchSheetToGo()
    {
        Intent i = new Intent(this, SheetToGoActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        startActivity(i);
    }
    
    private void launchAboutScreen()
    {
        Intent i = new Intent(this, AboutScreenActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        String regiNum = mPrefs.regiNumber;
        // The about screen gets the number only when it is not the generic one.
        if (regiNum.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0)
        {
            i.putExtra("regi_number", regiNum);
        }
        // Request code 131 lets onActivityResult recognise the about screen's result 10 and open
        // registration.
        startActivityForResult(i, 131);
    }    
    
    
    private void launchCheckForUpdates()
    {
        // Receives the preferences object, so the update check works from the values loaded in
        // onCreate or onResume.
        BrowserLaunch.DoCheckForUpdates(this, mPrefs);
    }
    
    private void launchFeedback()
    {
        BrowserLaunch.DoFeedback(this);
    }
    
}
