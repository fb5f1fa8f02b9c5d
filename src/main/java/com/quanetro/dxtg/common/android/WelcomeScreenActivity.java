/*
 * Presents a start screen with open, create and recent-document choices and reports the choice
 * back to the launching activity through result codes. Launch parameters, including the recent
 * list and file browser settings, are decoded from the intent when its action is the welcome
 * action. Open starts the file browser for a result and relays its answer as code 4; picking an
 * existing recent file also returns code 4 with a file URI; create returns code 5; the back key
 * and dismissing the storage warning return code 6.
 */
package com.quanetro.dxtg.common.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;

import java.io.File;

public class WelcomeScreenActivity extends Activity {
	private WelcomeScreenParams mLaunchParameters;
	private RecognitionHelper mRecognitionHelper;

	
	
	private static class FileNotFoundLayout extends LinearLayout
	{
		private int mWidth;
		
		public FileNotFoundLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		/**
		 * Must be called before the dialog is shown; until then the reported minimum width is 0.
		 */
		protected void setWidth(int width)
		{
			mWidth = width;
		}
		
		// Reports the width given to setWidth as the minimum width, so the dialog isn't shrunk.
		@Override
		protected int getSuggestedMinimumWidth()
		{
			return mWidth;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome_screen_main);
		View mainLayout = findViewById(R.id.welcome_screen_layout_id);
		
		// Decode our incoming arguments.
		Intent launchIntent = getIntent();
		// Parameters are decoded only for the welcome action; the recent list adapter and the open
		// button both read mLaunchParameters, so they rely on this branch having run.
		if (launchIntent != null && launchIntent.getAction() != null && launchIntent.getAction().equals(ToGoActivity.ACTION_WELCOME)) {
		    mRecognitionHelper = new RecognitionHelper(this);
		    mLaunchParameters = new WelcomeScreenParams();
		    mLaunchParameters.deserializeFromIntent(launchIntent);
			setTitle(mLaunchParameters.applicationTitle);
		}
		
		// Set up click handlers.
		Button openButton = (Button) mainLayout.findViewById(R.id.welcome_screen_open_file_button_id);
		openButton.setOnClickListener(new android.view.View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        handleOpenFileRequest();
		    }
		});
		
		Button createButton = (Button) mainLayout.findViewById(R.id.welcome_screen_create_file_button_id);
		createButton.setOnClickListener(new android.view.View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		        handleNewFileRequest();
		    }
		});

		ListView recentDocsList = (ListView) findViewById(R.id.welcome_screen_recent_documents_list_id);
		recentDocsList.setAdapter(new RecentDocumentsListAdapter(this, mLaunchParameters.recentDocuments));
		recentDocsList.setOnItemClickListener(new RecentListClickListener());

		// Check for the case where the external (SD) card isn't accessible.
		String sdstate = Environment.getExternalStorageState();
		// Both mounted states, read-only included, count as accessible; any other state shows a
		// dialog whose dismissal closes this screen.
		if (! sdstate.equals(Environment.MEDIA_MOUNTED) &&
			! sdstate.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showNoSDCardDialog(sdstate);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 128 is the request code handleOpenFileRequest uses for the file browser; only its result
		// code 2 is acted on, and other results leave this screen open.
		if(requestCode == 128)
		{
			if(resultCode == 2)
			{
				try
				{
					// Pass this back to the ToGoActivity.
					Intent returnIntent = new Intent(data);
					// The browser's data intent is copied and returned under the same code 4 used
					// when opening a recent file.
					setResult(4, returnIntent);
					finish();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with code 6 instead of the default handling, the same code the
		// storage dialog returns.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(6);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void handleOpenFileRequest() {
		Intent fileBrowserIntent = new Intent(WelcomeScreenActivity.this, FileBrowserActivity.class);
		fileBrowserIntent.setAction(ToGoActivity.ACTION_BROWSE);
		mLaunchParameters.browserParams.serializeToIntent(fileBrowserIntent);
		
		startActivityForResult(fileBrowserIntent, 128);
	}

	private void handleNewFileRequest() {
		// New document requested.
		Intent returnIntent = new Intent();
		returnIntent.setAction(Intent.ACTION_VIEW);
		// Returns ACTION_VIEW with no data or type under code 5, whereas opening a file uses code
		// 4 with a URI.
		setResult(5, returnIntent);
		finish();
	}
	
	// Immediately opens a document in the list of recently-used documents.
	private void handleRecentFileRequest(int recentDocIndex) {
		String filename = mLaunchParameters.recentDocuments[recentDocIndex];
		File theFile = new File(filename);
		
		if(!theFile.exists())
		{
			// Check if the file itself exists.  If not, display a dialog and refuse to launch
			// the app.  Otherwise, report back to ToGoActivity.
			showFileNotFoundDialog(filename);
		}
		else
		{
			// Bounce this back to ToGoActivity.
			Intent returnIntent = new Intent();
			returnIntent.setAction(Intent.ACTION_VIEW);
			returnIntent.setDataAndType(Uri.parse("file://" + filename), RecognitionHelper.getFileMIMEType(filename));
			setResult(4, returnIntent);
		    finish();
		}		
	}

	private void showNoSDCardDialog(String sdstate) {
		final Dialog d = new Dialog(WelcomeScreenActivity.this);
		d.setContentView(R.layout.sdcard_not_found_dialog);
		d.setTitle(R.string.STR_NO_SDCARD_TITLE);
		
		TextView tv = (TextView)d.findViewById(R.id.sdcard_not_found_message_id);
		
		// States not listed here fall back to the no-card message.
		if(sdstate.equals(Environment.MEDIA_REMOVED) || sdstate.equals(Environment.MEDIA_BAD_REMOVAL)) {
			tv.setText(R.string.STR_NO_SDCARD);
		} else if(sdstate.equals(Environment.MEDIA_SHARED)) {
			tv.setText(R.string.STR_SHARED_SDCARD);
		} else if(sdstate.equals(Environment.MEDIA_UNMOUNTED) || sdstate.equals(Environment.MEDIA_UNMOUNTABLE)) {
			tv.setText(R.string.STR_UNMOUNTED_SDCARD);
		} else {
			tv.setText(R.string.STR_NO_SDCARD);
		}
		
		Button okButton = (Button)d.findViewById(R.id.sdcard_not_found_ok_button_id);
		okButton.setOnClickListener(
			new android.view.View.OnClickListener() {
				public void onClick(View v) {
					d.dismiss();
				}
			});
		
		// Dismissal by any means, not only the OK button, ends this screen with code 6.
		d.setOnDismissListener(
			new Dialog.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setResult(6);
					finish();
				}
			});
		
		d.show();
	}

	private void showFileNotFoundDialog(String filename)
	{
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.file_not_found_dialog);
		
		// Make the dialog nearly as wide as the screen.
		final WelcomeScreenActivity.FileNotFoundLayout dLayout = (FileNotFoundLayout) d.findViewById(R.id.file_not_found_layout_id);
		// Display width minus 20 pixels, so a 480-pixel display gives a 460-pixel minimum width.
		dLayout.setWidth(getWindowManager().getDefaultDisplay().getWidth() - 20);
		
		TextView messageView = (TextView) d.findViewById(R.id.file_not_found_message_path_id);
		messageView.setText(filename);
		
		Button okButton = (Button) d.findViewById(R.id.file_not_found_ok_button_id);
		okButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	private class RecentListClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position indexes straight into the recent document array that backs the
			// adapter.
			handleRecentFileRequest(position);
		}	
	}

	private class RecentDocumentsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private String[] mFileNames;

		public RecentDocumentsListAdapter(Context context, String[] filenames) {
			mInflater = LayoutInflater.from(context);
			mFileNames = filenames;
		}

		@Override
		public int getCount() {
			return mFileNames.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the path; the click listener works from the
			// position alone.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are inflated once and then reused; the ViewHolder kept in the tag avoids
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.welcome_screen_recentdoc_list_item, null);

				holder = new ViewHolder();
				holder.file_icon = (ImageView)convertView.findViewById(R.id.welcome_screen_recentdoc_file_icon_id);
				holder.file_name = (TextView)convertView.findViewById(R.id.welcome_screen_recentdoc_file_name_id);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String fullfilename = mFileNames[position];
			
			// Shows only the part after the last slash: /sdcard/docs/report.doc displays as
			// report.doc, and a name with no slash gives -1 + 1 = 0, so it is shown whole. The
			// icon is chosen from that short name.
			int pos = fullfilename.lastIndexOf('/');
			String displayName = fullfilename.substring(pos + 1);
			
			holder.file_name.setText(displayName);
			holder.file_icon.setImageBitmap(mRecognitionHelper.getFileIcon(displayName));

			return convertView;
		}

		private class ViewHolder {
			ImageView file_icon;
			TextView file_name;
		}
	}	
}
