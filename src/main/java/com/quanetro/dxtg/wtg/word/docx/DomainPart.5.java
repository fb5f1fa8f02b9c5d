package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.WdDVZLVC;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class DomainPart implements XmlStringConstants {

    protected XmlTokenizer mTokenizer = new XmlTokenizer();
    protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	protected IntVector mParaOffsets = new IntVector();  
  	protected Word2007Fib mFib;
  	protected FontsPart mFontsPart;
  	protected StylesPart mStylesPart;

	protected Lvc mLvc;

	protected int mDomain;

	protected RAFileInputStream mDataStream;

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
	
    private static final class CellProperties {
    	void reinit() {
    		preferredCellWidth = 0;
    		flags = 0;
    		columnSpan = 1;
    		shadeRGB = 0xFFFFFF;
    	}
    	int flags;
    	int preferredCellWidth;
    	int columnSpan = 1; 
    	int shadeRGB = 0xFFFFFF;
    }
	boolean isHyperlinkElementAt(int cp) throws EOFException {
		
		CharInfo charInfo = new CharInfo();
		getCharInfo(cp, charInfo);
		mDataStream.setPosition(charInfo.charStartByte);
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		
		return (mParsedItem.isStartElement(W_HYPERLINK)||mParsedItem.isStartElement(W_FLD_SIMPLE));
	
	}


	void removeFieldChars(int fieldStartCp, int fieldEndCp) throws EOFException {
		
		int nestingLevel;
		boolean removeField = false;
		int fieldStartPos = 0;
		int fieldStartLen = 0;
		int fieldEndPos = 0;
		int fieldEndLen = 0;
		CharInfo charInfo = new CharInfo();
		Vector removedFloaters1, removedFloaters2;
		removedFloaters1 = new Vector();
		removedFloaters2 = new Vector();
		getCharInfo(fieldStartCp, charInfo);
		mDataStream.setPosition(charInfo.charStartByte);
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		if (mParsedItem.isStartElement(W_HYPERLINK)||mParsedItem.isStartElement(W_FLD_SIMPLE)) {
			fieldStartPos = charInfo.charStartByte;
			fieldStartLen = mParsedItem.endByte - mParsedItem.startByte;
			nestingLevel = mParsedItem.nestingLevel;
		}
		else
			return;
			
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.type == 2) {
				mTokenizer.skipElement(); 
				continue; 
			}
			else if ((mParsedItem.isEndElement(W_HYPERLINK))||mParsedItem.isEndElement(W_FLD_SIMPLE)) {
				fieldEndPos = charInfo.charStartByte + mParsedItem.startByte;
				fieldEndLen = mParsedItem.endByte - mParsedItem.startByte;
				removeField = true;
				break;
			}
		}
		
		if (removeField) {
			handleFloatersBeforeDelete(fieldStartCp, fieldStartCp + 2, 0 , removedFloaters1);
			handleFloatersBeforeDelete(fieldEndCp, fieldEndCp + 1, 0 , removedFloaters2);
			
			removeFromStream(fieldEndPos, fieldEndLen);
			removeFromStream(fieldStartPos, fieldStartLen);
			
			mLvc.removeText(fieldEndCp, fieldEndCp + 1);
			mLvc.removeText(fieldStartCp, fieldStartCp + 2);
			
			mFib.adjustDomainTextCount(mDomain, -3);	
			
			handleFloatersAfterDelete(fieldStartCp, removedFloaters1);
			handleFloatersAfterDelete(fieldEndCp - 2, removedFloaters2);
		}
	}
	
    void removeText(int startCP, int endCP, int numBackspaces) throws EOFException
	{
		int currEndCp;
		Range cpRange;
		Vector removedFloaters;
		WdDVZLVC lvcRange;
		int rangeStartCp;		
		int rangeEndCp;
		int startByte;
		int rangeStartIndex;
		int rangeEndIndex;
		int baseLvcIndex;
		int curLvcIndex;
		int paraByteOffset;
		int endByteOffset;
		
		rangeEndCp = mLvc.getRangeEndByOffset(startCP);

		removedFloaters = new Vector();
		handleFloatersBeforeDelete(startCP, endCP, numBackspaces, removedFloaters);
		    
	    if (endCP >= rangeEndCp) {
		    lvcRange = new WdDVZLVC();		    
		    cpRange = new Range();
		    currEndCp = endCP;
			endByteOffset = 0;
	    	rangeStartCp = mLvc.getRangeStartByOffset(currEndCp);
		    if (currEndCp != rangeStartCp) {
				removeTextInParagraph(rangeStartCp, currEndCp);
				mLvc.removeText(rangeStartCp, currEndCp);
				mFib.adjustDomainTextCount(mDomain, rangeStartCp - currEndCp);
				currEndCp = rangeStartCp;
		    }
	
		    while (currEndCp > startCP) {
	
			    mLvc.getRangeByOffset(currEndCp - 1, cpRange, lvcRange);
			    if ((lvcRange.flags & 2) != 0) { 

		            startByte = getParagraphByteOffset(currEndCp - 1);
	
					mLvc.getRowBounds(currEndCp - 1, lvcRange.tableLevel, cpRange);	
				
				} else {
		
			    	if (cpRange.start < startCP) {
						break;
		    		}
				
		            paraByteOffset = getParagraphByteOffset(currEndCp - 1);
		            startByte = paraByteOffset;
	    		}
	
				mDataStream.setPosition(startByte);
				mTokenizer.initialize(mDataStream);
				mTokenizer.parseItem(mParsedItem);
				if (mParsedItem.type == 2) {
					endByteOffset = mTokenizer.skipElement();
				}
				else if (mParsedItem.type == 4) {
					endByteOffset = mParsedItem.endByte;
				}

				baseLvcIndex = getBaseLvcIndex();
				rangeStartIndex = mLvc.getRangeIndex(cpRange.start) - baseLvcIndex;	
				rangeEndIndex = mLvc.getRangeIndex(cpRange.end)-baseLvcIndex;	
				
				for (curLvcIndex = rangeStartIndex; curLvcIndex < rangeEndIndex; curLvcIndex++) {
					mParaOffsets.removeElementAt(rangeStartIndex);
				}

				mLvc.removeText(cpRange.start, cpRange.end);
			    mFib.adjustDomainTextCount(mDomain, cpRange.start - cpRange.end);	
	    	
    			removeFromStream(startByte, endByteOffset);
	    	
		    	currEndCp = cpRange.start;
		
	    	}

	    	if ((startCP < currEndCp
	    			&& mLvc.getRangeEndByOffset(currEndCp - 1) == currEndCp)) { 
	    		
	    		currEndCp--;
	    		mergeParagraphs(currEndCp);
	    	}
	    	
	    	if (startCP < currEndCp) {
				removeTextInParagraph(startCP, currEndCp);
				mLvc.removeText(startCP, currEndCp);
				mFib.adjustDomainTextCount(mDomain, startCP - currEndCp);	
	    	}	    	
	    } else {
			removeTextInParagraph(startCP, endCP);
			mLvc.removeText(startCP, endCP);
			mFib.adjustDomainTextCount(mDomain, startCP - endCP);
	    }
	    
	    handleFloatersAfterDelete(startCP, removedFloaters);
    }
	
	void applyTableStartRule(int cp) throws EOFException {
		
		int paraByteOffset;
		int paraByteLen;
		int tableStartByteOffset;
		int lvcIndex;
		byte[] subdoc;
	
		
		int tableLevel = mLvc.getTableLevel(cp);
	
		tableStartByteOffset = getTableByteOffset(cp, tableLevel);
		paraByteOffset = getParagraphByteOffset(cp);
		
		paraByteLen = 0;
		if (paraByteOffset > 0) {
			
			mDataStream.setPosition(paraByteOffset);
			mTokenizer.initialize(mDataStream);
			mTokenizer.parseItem(mParsedItem);
			if (mParsedItem.isStartElement(W_P)) { 
				paraByteLen = mTokenizer.skipElement();
			}
			else if (mParsedItem.isEmptyElement(W_P)) {
				paraByteLen = mParsedItem.endByte;
			}
		}
			
		if (paraByteLen > 0 && tableStartByteOffset > 0) {
			
			subdoc = new byte[paraByteLen];
			mDataStream.setPosition(paraByteOffset);
			mDataStream.read(subdoc);
			paraByteOffset += paraByteLen;
			
			removeFromStream(paraByteOffset - paraByteLen, paraByteLen);
			
			insertToStream(tableStartByteOffset, subdoc, 0, paraByteLen);
			
			lvcIndex = mLvc.getRangeIndex(cp);
			mParaOffsets.setElementAt(tableStartByteOffset, lvcIndex - getBaseLvcIndex());	


			WdDVZLVC lvcRange = new WdDVZLVC();
			lvcIndex = mLvc.getRangeIndex(cp);
			mLvc.getRangeByIndex(lvcIndex, null, lvcRange);
			lvcRange.tableLevel--;
			mLvc.setRangeByIndex(lvcIndex, -1, -1, lvcRange);

			int styleIndex;
			UIParaFormat paraFormat = new UIParaFormat();
			styleIndex = mStylesPart.getIndexFromId(NORMAL, 0, NORMAL.length);
			paraFormat.setParagraphStyle(styleIndex);
			setParagraphFormat(cp, cp + 1, paraFormat);
		}
	}
	
    void setCharacterFormat(int startCP, int endCP, UICharFormat charFormat)
	{
	  int currentCP = startCP;
	  CharInfo charInfo = new CharInfo();
		int rprByteOffset;
		
		try {

			if ( !isFillerChar(startCP)) {
				
				getCharInfo(startCP, charInfo);
	
				if ( charInfo.elementR.startTagStartByte > 0
				     && charInfo.elementR.startCp < startCP ) {
					splitRun(startCP);
				}
				
				getCharInfo(endCP - 1, charInfo);
			
				if ( charInfo.elementR.startTagStartByte > 0
				     && charInfo.elementR.endCp > endCP ) {
					splitRun(endCP);
				}
				
				while ( currentCP < endCP ) {
	
					getCharInfo(currentCP, charInfo);
		
					if (charInfo.charValue == '\r') {
						expandEmptyPara(currentCP);
					}
					
					rprByteOffset = findRpr(currentCP);
					if (rprByteOffset <= 0 && charInfo.charValue == '\r' && charInfo.elementP.startTagEndByte > 0) {
						DataBuffer rpr = new DataBuffer();
						prependAndAppendToBuffer(NODE_START_W_P_PR, NODE_END_W_P_PR, rpr);
						insertToStream(charInfo.elementP.startTagEndByte, rpr.getArray(), rpr.getArrayStart(), rpr.getLength());
						rprByteOffset = findRpr(currentCP);
					}
					
					if ( rprByteOffset > 0 ) {
						updateRpr(rprByteOffset, charFormat);
					}
				
					if ( charInfo.elementR.endCp > currentCP ) {
						currentCP = charInfo.elementR.endCp;
					} else {
						++currentCP;
					}
				}
			}
		} catch (EOFException exception) {
			throw new WordToGoException(exception);			
		}

   }
    
	void mergeInsertionPointFormat(DataBuffer rpr, UICharFormat charFormat) {
		DataBuffer tmp = new DataBuffer();
		if ( rpr != null && rpr.getLength() > 0 ) {
			ByteArrayInputStream inStream = new ByteArrayInputStream(rpr.getArray(), rpr.getArrayStart(), rpr.getLength());
			mTokenizer.initialize(inStream);
			mTokenizer.parseItem(mParsedItem);
			if ( mParsedItem.isStartElement(W_R_PR) ) {
				WordXmlUtils.updateRpr(charFormat, mTokenizer, mParsedItem, mFontsPart, tmp, 0);
			} else {
				WordXmlUtils.updateRpr(charFormat, null, null, mFontsPart, tmp, 0);
			}
		} else {
			WordXmlUtils.updateRpr(charFormat, null, null, mFontsPart, tmp, 0);
		}
		
		rpr.setLength(tmp.getLength());
		rpr.setPosition(0);
		rpr.write(tmp.getArray(), tmp.getArrayStart(), tmp.getLength());		
	}

    private boolean isFillerChar(int cp) {
    	boolean retval = true;
    	int tmp1 = mFib.getDomainTextCount(1)
                   + mFib.getDomainTextCount(3)
                   + mFib.getDomainTextCount(4)
                   + mFib.getDomainTextCount(5);
    	
    	if (tmp1 == 0) {
    		retval = false;
    	}
    	else {
    		int tmp2 = mFib.getDomainTextCount(0) - 1;
    		if (cp == tmp2) {
    			retval = false;
    		}
    		else {
    			tmp2 += mFib.getDomainTextCount(1);
    			if (cp == tmp2) {
    				retval = true;
    			}
    			else {
    				tmp2 += mFib.getDomainTextCount(3);
    				if (cp == tmp2) {
    					retval = true;
    				}
    				else {
    					tmp2 += mFib.getDomainTextCount(4);
    					if (cp == tmp2) {
    						retval = true;
    					}
    					else {
    						tmp2 += mFib.getDomainTextCount(5);
    						if (cp == tmp2) {
    							retval = true;
    						}
    						else {
    							retval = false;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	return retval;
    }
    
    void setParagraphFormat(int startCP, int endCP, UIParaFormat paraFormat) {
    	Range range = new Range();
    	WdDVZLVC lvcData = new WdDVZLVC();
		int cp;
		int rangeStartIndex, curIndex, rangeEndIndex;
		int pprByteOffset;
		DataBuffer tmp = new DataBuffer();

		try {
			
			if ( !isFillerChar(startCP)) {
				rangeStartIndex = mLvc.getRangeIndex(startCP);
				if (startCP == endCP) {
					rangeEndIndex = rangeStartIndex;
				}
				else {
					rangeEndIndex = mLvc.getRangeIndex(endCP - 1);
				}

				for (curIndex = rangeStartIndex; curIndex <= rangeEndIndex; curIndex++) {

	        		mLvc.getRangeByIndex(curIndex, range, lvcData);
					cp = range.end - 1;
					
					if (((lvcData.flags & 2) == 0)) {	

        				pprByteOffset = findPpr(cp);
        				if (pprByteOffset <= 0) {
        					
        					expandEmptyPara(cp);
        					pprByteOffset = findPpr(cp);
        				}
        				if ( pprByteOffset > 0 ) {
							
							if ((paraFormat.getUsedMembers() & 0x100) != 0) {
	        					getRpr(cp , tmp, 0 , false , false );
								removePpr(cp);
								if ( tmp.getLength() > 0 ) {
									prependAndAppendToBuffer(NODE_START_W_P_PR, NODE_END_W_P_PR, tmp);
									insertToStream(pprByteOffset, tmp.getArray(), tmp.getArrayStart(), tmp.getLength());
									tmp.setLength(0);
								}
							}
							
							mDataStream.setPosition(pprByteOffset);
							mTokenizer.initialize(mDataStream);
							mTokenizer.parseItem(mParsedItem);
							if (mParsedItem.isStartElement(W_P_PR)) {
		        				WordXmlUtils.updatePpr(paraFormat, mTokenizer, mParsedItem, mStylesPart, tmp, 0);
		        				removeFromStream(pprByteOffset, mParsedItem.endByte);
	    					} else {
	    						WordXmlUtils.updatePpr(paraFormat, null, null, mStylesPart, tmp, 0);
	    					}
	    					if ( tmp.getLength() > 0 ) {
	    						insertToStream(pprByteOffset, tmp.getArray(), tmp.getArrayStart(), tmp.getLength());
	    						tmp.setLength(0);
	    					}
        				}

        			}
        		}
			}
		}
		catch (EOFException exception) {
			throw new WordToGoException(exception);			
		}

    }

	
    void getRowFormat(int rowCP, com.quanetro.dxtg.wtg.wtgfile.RowFormat rowFormat) throws IOException {
    	
  		IntVector columnGrid = new IntVector();
	    CellProperties cellProps = new CellProperties();
      	int tablePos;
      	int rowPos;
      	int columnGridPos = 0;
    	int leftIndent = 0;
    	int width;
    	int tableLevel;
	    int i;
	    int maxCells;

	    rowFormat.zero();
	    cellProps.reinit();
	    maxCells = Math.min(rowFormat.cellPositions.length - 1,
	    		Math.min(rowFormat.cellFlags.length, rowFormat.cellShadeRGBs.length));
  		
	    tableLevel = mLvc.getTableLevel(rowCP);
	    
	    tablePos = getTableByteOffset(rowCP, tableLevel);
	    
		mDataStream.setPosition(tablePos);
		mTokenizer.initialize(mDataStream);
	
		mTokenizer.parseItem(mParsedItem);
		if (mParsedItem.isStartElement(W_TBL)) {

			while (mTokenizer.parseItem(mParsedItem)) { 
			
				if (mParsedItem.isStartElement(W_TBL_PR)) {
					leftIndent = parseTableProperties();
				}
				else if (mParsedItem.isStartElement(W_TBL_GRID)) {
					parseTableGrid(columnGrid);
				}
				else if (mParsedItem.isStartElement(W_TR) || mParsedItem.isEndElement(W_TBL)) {
					break;
				}
			}
		}
		
	    rowFormat.cellPositions[0] = leftIndent;

	    rowPos = getParagraphByteOffset(rowCP);
	    
		mDataStream.setPosition(rowPos);
		mTokenizer.initialize(mDataStream);
	
		mTokenizer.parseItem(mParsedItem);
		if (mParsedItem.isStartElement(W_TR)) {

			while (mTokenizer.parseItem(mParsedItem)) { 
			
				if (mParsedItem.isStartElement(W_P) || mParsedItem.isStartElement(W_TBL)
					 || mParsedItem.isStartElement(W_TR)) {
					mTokenizer.skipElement();
				}
				else if (mParsedItem.isEndElement(W_TC)) {
				    rowFormat.cellCount++;
				    columnGridPos += cellProps.columnSpan;
					cellProps.reinit();
					if (rowFormat.cellCount >= maxCells) {
						break;
					}
				}
				else if (mParsedItem.isStartElement(W_TC_PR) && rowFormat.cellCount < maxCells) {

					parseCellProperties(cellProps);
					
				    if (columnGrid.size() >= (columnGridPos + cellProps.columnSpan)) { 
	        			width = 0;
	        			for (i = 0; i < cellProps.columnSpan; i++) { 
		    				width += columnGrid.elementAt(columnGridPos + i);
	        			}
				    } 
				    else { 
					    width = cellProps.preferredCellWidth;
					}
				    rowFormat.cellPositions[rowFormat.cellCount + 1] = rowFormat.cellPositions[rowFormat.cellCount] + width;
	        
				    rowFormat.cellFlags[rowFormat.cellCount] = cellProps.flags;
					rowFormat.cellShadeRGBs[rowFormat.cellCount] = cellProps.shadeRGB;
				}
				else if (mParsedItem.isStartElement(W_TR_PR)) {
					// row properties carry nothing needed here
				}
				else if (mParsedItem.isEndElement(W_TR)) {
					break;
				}
			}
	    }
	    
	}
	
    void updateRowFormat(int rowCP, com.quanetro.dxtg.wtg.wtgfile.RowFormat rowFormat) {
    	DataBuffer tcpr = new DataBuffer();
    	int tp;
    	int i;
    
    	
	    for (i = 0; i < rowFormat.cellCount; i++) {
	    	int insertPos = 0;
	    	tp = findTcpr(rowCP, i);
	    	if (tp > 0) {
	    		mDataStream.setPosition(tp);
	    		mTokenizer.initialize(mDataStream);
	    		mTokenizer.parseItem(mParsedItem);
	    		if (mParsedItem.isStartElement(W_TC_PR)) {
	    			insertPos = tp + mParsedItem.endByte;
	    			while (mTokenizer.parseItem(mParsedItem)) { 
	    				if (mParsedItem.type == 2) {
	    					mTokenizer.skipElement();
	    				}
	    				else if (mParsedItem.isEmptyElement(W_V_MERGE)) {
	    					insertPos = tp + mParsedItem.startByte; 
	    					removeFromStream(tp + mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);    					
	    					break;
	    				}
	    				else if (mParsedItem.isEndElement(W_TC_PR)) {
	    					break;
	    				}
	    			}
	    			if ((rowFormat.cellFlags[i] & 2) != 0) { 
	    				XmlUtils.insertEmptyElement(W_V_MERGE, W_VAL, RESTART, tcpr, 0);
	    			}
	    			else if ((rowFormat.cellFlags[i] & 1) != 0) {
	    				XmlUtils.insertEmptyElement(W_V_MERGE, tcpr, 0);
	    			}
	    		}
	    		else {
					insertPos = tp;
	   	    		if ((rowFormat.cellFlags[i] & 2) != 0) { 
	        				XmlUtils.insertEmptyElement(W_V_MERGE, W_VAL, RESTART, tcpr, 0);
	        				XmlUtils.insertStartElement(W_TC_PR, tcpr, 0);
	        				XmlUtils.insertEndElement(W_TC_PR , tcpr, tcpr.getLength());
    		    			}
	   	    		else if ((rowFormat.cellFlags[i] & 1) != 0) {
	        				XmlUtils.insertEmptyElement(W_V_MERGE, tcpr, 0);
	        				XmlUtils.insertStartElement(W_TC_PR, tcpr, 0);
	        				XmlUtils.insertEndElement(W_TC_PR, tcpr, tcpr.getLength());
	    			}    				
	    		}
	    		
			}
			
			if (insertPos > 0 && tcpr.getLength() > 0) {
				insertToStream(insertPos, tcpr.getArray(), tcpr.getArrayStart(),
					tcpr.getLength());
			}
			tcpr.setLength(0);
		}
    }
	boolean isRefChar(int cp) throws IOException {
		CharInfo charInfo = new CharInfo();
		getCharInfo(cp, charInfo);
		return(  charInfo.charValue == '\u0004'
			|| charInfo.charValue == '\u0002'
			|| charInfo.charValue == '\u0003'
			|| charInfo.charValue == '\u0005');
	}
	
    
	private void stripVertMergeFlags(DataBuffer tcpr, boolean disableStartVertMerge, boolean disableAllVertMerge) {
		int attrIndex;
		DataBuffer newRowFormat = null;		
		InputStream inStream = new ByteArrayInputStream(tcpr.getArray(), tcpr.getArrayStart(), tcpr.getLength());
		mTokenizer.initialize(inStream);
		while (mTokenizer.parseItem(mParsedItem)) {
			boolean isTopVertMerge = false;
			if (mParsedItem.isEmptyElement(W_V_MERGE)) {
				attrIndex = mParsedItem.getAttrIndex(W_VAL);
				if (attrIndex != -1) {
					if (mParsedItem.isAttrValue(attrIndex, RESTART)) {
						isTopVertMerge = true;
					}
				}
			}
			if (isTopVertMerge && (disableStartVertMerge || disableAllVertMerge)) {
				if (newRowFormat == null) {
					newRowFormat = new DataBuffer(tcpr.isBigEndian());
					newRowFormat.write(tcpr.getArray(), tcpr.getArrayStart(), mParsedItem.startByte);
				}
				if (!disableAllVertMerge) {
					XmlGenerator gen = new XmlGenerator();
					gen.initialize(mParsedItem);
					gen.deleteAttribute(W_VAL);
					gen.generateXml(newRowFormat, newRowFormat.getLength());
				}
			} 
			else {
				if (newRowFormat != null) {
					newRowFormat.write(tcpr.getArray(), tcpr.getArrayStart() + mParsedItem.startByte, (mParsedItem.endByte - mParsedItem.startByte));
				}
			}
		}
		if (newRowFormat != null) {
			tcpr.setLength(newRowFormat.getLength());
			tcpr.setPosition(0);
			tcpr.write(newRowFormat.getArray(), newRowFormat.getArrayStart(), newRowFormat.getLength());
		}
	}


}
