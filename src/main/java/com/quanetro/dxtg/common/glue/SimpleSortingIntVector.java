package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DocsToGoException;

/**
 * Simplistic int vector. Supports numeric sorting only.
 */
public class SimpleSortingIntVector extends IntVector
{
	public static int SORT_TYPE_NONE = 0;
	public static int SORT_TYPE_NUMERIC = 1;
	
	private int mSortAsAddedType = SORT_TYPE_NONE;

	/**
	 * Each add re-sorts the whole used range. insertElementAt is not overridden and does not sort.
	 */
	@Override
	public void addElement(int obj) 
	{
		super.addElement(obj);

		if (mSortAsAddedType != SORT_TYPE_NONE) {
			this.reSort(mSortAsAddedType);
		}
	}
	
	/**
	 * Forces resort with the numeric algorithm. No-op if you pass SORT_TYPE_NONE.
	 * 
	 * @param sortType one of (SORT_TYPE_*)
	 */
	public void reSort(int sortType)
	{
		if (sortType == SimpleSortingIntVector.SORT_TYPE_NONE) {
			return;
		} else if (sortType == SimpleSortingIntVector.SORT_TYPE_NUMERIC) {
			int[] sourceArray = super.getArray();
			// The sort is limited to size(), because slots past it would otherwise be sorted in
			// among the data.
			java.util.Arrays.sort(sourceArray, 0, super.size());
		} else {
			throw new DocsToGoException("Unsupported sort type in SimpleSortingVector::reSort()");
		}
	}
	
	/**
	 * Determines if 'settle-and-sort' mode is set, and if so set's the 'algo' to use at add time.
	 * 
	 * @param sortType the 'add'-sort 'algo' to use (SORT_TYPE_*)
	 */
	public void setSortAsAdded(int sortType)
	{
		// Not validated here. An unknown type only throws on the next addElement.
		mSortAsAddedType = sortType;
	}
}
