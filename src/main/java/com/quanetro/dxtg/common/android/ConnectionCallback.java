/*
 * Declares one callback that hands an int errorCode to its implementer.
 */
package com.quanetro.dxtg.common.android;

interface ConnectionCallback
{
	public void connectionSuccess(int errorCode);
}
