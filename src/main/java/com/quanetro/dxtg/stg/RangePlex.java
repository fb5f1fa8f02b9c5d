package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;

// ==============================================================================
//                Class: RangePlex
//          Description: Handles efficient storage of data, such that instead of
//                       individually storing a long list of data items, we can
//                       break them into a "plex" where each "range" of data item
//                       indexes contains the same data item(s).
// ==============================================================================
class RangePlex {
    
    /**
     * Shared by every plex because it is static, so it is only a hint. It is bounds-checked
     * against the current list before use.
     */
    protected static int mRecentIndex = 0;

    // --------------------------------------------------------------------------
    // getRangeIndex - get index for a data entry range
    // --------------------------------------------------------------------------
    static int getRangeIndex (IntVector rangePoints, DDataBuffer data,
                                   int targetValue) {
        int[] rangePointArray = rangePoints.getArray();
        int numRangePoints = rangePoints.size();
        int index;

        // A value left from a longer list is reset here, so the indexing below stays in bounds.
        if (mRecentIndex >= numRangePoints)
            mRecentIndex = 0;

        // Range i covers [point i, point i+1); the last point is only an end bound. The recent
        // range and its two neighbours are tried first to cover sequential access.
        if (mRecentIndex+1 < numRangePoints &&
            targetValue >= rangePointArray[mRecentIndex] &&
            targetValue < rangePointArray[mRecentIndex + 1]) {
            index = mRecentIndex;
        } else if (mRecentIndex + 2 < numRangePoints &&
            targetValue >= rangePointArray[mRecentIndex + 1] &&
            targetValue < rangePointArray[mRecentIndex + 2]) {
            index = mRecentIndex + 1;
        } else if (mRecentIndex > 0 && 
             targetValue >= rangePointArray[mRecentIndex-1] &&
             targetValue < rangePointArray[mRecentIndex]) {
            index = mRecentIndex-1;
        } else {
            // do a binary search of the list for the correct range index
            index = Arrays.binarySearch(rangePointArray,
                                        targetValue,
                                        0,              // start
                                        rangePoints.size());

            if (index < 0) {
                // A miss encodes the insertion point as -(ip)-1; -index-2 gives ip-1, the range
                // that starts below the target. For example, points {0,10,20} and target 15 give
                // ip 2, so index 1.
                index = index * -1 - 2;    // getting higher one, we'll need the lower

                // A target below the first point, or past the last range, has no range and throws.
                if (index < 0 || index == rangePoints.size() - 1)
                    throw new SheetToGoException(SheetToGoErrors.PLEX_ITEM_OUT_OF_RANGE);
            }
            mRecentIndex = index;
        }

        return index;
    }

    // --------------------------------------------------------------------------
    // setRangeData - set data in a plexed list of data, makes a match of from
    //                and to parameters then writes it into the entries
    // --------------------------------------------------------------------------
    static void setRangeData(    IntVector      rangePoints,
                                DDataBuffer    data,
                                int            fromEntry,
                                int            toEntry,
                                byte[]         newEntry) {
                                    
        // make sure beginning and end indexes are within a range
        int fromList = getRangeIndex(rangePoints, data, fromEntry);
        // Both lookups happen before any points move, so both indexes refer to the unmodified
        // list.
        int toList = getRangeIndex(rangePoints, data, toEntry);
        int dataSize = newEntry.length;

        // if we need to split the beginning range as index doesn't match a range point
        // insert a new data entry to allow a range start for it
        if (rangePoints.elementAt(fromList) != fromEntry) {
            ++fromList;
            ++toList;
            rangePoints.insertElementAt(fromEntry, fromList);
            insertDataEntry(rangePoints, data, dataSize, fromList - 1, null);
        }

        // if we need to create a range end for end index
        // insert a new data entry to allow a range start for it
        if (rangePoints.elementAt(toList) != toEntry) {
            ++toList;
            rangePoints.insertElementAt(toEntry, toList);
            insertDataEntry(rangePoints, data, dataSize, toList - 1, null);
        }

        // move to the right place in the data array and insert new data
        data.setPosition(fromList * dataSize);
        data.write(newEntry);

        // we next need to delete all of the existing data entry/ranges that
        // fell within the range we just specified

        // start at the end of our range and work down so as not to mess up the
        // indexes
        --toList;
        while (toList > fromList) {
            deleteAt(rangePoints, data, dataSize, toList);
            --toList;
        }
    }

    // --------------------------------------------------------------------------
    // deleteAt - delete range at the given index
    // --------------------------------------------------------------------------
    protected static void deleteAt( IntVector        rangePoints,
                                  DDataBuffer        data,
                                  int                dataSize,
                                  int                deleteIndex) {
        // The point and the data entry are removed at the same index so that range i keeps
        // matching entry i.
        rangePoints.removeElementAt(deleteIndex);
        removeDataEntry(rangePoints, data, dataSize, deleteIndex);
    }

    // --------------------------------------------------------------------------
    // insertDataEntry - inserts new entry into data stream
    // --------------------------------------------------------------------------
    protected static void insertDataEntry(    IntVector     rangePoints,
                                            DDataBuffer   data,
                                            int           dataSize,
                                            int           entryIndex,
                                            byte[]        newEntry) {
        // With null data only the points are kept, and the data steps are skipped.
        if (data != null) {                                    
            int offset = entryIndex * dataSize;

            // there are no point values included in the data stream
            MemUtils.bufferInsert(data, offset, dataSize);

            // A null newEntry leaves the inserted bytes as bufferInsert produced them.
            if (newEntry != null){
                data.setPosition(offset);
                data.write(newEntry, 0, dataSize);
            }
        }
    }

    // --------------------------------------------------------------------------
    // removeDataEntry - removes existing entry from data stream
    // --------------------------------------------------------------------------
    protected static void removeDataEntry(    IntVector rangePoints,
                                            DDataBuffer  data,
                                            int          dataSize,
                                            int          entryIndex) {
        if (data != null)
            MemUtils.bufferRemove( data,
                                     entryIndex * dataSize,
                                     dataSize );
    }
}
