/*
 * Pairs a sheet index with an offset; XLSXFileMap stores these in its comment map.
 */
package com.quanetro.dxtg.stg.excel.xlsx;

class SheetLocation {
	int sheetIndex = -1;
	int offset = -1;
	
	SheetLocation(int sheetIndex, int offset) {
		this.sheetIndex = sheetIndex;
		this.offset = offset;
	}
}
