package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.StringUtilities;
import com.quanetro.dxtg.wtg.wtgfile.DataUtils;
import com.quanetro.dxtg.wtg.wtgfile.FontInfo;
import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;

import java.io.EOFException;
import java.util.Vector;

/**
 * Formatting runs for the document text. Each run's data is one two-byte index into
 * mFile.mCharFormats. The plex also keeps the caret's pending format and a log of char formats
 * appended to the table, so undo and redo can rebuild them.
 */
public class CharFormattingPlex extends WordToGoRangePlex {
    // insertion point formatting
    UICharFormat mInsPtUICharFormat = new UICharFormat();
    private SparseCharFormat mInsPtCharFormat = new SparseCharFormat();
    private boolean mInsPtCharFormatSet;
    private boolean mInsPtUICharFormatSet;
    private boolean mInsPtPersists;

    // format changes that need to be serialized
    private FormatChanges mFormatChanges = new FormatChanges();

    @Override
    public void init(WordToGoObjectPool objectPool, int dataSize, Vector deleteQueue, int undoObjectId) {
        super.init(objectPool, dataSize, deleteQueue, undoObjectId);
        // 18 is the change type that serializeInUndoChange and dumpPlexChange route to
        // mFormatChanges.
        mFormatChanges.init(objectPool, 18);
    }

    ///////////////////////////////////////////////////
    // accessors
    ///////////////////////////////////////////////////

    public int getFormatIndex(int runIndex) {
        // Each run's entry is two bytes wide, so run 5 is read at byte 10.
        int offset = runIndex * 2;

        try {
            mData.setPosition(offset);
            return mData.readShort();
        } catch (EOFException e) {
            // Reading past the data means runIndex has no run. This is raised unchecked.
            throw new WordToGoException(e);
        }
    }

    ///////////////////////////////////////////////////
    // manipulators
    ///////////////////////////////////////////////////

    void addText(int charOffset, int charCount, int formatIndex, int styleFormatIndex) {
        SparseCharFormat temp = new SparseCharFormat();
        boolean usedSparseFormat = false;
        boolean usingInsPtFormat = false;

        // has insertion point formatting been set?
        if (checkInsertionPointFormat()) {
            // A false return means nothing needed stripping, so the caret format is used as is.
            if (!filterCharFormat(mInsPtCharFormat, styleFormatIndex, temp))
                temp.copy(mInsPtCharFormat);

            usingInsPtFormat = true;
        } else
            usedSparseFormat = filterCharFormat(mFile.mCharFormats[formatIndex], styleFormatIndex, temp);

        // the new text needs its own char format entry if the format was filtered or comes from the insertion point
        if (usingInsPtFormat || usedSparseFormat)
            formatIndex = addCharFormat(temp);

        // get the text run that contains our offset
        int newIndex = getRangeIndex(charOffset);
        int newIndexOffset = getCharOffsetFromIndex(newIndex);
        int newIndexFormatIndex = getFormatIndex(newIndex);

        // split the run if the text is added inside a run with a different format
        if (charOffset > newIndexOffset && formatIndex != newIndexFormatIndex) {
            insertEntry(charOffset, null, true, 0);
            newIndex++;
        }

        // -1 matches no format index, so at the first run there is no earlier run to merge into.
        int prevIndexFormatIndex;
        if (newIndex > 0)
            prevIndexFormatIndex = getFormatIndex(newIndex - 1);
        else
            prevIndexFormatIndex = -1;

        // Neither neighbour shares the format, so a new run is started at charOffset and the old
        // format moves to the run after it. If only the previous run matches, that run is grown
        // instead.
        if (prevIndexFormatIndex != formatIndex && newIndexFormatIndex != formatIndex) {
            insertEntry(charOffset, null, true, 0);
            setFormatIndex(newIndex, formatIndex, true);
            setFormatIndex(newIndex + 1, newIndexFormatIndex, true);
        } else if (newIndexFormatIndex != formatIndex)
            newIndex--;

        // Every boundary after newIndex moves right by charCount, so the run at newIndex absorbs
        // the new text. Inserting 3 characters moves a boundary at 40 to 43.
        adjustOffsets(newIndex + 1, charCount, true);
    }

    void appendText(int offset, int charCount, GenericUndoChange clearingChanges) {
        // Stepping back one character makes an offset at a run's end resolve to that run rather
        // than the next, so appended text extends the preceding run.
        if (offset > 0)
            offset -= 1;

        int index = getRangeIndex(offset);
        adjustOffsets(index + 1, charCount, true);
    }

    public void removeText(int startOffset, int endOffset, GenericUndoChange deletingChanges) {
        int index;
        int delta;
        int removeOffset;
        int removeAmt;

        // An empty plex or an empty range has nothing to remove.
        if (mOffsets.size() <= 0 || startOffset == endOffset)
            return;

        // remove any markup in the removal range
        index = getRangeIndex(startOffset) + 1;

        delta = endOffset - startOffset;

        int[] localOffsetArray = mOffsets.getArray();

        // remove the unwanted text before this markup
        removeOffset = getCharOffsetFromIndex(index);
        // The first boundary after startOffset moves left by at most delta. With start 10, end 20
        // and a boundary at 15, it moves by 5 to 10.
        removeAmt = Math.min(removeOffset - startOffset, delta);
        // The boundary is kept only if it still lies after the previous run's start. Otherwise the
        // run is emptied and the loop below deletes it. The array is written directly, so the
        // change is recorded by hand first.
        if (removeOffset - removeAmt > getCharOffsetFromIndex(index - 1)) {
            addOffsetChange(index, localOffsetArray[index], localOffsetArray[index] - removeAmt);
            localOffsetArray[index] -= removeAmt;
            index++;
        }

        // These runs lie wholly inside the removed range. deleteAt shifts later entries down, so
        // index is not advanced.
        while (index < mOffsets.size() && getCharOffsetFromIndex(index) - delta <= startOffset)
            deleteAt(index, true);

        // Runs past the range shift left by the removed length.
        adjustOffsets(index, -delta, true);
    }

    // inserts markup entries at the start and end of the specified range if no run starts there
    // isolates the range of text from the formatting of the rest of the text
    void isolateCharacterRun(int startOffset, int endOffset, boolean previousWasDataChange) {
        // make sure the range starts on a run boundary
        int formattingIndex = getRangeIndex(startOffset);
        if (getCharOffsetFromIndex(formattingIndex) != startOffset) {
            // The new boundary copies the format of the run it split, so no text changes
            // appearance.
            insertEntry(startOffset, null, true, 0);

            int formatIndex = getFormatIndex(formattingIndex);
            setFormatIndex(formattingIndex + 1, formatIndex, previousWasDataChange);
        }

        // make sure the range ends on a run boundary
        if (startOffset != endOffset) {
            // The run holding the last character of the range shows whether a boundary already
            // sits exactly at endOffset.
            formattingIndex = getRangeIndex(endOffset - 1);
            if (getCharOffsetFromIndex(formattingIndex + 1) != endOffset) {
                insertEntry(endOffset, null, true, 0);

                int formatIndex = getFormatIndex(formattingIndex);
                setFormatIndex(formattingIndex + 1, formatIndex, previousWasDataChange);
            }
        }
    }

    // converts the char formats for every text run in a text range, or the insertion point format, using the specified UI character format
    //      startOffset: the beginning of the range to be formatted
    //      endOffset: the end of the range to be formatted
    //      uiCharFormat: the UI format to apply
    //      coordRefOffset: the offset whose run is used when startOffset == endOffset
    //      paraPlex: the para format plex, to check para run properties from
    //      applyManually: whether uiCharFormat should be applied to the existing char formats or its sparse format used as is
    void formatText(int startOffset, int endOffset, UICharFormat uiCharFormat, int
                    coordRefOffset, ParaFormattingPlex paraPlex, boolean applyManually) {
        int nRunOffset;
        int nRunIndex;
        SparseCharFormat pSparseCharFormat = new SparseCharFormat();
        int nEndRunOffset;

        nRunOffset = startOffset;
        // Isolating first means every run the loop visits lies wholly inside the range, so setting
        // its format touches no outside text.
        if (startOffset != endOffset) {
            // isolate this text range, do this before using markup entries for anything
            isolateCharacterRun(startOffset, endOffset, false);
        }

        do {
            // For a caret, the run at coordRefOffset supplies the base format.
            if (startOffset == endOffset)
                nRunOffset = coordRefOffset;

            nRunIndex            = getRangeIndex(nRunOffset);
            nEndRunOffset     = getCharOffsetFromIndex(nRunIndex + 1);
            int nFormatIndex      = getFormatIndex(nRunIndex);

            // get the sparse character format that we want to change
            if (applyManually) {
                pSparseCharFormat.copy(mFile.mCharFormats[nFormatIndex]);
                applyUICharFormatToCharFormat(pSparseCharFormat, uiCharFormat, nRunOffset, paraPlex);
            } else
                pSparseCharFormat = uiCharFormat.getSparseCharFormat();

            // apply modified UI char format to this text range, if the range is not an IP
            if (startOffset == endOffset) {
                // An existing caret format replaces the run format as the base, so repeated
                // changes at the caret accumulate.
                if (checkInsertionPointFormat()) {
                    // get the IP char format, apply the modified UIcharformat to it
                    getInsertionPointFormat(pSparseCharFormat);
                    applyUICharFormatToCharFormat(pSparseCharFormat, uiCharFormat, nRunOffset, paraPlex);
                }

                // set the insertion point format with our new char format
                setInsertionPointFormat(pSparseCharFormat, uiCharFormat);
            } else {
                // set the runs format to the new char format
                nFormatIndex = addCharFormat(pSparseCharFormat);
                // addCharFormat returns an existing matching entry or appends and logs a new one.
                setFormatIndex(nRunIndex, nFormatIndex, false);
            }
            nRunOffset = nEndRunOffset;
        } while (nRunOffset < endOffset);
    }

    ///////////////////////////////////////////////////
    // undo support
    ///////////////////////////////////////////////////

    void undo(GenericUndoChange undoChange) {
        // Changes are undone newest first, so each one sees the state right after it was made.
        boolean canUndo = !mExtendedChanges.isEmpty(); // true if there are any extended changes

        // if we can't undo, get out of here
        if (canUndo) {

            // loop backwards through the changes, undoing each one
            for (int i = mExtendedChanges.size() - 1; i >= 0; i--) {

                PlexUndoChange pUndoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);

                undoChange(undoChange, pUndoChange);
            }
        }
    }

    void redo(GenericUndoChange undoChange) {
        // Format table entries are re-added before the data changes are replayed, so the indices
        // those changes write exist again.
        redoFormatChanges(undoChange);

        boolean canRedo = !mExtendedChanges.isEmpty();

        if (canRedo) {
            // loop forwards through the changes, redoing each one
            int nChangeCount = mExtendedChanges.size();

            for (int i = 0; i < nChangeCount; i++) {
                PlexUndoChange pUndoChange = (PlexUndoChange)mExtendedChanges.elementAt(i);

                redoChange(undoChange, pUndoChange);
            }
        }
    }

    ///////////////////////////////////////////////////
    // insertion point formatting
    ///////////////////////////////////////////////////

    void getInsertionPointFormat(SparseCharFormat pCharFormat) {
        // The argument is left untouched when no caret format is set.
        if (checkInsertionPointFormat())
            pCharFormat.copy(mInsPtCharFormat);
    }

    void getUIInsertionPointFormat(UICharFormat pUICharFormat) {
        if (checkUIInsertionPointFormat())
            pUICharFormat.copy(mInsPtUICharFormat);
    }

    void setInsertionPointFormat(int newCharFormat, boolean insPersists) {
        // The UI format is dropped because it no longer describes the new caret format.
        mInsPtUICharFormat.clear();
        mInsPtUICharFormatSet = false;

        mInsPtCharFormatSet = true;
        mInsPtCharFormat.copy(mFile.mCharFormats[newCharFormat]);

        // This only ever sets persistence. It is cleared in clearInsertionPointFormat.
        if (insPersists)
            mInsPtPersists = true;
    }

    void setInsertionPointFormat(SparseCharFormat pNewCharFormat, UICharFormat pUINewCharFormat) {
        mInsPtCharFormatSet = true;
        mInsPtCharFormat.copy(pNewCharFormat);

        // A null UI format leaves the previous UI format state in place.
        if (pUINewCharFormat != null) {
            mInsPtUICharFormat.copy(pUINewCharFormat);
            mInsPtUICharFormatSet = true;
        }
    }

    void clearInsertionPointFormat(boolean clearEvenIfLocked) {
        // Persistence protects against one ordinary clear only. The flag is reset below either
        // way.
        if (!mInsPtPersists || clearEvenIfLocked) {
            mInsPtCharFormat.zero();
            mInsPtCharFormatSet = false;

            mInsPtUICharFormat.clear();
            mInsPtUICharFormatSet = false;
        }
        mInsPtPersists = false;
    }

    boolean checkInsertionPointFormat() {
        return mInsPtCharFormatSet;
    }

    boolean checkUIInsertionPointFormat() {
        return mInsPtUICharFormatSet;
    }

    ///////////////////////////////////////////////////
    // implementation
    ///////////////////////////////////////////////////

    public void setFormatIndex(int runIndex, int formatIndex, boolean previousWasDataChange) {
        int offset = runIndex * 2;

        // Before and after snapshots of the run entry let undo restore it and redo reapply it.
        copyDataToArray(runIndex, mReadBuffer1);

        mData.setPosition(offset);
        mData.writeShort(formatIndex);

        copyDataToArray(runIndex, mReadBuffer2);

        addDataChange(runIndex, mReadBuffer1, mReadBuffer2, previousWasDataChange);
    }

    // for a given char offset range adds paragraph style's char formatting to each char format for text covered by the range
    int applyStyleCharFormatsToParagraph(int paraStartOffset, int paraEndOffset, int paraStyleIndex,
                                             int baseCharFormatIndex, boolean previousWasDataChange) {
        int nIndex;
        int localOffset;
        int nFormatIndex;
        SparseCharFormat sparseCharFormat = new SparseCharFormat();

        localOffset = paraStartOffset;


        // is this paragraph start a run start?
        nIndex = getRangeIndex(paraStartOffset);

        // This splits so the paragraph start becomes a run start, with the split-off run keeping
        // its format.
        if (getCharOffsetFromIndex(nIndex) != paraStartOffset) {
            insertEntry(paraStartOffset, null, true, 0);
            nFormatIndex = getFormatIndex(nIndex);
            setFormatIndex(nIndex + 1, nFormatIndex, previousWasDataChange);
        }


        // is this paragraph end a run start?
        if (paraEndOffset == mOffsets.lastElement())
            nIndex = mOffsets.size() - 1;
        else
            nIndex = getRangeIndex(paraEndOffset);

        if (getCharOffsetFromIndex(nIndex) != paraEndOffset) {
            insertEntry(paraEndOffset, null, true, 0);
            nFormatIndex = getFormatIndex(nIndex);
            setFormatIndex(nIndex + 1, nFormatIndex, previousWasDataChange);
        }

        // This is looked up again because the inserts above may have shifted run indices.
        nIndex = getRangeIndex(localOffset);

        // traverse through this paragraph's text runs
        while (localOffset < paraEndOffset) {
            // get the format index for this text run
            nFormatIndex = getFormatIndex(nIndex);
            DataUtils.applyCharFormatChain(
                    sparseCharFormat, paraStyleIndex, mFile.mCharFormats[nFormatIndex], mFile);

            // Runs whose combined format already exists share that table entry.
            nFormatIndex = addCharFormat(sparseCharFormat);
            setFormatIndex(nIndex, nFormatIndex, previousWasDataChange);

            // get the offset of the markup for the next text run
            nIndex++;
            localOffset = getCharOffsetFromIndex(nIndex);
        }

        // if a base char format was given, apply the style's char formatting to it too
        if (-1 != baseCharFormatIndex) {
            DataUtils.applyCharFormatChain(
                    sparseCharFormat, paraStyleIndex, mFile.mCharFormats[baseCharFormatIndex], mFile);

            baseCharFormatIndex = addCharFormat(sparseCharFormat);
        }

        // if we have an insertion point format, apply this style's char formating to our formating
        if (mInsPtCharFormatSet) {
            DataUtils.applyCharFormatChain(sparseCharFormat, paraStyleIndex, mInsPtCharFormat, mFile);
            mInsPtCharFormat = sparseCharFormat;
        }

        // This is the re-based index, or -1 if no base format was given.
        return baseCharFormatIndex;
    }

    // adds paragraph style's char formatting to the insertion point formatting, without applying it to any characters
    void applyStyleCharFormatsToInsertionPointFormatting(int paraStyleIndex) {
        SparseCharFormat sparseCharFormat = new SparseCharFormat();

        // if we have an insertion point format, apply this style's char formating to our formating
        if (mInsPtCharFormatSet) {
            DataUtils.applyCharFormatChain(sparseCharFormat, paraStyleIndex, mInsPtCharFormat, mFile);
            mInsPtCharFormat = sparseCharFormat;
        }
    }

    // filters out flags and members we don't keep in our structures
    // returns true if pFilteredCharFormat was filled with a filtered copy of charFormat
    private boolean filterCharFormat(SparseCharFormat charFormat, int styleIndex, SparseCharFormat pFilteredCharFormat) {
        boolean filtered = false;

        // Mask 0x40000100 covers flag 0x100 and its toggle bit 0x40000000. The result is resolved
        // from the given style, then overridden by the char style: an explicit value wins,
        // otherwise the toggle bit flips it.
        if ((charFormat.usedFlags & 0x40000100) != 0) {
            // copy the format, then resolve flag 0x100

            pFilteredCharFormat.copy(charFormat);

            pFilteredCharFormat.flags &= ~0x100;


            // styleIndex is used here directly as a char format table index.
            if (styleIndex != -1)
                pFilteredCharFormat.flags |= (mFile.mCharFormats[styleIndex].flags & 0x100);


            // if a char style is used, take the flag from the char style's format
            if ((charFormat.usedMembers & 1) != 0)
            {
                // get the char format index of the char style
                int charStyle = mFile.mStyles[charFormat.styleIndex].charFormatIndex;
                int nStyleUsedFlags    = mFile.mCharFormats[charStyle].usedFlags;
                int nStyleFlags        = mFile.mCharFormats[charStyle].flags;

                if ((nStyleUsedFlags & 0x100) != 0) {
                    pFilteredCharFormat.flags &= ~0x100;
                    pFilteredCharFormat.flags |= (nStyleFlags & 0x100);
                }
                else if ((nStyleUsedFlags & 0x40000000) != 0) {
                    // toggle the flag
                    pFilteredCharFormat.flags ^= 0x100;
                }
            }

            // remove the used bits for the resolved flag
            pFilteredCharFormat.usedFlags &= 0xbffffeff;
            filtered = true;
        }

        // Flag 0x200 is dropped only when it is both set and marked used.
        if ((charFormat.flags & 0x200) != 0 &&
                (charFormat.usedFlags & 0x200) != 0) {
            // copy if we haven't yet
            if (!filtered)
                pFilteredCharFormat.copy(charFormat);

            pFilteredCharFormat.flags &= ~0x200;
            pFilteredCharFormat.usedFlags &= ~0x200;
            filtered = true;
        }

        // Member 0x80 is dropped, and its symbolFontIndex is zeroed.
        if ((charFormat.usedMembers & 0x80) != 0) {
            // if we haven't copied the format over already, do so now
            if (!filtered)
                pFilteredCharFormat.copy(charFormat);
            // null out symbol fallback
            pFilteredCharFormat.symbolFontIndex = 0;                                                    pFilteredCharFormat.usedMembers &= ~0x80;

            filtered = true;
        }

        // When false, pFilteredCharFormat was not written.
        return filtered;
    }

    /*********************************************************
    ApplyUICharFormatToCharFormat

    Purpose: apply the modified UI char format to a char format
    */

    private void applyUICharFormatToCharFormat(SparseCharFormat charFormat, UICharFormat uiCharFormat,
                                               int referenceOffset, ParaFormattingPlex paraFormatPlex)
    {
        int charUsedMembers    = uiCharFormat.getUsedMembers();
        int charUsedFlags      = uiCharFormat.getUsedFlags();

        // set charFormat used flags
        charFormat.usedFlags |= charUsedFlags;

        // set charFormat flags
        // bold
        if ((charUsedFlags & 1) != 0)
        if (!uiCharFormat.getBold())
            charFormat.flags &= ~1;
        else
            charFormat.flags |=     1;

        // italic
        if ((charUsedFlags & 2) != 0)
        if (!uiCharFormat.getItalic())
            charFormat.flags &= ~2;
        else
            charFormat.flags |=     2;

        // strikethrough
        if ((charUsedFlags & 4) != 0)
        if (!uiCharFormat.getStrikethrough())
            charFormat.flags &= ~4;
        else
            charFormat.flags |=     4;

        // small caps
        if ((charUsedFlags & 0x40) != 0)
        if (!uiCharFormat.getSmallCaps())
            charFormat.flags &= ~0x40;
        else
            charFormat.flags |=     0x40;
        // all caps
        if ((charUsedFlags & 0x80) != 0)
        if (!uiCharFormat.getAllCaps())
            charFormat.flags &= ~0x80;
        else
            charFormat.flags |=     0x80;

        // double strikethrough
        if ((charUsedFlags & 8) != 0)
        if (!uiCharFormat.getDoubleStrikethrough())
            charFormat.flags &= ~8;
        else
            charFormat.flags |=     8;

        // superscript / subscript
        if ((charUsedFlags & 0xc00) != 0) {
            charFormat.flags &= ~0xc00;
            // The two-bit value lands in bits 10–11, so 2 becomes 0x800.
            charFormat.flags |= uiCharFormat.getSuperSubscript() <<
                    10;
        }

        // UI flag bit n clears used bit n+22, which is its toggle bit. Bold 0x1 clears 0x400000,
        // and 0x100 clears 0x40000000 as in filterCharFormat. The 0xc00 bits shift out of the int.
        charFormat.usedFlags &= ~((charUsedFlags << 22) & 0x7fc00000);        // and off any implied flags that we have set to have an actual char flag

        // assign Used char members flags to this format
        charFormat.usedMembers |= charUsedMembers;

        // char properties below
        if ((charUsedMembers & 2) != 0)
            charFormat.textRGB = uiCharFormat.getTextColor();

        if ((charUsedMembers & 4) != 0)
            charFormat.shadeRGB = uiCharFormat.getShadeColor();

        if ((charUsedMembers & 8) != 0)
            charFormat.highlightRGB = uiCharFormat.getHighlightColor();

        if ((charUsedMembers & 0x10) != 0)
            charFormat.underline = uiCharFormat.getUnderline();

        if ((charUsedMembers & 0x20) != 0)
            charFormat.doublePointSize = uiCharFormat.getFontSize();

        // apply highlight auto if we need to
        if ((charUsedMembers & 8) != 0 && charFormat.highlightRGB == -1) {
            // get the paragraph format
            int paraRunIndex = paraFormatPlex.getRangeIndex(referenceOffset);
            int paraFlags = paraFormatPlex.getFormatFlags(paraRunIndex);

            // Paragraph flag 2 skips the paragraph style lookup.
            if ((paraFlags & 2) == 0) {
                // check paragraph style for highlight ref color
                int paraFormatIndex = paraFormatPlex.getFormatIndex(paraRunIndex);

                if ((mFile.mParaFormats[paraFormatIndex].usedMembers & 0x100) != 0) {
                    int paraStyleIndex = mFile.mParaFormats[paraFormatIndex].styleIndex;

                    if ((mFile.mCharFormats[mFile.mStyles[paraStyleIndex].charFormatIndex].usedMembers &
                            8) != 0)
                        charFormat.highlightRGB = mFile.mCharFormats[mFile.mStyles[paraStyleIndex].charFormatIndex].highlightRGB;
                }

            }

            if ((charFormat.usedMembers & 1) != 0)                   {
                // check character style for highlight ref color
                if ((mFile.mCharFormats[mFile.mStyles[charFormat.styleIndex].charFormatIndex].usedMembers &
                        8) != 0)
                charFormat.highlightRGB = mFile.mCharFormats[mFile.mStyles[charFormat.styleIndex].charFormatIndex].highlightRGB;
            }

            // now use highlight auto
            charFormat.usedMembers &= ~8;
        }

        // special case font name and hint, both need to be set if font is used
        String fontName = uiCharFormat.getFontByString();
        int fontHint = uiCharFormat.getFontHint();
        // A font name takes precedence over the UI font index. An unknown name is appended to the
        // font list.
        if (fontName != null) {
            charFormat.usedMembers |= 0x40;
            charFormat.fontIndex = DataUtils.getFontIndexByName(mFile, fontName);

            // fontIndex is new font
            if (-1 == charFormat.fontIndex) {
                charFormat.fontIndex = addFontToList(fontName, fontHint);
            }
        } else if ((charUsedMembers & 0x40) != 0)        // set sparse charFormat to UI index
            charFormat.fontIndex = uiCharFormat.getFontIndex();
    }

    /*******
    AddFontToList  Given a font name and a requested hint, determine the hint, add the font to the list if needed, return the index of the font.
    */
    private int addFontToList(String fontName, int reqHint) {
        int hint = 0;
        int fontIndex = -1;
        boolean addNewFont = true;

        // These three names get fixed hints and skip the lookup, so they are always appended. From
        // applyUICharFormatToCharFormat this runs only after the lookup found no match.
        if (StringUtilities.strEqual(fontName, "Wingdings")) {
            hint = 3;
        } else if (StringUtilities.strEqual(fontName, "Symbol")) {
            hint = 0;
        } else if (StringUtilities.strEqual(fontName, "Courier")) {
            hint = 2;
        } else {
            // if trying to add font that we already have, use it
            fontIndex = DataUtils.getFontIndexByName(mFile, fontName);

            if (-1 == fontIndex) {
                // just use hint we are given
                hint = reqHint;
            } else {
                addNewFont = false;
            }
        }

        if (addNewFont) {
            FontInfo newFontInfo = new FontInfo();
            newFontInfo.name = fontName;
            newFontInfo.hint = hint;

            // use size of font list as new index, effectively appends
            fontIndex = mFile.mFonts.length;

            mFile.mFonts = (FontInfo[])Arrays.add(mFile.mFonts, newFontInfo, true);
        }

        return fontIndex;
    }

    // uses AddCharFormat() in DataUtils to add a char format to the table, only add a format change if a format was actually added
    int addCharFormat(SparseCharFormat charFormat) {
        // get original charformat table length before we add
        int originalEntries = mFile.mCharFormats.length;

        int formatIndex = DataUtils.addCharFormat(mFile, charFormat);

        // if we added a format
        if (formatIndex == originalEntries) {
            // add a new format change
            SparseCharFormat copySparseCharFormat = (SparseCharFormat)charFormat.cloneThis();
            mFormatChanges.addInsertChange(formatIndex, copySparseCharFormat);
        }

        return formatIndex;
    }

    ////////////////////////////////////////////////////////////////
    // Serialization

    void clearCurrentChange() {
        super.clearCurrentChange();

        // Data and format change logs are cleared together so they stay paired.
        mFormatChanges.clearCurrentChange();
    }

    void serializeOutUndoChange(UndoFileInfo undoFileInfo) {

        // serialize out the data changes
        super.serializeOutUndoChange(undoFileInfo);

        // serialize out the format changes
        mFormatChanges.serializeOutUndoChange(undoFileInfo);
    }

    /**
     * Type 3 is the base plex's data change and 18 the format change. Other types are ignored.
     */
    void serializeInUndoChange(int changeType, UndoFileInfo undoFileInfo) throws EOFException {
        switch (changeType) {
            case 3:
                super.serializeInUndoChange(changeType, undoFileInfo);
                break;
            case 18:
                mFormatChanges.serializeInUndoChange(undoFileInfo);
                break;
        }
    }

    void dumpPlexChange(int changeType, DataBuffer undoData, StringBuffer log)
            throws EOFException {
        switch (changeType) {
            case 3:
                super.dumpPlexChange(changeType, undoData, log);
                break;

            case 18:
                mFormatChanges.dumpChange(undoData, log);
                break;
        }
    }

    ///////////////////////////////////////////////////////////////
    // Overrides
    //

    protected void adjustOffsets(int startIndex, int adjustment, boolean recordChanges) {
        // add a new adjust offsets change
        if (recordChanges) {
            // This is recorded before the base class applies the shift.
            addAdjustOffsetChange(startIndex, adjustment);
        }

        // adjust the offsets
        super.adjustOffsets(startIndex, adjustment, recordChanges);
    }

    private void redoFormatChanges(GenericUndoChange undoChange) {
        FormatChange formatChage;
        int nChangeCount = mFormatChanges.mChanges.size();

        // only redo if the undo change is initialized and we have changes
        if (undoChange.isInitialized() && nChangeCount > 0) {

            // go through each Format change and apply each one, but only for our type
            for (int i = 0; i < nChangeCount; i++) {
                formatChage = (FormatChange)mFormatChanges.mChanges.elementAt(i);

                switch (formatChage.mType) {
                    case 1:
                        DataUtils.addCharFormat(
                                mFile, (SparseCharFormat)formatChage.mFormat);
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
