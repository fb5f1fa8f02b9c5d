/*
 * Describes a list format looked up by nesting level: it fills caller-supplied paragraph and
 * character format containers, returns a ListLevel, writes itself to a DataOutput and builds
 * preview text.
 */
package com.quanetro.dxtg.wtg;

import com.quanetro.dxtg.wtg.wtgfile.ListLevel;
import com.quanetro.dxtg.wtg.wtgfile.UICharFormat;
import com.quanetro.dxtg.wtg.wtgfile.UIParaFormat;

import java.io.DataOutput;

/*******************************************
 * The UIListFormat class is the base 
 * class for Bullet, NumberList, and 
 * OutlineList Formats.
 */
public interface UIListFormat
{
    int getListFormatType();

    int getNumberFormatType(
        int nestingLevel
    );

    void getParaFormat( 
        int nestingLevel, 
        UIParaFormat container 
    );

    void getCharFormat( 
        int nestingLevel, 
        UICharFormat container 
    );

    ListLevel getLevel( 
        int nestingLevel 
    );

    void serializeOut( 
        DataOutput output 
    );

    /**
     * Appends the preview text for the given level and item number to the caller's buffer.
     */
    public void getPreviewString(
        int level,
        int listItemNumber,
        StringBuffer previewString
    );    
}
