package com.quanetro.dxtg.common.glue;

import java.util.Vector;

/**
 * Simplistic object vector. Sorts only when a Java Comparator is set.
 */
public class SimpleSortingVector extends Vector<Object>
{
	private java.util.Comparator<Object> mComparator = null;
	private boolean mSortAsAdded = true;


	/**
	 * Sorting on add is on by default, but does nothing until a comparator is set.
	 */
	@Override
	public void addElement(Object obj)
	{
		super.addElement(obj);

		if (mSortAsAdded) {
			this.reSort();
		}
	}

	public int find(Object key)
	{
		int rc;

		if (mComparator != null) {
			Object[] sourceArray = this.toArray();
			// binarySearch only gives meaningful results if the vector is sorted by mComparator.
			// When the key is missing it returns -(insertionPoint)-1, not -1. For example, a key
			// belonging at index 2 gives -3.
			rc = java.util.Arrays.binarySearch(sourceArray, key, mComparator);
		} else {
			rc = super.indexOf(key);
		}

		return rc;
	}

	/**
	 * Forces resort with the Java algorithms
	 */
	public void reSort()
	{
		// Copies the elements even when no comparator is set, in which case the order is
		// unchanged.
		Object[] sourceArray = this.toArray();

		if (mComparator != null) {
			java.util.Arrays.sort(sourceArray, mComparator);
			// Write the sorted copy back into the vector
			for (int i = 0; i < sourceArray.length; i++) {
				super.setElementAt(sourceArray[i], i);
			}
		}
	}

	/**
	 *
	 * Determines if 'settle-and-sort' mode is set ('add' sort algorithm)
	 *
	 * @param toSort the boolean value to set sort as added
	 * @return returns the old setting
	 */
	public boolean setSort(boolean toSort)
	{
		// The previous value is returned so callers can restore it.
		boolean rc = mSortAsAdded;

		mSortAsAdded = toSort;

		return rc;
	}

	/**
	 *
	 * Associate a comparator to a vector
	 *
	 * @param newComparator to be used as the sort-comparator
	 */
	public void setSortComparator(java.util.Comparator<Object> newComparator)
	{
		mComparator = newComparator;

		// Setting a comparator re-sorts existing elements at once, unless sort-on-add is off.
		if(mSortAsAdded){
			this.reSort();
		}
	}
}
