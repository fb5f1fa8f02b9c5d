package com.quanetro.dxtg.wtg.word;

/**
 * A Range tagged with its domain index, so ranges from different domains can be sorted together.
 */
public class DomainRange extends Range {

  /**
   * The index of the domain to which this DomainRange corresponds.
   */
  public int domain;
}
