package com.quanetro.dxtg.wtg;

import java.io.EOFException;

// Derived class definition
public class CommentRefPlex extends SubDocRefPlex {

    // Methods
    // getCommentAuthorID
    // Get the id of the author that wrote the comment.
    public int getCommentAuthorID(int commentIndex) {
        // Each comment record is 24 bytes, and the author ID is the int 20 bytes into it. For
        // comment 2 that is position 24*2+20 = 68.
        try {
            mData.setPosition(24 * commentIndex + 20);  // 24 bytes per comment
            return mData.readInt();
        }

        catch (EOFException e) {
            // A short read is rethrown as WordToGoException, so callers do not handle
            // EOFException.
            throw new WordToGoException(e);
        }
    }


    // Comment strings are stored as a length followed by the characters, with the
    // one-relative comment number appended.
    public String getCommentString(int commentIndex) {
        // The string starts at byte 0 of the same 24-byte record that holds the author ID.
        int offset = 24 * commentIndex;
        StringBuffer commentStringBuffer = new StringBuffer();

        try {
            // Read length.
            mData.setPosition(offset);
            // The length counts characters, not bytes. A length of zero or less reads nothing, and
            // the result is just the number.
            short length = mData.readShort();

            for(int i = 0; i < length; ++i) {
                commentStringBuffer.append(mData.readChar());
            }

            String commentString = new String(commentStringBuffer);
            // The suffix is one-relative, so comment index 0 ends with "1".
            String numberString = Integer.toString(commentIndex + 1);
            commentString = commentString.concat(numberString);

            return commentString;
        }

        catch (EOFException e) {
            throw new WordToGoException(e);
        }
    }


} // End of CommentRefPlex definition
