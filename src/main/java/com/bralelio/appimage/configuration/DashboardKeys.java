package com.bralelio.appimage.configuration;

/**
 * Keys used by the dashboard.
 */
public class DashboardKeys {

    /** The key used to find the feed ID from the bundle, for when a provider has given the App a feed ID. */
    public static final String DASHBOARD_FEED_ID = "dashboard_feed_id";

    /** The key used to find the dashboard content type from the intent. */
    public static final String DASHBOARD_CONTENT_TYPE = "dashboard_content_type";

    /** The key used to find the initial content type for the dashboard in the intent. */
    public static final String DASHBOARD_HOME_CONTENT_TYPE = "dashboard_home_content_type";

    /** The key used for the dashboard receiver action. */
    public final static String DASHBOARD_RECEIVER_ACTION = "dashboard_receiver_action";

}
