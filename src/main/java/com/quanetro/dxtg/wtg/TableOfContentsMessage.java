package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Message;

/**
 * Message carrying a specific offset within the document to display.
 */
public final class TableOfContentsMessage implements Message {
    /** Character offset to display */
    public int charOffset = -1;

    /**
     * Message type 9. A charOffset of -1 means no offset has been set.
     */
    public int getType() {return WordToGoListenerDefines.TABLE_OF_CONTENTS_MESSAGE;}
}
