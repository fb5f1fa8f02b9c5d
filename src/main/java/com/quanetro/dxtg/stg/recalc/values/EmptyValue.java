package com.quanetro.dxtg.stg.recalc.values;

/**
   Returned for empty cells.

   The real value of this object is in differentiating 
   blank things from zeros.
 */
public class EmptyValue extends DoubleValue {
	/**
	 * Being a DoubleValue, an empty cell reads as 0 where a number is expected but prints as this
	 * empty string.
	 */
	public static final String EMPTY_VALUE_STR = "";

  public EmptyValue() {
  	mValue = 0.0;
  }
  
  public String toString() {
    return EMPTY_VALUE_STR;
  }
}
