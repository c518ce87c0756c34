/*
 * Serves one SQLite table of videos through a content provider: each call first maps its URI to
 * the table name, runs the matching SQLiteDatabase operation and, for writes that changed
 * something, notifies observers of that URI. Queries register the same URI for notification, so
 * cursors on the table hear of those writes.
 */
package com.mivorio.dev847738.app989449;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The videos table that YouTubeConnector fills (YouTubeContract.Videos), in SQLite. A video
 * loaded again for the same channel replaces its row.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * Only the table's own URI matches; a URI with a row id appended is not registered, so table
     * rejects it.
     */
    private static final int VIDEOS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, YouTubeContract.Videos.TABLE, VIDEOS);
    }

    private DatabaseHelper helper;

    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // ON CONFLICT REPLACE makes a second insert of the same channel and video id delete
            // the old row and add a new one: channel 3, video "abc" first gets _id 1, then _id 2,
            // and row 1 is gone. AUTOINCREMENT keeps ids from being reused.
            db.execSQL("CREATE TABLE " + YouTubeContract.Videos.TABLE + " ("
                    + YouTubeContract.Videos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + YouTubeContract.Videos.CHANNEL_ID + " INTEGER NOT NULL, "
                    + YouTubeContract.Videos.VIDEO_ID + " TEXT NOT NULL, "
                    + YouTubeContract.Videos.TITLE + " TEXT, "
                    + YouTubeContract.Videos.DESCRIPTION + " TEXT, "
                    + YouTubeContract.Videos.PUBDATE + " TEXT, "
                    + YouTubeContract.Videos.THUMB + " TEXT, "
                    + "UNIQUE (" + YouTubeContract.Videos.CHANNEL_ID + ", " + YouTubeContract.Videos.VIDEO_ID
                    + ") ON CONFLICT REPLACE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper opens or creates youtube.db only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        if (MATCHER.match(uri) != VIDEOS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return YouTubeContract.Videos.TABLE;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written; then no change is
        // announced and the caller gets null.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Zero rows changed means nothing to announce, so observers are not woken.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
