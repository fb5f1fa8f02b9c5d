/*
 * Holds one table style as per-region formatting, with a ShapeRenderData and a SparseCharFormat
 * for table regions, and folds another style's regions into this one. TableStylePart builds these
 * while parsing, then merges a stored style into a caller's instance through mergeInStyle, which
 * walks every region field in the same fixed order.
 */
package com.quanetro.dxtg.common.drawing.xml;

import com.quanetro.dxtg.common.drawing.ShapeRenderData;
import com.quanetro.dxtg.common.drawing.text.SparseCharFormat;

public class TableStyle
{
	/**
	 * Key under which TableStylePart stores this style, and by which mergeInStyleById looks it up.
	 */
	public String id;
	/**
	 * There are fifteen region render settings, each created up front so mergeInStyle can call
	 * into them without null checks, as long as no caller replaces a public field with null.
	 */
	public ShapeRenderData band1H = new ShapeRenderData();
	public ShapeRenderData band1V = new ShapeRenderData();	
	public ShapeRenderData band2H = new ShapeRenderData();
	public ShapeRenderData band2V = new ShapeRenderData();
	public ShapeRenderData extLst = new ShapeRenderData();
	public ShapeRenderData firstCol = new ShapeRenderData();
	public ShapeRenderData firstRow = new ShapeRenderData();
	public ShapeRenderData lastCol = new ShapeRenderData();
	public ShapeRenderData lastRow = new ShapeRenderData();
	public ShapeRenderData neCell = new ShapeRenderData();
	public ShapeRenderData nwCell = new ShapeRenderData();
	public ShapeRenderData seCell = new ShapeRenderData();
	public ShapeRenderData swCell = new ShapeRenderData();
	public ShapeRenderData tblBg = new ShapeRenderData();
	public ShapeRenderData wholeTbl = new ShapeRenderData();
	
	/**
	 * There are fourteen text formats, one for each render region except tblBg, so the table
	 * background has no text formatting of its own.
	 */
	public SparseCharFormat band1HCharFormat = new SparseCharFormat();
	public SparseCharFormat band1VCharFormat = new SparseCharFormat();
	public SparseCharFormat band2HCharFormat = new SparseCharFormat();
	public SparseCharFormat band2VCharFormat = new SparseCharFormat();
	public SparseCharFormat extLstCharFormat = new SparseCharFormat();
	public SparseCharFormat firstColCharFormat = new SparseCharFormat();
	public SparseCharFormat firstRowCharFormat = new SparseCharFormat();
	public SparseCharFormat lastColCharFormat = new SparseCharFormat();
	public SparseCharFormat lastRowCharFormat = new SparseCharFormat();
	public SparseCharFormat neCellCharFormat = new SparseCharFormat();
	public SparseCharFormat nwCellCharFormat = new SparseCharFormat();
	public SparseCharFormat seCellCharFormat = new SparseCharFormat();
	public SparseCharFormat swCellCharFormat = new SparseCharFormat();
	public SparseCharFormat wholeTblCharFormat = new SparseCharFormat();
	
	/**
	 * Passes each region of style to this object's matching region: render data through
	 * applyStyle, and text formats through mergeInParentStyleAndSetUsed with true. Here style is
	 * the source and this object the target, and style must not be null.
	 */
	public void mergeInStyle(TableStyle style)
	{
		band1H.applyStyle(style.band1H);
		band1V.applyStyle(style.band1V);
		band2H.applyStyle(style.band2H);
		band2V.applyStyle(style.band2V);
		extLst.applyStyle(style.extLst);
		firstCol.applyStyle(style.firstCol);
		firstRow.applyStyle(style.firstRow);
		lastCol.applyStyle(style.lastCol);
		lastRow.applyStyle(style.lastRow);
		neCell.applyStyle(style.neCell);
		nwCell.applyStyle(style.nwCell);
		seCell.applyStyle(style.seCell);
		swCell.applyStyle(style.swCell);
		tblBg.applyStyle(style.tblBg);
		wholeTbl.applyStyle(style.wholeTbl);
		
		band1HCharFormat.mergeInParentStyleAndSetUsed(style.band1HCharFormat, true);
		band1VCharFormat.mergeInParentStyleAndSetUsed(style.band1VCharFormat, true);
		band2HCharFormat.mergeInParentStyleAndSetUsed(style.band2HCharFormat, true);
		band2VCharFormat.mergeInParentStyleAndSetUsed(style.band2VCharFormat, true);
		extLstCharFormat.mergeInParentStyleAndSetUsed(style.extLstCharFormat, true);
		firstColCharFormat.mergeInParentStyleAndSetUsed(style.firstColCharFormat, true);
		firstRowCharFormat.mergeInParentStyleAndSetUsed(style.firstRowCharFormat, true);
		lastColCharFormat.mergeInParentStyleAndSetUsed(style.lastColCharFormat, true);
		lastRowCharFormat.mergeInParentStyleAndSetUsed(style.lastRowCharFormat, true);
		neCellCharFormat.mergeInParentStyleAndSetUsed(style.neCellCharFormat, true);
		nwCellCharFormat.mergeInParentStyleAndSetUsed(style.nwCellCharFormat, true);
		seCellCharFormat.mergeInParentStyleAndSetUsed(style.seCellCharFormat, true);
		swCellCharFormat.mergeInParentStyleAndSetUsed(style.swCellCharFormat, true);
		wholeTblCharFormat.mergeInParentStyleAndSetUsed(style.wholeTblCharFormat, true);		
	}
}
