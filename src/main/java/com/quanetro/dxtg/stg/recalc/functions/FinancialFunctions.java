package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.EmptyValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;

import java.util.Vector;

/**
 * Evaluates the financial functions. Each result is a DoubleValue or an ErrorValue, and an error
 * from converting any operand is returned unchanged. Money paid out is negative, money received
 * positive; type 0 puts payments at the end of each period, any other value at the beginning.
 */
public class FinancialFunctions implements FunctionHandler {

	// RATE and IRR give up after this many steps without converging
	private static final int MAX_ITERATIONS = 20;
	private static final double TOLERANCE = 1e-7;

	/**
	 * Dispatches on the function index, and an unknown index yields a value error. Optional
	 * arguments that are left out count as 0 (for the guesses, 0.1; for DDB's factor, 2).
	 */
	public Object evaluateFunction(SheetToGoModel model, RecalcEnvironment env,
			int functionIndex, Vector parameterList) {
		Object ret;

		switch (functionIndex) {
		case 11: // NPV
			ret = npv(model, env, parameterList);
			break;
		case 56: // PV
		case 57: // FV
		case 58: // NPER
		case 59: // PMT
			ret = annuity(model, env, functionIndex, parameterList);
			break;
		case 60: // RATE
			ret = rate(model, env, parameterList);
			break;
		case 62: // IRR
			ret = irr(model, env, parameterList);
			break;
		case 142: // SLN
		case 143: // SYD
		case 144: // DDB
			ret = depreciation(model, env, functionIndex, parameterList);
			break;
		default:
			ret = ErrorValue.ERROR_VALUE;
		}

		return ret;
	}

	/**
	 * Reads the operands as numbers into values; missing ones keep the defaults already there.
	 * Returns the first conversion error, or null.
	 */
	private static Object getNumbers(SheetToGoModel model, RecalcEnvironment env,
			Vector list, double[] values) {
		int count = Math.min(list.size(), values.length);
		for (int i = 0; i < count; i++) {
			Object number = ValueUtilities.valueToDouble(model, env, list.elementAt(i), 256);
			if (number instanceof ErrorValue) {
				return number;
			}
			values[i] = ((DoubleValue)number).mValue;
		}
		return null;
	}

	/**
	 * A number error for results that overflow or are undefined.
	 */
	private static Object result(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return ErrorValue.ERROR_NUM;
		}
		return ValueUtilities.getDoubleValue(value);
	}

	/**
	 * NPV(rate, value1, ...): the values are discounted from the end of periods 1, 2, ...
	 * Numbers in referenced cells count; text, logical values and blanks there are skipped.
	 */
	private static Object npv(SheetToGoModel model, RecalcEnvironment env, Vector list) {
		double[] args = new double[1];
		Object error = getNumbers(model, env, list, args);
		if (error != null) {
			return error;
		}
		double rate = args[0];
		if (rate == -1) {
			return ErrorValue.ERROR_DIV0;
		}

		Vector cashFlows = new Vector(list);
		cashFlows.removeElementAt(0);
		Vector numberList = new Vector();
		error = ValueUtilities.getNumberArray(model, cashFlows, numberList);
		if (error != null) {
			return error;
		}

		double npv = 0;
		for (int i = 0; i < numberList.size(); i++) {
			npv += ((DoubleValue)numberList.elementAt(i)).mValue / Math.pow(1 + rate, i + 1);
		}
		return result(npv);
	}

	/**
	 * The annuity identity pv*(1+r)^n + pmt*(1+r*type)*((1+r)^n-1)/r + fv = 0 (with r = 0:
	 * pv + pmt*n + fv = 0), solved for PV, FV, NPER or PMT.
	 */
	private static Object annuity(SheetToGoModel model, RecalcEnvironment env, int functionIndex, Vector list) {
		double[] args = new double[5];
		Object error = getNumbers(model, env, list, args);
		if (error != null) {
			return error;
		}
		double rate = args[0];
		double type = (args[4] != 0) ? 1 : 0;
		double value;

		switch (functionIndex) {
		case 56: { // PV(rate, nper, pmt, fv, type)
			double nper = args[1], pmt = args[2], fv = args[3];
			if (rate == 0) {
				value = -(pmt * nper + fv);
			} else {
				double q = Math.pow(1 + rate, nper);
				value = -(fv + pmt * (1 + rate * type) * (q - 1) / rate) / q;
			}
			break;
		}
		case 57: { // FV(rate, nper, pmt, pv, type)
			double nper = args[1], pmt = args[2], pv = args[3];
			if (rate == 0) {
				value = -(pv + pmt * nper);
			} else {
				double q = Math.pow(1 + rate, nper);
				value = -(pv * q + pmt * (1 + rate * type) * (q - 1) / rate);
			}
			break;
		}
		case 58: { // NPER(rate, pmt, pv, fv, type)
			double pmt = args[1], pv = args[2], fv = args[3];
			if (rate == 0) {
				if (pmt == 0) {
					return ErrorValue.ERROR_NUM;
				}
				value = -(pv + fv) / pmt;
			} else {
				double payment = pmt * (1 + rate * type);
				double ratio = (payment - fv * rate) / (payment + pv * rate);
				if (ratio <= 0 || rate <= -1) {
					return ErrorValue.ERROR_NUM;
				}
				value = Math.log(ratio) / Math.log(1 + rate);
			}
			break;
		}
		default: { // PMT(rate, nper, pv, fv, type)
			double nper = args[1], pv = args[2], fv = args[3];
			if (nper == 0) {
				return ErrorValue.ERROR_NUM;
			}
			if (rate == 0) {
				value = -(pv + fv) / nper;
			} else {
				double q = Math.pow(1 + rate, nper);
				value = -(fv + pv * q) * rate / ((1 + rate * type) * (q - 1));
			}
			break;
		}
		}
		return result(value);
	}

	/**
	 * RATE(nper, pmt, pv, fv, type, guess): Newton's method on the annuity identity from guess.
	 */
	private static Object rate(SheetToGoModel model, RecalcEnvironment env, Vector list) {
		double[] args = { 0, 0, 0, 0, 0, 0.1 };
		Object error = getNumbers(model, env, list, args);
		if (error != null) {
			return error;
		}
		double nper = args[0], pmt = args[1], pv = args[2], fv = args[3];
		double type = (args[4] != 0) ? 1 : 0;
		double rate = args[5];
		if (list.size() > 5 && list.elementAt(5) instanceof EmptyValue) {
			rate = 0.1;
		}
		if (nper <= 0) {
			return ErrorValue.ERROR_NUM;
		}

		for (int i = 0; i < MAX_ITERATIONS; i++) {
			double f, df;
			if (Math.abs(rate) < 1e-10) {
				// the limits as the rate goes to 0
				f = pv + pmt * nper + fv;
				df = pv * nper + pmt * (nper * (nper - 1) / 2 + type * nper);
			} else {
				double q = Math.pow(1 + rate, nper);
				double dq = nper * q / (1 + rate);
				double annuity = (q - 1) / rate;
				double dAnnuity = (dq * rate - (q - 1)) / (rate * rate);
				f = pv * q + pmt * (1 + rate * type) * annuity + fv;
				df = pv * dq + pmt * (type * annuity + (1 + rate * type) * dAnnuity);
			}
			if (df == 0 || Double.isNaN(f) || Double.isNaN(df)) {
				return ErrorValue.ERROR_NUM;
			}
			double next = rate - f / df;
			if (next <= -1) {
				return ErrorValue.ERROR_NUM;
			}
			if (Math.abs(next - rate) < TOLERANCE) {
				return result(next);
			}
			rate = next;
		}
		return ErrorValue.ERROR_NUM;
	}

	/**
	 * IRR(values, guess): the rate at which the NPV of values (the first one at period 0) is 0.
	 * The values need at least one positive and one negative number.
	 */
	private static Object irr(SheetToGoModel model, RecalcEnvironment env, Vector list) {
		Vector cashFlows = new Vector();
		cashFlows.addElement(list.elementAt(0));
		Vector numberList = new Vector();
		Object error = ValueUtilities.getNumberArray(model, cashFlows, numberList);
		if (error != null) {
			return error;
		}
		double rate = 0.1;
		if (list.size() > 1 && !(list.elementAt(1) instanceof EmptyValue)) {
			double[] args = new double[1];
			Vector guess = new Vector();
			guess.addElement(list.elementAt(1));
			error = getNumbers(model, env, guess, args);
			if (error != null) {
				return error;
			}
			rate = args[0];
		}

		int count = numberList.size();
		double[] values = new double[count];
		boolean positive = false, negative = false;
		for (int i = 0; i < count; i++) {
			values[i] = ((DoubleValue)numberList.elementAt(i)).mValue;
			positive |= values[i] > 0;
			negative |= values[i] < 0;
		}
		if (!positive || !negative) {
			return ErrorValue.ERROR_NUM;
		}

		for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
			double f = 0, df = 0;
			for (int i = 0; i < count; i++) {
				double d = Math.pow(1 + rate, i);
				f += values[i] / d;
				df -= i * values[i] / (d * (1 + rate));
			}
			if (df == 0 || Double.isNaN(f) || Double.isNaN(df)) {
				return ErrorValue.ERROR_NUM;
			}
			double next = rate - f / df;
			if (next <= -1) {
				return ErrorValue.ERROR_NUM;
			}
			if (Math.abs(next - rate) < TOLERANCE) {
				return result(next);
			}
			rate = next;
		}
		return ErrorValue.ERROR_NUM;
	}

	/**
	 * SLN(cost, salvage, life), SYD(cost, salvage, life, per) and
	 * DDB(cost, salvage, life, period, factor).
	 */
	private static Object depreciation(SheetToGoModel model, RecalcEnvironment env, int functionIndex, Vector list) {
		double[] args = { 0, 0, 0, 0, 2 };
		if (list.size() > 4 && list.elementAt(4) instanceof EmptyValue) {
			list = new Vector(list);
			list.setSize(4);
		}
		Object error = getNumbers(model, env, list, args);
		if (error != null) {
			return error;
		}
		double cost = args[0], salvage = args[1], life = args[2], period = args[3], factor = args[4];
		double value;

		switch (functionIndex) {
		case 142: // SLN
			if (life == 0) {
				return ErrorValue.ERROR_DIV0;
			}
			value = (cost - salvage) / life;
			break;
		case 143: // SYD
			if (life <= 0 || period <= 0 || period > life) {
				return ErrorValue.ERROR_NUM;
			}
			value = (cost - salvage) * (life - period + 1) * 2 / (life * (life + 1));
			break;
		default: // DDB
			if (cost < 0 || salvage < 0 || life <= 0 || period <= 0 || factor <= 0 || period > life) {
				return ErrorValue.ERROR_NUM;
			}
			// the book value falls by factor/life each period, but never below salvage
			double rate = factor / life;
			double oldValue, newValue;
			if (rate >= 1) {
				rate = 1;
				oldValue = (period == 1) ? cost : 0;
			} else {
				oldValue = cost * Math.pow(1 - rate, period - 1);
			}
			newValue = cost * Math.pow(1 - rate, period);
			value = (newValue < salvage) ? oldValue - salvage : oldValue - newValue;
			if (value < 0) {
				value = 0;
			}
			break;
		}
		return result(value);
	}
}
