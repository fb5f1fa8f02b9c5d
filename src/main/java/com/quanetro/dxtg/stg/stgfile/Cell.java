/*
 * Plain mutable record for one cell: its sheet, row and column, a type code from the constants
 * below, format and formula indexes, and a numeric value.
 */
package com.quanetro.dxtg.stg.stgfile;

public class Cell {

	public static final int VALUE_TYPE_NONEXISTENT = 0;
	public static final int VALUE_TYPE_BLANK = 1;
	public static final int VALUE_TYPE_STRING = 2;
	public static final int VALUE_TYPE_DOUBLE = 3;
	public static final int VALUE_TYPE_ERROR = 4;
	public static final int VALUE_TYPE_BOOL = 5;

	public int sheet;
	public int row;
	public int column;
    public int type;
    public int formatIndex;
    public int formulaIndex;
    public double value;
    
    public boolean hasComment;
    public boolean showPhonetic;
    
    public int nextCellIndex;
    
    /**
     * Sets the indexes, type and value to -1, which matches no type code, and sets nextCellIndex
     * to 0.
     */
    public Cell() {
    	sheet = -1;
    	row = -1;
    	column = -1;
    	type = -1;
    	formatIndex = -1;
    	formulaIndex = -1;
    	value = -1;
    	hasComment = false;
    	showPhonetic = false;
    	nextCellIndex = 0;
    }
}
