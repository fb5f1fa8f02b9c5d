/*
 * Exposes local files to other apps as read-only content through content URIs whose single path
 * segment is an encoded file URI, as built by chooseFile in the file browser. Every entry point
 * first decodes that segment with extractTargetPathFromContentUri, which accepts only the file
 * scheme. getType, openFile and query then work on the plain path. In each of those three, any
 * failure is logged and turned into a null result instead of being thrown to the caller. Insert,
 * delete and update only log and report nothing changed.
 */
package com.quanetro.dxtg.common.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class DocumentContentProvider extends ContentProvider {
	
	/**
	 * Base URI; the browser appends the encoded file URI to it as one path segment.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.quanetro.dxtg.documentprovider");
	/**
	 * Column names recognised by query; any other requested column is left with a null value.
	 */
	public static String ID_QUERY = "_id";
	public static String DATA_QUERY = "_data";
	public static String SIZE_QUERY = "_size";
	public static String DISPLAY_NAME_QUERY = "_display_name";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String MIMETypeResult = null;
		// Any failure, including a rejected scheme, leaves the MIME type null.
		try{
			String filepath = extractTargetPathFromContentUri(uri);
			MIMETypeResult = RecognitionHelper.getFileMIMEType(filepath);
			log("getType() returning with MIME type of " + MIMETypeResult);
		}
		catch (Throwable e) {
			e.printStackTrace();
			log("Exception - " + e.getMessage());
			MIMETypeResult = null ;
		}

		return MIMETypeResult;
	}	
	
	@Override
	public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {
		ParcelFileDescriptor parcelResult = null;
		try{					
			String filepath = extractTargetPathFromContentUri(uri);
			// Canonicalizing resolves ".." and symbolic links, so the prefix check below compares
			// real locations against the canonical data directory.
			File targetFile = new File(filepath).getCanonicalFile();
			String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
			// Appending the separator limits the match to entries inside the data directory, so a
			// sibling such as the data directory name plus "x" is not refused. The exception
			// thrown here is caught below, so the caller gets null.
			if (targetFile.getPath().startsWith(dataDir + File.separator)) {
				throw new FileNotFoundException("File is not available: " + filepath);
			}
			parcelResult = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
			log("openFile() returning with parcel for file at " + filepath);
		}
		catch (Throwable e) {
			e.printStackTrace();
			log("Exception - " + e.getMessage());
			parcelResult = null;
		}
		
		return parcelResult ;
	}
	
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
		MatrixCursor matrixResult = null ;
		try{
			String filepath = extractTargetPathFromContentUri(uri);
			// A null projection defaults to display name and size.
			if (projection == null) {
				projection = new String[] { DISPLAY_NAME_QUERY, SIZE_QUERY };
			}
			matrixResult = new MatrixCursor(projection);
			
			// Values stay aligned with the projection by index n; unmatched columns remain null.
			Object[] values = new Object[projection.length];
			int n = 0;
			for (String column : projection) {
				log("querying for column " + column);
				if (column.equals(DISPLAY_NAME_QUERY)) {
					values[n] = getFileDisplayName(filepath);	
					log("display name returned as " + values[n] );
				}
				else if (column.equals(SIZE_QUERY)) {
					values[n] = getFileSize(filepath);	
					log("file size returned as " +  values[n]);
				}
				else if (column.equals(ID_QUERY)) {
					values[n] = 0 ;
				}
				else if (column.equals(DATA_QUERY)) {
					values[n] = null ;
				}
				n++ ;			
			}
			// The cursor always holds exactly one row, describing the single file named by the
			// URI.
			matrixResult.addRow(values) ;
		}
		catch (Throwable e) {
			e.printStackTrace();
			log("Exception - " + e.getMessage());
			matrixResult = null ;
		}
		
		return matrixResult ;	
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		log("insert() is not implemented") ;
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {	
		log("delete() is not implemented") ;
		return 0 ;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {	
		log("update() is not implemented") ;
		return 0 ;
	}
	
	private String getFileDisplayName(String filepath) {
		return FileUtils.getBasename(filepath);
	}
	
	private long getFileSize(String filepath) {
		File f = new File(filepath);
		return f.length();
	}
	
	private String extractTargetPathFromContentUri(Uri contentUri) {
		List<String> segments = contentUri.getPathSegments();
		if (segments.size() != 1) {
			log("unexpected number of segments in content uri - continuing anyway");
		}
		
		String unparsedTargetFileUri = segments.get(0);
		Uri targetFileUri = Uri.parse(unparsedTargetFileUri);
		String scheme = targetFileUri.getScheme();
		String path = targetFileUri.getPath();
		
		if ((scheme != null) && (scheme.equals("file"))) {
			return path;
		}
		else {
			// Callers catch this and return null.
			throw new DocsToGoException("Invalid scheme in content provider!");
		}
	}
	
	private void log(String msg) {
		String logTag = "DVZ Content Provider";
		Log.i(logTag, msg);
	}

} // End ContentProider class
