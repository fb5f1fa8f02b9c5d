package com.quanetro.dxtg.wtg;

/**
 * Parameters used when rendering text.
 */
final class RenderParams {

    /**
     * Reference to the data provider supplying the text.
     */
    DataProvider dataProvider;

    /**
     * Offset in the data provider of the first character that will be read.
     */
    int startOffset;
    
    /**
     * Offset in the data provider just past the last character that will be read.
     */
    int endOffset;
    
    /**
     * When <code>true</code>, the text is part of a focused control.
     */
    boolean focus;
    
    int lineWidth;
    
    /**
     * When <code>true</code>, the selection is drawn.
     */
    boolean drawSelection; 
    
    /**
     * Clears the fields so the object can be reused. drawSelection keeps its previous value.
     */
    void reset() {
        dataProvider = null;
        startOffset = 0;
        endOffset = 0;
        focus = false;
        lineWidth = 0;
    }

}
