/*
 * Serves cached reflection share images as a read-only content provider. resolve turns a URI's
 * last segment into a file inside the cache's "reflection-share" folder. The name must fit the
 * dated PNG pattern, which allows no slash or dot-dot, so only files directly in that folder can
 * be reached. openFile and query both go through resolve, while inserts, deletes and updates
 * throw.
 */
package com.solnetia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ReflectionProvider extends ContentProvider {
  private File resolve(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    if (name == null || !name.matches("VLUMEN-reflexion-\\d{4}-\\d{2}-\\d{2}\\.png")) throw new FileNotFoundException();
    File file = new File(new File(getContext().getCacheDir(), "reflection-share"), name);
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }
  @Override public String getType(Uri uri) { return "image/png"; }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than plain "r" is refused before the file is looked up.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try {
      File file = resolve(uri);
      // With no projection, it reports just display name and size, the columns share targets
      // usually ask for.
      String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        // Requested columns other than these two stay null in the row.
        if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
        else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException error) { return null; }
  }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public boolean onCreate() { return true; }
}
