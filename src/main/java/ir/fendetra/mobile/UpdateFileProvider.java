/*
 * Serves APK files read-only to other apps through a content URI. The file name comes from the
 * URI's last segment and is looked up in the app's external Downloads directory, or in internal
 * storage when that is unavailable. openFile and query both resolve it through resolveApkFile.
 * query reports only the display name and size, and insert, delete and update change nothing.
 */
package ir.fendetra.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
  @Override
  public final boolean onCreate() {
    return true;
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored; the file is always opened read-only.
    return ParcelFileDescriptor.open(resolveApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public final Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    try {
      File file = resolveApkFile(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException ignored) {
      // A name that does not resolve gives a null cursor instead of an exception.
      return null;
    }
  }

  @Override
  public final String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  public final File resolveApkFile(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The name must end in ".apk" and equal its own File name, which rejects paths: a decoded
    // segment "../x.apk" has the name "x.apk", does not match, and is refused.
    if (name == null
        || !name.endsWith(".apk")
        || !name.equals(new File(name).getName())) {
      throw new FileNotFoundException();
    }
    File directory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // getExternalFilesDir returns null when shared storage is unavailable, so the internal files
    // directory is used instead.
    if (directory == null) directory = getContext().getFilesDir();
    File file = new File(directory, name);
    // Missing files and directories both end as FileNotFoundException.
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }
}
