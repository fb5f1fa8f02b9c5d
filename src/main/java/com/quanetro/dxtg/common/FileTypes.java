/*
 * Integer codes for document formats, from 0 for unrecognized to 16, plus a check for which codes
 * count as a default format.
 */
package com.quanetro.dxtg.common;

public class FileTypes
{
  public static final int UNRECOGNIZED = 0;

  public static final int WORD_2007 = 1;

  public static final int WORD_97 = 2;

  public static final int WORD_XML = 3;

  public static final int RTF = 4;

  public static final int HTML = 5;

  public static final int TEXT = 6;

  public static final int PDF = 7;

  public static final int WORD_2007_PROTECTED = 8;

  public static final int PPT_97 = 9;

  public static final int PPT_2007 = 10;

  public static final int EXCEL_2007 = 11;

  public static final int EXCEL_97 = 12;

  public static final int EXCEL_2007_PROTECTED = 13;

  public static final int MS_97 = 14;

  public static final int MS_2007 = 15;

  public static final int PPT_2007_PROTECTED = 16;


  /**
   * Only the two generic codes MS_97 (14) and MS_2007 (15) pass; every specific format, such as
   * WORD_97 (2), returns false.
   */
  public static boolean isValidDefaultFormat( int fileType )
  {
    return fileType == MS_97 || fileType == MS_2007;
  }
}
