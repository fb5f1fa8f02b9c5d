package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

/**
 * Records a list override to copy and the index of the new one. Both are one-relative into plflfo,
 * and 0 means unset.
 */
class DuplicateListFormatChange extends FormatSaveChange {

    // Fields
    //
    protected int mDuplicateListOverrideIndex;  // Index of list being duplicated, 1-relative index into plflfo.
    protected int mNewListOverrideIndex;        // the list override index to use for the new list, 1-relative.


    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    DuplicateListFormatChange() {
        reset();
        // The type is set after reset(), because reset() does not set mType.
        mType = SaveChangeTypes.DUPLICATE_LIST_FORMAT_CHANGE;
    }


    ////////////////////
    // METHODS
    ////////////////////


    /**
    * @see SaveChange#reset()
    */
    void reset() {
        super.reset();

        mDuplicateListOverrideIndex = 0;
        mNewListOverrideIndex = 0;
    }


    /**
    * @see SaveChange#isEmpty()
    */
    boolean isEmpty() {
        return (isInitialized() == false);
    }


    /**
    * @see SaveChange#isInitialized()
    */
    boolean isInitialized() {
        // Both indexes must be set. Zero is never a valid one-relative index.
        return (mDuplicateListOverrideIndex != 0 && mNewListOverrideIndex != 0);
    }


    /**
    * @see SaveChange#getLength()
    */
    int getLength() {
        // Adds 8 bytes beyond the superclass, which must match the two ints written by
        // serializeOut.
        int length;

        length = super.getLength();

        // Add the space needed for the two list override indexes.
        length += (4 + // mDuplicateListOverrideIndex
                   4); // mNewListOverrideIndex

        return length;
    }


    /**
    * @see SaveChange#serializeOut(DataBuffer)
    */
    int serializeOut(DataBuffer buffer) {
        int size;

        size = super.serializeOut(buffer);

        // Write out the list override index being duplicated.
        buffer.writeInt(mDuplicateListOverrideIndex);

        size += 4;

        // Write out the new list override index.
        buffer.writeInt(mNewListOverrideIndex);

        size += 4;

        return size;
    }


    /**
    * Duplicate the list format associated with listOverrideIndexToDuplicate.  A new list
    * override created with the format from listOverrideIndexToDuplicate.  Set this change's
    * newListOverrideIndex to the value to assign to the new list's override.
    *
    * @param int listOverrideIndexToDuplicate - The list override index of the list that is being
    * duplicated.  Must be a 1-relative index into plflfo.
    * @param int newListOverrideIndex - 1-relative index of the new list in plflfo.
    */
    void duplicateListFormat(int listOverrideIndexToDuplicate, int newListOverrideIndex) {
        // The values are not checked. Passing 0 for either one leaves the change uninitialized, so
        // isEmpty() returns true.
        mDuplicateListOverrideIndex = listOverrideIndexToDuplicate;
        mNewListOverrideIndex = newListOverrideIndex;
    }

}
