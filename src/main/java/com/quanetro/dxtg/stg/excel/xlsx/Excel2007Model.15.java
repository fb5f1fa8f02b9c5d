package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.excel.ShapeAnchor;
import com.quanetro.dxtg.stg.stgfile.FontFamily;
import com.quanetro.dxtg.stg.stgfile.FontFormat;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.OutputStream;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {

	private SupportingParts mParts = new SupportingParts();
	
	private XmlTokenizer mTokenizer = new XmlTokenizer();
	
	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	
	private XmlGenerator mGenerator = new XmlGenerator();
	
	private DataBuffer mGeneratorBuffer = new DataBuffer();

	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();
	
	private static final class SaveData
	{
		private static final int PART_UNKNOWN = 0;
		private static final int PART_SHEET = 1;
		private static final int PART_SHEET_COMMENTS = 2;
		private static final int PART_SHEET_VML_DRAWING = 3;
		private static final int PART_SHEET_DRAWING = 4;
		private static final int PART_CHART = 5;
		private static final int PART_CHART_USER_SHAPES = 6;
		
		SaveData()
		{
			sheetIndex = -1;
			chartIndex = -1;
		}
		
		RAFile partData;
		int partType;
		int sheetIndex;
		int chartIndex;
		SheetToGoFile file;
		StatusUpdater statusUpdater;
		int statusPercent;
	}

	private void writeFromToAnchors(OutputStream out, ShapeAnchor anchorCoords, boolean isTwoCellAnchor) throws IOException
	{
		mGeneratorBuffer.setLength(0);
		
		XmlUtils.insertStartElement(XDR_FROM, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertStartElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.leftCell));
			XmlUtils.insertEndElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
			XmlUtils.insertStartElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			// Each offset is multiplied by 9525 before writing, so an offset of 4 is written as
			// 38100; the same scale applies to all four offsets.
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.leftCellOffset * 9525));
			XmlUtils.insertEndElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			
			XmlUtils.insertStartElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.topCell));
			XmlUtils.insertEndElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
			XmlUtils.insertStartElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.topCellOffset * 9525));
			XmlUtils.insertEndElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
		XmlUtils.insertEndElement(XDR_FROM, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
		// Only a two-cell anchor gets a closing "to" corner; otherwise only the "from" corner is
		// written.
		if (isTwoCellAnchor) {
			XmlUtils.insertStartElement(XDR_TO, mGeneratorBuffer, mGeneratorBuffer.getLength());
				XmlUtils.insertStartElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.rightCell));
				XmlUtils.insertEndElement(XDR_COL, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.rightCellOffset * 9525));
				XmlUtils.insertEndElement(XDR_COL_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.bottomCell));
				XmlUtils.insertEndElement(XDR_ROW, mGeneratorBuffer, mGeneratorBuffer.getLength());
	
				XmlUtils.insertStartElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
				mGeneratorBuffer.write(XmlUtils.itoa(anchorCoords.bottomCellOffset * 9525));
				XmlUtils.insertEndElement(XDR_ROW_OFF, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(XDR_TO, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}
		
		// The whole anchor is built in the shared buffer first and written in one call, so the
		// buffer is reset on entry.
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	private void writeStylesPart(OutputStream out, SaveData saveData) throws IOException
	{
		SheetToGoFile stgFile = saveData.file;
		boolean handledNumFmts = false;
		int copyPos = 0;
		int assignedNumFormatCount = mXLSXFileMap.assignedIFmtList.size();
		int[] newXfFillIndexes = null;

		// The styles part is re-read from its start on every save. Bytes between replaced elements
		// are copied from copyPos unchanged.
		mParts.stylesPartInputStream.setPosition(0);
		mTokenizer.initialize(mParts.stylesPartInputStream);
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(STYLE_SHEET))
			{
				while (mTokenizer.parseItem(mParsedItem))
				{
					// An empty numFmts element is dropped here. A replacement is written later,
					// before fonts, only if there are formats to add.
					if (mParsedItem.isEmptyElement(NUM_FMTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(NUM_FMTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						writeNumberFormats(out, stgFile);
						handledNumFmts = true;
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(FONTS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						// Number formats must precede fonts. When the part had no numFmts element,
						// they are written at this point instead.
						if (!handledNumFmts) {
							writeNumberFormats(out, stgFile);
						}
						writeFontFormats(out, stgFile);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(FILLS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						// Fills must come before cellXfs. Otherwise newXfFillIndexes is still null
						// when the cell formats are written.
						newXfFillIndexes = writeFillFormats(out, stgFile);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isStartElement(CELL_XFS))
					{
						streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
						writeCellXfs(out, stgFile, newXfFillIndexes);
						copyPos = mParsedItem.endByte;
					}
					else if (mParsedItem.isEndElement(STYLE_SHEET))
					{
						break;
					}
					else if (mParsedItem.type == 2)
					{
						// Unrecognized start elements are skipped whole, so their nested children
						// are never mistaken for top-level style elements.
						mTokenizer.skipElement();
					}
				}
			}
			else if (mParsedItem.type == 2)
			{
				mTokenizer.skipElement();
			}
		}
		streamFileToOut(mParts.stylesPartFile, out, copyPos, mParts.stylesPartFile.getSize() - copyPos);
		// The ids appended while writing are discarded, so each save starts from the same assigned
		// list.
		mXLSXFileMap.assignedIFmtList.setSize(assignedNumFormatCount);
	}
	
	private void writeNumberFormats(OutputStream out, SheetToGoFile stgFile) throws IOException
	{
		int translatedIFmtCount = mXLSXFileMap.assignedIFmtList.size();
		long nextIFmt = 0;
		long currIFmt;
		// Formats below translatedIFmtCount already have ids. Only the remainder are new, and they
		// are added to the existing records.
		int newCount = mXLSXFileMap.formatRecCount + stgFile.mNumberFormatCount - translatedIFmtCount;
		
		if ((newCount != 0) || mParsedItem.isStartElement(NUM_FMTS))
		{
			for (int i = 0; i < translatedIFmtCount; i++)
			{
				// The mask reads the stored int as unsigned.
				currIFmt = (long) mXLSXFileMap.assignedIFmtList.elementAt(i) & 0xFFFFFFFFL;
				if (currIFmt >= nextIFmt)
					nextIFmt = currIFmt + 1;
			}
			// New ids are one past the largest assigned id and never below 164. For example,
			// assigned {5, 170} gives 171, and assigned {5} gives 164.
			if (nextIFmt <= 163)
				nextIFmt = 164;
			
			mGeneratorBuffer.setLength(0);
			XmlUtils.insertStartElement(NUM_FMTS, COUNT, XmlUtils.itoa(newCount), mGeneratorBuffer, 0);
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
			if (mParsedItem.isStartElement(NUM_FMTS))
			{
				// Existing numFmt children are copied verbatim from the end of the start tag to
				// the start of the closing tag.
				int copyPos = mParsedItem.endByte;
				boolean foundEnd = false;
				while(mTokenizer.parseItem(mParsedItem))
					if (mParsedItem.isEndElement(NUM_FMTS))
					{
						foundEnd = true;
						break;
					}
				// existing formats are copied only when the closing element was reached
				if (foundEnd)
					streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
			}
			
			mGeneratorBuffer.setLength(0);
			for (int i = translatedIFmtCount; i < stgFile.mNumberFormatCount; i++)
			{
				mGenerator.initialize(NUM_FMT, 4);
				mGenerator.addOrUpdateAttribute(NUM_FMT_ID, XmlUtils.ltoa(nextIFmt));
				mGenerator.addOrUpdateAttribute(FORMAT_CODE, XmlUtils.encodeStringAsUTF8Bytes(new String(stgFile.mNumberFormats[i]), true));
				mGenerator.generateXml(mGeneratorBuffer, mGeneratorBuffer.getLength());
				// Ids are appended in format order, so format i keeps its id at list position i.
				mXLSXFileMap.assignedIFmtList.addElement((int)nextIFmt);
				nextIFmt++;
			}
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

			mGeneratorBuffer.setLength(0);
			XmlUtils.insertEndElement(NUM_FMTS, mGeneratorBuffer, 0);
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		}
	}
	
	private void writeFontFormats(OutputStream out, SheetToGoFile stgFile) throws IOException
	{
		// The arrays are sized for fontRecCount, so the part must hold no more font elements than
		// that count.
		int[] fontStartPos = new int[mXLSXFileMap.fontRecCount];;
		int[] fontEndPos = new int[mXLSXFileMap.fontRecCount];;
		int parentIndex, i, index = 0, copyPos;
		DataBuffer transferBuffer = new DataBuffer();
		
		mGeneratorBuffer.setLength(0);
		// The count covers existing and new fonts, because every existing font is copied unchanged
		// as well.
		XmlUtils.insertStartElement(FONTS, COUNT, XmlUtils.itoa(stgFile.mFontFormatCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		
		copyPos = mParsedItem.endByte;
		while(mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartOrEmptyElement(FONT))
			{
				fontStartPos[index] = mParsedItem.startByte;
				// For a font with content, the range ends where skipElement finishes. For an empty
				// font, it ends at the tag itself.
				fontEndPos[index] = (mParsedItem.type == 2 ? 
						mTokenizer.skipElement() : mParsedItem.endByte);
				index++;
			}
			else if (mParsedItem.isEndElement(FONTS))
			{
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			}
			else if (mParsedItem.type == 2)
			{
				mTokenizer.skipElement();
			}
		}
		
		mGeneratorBuffer.setLength(0);
		for (i = mXLSXFileMap.fontRecCount; i < stgFile.mFontFormatCount; i++)
		{
			parentIndex = i;
			// A new font is built from the existing font at the root of its parent chain. The
			// chain must reach an index below fontRecCount, or this loop never ends.
			while (parentIndex >= mXLSXFileMap.fontRecCount)
				parentIndex = stgFile.mFontFormats[parentIndex].parentFormatIndex;
			transferBuffer.setLength(fontEndPos[parentIndex] - fontStartPos[parentIndex]);
			mParts.stylesPartFile.read(fontStartPos[parentIndex], transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
			mergeFonts(transferBuffer, stgFile.mFontFormats[parentIndex], stgFile.mFontFormats[i], 
					stgFile.mFontFamilies[stgFile.mFontFormats[i].familyIndex]);
			out.write(transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
		}
		
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(FONTS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	/**
	 * Rewrites one font element in xmlData. Children whose value differs between child and root
	 * parent are dropped and rewritten after the kept children. All other children are kept as
	 * they were.
	 */
	private void mergeFonts(DataBuffer xmlData, FontFormat parentFormat, FontFormat childFormat, FontFamily childFamily)
	{
		XmlTokenizer tokenizer = new XmlTokenizer();
		XmlTokenizer.Item parsedItem = new XmlTokenizer.Item();
		MemoryFile file = new MemoryFile();
		RAFileInputStream in = new RAFileInputStream(file);
		boolean applyName = false;
		boolean applyFamily = false;
		boolean applyCharset = false;
		boolean applyScheme = false;
		boolean applySize = false;
		boolean applyBold = false;
		boolean applyItalic = false;
		boolean applyUnderline = false;
		boolean applyStrike = false;
		boolean applyColor = false;
		
		if (childFormat.familyIndex != parentFormat.familyIndex) {
			applyName = true;
			applyFamily = true;
			applyCharset = true;
			applyScheme = true;
		}
		if (childFormat.height != parentFormat.height) {
			applySize = true;
		}
		if ((childFormat.faceFlags & 1) != (parentFormat.faceFlags & 1)) {
			applyBold = true;
		}
		if ((childFormat.faceFlags & 2) != (parentFormat.faceFlags & 2)) {
			applyItalic = true;
		}
		// Mask 0x780 holds the underline style bits, 128 through 1024.
		if ((childFormat.faceFlags & 0x780) != (parentFormat.faceFlags & 0x780)) {
			applyUnderline = true;
		}
		if ((childFormat.faceFlags & 4) != (parentFormat.faceFlags & 4)) {
			applyStrike = true;
		}
		if (childFormat.rgbColor != parentFormat.rgbColor) {
			applyColor = true;
		}
		
		// The input is moved into a memory file, so xmlData can be cleared and reused as the
		// output.
		file.write(0, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		xmlData.setLength(0);
		
		tokenizer.initialize(in);
		while(tokenizer.parseItem(parsedItem))
		{
			if (parsedItem.isStartOrEmptyElement(FONT))
			{
				XmlUtils.insertStartElement(FONT, xmlData, xmlData.getLength());
			} else if (parsedItem.isEndElement(FONT)) {
				break;
			} else if ((applyName && parsedItem.isStartOrEmptyElement(NAME)) ||
					(applyFamily && parsedItem.isStartOrEmptyElement(FAMILY)) ||
					(applyCharset && parsedItem.isStartOrEmptyElement(CHARSET)) ||
					(applyScheme && parsedItem.isStartOrEmptyElement(SCHEME)) ||
					(applySize && parsedItem.isStartOrEmptyElement(SZ)) ||
					(applyBold && parsedItem.isStartOrEmptyElement(B)) ||
					(applyItalic && parsedItem.isStartOrEmptyElement(I)) ||
					(applyUnderline && parsedItem.isStartOrEmptyElement(U)) ||
					(applyStrike && parsedItem.isStartOrEmptyElement(STRIKE)) ||
					(applyColor && parsedItem.isStartOrEmptyElement(COLOR))) {
				// A dropped element with content is skipped whole, so its children are not copied.
				if (parsedItem.type == 2)
					tokenizer.skipElement();
			} else {
				xmlData.write(parsedItem.rawData, parsedItem.rawDataPos, parsedItem.rawDataLen);
			}
		}

		if (applyName)
			XmlUtils.insertEmptyElement(NAME, VAL, 
					XmlUtils.encodeStringAsUTF8Bytes(childFamily.name, true), xmlData, xmlData.getLength());
		if (applyFamily)
			XmlUtils.insertEmptyElement(FAMILY, VAL, 
					XmlUtils.itoa(childFamily.lfFamily), xmlData, xmlData.getLength());
		if (applyCharset)
			XmlUtils.insertEmptyElement(CHARSET, VAL, 
					XmlUtils.itoa(childFamily.lfCharSet), xmlData, xmlData.getLength());
		if (applyScheme)
			XmlUtils.insertEmptyElement(SCHEME, VAL, 
					getSchemeAttrValue(childFamily.scheme), xmlData, xmlData.getLength());
		if (applySize)
			XmlUtils.insertEmptyElement(SZ, VAL, 
					getPointSizeAttrValue(childFormat.height), xmlData, xmlData.getLength());
		// Bold, italic and strike are flag elements. When the child clears the flag, the dropped
		// element is simply not re-added.
		if (applyBold && ((childFormat.faceFlags & 1) != 0))
			XmlUtils.insertEmptyElement(B, xmlData, xmlData.getLength());
		if (applyItalic && ((childFormat.faceFlags & 2) != 0))
			XmlUtils.insertEmptyElement(I, xmlData, xmlData.getLength());
		if (applyUnderline && ((childFormat.faceFlags & 0x780) != 0))
			XmlUtils.insertEmptyElement(U, VAL,
					getUnderlineAttrValue(childFormat.faceFlags), xmlData, xmlData.getLength());
		if (applyStrike && ((childFormat.faceFlags & 4) != 0))
			XmlUtils.insertEmptyElement(STRIKE, xmlData, xmlData.getLength());
		if (applyColor)
			XmlUtils.insertEmptyElement(COLOR, RGB, 
					getColorAttrValue(childFormat.rgbColor), xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(FONT, xmlData, xmlData.getLength());
	}
	
	private byte[] getSchemeAttrValue(int stgScheme)
	{
		byte[] result;
		
		switch (stgScheme)
		{
		case 1:
			result = MAJOR;
			break;
		case 2:
			result = MINOR;
			break;
		default:
			result = NONE;
		}
		
		return result;
	}

	private byte[] getPointSizeAttrValue(int twipSize)
	{
		// Twips are divided by 20. So 240 gives "12", and 250 gives "12.5" through
		// Double.toString.
		return (((twipSize % 20) == 0) ? XmlUtils.itoa((int)twipsToPoints(twipSize)) : 
			XmlUtils.getUTF8BytesFromString(Double.toString(twipsToPoints(twipSize))));
	}
	
	private byte[] getUnderlineAttrValue(int faceFlags)
	{
		byte[] result;
		int underline = faceFlags & 0x780;
		
		// Only a single underline bit maps to a style. Combined bits or no bits give NONE.
		switch (underline)
		{
		case 128:
			result = SINGLE;
			break;
		case 256:
			result = DOUBLE;
			break;
		case 512:
			result = SINGLE_ACCOUNTING;
			break;
		case 1024:
			result = DOUBLE_ACCOUNTING;
			break;
		default:
			result = NONE;
		}
		
		return result;
	}
	
	private byte[] getColorAttrValue(int rgbColor)
	{
		byte[] hexColor = new byte[8];
		
		// The top byte is forced to ff, giving eight hex digits with the alpha first, such as
		// ff00ff00 for 0x00ff00.
		XmlUtils.getHexString(0xff000000 | rgbColor, hexColor, 0, 8);
		return hexColor;
	}
}
