/*
 * Wraps a document's content URI together with whether it was picked for writing, and resolves it
 * through the context's ContentResolver. getFilename queries the provider for the display name,
 * and open opens a file descriptor in the matching mode. Neither method caches anything, so each
 * call asks the provider again.
 */
package com.dradano.server.library.service.documentchooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A document the user chose, to read or to write.
 */
public class DocumentChooserResult {

    public final Uri uri;
    public final boolean write;

    public DocumentChooserResult(Uri uri, boolean write) {
        this.uri = uri;
        this.write = write;
    }

    /**
     * The document's display name, or defaultName when the provider gives none.
     */
    public String getFilename(Context context, String defaultName) {
        // The cursor is closed by try-with-resources. A provider that throws any RuntimeException
        // during the query falls through to defaultName, just like an empty cursor or a null name.
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return defaultName;
    }

    public ParcelFileDescriptor open(Context context) throws IOException {
        // Mode "wt" opens for writing and truncates, while "r" is read-only. A null descriptor
        // becomes FileNotFoundException, so callers handle one exception type.
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, write ? "wt" : "r");
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return descriptor;
    }

}
