package com.dalbemex.danke.reminder.common.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Content provider over the friend table of danke.db (FriendDBService; FriendListAdapter observes it).
 * CONTENT_URI addresses the whole table, CONTENT_URI/&lt;_id&gt; one row; a selection given with
 * a row URI narrows it further. Changes are announced on the URI that was changed.
 */
public class FriendDBProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dalbemex.danke.reminder.provider.friend";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/friend");

    private static final String TABLE = "friend";
    private static final int ALL = 1;
    private static final int ONE = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, TABLE, ALL);
        MATCHER.addURI(AUTHORITY, TABLE + "/#", ONE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return DBOpenHelper.getInstance(getContext()).getWritableDatabase();
    }

    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) == ALL) {
            return selection;
        }
        if (MATCHER.match(uri) != ONE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return selection == null || selection.length() == 0 ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != ONE) {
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
        Cursor cursor = db().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null,
                null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insert(TABLE, null, values);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (MATCHER.match(uri) == ONE ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + "vnd.dalbemex.friend";
    }
}
