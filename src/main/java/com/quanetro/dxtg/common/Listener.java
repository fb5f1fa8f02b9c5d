/*
 * Callback interface that receives a message together with an integer type code.
 */
package com.quanetro.dxtg.common;

public interface Listener 
{
  public void handleMessage(int type, Message msg);
}
