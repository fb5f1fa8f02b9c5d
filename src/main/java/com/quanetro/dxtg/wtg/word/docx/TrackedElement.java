package com.quanetro.dxtg.wtg.word.docx;

/**
 * Author, date and id shared by every kind of tracked change record.
 */
class TrackedElement
{
    String author;              // Author of the change
    int date;                   // Date of the change
    byte[] id;                  // ID of the change
    
    public void zero()
    {
        id = null;
        author = null;
        date = 0;
    }
}
