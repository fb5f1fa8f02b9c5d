package com.quanetro.dxtg.wtg;

/**
 * Class which parses the document text and breaks it into individual words.
 */
class WordTokenizer {

	private int mBufferStartCp;
	private int mCurrBufferIndex;
	private int mDelta;
	private int mBufferLen;

	// Input and output buffers.
	private char[] mBuffer = new char[1024];
	/**
	 * It starts empty, so the first char of any parse grows it, by 1024 chars at a time.
	 */
	private char[] mWordBuffer = new char[0];

	// Source of all document text.
	private DisplayableTextProvider mTextProvider;

	WordTokenizer(DisplayableTextProvider textProvider) {
		mTextProvider = textProvider;
	}

	public void reset(int pos) {
		mBufferStartCp = pos;
		mCurrBufferIndex = 0;
		mBufferLen = 0;
	}

	/**
	 * Sums edit sizes made since the buffer was filled, shifting later positions without a reread.
	 * Each refill clears it.
	 */
	public void applyDelta(int size) {
		mDelta += size;
	}

	// Find the next word.
	public boolean parseNext(DisplayableWord word) {
		// Start at an invalid index to indicate we haven't found the start of a
		// word.
		int wordStart = -1;

		// The length of the parsed word.
		int wordLen = 0;

		// The word text.
		word.text.setLength(0);

		// Keep looping until a word is parsed
		for (;;) {
			// A word may run across a refill, since its chars are already in mWordBuffer. At end
			// of text, the word collected so far is still returned.
			if (mCurrBufferIndex >= mBufferLen) {
				// Moved past the end of the buffer so refill it.
				refillInputBuffer();
				if (mBufferLen <= 0)
					break;
			}

			// Make sure we have space in the output buffer to append the
			// character.
			if (wordLen >= mWordBuffer.length) {
				growOutputBuffer();
			}

			char ch = mBuffer[mCurrBufferIndex];
			if (wordStart >= 0) {
				// The character will be part of a word if:
				//
				// 1.Is a '\0' placeholder char.
				// 2.Is a valid word char ie one of a-z, A-Z etc
				if (ch == '\0' || isValidWordChar(ch)) {
					// Another character of the word has been found.
					mWordBuffer[wordLen++] = ch;
				} else {
					// End of the word has been reached so break out.
					break;
				}
			} else {
				// Check if this is the start of a word
				if (isStartOfNewWord(ch)) {
					wordStart = mapCharIndexToCp(mCurrBufferIndex);
					mWordBuffer[wordLen++] = ch;
				}
			}
			mCurrBufferIndex++;
		}

		// Trailing '.' and '\0' are trimmed from the end, and any inner '\0' counts in len but is
		// left out of text. Example: "etc." gives text "etc" with len 3. Index 0 is never tested,
		// so a word keeps at least one char.
		if (wordStart >= 0) {
			// Find the last character
			int wordEndIndex = 0;
			for (int i = wordLen - 1; i > 0; i--) {
				if ((mWordBuffer[i] != '\0')
						&& (isEndOfWordChar(mWordBuffer[i]))) {
					wordEndIndex = i;
					break;
				}
			}

			word.pos = wordStart;
			word.len = wordEndIndex + 1;
			for (int i = 0; i <= wordEndIndex; i++) {
				if (mWordBuffer[i] != '\0')
					word.text.append(mWordBuffer[i]);
			}

			return true;
		}

		return false;
	}

	/**
	 * Maps a buffer slot to a document position. Example: a buffer filled at 100 with delta 3
	 * since then gives 108 for index 5.
	 */
	private int mapCharIndexToCp(int index) {
		return (mBufferStartCp + mDelta) + index;
	}

	private void refillInputBuffer() {
		// Refills after the first resume at the next unread char, delta included. After reset, the
		// buffer starts at pos.
		if (mBufferLen > 0) {
			// Continue reading from the current character position.
			mBufferStartCp = mapCharIndexToCp(mCurrBufferIndex);
		}
		mBufferLen = mTextProvider.readDisplayableText(mBufferStartCp, mBuffer,
				0, mBuffer.length);
		if(mBufferLen == -1)
			mBufferLen = 0;
		mCurrBufferIndex = 0;
		mDelta = 0;
	}

	private void growOutputBuffer() {
		char[] newBuff = new char[mWordBuffer.length + 1024];
		System.arraycopy(mWordBuffer, 0, newBuff, 0, mWordBuffer.length);
		mWordBuffer = newBuff;
	}

	/**
	 * Steps while the char is a word char or '\0'. It stops on a failed read and never reads
	 * position 0, returning 0 there.
	 */
	static int findWordSeparator(DisplayableTextProvider charProvider, int startPos,
			boolean forwardSearch) {
		int currPos = startPos;
		char[] tempBuff = new char[1];
		while (currPos > 0
				&& charProvider.readDisplayableText(currPos, tempBuff, 0, 1) > 0
				&& (tempBuff[0] == '\0' || isValidWordChar(tempBuff[0]))) {
			currPos += (forwardSearch ? 1 : -1);
		}
		return currPos;
	}

	/**
	 * A word may not begin with an apostrophe, dot or dash, although isValidWordChar accepts them
	 * inside a word.
	 */
	static boolean isStartOfNewWord(char ch) {
		return ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9') || (ch >= '\u00c0' && ch <= '\u00d6')
				|| (ch >= '\u00d8' && ch <= '\u00f6')
				|| (ch >= '\u00f8' && ch <= '\u00ff')
				|| (ch >= '\u0100' && ch <= '\u0241') || (ch >= '\u1e00' && ch <= '\u1eff'));
	}

	// Valid characters that make up a word.
	static boolean isValidWordChar(char ch) {
		return (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))
				|| ((ch >= '0') && (ch <= '9')) || (ch == '\'') || (ch == '.')
				|| (ch == '-') || (ch == '\u00ad')
				|| (ch >= '\u00c0') && (ch <= '\u00d6')
				|| (ch >= '\u00d8') && (ch <= '\u00f6')
				|| (ch >= '\u00f8') && (ch <= '\u00ff')
				|| (ch >= '\u0100') && (ch <= '\u0241')
				|| (ch >= '\u1e00') && (ch <= '\u1eff') // Latin Extended
															// Additional
				|| (ch >= '\u2010') && (ch <= '\u2014') // Punctuation
															// dashes
				|| (ch == '\u2019') // Right single quote
				|| (ch == '\u02bc') // Modifier Letter Apostrophe
				|| (ch == '\u275c') // Heavy single quotation mark ornament
		);
	}

	// Valid characters that can end a word.
	static boolean isEndOfWordChar(char ch) {
		return (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))
				|| ((ch >= '0') && (ch <= '9')) || (ch == '\'') || (ch == '-')
				|| (ch == '\u00ad')
				|| (ch >= '\u00c0') && (ch <= '\u00d6')
				|| (ch >= '\u00d8') && (ch <= '\u00f6')
				|| (ch >= '\u00f8') && (ch <= '\u00ff')
				|| (ch >= '\u0100') && (ch <= '\u0241')
				|| (ch >= '\u1e00') && (ch <= '\u1eff') // Latin Extended
															// Additional
				|| (ch >= '\u2010') && (ch <= '\u2014') // Punctuation
															// dashes
				|| (ch == '\u2019') // Right single quote
				|| (ch == '\u02bc') // Modifier Letter Apostrophe
				|| (ch == '\u275c') // Heavy single quotation mark ornament
		);
	}
}
