package com.bralelio.appimage.tools.stickertool.provider;

import android.provider.BaseColumns;

/**
 * Column names shared by the provider's tables and its callers. Each string value is the SQL
 * column name, so changing one needs a schema upgrade.
 */
public final class SketchContentColumns {

    private SketchContentColumns() {
    }

    /**
     * Rows of the content table. _ID comes from BaseColumns.
     */
    public static class ContentColumns implements BaseColumns {

        /**
         * The id of the content
         */
        public static final String CONTENT_ID = "content_id";
        /**
         * The uri of the preview picture
         */
        public static final String PREVIEW_URI = "preview_uri";
        /**
         * The uri to the content
         */
        public static final String CONTENT_URI = "content_uri";
        /**
         * The category id
         */
        public static final String CATEGORY = "category";
        /**
         * The utc in milliseconds of last time the content was used
         */
        public static final String LAST_USED_DATE = "last_used_date";
    }

    /**
     * Rows of the categories table. SMALL_ICON_URI is stored in the column named "mono_icon_uri".
     */
    public static class CategoryColumns implements BaseColumns {


        /**
         * The utc in milliseconds when the category was added
         */
        public static final String CREATED_DATE = "created_date";
        /**
         * The uri of the icon
         */
        public static final String ICON_URI = "icon_uri";
        /**
         * The uri of the mono icon
         */
        public static final String SMALL_ICON_URI = "mono_icon_uri";
        /**
         * The uri of the banner image
         */
        public static final String BANNER_IMAGE_URI = "banner_image_uri";
        /**
         * The category id
         */
        public static final String CATEGORY_ID = "category_id";
        /**
         * The name of the category
         */
        public static final String NAME = "name";
        /**
         * The type of the category
         */
        public static final String TYPE = "type";
        /**
         * The number of content in category
         */
        public static final String SIZE = "size";
        /**
         * 1 marks the built-in category that is created together with the database.
         */
        public static final String PREDEFINED = "predefined";
        /**
         * The key to use for decoding protected content (can be null)
         */
        public static final String ENCRYPTION_KEY = "key";
        public static final String ATTRIBUTION_IMAGE_URI = "attribution_image_uri";
        public static final String ATTRIBUTION_TEXT = "attribution_text";
        public static final String ATTRIBUTION_URI = "attribution_uri";
        /**
         * Position of the category. When no sort order is given, the provider lists categories by
         * this column, highest first.
         */
        public static final String ORDER_INDEX = "order_index";
        /**
         * The color (can be null)
         */
        public static final String BACKGROUND_COLOR = "background_color";
        /**
         * The color (can be null)
         */
        public static final String TEXT_COLOR = "text_color";
        /**
         * Stored as TINYINT. Rows from databases upgraded from before version 7 get 0.
         */
        public static final String SUBSCRIPTION_DOWNLOAD = "subscription_download";
    }

    /**
     * Columns of the recent content query, which joins content with categories. Here
     * ENCRYPTION_KEY is the key of the content's category.
     */
    public static class RecentColumns extends ContentColumns {

        /**
         * The key of the category the content belongs to
         */
        public static final String ENCRYPTION_KEY = "key";
    }
}
