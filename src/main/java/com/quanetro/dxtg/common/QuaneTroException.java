/*
 * Runtime exception carrying one kind of error detail: a negative internal error number, a string
 * resource id, a literal message, or a wrapped exception. Each kind is tested by its own isX
 * method, and toString and getMessage check them in that fixed order, so the first one set decides
 * the text. The number and resource-id forms become text through DocsToGoDefs.mResources, and any
 * exception raised while building text falls back to a fixed malformed-exception message.
 */
package com.quanetro.dxtg.common;

import com.quanetro.docstogoapp.R;

public class QuaneTroException extends RuntimeException
{
	//-----------------------------------------------
	// Generic data
	//-----------------------------------------------
	
	protected Exception mSystemException;	// Higher level exception
	
	//-----------------------------------------------
	// Error number data
	//-----------------------------------------------
	
	protected int mErrorNumber;
	
	//-----------------------------------------------
	// Resource id data
	//-----------------------------------------------
	
	protected int mResourceId = -1;		// Use -1 to signify undefined resource
	
	//------------------------------------------
	// Error string data
	//------------------------------------------
	
	protected String mErrorString;
	
	//------------------------------------------
	// Constructors
	//------------------------------------------
	
	//---------------------------------------------------------------------------
	// For negative numbers, treat the input integer as a non-localized error-number
	// For non-negative numbers, treat the input integer as a resourceId for a localized string
	public QuaneTroException(int numericValue)
	{
		// Zero counts as non-negative, so 0 is stored as a resource id and mErrorNumber stays 0,
		// which isErrorNumber treats as unset.
		if (numericValue < 0)
		{
			mErrorNumber = numericValue;
		}
		else
		{
			mResourceId = numericValue;
		}
	}
	
	//---------------------------------------------------------------------------
	public QuaneTroException(Exception exception)
	{
		// Copies only the first kind present, in the same priority order, instead of wrapping the
		// QuaneTroException itself.
		if (exception instanceof QuaneTroException)
		{
			QuaneTroException e = (QuaneTroException)exception;
			
			if (e.isErrorNumber())
			{
				mErrorNumber = e.getErrorNumber();
			}
			else if (e.isResourceId())
			{
				mResourceId = e.getResourceId();
			}
			else if (e.isErrorString())
			{
				mErrorString = e.getErrorString();
			}
			else
			{
				// Reached when the source has none of the first three kinds set, so its wrapped
				// exception is taken, possibly null.
				mSystemException = e.getException();
			}
		}
		else
		{
			// Any other exception is kept as is, for getMessage and toString to delegate to.
			mSystemException = exception;
		}
	}
	
	//---------------------------------------------------------------------------
	public QuaneTroException(String errorString)
	{
		mErrorString = errorString;
	}
	
	//------------------------------------------
	// Methods
	//------------------------------------------
	
	//---------------------------------------------------------------------------
	public boolean isErrorNumber()
	{
		// Zero is the unset value, which is why the int constructor stores only negatives here.
		return mErrorNumber != 0;
	}
	
	//---------------------------------------------------------------------------
	public boolean isResourceId()
	{
		// -1 marks an unset resource id, which is the field's starting value.
		return mResourceId != -1;
	}
	
	//---------------------------------------------------------------------------
	public boolean isErrorString()
	{
		return mErrorString != null;
	}
	
	//------
	public boolean isException()
	{
		return mSystemException != null;
	}
	
	//---------------------------------------------------------------------------
	public int getErrorNumber()
	{
		return mErrorNumber;
	}
	
	//------
	public int getResourceId()
	{
		return mResourceId;
	}
	
	//---------------------------------------------------------------------------
	public String getErrorString()
	{
		return mErrorString;
	}
	
	//---------------------------------------------------------------------------
	public Exception getException()
	{
		return mSystemException;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String toString()
	{
		// Any exception while building the text, such as from a resource lookup, is swallowed and
		// the malformed message is returned instead.
		try
		{
			if (isErrorNumber())
			{
				return getClass().toString() + ": " + getInternalErrorString();
			}
			
			if (isResourceId())
			{
				return getClass().toString() + ": " + getResourceString();
			}
			
			if (isErrorString())
			{
				return getClass().toString() + ": " + mErrorString;
			}
			
			if (isException())
			{
				// A wrapped exception's own toString is returned without this class's name in
				// front.
				return mSystemException.toString();
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
		
		return getClass().toString() + ": " + "Malformed QuaneTroException!";
	}
	
	//---------------------------------------------------------------------------
	@Override
	public String getMessage()
	{
		String s = "Malformed QuaneTroException!";
		
		try
		{
			// Uses the same precedence as toString but without the class-name prefix; if no kind
			// is set, or a lookup throws, s keeps its default.
			s = (isErrorNumber()	? getInternalErrorString() :
				 (isResourceId() 	? getResourceString() :
				 (isErrorString()	? mErrorString :
			 	 (isException() 	? mSystemException.getMessage() : s))));
		}
		catch (Exception e)
		{
			// Do nothing
		}
		
		return s;
	}
	
	//------------------------------------------
	// Protected methods
	//------------------------------------------
	
	//---------------------------------------------------------------------------
	protected String getInternalErrorString()
	{
		String errorString = null;
		
		if (errorString == null)
		{
			// Appends the number in parentheses, so -5 gives the internal-error text followed by "
			// (-5)".
			errorString = DocsToGoDefs.mResources.getString(R.string.STR_INTERNAL_ERROR) + " (" + mErrorNumber + ")";
		}
		
		return errorString;
	}
	
	//---------------------------------------------------------------------------
	protected String getResourceString()
	{
		// Looks up mResourceId in the shared Android resources; an unknown id makes getString
		// throw, which toString and getMessage catch.
		return DocsToGoDefs.mResources.getString(mResourceId);
	}
}
