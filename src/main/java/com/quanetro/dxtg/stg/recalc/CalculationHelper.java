/*
 * Evaluates spreadsheet formula operators for the recalculation engine. doBinaryOperation and
 * doUnaryArithmetic first turn cell references and ranges into plain values, pass errors through
 * unchanged, and then route the operation code to the arithmetic, concatenation or comparison
 * helpers. Comparisons rely on valueCompare, which imposes one ordering across numbers, strings,
 * booleans and empty cells. Function calls skip operand resolution and go straight to the handler
 * registered for the function number. Every method is static and keeps no state between calls; the
 * only context used is the current cell position held in RecalcEnvironment.
 */
package com.quanetro.dxtg.stg.recalc;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.excel.ExcelConstants;
import com.quanetro.dxtg.stg.recalc.functions.FunctionUtilities;
import com.quanetro.dxtg.stg.recalc.values.BoolValue;
import com.quanetro.dxtg.stg.recalc.values.CellArea;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.STGMath;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;
import com.quanetro.dxtg.stg.stgfile.CellRef;

import java.util.Vector;

public class CalculationHelper
    implements ExcelConstants
{
    /**
     * Only static methods are offered, so instances are never needed.
     */
    private CalculationHelper()
    {
    }

    /**
     * Resolves both operands, passes an error through, and otherwise dispatches on operation; any
     * code not listed in the switch yields ERROR_VALUE.
     */
    public static Object doBinaryOperation(
            SheetToGoModel model, RecalcEnvironment env,
            int operation, Object val1, Object val2 )
    {
        Object result = null;

        if ( val1 instanceof CellArea )
        {
            CellArea area = (CellArea)val1;
            // A one-cell range is read directly, whatever the current position.
            if ( area.isSingleCell() )
            {
                val1 = ValueUtilities.getValueFromCell(
                        model, area.startSheet, area.startRow,
                        area.startCol );
            }
            else
            {
                // Implicit intersection: a multi-cell range is usable only when it is one column
                // on one sheet and spans the row being evaluated, and then the cell on that row is
                // taken. Example: with env.row 5, a single-column range over rows 2 to 9 yields
                // the value at row 5. A two-column range, or one over rows 6 to 9, returns
                // ERROR_VALUE before the other operand is looked at. The current sheet and column
                // are not compared.
                if ( env.row >= area.startRow && env.row <= area.endRow &&
                     area.startCol == area.endCol &&
                     area.startSheet == area.endSheet )
                {
                    val1 = ValueUtilities.getValueFromCell( model,
                            area.startSheet, env.row, area.startCol );
                }
                else
                {
                    return ErrorValue.ERROR_VALUE;
                }
            }
        }
        else if ( val1 instanceof CellRef )
        {
            val1 = ValueUtilities.getValueFromCell( model,
                    ((CellRef)val1).sheet, ((CellRef)val1).row,
                    ((CellRef)val1).col );
        }

        // The right operand goes through the same resolution. A failure here returns ERROR_VALUE
        // even if the left operand already held a different error.
        if ( val2 instanceof CellArea )
        {
            CellArea area = (CellArea)val2;
            if ( area.isSingleCell() )
            {
                val2 = ValueUtilities.getValueFromCell(
                        model, area.startSheet, area.startRow,
                        area.startCol );
            }
            else
            {
                if ( env.row >= area.startRow && env.row <= area.endRow &&
                     area.startCol == area.endCol &&
                     area.startSheet == area.endSheet )
                {
                    val2 = ValueUtilities.getValueFromCell( model,
                            area.startSheet, env.row, area.startCol );
                }
                else
                {
                    return ErrorValue.ERROR_VALUE;
                }
            }
        }
        else if ( val2 instanceof CellRef )
        {
            val2 = ValueUtilities.getValueFromCell( model,
                    ((CellRef)val2).sheet, ((CellRef)val2).row,
                    ((CellRef)val2).col );
        }

        // Error checks come only after both operands are resolved, so an error read from a
        // referenced cell propagates like one passed in directly. The left operand's error takes
        // priority.
        if ( val1 instanceof ErrorValue )
        {
            result = val1;
        }
        else if ( val2 instanceof ErrorValue )
        {
            result = val2;
        }
        else
        {
            switch ( operation )
            {
            case 3: // add
            case 4: // subtract
            case 5: // multiply
            case 6: // divide
            case 7: // power
                result = doBinaryArithmetic( operation, val1, val2 );
                break;
            case 8: // concatenate
                result = doValueStringConcat( val1, val2 );
                break;
            case 9:  // <
            case 10: // <=
            case 11: // =
            case 12: // >=
            case 13: // >
            case 14: // <>
                result = doBinaryCompare( operation, val1, val2 );
                break;
            default:
                result = ErrorValue.ERROR_VALUE;
                break;
            }
        }
        return result;
    }
    
    /**
     * Resolves the operand with the same range and reference rules as doBinaryOperation, then
     * converts it to a number; a value objectToDouble cannot convert gives ERROR_VALUE. Example: a
     * cell holding 25 gives 0.25 with operation 20 and -25 with operation 19.
     */
    public static Object doUnaryArithmetic(
            SheetToGoModel model, RecalcEnvironment env, int operation,
            Object val )
    {
        Object result = null;

        if ( val instanceof CellArea )
        {
            CellArea area = (CellArea)val;
            if ( area.isSingleCell() )
            {
                val = ValueUtilities.getValueFromCell(
                        model, area.startSheet, area.startRow,
                        area.startCol );
            }
            else
            {
                if ( env.row >= area.startRow && env.row <= area.endRow &&
                     area.startCol == area.endCol &&
                     area.startSheet == area.endSheet )
                {
                    val = ValueUtilities.getValueFromCell( model,
                            area.startSheet, env.row, area.startCol );
                }
                else
                {
                    return ErrorValue.ERROR_VALUE;
                }
            }
        }
        else if ( val instanceof CellRef )
        {
            val = ValueUtilities.getValueFromCell( model,
                    ((CellRef)val).sheet, ((CellRef)val).row,
                    ((CellRef)val).col );
        }

        if ( val instanceof ErrorValue )
        {
            result = val;
        }
        else
        {
            DoubleValue dblVal = ValueUtilities.objectToDouble( val );
            if ( dblVal == null )
            {
                result = ErrorValue.ERROR_VALUE;
            }
            else
            {
                switch ( operation )
                {
                case 20: // percent
                    result = ValueUtilities.getDoubleValue(
                            dblVal.mValue / 100.0d );
                    break;
                case 18: // unary plus
                    result = ValueUtilities.getDoubleValue( dblVal.mValue );
                    break;
                case 19: // unary minus
                    result = ValueUtilities.getDoubleValue( -dblVal.mValue );
                    break;
                // Any other code returns the operand unchanged as a number, the same as unary
                // plus.
                default:
                    result = ValueUtilities.getDoubleValue( dblVal.mValue );
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Parameters are passed as given, without the reference resolution done for operators, so each
     * handler decides how to treat ranges and references. function indexes FUNCTION_DESCRIPTORS
     * directly, so a number outside the table throws ArrayIndexOutOfBoundsException instead of
     * returning an error value.
     */
    public static Object doFunctionCall(
            SheetToGoModel model, int function, RecalcEnvironment env,
            Vector parameters )
    {
        return FunctionUtilities.FUNCTION_DESCRIPTORS[function].handler.
                evaluateFunction( model, env, function, parameters );
    }

    /**
     * Maps an operator code to a test on the sign of valueCompare and wraps the outcome as a
     * boolean value. Only the sign matters, because string comparison returns an arbitrary
     * magnitude. Example: "Apple" and "apple" compare as 0, so code 11 yields true. Unknown codes
     * yield false, though doBinaryOperation only sends codes 9 to 14.
     */
    private static Object doBinaryCompare( int operation, Object val1,
            Object val2 )
    {
        boolean value;
        switch ( operation )
        {
        case 9:
            value = ( valueCompare( val1, val2 ) < 0 );
            break;
        case 10:
            value = ( valueCompare( val1, val2 ) <= 0 );
            break;
        case 11:
            value = ( valueCompare( val1, val2 ) == 0 );
            break;
        case 12:
            value = ( valueCompare( val1, val2 ) >= 0 );
            break;
        case 13:
            value = ( valueCompare( val1, val2 ) > 0 );
            break;
        case 14:
            value = ( valueCompare( val1, val2 ) != 0 );
            break;
        default:
            value = false;
            break;
        }
        return ValueUtilities.getBoolValue( value );
    }

    /**
     * Both operands must convert to numbers, or the result is ERROR_VALUE. Code 6 divides only
     * when the divisor is not exactly zero and gives ERROR_DIV0 otherwise.
     */
    private static Object doBinaryArithmetic( int operator, Object val1,
            Object val2 )
    {
        DoubleValue dblVal1 = ValueUtilities.objectToDouble( val1 );
        DoubleValue dblVal2 = ValueUtilities.objectToDouble( val2 );
        Object retVal;
        if ( ( dblVal1 == null ) || ( dblVal2 == null ) )
        {
            retVal = ErrorValue.ERROR_VALUE;
        }
        else
        {
            double v1 = dblVal1.mValue;
            double v2 = dblVal2.mValue;
            switch ( operator )
            {
            case 3:
                retVal = ValueUtilities.getDoubleValue( v1 + v2 );
                break;
            case 4:
                retVal = ValueUtilities.getDoubleValue( v1 - v2 );
                break;
            case 5:
                retVal = ValueUtilities.getDoubleValue( v1 * v2 );
                break;
            case 6:
                retVal = ( v2 == 0.0d
                        ? ErrorValue.ERROR_DIV0
                        : ValueUtilities.getDoubleValue( v1 / v2 ) );
                break;
            case 7:
                if ( val1 instanceof ErrorValue )
                {
                    retVal = val1;
                }
                else if ( val2 instanceof ErrorValue )
                {
                    retVal = val2;
                }
                else if ( ( v1 > 0.0d )
                        || ( ( v1 == 0 ) && ( v2 > 0.0d ) )
                        || ( ( v1 < 0 ) && ( v2 == Math.floor( v2 ) ) ) )
                {
                    // Reached for a positive base with any exponent, for zero with a positive
                    // exponent, or for a negative base with a whole-number exponent, where a real
                    // power exists.
                    double result = STGMath.calcPow( v1, v2 );
                    retVal = ValueUtilities.getDoubleValue( result );
                }
                else
                {
                    // Zero raised to a negative power, such as 0 to the -1, gives ERROR_DIV0. Zero
                    // to the zero, and a negative base with a fractional exponent such as -8 to
                    // the 0.5, give ERROR_VALUE.
                    retVal = ( v1 == 0.0d && v2 != 0.0d ? ErrorValue.ERROR_DIV0
                            : ErrorValue.ERROR_VALUE );
                }
                break;
            default:
                retVal = ErrorValue.ERROR_VALUE;
                break;
            }
        }
        return retVal;
    }

    /**
     * Joins the text forms of both operands, as produced by their toString; a null operand
     * contributes nothing. Example: "ab" and null give "ab".
     */
    private static Object doValueStringConcat( Object val1,
            Object val2 ) 
    {
        String str1 = ( val1 == null ) ? "" : val1.toString();
        String str2 = ( val2 == null ) ? "" : val2.toString();

        // Guards against a toString implementation that returns null.
        if ( ( str1 == null ) || ( str2 == null ) )
        {
            return ErrorValue.ERROR_VALUE;
        }

        return str1.concat( str2 );
    }

    /**
     * Returns a negative, zero or positive number for a three-way comparison. Pairs of the same
     * type compare by value. Across types, numbers rank below strings and strings rank below
     * booleans. Every pairing not listed returns 1, so such a pairing never reports equality.
     */
    private static int valueCompare( Object value1, Object value2 )
    {
        int result = 0; // assume they're equal
        if ( ( value1 instanceof DoubleValue )
                && ( value2 instanceof DoubleValue ) )
        {
            double v1 = ((DoubleValue)value1).mValue;
            double v2 = ((DoubleValue)value2).mValue;
            // Equality is tested first with the tolerance in excel_is_equal, so two values that
            // differ only by rounding noise compare as 0 instead of by strict order.
            if ( STGMath.excel_is_equal( v1, v2 ) )
            {
                result = 0;
            }
            else if ( v1 < v2 )
            {
                result = -1;
            }
            else
            {
                result = 1;
            }
        }
        else if ( ( value1 instanceof String )
                && ( value2 instanceof String ) )
        {
            // Case is ignored by lowering both sides. The result is compareTo's character
            // difference, not -1 or 1.
            String s1 = ( (String)value1 ).toLowerCase();
            String s2 = ( (String)value2 ).toLowerCase();
            result = s1.compareTo( s2 );
        }
        else if ( ( value1 instanceof BoolValue )
                && ( value2 instanceof BoolValue ) )
        {
            BoolValue boolVal1 = (BoolValue)value1;
            BoolValue boolVal2 = (BoolValue)value2;
            if ( boolVal1.mValue == boolVal2.mValue )
            {
                result = 0;
            }
            else if ( boolVal1.mValue == false )
            {
                result = -1;
            }
            else
            {
                result = 1;
            }
        }
        else if ( ( ( value1 instanceof String )
                && ( value2 instanceof EmptyValue ) )
                || ( ( value1 instanceof EmptyValue )
                        && ( value2 instanceof String ) ) )
        {
            // Special case, compare "" with ""
            boolean isEqual = value1.toString().equals( value2.toString() );
            // The pair is equal when the string's text matches the empty cell's toString form; any
            // other string ranks above the empty cell.
            if ( isEqual )
            {
                result = 0;
            }
            else if ( value1 instanceof String )
            {
                result = 1;
            }
            else
            {
                result = -1;
            }
        }
        else if ( ( ( value1 instanceof String ) && ( value2 instanceof BoolValue ) )
                || ( ( value1 instanceof DoubleValue ) && ( value2 instanceof String ) )
                || ( ( value1 instanceof DoubleValue ) && ( value2 instanceof BoolValue ) ) )
        {
            result = -1; // value1 is less
        }
        else
        {
            // Covers the reversed mixed pairs, which rank value1 higher, and any other combination
            // of types.
            result = 1;
        }
        return result;
    }

}
