/*
 * Declares list type codes and the lookup of default and unique list formats by type, along with a
 * count of unique formats per type.
 */
package com.quanetro.dxtg.wtg;

public interface UIListManager
{
    /******************************************
     *  List Types
     */
    public static final int BULLET_LIST_FORMAT  = 0;
    public static final int NUMBER_LIST_FORMAT  = 1;
    public static final int OUTLINE_LIST_FORMAT = 2;
    public static final int CUSTOM_LIST_FORMAT  = 3;

    UIListFormat getUniqueListFormat(
        int listFormatType, 
        int index
    );

    UIListFormat getDefaultListFormat(
        int listFormatType
    );

    int getUniqueListCount(
        int listType
    );
}
