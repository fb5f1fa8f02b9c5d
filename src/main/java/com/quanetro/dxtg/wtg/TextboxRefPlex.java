package com.quanetro.dxtg.wtg;

import java.io.EOFException;

/**
 * Reference Text Index describes a particular text box and which textbox text the text
 * box references.  It doesn't equate directly to the # text boxes in the document,
 * but rather to the # of times a text box is referenced in the text.  This can be more
 * than the total # of text boxes if a text box is ever referenced by more than 1 
 * text box.
 */

class TextboxRefPlex extends WordToGoPointPlex {
	
	private TextboxTextPlex mTextPlex;

	TextboxRefPlex(TextboxTextPlex textPlex) {
		mTextPlex = textPlex;
	}
	
	/**
	 * Get the textbox id for a given text box index.
	 * 
	 * NOTE: The 'textboxRefIndex' is for the ref table, which is a different 
	 * index than a textbox index.  
	 * 
	 * @param textboxRefIndex	An index into the textbox reference table.
	 */
	int getTextboxId (int textboxRefIndex) {
		
		// Each reference entry is a 4-byte id, so index 3 starts at byte 12.
		int offset = textboxRefIndex << 2;
		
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
	 * Delete the textbox reference at 'deleteIndex'. This function queues the 
	 * textbox text belonging to the deleted reference for deletion.
	 * 
	 * @param deleteIndex	An index for the object being deleted.
	 */
	protected void deleteAt(int deleteIndex, boolean trackChanges) {
		int textboxIndex;
		DeleteItem item = new DeleteItem();
		
		// The reference's entry is read before the base deletion runs. The queued item carries
		// domain 4, the textbox id and the char offset of that textbox's text.
		item.domain = DataProvider.DOMAIN_TEXTBOX;
		item.index = getTextboxId(deleteIndex);
		
		//Get the index
		textboxIndex = mTextPlex.getTextboxIndexById(item.index);
		
		//Get the offset
		item.offset = mTextPlex.getCharOffsetFromIndex(textboxIndex);
		mDeleteQueue.addElement(item);
		
		super.deleteAt(deleteIndex, trackChanges);
		
	}// End deleteAt

}// End TextboxRefPlex
