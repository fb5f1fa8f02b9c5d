package com.quanetro.dxtg.common.drawing.charts;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;
import com.quanetro.dxtg.common.drawing.text.SparseParaFormat;

/**
 * The show* fields are three-state so "not given" can be told apart from "off". dLblPos also uses
 * LABEL_PROP_NOT_SET.
 */
public class DataLabelProperties extends ShapeRenderData
{
	/**
	 * NOT_SET is -1 so it never collides with OFF (0) or ON (1).
	 */
	public static final byte LABEL_PROP_NOT_SET = -1;
	public static final byte LABEL_PROP_OFF     = 0;
	public static final byte LABEL_PROP_ON      = 1;
	
	// possible values for dLblPos
	public static final byte LABEL_POS_BOTTOM       = 0;
	/**
	 * dLblPos defaults to LABEL_PROP_NOT_SET (-1), which lies outside this 0..8 range.
	 */
	public static final byte LABEL_POS_BEST_FIT     = 1;
	public static final byte LABEL_POS_CENTER       = 2;
	public static final byte LABEL_POS_INSIDE_BASE  = 3;
	public static final byte LABEL_POS_INSIDE_END   = 4;
	public static final byte LABEL_POS_LEFT         = 5;
	public static final byte LABEL_POS_OUTSIDE_END  = 6;
	public static final byte LABEL_POS_RIGHT        = 7;
	public static final byte LABEL_POS_TOP          = 8;

	
	/** Specifies whether the labels were deleted. */
	public boolean delete = false;
	
	/** Specifies the data label position for labels relative to the data points. */
	public byte dLblPos = LABEL_PROP_NOT_SET;
	
	/** Specifies the layout of the data label. */
	public Layout layout = null;
	
	/** Specifices custom number format used by this data label. */
	public String numberFormat = null;
	
	/** Specifies the number format index for this data label. */
	public int numberFormatIndex = -1;
	
	/**
	 * Specifies if the number format is linked to the source data.
	 */
	public boolean sourceLinked = false;
	
	/** Specifies the separator of the property when there is more than 1 applied. */
	public String separator = ", ";
	
	/** Specifies the chart text associated with the data labels. */
	public Object text = null;

	/**
	 * Default text formats, allocated per instance. copy() leaves them untouched.
	 */
	public SparseCharFormat defCharFormat = new SparseCharFormat ();
	public SparseParaFormat defParaFormat = new SparseParaFormat ();
	
	/**
	 * Specifies if the value of the bubble size is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showBubbleSize = LABEL_PROP_NOT_SET;
	
	/**
	 * Specifies if the category name is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showCatName = LABEL_PROP_NOT_SET;
	
	/**
	 * Specifies if the legend key is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showLegendKey = LABEL_PROP_NOT_SET;
	
	/**
	 * Specifies if the percentage associated with the data point is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showPercent = LABEL_PROP_NOT_SET;
	
	/**
	 * Specifies if the name of the series is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showSerName = LABEL_PROP_NOT_SET;
	
	/**
	 * Specifies if the chart value is shown
	 * The following values are valid
	 * LABEL_PROP_NOT_SET
	 * LABEL_PROP_OFF
	 * LABEL_PROP_ON     
	 */
	public byte showVal = LABEL_PROP_NOT_SET;
	
	
	/**
	 * Constructor.
	 */
	public DataLabelProperties ()
	{
	}
	
	/**
	 * Use this function to copy data label property info.
	 * 
	 * @param toCopyFrom properties to copy from
	 */
	
	public void copy (DataLabelProperties toCopyFrom)
	{
		// Copies label settings only: the default formats and the properties inherited from
		// ShapeRenderData are not copied. toCopyFrom must not be null.
		delete = toCopyFrom.delete;
		dLblPos = toCopyFrom.dLblPos;
		// layout and text are shared by reference, not cloned, so changing either object afterward
		// shows through both.
		layout = toCopyFrom.layout;
		numberFormat = toCopyFrom.numberFormat;
		numberFormatIndex = toCopyFrom.numberFormatIndex;
		sourceLinked = toCopyFrom.sourceLinked;
		separator = toCopyFrom.separator;
		showBubbleSize = toCopyFrom.showBubbleSize;
		showCatName = toCopyFrom.showCatName;
		showLegendKey = toCopyFrom.showLegendKey;
		showPercent = toCopyFrom.showPercent;
		showSerName = toCopyFrom.showSerName;
		showVal = toCopyFrom.showVal;
		text = toCopyFrom.text;
	}	
}
