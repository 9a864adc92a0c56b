/*
 * Stateless static helpers that screens call directly. The photo helpers can be chained: decode a
 * path to a subsampled bitmap, rotate it upright with rotateImageUsingMatrix and
 * getAdjustedBitmap, optionally scale it, then turn it into JPEG bytes or write it to a file. The
 * keyboard helpers act on the focused view of the given activity. The touch setup walks a whole
 * view tree once.
 */
package com.rf.otg.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: keyboard handling, text capitalisation, and decoding,
 * rotating and saving photos.
 */
public class Helper {

    private static final String TAG = "Helper";

    /**
     * Falls back to the decor view when nothing has focus, since hiding needs a window token from
     * this activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * With no focused view there is no target for showSoftInput, so it toggles instead. A toggle
     * hides the keyboard if it is already showing.
     */
    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Makes a touch on any view under the given one, other than a text field, hide the keyboard.
     */
    public static void setupTouchOutsideViewToHideKeyboard(final Activity activity, View view) {
        // Recursion visits every child, so a null child only ends that branch.
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            // Returns false so the touch still reaches the view's own handling, such as clicks and
            // scrolling.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }
        // Groups get the listener too, so touching empty space in a layout also hides the
        // keyboard.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupTouchOutsideViewToHideKeyboard(activity, group.getChildAt(i));
            }
        }
    }

    /**
     * Upper-cases the first character of the text, leaving the rest as typed.
     */
    public static String capSentenceFirstCharacter(String text) {
        // Null and empty text come back unchanged. Example: "hello world" becomes "Hello world".
        if (text == null || text.length() == 0) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Upper-cases the first character of every word, leaving the rest as typed.
     */
    public static String capWordFirstCharacter(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Starts true so the first character counts as a word start.
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any whitespace, including tabs and line breaks, ends a word. Example: "new  york
            // city" becomes "New  York City", with the double space kept.
            if (Character.isWhitespace(c)) {
                wordStart = true;
                sb.append(c);
            } else {
                sb.append(wordStart ? Character.toUpperCase(c) : c);
                wordStart = false;
            }
        }
        return sb.toString();
    }

    public static boolean isEmailValid(String email) {
        // A null address counts as invalid instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Start of word inside fullText, or -1 when it is not there.
     */
    public static int getWordStartIndex(String fullText, String word) {
        // Case-sensitive, and finds only the first occurrence. fullText must not be null.
        return fullText.indexOf(word);
    }

    /**
     * Width that keeps the width to height ratio of the source at the target height.
     */
    public static int getRatioWidth(int width, int height, int targetHeight) {
        // A zero height would divide by zero, so it gives 0 instead.
        if (height == 0) {
            return 0;
        }
        // Example: a 1600 by 1200 source at height 300 gives 1600 * 300 / 1200 = 400. The float
        // cast keeps the fraction for rounding.
        return Math.round((float) width * targetHeight / height);
    }

    public static boolean checkFileExist(String path) {
        // A null path counts as absent.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFileAtPath(String path) {
        if (path == null) {
            return false;
        }
        // Returns false for a null path, a missing file, or a file that cannot be deleted.
        return new File(path).delete();
    }

    /**
     * A new JPEG file in the app's pictures folder on external storage, or null when that storage
     * cannot be written.
     */
    public static File getOutputMediaFile(Context context) {
        // getExternalFilesDir gives null when external storage is unavailable. The folder is
        // created when missing, and failing either step gives null.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            Log.d(TAG, "failed to create directory");
            return null;
        }
        // The millisecond part keeps names distinct for calls within the same second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Resolves a gallery content Uri to the path of its file. A Uri the media store does not
     * answer for gives its own path.
     */
    @SuppressWarnings("deprecation")
    public static String getPathFromUri_managedQuery(Uri uri, Activity activity) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery leaves the cursor to the activity's lifecycle, which is why it is not
        // closed here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor == null || !cursor.moveToFirst()) {
            // For a file Uri this is already the file path.
            return uri.getPath();
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(columnIndex);
    }

    /**
     * Decodes the image file at path, subsampled by a power of two so that it is not much larger
     * than the requested size. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into options without allocating pixels. The
        // second pass decodes with the sample size computed from them.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Largest power of two that keeps both halved dimensions at or above the request. Example:
     * 4000 by 3000 for 1000 by 750 gives halves 2000 and 1500. Size 1 passes, size 2 passes (1000
     * and 750), size 4 fails (375 < 750), so it returns 4, which decodes to 1000 by 750.
     * Dimensions of -1 from an unreadable file give 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The rotation that turns the image upright, from the media store's orientation column for a
     * content Uri or from the EXIF orientation of a file.
     */
    public static Matrix rotateImageUsingMatrix(Context context, Uri uri) {
        // A null Uri returns the identity matrix.
        Matrix matrix = new Matrix();
        if (uri == null) {
            return matrix;
        }
        int degrees = 0;
        // Content Uris read the orientation column, already in degrees. A provider without the
        // column, or any failure, leaves 0.
        if ("content".equals(uri.getScheme())) {
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    degrees = cursor.getInt(0);
                }
            } catch (Exception e) {
                Log.d(TAG, "no orientation for " + uri);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (uri.getPath() != null) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                // Every other EXIF value, including ORIENTATION_NORMAL, leaves 0 degrees.
                default:
                    break;
                }
            } catch (IOException e) {
                Log.d(TAG, "no exif for " + uri);
            }
        }
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        return matrix;
    }

    /**
     * A copy of the bitmap transformed by the matrix, or null for a null bitmap.
     */
    public static Bitmap getAdjustedBitmap(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null) {
            return null;
        }
        // The true flag filters pixels while transforming. A 90 or 270 degree matrix gives a
        // bitmap with width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Scales to exactly the given size, ignoring aspect ratio; getRatioWidth can supply a
        // width that keeps it.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The bitmap as JPEG bytes, for uploads.
     */
    public static byte[] getByteArrayForBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Writes the bitmap as a JPEG named filename into the public pictures folder and returns that
     * file.
     */
    public static File saveJPEGToDevice(Bitmap bitmap, String filename) {
        // Writes to the shared public pictures folder, not the app's own folder.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            Log.d(TAG, "Error writing file: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error closing file: " + e.getMessage());
                }
            }
        }
        // The same File is returned on every path; a write error is logged, not thrown.
        return file;
    }
}
