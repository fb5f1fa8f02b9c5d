/*
 * Holds a tracked paragraph-format change: the prior paragraph formatting plus TrackedElement's
 * author, date and id. zero() clears all of them.
 */
package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.wtgfile.TransParaFormat;

class TrackedParaFormat extends TrackedElement
{
    TransParaFormat origFormat = new TransParaFormat();     // Original paragraph formatting of the change
    
    public void zero()
    {
        origFormat.zero();
        super.zero();
    }
}
