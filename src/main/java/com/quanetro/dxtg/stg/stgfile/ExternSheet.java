/*
 * Holds a supbook index with a first and last tab index.
 */
package com.quanetro.dxtg.stg.stgfile;

public class ExternSheet {

	public int supbookIndex;
	public int firstTabIndex;
	public int lastTabIndex;
	
	/**
	 * Copies this object's fields into dest, not from it.
	 */
	public void copy(ExternSheet dest) {
		dest.supbookIndex = supbookIndex;
		dest.firstTabIndex = firstTabIndex;
		dest.lastTabIndex = lastTabIndex;
	}
}
