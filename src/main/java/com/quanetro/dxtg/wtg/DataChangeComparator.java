/*
 * Supplies the sort order that DataChangeMessage installs on its change vector and applies in
 * sortChangesForBroadcast; entries with equal domain and start compare as zero.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Comparator;

class DataChangeComparator implements Comparator {

    public int compare(Object obj1, Object obj2) {
        // A ClassCastException results if either argument is not a DataChange.
        DataChange item1 = (DataChange)obj1;
        DataChange item2 = (DataChange)obj2;

        // orders by domain ascending, then by pre-edit start descending
        return item1.domain < item2.domain ? -1 : 
            item1.domain > item2.domain ? 1 :
            item1.preEditAffectedStart > item2.preEditAffectedStart ? -1 :
            item1.preEditAffectedStart < item2.preEditAffectedStart ? 1 : 0;
    }


}
