package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Paragraph formatting support.
 */
public final class UIParaFormat {
	
	
	public static final int LINE_SPACING_MULTIPLE = 0;
	public static final int LINE_SPACING_AT_LEAST = 1;
	public static final int LINE_SPACING_EXACTLY  = 2;
	
	
	public static final int UNITS_POINTS      = 0;
	public static final int UNITS_INCHES      = 1;
	public static final int UNITS_CENTIMETERS = 2;
	
	
	public static final int SINGLE_LINE_MULTIPLE = 240;
	
	
	/**
	 * Marks a field whose merged paragraphs disagree. The getters may return it, so callers must
	 * test for it before using a value as a measurement.
	 */
	public static final int INDETERMINATE = Integer.MAX_VALUE;
	/**
	 * 22 * 1440 = 31680 twips. Indents are clamped to ±31680.
	 */
	public static final int MAXIMUM_INDENT = 22 * 1440; // 22 inches
	public static final int MINIMUM_INDENT = -MAXIMUM_INDENT;
	public static final int MAXIMUM_SPACING = 22 * 1440; // 22 inches; same as indent
	/**
	 * Lower bound applied to line spacing by setLineSpacing.
	 */
	public static final int MINIMUM_LINE_SPACING = 2;
	
	
	private SparseParaFormat mParaFormat;
	
	// Alignment value, possibly INDETERMINATE.
	private int mAlignment;
	
	// Indents as stored in the file.
	private int mBaseLeftIndent;
	private int mBaseFirstLineIndent;
	
	// The indents used for display.
	private int mUILeftIndent;
	private int mUIFirstLineIndent;
	private int mUIHangingIndent;
	
	// One of the LINE_SPACING_ constants, or INDETERMINATE.
	private int mLineSpacingType;
	
	private boolean mInitialized;
	
	
	// Unit conversion.
	private static final double TWIPS_PER_POINT      = 20;
	private static final double TWIPS_PER_INCH       = 1440;
	/**
	 * Equal to 1440 / 2.54.
	 */
	private static final double TWIPS_PER_CENTIMETER = 566.9291;  
	
	
	/**
	 * Constructor.
	 */
	public UIParaFormat() {
		mParaFormat = new SparseParaFormat();
	}
	
	
	/**
	 * Update this format with the formatting from a ParaFormat.
	 */
	public void mergeParaFormat(ParaFormat pf) {
		// Initialize the UI format with the first formatting encountered.
		if (!mInitialized) {
			
			mParaFormat.copy(pf);
			// The low three bits of the flags hold the alignment, 0..4 as listed in
			// dumpAlignmentValue.
			mAlignment = pf.flags & 7;
			
			mBaseLeftIndent = pf.leftIndent;
			mBaseFirstLineIndent = pf.firstLineIndent;
			updateUILeftIndents();
			
			mLineSpacingType = mapLineSpacingFlagsToType(pf.flags);
			
			mInitialized = true;
			
		} else {
			
			// Update alignment.
			if ((pf.flags & 7) != mAlignment) {
				mAlignment = INDETERMINATE;
			}
			
			// Update indents.
			if (pf.firstLineIndent >= 0) {
				if (mUILeftIndent != pf.leftIndent) {
					mUILeftIndent = INDETERMINATE;
				}
				if (mUIFirstLineIndent != pf.firstLineIndent) {
					mUIFirstLineIndent = INDETERMINATE;
					mUIHangingIndent = INDETERMINATE;
				}
			} else {
				int leftIndent = pf.leftIndent + pf.firstLineIndent;
				if (mUILeftIndent != leftIndent) {
					mUILeftIndent = INDETERMINATE;
				}
				int hangingIndent = -pf.firstLineIndent;
				if (mUIHangingIndent != hangingIndent) {
					mUIFirstLineIndent = INDETERMINATE;
					mUIHangingIndent = INDETERMINATE;
				}
			}
			
			// Update line spacing type.
			int lineSpacingType = mapLineSpacingFlagsToType(pf.flags);
			// The line spacing value is measured according to its type, so mixed types also make
			// the value INDETERMINATE, whatever the values are.
			if (lineSpacingType != mLineSpacingType) {
				mLineSpacingType = INDETERMINATE;
				mParaFormat.lineSpacing = INDETERMINATE;
			}
			
			// Update style index.
			if (mParaFormat.styleIndex != pf.styleIndex) {
				mParaFormat.styleIndex = INDETERMINATE;
			}
			
			// Update simple properties.
			if (mParaFormat.leftIndent != pf.leftIndent) {
				mParaFormat.leftIndent = INDETERMINATE;
			}
			if (mParaFormat.rightIndent != pf.rightIndent) {
				mParaFormat.rightIndent = INDETERMINATE;
			}
			if (mParaFormat.firstLineIndent != pf.firstLineIndent) {
				mParaFormat.firstLineIndent = INDETERMINATE;
			}
			if (mParaFormat.spaceBefore != pf.spaceBefore) {
				mParaFormat.spaceBefore = INDETERMINATE;
			}
			if (mParaFormat.spaceAfter != pf.spaceAfter) {
				mParaFormat.spaceAfter = INDETERMINATE;
			}
			if (mParaFormat.lineSpacing != pf.lineSpacing) {
				mParaFormat.lineSpacing = INDETERMINATE;
			}
			if (mParaFormat.listIndex != pf.listIndex) {
				mParaFormat.listIndex = INDETERMINATE;
			}
			if (mParaFormat.listLevel != pf.listLevel) {
				mParaFormat.listLevel = INDETERMINATE;
			}
			
		}
	}
	
	
	/**
	 * When setting the paragraph format from the file, the actual indent
	 * values are calculated differently than the phantom indent values
	 * used for the UI.
	 */
	private void updateUILeftIndents() {
		// 'UI First Line Indent' is 0 if hanging.
		// 'UI Hanging Indent' is 0 unless hanging.
		if (mBaseFirstLineIndent >= 0) {
			mUILeftIndent = mBaseLeftIndent;
			mUIFirstLineIndent = mBaseFirstLineIndent;
			mUIHangingIndent = 0;
		} else {
			mUILeftIndent = mBaseLeftIndent + mBaseFirstLineIndent;
			mUIFirstLineIndent = 0;
			mUIHangingIndent = -mBaseFirstLineIndent;
		}
	}
	
	
	/**
	 * Clear this object of all formatting.
	 */
	public void clear() {
		// Returns to the state before any merge, so the next mergeParaFormat seeds every field
		// again.
		mParaFormat.zero();
		mBaseLeftIndent = 0;
		mBaseFirstLineIndent = 0;
		mUILeftIndent = 0;
		mUIFirstLineIndent = 0;
		mUIHangingIndent = 0;
		mInitialized = false;
		mAlignment = 0;
	}
	
	
	/**
	 * Copies the UIParaFormat.
	 */
	public void copy(UIParaFormat source) {
	  mParaFormat.copy(source.mParaFormat);
	  mBaseLeftIndent = source.mBaseLeftIndent;
		mBaseFirstLineIndent = source.mBaseFirstLineIndent;
		mUILeftIndent = source.mUILeftIndent;
		mUIFirstLineIndent = source.mUIFirstLineIndent;
		mUIHangingIndent = source.mUIHangingIndent;
		mInitialized = source.mInitialized;
		mLineSpacingType = source.mLineSpacingType;
		
		// Update alignment.
		if (source.getAlignment() != mAlignment) {
			mAlignment = source.getAlignment();
		}
	 
	}
	
	
	/**
	 * Compares the UIParaFormat.
	 */
	public boolean equals(UIParaFormat source) {
	 if (mBaseLeftIndent != source.mBaseLeftIndent) {
      return false;
    }
	 
	 if (mBaseFirstLineIndent != source.mBaseFirstLineIndent) {
      return false;
	 }
   
   if (mUILeftIndent != source.mUILeftIndent) {
      return false;
   }
    
   if (mUIFirstLineIndent != source.mUIFirstLineIndent) {
      return false;
   }
   
   if (mUIHangingIndent != source.mUIHangingIndent) {
      return false;
   }
    
   if (mInitialized != source.mInitialized) {
      return false;
   }
    
   if (mAlignment != source.mAlignment) {
      return false;
   }
    

	  return mParaFormat.equals(source.mParaFormat);
	}
	
	
	/*
	 * Returns the object's used flags in the document format mapping.
	 */
	public int getUsedFlags() {
		return mParaFormat.usedFlags;
	}
	
	
	/*
	 * Returns the object's used members in the document format mapping.
	 */
	public int getUsedMembers() {
		return mParaFormat.usedMembers;
	}
	
	
	/**
	 * Returns the underlying SparseParaFormat.
	 */
	public SparseParaFormat getSparseParaFormat() {
		return mParaFormat;
	}
	
	
	/*
	 * Set alignment will only take one of the five values.
	 */
	public void setAlignment(int alignment) {
		// Out-of-range input, including INDETERMINATE, becomes 0 (left).
		if (alignment < 0 || alignment > 4) {
			alignment = 0; // Left aligned as default.
		}
		mAlignment = alignment;
		mParaFormat.usedFlags |= 7;
	}
	
	
	/*
	 * Returns the alignment, which may be INDETERMINATE.
	 */
	public int getAlignment() {
		return mAlignment;
	}
	
	
	// Also called "left indent".
	public void setUILeftIndent(int indent) {
		mUILeftIndent = indent;
		mParaFormat.usedMembers |= 1;
	}
	
	
	// Also called "left indent".
	// May be INDETERMINATE.
	public int getUILeftIndent() {
		return mUILeftIndent;
	}
	
	
	// Also called "first line indent" if greater than left indent.
	public void setUIFirstLineIndent(int indent) {
		mUIFirstLineIndent = indent;
		mUIHangingIndent = 0;
		mParaFormat.usedMembers |= 4;
	}
	
	
	// Also called "first line indent" if greater than left indent.
	// May be INDETERMINATE.
	public int getUIFirstLineIndent() {
		return mUIFirstLineIndent;
	}
	
	
	// Also called "first line indent" if smaller than left indent.
	public void setUIHangingIndent(int indent) {
		mUIHangingIndent = indent;
		mUIFirstLineIndent = 0;
		mParaFormat.usedMembers |= 1;
		mParaFormat.usedMembers |= 4;
	}
	
	
	// Also called "first line indent" if smaller than left indent.
	// May be INDETERMINATE.
	public int getUIHangingIndent() {
		return mUIHangingIndent;
	}
	
	
	
	// Left indent as stored in the file, derived from the UI indents.
	public int getFileLeftIndent() {
		// Rebuilds the file left indent as UI left plus hanging, falling back to the base values
		// for any INDETERMINATE part. With UI left 360 and hanging 360 this gives 720, clamped to
		// ±31680.
		int hangingIndent = mUIHangingIndent;
		int leftIndent = mUILeftIndent;
		if (hangingIndent == INDETERMINATE) {
			// Determinate hanging by negative base first line indent.
			if (mBaseFirstLineIndent < 0) {
				hangingIndent = -mBaseFirstLineIndent;
			} else {
				hangingIndent = 0;
			}
		}
		if (leftIndent == INDETERMINATE) {
			if (mBaseFirstLineIndent < 0) {
				leftIndent = mBaseLeftIndent + mBaseFirstLineIndent;
			} else {
				leftIndent = mBaseLeftIndent;
			}
		}
		return Math.max(Math.min(leftIndent + hangingIndent, MAXIMUM_INDENT), MINIMUM_INDENT);
	}
	
	
	// First line indent as stored in the file, derived from the UI indents.
	public int getFileFirstLineIndent() {
		int firstLineIndent = mUIFirstLineIndent;
		int hangingIndent = mUIHangingIndent;
		if (firstLineIndent == INDETERMINATE) {
			// Determinate first line by positive base first line indent.
			if (mBaseFirstLineIndent > 0) {
				firstLineIndent = mBaseFirstLineIndent;
			} else {
				firstLineIndent = 0;
			}
		}
		if (hangingIndent == INDETERMINATE) {
			// Determinate hanging by negative base first line indent.
			if (mBaseFirstLineIndent < 0) {
				hangingIndent = -mBaseFirstLineIndent;
			} else {
				hangingIndent = 0;
			}
		}
		// A zero first-line indent means the hanging indent applies, so the file value becomes its
		// negation. For example, hanging 360 gives -360.
		if (firstLineIndent == 0) {
			firstLineIndent = -hangingIndent;
		}
		return Math.max(Math.min(firstLineIndent, MAXIMUM_INDENT), MINIMUM_INDENT);
	}
	
	
	/**
	 * Sets the file values directly and recomputes the UI indents from them, so earlier UI-only
	 * edits are discarded.
	 */
	public void setFileLeftAndFirstLineIndent(int leftIndent, int firstLineIndent) {
		mBaseLeftIndent = leftIndent;
		mBaseFirstLineIndent = firstLineIndent;
		updateUILeftIndents();
		mParaFormat.leftIndent = leftIndent;
		mParaFormat.firstLineIndent = firstLineIndent;
		mParaFormat.usedMembers |= 1;
		mParaFormat.usedMembers |= 4;
	}
	
	
	/*
	 * The right indent will be clipped at MINIMUM_INDENT and MAXIMUM_INDENT.
	 */
	public void setRightIndent(int indent) {
		// Clamped to ±31680 twips, so an INDETERMINATE argument is stored as 31680.
		indent = Math.max(Math.min(indent, MAXIMUM_INDENT), MINIMUM_INDENT);
		mParaFormat.rightIndent = indent;
		mParaFormat.usedMembers |= 2;
	}
	
	
	/*
	 * Gets the right indent, the value may be INDETERMINATE.
	 */
	public int getRightIndent() {
		return mParaFormat.rightIndent;
	}
	
	
	/*
	 * The spacing before value will be pinned between 0 and MAXIMUM_SPACING.
	 */
	public void setSpaceBefore(int spacing) {
		// Negative values become 0 and values above 31680 become 31680.
		spacing = Math.max(Math.min(spacing, MAXIMUM_SPACING), 0);
		mParaFormat.spaceBefore = spacing;
		mParaFormat.usedMembers |= 8;
	}
	
	
	/*
	 * Gets the spacing before value, the value may be INDETERMINATE.
	 */
	public int getSpaceBefore() {
		return mParaFormat.spaceBefore;
	}
	
	
	/*
	 * The spacing after value will be pinned between 0 and MAXIMUM_SPACING.
	 */
	public void setSpaceAfter(int spacing) {
		spacing = Math.max(Math.min(spacing, MAXIMUM_SPACING), 0);
		mParaFormat.spaceAfter = spacing;
		mParaFormat.usedMembers |= 0x10;
	}
	
	
	/*
	 * Gets the spacing after value, the value may be INDETERMINATE.
	 */
	public int getSpaceAfter() {
		return mParaFormat.spaceAfter;
	}
	
	
	/**
	 * Sets the current list index.
	 * 
	 * @param listIndex   List Index
	 */
	public void setListIndex(int listIndex) {
		mParaFormat.listIndex = listIndex;
		mParaFormat.usedMembers |= 0x40;
	}
	
	
	/**
	 * Returns the list index for the paragraph.
	 * 
	 * @return The list index, possibly INDETERMINATE.
	 */
	public int getListIndex() {
		return mParaFormat.listIndex;
	}
	
	
	/**
	 * Sets the current list level, pinned between 0 and 8.
	 * 
	 * @param listLevel   List Level
	 */
	public void setListLevel(int listLevel) {
		// Levels are clamped to 0..8, so an INDETERMINATE argument is stored as 8.
		listLevel = Math.max(Math.min(listLevel, 8), 0);
		mParaFormat.listLevel = listLevel;
		mParaFormat.usedMembers |= 0x80;
	}
	
	
	/**
	 * Returns the list level for the paragraph.
	 * 
	 * @return The list level, possibly INDETERMINATE.
	 */
	public int getListLevel() {
		return mParaFormat.listLevel;
	}
	
	
	/**
	 * Sets the paragraph style.
	 * 
	 * @param styleIndex The new paragraph style to use.
	 */
	public void setParagraphStyle(int styleIndex) {
		mParaFormat.styleIndex = styleIndex;
		mParaFormat.usedMembers |= 0x100;
	}
	
	
	/**
	 * Returns the paragraph style.
	 * 
	 * @return The paragraph style, possibly INDETERMINATE.
	 */
	public int getParagraphStyle() {
		return mParaFormat.styleIndex;
	}
	
	
	/**
	 * Sets the line spacing type and value.
	 * 
	 * @param lineSpacingType   Use one of LINE_SPACING_MULTIPLE, LINE_SPACING_AT_LEAST, LINE_SPACING_EXACTLY.
	 * @param lineSpacing   The actual line spacing.
	 */
	public void setLineSpacing(int lineSpacingType, int lineSpacing) {
		
		// An out-of-range type falls back to single spacing (multiple, 240) before the clamp to
		// 2..31680 is applied.
		if (lineSpacingType < LINE_SPACING_MULTIPLE ||
		    lineSpacingType > LINE_SPACING_EXACTLY) {
			// For default, use single line spacing.
			lineSpacingType = LINE_SPACING_MULTIPLE;
			lineSpacing = SINGLE_LINE_MULTIPLE;
		}
		lineSpacing = Math.max(Math.min(lineSpacing, MAXIMUM_SPACING), MINIMUM_LINE_SPACING);
		
		mLineSpacingType = lineSpacingType;
		
		// Modify the ParaFormat.
		mParaFormat.lineSpacing = lineSpacing;
		// 0x60 covers the 0x20 and 0x40 flag bits that mapLineSpacingFlagsToType reads.
		mParaFormat.usedFlags |= 0x60;
		mParaFormat.usedMembers |= 0x20;
		
	}
	
	
	/**
	 * Returns the line spacing type.  The type may be INDETERMINATE.
	 * One of LINE_SPACING_MULTIPLE, LINE_SPACING_AT_LEAST, LINE_SPACING_EXACTLY, INDETERMINATE.
	 * @return The line spacing type for the paragraph.
	 */
	public int getLineSpacingType() {
		return mLineSpacingType;
	}
	
	
	/**
	 * Returns the line spacing, which may be INDETERMINATE.
	 * @return The line spacing for the paragraph.
	 */
	public int getLineSpacing() {
		return mParaFormat.lineSpacing;
	}
	
	
	/**
	 * Applies only the attributes that differ in the passed-in
	 * paragraph format.
	 */
	public void applyChangedAttributes(UIParaFormat format) {
		if (getAlignment() != format.getAlignment()) {
			setAlignment(format.getAlignment());
		}
		if (getUILeftIndent() != format.getUILeftIndent()) {
			setUILeftIndent(format.getUILeftIndent());
		}
		if (getRightIndent() != format.getRightIndent()) {
			setRightIndent(format.getRightIndent());
		}
		if (getUIFirstLineIndent() != format.getUIFirstLineIndent()) {
			setUIFirstLineIndent(format.getUIFirstLineIndent());
		}
		if (getUIHangingIndent() != format.getUIHangingIndent()) {
			setUIHangingIndent(format.getUIHangingIndent());
		}
		if (getSpaceBefore() != format.getSpaceBefore()) {
			setSpaceBefore(format.getSpaceBefore());
		}
		if (getSpaceAfter() != format.getSpaceAfter()) {
			setSpaceAfter(format.getSpaceAfter());
		}
		int spacing = format.getLineSpacing();
		int spacingType = format.getLineSpacingType();
		// Type and value are set together because setLineSpacing takes both, and a change to
		// either has to reapply the pair.
		if (getLineSpacing() != spacing || spacingType != getLineSpacingType()) {
			setLineSpacing(spacingType, spacing);
		}
	}
	
	
	/**
	 * Converts a measurement to the value in twips.
	 * 
	 * @param value   Value to convert.
	 * @param units   Source units, one of POINTS, INCHES, CENTIMETERS.
	 * @return Value in twips.
	 */
	public int convertToTwips(double value, int units) {
		// The cast truncates toward zero, so 1 cm gives 566 twips and 0.5 inch gives 720. An
		// unknown unit returns 0.
		int result = 0;
		switch (units) {
			case UNITS_POINTS:
				result = (int)(value * TWIPS_PER_POINT);
				break;
			case UNITS_INCHES:
				result = (int)(value * TWIPS_PER_INCH);
				break;
			case UNITS_CENTIMETERS:
				result = (int)(value * TWIPS_PER_CENTIMETER);
				break;
			default:
				break;
		}
		return result;
	}
	
	
	/**
	 * Converts a measurement in twips to another unit.
	 * 
	 * @param value   Value in twips.
	 * @param units   Destination units, one of POINTS, INCHES, CENTIMETERS.
	 * @return Value in desired units.
	 */
	public double convertFromTwips(int value, int units) {
		// An unknown unit returns 0.0.
		double result = 0;
		switch (units) {
			case UNITS_POINTS:
				result = (double)value / TWIPS_PER_POINT;
				break;
			case UNITS_INCHES:
				result = (double)value / TWIPS_PER_INCH;
				break;
			case UNITS_CENTIMETERS:
				result = (double)value / TWIPS_PER_CENTIMETER;
				break;
			default:
				break;
		}
		return result;
	}
	
	
	// Utility function for determining the line spacing type
	// from the paragraph flags.
	private int mapLineSpacingFlagsToType(int flags) {
		int type = LINE_SPACING_MULTIPLE;
		// 0x40 is tested first, so when both bits are set the type is "at least".
		if ((flags & 0x40) != 0) {
			type = LINE_SPACING_AT_LEAST;
		} else if ((flags & 0x20) != 0) {
			type = LINE_SPACING_EXACTLY;
		}
		return type;
	}
	
	
	public void serializeOut(DataOutput out) {
		try {
			
			// Write out ParaFormat stuff.
			out.writeInt(mParaFormat.usedFlags);
			out.writeInt(mParaFormat.usedMembers);
			out.writeInt(mParaFormat.flags);
			if ((mParaFormat.usedFlags & 7) != 0) {
				out.writeInt(mAlignment);
			}
			// Mask 5 covers the left (1) and first-line (4) bits. Either bit writes all five
			// indent fields, because the UI indents are derived from both base values together.
			if ((mParaFormat.usedMembers & 5) != 0) {
				out.writeInt(mBaseLeftIndent);
				out.writeInt(mBaseFirstLineIndent);
				out.writeInt(mUILeftIndent);
				out.writeInt(mUIFirstLineIndent);
				out.writeInt(mUIHangingIndent);
			}
			if ((mParaFormat.usedMembers & 2) != 0) {
				out.writeInt(mParaFormat.rightIndent);
			}
			if ((mParaFormat.usedMembers & 8) != 0) {
				out.writeInt(mParaFormat.spaceBefore);
			}
			if ((mParaFormat.usedMembers & 0x10) != 0) {
				out.writeInt(mParaFormat.spaceAfter);
			}
			if ((mParaFormat.usedMembers & 0x40) != 0) {
				out.writeInt(mParaFormat.listIndex);
			}
			if ((mParaFormat.usedMembers & 0x80) != 0) {
				out.writeInt(mParaFormat.listLevel);
			}
			if ((mParaFormat.usedMembers & 0x100) != 0) {
				out.writeInt(mParaFormat.styleIndex);
			}
			// The type and the value are written as a pair because the value is only meaningful
			// with its type.
			if ((mParaFormat.usedMembers & 0x20) != 0) {
				out.writeInt(mLineSpacingType);
				out.writeInt(mParaFormat.lineSpacing);
			}
			
		} catch (IOException e) {
			throw new WordToGoException(e);
		}
	}
	
	
	/**
	 * Reads fields in exactly the order serializeOut writes them, gated by the same masks, so any
	 * change to one method must be mirrored in the other. Line spacing comes last in both, even
	 * though its bit (0x20) is lower than the list and style bits.
	 */
	public void serializeIn(DataInput in) {
		try {
			
			// Clearing requires setting all members.
			clear();
			
			mParaFormat.usedFlags = in.readInt();
			mParaFormat.usedMembers = in.readInt();
			mParaFormat.flags = in.readInt();
			if ((mParaFormat.usedFlags & 7) != 0) {
				mAlignment = in.readInt();
			}
			if ((mParaFormat.usedMembers & 5) != 0) {
				mBaseLeftIndent = in.readInt();
				mBaseFirstLineIndent = in.readInt();
				mUILeftIndent = in.readInt();
				mUIFirstLineIndent = in.readInt();
				mUIHangingIndent = in.readInt();
			}
			if ((mParaFormat.usedMembers & 2) != 0) {
				mParaFormat.rightIndent = in.readInt();
			}
			if ((mParaFormat.usedMembers & 8) != 0) {
				mParaFormat.spaceBefore = in.readInt();
			}
			if ((mParaFormat.usedMembers & 0x10) != 0) {
				mParaFormat.spaceAfter = in.readInt();
			}
			if ((mParaFormat.usedMembers & 0x40) != 0) {
				mParaFormat.listIndex = in.readInt();
			}
			if ((mParaFormat.usedMembers & 0x80) != 0) {
				mParaFormat.listLevel = in.readInt();
			}
			if ((mParaFormat.usedMembers & 0x100) != 0) {
				mParaFormat.styleIndex = in.readInt();
			}
			if ((mParaFormat.usedMembers & 0x20) != 0) {
				mLineSpacingType = in.readInt();
				mParaFormat.lineSpacing = in.readInt();
			}
			
		} catch (Throwable t) {
			throw new WordToGoException(t);
		}
	}
	
	
	/**
	 * Lists only the groups whose used bits are set, one per line, separated by carriage returns.
	 */
	public String dumpChanges() {
		StringBuffer sb = new StringBuffer();
		
		// Alignment.
		if ((mParaFormat.usedFlags & 7) != 0) {
			sb.append("Alignment " + dumpAlignmentValue() + "\r");
		}
		
		// Indents.
		if ((mParaFormat.usedMembers & 5) != 0) {
			sb.append("Base Left Indent: " + mBaseLeftIndent + "\r");
			sb.append("Base First Line Indent: " + mBaseFirstLineIndent + "\r");
			sb.append("UI Left Indent: " + dumpPotentialIndeterminate(mUILeftIndent) + "\r");
			sb.append("UI First Line Indent: " + dumpPotentialIndeterminate(mUIFirstLineIndent) + "\r");
			sb.append("UI Hanging Indent: " + dumpPotentialIndeterminate(mUIHangingIndent) + "\r");
		}
		if ((mParaFormat.usedMembers & 2) != 0) {
			sb.append("Right Indent: " + mParaFormat.rightIndent + "\r");
		}
		
		// Spacing before/after.
		if ((mParaFormat.usedMembers & 8) != 0) {
			sb.append("Spacing Before: " + mParaFormat.spaceBefore + "\r");
		}
		if ((mParaFormat.usedMembers & 0x10) != 0) {
			sb.append("Spacing After: " + mParaFormat.spaceAfter + "\r");
		}
		
		// List & style indexes.
		if ((mParaFormat.usedMembers & 0x40) != 0) {
			sb.append("List Index: " + mParaFormat.listIndex + "\r");
		}
		if ((mParaFormat.usedMembers & 0x80) != 0) {
			sb.append("List Level: " + mParaFormat.listLevel + "\r");
		}
		if ((mParaFormat.usedMembers & 0x100) != 0) {
			sb.append("Style Index: " + mParaFormat.styleIndex + "\r");
		}
		
		// Line spacing.
		if ((mParaFormat.usedMembers & 0x20) != 0) {
			sb.append("Line Spacing: " + dumpSpacingType() + mParaFormat.lineSpacing + "\r");
		}
		
		return sb.toString();
	}
	
	
	private String dumpAlignmentValue() {
		String result = null;
		switch (mAlignment) {
			case 0:
				result = "Left";
				break;
			case 1:
				result = "Center";
				break;
			case 2:
				result = "Right";
				break;
			case 3:
				result = "Justified";
				break;
			case 4:
				result = "Distributed";
				break;
			default:
				result = "UNKNOWN";
				break;
		}
		return result;
	}
	
	
	private String dumpPotentialIndeterminate(int value) {
		String result = null;
		if (value == INDETERMINATE) {
			result = "Indeterminate";
		} else {
			result = Integer.toString(value);
		}
		return result;
	}
	
	
	private String dumpSpacingType() {
		String result = null;
		switch (mLineSpacingType) {
			case LINE_SPACING_MULTIPLE:
				result = "Multiple";
				break;
			case LINE_SPACING_AT_LEAST:
				result = "At Least";
				break;
			case LINE_SPACING_EXACTLY:
				result = "Exactly";
				break;
			case INDETERMINATE:
				result = "Indeterminate";
				break;
			default:
				result = "UNKNOWN";
				break;
		}
		return result;
	}
	
	
}
