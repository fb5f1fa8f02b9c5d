package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;

import java.io.EOFException;

/**
 * Derived class implementing the textbox range plex for the idms under 2007.
 */
class TextboxRangePlex extends RangePlex {
    /**
     * Scratch entry reused by every id lookup. After a lookup it holds the data of the last entry
     * read.
     */
    private WdTXBXS mLocalTxbxs = new WdTXBXS();

    /**
     * Create a range plex based on a stream and index
     * @param fib          reference to the document's FIB
     * @param streamNumber for our ole structure
     * @param elementSize  size of each element
     *
     * @throws EOFException  if reading from file fails
     */
    TextboxRangePlex(Fib fib, int streamNumber, int elementSize) throws EOFException    
    {
        super(fib, streamNumber, elementSize);
    }

    /**
     * Grab a text box range by its ID number.
     *
     * @param  iLid      The text box ID for which to get the range.
     * @param  range     A Range object to fill in
     *
     * @throws EOFException
     */
    void getTextboxRangeByID(int iLid, Range range) throws EOFException
    {
        // Linear scan over all entries. If ids repeat, the first matching entry wins.
        int i;

        // Start by finding the index 
        for (i = 0; i < getEntryCount(); i++)
        {
            // For the DOCX format, we have ids instead of start and end
            getRangeByIndex(i, null, mLocalTxbxs);

            if (mLocalTxbxs.lid == iLid)
                break;
        }
        // An id that is not present throws WordToGoException with code -1025.
        if (i >= getEntryCount())
        {
            throw new WordToGoException(WordToGoErrors.MISSING_TEXTBOX);
        }

        // This second read fetches the cp range of the matched entry, because the scan only filled
        // in id data. For example, a range of 10..25 comes back as 10..24.
        getRangeByIndex(i, range, null);
        // Adjust the range end by one by the Textbox's end mark.
        range.end--;
    }

    /**
     * Return the index for a text box by its ID number.
     *
     * @param  iLid      The text box ID for which to get the range.
     * @return int       Index of the textbox, or -1 if not found
     *
     * @throws EOFException
     */
    int getTextboxIndexByID(int iLid) throws EOFException
    {
        // Same scan as getTextboxRangeByID, but a miss returns -1 instead of throwing.
        int i;

        // Start by finding the index 
        for (i = 0; i < getEntryCount(); i++)
        {
            // For the DOCX format, we have ids instead of start and end
            getRangeByIndex(i, null, mLocalTxbxs);

            if (mLocalTxbxs.lid == iLid)
                return i;
        }
        return -1;
    }

    /**
     * Relies on getTextboxIndexByID leaving mLocalTxbxs holding the matched entry, so only the id
     * changes when it is written back. An unknown id is ignored.
     */
    void resetDataAfterDeletion(int id) throws EOFException
    {
        // Is this Txbx deleted?  If so, mark it as such.
        int index= getTextboxIndexByID(id);

        if (index != -1)
        {
            mLocalTxbxs.lid = 0;        // Modify id to 0 to indicate it has been removed.
            setData(index, mLocalTxbxs);
        }
    }
}
