package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.common.MemoryFile;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.ZipArchive;
import com.quanetro.dxtg.common.ZipCallback;
import com.quanetro.dxtg.common.drawing.charts.xml.ChartPart;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.FormulaDisplay;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.excel.ExcelModel;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Excel2007Model implements ExcelModel, ExcelConstants, XmlStringConstants, ZipCallback {
	/**
	 * Schema order of the xf child elements, and mergeCellXfs relies on the index of each entry.
	 */
	private static final byte[][] XF_ELEMENT_ORDER = { ALIGNMENT, PROTECTION, EXT_LST };

	private String mFilePath;

	private ZipArchive mZipFile;

	private SupportingParts mParts = new SupportingParts();

	private XmlTokenizer mTokenizer = new XmlTokenizer();

	private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();

	private XmlGenerator mGenerator = new XmlGenerator();

	private DataBuffer mGeneratorBuffer = new DataBuffer();

	private XLSXFileMap mXLSXFileMap = new XLSXFileMap();

	private int mChartFormulaCount;

	/**
	 * Per-part state for a save. A sheetIndex or chartIndex of -1 means unset, and partType holds
	 * one of the PART_ values.
	 */
	private static final class SaveData {
		private static final int PART_UNKNOWN = 0;
		private static final int PART_SHEET = 1;
		private static final int PART_SHEET_COMMENTS = 2;
		private static final int PART_SHEET_VML_DRAWING = 3;
		private static final int PART_SHEET_DRAWING = 4;
		private static final int PART_CHART = 5;
		private static final int PART_CHART_USER_SHAPES = 6;

		SheetToGoFile file;
		StatusUpdater statusUpdater;
		RAFile partData;
		int partType;
		int sheetIndex = -1;
		int chartIndex = -1;
		int statusPercent;
	}

	private int[] writeFillFormats(OutputStream out, SheetToGoFile stgFile) throws IOException {
		// One slot per format added beyond those read from the file. It holds the new shade color,
		// or -1 when the ancestor's fill already matches.
		int[] newXFFillColors = new int[stgFile.mCellFormatCount - mXLSXFileMap.xfRecCount];
		int newCount = mXLSXFileMap.fillRecCount;
		byte[] hexColor = new byte[8];
		int newIndex = 0, i, j;
		int parentIndex;

		for (i = mXLSXFileMap.xfRecCount; i < stgFile.mCellFormatCount; i++) {
			// Walks up the parent chain to the nearest format read from the source file, below
			// xfRecCount. A new fill is needed only when the shade differs from that ancestor, not
			// from the direct parent.
			for (parentIndex = i; parentIndex >= mXLSXFileMap.xfRecCount; parentIndex = stgFile.mCellFormats[parentIndex].parentFormatIndex)
				;

			if (stgFile.mCellFormats[i].rgbShadeColor != stgFile.mCellFormats[parentIndex].rgbShadeColor) {
				newXFFillColors[i - mXLSXFileMap.xfRecCount] = stgFile.mCellFormats[i].rgbShadeColor;
				newCount++;
			} else
				newXFFillColors[i - mXLSXFileMap.xfRecCount] = -1;
		}

		// write out the "fills" element start tag
		mGeneratorBuffer.setLength(0);
		// Count is the source fills plus one per new format with a changed shade. With 3 source
		// fills and 2 changed formats, the count is 5.
		XmlUtils.insertStartElement(FILLS, COUNT, XmlUtils.itoa(newCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// copy the existing fill elements
		int copyPos = mParsedItem.endByte;
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isEndElement(FILLS)) {
				// copy all of the data up to this item
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			}
		}

		// generate and write out additional fill elements
		mGeneratorBuffer.setLength(0);
		for (i = mXLSXFileMap.fillRecCount; i < newCount; i++) {
			// Pairs each generated fill, in order, with the next entry that needs one, then
			// overwrites that color with the fill index. The returned array then maps each new
			// format to a fill index, or -1 for none. With fillRecCount 4 and entries [-1, red,
			// blue], the result is [-1, 4, 5].
			for (j = newIndex; j < newXFFillColors.length; j++) {
				if (newXFFillColors[j] != -1) {
					// The alpha byte is forced to FF so the fill is written as 8 hex digits.
					XmlUtils.getHexString(0xFF000000 | newXFFillColors[j], hexColor, 0, 8);
					newXFFillColors[j] = i;
					newIndex = j + 1;
					break;
				}
			}

			XmlUtils.insertStartElement(FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertStartElement(PATTERN_FILL, PATTERN_TYPE, SOLID, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEmptyElement(FG_COLOR, RGB, hexColor, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(PATTERN_FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
			XmlUtils.insertEndElement(FILL, mGeneratorBuffer, mGeneratorBuffer.getLength());
		}

		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// write out the "fills" element end tag
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(FILLS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		return newXFFillColors;
	}

	private void writeCellXfs(OutputStream out, SheetToGoFile stgFile, int[] newXfFillIndexes) throws IOException {
		int[] xfStartPos = new int[mXLSXFileMap.xfRecCount];
		int[] xfEndPos = new int[mXLSXFileMap.xfRecCount];
		int index = 0;
		int parentIndex;
		DataBuffer transferBuffer = new DataBuffer();

		// write out the "cellXfs" element start tag
		mGeneratorBuffer.setLength(0);
		// One xf is written per cell format: the source ones first, then every format added after
		// them.
		XmlUtils.insertStartElement(CELL_XFS, COUNT, XmlUtils.itoa(stgFile.mCellFormatCount), mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());

		// copy the existing XF elements
		int copyPos = mParsedItem.endByte;
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(XF)) {
				xfStartPos[index] = mParsedItem.startByte;
				// A start tag (type 2) extends to the end of its children, while an empty element
				// (type 4) ends at its own tag.
				if (mParsedItem.type == 2)
					xfEndPos[index] = mTokenizer.skipElement();
				else
					xfEndPos[index] = mParsedItem.endByte;
				index++;
			} else if (mParsedItem.isEndElement(CELL_XFS)) {
				// copy all of the data up to this item
				streamFileToOut(mParts.stylesPartFile, out, copyPos, mParsedItem.startByte - copyPos);
				break;
			} else if (mParsedItem.type == 2) {
				mTokenizer.skipElement();
			}
		}

		// generate and write out additional XF elements
		mGeneratorBuffer.setLength(0);
		for (int i = mXLSXFileMap.xfRecCount; i < stgFile.mCellFormatCount; i++) {
			for (parentIndex = i; parentIndex >= mXLSXFileMap.xfRecCount; parentIndex = stgFile.mCellFormats[parentIndex].parentFormatIndex)
				;
			// Each new xf is built from a copy of its original ancestor's xf element, with the
			// differences then merged in.
			transferBuffer.setLength(xfEndPos[parentIndex] - xfStartPos[parentIndex]);
			mParts.stylesPartFile.read(xfStartPos[parentIndex], transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());

			mergeCellXfs(transferBuffer, stgFile.mCellFormats[parentIndex], stgFile.mCellFormats[i], newXfFillIndexes[i - mXLSXFileMap.xfRecCount]);

			out.write(transferBuffer.getArray(), transferBuffer.getArrayStart(), transferBuffer.getLength());
		}

		// write out the "cellXfs" element end tag
		mGeneratorBuffer.setLength(0);
		XmlUtils.insertEndElement(CELL_XFS, mGeneratorBuffer, 0);
		out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
	}

	private void mergeCellXfs(DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat, int fillIndex) {
		XmlTokenizer tokenizer = new XmlTokenizer();
		XmlTokenizer.Item parsedItem = new XmlTokenizer.Item();
		final MemoryFile file = new MemoryFile();
		RAFileInputStream in = new RAFileInputStream(file);
		boolean applyAlignment = false;
		boolean applyFill = false;
		boolean applyFont = false;
		boolean applyNumberFormat = false;
		boolean applyProtection = false;
		boolean applyApostrophe = false;
		boolean useEmptyXfElement = false;

		// Masked to read the assigned id as unsigned 32 bits, so that -1 prints as 4294967295, not
		// as a negative number.
		long numFmtID = ((long)mXLSXFileMap.assignedIFmtList.elementAt(childFormat.numberFormatIndex)) & 0xFFFFFFFFL;
		int prevOrderNumber = -1;

		// Flag bit 4 is wrap text, bit 1 is locked and 0x20 is the quote prefix. Each is compared
		// against the original ancestor format.
		if (childFormat.horizAlignment != parentFormat.horizAlignment || childFormat.vertAlignment != parentFormat.vertAlignment
				|| (childFormat.flags & 4) != (parentFormat.flags & 4))
			applyAlignment = true;
		if (childFormat.rgbShadeColor != parentFormat.rgbShadeColor)
			applyFill = true;
		if (childFormat.fontFormatIndex != parentFormat.fontFormatIndex)
			applyFont = true;
		if (childFormat.numberFormatIndex != parentFormat.numberFormatIndex)
			applyNumberFormat = true;
		if ((childFormat.flags & 1) != (parentFormat.flags & 1))
			applyProtection = true;
		if ((childFormat.flags & 0x20) != (parentFormat.flags & 0x20))
			applyApostrophe = true;

		// The source xf bytes are moved into a memory file to be tokenized, and xmlData is cleared
		// and reused as the output buffer.
		file.write(0, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		xmlData.setLength(0);

		tokenizer.initialize(in);
		while (tokenizer.parseItem(parsedItem)) {
			int currOrderNumber = getChildOrderNumber(parsedItem, XF_ELEMENT_ORDER, XF);

			if (currOrderNumber != -1) {
				// check for elements that are out of order that
				// need to be inserted
				for (int i = prevOrderNumber + 1; i < currOrderNumber; i++) {
					if (applyAlignment && Arrays.equals(XF_ELEMENT_ORDER[i], ALIGNMENT)) {
						insertAlignmentElement(null, xmlData, parentFormat, childFormat);
					} else if (applyProtection && Arrays.equals(XF_ELEMENT_ORDER[i], PROTECTION)) {
						insertProtectionElement(null, xmlData, parentFormat, childFormat);
					}
				}
			}

			if (parsedItem.isStartOrEmptyElement(XF)) {
				mGenerator.initialize(parsedItem);

				if (applyNumberFormat)
					mGenerator.addOrUpdateAttribute(NUM_FMT_ID, XmlUtils.ltoa(numFmtID));
				if (applyFont)
					mGenerator.addOrUpdateAttribute(FONT_ID, childFormat.fontFormatIndex);
				if (applyFill && fillIndex != -1)
					mGenerator.addOrUpdateAttribute(FILL_ID, fillIndex);
				if (applyApostrophe) {
					if ((childFormat.flags & 0x20) != 0)
						mGenerator.addOrUpdateAttribute(QUOTE_PREFIX, 1);
					else
						mGenerator.deleteAttribute(QUOTE_PREFIX);
				}
				if (applyAlignment)
					mGenerator.addOrUpdateAttribute(APPLY_ALIGNMENT, 1);
				if (applyFill)
					mGenerator.addOrUpdateAttribute(APPLY_FILL, 1);
				if (applyFont)
					mGenerator.addOrUpdateAttribute(APPLY_FONT, 1);
				if (applyNumberFormat)
					mGenerator.addOrUpdateAttribute(APPLY_NUMBER_FORMAT, 1);
				if (applyProtection)
					mGenerator.addOrUpdateAttribute(APPLY_PROTECTION, 1);

				// if the element was empty on the way in and it stays empty then use an empty element on the way out
				// otherwise use a start element
				if (parsedItem.type == 4 && !(applyAlignment || applyProtection))
					useEmptyXfElement = true;
				else
					useEmptyXfElement = false;
				mGenerator.generateXml(useEmptyXfElement ? 4 : 2, xmlData, 0);

				if (parsedItem.type == 4) {
					break;
				}
			} else if (parsedItem.isEndElement(XF)) {
				break;
			} else if (applyAlignment && parsedItem.isStartOrEmptyElement(ALIGNMENT)) {
				insertAlignmentElement(parsedItem, xmlData, parentFormat, childFormat);
			} else if (applyProtection && parsedItem.isStartOrEmptyElement(PROTECTION)) {
				insertProtectionElement(parsedItem, xmlData, parentFormat, childFormat);
			} else {
				xmlData.write(parsedItem.rawData, parsedItem.rawDataPos, parsedItem.rawDataLen);
			}

			if (currOrderNumber != -1)
				prevOrderNumber = currOrderNumber;
		}

		// The loop breaks before copying the source end tag, so it is always written here when a
		// start tag was generated. parsedItem still holds the xf item that ended the loop.
		if (!useEmptyXfElement) {
			// the source xf element was empty, so add the needed child elements
			if (parsedItem.isEmptyElement(XF)) {
				if (applyAlignment) {
					insertAlignmentElement(null, xmlData, parentFormat, childFormat);
				}
				if (applyProtection) {
					insertProtectionElement(null, xmlData, parentFormat, childFormat);
				}
			}

			XmlUtils.insertEndElement(XF, xmlData, xmlData.getLength());
		}
	}

	/**
	 * A null parsedItem creates a new empty alignment element, and otherwise the copied element is
	 * updated. Wrap text is always set from the child, added or deleted.
	 */
	private void insertAlignmentElement(XmlTokenizer.Item parsedItem, DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat) {
		if (parsedItem == null)
			mGenerator.initialize(ALIGNMENT, 4);
		else
			mGenerator.initialize(parsedItem);

		if (childFormat.horizAlignment != parentFormat.horizAlignment) {
			mGenerator.addOrUpdateAttribute(HORIZONTAL, getHorizAlignAttrValue(childFormat.horizAlignment));
		}

		if (childFormat.vertAlignment != parentFormat.vertAlignment) {
			mGenerator.addOrUpdateAttribute(VERTICAL, getVertAlignAttrValue(childFormat.vertAlignment));
		}

		if ((childFormat.flags & 4) != 0)
			mGenerator.addOrUpdateAttribute(WRAP_TEXT, 1);
		else
			mGenerator.deleteAttribute(WRAP_TEXT);

		mGenerator.generateXml(xmlData, xmlData.getPosition());
	}

	/**
	 * Values not listed map to general.
	 */
	private byte[] getHorizAlignAttrValue(int stgHorizAlignment) {
		byte[] value;

		switch (stgHorizAlignment) {
		case 1:
			value = LEFT;
			break;
		case 2:
			value = CENTER;
			break;
		case 3:
			value = RIGHT;
			break;
		case 4:
			value = FILL;
			break;
		case 5:
			value = JUSTIFY;
			break;
		case 6:
			value = CENTER_CONTINUOUS;
			break;
		case 7:
			value = DISTRIBUTED;
			break;
		default:
			value = GENERAL;
			break;
		}

		return value;
	}

	/**
	 * Values not listed, including 2, map to bottom.
	 */
	private byte[] getVertAlignAttrValue(int stgVertAlignment) {
		byte[] value;

		switch (stgVertAlignment) {
		case 0:
			value = TOP;
			break;
		case 1:
			value = CENTER;
			break;
		case 3:
			value = JUSTIFY;
			break;
		case 4:
			value = DISTRIBUTED;
			break;
		default:
			value = BOTTOM;
			break;
		}

		return value;
	}

	private void insertProtectionElement(XmlTokenizer.Item parsedItem, DataBuffer xmlData, CellFormat parentFormat, CellFormat childFormat) {
		if (parsedItem == null)
			mGenerator.initialize(PROTECTION, 4);
		else
			mGenerator.initialize(parsedItem);

		// Locked is written only when it differs from the parent, and otherwise the source value
		// is kept.
		if ((childFormat.flags & 1) != (parentFormat.flags & 1))
			mGenerator.addOrUpdateAttribute(LOCKED, (childFormat.flags & 1) != 0 ? 1 : 0);

		mGenerator.generateXml(xmlData, xmlData.getPosition());
	}

	/**
	 * The source sst start tag is replaced by DEFAULT_SST_ELEMENT_START. User-added strings go in
	 * at sstSIInsertPos, which must lie after that tag, and the rest of the file is copied
	 * unchanged.
	 */
	private void writeSstPart(OutputStream out, SaveData saveData) throws IOException {

		// copy source sharedStrings.xml and fixup the <sst> element
		mParts.sstPartInputStream.setPosition(0);
		mTokenizer.initialize(mParts.sstPartInputStream);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(SST)) {
				streamFileToOut(mParts.sstPartFile, out, 0, mParsedItem.startByte);
				out.write(DEFAULT_SST_ELEMENT_START);
				streamFileToOut(mParts.sstPartFile, out, mParsedItem.endByte, mXLSXFileMap.sstSIInsertPos - mParsedItem.endByte);
				break;
			}
		}

		// write out the user-added strings
		for (int j = 0; j < mXLSXFileMap.userAddedStringCount; j++) {
			mGeneratorBuffer.setLength(0);
			XmlUtils.insertStartElement(SI, mGeneratorBuffer, mGeneratorBuffer.getLength());
			appendTextString(T, mXLSXFileMap.userAddedStrings[j], mGeneratorBuffer);
			XmlUtils.insertEndElement(SI, mGeneratorBuffer, mGeneratorBuffer.getLength());
			out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getLength());
		}

		// copy the remainder of the source file
		streamFileToOut(mParts.sstPartFile, out, mXLSXFileMap.sstSIInsertPos, mParts.sstPartFile.getSize()
				- mXLSXFileMap.sstSIInsertPos);
	}

	private void appendTextString(byte[] elementType, String userString, DataBuffer buffer) {
		byte[] utf8String;
		int strLen;
		boolean requiresSpacePreserve;

		utf8String = XmlUtils.encodeStringAsUTF8Bytes(userString, false);
		strLen = utf8String.length;
		// xml:space="preserve" is added when the first or last UTF-8 byte compares at or below
		// 0x20, and never for an empty string.
		requiresSpacePreserve = (strLen > 0 && (utf8String[0] <= 0x20 || utf8String[strLen - 1] <= 0x20)) ? true : false;

		// write out the start element
		if (requiresSpacePreserve)
			XmlUtils.insertStartElement(elementType, XML_SPACE, PRESERVE, buffer, buffer.getLength());
		else
			XmlUtils.insertStartElement(elementType, buffer, buffer.getLength());

		// write out the string content
		buffer.write(utf8String);

		// write out the end element
		XmlUtils.insertEndElement(elementType, buffer, buffer.getLength());
	}

	/**
	 * Rewrites each c:f in document order from chartFormulas, and a null entry leaves the source
	 * element untouched. The count reached is stored in mChartFormulaCount so the chart's
	 * user-shapes part, written afterwards, continues from the next formula index.
	 */
	private void writeChartPart(OutputStream out, String fileName, SaveData saveData) throws IOException {
		final XLSXDataProvider dataProvider = new XLSXDataProvider(saveData.file, mFilePath);
		final CellRef baseCoord = new CellRef();
		final StringBuffer formulaBuff = new StringBuffer();
		final byte[][] chartFormulas = ((ChartPart) saveData.file.mSheets[saveData.sheetIndex].charts.elementAt(saveData.chartIndex)).getChart().chartFormulas;
		int formulaCount = 0;
		boolean deleteCache = false;
		InputStream in = mZipFile.getFileBytes(fileName);

		mTokenizer.initialize(in);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(C_F)) {
				if (chartFormulas == null || chartFormulas.length <= 0 || chartFormulas[formulaCount] == null) {
					transferCurrentElement(out);
					formulaCount++;
					deleteCache = false;
					continue;
				}

				// transfer the start element
				transferCurrentItem(out);

				// generate the element text for the output document
				FormulaDisplay.getFormulaString(dataProvider, chartFormulas[formulaCount++], baseCoord, formulaBuff);

				// strip the leading '=' from the formula
				formulaBuff.deleteCharAt(0);

				out.write(XmlUtils.encodeStringAsUTF8Bytes(formulaBuff.toString(), false));

				// skip to the end element
				while (mTokenizer.parseItem(mParsedItem)) {
					if (mParsedItem.isEndElement(C_F)) {
						transferCurrentItem(out);
						break;
					}
				}

				// check for a #REF error
				if (formulaBuff.toString().indexOf("#REF") >= 0)
					deleteCache = true;
				else
					deleteCache = false;
			} else if (mParsedItem.isStartElement(C_STR_CACHE) && deleteCache) {
				// formula has a #REF error, so skip the cache
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(C_STR_CACHE));
				deleteCache = false;
			} else if (mParsedItem.isStartElement(C_NUM_CACHE) && deleteCache) {
				// write a placeholder numeric cache in place of the original one
				String fillerCache = "<c:numCache><c:formatCode>General</c:formatCode><c:ptCount val=\"1\" /><c:pt idx=\"0\"><c:v>1</c:v>" +
						"</c:pt></c:numCache>";
				out.write(fillerCache.getBytes("UTF-8"));
				// skip the cache
				while (mTokenizer.parseItem(mParsedItem) && !mParsedItem.isEndElement(C_NUM_CACHE));
				deleteCache = false;
			} else {
				transferCurrentItem(out);
				deleteCache = false;
			}
		}

		in.close();

		mChartFormulaCount = formulaCount;
	}

	private void writeChartUserShapesPart(OutputStream out, String fileName, SaveData saveData) throws IOException {
		final XLSXDataProvider dataProvider = new XLSXDataProvider(saveData.file, mFilePath);
		final CellRef baseCoord = new CellRef();
		final StringBuffer formulaBuff = new StringBuffer();
		final byte[][] chartFormulas = ((ChartPart) saveData.file.mSheets[saveData.sheetIndex].charts.elementAt(saveData.chartIndex)).getChart().chartFormulas;
		// Text-link formulas follow the chart's own c:f formulas in the same array, so this part
		// must be written after writeChartPart for the same chart.
		int formulaCount = mChartFormulaCount;
		InputStream in = mZipFile.getFileBytes(fileName);

		mTokenizer.initialize(in);
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartOrEmptyElement(CDR_SP)) {
				int attrIndex = mParsedItem.getAttrIndex(TEXTLINK);

				// only update attribute if there is a text link formula
				if (attrIndex != -1 && mParsedItem.attrValueLen[attrIndex] > 0) {
					mGenerator.initialize(mParsedItem);

					// generate the element text for the output document
					if (chartFormulas[formulaCount] != null) {
						FormulaDisplay.getFormulaString(dataProvider, chartFormulas[formulaCount], baseCoord, formulaBuff);

						// strip the leading '=' from the formula
						formulaBuff.deleteCharAt(0);

						mGenerator.addOrUpdateAttribute(TEXTLINK, XmlUtils.encodeStringAsUTF8Bytes(formulaBuff.toString(), true));
					}

					mGeneratorBuffer.setLength(0);
					mGenerator.generateXml(mGeneratorBuffer, 0);
					out.write(mGeneratorBuffer.getArray(), mGeneratorBuffer.getArrayStart(), mGeneratorBuffer.getArrayLength());

					formulaCount++;
				} else {
					transferCurrentItem(out);
				}
			} else {
				transferCurrentItem(out);
			}
		}

		in.close();
	}
}
