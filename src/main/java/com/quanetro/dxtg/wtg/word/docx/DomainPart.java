package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;

/**
 * Translates the XML of one document domain into the WordToGoFile streams. Tokenizer, item and
 * scratch formats are fields so that long parses reuse them rather than allocating per element.
 */
class DomainPart implements XmlStringConstants
{
	private boolean[] mEncounteredListIndex;

	// used to prevent new allocations during long parsing operations  
	protected XmlTokenizer mTokenizer = new XmlTokenizer();
	protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
 	protected IntVector mParaOffsets = new IntVector();
 	
 	// accelerated domain looping, if asking for cps consecutively
 	private int mCacheDomainStartCp = 0;
 	private XmlElementStack[] mCachedStacks = new XmlElementStack[5];

 	// used for parsing
	private TransParaFormat mLocalParaFormat = new TransParaFormat();
	private TransParaFormat mLocalFinalParaFormat = new TransParaFormat();
	private SparseCharFormat mLocalCharFormat = new SparseCharFormat();	
	private SparseCharFormat mLocalEopCharFormat = new SparseCharFormat();
	private SparseCharFormat mLocalFinalCharFormat = new SparseCharFormat();
	private TransGraphic mLocalGraphic = new TransGraphic();
	private TrackedElement mLocalTrackedElement = new TrackedElement();
	private TrackedCharFormat mLocalTrackedCharFormat = new TrackedCharFormat();
	private TrackedParaInfo mLocalTrackedParaInfo = new TrackedParaInfo();
	
	// misc
	protected Word2007Fib mFib;
	protected XmlRelationshipPart mRelPart;
	protected FontsPart mFontsPart;
	protected StylesPart mStylesPart;
	protected NumbersPart mNumbersPart;	
	protected Lvc mLvc;
	protected int mDomain;
	protected RAFile mData;
	protected RAFileInputStream mDataStream;	
	protected RangePlex mTextPlex;
	protected RangePlex mTextboxTextPlex;
	protected TrackChangesIdProvider mTrackChangesIdProvider;
	
	// initialize all the member variables
	DomainPart(Word2007Fib fib, XmlRelationshipPart relPart, FontsPart fontsPart, StylesPart stylesPart, 
		 NumbersPart numbersPart, Lvc lvc, int domain, RAFile fileToEdit, TrackChangesIdProvider idProvider )
	{		
		mFib = fib;
		mRelPart = relPart;
		mFontsPart = fontsPart;
		mStylesPart = stylesPart;
		mNumbersPart = numbersPart;
		mLvc = lvc;
		mDomain = domain;
		mData = fileToEdit;
		mDataStream = new RAFileInputStream(mData);
		mTrackChangesIdProvider = idProvider;
	}
		
	// Main translation loop for a domain.  Parses XML and writes the resulting bytestream to a file.
	boolean translateDomain(WordToGoFile transFile, int baseByteOffset, byte[] startElementName, 
		ParseDataObjects parseDataObjects, int domain, StatusUpdater statusUpdater) throws EOFException
	{
		boolean doCancel = false;
		ParaParseParams parseParams = new ParaParseParams();	
		// Character positions for this domain continue from the text already counted in the fib.
		int startCharOffset = mFib.getDocumentTextCount();
		int totalCharCount = 0;
		
		StringBuffer textBuffer = (StringBuffer)transFile.mTextBuffers.lastElement();

		int tableLevel = 0;
		final int MAX_TABLE_LEVEL = 50;
			
		TableVars[] tableVarsArray = new TableVars[MAX_TABLE_LEVEL];
		TableVars tVars = null;
		
		// editable text stuff
		int editableLevel = 0;
		int editableStart = -1;
		
		// Stops at the end tag named by startElementName or when the tokenizer has no more items.
		// A nested end tag with the same name would also end the loop.
		while( (mTokenizer.parseItem(mParsedItem)) && (!(mParsedItem.isEndElement(startElementName))) )
		{
			if (mParsedItem.isStartOrEmptyElement(W_P))
			{
				// store the offset of the paragraph's start tag in case we need to map it to its text range later
				mParaOffsets.addElement(mParsedItem.startByte + baseByteOffset);

				// new text buffer for better memory usage if the current buffer is big enough
				if (textBuffer.length() > 65536)
				{
					textBuffer = new StringBuffer(65536);
					transFile.mTextBuffers.addElement(textBuffer);
				}
						
				parseParams.init(mParsedItem, startCharOffset + totalCharCount, -1, parseDataObjects, transFile, null);
				parseParagraph(parseParams);
				totalCharCount += parseParams.charCount;
				
				// change the level value in the papx to correspond to the table level
				if (tableLevel > 0)
				{
					// The paragraph record just written is 12 bytes and its level is byte 3. From
					// the end, -12+3 moves to that byte; writing 1 byte and skipping 8 lands back
					// at the end (3+1+8=12).
					int dataPos = transFile.mParaData.getPosition() - 12 + 3;
					transFile.mParaData.setPosition(dataPos);
					transFile.mParaData.writeByte(tableLevel);
					transFile.mParaData.skipBytes(8);
				}
			}
			else if (mParsedItem.isStartElement(W_TC))
			{
				checkTableVars(tVars);
				tVars.reinitCellVars();
			}
			else if (mParsedItem.isEndElement(W_TC))
			{
				checkTableVars(tVars);
				// Saved first because the call's result is added to the column where the cell
				// started.
				int columnIndex = tVars.columnIndex;
				tVars.columnIndex = translateCell(transFile, tVars.tableGrid, tVars.columnIndex, tVars.cellProps, 
					tVars.cellPositions, tVars.cellFlags, tVars.cellShadeRGBs) + columnIndex;
			}
			else if (mParsedItem.isStartElement(W_TC_PR))
			{
				checkTableVars(tVars);
				parseCellProperties(tVars.cellProps);
			}
			else if (mParsedItem.isStartElement(W_TR))
			{
				checkTableVars(tVars);
				tVars.reinitRowVars();
				tVars.rowStartByte = mParsedItem.startByte + baseByteOffset;
				tVars.cellPositions.addElement(tVars.tableIndent);
			}
			else if (mParsedItem.isEndElement(W_TR))
			{
				checkTableVars(tVars);
				// The row mark gets its own entry, keyed to the w:tr start tag, and takes one
				// character, hence the increment below.
				mParaOffsets.addElement(tVars.rowStartByte);
				translateRow(transFile, parseDataObjects, textBuffer, tableLevel, startCharOffset + totalCharCount,
							 tVars.rowProps, tVars.cellPositions, tVars.cellFlags, tVars.cellShadeRGBs);
				totalCharCount++;
			}
			else if (mParsedItem.isStartElement(W_TR_PR))
			{
				checkTableVars(tVars);
				parseRowProperties(tVars.rowProps);
				// Must follow parseRowProperties, since it reads the row properties and the
				// columnsBefore used next.
				adjustRowStartPosition(tVars.tableIndent, tVars.rowProps, tVars.tableGrid, tVars.cellPositions);
				tVars.columnIndex = tVars.rowProps.columnsBefore;
			}
			else if (mParsedItem.isStartElement(W_TBL))
			{
				// bad file format, tables nested deeper than we support
				if (tableLevel >= MAX_TABLE_LEVEL)
					throw new WordToGoException(-1048);

				// One TableVars is kept per nesting level and reused. Row and cell state is reset
				// later at w:tr and w:tc.
				if (tableVarsArray[tableLevel] == null)
					tableVarsArray[tableLevel] = new TableVars();
				else
					tableVarsArray[tableLevel].reinitTableVars();
					
				tVars = tableVarsArray[tableLevel];
				tableLevel++;
			}
			else if (mParsedItem.isEndElement(W_TBL))
			{
				// bad file format, table end without a table start
				if (tableLevel <= 0)
					throw new WordToGoException(-1048);

				// Closing a nested table restores the enclosing table's state. Closing the
				// outermost one leaves table elements invalid.
				if (--tableLevel == 0)
					tVars = null;
				else
					tVars = tableVarsArray[tableLevel - 1];
			}
			else if (mParsedItem.isStartElement(W_TBL_PR))
			{
				checkTableVars(tVars);
				tVars.tableIndent = parseTableProperties();
			}
			else if (mParsedItem.isStartElement(W_TBL_GRID))
			{
				checkTableVars(tVars);
				parseTableGrid(tVars.tableGrid);
			}
		
			// bookmark info
			else if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
			{
				handleBookmarkStart(parseDataObjects, mParsedItem, startCharOffset + totalCharCount);
			}
		
			else if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
			{
				handleBookmarkEnd(parseDataObjects, mParsedItem, startCharOffset + totalCharCount);
			}
			
			// to determine the max comment ID used inside the document, we inspect the comment range tags
			else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_START))
			{		
				int attrIndex = mParsedItem.getAttrIndex(W_ID);
				if (attrIndex != -1)
					parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(mParsedItem, attrIndex));
			}

			else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_END))
			{
				int attrIndex = mParsedItem.getAttrIndex(W_ID);
				if (attrIndex != -1)
					parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(mParsedItem, attrIndex));
			}
			
			// writing EDITABLE information
			else if (mParsedItem.isStartElement(W_SDT))
			{
				editableLevel++;
				// Only the outermost w:sdt marks a region; nested ones just adjust the depth.
				if (editableLevel == 1) 
					editableStart = startCharOffset + totalCharCount;
			}
			else if (mParsedItem.isEndElement(W_SDT))
			{
				editableLevel--;
				if (editableLevel == 0)
				{
					// An empty region writes nothing.
					if (startCharOffset + totalCharCount > editableStart)
					{
						// first, write a ONE, if we are coming out from non-editable region
						if (transFile.mEditableOffsets.lastElement() < editableStart)
						{
							transFile.mEditableData.writeByte(1);
							transFile.mEditableOffsets.addElement(editableStart);
							transFile.mEditableData.writeByte(0);
						}
						else
						{
							transFile.mEditableData.writeByte(0);
						}
						transFile.mEditableOffsets.addElement(startCharOffset + totalCharCount);
					}
				}
			}
	
			// Progress is reported per item. On cancel the loop breaks, but the characters counted
			// so far are still added to the domain count below.
			if (statusUpdater != null && (doCancel = statusUpdater.updateStatus(mParsedItem.endByte)) == true )
				break;
		}	
		
		mFib.adjustDomainTextCount(domain, totalCharCount);	
		return doCancel;
	}

	// table elements must appear inside a table
	private static void checkTableVars(TableVars tVars) throws EOFException
	{
		if (tVars == null)	// bad file format
			throw new WordToGoException(-1048);
	}

	// saves an empty bookmark start
	  private void handleBookmarkStart(ParseDataObjects parseDataObjects, XmlTokenizer.Item parsedItem, int pos) throws EOFException
	{
	    int idIndex = parsedItem.getAttrIndex(W_ID);
	    int nameIndex = parsedItem.getAttrIndex(W_NAME);

		// check for a null attribute
	    if ((idIndex != -1) && (nameIndex != -1))
	    {
		    parseDataObjects.bookmarkIDs.addElement(XmlUtils.getAttrValueBytes(parsedItem, idIndex));
		    parseDataObjects.bookmarkManager.appendRawBookmarkStart(pos, XmlUtils.getAttrValueString(parsedItem, nameIndex));
	    }
	    else if (nameIndex == -1)	// bad file format, name attribute must exist
	    {
	    	throw new WordToGoException(-1048);
	    }
	}

	// saves an empty bookmark end
	private void handleBookmarkEnd(ParseDataObjects parseDataObjects, XmlTokenizer.Item parsedItem, int pos) throws EOFException
	{
		int startIndex = -1;
	    int idIndex = parsedItem.getAttrIndex(W_ID);

		// check for a null attribute
	    if (idIndex != -1)
	    {
		    // start at top of list for faster searching
		    for (int pairIndex = parseDataObjects.bookmarkIDs.size() - 1; pairIndex >= 0 ; --pairIndex)
		    {
		    	// use the raw bytes for a faster compare
			    if (parsedItem.isAttrValue(idIndex, (byte[])parseDataObjects.bookmarkIDs.elementAt(pairIndex)))
		    	{
		    		startIndex = pairIndex;
		    		break;
		    	}
		    }
		    
		    if (startIndex != -1)
		    {
		    	// we found a matching bookmark start
			    parseDataObjects.bookmarkManager.appendRawBookmarkEnd(pos, startIndex);
		    }
	    }
	}

	// class used to pass params to the paragraph parsing code
	private static final class ParaParseParams
	{
		XmlTokenizer.Item initialParseItem;
		int paraStartOffset;
		int paraEndOffset;
		int charCount;
		ParseDataObjects parseDataObjects;
		WordToGoFile wtgFile;
		XmlElementStack elementStack;	
		
		void init(XmlTokenizer.Item item, int offset, int endOffset, ParseDataObjects objs, 
			WordToGoFile trans, XmlElementStack stack)
		{
			initialParseItem = item;
			paraStartOffset = offset;
			paraEndOffset = endOffset;
			parseDataObjects = objs;
			wtgFile = trans;
			elementStack = stack;
		}
	}	

	// class used to hold per-table state
	private static final class TableVars
	{
		int tableIndent;
		int rowStartByte;
		int columnIndex;
		IntVector tableGrid = new IntVector();	
		RowProperties rowProps = new RowProperties();
		IntVector cellPositions = new IntVector();
		IntVector cellFlags = new IntVector();
		IntVector cellShadeRGBs = new IntVector();
		CellProperties cellProps = new CellProperties();
		
		/**
		 * Only table-wide state is reset here. Row and cell state is cleared at each w:tr and
		 * w:tc.
		 */
		void reinitTableVars()
		{
			tableIndent = 0;
			tableGrid.setSize(0);
		}
		
		void reinitRowVars()
		{
			rowStartByte = 0;
			rowProps.reinit();
			cellPositions.setSize(0);
			cellFlags.setSize(0);
			cellShadeRGBs.setSize(0);	
			columnIndex = 0;		
		}		

		void reinitCellVars()
		{
			cellProps.reinit();		
		}
	}

	// struct used to store temporary graphic info as we parse it
	private static final class TransGraphic
	{
		int height;
		int width;
		String target;
		int tbStartByte;
		int tbEndByte;
		int tbTextFlow;
		
		/**
		 * tbStartByte and tbEndByte are not cleared and keep their previous values.
		 */
		void reset()
		{
			height = 0;
			width = 0;
			target = null;
			tbTextFlow = 0;
		}
	}

}
