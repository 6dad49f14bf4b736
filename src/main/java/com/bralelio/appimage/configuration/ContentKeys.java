package com.bralelio.appimage.configuration;

/**
 * Settings keys used for content.
 */
public class ContentKeys {

    /**
     * Settings key to be used to remember if there are any new content.
     */
    public static final String HAS_NEW_CONTENT = "has_new_content";

    /**
     * Settings key to be used to remember last content id user has seen. Used when
     * checking for new content.
     */
    public static final String LAST_SEEN_CONTENT_ID = "last_seen_content_id";

    /**
     * Settings key to be used for storing max order index (int).
     */
    public static final String MAX_ORDER_INDEX = "max_order_index";

    /**
     * Settings key to be used to store promotion IDs for already shown promotions.
     */
    public static final String SHOWN_PROMOTIONS = "shown_promotions";

    /**
     * Settings key for storing last time the App was opened and the content service was checked
     * for new content. (long)
     */
    public static final String LAST_STARTUP_CHECK = "last_startup_check";

    /**
     * Settings key for remembering the categories installed at startup.
     */
    public static final String STARTUP_CATEGORIES_INSTALLED = "startup_categories_installed";

}
