package com.quanetro.dxtg.wtg.word.docx;

/**
 * Interface implemented by code that generates unique ids for track changes records.
 */
interface TrackChangesIdProvider
{
    /**
     * Each call should return an id not handed out before for a track changes record.
     */
    public byte[] getUniqueTrackChangesId();    
}
