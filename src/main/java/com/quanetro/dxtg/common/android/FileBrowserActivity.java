/*
 * Lets the user walk the directory tree under a fixed root and pick a file or folder, handing the
 * choice back through the activity result. onCreate builds the browse parameters, extension filter
 * and sorter from either a browse intent or a get-content request, then displayDirectory fills
 * mCurrentDirFiles and a matching list adapter. Clicks and the back key index into that same
 * array. Outside the root, index 0 holds the parent directory, which acts both as the "up" row and
 * as the back-key target. A file click in chooser mode returns a provider content URI and in other
 * modes returns a view intent, while in folder-selection mode a button returns the current
 * directory.
 */
package com.quanetro.dxtg.common.android;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.DocsToGoException;
import com.quanetro.dxtg.common.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * A custom file browser
 */
public class FileBrowserActivity extends ListActivity {
    
    // configuration
    private static String ROOT = "/sdcard/" ;    
    
    //fields
    private FileBrowserParams mBrowseParams ;
    /**
     * Directory being shown; displayDirectory sets it before listing.
     */
    private File mCurrentDir ;
    /**
     * Rows shown by the adapter, indexed by list position; outside the root, slot 0 is the parent
     * directory.
     */
    private File[] mCurrentDirFiles ;
    private FileTypeFilter mFileTypeFilter ;
    private FileComparator mSortHelper ;
    private RecognitionHelper mRecognitionHelper ;
    private Resources mResources ;
            
    /**
     * Called by Android to initialize a newly created activity
     */
    public void onCreate( Bundle savedInstanceState ){
    	// call through to the superclass and set the layout
    	super.onCreate( savedInstanceState ) ;            	
    	setContentView( R.layout.browser_main ) ;
    	
    	// get resources    	
    	mResources = getResources();  	
    	
        // The code after these branches reads mBrowseParams, which only these two branches set.
        Intent intent = getIntent() ;
        if( intent != null && intent.getAction() != null && intent.getAction().equals(ToGoActivity.ACTION_BROWSE) ){
        	// initialize members
        	mRecognitionHelper = new RecognitionHelper(this) ;
        	mBrowseParams = new FileBrowserParams() ;
        	mBrowseParams.deserializeFromIntent(intent) ;
        	mFileTypeFilter = new FileTypeFilter(mBrowseParams.supportedExtensions,mBrowseParams.browseMode) ;
        	mSortHelper = new FileComparator() ;
        	
        	// configure activity title
        	setTitle( mBrowseParams.applicationTitle + " - " + mResources.getString(R.string.STR_FILE_BROWSER_TITLE) ) ;
        	        	
        } else if( intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_GET_CONTENT) ){        	
        	// initialize members
        	mRecognitionHelper = new RecognitionHelper(this) ;
        	// Get-content requests start at ROOT and accept every extension RecognitionHelper
        	// supports.
        	mBrowseParams = new FileBrowserParams(RecognitionHelper.getSupportedExtensions(),ROOT,null) ;
        	// file choose mode
        	mBrowseParams.setBrowseMode(2) ;
        	mFileTypeFilter = new FileTypeFilter(mBrowseParams.supportedExtensions,mBrowseParams.browseMode) ;
        	mSortHelper = new FileComparator() ;
        	
        }        
    	
    	// folder selection mode
    	if( mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR ){ 
    		// show and listen for the folder selection button    		
    		TextView currentFolderLink = (TextView)findViewById(R.id.browser_folder_select_id) ;
	        // The folder button appears only in save-as-directory mode, where the filter also
	        // hides all files.
	        currentFolderLink.setVisibility(TextView.VISIBLE) ;
	        currentFolderLink.setOnClickListener(mFolderSelectionListener) ;
    	}
    	
    	// initialize the display    	
    	boolean exists = false ;
    	// Falls back to ROOT when no last directory was given or it no longer exists.
    	if( mBrowseParams.lastDirectory != null && mBrowseParams.lastDirectory.length() > 0 ){
    		File f = new File( mBrowseParams.lastDirectory ) ;
    		exists = f.exists() ;
    	}
    	
    	if( exists == true ){
    		displayDirectory(new File(mBrowseParams.lastDirectory )) ;    		
    	}else{    		
    		displayDirectory(new File(ROOT)) ;    		
    	}
    }

    /**
     * Called by Android when the configuration changes
     */
    public void onConfigurationChanged( Configuration newConfig ){
        super.onConfigurationChanged( newConfig ) ;
    }

    /**
     * Called by Android when a list item is selected
     */
    protected void onListItemClick( ListView l, View v, int position, long id ){
        // id equals the list position here, because the adapter's getItemId returns the position.
        File f = mCurrentDirFiles[(int)id] ;
		if( f.isDirectory() == true ){
			// display the new folder
			displayDirectory(f) ;		
			
		} else if( mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_CHOOSER ) {		
			// result is file 
			chooseFile(f) ;    		
			
    	} else {    		
    		// launch the selected file
    		launchFile(f) ;    	
        }
    }

    /**
     * Called by Android when a key is pressed
     */
    public boolean onKeyDown( int keyCode, KeyEvent event ){
    	    
    	// Back moves to the parent in slot 0 unless the current directory is the root; at the
    	// root, default back handling applies. The trailing slash is added so that "/sdcard"
    	// matches ROOT "/sdcard/".
    	if( keyCode == KeyEvent.KEYCODE_BACK ){
			String currentPath = mCurrentDir.getPath() ;
			if( currentPath.charAt(currentPath.length()-1) != '/' ){
				currentPath += '/' ;
			}
			
			if( currentPath.equals(ROOT) == false ){
    			File f = mCurrentDirFiles[0] ;
    			if( f.isDirectory() == true ){
    				displayDirectory(f) ;
    				return true ;    			
    			}else{
    				return super.onKeyDown(keyCode,event) ;
    			}				
			}
    	}
    	
    	return super.onKeyDown(keyCode,event) ;    	    	
    }
    
    /**
     * Returns the current folder as a file URI ending in '/', with result code 3, then closes the
     * activity.
     */
    private View.OnClickListener mFolderSelectionListener = new View.OnClickListener(){    	
		public void onClick(View v) {
			if( mBrowseParams.browseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR ) {
		    	String path = mCurrentDir.getAbsolutePath() ;
		    	
		    	// adjust path so it ends in / char
		    	if( path.charAt(path.length()-1) != '/' ){
		    		path += '/' ;
		    	}
		    	
		    	Intent resultIntent = new Intent() ;
		    	resultIntent.setData(Uri.parse("file://"+path)) ;
		    			    	
		    	// folder selected result
		    	FileBrowserActivity.this.setResult(3,resultIntent) ;
		    	
		    	// close the activity
		    	FileBrowserActivity.this.finish() ;	    			
			}			
		}
    };
     
    
    /**
     * Lists dir through the type filter and sorts it with FileComparator. When dir is not ROOT, it
     * prepends the parent as entry 0, and the adapter's upEntry flag tells getView to draw that
     * entry as the up row. Throws if dir is not a directory.
     */
    private void displayDirectory(File dir){
    	
    	mCurrentDir = dir ;    	
    	if( mCurrentDir.isDirectory() == false ){
    		throw new DocsToGoException("Invalid directory file in displayDirectory()") ;
    	}
    	    	    	
    	String path = mCurrentDir.getPath() ;
    	if( path.charAt(path.length()-1) != '/' ){
    		path += '/' ;
    	}	
    	
    	// get the contents of the directory (use specified filter)
    	File[] files = dir.listFiles(mFileTypeFilter) ;
    	// listFiles returns null when the directory cannot be read; that case is treated as empty.
    	if( files == null ){
    		files = new File[0] ;
    	}
    	Arrays.sort(files,mSortHelper) ;
    	
    	// The comparison uses the path with the trailing slash added above, so "/sdcard" and
    	// "/sdcard/" both count as the root.
    	if( path.equals(ROOT) == false ){
    		mCurrentDirFiles = new File[files.length+1] ;
    		System.arraycopy(files,0,mCurrentDirFiles,1,files.length) ;
    		mCurrentDirFiles[0] = new File(dir.getParent()) ;
    		setListAdapter(new BrowserListAdapter(this,mCurrentDirFiles,true)) ;
    		
    	}else{
    		// sd card root
    		
    		mCurrentDirFiles = files ;
    		setListAdapter(new BrowserListAdapter(this,mCurrentDirFiles,false)) ;    		
    	}
    }
    
    /**
     * Starts no viewer itself. It builds an ACTION_VIEW intent for the file's file URI, typed when
     * a MIME type is known, and returns it with result code 2 before closing.
     */
    private void launchFile(File file){ 
        
    	Intent startIntent ;
    	try {			
			startIntent = new Intent();    	
			
			String fileMimeType = RecognitionHelper.getFileMIMEType(file.getAbsolutePath()) ;
			startIntent.setAction(android.content.Intent.ACTION_VIEW);
			
			if( fileMimeType != null ){
				startIntent.setDataAndType(Uri.parse("file://"+file.getAbsolutePath()), fileMimeType ) ;
			} else{		
				startIntent.setData(Uri.parse("file://"+file.getAbsolutePath()));
			}			
			
			// file selected result
			setResult(2,startIntent) ;
			finish() ;
    		
    	} catch (Exception ex) {
    		if (ex instanceof ActivityNotFoundException) {
    		}
    		ex.printStackTrace();
    	}		    	
    		        
    }

    private void chooseFile(File file){
    	Intent startIntent ;
    	
		try {
	    	String path = "file://" + file.getAbsolutePath() ;
	    	
	    	startIntent = new Intent(null, DocumentContentProvider.CONTENT_URI.buildUpon().appendPath(path).build());	    	
	    	setResult(RESULT_OK,startIntent) ;    		
    		
    	} catch (Exception e) {
    		e.printStackTrace() ;    		
    	}		    	
    
        
        finish() ;
    }
    
    /**
     * Holds the same array as mCurrentDirFiles, so adapter positions match click indices. Both
     * folder icons are decoded once per adapter rather than per row.
     */
    private class BrowserListAdapter extends BaseAdapter{
    	
    	private LayoutInflater mInflater ;    	
    	private Bitmap mUpIcon, mFolderIcon ;
    	File[] mFiles ;
    	boolean mHasUpDirectory ;
    	
    	/**
    	 * Child views are cached in the row's tag so that recycled rows skip findViewById.
    	 */
    	private class ViewHolder {
            ImageView file_icon ;
            TextView file_path ;
            TextView file_info ;
            TextView file_size ;
        }
    	
    	public BrowserListAdapter(Context context, File[] files, boolean upEntry) {
    		mInflater = LayoutInflater.from(context) ;
    		mUpIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder_go) ;
    		mFolderIcon = BitmapFactory.decodeResource(mResources, R.drawable.folder) ;
    		mFiles = files ;
    		mHasUpDirectory = upEntry ;
    	}
    	
		public int getCount() {
			return mFiles.length;
		}

		public Object getItem(int position) {
			return position ;
		}

		public long getItemId(int position) {
			return position ;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			
			// inflate view if necessary
			if( convertView == null ){
				// inflate the view
				convertView = mInflater.inflate(R.layout.browser_list_item,null) ;
				
				// initialize and save the view holder data
				holder = new ViewHolder() ;
				holder.file_icon = (ImageView)convertView.findViewById(R.id.browser_list_item_file_icon_id) ;
				holder.file_path = (TextView)convertView.findViewById(R.id.browser_list_item_file_name_id) ;
				holder.file_info = (TextView)convertView.findViewById(R.id.browser_list_item_file_info_id) ;
				holder.file_size = (TextView)convertView.findViewById(R.id.browser_list_item_file_size_id) ;
				convertView.setTag( holder ) ;
			}else{
				// retrieve the view holder data
				holder = (ViewHolder)convertView.getTag() ;
			}
						
			// initialize the view
			File file = mFiles[position] ;			
			// The up row shows the current directory's path with a trailing slash, not the
			// parent's name.
			if( mHasUpDirectory == true && position == 0 ){
				holder.file_icon.setImageBitmap(mUpIcon) ;
				holder.file_path.setText(mResources.getString(R.string.STR_UP)) ;
				holder.file_size.setText("") ;
				String currentPath = mCurrentDir.getPath() ;
				if( currentPath.charAt(currentPath.length()-1) != '/' ){
					currentPath += '/' ;
				}
				holder.file_info.setText(currentPath) ;
				holder.file_info.setTextColor(Color.BLACK) ;
				
			}else{
				
				// Directories show their path with a trailing slash instead of a date.
				if( file.isDirectory() == true ){
					holder.file_icon.setImageBitmap(mFolderIcon) ;
					String path = file.getPath() ;
					if( path.charAt(path.length()-1) != '/' ){
						path += '/' ;
					}
					holder.file_info.setText(path) ;
					holder.file_info.setTextColor(Color.BLACK) ;
					
				}else{
					
					holder.file_icon.setImageBitmap(mRecognitionHelper.getFileIcon(file.getName())) ;
					// File size is read from disk on every bind and formatted by FileUtils.
					long fileSize = mFiles[position].length() ;
					holder.file_size.setText(FileUtils.getFileSizeString(fileSize)) ;
					
	                Date d = new Date() ;
	                d.setTime(file.lastModified()) ;	
	                // The modification time is formatted with the default locale's month names.
	                SimpleDateFormat formatter = new SimpleDateFormat( "MMM d, yyyy hh:mm:ss a" ) ;
	                String dateStr = formatter.format(d) ;   
	                
	                holder.file_info.setText(dateStr) ;
					// Text colours alternate by row parity, matching the background alternation
					// below.
					if (position % 2 == 0) {
						holder.file_size.setTextColor(Color.GRAY) ;
						holder.file_info.setTextColor(Color.GRAY) ;
					} else {
						holder.file_size.setTextColor(mResources.getColor(R.color.alternate_gray_text)) ;
						holder.file_info.setTextColor(mResources.getColor(R.color.alternate_gray_text)) ;
					}
				}
				holder.file_path.setText(mFiles[position].getName()) ;
			}
			
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.TRANSPARENT) ;
			} else {
				convertView.setBackgroundResource(R.drawable.browser_list_item_alternate_background) ;
			}
				
			return convertView ;
		}    	    	
    	
    }
    
    /**
     * Directories sort before files, and within each group full paths compare ignoring case. For
     * example, the directory "/sdcard/Music" comes before the file "/sdcard/a.doc", and
     * "/sdcard/a.doc" comes before "/sdcard/B.txt".
     */
    private class FileComparator implements Comparator<Object> {
    	
        public int compare( Object arg0, Object arg1 ){
        	File f1 = (File)arg0 ;
        	File f2 = (File)arg1 ;
        	
        	// directories should be first
        	if( f1.isDirectory() == true && f2.isDirectory() == false ){
        		return -1 ;
        	}
        	
        	// directories should be first
        	if( f1.isDirectory() == false && f2.isDirectory() == true ){
        		return 1 ;
        	}
        	        	
        	return f1.getPath().compareToIgnoreCase(f2.getPath()) ;            
        }        
    }
    
    /**
     * Rejects hidden entries and accepts every other directory. A file passes only outside
     * folder-selection mode and only when its extension matches one in the list.
     */
    private static class FileTypeFilter implements FileFilter {
    
        int mNumExtensions ;
        String[] mExtensions ;
        int mBrowseMode ;
    	
        FileTypeFilter( String[] extensions, int mode ) {
        	// Keeps its own array of the extensions, so later changes to the caller's array do not
        	// affect filtering.
        	mExtensions = new String[extensions.length] ;
            for( int i = 0; i < extensions.length; i++ ){
            	mExtensions[i] = new String(extensions[i]) ;
            }        	
            mNumExtensions = extensions.length ;
            mBrowseMode = mode ;            
        }

        public boolean accept( File file ){  
        	    
        	if( file.isHidden() == true ){
        		return false ;
        		
        	}else if( file.isDirectory() == true ){
        		return true ;
        		
        	}else if( mBrowseMode == FileBrowserParams.BROWSE_MODE_SAVEAS_DIR ){
        		// folder selection mode shows no files
        		return false ;
        		
        	}else{        	
	            String filename = file.getName() ;
	            int strlen = filename.length() ;
	            
	            // Each extension must include its dot: the last dot must sit exactly extlen
	            // characters from the end, and the tail must match ignoring case. For "report.DOC"
	            // and ".doc", strlen is 10, extpos is 6, and 10 - 4 = 6, so the file is accepted.
	            for( int i = 0; i < mNumExtensions; i++ ){
	                int extlen = mExtensions[i].length() ;
	        		int extpos = filename.lastIndexOf('.') ;
	        		// extpos > 0 skips names whose only dot is the first character.
	        		if( extpos > 0 ) {
	        			if( extpos == strlen - extlen && filename.substring(extpos).equalsIgnoreCase(mExtensions[i]) ) {	            		
	        				return true ;
	        			}
	        		}
	            }
	            return false ;
        	}	            
        }
    }
}
