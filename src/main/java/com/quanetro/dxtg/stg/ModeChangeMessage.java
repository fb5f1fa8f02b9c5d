package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

/**
 * <code>ModeChangeMessage</code> is the class for posting messages when the
 * framework mode has changed.
 */
final class ModeChangeMessage implements Message {
    /** The old mode that we are leaving. */
    public int oldMode;
    /** The new mode that we are entering. */
    public int newMode;
    
    /**
     * <code>getType</code> returns the <code>Message</code> type.
     * @return int value for the mode change message type.
     */
    public int getType() {
        // Receivers tell message kinds apart by this value. It must differ from other Message
        // types, such as 4 and 5 used by the progress messages.
        return 7;
    }
}
