/*
 * Resolves a picked Uri to a filesystem path, trying three cases in order: the file scheme, then a
 * media document from the documents provider on KitKat or later, then any other Uri queried
 * directly for the MediaStore data column.
 */
package com.obnotra.apps.localledge.common.ulibs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * File path of a picked Uri: file Uris give their path; content Uris, and media documents from
 * the documents provider, give the MediaStore _data column (null when the provider has no row).
 */
public class GetPathFile {
    /**
     * Only document Uris from this authority are mapped to MediaStore tables; documents from other
     * providers fall through to the direct query.
     */
    private static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)
                && MEDIA_DOCUMENTS_AUTHORITY.equals(uri.getAuthority())) {
            // document id is "<type>:<row id>", e.g. "image:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri contentUri;
            // Any type other than image or video is looked up in the audio table.
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                    new String[] { split[1] });
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        // Only the data column is projected; a null cursor gives null.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Reads the first row only; getColumnIndexOrThrow throws if the provider lacks the
                // data column.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            return null;
        } finally {
            // Closes the cursor on every path, including the return inside the try.
            cursor.close();
        }
    }
}
