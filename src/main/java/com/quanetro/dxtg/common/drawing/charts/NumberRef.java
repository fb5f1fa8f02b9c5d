package com.quanetro.dxtg.common.drawing.charts;

/**
 * Stores numeric references which refer to a range of numeric values on a sheet
 */

public class NumberRef extends NumberLiteral
{
 /**
  * formula and binaryFormula both start null. formulaIndex is -1 until set.
  */
 public String formula;
 
 public byte[] binaryFormula;	
	
 /** Formula index. */
 public int formulaIndex = -1;
 
 /**
  * Constructor.
  */
 
 public NumberRef ()
 {
 }
}
