package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import com.quanetro.dxtg.wtg.wtgfile.WtgChars;
import java.io.EOFException;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.common.drawing.charts.xml.XmlChartConstants;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import java.util.Hashtable;
import java.util.Vector;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.wtg.word.doc.WdDVZLVC;
import com.quanetro.dxtg.wtg.wtgfile.RowFormat;
import java.io.IOException;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.glue.Arrays;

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
					throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);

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
					throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);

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
			throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);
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
	    	throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);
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


	/**
	 * The tokenizer must sit just after initialParseItem. With wtgFile null, only characters are
	 * counted and fed to the element stack and text buffer; nothing else is recorded. An empty
	 * w:p, or one whose input ends early, still yields the single '\r'.
	 */
	private void parseParagraph(ParaParseParams parseParams) throws EOFException
	{
		StringBuffer	textBuffer;
		int				paraStyleIndex;
		int				nestingLevel;
		
		if (parseParams.wtgFile != null)
			textBuffer = (StringBuffer)parseParams.wtgFile.mTextBuffers.lastElement();
		else
			textBuffer = null;
		paraStyleIndex = -1;
		// charCount restarts at zero. Every position below is paraStartOffset + charCount, so each
		// emitted character must increment it exactly once.
		parseParams.charCount = 0;
		if (parseParams.wtgFile != null) {
			mLocalParaFormat.zero();
			mLocalEopCharFormat.zero();
			mLocalTrackedParaInfo.zero();
		}
		// Read here because initialParseItem is overwritten by the first text element in the loop
		// below.
		nestingLevel = parseParams.initialParseItem.nestingLevel;
		if (parseParams.initialParseItem.type == XmlTokenizer.Item.START_ELEMENT) {
			while (mTokenizer.parseItem(mParsedItem)) {
				// pPr never reaches the element stack: its content is consumed by the property
				// parser or skipElement, so the stack would see its start without its end.
				if (parseParams.elementStack != null && !mParsedItem.isStartElement(W_P_PR))
					parseParams.elementStack.handleParsedItem(mParsedItem);
				if (mParsedItem.isStartElement(W_P_PR)) {
					if (parseParams.wtgFile != null) {
						WordXmlUtils.parseParagraphProperties(mTokenizer, mParsedItem, mNumbersPart,
							mStylesPart, mFontsPart, mLocalParaFormat, mLocalEopCharFormat, mLocalTrackedParaInfo);
						if ((mLocalParaFormat.usedMembers & 0x100) != 0) // style index set
							paraStyleIndex = mLocalParaFormat.styleIndex;
						else
							paraStyleIndex = -1;
					} else
						mTokenizer.skipElement();
				} else if (mParsedItem.isStartElement(W_R)) { // start of run
					mLocalCharFormat.zero();
					mLocalTrackedCharFormat.zero();
					// Run start position, for example 107 for a run after 7 characters of a
					// paragraph starting at 100.
					mLocalTrackedCharFormat.startCp = parseParams.paraStartOffset + parseParams.charCount;
					while (mTokenizer.parseItem(mParsedItem)) {
						char wChar = 0;
						if (parseParams.elementStack != null && !mParsedItem.isStartElement(W_R_PR))
							parseParams.elementStack.handleParsedItem(mParsedItem);
						if (mParsedItem.isStartElement(W_R_PR)) {
							if (parseParams.wtgFile != null)
								WordXmlUtils.parseCharacterProperties(mTokenizer, mParsedItem, mStylesPart,
									mFontsPart, mLocalCharFormat, mLocalTrackedCharFormat, null, null);
							else
								mTokenizer.skipElement();
						} else if (mParsedItem.isStartElement(W_T) || mParsedItem.isStartElement(W_INSTR_TEXT) ||
							mParsedItem.isStartElement(W_DEL_TEXT) || mParsedItem.isStartElement(W_DEL_INSTR_TEXT)) { // text
							parseParams.initialParseItem = mParsedItem;
							parseText(parseParams, textBuffer);
						} else if (mParsedItem.isEndElement(W_R)) { // end of run
							if (parseParams.wtgFile != null)
								translateCharFormat(parseParams, paraStyleIndex, mLocalCharFormat, mLocalTrackedCharFormat);
							break;
						} else if (mParsedItem.isStartElement(W_PICT) || mParsedItem.isStartElement(W_OBJECT) ||
								   mParsedItem.isStartElement(W_DRAWING)) { // picture
							// The start byte is taken before parsePictObjectDrawing consumes the
							// element. The span passed to the stack runs from there to the item
							// current afterwards.
							int offset = mParsedItem.startByte;
							char pictChar = parsePictObjectDrawing(mLocalGraphic);
							if (parseParams.wtgFile != null) {
								if (pictChar == WtgChars.GRAPHIC) { // graphic
									int graphicType;
									// Stays unsupported when there is no target, no content type, or a type
									// not listed.
									graphicType = WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED;
									if (mLocalGraphic.target != null) {
										String contentType = parseParams.parseDataObjects.contentTypes.getContentType(mLocalGraphic.target);
										if (contentType == null)
											graphicType = WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED;
										else if (contentType.equals("image/jpeg"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_JPEG;
										else if (contentType.equals("image/png"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_PNG;
										else if (contentType.equals("image/x-wmf"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_WMF;
										else if (contentType.equals("image/x-emf"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_EMF;
										else if (contentType.equals("image/x-pcz"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_PICT;
										else if (contentType.equals("application/vnd.openxmlformats-officedocument.drawingml.chart+xml"))
											graphicType = WordToGoFile.GRAPHIC_TYPE_CHART;
										else
											graphicType = WordToGoFile.GRAPHIC_TYPE_UNSUPPORTED;
									}
									// Each graphic writes four ints: its index into
									// graphicTargets, its type, its width and its height. The
									// index is read before the target is added, so the first
									// graphic gets 0 and records stay parallel.
									parseParams.parseDataObjects.graphicOffsets.addElement(parseParams.paraStartOffset + parseParams.charCount);
									parseParams.parseDataObjects.graphicData.writeInt(parseParams.parseDataObjects.graphicTargets.size());
									parseParams.parseDataObjects.graphicData.writeInt(graphicType);
									parseParams.parseDataObjects.graphicData.writeInt(mLocalGraphic.width);
									parseParams.parseDataObjects.graphicData.writeInt(mLocalGraphic.height);
									parseParams.parseDataObjects.graphicTargets.addElement(mLocalGraphic.target);
								} else if (pictChar == WtgChars.TEXTBOX_REF && parseParams.wtgFile != null) { // textbox
									WdTXBXS txbxs = new WdTXBXS();
									// The lid is 1-based: one more than the entries already
									// present, so the first text box gets 1. The same lid goes to
									// mTextboxRefData.
									txbxs.lid = parseParams.parseDataObjects.textboxesRefPlex.getEntryCount() + 1;
									parseParams.parseDataObjects.textboxStarts.addElement(mLocalGraphic.tbStartByte);
									parseParams.parseDataObjects.textboxLens.addElement(mLocalGraphic.tbEndByte - mLocalGraphic.tbStartByte);
									parseParams.parseDataObjects.textboxTextFlow.addElement(mLocalGraphic.tbTextFlow);
									parseParams.parseDataObjects.textboxesRefPlex.appendRawData(parseParams.paraStartOffset + parseParams.charCount, txbxs);
									parseParams.wtgFile.mTextboxRefData.writeInt(txbxs.lid);
								}
							}
							if (parseParams.elementStack != null) {
								parseParams.elementStack.handleChar(pictChar, offset, mParsedItem.endByte - offset);
								parseParams.elementStack.handleParsedItem(mParsedItem);
							}
							if (textBuffer != null)
								textBuffer.append(pictChar);
							// A picture or text box counts as one character even when no file is
							// being built.
							parseParams.charCount++;
						} else if (mParsedItem.isEmptyElement(W_TAB)) { // tab
							wChar = WtgChars.TAB;
						} else if (mParsedItem.isEmptyElement(W_PTAB)) { // position tab
							wChar = WtgChars.ABS_POS_TAB;
						} else if (mParsedItem.isEmptyElement(W_BR)) { // break
							int index;
							wChar = WtgChars.SOFT_RETURN;
							index = mParsedItem.getAttrIndex(W_TYPE);
							// Only page and column breaks become PAGE_BREAK. A missing or other type
							// gives SOFT_RETURN.
							if (index != -1 && (mParsedItem.isAttrValue(index, PAGE) || mParsedItem.isAttrValue(index, COLUMN)))
								wChar = WtgChars.PAGE_BREAK;
						} else if (mParsedItem.isEmptyElement(W_CR)) { // carriage return (equivalent to a break)
							wChar = WtgChars.SOFT_RETURN;
						} else if (mParsedItem.isEmptyElement(W_FOOTNOTE_REF)) { // footnote reference mark
							wChar = WtgChars.FOOTNOTE_REF;
						} else if (mParsedItem.isEmptyElement(W_ENDNOTE_REF)) { // endnote reference mark
							wChar = WtgChars.ENDNOTE_REF;
						} else if (mParsedItem.isEmptyElement(W_ANNOTATION_REF)) { // comment reference mark
							wChar = WtgChars.COMMENT_REF;
						} else if (mParsedItem.isEmptyElement(W_FOOTNOTE_REFERENCE)) { // footnote reference
							// The *_REFERENCE forms are also registered through
							// handleReferenceMarker. The *_REF marks above only emit a character.
							wChar = WtgChars.FOOTNOTE_REF;
							if (parseParams.wtgFile != null)
								handleReferenceMarker(mParsedItem, wChar, parseParams);
						} else if (mParsedItem.isEmptyElement(W_ENDNOTE_REFERENCE)) { // endnote reference
							wChar = WtgChars.ENDNOTE_REF;
							if (parseParams.wtgFile != null)
								handleReferenceMarker(mParsedItem, wChar, parseParams);
						} else if (mParsedItem.isEmptyElement(W_COMMENT_REFERENCE)) { // comment reference
							wChar = WtgChars.COMMENT_REF;
							if (parseParams.wtgFile != null)
								handleReferenceMarker(mParsedItem, wChar, parseParams);
						} else if (mParsedItem.isStartOrEmptyElement(W_FLD_CHAR)) { // begin, separator, or end of field
							int index;
							char fieldChar;

							// A missing or unrecognised type still appends and counts a character,
							// with value 0.
							fieldChar = 0;
							index = mParsedItem.getAttrIndex(W_FLD_CHAR_TYPE);
							if (index != -1) {
								if (mParsedItem.isAttrValue(index, BEGIN))
									fieldChar = WtgChars.FIELD_BEGIN;
								else if (mParsedItem.isAttrValue(index, SEPARATE))
									fieldChar = WtgChars.FIELD_SEPARATOR;
								else if (mParsedItem.isAttrValue(index, END))
									fieldChar = WtgChars.FIELD_END;
							}
							if (parseParams.wtgFile != null)
								addFieldChar(parseParams.paraStartOffset + parseParams.charCount, fieldChar, parseParams.parseDataObjects);
							int fieldStartByte, fieldEndByte;
							fieldStartByte = mParsedItem.startByte;
							fieldEndByte = mParsedItem.endByte;
							// A non-empty fldChar is skipped in both the tokenizer and the element
							// stack so they stay aligned. Its span then ends at the skipped
							// element's end.
							if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
								fieldEndByte = mTokenizer.skipElement();
								if (parseParams.elementStack != null)
									parseParams.elementStack.skipElement();
							}
							if (textBuffer != null)
								textBuffer.append(fieldChar);
							parseParams.charCount++;
							if (parseParams.elementStack != null)
								parseParams.elementStack.handleChar(fieldChar, fieldStartByte, fieldEndByte - fieldStartByte);
						} else if (mParsedItem.isEmptyElement(W_SYM)) { // symbol
							int fontIndex, charIndex;
							char symbolChar;
							
							fontIndex = mParsedItem.getAttrIndex(W_FONT);
							charIndex = mParsedItem.getAttrIndex(W_CHAR);
							// A sym lacking either attribute becomes the 0x06 field placeholder
							// instead. Otherwise the pending format is flushed first, so the
							// symbol font covers only this one character.
							if (fontIndex != -1 && charIndex != -1) {
								if (parseParams.wtgFile != null)
									translateCharFormat(parseParams, paraStyleIndex, mLocalCharFormat, mLocalTrackedCharFormat);
								mLocalCharFormat.symbolFontIndex = mFontsPart.getIndexFromName(
									XmlUtils.getAttrValueBytes(mParsedItem, fontIndex),
									0, mParsedItem.attrValueLen[fontIndex]);
								mLocalCharFormat.usedMembers |= 0x80; // symbol font set
								symbolChar = (char)XmlUtils.parseHexAttrValue(mParsedItem, charIndex);
								// Drops the 0xf000 bits, so 0xF0D2 and 0x00D2 are treated alike.
								symbolChar &= ~0xf000;
								switch (symbolChar) {
								case 0x00d2:
								case 0x00e2:
									symbolChar = 0x00ae; // registered symbol
									mLocalCharFormat.symbolFontIndex = 0;
									mLocalCharFormat.usedMembers &= ~0x80;
									break;

								case 0x00d3:
								case 0x00e3:
									symbolChar = 0x00a9; // copyright symbol
									mLocalCharFormat.symbolFontIndex = 0;
									mLocalCharFormat.usedMembers &= ~0x80;
									break;

								case 0x00d4:
								case 0x00e4:
									symbolChar = 0x2122; // trademark symbol
									mLocalCharFormat.symbolFontIndex = 0;
									mLocalCharFormat.usedMembers &= ~0x80;
									break;
								}
								if (parseParams.elementStack != null)
									parseParams.elementStack.handleChar(symbolChar, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
								if (textBuffer != null)
									textBuffer.append(symbolChar);
								parseParams.charCount++;
								// A second flush covers the symbol alone. The symbol font is then
								// cleared so later characters in the run do not inherit it.
								if (parseParams.wtgFile != null)
									translateCharFormat(parseParams, paraStyleIndex, mLocalCharFormat, mLocalTrackedCharFormat);
								mLocalCharFormat.symbolFontIndex = 0;
								mLocalCharFormat.usedMembers &= ~0x80;
							} else
								wChar = WtgChars.UNSUPPORTED_FEATURE; // field
						} else if (mParsedItem.isEmptyElement(W_NO_BREAK_HYPHEN)) { // no-break hyphen
							// A no-break hyphen is stored as a plain '-'.
							wChar = '-';
						} else if (mParsedItem.isEmptyElement(W_SOFT_HYPHEN)) { // soft hyphen
							wChar = WtgChars.NON_DISPLAYABLE_CHAR;
						} else if (mParsedItem.isEmptyElement(W_CONTINUATION_SEPARATOR) ||
								   mParsedItem.isEmptyElement(W_SEPARATOR) ||
								   mParsedItem.isEmptyElement(W_DAY_LONG) ||
								   mParsedItem.isEmptyElement(W_DAY_SHORT) ||
								   mParsedItem.isEmptyElement(W_MONTH_LONG) ||
								   mParsedItem.isEmptyElement(W_MONTH_SHORT) ||
								   mParsedItem.isEmptyElement(W_PG_NUM) ||
								   mParsedItem.isEmptyElement(W_YEAR_LONG) ||
								   mParsedItem.isEmptyElement(W_YEAR_SHORT)) {
							wChar = WtgChars.UNSUPPORTED_FEATURE; // field
						} else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
							mTokenizer.skipElement();
							if (parseParams.elementStack != null)
								parseParams.elementStack.skipElement();
						}
						// 0 means the item produced no character.
						if (wChar != 0) {
							if (parseParams.elementStack != null)
								parseParams.elementStack.handleChar(wChar, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
							if (textBuffer != null)
								textBuffer.append(wChar);
							parseParams.charCount++;
						}
					}
				} else if (mParsedItem.isEndElement(W_P)) { // end of paragraph
					break;
				} else if (mParsedItem.isEmptyElement(W_BOOKMARK_START) && parseParams.wtgFile != null) { // start bookmark
					handleBookmarkStart(parseParams.parseDataObjects, mParsedItem, parseParams.paraStartOffset + parseParams.charCount);
				} else if (mParsedItem.isEmptyElement(W_BOOKMARK_END) && parseParams.wtgFile != null) { // end bookmark
					handleBookmarkEnd(parseParams.parseDataObjects, mParsedItem, parseParams.paraStartOffset + parseParams.charCount);
				} else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_START) && parseParams.wtgFile != null) { //comment start
					// Comment range ids only feed the maximum comment id.
					int index = mParsedItem.getAttrIndex(W_ID);
					if (index != -1)
						parseParams.parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(mParsedItem, index));
				} else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_END) && parseParams.wtgFile != null) { // comment end
					int index = mParsedItem.getAttrIndex(W_ID);
					if (index != -1)
						parseParams.parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(mParsedItem, index));
				} else if (mParsedItem.isStartElement(W_FLD_SIMPLE) || mParsedItem.isStartElement(W_HYPERLINK)) { // start of field or hyperlink
					// fldSimple and hyperlink emit the begin and separator marks at once, so the
					// contained runs form the field result. The marks land at positions n and n+1,
					// and both carry the opening element's byte span.
					if (parseParams.wtgFile != null)
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, WtgChars.FIELD_BEGIN, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append(WtgChars.FIELD_BEGIN);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar(WtgChars.FIELD_BEGIN, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
					if (parseParams.wtgFile != null)
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, WtgChars.FIELD_SEPARATOR, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append(WtgChars.FIELD_SEPARATOR);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar(WtgChars.FIELD_SEPARATOR, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
					// Flushes an empty format so the marks just emitted get default formatting.
					if (parseParams.wtgFile != null) {
						mLocalCharFormat.zero();
						mLocalTrackedCharFormat.zero();
						translateCharFormat(parseParams, paraStyleIndex, mLocalCharFormat, mLocalTrackedCharFormat);
					}
				} else if (mParsedItem.isEndElement(W_FLD_SIMPLE) || mParsedItem.isEndElement(W_HYPERLINK)) { // end of field or hyperlink
					// The closing tag supplies the end mark that pairs with the begin and
					// separator above.
					if (parseParams.wtgFile != null)
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, WtgChars.FIELD_END, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append(WtgChars.FIELD_END);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar(WtgChars.FIELD_END, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
					if (parseParams.wtgFile != null) {
						mLocalCharFormat.zero();
						mLocalTrackedCharFormat.zero();
						translateCharFormat(parseParams, paraStyleIndex, mLocalCharFormat, mLocalTrackedCharFormat);
					}
				} else if (mParsedItem.isStartElement(W_INS)) { // inserted text
					// A tracked insertion spans from here to the matching end tag's position. The
					// author is added to the file and referenced by id.
					if (parseParams.wtgFile != null) {
						WordXmlUtils.parseTrackedElement(mParsedItem, mLocalTrackedElement);
						parseParams.parseDataObjects.checkMaxTrackId(mLocalTrackedElement.id);
						int authorId = DataUtils.addAuthor(parseParams.wtgFile, mLocalTrackedElement.author);
						parseParams.parseDataObjects.trackInsert.handleStart(parseParams.paraStartOffset + parseParams.charCount, authorId, mLocalTrackedElement.date);
					}
				} else if (mParsedItem.isEndElement(W_INS)) { // end inserted text
					if (parseParams.wtgFile != null)
						parseParams.parseDataObjects.trackInsert.handleEnd(parseParams.paraStartOffset + parseParams.charCount);
				} else if (mParsedItem.isStartElement(W_DEL)) { // deleted text
					if (parseParams.wtgFile != null) {
						WordXmlUtils.parseTrackedElement(mParsedItem, mLocalTrackedElement);
						parseParams.parseDataObjects.checkMaxTrackId(mLocalTrackedElement.id);
						int authorId = DataUtils.addAuthor(parseParams.wtgFile, mLocalTrackedElement.author);
						parseParams.parseDataObjects.trackDelete.handleStart(parseParams.paraStartOffset + parseParams.charCount, authorId, mLocalTrackedElement.date);
					}
				} else if (mParsedItem.isEndElement(W_DEL)) { // ended deleted text
					if (parseParams.wtgFile != null)
						parseParams.parseDataObjects.trackDelete.handleEnd(parseParams.paraStartOffset + parseParams.charCount);
				}
			}
		}
		// Runs on any loop exit, including end of input. The span is that of the last parsed item,
		// normally the w:p end tag.
		if (parseParams.elementStack != null)
			parseParams.elementStack.handleChar('\r', mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
		if (textBuffer != null)
			textBuffer.append('\r');
		parseParams.charCount++;
		if (parseParams.wtgFile != null) {
			int paraEndCp;
			// Position of the paragraph mark itself. For example, paraStartOffset 100 with
			// charCount 8 gives 107.
			paraEndCp = parseParams.paraStartOffset + parseParams.charCount - 1;
			mLocalTrackedParaInfo.eopFormat.startCp = paraEndCp;
			// The paragraph-mark format must have its startCp set before it is translated.
			translateParaFormat(parseParams, mLocalParaFormat, mLocalTrackedParaInfo);
			translateCharFormat(parseParams, paraStyleIndex, mLocalEopCharFormat, mLocalTrackedParaInfo.eopFormat);
			// A tracked change on the mark covers exactly one character, from paraEndCp to
			// paraEndCp + 1.
			if (mLocalTrackedParaInfo.eopInsert.author != null) { // EOP inserted
				int authorId = DataUtils.addAuthor(parseParams.wtgFile, mLocalTrackedParaInfo.eopInsert.author);
				parseParams.parseDataObjects.trackInsert.handleStart(paraEndCp, authorId, mLocalTrackedParaInfo.eopInsert.date);
				parseParams.parseDataObjects.trackInsert.handleEnd(paraEndCp + 1);
			}
			if (mLocalTrackedParaInfo.eopDelete.author != null) { // EOP deleted
				int authorId = DataUtils.addAuthor(parseParams.wtgFile, mLocalTrackedParaInfo.eopDelete.author);
				parseParams.parseDataObjects.trackDelete.handleStart(paraEndCp, authorId, mLocalTrackedParaInfo.eopDelete.date);
				parseParams.parseDataObjects.trackDelete.handleEnd(paraEndCp + 1);
			}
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

    /**
     * Reads the text under the current element and appends the decoded characters to textBuffer if
     * one is given. Every kept character adds one to charCount. Decoding errors throw
     * WordToGoException.
     */
    private void parseText(ParaParseParams parseParams, StringBuffer textBuffer) {
        int startNestingLevel = parseParams.initialParseItem.nestingLevel;
        int nonWhiteSpaceCount = 0;
        int trailingWhiteSpaceCount = 0;
        char wChar = 0;
        int attrIndex = parseParams.initialParseItem.getAttrIndex(XML_SPACE);
        boolean doPreserveSpace = attrIndex != -1 && parseParams.initialParseItem.isAttrValue(attrIndex, PRESERVE);
        while (this.mTokenizer.parseItem(this.mParsedItem)) {
            if (parseParams.elementStack != null) {
                parseParams.elementStack.handleParsedItem(this.mParsedItem);
            }
            if (this.mParsedItem.type == XmlTokenizer.Item.TEXT) {
                byte[] rawText = this.mParsedItem.rawData;
                int rawTextEnd = this.mParsedItem.rawDataPos + this.mParsedItem.rawDataLen;
                int i;
                int len;
                for (i = this.mParsedItem.rawDataPos; i < rawTextEnd; i += len) {
                    byte ch = rawText[i];
                    len = 1;
                    boolean isValidChar = true;
                    if (XmlTokenizer.isXMLWhiteSpace(ch)) {
                        // Leading white space is dropped unless space is preserved; CR is always dropped
                        if (ch != 13 && (doPreserveSpace || nonWhiteSpaceCount > 0)) {
                            // LF always becomes a space. A tab becomes a space unless space is
                            // preserved.
                            if (ch != 10 && (ch != 9 || doPreserveSpace)) {
                                wChar = (char) ch;
                            } else {
                                wChar = ' ';
                            }
                            trailingWhiteSpaceCount++;
                        } else {
                            isValidChar = false;
                        }
                    } else {
                        if (ch == 38) {
                            // len covers the whole entity, e.g. "&amp;" gives len 5, so the loop
                            // steps past it in one go.
                            len = XmlUtils.getEntityLength(rawText, i, rawTextEnd - i);
                            wChar = XmlUtils.resolveEntity(rawText, i, len);
                        } else if ((ch & 0x80) == 0) {
                            wChar = (char) ch;
                        } else {
                            // UTF-8 multi-byte sequence
                            if ((ch & 0x40) == 0) {
                                throw new WordToGoException(WordToGoErrors.INVALID_XML_MULTIBYTE_SEQUENCE);
                            }
                            if ((ch & 0x20) == 0) {
                                // Two-byte UTF-8 takes five bits from the lead byte and six from
                                // the next, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                                wChar = (char) (rawText[i + 1] & 0x3f);
                                wChar = (char) ((ch & 0x1f) << 6 | wChar);
                                len = 2;
                            } else if ((ch & 0x10) == 0) {
                                // Three-byte UTF-8 takes 4 + 6 + 6 bits, e.g. E2 82 AC gives
                                // 0x20AC.
                                wChar = (char) (rawText[i + 2] & 0x3f);
                                wChar = (char) ((rawText[i + 1] & 0x3f) << 6 | wChar);
                                wChar = (char) ((ch & 0xf) << 12 | wChar);
                                len = 3;
                                // Map private-use symbol range 0xF0xx down to 0x00xx
                                if ((0xff00 & wChar) == 61440) {
                                    // For example 0xF0A7 becomes 0x00A7.
                                    wChar = (char) (~0xff00 & wChar);
                                }
                            } else if ((ch & 8) == 0) {
                                // Four-byte sequences are skipped as a whole and replaced by a
                                // single '_', so charCount still grows by one.
                                wChar = '_';
                                len = 4;
                            } else {
                                // Lead bytes with bit 2 also set are rejected; the remaining ones
                                // are taken as five-byte sequences and become '_'.
                                if ((ch & 4) != 0) {
                                    throw new WordToGoException(WordToGoErrors.INVALID_XML_MULTIBYTE_SEQUENCE);
                                }
                                wChar = '_';
                                len = 5;
                            }
                        }
                        trailingWhiteSpaceCount = 0;
                        nonWhiteSpaceCount++;
                    }
                    if (isValidChar) {
                        if (parseParams.elementStack != null) {
                            // The element stack gets each character with its source byte offset
                            // and the number of bytes it used.
                            parseParams.elementStack.handleChar(wChar,
                                    this.mParsedItem.startByte + (i - this.mParsedItem.rawDataPos), len);
                        }
                        if (textBuffer != null) {
                            textBuffer.append(wChar);
                        }
                        parseParams.charCount++;
                    }
                }
                // An entity or multi-byte sequence that runs past the end of this text item leaves
                // i beyond rawTextEnd.
                if (i > rawTextEnd) {
                    throw new WordToGoException(WordToGoErrors.INVALID_XML_MULTIBYTE_SEQUENCE);
                }
                // Without preserved space, white space at the end of this text item is removed
                // from both charCount and the buffer. The count is reset only by a non-white
                // character.
                if (!doPreserveSpace && trailingWhiteSpaceCount > 0) {
                    parseParams.charCount -= trailingWhiteSpaceCount;
                    if (textBuffer != null) {
                        textBuffer.setLength(textBuffer.length() - trailingWhiteSpaceCount);
                    }
                }
                continue;
            }
            // A non-text item at the starting nesting level ends the run, so only text nested
            // inside the start element is read.
            if (this.mParsedItem.nestingLevel == startNestingLevel) {
                break;
            }
        }
    }

    /**
     * Appends one field mark: its offset goes to fieldOffsets, and six bytes (type, variant, int
     * extra) go to fieldData. Type 1 marks 19, which opens a field; type 2 marks 20; type 3 marks
     * 21, which closes one.
     */
    private void addFieldChar(int offset, char ch, ParseDataObjects parseDataObjs) throws EOFException {
        byte type = 0;
        byte variant = 0;
        int fieldExtra = -1;
        switch (ch) {
            case 19:
                type = 1;
                parseDataObjs.fieldNesting++;
                if (this.mParsedItem.isStartOrEmptyElement(W_FLD_CHAR)) {
                    variant = 7;
                } else {
                    String link = null;
                    if (this.mParsedItem.isStartElement(W_FLD_SIMPLE)) {
                        int instrIndex = this.mParsedItem.getAttrIndex(W_INSTR);
                        if (instrIndex != -1) {
                            link = XmlUtils.getAttrValueString(this.mParsedItem, instrIndex);
                            variant = 4;
                        }
                    } else if (this.mParsedItem.isStartElement(W_HYPERLINK)) {
                        int anchorIndex = this.mParsedItem.getAttrIndex(W_ANCHOR);
                        if (anchorIndex != -1) {
                            link = XmlUtils.getAttrValueString(this.mParsedItem, anchorIndex);
                            variant = 5;
                        } else {
                            int idIndex = this.mParsedItem.getAttrIndex(R_ID);
                            if (idIndex != -1) {
                                byte[] relID = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                                link = this.mRelPart.getRelationshipPathById(relID, false);
                                variant = 6;
                            }
                        }
                    }
                    // extra is the index of this link in fieldUrls. The link is added even when
                    // null, so the indices stay in step with the begin marks.
                    fieldExtra = parseDataObjs.fieldUrls.size();
                    parseDataObjs.fieldUrls.addElement(link);
                }
                break;
            case 20:
                type = 2;
                break;
            case 21:
                type = 3;
                // A close while outer fields are still open gets variant 1.
                int count = parseDataObjs.fieldNesting - 1;
                parseDataObjs.fieldNesting = count;
                if (count > 0) {
                    variant = 1;
                }
                break;
            default:
                break;
        }
        parseDataObjs.fieldOffsets.addElement(offset);
        DataBuffer dataBuffer = parseDataObjs.fieldData;
        dataBuffer.writeByte(type);
        dataBuffer.writeByte(variant);
        dataBuffer.writeInt(fieldExtra);
    }

    /**
     * Returns UNSUPPORTED_FEATURE and clears the result unless exactly one image, text box, blip
     * or chart was found. A single image, blip or chart gives GRAPHIC and a text box gives
     * TEXTBOX_REF. Scanning stops at the first item at or above the starting depth.
     */
    private char parsePictObjectDrawing(TransGraphic result) {
        int objCount = 0;
        int objWidth = 0;
        int objHeight = 0;
        String vShapeStyle = null;
        int startDepth = this.mParsedItem.nestingLevel;
        char objType = WtgChars.UNSUPPORTED_FEATURE;
        result.reset();
        while (this.mTokenizer.parseItem(this.mParsedItem) && this.mParsedItem.nestingLevel > startDepth) {
            if (this.mParsedItem.isStartElement(V_SHAPE)) {
                int styleIndex = this.mParsedItem.getAttrIndex(STYLE);
                if (styleIndex != -1) {
                    vShapeStyle = XmlUtils.getAttrValueString(this.mParsedItem, styleIndex);
                }
            } else if (this.mParsedItem.isEmptyElement(V_IMAGEDATA)) {
                objCount++;
                if (objCount == 1) {
                    if (vShapeStyle != null) {
                        Hashtable<String, String> shapeStyleHash = parseProperty(vShapeStyle);
                        if (shapeStyleHash.containsKey("width") && shapeStyleHash.containsKey("height")) {
                            result.width = convertToTWIP(shapeStyleHash.get("width"));
                            result.height = convertToTWIP(shapeStyleHash.get("height"));
                        }
                    }
                    objType = WtgChars.GRAPHIC;
                    int idIndex = this.mParsedItem.getAttrIndex(R_ID);
                    if (idIndex != -1) {
                        byte[] id = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                        result.target = this.mRelPart.getRelationshipPathById(id, true);
                    }
                }
            } else if (this.mParsedItem.isStartElement(V_TEXTBOX)) {
                objCount++;
                if (objCount == 1) {
                    objType = WtgChars.TEXTBOX_REF;
                }
                int styleIndex = this.mParsedItem.getAttrIndex(STYLE);
                if (styleIndex >= 0) {
                    String styleValue = XmlUtils.getAttrValueString(this.mParsedItem, styleIndex);
                    Hashtable<String, String> propertyHash = parseProperty(styleValue);
                    if (propertyHash.containsKey("layout-flow") && !propertyHash.get("layout-flow").equals("horizontal")) {
                        result.tbTextFlow = 1;
                    }
                }
                // This consumes everything through the end of v:textbox. Nested text boxes are
                // skipped, and only the byte range of w:txbxContent is kept.
                while (this.mTokenizer.parseItem(this.mParsedItem)) {
                    if (this.mParsedItem.isStartElement(W_TXBX_CONTENT)) {
                        result.tbStartByte = this.mParsedItem.startByte;
                        result.tbEndByte = this.mTokenizer.skipElement();
                    } else if (this.mParsedItem.isStartElement(V_TEXTBOX)) {
                        this.mTokenizer.skipElement();
                    } else if (this.mParsedItem.isEndElement(V_TEXTBOX)) {
                        break;
                    }
                }
            } else if (this.mParsedItem.isStartOrEmptyElement(A_BLIP)) {
                objCount++;
                if (objCount == 1) {
                    objType = WtgChars.GRAPHIC;
                    int idIndex = this.mParsedItem.getAttrIndex(R_EMBED);
                    if (idIndex != -1) {
                        byte[] id = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                        result.target = this.mRelPart.getRelationshipPathById(id, true);
                    }
                }
            } else if (this.mParsedItem.isEmptyElement(A_EXT)) {
                // Sizes are in EMUs; 635 EMUs make one twip
                int widthIndex = this.mParsedItem.getAttrIndex(CX);
                int heightIndex = this.mParsedItem.getAttrIndex(CY);
                if (widthIndex != -1 && heightIndex != -1) {
                    result.width = XmlUtils.parseIntAttrValue(this.mParsedItem, widthIndex) / 635;
                    result.height = XmlUtils.parseIntAttrValue(this.mParsedItem, heightIndex) / 635;
                }
            } else if (this.mParsedItem.isStartOrEmptyElement(XmlStringConstants.WP_EXTENT)) {
                // The extent is only used by a chart element that follows it.
                objWidth = XmlUtils.parseIntAttrValue(this.mParsedItem, this.mParsedItem.getAttrIndex(CX)) / 635;
                objHeight = XmlUtils.parseIntAttrValue(this.mParsedItem, this.mParsedItem.getAttrIndex(CY)) / 635;
            } else if (this.mParsedItem.isStartOrEmptyElement(XmlChartConstants.CHART_ELEMENT)) {
                int idIndex = this.mParsedItem.getAttrIndex(R_ID);
                if (idIndex >= 0) {
                    objType = WtgChars.GRAPHIC;
                    byte[] id = XmlUtils.getAttrValueBytes(this.mParsedItem, idIndex);
                    result.target = this.mRelPart.getRelationshipPathById(id, true);
                    result.width = objWidth;
                    result.height = objHeight;
                    objCount++;
                }
            }
        }
        if (objCount != 1) {
            result.reset();
            return WtgChars.UNSUPPORTED_FEATURE;
        }
        return objType;
    }

    /**
     * Splits a style string such as "width:72pt;height:36pt" into {width=72pt, height=36pt}.
     * Segments without ':' are dropped, nothing is trimmed, and a later duplicate key overwrites
     * an earlier one.
     */
    private Hashtable<String, String> parseProperty(String propertyStr) {
        String key = null;
        Hashtable<String, String> hash = new Hashtable<>();
        int prev = 0;
        for (int i = 0; i <= propertyStr.length(); i++) {
            if (i == propertyStr.length() || propertyStr.charAt(i) == ';') {
                if (key != null) {
                    hash.put(key, propertyStr.substring(prev, i));
                    prev = i + 1;
                    key = null;
                }
            } else if (propertyStr.charAt(i) == ':') {
                key = propertyStr.substring(prev, i);
                prev = i + 1;
            }
        }
        return hash;
    }

    /**
     * Handles only "pt" and "in" suffixes; anything else, or a string of two characters or fewer,
     * gives 0. The number is truncated before scaling, so "72pt" gives 1440 but "1.5in" also gives
     * 1440. A non-numeric prefix throws NumberFormatException.
     */
    private int convertToTWIP(String value) {
        int intValue = 0;
        if (value.length() > 2) {
            if (value.charAt(value.length() - 2) == 'p' && value.charAt(value.length() - 1) == 't') {
                float floatValue = Float.parseFloat(value.substring(0, value.length() - 2));
                intValue = ((int) floatValue) * 20;
            } else if (value.charAt(value.length() - 2) == 'i' && value.charAt(value.length() - 1) == 'n') {
                float floatValue2 = Float.parseFloat(value.substring(0, value.length() - 2));
                intValue = ((int) floatValue2) * 1440;
            }
        }
        return intValue;
    }

    private void translateParaFormat(ParaParseParams ppp, TransParaFormat formatChanges, TrackedParaInfo trackingInfo) {
        DataBuffer wtgParaData = ppp.wtgFile.mParaData;
        // Unless bit 256 is set in usedMembers, the working format first starts from the styles
        // part's default paragraph format.
        if ((formatChanges.usedMembers & 256) == 0) {
            this.mStylesPart.getDefaultParaFormat(this.mLocalFinalParaFormat);
        }
        DataUtils.applyParaFormatChain(this.mLocalFinalParaFormat, formatChanges, ppp.wtgFile);
        int formatIndex = DataUtils.addParaFormat(ppp.wtgFile, this.mLocalFinalParaFormat);
        SparseParaFormat paraFormat = ppp.wtgFile.mParaFormats[formatIndex];
        // Each paragraph adds a 12-byte record: flags (short), list level (byte), a pad byte,
        // abstract list index (int), list index (short), and format index (short). Non-list
        // paragraphs leave all of these except the level and the format index as skipped bytes.
        wtgParaData.setLength(wtgParaData.getLength() + 12);
        if (paraFormat.listIndex > 0) {
            int absIndex = this.mNumbersPart.getAbstractListIndex(paraFormat.listIndex);
            int flags = 0;
            int[] absListIndexes = ppp.parseDataObjects.abstractListIndexes.getArray();
            int i = ppp.parseDataObjects.abstractListIndexes.size() - 1;
            // The search runs from the newest entry back; a list is recorded the first time one of
            // its paragraphs appears.
            while (i >= 0 && absListIndexes[i] != absIndex) {
                i--;
            }
            // First paragraph seen for this abstract list
            if (i < 0) {
                flags |= 4;
                ppp.parseDataObjects.abstractListIndexes.addElement(absIndex);
            }
            wtgParaData.writeShort(flags);
            wtgParaData.writeByte(paraFormat.listLevel);
            wtgParaData.skipBytes(1);
            wtgParaData.writeInt(absIndex);
            wtgParaData.writeShort(paraFormat.listIndex);
        } else {
            wtgParaData.skipBytes(2);
            wtgParaData.writeByte(paraFormat.listLevel);
            wtgParaData.skipBytes(7);
        }
        ppp.wtgFile.mParaData.writeShort(formatIndex);
        // The paragraph's offset is its start plus the characters already counted.
        ppp.wtgFile.mParaOffsets.addElement(ppp.paraStartOffset + ppp.charCount);
    }

    private void translateCharFormat(ParaParseParams ppp, int paraStyle, SparseCharFormat formatChanges, TrackedCharFormat trackingInfo) {
        int paraStyleCharIndex = -1;
        // A run is recorded only when the offset differs from the last recorded one, so a second
        // change at the same offset is ignored. mCharOffsets must not be empty.
        if (ppp.paraStartOffset + ppp.charCount != ppp.wtgFile.mCharOffsets.lastElement()) {
            if (paraStyle != -1) {
                // The paragraph style's character format is the base of the chain; -1 means there
                // is none.
                paraStyleCharIndex = ppp.wtgFile.mStyles[paraStyle].charFormatIndex;
            }
            DataUtils.applyCharFormatChain(this.mLocalFinalCharFormat, paraStyleCharIndex, formatChanges, ppp.wtgFile);
            int charFormatIndex = DataUtils.addCharFormat(ppp.wtgFile, this.mLocalFinalCharFormat);
            ppp.wtgFile.mCharData.writeShort(charFormatIndex);
            ppp.wtgFile.mCharOffsets.addElement(ppp.paraStartOffset + ppp.charCount);
        }
    }

    /**
     * specialChar 2, 3 and 4 choose footnotes, endnotes and comments. The point is added at the
     * current offset whether or not w:id is present.
     */
    private void handleReferenceMarker(XmlTokenizer.Item parsedItem, char specialChar, ParaParseParams ppp) throws EOFException {
        Vector refIDs = null;
        PointPlex refPlex = null;
        switch (specialChar) {
            case 2:
                refPlex = ppp.parseDataObjects.footnotesRefPlex;
                refIDs = ppp.parseDataObjects.footnoteIDs;
                break;
            case 3:
                refPlex = ppp.parseDataObjects.endnotesRefPlex;
                refIDs = ppp.parseDataObjects.endnoteIDs;
                break;
            case 4:
                refPlex = ppp.parseDataObjects.commentsRefPlex;
                refIDs = ppp.parseDataObjects.commentIDs;
                break;
            default:
                break;
        }
        refPlex.appendRawData(ppp.paraStartOffset + ppp.charCount, null);
        int idIndex = parsedItem.getAttrIndex(W_ID);
        if (idIndex != -1) {
            if (specialChar == 4) {
                // Comment IDs are also passed to checkMaxCommentId before being stored.
                ppp.parseDataObjects.checkMaxCommentId(XmlUtils.getAttrValueBytes(parsedItem, idIndex));
            }
            refIDs.addElement(XmlUtils.getAttrValueBytes(parsedItem, idIndex));
        }
    }

    /**
     * Reads up to the end of w:tblPr and returns the last w:tblInd width, or 0 if none appears.
     */
    private int parseTableProperties() {
        int leftColIndent = 0;
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_TBL_IND)) {
                    leftColIndent = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEndElement(W_TBL_PR)) {
                    break;
                }
            } else {
                break;
            }
        }
        return leftColIndent;
    }

    private void parseTableGrid(IntVector tableGrid) {
        // The grid is cleared first, then gets one width per w:gridCol in document order.
        tableGrid.setSize(0);
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_GRID_COL)) {
                    tableGrid.addElement(getTableWidth(this.mParsedItem));
                } else if (this.mParsedItem.isEndElement(W_TBL_GRID)) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void parseRowProperties(RowProperties rowProps) {
        // Reset first so values from the previous row do not carry over.
        rowProps.reinit();
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_JC)) {
                    int valIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (valIndex != -1) {
                        // Only left, center and right map to 0, 1 and 2; any other value leaves
                        // the alignment unchanged.
                        if (this.mParsedItem.isAttrValue(valIndex, LEFT)) {
                            rowProps.alignment = 0;
                        } else if (this.mParsedItem.isAttrValue(valIndex, CENTER)) {
                            rowProps.alignment = 1;
                        } else if (this.mParsedItem.isAttrValue(valIndex, RIGHT)) {
                            rowProps.alignment = 2;
                        }
                    }
                } else if (this.mParsedItem.isEmptyElement(W_GRID_BEFORE)) {
                    int cBeforeIdx = this.mParsedItem.getAttrIndex(W_VAL);
                    if (cBeforeIdx != -1) {
                        rowProps.columnsBefore = XmlUtils.parseIntAttrValue(this.mParsedItem, cBeforeIdx);
                    }
                } else if (this.mParsedItem.isEmptyElement(W_W_BEFORE)) {
                    rowProps.preferredWidthBefore = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEmptyElement(W_DEL)) {
                    WordXmlUtils.parseTrackedElement(this.mParsedItem, rowProps.trackDelete);
                } else if (this.mParsedItem.isEmptyElement(W_INS)) {
                    WordXmlUtils.parseTrackedElement(this.mParsedItem, rowProps.trackInsert);
                } else if (this.mParsedItem.isEndElement(W_TR_PR)) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void parseCellProperties(CellProperties cellProps) {
        cellProps.reinit();
        while (true) {
            if (this.mTokenizer.parseItem(this.mParsedItem)) {
                if (this.mParsedItem.isEmptyElement(W_TC_W)) {
                    cellProps.preferredCellWidth = getTableWidth(this.mParsedItem);
                } else if (this.mParsedItem.isEmptyElement(W_V_MERGE)) {
                    // Flag 1 marks a vertically merged cell, and flag 2 marks the cell that
                    // restarts the merge.
                    cellProps.flags |= 1;
                    int typeIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (typeIndex != -1 && this.mParsedItem.isAttrValue(typeIndex, RESTART)) {
                        cellProps.flags |= 2;
                    }
                } else if (this.mParsedItem.isEmptyElement(W_GRID_SPAN)) {
                    int csIndex = this.mParsedItem.getAttrIndex(W_VAL);
                    if (csIndex != -1) {
                        cellProps.columnSpan = XmlUtils.parseIntAttrValue(this.mParsedItem, csIndex);
                    }
                } else if (this.mParsedItem.isEmptyElement(W_SHD)) {
                    cellProps.shadeRGB = WordXmlUtils.parseShadeRGB(this.mParsedItem);
                } else if (this.mParsedItem.isEndElement(W_TC_PR)) {
                    break;
                }
            } else {
                break;
            }
        }
        // A missing or zero preferred width falls back to 1440.
        if (cellProps.preferredCellWidth == 0) {
            cellProps.preferredCellWidth = 1440;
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
			gen.initialize(W_TBL_W, XmlTokenizer.Item.EMPTY_ELEMENT);
			gen.addOrUpdateAttribute(W_TYPE, DXA);
			gen.addOrUpdateAttribute(W_W, rowWidth);
			gen.generateXml(xmlData, xmlData.getLength());
			appendToBuffer(NEW_TABLE_BORDERS, xmlData);	
		XmlUtils.insertEndElement(W_TBL_PR, xmlData, xmlData.getLength());
		XmlUtils.insertStartElement(W_TBL_GRID, xmlData, xmlData.getLength());
			gen.initialize(W_GRID_COL, XmlTokenizer.Item.EMPTY_ELEMENT);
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
				gen.initialize(W_W_BEFORE, XmlTokenizer.Item.EMPTY_ELEMENT);
				gen.addOrUpdateAttribute(W_TYPE, DXA);
				gen.addOrUpdateAttribute(W_W, leftColumnStart);
				gen.generateXml(xmlData, xmlData.getLength());
			XmlUtils.insertEndElement(W_TR_PR, xmlData, xmlData.getLength());
			
			gen.initialize(W_TC_W, XmlTokenizer.Item.EMPTY_ELEMENT);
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

	// element stack for a character position.
	private static final class CharInfo
	{
		XmlElement elementP = new XmlElement();
		XmlElement elementR = new XmlElement();
		XmlElement elementT = new XmlElement();
		int cp;
		char charValue;
		int charStartByte;
		int charLen;

		void reset()
		{
			elementP.reset();
			elementR.reset();
			elementT.reset();
			cp = 0;
			charValue = 0;
			charStartByte = 0;
			charLen = 0;
		}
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
			if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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
				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
					endByteOffset = mTokenizer.skipElement();
				}
				else if (mParsedItem.type == XmlTokenizer.Item.EMPTY_ELEMENT) {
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
    	int subdocTextCount = mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN)
                   + mFib.getDomainTextCount(Fib.COMMENT_DOMAIN)
                   + mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN)
                   + mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN);
    	
    	if (subdocTextCount == 0) {
    		retval = false;
    	}
    	else {
    		int domainLastCp = mFib.getDomainTextCount(Fib.MAIN_DOMAIN) - 1;
    		if (cp == domainLastCp) {
    			retval = false;
    		}
    		else {
    			domainLastCp += mFib.getDomainTextCount(Fib.FOOTNOTE_DOMAIN);
    			if (cp == domainLastCp) {
    				retval = true;
    			}
    			else {
    				domainLastCp += mFib.getDomainTextCount(Fib.COMMENT_DOMAIN);
    				if (cp == domainLastCp) {
    					retval = true;
    				}
    				else {
    					domainLastCp += mFib.getDomainTextCount(Fib.ENDNOTE_DOMAIN);
    					if (cp == domainLastCp) {
    						retval = true;
    					}
    					else {
    						domainLastCp += mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN);
    						if (cp == domainLastCp) {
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
	    				if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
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

	private int findTcpr(int eorCp, int cellIndex)
	{
		int byteOffset = 0;
		int currCell = 0;
		int eorPos = getParagraphByteOffset(eorCp);
		mDataStream.setPosition(eorPos);
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		if (mParsedItem.isStartElement(W_TR))
		{
			while (mTokenizer.parseItem(mParsedItem))
			{
				// Nested paragraphs and tables are skipped, so their cells are not counted.
				if (mParsedItem.isStartElement(W_P) ||
					mParsedItem.isStartElement(W_TBL))
					mTokenizer.skipElement();
				else if (mParsedItem.isStartElement(W_TC))
				{
					if (currCell == cellIndex)
					{
						// Tokenizer positions are relative to eorPos. If the cell has no <w:tcPr>,
						// this points just past the <w:tc> start tag.
						byteOffset = eorPos + mParsedItem.endByte;
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.isStartElement(W_TC_PR))
							{
								byteOffset = eorPos + mParsedItem.startByte;
								break;
							}
							else
							{
								// skip any other start element
								if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
									mTokenizer.skipElement();
								else if (mParsedItem.isEndElement(W_TC))
									break;
							}
						}
						break;
					}
					currCell++;
				}
				else if (mParsedItem.isEndElement(W_TR))
					break;
			}
		}

		// Returns 0 when eorCp is not at a row or the row has fewer cells than cellIndex + 1.
		return byteOffset;
	}

	private void updateRpr(int byteOffset, UICharFormat charFormat)
	{
		DataBuffer buffer = new DataBuffer();
		mDataStream.setPosition(byteOffset);
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		if (mParsedItem.isStartElement(W_R_PR))
		{
			WordXmlUtils.updateRpr(
				charFormat,
				mTokenizer,
				mParsedItem,
				mFontsPart,
				buffer,
				0);
			// endByte is relative to byteOffset, where the tokenizer started, so it equals the old
			// element's length.
			removeFromStream(byteOffset, mParsedItem.endByte);
		}
		else
		{
			WordXmlUtils.updateRpr(
				charFormat,
				null,
				null,
				mFontsPart,
				buffer,
				0);
		}

		// An offset of 0 means nowhere to write, and the merged properties are discarded.
		if (byteOffset > 0)
		{
			insertToStream(
				byteOffset,
				buffer.getArray(),
				buffer.getArrayStart(),
				buffer.getLength());
		}
	}

	// set the run properties of the paragraph mark
	void setEOPRpr(int cp, DataBuffer baseOverrideRpr) throws EOFException
	{
		CharInfo charInfo = new CharInfo();
		Range paraRange = new Range();
		mLvc.getRangeByOffset(cp, paraRange, null);

		// The paragraph mark is the last cp of the paragraph. Its old rPr is always removed, so an
		// empty baseOverrideRpr just clears it.
		removeRpr(paraRange.end - 1);
		int byteOffset = findRpr(paraRange.end - 1);
		if (baseOverrideRpr.getLength() > 0)
		{
			if (byteOffset > 0)
			{
				insertToStream(
					byteOffset,
					baseOverrideRpr.getArray(),
					baseOverrideRpr.getArrayStart(),
					baseOverrideRpr.getLength());
			}
			else
			{
				getCharInfo(cp, charInfo);
				DataBuffer ppr = new DataBuffer();
				baseOverrideRpr.setPosition(0);
				ppr.setPosition(0);
				ppr.write(baseOverrideRpr, baseOverrideRpr.getLength());
				prependAndAppendToBuffer(
					NODE_START_W_P_PR,
					NODE_END_W_P_PR,
					ppr);
				insertToStream(
					charInfo.elementP.startTagEndByte,
					ppr.getArray(),
					ppr.getArrayStart(),
					ppr.getLength());
			}
		}
	}

	private void insertToBuffer(
		byte[] dataToInsert,
		DataBuffer buffer,
		int offset)
	{
		MemUtils.bufferInsert(buffer, offset, dataToInsert.length);
		buffer.setPosition(offset);
		buffer.write(dataToInsert);
	}

	private void prependAndAppendToBuffer(
		byte[] startData,
		byte[] endData,
		DataBuffer buffer)
	{
		// Existing content is moved right by startData.length before the start data is written at
		// 0.
		MemUtils.bufferInsert(buffer, 0, startData.length);
		buffer.setPosition(0);
		buffer.write(startData);
		buffer.setPosition(buffer.getLength());
		buffer.write(endData);
	}

	private void appendToBuffer(byte[] dataToAppend, DataBuffer buffer)
	{
		buffer.setPosition(buffer.getLength());
		buffer.write(dataToAppend);
	}

	/**
	 * Offsets at or after fileOffset shift, so a paragraph that starts exactly at the insertion
	 * point moves behind the new bytes. insertParagraph relies on this when it puts a new <w:p> in
	 * front of an existing one. The stack cache is cleared because cached stacks hold byte
	 * positions.
	 */
	protected void insertToStream(
		int fileOffset,
		byte[] buffer,
		int bufferOffset,
		int numBytes)
	{
		if (numBytes > 0)
		{
			clearStackCache();
			int numEntires = mParaOffsets.size();
			int[] entries = mParaOffsets.getArray();
			for (int i = 0; i < numEntires; i++)
			{
				if (entries[i] >= fileOffset)
					entries[i] += numBytes;
			}
			mData.insert(fileOffset, buffer, bufferOffset, numBytes);
		}
	}

	/**
	 * Only offsets at or past the end of the removed span shift back. Entries inside the span are
	 * left unchanged.
	 */
	protected void removeFromStream(int fileOffset, int numBytes)
	{
		if (numBytes > 0)
		{
			clearStackCache();
			int numEntires = mParaOffsets.size();
			int[] entries = mParaOffsets.getArray();
			int compareVal = fileOffset + numBytes;
			for (int i = 0; i < numEntires; i++)
			{
				if (entries[i] >= compareVal)
					entries[i] -= numBytes;
			}
			mData.remove(fileOffset, numBytes);
		}
	}

	protected void findTextbox(int cp, Range offsets) throws EOFException
	{
		offsets.start = 0;
		offsets.end = 0;

		// get the element stack for the character position
		XmlElementStack stack = getElementStack(cp);
		mDataStream.setPosition(stack.getCharStartByte());
		mTokenizer.initialize(mDataStream);
		mTokenizer.parseItem(mParsedItem);
		// if the character is an anchor character
		// get the text box offsets
		if (mParsedItem.isStartElement(W_PICT)
			|| mParsedItem.isStartElement(W_OBJECT)
			|| mParsedItem.isStartElement(W_DRAWING))
		{
			mLocalGraphic.reset();
			parsePictObjectDrawing(mLocalGraphic);
			// The graphic's text box offsets are relative to the anchor character. A non-anchor
			// character leaves both offsets at 0.
			offsets.start = mLocalGraphic.tbStartByte + stack.getCharStartByte();
			offsets.end = mLocalGraphic.tbEndByte + stack.getCharStartByte();
		}
	}

																				// paragraph of the domain
	protected int getBaseLvcIndex()
	{
		return mLvc.getRangeIndex(mFib.getDomainStartCP(mDomain));
	}

	/**
	 * mParaOffsets is indexed relative to the domain's first paragraph. For example, if the base
	 * range index is 10 and cp is in range 13, entry 3 is read.
	 */
	private int getParagraphByteOffset(int cp)
	{
		return mParaOffsets.elementAt(mLvc.getRangeIndex(cp)
				- getBaseLvcIndex());
	}

	private int getTableByteOffset(int cp, int tableLevel) throws EOFException
	{
		int parsePos = -1;
		int tablePos = 0;
		int tableStart = mLvc.getTableStartByOffset(cp, tableLevel);
		int stopParsePos = getParagraphByteOffset(tableStart);
		int domainTableStartCp = mFib.documentCP2DomainCP(tableStart);
		int currLevel = 0;

		// The scan starts where the enclosing table depth is known. That is either the domain
		// start at level 0, the matching text box content, or just past the paragraph or row
		// before the table at that one's level.
		if (mFib.getDomainStartCP(mDomain) == tableStart)
		{
			parsePos = 0;
			mDataStream.setPosition(parsePos);
			mTokenizer.initialize(mDataStream);
		}
		// table at the start of a text box
		else if (mDomain == Fib.TEXTBOX_DOMAIN
			&& domainTableStartCp
				== mTextboxTextPlex.getRangeStartByOffset(domainTableStartCp))
		{
			int textboxIndex = mTextboxTextPlex.getRangeIndex(domainTableStartCp);
			int currIndex = 0;
			mDataStream.setPosition(0);
			mTokenizer.initialize(mDataStream);
			// Each text box content is skipped after counting, so nested ones are not counted.
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isStartElement(W_TXBX_CONTENT))
				{
					if (currIndex == textboxIndex)
					{
						parsePos = mParsedItem.endByte;
						mDataStream.setPosition(parsePos);
						mTokenizer.initialize(mDataStream);
						break;
					}
					mTokenizer.skipElement();
					currIndex++;
				}
			}
		}
		else
		{
			parsePos = getParagraphByteOffset(tableStart - 1);
			currLevel = mLvc.getTableLevel(tableStart - 1);
			mDataStream.setPosition(parsePos);
			mTokenizer.initialize(mDataStream);
			mTokenizer.parseItem(mParsedItem);
			if (mParsedItem.isStartElement(W_P)
				|| mParsedItem.isStartElement(W_TR))
				mTokenizer.skipElement();
			else if (!mParsedItem.isEmptyElement(W_P))
				parsePos = -1;
		}

		if (parsePos >= 0)
		{
			// The scan stops at the table's first paragraph. The last <w:tbl> start that reaches
			// tableLevel wins.
			while (mTokenizer.parseItem(mParsedItem)
				&& mParsedItem.startByte + parsePos < stopParsePos)
			{
				if (mParsedItem.isStartElement(W_TBL))
				{
					currLevel++;
					if (currLevel == tableLevel)
						tablePos = parsePos + mParsedItem.startByte;
				}
				else if (mParsedItem.isEndElement(W_TBL))
					currLevel--;
			}
		}

		return tablePos;
	}

																				// clear the cached stacks
	private void clearStackCache()
	{
		for (int i = 0; i < mCachedStacks.length; i++)
			mCachedStacks[i] = null;
	}

																				// create a new stack and put in the cache
    private XmlElementStack getElementStack(int cp) throws EOFException
	{
		// Stacks are keyed by cp only, so the cache is dropped when the domain start changes.
		if (mFib.getDomainStartCP(mDomain) != mCacheDomainStartCp)
		{
			clearStackCache();
            mCacheDomainStartCp = mFib.getDomainStartCP(mDomain);
		}

		int i;
		XmlElementStack stack = null;
		for (i = 0; i < mCachedStacks.length; i++)
		{
			if (mCachedStacks[i] != null && mCachedStacks[i].getCp() == cp)
			{
				stack = mCachedStacks[i];
				break;
			}
		}

		if (stack == null)
		{
			stack = new XmlElementStack();
			// parse the paragraph containing the cp
			Range textRange = new Range();

			                                                                     // get the byte offset
			                                                                     // of the paragraph in
			                                                                     // the xml stream
			int filePos = getParagraphByteOffset(cp);
			// get the text range of the paragraph

			mLvc.getRangeByOffset(cp, textRange, null);

			// initialize the stack
			stack.initialize(cp, textRange.start, filePos);
			// set the position of the tokenizer to the paragraph start
			mDataStream.setPosition(filePos);
			mTokenizer.initialize(mDataStream);
			// gobble up the first tag and put in the element stack
			mTokenizer.parseItem(mParsedItem);

			stack.handleParsedItem(mParsedItem);

			if (mParsedItem.isStartElement(W_P))
			{
				ParaParseParams params = new ParaParseParams();
				params.init( mParsedItem, textRange.start, textRange.end, null, null, stack);
				parseParagraph(params);
			}
			else
			{
				if (!mParsedItem.isEmptyElement(W_P))
				{
					// For a row, everything up to the next item at the row's nesting level or
					// shallower is skipped. That is the row's end tag, which is recorded as a '\r'
					// spanning its bytes.
					if (mParsedItem.isStartElement(W_TR))
					{
						int nestLevel = mParsedItem.nestingLevel;
						while (mTokenizer.parseItem(mParsedItem))
						{
							if (mParsedItem.nestingLevel <= nestLevel)
								break;
						}
						stack.handleParsedItem(mParsedItem);
						stack.handleChar(
							'\r',
							mParsedItem.startByte,
							mParsedItem.endByte - mParsedItem.startByte);
					}
                }
            }
			// add the item to the cache
			for (i = mCachedStacks.length - 1; i > 0; i--)
				mCachedStacks[i] = mCachedStacks[i - 1];

			mCachedStacks[0] = stack;
        }

		return stack;
	}

	private void getCharInfo(int cp, CharInfo charInfo) throws EOFException
	{
		XmlElementStack stack = getElementStack(cp);
		charInfo.reset();
		charInfo.charStartByte = stack.getCharStartByte();
		charInfo.charLen = stack.getCharLen();
		charInfo.charValue = stack.getCharValue();
		charInfo.cp = cp;
		// When several elements share a type, the innermost one, copied last, is kept.
		for (int i = 0; i < stack.getCount(); i++)
		{
			switch (stack.getElement(i).elementType)
			{
				case 3 :
					{ charInfo.elementP.copy(stack.getElement(i)); }
					break;

				case 2 :
					{ charInfo.elementR.copy(stack.getElement(i)); }
					break;

				case 1 :
					{ charInfo.elementT.copy(stack.getElement(i)); }
					break;
			}
		}
	}

	private void insertText(
		int cp,
		byte[] text,
		int offset,
		int len,
		DataBuffer baseOverrideRpr) throws EOFException
	{
		DataBuffer buffer = new DataBuffer();
		int insertOffset = 0;

		escapeString(text, offset, len, buffer);
		// if the character is the first character insert text into <w:p> tag
		if (cp == mLvc.getRangeStartByOffset(cp))
		{
			// expand an empty paragraph
			expandEmptyPara(cp);

			XmlElementStack xmlTree = getElementStack(cp);
			// find the end position of the <w:p> and insert a <w:r> tag
			if (xmlTree.getCount() >= 2)
				insertOffset = xmlTree.getElement(1).startTagStartByte;
			if (insertOffset == 0)
				insertOffset = xmlTree.getCharStartByte();

			if (baseOverrideRpr != null)
			{
				MemUtils.bufferInsert(buffer, 0, baseOverrideRpr.getLength());
				buffer.setPosition(0);
				baseOverrideRpr.setPosition(0);
				buffer.write(baseOverrideRpr, baseOverrideRpr.getLength());
			}
			else
				getRpr(cp, buffer, 0, true, true);
			prependAndAppendToBuffer(NODE_START_W_R, NODE_END_W_R, buffer);
		}
		else
		{
			// Inside a paragraph the run is split at cp, and the new text inherits the properties
			// of the preceding character, cp - 1.
			insertOffset = splitRun(cp);
			if (baseOverrideRpr != null)
			{
				MemUtils.bufferInsert(buffer, 0, baseOverrideRpr.getLength());
				buffer.setPosition(0);
				baseOverrideRpr.setPosition(0);
				buffer.write(baseOverrideRpr, baseOverrideRpr.getLength());
			}
			else
				getRpr(cp - 1, buffer, 0, true, true);
			prependAndAppendToBuffer(NODE_START_W_R, NODE_END_W_R, buffer);
		}

		if (insertOffset > 0)
		{
			insertToStream(
				insertOffset,
				buffer.getArray(),
				buffer.getArrayStart(),
				buffer.getLength());
		}

		// adjust the lvc and Fib
		mLvc.addText(cp, len >> 1);
		mFib.adjustDomainTextCount(mDomain, len >> 1);
	}

																				// escape characters ( for e.g. '<' )
	private void escapeString(
		byte[] text,
		int offset,
		int len,
		DataBuffer buffer)
	{
		int escapedCharLen;
		byte[] escapedChar = new byte[8];
		int i;
		boolean instrText = false;
		char wChar;
		for (i = offset; i < offset + len;)
		{
			// Text is big-endian UTF-16, two bytes per character. len must be even or the second
			// read passes offset + len.
			wChar = (char) (text[i++] << 8);
			wChar = (char) (wChar | (text[i++] & 0xFF));
			switch (wChar)
			{
				case WtgChars.FIELD_BEGIN : { instrText = true; } // field begin char
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						BEGIN,
						buffer,
						buffer.getLength());
					continue;

				case WtgChars.FIELD_SEPARATOR : { instrText = false; } //field separator
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						SEPARATE,
						buffer,
						buffer.getLength());
					continue;

				case WtgChars.FIELD_END : { instrText = false; } //field end char
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						END,
						buffer,
						buffer.getLength());
					continue;

				case WtgChars.TAB : // tab character
					XmlUtils.insertEmptyElement(
						W_TAB,
						buffer,
						buffer.getLength());
					continue;

				// Paragraph marks are dropped here; paragraphs are created by insertParagraph
				// instead.
				case WtgChars.END_OF_PARAGRAPH : continue;      // EOP character

				case WtgChars.PAGE_BREAK : // Page Break Character
					XmlUtils.insertEmptyElement(
						W_BR,
						W_TYPE,
						PAGE,
						buffer,
						buffer.getLength());
					continue;

				case WtgChars.SOFT_RETURN : // Line Break
					XmlUtils.insertEmptyElement(
						W_BR,
						buffer,
						buffer.getLength());
					continue;

			}

			// Each stretch of characters up to the next control character goes into one element.
			// Text between a field begin and its separator goes into <w:instrText>.
			if (instrText)
				XmlUtils.insertStartElement(
					W_INSTR_TEXT,
					XML_SPACE,
					PRESERVE,
					buffer,
					buffer.getLength());
			else
				XmlUtils.insertStartElement(
					W_T,
					XML_SPACE,
					PRESERVE,
					buffer,
					buffer.getLength());

			// replace any other control character
			// with an underscore
			if (wChar < ' ')
				wChar = '_';

			escapedCharLen = XmlUtils.escapeChar(wChar, escapedChar, false);
			buffer.write(escapedChar, 0, escapedCharLen);
			for (; i < offset + len; i += 2)
			{
				wChar = (char) (text[i] << 8);
				wChar = (char) (wChar | (text[i + 1] & 0xFF));
				if (wChar < ' ')
					break;        // leave the control character for the outer loop
				escapedCharLen = XmlUtils.escapeChar(wChar, escapedChar, false);
				buffer.write(escapedChar, 0, escapedCharLen);
			}
			if (instrText)
				XmlUtils.insertEndElement(
					W_INSTR_TEXT,
					buffer,
					buffer.getLength());
			else
				XmlUtils.insertEndElement(W_T, buffer, buffer.getLength());
		}
	}

	private void insertParagraph(int cp, DataBuffer baseOverrideRpr)
		throws EOFException
	{
		DataBuffer buffer = new DataBuffer();
		int xmlParaOffset1 = -1;
		int xmlParaOffset2 = -1;

		if (cp == mLvc.getRangeStartByOffset(cp))
		{
			xmlParaOffset1 = getParagraphByteOffset(cp);

			// get the Pr for the cp and place it in the <w:pPr> </w:pPr> tags,
			// the prepend the <w:p> and append the </w:p> to the buffer
			getPpr(cp, buffer, 0, true, true);
			prependAndAppendToBuffer(NODE_START_W_P, NODE_END_W_P, buffer);
			// insert it into the stream
			insertToStream(
				xmlParaOffset1,
				buffer.getArray(),
				buffer.getArrayStart(),
				buffer.getLength());
		}
		else
		{
			// get the ppr of the paragraph being split
			getPpr(cp, buffer, 0, true, true);
			// split the paragraph
			xmlParaOffset2 = splitPara(cp);
		}

		// One cp is added for the new paragraph mark. The new paragraph range starts right after
		// it. The lvc is updated first because the index computations below depend on the new
		// range.
		mLvc.addText(cp, 1);
		mLvc.createNewRange(cp + 1);
		mFib.adjustDomainTextCount(mDomain, 1);

		if (xmlParaOffset1 > 0)
		{
			// The new <w:p> was inserted at the old paragraph's offset, and that entry has already
			// been shifted forward. The new offset therefore takes the old index.
			int index = mLvc.getRangeIndex(cp) - getBaseLvcIndex();
			mParaOffsets.insertElementAt(xmlParaOffset1, index);
		}
		else if (xmlParaOffset2 > 0)
		{
			int index = mLvc.getRangeIndex(cp + 1) - getBaseLvcIndex();
			mParaOffsets.insertElementAt(xmlParaOffset2, index);
			// The second half of a split paragraph gets a new offset entry. The copied pPr is then
			// put back on the paragraph containing cp.
			removePpr(cp);
			int pprPos = findPpr(cp);
			insertToStream(
				pprPos,
				buffer.getArray(),
				buffer.getArrayStart(),
				buffer.getLength());
		}

		if (baseOverrideRpr != null)
			setEOPRpr(cp, baseOverrideRpr);

	}

																				// removal operation
	private void removeTextInParagraph(int start, int end) throws EOFException
	{
		int i;
		setPreserveSpace(start);
		// get the element stacks of the start and ending positions
		XmlElementStack startCharStack = getElementStack(start);
		XmlElementStack endCharStack = getElementStack(end - 1);

		// find the direct common element of start and end cps.
		int dceIndex = 0;
		for (i = 0;
			i < startCharStack.getCount() && i < endCharStack.getCount();
			i++)
		{
			dceIndex = i;
			if (startCharStack.getElement(i).startTagStartByte
				!= endCharStack.getElement(i).startTagStartByte)
			{
				dceIndex = i - 1;
				break;
			}
		}

		// if both character positions are within the same <w:r>
		if (startCharStack.getCount() == dceIndex + 1
			&& endCharStack.getCount() == dceIndex + 1)
		{
			int removeStart = startCharStack.getCharStartByte();
			int removeEnd =
				endCharStack.getCharStartByte()
					+ endCharStack.getCharLen();

			for (i = startCharStack.getCount() - 1; i > 0; i--)
			{
				if (startCharStack.getElement(i).startCp != start
					|| startCharStack.getElement(i).endCp != end)
				{
					break;
				}
				removeStart = startCharStack.getElement(i).startTagStartByte;
				removeEnd = startCharStack.getElement(i).endTagEndByte;
			}

			removeFromStream(removeStart, removeEnd - removeStart);
		}
		else
		{
			// mark the current deletion point
			int currEndCp = end;

			for (i = endCharStack.getCount() - 1; i > dceIndex; i--)
			{
				if (endCharStack.getElement(i).startCp != currEndCp)
				{
					removeTextInParagraph(
						endCharStack.getElement(i).startCp,
						currEndCp);
					currEndCp = endCharStack.getElement(i).startCp;
				}
			}
			for (i = dceIndex + 1; i < startCharStack.getCount(); i++)
			{
				if (startCharStack.getElement(i).endCp != currEndCp)
				{
					removeTextInParagraph(
						startCharStack.getElement(i).endCp,
						currEndCp);
					currEndCp = startCharStack.getElement(i).endCp;
				}
			}
			if (currEndCp < end && start < currEndCp)
				removeTextInParagraph(start, currEndCp);
		}
	}

   /**
    * Merges the paragraph at the given cp with the next paragraph into a single
    * paragraph.
    * <p>
    * The contents of the next paragraph are appended to paragraph specified
    * by cp.
    *
    * @param cp The cp of the first paragraph to be merged with the next para
    * @throws EOFException If the data stream ends early
    */
   private void mergeParagraphs(int cp) throws EOFException
   {
      int i;
      int amountInserted = 0;
      CharInfo startCharInfo = new CharInfo();
      CharInfo endCharInfo = new CharInfo();
      DataBuffer buffer = new DataBuffer();
      int buffLen;

      // Both paragraph marks must have separate start and end tags and a w:pPr. The byte positions
      // and pPr/rPr searches below depend on them.
      expandEmptyPara(cp);
      // The last cp of the paragraph that contains cp + 1, which is its paragraph mark.
      expandEmptyPara(mLvc.getRangeEndByOffset(cp + 1) - 1);

      // Grab the necessary info about start and end paragraphs
      getCharInfo(cp, startCharInfo);
      getCharInfo(cp + 1, endCharInfo);

      // The two paragraph marks are not adjacent. Something lies between the end of the first and
      // the start of the second.
      if (startCharInfo.elementP.endTagEndByte <
            endCharInfo.elementP.startTagStartByte)
      {
         Vector floatersToMove = new Vector();

         // Move the floaters lying between the two paragraphs into the first paragraph
         scanForFloaters(startCharInfo.elementP.endTagEndByte,
               endCharInfo.elementP.startTagStartByte, floatersToMove, true);

         if (floatersToMove.size() > 0)
         {
            amountInserted = 0;
            // Walk the floaters from last to first and insert each one at the same point, just
            // before the first paragraph's end tag. Each insert lands in front of the ones already
            // moved, so they keep their original order.
            for (i = floatersToMove.size(); i > 0; --i)
            {
               XmlFloater item = (XmlFloater)floatersToMove.elementAt(i - 1);

               insertToStream(startCharInfo.elementP.endTagStartByte, item.entireElement, 0,
                     item.entireElement.length);
               amountInserted += item.entireElement.length;

               // Every insert so far sits before this floater, so its original offset has shifted
               // by the total inserted. For example, a floater at byte 500 after 20 bytes were
               // inserted earlier is now at 520. Removing from the back means earlier floaters are
               // not shifted by these removals.
               removeFromStream(item.fileOffset + amountInserted, item.fileLen);
            }

            // update our cached info
            getCharInfo(cp, startCharInfo);
            getCharInfo(cp + 1, endCharInfo);
         }

         // The problem with moving a paragraph mark is that the paraOffset in the lvc
         // points to the start of the paragraph.  Since we are removing the paragraph
         // that is before our paraOffset, we need to inherit it to the following paragraph.

         buffLen = (startCharInfo.elementP.endTagEndByte -
               startCharInfo.elementP.startTagStartByte);
         // Copy the paragraph mark to a buffer
         buffer.setLength(buffLen);
         mDataStream.setPosition(startCharInfo.elementP.startTagStartByte);
         mDataStream.read(buffer.getArray(), buffer.getArrayStart(), buffLen);
         // Insert the paragraph mark into the second paragraph
         insertToStream(endCharInfo.elementP.startTagStartByte, buffer.getArray(),
               buffer.getArrayStart(), buffLen);
         // Inherit the paragraph offset
         mParaOffsets.setElementAt(endCharInfo.elementP.startTagStartByte,
               mLvc.getRangeIndex(cp) - getBaseLvcIndex());
         // Remove the original paragraph mark
         removeFromStream(startCharInfo.elementP.startTagStartByte, buffLen);
         // buffer is no longer used
         buffer.setLength(0);

         // update our cached info
         getCharInfo(cp, startCharInfo);
         getCharInfo(cp + 1, endCharInfo);
      }

      // if the table levels are different, inherit the ppr of the second
      // paragraph so we have the same table level for both.

      if (mLvc.getTableLevel(cp) != mLvc.getTableLevel(cp + 1))
      {
         // Copy the second paragraph's pPr into the first, so both end up at the same table level.
         getPpr(cp+1, buffer, 0, false, false);
         removePpr(cp);
         int byteOffset = findPpr(cp);

         // Insert buffer into the stream
         if (byteOffset > 0)
            insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
         buffer.setLength(0);
      }

      // Carry the rPr of the second paragraph mark over to the first paragraph mark.
      int rangeEnd = mLvc.getRangeEndByOffset(cp + 1);

      getRpr(rangeEnd - 1, buffer, 0, false, false);
      removePpr(rangeEnd - 1);
      // Find the position before removing the old rPr. When an rPr exists, its start stays the
      // insertion point after removal.
      int byteOffset = findRpr(cp);

      removeRpr(cp);

      if (buffer.getLength() > 0)
      {
         // When no rPr position exists, wrap the properties in a w:pPr and insert them where the
         // pPr belongs.
         if (byteOffset > 0)
            insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
         else
         {
            byteOffset = findPpr(cp);
            if (byteOffset > 0)
            {
               prependAndAppendToBuffer(NODE_START_W_P_PR, NODE_END_W_P_PR, buffer);
               insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
            }
         }
      }

      // Refresh after the pPr/rPr edits, because the final removal needs current byte positions.
      getCharInfo(cp, startCharInfo);
      getCharInfo(cp + 1, endCharInfo);

      // Now we can safely update the LVC
      // Remove the second paragraph from the paragraph offset table. (no shifting needed)
      mParaOffsets.removeElementAt(mLvc.getRangeIndex(cp + 1) - getBaseLvcIndex());

      // Update the Lvc paragraph count
      mLvc.removeText(cp, cp + 1);

      // Update the main text count
      mFib.adjustDomainTextCount(mDomain, -1);


      // Remove the second paragraph mark
      // Use the first endTagStartByte as second may have moved
      removeFromStream(startCharInfo.elementP.endTagStartByte, endCharInfo.elementP.startTagEndByte -
            startCharInfo.elementP.endTagStartByte);
   }

   /**
    * Expands &lt;w:p/&gt; to &lt;w:p&gt;&lt;w:pPr/&gt;&lt;/w:p&gt;
    *
    * @param cp Offset of paragraph
    */
   private void expandEmptyPara(int cp)
   {
      DataBuffer buffer;
      XmlGenerator gen;

      // Only a paragraph written as an empty element is rewritten. Any other form is left
      // unchanged.
      int byteOffset = getParagraphByteOffset(cp);

      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isEmptyElement(W_P))
      {
         buffer = new DataBuffer();
         gen = new XmlGenerator();
         gen.initialize(mParsedItem);

         gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buffer, 0);
         buffer.setPosition(buffer.getLength());
         buffer.write(NODE_START_W_P_PR);
         buffer.write(NODE_END_W_P_PR);
         buffer.write(NODE_END_W_P);

         removeFromStream(byteOffset, mParsedItem.endByte - mParsedItem.startByte);
         insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

         // The rewritten paragraph starts at the same byte, and the offset table entry is set to
         // it again.
         mParaOffsets.setElementAt(byteOffset, mLvc.getRangeIndex(cp) - getBaseLvcIndex());
      }
   }

   /**
    * Splits the given range into two paragraphs at the given cp.
    * <p>
    * The text is already added to the range of cps that will hold the new paragraph. The
    * paragraph information is correct for the second paragraph (it inherits the paragraph
    * properties from the first). This means that the paragraph mark that starts the second
    * paragraph already exists in the stream.
    *
    * @param cp The point at which to split the paragraphs
    * @return int The position to insert the runs
    * @throws EOFException If the data stream ends early
    */
   private int splitPara(int cp) throws EOFException
   {
      XmlElementStack prevCharStack;
      int i, byteOffset, numBytesRemoved;
      DataBuffer buffer = new DataBuffer();
      int endElementsLen = 0;
      numBytesRemoved = 0;
      int elementLen;

      // We can ignore the current cp since the text already is in the range of this paragraph.
      // We want the ppr of the last run before the cp passed in.
      // Split up our current run into two
      splitRun(cp);
      prevCharStack = getElementStack(cp - 1);

      // The byte offset is at the end offset of the last token of the last character of
      // the current paragraph mark.
      byteOffset = prevCharStack.getCharStartByte() + prevCharStack.getCharLen();

      for (i = prevCharStack.getCount() - 1; i >= 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i);

         // For each element that continues past cp, close it and reopen it at the split. Closing
         // tags go at endElementsLen, after the earlier closes. Opening tags also go there, in
         // front of the earlier opens. The result closes inner to outer and reopens outer to
         // inner.
         if (el.endCp > cp)
         {
            switch (el.elementType)
            {
               case 1:

                  endElementsLen += XmlUtils.insertEndElement(W_T, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_T, XML_SPACE, PRESERVE, buffer, endElementsLen);
                  break;

               case 2:

                  // The rPr is written first. The end and start w:r tags inserted at the same
                  // position push it back, so it ends up right after the reopened <w:r>.
                  getRpr(cp, buffer, endElementsLen, false, false);
                  endElementsLen += XmlUtils.insertEndElement(W_R, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_R, buffer, endElementsLen);
                  break;

               case 3:

                  getPpr(mLvc.getRangeEndByOffset(cp-1) - 1, buffer, endElementsLen, false, false);
                  endElementsLen += XmlUtils.insertEndElement(W_P, buffer, endElementsLen);
                  XmlUtils.insertStartElement(W_P, buffer, endElementsLen);
                  break;

               default:
                  // Recreate any other formatting tags between the ppr and the run
                  // We need to copy it into this buffer as the surrounding ppr elements
                  // will move.
                  elementLen = el.endTagEndByte - el.endTagStartByte;
                  MemUtils.bufferInsert(buffer, endElementsLen, elementLen);
                  mDataStream.setPosition(el.endTagStartByte - numBytesRemoved);
                  mDataStream.read(buffer.getArray(), buffer.getArrayStart() + endElementsLen, elementLen);
                  endElementsLen += elementLen;
                  break;
            }
         }
         else
         {
            // Handle merge issue here. If the previous sibling element of W_P
            // is a &lt;w:del&gt; we need to skip the end of it when we insert.
            byteOffset = el.endTagEndByte;

            if (i > 0)
            {
               XmlElement el2;

               el2 = prevCharStack.getElement(i - 1);
               // Only an element that ends exactly at cp and is a w:del start tag moves the
               // insertion point past its end tag.
               if ((el2.endCp == cp) && (el2.elementType == 0))
               {
                  mDataStream.setPosition(el2.startTagStartByte);
                  mTokenizer.initialize(mDataStream);
                  mTokenizer.parseItem(mParsedItem);
                  if (mParsedItem.isStartElement(W_DEL))
                     byteOffset = el2.endTagEndByte;
               }
            }
         }

         // The walk never goes beyond the first element of type 3.
         if (el.elementType == 3)
            break;
      }

      // Go through the stack up to the paragraph element and remove the end tags
      // of the other elements that continue past cp
      for (i = prevCharStack.getCount(); i > 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i - 1);

         if ((el.endCp > cp) && (el.elementType == 0))
         {
            // Remove any end tags between this char and p start tag
            elementLen = el.endTagEndByte - el.endTagStartByte;
            // Inner end tags come before outer ones, so each removal shifts the later end tags
            // left by what has already been removed. For example, after a 6-byte tag at 400 is
            // removed, a tag recorded at 420 is found at 414.
            removeFromStream(el.endTagStartByte - numBytesRemoved, elementLen);
            numBytesRemoved += elementLen;
         }
         if (el.elementType == 3)
            break;
      }

      insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

      // Points between the closing tags and the reopened tags in the inserted buffer.
      return (byteOffset + endElementsLen);
   }

   /**
    * Splits the given run into two runs at the given cp.
    * <p>
    * The text is already added to the range of cps that will hold the new
    * run. Use the elementStack to determine the elements that we need to
    * replicate for the second run.
    *
    * @param cp The point at which to split the runs
    * @return int The position to insert the runs
    * @throws EOFException If the data stream ends early
    */
   private int splitRun(int cp) throws EOFException
   {
      XmlElementStack prevCharStack;
      XmlGenerator gen;
      int i, byteOffset, elementLen;
      DataBuffer buffer = new DataBuffer();
      int endElementsLen = 0;
      IntVector endElementsToRemove = new IntVector();

      prevCharStack = getElementStack(cp - 1);
      gen = new XmlGenerator();
      // A trailing space must survive once the text is split. The stream is rewritten, so the
      // element stack has to be fetched again afterwards.
      if (prevCharStack.getCharValue() == ' ')
      {
         setPreserveSpace(cp - 1);
         prevCharStack = getElementStack(cp - 1);
      }

      // The byte offset is at the end offset of the last token of the last character of
      // the current paragraph mark.
      byteOffset = prevCharStack.getCharStartByte() + prevCharStack.getCharLen();

      for (i = prevCharStack.getCount() - 1; i >= 0;  --i)
      {
         XmlElement el = prevCharStack.getElement(i);

         // Elements of type 3 and outward are never split by a run split.
         if (el.elementType == 3)
            break;

         if (el.endCp > cp)
         {
            mDataStream.setPosition(el.startTagStartByte);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);

            if (mParsedItem.isStartElement(W_T) || mParsedItem.isStartElement(W_DEL_TEXT))
            {
               gen.initialize(mParsedItem);
               endElementsLen += gen.generateXml(XmlTokenizer.Item.END_ELEMENT, buffer, endElementsLen);
               // The reopened text element always carries xml:space="preserve", so leading spaces
               // of the second half are kept.
               gen.addOrUpdateAttribute(XML_SPACE, PRESERVE);
               gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_INSTR_TEXT) || mParsedItem.isStartElement(W_DEL_INSTR_TEXT))
            {
               // Field instructions keep their attributes unchanged
               gen.initialize(mParsedItem);
               endElementsLen += gen.generateXml(XmlTokenizer.Item.END_ELEMENT, buffer, endElementsLen);
               gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_R))
            {
               gen.initialize(mParsedItem);
               getRpr(cp, buffer, endElementsLen, false, false);
               endElementsLen += gen.generateXml(XmlTokenizer.Item.END_ELEMENT, buffer, endElementsLen);
               gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_DEL))
            {
               gen.initialize(mParsedItem);
               // The copied tracked-change element is a separate element, so it gets a fresh id
               // from the provider rather than duplicating the original id.
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_DEL, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_INS))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_INS, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_MOVE_FROM))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_MOVE_FROM, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else if (mParsedItem.isStartElement(W_MOVE_TO))
            {
               gen.initialize(mParsedItem);
               gen.addOrUpdateAttribute(W_ID, mTrackChangesIdProvider.getUniqueTrackChangesId());
               endElementsLen += XmlUtils.insertEndElement(W_MOVE_TO, buffer, endElementsLen);
               gen.generateXml(buffer, endElementsLen);
            }
            else
            {
               // Recreate any other formatting tags between the ppr and the run
               // We need to copy it into this buffer as the surrounding ppr elements
               // will move.
               elementLen = el.endTagEndByte - el.endTagStartByte;
               MemUtils.bufferInsert(buffer, endElementsLen, elementLen);
                mDataStream.setPosition(el.endTagStartByte);
                mDataStream.read(buffer.getArray(), buffer.getArrayStart() + endElementsLen, elementLen);
                endElementsLen += elementLen;
                // Record the end tag so it can be removed after the loop. The copy in the buffer
                // replaces it at the split point.
                endElementsToRemove.addElement(el.endTagStartByte);
            }
         }
         else
            byteOffset = el.endTagEndByte;
      }

      // Remove all cached end elements, starting at the highest offset
      for (i = endElementsToRemove.size() - 1; i >= 0; --i)
      {
         mDataStream.setPosition(endElementsToRemove.elementAt(i));
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);
         // endByte is relative to where the tokenizer started, so here it is the length of the end
         // tag being removed.
         removeFromStream(endElementsToRemove.elementAt(i), mParsedItem.endByte);
      }
      insertToStream(byteOffset, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());

      return (byteOffset + endElementsLen);
   }

   /**
    * Rewrites the innermost text element around cp so it carries xml:space="preserve". If that
    * element already has it, nothing changes. Non-text elements are skipped on the way out.
    */
   private void setPreserveSpace(int cp) throws EOFException
   {
      XmlElementStack stack;
      DataBuffer buffer;
      XmlGenerator gen;
      byte[] rawData;
      XmlElement element;
      int i, j, attrIndex, andLen, rawDataPos, end;

      stack = getElementStack(cp);
      i = stack.getCount()-1;
      while(i>=0)
      {
         element = stack.getElement(i);
         mDataStream.setPosition(element.startTagStartByte);
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);

         if(!mParsedItem.isStartElement(W_T) && !mParsedItem.isStartElement(W_DEL_TEXT) &&
               !mParsedItem.isStartElement(W_INSTR_TEXT) && !mParsedItem.isStartElement(W_DEL_INSTR_TEXT))
         {
            --i;
            continue;
         }

         attrIndex = mParsedItem.getAttrIndex(XML_SPACE);
         if((attrIndex==-1) || (!mParsedItem.isAttrValue(attrIndex, PRESERVE)))
         {
            buffer = new DataBuffer();
            gen = new XmlGenerator();
            gen.initialize(mParsedItem);

            // Grab the content
            while(mTokenizer.parseItem(mParsedItem) && mParsedItem.type==XmlTokenizer.Item.TEXT)
               buffer.write(mParsedItem.rawData, mParsedItem.rawDataPos, mParsedItem.rawDataLen);

            // Trim the surrounding whitespace
            rawData = buffer.getArray();
            rawDataPos = buffer.getArrayStart();
            andLen = buffer.getLength();
            // Whitespace-only content trims down to zero length, and the leading pass is then
            // skipped.
            if ( andLen > 0 )
            {
               j = rawDataPos + andLen - 1;
               while (j >= rawDataPos && XmlTokenizer.isXMLWhiteSpace(rawData[j]))
               {
                  --andLen;
                  --j;
               }
            }
            if ( andLen > 0 )
            {
               j = rawDataPos;
               end = rawDataPos + andLen;
               while (j < end && XmlTokenizer.isXMLWhiteSpace(rawData[j]))
               {
                  ++rawDataPos;
                  --andLen;
                  ++j;
               }
            }

            // Wrap only the trimmed slice of the collected content.
            buffer = new DataBuffer(rawData, rawDataPos, andLen, true);

            gen.addOrUpdateAttribute(XML_SPACE, PRESERVE);
            // The start tag is written at 0, ahead of the content, and the end tag after it.
            gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buffer, 0);
            gen.generateXml(XmlTokenizer.Item.END_ELEMENT, buffer, buffer.getLength());

            // The whole element, start tag through end tag, is replaced in place.
            removeFromStream(element.startTagStartByte, element.endTagEndByte-element.startTagStartByte);
            insertToStream(element.startTagStartByte, buffer.getArray(), buffer.getArrayStart(), buffer.getLength());
            return;
         }
         break;
      }
   }

   /**
    * Returns the start of the w:rPr inside the element that owns cp's properties. If there is no
    * rPr, it returns the end of that element's start tag. If no owning element was found, it
    * returns -1.
    */
   private int findRpr(int cp) throws EOFException
   {
      int byteOffset = -1;
      int parsePos = 0;
      CharInfo charInfo = new CharInfo();

      // We want the character located at this cp.
      getCharInfo(cp, charInfo);

      switch (charInfo.charValue)
      {
         // A paragraph mark's run properties live inside its w:pPr, so the search starts there.
         // Without a w:pPr, parsePos stays 0 and the result is -1.
         case '\r':
            // Look for the paragraph formatting of the paragraph mark
            mDataStream.setPosition(charInfo.elementP.startTagStartByte);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            if (mParsedItem.isStartElement(W_P))
            {
               // Find the paragraph formatting inside the paragraph mark
               while (mTokenizer.parseItem(mParsedItem))
               {
                  if (mParsedItem.isStartElement(W_P_PR))
                  {
                     parsePos = (charInfo.elementP.startTagStartByte + mParsedItem.startByte);
                     break;
                  }
                  else if (mParsedItem.isStartElement(W_R) || mParsedItem.isEndElement(W_P))
                  {
                     // We now have either gone into a run or reached the end of &LT;w:p&GT;
                     // &LT;w:pPr&GT; not found, use parsePos set to 0
                     break;
                  }
                  else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
                  {
                     // skip other elements
                     mTokenizer.skipElement();
                  }
               }
            }
            break;

         case '\u0013':
            {
               mDataStream.setPosition(charInfo.charStartByte);
               mTokenizer.initialize(mDataStream);
               mTokenizer.parseItem(mParsedItem);
               // Only a w:fldChar at this character selects the enclosing run. Otherwise the
               // result stays -1.
               if (mParsedItem.isEmptyElement(W_FLD_CHAR) || mParsedItem.isStartElement(W_FLD_CHAR))
                  parsePos = charInfo.elementR.startTagStartByte;
            }
            break;

         case '\u0014':
            parsePos = charInfo.elementR.startTagStartByte;
            break;

         case '\u0015':
            parsePos = charInfo.elementR.startTagStartByte;
            break;

         default:
            parsePos = charInfo.elementR.startTagStartByte;
            break;
      }

      // Now find the rPr inside the element at parsePos
      if (parsePos > 0)
      {
         mDataStream.setPosition(parsePos);
         mTokenizer.initialize(mDataStream);
         mTokenizer.parseItem(mParsedItem);

         byteOffset = parsePos + mParsedItem.endByte;

         while(mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_R_PR))
            {
               // We found it
               byteOffset = parsePos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
            {
               // skip all other elements
               mTokenizer.skipElement();
            }
            else if (mParsedItem.type == XmlTokenizer.Item.END_ELEMENT)
            {
               // The enclosing element ended without a rPr
               break;
            }
         }
      }
      return byteOffset; 
   }

   /**
    * Returns the start of the w:pPr, or the end of the w:p start tag when there is none. If the
    * paragraph does not start with w:p, it returns -1.
    */
   private int findPpr(int cp) throws EOFException
   {
      int byteOffset = -1;

      int paraPos = getParagraphByteOffset(cp);
      mDataStream.setPosition(paraPos);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isStartElement(W_P))
      {
         // We want to leave the offset at the end of the &LT;w:p&GT; start tag if W_P_PR not found
         byteOffset = paraPos + mParsedItem.endByte;
         // Find the &LT;w:pPr&GT;
         while (mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_P_PR))
            {
               // Found it, break out
               byteOffset = paraPos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.isStartElement(W_R) || (mParsedItem.type == XmlTokenizer.Item.END_ELEMENT))
            {
               // We found  &LT;w:r&GT; or &LT;w:/p&GT;, do not need to look any further (w:pPr is 1st child of w;p)
               break;
            }
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
            {
               // skip other elements
               mTokenizer.skipElement();
            }
         }
      }
      return byteOffset;
   }

   /**
    * Same contract as findPpr, applied to the w:tr that starts at the row containing eorCp.
    */
   private int findTrpr(int eorCp)
   {
      int trprPos = -1;
      int eorPos;

      // Find row start.
      eorPos = getParagraphByteOffset(eorCp);
      mDataStream.setPosition(eorPos);
      mTokenizer.initialize(mDataStream);
      mTokenizer.parseItem(mParsedItem);

      if (mParsedItem.isStartElement(W_TR))
      {
         // Move the trpr offset to the end of the W_TR tag.
         trprPos = eorPos + mParsedItem.endByte;

         // Find the &LT;w:trPr&GT;
         while (mTokenizer.parseItem(mParsedItem))
         {
            if (mParsedItem.isStartElement(W_TR_PR))
            {
               // Found it.
               trprPos = eorPos + mParsedItem.startByte;
               break;
            }
            else if (mParsedItem.isEndElement(W_TR))
            {
               // We found &LT;w:/tr&GT; so we don't need to look any further
               break;
            }
            else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
            {
               // skip other elements
               mTokenizer.skipElement();
            }
         }
      }      
      
      return trprPos;
   }

   /**
    * Fills the given buffer with the rPr of the given cp.
    * <p>
    * An array of &LT;w:rPr&GT; sub-elements are placed in the buffer.
    *
    * @param cp            The cp to get the rPr for
    * @param buffer        The output buffer
    * @param offset        The position in the output buffer to place data
    * @param filterVanish  Passed on to copyPrToBuffer
    * @param filterTracked Passed on to copyPrToBuffer
    * @return The number of bytes put in buffer
    * @throws EOFException If the data stream ends early
    */
   int getRpr(int cp, DataBuffer buffer, int offset, boolean filterVanish, boolean filterTracked) throws EOFException
   {
      // Returns 0 when no rPr position is found. Otherwise it returns the total bytes copied,
      // placed starting at offset.
      int byteOffset;
      int amountInserted = 0;

      byteOffset = findRpr(cp);

      // Now read the rPr sprm bytes into buffer if needed
      if (byteOffset > 0)
      {
         mDataStream.setPosition(byteOffset);
         mTokenizer.initialize(mDataStream);
         while(mTokenizer.parseItem(mParsedItem) && mParsedItem.isStartElement(W_R_PR))
         {
            // We found it
            amountInserted += copyPrToBuffer(byteOffset, buffer, offset + amountInserted, filterVanish,
                  filterTracked);
         }
      }
      return amountInserted;
   }

private static final class XmlElement
	{
		int startTagStartByte;
		int startTagEndByte;
		int endTagStartByte;
		int endTagEndByte;
		
		int startCp;
		int endCp;
		
		// one of the XmlElementStack.ELEMENT_* values
		int elementType;
		
		void reset()
		{
			startTagStartByte = startTagEndByte = 0;
			endTagStartByte = endTagEndByte = 0;
			startCp = endCp = 0;
			elementType = 0;
		}
		
		void copy(XmlElement el)
		{
			startTagStartByte = el.startTagStartByte;
			startTagEndByte = el.startTagEndByte;
			endTagStartByte = el.endTagStartByte;
			endTagEndByte = el.endTagEndByte;
			
			startCp = el.startCp;
			endCp = el.endCp;
			
			elementType = el.elementType;
		}
	}

private static final class XmlFloater
	{
		public static final int UNKNOWN                = 0;
		public static final int BOOKMARK               = 1;
		public static final int COMMENT_RANGE          = 2;
		public static final int MOVE_FROM_RANGE        = 3;
		public static final int MOVE_TO_RANGE          = 4;
		public static final int PERM                   = 5;
		public static final int CUSTOM_XML_DELETE_RANGE  = 6;
		public static final int CUSTOM_XML_INS_RANGE     = 7;
		public static final int CUSTOM_XML_MOVE_FROM_RANGE = 8;
		public static final int CUSTOM_XML_MOVE_TO_RANGE = 9;
		
		int     fileOffset;
		int     fileLen;
		int     floaterType;
		byte[]  id;
		byte[]  entireElement;
		boolean isStart;
	}

/* INTERNAL FUNCTION START ***************************************************************
 * Get the paragraph properties at <cp>, store them in <buffer> at <offset>, and
 * return the number of bytes stored.
 */
private int getPpr(int cp, DataBuffer buffer, int offset, boolean filterVanish,
  boolean filterTracked) throws EOFException
   {
   int amountInserted = 0;

   // The properties will be at 'findPpr(cp)', or there are none.
   int byteOffset = findPpr(cp);
   // -1 from findPpr means no properties are stored for this cp.
   if (byteOffset != -1)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);

      // Copy every <w:pPr> found at this position.
      while (mTokenizer.parseItem(mParsedItem)
       && mParsedItem.isStartElement(W_P_PR))
         {
         amountInserted += copyPrToBuffer(byteOffset, buffer,
          offset+amountInserted, filterVanish, filterTracked);
         }
      }

   // The position offset+amountInserted-NODE_END_W_P_PR.length is only right if the copied block
   // ends with exactly the bytes of NODE_END_W_P_PR. Example: 50 bytes copied and a 10-byte end
   // tag put the rPr at offset+40.
   if (amountInserted > 0)
      {
      // At least 1 <pPr> was inserted, so add the run properties of the paragraph
      // mark just before its closing </w:pPr> tag.
      amountInserted += getRpr(cp, buffer, offset+amountInserted-NODE_END_W_P_PR.length,
       filterVanish, filterTracked);
      }
   else
      {
      // The <w:pPr> is blank. Get the run properties of the paragraph mark and then
      // add the open and close <pPr> tags around them.
      amountInserted += getRpr(cp, buffer, offset, filterVanish, filterTracked);

      if (amountInserted > 0)
         {
         // The end tag goes in first, at offset+amountInserted, while that position still points
         // just past the run properties. If the start tag went in first, every later byte would
         // shift by its length. Example: 30 bytes of rPr at offset 10 put the end tag at 40, then
         // the start tag at 10.
         insertToBuffer(NODE_END_W_P_PR, buffer, offset+amountInserted);
         insertToBuffer(NODE_START_W_P_PR, buffer, offset);
         amountInserted += NODE_END_W_P_PR.length;
         amountInserted += NODE_START_W_P_PR.length;
         }
      }

   return amountInserted;
   } // end getPpr()

/* INTERNAL FUNCTION START ***************************************************************
 * Copy the cell properties of cell <cellIndex> in the row ending at <eorCp> to
 * <buffer> at <offset>, and return the number of bytes stored.
 */
private int getTcpr(int eorCp, int cellIndex, DataBuffer buffer, int offset)
   {
   int byteOffset;
   int amountInserted;
   int elementLen, origPos;

   byteOffset = findTcpr(eorCp, cellIndex);
   amountInserted = 0;

   // Any result of 0 or less is treated as no cell properties.
   if (byteOffset > 0)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);
      while (mTokenizer.parseItem(mParsedItem)
       && mParsedItem.isStartElement(W_TC_PR))
         {
         // skipElement returns the end offset relative to byteOffset, where the tokenizer started.
         // For an element starting at byteOffset, that value is its length.
         elementLen = mTokenizer.skipElement();

         // The read below moves the stream that the tokenizer parses from. The position is
         // restored so that parsing continues after the element.
         origPos = mDataStream.getPosition();
         MemUtils.bufferInsert(buffer, offset+amountInserted, elementLen);
         mDataStream.setPosition(byteOffset);
         mDataStream.read(buffer.getArray(),
          buffer.getArrayStart()+offset+amountInserted, elementLen);
         amountInserted += elementLen;
         mDataStream.setPosition(origPos);
         }
      }

   return amountInserted;
   } // end getTcpr()

/* INTERNAL FUNCTION START ***************************************************************
 * Copy the row properties of the row ending at <eorCp> to <buffer> at <offset>, and
 * return the number of bytes stored.
 */
private int getTrpr(int eorCp, DataBuffer buffer, int offset, boolean stripTrackChanges)
   {
   int byteOffset;
   int amountInserted;

   byteOffset = findTrpr(eorCp);
   amountInserted = 0;
   if (byteOffset > 0)
      {
      mDataStream.setPosition(byteOffset);
      mTokenizer.initialize(mDataStream);

      // Parsing goes on while inside an element (nestingLevel not 0) or on a trPr tag. The whole
      // trPr is copied with its children, and the first other top-level token ends the copy.
      while (mTokenizer.parseItem(mParsedItem)
       && ((mParsedItem.nestingLevel != 0)
       || mParsedItem.isStartElement(W_TR_PR)
       || mParsedItem.isEndElement(W_TR_PR)
       || mParsedItem.isEmptyElement(W_TR_PR)))
         {
         // Only empty w:del or w:ins elements that are direct children at level 1 are dropped.
         // Deeper ones are copied.
         if ((stripTrackChanges)
          && (mParsedItem.nestingLevel == 1)
          && (mParsedItem.isEmptyElement(W_DEL)
          || mParsedItem.isEmptyElement(W_INS)))
            {
            // Don't insert tracked changes.
            }
         else
            {
            MemUtils.bufferInsert(buffer, offset+amountInserted, mParsedItem.rawDataLen);

            System.arraycopy(mParsedItem.rawData, mParsedItem.rawDataPos,
             buffer.getArray(), buffer.getArrayStart()+offset+amountInserted,
             mParsedItem.rawDataLen);
            amountInserted += mParsedItem.rawDataLen;
            }
         }
      }

   return amountInserted;
   } // end getTrpr()

/* INTERNAL FUNCTION START ***************************************************************
 * Copy the run or paragraph properties to <buffer>. The start tag of these properties
 * is the current XML token in <mParsedItem>, and these properties start at
 * <parsePos> in the stream. Copying stops after the closing </rPr> or </pPr>.
 * Nested <rPr> and <pPr> elements are left out, as are property changes and empty
 * <w:ins>/<w:del> when <filterTracked> is set, and <w:vanish> when <filterVanish>
 * is set. If no child element is left, nothing is stored, so that no empty
 * properties element is written.
 */
private int copyPrToBuffer(int parsePos, DataBuffer buffer, int offset,
  boolean filterVanish, boolean filterTracked)
   {
   // copyPos is an absolute stream offset, while mParsedItem offsets are relative to parsePos.
   // Example: parsePos 1000 and startByte 12 give 1012. The start tag itself is therefore in the
   // first chunk copied.
   int copyPos = parsePos + mParsedItem.startByte;
   int copyLen=0;
   boolean done=false;
   int numBytesInserted=0;
   int numElements=0;
   int streamPos;
   int nextPos;

   while (!done)
      {
      nextPos = copyPos;
      if (!mTokenizer.parseItem(mParsedItem))
         {
         // If the tokens run out before the closing tag, the bytes since the last chunk are not
         // copied.
         break;
         }

      // skipElement returns the end of the element relative to where the tokenizer started, so
      // parsePos plus that value is the first byte after it.
      if (mParsedItem.isStartElement(W_R_PR)
       || mParsedItem.isStartElement(W_P_PR))
         {
         // Copy up to the current element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Keep track of the next spot to start copying from.
         nextPos = parsePos + mTokenizer.skipElement();
         }
      else if (filterTracked
       && (mParsedItem.isStartElement(W_R_PR_CHANGE)
       || mParsedItem.isStartElement(W_P_PR_CHANGE)))
         {
         // Copy up to the current element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Keep track of the next spot to start copying from.
         nextPos = parsePos + mTokenizer.skipElement();
         }
      else if (filterTracked
       && (mParsedItem.isEmptyElement(W_DEL)
       || mParsedItem.isEmptyElement(W_INS)))
         {
         // Copy up to the empty element and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Just set the 'nextPos' to the end of the element.
         nextPos = parsePos + mParsedItem.endByte;
         }
      else if (filterVanish
       && mParsedItem.isEmptyElement(W_VANISH))
         {
         // Copy to the <w:vanish> and skip it.
         copyLen = mParsedItem.startByte + parsePos - copyPos;
         // Just set the 'nextPos' to after this element.
         nextPos = parsePos + mParsedItem.endByte;
         }
      else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT)
         {
         // A child element with content; it is kept whole.
         mTokenizer.skipElement();
         // copyPos is left unchanged here, so the bytes of this element go out with the next
         // copied chunk.
         ++numElements;
         }
      else if (mParsedItem.isEndElement(W_R_PR)
       || mParsedItem.isEndElement(W_P_PR))
         {
         // Copy up to the end of the element and stop copying.
         done = true;
         copyLen = mParsedItem.endByte + parsePos - copyPos;
         }
      else
         {
         // Any other token counts as kept content. Skipped elements never count, so a block whose
         // children are all filtered stores nothing.
         ++numElements;
         }

      // copyLen is 0 when a skipped element directly follows the previous one, or when nothing is
      // being cut at this token.
      if (copyLen > 0)
         {
         // Make room in the buffer.
         MemUtils.bufferInsert(buffer, offset+numBytesInserted, copyLen);
         // Save the current position.
         streamPos = mDataStream.getPosition();
         // Move the data stream to where we want to start reading from.
         mDataStream.setPosition(copyPos);
         // Read into the buffer.
         mDataStream.read(buffer.getArray(),
          buffer.getArrayStart()+offset+numBytesInserted, copyLen);
         // Restore the position of the data stream.
         mDataStream.setPosition(streamPos);
         // Increment the number of bytes inserted in the buffer.
         numBytesInserted += copyLen;
         // Reset the number of bytes to copy.
         copyLen = 0;
         }

      // Update the position in the stream for where we should start copying from.
      copyPos = nextPos;
      } // end while


   if (numElements == 0)
      {
      // No child element was kept, so remove the whole properties block instead of
      // leaving an empty one.
      if (numBytesInserted > 0)
         {
         MemUtils.bufferRemove(buffer, offset, numBytesInserted);
         numBytesInserted = 0;
         }
      }

   return numBytesInserted;
   } // end copyPrToBuffer()

/* INTERNAL FUNCTION START ***************************************************************
 * Remove the run properties stored for <cp>. Return true if anything was removed.
 */
private boolean removeRpr (int cp) throws EOFException
   {
   int                  startByte;
   int                  numBytes;
   boolean              removedData = false;

   // More than one rPr can be stored for a cp. Each pass removes one, and findRpr is asked again,
   // so the loop stops when nothing is found or the first token is not an rPr.
   while (true)
      {
      startByte = findRpr (cp);
      if (startByte <= 0)
         return removedData;

      // Parse data stream into xml tokens -- start where properties should
      // be stored

      mDataStream.setPosition (startByte);
      mTokenizer.initialize (mDataStream);

      // Parse first token -- should be rPr

      mTokenizer.parseItem (mParsedItem);
      // Leaving here also returns removedData, which tells whether any earlier pass removed
      // something.
      if (! mParsedItem.isStartElement (W_R_PR))
         break;

      // Set up to process the entire rPr

      numBytes = mTokenizer.skipElement ();

      // Remove the current rPr

      removeFromStream (startByte, numBytes);
      removedData = true;
      }

   return removedData;
   } // end removeRpr

/* INTERNAL FUNCTION START ***************************************************************
 * Remove the paragraph properties stored for <cp>. Return true if anything was removed.
 */
private boolean removePpr (int cp) throws EOFException
   {
   int                  startByte;
   int                  numBytes;
   boolean              removedData = false;

   // Same loop as removeRpr, for pPr elements.
   while (true)
      {
      startByte = findPpr (cp);
      if (startByte <= 0)
         return removedData;

      // Parse data stream into xml tokens -- start where properties should
      // be stored

      mDataStream.setPosition (startByte);
      mTokenizer.initialize (mDataStream);

      // Parse first token -- should be pPr

      mTokenizer.parseItem (mParsedItem);
      if (! mParsedItem.isStartElement (W_P_PR))
         break;

      // Set up to process the entire pPr

      numBytes = mTokenizer.skipElement ();

      // Remove the current pPr

      removeFromStream (startByte, numBytes);
      removedData = true;
      }

   return removedData;
   } // end removePpr

/* INTERNAL FUNCTION START ***************************************************************
 * Return the last possible cp in this domain.
 */
private int getLastCpInDomain()
   {
   int lastPossibleCpInDomain;

   switch(mDomain)
      {
      // Example with a domain start of 100 and a text count of 20: domain 0 gives 120, domains 1,
      // 3, 4 and 5 give 119, and any other domain gives 0.
      case Fib.MAIN_DOMAIN:
         lastPossibleCpInDomain = mFib.getDomainStartCP(mDomain) +
          mFib.getDomainTextCount(mDomain);
         break;
      case Fib.FOOTNOTE_DOMAIN:
      case Fib.COMMENT_DOMAIN:
      case Fib.ENDNOTE_DOMAIN:
      case Fib.TEXTBOX_DOMAIN:
         lastPossibleCpInDomain = mFib.getDomainStartCP(mDomain) +
          mFib.getDomainTextCount(mDomain) - 1;
         break;
      default:
         lastPossibleCpInDomain = 0;
         break;
      }

   return lastPossibleCpInDomain;
   } // end getLastCpInDomain()

/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset where the search for floaters before <cp> begins: the end of
 * the character before <cp>, or 0 at the start of the domain.
 * In domain 5 this can be more than one character before <cp>, as it moves back to a
 * character whose paragraph has a byte offset.
 */
private int floaterSearchRangeStart(int cp) throws EOFException
   {
   int rangeStart;

   if (cp <= mFib.getDomainStartCP(mDomain))
      {
      rangeStart = 0;
      }
   else
      {
      if (mDomain == Fib.TEXTBOX_DOMAIN)
         {
         int minCp = mFib.getDomainStartCP(mDomain);
         // Move backwards to find a paragraph with a byte offset. If we get to the
         // beginning of the domain, just use the beginning of the file.
         do
            {
            // A paragraph byte offset of 0 is taken to mean the paragraph has none. Example: for
            // cp 50, if characters 49 and 48 have none but 47 does, the range starts at the end of
            // character 47.
            if (getParagraphByteOffset(cp - 1) != 0)
               {
               break;
               }
            --cp;
            } while (cp > minCp);
         // Reaching the start of the domain without finding an offset makes the search begin at
         // byte 0.
         if (cp <= minCp)
            {
            return 0;
            }
         }

      CharInfo charInfo = new CharInfo();
      getCharInfo(cp - 1, charInfo);
      rangeStart = charInfo.charStartByte + charInfo.charLen;
      }

   return rangeStart;
   } // end floaterSearchRangeStart()

/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset where the search for floaters after <cp> ends: the start of
 * the character at <cp>, or the end of the file at the end of the domain.
 * In domain 5 this can be more than one character after <cp>, as it moves forward to a
 * character whose paragraph has a byte offset.
 */
private int floaterSearchRangeEnd(int cp) throws EOFException
   {
   int lastCpInDomain = getLastCpInDomain();
   int rangeEnd;

   if (cp >= lastCpInDomain)
      {
      // At or past the last cp, the range runs to the final byte of the file.
      rangeEnd = mData.getSize() - 1;
      }
   else
      {
      // The domain here comes from cp itself, not from mDomain.
      if (mFib.getDomain(cp) == Fib.TEXTBOX_DOMAIN)
         {
         // Move forwards to find a paragraph with a byte offset. If we get to the end
         // of the domain, just use the end of the file.
         do
            {
            if (getParagraphByteOffset(cp) != 0)
               {
               break;
               }
            ++cp;
            } while (cp < lastCpInDomain);
         if (cp >= lastCpInDomain)
            {
            return mData.getSize() - 1;
            }
         }

      CharInfo charInfo = new CharInfo();
      getCharInfo(cp, charInfo);

      rangeEnd = charInfo.charStartByte;
      }

   return rangeEnd;
   } // end floaterSearchRangeEnd()

/* INTERNAL FUNCTION START ***************************************************************
 * Return the byte offset at which floaters can be placed for <cp>: outside of the run
 * holding the neighbouring character, splitting that run when <cp> is inside it.
 * Returns 0 when there is no such offset.
 */
private int validFloaterOffset(int cp) throws EOFException
   {
   int byteOffset=0;
   CharInfo charInfo = new CharInfo();
   int lastCpInDomain;

   lastCpInDomain = getLastCpInDomain();
   if (cp >= lastCpInDomain)
      {
      // At the end of the domain, place the floaters after the previous character.

      if (mFib.getDomainStartCP(mDomain) != cp)
         {
         getCharInfo(cp - 1, charInfo);
         // A startTagStartByte of 0 or less means the character is not inside a run.
         if ((charInfo.charValue == '\r')
          || ((charInfo.charValue == '\u0013') &&
          (charInfo.elementR.startTagStartByte <= 0))
          || ((charInfo.charValue == '\u0015') &&
          (charInfo.elementR.startTagStartByte <= 0)))
            {
            // A paragraph mark or a field character outside of a run: place the
            // floaters right after the character.
            byteOffset = charInfo.charStartByte + charInfo.charLen;
            }
         else
            {
            // The run goes on past cp, so it is split to let the floaters sit between the halves.
            // getCharInfo is called again because the split changes byte offsets and run bounds.
            if (charInfo.elementR.startTagStartByte > 0 &&
             charInfo.elementR.endCp > cp)
               {
               // We have to split the run if we are in the middle of it.
               splitRun(cp);
               getCharInfo(cp - 1, charInfo);
               }

            byteOffset = charInfo.elementR.endTagEndByte;
            }
         }
      }
   else
      {
      // Place the floaters before the character at <cp>.

      getCharInfo(cp, charInfo);
      if ((charInfo.charValue == '\r')
       || ((charInfo.charValue == '\u0013') &&
       (charInfo.elementR.startTagStartByte <= 0))
       || ((charInfo.charValue == '\u0015') &&
       (charInfo.elementR.startTagStartByte <= 0)))
         {
         // A paragraph mark or a field character outside of a run: place the
         // floaters right before the character.
         byteOffset = charInfo.charStartByte;
         }
      else
         {
         if (charInfo.elementR.startTagStartByte > 0 &&
          charInfo.elementR.startCp < cp)
            {
            // We have to split the run if we are in the middle of it.
            splitRun(cp);
            getCharInfo(cp, charInfo);
            }

         byteOffset = charInfo.elementR.startTagStartByte;
         }
      }

   return byteOffset;
   } // end validFloaterOffset()

/* INTERNAL FUNCTION START ***************************************************************
 * Scan for floaters without comment insertion handling.
 */
private void scanForFloaters(int startByte, int endByte, Vector floaters,
  boolean keepPairs)
   {
   scanForFloaters(startByte, endByte, floaters, keepPairs, false);
   } // end scanForFloaters()

/* INTERNAL FUNCTION START ***************************************************************
 * Get the floaters that appear between <startByte> and <endByte>, and store these in
 * <floaters>. This supports bookmarks, comment ranges, permissions, the
 * moveTo/moveFrom ranges and the custom XML ranges. If <keepPairs> is false, a floater
 * whose partner with the same type and id is already in <floaters> removes that
 * partner and is not added itself. If <keepPairs> is true, every floater is added.
 */
private void scanForFloaters(int startByte, int endByte, Vector floaters,
  boolean keepPairs, boolean insertingComment)
   {
   int                  j;
   boolean              found;
   XmlFloater           floater1;
   int                  attrIndex;
   int                  type;
   boolean              isStart;
   DataBuffer           tempBuffer = new DataBuffer();
   XmlGenerator         gen = new XmlGenerator();

   mDataStream.setPosition(startByte);
   mTokenizer.initialize(mDataStream);
   // Item offsets are relative to startByte. The scan stops at the first item that ends past
   // endByte.
   while (mTokenizer.parseItem(mParsedItem)
    && ((mParsedItem.endByte + startByte) <= endByte))
      {
      // Floaters are empty elements.
      if (mParsedItem.type != XmlTokenizer.Item.EMPTY_ELEMENT)
         {
         continue;
         }

      if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
         {
         type = XmlFloater.BOOKMARK;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
         {
         type = XmlFloater.BOOKMARK;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_START))
         {
         type = XmlFloater.COMMENT_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_COMMENT_RANGE_END))
         {
         type = XmlFloater.COMMENT_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_FROM_RANGE_START))
         {
         type = XmlFloater.MOVE_FROM_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_FROM_RANGE_END))
         {
         type = XmlFloater.MOVE_FROM_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_TO_RANGE_START))
         {
         type = XmlFloater.MOVE_TO_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_MOVE_TO_RANGE_END))
         {
         type = XmlFloater.MOVE_TO_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_PERM_START))
         {
         type = XmlFloater.PERM;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_PERM_END))
         {
         type = XmlFloater.PERM;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_DELETE_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_DELETE_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_DELETE_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_DELETE_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_INS_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_INS_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_INS_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_INS_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_FROM_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_FROM_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_FROM_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_FROM_RANGE;
         isStart = false;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_TO_RANGE_START))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_TO_RANGE;
         isStart = true;
         }
      else if (mParsedItem.isEmptyElement(W_CUSTOM_XML_MOVE_TO_RANGE_END))
         {
         type = XmlFloater.CUSTOM_XML_MOVE_TO_RANGE;
         isStart = false;
         }
      else
         {
         continue;
         }

      attrIndex = mParsedItem.getAttrIndex(W_ID);
      // Floaters without a w:id attribute are ignored.
      if (attrIndex != -1)
         {
         if (!keepPairs)
            {
            // Look for the partner of this item in the list of items.
            found = false;
            for (j = 0; j < floaters.size(); ++j)
               {
               floater1 = (XmlFloater)floaters.elementAt(j);
               // Partners match on type and id only; isStart is not compared, so two starts with
               // the same id also cancel each other.
               if (floater1.floaterType == type
                && mParsedItem.isAttrValue(attrIndex, floater1.id))
                  {
                  floaters.removeElementAt(j);
                  found = true;
                  break;
                  }
               }
            if (found)
               {
               // The pair is complete within the range, so neither half is kept.
               continue;
               }
            }

         floater1 = new XmlFloater();
         floater1.floaterType = type;
         floater1.isStart = isStart;
         // The offset into the file.
         floater1.fileOffset = mParsedItem.startByte + startByte;
         // The length in the file.
         floater1.fileLen = mParsedItem.endByte - mParsedItem.startByte;
         floater1.id = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
         // Store the whole element with all its attributes.
         gen.initialize(mParsedItem);
         gen.generateXml(tempBuffer, 0);
         floater1.entireElement = Arrays.copy(tempBuffer.getArray(),
          tempBuffer.getArrayStart(), tempBuffer.getLength());
         // tempBuffer is reused for the next floater.
         tempBuffer.setLength(0);

         floaters.addElement(floater1);
         }
      } // end while

   // The scan still runs, but the list comes back empty, so the caller moves nothing.
   if (insertingComment)
      {
      // When inserting a comment, none of the floaters found are returned.
      floaters.removeAllElements();
      }
   } // end scanForFloaters()

/* INTERNAL FUNCTION START ***************************************************************
 * After <numChars> characters were inserted at <cp>, move the floaters found between
 * the character before <cp> and the character after the inserted text out of the way
 * of the new text. Floaters go back in front of the inserted text, except starts of
 * non-bookmark floaters without a matching element in the list, which are pushed
 * after the inserted text.
 */
protected void handleFloatersAfterInsert(int cp, int numChars, boolean insertingComment)
  throws EOFException
   {
   int           i, j;
   CharInfo      charInfo = new CharInfo();
   XmlFloater    floater1;
   XmlFloater    floater2;
   Vector        floatersToMove = new Vector();
   int           startByte;
   int           stationaryOffset;
   int           pushedOffset;
   boolean       found;

   // Search from the end of the character before the insert point.
   startByte = floaterSearchRangeStart(cp);

   // Search up to the character after the inserted text.
   getCharInfo(cp + numChars, charInfo);

   // keepPairs is true, so every floater in the range is moved, paired or not.
   scanForFloaters(startByte, charInfo.charStartByte, floatersToMove, true,
    insertingComment);

   if (floatersToMove.size() > 0)
      {
      // Remove all the floaters found, last one first so the offsets stay valid.
      for (i = floatersToMove.size(); i > 0; i--)
         {
         floater1 = (XmlFloater)floatersToMove.elementAt(i-1);
         removeFromStream(floater1.fileOffset, floater1.fileLen);
         }

      // Offset in front of the inserted text.
      stationaryOffset = validFloaterOffset(cp);
      // Offset after the inserted text.
      pushedOffset = validFloaterOffset(cp + numChars);

      // Both offsets are taken after the removals, so they refer to the stream without the
      // floaters. The pushed offset is only adjusted for stationary inserts, which is correct only
      // while it lies after the stationary offset.
      if ((stationaryOffset > 0)
       && (pushedOffset > 0)
       && (stationaryOffset < pushedOffset))
         {
         // Walking the list backwards and inserting each floater at the same offset keeps the
         // original order. With A then B, B is inserted first and A then lands in front of it,
         // giving A, B. The pushed floaters keep their order the same way.
         for (i = floatersToMove.size(); i > 0; i--)
            {
            boolean pushFloaterForward = false;

            floater1 = (XmlFloater)floatersToMove.elementAt(i-1);

            // Bookmarks and end elements always go back in front of the inserted text.
            if (floater1.isStart && (floater1.floaterType != XmlFloater.BOOKMARK))
               {
               // A start that is not a bookmark is pushed forward unless another
               // floater in the list has the same type and the same element.
               pushFloaterForward = true;

               for (j = 0; j < floatersToMove.size(); j++)
                  {
                  floater2 = (XmlFloater)floatersToMove.elementAt(j);

                  if (j == i - 1)
                     {
                     // Don't match floater1 with itself.
                     continue;
                     }

                  if (floater1.floaterType == floater2.floaterType)
                     {
                     // The whole regenerated element is compared, not only the id, so only an
                     // identical element of the same type keeps a start in place.
                     found = Arrays.equals(floater1.entireElement,
                      floater2.entireElement);
                     if (found)
                        {
                        pushFloaterForward = false;
                        break;
                        }
                     }
                  }
               }

            if (pushFloaterForward)
               {
               insertToStream(pushedOffset, floater1.entireElement, 0,
                floater1.entireElement.length);
               }
            else
               {
               insertToStream(stationaryOffset, floater1.entireElement, 0,
                floater1.entireElement.length);

               // The inserted floater moves the text after it, so move the pushed
               // offset along.
               pushedOffset += floater1.entireElement.length;
               }
            }
         }
      }
   } // end handleFloatersAfterInsert()

/* INTERNAL FUNCTION START ***************************************************************
 * Before the text from <startCp> to <endCp> is deleted, collect in <floatersToKeep>
 * the floaters that must be put back after the deletion: unpaired floaters before and
 * inside the deleted text and unpaired floaters after it. The scan is done only when
 * <numBackspaces> is 0.
 */
private void handleFloatersBeforeDelete(int startCp, int endCp, int numBackspaces,
  Vector floatersToKeep) throws EOFException
   {
   int           i, j;
   CharInfo      charInfo = new CharInfo();
   XmlFloater    floater1;
   XmlFloater    floater2;
   Vector        floatersAfterSelection = new Vector();
   int           startByte;
   int           endByte;
   Range         range = null;
   int           startCpStartByte;
   int           endCpEndByte;
   boolean       found, keepStartFloaters;

   // When startCp equals endCp, nothing is collected.
   if (startCp != endCp)
      {
      boolean useRange = false;
      // Figure out if we're deleting at the start of the domain or of a text range.
      // If so, paired floaters before the deleted text are not kept.
      if (mDomain == Fib.TEXTBOX_DOMAIN
       && mTextboxTextPlex != null)
         {
         int textboxDomainCp = mFib.documentCP2DomainCP(startCp);
         // Deleting at the very start of the textbox range that holds startCp drops pairs found
         // before the deleted text.
         if (textboxDomainCp == mTextboxTextPlex.getRangeStartByOffset(textboxDomainCp))
            {
            keepStartFloaters = false;
            }
         else
            {
            keepStartFloaters = true;
            }
         }
      else
         {
         range = new Range();
         if (mDomain > Fib.MAIN_DOMAIN
          && mDomain != Fib.TEXTBOX_DOMAIN)
            {
            // Get the text range holding startCp.
            mTextPlex.getRangeByOffset(mFib.documentCP2DomainCP(startCp), range, null);
            useRange = true;
            }
         if (mFib.getDomainStartCP(mDomain) == startCp
          || (useRange
          && range.start == mFib.documentCP2DomainCP(startCp)))
            {
            keepStartFloaters = false;
            }
         else
            {
            keepStartFloaters = true;
            }
         }

      // With backspaces, no scan is done. The pairing loop below then sees an empty after-list and
      // leaves floatersToKeep as it was.
      if (numBackspaces == 0)
         {
         // Search from the character before startCp up to the character after endCp.
         startByte = floaterSearchRangeStart(startCp);
         endByte = floaterSearchRangeEnd(endCp);

         // Before the deleted text, pairs are kept only when keepStartFloaters is set. Inside it,
         // completed pairs are always dropped. After it, everything is collected for pairing
         // below.
         getCharInfo(startCp, charInfo);
         startCpStartByte = charInfo.charStartByte;
         getCharInfo(endCp - 1, charInfo);
         // This relies on endCp being greater than startCp; endCp-1 is the last deleted character.
         endCpEndByte = charInfo.charStartByte + charInfo.charLen;

         // Floaters before the deleted text.
         scanForFloaters(startByte, startCpStartByte, floatersToKeep, keepStartFloaters);

         // Floaters inside the deleted text.
         scanForFloaters(startCpStartByte, endCpEndByte, floatersToKeep, false);

         // Floaters after the deleted text.
         scanForFloaters(endCpEndByte, endByte, floatersAfterSelection, true);
         }

      // A floater after the deleted text that pairs with a floater to keep completes
      // the pair, so both are dropped.
      i = 0;
      // i is not advanced after a removal, because the next element has shifted into slot i.
      // Matching ignores isStart.
      while (i < floatersAfterSelection.size())
         {
         found = false;
         for (j = 0; j < floatersToKeep.size(); j++)
            {
            floater1 = (XmlFloater)floatersAfterSelection.elementAt(i);
            floater2 = (XmlFloater)floatersToKeep.elementAt(j);

            if ((floater1.floaterType == floater2.floaterType)
             && Arrays.equals(floater1.id, floater2.id))
               {
               found = true;
               floatersToKeep.removeElementAt(j);
               floatersAfterSelection.removeElementAt(i);
               break;
               }
            }

         if (!found)
            {
            ++i;
            }
         }

      // Now merge floatersAfterSelection into the set of floatersToKeep.
      for (i = 0; i < floatersAfterSelection.size(); i++)
         {
         floatersToKeep.addElement(floatersAfterSelection.elementAt(i));
         }
      }
   } // end handleFloatersBeforeDelete()

/* INTERNAL FUNCTION START ***************************************************************
 * After text was deleted at <cp>, remove the floaters around <cp> and put the floaters
 * in <floatersToKeep> back at a valid offset for <cp>.
 */
private void handleFloatersAfterDelete(int cp, Vector floatersToKeep)
   throws EOFException
   {
   int           i;
   XmlFloater    floater;
   Vector        floatersToDelete = new Vector();
   int           startByte;
   int           endByte;
   int           validOffset;

   startByte = floaterSearchRangeStart(cp);
   endByte = floaterSearchRangeEnd(cp);

   // keepPairs is true, so every floater in the range is removed, including complete pairs.
   scanForFloaters(startByte, endByte, floatersToDelete, true);

   // Remove them last one first so the offsets stay valid.
   for (i = floatersToDelete.size(); i > 0; i--)
      {
      floater = (XmlFloater)floatersToDelete.elementAt(i-1);
      removeFromStream(floater.fileOffset, floater.fileLen);
      }

   // validFloaterOffset is taken after the removals, so it refers to the stream without them.
   if (floatersToKeep.size() > 0)
      {
      validOffset = validFloaterOffset (cp);

      if (validOffset > 0)
         {
         // Forward order with an advancing offset keeps the list order. Example: a 20-byte A at
         // 500 puts B at 520.
         for (i = 0; i < floatersToKeep.size(); i++)
            {
            floater = (XmlFloater)floatersToKeep.elementAt(i);
            insertToStream (validOffset, floater.entireElement, 0,
             floater.entireElement.length);

            validOffset += floater.entireElement.length;
            }
         }
      }
   } // end handleFloatersAfterDelete()

    void insertBookmark(int startCp, int endCp, byte[] name, byte[] id)
        throws EOFException
    {
        DataBuffer buff = new DataBuffer();
        XmlGenerator gen = new XmlGenerator();
        
        gen.initialize(W_BOOKMARK_START, XmlTokenizer.Item.EMPTY_ELEMENT);
        gen.addOrUpdateAttribute(W_ID, id);
        gen.addOrUpdateAttribute(W_NAME, name);
        
        gen.generateXml(buff, 0);
        
        int insertPos = validFloaterOffset(startCp);
        if (insertPos > 0)
        {
            insertToStream(insertPos, buff.getArray(), buff.getArrayStart(), buff.getLength());
        }
        
        if (startCp == endCp)
        {
            insertPos += buff.getLength();
        }
        else
        {
            insertPos = validFloaterOffset(endCp);
        }
        
        buff.setLength(0);
        XmlUtils.insertEmptyElement(W_BOOKMARK_END, W_ID, id, buff, 0);
            
        if (insertPos > 0)
        {
            insertToStream(insertPos, buff.getArray(), buff.getArrayStart(), buff.getLength());
        }
    }

    void deleteBookmark(int startCp, int endCp, byte[] name)
        throws EOFException
    {
        byte[] id=null;
        
        int startFloaterPos = findBookmarkFloaterStart(startCp, name);
        int startFloaterLen = 0;
        int endFloaterPos = 0;
        int endFloaterLen = 0;
        
        if (startFloaterPos > 0)
        {
            mDataStream.setPosition(startFloaterPos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_ID);
                if (attrIndex >= 0)
                {
                    startFloaterLen = mParsedItem.endByte;
                    id = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
                }
            }
        }
        
        if (id != null)
        {
            endFloaterPos = findBookmarkFloaterEnd(endCp, id);
            mDataStream.setPosition(endFloaterPos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
            {
                endFloaterLen = mParsedItem.endByte;
            }
        }
        
        if (startFloaterPos > 0 && startFloaterLen > 0 &&
            endFloaterPos > 0 && endFloaterLen > 0)
        {
            if (endFloaterPos > startFloaterPos)
            {
                removeFromStream(endFloaterPos, endFloaterLen);
                removeFromStream(startFloaterPos, startFloaterLen);
            }
            else
            {
                removeFromStream(startFloaterPos, startFloaterLen);
                removeFromStream(endFloaterPos, endFloaterLen);
            }
        }
    }

    void renameBookmark(int startCp, int endCp, byte[] oldName, byte[] newName)
        throws EOFException
    {
        DataBuffer buff = new DataBuffer();
        XmlGenerator gen = new XmlGenerator();

        int pos = findBookmarkFloaterStart(startCp, oldName);
        
        if (pos > 0)
        {
            mDataStream.setPosition(pos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                gen.initialize(mParsedItem);
                gen.addOrUpdateAttribute(W_NAME, newName);
                
                gen.generateXml(buff, 0);
                
                removeFromStream(pos, mParsedItem.endByte);
                insertToStream(pos, buff.getArray(), buff.getArrayStart(), buff.getLength());
            }
        }
    }

    private int findBookmarkFloaterStart(int cp, byte[] name)
        throws EOFException
    {
        int startByte = floaterSearchRangeStart(cp);
        int endByte = floaterSearchRangeEnd(cp);
        
        mDataStream.setPosition(startByte);
        mTokenizer.initialize(mDataStream);
        
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isEmptyElement(W_BOOKMARK_START))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_NAME);
                if (attrIndex >= 0 &&
                    mParsedItem.isAttrValue(attrIndex, name))
                {
                    return startByte + mParsedItem.startByte;
                }
            }
            
            if (startByte + mParsedItem.endByte >= endByte)
            {
                break;
            }
        }
        
        return 0;
    }

    private int findBookmarkFloaterEnd(int cp, byte[] id)
        throws EOFException
    {
        int startByte = floaterSearchRangeStart(cp);
        int endByte = floaterSearchRangeEnd(cp);
        
        mDataStream.setPosition(startByte);
        mTokenizer.initialize(mDataStream);
        
        while (mTokenizer.parseItem(mParsedItem))
        {
            if (mParsedItem.isEmptyElement(W_BOOKMARK_END))
            {
                int attrIndex = mParsedItem.getAttrIndex(W_ID);
                if (attrIndex >= 0 &&
                    mParsedItem.isAttrValue(attrIndex, id))
                {
                    return startByte + mParsedItem.startByte;
                }
            }
            
            if (startByte + mParsedItem.endByte >= endByte)
            {
                break;
            }
        }
        
        return 0;
    }

private static final class XmlElementStack
	{
		private int mCp;
		private int mCurrCp;
		private int mNestingLevel;
		private int mParaStartByte;
		
		private boolean mCharFound = false;
		private char mCharValue;
		private int mCharStartByte;
		private int mCharLen;
		
		static public final int ELEMENT_UNKNOWN     = 0;
		static public final int ELEMENT_W_T         = 1;
		static public final int ELEMENT_W_R         = 2;
		static public final int ELEMENT_W_P         = 3;
		
		private Vector mElementStack = new Vector();
		
		
		void initialize(int cp, int paraStartCp, int paraStartByte)
		{
			mElementStack.removeAllElements();
			
			mCp = cp;
			mCurrCp = paraStartCp;
			mParaStartByte = paraStartByte;
			mCharFound = false;
		}
		
		
		int getCount()
		{
			return mElementStack.size();
		}
		
		
		int getCp()
		{
			return mCp;
		}
		
		
		char getCharValue()
		{
			return mCharValue;
		}
		
		
		int getCharStartByte()
		{
			return mCharStartByte;
		}
		
		
		int getCharLen()
		{
			return mCharLen;
		}
		
		
		XmlElement getElement(int index)
		{
			return (XmlElement)mElementStack.elementAt(index);
		}
		
		
		void handleChar(char charValue, int bytePos, int len)
		{
			if (mCurrCp == mCp)
			{
				mCharValue = charValue;
				mCharStartByte = mParaStartByte + bytePos;
				mCharLen = len;
				
				mCharFound = true;
				
				// pop off non-matching elements
				for (int i = mElementStack.size(); i > mNestingLevel; --i)
				{
					if (((XmlElement)
							mElementStack.elementAt(i - 1)).endTagStartByte != mParaStartByte + bytePos)
					{
						mElementStack.removeElementAt(i - 1);
					}
				}
			}
			
			if (mElementStack.size() > mNestingLevel && 
				((XmlElement)mElementStack.
						elementAt(mNestingLevel)).endTagStartByte == mParaStartByte + bytePos)
			{
				((XmlElement)mElementStack.
						elementAt(mNestingLevel)).endCp++;
			}
			
			++mCurrCp;
		}
		
		
		void handleParsedItem(XmlTokenizer.Item parsedItem)
		{
			XmlElement newElement;
			
			// type 2: start element
			if (parsedItem.type == XmlTokenizer.Item.START_ELEMENT)
			{
				if (!mCharFound)
				{
					newElement = new XmlElement();
					newElement.startCp = mCurrCp;
					newElement.startTagStartByte = mParaStartByte + parsedItem.startByte;
					newElement.startTagEndByte = mParaStartByte + parsedItem.endByte;
					
					if(parsedItem.isStartElement(W_P))
					{
						newElement.elementType = ELEMENT_W_P;
					}
					else if(parsedItem.isStartElement(W_R))
					{
						newElement.elementType = ELEMENT_W_R;
					}
					else if(parsedItem.isStartElement(W_T))
					{
						newElement.elementType = ELEMENT_W_T;
					}
					else
					{
						newElement.elementType = ELEMENT_UNKNOWN;
					}
					
					
					if (mElementStack.size() > mNestingLevel)
					{
						mElementStack.setElementAt(newElement, mNestingLevel);
					}
					else
					{
						mElementStack.addElement(newElement);
					}
				}
				
				++mNestingLevel;
			}
			// type 3: end element
			else if (parsedItem.type == XmlTokenizer.Item.END_ELEMENT)
			{
				--mNestingLevel;
				
				if (mElementStack.size() > mNestingLevel)
				{
					XmlElement el = (XmlElement)mElementStack.elementAt(mNestingLevel);
					
					if (el.endTagEndByte == 0)
					{
						el.endCp = mCurrCp;
						el.endTagStartByte = mParaStartByte + parsedItem.startByte;
						el.endTagEndByte = mParaStartByte + parsedItem.endByte;
					}
				}
			}
			else if (parsedItem.isEmptyElement(W_P))
			{
				newElement = new XmlElement();
				
				mCharFound = true;
				mCharValue = '\r';
				mCharLen = parsedItem.endByte - parsedItem.startByte;
				mCharStartByte = mParaStartByte + parsedItem.startByte;
				
				newElement.elementType = ELEMENT_W_P;
				newElement.startCp = newElement.endCp = mCurrCp;
				newElement.startTagStartByte = newElement.endTagStartByte =
						mParaStartByte + parsedItem.startByte;
				newElement.startTagEndByte = newElement.endTagEndByte =
						mParaStartByte + parsedItem.endByte;
				
				mElementStack.addElement(newElement);
			}
		}
		
		
		void skipElement()
		{
			--mNestingLevel;
		}
	}
}
