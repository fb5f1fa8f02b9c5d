/*
 * Subclass of java.io.FileInputStream whose two constructors only forward their arguments to the
 * matching superclass constructors.
 */
package com.quanetro.dxtg.common.glue;

import java.io.File;

public class FileInputStream extends java.io.FileInputStream 
    {
    public FileInputStream(String name) throws java.io.FileNotFoundException
        {
        super(name);  
        }
    
    public FileInputStream(File file) throws java.io.FileNotFoundException
        {
        super(file);
        }
    }
