package com.quanetro.dxtg.common;

/**
 * Base interface class for any callbacks that may happen during the progress
 * of a model.
 * 
 */
public interface ModelStatusCallback
{
	/**
	 * Completion callbacks pass a Throwable instead of throwing it.
	 */
	public abstract void onOpenCompletion(Throwable t);

	public abstract void onSaveCompletion(Throwable t);

	public abstract void onModelProgress();

}
