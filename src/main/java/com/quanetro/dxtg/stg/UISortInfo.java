/*
 * Holds the options of one sort request: three parallel slots of sort column indices and sort
 * types, flags for cancel and header-row use, two range strings, and column name and value arrays.
 */
package com.quanetro.dxtg.stg;

/** The Sheet To Go sort info API*/
public class UISortInfo {
	public int[]                mSortTypes;
	public int[]                mSortIndicies;
	public boolean              mCancelled;
	public boolean              mUseHeaderRow;
	public boolean              mFirstRowInSelection;
	public String               mNamesRange;
	public String               mValuesRange;

	private String[]            mColumnValues;
	private String[]            mColumnNames;


	/**
	 * Starts with three zeroed slots in each array, false flags and empty range strings, so
	 * readers never see null there.
	 */
	public UISortInfo () {
		mSortIndicies        = new int[3];
		mSortTypes           = new int[3];
		mCancelled           = false;
		mUseHeaderRow        = false;
		mFirstRowInSelection = false;
		mNamesRange          = "";
		mValuesRange         = "";
	}

	public void setColumnValues (String[] value) {
		mColumnValues = value;
	}

	public String[] getColumnValues () {
		return mColumnValues;
	}

	public void setColumnNames (String[] value) {
		mColumnNames = value;
	}

	public String[] getColumnNames () {
		return mColumnNames;
	}

	/**
	 * Slots 0 to 2 are filled in order; the arrays are fixed at three by the constructor.
	 */
	public void setSortColIndecies (int index1, int index2, int index3) {
		mSortIndicies[0] = index1;
		mSortIndicies[1] = index2;
		mSortIndicies[2] = index3;
	}

	public void setSortTypeIndecies (int index1, int index2, int index3) {
		mSortTypes[0] = index1;
		mSortTypes[1] = index2;
		mSortTypes[2] = index3;
	}
}
