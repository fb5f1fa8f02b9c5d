package com.quanetro.dxtg.common;

/**
 * Status bar facade that handles multiple stages of updating
 * 
 * When a process has multiple stages, each providing its own status, 
 * it is convenient to have a control that continues the flow of updates 
 * from where the previous stage left off
 */
public class StatusUpdater implements ProgressCallback
{
	/**
	 * Locations and factors are percentages from 0 to 100. The callback always receives a fraction
	 * from 0.0 to 1.0.
	 */
	private float mStageFactor;
	private float mStageLocation;
	private float mStagePrevLocation;
	private int mStageMaxValue;
	private int mStageChunkValue;
	private int mStagePrevValue;

	private ProgressCallback mCallbackObject;

	/**
	 * Constructor
	 * 
	 * Use the callbackObject as the default callback - but call it with 
	 * its Progress method. Then call resetStatusbar to set its display 
	 * to 0.
	 */
	public StatusUpdater(ProgressCallback callbackObject)
	{
		mCallbackObject = callbackObject;
		// Resetting here shows 0 right away and loads the default max of 100 and step of 10.
		resetStatusBar();
	}

	/**
	 * Indicate that the status bar should advance by the given factor.
	 * This new factor doesn't go into effect until updateStatus is called.
	 * The last proportion remains in effect until this new factor goes into
	 * effect.
	 * 
	 * @param factor
	 *            The amount for the status bar to advance.  Ranges from 0
	 *            to 100.
	 */
	public void setStageFactor( float factor )
	{
		// correct them if necessary
		// they should take care of them on their end too...
		if ( factor < 0.0F ) factor = 0.0F;
		if ( factor > 100.0F ) factor = 100.0F;

		// change stage data
		mStageLocation += mStageFactor;
		// The callback is notified only when the location has moved more than half a percent since
		// the last notification. This throttles tiny stages.
		if ( (mStageLocation - mStagePrevLocation) > 0.5 ) 
		{
			mCallbackObject.updateProgress( mStageLocation / 100.0F );
			mStagePrevLocation = mStageLocation;
		}
		// The new factor is capped so the stage cannot pass 100. At location 80, a factor of 30
		// becomes 20.
		mStageFactor = (mStageLocation + factor > 100.0F) ? 100.0F - mStageLocation : factor;
		// A new stage restarts loop counting from 0.
		mStagePrevValue = 0;
	}

	/**
	 * Determines where the next stage will bring the progress bar.
	 * Must be called after setStageFactor has updated the progress bar 
	 * location.
	 * 
	 * @return The progress bar value (range of 0-100) that has been 
	 *         reached when the next stage is finished.
	 */
	public int getNextStageLocation()
	{
		// Truncated toward zero. A location of 33.3 plus 33.3 gives 66.
		return (int) (mStageLocation + mStageFactor);
	}

	/**
	 * This method sets up the values to be used during a processing loop.
	 * This method must be called before the loop is started in order to
	 * set initial values.
	 * 
	 * Then updateStatus should be called at regular intervals, indicating
	 * where it currently is in the process.
	 * 
	 * @param max
	 *            The process location that will result in a 100% 
	 *            complete progress bar by the end of this stage.  A more
	 *            simplified way to think of it is that this is the number
	 *            of times we'll be called by the loop.  Any number >= 0      
	 * @param outputSteps
	 *            How far the loop must advance between progress bar
	 *            updates.  Any number >= 0   
	 */
	public void setStageControlValues( int max, int outputSteps )
	{
		if ( outputSteps < 0 ) outputSteps = 0;
		if ( max < 0 ) max = 0;
		
		mStageMaxValue = max;
		mStageChunkValue = outputSteps;
		mStagePrevValue = 0;
	}

	/**
	 * Updates the progress bar, under certain conditions.
	 * 1) Did the loop advance far enough to warrant an update?
	 * 2) Does the user want to cancel the process?
	 * 
	 * @param newValue
	 *            The number of times the loop has been executed and some
	 *            percentage of the progress bar should now be filled.
	 *            This number must be <= max passed into setStageControlValues
	 *            
	 * @return Whether the the user wants to cancel the process
	 */
	public boolean updateStatus( int newValue )
	{
		//
		// Return if we don't need to update the status bar.
		//
		if ( newValue < (mStagePrevValue + mStageChunkValue) )
			return false;
		else if ( mStageMaxValue <= 0 )
			return false;
	
		// Reached only when newValue is at least one step past the last reported value and max is
		// positive, which also keeps the division away from zero. Example: location 20, factor 40,
		// max 200 and newValue 50 give 20 + 50*40/200 = 30, reported as 0.30.
		float updateProgress = mStageLocation + ((newValue * mStageFactor) / mStageMaxValue);
		boolean doCancel = mCallbackObject.updateProgress( updateProgress / 100.0F );
		mStagePrevValue = newValue;
		
		return doCancel;
	}

	/**
	 * Set the progress bar to 100%
	 */
	public void fillStatusBar()
	{
		mCallbackObject.updateProgress( 1.0F );
	}

	/**
	 * Reset the progress bar to 0%
	 */
	public void resetStatusBar()
	{
		mCallbackObject.updateProgress( 0.0F );
		
		mStagePrevLocation = 0.0F;
		mStageFactor       = 0.0F;
		mStageLocation     = 0.0F;

		mStageMaxValue     = 100;
		mStageChunkValue   = 10;
		mStagePrevValue    = 0;
	}

	/**
	 * Updates the progress bar using a straight 0.0 to 1.0 progress value.
	 * 
	 * @param progress
	 *            The progress value between 0.0 to 1.0
	 *
	 * @return Whether or not the user wants to cancel the operation.
	 */
	public boolean updateProgress( float progress )
	{
		//
		// Call updateStatus() using the appropriate parameter.
		// 

		return this.updateStatus((int) (mStageMaxValue * progress));
	}
}
