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

/** Exposes captured JPEGs without copying them into public storage or the media gallery. */
public final class CaptureProvider extends ContentProvider {
	/**
	 * The authority must match the one fileFor checks: the package name plus ".capture".
	 */
	static Uri uriFor(Context context, String captureId) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
			.authority(context.getPackageName() + ".capture")
			.appendPath(captureId)
			.build();
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		String expectedAuthority = getContext().getPackageName() + ".capture";
		if (!expectedAuthority.equals(uri.getAuthority())) throw new FileNotFoundException("Invalid authority");
		String id = uri.getLastPathSegment();
		// Only 36 hex digits or hyphens, the length of a UUID string, are accepted. No '/' or '.'
		// can appear, so the file always lies directly in cache/camera.
		if (id == null || !id.matches("[0-9a-fA-F-]{36}")) throw new FileNotFoundException("Invalid capture ID");
		File directory = new File(getContext().getCacheDir(), "camera");
		// Recreated on demand because the system may clear the cache.
		if (!directory.exists() && !directory.mkdirs()) throw new FileNotFoundException("Cannot prepare camera cache");
		// Captures are stored in the cache as <id>.jpg.
		return new File(directory, id + ".jpg");
	}

	@Override public String getType(Uri uri) { return "image/jpeg"; }

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is read as Android reads it: "r" opens read-only, the writing modes create the
		// file if it is missing, and "w" and "rwt" truncate it.
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Reports display name and size for a valid capture ID; invalid IDs yield null.
		try {
			File f = fileFor(uri);
			if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Every capture gets the same display name. A missing file reports size 0, and
				// unknown columns stay null.
				if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "KORS-FIT-photo.jpg";
				else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
			}
			cursor.addRow(row);
			return cursor;
		} catch (FileNotFoundException invalid) {
			return null;
		}
	}

	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
	@Override public boolean onCreate() { return true; }
}
