/*
 * A message whose mType records which movement or edit caused the selection. getType always
 * reports SHOW_SELECTION_MESSAGE.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

final class ShowSelectionMessage implements Message {
    // Legal values for mType
    static final int TYPE_NO_SHOW_SELECTION = 0;
    static final int TYPE_FORMAT_EDIT = 1;
    static final int TYPE_TEXT_EDIT = 2;
    static final int TYPE_FIND = 3;
    static final int TYPE_TAP = 4;
    static final int TYPE_GENERAL_KEY_MOVEMENT = 5;
    static final int TYPE_VERTICAL_SHIFT_KEY_MOVEMENT = 6;
    static final int TYPE_HORIZONTAL_SHIFT_KEY_MOVEMENT = 7;
    static final int TYPE_VERTICAL_CELL_MOVEMENT = 8;
    static final int TYPE_GOTO_BOOKMARK = 9;
    static final int TYPE_TOUCH_SCREEN = 10;
    

    /** Type of movement that caused the selection */
    int mType;
    
    public int getType() {return WordToGoListenerDefines.SHOW_SELECTION_MESSAGE;}
    
    void reset() {
        // Sets 0, the value an unset int field already holds. A fresh message and a reset one
        // therefore agree.
        mType = TYPE_NO_SHOW_SELECTION;
    }
}
