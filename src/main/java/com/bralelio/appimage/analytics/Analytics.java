/*
 * Routes app usage events, timings and exceptions to the tag manager helper and Crashlytics, gated
 * by two static flags: sEnabled, which starts true and is re-read from a system setting in
 * AnalyticsSubscriber.onChange, and sAllowed, which only enableAnalytics sets. Until
 * enableAnalytics runs, the send methods wrap each call in an Event subclass and add it to
 * sEventQueue. enableAnalytics then fills the sEvents whitelist, marks collection allowed and
 * replays the queue, and each replay goes back through the same public send method. Once allowed,
 * sendEvent and sendTiming forward only names registered in sEvents, tagged with their mapped
 * category. Exceptions are never queued, and while sEnabled is false every call is dropped and a
 * flush empties the queue.
 */
package com.bralelio.appimage.analytics;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bralelio.appimage.utils.CrashUtils;
import com.bralelio.appimage.utils.StringUtils;
import com.sonymobile.gagtmhelper.GaGtmExceptionParser;
import com.sonymobile.gagtmhelper.GaGtmSubscriber;
import com.sonymobile.gagtmhelper.GaGtmSystemSetting;
import com.sonymobile.gagtmhelper.GaGtmUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Google Analytics Helper
 */
public class Analytics {

    /**
     * Event action names. Once collection is allowed, sendEvent forwards a name only if
     * initializeLoggingConfig has registered it, so a new constant also needs an sEvents entry or
     * its events are silently dropped.
     */
    public static final String ACTION_SKETCH_INTENT = "sketch_intent";
    public static final String ACTION_EDITOR_LAUNCH_MODE = "editor_launch_mode";
    public static final String ACTION_SKETCH_MENU = "sketch_menu";
    public static final String ACTION_UNDO = "undo";
    public static final String ACTION_SAVE_DIALOG = "save_dialog";
    public static final String ACTION_SHARE_DIALOG = "share_dialog";
    public static final String ACTION_SHARE_DIALOG_RESULT = "share_dialog_result";
    public static final String ACTION_TOOL_SELECTION = "tools";
    public static final String ACTION_DRAWER_MENU = "drawer_selection";
    public static final String ACTION_IMPORT_IMAGE = "import_image";
    public static final String ACTION_CANVAS_PICKER = "canvas_picker";
    public static final String ACTION_FONT = "font";
    public static final String ACTION_STICKER_SELECTION = "stickers";
    public static final String ACTION_CREATE_SELECTION = "create_selection_action_menu";
    public static final String ACTION_SELECTION_TOOL = "selection_tool_menu";
    public static final String ACTION_BACKGROUND = "background";
    public static final String ACTION_BACKGROUND_TEXTURE = "bg_texture";
    public static final String ACTION_BACKGROUND_IMAGE = "bg_image";
    public static final String ACTION_ADD_TEXT = "text";
    public static final String ACTION_IMAGE_EDIT = "image_edit";
    public static final String ACTION_BRUSH_USE = "brush_use";
    public static final String ACTION_CROP = "crop";
    public static final String ACTION_HINT = "hint";
    /**
     * The value contains spaces and is used as an sEvents key exactly as written, so callers must
     * pass this constant rather than an underscored spelling.
     */
    public static final String ACTION_HINT_GOT_IT = "hint got it";
    /**
     * Timing names for sendTiming. Most are registered under the system category;
     * METRIC_COMMUNITY_RULES is registered under usage instead.
     */
    public static final String METRIC_SKETCH_SAVE_TIME = "sketch_save_time";
    public static final String METRIC_SKETCH_LOAD_TIME = "sketch_load_time";
    public static final String METRIC_RESOURCE_UPLOAD_TIME = "resource_upload_time";
    public static final String METRIC_SKETCH_UPLOAD_TIME = "sketch_upload_time";
    public static final String METRIC_SKETCH_DOWNLOAD_TIME = "sketch_download_time";
    public static final String ACTION_DASHBOARD_MENU = "dashboard_menu";
    public static final String ACTION_DASHBOARD_SHARE = "dashboard_share_component";
    public static final String ACTION_EDITOR_SHARE = "editor_share_component";
    public static final String ACTION_UPLOAD = "sketch_upload";
    public static final String ACTION_DOWNLOAD = "sketch_download";
    public static final String ACTION_SYNC_MANUAL = "sync_manual";
    public static final String ACTION_SYNC_TRIGGER = "sync_trigger";
    public static final String ACTION_SYNC_RESULT = "sync_result";
    public static final String ACTION_SYNC_REPAIR = "sync_repair";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_LOGIN_QUEUE = "login_queue";
    public static final String ACTION_LOGIN_TRIGGER = "login_trigger";
    public static final String ACTION_LOGIN_TRIGGER_SUCCESS = "login_trigger_success";
    public static final String ACTION_IMPLICIT_LOGIN = "implicit_login";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_TASK_REMOVED = "task_removed";
    public static final String ACTION_PREMIUM_DOWNLOAD = "premium_download";
    public static final String ACTION_STICKER_PACK_DOWNLOAD = "sticker_pack_download";
    public static final String ACTION_STICKER_PACK_DELETE = "sticker_pack_delete";
    public static final String ACTION_STICKER_PACK_START_USING = "sticker_pack_start_using";
    public static final String ACTION_STICKER_PACK_USE = "sticker_pack_use";
    public static final String ACTION_BUNDLED_CONTENT_GET = "bundled_content_get";
    public static final String ACTION_BUNDLED_CONTENT_INSTALL = "bundled_content_install";
    public static final String ACTION_CONTENT_DOWNLOAD = "content_download";
    public static final String ACTION_NEW_SKETCH = "new_sketch";
    public static final String ACTION_NEW_SKETCH_SAVED = "new_sketch_saved";
    public static final String ACTION_ACCOUNT_CHANGED = "account_changed";
    public static final String ACTION_NETWORK_ACCESS = "network_access";
    public static final String ACTION_PUBLISH_COLLAB = "publish_collaboration";
    public static final String ACTION_WELCOME_LEGAL_TERMS = "welcome_legal_terms";
    public static final String ACTION_DIALOG_LEGAL_TERMS = "dialog_legal_terms";
    public static final String ACTION_DIALOG_PERSONAL_DATA = "dialog_personal_data";
    public static final String ACTION_ACCOUNT_TYPE = "account_type";
    public static final String ACTION_SIGN_IN_SELECTION = "sign_in_selection";
    public static final String ACTION_AUTH_RESULT = "auth_result";
    public static final String ACTION_GOOGLE_AUTH_RESULT = "google_auth_result";
    public static final String ACTION_GOOGLE_SIGN_IN_RESULT = "google_sign_in_result";
    public static final String ACTION_TOKEN_RESULT = "token_result";
    public static final String ACTION_SNEI_MIGRATE = "snei_migrate";
    public static final String ACTION_SNEI_AUTH_RESULT = "snei_auth_result";
    public static final String ACTION_UPDATE_PROMPT = "update_prompt";
    public static final String ACTION_PUBLISH_INFO = "publish_info";
    public static final String ACTION_DASHBOARD_VIEWMODE_MENU = "dashboard_viewmode_menu";
    public static final String ACTION_DASHBOARD_VIEWMODE_SHARE = "dashboard_viewmode_share_component";
    public static final String ACTION_BETA_SURVEY = "beta_survey_1";
    public static final String ACTION_COLOR_PIPETTE = "color_pipette";
    public static final String ACTION_COLOR_PIPETTE_RESULT = "color_pipette_result";
    public static final String ACTION_COLLABORATION_TICKET = "collaboration_ticket";
    public static final String ACTION_START_IMAGE_CROP = "start_image_crop";
    public static final String ACTION_CONTENT_OPENED = "content_details_open";
    // In-app purchase actions
    public static final String ACTION_PURCHASE = "inapp_purchase_complete";
    public static final String ACTION_PURCHASE_INIT_BUY = "inapp_purchase_init";
    public static final String ACTION_PURCHASE_INIT_BUY_RESULT = "inapp_purchase_init_result";
    public static final String ACTION_PURCHASE_DOWNLOAD = "inapp_purchase_download";
    public static final String ACTION_PURCHASE_DOWNLOAD_RESULT = "inapp_purchase_download_result";
    public static final String ACTION_PURCHASE_BUY = "inapp_purchase_buy";
    public static final String ACTION_PURCHASE_BUY_RESULT = "inapp_purchase_buy_result";
    public static final String ACTION_SUBSCRIPTION_DOWNLOAD_RESULT = "inapp_subscription_download_result";
    // Dispatch
    public static final String ACTION_CONTENT_DISPATCH = "content_dispatch";

    // Sticker Picker ACTION's
    public static final String ACTION_STICKER_PICKER_START = "sticker_picker_start";
    public static final String ACTION_FOOTER_LINK = "footer_link";
    public static final String ACTION_FOOTER_TEXT_LINK = "footer_text_link";
    public static final String ACTION_DASHBOARD_SETTINGS = "dashboard settings";

    public static final String ACTION_MESSENGER_SHARE = "messenger_share";
    public static final String ACTION_RAINBOW_TOGGLE = "rainbow_toggle";

    public static final String ACTION_AUTOSAVE = "autosave";
    public static final String ACTION_WHATS_NEW_INDEX = "whats_new_index_21";

    public static final String ACTION_BUI_SEND_FAILED = "bui_send_failed";
    public static final String ACTION_REQUEST_PERMISSION = "request_permission";
    public static final String ACTION_FEED_VIEWMODE = "feed_viewmode";
    public static final String ACTION_USER_PROFILE = "user_profile";
    public static final String ACTION_REPORT = "report";
    public static final String ACTION_PROFILE_FOLLOW_RESULT = "profile_follow_result";
    public static final String ACTION_PROFILE_UNFOLLOW_RESULT = "profile_unfollow_result";
    public static final String ACTION_FEED_CARD_MENU = "feed_card_menu";
    public static final String ACTION_FEED_ITEM_SHARE = "feed_item_share_component";
    public static final String ACTION_ACTIVITY_LOG = "activity_log";
    public static final String ACTION_BLOCK = "block";
    public static final String ACTION_PULL_TO_REFRESH = "pull_to_refresh";
    public static final String ACTION_FOLLOW = "follow";
    public static final String ACTION_UNFOLLOW = "unfollow";
    public static final String ACTION_COMMENT = "comment";
    public static final String ACTION_FEED_OPEN_FROM = "feed_open_from";
    public static final String METRIC_MAX_MEMORY = "max_memory";
    /**
     * Supplies the starting value of sAllowed, so with false every send before enableAnalytics is
     * queued rather than pushed.
     */
    private static final boolean DEBUG = false;
    private static final boolean GTM_DEBUG = false;
    public static final String ACTION_FOLLOW_FIND_CLICK = "follow_find_click";
    public static final String ACTION_USERTAG_CLICK = "usertag_click";
    public static final String ACTION_HASHTAG_CLICK = "hashtag_click";
    public static final String ACTION_IMAGE_DRAGGED = "image_dragged";
    public static final String ACTION_PROFILE_SHARE = "profile_share";
    public static final String ACTION_FIND_CLICK = "find_click";
    public static final String ACTION_LAYER_MENU = "layer_menu";

    public static final String ACTION_PROFILE_INFO_CHANGED = "profile_info_changed";
    public static final String ACTION_PROFILE_INFO_UPLOAD = "profile_info_upload";
    public static final String ACTION_PROFILE_INFO_EDITOR = "profile_info_editor";
    public static final String METRIC_COMMUNITY_RULES = "community_rules_time";

    public static final String ACTION_COLLAB_LIST = "collab_list";
    public static final String ACTION_COLLAB_FOLLOW = "collab_follow";
    public static final String ACTION_COLLAB_FOLLOW_RESULT = "collab_follow_result";
    public static final String ACTION_COLLAB_UNFOLLOW = "collab_unfollow";
    public static final String ACTION_COLLAB_UNFOLLOW_RESULT = "collab_unfollow_result";
    public static final String ACTION_COLLAB_CREATE_NEW_FROM_ORIG = "create_collab_from_orig";

    public static final String ACTION_FB_CONTENT_DOWNLOAD_AD = "facebook_content_download_ad";
    public static final String ACTION_ADMOB_REWARDED_CONTENT_DOWNLOAD_AD = "admob_rewarded_content_download_ad";
    public static final String ACTION_FB_FEED_AD = "facebook_feed_ad";
    public static final String ACTION_ADMOB_FEED_AD = "admob_feed_ad";
    public static final String ACTION_INTRODUCTION_SCREEN = "introduction_screen";

    public static final String ACTION_INTRODUCTION_SCREEN_SWIPE = "introduction_screen_swipe";

    public static final String ACTION_SKETCH_SIZE = "sketch_size";
    public static final String ACTION_SIZE_CHECK = "size_check";

    public static final String ACTION_SUBSCRIPTION_INFO = "subscription_info";

    /**
     * Debug log verbosity levels
     */
    public static final int LOG_LEVEL_1 = 1;
    public static final int LOG_LEVEL_2 = 2;
    public static final int LOG_LEVEL_3 = 3;
    public static final int LOG_LEVEL_4 = 4;
    public static final int LOG_LEVEL_5 = 5;
    private static final int ANALYTICS_LOG_LEVEL = 5;

    /**
     * Category strings that sEvents maps each name to; the mapped value becomes the first argument
     * of pushEvent and pushTiming.
     */
    private static final String CATEGORY_USAGE = "usage";
    private static final String CATEGORY_SYSTEM = "system";
    private static final String GOOGLE_TAG_MANAGER_ID = "GTM-XXXXXXX";
    /**
     * Read first by every send method; when false, calls are neither pushed nor queued. Only
     * AnalyticsSubscriber.onChange changes it.
     */
    private static boolean sEnabled = true; // always enabled to start with
    /**
     * Becomes true in enableAnalytics and is never reset here, so the queue path is used only
     * before that first call.
     */
    private static boolean sAllowed = DEBUG; // set allowed, if activity launched
                                           // log coming
    private static Context sAppContext;
    private static AnalyticsSubscriber sSubscriber;
    /**
     * Whitelist from event or timing name to category. It is empty until enableAnalytics calls
     * initializeLoggingConfig, which is harmless because sends made before then take the queue
     * path and never look it up.
     */
    private static final Map<String, String> sEvents = new HashMap<String, String>();
    /**
     * A concurrent queue, because callers on any thread may add events while flushEventQueue
     * drains it.
     */
    private static final ConcurrentLinkedQueue<Event> sEventQueue = new ConcurrentLinkedQueue<Event>();

    /**
     * Builds the whitelist used by logEvent and getEventCategory. Clearing first means a second
     * run leaves exactly this set. A repeated key would simply overwrite the earlier category.
     */
    private static void initializeLoggingConfig() {
        sEvents.clear();
        sEvents.put(ACTION_DASHBOARD_MENU, CATEGORY_USAGE);
        sEvents.put(ACTION_DASHBOARD_SHARE, CATEGORY_USAGE);
        sEvents.put(ACTION_DASHBOARD_SETTINGS, CATEGORY_USAGE);
        sEvents.put(ACTION_SKETCH_INTENT, CATEGORY_USAGE);
        sEvents.put(ACTION_EDITOR_LAUNCH_MODE, CATEGORY_USAGE);
        sEvents.put(ACTION_SKETCH_MENU, CATEGORY_USAGE);
        sEvents.put(ACTION_TOOL_SELECTION, CATEGORY_USAGE);
        sEvents.put(ACTION_BRUSH_USE, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_SELECTION, CATEGORY_USAGE);
        sEvents.put(ACTION_IMAGE_EDIT, CATEGORY_USAGE);
        sEvents.put(ACTION_BACKGROUND, CATEGORY_USAGE);
        sEvents.put(ACTION_BACKGROUND_IMAGE, CATEGORY_USAGE);
        sEvents.put(ACTION_BACKGROUND_TEXTURE, CATEGORY_USAGE);
        sEvents.put(ACTION_ADD_TEXT, CATEGORY_USAGE);
        sEvents.put(ACTION_FONT, CATEGORY_USAGE);
        sEvents.put(ACTION_CROP, CATEGORY_USAGE);
        sEvents.put(ACTION_HINT, CATEGORY_USAGE);
        sEvents.put(ACTION_HINT_GOT_IT, CATEGORY_USAGE);
        sEvents.put(ACTION_UPLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_DOWNLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_SYNC_MANUAL, CATEGORY_USAGE);
        sEvents.put(ACTION_SYNC_TRIGGER, CATEGORY_USAGE);
        sEvents.put(ACTION_SYNC_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_LOGIN, CATEGORY_USAGE);
        sEvents.put(ACTION_LOGIN_TRIGGER, CATEGORY_USAGE);
        sEvents.put(ACTION_LOGIN_TRIGGER_SUCCESS, CATEGORY_USAGE);
        sEvents.put(ACTION_LOGIN_QUEUE, CATEGORY_USAGE);
        sEvents.put(ACTION_LOGOUT, CATEGORY_USAGE);
        sEvents.put(ACTION_UNDO, CATEGORY_USAGE);
        sEvents.put(ACTION_NEW_SKETCH, CATEGORY_USAGE);
        sEvents.put(ACTION_NEW_SKETCH_SAVED, CATEGORY_USAGE);
        sEvents.put(ACTION_ACCOUNT_CHANGED, CATEGORY_USAGE);
        sEvents.put(ACTION_TASK_REMOVED, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_PACK_DOWNLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_PACK_DELETE, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_PACK_START_USING, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_PACK_USE, CATEGORY_USAGE);
        sEvents.put(ACTION_BUNDLED_CONTENT_GET, CATEGORY_USAGE);
        sEvents.put(ACTION_BUNDLED_CONTENT_INSTALL, CATEGORY_USAGE);
        sEvents.put(ACTION_CONTENT_DOWNLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_SAVE_DIALOG, CATEGORY_USAGE);
        sEvents.put(ACTION_IMPORT_IMAGE, CATEGORY_USAGE);
        sEvents.put(ACTION_CANVAS_PICKER, CATEGORY_USAGE);
        sEvents.put(ACTION_NETWORK_ACCESS, CATEGORY_USAGE);
        sEvents.put(ACTION_PUBLISH_COLLAB, CATEGORY_USAGE);
        sEvents.put(ACTION_DRAWER_MENU, CATEGORY_USAGE);
        sEvents.put(ACTION_PREMIUM_DOWNLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_ACCOUNT_TYPE, CATEGORY_USAGE);
        sEvents.put(ACTION_SIGN_IN_SELECTION, CATEGORY_USAGE);
        sEvents.put(ACTION_AUTH_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_GOOGLE_AUTH_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_GOOGLE_SIGN_IN_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_TOKEN_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_SNEI_MIGRATE, CATEGORY_USAGE);
        sEvents.put(ACTION_SNEI_AUTH_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_IMPLICIT_LOGIN, CATEGORY_USAGE);
        sEvents.put(ACTION_UPDATE_PROMPT, CATEGORY_USAGE);
        sEvents.put(ACTION_PUBLISH_INFO, CATEGORY_USAGE);
        sEvents.put(ACTION_DASHBOARD_VIEWMODE_MENU, CATEGORY_USAGE);
        sEvents.put(ACTION_DASHBOARD_VIEWMODE_SHARE, CATEGORY_USAGE);
        sEvents.put(ACTION_BETA_SURVEY, CATEGORY_USAGE);
        sEvents.put(ACTION_COLOR_PIPETTE, CATEGORY_USAGE);
        sEvents.put(ACTION_COLOR_PIPETTE_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLABORATION_TICKET, CATEGORY_USAGE);
        sEvents.put(ACTION_CONTENT_OPENED, CATEGORY_USAGE);

        sEvents.put(ACTION_PURCHASE, CATEGORY_USAGE);
        sEvents.put(ACTION_PURCHASE_INIT_BUY, CATEGORY_USAGE);
        sEvents.put(ACTION_PURCHASE_INIT_BUY_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_PURCHASE_DOWNLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_PURCHASE_DOWNLOAD_RESULT, CATEGORY_USAGE);

        sEvents.put(ACTION_PURCHASE_BUY, CATEGORY_USAGE);
        sEvents.put(ACTION_PURCHASE_BUY_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_SUBSCRIPTION_DOWNLOAD_RESULT, CATEGORY_USAGE);

        sEvents.put(ACTION_CONTENT_DISPATCH, CATEGORY_USAGE);
        sEvents.put(ACTION_FOOTER_LINK, CATEGORY_USAGE);
        sEvents.put(ACTION_FOOTER_TEXT_LINK, CATEGORY_USAGE);

        sEvents.put(ACTION_EDITOR_SHARE, CATEGORY_USAGE);
        sEvents.put(ACTION_MESSENGER_SHARE, CATEGORY_USAGE);

        sEvents.put(ACTION_RAINBOW_TOGGLE, CATEGORY_USAGE);
        sEvents.put(ACTION_STICKER_PICKER_START, CATEGORY_USAGE);
        sEvents.put(ACTION_START_IMAGE_CROP, CATEGORY_USAGE);
        sEvents.put(ACTION_AUTOSAVE, CATEGORY_USAGE);
        sEvents.put(ACTION_REQUEST_PERMISSION, CATEGORY_USAGE);
        sEvents.put(ACTION_FEED_VIEWMODE, CATEGORY_USAGE);
        sEvents.put(ACTION_USER_PROFILE, CATEGORY_USAGE);
        sEvents.put(ACTION_REPORT, CATEGORY_USAGE);
        sEvents.put(ACTION_PROFILE_FOLLOW_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_PROFILE_UNFOLLOW_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_COMMENT, CATEGORY_USAGE);
        sEvents.put(ACTION_FEED_CARD_MENU, CATEGORY_USAGE);
        sEvents.put(ACTION_FEED_OPEN_FROM, CATEGORY_USAGE);
        sEvents.put(ACTION_SHARE_DIALOG, CATEGORY_USAGE);
        sEvents.put(ACTION_SHARE_DIALOG_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_PULL_TO_REFRESH, CATEGORY_USAGE);
        sEvents.put(ACTION_FEED_ITEM_SHARE, CATEGORY_USAGE);
        sEvents.put(ACTION_FOLLOW, CATEGORY_USAGE);
        sEvents.put(ACTION_UNFOLLOW, CATEGORY_USAGE);

        sEvents.put(ACTION_WHATS_NEW_INDEX, CATEGORY_USAGE);
        sEvents.put(ACTION_ACTIVITY_LOG, CATEGORY_USAGE);
        sEvents.put(ACTION_BLOCK, CATEGORY_USAGE);
        sEvents.put(ACTION_SYNC_REPAIR, CATEGORY_USAGE);
        sEvents.put(ACTION_BUI_SEND_FAILED, CATEGORY_USAGE);
        sEvents.put(ACTION_PROFILE_SHARE, CATEGORY_USAGE);

        sEvents.put(ACTION_IMAGE_DRAGGED, CATEGORY_USAGE);
        sEvents.put(ACTION_HASHTAG_CLICK, CATEGORY_USAGE);
        sEvents.put(ACTION_USERTAG_CLICK, CATEGORY_USAGE);
        sEvents.put(ACTION_FIND_CLICK, CATEGORY_USAGE);
        sEvents.put(ACTION_FOLLOW_FIND_CLICK, CATEGORY_USAGE);
        sEvents.put(ACTION_LAYER_MENU, CATEGORY_USAGE);

        sEvents.put(ACTION_PROFILE_INFO_UPLOAD, CATEGORY_USAGE);
        sEvents.put(ACTION_PROFILE_INFO_CHANGED, CATEGORY_USAGE);
        sEvents.put(ACTION_PROFILE_INFO_EDITOR, CATEGORY_USAGE);

        sEvents.put(ACTION_COLLAB_LIST, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLAB_FOLLOW, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLAB_FOLLOW_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLAB_UNFOLLOW, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLAB_UNFOLLOW_RESULT, CATEGORY_USAGE);
        sEvents.put(ACTION_COLLAB_CREATE_NEW_FROM_ORIG, CATEGORY_USAGE);

        sEvents.put(ACTION_FB_CONTENT_DOWNLOAD_AD, CATEGORY_USAGE);
        sEvents.put(ACTION_ADMOB_REWARDED_CONTENT_DOWNLOAD_AD, CATEGORY_USAGE);
        sEvents.put(ACTION_FB_FEED_AD, CATEGORY_USAGE);
        sEvents.put(ACTION_WELCOME_LEGAL_TERMS, CATEGORY_USAGE);
        sEvents.put(ACTION_DIALOG_LEGAL_TERMS, CATEGORY_USAGE);
        sEvents.put(ACTION_DIALOG_PERSONAL_DATA, CATEGORY_USAGE);
        sEvents.put(ACTION_INTRODUCTION_SCREEN, CATEGORY_USAGE);
        sEvents.put(ACTION_INTRODUCTION_SCREEN_SWIPE, CATEGORY_USAGE);

        sEvents.put(ACTION_SKETCH_SIZE, CATEGORY_USAGE);
        sEvents.put(ACTION_SIZE_CHECK, CATEGORY_USAGE);
        sEvents.put(ACTION_SUBSCRIPTION_INFO, CATEGORY_USAGE);
        sEvents.put(ACTION_ADMOB_FEED_AD, CATEGORY_USAGE);
        sEvents.put(ACTION_SELECTION_TOOL, CATEGORY_USAGE);
        sEvents.put(ACTION_CREATE_SELECTION, CATEGORY_USAGE);
        // Timings are registered here like events, because sendTiming applies the same logEvent
        // filter and category lookup as sendEvent.
        sEvents.put(METRIC_SKETCH_SAVE_TIME, CATEGORY_SYSTEM);
        sEvents.put(METRIC_SKETCH_LOAD_TIME, CATEGORY_SYSTEM);
        sEvents.put(METRIC_RESOURCE_UPLOAD_TIME, CATEGORY_SYSTEM);
        sEvents.put(METRIC_SKETCH_UPLOAD_TIME, CATEGORY_SYSTEM);
        sEvents.put(METRIC_SKETCH_DOWNLOAD_TIME, CATEGORY_SYSTEM);
        sEvents.put(METRIC_COMMUNITY_RULES, CATEGORY_USAGE);
        sEvents.put(METRIC_MAX_MEMORY, CATEGORY_SYSTEM);

    }

    /**
     * Check if event is configured to be logged based on the event name
     *
     * @param eventName
     * @return true if event is configured to be logged
     */
    private static boolean logEvent(String eventName) {
        // An exact, case-sensitive key match; a null name is never a key here, so it yields false.
        return sEvents.containsKey(eventName);
    }

    private static String getEventCategory(String eventName) {
        // Returns null for an unregistered name. Both callers check logEvent first, so they never
        // pass that null on.
        return sEvents.get(eventName);
    }

    /**
     * A send call captured while collection is not yet allowed. publish replays it through the
     * matching public method, so it faces the sEnabled, sAllowed and whitelist checks that apply
     * at replay time, not at capture time.
     */
    private static abstract class Event {
        public abstract void publish();
    }

    /**
     * Deferred sendActivityStart, keeping only the screen key.
     */
    private static class ActivityStart extends Event {
        final String name;

        public ActivityStart(String name) {
            super();
            this.name = name;
        }

        @Override
        public void publish() {
            sendActivityStart(name);
        }
    }

    /**
     * Deferred three-argument sendEvent. It stores the value too, so a call made through the
     * two-argument overload replays with 0.
     */
    private static class SendEvent extends Event {
        final String event;
        final String label;
        final long value;

        public SendEvent(String event, String label, long value) {
            super();
            this.event = event;
            this.label = label;
            this.value = value;
        }

        @Override
        public void publish() {
            sendEvent(event, label, value);
        }
    }

    /**
     * Deferred sendCAEvent. It keeps the four raw parts, and the action string is rebuilt from
     * them when the call is replayed.
     */
    private static class SendCAEvent extends Event {
        final String caType;
        final String caId;
        final String uaType;
        final String uaLabel;

        public SendCAEvent(String caType, String caId, String uaType,
                String uaLabel) {
            super();
            this.caType = caType;
            this.caId = caId;
            this.uaType = uaType;
            this.uaLabel = uaLabel;
        }

        @Override
        public void publish() {
            sendCAEvent(caType, caId, uaType, uaLabel);
        }
    }

    /**
     * Stores name, duration and the category given to the original call. Its replay goes through
     * sendTiming(name, category, ms).
     */
    private static class SendTiming extends Event {
        final String name;
        final long milliseconds;
        /**
         * Not final and not set by the constructor: sendTiming assigns it right after
         * construction. It stays null for calls made through the two-argument overload.
         */
        String category;

        public SendTiming(String name, long milliseconds) {
            super();
            this.name = name;
            this.milliseconds = milliseconds;
        }

        @Override
        public void publish() {
            sendTiming(name, category, milliseconds);
        }
    }

    private static void setupGtm(Context context) {
    }

    /**
     * One-time switch-on that runs only while sAllowed is false, so later calls do nothing. The
     * order matters: the whitelist must be filled and sAllowed set before the flush. Otherwise
     * replayed sendEvent calls would find no registered names, and flushEventQueue would clear the
     * queue instead of publishing it.
     */
    public static void enableAnalytics(Context context) {
        if (!sAllowed) {
            sAppContext = context.getApplicationContext();
            initializeLoggingConfig();
            setupGtm(context);
            sAllowed = true;
            // Crash log keys are set only if collection is still enabled at this moment. They are
            // not set again if sEnabled later turns true.
            if (sEnabled) { // set crashlytics keys if needed
                CrashUtils.initializeCrashLogKeys(sAppContext);
            }
            // Replays everything captured before this call, in the order it was queued.
            flushEventQueue();
        }
    }

    /**
     * Pushes an app view for the given key. Before enableAnalytics the key is queued, and while
     * disabled it is dropped. Unlike sendEvent, no whitelist check applies to it.
     */
    public static void sendActivityStart(String activityKey) {
        if (sEnabled) {
            if (sAllowed) {
                GaGtmUtils.getInstance().pushAppView(activityKey);
            } else {
                sEventQueue.add(new ActivityStart(activityKey));
            }
        }
    }

    /**
     * Convenience overload that attaches a value of 0.
     */
    public static void sendEvent(String event, String label) {
        sendEvent(event, label, 0);
    }

    /**
     * 'Event' structure works as follows
     * Category, which can group events that should be possible to group together when looking at the data
     * Action, describes what happened
     * Label, Optionally extra information
     * value, long value that can be attached to a certain event
     *
     * @param event
     * @param label
     * @param value
     */
    public static void sendEvent(String event, String label, long value) {
        if (sEnabled) {
            if (sAllowed) {
                // Names missing from sEvents are dropped without any log, and the registered
                // category is sent alongside the action.
                if (logEvent(event)) {
                    GaGtmUtils.getInstance().pushEvent(getEventCategory(event), event, label, value);
                }
            } else {
                // Queued without the whitelist check; that check runs when the SendEvent is
                // replayed after enableAnalytics has filled sEvents.
                sEventQueue.add(new SendEvent(event, label, value));
            }
        }
    }

    /**
     * Same gating as sendEvent. The whitelist category goes first to pushTiming, and the caller's
     * category, which may be null, goes last next to the name.
     */
    public static void sendTiming(String name, String category, long ms) {
        if (sEnabled) {
            if (sAllowed) {
                if (logEvent(name)) {
                    // For example, METRIC_SKETCH_SAVE_TIME with 120 ms and category null pushes
                    // ("system", 120, "sketch_save_time", null).
                    GaGtmUtils.getInstance().pushTiming(getEventCategory(name), ms, name, category);
                }
            } else {
                // Name, duration and category are queued; see SendTiming.
                SendTiming timing = new SendTiming(name, ms);
                timing.category = category;
                sEventQueue.add(timing);
            }
        }
    }

    /**
     * Timing with no caller category; the null also travels through the queue in SendTiming.
     */
    public static void sendTiming(String timedName, long ms) {
        sendTiming(timedName, null, ms);
    }

    /**
     * Forwards the throwable with the current thread only when both flags are set. Exceptions
     * raised before enableAnalytics are not queued and are lost.
     */
    public static void sendException(Throwable ex) {
        if (sEnabled && sAllowed) {
            GaGtmExceptionParser.generateCrash(Thread.currentThread(), ex);
        }
    }

    /**
     * Sends a content event whose action is built from caType and caId. It bypasses the sEvents
     * whitelist, so any non-empty action is pushed.
     */
    public static void sendCAEvent(String caType, String caId, String uaType,
            String uaLabel) {
        if (sEnabled) {
            String action = null;
            // With caType empty the action is just caId. With both present it is, for example,
            // "sticker: 42" for caType "sticker" and caId "42". With caId empty it is caType
            // alone.
            if (StringUtils.isEmpty(caType)) {
                action = caId;
            } else if (StringUtils.isNotEmpty(caId)) {
                action = caType + ": " + caId;
            } else {
                action = caType;
            }

            // When caType and caId are both empty nothing is pushed or queued, even before
            // enableAnalytics.
            if (StringUtils.isNotEmpty(action)) {
                if (sAllowed) {
                    // Here the built action fills the first argument of pushEvent, the slot
                    // sendEvent uses for the category, and uaType fills the second. The value is
                    // always 0.
                    GaGtmUtils.getInstance().pushEvent(action, uaType, uaLabel, 0L);
                } else {
                    // Queues the raw parts, so the same action is rebuilt when the event is
                    // replayed.
                    sEventQueue.add(new SendCAEvent(caType, caId, uaType,
                            uaLabel));
                }
            }
        }
    }

    /**
     * Forwards a handled exception to Crashlytics under the same two-flag gate as sendException;
     * before enableAnalytics it is dropped rather than queued.
     */
    public static void logExceptionToCrashlytics(Throwable ex) {
        if (sEnabled && sAllowed) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * True only after enableAnalytics has run and while the system setting leaves collection
     * enabled.
     */
    public static boolean analyticsAllowed() {
        return  sEnabled && sAllowed;
    }

    /* The GTM listener method */
    private static void onGtmContainerLoaded(boolean result) {
        if (!result) {
            Log.e("Sketch", "[Analytics] Failure loading container");
            return;
        }
    }

    /**
     * Watches the analytics system setting through GaGtmSubscriber and mirrors it into sEnabled.
     */
    private static class AnalyticsSubscriber extends GaGtmSubscriber {

        public AnalyticsSubscriber(Context context)
                throws IllegalArgumentException {
            super(context);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Reads through sAppContext, so it depends on enableAnalytics having stored that
            // context first.
            sEnabled = GaGtmSystemSetting.isSomcGaEnabled(sAppContext);
            // If the setting turned collection off, this flush discards the queue. If it turned
            // collection on after enableAnalytics, anything still queued is published.
            flushEventQueue();
        }

    }

    /**
     * Public and callable at any time. Calling it before enableAnalytics discards everything
     * captured so far, because sAllowed is still false.
     */
    public static void flushEventQueue() {
        if (sEnabled && sAllowed) {
            Event ev;
            // poll removes one event at a time, so events added by other threads during the drain
            // are published in the same loop. Each replay sees sAllowed set and pushes directly
            // instead of re-queuing, which lets the loop end.
            while ((ev = sEventQueue.poll()) != null) {
                ev.publish();
            }
        } else {
            // Collection is disabled or not yet allowed, so anything queued is dropped.
            sEventQueue.clear();
        }
    }

}
