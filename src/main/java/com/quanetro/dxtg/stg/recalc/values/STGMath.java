/*
 * Static statistical aggregates over a Vector whose elements are cast to DoubleValue. The methods
 * build on one another: average uses sum, devsq uses average, and var, varp, stdev and stdevp use
 * devsq. Each returns either a new DoubleValue or the shared ErrorValue.ERROR_DIV0 when there are
 * too few elements. max, min, product and sum return 0 for an empty list.
 */
package com.quanetro.dxtg.stg.recalc.values;

import com.quanetro.dxtg.common.DvzMath;

import java.util.Vector;

public class STGMath extends DvzMath {
	private STGMath() {
	}
	
	public static Object average( Vector numberList ) {
		Object val;
		// an empty list gives a division by zero error
		if (numberList.size()==0)
			val = ErrorValue.ERROR_DIV0;
		else {
			// sum returns a fresh DoubleValue, so dividing its mValue in place changes no list
			// element. For example, 2, 4 and 9 sum to 15, which gives an average of 5.
			val = sum(numberList);
			if (!(val instanceof ErrorValue)) 
			 	((DoubleValue)val).mValue/= numberList.size();
		}
		return val;
	}

	public static Object devsq( Vector numberList ) {
		// The mean check also covers the empty list, because average returns ERROR_DIV0 for it.
		Object meanObj = average(numberList), val;
		int i, count = numberList.size();
		double sum = 0;
		if (meanObj instanceof ErrorValue)
			val = meanObj;
		else {
			// Accumulates squared distances from the mean. For 2, 4 and 9 with mean 5, this is 9 +
			// 1 + 16 = 26.
			double mean = ((DoubleValue)meanObj).mValue;
			for( i = 0; i < count; i++ ) {
				double tmpdbl = ((DoubleValue)numberList.elementAt(i)).mValue;
				tmpdbl -= mean;
				sum += tmpdbl * tmpdbl;
			}
			val = ValueUtilities.getDoubleValue(sum);
		}
		return val;
	}

	public static Object max( Vector numberList ) {
		double answer;
		if (numberList.size() != 0) {
			// Seeding with the first element, not a fixed value, lets all-negative lists give the
			// right answer.
			answer = ((DoubleValue)numberList.elementAt(0)).mValue;
			int count = numberList.size();
			for( int i = 1; i < count; i++ ) {
				double curNumber = ((DoubleValue)numberList.elementAt(i)).mValue;
				if (curNumber > answer) answer = curNumber;
			}
			return ValueUtilities.getDoubleValue(answer);
		}
		else
			return ValueUtilities.getDoubleValue(0);
	}
	
	public static Object min( Vector numberList ) {
		double answer;
		if (numberList.size() != 0) {
			answer = ((DoubleValue)numberList.elementAt(0)).mValue;
			int count = numberList.size();
			for (int i=1; i<count; i++) {
				double curNumber = ((DoubleValue)numberList.elementAt(i)).mValue;
				if (curNumber < answer) answer = curNumber;
        	}
			return ValueUtilities.getDoubleValue(answer);
		}
		else
			return ValueUtilities.getDoubleValue(0);
	}

	public static Object product( Vector numberList ) {
   	double answer;
    	
		int count = numberList.size();
		if (count != 0) {
			answer = ((DoubleValue)numberList.elementAt(0)).mValue;
			for( int i = 1; i < count; i++ )
				answer *= ((DoubleValue)numberList.elementAt(i)).mValue;
			return ValueUtilities.getDoubleValue(answer);
		}
		else
			return ValueUtilities.getDoubleValue(0);
	}
	
	public static Object stdev( Vector numberList ) {
		Object val;
		int count = numberList.size();
		if (count <= 1)
			val = ErrorValue.ERROR_DIV0;
		else {
			val = devsq(numberList);
			if (!(val instanceof ErrorValue)) {
				// The sample form divides by count - 1, which is why at least two values are
				// required. For 2, 4 and 9 the result is sqrt(26 / 2), about 3.606.
				val = ValueUtilities.getDoubleValue(Math.sqrt(((DoubleValue)val).mValue/(count-1)));
			}
		}
		return val;
	}

	public static Object stdevp( Vector numberList ) {
		Object val;
		int count = numberList.size();
		// The population form divides by count, so a single value is enough. For 2, 4 and 9 the
		// result is sqrt(26 / 3), about 2.944.
		if (count <= 0)
			val = ErrorValue.ERROR_DIV0;
		else {
			val = devsq(numberList);
			if (!(val instanceof ErrorValue))
				val = ValueUtilities.getDoubleValue(Math.sqrt(((DoubleValue)val).mValue/count));
		}
		return val;    
    }

	public static Object sum( Vector numberList ) {
		double sum = 0.0, c = 0.0, t;
    
		int count = numberList.size();
		if (count != 0) {

			// first pass, just add them
			for( int i=0; i<count; i++ ) 
				sum += ((DoubleValue)numberList.elementAt(i)).mValue;
       
			// Compute an initial guess for xbar
			double xbar = sum / count;
       
			// In exact arithmetic the residuals from the first-pass mean total the true sum minus
			// the computed sum. Adding c therefore removes the rounding error of the first pass.
			for( int i=0; i < count; i++ ) {
				// accumulate the residuals to correct the rounding error of the first pass
				t = ((DoubleValue)numberList.elementAt(i)).mValue;
				t -= xbar;
				c += t;
			}
       
			sum += c;
			return ValueUtilities.getDoubleValue(sum);
		}
		else
			return ValueUtilities.getDoubleValue(0);
	}

	public static Object var( Vector numberList ) {
		Object val;
		int count = numberList.size();
		if (count <= 1)
			val = ErrorValue.ERROR_DIV0;
		else {
			val = devsq(numberList);
			if (!(val instanceof ErrorValue))
				((DoubleValue)val).mValue /= (count - 1);
		}
		return val;
	}

	public static Object varp( Vector numberList ) {
		Object val;
		int count = numberList.size();
		if (count <= 0)
			val = ErrorValue.ERROR_DIV0;
		else {
			val = devsq(numberList);
			if (!(val instanceof ErrorValue))
				((DoubleValue)val).mValue /= count;
		}
		return val;
	}
}
