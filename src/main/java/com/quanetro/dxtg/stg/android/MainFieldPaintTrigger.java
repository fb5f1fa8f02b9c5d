/*
 * Runnable that, when run, asks the activity owning the filter's field to repaint through
 * triggerPaint.
 */
package com.quanetro.dxtg.stg.android;

class MainFieldPaintTrigger implements Runnable
{
	final SheetToGoActivity.SheetToGoField.MainFieldInputFilter filter;
	
	MainFieldPaintTrigger( SheetToGoActivity.SheetToGoField.MainFieldInputFilter filter  )
	{
		this.filter = filter;
	}
	
	public void run()
	{
		filter.field.mActivity.triggerPaint();
	}
}
