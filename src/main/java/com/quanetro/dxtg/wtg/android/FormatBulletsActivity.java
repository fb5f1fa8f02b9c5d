/*
 * Lets the user pick a bullet, number, outline or already-used list format for the current
 * paragraphs, then applies it when OK is pressed. onCreate reads the current auto-number format
 * from the ActionManager and builds a vector of AutoNumberChoice buttons for each category. The
 * spinner's listener rebuilds the chosen category and lays its buttons out in rows. Each button
 * draws a small preview of its format, and a click makes it the single current choice in
 * mCurrentChoices and updates the restart/continue checkboxes. save finds the current choice in
 * mCurrentChoices and passes its format and the continuation flag to
 * ActionManager.setAutoNumberFormat.
 */
package com.quanetro.dxtg.wtg.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.UIAutoNumberFormat;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.UIListManager;
import com.quanetro.dxtg.wtg.WordToGoUIListFormat;
import com.quanetro.dxtg.wtg.WordToGoUIListManager;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.util.Vector;

public class FormatBulletsActivity extends Activity {

	/**
	 * Pixel size of every choice button; also divides the screen width into buttons per row and
	 * bounds the coordinates used in onDraw.
	 */
	private static final int WIDTH = 80;
	private static final int HEIGHT = 80;
	/**
	 * Inset of the rounded highlight drawn around the current choice.
	 */
	private static final int GAP = 2;
	/**
	 * View id given to the first button of whichever category is shown, so focus moving down from
	 * the spinner lands on it.
	 */
	private static final int SPINNER_BUTTON_ID = 1;


    private WordToGoUIListManager mListManager;
    private ActionManager mActionManager;
    
    private Vector<AutoNumberChoice> mBullets;
    private Vector<AutoNumberChoice> mNumbers;
    private Vector<AutoNumberChoice> mOutlines;
    private Vector<AutoNumberChoice> mInUses;
    /**
     * The category currently laid out; the click listener, updateContinuationCheckboxes and save
     * all scan it, so populateSelections must have set it before any of them run.
     */
    private Vector<AutoNumberChoice> mCurrentChoices;
    
    private Spinner mCategorySpinner;
    private CheckBox mRestartNumbering;
    private CheckBox mContinueNumbering;
    
    /**
     * Screen width divided by WIDTH with integer division, e.g. 480 px / 80 = 6 buttons per row.
     */
    private int mButtonsPerRow;
  
    /**
     * Tracks whether the checkboxes are shown, so show/hide change them only on a real transition;
     * save also requires it before continuing a list.
     */
    private boolean mCheckboxesVisible;
    /**
     * Value returned by getUIAutoNumberFormat in onCreate; decides which checkbox gets pre-checked
     * when they first appear.
     */
    private boolean mRecommendContinue;
    /**
     * True only when the paragraph's current auto-number format has a list format.
     */
    private boolean mContinueAllowed;
    
   
    private Resources mResources;
    /**
     * Scratch rectangle shared by every button's onDraw and drawListLevel, reset with set() before
     * each use.
     */
    private RectF mRectF;
    private String[] mTypeList;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.wtg_format_bullets_dialog);
        setTitle(R.string.STR_BULLETS_NUMBERING);
        mResources = getResources();
        mRectF = new RectF();
        
        // Requires ToGoActivity.context to be a WordToGoActivity; otherwise the cast throws.
        mActionManager = (ActionManager)((WordToGoActivity)ToGoActivity.context).getActionManager();
        mListManager = (WordToGoUIListManager)mActionManager.getListManager();

        // Get the current auto-number format from the ActionManager
        UIAutoNumberFormat autoNumberFormat = new UIAutoNumberFormat();
        mRecommendContinue = mActionManager.getUIAutoNumberFormat(autoNumberFormat);
        WordToGoUIListFormat listFormat = (WordToGoUIListFormat)autoNumberFormat.listFormat;
        mContinueAllowed = (listFormat != null);
        
        // Returns the spinner position to start on: 3 (In Use) when the current format matched an
        // in-use list, else 0 (Bullet).
        int inUseOffset = initializeBulletLists();
        mCategorySpinner = (Spinner) findViewById(R.id.format_bullets_type_spinner_id);
        mTypeList = new String[] {
                mResources.getString(R.string.STR_BULLET),
                mResources.getString(R.string.STR_NUMBER),
                mResources.getString(R.string.STR_OUTLINE),
                mResources.getString(R.string.STR_IN_USE)
            };
       
       ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTypeList);
       adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       mCategorySpinner.setAdapter(adapter);
       // The listener is attached before the initial setSelection so the starting category is
       // built and laid out through onItemSelected.
       mCategorySpinner.setOnItemSelectedListener(mTypeListener);
        
        mCategorySpinner.setSelection(inUseOffset);
        
        mRestartNumbering = (CheckBox)findViewById(R.id.format_bullets_restartnumbers_checkbox_id);
        mRestartNumbering.setOnCheckedChangeListener(mCheckboxListener);
        mContinueNumbering = (CheckBox)findViewById(R.id.format_bullets_continuenumbers_checkbox_id);
        mContinueNumbering.setOnCheckedChangeListener(mCheckboxListener);
           
        Button ok = (Button)findViewById(R.id.format_bullets_ok_button_id);
        ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// save runs before finish so the chosen format is applied to the document before
				// the activity closes.
				save();
				setResult(RESULT_OK);
				finish();
			}

		});
        
        Button cancel = (Button)findViewById(R.id.format_bullets_cancel_button_id);
        cancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		// No setResult here, so the caller gets the Activity default result of
        		// RESULT_CANCELED and nothing is applied.
        		finish();
        	}
        });
        
	}

    /**
     * Builds all four category vectors and computes mButtonsPerRow; the vectors built here are
     * replaced again each time the spinner selects a category.
     */
    private int initializeBulletLists() {
        int result;
        
        createBulletViews();
        createNumberViews();
        createOutlineViews();
        boolean inUseExists = createInUseViews();

        // Use the screen width to figure out how many buttons fit on a row.
        DisplayMetrics displayMetrics = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
        mButtonsPerRow = (displayMetrics.widthPixels / WIDTH) ; 
        if(inUseExists){
            result = 3;
        }else {
            result = 0;
        }
        return result;
    }

    /**
     * Each selection recreates the category's vector from the list manager, so buttons are new
     * views and any choice clicked earlier in another category is discarded. Position 1 is
     * numbers, 2 outlines, 3 in use, and anything else bullets.
     */
    private AdapterView.OnItemSelectedListener mTypeListener = new AdapterView.OnItemSelectedListener() {
    	
    	
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			
			
			switch(pos){
			case 1:
				createNumberViews();
		        populateSelections(mNumbers);
				break;
			case 2:

		        createOutlineViews();
		        populateSelections(mOutlines);
		        break;
			case 3:
		        createInUseViews();
		        populateSelections(mInUses);
		        break;
			default: 
		        createBulletViews();
		        populateSelections(mBullets);
			
			}
		}
		
		public void onNothingSelected(AdapterView<?> arg0) {
		}
    	
    };
    
    private CompoundButton.OnCheckedChangeListener mCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
        // Only checking a box clears the other; unchecking leaves both unchecked, which save
        // treats as not continuing.
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // The Restart and Continue Numbering checkboxes are not
            // grouped in the UI, so make them appear mutually exclusive here.
            
            if( (view == mRestartNumbering) && isChecked) {
                mContinueNumbering.setChecked(false);
            }
            else if( (view == mContinueNumbering) && isChecked ) {
                mRestartNumbering.setChecked(false);
            }
        }
    };

    /**
     * Entry 0 is the "none" button with a null format and starts as the current choice; the rest
     * are single-level bullet formats.
     */
    private void createBulletViews() {
    	
    	mBullets = new Vector<AutoNumberChoice>(mListManager.getUniqueListCount(UIListManager.BULLET_LIST_FORMAT));
    	mBullets.addElement(new AutoNumberChoice(null, false, true)); // false multi, true current

    	// Ends only when getUniqueListFormat returns null; the skipped indices are never queried,
    	// so a null at index 3 or 4 would not stop the loop.
    	for(int i = 0; true; ++i) {

    		// Bullet types 3 and 4 are skipped.
    		if (i == 3 || i == 4) {
    			continue;
    		}
    		
            UIListFormat uiListFormat = mListManager.getUniqueListFormat(UIListManager.BULLET_LIST_FORMAT, i);
            if(uiListFormat == null) {
                break;
            }
            mBullets.addElement(new AutoNumberChoice(uiListFormat, false, false)); // false multi, false current
        }
    }
    
    private void createNumberViews() {
    	
    	// The count is only an initial capacity; addElement grows the vector past it.
    	mNumbers = new Vector<AutoNumberChoice>(mListManager.getUniqueListCount(UIListManager.NUMBER_LIST_FORMAT));
    	mNumbers.addElement(new AutoNumberChoice(null, false, true));
    	
    	// Same scan as bullets, but no indices are skipped.
    	for(int i = 0; true; ++i) {
            UIListFormat uiListFormat = mListManager.getUniqueListFormat(UIListManager.NUMBER_LIST_FORMAT, i);
            if(uiListFormat == null) {
                break;
            }
            mNumbers.addElement(new AutoNumberChoice(uiListFormat, false, false)); // false multi,  false current
        }
    }
    
    /**
     * Like the bullet list, but index 3 is skipped and the choices are multilevel, so each preview
     * shows four levels.
     */
    private void createOutlineViews() {

        mOutlines = new Vector<AutoNumberChoice>(mListManager.getUniqueListCount(UIListManager.OUTLINE_LIST_FORMAT));
        mOutlines.addElement(new AutoNumberChoice(null, false, true)); // false multi, true current

        for(int i = 0; true; ++i) {
            
            if (i == 3) {
                continue;
            }
    
            UIListFormat uiListFormat = mListManager.getUniqueListFormat(UIListManager.OUTLINE_LIST_FORMAT, i);
            if(uiListFormat == null) {
                break;
            }
            mOutlines.addElement(new AutoNumberChoice(uiListFormat, true, false)); // true multi,  false current
        }
    }
    
    // creates all the "In Use" buttons and also returns a boolean value indicating if the current list format matches one of them
    private boolean createInUseViews() {

        // Re-reads the current format here rather than reusing onCreate's, because this also runs
        // whenever the spinner selects In Use.
        boolean currentChoiceSet = false;
        UIAutoNumberFormat currentUIAutoNumberFormat = new UIAutoNumberFormat();
        mActionManager.getUIAutoNumberFormat(currentUIAutoNumberFormat);
        WordToGoUIListFormat currentWtgListFormat = (WordToGoUIListFormat)(currentUIAutoNumberFormat.listFormat);
        
    	// first Button is for "none"
        int currentIndex = 0;
        mInUses = new Vector<AutoNumberChoice>(mListManager.getUniqueListCount(UIListManager.CUSTOM_LIST_FORMAT));
        // Unlike the other categories, the "none" entry is not marked current here; the choice is
        // decided after the loop.
        mInUses.addElement(new AutoNumberChoice(null, false, false)); // false multi,  false current

        for(int i = 0; true; ++i) {
            UIListFormat uiListFormat = mListManager.getUniqueListFormat(UIListManager.CUSTOM_LIST_FORMAT, i);
            if(uiListFormat == null) {
                break;
            }
            // Matching compares getBaseListOverrideIndex; with several matches the last wins.
            // Index i maps to element i + 1 because of the "none" entry, e.g. a match at i = 2
            // marks element 3.
            if(currentWtgListFormat != null
                && (currentWtgListFormat.getBaseListOverrideIndex() == ((WordToGoUIListFormat)uiListFormat).getBaseListOverrideIndex())) {
                currentIndex = i + 1;
                currentChoiceSet = true;
            }
            mInUses.addElement(new AutoNumberChoice(uiListFormat, true, false)); // true multi,  false current
        }
        // With no match currentIndex stays 0, so "none" becomes current.
        mInUses.elementAt(currentIndex).setIsCurrentChoice(true);
        
        return currentChoiceSet;
    }
	
    /**
     * Replaces the button area with the given choices in rows of mButtonsPerRow and makes them the
     * vector used by clicks and save.
     */
    private void populateSelections(Vector<AutoNumberChoice> choices) {
        mCurrentChoices = choices;
        int currentChoice = 0;

        int numChoices = choices.size();
        
        LinearLayout verticalLayout = (LinearLayout) findViewById(R.id.format_bullets_button_list_layout_id);
        verticalLayout.removeAllViews();
        int currentSpot;

        choices.elementAt(currentChoice).setId(SPINNER_BUTTON_ID);
        mCategorySpinner.setNextFocusDownId(SPINNER_BUTTON_ID);
      

        // Fills rows until every choice is placed, e.g. 7 choices with 3 per row give rows of 3, 3
        // and 1.
        while( numChoices > 0 ) {
            LinearLayout horizontalLayout = new LinearLayout(this);
       	    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
       	    horizontalLayout.setGravity(Gravity.FILL_HORIZONTAL);
       	    
            for (currentSpot = 0; currentSpot < mButtonsPerRow; currentSpot++) {
            	horizontalLayout.addView(choices.elementAt(currentChoice++));
            	
                numChoices --;
                
            	// Stops a partial last row before elementAt reads past the end of the vector.
            	if (numChoices == 0)
            		break;
            }

            verticalLayout.addView(horizontalLayout);
        }

        // Checkbox visibility must follow the current button of the newly shown category.
        updateContinuationCheckboxes();
    }
    
    /**
     * A fixed-size button that draws a preview of one list format, or "none" when its format is
     * null, and reads the outer mCurrentChoices and mRectF.
     */
    class AutoNumberChoice extends Button {
        
        /**
         * Clears every button in the shown category and then marks the clicked one, so exactly one
         * choice stays current.
         */
        private View.OnClickListener mClickListener = new View.OnClickListener() {
            public void onClick( View view ) {
                for( int i = 0; i < mCurrentChoices.size(); ++i ) {
                    mCurrentChoices.elementAt( i ).setIsCurrentChoice( false );
                }
                ((AutoNumberChoice)view).setIsCurrentChoice( true );
                updateContinuationCheckboxes();
            }
        };
        
        private UIListFormat mListFormat;
        private boolean mMultilevel;
        private boolean mIsCurrentChoice;
        private Paint mPaint;
        
        AutoNumberChoice( UIListFormat format, boolean multilevel, boolean isCurrent ) {
            super(FormatBulletsActivity.this);

            setWidth(WIDTH);
            setHeight(HEIGHT);
            
            mListFormat = format;
            mMultilevel = multilevel;
            mIsCurrentChoice = isCurrent;
            mPaint = new Paint( Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG );
            mPaint.setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.NORMAL ) );
            setOnClickListener( mClickListener );
        }
        
        protected void onDraw( Canvas canvas ) {
            super.onDraw( canvas );
            
            if( mListFormat != null ) {
                // Four 16 px lines starting at baseline 18 end at baseline 66, inside the 80 px
                // height.
                int lineHeight = 16;
            	int y = lineHeight+2;
                
                int leftIndentLevel = 0;
                int oldLeft = 0;
                float oldTextSize = mPaint.getTextSize();
                mPaint.setTextSize( 10.0f );
                StringBuffer prefixString = new StringBuffer();
                UIParaFormat paraFormat = new UIParaFormat();
                for( int i = 0; i < 4; ++i ) {
                    // Multilevel formats preview levels 0 to 3 numbered 1; single-level formats
                    // preview level 0 numbered 1 to 4, e.g. i = 2 gives level 2 value 1 for
                    // outlines but level 0 value 3 for numbers.
                    mListFormat.getPreviewString( (mMultilevel)? i : 0, (mMultilevel)? 1 : i + 1, prefixString );
                    mListFormat.getParaFormat( (mMultilevel)? i : 0, paraFormat );
                    SparseParaFormat sparseFormat = paraFormat.getSparseParaFormat();

                    if (i > 0 ) {
                        // The indent level rises when leftIndent grows by at least 360 over the
                        // previous line and never falls; each level prepends three spaces.
                        if((sparseFormat.leftIndent - oldLeft) >= 360) {
                            leftIndentLevel++;
                        }
                    }
                    for( int j = 0; j < leftIndentLevel; ++j ) {
                        prefixString.insert( 0, ' ' );
                        prefixString.insert( 0, ' ' );
                        prefixString.insert( 0, ' ' );
                    }
                    oldLeft = sparseFormat.leftIndent;

                    // getNumberFormatType is queried with i even for single-level formats; a value
                    // of 0x17 sends the line down the bulleted drawing path.
                    drawListLevel( canvas, prefixString.toString(), (mListFormat.getNumberFormatType(i) == 0x17)? true : false, 8, y );
                    y += lineHeight;
                }
                // Restores the size because mPaint persists across draws and the "none" branch
                // measures with the paint's own size.
                mPaint.setTextSize( oldTextSize );
            }
            
            else {
                String str = FormatBulletsActivity.this.mResources.getString( R.string.STR_NONE_STRING );
                mPaint.setColor( Color.BLACK );
                // Centers the text horizontally, e.g. a 30 px string gives (80 - 30) / 2 = 25.
                int nudge = (WIDTH - (int)mPaint.measureText( str )) / 2;
                int y = ((HEIGHT - (int)mPaint.getTextSize() ) / 2) + 8;
                canvas.drawText( str, nudge, y, mPaint );
            }
            
            // The current choice gets a translucent black rounded rectangle inset by GAP, here
            // from (2,2) to (78,78), only while the button lacks focus.
            if( mIsCurrentChoice && !hasFocus() ) {
                mPaint.setStyle( Paint.Style.FILL );
                mPaint.setColor( Color.BLACK );
                // The alpha stays on mPaint after this; drawListLevel restores opaque black before
                // the next preview.
                mPaint.setAlpha( 32 );
                mRectF.set( GAP, GAP, WIDTH - GAP, HEIGHT - GAP );
                canvas.drawRoundRect( mRectF, 5, 5, mPaint );
            }
        }
        
        /**
         * Draws one preview line at baseline yOffset starting from initialLeftEdge, then a dark
         * gray double rule from the text's end to x = 72.
         */
        private void drawListLevel( Canvas canvas, String listLevel, boolean isBulletedList, int initialLeftEdge, int yOffset ) {
            char[] c = new char[1];
            mPaint.setColor( Color.BLACK );
            mPaint.setAlpha( 0xff );
            Paint.FontMetrics metrics = mPaint.getFontMetrics();
            int leftEdge = initialLeftEdge;

            if( isBulletedList ) {
                for( int i = 0; i < listLevel.length(); ++i ) {
                    // Spaces and characters whose low byte is 0x6f are drawn as text; every other
                    // character becomes a drawn shape.
                    if( (listLevel.charAt( i ) == ' ') || ((listLevel.charAt( i ) & 0xff) == 0x6f) ) {
                        c[0] = listLevel.charAt( i );
                        canvas.drawText( c, 0, 1, leftEdge, yOffset, mPaint );
                        leftEdge += mPaint.measureText( c, 0, 1 );
                    }
                    else {
                        // Draw bullet glyphs as shapes
                        int size = (int)(-((metrics).ascent)) - 2;
                        mRectF.set( leftEdge, yOffset - size, leftEdge + size, yOffset );
                        // Characters having all bits of 0xb7 set draw round, since radii equal to
                        // the side make a circle; others draw a filled square.
                        if( (listLevel.charAt( i ) & 0xb7) == 0xb7 ) {
                            canvas.drawRoundRect( mRectF, size, size, mPaint );
                        }
                        else {
                            canvas.drawRect( mRectF, mPaint );
                        }
                        leftEdge += size;
                    }
                }
            }
            else {
                canvas.drawText( listLevel, leftEdge, yOffset, mPaint );
                leftEdge += mPaint.measureText( listLevel );
            }

            mPaint.setColor( Color.DKGRAY );
            // The rule is skipped when the text already reaches x = 70 or beyond.
            if( (leftEdge + 2) < 72 ) {
                canvas.drawLine( leftEdge + 2, yOffset - 5, 72, yOffset - 5, mPaint );
                canvas.drawLine( leftEdge + 2, yOffset - 4, 72, yOffset - 4, mPaint );
            }
        }

        void setIsCurrentChoice( boolean isCurrent ) {
            mIsCurrentChoice = isCurrent;
            // Invalidates so the highlight appears or disappears on the next draw.
            invalidate();
        }
        
        boolean isCurrentChoice() {
            return mIsCurrentChoice;
        }

        UIListFormat getListFormat() {
            return mListFormat;
        }
    }
    
    /**
     * Uses the first current choice: the checkboxes show only when continuing is allowed and that
     * choice is not entry 0, the "none" button. With no current choice nothing changes.
     */
    private void updateContinuationCheckboxes() {
        for( int i = 0; i < mCurrentChoices.size(); ++i ) {
            AutoNumberChoice currentChoice = mCurrentChoices.elementAt( i );
            if( currentChoice.isCurrentChoice() ) {
                if( mContinueAllowed && (i > 0) ) {
                    showContinuationCheckboxes();
                }
                else {
                    hideContinuationCheckboxes();
                }
                break;
            }
        }
    }
    
    private void showContinuationCheckboxes()
    {
        // The recommended box is pre-checked only on the hidden-to-visible transition; hiding
        // keeps the check states for later.
        if( !mCheckboxesVisible ) {
            mRestartNumbering.setVisibility(View.VISIBLE);
            mContinueNumbering.setVisibility(View.VISIBLE);
            if( mRecommendContinue ) {
                mContinueNumbering.setChecked( true );
            }
            else {
                mRestartNumbering.setChecked( true );
            }
            mCheckboxesVisible = true;
        }
    }
    
    private void hideContinuationCheckboxes() {
        if( mCheckboxesVisible ) {
        	mRestartNumbering.setVisibility(View.GONE);
        	mContinueNumbering.setVisibility(View.GONE);
            mCheckboxesVisible = false;
        }
    }
    

    /**
     * Continues the list only when continuing is allowed, the checkboxes are shown and Continue is
     * checked. The format is null when "none" is current or no choice is current.
     */
    private void save() {

        boolean doContinueList = false;
        
        if( (mContinueAllowed) && mCheckboxesVisible && mContinueNumbering.isChecked() ) {
            doContinueList = true;
        }
        
        UIListFormat currentFormat = null;

        for ( int i = 0; i < mCurrentChoices.size(); ++i ) {
            AutoNumberChoice currentChoice = mCurrentChoices.elementAt(i);
            if( currentChoice.isCurrentChoice() ) {
                currentFormat = currentChoice.getListFormat();
                break;
            }
        }
        
        mActionManager.setAutoNumberFormat( currentFormat, mListManager, doContinueList );
    }

    /**
     * A view that strokes a 2 px horizontal line across its vertical middle; the
     * Context/AttributeSet constructor allows inflating it from XML.
     */
    public static class Spacer extends View {
    	private Paint mPaint;
    	
        public Spacer(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPaint = new Paint();
            mPaint.setColor(-16777216);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
        }
        
        protected void onDraw( Canvas canvas ) {
        	super.onDraw( canvas );
        	canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, mPaint);
        }
    }
	
	
}
