package com.quanetro.dxtg.common;

public class DateUtils
{
    // Excel treats 1900 as a leap year, so serial numbers after
    // February 28, 1900 are one too big.
    public static final int  DATE_SERIAL_19000228 = 59;  // February 28, 1900
    public static final int  DATE_SERIAL_19000229 = 60;  // February 29, 1900 (which didn't really exist!)


    // be careful with the 1900/1904 alternatives to not mix them up !!!!!
    public static final int  DATE_ORIGIN_1904 = 695056;    // 1904 date system origin
    public static final int  LAST_DATE_SERIAL_NUMBER_1904 = 2957004; // upper serial number limit, 1904 date system

    public static final int DATE_ORIGIN = 693595;    // 1900 date system origin (day number counted from Jan 1st of year 1)
    public static final int LAST_DATE_SERIAL_NUMBER_1900 = 2958466; // upper serial number limit, 1900 date system

    // Latest valid year
    public static final int  DATE_MAX_YEAR = 9999;

    // Maximum time value
    public static final int  TIME_MAX = java.lang.Short.MAX_VALUE;

    // Seconds per day, and half a second as a fraction of a day
    public static final double SECS_PER_DAY = 60.0 * 60.0 * 24.0;
    public static final double HALF_SEC = (0.5 / SECS_PER_DAY);
    
    //  number of days in months in (non) leap years
    public static final int[][]  DAYS_IN_MONTHS = {
       { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
       { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
    };

    //  For non-leap and leap years, the number of days in the year
    //  before each month
    public static final int[][]  DAYS_IN_YEAR = {
       {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365},
       {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366},
    };


    private DateUtils()
    {
        //  Don't create
    }
    
	
    //-----------------------------------------------------------
    // datetime_origin()
	// This function returns the day value that should be added
	// to serial date numbers whenever we convert to
	// or from day numbers.
	//-----------------------------------------------------------
	public static int datetime_origin(boolean use_1904)
	{
		return use_1904 ? DATE_ORIGIN_1904 : DATE_ORIGIN;
	}
	

	//-----------------------------------------------------------
	// datetime_serial_raw_to_seconds()
	//  Determine how many seconds the serial date has after
	//  the last midnight, rounded by half a second and truncated.
	//-----------------------------------------------------------
	public static int datetime_serial_raw_to_seconds(double serial_raw)
	{
		// Fraction of the day converted to seconds
		return (int)(((serial_raw + HALF_SEC) - Math.floor(serial_raw + HALF_SEC)) * SECS_PER_DAY);
	}
	
	//-----------------------------------------------------------
	// datetime_is_leap_year()
	// True if it is a leap year
	//-----------------------------------------------------------
	public static boolean datetime_is_leap_year(int year)
	{
		//  Leap year if divisible by 4, unless also divisible by 100,
		//  except when divisible by 400.
		return ((year % 4) == 0 && (year % 100) != 0) || ((year % 400) == 0);
	}
	
	//-----------------------------------------------------------
	// datetime_serial_to_julian()
	// This function converts a serial date into a 1-based
	// day number.  In the 1900 date system, serial numbers
	// after February 28, 1900 are corrected by one day.
	//-----------------------------------------------------------
	public static int datetime_serial_to_julian(int serial_number, boolean use_1904)
	{
		if (use_1904)
			return serial_number + DATE_ORIGIN_1904;
		else
			if (serial_number > DATE_SERIAL_19000228) 
				return serial_number + DATE_ORIGIN - 1;
			else
				return serial_number + DATE_ORIGIN;
	}


	//-----------------------------------------------------------
	// datetime_serial_to_tm()
	// This function converts a serial number to a broken
	// down time structure.  Serial number zero in the 1900
	// date system gives an empty date.
	//-----------------------------------------------------------
	public static void datetime_serial_to_tm(tm dt, int serial_number, boolean use_1904)
	{
		if ((serial_number == 0) && !use_1904)
		{
			//	Special case, so we can distinguish between a real date and 0
			initZeroDate(dt);
		}
		else
		{
			int julian_days = datetime_serial_to_julian(serial_number, use_1904);
			datetime_update_dmy_by_julian(dt, julian_days);
		}
	}

	
	//-----------------------------------------------------------
	// datetime_julian_to_serial()
	// convert from 1-based day number to serial number
	//-----------------------------------------------------------
	public static int datetime_julian_to_serial(int julian_number, boolean use_1904)
	{
		if (use_1904)
		{
			return julian_number - DATE_ORIGIN_1904;
		}
		int serial = julian_number - DATE_ORIGIN;
		return serial + ((serial > DATE_SERIAL_19000228) ? 1 : 0);
	}

	
	//-----------------------------------------------------------
	// datetime_update_dmy_by_julian() (private)
	// This function updates a tm structure,
	// setting the year, month and day of month from a
	// day number.
	//-----------------------------------------------------------
	private static void datetime_update_dmy_by_julian(tm dt, int julian_days)
	{
		int t, d, m, y;

		//	Convert to an astronomical julian day, then to a Gregorian date
		t = 1721425 + julian_days + 32045;
		d = ((36524 + t) * 4) / 146097 - 1;
		t = t - ((146097 * d) / 4);

		y = ((t + 365) * 4) / 1461 - 1;
		t = t - ((y * 1461) / 4);
		m = ((t - 1) * 5 + 2) / 153;

		//	Day of week
		int iWeekDay = ((julian_days - 1) % 7) + 1;
		if (iWeekDay == 7)
			iWeekDay = 0;

		//	Fill the structure in
		dt.tm_mday = t - ((153 * m + 2) / 5);
		dt.tm_mon = m + 3 - (12 * (m / 10)) - 1;
		dt.tm_year = ((100 * d) + y) - 4800 + (m / 10) - 1900; //Years since 1900
		dt.tm_wday = iWeekDay;
		dt.tm_yday = DAYS_IN_YEAR[datetime_is_leap_year(dt.tm_year+1900) ? 1 : 0][dt.tm_mon] + dt.tm_mday;
		dt.tm_isdst = 0;
		return;
	}


	//-----------------------------------------------------------
	// datetime_update_julian() (private)
	// This function computes the 1-based day number
	// of the date in a tm structure.
	//-----------------------------------------------------------
	private static int datetime_update_julian(tm dt)
	{
		int year = dt.tm_year + 1899;
		int julian_day = year * 365;
		year >>= 2;
		julian_day += year;
		year /= 25;
		julian_day -= year;
		julian_day += year >> 2;

		julian_day += DAYS_IN_YEAR[datetime_is_leap_year(dt.tm_year+1900) ? 1 : 0][dt.tm_mon] + dt.tm_mday;
		if (julian_day < 1)
		   throw new DocsToGoException(DocsToGoErrors.INVALID_JULIAN_DATE);
		return julian_day;
	}

	
	//-----------------------------------------------------------
	// initZeroDate() (private)
	// Set a time structure to zero (which means - not set)
	//-----------------------------------------------------------
	private static void initZeroDate(tm dt)
	{
		dt.tm_sec = 0;
		dt.tm_min = 0;
		dt.tm_hour = 0;
		dt.tm_mday = 0;
		dt.tm_mon =0;
		dt.tm_year = 0;
		dt.tm_wday = 6;
		dt.tm_yday = -1;
		dt.tm_isdst = -1;
	}
	
	
	//-----------------------------------------------------------
	// datetime_init()
	//  Initialize date and time structure to known valid
	// values.  Day = 1, Month = 1, Year = 1900.
	//-----------------------------------------------------------
	public static void datetime_init(tm datetime)
	{
		if (datetime == null)
		{
			throw new NullPointerException();
		}
		datetime.tm_sec = 0;
		datetime.tm_min = 0;
		datetime.tm_hour = 0;
		datetime.tm_mday = 1;
		datetime.tm_mon = 0;
		datetime.tm_year = 0;
		datetime.tm_isdst = -1;
	}
	
	//-----------------------------------------------------------
	// datetime_tm_to_serial()
	// This function converts a broken down time structure
	// to an Excel serial number.
	//-----------------------------------------------------------
	public static int datetime_tm_to_serial(tm date, boolean use_1904)
	{
		//	Have to compute the day number first
		return datetime_julian_to_serial(datetime_update_julian(date), use_1904);
	}

	//-----------------------------------------------------------
	// datetime_validate_tm()
	// This function validates that a tm structure
	// is valid, and that all values are legal for conversion
	// to 1900 or 1904 Excel formats.
	//-----------------------------------------------------------
	public static boolean datetime_validate_tm(tm dt)
	{
		//	ANY year before 1900 IS invalid
		if (dt.tm_year < 0)
		   return false;
		
		//	ANY year after 9999 IS invalid
		if (dt.tm_year + 1900 > DATE_MAX_YEAR)
		   return false;
		
		//	Validate month
		if ((dt.tm_mon < 0 ) || (dt.tm_mon > 11))
		   return false;
		
		//	Validate day (quick validate)
		if ((dt.tm_mday  < 1) || (dt.tm_mday > 31))
		   return false;

		//	Validate Hour
		if ((dt.tm_hour < 0 ) || (dt.tm_hour > 23))
		   return false;
		
		//	Validate Minutes
		if ((dt.tm_min < 0 ) || (dt.tm_min > 59))
		   return false;
		
		//	Validate Seconds
		if ((dt.tm_sec < 0) || (dt.tm_sec > 59))
		   return false;
		
		//	All valid!
		return true;
	}

	
	//-----------------------------------------------------------
    //	datetime_add_months()
    //
	//  This function adds nmonths to the month information in
	//  struct tm. It may increase the years, months
	//	and day of month values. The day of month value remains within
	//	that month, going to the last day of the month, if needed.
	//	The day of week and day of year variables are not updated.
	//-----------------------------------------------------------
	 public static void datetime_add_months(tm datetime,
							   int nmonths, boolean use_1904)
	{
		int newtotal = nmonths + datetime.tm_mon;
		int nyears = newtotal / 12;

		newtotal %= 12;
		datetime.tm_mon = newtotal;
		datetime.tm_year = datetime.tm_year + nyears;

		boolean	is_leap = datetime_is_leap_year(datetime.tm_year + 1900);
		if (datetime.tm_mday > DAYS_IN_MONTHS[is_leap ? 1 : 0][datetime.tm_mon])
			 datetime.tm_mday = DAYS_IN_MONTHS[is_leap ? 1 : 0][datetime.tm_mon];

	 }
	 
	
	//-----------------------------------------------------------
    //	datetime_subtract_months
    //
	//  This function subtracts nmonths from the month information
	//  in struct tm. It may decrease the years, months
	//	and day of month values. The day of month value remains
	//	within that month, going to the last day of the month,
	//	if needed. The day of week and day of year variables
	//	are not updated.
	//-----------------------------------------------------------

    public static void datetime_subtract_months(tm datetime,
						int nmonths, boolean use_1904)
	{
		int nyears = nmonths / 12;
		nmonths %= 12;
		//	Make sure year doesn't go negative
		if (datetime.tm_year <= nyears)
			throw new DocsToGoException(DocsToGoErrors.INVALID_DATE);
		
		datetime.tm_year -= nyears;
		//	Check if we need to "borrow" a year for the month
		if (datetime.tm_mon >= nmonths)
			datetime.tm_mon -= nmonths;
		else
		{
			//	"Borrow" a full year
			nmonths -= datetime.tm_mon;
			datetime.tm_mon = 12 - nmonths;
			//	decrement the year
			datetime.tm_year--;
		}

		boolean	is_leap = datetime_is_leap_year(datetime.tm_year + 1900);
		if (datetime.tm_mday > DAYS_IN_MONTHS[is_leap ? 1 : 0][datetime.tm_mon])
			 datetime.tm_mday = DAYS_IN_MONTHS[is_leap ? 1 : 0][datetime.tm_mon];
	}
	 

	//-----------------------------------------------------------
	// datetime_add_days()
	//
	// This function returns the day number of the date in
	// the struct tm plus ndays.
	//-----------------------------------------------------------
	public static int datetime_add_days(tm d, int ndays)
	{
		// Get the day number
		return datetime_update_julian(d) + ndays;
	}
	
	//-----------------------------------------------------------
	// datetime_subtract_days()
	// This function returns the day number of the date in
	// the struct tm minus ndays.
	//-----------------------------------------------------------
	public static int datetime_subtract_days(tm d, int ndays)
	{
		// Get the day number
		return datetime_update_julian(d) - ndays;
	}
	
	//-----------------------------------------------------------
	// datetime_assemble_time()
	// This function computes an Excel serial number from 
	// a time structure
	//-----------------------------------------------------------
	public static double datetime_assemble_time(tm tmNew, boolean isExcel)
	{
		//	Get the serial number (integer part)
		double  serialDate = datetime_tm_to_serial(tmNew,isExcel);
		//	Add the fraction of the day from the time
		serialDate += (((tmNew.tm_hour*3600) + (tmNew.tm_min*60) + tmNew.tm_sec)/86400.0);

		return serialDate;
	}
	
	public static int number_to_year(int year)
	{
		//	If they only specified the last two digits of the year (00 to 29),
		//	we assume the year is from 2000 on, ie. 2001 is "01", 2020 is "20", 2000 is "00".
		if (year >= 0 && year <= 29)
		{
			year += 2000;
		}
		
		//	Years from 1900 on become offsets from 1900, others are kept.
		if (year >= 1900)
		{
			year -= 1900;
		}

		return year;
	}
}
