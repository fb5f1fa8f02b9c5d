package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

/**
 * This message is sent when a sheet change has occurred.
 * The message contains the index of the new sheet.
 */
final class SheetChangeMessage implements Message
{
  /**
   * Zero-based index of the sheet that became active.
   */
  int activeSheetIndex;
  
  SheetChangeMessage(int sheetIndex)
  {
    activeSheetIndex = sheetIndex;
  }
  
  public int getType()
  {
    return SheetToGoListenerDefines.SHEET_CHANGE_MESSAGE;
  }
}
