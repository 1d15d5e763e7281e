package com.velbevik.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File facts needed before an upload: the type a file's extension names, and where on the device
 * a picked URI lives.
 */
public final class FileChecksum {

    /**
     * The MIME type of the file's extension, or null when the extension is missing or unknown.
     */
    public static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (TextUtils2.isBlank(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * The path of a file URI, or the media store's path of a content URI; null when neither
     * gives one.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return column >= 0 ? cursor.getString(column) : null;
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        return null;
    }
}
