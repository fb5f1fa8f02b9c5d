/*
 * A Message with no fields whose getType always returns 6.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.Message;

final class EntryFieldChangeStateMessage
  implements Message
{
  public int getType()
  {
    return 6;
  }
}
