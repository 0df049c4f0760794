/*
 * Base provider whose query, update, getType, insert and delete all refuse to run by throwing
 * IllegalArgumentException through one shared helper. Subclasses override only the entry points
 * they actually serve and inherit a rejection for the rest.
 */
package com.dradano.server.library.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class ContentProvider extends android.content.ContentProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throwNotAvailable();
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throwNotAvailable();
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        throwNotAvailable();
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throwNotAvailable();
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throwNotAvailable();
        return 0;
    }

    /**
     * Each rejected operation calls this overridable hook, so the return statements after those
     * calls are never reached while it throws.
     */
    protected void throwNotAvailable() {
        throw new IllegalArgumentException("This method is not available");
    }

}
