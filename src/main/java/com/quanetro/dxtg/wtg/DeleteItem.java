package com.quanetro.dxtg.wtg;

/**
*  this is the convenience struct to hold info for a deletion in the per-cell traversal
*/
class DeleteItem {

    /**
     * DeleteItemComparator orders textbox items by offset and all other items by index.
     */
    int domain;
    int offset;
    int index;
}
