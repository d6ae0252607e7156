/*
 * Maps each content URI to a file in the app's files directory by its last path segment, lets the
 * receiving app read it and answers name and size queries. Insert, delete and update change
 * nothing.
 */
package com.elneria.painrelief.pro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files of getFilesDir() read-only, by name: content://com.elneria.painrelief.pro.provider/<name>.
 * The Interact tab's send-logs row hands the log file to the mail app this way.
 */
public class LogFileProvider extends ContentProvider {

    /**
     * Only the last path segment counts, so /a/log.txt and /log.txt name the same file.
     */
    private File fileFor(Uri uri) {
        return new File(getContext().getFilesDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored and the descriptor is always read-only; a missing file
        // throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A missing file gives an empty cursor that still has both columns, not null, so a reader
        // sees no row.
        if (file.exists()) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as plain text, whatever the file holds.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
