/*
 * Runs the document editing screen. init inflates the layout, builds the listener manager, object
 * pool, resource manager and ActionManager, and puts ScreenLayout in creation mode, so that its
 * next onLayout calls createView once the main field has real dimensions. createView builds the
 * canvas and canvas manager and hands them to MainField. MainField draws the core's canvas under
 * the ActionManager data lock and forwards keys, touches and typed characters to the
 * ActionManager. Core events reach handleMessage and are reposted with runOnUiThread before they
 * touch views or dialogs. Menu commands call the ActionManager or open dialogs, and cut, copy and
 * paste go through clipboard files that are mirrored to the system clipboard.
 */
package com.quanetro.dxtg.wtg.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ActionManagerBase;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.Listener;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.android.AndroidCanvas;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.common.android.SimpleListChoiceDialog;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.android.ToGoPrefs;
import com.quanetro.dxtg.common.glue.FileInputStream;
import com.quanetro.dxtg.common.glue.FileOutputStream;
import com.quanetro.dxtg.common.glue.XYRect;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.Clipboard;
import com.quanetro.dxtg.wtg.DataRange;
import com.quanetro.dxtg.wtg.HyperlinkInfo;
import com.quanetro.dxtg.wtg.HyperlinkLaunchMessage;
import com.quanetro.dxtg.wtg.PaginationUpdateMessage;
import com.quanetro.dxtg.wtg.ResourceManager;
import com.quanetro.dxtg.wtg.Revision;
import com.quanetro.dxtg.wtg.TableOfContentsItem;
import com.quanetro.dxtg.wtg.TableOfContentsMessage;
import com.quanetro.dxtg.wtg.TrackChangeOptions;
import com.quanetro.dxtg.wtg.WordToGo;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.WordToGoListenerDefines;
import com.quanetro.dxtg.wtg.WordToGoModel;
import com.quanetro.dxtg.wtg.WordToGoObjectPool;
import com.quanetro.dxtg.wtg.WordToGoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Overrides the hooks declared in ToGoActivity. Most of the editor state lives in the
 * ActionManager; this class wires it to the views, menus, preferences and clipboards.
 */
public class WordToGoActivity extends ToGoActivity {
    /**
     * Passed to the ActionManager, and also used to register this activity and MainField for core
     * messages; null until init runs, which the register and unregister methods check.
     */
    private ListenerManager mListenerManager;
    private WordToGoObjectPool mObjectPool;
    /**
     * Created in createView and still null before that, which is why uninit checks it before
     * stopping its threads.
     */
    private AndroidCanvasManager mCanvasManager;

    private ActionManager mActionManager;
    protected MainField mMainField;

    /**
     * The text and RTF clipboards are collected in mClipboards (text first) for cut and copy;
     * mClipboardBuffer is a 10240-character scratch array reused by every clipboard read.
     */
    private Clipboard    mTextClipboard;
    private Clipboard    mRTFClipboard;
    private char []      mClipboardBuffer;
    private Vector<Object> mClipboards;
    private Resources         mResources;
    private ResourceManager    mResourceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Any Throwable from the base onCreate is only printed, so the activity stays alive even
    	// if setup failed.
    	try {
    		super.onCreate(savedInstanceState);
    	} catch (Throwable e) {
            e.printStackTrace();
    	}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // A pending creation mode is left in place, so the first layout still calls createView
        // instead of resizing a view that does not exist yet.
        ScreenLayout screenLayout = (ScreenLayout)findViewById(R.id.wtg_main_layout_id);
        if(screenLayout.getScreenLayoutMode() != ScreenLayout.LAYOUT_MODE_CREATION)
            screenLayout.setScreenLayoutMode(ScreenLayout.LAYOUT_MODE_ORIENTATION);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wtg_menu_structure, menu);
        } catch (Throwable e) {
            e.printStackTrace();
        }        
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            MenuItem menuItem;

            // Undo, redo and insert comment are enabled only when ActionManager.isEditTypePossible
            // accepts edit type 0, 1 and 9 respectively.
            menuItem = menu.findItem(R.id.edit_submenu_undo_id);
            if(menuItem != null)
                menuItem.setEnabled(mActionManager.isEditTypePossible(0));
            menuItem = menu.findItem(R.id.edit_submenu_redo_id);
            if(menuItem != null)
                menuItem.setEnabled(mActionManager.isEditTypePossible(1));
            menuItem = menu.findItem(R.id.insert_submenu_comment_id);
            if(menuItem != null)
                menuItem.setEnabled(mActionManager.isEditTypePossible(9));
            
            // With no tracked change, all four track-change items stay hidden. When balloons are
            // showing, hide, next and previous are visible; otherwise only show is visible.
            boolean enableShowTrackChanges = false;
            boolean enableHideTrackChanges = false;
            if(mActionManager.hasTrackedChange()) {
                if(mActionManager.showTrackChangeBalloons()) {
                    enableHideTrackChanges = true;
                } else {
                    enableShowTrackChanges = true;
                }
            }
            menuItem = menu.findItem(R.id.view_submenu_show_changes_id);
            if(menuItem != null)
                menuItem.setVisible(enableShowTrackChanges);
            menuItem = menu.findItem(R.id.view_submenu_hide_changes_id);
            if(menuItem != null)
                menuItem.setVisible(enableHideTrackChanges);
            menuItem = menu.findItem(R.id.view_submenu_next_change_id);
            if(menuItem != null)
                menuItem.setVisible(enableHideTrackChanges);
            menuItem = menu.findItem(R.id.view_submenu_prev_change_id);
            if(menuItem != null)
                menuItem.setVisible(enableHideTrackChanges);
            
            // The register item is hidden whenever the stored registration number differs from
            // ToGoPrefs.GENERIC_REGI_NUMBER.
            if(mPrefs.regiNumber.compareTo(ToGoPrefs.GENERIC_REGI_NUMBER) != 0) {
                setMenuItemVisible(menu, R.id.help_submenu_register_id, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
		// Reached even when the body threw, so the base class always gets its chance to prepare
		// the menu.
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Each known item id calls exactly one private handler; ids not listed here fall
            // through to the base class.
            switch (item.getItemId()) {
	            case R.id.edit_submenu_cut_id:
	                editMenuCut();
	                break;
	            case R.id.edit_submenu_copy_id:
	                editMenuCopy();
	                break;
	            case R.id.edit_submenu_paste_id:
	                editMenuPaste();
	                break;
	            case R.id.edit_submenu_undo_id:
	                editMenuUndo();
	                break;
	            case R.id.edit_submenu_redo_id:
	                editMenuRedo();
	                break;
	            case R.id.view_submenu_zoom_id:
	                viewMenuZoom();
	                break;
	            case R.id.view_submenu_go_id:
	                viewMenuGo();
	                break;
	            case R.id.preferences_menu_id:
	                displayPreferencesDialog();
	                break;
	            case R.id.fileproperties_menu_id:
	                displayFileProperties();
	                break;
	            case R.id.view_submenu_show_changes_id:
	                viewMenuShowChanges();
	                break;
	            case R.id.view_submenu_hide_changes_id:
	                viewMenuHideChanges();
	                break;
	            case R.id.view_submenu_next_change_id:
	                viewMenuNextChange();
	                break;
	            case R.id.view_submenu_prev_change_id:
	                viewMenuPreviousChange();
	                break;
	            case R.id.view_submenu_tableofcontents_id:
	                viewMenuTableOfContents();
	                break;
	            case R.id.view_submenu_comments_id:
	                viewMenuComments();
	                break;
	            case R.id.view_submenu_footnotes_id:
	                viewMenuFootnotes();
	                break;
	            case R.id.view_submenu_endnotes_id:
	                viewMenuEndnotes();
	                break;
	            case R.id.insert_submenu_pagebreak_id:
	                insertMenuPagebreak();
	                break;
	            case R.id.insert_submenu_bookmark_id:
	                insertMenuBookmark();
	                break;
	            case R.id.insert_submenu_hyperlink_id:
	                insertMenuHyperlink();
	                break;
	            case R.id.insert_submenu_table_id:
	                insertMenuTable();
	                break;
	            case R.id.insert_submenu_comment_id:
	                insertMenuComment();
	                break;
	            case R.id.format_submenu_bold_id:
	                formatMenuBold();
	                break;
	            case R.id.format_submenu_italic_id:
	                formatMenuItalic();
	                break;
	            case R.id.format_submenu_underline_id:
	                formatMenuUnderline();
	                break;
	            case R.id.format_submenu_font_id :
	                formatMenuFont();
	                break;
	            case R.id.format_submenu_paragraph_id:
	                formatMenuParagraph();
	                break;
	            case R.id.format_submenu_bulletsandnumbering_id:
	                formatMenuBullets();
	                break;
	            case R.id.format_submenu_hyperlink_id:
	                formatMenuHyperlink();
	                break;
	            case R.id.format_submenu_increaseindent_id:
	                formatMenuIncreaseIndent();
	                break;
	            case R.id.format_submenu_decreaseindent_id:
	                formatMenuDecreaseIndent();
	                break;
            	default:
            		return super.onOptionsItemSelected(item);
            }
            return true;
        } catch (Throwable e) {
        	while (true) {
        		e.printStackTrace();
        		try {
        			return true;
        		} catch (Throwable e2) {
        			e = e2;
        		}
        	}        	
        }
	}

	@Override
    protected void init() {
    	// Resources are cached first because getAppTitle and many dialog strings read mResources.
    	mResources = getResources();

    	//resources are needed by core classes
        WordToGo.mResources = mResources;

        //inflate the main layout
        setContentView(R.layout.wtg_main);

        mListenerManager = new ListenerManager();
        mObjectPool = new WordToGoObjectPool();
        mResourceManager = new ResourceManagerAndroid();
        // The last argument is true unless the saved deletion type equals 7.
        // loadTrackChangeOptions casts and reads mPrefs, so loadPrefs must already have set it.
        mActionManager = new ActionManager(mListenerManager, mObjectPool, mResourceManager, this,
        		(loadTrackChangeOptions().getDeletionType() != 7));

        // This lookup works only after setContentView has inflated wtg_main; before that it
        // returns null.
        mMainField = (MainField)findViewById(R.id.wtg_main_field_id);

        mClipboards = new Vector<Object>(2);
        mRTFClipboard = new Clipboard();
        mTextClipboard = new Clipboard();
        mClipboardBuffer = new char[10240];
        // Fills mClipboards only on its first call, so it does not matter if the call is repeated.
        setUpClipboards();

        ScreenLayout screenLayout = (ScreenLayout)findViewById(R.id.wtg_main_layout_id);
        screenLayout.init(this);
        // Creation mode makes the next ScreenLayout.onLayout call createView after the views have
        // been measured, then reset to none.
        screenLayout.setScreenLayoutMode(ScreenLayout.LAYOUT_MODE_CREATION);
	}

	@Override
	protected void uninit() {
		// createView may never have run (for example, if layout failed), so the canvas manager can
		// still be null.
		if(mCanvasManager != null) {
			mCanvasManager.stopThreads();
		}
	}


	@Override
	protected void loadPrefs() {
		// Every WordToGoPrefs cast elsewhere in this class depends on this being the concrete type
		// of mPrefs.
		mPrefs = new WordToGoPrefs(this);
		mPrefs.load();
	}

	@Override
	protected void registerListeners() {
        // The activity handles pagination, rendering, hyperlink, graphic view and table of
        // contents messages. MainField also gets selection, mode and data change messages so it
        // can clear its input text. Nothing is registered before init has created the manager.
        if(mListenerManager != null) {
            //register listeners
            mListenerManager.registerListener(WordToGoListenerDefines.PAGINATION_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.GRAPHIC_RENDERING_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.HYPERLINK_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.GRAPHIC_VIEW_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.MODE_CHANGE_LISTENER, this);
            mListenerManager.registerListener(WordToGoListenerDefines.TABLE_OF_CONTENTS_LISTENER, this);
            if(mMainField != null) {
                mListenerManager.registerListener(WordToGoListenerDefines.SELECTION_CHANGE_LISTENER, mMainField);
                mListenerManager.registerListener(WordToGoListenerDefines.MODE_CHANGE_LISTENER, mMainField);
                mListenerManager.registerListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, mMainField);
            }
        }
	}

	@Override
	protected void unregisterListeners() {
        // Exactly mirrors registerListeners, so every registration made there is removed here.
        if(mListenerManager != null) {
            mListenerManager.unregisterListener(WordToGoListenerDefines.PAGINATION_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.GRAPHIC_RENDERING_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.HYPERLINK_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.GRAPHIC_VIEW_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.MODE_CHANGE_LISTENER, this);
            mListenerManager.unregisterListener(WordToGoListenerDefines.TABLE_OF_CONTENTS_LISTENER, this);
            if(mMainField != null) {
                mListenerManager.unregisterListener(WordToGoListenerDefines.SELECTION_CHANGE_LISTENER, mMainField);
                mListenerManager.unregisterListener(WordToGoListenerDefines.MODE_CHANGE_LISTENER, mMainField);
                mListenerManager.unregisterListener(WordToGoListenerDefines.DATA_CHANGE_LISTENER, mMainField);
            }
        }
	}
   @Override
   protected String[] getRecentDocuments() {
        return mPrefs.recentDocuments;
    }

    @Override
    protected String getAppTitle() {
        return mResources.getString(R.string.STR_WORDTOGO);
    }

    @Override
    protected String getLastBrowsedDirectory() {
    	return mPrefs.lastBrowsedPath;
    }

    @Override
    protected String[] getSupportedExtensions() {
	    // Builds a new array on each call, so callers can't change the list through the returned
	    // array.
	    final String [] extensions = {
	                         ".doc",
							 ".docx"
	                         };
	    return extensions;
    }
	
    /**
     * An EditText used both as the drawing surface and as the sink for keyboard input. onDraw
     * never calls the EditText drawing, so the field's own text is never shown; typed characters
     * are forwarded to the ActionManager, and the field is emptied again on selection, data or
     * mode change messages.
     */
    public static class MainField extends EditText implements Listener {
        /**
         * These fields are set only by setData; until then mActionManager is null and onDraw
         * paints plain white.
         */
        ActionManager mActionManager;
        WordToGoModel mModel;
        AndroidCanvas mCanvas;
        ResourceManager mResourceManager;
        WordToGoActivity mActivity;
		@Override
		protected void onDraw(Canvas androidCanvas) {

	        int top = 0;
	        int left = 0;
	        int width = getWidth();
	        int height = getHeight();
			
            // Without a manager, or in mode 0, the field is just filled white.
            if(mActionManager != null && mActionManager.getMode() != 0) {

                boolean paint = false;
                boolean locked = false;

                // When another thread holds the data lock, the view paints without the lock while
                // the resource manager is showing a message. Otherwise it waits through
                // attempt(100L) and paints only if the lock was acquired. If attempt fails, the
                // field is filled white for this frame.
                if(mActionManager.isLocked()) {
                    //if error dialog is open, we have to paint
                    if(mResourceManager.isDisplayingMessage()) {
                        paint = true;
                    } else {
                        //otherwise try to get the data lock
                        if(mActionManager.attempt(100L)) {
                            locked = true;
                            paint = true;
                        }
                    }
                } else {
                    //nobody has data lock, so we paint
                    paint = true;
                    // The lock is taken here because the paint reads core state, and it is
                    // released after drawing.
                    mActionManager.lock();
                    locked = true;
                }

                try {
                    if(paint) {
                        mCanvas.drawTo(androidCanvas, left, top, width, height, 0,0);
                    } else {
                        androidCanvas.drawColor(Color.WHITE);
                    }

                    // The balloon needs the current revision and its location from the core, so it
                    // is drawn only when this thread holds the lock.
                    if(paint && locked) {
                        if(mActionManager.showTrackChangeBalloons()) {
                            //show track change balloon as necessary
                            Revision currentRevision = mActionManager.getCurrentRevision();
                            XYRect currentRevisionScreenRect = mActionManager.getCurrentRevisionLocation ();
                            if (currentRevision != null && currentRevisionScreenRect != null) {
                            	drawRevisionBalloon(androidCanvas, currentRevision.author, mActivity.getDateTimeString(currentRevision.getYear(), currentRevision.getMonth(),
                                		currentRevision.getDay(), currentRevision.getHour(), currentRevision.getMinute()), mActivity.getRevisionSummary(currentRevision.type),
                                		mActionManager.getRevisionColor(currentRevision.authorIndex, currentRevision.type), currentRevisionScreenRect);
                            }
                        }
                    }
                    // Modes 1 and 5 draw the main status bar, mode 2 the secondary one; any other
                    // mode draws no status bar.
                    switch (mActionManager.getMode()) {
	                    case 1:
	                    case 5:
	                        mActivity.drawMainStatusBar(androidCanvas, getWidth(), getHeight());
	                        break;
	                    case 2:
	                        mActivity.drawSecondaryStatusBar(androidCanvas, getWidth(), getHeight());
	                        break;
                    }
                } catch (Throwable e) {
                    // The lock is released before the failure is rethrown as a WordToGoException,
                    // so a drawing error does not leave the lock held.
                    if (locked) {
                        mActionManager.unlock();
                    }
                    throw new WordToGoException(e);
                }
                if (locked) {
                    mActionManager.unlock();
                }

            } else {
                androidCanvas.drawColor(Color.WHITE);
            }			
		}

        public MainField(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        /**
         * createView calls this once the canvas exists. The watcher and model are set only here,
         * so handleMessage and onKeyDown depend on it having run.
         */
        public void setData(ActionManager actionManager, AndroidCanvas canvas, ResourceManager resourceManager, WordToGoActivity activity) {
            mActionManager = actionManager;
            mCanvas = canvas;
            mResourceManager = resourceManager;
            mActivity = activity;
            mModel = mActionManager.getModel();
            mTextWatcher = new WTGTextWatcher();
            addTextChangedListener(mTextWatcher);
        }
        
        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;
	        int mode = mActionManager.getMode();
	        if( (mode != 0) && (mode != 1) && (mode != 5) ) {
	            try {
		            switch(keyCode) {
	    				case KeyEvent.KEYCODE_BACK:
	    					handled = onKeyDownBack(keyCode, event);
	    					break;
	    				case KeyEvent.KEYCODE_DPAD_DOWN:
	    				case KeyEvent.KEYCODE_DPAD_UP:
	    				case KeyEvent.KEYCODE_DPAD_LEFT:
	    				case KeyEvent.KEYCODE_DPAD_RIGHT:
	    				case KeyEvent.KEYCODE_DPAD_CENTER:
	    					handled = onKeyDownDPad(keyCode, event);
	    					break;
	    				default:
	    	                if(mode == 4) {
	    	                	handled = onKeyDownEdit(keyCode, event);
	    	    			};
	    			}
	            } catch (Throwable e) {
	            	e.printStackTrace();
	            	handled = false;
	            }
	        }
	        return handled;			
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
            try {
                boolean handled = false;
                int newX=(int)event.getX();
                int newY=(int)event.getY();
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handled = mActionManager.touchDown(newX, newY, 1, 0);
                    if(handled)
                        mActivity.triggerPaint();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handled = mActionManager.touchUp(newX, newY, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = newX - mLastTouchX;
                    int dy = newY - mLastTouchY;
                    mActionManager.pixelScroll(true, -dy);
                    mActionManager.pixelScroll(false, -dx);
                    handled = true;
                    if(handled)
                        mActivity.triggerPaint();
                    break;
                }
                mLastTouchX = newX;
                mLastTouchY = newY;
                // Events the ActionManager did not handle go to the EditText's own touch handling.
                return handled ? handled : super.onTouchEvent(event);
            } catch (Throwable e) {
            	while (true) {
            		e.printStackTrace();
            		try {
            			return true;
            		} catch (Throwable e2) {
            			e = e2;
            		}
            	}

            }
		}

        private boolean onKeyDownBack(int keyCode, KeyEvent event) {
            // When backOut declines, false is returned so the key can be handled elsewhere;
            // otherwise the view is repainted.
            if(!mActionManager.backOut()) return false;
            else mActivity.triggerPaint();
            return true;            
        }

        /**
         * Each press moves one step, with SHIFT_MOVE added while shift is held; center acts on the
         * selection. It always repaints and reports the key as handled.
         */
        private boolean onKeyDownDPad(int keyCode, KeyEvent event) {
            int options = 0;
            if(event.isShiftPressed()) options |= WordToGoView.SHIFT_MOVE;
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                mActionManager.moveInsertionPoint(WordToGoView.MOVE_DOWN, 1, options);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
                mActionManager.moveInsertionPoint(WordToGoView.MOVE_UP, 1, options);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                mActionManager.moveInsertionPoint(WordToGoView.MOVE_LEFT, 1, options);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                mActionManager.moveInsertionPoint(WordToGoView.MOVE_RIGHT, 1, options);
            else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                mActionManager.actOnSelection();
            mActivity.triggerPaint();
            return true;
        }
        
        /**
         * Delete, enter and tab become core edits; enter first tries actOnSelection and inserts a
         * return only if that declines. Any other key goes to EditText.onKeyDown, which puts the
         * character into the field so that WTGTextWatcher.onTextChanged forwards it.
         */
        private boolean onKeyDownEdit(int keyCode, KeyEvent event) {
            boolean handled = false;
	        switch(keyCode) {
	        	case KeyEvent.KEYCODE_DEL:
		            handled = true;
		            mActionManager.enterBackspace();
	                break;
	            case KeyEvent.KEYCODE_ENTER:
	                handled = mActionManager.actOnSelection();
	                if(!handled) {
	                    handled = true;
	                    mActionManager.enterReturn();
	                }
	                break;
	            case KeyEvent.KEYCODE_TAB:
	                handled = true;
	                mActionManager.enterSmartTab(event.isShiftPressed());
	                break;
	            default:
	                break;
	        }
            if(!handled) handled = super.onKeyDown(keyCode, event);
            else if(handled) mActivity.triggerPaint();
            return handled;
        }
        
        /**
         * Shared empty string that loadActiveText uses to clear the field.
         */
        private String mEmptyString = "";
        @Override
        public void handleMessage(int type, Message message) {
            switch(type){
	            case WordToGoListenerDefines.SELECTION_CHANGE_MESSAGE:
	            case WordToGoListenerDefines.DATA_CHANGE_MESSAGE:
	            case WordToGoListenerDefines.MODE_CHANGE_MESSAGE:
	                if(!mTextWatcher.working) {
		                mActivity.runOnUiThread(new Runnable(){
		                    public void run() {
		                        loadActiveText();
		                    }
		                });
	                }
	                break;
            }
        }
        
        /**
         * Null until setData creates it; handleMessage reads its working flag without checking for
         * null.
         */
        WTGTextWatcher mTextWatcher = null;

        /**
         * The on flag is false while loadActiveText clears the field, so the clearing is not sent
         * to the core as deletions. The working flag is true while a change is being forwarded.
         */
        class WTGTextWatcher implements TextWatcher {
            boolean on = true;
            boolean working = false;
           /**
            * One-character buffer reused for every enterText call, so no new buffer is allocated
            * per character.
            */
           private StringBuffer mBuffer = new StringBuffer();
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
            if(!on) return;
		}
		
		/**
		 * Turns one EditText change into core keystrokes: backspaces for removed characters, then
		 * each new character typed separately, then a repaint.
		 */
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
            if(!on) return;
            working = true;
			
			int forwardDeletions = 0;
			// expectedStart is where the change would begin if it ended at the end of the field.
			// For s = "abXc" with X inserted at start 2 and count 1, expectedStart is 3, so
			// forwardDeletions is 1. One backspace is sent, then X is typed, then the trailing c
			// is retyped from s.charAt(3).
			int expectedStart = s.length() - count;
			if(start < expectedStart) {
				forwardDeletions = expectedStart - start;
				for(int i=0;i<forwardDeletions;i++) {
		    		mActionManager.enterBackspace();
				}
			}
			
			// Each character that the change replaced (before) becomes one backspace.
			for(int i=0;i<before;i++) {
				mActionManager.enterBackspace();
			}
			for(int i=0;i<count;i++) {
				mBuffer.setLength(0);
				mBuffer.append(s.charAt(start + i));
				mActionManager.enterText(mBuffer);
			}
			for(int i=0;i<forwardDeletions;i++) {
				mBuffer.setLength(0);
				mBuffer.append(s.charAt(start + count + i));
				mActionManager.enterText(mBuffer);
			}

            mActivity.triggerPaint();
            working = false;
		}
		
		public void afterTextChanged(Editable s) {
            if(!on) return;
		}
        }
        /**
         * The watcher is switched off around setText so that clearing the field sends no edits to
         * the core.
         */
        final void loadActiveText() {
            mTextWatcher.on = false;
            setText(mEmptyString);
            mTextWatcher.on = true;
        }
        
        /**
         * Position of the previous touch event, used by onTouchEvent to compute scroll deltas.
         */
        private int mLastTouchX, mLastTouchY;
        
        /**
         * Draws a white box with the author, date and change type above or below the revision
         * rectangle, with a filled pointer joining the box to the revision.
         */
        protected void drawRevisionBalloon(Canvas canvas, String revisionAuthor, String dateString, String revisionType, int color, XYRect _screenRect) {

            try {
                final int CALLOUT_LINE_LENGTH = 20;

                XYRect rect = new XYRect();

                boolean isAbove = true;

                int[] polyPointsX = null;
                int[] polyPointsY = null;

                //common settings
                Paint paint = new Paint();
                Typeface tf = Typeface.defaultFromStyle(android.graphics.Typeface.NORMAL);

                int x, y;

                paint.setStyle(Paint.Style.STROKE);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                paint.setTypeface(tf);
                paint.setTextSize(10);

                Paint.FontMetrics metrics = paint.getFontMetrics();
                
                int width = 0;
                // outlinePaint, textPaint and paint are the same Paint object, so each drawing
                // step below must reset style, colour and stroke width before it draws.
                Paint outlinePaint = paint;
                Paint textPaint = paint;
                String reviser = revisionAuthor;
                int outlineColor = color;

                // Width is the widest of the three lines plus 4 pixels of padding, clamped to the
                // view width.
                width = (int) Math.max(outlinePaint.measureText(reviser, 0, reviser.length()), outlinePaint.measureText(dateString, 0, dateString.length()));
                width = (int) Math.max(width, outlinePaint.measureText(revisionType, 0, revisionType.length()));
                width = width + 4;

                width = Math.min(getWidth(), width);

                // The spacing is truncated before it is multiplied: a spacing of 11.7 gives 11 * 3
                // + 4 = 37.
                int height = (int)outlinePaint.getFontSpacing() * 3 + 4;

                //find top left
                int offset = width >> 1;

                //x is the same for top and bottom placement
                if(_screenRect.x + offset + 1 >= getWidth()) {
                    x = getWidth() - width - 2;
                } else if(_screenRect.x - offset < 0) {
                    x = 1;
                } else {
                    x = _screenRect.x - offset;
                }

                //check the top
                y = _screenRect.y - CALLOUT_LINE_LENGTH - height;
                if(y + height > getHeight()) {
                    y = getHeight() - height;
                }

                if(y < 0) {
                    //the top is not an option, so we must place the balloon at the bottom
                    //check the bottom
                    if(_screenRect.y + _screenRect.height + CALLOUT_LINE_LENGTH + height > getHeight()) {
                        //we do not have enough room on top or bottom use the top
                        y = 0;
                    } else {
                        //show the balloon at the bottom
                        y = _screenRect.y + _screenRect.height + CALLOUT_LINE_LENGTH;
                        isAbove = false;
                    }
                }

                //store bounds so we can make sure we don't arrow from under it
                rect.set(x, y, width, height);

                //draw the background
                outlinePaint.setColor(Color.WHITE);
                outlinePaint.setStyle(Paint.Style.FILL);

                // White fill first, then the outline in the revision colour; OR-ing in 0xFF000000
                // forces the colour fully opaque.
                canvas.drawRect(x, y, x + width, y + height, outlinePaint);

                //draw the outline
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setColor(0xFF000000 | outlineColor);
                outlinePaint.setStrokeWidth(2);

                canvas.drawRect(x, y, x + width, y + height, outlinePaint);
                //draw the text
                width -= 4;

                x += 2;//padding
                // metrics.top is negative, so subtracting it moves the first baseline down far
                // enough that the text ascent sits inside the 2-pixel padding.
                y += (float)2 - metrics.top;//padding and align to top

                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(0xFF000000);
                textPaint.setStrokeWidth(0);

                canvas.drawText(reviser, 0, reviser.length(), x, y, textPaint);
                y += textPaint.getFontSpacing();

                canvas.drawText(dateString, 0, dateString.length(), x, y, textPaint);
                y += textPaint.getFontSpacing();

                canvas.drawText(revisionType, 0, revisionType.length(), x, y, textPaint);

                // Above the revision, a pointer is drawn only when the box bottom is above the
                // revision's top. If clamping made them overlap, the arrays stay null and the
                // method returns without a pointer. Below the revision, the polygon runs from the
                // revision's bottom edge to the box's top edge.
                if(isAbove) {
                    if(rect.Y2() < _screenRect.y) {
                        polyPointsX = new int[5];
                        polyPointsY = new int[5];
                        polyPointsX[0] = polyPointsX[4] = rect.x;
                        polyPointsX[1] = rect.X2();
                        polyPointsX[2] = polyPointsX[3] = _screenRect.x;
                        polyPointsY[1] = polyPointsY[4] = polyPointsY[0] = rect.Y2();
                        polyPointsY[2] = polyPointsY[3] = _screenRect.y;
                    }
                } else {
                    //place balloon below
                    polyPointsX = new int[5];
                    polyPointsY = new int[5];
                    polyPointsX[4] = polyPointsX[1] = polyPointsX[0] = _screenRect.x;
                    polyPointsX[2] = rect.X2() - 1;
                    polyPointsX[3] = rect.x;
                    polyPointsY[4] = polyPointsY[1] = polyPointsY[0] = _screenRect.Y2() - 2;
                    polyPointsY[2] = polyPointsY[3] = rect.y;
                }
                if (polyPointsX == null || polyPointsY == null) {
                    return;
                }

                Path tempPath = new Path();

                tempPath.moveTo(polyPointsX[0], polyPointsY[0]);
                tempPath.lineTo(polyPointsX[1], polyPointsY[1]);
                tempPath.lineTo(polyPointsX[2], polyPointsY[2]);
                tempPath.lineTo(polyPointsX[3], polyPointsY[3]);
                tempPath.lineTo(polyPointsX[4], polyPointsY[4]);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF000000 | color);
                // The pointer uses the revision colour at alpha 180, so the text it covers stays
                // partly visible.
                paint.setAlpha(180);
                canvas.drawPath(tempPath, paint);


            } catch (Throwable e) {
                    //ok to swallow
            }
        }
		
    }
	
	
	
	@Override
    protected void createView() {

		// The canvas takes the main field's current size, so this must run after layout;
		// ScreenLayout.onLayout calls it in creation mode.
		mCanvas = new AndroidCanvas(mMainField.getWidth(), mMainField.getHeight());
		mCanvasManager = new AndroidCanvasManager(mCanvas, mListenerManager, ((WordToGoPrefs)mPrefs).zoomLevel);

                // Besides the main canvas manager, a second manager is passed, with a 10x10 canvas
                // and no listener manager, along with the zoom, table compression and track-change
                // options from preferences.
                mActionManager.createView( mCanvasManager,
                                                new AndroidCanvasManager(new AndroidCanvas(10,10), null, ((WordToGoPrefs)mPrefs).zoomLevel ),
                                                ((WordToGoPrefs)mPrefs).zoomLevel, ((WordToGoPrefs)mPrefs).compressTables,
                                                loadTrackChangeOptions() );
		// setData comes last because it reads the model from the ActionManager.
		mMainField.setData(mActionManager, mCanvas, mResourceManager, this);
	}

	@Override
	protected void updateViewOrientation() {
        if( mActionManager != null ) {
            // The core extent is resized to the field's new size before the repaint is requested.
            mActionManager.setExtent(mMainField.getWidth(), mMainField.getHeight());
        }
        triggerPaint();
	}

	@Override
	protected void openDocument(String path) {
		super.openDocument(path);
        // Track-change options are reapplied from preferences after each open.
        mActionManager.setTrackChangeOptions(loadTrackChangeOptions());
	}



	/**
	 * Builds a new object from preferences on every call, so callers that change the result (as
	 * show and hide changes do) leave the saved preferences untouched.
	 */
	private TrackChangeOptions loadTrackChangeOptions() {
        return new TrackChangeOptions( ((WordToGoPrefs)mPrefs).insertionColor, ((WordToGoPrefs)mPrefs).deletionColor,
        							   ((WordToGoPrefs)mPrefs).commentColor, ((WordToGoPrefs)mPrefs).formattingColor,
        							   ((WordToGoPrefs)mPrefs).trackChangesOptions );
	}
    
    @Override
    protected void triggerPaint() {
        // invalidate only schedules onDraw; the core-thread message handlers post this through
        // runOnUiThread.
        if( mMainField != null ) mMainField.invalidate();
    }
    
    @Override
    protected ActionManagerBase getActionManager() {
    	return mActionManager;
    }
    
    @Override
    protected void freeMemoryForError() {
        // The core's memory is released first, so the garbage collection that follows can reclaim
        // it.
        if(mActionManager != null) mActionManager.freeMemoryForError();
        System.gc();
    }
    
    @Override
    protected Bitmap getProductIcon() {
        return BitmapFactory.decodeResource( DocsToGoDefs.mResources, R.drawable.wtg_icon );
    }
    
    @Override
    protected int getProductId() {
        return 0;
    }
    
    
    /**
     * The text clipboard is added at index 0 and the RTF clipboard at index 1, each with a maxSize
     * of 64 * 1024 = 65536.
     */
    private void setUpClipboards()  {
        if (mClipboards.size() == 0) {
            mTextClipboard.setFileName("dvzPlainTextClipboard.dvz");
            mTextClipboard.type = 0;
            mTextClipboard.maxSize = 64 * 1024;
            mClipboards.addElement(mTextClipboard);
            
            mRTFClipboard.setFileName("dvzRTFClipboard.dvz");
            mRTFClipboard.type = 1;
            mRTFClipboard.maxSize = 64 * 1024;
            mClipboards.addElement(mRTFClipboard);
        }
    }
    
    /**
     * Reads the text clipboard file in chunks of at most 10240 characters and replaces each
     * carriage return with a line feed, so the length is unchanged. On an IOException it returns
     * whatever was read so far, which may be empty.
     */
    private String getWTGClipboardText() {
        StringBuffer sb = new StringBuffer();
        char [] buffer = mClipboardBuffer;
        int amtRead = 0;
        InputStreamReader stream = null;
        try {
            String filePath = mTextClipboard.getFilePath();
            File file = new File(filePath);
            stream = new InputStreamReader(new FileInputStream(file), WordToGoModel.TEXT_CLIPBOARD_ENC);
            do {
                amtRead = stream.read(buffer, 0, buffer.length);
                if(amtRead <= 0) {
                    break;
                }
                //convert \r to \n to right formatting
                for(int i=0;i<amtRead;i++) {
                    buffer[i] = buffer[i] == '\r' ? '\n' : buffer[i];
                }
                sb.append(buffer, 0, amtRead);
            } while (amtRead > 0);
            stream.close();
        } catch (IOException e) {
            if (stream != null) {
                try {
                	stream.close();
                } catch (Throwable e1) {
                    //nothing to do
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes the text, then deletes the RTF file so that the next paste falls back to plain text.
     * If the write fails, the RTF file is left in place.
     */
    void setWTGClipboardText(String text) {
        OutputStreamWriter stream = null;
        try {
            String filePath = mTextClipboard.getFilePath();
            File file = new File(filePath);
            stream = new OutputStreamWriter(new FileOutputStream(file), WordToGoModel.TEXT_CLIPBOARD_ENC);
            stream.write(text);
            stream.close();
            stream = null;
            //delete the RTF clipboard
    		filePath = mRTFClipboard.getFilePath();
    		File file1 = new File(filePath);
    		file1.delete();
        } catch (IOException e) {
            if (stream != null) {
                try {
                	stream.close();
                } catch (Throwable e1) {
                    //nothing to do
                }
            }
        }
    }
    
    /**
     * A missing system clipboard or missing text counts as "". The file is rewritten only when the
     * two texts differ. If the system clipboard still holds what this app copied, the RTF file
     * survives and a rich paste is still possible.
     */
    private void synchronizeSystemClipboard() {
        String systemClipText = null;
        String wtgClipText = getWTGClipboardText();
        ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if(cbm != null) {
            CharSequence clipText = cbm.getText();
            if(clipText != null) systemClipText = clipText.toString();
        }
        if(systemClipText == null) systemClipText = "";
        
        if( wtgClipText.compareTo(systemClipText) != 0 ) {
            setWTGClipboardText(systemClipText);
        }        
    }
    
    //message handling
    @Override
    public void handleMessage(int type, Message msg) {
        boolean redraw = false;
        switch(type)
        {
            case WordToGoListenerDefines.PAGINATION_UPDATE_MESSAGE:
                final Throwable error = ((PaginationUpdateMessage)msg).error;
                final int percent = ((PaginationUpdateMessage)msg).percent;
                if(error == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mActionManager.drawScrollbars();
                            if(percent == 100) {
                                mActionManager.enableEditing(true);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            errorOut(error);
                        }
                    });
                }
                // Every pagination update, error or not, requests a repaint.
                redraw = true;
                break;
            case WordToGoListenerDefines.GRAPHIC_RENDER_UPDATE_MESSAGE:
                try {
                    mActionManager.redraw();
                    redraw = true;
                    // redraw is set only if the core redraw succeeds; any error, including
                    // OutOfMemoryError, is swallowed and no repaint is requested.
                    break;
                } catch (OutOfMemoryError e) {
                } catch (Throwable e) {
                    // give up, act like this didn't happen
                }
            break;
            case WordToGoListenerDefines.HYPERLINK_LAUNCH_MESSAGE:
                final String url = ((HyperlinkLaunchMessage)msg).url;
                runOnUiThread(new Runnable() {
                    public void run() {
                        activateHyperlink(url);
                    }
                });
                break;
            case WordToGoListenerDefines.TABLE_OF_CONTENTS_MESSAGE:
                final int tocOffset = ((TableOfContentsMessage)msg).charOffset;
                runOnUiThread(new Runnable() {
                    public void run() {
                        showTableOfContents(tocOffset);
                    }
                });
                break;
        }
        // The repaint is posted because invalidate must run on the UI thread.
        if(redraw) {
	        runOnUiThread(new Runnable() {
	            public void run() {
	                triggerPaint();
	            }
	        });
        }
    }

    private void activateHyperlink(String url) {
        // Nothing is launched while Debug.GREMLINS_RUNNING is set. A link with no app to handle it
        // is silently ignored.
        if(!Debug.GREMLINS_RUNNING){
            Intent uriIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
            try {
                startActivity(uriIntent);
            } catch (ActivityNotFoundException e) {
                //nothing to do
            }
        }
    }
    
    private void editMenuCut() {
        try {
            // The core fills both clipboard files, then the system clipboard gets the plain text
            // read back from the text file. Only cut repaints, because copy leaves the document
            // unchanged.
            mActionManager.cut(mClipboards);
            ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if(cbm != null) cbm.setText(getWTGClipboardText());
            triggerPaint();
        } catch (Throwable e) {
            errorOut(e);
        }
    }
    
    private void editMenuCopy() {
        try {
            mActionManager.copy(mClipboards);
            ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if(cbm != null) cbm.setText(getWTGClipboardText());
        } catch (Throwable e) {
            errorOut(e);
        }
    }

    private void editMenuPaste() {
        try {
            // The clipboards are synchronized first, so text copied in another app replaces the
            // file contents and removes the RTF file. RTF is pasted only if its file exists and is
            // not empty.
            synchronizeSystemClipboard();
            String filePath = mRTFClipboard.getFilePath();
            File file = new File(filePath);
            if(file.exists() && file.length() > 0) {
                mActionManager.paste(mRTFClipboard);
            }
            else {
                mActionManager.paste(mTextClipboard);
            }
            triggerPaint();
        } catch (Throwable e) {
            errorOut(e);
        }
    }
    
    private void editMenuUndo() {
    	try {
    		 mActionManager.undo();
    	} catch (Throwable e) {
    		errorOut(e);
    	}
    }
    
    private void editMenuRedo() {
    	try {
    		 mActionManager.redo();
    	} catch (Throwable e) {
    		errorOut(e);
    	}
    }
    
    private void viewMenuZoom() {

        // names and ZOOM_SCALES are paired by index, so both must keep the same order and length.
        String [] names = {"200%", "150%", "100%", "75%", "50%", "25%"};

        final int [] choices = WordToGoPrefs.ZOOM_SCALES;
        
        final int currentZoom = mActionManager.getZoom();
        // If the current zoom is not in the list, the first entry stays preselected.
        int currentZoomIndex = 0;
        for(int i=0;i<choices.length;i++) {
            if(choices[i] == currentZoom) {
                currentZoomIndex = i;
            }
        }

        SimpleListChoiceDialog.show(this, null, names, currentZoomIndex, SimpleListChoiceDialog.SELECT_MODE_CHECK, new SimpleListChoiceDialog.OnListItemClickListener() {
            public void onListItemClick(int item) {
                final int chosenValue = choices[item];
                //save the new value
                ((WordToGoPrefs)mPrefs).setZoomLevel(chosenValue);
                mActionManager.setZoom(chosenValue);
            }
        });
    }
    
    private void viewMenuShowChanges() {
        TrackChangeOptions tco = loadTrackChangeOptions();
        tco.mShowBalloons = true;
        mActionManager.setTrackChangeOptions(tco);
    }

    private void viewMenuHideChanges() {
        TrackChangeOptions tco = loadTrackChangeOptions();
        tco.mShowBalloons = false;
        // The modified copy, with insertion 0, deletion 7 and formatting 0, goes only to the
        // ActionManager; preferences keep their saved types.
        tco.setInsertionType( 0 );
        tco.setDeletionType ( 7 );
        tco.setFormattingType( 0 );
        mActionManager.setTrackChangeOptions(tco);
    }

    private void viewMenuNextChange() {
        // With no further revision, the user is asked whether to restart from the top, but only if
        // the document has any tracked change at all. Answer 3 moves the selection to offset 0 and
        // searches again.
        Revision nextRevision = mActionManager.getNextRevision();
        if(nextRevision == null) {
            if(mActionManager.hasTrackedChange()) {
                //wrap around
                SimpleDialog.askOkCancel(this, mResources.getString(R.string.STR_TRACK_CONTINUE_FROM_TOP), new SimpleDialog.OnAnswerListener(){
                    public void onAnswer(int answer, boolean isBackButton) {
                        switch (answer) {
                        case 3:
                            // wrap to top of document
                            DataRange sel = new DataRange();
                            sel.startOffset = 0;
                            sel.endOffset = 0;

                            mActionManager.setSelection(sel);

                            Revision revision = mActionManager.getNextRevision();
                            if(revision != null) mActionManager.showRevision(revision);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        } else mActionManager.showRevision(nextRevision);
    }

    private void viewMenuPreviousChange() {
        Revision prevRevision = mActionManager.getPreviousRevision();
        if(prevRevision == null) {
            if(mActionManager.hasTrackedChange()) {
                //wrap around
                SimpleDialog.askOkCancel(this, mResources.getString(R.string.STR_TRACK_CONTINUE_FROM_BOTTOM), new SimpleDialog.OnAnswerListener(){
                    public void onAnswer(int answer, boolean isBackButton) {
                        switch (answer) {
                        case 3:
                            //position cursor just before last character
                            DataRange sel = new DataRange();
                            // The search restarts two characters before the end, never below zero:
                            // 50 characters give offset 48, and 1 character gives 0.
                            sel.startOffset = sel.endOffset = Math.max(0, mActionManager.getTotalNumChars() - 2);

                            mActionManager.setSelection(sel);
                    
                            Revision revision = mActionManager.getPreviousRevision();
                            if(revision != null) mActionManager.showRevision(revision);
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
        } else mActionManager.showRevision(prevRevision);
    }
    
    private void viewMenuGo() {

        SimpleListChoiceDialog.SimpleStringListItem [] goChoices = {
            new SimpleListChoiceDialog.SimpleStringListItem(mResources.getString(R.string.STR_MENU_GO_TO_TOP)),
            new SimpleListChoiceDialog.SimpleStringListItem(mResources.getString(R.string.STR_MENU_GO_TO_BOTTOM)),
            new SimpleListChoiceDialog.SimpleStringListItem(mResources.getString(R.string.STR_MENU_GO_TO_BOOKMARK))
        };

        SimpleListChoiceDialog.show(this, null, goChoices, 0, SimpleListChoiceDialog.SELECT_MODE_NONE, new SimpleListChoiceDialog.OnListItemClickListener() {
            public void onListItemClick(int item) {
                switch(item) {
                    case 0 :
                        mActionManager.jumpScroll(WordToGoView.JUMP_TO_TOP);
                        break;
                    case 1 :
                        // In mode 2, jumping to the bottom and to bookmarks are refused with an
                        // alert; jumping to the top is always allowed.
                        if(mActionManager.getMode() != 2) {
                            mActionManager.jumpScroll(WordToGoView.JUMP_TO_BOTTOM);
                        } else {
	                        SimpleDialog.alert(WordToGoActivity.this, DocsToGoDefs.mResources.getString(R.string.STR_CANNOT_ACCESS_FEATURE), null);
                        }
                        break;
                    case 2 :
                        if(mActionManager.getMode() != 2) {
                            viewMenuGoToBookmark();
                        } else {
	                        SimpleDialog.alert(WordToGoActivity.this, DocsToGoDefs.mResources.getString(R.string.STR_CANNOT_ACCESS_FEATURE), null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void viewMenuGoToBookmark() {
        //build list of bookmarks
        int numAdded = 0;
        Vector<BookmarkListItem> bookmarks = new Vector<BookmarkListItem>();

        final int num = mActionManager.getNumBookmarks();
        for(int i=0;i<num;i++) {
            String name = mActionManager.getBookmarkName(i);
            //skip bookmarks whose names start with an underscore
            if(name.charAt(0) != '_') {
                bookmarks.add(new BookmarkListItem(name, i));
                numAdded++;
            }
        }
        if(numAdded == 0 ) {
            SimpleDialog.alert(this, mResources.getString(R.string.STR_NO_BOOKMARKS), null);
        } else {
            BookmarkListItem[] choices = bookmarks.toArray(new BookmarkListItem[0]);
            SimpleListChoiceDialog.show(this, null, choices, 0, SimpleListChoiceDialog.SELECT_MODE_NONE, new SimpleListChoiceDialog.OnListItemClickListener() {
                public void onListItemClick(int item) {
                    mActionManager.goToBookmark(choices[item].index);
                }
            });
        }
    }

    private void viewMenuTableOfContents() {
        final int offset = mActionManager.getTableOfContentsOffset();
        // -1 from the core means the document has no table of contents.
        if(offset != -1) {
            showTableOfContents(offset);
        } else {
            SimpleDialog.alert(this, mResources.getString(R.string.STR_NO_TABLE_OF_CONTENTS), null);
        }
    }

    private void viewMenuComments() {
        mActionManager.openCommentWindow();
    }

    private void viewMenuFootnotes() {
        mActionManager.openFootnoteWindow();
    }
    
    private void viewMenuEndnotes() {
        mActionManager.openEndnoteWindow();
    }

    
    private void insertMenuPagebreak() {
        mActionManager.enterPageBreak();
    }
    
    private void insertMenuBookmark() {
        //request name then insertBookmark()
    	InsertBookmarkDialog d = new InsertBookmarkDialog(this, mActionManager);
    	d.show();
    }
    
    private void insertMenuHyperlink() {
    	HyperlinkInfo info = new HyperlinkInfo();
    	mActionManager.getHyperlink(info);
    	if(info.canInsertHyperlink()) {
        	InsertHyperlinkDialog d = new InsertHyperlinkDialog(this, mActionManager);
        	d.show();
    	}
    	else {
    		SimpleDialog.alert(this, mResources.getString(R.string.STR_CANNOT_INSERT_HYPERLINK), null);
    	}
    }
    
    private void insertMenuTable() {
    	InsertTableDialog d = new InsertTableDialog(this, mActionManager);
    	d.show();
    }
    
    private void insertMenuComment() {
        // The comment is inserted inside the Runnable, so it reads the user name and initials from
        // mPrefs when the Runnable runs.
        ensureUserEnteredName( mResources.getString(R.string.STR_USER_INFO_PROMPT), new Runnable() {
            public void run() {
                mActionManager.insertComment(mPrefs.userName, mPrefs.userInitials); 
            }
        });
    }
    
    private void formatMenuBold() {
        // Bold, italic and underline pass format codes 1, 2 and 16384 to toggleCharFormat.
        mActionManager.toggleCharFormat(1);
    }
    
    private void formatMenuItalic() {
        mActionManager.toggleCharFormat(2);
    }
    
    private void formatMenuUnderline() {
        mActionManager.toggleCharFormat( 16384 );
    }
    
    private void formatMenuHyperlink() {
       // Formatting a hyperlink uses the same check and dialog as inserting one.
       insertMenuHyperlink();
    }
    
    private void formatMenuFont() {
		FormatFontDialog d = new FormatFontDialog(this, mActionManager);
		d.show();
    }
    
    private void formatMenuParagraph() {
    	FormatParagraphDialog d = new FormatParagraphDialog(this, mActionManager);
    	d.show();
    }
    
    private void formatMenuBullets() {
        Intent i = new Intent(this, FormatBulletsActivity.class);
        // The bullets screen is a separate activity, started with request code 512.
        startActivityForResult(i, 512);        
    }
    
    private void formatMenuIncreaseIndent() {
        mActionManager.increaseIndent();
    }
    
    private void formatMenuDecreaseIndent() {
        mActionManager.decreaseIndent();
    }
    
    private void displayPreferencesDialog() {
        WordToGoPreferencesDialog d = new WordToGoPreferencesDialog(this, (WordToGoPrefs)mPrefs, mActionManager);
        d.show();        
    }

    private void showTableOfContents(final int tocOffset) {
        Vector tocSummary = mActionManager.getTableOfContentsSummary(tocOffset);
        // Each core summary item is wrapped so the dialog can label it with the item's text.
        TableOfContentsListItem [] summaryList = new TableOfContentsListItem[tocSummary.size()];
        for(int i=0;i<summaryList.length;i++)
        {
            summaryList[i] = new TableOfContentsListItem((TableOfContentsItem)(tocSummary.elementAt(i)));
        }
        String tocTitle = mResources.getString(R.string.STR_TABLE_OF_CONTENTS);
        
        // Passing -1 preselects no entry. A clicked entry with offset -1 is ignored; otherwise the
        // entry's paragraph is scanned for a linked bookmark, and the view jumps only if one is
        // found. In mode 2 an alert is shown instead.
        SimpleListChoiceDialog.show(this, tocTitle, summaryList, -1, SimpleListChoiceDialog.SELECT_MODE_NONE, new SimpleListChoiceDialog.OnListItemClickListener() {
            public void onListItemClick(int item) {
                final int itemOffset = summaryList[item].mCoreTocItem.charOffset;
                if(itemOffset != -1) {
                    if(mActionManager.getMode() != 2) {
                        int bookmarkIndex = mActionManager.scanParagraphForTOCLink(itemOffset);
                        if(bookmarkIndex != -1) {
                            mActionManager.goToBookmark(bookmarkIndex);
                        }
                    } else{
                        SimpleDialog.alert(WordToGoActivity.this, mResources.getString(R.string.STR_TOC_UNAVAILABLE), null);
                    }
                }
            }
        });
    }

    private class TableOfContentsListItem implements SimpleListChoiceDialog.SimpleListItem {
    	private TableOfContentsItem mCoreTocItem;
    	
    	TableOfContentsListItem(TableOfContentsItem coreTocItem) {
    		mCoreTocItem = coreTocItem;
    	}
    	
    	@Override
    	public String getLabel() {
    		return mCoreTocItem.text.toString();
    	}
    }

    private class BookmarkListItem implements SimpleListChoiceDialog.SimpleListItem {
    	private String label;
    	private int index;
    	BookmarkListItem(String label, int index) {
    		this.label = label;
    		this.index = index;
    	}
    	
    	@Override
    	public String getLabel() {
    		return label;
    	}
    }
    
    private String getDateTimeString(int year, int month, int day, int hour, int minute) {

        // The Date constructor takes the year minus 1900 and a zero-based month, so month values 1
        // to 12 become 0 to 11.
        Date date = new Date(year - 1900, month - 1, day, hour, minute);

        // Formats in the default locale with the default date style and a short time.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.SHORT);

        return format.format(date);
    }

    private String getRevisionSummary(int type) {

        String string;

        // Types 3 and 4 share the formatted label; type 5 and any unlisted type give "Unknown".
        switch(type) {
            case 2:
                string = mResources.getString(R.string.STR_TRACK_INSERTED);
            break;
            case 1:
                string = mResources.getString(R.string.STR_TRACK_DELETED);
            break;
            case 3: 
                string = mResources.getString(R.string.STR_TRACK_FORMATTED);
            break;
            case 4:
                string = mResources.getString(R.string.STR_TRACK_FORMATTED);
            break;
            case 7:
                string = mResources.getString(R.string.STR_TRACK_COMPLEX_CHANGE);
            break;
            case 6:
                string = mResources.getString(R.string.STR_TRACK_FIELD_CHANGED);
            break;
            default:
                string = "Unknown";
            break;
        }

        return string;
    }


    
	//Layout overridden so that it can call API methods at appropriate times
	public static class ScreenLayout extends LinearLayout {

		/**
		 * init must set this before any layout in creation or orientation mode, because onLayout
		 * calls it.
		 */
		private WordToGoActivity mParentActivity;
		static final int LAYOUT_MODE_NONE = 0;
		static final int LAYOUT_MODE_CREATION = 1;
		static final int LAYOUT_MODE_ORIENTATION = 2;
		private int mLayoutMode = LAYOUT_MODE_NONE;
		
		public ScreenLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		void init(WordToGoActivity parentActivity) {
			mParentActivity = parentActivity;
		}
		
		void setScreenLayoutMode(int mode) {
			mLayoutMode = mode;
		}
		
		int getScreenLayoutMode() {
			return mLayoutMode;
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			try {
				// The pending action runs after the base layout, when the children have their
				// sizes. Errors are printed and passed to errorOut.
				switch(mLayoutMode) {
					case LAYOUT_MODE_CREATION:
						mParentActivity.createView();
						break;
					case LAYOUT_MODE_ORIENTATION:
						mParentActivity.updateViewOrientation();
						break;
					case LAYOUT_MODE_NONE:
					default:
						//do nothing
						break;
				}
			} catch (Throwable e) {
	            e.printStackTrace();
	            mParentActivity.errorOut(e);
			}
			// Reset after every layout, so each mode set triggers its action exactly once.
			mLayoutMode = LAYOUT_MODE_NONE;
		}
		
	}
}
