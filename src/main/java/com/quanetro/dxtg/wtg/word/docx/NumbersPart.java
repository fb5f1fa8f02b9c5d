/*
 * Reads and edits the numbering XML part of a Word document. The constructor copies the part into
 * an editable RAFile and makes one tokenizer pass over it: it records each w:num ID and pads
 * abstract lists that aren't tied to a style out to nine levels. translateLists then walks the
 * edited bytes again. It turns each w:abstractNum into a ListFormat and each w:num into a
 * ListOverrides on the WordToGoFile, and remembers where new definitions can go.
 * duplicateListDefinition and createListDefinition write new XML at those remembered offsets, so
 * they must run after translateLists. All methods share one stream, tokenizer and parsed item, so
 * a scan must finish before another begins.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.RAFile;
import com.quanetro.dxtg.common.RAFileInputStream;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.XmlGenerator;
import com.quanetro.dxtg.common.XmlTokenizer;
import com.quanetro.dxtg.common.XmlUtils;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.IntVector;
import com.quanetro.dxtg.wtg.UIListFormat;
import com.quanetro.dxtg.wtg.WordToGoErrors;
import com.quanetro.dxtg.wtg.WordToGoException;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.ListFormat;
import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.ListLevelOverride;
import com.quanetro.dxtg.wtg.wtgfile.ListOverrides;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.SparseParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;
import com.quanetro.dxtg.wtg.wtgfile.WordToGoFile;

import java.io.InputStream;
import java.util.Vector;

/**
 * Acts as the ListIDMapper handed to paragraph-property parsing in translateListLevel, so a
 * level's pPr can resolve a numId through getListIndex.
 */
class NumbersPart implements XmlStringConstants, ListIDMapper {
    /**
     * Text given to every level that initEmptyListLevel resets.
     */
    private static String EMPTY_STRING = "";
    /**
     * Nine level templates, indexed by level number. buildListIDMap inserts entry i before the
     * closing tag of an abstract list that has no level i and isn't linked to a style.
     */
    private static final byte[][] DEFAULT_LEVELS = {
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '0', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'd', 'e', 'c', 'i', 'm', 'a', 'l', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '1', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '7', '2', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '1', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'L', 'e', 't', 't', 'e', 'r', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '2', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '1', '4', '4', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '2', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'R', 'o', 'm', 'a', 'n', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '3', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'r', 'i', 'g', 'h', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '2', '1', '6', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '1', '8', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '3', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'd', 'e', 'c', 'i', 'm', 'a', 'l', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '4', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '2', '8', '8', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '4', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'L', 'e', 't', 't', 'e', 'r', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '5', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '3', '6', '0', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '5', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'R', 'o', 'm', 'a', 'n', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '6', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'r', 'i', 'g', 'h', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '4', '3', '2', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '1', '8', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '6', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'd', 'e', 'c', 'i', 'm', 'a', 'l', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '7', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '5', '0', '4', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '7', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'L', 'e', 't', 't', 'e', 'r', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '8', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'e', 'f', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '5', '7', '6', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '3', '6', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            },
            {'<', 'w', ':', 'l', 'v', 'l', ' ', 'w', ':', 'i', 'l', 'v', 'l',
                    '=', '"', '8', '"', '>',
                    '<', 'w', ':', 's', 't', 'a', 'r', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '1', '"', '/', '>',
                    '<', 'w', ':', 'n', 'u', 'm', 'F', 'm', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'l', 'o', 'w', 'e', 'r', 'R', 'o', 'm', 'a', 'n', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'T', 'e', 'x', 't', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', '%', '9', '.', '"', '/', '>',
                    '<', 'w', ':', 'l', 'v', 'l', 'J', 'c', ' ', 'w', ':', 'v', 'a', 'l', '=', '"', 'r', 'i', 'g', 'h', 't', '"', '/', '>',
                    '<', 'w', ':', 'p', 'P', 'r', '>',
                    '<', 'w', ':', 'i', 'n', 'd', ' ', 'w', ':', 'l', 'e', 'f', 't', '=', '"', '6', '4', '8', '0', '"', ' ', 'w', ':', 'h', 'a', 'n', 'g', 'i', 'n', 'g', '=', '"', '1', '8', '0', '"', '/', '>',
                    '<', '/', 'w', ':', 'p', 'P', 'r', '>',
                    '<', '/', 'w', ':', 'l', 'v', 'l', '>'
            }
    };

    /**
     * Largest abstractNumId seen so far, stored as digit bytes. It is null until
     * translateAbstractList meets an abstract list that has an ID. Both list-creating methods
     * increment it to get a fresh ID.
     */
    private byte[] mMaxAbstractNumId;

    /**
     * Working copy of the numbering part. Every insertion and removal is done here, and the stream
     * below reads from it.
     */
    private RAFile mData;
    private RAFileInputStream mDataStream;
    /**
     * The stream, tokenizer and parsed item are shared by all scanning methods. Each scan resets
     * the stream position and re-initializes the tokenizer before it starts.
     */
    private XmlTokenizer mTokenizer = new XmlTokenizer();
    private XmlTokenizer.Item mParsedItem = new XmlTokenizer.Item();
    private StylesPart mStylesPart;
    private FontsPart mFontsPart;

    /**
     * numId byte arrays in the order they were met, with new lists appended at the end. An entry's
     * position plus one is the 1-based list index that getListIndex returns.
     */
    private Vector mOverrideListIDs = new Vector();
    /**
     * Runs parallel to mOverrideListIDs. buildAbstractListIDMap fills one entry per w:num with the
     * position of its abstract list among the abstract lists met.
     */
    private IntVector mAbstractListIndexes = new IntVector();

    /**
     * Indexes of the empty paragraph and character formats that translateLists adds. They stay -1
     * until then, and initEmptyListLevel copies them into every level it resets.
     */
    private int mEmptyParaFormatIndex = -1;
    private int mEmptyCharFormatIndex = -1;

    /**
     * Offsets in mData where the next new w:abstractNum and w:num elements are inserted. They are
     * 0 until translateLists sets them, and every insertion moves whichever offsets lie after the
     * inserted bytes.
     */
    private int mNewAbstractNumsGoHere = 0;
    private int mNewNumsGoHere = 0;

    /**
     * Largest numId seen, as digit bytes, starting from "0" so comparisons have a value before any
     * w:num is read.
     */
    private byte[] mMaxNumId = {'0'};

    /**
     * Scratch objects reused for each level's pPr and rPr and for decoded level text, so no new
     * objects are allocated per level.
     */
    private TransParaFormat mLocalParaFormat = new TransParaFormat();
    private TransCharFormat mLocalCharFormat = new TransCharFormat();
    private StringBuffer mLocalTextBuffer = new StringBuffer();

    NumbersPart(InputStream data, StylesPart stylesPart,
                FontsPart fontsPart, RAFile fileToEdit) {
        // The style and font parts are kept for resolving style IDs and fonts while level
        // properties are parsed.
        mStylesPart = stylesPart;
        mFontsPart = fontsPart;
        mData = fileToEdit;

        // stream over the editable copy, which is modified while it is parsed
        mDataStream = new RAFileInputStream(mData);

        // With no input data the working file is left unfilled and no numIds are recorded. A later
        // translateLists then scans whatever mData already holds.
        if (data != null) {
            // copy the part to the file
            MemUtils.streamToFile(data, fileToEdit, 0);

            // Must run after the copy, because it parses and edits mData in place.
            buildListIDMap();
        }
    }

    // Returns true if the operation has been canceled.
    boolean translateLists(WordToGoFile file,
                           StatusUpdater statusUpdater) {
        // Each abstract list adds one entry to abstractIDs and styleListIndexes, and each w:num
        // adds one entry to overrideAbstractIDs. Positions in these vectors line up with the order
        // in which entries are appended to file.mListFormats and file.mListOverrides.
        boolean doCancel = false;
        byte[] listID;
        Vector abstractIDs = new Vector();
        Vector overrideAbstractIDs = new Vector();
        IntVector styleListIndexes = new IntVector();

        // Both empty formats are added before any list is parsed, because initEmptyListLevel
        // stores their indexes in every level it resets.
        mEmptyParaFormatIndex = DataUtils.addParaFormat(file,
                new SparseParaFormat());

        mEmptyCharFormatIndex = DataUtils.addCharFormat(file,
                new SparseCharFormat());

        // Rescans from the start of the part as edited by buildListIDMap, so padded default levels
        // are translated like real ones.
        mDataStream.setPosition(0);
        mTokenizer.initialize(mDataStream);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(W_ABSTRACT_NUM)) {
                // found an abstract number
                listID = translateAbstractList(file, styleListIndexes);
                abstractIDs.addElement(listID);

                if (statusUpdater != null) {
                    // The status updater gets the byte reached so far. A true return stops the
                    // scan, and the map-building steps below are then skipped.
                    doCancel = statusUpdater.updateStatus(mParsedItem.endByte);
                    if (doCancel) {
                        break;
                    }
                }

                // mParsedItem is still the closing w:abstractNum tag left by
                // translateAbstractList, so new abstract lists go right after the last one met.
                mNewAbstractNumsGoHere = mParsedItem.endByte;
            } else if (mParsedItem.isStartElement(W_NUM)) {
                // found an override list
                listID = translateOverrideList(file);
                overrideAbstractIDs.addElement(listID);

                if (statusUpdater != null) {
                    doCancel = statusUpdater.updateStatus(mParsedItem.endByte);
                    if (doCancel) {
                        break;
                    }
                }

                mNewNumsGoHere = mParsedItem.endByte;
            } else if (mParsedItem.isEndElement(W_NUMBERING)) {
                // found end of the numbers xml

                // if there weren't any elements in the item, place new
                // ones right before this one
                if (mNewAbstractNumsGoHere == 0) {
                    // With no abstract lists or nums in the part, new ones are inserted just
                    // before the closing w:numbering tag.
                    mNewAbstractNumsGoHere = mParsedItem.startByte;
                }
                if (mNewNumsGoHere == 0) {
                    mNewNumsGoHere = mParsedItem.startByte;
                }
                break;
            } else if (mParsedItem.isEmptyElement(W_NUMBERING)) {
                // turn empty element into start/end element pair

                // remove the empty element
                mData.remove(mParsedItem.startByte, mParsedItem.endByte - mParsedItem.startByte);

                // insert the start element
                DataBuffer buff = new DataBuffer();
                XmlGenerator gen = new XmlGenerator();
                gen.initialize(mParsedItem);
                // The start tag is generated from the parsed empty element's data, and its byte
                // length gives the offset of the gap between the two tags.
                int lenOfStartElement = gen.generateXml(XmlTokenizer.Item.START_ELEMENT, buff, 0);

                // insert the end element
                XmlUtils.insertEndElement(W_NUMBERING, buff, buff.getLength());

                // write everything
                mData.insert(mParsedItem.startByte, buff.getArray(), buff.getArrayStart(), buff.getLength());
                // Both offsets point just inside the new start tag. The scan then stops, since the
                // part had no list content.
                mNewNumsGoHere = mNewAbstractNumsGoHere = mParsedItem.startByte + lenOfStartElement;
                break;
            }
        }

        // On cancel the abstract-index map and style-linked levels are left unbuilt, so
        // getAbstractListIndex and the list-creating methods must not be relied on afterwards.
        if (!doCancel) {
            // we'll need to establish relationships between the
            // abstract and override lists
            buildAbstractListIDMap(file, overrideAbstractIDs, abstractIDs);

            // fill in style-based list formatting
            translateStyleBasedLists(file, styleListIndexes);
        }

        return doCancel;
    }

    // if the word list index (numId) exists, categorize the
    // list with the specified WordToGoFile list index
    @Override
    public int getListIndex(byte[] data, int offset, int numBytes) {
        // Linear search over the recorded numIds. Both the length and the bytes must match, so "1"
        // doesn't match "10".
        int index = -1;
        int numLists = mOverrideListIDs.size();

        for (int i = 0; i < numLists; i++) {
            byte[] listID = (byte[]) mOverrideListIDs.elementAt(i);

            if (numBytes == listID.length
                    && Arrays.equals(data, offset, listID, 0, numBytes)) {
                index = i;
                break;
            }
        }

        // A miss leaves index at -1 and returns 0, which callers can treat as "no list". A match
        // at position 2 returns 3.
        return index + 1; // convert to 1-based index
    }


    // convert from a wtg list index to a list abstract index
    int getAbstractListIndex(int listIndex) {
        // listIndex is the 1-based value from getListIndex, so 0 (no list) falls outside the
        // vector.
        return mAbstractListIndexes.elementAt(listIndex - 1);
    }


    // records the numIds and fills in any missing levels of lists that
    // aren't tied to a style with default levels
    private void buildListIDMap() {
        // Start offsets of levels 0 to 8 in the current abstract list. A value of 0 means the
        // level wasn't seen, because a w:lvl can't start at byte 0 of the part.
        int[] levelPositions = new int[9];
        int insertPos;
        int multiLevelTypePos;
        int multiLevelTypeLen;
        boolean dataModified;
        boolean isStyleNum;
        int attrIndex;
        int i, level;
        byte[] listID;
        // Running total of bytes added to mData during this scan. It is added to every tokenizer
        // offset to turn it into a position in the edited file.
        int amountInserted = 0;

        mDataStream.setPosition(0);
        mTokenizer.initialize(mDataStream);

        while (mTokenizer.parseItem(mParsedItem)) {
            // Only the w:numId attribute is read; the body of the w:num is skipped. A w:num
            // without an ID is still recorded as an empty array, so positions keep matching the
            // order of w:num elements.
            if (mParsedItem.isStartElement(W_NUM)) {
                // found an override list
                attrIndex = mParsedItem.getAttrIndex(W_NUM_ID);
                if (attrIndex != -1) {
                    listID = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);

                    // keep track of the largest numId
                    if (XmlUtils.isIntValGreaterThan(mMaxNumId, listID, 0, listID.length)) {
                        mMaxNumId = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
                    }
                } else {
                    listID = new byte[0];
                }

                mOverrideListIDs.addElement(listID);

                mTokenizer.skipElement();
            } else if (mParsedItem.isStartElement(W_ABSTRACT_NUM)) {
                // found an abstract number
                insertPos = 0;
                multiLevelTypePos = 0;
                multiLevelTypeLen = 0;
                dataModified = false;
                isStyleNum = false;
                // Clears the per-list state so levels from the previous abstract list aren't
                // counted as present.
                Arrays.zero(levelPositions);
                while (mTokenizer.parseItem(mParsedItem)) {
                    if (mParsedItem.isStartElement(W_LVL)) {
                        // found a level
                        attrIndex = mParsedItem.getAttrIndex(W_ILVL);
                        if (attrIndex != -1) {
                            level = XmlUtils.parseIntAttrValue(mParsedItem,
                                    attrIndex);

                            // remember where the node started
                            if (level >= 0 && level < levelPositions.length) {
                                // Levels outside 0 to 8 are ignored; only their presence and
                                // position matter here.
                                levelPositions[level] = mParsedItem.startByte + amountInserted;
                            }
                        }
                    } else if (mParsedItem.isEmptyElement(W_MULTI_LEVEL_TYPE)) {
                        // found multi-level type setting
                        attrIndex = mParsedItem.getAttrIndex(W_VAL);

                        // save the val setting if it's not already hybrid. If
                        // it's not hybrid, we'll need to change it.
                        if (attrIndex != -1
                                && !mParsedItem.isAttrValue(attrIndex,
                                HYBRID_MULTILEVEL)) {
                            // The position and length are kept only when the type isn't already
                            // hybrid, since only then does it need replacing. They are used only
                            // if a level is later inserted.
                            multiLevelTypePos = amountInserted
                                    + mParsedItem.startByte;
                            multiLevelTypeLen = mParsedItem.endByte
                                    - mParsedItem.startByte;
                        }
                    } else if (mParsedItem.isEmptyElement(W_NUM_STYLE_LINK)) {
                        // found a tag indicating this list is tied
                        // to a style
                        isStyleNum = true;
                    } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                        // Other child elements, including each w:lvl's own contents, are skipped
                        // whole.
                        mTokenizer.skipElement();
                    } else if (mParsedItem.isEndElement(W_ABSTRACT_NUM)) {
                        // found end of this abstract number group
                        insertPos = amountInserted + mParsedItem.startByte;
                        break;
                    }
                }

                // Style-linked abstract lists are left as they are; their levels are filled from
                // the style's list in translateStyleBasedLists.
                if (!isStyleNum) {
                    // insert any defaults levels that weren't present
                    for (i = 0; i < 9; i++) {
                        // Each missing level i gets DEFAULT_LEVELS[i]. insertPos advances past
                        // each insert, so the next default follows the previous one.
                        if (levelPositions[i] <= 0) {
                            insertToStream(insertPos, DEFAULT_LEVELS[i], 0,
                                    DEFAULT_LEVELS[i].length);
                            amountInserted += DEFAULT_LEVELS[i].length;
                            insertPos += DEFAULT_LEVELS[i].length;
                            dataModified = true;

                            // Keeps the recorded multi-level-type offset on its element if an
                            // insert lands at or before it.
                            if (multiLevelTypePos > 0
                                    && insertPos <= multiLevelTypePos) {
                                multiLevelTypePos += DEFAULT_LEVELS[i].length;
                            }
                        }
                    }

                    // The type is rewritten only when at least one level was added and a
                    // non-hybrid type element was found. An abstract list with all nine levels
                    // keeps its type.
                    if (dataModified && multiLevelTypePos > 0) {
                        // change the multi-level type to "hybridMultilevel"
                        removeFromStream(multiLevelTypePos, multiLevelTypeLen);
                        insertToStream(multiLevelTypePos,
                                NODE_HYBRID_MULTILEVEL, 0,
                                NODE_HYBRID_MULTILEVEL.length);
                        amountInserted += NODE_HYBRID_MULTILEVEL.length
                                - multiLevelTypeLen;
                    }
                }
            } else if (mParsedItem.isEndElement(W_NUMBERING)
                    || mParsedItem.isEmptyElement(W_NUMBERING)) {
                // found end of the numbers xml
                break;
            }

        }
    }

    // insert the specified bytes into the file and keep the stream
    // position intact
    private void insertToStream(int fileOffset, byte[] buffer, int bufferOffset,
            int numBytes) {
        // Writing into mData would otherwise leave the stream reading shifted bytes. For example,
        // with the stream at 500, inserting 40 bytes at 300 moves it to 540, while a stream at 250
        // stays put.
        if (numBytes > 0) {
            int streamPos = mDataStream.getPosition();

            mData.insert(fileOffset, buffer, bufferOffset, numBytes);

            if (streamPos >= fileOffset) {
                // adjust current position
                mDataStream.setPosition(streamPos + numBytes);
            }
        }
    }

    private void removeFromStream(int fileOffset, int numBytes) {
        // A stream past the removed range moves back by its length, and one inside the range goes
        // to its start. For example, removing 20 bytes at 300 moves 500 to 480 and 310 to 300.
        if (numBytes > 0) {
            int streamPos = mDataStream.getPosition();

            mData.remove(fileOffset, numBytes);

            if (streamPos >= fileOffset + numBytes) {
                // adjust current position
                mDataStream.setPosition(streamPos - numBytes);
            } else if (streamPos >= fileOffset) {
                // set current position to the start of the area
                // we removed
                mDataStream.setPosition(fileOffset);
            }
        }
    }

    // establish the relationships between the override and abstract lists
    private void buildAbstractListIDMap(WordToGoFile file, Vector overrideAbstractIDs,
            Vector abstractIDs) {
        // iterate through the override lists and bind them to the indices
        // of the abstract lists that they require
        for (int i = 0; i < overrideAbstractIDs.size(); i++) {
            // If no abstract list carries the w:num's abstractNumId, the w:num is bound to
            // abstract list 0.
            int abstractListIndex = 0;

            mAbstractListIndexes.addElement(0);
            byte[] targetID = (byte[]) overrideAbstractIDs.elementAt(i);

            for (int j = 0; j < abstractIDs.size(); j++) {
                byte[] abstractID = (byte[]) abstractIDs.elementAt(j);

                // Matches the referenced ID against abstract list IDs in document order, taking
                // the first equal one.
                if (Arrays.equals(abstractID, targetID)) {
                    abstractListIndex = j;
                    break;
                }
            }

            mAbstractListIndexes.setElementAt(abstractListIndex, i);
            // Assumes file.mListOverrides[i] was created for the i-th w:num. translateOverrideList
            // appends one entry per w:num in the same order.
            file.mListOverrides[i].abstractListIndex = abstractListIndex;
        }
    }

    // translate and add abstract list definitions
    private byte[] translateAbstractList(WordToGoFile file, IntVector styleListIndexes) {
        // Stays null when the abstract list has no abstractNumId attribute. buildAbstractListIDMap
        // compares it through Arrays.equals.
        byte[] listID = null;
        int attrIndex;
        ListFormat abstractEntry = new ListFormat();
        int level;

        // One placeholder per abstract list. It is overwritten with the linked style's list index
        // if a w:numStyleLink is found, and stays 0 otherwise.
        styleListIndexes.addElement(0);

        attrIndex = mParsedItem.getAttrIndex(W_ABSTRACT_NUM_ID);
        if (attrIndex != -1) {
            // The maximum is compared against the raw attribute bytes before they are copied, and
            // copied again only when larger.
            listID = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);

            // keep track of the largest abstractNumId
            if (XmlUtils.isIntValGreaterThan(mMaxAbstractNumId, mParsedItem.rawData,
                    mParsedItem.attrValuePos[attrIndex],
                    mParsedItem.attrValueLen[attrIndex])) {
                mMaxAbstractNumId = XmlUtils.getAttrValueBytes(mParsedItem,
                        attrIndex);
            }
        }

        // Slots for levels 0 to 8. A level with a w:ilvl outside that range, or with no w:ilvl, is
        // not translated; its tokens are read by the loop below.
        abstractEntry.levels = new ListLevel[9];
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(W_LVL)) {
                // found a level
                attrIndex = mParsedItem.getAttrIndex(W_ILVL);
                if (attrIndex != -1) {
                    level = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);

                    if (level >= 0 && level < 9) {
                        abstractEntry.levels[level] = new ListLevel();

                        translateListLevel(file, level, abstractEntry.levels[level]);
                    }
                }
            } else if (mParsedItem.isEmptyElement(W_NUM_STYLE_LINK)) {
                // this abstract list is tied to a style, so remember the
                // list used by the style's paragraph format
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    // Resolves the linked style ID to a style index. The bounds and null checks
                    // make an unknown style or empty style table leave the placeholder at 0.
                    int styleIndex = mStylesPart.getIndexFromId(mParsedItem.rawData,
                            mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);
                    if (styleIndex >= 0 && file.mStyles != null && styleIndex < file.mStyles.length
                            && file.mStyles[styleIndex] != null) {
                        int paraFormatIndex = file.mStyles[styleIndex].paraFormatIndex;
                        if (paraFormatIndex != -1) {
                            // Stores the list index of the style's paragraph format in this
                            // abstract list's placeholder slot, the last one added.
                            styleListIndexes.setElementAt(file.mParaFormats[paraFormatIndex].listIndex, styleListIndexes.size() - 1);
                        }
                    }
                }
            } else if (mParsedItem.isEndElement(W_ABSTRACT_NUM)) {
                // found end of this abstract number group
                mNewAbstractNumsGoHere = mParsedItem.endByte;
                break;
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                mTokenizer.skipElement();
            }
        }

        // A style-linked list with a non-zero list index keeps its missing levels null, for
        // translateStyleBasedLists to copy. All other lists get reset levels in the gaps.
        if (styleListIndexes.lastElement() == 0) {
            // build empty levels if we're not basing this abstract list
            // on a style
            for (int i = 0; i < 9; i++) {
                if (abstractEntry.levels[i] == null) {
                    abstractEntry.levels[i] = new ListLevel();

                    initEmptyListLevel(file, i, abstractEntry.levels[i]);
                }
            }
        }

        // Appends to file.mListFormats, so an abstract list's position there follows document
        // order.
        file.mListFormats = (ListFormat[]) Arrays.add(file.mListFormats, abstractEntry, true);

        return listID;
    }


    // translate and add a list override definition
    private byte[] translateOverrideList(WordToGoFile file) {
        byte[] listID = null;
        int attrIndex;
        ListOverrides overrideEntry = new ListOverrides();

        // Reads the children of one w:num up to its closing tag. w:abstractNumId gives the bound
        // abstract list, and each w:lvlOverride fills one slot.
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isEmptyElement(W_ABSTRACT_NUM_ID)) {
                // found the abstract list ID
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    listID = XmlUtils.getAttrValueBytes(mParsedItem, attrIndex);
                }
            } else if (mParsedItem.isStartElement(W_LVL_OVERRIDE)) {
                if (overrideEntry.levelOverrides == null) {
                    // The array is created only when the first w:lvlOverride appears, so a w:num
                    // without overrides keeps levelOverrides null.
                    overrideEntry.levelOverrides = new ListLevelOverride[9];
                }

                // found a level override
                attrIndex = mParsedItem.getAttrIndex(W_ILVL);
                int currLevel;
                if (attrIndex != -1) {
                    currLevel = XmlUtils.parseIntAttrValue(mParsedItem,
                            attrIndex);
                } else {
                    currLevel = -1;
                }

                if (currLevel >= 0 && currLevel < 9) {
                    overrideEntry.levelOverrides[currLevel] = new ListLevelOverride();
                    // Reads the children of this w:lvlOverride up to its closing tag.
                    while (mTokenizer.parseItem(mParsedItem)) {
                        if (mParsedItem.isStartElement(W_LVL)) {
                            // found the new level
                            int origStartAtValue = overrideEntry.levelOverrides[currLevel].startAtValue;
                            attrIndex = mParsedItem.getAttrIndex(W_ILVL);
                            if (attrIndex != -1
                                    && XmlUtils.parseIntAttrValue(mParsedItem,
                                    attrIndex) == currLevel) {
                                translateListLevel(file, currLevel,
                                        overrideEntry.levelOverrides[currLevel]);
                                // Marks that this override supplies a full level format, not just
                                // a new start value.
                                overrideEntry.levelOverrides[currLevel].overrideFormat = true;
                            } else {
                                // unexpected level # for this
                                // override, or not specified, so
                                // discard it
                                mTokenizer.skipElement();
                            }
                            overrideEntry.levelOverrides[currLevel].startAtValue = origStartAtValue;
                        } else if (mParsedItem.isEmptyElement(W_START_OVERRIDE)) {
                            // found a start override instruction
                            attrIndex = mParsedItem.getAttrIndex(W_VAL);
                            if (attrIndex != -1) {
                                overrideEntry.levelOverrides[currLevel].startAtValue = XmlUtils
                                        .parseIntAttrValue(mParsedItem,
                                                attrIndex);
                            }

                            // overrideStartAt is set even without a w:val; startAtValue then keeps
                            // its current value.
                            overrideEntry.levelOverrides[currLevel].overrideStartAt = true;
                        } else if (mParsedItem.isEndElement(W_LVL_OVERRIDE)) {
                            // found end of this level override definition
                            break;
                        }
                    }
                } else {
                    // invalid level, so skip it
                    mTokenizer.skipElement();
                }
            } else if (mParsedItem.isEndElement(W_NUM)) {
                // found end of this override group
                break;
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                mTokenizer.skipElement();
            }
        }

        file.mListOverrides = (ListOverrides[]) Arrays.add(file.mListOverrides, overrideEntry, true);

        // A w:num without a w:abstractNumId yields an empty array, which buildAbstractListIDMap
        // can still compare.
        return (listID == null ? new byte[0] : listID);
    }

    // fill in style-based list formatting
    private void translateStyleBasedLists(WordToGoFile file, IntVector styleListIndexes) {
        // styleListNum is the position of an abstract list in file.mListFormats. A non-zero entry
        // is a 1-based list index taken from the linked style.
        for (int styleListNum = 0; styleListNum < styleListIndexes.size(); styleListNum++) {
            int basedOnListIndex = styleListIndexes.elementAt(styleListNum);

            if (basedOnListIndex > 0) {
                // Converts that list index into the abstract list it points to, then deep-copies
                // each of its non-null levels into the style-linked abstract list. Levels that are
                // null in the source stay as they were.
                int basedOnAbstractListIndex = mAbstractListIndexes.elementAt(basedOnListIndex - 1);
                for (int i = 0; i < 9; i++) {
                    ListLevel sourceLevelData = file.mListFormats[basedOnAbstractListIndex].levels[i];

                    if (sourceLevelData != null) {
                        ListLevel destLevelData = new ListLevel();
                        destLevelData.copy(sourceLevelData);
                        file.mListFormats[styleListNum].levels[i] = destLevelData;
                    }
                }
            }
        }
    }


    // add the translated list level to the wordtogo file
    private void translateListLevel(WordToGoFile file, int level, ListLevel levelData) {
        // Starts from the reset values, so any level property absent from the XML keeps its
        // default.
        initEmptyListLevel(file, level, levelData);

        // The scratch formats are cleared once per level, so pPr and rPr values from a previous
        // level don't carry over.
        mLocalParaFormat.zero();
        mLocalCharFormat.zero();

        while (mTokenizer.parseItem(mParsedItem)) {
            int attrIndex;

            if (mParsedItem.isEmptyElement(W_START)) {
                // found the level starting value
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    levelData.startAtValue = (XmlUtils.parseIntAttrValue(mParsedItem,
                            attrIndex));
                }
            } else if (mParsedItem.isEmptyElement(W_NUM_FMT)) {
                // found the number format
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    if (mParsedItem.isAttrValue(attrIndex, NONE)) {
                        // Number-format codes: -1 none, 1 upper roman, 2 lower roman, 3 upper
                        // letter, 4 lower letter, 5 ordinal, 23 bullet, and 0 for decimal or
                        // anything unrecognized. getListFormatXmlValue maps them back.
                        levelData.formatType = -1;
                    } else if (mParsedItem.isAttrValue(attrIndex, UPPER_ROMAN)) {
                        levelData.formatType = 1;
                    } else if (mParsedItem.isAttrValue(attrIndex, LOWER_ROMAN)) {
                        levelData.formatType = 2;
                    } else if (mParsedItem.isAttrValue(attrIndex, UPPER_LETTER)) {
                        levelData.formatType = 3;
                    } else if (mParsedItem.isAttrValue(attrIndex, LOWER_LETTER)) {
                        levelData.formatType = 4;
                    } else if (mParsedItem.isAttrValue(attrIndex, ORDINAL)) {
                        levelData.formatType = 5;
                    } else if (mParsedItem.isAttrValue(attrIndex, BULLET)) {
                        levelData.formatType = 23;
                    } else {
                        // default to decimal for unknown types
                        levelData.formatType = 0;
                    }
                }
            } else if (mParsedItem.isEmptyElement(W_LVL_TEXT)) {
                // found the text to use for this level
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    // The raw attribute bytes are decoded so that "%n" placeholders become the
                    // level-number characters used in level text.
                    levelData.text = translateListLevelText(mParsedItem.rawData, mParsedItem.attrValuePos[attrIndex], mParsedItem.attrValueLen[attrIndex]);
                }
            } else if (mParsedItem.isEmptyElement(W_LVL_JC)) {
                // found the alignment setting for this level
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    if (mParsedItem.isAttrValue(attrIndex, CENTER)) {
                        // Alignment codes: 0 left, 1 center, 2 right.
                        levelData.alignment = 1;
                    } else if (mParsedItem.isAttrValue(attrIndex, RIGHT)) {
                        levelData.alignment = 2;
                    } else {
                        // anything else is treated as left
                        levelData.alignment = 0;
                    }
                }
            } else if (mParsedItem.isEmptyElement(W_LVL_RESTART)) {
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    // For example, level 2 with a restart value of 4 gets 0. noRestart is set
                    // whenever a value is present, and createListDefinition writes the restart
                    // element back only when noRestart is true.
                    levelData.restartAfterLevel = XmlUtils.parseIntAttrValue(mParsedItem, attrIndex);
                    if (levelData.restartAfterLevel > level) {
                        // restart level can't be beyond the current level, reset it to 0
                        levelData.restartAfterLevel = 0;
                    }
                    levelData.noRestart = true;
                }
            } else if (mParsedItem.isEmptyElement(W_SUFF)) {
                // found the character to follow the list number
                attrIndex = mParsedItem.getAttrIndex(W_VAL);
                if (attrIndex != -1) {
                    if (mParsedItem.isAttrValue(attrIndex, NOTHING)) {
                        // Follow-character codes: 0 tab or anything else, 1 space, 2 nothing.
                        levelData.followChar = 2;
                    } else if (mParsedItem.isAttrValue(attrIndex, SPACE)) {
                        levelData.followChar = 1;
                    } else {
                        // anything else, e.g. tab
                        levelData.followChar = 0;
                    }
                }
            } else if (mParsedItem.isStartElement(W_P_PR)) {
                // format for the whole list level
                WordXmlUtils.parseParagraphProperties(mTokenizer, mParsedItem, this, mStylesPart, mFontsPart,
                        mLocalParaFormat, null, null);
                levelData.paraFormatIndex = DataUtils.addParaFormat(file, mLocalParaFormat);
            } else if (mParsedItem.isStartElement(W_R_PR)) {
                // char format for the whole list level
                WordXmlUtils.parseCharacterProperties(mTokenizer, mParsedItem,
                        mStylesPart, mFontsPart, mLocalCharFormat, null, null, null);
                // Character properties are stored the same way, replacing the empty-format index
                // set by initEmptyListLevel.
                levelData.charFormatIndex = DataUtils.addCharFormat(
                        file, mLocalCharFormat);
            } else if (mParsedItem.isEndElement(W_LVL)) {
                break;
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                mTokenizer.skipElement();
            }
        }

    }


    /**
     * Resets a level to the values used for an absent or not yet parsed level: start at 1, no
     * number format, left alignment, tab follow character, empty text, and restart tied to its own
     * level. Both format indexes point to the empty formats, so translateLists must have set them
     * first.
     */
    private void initEmptyListLevel(WordToGoFile file, int level, ListLevel listLevel) {
        listLevel.startAtValue = 1;
        listLevel.formatType = -1;
        listLevel.alignment = 0;
        listLevel.followChar = 0;
        listLevel.noRestart = false;
        listLevel.restartAfterLevel = level;
        listLevel.text = EMPTY_STRING;
        listLevel.paraFormatIndex = mEmptyParaFormatIndex;
        listLevel.charFormatIndex = mEmptyCharFormatIndex;
    }


    // converts from word text barely-UTF-8 format to the WTG
    // level value substitution format.  for example:
    // %1.%2 becomes the character 0x00, '.', the character 0x01,
    // where 0x00 specifies the level 0 number and 0x01
    // specifies the level 1 number.  "word" uses 1..9 instead of 0..8.
    private String translateListLevelText(byte[] sourceText, int offset,
            int numBytes) {
        boolean atLevelPlaceholder = false;
        int endOffset = offset + numBytes;

        // The shared buffer is cleared and reused for each call. toString copies its contents, so
        // the returned String isn't affected by later calls.
        mLocalTextBuffer.setLength(0);

        int pos = offset;
        while (pos < endOffset) {
            int len = 1;
            byte ch = sourceText[pos];
            char wChar;

            if (ch == '&') {
                // get the number of bytes used in this entity
                len = XmlUtils.getEntityLength(sourceText, pos, endOffset - pos);

                // convert the entity to a character
                wChar = XmlUtils.resolveEntity(sourceText, pos, len);
            } else if ((ch & 0x80) == 0) {
                // 0xxx.xxxx
                wChar = (char) (ch);
            } else if ((ch & 0x40) == 0) {
                // 10xx.xxxx
                // continuation codes only
                throw new WordToGoException(WordToGoErrors.INVALID_XML_MULTIBYTE_SEQUENCE);
            } else if ((ch & 0x20) == 0) {
                // 110x.xxxx
                wChar = (char) (sourceText[pos + 1] & 0x3F);
                // Two-byte form: five bits from the lead byte and six from the next. For example,
                // C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                wChar = (char) (((ch & 0x1F) << 6) | wChar);
                len = 2;
            } else if ((ch & 0x10) == 0) {
                // 1110.xxxx
                wChar = (char) (sourceText[pos + 2] & 0x3F);
                wChar = (char) (((sourceText[pos + 1] & 0x3F) << 6) | wChar);
                // Three-byte form: four, six and six bits. For example, E2 80 A2 gives (0x2 << 12)
                // | (0x00 << 6) | 0x22 = 0x2022.
                wChar = (char) (((ch & 0x0F) << 12) | wChar);
                len = 3;

                // characters in the 0xF0xx range are mapped to their low byte
                if ((wChar & 0xFF00) == 0xF000)
                    wChar = (char) (wChar & ~0xFF00);
            } else if ((ch & 0x08) == 0) {
                // 11110.xxxx
                wChar = '_';
                len = 4;
            } else if ((ch & 0x04) == 0) {
                // 111110.xx
                wChar = '_';
                len = 5;
            } else {
                // invalid UTF8 byte
                throw new WordToGoException(WordToGoErrors.INVALID_XML_MULTIBYTE_SEQUENCE);
            }

            if (atLevelPlaceholder) {
                // For example, "%3)" gives the character 2 followed by ')'. The '%' itself is
                // never appended.
                wChar -= 49; // convert from word's 1-based indices to java's 0-based indices
            }

            if (ch == '%') {
                // % starts a level number placeholder
                atLevelPlaceholder = true;
            } else {
                atLevelPlaceholder = false;
                mLocalTextBuffer.append(wChar);
            }

            pos += len;
        }

        return mLocalTextBuffer.toString();
    }

    /**
     * Rescans from the start and returns the start offset of the first w:abstractNum in
     * w:numbering whose w:abstractNumId equals numId. It returns 0 when none matches, which
     * callers read as not found. The shared stream and tokenizer are left at the match.
     */
    private int findAbstractNum(byte[] numId) {
        // find the abstract number definition that corresponds to the
        // list number
        mDataStream.setPosition(0);
        mTokenizer.initialize(mDataStream);
        while (mTokenizer.parseItem(mParsedItem)) {
            if (mParsedItem.isStartElement(W_NUMBERING)) {
                while (mTokenizer.parseItem(mParsedItem)) {
                    if (mParsedItem.isStartElement(W_ABSTRACT_NUM)) {
                        int attrIndex = mParsedItem.getAttrIndex(W_ABSTRACT_NUM_ID);
                        if (attrIndex >= 0 && mParsedItem.isAttrValue(attrIndex, numId)) {
                            // found it!
                            return mParsedItem.startByte;
                        }
                    } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                        mTokenizer.skipElement();
                    }
                }
            } else if (mParsedItem.type == XmlTokenizer.Item.START_ELEMENT) {
                mTokenizer.skipElement();
            }
        }

        return 0;
    }

    void duplicateListDefinition(int listOverrideIndex) {
        DataBuffer buff = new DataBuffer();

        // Both maxima are incremented first, so the copy and its w:num get IDs one above the
        // largest seen or created so far.
        mMaxAbstractNumId = XmlUtils.incrementIntString(mMaxAbstractNumId);
        mMaxNumId = XmlUtils.incrementIntString(mMaxNumId);

        // find the abstract number definition that corresponds to the
        // list number
        int filePos = findAbstractNum(XmlUtils.itoa(mAbstractListIndexes.elementAt(listOverrideIndex - 1)));
        if (filePos > 0) {
            // The tokenizer is restarted at the found element. The code adds filePos to its
            // offsets, treating them as relative to where it was initialized.
            mDataStream.setPosition(filePos);
            mTokenizer.initialize(mDataStream);
            mTokenizer.parseItem(mParsedItem);
            if (mParsedItem.isStartElement(W_ABSTRACT_NUM)) {
                // found an abstract number, so skip it and copy it
                // modifying its ID
                int copyStartPos = filePos + mParsedItem.endByte;
                // The copied range runs from just after the source start tag to the end offset
                // returned by skipElement, so it covers the children and closing tag.
                int copyEndPos = filePos + mTokenizer.skipElement();

                // The buffer gets a fresh start tag with the new ID. It is then grown by the
                // copied length, and the copied bytes are read from mData after that tag.
                XmlUtils.insertStartElement(W_ABSTRACT_NUM, W_ABSTRACT_NUM_ID, mMaxAbstractNumId, buff, buff.getLength());
                int tempLen = buff.getLength();
                MemUtils.bufferInsert(buff, buff.getArrayLength(), copyEndPos - copyStartPos);
                mData.read(copyStartPos, buff.getArray(), buff.getArrayStart() + tempLen, copyEndPos - copyStartPos);
            }
        }

        // write out the abstract numbers

        // we'll place the new element right after the last one
        mData.insert(mNewAbstractNumsGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength());

        // Keeps the num offset correct when it sits at or after the abstract offset. For example,
        // with abstract at 800, num at 1200 and 300 bytes inserted, num becomes 1500 and abstract
        // 1100.
        if (mNewNumsGoHere >= mNewAbstractNumsGoHere) {
            mNewNumsGoHere += buff.getLength();
        }

        mNewAbstractNumsGoHere += buff.getLength();

        // write out the num binder
        buff.setLength(0);
        // Builds a w:num with the new numId that binds to the new abstractNumId.
        XmlUtils.insertStartElement(W_NUM, W_NUM_ID, mMaxNumId, buff, buff.getLength());
        XmlUtils.insertEmptyElement(W_ABSTRACT_NUM_ID, W_VAL, mMaxAbstractNumId, buff, buff.getLength());
        XmlUtils.insertEndElement(W_NUM, buff, buff.getLength());

        mData.insert(mNewNumsGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength());

        // Continuing the example, a 60-byte binder at 1500 leaves the abstract offset at 1100 and
        // moves num to 1560.
        if (mNewAbstractNumsGoHere > mNewNumsGoHere) {
            mNewAbstractNumsGoHere += buff.getLength();
        }
        mNewNumsGoHere += buff.getLength();

        // register the new numid and its abstract list
        mOverrideListIDs.addElement(mMaxNumId);
        mAbstractListIndexes.addElement(XmlUtils.atoi(mMaxAbstractNumId, 0, mMaxAbstractNumId.length));
    }


    // creates a brand-new word list based on the passed-in list format details
    int createListDefinition(UIListFormat listFormat) {
        // Scratch objects filled from listFormat for each level, and buffers for the XML and level
        // text being built.
        UIParaFormat paraFormat = new UIParaFormat();
        UICharFormat charFormat = new UICharFormat();
        DataBuffer buff = new DataBuffer();
        int newListIndex = 0;
        DataBuffer textBuff = new DataBuffer();
        // Holds the escaped bytes of one character at a time.
        byte[] escapedChar = new byte[8];
        int i, j;

        // New IDs are one above the largest seen or created so far, so they don't collide with
        // existing definitions.
        mMaxAbstractNumId = XmlUtils.incrementIntString(mMaxAbstractNumId);
        mMaxNumId = XmlUtils.incrementIntString(mMaxNumId);

        // insert a new abstract number definition
        XmlUtils.insertStartElement(W_ABSTRACT_NUM, W_ABSTRACT_NUM_ID, mMaxAbstractNumId, buff, buff.getLength());
        // List format types 0 and 1 get a hybrid multi-level type, and every other type gets a
        // plain multi-level type.
        switch (listFormat.getListFormatType()) {
            case 0:
            case 1:
                // bulleted and numbered lists are "hybridMultilevel"
                XmlUtils.insertEmptyElement(W_MULTI_LEVEL_TYPE, W_VAL,
                        HYBRID_MULTILEVEL, buff, buff.getLength());
                break;
            default:
                XmlUtils.insertEmptyElement(W_MULTI_LEVEL_TYPE, W_VAL,
                        MULTILEVEL, buff, buff.getLength());
                break;
        }

        for (i = 0; i < 9; i++) {
            ListLevel level = listFormat.getLevel(i);
            // Only levels that listFormat supplies are written; null levels produce no w:lvl
            // element.
            if (level != null) {
                XmlUtils.insertStartElement(W_LVL, W_ILVL, XmlUtils.itoa(i), buff, buff.getLength());
                XmlUtils.insertEmptyElement(W_START, W_VAL, XmlUtils.itoa(level.startAtValue), buff, buff.getLength());
                XmlUtils.insertEmptyElement(W_NUM_FMT, W_VAL, getListFormatXmlValue(level.formatType), buff, buff.getLength());
                textBuff.setLength(0);
                for (j = 0; j < level.text.length(); j++) {
                    char wChar = level.text.charAt(j);
                    // Characters below 9 are level placeholders. For example, the text {0, '.'} is
                    // written as "%1.", the inverse of translateListLevelText.
                    if (wChar < 9) {
                        // level placeholder: write it as word's 1-based "%n"
                        textBuff.write('%');
                        wChar += 49;
                    }
                    // Every character, including the placeholder digit, is XML-escaped before it
                    // is added to the level text.
                    int len = XmlUtils.escapeChar(wChar, escapedChar, true);
                    textBuff.write(escapedChar, 0, len);
                }
                XmlUtils.insertEmptyElement(W_LVL_TEXT, W_VAL, Arrays.copy(textBuff.getArray(), textBuff.getArrayStart(), textBuff.getLength()), buff, buff.getLength());
                XmlUtils.insertEmptyElement(W_LVL_JC, W_VAL, WordXmlUtils.convertParaAlignmentToXmlValue(level.alignment), buff, buff.getLength());
                // The restart element is emitted only for levels marked noRestart, matching how
                // translateListLevel sets that flag.
                if (level.noRestart)
                    XmlUtils.insertEmptyElement(W_LVL_RESTART, W_VAL, XmlUtils.itoa(level.restartAfterLevel), buff, buff.getLength());
                listFormat.getParaFormat(i, paraFormat);
                // Paragraph and character properties are written from formats read out of
                // listFormat for this level.
                WordXmlUtils.updatePpr(paraFormat, null, null, mStylesPart, buff, buff.getLength());
                listFormat.getCharFormat(i, charFormat);
                WordXmlUtils.updateRpr(charFormat, null, null, mFontsPart, buff, buff.getLength());
                XmlUtils.insertEndElement(W_LVL, buff, buff.getLength());
            }
        }
        XmlUtils.insertEndElement(W_ABSTRACT_NUM, buff, buff.getLength());

        // write out the abstract numbers
        // we'll place the new element right after the last one
        mData.insert(mNewAbstractNumsGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength());

        if (mNewNumsGoHere >= mNewAbstractNumsGoHere) {
            mNewNumsGoHere += buff.getLength();
        }
        mNewAbstractNumsGoHere += buff.getLength();

        // write out the num binder
        buff.setLength(0);
        XmlUtils.insertStartElement(W_NUM, W_NUM_ID, mMaxNumId, buff, buff.getLength());
        XmlUtils.insertEmptyElement(W_ABSTRACT_NUM_ID, W_VAL, mMaxAbstractNumId, buff, buff.getLength());
        XmlUtils.insertEndElement(W_NUM, buff, buff.getLength());

        mData.insert(mNewNumsGoHere, buff.getArray(), buff.getArrayStart(), buff.getLength());

        if (mNewAbstractNumsGoHere > mNewNumsGoHere) {
            mNewAbstractNumsGoHere += buff.getLength();
        }
        mNewNumsGoHere += buff.getLength();

        // register the new numid and its abstract list
        mOverrideListIDs.addElement(mMaxNumId);
        // Registers the new numId and the integer value of its abstractNumId, the same way
        // duplicateListDefinition does.
        mAbstractListIndexes.addElement(XmlUtils.atoi(mMaxAbstractNumId, 0, mMaxAbstractNumId.length));

        // The new list is last in mOverrideListIDs, so its size is the index getListIndex returns
        // for the new numId.
        newListIndex = mOverrideListIDs.size(); // 1-based index of the list just registered
        return newListIndex;
    }


    /**
     * Inverse of the number-format mapping in translateListLevel. Code 0 and any unknown code
     * produce decimal, so formatType 0 round-trips.
     */
    private byte[] getListFormatXmlValue(int formatType) {
        switch (formatType) {
            case -1:
                return NONE;
            case 1:
                return UPPER_ROMAN;
            case 2:
                return LOWER_ROMAN;
            case 3:
                return UPPER_LETTER;
            case 4:
                return LOWER_LETTER;
            case 5:
                return ORDINAL;
            case 23:
                return BULLET;
            default:
                return DECIMAL;
        }
    }
}
