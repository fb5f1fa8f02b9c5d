package com.quanetro.dxtg.common.android;

public class BuildExpiration
{
	//true for DEV builds that should expire after a certain date
	public static final boolean DEV_EXPIRATION_ON = false;
	
	//Date format:  { dd, mm, yyyy }
	public static final int[] EXPIRATION_DATE = {14, 3, 2010};

	/**
	 * Check to see if the current build is expired
	 * 
	 * @return true if the build is expired
	 */
	public static boolean isExpired()
	{
		return false;
	}
}
