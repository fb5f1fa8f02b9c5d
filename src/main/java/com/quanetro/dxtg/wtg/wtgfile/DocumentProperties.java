package com.quanetro.dxtg.wtg.wtgfile;

public class DocumentProperties
{
    public int footnoteStartAtValue;        // value where first footnote starts
    public int footnoteFormatType;          // format of footnote numbers
    public int endnoteStartAtValue;         // value where first endnote starts
    public int endnoteFormatType;           // format of endnote numbers
    public boolean displayHiddenText;       // display text that's flagged as hidden
    public boolean trackRevisions;          // track user changes
    
    public DocumentProperties()
    {
        // Both note kinds number from 1, but footnotes use format type 0 and endnotes format type
        // 2.
        footnoteStartAtValue = 1;
        footnoteFormatType = 0;
        endnoteStartAtValue = 1;
        endnoteFormatType = 2;
        displayHiddenText = false;
        trackRevisions = false;
    }
    
    /**
     * This overloads rather than overrides Object.equals, so it is picked only when the argument's
     * static type is DocumentProperties. A null argument throws NullPointerException.
     */
    public boolean equals(DocumentProperties dp)
    {
        if (footnoteStartAtValue != dp.footnoteStartAtValue)
            return false;
        if (footnoteFormatType != dp.footnoteFormatType)
            return false;
        if (endnoteStartAtValue != dp.endnoteStartAtValue)
            return false;
        if (endnoteFormatType != dp.endnoteFormatType)
            return false;
        if (displayHiddenText != dp.displayHiddenText)
            return false;
        if (trackRevisions != dp.trackRevisions)
            return false;
        return true;
    }

}
