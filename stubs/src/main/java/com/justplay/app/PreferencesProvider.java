package com.justplay.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for another app's content provider (authority com.justplay.app.preferencesprovider),
 * which the plug-in reads and this build cannot have. It holds its own rows: insert(keys/KEY,
 * {value}) stores one, query(keys/KEY?apiKey=...) answers it as columns key and value (no row for an
 * unknown key). A query without an apiKey is refused with a SecurityException.
 */
public class PreferencesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.justplay.app.preferencesprovider";

    private final Map<String, String> rows = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String keyOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"keys".equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return segments.get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String apiKey = uri.getQueryParameter("apiKey");
        if (apiKey == null || apiKey.isEmpty()) {
            throw new SecurityException("apiKey required");
        }
        String key = keyOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        String value = rows.get(key);
        if (value != null) {
            cursor.addRow(new Object[]{key, value});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(keyOf(uri), values.getAsString("value"));
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
