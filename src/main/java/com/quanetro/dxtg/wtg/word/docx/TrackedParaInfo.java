package com.quanetro.dxtg.wtg.word.docx;

/**
 * Tracking info for one paragraph: its format change, plus the format, insert and delete changes
 * of its end mark.
 */
class TrackedParaInfo
{
    TrackedParaFormat paraFormat = new TrackedParaFormat();             // Para formatting change info
    TrackedCharFormat eopFormat = new TrackedCharFormat();              // EOP formatting change info
    TrackedElement eopInsert = new TrackedElement();                    // EOP insert change info
    TrackedElement eopDelete = new TrackedElement();                    // EOP delete change info

    public void zero()
    {
        paraFormat.zero();
        eopFormat.zero();
        eopInsert.zero();
        eopDelete.zero();
    }
}
