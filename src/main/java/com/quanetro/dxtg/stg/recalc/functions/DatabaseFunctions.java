/*
 * Evaluates the database functions over a range whose first row holds column labels.
 * evaluateFunction maps a function id to a wrapper, and each wrapper calls databaseFunction with a
 * target function id and a flag mask. databaseFunction checks the arguments, reads the labels,
 * resolves the field column and builds criteria rows with parseCriteria. findValues then collects
 * the field values of rows that pass meetsCriteria. Those values go to the handler in
 * FunctionUtilities.FUNCTION_DESCRIPTORS for the target id, or, for a negative id, the single
 * match is returned directly.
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

public class DatabaseFunctions implements FunctionHandler
{
	/**
	 * Sits above the type-skip bits that findValues reads; when set, an omitted field selects the
	 * first column even in a multi-column database.
	 */
	private static final int EMPTY_FIELD_ONE = 0x10000;
	
	/**
	 * Ids without a case return ERROR_VALUE.
	 */
	@Override
	public Object evaluateFunction(SheetToGoModel model, RecalcEnvironment env, int functionId, Vector parameterList)
	{
		Object result;
		
		switch (functionId)
		{
			case 42:
				result = daverage(model, env, parameterList);
				break;
			case 40:
				result = dcount(model, env, parameterList);
				break;
			case 199:
				result = dcounta(model, env, parameterList);
				break;
			case 235:
				result = dget(model, env, parameterList);
				break;
			case 44:
				result = dmax(model, env, parameterList);
				break;
			case 43:
				result = dmin(model, env, parameterList);
				break;
			case 189:
				result = dproduct(model, env, parameterList);
				break;
			case 45:
				result = dstdev(model, env, parameterList);
				break;
			case 195:
				result = dstdevp(model, env, parameterList);
				break;
			case 41:
				result = dsum(model, env, parameterList);
				break;
			case 47:
				result = dvar(model, env, parameterList);
				break;
			case 196:
				result = dvarp(model, env, parameterList);
				break;
			default:
				result = ErrorValue.ERROR_VALUE;
				break;
		}
		
		return result;
	}
	
	private static Object daverage(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		// The flags are 521 = 0x200 | 0x8 | 0x1, so empty, boolean and String values in the field
		// column are skipped before the criteria are tested.
		return databaseFunction(model, env, parameters, 5, 521);
	}
	
	/**
	 * With exactly three parameters and a blank field, counting falls back to dcounta.
	 */
	private static Object dcount(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		// if the field is omitted, then we use DCOUNTA instead
		if ((parameters.size() == 3) && (parameters.elementAt(1) instanceof EmptyValue))
			return dcounta(model, env, parameters);
		
		// 585 = 0x200 | 0x40 | 0x8 | 0x1 adds error values to the skipped types.
		return databaseFunction(model, env, parameters, 0, 585 | EMPTY_FIELD_ONE);
	}
	
	private static Object dcounta(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		// 512 = 0x200 skips only empty values.
		return databaseFunction(model, env, parameters, 169, 512 | EMPTY_FIELD_ONE);
	}
	
	private static Object dget(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		// Id -1 selects the single-value branch in databaseFunction, and flags 0 keep every value
		// type.
		return databaseFunction(model, env, parameters, -1, 0);
	}
	
	private static Object dmax(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 7, 521);
	}
	
	private static Object dmin(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 6, 521);
	}
	
	private static Object dproduct(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 183, 521);
	}
	
	private static Object dsum(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 4, 521);
	}
	
	private static Object dstdev(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 12, 521);
	}
	
	private static Object dstdevp(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 193, 521);
	}
	
	private static Object dvar(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 46, 521);
	}
	
	private static Object dvarp(SheetToGoModel model, RecalcEnvironment env, Vector parameters)
	{
		return databaseFunction(model, env, parameters, 194, 521);
	}
	
	/**
	 * Returns an error value as soon as an argument is unusable, otherwise the target function's
	 * result over the matching field values.
	 */
	private static Object databaseFunction(SheetToGoModel model, RecalcEnvironment env, Vector parameters,
			int functionId, int flags)
	{
		Object result = null;
		Object db = null;
		Object field = null;
		boolean fieldOmitted = false;
		Object criteria = null;
		
		Vector columnLabels = new Vector();
		Vector values = new Vector();
		
		// The database, field and criteria positions are all required.
		if (parameters.size() < 3)
			result = ErrorValue.ERROR_VALUE;
		else
		{
			db = parameters.elementAt(0);
			
			// An error passed as the database is returned unchanged, and the same holds for errors
			// in the field and criteria.
			if (db instanceof ErrorValue)
				result = db;
			else if (!(db instanceof CellArea))
				result = ErrorValue.ERROR_VALUE;
			else
			{
				CellArea database = (CellArea)db;
				
				field = parameters.elementAt(1);
				
				// A range given as the field is an error; a cell reference is replaced by that
				// cell's value, and a blank value marks the field as omitted.
				if (field instanceof CellArea)
					result = ErrorValue.ERROR_VALUE;
				else
				{
					// convert CellRef to value
					if (field instanceof CellRef)
					{
						CellRef cellRef = (CellRef)field;
						field = ValueUtilities.getValueFromCell(model, cellRef.sheet, cellRef.row, cellRef.col);
					}
					
					if (field instanceof EmptyValue)
						fieldOmitted = true;
					else
					{
						if (field instanceof ErrorValue)
						{
							result = field;
							return result;
						}

						if (field instanceof CellArea)
						{
							result = ErrorValue.ERROR_VALUE;
							return result;
						}								
					}
					
					criteria = parameters.elementAt(2);
					
					if (criteria instanceof ErrorValue)
						result = criteria;
					else if (!(criteria instanceof CellArea))
						result = ErrorValue.ERROR_VALUE;
					else
					{
						CellArea critRange = (CellArea)criteria;
						
						// Both areas need a label row plus at least one more row, and each must
						// lie on a single sheet.
						if ((database.startRow == database.endRow) || (database.startSheet != database.endSheet)
								|| (critRange.startRow == critRange.endRow)
								|| (critRange.startSheet != critRange.endSheet))
							result = ErrorValue.ERROR_VALUE;
						else
						{
							int fieldColumn;
							
							// read in the column labels
							for (int i = database.startCol; i <= database.endCol; i++)
							{
								// Labels are read in column order from the first database row, so
								// label index i stands for column startCol + i.
								Object labelValue = ValueUtilities.getValueFromCell(model, database.startSheet,
										database.startRow, i);
								
								columnLabels.addElement(labelValue.toString());
							}
							
							// now get the index of the field
							if (!fieldOmitted)
							{
								// A numeric field is a 1-based column number truncated to int, so
								// 2.0 gives index 1. Anything else is looked up by label, giving
								// -1 when it is absent.
								if (field instanceof DoubleValue)
									fieldColumn = (int)((DoubleValue)field).mValue - 1;
								else
									fieldColumn = findColumnByLabel(columnLabels, field.toString());
							}
							else
							{
								// A blank field is accepted only for a one-column database or when
								// EMPTY_FIELD_ONE is set, and then means the first column.
								if ((database.startCol == database.endCol) || ((flags & EMPTY_FIELD_ONE) != 0))
									fieldColumn = 0;
								else
								{
									result = ErrorValue.ERROR_VALUE;
									return result;
								}
							}
							
							// Out-of-range indices, including -1 from a missing label, give
							// ERROR_VALUE. Otherwise the index is made absolute for findValues,
							// while criteria indices stay relative to startCol.
							if ((fieldColumn < 0) || (fieldColumn >= database.getNumColumns()))
								result = ErrorValue.ERROR_VALUE;
							else
							{
								// this is what will actually be used
								fieldColumn += database.startCol;
								
								// now parse the criteria region
								Vector dbCriteria = parseCriteria(model, columnLabels, critRange, env);
								
								// deal with any filters that need to be applied
								findValues(model, database, fieldColumn, dbCriteria, values, flags);
								
								// Non-negative ids receive the collected values as their parameter
								// list.
								if (functionId >= 0)
								{
									// now perform the appropriate operation
									result = (FunctionUtilities.FUNCTION_DESCRIPTORS[functionId].handler).evaluateFunction(
											model, env, functionId, values);
								}
								else
								{
									// The single-value branch gives ERROR_NUM for more than one
									// match and ERROR_VALUE for none.
									if (values.size() > 1)
										result = ErrorValue.ERROR_NUM;
									else if (values.size() == 0)
										result = ErrorValue.ERROR_VALUE;
									else
										result = values.elementAt(0);
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A case-insensitive linear search returning the first matching index or -1, so duplicate
	 * labels resolve to the leftmost column.
	 */
	private static int findColumnByLabel(Vector labels, String labelToFind)
	{
		int index = -1;
		int len = labels.size();
		
		for (int i = 0; i < len; i++)
		{
			Object label = labels.elementAt(i);
			
			if (((String)label).equalsIgnoreCase(labelToFind))
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Turns each row below the criteria label row into a DatabaseCriteria, with one entry per
	 * non-blank cell. Each entry pairs the database column named by that cell's criteria label
	 * with a Criteria built from the cell. Rows are alternatives, and every entry in a row must
	 * hold.
	 */
	private static Vector parseCriteria(SheetToGoModel model, Vector labels, CellArea critRange, RecalcEnvironment env)
	{
		Vector critList = new Vector();
		Vector critLabels = new Vector();
		
		critLabels.setSize(critRange.getNumColumns());
		
		for (int r = critRange.startRow + 1; r <= critRange.endRow; r++)
		{
			DatabaseCriteria crit = new DatabaseCriteria();
			
			for (int c = critRange.startCol; c <= critRange.endCol; c++)
			{
				Object value = ValueUtilities.getValueFromCell(model, critRange.startSheet, r, c);
				
				if (!(value instanceof EmptyValue))
				{
					Object label = critLabels.elementAt(c - critRange.startCol);
					
					if (label == null)
					{
						label = ValueUtilities.getValueFromCell(model, critRange.startSheet, critRange.startRow,
								c).toString();
						
						critLabels.addElement(label);
					}
					
					// A label with no database column stores -1, which makes that criteria row
					// fail in meetsCriteria.
					crit.field.addElement(findColumnByLabel(labels, (String)label));
					
					try
					{
						crit.criteria.addElement(new Criteria(model, env, value));
					}
					catch (CriteriaTooLongException e)
					{
						// A criterion that is too long is stored as null, which likewise fails its
						// row.
						crit.criteria.addElement(null);
					}
				}
			}
			
			// Fully blank criteria rows are dropped, so an area with no criteria values yields an
			// empty list and every database row matches.
			if (crit.field.size() > 0)
				critList.addElement(crit);
		}
		
		return critList;
	}
	
	/**
	 * Scans the data rows below the label row and reads the absolute field column. Values of
	 * non-skipped types from rows that pass the criteria are appended, keeping row order.
	 */
	private static void findValues(SheetToGoModel model, CellArea database, int field, Vector criteria, Vector values,
			int flags)
	{
		for (int row = (database.startRow + 1); row <= database.endRow; row++)
		{
			Object value = ValueUtilities.getValueFromCell(model, database.startSheet, row, field);
			
			// the flags mark value types that are skipped
			if (!(((value instanceof EmptyValue) && ((flags & 0x200) != 0)) ||
					((value instanceof BoolValue) && ((flags & 0x8) != 0)) ||
					((value instanceof String) && ((flags & 0x1) != 0)) ||
					((value instanceof ErrorValue) && ((flags & 0x40) != 0))))
			{
				// Type skipping happens first, so skipped cells never reach the criteria test.
				if (meetsCriteria(model, database, row, criteria))
					values.addElement(value);
			}
		}
	}
	
	/**
	 * Returns true as soon as one criteria row passes in full. With no criteria rows the initial
	 * true is returned, and if every row fails, the last row's false is returned.
	 */
	private static boolean meetsCriteria(SheetToGoModel model, CellArea database, int row, Vector criteria)
	{
		int numDBCrit = criteria.size();
		boolean matches = true;
		
		for (int i = 0; i < numDBCrit; i++)
		{
			DatabaseCriteria dbCrit = (DatabaseCriteria)criteria.elementAt(i);
			
			int numCrit = dbCrit.field.size();
			matches = true;
			
			for (int j = 0; j < numCrit; j++)
			{
				int field = dbCrit.field.elementAt(j);
				Criteria crit = (Criteria)dbCrit.criteria.elementAt(j);
				
				if ((field < 0) || (crit == null))
				{
					// criteria contained an un-handleable value (field is not in database or criteria is too long)
					matches = false;
					break;
				}
				
				Object value = ValueUtilities.getValueFromCell(model, database.startSheet, row,
						(database.startCol + field));
				
				if (!crit.meetsCriteria(value))
				{
					matches = false;
					break;
				}
			}
			
			// Criteria rows are ORed, so the first passing row settles the result.
			if (matches)
				break;
		}
		
		return matches;
	}
}
