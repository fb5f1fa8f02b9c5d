/*
 * Evaluates the spreadsheet functions CHOOSE, ROWS, COLUMNS, VLOOKUP, HLOOKUP, INDEX and MATCH
 * during recalculation. evaluateFunction picks a private static evaluator by numeric function id
 * and hands it the model, the environment and the raw parameter vector. VLOOKUP, HLOOKUP and MATCH
 * first turn cell references and areas into single values through ValueUtilities. They then call
 * findMatch to scan one row or column, and findMatch uses lookupCompare to order values of mixed
 * types. Each evaluator returns a value read from the model, a DoubleValue count or position, or
 * an ErrorValue constant, and no state is kept between calls.
 */
package com.quanetro.dxtg.stg.recalc.functions;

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
 * Stateless handler: every evaluator is static and reads cells only through ValueUtilities, so one
 * instance can serve any number of recalculations.
 */
public class LookupFunctions implements FunctionHandler 
{
	// Constants ////////////////////////////////////////////////////////////////////
	public static final int DIRECTION_NOTSET = -1;
	public static final int DIRECTION_HORIZONTAL = 0;
	public static final int DIRECTION_VERTICAL = 1;
	
	// Match types
	public static final int LOOKUP_NOTSET = -1;
	/**
	 * Results of lookupCompare, giving how the lookup value relates to a cell value. LOOKUP_EQUAL
	 * and LOOKUP_LESS also serve as findMatch lookup types: 0 means exact and 1 or more means
	 * ascending approximate, while MATCH additionally passes -1 for descending.
	 */
	public static final int LOOKUP_EQUAL = 0;	
	public static final int LOOKUP_LESS = 1;	
	public static final int LOOKUP_GREATER = 2;	
	public static final int LOOKUP_MISMATCH = 3;	


	/** 
	 * Evaluate the function.
	 * @param functionId the id of the function.
	 * @param parameterList a list of parameters.
	 * @return the result value.
	 */
	@Override
	public Object evaluateFunction(
			SheetToGoModel model,
			RecalcEnvironment env,
			int functionId,
			Vector parameterList)
	{
		Object result;
		// ROWS and COLUMNS read element 0 directly, so the caller must supply at least one
		// parameter or Vector throws ArrayIndexOutOfBoundsException; unknown ids yield
		// ERROR_VALUE.
		switch(functionId)
		{
			case 100: result = choose(model, env, parameterList); break; // CHOOSE
			
			case 76: result = rows(model, env, parameterList.elementAt(0)); break; // ROWS
			case 77: result = columns(model, env, parameterList.elementAt(0)); break; // COLUMNS
			case 102: result = vLookup(model, env, parameterList); break; // VLOOKUP
			case 101: result = hLookup(model, env, parameterList); break; // HLOOKUP
			case 29: result = index(model, env, parameterList); break; // INDEX
			case 64: result = match(model, env, parameterList); break; // MATCH
			default: result = ErrorValue.ERROR_VALUE; break;
		}
		
		return result;
	}

	/** 
	 * Evaluate the CHOOSE function.
	 */
	private static Object choose(SheetToGoModel model,
			 					  RecalcEnvironment env, 
			 					  Vector params)
	{
		Object result = null;
		
		// Handle index_num
		result = ValueUtilities.valueToDouble(model, env, params.elementAt(0), 256);
		// Any result of valueToDouble that is not an ErrorValue is treated as a DoubleValue.
		if (!(result instanceof ErrorValue))
		{
			// The cast truncates toward zero, so an index_num of 2.9 selects choice 2.
			int index = (int) ((DoubleValue) result).mValue;
		
			// Element 0 is index_num itself, so the valid choices are 1 to size-1; for
			// CHOOSE(2,"a","b") the size is 3 and "b" is returned as the raw parameter, not
			// resolved further.
			if ((index < 1) || (index > params.size() - 1))
				result = ErrorValue.ERROR_VALUE;
			else
				result = params.elementAt(index);			
		}

		return result;
	}
	
	/** 
	 * Evaluate the COLUMNS function.
	 */
	private static Object columns(SheetToGoModel model,
			 					  RecalcEnvironment env, 
			 					  Object param)
	{
		double result = 0;

		if (param instanceof CellArea)
		{
			CellArea area = (CellArea) param;
			// Math.abs makes the count independent of corner order; startCol 2 and endCol 5 give
			// 4.
			result = Math.abs(area.endCol - area.startCol) + 1;
		}
		else if ((param instanceof String) || (param instanceof BoolValue))
		{
			return ErrorValue.ERROR_VALUE;
		}
		else
		{
			// Any other single operand, such as a number or a cell reference, counts as one
			// column.
			result = 1;  
		}

		return ValueUtilities.getDoubleValue(result);
	}	
	
	/** 
	 * Evaluate the HLOOKUP function.
	 */
	private static Object hLookup(SheetToGoModel model,
			 						RecalcEnvironment env, 
			 						Vector params)
	{
		int numRows;
		Object result = null;
		
		// Check inputs and set defaults.
		if (params.size() < 3)
			return ErrorValue.ERROR_REF;
		
		// Handle lookup_value.
		int rowIndexNum = 0;
		boolean rangeLookup = true;
		// rowIndexNum is 0 here, so this reads the first parameter, lookup_value; the row number
		// itself is parsed later into rowIndexNum1.
		Object lookupValue = params.elementAt(rowIndexNum);
		
		// An area is reduced to one value with the environment's help, and a cell reference is
		// read directly, so the empty and error checks below see the resolved value.
		if (lookupValue instanceof CellArea)
		{
			lookupValue = ValueUtilities.getValueFromRange(model, env, (CellArea) lookupValue);
		}
		else if (lookupValue instanceof CellRef)
		{
			CellRef curCell = (CellRef) lookupValue;
			
			lookupValue = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);				
		}
		
		if (lookupValue instanceof EmptyValue)
		{
			/* Empty lookup values are interpreted as N/A. */
			return ErrorValue.ERROR_NA;
		}
		else if (lookupValue instanceof ErrorValue)
		{
			/* Errors are dealt with first as they might include a REF error. */
			return lookupValue;
		}
		
		// Handle table_array.
		CellArea tableArray = null;
		Object param = params.elementAt(1);
		
		if (param instanceof CellArea)
		{
			tableArray = (CellArea) param;
		}
		else if (param instanceof CellRef)
		{
			// A single cell is searched as a 1x1 table; its value is read first only so that an
			// error stored in it is returned as the result.
			CellRef curCell = (CellRef) params.elementAt(1);
			Object val = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);
			if (val instanceof ErrorValue)
				return val;
			CellArea curCellArea = new CellArea();
			curCellArea.startSheet = curCell.sheet;
			curCellArea.endSheet = curCell.sheet;
			curCellArea.startRow = curCell.row;
			curCellArea.endRow = curCell.row;
			curCellArea.startCol = curCell.col;
			curCellArea.endCol = curCell.col;
			tableArray = curCellArea;
		}
		else
		{
			// Any other table_array type is rejected, but an error value is passed through
			// unchanged.
			if (param instanceof ErrorValue)
				return param;
			else
				return ErrorValue.ERROR_NA;
		}
		
		boolean outsideArray = false;
		if (tableArray != null)
		{
			// numRows is the table height; rows 3 to 7 give 5.
			numRows = tableArray.endRow - tableArray.startRow + 1;
		}
		else
		{
			return ErrorValue.ERROR_NA;
		}
		
		// Handle row_index_num.
		int rowIndexNum1;
		// The row index is truncated like every other numeric argument, so 2.7 becomes 2.
		Object val = ValueUtilities.valueToDouble(model, env, params.elementAt(2), 256);
		if (val instanceof ErrorValue)
			return val;
		else
			rowIndexNum1 = (int) ((DoubleValue) val).mValue;
		
		// An index past the table gives ERROR_REF and zero or a negative index gives ERROR_VALUE;
		// in both cases the search is skipped. A 3-row table with index 4 gives #REF.
		if (rowIndexNum1 > numRows)
		{
			outsideArray = true;
			result = ErrorValue.ERROR_REF;
		}
		else if (rowIndexNum1 <= 0)
		{
			result = ErrorValue.ERROR_VALUE;
			outsideArray = true;			
		}

		if (!outsideArray)
		{
			// Handle range lookup (optional).
			if (params.size() >= 4)
			{
				// Only a BoolValue or a DoubleValue changes range_lookup; any other type keeps the
				// default of true.
				param = params.elementAt(3);
				if (param instanceof BoolValue)
				{
					rangeLookup = ((BoolValue) param).mValue;
				}
				else if (param instanceof DoubleValue)
				{
					double doubleVal = ((DoubleValue) param).mValue;
					// Any nonzero number means true, so -1 enables range lookup and only 0
					// disables it.
					rangeLookup = (doubleVal == 0) ? false:true;
				}		
			}
			
			// Range lookup asks findMatch for the last ascending entry not greater than the lookup
			// value; otherwise it asks for an exact match.
			int lookupType = rangeLookup ? LOOKUP_LESS:LOOKUP_EQUAL;
			
			// Find the lookup value.
			int matchCol = findMatch(lookupValue, tableArray, lookupType, 1, model, DIRECTION_HORIZONTAL) + 1;
			
			if (matchCol <= 0)
			{
				result = ErrorValue.ERROR_NA;
			}
			else
			{
				// With startRow 10, startCol 5, row index 3 and match column 2, the value comes
				// from row 12, column 6.
				result = ValueUtilities.getValueFromCell(
						model, 
						tableArray.startSheet, 
						tableArray.startRow + rowIndexNum1 - 1,
						matchCol + tableArray.startCol - 1);
			}
		}
		
		return result;
	}

	/** 
	 * Evaluate the INDEX function.
	 */
	private static Object index(SheetToGoModel model,
			 					RecalcEnvironment env, 
			 					Vector params)
	{
		// Column and area default to 1, so INDEX(ref,row) reads from the first column.
		int areaNum = 1;
		int rowNum, colNum = 1;
		int curRows, curCols;
		Object value;
		
		if (params.size() < 2)
			return ErrorValue.ERROR_REF;

		// row_num is converted before the reference is examined, so an error in it wins over any
		// problem with the reference.
		value = ValueUtilities.valueToDouble(model, env, params.elementAt(1), 256);
		if (value instanceof ErrorValue)
		{
			return value;
		}
 
		rowNum = (int) ((DoubleValue) value).mValue;

		if (params.size() > 2)
		{
			value = ValueUtilities.valueToDouble(model, env, params.elementAt(2), 256);
			if (value instanceof ErrorValue)
			{
				return value;
			}
			else
			{
				colNum = (int) ((DoubleValue) value).mValue;
			}
		}

		if (params.size() > 3)
		{
			value = ValueUtilities.valueToDouble(model, env, params.elementAt(3), 256);
			if (value instanceof ErrorValue)
			{
				return value;
			}
			else
			{
				areaNum = (int) ((DoubleValue) value).mValue;
			}
		}

		Object param = params.elementAt(0);
		// A lone number acts as a 1x1 array and is returned only for position (1,1,1).
		if (param instanceof DoubleValue)
		{
			value = (rowNum == 1 && colNum == 1 && areaNum == 1) ? param : ErrorValue.ERROR_REF;
		}		
		else if (param instanceof String)
		{
			value = ErrorValue.ERROR_VALUE;
		}
		else if (param instanceof BoolValue)
		{
			value = ErrorValue.ERROR_VALUE;
		}
		else if (param instanceof CellRef)
		{
			CellRef curCell = (CellRef) param; 
			if (rowNum == 1 && colNum == 1 && areaNum == 1)
				value = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);
			else
				value = ErrorValue.ERROR_REF;
		}
		else if (param instanceof CellArea)
		{
			CellArea curArea = (CellArea) param;
			curRows = curArea.getNumRows();
			curCols = curArea.getNumColumns();
			
			// Rows or columns past the area give ERROR_REF first; a zero or negative position
			// passes this check and is rejected as ERROR_VALUE below.
			if (rowNum > curRows || colNum > curCols)
			{
				value = ErrorValue.ERROR_REF;
			}
			else
			{
				// Make sure the area lies on a single sheet.
				if (curArea.startSheet != curArea.endSheet)
					value = ErrorValue.ERROR_VALUE;
				else if (rowNum <=0 || colNum <= 0)
					value = ErrorValue.ERROR_VALUE;
				else {
					// For an area starting at row 4, column 2, INDEX(area,3,2) reads row 6, column
					// 3.
					int startRow = curArea.startRow + rowNum - 1;
					int startCol = curArea.startCol + colNum - 1;
					value = ValueUtilities.getValueFromCell(model, curArea.startSheet, startRow, startCol);
				}
			}
		}
		else
		{
			// Any parameter type not handled above, such as an empty value, gives ERROR_REF.
			value = ErrorValue.ERROR_REF;
		}

		return value;
	}

	/** 
	 * Evaluate the MATCH function.
	 */
	private static Object match(SheetToGoModel model,
			 					RecalcEnvironment env, 
			 					Vector params)
	{
		Object lookupVal = null; 
		Object result = null;
		// With match_type omitted, the search is ascending approximate, because LOOKUP_LESS equals
		// 1.
		int matchType = LOOKUP_LESS;
		
		if (params.size() < 2)
			return ErrorValue.ERROR_REF;
		
		if (params.elementAt(0) instanceof ErrorValue)
			return params.elementAt(0);

		if (params.elementAt(0) instanceof CellArea)
		{
			CellArea curArea = (CellArea) params.elementAt(0);
			
			// Lookup value is one-dimensional.
			if (curArea.startCol == curArea.endCol || curArea.startRow == curArea.endRow)
				lookupVal = ValueUtilities.getValueFromRange(model, env, curArea);
			else
				return ErrorValue.ERROR_VALUE;
		}
		else if (params.elementAt(0) instanceof CellRef)
		{
			CellRef curCell = (CellRef) params.elementAt(0);
			lookupVal = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);			
		}
		else
		{
			lookupVal = params.elementAt(0);
		}
		
		if (lookupVal instanceof ErrorValue)
			return lookupVal;

		if (params.size() > 2)
		{
			Object val = ValueUtilities.valueToDouble(model, env, params.elementAt(2), 
					256);
			if (val instanceof ErrorValue)
				return val;
			
			if (val instanceof DoubleValue)
			{
				// match_type is truncated and clamped to -1, 0 or 1: -3 becomes -1, 0.5 becomes 0
				// (exact) and 5 becomes 1. These values are passed straight to findMatch as lookup
				// types.
				int tempType = (int) ((DoubleValue) val).mValue;
				
				if (tempType <= -1)
					matchType = -1;
				else if (tempType >= 1)
					matchType = 1;						
				else
					matchType = 0;
			}
		}
		
		if (params.elementAt(1) instanceof CellArea)
		{
			CellArea curArea = (CellArea) params.elementAt(1);;
			
			// Lookup array is one-dimensional.
			if (curArea.startCol == curArea.endCol || curArea.startRow == curArea.endRow)
			{
				// DIRECTION_NOTSET lets findMatch follow the array's orientation; an offset of 2
				// becomes position 3.
				int index = findMatch(lookupVal, curArea, matchType, 1, model, DIRECTION_NOTSET);
				
				result = (index < 0) ? ErrorValue.ERROR_NA : ValueUtilities.getDoubleValue(index+1);
			}
			else
			{
				result = ErrorValue.ERROR_NA;
			}
		}
		else if (params.elementAt(1) instanceof CellRef)
		{
			CellRef curCell = (CellRef) params.elementAt(1);
			// A single-cell lookup array passes on its error or is searched as a 1x1 area, so the
			// result is 1 or ERROR_NA.
			Object val = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);
			
			if (val instanceof ErrorValue)
			{
				result = val; 
			}
			else
			{
				CellArea curCellArea = new CellArea();
				curCellArea.startSheet = curCell.sheet;
				curCellArea.endSheet = curCell.sheet;
				curCellArea.startRow = curCell.row;
				curCellArea.endRow = curCell.row;
				curCellArea.startCol = curCell.col;
				curCellArea.endCol = curCell.col;
				
				int index = findMatch(lookupVal, curCellArea, matchType, 1, model, DIRECTION_NOTSET);
				
				result = (index < 0) ? ErrorValue.ERROR_NA : ValueUtilities.getDoubleValue(index+1);
			}
		}
		else
		{
			result = ErrorValue.ERROR_VALUE;
		}
		
		return result;
	}
	
	/** 
	 * Evaluate the VLOOKUP function.
	 */
	private static Object vLookup(SheetToGoModel model,
			 						RecalcEnvironment env, 
			 						Vector params)
	{
		int numCols;
		Object result = null;
		
		// Check inputs and set defaults.
		if (params.size() < 3)
			return ErrorValue.ERROR_REF;

		// Handle lookup_value.
		int colIndexNum = 0;
		// Mirrors HLOOKUP with rows and columns swapped: colIndexNum is 0 and selects
		// lookup_value, and colIndexNum1 later holds the column number.
		boolean rangeLookup = true;
		Object lookupValue = params.elementAt(colIndexNum);
		
		if (lookupValue instanceof CellArea)
		{
			lookupValue = ValueUtilities.getValueFromRange(model, env, (CellArea) lookupValue);
		}
		else if (lookupValue instanceof CellRef)
		{
			CellRef curCell = (CellRef) lookupValue;
			
			lookupValue = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);				
		}
		
		if (lookupValue instanceof EmptyValue)
		{
			/* Empty lookup values are interpreted as N/A. */
			return ErrorValue.ERROR_NA;
		}
		else if (lookupValue instanceof ErrorValue)
		{
			/* Errors are dealt with first as they might include a REF error. */
			return lookupValue;
		}
		
		// Handle table_array.
		CellArea tableArray = null;
		Object param = params.elementAt(1);
		
		if (param instanceof CellArea)
		{
			tableArray = (CellArea) param;
		}
		else if (param instanceof CellRef)
		{
			CellRef curCell = (CellRef) params.elementAt(1);
			// result temporarily holds the cell's value only to pass on an error; it is
			// overwritten before the search.
			result = ValueUtilities.getValueFromCell(model, curCell.sheet, curCell.row, curCell.col);
			if (result instanceof ErrorValue)
				return result;
			CellArea curCellArea = new CellArea();
			curCellArea.startSheet = curCell.sheet;
			curCellArea.endSheet = curCell.sheet;
			curCellArea.startRow = curCell.row;
			curCellArea.endRow = curCell.row;
			curCellArea.startCol = curCell.col;
			curCellArea.endCol = curCell.col;
			tableArray = curCellArea;
		}
		else
		{
			if (param instanceof ErrorValue)
				return param;
			else
				return ErrorValue.ERROR_NA;
		}
		
		boolean outsideArray = false;
		if (tableArray != null)
		{
			// numCols is the table width; columns 2 to 4 give 3.
			numCols = tableArray.endCol - tableArray.startCol + 1;
		}
		else
		{
			return ErrorValue.ERROR_NA;
		}
		
		// Handle col_index_num.
		int colIndexNum1;
		result = ValueUtilities.valueToDouble(model, env, params.elementAt(2), 256);
		if (result instanceof ErrorValue)
			return result;
		else
			colIndexNum1 = (int) ((DoubleValue) result).mValue;
		
		// The bounds rules match HLOOKUP: past the width gives ERROR_REF, and zero or a negative
		// number gives ERROR_VALUE.
		if (colIndexNum1 > numCols)
		{
			outsideArray = true;
			result = ErrorValue.ERROR_REF;
		}
		else if (colIndexNum1 <= 0)
		{
			result = ErrorValue.ERROR_VALUE;
			outsideArray = true;
		}

		if (!outsideArray)
		{
			// Handle range lookup (optional).
			if (params.size() >= 4)
			{
				param = params.elementAt(3);
				if (param instanceof BoolValue)
				{
					rangeLookup = ((BoolValue) param).mValue;
				}
				else if (param instanceof DoubleValue)
				{
					double doubleVal = ((DoubleValue) param).mValue;
					rangeLookup = (doubleVal == 0) ? false:true;
				}		
			}
			
			int lookupType = rangeLookup ? LOOKUP_LESS:LOOKUP_EQUAL;
			
			// Find the lookup value.
			int matchRow = findMatch(lookupValue, tableArray, lookupType, 1, model, DIRECTION_VERTICAL) + 1;
			
			if (matchRow <= 0)
			{
				result = ErrorValue.ERROR_NA;
			}
			else
			{
				// With startRow 10, startCol 5, match row 2 and column index 3, the value comes
				// from row 11, column 7.
				result = ValueUtilities.getValueFromCell(
						model, 
						tableArray.startSheet, 
						matchRow + tableArray.startRow - 1,
						tableArray.startCol + colIndexNum1 - 1);
			}
		}
		
		return result;
	}
	
 	/** 
	 * Helper function for HLOOKUP, MATCH, VLOOKUP.
	 * Find the first position that matches the requested value.
	 * 
	 * Assumes the requested val is a single value.
	 * 
	 * @param lookupVal the value to look up
	 * @param range the range to search
	 * @param lookupType the kind of match to check for
	 * @param interval the interval between the search entries
	 * @param direction if set to DIRECTION_HORIZONTAL or DIRECTION_VERTICAL,
	 * this treats the range as if it were only one row or one column.  If direction is DIRECTION_NOTSET
	 * IF THERE IS MORE THAN ONE ROW AND MORE THAN ONE COL IN THE RANGE, THE SEARCHING 
	 * DIRECTION WILL BE VERTICAL.  Otherwise the range direction will
	 * be used for searching.
	 */
	private static int findMatch(Object lookupVal, CellArea range, int lookupType, int interval, 
								 SheetToGoModel model, int direction)
	{
		// Exact lookups return the first EQUAL entry. Approximate lookups record a candidate index
		// and look ahead through indexVal, the value of the entry after it. For ascending
		// [5,10,20] and lookup 12, entries 5 and 10 become candidates, 20 is not below 12, and
		// offset 1 is returned. For lookup 3, no entry qualifies and the result is -1.
		int i;
		int index = -1;
		int rangeLength;
		// Once a candidate exists, each comparison uses indexVal rather than a fresh read, so this
		// flag is true whenever index is 0 or more at comparison time.
		boolean cellValueMatchesLast = false;
		Object indexVal = null;
		// An empty lookup value is searched as the number 0.
		boolean lookupEmpty = (lookupVal instanceof EmptyValue);
		
		if (lookupEmpty)
			lookupVal = ValueUtilities.getDoubleValue(0);

		int curRow, curCol;
		
		// Determine number of elements in range, and direction to search.
		if (direction == DIRECTION_HORIZONTAL)
		{
			rangeLength = range.endCol - range.startCol + 1;
		}
		else if (direction == DIRECTION_VERTICAL)
		{
			rangeLength = range.endRow - range.startRow + 1;
		}
		else // DIRECTION_NOTSET
		{
			// Several rows mean a vertical scan down the first column, and a single row with
			// several columns means a horizontal scan. A single cell keeps NOTSET and falls into
			// the vertical branch of the loop, which reads only the start cell.
			if (range.startRow != range.endRow)
			{
				rangeLength = range.endRow - range.startRow + 1;
				direction = DIRECTION_VERTICAL;
			}
			else if (range.startCol != range.endCol)
			{
				rangeLength = range.endCol - range.startCol + 1;
				direction = DIRECTION_HORIZONTAL;
			}
			else
			{
				rangeLength = 1;
			}
		}

		// All callers pass an interval of 1, so each entry is visited once, in order.
		for (i = 0; i < rangeLength * interval; i ++)
		{
			
			if (direction == DIRECTION_HORIZONTAL)
			{
				curRow = range.startRow;
				curCol = range.startCol + (i*interval);
			}
			else // DIRECTION_VERTICAL
			{
				curRow = range.startRow + (i*interval);
				curCol = range.startCol;
			}
			
			Object curValue = null;
			
			// Before the first match the cell is read; afterwards the value
			// following the last match has already been fetched.
			if (index < 0) // First matching entry.
			{
				curValue = ValueUtilities.getValueFromCell(model, range.startSheet, curRow, curCol);				
				cellValueMatchesLast = false;				
			}
			else
			{
				curValue = indexVal;
				cellValueMatchesLast = true;								
			}
			
			int compare = lookupCompare(curValue, lookupVal);
						
			// Ascending search: an entry below the lookup value becomes the new candidate. Because
			// the flag is true after the first candidate, matchVal then equals compare, and the
			// candidate advances.
			if ((lookupType >= LOOKUP_LESS)&&(compare == LOOKUP_GREATER))
			{
				int matchVal = LOOKUP_MISMATCH;
				if (cellValueMatchesLast)
					matchVal = compare;
				if (index >= 0 && !cellValueMatchesLast)
				{
					Object entryVal = ValueUtilities.getValueFromCell(model, range.startSheet, curRow, curCol);
					matchVal = lookupCompare(indexVal, entryVal);
				}

				if ((index < 0)||(index >= 0 && matchVal == LOOKUP_GREATER))
				{
					// This is the offset of the entry after i, clamped so that the read stays
					// inside the range; with a length of 3 and i = 2, it stays 2.
					int indexOfValue = Math.min((i+1), rangeLength - 1);
					
					index = i;
					if (direction == DIRECTION_HORIZONTAL)
					{
						indexVal = ValueUtilities.getValueFromCell(model, 
								range.startSheet, 
								range.startRow, 
								range.startCol+indexOfValue);
					}
					else // DIRECTION_VERTICAL
					{
						indexVal = ValueUtilities.getValueFromCell(model, 
								range.startSheet, 
								range.startRow+indexOfValue, 
								range.startCol);
					}
					cellValueMatchesLast = false;
				}
			}
			else if ((lookupType <= -1)&&(compare == LOOKUP_LESS))
			{
				int matchVal = LOOKUP_MISMATCH;
				if (cellValueMatchesLast)
					matchVal = compare;
				if (index >= 0 && !cellValueMatchesLast)
				{
					Object entryVal = ValueUtilities.getValueFromCell(model, range.startSheet, curRow, curCol);
					matchVal = lookupCompare(indexVal, entryVal);
				}

				if ((index < 0)||(index >= 0 && matchVal == LOOKUP_LESS))
				{
					int indexOfValue = Math.min((i+1), rangeLength - 1);
					
					index = i;
					
					if (direction == DIRECTION_HORIZONTAL)
					{
						indexVal = ValueUtilities.getValueFromCell(model, 
								range.startSheet, 
								range.startRow, 
								range.startCol+indexOfValue);						
					}
					else // DIRECTION_VERTICAL
					{
						indexVal = ValueUtilities.getValueFromCell(model, 
								range.startSheet, 
								range.startRow+indexOfValue, 
								range.startCol);
					}
					cellValueMatchesLast = false;
				}
			}
			else if (compare == LOOKUP_EQUAL)
			{
				index = i;
				break;
			}
		}
		
		return index;
	}

	/**
	 * Compares the lookupVal to curVal, and returns a constant 
	 * indicating their relationship. 
	 *
	 * @return LOOKUP_EQUAL if lookup val equals curVal, LOOKUP_LESS
	 * if lookup is less than curVal, LOOKUP_GREATER if
	 * lookup is greater than curVal, and LOOKUP_MISMATCH if
	 * they are not comparable.
	 */
	private static int lookupCompare(Object curVal, Object lookupVal)
	{
		int comparison;
		
		// Empty cells are never comparable. Across types, numbers sort below strings and strings
		// sort below booleans, but a boolean against a string is a mismatch.
		if (curVal instanceof EmptyValue)
			comparison = LOOKUP_MISMATCH;
		else if (lookupVal instanceof String)
		{
			if (curVal instanceof DoubleValue)
				comparison = LOOKUP_GREATER;
			else if (curVal instanceof BoolValue)
				comparison = LOOKUP_LESS;					
			else if (curVal instanceof String)
			{
				// Strings compare case-insensitively by upper-casing in the default locale, so
				// "apple" equals "APPLE"; the order follows String.compareTo.
				String curStringVal = ((String) curVal).toUpperCase();
				String lookupStringVal = ((String) lookupVal).toUpperCase();
					
				int result = lookupStringVal.compareTo(curStringVal);
				if (result == 0)
					return LOOKUP_EQUAL;
				else if (result > 0)
					return LOOKUP_GREATER;
				else if (result < 0)
					return LOOKUP_LESS;				
				
				comparison = LOOKUP_MISMATCH;					
			}
			else
				comparison = LOOKUP_MISMATCH;
		}
		else if (curVal instanceof String)
		{
			if (lookupVal instanceof DoubleValue)
				comparison = LOOKUP_LESS;
			else
				comparison = LOOKUP_MISMATCH;
		}
		else if ((lookupVal instanceof BoolValue)&&
				 (curVal instanceof DoubleValue))
		{
			comparison = LOOKUP_GREATER;
		}
		else if ((curVal instanceof BoolValue)&&
				 (lookupVal instanceof DoubleValue))
		{
			comparison = LOOKUP_LESS;
		}
		else if ((curVal instanceof BoolValue)&&
				 (lookupVal instanceof BoolValue))
		{
			boolean curValue = ((BoolValue) curVal).mValue;
			boolean lookupValue = ((BoolValue) lookupVal).mValue;
			
			// false sorts below true, so a lookup of true against a false cell gives
			// LOOKUP_GREATER.
			if (curValue == lookupValue)
				return LOOKUP_EQUAL;
			else if (lookupValue == true) 
				return LOOKUP_GREATER;
			else
				return LOOKUP_LESS;
		}
		else if ((curVal instanceof DoubleValue)&&
				(lookupVal instanceof DoubleValue))
		{
			double lookupValue = ((DoubleValue) lookupVal).mValue;
			double curValue = ((DoubleValue) curVal).mValue;
			
			// Numbers compare with ==, so 0.1+0.2 does not equal a stored 0.3.
			if (lookupValue == curValue)
				return LOOKUP_EQUAL;
			else if (lookupValue > curValue) 
				return LOOKUP_GREATER;
			else
				return LOOKUP_LESS;
		}
		else {
			comparison = LOOKUP_MISMATCH;
		}

		return comparison;
	}
	
	/** 
	 * Evaluate the ROWS function.
	 */
	private static Object rows(SheetToGoModel model,
			 					  RecalcEnvironment env, 
			 					  Object param)
	{
		double result = 0;

		if (param instanceof CellArea)
		{
			CellArea area = (CellArea) param;
			// Mirrors COLUMNS: reversed corners still count, and startRow 7 with endRow 3 gives 5.
			result = Math.abs(area.endRow - area.startRow) + 1;
		}
		else if ((param instanceof String) || (param instanceof BoolValue))
		{
			return ErrorValue.ERROR_VALUE;
		}
		else
		{
			// Any other single operand counts as one row.
			result = 1;  
		}

		return ValueUtilities.getDoubleValue(result);
	}
}
