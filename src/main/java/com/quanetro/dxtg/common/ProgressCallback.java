package com.quanetro.dxtg.common;

// callback interface used for updating the progress of operations
public interface ProgressCallback {
	/**
	 * update the progress indicator for the current operation
	 * @param percentComplete the % (0.0 to 1.0) that is complete
	 * @return the result reported by the receiver
	 */
	boolean updateProgress(float percentComplete);
}
