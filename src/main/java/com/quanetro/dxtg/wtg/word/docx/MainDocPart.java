package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.SegmentedStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlRelationshipPart;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.word.Fib;
import com.quanetro.dxtg.wtg.word.Range;
import com.quanetro.dxtg.wtg.word.doc.Lvc;
import com.quanetro.dxtg.wtg.word.doc.PointPlex;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Translates the main document body as domain 0. The walk through the body is done by DomainPart.
 */
class MainDocPart extends DomainPart {

	MainDocPart(Word2007Fib fileInfo, XmlRelationshipPart relPart,
		FontsPart fontsPart, StylesPart stylesPart, NumbersPart numbersPart,
		Lvc lvc, int domain, RAFile mruFile, TrackChangesIdProvider tcIDProvider) {
		super(fileInfo, relPart, fontsPart, stylesPart, numbersPart, lvc,
			domain, mruFile, tcIDProvider);
	}

	/**
	 * Translates the main document body.
	 * @param fileInfo The file receiving the translated text
	 * @param partData The main document part data
	 * @param baseDataObjects Shared parse state
	 * @param statusUpdater Can be null
	 * @return true iff the operation was cancelled
	 * @throws IOException 
	 */
	boolean translateDomain(WordToGoFile fileInfo, InputStream partData,
			ParseDataObjects baseDataObjects, StatusUpdater statusUpdater)
			throws IOException {

		boolean cancel = false;
		
		// Each main document translation starts with no abstract list indexes carried over from
		// earlier parts.
		baseDataObjects.abstractListIndexes.removeAllElements();

		// prepare pull parser
		mTokenizer.initialize(partData);
		
		// position at first element
		boolean foundElement = mTokenizer.parseItem(mParsedItem);
		// Items before w:document are skipped. A stream with no w:document is reported as an
		// unsupported Word format.
		while (foundElement && !mParsedItem.isStartElement(W_DOCUMENT)) {
			foundElement = mTokenizer.parseItem(mParsedItem);
		}
		if (!foundElement) {
			throw new WordToGoException(R.string.STR_UNSUPPORTED_FORMAT_WORD_OTHER);
		}
		// This leaves the tokenizer just past the w:body start tag. Without w:body, the tokenizer
		// is exhausted before the body walk begins.
		while (mTokenizer.parseItem(mParsedItem)) {
			if (mParsedItem.isStartElement(W_BODY)) {
				break;
			}
		}

		// walk through body parsing the document
		cancel = super.translateDomain(fileInfo, 0, W_BODY,
			baseDataObjects, Fib.MAIN_DOMAIN, statusUpdater);

		// save text counts info
		fileInfo.mMainTextCount = mFib.getTranslatedDomainTextCount(Fib.MAIN_DOMAIN);
		
		return cancel;
	}

	/**
	 * Creates a SegmentedStream for reading the contents of the
	 * textboxes in the main document data stream.
	 * @return The SegmentedStream.
	 */
	InputStream getTextboxStream(PointPlex textboxRefs) throws EOFException {
		// There is one segment per textbox reference, in reference order. Each segment is a start
		// offset and length in mData.
		int[] segs = new int[textboxRefs.getEntryCount()];
		int[] lens = new int[textboxRefs.getEntryCount()];
		Range tbRange = new Range();
		for (int i = 0; i < textboxRefs.getEntryCount(); ++i) {
			findTextbox(textboxRefs.getPointByIndex(i, null), tbRange);
			segs[i] = tbRange.start;
			lens[i] = tbRange.end - tbRange.start;
		}
		// The stream reads the segments back to back as one continuous sequence.
		return new SegmentedStream(new RAFileInputStream(mData), segs, lens);
	}

	/**
	 * Replaces a textbox's contents.
	 * @param cp A CP corresponding to a textbox anchor goes into the main document.
	 * @param dataSource The source stream to copy the textbox from.
	 * @throws IOException 
	 */
	void updateTextbox(int cp, InputStream dataSource) throws IOException {
		Range tbRange = new Range();
		findTextbox(cp, tbRange);
		// The old contents are removed before any insertion, and new data is inserted at the same
		// start offset.
		removeFromStream(tbRange.start, tbRange.end - tbRange.start);

		// Nothing is inserted when the textbox starts at offset 0, but the old contents have still
		// been removed.
		if(tbRange.start > 0) {
			// The data source isn't paragraph-based, so can't use Runs.
			byte[] buff = new byte[8192];
			// The data is copied in chunks of up to 8192 bytes. Each chunk goes right after the
			// previous one, and the copy stops when read returns 0 or -1.
			for (int insertOffset = tbRange.start, amountRead = 0;
				(amountRead = dataSource.read(buff)) > 0;
				insertOffset += amountRead) {
				insertToStream(insertOffset, buff, 0, amountRead);
			}
		}
	}
}
