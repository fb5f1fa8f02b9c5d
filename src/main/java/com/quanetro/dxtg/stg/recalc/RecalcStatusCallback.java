package com.quanetro.dxtg.stg.recalc;

/**
 * Implementers will be called back by the recalculation engine to report
 * their status. 
 */
public interface RecalcStatusCallback 
{
    /**
     * Phase codes passed as status to updateRecalcStatus. Implementers compare against these
     * constants, so the two values must stay distinct.
     */
    static final public int DEP_CHAIN_GENERATION = 0;
    static final public int RECALCULATION = 1;
    /**
     * Called back by the recalc engine to provide an update on the 
     * progress of the current operation. <code>status</code> is one of
     * <code>DEP_CHAIN_GENERATION</code> or <code>RECALCULATION</code>, and
     * <code>percentComplete</code> gives the progress of that operation.
     * 
     * @return <code>true</code> if the current operation should be stopped,
     * <code>false</code> to continue.
     */
    boolean updateRecalcStatus( int status, float percentComplete );
    
    /**
     * Called back by the engine if an exception occurs during recalculation.
     * Any other exception handling should be done by the implementers of this method.
     */
    void passException( Throwable e );
}
