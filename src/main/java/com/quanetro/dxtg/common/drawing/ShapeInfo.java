package com.quanetro.dxtg.common.drawing;

import com.quanetro.dxtg.common.glue.IntVector;

/**
 * A simple structure that contains information for one shape.  
 *
 */
public class ShapeInfo {
    
	/**
     * The x points defining the boundary of the shape.
     */
   public IntVector mXPoints;
    
    /**
     * The y points defining the boundary of the shape.
     */
    public IntVector mYPoints;
    
    /**
     * The segment types defining the boundary of the shape.
     */
    public IntVector mSegmentTypes;
    
    /**
     * The segment counts defining the boundary of the shape.
     */
    public IntVector mSegmentCounts;

    /**
     * The text rectangle inside the shape.
     */
    public Rect mTextRect;

    /**
     * Create a ShapeInfo object with default data.
     */
    public ShapeInfo() {
    	// Every member starts non-null; reset() empties these objects instead of replacing them.
    	this.mXPoints = new IntVector();
    	this.mYPoints = new IntVector();
    	this.mSegmentTypes = new IntVector();
    	this.mSegmentCounts = new IntVector();
    	this.mTextRect = new Rect();
    }
    
    /**
     * Reset all of our internal data to default values but also
     * reuse any objects that could be reused (like arrays) without
     * reallocating.
     */
    public void reset() {
    	// References that other code holds to these vectors stay valid and see the emptied
    	// contents.
    	this.mXPoints.removeAllElements();
    	this.mYPoints.removeAllElements();
    	this.mSegmentTypes.removeAllElements();
    	this.mSegmentCounts.removeAllElements();
    	// The rectangle is zeroed in place rather than reallocated.
    	this.mTextRect.set(0, 0, 0, 0);
    }
}
