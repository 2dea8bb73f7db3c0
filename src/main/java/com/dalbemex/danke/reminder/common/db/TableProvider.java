package com.dalbemex.danke.reminder.common.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider over one table of danke.db, named by the last segment of its content URI.
 * The content URI addresses the whole table, the content URI/&lt;_id&gt; one row; a selection given with
 * a row URI narrows it further. Changes are announced on the URI that was changed.
 */
abstract class TableProvider extends ContentProvider {
    private static final int ALL = 1;
    private static final int ONE = 2;
    private final Uri contentUri;
    private final String table;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    TableProvider(Uri contentUri) {
        this.contentUri = contentUri;
        table = contentUri.getLastPathSegment();
        matcher.addURI(contentUri.getAuthority(), table, ALL);
        matcher.addURI(contentUri.getAuthority(), table + "/#", ONE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return DBOpenHelper.getInstance(getContext()).getWritableDatabase();
    }

    private String where(Uri uri, String selection) {
        if (matcher.match(uri) == ALL) {
            return selection;
        }
        if (matcher.match(uri) != ONE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (matcher.match(uri) != ONE) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null,
                null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(contentUri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (matcher.match(uri) == ONE ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + "vnd.dalbemex." + table;
    }
}
