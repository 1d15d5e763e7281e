/*
 * Reads EXIF metadata from a content URI and extracts the DateTime tag as a Date. Each method
 * returns null instead of throwing when input is missing or a read fails.
 */
package com.velbevik.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class ExifHelper {
   private ExifHelper() {}

   public static java.util.Date readExifDate(final ExifInterface exifReader) {
      if (exifReader == null) {
         return null;
      }
      // The DateTime tag is parsed with the colon date-time format from IsoDateFormats; a blank
      // tag or a parse failure gives null, and a parse failure is also reported.
      final String strDate = exifReader.getAttribute("DateTime");
      if (!TextUtils2.isBlank(strDate)) {
         try {
            return IsoDateFormats.newColonDateTimeFormat().parse(strDate);
         } catch (Exception ignored) {
            ExceptionReporter.logException(ignored, false);
         }
      }
      return null;
   }

   public static ExifInterface openExif(final Uri fileUri, final Context context) {
      if (fileUri == null) {
         return null;
      }
      try {
         final ContentResolver contentResolver = context.getContentResolver();
         if (contentResolver == null) {
            return null;
         }
         // ExifInterface reads the attributes while it is constructed, so closing the stream here
         // does not affect the returned reader.
         try (final InputStream inputStream = contentResolver.openInputStream(fileUri)) {
            if (inputStream == null) {
               return null;
            }
            return new ExifInterface(inputStream);
         }
      } catch (IOException exc) {
         ExceptionReporter.logException(exc, false);
         return null;
      }
   }
}
