/*
 * Shows a dialog where the user picks up to three sort columns, each ascending or descending, and
 * says whether the first row is a header. It then writes those choices into the shared UISortInfo
 * and asks the ActionManager to sort. onCreate wires the views, then setUpChoiceArrays builds two
 * label sets, one from getColumnNames and one from getColumnValues. calculateVisibleFields then
 * binds one set or the other to the three column spinners, depending on the header check box. The
 * arrays must exist before calculateVisibleFields reads them. OK saves and sorts, then reports
 * answer 1; Cancel reports answer 2 and leaves the sort info as it was.
 */
package com.quanetro.dxtg.stg.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.android.SimpleDialog;
import com.quanetro.dxtg.stg.ActionManager;
import com.quanetro.dxtg.stg.UISortInfo;

import java.util.ArrayList;

public class FormatSortDialog extends Dialog
{
    /**
     * Read for column labels and range texts, and written by save() just before the OK button
     * hands it to mActionManager.sort.
     */
    private UISortInfo mSortInfo;
    private ActionManager mActionManager;
    private Spinner mSortByColumn1;
    private Spinner mSortByColumn2;
    private Spinner mSortByColumn3;
    private Spinner mSortType1;
    private Spinner mSortType2;
    private Spinner mSortType3;
    private CheckBox mHeaderCheckBox;
    /**
     * Also chooses which label set calculateVisibleFields binds, and save() copies it into
     * mSortInfo.mUseHeaderRow.
     */
    public boolean mHeaderRowChecked = false; // keep track of the check box at all times
    private TextView mRangeText;
    /**
     * The *Values arrays come from getColumnValues and the *Names arrays from getColumnNames. The
     * ThenBy arrays carry one extra leading "(none)" entry, and the *Values arrays stay null
     * unless headerRowPossible() held in setUpChoiceArrays.
     */
    private String[] mSortByValues;
    private String[] mThenByValues;
    private String[] mThenBy2Values;
    private String[] mSortByNames;
    private String[] mThenByNames;
    private String[] mThenBy2Names;
    private SimpleDialog.OnAnswerListener mOnAnswerListener;

    /**
     * Only stores the collaborators; no views exist until onCreate runs.
     */
    public FormatSortDialog(Context context, UISortInfo sortInfo, ActionManager actionManager, SimpleDialog.OnAnswerListener onAnswerListener)
    {
        super(context);
        mSortInfo = sortInfo;
        mActionManager = actionManager;
        mOnAnswerListener = onAnswerListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stg_format_sort_dialog);
        // Requiring headerRowPossible() keeps the box from starting checked when the *Values
        // arrays will never be built.
        mHeaderRowChecked = mSortInfo.mFirstRowInSelection && headerRowPossible(); // copy the original default value first
        View mainView = findViewById(R.id.stg_format_sort_dialog_id);

        // extend the labels
        TextView tempText = (TextView)mainView.findViewById(R.id.sort_range_label_id);
        // Each label keeps its layout text and gains a ": " suffix, for example "Sort by" becomes
        // "Sort by: ".
        tempText.setText(tempText.getText() + ": ");
        tempText = (TextView)mainView.findViewById(R.id.sort_by_label_id);
        tempText.setText(tempText.getText() + ": ");
        tempText = (TextView)mainView.findViewById(R.id.then_by_1_label_id);
        tempText.setText(tempText.getText() + ": ");
        tempText = (TextView)mainView.findViewById(R.id.then_by_2_label_id);
        tempText.setText(tempText.getText() + ": ");
        
        // references
        mRangeText = (TextView)mainView.findViewById(R.id.sort_range_text_id);
        mHeaderCheckBox = (CheckBox) mainView.findViewById(R.id.sort_header_check_box);
        mHeaderCheckBox.setChecked(mHeaderRowChecked);
        mHeaderCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Unchecking always clears the flag. Checking is undone when there are no column
                // values, so mHeaderRowChecked is true only when the *Values arrays exist. In both
                // cases the spinners are rebound to match.
                if(mHeaderCheckBox.isChecked() == true)
                {
                    if(headerRowPossible())
                        mHeaderRowChecked = true;
                    else // can't possibly be checked without any names/values...
                        mHeaderCheckBox.setChecked(false);
                }
                else
                    mHeaderRowChecked = false;
                calculateVisibleFields();
            }            
        });
        mSortByColumn1 = (Spinner)mainView.findViewById(R.id.sort_by_column_1);
        mSortByColumn2 = (Spinner)mainView.findViewById(R.id.sort_by_column_2);
        mSortByColumn3 = (Spinner)mainView.findViewById(R.id.sort_by_column_3);
        mSortType1 = (Spinner)mainView.findViewById(R.id.sort_type_spinner_1);
        mSortType2 = (Spinner)mainView.findViewById(R.id.sort_type_spinner_2);
        mSortType3 = (Spinner)mainView.findViewById(R.id.sort_type_spinner_3);

        // sortType spinners
        ArrayList<String> sortTypeList = new ArrayList<String>(); 
        sortTypeList.add(DocsToGoDefs.mResources.getString(R.string.STR_ASCENDING));
        sortTypeList.add(DocsToGoDefs.mResources.getString(R.string.STR_DESCENDING));
        // One adapter is shared by all three type spinners, so position 0 is ascending and 1 is
        // descending for each; getSortType1..3 return those positions unchanged.
        ArrayAdapter<String> sortTypeArrayAdapter = new ArrayAdapter<String>(getContext(), 
                android.R.layout.simple_spinner_item, sortTypeList);
        sortTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSortType1.setAdapter(sortTypeArrayAdapter);
        mSortType2.setAdapter(sortTypeArrayAdapter);
        mSortType3.setAdapter(sortTypeArrayAdapter);

        // OK button
        Button ok = (Button)mainView.findViewById(R.id.sort_ok_button_id);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // save() must run first so that sort() sees the current spinner choices. The
                // listener then gets answer 1 before the dialog closes.
                save();
                mActionManager.sort(mSortInfo);
                mOnAnswerListener.onAnswer(1, false);
                dismiss();
            }
        });

        // CANCEL button
        Button cancel = (Button)mainView.findViewById(R.id.sort_cancel_button_id);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Nothing is saved, so mSortInfo keeps whatever it held when the dialog opened.
                mOnAnswerListener.onAnswer(2, false);
                dismiss();
            }
        });

        // Builds the label arrays before calculateVisibleFields binds them.
        setUpChoiceArrays();
        calculateVisibleFields();
    }
    
    /**
     * Rebinds all three column spinners and the range text to either the values set (header
     * checked) or the names set. Both sets have the same shape, one entry per column and a leading
     * "(none)" on spinners 2 and 3, so the getSortBySelection offsets hold either way.
     */
    private void calculateVisibleFields()
    {
        if(mHeaderRowChecked)
        {
            ArrayAdapter<String> sortByValuesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mSortByValues);
            sortByValuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn1.setAdapter(sortByValuesAdapter);

            ArrayAdapter<String> thenByValuesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mThenByValues);
            thenByValuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn2.setAdapter(thenByValuesAdapter);

            ArrayAdapter<String> thenBy2ValuesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mThenBy2Values);
            thenBy2ValuesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn3.setAdapter(thenBy2ValuesAdapter);

            // The range text switches with the label set: mValuesRange when the header is used,
            // mNamesRange otherwise.
            mRangeText.setText(mSortInfo.mValuesRange);
        }
        else
        {
            ArrayAdapter<String> sortByNamesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mSortByNames);
            sortByNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn1.setAdapter(sortByNamesAdapter);

            ArrayAdapter<String> thenByNamesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mThenByNames);
            thenByNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn2.setAdapter(thenByNamesAdapter);

            ArrayAdapter<String> thenBy2NamesAdapter = new ArrayAdapter<String>(getContext(), 
                    android.R.layout.simple_spinner_item, mThenBy2Names);
            thenBy2NamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortByColumn3.setAdapter(thenBy2NamesAdapter);

            mRangeText.setText(mSortInfo.mNamesRange);
        }    	
    }

    /**
     * With three names {A, B, C}, mSortByNames stays {A, B, C} and both then-by arrays become
     * {"(none)", A, B, C}, length 4. So then-by position p means column p - 1.
     */
    private void setUpChoiceArrays()
    {
        mSortByNames = mSortInfo.getColumnNames();
        mThenByNames = new String[mSortByNames.length + 1];
        mThenBy2Names = new String[mSortByNames.length + 1];

        mThenByNames[0] = "(" + DocsToGoDefs.mResources.getString(R.string.STR_NONE) + ")";
        mThenBy2Names[0] = "(" + DocsToGoDefs.mResources.getString(R.string.STR_NONE) + ")";
        for(int i = 0; i < mSortByNames.length; ++i)
        {
            mThenByNames[i+1] = mSortByNames[i]; // skipping over the extra index zero
            mThenBy2Names[i+1] = mSortByNames[i]; // skipping over the extra index zero
        }
        // When this is false the *Values arrays stay null. The check box guard keeps
        // mHeaderRowChecked false in that case, so calculateVisibleFields never binds them.
        if(headerRowPossible())
        {
            mSortByValues = mSortInfo.getColumnValues();
            mThenByValues = new String[mSortByValues.length + 1];
            mThenBy2Values = new String[mSortByValues.length + 1];

            mThenByValues[0] = "(" + DocsToGoDefs.mResources.getString(R.string.STR_NONE) + ")";
            mThenBy2Values[0] = "(" + DocsToGoDefs.mResources.getString(R.string.STR_NONE) + ")";
            for(int i = 0; i < mSortByValues.length; ++i)
            {
                mThenByValues[i+1] = mSortByValues[i]; // skipping over the extra index zero
                mThenBy2Values[i+1] = mSortByValues[i]; // skipping over the extra index zero
            }
        }
    }
    
    /**
     * True only when getColumnValues() returns an array whose first element is non-null. The
     * getter is called up to twice.
     */
    private boolean headerRowPossible()
    {
    	// not possible if there's no array or its first entry is empty
    	return (mSortInfo.getColumnValues() == null || mSortInfo.getColumnValues()[0] == null) ? false : true;
    }

    /**
     * Writes the header flag, three column indexes and three sort type indexes into mSortInfo.
     * Column indexes are zero-based, and -1 means no column was chosen for spinners 2 or 3.
     */
    public void save()
    {
        mSortInfo.mUseHeaderRow = mHeaderRowChecked;
        
        mSortInfo.setSortColIndecies(getSortBySelection1(), 
                getSortBySelection2(), 
                getSortBySelection3());
        mSortInfo.setSortTypeIndecies(getSortType1(), getSortType2(), getSortType3());
        
        if(mSortInfo.mCancelled == true)
            {
            }
    }

    /**
     * The first spinner has no "(none)" entry, so its position already is the column index.
     */
    public int getSortBySelection1()
    {
        return mSortByColumn1.getSelectedItemPosition();
    }

    /**
     * Subtracting one undoes the leading "(none)": choosing "(none)" gives -1, and choosing the
     * first column (position 1) gives 0.
     */
    public int getSortBySelection2()
    {
        return mSortByColumn2.getSelectedItemPosition() - 1;
    }

    public int getSortBySelection3()
    {
        return mSortByColumn3.getSelectedItemPosition() - 1;
    }

    /**
     * 0 for ascending and 1 for descending, following the shared adapter's order.
     */
    public int getSortType1()
    {
        return mSortType1.getSelectedItemPosition();
    }

    public int getSortType2()
    {
        return mSortType2.getSelectedItemPosition();
    }

    public int getSortType3()
    {
        return mSortType3.getSelectedItemPosition();
    }
}
