/*
 * Defines the operations that ExcelEngine needs from a workbook format back end, which it selects
 * by file type as Excel97Model or Excel2007Model. The engine creates or opens a document through
 * it and keeps the returned SheetToGoFile. At save time it replays change-log records as sheet,
 * row and column moves, then calls saveDocument or saveDocumentAs, and closeDocument at the end.
 */
package com.quanetro.dxtg.stg.excel;

import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

//============================================================================
//  ExcelModel Interface (ExcelModel)
//============================================================================

public interface ExcelModel
{
	//  Public routines -----------------------------------------------------

	public SheetToGoFile		createDocument (String filePath,
											 StatusUpdater statusUpdater);
	public SheetToGoFile		openDocument (String filePath, String password,
										 StatusUpdater statusUpdater);
	public void			saveDocument (SheetToGoFile sheetFile,
					  				  StatusUpdater statusUpdater);
	public void			saveDocumentAs (String filePath,
					  					SheetToGoFile sheetFile,
					  					StatusUpdater statusUpdater);
	/**
	 * ExcelEngine calls this with the current path to reconnect, and with the new path after
	 * copying a locked file on save-as.
	 */
	public void			repointDocument (String filePath);
	public void			closeDocument ();
	public String getOpenDocumentPath ();

	//  Routines to read and write string information

	public String	getString (int stringID);
	/**
	 * Before addString, addCommentString and addFormulaString, the engine converts text to this
	 * ending (CR 0, LF 1, CRLF 2); for example "a\nb" under CR becomes "a\rb".
	 */
	public int		getLineEndingPreference ();
	public int		addString (String string);
	public int		addCommentString (String text, String authorName);
	public int		addFormulaString (int formulaID, String formula);

	//  Routines to handle locale info, globalization

	public void		changeLocale (char [][] localeInfo);

	//  Mass data movement: insertion and deletion of sheets, rows and
	//  columns.

	public void insertSheet (int id);
	public void deleteSheet (int id);
	/**
	 * The engine always passes a positive count here: a logged count of -3 becomes
	 * deleteRows(sheet, id, 3).
	 */
	public void insertRows (int worksheetID, int id, int count);
	public void deleteRows (int worksheetID, int id, int count);
	public void insertColumns (int worksheetID, int id, int count);
	public void deleteColumns (int worksheetID, int id, int count);

	//  Debugging routines for comparing data representation

	public int		dbgGetNoteCompareMode ();
	public void		dbgCompareFileMaps (ExcelModel map2);
}
