package cn.dortaren.app;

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
import java.io.IOException;

public final class CapturePhotos extends ContentProvider {
	static final String AUTHORITY = "cn.dortaren.app.capture";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, measured against each file's lastModified time.
	 */
	private static final long RETAIN_MILLIS = 24L * 60L * 60L * 1000L;

	static Uri create(Context context) throws IOException {
		File directory = directory(context);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Capture cache unavailable");
		}
		File[] expired = directory.listFiles(file ->
				System.currentTimeMillis() - file.lastModified() > RETAIN_MILLIS);
		// listFiles returns null if the directory cannot be listed, in which case pruning is
		// skipped.
		if (expired != null) {
			for (File file : expired) {
				file.delete();
			}
		}
		// createTempFile puts random digits between the prefix and the suffix, for example
		// capture-123456.jpg, which is the shape that file accepts.
		File file = File.createTempFile("capture-", ".jpg", directory);
		return new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(AUTHORITY)
				.appendPath(file.getName())
				.build();
	}

	static File file(Context context, Uri uri) {
		String name = uri.getLastPathSegment();
		// The regex must match the whole name, so path tricks, other names and extra segments are
		// all rejected with IllegalArgumentException.
		if (uri.getPathSegments().size() != 1 || name == null
				|| !name.matches("capture-[0-9]+\\.jpg")) {
			throw new IllegalArgumentException("Invalid capture URI");
		}
		return new File(directory(context), name);
	}

	private static File directory(Context context) {
		return new File(context.getCacheDir(), "checkin-camera");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = file(getContext(), uri);
		if (!file.isFile()) {
			throw new FileNotFoundException();
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * A null projection defaults to display name and size, and unknown columns get null; a URI
	 * that passes validation but has no file yields an empty cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		File file = file(getContext(), uri);
		if (projection == null) {
			projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		}
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		if (file.isFile()) {
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection) {
				if (OpenableColumns.DISPLAY_NAME.equals(column)) {
					row.add(file.getName());
				} else if (OpenableColumns.SIZE.equals(column)) {
					row.add(file.length());
				} else {
					row.add(null);
				}
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
