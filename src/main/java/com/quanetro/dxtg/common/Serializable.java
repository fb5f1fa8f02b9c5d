package com.quanetro.dxtg.common;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Indicates that a class can read and write itself to a serial stream.  Classes which
 * implement this interface must be able to serialize in and out, but also create
 * themselves before calling serializeIn.
 */
public interface Serializable
{
	/**
	 * Call each member variable's serializeIn method to fill in this object's data.
	 */
	public void serializeIn(DataInput in) throws IOException;

	/**
	 * Call each member variable's serializeOut method to store this object's data.
	 */
	public void serializeOut(DataOutput out) throws IOException;
}
