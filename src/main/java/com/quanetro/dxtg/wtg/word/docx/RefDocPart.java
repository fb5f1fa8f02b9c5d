package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.SeekableStream;
import com.quanetro.dxtg.common.SegmentedStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.SaveChangeFlags;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.word.doc.WdATRD;
import com.quanetro.dxtg.wtg.word.doc.WdDVZLVC;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Translates a footnotes, comments or endnotes part. While translating, it records the byte range
 * of each element so the part's stream can later be rearranged into sorted-ID order.
 */
class RefDocPart extends DomainPart
{
	private boolean mNeedToReorderPart;
	private IntVector mRefSegmentStarts;
	private IntVector mRefSegmentLens;
	
	RefDocPart(Word2007Fib fib, XmlRelationshipPart relPart, FontsPart fontsPart, StylesPart stylesPart, NumbersPart numbersPart, Lvc lvc, int domain, 
				RAFile fileToEdit, TrackChangesIdProvider trackChangesIdProvider, RangePlex textPlex)
	{
		super(fib, relPart, fontsPart, stylesPart, numbersPart, lvc, domain, fileToEdit, trackChangesIdProvider);
		mRefSegmentStarts = new IntVector();
		mRefSegmentLens = new IntVector();
		mTextPlex = textPlex;
	}

	/**
	 * mDomain must be 1, 3 or 4; any other value leaves sortedIDs null. Elements are taken
	 * strictly in sortedIDs order, so the part is rescanned from the start until every ID has been
	 * matched.
	 */
	boolean translateDomain(WordToGoFile file, SeekableStream partData, ParseDataObjects dataObjects, StatusUpdater statusUpdater) throws IOException, EOFException
	{
		boolean doCancel = false;
		byte[] containerTag = null;
		byte[] elementTag = null;
		Vector sortedIDs = null;
		PointPlex refPlex = null;
		RangePlex txtPlex = null;
		boolean isNextRefElement = false;
		int numElementsParsed = 0;
		int numElementsToParse;
		int lenOfStream = 0;
		dataObjects.abstractListIndexes.removeAllElements();
		switch (mDomain)
		{
			case 1:
				containerTag = W_FOOTNOTES;
				elementTag = W_FOOTNOTE;
				sortedIDs = dataObjects.footnoteIDs;
				refPlex = dataObjects.footnotesRefPlex;
				txtPlex = dataObjects.footnotesTxtPlex;
				break;

			case 3:
				containerTag = W_COMMENTS;
				elementTag = W_COMMENT;
				sortedIDs = dataObjects.commentIDs;
				refPlex = dataObjects.commentsRefPlex;
				txtPlex = dataObjects.commentsTxtPlex;
				break;

			case 4:
				containerTag = W_ENDNOTES;
				elementTag = W_ENDNOTE;
				sortedIDs = dataObjects.endnoteIDs;
				refPlex = dataObjects.endnotesRefPlex;
				txtPlex = dataObjects.endnotesTxtPlex;
				break;
		}

		numElementsToParse = sortedIDs.size();
		
		// Each pass translates only the elements whose IDs come next in sorted order. A second
		// pass is needed only when the file stores them out of order, which is why a reorder is
		// then flagged.
		while (numElementsParsed < numElementsToParse)
		{
			boolean succeeded;
			int numElementsParsedInIteration = 0;
			partData.seek(0);
			mTokenizer.initialize(partData);

			// go to the container start element (footnotes, comments, endnotes)
			succeeded = mTokenizer.parseItem(mParsedItem);
			while (succeeded && !mParsedItem.isStartElement(containerTag))
				succeeded = mTokenizer.parseItem(mParsedItem);

			if (!succeeded)
			{
				// shouldn't ever happen
				throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);
			}

			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isStartElement(elementTag))
				{
					int currRefStartByte = mParsedItem.startByte;
					
					// check for separator (we don't care about parsing these)
					int attrIndex = mParsedItem.getAttrIndex(W_TYPE);
					// Separator and continuation-separator elements are never matched, so they
					// fall through to skipElement.
					if (attrIndex == -1 || !mParsedItem.isAttrValue(attrIndex, SEPARATOR) && !mParsedItem.isAttrValue(attrIndex, CONTINUATION_SEPARATOR))
					{
						// check id against sorted list
						attrIndex = mParsedItem.getAttrIndex(W_ID);
						if (attrIndex != -1 && numElementsParsed < numElementsToParse)
						{
							byte[] localID = (byte[]) sortedIDs.elementAt(numElementsParsed);
							if (mParsedItem.isAttrValue(attrIndex, localID))
							{
								isNextRefElement = true;
							}
						}
					}

					if (isNextRefElement)
					{
						if (mDomain == Fib.COMMENT_DOMAIN)
							setCommentInitials(file, refPlex, numElementsParsed, mParsedItem);

						// need to insert a blank paragraph before every element so that there's 
						// one for WTG to parse the attr on
						txtPlex.appendRawData(mFib.getDomainTextCount(mDomain), null);

						// this method will advance the tokenizer passed the end of the element
						translateDomain(file, 0, elementTag, dataObjects, mDomain, statusUpdater);

						// The segments are appended in sorted-ID order, not file order. This list
						// is the read order for the SegmentedStream built in reorderStream.
						mRefSegmentStarts.addElement(currRefStartByte);
						mRefSegmentLens.addElement(mParsedItem.endByte - currRefStartByte);

						isNextRefElement = false;
						numElementsParsedInIteration++;
						numElementsParsed++;
					}
					else
					{
						// skip past this element
						mTokenizer.skipElement();
					}
				}
				else if (mParsedItem.isEndElement(containerTag))
				{
					lenOfStream = mParsedItem.endByte;
					break;
				}
			}

			if (numElementsParsed < numElementsToParse)
				mNeedToReorderPart = true;

			// A pass that matches nothing would repeat forever, so this stops the loop when an ID
			// cannot be found.
			if (numElementsParsedInIteration == 0)
			{
				// shouldn't happen.  if the file was corrupted, we should have
				// gotten a parse error earlier
				throw new WordToGoException(WordToGoErrors.CORRUPT_DOCUMENT);
			}
		}
		
		if (numElementsParsed > 0)
		{
			// if we needed to reorder, build a list of segments
			if (mNeedToReorderPart)
			{
				// find the lowest start and highest end over all element segments
				int currMinStart = mRefSegmentStarts.lastElement();
				// Both bounds start from the last segment; the loop then widens them over all
				// segments.
				int currMaxEnd = mRefSegmentStarts.lastElement() + mRefSegmentLens.lastElement();
				
				for (int i = 0; i < mRefSegmentStarts.size(); i++)
				{
					if (mRefSegmentStarts.elementAt(i) < currMinStart)
						currMinStart = mRefSegmentStarts.elementAt(i);
					
					if (mRefSegmentStarts.elementAt(i) + mRefSegmentLens.elementAt(i) > currMaxEnd)
						currMaxEnd = mRefSegmentStarts.elementAt(i) + mRefSegmentLens.elementAt(i);
				}
				
				// add segments for the content before and after the elements
				mRefSegmentStarts.insertElementAt(0, 0);
				// The head segment covers everything before the first element, and the tail covers
				// everything after the last element, including the container end tag. For example,
				// elements at 100..200 then 50..100 with lenOfStream 300 give segments (0,50)
				// (100,100) (50,50) (200,100).
				mRefSegmentLens.insertElementAt(currMinStart, 0);
				
				mRefSegmentStarts.addElement(currMaxEnd);
				mRefSegmentLens.addElement(lenOfStream - currMaxEnd);
			}
			else
			{
				mRefSegmentStarts = null;
				mRefSegmentLens = null;
			}
			
			// These two appends bracket the fake end-of-paragraph so the text plex has entries
			// around it.
			txtPlex.appendRawData(mFib.getDomainTextCount(mDomain), null);
			translateFakeEop(file, mDomain);
			txtPlex.appendRawData(mFib.getDomainTextCount(mDomain), null);
		}

		switch (mDomain)
		{
			case 1:
				file.mFootnoteTextCount = mFib.getTranslatedDomainTextCount(mDomain);
				break;

			case 3:
				file.mCommentTextCount = mFib.getTranslatedDomainTextCount(mDomain);
				break;

			case 4:
				file.mEndnoteTextCount = mFib.getTranslatedDomainTextCount(mDomain);
				break;
		}
		return doCancel;
	}
	
	/**
	 * Fills the comment's ATRD from the w:initials and w:author attributes. xstUsrInitl is
	 * length-prefixed: slot 0 holds the count, capped at 9. For example, "ABCDEFGHIJK" stores 9
	 * followed by "ABCDEFGHI".
	 */
	private void setCommentInitials(WordToGoFile file, PointPlex commentRefPlex, int commentIndex, XmlTokenizer.Item parsedItem) throws EOFException 
	{
		WdATRD atrd = new WdATRD();

		int attrIndex = parsedItem.getAttrIndex(W_INITIALS);
		if (attrIndex != -1) 
		{
			String initials = XmlUtils.getAttrValueString(parsedItem, attrIndex);
			int len = Math.min(initials.length(), 9);
			atrd.xstUsrInitl[0] = (char) len;
			for (int i = 0; i < len; i++) 
			{
				atrd.xstUsrInitl[i + 1] = initials.charAt(i);
			}
		}

		attrIndex = parsedItem.getAttrIndex(W_AUTHOR);
		String authorName = "";
		if (attrIndex != -1) 
		{
			authorName = XmlUtils.getAttrValueString(parsedItem, attrIndex);
		}
		atrd.ibst = (short) DataUtils.addAuthor(file, authorName);
		atrd.lTagBkmk = -1;

		commentRefPlex.setPointByIndex(commentIndex, -1, atrd);
	}

	/**
	 * This is a single use: the segment lists are always dropped afterwards, and on a reorder
	 * mParaOffsets is rewritten first.
	 */
	InputStream reorderStream(InputStream dataSource)
	{
		if (mNeedToReorderPart)
		{
			// first need to update all paragraph offsets
			int raFileOffset = 0;
			IntVector newOffsets = new IntVector();
			newOffsets.setSize(mParaOffsets.size());
			
			for (int i = 0; i < mRefSegmentStarts.size(); i++)
			{
				int startOffset = mRefSegmentStarts.elementAt(i);
				int endOffset = startOffset + mRefSegmentLens.elementAt(i);
				
				for (int j = 0; j < mParaOffsets.size(); j++)
				{
					int testOffset = mParaOffsets.elementAt(j);
					
					if (testOffset >= startOffset && testOffset < endOffset)
					{
						// An offset keeps its distance from its segment's start but moves to where
						// that segment lands in the new stream. For example, offset 120 in segment
						// (100,100) that follows 50 bytes becomes 50 + 20 = 70.
						int newOffset = raFileOffset + (testOffset - startOffset);
						newOffsets.setElementAt(newOffset, j);
					}
				}
				
				raFileOffset += endOffset - startOffset; 
			}
			
			mParaOffsets = newOffsets;
			
			dataSource = new SegmentedStream(dataSource, mRefSegmentStarts.getArray(), mRefSegmentLens.getArray());
			mNeedToReorderPart = false;
		}
		
		mRefSegmentStarts = null;
		mRefSegmentLens = null;
		
		return dataSource;
	}
	
	
	/**
	 * Builds a comment element holding one paragraph with an annotation reference, then inserts it
	 * before the subdocument at index.
	 */
	void insertComment(int cp, int index, int date, String initials, String name, byte[] id, int changeFlags) throws EOFException
	{
		// create the text of the new ref doc entry
		XmlGenerator gen = new XmlGenerator();
		DataBuffer xmlData = new DataBuffer();
		
		gen.initialize(W_COMMENT, XmlTokenizer.Item.START_ELEMENT);
		gen.addOrUpdateAttribute(W_ID, id);
		gen.addOrUpdateAttribute(W_AUTHOR, XmlUtils.getUTF8BytesFromString(name));
		gen.addOrUpdateAttribute(W_DATE, XmlUtils.getUTF8BytesFromString(WordXmlUtils.convertDateTimeToString(date)));
		gen.addOrUpdateAttribute(W_INITIALS, XmlUtils.getUTF8BytesFromString(initials));
		gen.generateXml(xmlData, xmlData.getLength());
		
		// This is the paragraph's offset within the new element. It is added to insertPos to give
		// its position in the part.
		int paraOffset = xmlData.getLength();
		
		// content of the comment
		XmlUtils.insertStartElement(W_P, xmlData, xmlData.getLength());
		XmlUtils.insertStartElement(W_R, xmlData, xmlData.getLength());
		XmlUtils.insertEmptyElement(W_ANNOTATION_REF, xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(W_R, xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(W_P, xmlData, xmlData.getLength());
		XmlUtils.insertEndElement(W_COMMENT, xmlData, xmlData.getLength());
		
		// need to set the data stream and tokenizer reader to the part's stream
		mDataStream.setPosition(0);
		mTokenizer.initialize(mDataStream);
		
		// save new reference to paragraph offset object
		int insertPos = getStartOffsetOfSubDocByIndex(index);
		insertToStream(insertPos, xmlData.getArray(), xmlData.getArrayStart(), xmlData.getLength());
		mParaOffsets.insertElementAt(insertPos + paraOffset, mLvc.getRangeIndex(cp) - getBaseLvcIndex());
		
		// These 2 characters match the 2 added to the domain text count below.
		mLvc.addText(cp, 2);
		mLvc.createNewRange(cp+2);		// need to add a new range for every paragraph inserted
		
		mFib.adjustDomainTextCount(mDomain, 2);
		
		if((changeFlags & SaveChangeFlags.APPLY_TABLE_START_RULE) != 0)
		{
			int rangeIndex = mLvc.getRangeIndex(cp);
			WdDVZLVC data = new WdDVZLVC();
			mLvc.getRangeByIndex(rangeIndex, null, data);
			data.tableLevel = 0;
			mLvc.setRangeByIndex(rangeIndex, -1, -1, data);
		}
		
		// Floaters are adjusted only when the insertion is not at the domain's last position.
		if((cp + 2) != mFib.getDomainStartCP(mDomain) + mFib.getDomainTextCount(mDomain) - 1)
		{
			handleFloatersAfterInsert(cp, 2, true);
		}
	}
	
	/**
	 * Returns the start byte of the element at index, or the start of the container end tag if
	 * there is no such element. If the container start is never seen, it returns -1. After a
	 * match, mParsedItem holds the item that follows the element, and removeText uses its
	 * startByte.
	 */
	int getStartOffsetOfSubDocByIndex(int index)
	{
		int currentIndex = 0;
		int offset = -1;
		byte[] containerTag = null;
		byte[] elementTag = null;
		switch (mDomain)
		{
			case 1:
				containerTag = W_FOOTNOTES;
				elementTag = W_FOOTNOTE;
				break;

			case 3:
				containerTag = W_COMMENTS;
				elementTag = W_COMMENT;
				break;

			case 4:
				containerTag = W_ENDNOTES;
				elementTag = W_ENDNOTE;
				break;
		}
		
		mDataStream.setPosition(0);
		mTokenizer.initialize(mDataStream);
		
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(containerTag))
			{
				// if index is 0 we want to return the end of the container start tag as the offset
				if (index == 0)
					offset = mParsedItem.endByte;
			}
			else if (mParsedItem.isStartElement(elementTag))
			{
				// want to return the start of this indexed element as the offset
				offset = mParsedItem.startByte;
				
				// skip past the contents of this element
				mTokenizer.skipElement();
				
				// see if this is the one we're looking for
				if (currentIndex++ == index)
				{
					// position the item passed the end of the element
					mTokenizer.parseItem(mParsedItem);
					// A match leaves mParsedItem on the item after the element, so its startByte
					// is where the element ends.
					break;
				}
			}
			else if (mParsedItem.isEndElement(containerTag))
			{
				// we hit the end of the container without finding the indexed element;
				// return the offset of the end tag
				offset = mParsedItem.startByte;
				break;
			}
		}
		
		return offset;
	}
	
	@Override
	void removeText(int startCP, int endCP, int numBackspaces) throws EOFException
	{
		if( mDomain == Fib.COMMENT_DOMAIN)
		{
			int localStartCP = mFib.documentCP2DomainCP(startCP);
			int localEndCP = mFib.documentCP2DomainCP(endCP);
			// The range end is read before super.removeText changes the text plex.
			int end = mTextPlex.getRangeEndByOffset(localStartCP);
			
			// delete from text lvc and text plex
			super.removeText(startCP, endCP, numBackspaces);

			// need to also delete from the comments part
			int deleted = 1;
			
			while(end <= localEndCP)
			{
				int rangeIndex = mTextPlex.getRangeIndex(end);
				int offset = getStartOffsetOfSubDocByIndex(rangeIndex - deleted);
				
				// This removes the whole element, from its start up to the item that follows it.
				removeFromStream(offset, mParsedItem.startByte - offset);
				end = mTextPlex.getRangeEndByOffset(end);
				deleted++;
			}
		}
		else
			super.removeText(startCP, endCP, numBackspaces);
	}

}
