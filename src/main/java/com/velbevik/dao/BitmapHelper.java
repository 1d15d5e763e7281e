/*
 * Loads, scales, saves and deletes bitmap files, most of them in the pictures directory that
 * buildPath resolves through StoragePaths and some at the journal picture path. Most loaders
 * decode twice. A bounds-only pass fills outWidth and outHeight, calculateSampleSize turns them
 * into a power-of-two inSampleSize for a size limit, and a second pass decodes the reduced bitmap.
 * A Uri source therefore has to be read twice, either by reopening it or by buffering it in
 * memory. Apart from buildPath and calculateSampleSize, the public methods log their own errors
 * through ExceptionReporter and return null or false instead of throwing.
 */
package com.velbevik.dao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.Picture;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class BitmapHelper {
    /**
     * Only the larger of maxW and maxH is used as the limit, so with maxW 100 and maxH 400 a
     * 1600x1600 file comes out 400x400. A thrown error is logged and gives null.
     */
    public static Bitmap decodeScaled(String bitmapFile, int maxW, int maxH, Context context) {
        try {
            String imagePath = BitmapHelper.buildPath(bitmapFile, context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills the size
            // fields. The flag must be cleared before the second decode reuses these options.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = BitmapHelper.calculateSampleSize(options, 1, Math.max(maxW, maxH));
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(imagePath, options);
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * The name is not checked, so a null name yields a path ending in "null".
     */
    public static String buildPath(String fileName, Context context) {
        return StoragePaths.getInstance(context).getPicturesDir() + "/" + fileName;
    }

    public static Bitmap loadThumbnail(String fileName, Context context) {
        try {
            String imagePath = BitmapHelper.buildPath(fileName, context);
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, dimensions);
            // Thumbnails use a 70-pixel limit, and a fresh Options object means only inSampleSize
            // carries over from the bounds pass.
            int sampleRate = BitmapHelper.calculateSampleSize(dimensions, 1, 70);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleRate;
            Bitmap thumbBitmap = BitmapFactory.decodeFile(imagePath, options);
            return thumbBitmap;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    /**
     * Example: a 3000x1000 image with maxSize 70 gives log(70/3000)/log(0.5) ≈ 5.42, which rounds
     * up to 6, so sampleSize is 64 and the decode is about 47x16. When neither side exceeds
     * maxSize, including zero or negative sizes, defaultSize is returned.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int defaultSize, int maxSize) {
        int maxDimension;
        int sampleSize = defaultSize;
        if (options.outHeight > maxSize || options.outWidth > maxSize) {
            maxDimension = Math.max(options.outHeight, options.outWidth);
            // power of two that brings the larger side down to maxSize
            sampleSize = (int)Math.pow(2.0, Math.ceil(Math.log((double)maxSize / maxDimension) / Math.log(0.5)));
        }
        return sampleSize;
    }

    /**
     * Decodes the Uri at a fixed inSampleSize of 2, so a 4000x3000 image becomes 2000x1500, and
     * hands the result to saveBitmap. A null stream from the resolver returns false.
     */
    public static boolean saveImageFromUri(Uri pictureUri, Picture pict, Context context, boolean noreset, DatabaseAccess dba, boolean imageOnly) {
        try {
            InputStream is = context.getContentResolver().openInputStream(pictureUri);
            if (is == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inTempStorage = new byte[16384];
            options.inSampleSize = 2;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inDither = true;
            if (is != null) {
                is.close();
            }
            is = context.getContentResolver().openInputStream(pictureUri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            TripHelper.runGarbageCollection();
            if (is != null) {
                is.close();
            }
            TripHelper.runGarbageCollection();
            return BitmapHelper.saveBitmap(pict, bitmap, noreset, dba, imageOnly, context);
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Writes the image as a JPEG at quality 50 to buildPath(pict.imageFileName), then saves the
     * Picture through dba if one is given. If Picture.save fails after the write, the new file
     * stays on disk and false is returned.
     */
    public static boolean saveBitmap(Picture pict, Bitmap image, boolean noreset, DatabaseAccess dba, boolean imageOnly, Context context) {
        if (pict == null || pict.imageFileName == null || pict.imageFileName.length() <= 0) {
            return false;
        }
        try {
            FileOutputStream wallpaperStream = new FileOutputStream(new File(BitmapHelper.buildPath(pict.imageFileName, context)));
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 50, wallpaperStream);
            }
            finally {
                wallpaperStream.close();
            }
            TripHelper.runGarbageCollection();
            // A true noreset recycles the bitmap here, so the caller must not use it afterwards.
            if (noreset) {
                image.recycle();
            }
            if (dba != null) {
                Picture.save(pict, imageOnly, dba);
            }
            wallpaperStream.close();
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        finally {
            TripHelper.runGarbageCollection();
        }
        return true;
    }

    /**
     * Copies the raw bytes without decoding to journalPicPath(fullPicName). Failures are only
     * logged, so the caller cannot tell that nothing was written.
     */
    public static void copyUriToFile(String fullPicName, Uri picUri, Activity activity) {
        String locPicFullName = StoragePaths.getInstance(activity.getApplicationContext()).journalPicPath(fullPicName);
        try {
            InputStream srcStream = activity.getContentResolver().openInputStream(picUri);
            FileUtil.writeStreamToFile(srcStream, locPicFullName, false);
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    public static boolean hasFile(String fileName, Context context) {
        try {
            if (TextUtils2.isBlank(fileName)) {
                return false;
            }
            File imageFile = new File(BitmapHelper.buildPath(fileName, context));
            return imageFile.exists();
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Deletes a name and its pair: "thb_a.jpg" pairs with "local_a.jpg" and the reverse.
     * String.replace changes every occurrence, not just the prefix. It returns true only if both
     * deletions succeed, and a missing file counts as a success. A name with neither marker maps
     * to itself, so the second call finds it gone.
     */
    public static boolean deleteThumbnailPair(String imageFileName, Context context) {
        if (imageFileName == null || imageFileName.trim().isEmpty()) {
            return false;
        }
        try {
            boolean deleted = BitmapHelper.deleteFile(imageFileName, context);
            if (imageFileName.startsWith("thb_")) {
                deleted &= BitmapHelper.deleteFile(imageFileName.replace("thb_", "local_"), context);
            } else {
                deleted &= BitmapHelper.deleteFile(imageFileName.replace("local_", "thb_"), context);
            }
            return deleted;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return false;
    }

    private static boolean deleteFile(String imageFileName, Context context) {
        try {
            File imageFile = new File(BitmapHelper.buildPath(imageFileName, context));
            if (imageFile.exists()) {
                return imageFile.delete();
            }
            return true;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Decodes at full resolution without sampling, so memory use grows with the image size.
     */
    public static Bitmap loadBitmap(String fileName, Context context) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(BitmapHelper.buildPath(fileName, context));
            return bitmap;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static Bitmap loadPreview(String fileName, Context context) {
        if (TextUtils2.isBlank(fileName)) {
            return null;
        }
        try {
            // Reads from the journal picture path rather than the pictures directory, with a
            // 200-pixel limit.
            String imagePath = StoragePaths.getInstance(context).journalPicPath(fileName);
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, dimensions);
            int sampleRate = BitmapHelper.calculateSampleSize(dimensions, 1, 200);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleRate;
            options.inTempStorage = new byte[16384];
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inDither = true;
            Bitmap previewImage = BitmapFactory.decodeFile(imagePath, options);
            return previewImage;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    public static boolean saveToFile(Bitmap bitmap, File fileName) {
        if (bitmap == null) {
            return false;
        }
        try {
            // The file is prepared by FileUtil.ensureFileExists and written at JPEG quality 100.
            // Try-with-resources closes it before true is returned.
            try (FileOutputStream out = new FileOutputStream(FileUtil.ensureFileExists(fileName))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            return true;
        }
        catch (Throwable e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Buffers the whole Uri in memory so that both decodes read fresh ByteArrayInputStreams
     * instead of reopening it. The result uses the same 70-pixel limit as loadThumbnail, and any
     * caught error leaves null.
     */
    public static Bitmap decodeSampledUri(Uri pictureUri, Context c) {
        Bitmap b = null;
        try {
            InputStream is = c.getContentResolver().openInputStream(pictureUri);
            if (is == null) {
                if (is != null) {
                    is.close();
                }
                return null;
            }
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                byte[] byteArr = buffer.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr), null, bounds);
                int sampleRate = BitmapHelper.calculateSampleSize(bounds, 1, 70);
                BitmapFactory.Options optionss = new BitmapFactory.Options();
                optionss.inSampleSize = sampleRate;
                b = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArr), null, optionss);
                is.close();
            }
            catch (Throwable throwable) {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            if (is != null) {
                is.close();
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return b;
    }

    /**
     * Uses the same two-pass scaling with an 80-pixel limit, but opens the Uri twice instead of
     * buffering it.
     */
    public static Bitmap loadUriScaled(Uri pictureUri, Context c) {
        Bitmap b = null;
        try {
            InputStream is = c.getContentResolver().openInputStream(pictureUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            int sampleSize = BitmapHelper.calculateSampleSize(options, 1, 80);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            if (is != null) {
                is.close();
            }
            is = c.getContentResolver().openInputStream(pictureUri);
            b = BitmapFactory.decodeStream(is, null, options2);
            if (is != null) {
                is.close();
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return b;
    }
}
