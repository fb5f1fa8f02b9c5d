/*
 * Extends ZLibInputStream, passes each constructor straight through, and overrides only skip,
 * which reads and discards up to n bytes in chunks.
 */
package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.ZLibInputStream;

import java.io.IOException;
import java.io.InputStream;

// Skips by reading through a pooled buffer instead of using
// InputStream's skip method.
class DZLibInputStream extends ZLibInputStream
{
	//---------------------------------------------------------------------------
	DZLibInputStream(InputStream inputStream)
	{
		super(inputStream);
	}
	
	//---------------------------------------------------------------------------
	DZLibInputStream(InputStream inputStream, boolean noWrap)
	{
		super(inputStream, noWrap);
	}
	
	//---------------------------------------------------------------------------
	DZLibInputStream(InputStream inputStream, boolean noWrap, int workingBufferSize)
	{
		super(inputStream, noWrap, workingBufferSize);
	}
	
	//---------------------------------------------------------------------------
	@Override
	public long skip(long n) throws IOException
	{
		long amountSkipped = 0;
		byte[] buff = ByteArrayPool.getByteArray(65536);
		
		while (amountSkipped < n)
		{
			// Each pass asks for at most the pooled array's length or the bytes still owed, so the
			// int cast holds even for very large n.
			int amountRead = read(buff, 0, (int)Math.min(n - amountSkipped, buff.length));
			
			// End of stream stops the loop early, so the result can be less than n.
			if (amountRead == -1)
				break;
			
			amountSkipped += amountRead;
		}
		
		ByteArrayPool.releaseByteArray(buff);
		
		// Returns 0 when n is zero or negative, because the loop never runs.
		return amountSkipped;
	}
}
