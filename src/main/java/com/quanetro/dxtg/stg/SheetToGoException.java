/*
 * Carries spreadsheet errors as a DocsToGoException. The number and message constructors tag the
 * exception with origin 2, which makes both string lookups use this package's resources. Any other
 * origin falls through to the superclass behaviour. The Throwable constructor leaves the origin as
 * the superclass sets it.
 */
package com.quanetro.dxtg.stg;

import android.content.res.Resources;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoDefs;
import com.quanetro.dxtg.common.DocsToGoException;

public class SheetToGoException extends DocsToGoException
{
  public SheetToGoException(int errorNumber)
  {
    super(errorNumber);
    // Set after super so the overrides below treat this exception as one of their own.
    mDocsToGoExceptionOrigin = 2;
  }
  
  public SheetToGoException(String errorMessage)
  {
    super(errorMessage);
    mDocsToGoExceptionOrigin = 2;
  }
  
  public SheetToGoException(Throwable throwable)
  {
    super(throwable);
  }
  
  protected String getInternalErrorString()
  {
    String errorMessage = null;
    int debugErrorId = 0;
    
    //origin 2 marks exceptions raised by SheetToGo
    if ( mDocsToGoExceptionOrigin == 2 )
    {
      if ( debugErrorId == 0 )
      {
      	Resources res = DocsToGoDefs.mResources;
      	String internalError = res.getString(R.string.STR_INTERNAL_ERROR);
      	// Appends the negated code in parentheses, so error -2003 gives the internal-error text
      	// followed by " (2003)".
      	errorMessage = new StringBuilder(internalError).append(" (").append(-1 * mErrorNumber).append(")").toString();
      }
    }
    else
    {
      errorMessage = super.getInternalErrorString();
    }
    
    return errorMessage;
  }
  
  protected String getResourceString()
  {
    String errorMessage;
    if ( mDocsToGoExceptionOrigin == 2 )
      errorMessage = SheetToGo.mResources.getString(mResourceId);
    else
      errorMessage = super.getResourceString();
    
    return errorMessage;
  }

}
