package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

/**
 * This message is sent while doing a calc to notify that
 * the progress bar should be started.
 *
 */
public final class ProgressStartMessage implements Message {
    /**
     * Values for progressType, naming which operation the progress bar tracks.
     */
    public final static int PROGRESS_TYPE_RECALC = 0;
    public final static int PROGRESS_TYPE_GEN_CALC = 1;
    public final static int PROGRESS_TYPE_SORT = 2;
    public final static int PROGRESS_TYPE_PASTE = 3;
    public final static int PROGRESS_TYPE_UNDO = 4;
    public final static int PROGRESS_TYPE_CLEAR = 5;

    public int progressType = 0;
    /**
     * Both defaults are overwritten by the only constructor. The unit of waitTime is defined by
     * the receiver.
     */
    public int waitTime = 100;

    public ProgressStartMessage(int type, int wait) {
        progressType = type;
        waitTime = wait;
    }
    
    public int getType() {
        // Type code for progress start. It must differ from 4 (progress change) and 7 (mode
        // change).
        return 5;
    }
}
