/*
 * Holds compile-time integer codes that identify build states, plus a separate TARGET value; the
 * class has no methods or mutable state.
 */
package com.quanetro.dxtg.common.android;

public class Build {
	public static final int BUILD_STATE_DVZ = 0; 
	public static final int BUILD_STATE_AND_MKT_STD = 1;
	
	public static final int BUILD_STATE_HUAWEI_A = 2;
	public static final int BUILD_STATE_HUAWEI_B = 3;
	

    public static final int BUILD_STATE_FOXCONN_A = 4;
    public static final int BUILD_STATE_FOXCONN_B = 5; 
    public static final int BUILD_STATE_PARTNER = 6;
    public static final int BUILD_STATE_ACER = 7;
	public static final int BUILD_STATE_LENOVO = 8;
	
	/**
	 * Declared out of numeric order (DVZ_VWR is 10, PARTNER_VWR is 9), yet every state code from 0
	 * to 15 stays distinct.
	 */
	public static final int BUILD_STATE_DVZ_VWR = 10;
	public static final int BUILD_STATE_PARTNER_VWR = 9;
	public static final int BUILD_STATE_FET = 11;
	public static final int BUILD_STATE_MOTOSTORE = 12;
	public static final int BUILD_STATE_ZTE = 13;
	public static final int BUILD_STATE_ENTOURAGE = 14; 
	public static final int BUILD_STATE_SHARP = 15;
	
	
	
	/**
	 * 1001 lies outside the 0 to 15 range, so it matches no state code.
	 */
	public static final int TARGET = 1001;
}
