package com.quanetro.dxtg.stg.recalc.values;

import com.quanetro.dxtg.stg.excel.ExcelConstants;

/**
   When we evaluate something that results in an Excel error condition,
   we return one of these. 
 */
 public class ErrorValue implements ExcelConstants {
  /**
   * Private, so these seven constants are the only instances and may be compared by reference.
   */
  private ErrorValue( int i ) {
    mValue = i;
  }

	public static final ErrorValue ERROR_NULL =	new ErrorValue( 0 );
	public static final ErrorValue ERROR_DIV0 =	new ErrorValue( 7 );
	public static final ErrorValue ERROR_VALUE =	new ErrorValue( 15 );
	public static final ErrorValue ERROR_REF= new ErrorValue( 23 );
	public static final ErrorValue ERROR_NAME = new ErrorValue( 29 );
	public static final ErrorValue ERROR_NUM = new ErrorValue( 36 );
	public static final ErrorValue ERROR_NA = new ErrorValue( 42 );

  /**
   * Codes other than the seven known ones map to ERROR_NA rather than failing.
   */
  public static ErrorValue getErrorByCode( int i ) {
    switch( i ) {
      case 0: return ERROR_NULL;
      case 7: return ERROR_DIV0;
      case 15: return ERROR_VALUE;
      case 23: return ERROR_REF;
      case 29: return ERROR_NAME;
      case 36: return ERROR_NUM;
      case 42: return ERROR_NA;
      default: return ERROR_NA;
    }
  }

  private int mValue;

  /**
   * Each code selects a fixed slot in the locale's error name table; unknown codes share
   * ERROR_NA's slot.
   */
  public String toString() {
    switch( mValue ) {
      case 0: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NULL];
      case 7: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_DIV0];
      case 15: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_VALUE];
      case 23: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_REF];
      case 29: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NAME];
      case 36: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NUM];
      case 42: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NA];
      default: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NA];
    }
  }

  /** Returns the Excel error code. */
  public int getValue() {
  	return mValue;
  }

  // error types are 1-7
  public int getErrorType() {
		return getErrorTypeByErrorCode(mValue);
  }

  // error types are 1-7, unknown codes give 0
  public static int getErrorTypeByErrorCode( int errCode ) {
	// The type follows declaration order, so ERROR_DIV0 gives 2; basicValueToDouble uses it as the
	// default numeric value of an error.
	switch( errCode ) {
		case 0: return 1;
		case 7: return 2;
		case 15: return 3;
		case 23: return 4;
		case 29: return 5;
		case 36: return 6;
		case 42: return 7;
		default: return 0;
		}
  }
}
