/*
 * Splits a byte stream of XML into a sequence of items (text runs, start, end and empty tags,
 * processing instructions, and comment, CDATA or DOCTYPE declarations) without building strings.
 * initialize binds a stream and resets state, and each parseItem call fills the caller's Item with
 * offsets into a shared byte buffer, then advances past that item. The buffer ends with a zero
 * byte, which the scanner treats as end of data; running off the array end instead raises
 * ArrayIndexOutOfBoundsException, which parseItem catches so it can shift, grow and refill the
 * buffer before retrying. A nesting counter kept between calls gives each item its depth and lets
 * skipElement jump over a whole subtree.
 */
package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.Arrays;

import java.io.IOException;
import java.io.InputStream;

/**
 * A XML tokenizer class.
 */
public final class XmlTokenizer {
    
    // The buffer size, also used as the growth step when a single item does not fit.
    private static final int BUFFER_SIZE = 2048;
    
    // The buffer is shifted and refilled before parsing when no more than
    // AVAIL_BEFORE_SHIFT bytes remain past the current position.
    private static final int AVAIL_BEFORE_SHIFT = 256;
    
    /**
     * Bytes expected at offsets 2 to 7 of a "<![CDATA[" opener, counted from its '<'; the '!' case
     * compares against them.
     */
    private static final byte[] CDATA_START = { '[', 'C', 'D', 'A', 'T', 'A' };
    
    /**
     * Source of all bytes; it is read only through fillBuffer.
     */
    private InputStream mInputStream;
    /**
     * Working buffer holding bytes 0 to mInputBufferSize-1 of unconsumed input. When there is
     * room, a zero byte follows the data, so scanners stop without checking the length. Items
     * point into this array, so their positions go stale once the buffer is shifted.
     */
    private byte[] mInputBuffer;
    /**
     * Number of valid bytes in mInputBuffer; the zero terminator sits just past them.
     */
    private int mInputBufferSize;
    /**
     * Buffer index where the next parseItem call starts scanning.
     */
    private int mInputBufferPos;
    /**
     * Stream offset of buffer index 0, counted from the startPos given to initialize; adding a
     * buffer index to it gives the absolute byte offsets stored in Item.startByte and endByte.
     */
    private int mInputBufferStartByte;
    /**
     * Current element depth: a start tag raises it after being reported, and an end tag lowers it
     * before being reported, so matching start and end tags carry the same nestingLevel.
     */
    private int mNestingLevel;
    /**
     * Scratch item used only by skipElement, so skipping does not overwrite the caller's Item.
     */
    private Item mItem;
    /**
     * Set while parseItem retries inside an enlarged buffer, so the nested call rethrows the
     * overflow to that retry loop instead of starting its own recovery.
     */
    private boolean mThrowUp;
    
    /**
     * Starts tokenizing at stream offset zero.
     */
    public void initialize(InputStream dataProvider) {
        initialize(dataProvider, 0);
    }
    
    /**
     * Resets position, size, depth and recovery state for a new stream without reading from it;
     * the first parseItem sees q + 256 >= 0 and fills the buffer. startPos only offsets the
     * reported startByte and endByte values.
     */
    public void initialize(InputStream dataProvider,
                                   int startPos) {
        mInputStream = dataProvider;
        mInputBufferPos = 0;
        mInputBufferSize = 0;
        mInputBufferStartByte = startPos;
        mNestingLevel = 0;
        mThrowUp = false;
        // The buffer and scratch item are created on the first initialize call and reused on later
        // ones.
        if (mInputBuffer == null) {
            mInputBuffer = new byte[BUFFER_SIZE];
            mItem = new Item();
        }
    }
    
    /**
     * Fills item with the next token and returns true, or returns false at end of data. Returns
     * happen in three stages: an optional shift and refill, a scan chosen by the first bytes of
     * the token, and, if the scan ran off the array, recovery that retries the call recursively.
     * Invalid markup raises DocsToGoException with INVALID_XML.
     */
    public boolean parseItem(final Item item) {
        int q, r, tmp;
        byte[] buf = mInputBuffer;
        q = mInputBufferPos;
        int bufSize = mInputBufferSize;
        
        // Holds the overflow exception so it can be rethrown when this call is itself a retry
        // inside the growth loop.
        ArrayIndexOutOfBoundsException aioobe = null;
        
        // Positions recorded here point into the current buffer. They are updated again if the
        // shift below moves the data.
        item.rawData = buf;
        item.rawDataPos = q;
        item.startByte = mInputBufferStartByte + q;
        // Shift the remaining data to the front and refill when little is left in the buffer.
        if (q + AVAIL_BEFORE_SHIFT >= bufSize) {
            System.arraycopy(buf, q, buf, 0, bufSize - q);
            mInputBufferSize -= q;
            mInputBufferStartByte += q;
            q = 0;
            item.rawDataPos = q;
            mInputBufferPos = q;
            fillBuffer();
            bufSize = mInputBufferSize;
        }
        try {
            // The first byte chooses the kind of token. A zero byte means end of data, because
            // fillBuffer writes one after the last byte read.
            tmp = buf[q++];
            switch (tmp) {
            
            //----------------------------------------------------------------------
            // Text content
            //----------------------------------------------------------------------
            
            default:
                // Text runs to the next '<' or the terminator. Its depth is the current depth,
                // because text does not change nesting.
                item.type = Item.TEXT;
                item.nestingLevel = mNestingLevel;
                for (;; tmp = buf[q++]) {
                    switch (tmp) {
                    case 0:
                    case '<':
                        // Steps back so the '<' that ends the text begins the next item instead of
                        // being consumed here.
                        q--;
                        item.rawDataLen = q - item.rawDataPos;
                        item.endByte = item.startByte + item.rawDataLen;
                        mInputBufferPos = q;
                        return true;
                    }
                }
                
            //----------------------------------------------------------------------
            // Possible element
            //----------------------------------------------------------------------
            
            case '<':
                switch (tmp = buf[q++]) {
                
                case 0:
                    // A '<' directly followed by the terminator cannot start any token.
                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                
                //--------------------------------------------------------------
                // Instruction
                //--------------------------------------------------------------
                
                case '?':
                    // Processing instruction such as "<?xml version='1.0'?>". The name starts
                    // right after '?' and ends at the first whitespace.
                    item.type = Item.HEADER_INSTRUCTION;
                    item.nestingLevel = mNestingLevel;
                    item.namePos = q;
                    item.attributeCount = 0;
                    namesLoop: while (true) {
                        switch (tmp = buf[q++]) {
                        case 0:
                        case '>':
                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                        case '\r':
                        case '\n':
                        case '\t':
                        case ' ':
                            break namesLoop;
                        // A '?' inside the name ends the instruction with no attributes. For
                        // "<?xml?>", rawDataLen is 7 and nameLen is 7 - 4 = 3, leaving out "<?"
                        // and "?>".
                        case '?':
                            // If this '?' was the last valid byte, the next byte has not been read
                            // yet, so the exception sends control to the refill and retry path.
                            if (q >= bufSize) {
                                // don't allow last character in buffer: just in case something fishy is going on
                                throw new ArrayIndexOutOfBoundsException();
                            }
                            // The pre-increment steps past the byte after '?', which is taken to
                            // be the closing '>'.
                            item.rawDataLen = ++q - item.rawDataPos;
                            item.nameLen = item.rawDataLen - 4;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true; // Found a <?> header close instruction
                        }
                    }
                    // q has already moved past the whitespace that ended the name, hence the extra
                    // minus one.
                    item.nameLen = q - 1 - item.namePos;
                    attrsLoop2: while (true) {
                        switch (tmp = buf[q++]) {
                        case 0:
                        case '>':
                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                        // The closing '?' ends the attribute list, and the byte after it is taken
                        // as '>' and consumed, as in the name loop.
                        case '?':
                            if (q >= bufSize) {
                                // don't allow last character in buffer: just in case something fishy is going on
                                throw new ArrayIndexOutOfBoundsException();
                            }
                            item.rawDataLen = ++q - item.rawDataPos;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true;
                        case '\r':
                        case '\n':
                        case '\t':
                        case ' ':
                            break;
                        default:
                            // In attribute
                            // Allocate based on how many attributes we've seen on other tags so far
                            if (item.attributeCount >= item.attrNamePos.length) {
                                item.attrNameLen = Arrays.add(item.attrNameLen, 0, true);
                                item.attrNamePos = Arrays.add(item.attrNamePos, 0, true);
                                item.attrValueLen = Arrays.add(item.attrValueLen, 0, true);
                                item.attrValuePos = Arrays.add(item.attrValuePos, 0, true);
                            }
                            // r marks the first byte of the attribute name, which was already
                            // consumed by the switch above.
                            r = q - 1;
                            item.attrNamePos[item.attributeCount] = r;
                            for (;;) {
                                switch (tmp = buf[q++]) {
                                case 0:
                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                case '\t':
                                case '\r':
                                case '\n':
                                case ' ':
                                case '=':
                                    // The name ends at whitespace or '='. Everything up to the
                                    // next quote, including '=' and spaces, is then skipped.
                                    item.attrNameLen[item.attributeCount] = q - 1 - r;
                                    valueLoop: while (true) {
                                        switch (tmp = buf[q++]) {
                                        case 0:
                                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                        case '\'':
                                            // The value starts after the opening quote and ends at
                                            // the next matching quote. For id='7', the position
                                            // points at 7 and the length is 1.
                                            item.attrValuePos[item.attributeCount] = r = q;
                                            while (true) {
                                                tmp = buf[q++];
                                                if (tmp == 0) {
                                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                                }
                                                if (tmp == '\'') {
                                                    break valueLoop;
                                                }
                                            }
                                        case '"':
                                            item.attrValuePos[item.attributeCount] = r = q;
                                            while (true) {
                                                tmp = buf[q++];
                                                if (tmp == 0) {
                                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                                }
                                                if (tmp == '"') {
                                                    break valueLoop;
                                                }
                                            }
                                        }
                                    }
                                    // Length excludes the closing quote that q has already passed.
                                    item.attrValueLen[item.attributeCount] = q - 1 - r;
                                    item.attributeCount++;
                                    // Returns to the attribute loop, which skips whitespace and
                                    // reads the next attribute or the closing '?'.
                                    continue attrsLoop2; // Found another attribute
                                }
                            }
                        }
                    }
                    
                //--------------------------------------------------------------
                // End element
                //--------------------------------------------------------------
                
                case '/':
                    // Closing tag. The name starts right after "</".
                    item.type = Item.END_ELEMENT;
                    item.namePos = q;
                    endLoop: while (true) {
                        switch (tmp = buf[q++]) {
                        case 0:
                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                        case '>':
                            item.rawDataLen = q - item.rawDataPos;
                            // For "</a>", rawDataLen is 4, so nameLen is 4 - 3 = 1, which leaves
                            // out "</" and ">".
                            item.nameLen = item.rawDataLen - 3;
                            // The depth drops before it is reported, so the end tag gets the same
                            // level as its start tag. For example, "<a>" at level 0 is matched by
                            // "</a>" at level 0.
                            item.nestingLevel = mNestingLevel - 1;
                            mNestingLevel--;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true;
                        case '\t':
                        case '\r':
                        case '\n':
                        case ' ':
                            // With whitespace after the name, the name length is fixed here, and
                            // the remaining bytes up to '>' are skipped.
                            item.nameLen = q - 1 - item.namePos;
                            while (true) {
                                switch (tmp = buf[q++]) {
                                case 0:
                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                case '>':
                                    break endLoop;
                                }
                            }
                        }
                    }
                    item.rawDataLen = q - item.rawDataPos;
                    item.nestingLevel = mNestingLevel - 1;
                    mNestingLevel--;
                    item.endByte = item.startByte + item.rawDataLen;
                    mInputBufferPos = q;
                    return true;
                    
                //--------------------------------------------------------------
                // Commented element or DTD rule
                //--------------------------------------------------------------
                
                case '!':
                    // Declaration starting with "<!". The loop reads until a '>' that closes the
                    // construct: "-->" for a comment, "]]>" for CDATA, or "]>" when an internal
                    // '[' subset was opened.
                    item.type = Item.SPECIAL_INSTRUCTION;
                    item.nestingLevel = mNestingLevel;
                    boolean cdataFound = false, insSetFound = false;
                    while (true) {
                        // q is advanced first, so buf[q - 1] is the byte just read and buf[q - 2]
                        // and buf[q - 3] are the bytes before it.
                        q++;
                        switch (tmp = buf[q - 1]) {
                        case 0:
                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                            
                        case '[':
                            // q - rawDataPos == 9 means this '[' is at offset 8, which is the
                            // second '[' of "<![CDATA[". The first '[' at offset 2 sets
                            // insSetFound, and this check clears it again.
                            if ((q - item.rawDataPos == 9) &&
                                Arrays.equals(buf, item.rawDataPos + 2, CDATA_START, 0, CDATA_START.length)) {
                                insSetFound = false;
                                cdataFound = true;
                            } else if (!cdataFound) {
                                insSetFound = true;
                            }
                            break;
                            
                        case '>':
                            // Seven bytes is the shortest complete comment, "<!---->". A '>' that
                            // does not follow "--" is part of the comment text, and scanning
                            // continues.
                            if ((q - item.rawDataPos >= 7) && (buf[item.rawDataPos + 2] == '-') && (buf[item.rawDataPos + 3] == '-')) {
                                // A comment
                                if ((buf[q - 3] != '-') || (buf[q - 2] != '-')) {
                                    break;
                                }
                            } else if (cdataFound) {
                                // Inside CDATA only "]]>" closes the section, so a '>' elsewhere
                                // is content.
                                if ((buf[q - 3] != ']') || (buf[q - 2] != ']')) {
                                    break;
                                }
                            } else if (insSetFound) {
                                // When a subset was opened with '[', a '>' closes the declaration
                                // only if it follows ']'.
                                if (buf[q - 2] != ']') {
                                    break;
                                }
                            }
                            // Declarations with no special form, such as "<!DOCTYPE html>", end at
                            // the first '>'.
                            item.rawDataLen = q - item.rawDataPos;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true;
                        }
                    }
                    
                //--------------------------------------------------------------
                // Start element or empty element
                //--------------------------------------------------------------
                
                default:
                    // Start or empty tag. The byte just read is the first character of the name.
                    item.namePos = q - 1;
                    item.attributeCount = 0;
                    attrsLoop: while (true) {
                        switch (tmp = buf[q++]) {
                        case 0:
                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                        case '\r':
                        case '\n':
                        case '\t':
                        case ' ':
                            // Whitespace ends the name, and attribute parsing follows in the same
                            // form as for instructions.
                            item.nameLen = q - 1 - item.namePos;
                            attrsLoop2: while (true) {
                                switch (tmp = buf[q++]) {
                                case 0:
                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                // A '/' after the attributes marks an empty element. Depth is left
                                // alone because no matching end tag will follow.
                                case '/':
                                    item.type = Item.EMPTY_ELEMENT;
                                    item.nestingLevel = mNestingLevel;
                                    // If '/' was the last valid byte, the '>' after it has not
                                    // been read, so the refill path is forced.
                                    if (q >= bufSize) {
                                        // don't allow last character in buffer: just in case something fishy is going on
                                        throw new ArrayIndexOutOfBoundsException();
                                    }
                                    item.rawDataLen = ++q - item.rawDataPos;
                                    item.endByte = item.startByte + item.rawDataLen;
                                    mInputBufferPos = q;
                                    return true;
                                case '>':
                                    item.type = Item.START_ELEMENT;
                                    item.nestingLevel = mNestingLevel;
                                    // Depth rises only after the start tag records its own level,
                                    // so its children are reported one level deeper.
                                    mNestingLevel++;
                                    item.rawDataLen = q - item.rawDataPos;
                                    item.endByte = item.startByte + item.rawDataLen;
                                    mInputBufferPos = q;
                                    return true;
                                case '\r':
                                case '\n':
                                case '\t':
                                case ' ':
                                    break;
                                default:
                                    // In attribute
                                    // Allocate based on how many attributes we've seen on other tags so far
                                    if (item.attributeCount >= item.attrNamePos.length) {
                                        item.attrNameLen = Arrays.add(item.attrNameLen, 0, true);
                                        item.attrNamePos = Arrays.add(item.attrNamePos, 0, true);
                                        item.attrValueLen = Arrays.add(item.attrValueLen, 0, true);
                                        item.attrValuePos = Arrays.add(item.attrValuePos, 0, true);
                                    }
                                    r = q - 1;
                                    item.attrNamePos[item.attributeCount] = r;
                                    for (;;) {
                                        switch (tmp = buf[q++]) {
                                        case 0:
                                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                        case '\r':
                                        case '\n':
                                        case '\t':
                                        case ' ':
                                        case '=':
                                            // Attribute names and values are recorded here as in
                                            // the instruction branch above. For x="ab", the name
                                            // length is 1, the value starts after the quote, and
                                            // the value length is 2.
                                            item.attrNameLen[item.attributeCount] = q - 1 - r;
                                            valueLoop: while (true) {
                                                switch (tmp = buf[q++]) {
                                                case 0:
                                                    throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                                case '\'':
                                                    item.attrValuePos[item.attributeCount] = r = q;
                                                    while (true) {
                                                        tmp = buf[q++];
                                                        if (tmp == 0) {
                                                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                                        }
                                                        if (tmp == '\'') {
                                                            break valueLoop;
                                                        }
                                                    }
                                                case '"':
                                                    item.attrValuePos[item.attributeCount] = r = q;
                                                    while (true) {
                                                        tmp = buf[q++];
                                                        if (tmp == 0) {
                                                            throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                                                        }
                                                        if (tmp == '"') {
                                                            break valueLoop;
                                                        }
                                                    }
                                                }
                                            }
                                            item.attrValueLen[item.attributeCount] = q - 1 - r;
                                            item.attributeCount++;
                                            continue attrsLoop2; // Found another attribute
                                        }
                                    }
                                }
                            }
                        case '>':
                            // '>' right after the name means a start tag with no attributes.
                            item.type = Item.START_ELEMENT;
                            item.nestingLevel = mNestingLevel;
                            mNestingLevel++;
                            item.nameLen = q - 1 - item.namePos;
                            item.rawDataLen = q - item.rawDataPos;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true;
                        case '/':
                            item.type = Item.EMPTY_ELEMENT;
                            item.nestingLevel = mNestingLevel;
                            if (q >= bufSize) {
                                // don't allow last character in buffer: just in case something fishy is going on
                                throw new ArrayIndexOutOfBoundsException();
                            }
                            // For "<a/>", the pre-increment consumes the '>', so rawDataLen is 4
                            // and nameLen is 4 - 3 = 1.
                            item.rawDataLen = ++q - item.rawDataPos;
                            item.nameLen = item.rawDataLen - 3;
                            item.endByte = item.startByte + item.rawDataLen;
                            mInputBufferPos = q;
                            return true;
                        }
                    }
                    }

            //----------------------------------------------------------------------
            // EOF
            //----------------------------------------------------------------------

            case 0:
                // End of data. The item is cleared and rawData is set to null so no caller reads
                // stale bytes. The depth counter itself is left unchanged.
                item.type = Item.UNKNOWN;
                item.nestingLevel = 0;
                item.rawData = null;
                item.rawDataLen = 0;
                item.rawDataPos = 0;
                item.startByte = 0;
                item.endByte = 0;
                item.nameLen = 0;
                item.namePos = 0;
                item.attributeCount = 0;
                return false;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // The item didn't fit in the buffer: if it starts at the beginning of the
            // buffer, grow the buffer and try again, otherwise shift the buffer,
            // fill it up and try again.
            aioobe = e;
        }
        // Inside the growth loop, the overflow is passed up to that loop's catch, which grows the
        // buffer again instead of starting a second recovery.
        if (mThrowUp) {
            throw aioobe;
        }
        // An item that already starts at index 0 cannot gain room by shifting, so the buffer must
        // grow. An item further in only needs the bytes before it dropped.
        if (mInputBufferPos == 0 && mInputBufferSize > 0) {
            // The buffer is enlarged by BUFFER_SIZE bytes at a time. Scanning resumes from the
            // first newly read byte and looks for '<', '>' or the terminator before the nested
            // parse is tried. If the scan runs off the array, the buffer grows again.
            mThrowUp = true;
            // The normal-sized buffer is kept so it can be put back once the long item has been
            // parsed.
            byte[] origBuff = mInputBuffer;
            boolean eofReached = false;
            while (true) {
                int origSize = mInputBufferSize;
                buf = new byte[mInputBuffer.length + BUFFER_SIZE];
                System.arraycopy(mInputBuffer, 0, buf, 0, mInputBuffer.length);
                mInputBuffer = buf;
                fillBuffer();
                q = origSize;
                try {
                    // Look in the newly read data for a possible end of the item
                    scanLoop: for (; ; q++) {
                        switch (buf[q]) {
                        case 0:
                            eofReached = true;
                            break scanLoop;
                        case '<':
                        case '>':
                            break scanLoop;
                        }
                    }
                    // The nested call reparses from index 0 in the larger buffer. Reaching end of
                    // data there means the item was never closed.
                    if (!parseItem(item)) {
                        throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                    }
                } catch (ArrayIndexOutOfBoundsException x) {
                    // If the terminator was seen and the item still does not fit, more data cannot
                    // help, so the input is rejected.
                    if (eofReached)
                        throw new DocsToGoException(DocsToGoErrors.INVALID_XML);
                    continue;
                }
                // success
                System.arraycopy(mInputBuffer, mInputBufferPos, origBuff, 0, mInputBufferSize - mInputBufferPos);
                mInputBufferStartByte += mInputBufferPos;
                mInputBufferSize -= mInputBufferPos;
                mInputBufferPos = 0;
                mInputBuffer = origBuff;
                mThrowUp = false;
                fillBuffer();
                return true;
            }
        } else {
            // remove the skipped stuff and try again
            System.arraycopy(mInputBuffer, mInputBufferPos, mInputBuffer, 0, mInputBufferSize - mInputBufferPos);
            mInputBufferSize -= mInputBufferPos;
            mInputBufferStartByte += mInputBufferPos;
            mInputBufferPos = 0;
            fillBuffer();
            return parseItem(item);
        }
    }

    /**
     * Reads until the buffer is full or read returns zero or less. The zero terminator is written
     * only when there is room; with a full buffer, scanners overflow the array instead, which
     * parseItem handles. IOException is rethrown wrapped in DocsToGoException.
     */
    private void fillBuffer() {
        try {
            for (; ; ) {
                int remaining = mInputBuffer.length - mInputBufferSize;
                if (remaining == 0)
                    break;
                int p = mInputStream.read(mInputBuffer, mInputBufferSize, remaining);
                if (p <= 0)
                    break;
                mInputBufferSize += p;
            }
            if (mInputBufferSize < mInputBuffer.length)
                mInputBuffer[mInputBufferSize] = 0;
        } catch (IOException e) {
            throw new DocsToGoException(e);
        }
    }
    
    /**
     * Checks whether the character is whitespace
     * as defined by http://www.w3.org/TR/REC-xml#sec-common-syn
     *
     * @param ch Character to check
     * @return Whether the character is whitespace
     */
    public static boolean isXMLWhiteSpace(int ch) {
        // The quick ch <= ' ' test rejects most characters before the four exact comparisons.
        return (ch <= ' ' && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'));
    }

    /**
     * Skips the rest of the element whose start tag was just parsed and returns the stream offset
     * just past its end tag. Example: after "<a>" at level 0, the depth is 1; children report
     * level 1 or deeper, and "</a>" reports level 0, which ends the loop.
     */
    public int skipElement() {
        int origNestingLevel = mNestingLevel;
        Item localItem = mItem;
        do {
            parseItem(localItem);
        } while (localItem.nestingLevel >= origNestingLevel);
        // Drops the scratch item's reference to the buffer, which may be an enlarged array, once
        // skipping ends.
        localItem.rawData = null;
        return localItem.endByte;
    }
    
    /**
     * A representation of a simple XML element, which consists of the most important
     * elements/constants related to XML element tags
     */
    public static class Item {

        /**
         * One of the ID constants below.
         */
        public int type;
        /**
         * Depth of the item; a start tag and its matching end tag share the same value.
         */
        public int nestingLevel;
        /**
         * Array that every position field indexes into. It may be shared with the tokenizer's
         * buffer, in which case it is overwritten by later parseItem calls.
         */
        public byte[] rawData;
        /**
         * Length of the whole token in rawData, including delimiters such as "<" and ">".
         */
        public int rawDataLen;
        /**
         * Index in rawData of the token's first byte.
         */
        public int rawDataPos;
        /**
         * Absolute stream offsets of the token's first byte and of the byte just after it.
         */
        public int startByte;
        public int endByte;
        /**
         * Name length and start index in rawData; meaningful only for tags and header
         * instructions.
         */
        public int nameLen;
        public int namePos;
        /**
         * Number of valid entries in the attribute arrays. The arrays can be longer and hold stale
         * data from earlier tags.
         */
        public int attributeCount;
        /**
         * Parallel arrays of positions and lengths in rawData for attribute names and unquoted
         * values.
         */
        public int[] attrNamePos = new int[0];
        public int[] attrNameLen = new int[0];
        public int[] attrValuePos = new int[0];
        public int[] attrValueLen = new int[0];

        /**
         * The unknown ID
         */
        public static final int UNKNOWN = 0;

        /**
         * The header instruction ID
         */
        public static final int HEADER_INSTRUCTION = 1;

        /**
         * The start element ID
         */
        public static final int START_ELEMENT = 2;

        /**
         * The end element ID
         */
        public static final int END_ELEMENT = 3;

        /**
         * The empty element ID
         */
        public static final int EMPTY_ELEMENT = 4;

        /**
         * The text ID
         */
        public static final int TEXT = 5;

        /**
         * The special element ID
         */
        public static final int SPECIAL_INSTRUCTION = 6;


        /**
         * Compares a specified tag name with this element's name to check  if it's a start element
         * with the given name
         *
         * @param compName The name of the element to compare with
         * @return Whether this XML element is a start element with the given name
         */
        public boolean isStartElement(byte[] compName) {
            // Checks the type and length before comparing bytes, so names of different lengths are
            // never compared byte by byte.
            return type == START_ELEMENT && nameLen == compName.length &&
                Arrays.equals(compName, 0, rawData, namePos, nameLen);
        }

        /**
         * Compares a specified tag name with this element's name to check  if it's an end element
         * with the given name
         *
         * @param compName The name of the element to compare with
         * @return Whether this XML element is an end element with the given name
         */
        public boolean isEndElement(byte[] compName) {
            // Same test as isStartElement, for closing tags, whose name excludes the "</".
            return type == END_ELEMENT && nameLen == compName.length &&
                Arrays.equals(compName, 0, rawData, namePos, nameLen);
        }

        /**
         * Compares a specified tag name with this element's name to check  if it's an empty element
         * with the given name
         *
         * @param compName The name of the element to compare with
         * @return Whether this XML element is an empty element with the given name
         */
        public boolean isEmptyElement(byte[] compName) {
            // Same test for self-closed tags, whose name excludes the "/>".
            return type == EMPTY_ELEMENT && nameLen == compName.length &&
                Arrays.equals(compName, 0, rawData, namePos, nameLen);
        }

        /**
         * Compares a specified tag name with this element's name to check  if it's an empty element
         * or a start element with the given name
         *
         * @param compName The name of the element to compare with
         * @return Whether this XML element is an empty or a start element with the given name
         */
        public boolean isStartOrEmptyElement(byte[] compName) {
            // Matches a tag that opens an element, whether or not it closes itself, so callers can
            // treat <a> and <a/> alike.
            return (type == START_ELEMENT || type == EMPTY_ELEMENT) && nameLen == compName.length &&
                Arrays.equals(compName, 0, rawData, namePos, nameLen);
        }

        /**
         * Linear scan over the valid attributes. Returns the index of the first whose name matches
         * byte for byte, or -1 if none does.
         */
        public int getAttrIndex(byte[] attrName) {
            int matchNameLen = attrName.length;
            for (int i = 0, count = attributeCount; i < count; i++) {
                if (attrNameLen[i] == matchNameLen && Arrays.equals(attrName, 0, rawData, attrNamePos[i], matchNameLen)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * attrIndex should be below attributeCount, because entries beyond it may hold data from
         * earlier tags.
         */
        public boolean isAttrName(int attrIndex, byte[] attrName) {
            return attrNameLen[attrIndex] == attrName.length &&
                Arrays.equals(attrName, 0, rawData, attrNamePos[attrIndex], attrName.length);
        }

        /**
         * Compares the unquoted value bytes. The value is raw, so an entity such as &amp; must be
         * written the same way in attrValue to match.
         */
        public boolean isAttrValue(int attrIndex, byte[] attrValue) {
            return attrValueLen[attrIndex] == attrValue.length &&
                Arrays.equals(attrValue, 0, rawData, attrValuePos[attrIndex], attrValue.length);
        }

    }

}
