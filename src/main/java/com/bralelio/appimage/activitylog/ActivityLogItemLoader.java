/*
 * Queries every feed event from FeedEventsProvider on a background thread, newest first, and turns
 * each row into an ActivityLogItem. The last result is delivered again on start, and a reload runs
 * when there is none or the content changed. The cursor of the last non-empty query stays open in
 * mCursor with a ForceLoadContentObserver registered on it, so provider changes trigger a new
 * load. Stopping, resetting and forcing a load each close that cursor and drop the cached list.
 */
package com.bralelio.appimage.activitylog;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.provider.FeedEventsProvider;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogItemLoader extends AsyncTaskLoader<List<ActivityLogItem>> {

    /**
     * Written by loadInBackground on a worker thread and closed by lifecycle callbacks on the main
     * thread.
     */
    private volatile Cursor mCursor;
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    private List<ActivityLogItem> mItemList;

    public ActivityLogItemLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached list first, then queries again if there is none or the content
        // changed while the loader was stopped.
        if (mItemList != null) {
            deliverResult(mItemList);
        }
        if (mItemList == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        // Dropping the list here means the next onStartLoading always runs a fresh query.
        mItemList = null;
    }

    @Override
    public void deliverResult(List<ActivityLogItem> items) {
        // Remembers the list so onStartLoading can deliver it again.
        mItemList = items;
        super.deliverResult(items);
    }

    @Override
    protected void onReset() {
        mItemList = null;
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        super.onReset();
    }

    @Override
    protected void onForceLoad() {
        // The old cursor and its observer are released before the new query runs in the
        // background.
        mItemList = null;
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        super.onForceLoad();
    }

    @Override
    public List<ActivityLogItem> loadInBackground() {
        return loadActivityLogItems();
    }

    /**
     * The created column is sorted descending, so the newest event comes first.
     */
    private static final String ACTIVITY_LOG_SORT_ORDER = "created DESC";
    private static final String[] PROJECTION = new String[] {
        "_id",
        "created",
        "user_id",
        "publish_id",
        "collab_id",
        "owner_id",
        "type",
        "viewed",
        "legacy",
    };

    private List<ActivityLogItem> loadActivityLogItems() {
        final List<ActivityLogItem> items = new ArrayList<ActivityLogItem>();

        Cursor cursor = getContext().getContentResolver().query(
                FeedEventsProvider.FEED_EVENTS_CONTENT_URI, PROJECTION, null, null, ACTIVITY_LOG_SORT_ORDER);

        // With no rows, the cursor is closed and an empty list is returned. No observer is
        // registered in that case.
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            int createdIndex = cursor.getColumnIndex("created");
            int userIdIndex = cursor.getColumnIndex("user_id");
            int pubIdIndex = cursor.getColumnIndex("publish_id");
            int collabIdIndex = cursor.getColumnIndex("collab_id");
            int ownerIdIndex = cursor.getColumnIndex("owner_id");
            int typeIndex = cursor.getColumnIndex("type");
            int viewedIndex = cursor.getColumnIndex("viewed");
            int legacyIndex = cursor.getColumnIndex("legacy");

            do {
                ActivityLogItem item = new ActivityLogItem();
                item.setEventId(cursor.getLong(idIndex));
                item.setCreatedDate(cursor.getLong(createdIndex));
                item.setUserId(cursor.getString(userIdIndex));
                item.setPublishId(cursor.getString(pubIdIndex));
                item.setCollabId(cursor.getString(collabIdIndex));
                item.setType(cursor.getInt(typeIndex));
                // The viewed and legacy flags are true only when the column holds exactly 1.
                item.setIsViewed(cursor.getInt(viewedIndex) == 1);
                item.setIsLegacy(cursor.getInt(legacyIndex) == 1);

                String ownerId = cursor.getString(ownerIdIndex);
                // A null or empty owner id is replaced by the id from
                // SyncSettingsHelper.getUserId().
                if (!StringUtils.isNotEmpty(ownerId)) {
                    ownerId = SyncSettingsHelper.getUserId();
                }
                item.setOwnerId(ownerId);

                items.add(item);
            } while (cursor.moveToNext());

            // The observer is registered on the new cursor, which then replaces mCursor. The
            // previous cursor is closed unless it is the same object.
            cursor.registerContentObserver(mObserver);
            Cursor previous = mCursor;
            mCursor = cursor;
            if (previous != null && previous != cursor) {
                previous.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return items;
    }
}
