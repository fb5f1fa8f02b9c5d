/*
 * Holds a text string with its offset; both fields are set directly.
 */
package com.quanetro.dxtg.wtg;

class UndoTextChangeInfo
{

	int offset;
	String text;
	
	
	/* 'structors
	 *************************************************************************/
	
	UndoTextChangeInfo() 
	{
		// do nothing
	}

}
