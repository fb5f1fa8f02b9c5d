/*
 * Runnable that replaces an active cell field's text with a captured buffer, turning the field's
 * input filter off for the replacement and back on afterwards.
 */
package com.quanetro.dxtg.stg.android;

class ActiveCellFieldTextUpdater implements Runnable
{
	final SheetToGoActivity.ActiveCellField field;
	private final StringBuffer fieldText;
	
	ActiveCellFieldTextUpdater( SheetToGoActivity.ActiveCellField field, StringBuffer fieldText  )
	{
		this.field = field;
		this.fieldText = fieldText;
	}
	
	public void run()
	{
		// replace the text with the input filter suspended
		field.setInputFilterEnabled(false);
		// A null buffer clears the field to empty text instead of passing null to setText.
		if(fieldText == null)
		{
			field.setText("");
		}
		else
		{
			field.setText(fieldText);
		}
		field.setInputFilterEnabled(true);
	}
}
