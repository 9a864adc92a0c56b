/*
 * Acts as a content provider that answers only two requests. query ignores its arguments and
 * returns one row with the path and name of the static picked file, so a test must set picked
 * first. call treats its second argument as a file path and returns that file's URI under
 * EXTRA_STREAM. The other operations change nothing and report nothing.
 */
package com.rf.otg;

import java.io.File;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/** The media store as the gallery and the camera use it: a picked image's file path, and the scan of a captured file. */
public class MediaStoreStand extends ContentProvider {
    public static File picked;

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {picked.getPath(), picked.getName()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
