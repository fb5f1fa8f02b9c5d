package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

/**
 * Records a one-relative list override index together with the serialized UIListFormat used to
 * rebuild that list.
 */
class CreateListFormatSaveChange extends FormatSaveChange {

    // Fields
    //
    private int mNewListOverrideIndex;
    private DataBuffer mDataBuffer = new DataBuffer();


    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    CreateListFormatSaveChange() {
        reset();
        // The type is set here because this class's reset() does not set mType.
        mType = SaveChangeTypes.CREATE_LIST_FORMAT_CHANGE;
    }



    ////////////////////
    // METHODS
    ////////////////////

    /**
    * @see SaveChange#reset()
    */
    void reset() {
        super.reset();
        mNewListOverrideIndex = 0;

        // If a superclass constructor calls reset(), it runs before field initializers and
        // mDataBuffer is still null. The guard covers that case.
        if(mDataBuffer != null) {
            mDataBuffer.reset();
        }
    }


    /**
    * @see SaveChange#isEmpty()
    */
    boolean isEmpty() {
        // The change is empty if no list was set, or if the list format serialized to no bytes.
        return (isInitialized() == false || mDataBuffer.getLength() == 0);
    }


    /**
    * @see SaveChange#isInitialized()
    */
    boolean isInitialized() {
        // The index is one-relative, so 0 means setListFormat has not been called.
        return (mNewListOverrideIndex != 0);
    }


    /**
    * @see SaveChange#getLength()
    */
    int getLength() {
        int length;

        length = super.getLength();

        // Add the space needed for the mNewListOverrideIndex value and
        // the list format data.
        length += (4 + mDataBuffer.getLength());

        return length;
    }


    /**
    * @see SaveChange#serializeOut(DataBuffer)
    */
    int serializeOut(DataBuffer buffer) {
        int bytesWritten;
        int listDataLength;

        bytesWritten = super.serializeOut(buffer);

        // Get the length of the list data.
        listDataLength = mDataBuffer.getLength();

        // Write out the list override index.
        buffer.writeInt(mNewListOverrideIndex);

        bytesWritten += 4;

        // Write the list override
        mDataBuffer.setPosition(0);
        // The position is rewound to 0 first, so the whole list data is copied, whatever position
        // earlier writes left.
        buffer.write(mDataBuffer, listDataLength);

        bytesWritten += listDataLength;

        return bytesWritten;
    }


    /**
    * Set the list data for the list corresponding to listOverrideIndex.
    *
    * @param int listOverrideIndex - A one-relative index into plfLfo, which
    * corresponds to the list that changed.
    * @param UIListFormat listFormat - A list format that can be used to
    * recreate the format of the list.  Can not be null.
    */
    void setListFormat(int listOverrideIndex, UIListFormat listFormat) {
        // Save the list override index.
        mNewListOverrideIndex = listOverrideIndex;

        // Reset buffer so this is a fresh change.
        mDataBuffer.reset();

        // Serialize the list format data.
        listFormat.serializeOut(mDataBuffer);
    }

}
