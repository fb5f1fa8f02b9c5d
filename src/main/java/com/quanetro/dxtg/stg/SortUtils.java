/*
 * Sorts the rows of a selected cell range on up to three key columns and returns the new row order
 * as a permutation instead of moving any cells. The constructor reads each visible row's key cells
 * (type and value) from the DataProvider into per-key arrays and collects the relative indices of
 * the visible rows in mSortArray; the header row and hidden rows are kept out of it.
 * getSortRowSwapArray heap-sorts those indices with compareRows and maps them back onto the full
 * height, leaving header and hidden rows at their own positions. compareRows orders cells by type
 * class, then by numeric value or by a character-class string comparison that ignores case and
 * uses diacritics, hyphens and apostrophes only as tie-breaks. Both phases add to one shared
 * progress message, so the constructor must run before getSortRowSwapArray.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.ListenerManager;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRange;

/**
 * The SortUtils class provides an interface to sort functionality within
 * the document model. This class manages a sort on a given data range with
 * respect to the sort information specified by the user. This class performs
 * the sort, but it is the responsibility of the caller to inform the UI
 * system of the sort changes.
 */


public class SortUtils {
    /**
     * The numeric order of these CHAR_TYPE values is the ranking compareStrings uses when two
     * differing characters fall in different classes: the lower value sorts first, so separators
     * come before punctuation, then symbols, numbers and letters. CHAR_TYPE_OTHER is never ranked
     * this way and is compared by upper-cased code instead.
     */
    public static final int  CHAR_TYPE_SEPARATOR        = 0;
    public static final int  CHAR_TYPE_PUNCTUATION      = 1;
    public static final int  CHAR_TYPE_SYMBOL_MATH      = 2;
    public static final int  CHAR_TYPE_SYMBOL_CURRENCY  = 3;
    public static final int  CHAR_TYPE_SYMBOL_OTHER     = 4;
    public static final int  CHAR_TYPE_NUMBER           = 5;
    public static final int  CHAR_TYPE_LETTER           = 6;
    public static final int  CHAR_TYPE_OTHER            = 7;

    /**
     * IS_SPECIAL_CHARS tests against these eight constants; compareCellStrings first compares
     * strings with them removed. The code points that follow are the compound letters expanded by
     * expandCompoundChars and the number characters ranked by compareNumberChar.
     */
    public static final int  ASCII_APOSTROPHE              = 0x27;
    public static final int  ASCII_HYPHEN                  = 0x2D;
    public static final int  ASCII_EN_DASH                 = 0x96;
    public static final int  ASCII_EM_DASH                 = 0x97;
    public static final int  ASCII_SOFT_HYPHEN             = 0xAD;
    public static final int  UNICODE_EN_DASH               = 0x2013;
    public static final int  UNICODE_EM_DASH               = 0x2014;
    public static final int  UNICODE_HORIZONTAL_BAR        = 0x2015;
    public static final int  LATIN_CAPITAL_LETTER_OE       = 0x0152;
    public static final int  LATIN_SMALL_LETTER_OE         = 0x0153;
    public static final int  LATIN_CAPITAL_LETTER_AE       = 0x00C6;
    public static final int  LATIN_SMALL_LETTER_AE         = 0x00E6;
    public static final int  LATIN_SMALL_LETTER_SHARP_S    = 0x00DF;
    public static final int  NUMBER_ONE_FOURTH             = 0x00BC;
    public static final int  NUMBER_SUPERSCRIPT_ONE        = 0x00B9;
    public static final int  NUMBER_SUPERSCRIPT_TWO        = 0x00B2;
    public static final int  NUMBER_SUPERSCRIPT_THREE      = 0x00B3;
    public static final int  NUMBER_THREE_FOURTH           = 0x00BE;

    /**
     * Compared against each entry of UISortInfo.mSortTypes; compareRows and compareCellTypes treat
     * any value other than SORT_ASCENDING as descending.
     */
    public static final int  SORT_ASCENDING = 0;
    public static final int  SORT_DESCENDING = 1;

    /**
     * LESS, EQUAL and GREATER double as sign results. The two DIACRITIC codes come only from the
     * letter comparers; compareStrings holds them until the whole common prefix is scanned and
     * then maps them to 1 or -1.
     */
    public static final int  CHAR_COMPARE_LESS = -1;
    public static final int  CHAR_COMPARE_EQUAL = 0;
    public static final int  CHAR_COMPARE_GREATER = 1;
    public static final int  CHAR_COMPARE_DIACRITIC_GREAT = 2;
    public static final int  CHAR_COMPARE_DIACRITIC_LESS = 3;

// Data members
	private UISortInfo mSortInfo				= null;
	/**
	 * Its top and left offset every relative row and key column index used below.
	 */
	private CellRange	mCurSelection			= null;

    /**
     * Read once in the constructor, so every getCell and getNextHiddenRow call uses the sheet that
     * was active at construction.
     */
    private int 	mSheetIndex;
    /**
     * Per-row arrays are indexed by row relative to the selection top, 0 to mHeight - 1.
     */
    private int     mHeight;
	/**
	 * Holds relative row indices of the visible rows; the heap sort permutes only this array.
	 */
	private int[]  	mSortArray;					// should be of size mHeight
    /**
     * True for the header row and for rows reported hidden; those positions map to themselves in
     * the result.
     */
    private boolean[] mHiddenArray;				// should be of size mHeight
 	private DataProvider mDataProvider          = null;
    /**
     * Entries for header and hidden rows stay at zero and are never read, because those rows never
     * enter mSortArray.
     */
    private byte[][]   	mTypeArray; 			// [sort keys][rows] [should be of size (# of sort keys) by (# of rows in selection)]
    private double[][]	mValueArray;			// [sort keys][rows] [should be of size (# of sort keys) by (# of rows in selection)]
    /**
     * Shared by both phases, and its progress field only grows: row loading adds 8 percent of
     * mProgressSubdivision and the heap sort up to 92 percent.
     */
    private ProgressChangeMessage mProgressChangeMessage = new ProgressChangeMessage((float) 0.0);
    /**
     * A broadcast happens only once progress has risen by more than 0.005 since the last one, so a
     * large selection does not send a message for every row.
     */
    private float mPrevProgress = (float)0.0;
    private ListenerManager mListenerManager = null;
    private float mProgressSubdivision = 0;

// Methods

	/**
	/* Initializes some sort attributes
	*/
    public SortUtils(UISortInfo theSortInfo, CellRange curSelection, DataProvider dataProvider, ListenerManager listenerManager, float progressSubdivision, int height) {
        // All data loading happens here: when the constructor returns, the key cells have been
        // read and this phase's progress has been broadcast, so mDataProvider must already answer
        // getActiveSheetIndex, getNextHiddenRow and getCell.
        mSortInfo = theSortInfo;
        mCurSelection = curSelection;
        mDataProvider = dataProvider;
        mHeight = height;
        mListenerManager = listenerManager;
        mProgressSubdivision = progressSubdivision;
        mSheetIndex = mDataProvider.getActiveSheetIndex();
        initializeRowSwapArray();
    }

    /**
    * intializeRowSwapArray
	*  -   calls mDataProvider to get the index values of the hidden rows
    *  -   sets mSortArray to hold the indices of rows which are not hidden
    *  -   initializes mTypeArray and mValueArray by querying mDataProvider
    *  for all cells, not including hidden rows, in the selection
    */
    private void initializeRowSwapArray() {
        // If mSortInfo has a header row, then add it to the hidden array.
        // Duplicates of the row indices between the hidden array and the calculated hidden row indices
        // do not matter.
        int numHiddenRows = 0;
        // One Cell is passed to every getCell call and read right after it; its type and value are
        // copied into the arrays before the next call.
        Cell theCell = new Cell();
        int selCurTop = mCurSelection.top();
        int selCurLeft = mCurSelection.left();

        mHiddenArray = new boolean[mHeight];

        // Fill the mHiddenArray with the indices of the top row.
        if (mSortInfo.mUseHeaderRow) {
            numHiddenRows++;
            mHiddenArray[0] = true;
        }

        // Calculate the other hidden rows in the selection.
        int rowIndex = 0;
        // With the header marked, the hidden-row search starts one row below it, so the header is
        // not counted twice in numHiddenRows.
        if (mHiddenArray[0]) {
            rowIndex++;
        }

        // getNextHiddenRow is given an absolute sheet row and its result is turned into a relative
        // row by subtracting selCurTop; -1 ends the search.
        rowIndex = mDataProvider.getNextHiddenRow(mSheetIndex, rowIndex + selCurTop);

        // The scan ends on -1 or on any sheet row at or past the end of the selection.
        while ((rowIndex != -1) && ((rowIndex - selCurTop) < mHeight)) {
            // Example: selection top 10, height 5, header on, sheet row 12 hidden. The search
            // starts at 11 and returns 12, relative row 2 is marked, and the search goes on from
            // 13; numHiddenRows becomes 2 and mSortArray gets 3 slots.
            numHiddenRows++;
            mHiddenArray[rowIndex - selCurTop] = true;
            rowIndex = mDataProvider.getNextHiddenRow(mSheetIndex, rowIndex + 1);
        }

        // Determine the number of rows in the selection that are not hidden rows.
        mSortArray = new int[mHeight-numHiddenRows];

        // Initialize mTypeArray and mValueArray
        int numSortDim = 1;
        // A third key is used only if the second is also set, and unset keys are negative.
        // compareRows stops at the first -1, so these two rules must agree on which keys are
        // active.
        if ((mSortInfo.mSortIndicies[2] >= 0) && (mSortInfo.mSortIndicies[1] >= 0))
            numSortDim = 3;
        else if ((mSortInfo.mSortIndicies[1] >= 0))
            numSortDim = 2;
        // The arrays span all mHeight rows so they can be indexed directly by relative row, not by
        // position in mSortArray.
        mTypeArray = new byte[numSortDim][mHeight];
        mValueArray = new double[numSortDim][mHeight];
        int nonHiddenRow = 0;
        // Loading counts for 8 percent of this sort's progress share, split evenly over every row,
        // hidden rows included.
        float tempProgressVal = mProgressSubdivision*(float)0.08;
		for (int r = 0; r < mHeight; r++) {
            if (!mHiddenArray[r]) {
                // Add current row to mSortArray array.
                for (int i = 0; i < numSortDim; i++) {
                    mDataProvider.getCell(mSheetIndex, r + selCurTop, mSortInfo.mSortIndicies[i] + selCurLeft, true, theCell);
                    // The type is narrowed to a byte; compareRows checks the stored bytes against
                    // the Cell.VALUE_TYPE constants.
                    mTypeArray[i][r] = (byte)theCell.type;
                    mValueArray[i][r] = theCell.value;
                }
                // Visible rows are appended top to bottom, so mSortArray starts in original row
                // order.
                mSortArray[nonHiddenRow] = r;
                nonHiddenRow++;
			}
            // Example: with a subdivision of 1.0 and 1000 rows, each row adds 0.00008, so a
            // broadcast goes out about every 63 rows.
            mProgressChangeMessage.progress += tempProgressVal/(float)mHeight;
            if ((mProgressChangeMessage.progress-mPrevProgress) > 0.005) {
                mPrevProgress = mProgressChangeMessage.progress;
                mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, mProgressChangeMessage);
            }
		}
    }

    /**
    * getSortRowSwapArray
    *  -   returns an array of indices of the selection such that a
    *  traversal of the array tells how to interchange the rows to achieve
    *  sorted ordering
    */
	int[] getSortRowSwapArray() {
        // Sort mSortArray, taking into account mSortInfo.mSortIndicies and mSortInfo.mSortTypes.
		heapSort(0, mSortArray.length-1, mSortInfo);

		// Build the permutation array
		int[] theInterchanges = new int[mHeight];
        // Header and hidden positions map to themselves, and visible positions take the sorted
        // rows in order. Entry i is the relative row whose contents belong at position i. For
        // example, height 4 with a header and a sorted mSortArray of [3, 1, 2] gives [0, 3, 1, 2].
        int nonHidRowsCounter = 0;
        for (int i = 0; i < mHeight; i++) {
            if (mHiddenArray[i])
                theInterchanges[i] = i;
            else {
                theInterchanges[i] = mSortArray[nonHidRowsCounter];
                nonHidRowsCounter++;
            }
        }
		return theInterchanges;
	}

	/**
	/*  Sorts mSortArray using the HeapSort algorithm
	/*  Range given is in mSortArray indices
	*/
	private void heapSort(int rangeLo, int rangeHigh, UISortInfo theSortInfo) {
		// Builds a max-heap under compareRows over positions rangeLo to rangeHigh, then keeps
		// swapping the greatest row to the end of the shrinking heap, which leaves mSortArray
		// ordered first to last. An empty range gives heapCount 0: heapify's single siftDown call
		// does nothing and the loop never runs.
		int heapCount = rangeHigh-rangeLo+1;
        // Each of the heapCount - 1 extraction steps adds one heapCount-th of the 92 percent, so
        // 100 rows add 99 percent of it.
        float tempProgressVal = mProgressSubdivision*(float)0.92;

		heapify(rangeLo,heapCount,theSortInfo);
		int n = heapCount - 1;
        while(n > 0) {
            mProgressChangeMessage.progress += tempProgressVal/(float)heapCount;
            if ((mProgressChangeMessage.progress-mPrevProgress) > (float) 0.005) {
                mPrevProgress = mProgressChangeMessage.progress;
                mListenerManager.broadcastMessage(SheetToGoListenerDefines.PROGRESS_CHANGE_LISTENER, mProgressChangeMessage);
            }
           // The current maximum goes to the last heap slot, and n-- drops it from the heap before
           // the root is sifted down again.
           swap(rangeLo,(rangeLo+n));
			n--;
			siftDown(rangeLo, 0, n, theSortInfo);
		}
	}

	/**
    /*  Swaps two values of mSortArray, given their indices
	*/
    private void swap(int i, int j) {
        int temp = mSortArray[i];
        mSortArray[i] = mSortArray[j];
        mSortArray[j] = temp;
    }

	/**
	/*  based on standard heapify function
	/*  heap positions are relative to rangeLo
	*/
	private void heapify(int rangeLo, int n, UISortInfo theSortInfo) {
        // Sifts down every parent from the last one back to the root; n is an element count, so
        // the inclusive bottom is n - 1. For n = 5 it sifts positions 2, 1 and 0.
        for (int i = (n - 1) / 2; i >= 0; i--)
            siftDown(rangeLo, i, n-1, theSortInfo);
	}

	/**
	/*   Standard sift down function used in heap sort
	/*   root and bottom are positions relative to rangeLo
	*/
	private void siftDown(int rangeLo, int root, int bottom, UISortInfo theSortInfo) {
		// bottom is inclusive. When only the left child is within bottom, it is the sole
		// candidate; otherwise the child that compareRows ranks later is chosen. The loop stops
		// once the root is not before that child, or has no child.
		boolean done = false;
        int maxChild;
        while((root*2+1 <= bottom) && (!done)) {
            if (root*2+1 == bottom)
                maxChild = root*2+1;
            else if (compareRows(mSortArray[(root*2+1)+rangeLo],mSortArray[(root*2+1)+rangeLo+1], theSortInfo) < 0)
                maxChild = root*2+1+1;
            else
                maxChild = root*2+1;
			if (compareRows(mSortArray[root+rangeLo],mSortArray[maxChild+rangeLo], theSortInfo) < 0) {
                    swap((root+rangeLo),(maxChild+rangeLo));
				root = maxChild;
			} else
                    done = true;
        }
	}

	/**
	/*   Determines which row should be ranked ahead, given two
	/*   row indices, has a negative return if 1st ranked, positive if 2nd ranked
	*/
	private int compareRows(int rowA, int rowB, UISortInfo theSortInfo) {
        // The first key that separates the rows decides. Same-typed cells of a type not handled
        // below give no decision and pass to the next key. When every key ties, the difference of
        // the relative row numbers decides, regardless of direction. Equal rows therefore keep
        // their top-to-bottom order, and no two distinct rows compare equal, so the heap sort
        // gives a stable result.
        int sortTypeIndex = 0;
        // Stops at the first key index equal to -1 or after three keys, matching the numSortDim
        // rule used at load time.
        while (sortTypeIndex < 3 && theSortInfo.mSortIndicies[sortTypeIndex] != -1) {
            // For each row index given, get cell type and value from the type and value arrays.
            // Use cell type and value to determine sorting.
            byte rowACellType = mTypeArray[sortTypeIndex][rowA];
            double rowACellValue= mValueArray[sortTypeIndex][rowA];

            byte rowBCellType = mTypeArray[sortTypeIndex][rowB];
            double rowBCellValue= mValueArray[sortTypeIndex][rowB];

            // Cells of different types are ordered by type class alone, whatever their values.
            if (rowACellType != rowBCellType)
            	return compareCellTypes(rowACellType, rowBCellType, (theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING));
            else {
                byte curCellType = rowACellType;
                // Doubles and booleans compare by stored value, and the direction factor flips the
                // sign: 3.0 against 7.0 gives -1 ascending and 1 descending.
                if (curCellType == Cell.VALUE_TYPE_DOUBLE) {
				    if (rowACellValue > rowBCellValue)
                        return 1*((theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING)?1:-1);
                    else if (rowACellValue < rowBCellValue)
                        return -1*((theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING)?1:-1);
                } else if (curCellType == Cell.VALUE_TYPE_BOOL) {
				    if (rowACellValue > rowBCellValue)
                        return 1*((theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING)?1:-1);
                    else if (rowACellValue < rowBCellValue)
                        return -1*((theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING)?1:-1);
				} else if (curCellType == Cell.VALUE_TYPE_STRING) {
                    // The cell value holds a string ID
                    int rowAStringID = (int)rowACellValue;
                    int rowBStringID = (int)rowBCellValue;
				    // compareCellStrings fetches the texts through the provider for every
				    // comparison; its sign is then flipped for descending.
				    int diff = compareCellStrings(rowAStringID,rowBStringID);
				    if (diff != 0)
				    	return diff*((theSortInfo.mSortTypes[sortTypeIndex] == SORT_ASCENDING)?1:-1);
				}
			}
			sortTypeIndex++;
        }
        // If the execution gets here, the rows have the same values
	    return rowA-rowB;
    }

	/**
	 * Blank and nonexistent cells go after all others in both directions. Among the rest,
	 * ascending puts any other type (such as doubles) first, then strings, booleans and errors;
	 * descending reverses the order of those four.
	 */
	private int compareCellTypes(int rowACellType, int rowBCellType, boolean isAsc) {
		// If the 2 cells have the same type, there's no need to compare
		if (rowACellType == rowBCellType)
			return 0;
		// If not, a cell of type 0 or 1 goes last, regardless of the sort direction
		else if ((rowACellType == Cell.VALUE_TYPE_NONEXISTENT) || (rowACellType == Cell.VALUE_TYPE_BLANK))
			return 1;
		else if ((rowBCellType == Cell.VALUE_TYPE_NONEXISTENT) || (rowBCellType == Cell.VALUE_TYPE_BLANK))
			return -1;
		// Neither cell is of type 0 or 1 here.
		// The remaining types are ordered by type 4, then 5, then 2
		else if (isAsc) { // Ascending ordering
			// Error, then boolean, then string is checked, and whichever cell matches first sorts
			// after the other: a boolean against a string returns 1.
			if (rowACellType == Cell.VALUE_TYPE_ERROR)
				return 1;
			else if (rowBCellType == Cell.VALUE_TYPE_ERROR)
				return -1;
			else if (rowACellType == Cell.VALUE_TYPE_BOOL)
				return 1;
			else if (rowBCellType == Cell.VALUE_TYPE_BOOL)
				return -1;
			else if (rowACellType == Cell.VALUE_TYPE_STRING)
				return 1;
			else if (rowBCellType == Cell.VALUE_TYPE_STRING)
				return -1;
		} else {	// Descending ordering
			// Same checks with the signs reversed: a boolean against a string returns -1.
			if (rowACellType == Cell.VALUE_TYPE_ERROR)
				return -1;
			else if (rowBCellType == Cell.VALUE_TYPE_ERROR)
				return 1;
			else if (rowACellType == Cell.VALUE_TYPE_BOOL)
				return -1;
			else if (rowBCellType == Cell.VALUE_TYPE_BOOL)
				return 1;
			else if (rowACellType == Cell.VALUE_TYPE_STRING)
				return -1;
			else if (rowBCellType == Cell.VALUE_TYPE_STRING)
				return 1;
		}
		// We should never reach this statement, if we do, it's because a type was not found
		Debug.debug_assert(false, "Error in SortUtils::compareCellTypes. The cell types were not found or processed properly.");
		return 0;
	}

	/**
	/* Positive means A sorts after B, mult by -1 for reverse
	*/
	private int compareCellStrings(int strIndexA, int strIndexB) {
        // Only when the stripped texts tie under compareStrings, which ignores case, does the
        // longer original sort later, and equal lengths go to compareStringWithSpecialChars.
        // Example: "it's" against "its" strips to "its" twice, so lengths 4 and 3 give 1.
        // compareStrings expands compound letters in the buffers it gets, so it works on copies
        // and a and b stay intact for the tie-break.
        StringBuffer a = new StringBuffer(mDataProvider.getString(strIndexA));
        StringBuffer b = new StringBuffer(mDataProvider.getString(strIndexB));
		// strip hyphens, dashes and apostrophes
		StringBuffer aTemp = getNoSpecialCharBuffer(a);
		StringBuffer bTemp = getNoSpecialCharBuffer(b);
		int stringCompareResults;
		// Stripping removed nothing from either string, so the originals are compared directly.
		if ((aTemp.length() == a.length()) && (bTemp.length() == b.length()))
			stringCompareResults = compareStrings(a,b);
		else {
			stringCompareResults = compareStrings(aTemp,bTemp);
			if (stringCompareResults != 0)
				return stringCompareResults;
			else {
				if (a.length() == b.length())
					return compareStringWithSpecialChars(a,b);
				else if (a.length() > b.length())
					return 1;
				else
					return -1;
			}
		}
		return stringCompareResults;
	}

	/**
	 * At the first differing position, a special character sorts before an ordinary one; otherwise
	 * the characters compare by lower-cased code. Example: "a-b" against "ab-" meets '-' against
	 * 'b' at position 1 and returns -1. It is called only for equal lengths, so the final length
	 * test yields 0 there.
	 */
	private int compareStringWithSpecialChars(StringBuffer a, StringBuffer b) {
		int aLength = a.length();
		int bLength = b.length();
		int minLength = Math.min(aLength,bLength);
		for (int i = 0; i < minLength; i++) {
			if (IS_SPECIAL_CHARS(a.charAt(i)) && IS_NOT_SPECIAL_CHARS(b.charAt(i)))
				return -1;
			else if (IS_NOT_SPECIAL_CHARS(a.charAt(i)) && IS_SPECIAL_CHARS(b.charAt(i)))
				return 1;
			else if (Character.toLowerCase(a.charAt(i)) != Character.toLowerCase(b.charAt(i))) {
				return (Character.toLowerCase(a.charAt(i)) > Character.toLowerCase(b.charAt(i)))?1:-1;
			}
		}
		if (aLength == bLength)
			return 0;
		else
			return (aLength > bLength)?1:-1;
	}

	private boolean IS_SPECIAL_CHARS(int ch)
	{
		if ((ch == ASCII_APOSTROPHE) || (ch == ASCII_HYPHEN) || (ch == ASCII_SOFT_HYPHEN) || (ch == ASCII_EN_DASH)
			|| (ch == ASCII_EM_DASH) || (ch == UNICODE_EN_DASH) || (ch == UNICODE_EM_DASH) || (ch == UNICODE_HORIZONTAL_BAR))
			return true;
		else
			return false;
	}

	private boolean IS_NOT_SPECIAL_CHARS(int ch) {
		return !(IS_SPECIAL_CHARS(ch));
	}

	/**
	 * Works on a copy, so the caller's buffer keeps its special characters for the later
	 * tie-break.
	 */
	private StringBuffer getNoSpecialCharBuffer(StringBuffer str) {
		StringBuffer aTemp = new StringBuffer(str.toString());
		for (int i = 0; i < aTemp.length(); i++) {
			char curChar = aTemp.charAt(i);
			if (IS_SPECIAL_CHARS(curChar)) {
				aTemp.deleteCharAt(i);
				// Stepping back re-examines the character that slid into position i; without it,
				// "a--b" would keep one hyphen.
				i--;
			}
		}
		return aTemp;
	}

	/**
	/*    Returns positive if A is greater, negative if B is greater, else 0
	*/
	private int compareStrings(StringBuffer a, StringBuffer b) {
		// Compound letters are expanded in place, so the caller's buffers are changed. After
		// expansion, LATIN_SMALL_LETTER_AE compares equal to "ae" and to "Ae".
		expandCompoundChars(a);
		expandCompoundChars(b);

		// Only the common prefix is scanned; a difference in length is settled after the loop.
		int maxIndex = Math.min(a.length(),b.length());

		// get the difference between each character of the 2 words
		// as soon as the difference is not 0, we know which word ahead/behind from ascii equivalents
		char aCharTemp,bCharTemp;
		int returnIndex = 0;
		int diacriticResult = CHAR_COMPARE_EQUAL;
        for (int i = 0; i < maxIndex; ++i) {
            aCharTemp = a.charAt(i);
            bCharTemp = b.charAt(i);
            // A case-only pair such as 'A' and 'a' still enters this branch and ties later, in
            // compareLetterChar for letters or in an upper-cased compare for other characters.
            if (aCharTemp != bCharTemp) {
	            int typeA = getCharType(aCharTemp);
	            int typeB = getCharType(bCharTemp);
	            // A character outside the classified ranges compares by upper-cased code against
	            // anything, so class ranking never applies to it: 0x0100 against 'z' gives 1
	            // because its code is higher.
	            if ((typeA == CHAR_TYPE_OTHER) || (typeB == CHAR_TYPE_OTHER)) {
	               returnIndex = Character.toUpperCase(bCharTemp) - Character.toUpperCase(aCharTemp);
               	   if (returnIndex != 0)
	               		return ((returnIndex > 0)?-1:1);
	            }
	            else if (typeA > typeB) return 1;
	            else if (typeB > typeA) return -1;
	            else if (typeA == CHAR_TYPE_NUMBER) {
		            // compareNumberChar returns only -1, 0 or 1, so a nonzero result can be
		            // returned as it is.
		            returnIndex = compareNumberChar(aCharTemp,bCharTemp);
		            if (returnIndex != 0)
		            	return returnIndex;
		        } else if (typeA == CHAR_TYPE_LETTER) {
		            // A base-letter difference returns at once, while only the first diacritic
		            // difference is recorded and scanning goes on. So base letters outrank accents
		            // at any position: [0x00E9, 'a'] against ['e', 'b'] records DIACRITIC_GREAT at
		            // position 0, then returns -1 at position 1.
		            returnIndex = compareLetterChar(aCharTemp,bCharTemp);
		            if ((returnIndex == CHAR_COMPARE_EQUAL) || (returnIndex == CHAR_COMPARE_DIACRITIC_LESS) || (returnIndex == CHAR_COMPARE_DIACRITIC_GREAT)) {
		            	// remember the first diacritic difference
		            	if ((diacriticResult == CHAR_COMPARE_EQUAL) && (returnIndex != CHAR_COMPARE_EQUAL))
		            		diacriticResult = returnIndex;
		            } else
		            	return returnIndex;
		        } else {
		        	// Separators, punctuation and symbols of one class compare by upper-cased
		        	// code.
		        	returnIndex = Character.toUpperCase(bCharTemp) - Character.toUpperCase(aCharTemp);
           	   		if (returnIndex != 0)
	                	return ((returnIndex > 0)?-1:1);
		        }
			}
        }
        // Only the DIACRITIC codes can be recorded, so the plain-sign cases here all yield 0. With
        // different lengths, the longer string sorts after even when a diacritic difference was
        // found: "ab" against "abc" returns -1.
        if (a.length() == b.length()) {
            switch(diacriticResult) {
            	case CHAR_COMPARE_GREATER: // 1
            	case CHAR_COMPARE_LESS: // -1
            	case CHAR_COMPARE_EQUAL: // 0
            		return 0;
            	case CHAR_COMPARE_DIACRITIC_GREAT: // 2
            		return 1;
            	case CHAR_COMPARE_DIACRITIC_LESS: // 3
            		return -1;
            }
        }
        return ((a.length()>b.length())?1:-1);
	}

	/**
	 * Both characters are lowered first, so case never separates letters: 'A' and 'a' return
	 * CHAR_COMPARE_EQUAL. Each lowered letter then gets a base letter from the
	 * IS_CHAR_*_WITH_DIACRITIC sets. Two letters without a base compare by code. If only one has a
	 * base, that base is compared with the other's code, so 'b' against 0x00E1 gives GREATER
	 * although 0x00E1's code is higher. The same base yields a DIACRITIC code; different bases
	 * compare the bases.
	 */
	private int compareLetterChar(char aCharTemp, char bCharTemp) {
		// Convert both characters to lower case, including Latin-1 capitals,
		// then compare by base letter and diacritic
		int aCharConv;
		int bCharConv;
		// findLowerCase lowers the Latin-1 capitals it covers; any other character falls back to
		// Character.toLowerCase.
		int result = findLowerCase(aCharTemp);
		if (result != -1)
			aCharConv = result;
		else
			aCharConv = Character.toLowerCase(aCharTemp);

		result = findLowerCase(bCharTemp);
		if (result != -1)
			bCharConv = result;
		else
			bCharConv = Character.toLowerCase(bCharTemp);

		if (aCharConv == bCharConv)
			return CHAR_COMPARE_EQUAL;

		int charAType = -1;
		int charBType = -1;
				
		if (IS_CHAR_A_WITH_DIACRITIC(aCharConv))
			charAType = 'a';
		if (IS_CHAR_C_WITH_DIACRITIC(aCharConv))
			charAType = 'c';
		if (IS_CHAR_D_WITH_DIACRITIC(aCharConv))
			charAType = 'd';
		if (IS_CHAR_E_WITH_DIACRITIC(aCharConv))
			charAType = 'e';
		if (IS_CHAR_I_WITH_DIACRITIC(aCharConv))
			charAType = 'i';
		if (IS_CHAR_N_WITH_DIACRITIC(aCharConv))
			charAType = 'n';
		if (IS_CHAR_O_WITH_DIACRITIC(aCharConv))
			charAType = 'o';
		if (IS_CHAR_S_WITH_DIACRITIC(aCharConv))
			charAType = 's';
		if (IS_CHAR_T_WITH_DIACRITIC(aCharConv))
			charAType = 't';
		if (IS_CHAR_U_WITH_DIACRITIC(aCharConv))
			charAType = 'u';
		if (IS_CHAR_Y_WITH_DIACRITIC(aCharConv))
			charAType = 'y';
		if (IS_CHAR_A_WITH_DIACRITIC(bCharConv))
			charBType = 'a';
		if (IS_CHAR_C_WITH_DIACRITIC(bCharConv))
			charBType = 'c';
		if (IS_CHAR_D_WITH_DIACRITIC(bCharConv))
			charBType = 'd';
		if (IS_CHAR_E_WITH_DIACRITIC(bCharConv))
			charBType = 'e';
		if (IS_CHAR_I_WITH_DIACRITIC(bCharConv))
			charBType = 'i';
		if (IS_CHAR_N_WITH_DIACRITIC(bCharConv))
			charBType = 'n';
		if (IS_CHAR_O_WITH_DIACRITIC(bCharConv))
			charBType = 'o';
		if (IS_CHAR_S_WITH_DIACRITIC(bCharConv))
			charBType = 's';
		if (IS_CHAR_T_WITH_DIACRITIC(bCharConv))
			charBType = 't';
		if (IS_CHAR_U_WITH_DIACRITIC(bCharConv))
			charBType = 'u';
		if (IS_CHAR_Y_WITH_DIACRITIC(bCharConv))
			charBType = 'y';

		// Neither letter has a base, so codes decide: 'b' against 'x' gives LESS.
		if ((charAType == -1) && (charBType == -1))
			return ((aCharConv > bCharConv)?CHAR_COMPARE_GREATER:CHAR_COMPARE_LESS);
		else if (charAType == -1)
			return ((aCharConv > charBType)?CHAR_COMPARE_GREATER:CHAR_COMPARE_LESS);
		else if (charBType == -1)
			return ((charAType > bCharConv)?CHAR_COMPARE_GREATER:CHAR_COMPARE_LESS);
		else {
			// Bases with their own comparer rank listed variants in a fixed order; c, d, n, t and
			// y compare the lowered codes. Example: 'c' against 0x00E7 gives DIACRITIC_LESS.
			if ((charAType == 'a') && (charBType == 'a'))
				return compareLetterA(aCharConv,bCharConv);
			else if ((charAType == 'c') && (charBType == 'c'))
				return (aCharConv > bCharConv)?CHAR_COMPARE_DIACRITIC_GREAT:CHAR_COMPARE_DIACRITIC_LESS;
			else if ((charAType == 'd') && (charBType == 'd'))
				return (aCharConv > bCharConv)?CHAR_COMPARE_DIACRITIC_GREAT:CHAR_COMPARE_DIACRITIC_LESS;
			else if ((charAType == 'e') && (charBType == 'e'))
				return compareLetterE(aCharConv,bCharConv);
			else if ((charAType == 'i') && (charBType == 'i'))
				return compareLetterI(aCharConv,bCharConv);
			else if ((charAType == 'n') && (charBType == 'n'))
				return (aCharConv > bCharConv)?CHAR_COMPARE_DIACRITIC_GREAT:CHAR_COMPARE_DIACRITIC_LESS;
			else if ((charAType == 'o') && (charBType == 'o'))
				return compareLetterO(aCharConv,bCharConv);
			else if ((charAType == 's') && (charBType == 's'))
				return compareLetterS(aCharConv,bCharConv);
			else if ((charAType == 't') && (charBType == 't'))
				return (aCharConv > bCharConv)?CHAR_COMPARE_DIACRITIC_GREAT:CHAR_COMPARE_DIACRITIC_LESS;
			else if ((charAType == 'u') && (charBType == 'u'))
				return compareLetterU(aCharConv,bCharConv);
			else if ((charAType == 'y') && (charBType == 'y'))
				return (aCharConv > bCharConv)?CHAR_COMPARE_DIACRITIC_GREAT:CHAR_COMPARE_DIACRITIC_LESS;
			else
				return ((charAType > charBType)?CHAR_COMPARE_GREATER:CHAR_COMPARE_LESS);
		}
	}

	/**
	 * The plain letter ranks first, then 0x00AA, 0x00E1, 0x00E0, 0x00E2 and 0x00E4, then remaining
	 * variants by code. Each check tests A before B, so whichever listed code comes earlier ranks
	 * first. The letters arrive already found unequal, so the fallback never sees two equal codes.
	 */
	private int compareLetterA(int aCharConv, int bCharConv) {
		if (aCharConv == 'a')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 'a')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00AA)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00AA)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00E1)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00E1)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00E0)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00E0)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00E2)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00E2)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00E4)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00E4)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Same pattern: the plain letter first, then 0x00E9, then the rest of the set by code.
	 */
	private int compareLetterE(int aCharConv, int bCharConv) {
		if (aCharConv == 'e')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 'e')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00E9)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00E9)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Same pattern: the plain letter first, then 0x00ED, then the rest by code.
	 */
	private int compareLetterI(int aCharConv, int bCharConv) {
		if (aCharConv == 'i')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 'i')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00ED)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00ED)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Same pattern: the plain letter first, then 0x00BA, 0x00F3, 0x00F2, 0x00F4 and 0x00F6 in that
	 * order, then the rest by code.
	 */
	private int compareLetterO(int aCharConv, int bCharConv) {
		if (aCharConv == 'o')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 'o')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00BA)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00BA)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00F3)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00F3)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00F2)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00F2)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00F4)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00F4)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00F6)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00F6)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Same pattern: the plain letter first, then the two listed codes in the order checked, then
	 * by code.
	 */
	private int compareLetterS(int aCharConv, int bCharConv) {
		if (aCharConv == 's')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 's')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x0160)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x0160)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x0161)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x0161)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Same pattern: the plain letter first, then 0x00FA, then the rest by code.
	 */
	private int compareLetterU(int aCharConv, int bCharConv) {
		if (aCharConv == 'u')
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 'u')
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else if (aCharConv == 0x00FA)
			return CHAR_COMPARE_DIACRITIC_LESS;
		else if (bCharConv == 0x00FA)
			return CHAR_COMPARE_DIACRITIC_GREAT;
		else
			return ((aCharConv < bCharConv)?CHAR_COMPARE_DIACRITIC_LESS:CHAR_COMPARE_DIACRITIC_GREAT);
	}

	/**
	 * Inputs arrive already lowered by compareLetterChar, so only lower-case forms need to be
	 * listed in these sets.
	 */
	private boolean IS_CHAR_A_WITH_DIACRITIC(int ch) {
		if ((ch == 'a') || (ch == 0x00aa) || ((ch >= 0x00e0) && (ch <= 0x00e5)))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_C_WITH_DIACRITIC(int ch) {
		if ((ch == 'c') || (ch == 0x00e7))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_D_WITH_DIACRITIC(int ch) {
		if ((ch == 'd') || (ch == 0x00f0))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_E_WITH_DIACRITIC(int ch) {
		if ((ch == 'e') || ((ch >= 0x00e8) && (ch <= 0x00eb)))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_I_WITH_DIACRITIC(int ch) {
		if ((ch == 'i') || ((ch >= 0x00ec) && (ch <= 0x00ef)))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_N_WITH_DIACRITIC(int ch) {
		if ((ch == 'n') || (ch == 0x00f1))
			return true;
		else
			return false;
	}

	/**
	 * The range stops at 0x00F6 and 0x00F8 is added on its own; getCharType classes 0x00F7 as a
	 * math symbol, so it never reaches the letter path.
	 */
	private boolean IS_CHAR_O_WITH_DIACRITIC(int ch) {
		if ((ch == 'o') || (ch == 0x00ba) || ((ch >= 0x00f2) && (ch <= 0x00f6)) || (ch == 0x00f8))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_S_WITH_DIACRITIC(int ch) {
		if ((ch == 's') || (ch == 0x0160)|| (ch == 0x0161))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_T_WITH_DIACRITIC(int ch) {
		if ((ch == 't') || (ch == 0x00fe))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_U_WITH_DIACRITIC(int ch) {
		if ((ch == 'u') || ((ch >= 0x00f9) && (ch <= 0x00fc)))
			return true;
		else
			return false;
	}

	private boolean IS_CHAR_Y_WITH_DIACRITIC(int ch) {
		if ((ch == 'y') || (ch == 0x00fd) || (ch == 0x00ff))
			return true;
		else
			return false;
	}

	/**
	 * Adds 0x20 to codes in 0x00C0-0x00CF, 0x00D1-0x00D6 and 0x00D8-0x00DE, so 0x00C9 becomes
	 * 0x00E9; -1 tells the caller to fall back to Character.toLowerCase.
	 */
	private int findLowerCase(char ch) {
		if (((ch >= 0x00c0) && (ch <= 0x00cf))
			|| ((ch >= 0x00d1) && (ch <= 0x00d6))
			|| ((ch >= 0x00d8) && (ch <= 0x00de)))
			return (ch+0x0020);
		else if (ch == LATIN_CAPITAL_LETTER_OE)
			return LATIN_SMALL_LETTER_OE;
		else
			return -1;
	}

	/**
	/* output < 0 means A goes first, 0 means tie, > 0 means B first
	*/
	private int compareNumberChar(char aCharTemp, char bCharTemp) {
		// '0' ranks first, then the fraction codes 0x00BC-0x00BE among themselves by code. Next
		// come '1', NUMBER_SUPERSCRIPT_ONE, '2', its superscript, '3' and its superscript, then
		// any other digit by code. Example: '4' against '1' gives GREATER at the bCharTemp == '1'
		// test, and '5' against '9' reaches the final code compare and gives LESS.
		if (aCharTemp == bCharTemp)
			return CHAR_COMPARE_EQUAL;
		else if (aCharTemp == '0')
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == '0')
			return CHAR_COMPARE_GREATER;
		else if ((aCharTemp >= NUMBER_ONE_FOURTH) && (aCharTemp <= NUMBER_THREE_FOURTH)) {
			if ((bCharTemp >= NUMBER_ONE_FOURTH) && (bCharTemp <= NUMBER_THREE_FOURTH))
				return (aCharTemp > bCharTemp)?CHAR_COMPARE_GREATER:CHAR_COMPARE_LESS;
			return CHAR_COMPARE_LESS;
		} else if ((bCharTemp >= NUMBER_ONE_FOURTH) && (bCharTemp <= NUMBER_THREE_FOURTH))
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == '1')
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == '1')
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == NUMBER_SUPERSCRIPT_ONE)
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == NUMBER_SUPERSCRIPT_ONE)
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == '2')
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == '2')
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == NUMBER_SUPERSCRIPT_TWO)
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == NUMBER_SUPERSCRIPT_TWO)
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == '3')
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == '3')
			return CHAR_COMPARE_GREATER;
		else if (aCharTemp == NUMBER_SUPERSCRIPT_THREE)
			return CHAR_COMPARE_LESS;
		else if (bCharTemp == NUMBER_SUPERSCRIPT_THREE)
			return CHAR_COMPARE_GREATER;
		else
			return (aCharTemp < bCharTemp)?CHAR_COMPARE_LESS:CHAR_COMPARE_GREATER;
	}

	/**
	 * Tests run in order. Any character below 0xFF that matches none of the earlier ones is
	 * punctuation, such as '!' or ','. 0xFF itself is a letter, and codes from 0x100 up are
	 * CHAR_TYPE_OTHER except 0x0160, 0x0161 and 0x0178.
	 */
	private int getCharType(char ch) {
		if ((ch == ' ') || (ch == 0x00A0))
			return CHAR_TYPE_SEPARATOR;
		if ((ch == '+') || ((ch >= '<') && (ch <= '>')) || (ch == 0x00AB) || (ch == 0x00B1) || (ch == 0x00BB) || (ch == 0x00D7) || (ch == 0x00F7))
			return CHAR_TYPE_SYMBOL_MATH;
		else if ((ch >= 0x00A2) && (ch <= 0x00A5))
			return CHAR_TYPE_SYMBOL_CURRENCY;
		else if ((ch == 0x00A7) || (ch == 0x00A9) || (ch == 0x00AC) || (ch == 0x00AE) || (ch == 0x00B0) || ((ch >= 0x00B5) && (ch <= 0x00B7)))
			return CHAR_TYPE_SYMBOL_OTHER;
		else if ((((ch >= '0') && (ch <= '9')) || (ch == 0x00B2) || (ch == 0x00B3) || (ch == 0x00B9) || ((ch >= 0x00BC) && (ch <= 0x00BE))))
			return CHAR_TYPE_NUMBER;
		else if ((((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')) || (ch == 0x00AA) || (ch == 0x00BA)
			|| ((ch >= 0x00C0) && (ch <= 0x00D6)) || ((ch >= 0x00D8) && (ch <= 0x00f6)) || ((ch >= 0x00f8) && (ch <= 0x00ff)) || ((ch == 0x0160) || (ch == 0x0161) || (ch == 0x0178))))
			return CHAR_TYPE_LETTER;
		else if (ch < 0xff)
			return CHAR_TYPE_PUNCTUATION;
		else
			return CHAR_TYPE_OTHER;
	}

	/* This method will take the given StringBuffer with a possible compound character
		An example is AE(0x00C6/0x00E6) and replace it by 2 characters 'a'and'e'
	*/
	private void expandCompoundChars(StringBuffer a) {
		// Each compound becomes two lower-case letters whatever its case, so the buffer grows by
		// one. i then points at the first inserted letter and ++i skips the second; neither is
		// compound, so nothing is expanded twice. Example: "x" + LATIN_SMALL_LETTER_SHARP_S + "y"
		// becomes "xssy".
		char aCharTemp;
		for (int i = 0; i < a.length(); ++i) {
			aCharTemp = a.charAt(i);
			if ((aCharTemp == LATIN_CAPITAL_LETTER_AE) || (aCharTemp == LATIN_SMALL_LETTER_AE)) {
				a.deleteCharAt(i);
				a.insert(i,'a');
				a.insert(i+1,'e');
			} else if ((aCharTemp == LATIN_CAPITAL_LETTER_OE) || (aCharTemp == LATIN_SMALL_LETTER_OE)) {
				a.deleteCharAt(i);
				a.insert(i,'o');
				a.insert(i+1,'e');
			} else if (aCharTemp == LATIN_SMALL_LETTER_SHARP_S) {
				a.deleteCharAt(i);
				a.insert(i,'s');
				a.insert(i+1,'s');
			}
		}
	}

}
