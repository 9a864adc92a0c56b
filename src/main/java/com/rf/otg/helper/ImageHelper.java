/*
 * Reads images through the content resolver, so the same code serves file, content and gallery
 * Uris. checkImageResolution decodes only the bounds to compare the pixel count with the minimum,
 * and readBitmap decodes the full image. getPicasaOutput copies a stream into the cache, and
 * getOutputPhotoFile names a new file for the camera. Every stream is closed through closeQuietly
 * in a finally block. Failures are logged and become false, null, or a file that may be empty.
 */
package com.rf.otg.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reading photos through their Uri, the camera's output file, and the minimum resolution a photo
 * needs before it can be uploaded.
 */
public class ImageHelper {

    private static final String TAG = "ImageHelper";

    /**
     * Photos below 3.8 megapixels are refused.
     */
    private static final long MIN_RESOLUTION = 3800000;

    /**
     * A new file in the public pictures folder for the camera to write into.
     */
    public static File getOutputPhotoFile() {
        // A failure to create the folder is only logged, and the file is returned anyway.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "failed to create directory " + dir);
        }
        // The millisecond part keeps names distinct for captures within the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Copies an image that a gallery provider serves without a local path into a file of the
     * app's cache, and returns that file. It reads the whole image, so it blocks.
     */
    public static File getPicasaOutput(Context context, Uri uri) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // Files in the cache directory can be removed by the system when space runs low.
        File file = new File(context.getCacheDir(), "gallery_" + timeStamp + ".jpg");
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to copy " + uri + ": " + e.getMessage());
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
        // Returned even when the copy failed, in which case the file may be empty or missing.
        return file;
    }

    /**
     * True when the image at uri has at least 3.8 megapixels. A null uri or an image that cannot
     * be read gives false.
     */
    public static boolean checkImageResolution(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // The long cast keeps large dimensions from overflowing int. Example: 2592 by 1944
            // gives 5038848, which passes, and 2048 by 1536 gives 3145728, which fails. An
            // undecodable stream leaves -1 by -1, a product of 1, which fails.
            return (long) options.outWidth * options.outHeight >= MIN_RESOLUTION;
        } catch (Exception e) {
            Log.d(TAG, "failed to read " + uri + ": " + e.getMessage());
            return false;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * The full-size image at uri, or null when it cannot be read.
     */
    public static Bitmap readBitmap(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // No subsampling, so a 12 megapixel photo in the default four-byte pixel format needs
            // about 48 MB.
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.d(TAG, "failed to read " + uri + ": " + e.getMessage());
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Accepts null so finally blocks can close streams that were never opened.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
