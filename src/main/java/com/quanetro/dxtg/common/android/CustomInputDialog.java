package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;

/**
 * CustomInputDialog class. Shows a simple input dialog with ok and
 * cancel buttons.
 */
public class CustomInputDialog extends Dialog
{
	// callback interface
	
	public interface OnButtonClickListener
	{
		public void onButtonClick (int buttonID, String inputText);
	}

	// button ID constants.
	public static final int OK_BUTTON      = 1;
	public static final int CANCEL_BUTTON  = 2;
	
	// style flags.
	public static final int STYLE_INTEGER             = 1;		// Integer input.
	/**
	 * Flags combine by OR. For example, STYLE_INTEGER | STYLE_SIGNED_INTEGER = 3 also accepts a
	 * sign.
	 */
	public static final int STYLE_SIGNED_INTEGER      = 2;		// Signed integer input (only valid in combination with STYLE_INTEGER).
	public static final int STYLE_DECIMAL_INTEGER     = 4;		// Decimal as integer input (only valid in combination with STYLE_INTEGER). 
	public static final int STYLE_SINGLE_LINE_INPUT   = 16;		// Input limited to a single line.
	public static final int STYLE_CURSOR_AT_START     = 32;		// Cursor placed at start of input text.
	
	// member data.
	
	private OnButtonClickListener mButtonListener;	
	private String  mLabel;
	private String  mInitialValue;
	private int     mMaxChars;
	private int     mStyle;

	/**
	 * Constructor.
	 * 
	 * @param context view context for showing the dialog.
	 * @param labelString label to show in dialog.
	 * @param initialValue string to initialize the input field.
	 * @param maxChars maximum characters to allow in input field.
	 * @param style STYLE_INTEGER, STYLE_SINGLE_LINE_INPUT, ...
	 * @param buttonListener callback to handle ok/cancel button clicks.
	 */
	public CustomInputDialog (Context context, String labelString, String initialValue, int maxChars, int style, OnButtonClickListener buttonListener)
	{
		super (context);
		
		mLabel          = labelString;
		mInitialValue   = initialValue;
		mMaxChars       = maxChars;
		mStyle          = style;
		mButtonListener = buttonListener;
	}
	
	/**
	 * Show the custom input dialog.
	 * 
	 * @param savedInstanceState data that can be used to initialize the display.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		
		setContentView (R.layout.custom_input_dialog);
		
		// Set the label string. 
		TextView label = (TextView)findViewById (R.id.custom_input_label_id);
		
		if (mLabel != null)
			label.setText (mLabel);
		else
			label.setVisibility (View.GONE);	// collapse dialog if no label.
		
		// Get the input widget, set max input length, set data values.
		EditText input = (EditText)findViewById (R.id.custom_input_input_id);
		
		// LengthFilter runs first and caps input at mMaxChars; the second filter then handles line
		// breaks.
		InputFilter[] filterArray = new InputFilter[] 
		// restrict length of input to max chars.
		{ 
			new InputFilter.LengthFilter(mMaxChars), new InputFilter () {
				// Only a single inserted LF or CR is dropped, and only with
				// STYLE_SINGLE_LINE_INPUT. Longer insertions pass unchanged. Returning "" discards
				// the character, while returning source keeps it.
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
				{ 
					// disallow line feeds and returns.
					if (source.length() == 1                                  && 
						(source.charAt(0)  == CharacterCodes.LINEFEED         ||
						 source.charAt(0)  == CharacterCodes.ENTER)   	  &&
						(mStyle            & STYLE_SINGLE_LINE_INPUT) != 0)
					{
						return "";
					}
					else
					{
						return source;
					}
				}
			}	
		};
		
		input.setFilters (filterArray);
		
		// restrict chars to integer input if necessary.
		if ((mStyle & STYLE_INTEGER) != 0)
		{
			// Replaces the key listener, so only digits can be typed, plus sign and decimal point
			// as the flags allow.
			input.setKeyListener (new DigitsKeyListener((mStyle & STYLE_SIGNED_INTEGER)   != 0,
														(mStyle & STYLE_DECIMAL_INTEGER)  != 0));
		}
		
		// init input text if necessary.
		if (mInitialValue != null)
		{
			input.setText (mInitialValue);
			// Puts the cursor at the end of the initial text by default.
			input.setSelection(input.length(), input.length());
		}
		
		// put cursor at start if so directed.
		if ((mStyle & STYLE_CURSOR_AT_START) != 0)
		{
			// Runs after the initial text is set, so it overrides the end-of-text cursor.
			input.setSelection(0, 0);
		}
		
		setupButtonHandlers ();
	}

	/**
	 * Register button listeners and handlers.
	 */
	private void setupButtonHandlers ()
	{
		// OK button action
		Button okBtn = (Button) findViewById (R.id.custom_input_ok_button_id);
		okBtn.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				// OK reports the current text; cancel reports null.
				EditText input = (EditText)findViewById (R.id.custom_input_input_id);
				
				// A null listener is allowed; the buttons then only dismiss.
				if (mButtonListener != null)
					mButtonListener.onButtonClick (OK_BUTTON, input.getText().toString());
								
				dismiss ();
			}
		});
		
		// Cancel button action
		Button cancelBtn = (Button) findViewById (R.id.custom_input_cancel_button_id);
		cancelBtn.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				if (mButtonListener != null)
					mButtonListener.onButtonClick (CANCEL_BUTTON, null);
								
				dismiss ();
			}
		});
		
		// Default OnCancelListener is to interpret as Cancel...
		setOnCancelListener (new DialogInterface.OnCancelListener () {
			// The back key counts as Cancel. dismiss() from the buttons does not reach this
			// listener, so Cancel is never reported twice.
			public void onCancel (DialogInterface dialog) 
			{
				if (mButtonListener != null)
					mButtonListener.onButtonClick (CANCEL_BUTTON, null);		
			}
		});
	}
}
