package com.quanetro.dxtg.wtg;

/*******************************************
 * Holds offset information for a tracked change.
 */
class TrackedOffset
{
    /**
     * Fields only; no relation between these values is enforced here.
     */
    int changeRecordOffset;
    int currentIndex;
    int maxOffset;
    int oldOffset;
    int newOffset;
    
}
