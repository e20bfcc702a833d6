/*
 * Lets other apps read one cached update APK through a content URI. file locates the APK under the
 * cache directory, and getType and openFile answer only for URI. query reports the APK's name and
 * size so a receiver can show it, and writes through the provider are refused.
 */
package cn.dortaren.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Exposes the downloaded update APK read-only through a single content URI.
public final class UpdateApk extends ContentProvider {
  static final String MIME = "application/vnd.android.package-archive";
  static final Uri URI = Uri.parse("content://cn.dortaren.app.update/trip-relay.apk");

  /**
   * Resolves to cacheDir/updates/trip-relay.apk; the file may be absent, in which case
   * ParcelFileDescriptor.open in openFile throws FileNotFoundException.
   */
  static File file(Context context) {
    return new File(new File(context.getCacheDir(), "updates"), "trip-relay.apk");
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return URI.equals(uri) ? MIME : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any other URI, or any mode other than exactly "r" (for example "rw"), is refused.
    if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sort) {
    // With no projection, the display name and size columns are used, and unknown requested
    // columns get null. For another URI or a missing file, the cursor is empty rather than null.
    if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    File apk = file(getContext());
    if (URI.equals(uri) && apk.isFile()) {
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String column : projection) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(apk.getName());
        else if (OpenableColumns.SIZE.equals(column)) row.add(apk.length());
        else row.add(null);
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
