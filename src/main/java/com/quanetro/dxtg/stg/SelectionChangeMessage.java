package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;
import com.quanetro.dxtg.stg.stgfile.CellRange;

/**
 * Selection change message shows the source of the selection change,
 * and the previous selection
 */
final class SelectionChangeMessage implements Message
{
  int source;
  CellRange oldSelection = new CellRange();
  
  SelectionChangeMessage(int source, CellRange oldSelection)
  {
    this.source = source;
    // The message holds its own new CellRange filled from the argument rather than sharing the
    // caller's object.
    this.oldSelection.copy(oldSelection);
  }
  
  public int getType()
  {
    // This is a message type id, numbered separately from the listener ids.
    return SheetToGoListenerDefines.SELECTION_CHANGE_MESSAGE;
  }
}
