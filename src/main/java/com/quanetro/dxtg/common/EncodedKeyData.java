/*
 * Holds two short values and a 256-entry short state table.
 */
package com.quanetro.dxtg.common;

public class EncodedKeyData
{
  short x;
  short y;
  public short state[] = new short[ 256 ];
}
