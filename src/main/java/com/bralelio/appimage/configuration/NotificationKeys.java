/*
 * String keys naming stored notification options for stickers, collaborations and feed comments,
 * likes, mentions and follows, plus counters and timestamps.
 */
package com.bralelio.appimage.configuration;

/**
 * Settings keys used for notifications.
 */
public class NotificationKeys {

    public static final String SHOW_STICKER_NOTIFICATIONS = "show_sticker_notifications";
    /**
     * The stored string, not the constant name, identifies the value, and here the two differ.
     */
    public static final String STICKER_NOTIFICATIONS_COUNT_BETWEEN_APPSTARTS = "sticker_notifications_counts_between_appstarts";

    public static final String SHOW_COLLABORATION_NOTIFICATIONS = "show_collaboration_notifications";
    public static final String SHOW_FEED_COMMENT_NOTIFICATIONS = "show_feed_comment_notifications";
    public static final String SHOW_FEED_LIKE_NOTIFICATIONS = "show_feed_like_notifications";
    public static final String SHOW_FEED_MENTIONS_NOTIFICATIONS = "show_feed_mentions_notifications";
    /**
     * Key for a feed notification timestamp related to sound.
     */
    public static final String FEED_NOTIFICATION_WITH_SOUND_TIME = "feed_notification_with_sound_time";

    public static final String SHOW_FEED_FOLLOW_NOTIFICATIONS = "show_feed_follow_notifications";

}
