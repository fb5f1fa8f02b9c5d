package com.quanetro.dxtg.stg.stgfile;

/**
 * Sheet To Go memory utilities
 * 
 *
 */
public class STGMemUtils
{
    public static final int ARRAY_EXPANSION_BINARY = 1;
    public static final int ARRAY_EXPANSION_INCREMENTAL = 2;

    // memory array expansion scheme
    private static int mExpansionMode = ARRAY_EXPANSION_BINARY;

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static byte[] expandArray( byte[] array )
	{
		byte[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
            // Doubles the length, e.g. 4 to 8, and an empty array grows to 2. The incremental
            // branch adds 5, e.g. 4 to 9. A length above 2^30 overflows the doubled size to a
            // negative value and allocation throws.
            newArray = (array.length != 0) ? new byte[array.length * 2] : new byte[2];
        }
        else
        {
            newArray = new byte[array.length + 5];
        }
		// Only the old length is copied, so the new tail holds zeros or nulls. A null argument
		// throws on array.length.
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static int[] expandArray( int[] array )
	{
		int[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ? new int[array.length * 2] : new int[2];
        }
        else
        {
        	newArray = new int[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static short[] expandArray( short[] array )
	{
		short[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ? new short[array.length * 2] : new short[2];
        }
        else
        {
        	newArray = new short[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static double[] expandArray( double[] array )
	{
		double[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ? new double[array.length * 2] : new double[2];
        }
        else
        {
        	newArray = new double[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static byte[][] expandArray( byte[][] array )
	{
		byte[][] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	// Only the outer array is new. The inner row arrays are the same objects in both, so a
        	// change to a row shows through either array.
        	newArray = (array.length != 0) ? new byte[array.length * 2][] : new byte[2][];
        }
        else
        {
        	newArray = new byte[array.length + 5][];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static char[][] expandArray( char[][] array )
	{
		char[][] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ? new char[array.length * 2][] : new char[2][];
        }
        else
        {
        	newArray = new char[array.length + 5][];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static Column[] expandArray( Column[] array )
	{
		Column[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	// Element objects are shared with the old array, not cloned.
        	newArray = (array.length != 0) ?
        			new Column[array.length * 2] : new Column[2];
        }
        else
        {
        	newArray = new Column[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static CellFormat[] expandArray( CellFormat[] array )
	{
		CellFormat[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ?
        			new CellFormat[array.length * 2] : new CellFormat[2];
        }
        else
        {
        	newArray = new CellFormat[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static CellRef[] expandArray( CellRef[] array )
	{
		CellRef[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ?
        			new CellRef[array.length * 2] : new CellRef[2];
        }
        else
        {
        	newArray = new CellRef[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static CellRange[] expandArray( CellRange[] array )
	{
		CellRange[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ?
        			new CellRange[array.length * 2] : new CellRange[2];
        }
        else
        {
        	newArray = new CellRange[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static FontFormat[] expandArray( FontFormat[] array )
	{
		FontFormat[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ?
        			new FontFormat[array.length * 2] : new FontFormat[2];
        }
        else
        {
        	newArray = new FontFormat[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to expand
	 * @return the new expanded array
	 */
	public static String[] expandArray( String[] array )
	{
		String[] newArray;
        if ( mExpansionMode == ARRAY_EXPANSION_BINARY )
        {
        	newArray = (array.length != 0) ?
        			new String[array.length * 2] : new String[2];
        }
        else
        {
        	newArray = new String[array.length + 5];
        }
		System.arraycopy( array, 0, newArray, 0, array.length );
		return newArray;
	}



	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to trim
	 * @return the new trimmed array
	 */
	public static CellFormat[] trimArray( CellFormat[] array, int size )
	{
		// size must be between 0 and array.length, or arraycopy throws. This can only shrink or
		// keep the length, and the elements kept are shared.
		CellFormat[] newArray;
		newArray = new CellFormat[size];
		System.arraycopy( array, 0, newArray, 0, size );
		return newArray;
	}

	/**
	 * Always allocates a new array.
	 * 
	 * @param array the array to trim
	 * @return the new trimmed array
	 */
	public static FontFormat[] trimArray( FontFormat[] array, int size )
	{
		// Same rules as the CellFormat overload: size from 0 to array.length, and the elements are
		// shared.
		FontFormat[] newArray;
		newArray = new FontFormat[size];
		System.arraycopy( array, 0, newArray, 0, size );
		return newArray;
	}
}
