package com.quanetro.dxtg.common.drawing.charts;

/**
 * The -1 defaults on lblOffset, lblAlign and both skip counts mean "not specified".
 */
public class CategoryAxis extends Axis
{
	// possible values for label alignment - lblAlign
	public static final byte LABEL_ALIGN_CENTER = 0;
	/**
	 * lblAlign stays -1 until set, which is distinct from LABEL_ALIGN_CENTER (0).
	 */
	public static final byte LABEL_ALIGN_LEFT = 1;
	public static final byte LABEL_ALIGN_RIGHT = 2;
			
	/** Specifies if the axis values are automatic. */
	public boolean auto = false;
	
	/** Specifies tick label offset for specified axis. */
	public int lblOffset = -1;
	
	/** Specifies tick label alignment for specified axis. */
	public byte lblAlign = -1;
	
	/** Specifies if multi-level category labels are enabled. */
	public boolean noMultiLvlLbl = false;
	
	/** Specifies tick label interval. */
	public int tickLblSkip = -1;
	
	/** Specifies tick interval. */
	public int tickMarkSkip  = -1;
	
	/**
	 * Constructor. 
	 */
	
	public CategoryAxis ()
	{
	}
}
