package com.quanetro.dxtg.wtg;

import java.io.EOFException;

/**
 * Textbox Text describes a text box's unique ID and how it's attached to any other
 * text boxes in terms of text flow between the 2 objects.  The text box id is the
 * 1st value in the struct and the flow byte is the 2nd value.
 */

class TextboxTextPlex extends WordToGoRangePlex {
		
	/**
	 * Get the textbox id for a given text box index.
	 * @param textboxTextIndex	A textbox index.
	 */
	int getTextboxId (int textboxTextIndex) {
		
		// Entries are 5 bytes: a 4-byte id, then a flow byte. Index 2 starts at byte 10, and its
		// flow byte is at 14.
		int offset = textboxTextIndex * 5;
		
		int textboxId;
		
		try {
			
			// Get the textbox id at the given offset in our data.
			mData.setPosition(offset);
			textboxId = mData.readInt();
			
		} catch (EOFException e) {
			throw new WordToGoException(e);
		}
		
		return textboxId;
		
	}// End getTextboxId
	
	/**
	 * Get the text flow state for the given textbox.
	 * 
	 * @param textboxTextIndex	The textbox index.
	 */
	int getTextFlow (int textboxTextIndex) {
		
		int textFlow;
		
		try {
			
			// Get the textflow state at the given offset in our data.
			mData.setPosition(textboxTextIndex * 5 + 4);
			textFlow = mData.readByte();
		
		} catch (EOFException e) {
			throw new WordToGoException(e);
		}
		
		return textFlow;
		
	}// End getTextFlow
	
	/**
	 * Get the index in this plex for the given textbox id.
	 * 
	 * @param textboxId The textbox id for which you want the index.
	 */
	int getTextboxIndexById(int textboxId) {
		
		boolean found = false;
		int index = 0;
		// Integer division ignores any trailing partial entry. The scan is linear, and the result
		// is -1 when no entry matches.
		int numEntries = (mData.getLength() / 5);
		
		try {
			// Seek through the textbox text entries looking for this id.
			mData.setPosition(0);
			
			while (index < numEntries) {
				
				int id = mData.readInt();
				// Skip the flow byte so the next read starts on the next entry's id.
				mData.skipBytes(1);
				
				if (id == textboxId) {
					found = true;
					break;
				}
				
				index++;
			}
			
			if (!found)
				index = -1;
			
		} catch (EOFException e) {
			throw new WordToGoException(e);
		}
		
		return index;
		
	}// End getTextboxIndexById
	
	/**
	 * Removes the specified text from the selection range.
	 * 
	 * @param startCharOffset The starting character offset.
	 * @param endCharOffset The ending character offset.
	 */
 	public void removeText(int startCharOffset, int endCharOffset) {
				
		// Check to see that this range isn't empty.
		if ((mOffsets.size() > 0)&&(startCharOffset != endCharOffset)) {
		
			/* The following handles the case where you are deleting the textbox
			 * but haven't included the SpecialCharacter.TEXTBOX marker in the 
			 * selection range. 
			 */
			int lastCharOffsetInPlex = mOffsets.lastElement();
			int firstCharOffsetInPlex = mOffsets.firstElement();
		
			// The last offset marks the end of the final range, so a start at or past it belongs
			// to no textbox.
			if ((startCharOffset >= firstCharOffsetInPlex)&&
				(startCharOffset < lastCharOffsetInPlex)) {
		
				int textboxIndex = getRangeIndex(startCharOffset);
							
				// Get the corresponding range for this offset.
				if (-1 != textboxIndex) {
					// Get the textbox start and end positions.
					int textboxStart = getCharOffsetFromIndex(textboxIndex);
					// The selection counts as the whole textbox text only if it ends one char
					// before the next range begins.
					int textboxEnd = getCharOffsetFromIndex(textboxIndex + 1) - 1;
								
					// See if we are deleting an entire TEXTBOX_TEXT.
					if (textboxStart == startCharOffset && 
						textboxEnd == endCharOffset) {
						
						// Clear the textbox entry and record the change.
						int offset = textboxIndex * 5;						
						// The entry is copied before and after it is zeroed, so addDataChange gets
						// both its old and new bytes.
						copyDataToArray(textboxIndex, mReadBuffer1);
						
						mData.setPosition(offset);
						mData.writeInt(0);
						mData.writeByte(0);
						copyDataToArray(textboxIndex, mReadBuffer2);
						
						addDataChange(textboxIndex, mReadBuffer1, mReadBuffer2, false);
		
					}
				}
			}
							
			// Delete the text last.
			super.removeText(startCharOffset, endCharOffset);
		}
		
	}// End removeText
	
}// End TextboxTextPlex
