package com.quanetro.dxtg.wtg.word;

/**
 * Abstracts a CP range.
 */
public class Range {

  /**
   * Represents a zero based character position within a domain.
   */
  public int start;

  /**
   * At the converter level the end represents a zero based character 
   * position within a domain.  At the presentation level, the character
   * position is inclusive of the last item to be included.
   */
  public int end;
}
