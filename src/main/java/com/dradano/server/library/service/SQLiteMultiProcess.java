/*
 * Runs SQLite operations against a database file that is fetched again for each attempt. The
 * database is opened and closed around every single operation so several processes can share it.
 * Each public method wraps its work in a lambda and hands it to execute, which retries on
 * SQLiteException. Results leave the lambda through a list or an atomic holder that the method
 * reads after execute returns. When every attempt fails, or the provider returns no file, the
 * holders keep their initial values: an empty list, null, 0 or false.
 */
package com.dradano.server.library.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Provider;

public class SQLiteMultiProcess {

    /**
     * Cap on attempts in execute; with a 50 ms pause after each busy failure, a call gives up
     * after roughly 20 × 50 = 1000 ms of retries.
     */
    private static final int REPEATS = 20;

    private final Provider<File> fileProvider;

    private interface SQLQuery {
        void query(SQLiteDatabase database);
    }

    public SQLiteMultiProcess(Provider<File> fileProvider) {
        this.fileProvider = fileProvider;
    }

    public interface CursorReader<T> {
        T read(Cursor cursor);
    }

    /**
     * Passes the table, columns and clauses straight to SQLiteDatabase.query and maps every row
     * with reader.
     */
    public <T> List<T> query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, final CursorReader<T> reader) {
        final List<T> list = new ArrayList<>();
        execute(database -> cursorToList(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit), reader, list));
        return list;
    }

    /**
     * Reads only the first row, and the cursor is closed even if reader throws; returns null when
     * there are no rows or no attempt succeeded.
     */
    public <T> T execSqlRow(String sql, String[] arguments, final CursorReader<T> reader) {
        final List<T> list = new ArrayList<>();
        execute(database -> {
            final Cursor cursor = database.rawQuery(sql, arguments);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        list.add(reader.read(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        });
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> execSql(String sql, String[] arguments, final CursorReader<T> reader) {
        final List<T> list = new ArrayList<>();
        execute(database -> cursorToList(database.rawQuery(sql, arguments), reader, list));
        return list;
    }

    private <T> void cursorToList(Cursor cursor, CursorReader<T> reader, List<T> list) {
        // A retried attempt starts over, so rows of a failed one are not kept twice.
        list.clear();
        if (cursor != null) {
            // With no reader the cursor is stepped once, which runs the statement without
            // collecting any rows.
            if (reader == null) {
                cursor.moveToNext();
            } else {
                while (cursor.moveToNext()) {
                    try {
                        list.add(reader.read(cursor));
                    } catch (Throwable e) {
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Holds the row id returned by SQLiteDatabase.insert, which is -1 when the insert fails; it
     * stays 0 if no attempt completed.
     */
    public Long insert(final String table, final ContentValues values) {
        final AtomicLong insert = new AtomicLong();
        execute(database -> insert.set(database.insert(table, null, values)));
        return insert.get();
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        final AtomicInteger count = new AtomicInteger();
        execute(database -> count.set(database.delete(table, whereClause, whereArgs)));
        return count.get();
    }

    public int update(final String table, final ContentValues data, final String whereClause, final String[] whereArgs) {
        final AtomicInteger count = new AtomicInteger();
        execute(database -> count.set(database.update(table, data, whereClause, whereArgs)));
        return count.get();
    }

    /**
     * Deletes every row and then runs VACUUM to shrink the file; the result is true only if both
     * statements completed.
     */
    public boolean truncate(final String table) {
        final AtomicBoolean result = new AtomicBoolean(false);
        execute(database -> {
            database.execSQL("DELETE FROM " + table);
            database.execSQL("VACUUM");
            result.set(true);
        });
        return result.get();
    }

    // Retries when the database is busy in another process
    private void execute(SQLQuery query) {
        for (int i = 0; i < REPEATS; i++) {
            SQLiteDatabase database = null;
            try {
                File file = fileProvider.get();
                // A null file skips the work but still reaches the break, so no retry happens.
                if (file != null) {
                    database = SQLiteDatabase.openOrCreateDatabase(file.getAbsolutePath(), null);
                    query.query(database);
                }
                if (database != null) {
                    try {
                        database.close();
                    } catch (Throwable e) {
                    }
                }
                break;

            } catch (SQLiteException e) {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    // Pauses before the next attempt, and an interrupt only shortens the wait.
                    // After the last failed attempt the loop ends without throwing.
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            } catch (Throwable e) {
                // Any failure other than SQLiteException closes the database and propagates at
                // once, without a retry.
                if (database != null) {
                    try {
                        database.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw e;
            }
        }
    }

}
