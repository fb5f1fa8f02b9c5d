package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

/**
* Should be enough to hold the changed comment's previous start position,
* end position, date, author initials, and the author's name.
*/
class CommentSaveChange extends SaveChange {

    // Fields
    //
    int startPos;
    int endPos;
    int date;
    String initials;
    String name;


    ////////////////////
    // CONSTRUCTORS
    ////////////////////

    CommentSaveChange() {
        reset();
    }


    /**
    * @see SaveChange#reset()
    */
    void reset() {
        super.reset();
        // -1 marks the positions and date as not yet recorded.
        startPos = -1;
        endPos = -1;
        date = -1;
        initials = null;
        name = null;

        // The type is set after super.reset(), so this class's INSERT_COMMENT_CHANGE is the value that remains.
        mType = SaveChangeTypes.INSERT_COMMENT_CHANGE;
    }


    ////////////////////
    // METHODS
    ////////////////////

    void set(int startPos, int endPos, int date, String initials,
             String name) {
        this.startPos = startPos;
        this.endPos = endPos;
        this.date = date;
        this.initials = initials;
        this.name = name;
    }


    /**
    * @see SaveChange#getLength()
    */
    int getLength() {
        // This must match the bytes serializeOut writes: three ints, then each string as an int
        // count plus 2 bytes per char. For example, initials "AB" take 4+4 = 8 bytes, and a null
        // string takes 4.
        return super.getLength() + 3*4 // startPos, endPos, date
            + (initials != null ? 2*initials.length() + 4 : 4) // 4 ==> length field.
            + (name != null ? 2*name.length() + 4 : 4);
    }


    /**
    * @see SaveChange#serializeOut(DataBuffer)
    */
    int serializeOut(DataBuffer buffer) {
        int         size = super.serializeOut(buffer);

        buffer.writeInt(startPos);
        buffer.writeInt(endPos);
        buffer.writeInt(date);

        // Null and an empty string both write a count of 0, so they cannot be told apart when read
        // back.
        if(initials != null) {
            buffer.writeInt(initials.length());
            buffer.writeChars(initials);
        } else {
            buffer.writeInt(0);
        }

        if(name != null) {
            buffer.writeInt(name.length());
            buffer.writeChars(name);
        } else {
            buffer.writeInt(0);
        }

        // This repeats the getLength() arithmetic, so the two must be changed together.
        return (size + 3*4
                + (initials != null ? 2*initials.length() + 4 : 4) // 4 ==> length field.
                + (name != null ? 2*name.length() + 4 : 4));
    }
}
