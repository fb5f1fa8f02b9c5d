package com.quanetro.dxtg.stg.excel.xls;

/***************************************************************
	The MSO Drawing Group Atom
***************************************************************/
class MsofbtDgInfo {
	// MSO specified fields
	int csp;			// number of shapes in this drawing (includes group-shape container)
	int spidCur;		// last shape ID used in this drawing
	
	// implementation fields
	int drawingId;		// the global drawing id of the drawing associated with this DgInfo
}
