package com.quanetro.dxtg.stg.recalc.functions;

/**
 * An exception that indicates that some criteria(or a pattern within the criteria) is too long.
 */
class CriteriaTooLongException extends Exception
{
}
