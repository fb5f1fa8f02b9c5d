package com.quanetro.dxtg.common;

/**
 * Fields follow the C struct tm layout.
 */
public class tm
{
  public tm()
  {
    init();
  }

  /**
   * Resets to midnight, January 1, of year 1900. An isdst of -1 means unknown. tm_wday and tm_yday
   * are not reset.
   */
  public void init()
  {
    tm_sec = 0;
    tm_min = 0;

    tm_hour = 0;     // hours since midnight - [0,23]

    tm_mday = 1;     // day of the month - [1,31]

    tm_mon = 0;      // months since January - [0,11]

    tm_year = 0;     // years since 1900

    tm_isdst = -1;   // daylight savings time flag
  }

  public int tm_sec;   /* seconds after the minute - [0,59] */
  public int tm_min;   /* minutes after the hour - [0,59] */
  public int tm_hour;  /* hours since midnight - [0,23] */
  public int tm_mday;  /* day of the month - [1,31] */
  public int tm_mon;   /* months since January - [0,11] */
  public int tm_year;  /* years since 1900 */
  public int tm_wday;  /* days since Sunday - [0,6] */
  public int tm_yday;  /* days since January 1 - [0,365] */
  public int tm_isdst; /* daylight savings time flag */
}
