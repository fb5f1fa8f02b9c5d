package com.quanetro.dxtg.common.glue;

/**
 * Glue-package subclass of java.io.FileNotFoundException
 */
public class FileNotFoundException extends java.io.FileNotFoundException
    {
    }
