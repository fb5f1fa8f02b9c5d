package com.quanetro.dxtg.common.glue;

/**
 * Empty interface extending java.util.Comparator
 */
public interface Comparator extends java.util.Comparator
    {
    }
