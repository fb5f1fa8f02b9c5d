/*
 * Defines negative error codes for spreadsheet loading, saving and parsing, numbered from -2001
 * down to -2025, and a debug lookup that gives no text.
 */
package com.quanetro.dxtg.stg;

/**
 * An object to hold error codes used in SheetToGo.
 */
public class SheetToGoErrors
{
  /**
   * SheetToGoException prints the stored error number negated in its internal-error text, so code
   * -2005 would appear as "(2005)" after the message.
   */
  public final static int INVALID_MODE                = -2001;
  public final static int NO_FILE_TO_SAVE             = -2002;
  public final static int UNEXPECTED_RECORD_SIZE      = -2003;
  public final static int UNEXPECTED_RECORD_TYPE      = -2004;
  public final static int EXPECTED_BOF                = -2005;
  public final static int OLD_VERSION                 = -2006;
  public final static int EXPECTED_WORKBOOK           = -2007;
  public final static int NULL_SHEET_NAME             = -2008;
  public final static int CORRUPTED_SST               = -2009;
  public final static int COLUMN_OUT_OF_ORDER         = -2010;
  public final static int ROW_OUT_OF_ORDER            = -2011;
  public final static int PLEX_ITEM_OUT_OF_RANGE      = -2012;
  public final static int INVALID_FORMULA_INDEX       = -2013;
  
  /**
   * These continue the count from -2014 with save and structure failures.
   */
  public final static int READ_ONLY_DOCUMENT_IN_SAVE  = -2014;
  public final static int CORRUPT_WORKBOOK            = -2015;
  public final static int UNEXPECTED_NOTE_STRUCTURE   = -2016;
  public final static int CANNOT_SAVE_EDITED_DOCUMENT = -2017;
  
  
  /**
   * The numbering skips -2018 and -2019 and resumes here at -2020, so check the whole list before
   * picking a value for a new code.
   */
  public final static int UNSUPPORTED_TOKEN_LENGTH            = -2020;
  public final static int CANNOT_LOAD_SUPPORTING_PART_NAMES   = -2021;
  public final static int CORRUPT_XML_FILE                    = -2022;
  public final static int LOST_IN_XML_FILE                    = -2023;
  public final static int TOO_MANY_DRAW_RECORDS               = -2024;
  public final static int CORRUPT_DRAWING                     = -2025;
  
  //debug string lookup for error codes; always returns null
  public static String getDebugErrorString(
    int errorCode)
  {
    return null;
  }
}
