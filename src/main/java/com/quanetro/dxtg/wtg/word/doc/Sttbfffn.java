/*
 * Manages the font table, where each entry is a 40-byte fixed block followed by a null-terminated
 * UTF-16 name. createDefault builds a three-font table and loads it. translateFonts and findFont
 * parse the entries in order with parseFont, which leaves the read position at the next entry.
 * getFontIndex reuses a matching entry or appends a new one through addFont.
 */
package com.quanetro.dxtg.wtg.word.doc;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.StringUtilities;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;

class Sttbfffn extends Sttbf
	{
	private static final int	FFN_SIZE = 40;

	private static final int	FF_DONT_CARE = 0;
	private static final int	FF_ROMAN = 1;
	private static final int	FF_SWISS = 2;
	private static final int	FF_MODERN = 3;
	private static final int	FF_SCRIPT = 4;
	private static final int	FF_DECORATIVE = 5;
	private static final int	FFN_FF_MASK = 0x70;
	private static final int	FFN_FF_SHIFT = 4;

	/**
	 * Scratch buffer shared by every parseFont call, so parsed names are copied out with toString.
	 */
	private StringBuffer	mLocalNameBuff;

	Sttbfffn(Fib fib)
		{
		super(fib, Fib.STTBF_FFN);

		mLocalNameBuff = new StringBuffer();
		}

	void createDefault() throws EOFException
		{
		DataBuffer	data = new DataBuffer(false);
		DataBuffer	ffn = new DataBuffer(FFN_SIZE, false);
		int			i, j;

		int fontCount = 3;
		int extraData = 0;
		int size = FFN_SIZE;
		
		int fontWeight = 190;

		String fonts[] =
			{
			"Times New Roman",
			"Arial",
			"Courier"
			};

		ffn.setLength(FFN_SIZE);
		ffn.zero();
		ffn.setPosition(2);
		ffn.writeShort(fontWeight);

		// Four-byte header: the font count, then zero bytes of extra data per entry.
		data.writeShort(fontCount);
		data.writeShort(extraData);

		for (i = 0; i < fontCount; i++)
			{
			ffn.setPosition(0);
			// The leading byte is one less than the entry's full size. "Arial" gives 40 + 5*2 + 1
			// = 51, while the entry takes 40 + 10 + 2 = 52 bytes with its terminator.
			ffn.writeByte(size + ((fonts[i].length() * 2) + 1));

			ffn.setPosition(0);
			data.write(ffn, ffn.getLength());

			for (j = 0; j < fonts[i].length(); j++)
				data.writeChar(fonts[i].charAt(j));
			data.writeChar(0);
			}

		mFib.addDataEntry(Fib.STTBF_FFN);
		mFib.setDataLength(Fib.STTBF_FFN, data.getLength());

		load(data);
		}

	void translateFonts(WordToGoFile file) throws EOFException
		{
		// Replaces any earlier font array. Slot i matches table entry i, which is the index
		// getFontIndex returns.
		file.mFonts = new FontInfo[mCount];

		if (mHasWideStrings)
			mData.setPosition(6);
		else
			mData.setPosition(4);

		for (int i = 0; i < mCount; i++)
			{
			FontInfo fontInfo = new FontInfo();
			parseFont(fontInfo);
			file.mFonts[i] = fontInfo;
			}
		}

	private void parseFont(FontInfo fontInfo) throws EOFException
		{
		int entryLen;

		mLocalNameBuff.setLength(0);

		if (mHasWideStrings)
			entryLen = mData.readUnsignedShort();
		else
			entryLen = mData.readUnsignedByte();


		// Bits 4 to 6 of the byte after the length hold the font family. For example, 0x26 masks
		// to 0x20, shifts to 2 (swiss), and maps to hint 1.
		fontInfo.hint = mapFontHint((mData.readUnsignedByte() & FFN_FF_MASK) >> FFN_FF_SHIFT);
		mData.skipBytes(38);

		// Removes the 41 bytes counted outside the name. A stored 51 leaves 10 bytes, which is 5
		// characters, and the final skip passes the 2-byte terminator.
		entryLen -= (FFN_SIZE + 1);
		for (int i = 0; i < (entryLen >> 1); i++)
			mLocalNameBuff.append(mData.readChar());

		fontInfo.name = mLocalNameBuff.toString();
		// Truncates at the first embedded null character, if any.
		if (fontInfo.name.indexOf(0) != -1)
			fontInfo.name = fontInfo.name.substring(0, fontInfo.name.indexOf(0));

		mData.skipBytes(2);
		}

	int getFontIndex(String name, int fontHint) throws EOFException
		{
		int fontIndex = findFont(name);

		if (fontIndex == -1)
			fontIndex = addFont(name, fontHint);

		return fontIndex;
		}

	private int findFont(String targetName) throws EOFException
		{
		int fontIndex = -1;
		// A single FontInfo is reused for every entry, since only its name is compared.
		FontInfo fontInfo = new FontInfo();

		if (mHasWideStrings)
			mData.setPosition(6);
		else
			mData.setPosition(4);

		// Parses from the first entry and returns the first index whose name matches, or -1 if
		// none does. This moves the read position.
		for (int i = 0; i < mCount; i++)
			{
			parseFont(fontInfo);

			if (StringUtilities.strEqual(fontInfo.name, targetName))
				{
				fontIndex = i;
				break;
				}
			}

		return fontIndex;
		}

	private int addFont(String newName, int fontHint) throws EOFException
		{
		WdFFN ffn = new WdFFN();
		ffn.wWeight = 400;
		ffn.ixchSzAlt = 0;

		if (StringUtilities.strEqual(newName, "Symbol"))
			{
			ffn.prq = 22;
			ffn.chs = 2;
			ffn.panose[0] = 5;
			ffn.panose[1] = 5;
			ffn.panose[2] = 1;
			ffn.panose[3] = 2;
			ffn.panose[4] = 1;
			ffn.panose[5] = 7;
			ffn.panose[6] = 6;
			ffn.panose[7] = 2;
			ffn.panose[8] = 5;
			ffn.panose[9] = 7;
			ffn.fs[7] = 16;
			ffn.fs[19] = (byte) 128;
			}
		else if (StringUtilities.strEqual(newName, "Wingdings"))
			{
			ffn.prq = 6;
			ffn.chs = 2;
			ffn.panose[0] = 5;
			ffn.fs[7] = 16;
			ffn.fs[19] = (byte) 128;
			}
		else if (StringUtilities.strEqual(newName, "Courier"))
			{
			ffn.prq = 53;
			ffn.chs = 0;
			ffn.panose[0] = 2;
			ffn.panose[1] = 7;
			ffn.panose[2] = 3;
			ffn.panose[3] = 9;
			ffn.panose[4] = 2;
			ffn.panose[5] = 2;
			ffn.panose[6] = 5;
			ffn.panose[7] = 2;
			ffn.panose[8] = 4;
			ffn.panose[9] = 4;
			ffn.fs[0] = (byte) 135;
			ffn.fs[1] = (byte) 122;
			ffn.fs[3] = (byte) 32;
			ffn.fs[7] = (byte) 128;
			ffn.fs[8] = (byte) 8;
			ffn.fs[16] = (byte) 255;
			ffn.fs[17] = (byte) 1;
			}
		else
			{
			// Hints 0 to 3 follow the values produced by mapFontHint. Any other hint leaves prq at
			// its default.
			if (fontHint == 0)
				ffn.prq = 22;
			else if (fontHint == 1)
				ffn.prq = 38;
			else if (fontHint == 2)
				ffn.prq = 53;
			else if (fontHint == 3)
				ffn.prq = 6;
			}

		int numChars = newName.length();
		// The fixed fields written below take 39 bytes, plus two bytes for each character and the
		// terminator. "Arial" gives (5+1)*2 + 38 + 1 = 51, the same value createDefault stores,
		// and that total sizes rawData.
		ffn.cbFfnM1 = (byte) ((((numChars + 1) * 2) + 38) + 1);

		DataBuffer rawData = new DataBuffer(ffn.cbFfnM1, false);
		rawData.writeByte(ffn.prq);
		rawData.writeShort(ffn.wWeight);
		rawData.writeByte(ffn.chs);
		rawData.writeByte(ffn.ixchSzAlt);
		rawData.write(ffn.panose);
		rawData.write(ffn.fs);
		for (int i = 0; i < numChars; i++)
			rawData.writeChar(newName.charAt(i));
		rawData.writeChar(0);

		// Appends at the end, so the returned value is the index the new entry takes once the
		// count has grown.
		insertEntry(getCount(), rawData);

		return getCount() - 1;
		}

	private int mapFontHint(int ff)
		{
		int fontHint;

		switch (ff)
			{
			case FF_ROMAN:
				fontHint = 0;
				break;
			case FF_SWISS:
				fontHint = 1;
				break;
			case FF_MODERN:
				fontHint = 2;
				break;
			// Dont-care, script and any unlisted family all fall through to hint 3.
			default:
			case FF_DECORATIVE:
				fontHint = 3;
				break;
			}

		return fontHint;
		}
	}
