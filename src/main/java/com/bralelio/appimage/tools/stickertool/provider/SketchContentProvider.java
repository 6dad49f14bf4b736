/*
 * Stores sticker packs in a SQLite database of two tables, categories and the content items that
 * belong to them, and exposes both through content URIs. Each call matches the URI to a code,
 * takes the table from the first path segment, and for item URIs adds an _id condition from the
 * second segment. Recent content is read by joining content to categories on the category id.
 * Writes report changes through the inherited notifyChange, so a batch notifies once per URI.
 * DatabaseHelper creates the schema and a predefined sticker category on first open and migrates
 * older versions step by step.
 */
package com.bralelio.appimage.tools.stickertool.provider;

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
import android.text.TextUtils;

import com.bralelio.appimage.R;
import com.bralelio.appimage.tools.stickertool.PredefinedStickers;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentColumns.CategoryColumns;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentColumns.ContentColumns;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One table serves each URI family; RECENT_CONTENT has no table of its own and can only be read,
 * since insert, update and delete all reject it.
 */
public class SketchContentProvider extends BatchContentProvider {
    private static final String DATABASE_NAME = "content-packs.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so a new schema
     * step must go both there and into the create strings below.
     */
    private static final int DATABASE_VERSION = 7;

    public static final String AUTHORITY = "com.bralelio.appimage.provider.SketchContent";
    private static final String CONTENT_TABLE_NAME = "content";
    private static final String CATEGORIES_TABLE_NAME = "categories";

    /**
     * Codes returned by sUriMatcher; every public method switches on them and throws
     * IllegalArgumentException for anything else, including NO_MATCH.
     */
    private static final int CONTENT = 1;
    private static final int CONTENT_ID = 2;
    private static final int CATEGORIES = 3;
    private static final int CATEGORIES_ID = 4;
    private static final int RECENT_CONTENT = 5;

    /**
     * MIME types returned by getType: dir types for collections, item types for single rows.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.content";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.content";

    public static final String CATEGORY_TYPE = "vnd.android.cursor.dir/vnd.sonymobile.category";

    public static final String CATEGORY_ITEM_TYPE = "vnd.android.cursor.item/vnd.sonymobile.category";

    /**
     * Collection URIs for clients; item URIs are these with a numeric id appended, which is the
     * form insert returns.
     */
    public static final Uri CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/content" );

    public static final Uri RECENT_CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/recent_content" );

    public static final Uri CATEGORY_CONTENT_URI = Uri.parse( "content://" + AUTHORITY + "/categories" );

    /**
     * The # wildcard matches only digits, so the id segment later concatenated into SQL for item
     * URIs is numeric.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
    static {
        sUriMatcher.addURI( AUTHORITY, "content", CONTENT );
        sUriMatcher.addURI( AUTHORITY, "content/#", CONTENT_ID );
        sUriMatcher.addURI( AUTHORITY, "recent_content/", RECENT_CONTENT );
        sUriMatcher.addURI( AUTHORITY, "categories", CATEGORIES );
        sUriMatcher.addURI( AUTHORITY, "categories/#", CATEGORIES_ID );
    }

    /**
     * Maps each public column name to the SQL that selects it; with a null projection the query
     * builder selects every column listed here.
     */
    private static final HashMap<String, String> sContentProjectionMap;
    static {
        sContentProjectionMap = new HashMap<String, String>();
        sContentProjectionMap.put( ContentColumns._ID, ContentColumns._ID );
        sContentProjectionMap.put( ContentColumns.CONTENT_ID, ContentColumns.CONTENT_ID );
        sContentProjectionMap.put( ContentColumns.PREVIEW_URI, ContentColumns.PREVIEW_URI );
        sContentProjectionMap.put( ContentColumns.CONTENT_URI, ContentColumns.CONTENT_URI );
        sContentProjectionMap.put( ContentColumns.CATEGORY, ContentColumns.CATEGORY );
        sContentProjectionMap.put( ContentColumns.LAST_USED_DATE, ContentColumns.LAST_USED_DATE );
    }

    /**
     * Each column is qualified with its table because the recent query joins content with
     * categories and both have an _id column. Only the key comes from categories, so a request for
     * key selects categories.key.
     */
    private static final HashMap<String, String> sRecentProjectionMap;
    static {
        sRecentProjectionMap = new HashMap<String, String>();
        sRecentProjectionMap.put( SketchContentColumns.ContentColumns._ID, CONTENT_TABLE_NAME + "."
                + SketchContentColumns.ContentColumns._ID );
        sRecentProjectionMap.put( ContentColumns.CONTENT_ID, CONTENT_TABLE_NAME + "."
                + ContentColumns.CONTENT_ID );
        sRecentProjectionMap.put( ContentColumns.PREVIEW_URI, CONTENT_TABLE_NAME + "."
                + ContentColumns.PREVIEW_URI );
        sRecentProjectionMap.put( ContentColumns.CONTENT_URI, CONTENT_TABLE_NAME + "."
                + ContentColumns.CONTENT_URI );
        sRecentProjectionMap.put( ContentColumns.CATEGORY, CONTENT_TABLE_NAME + "."
                + ContentColumns.CATEGORY );
        sRecentProjectionMap.put( SketchContentColumns.RecentColumns.ENCRYPTION_KEY, CATEGORIES_TABLE_NAME + ".key" );
        sRecentProjectionMap.put( ContentColumns.LAST_USED_DATE, CONTENT_TABLE_NAME + "."
                + ContentColumns.LAST_USED_DATE );
    }

    private static final HashMap<String, String> sCategoriesProjectionMap;
    static {
        sCategoriesProjectionMap = new HashMap<String, String>();
        sCategoriesProjectionMap.put( CategoryColumns._ID, CategoryColumns._ID );
        sCategoriesProjectionMap.put( CategoryColumns.CREATED_DATE, CategoryColumns.CREATED_DATE );
        sCategoriesProjectionMap.put( CategoryColumns.ICON_URI, CategoryColumns.ICON_URI );
        sCategoriesProjectionMap.put( CategoryColumns.CATEGORY_ID, CategoryColumns.CATEGORY_ID );
        sCategoriesProjectionMap.put( CategoryColumns.SMALL_ICON_URI, CategoryColumns.SMALL_ICON_URI );
        sCategoriesProjectionMap.put( CategoryColumns.BANNER_IMAGE_URI, CategoryColumns.BANNER_IMAGE_URI );
        sCategoriesProjectionMap.put( CategoryColumns.BACKGROUND_COLOR, CategoryColumns.BACKGROUND_COLOR );
        sCategoriesProjectionMap.put( CategoryColumns.TEXT_COLOR, CategoryColumns.TEXT_COLOR );
        sCategoriesProjectionMap.put( CategoryColumns.NAME, CategoryColumns.NAME );
        sCategoriesProjectionMap.put( CategoryColumns.TYPE, CategoryColumns.TYPE );
        sCategoriesProjectionMap.put( CategoryColumns.SIZE, CategoryColumns.SIZE );
        sCategoriesProjectionMap.put( CategoryColumns.PREDEFINED, CategoryColumns.PREDEFINED );
        sCategoriesProjectionMap.put( CategoryColumns.ENCRYPTION_KEY, CategoryColumns.ENCRYPTION_KEY );
        sCategoriesProjectionMap.put( CategoryColumns.ATTRIBUTION_TEXT, CategoryColumns.ATTRIBUTION_TEXT );
        sCategoriesProjectionMap.put( CategoryColumns.ATTRIBUTION_URI, CategoryColumns.ATTRIBUTION_URI );
        sCategoriesProjectionMap.put( CategoryColumns.ATTRIBUTION_IMAGE_URI,
                CategoryColumns.ATTRIBUTION_IMAGE_URI );
        sCategoriesProjectionMap.put( CategoryColumns.ORDER_INDEX, CategoryColumns.ORDER_INDEX );
        sCategoriesProjectionMap.put( CategoryColumns.SUBSCRIPTION_DOWNLOAD, CategoryColumns.SUBSCRIPTION_DOWNLOAD );
    }

    /**
     * Created in onCreate; the database file itself is opened or created lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper( getContext() );
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        // Checks the URI shape: one path segment is accepted, two only without a selection, and
        // any other count throws. The first segment becomes the table name, so content and
        // categories name real tables, while recent_content does not and is replaced by the join
        // below.
        SqlArguments args = new SqlArguments( uri, selection, selectionArgs );

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Table for the cases that read a single table; the recent case overrides it with the
        // join.
        qb.setTables( args.table );

        switch( sUriMatcher.match( uri ) ) {
            case CONTENT:
                qb.setProjectionMap( sContentProjectionMap );
                break;

            case CONTENT_ID:
                qb.setProjectionMap( sContentProjectionMap );
                // For content/42 this restricts the query to _id=42; SqlArguments has already
                // refused a caller selection for a URI of this shape.
                qb.appendWhere( ContentColumns._ID + "=" + uri.getPathSegments().get( 1 ) );
                break;
            case CATEGORIES:
                qb.setProjectionMap( sCategoriesProjectionMap );
                // Without an explicit order, categories come back highest order_index first.
                if( sortOrder == null ) {
                    sortOrder = CategoryColumns.ORDER_INDEX + " DESC";
                }
                break;

            case CATEGORIES_ID:
                qb.setProjectionMap( sCategoriesProjectionMap );
                qb.appendWhere( CategoryColumns._ID + "=" + uri.getPathSegments().get( 1 ) );
                break;

            case RECENT_CONTENT:
                qb.setProjectionMap( sRecentProjectionMap );
                // Predefined stickers are inserted with last_used_date 0, so they stay out of this
                // list until their date is set above zero.
                qb.appendWhere( SketchContentColumns.ContentColumns.LAST_USED_DATE + ">0" ); // Only include those marked as recent
                if( StringUtils.isEmpty( sortOrder ) ) {
                    sortOrder = SketchContentColumns.ContentColumns.LAST_USED_DATE
                            + " DESC";
                }

                // Join the content table with categories
                final StringBuilder contentJoinedWithCategories = new StringBuilder();
                contentJoinedWithCategories.append( CONTENT_TABLE_NAME );
                contentJoinedWithCategories.append( " LEFT OUTER JOIN " );
                contentJoinedWithCategories.append( CATEGORIES_TABLE_NAME );
                contentJoinedWithCategories.append( " ON " );
                contentJoinedWithCategories.append( CONTENT_TABLE_NAME );
                contentJoinedWithCategories.append( "." );
                contentJoinedWithCategories.append( ContentColumns.CATEGORY );
                contentJoinedWithCategories.append( "=" );
                contentJoinedWithCategories.append( CATEGORIES_TABLE_NAME );
                contentJoinedWithCategories.append( "." );
                contentJoinedWithCategories.append( CategoryColumns.CATEGORY_ID );
                qb.setTables( contentJoinedWithCategories.toString() );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // No grouping or having; the sort is the caller's order or the default chosen above.
        Cursor c = qb.query( mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder );
        if( c != null ) {
            // Lets the cursor's observers hear about later changes reported for this URI through
            // notifyChange.
            c.setNotificationUri( getContext().getContentResolver(), uri );
        }
        return c;
    }

    @Override
    public String getType( Uri uri ) {
        // Recent content reports the same directory type as the content table, since its rows
        // carry content columns.
        switch( sUriMatcher.match( uri ) ) {
            case CONTENT:
                return CONTENT_TYPE;

            case CONTENT_ID:
                return CONTENT_ITEM_TYPE;

            case CATEGORIES:
                return CATEGORY_TYPE;

            case CATEGORIES_ID:
                return CATEGORY_ITEM_TYPE;

            case RECENT_CONTENT:
                return CONTENT_TYPE;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
    }

    @Override
    public Uri insert( Uri uri, ContentValues initialValues ) {
        // Only the two collection URIs accept inserts; item URIs and recent_content fall through
        // to the default branch.
        int match = sUriMatcher.match( uri );

        long rowId;
        Uri resultUri;

        switch( match ) {
            case CONTENT: {

                ContentValues values;
                if( initialValues != null ) {
                    // A copy, so adding defaults never alters the caller's ContentValues. A null
                    // argument becomes an empty set, which cannot satisfy the NOT NULL columns, so
                    // that insert fails and ends in the SQLException below.
                    values = new ContentValues( initialValues );

                } else {
                    values = new ContentValues();
                }

                rowId = mOpenHelper.getWritableDatabase().insert( CONTENT_TABLE_NAME, null, values );
                // SQLiteDatabase.insert returns -1 on failure, which breaks out of the switch. On
                // success, row 17 yields CONTENT_URI with /17 appended.
                if( rowId > 0 ) {
                    resultUri = ContentUris.withAppendedId( CONTENT_URI, rowId );
                    // Skipped while a batch is applied; applyBatch then notifies once for this
                    // URI.
                    notifyChange( uri );
                    return resultUri;
                }
            }
            break;

            case CATEGORIES: {

                ContentValues values;
                if( initialValues != null ) {
                    values = new ContentValues( initialValues );
                } else {
                    values = new ContentValues();
                }

                final Long now = Long.valueOf( System.currentTimeMillis() );
                // A creation time supplied by the caller is kept; otherwise the current time in
                // milliseconds is stored.
                if( !values.containsKey( SketchContentColumns.CategoryColumns.CREATED_DATE ) ) {
                    values.put( SketchContentColumns.CategoryColumns.CREATED_DATE, now );
                }

                // Fails, and so ends in the SQLException, when category_id is missing or already
                // used, since that column is UNIQUE NOT NULL, or when size is missing.
                rowId = mOpenHelper.getWritableDatabase().insert( CATEGORIES_TABLE_NAME, null, values );
                if( rowId > 0 ) {
                    resultUri = ContentUris.withAppendedId( CATEGORY_CONTENT_URI, rowId );
                    notifyChange( uri );
                    return resultUri;
                }
            }
            break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Reached only when an insert returned a row id of zero or less.
        throw new SQLException( "Failed to insert row into " + uri );
    }

    @Override
    public int delete( Uri uri, String where, String[] whereArgs ) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String segment;
        switch( sUriMatcher.match( uri ) ) {
            case CONTENT:
                // A null where deletes every row of the table.
                count = db.delete( CONTENT_TABLE_NAME, where, whereArgs );
                break;

            case CONTENT_ID:
                segment = uri.getPathSegments().get( 1 );
                // For content/5 with where name=? the clause becomes _id=5 AND (name=?); the
                // parentheses keep an OR in the caller's clause from escaping the id limit.
                count = db.delete( CONTENT_TABLE_NAME, ContentColumns._ID
                        + "="
                        + segment
                        + (!TextUtils.isEmpty( where )
                        ? " AND (" + where + ')'
                        : ""), whereArgs );
                break;

            case CATEGORIES:
                // Deleting categories leaves the content rows that pointed at them in place; the
                // recent join then returns a null key for those rows.
                count = db.delete( CATEGORIES_TABLE_NAME, where, whereArgs );
                break;

            case CATEGORIES_ID:
                segment = uri.getPathSegments().get( 1 );
                count = db.delete( CATEGORIES_TABLE_NAME, CategoryColumns._ID
                        + "="
                        + segment
                        + (!TextUtils.isEmpty( where )
                        ? " AND (" + where + ')'
                        : ""), whereArgs );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Sent even when nothing was deleted, and held back during a batch.
        notifyChange( uri );

        return count;
    }

    @Override
    public int update( Uri uri, ContentValues values, String where, String[] whereArgs ) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String segment;
        switch( sUriMatcher.match( uri ) ) {
            case CONTENT:
                // Content updates have no order handling; the values go straight to the table.
                count = db.update( CONTENT_TABLE_NAME, values, where, whereArgs );
                break;

            case CONTENT_ID:
                segment = uri.getPathSegments().get( 1 );
                count = db.update( CONTENT_TABLE_NAME, values, ContentColumns._ID
                        + "="
                        + segment
                        + (!TextUtils.isEmpty( where )
                        ? " AND (" + where + ')'
                        : ""), whereArgs );
                break;

            case CATEGORIES:
                // A values set whose only key is order_index is treated as a move. Every category
                // at or above the target index is shifted up by one to make room, then the
                // caller's where picks the row that takes the index. With indexes 1, 2 and 3 and a
                // move to 2, the rows at 2 and 3 become 3 and 4 before the moved row is set to 2.
                if (values.size() <= 1 && values.get(CategoryColumns.ORDER_INDEX) != null) {
                    Integer index = values.getAsInteger( CategoryColumns.ORDER_INDEX );
                    if (index != null) {
                        // The shift ignores the caller's where and applies to the whole table.
                        db.execSQL("UPDATE " + CATEGORIES_TABLE_NAME + " SET " + CategoryColumns.ORDER_INDEX + " = (" + CategoryColumns.ORDER_INDEX + " + 1) WHERE " + CategoryColumns.ORDER_INDEX + " >= " + index.toString());
                        count = db.update( CATEGORIES_TABLE_NAME, values, where, whereArgs );
                    } else {
                        // A value that ContentValues cannot read as an integer changes nothing and
                        // reports zero rows.
                        count = 0;
                    }
                } else {
                    // Any other update has order_index removed, so through this URI the order
                    // changes only through the single-key move above.
                    ContentValues valuesCopy = new ContentValues( values );
                    valuesCopy.remove( CategoryColumns.ORDER_INDEX );
                    count = db.update( CATEGORIES_TABLE_NAME, valuesCopy, where, whereArgs );
                }
                break;

            case CATEGORIES_ID:
                segment = uri.getPathSegments().get( 1 );
                // Unlike the collection URI, this path writes order_index as given, without
                // shifting other rows.
                count = db.update( CATEGORIES_TABLE_NAME, values, CategoryColumns._ID
                        + "="
                        + segment
                        + (!TextUtils.isEmpty( where )
                        ? " AND (" + where + ')'
                        : ""), whereArgs );
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // As in delete, the notification follows every call that reaches this point, whether or
        // not rows changed.
        notifyChange( uri );

        return count;
    }

    /**
     * Derives the table name from the URI and enforces the shape rules that query relies on.
     */
    private static class SqlArguments {
        public String table;

        SqlArguments( Uri url, String where, String[] args ) {
            // The URI content gives table content; content/7 also gives content, with the id
            // handled by the caller.
            if( url.getPathSegments().size() == 1 ) {
                this.table = url.getPathSegments().get( 0 );

            } else if( url.getPathSegments().size() != 2 ) {
                throw new IllegalArgumentException( "Invalid URI: " + url );

            } else if( !TextUtils.isEmpty( where ) ) {
                throw new UnsupportedOperationException( "WHERE clause not supported: " + url );

            } else {
                this.table = url.getPathSegments().get( 0 );
            }
        }
    }

    /**
     * Fresh installs get the full current schema from these strings, while onUpgrade adds the
     * later columns to older database files.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * category is declared INTEGER, yet the predefined rows store the text category id in it;
         * SQLite keeps non-numeric text as text, so the join against category_id compares strings.
         */
        private static final String CREATE_CONTENT_COLUMNS = ContentColumns._ID + " INTEGER PRIMARY KEY," +
                ContentColumns.CONTENT_ID + " TEXT NOT NULL," +
                ContentColumns.PREVIEW_URI + " TEXT," +
                ContentColumns.CONTENT_URI + " TEXT NOT NULL," +
                ContentColumns.CATEGORY + " INTEGER NOT NULL," +
                ContentColumns.LAST_USED_DATE + " INTEGER";

        private static final String CREATE_CONTENT_TABLE = "CREATE TABLE IF NOT EXISTS " + CONTENT_TABLE_NAME
                +
                " (" +
                CREATE_CONTENT_COLUMNS +
                ");";

        /**
         * category_id is the join key used by the recent query and the value that content rows
         * store in their category column.
         */
        private static final String CREATE_CATEGORIES_COLUMNS = CategoryColumns._ID + " INTEGER PRIMARY KEY," +
                CategoryColumns.CREATED_DATE + " INTEGER," +
                CategoryColumns.ICON_URI + " TEXT," + // uri to the icon picture (can be from resources)
                CategoryColumns.CATEGORY_ID + " TEXT UNIQUE NOT NULL," +
                CategoryColumns.SMALL_ICON_URI + " TEXT," +
                CategoryColumns.BANNER_IMAGE_URI + " TEXT," +
                CategoryColumns.BACKGROUND_COLOR + " TEXT," +
                CategoryColumns.TEXT_COLOR + " TEXT," +
                CategoryColumns.NAME + " TEXT," +
                CategoryColumns.TYPE + " TEXT," +
                CategoryColumns.SIZE + " INTEGER NOT NULL," +
                CategoryColumns.PREDEFINED + " INTEGER," +
                CategoryColumns.ENCRYPTION_KEY + " TEXT NULL," +
                CategoryColumns.ATTRIBUTION_TEXT + " TEXT NULL," +
                CategoryColumns.ATTRIBUTION_URI + " TEXT NULL," +
                CategoryColumns.ATTRIBUTION_IMAGE_URI + " TEXT NULL," +
                CategoryColumns.ORDER_INDEX + " INTEGER," +
                CategoryColumns.SUBSCRIPTION_DOWNLOAD + " TINYINT";

        private static final String CREATE_CATEGORIES_TABLE = "CREATE TABLE IF NOT EXISTS " + CATEGORIES_TABLE_NAME
                +
                " (" +
                CREATE_CATEGORIES_COLUMNS +
                ");";

        /**
         * Used for the string resource that names the predefined category.
         */
        private final Context mContext;

        DatabaseHelper( Context context ) {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );
            mContext = context;
        }

        /**
         * Runs only when the database file does not yet exist; the tables are created first
         * because the predefined rows are inserted into them.
         */
        @Override
        public void onCreate( SQLiteDatabase db ) {
            StringBuilder sb = new StringBuilder( CREATE_CONTENT_TABLE );
            db.execSQL( sb.toString() );

            sb = new StringBuilder( CREATE_CATEGORIES_TABLE );
            db.execSQL( sb.toString() );

            addPredefinedStickers( db );
        }

        /**
         * The checks are cumulative: a version 2 database runs the steps for versions below 3, 4,
         * 5, 6 and 7 in that order, each adding what that version lacked. Only a version 1 file
         * lacks the key column.
         */
        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            if( oldVersion == 1 ) {
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + SketchContentColumns.CategoryColumns.ENCRYPTION_KEY + " TEXT NULL;" );
            }

            if( oldVersion < 3 ) {
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + SketchContentColumns.CategoryColumns.ATTRIBUTION_TEXT + " TEXT NULL;" );
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + SketchContentColumns.CategoryColumns.ATTRIBUTION_URI + " TEXT NULL;" );
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + SketchContentColumns.CategoryColumns.ATTRIBUTION_IMAGE_URI + " TEXT NULL;" );
            }

            // Points the predefined category's icon at the large drawable, the same value
            // addPredefinedStickers inserts.
            if( oldVersion < 4 ) {
                // update the predefined category icon to the large version
                db.execSQL( "UPDATE " + CATEGORIES_TABLE_NAME + " SET "
                        + SketchContentColumns.CategoryColumns.ICON_URI
                        + " = 'android.resource://com.bralelio.appimage/drawable/sketch_predefined_category_large"
                        + "'"
                        + " WHERE " + SketchContentColumns.CategoryColumns.CATEGORY_ID + " = '"
                        + "com.bralelio.appimage.predefinedstickers"
                        + "'" );
            }

            // The new column starts at 0 for every row, then the existing categories are numbered
            // from 1.
            if( oldVersion < 5 ) {
                // add ordering column
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + SketchContentColumns.CategoryColumns.ORDER_INDEX
                        + " INTEGER DEFAULT 0;" );
                upgradeOrderIndexes( db );
            }

            if( oldVersion < 6 ) {
                // add background and text color columns
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + CategoryColumns.BACKGROUND_COLOR
                        + " TEXT NULL;" );
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + CategoryColumns.TEXT_COLOR
                        + " TEXT NULL;" );
            }

            if( oldVersion < 7 ) {
                // add download available column
                db.execSQL( "ALTER TABLE " + CATEGORIES_TABLE_NAME + " ADD COLUMN "
                        + CategoryColumns.SUBSCRIPTION_DOWNLOAD
                        + " TINYINT DEFAULT 0;" );
            }
        }

        /**
         * Numbers categories by ascending _id: ids 3, 7 and 9 get order_index 1, 2 and 3. The ids
         * are collected and the cursor closed before any update runs.
         */
        private void upgradeOrderIndexes( SQLiteDatabase db ) {
            // Find the order the categories are in
            final ArrayList<Integer> ids = new ArrayList<>();
            final Cursor c = db.query( CATEGORIES_TABLE_NAME, new String[] { CategoryColumns._ID }, null, null, null, null, CategoryColumns._ID, null );
            if ( c != null ) {
                try {
                    int idIndex = c.getColumnIndex( CategoryColumns._ID );
                    while ( c.moveToNext() ) {
                        ids.add( c.getInt( idIndex ) );
                    }
                } finally {
                    c.close();
                }
            }

            // Set the order indexes
            final ContentValues values = new ContentValues();
            for ( int index = 0, size = ids.size(); index < size; index++ ) {
                // The same ContentValues is reused; put replaces the previous index on each pass.
                values.put( CategoryColumns.ORDER_INDEX, index + 1 );
                final String whereClause = CategoryColumns._ID + "=?";
                final String[] whereArgs = new String[] { Integer.toString( ids.get( index ) ) };
                db.update( CATEGORIES_TABLE_NAME, values, whereClause, whereArgs );
            }
        }

        /**
         * Inserts the built-in category with order_index 1, then one content row per sticker, each
         * linked to the category through its category id string.
         */
        private void addPredefinedStickers( SQLiteDatabase db ) {
            // Add predefined category
            ContentValues values = new ContentValues();
            values.put( CategoryColumns.CATEGORY_ID, "com.bralelio.appimage.predefinedstickers" );
            values.put( CategoryColumns.CREATED_DATE, System.currentTimeMillis() );
            values.put( CategoryColumns.ICON_URI,
                    "android.resource://com.bralelio.appimage/drawable/sketch_predefined_category_large" );
            values.put( CategoryColumns.SMALL_ICON_URI,
                    "android.resource://com.bralelio.appimage/drawable/sketch_predefined_category" );
            values.put( CategoryColumns.BANNER_IMAGE_URI,
                    0 );
            values.put( CategoryColumns.NAME, mContext.getString( R.string.sticker_pack_original ) );
            values.put( CategoryColumns.TYPE, "com.bralelio.appimage.predefinedstickers" );
            // Size starts at 0 and this method does not change it after adding the stickers.
            values.put( CategoryColumns.SIZE, 0 );
            values.put( CategoryColumns.PREDEFINED, 1 );
            values.put( CategoryColumns.ORDER_INDEX, 1 );
            db.insert( CATEGORIES_TABLE_NAME, null, values );

            // Add predefined stickers to the category
            values.clear();
            for ( String[] predefinedSticker : PredefinedStickers.getPredefinedStickers() ) {
                // Each entry must hold the drawable name and its preview name; entries of any
                // other length are skipped.
                if ( predefinedSticker.length == 2 ) {
                    String resourceName = predefinedSticker[0];
                    String previewResourceName = predefinedSticker[1];
                    values.put( ContentColumns.CONTENT_ID, resourceName );
                    values.put( ContentColumns.PREVIEW_URI,
                            "android.resource://com.bralelio.appimage/drawable/" + previewResourceName );
                    values.put( ContentColumns.CONTENT_URI,
                            "android.resource://com.bralelio.appimage/drawable/" + resourceName );
                    values.put( ContentColumns.CATEGORY, "com.bralelio.appimage.predefinedstickers" );
                    // Zero is below the recent query's last_used_date > 0 limit.
                    values.put( ContentColumns.LAST_USED_DATE, 0 );
                    db.insert( CONTENT_TABLE_NAME, null, values );
                }
            }
        }

    }
}
