package com.quanetro.dxtg.common;

import com.quanetro.docstogoapp.R;

public class DocsToGoException extends RuntimeException {
    static final public int EXCEPTION_ORIGIN_DTG = 0;
    static final public int EXCEPTION_ORIGIN_WTG = 1;
    static final public int EXCEPTION_ORIGIN_STG = 2;    
    static final public int EXCEPTION_ORIGIN_SSTG = 3;
    
    //
    //  Negative values are DocsToGo error numbers, others are resource ids
    //
    public DocsToGoException(int iError) {
        if(iError < 0) {
            mErrorNumber = iError;    
        }
        else {
            mResourceId = iError;
        }
        mDocsToGoExceptionOrigin = EXCEPTION_ORIGIN_DTG; //default out to DTG
    }  
    
    //
    //  Used to pass a specially formatted string
    //
    public DocsToGoException(String errorString) {
        mErrorString = errorString;
        mDocsToGoExceptionOrigin = EXCEPTION_ORIGIN_DTG; //default out to DTG
    }   
    
    //
    //  Used to pass a known Java/Android exception that has been caught
    //
    public DocsToGoException(Throwable ex) {
        
        //
        //  To prevent DocsToGoExceptions from being doubly wrapped,
        //  the wrapped exception's values are copied.  That is why
        //  the mErrorNumber, mResourceId, or mErrorString will be
        //  unset if the value of the Exception member variable
        //  is not null;
        //
        if(ex instanceof DocsToGoException) {
            DocsToGoException docsToGoException = (DocsToGoException)ex;
            
            if(docsToGoException.isErrorNumber()){
                mErrorNumber = docsToGoException.getErrorNumber();
            }
            else if (docsToGoException.isResourceId()) {
                mResourceId = docsToGoException.getResourceId();
            }
            else if (docsToGoException.isErrorString()) {
                mErrorString = docsToGoException.getErrorString();
            }
            else {
                mSystemException = docsToGoException.getException();
            }
            
            //
            //  If this DocsToGoException wraps another, the original origin 
            //  is used
            //
            mDocsToGoExceptionOrigin = docsToGoException.getDocsToGoExceptionOrigin();
            
        }
        else {
            mSystemException = ex;        
            mDocsToGoExceptionOrigin = EXCEPTION_ORIGIN_DTG; //default out to DTG
        }
    }   
     
    public boolean isErrorNumber() {
        return mErrorNumber != 0;
    }    

    public boolean isResourceId() {
        return mResourceId != -1;
    }    
    
    public boolean isErrorString(){
        return mErrorString != null;
    } 
    
    public boolean isException() {
        return mSystemException != null;
    }
    
    public int getErrorNumber() {
        return mErrorNumber;
    }
    
    public int getResourceId() {
        return mResourceId;
    }
    
    public String getErrorString() {
        return mErrorString;
    }
    
    public Throwable getException() {
        return mSystemException;
    }
    
    public int getDocsToGoExceptionOrigin(){
        return mDocsToGoExceptionOrigin;
    }
    
    public String toString() {
        try {
            if ( isErrorNumber() ) {
                String strWithError = new StringBuilder(getClass().toString()).append(": ")
                        .append(getInternalErrorString()).toString();
                return strWithError;
            } else if ( isResourceId() ) {
                return new StringBuilder(getClass().toString()).append(": ")
                        .append(getResourceString()).toString();
            } else if ( isErrorString() ) {
                return new StringBuilder(getClass().toString()).append(": ")
                        .append(mErrorString).toString();
            } else if ( isException() ) {
//                    If the mSystemException member variable is for out of memory, display the proper message.
                if ( mSystemException instanceof OutOfMemoryError ) {
                    return DocsToGoDefs.mResources.getString(R.string.STR_OUT_OF_MEMORY);
                } else {
                    return mSystemException.toString();
                }
            }
        } catch(Throwable th) {
            ;
        }
        return new StringBuilder(getClass().toString()).append(": ").append("Malformed Exampleco Exception!").toString();
    }

    public String getMessage() {
        try {
            if ( isErrorNumber() ) {
                return getInternalErrorString();
            } else if ( isResourceId() ) {
                return getResourceString();
            } else if ( isErrorString() ) {
                return mErrorString;
            } else if ( isException() ) {
                return getSystemExceptionMessage();
            }
        } catch(Throwable th) {

        }
        return "Malformed Exampleco Exception!";
    }


    //
    //  The getXXXXString methods provide a user error message in the
    //  current language, together with the error number for support.
    //
    protected String getInternalErrorString() {
        String internalErrorString = null;
        if (internalErrorString == null) {
            internalErrorString = new StringBuilder(DocsToGoDefs.mResources.getString(R.string.STR_INTERNAL_ERROR)).append(" (")
                    .append(-mErrorNumber).append(")").toString();
        }
        return internalErrorString;
    }
    
    protected String getResourceString() {
        return DocsToGoDefs.mResources.getString(mResourceId);
    }
    
    protected String getSystemExceptionMessage() {
        return mSystemException.getMessage();
    }
    
    protected int mErrorNumber;
    protected int mResourceId = -1;
    protected String mErrorString;
    protected Throwable mSystemException;
    protected int mDocsToGoExceptionOrigin;
}
