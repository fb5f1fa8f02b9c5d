package com.quanetro.dxtg.stg;

/**
 * Objects implementing this interface are notified of several events that can affect the active cell.
 */
public interface ActiveCellCallback {

	/**
	 * Set the entry field string.
	 * 
	 * @param string
	 *            The new entry field string.
	 */
	public void setEntryFieldString(StringBuffer string);

	/**
	 * Get the entry field string.
	 * 
	 * @param text
	 *            String into which to place the entry field string.
	 */
	public void getEntryFieldString(StringBuffer text);

	/**
	 * Get the length of the entry field string.
	 * 
	 * @return The length of the entry field string.
	 */
	public int getEntryFieldStringLength();

	/**
	 * Insert a string into the entry field.
	 * 
	 * @param string
	 *            StringBuffer containing the insertion string.
	 * @param index
	 *            zero-based index / insertion position.
	 * @param length
	 *            length of the string to be inserted.
	 */
	public void insertEntryFieldString(StringBuffer string, int index, int length);

	/**
	 * Insert a formula function into the entry field.
	 * 
	 * @param string
	 *            String containing the formula function.
	 */
	public void insertEntryFieldFunction(String string);

	/**
	 * Get the index of the current position for insertion into the entry field.
	 * 
	 * @return The index of the current position for insertion into the entry field.
	 */
	public int getEntryFieldInsertionPos();

	/**
	 * Delete selected text (if any) from the entry field.
	 */
	public void deleteEntryFieldSelection();

	/**
	 * Set the entry field selection.
	 * 
	 * @param startIndex
	 *            Zero-based index of start of selection.
	 * @param endIndex
	 *            Zero-based index of end of selection.
	 */
	public void setEntryFieldSelection(int startIndex, int endIndex);

	/**
	 * Set the active cell's coordinate in a human-readable string format, e.g., "A1".
	 * 
	 * @param string
	 *            String containing the coordinate string.
	 */
	public void setCoordinateString(StringBuffer string);

	/**
	 * Replace the display in the entry field with a specified string.
	 * 
	 * @param string
	 *            Replacement string.
	 */
	public void setEntryFieldDisplayString(StringBuffer string);
}
