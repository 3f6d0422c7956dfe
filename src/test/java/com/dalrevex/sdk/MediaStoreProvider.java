package com.dalrevex.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's media store, which Robolectric lacks, under MediaStore's authority: an
 * insert stores an image's columns and notifies the table's observers, and a query returns the
 * newest image first and is kept, so that a test can see whether it was closed.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> images = new ArrayList<>();
    public final List<Cursor> cursors = new ArrayList<>();

    /** Adds an image to the external table, as the system's screenshot would, stamped secondsAgo. */
    public static void addImage(String path, int width, int height, long secondsAgo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - secondsAgo);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = images.size() - 1; i >= 0; i--) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                row.add(images.get(i).get(column));
            }
        }
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        images.add(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(images.size()));
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
