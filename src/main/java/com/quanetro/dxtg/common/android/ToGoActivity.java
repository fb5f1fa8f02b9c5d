/*
 * Drives every document screen through one flow: onCreate loads prefs, builds the subclass and
 * opens the welcome screen, whose result opens, creates or quits. Menu commands that replace the
 * document go through closeDocumentThen, which may save first. The action manager reports back
 * through onOpenCompletion, onSaveCompletion and onModelProgress, which move to the UI thread.
 * Work pending between these asynchronous steps lives in fields: the opening path and password,
 * the Save As path and name, and mAfterSave, the step run once a save succeeds.
 */
package com.quanetro.dxtg.common.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ActionManagerBase;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ModelStatusCallback;
import com.quanetro.dxtg.common.PasswordProtectedException;

/**
 * Base of the document screens. It owns the document flow the screens share: the welcome screen,
 * open (with password), new, save, save as, close with the changes-made prompt, the file and help
 * menus, recent documents, and the SD card receiver. Subclasses build the view through the hooks.
 */
public abstract class ToGoActivity extends Activity implements Listener, ModelStatusCallback {
    /** The document screen created last. */
    public static Activity context;

    public static final String PREFS_DB_NAME = "togo_prefs";
    public static final String ACTION_BROWSE = "com.quanetro.dxtg.action.BROWSE";
    public static final String ACTION_REGISTER = "com.quanetro.dxtg.action.REGISTER";
    public static final String ACTION_WELCOME = "com.quanetro.dxtg.action.WELCOME";

    // Request codes; 128, 130, 131 and 512 are taken by the other screens.
    private static final int REQUEST_WELCOME = 132;
    private static final int REQUEST_BROWSE = 133;
    private static final int REQUEST_SAVE_AS_FOLDER = 134;
    private static final int REQUEST_REGISTER = 135;
    private static final int REQUEST_ABOUT = 136;

    // New document format by product id (0 word, 1 sheet) and preference (MS_97, MS_2007).
    private static final int[][] NEW_DOCUMENT_FORMATS = {{2, 1}, {12, 11}};

    protected ToGoPrefs mPrefs;
    protected AndroidCanvas mCanvas;

    private MediaBroadcastReceiver mMediaReceiver;
    /**
     * Path of the open in progress; null for a new document, so its completion adds nothing to the
     * recent list.
     */
    private String mOpeningPath;
    /**
     * Password for the next open only; onOpenCompletion clears it whatever the outcome.
     */
    private String mPassword;
    /**
     * Target of a pending Save As, read and cleared by onSaveCompletion.
     */
    private String mSaveAsPath;
    /**
     * Name typed in the Save As dialog, kept while the folder browser is open so the dialog comes
     * back with it.
     */
    private String mSaveAsName;
    /**
     * Step to run after the next successful save; a failed or cancelled save clears it, so it
     * never runs then.
     */
    private Runnable mAfterSave;

    protected abstract void init();
    protected abstract void uninit();
    protected abstract void loadPrefs();
    protected abstract void registerListeners();
    protected abstract void unregisterListeners();
    protected abstract String[] getRecentDocuments();
    protected abstract String getAppTitle();
    protected abstract String getLastBrowsedDirectory();
    protected abstract String[] getSupportedExtensions();
    protected abstract void createView();
    protected abstract void updateViewOrientation();
    protected abstract void triggerPaint();
    protected abstract ActionManagerBase getActionManager();
    protected abstract void freeMemoryForError();
    protected abstract Bitmap getProductIcon();
    protected abstract int getProductId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        DocsToGoDefs.mResources = getResources();
        // Prefs load before init and listeners register after it; the receiver registered below is
        // unregistered in onDestroy.
        loadPrefs();
        init();
        registerListeners();
        mMediaReceiver = new MediaBroadcastReceiver();
        registerReceiver(mMediaReceiver, mMediaReceiver.getRegistrationFilter());
        showWelcomeScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMediaReceiver.setIsForeground(true);
    }

    @Override
    protected void onPause() {
        mMediaReceiver.setIsForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mMediaReceiver);
        unregisterListeners();
        // The document is closed only when the activity is finishing; a destroy for any other
        // reason leaves it as it is.
        if (isFinishing() && getActionManager() != null && getActionManager().isOpenDocument()) {
            getActionManager().closeDocument();
        }
        uninit();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes the user may cancel, and then the activity stays open.
        closeDocumentThen(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.file_submenu_new_id:
                closeDocumentThen(new Runnable() {
                    public void run() {
                        createNewDocument();
                    }
                });
                return true;
            case R.id.file_submenu_open_id:
                closeDocumentThen(new Runnable() {
                    public void run() {
                        startBrowser(FileBrowserParams.BROWSE_MODE_DEFAULT, REQUEST_BROWSE);
                    }
                });
                return true;
            case R.id.file_submenu_save_id:
                saveDocument();
                return true;
            case R.id.file_submenu_saveas_id:
                showSaveAs(null, null);
                return true;
            case R.id.file_submenu_close_id:
                closeDocumentThen(new Runnable() {
                    public void run() {
                        showWelcomeScreen();
                    }
                });
                return true;
            case R.id.file_submenu_send_id:
                sendDocument();
                return true;
            case R.id.help_submenu_about_id:
                Intent about = new Intent(this, AboutScreenActivity.class);
                about.setAction(Intent.ACTION_VIEW);
                // The registration number goes to the about screen only when it differs from the
                // generic one.
                if (mPrefs.regiNumber.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0) {
                    about.putExtra(AboutScreenActivity.REGI_NUM_EXTRA_KEY, mPrefs.regiNumber);
                }
                startActivityForResult(about, REQUEST_ABOUT);
                return true;
            case R.id.help_submenu_checkforupdates_id:
                BrowserLaunch.DoCheckForUpdates(this, mPrefs);
                return true;
            case R.id.help_submenu_help_id:
                BrowserLaunch.DoHelp(this, mPrefs);
                return true;
            case R.id.help_submenu_register_id:
                startRegistration();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WELCOME) {
            // Result 4 carries the chosen file's URI and 5 asks for a new document; any other
            // result, cancel included, ends the activity.
            if (resultCode == 4) {
                openDocument(data.getData().getPath());
            } else if (resultCode == 5) {
                createNewDocument();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_BROWSE && resultCode == 2) {
            openDocument(data.getData().getPath());
        } else if (requestCode == REQUEST_SAVE_AS_FOLDER) {
            showSaveAs(mSaveAsName, resultCode == 3 ? data.getData().getPath() : null);
        } else if (requestCode == REQUEST_REGISTER && resultCode == 7) {
            mPrefs.setRegiNumber(data.getStringExtra(RegistrationUserInfoScreenActivity.REGI_NUMBER));
            mPrefs.setActivationKey(data.getStringExtra(RegistrationUserInfoScreenActivity.ACTIVATION_KEY));
        } else if (requestCode == REQUEST_ABOUT && resultCode == 10) {
            startRegistration();
        }
    }

    protected void openDocument(String path) {
        // The current document is recorded before the open starts; a failed open or a cancelled
        // password prompt clears it again through clearSuspendedDocument.
        mOpeningPath = path;
        mPrefs.setLastBrowsedPath(FileUtils.getDirname(path));
        mPrefs.setCurrentDocument(path);
        // Completes asynchronously in onOpenCompletion; mPassword is null unless askPassword set
        // it.
        getActionManager().openDocument(path, false, mPassword);
    }

    public void onOpenCompletion(final Throwable t) {
        // Path and password are taken before posting to the UI thread, so each retry needs a fresh
        // password from askPassword.
        final String path = mOpeningPath;
        mPassword = null;
        runOnUiThread(new Runnable() {
            public void run() {
                if (t == null) {
                    if (path != null) {
                        addRecentDocument(path);
                    }
                    triggerPaint();
                } else if (t instanceof PasswordProtectedException) {
                    // A wrong password shows an alert and prompts again once it is dismissed; a
                    // first request prompts at once.
                    if (((PasswordProtectedException) t).isInvalidPassword()) {
                        SimpleDialog.alert(ToGoActivity.this, getString(R.string.STR_PASSWORD_INVALID), new SimpleDialog.OnDismissListener() {
                            public void onDismiss() {
                                askPassword(path);
                            }
                        });
                    } else {
                        askPassword(path);
                    }
                } else {
                    // Any other failure forgets the document and ends in errorOut.
                    clearSuspendedDocument();
                    errorOut(t);
                }
            }
        });
    }

    public void onSaveCompletion(final Throwable t) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (t != null) {
                    // A failed save drops the pending follow-up and the Save As target, so a close
                    // or send waiting on the save does not go ahead.
                    mAfterSave = null;
                    mSaveAsPath = null;
                    String message = t.getMessage();
                    SimpleDialog.alert(ToGoActivity.this, message != null ? message : t.toString(), null);
                    return;
                }
                // Only a Save As moves the current document, last browsed folder and recent list
                // to the new path.
                if (mSaveAsPath != null) {
                    mPrefs.setCurrentDocument(mSaveAsPath);
                    mPrefs.setLastBrowsedPath(FileUtils.getDirname(mSaveAsPath));
                    addRecentDocument(mSaveAsPath);
                    mSaveAsPath = null;
                }
                triggerPaint();
                if (mAfterSave != null) {
                    Runnable next = mAfterSave;
                    // Cleared before running because the step may start another save and set
                    // mAfterSave again, as closeDocumentThen and sendDocument do.
                    mAfterSave = null;
                    next.run();
                }
            }
        });
    }

    public void onModelProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                triggerPaint();
            }
        });
    }

    protected void errorOut(Throwable t) {
        t.printStackTrace();
        // Memory is freed and the document closed and forgotten before the alert; the welcome
        // screen comes only once the alert is dismissed.
        freeMemoryForError();
        getActionManager().closeDocument();
        clearSuspendedDocument();
        String message = t.getMessage();
        SimpleDialog.alert(this, message != null ? message : t.toString(), new SimpleDialog.OnDismissListener() {
            public void onDismiss() {
                showWelcomeScreen();
            }
        });
    }

    protected void drawMainStatusBar(Canvas canvas, int width, int height) {
        drawProgress(canvas, width, height, getActionManager().getModelPercentComplete());
    }

    protected void drawSecondaryStatusBar(Canvas canvas, int width, int height) {
        drawProgress(canvas, width, height, getActionManager().getPaginationPercentComplete());
    }

    /**
     * Draws an 8-pixel bar along the bottom edge, light grey across the width and blue for the
     * done part; e.g. width 480 at 25 percent fills 0 to 120.
     */
    private void drawProgress(Canvas canvas, int width, int height, int percent) {
        Paint paint = new Paint();
        int top = height - 8;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, top, width, height, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, top, width * percent / 100, height, paint);
    }

    protected void setMenuItemVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        // Menus that lack the item are left alone.
        if (item != null) {
            item.setVisible(visible);
        }
    }

    protected void displayFileProperties() {
        new FilePropertiesDialog(this, mPrefs.currentDocumentPath).show();
    }

    protected void ensureUserEnteredName(String message, Runnable runnable) {
        // An empty name or empty initials hands the runnable to the dialog; otherwise it runs at
        // once.
        if (mPrefs.userName.length() == 0 || mPrefs.userInitials.length() == 0) {
            new UserNameDialog(this, mPrefs, message, runnable).show();
        } else {
            runnable.run();
        }
    }

    void showDialogAndFinish(int strResId) {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.file_removed_dialog);
        ((TextView) d.findViewById(R.id.file_removed_message_id)).setText(strResId);
        ((Button) d.findViewById(R.id.file_removed_ok_button_id)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });
        // Finishing on dismiss rather than in the click ends the activity however the dialog goes
        // away.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        d.show();
    }

    void toastSDCardRemovalAndFinish(boolean showToast, boolean isNew) {
        if (showToast) {
            String path = mPrefs.currentDocumentPath;
            // A new document, or one with no path, gets the generic message; otherwise the name
            // from FileUtils.getBasename sits between the two parts.
            String message = isNew || path == null ? getString(R.string.STR_TOAST_FORCE_CLOSE_NEWFILE)
                    : getString(R.string.STR_TOAST_FORCE_CLOSE_PART1) + " " + FileUtils.getBasename(path) + " "
                    + getString(R.string.STR_TOAST_FORCE_CLOSE_PART2);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        // Finishes whether or not the toast was shown.
        finish();
    }

    void clearSuspendedDocument() {
        mPrefs.setCurrentDocument(null);
    }

    private void showWelcomeScreen() {
        Intent i = new Intent(this, WelcomeScreenActivity.class);
        i.setAction(ACTION_WELCOME);
        new WelcomeScreenParams(getAppTitle(), getRecentDocuments(), getSupportedExtensions(),
                getLastBrowsedDirectory()).serializeToIntent(i);
        // Its result comes back as REQUEST_WELCOME and is handled in onActivityResult.
        startActivityForResult(i, REQUEST_WELCOME);
    }

    private void startBrowser(int mode, int requestCode) {
        Intent i = new Intent(this, FileBrowserActivity.class);
        i.setAction(ACTION_BROWSE);
        FileBrowserParams params = new FileBrowserParams(getSupportedExtensions(), getLastBrowsedDirectory(), getAppTitle());
        params.setBrowseMode(mode);
        params.serializeToIntent(i);
        startActivityForResult(i, requestCode);
    }

    private void startRegistration() {
        Intent i = new Intent(this, RegistrationUserInfoScreenActivity.class);
        i.setAction(ACTION_REGISTER);
        i.putExtra(RegistrationUserInfoScreenActivity.FIRST_USE_CHECK, mPrefs.firstUseState);
        i.putExtra(RegistrationUserInfoScreenActivity.REGI_NUMBER, mPrefs.regiNumber);
        i.putExtra(RegistrationUserInfoScreenActivity.IS_REGI_SCREEN_AUTO_LAUNCH, false);
        startActivityForResult(i, REQUEST_REGISTER);
    }

    private void askPassword(final String path) {
        new PasswordDialog(this, new PasswordDialog.OnButtonClickListener() {
            public void onButtonClick(int buttonId, String inputText) {
                if (buttonId == PasswordDialog.OK_BUTTON) {
                    // Kept only for this retry; onOpenCompletion clears it.
                    mPassword = inputText;
                    openDocument(path);
                } else {
                    // Cancel forgets the document and returns to the welcome screen.
                    clearSuspendedDocument();
                    showWelcomeScreen();
                }
            }
        }).show();
    }

    private void createNewDocument() {
        // Row is the product id, and column 1 is taken only for preference 15; e.g. product 1 with
        // preference 15 gives format 11, with any other preference 12.
        int format = NEW_DOCUMENT_FORMATS[getProductId()][mPrefs.fileFormatPreference == 15 ? 1 : 0];
        String path = FileUtils.getDefaultDocumentURL(format);
        // Null so that a later onOpenCompletion adds nothing to the recent list.
        mOpeningPath = null;
        mPrefs.setCurrentDocument(path);
        getActionManager().createDocument(path, format, false);
    }

    private void saveDocument() {
        // A new document has no file to save to, so it goes through Save As.
        if (getActionManager().isNewDocument()) {
            showSaveAs(null, null);
        } else {
            getActionManager().saveDocument();
        }
    }

    private void showSaveAs(String pendingName, String pendingDirectory) {
        // A new document with no folder chosen starts in the card's documents root; otherwise the
        // folder passes through as given, null included.
        if (pendingDirectory == null && getActionManager().isNewDocument()) {
            pendingDirectory = FileUtils.getCardDocumentsRoot();
        }
        SaveAsDialog.show(this, mPrefs.currentDocumentPath, pendingName, pendingDirectory, getProductIcon(),
                new SaveAsDialog.OnButtonClickListener() {
            public void onButtonClick(int button, String newFilePath) {
                if (button == SaveAsDialog.SAVE_BUTTON) {
                    // Recorded so onSaveCompletion can move prefs and recents to the new path.
                    mSaveAsPath = newFilePath;
                    getActionManager().saveDocumentAs(newFilePath);
                } else if (button == SaveAsDialog.BROWSE_BUTTON) {
                    // The second argument holds the typed name here, kept for when the folder
                    // browser returns.
                    mSaveAsName = newFilePath;
                    startBrowser(FileBrowserParams.BROWSE_MODE_SAVEAS_DIR, REQUEST_SAVE_AS_FOLDER);
                } else {
                    // Cancel drops any step waiting on the save.
                    mAfterSave = null;
                }
            }
        });
    }

    private void sendDocument() {
        final ActionManagerBase actionManager = getActionManager();
        // A new or changed document must be saved first: Yes saves with a follow-up that calls
        // sendDocument again, which checks again and then sends; No does nothing.
        if (actionManager.isNewDocument() || actionManager.isDocumentChanged()) {
            SimpleDialog.askYesNo(this, getString(actionManager.isNewDocument() ? R.string.STR_MUST_SAVE_BEFORE_SEND
                    : R.string.STR_SAVE_AND_SEND), new SimpleDialog.OnAnswerListener() {
                public void onAnswer(int answer, boolean isBackButton) {
                    if (answer == SimpleDialog.ANSWER_YES) {
                        mAfterSave = new Runnable() {
                            public void run() {
                                sendDocument();
                            }
                        };
                        saveDocument();
                    }
                }
            });
            return;
        }
        String path = mPrefs.currentDocumentPath;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(RecognitionHelper.getFileMIMEType(path));
        send.putExtra(Intent.EXTRA_STREAM, DocumentContentProvider.CONTENT_URI.buildUpon().appendPath("file://" + path).build());
        startActivity(Intent.createChooser(send, getAppTitle()));
    }

    /**
     * Runs next once the open document, if any, is closed. With unsaved changes the user first
     * chooses to save (next runs after the save completes), discard, or cancel (next never runs).
     */
    private void closeDocumentThen(final Runnable next) {
        final ActionManagerBase actionManager = getActionManager();
        if (actionManager == null || !actionManager.isOpenDocument()) {
            next.run();
        } else if (!actionManager.isDocumentChanged()) {
            actionManager.closeDocument();
            clearSuspendedDocument();
            next.run();
        } else {
            ChangesMadeDialog.go(this, new ChangesMadeDialog.OnButtonClickListener() {
                public void onButtonClick(int buttonID) {
                    if (buttonID == ChangesMadeDialog.OK_BUTTON) {
                        // The follow-up calls closeDocumentThen again, which closes the document
                        // if it is no longer changed and then runs next; a failed or cancelled
                        // save clears it.
                        mAfterSave = new Runnable() {
                            public void run() {
                                closeDocumentThen(next);
                            }
                        };
                        saveDocument();
                    } else if (buttonID == ChangesMadeDialog.DISCARD_BUTTON) {
                        // Discard closes without saving and forgets the document.
                        actionManager.closeDocument();
                        clearSuspendedDocument();
                        next.run();
                    }
                }
            });
        }
    }

    private void addRecentDocument(String path) {
        // The new path goes first, then the old entries in order, skipping nulls and that same
        // path, until capacity; e.g. [a, b, c] with b opened becomes [b, a, c], with the remaining
        // slots null.
        String[] recent = new String[ToGoPrefs.RECENT_DOCUMENT_CAPACITY];
        int count = 0;
        recent[count++] = path;
        for (String doc : mPrefs.recentDocuments) {
            if (doc != null && !doc.equals(path) && count < recent.length) {
                recent[count++] = doc;
            }
        }
        mPrefs.setRecentDocuments(recent);
    }
}
