/*
 * Turns a Uri into a file-system path: file Uris give their path directly, others are looked up
 * through the content resolver's DATA column.
 */
package com.alnolor.pdf.document.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;

public class PathFromUri
{
    public static String retrieve(ContentResolver contentResolver, Uri uri)
    {
        String path = null;
        if (uri.getScheme().equals("file"))
        {
            path = uri.getPath();
        }
        else 
        {
            final String[] filePathColumn = { MediaColumns.DATA };
            Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
            // An empty result closes the cursor and throws a RuntimeException naming the Uri.
            if (cursor.moveToFirst())
            {
                path = cursor.getString(0);
                cursor.close();
            }
            else
            {
                cursor.close();
                throw new RuntimeException("Can't retrieve path from uri: " + uri.toString());
            }
        }
        return path;
    }
}
