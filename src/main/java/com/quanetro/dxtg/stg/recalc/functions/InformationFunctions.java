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
 * This class provides an implementation of the Information
 * function handler.
 * 
 *
 */
public class InformationFunctions implements FunctionHandler
{
    /**
     * @see FunctionHandler#evaluateFunction(SheetToGoModel, RecalcEnvironment, int, Vector)
     */
    public Object evaluateFunction(SheetToGoModel model,
                                   RecalcEnvironment env,
                                   int funcID,
                                   Vector parameterList)
    {    
        // Each function here receives its argument unevaluated. A CellRef or CellArea is resolved
        // inside the helper, and any other value is tested as it stands. An unknown ID gives
        // #VALUE!.
        Object result;
         
        switch (funcID)
        {
            case 129:
                result = isBlank(model, env, parameterList.elementAt(0));
                break;
                
            case 126:
                result = isErr(model, env, parameterList.elementAt(0));
                break;
                
            case 3:
                result = isError(model, env, parameterList.elementAt(0));
                break;
            
            case 198:
                result = isLogical(model, env, parameterList.elementAt(0));
                break;
                 
            case 2:
                result = isNA(model, env, parameterList.elementAt(0));
                break;
            
            case 190:
                result = isNonText(model, env, parameterList.elementAt(0));
                break;
                
            case 128:
                result = isNumber(model, env, parameterList.elementAt(0));
                break;
    
            case 127:
                result = isText(model, env, parameterList.elementAt(0));
                break;
                
            case 131:
                result = n(model, env, parameterList.elementAt(0));
                break;
                
            // NA takes no arguments, so parameterList is not read.
            case 10:
                result = ErrorValue.ERROR_NA;
                break;
                
            case 261:
                result = error_type(model, env, parameterList.elementAt(0));
                break;
                
            default:
                result = ErrorValue.ERROR_VALUE; 
        }                
        
        return result;
    }
    
    /*
     *  Returns the error type of <param> as a number, or #N/A if <param>
     *  is not an error value.
     */
    private static Object error_type(SheetToGoModel model,
                                     RecalcEnvironment env,
                                     Object param)
    {
        // Unlike the is-functions, an area is reduced to its top-left cell through startSheet,
        // startRow and startCol, without consulting env.
        if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }   
        else if (param instanceof CellArea) 
        {
            CellArea area = (CellArea)param;
            param = ValueUtilities.getValueFromCell(model, area.startSheet, area.startRow, area.startCol);
        }
            
        // The number returned is getErrorType() of the error. Anything that is not an ErrorValue,
        // blanks and text included, gives #N/A rather than FALSE.
        return (param instanceof ErrorValue) ? 
                (ValueUtilities.getDoubleValue(((ErrorValue)param).getErrorType())) : 
                (Object)ErrorValue.ERROR_NA;
    }
    
    /**
     * This method determines if <param> refers to an empty value.
     * 
     * @param param The reference to check
     * @return True if the value is empty
     */
    private static BoolValue isBlank(SheetToGoModel model,
                                     RecalcEnvironment env,
                                     Object param)
    {
        // Only an EmptyValue counts as blank, so a cell holding a zero-length String reports
        // FALSE.
        if (param instanceof CellArea)
        {
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        }
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }   
        
        return param instanceof EmptyValue ? BoolValue.TRUE : BoolValue.FALSE; 
    }
    
    /** 
     * This method determines whether the reference refers to an 
     * error value other than #NA.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference to the cell refers to an error value other than #NA
     */
    private static BoolValue isErr(SheetToGoModel model,
                                   RecalcEnvironment env,
                                   Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
        // isErr and isNA split the errors between them. The ErrorValue isNA accepts, with
        // getValue() 42, gives FALSE here, and every other ErrorValue gives TRUE.
        return (param instanceof ErrorValue) ? (((ErrorValue)param).getValue(
                ) == 42 ? BoolValue.FALSE : BoolValue.TRUE) : BoolValue.FALSE;   
    }
    
    /** 
     * This method determines whether the reference refers to an 
     * error value.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference to the cell refers to an error value
     */
    private static BoolValue isError(SheetToGoModel model,
                                     RecalcEnvironment env,
                                     Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
        // Every ErrorValue counts here, including the one isNA accepts.
        return (param instanceof ErrorValue) ? BoolValue.TRUE : BoolValue.FALSE;
    }
    
    /**
     * This method determines whether the reference refers to 
     * a boolean value.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference refers to a boolean value
     */
    private static BoolValue isLogical(SheetToGoModel model,
                                       RecalcEnvironment env,
                                       Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
        // Only a BoolValue counts, so a number such as 1 or 0 gives FALSE.
        return (param instanceof BoolValue) ? BoolValue.TRUE : BoolValue.FALSE;
    }
    
    /**
     * This method determines whether the reference refers to an 
     * #NA error value.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference refers to an #NA error value
     */
    private static BoolValue isNA(SheetToGoModel model,
                                  RecalcEnvironment env,
                                  Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
            
        // Any value that is not an ErrorValue, blanks included, gives FALSE.
        return (param instanceof ErrorValue && ((ErrorValue)param).getValue(
                ) == 42) ? BoolValue.TRUE : BoolValue.FALSE; 
    }
    
    /**
     * This method determines whether the reference does not refer 
     * to a string value.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference does not refer to a string value
     */
    private static BoolValue isNonText(SheetToGoModel model,
                                       RecalcEnvironment env,
                                       Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
            
        // Anything but a String counts as non-text, so blanks, booleans, numbers and errors all
        // give TRUE. This is the exact complement of isText.
        return (param instanceof String) ? BoolValue.FALSE : BoolValue.TRUE;
    }
    
    /**
     * This method determines whether the reference refers to a numeric value.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference refers to a numeric value
     */
    private static BoolValue isNumber(SheetToGoModel model,
                                      RecalcEnvironment env,
                                      Object param)
    {
        if (param instanceof CellArea)
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }
        // EmptyValue is excluded explicitly, so a blank cell never counts as a number.
        return (param instanceof DoubleValue
                && !(param instanceof EmptyValue)) ? BoolValue.TRUE : BoolValue.FALSE;
    }
    
    /**
     * Return true if the given reference is text.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     * 
     * @return true if the reference refers to a value of type string
     */
    private static BoolValue isText(SheetToGoModel model,
                                    RecalcEnvironment env,
                                    Object param)
    {
        if (param instanceof CellArea)
        {
            param = ValueUtilities.getValueFromRange(model, env, (CellArea)param);
        }
        else if (param instanceof CellRef)
        {
            CellRef ref = (CellRef)param;
            param = ValueUtilities.getValueFromCell(model, ref.sheet, ref.row, ref.col);
        }

        return param instanceof String ? BoolValue.TRUE : BoolValue.FALSE; 
    }
    
    /** 
     * This method converts the given parameter to a number.
     * 
     * @param model The model which contains the cell
     * @param env The environment which contains state info
     * @param param The parameter object
     *
     * @return The numeric value of the parameter
     */
    private static Object n(SheetToGoModel model,
                            RecalcEnvironment env,
                            Object param)
    {
        // The conversion result, ErrorValue included, is returned unchanged. The flag 258 differs
        // from the 256 that the date and time functions pass.
        return ValueUtilities.valueToDouble(model, env, param,
                                                    258);
    }
}
