/*
 * Module exception that records where an error came from. The numeric and string constructors set
 * origin 1, the Throwable constructor keeps whatever origin the base class sets, and both
 * overridden lookups use this module's resources only for origin 1.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.DocsToGoException;

public class WordToGoException extends DocsToGoException
{
	public WordToGoException(int numericValue)
	{
		super(numericValue);
		mDocsToGoExceptionOrigin = 1; // module origin
	}

	public WordToGoException(String errorString)
	{
		super(errorString);
		mDocsToGoExceptionOrigin = 1; // module origin
	}
	
	public WordToGoException(Throwable exception)
	{
		super(exception);
	}
	
	
	/* protected methods
	 *************************************************************************/
	
	@Override
	protected String getInternalErrorString()
	{
		String errorString = null;
		
		// For origin 1, error -1002 becomes the internal-error string plus " (1002)" because the
		// number is negated; debugErrorString is always null here, so this branch always runs.
		if (mDocsToGoExceptionOrigin == 1)
		{
			// debug error strings are not available
			String debugErrorString = null;
			
			if (debugErrorString == null)
			{
				errorString = DocsToGoDefs.mResources.getString(R.string.STR_INTERNAL_ERROR)
						+ " (" + (-mErrorNumber) + ")";
			}
		}
		else
		{
			errorString = super.getInternalErrorString();
		}
		
		return errorString;
	}
	
	
	@Override
	protected String getResourceString()
	{
		String returnString;
		
		if (mDocsToGoExceptionOrigin == 1)
		{
			// Reads WordToGo.mResources, which must already be assigned, or this call fails.
			returnString = WordToGo.mResources.getString(mResourceId);
		}
		else
		{
			returnString = super.getResourceString();
		}
		
		return returnString;
	}
}
