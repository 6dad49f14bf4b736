package com.bralelio.appimage.configuration;

import android.graphics.Bitmap;

import com.bralelio.appimage.utils.SystemProperties;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Constants used within the Appimage library.
 */
public class Constants {

    /**
     * Closes a user tag opened by USER_TAG_START, as in "[u:name]".
     */
    public static final char USER_TAG_END_CHAR = ']';
    /**
     * With COMMENT_LENGTH_REMAINING_THRESHOLD at 50, the warning starts at 550 characters.
     */
    public static final int MAX_COMMENT_LENGTH = 600;
    public static final int MAX_CAPTION_LENGTH = 255;
    public static final int STICKER_THUMBNAIL_SIZE = 128;
    /**
     * The default is used when the config.sketch.storage_url property gives no value.
     */
    private static final String DEFAULT_STORAGE_SERVICE_URL = "https://storage.drawapp.example";
    private static final String DEFAULT_WEB_PAGE_URL = "https://drawapp.example/";
    public static final long PRIVACY_POLICY_VERSION = 4;

    /**
     * Intent action strings are matched exactly, so changing one breaks intents built with the old
     * value.
     */
    public static final String ACTION_SHOW_CONTENT_STORE = "com.bralelio.appimage.action.SHOW_CONTENT_STORE";
    public static final String ACTION_SHOW_MY_SKETCHES = "com.bralelio.appimage.action.SHOW_MY_SKETCHES";
    public static final String ACTION_SHOW_FEED = "com.bralelio.appimage.action.SHOW_FEED";
    public static final String ACTION_SHOW_COLLAB = "com.bralelio.appimage.action.SHOW_COLLAB";
    public static final String APP_LINK_SCHEME = "sketch";

    /**
     * Each service URL can be replaced through its own system property, and falls back to the
     * default when the property is not set.
     */
    public static String getStorageServiceUrl() {
        return SystemProperties.get("config.sketch.storage_url", DEFAULT_STORAGE_SERVICE_URL);
    }

    public static String getWebPageUrl() {
        return SystemProperties.get("config.sketch.webpage_url", DEFAULT_WEB_PAGE_URL);
    }

    // content service production
    public static final String DEFAULT_CONTENT_SERVICE_URL = "https://content.drawapp.example";
    // content service development
    public static final String DEV_CONTENT_SERVICE_URL = "https://dev-content.drawapp.example";

    public static String getContentServiceUrl() {
        return SystemProperties.get("config.sketch.content_url", DEFAULT_CONTENT_SERVICE_URL);
    }

    /**
     * Same default as the storage service, but read through a separate property so the two can
     * point to different hosts.
     */
    private static final String DEFAULT_APP_SERVICE_URL = "https://storage.drawapp.example";

    public static String getAppServiceUrl() {
        return SystemProperties.get("config.sketch.app_url", DEFAULT_APP_SERVICE_URL);
    }
    // GCM sender id.
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /** Current Upgrade level. Should increase on release. */
    public static final int UPGRADE_VERSION = 3;

    /** Current version of content has seen. Increased when infodialog has updated content. */
    public static final int WHATS_NEW_VERSION = 21;

    /** Five days (in milliseconds) */
    public static final long TIME_INTERVAL_NEW_STICKER_CHECK = TimeUnit.DAYS.toMillis(5);

    /** one hour (in milliseconds) */
    public static final long TIME_INTERVAL_FOR_STARTUP_CHECK = TimeUnit.HOURS.toMillis(1);

    /** five seconds (in milliseconds) */
    public static final long TIME_INTERVAL_FEED_NOTIFICATION_SOUND = TimeUnit.SECONDS.toMillis(5);

    /** 15 minutes (in milliseconds) - duration for which feed/sketch cache is considered valid */
    public static final long FEED_CACHE_VALID_TIME = TimeUnit.MINUTES.toMillis(15);

    /** 60 minutes (in milliseconds) - duration for which feeds cache is considered valid */
    public static final long FEEDS_CACHE_VALID_TIME = TimeUnit.MINUTES.toMillis(60);

    /** 12 hours (in milliseconds) - duration for which user's public profile is considered valid */
    public static final long USER_CACHE_VALID_TIME = TimeUnit.HOURS.toMillis(12);

    /** 7 days (in milliseconds) - duration for which a sketch is regarded as 'new' */
    public static final long REGARD_AS_NEW_DURATION = TimeUnit.DAYS.toMillis(7);

    /** Progress visibility threshold. */
    public static final long PROGRESS_VISIBILITY_THRESHOLD = 700;

    /** Tag start string when tagging user name. */
    public static final String USER_TAG_START = "[u:";

    /** Default background color. */
    public static final int DEFAULT_BG_COLOR = 0xfffefefd;
    /** Default brush color. */
    public static final int DEFAULT_BRUSH_COLOR = 0xff33ccff;

    /** Size of the disk cache for the global image loader. */
    public static final int GLOBAL_IMAGE_DISK_CACHE_SIZE = 30720;

    /** Size of the memory cache for the global image loader. */
    public static final int GLOBAL_IMAGE_MEMORY_CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory()/1024 / 16);

    /** Size of the memory cache for category images. */
    public final static int CATEGORY_MEMORY_CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory()/1024 / 32);

    /** Maximum size of layers in the editor. */
    public final static int SKETCH_EDITOR_MAX_TOTAL_LAYER_SIZE = 7*(int)(Runtime.getRuntime().maxMemory()/1024) / 16;

    /** Size of undo buffer in the sketch editor. */
    public final static int SKETCH_EDITOR_UNDOBUFFER_SIZE = (int)(Runtime.getRuntime().maxMemory()/1024 / 8);

    /** GLOBAL Image format for exported image files. */
    public final static Bitmap.CompressFormat IMAGE_EXPORT_FORMAT = Bitmap.CompressFormat.PNG;

    /** The format used for generating thumbnails without transparency. */
    public final static Bitmap.CompressFormat THUMBNAIL_FORMAT = Bitmap.CompressFormat.JPEG;

    /** The format used for generating thumbnails when transparency support is required. */
    public final static Bitmap.CompressFormat THUMBNAIL_FORMAT_WITH_ALPHA = Bitmap.CompressFormat.PNG;

    /** The format used for saving preview images/caches */
    public final static Bitmap.CompressFormat PREVIEW_FORMAT = Bitmap.CompressFormat.WEBP;

    /** Collaboration URL pattern used to determine if an app link is for the sketch service. */
    public static final Pattern COLLABORATION_URL_PATTERN = Pattern.compile(
            "(http|https)://([^/]*[.]|)drawapp([.]sc|)[.]example/public/([a-fA-F0-9\\-/])*"
    );

    /** Feed URL pattern used to determine if an app link is for the sketch service. */
    public static final Pattern FEED_URL_PATTERN = Pattern.compile(
            "(http|https)://([^/]*[.]|)drawapp([.]sc|)[.]example/feed/([a-fA-F0-9\\-/])*"
    );

    /** Categories to install at startup. */
    public final static List<String> CATEGORIES_TO_INSTALL = Collections.singletonList("9bdf5183-4731-45dd-9fd2-822e8e06d8ba");

    /** Ad time. */
    public static final long OLD_AD_TIME = TimeUnit.MINUTES.toMillis(30);

    /** Minimum resolution of the publish date */
    public static final long PUBLISH_DATE_MIN_RESOLUTION = 1000 * 60; // 1 minute

    /** Job ID for the sticker notification check. */
    public static final int JOB_ID_STICKER_NOTIFICATION_CHECK = 1;

    /** Maximum number of stickers pushes during one AppStart */
    public static final int STICKER_NOTIFICATIONS_LIMIT_BETWEEN_APPSTARTS = 3;

    /**
     * Height 696 with width 1080 gives a ratio of about 1.55 to 1.
     */
    public static final int PROFILE_BACKDROP_HEIGHT = 696;
    public static final int PROFILE_BACKDROP_WIDTH = 1080;

    /** Max number of hashtags */
    public static final int MAX_HASHTAG_COUNT = 15;

    /** Hashtag history size */
    public static final int HASHTAG_HISTORY_SIZE = 20;

    /** User tag history size */
    public static final int USER_TAG_HISTORY_SIZE = 20;

    /** Profile image size in pixels */
    public static final int PROFILE_IMAGE_SIZE = 512;

    /** Warning threshold display at this remaining character count */
    public static final int COMMENT_LENGTH_REMAINING_THRESHOLD = 50;

    /** The minimum number of characters that need to be added before starting a search */
    public static final int MINIMUM_CHARACTERS_FOR_SEARCH = 1;
}
