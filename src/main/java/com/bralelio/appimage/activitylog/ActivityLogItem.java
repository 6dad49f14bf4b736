/*
 * Holds one activity-log event as read by ActivityLogItemLoader: ids, created time, type, and
 * viewed and legacy flags. It has only getters and setters and does no validation, so the string
 * ids may be null when the cursor had no value.
 */
package com.bralelio.appimage.activitylog;

public class ActivityLogItem {

    private long mEventId;
    /**
     * Passed to DateUtils to build the relative time shown in the row.
     */
    private long mCreatedDate;
    private String mUserId;
    private String mPublishId;
    private String mCollabId;
    /**
     * The loader fills in SyncSettingsHelper's user id when the owner_id column is empty.
     */
    private String mOwnerId;
    /**
     * Compared with FeedEventsProvider event constants and mapped by the adapter to a description
     * string.
     */
    private int mType;
    private boolean mIsViewed;
    private boolean mIsLegacy;

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public long getEventId() {
        return mEventId;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setPublishId(String publishId) {
        mPublishId = publishId;
    }

    public String getPublishId() {
        return mPublishId;
    }

    public void setCollabId(String collabId) {
        mCollabId = collabId;
    }

    public String getCollabId() {
        return mCollabId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setIsViewed(boolean isViewed) {
        mIsViewed = isViewed;
    }

    public boolean isViewed() {
        return mIsViewed;
    }

    public void setIsLegacy(boolean isLegacy) {
        mIsLegacy = isLegacy;
    }

    public boolean isLegacy() {
        return mIsLegacy;
    }
}
