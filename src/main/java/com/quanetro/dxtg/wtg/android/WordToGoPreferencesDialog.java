package com.quanetro.dxtg.wtg.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.ColorUtils;
import com.quanetro.dxtg.common.android.ColorPickerDialog;
import com.quanetro.dxtg.common.android.ToGoPreferencesDialog;
import com.quanetro.dxtg.wtg.ActionManager;
import com.quanetro.dxtg.wtg.TrackChangeOptions;

/**
 * Derived from ToGoPreferencesDialog to provide settings specific to the Android Word To Go app
 */

public class WordToGoPreferencesDialog extends ToGoPreferencesDialog {
	private Context mContext = null;
	private ActionManager mActionManager = null;

	private Checkable mCompressTables = null;
	private Spinnable mInsertions = null;
	private Spinnable mInsertionColorSpinner = null;
	private Colorable mInsertionColorButton = null;
	private Spinnable mDeletions = null;
	private Spinnable mDeletionColorSpinner = null;
	private Colorable mDeletionColorButton = null;
	private Spinnable mCommentColorSpinner = null;
	private Colorable mCommentColorButton = null;

	private TrackChangeOptions mTrackChangeOptions = null;

	/**
	 * Copies the stored colors and encoded options into a working TrackChangeOptions. Spinner
	 * changes edit this copy at once, and prefs and the action manager see it only in save().
	 */
	public WordToGoPreferencesDialog(Context context, WordToGoPrefs prefs, ActionManager actionManager) {
		super (context, prefs);
		mContext = context;
		mActionManager = actionManager;

		// Save what we'll need from the preferences
		mTrackChangeOptions = new TrackChangeOptions(
			prefs.insertionColor,
			prefs.deletionColor,
			prefs.commentColor,
			prefs.formattingColor,
			prefs.trackChangesOptions);
		}

	/**
	 * Only marks the checkbox dirty. The checked state itself is read from the view in save().
	 */
	private CompoundButton.OnCheckedChangeListener mCheckChangeListener =
		new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				switch (view.getId()) {

					case R.id.wtg_pref_compress_tables_checkbox_id:
						mCompressTables.dirty = true;
						break;
					default:
						break;
					}
				}
			};

	private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
				case R.id.wtg_pref_insertions_spinner_id:
					// record selection
					mTrackChangeOptions.setInsertionType(position);
					mInsertions.dirty = true;
					break;
				case R.id.wtg_pref_insertion_color_spinner_id:
					// record selection and hide/show color selection button depending on choice
					mTrackChangeOptions.setInsertionColorByAuthor(position == 0);
					mInsertionColorSpinner.dirty = true;
					updateColorableVisibility(mInsertionColorButton, position);
					break;
				case R.id.wtg_pref_deletions_spinner_id:
					// record selection
					mTrackChangeOptions.setDeletionType(mapListPositionToDeletionType(position));
					mDeletions.dirty = true;
					break;
				case R.id.wtg_pref_deletion_color_spinner_id:
					// record selection and hide/show color selection button depending on choice
					mTrackChangeOptions.setDeletionColorByAuthor(position == 0);
					mDeletionColorSpinner.dirty = true;
					updateColorableVisibility(mDeletionColorButton, position);
					break;
				case R.id.wtg_pref_comment_color_spinner_id:
					// record selection and hide/show color selection button depending on choice
					mTrackChangeOptions.setCommentColorByAuthor(position == 0);
					mCommentColorSpinner.dirty = true;
					updateColorableVisibility(mCommentColorButton, position);
					break;
				default:
					break;
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Opening the picker does not mark anything dirty. Only a pick that differs from the current
	 * index does.
	 */
	private View.OnClickListener mColorButtonListener =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.wtg_pref_insertion_color_button_id:
						mInsertionColorButton.launchColorPicker();
						break;
					case R.id.wtg_pref_deletion_color_button_id:
						mDeletionColorButton.launchColorPicker();
						break;
					case R.id.wtg_pref_comment_color_button_id:
						mCommentColorButton.launchColorPicker();
						break;
					default:
						break;
				}
			}
		};

	/** Called when this dialog is first being created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature must be requested before content is set, or the window throws.
		setContentView(R.layout.wtg_preferences_dialog);

		// Must follow setContentView, since it looks up views in the inflated layout.
		matchWidgetTextStyles();

		// Widgets for all formats
		mCompressTables = new Checkable(R.id.wtg_pref_compress_tables_checkbox_id, ((WordToGoPrefs)mPrefs).compressTables);
		createFormatTypeSpinner(R.id.wtg_pref_format_for_new_files_spinner_id, R.array.wtg_formats);
		createNameAndInitialsFields(R.id.wtg_pref_name_text_id, R.id.wtg_pref_initials_text_id);
		mInsertions = new Spinnable(R.id.wtg_pref_insertions_spinner_id, mTrackChangeOptions.getInsertionType(), null, mSpinnerListener);
		// Color spinners show 0 for "by author" and 1 for a fixed color, matching the position ==
		// 0 test in the listener.
		mInsertionColorSpinner = new Spinnable(R.id.wtg_pref_insertion_color_spinner_id, mTrackChangeOptions.isInsertionColorByAuthor() ? 0 : 1, null, mSpinnerListener);
		// The stored RGB is converted to a palette index. The button works in indexes until
		// save().
		mInsertionColorButton = new Colorable(R.id.wtg_pref_insertion_color_button_id, mTrackChangeOptions.mInsertionColor);
		// Uses the inverse of the mapping applied when the deletion spinner changes.
		mDeletions = new Spinnable(R.id.wtg_pref_deletions_spinner_id, mapDeletionTypeToListPosition(mTrackChangeOptions.getDeletionType()), null, mSpinnerListener);
		mDeletionColorSpinner = new Spinnable(R.id.wtg_pref_deletion_color_spinner_id, mTrackChangeOptions.isDeletionColorByAuthor() ? 0 : 1, null, mSpinnerListener);
		mDeletionColorButton = new Colorable(R.id.wtg_pref_deletion_color_button_id, mTrackChangeOptions.mDeletionColor);
		mCommentColorSpinner = new Spinnable(R.id.wtg_pref_comment_color_spinner_id, mTrackChangeOptions.isCommentColorByAuthor() ? 0 : 1, null, mSpinnerListener);
		mCommentColorButton = new Colorable(R.id.wtg_pref_comment_color_button_id, mTrackChangeOptions.mCommentColor);

		Button ok = (Button) findViewById(R.id.wtg_preferences_ok_button_id);
    	ok.setOnClickListener	(
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// Save runs before dismiss so the dialog's widgets are still readable.
    				WordToGoPreferencesDialog.this.save();
    				WordToGoPreferencesDialog.this.dismiss();
    			}
    		});

    	Button cancel = (Button) findViewById(R.id.wtg_preferences_cancel_button_id);
    	cancel.setOnClickListener	(
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    				// Writes nothing; changes remain only in this dialog's working objects.
    				WordToGoPreferencesDialog.this.dismiss();
    			}
    		});
	}

	@Override
	protected void save() {
		// Set when any color changed. Together with the spinner dirty flags it decides whether the
		// encoded options are saved. The action manager gets the full options only when balloons
		// are shown or a comment color setting changed.
		boolean doOptionUpdate = false;

		// update each pref that has changed, and the action manager where needed
		if (mCompressTables.dirty) {
			((WordToGoPrefs)mPrefs).setCompressTables(mCompressTables.view.isChecked());
			// Each WordToGoPrefs setter saves the whole prefs file, so every dirty item costs a
			// separate write.
			mActionManager.setTableCompress(mCompressTables.view.isChecked());
		}

		// super will set mPref member with newFormat and name and initials values
		super.saveFormatType(); // no need to pass new spinner value, it's already in instance
		super.saveNameAndInitialsFields(R.id.wtg_pref_name_text_id, R.id.wtg_pref_initials_text_id);

		// The palette index goes back to RGB in both prefs and the working options, so the action
		// manager receives the same value.
		if (mInsertionColorButton.dirty) {
			((WordToGoPrefs)mPrefs).setInsertionColor(ColorUtils.getColorArray()[mInsertionColorButton.chosenColorIndex]);
			mTrackChangeOptions.mInsertionColor = ColorUtils.getColorArray()[mInsertionColorButton.chosenColorIndex];
			doOptionUpdate = true;
		}
		if (mDeletionColorButton.dirty) {
			((WordToGoPrefs)mPrefs).setDeletionColor(ColorUtils.getColorArray()[mDeletionColorButton.chosenColorIndex]);
			mTrackChangeOptions.mDeletionColor = ColorUtils.getColorArray()[mDeletionColorButton.chosenColorIndex];
			doOptionUpdate = true;
		}
		if (mCommentColorButton.dirty) {
			((WordToGoPrefs)mPrefs).setCommentColor(ColorUtils.getColorArray()[mCommentColorButton.chosenColorIndex]);
			mTrackChangeOptions.mCommentColor = ColorUtils.getColorArray()[mCommentColorButton.chosenColorIndex];
			doOptionUpdate = true;
		}

		// if anything changed, update prefs track change options value
		// and reset action manager track change options from instance
		if (doOptionUpdate || mInsertions.dirty || mDeletions.dirty ||
			mInsertionColorSpinner.dirty || mDeletionColorSpinner.dirty || mCommentColorSpinner.dirty) {

			// save prefs encoded TCOs value
			((WordToGoPrefs)mPrefs).setTrackChangeOptions(mTrackChangeOptions.mTrackChangesOptions);

			// update action manager author if there is a user name
			if (mPrefs.userName != null)
				mActionManager.setAuthor(mPrefs.userName);

			// only pass options on when balloons are shown or the comment color changed
			if (mActionManager.showTrackChangeBalloons() || mCommentColorButton.dirty || mCommentColorSpinner.dirty) {
				// sync show balloon value with action manager value
				mTrackChangeOptions.mShowBalloons = mActionManager.showTrackChangeBalloons();
				// send entire track change options to action manager
				mActionManager.setTrackChangeOptions(mTrackChangeOptions);
			}
		}

	}


	/**
	 * Uses the compress-tables checkbox as the style source for every label. This requires the
	 * layout to be set first.
	 */
	private void matchWidgetTextStyles() {
		// use the checkbox's text style for the preference labels
		CheckBox sourceWidget = (CheckBox)findViewById(R.id.wtg_pref_compress_tables_checkbox_id);

		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_format_for_new_files_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_name_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_insertions_label_id));

		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_initials_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_track_change_options_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_insertion_color_label_id));

		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_deletions_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_deletion_color_label_id));
		matchWidgetTextStyle(sourceWidget,
			(TextView) findViewById(R.id.wtg_pref_comment_color_label_id));
	}

	/**
	 * Positions 0-7 pass through unchanged, and later ones skip two type values: position 8 gives
	 * type 10, position 9 gives 11. Types 8 and 9 are never produced.
	 */
	private int mapListPositionToDeletionType(int trackChangeDeletionSpinnerPosition)
	{
		// list positions past 7 skip two deletion type values
		if (trackChangeDeletionSpinnerPosition > 7) {
			trackChangeDeletionSpinnerPosition = trackChangeDeletionSpinnerPosition + 2;
		}

		return trackChangeDeletionSpinnerPosition;
	}

	/**
	 * Inverse of the list-to-type mapping: type 10 gives position 8.
	 */
	private int mapDeletionTypeToListPosition(int trackChangeOpt)
	{
		// deletion types past 7 map two list positions back
		if (trackChangeOpt > 7) {
			trackChangeOpt = trackChangeOpt - 2;
		}

		return trackChangeOpt;
	}

	/**
	 * Position 0 hides the color button and any other position shows it. The view is touched only
	 * when visibility actually changes.
	 */
	private void updateColorableVisibility(Colorable cp, int selectedPosition) {
		// if the first item is selected, then choose automatic and hide color button, otherwise
		// show color selection button for selected color
		int visibility = View.GONE;

		if (selectedPosition != 0) {
			// Show the color picker since the user wants to override author color
			visibility = View.VISIBLE;
		}
		else
		{
			// don't show color picker since selected color is 'automatic'
			visibility = View.GONE;
		}

		int currentVisibility = cp.view.getVisibility();
		if (visibility != currentVisibility) {
			cp.view.setVisibility(visibility);
		}
	}

	/**
	 * Pairs a checkbox with a dirty flag so save() writes only what the user touched.
	 */
	private class Checkable {
	    private CheckBox view;
	    private boolean dirty;

	    Checkable(int id, boolean valueToCheck)
	    {
	    	view = (CheckBox)findViewById(id);
	    	dirty = false;
	    	view.setId(id);
	    	// The initial state is set before the listener is attached, so it does not mark the
	    	// box dirty.
	    	view.setChecked(valueToCheck);
	    	view.setOnCheckedChangeListener(mCheckChangeListener);
	    }
	}

	/**
	 * Public static, with the (Context, AttributeSet) constructor, so the layout can inflate it.
	 * It paints only a filled rectangle.
	 */
	public static class ColorPickerButton extends ImageView {
		private Paint mFillPaint = new Paint();
		private Rect mFillRect;
		private int mFillColor;

		public ColorPickerButton(Context context, AttributeSet attrs) {
			super(context,attrs);
			mFillPaint.setStyle(Paint.Style.FILL);
		}

		public void setFillColor(int color) {
			mFillColor = color;
			// Forcing alpha to 0xff makes colors with zero alpha, such as a stored 0, still
			// visible.
			mFillPaint.setColor(mFillColor | 0xff000000); // ensure alpha is solid
			invalidate();
		}

		@Override
		protected void onDraw(Canvas surface) {
			// The rectangle is sized once, from the size at first draw. A 40x30 view gives
			// (2,2,32,28), a wider right inset for the border.
			if (mFillRect == null) {
				// with border
				mFillRect = new Rect(2, 2, getWidth()-8, getHeight()-2);
			}
			// super.onDraw is not called, so any ImageView drawable is not drawn.
			surface.drawRect(mFillRect,mFillPaint);
		}
	}

	/**
	 * Keeps a palette index rather than an RGB value. save() converts it back.
	 */
	private class Colorable {
		private ColorPickerButton view;
		private boolean dirty;
		private int chosenColorIndex; // index of currently chosen color

		Colorable(int id, int clr) {
			view = (ColorPickerButton)findViewById(id);
			dirty = false;
			chosenColorIndex = ColorUtils.mapRGBToColorIndex(clr, ColorUtils.getColorArray());

			view.setOnClickListener(mColorButtonListener);
			// forcing alpha to be solid guarantees the fill color will appear
			view.setFillColor(ColorUtils.getColorArray()[chosenColorIndex] | 0xff000000);
		}

		void launchColorPicker() {
    		ColorPickerDialog colorPickerDialog = new ColorPickerDialog(mContext, ColorUtils.getColorArray(), chosenColorIndex, new ColorPickerDialog.OnColorPickedListener() {
    			@Override
    			public void onColorPicked(int pickedColorIndex)
    			{
    				// Re-picking the current color leaves dirty unchanged. Returning to the
    				// original color after a change still leaves it dirty.
    				if (pickedColorIndex != chosenColorIndex) {
    					dirty = true;
    				}
    				// picked color becomes new button color
    				chosenColorIndex = pickedColorIndex;
    				view.setFillColor(ColorUtils.getColorArray()[pickedColorIndex] | 0xff000000);
    			}
    		});

    		colorPickerDialog.show();
		}
	}
}
