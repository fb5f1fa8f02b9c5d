/*
 * Extends RangePlex for text box entries of 22 bytes. translatePlex writes each entry's shape ID
 * and a text-flow byte into the file's text box data, and finalizeThis stretches the last offset
 * before the base class finalizes.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

class TextboxText extends RangePlex
	{
	private static final int DATA_SIZE = 22;


	TextboxText(Fib fib, int dataType) throws EOFException
		{
		super(fib, dataType, DATA_SIZE);
		}

	public void translatePlex(WordToGoFile file, EscherLayer escherLayer) throws EOFException
		{
		if (mOffsets != null)
			{
			super.translatePlex(file);
			// The offsets list holds one boundary more than there are entries.
			int numEntries = mOffsets.size() - 1;

			mData.setPosition(0);
			for (int i = 0; i < numEntries; i++)
				{
				// Skipping 14 bytes, reading 4 and skipping 4 covers exactly one 22-byte entry per
				// pass.
				mData.skipBytes(14);
				int shapeId = mData.readInt();
				file.mTextboxTextData.writeInt(shapeId);
				// A shape ID of zero gets a flow byte of 0 without querying escherLayer.
				if (shapeId != 0)
					file.mTextboxTextData.writeByte(escherLayer.getShapeTextFlow(shapeId));
				else
					file.mTextboxTextData.writeByte(0);
				mData.skipBytes(4);
				}
			}
		}

	@Override
	public void finalizeThis() throws EOFException
		{
		if (mData != null)
			{
			// The final boundary becomes one past the document text count, so it is updated
			// whenever the text length has changed.
			int maxOffset = mFib.getDocumentTextCount() + 1;
			if (!mOffsets.isEmpty())
				mOffsets.setElementAt(maxOffset, mOffsets.size() - 1);

			super.finalizeThis();
			}
		}
	}
