/*
 * Shows a title-less save-as dialog prefilled from the current file path, or from pending name and
 * directory values, and reports the outcome to an OnButtonClickListener as SAVE_BUTTON,
 * CANCEL_BUTTON or BROWSE_BUTTON. The Save button and the Enter key both go through
 * validateAndDismiss. It reads the name and directory back from the dialog's views, adds the
 * original extension if it is missing, and hands the path to checkFilePath. checkFilePath either
 * alerts, asks before overwriting, or reports SAVE and dismisses. On an alert, or when the user
 * refuses to overwrite, the save-as dialog stays open for another try.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.FileUtils;

import java.io.File;

/**
 * Package-private helper; only the static show method is meant to be called from outside.
 */
class SaveAsDialog
{
	static final int SAVE_BUTTON = 1;
	static final int CANCEL_BUTTON = 2;
	static final int BROWSE_BUTTON = 3;

	interface OnButtonClickListener
	{
		public void onButtonClick(int button, String newFilePath);
	}
	
	/**
	 * Row separator view that draws a 2 px black horizontal line across its middle, inset 8 px
	 * from each side.
	 */
	public static class Spacer
		extends View
	{
		private Paint mPaint = new Paint();
		
		public Spacer(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// The line runs at getHeight()/2, so a 10 px tall view draws it at y = 5.
			canvas.drawLine(8, getHeight() / 2, getWidth() - 8, getHeight() / 2, mPaint);
		}
		
	}
	
	static void show(
			final Context context,
			final String filePath,
			final String pendingName,
			final String pendingDirectory,
			Bitmap productIcon,
			final OnButtonClickListener clickListener)
	{
		// Any failure while building the dialog is only printed, so no dialog appears and the
		// listener is never called.
		try {
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.save_as_dialog);
			
			ImageView icon = (ImageView)d.findViewById(R.id.save_as_app_icon_id);
			icon.setImageBitmap(productIcon);
			final EditText nameEdit = (EditText)d.findViewById(R.id.save_as_name_edit_id);
			// The file name from filePath is the default; a non-null pendingName replaces it
			// below.
			nameEdit.setText(FileUtils.getFilename(filePath));//	default
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter(){
				
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
				{
					// Only a single typed newline or carriage return counts as Enter; a
					// multi-character insertion that contains one passes through unchanged.
					if (source.length() == 1 && (source.charAt(0) == '\n' || source.charAt(0) == '\r'))
					{
						//	Enter key pressed; validate and save
						validateAndDismiss(context, d, filePath, clickListener);
						// Returning an empty string keeps the newline out of the name field.
						return "";
					}
					return source;
				}
			};
			nameEdit.setFilters(filters);
			if (pendingName != null)
			{
				nameEdit.setText(pendingName);
			}
			final TextView directoryView = (TextView) d.findViewById(R.id.save_as_browse_path_id);
			directoryView.setText(FileUtils.getDirname(filePath));//	default
			// A non-null pendingDirectory, such as one chosen through the browse link, replaces
			// the directory of filePath.
			if (pendingDirectory != null)
			{
				directoryView.setText(pendingDirectory);
			}
			TextView formatView = (TextView)d.findViewById(R.id.save_as_format_format_id);
			formatView.setText(FileUtils.getFormatString(filePath));

			Button ok = (Button) d.findViewById(R.id.save_as_save_button_id);
			ok.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					validateAndDismiss(context, d, filePath, clickListener);						
				}
				
			});
			
			Button discard = (Button) d.findViewById(R.id.save_as_cancel_button_id);
			discard.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// dismiss() does not fire the cancel listener below, so a tap on this button
					// reports CANCEL only once.
					clickListener.onButtonClick(SaveAsDialog.CANCEL_BUTTON, null);
					d.dismiss();					
				}
				
			});
			
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface di)
				{
					// Runs on back or outside-touch cancellation, which closes the dialog without
					// a button, and reports the same CANCEL with a null path.
					clickListener.onButtonClick(SaveAsDialog.CANCEL_BUTTON, null);
				}
			});

			//	setup 'file browser' link button
			LinearLayout browseLink = (LinearLayout)d.findViewById(R.id.save_as_browse_link_id);
			browseLink.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// Passes the typed name rather than a full path and closes the dialog, so the
					// caller can reopen it later with that text as pendingName.
					clickListener.onButtonClick(SaveAsDialog.BROWSE_BUTTON, nameEdit.getText().toString());
					d.dismiss();
				}
				
			});

			d.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void validateAndDismiss(
			final Context context,
			final Dialog dialog,
			final String originalFilePath,
			final OnButtonClickListener clickListener)
	{
		// The extension always comes from the original path, so the saved file keeps the original
		// format.
		String extension = FileUtils.getFileExtension(originalFilePath);

		EditText et = (EditText) dialog.findViewById(R.id.save_as_name_edit_id);
		// The name is trimmed, so input made only of spaces is treated as empty.
		String fileName = et.getText().toString().trim();
		TextView tv = (TextView) dialog.findViewById(R.id.save_as_browse_path_id);
		String directory = tv.getText().toString();
		
		// An empty name shows an alert and leaves the dialog open.
		if (fileName.length() == 0)
		{
			SimpleDialog.alert(context, DocsToGoDefs.mResources.getString(R.string.STR_SAVE_AS_FILE_NAME_NOT_SPECIFIED), null);
		}
		else
		{						
			// The comparison ignores case. With an original "report.doc", the input "draft"
			// becomes "draft.doc", "draft.DOC" is kept as typed, and "draft.txt" becomes
			// "draft.txt.doc".
			if (!extension.equalsIgnoreCase(FileUtils.getFileExtension(fileName)))
			{
				fileName += ("." + extension);
			}

			// The directory text is joined to the name with no separator added, so it must already
			// end with one.
			String fullFileName = directory + fileName;
			checkFilePath(context, dialog, fullFileName, clickListener);
		}		

	}

	/**
	 * Checks the target file and either reports SAVE_BUTTON and dismisses, asks before
	 * overwriting, or alerts and leaves the save-as dialog open.
	 */
	private static void checkFilePath(final Context context, final Dialog dialog, final String path, final OnButtonClickListener clickListener)
	{
		boolean fileNameOK = false;
		
		try
		{
			File f = new File(path);
			if (f.exists())
			{
				if (!f.canWrite())
				{
					SimpleDialog.alert(context, DocsToGoDefs.mResources.getString(R.string.STR_SAVE_AS_FILE_READONLY), null);
				}
				else
				{
					//	overwrite; confirm first
					SimpleDialog.askYesNo(context,
							DocsToGoDefs.mResources.getString(R.string.STR_SAVE_AS_FILE_EXISTS),
							new SimpleDialog.OnAnswerListener(){
								
								@Override
								public void onAnswer(int answer, boolean isBackButton)
								{
									if (answer == SimpleDialog.ANSWER_YES)
									{
										// Overwriting is reported only after Yes. No, or backing
										// out of the question, leaves the save-as dialog open for
										// another name.
										clickListener.onButtonClick(SAVE_BUTTON, path);
										dialog.dismiss();
									}
									else
									{
										//	do nothing and let the save as dialog remain.
									}
								}
							}//	inner class
					);
				}
			}
			else
			{
				fileNameOK = true;
			}
		}
		catch (Throwable e)
		{
			// Any exception raised while checking the file is shown as an invalid file name.
			SimpleDialog.alert(context, DocsToGoDefs.mResources.getString(R.string.STR_INVALID_FILENAME), null);
		}
		
		// The report happens outside the try block, so an exception thrown by the listener is not
		// misreported as an invalid file name.
		if (fileNameOK)
		{
			clickListener.onButtonClick(SAVE_BUTTON, path);
			dialog.dismiss();
		}

	}
	
}
