package com.quanetro.dxtg.common.glue;

import com.quanetro.dxtg.common.DocsToGoException;

/**
 * Growable array of primitive ints that avoids boxing. Only the first size() slots hold data, and
 * the rest of the capacity holds zeros or old values.
 */
public class IntVector
{
	private int mArray[] = new int[0];
	private int mUsedSize = 0; // Number of elements in use
	private int mUnderSize = 0; // Allocated capacity of mArray

	public IntVector() {

	}
	
	/**
	 * Only reserves capacity. size() stays 0 until elements are added.
	 */
	public IntVector(int initialCapacity)
	{
		this.ensureCapacity(initialCapacity);
	}
	
	public int size() {
		return mUsedSize;
	}

	public void addElement(int object) {
		if (mUsedSize >= mUnderSize) {
			this.expandArrayIncrementally();
		}
			
		mArray[mUsedSize++] = object;
	}

	public int elementAt(int location) {
		// Only the array bounds are checked, not size(). An index past size() but inside the
		// capacity returns a zero or old value instead of throwing.
		return mArray[location];
	}
	
	/**
	 * Returns the backing array itself, not a copy. Its length is the capacity, not size(). Growth
	 * replaces it, so a kept reference goes stale after the next expansion.
	 */
	public int[] getArray() { return mArray;}

	/**
	 * location may equal size() to append. Capacity is grown before the shift so there is room for
	 * the extra slot.
	 */
	public void insertElementAt(int object, int location) {
		if (mUsedSize >= mUnderSize) {
			this.expandArrayIncrementally();
		}

		// Shift the existing data 'up' one
		if (location < mUsedSize) {
			System.arraycopy(mArray, location, mArray, location+1, mUsedSize - location);
		}
			
		mUsedSize++;
			
		mArray[location] = object;
	}
		
	/**
	 * The tail moves down one slot. The old last slot keeps its value but now lies past size().
	 */
	public void removeElementAt(int location) {
		if (location +1 < mUsedSize)
			System.arraycopy(mArray, location + 1, mArray, location, mUsedSize - (location + 1));
			
		mUsedSize--;
	}

	public void setElementAt(int object, int location) {
		mArray[location] = object;
	}

	/**
	 * Keeps the capacity and the old contents. Only the count is cleared.
	 */
	public void removeAllElements() {
		mUsedSize = 0;
	}

	public int firstElement() {
		return mArray[0];
	}
	
	public int lastElement() {
		return mArray[mUsedSize - 1];
	}

	/**
	 * Never shrinks the array. Growing the size exposes zeros in new slots and old values in slots
	 * that were used before.
	 */
	public void setSize(int length) {
		this.ensureCapacity(length);
		mUsedSize = length;
	}
		
	public boolean isEmpty() {
		return mUsedSize == 0;
	}

	public int[] toArray() {
		int returnInt[] = new int[mUsedSize];
		this.copyInto(returnInt);
		
		return returnInt;
	}

	/**
	 * Makes capacity equal size(), so the next add grows by 10 again.
	 */
	public void trimToSize() {
		// No need to transform the array if they're equal
		if(mUsedSize != mUnderSize){
			// Allocate the new array
			int newArray[] = new int[mUsedSize];
			// Copy the old into the new
			System.arraycopy(mArray, 0, newArray, 0, mUsedSize);
			// Update the 'bounds'
			mUnderSize = mUsedSize;
			// Replace the old array with the new one
			mArray = newArray;
		}
	}
		
	public void copyInto(int [] anIntArray) {
		System.arraycopy(mArray, 0, anIntArray, 0, mUsedSize);
	}

	public int indexOf(int object) {
		int bound = mUsedSize;

		int x=0;

		// Expand int array to local scope
		int [] array = this.mArray;

		// x is advanced before the body, so x-1 is the current index. For {4,7} searching 7, x
		// becomes 2 and 1 is returned.
		while(x++<bound) {
			if (array[x-1] == object) {
				return x-1;
			}
		}
		
		return -1;
	}

	public boolean contains(int elem) {
		return (indexOf(elem) != -1);
	}

	// **** Java 1.2 Vector Extensions **** //

	public void ensureCapacity(int capacity) {
		// Grows to exactly the requested capacity, with no extra headroom.
		if (capacity > mUnderSize) {
			int newArray[] = new int[capacity];
			System.arraycopy(mArray, 0, newArray, 0, mUsedSize);
			mUnderSize = capacity;
			mArray = newArray;
		}
	}

	// **** Utilities **** //	

	private void expandArrayIncrementally() {
		// Only called when the array is full (used == capacity).
		if (mUsedSize != mUnderSize) {
			throw new DocsToGoException("Invalid array usage detected in IntVector::expandArray()");
		}

		// Growth is a fixed 10 slots (capacity 0, 10, 20, ...), so each expansion copies all
		// elements.
		int newSize = mUsedSize + 10; // TODO: Make growth factor tuneable
		int newArray[] = new int[newSize];
		System.arraycopy(mArray, 0, newArray, 0, mUsedSize);
		mUnderSize = mUsedSize + 10;
		mArray = newArray;
	}
}
