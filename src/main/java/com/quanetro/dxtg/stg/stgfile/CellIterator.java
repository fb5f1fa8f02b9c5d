package com.quanetro.dxtg.stg.stgfile;

public class CellIterator {

	public Cell		currentCell;
	
	// controls whether we have iterated or not
	protected boolean	firstIteration;
	
	protected int[] nextCells;
	
	protected int firstRow;
	protected int firstColumn;
	protected int lastRow;
	protected int lastColumn;
	
	protected boolean sparseSheet;
	
	public CellIterator() {
		currentCell = new Cell();
		firstIteration = true;
		nextCells = null;
		sparseSheet = false;
	}

    /**
     * Spans the whole data area, from row 0 and column 0 to the sheet's last data row and column.
     * The start cell is not clamped to that area.
     */
    public void init(SheetToGoFile stgFileIn, int sheetIndexIn, int startRowIn, int startColumnIn ) 
    {
        sparseSheet = false;
        firstRow = 0;
        firstColumn = 0;
        lastRow = stgFileIn.mSheets[sheetIndexIn].lastDataRow;
        lastColumn = stgFileIn.mSheets[sheetIndexIn].lastDataColumn;
        
        // if the sheet is at most 25% full, treat it as a sparse sheet
        double cellCount = stgFileIn.mSheets[sheetIndexIn].cellCount;
        // The last indices are zero-based, hence the +1. The cast makes the product a double, so
        // large sheets cannot overflow int. Example: last row 9 and last column 9 give an area of
        // 100, and 25 cells give 25%, which counts as sparse.
        double cellArea = (double)(stgFileIn.mSheets[sheetIndexIn].lastDataRow+1) * (stgFileIn.mSheets[sheetIndexIn].lastDataColumn+1);
        // The area is zero when a last index is -1; this check avoids dividing by zero and leaves
        // the sheet non-sparse.
        if( cellArea != 0.0 && ( ( cellCount/cellArea )*100 <= 25.0 ) ) {
        	sparseSheet = true;
        }

        currentCell.sheet = sheetIndexIn;
        currentCell.row = startRowIn;
        currentCell.column = startColumnIn;

		firstIteration = true;
		nextCells = null;
		
    }

	/**
	 * Bounded variant: the start is raised to the first row and column but is not limited by the
	 * last ones. Sparseness is never computed here, so it stays false.
	 */
	public void init(SheetToGoFile stgFileIn, int sheetIndexIn, int startRowIn, int startColumnIn, int firstRowIn, int firstColIn, int lastRowIn, int lastColIn ) 
	{
		sparseSheet = false;
		
		// if our start rows are less than our first rows, set them to the first rows
		int currStartRow = startRowIn;
		int currStartColumn = startColumnIn;
		
		if( startRowIn < firstRowIn ) {
			currStartRow = firstRowIn;
		}
		
		if( startColumnIn < firstColIn ) {
			currStartColumn = firstColIn;
		}
		
		firstRow = firstRowIn;
		firstColumn = firstColIn;
		lastRow = lastRowIn;
		lastColumn = lastColIn;
		
		currentCell.sheet = sheetIndexIn;
		currentCell.row = currStartRow;
		currentCell.column = currStartColumn;
		
		firstIteration = true;
		nextCells = null;
		
	}

    /*
     * Call this after init(), since init() resets sparseSheet to false.
     */
    public boolean isActiveSheetSparse() 
    {
    	return sparseSheet;
    }

}
