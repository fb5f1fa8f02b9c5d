package com.quanetro.dxtg.wtg.word;

import com.quanetro.dxtg.common.glue.Comparator;

/**
 * Orders ranges by domain index, then by start CP. The end value is never compared, so two ranges
 * in the same domain with the same start compare equal even when their ends differ.
 */
public class DomainRangeComparator implements Comparator {

  @Override
  public int compare(Object value1, Object value2) {
    DomainRange range1 = (DomainRange)value1;
    DomainRange range2 = (DomainRange)value2;
    
    // Explicit comparisons are used rather than subtraction, so extreme int values cannot overflow
    // and flip the sign.
    if (range1.domain < range2.domain) {
      return -1;
    }
    else if (range1.domain > range2.domain) {
      return 1;
    }
    else {// domains are the same
      if (range1.start < range2.start) {// first range starts first
        return -1;
      }
      else if (range1.start > range2.start) {// first range starts second
        return 1;
      }
      else {// both ranges start at the same CP
        return 0;
      }
    }
  } // compare()
}
