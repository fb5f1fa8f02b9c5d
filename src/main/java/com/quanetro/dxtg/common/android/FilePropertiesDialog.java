/*
 * Shows a dialog with a file's name, type, directory, size and last-modified time, all worked out
 * from the path given to the constructor. The path is only held until onCreate runs. onCreate
 * inflates the layout, fills the text fields from FileUtils and the file system, and wires the OK
 * button to dismiss the dialog.
 */
package com.quanetro.dxtg.common.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quanetro.docstogoapp.R;
import com.quanetro.dxtg.common.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Dialog box for showing file properties information.
 */
public class FilePropertiesDialog extends Dialog 
{
    /**
     * Full path of the file to describe; it is set once in the constructor and read only by
     * onCreate.
     */
    private String mFilePath;

    public FilePropertiesDialog(Context context, String filePath)
    {
        super(context);
        mFilePath = filePath;
    }
    
    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.file_properties_dialog);
        
        String fileSize;
        String location;
        String lastModified;
        
        String name = FileUtils.getBasename(mFilePath);
        // Name, directory and format string come from the path text alone, so they are computed
        // even when the file cannot be read.
        location = FileUtils.getDirname(mFilePath);
        String fileType = FileUtils.getFormatString(mFilePath);
        
        File tmpFile = new File(mFilePath);
        // This starts as the current time but is only shown after setTime below overwrites it with
        // the file's timestamp.
        Date lastModTime = new Date();
        // When the file is missing or unreadable, none of the five fields is filled and they keep
        // whatever the layout holds; the OK button is still wired below.
        if(tmpFile.exists() && tmpFile.canRead())
        {
            fileSize = FileUtils.getFileSizeString(tmpFile.length());
            lastModTime.setTime(tmpFile.lastModified());
            // MEDIUM style for both date and time, in the default locale, so the text shown
            // depends on the device settings.
            DateFormat dateFormatter = 
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

            lastModified = dateFormatter.format(lastModTime);
            
            TextView fileNameTV =
                (TextView) findViewById(R.id.file_properties_name_field_id);
            fileNameTV.setText(name.toCharArray(), 0, name.length());
            
            TextView fileTypeTV =
                (TextView) findViewById(R.id.file_properties_type_field_id);
            fileTypeTV.setText(fileType.toCharArray(), 0, fileType.length());
            
            
            TextView fileLocationTV =
                (TextView) findViewById(R.id.file_properties_location_field_id);
            fileLocationTV.setText(location.toCharArray(), 0, location.length());
            
            TextView fileSizeTV =
                (TextView) findViewById(R.id.file_properties_size_field_id);
            fileSizeTV.setText(fileSize.toCharArray(), 0, fileSize.length());
        
            TextView lastModTV =
                (TextView) findViewById(R.id.file_properties_last_modified_field_id);
            lastModTV.setText(lastModified.toCharArray(), 0, lastModified.length());
        }
        
        // This is wired on every path, so the dialog can always be closed even when no properties
        // were filled.
        Button okButton = (Button) findViewById(R.id.file_properties_ok_button_id);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                FilePropertiesDialog.this.dismiss();
            }
        });
    }
}
