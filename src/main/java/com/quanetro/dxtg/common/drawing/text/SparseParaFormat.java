/*
 * SparseParaFormat is a paragraph format in which each property can be marked as explicitly set or
 * left unset. usedFlags records which bits of the inherited flags word are set, and usedMembers
 * records which numeric members are set, using the USE_* bits. The two merge methods fill unset
 * properties from a parent style's format: one only copies values, while the other also marks them
 * as set. serializeOut, serializeIn and dumpChange all handle the same fixed layout of seventeen
 * ints, so the three must stay in the same field order as each other and as getDataSize.
 */
package com.quanetro.dxtg.common.drawing.text;

import com.quanetro.dxtg.common.DDataBuffer;
import com.quanetro.dxtg.common.Serializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Equality and hashing cover the used masks as well as the values, so two formats with identical
 * values but different set/unset marks are treated as different.
 */
public class SparseParaFormat extends ParaFormat implements Serializable
{
	// Determines which members of SparseParaFormat are valid.
	public int usedFlags;
	/**
	 * usedFlags takes the flag bit constants that ParaFormat defines (HAS_BULLET, ALIGN_MASK,
	 * HAS_AUTO_NUMBER and so on). usedMembers takes the USE_* constants below. A zero bit means
	 * the property is inherited, and a merge may overwrite it.
	 */
	public int usedMembers;
	
	// cache the hash code
	private int mHash;
	
	//CONSTANTS
	public static final int USE_BULLET_CHAR			=	0x01000;
	/**
	 * The bullet member bits sit at 0x1000 through 0x8000 (bits 12 to 15), so they never collide
	 * with the layout bits, which use bits 0 to 10.
	 */
	public static final int USE_BULLET_FONT_INDEX	=	0x02000;
	public static final int USE_BULLET_SIZE			=	0x04000;
	public static final int USE_BULLET_COLOR		=	0x08000;

	public static final int USE_LEFT_INDENT						= 	1<<0;
	public static final int USE_FIRST_LINE_INDENT				= 	1<<2;
	public static final int USE_SPACE_BEFORE					= 	1<<3;
	public static final int USE_SPACE_AFTER						= 	1<<4;
	public static final int USE_LINE_SPACING					= 	1<<5;
	public static final int USE_TAB_STOP_INDEX					= 	1<<6;
	public static final int USE_DEFAULT_TAB_SIZE				=	1<<10;
	
	/**
	 * Covers the low 16 bits, which hold every USE_* constant declared above.
	 */
	public static final int USE_MEMBERS_MASK					= 0x0000FFFF;
	
	@Override
	public void zero()
	{
		// The base values are cleared first, then the set/unset masks and the cached hash. A
		// zeroed format therefore marks every property as unset.
		super.zero();
		
		// Clear the "used" variables
		usedFlags = 0;
		usedMembers = 0;
		// The cached hash is reset so it does not describe the cleared values.
		mHash = 0;
	}

	/**
	 * Used to merge this SparseParaFormat and its parent style SparseParaFormat
	 * @param parentFormat Parent SparseParaFormat
	 * @param onlyMergeIfException If true, only merge member if its used in parentFormat too;
	 * 							   Otherwise copy every member not used in this 
	 * 							   SparseParaFormat.
	 */
	public void mergeInParentStyleInfo(SparseParaFormat parentFormat, boolean onlyMergeIfException)
	{
		// Each property follows the same rule: skip it if this format marks it as set. Otherwise
		// copy it from the parent, unconditionally or only when the parent also marks it as set.
		// The used masks are left unchanged here, so a later merge with another parent can
		// overwrite what this call copied. indentLevel and textRulerIndex are not touched.
		if ((this.usedFlags & HAS_BULLET) == 0)
		{
			// When onlyMergeIfException is false, every unset property is copied. When it is true,
			// only properties the parent explicitly sets are copied, and the rest keep their
			// current values.
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET) != 0)
				this.flags = this.flags & ~HAS_BULLET | parentFormat.flags & HAS_BULLET;
		}

		if ((this.usedFlags & HAS_BULLET_FONT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_FONT) != 0)
				this.flags = this.flags & ~HAS_BULLET_FONT | parentFormat.flags & HAS_BULLET_FONT;
		}
		
		if ((this.usedFlags & HAS_BULLET_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_SIZE) != 0)
				this.flags = this.flags & ~HAS_BULLET_SIZE | parentFormat.flags & HAS_BULLET_SIZE;
		}

		if ((this.usedFlags & HAS_BULLET_COLOR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_COLOR) != 0)
				this.flags = this.flags & ~HAS_BULLET_COLOR | parentFormat.flags & HAS_BULLET_COLOR;
		}

		// bullet character
		if ((this.usedMembers & USE_BULLET_CHAR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_CHAR) != 0)
				this.bulletChar = parentFormat.bulletChar;
		}
		
		// bullet font
		if ((this.usedMembers & USE_BULLET_FONT_INDEX) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_FONT_INDEX) != 0)
				this.bulletFontIndex = parentFormat.bulletFontIndex;
		}
		
		// bullet size
		if ((this.usedMembers & USE_BULLET_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_SIZE) != 0)
				this.bulletSize = parentFormat.bulletSize;
		}
		
		// bullet color
		if ((this.usedMembers & USE_BULLET_COLOR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_COLOR) != 0)
			{
				// The color-scheme-index bit travels with bulletColor, so the color value and the
				// flag that says how to read it always come from the same source. It is gated by
				// USE_BULLET_COLOR in usedMembers, not by a bit in usedFlags.
				this.flags = this.flags & ~HAS_COLOR_SCHEME_IDX | parentFormat.flags & HAS_COLOR_SCHEME_IDX;
				this.bulletColor = parentFormat.bulletColor;
			}
		}
		
		// Alignment bits
		if ((this.usedFlags & ALIGN_MASK) == 0)
		{
			// ALIGN_MASK spans several bits. The test treats alignment as set if any of those bits
			// is marked, and then the whole alignment field is copied at once.
			if (!onlyMergeIfException || (parentFormat.usedFlags & ALIGN_MASK) != 0)
			{
				this.flags = this.flags & ~ALIGN_MASK | parentFormat.flags & ALIGN_MASK;
			}
		}

		// line spacing
		if ((this.usedMembers & USE_LINE_SPACING) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_LINE_SPACING) != 0)
				this.lineSpacing = parentFormat.lineSpacing;
		}
		
		// Space before
		if ((this.usedMembers & USE_SPACE_BEFORE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_SPACE_BEFORE) != 0)
				this.spaceBefore = parentFormat.spaceBefore;
		}
		
		// Space after
		if ((this.usedMembers & USE_SPACE_AFTER) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_SPACE_AFTER) != 0)
				this.spaceAfter = parentFormat.spaceAfter;
		}

		// Left indent
		if ((this.usedMembers & USE_LEFT_INDENT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_LEFT_INDENT) != 0)
				this.leftIndent = parentFormat.leftIndent;
		}
		
		// First line indent
		if ((this.usedMembers & USE_FIRST_LINE_INDENT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_FIRST_LINE_INDENT) != 0)
				this.firstLineIndent = parentFormat.firstLineIndent;
		}

		// Default tabs size
		if ((this.usedMembers & USE_DEFAULT_TAB_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_DEFAULT_TAB_SIZE) != 0)
				this.defaultTabsSize = parentFormat.defaultTabsSize;
		}
		
		// Merge numbered list flag
		if ((this.usedFlags & HAS_AUTO_NUMBER) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_AUTO_NUMBER) != 0)
			{
				// numberingType and numberingStart have no member bits of their own. They are
				// copied together with the auto-number flag, under HAS_AUTO_NUMBER in usedFlags.
				this.flags = this.flags & ~HAS_AUTO_NUMBER | parentFormat.flags & HAS_AUTO_NUMBER;
				this.numberingType = parentFormat.numberingType;
				this.numberingStart = parentFormat.numberingStart;
			}
		}
	}

	/**
	 * Used to merge this SparseParaFormat and its parent style SparseParaFormat.
	 * The "used" bits on the destination object (this) are changed to reflect that parentInfo is used.
	 * @param parentFormat Parent SparseParaFormat
	 * @param onlyMergeIfException If true, only merge member if its used in parentFormat too;
	 * 							   Otherwise copy every member not used in this 
	 * 							   SparseParaFormat, and set the corresponding used bits.
	 */
	public void mergeInParentStyleAndSetUsed(SparseParaFormat parentFormat, boolean onlyMergeIfException)
	{
		// Uses the same per-property decisions as mergeInParentStyleInfo, but also marks each
		// copied property as set. This lets a chain of parents be merged nearest first. For
		// example, suppose nothing is set here, the parent sets leftIndent, and
		// onlyMergeIfException is true. leftIndent is copied and USE_LEFT_INDENT is set, so a
		// following merge with a grandparent leaves leftIndent alone.
		if ((this.usedFlags & HAS_BULLET) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET) != 0)
			{
				this.flags = this.flags & ~HAS_BULLET | parentFormat.flags & HAS_BULLET;
				// Marking the bit as set is what blocks later merges from replacing it.
				this.usedFlags |= HAS_BULLET;
			}
		}

		if ((this.usedFlags & HAS_BULLET_FONT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_FONT) != 0)
			{
				this.flags = this.flags & ~HAS_BULLET_FONT | parentFormat.flags & HAS_BULLET_FONT;
				this.usedFlags |= HAS_BULLET_FONT;
			}
		}
		
		if ((this.usedFlags & HAS_BULLET_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_SIZE) != 0)
			{
				this.flags = this.flags & ~HAS_BULLET_SIZE | parentFormat.flags & HAS_BULLET_SIZE;
				this.usedFlags |= HAS_BULLET_SIZE;
			}
		}

		if ((this.usedFlags & HAS_BULLET_COLOR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_BULLET_COLOR) != 0)
			{
				this.flags = this.flags & ~HAS_BULLET_COLOR | parentFormat.flags & HAS_BULLET_COLOR;
				this.usedFlags |= HAS_BULLET_COLOR;
			}
		}

		// bullet character
		if ((this.usedMembers & USE_BULLET_CHAR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_CHAR) != 0)
			{
				this.bulletChar = parentFormat.bulletChar;
				this.usedMembers |= USE_BULLET_CHAR;
			}
		}
		
		// bullet font
		if ((this.usedMembers & USE_BULLET_FONT_INDEX) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_FONT_INDEX) != 0)
			{
				this.bulletFontIndex = parentFormat.bulletFontIndex;
				this.usedMembers |= USE_BULLET_FONT_INDEX;
			}
		}
		
		// bullet size
		if ((this.usedMembers & USE_BULLET_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_SIZE) != 0)
			{
				this.bulletSize = parentFormat.bulletSize;
				this.usedMembers |= USE_BULLET_SIZE;
			}
		}
		
		// bullet color
		if ((this.usedMembers & USE_BULLET_COLOR) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_BULLET_COLOR) != 0)
			{
				// The color-scheme-index bit is copied with the color, but only USE_BULLET_COLOR
				// in usedMembers is marked.
				this.flags = this.flags & ~HAS_COLOR_SCHEME_IDX | parentFormat.flags & HAS_COLOR_SCHEME_IDX;
				this.bulletColor = parentFormat.bulletColor;
				this.usedMembers |= USE_BULLET_COLOR;
			}
		}
		
		// Alignment bits
		if ((this.usedFlags & ALIGN_MASK) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & ALIGN_MASK) != 0)
			{
				this.flags = this.flags & ~ALIGN_MASK | parentFormat.flags & ALIGN_MASK;
				// All alignment bits are marked as set, even if the parent marked only some of
				// them.
				this.usedFlags |= ALIGN_MASK;
			}
		}

		// line spacing
		if ((this.usedMembers & USE_LINE_SPACING) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_LINE_SPACING) != 0)
			{
				this.lineSpacing = parentFormat.lineSpacing;
				this.usedMembers |= USE_LINE_SPACING;
			}
		}
		
		// Space before
		if ((this.usedMembers & USE_SPACE_BEFORE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_SPACE_BEFORE) != 0)
			{
				this.spaceBefore = parentFormat.spaceBefore;
				this.usedMembers |= USE_SPACE_BEFORE;
			}
		}
		
		// Space after
		if ((this.usedMembers & USE_SPACE_AFTER) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_SPACE_AFTER) != 0)
			{
				this.spaceAfter = parentFormat.spaceAfter;
				this.usedMembers |= USE_SPACE_AFTER;
			}
		}

		// Left indent
		if ((this.usedMembers & USE_LEFT_INDENT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_LEFT_INDENT) != 0)
			{
				this.leftIndent = parentFormat.leftIndent;
				this.usedMembers |= USE_LEFT_INDENT;
			}
		}
		
		// First line indent
		if ((this.usedMembers & USE_FIRST_LINE_INDENT) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_FIRST_LINE_INDENT) != 0)
			{
				this.firstLineIndent = parentFormat.firstLineIndent;
				this.usedMembers |= USE_FIRST_LINE_INDENT;
			}
		}

		// Default tabs size
		if ((this.usedMembers & USE_DEFAULT_TAB_SIZE) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedMembers & USE_DEFAULT_TAB_SIZE) != 0)
			{
				this.defaultTabsSize = parentFormat.defaultTabsSize;
				this.usedMembers |= USE_DEFAULT_TAB_SIZE;
			}
		}
		
		// Merge numbered list flag
		if ((this.usedFlags & HAS_AUTO_NUMBER) == 0)
		{
			if (!onlyMergeIfException || (parentFormat.usedFlags & HAS_AUTO_NUMBER) != 0)
			{
				this.flags = this.flags & ~HAS_AUTO_NUMBER | parentFormat.flags & HAS_AUTO_NUMBER;
				this.numberingType = parentFormat.numberingType;
				this.numberingStart = parentFormat.numberingStart;
				// A single HAS_AUTO_NUMBER mark covers the flag bit and both numbering values.
				this.usedFlags |= HAS_AUTO_NUMBER;
			}
		}
	}

	void clearForStyle()
	{
	}

	public void copy(SparseParaFormat otherFormat) 
	{
		// The base values are copied first, then the masks. The cached hash is copied as-is, which
		// matches because the values it was computed from are now identical.
		super.copy(otherFormat);
		usedFlags = otherFormat.usedFlags;
		usedMembers = otherFormat.usedMembers;
		mHash = otherFormat.mHash;
	}

	public boolean equals(Object otherFormat) 
	{
		// Every value field is compared, including both used masks, textRulerIndex, indentLevel
		// and numberingStart. hashCode mixes a subset of these same fields, so formats that
		// compare equal also get equal hashes.
		SparseParaFormat other = (SparseParaFormat) otherFormat;
		if (this.numberingType != other.numberingType) return false;
		if (this.numberingStart != other.numberingStart) return false;
		if (this.indentLevel != other.indentLevel) return false;
		if (this.flags != other.flags) return false;
		if (this.bulletChar != other.bulletChar) return false;
		if (this.bulletFontIndex != other.bulletFontIndex) return false;
		if (this.bulletSize != other.bulletSize) return false;
		if (this.bulletColor != other.bulletColor) return false;
		if (this.leftIndent != other.leftIndent) return false;
		if (this.firstLineIndent != other.firstLineIndent) return false;
		if (this.spaceBefore != other.spaceBefore) return false;
		if (this.spaceAfter != other.spaceAfter) return false;
		if (this.lineSpacing != other.lineSpacing) return false;
		if (this.defaultTabsSize != other.defaultTabsSize) return false;
		if (this.usedFlags != other.usedFlags) return false;
		if (this.usedMembers != other.usedMembers) return false;
		if (this.textRulerIndex != other.textRulerIndex) return false;

		return true;
	}

	public int hashCode() 
	{
		// The hash is recomputed on every call and stored in mHash, and int overflow simply wraps.
		// numberingStart is left out, and numberingType and bulletFontIndex share the same shift
		// of 10. For example, if every field is zero except leftIndent = 3, the result is 3 << 1 =
		// 6.
		mHash = this.flags 
			+ (this.leftIndent << 1) 
			+ (this.defaultTabsSize << 2)
			+ (this.spaceBefore << 3) 
			+ (this.spaceAfter << 4)
			+ (this.lineSpacing << 5) 
			+ (this.bulletColor << 6) 
			+ (this.usedFlags << 7) 
			+ this.usedMembers 
			+ (this.firstLineIndent << 8)
			+ (this.bulletChar << 9) 
			+ (this.numberingType << 10) 
			+ (this.bulletFontIndex << 10) 
			+ (this.bulletSize << 11) 
			+ (this.indentLevel << 12)
			+ (this.textRulerIndex << 13);

		return mHash;
	}
	
	public SparseParaFormat clone()
	{
		// The new format is a fresh instance filled through copy, so the used masks and cached
		// hash carry over along with the values.
		SparseParaFormat newFormat = new SparseParaFormat();
		newFormat.copy(this);
		return newFormat;
		
	}

	/** Get the number of bytes for this object on disk. */
	public int getDataSize()
	{
		// This is seventeen ints of four bytes each: two masks plus fifteen members, 17 × 4 = 68.
		// It has to change whenever serializeOut gains or loses a field.
		return 68;
	}

	/** Write this object to the DataOutput. */
	public void serializeOut(DataOutput out) throws IOException
	{
		// Serialize the used flags
		out.writeInt(this.usedFlags);
		
		// Serialize the used members
		out.writeInt(this.usedMembers);
		
		// Serialize the members (whether used or not)
		out.writeInt (this.flags);
		// From here on, the order must match serializeIn and dumpChange exactly.
		// DataOutput.writeInt writes each value as four big-endian bytes, and unset members are
		// written as well, so the record size stays fixed.
		out.writeInt (this.leftIndent);
		out.writeInt (this.firstLineIndent);
		out.writeInt (this.spaceBefore);
		out.writeInt (this.spaceAfter);
		out.writeInt (this.lineSpacing);
		out.writeInt (this.defaultTabsSize);
		out.writeInt (this.bulletColor);
		out.writeInt (this.bulletChar);
		out.writeInt (this.bulletFontIndex);
		out.writeInt (this.bulletSize);
		out.writeInt (this.indentLevel);
		out.writeInt (this.textRulerIndex);
		out.writeInt (this.numberingType);
		out.writeInt (this.numberingStart);
	}

	/** Init this object by reading data from the DataInput. */
	public void serializeIn(DataInput in) throws IOException
	{
		// Zero out all data members
		zero ();
		
		// Initialize each member from the data input stream
		this.usedFlags = in.readInt();
		// The fields are read back in the order serializeOut wrote them. Because zero() ran first,
		// a stream that ends partway through leaves the fields already read filled in and all
		// later ones at zero when readInt throws.
		this.usedMembers = in.readInt();
		this.flags = in.readInt();
		this.leftIndent = in.readInt();
		this.firstLineIndent = in.readInt();
		this.spaceBefore = in.readInt();
		this.spaceAfter = in.readInt();
		this.lineSpacing = in.readInt();
		this.defaultTabsSize = in.readInt();
		this.bulletColor = in.readInt();
		this.bulletChar = in.readInt();
		this.bulletFontIndex = in.readInt();
		this.bulletSize = in.readInt();
		this.indentLevel = in.readInt();
		this.textRulerIndex = in.readInt();
		this.numberingType = in.readInt();
		this.numberingStart = in.readInt();
	}

	/** Generate a text representation of this change into the log text. */
	public static void dumpChange (DDataBuffer changeData, StringBuffer logText) throws EOFException
	{
		// The seventeen ints are read in serialization order. The three mask and flag words are
		// printed in hex and the rest in decimal, each line ending with a carriage return. Any
		// EOFException from changeData.readInt is passed on to the caller, and lines already
		// appended stay in logText.
		logText.append("\t\tUsed Flags:\t\t\t0x" + Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tUsed Members:\t0x" + Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tFlags:\t\t\t\t\t0x" + Integer.toHexString(changeData.readInt()) + "\r");
		logText.append("\t\tLeft Indent:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tFirst Line Indent:\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tSpace Before:\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tSpace After:\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tLine Spacing:\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tdefault tabs size:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tbullet color:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tbullet char:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tbullet font index:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tbullet size:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tindent level:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\ttext ruler index:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tnumbering type:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
		logText.append("\t\tnumbering start:\t\t\t\t" + Integer.toString(changeData.readInt()) + "\r");
	}

}
