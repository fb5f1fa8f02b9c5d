package com.quanetro.dxtg.stg.recalc.functions;

import com.quanetro.dxtg.common.DateUtils;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.tm;
import com.quanetro.dxtg.stg.SheetToGoModel;
import com.quanetro.dxtg.stg.recalc.RecalcEnvironment;
import com.quanetro.dxtg.stg.recalc.values.DoubleValue;
import com.quanetro.dxtg.stg.recalc.values.ErrorValue;
import com.quanetro.dxtg.stg.recalc.values.STGMath;
import com.quanetro.dxtg.stg.recalc.values.ValueUtilities;

import java.util.Calendar;
import java.util.Vector;

/**
 * This class implements the date and time functions for the
 * recalculation engine.
 *
 */
public class DateTimeFunctions implements FunctionHandler
{    
    /** Keep a record of the time used by NOW and TODAY */ 
    private static Calendar mCurrentTime = Calendar.getInstance();
    
    public static boolean GREMLIN_SAFE = true;  
    
    /**
     * Captures the current time, which NOW and TODAY return until the
     * next call of this method.
     */
    public static void resetTime() {
        // The Calendar is replaced, not changed in place, and the field is static, so every NOW
        // and TODAY in every sheet returns this same instant until the next reset.
        mCurrentTime = Calendar.getInstance();
    }
    
    /**
     * Dispatches on the numeric function ID, and an unknown ID gives #VALUE!. One-argument
     * functions read only element 0, so extra arguments are ignored. An empty list makes elementAt
     * throw ArrayIndexOutOfBoundsException out of this method.
     */
    public Object evaluateFunction(SheetToGoModel model,
                                   RecalcEnvironment env,
                                   int funcID,
                                   Vector parameterList)
    {
        Object result;
        
        switch (funcID)
        {
            case 69:
                result = year(model, env, parameterList.elementAt(0));
                break;
                
            case 68:
                result = month(model, env, parameterList.elementAt(0));
                break;
                
            case 67:
                result = day(model, env, parameterList.elementAt(0));
                break;
             
            case 65:
                result = date(model, env, parameterList);
                break;
                
            case 66:
                result = time(model, env, parameterList);
                break;
                
            case 71:
                result = hour(model, env, parameterList.elementAt(0));
                break;
                
            case 72:
                result = minute(model, env, parameterList.elementAt(0));
                break;
                
            case 73:
                result = second(model, env, parameterList.elementAt(0));
                break;
                
            case 74:
                result = now(model, env);
                break;
                
            case 70:
                result = weekday(model, env, parameterList);
                break;

            // TODAY reads the same captured instant as NOW, floored to the whole day.
            case 221: 
                result = today(model, env);
                
                break;
            default:
                result = ErrorValue.ERROR_VALUE;
        }
        
        return result;
    }
    
    /** Convert month/day/year triple to serial date number */
    private static Object date(SheetToGoModel model,
                               RecalcEnvironment env,
                               Vector params)
    {
        Object val;
        int year, month, day, julianDate;
        // datetime starts from datetime_init and is then moved forward or back, so overflowing
        // months and days carry into the year and month.
        tm datetime = new tm();
        boolean use1904 = model.use1904Dates();
        
        try {
          /*-- Get year from first parameter --*/
          val = ValueUtilities.valueToDouble(model, env, 
                                             params.elementAt(0), 256);
          if (val instanceof ErrorValue)
            return val;
          
          double y = ((DoubleValue)val).mValue;
          
          /*-- Get month from second parameter --*/
          val = ValueUtilities.valueToDouble(model, env, 
                                             params.elementAt(1), 256);
          if (val instanceof ErrorValue)
            return val;
          
          double m = ((DoubleValue)val).mValue;
          
          /*-- Get day from third parameter --*/
          val = ValueUtilities.valueToDouble(model, env, 
                                             params.elementAt(2), 256);
          if (val instanceof ErrorValue)
            return val;
          
          double d = ((DoubleValue)val).mValue;
          
          // A fractional year is dropped by the cast, e.g. 2008.7 gives 2008.
          year = (int)y;
          month = m > 0 ? (int)STGMath.fakeTrunc(m) : (int)STGMath.fakeRound(m);
          day = d > 0 ? (int)STGMath.fakeTrunc(d) : (int)STGMath.fakeRound(d);
          
          
          /*
           * Years outside 0..9999 are an error. Years below 1900 are
           * taken as an offset from 1900.
           */
          if (year < 0 || year > 9999)
          {
              val = ErrorValue.ERROR_NUM;              
          }
          else
          {
            DateUtils.datetime_init(datetime);
              if (year >= 1900)
                  year -= 1900;
              
              // tm_year is an offset from 1900, so year 108 and year 2008 both store 108. Months
              // then count from January of that year: month 13 adds 12 months to give January of
              // the next year, and month 0 subtracts one to give December of the year before.
              datetime.tm_year = year;
              
              /* the datetime functions treat the months 0-11 */
              if (month > 0)
                  DateUtils.datetime_add_months(datetime, month-1, use1904);
              else 
                  DateUtils.datetime_subtract_months(datetime, 1-month, use1904);
              
              // Days count from the first of the resulting month in the same way. Day 0 is the
              // last day of the month before, and day 32 in January lands on February 1.
              if (day > 0)
                  julianDate = DateUtils.datetime_add_days(datetime, day - 1);
              else
                  julianDate = DateUtils.datetime_subtract_days(datetime, 1 - day);
              
              // The range is checked again on the computed date, so in-range arguments can still
              // give #NUM!. For example DATE(9999, 13, 1) does, and so does a negative day that
              // reaches back before 1900, or before 1904 in the 1904 system.
              if (!use1904 && (datetime.tm_year + 1900 > 9999 
                                              || datetime.tm_year + 1900 < 1900))
              {
                  val = ErrorValue.ERROR_NUM;
              } 
              else if (use1904 && (datetime.tm_year + 1900 > 9999
                                                  || datetime.tm_year + 1900 < 1904)) 
              {
                  val = ErrorValue.ERROR_NUM;
              }
              /* Excel counts Feb 29 1900 as a real day */
              else if (datetime.tm_year == 0 && datetime.tm_mon == 1 // Feb 1900
                  && day >= 29) { 
                  // Day 29 gives serial 60 and each further day adds one, so day 30 gives 61.
                  val = ValueUtilities.getDoubleValue(day - 29 + 60);
              } 
              else
              {
                  // Only the julian number from the add or subtract step feeds the result; the tm
                  // fields serve the range checks above.
                  val = ValueUtilities.getDoubleValue(
                      DateUtils.datetime_julian_to_serial(julianDate, use1904));
              }
          }
        }
        catch (Exception e) 
        {
            // A missing argument makes elementAt throw and ends here as #VALUE!. Only a
            // DocsToGoException numbered -12 becomes #NUM!.
            if (e instanceof DocsToGoException && ((DocsToGoException)e).getErrorNumber() == -12)
                val = ErrorValue.ERROR_NUM;
            else
                val = ErrorValue.ERROR_VALUE;
        }
        return val;
    }
    
    /** Return day of month for a given serial date */
    private static Object day(SheetToGoModel model,
                              RecalcEnvironment env,
                              Object param)
    {
        Object val;
        tm datetime;
        int serial;
        boolean use1904 = model.use1904Dates();
        int dateOrigin = DateUtils.datetime_origin(use1904);
        
        if ((val=ValueUtilities.valueToDouble(model, env, param,
                                              256)) instanceof ErrorValue)
        {
            return val;
        }
        else
        {
            // The cast drops any time fraction, so 45000.75 is read as day 45000.
            serial = (int)((DoubleValue)val).mValue;
            
            // Serials at or past the limit for the active date system give #NUM! before any
            // conversion.
            if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            {
                val = ErrorValue.ERROR_NUM;
            }    
            /* Serial 60 is Excel's Feb 29, 1900 */
            
            else if (serial == 60)
            {
                val = ValueUtilities.getDoubleValue(29.0);
            }    
            else if (DateUtils.datetime_serial_to_julian(serial, use1904) <
                     dateOrigin)
            {
                val = ErrorValue.ERROR_NUM;
            }    
            else
            {
                datetime = new tm();
                DateUtils.datetime_serial_to_tm(datetime, serial, use1904);
                val = ValueUtilities.getDoubleValue(datetime.tm_mday);
            }    
        }
        
        return val;
    }
    
    /*
     * Return hours since midnight
     */
    private static Object hour(SheetToGoModel model,
                              RecalcEnvironment env,
                              Object param)
    {
        Object val = ValueUtilities.valueToDouble(model, env, param,
                                                  256);
        boolean use1904 = model.use1904Dates();
        
        if ((val instanceof ErrorValue))
            return val;
        
        double serial = ((DoubleValue)val).mValue;
        if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            return ErrorValue.ERROR_NUM;  
        // The hour comes from the seconds of the whole value, e.g. 45000 seconds gives floor(45000
        // / 3600) = 12.
        val = ValueUtilities.getDoubleValue(Math.floor(DateUtils.datetime_serial_raw_to_seconds(((DoubleValue)val).mValue) / 3600.0));
        
        return val;
    }
    
    /*
     * Return minutes since last hour
     */
    private static Object minute(SheetToGoModel model,
                                 RecalcEnvironment env,
                                 Object param)
    {
        Object val = ValueUtilities.valueToDouble(model, env, param,
                                                       256);
        boolean use1904 = model.use1904Dates();
    
        if ((val instanceof ErrorValue))
            return val;
    
        double serial = ((DoubleValue)val).mValue;
        if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            return ErrorValue.ERROR_NUM;
        
        // Whole minutes past the hour, e.g. 3725 seconds gives floor(3725 / 60 % 60) = 2.
        val = ValueUtilities.getDoubleValue(Math.floor(DateUtils.datetime_serial_raw_to_seconds(((DoubleValue)val).mValue) / 60 % 60));
    
        return val;
    }
    
    /** 
     * This method returns the month corresponding to the specified serial 
     * number.
     * 
     * @param param The specified serial number.
     * 
     * @return The corresponding month, or an error object if
     *         the month couldn't be determined.
     */
    private static Object month(SheetToGoModel model,
                                RecalcEnvironment env,
                                Object param)
    {
        Object val;
        tm datetime;
        int serial, julian;
        boolean use1904 = model.use1904Dates();
        int dateOrigin = DateUtils.datetime_origin(use1904);
        
        if ((val = ValueUtilities.valueToDouble(model, env, param,
                                                256)) instanceof ErrorValue)
        {
            return val;
        }
        else
        {
            serial = (int)((DoubleValue)val).mValue;
            
            if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            {
                val = ErrorValue.ERROR_NUM;
            }      
            else if (serial == 60) {
                // Serial 60 reports February, consistent with day() returning 29 for it.
                val = ValueUtilities.getDoubleValue(2.0);
            }
            else 
            {
                /* The origin date itself counts as January */
                julian = DateUtils.datetime_serial_to_julian(serial, use1904);
                
                if (julian == dateOrigin)    
                    val = ValueUtilities.getDoubleValue(1.0);
                else if (julian < dateOrigin)
                    val = ErrorValue.ERROR_NUM;
                else
                {
                    datetime = new tm();
                    DateUtils.datetime_serial_to_tm(datetime, serial, use1904);
                    val = ValueUtilities.getDoubleValue(datetime.tm_mon + 1);
                }      
            }
        }
        return val;
    }
    
    /*
     * Return the captured current date and time as a serial number
     */
    private static Object now(SheetToGoModel model,
                              RecalcEnvironment env)
    {
        /* Uses the time captured by resetTime(), so NOW and TODAY only
           change when the time is reset. */
        tm bd = new tm();
        
        // Calendar.MONTH is 0-based like tm_mon, and tm_year is stored as an offset from 1900. The
        // hour, minute and second make up the fractional part of the serial.
        bd.tm_hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        bd.tm_mday = mCurrentTime.get(Calendar.DAY_OF_MONTH);
        bd.tm_min = mCurrentTime.get(Calendar.MINUTE);
        bd.tm_mon = mCurrentTime.get(Calendar.MONTH);
        bd.tm_sec = mCurrentTime.get(Calendar.SECOND);
        bd.tm_year = mCurrentTime.get(Calendar.YEAR) - 1900;
    
        DoubleValue val = ValueUtilities.getDoubleValue(
            DateUtils.datetime_assemble_time(bd, model.use1904Dates()));
        return val;
    }
    
    /*
     * Return seconds since last minute
     */
    private static Object second(SheetToGoModel model,
                                 RecalcEnvironment env,
                                 Object param)
    {
        Object val = ValueUtilities.valueToDouble(model, env, param,
                                                       256);
        boolean use1904 = model.use1904Dates();
    
        if ((val instanceof ErrorValue))
            return val;
    
        double serial = ((DoubleValue)val).mValue;
        if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            return ErrorValue.ERROR_NUM;  
        // Seconds past the minute, e.g. 3725 seconds gives 3725 % 60 = 5.
        val = ValueUtilities.getDoubleValue(Math.floor(DateUtils.datetime_serial_raw_to_seconds(((DoubleValue)val).mValue) % 60));
    
        return val;
    }
    
    /** 
     * This method converts hours, minutes, and seconds given as Microsoft Excel 
     * numbers to an Excel serial time.
     * 
     * @param params The hour, minute and second to convert
     *  
     * @param env The current recalculation environment.
     *
     * @return Returns the corresponding Excel time for the 
     *         hours/minutes/seconds represented by the given
     *         parameters, or an error object if any of the 
     *         parameters was not in the required range, or was 
     *         of the wrong type. 
     */
    private static Object time(SheetToGoModel model,
                               RecalcEnvironment env,
                               Vector params)
    {
        Object val; 
        /*
         * Each component must lie between 0 and 32767.
         */
        
        if ((val = ValueUtilities.valueToDouble(model, env, params.elementAt(0),
                                                256)) instanceof ErrorValue)
        {
            return val;
        }
        else
        {
            double hour = ((DoubleValue)val).mValue;
            
            // The range check runs on the raw hour. Only afterwards do hours of 24 or more wrap,
            // so 25 becomes 1 and 24.5 becomes 0.
            if (hour < 0 || hour > 32767)
                return ErrorValue.ERROR_NUM;
            
            hour = hour > 23 ? (int)(hour % 24) : (int)hour;
            
            if ((val = ValueUtilities.valueToDouble(model, env, params.elementAt(1), 256)) instanceof ErrorValue)
                return val;
            
            // Minutes and seconds are truncated before their range checks, so -0.5 becomes 0 and
            // passes. They are never wrapped and carry into the result: TIME(0, 1500, 0) gives
            // 90000 / 86400 = 1.0417.
            double minute = (int)((DoubleValue)val).mValue;
            
            if (minute < 0 || minute > 32767)
                return ErrorValue.ERROR_NUM;
            
            if ((val = ValueUtilities.valueToDouble(model, env, params.elementAt(2),
                    256)) instanceof ErrorValue)
                return val;
            
            double second = (int)((DoubleValue)val).mValue;
            
            if (second < 0 || second > 32767)
                return ErrorValue.ERROR_NUM;
            
            // The result is a fraction of a day, e.g. TIME(12, 30, 0) = (43200 + 1800) / 86400 =
            // 0.5208.
            val = ValueUtilities.getDoubleValue((3600.0*hour + 60.0*minute + second) / 86400.0);
        }
        
        return val;
    }
    
    /** 
     * This method returns a value corresponding to the captured current date.
     * 
     * @param env The environment for this formula.
     *
     * @return The current date as an Excel serial date.
     */
    private static Object today(SheetToGoModel model,
                                RecalcEnvironment env)
    {
        /* Uses the time captured by resetTime(), so NOW and TODAY only
           change when the time is reset. */
        DoubleValue val;
        tm bd = new tm();
        
        bd.tm_hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        bd.tm_mday = mCurrentTime.get(Calendar.DAY_OF_MONTH);
        bd.tm_min = mCurrentTime.get(Calendar.MINUTE);
        bd.tm_mon = mCurrentTime.get(Calendar.MONTH);
        bd.tm_sec = mCurrentTime.get(Calendar.SECOND);
        bd.tm_year = mCurrentTime.get(Calendar.YEAR) - 1900;
    
        // Flooring drops the time fraction that the hours, minutes and seconds add, leaving the
        // whole-day serial.
        val = ValueUtilities.getDoubleValue(Math.floor(DateUtils.datetime_assemble_time(bd, model.use1904Dates())));
        return val;
    }
    
    /** 
     * This method returns the day of the week corresponding to a given date.
     * 
     * @param params The given date, optionally followed by the return type.<br>
     * 
     *                   If the return type equals 1, return an integer between
     *                   1 (Sunday) and 7 (Saturday).
     *
     *                   If the return type equals 2, return an integer between
     *                   1 (Monday) and 7 (Sunday).
     *                   
     *                   If the return type equals 3, return an integer between
     *                   0 (Monday) and 6 (Sunday).
     *
     * @return The corresponding day of the week
     */
    private static Object weekday(SheetToGoModel model,
                                  RecalcEnvironment env,
                                  Vector params)
    {
        Object val;
        int serial, resultType, julian, weekday;
        boolean use1904 = model.use1904Dates();
        int dateOrigin = DateUtils.datetime_origin(use1904);
        
        // When the first argument converts to an error, val keeps that ErrorValue and is returned
        // at the end.
        if ((val=ValueUtilities.valueToDouble(model, env, params.elementAt(0),
                                              256)) instanceof ErrorValue)
        {
            // Error
        }
        else {
            serial = (int)((DoubleValue)val).mValue;
            
            if (params.size() > 1)
            {
                if ((val=ValueUtilities.valueToDouble(model, env, params.elementAt(1), 256)) instanceof ErrorValue)
                    return val;
                resultType = (int)((DoubleValue)val).mValue;
                // Only 1, 2 and 3 pass, so the switch below always assigns val. The type is
                // checked before the date, so a bad type gives #NUM! whatever the date.
                if (resultType != 1 && resultType != 2 && resultType != 3)
                {
                    val = ErrorValue.ERROR_NUM;
                    return val;
                }    
            }
            else
            {
                resultType = 1;
            }
            julian = DateUtils.datetime_serial_to_julian(serial, use1904);
            if (julian < dateOrigin)
                val = ErrorValue.ERROR_NUM;
            else
            {
                // Serials before Excel's Feb 29, 1900 are shifted back by one day.
                
                if (!use1904 && serial < 60)
                    julian--;
                
                // weekday runs 1..7, and by the mappings below 1 stands for Monday.
                weekday = ((julian-1) % 7) + 1;

                // For Sunday (weekday 7), type 1 gives 7 % 7 + 1 = 1, type 2 gives 13 % 7 + 1 = 7,
                // and type 3 gives 13 % 7 = 6.
                switch (resultType)
                {
                    case 1:
                        val = ValueUtilities.getDoubleValue(
                            (weekday % 7) + 1);
                        break;
                    case 2:
                        val = ValueUtilities.getDoubleValue(
                            ((weekday + 6) % 7) + 1);
                        break;
                    case 3:
                        val = ValueUtilities.getDoubleValue(
                            (weekday + 6) % 7);
                        break;
                }
            }
        }
        return val;
    }
    
    /** Return year for given serial date */
    private static Object year(SheetToGoModel model,
                               RecalcEnvironment env,
                               Object param)
    {
        Object val;
        tm datetime;
        int serial, julian;
        boolean use1904 = model.use1904Dates();
        int dateOrigin = DateUtils.datetime_origin(use1904);
        
        if ((val=ValueUtilities.valueToDouble(model, env, param,
                                              256)) instanceof ErrorValue)
            return val;
        else
        {
            
            // The cast drops any time fraction before the limit check.
            serial = (int)((DoubleValue)val).mValue;
            if ((use1904 && serial >= 2957004) || (!use1904 && serial >= 2958466))
            {
                val = ErrorValue.ERROR_NUM;
            }
            else
            {
                julian = DateUtils.datetime_serial_to_julian(serial, use1904);
                if (julian == dateOrigin) /* Special case: the origin date */
                    val = ValueUtilities.getDoubleValue(use1904 ? 1904 : 1900);
                else if (julian < dateOrigin)
                    val = ErrorValue.ERROR_NUM;
                else
                {
                    datetime = new tm();
                    DateUtils.datetime_serial_to_tm(datetime, serial, use1904);
                    
                    // Even below the serial limit, a converted year past 9999 gives #NUM!.
                    if (datetime.tm_year + 1900 > 9999)
                    {
                        val = ErrorValue.ERROR_NUM;
                    }
                    else
                    {
                        val = ValueUtilities.getDoubleValue(datetime.tm_year + 1900);
                    }   
                }  
            }    
        }
        return val;
    }
}
