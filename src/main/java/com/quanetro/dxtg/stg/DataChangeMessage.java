/*
 * Carries a data change notification as a Message of type 3; changeType holds one of the
 * CHANGE_TYPE constants, and starts as general.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

final class DataChangeMessage
  implements Message
{
  static final int CHANGE_TYPE_SHEET = 0;
  static final int CHANGE_TYPE_GRID = 1;
  static final int CHANGE_TYPE_GENERAL = 2;
  static final int CHANGE_TYPE_UNDO_REDO = 3;
  static final int CHANGE_TYPE_PASTE = 4;
  static final int CHANGE_TYPE_SORT = 5;

  int changeType = CHANGE_TYPE_GENERAL;
  /**
   * Stays at -1 unless the sender sets a specific row.
   */
  int affectedRow = -1;

  DataChangeMessage() { }

  public int getType()
  {
    return 3;
  }
}
