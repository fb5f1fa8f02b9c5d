package com.quanetro.dxtg.stg.excel;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.Debug;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FileTypes;
import com.quanetro.dxtg.common.FileUtils;
import com.quanetro.dxtg.common.MemUtils;
import com.quanetro.dxtg.common.NativeFile;
import com.quanetro.dxtg.common.OLEFile;
import com.quanetro.dxtg.common.OfficeEngine;
import com.quanetro.dxtg.common.PasswordUtils;
import com.quanetro.dxtg.common.ProgressCallback;
import com.quanetro.dxtg.common.StatusUpdater;
import com.quanetro.dxtg.common.glue.Arrays;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.stg.ChangeLog;
import com.quanetro.dxtg.stg.ColumnFormatPlex;
import com.quanetro.dxtg.stg.RowFormatPlex;
import com.quanetro.dxtg.stg.SheetToGoErrors;
import com.quanetro.dxtg.stg.SheetToGoException;
import com.quanetro.dxtg.stg.excel.xls.Excel97Model;
import com.quanetro.dxtg.stg.excel.xlsx.Excel2007Model;
import com.quanetro.dxtg.stg.stgfile.Cell;
import com.quanetro.dxtg.stg.stgfile.CellFormat;
import com.quanetro.dxtg.stg.stgfile.Sheet;
import com.quanetro.dxtg.stg.stgfile.SheetToGoFile;

//=============================================================================
// Excel engine class							ExcelEngine
//=============================================================================

public class ExcelEngine
	implements OfficeEngine
	{

	//	Line ending types -----------------------------------------------------

	public static final int LINE_ENDING_CR =   0;
	public static final int LINE_ENDING_LF =   1;
	public static final int LINE_ENDING_CRLF = 2;

	//	Private data members --------------------------------------------------

	private ExcelModel mExcelModel;
	/**
	 * Set only by createDocument. closeDocument deletes the file at this path, so openDocument
	 * must clear it.
	 */
	private String  mNewFilePath;
	/**
	 * Null until a document is created or opened and again after closeDocument; canSave and both
	 * save paths read it.
	 */
	private SheetToGoFile mTranslatedFile;

	//	Local methods ---------------------------------------------------------

	private ExcelModel	createModel (
						int			fileFormat
						)
		{
		ExcelModel			excelModel;

		// The codes are the ones recognizeDocument returns; a file that is neither OLE nor ZIP
		// gets 0, which falls to the default and throws.
		switch (fileFormat)
			{
			case FileTypes.EXCEL_97:
				//	Excel 97-2003 (OLE compound document)
				excelModel = new Excel97Model ();
				break;

			case FileTypes.EXCEL_2007:
				//	Excel 2007 (ZIP archive)
				excelModel = new Excel2007Model ();
				break;

			case FileTypes.EXCEL_2007_PROTECTED:
				//	Password protected Excel 2007
				throw new DocsToGoException (R.string.STR_PASSWORD_UNSUPPORTED_XML);
			default:
				throw new SheetToGoException (R.string.STR_UNSUPPORTED_FORMAT_EXCEL_OTHER);
			}

		return excelModel;
		}

	public void		reestablishDocumentConnection ()
		{
		String		path;
		// Repoints the model at the path it already reports as open; pairs with
		// terminateDocumentConnection.
		path = mExcelModel.getOpenDocumentPath ();
		mExcelModel.repointDocument (path);
		return;
		}
	
	public void		terminateDocumentConnection ()
		{
		// Closes only the model's document; the model, mTranslatedFile and mNewFilePath are kept,
		// unlike closeDocument.
		mExcelModel.closeDocument ();
		}
	
	
	//	boolean canSave ()
	//
	//	Result:
	//		Returns true if the file being translated can be saved out, false if
	//		its content is locked.
	//
	
	private boolean canSave ()
		{
		// Needs a document from createDocument or openDocument, since mTranslatedFile is null
		// otherwise.
		return !mTranslatedFile.isContentLocked ();
		}
	
	//	Public routines -------------------------------------------------------

	//
	//	Method:		SheetToGoFile createDocument (filePath,fileFormat,progress)
	//
	//	Purpose:	Creates a new document at <filePath>, without a template.
	//
	
	public SheetToGoFile createDocument (String filePath, int fileFormat, ProgressCallback progress)
		{
		SheetToGoFile sheetFile;
		StatusUpdater	statusUpdater;
	
		statusUpdater = new StatusUpdater (progress);
	
		//		Create an Excel model.
	
		mExcelModel = createModel(fileFormat);
		// The model creates the file first; the path is recorded for deletion only if this returns
		// without throwing.
		sheetFile = mExcelModel.createDocument (filePath, statusUpdater);
	
		//		Remember the new file path so that closeDocument deletes the
		//		newly created file.
	
		mNewFilePath = filePath;
		mTranslatedFile = sheetFile;
		statusUpdater.fillStatusBar ();
	
		return sheetFile;
		}
	
	
	//	Method:		openDocument
	//
	//	Purpose:	Opens an existing document file.
	//
	
	public SheetToGoFile openDocument (
					String				filePath,
					String				password,
					ProgressCallback		progress
					)
		{
		int					fileFormat;
		SheetToGoFile		sheetFile;
		StatusUpdater				statusUpdater;

		statusUpdater = new StatusUpdater(progress);
		EngineTimer.signalTranslationStart(EngineTimer.OPEN_TIME);

		//		Create an Excel model.

		fileFormat = recognizeDocument (filePath);
		// An unrecognized file throws from createModel before the assignment, so any earlier model
		// stays in mExcelModel.
		mExcelModel = createModel(fileFormat);
		sheetFile = mExcelModel.openDocument(filePath, password, statusUpdater);
		// An opened file belongs to the caller, so closeDocument must not delete it.
		mNewFilePath = null;
		mTranslatedFile = sheetFile;
		EngineTimer.signalTranslationEnd (EngineTimer.OPEN_TIME);
		statusUpdater.fillStatusBar();

		return sheetFile;
		}


	//	Method:		saveDocument (changeFilePath,progress)
	//
	//	Purpose:	Apply all changes from <changeFilePath> and save the document.
	//

	public void		saveDocument (String changeFilePath, ProgressCallback progress)
		{
		StatusUpdater			statusUpdater;

		statusUpdater = new StatusUpdater(progress);

		// No document has been created or opened, or closeDocument already ran.
		if (mExcelModel == null)
			throw new SheetToGoException (SheetToGoErrors.NO_FILE_TO_SAVE);
	
		EngineTimer.signalTranslationStart(EngineTimer.SAVE_TIME);

		//		Apply all the changes that may have been made, and then write
		//		them all out to disk.
	
		int changeStatus = applyChanges (changeFilePath, statusUpdater);
		if (canSave ())
			mExcelModel.saveDocument (mTranslatedFile, statusUpdater);
		else if (changeStatus != 0 && !changesAreReadOnlyAllowed (changeFilePath))
			throw new SheetToGoException (SheetToGoErrors.CANNOT_SAVE_EDITED_DOCUMENT);
	
		EngineTimer.signalTranslationEnd(EngineTimer.SAVE_TIME);
	
		statusUpdater.fillStatusBar ();
	
		return;
		}
	
	
	//	Method:		saveDocumentAs
	//
	//	Purpose:	Saves a document being translated to a new filename.
	//

	public void		saveDocumentAs (
					String				newFilePath,
					String				changeFilePath,
					ProgressCallback		progress
					)
		{
		boolean 		regularSave;
		int 		  	changeStatus;
		String			translatedFilePath;
		StatusUpdater			statusUpdater;

		statusUpdater = new StatusUpdater(progress);

		if (mExcelModel == null)
			throw new SheetToGoException (SheetToGoErrors.NO_FILE_TO_SAVE);

		EngineTimer.signalTranslationStart(EngineTimer.SAVE_TIME);

		//		Apply all the changes that may be sitting around in the change log
		//		file.

		changeStatus = applyChanges (changeFilePath, statusUpdater);

		//		Now that the changes are applied, save. If we are saving to the
		//		original file name, write out all changes to the current file.
		//		Otherwise, save as the new name.

		translatedFilePath = mExcelModel.getOpenDocumentPath ();
		// Plain string comparison: another spelling of the same path is handled as a save to a new
		// name.
		regularSave = newFilePath.equals (translatedFilePath);

		if (canSave ())
			{
			if (regularSave)
				mExcelModel.saveDocument (mTranslatedFile, statusUpdater);
			else
				mExcelModel.saveDocumentAs (newFilePath, mTranslatedFile, statusUpdater);
			}
		else
			{
			// applyChanges returns 0 only for an empty change file, so a locked document with
			// logged changes fails unless every change is on the read-only list.
			if (changeStatus != 0 && !changesAreReadOnlyAllowed (changeFilePath))
				throw new SheetToGoException (SheetToGoErrors.CANNOT_SAVE_EDITED_DOCUMENT);
			if (!regularSave)
				{
				// Locked content is not rewritten; the new name gets a byte copy of the open file,
				// and the model then follows it.
				FileUtils.copyFile (translatedFilePath, newFilePath, progress);
				mExcelModel.repointDocument(newFilePath);
				}
			}

		EngineTimer.signalTranslationEnd(EngineTimer.SAVE_TIME);

		statusUpdater.fillStatusBar ();
		return;
		}


	//	Method:		closeDocument
	//
	//	Purpose:	Removes translated document data and temporary files.
	//

	public void		closeDocument ()
		{
		//		Free the translated data, and close the model if it is
		//		open.

		mTranslatedFile = null;
		// Null when nothing was opened or closeDocument already ran, so this method can be called
		// more than once.
		if (mExcelModel != null)
			{
			mExcelModel.closeDocument ();
			mExcelModel = null;
			}

		//		Delete the file that we may have created in createDocument.
		//		If the document came from openDocument, the path is null,
		//		and deletion won't happen.

		if (mNewFilePath != null)
			{
			FileUtils.deleteFile (mNewFilePath);
			mNewFilePath = null;
			}

		return;
		}
		
		
	public String	getOpenDocumentPath ()
		{	
		// Null while no model exists.
		return (mExcelModel == null) ? null : mExcelModel.getOpenDocumentPath ();
		}
	
	//	Method:		getString
	//

	public String	getString (
					int					stringID,
					int					lineEndingPreference
					)
		{
		String string;
		if (mExcelModel != null)
			{
			//	Get a copy of the contents of the string that was requested. Convert
			//	the line endings before returning it that way.
			string = mExcelModel.getString (stringID);
			string = convertLineEndings (string, lineEndingPreference);
			}
		else
			{
			// Without a model every ID yields an empty string.
			string = "";
			}

		return string;
		}


	//	Method:		addString
	//

	public int		addString (String string)
		{
		// Without a model nothing is stored and 0 is returned; the same holds for
		// addCommentString.
		if (mExcelModel == null)
			{
			return 0;
			}

		//	First convert the string to our preferred line ending representation.
		//	Then pass it to the model.

		string = convertLineEndings (string, mExcelModel.getLineEndingPreference ());
		return mExcelModel.addString (string);
		}


	//	Method:		addCommentString
	//

	public int		addCommentString (
					String commentText,
					String authorName
					)
		{
		if (mExcelModel == null)
			{
			return 0;
			}

		//	First convert the string to our preferred line ending representation.
		//	Then pass it to the model.

		commentText = convertLineEndings (commentText, mExcelModel.getLineEndingPreference ());
		return mExcelModel.addCommentString (commentText, authorName);
		}


	//	Method:		addFormulaString
	//

	public int		addFormulaString (
					int		existingStringID,
					String formula
					)
		{
		// Without a model the existing ID comes back unchanged.
		if (mExcelModel == null)
			{
			return existingStringID;
			}

		//	First convert the string to our preferred line ending representation.
		//	Then pass it to the model.

		formula = convertLineEndings (formula, mExcelModel.getLineEndingPreference ());
		return mExcelModel.addFormulaString (existingStringID, formula);
		}


	//	Method:		changeLocale
	//

	public void		changeLocale (char localeInfo [][])
		{
		if (mExcelModel != null)
			{
			mExcelModel.changeLocale (localeInfo);
			}
		}


	//	Method:		recognizeDocument
	//
	//	Purpose:	Determines if a file is an XLS inside of an OLE file, a
	//				password protected XLSX, an XLSX, or something else.
	//

	private int recognizeDocument (String filePath)
		{
		DataBuffer file;
		// Stays 0 when the file is neither OLE nor ZIP, and createModel rejects that code.
		int					result = 0;

		//	Read the first 128 bytes of the file.

		file = FileUtils.getFileBytes (filePath, 128);

		// Only the first 128 bytes were read; both signature tests look at the start of that
		// buffer.
		if (isOLECompoundDocument (file))
			{
			//	THIS IS AN OLE FILE. Now, determine if this file is a password
			//	protected XLSX.

			if (PasswordUtils.isProtected07Document (filePath))
				result = FileTypes.EXCEL_2007_PROTECTED;
			else
				result = FileTypes.EXCEL_97;
			}
		else if (isZipArchive (file))
			{
			//	We assume that all ZIP files are XLSX files.

			result = FileTypes.EXCEL_2007;
			}

		return result;
		}


	//	Method:		isOLECompoundDocument
	//

	private boolean isOLECompoundDocument (DataBuffer file)
		{
		//	If this is any kind of OLE file, the file starts with the OLE
		//	signature.

		byte []				match = null;

		match = new byte [OLEFile.OLE_SIGNATURE.length];
		// Files shorter than the signature are rejected before any read.
		if (file.getLength () < match.length)
			{
			return false;
			}

		// Each test rewinds to 0, so neither depends on where the other left the position.
		file.setPosition (0);
		file.read (match);
		if ( Arrays.equals (match, OLEFile.OLE_SIGNATURE) )
			{
			return true;
			}

		return false;
		}


	//	Method:		isZipArchive
	//

	private boolean isZipArchive (DataBuffer file)
		{
		byte []				match;

		if (file.getLength () < 4)
			return false;

		//	Read the signature bytes and see if they match...

		match = new byte [4];
		file.setPosition (0);
		file.read (match);
		// The ZIP local file header signature, "PK" followed by 3 and 4.
		byte[] targetSignature = {0x50, 0x4B, 0x03, 0x04};
		if ( Arrays.equals (match, targetSignature) )
			return true;

		return false;
		}


	//	Method:		convertLineEndings (str, lineEndingPreference)
	//
	//	Purpose:	Convert all line endings as desired.
	//

	private StringBuffer			mLocalConversionBuffer = new StringBuffer ();
	/**
	 * A preference outside the three constants matches no case and returns str unchanged. Every
	 * branch clears and reuses mLocalConversionBuffer.
	 */
	private String	convertLineEndings (
					String				str,
					int					lineEndingPreference
					)
		{
		int					i, len;

		switch (lineEndingPreference)
			{
			case LINE_ENDING_CR:
				//	Convert all LFs (and CR-LF combos) into CRs.

				i = str.lastIndexOf ('\n');
				if (i == -1)
					{
					break; // Early-out test is quick: there are no LFs.
					}

				//	Found an LF, build a new string minus CR-LFs by walking backward
				//	from the last LF in the string.

				mLocalConversionBuffer.setLength (0);
				mLocalConversionBuffer.append (str);

				// Walking backward keeps indices valid, since deleting at i only shifts characters
				// after i. Example: a CR LF b LF c becomes a CR b CR c.
				while (i >= 0)
					{
					if (mLocalConversionBuffer.charAt (i) == '\n')
						{
						// The i > 0 check keeps a leading LF from reading before the buffer.
						if (i > 0 && mLocalConversionBuffer.charAt (i - 1) == '\r')
							{
							//	This LF is preceded by a CR. Remove the LF.

							mLocalConversionBuffer.deleteCharAt (i);
							}
						else
							{
							//	This LF is NOT preceded by a CR. Change it to a CR.

							mLocalConversionBuffer.setCharAt (i, '\r');
							}
						}
					i--;
					}

				//	Now set result to our newly created string.

				str = mLocalConversionBuffer.toString ();
				break;

			case LINE_ENDING_LF:
				//	Convert all CRs (and CR-LF combos) into LFs.

				i = str.indexOf ('\r');
				if (i == -1)
					{
					break; // Early-out test is quick: there are no CRs.
					}

				//	Found a CR, build a new string minus CR-LFs by walking forward
				//	from the first CR in the string.

				mLocalConversionBuffer.setLength (0);
				mLocalConversionBuffer.append (str);

				len = str.length ();

				// Deleting the CR pulls its LF into slot i, and i += 1 then steps past it; len
				// shrinks to match the buffer. Example: a CR LF b CR c becomes a LF b LF c.
				while (i < len)
					{
					if (mLocalConversionBuffer.charAt (i) == '\r')
						{
						// The i < len - 1 check keeps a trailing CR from reading past the end.
						if (i < len - 1 &&
							 mLocalConversionBuffer.charAt (i + 1) == '\n')
							{
							//	This CR is followed by an LF. Delete the CR.

							mLocalConversionBuffer.deleteCharAt (i);
							len--;
							}
						else
							{
							//	This CR is NOT followed by an LF. Change it to an LF.

							mLocalConversionBuffer.setCharAt (i, '\n');
							}
						}

					i += 1;
					}

				//	Now set result to our newly created string.

				str = mLocalConversionBuffer.toString ();
				break;

			case LINE_ENDING_CRLF:
				//	Convert CRs-only or LF-only into CR-LFs.

				//	Early-out when there are no line breaks at all.

				if (str.indexOf ('\r') == -1 && str.indexOf ('\n') == -1)
					break;

				//	Either a CR or LF was found. ANY NON CR-LF COMBO needs to be
				//	changed.

				mLocalConversionBuffer.setLength (0);
				mLocalConversionBuffer.append (str);

				len = str.length ();
				i = 0;
				// len grows with each insert, so the loop covers the lengthened buffer. Example: a
				// CR b LF c becomes a CR LF b CR LF c, and an existing CR LF is left alone.
				while (i < len)
					{
					char ch = mLocalConversionBuffer.charAt (i);
					if (ch == '\r')
						{
						if (i == len - 1 ||
							mLocalConversionBuffer.charAt (i + 1) != '\n')
							{
							//	Not followed by LF: insert an LF

							mLocalConversionBuffer.insert (i + 1, '\n');
							len++;
							}

						//	Skip over the CR plus the LF that we either found, or
						//	inserted.

						i++;
						}
					else if (ch == '\n')
						{
						//	Not preceded by CR: insert a CR

						mLocalConversionBuffer.insert (i, '\r');
						len++;

						//	Skip over the CR we just inserted, plus the original LF.

						i++;
						}

					i++;
					}

				//	Now set result to our newly created string.

				str = mLocalConversionBuffer.toString ();
				break;
			}

		return str;
		}


	//	Method:		applyChanges (changeFilePath,progress)
	//
	//	Purpose:	Apply any changes to the file that have been set.
	//

	private int applyChanges (String changeFilePath, StatusUpdater statusUpdater)
		{
		int					op;
		int					pos;
		int					length;
		int					changeLength;
		int					id;
		int					count;
		int					which;
		boolean					from;
		NativeFile				changeFile;

		changeFile = new NativeFile();
		Throwable error = null;
		// Sized for the largest fixed read below, the 17-byte body of op 31.
		byte buffer [] = new byte [Math.max (4, 17)];

		// Stays 0 for an empty change file; saveDocumentAs treats a nonzero result as meaning
		// changes exist.
		int changeStatusFactor = 0;

		try
			{
			changeFile.open (changeFilePath, false);
			length = changeFile.getSize ();

			//		Set up the status bar for the change log application
			//		phase of save processing.
			//
			//		Loop through all the records in the change record file. Call
			//		the routine appropriate to the ID number in each record to
			//		deal with the contents of that record.
			pos = 2;
			changeStatusFactor = calcChangeStatusFactor (length);
			statusUpdater.setStageFactor (changeStatusFactor);
			// Progress is counted in change file bytes, matching the pos values passed to
			// updateStatus below.
			statusUpdater.setStageControlValues (length,Math.min (1024,length));

			// Records start after a 2-byte header, so a file of 2 bytes or fewer holds none. Each
			// record is one op byte, then a body whose length ChangeLog.getChangeLength gives, or
			// -1 when a 4-byte big-endian length comes first.
			while (pos < length)
				{
				//		Read the ID number from the head of the record. Record
				//		the position byte directly after the ID number.
				changeFile.read (pos, buffer, 0, 1);
				op = buffer[0] & 0xFF;
				pos++;

				// Only sheet and row or column moves are applied here; every other op, known or
				// not, is just skipped by its length.
				switch (op)
					{
					case ChangeLog.CHANGE_TYPE_INSERT_SHEET:
						//		Sheet insertion.
						changeFile.read (pos + 4, buffer, 0, 2);
						// The sheet index is a big-endian short 4 bytes into the record body.
						which = MemUtils.readShortBE (buffer, 0);
						mExcelModel.insertSheet (which);
						break;

					case ChangeLog.CHANGE_TYPE_DELETE_SHEET:
						//		Sheet deletion.
						changeFile.read (pos + 4, buffer, 0, 2);
						which = MemUtils.readShortBE (buffer, 0);
						mExcelModel.deleteSheet (which);
						break;

					case ChangeLog.CHANGE_TYPE_REDO_MOVE_ROW_COLUMN:
						//		Insertion or deletion of many rows or columns.
						//		Read the record data.
						changeFile.read (pos, buffer, 0, 17);

						// Body layout: a flag byte, nonzero for columns, then big-endian ints for
						// sheet, start index and signed count. A positive count inserts, a
						// negative one deletes its absolute value, zero does nothing.
						from =     MemUtils.readByte (buffer, 0)  != 0;
						which = MemUtils.readIntBE (buffer, 1);
						id =    MemUtils.readIntBE (buffer, 5);
						count = MemUtils.readIntBE (buffer, 9);

						if (from)
							{
							//		Insertion or deletion of columns starting at <id>
							//		of amount <count>
							if (count > 0)
								mExcelModel.insertColumns (which,id,count);
							else if (count < 0)
								mExcelModel.deleteColumns (which,id,-count);
							}
						else
							{
							//		Insertion or deletion of rows starting at <id>
							//		of amount <count>.
							if (count > 0)
								mExcelModel.insertRows (which,id,count);
							else if (count < 0)
								mExcelModel.deleteRows (which,id,-count);
							}
						break;

					default:
						break;
					}
				changeLength = ChangeLog.getChangeLength (op);
				if (changeLength == -1)
					{
					changeFile.read (pos, buffer, 0, 4);
					changeLength = MemUtils.readIntBE (buffer, 0);
					pos += 4;
					}
				// pos now points at the next op byte.
				pos += changeLength;

				//		Update the progress bar.
				statusUpdater.updateStatus (pos);
				}

			// Reports exactly length, since pos can step past it on the last record.
			statusUpdater.updateStatus (length);
			}
		catch (Throwable e)
			{
			// Any failure, including one thrown by the model, is kept and rethrown as
			// SheetToGoException once the file is closed.
			error = e;
			}

		finally
			{
			// Close failures are ignored so they cannot replace the original error.
			try { changeFile.close (false); }
			catch (Throwable t) {}
			}

		if (error != null)
			{
			throw new SheetToGoException (error);
			}

		// 0 for an empty change file, otherwise 10.
		return changeStatusFactor;
		}


	//	Method:		changesAreReadOnlyAllowed
	//
	//	Purpose:	Determines if the file has any changes that aren't allowed in
	//				file that we don't allow editing of. This function returns
	//				true if they are GOOD CHANGES, meaning ones that don't
	//				introduce new content to the file.
	//

	private boolean changesAreReadOnlyAllowed (String changeFilePath)
		{
		boolean allow = true;
		NativeFile changeFile;
		byte buffer [];

		changeFile = new NativeFile();
		buffer = new byte [4];

		try
			{
			changeFile.open (changeFilePath, false);
			int length = changeFile.getSize ();

			int changeLength;
			int op;
			int pos = 2;
			while (pos < length)
				{
				changeFile.read (pos, buffer, 0, 1);
				op = buffer[0] & 0xFF;
				pos++;

				switch (op)
					{
					// Only these ops are accepted for locked content; the first other op ends the
					// scan with false.
					case ChangeLog.CHANGE_TYPE_ROW_HEIGHT:
					case ChangeLog.CHANGE_TYPE_UNDO_ROW_HEIGHT:
					case ChangeLog.CHANGE_TYPE_COLUMN_WIDTH:
					case ChangeLog.CHANGE_TYPE_UNDO_COLUMN_WIDTH:
					case ChangeLog.CHANGE_TYPE_GROUP_ROW_HEIGHT:
					case ChangeLog.CHANGE_TYPE_UNDO_GROUP_ROW_HEIGHT:
					case ChangeLog.CHANGE_TYPE_GROUP_COLUMN_WIDTH:
					case ChangeLog.CHANGE_TYPE_UNDO_GROUP_COLUMN_WIDTH:
					case ChangeLog.CHANGE_TYPE_SELECTION:
					case ChangeLog.CHANGE_TYPE_END_MARKER:
						break;
					default:
						allow = false;
						break;
					}
				if (!allow)
					break;

				changeLength = ChangeLog.getChangeLength (op);
				if (changeLength == -1)
					{
					changeFile.read (pos, buffer, 0, 4);
					changeLength = MemUtils.readIntBE (buffer, 0);
					pos += 4;
					}
				pos += changeLength;
				}

			changeFile.close (false);
			}

		catch (Throwable e)
			{
			// A failure while opening or reading ends the scan; the file is closed and the verdict
			// reached so far is returned.
			try { changeFile.close (false); }
			catch (Throwable t) {}
			}

		return allow;
		}


	
	//	Method:		calcChangeStatusFactor
	//
	//	Description:  Calculate the status factor for the change application
	//					phase; zero when there are no changes.
	//

	private int calcChangeStatusFactor (int changeFileSize)
		{
		int statusFactor;
		statusFactor = 10;
		// An empty change file gives 0, which the save path reads as no changes.
		if (changeFileSize == 0)
			{
			statusFactor = 0;
			}

		return statusFactor;
		}


	//	Method:		runSaveTest
	//
	//	Purpose:	Placeholder for an automated save test; currently does
	//				nothing.
	//

	private void runSaveTest (ProgressCallback progress)
		{
		}


	//	Method:		dumpChanges
	//
	//	Purpose:	Placeholder for a debugging dump of the change file;
	//				currently does nothing.
	//

	private void dumpChanges (String changeFilePath)
		{
		}


	
	/**
	 *
	 * Excel-specific routines
	 *
	 */
	
	private void avoidExcelBugs ()
		{
		Sheet				sheet;
		Cell				cell;
		int					sheet_count;
		int					sheetIndex;
		int					unlockedCellFormat;
		int					i;
		int					row;
		int					column;

		//		If we've got a sheet with cell locking turned on (the
		//		protection flags are 0x04), force at least one cell to be
		//		unlocked. We do this by finding an existing format record
		//		that has its locked bit cleared, and pointing the first
		//		visible cell of the sheet at it.

		sheet_count = mTranslatedFile.mSheets.length;
		// One Cell is reused for every sheet; getCell refills it each time.
		cell = new Cell ();
		for (sheetIndex = 0; sheetIndex < sheet_count; sheetIndex++)
			{
			sheet = mTranslatedFile.mSheets[sheetIndex];
			// Masked test: bit 0x04 set and bit 0x02 clear. Any other combination skips the sheet.
			if ((sheet.protectionFlags & Sheet.PROT_FLAG_SELECT_CELLS) != Sheet.PROT_FLAG_SELECT_UNLOCKED_CELLS)
				continue;

			//		OK, we've found a sheet that has protection on. Now, let's
			//		see if there's an unlocked format to point a cell at later.

			unlockedCellFormat = -1;
			for (i = 0; i < mTranslatedFile.mCellFormatCount; i++)
				{
				// Flag bit 1 is the locked bit; the first format with it clear is used.
				if ((mTranslatedFile.mCellFormats[i].flags & CellFormat.LOCKED) == 0)
					{
					unlockedCellFormat = i;
					break;
					}
				}

			// Without an unlocked format nothing can be changed on this sheet.
			if (unlockedCellFormat == -1)
				{
				continue;
				}

			//		Find the first row and column that are visible so that we
			//		can snag an existing cell and change its format.

			row = RowFormatPlex.getNextVisibleRow (sheet.rowFormatRanges, sheet.rowFormatData, 0);
			column = ColumnFormatPlex.getNextVisibleColumn (sheet.columnFormatRanges, sheet.columnFormatData, 0);
			// The plex lookups return the maximum count when no visible row or column exists.
			if (row == SheetToGoFile.MAX_ROW_COUNT || column == SheetToGoFile.MAX_COLUMN_COUNT)
				{
				//		No visible row or column was found.

				Debug.debug_assert (false, "Can't avoid Excel bug in avoidExcelBugs()");
				continue;
				}

			//		There exists an unlocked cell format, and the cells in this
			//		workbook aren't all hidden, so let's change a cell to point
			//		to that unlocked format.

			mTranslatedFile.getCell (sheetIndex, row, column, cell);

			//		If this is an empty cell, give it a type other than 0,
			//		otherwise the cell won't be added.

			if (cell.type == Cell.VALUE_TYPE_NONEXISTENT)
				cell.type = Cell.VALUE_TYPE_BLANK;
			// Only the format changes; the rest of the cell keeps what getCell read.
			cell.formatIndex = unlockedCellFormat;
			mTranslatedFile.addCell (cell);
			}

		return;
		}

	
	//====================================================================
	private static class EngineTimer
		{
		//		Debugging flags -----------------------------------------------------

		static final boolean DISPLAY_OPEN_TIME =    false;
		static final boolean DISPLAY_COMPARE_TIME = false;
		static final boolean DISPLAY_SAVE_TIME =    false;

		//	Timing stages

		public static final int OPEN_TIME =    0;
		public static final int SAVE_TIME =    1;
		public static final int COMPARE_TIME = 2;
		//	Private Data Members

		private static long mStartTime = 0;

		//	Method:		signalTranslationStart
		//
		//	Purpose:	A debugging aid to determine the speed of the translation
		//				process.

		private static void signalTranslationStart (int whichTime)
			{
			// Timing is skipped entirely while Debug.GREMLINS_RUNNING is set.
			if (Debug.GREMLINS_RUNNING)
				return;

			if (whichTime != OPEN_TIME && whichTime != SAVE_TIME && whichTime != COMPARE_TIME)
				{
				try
					{
					/* force garbage collection */
					System.gc ();
					Thread.sleep (1000); // wait for System.gc() to be done.
					}
				catch (InterruptedException e) {}

				mStartTime = System.currentTimeMillis ();
				}

			return;
			}

		private static void signalTranslationEnd (int whichTime)
			{
			if (Debug.GREMLINS_RUNNING)
				return;

			long diff = System.currentTimeMillis () - mStartTime;
			String text = "Translation Time = " + diff + " milliseconds";
			return;
			}
		//====================================================================
		}
	}
