/*
 * Holds a workbook name, its sheet count and names, a self-referential flag, and an external name
 * list with a matching sheet index array. copy pushes these values into another instance.
 */
package com.quanetro.dxtg.stg.stgfile;

public class SupportingBook
{
	public String workbookName;
	public int sheetCount;
	public String[] sheetNames;
	public boolean selfReferential;
	public int externNameCount;
	public String[] externNames;
	public int[] externNameSheetIndexes;
	
    /**
     * Copies from this object into the argument. The arrays are assigned by reference, so both
     * objects share sheetNames, externNames and externNameSheetIndexes afterward.
     */
    public void copy( SupportingBook destSupportingBook )
    {
    	destSupportingBook.workbookName			= workbookName;
    	destSupportingBook.sheetCount			= sheetCount;
    	destSupportingBook.sheetNames			= sheetNames;
    	destSupportingBook.selfReferential		= selfReferential;
    	destSupportingBook.externNameCount		= externNameCount;
    	destSupportingBook.externNames			= externNames;
    	destSupportingBook.externNameSheetIndexes	= externNameSheetIndexes;
    }
}
