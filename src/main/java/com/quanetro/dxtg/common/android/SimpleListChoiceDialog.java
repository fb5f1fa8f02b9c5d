/*
 * Shows a list of labelled choices in a dialog and reports the index of the picked one to an
 * OnListItemClickListener, which then dismisses the dialog. The adapter builds one row view per
 * choice in advance and returns those same views, with no recycling. Each row can show a check
 * box, a radio button or neither, depending on the select mode. A selection arrives either as a
 * row tap, which gives the list position, or as a check change, which gives the box's id. The id
 * is set to the row index, so both give the same number. show links the listener to its dialog
 * before showing it.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;

public class SimpleListChoiceDialog
{
	public static final int SELECT_MODE_CHECK = 1;
	public static final int SELECT_MODE_RADIO = 2;
	public static final int SELECT_MODE_NONE = 3;

	/**
	 * Supplies the text shown for one list row.
	 */
	public static interface SimpleListItem
	{
		public String getLabel();
	}

	public static class SimpleStringListItem implements SimpleListItem
	{
		private String string;
		
		public SimpleStringListItem(String string)
		{
			this.string = string;
		}
		
		@Override
		public String getLabel()
		{
			return string;
		}
		
	}
	
	/**
	 * Receives both row taps and check-box or radio-button changes. mParentDialog is set by show,
	 * so an instance must be passed to show before any event can reach it.
	 */
	public static abstract class OnListItemClickListener
		implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
	{
		private Dialog mParentDialog;

		@Override
		public void onItemClick(AdapterView<?> listAdapterView, View clickedView, int position, long id)
		{
			onListItemClick(position);
			// Every selection closes the dialog, so at most one choice is reported per showing.
			mParentDialog.dismiss();
		}

		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked)
		{
			// The box's id was set to its row index by the adapter, so getId() gives the position.
			onListItemClick(view.getId());
			mParentDialog.dismiss();
		}

		public abstract void onListItemClick(int position);
	}

	/**
	 * Holds a prebuilt row view for each choice; getItem returns that view rather than the choice
	 * object.
	 */
	private static class SimpleListChoiceAdapter
		extends BaseAdapter
	{

		private View[] mChoiceViews;

		public SimpleListChoiceAdapter(Context context, SimpleListItem[] choices,
				int defaultChoice, int selectMode,
				OnListItemClickListener onItemClickListener)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			
			mChoiceViews = new View[choices.length];
			
			for (int i = 0 ; i < mChoiceViews.length ; i++)
			{
				mChoiceViews[i] = inflater.inflate(R.layout.list_dialog_item, null);
				TextView tv = (TextView) mChoiceViews[i].findViewById(R.id.list_dialog_itemtext_id);
				tv.setText(choices[i].getLabel());
				if (selectMode == SELECT_MODE_CHECK)
				{
					CheckBox cb = (CheckBox) mChoiceViews[i].findViewById(R.id.list_dialog_itemcheckbox_id);
					cb.setVisibility(View.VISIBLE);
					// The default box is checked before the listener is attached, so the initial
					// check does not report a choice and close the dialog. A defaultChoice outside
					// 0 to length-1, such as -1, leaves every box unchecked.
					cb.setChecked(i == defaultChoice);
					// The id carries the row index that onCheckedChanged reads back as the
					// position.
					cb.setId(i);
					cb.setOnCheckedChangeListener(onItemClickListener);
				}
				else if (selectMode == SELECT_MODE_RADIO)
				{
					RadioButton rb = (RadioButton) mChoiceViews[i].findViewById(R.id.list_dialog_itemradio_id);
					rb.setVisibility(View.VISIBLE);
					rb.setChecked(i == defaultChoice);
					rb.setId(i);
					rb.setOnCheckedChangeListener(onItemClickListener);
				}
				else	//	none
				{
					// Without a box, each row gets 5 px more padding on the left and right and 10
					// px more on the top and bottom.
					mChoiceViews[i].setPadding(
							mChoiceViews[i].getPaddingLeft() + 5,
							mChoiceViews[i].getPaddingTop() + 10,
							mChoiceViews[i].getPaddingRight() + 5,
							mChoiceViews[i].getPaddingBottom() + 10);
				}
			}
		}
                            
		@Override
		public int getCount() { return mChoiceViews.length; }

		@Override
		public Object getItem(int position) { return mChoiceViews[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { return mChoiceViews[position]; }
		
	}
	
	public static void show(Context context, String title,
			SimpleListItem[] choices, int defaultChoice, int selectMode,
			OnListItemClickListener clickListener)
	{
		try
		{
			final Dialog d = new Dialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.list_dialog_layout);
			
			// A null title leaves the title view in the state the layout sets.
			if (title != null)
			{
				TextView titleView = (TextView)d.findViewById(R.id.list_dialog_title_id);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
			
			ListView lv = (ListView)d.findViewById(R.id.list_dialog_list_id);
			SimpleListChoiceAdapter adapter = new SimpleListChoiceAdapter(context, choices, defaultChoice, selectMode, clickListener);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(clickListener);
			
			// If the same listener is reused for another show call, this points it at the newest
			// dialog.
			clickListener.mParentDialog = d;
			
			d.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps each string in a SimpleStringListItem and delegates to the other show overload. A
	 * failure in either overload is only printed, and no dialog appears.
	 */
	public static void show(Context context, String title,
			String[] choices, int defaultChoice, int selectMode,
			OnListItemClickListener clickListener)
	{
		try
		{
			int choiceCount = choices.length;
			SimpleStringListItem[] itemChoices = new SimpleStringListItem[choiceCount];
			for (int i = 0 ; i < choiceCount ; i++)
			{
				itemChoices[i] = new SimpleStringListItem(choices[i]);
			}
			
			show(context, title, itemChoices, defaultChoice, selectMode, clickListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
