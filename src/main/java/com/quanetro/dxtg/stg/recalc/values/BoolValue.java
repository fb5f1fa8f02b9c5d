package com.quanetro.dxtg.stg.recalc.values;

/**
   Represents the Excel Boolean value TRUE or False.

   Always use static TRUE or FALSE constants.
 */
public class BoolValue {

  /**
   * Protected so the two shared constants are the normal instances; getBoolValue always hands out
   * one of them.
   */
  protected BoolValue( boolean b ) {
    mValue = b;
  }

  public static final BoolValue TRUE = new BoolValue( true );
  public static final BoolValue FALSE = new BoolValue( false );

  public final boolean mValue;

  public String toString() {
    return mValue ? com.quanetro.dxtg.stg.Locale.trueString :
      com.quanetro.dxtg.stg.Locale.falseString;
  }
  
	/**
	 * TRUE gives 1.0 and FALSE gives 0.0, each as a new DoubleValue.
	 */
	public DoubleValue toDouble() {
		return mValue ? ValueUtilities.getDoubleValue(1.0) : ValueUtilities.getDoubleValue(0.0);
	}
}
