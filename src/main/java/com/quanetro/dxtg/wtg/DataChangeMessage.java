package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.common.glue.SimpleSortingVector;

/** A message that tracks the changes made to each domain of the document
    by an edit.
 */
class DataChangeMessage implements Message {

    static final int FLAG_REPLACE_ALL = 1 << 0;
    static final int FLAG_EXTEND_RANGE_UP_PARAGRAPH = 1 << 1;
    static final int FLAG_EXTEND_RANGE_DOWN_PARAGRAPH = 1 << 2;
    static final int FLAG_UNDO_REDO_CHANGE = 1 << 4;

    /**
     * Only one TYPE_* value applies to a message. initDataChanges() resets it to TYPE_TEXT_CHANGE.
     */
    static final int TYPE_TEXT_CHANGE = 1;
    
    static final int TYPE_FORMAT_CHANGE = 2;

    // a replace-all may need to operate on the entire document independent of
    // selection
    static final int TYPE_REPLACE_ALL_CHANGE = 3;

    static final int TYPE_TABLE_STRUCTURE_CHANGE = 4;
    static final int TYPE_TABLE_FORMAT_CHANGE = 5;

    static final int TYPE_HYPERLINK_CHANGE = 6;

    /**
     * Holds one entry per non-textbox domain and one per textbox ID. Entries are appended unsorted
     * until sortChangesForBroadcast().
     */
    SimpleSortingVector mChangeVector;

    int mDataChangeType;

    // FLAG_* values describing the change
    int mFlags;

    DataChangeMessage() {
        mChangeVector = new SimpleSortingVector();
        initDataChanges();
        // Automatic sorting is off, so indexes returned by lookups stay valid while changes are
        // collected.
        mChangeVector.setSort(false);
        mChangeVector.setSortComparator(new DataChangeComparator());
    }

    int getNumChanges() {
        return mChangeVector.size();
    }

    public int getType() {
        return WordToGoListenerDefines.DATA_CHANGE_MESSAGE;
    }

    /**
     * Clears all entries so the message can be reused for the next edit.
     */
    void initDataChanges() {
        mChangeVector.removeAllElements();
        mFlags = 0;
        mDataChangeType = TYPE_TEXT_CHANGE;
    }

    /**
     * Creates the entry if it is missing. The post-edit range starts equal to the pre-edit range
     * and is moved later by updatePostEditRangeByDelta.
     */
    void storeInitialSelection(int domain, int textboxId, int start, int end, int paraStart, int paraEnd) {
        int index;

        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            index = getIndexByTextboxId(textboxId, true);
        } else {
            index = getIndexOfDomain(domain, true);
        }
        
        DataChange change = (DataChange)mChangeVector.elementAt(index);
        change.preEditAffectedStart = start;
        change.preEditAffectedEnd = end;
        change.preEditAffectedParaStart = paraStart;
        change.preEditAffectedParaEnd = paraEnd;

        change.postEditAffectedStart = start;
        change.postEditAffectedEnd = end;

        change.textboxId = textboxId;

    }

    // updates the delta for the given domain
    void updateDelta(int domain, int textboxId, int delta) {
        int index;

        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            index = getIndexByTextboxId(textboxId, true);
        } else {
            index = getIndexOfDomain(domain, true);
        }
        
        DataChange change = (DataChange)mChangeVector.elementAt(index);
        change.characterDelta += delta;
    }

    // adds change flags for the given domain
    void updateChangeFlags(int domain, int textboxId, int flags) {
        int index;

        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            index = getIndexByTextboxId(textboxId, true);
        } else {
            index = getIndexOfDomain(domain, true);
        }
        
        DataChange change = (DataChange)mChangeVector.elementAt(index);
        change.flags |= flags;
    }

    /** moves the end of the post-edit range of the given domain by delta,
        keeping the range normalized. For a textbox, the ranges of the other
        textboxes that start after it are shifted by delta as well.
     */
    void updatePostEditRangeByDelta(int domain, int textboxId, int delta) {
        int index;

        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            index = getIndexByTextboxId(textboxId, true);
        } else {
            index = getIndexOfDomain(domain, true);
        }

        DataChange change = (DataChange)mChangeVector.elementAt(index);
        // Only the end moves. If it passes the start, the two are swapped. For example, 10..12
        // with delta -5 gives an end of 7, stored as 7..10.
        change.postEditAffectedEnd += delta;

        if(change.postEditAffectedEnd < change.postEditAffectedStart) {
            int temp = change.postEditAffectedEnd;
            change.postEditAffectedEnd = change.postEditAffectedStart;
            change.postEditAffectedStart = temp;
        }

        if(DataProvider.DOMAIN_TEXTBOX == change.domain) {
            // The start is taken after any swap, so the comparison uses the normalized range.
            int changeStartOffset = change.postEditAffectedStart;
            DataChange tempChange;
            int numChanges = mChangeVector.size();

            for(int i=0; i<numChanges; i++) {
                tempChange = (DataChange)mChangeVector.elementAt(i);
                // apply the delta to the other textboxes that start after this one
                if((i != index) && (DataProvider.DOMAIN_TEXTBOX == tempChange.domain)
                 && (tempChange.postEditAffectedStart > changeStartOffset)) {
                    // Both ends move, so the other textbox keeps its length. For example, 20..25
                    // with delta 3 becomes 23..28.
                    tempChange.postEditAffectedEnd += delta;
                    tempChange.postEditAffectedStart += delta;
                }
            }
        }
    }

    // gets the entry at the given domain if it exists, otherwise returns
    // null
    DataChange getDataChangeByDomain(int domain, int textboxId, boolean force) {
        int index;

        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            index = getIndexByTextboxId(textboxId, force);
        } else {
            index = getIndexOfDomain(domain, force);
        }

        // With force false a missing entry gives null. With force true the result is never null.
        return (-1 == index) ? null : (DataChange)mChangeVector.elementAt(index);
    }

    DataChange getDataChangeByIndex(int index) {
            // There is no bounds check, so index must be in 0..getNumChanges()-1.
            return (DataChange)mChangeVector.elementAt(index);
    }

    int getNumTextboxChanges() {
        DataChange element;
        int numChanges = mChangeVector.size();
        int result = 0;

        // The count is only meaningful after sortChangesForBroadcast(). Only then are the textbox
        // entries contiguous.
        for(int i=0; i<numChanges; i++) {
            element = (DataChange)mChangeVector.elementAt(i);

            if(DataProvider.DOMAIN_TEXTBOX == element.domain) {
                ++result;
            } else if(result > 0) {
                // the first entry that isn't a textbox after the textbox
                // entries ends the count
                break;
            }
        }

        return result;
    }

    void sortChangesForBroadcast() {
        // This must run before the changes are broadcast, because entries are kept in insertion
        // order until then.
        mChangeVector.reSort();
    }

    // returns the textbox change that lies index entries before the last
    // textbox entry, or null if there is no such textbox entry
    DataChange getTextboxChangeByIndex(int index) {
        DataChange element = null;

        int numChanges = mChangeVector.size();
        boolean textboxHasBeenFound = false;
        int i;
        // Index 0 returns the last textbox entry and 1 the one before it. The result is null if
        // the step leaves the list or lands on a non-textbox entry.
        for(i = numChanges -1; i >= 0; i--) {
            DataChange candidate = (DataChange)mChangeVector.elementAt(i);
            if(DataProvider.DOMAIN_TEXTBOX == candidate.domain) {
                textboxHasBeenFound = true;
                break;
            }
        }

        if(textboxHasBeenFound) {
            i -= index;
            if(i >= 0) {
                element = (DataChange)mChangeVector.elementAt(i);
                if(DataProvider.DOMAIN_TEXTBOX != element.domain) {
                    element = null;
                }
            }
        } 
        return element;
    }

    void setDataChangeToFillerDomain() {
        DataChange element;
        int numChanges = mChangeVector.size();

        for(int i=0; i<numChanges; i++) {
            element = (DataChange)mChangeVector.elementAt(i);
            // Every entry, textboxes included, is retagged. Later domain or textbox ID lookups no
            // longer match them, and with force they add new entries.
            element.domain = DataProvider.DOMAIN_FILLER_CHAR;
        }
    }

    void verifyIntegrity() { 
    }




    private int getIndexOfDomain(int domain, boolean force) {
        DataChange data;
        boolean domainHasBeenFound = false;
        int numItems = mChangeVector.size();
        int index;

        // Textbox entries must be found by ID, so this returns -1 even when force is set.
        if(DataProvider.DOMAIN_TEXTBOX == domain) {
            return -1;
        }

        for(index = 0; index < numItems; ++index) {
            data = (DataChange)mChangeVector.elementAt(index);
            if(domain == data.domain) {
                domainHasBeenFound = true;
                break;
            }
        }

        if(!domainHasBeenFound) {
            // new entries are always appended to the end of the list
            if(force) { 
                // New entries are appended, so indexes handed out earlier stay valid.
                index = numItems;
                data = new DataChange();
                data.domain = domain;
                mChangeVector.addElement(data);
            } else {
                index = -1;
            }
        }
        
        return index;
    }

    private int getIndexByTextboxId(int textboxId, boolean force) {
        DataChange data;

        int numItems = mChangeVector.size();
        boolean idHasBeenFound = false;
        int index;

        // textbox entries are matched by textbox ID. If none is found and force
        // is set, an entry for this textbox is appended to the list.
        for(index = 0; index < numItems; ++index) {
            data = (DataChange)mChangeVector.elementAt(index);
            if((DataProvider.DOMAIN_TEXTBOX == data.domain) && (data.textboxId == textboxId)) {
                idHasBeenFound = true;
                break;
            }
        }

        if(!idHasBeenFound) {
            if(force) {
                // Appended at the end for the same reason as in getIndexOfDomain.
                index = numItems;
                data = new DataChange();
                data.domain = DataProvider.DOMAIN_TEXTBOX;
                data.textboxId = textboxId;
                mChangeVector.addElement(data);
            } else {
                index = -1;
            }
        }
        return index;
    }


}
