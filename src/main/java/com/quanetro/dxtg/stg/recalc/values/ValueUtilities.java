/*
 * Converts recalculation values into numbers or strings, steered by CollectConstants flags; the
 * values can be cell references, areas, or plain values. valueToDouble and valueToString first
 * reduce a CellRef or CellArea to one cell's value through getValueFromRange and getValueFromCell.
 * They then pass that value to basicValueToDouble or basicValueToString. rangeCollectNumbers and
 * rangeCollectStrings walk every cell of an area into a Vector, and getNumberArray flattens
 * function arguments into the number list that STGMath reads. A static scratch Cell and one shared
 * EmptyValue are reused across calls, and most lookup and conversion methods are synchronized on
 * the class.
 */
package com.quanetro.dxtg.stg.recalc.values;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

/**
This class contains some basic methods for helping deal with values.

These static methods concentrate the object allocation associated with
their types.
*/
public class ValueUtilities implements CollectConstants {

	/**
	 * getEmptyValue hands out this one instance, so every empty value it returns is the same
	 * object.
	 */
	private static final EmptyValue EMPTY_VALUE = new EmptyValue();

	public static DoubleValue getDoubleValue( double value ) {
		return new DoubleValue( value );
	}

	public  static EmptyValue getEmptyValue() {
		// mValue is public and writable, so it is reset to 0.0 each time the shared instance is
		// handed out.
		EMPTY_VALUE.mValue = 0.0;
		return EMPTY_VALUE;
	}

	public static BoolValue getBoolValue( boolean mValue ) {
		return mValue ? BoolValue.TRUE : BoolValue.FALSE;
	}

	public static CellRef getCellRef() {
		return new CellRef();
	}

	public static CellArea getCellArea() {
		return new CellArea();
	}

	public synchronized static DoubleValue objectToDouble( Object o ) {
		// Takes no flags and returns null for anything it cannot convert, such as errors or
		// non-numeric strings. An EmptyValue passes this first test because it extends
		// DoubleValue, so it comes back with value 0.
		if (o instanceof DoubleValue ) {
			return (DoubleValue)o;
		} else if (o instanceof BoolValue ) {
			return (((BoolValue)o).mValue) ? getDoubleValue(1) : getDoubleValue(0);
		} else if (o instanceof String && isNumberString((String)o)) {
			return getDoubleValue(Double.parseDouble((String)o));
		} else {
			return null;
		}
	}

	/** Handles unpacking of range reference into most appropriate
	 * cell reference and returns the most accurate numeric representation
	 * of the value in the cell.
	 * 
	 * An ErrorValue is returned for values that cannot be represented.
	 *
	 * @param model
	 * @param env
	 * @param val
	 * @param collectionFlags
	 * @return
	 */
	public synchronized static Object valueToDouble( SheetToGoModel model, RecalcEnvironment env, Object val, int collectionFlags ) {
		// A range is narrowed to one cell by getValueFromRange, unless COLLECT_ERROR_RANGE rejects
		// ranges outright with ERROR_VALUE.
		if (val instanceof CellArea ) {
			if ((collectionFlags & COLLECT_ERROR_RANGE) != 0) {
				return ErrorValue.ERROR_VALUE;
			} 
			val = getValueFromRange(model,env,(CellArea)val);
		} else if (val instanceof CellRef) {
			val = getValueFromCell(model,((CellRef)val).sheet,((CellRef)val).row, ((CellRef)val).col);
		}
		return basicValueToDouble( val, collectionFlags );
	}

	public synchronized static Object basicValueToDouble( Object val, int collectionFlags ) {
		// Error handling: COLLECT_ERROR_ERROR returns the error unchanged and COLLECT_ZERO_ERROR
		// turns it into 0. With neither flag set, the error becomes its type number, so ERROR_REF
		// becomes 4.0.
		if ( val instanceof ErrorValue ) {
			if ((collectionFlags & COLLECT_ERROR_ERROR) != 0) {
				return val;
			}
			if ((collectionFlags & COLLECT_ZERO_ERROR) != 0) {
				val = getDoubleValue(0);
			} else { //default
				val = getDoubleValue(((ErrorValue)val).getErrorType());
			}
		} else if ( val instanceof EmptyValue ) {
			// Without this flag, the shared EmptyValue passes through unchanged, counting as a
			// DoubleValue of 0.
			if ((collectionFlags & COLLECT_ERROR_EMPTY) != 0) {
				val = ErrorValue.ERROR_VALUE;
			} 
		} else if ( val instanceof BoolValue ) {
			if ((collectionFlags & COLLECT_ERROR_BOOL) != 0) {
				val = ErrorValue.ERROR_VALUE;
			} else  { //default
				val = ((BoolValue)val).toDouble();
			}
		} else if ( val instanceof DoubleValue ) {
			// ok, sit right there
		} else if ( val instanceof String ) {
			// COLLECT_ZERO_STR takes priority over COLLECT_ERROR_STR. The text is parsed only when
			// neither flag is set, so "12.5" gives 12.5 and "abc" gives ERROR_VALUE.
			if ((collectionFlags & COLLECT_ZERO_STR) != 0) {
				val = getDoubleValue(0);
			}
			else if ((collectionFlags & COLLECT_ERROR_STR) != 0) {
				val = ErrorValue.ERROR_VALUE;
			}
			else if (isNumberString((String)val)) {
				val = getDoubleValue(Double.parseDouble( (String)val ));
			}
			else {
				val = ErrorValue.ERROR_VALUE;
			}
		}
		else  { // any other type cannot be converted
			val = ErrorValue.ERROR_VALUE;
		}
		return val;
	}

	public synchronized static ErrorValue getNumberArray( SheetToGoModel model, Vector vals, Vector numberList ) {
		int i, count = vals.size();
       
		// reused for single cell references
		CellArea workingArea = getCellArea();
       
        // Clears numberList, then appends one DoubleValue for each number found. It returns the
        // first ErrorValue it meets, leaving numberList partly filled, or null when all arguments
        // succeed.
        numberList.removeAllElements();


		for( i = 0; i < count; i++ ){
			Object arg = vals.elementAt(i);
			if (arg instanceof String) {
				continue;
			}
			//check for booleans. If we find one, convert it to a DoubleValue.
			if (arg instanceof BoolValue){
				double dblVal = ((BoolValue)arg).mValue ? 1.0 : 0.0;
				numberList.addElement( getDoubleValue(dblVal));
			}
			else {
				if ((arg instanceof CellArea) || (arg instanceof CellRef)) {
					if (arg instanceof CellRef) {
						// Copies a CellRef into the reused workingArea as a one-cell area, so both
						// kinds of reference take the same rangeCollectNumbers path.
						workingArea.startSheet = workingArea.endSheet = ((CellRef)arg).sheet;
						workingArea.startCol = workingArea.endCol = ((CellRef)arg).col;
						workingArea.startRow = workingArea.endRow = ((CellRef)arg).row;
						arg = workingArea;
					}
					// Strings, booleans and empties inside references are skipped, and an error
					// cell stops the collection. COLLECT_IGNORE_EMPTY also clips the scan to the
					// sheet's last data row and column.
					ErrorValue errVal = rangeCollectNumbers(model,(CellArea)arg,numberList,COLLECT_IGNORE_STR|COLLECT_IGNORE_BOOL|COLLECT_ERROR_ERROR|COLLECT_IGNORE_EMPTY);
					if (errVal != null) {
						return errVal;
					}
        		}
				else {
					// A direct argument is converted with only COLLECT_ERROR_ERROR set. An error
					// argument, or any type that cannot be converted, therefore ends the whole
					// collection.
					arg = basicValueToDouble( arg, COLLECT_ERROR_ERROR );
					if ( arg instanceof ErrorValue ) {
						return (ErrorValue)arg;
					}
					numberList.addElement( arg );
        		}
			}
		}
		return null;
    }

	/**
	 * Walks the area like rangeCollectNumbers but appends basicValueToString results. Without the
	 * IGNORE or ERROR flags, an error cell is appended as its display name.
	 */
	public synchronized static ErrorValue rangeCollectStrings( SheetToGoModel model, CellArea range, Vector strings, int collectionFlags ) {
		int s,r,c;

		int startSheet = range.startSheet;
		int endSheet = range.endSheet;
		int startRow = range.startRow;
		int endRow = range.endRow;
		int startCol = range.startCol;
		int endCol = range.endCol;

		for( s = startSheet; s <= endSheet; s++ ) {
			// insure that empties aren't infinite
			if ((collectionFlags & COLLECT_IGNORE_EMPTY) != 0) {
				// The clip is recomputed from range.endRow for each sheet, so a tighter clip on
				// one sheet does not carry over to the next. For example, a requested end row of
				// 999 on a sheet whose last data row is 19 stops at 19.
				endRow = Math.min(range.endRow,model.getLastDataRow(s));
				endCol = Math.min(range.endCol,model.getLastDataColumn(s));
			}
			for( r = startRow; r <= endRow; r++ ) {
				for( c = startCol; c <= endCol; c++ ) {

					// Skip checks run in the order error, string, boolean, empty. A value that
					// none of them skips falls through to conversion.
					Object val = getValueFromCell(model,s,r,c);
					if (val instanceof ErrorValue) {
						if ((collectionFlags & COLLECT_IGNORE_ERROR) != 0) {
							continue;
						}
						else if ((collectionFlags & COLLECT_ERROR_ERROR) != 0) {
							return (ErrorValue)val;
						}
						//else turn it into a string
					} else if (val instanceof String && (collectionFlags & COLLECT_IGNORE_STR) != 0) {
						continue;
					}
					else if (val instanceof BoolValue && (collectionFlags & COLLECT_IGNORE_BOOL) != 0) {
						continue;
					}
					else if (val instanceof EmptyValue && (collectionFlags & COLLECT_IGNORE_EMPTY) != 0) {
						continue;
					}
					strings.addElement(basicValueToString(val, collectionFlags));
				}
			}
		}
		return null;
	}

	public synchronized static ErrorValue rangeCollectNumbers( SheetToGoModel model, CellArea range, Vector numbers, int collectionFlags ) {
		int s,r,c;

		int startSheet = range.startSheet;
		int endSheet = range.endSheet;
		int startRow = range.startRow;
		int endRow = range.endRow;
		int startCol = range.startCol;
		int endCol = range.endCol;

		for( s = startSheet; s <= endSheet; s++ ) {
			// insure that empties aren't infinite
			if ((collectionFlags & COLLECT_IGNORE_EMPTY) != 0) {
				endRow = Math.min(range.endRow,model.getLastDataRow(s));
				endCol = Math.min(range.endCol,model.getLastDataColumn(s));
			}
			for( r = startRow; r <= endRow; r++ ) {
				for( c = startCol; c <= endCol; c++ ) {
					Object val = getValueFromCell(model,s,r,c);
					if (val instanceof ErrorValue) {
						if ((collectionFlags & COLLECT_IGNORE_ERROR) != 0) {
							continue;
						}
						else if ((collectionFlags & COLLECT_ERROR_ERROR) != 0) {
							return (ErrorValue)val;
						}
						//else turn it into a number
					} else if (val instanceof String && (collectionFlags & COLLECT_IGNORE_STR) != 0) {
						continue;
					}
					else if (val instanceof BoolValue && (collectionFlags & COLLECT_IGNORE_BOOL) != 0) {
						continue;
					}
					else if (val instanceof EmptyValue && (collectionFlags & COLLECT_IGNORE_EMPTY) != 0) {
						continue;
					}

					// Whatever basicValueToDouble returns is appended. The list can therefore hold
					// ErrorValue objects as well as DoubleValue ones, for example an unparseable
					// string when no string flag is set.
					numbers.addElement(basicValueToDouble(val, collectionFlags));
				}
			}
		}
		return null;
	}

	/** Handles unpacking of range reference into most appropriate
	 * cell reference and returns the best String representation of the cell.
	 * 
	 * An ErrorValue is returned for values that cannot be represented.
	 *
	 * @param model
	 * @param env
	 * @param val
	 * @param collectionFlags
	 * @return
	 */
	public synchronized static Object valueToString( SheetToGoModel model, RecalcEnvironment env, Object val, int collectionFlags ) {
		if (val instanceof CellArea ) {
			if ((collectionFlags & COLLECT_ERROR_RANGE) != 0) {
				return ErrorValue.ERROR_VALUE;
			} 
			// A range is reduced to one cell in the same way as in valueToDouble before it is
			// turned into text.
			val = getValueFromRange(model,env,(CellArea)val);
		} else if (val instanceof CellRef) {
			val = getValueFromCell(model,((CellRef)val).sheet,((CellRef)val).row, ((CellRef)val).col);
		}
		return basicValueToString( val, collectionFlags );
	}

	public synchronized static Object basicValueToString( Object val, int collectionFlags ) {
		if ( val instanceof ErrorValue ) {
			if ((collectionFlags & COLLECT_ERROR_ERROR) != 0) {
				return val;
			}
			val = val.toString();
		} else if ( val instanceof EmptyValue || val instanceof String) {
			val = val.toString();
		} else if ( val instanceof BoolValue ) {
			// COLLECT_EMPTY_BOOL and COLLECT_EMPTY_NUMBER blank out booleans and numbers instead
			// of printing them.
			if ((collectionFlags & COLLECT_EMPTY_BOOL) != 0) {
				return EmptyValue.EMPTY_VALUE_STR;
			}
			val = val.toString();
		} else if ( val instanceof DoubleValue ) {
			if ((collectionFlags & COLLECT_EMPTY_NUMBER) != 0) {
				return EmptyValue.EMPTY_VALUE_STR;
			}
			val = val.toString();
		} else  { // any other type cannot be converted
			val = ErrorValue.ERROR_VALUE;
		}
		return val;
	}

	/**
	 * Retrieves the appropriate value for general reference purposes.
	 * 
	 * @param model
	 * @param env
	 * @param range
	 * @return
	 */
	public synchronized static Object getValueFromRange( SheetToGoModel model, RecalcEnvironment env, CellArea range ) {
		// A one-row range picks the column being recalculated, env.col, and a one-column range
		// picks env.row. A single cell is read directly. A two-dimensional range, or a row or
		// column that misses the current position, gives ERROR_VALUE. For example, columns 2 to 6
		// of one row, evaluated with env.col of 4, read column 4 of startSheet.
		if ( (range.startCol != range.endCol) &&
				 (range.startRow != range.endRow) ) {
			return ErrorValue.ERROR_VALUE;
		} else if ( range.startCol != range.endCol ) {
			if (range.startCol <= env.col && range.endCol >= env.col)
				return getValueFromCell(model,range.startSheet,range.startRow,env.col);
			else
				return ErrorValue.ERROR_VALUE;
		} else if ( range.startRow != range.endRow ) {
			if (range.startRow <= env.row && range.endRow >= env.row)
				return getValueFromCell(model,range.startSheet,env.row,range.startCol);
			else
				return ErrorValue.ERROR_VALUE;
		} else {
			return getValueFromCell(model,range.startSheet,range.startRow,range.startCol);
		}
	}

	/** Scratch cell reused by getValueFromCell.
	 */
	private static Cell mLocalCell = new Cell();

	public synchronized static Object getValueFromCell( SheetToGoModel model, int s, int r, int c) {
		Cell theCell = mLocalCell;
		// The one scratch Cell is overwritten on every call, which is why this method is
		// synchronized. The result is built from the Cell's type and value before the method
		// returns.
		model.getCell(s, r, c, false, theCell);
		// Every type other than the four listed yields the shared EmptyValue.
		switch (theCell.type) {
		case 2: // string, value is the string index
			return model.getString((int)theCell.value);
		case 3: // number
			return getDoubleValue(theCell.value);
		case 4: // error code
			return ErrorValue.getErrorByCode((int)theCell.value);
		case 5: // boolean
			return getBoolValue(theCell.value != 0);
		default:
			return getEmptyValue();
		}
	}

	/**
	 * Relies on Double.parseDouble, so surrounding whitespace, "NaN", "Infinity" and suffixes such
	 * as "1d" all count as numbers. A null argument throws NullPointerException, because only
	 * NumberFormatException is caught.
	 */
	public static boolean isNumberString(String dblstr) {
		boolean retval = true;
		try {
			Double.parseDouble(dblstr);
		} catch (NumberFormatException e) {
			retval = false;
		}
		return retval;
	}
}
