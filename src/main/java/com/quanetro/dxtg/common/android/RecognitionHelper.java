/*
 * Maps a file name's extension, compared case-insensitively, to a FileType, then to an icon bitmap
 * or a MIME string, and maps a MIME string back to an extension. getFileType is the one parsing
 * step that getFileIcon and getFileMIMEType share. Icons are decoded from resources on first
 * request and kept in per-type fields. Each helper instance therefore decodes each drawable at
 * most once, using the Context it was built with.
 */
package com.quanetro.dxtg.common.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.FileUtils;

class RecognitionHelper {
	private Context mContext = null;
	
	private static String STR_XLS = ".xls";
	private static String STR_XLSX = ".xlsx";
	private static String STR_DOC = ".doc";
	private static String STR_DOCX = ".docx";
	private static String STR_PPT = ".ppt";
	private static String STR_PPTX = ".pptx";
	private static String STR_PDF = ".pdf";
	
	private Bitmap mUnknownIcon = null;
	private Bitmap mXLSIcon = null;
	private Bitmap mXLSXIcon = null;
	private Bitmap mDOCIcon = null;
	private Bitmap mDOCXIcon = null;
	private Bitmap mPPTIcon = null;
	private Bitmap mPPTXIcon = null;
	private Bitmap mPDFIcon = null;
	
	private enum FileType {
		UNKNOWN,
		XLS, XLSX,
		DOC, DOCX,
		PPT, PPTX, 
		PDF
	}
	
	
	RecognitionHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Every FileType reaches exactly one branch, and names without a recognized extension go to
	 * the unknown icon. Example: "Report.DOCX" gives DOCX, so file_type_doc07 is decoded on the
	 * first call and the same Bitmap object is returned on later calls.
	 */
	Bitmap getFileIcon(String fileName) {
		Bitmap fileIcon = null;
		
		final FileType filetype = getFileType(fileName);
		switch (filetype) {
		case XLS:
			if ( mXLSIcon == null )
				mXLSIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_xls);
			fileIcon = mXLSIcon;
			break;
		case XLSX:
			if ( mXLSXIcon == null )
				mXLSXIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_xls07);
			fileIcon = mXLSXIcon;
			break;
		case DOC:
			if ( mDOCIcon == null )
				mDOCIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_doc);
			fileIcon = mDOCIcon;
			break;
		case DOCX:
			if ( mDOCXIcon == null )
				mDOCXIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_doc07);
			fileIcon = mDOCXIcon;
			break;
		case PPT:
			if ( mPPTIcon == null )
				mPPTIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_ppt);
			fileIcon = mPPTIcon;
			break;
		case PPTX:
			if ( mPPTXIcon == null )
				mPPTXIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_ppt07);
			fileIcon = mPPTXIcon;
			break;
		case PDF:
			if ( mPDFIcon == null )
				mPDFIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_pdf);
			fileIcon = mPDFIcon;
			break;

		case UNKNOWN:
		default:
			if ( mUnknownIcon == null )
				mUnknownIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_type_unknown);
			fileIcon = mUnknownIcon;
		}
		return fileIcon;
	}
	
	/**
	 * Returns null for PDF and for unrecognized names, because only the six office types have a
	 * case and the default leaves mime unset.
	 */
	static String getFileMIMEType(String fileName) {
		final FileType filetype = getFileType(fileName);
		String mime = null;
		switch (filetype) {
		case XLS:
			mime = FileUtils.MIME_XLS;
			break;
		case XLSX:
			mime = FileUtils.MIME_XLSX;
			break;
		case DOC:
			mime = FileUtils.MIME_DOC;
			break;
		case DOCX:
			mime = FileUtils.MIME_DOCX;
			break;
		case PPT:
			mime = FileUtils.MIME_PPT;
			break;
		case PPTX:
			mime = FileUtils.MIME_PPTX;
			break;
		default:break;
		}
		return mime;
	}
	
	/**
	 * Reverses getFileMIMEType for the six office types, and any other MIME gives null. A null
	 * mime throws NullPointerException at the first equals.
	 */
	static String getFileExtension(String mime) {
		String retStr = null;
		
		if (mime.equals(FileUtils.MIME_XLS))
			retStr = STR_XLS;
		else if (mime.equals(FileUtils.MIME_XLSX))
			retStr = STR_XLSX;
		else if (mime.equals(FileUtils.MIME_DOC))
			retStr = STR_DOC;
		else if (mime.equals(FileUtils.MIME_DOCX))
			retStr = STR_DOCX;
		else if (mime.equals(FileUtils.MIME_PPT))
			retStr = STR_PPT;
		else if (mime.equals(FileUtils.MIME_PPTX))
			retStr = STR_PPTX;
		return retStr;
	}
	
	/**
	 * Lists only the spreadsheet and word-processing extensions, four of the seven that
	 * getFileType recognizes.
	 */
	static String[] getSupportedExtensions() {
		return new String[] {
				STR_XLS,
				STR_XLSX,
				STR_DOC,
				STR_DOCX
		};
	}
	
	private static FileType getFileType(String fileName) {
		String fileExt = null;
		FileType retType = FileType.UNKNOWN;
		
		// The test is extpos > 0, not >= 0, so a name whose only dot is its first character, such
		// as ".docx", has no extension and maps to UNKNOWN. The extension keeps its leading dot:
		// "a.b.xls" gives ".xls".
		final int extpos = fileName.lastIndexOf('.');
		if ( extpos > 0 )
			fileExt = fileName.substring(extpos);
		
		if ( fileExt != null ) {
			if ( fileExt.equalsIgnoreCase(STR_XLS) ) {
				retType = FileType.XLS;
			} else if ( fileExt.equalsIgnoreCase(STR_XLSX) ) {
				retType = FileType.XLSX;
			} else if ( fileExt.equalsIgnoreCase(STR_DOC) ) {
				retType = FileType.DOC;
			} else if ( fileExt.equalsIgnoreCase(STR_DOCX) ) {
				retType = FileType.DOCX;
			} else if ( fileExt.equalsIgnoreCase(STR_PPT) ) {
				retType = FileType.PPT;
			} else if ( fileExt.equalsIgnoreCase(STR_PPTX) ) {
				retType = FileType.PPTX;
			} else if ( fileExt.equalsIgnoreCase(STR_PDF) ) {
				retType = FileType.PDF;
			}
		}
		
		return retType;
	}
	
}
