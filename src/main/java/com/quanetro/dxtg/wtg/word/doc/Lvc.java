package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;

/**
 * Per-paragraph plex with 12-byte entries. Bytes 0-1 of an entry hold flags and byte 3 holds the
 * table level. Bit 2 at a level marks the end of a row at that level, and bit 1 at a level marks
 * the end of a cell, as getRowBounds and getCellRangeEnd read them.
 */
public class Lvc extends RangePlex {
	/**
	 * Size in bytes of the data stored for each range.
	 */
	private final static int DATA_SIZE = 12;
	
	//**************************************************************************************
	// Methods
	//**************************************************************************************
	/**
	 * Constructor.
	 */
	public Lvc(Fib fib, int lvcTable) throws EOFException {
		super(fib, lvcTable, DATA_SIZE);
	}

	/**
	 * Loads from the given file the lvc data.
	 */
	public void load(WordToGoFile file) {
		int domain, traversedParaIndex, paraIndex;
		int[] paraOffsets = file.mParaOffsets.getArray();
		int[] offsets;
		int offsetDiff = 0;
		int lvcsTotalChars, charsInDomain;
		int lvcOffsetIndex = 0;
		byte[] emptyLvc = new byte[DATA_SIZE];
		int transferByteLength;
		
		mData = new DataBuffer(true);
		// Room for one extra entry per domain
		mOffsets = new IntVector(file.mParaOffsets.size() + Fib.DOMAIN_COUNT);
		mOffsets.setSize(file.mParaOffsets.size() + Fib.DOMAIN_COUNT);
		offsets = mOffsets.getArray();
		
		file.mParaData.setPosition(0);
		traversedParaIndex = 0;
		// The first paragraph offset opens the list, and every later offset closes one 12-byte
		// entry, so offsets always hold one more element than there are entries.
		offsets[lvcOffsetIndex++] = paraOffsets[traversedParaIndex++];
		// Build the list domain by domain from the translated paragraph offsets
		for (domain = 0, lvcsTotalChars = 0; 
			domain < Fib.DOMAIN_COUNT; 
			++domain) {
			charsInDomain = mFib.getTranslatedDomainTextCount(domain);
			lvcsTotalChars += charsInDomain;
			// The paragraph offsets run through the domains back to back, so a domain's end is the
			// running total of the domain counts.
			paraIndex = Arrays.binarySearch(paraOffsets, lvcsTotalChars, 
				0, file.mParaOffsets.size());
			// The domain end must fall on a paragraph boundary
			if (paraIndex < 0) {
				throw new WordToGoException(WordToGoErrors.INVALID_DOMAIN_END_OFFSET);
			}
			// One entry is copied for each paragraph from traversedParaIndex through paraIndex.
			transferByteLength = (paraIndex - traversedParaIndex + 1) * DATA_SIZE;
			mData.write(file.mParaData, transferByteLength);
			file.mParaData.setPosition(file.mParaData.getPosition() + transferByteLength);
			// Add in the offsets
			for (; traversedParaIndex <= paraIndex; traversedParaIndex++) {
				// offsetDiff moves the back-to-back offsets onto the document's real positions
				// once gaps between domains have been padded.
				offsets[lvcOffsetIndex++] = paraOffsets[traversedParaIndex] + offsetDiff;
			}
			// Pad with an empty entry up to the start of the next domain
			int domainStart;

			if (domain == Fib.HEADER_TEXTBOX_DOMAIN) {
				domainStart =mFib.getDocumentTextCount();
			} else {
				domainStart = mFib.getDomainStartCP(domain+1);
			}
			// Example: domain 0 holds 100 characters and domain 1 starts at 102. Offset 102 is
			// added, the range 100-102 gets a zeroed entry (table level 0), and offsetDiff becomes
			// 2, so a paragraph ending at 150 is stored as 152.
			if (lvcsTotalChars + offsetDiff < domainStart) {
				offsets[lvcOffsetIndex++] = domainStart;
				offsetDiff = domainStart - lvcsTotalChars;
				mData.write(emptyLvc);
			}
		}
		// Drops the slots reserved for padding entries that were not used.
		mOffsets.setSize(lvcOffsetIndex);
	}
	
	@Override
	public void finalizeThis() throws EOFException {
	}
	
	
	/**
	 * This method overrides RangePlex createNewRange in order to clear the flag bits
	 * 1 and 8 of the range containing the new offset.
	 */
	@Override
	public int createNewRange(int offset) throws EOFException {
		int index;
		// Past the last boundary the plex is extended: the new range runs from the old last offset
		// to offset, takes index size - 2 and starts with a new WdDVZLVC entry.
		if (offset > mOffsets.lastElement()) {
			mOffsets.addElement(offset);
			index = mOffsets.size() - 2;
			setData(index, new WdDVZLVC());
		} else {
			index = super.createNewRange(offset);
		}
		mData.setPosition(index * mDataSize);
		// Both bits are cleared on the same flags value, so the second write keeps the first
		// clearing. Clearing bit 1 keeps getCellRangeEnd from taking the new range as a cell end.
		int flags = mData.readUnsignedShort();
		if ((flags & 1) != 0) {
			flags &= ~1;
			mData.setPosition(index * mDataSize);
			mData.writeShort(flags);
		}
		if ((flags & 8) != 0) {
			flags &= ~8;
			mData.setPosition(index * mDataSize);
			mData.writeShort(flags);
		}
		return index;
	}
	
	/**
	 * @param offset not checked
	 * @return the table level of the paragraph containing offset. 0 if not in table.
	 */
	public int getTableLevel(int offset) throws EOFException {
		int index = getRangeIndex(offset);
		// Byte 3 of an entry holds its table level.
		mData.setPosition(index * DATA_SIZE + 3);
		return mData.readUnsignedByte();
	}
	
	/**
	 * Checks whether a table row starts right at selectionStart and lies within
	 * the selection.
	 * 
	 * @return the table level of that row if there is one and it is contained
	 * in the specified range. Otherwise, it returns 0
	 */
	public int getStartRowDeletionLevel(int selectionStart, int selectionEnd) throws EOFException {
		int idx, tcEnd;
		int flags;
		int rowLevel = 0;
		
		// At offset 0 no range precedes the selection, so no row can start there.
		if (selectionStart > 0) {
			idx = getRangeIndex(selectionStart - 1);
			tcEnd = getRangeEndByIndex(idx);
			// A row starts at selectionStart when the range before it ends exactly there with bit
			// 2 set.
			if (selectionStart == tcEnd) {
				mData.setPosition(idx * DATA_SIZE);
				flags = mData.readUnsignedShort();
				if ((flags & 2) != 0) {
					mData.skipBytes(1);
					rowLevel = mData.readUnsignedByte();
					// After byte 3 is read, skipping 11 bytes lands on byte 15, which is byte 3 of
					// the next entry: the level of the paragraph that starts at selectionStart.
					mData.skipBytes(11);
					if (mData.readUnsignedByte() >= rowLevel) {
						Range bounds = new Range();
						getRowBounds(selectionStart, rowLevel, bounds);
						// The row only counts when it ends within the selection.
						if (bounds.end > selectionEnd) {
							rowLevel = 0;
						} 
					} else {
						rowLevel = 0;
					}
				}
			}
		}
		return rowLevel;
	}
	
	/**
	 * Checks whether a table row ends right at selectionEnd and is followed by a
	 * paragraph at the same or a deeper level.
	 * 
	 * @return the table level of that row if there is one. Otherwise, it returns 0
	 */
	public int getEndRowDeletionLevel(int selectionStart, int selectionEnd) throws EOFException {
		int idx, tcEnd;
		int flags;
		int rowLevel = 0;
		
		// Uses the range that holds the last selected character.
		idx = getRangeIndex(selectionEnd - 1);
		tcEnd = getRangeEndByIndex(idx);
		if (selectionEnd == tcEnd) {
			mData.setPosition(idx * DATA_SIZE);
			flags = mData.readUnsignedShort();
			if ((flags & 2) != 0) {
				mData.skipBytes(1);
				rowLevel = mData.readUnsignedByte();
				mData.skipBytes(11);
				// This is the same 11-byte skip to the next entry's level; a shallower next
				// paragraph cancels the row.
				if (mData.readUnsignedByte() < rowLevel) {
					rowLevel = 0;
				} 
			}
		}
		return rowLevel;
	}
	
	/**
	 * Get the bounds of the table row of a given level that contains the given offset
	 * 
	 * @param offset the character offset within the row
	 * @param level the table level of the row
	 */
	public void getRowBounds(int offset, int level, Range bounds) throws EOFException {
		// Get the LVC index that's relevant to the current position
		int entries = getEntryCount();
		int rangesIdx = getRangeIndex(offset);
		int entriesIdx, flags, rowLevel;

		// Walks back while the previous entry belongs to this row; a shallower level or a row end
		// at this level stops the walk.
		for (entriesIdx = rangesIdx; entriesIdx > 0; entriesIdx--) {
			mData.setPosition((entriesIdx - 1) * DATA_SIZE);
			flags = mData.readUnsignedShort();
			mData.skipBytes(1);
			rowLevel = mData.readUnsignedByte();
			// Check boundaries of ranges
			if (rowLevel < level || 
				(rowLevel == level && (flags & 2) != 0)) {
				break;
			}
		}
		bounds.start = getRangeStartByIndex(entriesIdx);
		// Walks forward to the first row end at this level; that range's end is the row's end.
		for (; entriesIdx < entries; entriesIdx++) {
			mData.setPosition(entriesIdx * DATA_SIZE);
			flags = mData.readUnsignedShort();
			mData.skipBytes(1);
			rowLevel = mData.readUnsignedByte();
			// Check boundaries of ranges
			if (rowLevel == level && (flags & 2) != 0) {
				break;
			}
		}
		bounds.end = getRangeEndByIndex(entriesIdx);
	}

	/**
	 * @param charOffset the character offset within the document to look at 
	 * @param tableLevel the depth of the table looked for 
	 * @return the offset of the start of the first cell of the table that contains charOffset
	 * at depth tableLevel 
	 * @throws EOFException 
	 */
	public int getTableStartByOffset(int charOffset, int tableLevel) 
			throws EOFException {
		return getTableStartByIndex(getRangeIndex(charOffset), tableLevel);
	}

	/**
	 * @param idxOfTableElement the index of the range within the table to look at 
	 * @param rowLevel the depth of the table looked for 
	 * @return the offset of the start of the first cell of the table that contains the
	 * range at depth rowLevel 
	 * @throws EOFException 
	 */
	public int getTableStartByIndex(int idxOfTableElement, int rowLevel) 
			throws EOFException {
		// The table starts right after the nearest earlier entry that is shallower than rowLevel.
		// If there is none, it starts at the first range.
		for (int i = idxOfTableElement; i >= 0; --i) {
			mData.setPosition(i * DATA_SIZE + 3);
			if (mData.readUnsignedByte() < rowLevel) {
				return getRangeStartByIndex(i + 1);
			}
		}
		return (getRangeStartByIndex(0));
	}		

	/**
	 * @param cp the character offset of the cell start
	 * @param tableLevel the level of the table that contains the cell 
	 * @return the end offset of the cell
	 */
	public int getCellRangeEnd(int cp, int tableLevel) throws IOException {
		int idx = getRangeIndex(cp);
		// The loop stops only on an entry with bit 1 at exactly tableLevel, so such an entry must
		// exist at or after cp.
		while(true) {
			mData.setPosition(idx * DATA_SIZE);
			int flags = mData.readUnsignedShort();
			mData.skipBytes(1);
			int tcTableLevel = mData.readUnsignedByte();
			if ((flags & 1) != 0 &&
				tcTableLevel == tableLevel) {
				return (getRangeEndByIndex(idx));
			}				
			idx++;
		}
	}

}
