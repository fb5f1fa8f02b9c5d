/*
 * Callbacks that undo or redo one numbered change, reading its data from the given buffer, and may
 * throw IOException.
 */
package com.quanetro.dxtg.stg;

import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.stgfile.CellRange;

import java.io.IOException;

interface UndoRedoHandler {
	void undoChange(int changeToUndo, DataBuffer inBuff) throws IOException;
	void redoChange(int changeToRedo, DataBuffer inBuff) throws IOException;
	void setFinalSelection(int reserved, CellRange finalSelection);
	void delayCalcChainManipulation();
}
