package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.WdDVZLVC;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;
import java.io.IOException;

class DomainPart implements XmlStringConstants {
	
	protected Word2007Fib mFib;
	
	protected Lvc mLvc;
	
	protected int mDomain;
	
	protected RAFileInputStream mDataStream;
		
	protected XmlTokenizer mTokenizer = new XmlTokenizer();
	protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	
	protected IntVector mParaOffsets = new IntVector();
	
	private SparseCharFormat mLocalEopCharFormat = new SparseCharFormat();
	
	private static final class CellProperties {
		int flags;
		int preferredCellWidth;
		int columnSpan = 1;
		int shadeRGB = 0xFFFFFF;
		
		/**
		 * Restores the same defaults as the field initialisers.
		 */
		void reinit() {
			preferredCellWidth = 0;
			flags = 0;
			columnSpan = 1;
			shadeRGB = 0xFFFFFF;
		}
	}
	
	private static final class RowProperties {
		int alignment = 0;
		int columnsBefore;
		int preferredWidthBefore;
		
		TrackedElement trackDelete = new TrackedElement();
		TrackedElement trackInsert = new TrackedElement();
		
		void reinit() {
			alignment = 0;
			columnsBefore = 0;
			preferredWidthBefore = 0;
			trackDelete.zero();
			trackInsert.zero();
		}
	}
	
	private int getTableWidth(XmlTokenizer.Item parsedItem) {
		int width = 0;
		boolean isAutoType = false;
		boolean isPercentType = false;
		for(int i=0; i<parsedItem.attributeCount; i++) {
			if(parsedItem.isAttrName(i, W_W)) {
				width = XmlUtils.parseIntAttrValue(parsedItem, i);
			} else if(parsedItem.isAttrName(i, W_TYPE)) {
				if(parsedItem.isAttrValue(i, AUTO)) {
					isAutoType = true;
				} else if(parsedItem.isAttrValue(i, PCT)) {
					isPercentType = true;
				}
			}
		}
		// Conversion runs after the loop, so w:w and w:type may come in either order. For example,
		// w:w=50 gives 50*6*1440/50 = 8640. The product is formed before dividing, so w:w above
		// about 248000 overflows int.
		if(isPercentType) {
			// Convert the percentage width to twips
			width = (width * 6 * 1440) / 50;
		} else if(isAutoType) {
			width = 0;
		}
		return width;
	}
	
	private void adjustRowStartPosition(int tableIndent, RowProperties rowProps, IntVector tableGrid,
			IntVector cellPositions) {
		int firstCellPos = tableIndent;
		// w:gridBefore columns are used only if the grid has that many widths; otherwise w:wBefore
		// is used, otherwise just the indent.
		if((rowProps.columnsBefore > 0) && (tableGrid.size() >= rowProps.columnsBefore)) {
			// If cells are missing at the start of the row, then their positions are taken from
			// the table grid
			for(int i=0; i<rowProps.columnsBefore; i++) {
				firstCellPos += tableGrid.elementAt(i);
			}
		} else if(rowProps.preferredWidthBefore != 0) {
			// Otherwise the position is taken from w:wBefore
			firstCellPos = tableIndent + rowProps.preferredWidthBefore;
		}
		// Overwrites element 0, so cellPositions must already hold one entry.
		cellPositions.setElementAt(firstCellPos, 0);
	}
	
	private int translateCell(WordToGoFile file, IntVector tableGrid, int columnIndex,
			CellProperties cellProps, IntVector cellPositions, IntVector cellFlags, IntVector cellShadeRGBs) 
			throws EOFException {
		int cellWidth = 0;
		
		// Set the in-table flag on the last paragraph translated into this cell
		int dataPos = file.mParaData.getPosition() - 12;
		file.mParaData.setPosition(dataPos);
		int flags = file.mParaData.readUnsignedShort() | 1;
		file.mParaData.setPosition(dataPos);
		file.mParaData.writeShort(flags);
		file.mParaData.skipBytes(10);
		
		// The grid is used only if it covers columns columnIndex..columnIndex+span-1. For example,
		// index 1 with span 2 needs 3 grid widths and sums grid[1]+grid[2].
		if(tableGrid.size() >= (cellProps.columnSpan + columnIndex)) {
			// If the table grid has widths for all of the columns in this cell, then derive the
			// width from these widths
			for(int i=0; i<cellProps.columnSpan; i++) {
				cellWidth += tableGrid.elementAt(columnIndex + i);
			}
		} else {
			// Otherwise just use w:tcW included in the current cell
			cellWidth = cellProps.preferredCellWidth;
		}
		cellPositions.addElement(cellPositions.lastElement() + cellWidth);
		cellFlags.addElement(cellProps.flags);
		cellShadeRGBs.addElement(cellProps.shadeRGB);
		// The span is returned so the caller can advance its column index by it.
		return cellProps.columnSpan;
	}
	
	private void translateRow(WordToGoFile file, ParseDataObjects parseDataObjects, StringBuffer textBuffer,
			int tableLevel, int eorOffset, RowProperties rowProps, IntVector cellPositions, 
			IntVector cellFlags, IntVector cellShadeRGBs)
			throws EOFException {
		// cellPositions holds the left edge plus each cell's right edge, so it has one more entry
		// than cells.
		int numCells = (cellPositions.size() - 1);
		RowFormat rowFormat = new RowFormat();

		// Add chars
		textBuffer.append('\r');

		// Add text row format	
		rowFormat.cellCount = numCells;
		rowFormat.cellPositions = cellPositions.toArray();
		rowFormat.cellFlags = cellFlags.toArray();
		rowFormat.cellShadeRGBs = cellShadeRGBs.toArray();
		int formatIndex = DataUtils.addRowFormat(file, rowFormat);	
		// Append one 12-byte paragraph record for the row mark: short 2 at byte 0, table level at
		// byte 3, format index at bytes 10-11. The writes assume the position sits at the old end
		// of the data.
		file.mParaData.setLength(file.mParaData.getLength() + 12);
		file.mParaData.writeShort(2);
		file.mParaData.skipBytes(1);
		file.mParaData.writeByte(tableLevel);
		file.mParaData.skipBytes(6);
		file.mParaData.writeShort(formatIndex);
		// The row mark '\r' occupies eorOffset, so its run ends at eorOffset+1.
		file.mParaOffsets.addElement(eorOffset + 1 );
	
		// Add character run format
		mLocalEopCharFormat.zero();
		formatIndex = DataUtils.addCharFormat(file, mLocalEopCharFormat);

		// Add track changes, if present
		if(rowProps.trackDelete.id != null) {
			parseDataObjects.checkMaxTrackId(rowProps.trackDelete.id);
			int authorIndex = DataUtils.addAuthor(file, rowProps.trackDelete.author);
			// Tracked rows mark just the one row-mark character.
			parseDataObjects.trackDelete.handleStart(eorOffset, authorIndex, rowProps.trackDelete.date);
			parseDataObjects.trackDelete.handleEnd(eorOffset+1);
		}
		if(rowProps.trackInsert.id != null) {
			parseDataObjects.checkMaxTrackId(rowProps.trackInsert.id);
			int authorIndex = DataUtils.addAuthor(file, rowProps.trackInsert.author);
			parseDataObjects.trackInsert.handleStart(eorOffset, authorIndex, rowProps.trackInsert.date);
			parseDataObjects.trackInsert.handleEnd(eorOffset+1);
		}
		file.mCharData.writeShort(formatIndex);	
		file.mCharOffsets.addElement(eorOffset + 1);
	}
	
	protected void translateFakeEop(WordToGoFile file, int domain) {
		((StringBuffer) file.mTextBuffers.lastElement()).append('\r');
		// A one-character paragraph with an extra 12-byte paragraph record and 2-byte char entry;
		// its byte offset is recorded as 0.
		file.mParaData.setLength(file.mParaData.getLength() + 12);
		file.mParaData.skipBytes(12);
		file.mParaOffsets.addElement(file.mParaOffsets.lastElement() + 1);
		file.mCharData.setLength(file.mCharData.getLength() + 1 * 2);
		file.mCharData.skipBytes(1 * 2);
		file.mCharOffsets.addElement(file.mCharOffsets.lastElement() + 1);
		mFib.adjustDomainTextCount(domain, 1);
		mParaOffsets.addElement(0);
	}
	
	void insertTable(int cp, int numRows, int numColumns, int leftColumnStart, int rowWidth)
		throws IOException {
		
		DataBuffer xmlData = new DataBuffer();
		DataBuffer eopRpr = new DataBuffer();
		XmlGenerator gen = new XmlGenerator();
		// Integer division leaves the remainder for the last grid column. For example, 9001 over 3
		// columns gives 3000, 3000, 3001. numColumns of 0 throws ArithmeticException.
		int columnWidth = rowWidth / numColumns;
		int[] paraOffsets = new int[numColumns];

		getRpr(cp, eopRpr, 0, true, true);
			
		XmlUtils.insertStartElement(W_TBL, xmlData, xmlData.getLength());
		XmlUtils.insertStartElement(W_TBL_PR, xmlData, xmlData.getLength());
			gen.initialize(W_TBL_W, 4);
			gen.addOrUpdateAttribute(W_TYPE, DXA);
			gen.addOrUpdateAttribute(W_W, rowWidth);
			gen.generateXml(xmlData, xmlData.getLength());
			appendToBuffer(NEW_TABLE_BORDERS, xmlData);	
		XmlUtils.insertEndElement(W_TBL_PR, xmlData, xmlData.getLength());
		XmlUtils.insertStartElement(W_TBL_GRID, xmlData, xmlData.getLength());
			gen.initialize(W_GRID_COL, 4);
			for(int iCol=0; iCol<numColumns-1; iCol++) {
				gen.addOrUpdateAttribute(W_W, columnWidth);
				gen.generateXml(xmlData, xmlData.getLength());
			}
			gen.addOrUpdateAttribute(W_W, rowWidth - ((numColumns-1) * columnWidth));
			gen.generateXml(xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(W_TBL_GRID, xmlData, xmlData.getLength());
		
		// First row
		int rowStartPos = xmlData.getLength();
		XmlUtils.insertStartElement(W_TR, xmlData, xmlData.getLength());
			XmlUtils.insertStartElement(W_TR_PR, xmlData, xmlData.getLength());
				gen.initialize(W_W_BEFORE, 4);
				gen.addOrUpdateAttribute(W_TYPE, DXA);
				gen.addOrUpdateAttribute(W_W, leftColumnStart);
				gen.generateXml(xmlData, xmlData.getLength());
			XmlUtils.insertEndElement(W_TR_PR, xmlData, xmlData.getLength());
			
			gen.initialize(W_TC_W, 4);
			for(int iCol=0; iCol<numColumns; iCol++) {
				XmlUtils.insertStartElement(W_TC, xmlData, xmlData.getLength());
					XmlUtils.insertStartElement(W_TC_PR, xmlData, xmlData.getLength());
						gen.addOrUpdateAttribute(W_W, columnWidth);
						gen.generateXml(xmlData, xmlData.getLength());
					XmlUtils.insertEndElement(W_TC_PR, xmlData, xmlData.getLength());
					// Offsets are relative to the row start, so they still hold for each copied
					// row.
					paraOffsets[iCol] = xmlData.getLength() - rowStartPos;
					appendToBuffer(NODE_START_W_P, xmlData);
						if(eopRpr.getLength() > 0) {
							appendToBuffer(NODE_START_W_P_PR, xmlData);
								xmlData.setPosition(xmlData.getLength());
								xmlData.write(eopRpr.getArray(), eopRpr.getArrayStart(), eopRpr.getLength());
							appendToBuffer(NODE_END_W_P_PR, xmlData);
						}
					appendToBuffer(NODE_END_W_P, xmlData);
				XmlUtils.insertEndElement(W_TC, xmlData, xmlData.getLength());
			}
		XmlUtils.insertEndElement(W_TR, xmlData, xmlData.getLength());

		int rowLen = xmlData.getLength() - rowStartPos;
		
		// Duplicate row for each row required
		if(numRows > 1) {
			byte[] rowData = new byte[rowLen];
			xmlData.setPosition(rowStartPos);
			xmlData.read(rowData);
			xmlData.setPosition(xmlData.getLength());
			for(int iRow=1; iRow<numRows; iRow++) {
				xmlData.write(rowData);
			}
		}
		
		// Complete table
		XmlUtils.insertEndElement(W_TBL, xmlData, xmlData.getLength());
		
		int insertPos = getParagraphByteOffset(cp);
		insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		
		addRowCharsToLvcAndFib(cp, numRows, numColumns, 1);			
			
		// This is read after addRowCharsToLvcAndFib has created the new ranges, so it indexes the
		// first new cell. Each row adds numColumns cell paragraphs, then its row-end paragraph at
		// the w:tr offset.
		int currParaIndex = mLvc.getRangeIndex(cp) - getBaseLvcIndex();
		for(int iRow=0; iRow<numRows; iRow++) {
			// Add cells
			int rowPos = insertPos+rowStartPos + (iRow * rowLen);
			for(int iCol=0; iCol<numColumns; iCol++) {
				mParaOffsets.insertElementAt(paraOffsets[iCol] + rowPos, currParaIndex++);
			}
			mParaOffsets.insertElementAt(rowPos, currParaIndex++); // EOR paragraph
		}	
		
		// Each row adds numColumns+1 characters. For example, 2 rows of 3 columns add 8.
		handleFloatersAfterInsert(cp, (numColumns+1) * numRows, false);
	}
	
	void insertComment(int startPos, int endPos, byte[] id)
		throws IOException {
		
		DataBuffer xmlData = new DataBuffer();
			
		XmlUtils.insertStartElement(W_R, xmlData, xmlData.getLength());
		XmlUtils.insertEmptyElement(W_COMMENT_REFERENCE, W_ID, id, xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(W_R, xmlData, xmlData.getLength());
		
		int insertPos = 0;
		
		// The reference run is the only character added; the range markers add none to the text
		// count or the Lvc.
		if(endPos == mLvc.getRangeStartByOffset(endPos)) {
			// The comment reference goes at the start of a paragraph
			expandEmptyPara(endPos);
			
			XmlElementStack xmlTree = getElementStack(endPos);
			if(xmlTree.getCount() >= 2) {
				// Insert before the paragraph's second open element. If none is found, fall back
				// to the first character's byte.
				insertPos = xmlTree.getElement(1).startTagStartByte;
			}
			if(insertPos == 0) {
				insertPos = xmlTree.getCharStartByte();
			}			
		} else {
			insertPos = splitRun(endPos);
		}		
		
		insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
			
		xmlData.reset();
		
		// Mark the commented range if it is not empty
		if(startPos != endPos) {
			XmlUtils.insertEmptyElement(W_COMMENT_RANGE_END, W_ID, id, xmlData, 0);
			// The end marker goes in first, and the start marker's offset is then looked up
			// afresh.
			insertPos = validFloaterOffset(endPos);	
			insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
			
			xmlData.reset();
			
			XmlUtils.insertEmptyElement(W_COMMENT_RANGE_START, W_ID, id, xmlData, xmlData.getLength());			
			insertPos = validFloaterOffset(startPos);	
			insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		}
		mFib.adjustDomainTextCount(mDomain, 1);				
		mLvc.addText(endPos, 1);
		handleFloatersAfterInsert(endPos, 1, false);		
	}
	
	void insertRows(int numRows, int numColumns, int baseRowStart, int baseRowEnd, 
		int baseRowLevel, boolean insertBefore) throws IOException {
		
		DataBuffer xmlData = new DataBuffer();
		DataBuffer tcpr = new DataBuffer();
		int paraPos[] = new int[numColumns];
		
		XmlUtils.insertStartElement(W_TR, xmlData, xmlData.getLength());
		// The new row copies w:trPr and each w:tcPr from the base row's last paragraph. Vertical
		// merge flags are stripped according to insertBefore.
		getTrpr(baseRowEnd-1, xmlData, xmlData.getLength(), true);
	
		int currCellEnd = baseRowStart;
			
		for(int iCol=0; iCol<numColumns; iCol++) {
			XmlUtils.insertStartElement(W_TC, xmlData, xmlData.getLength());
			
			tcpr.setLength(0);
			getTcpr(baseRowEnd-1, iCol, tcpr, 0);
			stripVertMergeFlags(tcpr, !insertBefore, insertBefore); 
			xmlData.setPosition(xmlData.getLength());
			xmlData.write(tcpr.getArray(), tcpr.getArrayStart(), tcpr.getLength());
			
			paraPos[iCol] = xmlData.getLength();
			appendToBuffer(NODE_START_W_P, xmlData);
			// Walk the base row cell by cell so each new paragraph copies the w:pPr of that cell's
			// last paragraph.
			currCellEnd = mLvc.getCellRangeEnd(currCellEnd, baseRowLevel);
			getPpr(currCellEnd-1, xmlData, xmlData.getLength(), true, true);
			
			appendToBuffer(NODE_END_W_P, xmlData);
					
			XmlUtils.insertEndElement(W_TC, xmlData, xmlData.getLength());							
		}

		XmlUtils.insertEndElement(W_TR, xmlData, xmlData.getLength());					
				
		int rowLen = xmlData.getLength();
	
		if(numRows > 1) {
			byte[] rowData = new byte[rowLen];
			xmlData.setPosition(0);
			xmlData.read(rowData);
			xmlData.setPosition(xmlData.getLength());		
			for(int iRow=1; iRow<numRows; iRow++) {
				xmlData.write(rowData);
			}
		}

		int insertPos = 0;
		int insertCp;
		
		if(insertBefore) {
			insertCp = baseRowStart;
			// The row-end paragraph's offset is the start of its w:tr, so new rows go in front of
			// the base row.
			insertPos = getParagraphByteOffset(baseRowEnd-1);			
		} else {
			insertCp = baseRowEnd;
			int rowPos = getParagraphByteOffset(baseRowEnd-1);
			mDataStream.setPosition(rowPos);
			mTokenizer.initialize(mDataStream);	
			mTokenizer.parseItem(mParsedItem);
			// If the base row's offset does not open a w:tr, insertPos stays 0 and no rows are
			// inserted.
			if(mParsedItem.isStartElement(W_TR)) {
				insertPos = mTokenizer.skipElement() + rowPos;
			}
		}
		
		if(insertPos > 0) {
			insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
				
			addRowCharsToLvcAndFib(insertCp, numRows, numColumns, baseRowLevel);	
			int currParaIndex = mLvc.getRangeIndex(insertCp) - getBaseLvcIndex();
			for(int iRow=0; iRow<numRows; iRow++) {
				// Add cells
				int rowPos = insertPos + (iRow * rowLen);
				for(int iCol=0; iCol<numColumns; iCol++) {
					mParaOffsets.insertElementAt(paraPos[iCol] + rowPos, currParaIndex++);
				}
				mParaOffsets.insertElementAt(rowPos, currParaIndex++); // EOR paragraph
			}
			handleFloatersAfterInsert(insertCp, (numColumns+1) * numRows, false);
		}
	}
	
	private void addRowCharsToLvcAndFib(int cp, int numRows, int numCols, int tableLevel)
	throws IOException {
	
		WdDVZLVC lvcData = new WdDVZLVC();
	
		int currCp = cp;
		int lvcIndex = mLvc.getRangeIndex(currCp);

		for(int i=0; i<numRows; i++) {
			for(int j=0; j<numCols; j++) {
				// Create cell
				mLvc.addText(currCp++,1);
				mLvc.createNewRange(currCp);
				mLvc.getRangeByIndex(lvcIndex, null, lvcData);
				// 0x01 marks a cell end and 0x02 a row end. createNewRange after each
				// one-character addText gives every mark its own range.
				lvcData.flags = 0x01;
				lvcData.tableLevel = (byte)tableLevel;
				mLvc.setRangeByIndex(lvcIndex++, -1, -1, lvcData);							
			}
			
			// Create EOR
			mLvc.addText(currCp++,1);
			mLvc.createNewRange(currCp);
			mLvc.getRangeByIndex(lvcIndex, null, lvcData);
			lvcData.flags = 0x02;
			lvcData.tableLevel = (byte)tableLevel;
			mLvc.setRangeByIndex(lvcIndex++, -1, -1, lvcData);
		}
		
		// The text count is adjusted once for the total, matching the per-row loop above.
		mFib.adjustDomainTextCount(mDomain, (numCols+1) * numRows);
	}	

	public void setRawCharFormat(int startCp, int endCp, DataBuffer rawFormat) throws IOException {
		CharInfo charInfo = new CharInfo();

		// Split runs as necessary
		getCharInfo(startCp, charInfo);
		// Split only when a run straddles a boundary, so text outside [startCp, endCp) keeps its
		// format.
		if((charInfo.elementR.startTagStartByte > 0) && (charInfo.elementR.startCp < startCp)) {
			splitRun(startCp);
		}
		getCharInfo(endCp-1, charInfo);
		if((charInfo.elementR.startTagStartByte > 0) && (charInfo.elementR.endCp > endCp)) {
			splitRun(endCp);
		}

		for(int currentCp = startCp; currentCp < endCp; currentCp++) {
			getCharInfo(currentCp, charInfo);
			removeRpr(currentCp);
		
			// Expand empty paragraph if that is the case
			if(charInfo.charValue == '\r') {
				expandEmptyPara(currentCp);
			}
			
			int rprByteOffset = findRpr(currentCp);
			
			// If a paragraph mark has no w:rPr, then insert a w:pPr to hold one
			if((rprByteOffset <= 0) && (charInfo.charValue == '\r') &&
				(charInfo.elementP.startTagEndByte > 0)) {
				DataBuffer ppr = new DataBuffer();
				prependAndAppendToBuffer(NODE_START_W_P_PR, NODE_END_W_P_PR, ppr);
				insertToStream(charInfo.elementP.startTagEndByte, ppr.getArray(), 
						ppr.getArrayStart(), ppr.getLength());		
				rprByteOffset = findRpr(currentCp);
			}
			
			// Insert w:rPr as necessary	
			if(rprByteOffset > 0) {
				insertToStream(rprByteOffset, rawFormat.getArray(), rawFormat.getArrayStart(), rawFormat.getLength());
			}
			
			// Skip to the end of the current run
			if(charInfo.elementR.endCp > currentCp) {
				currentCp = (charInfo.elementR.endCp - 1); // for-loop will increment cp to charInfo.elementR.endCp
			}
		}
	}	
	
	void addText(int cp, byte[] text, int offset, int numBytes, DataBuffer baseOverrideRpr)
			throws EOFException {
		
		int start = 0;
		boolean hasLineEnder = false;
		int numChars = numBytes >> 1;
		
		while(start < numChars) { // while there are more segments to write
			int i = start;
			for(; i <numChars; i++) { // loop until end of segment
			    int charIndex = offset + (i << 1);
				// Characters are two bytes, high byte first, so 0x0D is stored as 00 0D. An odd
				// trailing byte is ignored.
				if(((text[charIndex+1] == (byte)0x0D) || (text[charIndex+1] == (byte)0x07)) 
				    && (text[charIndex] == (byte)0x00)) {
					hasLineEnder = true;
					break;
				}
			}
		    // Text between enders goes in as runs, and each 0x0D or 0x07 becomes a paragraph
		    // instead of text. For example, "ab\rc" inserts "ab" at cp, a paragraph at cp+2 and
		    // "c" at cp+3.
		    if(i > start) { // If we saw any characters before the line ender
		    	insertText(cp + start, text, offset + (start << 1), (i - start) * 2, baseOverrideRpr);
		    	start = i;
		    }  
		    
		    if(hasLineEnder) { // If we saw a \r or cell mark (0x07)
		       insertParagraph(cp + i, baseOverrideRpr); 
		       start++;
		       hasLineEnder = false;
		    }
		}			
		handleFloatersAfterInsert(cp, numChars, false);
	}
	
	private static final class CharInfo {
		XmlElement elementP = new XmlElement();
		XmlElement elementR = new XmlElement();
		XmlElement elementT = new XmlElement();
		int charStartByte;
		int charLen;
		char charValue;
		int cp;
		
		void reset() {
			elementP.reset();
			elementR.reset();
			elementT.reset();
			charStartByte = 0;
			charLen = 0;
			charValue = 0;
			cp = 0;
		}
	}
}
