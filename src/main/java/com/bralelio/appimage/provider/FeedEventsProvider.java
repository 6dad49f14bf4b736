/*
 * Exposes a single SQLite table of feed events through a content provider, with URIs for the whole
 * table, one row by numeric id, and a DISTINCT "group" view. DatabaseHelper creates or migrates
 * the table, and every operation reaches it through that helper. The static block at the bottom
 * builds the URI matcher and the column projection map that query, getType, insert, delete and
 * update all rely on. Each insert that succeeds also trims the table, so it never keeps more than
 * a bounded number of rows, and every write then calls notifyChange with the request URI.
 */
package com.bralelio.appimage.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.bralelio.appimage.tools.stickertool.provider.BatchContentProvider;
import com.bralelio.appimage.utils.FileUtils;

import java.util.HashMap;

public class FeedEventsProvider extends BatchContentProvider {

    public static final String AUTHORITY = "com.bralelio.appimage.provider.FeedEvents";

    /**
     * Base URI for the table; insert returns it with the new row id appended, so row 42 becomes
     * .../feed_events/42, which then matches the FEED_EVENTS_ID pattern.
     */
    public static final Uri FEED_EVENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed_events");

    /**
     * MIME type that getType reports for both the whole-table URI and the group URI.
     */
    public static final String FEED_EVENT_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.feed_events";

    /**
     * MIME type that getType reports for a single-row URI of the form feed_events/<id>.
     */
    public static final String FEED_EVENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.feed_events";

    private static final String DATABASE_NAME = "feed_events.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; a new column
     * must be added to CREATE_FEED_EVENTS_COLUMNS, to a new oldVersion step, and to
     * sFeedProjectionMap.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String FEED_EVENTS_TABLE_NAME = "feed_events";

    /**
     * Match codes returned by sUriMatcher; each switch in this class branches on these three
     * values.
     */
    private static final int FEED_EVENTS = 1;
    private static final int FEED_EVENTS_ID = 2;
    private static final int FEED_EVENTS_GROUP = 3;

    /**
     * Once the row count goes above 3000 after an insert, the 500 rows with the oldest created
     * values are deleted: 3001 rows drop to 2501.
     */
    private static final long MAX_EVENTS_LIMIT = 3000;
    private static final long EVENTS_TRIM_COUNT = 500;

    private static final UriMatcher sUriMatcher;
    /**
     * Maps each column name a caller may request to the real column; query rejects names missing
     * from it, so it must list every table column.
     */
    private static HashMap<String, String> sFeedProjectionMap;

    private DatabaseHelper mDBHelper;

    // Event type constants
    public static final int LIKE_EVENT = 1;
    public static final int COMMENT_EVENT = 2;
    public static final int FOLLOW_EVENT = 3;
    public static final int MENTION_COMMENT_EVENT = 4;
    public static final int MENTION_TITLE_EVENT = 5;
    
    public static final int COLLAB_UPDATE_EVENT = 6;
    public static final int COLLAB_NEW_VERSION_EVENT = 7;

    /**
     * Owns the database file; onCreate builds the current schema directly, while onUpgrade brings
     * an older file to the same schema step by step.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Full current column set, used only for a fresh install; older databases get owner_id,
         * collab_id and legacy through onUpgrade instead.
         */
        private static final String CREATE_FEED_EVENTS_COLUMNS =
                "_id" + " INTEGER PRIMARY KEY," +
                        "type" + " TINYINT DEFAULT 0 NOT NULL," +
                        "created" + " INTEGER," +
                        "viewed" + " TINYINT DEFAULT 0," +
                        "user_id" + " TEXT DEFAULT NULL," +
                        "publish_id" + " TEXT DEFAULT NULL," +
                        "collab_id" + " TEXT DEFAULT NULL," +
                        "notification_id" + " INTEGER DEFAULT 0," +
                        "owner_id" + " TEXT DEFAULT NULL," +
                        "legacy" + " TINYINT DEFAULT 0";
        /**
         * Feed events table
         */
        private static final String CREATE_FEED_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " +
                FEED_EVENTS_TABLE_NAME + " (" + CREATE_FEED_EVENTS_COLUMNS + ");";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_FEED_EVENTS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps add up: a version 1 database runs both blocks in order, while a version 2
            // database runs only the second.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + FEED_EVENTS_TABLE_NAME + " ADD COLUMN " +
                        "owner_id" + " TEXT DEFAULT NULL;");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + FEED_EVENTS_TABLE_NAME + " ADD COLUMN " +
                        "collab_id" + " TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE " + FEED_EVENTS_TABLE_NAME + " ADD COLUMN " +
                        "legacy" + " TINYINT DEFAULT 0;");
            }
        }
    }

    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // Building the helper does not open the file; SQLiteOpenHelper opens it, and runs onCreate
        // or onUpgrade, on the first getReadableDatabase or getWritableDatabase call.
        mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(FEED_EVENTS_TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case FEED_EVENTS:
                qb.setProjectionMap(sFeedProjectionMap);
                break;

            case FEED_EVENTS_ID:
                qb.setProjectionMap(sFeedProjectionMap);
                // The "#" pattern matches digits only, so segment 1 is always numeric here; the
                // builder ANDs this clause with any selection the caller passes.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
                
            // Same table as FEED_EVENTS but with SELECT DISTINCT, so duplicate rows in the chosen
            // projection collapse into one.
            case FEED_EVENTS_GROUP:
                qb.setProjectionMap(sFeedProjectionMap);
                qb.setDistinct(true);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // A null projection returns every mapped column; naming a column missing from
        // sFeedProjectionMap makes SQLiteQueryBuilder throw IllegalArgumentException.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case FEED_EVENTS:
                return FEED_EVENT_TYPE;
            case FEED_EVENTS_ID:
                return FEED_EVENT_ITEM_TYPE;
            case FEED_EVENTS_GROUP:
                return FEED_EVENT_TYPE;

            default:
                // Unlike the other operations, an unknown URI gives null here instead of an
                // exception.
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only allow inserting to FEED_EVENTS root
        if (sUriMatcher.match(uri) != FEED_EVENTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Validate / populate missing values
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the defaults added below never show up in the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Defaults created to the current time in milliseconds; trimEventCount deletes in created
        // order, so a caller-supplied value decides when the row gets trimmed.
        if (values.containsKey("created") == false) {
            values.put("created", System.currentTimeMillis());
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        long rowId = db.insert(FEED_EVENTS_TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so trimming and notification happen only
        // for a row that was stored.
        if (rowId > 0) {
            // Trimming runs before notifyChange, so observers never see a count above
            // MAX_EVENTS_LIMIT.
            trimEventCount(db);

            notifyChange(uri);
            return ContentUris.withAppendedId(FEED_EVENTS_CONTENT_URI, rowId);
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Counts all rows and, above MAX_EVENTS_LIMIT, deletes the EVENTS_TRIM_COUNT rows with the
     * smallest created values in one subquery delete.
     */
    private void trimEventCount(SQLiteDatabase db) {

        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) AS count FROM " + FEED_EVENTS_TABLE_NAME, null);
            if (c != null && c.moveToFirst()) {
                long count = c.getLong(0);
                if (count > MAX_EVENTS_LIMIT) {
                    String deleteWhere = "_id" + " IN (SELECT " +
                            "_id" +
                            " FROM " + FEED_EVENTS_TABLE_NAME +
                            " ORDER BY " + "created" +
                            " ASC LIMIT " + EVENTS_TRIM_COUNT +
                            ")";
                    db.delete(FEED_EVENTS_TABLE_NAME, deleteWhere, null);
                }
            }
        } finally {
            // Closes the count cursor even if the query or the delete throws.
            FileUtils.closeQuietly(c);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case FEED_EVENTS:
                // A null where deletes every row in the table.
                count = db.delete(FEED_EVENTS_TABLE_NAME, where, whereArgs);
                break;
            case FEED_EVENTS_ID:
                // For an id URI only the id selects the row; any where and whereArgs the caller
                // passes are ignored.
                count = db.delete(FEED_EVENTS_TABLE_NAME,
                        "_id" + "=?",
                        new String[]{uri.getPathSegments().get(1)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when count is 0, so observers hear about every delete call that matched a
        // URI.
        notifyChange(uri);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case FEED_EVENTS:
                count = db.update(FEED_EVENTS_TABLE_NAME, values, where, whereArgs);
                break;
            case FEED_EVENTS_ID:
                // As with delete, an id URI ignores the caller's where and whereArgs and updates
                // at most that one row.
                count = db.update(FEED_EVENTS_TABLE_NAME, values,
                        "_id" + "=?",
                        new String[]{uri.getPathSegments().get(1)});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        notifyChange(uri);
        return count;
    }


    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "feed_events", FEED_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "feed_events/#", FEED_EVENTS_ID);
        // "group" is not numeric, so it never matches the "#" pattern and always resolves to
        // FEED_EVENTS_GROUP.
        sUriMatcher.addURI(AUTHORITY, "feed_events/group", FEED_EVENTS_GROUP);

        sFeedProjectionMap = new HashMap<String, String>();
        sFeedProjectionMap.put("_id", "_id");
        sFeedProjectionMap.put("created", "created");
        sFeedProjectionMap.put("type", "type");
        sFeedProjectionMap.put("viewed", "viewed");
        sFeedProjectionMap.put("user_id", "user_id");
        sFeedProjectionMap.put("publish_id", "publish_id");
        sFeedProjectionMap.put("collab_id", "collab_id");
        sFeedProjectionMap.put("notification_id", "notification_id");
        sFeedProjectionMap.put("owner_id", "owner_id");
        sFeedProjectionMap.put("legacy", "legacy");
    }
}
