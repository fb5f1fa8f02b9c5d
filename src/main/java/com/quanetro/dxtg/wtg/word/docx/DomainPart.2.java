package com.quanetro.dxtg.wtg.word.docx;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;
import java.io.EOFException;

/**
 * Translates one paragraph of the XML body into text characters and, when a WordToGoFile is given,
 * into formats, fields, graphics, text boxes and tracked changes. The mLocal objects are reused
 * scratch state, so calls must not overlap.
 */
class DomainPart implements XmlStringConstants
{
	// tokenizer and persistent tokenizer parse item
	protected XmlTokenizer		mTokenizer = new XmlTokenizer();
	protected XmlTokenizer.Item	mParsedItem = new XmlTokenizer.Item();
	
	// translated data structures
	private TransParaFormat		mLocalParaFormat = new TransParaFormat();
	private SparseCharFormat	mLocalCharFormat = new SparseCharFormat();
	private SparseCharFormat	mLocalEopCharFormat = new SparseCharFormat();
	private TransGraphic		mLocalGraphic = new TransGraphic();
	private TrackedElement		mLocalTrackedElement = new TrackedElement();
	private TrackedCharFormat	mLocalTrackedCharFormat = new TrackedCharFormat();
	private TrackedParaInfo		mLocalTrackedParaInfo = new TrackedParaInfo();
	
	// document parts
	protected FontsPart		mFontsPart;
	protected StylesPart	mStylesPart;
	protected NumbersPart	mNumbersPart;

	/**
	 * One reused bundle of inputs for parseParagraph. charCount is also its output: the number of
	 * characters the paragraph added, including the final paragraph mark.
	 */
	private static final class ParaParseParams
	{
		int 				charCount;
		XmlTokenizer.Item	initialParseItem;
		int					paraStartOffset;
		int					paraEndOffset;
		ParseDataObjects	parseDataObjects;
		WordToGoFile		wtgFile;
		XmlElementStack		elementStack;
		
		void init(XmlTokenizer.Item _initialParseItem, int _paraStartOffset, int _paraEndOffset, ParseDataObjects _parseDataObjects,
			WordToGoFile _wtgFile, XmlElementStack _elementStack)
		{
			initialParseItem = _initialParseItem;
			paraStartOffset = _paraStartOffset;
			paraEndOffset = _paraEndOffset;
			parseDataObjects = _parseDataObjects;
			wtgFile = _wtgFile;
			elementStack = _elementStack;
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
		if (parseParams.initialParseItem.type == 2) { // start element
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
								if (pictChar == 0x01) { // graphic
									int graphicType;
									// Stays 0 when there is no target, no content type, or a type
									// not listed.
									graphicType = 0;
									if (mLocalGraphic.target != null) {
										String contentType = parseParams.parseDataObjects.contentTypes.getContentType(mLocalGraphic.target);
										if (contentType == null)
											graphicType = 0;
										else if (contentType.equals("image/jpeg"))
											graphicType = 3;
										else if (contentType.equals("image/png"))
											graphicType = 5;
										else if (contentType.equals("image/x-wmf"))
											graphicType = 2;
										else if (contentType.equals("image/x-emf"))
											graphicType = 6;
										else if (contentType.equals("image/x-pcz"))
											graphicType = 1;
										else if (contentType.equals("application/vnd.openxmlformats-officedocument.drawingml.chart+xml"))
											graphicType = 8;
										else
											graphicType = 0;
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
								} else if (pictChar == 0x05 && parseParams.wtgFile != null) { // textbox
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
							wChar = 0x09;
						} else if (mParsedItem.isEmptyElement(W_PTAB)) { // position tab
							wChar = 0x0f;
						} else if (mParsedItem.isEmptyElement(W_BR)) { // break
							int index;
							wChar = 0x0b;
							index = mParsedItem.getAttrIndex(W_TYPE);
							// Only page and column breaks become 0x0c. A missing or other type
							// gives 0x0b.
							if (index != -1 && (mParsedItem.isAttrValue(index, PAGE) || mParsedItem.isAttrValue(index, COLUMN)))
								wChar = 0x0c;
						} else if (mParsedItem.isEmptyElement(W_CR)) { // carriage return (equivalent to a break)
							wChar = 0x0b;
						} else if (mParsedItem.isEmptyElement(W_FOOTNOTE_REF)) { // footnote reference mark
							wChar = 0x02;
						} else if (mParsedItem.isEmptyElement(W_ENDNOTE_REF)) { // endnote reference mark
							wChar = 0x03;
						} else if (mParsedItem.isEmptyElement(W_ANNOTATION_REF)) { // comment reference mark
							wChar = 0x04;
						} else if (mParsedItem.isEmptyElement(W_FOOTNOTE_REFERENCE)) { // footnote reference
							// The *_REFERENCE forms are also registered through
							// handleReferenceMarker. The *_REF marks above only emit a character.
							wChar = 0x02;
							if (parseParams.wtgFile != null)
								handleReferenceMarker(mParsedItem, wChar, parseParams);
						} else if (mParsedItem.isEmptyElement(W_ENDNOTE_REFERENCE)) { // endnote reference
							wChar = 0x03;
							if (parseParams.wtgFile != null)
								handleReferenceMarker(mParsedItem, wChar, parseParams);
						} else if (mParsedItem.isEmptyElement(W_COMMENT_REFERENCE)) { // comment reference
							wChar = 0x04;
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
									fieldChar = 0x13;
								else if (mParsedItem.isAttrValue(index, SEPARATE))
									fieldChar = 0x14;
								else if (mParsedItem.isAttrValue(index, END))
									fieldChar = 0x15;
							}
							if (parseParams.wtgFile != null)
								addFieldChar(parseParams.paraStartOffset + parseParams.charCount, fieldChar, parseParams.parseDataObjects);
							int fieldStartByte, fieldEndByte;
							fieldStartByte = mParsedItem.startByte;
							fieldEndByte = mParsedItem.endByte;
							// A non-empty fldChar is skipped in both the tokenizer and the element
							// stack so they stay aligned. Its span then ends at the skipped
							// element's end.
							if (mParsedItem.type == 2) { // start element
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
								wChar = 0x06; // field
						} else if (mParsedItem.isEmptyElement(W_NO_BREAK_HYPHEN)) { // no-break hyphen
							// A no-break hyphen is stored as a plain '-'.
							wChar = '-';
						} else if (mParsedItem.isEmptyElement(W_SOFT_HYPHEN)) { // soft hyphen
							wChar = 0x0e;
						} else if (mParsedItem.isEmptyElement(W_CONTINUATION_SEPARATOR) ||
								   mParsedItem.isEmptyElement(W_SEPARATOR) ||
								   mParsedItem.isEmptyElement(W_DAY_LONG) ||
								   mParsedItem.isEmptyElement(W_DAY_SHORT) ||
								   mParsedItem.isEmptyElement(W_MONTH_LONG) ||
								   mParsedItem.isEmptyElement(W_MONTH_SHORT) ||
								   mParsedItem.isEmptyElement(W_PG_NUM) ||
								   mParsedItem.isEmptyElement(W_YEAR_LONG) ||
								   mParsedItem.isEmptyElement(W_YEAR_SHORT)) {
							wChar = 0x06; // field
						} else if (mParsedItem.type == 2) { // start element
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
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, (char)0x13, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append((char)0x13);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar((char)0x13, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
					if (parseParams.wtgFile != null)
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, (char)0x14, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append((char)0x14);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar((char)0x14, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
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
						addFieldChar(parseParams.paraStartOffset + parseParams.charCount, (char)0x15, parseParams.parseDataObjects);
					if (textBuffer != null)
						textBuffer.append((char)0x15);
					parseParams.charCount++;
					if (parseParams.elementStack != null)
						parseParams.elementStack.handleChar((char)0x15, mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);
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
}
