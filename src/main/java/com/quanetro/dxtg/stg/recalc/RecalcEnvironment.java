/*
 * Mutable position of the cell under evaluation; CalculationHelper reads row to select one cell
 * from a single-column range.
 */
package com.quanetro.dxtg.stg.recalc;

public class RecalcEnvironment
{
    public String numberFormat;
    public int sheet;
    public int row;
    public int col;

    /**
     * Constructs a new recalc environment.
     */
    public RecalcEnvironment()
    {
    }

    public void set( int sheet, int row, int col )
    {
        this.sheet = sheet;
        this.row = row;
        this.col = col;
    }
}
