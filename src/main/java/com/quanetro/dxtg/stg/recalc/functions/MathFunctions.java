/*
 * Evaluates the spreadsheet math functions for the recalculation engine. evaluateFunction maps a
 * numeric function index to a private static helper and returns that helper's result object. Most
 * helpers convert each operand with ValueUtilities.valueToDouble and return any ErrorValue
 * unchanged, so an error in a referenced cell flows through to the formula. Otherwise they compute
 * with Math, MathUtilities or STGMath and wrap the double with ValueUtilities.getDoubleValue. SUM
 * and PRODUCT flatten their operands into a number list, and SUMIF walks a criteria range cell by
 * cell, matching each cell against a Criteria built from the second operand.
 */
package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.common.glue.MathUtilities;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.STGMath;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellRef;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

import java.util.Vector;

/**
 * The class holds no fields, so each result depends only on the arguments passed in and on what
 * the model and the helper classes return.
 */
public class MathFunctions implements FunctionHandler {

	/**
	 * The parameterList elements are the raw operands, such as cell references, areas or plain
	 * values. Single-operand cases read only element 0 and ignore any extra elements. Cases that
	 * call elementAt(1) need at least two operands, because Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException for a missing index.
	 */
	public Object evaluateFunction(SheetToGoModel model, RecalcEnvironment env,
			int functionIndex, Vector parameterList) {
		Object ret;
		
		switch (functionIndex) {
		case 4: // SUM
			ret = sum(model, env, parameterList);
			break;
		case 27: // ROUND
			ret = round(model, env, parameterList.elementAt(0), parameterList.elementAt(1));
			break;
		case 39: // MOD
			ret = mod(model, env, parameterList);
			break;
		case 337: // POWER
			ret = pow(model, env, parameterList);
			break;
		case 183: // PRODUCT
			ret = product(model, env, parameterList);
			break;
		case 345: // SUMIF
			ret = sumif(model, env, parameterList);
			break;
		case 22: // LN
			ret = ln(model, env, parameterList.elementAt(0));
			break;
		case 23: // LOG10
			ret = log10(model, env, parameterList.elementAt(0));
			break;
		case 21: // EXP
			ret = exp(model, env, parameterList.elementAt(0));
			break;
		case 20: // SQRT
			ret = sqrt(model, env, parameterList.elementAt(0));
			break;
		case 184: // FACT
			ret = fact(model, env, parameterList.elementAt(0));
			break;
		case 25: // INT
			ret = integer(model, env, parameterList.elementAt(0));
			break;
		case 16: // COS
			ret = cos(model, env, parameterList.elementAt(0));
			break;
		case 17: // TAN
			ret = tan(model, env, parameterList.elementAt(0));
			break;
		case 15: // SIN
			ret = sin(model, env, parameterList.elementAt(0));
			break;
		case 99: // ACOS
			ret = acos(model, env, parameterList.elementAt(0));
			break;
		case 18: // ATAN
			ret = atan(model, env, parameterList.elementAt(0));
			break;
		case 98: // ASIN
			ret = asin(model, env, parameterList.elementAt(0));
			break;
		case 97: // ATAN2
			ret = atan2(model, env, parameterList.elementAt(0), parameterList.elementAt(1));
			break;
		case 19: // PI
			ret = pi();
			break;
		case 109: // LOG
			ret = log(model,env,parameterList);
			break;
		case 197: // TRUNC
			ret = trunc(model,env,parameterList);
			break;
		case 24: // ABS
			ret = abs(model,env,parameterList.elementAt(0));
			break;
		case 342: // RADIANS
			ret = radians(model,env,parameterList.elementAt(0));
			break;
		case 343: // DEGREES
			ret = degrees(model,env,parameterList.elementAt(0));
			break;
		case 279: // EVEN
			ret = even(model,env,parameterList.elementAt(0));
			break;
		case 298: // ODD
			ret = odd(model,env,parameterList.elementAt(0));
			break;
		// An index with no case gives ERROR_VALUE, so the formula shows an error value instead of
		// raising an exception.
		default:
			ret = ErrorValue.ERROR_VALUE;
		}		
		
		return ret;
	}

	private static Object abs(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try to get abs of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		// This is the pattern most helpers follow: the conversion result is either a DoubleValue
		// or an ErrorValue. The ErrorValue is returned unchanged, and only a DoubleValue reaches
		// the cast.
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double result = Math.abs(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}

	private static Object acos(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try to get acos of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double val = ((DoubleValue)number).mValue;
			// Inputs outside [-1, 1] are rejected before MathUtilities.acos is called. For
			// example, 1.5 gives ERROR_NUM, while exactly 1 and -1 are still accepted.
			if (val < -1 || val > 1) {
				retValue = ErrorValue.ERROR_NUM;
			} else {
				double result = MathUtilities.acos(val);
				retValue = ValueUtilities.getDoubleValue(result);
			}
		}
				
		return retValue;
	}

	private static Object asin(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try to get asin of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double val = ((DoubleValue)number).mValue;
			// This is the same domain guard as acos: only values in [-1, 1] reach
			// MathUtilities.asin.
			if (val < -1 || val > 1) {
				retValue = ErrorValue.ERROR_NUM;
			} else {
				double result = MathUtilities.asin(val);
				retValue = ValueUtilities.getDoubleValue(result);
			}
		}
				
		return retValue;
	}

	private static Object atan(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try to get atan of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double result = MathUtilities.atan(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}
	
	private static Object atan2(SheetToGoModel model, RecalcEnvironment env,
			Object operand1, Object operand2) {
		// Both operands are converted before either is checked. When both fail, the error from the
		// first operand is the one returned.
		Object x = ValueUtilities.valueToDouble(model, env, operand1, 256);
		Object y = ValueUtilities.valueToDouble(model, env, operand2, 256);
		Object retVal = null;
		
		if (x instanceof ErrorValue) {
			retVal = x;
		} else if (y instanceof ErrorValue) {
			retVal = y;
		} else {
			DoubleValue xVal = (DoubleValue)x;
			DoubleValue yVal = (DoubleValue)y;
			// Check for 0, 0 which isn't allowed.
			if (xVal.mValue == 0 && yVal.mValue == 0) {
				retVal = ErrorValue.ERROR_DIV0;
			} else {
				// The first operand is treated as x and the second as y, and MathUtilities.atan2
				// receives y first. Swapping these arguments would mirror every result about the
				// diagonal.
				retVal = ValueUtilities.getDoubleValue(
						MathUtilities.atan2(yVal.mValue, xVal.mValue));
			}
		}
		
		return retVal;
	}

	private static Object cos(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try to get cos of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double result = Math.cos(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}

	private static Object degrees(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// translate radians/degrees if not an error
		Object value = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value instanceof ErrorValue) {
			retValue = value;
		} else {
			// A radian value is scaled by 180/π, so an input of Math.PI gives 180.
			retValue = ValueUtilities.getDoubleValue(((DoubleValue)value).mValue * (180.0 / Math.PI));
		}
		
		return retValue;
	}

	private static Object even(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try even of operand.
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double val = ((DoubleValue)number).mValue;
			int sign = 1;
			// Record whether negative
			if (val < 0) {
				val = -val;
				sign = -1;
			}
			// Round up
			val = Math.ceil(val);
			// If even, we're done
			if (val % 2 == 0) {
				if (((DoubleValue)number).mValue > val) {
					val = sign*(val+2);
				} else {
					val = sign*val;
				}
			} else {
				// Else round up - if positive, up by 1, if negative, down by 1
				val = sign*(val+1);
			}

			retValue = ValueUtilities.getDoubleValue(val);
		}
				
		return retValue;
	}

	private static Object exp(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try exp of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			// This follows the same conversion-and-error pattern, using MathUtilities.exp for the
			// power of e.
			double result = MathUtilities.exp(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}

	private static Object fact(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object ret;
		Object number;
		
		number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			ret = number;
		} else {
			int maxFact = 171; // 170! is the largest calculable:  greater will cause overflow
			double num = ((DoubleValue)number).mValue;
			// The check runs on the raw value before STGMath.fakeTrunc is applied. Negatives and
			// anything at or above maxFact are rejected with ERROR_NUM.
			if (num >= maxFact || num < 0.0) {
				ret = ErrorValue.ERROR_NUM;
			} else { // number is non-negative and less than maxFact
				num = STGMath.fakeTrunc(num);
				double factorial = 1;
				// The loop multiplies downward until num reaches 1. For a value of 5 after
				// STGMath.fakeTrunc, it multiplies 5, 4, 3 and 2, giving 120. Values of 0 and 1
				// skip the loop and give 1.
				while (num - 1 > 0) {
					factorial *= num;
					num--;
				}
				ret = ValueUtilities.getDoubleValue(factorial);
			}
		}
		
		return ret;
	}

	private static Object integer(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try floor on operand
		Object value = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value instanceof ErrorValue) {
			retValue = value;
		} else {
			// Math.floor rounds toward negative infinity, so INT(-2.5) gives -3, not -2.
			retValue = ValueUtilities.getDoubleValue(Math.floor(((DoubleValue)value).mValue));
		}
		
		return retValue;
	}

	private static Object ln(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try log
		Object value = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value instanceof ErrorValue) {
			retValue = value;
		} else {
			// Zero and negative inputs give ERROR_NUM before MathUtilities.log is reached.
			if (((DoubleValue)value).mValue <= 0) {
				retValue = ErrorValue.ERROR_NUM;
			} else {
				retValue = ValueUtilities.getDoubleValue(MathUtilities.log(((DoubleValue)value).mValue));
			}
		}
				
		return retValue;
	}

	private static Object log10(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try log
		Object value = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value instanceof ErrorValue) {
			retValue = value;
		} else {
			if (((DoubleValue)value).mValue <= 0) {
				retValue = ErrorValue.ERROR_NUM;
			} else {
				// The base-10 logarithm is taken as a change of base, ln(x) / ln(10). An input of
				// 1000 gives about 3, subject to floating-point rounding.
				double result = MathUtilities.log(((DoubleValue)value).mValue) / MathUtilities.log(10.0);
				retValue = ValueUtilities.getDoubleValue(result);
			}
		}
				
		return retValue;
	}

	private static Object log(SheetToGoModel model, RecalcEnvironment env,
			Vector operandList) {
		Object retValue;
		Object value;
		Object number;
		Object base;
		
		// Get log of number
		value = operandList.elementAt(0);
		number = ValueUtilities.valueToDouble(model, env, value, 256);
		if (number instanceof ErrorValue) {
			return number;
		}
		
		double log = ((DoubleValue)number).mValue;
		// Get base, defaults to 10
		double base_value = 10;
		// The base operand is read only when a second operand exists. Its error is returned before
		// the number's range is checked, so LOG(-1, "x")-style input reports the base error.
		if (operandList.size() > 1) {
			base = operandList.elementAt(1);
			base = ValueUtilities.valueToDouble(model, env, base, 256);
			if (base instanceof ErrorValue) {
				return base;
			}
			base_value = ((DoubleValue)base).mValue;
		} 
		
		// Base 1 is rejected because ln(1) is 0 and would be the divisor. A non-positive base or
		// number has no real logarithm. For example, LOG(8, 2) computes ln 8 / ln 2, which gives
		// 3.
		if (base_value == 1 || base_value <= 0 || log <= 0){
			retValue = ErrorValue.ERROR_NUM;
		} else {
			log = MathUtilities.log(log);
			double base_log = MathUtilities.log(base_value);
			retValue = ValueUtilities.getDoubleValue(log/base_log);
		}
		return retValue;
	}
	
	private static Object mod(SheetToGoModel model, RecalcEnvironment env,
			Vector operandList) {
		Object value1;
		Object value2;
		
		// Get first value
		Object operand = operandList.elementAt(0);
		value1 = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value1 instanceof ErrorValue) {
			return value1;
		}
		
		// Get second value
		operand = operandList.elementAt(1);
		// The second operand is converted only after the first succeeds, so the first operand's
		// error takes priority.
		value2 = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value2 instanceof ErrorValue) {
			return value2;
		}
		
		// mod(number, 0) is not allowed
		if (((DoubleValue)value2).mValue == 0) {
			return ErrorValue.ERROR_DIV0;
		}
		
		// Perform mod operation
		// mod(0,d) is 0.
		double currResult = Math.abs(((DoubleValue)value1).mValue);
		double factor = Math.abs(((DoubleValue)value2).mValue);
		// The remainder is computed on magnitudes, and the signs are then corrected. Traces:
		// MOD(-7, 3) gives 7 % 3 = 1; the signs differ, giving 3 - 1 = 2. MOD(7, -3) gives 1, then
		// 2, then negated to -2. MOD(-7, -3) gives 1 with matching signs, negated to -1. MOD(6, 3)
		// gives 0 and skips all sign handling.
		currResult = currResult % factor;
		// Need to modify value if sign is different
		if (currResult > 0) {
			boolean value1Sign = (((DoubleValue)value1).mValue < 0) ? true : false; 
			boolean value2Sign = (((DoubleValue)value2).mValue < 0) ? true : false;
			if (value1Sign != value2Sign) {
				// Since signs are different, subtract from the factor for the true mod
				currResult = factor - currResult;
			}
			// Result takes the sign of the second operand
			if (((DoubleValue)value2).mValue < 0) {
				currResult *= -1;
			}
		}
		
		return ValueUtilities.getDoubleValue(currResult);
	}

	private static Object odd(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try odd of operand.
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double val = ((DoubleValue)number).mValue;
			int sign = 1;
			// Record whether negative
			if (val < 0) {
				val = -val;
				sign = -1;
			}
			// Round up
			val = Math.ceil(val);
			// If odd, we're done
			if (val % 2 == 1) {
				if (((DoubleValue)number).mValue > val) {
					val = sign*(val+2);
				} else {
					val = sign*val;
				}
			} else {
				// Else round up - if positive, up by 1, if negative, down by 1
				val = sign*(val+1);
			}
			retValue = ValueUtilities.getDoubleValue(val);
		}
				
		return retValue;
	}

	private static Object pi() {
		double pi = Math.PI;
		
		return ValueUtilities.getDoubleValue(pi);
	}

	private static Object pow(SheetToGoModel model, RecalcEnvironment env,
			Vector list) {
		Object retValue;
		Object value1;
		Object value2;
		
		// If the list count isn't 2, then it's invalid
		if (list.size() != 2) {
			retValue = ErrorValue.ERROR_VALUE;
		} else {
			// First operand
			Object operand = list.elementAt(0);
			// Both operands are converted before the error checks, so the first operand's error is
			// reported when both fail.
			value1 = ValueUtilities.valueToDouble(model, env, operand, 
					256);
			
			// Second operand
			operand = list.elementAt(1);
			value2 = ValueUtilities.valueToDouble(model, env, operand, 
					256);
			
			if (value1 instanceof ErrorValue) {
				retValue = value1;
			} else if (value2 instanceof ErrorValue) {
				retValue = value2;
			} else {
				// Both operands are values, now see if ok to run function
				double param1 = ((DoubleValue)value1).mValue;
				double param2 = ((DoubleValue)value2).mValue;
				// Only these combinations reach STGMath.calcPow: a positive base with any
				// exponent, a zero base with a positive exponent, or a negative base with a
				// whole-number exponent. For example, POWER(-2, 3) is computed, while POWER(-8,
				// 0.5) falls through to the error branch.
				if (param1 > 0
						|| (param1 == 0 && param2 > 0)
						|| (param1 < 0 && param2 == Math.floor(param2)) ) {
					// Ok to run function
					double result = STGMath.calcPow(param1, param2);
					retValue = ValueUtilities.getDoubleValue(result);
				} else {
					// A zero base with a negative exponent gives ERROR_DIV0, for example POWER(0,
					// -1). POWER(0, 0) and a negative base with a fractional exponent both give
					// ERROR_VALUE.
					if (param1 == 0 && param2 != 0) {
						retValue = ErrorValue.ERROR_DIV0;
					} else {
						retValue = ErrorValue.ERROR_VALUE;
					}
				}
			}
		}
		
		return retValue;
	}

	private static Object product(SheetToGoModel model, RecalcEnvironment env,
			Vector list) {
		Object ret;
		Vector numberList = new Vector();

		// getNumberArray fills numberList from the operands and returns null on success or an
		// error object otherwise. Only a fully converted list is passed to STGMath.product.
		Object error = ValueUtilities.getNumberArray(model, list, numberList);
		if(error != null) { // Bad operand, return error value
			ret = error;
		} else {
			ret = STGMath.product(numberList);
		}
		
		return ret;		
	}

	private static Object radians(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// translate radians/degrees if not an error
		Object value = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (value instanceof ErrorValue) {
			retValue = value;
		} else {
			// Degrees are scaled by π/180, so an input of 180 gives Math.PI.
			retValue = ValueUtilities.getDoubleValue(((DoubleValue)value).mValue * (Math.PI / 180.0));
		}
		
		return retValue;
	}

	private static Object round(SheetToGoModel model, RecalcEnvironment env,
			Object operand1, Object operand2) {
		Object retValue;
		double value1;
		double value2;
		
		// Get value of number
		Object number = ValueUtilities.valueToDouble(model, env, operand1, 256);
		if (number instanceof ErrorValue) {
			return number;
		}
		
		value1 = ((DoubleValue)number).mValue;
		
		// Get number of digits
		number = ValueUtilities.valueToDouble(model, env, operand2, 256);
		if (number instanceof ErrorValue) {
			return number;
		}

		value2 = ((DoubleValue)number).mValue;
		
		// Round number to the requested number of digits
		double result;
		// The cast drops any fraction toward zero, so 2.9 digits counts as 2 and -1.5 counts as
		// -1. The value is scaled by STGMath.pow10 of that count, passed to STGMath.fakeRound,
		// then divided by the same multiplier to undo the scaling.
		int numDigits = (int)value2;
		double multiplier = STGMath.pow10(numDigits);
		result = STGMath.fakeRound(value1 * multiplier);
		result /= multiplier;

		retValue = ValueUtilities.getDoubleValue(result);
				
		return retValue;
	}

	private static Object sin(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try a sin of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			double result = Math.sin(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}

	private static Object sum(SheetToGoModel model, RecalcEnvironment env,
			Vector list) {
		Object ret;
		Vector numberList = new Vector();

		// This uses the same flattening as product. An error from any operand stops the sum and is
		// returned as is.
		Object error = ValueUtilities.getNumberArray(model, list, numberList);
		if(error != null) { // Bad operand, return error value
			ret = error;
		} else {
			ret = STGMath.sum(numberList);
		}
		
		return ret;		
	}

	private static Object sumif(SheetToGoModel model, RecalcEnvironment env,
			Vector list) {
		Object ret;
		Vector sumlist = new Vector();
		// The first operand is the criteria range. A single CellRef is widened into a one-cell
		// CellArea from ValueUtilities.getCellArea, so the code below can treat both forms alike.
		Object crange = list.elementAt(0);
		CellArea range; // hold the cell range for criteria
		if(crange instanceof CellRef) { // criteria is a cell reference
			range = ValueUtilities.getCellArea();
			range.startSheet = range.endSheet = ((CellRef)crange).sheet;
			range.startRow = range.endRow = ((CellRef)crange).row;
			range.startCol = range.endCol = ((CellRef)crange).col;
		} else if(crange instanceof CellArea) {
			range = (CellArea)crange;
		} else { // we got a weirdo cell range for the criteria
			// Any other operand type gives 0 rather than an error value.
			ret = ValueUtilities.getDoubleValue(0.0);
			return ret;
		}
		// sheets must be equal
		if(range.startSheet != range.endSheet) {
			ret = ErrorValue.ERROR_VALUE;
			return ret;
		}
		CellArea srange; // hold the cell range for summing
		// The second operand supplies the criterion. A cell reference reads that cell's value, an
		// area is resolved with getValueFromRange using env, and any other value is used directly.
		crange = list.elementAt(1);
		Object currVal;
		if(crange instanceof CellRef) {
			currVal = ValueUtilities.getValueFromCell(model, ((CellRef)crange).sheet, ((CellRef)crange).row, ((CellRef)crange).col);
		} else if(crange instanceof CellArea) {
			currVal = ValueUtilities.getValueFromRange(model, env, (CellArea)crange);
		} else {
			// use the criteria value as given
			currVal = crange;
		}
		Criteria crit;
		try {
			crit = new Criteria(model, env, currVal);
		} catch (CriteriaTooLongException e) {
			// A CriteriaTooLongException from the Criteria constructor is reported as ERROR_VALUE
			// instead of propagating.
			ret = ErrorValue.ERROR_VALUE;
			return ret;
		}
		// The third operand, when present, is the sum range. Without it, srange is the criteria
		// range itself, so matching cells sum their own numbers.
		if(list.size() > 2) { 
			crange = list.elementAt(2);
			if(crange instanceof CellRef) { // sum range is a cell reference
				srange = ValueUtilities.getCellArea();
				srange.startSheet = srange.endSheet = ((CellRef)crange).sheet;
				srange.startRow = srange.endRow = ((CellRef)crange).row;
				srange.startCol = srange.endCol = ((CellRef)crange).col;
			} else if(crange instanceof CellArea) {
				srange = (CellArea)crange;
			} else { // we got a bogus cell range for the sum
				ret = ValueUtilities.getDoubleValue(0.0);
				return ret;
			}
			// sheets must be equal
			if(srange.startSheet != srange.endSheet) {
				ret = ErrorValue.ERROR_VALUE;
				return ret;
			}
			// force range of both sums to match
			srange.endSheet = srange.startSheet;
			// The sum range keeps its top-left cell but takes the criteria range's shape. For
			// example, criteria A1:A5 (5 rows, 1 column) with a sum range of B1:B2 becomes B1:B5,
			// so every criteria cell has a partner at the same offset.
			srange.endRow = srange.startRow + range.getNumRows() - 1;
			srange.endCol = srange.startCol + range.getNumColumns() - 1;
		} else {
			srange = range;
		}
		
		int rows = range.getNumRows();
		int cols = range.getNumColumns();
		// rows and cols are cut so that no sum-range index reaches MAX_ROW_COUNT or
		// MAX_COLUMN_COUNT. For example, a sum range starting at MAX_ROW_COUNT - 2 with 5 criteria
		// rows loops over only 2 rows. Criteria cells beyond that cut are skipped as well.
		if (srange.startRow + rows -1 >= SheetToGoFile.MAX_ROW_COUNT){
			rows = SheetToGoFile.MAX_ROW_COUNT - srange.startRow;
		}
		if (srange.startCol + cols - 1 >= SheetToGoFile.MAX_COLUMN_COUNT){
			cols = SheetToGoFile.MAX_COLUMN_COUNT - srange.startCol;
		}
		for(int i = 0; i < rows; i++) { // iterate over range and set sumlist to only sum those that match
			// search criteria
			for(int j = 0; j < cols; j++) { 
				// Each criteria cell is read at offset (i, j) from the range's top-left. On a
				// match, the sum-range cell at the same offset is fetched next.
				Object value = ValueUtilities.getValueFromCell(model, range.startSheet, range.startRow + i, range.startCol + j);
				// empty values never match
				if(!(value instanceof EmptyValue) && crit.meetsCriteria(value)) {
					// passed, add value from sum range to sumlist, assume sum range has only one sheet
					value = ValueUtilities.getValueFromCell(model, srange.startSheet, srange.startRow + i, srange.startCol + j);
					// only numeric cells are summed
					if(value instanceof DoubleValue) {
						// Only DoubleValue cells are collected, so text, empty and error cells in
						// the sum range add nothing.
						sumlist.addElement(value);
					}
				}
			}
		} // loop
		
		// now sumlist holds the cells to sum
		ret  = STGMath.sum(sumlist);
		return ret;
	}

	private static Object sqrt(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try sqrt of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			// Negative inputs give ERROR_NUM; zero is allowed and gives 0.
			if (((DoubleValue)number).mValue < 0) {
				retValue = ErrorValue.ERROR_NUM;
			} else {
				double result = Math.sqrt(((DoubleValue)number).mValue);
				retValue = ValueUtilities.getDoubleValue(result);
			}
		}
				
		return retValue;
	}

	private static Object tan(SheetToGoModel model, RecalcEnvironment env,
			Object operand) {
		Object retValue;
		// Try a tan of operand
		Object number = ValueUtilities.valueToDouble(model, env, operand, 256);
		if (number instanceof ErrorValue) {
			retValue = number;
		} else {
			// As with sin and cos, Math.tan takes its argument in radians.
			double result = Math.tan(((DoubleValue)number).mValue);
			retValue = ValueUtilities.getDoubleValue(result);
		}
				
		return retValue;
	}
	
	private static Object trunc(SheetToGoModel model, RecalcEnvironment env,
			Vector operandList) {
		Object retValue;
		Object value;
		Object number;
		Object digits;
		
		// Get truncated value from number
		value = operandList.elementAt(0);
		number = ValueUtilities.valueToDouble(model, env, value, 256);
		if (number instanceof ErrorValue) {
			return number;
		}
		
		double truncatedNum = ((DoubleValue)number).mValue;
		
		// Get number of digits, defaults to 0
		int numDigits = 0;
		// The digits operand is read only when present. An error in the number has already
		// returned before this point, so that error takes priority.
		if (operandList.size() > 1) {
			digits = operandList.elementAt(1);
			digits = ValueUtilities.valueToDouble(model, env, digits, 256);
			if (digits instanceof ErrorValue) {
				return digits;
			}
			numDigits = (int)((DoubleValue)digits).mValue;
		} 
		
		// trunc the number.
		double multiplier = STGMath.pow10(numDigits);
		// This follows the same scale, adjust and unscale sequence as round, but uses
		// STGMath.fakeTrunc. The digit count defaults to 0 and is cast to int, so 2.7 counts as 2.
		truncatedNum = STGMath.fakeTrunc(truncatedNum * multiplier)/multiplier;
		retValue = ValueUtilities.getDoubleValue(truncatedNum);
		
		return retValue;
	}

}
