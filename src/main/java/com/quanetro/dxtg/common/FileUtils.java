package com.quanetro.dxtg.common;

import android.os.Environment;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.android.ToGoActivity;
import com.quanetro.dxtg.common.glue.DataBuffer;
import com.quanetro.dxtg.common.glue.FileInputStream;
import com.quanetro.dxtg.common.glue.FileOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 *
 * FileUtils class to hide a lot of our file io.
 */
public class FileUtils {
	
	//***************************************************************************
	// Defines
	//***************************************************************************
    public static final int TRANSFER_BUFFER_SIZE = 65536;
    
    /**
     * Unlike the EXT_ constants this keeps its leading dot, so it can be appended to one or
     * stripped from the end of an extension.
     */
    public static String ENCRYPTION_EXTENSION = ".rem";
 
    public static String EXT_REM  =       "rem";        

    public static String EXT_TXT  =       "txt";        

    
    public static String EXT_DOC  =       "doc";        
    public static String EXT_DOT  =       "dot";        
    public static String EXT_DOCX =       "docx";        
    public static String EXT_DOTX =       "dotx";        
    public static String EXT_DOCM =       "docm";        
    public static String EXT_DOTM =       "dotm";        
    
    public static String EXT_XLS  =       "xls";        
    public static String EXT_XLT  =       "xlt";        
    public static String EXT_XLSX =       "xlsx";        
    public static String EXT_XLTX =       "xltx";        
    public static String EXT_XLSM =       "xlsm";        
    public static String EXT_XLTM =       "xltm";        
    
    public static String EXT_PPT  =       "ppt";        
    public static String EXT_POT  =       "pot";        
    public static String EXT_PPS  =       "pps";        
    public static String EXT_PPTX =       "pptx";        
    public static String EXT_POTX =       "potx";        
    public static String EXT_PPSX =       "ppsx";        
    public static String EXT_PPTM =       "pptm";        
    public static String EXT_POTM =       "potm";        
    public static String EXT_PPSM =       "ppsm";        
    
    public static String MIME_TXT =       "text/plain";        
    public static String MIME_DOC =       "application/msword";        
    public static String MIME_DOCX =      "application/vnd.openxmlformats-officedocument.wordprocessingml.document";        
    public static String MIME_DOTX =      "application/vnd.openxmlformats-officedocument.wordprocessingml.template";        
    public static String MIME_DOCM =      "application/vnd.ms-word.document.macroEnabled.12";        
    public static String MIME_DOTM =      "application/vnd.ms-word.template.macroEnabled.12";        
    public static String MIME_XLS =       "application/vnd.ms-excel";        
    public static String MIME_XLSX =      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";        
    public static String MIME_XLTX =      "application/vnd.openxmlformats-officedocument.spreadsheetml.template";        
    public static String MIME_XLSM =      "application/vnd.ms-excel.sheet.macroEnabled.12";        
    public static String MIME_XLTM =      "application/vnd.ms-excel.template.macroEnabled.12";        
    public static String MIME_PPT =       "application/vnd.ms-powerpoint";        
    public static String MIME_PPTX =      "application/vnd.openxmlformats-officedocument.presentationml.presentation";        
    public static String MIME_POTX =      "application/vnd.openxmlformats-officedocument.presentationml.template";        
    public static String MIME_PPSX =      "application/vnd.openxmlformats-officedocument.presentationml.slideshow";        
    public static String MIME_PPTM =      "application/vnd.ms-powerpoint.presentation.macroEnabled.12";        
    public static String MIME_POTM =      "application/vnd.ms-powerpoint.template.macroEnabled.12";        
    public static String MIME_PPSM =      "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";        
    
    public static String STR_GENERIC_ATTACHMENT = "attachment";
    
    /* Directory structure:
    	SD CARD
    		<card root>/
    			.quanetro/temp/
    				attachments/
    			documents/
    	APPLICATION
    		ToGoActivity.context.getDir("temp", 0)
     */

   private static String DIR_QUANETRO = ".quanetro/";
   private static String DIR_NAME_TEMP= "temp";
   /**
    * The same folder name as the device temp dir, but with a trailing slash so it can be
    * concatenated into the card path.
    */
   private static String DIR_DVZ_TEMP = DIR_NAME_TEMP+"/";
   private static String DIR_ATTACHMENTS = "attachments/";
   private static String DIR_DOCUMENTS = "documents/";
   
	//***************************************************************************
	// Directory Path/URI Accessor Fncs
	//***************************************************************************

   public static String getDeviceDvzTempRoot() {
	   // Context.getDir creates the folder if needed. Mode 0 is private to the app.
	   String path = ToGoActivity.context.getDir(DIR_NAME_TEMP, 0).getAbsolutePath();

		// make sure the path ends with a trailing slash
	   if(path.lastIndexOf('/') != (path.length()-1))
		   path = path + "/";
	   return path;
   }
   
	/**
	 * getCardAttachmentsRoot() - build a string to the root of the SD card attachments folder
	 * @return the root attachments path
	 */
    public static String getCardAttachmentsRoot() {
    	String rootPath = getCardDvzTempRoot();
    	rootPath = rootPath + DIR_ATTACHMENTS;
	    ensureDirectoryExists(rootPath);
	    return rootPath;
    }

	/**
	 * getCardDocumentsRoot() - build a string to the root of the SD card documents folder
	 * @return the root documents path
	 */
    public static String getCardDocumentsRoot() {
    	String rootPath = getCardRoot();
    	rootPath = rootPath + DIR_DOCUMENTS;
	    ensureDirectoryExists(rootPath);
	    return rootPath;
    }

	/**
    *  public static String getCardDvzTempRoot()
    *   
    *  @return the SD card temp path, created if missing
    */    
	public static String getCardDvzTempRoot() {
    	String rootPath = getCardRoot();

	// Builds "<card root>/.quanetro/temp/". The root always ends in a slash, so the parts join
	// without doubled or missing separators.
	rootPath = rootPath + DIR_QUANETRO;

	rootPath = rootPath + DIR_DVZ_TEMP;
	    	
	    ensureDirectoryExists(rootPath);
	    return rootPath;
	}

	private static String getCardRoot() {
    	// This path is returned whether or not the card is mounted. doesCardExist is the mount
    	// check.
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	// make sure the path ends with a trailing slash
    if(rootPath.lastIndexOf('/') != (rootPath.length()-1))
    	rootPath = rootPath + "/";

    	return rootPath;
	}

    /**
	    *  static public boolean doesCardExist()
	    *   
	    *  @return boolean (true if the external storage is mounted) 
	    */    
		public static boolean doesCardExist() {
			boolean result = false;
			try {
				String state = Environment.getExternalStorageState();
				// Only a read-write mount counts. A card mounted read-only reports false.
				if (state.equals(Environment.MEDIA_MOUNTED))
				{
					result = true;
				}
			} catch (Exception e)  {
				result = false;
			}
			return result;
		}

 	public static int getFileSize(String urlString) {
		// A missing file and any error both give 0, the same as an empty file.
		int size = 0;
		try {
			File f = new File(urlString);
		if (f.exists())
			size = (int)f.length();
		} catch (Throwable e)  {
		}
		return size;
	}
    /**
     * The result keeps the trailing slash, and is "" when there is no slash. getBasename returns
     * the whole string in that case.
     */
    public static String getDirname(String urlString) {
		return urlString.substring(0, urlString.lastIndexOf('/') + 1);
	}
    public static String getBasename(String urlString) {
		return urlString.substring(urlString.lastIndexOf('/') + 1);
	}	
    /**
     * Only a dot after the last slash counts as an extension, so "/a.b/file" gives "file" and
     * "/a/file.txt" gives "file".
     */
    public static String getFilename(String urlString) {
		// remove the directory portion
		int startPos = urlString.lastIndexOf('/') + 1;
		
		// remove the extension and we are done
		int endPos = urlString.lastIndexOf('.');
		if (endPos < startPos)
			endPos = urlString.length();
		return urlString.substring(startPos, endPos);
	}
    /**
     * Returns the text after the last dot, with no dot. When that text is "rem" in any case and an
     * earlier dot exists, the result widens to start after that earlier dot, so "report.docx.rem"
     * gives "docx.rem", "report.rem" gives "rem", and a name with no dot gives "".
     */
    public static String getFileExtension(String urlString) {
		String extension = "";

		//scan toward front for '.'
		int extPos = urlString.lastIndexOf('.');
		if(extPos >= 0) {
			//save the tested extension, test next extension.
			String testedExt = urlString.substring(extPos+1);
			extension =  testedExt;
			
			//if there is another extension and the first is .rem, use the next extension
			if( extPos > 0 && testedExt.equalsIgnoreCase(EXT_REM) ) {
				extPos = urlString.lastIndexOf('.',extPos-1);
				if( extPos >= 0) {
					extension = urlString.substring(extPos+1);
				}
				
			}
		}	
		
		return extension;
	}
    
    public static String filterURLEncodedString( final String source )
    {
    	//Non-optimal; but acceptable.
    	
        StringBuffer newString = new StringBuffer( );

        final int len = source.length( );
        for( int ii = 0; ii < len; ii++ )
        {
            // Each "%XX" becomes one char whose value is the two hex digits, e.g. "%20" gives a
            // space and "%41" gives 'A'. A multi-byte sequence comes out as one char per byte and
            // is not combined.
            if( source.charAt( ii ) != '%' )
                newString.append( source.charAt( ii ) );
            else
            {
            	//Pull the next 2 bytes
            	ii++;
            	int firstNibble = 16 * Character.digit( source.charAt( ii ), 16 );
            	ii++;
            	int lastNibble = Character.digit( source.charAt( ii ), 16 );
            
            	newString.append( ( char )( firstNibble + lastNibble ) );            	
            }
        }

        return newString.toString( ); 
    }
    
	public static String getDefaultDocumentURL(int fileFormat) {
		String filename = DocsToGoDefs.mResources.getString(R.string.STR_DEFAULT_FILENAME);
		String extension;
		switch (fileFormat) {
		case 1:
			extension = EXT_DOCX;
			break;
		case 2:
			extension = EXT_DOC;
			break;
		case 9:
			extension = EXT_PPT;
			break;
		case 10:	
			extension = EXT_PPTX;
			break;
		case 11:
			extension = EXT_XLSX;
			break;
		case 12:	
			extension = EXT_XLS;
			break;
		default:
			throw new DocsToGoException("Unknown file type in getDefaultDocumentURL()");
		}
		// The file lives in the device temp root, so isDefaultDocumentURL is true for every path
		// built here. Format codes other than the six listed throw.
		return (getDeviceDvzTempRoot() + filename + "." + extension);
	}
	
	/**
	* isDefaultDocumentURL - determine if the passed fullpath is the default url.
	* determines if the fullPath lies in the DefaultFilename containing folder
	* @param fullPath
	* @return boolean true if this path is a reference to the default url
	*/
	public static boolean isDefaultDocumentURL(String fullPath) {
		String defaultPath = getDeviceDvzTempRoot();
		// Both roots end in a slash, so a sibling folder whose name merely starts the same, such
		// as "temp2", does not match.
		return fullPath.startsWith(defaultPath); // IMPORTANT: DO NOT CHANGE THE ORDER OF THE STRING COMPARISON.
	}

	/**
	* isAttachmentURL - determine if the passed fullpath is an attachment url.
	* determines if the fullPath lies in the attachments containing folder
	* @param fullPath
	* @return boolean true if this path is a reference to an attachment
	*/
	public static boolean isAttachmentURL(String fullPath) {
		// Calling this creates the attachments folder on the card if it is missing.
		String attachmentPath = getCardAttachmentsRoot();
		return fullPath.startsWith(attachmentPath); // IMPORTANT: DO NOT CHANGE THE ORDER OF THE STRING COMPARISON.
	}

	/**
	 * getFileSizeString(long fileSize) - build a string based on long fileSize, in kb
	 * @param long fileSize, 1 = 1 Byte
	 * @return String fileSizeInKB, in kb
	 */
    public static String getFileSizeString(long fileSize) {
    	// truncate to whole kb
    	long fileSizeKB = fileSize / 1024;
    	String fileSizeInKB = fileSizeKB +"kb";
    	return fileSizeInKB;
	}
	
    public static String getExtension(String urlString)
	{
		// The encrypted suffix is stripped only here, so "report.docx.rem" comes back as "docx"
		// and lookups by type treat an encrypted file like its plain form.
		String result = getFileExtension(urlString);
		
		// is this a encrypted file?
		if (result.endsWith(ENCRYPTION_EXTENSION))
			result = result.substring(0, result.length() - ENCRYPTION_EXTENSION.length());
		
		return result;
	}
    
    // 1 = spreadsheet, 2 = presentation, 0 = document
    public static int getProductIDFromURL(String urlString)
    {
    	// Comparison ignores case and sees the type with ".rem" removed, so "a.XLSX.rem" gives 1.
    	// Text, unknown and extensionless names all give 0.
    	String extension = getExtension(urlString);
    	if (extension.equalsIgnoreCase(EXT_XLS) ||
    			extension.equalsIgnoreCase(EXT_XLT) ||
    			extension.equalsIgnoreCase(EXT_XLSX) ||
    			extension.equalsIgnoreCase(EXT_XLTX) ||
    			extension.equalsIgnoreCase(EXT_XLSM) ||
    			extension.equalsIgnoreCase(EXT_XLTM) )
    	{
    		return 1;
    	}
    	else if (extension.equalsIgnoreCase(EXT_PPT) ||
    			extension.equalsIgnoreCase(EXT_POT) ||
    			extension.equalsIgnoreCase(EXT_PPS) ||
    			extension.equalsIgnoreCase(EXT_PPTX) ||
    			extension.equalsIgnoreCase(EXT_POTX) ||
    			extension.equalsIgnoreCase(EXT_PPSX) ||
    			extension.equalsIgnoreCase(EXT_PPTM) ||
    			extension.equalsIgnoreCase(EXT_POTM) ||
    			extension.equalsIgnoreCase(EXT_PPSM) )
    	{
    		return 2;
    	}
    	
    	return 0;
    	
    }
    
	public static String getFormatString(String urlString)
	{
		String extension = getExtension(urlString);
		String formatString;
		
		if (extension.equalsIgnoreCase(EXT_DOC) ||
				extension.equalsIgnoreCase(EXT_DOT))
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSWORD972003);
		}
		else if (extension.equalsIgnoreCase(EXT_DOCX) ||
				extension.equalsIgnoreCase(EXT_DOTX) ||
				extension.equalsIgnoreCase(EXT_DOCM) ||
				extension.equalsIgnoreCase(EXT_DOTM) )
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSWORD2007);
		}
		else if (extension.equalsIgnoreCase(EXT_PPT) ||
				extension.equalsIgnoreCase(EXT_POT) ||
				extension.equalsIgnoreCase(EXT_PPS) )
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT972003);
		}
		else if (extension.equalsIgnoreCase(EXT_PPTX) ||
				extension.equalsIgnoreCase(EXT_POTX) ||
    			extension.equalsIgnoreCase(EXT_PPSX) ||
    			extension.equalsIgnoreCase(EXT_PPTM) ||
    			extension.equalsIgnoreCase(EXT_POTM) ||
    			extension.equalsIgnoreCase(EXT_PPSM) )
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSPOWERPOINT2007);
		}
		else if (extension.equalsIgnoreCase(EXT_XLS) ||
				extension.equalsIgnoreCase(EXT_XLT) )
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSEXCEL972003);
		}
		else if (extension.equalsIgnoreCase(EXT_XLSX) ||
				extension.equalsIgnoreCase(EXT_XLTX) ||
				extension.equalsIgnoreCase(EXT_XLSM) ||
				extension.equalsIgnoreCase(EXT_XLTM) )
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_MSEXCEL2007);
									
		}
		else if (extension.equalsIgnoreCase(EXT_TXT))
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_TEXT);
		}
		else
		{
			formatString = DocsToGoDefs.mResources.getString(R.string.STR_FILE_PROPERTIES_TYPE_UNKNOWN);
		}
		
		return formatString;
	}
	
	/**
	 * Matching here uses equals, so it is case-sensitive, unlike getProductIDFromURL and
	 * getFormatString. Template and show variants of the binary formats share their parent type,
	 * and anything unrecognised or empty maps to text/plain.
	 */
	public static String getMimeType(String urlString) 
	{
		String extension = getExtension(urlString); 
		String result = "";  

		if (extension.equals(EXT_DOC))
		{
			result = MIME_DOC;
		}
		else if(extension.equals(EXT_DOT))
		{
			result = MIME_DOC;
		}
		else if(extension.equals(EXT_DOCX))
		{
			result = MIME_DOCX;
		}
		else if(extension.equals(EXT_DOTX))
		{
			result = MIME_DOTX;
		}
		else if(extension.equals(EXT_DOCM))
		{
			result = MIME_DOCM;
		}
		else if(extension.equals(EXT_DOTM))
		{
			result = MIME_DOTM;
		}
		else if(extension.equals(EXT_XLS))
		{
			result = MIME_XLS;
		}
		else if(extension.equals(EXT_XLT))
		{
			result = MIME_XLS;
		}
		else if(extension.equals(EXT_XLSX))
		{
			result = MIME_XLSX;
		}
		else if(extension.equals(EXT_XLTX))
		{
			result = MIME_XLTX;
		}
		else if(extension.equals(EXT_XLSM))
		{
			result = MIME_XLSM;
		}
		else if(extension.equals(EXT_XLTM))
		{
			result = MIME_XLTM;
		}
		else if(extension.equals(EXT_PPT))
		{
			result = MIME_PPT;
		}
		else if(extension.equals(EXT_POT))
		{
			result = MIME_PPT;
		}
		else if(extension.equals(EXT_PPS))
		{
			result = MIME_PPT;
		}
		else if(extension.equals(EXT_PPTX))
		{
			result = MIME_PPTX;
		}
		else if(extension.equals(EXT_POTX))
		{
			result = MIME_POTX;
		}
		else if(extension.equals(EXT_PPSX))
		{
			result = MIME_PPSX;
		}
		else if(extension.equals(EXT_PPTM))
		{
			result = MIME_PPTM;
		}
		else if(extension.equals(EXT_POTM))
		{
			result = MIME_POTM;
		}
		else if(extension.equals(EXT_PPSM))
		{
			result = MIME_PPSM;
		}
		else  
		{
			result = MIME_TXT;
		} 
		
		return result; 
	}
  	
  // 1 = spreadsheet, 2 = presentation, anything else = document
  public static String[] getExtensions(int productID) 
 	{
		String []extsToReturn;
 		
		// Each plain extension is followed by its encrypted form, e.g. "xls" then "xls.rem", the
		// same two-part text getFileExtension returns for encrypted files. Any id other than 1 or
		// 2 gets the word-processing list, which has no "txt".
		switch (productID) 
 	  {
 	  	case 1:
 	  	{
 	  		String []tmpStringArray = {EXT_XLS, EXT_XLS + ENCRYPTION_EXTENSION,
 	  				EXT_XLSX, EXT_XLSX + ENCRYPTION_EXTENSION,
 	  				EXT_XLT, EXT_XLT + ENCRYPTION_EXTENSION,
 	  				EXT_XLTX, EXT_XLTX + ENCRYPTION_EXTENSION,
 	  				EXT_XLSM, EXT_XLSM + ENCRYPTION_EXTENSION,
 	  				EXT_XLTM, EXT_XLTM + ENCRYPTION_EXTENSION};
 	  		extsToReturn = tmpStringArray;
 	  	}
 	  	break;
 	  	
 	  	case 2:
 	  	{
 	  		String []tmpStringArray = {EXT_PPT, EXT_PPT + ENCRYPTION_EXTENSION,
 	  				EXT_PPTX, EXT_PPTX + ENCRYPTION_EXTENSION,
 	  				EXT_POT, EXT_POT + ENCRYPTION_EXTENSION,
 	  				EXT_POTX, EXT_POTX + ENCRYPTION_EXTENSION,
 	  				EXT_PPS, EXT_PPS + ENCRYPTION_EXTENSION,
 	  				EXT_PPSX, EXT_PPSX + ENCRYPTION_EXTENSION,
 	  				EXT_PPTM, EXT_PPTM + ENCRYPTION_EXTENSION,
 	  				EXT_POTM, EXT_POTM + ENCRYPTION_EXTENSION,
 	  				EXT_PPSM, EXT_PPSM + ENCRYPTION_EXTENSION};
 	  		extsToReturn = tmpStringArray;
 	  	}
 	  		break;
 	  		
 	  	default:
 	  	{
 	  		String []tmpStringArray = {EXT_DOC, EXT_DOC + ENCRYPTION_EXTENSION,
 	  				EXT_DOCX, EXT_DOCX + ENCRYPTION_EXTENSION,
 	  				EXT_DOT, EXT_DOT + ENCRYPTION_EXTENSION,
 	  				EXT_DOTX, EXT_DOTX + ENCRYPTION_EXTENSION,
 	  				EXT_DOCM, EXT_DOCM + ENCRYPTION_EXTENSION,
 	  				EXT_DOTM, EXT_DOTM + ENCRYPTION_EXTENSION};
 	  		extsToReturn = tmpStringArray;
 	  	}
 	  	break;
 	  }
 		
 		return extsToReturn;
 	}
   

	/**
	 * ensureDirectoryExists() - Ensure that all directories in the path exist.
	 */
	public static void ensureDirectoryExists(String dirPath) {
		File dir;
		try {
			// only proceed if the directory does not exist
			dir = new File(dirPath);
			// Creates any missing parent folders too. Any exception is rethrown as a
			// DocsToGoException.
			if (dir.exists() == false)
				dir.mkdirs();
		} catch (Throwable e) {
			throw new DocsToGoException(e);
		}
	}
	
	/**
	 * getUniqueFileName() - Ensures that filename in the requested path is unique and returns full path
	 * using the name of the original file passed into the Fnc.  If the original path exists, modifiers are appended to
	 *  the file's filename.  
	 *  So : original filename was FirstTechDocument.doc and FirstTechDocument.doc exists, the Fnc would
	 *  return a full path of FirstTechDocument_1.doc.
	 * @param String path to use
	 * @param String name of the file to make sure is unique
	 * @return full filepath created based on the input 
	 */
	public static String getUniqueFileName(String path, String fileName)  {
		
		int pathModifier = 1;
	
		String theUniqueName; 
		// next couple of code deals with file name variations to deal with situations where the filename conflicts with names already in the temp directory
		String ext = "." + getFileExtension(fileName);
		// ext includes the leading dot and, for encrypted files, both parts, so "a.docx.rem"
		// splits into testName "a" and ext ".docx.rem" and the counter goes before ".docx".
		int extPos = fileName.length() - ext.length();

		theUniqueName = path + fileName;
		String testName;
		Throwable error = null;
		try {
			testName = fileName.substring(0, extPos);
			File f;
			
			// need to create a separate new file
			while (true) {
				try {
					f = new File(theUniqueName);
				} catch (Throwable e) {
                    /*If filename is invalid, e.g. exceeds the max length allowed from OS, truncate to a shorter one*/
		            if (testName.length()>1){
		            	testName = testName.substring(0, testName.length()-1);
		            	theUniqueName = path + testName + "_"+ String.valueOf(pathModifier) + ext;
		            }
		            else{ throw e;
		            }
					continue;
				}
				// pathModifier is post-incremented, so the first clash gives "_1", the next "_2",
				// and so on, e.g. "a.docx" then "a_1.docx" then "a_2.docx". The loop ends only on
				// a name that does not exist.
				if (f.exists())
					theUniqueName = path + testName + "_" + String.valueOf(pathModifier++) + ext;
				else
					break;
			}
		} catch (Throwable e) {
			error = e;
		}
		
		if (error != null)
			throw new DocsToGoException(error);

		return theUniqueName;
		
	}

	public static void writeBytesToFile(InputStream in, String filePath) {
		throw new RuntimeException("ANDROID TODO - FILE CONNECTIONS!!");
	}

	public static void writeBytesToFile(DataBuffer in, String filePath) {
		throw new RuntimeException("ANDROID TODO - FILE CONNECTIONS!!");
	}

	public static void writeBytesToFile(DDataBuffer in, String filePath) {
		throw new RuntimeException("ANDROID TODO - FILE CONNECTIONS!!");
	}

	public static void appendBytesToFile(DDataBuffer in, String filePath) {
		throw new RuntimeException("ANDROID TODO - FILE CONNECTIONS!!");
	}
	
	public static DataBuffer getFileBytes(String filePath, int numBytes) {
		DataBuffer data = new DataBuffer();
		InputStream in = null;
		Throwable error = null;
		long fileSize = 0;
		int numBytesTransferred = 0;
		int numChunkBytes = 0;
		byte[] chunk = ByteArrayPool.getByteArray(TRANSFER_BUFFER_SIZE);

		try {
			File f = new File(filePath);
			if (f.exists() && f.canRead())
				fileSize = f.length();
			
			// -1 means read the whole file. A missing or unreadable file leaves fileSize at 0, so
			// nothing is read.
			int maxBytesToRead = numBytes == -1 ? (int)fileSize : Math.min(numBytes, (int)fileSize);
			in = new FileInputStream(f);
			
			// Reads in chunks of at most TRANSFER_BUFFER_SIZE. A 100000-byte file takes 65536 then
			// 34464 bytes. The loop also stops early at end of stream.
			while (numBytesTransferred < maxBytesToRead && numChunkBytes != -1) {
				int numBytesToRead = Math.min(maxBytesToRead - numBytesTransferred, chunk.length);
				numChunkBytes = in.read(chunk, 0, numBytesToRead);
				if (numChunkBytes != -1) {
					data.write(chunk, 0, numChunkBytes);
					numBytesTransferred += numChunkBytes;
				}			
			}
			// Trims the buffer to the bytes actually read, which can be fewer than requested if
			// the stream ended early.
			data.setLength(numBytesTransferred);
		}
		catch (Throwable e) {
			error = e;
		}
		finally
		{
			// The chunk is borrowed from the pool and goes back on every path, so it must not be
			// used after this point.
			ByteArrayPool.releaseByteArray(chunk);		
	
			if (in != null) {
				try { in.close(); } catch (Throwable e) { }
			}
		}
		if (error != null)
			throw new DocsToGoException(error);
		
		return data;
	}

	public static DDataBuffer getFileBytesDDataBuffer(String filePath, int numBytes) {
		DataBuffer db = getFileBytes(filePath, numBytes);
		return db.getDDataBuffer();
	}

	public static void createFile(String filePath) {
		try {
			File f = new File(filePath);
			// An existing file is removed first, so the result is always a new empty file.
			if (f.exists())
				f.delete();
			f.createNewFile();
		}
		catch (Throwable e) {
			throw new DocsToGoException(e);
		}
	}

	public static void truncateFile(String filePath, int size) {
		//create a RandomAccessFile, call .setLength(int)
		RandomAccessFile ra = null;
		Throwable error = null;
		try {
			File f = new File(filePath);
			if (f.exists()) {
				ra = new RandomAccessFile(f, "rw");
				ra.setLength(size);
				// sync forces the new length to storage before closing. ra is set to null after
				// closing so the finally block skips it. A missing file is left alone and raises
				// nothing.
				ra.getFD().sync();
				ra.close();
				ra = null;
			}
		}
		catch (Throwable e) {
			error = e;
		} finally {
			if (ra != null) {
				try { ra.close(); } catch (Throwable e) { }
			}
		}

		if (error != null)
			throw new DocsToGoException(error);
	}

	public static void deleteFile(String filePath) {
		try {
			File f = new File(filePath);
			if (f.exists())
				f.delete();
		}
		catch (Throwable e) {
			throw new DocsToGoException(e);
		}
	}

	/**
	 * copyFile()
	 * @param inFileName The input file name and path
	 * @param outFileName The output file name and path
	 * @param cb A call back that provides the a method to implement to get data on the copy progress
	 * @throws DocsToGoException - on any filesystem error
	 */
	public static void copyFile(String inFileName, String outFileName, ProgressCallback cb) {
		InputStream in = null;
		OutputStream out = null;
		Throwable error = null;
		File fout = null;
		try {
			// check for the existence of the output file, delete if it exists
			fout = new File(outFileName);
			if (fout != null && fout.exists())
				fout.delete();
			fout.createNewFile();
			
			// open up the output file for overwriting
			out = new FileOutputStream(fout);
			
			// find the file that is being copied from
			File fin = new File(inFileName);
			// The size is read once before copying, and progress is measured against it. An empty
			// source runs no iterations and reports no progress.
			int fileSize = (int)fin.length();		//NOTE: if the file is > Integer.MAX_VALUE bytes, this might cause problems
			//Open up the input file for reading
			in = new FileInputStream(fin);
			
			int dataCopied = 0;
			byte buffer[] = new byte[TRANSFER_BUFFER_SIZE];
			
			// copy the file process		
			while(dataCopied < fileSize) {
				int numBytesToTransfer = Math.min(buffer.length, fileSize-dataCopied);
				int numBytesRead = in.read(buffer, 0, numBytesToTransfer);
				if (numBytesRead == -1)
					break;
				out.write(buffer, 0, numBytesRead);
				dataCopied += numBytesRead;
				if (cb != null)		
					cb.updateProgress((float)dataCopied / (float)fileSize);
			}

			out.flush();
			
		} catch (Throwable e) {
			error = e;
			// On any failure the partial output is removed. The stream is closed first and set to
			// null, so the finally block does not close it again.
			try {
			if (fout != null && fout.exists())  // out(copy) file exists
			{
				if (out != null) {
					try { out.close(); } catch (Throwable e2) { }
					out = null;
				}
				
				fout.delete();
			}
			} catch (Throwable e3) {}
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Throwable e) {
			}
		}
		// Rethrow the exception if it existed
		if(error != null)
			throw new DocsToGoException(error);
	}
	
    public static boolean doesFileExist(String filePath) {
		File f = new File(filePath);
		return f.exists();
	}

	/**
	 * Determine if the file is read only
	 * @param filePath
	 * @return true if the file is read only
	 */
	public static boolean isFileReadOnly(String filePath) {
		boolean isReadOnly = false;
		Throwable error = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
			    // A missing file reports false rather than raising.
			    isReadOnly = file.canRead() && !file.canWrite();
			}
		} catch (Throwable e) {
			error = e;
		}
		
		// Rethrow the exception if it existed
		if(error != null)
			throw new DocsToGoException(error);
		else
			return isReadOnly;
	}

	public static void renameFile(String filePath, String newName) {
		try {
			File f = new File(filePath);
			// newName is a bare name, and the file stays in its current parent folder. The failure
			// thrown below is caught by the same handler and wrapped in a DocsToGoException.
			String newPath = f.getParent() + "/" + newName;
			File newFile = new File(newPath);
			boolean success = f.renameTo(newFile);
			if (!success)
				throw new DocsToGoException("Failed to rename file in renameFile()");
		}
		catch (Throwable e) {
			throw new DocsToGoException(e);
		}		
	}
}
