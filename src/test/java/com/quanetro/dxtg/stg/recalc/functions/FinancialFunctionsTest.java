package com.quanetro.dxtg.stg.recalc.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;

import java.util.Vector;

import org.junit.Test;

/** Excel's results and error values for the functions FunctionUtilities routes to FINANCIAL. */
public class FinancialFunctionsTest {
    private static Object eval(int function, Object... args) {
        Vector params = new Vector();
        for (Object a : args) {
            params.addElement(a instanceof Double ? ValueUtilities.getDoubleValue((Double) a) : a);
        }
        return FunctionUtilities.FINANCIAL.evaluateFunction(null, null, function, params);
    }

    private static double value(int function, Object... args) {
        return ((DoubleValue) eval(function, args)).mValue;
    }

    @Test
    public void annuitiesMatchExcel() {
        assertEquals(-1037.0321, value(59, 0.08 / 12, 10.0, 10000.0), 1e-4);              // PMT
        assertEquals(-1030.1643, value(59, 0.08 / 12, 10.0, 10000.0, 0.0, 1.0), 1e-4);    // PMT, in advance
        assertEquals(-59777.1459, value(56, 0.08 / 12, 240.0, 500.0), 1e-4);              // PV
        assertEquals(2581.4034, value(57, 0.06 / 12, 10.0, -200.0, -500.0, 1.0), 1e-4);   // FV
        assertEquals(59.6739, value(58, 0.01, -100.0, -1000.0, 10000.0, 1.0), 1e-4);      // NPER
        assertEquals(0.0077015, value(60, 48.0, -200.0, 8000.0), 1e-7);                   // RATE
        assertEquals(1188.4434, value(11, 0.1, -10000.0, 3000.0, 4200.0, 6800.0), 1e-4);  // NPV
        // a rate of 0 and a blank (missing) argument
        assertEquals(-100.0, value(59, 0.0, 10.0, 1000.0, ValueUtilities.getEmptyValue()), 0);
    }

    @Test
    public void depreciationMatchesExcel() {
        assertEquals(2250.0, value(142, 30000.0, 7500.0, 10.0), 0);               // SLN
        assertEquals(409.0909, value(143, 30000.0, 7500.0, 10.0, 10.0), 1e-4);    // SYD
        assertEquals(306.0, value(144, 2400.0, 300.0, 10.0, 2.0, 1.5), 1e-9);     // DDB
        assertEquals(22.1225, value(144, 2400.0, 300.0, 10.0, 10.0), 1e-4);       // DDB stops at salvage
    }

    @Test
    public void errorPaths() {
        assertSame(ErrorValue.ERROR_DIV0, eval(142, 100.0, 10.0, 0.0));              // SLN, no life
        assertSame(ErrorValue.ERROR_NUM, eval(143, 100.0, 10.0, 5.0, 6.0));          // SYD, period past life
        assertSame(ErrorValue.ERROR_NUM, eval(144, -1.0, 0.0, 5.0, 1.0));            // DDB, negative cost
        assertSame(ErrorValue.ERROR_NUM, eval(59, 0.1, 0.0, 100.0));                 // PMT, no periods
        assertSame(ErrorValue.ERROR_NUM, eval(58, 0.1, 0.0, 100.0));                 // NPER, never paid off
        assertSame(ErrorValue.ERROR_NUM, eval(60, 10.0, 100.0, 100.0));              // RATE, no solution
        assertSame(ErrorValue.ERROR_DIV0, eval(11, -1.0, 100.0));                    // NPV at -100%
        assertSame(ErrorValue.ERROR_NA, eval(59, ErrorValue.ERROR_NA, 10.0, 100.0)); // operand error passes through
    }
}
