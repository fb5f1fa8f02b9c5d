package com.quanetro.dxtg.wtg;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;

/**
 * Track change display options.  The flags in mTrackChangesOptions are packed
 * as follows:
 * 
 * Insertion type:         bits 0-3
 * Insertion color flag:   bit 7
 * Deletion type:          bits 8-11
 * Deletion color flag:    bit 15
 * Formatting type:        bits 16-19
 * Formatting color flag:  bit 23
 * Comment color flag:     bit 30
 * Track formatting:       bit 31
 * 
 */

public class TrackChangeOptions {
	
	/*********************
	 * Common constants
	 *********************/
	public final static int NONE                		 = 0;
	public final static int COLOR_ONLY   		 		 = 1;
	public final static int BOLD 	    				 = 2;
	public final static int ITALIC  				     = 3;
	public final static int UNDERLINE   				 = 4;
	public final static int DOUBLE_UNDERLINE			 = 5;
	public final static int STRIKETHROUGH				 = 6;
	public final static int HIDDEN  					 = 7;
	public final static int CARET  				         = 8;
	public final static int POUND                        = 9;
	public final static int DOUBLE_STRIKETHROUGH         = 10;
	/*********************
	 * Insertion constants
	 *********************/
	private final static int INSERTION_SHIFT 			 = 0;
	/**
	 * Each type field is 4 bits wide, so callers must pass 0-15; all the type constants fit. The
	 * setters do not mask their input.
	 */
	private final static int INSERTION_MASK   			 = 0x0F << INSERTION_SHIFT;
	private final static int INSERTION_COLOR_BY_AUTHOR	 = 0x80 << INSERTION_SHIFT;
	
	/*********************
	 * Deletion constants
	 *********************/
	private final static int DELETION_SHIFT    			 = 8;
	private final static int DELETION_MASK 				 = 0x0F << DELETION_SHIFT;
	private final static int DELETION_COLOR_BY_AUTHOR	 = 0x80 << DELETION_SHIFT;
	
    /*********************
     * Formatting constants
     *********************/
	private final static int FORMATTING_SHIFT 			 = 16;
	private final static int FORMATTING_MASK 	 		 = 0x0F << FORMATTING_SHIFT;
	private final static int FORMATTING_COLOR_BY_AUTHOR	 = 0x80 << FORMATTING_SHIFT;
	
    /*********************
     * Comment constants
     *********************/
	private final static int COMMENT_COLOR_BY_AUTHOR     = 0x40 << 24;
	
    /*********************
     * Misc constants
     *********************/
	private final static int TRACK_FORMATTING 			 = 0x80 << 24;
	
   
	/**
	 * Both color tables have eight entries.
	 */
	public final static int [] BY_AUTHOR_COLORS = {0x808080, 0xFF0101, 0x0101FF, 0x800080, 0xC85100, 0x008380, 0x800000, 0xA4A000};
	public final static int [] COMMENT_BY_AUTHOR_COLORS = {0xE9E9E9, 0xFFD5D5, 0xD5D5FF, 0xFFD5FF, 0xFFE6D5, 0xD5FFFE, 0xFFD5D5, 0xFFFED5};
	/**
	 * Indexed by the type constants above, so the order must match NONE through
	 * DOUBLE_STRIKETHROUGH. Built in the static initializer, so both mResources must be set before
	 * this class is first used.
	 */
	public final static String [] TYPES = { 
	    					WordToGo.mResources.getString(R.string.STR_NONE_STRING),
							WordToGo.mResources.getString(R.string.STR_TRACK_COLOR_ONLY),
							DocsToGoDefs.mResources.getString(R.string.STR_BOLD),
							DocsToGoDefs.mResources.getString(R.string.STR_ITALIC),
							WordToGo.mResources.getString(R.string.STR_MENU_UNDERLINE),
							WordToGo.mResources.getString(R.string.STR_TRACK_DOUBLE_UNDERLINE),
							DocsToGoDefs.mResources.getString(R.string.STR_STRIKETHROUGH),
							WordToGo.mResources.getString(R.string.STR_TRACK_HIDDEN),
							"^",
							"#",
							WordToGo.mResources.getString(R.string.STR_TRACK_DOUBLE_STRIKETHROUGH)

	};
	public int mInsertionColor;
	public int mDeletionColor;
	public int mCommentColor;
	public int mFormattingColor;
	public int mTrackChangesOptions;
	public boolean mShowOriginal;
	public boolean mShowBalloons;
	
	/**
	 * Leaves every field zero or false: all types NONE and all flags cleared.
	 */
	public  TrackChangeOptions() {
		
	}
	public TrackChangeOptions(int insertionColor, 
									 int deletionColor, 
									 int commentColor, 
									 int formattingColor,
									 int trackChangeOptions) {
		
		// mShowOriginal and mShowBalloons stay false here.
		mInsertionColor = insertionColor;
		mDeletionColor = deletionColor;
		mCommentColor = commentColor;
		mFormattingColor = formattingColor;
		mTrackChangesOptions = trackChangeOptions;
	}
	
	
	public void copy(TrackChangeOptions tco) {
		mInsertionColor = tco.mInsertionColor;
		mDeletionColor = tco.mDeletionColor;
		mCommentColor =  tco.mCommentColor;
		mFormattingColor =  tco.mFormattingColor;
		mTrackChangesOptions =  tco.mTrackChangesOptions;
		mShowOriginal = tco.mShowOriginal;
		mShowBalloons = tco.mShowBalloons;
	}

	public void setCommentColorByAuthor(boolean colorByAuthor) {
		if (colorByAuthor) {
			mTrackChangesOptions |= COMMENT_COLOR_BY_AUTHOR;
		} else {
			mTrackChangesOptions &= (~COMMENT_COLOR_BY_AUTHOR);
		}
	}
	
	public boolean isCommentColorByAuthor() {
		return ((mTrackChangesOptions & COMMENT_COLOR_BY_AUTHOR) != 0);
	}
	
	/*********************
	 * Insertion methods
	 *********************/
	
	public void setInsertionColorByAuthor(boolean colorByAuthor) {
		if (colorByAuthor) {
			mTrackChangesOptions |= INSERTION_COLOR_BY_AUTHOR;
		} else {
			mTrackChangesOptions &= ~INSERTION_COLOR_BY_AUTHOR;
		}
	}
	
	public boolean isInsertionColorByAuthor() {
		return ((mTrackChangesOptions & INSERTION_COLOR_BY_AUTHOR) != 0);
	}

	/**
	 * Sets the insertion type.
	 * 
	 * @param insertionType The kind of markup that should be applied when an author inserts text.
	 */
	public void setInsertionType(int insertionType) {
		
		// Clear the old value.
		mTrackChangesOptions &= ~INSERTION_MASK;
		// Clearing first keeps old bits from merging. Setting type 3 over 5 without it would read
		// back as 7.
		mTrackChangesOptions |= insertionType << INSERTION_SHIFT;
	}

	public int getInsertionType() {
		return (mTrackChangesOptions & INSERTION_MASK) >> INSERTION_SHIFT;
	}
	
	/*********************
	 * Deletion methods
	 *********************/
	public void setDeletionColorByAuthor(boolean colorByAuthor) {
		if (colorByAuthor) {
			mTrackChangesOptions |= DELETION_COLOR_BY_AUTHOR;
		} else {
			mTrackChangesOptions &= ~DELETION_COLOR_BY_AUTHOR;
		}
	}
	
	public boolean isDeletionColorByAuthor() {
		return ((mTrackChangesOptions & DELETION_COLOR_BY_AUTHOR) != 0);
	}
	
	/**
	 * Sets the deletion type.
	 * 
	 * @param deletionType The kind of markup that should be applied when an author deletes text.
	 */
	public void setDeletionType(int deletionType) {
		
		// Clear the old value.
		mTrackChangesOptions &= ~DELETION_MASK;
		// Same clear-then-set as the insertion field, in bits 8-11.
		mTrackChangesOptions |= deletionType << DELETION_SHIFT;
	}

	public int getDeletionType() {
		// Example: options 0x0306 give a deletion type of 3 and an insertion type of 6.
		return (mTrackChangesOptions & DELETION_MASK) >> DELETION_SHIFT;
	}
	
	/*********************
	 * Formatting methods
	 *********************/
	public void setFormattingColorByAuthor(boolean colorByAuthor) {
		if (colorByAuthor) {
			mTrackChangesOptions |= FORMATTING_COLOR_BY_AUTHOR;
		} else {
			mTrackChangesOptions &= ~FORMATTING_COLOR_BY_AUTHOR;
		}
	}
	
	public boolean isFormattingColorByAuthor() {
		return ((mTrackChangesOptions & FORMATTING_COLOR_BY_AUTHOR) != 0);
	}

	/**
	 * Sets the formatting type.
	 * 
	 * @param formattingType The kind of markup that should be applied when an author changes formatting.
	 */
	public void setFormattingType(int formattingType) {
		
		// Clear the old value.
		mTrackChangesOptions &= ~FORMATTING_MASK;
		// Same clear-then-set, in bits 16-19.
		mTrackChangesOptions |= formattingType << FORMATTING_SHIFT;
	}

	public int getFormattingType() {
		// Bit 31 lies outside the mask, so the signed shift cannot bring in a sign bit.
		return ((mTrackChangesOptions & FORMATTING_MASK) >> FORMATTING_SHIFT);
	}
	
	/*********************
	 * Misc methods
	 *********************/
	/**
	 * Return whether we are tracking formatting changes.
	 */
	public boolean isTrackFormatting() {
		return ((mTrackChangesOptions & TRACK_FORMATTING) != 0) ? true : false;
	}
	
	public void setTrackFormatting(boolean trackFormatting) {
		if (trackFormatting) {
			mTrackChangesOptions |= TRACK_FORMATTING;
		} else {
			mTrackChangesOptions &= ~TRACK_FORMATTING;
		}
	}
	
  
}
