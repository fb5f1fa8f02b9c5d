package com.quanetro.dxtg.wtg.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ColorUtils;
import com.quanetro.dxtg.common.android.ColorPickerDialog;
import com.quanetro.dxtg.common.android.CustomInputDialog;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.WordToGo;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The Format->Font Dialog
 */
class FormatFontDialog extends Dialog {
    
    /** Context */
    private Context    mContext;
    /** ActionManager */
    private ActionManager   mActionManager;
    /** UICharFormat */
    private UICharFormat    mUICharFormat;
    /** Font sizes (as an array of half-point-sizes) */
    private int[]           mFontHPSValues;
    /** Font sizes (as an array of Strings) */
    private String[]        mFontSizeStrings;
    /** Font name (as an array of Strings; sorted, not necessarily the same order as unsorted names) */
    private String[]        mSortedFontNames;
    /** Font name (as an array of Strings; unsorted, not necessarily the same order as sorted names) */
    private String[]        mUnsortedFontNames;
    /** Bold Checkable */
    private Checkable       mBold;
    /** Italic Checkable */
    private Checkable       mItalic;
    /** Superscript Checkable */
    private Checkable       mSuperscript;
    /** Subscript Checkable */
    private Checkable       mSubscript;
    /** Strikethrough Checkable */
    private Checkable       mStrikethrough;
    /** Double-Strikethrough Checkable */
    private Checkable       mDoubleStrike;
    /** Small Caps Checkable */
    private Checkable       mSmallCaps;
    /** All Caps Checkable */
    private Checkable       mAllCaps;
    /** Underline Spinnable */
    private Spinnable       mUnderline;
    /** Font Name Spinnable */
    private Spinnable       mFontName;
    /** Font Size Spinnable */
    private Spinnable       mFontSize;
    /** Text Color Colorable */
    private Colorable       mTextColor;
    /** Highlight Color Colorable */
    private Colorable       mHighlightColor;
    
    private int             CUSTOM_FONT_SIZE_VALUE;
    private int             EMPTY_FONT_SIZE_VALUE;
    
    /**
     * Constructor
     */
    FormatFontDialog (Context context, ActionManager actionManager) {
        
        super(context);
        
        mContext = context;
        mActionManager = actionManager;
        
        // The format is read once, at construction. onCreate builds every control from this
        // snapshot.
        mUICharFormat = new UICharFormat();
        mActionManager.getCharacterFormat(mUICharFormat);

 		// These identifiers are compared against entries of mFontHPSValues to recognise the custom
 		// and blank size entries.
 		CUSTOM_FONT_SIZE_VALUE =  mContext.getResources().getInteger(R.integer.spinner_array_custom_choice_identifier);
 		EMPTY_FONT_SIZE_VALUE = mContext.getResources().getInteger(R.integer.spinner_array_indeterminate_choice_identifier);

    }
    
	/** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, or the window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.wtg_format_font_dialog);

        // Runs after setContentView because it looks up views in that layout.
        matchWidgetTextStyles();
        
        // Built after setContentView because each Checkable finds its view in the layout.
        mBold           = new Checkable(R.id.format_font_bold_checkbox_id,
                                        mUICharFormat.getBold());
        mItalic         = new Checkable(R.id.format_font_italic_checkbox_id,
                                        mUICharFormat.getItalic());
        // A value of 1 means superscript and 2 means subscript, matching what save() writes.
        mSuperscript    = new Checkable(R.id.format_font_superscript_checkbox_id,
                                        mUICharFormat.getSuperSubscript() == 1);
        mSubscript      = new Checkable(R.id.format_font_subscript_checkbox_id,
                                        mUICharFormat.getSuperSubscript() == 2);
        mStrikethrough  = new Checkable(R.id.format_font_strikethrough_checkbox_id,
                                        mUICharFormat.getStrikethrough());
        mDoubleStrike   = new Checkable(R.id.format_font_doublestrike_checkbox_id,
                                        mUICharFormat.getDoubleStrikethrough());
        mSmallCaps      = new Checkable(R.id.format_font_smallcaps_checkbox_id,
                                        mUICharFormat.getSmallCaps());
        mAllCaps        = new Checkable(R.id.format_font_allcaps_checkbox_id,
                                        mUICharFormat.getAllCaps());
        
        createUnderlineSpinner();
        createFontNameSpinner();
        createFontSizeSpinner();
        
        createTextColorable();
        createHighlightColorable();

        Button ok = (Button)findViewById(R.id.format_font_ok_button_id);
        ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   save();
			   dismiss();
			}
        });

        Button cancel = (Button)findViewById(R.id.format_font_cancel_button_id);
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   dismiss();
			}
        });

    }

    /**
     * Checkable contains enough information and provides enough control for a view and its
     * associated information to be treated in a uniform fashion; this opaque class should be usable
     * only within this dialog class so encapsulation is maximally enforced.
     */
    private class Checkable {
        /** Check box */
        private CheckBox view;
        /** true if a user change occured and has not yet been applied */
        private boolean dirty;
        
        /** Constructor */
        Checkable(int resId, boolean checkedToStart) {
            view = (CheckBox)findViewById(resId);
            dirty = false;
            // Listeners switch on getId(), so each view carries its layout id.
            view.setId(resId);
            view.setChecked(checkedToStart);
            view.setOnCheckedChangeListener(mCheckChangeListener);
        }
    }
    
    /**
     * Response to user action; on a change, the dirty flags are updated
     */
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener
                                    = new CompoundButton.OnCheckedChangeListener() {
        
        /** Upon change, mark the box dirty and clear any mutually exclusive box */
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        	int id = view.getId();
            switch (id) {
                case R.id.format_font_bold_checkbox_id:
                    mBold.dirty = true;
                    break;
                case R.id.format_font_italic_checkbox_id:
                    mItalic.dirty = true;
                    break;
                case R.id.format_font_superscript_checkbox_id:
                    // Checking one box of an exclusive pair unchecks its partner. The partner's
                    // own callback then arrives with isChecked false, which only marks it dirty,
                    // so there is no loop.
                    if (isChecked) {
                        mSubscript.view.setChecked(false);
                        mSubscript.dirty = true;
                    }
                    mSuperscript.dirty = true;
                    break;
                case R.id.format_font_subscript_checkbox_id:
                    if (isChecked) {
                        mSuperscript.view.setChecked(false);
                        mSuperscript.dirty = true;
                    }
                    mSubscript.dirty = true;
                    break;
                case R.id.format_font_strikethrough_checkbox_id:
                    if (isChecked) {
                        mDoubleStrike.view.setChecked(false);
                        mDoubleStrike.dirty = true;
                    }
                    mStrikethrough.dirty = true;
                    break;
                case R.id.format_font_doublestrike_checkbox_id:
                    if (isChecked) {
                        mStrikethrough.view.setChecked(false);
                        mStrikethrough.dirty = true;
                    }
                    mDoubleStrike.dirty = true;
                    break;
                case R.id.format_font_smallcaps_checkbox_id:
                    if (isChecked) {
                        mAllCaps.view.setChecked(false);
                        mAllCaps.dirty = true;
                    }
                    mSmallCaps.dirty = true;
                    break;
                case R.id.format_font_allcaps_checkbox_id:
                    if (isChecked) {
                        mSmallCaps.view.setChecked(false);
                        mSmallCaps.dirty = true;
                    }
                    mAllCaps.dirty = true;
                    break;
                default:
                	break;
            }
                
        } 
        
    };
    
    /** Spinnable contains enough information and provides enough control for a view and its
     * associated information to be treated in a uniform fashion; this opaque class should be usable
     * only within this dialog class so encapsulation is maximally enforced. 
     */
    private class Spinnable {

    	/** true if a user change occured and has not yet been applied */
        private boolean dirty;

    	/** Spinner */
    	private Spinner view;
    	
    	/** default choice */
    	private int defaultItem;
    	
        /** 
         * Create an empty adapter, then populate 
         */
        Spinnable(int resId, int defaultChoice, String[] choices) {
            view = (Spinner)findViewById(resId);
            defaultItem = defaultChoice; 
            dirty = false;
            // mSpinnerListener switches on parent.getId().
            view.setId(resId);
            ArrayList<String> choiceList = new ArrayList<String>();
            // The choices are copied into an ArrayList because updateAdapter inserts into the
            // adapter. An ArrayAdapter built over a plain array is fixed-size and rejects insert.
            for(int index = 0; index < choices.length; index++) {
                choiceList.add(choices[index]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, choiceList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            view.setAdapter(adapter);
            view.setSelection(defaultChoice);
            view.setOnItemSelectedListener(mSpinnerListener);
            
        }
    
        /**
         * update adapter with new string at given location
         *  
         * @param string - String to add
         * @param index - int position in adapter
         */
        void updateAdapter (String string, int index){
        
        	@SuppressWarnings("unchecked")
        	ArrayAdapter<String> adapter = (ArrayAdapter<String>) view.getAdapter();
        	// Items at index and after shift up by one.
        	adapter.insert(string, index);
            
        }
    }

    /** OnItemSelectedListener */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener () {
    	
    	private int mCustomFontSizeFallback;
    	
        /** Upon selection change, update the dirty flag or ask for a custom size */
        public void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
        	
        	switch(parent.getId()){
        	
	            case R.id.format_font_underline_spinner_id:
	                // Returning to the original choice clears dirty, so save() leaves that field
	                // as it was read. If the spinner reports its initial selection, position
	                // equals defaultItem and dirty stays false.
	                if (position == mUnderline.defaultItem) {
	                    mUnderline.dirty = false;
	                } else {
	                    mUnderline.dirty = true;
	                }
	                break;
	                
	            case R.id.format_font_names_spinner_id:
	                if (position == mFontName.defaultItem) {
	                    mFontName.dirty = false;
	                } else {
	                    mFontName.dirty = true;
	                }
	                break;
	                
	            case R.id.format_font_sizes_spinner_id:
                    if (position == mFontSize.defaultItem) {
                        mFontSize.dirty = false;
                        // Records the last position that was a real size, which becomes the cancel
                        // fallback for the custom-size dialog.
                        mCustomFontSizeFallback = position;
                    } else {
                        
                    	// Picking the custom entry does not set dirty here. It opens the input
                    	// dialog, and dirty is set or the old selection restored in
                    	// mCustomSizeResultListener.
                    	if(mFontHPSValues[position] == CUSTOM_FONT_SIZE_VALUE){
                    		
                    		int dialogStyle = 5;
                    		String message = WordToGo.mResources.getString(R.string.STR_FONT_SIZE);
                    		
                    		// The fallback is handed over before the dialog opens so that
                    		// cancelling reselects the last real size instead of leaving the
                    		// custom entry selected.
                    		mCustomSizeResultListener.setCancelFallback(mCustomFontSizeFallback);
                    		CustomInputDialog d  = new CustomInputDialog(mContext, message, 
                    				"", 7, 
                    				dialogStyle, mCustomSizeResultListener);
                            d.show();
                            
                    		
                    	} else {
                    		mFontSize.dirty = true;
                            mCustomFontSizeFallback = position;
                    	}

                    }
	                break;
	            default:
	            	break;
        	}
        }
        
        /** No action on non-select */
        public void onNothingSelected(AdapterView <?> parent) {
        }
        
    };
    
    /**
     * Pairs the custom-size result handler with the selection to restore on cancel.
     */
    private abstract class CustomFontSizeResultListener implements CustomInputDialog.OnButtonClickListener{
    	
    	public abstract void onButtonClick(int button, String entry);
    	
    	public abstract void setCancelFallback(int item);
    	
    }
    
    private CustomFontSizeResultListener mCustomSizeResultListener = new CustomFontSizeResultListener(){
    	
    	// Set by setCancelFallback before each custom-size dialog is shown.
    	private int mCancelFallbackSelection;
    	
    	public void setCancelFallback(int item){
    		mCancelFallbackSelection = item;
    		
    	}
    	
		public void onButtonClick(int button, String entry) {
			
			// Button 1 is taken as accept. Any other button restores the fallback selection.
			if(button == 1){
				
				double size = Double.valueOf(entry);
				
				// The cast truncates toward zero, so 10.75 pt becomes 21.5 and then 21 half-points
				// (10.5 pt).
				int hpsSize =  (int) (size * 2); //pts to hps
				
				int newIndex = getHpsIndex(hpsSize);
				
				if(newIndex < 0) {
					newIndex = addHpsIndex(hpsSize);
					// addHpsIndex has already inserted into mFontHPSValues and mFontSizeStrings.
					// The adapter gets the same string at the same index so spinner positions keep
					// indexing mFontHPSValues.
					mFontSize.updateAdapter(mFontSizeStrings[newIndex], newIndex);
					// Inserting at or before the default position pushes the default entry down
					// one slot, so defaultItem moves with it. For example, with the default at 5
					// and a new size inserted at 3, the default becomes 6.
					if(newIndex <= mFontSize.defaultItem){
						mFontSize.defaultItem +=1;
					}
				}
				
				mFontSize.view.setSelection(newIndex);
				
				// Choosing a size equal to the original leaves dirty unchanged here.
				if (newIndex != mFontSize.defaultItem){
					mFontSize.dirty = true;
				}
			} else {
				//canceled, go back to previous value
				mFontSize.view.setSelection(mCancelFallbackSelection);
				
			}
		}
    	
    } ;
    
    /** Colorable contains enough information and provides enough control for a view and its
     * associated information to be treated in a uniform fashion; this opaque class should be usable
     * only within this dialog class so encapsulation is maximally enforced.
     */
    private class Colorable {
        /** Color picker button */
        private ColorPickerButton view;
        /** true if a user change occured and has not yet been applied */
        private boolean dirty;
        /** Default color */
        private int defaultColor;
        /** Chosen color */
        private int chosenColor;
        /** Various colors */
        private int[] colors;
        
        /** Constructor */
        Colorable(int resId, int defaultColor, int[] colors) {
            view = (ColorPickerButton)findViewById(resId);
            dirty = false;
            this.colors = colors;
            this.defaultColor = defaultColor;
            this.chosenColor = defaultColor;
            view.setOnClickListener(mColorButtonListener);
            // defaultColor is an index into colors. The fill is forced opaque.
            view.setFillColor(colors[defaultColor] | 0xff000000);
        }
    }
    
    /**
     * Event handler for the button
     */
    private View.OnClickListener mColorButtonListener = new View.OnClickListener() {
        
        /** Open a color picker for the clicked button */
        public void onClick(View view) {
         	ColorPickerDialog d;
          	if(view.getId() == R.id.format_font_textcolor_button_id){
          		// The picker opens on the original color, not on the last one chosen.
          		d = new ColorPickerDialog(mContext, mTextColor.colors, mTextColor.defaultColor, new ColorPickerDialog.OnColorPickedListener(){
		                	public void onColorPicked(int color) {
		                		mTextColor.chosenColor = color;
		                		mTextColor.view.setFillColor(mTextColor.colors[color]);
	                			mTextColor.dirty = true;
		                	} 
          		});
          	} else {
          		d = new ColorPickerDialog(mContext, mHighlightColor.colors, mHighlightColor.defaultColor, new ColorPickerDialog.OnColorPickedListener(){
		                	public void onColorPicked(int color) {
		                		mHighlightColor.chosenColor = color;
		                		mHighlightColor.view.setFillColor(mHighlightColor.colors[color]);
	                			mHighlightColor.dirty = true;
		                	} 
          		});
          	}
         	d.show();
        } 
    };

    
    
    /**
     * Save choices
     */
    private void save() {
        // Only dirty fields are written. Every other field is sent back with the value read in the
        // constructor, including -1.
        if (mBold.dirty) { mUICharFormat.setBold(mBold.view.isChecked()); }
        if (mItalic.dirty) { mUICharFormat.setItalic(mItalic.view.isChecked()); }
        if (mUnderline.dirty) {
            mUICharFormat.setUnderline(mUnderline.view.getSelectedItemPosition());
        }
        if (mFontName.dirty) {
            // The spinner position is in sorted order and is converted back to the unsorted index
            // that setFontIndex expects.
            mUICharFormat.setFontIndex(sortedFontNameToUnsortedFontName
                                               (mFontName.view.getSelectedItemPosition()));
        }
        if (mFontSize.dirty) {
            mUICharFormat.setFontSize(mFontHPSValues[mFontSize.view.getSelectedItemPosition()]);
        }
        // Superscript and subscript share one value: 0 for neither, 1 for superscript, 2 for
        // subscript. A change to either box rewrites it.
        if (mSuperscript.dirty || mSubscript.dirty) {
            if (mSuperscript.view.isChecked()) {
                mUICharFormat.setSuperSubscript(1);
            } else if (mSubscript.view.isChecked()) {
                mUICharFormat.setSuperSubscript(2);
            } else {
                mUICharFormat.setSuperSubscript(0);
            }
        }
        if (mStrikethrough.dirty) {
            mUICharFormat.setStrikethrough(mStrikethrough.view.isChecked());
        }
        if (mDoubleStrike.dirty) {
            mUICharFormat.setDoubleStrikethrough(mDoubleStrike.view.isChecked());
        }
        if (mSmallCaps.dirty) {
            mUICharFormat.setSmallCaps(mSmallCaps.view.isChecked());
        }
        if (mAllCaps.dirty) {
            mUICharFormat.setAllCaps(mAllCaps.view.isChecked());
        }
        
        if (mTextColor.dirty){
        	// The chosen palette index is converted back to an RGB value.
        	mUICharFormat.setTextColor(mTextColor.colors[mTextColor.chosenColor]);
        }
        	
        if (mHighlightColor.dirty){
        	mUICharFormat.setShadeColor(mHighlightColor.colors[mHighlightColor.chosenColor]);
        }
     
        // Sends the whole format back, changed and unchanged fields alike.
        mActionManager.setCharacterFormat(mUICharFormat);
    }
    
    /**
     * Set up the underline value Spinnable
     */
    private void createUnderlineSpinner() {
        String[] underlineArray = mContext.getResources().getStringArray(R.array.underlines);
        int underlineIndex;
        // When getUnderline returns -1, a blank entry is appended at the end and selected.
        // Otherwise the underline value is used directly as the spinner position.
        if (mUICharFormat.getUnderline() == -1) {
            underlineArray = (String[]) Arrays.add(underlineArray, "", true);
            underlineIndex = underlineArray.length - 1;
        } else {
            underlineIndex = mUICharFormat.getUnderline();
        }
        mUnderline = new Spinnable(R.id.format_font_underline_spinner_id,
                                   underlineIndex, underlineArray);
    }
    
    /**
     * Set up the font name Spinnable
     */
    private void createFontNameSpinner() {
        mUnsortedFontNames = new String[mActionManager.getNumFonts()];
        for (int index = 0; index < mUnsortedFontNames.length; ++index) {
            mUnsortedFontNames[index] = mActionManager.getFontName(index);
        }
        mSortedFontNames = new String[mUnsortedFontNames.length];
        System.arraycopy(mUnsortedFontNames, 0, mSortedFontNames, 0,
                         mUnsortedFontNames.length);
        Arrays.sort(mSortedFontNames, new StringComparator());
        int fontNameIndex;
        if (mUICharFormat.getFontIndex() == -1) {
            // The blank entry is appended after sorting so it stays last. It has no counterpart in
            // mUnsortedFontNames.
            mSortedFontNames = (String[]) Arrays.add(mSortedFontNames, "", true);
            fontNameIndex = mSortedFontNames.length - 1;
        } else {
            fontNameIndex = mUICharFormat.getFontIndex();
            // getFontIndex indexes the unsorted list, but the spinner shows sorted names.
            fontNameIndex = unsortedFontNameToSortedFontName(fontNameIndex);
        }
        mFontName = new Spinnable(R.id.format_font_names_spinner_id,
                                  fontNameIndex, mSortedFontNames);
    }

    /**
     * Set up the font size Spinnable
     */
    private void createFontSizeSpinner() {
        
        mFontHPSValues = mContext.getResources().getIntArray(R.array.font_size_hpsvalues);
        mFontSizeStrings = mContext.getResources().getStringArray(R.array.font_sizes);

        int fontSizeIndex;
        // When getFontSize returns -1, a blank label is appended at the end. EMPTY_FONT_SIZE_VALUE
        // is appended to the values at the same time so both arrays keep the same indices.
        if (mUICharFormat.getFontSize() == -1) {
            mFontHPSValues = Arrays.add(mFontHPSValues, EMPTY_FONT_SIZE_VALUE, true);
            mFontSizeStrings = (String[]) Arrays.add(mFontSizeStrings, "", true);
            fontSizeIndex = mFontHPSValues.length - 1;
        } else {
            int hps = mUICharFormat.getFontSize();
            // Caps the size at Short.MAX_VALUE / 20 * 2 = 1638 * 2 = 3276 half-points (1638 pt),
            // using integer division. The next line sets the floor at 2 half-points (1 pt).
            hps = Math.min(hps, Short.MAX_VALUE / (10 * 2) * 2);
            hps = Math.max(hps, 1 * 2);
            fontSizeIndex = getHpsIndex(hps);
            if (fontSizeIndex < 0) {
            	// A current size that is not in the list is inserted in order, so the spinner can
            	// open on it as its default.
            	fontSizeIndex = addHpsIndex(hps);
            }
        }
        mFontSize = new Spinnable(R.id.format_font_sizes_spinner_id,
                                  fontSizeIndex, mFontSizeStrings);
    }
    
    /** Set up the text color Colorable */
    private void createTextColorable() {
        
    	int[] colors = ColorUtils.getColorArray();
        // A text color of -1 is shown as black. The RGB value is then mapped to a palette index.
        int currentTextColor = mUICharFormat.getTextColor() == -1? 0x000000: 
        	mUICharFormat.getTextColor();
        // From here on, defaultColor and chosenColor are palette indices, not RGB values.
        currentTextColor = ColorUtils.mapRGBToColorIndex(currentTextColor, colors);
        mTextColor = new Colorable(R.id.format_font_textcolor_button_id,
                                     currentTextColor, colors);
    }
    
    /** Set up the highlight color Colorable */
    private void createHighlightColorable() {
        
    	
        int[] colors = ColorUtils.getColorArray();
        // A highlight color of -1 is shown as white.
        int currentHighlightColor = mUICharFormat.getHighlightColor() == -1? 0xFFFFFF: 
        	mUICharFormat.getHighlightColor();
        currentHighlightColor = ColorUtils.mapRGBToColorIndex(currentHighlightColor, colors);
        mHighlightColor = new Colorable(R.id.format_font_highlightcolor_button_id,
                                     currentHighlightColor, colors);
  
    }
    
    /**
     * Add text style from source TextView to destination TextView
     */
    private void matchWidgetTextStyles() {
        CheckBox source = (CheckBox)findViewById(R.id.format_font_bold_checkbox_id);

        matchWidgetTextStyle(source, (TextView) findViewById(R.id.format_font_textcolor_textview_id));
        matchWidgetTextStyle(source, (TextView) findViewById(R.id.format_font_highlightcolor_textview_id));
        matchWidgetTextStyle(source, (TextView) findViewById(R.id.format_font_fontname_textview_id));
        matchWidgetTextStyle(source, (TextView) findViewById(R.id.format_font_fontsize_textview_id));
        matchWidgetTextStyle(source, (TextView) findViewById(R.id.format_font_underline_textview_id));
    }
    
    /**
     * Add text style from source TextView to destination TextView
     * @param source - TextView to copy style info from
     * @param destination - TextView to set style info on
     */
    private void matchWidgetTextStyle(TextView source, TextView destination) {
        destination.setTextColor(source.getTextColors());
        destination.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
    }
    
    /**
     * get sorted font name index from unsorted font index
     * @param unsortedIndex - int unsorted font index
     * @return int sorted font name index
     */
    private int unsortedFontNameToSortedFontName(int unsortedIndex) {
        // Matching is by name, so duplicate names map to the first match. When nothing matches, 0
        // is returned.
        String target = mUnsortedFontNames[unsortedIndex];
        for (int index = 0; index < mSortedFontNames.length; ++index) {
            if (target.equals(mSortedFontNames[index])) {
                return index;
            }
        }
        return 0;
    }
    
    /**
     * get unsorted font index from sorted font name index
     * @param sortedIndex - int sorted font name index
     * @return int unsorted font index
     */
    private int sortedFontNameToUnsortedFontName(int sortedIndex) {
        String target = mSortedFontNames[sortedIndex];
        for (int index = 0; index < mUnsortedFontNames.length; ++index) {
            if (target.equals(mUnsortedFontNames[index])) {
                return index;
            }
        }
        return 0;
    }
    
    /**
     * get index in half-point-size values and strings for hps
     * @param hps - int font size in half points
     * @return int index
     */
    private int getHpsIndex(int hps) {
    
    	// A binary search, so mFontHPSValues must be in ascending order. It returns a negative
    	// value when hps is absent.
    	return Arrays.binarySearch(mFontHPSValues, hps, 0, mFontHPSValues.length);
    }
    
    /**
     * add hps font size to list of half-point-size values and strings in index order
     * @param hps int font size in half-points
     * @return int index in array
     */
    private int addHpsIndex(int hps) {
    	
    	int hpsIndex;		
		int desiredIndex = Arrays.binarySearch(mFontHPSValues, hps, 0, mFontHPSValues.length);
		
		/** 
		 * a negative result encodes the insertion point as -(insertion point) - 1;
		 * insertAt expects the plain index
		 */
		if (desiredIndex < 0){
			// For example, -4 gives insertion index 3.
			hpsIndex = (desiredIndex+1) * -1;
			mFontHPSValues = Arrays.insertAt(mFontHPSValues, hps, hpsIndex, true);
			
			// Builds the label from the half-point value: 21 gives "10.5 pt" and 24 gives "12.0
			// pt".
			String pointString = (Double.toString((hps/2.0)) + " pt");
			
			mFontSizeStrings = (String[]) Arrays.insertAt(mFontSizeStrings, pointString, hpsIndex, true);
			
		} else {
			hpsIndex = desiredIndex;
		}
		
		return hpsIndex;
    }
    
    /**
     * Comparator class for strings
     */
    private static class StringComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
            // Case-insensitive order, so "arial" and "Arial" sort together.
            return ((String)object1).compareToIgnoreCase((String)object2);
        }
    }
    
    /**
     * ColorPickerButton implements a basic view directly
     */
    public static class ColorPickerButton extends ImageView {
    	
       private Rect mFillRect;
       private Paint mFillPaint;
       private int mFillColor;
    	
    	public ColorPickerButton(Context context, AttributeSet set) {
    		super(context, set);
    		
    		mFillPaint = new Paint();
    		mFillPaint.setStyle(Paint.Style.FILL);
    	}

    	public void setFillColor(int color) {
    		mFillColor = color;
    		// The fill is always drawn fully opaque, whatever alpha the color carries.
    		mFillPaint.setColor(mFillColor | 0xFF000000);
    		invalidate();
    	}
    	
    	protected void onDraw(Canvas canvas) {
    		if(mFillRect == null) {
    			// Computed on the first draw only, with insets of 2 on the left, top and bottom
    			// and 8 on the right. Later size changes do not update it.
    			mFillRect = new Rect(2, 2, this.getWidth() - 8, this.getHeight() - 2);
    		}
    		canvas.drawRect(mFillRect, mFillPaint);
    		
    	}
    	
    }

}
