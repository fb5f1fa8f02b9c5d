package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

/**
 * Class for accessing and manipulating a Row Format plex record.
 */
public class RowFormatPlex extends RangePlex
{
  //number of bytes of data associated with each plex item
  private static final int DATA_SIZE = 6;
  
  //A bitmask which is used to determine whether the format index of a row is the default
  //  format index or not.
  private static int DEFAULT_FORMAT_MASK = 0xFFFFFFFF;
  
  //Sets the rowFormatMask (see description above).
  public static void setRowFormatMask(int rowFormatMask)
  {
    // The mask is used only by getRowFormatIndex: a stored index whose masked bits equal the mask
    // is reported as -1 (default). It applies to every plex in the process because the field is
    // static.
    DEFAULT_FORMAT_MASK = rowFormatMask;
  }
  
  //Returns the height of a particular row.
  public static int getRowHeight(IntVector rangePoints, DDataBuffer data, int rowIndex)
  {
    //get index into data array
    int rangeIndex = getRangeIndex(rangePoints, data, rowIndex);
    
    //read data and return row height
    data.setPosition(rangeIndex * DATA_SIZE);
    // Each 6-byte entry holds the height at offset 0, the format index at 2 and the flags at 4.
    // readShort returns a signed value.
    return data.readShort();
  }
  
  //Returns whether a Row is hidden or not by scanning rowFlags
  public static boolean isRowHidden(IntVector rangePoints, DDataBuffer data, int rowIndex)
  {
    //get index into data array
    int rangeIndex = getRangeIndex(rangePoints, data, rowIndex);
    
    //read data
    data.setPosition(rangeIndex * DATA_SIZE);
    // Skip the height and format index to reach the flags at offset 4.
    data.skipBytes(4);
    short rowFlags = data.readShort();
    
    //determine and return whether the row is hidden or not
    return (rowFlags & ExcelConstants.XLS_ROW_FDYZERO) != 0;
  }
  
  //This function returns the first visible row in a plex that is greater than or equal to
  //  the row provided.
  public static int getNextVisibleRow(IntVector rangePoints, DDataBuffer data, int firstRow)
  {
    // This stays the answer when no visible range remains before the end of the plex.
    int result = SheetToGoFile.MAX_ROW_COUNT;
    // There is one data entry fewer than there are range points. The last point (MAX_ROW_COUNT)
    // has no entry, so the loop stops before it.
    int maxRangeIndex = rangePoints.size() - 1;
    
    //get the range index of startRow
    int startRangeIndex = getRangeIndex(rangePoints, data, firstRow);
    
    //initialize currentRangeIndex
    int currentRangeIndex = startRangeIndex;
    
    //read range points and data until we get to either the end or a visible row
    while (currentRangeIndex < maxRangeIndex)
    {
      // This is the first row of the range being tested. For points [0,5,10,MAX] with range 1
      // hidden and range 2 visible, row 6 yields 10.
      result = rangePoints.elementAt(currentRangeIndex);
      data.setPosition(currentRangeIndex * DATA_SIZE + 4);
      
      //read the flags, and break out of the loop if they are not hidden
      if ((data.readShort() & ExcelConstants.XLS_ROW_FDYZERO) == 0)
        break;
      
      //increment currentRangeIndex
      currentRangeIndex++;
    }
    
    //ensure that we return firstRow param when its own range is visible
    if (currentRangeIndex == startRangeIndex)
      return firstRow;
      
    //ensure that we return MAX_ROW when we move to the end of the row plex
    if (currentRangeIndex == maxRangeIndex)
      result = SheetToGoFile.MAX_ROW_COUNT;
      
    return result;
  }
  
  /**
   * Returns the last visible row at or before firstRow, or -1 if every earlier range is hidden. An
   * input of -1 is passed straight through.
   */
  public static int getPreviousVisibleRow(IntVector rangePoints, DDataBuffer data, int firstRow)
  {
    //if the first row is -1 then simply return -1
    if (firstRow == -1)
      return -1;
    
    int result = -1;
    
    //get the range index of startRow
    int startRangeIndex = getRangeIndex(rangePoints, data, firstRow);
    
    //initialize currentRangeIndex
    int currentRangeIndex = startRangeIndex;
    
    //read range points and data until we get to either the beginning or a visible row
    while (currentRangeIndex >= 0)
    {
      // This is the last row of the range being tested: the next range point minus one.
      result = rangePoints.elementAt(currentRangeIndex + 1) - 1;
      data.setPosition(currentRangeIndex * DATA_SIZE + 4);
      
      //read the flags, and break out of the loop if they are not hidden
      if ((data.readShort() & ExcelConstants.XLS_ROW_FDYZERO) == 0)
        break;
      
      //decrement currentRangeIndex
      currentRangeIndex--;
    }
    
    //ensure that we return firstRow param when its own range is visible
    if (currentRangeIndex == startRangeIndex)
      return firstRow;
    
    //ensure that we return -1 when we move to the beginning of the row plex
    if (currentRangeIndex == -1)
      result = -1;
      
    return result;
  }
  
  //This function returns the first hidden row in a plex that is greater than or equal to
  //  the row provided.
  public static int getNextHiddenRow(IntVector rangePoints, DDataBuffer data, int firstRow)
  {
    // This stays the answer when no hidden range remains before the end of the plex.
    int result = SheetToGoFile.MAX_ROW_COUNT;
    int maxRangeIndex = rangePoints.size() - 1;
    
    //get the range index of firstRow
    int startRangeIndex = getRangeIndex(rangePoints, data, firstRow);
    
    //initialize currentRangeIndex
    int currentRangeIndex = startRangeIndex;
    
    //read range points and data until we get to either the end or a hidden row
    while (currentRangeIndex < maxRangeIndex)
    {
      // This is the first row of the range being tested. If firstRow's own range is hidden,
      // firstRow itself is returned below.
      result = rangePoints.elementAt(currentRangeIndex);
      data.setPosition(currentRangeIndex * DATA_SIZE + 4);
      
      //read the flags, and break out of the loop if they are hidden
      if ((data.readShort() & ExcelConstants.XLS_ROW_FDYZERO) != 0)
        break;
      
      //increment currentRangeIndex
      currentRangeIndex++;
    }
    
    //ensure that we return firstRow param when its own range is hidden
    if (currentRangeIndex == startRangeIndex)
      return firstRow;
      
    //ensure that we return MAX_ROW when we move to the end of the row plex
    if (currentRangeIndex == maxRangeIndex)
      result = SheetToGoFile.MAX_ROW_COUNT;
      
    return result;
  }
  
  /**
   * Removes the rows from startRow to endRow from the plex.
   * It adds a single data set of default data at the end of the plex
   * to replace the rows being removed if requested.
   */
  public static void removeRange(Sheet sheet, int startRow, int endRow, boolean insertDefaultData)
  {
    int i;
    boolean deleteFirst, deleteLast;
    int rangePointIndex;
    int tempElement;
    
    IntVector rangePoints = sheet.rowFormatRanges;
    DDataBuffer data = sheet.rowFormatData;
    
    int startRangeIndex               = getRangeIndex(rangePoints, data, startRow);
    int endRangeIndex                 = getRangeIndex(rangePoints, data, endRow);
    
    //if startRow == startIndex, and startIndex + 1 - startIndex <= the number of
    // rows being removed, delete startIndex + 1, otherwise keep it
    deleteFirst = startRow == rangePoints.elementAt(startRangeIndex) &&
                  rangePoints.elementAt(startRangeIndex + 1) -
                  rangePoints.elementAt(startRangeIndex) <= endRow - startRow + 1;
    
    //if endRow + 1 == endRange + 1 and more than one range is affected, delete endRangeIndex + 1
    deleteLast = false;
    if ((rangePoints.size() > endRangeIndex + 1)  && 
        (endRow == rangePoints.elementAt(endRangeIndex + 1) - 1) &&
        (startRangeIndex != endRangeIndex))
    {
      deleteLast = true;
    }
    
    //if endRow == MAX_ROWCOUNT, delete endRangeIndex + 1 iff startRangeIndex!=endRangeIndex
    if (endRow == SheetToGoFile.MAX_ROW_COUNT - 1 && 
        startRangeIndex != endRangeIndex)
    {
      deleteLast = true;
    }

    
    /************************************************************************
    *WARNING: CANNOT DELETE RANGE POINTS BUT KEEP CORRESPONDING DATA 
    *  WITHOUT CORRUPTING THE PLEX.  EVEN IF THE DATA DOES NOTHING, THE PLEX WILL BE CORRUPTED.
    *************************************************************************/
    
    if (deleteLast)
      deleteAtMergeRight(rangePoints, data, DATA_SIZE, endRangeIndex + 1);
    
    
      //delete all in between ranges
    if (endRangeIndex - startRangeIndex > 1)
      for (i = endRangeIndex; i > startRangeIndex + 1; i--)
        deleteAtMergeRight(rangePoints, data, DATA_SIZE, i);
    
    // Range startRangeIndex+1 is deleted last because it is the lowest index touched.
    if (deleteFirst)
      deleteAtMergeRight(rangePoints, data, DATA_SIZE, startRangeIndex + 1);

    //update remaining range point values
    for (rangePointIndex = startRangeIndex + 1; rangePointIndex <= rangePoints.size() - 1;
         rangePointIndex++)
    {
      // When the first range survives, only the removed rows inside it are subtracted. Later
      // points shift by the full count. Example: points [0,10,20,MAX], removing rows 5..12 gives
      // [0,5,12,MAX-8].
      if (!deleteFirst && rangePointIndex == startRangeIndex + 1)
        //must make next range point slightly different than range point before it
      {
        tempElement = Math.min(rangePoints.elementAt(rangePointIndex) - 1, endRow);
        tempElement = rangePoints.elementAt(rangePointIndex) - (tempElement - startRow + 1);
        rangePoints.setElementAt(tempElement, rangePointIndex);
      }
      else
      {
        tempElement = rangePoints.elementAt(rangePointIndex) - (endRow - startRow + 1);
        rangePoints.setElementAt(tempElement, rangePointIndex);
      }
    }
    
    // The loop above also lowered the final point below MAX_ROW_COUNT, and this block restores it.
    // Without it, checkPlexValidity fails.
    if (insertDefaultData) //append a single entry of default data at the end of the plex
    {
      short rowHeight = (short)sheet.defaultRowHeight;
      short ixf       = (short)SheetToGoFile.DEFAULT_ROW_FORMAT;
      short rowFlags  = (short)sheet.defaultRowFlags;
      
        //if there is already a default data entry at the end, then simply enlarge it, otherwise
        // append a new default data entry.
      if (data.getLength() >= DATA_SIZE)
      {
        short curRowHeight;
        short curXF;
        short curFlags;
        
        data.setPosition(data.getLength() - DATA_SIZE);
        curRowHeight = data.readShort();
        curXF = data.readShort();
        curFlags = data.readShort();
        if (curRowHeight == rowHeight && 
            curXF == ixf && 
            curFlags == rowFlags)        
        {
          // The last entry already holds the defaults, so its range is just stretched back to
          // MAX_ROW_COUNT.
          rangePoints.setElementAt(SheetToGoFile.MAX_ROW_COUNT, rangePoints.size() - 1); //lengthen the range
        }
        else
        {
          rangePoints.addElement(SheetToGoFile.MAX_ROW_COUNT);
          
          //the last entry is not default data, so add a default entry
          data.setPosition(data.getLength());
          data.writeShort(rowHeight);
          data.writeShort(ixf);
          data.writeShort(rowFlags);
        }
      }
      else
      {
        // An empty data buffer only triggers a debug assertion. Nothing is appended and the final
        // point stays short.
        Debug.debug_assert(false, "No data found in the row format plex.");
      }
    }
  }
  
  /**
   * This function is used by removeRange to remove a range from the plex and 
   * data without adding extra range points and while tracking changes in the data size.
   */
  private static void  deleteAtMergeRight(IntVector rangePoints, DDataBuffer data, int dataSize, int index)
    //when a range point is removed and more than one data sets correspond to it, the left data
    //record wins.
  {
    rangePoints.removeElementAt(index);
    
    removeDataEntry(rangePoints, data, dataSize, index - 1);
  }
  
  /**
   * This is a function used for debugging purposes.  It tests whether two adjacent elements
   * have the same value (which is invalid) and makes sure the last element is the maximum
   * allowable value.
   */
  public static void checkPlexValidity(IntVector rangePoints)
  {
    // This starting value lies below any row index, so the first element always passes.
    int previousElement = -100;
    int i;
    
    for (i = 0; i < rangePoints.size(); i++)
    {
      // Also fires when a value decreases. Points must rise strictly.
      if (previousElement >= rangePoints.elementAt(i))
        Debug.debug_assert(false, "Two entries in the plex have the same value! oh noes!");
      previousElement = rangePoints.elementAt(i);
    }
    previousElement = rangePoints.elementAt(rangePoints.size() - 1);
    Debug.debug_assert(previousElement == SheetToGoFile.MAX_ROW_COUNT, 
                                                      "Last element in format plex not equal to max_rows");
  }
  
  /**
   * Sets the row height and flags for a single affected row.
   */
  public static void setRowHeight(Sheet sheet, int rowIndex, int height, int setFlags)
  {
    IntVector rangePoints = sheet.rowFormatRanges;
    DDataBuffer data = sheet.rowFormatData;
    
    int rangeIndex = getRangeIndex(rangePoints, data, rowIndex);
    byte[] newData = new byte[DATA_SIZE];
    
    //Limit the height to 8190
    if (height > 8190)
      height = 8190;
    
    //Copy the existing data for this entry
    data.setPosition(rangeIndex * DATA_SIZE);
    // Copying the whole entry keeps the format index at offset 2. The height and the whole flag
    // word are then overwritten.
    data.read(newData);
    //Update the height value
    MemUtils.writeShortBE(height, newData, 0);
    //Replace the flags with the new ones
    MemUtils.writeShortBE(setFlags, newData, 4);
    
    // The end row is exclusive, so this touches exactly one row.
    setRangeData(rangePoints, data, rowIndex, rowIndex + 1, newData);
    
    //Update the last row in the sheet if necessary
    sheet.lastRow = Math.max(sheet.lastRow, rowIndex);
  }
  
  /**
   * Method to hide/unhide all rows in an outline group.
   * If more than 100 rows are affected, the default hidden state
   * is recomputed, and set only if more than half the rows are hidden.
   *
   * @param sheet the sheet object to operate on
   * @param startRowIndex start of group to hide/unhide
   * @param numRows number of rows in the group
   * @param hide true hides the selected rows, false removes the hidden state
   */
   public static void setGroupHiddenStates(Sheet sheet, int startRowIndex,
                int numRows, boolean hide)
  {
    IntVector rangePoints = sheet.rowFormatRanges;
    DDataBuffer data = sheet.rowFormatData;
    
    int startRangeIndex = getRangeIndex(rangePoints, data, startRowIndex);
    // The last row of the group is startRowIndex + numRows - 1, inclusive.
    int endRangeIndex = getRangeIndex(rangePoints, data, startRowIndex + numRows - 1);
    
    byte[] newEntry = new byte[DATA_SIZE];
    
    Debug.debug_assert(numRows > 0, "There are no rows to mark hidden/unhidden in RowFormatPlex::setGroupHiddenStates");
    
    //Loop backwards through the affected ranges, and set or clear the
    //  hidden state in their existing flags.
    for (int rangeIndex = endRangeIndex ; rangeIndex >= startRangeIndex; rangeIndex--)
    {
      //Get the start and end of the range of rows we're working with
      int rangeStart = Math.max(rangePoints.elementAt(rangeIndex), startRowIndex);
      // The end is exclusive and clipped to the group. Each range keeps its own height and format,
      // and only bit 0x20 changes.
      int rangeEnd   = Math.min(rangePoints.elementAt(rangeIndex + 1), startRowIndex + numRows);
      
      //Copy the existing data for this entry
      data.setPosition(rangeIndex * DATA_SIZE);
      data.read(newEntry);
      
      //Change the hidden state for the appropriate rows
      int rowFlags = MemUtils.readShortBE(newEntry, 4);
      if (hide)
        rowFlags |= ExcelConstants.XLS_ROW_FDYZERO;
      else
        rowFlags &= ~ExcelConstants.XLS_ROW_FDYZERO;
      MemUtils.writeShortBE(rowFlags, newEntry, 4);
      
      setRangeData(rangePoints, data, rangeStart, rangeEnd, newEntry);
    }
    
    boolean changedDefault = false;
    // Only large groups trigger a recount of the default, because it scans every range.
    if (numRows > 100)
      changedDefault = updateDefaultHiddenState(sheet);
    
    //Update the last row in the sheet if necessary
    if (!changedDefault)
      sheet.lastRow = Math.max(sheet.lastRow, 
         Math.min(SheetToGoFile.MAX_ROW_COUNT, startRowIndex + numRows) - 1);
  }
  
  /**
   * Private helper method that recomputes the default hidden flag of the sheet.
   * The default is hidden only if more than half the rows are hidden.
   *
   * @param sheet the sheet object to operate on
   * @return true if we changed the default row flags, false otherwise
   */
  private static boolean updateDefaultHiddenState(Sheet sheet)
  {
    IntVector rangePoints = sheet.rowFormatRanges;
    DDataBuffer data = sheet.rowFormatData;
    
    //Loop over all values to determine how many are hidden
    int numHidden = 0;
    int rowFlags;
    int origDefaultFlags = sheet.defaultRowFlags;
    
    for (int rangeIndex = 0; rangeIndex < rangePoints.size() - 1; rangeIndex++)
    {
      data.setPosition(rangeIndex * DATA_SIZE + 4);
      // The unsigned read differs from readShort elsewhere, but only XLS_ROW_FDYZERO is tested.
      rowFlags = data.readUnsignedShort();
      if ((rowFlags & ExcelConstants.XLS_ROW_FDYZERO) != 0)
        numHidden += rangePoints.elementAt(rangeIndex + 1) - rangePoints.elementAt(rangeIndex);
    }
    
    //See if we've got more than half hidden
    if (numHidden > SheetToGoFile.MAX_ROW_COUNT / 2)
      sheet.defaultRowFlags |= ExcelConstants.XLS_ROW_FDYZERO;
    else
      sheet.defaultRowFlags &= ~ExcelConstants.XLS_ROW_FDYZERO;
    
    if (sheet.defaultRowFlags != origDefaultFlags)
    {
      //Scan back from the end to find the last non-default-styled row
      for (int rangeIndex = rangePoints.size() - 2; rangeIndex >= 0; rangeIndex--)
      {
        data.setPosition(rangeIndex * DATA_SIZE);
        int rowHeight = data.readShort();
        int formatIndex = data.readShort();
        rowFlags = data.readShort();
        if ((rowHeight != sheet.defaultRowHeight) ||
            (formatIndex != -1) ||
            (rowFlags != sheet.defaultRowFlags))
        {
          sheet.lastRow = Math.max(sheet.lastRow, rangePoints.elementAt(rangeIndex + 1) - 1);
          break;
        }
      }
      return true;
    }
    else
      return false;
  }
  
  
  //Returns the "soft" row height flag.  If set, it means that the row
  //  height is computed by the max height necessary to accomodate the text.
  //  If the flag is cleared, it means that the row height is
  //  determined by the "row record"
  public static boolean isRowHeightSoft(IntVector rangePoints, DDataBuffer data, int row)
  {
    // The flags sit at offset 4 of the row's entry.
    data.setPosition(getRangeIndex(rangePoints, data, row) * DATA_SIZE);
    data.skipBytes(4);
    short rowFlags = data.readShort();
    
    //the row height is soft when flag 0x40 is clear
    return (rowFlags & 0x40) == 0;
  }
  
  /**
   * Helper function for page calc functions in sheetview.
   * Get the total height of a number of rows, not counting hidden rows
   * @param rangePoints integer vector of range points
   * @param data DDataBuffer of data bound to range points
   * @param firstRow index of first row to count
   * @param rowCount number of rows to count
   */
  public static int getVisibleRowSpan(IntVector rangePoints, DDataBuffer data,
              int firstRow, int rowCount)
  {
    int count = 0;
    int[] points = rangePoints.getArray();
    int pointIndex = getRangeIndex(rangePoints, data, firstRow);
    // The first chunk runs from firstRow to the end of its range. Later chunks take whole ranges
    // until rowCount is used up.
    int counted = Math.min(points[pointIndex + 1] - firstRow, rowCount);
    
    if (rowCount == 0)  //no rows exist!
    {
      count = 0;
    }
    else do {
      data.setPosition(pointIndex * DATA_SIZE);
      // Hidden ranges add nothing. Example: points [0,5,MAX] with heights 20 (visible) and 30
      // (hidden), firstRow 3 and rowCount 4 give 2*20 = 40.
      int height = data.readShort();
      data.skipBytes(2);
      short flags = data.readShort();
      if ((flags & ExcelConstants.XLS_ROW_FDYZERO) == 0)
      {
        count += height * counted;
      }
      rowCount -= counted;
      if (rowCount > 0)
      {
        pointIndex++;
        counted = Math.min(points[pointIndex + 1] - points[pointIndex], rowCount);
      }
    } while (rowCount > 0);
    
    return count;
  }
  
  //Returns a row's style flag field.
  //Return value is in the lower 16 bits
  public static int getRowFlags(IntVector rangePoints, DDataBuffer data, int row)
  {
    //get index into data array
    int rangeIndex = getRangeIndex(rangePoints, data, row);
    
    //read data and return row flags
    data.setPosition(rangeIndex * DATA_SIZE + 4);
    // readShort sign-extends, so a flag word with bit 15 set comes back negative. Only the low 16
    // bits carry flags.
    return data.readShort();
  }
  
  //Returns the row's format index, or -1 if it is the default
  public static int getRowFormatIndex(IntVector rangePoints, DDataBuffer data, int row)
  {
    //get index into data array
    int rangeIndex = getRangeIndex(rangePoints, data, row);
    
    //read data and return row format
    data.setPosition(rangeIndex * DATA_SIZE + 2);
    // With the default mask, a stored 0xFFFF reads as -1, matches the mask and is reported as -1.
    int r = data.readShort() & DEFAULT_FORMAT_MASK;
    if (r == DEFAULT_FORMAT_MASK)
      return -1;
    else
      return r;
  }
  
  //Set the format index for a single row
  public static void setRowFormatIndex(Sheet sheet, int rowIndex, int formatIndex)
  {
    IntVector rangePoints = sheet.rowFormatRanges;
    DDataBuffer data = sheet.rowFormatData;
    
    int rangeIndex = getRangeIndex(rangePoints, data, rowIndex);
    byte[] newData = new byte[DATA_SIZE];
    //Copy the existing data for this entry
    data.setPosition(rangeIndex * DATA_SIZE);
    // Copying the entry keeps the height and flags. Only the format index at offset 2 is replaced.
    data.read(newData);
    //Update the ixfe value
    MemUtils.writeShortBE(formatIndex, newData, 2);
    
    //Update the last row in the sheet if necessary
    sheet.lastRow = Math.max(sheet.lastRow, rowIndex);
    
    setRangeData(rangePoints, data, rowIndex, rowIndex + 1, newData);
  }
  
  /**
   * Sets the data for the specified range.  This is just like
   * RangePlex.setRangeData(), except it doesn't pass the generic array,
   * but constructs one and calls that method with the data
   */
  public static void setRangeData(IntVector rangePoints, DDataBuffer data,
              int startRow, int endRow, 
              int rowHeight, int ixfe, int rowFlags)
  {
    // This builds the 6-byte entry big-endian: height at 0, ixfe at 2, flags at 4.
    byte[] newData = new byte[DATA_SIZE];
    MemUtils.writeShortBE(rowHeight, newData, 0);
    MemUtils.writeShortBE(ixfe, newData, 2);
    MemUtils.writeShortBE(rowFlags, newData, 4);
    
    // The byte[] argument selects the RangePlex overload, not this method.
    setRangeData(rangePoints, data, startRow, endRow, newData);
  }
  
  /**
   * Leaves data positioned at the start of the row's entry, so the caller can read height, format
   * index and flags in order. Returns the range index.
   */
  public static int seekRowData(IntVector rangePoints, DDataBuffer data, int row)
  {
    int rangeIndex = getRangeIndex(rangePoints, data, row);
    data.setPosition(rangeIndex * DATA_SIZE);
    return rangeIndex;
  }
}
