package com.quanetro.dxtg.wtg.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.CustomInputDialog;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.WordToGo;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.util.ArrayList;

/**
 * Edits one UIParaFormat snapshot; OK writes changed fields back through the ActionManager, and
 * Cancel discards them.
 */
class FormatParagraphDialog extends Dialog
{
	private static String EMPTY_STRING = "";

	private UIParaFormat mUIParaFormat;
	private ActionManager mActionManager;
	private SpinnerSelectionListener mSpinnerSelectionListener;
	private Context mContext;
	private Resources mResources;

	private SpinnerWidget mAlignment;
	private CustomSpinnerWidget mIndentLeft;
	private CustomSpinnerWidget mIndentRight;
	private SpinnerWidget mIndentSpecial;
	private CustomSpinnerWidget mIndentBy;
	private CustomSpinnerWidget mSpacingBefore;
	private CustomSpinnerWidget mSpacingAfter;
	private SpinnerWidget mSpacingLine;
	private LineAtSpinnerWidget mLineAt;

	// values read from integer resources
	private final int CUSTOM_SPINNER_CHOICE;
	private final int EMPTY_SPINNER_CHOICE;

	private final int SPECIAL_INDENT_NONE;
	private final int SPECIAL_INDENT_FIRSTLINE;
	private final int SPECIAL_INDENT_HANGING;
	private final int SPECIAL_INDENT_INDETERMINATE;

	private final int LINE_SPACING_SINGLE;
	private final int LINE_SPACING_ONE_FIVE;
	private final int LINE_SPACING_DOUBLE;
	private final int LINE_SPACING_AT_LEAST;
	private final int LINE_SPACING_EXACTLY;
	private final int LINE_SPACING_MULTIPLE;


	FormatParagraphDialog( Context context, ActionManager actionManager )
	{
		super( context );

		mContext = context;

		mActionManager = actionManager;

		mUIParaFormat = new UIParaFormat();
		// The format is read once here, so every spinner's initial choice and dirty baseline
		// reflect the paragraph state when the dialog is constructed.
		mActionManager.getParagraphFormat( mUIParaFormat );

		mSpinnerSelectionListener = new SpinnerSelectionListener();

		mResources = mContext.getResources();

		// These indices must match the entry order of the matching string arrays, because spinner
		// positions are compared against them directly.
		CUSTOM_SPINNER_CHOICE = mResources.getInteger( R.integer.spinner_array_custom_choice_identifier );
		EMPTY_SPINNER_CHOICE = mResources.getInteger( R.integer.spinner_array_indeterminate_choice_identifier );

		SPECIAL_INDENT_NONE = mResources.getInteger( R.integer.indent_special_none_index );
		SPECIAL_INDENT_FIRSTLINE = mResources.getInteger( R.integer.indent_special_firstline_index );
		SPECIAL_INDENT_HANGING = mResources.getInteger( R.integer.indent_special_hanging_index );
		SPECIAL_INDENT_INDETERMINATE = mResources.getInteger( R.integer.indent_special_indeterminate_index );

		LINE_SPACING_SINGLE = mResources.getInteger( R.integer.linespacing_single_index );
		LINE_SPACING_ONE_FIVE = mResources.getInteger( R.integer.linespacing_onefive_index );
		LINE_SPACING_DOUBLE = mResources.getInteger( R.integer.linespacing_double_index );
		LINE_SPACING_AT_LEAST = mResources.getInteger( R.integer.linespacing_atleast_index );
		LINE_SPACING_EXACTLY = mResources.getInteger( R.integer.linespacing_exactly_index );
		LINE_SPACING_MULTIPLE = mResources.getInteger( R.integer.linespacing_multiple_index );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		Button ok;
		Button cancel;

		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.wtg_format_paragraph_dialog );

		// create each individual spinner:

		createAlignmentSpinner();

		createLeftIndentSpinner();
		createRightIndentSpinner();
		// Order matters: createSpecialBySpinner reads the special indent spinner's current
		// selection, so that spinner must already exist.
		createSpecialIndentSpinner();
		createSpecialBySpinner();

		createSpacingBeforeSpinner();
		createSpacingAfterSpinner();
		// Order matters: createLineAtSpinner and the LineAtSpinnerWidget constructor read the line
		// spacing spinner's selection.
		createLineSpacingSpinner();
		createLineAtSpinner();


		// create the buttons: OK saves and closes, Cancel just closes

	    ok = ( Button ) findViewById( R.id.format_paragraph_ok_button_id );
	    ok.setOnClickListener( new View.OnClickListener()
	    {
	    	public void onClick( View v )
	    	{
	    		FormatParagraphDialog.this.save();
	    		FormatParagraphDialog.this.dismiss();
	    	}
	    } );

	    cancel = ( Button ) findViewById( R.id.format_paragraph_cancel_button_id );
	    cancel.setOnClickListener( new View.OnClickListener()
	    {
	    	public void onClick( View v )
	    	{
	    		FormatParagraphDialog.this.dismiss();
	    	}
	    } );
	}

	private void createAlignmentSpinner()
	{
		// A getter value of Integer.MAX_VALUE is treated as having no single value; the spinner
		// then gets a blank extra choice, which is initially selected.
		boolean doAddIndeterminateChoice = ( mUIParaFormat.getAlignment() == Integer.MAX_VALUE );

		mAlignment = new SpinnerWidget( R.id.format_paragraph_alignment_spinner_id,
				mResources.getStringArray( R.array.alignment_strings ), mUIParaFormat.getAlignment(), doAddIndeterminateChoice );
	}

	private void createLeftIndentSpinner()
	{
		boolean doAddIndeterminateChoice = ( mUIParaFormat.getUILeftIndent() == Integer.MAX_VALUE );

		mIndentLeft = new CustomSpinnerWidget( R.id.format_paragraph_leftindent_spinner_id,
				mResources.getStringArray( R.array.indent_inches_strings ), mResources.getIntArray( R.array.indent_twip_values ),
				mUIParaFormat.getUILeftIndent(), doAddIndeterminateChoice, new IndentValueMapper() );
	}

	private void createRightIndentSpinner()
	{
		boolean doAddIndeterminateChoice = ( mUIParaFormat.getRightIndent() == Integer.MAX_VALUE) ;

		mIndentRight = new CustomSpinnerWidget( R.id.format_paragraph_rightindent_spinner_id,
				mResources.getStringArray( R.array.indent_inches_strings ), mResources.getIntArray( R.array.indent_twip_values ),
				mUIParaFormat.getRightIndent(), doAddIndeterminateChoice, new IndentValueMapper() );
	}

	private void createSpecialIndentSpinner()
	{
		int initialChoice;
		boolean doAddIndeterminateChoice = false;

		// special indent
		if ( mUIParaFormat.getUIFirstLineIndent() == Integer.MAX_VALUE && mUIParaFormat.getUIHangingIndent() == Integer.MAX_VALUE )
		{
			doAddIndeterminateChoice = true;
		}

		// if both are zero, or both are non-zero, "None" stays the initial choice
		initialChoice = SPECIAL_INDENT_NONE;

		if ( !doAddIndeterminateChoice )
		{
			// A specific mode is chosen only when exactly one of the two indents is non-zero.
			if ( ( mUIParaFormat.getUIFirstLineIndent() != 0 ) && ( mUIParaFormat.getUIHangingIndent() == 0 ) )
			{
				initialChoice = SPECIAL_INDENT_FIRSTLINE;
			}
			else if ( ( mUIParaFormat.getUIHangingIndent() != 0 ) && ( mUIParaFormat.getUIFirstLineIndent() == 0 ) )
			{
				initialChoice = SPECIAL_INDENT_HANGING;
			}
		}

		mIndentSpecial = new SpinnerWidget( R.id.format_paragraph_specialindent_spinner_id,
				mResources.getStringArray( R.array.indent_special_strings), initialChoice, doAddIndeterminateChoice );
	}

	private void createSpecialBySpinner()
	{
		int valueInTwips = 0;
		int initialChoice;
		boolean doAddIndeterminateChoice = false;
		boolean disableSpinner = false;

		initialChoice = mIndentSpecial.mSpinnerView.getSelectedItemPosition();

		// With None or the blank choice there is no By amount to show, so 0 is used to place the
		// selection and the spinner is disabled.
		if ( ( initialChoice == SPECIAL_INDENT_NONE ) || ( initialChoice == SPECIAL_INDENT_INDETERMINATE ) )
		{
			if ( initialChoice == SPECIAL_INDENT_INDETERMINATE )
			{
				doAddIndeterminateChoice = true;
			}

			// fall back on a numerical value to use for the disabled spinner, and then disable:
			valueInTwips = 0;
			disableSpinner = true;
		}
		else
		{
			if ( initialChoice == SPECIAL_INDENT_FIRSTLINE )
			{
				valueInTwips = mUIParaFormat.getUIFirstLineIndent();
			}
			else
			{
				valueInTwips = mUIParaFormat.getUIHangingIndent();
			}
		}

		// The By spinner gets a blank choice only when the special indent spinner starts on its
		// blank choice, so setSelectionIndeterminate can later find it as the last entry.
		mIndentBy = new CustomSpinnerWidget( R.id.format_paragraph_specialby_spinner_id,
				mResources.getStringArray( R.array.indent_inches_strings ), mResources.getIntArray( R.array.indent_twip_values),
				valueInTwips, doAddIndeterminateChoice, new IndentValueMapper() );

		if ( disableSpinner )
		{
			mIndentBy.setEnabled( false );
		}
	}

	private void createSpacingBeforeSpinner()
	{
		boolean doAddIndeterminateChoice = false;

		if ( mUIParaFormat.getSpaceBefore() == Integer.MAX_VALUE )
		{
			doAddIndeterminateChoice = true;
		}

		mSpacingBefore = new CustomSpinnerWidget( R.id.format_paragraph_spacebefore_spinner_id,
				mResources.getStringArray( R.array.paraspace_point_strings ), mResources.getIntArray( R.array.paraspace_twip_values ),
				mUIParaFormat.getSpaceBefore(), doAddIndeterminateChoice, new ParaSpaceValueMapper() );
	}

	private void createSpacingAfterSpinner()
	{
		boolean doAddIndeterminateChoice = false;

		if ( mUIParaFormat.getSpaceAfter() == Integer.MAX_VALUE )
		{
			doAddIndeterminateChoice = true;
		}

		mSpacingAfter = new CustomSpinnerWidget( R.id.format_paragraph_spaceafter_spinner_id,
				mResources.getStringArray( R.array.paraspace_point_strings ), mResources.getIntArray( R.array.paraspace_twip_values ),
				mUIParaFormat.getSpaceAfter(), doAddIndeterminateChoice, new ParaSpaceValueMapper() );
	}

	private void createLineSpacingSpinner()
	{
		boolean doAddIndeterminateChoice = false;
		int initialChoice = 0;

		// line spacing
		if ( mUIParaFormat.getLineSpacing() == Integer.MAX_VALUE )
		{
			doAddIndeterminateChoice = true;
		}

		if ( !doAddIndeterminateChoice )
		{
			// line spacing types: 0 = multiple, 1 = at least, 2 = exactly
			if ( mUIParaFormat.getLineSpacingType() == 0 )
			{
				initialChoice = LINE_SPACING_MULTIPLE;

				// 240 is one line, so 240, 360 and 480 map to Single, 1.5 and Double; any other
				// multiple stays on Multiple.
				if ( mUIParaFormat.getLineSpacing() / 240.0 == 1.0 )
				{
					initialChoice = LINE_SPACING_SINGLE;
				}
				else if ( mUIParaFormat.getLineSpacing() / 240.0 == 1.5 )
				{
					initialChoice = LINE_SPACING_ONE_FIVE;
				}
				else if ( mUIParaFormat.getLineSpacing() / 240.0 == 2.0 )
				{
					initialChoice = LINE_SPACING_DOUBLE;
				}
			}
			else if ( mUIParaFormat.getLineSpacingType() == 1 )
			{
				initialChoice = LINE_SPACING_AT_LEAST;
			}
			else if ( mUIParaFormat.getLineSpacingType() == 2 )
			{
				initialChoice = LINE_SPACING_EXACTLY;
			}
		}

		mSpacingLine = new SpinnerWidget( R.id.format_paragraph_linespacing_spinner_id,
				mResources.getStringArray( R.array.linespacing_strings), initialChoice, doAddIndeterminateChoice );
	}

	private void createLineAtSpinner()
	{
		// Lines mode is the default; the At spinner shows points only for the At least and Exactly
		// types.
		int lineAtMode = LineAtSpinnerWidget.MODE_LINES;
		int currentLineAt = mUIParaFormat.getLineSpacing();
		int currentLineSpacingSpinnerChoice = mSpacingLine.mSpinnerView.getSelectedItemPosition();
		boolean doAddIndeterminateChoice = false;

		if ( currentLineAt == Integer.MAX_VALUE )
		{
			doAddIndeterminateChoice = true;
		}

		// set the "AT" mode:

		if ( !doAddIndeterminateChoice )
		{
			if ( currentLineSpacingSpinnerChoice == LINE_SPACING_AT_LEAST ||
				currentLineSpacingSpinnerChoice == LINE_SPACING_EXACTLY )
			{
				lineAtMode = LineAtSpinnerWidget.MODE_POINTS;
			}
		}

		// create the subwidget:

		mLineAt = new LineAtSpinnerWidget(lineAtMode);
	}

	// saves the settings in this dialog
	//
	public void save()
	{
		boolean dirty = false;

		if ( mAlignment.mIsDirty )
		{
			mUIParaFormat.setAlignment( mAlignment.mSpinnerView.getSelectedItemPosition() );
			dirty = true;
		}

		if ( mIndentLeft.mIsDirty )
		{
			// Values and adapter entries are kept parallel, so the selected position indexes the
			// value array directly.
			mUIParaFormat.setUILeftIndent( mIndentLeft.mChoiceValues[mIndentLeft.mSpinnerView.getSelectedItemPosition()] );
			dirty = true;
		}

		if ( mIndentRight.mIsDirty )
		{
			mUIParaFormat.setRightIndent( mIndentRight.mChoiceValues[mIndentRight.mSpinnerView.getSelectedItemPosition()] );
			dirty = true;
		}

		if ( mIndentBy.mIsDirty || mIndentSpecial.mIsDirty )
		{
			int twipsValue = mIndentBy.mChoiceValues[mIndentBy.mSpinnerView.getSelectedItemPosition()];

			// certain combinations of the indentSpecial and indentBy spinner can be
			// saved:

			if ( mIndentSpecial.mSpinnerView.getSelectedItemPosition() == SPECIAL_INDENT_NONE )
			{		
				mUIParaFormat.setUIFirstLineIndent( twipsValue );
				mUIParaFormat.setUIHangingIndent( twipsValue );
			}
			else if ( mIndentSpecial.mSpinnerView.getSelectedItemPosition() == SPECIAL_INDENT_FIRSTLINE )
			{
				mUIParaFormat.setUIFirstLineIndent( twipsValue );
			}
			else if ( mIndentSpecial.mSpinnerView.getSelectedItemPosition() == SPECIAL_INDENT_HANGING )
			{
				mUIParaFormat.setUIHangingIndent( twipsValue );
			}

			dirty = true;
		}

		if ( mSpacingBefore.mIsDirty )
		{
			mUIParaFormat.setSpaceBefore( mSpacingBefore.mChoiceValues[mSpacingBefore.mSpinnerView.getSelectedItemPosition()] );
			dirty = true;
		}

		if ( mSpacingAfter.mIsDirty )
		{
			mUIParaFormat.setSpaceAfter( mSpacingAfter.mChoiceValues[mSpacingAfter.mSpinnerView.getSelectedItemPosition()] );
			dirty = true;
		}

		// Either spinner being dirty rewrites both the type and the amount. Types 1, 2 and 0 are
		// the same codes read in createLineSpacingSpinner.
		if ( mLineAt.mIsDirty || mSpacingLine.mIsDirty )
		{
			// The behaviors associated with the AT spinner are:
			//
			//		if AT_LEAST is chosen, setLineSpacing() with the UI choice in twips and type 1 (at least)
			//		if EXACTLY is chosen, setLineSpacing() with the UI choice in twips and type 2 (exactly)
			//		otherwise, setLineSpacing() with the choice in 240ths of a line and type 0 (multiple)
			//
			// In every case, we assume that the mode of the UI is in sync with the chosen line spacing.

			if ( mSpacingLine.mSpinnerView.getSelectedItemPosition() == LINE_SPACING_AT_LEAST )
			{
				int choiceValue = mLineAt.mChoiceValues[mLineAt.mSpinnerView.getSelectedItemPosition()];
				mUIParaFormat.setLineSpacing( 1, choiceValue );
			}
			else if ( mSpacingLine.mSpinnerView.getSelectedItemPosition() == LINE_SPACING_EXACTLY )
			{
				int choiceValue = mLineAt.mChoiceValues[mLineAt.mSpinnerView.getSelectedItemPosition()];
				mUIParaFormat.setLineSpacing( 2, choiceValue );
			}
			else
			{
				// forever in 240ths of a line:
				int choiceValue = mLineAt.mChoiceValues[mLineAt.mSpinnerView.getSelectedItemPosition()];
				mUIParaFormat.setLineSpacing( 0, choiceValue );
			}

			dirty = true;
		}

		// The format is pushed back only if at least one field changed.
		if( dirty )
		{
			mActionManager.setParagraphFormat( mUIParaFormat );
		}
	}


	/**
	 * Converts between the stored integer units and the strings shown to the user. validateValue
	 * bounds a value before it is stored or added to a spinner.
	 */
	interface ValueMapper
	{
		public int validateValue( int value );
		public String valueToString ( int value );
		public int stringToValue( String string );
	}

	// this is a general-purpose Spinner widget for a generic, list-based <spinner>.
	//
	private class SpinnerWidget
	{
		protected Spinner mSpinnerView;
		protected String[] mChoiceStrings;
		protected int mInitialChoice;
		protected boolean mIsDirty;

		SpinnerWidget( int resID, String[] choiceStrings, int initialChoice, boolean addIndeterminateChoice )
		{
			mSpinnerView = ( Spinner ) FormatParagraphDialog.this.findViewById( resID );

			mChoiceStrings = choiceStrings;
			mInitialChoice = initialChoice;
			mIsDirty = false;

			// The shared selection listener dispatches on this id.
			mSpinnerView.setId( resID );

			if( addIndeterminateChoice )
			{
				// The blank choice is appended as the last entry and selected.
				// setSelectionIndeterminate depends on it being last.
				mChoiceStrings = ( String[] ) Arrays.add( mChoiceStrings, EMPTY_STRING, true );
				mInitialChoice = mChoiceStrings.length - 1;
			}

			// leave the *Choice* values and value mapper alone: they're CustomSpinnerWidget-isms:

			ArrayList<String> choiceStrings2 = new ArrayList<String>();
				
			for ( int i=0; i < mChoiceStrings.length; i++ )
			{
				choiceStrings2.add( mChoiceStrings[i] );
			}

			// resume with the same basic widget-manufacturing:

			ArrayAdapter<String> adapter = new ArrayAdapter <String> (
					FormatParagraphDialog.this.mContext, android.R.layout.simple_spinner_item, choiceStrings2 );

			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

			mSpinnerView.setAdapter( adapter );

			mSpinnerView.setSelection( mInitialChoice );
			mSpinnerView.setOnItemSelectedListener( mSpinnerSelectionListener );
		}

		void updateAdapter( String itemString, int index )
		{
			ArrayAdapter<String> adapter =  ( ArrayAdapter<String> ) mSpinnerView.getAdapter();
		    adapter.insert( itemString, index );
		}
	}

	// for spinners whose values cannot be fully expressed by simple single selection in the drop-down
	// list. note that CustomSpinnerWidget extends SpinnerWidget
	//
	private class CustomSpinnerWidget extends SpinnerWidget
	{
		protected int [] mChoiceValues;			// canonical representation of values: for selection, for sorting, etc
		protected int mCustomCancelationFallback;
		protected ValueMapper mValueMapper;

		CustomSpinnerWidget( int resID, String[] choiceStrings, int[] choiceValues, int initialValue, boolean addIndeterminateChoice, ValueMapper valueMapper )
		{
			// Position 0 is only a placeholder. The real initial position is known only after the
			// value array is set up.
			super( resID, choiceStrings, 0,  addIndeterminateChoice );

			mChoiceValues = choiceValues;
			mValueMapper = valueMapper;

			if( addIndeterminateChoice )
			{
				// Keeps the value array the same length as the strings, which got their blank
				// entry in the superclass constructor. The superclass has already selected that
				// last entry.
				mChoiceValues = Arrays.add( mChoiceValues, EMPTY_SPINNER_CHOICE, true );
			}
			else
			{
				// post-creation correction: set the initial choice to be a custom item in the bounds
				// of the spinner, or expand the spinner for them, then clean up the initial
				// selection

				int validatedInitialValue = mValueMapper.validateValue( initialValue );
				// A value missing from the list is inserted in sorted order rather than snapped to
				// a neighbour. For example, an indent of 1000 twips adds a "0.69"" entry.
				mInitialChoice = getValueIndex( validatedInitialValue );

				if ( mInitialChoice < 0 )
				{
					mInitialChoice = addValue( validatedInitialValue );				
				}

				mSpinnerView.setSelection( mInitialChoice );
			}
		}


		void setEnabled( boolean enabled )
		{
			mSpinnerView.setEnabled( enabled );
		}

		void setSelectionByValue( int value )
		{
			// When the value is not in the list, the selection is left unchanged.
			int index = Arrays.binarySearch( mChoiceValues, value, 0, mChoiceValues.length );

			if ( index >= 0 )
			{
				mSpinnerView.setSelection( index );
			}
		}

		// the indeterminate choice is expected to be the last item
		//
		void setSelectionIndeterminate()
		{
			mSpinnerView.setSelection( mChoiceValues.length - 1 );
		}

		// note that we assume a sorted values array
		//
		private int getValueIndex( int value )
		{	
			return Arrays.binarySearch( mChoiceValues, value, 0, mChoiceValues.length );
		}

		// note that we assume a sorted values array
		//
		private int addValue( int value )
		{	
			int index = Arrays.binarySearch( mChoiceValues, value, 0, mChoiceValues.length );

			if( index < 0)
			{
				// binarySearch returns -(insertion point) - 1 on a miss. For example, -3 becomes
				// index 2.
				index = ( index + 1 ) * -1;

				// The value and string arrays, plus the adapter, all get the new entry at the same
				// index so positions stay aligned.
				mChoiceValues = Arrays.insertAt( mChoiceValues, value, index, true );

				String valueString = mValueMapper.valueToString( value );

				mChoiceStrings = ( String[] ) Arrays.insertAt( mChoiceStrings, valueString, index, true );

				updateAdapter( mChoiceStrings[index], index );
			}

			return index;
		}
	}

	private class IndentValueMapper implements ValueMapper
	{
		public int validateValue( int valueInTwips )
		{
			// clamp to +/- 22 inches (31680 twips)
			int result = Math.min( valueInTwips, 31680 );
			result = Math.max( result, -31680 );

			return result;
		}

		public String valueToString( int valueInTwips )
		{
			// TODO: i18n inches vs centimeters
			double valueInInches = mUIParaFormat.convertFromTwips( valueInTwips, 1 );

			// trim to two decimal places:
			valueInInches = valueInInches * 100;
			// Rounds half up to two decimals. For example, 0.6944 becomes 69.44, then floor(69.94)
			// = 69, giving 0.69.
			valueInInches = Math.floor( 0.5 + valueInInches ) / 100;

			return String.valueOf( valueInInches ) + "\"";
		}

		public int stringToValue( String valueString )
		{
			// round the entered inches to two decimal places, then convert to twips

			double inches = Double.valueOf( valueString ).doubleValue();

			inches = inches * 100;
			// The same rounding is applied to typed input. For example, 0.756 becomes 75.6, then
			// floor(76.1) = 76, giving 0.76.
			inches = Math.floor( 0.5 + inches ) / 100;

			int twips = mUIParaFormat.convertToTwips( inches, 1 );

			return validateValue( twips );
		}
	}

	private class ParaSpaceValueMapper implements ValueMapper
	{
		public int validateValue( int valueInTwips )
		{
			// clamp to 0..31680 twips
			int result = Math.min( valueInTwips, 31680 );
			// Paragraph spacing has a floor of 0, unlike indents, which may be negative.
			result = Math.max( result, 0 );

			return result;
		}

		public String valueToString( int valueInTwips )
		{
			double valueInPoints = mUIParaFormat.convertFromTwips( valueInTwips, 0 );
			return String.valueOf( valueInPoints ) + " pt";
		}

		public int stringToValue( String valueString )
		{
			// the entered value is in points; convert to twips
			
			double points = Double.valueOf( valueString ).doubleValue();
			int twips = mUIParaFormat.convertToTwips( points, 0 );
			return validateValue( twips );
		}
	}


	// special-function subwidget
	//
	private class LineAtSpinnerWidget extends CustomSpinnerWidget
	{
		static final int MODE_POINTS = 1;
		static final int MODE_LINES= 2;
		static final int MODE_ORIGINAL = 3;

		private String[] mPointStrings;
		private int[] mPointValuesAsTwips;
		private ValueMapper mPointValueMapper;

		private String[] mLineStrings;
		private int[] mLineValuesAs240Lines;
		private ValueMapper mLineValueMapper;

		private boolean mInitialSelectionPending;

		private int mOriginalInitialChoice;
		private int mOriginalMode;
		private int mCurrentMode;

		LineAtSpinnerWidget( int initialMode )
		{
			// The initial value is the raw line spacing: twips when built in points mode, 240ths
			// of a line in lines mode.
			super( R.id.format_paragraph_lineat_spinner_id,
					mResources.getStringArray( ( initialMode == MODE_POINTS ) ? R.array.lineat_point_strings : R.array.lineat_line_strings ),
					mResources.getIntArray( ( initialMode == MODE_POINTS ) ? R.array.lineat_twip_values : R.array.lineat_240line_values ),
					mUIParaFormat.getLineSpacing(),
					( mUIParaFormat.getLineSpacing() == Integer.MAX_VALUE ),
					( initialMode == MODE_POINTS ) ? new ParaSpaceValueMapper() : new LineMultipleValueMapper() );

			// Both unit sets are kept so switchModes can swap lists without rereading resources.
			// The built set already includes any value added for the initial selection.
			if ( initialMode == MODE_POINTS )
			{
				mPointStrings = mChoiceStrings;
				mPointValuesAsTwips = mChoiceValues;
				mPointValueMapper = mValueMapper;
				mLineStrings = mResources.getStringArray( R.array.lineat_line_strings );
				mLineValuesAs240Lines = mResources.getIntArray( R.array.lineat_240line_values );
				mLineValueMapper = new LineMultipleValueMapper();
			}
			else
			{
				mPointStrings = mResources.getStringArray( R.array.lineat_point_strings );
				mPointValuesAsTwips = mResources.getIntArray( R.array.lineat_twip_values );
				mPointValueMapper = new ParaSpaceValueMapper();
				mLineStrings = mChoiceStrings;
				mLineValuesAs240Lines = mChoiceValues;
				mLineValueMapper = mValueMapper;
			}

			int initialLineSpacingType = mSpacingLine.mSpinnerView.getSelectedItemPosition();

			// Only these types apply fallback values in resolveLineSpacingChange. The flag stops
			// the first, load-time selection event from replacing the paragraph's real value with
			// a fallback.
			if ( initialLineSpacingType == LINE_SPACING_AT_LEAST ||
				initialLineSpacingType == LINE_SPACING_EXACTLY ||
				initialLineSpacingType == LINE_SPACING_MULTIPLE )
			{
				mInitialSelectionPending = true;
			}

			mOriginalMode = initialMode;
			mCurrentMode = initialMode;
			// Remembered so the dirty baseline can be restored when switching back to the original
			// mode.
			mOriginalInitialChoice = mInitialChoice;
		}

		void switchModes( int desiredMode )
		{
			// MODE_ORIGINAL resolves to whichever mode the widget was constructed in.
			if ( desiredMode == MODE_ORIGINAL )
			{
				desiredMode = mOriginalMode;
			}

			// Switching to the current mode is a no-op, so the selection and any custom entries
			// stay.
			if ( desiredMode != mCurrentMode )
			{
				mChoiceStrings = ( desiredMode == MODE_POINTS ) ? mPointStrings : mLineStrings;
				mChoiceValues = ( desiredMode == MODE_POINTS ) ? mPointValuesAsTwips : mLineValuesAs240Lines;
				mValueMapper = ( desiredMode == MODE_POINTS ) ? mPointValueMapper : mLineValueMapper;
				mCurrentMode = desiredMode;
				
				ArrayAdapter<String> adapter =  ( ArrayAdapter<String> ) mSpinnerView.getAdapter();

				adapter.clear();

				for ( int i=0; i < mChoiceStrings.length; i++ )
				{
					adapter.add( mChoiceStrings[i] );
				}

				// with the ORIGINAL switch, above, we need to
				// make sure to restore the original mInitialChoice accordingly:

				mInitialChoice = ( desiredMode == mOriginalMode ? mOriginalInitialChoice : -1 );
			}
		}
	}

	// for "Multiple" line spacing mode.
	// translates value using 240 as the standard single line spacing value
	//
	private class LineMultipleValueMapper implements ValueMapper
	{
		public int validateValue( int valueIn240 )
		{
			return valueIn240;
		}

		public String valueToString( int valueIn240 )
		{
			// For example, 720 is shown as "3.0".
			double value = valueIn240 / 240.0;
			return String.valueOf( value );
		}

		public int stringToValue( String string )
		{
			// convert to 240ths of a line and result in that value. the
			// caller knows how to handle and validate those:

			double valueIn240s = Double.valueOf( string );

			// The cast truncates toward zero. For example, "1.5" becomes 360 and "1.001" becomes
			// 240. No range limit is applied in this unit.
			return validateValue( ( int ) ( 240 * valueIn240s ) );
		}
	}

	// provides listeners to take action for the various spinners.
	// 
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected( AdapterView<?> parent, View v, int position, long id )
		{
			int spinnerID = parent.getId();

			switch ( spinnerID )
			{
			case R.id.format_paragraph_alignment_spinner_id:
				onWidgetItemSelected( mAlignment, position );
				break;

			case R.id.format_paragraph_leftindent_spinner_id:
				onCustomWidgetItemSelected( mIndentLeft, position );
				break;

			case R.id.format_paragraph_rightindent_spinner_id:
				onCustomWidgetItemSelected( mIndentRight, position );
				break;

			case R.id.format_paragraph_specialindent_spinner_id:

				onWidgetItemSelected( mIndentSpecial, position );

				resolveSpecialIndentChange();

				break;

			case R.id.format_paragraph_specialby_spinner_id:
				onCustomWidgetItemSelected( mIndentBy, position );
				break;

			case R.id.format_paragraph_spacebefore_spinner_id:
				onCustomWidgetItemSelected( mSpacingBefore, position );
				break;

			case R.id.format_paragraph_spaceafter_spinner_id:
				onCustomWidgetItemSelected( mSpacingAfter, position );
				break;

			case R.id.format_paragraph_linespacing_spinner_id:

				onWidgetItemSelected( mSpacingLine, position );

				resolveLineSpacingChange();

				break;

			case R.id.format_paragraph_lineat_spinner_id:

				onCustomWidgetItemSelected( mLineAt, position );

				// The first At selection event ends the load-time phase, so later type changes
				// apply their fallback values.
				if ( mLineAt.mInitialSelectionPending )
				{
					mLineAt.mInitialSelectionPending = false;
				}
				break;

			default:
				break;
			}
		}

		public void onNothingSelected( AdapterView<?> arg0 )
		{
		}

		private void onWidgetItemSelected( SpinnerWidget widget, int position )
		{
			// simple widget: just compare the item selection to the original choice

			if ( position == widget.mInitialChoice )
			{
				widget.mIsDirty = false;
			}
			else
			{
				widget.mIsDirty = true;
			}
		}

		private void onCustomWidgetItemSelected( final CustomSpinnerWidget widget, int position )
		{
			// This sentinel value marks the entry that opens an input box instead of standing for
			// an amount.
			if ( widget.mChoiceValues[position] == CUSTOM_SPINNER_CHOICE )
			{
				// build an input box with the value, and validate and add it if they hit OK:

				String title = WordToGo.mResources.getString( R.string.STR_INDENT_LEFT );
				int dialogStyle = 7;

				CustomInputDialog d = new CustomInputDialog( mContext, title, EMPTY_STRING, 6, dialogStyle,
						new CustomInputDialog.OnButtonClickListener()
						{
							public void onButtonClick( int which, String enteredText )
							{
								// Button 1 accepts the entered text. Any other button reselects
								// the last non-custom position.
								if ( which == 1 )
								{
									// retrieve the value, validate and if necessary update
									// the arrays, then update the initial choice and selection.
									// for mInitialChoice,
									// note that if the new custom value index is less than the initial choice,
									// we need to increment mInitialChoice. if not, then it doesn't change.
									// incidentally, if we must add a custom value,
									// then it is definitely dirty.

									int choiceValue;

									try
									{
										choiceValue = widget.mValueMapper.stringToValue( enteredText );
									}
									catch ( NumberFormatException e )
									{
										widget.mSpinnerView.setSelection( widget.mCustomCancelationFallback );
										return;
									}

									int choiceIndex = widget.getValueIndex( choiceValue );

									if ( choiceIndex < 0 )
									{
										choiceIndex = widget.addValue(choiceValue);

										// Inserting at or before the baseline shifts it down one
										// place. For example, a baseline of 3 with a value
										// inserted at 2 becomes 4.
										if ( choiceIndex <= widget.mInitialChoice )
										{
											++widget.mInitialChoice;
										}
									}

									widget.mSpinnerView.setSelection( choiceIndex );
									// An entry already in the list is just selected, and dirtiness
									// is measured against the possibly shifted baseline.
									widget.mIsDirty = ( choiceIndex != widget.mInitialChoice );
								}
								else
								{
									widget.mSpinnerView.setSelection( widget.mCustomCancelationFallback );
								}
							}
						}
				);

				d.show();
			}
			else
			{
				// stash a version of the current choice for possible restoration on cancel:
				widget.mCustomCancelationFallback = position;

				widget.mIsDirty = ( position != widget.mInitialChoice );
			}
		}

		private void resolveSpecialIndentChange()
		{
			int specialIndentChoice = mIndentSpecial.mSpinnerView.getSelectedItemPosition();

			if ( specialIndentChoice == SPECIAL_INDENT_NONE ||
				specialIndentChoice == SPECIAL_INDENT_INDETERMINATE )
			{
				if ( specialIndentChoice == SPECIAL_INDENT_NONE )
				{
					mIndentBy.setSelectionByValue( 0 );
				}
				else
				{
					// This last entry is the blank one, because the By spinner only has it when
					// the special indent spinner does.
					mIndentBy.setSelectionIndeterminate();
				}

				mIndentBy.setEnabled( false );
			}
			else
			{
				// we need to re-enable the By spinner, reset to zero if it
				// was previously disabled:

				boolean indentByEnabled = mIndentBy.mSpinnerView.isEnabled();

				// The By value resets to 0 only when coming from a disabled state. Switching
				// between First line and Hanging keeps the current amount.
				if ( !indentByEnabled )
				{
					mIndentBy.setEnabled( true );

					mIndentBy.setSelectionByValue( 0 );
				}
			}
		}


		private void resolveLineSpacingChange()
		{
			int spacingChoice = mSpacingLine.mSpinnerView.getSelectedItemPosition();

			// the type change drives the AT spinner in these scenarios:
			//
			//		if single is chosen, set to 240 (one line).
			//		if one-and-a-half is chosen, set to 360.
			//		if double is chosen, set to 480.
			//		if at least is chosen, choose our fallback from the points item list.
			//		if exactly is chosen, choose our fallback from the points item list.
			//		if multiple is chosen, switch to lines and fall back to 720.
			//		otherwise, restore the original mode with the indeterminate choice.

			if ( spacingChoice == LINE_SPACING_SINGLE )
			{
				// ad-hoc mode change
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_LINES );
				// set the fixed value and disable:
				mLineAt.setSelectionByValue( 240 );
				mLineAt.setEnabled( false );
			}
			else if ( spacingChoice == LINE_SPACING_ONE_FIVE )
			{
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_LINES );
				mLineAt.setSelectionByValue( 360 );
				mLineAt.setEnabled( false );
			}
			else if ( spacingChoice == LINE_SPACING_DOUBLE )
			{
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_LINES );
				mLineAt.setSelectionByValue( 480 );
				mLineAt.setEnabled( false );
			}
			else if ( spacingChoice == LINE_SPACING_AT_LEAST )
			{
				mLineAt.setEnabled( true );
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_POINTS );

				if ( !mLineAt.mInitialSelectionPending )
				{
					// Fallback of 12 points, expressed in twips for the points list.
					mLineAt.setSelectionByValue( mUIParaFormat.convertToTwips( 12.0, 0 ) );
				}

			}
			else if ( spacingChoice == LINE_SPACING_EXACTLY )
			{
				mLineAt.setEnabled( true );
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_POINTS );

				if ( !mLineAt.mInitialSelectionPending )
				{
					mLineAt.setSelectionByValue( mUIParaFormat.convertToTwips( 12.0, 0 ) );
				}
			}
			else if ( spacingChoice == LINE_SPACING_MULTIPLE )
			{
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_LINES );

				if ( !mLineAt.mInitialSelectionPending )
				{
					// Fallback of three lines, 3 × 240 = 720.
					mLineAt.setSelectionByValue( 720 );
				}
				mLineAt.setEnabled( true );
			}
			else
			{
				// Only reachable through the blank line spacing choice, which exists only when the
				// line spacing was Integer.MAX_VALUE. The At spinner was then built with its blank
				// last entry too.
				mLineAt.switchModes( LineAtSpinnerWidget.MODE_ORIGINAL );
				mLineAt.setSelectionIndeterminate();
				mLineAt.setEnabled( false );
			}
		}
	}
}
