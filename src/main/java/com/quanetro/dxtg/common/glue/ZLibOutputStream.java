/*
 * Compresses written bytes with a Deflater built from the given level and header mode.
 */
package com.quanetro.dxtg.common.glue;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ZLibOutputStream extends DeflaterOutputStream
{
	public final static int	MAX_LOG2_WINDOW_LENGTH	= -1;
	/**
	 * 9 is the highest Deflater compression level, equal to Deflater.BEST_COMPRESSION.
	 */
	public final static int	COMPRESSION_BEST		=  9;

	public ZLibOutputStream(
		OutputStream ostream,
		boolean noWrap,
		int maxLog2WindowLength,
		int compressionValue)
	{
		super(ostream, new Deflater(compressionValue, noWrap));
	}
}
