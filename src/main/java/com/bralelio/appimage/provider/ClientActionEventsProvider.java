/*
 * Content provider backed by one SQLite database holding three tables: client action events, user
 * action events and ad config. Every operation first runs the URI through the shared UriMatcher,
 * which maps each table's directory URI and its "/#" row URI to a code. That code picks the table,
 * and for row URIs it limits the work to the _id in the second path segment. Queries go through
 * SQLiteQueryBuilder with per-table projection maps and return cursors that watch the request URI.
 * Insert, update and delete write through the writable database and then call notifyChange.
 * DatabaseHelper creates and upgrades the schema.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bralelio.appimage.tools.stickertool.provider.BatchContentProvider;

import java.util.HashMap;

public class ClientActionEventsProvider extends BatchContentProvider {

    /**
     * Shared by all three content URIs and by every UriMatcher pattern, so changing it here
     * changes both together.
     */
    public static final String AUTHORITY = "com.bralelio.appimage.provider.ClientActionEvents";

    /**
     * The content:// style URL for ClientActionEvents table
     */
    public static final Uri CLIENT_ACTION_EVENTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/clientaction_events");

    public static final Uri USER_ACTION_EVENTS_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/useraction_events");

    public static final Uri AD_CONFIG_CONTENT_URI =
            Uri.parse("content://" + AUTHORITY + "/ad_config");

    /**
     * The MIME type of {@link #CLIENT_ACTION_EVENTS_CONTENT_URI} providing a directory.
     */
    public static final String CLIENT_ACTION_EVENT_TYPE =
            "vnd.android.cursor.dir/vnd.sonymobile.clientaction_events";

    /**
     * The MIME type of a {@link #CLIENT_ACTION_EVENTS_CONTENT_URI} sub-directory of a single
     * entry
     */
    public static final String CLIENT_ACTION_EVENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.clientaction_events";

    /**
     * The MIME type of {@link #USER_ACTION_EVENTS_CONTENT_URI} providing a directory.
     */
    public static final String USER_ACTION_EVENT_TYPE =
            "vnd.android.cursor.dir/vnd.sonymobile.useraction_events";

    /**
     * The MIME type of a {@link #USER_ACTION_EVENTS_CONTENT_URI} sub-directory of a single
     * entry
     */
    public static final String USER_ACTION_EVENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.useraction_events";

    /**
     * The MIME type of {@link #AD_CONFIG_CONTENT_URI} providing a directory.
     */
    public static final String AD_CONFIG_TYPE =
            "vnd.android.cursor.dir/vnd.sonymobile.ad_config";

    /**
     * The MIME type of a {@link #AD_CONFIG_CONTENT_URI} sub-directory of a single
     * entry
     */
    public static final String AD_CONFIG_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.sonymobile.ad_config";

    /**
     * The table names double as the path segments the UriMatcher recognises, so each must stay
     * equal to the last segment of its content URI above, or the row URIs returned by insert would
     * stop matching.
     */
    private static final String CLIENTACTION_EVENTS_TABLE_NAME = "clientaction_events";

    private static final String USERACTION_EVENTS_TABLE_NAME = "useraction_events";

    private static final String AD_CONFIG_TABLE_NAME = "ad_config";

    /**
     * Match codes: each odd value selects a whole table, and the even value after it selects a
     * single row of that table by _id.
     */
    private static final int CLIENTACTION_EVENTS = 1;

    private static final int CLIENTACTION_EVENTS_ID = 2;

    private static final int USERACTION_EVENTS = 3;

    private static final int USERACTION_EVENTS_ID = 4;

    private static final int AD_CONFIG = 5;

    private static final int AD_CONFIG_ID = 6;

    /**
     * Identity maps from requested column name to table column, filled once in the static block;
     * SQLiteQueryBuilder translates a projection through them and, for a null projection, selects
     * every listed column.
     */
    private static HashMap<String, String> sClientActionProjectionMap;

    private static HashMap<String, String> sUserActionProjectionMap;

    private static HashMap<String, String> sAdsConfigProjectionMap;

    private static final UriMatcher sUriMatcher;

    private static final String DATABASE_NAME = "clientaction_events.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
     * as oldVersion.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Created in onCreate, before any query or write can run; the database itself is only opened
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mDBHelper;

    static {
        // With NO_MATCH, the root URI and any unregistered path match as -1, which falls into each
        // method's default branch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY,
                CLIENTACTION_EVENTS_TABLE_NAME, CLIENTACTION_EVENTS);
        // The # wildcard matches only a segment of digits, so AUTHORITY/clientaction_events/42
        // gives CLIENTACTION_EVENTS_ID while AUTHORITY/clientaction_events/abc gives no match.
        sUriMatcher.addURI(AUTHORITY, CLIENTACTION_EVENTS_TABLE_NAME
                + "/#", CLIENTACTION_EVENTS_ID);

        sUriMatcher.addURI(AUTHORITY,
                USERACTION_EVENTS_TABLE_NAME, USERACTION_EVENTS);
        sUriMatcher.addURI(AUTHORITY, USERACTION_EVENTS_TABLE_NAME
                + "/#", USERACTION_EVENTS_ID);

        sUriMatcher.addURI(AUTHORITY,
                AD_CONFIG_TABLE_NAME, AD_CONFIG);
        sUriMatcher.addURI(AUTHORITY, AD_CONFIG_TABLE_NAME
                + "/#", AD_CONFIG_ID);

        // Each map lists exactly the columns of the matching CREATE statement in DatabaseHelper; a
        // column added to a table must also be added here for the query builder to map it.
        sClientActionProjectionMap = new HashMap<String, String>();
        sClientActionProjectionMap.put(ClientActionEventsColumns._ID, ClientActionEventsColumns._ID);
        sClientActionProjectionMap.put(ClientActionEventsColumns.CLIENT_ACTION_ID,
                ClientActionEventsColumns.CLIENT_ACTION_ID);
        sClientActionProjectionMap.put(ClientActionEventsColumns.URGENCY,
                ClientActionEventsColumns.URGENCY);
        sClientActionProjectionMap.put(ClientActionEventsColumns.TYPE,
                ClientActionEventsColumns.TYPE);
        sClientActionProjectionMap.put(ClientActionEventsColumns.VERSION,
                ClientActionEventsColumns.VERSION);
        sClientActionProjectionMap.put(ClientActionEventsColumns.CREATED_DATE,
                ClientActionEventsColumns.CREATED_DATE);
        sClientActionProjectionMap.put(ClientActionEventsColumns.VIEWED,
                ClientActionEventsColumns.VIEWED);
        sClientActionProjectionMap.put(ClientActionEventsColumns.TITLE, ClientActionEventsColumns.TITLE);
        sClientActionProjectionMap.put(ClientActionEventsColumns.MESSAGE, ClientActionEventsColumns.MESSAGE);
        sClientActionProjectionMap.put(ClientActionEventsColumns.IMAGE_URI,
                ClientActionEventsColumns.IMAGE_URI);
        sClientActionProjectionMap.put(ClientActionEventsColumns.THUMB_URI,
                ClientActionEventsColumns.THUMB_URI);

        sUserActionProjectionMap = new HashMap<String, String>();
        sUserActionProjectionMap.put("_id", "_id");
        sUserActionProjectionMap.put("client_action_id",
                "client_action_id");
        sUserActionProjectionMap.put("type",
                "type");
        sUserActionProjectionMap.put("label",
                "label");
        sUserActionProjectionMap.put("data",
                "data");

        sAdsConfigProjectionMap = new HashMap<String, String>();
        sAdsConfigProjectionMap.put("_id", "_id");
        sAdsConfigProjectionMap.put("client_action_id",
                "client_action_id");
        sAdsConfigProjectionMap.put("provider",
                "provider");
        sAdsConfigProjectionMap.put("app_id",
                "app_id");
        sAdsConfigProjectionMap.put("placement",
                "placement");
        sAdsConfigProjectionMap.put("placement_id",
                "placement_id");
        sAdsConfigProjectionMap.put("frequency",
                "frequency");
        sAdsConfigProjectionMap.put("bucket_size",
                "bucket_size");
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; no database is opened or created here, that happens on the first
        // read or write.
        mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        // The switch sets this builder's table and projection map, and for row URIs a fixed WHERE
        // term; query then ANDs the caller's selection with that term.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case CLIENTACTION_EVENTS:
                qb.setTables(CLIENTACTION_EVENTS_TABLE_NAME);
                qb.setProjectionMap(sClientActionProjectionMap);
                break;

            case CLIENTACTION_EVENTS_ID:
                qb.setTables(CLIENTACTION_EVENTS_TABLE_NAME);
                qb.setProjectionMap(sClientActionProjectionMap);
                // For AUTHORITY/clientaction_events/42, getPathSegments() is [clientaction_events,
                // 42], so this appends _id=42; the # pattern ensures the segment is digits.
                qb.appendWhere(ClientActionEventsColumns._ID + "="
                        + uri.getPathSegments().get(1));
                break;
            case USERACTION_EVENTS:
                qb.setTables(USERACTION_EVENTS_TABLE_NAME);
                qb.setProjectionMap(sUserActionProjectionMap);
                break;

            case USERACTION_EVENTS_ID:
                qb.setTables(USERACTION_EVENTS_TABLE_NAME);
                qb.setProjectionMap(sUserActionProjectionMap);
                qb.appendWhere("_id" + "="
                        + uri.getPathSegments().get(1));
                break;
            case AD_CONFIG:
                qb.setTables(AD_CONFIG_TABLE_NAME);
                qb.setProjectionMap(sAdsConfigProjectionMap);
                break;

            case AD_CONFIG_ID:
                qb.setTables(AD_CONFIG_TABLE_NAME);
                qb.setProjectionMap(sAdsConfigProjectionMap);
                qb.appendWhere("_id" + "="
                        + uri.getPathSegments().get(1));
                break;
            default:
                // Unlike getType, which returns null, query rejects an unmatched URI with an
                // exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A readable handle is enough here; opening it also creates or upgrades the schema on
        // first use.
        SQLiteDatabase db =
                mDBHelper.getReadableDatabase();

        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null /* no group */,
                null /* no filter */,
                sortOrder);

        if (c != null) {
            // Makes the cursor watch the request URI, so its observers hear the notifyChange calls
            // made after writes to a matching URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Directory URIs map to vnd.android.cursor.dir types and row URIs to
        // vnd.android.cursor.item types; an unknown URI gives null rather than an exception.
        switch (sUriMatcher.match(uri)) {
            case CLIENTACTION_EVENTS:
                return ClientActionEventsProvider.CLIENT_ACTION_EVENT_TYPE;
            case CLIENTACTION_EVENTS_ID:
                return ClientActionEventsProvider.CLIENT_ACTION_EVENT_ITEM_TYPE;
            case USERACTION_EVENTS:
                return ClientActionEventsProvider.USER_ACTION_EVENT_TYPE;
            case USERACTION_EVENTS_ID:
                return ClientActionEventsProvider.USER_ACTION_EVENT_ITEM_TYPE;
            case AD_CONFIG:
                return ClientActionEventsProvider.AD_CONFIG_TYPE;
            case AD_CONFIG_ID:
                return ClientActionEventsProvider.AD_CONFIG_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Works on a copy, so the default created date below never alters the caller's
        // ContentValues; a null argument becomes an empty set, which cannot fill the NOT NULL
        // client_action_id column of any table.
        ContentValues initialValues;
        if (values != null) {
            initialValues = new ContentValues(values);
        } else {
            initialValues = new ContentValues();
        }

        long rowId;
        String msg = null;
        Uri rowUri = null;

        // Only directory URIs accept inserts; a row URI such as AUTHORITY/ad_config/3 falls to the
        // final else and throws IllegalArgumentException.
        if (sUriMatcher.match(uri) == CLIENTACTION_EVENTS) {

            // Stamps the current time in epoch milliseconds only when the caller gave no created
            // value, so an explicit value, even a null one, is kept.
            if (initialValues.containsKey(ClientActionEventsColumns.CREATED_DATE) == false) {
                initialValues.put(ClientActionEventsColumns.CREATED_DATE, System.currentTimeMillis());
            }

            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            rowId = db.insert(CLIENTACTION_EVENTS_TABLE_NAME, null, initialValues);
            // SQLiteDatabase.insert returns -1 rather than throwing on a constraint error such as
            // a missing client_action_id, so a non-positive id falls through to the SQLException
            // at the end.
            if (rowId > 0) {
                notifyChange(uri);
                // The table's base URI plus the new id; row 7 gives
                // AUTHORITY/clientaction_events/7, which query, update and delete then match as
                // CLIENTACTION_EVENTS_ID.
                rowUri = ContentUris
                        .withAppendedId(ClientActionEventsProvider.CLIENT_ACTION_EVENTS_CONTENT_URI, rowId);
                return rowUri;
            }
            msg = "Failed to insert row into ";
        } else if (sUriMatcher.match(uri) == USERACTION_EVENTS) {

            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            rowId = db.insert(USERACTION_EVENTS_TABLE_NAME, null, initialValues);
            if (rowId > 0) {
                notifyChange(uri);
                rowUri = ContentUris
                        .withAppendedId(ClientActionEventsProvider.USER_ACTION_EVENTS_CONTENT_URI, rowId);
                return rowUri;
            }
            msg = "Failed to insert row into ";
        } else if (sUriMatcher.match(uri) == AD_CONFIG) {

            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            rowId = db.insert(AD_CONFIG_TABLE_NAME, null, initialValues);
            if (rowId > 0) {
                notifyChange(uri);
                rowUri = ContentUris
                        .withAppendedId(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI, rowId);
                return rowUri;
            }
            msg = "Failed to insert row into ";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only when a matched table rejected the row; msg holds the failure prefix and the
        // request URI is appended to it.
        throw new SQLException(msg + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Opened before the URI is checked, so an unknown URI still opens or creates the database
        // before the IllegalArgumentException.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case CLIENTACTION_EVENTS:
                // Directory URIs pass the caller's selection straight through; a null selection
                // deletes every row of the table.
                count = db.delete(CLIENTACTION_EVENTS_TABLE_NAME, selection, selectionArgs);
                break;

            case CLIENTACTION_EVENTS_ID:
                // Row URIs drop the caller's selection and arguments and bind the path id as a
                // parameter, unlike query, which ANDs them; AUTHORITY/clientaction_events/42
                // deletes at most the row with _id 42.
                String clientActionEventId = uri.getPathSegments().get(1);
                count = db.delete(CLIENTACTION_EVENTS_TABLE_NAME,
                        ClientActionEventsColumns._ID + "=?",
                        new String[] {
                            clientActionEventId
                        });
                break;

            case USERACTION_EVENTS:
                count = db.delete(USERACTION_EVENTS_TABLE_NAME, selection, selectionArgs);
                break;

            case USERACTION_EVENTS_ID:
                String eventId = uri.getPathSegments().get(1);
                count = db.delete(USERACTION_EVENTS_TABLE_NAME,
                        "_id" + "=?",
                        new String[] {
                            eventId
                        });
                break;

            case AD_CONFIG:
                count = db.delete(AD_CONFIG_TABLE_NAME, selection, selectionArgs);
                break;

            case AD_CONFIG_ID:
                String adConfigId = uri.getPathSegments().get(1);
                count = db.delete(AD_CONFIG_TABLE_NAME,
                        "_id" + "=?",
                        new String[] {
                            adConfigId
                        });
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Fires for every matched delete, even when count is 0, and uses the request URI rather
        // than the table's base URI.
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        int count;
        switch (sUriMatcher.match(uri)) {
            case CLIENTACTION_EVENTS:
                // A null selection updates every row; values must be non-empty, because
                // SQLiteDatabase.update rejects empty ContentValues.
                count = db.update(CLIENTACTION_EVENTS_TABLE_NAME, values, selection,
                        selectionArgs);
                break;

            case CLIENTACTION_EVENTS_ID:
                // As in delete, the id from the path replaces any selection the caller gave.
                String clientActionEventId = uri.getPathSegments().get(1);

                count = db.update(CLIENTACTION_EVENTS_TABLE_NAME, values,
                        ClientActionEventsColumns._ID + "=?",
                        new String[] {
                            clientActionEventId
                        });
                break;

            case USERACTION_EVENTS:
                count = db.update(USERACTION_EVENTS_TABLE_NAME, values, selection,
                        selectionArgs);
                break;

            case USERACTION_EVENTS_ID:
                String userActionEventId = uri.getPathSegments().get(1);

                count = db.update(USERACTION_EVENTS_TABLE_NAME, values,
                        "_id" + "=?",
                        new String[] {
                            userActionEventId
                        });
                break;

            case AD_CONFIG:
                count = db.update(AD_CONFIG_TABLE_NAME, values, selection,
                        selectionArgs);
                break;

            case AD_CONFIG_ID:
                String adConfigId = uri.getPathSegments().get(1);

                count = db.update(AD_CONFIG_TABLE_NAME, values,
                        "_id" + "=?",
                        new String[] {
                            adConfigId
                        });
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Fires after every matched update, including one that changed no rows.
        notifyChange(uri);
        return count;
    }

    /**
     * Owns the schema of all three tables in one database file; SQLiteOpenHelper calls onCreate
     * for a new file and onUpgrade when the stored version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid, which is the id insert
         * returns; the created column has no default, so insert supplies one.
         */
        private static final String CREATE_CLIENTACTION_EVENTS_COLUMNS =
                ClientActionEventsColumns._ID + " INTEGER PRIMARY KEY,"
                        + ClientActionEventsColumns.TYPE
                        + " TINYINT DEFAULT 0 NOT NULL,"
                        + ClientActionEventsColumns.URGENCY + " TINYINT DEFAULT 0,"
                        + ClientActionEventsColumns.CLIENT_ACTION_ID + " TEXT NOT NULL,"
                        + ClientActionEventsColumns.VERSION + " INTEGER DEFAULT 0,"
                        + ClientActionEventsColumns.CREATED_DATE + " INTEGER,"
                        + ClientActionEventsColumns.VIEWED + " TINYINT DEFAULT 0,"
                        + ClientActionEventsColumns.TITLE
                        + " TEXT DEFAULT NULL,"
                        + ClientActionEventsColumns.MESSAGE
                        + " TEXT DEFAULT NULL,"
                        + ClientActionEventsColumns.IMAGE_URI
                        + " TEXT DEFAULT NULL,"
                        + ClientActionEventsColumns.THUMB_URI
                        + " TEXT DEFAULT NULL";

        private static final String CREATE_USERACTION_EVENTS_COLUMNS =
                "_id" + " INTEGER PRIMARY KEY,"
                        + "type"
                        + " TINYINT DEFAULT 0 NOT NULL,"
                        + "client_action_id" + " TEXT NOT NULL,"
                        + "label"
                        + " TEXT DEFAULT NULL,"
                        + "data"
                        + " TEXT DEFAULT NULL";

        /**
         * The five text columns are NOT NULL with no default, so an insert must supply each of
         * them, while frequency and bucket_size fall back to 0.
         */
        private static final String CREATE_AD_CONFIG_COLUMNS =
                "_id" + " INTEGER PRIMARY KEY,"
                        + "client_action_id" + " TEXT NOT NULL,"
                        + "provider" + " TEXT NOT NULL,"
                        + "app_id" + " TEXT NOT NULL,"
                        + "placement" + " TEXT NOT NULL,"
                        + "placement_id" + " TEXT NOT NULL,"
                        + "frequency"
                        + " TINYINT DEFAULT 0 NOT NULL,"
                        + "bucket_size"
                        + " TINYINT DEFAULT 0 NOT NULL";

        /**
         * IF NOT EXISTS lets onUpgrade reuse these statements without failing on tables that are
         * already there.
         */
        private static final String CLIENTACTION_EVENTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + CLIENTACTION_EVENTS_TABLE_NAME + " ("
                        + CREATE_CLIENTACTION_EVENTS_COLUMNS + ");";

        private static final String USERACTION_EVENTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + USERACTION_EVENTS_TABLE_NAME + " ("
                        + CREATE_USERACTION_EVENTS_COLUMNS + ");";

        private static final String AD_CONFIG_TABLE =
                "CREATE TABLE IF NOT EXISTS " + AD_CONFIG_TABLE_NAME + " ("
                        + CREATE_AD_CONFIG_COLUMNS + ");";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database at version 2 gets all three tables here, and onUpgrade is not
            // called for it.
            db.execSQL(CLIENTACTION_EVENTS_TABLE);
            db.execSQL(USERACTION_EVENTS_TABLE);
            db.execSQL(AD_CONFIG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The ad config table was added in version 2
            if (oldVersion < 2) {
                // A database stored at version 1 and opened at version 2 runs this once, adding
                // ad_config and leaving the rows of the other two tables as they were.
                db.execSQL(AD_CONFIG_TABLE);
            }
        }
    }
}
