/*
 * Carries the character formatting the UI shows or edits: a sparse format whose usedFlags and
 * usedMembers bits record which attributes are set, plus an optional font name and hint kept
 * outside it. Callers merge the formats of a selection with mergeCharFormat, change attributes
 * through the setters, each of which also marks its used bit, and carry edits over with
 * applyChangedAttributes. serializeOut and serializeIn move this state through a binary stream
 * whose layout depends on those used bits, and dumpChanges renders the marked attributes as text.
 */
package com.quanetro.dxtg.wtg.wtgfile;

import com.quanetro.dxtg.wtg.WordToGoException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * UICharFormat is used by the UI layer to represent character
 * formatting for display or to be changed by user interaction.
 *
 * UICharFormat is not used to represent the complete spectrum
 * of character formatting.
 */
public final class UICharFormat
{
	/**
	 * Same value as the -1 that mergeCharFormat stores in a member whose merged values differ.
	 */
	public static final int INDETERMINATE = -1;
	public static final int MINIMUM_FONT_HPS = 2; // 1 point
	/**
	 * Upper clamp for setFontSize in half-points, so 3276 is 1638 points.
	 */
	public static final int MAXIMUM_FONT_HPS = 3276;
	
	/**
	 * Holds both the values and the used bits; getSparseCharFormat hands out this same object, so
	 * changes made through it affect this instance.
	 */
	private SparseCharFormat mCharFormat = new SparseCharFormat();
	private String mFontName;
	private int mFontHint = 0;
	/**
	 * False until the first merge after construction or clear; that merge copies instead of
	 * combining.
	 */
	private boolean mInitialized;
	
	/**
	 * Merges the attributes of the specified character format
	 * into the ones accumulated so far.
	 * If an attribute's value is different from the current one,
	 * its value is set to indeterminate.
	 */
	public void mergeCharFormat(CharFormat inCharFormat)
	{
		if (!mInitialized)
		{
			// The first merged format is copied whole as the starting point.
			mCharFormat.copy(inCharFormat);
			mInitialized = true;
		}
		else
		{
			// Flags are ANDed, so a flag stays on only if every merged format has it: bold in the
			// first and not in the second gives 1 & 0 = 0, which reads the same as off. usedFlags
			// and usedMembers are not changed here.
			mCharFormat.flags &= inCharFormat.flags;
			// Each differing member becomes -1: sizes 24 then 20 give -1, and a later 24 still
			// differs from -1, so the member stays -1.
			if (mCharFormat.textRGB != inCharFormat.textRGB) mCharFormat.textRGB = -1;
			if (mCharFormat.shadeRGB != inCharFormat.shadeRGB) mCharFormat.shadeRGB = -1;
			if (mCharFormat.highlightRGB != inCharFormat.highlightRGB) mCharFormat.highlightRGB = -1;
			if (mCharFormat.underline != inCharFormat.underline) mCharFormat.underline = -1;
			if (mCharFormat.doublePointSize != inCharFormat.doublePointSize) mCharFormat.doublePointSize = -1;
			if (mCharFormat.fontIndex != inCharFormat.fontIndex) mCharFormat.fontIndex = -1;
		}
	} //MergeCharFormat

	public void clear()
	{
		mCharFormat.zero();
		mFontName = null;
		// Resetting mInitialized makes the next merge start over with a copy.
		mInitialized = false;
	}

	public void copy(UICharFormat inCharFormat)
	{
		mCharFormat.copy(inCharFormat.mCharFormat);
		// The name string is shared; Java strings cannot change, so the copy stays independent.
		mFontName = inCharFormat.mFontName;
		mFontHint = inCharFormat.mFontHint;
		mInitialized = inCharFormat.mInitialized;
	}
	
	public boolean equals(UICharFormat inCharFormat)
	{
		// Equal only if the sparse formats match and the font names are both null or both non-null
		// with compareTo giving 0. The font hint is not compared, and a null name against "Arial"
		// gives false.
		boolean isEqual = mCharFormat.equals(inCharFormat.mCharFormat);
		if (isEqual)
		{
			if (inCharFormat.getFontByString() != null || getFontByString() != null)
			{
				if (inCharFormat.getFontByString() != null && getFontByString() != null)
					isEqual = inCharFormat.getFontByString().compareTo(getFontByString()) == 0;
				else
					isEqual = false;
			}
		}
		return isEqual;
	}

	public int getUsedFlags() { return mCharFormat.usedFlags; }
	public int getUsedMembers(){ return mCharFormat.usedMembers; }

	public SparseCharFormat getSparseCharFormat() { return mCharFormat; }

	/**
	 * Each flag setter goes through setFlag, which also marks the bit in usedFlags.
	 */
	public void setBold(boolean value) 							{ setFlag(value, 1); }
	public boolean getBold() 									{ return getFlag(1); }

	public void setItalic(boolean value) 						{ setFlag(value, 2); }
	public boolean getItalic() 									{ return getFlag(2); }

	//Strikethrough and Double Strikethrough are mutually exclusive
	public void setStrikethrough(boolean value) {
		setFlag(value, 4); 
		// Turning strikethrough on clears double strikethrough and marks it used; turning
		// strikethrough off leaves double strikethrough as it is. setDoubleStrikethrough mirrors
		// this.
		if(value && getFlag(8)) {
			setFlag(!value, 8); 
		}
	}
	public boolean getStrikethrough() 							{ return getFlag(4); }

	public void setDoubleStrikethrough(boolean value) {
		setFlag(value, 8); 
		if(value && getFlag(4)) {
			setFlag(!value, 4); 
		}
	}
	public boolean getDoubleStrikethrough()						{ return getFlag(8); }

	//Small Caps and All Caps are mutually exclusive
	public void setSmallCaps(boolean value) {
		// Same pairing for bits 64 and 128: turning either one on clears the other.
		setFlag(value, 64); 
		if(value && getFlag(128)) {
			setFlag(!value, 128); 
		}
	}
	public boolean getSmallCaps()		 						{ return getFlag(64); }

	public void setAllCaps(boolean value) {
		setFlag(value, 128); 
		if(value && getFlag(64)) {
			setFlag(!value, 64); 
		}
	}
	public boolean getAllCaps() 								{ return getFlag(128); }

	//Must be in the range of 0-2, anything else becomes 0
	public void setSuperSubscript(int value) {
		// Bits 10 and 11 hold 0 for none, 1 for superscript and 2 for subscript; a value of 3 or a
		// negative value is stored as 0.
		if(value < 0 || value > 2) {
			value = 0;
		}
		// Without the clear, going from subscript (0x800) to superscript would OR in 0x400 and
		// leave 0xC00, which reads back as 3.
		mCharFormat.flags &= ~0xc00;	//Clear the mask before the value is or'd in
		mCharFormat.flags |= (value << 10);
		mCharFormat.usedFlags |= 0xc00;
	}
	public int getSuperSubscript() {
		return (mCharFormat.flags & 0xc00) >> 10;
	}

	public void setUnderline(int value) {
		mCharFormat.underline = value;
		mCharFormat.usedMembers |= 0x10;
	}
	public int getUnderline() { return mCharFormat.underline; }

	public void setFontIndex(int fontIndex) {
		mCharFormat.fontIndex = fontIndex;
		mCharFormat.usedMembers |= 0x40;
	}
	public int getFontIndex() { return mCharFormat.fontIndex; }

	public void setFontByString(String fontName, int hint) {
		// Marks no used bit; a non-null name is itself the marker, and serializeOut and
		// dumpChanges test for it.
		mFontName = fontName;
		mFontHint = hint;
	}
	public String getFontByString() { return mFontName; }
	public int getFontHint() { return mFontHint; }

	// doublePointSize is twice the font size in points
	public void setFontSize(int value) {
		// Clamped into 2..3276: 5000 becomes 3276 and 1 becomes 2.
		int doublePointSize =  Math.min(value, MAXIMUM_FONT_HPS); //limit the point size
		doublePointSize =  Math.max(doublePointSize, MINIMUM_FONT_HPS); //limit the point size
		mCharFormat.doublePointSize = doublePointSize;
		mCharFormat.usedMembers |= 0x20;
	}
	public int getFontSize() { return mCharFormat.doublePointSize; }

	public void setTextColor(int value) {
		mCharFormat.textRGB = value;
		mCharFormat.usedMembers |= 2;
	}
	public int getTextColor() { return mCharFormat.textRGB; }

	public void setHighlightColor(int value) {
		mCharFormat.highlightRGB = value;
		mCharFormat.usedMembers |= 8;
	}
	public int getHighlightColor() { return mCharFormat.highlightRGB; }

	//The mutually exclusive highlight RGB is removed when shaded RGB is set
	public void setShadeColor(int value) {
		mCharFormat.shadeRGB = value;
		mCharFormat.usedMembers |= 4;
		
		// setHighlightColor stores -1 and also marks highlight used, so the result carries an
		// explicit -1 highlight.
		setHighlightColor(-1);	//Remove the mutually exclusive HighlightRGB
	}
	public int getShadeColor() { return mCharFormat.shadeRGB; }

	private void setFlag(boolean value, int mask) {
		if(value) {
			mCharFormat.flags |= mask;
		} else {
			mCharFormat.flags &= ~mask;
		}

		// The used bit is set even when clearing, so an explicit off differs from a flag that was
		// never touched.
		mCharFormat.usedFlags |= mask;
	}

	private boolean getFlag(int mask) {
		return (mCharFormat.flags & mask) != 0;
	}
	
	/**
	 * Apply only the changed attributes.
	 * 
	 * @param chgCharFormat applied char properties.
	 */
	public void applyChangedAttributes(UICharFormat chgCharFormat)
	{
		// Each attribute is compared by value, and its setter runs only on a difference, which
		// marks the used bit. Values of chgCharFormat are read whether or not it marked them used,
		// so its unmarked defaults are applied too.
		if (getBold() != chgCharFormat.getBold())
			setBold(chgCharFormat.getBold());
		if (getItalic() != chgCharFormat.getItalic())
			setItalic(chgCharFormat.getItalic());
		if (getStrikethrough() != chgCharFormat.getStrikethrough())
			setStrikethrough(chgCharFormat.getStrikethrough());
		// This runs after strikethrough, so if the incoming format has double strikethrough on,
		// its setter clears the strikethrough just applied.
		if (getDoubleStrikethrough() != chgCharFormat.getDoubleStrikethrough())
			setDoubleStrikethrough(chgCharFormat.getDoubleStrikethrough());
		if (getSmallCaps() != chgCharFormat.getSmallCaps())
			setSmallCaps(chgCharFormat.getSmallCaps());
		if (getAllCaps() != chgCharFormat.getAllCaps())
			setAllCaps(chgCharFormat.getAllCaps());
		if (getSuperSubscript() != chgCharFormat.getSuperSubscript())
			setSuperSubscript(chgCharFormat.getSuperSubscript());
		if (getUnderline() != chgCharFormat.getUnderline())
			setUnderline(chgCharFormat.getUnderline());
		if (getTextColor() != chgCharFormat.getTextColor())
			setTextColor(chgCharFormat.getTextColor());
		if (getHighlightColor() != chgCharFormat.getHighlightColor())
			setHighlightColor(chgCharFormat.getHighlightColor());
		// Shade is taken only when the incoming format marked it used; applying it runs after
		// highlight and resets highlight to -1.
		if ((chgCharFormat.getUsedMembers() & 4) != 0)
		{
			if (getShadeColor() != chgCharFormat.getShadeColor())
				setShadeColor(chgCharFormat.getShadeColor());
		}
		if (getFontSize() != chgCharFormat.getFontSize())
			setFontSize(chgCharFormat.getFontSize());
		
		// If the applied char format has a font name
		if (chgCharFormat.getFontByString() != null)
			setFontByString(chgCharFormat.getFontByString(), chgCharFormat.getFontHint());
			// else, use the fontIndex
		else
		{
			// The font index is compared only when the incoming format has no font name; when it
			// has one, this instance's index is left as it is.
			if (getFontIndex() != chgCharFormat.getFontIndex())
				setFontIndex(chgCharFormat.getFontIndex());
		}
	}

	public void serializeOut(DataOutput data)
	{
		try
		{
			// The layout is usedFlags, usedMembers, a byte of 1 or 0 for a font name, and flags.
			// One int follows for each used member, in the order underline, font index, size,
			// text, highlight and shade. A name then adds the hint, a 16-bit length and UTF-16
			// chars. serializeIn reads the same order, so the two methods must change together.
			data.writeInt(mCharFormat.usedFlags);
			data.writeInt(mCharFormat.usedMembers);
			data.writeByte((mFontName != null) ? 1 : 0);

			data.writeInt(mCharFormat.flags);
			if ((mCharFormat.usedMembers & 0x10) != 0)
				data.writeInt(mCharFormat.underline);
			if ((mCharFormat.usedMembers & 0x40) != 0)
				data.writeInt(mCharFormat.fontIndex);
			if ((mCharFormat.usedMembers & 0x20) != 0)
				data.writeInt(mCharFormat.doublePointSize);
			if ((mCharFormat.usedMembers & 2) != 0)
				data.writeInt(mCharFormat.textRGB);
			if ((mCharFormat.usedMembers & 8) != 0)
				data.writeInt(mCharFormat.highlightRGB);
			if ((mCharFormat.usedMembers & 4) != 0)
				data.writeInt(mCharFormat.shadeRGB);
			if (mFontName != null)
			{
				data.writeInt(mFontHint);
				data.writeShort(mFontName.length());
				data.writeChars(mFontName);
			}
		}
		catch (IOException e)
		{
			// The IOException is rethrown inside WordToGoException, which this method does not
			// declare, so callers need not catch it.
			throw new WordToGoException(e);
		}
	}

	public void serializeIn(DataInput data)
	{
		int hasFontName;
		try
		{
			// Clearing first leaves members absent from the stream at their zeroed values and the
			// name null.
			clear();

			mCharFormat.usedFlags = data.readInt();
			mCharFormat.usedMembers = data.readInt();
			hasFontName = data.readUnsignedByte();

			mCharFormat.flags = data.readInt();
			if ((mCharFormat.usedMembers & 0x10) != 0)
				mCharFormat.underline = data.readInt();
			if ((mCharFormat.usedMembers & 0x40) != 0)
				mCharFormat.fontIndex = data.readInt();
			if ((mCharFormat.usedMembers & 0x20) != 0)
				mCharFormat.doublePointSize = data.readInt();
			if ((mCharFormat.usedMembers & 2) != 0)
				mCharFormat.textRGB = data.readInt();
			if ((mCharFormat.usedMembers & 8) != 0)
				mCharFormat.highlightRGB = data.readInt();
			if ((mCharFormat.usedMembers & 4) != 0)
				mCharFormat.shadeRGB = data.readInt();
			if (hasFontName != 0)
			{
				mFontHint = data.readInt();
				
				// Read as unsigned to match the short written by serializeOut, so lengths up to
				// 65535 come back intact.
				int length = data.readUnsignedShort();
				char[] name = new char[length];
				for (int i = 0; i < length; i++)
				{
					name[i] = data.readChar();
				}

				mFontName = new String(name);
			}
		}
		catch (Throwable e)
		{
			// Any failure, including end of stream or a runtime error, is wrapped the same way.
			throw new WordToGoException(e);
		}
	}

	public String dumpChanges()
	{
		// Lists one entry per marked flag and member, each ended by a carriage return. Flags show
		// their current ON or OFF value, and the font name appears whenever it is non-null.
		StringBuffer changes = new StringBuffer();

		if ((mCharFormat.usedFlags & 1) != 0)
			changes.append("Bold " + dumpFlagValue(1) + "\r");
		if ((mCharFormat.usedFlags & 2) != 0)
			changes.append("Italic " + dumpFlagValue(2) + "\r");
		if ((mCharFormat.usedFlags & 4) != 0)
			changes.append("Strikethrough " + dumpFlagValue(4) + "\r");
		if ((mCharFormat.usedFlags & 8) != 0)
			changes.append("Double Strikethrough " + dumpFlagValue(8) + "\r");
		if ((mCharFormat.usedFlags & 0x10) != 0)
			changes.append("Outline " + dumpFlagValue(0x10) + "\r");
		if ((mCharFormat.usedFlags & 0x20) != 0)
			changes.append("Shadow " + dumpFlagValue(0x20) + "\r");
		if ((mCharFormat.usedFlags & 0x40) != 0)
			changes.append("Small Caps " + dumpFlagValue(0x40) + "\r");
		if ((mCharFormat.usedFlags & 0x80) != 0)
			changes.append("All Caps " + dumpFlagValue(0x80) + "\r");
		if ((mCharFormat.usedFlags & 0x100) != 0)
			changes.append("Hidden " + dumpFlagValue(0x100) + "\r");
		if ((mCharFormat.usedFlags & 0x200) != 0)
			changes.append("Non-Displayable " + dumpFlagValue(0x200) + "\r");
		if ((mCharFormat.usedFlags & 0xc00) != 0)
			changes.append("SuperSubscript Type: " + dumpSuperSubscriptValue() + "\r");
		if ((mCharFormat.usedFlags & 0x1000) != 0)
			changes.append("Emboss " + dumpFlagValue(0x1000) + "\r");
		if ((mCharFormat.usedFlags & 0x2000) != 0)
			changes.append("Engrave " + dumpFlagValue(0x2000) + "\r");

		if ((mCharFormat.usedMembers & 2) != 0)
			changes.append("Text Color: " + dumpHexValue(mCharFormat.textRGB) + "\r");
		if ((mCharFormat.usedMembers & 4) != 0)
			changes.append("Shade Color: " + dumpHexValue(mCharFormat.shadeRGB) + "\r");
		if ((mCharFormat.usedMembers & 8) != 0)
			changes.append("Highlight Color: " + dumpHexValue(mCharFormat.highlightRGB) + "\r");
		if ((mCharFormat.usedMembers & 0x10) != 0)
			changes.append("Underline Type: " + dumpUnderlineValue() + "\r");	
		if ((mCharFormat.usedMembers & 0x20) != 0)
			changes.append("Double Point Size: " + mCharFormat.doublePointSize + "\r");
		if ((mCharFormat.usedMembers & 0x40) != 0)
			changes.append("Font Index: " + mCharFormat.fontIndex + "\r");
		if (mFontName != null)
			changes.append("Font Name: " + mFontName + "\r");

		return changes.toString();
	}

	private String dumpFlagValue(int mask)
	{
		return (mCharFormat.flags & mask) != 0 ? "ON" : "OFF";
	}

	private String dumpHexValue(int value)
	{
		StringBuffer hex = new StringBuffer();
		hex.append(Integer.toHexString(value));
		// Pads to eight hex digits: 0xFF0000 gives ff0000, then 00ff0000, then 0x00ff0000, while
		// -1 is already ffffffff. insert(0, 0) inserts the character 0.
		while (hex.length() < 8)
			hex.insert(0, 0);
		hex.insert(0, "0x");
		return hex.toString();
	}

	private String dumpSuperSubscriptValue()
	{
		String text = "UNKNOWN";

		// Bit value 3 matches no case and prints UNKNOWN.
		switch ((mCharFormat.flags & 0xc00) >> 10)
		{
		case 0:
			text = "None";
			break;
		case 1:
			text = "Superscript";
			break;
		case 2:
			text = "Subscript";
			break;
		}

		return text;
	}

	private String dumpUnderlineValue()
	{
		String text = "UNKNOWN";

		// Codes 0 to 17 have names; anything else, such as the -1 left by a merge, prints UNKNOWN.
		switch (mCharFormat.underline)
		{
		case 0:
			text = "None";
			break;
		case 1:
			text = "Single";
			break;
		case 2:
			text = "By Word";
			break;
		case 3:
			text = "Double";
			break;
		case 4:
			text = "Dot";
			break;
		case 5:
			text = "Thick";
			break;
		case 6:
			text = "Dash";
			break;
		case 7:
			text = "Dot Dash";
			break;
		case 8:
			text = "Dot Dot Dash";
			break;
		case 9:
			text = "Wavy";
			break;
		case 10:
			text = "Thick Dot";
			break;
		case 11:
			text = "Thick Dash";
			break;
		case 12:
			text = "Thick Dot Dash";
			break;
		case 13:
			text = "Thick Dot Dot Dash";
			break;
		case 14:
			text = "Thick Wavy";
			break;
		case 15:
			text = "Long Dash";
			break;
		case 16:
			text = "Double Wavy";
			break;
		case 17:
			text = "Thick Long Dash";
			break;
		}

		return text;
	}
}
