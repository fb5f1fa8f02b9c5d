package com.quanetro.dxtg.common.numberformat;

/**
 * Class used to represent a section of a parsed number format string.
 */
public final class NumberFormatSection 
{
	/**
	 * operator enumerations
	 */
	public static final int OPERATOR_NONE = 0;
	/**
	 * Values of conditionOperator. OPERATOR_NONE means the section has no condition.
	 */
	public static final int OPERATOR_EQUAL = 1;
	public static final int OPERATOR_NOT_EQUAL = 2;
	public static final int OPERATOR_LESS_THAN = 3;
	public static final int OPERATOR_LESS_THAN_EQUAL_TO = 4;
	public static final int OPERATOR_GREATER_THAN = 5;
	public static final int OPERATOR_GREATER_THAN_EQUAL_TO = 6;
	
	/**
	 * Maximum format string length
	 */
	private static final int MAX_FORMAT_STRING_LENGTH = 255;
  
  /**
   * Token values used in parsed format strings.
   */
  public static final char TOKEN_GENERAL                = 1;
  /**
   * Token codes are chars 1 to 30, below the printable range, so they can sit in parsedString next
   * to literal text without being taken for it.
   */
  public static final char TOKEN_EXPONENT_PLUS          = 2;
  public static final char TOKEN_EXPONENT_MINUS         = 3; 
  public static final char TOKEN_MONTH_M                = 4;
  public static final char TOKEN_MONTH_MM               = 5; 
  public static final char TOKEN_MONTH_MMM              = 6;
  public static final char TOKEN_MONTH_MMMM             = 7;
  public static final char TOKEN_MONTH_MMMMM            = 8;
  public static final char TOKEN_DAY_D                  = 9;
  public static final char TOKEN_DAY_DD                 = 10;
  public static final char TOKEN_DAY_DDD                = 11;
  public static final char TOKEN_DAY_DDDD               = 12;
  public static final char TOKEN_YEAR_YY                = 13;
  public static final char TOKEN_YEAR_YYYY              = 14;
  public static final char TOKEN_HOUR_H                 = 15;
  public static final char TOKEN_HOUR_HH                = 16;
  public static final char TOKEN_MINUTE_M               = 17;
  public static final char TOKEN_MINUTE_MM              = 18;
  public static final char TOKEN_SECOND_S               = 19;
  public static final char TOKEN_SECOND_SS              = 20;
  public static final char TOKEN_HOUR_H_TOTAL           = 21;
  public static final char TOKEN_MINUTE_M_TOTAL         = 22;
  public static final char TOKEN_SECOND_S_TOTAL         = 23;
  public static final char TOKEN_AM_PM                  = 24;
  public static final char TOKEN_A_P                    = 25;
  public static final char TOKEN_G                      = 26;
  public static final char TOKEN_GG                     = 27;
  public static final char TOKEN_GGG                    = 28;
  public static final char TOKEN_E                      = 29;
  public static final char TOKEN_EE                     = 30;


    /**
	 * Calendar types
	 */
	public static final int CALENDAR_TYPE_KOREAN_DANKI = 5;

	/**
	 * Locale flag constants, shifted by 16.
	 */
	public static final int LOCALE_FLAGS_CALENDAR_TYPE_SHIFT = 16;
	/**
	 * USE_CALENDAR_FOR_INPUT is bit 23 (0x00800000). The calendar-type mask covers bits 16 to 19
	 * (0x000F0000), so both fit in one localeFlags int without overlapping.
	 */
	public static final int LOCALE_FLAGS_USE_CALENDAR_FOR_INPUT = (0x80 << LOCALE_FLAGS_CALENDAR_TYPE_SHIFT);
	public static final int LOCALE_FLAGS_CALENDAR_TYPE_MASK = (0x0F << LOCALE_FLAGS_CALENDAR_TYPE_SHIFT);
	  
	/**
	 * Operator for use in conditional formats.
	 */
	public int conditionOperator;
	
	/**
	 * Operand for use in conditional formats.
	 */
	public double conditionOperand;
	
	/**
	 * RGB color for color formats.
	 * A value of Integer.MIN_VALUE (0x80000000) indicates no color is specified
	 */
	public int color;

	/**
	 * valid flag
	 */
	public boolean isValid;
	
	/**
	 * flag indicating if this section is "General"
	 */
	public boolean isGeneral;

	/**
	 * flag indicating if this section has only the token "General"
	 */
	public boolean isPureGeneral;
  
	/**
	 * flag indicating if number format is text
	 */
	public boolean isText;

	/**
	 * flag indicating if number format is scientific notation
	 */
	public boolean isScientificNotation;
	
	/**
	 * flag indicating if number format is a fraction 
	 */
	public boolean isFraction;
	
	/**
	 * flag indicating if number format is date
	 */
	public boolean isDate;
	
	/**
	 * flag indicating if number format is time
	 */
	public boolean isTime;
	
	/** 
	 * flag indicating if number format is "specific currency" (specific to a locale)
	 */
	public boolean isSpecificCurrency;

	/**
	 * flag indicating the minus sign should be suppressed
	 */
	public boolean suppressMinus;
	
	/**
	 * flag indicating if a thousands separator should be used in formatting
	 */
	public boolean useThousandsSeparator;
	
	/**
	 * flag indicating if AM/PM should be used in formatting (12 hour clock)
	 */
	public boolean useAMPM;
	
	/**
	 * country code (locale stuff)
	 */
	public int countryCode;
	
	/**
	 * locale flags
	 */
	public int localeFlags;
	
	/**
	 * Number of digits preceding the decimal, not including thousands separators
	 */
	public int integerDigitCount;
	
	/**
	 * Number of digits after the decimal point
	 */	
	public int decimalDigitCount;
	
	/**
	 * number of exponent digits, if scientific notation is used
	 */
	public int exponentDigitCount;
	
	/**
	 * number of "%" characters in format, if percent is used
	 */
	public int percentCount;
	
	/**
	 * Number of multiplying commas in format.
	 */
	public int commaCount;
	
	/**
	 * Factor to multiply data by, represented by commaCount
	 */
	public double multiplyFactor;
	
	/**
	 * Number of digits in fraction numerator.
	 */
	public int numeratorDigitCount;
	
	/**
	 * Number of digits in fraction denominator
	 */
	public int denominatorDigitCount;
	
    /**
	 * Fraction denominator value
	 */
	public int denominator;
	/**
	 * Feedback from parser class
	 */
	public char parsedString[];
  
	/**
	 * Parsed string length
	 */
	public int stringLen;

	/**
	 * Constructor.
	 */
	public NumberFormatSection()
	{
		// Allocated once with a fixed 255 chars and reused across resets. reset() only zeroes
		// stringLen, so old chars remain beyond it.
		parsedString = new char[MAX_FORMAT_STRING_LENGTH];
	}
	
	/**
	 * reset attributes to default values.
	 * */
  public void reset()
	{
		// Restores a valid, unconditional, uncoloured, non-date section, so one object can be
		// reused for each parse.
		this.conditionOperator = OPERATOR_NONE;
		this.conditionOperand = 0;
		// Integer.MIN_VALUE sets the high bit, which a 24-bit RGB value never has, so it cannot
		// clash with a real colour.
		this.color = Integer.MIN_VALUE;
		this.isValid = true;
		this.isGeneral = false;
		this.isPureGeneral = false;
		this.isText = false;
		this.isScientificNotation = false;	
		this.isFraction = false;
		this.isDate = false;
		this.isTime = false;
		this.isSpecificCurrency = false;
		this.suppressMinus = false;
		this.useThousandsSeparator = false;
		this.useAMPM = false;
		this.countryCode = 0;
		this.localeFlags = 0;
		this.integerDigitCount = 0;
		this.decimalDigitCount = 0;
		this.exponentDigitCount = 0;
		this.percentCount = 0;
		this.commaCount = 0;
		// 1.0 means no scaling, matching commaCount of 0.
		this.multiplyFactor = 1.0;
		this.numeratorDigitCount = 0;
		this.denominatorDigitCount = 0;
		this.denominator = 0;
		this.stringLen = 0;
	}
	  
	  /**
	   * Get the calendar type from the specified locale flags
	   */
	  public static int getCalendarType(int nFlags)
	  {
	    // Example: flags 0x00850000 mask to 0x00050000, shift to 5 (CALENDAR_TYPE_KOREAN_DANKI),
	    // and the input bit is dropped. The mask clears the sign bit, so the signed shift is
	    // exact.
	    return (nFlags & LOCALE_FLAGS_CALENDAR_TYPE_MASK) >> LOCALE_FLAGS_CALENDAR_TYPE_SHIFT;
	  }

}
