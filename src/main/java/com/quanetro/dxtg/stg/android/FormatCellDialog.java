package com.quanetro.dxtg.stg.android;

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
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.UICellFormat;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Edits the format of the current cell selection through ActionManager. On OK, only controls
 * marked dirty are written back, so properties the user did not touch keep their values. Underline
 * follows the same rule.
 */
class FormatCellDialog extends Dialog {

    // private member data
    private Context mContext;
    private ActionManager mActionManager;
    private UICellFormat mUICellFormat;
    /**
     * Marker values from integer resources that stand in mFontFullPtValues for the custom-size
     * entry and the blank indeterminate entry.
     */
    private int CUSTOM_FONT_SIZE_VALUE;
    private int EMPTY_FONT_SIZE_VALUE;
 
    private String[] mUnsortedFontNames;
    private String[] mSortedFontNames;
    /**
     * Font sizes in twentieths of a point, index-parallel with mFontSizeStrings and the size
     * spinner adapter. The lookups below use binary search, so real sizes must stay in ascending
     * order.
     */
    private int[] mFontFullPtValues;
    private String[] mFontSizeStrings;
    
    // UI-associated member data
    private Checkable mBold;
    private Checkable mItalic;
    private Spinnable mUnderline;
    private Spinnable mFontName;
    private Spinnable mFontSize;
    private Checkable mStrikethrough;
    private Colorable mTextColor;
    private Colorable mHighlightColor;
    
    //private helpers
    private abstract class CustomFontSizeResultListener implements 
        CustomInputDialog.OnButtonClickListener {
        
        public abstract void setCancelFallback(int fallback);
    }
    
    private CustomFontSizeResultListener mCustomSizeResultListener = 
            new CustomFontSizeResultListener() {
                
        private int mCancelFallbackSelection;
        
        public void onButtonClick(int buttonId, String entryString) {
            // Only buttonId 1 applies the entry. Any other id restores the selection that was
            // active before the custom entry was picked.
            if (buttonId == 1) {
                double points = Double.valueOf(entryString);     
                int hpsIndex = getHpsIndex(points);
                // A negative index means the size is not in the list yet.
                if (hpsIndex < 0) {
                    // Add the value to the mFontFullPtValues array and the mFontSizeStrings array
                    // if it is not already one of the choices.
                    hpsIndex = addHpsIndex(points);
                    // Add the value to the array adapter if it is not already one of the choices.
                    mFontSize.updateAdapter(mFontSizeStrings[hpsIndex], hpsIndex);
                    //alter default size
                    if(hpsIndex <= mFontSize.defaultItem){
                        ++mFontSize.defaultItem;
                    }                    
                }
                mFontSize.view.setSelection(hpsIndex);
                if (hpsIndex != mFontSize.defaultItem) {
                    mFontSize.dirty = true;
                } 
            } else {
                // Without this the spinner would stay on the custom-size entry, which has no real
                // size behind it.
                mFontSize.view.setSelection(mCancelFallbackSelection);
            }
        }
            
        public void setCancelFallback(int fallback) {
            mCancelFallbackSelection = fallback;
        }

    };
    
    private AdapterView.OnItemSelectedListener mSpinnerListener = 
            new AdapterView.OnItemSelectedListener() {
        
        // Last position that held a real size. This is where a cancelled custom entry goes back
        // to.
        private int mCustomFontSizeFallback;
                      
        public void onItemSelected(AdapterView<?> adapterView, 
                View view, int position, long id) {
            
            // These ids match because Spinnable sets each spinner's id to its layout resource id.
            switch (adapterView.getId()) {
                case(R.id.format_cell_underline_spinner_id): {
                    if(position == mUnderline.defaultItem){
                        mUnderline.dirty = false;
                    } else{
                        mUnderline.dirty = true;
                    }
                }
                break;
                
                case(R.id.format_cell_names_spinner_id): {
                    if(position == mFontName.defaultItem){
                        mFontName.dirty = false;
                    } else{
                        mFontName.dirty = true;
                    }
                }
                break;
                
                case(R.id.format_cell_sizes_spinner_id): {
                    if(position == mFontSize.defaultItem){
                        mFontSize.dirty = false;
                        mCustomFontSizeFallback = position;
                    } else if (mFontFullPtValues[position] == CUSTOM_FONT_SIZE_VALUE) {
                        int dialogStyle = 5;

                        String message = mContext.getResources().getString(
                                R.string.STR_FONT_SIZE);

                        mCustomSizeResultListener.setCancelFallback(mCustomFontSizeFallback);
                        CustomInputDialog d = new CustomInputDialog(mContext,
                                message, 
                                "", 
                                7, 
                                dialogStyle, 
                                mCustomSizeResultListener);
                        d.show();
                    } else {
                        mFontSize.dirty = true;
                        mCustomFontSizeFallback = position;
                    }
                }
                break;
            }
        }
    
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
  
    /**
     * Case-insensitive order for the font name list. Elements must be Strings or the cast throws.
     */
    private static class StringComparator implements Comparator<Object> {
        public int compare(Object obj1, Object obj2) {
            return ((String) obj1).compareToIgnoreCase((String) obj2);
        }
    }
    
    //listeners
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = 
            new CompoundButton.OnCheckedChangeListener() {
        
        // Any toggle marks the property dirty, even toggling back to the start state, so save()
        // may write back an unchanged value.
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            switch(view.getId()){
                case(R.id.format_cell_bold_checkbox_id):{
                    mBold.dirty = true;
                    break;
                }
                case(R.id.format_cell_italic_checkbox_id):{
                    mItalic.dirty = true;
                    break;
                }
                case(R.id.format_cell_strikethrough_checkbox_id):{
                    mStrikethrough.dirty = true;
                    break;
                }
            }
        }
        
    };
    
    private View.OnClickListener mColorButtonListener = new View.OnClickListener() {
        public void onClick(View v){
            ColorPickerDialog d;
            // Any view other than the text color button is treated as the highlight button.
            if(v.getId() == R.id.format_cell_textcolor_button_id){
                d = new ColorPickerDialog(mContext,
                        mTextColor.colors,
                        mTextColor.defaultColor, 
                        new ColorPickerDialog.OnColorPickedListener() {
                                public void onColorPicked(int colorIndex) {
                                    // chosenColor is an index into colors, not an RGB value.
                                    mTextColor.chosenColor = colorIndex;
                                    mTextColor.view.setFillColor(mTextColor.colors[colorIndex]);
                                    mTextColor.dirty = true;
                                }
                        } );
            } else{                
                d = new ColorPickerDialog(mContext,
                        mHighlightColor.colors,
                        mHighlightColor.defaultColor, 
                        new ColorPickerDialog.OnColorPickedListener() {
                                public void onColorPicked(int colorIndex) {
                                    mHighlightColor.chosenColor = colorIndex;
                                    mHighlightColor.view.setFillColor
                                        (mHighlightColor.colors[colorIndex]);
                                    mHighlightColor.dirty = true;
                                }
                        } );
            }
            
            d.show();
        }
    };

    /**
     * Must be built after setContentView, since the CheckBox is found by id.
     */
    private class Checkable {
        private boolean dirty;
        private CheckBox view;
        
        Checkable(int resId, boolean checkedToStart){
            view = (CheckBox)findViewById(resId);
            dirty = false;
            view.setId(resId);
            // The start state is set before the change listener is attached, so initialising does
            // not mark the box dirty.
            view.setChecked(checkedToStart);
            view.setOnCheckedChangeListener(mCheckChangeListener);
        }
    }
    
    /**
     * Spinnable populates a spinner and keeps track of the selection that first was 
     * selected.
     * If the user chooses a new selection, dirty == true, otherwise, dirty == false
     *
     */
    private class Spinnable{
        private boolean dirty;
        private int defaultItem;
        private Spinner view;

        Spinnable(int resId, int defaultChoice, String[] choices){
            view = (Spinner)findViewById(resId);
            defaultItem = defaultChoice;
            dirty = false;
            
            view.setId(resId);
            ArrayList<String> choiceList = new ArrayList<String>();
            for(int i = 0 ; i < choices.length ; i++){
                choiceList.add(choices[i]);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, 
                    android.R.layout.simple_spinner_item, choiceList);
            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            view.setAdapter(adapter);
            // The selection is set before the listener is attached. If the spinner later reports
            // this first selection, it is the default position, so dirty stays false.
            view.setSelection(defaultChoice);
            view.setOnItemSelectedListener(mSpinnerListener);
        }
        
        /**
         * Adds a string/display value for a string not included when Font Size spinner is 
         * initially set up.
         * @param string String to add to the available choices in the spinner 
         * @param index Index position to insert the new list choice to keep the strings and 
         *              mFontFullPtValues in the same index order.
         */
        void updateAdapter(String string, int index) {
            // This function is called to add a new font size value to the mFontSizeStrings 
            // array. Therefore, the mFontSize.view adapter must also be updated.
            // There is no need to call Spinnable.setAdapter() because the adapter
            // base class is notified through the call to insert.
            ((ArrayAdapter<String>)view.getAdapter()).insert(string, index);
        }
    }
    
    public static class ColorPickerButton extends ImageView {
        private Paint mFillPaint;
        private Rect mFillRect;
        private int mFillColor;        
       
        public ColorPickerButton(Context context, AttributeSet attrs) {
            super(context, attrs);
       
            mFillPaint = new Paint();
            mFillPaint.setStyle(Paint.Style.FILL);
        }
        
        /**
         * Sets the fill color for this button.
         * 
         * @param fillColor the RGB color to fill this button with.
         */
        public void setFillColor(int fillColor) {
            mFillColor = fillColor;
            // Forces the alpha byte to fully opaque, e.g. 0x00FF00 becomes 0xFF00FF00.
            mFillPaint.setColor(mFillColor | 0xff000000); // Fill with 100% opaque.
            invalidate();
        }
        
        /**
         * Draws a rectangle of the fill color inside this view.
         * 
         * @param canvas a Canvas to draw this view with.
         */
        protected void onDraw(Canvas canvas) {
            // The fill rectangle is computed once, from the size at first draw, inset 2 px on the
            // left, top and bottom and 8 px on the right. Later size changes do not resize it.
            if (mFillRect == null) {
                mFillRect = new Rect(2, 2, getWidth() - 8, getHeight() - 2);
            }
            canvas.drawRect(mFillRect, mFillPaint);
        }
    }
    
    /**
     * Colorable keeps track of a color set.
     *
     */
    private class Colorable{
        private boolean dirty;
        private int defaultColor;
        private int chosenColor;
        private int[] colors;
        private ColorPickerButton view;
        
        Colorable(int resId, int defaultColor, int[] colors){
            view = (ColorPickerButton)findViewById(resId);
            dirty = false;
            this.colors = colors;
            this.defaultColor = defaultColor;
            chosenColor = defaultColor;
            
            view.setOnClickListener(mColorButtonListener);
            view.setFillColor(colors[defaultColor] | 0xff000000 /* Fill with 100% opaque. */);
        }
    }
    
    //*********************************************************************
    
    FormatCellDialog(Context context, ActionManager actionManager){
        super(context);
        mContext = context;
        mActionManager = actionManager;
        mUICellFormat = new UICellFormat();
        // Fills mUICellFormat with the current selection's format. Everything in onCreate starts
        // from this snapshot.
        mActionManager.getUICellFormat(mUICellFormat);
        
        CUSTOM_FONT_SIZE_VALUE = mContext.getResources().getInteger(
                R.integer.spinner_array_custom_choice_identifier);
        
        EMPTY_FONT_SIZE_VALUE = mContext.getResources().getInteger(
                R.integer.spinner_array_indeterminate_choice_identifier);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.stg_format_cell_dialog);
        
        // This must follow setContentView, since it looks up views by id.
        matchWidgetTextStyles();
        
        mBold = new Checkable(R.id.format_cell_bold_checkbox_id, 
                mUICellFormat.getIsBold());
        mItalic = new Checkable(R.id.format_cell_italic_checkbox_id, 
                mUICellFormat.getIsItalic());
        mStrikethrough = new Checkable(R.id.format_cell_strikethrough_checkbox_id,
                mUICellFormat.getIsStrikethrough());
        
        createUnderlineSpinner();
        createFontNameSpinner();
        // This fills mFontFullPtValues and mFontSizeStrings, which the size listeners and save()
        // index into.
        createFontSizeSpinner();
        createTextColorable();
        createHighlightColorable();
        
        //establish button listeners
        Button okButton = (Button) findViewById(R.id.format_cell_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
                FormatCellDialog.this.dismiss();
            }
        });
        
        Button cancelButton = (Button) findViewById(R.id.format_cell_cancel_button_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FormatCellDialog.this.dismiss();
            }
        });
        
    }
    
    private void save(){
        if(mBold.dirty){
            mUICellFormat.setIsBold(mBold.view.isChecked());
        }
        if(mItalic.dirty){
            mUICellFormat.setIsItalic(mItalic.view.isChecked());
        }
        
        // Spinner position maps to an underline value: 1→128, 2→256, 3→512, 4→1024. Anything else,
        // including the blank indeterminate entry, maps to 0.
        int underline = 0;
        switch (mUnderline.view.getSelectedItemPosition()) {
            case 1:
                underline = 128;
                break;
            case 2:
                underline = 256;
                break;
            case 3:
                underline = 512;
                break;
            case 4:
                underline = 1024;
                break;
            default:
                break;
        }

        if(mUnderline.dirty){
            mUICellFormat.setUnderline(underline);
        }
        
        if(mFontName.dirty){
            mUICellFormat.setFontFamilyIndex(sortedFontNameToUnsortedFontName(
                    mFontName.view.getSelectedItemPosition()));
        }
        
        if(mFontSize.dirty){
            // Converts twentieths back to points, e.g. 210 / 20.0 = 10.5.
            mUICellFormat.setFontHeight((double)
                    mFontFullPtValues[mFontSize.view.getSelectedItemPosition()] / 20.0);
        }
        
        if(mStrikethrough.dirty){
            mUICellFormat.setIsStrikethrough(mStrikethrough.view.isChecked());
        }
        
        if(mTextColor.dirty){
            mUICellFormat.setFontColor(mTextColor.colors[mTextColor.chosenColor]);
        }
        
        if(mHighlightColor.dirty){
            mUICellFormat.setShadeColor(mHighlightColor.colors[mHighlightColor.chosenColor]);
        }
      
        // This is called even when nothing is dirty.
        mActionManager.setUICellFormat(mUICellFormat);
    }

    private void createUnderlineSpinner() {
        String[] underlineArray = mContext.getResources().getStringArray(
                R.array.stg_underlines);
        int underlineIndex;
        
        // For an indeterminate selection, a blank entry is appended last and selected, so no real
        // choice is shown as current.
        if (mUICellFormat.isIndeterminate(64)) {
            underlineArray = (String[]) Arrays.add(underlineArray, "", true);
            underlineIndex = underlineArray.length - 1;
        } else {
            switch (mUICellFormat.getUnderline()) {
                case 128:
                    underlineIndex = 1;
                    break;
                case 256:
                    underlineIndex = 2;
                    break;
                case 512:
                    underlineIndex = 3;
                    break;
                case 1024:
                    underlineIndex = 4;
                    break;
                default:
                    underlineIndex = 0;
                    break;
            }
        }
        
        mUnderline = new Spinnable(R.id.format_cell_underline_spinner_id, underlineIndex, 
                underlineArray);
    }

    private void createFontNameSpinner() {
        mUnsortedFontNames = mUICellFormat.getFontNames();
        mSortedFontNames = new String[mUnsortedFontNames.length];
        // The unsorted copy is kept because UICellFormat font indices refer to the unsorted order.
        System.arraycopy(mUnsortedFontNames, 0, mSortedFontNames, 0, mUnsortedFontNames.length);
        Arrays.sort(mSortedFontNames, new StringComparator());
        
        int fontNameIndex;
        if (mUICellFormat.isIndeterminate(256)) {
            // The blank entry goes in after sorting, so it stays last. Mapping it back finds no
            // name and gives 0.
            mSortedFontNames = (String[]) Arrays.add(mSortedFontNames, "", true);
            fontNameIndex = mSortedFontNames.length - 1;
        } else {
            fontNameIndex = mUICellFormat.getFontFamilyIndex();
            fontNameIndex = unsortedFontNameToSortedFontName(fontNameIndex);
        }
        
        mFontName = new Spinnable(R.id.format_cell_names_spinner_id, fontNameIndex, 
                mSortedFontNames);
    }

    private void createFontSizeSpinner() {
        mFontFullPtValues = mContext.getResources()
                .getIntArray(R.array.stg_font_size_full_pt_values);
        mFontSizeStrings = mContext.getResources()
                .getStringArray(R.array.font_sizes);
        
        int fontSizeIndex;
        if(mUICellFormat.isIndeterminate(512)){
            mFontFullPtValues = Arrays.add(mFontFullPtValues, EMPTY_FONT_SIZE_VALUE, true);
            mFontSizeStrings = (String[]) Arrays.add(mFontSizeStrings, "", true);
            fontSizeIndex = mFontFullPtValues.length - 1;
        } else {
            // Clamps the height to 1–409 points before the lookup, e.g. 500 becomes 409, or 8180
            // twentieths.
            double hps = Math.max(Math.min(mUICellFormat.getFontHeight(), 409.0), 1.0);
            fontSizeIndex = getHpsIndex(hps);
            
            if(fontSizeIndex < 0){
                // A size not in the list is inserted at its sorted position with its own label.
                fontSizeIndex = addHpsIndex(hps);
            }
        }
        
        mFontSize = new Spinnable(R.id.format_cell_sizes_spinner_id, 
                fontSizeIndex, 
                mFontSizeStrings);
    }

    private void createTextColorable() {
        int[] colors = ColorUtils.getColorArray(); 
        
        int indicatedTextColor = (mUICellFormat.isIndeterminate(1024)) 
            ? 0 // Black.
            : mUICellFormat.getFontColor();
        
        int currentTextColor = ColorUtils.mapRGBToColorIndex(indicatedTextColor, colors);

        mTextColor = new Colorable(R.id.format_cell_textcolor_button_id, currentTextColor, colors);
    }

    private void createHighlightColorable() {
        int[] colors = ColorUtils.getColorArray();
        
        int indicatedShadeColor = (mUICellFormat.isIndeterminate(8)) 
            ? 16777215 // White.
            : mUICellFormat.getShadeColor();
        
        int currentHighlightColor = ColorUtils.mapRGBToColorIndex(indicatedShadeColor, colors);
        
        mHighlightColor = new Colorable(R.id.format_cell_fillcolor_button_id, 
                currentHighlightColor, colors);
    }

    /**
     * Changes the text color and text size of all Widget text to match that of the 
     * Bold CheckBox widget.
     */
    private void matchWidgetTextStyles() {
        CheckBox basis = (CheckBox)findViewById(R.id.format_cell_bold_checkbox_id);
        
        matchWidgetTextStyle(basis, (TextView)findViewById(R.id.format_cell_textcolor_textview_id));
        matchWidgetTextStyle(basis, (TextView)findViewById
                (R.id.format_cell_highlightcolor_textview_id));
        matchWidgetTextStyle(basis, (TextView)findViewById(R.id.format_cell_fontname_textview_id));
        matchWidgetTextStyle(basis, (TextView)findViewById(R.id.format_cell_fontsize_textview_id));
        matchWidgetTextStyle(basis, (TextView)findViewById(R.id.format_cell_underline_textview_id));
    }

    /**
     * Changes the text color and text size of destination TextView to match that of the source
     * TextView.
     * @param source TextView whose attributes are put into the destination TextView
     * @param destination TextView whose attributes are defined by the source TextView
     */
    private void matchWidgetTextStyle(TextView source, TextView destination){
        destination.setTextColor(source.getTextColors());
        destination.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
    }
       
    /**
     * Associate the position of the answer from the sorted font name adapter view with the index 
     * value associated with its position in the unsorted array.
     *
     * @param unsortedIndex the entry in the unsorted array of font names.
     * @return the index mapped to by the font name values passed in as parameters.
     */
    private int unsortedFontNameToSortedFontName(int unsortedIndex) {
        // Names are matched by exact string. With duplicate names the first match wins, and no
        // match gives 0.
        String target = mUnsortedFontNames[unsortedIndex];
        
        for (int i = 0; i < mSortedFontNames.length; i++) {
            if (target.equals(mSortedFontNames[i])) {
                return i;
            }
        }
        
        // This should never happen.
        return 0;
    }
    
    /**
     * Associate the position of the answer from the sorted font name adapter view with the index 
     * value associated with its position in the unsorted array.
     *
     * @param sortedIndex the entry in the sorted array of font names.
     * @return the index mapped between called out from the sorted array to the unsorted array.
     */
    private int sortedFontNameToUnsortedFontName(int sortedIndex) {
        String target = mSortedFontNames[sortedIndex];
        
        for (int i = 0; i < mUnsortedFontNames.length; i++) {
            if (target.equals(mUnsortedFontNames[i])) {
                return i;
            }
        }
      
        // This should never happen.
        return 0;
    }
    
    private int getHpsIndex(double hps) {
        int hpsIndex = -1;
                
        // Get the twips value for the point size
        int hpsInt = (int) (20 * hps);
        
        // Is the value already one of the choices?
        hpsIndex = Arrays.binarySearch(mFontFullPtValues, hpsInt, 
                0, mFontFullPtValues.length);
        
        return hpsIndex;
    }
    
    private int addHpsIndex(double hps) {
        // Get the twips value for the point size
        int hpsInt = (int) (20 * hps);
        
        // Is the value already one of the choices?
        int desiredIndex = Arrays.binarySearch(mFontFullPtValues, hpsInt, 
                0, mFontFullPtValues.length);
        
        int hpsIndex = desiredIndex;
        
        // Add the value to the mFontFullPtValues array and the mFontSizeStrings array
        // if it is not already one of the choices.
        if (desiredIndex < 0) {
            // Recovers the insertion point from the miss value, e.g. -4 becomes 3.
            hpsIndex = (++desiredIndex) * -1;

            mFontFullPtValues = 
                    Arrays.insertAt(mFontFullPtValues, hpsInt, hpsIndex, true);

            // The label comes from Double.toString, e.g. 10.5 gives "10.5 pt" and 11 gives "11.0
            // pt".
            String pointString = Double.toString(hps)  + " pt";
            mFontSizeStrings = (String[]) Arrays
                    .insertAt(mFontSizeStrings, pointString, hpsIndex, true);
            
        }
        
        return hpsIndex;
    }
}
