/*
 * Stand-in for the phone book's contacts provider: numbers kept by display name, answering a query
 * for the phones of one exact display name as the contacts provider does. Tests set it up with
 * Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).
 */
package ke.co.suds.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneBook extends ContentProvider {
  /** Each contact's numbers, by display name. */
  public static final Map<String, List<String>> numbers = new ConcurrentHashMap<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  /** The one selection asked of it: the given columns (a number) of display name = selectionArgs[0]. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection);
    for (String number : numbers.getOrDefault(selectionArgs[0], List.of())) cursor.addRow(new Object[] {number});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
