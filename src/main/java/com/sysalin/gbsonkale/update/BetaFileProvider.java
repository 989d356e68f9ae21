/*
 * Serves, read-only, the beta APKs BetaUpdateManager.download writes to the app's external
 * Downloads files folder, by file name: content://com.sysalin.gbsonkale.betafile/<file name>.
 */
package com.sysalin.gbsonkale.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class BetaFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /** Only a plain file name inside the Downloads folder is served; "..", "." and paths are refused. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String name = uri.getLastPathSegment();
        if (dir == null || name == null || name.startsWith(".") || name.contains("/")) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(dir, name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
