/*
 * Holds a tracked character-format change: the prior formatting and the starting cp, plus
 * TrackedElement's author, date and id. zero() clears all of them.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.wtgfile.SparseCharFormat;

class TrackedCharFormat extends TrackedElement
{
    SparseCharFormat origFormat = new SparseCharFormat();     // Original character formatting
    int startCp;                                              // Character position to start at
    
    public void zero()
    {
        origFormat.zero();
        startCp = 0;
        super.zero();
    }
}
