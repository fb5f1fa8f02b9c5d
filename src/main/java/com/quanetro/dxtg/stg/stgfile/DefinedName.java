/*
 * Named formula entry; supported starts true and other fields keep defaults.
 */
package com.quanetro.dxtg.stg.stgfile;

public class DefinedName {

	public String name;
	public byte[] formula;
	public int externSheetIndex;
	public int engineId;
	public boolean supported;

	public DefinedName() {
		supported = true;
	}
}
