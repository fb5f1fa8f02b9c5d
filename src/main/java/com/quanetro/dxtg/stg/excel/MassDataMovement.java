/*
 * Holds one sheet, row or column insertion or deletion as four public fields, set together by the
 * constructor. The type is one of the six constants below. The other fields give the sheet, the
 * first affected index and how many are moved.
 */
package com.quanetro.dxtg.stg.excel;

//============================================================================
//  Mass data movement operation class							MassDataMovement
//============================================================================

public class MassDataMovement
{
    //  Constants -----------------------------------------------------------

    static public final int SHEET_INSERTION =       0;
    static public final int SHEET_DELETION =        1;
    static public final int ROW_INSERTION =         2;
    static public final int ROW_DELETION =          3;
    static public final int COLUMN_INSERTION =      4;
    static public final int COLUMN_DELETION =       5;

    //  Data members --------------------------------------------------------

    public int                  type;
    public int                  sheetIndex;
    public int                  index;
    public int                  count;

    //  Public routines -----------------------------------------------------
    
    //	Method:		MassDataMovement (type,sheet,index,count)
    //
    //	Purpose:	Constructor.
    //
    
    public MassDataMovement (int newType, int newSheetIndex, int newIndex, int newCount)
    {
        type = newType;
        sheetIndex = newSheetIndex;
        index = newIndex;
        count = newCount;
    }
}
