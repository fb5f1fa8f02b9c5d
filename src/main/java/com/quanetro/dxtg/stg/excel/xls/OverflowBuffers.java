package com.quanetro.dxtg.stg.excel.xls;

import com.quanetro.dxtg.common.DDataBuffer;

/**
	A class that manages an array of overflow DDataBuffers.
	The array is replaced whenever a buffer is added, so always access
	the buffers through this object's current array.
*/
class OverflowBuffers {
	DDataBuffer[] array;

	OverflowBuffers() {
		array = new DDataBuffer[0];
	}
}
