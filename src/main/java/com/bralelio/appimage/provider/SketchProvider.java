/*
 * Exposes the sketch table in sketch.db through a content provider, addressing the whole table or
 * one row by numeric id. DatabaseHelper builds the schema and migrates it, and during some upgrade
 * steps it also rewrites sync data or starts StorageService. query first runs the URI through
 * SqlArguments to pick the table and check the path length, then applies the matcher-based
 * filtering. insert fills in missing timestamps and the deleted flag. delete and update combine an
 * id from the URI with the caller's where clause, and every write ends with notifyChange.
 */
package com.bralelio.appimage.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.tools.stickertool.provider.BatchContentProvider;

import java.util.HashMap;

public class SketchProvider extends BatchContentProvider {

    public static final String AUTHORITY = "com.bralelio.appimage.provider.Sketch";

    public static final Uri SKETCH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sketch");

    public static final String SKETCH_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.sketch";

    public static final String SKETCH_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.sketch";

    private static final String DATABASE_NAME = "sketch.db";
    /**
     * Stored versions below this run the matching onUpgrade steps in order; a new column also
     * needs CREATE_SKETCHES_COLUMNS and sSketchProjectionMap entries.
     */
    private static final int DATABASE_VERSION = 7;

    private static final String SKETCH_TABLE_NAME = "sketch";

    /**
     * This table is not created here; the version 7 upgrade drops it if an older database still
     * has it.
     */
    private static final String COLLABORATION_TABLE_NAME = "collaboration";


    private static final int SKETCH = 1;
    private static final int SKETCH_ID = 2;

    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sSketchProjectionMap;

    /**
     * Created in onCreate; every operation gets its database from this helper.
     */
    private DatabaseHelper mOpenHelper;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Current full schema, used only on a fresh install; existing databases reach it through
         * the onUpgrade chain.
         */
        private static final String CREATE_SKETCHES_COLUMNS =
                SketchColumns._ID + " INTEGER PRIMARY KEY," +
                        SketchColumns.CREATED_DATE + " INTEGER," +
                        SketchColumns.MODIFIED_DATE + " INTEGER," +
                        SketchColumns.DELETED + " INTEGER," +
                        SketchColumns.UUID + " TEXT DEFAULT NULL," +
                        SketchColumns.VERSION + " INTEGER DEFAULT 0," +
                        SketchColumns.SYNCED_DATE + " INTEGER DEFAULT 0," +
                        SketchColumns.COLLAB_ID + " TEXT DEFAULT NULL," +
                        SketchColumns.PUBLISH_DATE + " INTEGER DEFAULT 0," +
                        SketchColumns.PARENT_ID + " TEXT DEFAULT NULL," +
                        SketchColumns.ORIGINAL_ID + " INTEGER DEFAULT 0," +
                        SketchColumns.OWNER + " TEXT DEFAULT NULL," +
                        SketchColumns.LEGACY + " TINYINT DEFAULT 0";

        private static final String CREATE_SKETCHES_TABLE = "CREATE TABLE IF NOT EXISTS " +
                SKETCH_TABLE_NAME + " (" + CREATE_SKETCHES_COLUMNS + ");";

        /**
         * Needed during upgrades to start StorageService and to check the login state.
         */
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_SKETCHES_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each block is a separate if, so a version 1 database runs every step from 2 to 7 in
            // order, and later steps can rely on columns earlier ones added.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.UUID + " TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.VERSION + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.SYNCED_DATE + " INTEGER DEFAULT 0;");
                
                // The service is started while the upgrade is still running, right after the three
                // sync columns were added.
                Intent intent = new Intent("com.bralelio.appimage.action.UPGRADE");
                intent.setClass(mContext, StorageService.class);
                mContext.startService(intent);
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.COLLAB_ID + " TEXT DEFAULT NULL;");
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.PUBLISH_DATE + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                                SketchColumns.PARENT_ID + " TEXT DEFAULT NULL;");
            }

            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                        SketchColumns.ORIGINAL_ID + " INTEGER DEFAULT 0;");
            }

            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                        SketchColumns.OWNER + " TEXT DEFAULT NULL;");
                // Logged in: every row that already has a uuid is assigned to the current user id.
                if (Auth.isLoggedIn(mContext)) {
                    String userId = SyncSettingsHelper.getUserId();
                    ContentValues values = new ContentValues();
                    values.put(SketchColumns.OWNER, userId);
                    db.update(SKETCH_TABLE_NAME, values, SketchColumns.UUID + " IS NOT NULL", null);
                } else {
                    // Not logged in: every row loses its uuid and has version and synced_date
                    // reset to 0.
                    ContentValues values = new ContentValues();
                    values.put(SketchColumns.UUID, (String) null);
                    values.put(SketchColumns.VERSION, 0);
                    values.put(SketchColumns.SYNCED_DATE, 0);
                    db.update(SKETCH_TABLE_NAME, values, null, null);
                }

                // This check runs on both branches above, so a stored user id starts the
                // repair-sync service even when Auth reports no login.
                if (SyncSettingsHelper.getUserId() != null) { // User id already set: repair sync!
                    Intent intent = new Intent("com.bralelio.appimage.action.REPAIR_SYNC");
                    intent.setClass(mContext, StorageService.class);
                    mContext.startService(intent);
                }
            }
            
            // Order matters: rows with both a uuid and a collab_id are deleted first, so only the
            // unsynced collaboration rows that remain get legacy set to 1.
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + SKETCH_TABLE_NAME + " ADD COLUMN " +
                        SketchColumns.LEGACY + " TINYINT DEFAULT 0;");

                //Clean up synched collaborations
                db.delete(SKETCH_TABLE_NAME, "uuid IS NOT NULL AND " + SketchColumns.COLLAB_ID + " IS NOT NULL", null);

                //Make all as legacy collabs instead
                ContentValues vals = new ContentValues();
                vals.put(SketchColumns.LEGACY, 1);

                db.update(SKETCH_TABLE_NAME, vals, SketchColumns.COLLAB_ID + " IS NOT NULL", null);

                // Drops the collaboration table from older databases, if it is there.
                db.execSQL("DROP TABLE IF EXISTS " + COLLABORATION_TABLE_NAME);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Creating the helper does not open sketch.db; it is opened, and upgraded if needed, on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Runs before URI matching: a path with more than two segments throws "Invalid URI", and
        // an id URI given a non-empty selection throws UnsupportedOperationException.
        SqlArguments args = new SqlArguments(uri, selection);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // For URIs the matcher accepts, segment 0 is always "sketch", which equals
        // SKETCH_TABLE_NAME.
        qb.setTables(args.table);

        switch (sUriMatcher.match(uri)) {
            case SKETCH:
                qb.setProjectionMap(sSketchProjectionMap);
                break;
            case SKETCH_ID:
                qb.setProjectionMap(sSketchProjectionMap);
                // "#" matches digits only, so the id concatenated here is numeric.
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // A null projection returns every mapped column; a name missing from sSketchProjectionMap
        // makes SQLiteQueryBuilder throw IllegalArgumentException.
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
            case SKETCH:
                return SKETCH_TYPE;
            case SKETCH_ID:
                return SKETCH_ITEM_TYPE;
            default:
                // An unknown URI gives null here, while the other operations throw.
                return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != SKETCH) {
            // can only insert into sketch!
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Validate / populate missing values
        ContentValues values;
        if (initialValues != null) {
            // Copies the input, so the defaults filled in below never reach the caller's object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // A single timestamp fills both dates, so a new row that omits them has created equal to
        // modified.
        long now = System.currentTimeMillis();
        if (values.containsKey(SketchColumns.CREATED_DATE) == false) {
            values.put(SketchColumns.CREATED_DATE, now);
        }
        if (values.containsKey(SketchColumns.MODIFIED_DATE) == false) {
            values.put(SketchColumns.MODIFIED_DATE, now);
        }
        if (values.containsKey(SketchColumns.DELETED) == false) {
            values.put(SketchColumns.DELETED, 0);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(SKETCH_TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case the SQLException below is
        // thrown.
        if (rowId > 0) {
            Uri sketchUri = ContentUris.withAppendedId(SKETCH_CONTENT_URI, rowId);
            // Unlike the other writes, insert notifies with the new row URI rather than the
            // request URI.
            notifyChange(sketchUri);
            return sketchUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SKETCH:
                count = db.delete(SKETCH_TABLE_NAME, where, whereArgs);
                break;
            case SKETCH_ID:
                // The matcher only accepts digits here, so sketchId is numeric inside the clause.
                String sketchId = uri.getPathSegments().get(1);
                // The id is ANDed with the caller's where: sketch/5 with "deleted=1" becomes
                // "_id=5 AND (deleted=1)", and whereArgs bind that where's placeholders.
                count = db.delete(SKETCH_TABLE_NAME, BaseColumns._ID + "=" + sketchId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when nothing matched.
        notifyChange(uri);
        return count;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SKETCH:
                count = db.update(SKETCH_TABLE_NAME, values, where, whereArgs);
                break;
            case SKETCH_ID:
                String sketchId = uri.getPathSegments().get(1);
                // Same id-plus-where combination as delete, so update on sketch/5 touches at most
                // row 5.
                count = db.update(SKETCH_TABLE_NAME, values,
                        BaseColumns._ID + "=" + sketchId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
                
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        notifyChange(uri);
        return count;
    }

    /**
     * Picks the table name from the URI path and sets the rules query depends on: one segment is
     * always allowed, two segments only with an empty where, and any other count is rejected.
     */
    private static class SqlArguments {
        public String table;

        /**
         * @param uri The uri used for the request
         * @param where base where clause (may specify ID)
         */
        SqlArguments(Uri uri, String where) {
            if (uri.getPathSegments().size() == 1) {
                this.table = uri.getPathSegments().get(0);
            } else if (uri.getPathSegments().size() != 2) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            } else if (!TextUtils.isEmpty(where)) {
                // A two-segment URI with a where clause is refused, so query never combines an id
                // URI with a selection.
                throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
            } else {
                this.table = uri.getPathSegments().get(0);
            }
        }
    }
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "sketch", SKETCH);
        sUriMatcher.addURI(AUTHORITY, "sketch/#", SKETCH_ID);

        // Each column maps to itself, but only names listed here may be requested in query.
        sSketchProjectionMap = new HashMap<String, String>();
        sSketchProjectionMap.put(SketchColumns._ID, SketchColumns._ID);
        sSketchProjectionMap.put(SketchColumns.CREATED_DATE, SketchColumns.CREATED_DATE);
        sSketchProjectionMap.put(SketchColumns.MODIFIED_DATE, SketchColumns.MODIFIED_DATE);
        sSketchProjectionMap.put(SketchColumns.DELETED, SketchColumns.DELETED);
        sSketchProjectionMap.put(SketchColumns.UUID, SketchColumns.UUID);
        sSketchProjectionMap.put(SketchColumns.VERSION, SketchColumns.VERSION);
        sSketchProjectionMap.put(SketchColumns.SYNCED_DATE, SketchColumns.SYNCED_DATE);
        sSketchProjectionMap.put(SketchColumns.COLLAB_ID, SketchColumns.COLLAB_ID);
        sSketchProjectionMap.put(SketchColumns.PUBLISH_DATE, SketchColumns.PUBLISH_DATE);
        sSketchProjectionMap.put(SketchColumns.PARENT_ID, SketchColumns.PARENT_ID);
        sSketchProjectionMap.put(SketchColumns.ORIGINAL_ID, SketchColumns.ORIGINAL_ID);
        sSketchProjectionMap.put(SketchColumns.OWNER, SketchColumns.OWNER);
        sSketchProjectionMap.put(SketchColumns.LEGACY, SketchColumns.LEGACY);

    }
}
