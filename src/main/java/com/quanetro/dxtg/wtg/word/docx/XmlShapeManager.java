package com.quanetro.dxtg.wtg.word.docx;

import com.quanetro.dxtg.wtg.word.doc.RangePlex;
import com.quanetro.dxtg.wtg.word.doc.TextBoxBoundsHelper;

import java.io.EOFException;

/**
 * Class that maps XML based shapes stored in Word 2007 files to the text boxes
 * defined in the text box range plex.
 */
class XmlShapeManager implements TextBoxBoundsHelper
{
    /**
     * Lookups go through this plex, which also covers the text of XML shapes.
     */
    private RangePlex mTextboxRangePlex;            // The range plex defining the text boxes, includes our shape text
    
    /***************************************************************************/
    // Construction
    XmlShapeManager(RangePlex rangePlex)
    {
        mTextboxRangePlex = rangePlex;
    }

    /***************************************************************************/
    // Public Methods

    /*****************************************************************************
     * Map a cp value to the start of the text box plex entry for it, as
     * determined by the text box range plex.
     */
    public int getTextboxStartByOffset(int domain, int cp) throws EOFException
    {
        // domain is ignored. The plex maps the cp alone to the start of its entry, so cp must be
        // in the positions the plex itself uses.
        return mTextboxRangePlex.getRangeStartByOffset(cp);
    }
}
