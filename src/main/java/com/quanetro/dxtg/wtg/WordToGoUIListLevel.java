/*
 * Holds one list level's numbering settings together with editable paragraph and character
 * formats, and moves them between the file's ListLevel record, the UI format objects and a binary
 * stream. serializeIn(ListLevel) copies raw fields, including format table indexes;
 * interpretCharacterFormat and interpretParagraphFormat then resolve those indexes against the
 * file's tables, so setFile must come first. serializeOut(ListLevel, ...) adds the UI formats to
 * those tables and logs any newly appended entry. The DataInput and DataOutput methods read and
 * write the same fields in the same order.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class WordToGoUIListLevel {

	protected int mStartAt;
	protected int mNumberFormat;
	protected int mAlignment;
	protected int mFollowingChar;
	protected boolean mNoRestart;
	protected int mRestartAfterLevel;
	protected String mLevelText;
	protected int mLinkedStyle;
	/**
	 * An index of -1 means no table entry is assigned; the interpret methods treat any negative
	 * index as absent and leave the format cleared.
	 */
	protected int mParaFormatIndex = -1;
	protected int mCharFormatIndex = -1;
	protected WordToGoFile mFile;
	UIParaFormat mParaFormat;
	UICharFormat mCharFormat;
	
	WordToGoUIListLevel()
	{
		mParaFormat = new UIParaFormat();
		mCharFormat = new UICharFormat();
	}
	
	void setFile(WordToGoFile file)
	{
		mFile = file;
	}

	/**
	 * Level text becomes null here, so setLevelText must run before getLevelTextCount,
	 * getLevelText or the stream serializeOut, which all call methods on it.
	 */
	void init(int startAt, int numberFormat, int alignment, int followingChar, boolean noRestart, int restartAfter, int linkedStyle)
	{
		mStartAt = startAt;
		mNumberFormat = numberFormat;
		mAlignment = alignment;
		mNoRestart = noRestart;
		mFollowingChar = followingChar;
		mLinkedStyle = linkedStyle;
		mRestartAfterLevel = restartAfter;
		mParaFormatIndex = -1;
		mCharFormatIndex = -1;
		mLevelText = null;
		mParaFormat.clear();
		mCharFormat.clear();
	}
	
	/**
	 * Only raw indexes are taken; mCharFormat and mParaFormat stay unchanged until the interpret
	 * methods resolve the indexes.
	 */
	void serializeIn (ListLevel listLevel)
	{
		mStartAt = listLevel.startAtValue;
		mNumberFormat = listLevel.formatType;
		mAlignment = listLevel.alignment;
		mNoRestart = listLevel.noRestart;
		mRestartAfterLevel = listLevel.restartAfterLevel;
		mFollowingChar = listLevel.followChar;
		mCharFormatIndex = listLevel.charFormatIndex;
		mParaFormatIndex = listLevel.paraFormatIndex;
		mLevelText = listLevel.text;
		mLinkedStyle = listLevel.linkedStyleIndex;
	}
	
	void serializeOut(ListLevel listLevel, FormatChanges paraFormatChanges, FormatChanges charFormatChanges)
	{
		listLevel.startAtValue = mStartAt;
		listLevel.formatType = mNumberFormat;
		listLevel.alignment = mAlignment;
		listLevel.noRestart = mNoRestart;
		listLevel.restartAfterLevel = mRestartAfterLevel;
		listLevel.followChar = mFollowingChar;
		// Without a file, the character format index keeps its previous value and is written back
		// as is.
		if(mFile != null)
		{
			SparseCharFormat cf = mCharFormat.getSparseCharFormat();
			String fontName = mCharFormat.getFontByString();
			if(fontName != null)
			{
				int fontIndex = DataUtils.getFontIndexByName(mFile, fontName);
				// The font is marked in usedMembers only when its name resolves to a font table
				// entry; otherwise it is left unmarked.
				if(fontIndex != -1)
				{
					cf.usedMembers |= 0x40;
					cf.fontIndex = fontIndex;
				}
			}
			// addCharFormat can return an existing entry's index, so a result equal to the old
			// length means an append: with 12 entries, a return of 12 is logged as an insert,
			// while 5 is not.
			int lastIndex = mFile.mCharFormats.length;
			mCharFormatIndex = DataUtils.addCharFormat(mFile, cf);
			if(charFormatChanges != null && mCharFormatIndex == lastIndex)//If a new One has been added, update the charFormatChanges Protocol
			{
				SparseCharFormat untampered = (SparseCharFormat)cf.cloneThis();
				charFormatChanges.addInsertChange(mCharFormatIndex, untampered);
			}
		}
		SparseParaFormat pf = mParaFormat.getSparseParaFormat();
		if(mFile != null)
		{
			int lastIndex = mFile.mParaFormats.length;
			mParaFormatIndex = DataUtils.addParaFormat(mFile, pf);
			if(paraFormatChanges != null && mParaFormatIndex == lastIndex)//If a new One has been added, update the paraFormatChanges Protocol
			{
				SparseParaFormat untampered = (SparseParaFormat)pf.cloneThis();
				paraFormatChanges.addInsertChange(mParaFormatIndex, untampered);								
			}
		}
		listLevel.charFormatIndex = mCharFormatIndex;
		listLevel.paraFormatIndex = mParaFormatIndex;
		listLevel.text = mLevelText;
		listLevel.linkedStyleIndex = mLinkedStyle;
	}
	
	int getStartAt()
	{
		return mStartAt;
	}
	
	int getNumberFormat()
	{
		return mNumberFormat;
	}

	void setNumberFormat(int numberFormat)
	{
		mNumberFormat = numberFormat;
	}
	
	void setAlignment(int alignment)
	{
		mAlignment = alignment;
	}
	
	int getLevelTextCount()
	{
		return mLevelText.length();
	}
	
	void getLevelText(StringBuffer levelText)
	{
		levelText.setLength(0);
		levelText.insert(0, mLevelText.toString());
	}
	
	void setLevelText(StringBuffer levelText)
	{
		mLevelText = levelText.toString();
	}
	
	void getCharacterFormat(UICharFormat charFormat)
	{
		charFormat.copy(mCharFormat);
	}
	
	void getParagraphFormat(UIParaFormat paraFormat)
	{
		paraFormat.copy(mParaFormat);
	}
	
	void setCharacterFormat(UICharFormat charFormat)
	{
		mCharFormat.copy(charFormat);
	}
	
	void setParagraphFormat(UIParaFormat paraFormat)
	{
		mParaFormat.copy(paraFormat);
	}

	void interpretCharacterFormat()
	{
		mCharFormat.clear();
		// A null table or an index outside 0 to length-1 leaves the cleared format.
		if (mFile.mCharFormats == null || mCharFormatIndex < 0 || mCharFormatIndex >= mFile.mCharFormats.length)
		{
			return;
		}
		DataUtils.applyUsedCharProperties(mCharFormat.getSparseCharFormat(), 
										  mFile.mCharFormats[mCharFormatIndex]);
	}
	
	void interpretParagraphFormat()
	{
		mParaFormat.clear();
		if (mFile.mParaFormats == null || mParaFormatIndex < 0 || mParaFormatIndex >= mFile.mParaFormats.length)
		{
			return;
		}
		DataUtils.applyUsedParaProperties(mParaFormat.getSparseParaFormat(),	
										  mFile.mParaFormats[mParaFormatIndex],
										  null,
										  null);
		// Tab-stop indexes are copied separately after the used properties are applied.
		mParaFormat.getSparseParaFormat().tabStopIndex = mFile.mParaFormats[mParaFormatIndex].tabStopIndex;
		mParaFormat.getSparseParaFormat().sparseTabStopIndex = mFile.mParaFormats[mParaFormatIndex].sparseTabStopIndex;
	}


	void serializeIn(DataInput in) throws IOException {
		mStartAt = in.readInt();
		mNumberFormat = in.readInt();
		mAlignment = in.readInt();
		mFollowingChar = in.readInt();
		mNoRestart = in.readBoolean();
		mLinkedStyle = in.readInt();
		mRestartAfterLevel = in.readInt();
		mParaFormat.serializeIn(in);
		mCharFormat.serializeIn(in);
		
		// A length of zero or less reads no characters and leaves mLevelText unchanged, null after
		// init.
		int levelTextLen = in.readInt();
		if(levelTextLen > 0)
		{
			char [] levelText = new char[levelTextLen];
			for(int i=0; i < levelTextLen; i++)
			{
				// Each readChar consumes two bytes, matching the writeChars output in the stream
				// serializeOut.
				levelText[i] = in.readChar();
			}
			mLevelText = new String(levelText);
		}
	}

	void serializeOut(DataOutput out) throws IOException {
		out.writeInt(mStartAt);
		out.writeInt(mNumberFormat);
		out.writeInt(mAlignment);
		out.writeInt(mFollowingChar);
		out.writeBoolean(mNoRestart);
		out.writeInt(mLinkedStyle);
		out.writeInt(mRestartAfterLevel);
		mParaFormat.serializeOut(out);
		mCharFormat.serializeOut(out);
		// The length is written before the characters so the reader knows how many readChar calls
		// to make.
		out.writeInt(mLevelText.length());
		if(mLevelText.length() > 0)
		{
			out.writeChars(mLevelText);
		}
	}

}
