/*
 * Shares one downloaded APK from the app's cache directory with other apps through a content URI.
 * uriFor builds that URI, and checked turns an incoming URI back into the cached file, refusing
 * other authorities or names and a file that is not there yet. openFile hands out a read-only
 * descriptor to it, and query reports its display name and size. Inserts, deletes and updates
 * throw.
 */
package ru.pritelix.fit;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves only the downloaded update file from the cache directory, read-only, under a fixed name.
public final class UpdateProvider extends ContentProvider {
    private static final String FILE_NAME = "KORS-FIT-update.apk";

    static Uri uriFor(Context context) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".update")
                .appendPath(FILE_NAME).build();
    }

    /**
     * Only the authority and the last path segment are compared, and the result is always the same
     * cache file.
     */
    private File checked(Uri uri) throws FileNotFoundException {
        if (!(getContext().getPackageName() + ".update").equals(uri.getAuthority())
                || !FILE_NAME.equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException("Invalid update URI");
        }
        File file = new File(getContext().getCacheDir(), FILE_NAME);
        // A missing path or a directory fails here, which query turns into a null cursor and
        // openFile passes on as FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException("Update not downloaded");
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "w", "rw" or "rwt" are refused before the URI is
        // checked.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(checked(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = checked(uri);
            // A null projection means the two standard openable columns, name then size.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Columns other than these two stay null in the single row.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = FILE_NAME;
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // An invalid URI or an undownloaded file yields null instead of an empty cursor.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
