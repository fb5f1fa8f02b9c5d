package com.quanetro.dxtg.stg.excel.xlsx;

import com.quanetro.dxtg.stg.Rect;

/**
 * Info for translating non-DrawingML shapes.
 *
 */
class VmlShapeInfo {
	
	int sheetIndex = -1;			// the sheet that this shape is attached to
	/**
	 * Despite its name, this field stores the shape id passed to the constructor.
	 */
	int offset = -1;				// the id of this shape; used by other elements to refer to it
	Rect absLocation = new Rect();	// the absolute location of the shape on the sheet
	boolean isVisible = false;		// whether or not displayed
	
	VmlShapeInfo(int sheet, int id, Rect location, boolean visible) {
		this.sheetIndex = sheet;
		this.offset = id;
		this.absLocation.copy(location);
		this.isVisible = visible;
	}
	
}
