package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.IntVector;

/**
 * Keeps track of line heights and line breaks for a
 * range of character offsets; basically encapsulates
 * and manages the storage of arrays for the line heights
 * and line start offsets.
 */

public class LineManager {

	//implementing the line heights as a vector with the
	//line start offsets implies an implicit mapping of
	//the line heights to the line start offsets.
	private IntVector mLineStarts;
	/**
	 * Both vectors always have the same size; index i in each describes the same line, and the
	 * starts ascend strictly.
	 */
	private IntVector mLineHeights;
	/**
	 * Used only as the end offset of the last line; the delta methods shift it along with the
	 * starts.
	 */
	private int mNumChars;

	//cached array variables for quicker access to the
	//array data (normal accessor methods require several
	//sanity checks...)
	private int[] mCachedStartArray;
	/**
	 * Backing arrays of the two vectors, indexed directly with no bounds checks; only entries
	 * below size() are meaningful, and they must be re-read after any insert.
	 */
	private int[] mCachedHeightArray;

	//cache the most recently examined values for quicker
	//access in case user of this instance is stepping
	//through the line heights.
	private int mCachedLine;
	/**
	 * mCachedLine is the start offset of line mCachedLineIdx; lookups begin their search from this
	 * pair, so the two must always change together.
	 */
	private int mCachedLineIdx;



	public LineManager() {
		mLineStarts = new IntVector();
		mLineHeights = new IntVector();
		mNumChars = 0;
		mCachedStartArray = null;
		mCachedHeightArray = null;
		mCachedLine = 0;
		mCachedLineIdx = 0;

		//set up cached pointers; NOTE if we did NOT
		//do this, this method would have to be called
		//before the cached values were used.
		mCachedHeightArray = mLineHeights.getArray();
		// Fetched here so every method can index the cached arrays without a null check, even
		// before the first line is added.
		mCachedStartArray = mLineStarts.getArray();
	}

	/**
	 * Removes all line manager information; resets
	 * the manager to the freshly-constructed state.
	 */
	public synchronized void reset() {
		mLineStarts.removeAllElements();
		mLineHeights.removeAllElements();
	}

	/**
	 * set the number of characters covered by the manager
	 * This is used to calculate the end offset of the
	 * last line; it is NOT used to generate an array of max
	 * size.
	 *
	 * NOTE: Client code MUST call this method on load.
	 *
	 * @param numChars the number of characters
	 */
	public synchronized void setNumChars(int numChars) {
		// Read only as the end offset of the last line in getLineInfo and getLineInfoByIdx.
		mNumChars = numChars;
	}

	/**
	 * Add a line height for the line starting at the
	 * given offset; the height is the number of twips)
	 *
	 * (1) If this line is a duplicate entry, no entry will
	 *     be added.
	 *
	 * (2) If this line overlaps with existing entries, all
	 *     overlapping entries will be removed, and the new
	 *     line will be added.
	 *
	 * @param startOffset the start character offset for the
	 *        line.
	 * @param endOffset the end character offset (i.e. the
	 *        start offset of the next line; this allows
	 *        overlapping entries to be removed in one operation.)
	 * @param height the height of the line in twips
	 * @return the heightDelta that was caused by the operation
	 *         (for resetting the model width.)
	 */
	public synchronized int addLineHeight(int startOffset, 
									    int endOffset, int height) {

		//get array pointers (quicker access and needed for
		//opeations below)
		int[] startBuffer = mCachedStartArray;
		int[] heightBuffer = mCachedHeightArray;

		int size = mLineStarts.size();
		int insertOffset;

		//init the heightDelta
		int heightDelta = height;

		//for quicker performance, just add at the end
		//if the start offset is greater than the last elem in
		//the lines array.
		if (size!=0 && (startBuffer[size-1] >= startOffset)) {
			//execute binary search to find the insert point
			//of this new line; NOTE: recall that binary search
			//returns the index containing the element we were
			//searching for in the case where a match is found;
			//in that case we can just replace the height.
			insertOffset = Arrays.binarySearch(startBuffer,
												startOffset,
												0, size);
		}
		else {
			// Appending keeps the starts ascending because startOffset is greater than every
			// existing start; an empty manager also lands here.
			insertOffset = size;
		}

		// A non-negative index below size is an exact match: the line already exists, so only its
		// height changes and nothing is inserted.
		if (insertOffset>=0 && insertOffset<size) {
			//set the height
			heightDelta = height - heightBuffer[insertOffset];
			mLineHeights.setElementAt(height,insertOffset);
		}
		else {
			//convert the index to a non-negative value
			//(preserves orig. location of line if it didn't match)
			if (insertOffset<0) {
				// A miss returns -(insertion point)-1; e.g. starts {0,10,20} and startOffset 15
				// give -3, so the new line goes in at index 2.
				insertOffset = -(insertOffset+1);	
			}

			//insert line start and line height at the specified index
			mLineStarts.insertElementAt(startOffset,insertOffset);
			// Both vectors are inserted at the same index to keep them parallel.
			mLineHeights.insertElementAt(height,insertOffset);

			//force a re-cache of the array variables
			startBuffer = mLineStarts.getArray();
			// Insertion can move a vector into a new array, so the cached arrays are refreshed
			// before the overlap loop reads them.
			mCachedStartArray = startBuffer;
			heightBuffer = mLineHeights.getArray();
			mCachedHeightArray = heightBuffer;
			size++;
		}

        // remove lines that overlap with the added line
        // (remove starting after the newly added line)
        while ((insertOffset+1)<size && startBuffer[insertOffset+1]<endOffset) {
			// Each following line that starts before endOffset is covered by the new line and its
			// height comes off the delta. E.g. starts {0,10,20,30}, a line at 10 ending at 25
			// removes only the line at 20.
			heightDelta -= heightBuffer[insertOffset+1];	//maintain for return val
            mLineStarts.removeElementAt(insertOffset+1);
			mLineHeights.removeElementAt(insertOffset+1);
			
			--size;
		} 

		//cache all the important line fields for this line (quick-access)
		mCachedLine = startOffset;
		// The new line becomes the starting point for the next search.
		mCachedLineIdx = insertOffset;

		return heightDelta;
	}


	/**
	 * Get the line information for a given line containing a given offset.
	 *
	 * @param offset the character offset of interest
	 * @param lineInfo contains the output results: height, start and end
	 *                 offsets
	 * @return index of the line in the list of lines
	 */
	public synchronized int getLineInfo(int offset, LineInfo lineInfo) {

		//get array pointers (quicker access and needed for
		//opeations below)
		int[] startBuffer = mCachedStartArray;
		int[] heightBuffer = mCachedHeightArray;

		// Requires at least one line and an offset not before the first start; otherwise the index
		// below becomes -1. A miss maps to the line before the insertion point, the one containing
		// offset: starts {0,10,20} and offset 15 give -3, then index 1.
		int searchIdx;

		//search for the closest line to this offset, starting from
		//the cached line when possible
		if (offset == mCachedLine) {
			searchIdx = mCachedLineIdx;
		}
		else if (offset > mCachedLine) {
			// An offset past the cached line can only be at or after its index, so the lines
			// before it are skipped.
			searchIdx = Arrays.binarySearch(startBuffer, offset,
												mCachedLineIdx, 
												mLineStarts.size());
		}
		else {
			// An offset before the cached line can only lie strictly below its index.
			searchIdx = Arrays.binarySearch(startBuffer, offset,
												0, mCachedLineIdx);
		}

		//convert the index to a non-negative value
		//(*does work in the case where offset == last line
		//offset).
		if (searchIdx<0) {
			// minus two because binary search actually returns ~index, and we
			// want to use index - 1, so equation is -(index+1) - 1
 			searchIdx = -searchIdx-2;	
		}	

		//update the fields in the output param 
		//only so much as to be safely copied.
		if (lineInfo!=null) {
			lineInfo.startOffset = startBuffer[searchIdx];
			lineInfo.height = heightBuffer[searchIdx];

			if (searchIdx+1<mLineStarts.size()) {
				lineInfo.endOffset = startBuffer[searchIdx+1];
			}
			else {
				// The last line has no following start, so it ends at the count given to
				// setNumChars.
				lineInfo.endOffset = mNumChars;
			}
		}

		if (mCachedStartArray==null || mCachedHeightArray==null) {
			mCachedStartArray = startBuffer;
			mCachedHeightArray = heightBuffer;
		}

		//cache all the important line fields for this line (quick-access)
		mCachedLine = startBuffer[searchIdx];
		mCachedLineIdx = searchIdx;

		// The returned index stays valid for the index-based methods only until lines are inserted
		// or removed.
		return searchIdx;
	}

	/**
	 * Returns the # of entries in this line manager list.
	 */
	public synchronized int size() {
		return mLineStarts.size();
	}

	/**
	 * Gets the line info for a line stored at the specified index.
	 * There is (currently) no sanity check for validating the
	 * index here; that is left to the caller.
	 *
	 * @param index the index of the line to get
	 * @param lineInfo the output value; this object must NOT
	 *        be null.
	 */
	public synchronized void getLineInfoByIdx(int index, LineInfo lineInfo) {
		//get array pointers (quicker access and needed for
		//opeations below)
		int[] startBuffer = mCachedStartArray;
		int[] heightBuffer = mCachedHeightArray;

		// No bounds check: index must be within 0..size()-1 and lineInfo must be non-null.
		lineInfo.startOffset = startBuffer[index];
		lineInfo.height = heightBuffer[index];

		if (index+1<mLineStarts.size()) {
			lineInfo.endOffset = startBuffer[index+1];
		}
		else {
			lineInfo.endOffset = mNumChars;
		}

		//cache all the important line fields for this line (quick-access)
		mCachedLine = startBuffer[index];
		mCachedLineIdx = index;
	}


	/**
	 * for a given character offset, outputs a delta amount to
	 * each character offset starting from the given offset.
	 *
	 * @param offset the offset at which the delta amount is
	 *        applied to the buffer.
	 * @param delta the number that is added/subtacted from all
	 *        values in the buffer.
	 * @return int the height delta contributed by removed lines
	 *         (used to reset model width after modification to
	 *         the line manager)
	 */
	public synchronized int applyCharacterDelta(int offset, int delta) {

		// deltaIdx becomes the first line starting strictly after offset; lines at or before
		// offset keep their starts.
		int deltaIdx;
		int size = mLineStarts.size();

		//get array pointers (quicker access and needed for
		//opeations below)
		int[] startBuffer = mCachedStartArray;
		int[] heightBuffer = mCachedHeightArray;
		int i;

		//init the height loss
		int heightLoss = 0;

		//search for the closest line to this offset
		if (offset == mCachedLine) {
			deltaIdx = mCachedLineIdx;
		}
		else if (offset > mCachedLine) {
			deltaIdx = Arrays.binarySearch(startBuffer, offset,
												mCachedLineIdx, size);
		}
		else {
			deltaIdx = Arrays.binarySearch(startBuffer, offset,
												0, mCachedLineIdx);
		}

		//convert the index to a non-negative value
		//(preserves mod. location of line if it didn't match
		//and starts at the next line greater than the given
		//offset)
		// -index - 1 is index of insertion point
		if (deltaIdx<0) {
			// A miss gives the insertion point directly. With starts {0,10,20,30}, offset 12 gives
			// -3, so index 2; offset 10 matches index 1 and moves on to 2.
			deltaIdx = -deltaIdx - 1;
		}
		else {
			//exact match: the matching line keeps its start,
			//so start with the next line
			++deltaIdx;
		}

        //delete lines that overlap with the start offset (i.e. 
		//lines that end past the insert offset to a max of
		//the # of elements
		while (deltaIdx>0 && deltaIdx<size &&
				(startBuffer[deltaIdx] + delta) <= offset) {
			// A line whose shifted start would fall at or before offset is swallowed by a deletion
			// and dropped. E.g. offset 10, delta -15: the line at 20 would become 5 and is
			// removed, while the line at 30 becomes 15 and stays. Index 0 is never removed.
			// heightLoss is the negative sum of the removed heights.
			heightLoss -= heightBuffer[deltaIdx];
            mLineStarts.removeElementAt(deltaIdx);
			mLineHeights.removeElementAt(deltaIdx);
			
			--size;
		} 

		// Apply the delta in unrolled batches of BATCH_SIZE
		final int BATCH_SIZE = 100;
		// Each pass below performs exactly BATCH_SIZE (100) increments, so the constant and the
		// unrolled body must change together. E.g. 250 lines to shift give 2 passes, and the tail
		// loop does the last 50.
		int batchCount = (size - deltaIdx) / BATCH_SIZE;
		for (int j = 0; j < batchCount; j++) {
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
		}

		// Shifts whatever the batches did not cover; deltaIdx already points past the batched
		// lines.
		for (i = deltaIdx; i < size; i++) {
	        startBuffer[i] += delta;
		}

		//update total characters
		mNumChars += delta;

		//invalidate the cache (too many character deltas
		//applied at once for precise cache update...)
		mCachedLineIdx=0;
		// The cached pair no longer matches the shifted starts, so it falls back to index 0 at
		// offset 0.
		mCachedLine=0;

		return heightLoss;
	}

	/**
	 * for a given line index, sets the height and strips
	 * overlapping lines.
	 *
	 * @param index the index of the line to set
	 * @param start the new start offset of the line (unused)
	 * @param end the new end offset of the line (for
	 *        stripping out overlapping lines)
	 * @param height the new height of the line
	 * @return int the height delta (for model width
	 *         adjustment).
	 */
	public synchronized int setLineInfoByIdx(int index, int start, int end,
											int height) {
		//get array pointers (quicker access and needed for
		//opeations below)
		int[] heightBuffer = mCachedHeightArray;
		// index is not range-checked and must be below size(). The start argument is never read.
		int[] startBuffer = mCachedStartArray;

		//init the height delta
		int heightDelta;
		
		int size = mLineStarts.size();

		//subtract old height; add new height
        heightDelta = height - heightBuffer[index];
		
		//proceed with update
		heightBuffer[index] = height;
		
		//strip any overlapping lines.
        while ((index+1)<size && startBuffer[index+1]<end) {
            // Lines after index that start before end are removed, and their heights come off the
            // delta. E.g. old height 12, new height 15 and one removed line of 12 give 15-12-12 =
            // -9.
            heightDelta -= heightBuffer[index+1];
            mLineStarts.removeElementAt(index+1);
			mLineHeights.removeElementAt(index+1);
			--size;
		} 

		//cache this line; later cached indices may have shifted or been removed
		mCachedLine = startBuffer[index];
		mCachedLineIdx = index;

		return heightDelta;
	}

	/**
	 * for a given character offset, outputs a delta amount to
	 * each character offset AFTER the given offset, for the
	 * PURPOSE of invalidating all starts past the offset.
	 *
	 * @param offset the offset at which to delete lines
	 * @param delta the number that is added/subtacted from all
	 *        values in the buffer.
	 */
	public synchronized void invalidateLines(int offset, int delta) {
		//get array pointer (quicker access and needed for
		//opeations below)
		int[] startBuffer = mCachedStartArray;

		int deltaIdx;
		int size = mLineStarts.size();

		//execute binary search to find the closest line at or
		//before the offset
		deltaIdx = Arrays.binarySearch(startBuffer, offset,0,size);

		//convert the index to a non-negative value
		//(preserves mod. location of line if it didn't match
		//and starts at the next line greater than the given
		//offset)
		// -index - 1 is index of insertion point; subtract 1 from
		// that to get the line containing this index.
		if (deltaIdx<0) {
			// -index-2 gives the line containing offset, as in getLineInfo. An offset before the
			// first start gives -1, which the increment below turns into 0.
			deltaIdx=-deltaIdx-2;
		}

		++deltaIdx;	//start with the line after the one containing the offset

        //delete lines that would no longer start after the
		//previous line once the delta is applied
		while (deltaIdx>0 && deltaIdx<size &&
				(startBuffer[deltaIdx] + delta) <= startBuffer[deltaIdx-1]) {
           // Drops each following line whose shifted start would not exceed the unshifted start of
           // the line before it, so the starts stay ascending. E.g. starts {0,10,20,30}, offset
           // 12, delta -15: the line at 20 (to 5) is dropped and the line at 30 becomes 15. Unlike
           // applyCharacterDelta, removed heights are not reported.
           mLineStarts.removeElementAt(deltaIdx);
		   mLineHeights.removeElementAt(deltaIdx);
			
			--size;
		}

		// Apply the delta in unrolled batches of BATCH_SIZE
		final int BATCH_SIZE = 100;
		// Same unrolled shift as applyCharacterDelta: 100 increments per pass, with the tail loop
		// below.
		int batchCount = (size - deltaIdx) / BATCH_SIZE;
		for (int j = 0; j < batchCount; j++) {
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;

			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
			startBuffer[deltaIdx] += delta;
			deltaIdx = deltaIdx + 1;
		}

		for (int i = deltaIdx; i < size; i++) {
	        startBuffer[i] += delta;
		}

		//maintain total characters
		mNumChars += delta;

		//invalidate the cache (too many character deltas
		//applied at once for precise cache update...)
		mCachedLineIdx=0;
		// The starts have moved, so the cached pair falls back to index 0 at offset 0.
		mCachedLine=0;
	}

	/**
	 *  for validating the state of the line manager;
	 *  ensures that line start entries for lines visible
	 *  on the screen are ordered properly, that the heights
	 *  are non-negative and that the starts lie within the
	 *  character count.
	 *
	 *  @param startOffset the starting offset of the layout
	 *  @param endOffset the ending offset of the layout.
	 *  @return boolean true if the current state is correct,
	 *          otherwise false.
	 */
	public synchronized boolean verifyIntegrity(int startOffset, int endOffset) {
		//get current cached array pointers
		int size = mLineStarts.size();
		int[] starts = mCachedStartArray;
		int[] heights = mCachedHeightArray;
		boolean isGood = true;

		//search for search first and last location
		int startIdx = Arrays.binarySearch(starts,startOffset,0,size);
		// Checks only the lines from the one containing startOffset up to those starting before
		// endOffset; an exact match at endOffset is excluded.
		int endIdx = Arrays.binarySearch(starts,endOffset,0,size);

		//convert the index to a non-negative value
		//(preserves mod. location of line if it didn't match
		//and starts at the next line greater than the given
		//offset)
		// -index - 1 is index of insertion point; subtract 1 from
		// that to get the line containing this index.
		if (startIdx<0) {
			startIdx=-startIdx-2;
		}

		//convert the index to a non-negative value
		// -index - 1 is index of insertion point
		if (endIdx<0) {
			endIdx=-endIdx-1;
		}

		//Sanity check size (should always be equal!!)
		Debug.debug_assert(mLineStarts.size()==mLineHeights.size(),this, "LineManager state invalid: unequal arrays!");

		//loop indicies from start to end ensuring that current line
		//start offset greater than previous line start offset, that
		//current line has a non-negative height and that it starts
		//before the end of the text
		for (int i=startIdx; isGood && i<size && i<endIdx;i++) {
			// Equal neighbouring starts fail as well as descending ones.
			if (i>0 && (starts[i-1] >= starts[i])) {
				isGood = false;
				Debug.debug_assert(false, this, "LineManager state invalid: out of order(" + i + ")");
				break;
			}
			else if (heights[i] < 0) {
				isGood = false;
				Debug.debug_assert(false, this, "LineManager state invalid: height <= 0 (" + i + ")");
				break;
			}
			else if (starts[i] >= mNumChars) {
				isGood = false;
				Debug.debug_assert(false, this, "LineManager state invalid: starts[i] >= mNumChars (" + i + ")");
				break;
			}
		}

		// Stops at the first bad line after asserting through Debug.
		return isGood;
	}
}
