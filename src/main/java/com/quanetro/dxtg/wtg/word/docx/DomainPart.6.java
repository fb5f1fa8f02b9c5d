package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;

class DomainPart implements XmlStringConstants
{
	protected RAFile mData;
	protected RAFileInputStream mDataStream;
	protected Word2007Fib mFib;
	protected FontsPart mFontsPart;
	protected Lvc mLvc;
	protected int mDomain;
																				// tokenizer to do the xml parsing
	protected XmlTokenizer mTokenizer = new XmlTokenizer();
	protected XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
	protected RangePlex mTextboxTextPlex;
																				// cache the paragraph start positions
	protected IntVector mParaOffsets = new IntVector();

																				// cache the element stacks
	private int mCacheDomainStartCp = 0;
	/**
	 * Holds up to 5 recently built stacks, newest first.
	 */
	private XmlElementStack[] mCachedStacks = new XmlElementStack[5];
	private TransGraphic mLocalGraphic = new TransGraphic();


   
	// CharInfo stores information about all the elements contain in the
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

	/**
	 * Bundles the arguments for parseParagraph. getElementStack passes null for parseDataObjects
	 * and wtgFile, and init never sets charCount.
	 */
	private static final class ParaParseParams
	{
		XmlTokenizer.Item initialParseItem;
		int paraStartOffset;
		int paraEndOffset;
		int charCount;

		ParseDataObjects parseDataObjects;

		WordToGoFile wtgFile;

		XmlElementStack elementStack;

		void init(
			XmlTokenizer.Item _initialParseItem,
			int _paraStartOffset,
			int _paraEndOffset,
			ParseDataObjects _parseDataObjects,
			WordToGoFile _wtgFile,
			XmlElementStack _elementStack)
		{
			initialParseItem = _initialParseItem;
			paraStartOffset = _paraStartOffset;
			paraEndOffset = _paraEndOffset;
			parseDataObjects = _parseDataObjects;
			wtgFile = _wtgFile;
			elementStack = _elementStack;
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
								if (mParsedItem.type == 2)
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
	
																				// range index of the first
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
		else if (mDomain == 5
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
																				// return the stack for the cp
																				// if the stack does not exist in cache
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

																				// convert the characters into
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
				case 0x13 : { instrText = true; } // field begin char
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						BEGIN,
						buffer,
						buffer.getLength());
					continue;

				case 0x14 : { instrText = false; } //field separator
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						SEPARATE,
						buffer,
						buffer.getLength());
					continue;

				case 0x15 : { instrText = false; } //field end char
					XmlUtils.insertEmptyElement(
						W_FLD_CHAR,
						W_FLD_CHAR_TYPE,
						END,
						buffer,
						buffer.getLength());
					continue;

				case 0x9 : // tab character
					XmlUtils.insertEmptyElement(
						W_TAB,
						buffer,
						buffer.getLength());
					continue;

				// Paragraph marks are dropped here; paragraphs are created by insertParagraph
				// instead.
				case 0xd : continue;      // EOP character

				case 0xc : // Page Break Character
					XmlUtils.insertEmptyElement(
						W_BR,
						W_TYPE,
						PAGE,
						buffer,
						buffer.getLength());
					continue;

				case 0xb : // Line Break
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

																				// end cp is excluded from the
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
}
