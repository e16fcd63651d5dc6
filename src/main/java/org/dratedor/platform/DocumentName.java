/*
 * Returns a content URI's display name from its provider, or an empty string for other schemes, no
 * row, a null column or a `RuntimeException` from the query.
 */
package org.dratedor.platform;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** Reads only provider metadata. */
public final class DocumentName {
    private DocumentName() {}

    public static String displayName(Context context, String value) {
        Uri uri = Uri.parse(value);
        if (!"content".equals(uri.getScheme())) return "";
        // Try-with-resources closes the cursor and skips the close when the query returns null.
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        return "";
    }
}
