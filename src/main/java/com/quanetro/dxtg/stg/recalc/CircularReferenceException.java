/*
 * Unchecked marker exception, declared as thrown by
 * RecalculationEngineThread.generateDepChainAndWait.
 */
package com.quanetro.dxtg.stg.recalc;

public class CircularReferenceException
    extends RuntimeException
{
}
