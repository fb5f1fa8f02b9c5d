package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Column formatting stored as a range plex. rangePoints holds the first column of each range in
 * strictly increasing order and ends at SheetToGoFile.MAX_COLUMN_COUNT. data holds one DATA_SIZE
 * entry per range, so there are rangePoints.size() - 1 entries. Each entry is width (offset 0),
 * format index (offset 2) and flags (offset 4); flag bit 0 marks the range hidden.
 */
public class ColumnFormatPlex extends RangePlex
{
  /**
   * Values returned by getColumnHideState. Hidden ranges are split by whether their stored width
   * is zero.
   */
  public static final int HIDE_STATE_NOT_HIDDEN = 0;
  public static final int HIDE_STATE_HIDDEN_WITH_WIDTH = 1;
  public static final int HIDE_STATE_HIDDEN_ZERO_WIDTH = 2;

  // size of the data array for the columns
  private static final int DATA_SIZE = 6;

  /**
   * Width is the first short of the range's entry.
   */
  public static int getColumnWidth(IntVector rangePoints, DDataBuffer data, int col)
  {
    int targetRange = getRangeIndex(rangePoints, data, col);
    data.setPosition(targetRange * DATA_SIZE);
    return data.readShort();
  }

  /**
   * Returns startColumn when it is visible itself. Otherwise returns the first column of the next
   * range without the hidden bit, or MAX_COLUMN_COUNT when every later range is hidden.
   */
  public static int getNextVisibleColumn(
    IntVector rangePoints,
    DDataBuffer data,
    int startColumn)
  {
    int columnIndex;
    int maxIndex = rangePoints.size() - 1;
    int index;
    int startIndex = getRangeIndex(rangePoints, data, startColumn);

    columnIndex = SheetToGoFile.MAX_COLUMN_COUNT;

    for (index = startIndex; index < maxIndex; index++)
    {
      columnIndex = rangePoints.elementAt(index);
      data.setPosition(index * DATA_SIZE + 4);

      if ((data.readShort() & ExcelConstants.XLS_COLINFO_FHIDDEN) == 0)
        break;
    }

    if (index != startIndex)
    {
      // The loop ran off the end without finding a visible range, so the last hidden range's start
      // held in columnIndex is discarded.
      if (index == maxIndex)
        columnIndex = SheetToGoFile.MAX_COLUMN_COUNT;

      return columnIndex;
    }
    else
      return startColumn;
  }

  /**
    Returns the index of the nearest column at or before '<code>col</code>' that is visible.
    A column is regarded as visible if its hidden flag is not set.  If there
    is no such visible column, -1 is returned.
   
    @param rangePoints   the columnFormatRanges vector.
    @param data          the columnFormatData buffer.
    @param col           the column to start looking at.
    @return              the index of the nearest visible column at or before
                         '<code>col</code>'.
  */
  public static int getPreviousVisibleColumn(
    IntVector rangePoints,
    DDataBuffer data,
    int col)
  {
    if (col != -1)
    {
      int endIndex = -1;
      int startIndex = getRangeIndex(rangePoints, data, col);
      int index;

      for (index = startIndex; index >= 0; index--)
      {
        // Last column of this range, one before the next range point; this is the answer if the
        // range turns out visible.
        endIndex = rangePoints.elementAt(index + 1) - 1;
        data.setPosition(index * DATA_SIZE + 4);

        if ((data.readShort() & ExcelConstants.XLS_COLINFO_FHIDDEN) == 0)
          break;
      }

      if (index == startIndex)
        return col;
      else if (index == -1)
        return -1;
      else
        return endIndex;
    }
    else
      return -1;
  }

  /**
   * Removes columns startColumn through endColumn inclusive and shifts later ranges left by that
   * count. The plex then stops short of MAX_COLUMN_COUNT by the same count, so padEndWithDefault
   * refills the gap with the default format.
   */
  public static void removeRange(
    Sheet sheet,
    int startColumn,
    int endColumn,
    boolean padEndWithDefault)
  {
    IntVector rangePoints = sheet.columnFormatRanges;
    DDataBuffer data = sheet.columnFormatData;
    boolean deleteFirst = false;
    boolean deleteLast = false;

    // grab an index for the range containing both the start and end column.
    int startRangeIndex = getRangeIndex(rangePoints, data, startColumn);
    int endRangeIndex = getRangeIndex(rangePoints, data, endColumn);

    if (startColumn ==  rangePoints.elementAt(startRangeIndex))
    {
      // the range starts exactly at the start of the formatting we're removing
      // so need to remove the current range (after removing the last range)
      if ((rangePoints.elementAt(startRangeIndex + 1) - rangePoints.elementAt(startRangeIndex)) <=
        (endColumn - startColumn + 1))
      {
        deleteFirst = true;
      }
    }
    // The end range is dropped only if the deletion ends on its last column and it is not also the
    // start range. A partly covered end range keeps its entry and only moves.
    if ((rangePoints.size() > endRangeIndex + 1) && (endColumn == rangePoints.elementAt(endRangeIndex + 1) - 1) &&
      (startRangeIndex != endRangeIndex))
    {
      deleteLast = true;
    }
    // Deleting through the final column covers the end range entirely.
    if ((endColumn == SheetToGoFile.MAX_COLUMN_COUNT - 1) && (startRangeIndex != endRangeIndex))
      deleteLast = true;

    // now remove the plex entries and the corresponding data for the selected range.
    int i;

    // if need to remove the last range
    if (deleteLast)
      deleteAtMergeRight(rangePoints, data, DATA_SIZE, endRangeIndex + 1);

    // remove all the complete ranges between the first and last ranges to delete.
    if ((endRangeIndex - startRangeIndex) > 1)
    {
      // Ranges are removed from the highest index down, after the last and before the first, so
      // each removal leaves the lower indices still to be used unchanged.
      for (i = endRangeIndex; i > (startRangeIndex + 1); i--)
        deleteAtMergeRight(rangePoints, data, DATA_SIZE, i);
    }

    //if the first range entry is completely contained in the deletion range
    // remove the first range.
    if (deleteFirst)
      deleteAtMergeRight(rangePoints, data, DATA_SIZE, startRangeIndex + 1);

    // now set the new column numbers for the PLCF range points.
    for (i = startRangeIndex + 1; i <= (rangePoints.size() - 1); i++)
    {
      // Example: with points 0, 5, 10, removing columns 3..7 takes columns 3-4 from the first
      // range, so point 5 becomes 5 - 2 = 3. Point 10 moves by the full count of 5, to 5.
      if ( !deleteFirst && i == startRangeIndex + 1)
      {  // need to take the lower end up to the start column
         //assuming lower end was not completely contained in the deletion range.
        int tempEnd = rangePoints.elementAt(i) - 1;
        tempEnd = Math.min(tempEnd, endColumn);
        int elementAt = rangePoints.elementAt(i);
        tempEnd = tempEnd - startColumn + 1;
        tempEnd = elementAt - tempEnd;
        rangePoints.setElementAt(tempEnd, i);
      }
      else
      {
        // Every later point moves left by the number of removed columns.
        rangePoints.setElementAt(rangePoints.elementAt(i) - (endColumn - startColumn + 1), i);
      }
    }

    // now keep the constraint that all ranges must end in the same format

    if (padEndWithDefault)
    {
      // set the defaults for the data
      short colWidth = (short) sheet.defaultColumnWidth;
      short ixfe = (short) SheetToGoFile.DEFAULT_COLUMN_FORMAT;
      short grbit = (short) SheetToGoFile.DEFAULT_COLUMN_FLAGS;
      if (colWidth == 0) grbit |= ExcelConstants.XLS_COLINFO_FHIDDEN;      // make hidden if 0 width

      // read the last element of the range plex
      if (data.getLength() >= DATA_SIZE)
      {
        // The last entry belongs to the range ending at the last range point.
        data.setPosition(data.getLength() - DATA_SIZE);
        short lastColWidth = data.readShort();
        short lastIxfe = data.readShort();
        short lastGrbit = data.readShort();

        // if the last element already has the common data, absorb the last range point.
        if (lastColWidth == colWidth && lastIxfe == ixfe && lastGrbit == grbit)
        {
          // The last range already matches the default, so it is stretched to MAX_COLUMN_COUNT
          // instead of adding an entry.
          rangePoints.setElementAt(SheetToGoFile.MAX_COLUMN_COUNT, rangePoints.size() - 1);
        }
        else  // otherwise add the data and make a new range point
        {
          rangePoints.addElement(SheetToGoFile.MAX_COLUMN_COUNT);
          data.setPosition(data.getLength());
          data.writeShort(colWidth);
          data.writeShort(ixfe);
          data.writeShort(grbit);
        }
      }
      else
      {
        // Reached only when data holds no entry; colWidth is zeroed so the assertion reports it.
        colWidth = 0;
        Debug.debug_assert(colWidth != 0, "No data found in the column format plex.");
      }
    }
  }

 /**
  * Deletes the range point at a particular index together with the data
  * of the range to its left, so that this range is merged into the range
  * to the right.
  *
  * @param rangePoints the plex IntVector
  * @param data        the plex data
  * @param dataSize    the size of the data for each plex range.
  * @param deleteIndex the index of a range point
  */
  private static void deleteAtMergeRight(IntVector rangePoints, DDataBuffer data, int dataSize
    , int deleteIndex)
  {

    // removes the range point.
    rangePoints.removeElementAt(deleteIndex);
    // removes the data of the range to the left of the deleted range point.
    removeDataEntry(rangePoints, data, dataSize, deleteIndex - 1);
  }

   /**
    Runs through the plex and asserts if the range points are out of
    order or if there are duplicates in the range points.
   
    @param rangePoints   plexVector of range points
   */
  public static void checkPlexValidity(IntVector rangePoints)
  {
    // Starts below any column index so the first point always passes.
    int lastElement = -100;   // arbitrarily low

    for (int i=0; i<rangePoints.size(); i++)
    {
      // Equal or descending points both trip the assertion; points must be strictly increasing.
      if (lastElement >= rangePoints.elementAt(i))
        Debug.debug_assert(false, "Two entries in the plex have the same value! oh noes!");
      lastElement = rangePoints.elementAt(i);
    }

    // because the plex has to end at a specific number (MAX_COLUMN_COUNT) we
    // can also assert if this is not the last value in the plex.
    lastElement = rangePoints.elementAt(rangePoints.size() - 1);
    Debug.debug_assert(lastElement == SheetToGoFile.MAX_COLUMN_COUNT,
      "Last element in format plex not equal to max_cols");
  }

  /**
   * Copies the column's current entry so its format index is kept, then writes width and flags for
   * the single column col. col + 1 is the exclusive end. flags replaces the whole flags word, not
   * only the hidden bit.
   */
  public static void setColumnWidth(
    Sheet sheet,
    int col,
    int width,
    int flags)
  {
    IntVector rangePoints = sheet.columnFormatRanges;
    DDataBuffer data = sheet.columnFormatData;
    byte newEntry[] = new byte[DATA_SIZE];

    // grab the range index for the given column
    int rangeIndex = getRangeIndex(rangePoints, data, col);

    // get the data for the given range.
    data.setPosition(rangeIndex * DATA_SIZE);
    data.read(newEntry);

    // Any larger width is stored as 26850.
    if (width > 26850) // safety check - cap oversized widths
      width = 26850;
    MemUtils.writeShortBE(width, newEntry, 0);
    MemUtils.writeShortBE(flags, newEntry, 4);
    
    // now set the data for the given column range.
    setRangeData(rangePoints, data, col, col + 1, newEntry);

    // update the last column to be the max of itself or the current col.
    sheet.lastColumn = Math.max(sheet.lastColumn, col);
  }

 /**
  * Shows or hides a range of columns. When hiding, sets the hidden bit
  * in flags. When unhiding, clears the hidden bit and sets the column to
  * the default width if it currently has zero width.
  * Also: if undoWidthToZero is true, (applies only to hiding) zeros the width.
  *
  * @param sheet         the target sheet
  * @param startColIndex the index of first column to set
  * @param numCols       the number of columns to show or hide
  * @param hide          true if hiding, false if unhiding
  * @param undoWidthToZero true if hiding columns should be set to width 0
  */
  public static void setGroupHiddenStates(
    Sheet sheet,
    int startColIndex,
    int numCols,
    boolean hide,
    boolean undoWidthToZero)
  {
    IntVector rangePoints = sheet.columnFormatRanges;
    DDataBuffer data = sheet.columnFormatData;
    byte newEntry[] = new byte[DATA_SIZE];
    int startOfRange;
    int endOfRange;
    int flags;

    // find the ranges containing the first and last columns
    int startRangeIndex = getRangeIndex(rangePoints, data, startColIndex);
    // Last affected column, inclusive.
    int endRangeIndex = getRangeIndex(rangePoints, data, startColIndex + numCols - 1);

    // change the format for the columns from the end to the start
    // so any insertions/deletion from the plex won't effect the
    // start/end of the subsequent ranges.
    for (int rangeIndex = endRangeIndex; rangeIndex >= startRangeIndex; rangeIndex--)
    {
      // Clips the range to the requested span. endOfRange is exclusive, like a range point.
      startOfRange = Math.max(rangePoints.elementAt(rangeIndex), startColIndex);
      endOfRange = Math.min(rangePoints.elementAt(rangeIndex + 1), startColIndex + numCols);

      // get the current format for the given range.
      data.setPosition(rangeIndex * DATA_SIZE);
      data.read(newEntry);
      // Each range keeps its own width and format; only the hidden bit and possibly the width
      // change.
      flags = MemUtils.readShortBE(newEntry, 4);

      if (hide)
      {
        flags |= ExcelConstants.XLS_COLINFO_FHIDDEN; // Turn on hidden bit
      }
      else
      {
        flags &= ~ExcelConstants.XLS_COLINFO_FHIDDEN;  // Turn off hidden bit
      }
      MemUtils.writeShortBE(flags, newEntry, 4);

      if (!hide)
      {
        int width = MemUtils.readShortBE(newEntry, 0);

        // don't let unhidden columns have 0 width
        if (width == 0)
        {
          MemUtils.writeShortBE(sheet.defaultColumnWidth, newEntry, 0);
          // A zero default would leave the column at width 0, so it stays hidden instead.
          if (sheet.defaultColumnWidth == 0)
            MemUtils.writeShortBE(flags | ExcelConstants.XLS_COLINFO_FHIDDEN, newEntry, 4);
        }
      }
      // if undoWidthToZero is set, transfer 0 width for all hidden columns
      if (hide && undoWidthToZero)
	  {
        MemUtils.writeShortBE(0, newEntry, 0);
	  }

      // Update last column if we are changing outside a file's known last column
      sheet.lastColumn = Math.max(sheet.lastColumn, Math.min(SheetToGoFile.MAX_COLUMN_COUNT-1, endOfRange));

      // Set new range data
      setRangeData(rangePoints, data, startOfRange, endOfRange, newEntry);
    }
  }

   /**
    Returns the span of <code>colCount</code> columns starting at
    <code>firstCol</code>.
    This simply adds all the column widths which are not hidden in that range.
   
    @param rangePoints the column range points
    @param data        the column format data
    @param firstCol    the column to start at
    @param colCount    the number of columns to add up
    @return int        the total width of the visible columns in the range.
   */
  public static int getVisibleColumnSpan(
    IntVector rangePoints,
    DDataBuffer data,
    int firstCol,
    int colCount)
  {
    int width = 0;
    int[] points = rangePoints.getArray();
    int targetRange = getRangeIndex(rangePoints, data, firstCol);
    // The first range counts only from firstCol. Example: with points 0, 3, 6 and visible widths
    // 100 and 50, firstCol 1 and colCount 4 give 2*100 + 2*50 = 300. firstCol + colCount must not
    // pass MAX_COLUMN_COUNT, or points[targetRange + 1] reads beyond the plex.
    int colsInRange = Math.min(points[targetRange+1] - firstCol, colCount);
    int colWidth;

    // A zero count returns 0 without reading data.
    if (colCount == 0)
    {
      width = 0;
    }
    else
    {
      do
      {
        data.setPosition(targetRange * DATA_SIZE);
        colWidth = data.readShort();
        // Skips the format index to reach the flags.
        data.skipBytes(2);
        // add the width to the total unless the column is hidden
        if((data.readShort() & ExcelConstants.XLS_COLINFO_FHIDDEN) == 0)   //checks the hidden flag.
          width += (colWidth * colsInRange);
        
        colCount -= colsInRange;
        if (colCount > 0)
        {
          targetRange++;
          colsInRange = Math.min(points[targetRange+1] - points[targetRange],
            colCount);
        }
      }
      while (colCount > 0);
    }

    return width;
  }

  public static int getColumnFlags(
    IntVector rangePoints,
    DDataBuffer data,
    int col)
  {
    int targetRange = getRangeIndex(rangePoints, data, col);
    // Flags are the third short of the entry.
    data.setPosition(targetRange * DATA_SIZE + 4);

    return data.readShort();
  }

  public static int getColumnFormatIndex(
    IntVector rangePoints,
    DDataBuffer data,
    int col)
  {
    int targetRange = getRangeIndex(rangePoints, data, col);
    // Format index is the second short of the entry.
    data.setPosition(targetRange * DATA_SIZE + 2);

    return data.readShort();
  }

  /**
   * Keeps the column's width and flags and replaces only the format index.
   */
  public static void setColumnFormatIndex(
    Sheet sheet,
    int col,
    int formatIndex)
  {
    IntVector rangePoints = sheet.columnFormatRanges;
    DDataBuffer data = sheet.columnFormatData;
    byte newEntry[] = new byte[DATA_SIZE];

    // grab an index for the current range of columns
    // depending on the value of 'col'.
    int rangeIndex = getRangeIndex(rangePoints, data, col);

    // and now get the prior data for the range.
    data.setPosition(rangeIndex * DATA_SIZE);
    data.read(newEntry);

    MemUtils.writeShortBE(formatIndex, newEntry, 2);

    // update the last column to be the max of itself or the current column.
    sheet.lastColumn = Math.max(sheet.lastColumn, col);

    // now set the data for the given column range.
    setRangeData(rangePoints, data, col, col + 1, newEntry);
  }

  /**
   * Packs the three fields big-endian in entry order and stores them for startColumn up to
   * endColumn. Callers in this class pass an exclusive end.
   */
  public static void setRangeData(
    IntVector rangePoints,
    DDataBuffer data,
    int startColumn,
    int endColumn,
    int width,
    int format,
    int flags)
  {
    byte entry[] = new byte[DATA_SIZE];

    MemUtils.writeShortBE(width, entry, 0);
    MemUtils.writeShortBE(format, entry, 2);
    MemUtils.writeShortBE(flags, entry, 4);

    setRangeData(rangePoints, data, startColumn, endColumn, entry);
  }

 /**
  * Seeks the data buffer to the position of the data for a given column
  * and returns the index of that column in the plex
  *
  * @param rangePoints the range points
  * @param data the column data
  * @param col the column seeked
  *
  * @return the range position of the column
  */
  public static int seekColumnData(
    IntVector rangePoints,
    DDataBuffer data,
    int col)
  {
    // Leaves data positioned at the start of the column's entry, so the caller can read width,
    // format index and flags in order.
    int targetRange = getRangeIndex(rangePoints, data, col);
    data.setPosition((targetRange)*DATA_SIZE);
    return targetRange;
  }
  
 /**
  * Consolidate consecutive ranges that have the same data.
  *
  * @param rangePoints the range points vector to manipulate
  * @param data the column data
  */
  public static void consolidateColumns(IntVector rangePoints, DDataBuffer data)
  {
    int i;
    int dataStart, dataEnd;
    // Compares raw bytes in the backing array, so every position is offset by arrayStart.
    byte[] bytes = data.getArray();
    int arrayStart = data.getArrayStart();

    // size - 2 is the index of the last entry that has a successor.
    for (i = 0; i < rangePoints.size() - 2; i++)
    {
      dataStart = arrayStart + (i * DATA_SIZE);
      dataEnd = dataStart + DATA_SIZE;

      int j = dataStart;
      while (j < dataEnd && bytes[j] == bytes[j + DATA_SIZE])
      {
        j++;
      }

      // Consolidate entries that match the following one
      if (j == dataEnd)
      {
        // Dropping point i + 1 merges range i + 1 into range i. The entries from i + 1 on move
        // down one slot, over entry i.
        rangePoints.removeElementAt(i + 1);
        System.arraycopy(bytes, dataEnd, bytes, dataStart,
          (rangePoints.size() - 1 - i) * DATA_SIZE);
        // Rechecks the same index, since the entry that now follows it may also match.
        i--;
      }
    }

    // Trims the buffer to the new entry count, because the copy leaves stale bytes at the end.
    data.setLength((rangePoints.size() - 1) * DATA_SIZE);
  }



  /**
   * Returns the index of the first column after '<code>columnIndex</code>' that
   * is different from the previous state.
   *
   * @param rangePoints plex range points
   * @param data the column plex data
   * @param columnIndex column index to start searching after.
   * @param previousState previous hide state for the column.
   *
   * @return the index of the first column with a different state than the previous state.
   */
	public static int findNextDifferentHideState(
    IntVector rangePoints,
    DDataBuffer data,
    int columnIndex,
    int previousState)
  {
    // Returns columnIndex if its own range already differs from previousState. Otherwise returns
    // the start of the first later range that differs, or MAX_COLUMN_COUNT if none does.
    int endIndex = SheetToGoFile.MAX_COLUMN_COUNT;  //return  value for this function
    int index;                                  //index for the current plex range.
    int maxIndex = rangePoints.size() - 1;   //maximum index for the plex.
    int currentState;                           //current hide state for a column.
    int startIndex = getRangeIndex(rangePoints, data, columnIndex);

    for (index = startIndex; index < maxIndex; index++)
    {
      // get the column endIndex
      endIndex = rangePoints.elementAt(index);

      // get the hidden value for the current range.
      currentState = prvGetColumnHideState(rangePoints, data, index);

      // if it is different from the previous state, break out.
      if (currentState != previousState)
        break;

    }

    // if startIndex is equal to index, then hide state has not changed whatsoever,
    // return <columnIndex>.
    // if index == maxIndex, we have reached the end of the column plex,
    // return the next column which is MAX Column count.
    if (index == startIndex)
      return columnIndex;
    else if (index == maxIndex)
      return SheetToGoFile.MAX_COLUMN_COUNT;
    else     // basic case, return the end of the changed columns.
      return endIndex;
  }

  /**
   * Get the Column <code>columnIndex</code> hide state.
   *
   * @param rangePoints plex range points
   * @param data the column plex data
   * @param columnIndex column index to get the state for.
   *
   * @return the hide state of the column.
   */
	public static int getColumnHideState(
    IntVector rangePoints,
    DDataBuffer data,
    int columnIndex)
  {
    // get index in the plex for the given column
    int dataIndex = getRangeIndex(rangePoints, data, columnIndex);

    // return its state.
    return prvGetColumnHideState(rangePoints, data, dataIndex);
  }

  /**
   * dataIndex is a range index, not a column.
   */
  private static int prvGetColumnHideState(
    IntVector rangePoints,
    DDataBuffer data,
    int dataIndex)
  {
    int hideState;

      // look at the flags, bit 0 is 1 for hidden, 0 for visible.
    data.setPosition(dataIndex * DATA_SIZE + 4);
    if ((data.readShort() & ExcelConstants.XLS_COLINFO_FHIDDEN) == 0) // not hidden
    {
      hideState = HIDE_STATE_NOT_HIDDEN;
    }
    else
    {
      data.setPosition(dataIndex * DATA_SIZE);
      // a hidden column either keeps a non-zero width or has zero width
      if (data.readShort() != 0)
      {
        hideState = HIDE_STATE_HIDDEN_WITH_WIDTH;
      }
      else
      {
        hideState = HIDE_STATE_HIDDEN_ZERO_WIDTH;
      }
    }
    return hideState;
  }
}
