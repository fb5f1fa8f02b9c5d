/*
 * Interface that, for an integer object id, reports a graphic's type and size as ints and supplies
 * its data as an InputStream.
 */
package com.quanetro.dxtg.common.drawing;

import java.io.InputStream;

public interface GraphicProvider {
	public int getGraphicType(int objectID);
	public int getGraphicSize(int objectID);
	public InputStream getGraphic(int objectID);
}
