package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Comparator;

/**
 * Sorts by domain ascending. Ties are broken by offset for textbox items and by index otherwise.
 */
class DeleteItemComparator implements Comparator {

    /** for comparing two DeleteItem objects
        @param obj1 the first DeleteItem to compare
        @param obj2 the second DeleteItem to compare
        @return negative int if obj1 < obj2, positive int if 
        obj1 > obj2, zero if equal
     */
    public int compare(Object obj1, Object obj2) {
        DeleteItem item1 = (DeleteItem)obj1;
        DeleteItem item2 = (DeleteItem)obj2;
        int result = 0;

        // comparison function, mimics C library strcmp
        if(item1.domain < item2.domain) {
            result = -1;
        } else if(item1.domain > item2.domain) {
            result = 1;
        } else if(DataProvider.DOMAIN_TEXTBOX == item1.domain) {
            if(item1.offset < item2.offset) {
                result = -1;
            } else if(item1.offset > item2.offset) {
                result = 1;
            }
        } else {
            if(item1.index < item2.index) {
                result = -1;
            } else if(item1.index > item2.index) {
                result = 1;
            }                
        }
        return result;
    }

}
