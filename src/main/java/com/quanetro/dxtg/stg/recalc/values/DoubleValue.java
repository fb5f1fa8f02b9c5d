/*
 * Wraps a public, mutable double; toString prints whole numbers without a decimal point, so 3.0
 * prints as 3.
 */
package com.quanetro.dxtg.stg.recalc.values;

/**
	This class just holds a wrapped double.
*/
public class DoubleValue {
	public double mValue;

	public DoubleValue() {
		mValue = 0.0;
	}
	
  public DoubleValue( double d ) {
    mValue = d;
  }
  
  public String toString() {
    if ((long)mValue == mValue)
      return Long.toString(((long)mValue));
    else
      return Double.toString( mValue );
  }
}
