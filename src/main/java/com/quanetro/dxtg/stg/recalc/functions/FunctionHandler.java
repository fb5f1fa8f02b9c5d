package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.CollectConstants;

import java.util.Vector;

/**
 * This interface provides a model for handlers of Excel
 * functions.
 *
 */
public interface FunctionHandler extends ExcelConstants, CollectConstants
{
    /**
     * Evaluates the specified function.
     * 
     * @param model The specified model.
     * @param env The specified recalculation environment.
     * @param funcID The numeric constant associated with the specified function.
     * @param parameterList The parameters for the specified function.
     * 
     * @return The result of the function calculation.
     */
    public Object evaluateFunction(SheetToGoModel model,
                                   RecalcEnvironment env,
                                   int funcID,
                                   Vector parameterList);
    
}
