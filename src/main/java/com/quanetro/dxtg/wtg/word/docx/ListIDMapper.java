package com.quanetro.dxtg.wtg.word.docx;

/**
 * Maps a list ID, given as a byte range, to a list index.
 */
interface ListIDMapper {

    /**
     * @param listID The bytes holding the list ID
     * @param start The start position
     * @param length The length
     * @return the list index
     */
    int getListIndex(byte[] listID, int start, int length);

};
