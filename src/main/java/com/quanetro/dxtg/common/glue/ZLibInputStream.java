/*
 * Inflates zlib-compressed data read from a wrapped stream; the constructors choose header
 * handling and buffer size.
 */
package com.quanetro.dxtg.common.glue;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZLibInputStream extends InflaterInputStream
{
	public ZLibInputStream(InputStream istream)
	{
		super(istream, new Inflater());
	}

	public ZLibInputStream(InputStream istream, boolean noWrap)
	{
		// With noWrap true, the input is raw deflate data with no zlib header or checksum.
		super(istream, new Inflater(noWrap));
	}

	public ZLibInputStream(InputStream istream, boolean noWrap, int workingBufferSize)
	{
		super(istream, new Inflater(noWrap), workingBufferSize);
	}
}
