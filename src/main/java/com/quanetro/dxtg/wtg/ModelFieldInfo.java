package com.quanetro.dxtg.wtg;

/**
 * Helper struct for locating the text for a field in the
 * model. Type -1 means not a field.
 */

class ModelFieldInfo {

	/**
	 * type from FTB.
	 */
	int type;

	/** 
	 * generic begin offset for ending text, special begin offset
	 * for begin text.
	 */
	int defOffset;
	
	/**
	 * begin offset of field result text
	 */
	int textOffset;
	
	/**
	 * end offset of field
	 */
	int endOffset;
	
	/**
	 * if field is within another field as a parameter
	 */
	boolean isNested;

    /**
     * Constructor
     */
    public ModelFieldInfo() {
        reset();
    }
	
    /**
     * Init the fields
     */
	public void reset() {
	    // -1 marks every offset as unset and the type as not a field, so a reset instance locates
	    // nothing.
	    type = -1;
	    defOffset = -1;
	    textOffset = -1;
	    endOffset = -1;
	    isNested = false;
	}
}
