package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

/**
 * This message is sent for example while doing a calc to notify the
 * progress bar the percentage to show.
 */
public final class ProgressChangeMessage implements Message {
    /**
     * Progress value to display. Only its type constrains it here.
     */
    public float progress;
    
    /**
     * Constructor for progress message.
     */
    public ProgressChangeMessage(float prog) {
        progress = prog;
    }

    /**
     * <code>getType</code> returns the <code>Message</code> type.
     * @return int value for the progress message type.
     */
    public int getType() {
        // Type code for progress updates. It must differ from 5 (progress start) and 7 (mode
        // change).
        return 4;
    }
}
