/*
 * Builds one undo record from a series of text edits and packs it into a fixed 19-byte form.
 * beginChange and endChange toggle the in-change state, and the run variants also mark the record
 * as first or last of a run. addText and removeText fold edits into an anchor offset with
 * insertion and deletion counts, while formatText and formatHyperlink overwrite those values for
 * their own change types. serializeOut writes four ints, a flag short and a type/domain byte
 * through a reused buffer, and serializeIn reads the same layout back. clearCurrentChange returns
 * the record to its unset state.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.DataBuffer;

import java.io.EOFException;

class GenericUndoChange
{
    
    /**
     * Bits 0 to 8 of the flag short written by serializeOut; the footnote, endnote and comment
     * booleans all share bit 5.
     */
    static final int GENERIC_CHANGE_START_FLAG = 1 << 0;
    static final int GENERIC_CHANGE_END_FLAG = 1 << 1;
    static final int GENERIC_CHANGE_EXTEND_UP_PARA_FLAG = 1 << 2;
    static final int GENERIC_CHANGE_EXTEND_DOWN_PARA_FLAG = 1 << 3;
    static final int GENERIC_CHANGE_DELETE_TEXTBOX_FLAG = 1 << 4;
    static final int GENERIC_CHANGE_SUBDOC_MARKERS_AFFECTED = 1 << 5;
    static final int GENERIC_CHANGE_AUTONUMBERS_AFFECTED = 1 << 6;
    static final int GENERIC_CHANGE_INVALIDATE_PREVIOUS_ROW = 1 << 7;
    static final int GENERIC_CHANGE_INVALIDATE_NEXT_VIS_PARA = 1 << 8;
    /**
     * Equals 0xF8, bits 3 to 7, so a type from 0 to 31 survives the trip through the type/domain
     * byte and any higher type bits are dropped.
     */
    static final int GENERIC_CHANGE_TYPE_MASK = 0x1 << 7 | 0x1 << 6 | 0x1 << 5 | 0x1 << 4 | 0x1 << 3;
    static final int GENERIC_CHANGE_TYPE_SHIFT = 3;
    /**
     * Bits 0 to 2, so domains 0 to 6 round-trip; a domain of -1 is stored as 7, and serializeIn
     * maps 7 back to -1, so a real domain of 7 would also read back as -1.
     */
    static final int GENERIC_CHANGE_DOMAIN_MASK = 0x1 << 2 | 0x1 << 1 | 0x1 << 0;
    static final int GENERIC_CHANGE_DOMAIN_SHIFT = 0;
    /**
     * Anchor of the record, or -1 while no edit has been recorded; addText and removeText set it
     * only from that -1 state.
     */
    private int mCurrentChangeOffset;
    /**
     * Pending insertions; removeText uses these up before it adds to the deletion count.
     */
    private int mCurrentChangeInsCount;
    private int mCurrentChangeDelCount;
    private int mCurrentChangeType;
    private int mCurrentChangeDomain;
    private int mCurrentTextboxId;
    private boolean mCurrentChangeFirst;
    private boolean mCurrentChangeLast;
    private boolean mCurrentChangeHasUpParaExtension;
    private boolean mCurrentChangeHasDownParaExtension;
    private boolean mCurrentChangeDeletedTextbox;
    private boolean mCurrentChangeFootnotesAffected;
    private boolean mCurrentChangeEndnotesAffected;
    private boolean mCurrentChangeCommentsAffected;
    private boolean mCurrentChangeAutonumbersAffected;
    private boolean mCurrentChangeInvalidatePreviousRow;
    private boolean mCurrentChangeInvalidateNextVisibleParagraph;
    /**
     * mInChange is toggled by beginChange and endChange, while mInRunningChange is set only by the
     * run methods around a whole run.
     */
    private boolean mInChange;
    private boolean mInRunningChange;
    /**
     * Reused for every write and read instead of allocating a buffer per record.
     */
    private DataBuffer mChangeBuffer;
    
    /**
     * An offset of -1 means no text has been recorded yet, which is what isInitialized tests. The
     * type starts at TEXT_CHANGE and the domain at -1.
     */
    GenericUndoChange() {
        mCurrentChangeOffset = -1;
        mCurrentChangeType = UndoChangeTypes.TEXT_CHANGE;
        mCurrentChangeDomain = -1;
        mChangeBuffer = new DataBuffer();
    }
    
    /**
     * Resets every record field but leaves the in-change flags and the buffer alone; it must run
     * before serializeIn loads a new record, because serializeIn only ever sets flags to true.
     */
    void clearCurrentChange() {
        mCurrentChangeOffset = -1;
        mCurrentChangeInsCount = 0;
        mCurrentChangeDelCount = 0;
        mCurrentChangeType = UndoChangeTypes.TEXT_CHANGE;
        mCurrentChangeDomain = -1;
        mCurrentTextboxId = 0;
        mCurrentChangeFirst = false;
        mCurrentChangeLast = false;
        mCurrentChangeHasUpParaExtension = false;
        mCurrentChangeHasDownParaExtension = false;
        mCurrentChangeDeletedTextbox = false;
        mCurrentChangeFootnotesAffected = false;
        mCurrentChangeEndnotesAffected = false;
        mCurrentChangeCommentsAffected = false;
        mCurrentChangeAutonumbersAffected = false;
        mCurrentChangeInvalidatePreviousRow = false;
        mCurrentChangeInvalidateNextVisibleParagraph = false;
    }
    
    /**
     * Marks the record as first of its run; serializeOut writes this as GENERIC_CHANGE_START_FLAG,
     * and the marker stays until clearCurrentChange.
     */
    void beginChangeRun() {
        mInRunningChange = true;
        beginChange();
        mCurrentChangeFirst = true;
    }
    
    /**
     * Marks the record as last of its run; serializeOut writes this as GENERIC_CHANGE_END_FLAG.
     */
    void endChangeRun() {
        mCurrentChangeLast = true;
        endChange();
        mInRunningChange = false;
    }
    
    void beginChange() {
        mInChange = true;
    }
    
    void endChange() {
        mInChange = false;
    }
    
    /**
     * Gathers the booleans into a flag short, then writes offset, deletion count, insertion count
     * and textbox id as four ints, the short and the type/domain byte: 16 + 2 + 1 = 19 bytes.
     */
    void serializeOut(final UndoFileInfo undoFile) {
        int generic_flag = 0;
        if (mCurrentChangeFirst) {
            generic_flag |= GENERIC_CHANGE_START_FLAG;
        }
        if (mCurrentChangeLast) {
            generic_flag |= GENERIC_CHANGE_END_FLAG;
        }
        if (mCurrentChangeHasUpParaExtension) {
            generic_flag |= GENERIC_CHANGE_EXTEND_UP_PARA_FLAG;
        }
        if (mCurrentChangeHasDownParaExtension) {
            generic_flag |= GENERIC_CHANGE_EXTEND_DOWN_PARA_FLAG;
        }
        if (mCurrentChangeDeletedTextbox) {
            generic_flag |= GENERIC_CHANGE_DELETE_TEXTBOX_FLAG;
        }
        // Three booleans collapse into one bit; serializeIn rebuilds the specific one from the
        // domain.
        if (mCurrentChangeFootnotesAffected || mCurrentChangeEndnotesAffected || mCurrentChangeCommentsAffected) {
            generic_flag |= GENERIC_CHANGE_SUBDOC_MARKERS_AFFECTED;
        }
        if (mCurrentChangeAutonumbersAffected) {
            generic_flag |= GENERIC_CHANGE_AUTONUMBERS_AFFECTED;
        }
        if (mCurrentChangeInvalidatePreviousRow) {
            generic_flag |= GENERIC_CHANGE_INVALIDATE_PREVIOUS_ROW;
        }
        if (mCurrentChangeInvalidateNextVisibleParagraph) {
            generic_flag |= GENERIC_CHANGE_INVALIDATE_NEXT_VIS_PARA;
        }
        int type_domain_flag = 0;
        // Example: type 2 with domain -1 gives (2 << 3) & 0xF8 = 16 and (byte)-1 & 7 = 7, so the
        // byte written is 23.
        type_domain_flag |= (((byte)mCurrentChangeType << GENERIC_CHANGE_TYPE_SHIFT) & GENERIC_CHANGE_TYPE_MASK);
        type_domain_flag |= (((byte)mCurrentChangeDomain & GENERIC_CHANGE_DOMAIN_MASK));
        // Truncates the reused buffer so that only this record's bytes go to the file.
        mChangeBuffer.setLength(0);
        mChangeBuffer.writeInt(mCurrentChangeOffset);
        mChangeBuffer.writeInt(mCurrentChangeDelCount);
        mChangeBuffer.writeInt(mCurrentChangeInsCount);
        mChangeBuffer.writeInt(mCurrentTextboxId);
        mChangeBuffer.writeShort(generic_flag);
        mChangeBuffer.writeByte(type_domain_flag);
        undoFile.writeToFile(mChangeBuffer);
    }
    
    void serializeIn(final UndoFileInfo undoFile) throws EOFException {
        // Loads exactly the 19 bytes serializeOut writes, so the reads below follow the same field
        // order.
        undoFile.readFromFile(mChangeBuffer, 19, true);
        mCurrentChangeOffset = mChangeBuffer.readInt();
        mCurrentChangeDelCount = mChangeBuffer.readInt();
        mCurrentChangeInsCount = mChangeBuffer.readInt();
        mCurrentTextboxId = mChangeBuffer.readInt();
        final int generic_flag = mChangeBuffer.readShort();
        final int type_domain_flag = mChangeBuffer.readByte();
        // The (byte) cast sign-extends values above 127, but the masks keep only bits 3 to 7 and
        // bits 0 to 2. Example: byte 23 gives type (23 & 0xF8) >> 3 = 2 and domain 23 & 7 = 7,
        // which becomes -1 below.
        mCurrentChangeType = (((byte)type_domain_flag & GENERIC_CHANGE_TYPE_MASK) >> GENERIC_CHANGE_TYPE_SHIFT);
        mCurrentChangeDomain = ((byte)type_domain_flag & GENERIC_CHANGE_DOMAIN_MASK) >> GENERIC_CHANGE_DOMAIN_SHIFT;
        if (mCurrentChangeDomain == 7) {
            mCurrentChangeDomain = -1;
        }
        // Each set bit turns its boolean on, and a clear bit leaves the field as it was.
        if ((generic_flag & GENERIC_CHANGE_START_FLAG) != 0x0) {
            mCurrentChangeFirst = true;
        }
        if ((generic_flag & GENERIC_CHANGE_END_FLAG) != 0x0) {
            mCurrentChangeLast = true;
        }
        if ((generic_flag & GENERIC_CHANGE_EXTEND_UP_PARA_FLAG) != 0x0) {
            mCurrentChangeHasUpParaExtension = true;
        }
        if ((generic_flag & GENERIC_CHANGE_EXTEND_DOWN_PARA_FLAG) != 0x0) {
            mCurrentChangeHasDownParaExtension = true;
        }
        if ((generic_flag & GENERIC_CHANGE_DELETE_TEXTBOX_FLAG) != 0x0) {
            mCurrentChangeDeletedTextbox = true;
        }
        if ((generic_flag & GENERIC_CHANGE_SUBDOC_MARKERS_AFFECTED) != 0x0) {
            // The footnote, endnote and comment domains map to their own flags. For any other
            // domain the flag is dropped.
            switch (mCurrentChangeDomain) {
                case DataProvider.DOMAIN_FOOTNOTE: {
                    mCurrentChangeFootnotesAffected = true;
                    break;
                }
                case DataProvider.DOMAIN_ENDNOTE: {
                    mCurrentChangeEndnotesAffected = true;
                    break;
                }
                case DataProvider.DOMAIN_COMMENT: {
                    mCurrentChangeCommentsAffected = true;
                    break;
                }
            }
        }
        if ((generic_flag & GENERIC_CHANGE_AUTONUMBERS_AFFECTED) != 0x0) {
            mCurrentChangeAutonumbersAffected = true;
        }
        if ((generic_flag & GENERIC_CHANGE_INVALIDATE_PREVIOUS_ROW) != 0x0) {
            mCurrentChangeInvalidatePreviousRow = true;
        }
        if ((generic_flag & GENERIC_CHANGE_INVALIDATE_NEXT_VIS_PARA) != 0x0) {
            mCurrentChangeInvalidateNextVisibleParagraph = true;
        }
    }
    
    /**
     * The first edit fixes the anchor, domain and textbox id, and later edits only add to the
     * insertion count, whatever offset or domain they pass. Example: 3 chars at 10 and then 2
     * chars at 13 give offset 10 and insertion count 5.
     */
    void addText(final int domain, final int textboxId, final int charOffset, final int numChars) {
        if (-1 == mCurrentChangeOffset) {
            mCurrentChangeOffset = charOffset;
            mCurrentChangeDomain = domain;
            mCurrentTextboxId = textboxId;
        }
        mCurrentChangeInsCount += numChars;
    }
    
    void removeText(final int domain, final int textboxId, final int startOffset, final int endOffset) {
        final int numChars = endOffset - startOffset;
        if (-1 == mCurrentChangeOffset) {
            // A first removal anchors at endOffset, not at startOffset.
            mCurrentChangeOffset = endOffset;
            mCurrentChangeDomain = domain;
            mCurrentTextboxId = textboxId;
        }
        // Each removed character first cancels a pending insertion and only then counts as a
        // deletion. Example: after 3 insertions, removing 5 chars leaves insertion count 0 and
        // deletion count 2; if endOffset <= startOffset nothing changes.
        for (int i = 0; i < numChars; ++i) {
            if (mCurrentChangeInsCount != 0) {
                --mCurrentChangeInsCount;
            }
            else {
                ++mCurrentChangeDelCount;
            }
        }
    }
    
    /**
     * Applies only to FORMAT_CHANGE. It replaces the anchor rather than keeping the first one, and the
     * deletion count holds endOffset, not a character count.
     */
    void formatText(final int domain, final int textboxId, final int startOffset, final int endOffset) {
        if (UndoChangeTypes.FORMAT_CHANGE == mCurrentChangeType) {
            mCurrentChangeOffset = startOffset;
            mCurrentChangeDelCount = endOffset;
            mCurrentChangeInsCount = 0;
            mCurrentChangeDomain = domain;
            mCurrentTextboxId = textboxId;
        }
    }
    
    /**
     * Applies only to HYPERLINK_CHANGE. As with formatText, the deletion count holds endOffset, and the
     * insertion count holds numChars.
     */
    void formatHyperlink(final int domain, final int textboxId, final int startOffset, final int endOffset, final int numChars) {
        if (UndoChangeTypes.HYPERLINK_CHANGE == mCurrentChangeType) {
            mCurrentChangeOffset = startOffset;
            mCurrentChangeDelCount = endOffset;
            mCurrentChangeInsCount = numChars;
            mCurrentChangeDomain = domain;
            mCurrentTextboxId = textboxId;
        }
    }
    
    boolean inChange() {
        return mInChange;
    }
    
    /**
     * True once any edit method or serializeIn has stored an offset other than -1.
     */
    boolean isInitialized() {
        return -1 != mCurrentChangeOffset;
    }
    
    int getInsertionCount() {
        return mCurrentChangeInsCount;
    }
    
    int getDeletionCount() {
        return mCurrentChangeDelCount;
    }
    
    int getDomain() {
        return mCurrentChangeDomain;
    }
    
    int getTextboxId() {
        return mCurrentTextboxId;
    }
    
    boolean getIsFirst() {
        return mCurrentChangeFirst;
    }
    
    boolean getIsLast() {
        return mCurrentChangeLast;
    }
    
    boolean getHasUpParaExtension() {
        return mCurrentChangeHasUpParaExtension;
    }
    
    boolean getHasDownParaExtension() {
        return mCurrentChangeHasDownParaExtension;
    }
    
    void setHasUpParaExtension(final boolean hasIt) {
        mCurrentChangeHasUpParaExtension = hasIt;
    }
    
    void setHasDownParaExtension(final boolean hasIt) {
        mCurrentChangeHasDownParaExtension = hasIt;
    }
    
    boolean getWasTextboxDeleted() {
        return mCurrentChangeDeletedTextbox;
    }
    
    void setWasTextboxDeleted(final boolean wasDeleted) {
        mCurrentChangeDeletedTextbox = wasDeleted;
    }
    
    boolean getFootnotesAffected() {
        return mCurrentChangeFootnotesAffected;
    }
    
    void setFootnotesAffected(final boolean wasAffected) {
        mCurrentChangeFootnotesAffected = wasAffected;
    }
    
    boolean getEndnotesAffected() {
        return mCurrentChangeEndnotesAffected;
    }
    
    void setEndnotesAffected(final boolean wasAffected) {
        mCurrentChangeEndnotesAffected = wasAffected;
    }
    
    boolean getCommentsAffected() {
        return mCurrentChangeCommentsAffected;
    }
    
    void setCommentsAffected(final boolean wasAffected) {
        mCurrentChangeCommentsAffected = wasAffected;
    }
    
    boolean getAutonumbersAffected() {
        return mCurrentChangeAutonumbersAffected;
    }
    
    void setAutonumbersAffected(final boolean wasAffected) {
        mCurrentChangeAutonumbersAffected = wasAffected;
    }
    
    boolean getInvalidatePreviousRow() {
        return mCurrentChangeInvalidatePreviousRow;
    }
    
    void setInvalidatePreviousRow(final boolean invalidate) {
        mCurrentChangeInvalidatePreviousRow = invalidate;
    }
    
    boolean getInvalidateNextVisibleParagraph() {
        return mCurrentChangeInvalidateNextVisibleParagraph;
    }
    
    int getCurrentChangeOffset() {
        return mCurrentChangeOffset;
    }
    
    /**
     * Example: anchor 10 with 3 insertions and 1 deletion gives 12.
     */
    int getUpdatedChangeOffset() {
        return mCurrentChangeOffset + mCurrentChangeInsCount - mCurrentChangeDelCount;
    }
    
    void setType(final int type) {
        mCurrentChangeType = type;
    }
    
    int getType() {
        return mCurrentChangeType;
    }
}
