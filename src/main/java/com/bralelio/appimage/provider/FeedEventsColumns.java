package com.bralelio.appimage.provider;

import android.provider.BaseColumns;

/**
 * Columns for Feed Events SqLite DB
 */
public class FeedEventsColumns implements BaseColumns {

    /**
     * The feed type ID for the event
     */
    public static final String TYPE = "type";

    /**
     * The user ID for the event
     */
    public static final String USER_ID = "user_id";

    /**
     * The legacy values for user ID and collab ID on the event
     */
    public static final String LEGACY = "legacy";

    /**
     * The owner ID for the event
     */
    public static final String OWNER_ID = "owner_id";

    /**
     * The collaboration ID referenced in the event
     */
    public static final String COLLAB_ID = "collab_id";

    /**
     * The publish ID referenced in the event
     */
    public static final String PUBLISH_ID = "publish_id";

    /**
     * The ID of the notification displayed on the device for the event
     */
    public static final String NOTIFICATION_ID = "notification_id";

    /**
     * The created date of the event
     */
    public static final String CREATED_DATE = "created";

    /**
     * Whether the event was viewed
     */
    public static final String VIEWED = "viewed";

    /**
     * Constants holder only, never instantiated. Besides these names, BaseColumns supplies _ID and
     * _COUNT, so the feed events table can use the standard row id column.
     */
    private FeedEventsColumns() {
    }
}
