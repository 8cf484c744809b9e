/*
 * Keeps in-memory rows as ContentValues lists, one list per table name, and creates each list the
 * first time any call touches that table. insert stores a copy of the caller's values with a
 * running _id. query turns the rows into a MatrixCursor. delete empties the table and reports how
 * many rows it held. update and getType do nothing, so tests can only add, read and wipe rows.
 */
package com.drarivik.backupmaster.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone's contacts and media providers: rows kept in memory, one table per first path
 * segment of the uri (raw_contacts, data). Selections are ignored; a delete clears the table.
 */
public class TableProvider extends ContentProvider {
    final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

    List<ContentValues> rows(Uri uri) {
        // A uri with no path segments maps to the "" table rather than failing.
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!tables.containsKey(table)) {
            tables.put(table, new ArrayList<ContentValues>());
        }
        return tables.get(table);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<ContentValues> rows = rows(uri);
        if (projection == null) {
            // With no projection, the columns are the union of every row's keys in first-seen
            // order, and a row missing a column gets null; rows {hour,label} and {hour} give
            // columns [hour,label], with null label in the second row.
            Set<String> columns = new LinkedHashSet<String>();
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = rows(uri);
        // Copying means a caller that reuses and changes its ContentValues after insert does not
        // alter the stored row.
        ContentValues row = new ContentValues(values);
        // The id is the count before the add plus one, so ids run 1, 2, 3 and start again at 1
        // after a delete; the returned uri carries the same number, since the size after the add
        // equals it.
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> rows = rows(uri);
        int count = rows.size();
        rows.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Nothing is changed; every update reports zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
