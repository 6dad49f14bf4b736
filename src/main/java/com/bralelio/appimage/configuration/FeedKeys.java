package com.bralelio.appimage.configuration;

/**
 * Settings keys used for the feed.
 */
public class FeedKeys {

    /**
     * Settings key to be used to remember if there are any new feed events.
     */
    public static final String HAS_NEW_FEED_EVENT = "has_new_feed_event";
    /**
     * Settings keys. Stored values are looked up by these exact strings, so renaming one drops the
     * saved value.
     */
    public static final String CAMPAIGN_PUBLISH_URL = "campaign_publish_url";
    public static final String CAMPAIGN_PROFILE_ID = "campaign_profile_id";
    public static final String COMMUNITY_RULES_ACCEPTED = "community_rules_accepted";
}
