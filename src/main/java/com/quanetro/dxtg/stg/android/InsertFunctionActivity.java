/*
 * Lists spreadsheet functions for a chosen category in sorted order and returns the one the user
 * taps to the calling activity. initFunctionListField fetches the category's function indexes from
 * FormulaEntry and insertion-sorts them by Locale.functionNames, using a binary search to find
 * each slot. It then builds the display strings in that same order, so a list position indexes
 * both mSortedFunctionIndexes and mFunctionList. The list adapter reads mFunctionList on each
 * call, so choosing a category rebuilds the array and refreshes the list. A tap returns the
 * function index, its display string and the overwrite flag passed in by the launching intent.
 */
package com.quanetro.dxtg.stg.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.stg.FormulaEntry;
import com.quanetro.dxtg.stg.Locale;

public class InsertFunctionActivity extends Activity
{
	// keys for creation intent/bundle
	static String EXTRA_INPUT_OVERWRITE = "inputOW";
	// keys for return intent/bundle
	static String EXTRA_FUNCTION_INDEX = "funcI";
	static String EXTRA_FUNCTION_STRING = "funcS";
	
    /**
     * Holds FormulaEntry function indexes in name order, and only the first mSortedFunctionCount
     * slots are valid. A category must not supply more indexes than getMaxFunctionCount().
     */
    private int[] mSortedFunctionIndexes = new int[FormulaEntry.getMaxFunctionCount()];
    private int mSortedFunctionCount = 0;
    /**
     * Runs parallel to mSortedFunctionIndexes: entry i is the display string for the function in
     * slot i.
     */
    private String[] mFunctionList = null;
    private String[] mCategoryList = null;
    private Resources mResources;
	/**
	 * Read from the launching intent and handed back unchanged in the result, so the caller gets
	 * its own setting back.
	 */
	private boolean mInputOverwritePassthrough = false;

	private AdapterView.OnItemSelectedListener mCategoryListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The adapter reads mFunctionList on every getCount/getView call, so replacing the
			// array and notifying the adapter is what shows the new category. setSelection(0) scrolls
			// back to the top.
			initFunctionListField(position);
			ListView functionList = (ListView)findViewById(R.id.insert_function_function_list_id);
			((BaseAdapter)functionList.getAdapter()).notifyDataSetChanged();
			functionList.setSelection(0);
			functionList.invalidate();
			functionList.invalidateViews();
		}

		public void onNothingSelected(AdapterView<?> adapterView)
		{

		}
	};

	private AdapterView.OnItemClickListener mFunctionListener =  new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// Valid because both arrays were filled in the same order by initFunctionListField.
			int functionIndex = mSortedFunctionIndexes[position];
            String functionString = mFunctionList[position];

			Intent returnIntent = new Intent();
			returnIntent.putExtra(EXTRA_FUNCTION_INDEX, functionIndex);
			returnIntent.putExtra(EXTRA_FUNCTION_STRING, functionString);
			returnIntent.putExtra(EXTRA_INPUT_OVERWRITE, mInputOverwritePassthrough);
			// The caller receives RESULT_OK with all three extras, and finish() closes this
			// activity.
			setResult(RESULT_OK, returnIntent); 
			finish();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.stg_function_dialog);
        setTitle(R.string.STR_MENU_INSERT_FUNCTION);
        
        mResources = getResources();

        // This must run before the adapter is attached, since getCount reads mFunctionList.length
        // and the field starts out null.
        initFunctionListField(0); // All
       
        ListView functionList = (ListView)findViewById(R.id.insert_function_function_list_id);
        functionList.setAdapter(new FunctionListAdapter(this));
		functionList.setOnItemClickListener(mFunctionListener);
		
        Spinner categorySpinner = (Spinner) findViewById(R.id.insert_function_category_spinner_id);

        // A spinner position is passed straight to initFunctionListField as the category index, so
        // this order sets which category each entry requests.
        mCategoryList = getCategoryArray();

        // category spinner
        ArrayAdapter<String> sortTypeArrayAdapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_spinner_item, mCategoryList);
        sortTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(sortTypeArrayAdapter);
        categorySpinner.setOnItemSelectedListener(mCategoryListener);

        // get extra from intent
        Intent creationIntent = getIntent();
        // If the extra is absent the flag stays false.
        if (creationIntent != null)
        	mInputOverwritePassthrough = creationIntent.getBooleanExtra(EXTRA_INPUT_OVERWRITE, false);
    }

	/**
	 * Rebuilds mSortedFunctionIndexes and mFunctionList for one category. Each string is fetched
	 * by adding the function's FUNC_PARAM_MAP entry, minus one, to the fixed base id. When the
	 * locale separator is not a comma, every comma in the string is replaced, so with ';' a comma
	 * in the text becomes ';'.
	 */
	private void initFunctionListField(int categoryIndex)
    {
    	// start with indices from FormulaEntry
        sortFunctionIndexes(FormulaEntry.getSupportedFunctionIndexes(categoryIndex));
        
        String[] listObjects = new String[mSortedFunctionCount];
        for(int i = 0; i < mSortedFunctionCount; ++i)
        {
        	listObjects[i] = mResources.getString(2131166102 + 
        			FUNC_PARAM_MAP[mSortedFunctionIndexes[i]] - 1);
        	// use the locale's argument separator
        	if(Locale.argumentSeparator != ',')
        		listObjects[i] = listObjects[i].replace(',', Locale.argumentSeparator);
        }
        // Published only after every entry is filled, so the adapter never sees a half-built
        // array.
        mFunctionList = listObjects;
    }

    private class FunctionListAdapter extends BaseAdapter
	{
        private LayoutInflater mInflater;
        
        public FunctionListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * Reads the field on every call; this is what lets a new category appear after
         * notifyDataSetChanged.
         */
        public int getCount()
        {
            return mFunctionList.length;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;					                
            // Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.stg_function_list_item, null);
                
                holder = new ViewHolder();
                holder.function_string = (TextView)convertView.findViewById(R.id.insert_function_list_item_id);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.function_string.setText(mFunctionList[position]);

            return convertView;
        }
    
        private class ViewHolder
        {
            TextView function_string;
        }
	}

	/**
	 * Insertion sort: for each supported index it finds the slot by name, shifts the tail up one
	 * place with System.arraycopy (which handles overlapping ranges), and stores the index there.
	 * Example: with sorted names [ABS, SUM] and new MAX, findInsertPos returns 1, SUM moves to
	 * slot 2 and MAX goes into slot 1, making the count 3. The count restarts at 0, so the
	 * previous category's entries are overwritten.
	 */
	private void sortFunctionIndexes(int[] supportedFunctionIndexes) {

        int functionCount = supportedFunctionIndexes.length;
        mSortedFunctionCount = 0;
        
		for (int i = 0; i < functionCount; i++) {

			int insertPos = findInsertPos(Locale.functionNames[supportedFunctionIndexes[i]], mSortedFunctionIndexes, 0,
					mSortedFunctionCount);

			// insert sorted functions into an array
			// copy one item up to make room for function
			System.arraycopy(mSortedFunctionIndexes, insertPos, mSortedFunctionIndexes, insertPos + 1, mSortedFunctionCount - insertPos);
			mSortedFunctionIndexes[insertPos] = supportedFunctionIndexes[i];
			mSortedFunctionCount++;
		}
	}

	// binary search for position to insert function
	private int findInsertPos(char[] newFunctionName, int[] sortedFunctionIndexes, int startPos, int endPos) {
		// Binary search over positions startPos to endPos - 1. Trace for MAX in [ABS, SUM]: mid 0
		// compares greater, so first becomes 1; mid 1 compares less, so last becomes 0. The loop
		// ends with diff < 0 and returns 1. On an exact match it returns the matching position, so
		// the new entry goes in front of the equal one.
		int midPoint = 0;
		int diff = 0;
		boolean found = false;
		int firstPos = startPos;
		int lastPos = endPos - 1; // last index

		// An empty range has nothing to compare, so the new entry goes at startPos.
		if (firstPos < endPos) { // have to check in case functionCount is zero

			while ((firstPos <= lastPos) && (!found)) {
				midPoint = (firstPos + lastPos) / 2;
				char[] functionName = Locale.functionNames[sortedFunctionIndexes[midPoint]];

				diff = strCompareIgnoreAccent(newFunctionName, functionName);
				if (diff == 0)
					found = true; // match
				else if (diff < 0)
					lastPos = midPoint - 1;
				else
					firstPos = midPoint + 1;
			}
			if ((firstPos > lastPos) && (diff >= 0))
				return midPoint + 1; // use after last match

			return midPoint;
		}

		return startPos; // no positions yet
	}
	
	/**
	 * Compares char codes position by position and returns -1, 0 or 1. When one name is a prefix
	 * of the other, the shorter one sorts first: "N" against "NB" leaves diff at -1, while "NB"
	 * against "N" sets it to 1.
	 */
	private int strCompareIgnoreAccent(char[] str1, char[] str2)
	{
		int diff = -1;
		int len1 = str1.length;
		int len2 = str2.length;
		int length = Math.min(len1, len2);

		for (int index = 0; index < length; index++) {
			char str1_ch = str1[index];
			char str2_ch = str2[index];

			if (str1_ch < str2_ch)
				return diff; // -1

			if (str1_ch > str2_ch)
				return 1; // 1
		}

		// let's assume 'nb' is greater than 'n'
		if (len1 >= len2) {
			diff = 0;
			if (len1 > len2)
				diff = 1;
		}

		return diff;
	}

	/**
	 * The order of entries here is the category index passed to
	 * FormulaEntry.getSupportedFunctionIndexes, with 0 meaning all categories.
	 */
	private String[] getCategoryArray()
	{
        String[] categories = {
        		mResources.getString(R.string.STR_INSERT_FUNCTION_CATEGORY_ALL),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_FINANCIAL),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_DATE_TIME),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_MATH_TRIG),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_STATISTICAL),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_LOOKUP_REFERENCE),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_DATABASE),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_TEXT),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_LOGICAL),
        		mResources.getString(R.string.STR_EXCEL_FUNCTION_CATEGORY_INFORMATION) };
        
        return categories;
    }

    // maps a function index to the offset of its description string
    private static final int[] FUNC_PARAM_MAP = {
    	12, 42, 50, 48, 95, 7, 63, 61, 0, 0,
    	68, 72, 92, 0, 0, 89, 11, 99, 5, 75,
    	91, 35, 56, 58, 1, 44, 0, 86, 0, 43,
    	84, 62, 55, 106, 103, 37, 3, 74, 69, 65,
    	19, 29, 17, 25, 24, 27, 107, 30, 0, 0,
    	0, 0, 0, 0, 0, 0, 80, 39, 71, 76,
    	82, 0, 45, 0, 60, 16, 100, 18, 66, 111,
    	110, 41, 64, 88, 70, 0, 87, 9, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 6, 4, 2,
    	8, 40, 109, 0, 0, 0, 0, 0, 0, 57,
    	0, 0, 59, 105, 79, 54, 85, 34, 102, 83,
    	94, 0, 0, 0, 38, 0, 47, 53, 52, 46,
    	98, 67, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 90, 97, 21, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 13,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 78, 36, 0, 0, 0, 0, 26,
    	51, 0, 0, 93, 108, 28, 31, 104, 49, 20,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 101, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 23, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 32, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 33,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 73, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 10, 77, 0, 0,
    	0, 0, 81, 22, 0, 96, 15, 14, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    
    /**
     * A view that draws a 2-pixel black horizontal line across its full width. The (Context,
     * AttributeSet) constructor lets it be inflated from a layout.
     */
    public static class Spacer extends View
    {
        private Paint mPaint = new Paint();

        public Spacer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);  
            mPaint.setStrokeWidth(2.0f);
        }
        
        @Override
        protected void onDraw(Canvas canvas)
        {
    		super.onDraw(canvas);
    		// The line sits at height / 2 in integer division, so a view 5 pixels high draws at y
    		// = 2.
    		canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mPaint);
        }
    }
}
