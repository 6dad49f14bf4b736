/*
 * Loads the local sketch list on a background thread by querying SketchProvider, and reloads it
 * whenever the provider's content changes or an Auth sign-in flow ends. With a collab id, it
 * returns only that collab's drafts whose modified time is later than their publish date. Without
 * one, it returns every live top-level sketch. In both modes the owner filter depends on whether a
 * user is signed in. onStartLoading registers the content observer and auth listener once,
 * redelivers the cached list, and starts a load when content changed or nothing is cached. onReset
 * unregisters both and drops the cache.
 */
package com.bralelio.appimage.dashboard;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalSketchLoader extends AsyncTaskLoader<List<LocalSketchLoader.SketchItem>> {

    /**
     * Keeps rows that are not deleted, have a non-negative version and have original_id 0.
     */
    private static final String WHERE_BASE = "deleted= 0 AND version>= 0 AND original_id= 0";
    /**
     * The single placeholder is bound to mCollabId. A publish_date of -1 excludes the row, as does
     * a publish_date not earlier than modified.
     */
    private static final String WHERE_BASE_COLLAB_DRAFTS = "deleted= 0 AND collab_id= ? AND original_id= 0 AND publish_date < modified AND publish_date != -1";
    /**
     * Adds a second placeholder, bound to the user id. Rows with no owner stay visible to a
     * signed-in user.
     */
    private static final String WHERE_OWNER = " AND (owner=? OR owner IS NULL)";
    private static final String WHERE_NO_OWNER = " AND owner IS NULL";

    /**
     * Last delivered result, kept so a restarted loader can hand it out again without querying.
     */
    private List<SketchItem> mItemList;
    private ForceLoadContentObserver mObserver;
    private Auth.AuthListener mLoginListener;

    /**
     * Null or empty selects the general list, while a non-empty value selects collab drafts.
     */
    final private String mCollabId;

    public static class SketchItem {
        public int id;
        public String collabId;
        public String thumbUrl;
        public long modifiedDate;
        public long publishDate;
        public boolean legacy;
    }

    public LocalSketchLoader(Context context) {
        super(context);
        mCollabId = null;
    }

    public LocalSketchLoader(Context context, String collabId) {
        super(context);
        mCollabId = collabId;
    }

    @Override
    protected void onStartLoading() {
        if (mItemList != null) {
            deliverResult(mItemList);
        }
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            // The true flag also reports changes to URIs below the sketch URI, and the observer
            // triggers a reload through the loader's content-changed handling.
            getContext().getContentResolver().registerContentObserver(SketchProvider.SKETCH_CONTENT_URI, true, mObserver);
        }
        if (mLoginListener == null) {
            mLoginListener = new Auth.AuthListener() {
                @Override
                public void onAuthStart() {
                    // nothing to do
                }
                @Override
                public void onAuthEnd() {
                    // Reloads after sign-in ends because the query's owner filter depends on the
                    // login state.
                    forceLoad();
                }
            };
            Auth.addListener(mLoginListener);
        }
        if (takeContentChanged() || mItemList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
        }
        if (mLoginListener != null) {
            Auth.removeListener(mLoginListener);
        }
        mLoginListener = null;
        mObserver = null;
        mItemList = null;
    }

    @Override
    public List<SketchItem> loadInBackground() {

        List<SketchItem> itemList = new ArrayList<>();

        Cursor cursor = null;
        try {
            Context context = getContext();
            String userId = SyncSettingsHelper.getUserId();
            // Counts as signed in only when Auth says so and a non-empty user id exists; otherwise
            // only ownerless rows are read.
            boolean isLoggedIn = Auth.isLoggedIn(context) && StringUtils.isNotEmpty(userId);

            String whereClause;
            String[] whereArgs;
            if (StringUtils.isNotEmpty(mCollabId)) {
                whereClause = WHERE_BASE_COLLAB_DRAFTS;
                whereClause += isLoggedIn ? WHERE_OWNER : WHERE_NO_OWNER;
                // The argument order follows the placeholders: collab id first, then owner. For
                // example, collab "c" and user "u" give {"c", "u"}.
                whereArgs = isLoggedIn ? new String[]{mCollabId, userId} : new String[]{mCollabId};
            } else {
                whereClause = WHERE_BASE;
                whereClause += isLoggedIn ? WHERE_OWNER : WHERE_NO_OWNER;
                // Null because the signed-out general clause has no placeholders.
                whereArgs = isLoggedIn ? new String[]{userId} : null;
            }

            cursor = getContext().getContentResolver().query(
                    SketchProvider.SKETCH_CONTENT_URI,
                    new String[]{
                            "_id",
                            "collab_id",
                            "modified",
                            "publish_date",
                            "legacy"},
                    whereClause,
                    whereArgs,
                    "modified DESC");

            // An empty or null cursor leaves the list empty, so the method never returns null.
            if (cursor != null && cursor.moveToFirst()) {
                int index_id = cursor.getColumnIndex("_id");
                int index_collabId = cursor.getColumnIndex("collab_id");
                int index_modified = cursor.getColumnIndex("modified");
                int index_publishDate = cursor.getColumnIndex("publish_date");
                int index_legacy = cursor.getColumnIndex("legacy");
                do {
                    SketchItem item = new SketchItem();
                    item.id = cursor.getInt(index_id);
                    item.collabId = cursor.getString(index_collabId);
                    item.modifiedDate = cursor.getLong(index_modified);
                    item.publishDate = cursor.getLong(index_publishDate);
                    // The thumbnail location is derived from the row id, not read from the cursor.
                    item.thumbUrl = "file://" + SketchFileUtils.getThumbnailPath(context, item.id);
                    // Any positive stored value counts as legacy.
                    item.legacy = cursor.getInt(index_legacy) > 0;
                    itemList.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return itemList;
    }

    @Override
    public void deliverResult(List<SketchItem> data) {
        // Results that arrive after a reset are dropped, so a reset loader never caches or
        // delivers them.
        if (isReset()) {
            return;
        }
        mItemList = data;
        // The list is cached even while the loader is stopped, and onStartLoading delivers it on
        // the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
