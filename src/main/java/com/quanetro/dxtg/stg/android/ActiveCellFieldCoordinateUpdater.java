/*
 * Wraps an active cell field and a coordinate buffer in a Runnable whose run method hands that
 * buffer to the field's coordinate display.
 */
package com.quanetro.dxtg.stg.android;

class ActiveCellFieldCoordinateUpdater implements Runnable
{
	final SheetToGoActivity.ActiveCellField field;
	private final StringBuffer coordinates;
	
	ActiveCellFieldCoordinateUpdater( SheetToGoActivity.ActiveCellField field, StringBuffer coordinates  )
	{
		this.field = field;
		this.coordinates = coordinates;
	}
	
	public void run()
	{
		field.mCoordinateField.setCurrentCoordinate(coordinates);
	}
}
