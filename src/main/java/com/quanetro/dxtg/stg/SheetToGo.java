/*
 * Holds Android string resource ids as constants, plus a shared Resources handle that
 * SheetToGoException uses to turn a resource id into message text.
 */
package com.quanetro.dxtg.stg;

import android.content.res.Resources;

import com.quanetro.docstogoapp.R;

/**
 * An object to hold miscellaneous constants.
 */
public class SheetToGo
{
  /**
   * Nothing here assigns this field; it must be set before a SheetToGoException with origin 2 asks
   * for its resource string.
   */
  public static Resources mResources;
  public final static int STR_MENU_COLUMN = R.string.STR_MENU_COLUMN;
  public final static int STR_UNSUPPORTED_FORMAT_OTHER = R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER;
  public final static int STR_UNSUPPORTED_FORMAT_PASSWORD_TO_OPEN = R.string.STR_UNSUPPORTED_FORMAT_PASSWORD_TO_OPEN; 
  public final static int STR_NO_SUPPORTED_SHEETS = R.string.STR_NO_SUPPORTED_SHEETS;
  
  public final static int STR_EXCEL_CALENDAR_WESTERN = R.string.STR_EXCEL_CALENDAR_WESTERN;
  public final static int STR_EXCEL_CALENDAR_JAPANESE = R.string.STR_EXCEL_CALENDAR_JAPANESE;
  public final static int STR_EXCEL_CALENDAR_KOREAN = R.string.STR_EXCEL_CALENDAR_KOREAN;
}
