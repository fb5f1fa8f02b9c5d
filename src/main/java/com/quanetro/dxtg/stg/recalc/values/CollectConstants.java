package com.quanetro.dxtg.stg.recalc.values;

/**
   Sets the flags you use to control how the *Collect* methods
   behave. In other words, when you collect a range into a list
   of doubles, strings or mixed objects, what do you do with 
   errors, missing values, arrays, etc.
*/
public interface CollectConstants {	
	/**
	 * Flags are OR'd together. Where two apply to the same type, basicValueToDouble tests ZERO_STR
	 * before ERROR_STR and ERROR_ERROR before ZERO_ERROR; the IGNORE flags are honoured only by
	 * the range collectors.
	 */
	public final int COLLECT_IGNORE_STR = 0x0001;
	public final int COLLECT_ZERO_STR = 0x0002;
	public final int COLLECT_ERROR_STR = 0x0004;
	public final int COLLECT_IGNORE_BOOL = 0x0008;
	public final int COLLECT_ERROR_BOOL = 0x0010;
	public final int COLLECT_EMPTY_BOOL = 0x0020;
	public final int COLLECT_IGNORE_ERROR = 0x0040;
	public final int COLLECT_ZERO_ERROR = 0x0080;
	public final int COLLECT_ERROR_ERROR = 0x0100; 
	public final int COLLECT_IGNORE_EMPTY = 0x0200;
	public final int COLLECT_ERROR_EMPTY = 0x0400;
	public final int COLLECT_IGNORE_ARRAY = 0x0800;
	public final int COLLECT_ERROR_ARRAY = 0x1000; 
	public final int COLLECT_IGNORE_RANGE = 0x2000;
	public final int COLLECT_ERROR_RANGE = 0x4000;
	public final int COLLECT_EMPTY_NUMBER = 0x8000;
}
