package com.quanetro.dxtg.common;

/**
 * Throw when a protected document is found, set the boolean to true
 * if the exception was thown due to invalid password.
 **/
public class PasswordProtectedException extends RuntimeException {
    /**
     * Stays false unless setIsInvalidPassword is called, meaning protection was found but no wrong
     * password was given.
     */
    boolean mInvalidPassword = false;
    /**
     * indicate the error is caused by an invalid password
     **/
    public void setIsInvalidPassword() {
        mInvalidPassword = true;
    }
    /**
     * return true if it was an invalid password
     **/
    public boolean isInvalidPassword() {
        return mInvalidPassword;
    }
}
