package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.glue.IntVector;

/** data change structure for central save management per domain

    when editing a document with one or more subdocuments or textboxes,
    the text position needs to be tracked for each sub domain individually
    because their locations are referenced from some varying starting point
    (e.g. footnote reference must be fixed up when a footnote is inserted
    before it in the main text)

    this structure tracks changes in all domains when edits occur
    and can fix up references after the edit to ensure integrity

    characterDelta indicates how many positions the character offsets 
    of this domain must move in order to account for the change to them
    caused by an earlier (potentially in another domain) edit 

 */
class DataChange {

    /**
     * These are bit flags. updateChangeFlags ORs them together, and only reset() clears them.
     */
    static final int FLAG_FOOTNOTES_AFFECTED = 1 << 0;
    static final int FLAG_ENDNOTES_AFFECTED = 1 << 1;
    static final int FLAG_COMMENTS_AFFECTED = 1 << 2;
    static final int FLAG_AUTONUMBERS_AFFECTED = 1 << 3;
    static final int FLAG_COMPLEX_CHANGE = 1 << 4;
    static final int FLAG_TEXTBOX_DELETED = 1 << 5;
    static final int FLAG_DOMAIN_CREATED = 1 << 6;

    int domain;
    /**
     * Textbox entries are looked up by this ID. Other domains are matched by domain alone.
     */
    int textboxId;

    /**
     * -1 means the range has not been stored yet.
     */
    int preEditAffectedStart;
    int preEditAffectedEnd;

    int preEditAffectedParaStart;
    int preEditAffectedParaEnd;

    int postEditAffectedStart;
    int postEditAffectedEnd;

    // change in the number of characters caused by an earlier edit,
    // to be adjusted by for this domain (e.g. footnote offsets) after
    // an edit occurs
    int characterDelta;

    int flags;
    int undoTotalCount;

    // list of any references that reference this domain in the MAIN domain (e.g. endnotes, footnotes)
    IntVector affectedSubDocReferences;


    DataChange() {
        reset();
    }


    /**
     * Returns the entry to its unset state: unknown domain, -1 offsets, and zero delta, flags and
     * counts.
     */
    void reset() {
        domain = DataProvider.DOMAIN_UNKNOWN;
        preEditAffectedStart = -1;
        preEditAffectedEnd = -1;
        preEditAffectedParaStart = -1;
        preEditAffectedParaEnd = -1;
        postEditAffectedStart = -1;
        postEditAffectedEnd = -1;
        characterDelta = 0;
        flags = 0;
        textboxId = 0;
        undoTotalCount = 0;
    }
}
