/*
 * Turns progress within one weighted chunk into overall progress for the wrapped callback. Chunks
 * are added with weights, moveToNext advances through them in order, and each update's fraction is
 * scaled by the current chunk's share of the total weight.
 */
package com.quanetro.dxtg.common;

import com.quanetro.dxtg.common.glue.IntVector;

// this class keeps a list of chunks, each is a weighted value
//  used in conjunction with progress updates (uses callback)
public class ProgressChunks implements ProgressCallback {

	private IntVector mChunks;
	private ProgressCallback mUpdater;
	private int mCurrChunkIndex;
	private int mCurrChunkStart;
	private int mTotal;

	public ProgressChunks(ProgressCallback updater) {
		mChunks = new IntVector();
		mCurrChunkIndex = 0;
		mCurrChunkStart = 0;
		mTotal = 0;
		mUpdater = updater;
	}
	
	public void reset() {
		mChunks.removeAllElements();
		mCurrChunkIndex = 0;
		mCurrChunkStart = 0;
		mTotal = 0;
		if (mUpdater != null) {
			mUpdater.updateProgress(0.0f);
		}
	}
	
	public void addChunk(int weight) {
		mChunks.addElement(weight);
		mTotal += weight;
	}
	
	/**
	 * Adds the finished chunk's weight to the running start; past the last chunk the start jumps
	 * to the total, so the report becomes 1.0.
	 */
	public boolean moveToNext() {
		if (mChunks.size() - 1 > mCurrChunkIndex) {
			mCurrChunkStart += mChunks.elementAt(mCurrChunkIndex++);
		} else {
			mCurrChunkStart = mTotal;
		}
		return updateProgress(0.0f);
	}
	
	/**
	 * With weights 1 and 3 (total 4), halfway through the second chunk reports (1 + 3 * 0.5) / 4 =
	 * 0.625.
	 */
	public boolean updateProgress(float percentComplete) {
		boolean rVal = false;
		if (mUpdater != null) {
			float totalComplete = 
				(mCurrChunkStart + mChunks.elementAt(mCurrChunkIndex) * percentComplete) / (float)mTotal; 
			rVal = mUpdater.updateProgress(totalComplete);
		}
		return rVal;
	}
}
