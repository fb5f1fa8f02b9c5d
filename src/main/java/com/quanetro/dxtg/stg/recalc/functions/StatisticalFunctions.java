package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.STGMath;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

/**
 * Dispatches the statistical functions by id. An id not listed yields ERROR_VALUE rather than
 * throwing.
 */
public class StatisticalFunctions	
	implements FunctionHandler{

	public Object evaluateFunction(SheetToGoModel model, RecalcEnvironment env,
			int func_id, Vector param_list){
		Object result;
		switch (func_id){
			case 5:		// AVERAGE
				result = average(model, param_list);
				break;
			case 0:		// COUNT
				result = count(model, param_list);
				break;
			case 347:	// COUNTBLANK
				// COUNTBLANK reads only its first parameter; any further parameters are ignored.
				result = countBlank(model, param_list.elementAt(0));
				break;
			case 346:	// COUNTIF
				result = countif(model, env, param_list);
				break;
			case 169:	// COUNTA
				result = counta(model, param_list);
				break;
			case 7:		// MAX
				result = max(model, param_list);
				break;
			case 6:		// MIN
				result = min(model, param_list);
				break;
			case 12:	// STDEV
				result = stdev(model, param_list);
				break;
			case 193:	// STDEVP
				result = stdevp(model, param_list);
				break;
			case 46:	// VAR
				result = var(model, param_list);
				break;
			case 194:	// VARP
				result = varp(model, param_list);
				break;
			default:
				result = ErrorValue.ERROR_VALUE;
		}
		return result;
	}
	
	/** Computes the average of a list of numbers */
	private static Object average (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		// Any ErrorValue raised while gathering numbers is returned unchanged, and the math is
		// never run on a partial list.
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.average(number_list);
	}
	
	/** Counts the number of arguments that contain a number.
	 *		Parameters:
	 *			[0 - n]: any number of values or Cell Areas
	*/
	private static Object count (SheetToGoModel model, Vector param_list){
		// The Excel count() function counts the number of cells that
		// contain numbers and numbers within the list of arguments.
		// Therefore, cells that contain values of type boolean or string 
		// are NOT included in the count.
		int num_params = param_list.size();
		// One CellArea is reused for every single-cell reference in the loop. It is fully refilled
		// before each use, so nothing carries over from the previous argument.
		CellArea area_val = ValueUtilities.getCellArea();
		Vector cell_contents = new Vector();
		Object param, result;
		for (int i = 0; i < num_params; i++){
			param = param_list.elementAt(i);
			// Strings, booleans, errors and empties passed directly are skipped instead of
			// converted, so COUNT never fails on them.
			if (param instanceof String ||	// Do not count string values
					param instanceof BoolValue ||	// Do not count boolean values
					param instanceof ErrorValue ||	// Do not count error values
					param instanceof EmptyValue){	// Do not count empty values 
				continue;
			}
			if (param instanceof CellArea || 
					param instanceof CellRef){
				// A single reference is widened into a one-cell area so both shapes go through the
				// same range collection.
				if (param instanceof CellRef){
					area_val.startSheet = area_val.endSheet = ((CellRef)param).sheet;
					area_val.startCol = area_val.endCol = ((CellRef)param).col;
					area_val.startRow = area_val.endRow = ((CellRef)param).row;
					param = area_val;
				}
				ErrorValue err = 
					ValueUtilities.rangeCollectNumbers(
					model, (CellArea)param, cell_contents,	
					585);
				// An error while collecting any range ends the whole count with that error.
				if (err != null)
					return err;
				continue;
			}
			
			// Any other direct argument must convert to a number. A conversion error becomes the
			// result instead of being skipped.
			result = ValueUtilities.basicValueToDouble(param, 256);
			if (result instanceof ErrorValue)
				return  result;	// Error
				
			cell_contents.addElement(result);
		}
		// Only the number of collected entries matters; the values themselves are not used.
		return ValueUtilities.getDoubleValue(cell_contents.size());
	}	

	/** Counts the number of arguments that contain a value (of any type).
	 *		Parameters:
	 *			[0 - n]: any number of values or Cell Areas
	 *			
	*/
	private static Object counta (SheetToGoModel model, Vector param_list){
		// The Excel counta() function counts the number of cells that
		// are not blank within the list of arguments.
		int num_params = param_list.size();
		CellArea area_val = ValueUtilities.getCellArea();
		Vector cell_contents = new Vector();
		Object param, result;
		for (int i = 0; i < num_params; i++){
			param = param_list.elementAt(i);
			// Only empties are skipped here, so strings and booleans passed directly go through
			// the conversion below and are counted if it succeeds.
			if (param instanceof EmptyValue)	// Do not count empty values 
				continue;
			if (param instanceof CellArea || 
					param instanceof CellRef){
				if (param instanceof CellRef){
					area_val.startSheet = area_val.endSheet = ((CellRef)param).sheet;
					area_val.startCol = area_val.endCol = ((CellRef)param).col;
					area_val.startRow = area_val.endRow = ((CellRef)param).row;
					param = area_val;
				}
				ErrorValue err = 
					ValueUtilities.rangeCollectNumbers(
					model, (CellArea)param, cell_contents,	
					642);
				if (err != null)
					return err;
				continue;
			}
			
			result = ValueUtilities.basicValueToDouble(param, 130);
			if (result instanceof ErrorValue)
				return  result;	// Error
				
			cell_contents.addElement(result);
		}
		return ValueUtilities.getDoubleValue(cell_contents.size());
	}	

	/** Counts the empty cells within a range.
	 *		Parameters:
	 *			0: Cell Area from which to count empty cells
	 *			
	*/
	private static Object countBlank(SheetToGoModel model, Object param){
		Object result;
		// Every sheet, row and column of the area is visited, both ends inclusive, so A1:B2 checks
		// 4 cells. A cell holding an empty string counts as blank as well.
		if (param instanceof CellArea){
			CellArea area = (CellArea)param;
			int blank_count = 0;
			Object cell_val;
			for (int sheet = area.startSheet; sheet <= area.endSheet; sheet++){
				for (int row = area.startRow; row <= area.endRow; row++){
					for (int col = area.startCol; col <= area.endCol; col++){
						cell_val = ValueUtilities.getValueFromCell(model, sheet, row, col);
						if (cell_val instanceof EmptyValue)
							blank_count++;
						else if (cell_val instanceof String)
							if (((String)cell_val).length() == 0)
								blank_count++;
					}
				}
			}
			result = ValueUtilities.getDoubleValue(blank_count);
		}
		else if (param instanceof CellRef){
				CellRef ref = (CellRef)param;
				Object cell_val = ValueUtilities.getValueFromCell(model, 
					ref.sheet, ref.row, ref.col);
				// A single reference gives 1 or 0 by the same blank rule as the area case.
				if (cell_val instanceof EmptyValue)
					result = ValueUtilities.getDoubleValue(1);
				else if (cell_val instanceof String)
					if (((String)cell_val).length() == 0)
						result = ValueUtilities.getDoubleValue(1);
					else
						result = ValueUtilities.getDoubleValue(0);
				else
					result = ValueUtilities.getDoubleValue(0);
			
		}
		else	// Any type other than Cell Area or Cell Ref is an error
			result = ErrorValue.ERROR_VALUE;
		return result;
	}	
	
	/** Counts the cells within a range that meet a specified criteria.
	 *		Parameters:
	 *			0: Cell Area from which to extract data
	 *			1: The criteria that must be met in order for a cell to be counted
	 *			
	*/
	private static Object countif(SheetToGoModel model, RecalcEnvironment env, Vector param_list){
		Object temp_param = param_list.elementAt(0);
		CellArea area;
		// A single reference is turned into a one-cell area so the loop below handles both shapes.
		if (temp_param instanceof CellRef){
			CellRef ref = (CellRef)temp_param;
			area = ValueUtilities.getCellArea();
			area.startSheet = area.endSheet = ref.sheet;
			area.startRow = area.endRow = ref.row;
			area.startCol = area.endCol = ref.col;
		}
		else if (temp_param instanceof CellArea)
			area = (CellArea)temp_param;
		else	// Any type other than Cell Ref or Cell Area is an error
			return ErrorValue.ERROR_VALUE;

		temp_param = param_list.elementAt(1);
		// A criteria given as a cell or range is resolved to its value before it is parsed.
		if (temp_param instanceof CellRef){
			CellRef ref = (CellRef)temp_param;
			temp_param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
		}
		else if (temp_param instanceof CellArea){
			CellArea cell = (CellArea)temp_param;
			temp_param = ValueUtilities.getValueFromRange(model, env, cell);
		}

		Criteria criteria;
		try{
			criteria = new Criteria(model, env, temp_param); 
		}
		catch (CriteriaTooLongException ctle){
			return ErrorValue.ERROR_VALUE;
		}
		
		int count = 0;
		Object cell_val;
		for (int sheet = area.startSheet; sheet <= area.endSheet; sheet++){
			for (int row = area.startRow; row <= area.endRow; row++){
				for (int col = area.startCol; col <= area.endCol; col++){
					// Empty cells are never counted, even when the criteria would match them.
					cell_val = ValueUtilities.getValueFromCell(model, sheet, row, col);
					// true if cell meets criteria and cell is not empty
					if (!(cell_val instanceof EmptyValue) &&
							criteria.meetsCriteria(cell_val))
						count++;
				}
			}
		}
		return ValueUtilities.getDoubleValue(count);
	}
	
	/** Computes the maximum value among a list of supplied numbers */
	private static Object max (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.max(number_list);
	}
	
	/** Computes the minimum value among a list of supplied numbers */
	private static Object min (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.min(number_list);
	}
	
	/** Computes the sample standard deviation of numbers */
	private static Object stdev (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.stdev(number_list);
	}
	
	/** Computes the population standard deviation of numbers */
	private static Object stdevp (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.stdevp(number_list);
	}
	
	/** Computes the variance of numbers */
	private static Object var (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.var(number_list);
	}
	
	/** Computes the population variance of numbers */
	private static Object varp (SheetToGoModel model, Vector param_list){
		Vector number_list = new Vector();
		ErrorValue err = ValueUtilities.getNumberArray(model, param_list, number_list);
		return (err != null) ? err : STGMath.varp(number_list);
	}

}
