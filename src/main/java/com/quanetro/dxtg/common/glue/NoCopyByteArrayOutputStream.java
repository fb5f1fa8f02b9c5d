package com.quanetro.dxtg.common.glue;

import java.io.ByteArrayOutputStream;

/**
 * Attempts to minimize an additional buffer copy in the aquisition of a byte array
 * to pass a ByteArrayInputStream for reading.
 */
public class NoCopyByteArrayOutputStream extends ByteArrayOutputStream 
{
	/**
	 * DO NOT EDIT the contents of the return value!
	 * 
	 * @return handle to underlying byte array data buffer
	 */
	public byte[] getByteArray()
	{
		return this.buf;
	}
}
