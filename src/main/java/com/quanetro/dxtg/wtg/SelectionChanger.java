/*
 * Lets a caller select from one offset to another. Each call is tagged with one of the four source
 * codes declared here.
 */
package com.quanetro.dxtg.wtg;

interface SelectionChanger {
    public static final int SELECTION_SOURCE_DATA_DRIVEN = 0;
    public static final int SELECTION_SOURCE_ARROW_KEY_DRIVEN = 1;
    public static final int SELECTION_SOURCE_PREDICTIVE_DRIVEN = 2;    
    public static final int SELECTION_SOURCE_TOUCH_DRIVEN = 3;
    void setSelection(int startCp, int endCp, int selectionSource);
}
