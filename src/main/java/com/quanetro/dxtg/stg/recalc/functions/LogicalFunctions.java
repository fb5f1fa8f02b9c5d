/*
 * Evaluates the spreadsheet logical functions IF, AND, OR, NOT, TRUE and FALSE for the
 * recalculation engine. evaluateFunction picks a handler by function number. The handlers resolve
 * CellRef and CellArea arguments against the model through ValueUtilities. They then reduce the
 * values to a BoolValue or an ErrorValue, or, for IF, to one of its branch arguments. Numbers
 * count as true when non-zero and false when zero; AND and OR skip empty cells and text, while IF
 * and NOT accept text only when it matches the locale's true or false word.
 */
package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.stg.Locale;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

/**
 * Holds no fields and its helpers are static, so a result depends only on the model, the
 * environment and the arguments passed in.
 */
public class LogicalFunctions implements FunctionHandler {

	/*************************************************************************
	* FUNCTION  : LogicalFunctions::evaluateFunction
	* PURPOSE   : Implements the Logical functions in Excel.
	*************************************************************************/
	@Override
	public Object evaluateFunction(SheetToGoModel model,
												RecalcEnvironment environment,
												int functionNumber,
												Vector aParams) {

		Object result = null;

		// Function numbers outside the six handled cases yield ERROR_VALUE rather than an
		// exception.
		switch (functionNumber) {
			case 1:
				// IF needs at least the test and the true branch in aParams.
				result = _if(model, environment, aParams);
				break;

			case 34:
				//
				// Implementation of TRUE
				//
				result = BoolValue.TRUE;
				break;

			case 35:
				//
				// Implementation of FALSE
				//
				result = BoolValue.FALSE;
				break;

			case 36:
				//
				// Implementation of AND
				//
				result = and(model, environment, aParams);
				break;

			case 37:
				//
				// Implementation of OR
				//
				result = or(model, environment, aParams);
				break;

			// Only the first argument is passed on, so any extra ones are ignored, and an empty
			// vector makes elementAt throw.
			case 38:
				//
				// Implementation of NOT
				//
				result = not(model, environment, aParams.elementAt(0));
				break;

			default:
				result = ErrorValue.ERROR_VALUE;
				break;
		}
		return result;
	}

	/*************************************************************************
	* FUNCTION  : LogicalFunctions::and
	* PURPOSE   : Implements the and function.
	*************************************************************************/
	private static Object and(SheetToGoModel model,
										RecalcEnvironment environment,
										Vector aParams) {

		// toReturn starts true and can only be cleared, so one false or zero value anywhere
		// decides the result.
		int nParams = aParams.size();
		boolean toReturn = true;
		int numTestsPerformed = 0; // Counts the values that were actually tested (empty cells and text are skipped).
		int z;
		Object anObject;
		
		for (z = 0; z < nParams; z++) {
			anObject = aParams.elementAt(z);
			// A range is walked sheet by sheet, then row by row, then column by column, with
			// inclusive bounds; sheets 0..0, rows 2..3 and columns 1..2 visit four cells.
			if (anObject instanceof CellArea) {
				CellArea area = (CellArea)anObject;
				for (int i = area.startSheet; i <= area.endSheet; i++) {
					for (int j = area.startRow; j <= area.endRow; j++) {
						for (int k = area.startCol; k <= area.endCol; k++) {
							anObject = ValueUtilities.getValueFromCell(model, i, j, k);
							// Empty cells and text are skipped without being counted, so they
							// neither change the result nor count as a test.
							if (anObject instanceof EmptyValue || anObject instanceof String) {
								continue;
							}
							if (anObject instanceof ErrorValue) {
								// The first error in scan order is returned at once, even if an
								// earlier value was already false.
								return anObject;
							}
							if (anObject instanceof BoolValue) {
								if (!((BoolValue)anObject).mValue) {
									toReturn = false;
								}
							}
							else if (anObject instanceof DoubleValue) {
								if (((DoubleValue)anObject).mValue == 0) {
									toReturn = false;
								}
							}
							// Values of any other type are still counted here, though they leave
							// toReturn unchanged.
							numTestsPerformed++;
						}
					}
				}
			}
			else {
				// A single CellRef is replaced by its cell value, while any other argument, such
				// as a literal, is tested as it stands.
				if (anObject instanceof CellRef) {
					CellRef ref = (CellRef)anObject;
					anObject = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
				}
				
				if (anObject instanceof EmptyValue || anObject instanceof String) {
					continue;
				}
				if (anObject instanceof ErrorValue) {
					return anObject;
				}
				if (anObject instanceof BoolValue) {
					if (!((BoolValue) anObject).mValue) {
						toReturn = false;
					}
				}
				else if (anObject instanceof DoubleValue) {
					if (((DoubleValue)anObject).mValue == 0) {
						toReturn = false;
					}
				}
				numTestsPerformed++;
			}
		}
		
		// For arguments 1, an empty cell, "x" and 0, two values are tested and the 0 makes the
		// result FALSE; if every value was skipped the count stays zero and ERROR_VALUE is
		// returned.
		if (numTestsPerformed > 0) {
			if (toReturn) {
				anObject = BoolValue.TRUE;
			}
			else {
				anObject = BoolValue.FALSE;
			}
		}
		else {
			anObject = ErrorValue.ERROR_VALUE;
		}
		
		return anObject;
	}

	/*************************************************************************
	* FUNCTION  : LogicalFunctions::_if
	* PURPOSE   : Implements the if function.
	*************************************************************************/
	private static Object _if(SheetToGoModel model,
										RecalcEnvironment environment,
										Vector aParams) {

		// Element 0 is the test, and elements 1 and 2 are the true and false branches.
		Object result = aParams.elementAt(0);

		// If the test part of the if statement is a cell area, it has to be
		// reduced to a single value first.
		if (result instanceof CellArea) {
			result = ValueUtilities.getValueFromRange(model, environment, (CellArea)result);
		}
		else if (result instanceof CellRef) {
			CellRef ref = (CellRef)result;
			result = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
		}
		
		// An error in the test is passed out unchanged and neither branch is chosen.
		if (!(result instanceof ErrorValue)) {
			boolean isTrue;
			if (result instanceof String) {
				// Text is upper-cased before it is compared with the locale's true and false
				// words, and any other text makes the whole IF an error.
				String mString = ((String)result).toUpperCase();
				if (mString.equals(Locale.trueString)) {
					isTrue = true;
				}
				else if (mString.equals(Locale.falseString)) {
					isTrue = false;
				}
				else {
					result = ErrorValue.ERROR_VALUE;
					return result;
				}
			}
			else if (result instanceof DoubleValue) {
				// Any non-zero number, for example -0.5, selects the true branch.
				if (((DoubleValue)result).mValue != 0)
					isTrue = true;
				else
					isTrue = false;
			}
			else {
				isTrue = ((BoolValue)result).mValue;
			}

			if (isTrue) {
				// The chosen branch is returned exactly as the caller supplied it, without
				// resolving a CellRef or CellArea here.
				result = aParams.elementAt(1);
			}
			else {
				// With only two arguments a false test yields FALSE, as IF(0, 5) does.
				if (aParams.size() != 2) {
					result = aParams.elementAt(2);
				}
				else {
					result = BoolValue.FALSE;
				}
			}
		}
		
		return result;
	}

	/*************************************************************************
	* FUNCTION  : LogicalFunctions::not
	* PURPOSE   : Implements the not function.
	*************************************************************************/
	private static Object not(SheetToGoModel model, RecalcEnvironment environment, Object aParam) {

		Object result = aParam;

		if (result instanceof CellArea) {
			result = ValueUtilities.getValueFromRange(model, environment, (CellArea)result);
		}
		else if (result instanceof CellRef) {
			CellRef ref = (CellRef)result;
			result = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
		}
		
		// An error, whether given directly or read from a cell or range, passes through NOT
		// unchanged.
		if (result instanceof ErrorValue) {
			return result;
		}
		
		if (result instanceof String) {
			// Matching follows the same rule as IF: the text is upper-cased and compared with the
			// locale words, and any other text gives ERROR_VALUE.
			String mString = ((String)result).toUpperCase();
			
			if (mString.equals(Locale.trueString)) {
				result = BoolValue.FALSE;
			}
			else if (mString.equals(Locale.falseString)) {
				result = BoolValue.TRUE;
			}
			else {
				result = ErrorValue.ERROR_VALUE;
			}
		}
		else if (result instanceof DoubleValue) {
			// NOT(3) gives FALSE and NOT(0) gives TRUE.
			if (((DoubleValue)result).mValue != 0) {
				result = BoolValue.FALSE;
			}
			else {
				result = BoolValue.TRUE;
			}
		}
		else if (((BoolValue)result).mValue) {
			result = BoolValue.FALSE;
		}
		else {
			result = BoolValue.TRUE;
		}
		
		return result;
	}

	/*************************************************************************
	* FUNCTION  : LogicalFunctions::or
	* PURPOSE   : Implements the or function.
	*************************************************************************/
	private static Object or(SheetToGoModel model,
									RecalcEnvironment environment,
									Vector aParams) {

		int nParams = aParams.size();
		// Mirrors and: toReturn starts false and can only be set, so one true or non-zero value
		// anywhere decides the result.
		boolean toReturn = false;
		int numTestsPerformed = 0; // Counts the values that were actually tested (empty cells and text are skipped).
		int z;
		Object anObject;
		
		for (z = 0; z < nParams; z++) {
			anObject = aParams.elementAt(z);
			if (anObject instanceof CellArea) {
				CellArea area = (CellArea)anObject;
				for (int i = area.startSheet; i <= area.endSheet; i++) {
					for (int j = area.startRow; j <= area.endRow; j++) {
						for (int k = area.startCol; k <= area.endCol; k++) {
							anObject = ValueUtilities.getValueFromCell(model, i, j, k);
							if (anObject instanceof EmptyValue || anObject instanceof String) {
								continue;
							}
							if (anObject instanceof ErrorValue) {
								// As in and, the first error met is returned even if an earlier
								// value was already true.
								return anObject;
							}
							if (anObject instanceof BoolValue) {
								if (((BoolValue)anObject).mValue) {
									toReturn = true;
								}
							}
							else if (anObject instanceof DoubleValue) {
								if (((DoubleValue)anObject).mValue != 0) {
									toReturn = true;
								}
							}
							numTestsPerformed++;
						}
					}
				}
			}
			else {
				if (anObject instanceof CellRef) {
					CellRef ref = (CellRef)anObject;
					anObject = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
				}
				if (anObject instanceof EmptyValue || anObject instanceof String) {
					continue;
				}
				if (anObject instanceof ErrorValue) {
					return anObject;
				}
				if (anObject instanceof BoolValue) {
					if (((BoolValue) anObject).mValue) {
						toReturn = true;
					}
				}
				else if (anObject instanceof DoubleValue) {
					if (((DoubleValue)anObject).mValue != 0) {
						toReturn = true;
					}
				}
				numTestsPerformed++;
			}
		}
		
		// OR over only empty cells and text tests nothing and gives ERROR_VALUE; OR(0, "x", 2)
		// tests two values and gives TRUE.
		if (numTestsPerformed > 0) {
			if (toReturn) {
				anObject = BoolValue.TRUE;
			}
			else {
				anObject = BoolValue.FALSE;
			}
		}
		else {
			anObject = ErrorValue.ERROR_VALUE;
		}
		
		return anObject;
	}

}
