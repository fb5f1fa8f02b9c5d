/*
 * Translates the textbox story. Each <w:txbxContent> gets a sequential textbox ID, a plex entry at
 * the current textbox text position and a record in the file's textbox data. Its content is then
 * translated through the DomainPart machinery. The plex kept in mTextboxTextPlex is used later by
 * removeText: when a deletion spans a whole textbox's text, removeText empties that textbox's XML
 * content, and otherwise it defers to DomainPart. getTBStream rescans the raw stream to expose one
 * textbox element by its position.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.SegmentedStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.WdTXBXS;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class TextboxDocPart extends DomainPart
{	
	TextboxDocPart(Word2007Fib fib,	 XmlRelationshipPart relPart,
		FontsPart fontsPart, StylesPart stylesPart, NumbersPart numbersPart,
		Lvc lvc, int domain, RAFile fileToEdit, TrackChangesIdProvider trackChangesIdProvider)
	{
		super(fib, relPart, fontsPart, stylesPart, numbersPart, lvc,
			domain, fileToEdit, trackChangesIdProvider);
	}
	
	boolean translateDomain(WordToGoFile file, InputStream partData,
		ParseDataObjects dataObjects, StatusUpdater statusUpdater) throws IOException
	{
		WdTXBXS txbx = new WdTXBXS();
		boolean doCancel = false;
		int currID = 1;
		mTextboxTextPlex = dataObjects.textboxesTxtPlex;
		dataObjects.abstractListIndexes.removeAllElements();
		
		mTokenizer.initialize(partData);
		
		// Reads one item per reference entry. IDs start at 1 and advance only when that item is a
		// txbxContent start tag.
		for (int i = 0; i < dataObjects.textboxesRefPlex.getEntryCount(); i++)
		{
			mTokenizer.parseItem(mParsedItem);
			if (mParsedItem.isStartElement(W_TXBX_CONTENT))
			{
				int nextID = currID + 1;
				txbx.lid = currID;
				// Appended before the content is translated, so the entry marks where this
				// textbox's text begins.
				dataObjects.textboxesTxtPlex.appendRawData(
					mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN), txbx);
				
				file.mTextboxTextData.writeInt(txbx.lid);
				// The text flow byte is looked up by reference index i, matching the order of the
				// references.
				file.mTextboxTextData.writeByte(dataObjects.textboxTextFlow.elementAt(i));
				
				doCancel = super.translateDomain(file, 0, W_TXBX_CONTENT, dataObjects,
					Fib.TEXTBOX_DOMAIN, statusUpdater);
				
				// A fake end-of-paragraph closes this textbox's text.
				translateFakeEop(file, Fib.TEXTBOX_DOMAIN);
				currID = nextID;
			}
		}
		
		// write one more textbox structure to the plex for a textbox ID of zero
		if (dataObjects.textboxesRefPlex.getEntryCount() > 0)
		{
			// following textbox structure
			txbx.lid = 0;
			// A trailing entry with ID 0 and flow 0 gets its own fake paragraph mark. A final
			// entry with null data then ends the last range at the closing text count. Both are
			// skipped when there are no references.
			dataObjects.textboxesTxtPlex.appendRawData(
				mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN), txbx);
			
			file.mTextboxTextData.writeInt(txbx.lid);
			file.mTextboxTextData.writeByte(0);
			
			translateFakeEop(file, Fib.TEXTBOX_DOMAIN);
			dataObjects.textboxesTxtPlex.appendRawData(
				mFib.getDomainTextCount(Fib.TEXTBOX_DOMAIN), null);
		}
		
		file.mTextboxTextCount = mFib.getTranslatedDomainTextCount(Fib.TEXTBOX_DOMAIN);
		return doCancel;
	}
	
	/**
	 * Returns null when the stream holds fewer txbxContent elements than tbIndex + 1. The segment
	 * runs from the opening tag to the end byte returned by skipElement, so both tags are
	 * included. For example, tbIndex 1 skips the first element and returns the second.
	 */
	InputStream getTBStream(int tbIndex)
	{
		// Scans mDataStream, and returns a new InputStream which only has the content for
		// the <w:txbxContent> given by tbIndex (ie, the first one is index 0);
		
		InputStream tbStream = null;
		
		int currTB = 0;  // current TB being scanned
		mDataStream.setPosition(0);
		mTokenizer.initialize(mDataStream);
		int startByte;
		int endByte;
		while (mTokenizer.parseItem(mParsedItem))
		{
			if (mParsedItem.isStartElement(W_TXBX_CONTENT))
			{
				startByte = mParsedItem.startByte;
				endByte = mTokenizer.skipElement();
				
				if (currTB == tbIndex)
				{
					int[] segmentStarts = new int[1];
					int[] segmentLengths = new int[1];
					segmentStarts[0] = startByte;
					segmentLengths[0] = endByte - startByte;
					
					mDataStream.setPosition(0);
					tbStream = new SegmentedStream(
						mDataStream, segmentStarts, segmentLengths);
					break;
				}
				else
					currTB++;
			}
		}
		return tbStream;
	}
	
	void removeText(int startCP, int endCP, int numBackspaces) throws EOFException
	{
		Range range = new Range();
		mTextboxTextPlex.getRangeByOffset(mFib.documentCP2DomainCP(startCP), range, null);
		
		// True only when the deletion starts at the textbox's first character and ends at its last
		// character before the range end.
		if ((mFib.documentCP2DomainCP(startCP) == range.start) &&
			(mFib.documentCP2DomainCP(endCP) == range.end - 1))
		{
			// Should delete all text inside the textbox, not just the textbox itself.
			int index = mTextboxTextPlex.getRangeIndex(mFib.documentCP2DomainCP(startCP));
			int startByte = -1;
			
			mDataStream.setPosition(0);
			mTokenizer.initialize(mDataStream);
			
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (mParsedItem.isStartElement(W_TXBX_CONTENT))
				{
					if (index == 0)
					{
						// Content starts after the opening tag and ends at the start of the
						// closing tag, so the txbxContent element itself is kept.
						startByte = mParsedItem.endByte;
						break;
					}
					mTokenizer.skipElement();
					index--;
				}
			}
			
			while (mTokenizer.parseItem(mParsedItem))
			{
				if (!mParsedItem.isEndElement(W_TXBX_CONTENT))
					continue;
				else
					break;
			}
			
			int length = mParsedItem.startByte - startByte;
			removeFromStream(startByte, length);
			int baseIndex = getBaseLvcIndex();
			int lvcIndex = mLvc.getRangeIndex(startCP) - baseIndex;
			int endIndex = mLvc.getRangeIndex(endCP) - baseIndex;
			
			// Removes at lvcIndex each time because every removal shifts the later entries down,
			// for endIndex - lvcIndex removals in total.
			for (int i = lvcIndex; i < endIndex; i++)
				mParaOffsets.removeElementAt(lvcIndex);
			
			mLvc.removeText(startCP, endCP);
			// startCP - endCP is negative, which shrinks the domain text count by the deleted
			// length.
			mFib.adjustDomainTextCount(mDomain, startCP - endCP);
		}
		else
			super.removeText(startCP, endCP, numBackspaces);
	}
}
