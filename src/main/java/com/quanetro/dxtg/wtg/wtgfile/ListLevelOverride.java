package com.quanetro.dxtg.wtg.wtgfile;

public class ListLevelOverride extends ListLevel {
	public boolean overrideStartAt; // true if new start value set
	public boolean overrideFormat; // true if all attributes overridden

	/**
	 * Only the two override flags are copied; fields inherited from ListLevel are left as they
	 * were.
	 */
	public void copy(ListLevelOverride otherFormat) { // Assumed not null
		overrideStartAt = otherFormat.overrideStartAt;
		overrideFormat = otherFormat.overrideFormat;
	}

}
