package com.quanetro.dxtg.common.android.protection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.quanetro.dxtg.common.android.BuildExpiration;

public class DocsToGoProtectionContentProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0; // the challenge has no delete operation.
    }

    @Override
    public String getType(Uri uri)
    {
        return null; // this content provider supports no MIME types
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null; // the challenge has no insert operation.
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor mc = null;
        if (AppProtectionDefs.PROTECTION_PACKAGE_CHALLENGE_ALL.equals(uri.getAuthority()))
        { 
            if (projection != null && AppProtectionDefs.PROTECTION_MASTER_CHALLENGE_PROJECTION.equals(projection[0]))
            {
                String[] projectionColumns = new String[] { AppProtectionDefs.PROTECTION_MASTER_RESPONSE_PROJECTION };
                mc = new MatrixCursor(projectionColumns); //there should only be one row, the response.
                Object[] outputRow = new Object[projectionColumns.length];
                if ( BuildExpiration.isExpired() ) {
                    outputRow[0] = AppProtectionDefs.ACTIVATION_STATUS_NOT_ACTIVATED; 
                } else {
                    // TODO: Check native SDK for response to challenge
                    outputRow[0] = AppProtectionDefs.ACTIVATION_STATUS_ACTIVATED; 
                }
                mc.addRow(outputRow);
            }
        }
        
        return mc;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0; // the challenge has no update operation.
    }
}
