/*
 * Numbers the message types and listener kinds; each message class returns one of the message
 * values from getType.
 */
package com.quanetro.dxtg.stg;

/**
 * Defines message constants for listeners.
 */
public class SheetToGoListenerDefines
{
  public static final int SHEET_CHANGE_MESSAGE      = 1;
  public static final int SELECTION_CHANGE_MESSAGE  = 2;
  public static final int DATA_CHANGE_MESSAGE       = 3;
  public static final int PROGRESS_CHANGE_MESSAGE   = 4;
  public static final int PROGRESS_START_MESSAGE    = 5;
  public static final int ENTRY_FIELD_CHANGE_STATE_MESSAGE  = 6;
  public static final int MODE_CHANGE_MESSAGE       = 7;
  
  /**
   * Listener ids are numbered separately and have no progress-start entry, so from 5 on they do
   * not match the message ids.
   */
  static final int SHEET_CHANGE_LISTENER     = 1;
  static final int SELECTION_CHANGE_LISTENER = 2;
  static final int DATA_CHANGE_LISTENER      = 3;
  static final int PROGRESS_CHANGE_LISTENER  = 4;
  static final int ENTRY_FIELD_CHANGE_LISTENER    = 5;
  static final int MODE_CHANGE_LISTENER    = 6;
}
