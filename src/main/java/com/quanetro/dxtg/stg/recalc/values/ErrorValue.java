/*
 * Maps the Excel error codes from ExcelConstants onto seven shared instances. It converts a code
 * to its instance, an instance to its localized display name, and a code to a type number from 1
 * to 7. The constructor is private and is called only for the constants, so instances can be
 * compared by identity. An unknown code falls back to ERROR_NA in getErrorByCode and toString, but
 * gives 0 in getErrorTypeByErrorCode.
 */
package com.quanetro.dxtg.stg.recalc.values;

import com.quanetro.dxtg.stg.excel.ExcelConstants;

/**
   When we evaluate something that results in an Excel error condition,
   we return one of these. 
 */
 public class ErrorValue implements ExcelConstants {
  private ErrorValue( int i ) {
    mValue = i;
  }

	public static final ErrorValue ERROR_NULL =	new ErrorValue( XLS_BOOLERR_NULL );
	public static final ErrorValue ERROR_DIV0 =	new ErrorValue( XLS_BOOLERR_DIV0 );
	public static final ErrorValue ERROR_VALUE =	new ErrorValue( XLS_BOOLERR_VALUE );
	public static final ErrorValue ERROR_REF= new ErrorValue( XLS_BOOLERR_REF );
	public static final ErrorValue ERROR_NAME = new ErrorValue( XLS_BOOLERR_NAME );
	public static final ErrorValue ERROR_NUM = new ErrorValue( XLS_BOOLERR_NUM );
	public static final ErrorValue ERROR_NA = new ErrorValue( XLS_BOOLERR_NA );

  /**
   * Returns the shared instance for a code. An unrecognised code yields ERROR_NA rather than null,
   * so callers always get a usable value.
   */
  public static ErrorValue getErrorByCode( int i ) {
    switch( i ) {
      case XLS_BOOLERR_NULL: return ERROR_NULL;
      case XLS_BOOLERR_DIV0: return ERROR_DIV0;
      case XLS_BOOLERR_VALUE: return ERROR_VALUE;
      case XLS_BOOLERR_REF: return ERROR_REF;
      case XLS_BOOLERR_NAME: return ERROR_NAME;
      case XLS_BOOLERR_NUM: return ERROR_NUM;
      case XLS_BOOLERR_NA: return ERROR_NA;
      default: return ERROR_NA;
    }
  }

  private int mValue;

  public String toString() {
    // Looks up the display name by index in the Locale errorNames table. Every instance holds one
    // of the seven codes, so the default branch is not reached from toString.
    switch( mValue ) {
      case XLS_BOOLERR_NULL: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NULL];
      case XLS_BOOLERR_DIV0: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_DIV0];
      case XLS_BOOLERR_VALUE: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_VALUE];
      case XLS_BOOLERR_REF: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_REF];
      case XLS_BOOLERR_NAME: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NAME];
      case XLS_BOOLERR_NUM: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NUM];
      case XLS_BOOLERR_NA: return com.quanetro.dxtg.stg.Locale.errorNames[com.quanetro.dxtg.stg.Locale.ERROR_STR_NA];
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
	// The type number is the position in the order NULL, DIV0, VALUE, REF, NAME, NUM, NA.
	// basicValueToDouble uses it as an error's numeric value by default, so DIV0 becomes 2.0.
	switch( errCode ) {
		case XLS_BOOLERR_NULL: return 1;
		case XLS_BOOLERR_DIV0: return 2;
		case XLS_BOOLERR_VALUE: return 3;
		case XLS_BOOLERR_REF: return 4;
		case XLS_BOOLERR_NAME: return 5;
		case XLS_BOOLERR_NUM: return 6;
		case XLS_BOOLERR_NA: return 7;
		default: return 0;
		}
  }
}
