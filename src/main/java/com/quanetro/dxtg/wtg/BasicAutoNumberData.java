package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.ListLevel;

/**
 * Holds the attributes for auto numbering for a list. This class
 * copies the ListLevel fields so that changing values after this
 * copy is made will have no effect on the copy. 
 */
final class BasicAutoNumberData {
	int startAtValue;
	int formatType;
	int alignment;
	int restartAfterLevel;
	/**
	 * copy() never sets this flag, so it keeps whatever value it held before the call.
	 */
	boolean startAtWasOverriden;
	boolean noRestart;

	/**
	 * Copies basic autonumber data from a ListLevel object.
	 * 
	 * @param listLevel the list level to copy from
	 */
	void copy(ListLevel listLevel) {
		this.startAtValue = listLevel.startAtValue;
		this.formatType = listLevel.formatType;
		this.alignment = listLevel.alignment;
		this.restartAfterLevel = listLevel.restartAfterLevel;
		this.noRestart = listLevel.noRestart;
	}
}
