/*
 * Shows a dialog with no title that holds a grid of color swatches, built in onCreate from the
 * colors array with MAGIC_COLUMNS swatches per row. Tapping a swatch reports its position in the
 * array through OnColorPickedListener and dismisses the dialog. currentColor is also an array
 * index, not an RGB value: the swatch at that index gets focus when the dialog opens and, in touch
 * mode, is drawn with a blue outline.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanetro.docstogoapp.R;

public class ColorPickerDialog extends Dialog
{
	private Context  mContext ;
	
	// ----------------------------------------------------------------------
	// member data
	
    private       OnColorPickedListener mColorPickedListener;
    private       int       mCurrentColor;
    /**
     * Each entry is drawn as one swatch; the listener receives the entry's index, not its value.
     */
    private       int[]     mColors;
 	
 	private static final int MAGIC_COLUMNS = 8;
    
    // ----------------------------------------------------------------------
    // interfaces
    
    public interface OnColorPickedListener 
    {
        public void onColorPicked(int colorIndex);
    }
    
    // ----------------------------------------------------------------------

 	public ColorPickerDialog(Context context, int[] colors, int currentColor, OnColorPickedListener clickListener)
    {
        super(context);

        mContext              = context;
        mColors               = colors;
        mCurrentColor         = currentColor;
        mColorPickedListener  = clickListener;
    }
 	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.color_picker_dialog);

        ColorButton focusButton = null;
        
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.color_picker_colorgrid_id);
        
        int iColor = 0;
        int numColors = mColors.length;
        
        // Builds one row per pass, and an empty array makes no rows. For 10 colors, the first pass
        // adds 8 swatches and the second adds 2, breaking out when iColor reaches 10.
        while (iColor != numColors)
        {
	        LinearLayout colorRowLayout = new LinearLayout(mContext);
	        colorRowLayout.setOrientation(LinearLayout.HORIZONTAL);
	        // With a weight sum of MAGIC_COLUMNS and a weight of 1 per swatch, each swatch takes
	        // one column's width even in a short last row, so the columns stay aligned.
	        colorRowLayout.setWeightSum ((float)MAGIC_COLUMNS);
	        
	        for (int iRowColor = 0; iRowColor < MAGIC_COLUMNS; iRowColor++)
	        {	
	        	ColorButton colorBtn = new ColorButton(mColors[iColor], iColor);
	        	colorBtn.setImageResource(R.drawable.color_button);
	            colorBtn.setFocusable(true);
	            colorBtn.setClickable(true);
	            colorBtn.setOnClickListener(mColorClickListener);
	            
	            // Save the button that represents the current color, 
	            // to set focus on it after dialog pops up.
	            if (iColor == mCurrentColor)
	                focusButton = colorBtn;
	
	            LinearLayout.LayoutParams button_layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	            																			    LinearLayout.LayoutParams.WRAP_CONTENT,
	            																			    1.0f);
	
	            colorRowLayout.addView(colorBtn, button_layout_params);
	            
	            iColor++;
	            
	            // Ends a partial last row early; the enclosing while then stops because iColor
	            // equals numColors.
	            if (iColor == numColors)
	        	    break;
	        }
	        
	        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, // The width
	        		  													    ViewGroup.LayoutParams.WRAP_CONTENT);		// The height
	        
	        mainLayout.addView(colorRowLayout, layoutParams);      
	    }
        
        // No button gets focus if currentColor is outside 0 to length - 1.
        if (focusButton != null)
            focusButton.requestFocus();
    }
 	
 	
	// ----------------------------------------------------------------------
	// user actions listener
		
	private View.OnClickListener mColorClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			ColorButton btn = (ColorButton) v;
			// Dismiss comes after the callback, so the listener runs while the dialog is still
			// showing.
			mColorPickedListener.onColorPicked(btn.mColorIndex);
	        dismiss();
		}
	};
    
    // ----------------------------------------------------------------------
	// ColorButton
 	
 	private class ColorButton extends ImageView
    {
        private Paint mPaint = new Paint();
        private int   mColorRGB;
        private int   mColorIndex;

        ColorButton(int colorRGB, int color_index)
        {
            super(ColorPickerDialog.this.mContext);

            mColorRGB   = colorRGB;
            mColorIndex = color_index;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // In touch mode the outline marks the current color; otherwise it follows keyboard
            // focus, so moving focus moves the outline.
            boolean draw_focus = (isInTouchMode() ? (mColorIndex == mCurrentColor) : hasFocus());
            if (draw_focus)
            {
                mPaint.setColor(android.graphics.Color.BLUE);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2);

                // The outline, the hairline border and the fill are inset by 1, 2 and 4 pixels, so
                // each layer stays visible around the next.
                canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mPaint);
            }

            mPaint.setColor(android.graphics.Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(0);

            canvas.drawRect(2, 2, getWidth() - 3, getHeight() - 3, mPaint);

            mPaint.setColor(mColorRGB);
            mPaint.setAlpha(0xffffffff);        // background is opaque (even for transparent marker colors)
            mPaint.setStyle(Paint.Style.FILL);

            canvas.drawRect(4, 4, getWidth() - 4, getHeight() - 4, mPaint);
        }

    }

}
