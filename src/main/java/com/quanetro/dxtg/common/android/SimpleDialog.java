/*
 * Static helpers that each show a small title-less dialog holding a message and a set of buttons,
 * then report the user's choice through a listener. Each call builds a fresh Dialog. Every button
 * calls the listener and then dismisses the dialog. A back or outside-touch cancellation reports
 * through OnCancelListener with isBackButton set to true. dismiss() does not trigger the cancel
 * listener, so each way of closing the dialog reports exactly once. All three question variants
 * share simple_question_layout and switch the visibility of its Yes, No, OK and Cancel buttons to
 * form their button sets.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;

public class SimpleDialog
{
	/**
	 * Answer codes passed to OnAnswerListener.onAnswer. Each question method can return only a
	 * subset of them.
	 */
	public static final int ANSWER_YES = 1;
	public static final int ANSWER_NO = 2;
	public static final int ANSWER_OK = 3;
	public static final int ANSWER_CANCEL = 4;
	
	/**
	 * isBackButton is true only when the dialog was cancelled rather than closed by a button,
	 * which lets callers tell the two apart.
	 */
	public interface OnAnswerListener
	{
		public void onAnswer(int answer, boolean isBackButton);
	}
	
	public interface OnDismissListener
	{
		public void onDismiss();
	}
	
	/**
	 * Shows the message with a single OK button. onDismissListener may be null; if it is given, it
	 * runs on OK and on cancellation alike.
	 */
	public static void alert(Context context, String message, final OnDismissListener onDismissListener)
	{
		try
		{
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.simple_dialog_layout);
			
			TextView tv = (TextView)d.findViewById(R.id.simple_dialog_message_id);
			tv.setText(message);
			
			Button ok = (Button)d.findViewById(R.id.simple_dialog_ok_button_id);
			ok.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					// The listener is called before dismiss(), so it runs while the alert is still
					// showing.
					if (onDismissListener != null)
						onDismissListener.onDismiss();
					d.dismiss();
				}
				
			});
			
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface di)
				{
					if (onDismissListener != null)
						onDismissListener.onDismiss();
				}
			});

			// If anything fails while building the alert, the error is only printed and no alert
			// is shown, so onDismiss never fires.
			d.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * Asks a Yes/No question. onAnswerListener must not be null, because every path calls it
	 * without a check.
	 */
	public static void askYesNo(Context context, String message, final OnAnswerListener onAnswerListener)
	{
		try
		{
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.simple_question_layout);
			
			TextView tv = (TextView)d.findViewById(R.id.simple_dialog_message_id);
			tv.setText(message);
			
			Button yes = (Button)d.findViewById(R.id.simple_dialog_yes_button_id);
			yes.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_YES, false);
					d.dismiss();
				}
				
			});
			
			Button no = (Button)d.findViewById(R.id.simple_dialog_no_button_id);
			no.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_NO, false);
					d.dismiss();
				}
				
			});
			
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface di)
				{
					// A back or outside-touch cancellation is reported as NO, with isBackButton
					// set to true so it can be told apart from a tap on No.
					onAnswerListener.onAnswer(ANSWER_NO, true);
				}
			});
			
			d.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same as askYesNo but with a third Cancel button, so a back cancellation can be reported
	 * separately from No.
	 */
	public static void askYesNoCancel(Context context, String message, final OnAnswerListener onAnswerListener)
	{
		try
		{
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.simple_question_layout);
			
			TextView tv = (TextView)d.findViewById(R.id.simple_dialog_message_id);
			tv.setText(message);
			
			Button yes = (Button)d.findViewById(R.id.simple_dialog_yes_button_id);
			yes.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_YES, false);
					d.dismiss();
				}
				
			});
			
			Button no = (Button)d.findViewById(R.id.simple_dialog_no_button_id);
			no.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_NO, false);
					d.dismiss();
				}
				
			});
			
			Button cancel = (Button)d.findViewById(R.id.simple_dialog_cancel_button_id);
			// The Cancel button is made visible here, while askYesNo leaves it in whatever state
			// the layout sets.
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_CANCEL, false);
					d.dismiss();
				}
				
			});

			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface di)
				{
					// Unlike askYesNo, a back cancellation here maps to CANCEL rather than NO.
					onAnswerListener.onAnswer(ANSWER_CANCEL, true);
				}
			});
			
			d.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reuses the question layout, hiding Yes and No and showing OK and Cancel, so only ANSWER_OK
	 * or ANSWER_CANCEL can be reported.
	 */
	public static void askOkCancel(Context context, String message, final OnAnswerListener onAnswerListener)
	{
		try
		{
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.simple_question_layout);
			
			TextView tv = (TextView)d.findViewById(R.id.simple_dialog_message_id);
			tv.setText(message);
			
			//	hide Yes/No
			Button btn = (Button)d.findViewById(R.id.simple_dialog_yes_button_id);
			// GONE rather than INVISIBLE, so the hidden buttons take no room in the row.
			btn.setVisibility(View.GONE);
			btn = (Button)d.findViewById(R.id.simple_dialog_no_button_id);
			btn.setVisibility(View.GONE);

			//	show Ok/Cancel
			Button ok = (Button)d.findViewById(R.id.simple_dialog_ok_button_id);
			ok.setVisibility(View.VISIBLE);
			ok.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_OK, false);
					d.dismiss();
				}
				
			});
			
			Button cancel = (Button)d.findViewById(R.id.simple_dialog_cancel_button_id);
			cancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v)
				{
					onAnswerListener.onAnswer(ANSWER_CANCEL, false);
					d.dismiss();
				}
				
			});
			
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface di)
				{
					// A back or outside-touch cancellation reports CANCEL with isBackButton set to
					// true.
					onAnswerListener.onAnswer(ANSWER_CANCEL, true);
				}
			});
			
			d.show();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
}
