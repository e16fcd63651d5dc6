// Stand-in for a documents provider on the device: content://nativehost.documents/PATH names the
// file at PATH on this machine. It answers OpenableColumns.DISPLAY_NAME with the file's name, and
// no row for a missing file.
package nativehost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public final class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "nativehost.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] columns = projection == null ? new String[] {OpenableColumns.DISPLAY_NAME} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File file = new File(uri.getPath());
        if (!file.exists()) return cursor;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file.getName();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
