package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.UndoFileInfo;

import java.io.EOFException;

/**
 * Interface enabling a set of data to be serialized and deserialized.
 */

public interface SerializableObject {
	/**
	 * Serialize this object's data into the buff parameter.
	 */
	public void serializeOut(DataBuffer buff);

	/**
	 * Read the object's data from the fileInfo parameter.
	 */
	public void serializeIn(UndoFileInfo fileInfo) throws EOFException;

} // end interface SerializableObject
