package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

/**
 * Message type 2. It holds two selections; a cursor is a selection whose start equals its end.
 */
final class SelectionChangeMessage implements Message {
    /**
     * Value to represent the message type: a SelectionChangeMessage
     */
    
    public int getType() {return 2;}

    /*  Represents two selections, each as a start and end offset.
        The cursor is represented as a selection with a length of zero. */
    private int selectionStartOffset1;
    private int selectionEndOffset1;
    private int selectionStartOffset2;
    private int selectionEndOffset2;
    /** Total number of changes. */
    int numChanges;
    /** Source of the selection change. */
    int changeSource;

    /**
     * After reset both selections are cursors at offset 0, with no changes and source 0.
     */
    void reset() {
        selectionStartOffset1 = 0;
        selectionEndOffset1 = 0;
        selectionStartOffset2 = 0;
        selectionEndOffset2 = 0;
        numChanges = 0;
        changeSource = 0;
    }

    /**
     * Index 0 selects the first selection. Any other value, negative included, selects the second.
     */
    void getSelectionByIndex(int selectionIndex, DataRange rv) {
        if (selectionIndex == 0) {
            rv.startOffset = selectionStartOffset1;
            rv.endOffset = selectionEndOffset1;
        } else {
            rv.startOffset = selectionStartOffset2;
            rv.endOffset = selectionEndOffset2;
        }
    }

    /**
     * Uses the same index rule as getSelectionByIndex.
     */
    void setSelectionByIndex(int selectionIndex, int startOffset, int endOffset) {
        if (selectionIndex == 0) {
            selectionStartOffset1 = startOffset;
            selectionEndOffset1 = endOffset;
        } else {
            selectionStartOffset2 = startOffset;
            selectionEndOffset2 = endOffset;
        }

    }

}
