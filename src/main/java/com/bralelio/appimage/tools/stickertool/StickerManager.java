/*
 * Manages sticker packs. It reads installed categories and their stickers from the sticker content
 * provider. It fetches the remote pack list and promotion list over HTTP and keeps file caches of
 * them in the cache dir. It also finds packs that other installed apps ship as checksummed zip
 * assets. Downloaded or bundled zips are unzipped, parsed from their version and meta.json files
 * into Category and Sticker objects, and written back to the provider by addCategory. Asynchronous
 * entry points run on the AsyncTask thread pool and report to listener interfaces on the main
 * thread, while sLastCacheTime, sCacheFileLock and the class-level locks of unwrapDownload and
 * installBundledCategory are the only shared state.
 */
package com.bralelio.appimage.tools.stickertool;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentProvider;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.ContentApiRequest;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.FileUtils;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.HttpUtils;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UCSUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the cache timestamp and the locks are shared by all callers in the
 * process.
 */
public class StickerManager {

    /**
     * Settings key where updateCategoriesToCurrentLocale records the locale string whose names it
     * last wrote to the category table. It is written only after the batch update succeeds.
     */
    public static final String CATEGORY_LANG_PREF = "category_db_lang";

    private static final String PROMOTIONS_CACHE_FILE = "promotions.json";
    private static final String AVAILABLE_CONTENT_CACHE_FILE = "available_content.json";
    private static final String CACHED_LANG_FILE = "available_content_lang";
    /**
     * 900000 ms is 15 minutes. It sets how long a remote category fetch counts as fresh, measured
     * from sLastCacheTime. It is also the age of bundled_content.json after which
     * getBundledCategories rescans installed packages.
     */
    private static final long CACHE_DURATION = 900000L;

    /**
     * Must equal the trimmed contents of the "version" file in an extracted pack, or
     * parseCategory(File, ...) rejects the folder.
     */
    private static final String FORMAT_VERSION = "1.0";
    /**
     * Prefix of the ids of categories built from a plain image folder. Stickers of such a category
     * carry this prefix alone as their category, and updateLastUsedDate checks for exactly that
     * value before inserting a row.
     */
    private static final String FOLDER_ID_PREFIX = "__folder_";
    /**
     * Path relative to the app files dir. Each installed pack lives in a subfolder named by its
     * category id, which deleteCategory removes and updateCategoriesToCurrentLocale scans.
     */
    private static final String STICKER_DIR = "content/stickers/";

    /**
     * Time the last NO_CACHE category load finished. It is static and starts at 0, so the first
     * USE_CACHE load in a process always counts as expired; resetCacheDuration sets it back to 0.
     */
    private static long sLastCacheTime;

    /**
     * Passed through UCSUtils.fromUCS15 in validateStream to get the salt put in front of a pack's
     * hash before the second hashing.
     */
    private static final int[] SALT_ENCODED = {0};

    /**
     * Decoded with UCSUtils.fromUCS15 into the key handed to parseCategory for bundled packs. An
     * "encryption_key" in a pack's meta.json takes precedence over it.
     */
    private static final int[] KEY_ENCODED = {0};

    /**
     * Lock to avoid concurrent read from/write to available content cache JSON-file.
     */
    private static final Object sCacheFileLock = new Object();

    /**
     * Builds one Category per row of the category table, then loads that category's stickers with
     * a separate query. With N categories this makes N+1 provider queries. Afterwards it may raise
     * the stored maximum order index so that addCategory keeps numbering above existing rows.
     */
    public static List<Category> getLocalCategories(Context context) {
        List<Category> categories = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SketchContentProvider.CATEGORY_CONTENT_URI, null, null, null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                final int categoryIdIndex = cursor.getColumnIndex("category_id");
                final int iconUriIndex = cursor.getColumnIndex("icon_uri");
                final int monoIconUriIndex = cursor.getColumnIndex("mono_icon_uri");
                final int bannerUriIndex = cursor.getColumnIndex("banner_image_uri");
                final int bgColorIndex = cursor.getColumnIndex("background_color");
                final int textColorIndex = cursor.getColumnIndex("text_color");
                final int nameIndex = cursor.getColumnIndex("name");
                final int typeIndex = cursor.getColumnIndex("type");
                final int sizeIndex = cursor.getColumnIndex("size");
                final int predefinedIndex = cursor.getColumnIndex("predefined");
                final int keyIndex = cursor.getColumnIndex("key");
                final int attributionTextIndex = cursor.getColumnIndex("attribution_text");
                final int attributionUriIndex = cursor.getColumnIndex("attribution_uri");
                final int attributionImgUriIndex = cursor.getColumnIndex("attribution_image_uri");
                final int orderIndex = cursor.getColumnIndex("order_index");
                final int subscriptionDownload = cursor.getColumnIndex("subscription_download");

                do {
                    String attributionText = cursor.getString(attributionTextIndex);
                    String attributionUri = cursor.getString(attributionUriIndex);
                    String attributionImgUri = cursor.getString(attributionImgUriIndex);
                    Attribution attribution = null;
                    // An attribution is created only when its text or its image URI is non-empty,
                    // so a row holding just an attribution link yields no attribution.
                    if (StringUtils.isNotEmpty(attributionText) ||
                            StringUtils.isNotEmpty(attributionImgUri)) {
                        attribution = new Attribution(attributionText, attributionUri,
                                attributionImgUri);
                    }

                    Category category = new Category(
                            cursor.getString(categoryIdIndex),
                            null,
                            cursor.getString(iconUriIndex),
                            cursor.getString(monoIconUriIndex),
                            cursor.getString(bannerUriIndex),
                            cursor.getString(bgColorIndex),
                            cursor.getString(textColorIndex),
                            cursor.getString(nameIndex),
                            cursor.getString(typeIndex),
                            null,
                            cursor.getString(keyIndex),
                            null,
                            cursor.getLong(sizeIndex),
                            cursor.getInt(predefinedIndex) == 1,
                            false,
                            false,
                            false,
                            0,
                            attribution,
                            cursor.getInt(orderIndex),
                            false,
                            false,
                            cursor.getInt(subscriptionDownload) == 1
                    );

                    // Must run after the Category is built, because the sticker query uses its id
                    // and every sticker copies its encryption key.
                    initCategoryStickers(context, category);
                    categories.add(category);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only the first returned row's order index is compared. With no rows the value stays 0,
        // which never exceeds the stored value, whose default is 1 and which is only ever raised,
        // so nothing is written.
        int maxOrderIndex = 0;
        if (categories.size() > 0) {
            maxOrderIndex = categories.get(0).getOrderIndex();
        }

        if (maxOrderIndex > getMaxOrderIndex(context)) {
            setMaxOrderIndex(context, maxOrderIndex);
        }

        return categories;
    }

    /**
     * Same column mapping as getLocalCategories, but for the single row whose category_id equals
     * id. It skips attribution and leaves the stored maximum order index untouched. Returns null
     * when no row matches.
     */
    public static Category getLocalCategory(Context context, String id) {
        Category category = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SketchContentProvider.CATEGORY_CONTENT_URI, null,
                    "category_id" + "=?", new String[] {id}, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int categoryIdIndex = cursor.getColumnIndex("category_id");
                final int iconUriIndex = cursor.getColumnIndex("icon_uri");
                final int monoIconUriIndex = cursor.getColumnIndex("mono_icon_uri");
                final int bannerUriIndex = cursor.getColumnIndex("banner_image_uri");
                final int bgColorIndex = cursor.getColumnIndex("background_color");
                final int textColorIndex = cursor.getColumnIndex("text_color");
                final int nameIndex = cursor.getColumnIndex("name");
                final int typeIndex = cursor.getColumnIndex("type");
                final int sizeIndex = cursor.getColumnIndex("size");
                final int predefinedIndex = cursor.getColumnIndex("predefined");
                final int keyIndex = cursor.getColumnIndex("key");
                final int orderIndex = cursor.getColumnIndex("order_index");
                final int subscriptionDownload = cursor.getColumnIndex("subscription_download");

                category = new Category(
                        cursor.getString(categoryIdIndex),
                        null,
                        cursor.getString(iconUriIndex),
                        cursor.getString(monoIconUriIndex),
                        cursor.getString(bannerUriIndex),
                        cursor.getString(bgColorIndex),
                        cursor.getString(textColorIndex),
                        cursor.getString(nameIndex),
                        cursor.getString(typeIndex),
                        null,
                        cursor.getString(keyIndex),
                        null,
                        cursor.getLong(sizeIndex),
                        cursor.getInt(predefinedIndex) == 1,
                        false,
                        false,
                        false,
                        0,
                        null,
                        cursor.getInt(orderIndex),
                        false,
                        false,
                        cursor.getInt(subscriptionDownload) == 1
                );

                initCategoryStickers(context, category);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return category;
    }

    /**
     * On a pool thread, stamps last_used_date with the current time on the sticker row that
     * matches both sticker id and category. Unmatched pairs from any other category are dropped
     * silently.
     */
    public static void updateLastUsedDate(final Context context, final String categoryId,
                                          final String stickerId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues values = new ContentValues();
                values.put("last_used_date", System.currentTimeMillis());
                String selection = "content_id" + "=?" + " AND " + "category" + "=?";
                int numUpdated = context.getContentResolver().update(SketchContentProvider.CONTENT_URI, values,
                        selection, new String[] {stickerId, categoryId});
                // Zero updated rows plus a category equal to FOLDER_ID_PREFIX means a sticker from
                // createCategoryFromFolder. It gets a new row whose id, preview and content URIs
                // are all the sticker id (its file URI), so it can show up in the recent list.
                if (numUpdated == 0) {
                    // Item is from a folder category. Add it to DB
                    if (categoryId.equals(FOLDER_ID_PREFIX)) {
                        // The values object already holds last_used_date from the update attempt,
                        // so the inserted row carries the timestamp as well.
                        values.put("category", categoryId);
                        values.put("content_id", stickerId);
                        values.put("preview_uri", stickerId);
                        values.put("content_uri", stickerId);
                        context.getContentResolver().insert(SketchContentProvider.CONTENT_URI, values);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a category whose icon is a bundled drawable, filled with stickers from the
     * recent-content URI in the order the provider returns them.
     */
    public static Category getRecentCategory(Context context, int size) {
        // Builds an android.resource URI from the drawable's resource id. loadImageFromUri decodes
        // such URIs through the content resolver instead of downloading them.
        Uri imageUri = Uri.parse("android.resource://com.bralelio.appimage/drawable/" +
                R.drawable.ic_recent_sticker);
        Category category = new Category(imageUri.toString());

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SketchContentProvider.RECENT_CONTENT_URI, null, null,
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int contentIdIndex = cursor.getColumnIndex("content_id");
                final int categoryIndex = cursor.getColumnIndex("category");
                final int contentUriIndex = cursor.getColumnIndex("content_uri");
                final int previewUriIndex = cursor.getColumnIndex("preview_uri");
                final int lastUsedDateIndex = cursor.getColumnIndex("last_used_date");
                final int keyIndex = cursor.getColumnIndex("key");

                // The first row is added before the counter is checked. With size 3, the
                // decrements give 2, 1, then 0, so three stickers are added. With size 0 or 1,
                // exactly one sticker is added whenever a row exists.
                int counter = size;
                do {
                    Sticker sticker = new Sticker(cursor.getString(contentIdIndex),
                            cursor.getString(categoryIndex), cursor.getString(contentUriIndex),
                            cursor.getString(previewUriIndex), cursor.getString(keyIndex),
                            cursor.getLong(lastUsedDateIndex));
                    category.addSticker(sticker);
                } while (cursor.moveToNext() && --counter > 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return category;
    }

    /**
     * The category id is the prefix followed by the directory path, and folderTag is used as both
     * icon and small icon. A missing directory or one with no matching files gives an empty
     * category. Each .png or .jpg file becomes a sticker whose id, content and preview are its
     * file URI and whose date is the file's modification time.
     */
    public static Category createCategoryFromFolder(String folderTag, File categoryDir,
                                                    String returnTarget) {
        Category category;
        String id = FOLDER_ID_PREFIX + categoryDir.toString();
        String imageUri = folderTag;
        category = new Category(id, null, imageUri, imageUri,
                null, returnTarget, null, null, null, null, null, null,
                0, false, false, false, false, 0, null, 0, true, false, false);
        if (categoryDir.exists() && categoryDir.isDirectory()) {
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Lowercasing with Locale.US keeps the extension check independent of the
                    // device locale; in Turkish, for example, "I" would not lowercase to "i".
                    filename = filename.toLowerCase(Locale.US);
                    return (filename.endsWith(".png") ||
                            filename.endsWith(".jpg"));
                }
            };
            File[] files = categoryDir.listFiles(fileFilter);
            // listFiles returns null on an I/O error or when the path is not a directory, so that
            // case simply adds no stickers.
            if (files != null) {
                for (File file : files) {
                    String uri = file.toURI().toString();
                    Sticker sticker = new Sticker(uri, FOLDER_ID_PREFIX, uri, uri, null, file
                            .lastModified());
                    category.addSticker(sticker);
                }
            }
        }
        return category;
    }

    /**
     * Makes two queries. The first reads the category's key, which stays null if the category row
     * is missing. The second reads the sticker row by category and content id. Returns null when
     * no sticker row matches, even if the category exists.
     */
    public static Sticker getSticker(Context context, String categoryId,
                                     String stickerId) {
        Sticker sticker = null;
        String key = null;

        Cursor cursor = null;
        try {
            // First get encryption key for current category.
            cursor = context.getContentResolver().query(SketchContentProvider.CATEGORY_CONTENT_URI,
                    new String[] {"key"}, "category_id" + "=?", new String[] {categoryId},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                key = cursor.getString(cursor.getColumnIndex("key"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The same cursor variable is reused after the first cursor was closed in the finally
        // block above.
        try {
            // Get sticker.
            String selection = "category" + "=?" + " AND " + "content_id" + "=?";
            cursor = context.getContentResolver().query(SketchContentProvider.CONTENT_URI, null, selection,
                    new String[] {categoryId, stickerId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int contentIdIndex = cursor.getColumnIndex("content_id");
                final int contentUriIndex = cursor.getColumnIndex("content_uri");
                final int previewUriIndex = cursor.getColumnIndex("preview_uri");
                final int lastUsedDateIndex = cursor.getColumnIndex("last_used_date");
                sticker = new Sticker(
                        cursor.getString(contentIdIndex),
                        categoryId,
                        cursor.getString(contentUriIndex),
                        cursor.getString(previewUriIndex),
                        key,
                        cursor.getLong(lastUsedDateIndex));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sticker;
    }

    /**
     * Appends every sticker row of the given category to it, passing the category's id and
     * encryption key to each Sticker. The category must therefore already carry both.
     */
    private static void initCategoryStickers(Context context,
                                             Category c) {
        Cursor stickerCursor = null;
        try {
            stickerCursor = context.getContentResolver().query(SketchContentProvider.CONTENT_URI, null,
                    "category" + "=?", new String[] {c.getId()}, null);
            if (stickerCursor != null && stickerCursor.moveToFirst()) {
                final int contentIdIndex = stickerCursor.getColumnIndex("content_id");
                final int contentUriIndex = stickerCursor.getColumnIndex("content_uri");
                final int previewUriIndex = stickerCursor.getColumnIndex("preview_uri");
                final int lastUsedDateIndex = stickerCursor.getColumnIndex("last_used_date");
                do {
                    Sticker sticker = new Sticker(
                            stickerCursor.getString(contentIdIndex),
                            c.getId(),
                            stickerCursor.getString(contentUriIndex),
                            stickerCursor.getString(previewUriIndex),
                            c.getEncryptionKey(),
                            stickerCursor.getLong(lastUsedDateIndex));
                    c.addSticker(sticker);
                } while (stickerCursor.moveToNext());
            }
        } finally {
            if (stickerCursor != null) {
                stickerCursor.close();
            }
        }
    }

    /**
     * Load categories from remote.
     *
     * @param context The context.
     * @param listener The listener that will be called when categories finishes loading.
     * @param cachePolicy How the cache should be handled.
     */
    public static void loadRemoteCategories(final Context context,
                                            final CategoryLoadListener listener,
                                            final CachePolicy cachePolicy) {
        // NO_CACHE goes to the network and rewrites the cache files. Both other policies only read
        // the cache file. The cache read can return null when the cached language differs, so an
        // ONLY_CACHE listener may receive null.
        new AsyncTask<Void, Void, List<Category>>() {
            @Override
            protected List<Category> doInBackground(Void... params) {
                if (cachePolicy == CachePolicy.NO_CACHE) {
                    return getRemoteCategories(context);
                }
                return getCachedRemoteCategories(context);
            }

            @Override
            protected void onPostExecute(List<Category> categories) {
                if (cachePolicy == CachePolicy.ONLY_CACHE) {
                    // We are only using the cache, we will not fetch anything..
                    listener.onCategoriesLoaded(categories, true);
                } else if (cachePolicy == CachePolicy.NO_CACHE) {
                    // We have no cache, we have fetched a new list from the server so we use it.
                    listener.onCategoriesLoaded(categories, true);

                    // Since we've fetched we roll out the cache time.
                    sLastCacheTime = System.currentTimeMillis();
                } else if (cachePolicy == CachePolicy.USE_CACHE) {
                    // We are looking for items to present in the array. For simplicity we
                    // handle it the same way if there is a cache file, even if it is
                    // empty for some reason.

                    boolean expired = cacheExpired();
                    if (!expired) {
                        // The cache has not expired, so we use the value from the cache.
                        boolean complete = categories != null && !categories.isEmpty();
                        listener.onCategoriesLoaded(categories, complete);
                    } else {
                        // The cache has expired. For now, we just want to return what we got. If
                        // any changes it will be reflected when we have gotten the fresh data.
                        listener.onCategoriesLoaded(categories, false);
                    }

                    // This starts a second load with NO_CACHE, so under USE_CACHE the listener may
                    // be called twice. The first call passes the cached list, with complete false
                    // if expired. The second call passes the fresh list with complete true.
                    if (expired || categories == null || categories.isEmpty()) {
                        // The cache has expired, is corrupt or does not exist. We want to
                        // fetch the items from remote.
                        loadRemoteCategories(context, listener, CachePolicy.NO_CACHE);
                    }
                }
            }

            // Worked case: with sLastCacheTime 0, 0 + 900000 is below any current time, so the
            // cache is expired. After a fetch that ends at time t, it stays fresh until t +
            // 900000.
            private boolean cacheExpired() {
                // The cache is considered expired once the cache duration has passed since the
                // last fetch.
                return sLastCacheTime + CACHE_DURATION < System.currentTimeMillis();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Load bundled categories.
     *
     * @param context The context.
     * @param listener The listener that will be called when categories finishes loading.
     */
    public static void loadBundledCategories(final Context context,
                                             final CategoryLoadListener listener) {
        // Passes useCache false, so getBundledCategories returns the cached list while
        // bundled_content.json is under 15 minutes old and rescans installed packages otherwise.
        // The listener always gets complete true.
        new AsyncTask<Void, Void, List<Category>>() {
            @Override
            protected List<Category> doInBackground(Void... params) {
                return getBundledCategories(context, null, false);
            }

            @Override
            protected void onPostExecute(List<Category> categories) {
                listener.onCategoriesLoaded(categories, true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Load bundled category.
     *
     * @param context The context.
     * @param packageName Package name to identify bundled category.
     * @param listener The listener that will be called when categories finishes loading.
     */
    public static void loadBundledCategory(final Context context,
                                           final String packageName,
                                           final CategoryLoadListener listener) {
        // The background task uses the application context rather than the caller's context.
        final Context applicationContext = context.getApplicationContext();
        new AsyncTask<Void, Void, Category>() {
            @Override
            protected Category doInBackground(Void... params) {
                List<String> packageNames = new ArrayList<>();
                // Passing useCache true forces a rescan, which fills packageNames in step with the
                // returned categories, so index i names the app that ships category i.
                List<Category> bundledCategories =
                        getBundledCategories(applicationContext, packageNames, true);

                // The size check guards that alignment. If the lists are empty or differ in
                // length, the task returns null and the listener is not called.
                if (!bundledCategories.isEmpty() &&
                        bundledCategories.size() == packageNames.size()) {
                    for (int i = 0; i < packageNames.size(); i++) {
                        // The first pack from the matching package wins; any further packs from
                        // the same app are not looked at.
                        if (packageName.equals(packageNames.get(i))) {
                            Category bundledCategory = bundledCategories.get(i);
                            // Category might have been updated, try to load it.
                            Category category =
                                    getLocalCategory(applicationContext, bundledCategory.getId());
                            // A copy already installed in the provider is preferred over the
                            // stripped preview extracted into the cache.
                            if (category != null) {
                                return category;
                            }
                            return bundledCategory;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Category category) {
                if (listener != null && category != null) {
                    listener.onCategoriesLoaded(Collections.singletonList(category), true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadPromotionsForNotification(final Context context,
                                                     final PromotionsLoadListener listener) {
        new AsyncTask<Void, Void, List<Promotion>>() {
            @Override
            protected List<Promotion> doInBackground(Void... params) {
                // Decides which promotions may raise a notification, and as a side effect sets the
                // has_new_content badge flag when the newest remote category differs from the last
                // one seen.
                final long now = System.currentTimeMillis();
                final Settings settings = Settings.getInstance();
                final Set<String> shownPromotions = settings.getStringSet("shown_promotions");
                // Content id of the last category which was available in Promotions tab.
                String lastSeenContentId = settings.getString("last_seen_content_id", "");

                List<Promotion> promotions = getRemotePromotions(context);
                if (promotions == null || promotions.isEmpty()) {
                    return Collections.emptyList();
                }

                // Internal filter, returns true if promotion is valid.
                final CollectionUtils.Predicate<Promotion> filter = new CollectionUtils.Predicate<Promotion>() {
                    @Override
                    public Boolean apply(Promotion promotion) {
                        // A promotion passes only if its action is Notification, it was not shown
                        // before, and now lies strictly between its start and end dates. Its pack
                        // must also not be installed, which costs one provider query per
                        // promotion.
                        return promotion.getAction().equals(Promotion.Action.Notification) &&
                                !shownPromotions.contains(promotion.getId()) &&
                                promotion.getEndDate() > now &&
                                promotion.getStartDate() < now &&
                                getLocalCategory(context, promotion.getPackId()) == null;
                    }
                };

                promotions = CollectionUtils.filter(promotions, filter);
                if (promotions.isEmpty()) {
                    return Collections.emptyList();
                }

                List<Promotion> newPromotions = new ArrayList<>();
                // A second network call. getRemoteCategories also rewrites the available-content
                // cache files, but sLastCacheTime is not changed here.
                List<Category> categories = getRemoteCategories(context);

                // Check if there should be notification badge in Promotions tab.
                long newestContentDate = 0;
                String newestContentId = null;

                // Keyed by pack id, so when two promotions target the same pack the later one in
                // the list replaces the earlier.
                Map<String, Promotion> promotionMap = new HashMap<>();
                for (Promotion promotion : promotions) {
                    promotionMap.put(promotion.getPackId(), promotion);
                }

                for (Category category : categories) {
                    // The comparison is strict, so among categories with equal creation dates the
                    // first one in the list stays newest.
                    if (category.getCreatedDate() > newestContentDate) {
                        newestContentDate = category.getCreatedDate();
                        newestContentId = category.getId();
                    }

                    // Promotions whose pack is missing from the remote category list are dropped.
                    // The survivors take the category's icon, since the promotions JSON carries
                    // none.
                    if (promotionMap.containsKey(category.getId())) {
                        Promotion promotion = promotionMap.get(category.getId());
                        promotion.setIconUri(category.getIconUri());
                        newPromotions.add(promotion);
                    }
                }

                // Sorting by ascending age puts the newest start date first. With now 1000, a
                // start of 900 (age 100) sorts before a start of 500 (age 500).
                Collections.sort(newPromotions, new Comparator<Promotion>() {
                    @Override
                    public int compare(Promotion lhs, Promotion rhs) {
                        long age1 = now - lhs.getStartDate();
                        long age2 = now - rhs.getStartDate();
                        return (age1 < age2) ? -1 : ((age1 == age2) ? 0 : 1);
                    }
                });

                // Set badge for Promotions tab if the newest category on the available content
                // list differs from the last seen one.
                if (!lastSeenContentId.equals(newestContentId)) {
                    // When the remote list is empty, newestContentId stays null. lastSeenContentId
                    // defaults to "" and never equals null, so the flag is set in that case too.
                    settings.setBool("has_new_content", true);
                }

                return newPromotions;
            }

            @Override
            protected void onPostExecute(List<Promotion> promotions) {
                if (listener != null) {
                    listener.onPromotionsLoaded(promotions);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocks the calling thread on a network request for one pack. Returns null on a transport
     * error, a non-success status, missing JSON or a parse error.
     */
    public static Category loadRemoteCategory(String id) {
        try {
            ContentApiRequest request = new ContentApiRequest(HttpApiRequest.Method.GET,
                    "packs/" + id);
            HttpApiRequest.Response response = request.execute();
            if (response.isSuccess() && response.json != null) {
                return parseCategory(response.json);
            }
        } catch (IOException | InvalidTokenError | JSONException e) {
            Log.e("Sketch", "Error loading remote category", e);
        }
        return null;
    }

    public static Bitmap loadCategoryIcon(Context context, Category category) {
        return loadImageFromUri(context, category.getId(), category.getIconUri(), ImageType.ICON);
    }

    /**
     * Decodes with sizeX as a size hint, then hands the bitmap to ImageUtils.getScaledBitmap with
     * both target sizes and START mode. Returns null when decoding fails.
     */
    public static Bitmap loadCategoryBanner(Context context, Category category,
                                            int sizeX, int sizeY) {
        Bitmap scaledBitmap = null;
        Bitmap bitmap = loadImageFromUri(context, category.getId(), category.getBannerUri(),
                                         ImageType.BANNER, sizeX);
        if (bitmap != null) {
            scaledBitmap = ImageUtils.getScaledBitmap(bitmap, sizeX, sizeY, ImageUtils.ScaleMode.START);
        }
        return scaledBitmap;
    }

    public static Bitmap loadPromotionIcon(Context context, Promotion promotion) {
        return loadImageFromUri(context, promotion.getId(), promotion.getIconUri(), ImageType.ICON);
    }

    public static Bitmap loadPromotionBanner(Context context,
                                             Promotion promotion) {
        return loadImageFromUri(context, promotion.getId(), promotion.getBannerUri(),
                                ImageType.BANNER);
    }

    /**
     * Loads only when the attribution has an image URI with a scheme. A relative or missing URI
     * returns null without touching the image cache.
     */
    public static Bitmap loadAttributionImage(Context context,
                                              Category category) {
        Attribution attribution = category.getAttribution();
        Uri attributionImageUri = attribution != null ? attribution.getImageUri() : null;
        if (attributionImageUri != null && attributionImageUri.getScheme() != null) {
            return loadImageFromUri(context, category.getId(), attribution.getImageUri(),
                                    ImageType.ATTRIBUTION);
        }
        return null;
    }

    /**
     * Updates all predefined categories with correct language if necessary.
     *
     * @param context The context.
     */
    public static void updateCategoriesToCurrentLocale(final Context context) {
        // Renames categories for the current locale. Predefined rows get a string resource; every
        // other row gets the name chosen from its pack's meta.json. All changes go to the provider
        // in one batch.
        new AsyncTask<Void, Void, Void>() {
            private final String[] PROJ = new String[] { "_id", "category_id",
                    "predefined" };

            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver cr = context.getContentResolver();
                String lang = Locale.getDefault().toString();

                Map<String, Integer> idMap = new HashMap<>();

                // Stays -1 when no row is predefined. If several rows are predefined, only the
                // last one's _id is kept.
                int originalId = -1;

                Cursor cursor = cr.query(SketchContentProvider.CATEGORY_CONTENT_URI, PROJ, null, null, null);

                if (cursor != null) {
                    try {
                        int idCol = cursor.getColumnIndex("_id");
                        int hexCodeCol = cursor.getColumnIndex("category_id");
                        int predefinedCol = cursor.getColumnIndex("predefined");
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(idCol);
                            String hexCode = cursor.getString(hexCodeCol);
                            boolean predefined = cursor.getInt(predefinedCol) == 1;

                            if (predefined) {
                                originalId = id;
                            } else {
                                idMap.put(hexCode, id);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                };

                // Folders are named by category id. A folder without meta.json, or whose id has no
                // non-predefined row, is skipped.
                File stickersFolder = new File(context.getFilesDir(), STICKER_DIR);
                File[] folders = stickersFolder.listFiles(fileFilter);

                Uri updateUri = SketchContentProvider.CATEGORY_CONTENT_URI;
                ArrayList<ContentProviderOperation> dbUpdates = new ArrayList<>();

                if (folders != null) {
                    for (File folder : folders) {
                        String hexCode = folder.getName();
                        File meta = new File(folder, "meta.json");
                        if (meta.exists() && idMap.containsKey(hexCode)) {
                            String configData = FileUtils.readFile(meta);
                            if (configData != null) {
                                String updatedName = null;

                                try {
                                    JSONObject configJson = new JSONObject(configData);
                                    JSONArray names = configJson.optJSONArray("name");
                                    // optString returns an empty string when default_name is
                                    // absent, so that empty string can become the new name.
                                    String defaultName = configJson.optString("default_name");

                                    if (names != null) {
                                        String fallbackName = null;
                                        for (int i = 0; i < names.length(); i++) {
                                            JSONObject nameJson = names.getJSONObject(i);
                                            String region = nameJson.getString("region");

                                            // For locale "pt_BR", a region "pt_BR" or "pt-BR"
                                            // matches exactly and ends the search. A region "pt"
                                            // only matches as a prefix and becomes the fallback;
                                            // later prefix matches overwrite earlier ones.
                                            if (lang.equals(region) ||
                                                    lang.equals(region.replace("-", "_"))) {
                                                updatedName = nameJson.getString("value");
                                                break;
                                            }

                                            if (lang.startsWith(region)) {
                                                fallbackName = nameJson.getString("value");
                                            }
                                        }

                                        // Order of choice is exact match, then prefix fallback,
                                        // then default_name.
                                        if (updatedName == null && fallbackName != null) {
                                            updatedName = fallbackName;
                                        } else if (updatedName == null) {
                                            updatedName = defaultName;
                                        }
                                    } else {
                                        updatedName = defaultName;
                                    }

                                    // Each update targets the row by its _id appended to the
                                    // category URI, taken from the map built above.
                                    ContentProviderOperation update = ContentProviderOperation
                                            .newUpdate(ContentUris.withAppendedId(updateUri,
                                                    idMap.get(hexCode)))
                                            .withValue("name", updatedName)
                                            .build();
                                    dbUpdates.add(update);
                                } catch (JSONException e) {
                                    Log.e("Sketch", "Failed to re-read metadata for category");
                                }
                            }
                        }
                    }
                }

                if (originalId > -1) {
                    ContentProviderOperation update = ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(updateUri, originalId))
                            .withValue("name", context.getString(R.string.sticker_pack_original))
                            .build();
                    dbUpdates.add(update);
                }

                try {
                    // Every rename is applied in one batch. The language preference is stored only
                    // if applyBatch returns, so after an exception the old language remains
                    // recorded.
                    cr.applyBatch("com.bralelio.appimage.provider.SketchContent", dbUpdates);
                    Settings.getInstance().setString(CATEGORY_LANG_PREF, lang);
                } catch (RemoteException e) {
                    Log.e("Sketch", "Failed to update database with new names");
                } catch (OperationApplicationException e) {
                    // Ignore
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get remote categories from device cache. Fails silently.
     *
     * @param context The context.
     * @return a list of cached categories.
     */
    private static List<Category> getCachedRemoteCategories(Context context) {
        try {
            File cacheFile = new File(context.getCacheDir(), AVAILABLE_CONTENT_CACHE_FILE);
            File cacheLangFile = new File(context.getCacheDir(), CACHED_LANG_FILE);

            // Both the JSON file and the language file must exist; if either is missing the result
            // is an empty list.
            if (!cacheFile.exists() || !cacheLangFile.exists()) {
                return Collections.emptyList();
            }

            final String data;
            final String language;

            // Reading both files under the lock keeps them from interleaving with
            // getRemoteCategories, which writes the same pair under the same lock.
            synchronized (sCacheFileLock) {
                data = FileUtils.readFile(cacheFile);
                language = FileUtils.readFile(cacheLangFile);
            }

            // Missing data or a locale that differs from the cached one makes this false. The
            // method then returns null rather than an empty list, and callers must handle that.
            boolean isSameLanguage = data != null &&
                    Locale.getDefault().toString().equals(language);

            return isSameLanguage ? parseCategories(new JSONObject(data)) : null;
        } catch (JSONException e) {
            Log.e("Sketch", "Error updating sticker categories", e);
        }

        return Collections.emptyList();
    }

    /**
     * Blocks on a network request for the pack list, asking for both free and paid kinds. Returns
     * an empty list on any failure.
     */
    private static List<Category> getRemoteCategories(Context context) {
        try {
            File cacheFile = new File(context.getCacheDir(), AVAILABLE_CONTENT_CACHE_FILE);
            File cacheLangFile = new File(context.getCacheDir(), CACHED_LANG_FILE);

            ContentApiRequest request = new ContentApiRequest(HttpApiRequest.Method.GET, "packs");
            request.addParam("kinds", "free,paid");
            HttpApiRequest.Response response = request.execute();

            if (response.isSuccess() && response.json != null) {
                // The raw response and the current locale are written under the lock before
                // parsing. The cache therefore holds the response even when parsing then throws
                // and an empty list is returned.
                synchronized (sCacheFileLock) {
                    FileUtils.writeFile(response.json.toString(), cacheFile);
                    FileUtils.writeFile(Locale.getDefault().toString(), cacheLangFile);
                }

                return parseCategories(response.json);
            } else {
                // On a non-success status the cache files are left untouched.
                Log.e("Sketch", "Error fetching stickers. Status = " + response.status);
                return Collections.emptyList();
            }
        } catch (JSONException | IOException | InvalidTokenError e) {
            Log.e("Sketch", "Error loading remote categories", e);
        }

        return Collections.emptyList();
    }

    /**
     * Reads the promotions cache under the shared file lock. A missing file, unreadable data or
     * bad JSON all give an empty list; null data reaches parsePromotions, which also returns an
     * empty list.
     */
    private static List<Promotion> getCachedRemotePromotions(Context context) {
        try {
            File cacheFile = new File(context.getCacheDir(), PROMOTIONS_CACHE_FILE);
            if (cacheFile.exists()) {
                String data;
                synchronized (sCacheFileLock) {
                    data = FileUtils.readFile(cacheFile);
                }
                return parsePromotions(data != null ? new JSONObject(data) : null);
            }
        } catch (JSONException e) {
            Log.e("Sketch", "Error updating promotions from cache", e);
        }

        return Collections.emptyList();
    }

    /**
     * Like getRemotePromotions' category counterpart, it writes the response to the promotions
     * cache before parsing. It returns an empty list on any failure.
     */
    private static List<Promotion> getRemotePromotions(Context context) {
        try {
            File cacheFile = new File(context.getCacheDir(), PROMOTIONS_CACHE_FILE);

            ContentApiRequest request = new ContentApiRequest(HttpApiRequest.Method.GET, "promotions");
            HttpApiRequest.Response response = request.execute();

            if (response.isSuccess() && response.json != null) {
                synchronized (sCacheFileLock) {
                    FileUtils.writeFile(response.json.toString(), cacheFile);
                }
                return parsePromotions(response.json);
            } else {
                Log.e("Sketch", "Error fetching promotions. Status = " + response.status);
            }
        } catch (JSONException | IOException | InvalidTokenError e) {
            Log.e("Sketch", "Error loading remote promotions", e);
        }

        return Collections.emptyList();
    }

    /**
     * Keys read with getString or getLong throw JSONException when absent, and that aborts the
     * caller's whole list. Optional keys fall back to null or false. The remote "icon" fills the
     * icon slot, and the mono icon slot stays null.
     */
    private static Category parseCategory(JSONObject json) throws JSONException {
        Category category = null;
        if (json != null) {
            String id = json.getString("id");
            String imageUri = json.getString("url");
            String smallImageUri = json.getString("icon");
            String bannerUri = json.getString("banner_image");
            String bgColor = json.optString("background_color", null);
            String textColor = json.optString("text_color", null);
            String name = json.getString("name");
            String type = json.getString("type");
            String productId = json.optString("product_id", null);
            String key = json.optString("encryption_key", null);
            String sectionName = json.optString("section_name", null);
            long createDate = json.getLong("created_date");
            long size = json.getLong("size");
            boolean authRequired = json.getBoolean("auth_required");
            boolean purchaseRequired = json.optBoolean("purchase_required", false);
            boolean deprecated = json.optBoolean("deprecated", false);
            Attribution attribution = parseAttribution(json.optJSONObject("attribution"));

            // org.json returns a JSON null as the text "null", so that literal is turned back into
            // a real null for these four fields.
            imageUri = "null".equals(imageUri) ? null : imageUri;
            bannerUri = "null".equals(bannerUri) ? null : bannerUri;
            textColor = "null".equals(textColor) ? null : textColor;
            bgColor = "null".equals(bgColor) ? null : bgColor;

            category = new Category(id, imageUri, smallImageUri, null, bannerUri, bgColor,
                    textColor, name, type, productId, key, sectionName, size, false, authRequired,
                    purchaseRequired, deprecated, createDate, attribution, 0, false, false, false);
        }
        return category;
    }

    /**
     * Parse a category from a folder containing meta data and stickers.
     *
     * @param rootFolder The folder where the category is located.
     * @param key The encryption key of the category.
     * @param size The size of the category.
     * @param bundled If the added category should be treated as part of the app bundle.
     * @param locked If the local category should be locked or not.
     * @return The newly parsed category.
     */
    private static Category parseCategory(File rootFolder, String key, long size, boolean bundled,
                                          boolean locked) throws JSONException {
        // Returns null when the folder, its version file or meta.json is missing, when the version
        // differs from FORMAT_VERSION, or when meta.json is empty. A missing id, type or
        // item_count throws JSONException to the caller.
        if (rootFolder == null || !rootFolder.exists()) {
            return null;
        }

        File versionFile = new File(rootFolder, "version");
        File metaFile = new File(rootFolder, "meta.json");

        if (!versionFile.exists() || !metaFile.exists()) {
            return null;
        }

        String version = FileUtils.readFile(versionFile);
        if (version == null || !version.trim().equals(FORMAT_VERSION)) {
            Log.e("Sketch", "Sticker format version not supported: " + version);
            return null;
        }

        String meta = FileUtils.readFile(metaFile);
        if (StringUtils.isEmpty(meta)) {
            Log.e("Sketch", "Unable to read sticker package");
            return null;
        }

        JSONObject json = new JSONObject(meta);
        String id = json.getString("id");
        String type = json.getString("type");
        // A size in meta.json overrides the passed size, which for downloads is the zip file
        // length.
        size = json.optLong("size", size);

        String url = json.optString("url", null);
        String icon = json.optString("icon", null);
        String smallIcon = json.optString("icon_small", null);
        String monoIcon = json.optString("icon_mono", null);
        String bannerUri = json.optString("banner_image", null);
        String bgColor = json.optString("background_color", null);
        String textColor = json.optString("text_color", null);

        String name = json.optString("default_name");
        JSONArray nameVariants = json.optJSONArray("name");
        if (nameVariants != null) {
            String selectedName = null;
            String currentLanguage = Locale.getDefault().toString();
            String defaultLanguage = null;
            for (int i = 0; i < nameVariants.length(); i++) {
                JSONObject nameVariant = nameVariants.getJSONObject(i);
                String variantLanguage = nameVariant.getString("region");
                // Only an exact match ends the loop. A prefix match is kept as a fallback and
                // overwritten by any later prefix match; when nothing matches, default_name stays.
                if (currentLanguage.equals(variantLanguage) ||
                        currentLanguage.equals(variantLanguage.replace("-", "_"))) {
                    selectedName = nameVariant.getString("value");
                    break;
                } else if (currentLanguage.startsWith(variantLanguage)) {
                    defaultLanguage = nameVariant.getString("value");
                }
            }

            if (selectedName == null) {
                name = defaultLanguage != null ? defaultLanguage : name;
            } else {
                name = selectedName;
            }
        }

        // A key in meta.json overrides the passed key, and this same key is given to every sticker
        // of the pack.
        key = json.optString("encryption_key", key);

        Attribution attribution = parseAttribution(json.optJSONObject("attribution"));
        long createdDate = json.optLong("created_date", 0L);

        // Compose the sticker category paths.
        icon = createUriString(rootFolder, icon);
        // Icon file names are resolved relative to the pack folder into file URIs; empty names
        // give null.
        monoIcon = createUriString(rootFolder, monoIcon);
        // Without its own small icon, the category reuses the mono icon URI, which may be null.
        smallIcon = !StringUtils.isEmpty(smallIcon) ? createUriString(rootFolder, smallIcon) :
                monoIcon;
        // A url from meta.json is kept; otherwise the pack folder's own file URI stands in.
        url = !StringUtils.isEmpty(url) ? url : Uri.fromFile(rootFolder).toString();

        bannerUri = createUriString(rootFolder, bannerUri);

        Category category = new Category(id, url, icon, smallIcon, bannerUri, bgColor, textColor,
                name, type, null, key, null, size, false, false, false, false, createdDate,
                attribution, 0, false, bundled, locked);

        // Compose the sticker paths.
        int count = json.getInt("item_count");
        // Sticker folders are numbered from 1 and zero-padded to the width of item_count. With 12
        // items they are "01" to "12"; with 9 items, "1" to "9". Missing folders and unparseable
        // stickers are skipped, so fewer stickers than item_count can result.
        int namePadSize = String.valueOf(count).length();
        List<Sticker> stickers = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String folderName = String.format(Locale.US, "%0" + namePadSize + "d", i);
            File folder = new File(rootFolder, folderName);
            if (folder.exists()) {
                Sticker sticker = parseSticker(id, key, folder);
                if (sticker != null) {
                    stickers.add(sticker);
                }
            }
        }
        category.addStickers(stickers);

        return category;
    }

    /**
     * Strip a category folder from sticker data.
     *
     * @param rootFolder The root folder for the category.
     */
    private static void stripCategoryFolder(File rootFolder) {
        // Walks the same padded sticker folders as parseCategory, blanks each sticker's "data"
        // entry and deletes that data file, keeping thumbnails. parseSticker then yields a null
        // content URI and getStickerValues skips such stickers, so a stripped pack can be listed
        // but not stored with stickers.
        File metaFile = new File(rootFolder, "meta.json");
        if (!metaFile.exists()) {
            return;
        }

        try {
            String metaData = FileUtils.readFile(metaFile);
            if (StringUtils.isNotEmpty(metaData)) {
                JSONObject json = new JSONObject(metaData);

                int count = json.getInt("item_count");
                int namePadSize = String.valueOf(count).length();
                for (int i = 1; i <= count; i++) {
                    String folderName = String.format(Locale.US, "%0" + namePadSize + "d", i);
                    File folder = new File(rootFolder, folderName);
                    File stickerMetaFile = new File(folder, "meta.json");
                    // Don't continue if there is no sticker.
                    if (!stickerMetaFile.exists()) {
                        continue;
                    }

                    String stickerMetaData = FileUtils.readFile(stickerMetaFile);
                    if (StringUtils.isNotEmpty(stickerMetaData)) {
                        JSONObject stickerJson = new JSONObject(stickerMetaData);

                        // getString throws when "data" is absent, and the catch below then
                        // abandons the remaining stickers.
                        String videoUri = stickerJson.getString("data");
                        // Update sticker data json.
                        stickerJson.put("data", "");

                        // The meta file is rewritten before the data file is deleted, so it no
                        // longer names the file that is about to disappear.
                        FileUtils.writeFile(stickerJson.toString(), stickerMetaFile);
                        if (StringUtils.isNotEmpty(videoUri)) {
                            File videoFile = new File(folder, videoUri);
                            if (videoFile.exists()) {
                                FileUtils.deleteQuietly(videoFile);
                            }
                        }
                    }
                }
            } else {
                Log.e("Sketch", "Failed to strip category folder");
            }
        } catch (JSONException e) {
            Log.e("Sketch", "Failed to strip category folder " + rootFolder, e);
        }
    }

    /**
     * Returns null when meta.json is missing, empty or malformed. thumb and data are resolved
     * against the sticker folder, an empty value gives a null URI, and the last-used date starts
     * at 0.
     */
    private static Sticker parseSticker(String categoryId, String categoryKey, File folder) {
        File stickerFile = new File(folder, "meta.json");
        if (stickerFile.exists()) {
            try {
                String stickerMeta = FileUtils.readFile(stickerFile);
                if (StringUtils.isNotEmpty(stickerMeta)) {
                    JSONObject stickerJson = new JSONObject(stickerMeta);

                    String id = stickerJson.getString("id");
                    String iconUri = stickerJson.getString("thumb");
                    String imageUri = stickerJson.getString("data");

                    iconUri = StringUtils.isEmpty(iconUri) ? null : Uri.fromFile(
                            new File(folder, iconUri)).toString();
                    imageUri = StringUtils.isEmpty(imageUri) ? null : Uri.fromFile(
                            new File(folder, imageUri)).toString();
                    return new Sticker(id, categoryId, imageUri, iconUri, categoryKey, 0L);
                }
            } catch (JSONException e) {
                Log.e("Sketch", "Failed to parse sticker", e);
            }
        }
        return null;
    }

    /**
     * optString yields an empty string for a missing key, and that empty string is kept. Only the
     * literal "null" becomes null.
     */
    private static Attribution parseAttribution(JSONObject json) {
        if (json == null) {
            return null;
        }

        String text = json.optString("text");
        text = "null".equals(text) ? null : text;

        String url = json.optString("url");
        url = "null".equals(url) ? null : url;

        String image = json.optString("image");
        image = "null".equals(image) ? null : image;

        return new Attribution(text, url, image);
    }

    /**
     * Parse categories from remote json object.
     *
     * @param json The json object to parse categories from.
     * @return a list of sticker categories.
     * @throws JSONException Thrown if the provided json object is badly formatted.
     */
    private static List<Category> parseCategories(JSONObject json) throws JSONException {
        // Parse new categories.
        List<Category> categories = new ArrayList<>();
        // A null json gives an empty list. A malformed entry throws and drops the whole list.
        if (json != null) {
            JSONArray jsonArray = json.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject categoryJson = jsonArray.getJSONObject(i);
                categories.add(parseCategory(categoryJson));
            }
        }

        return categories;
    }

    /**
     * Same shape as parseCategories. The action defaults to "notification", and the icon is not
     * part of this JSON; loadPromotionsForNotification fills it in later.
     */
    private static List<Promotion> parsePromotions(JSONObject json) throws JSONException {
        // Parse new promotions.
        List<Promotion> promotions = new ArrayList<>();
        if (json != null) {
            JSONArray jsonArray = json.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject promotionJson = jsonArray.getJSONObject(i);
                String id = promotionJson.getString("id");
                String packId = promotionJson.getString("pack_id");
                String type = promotionJson.getString("type");
                String bannerUri = promotionJson.getString("banner_image");
                String action = promotionJson.optString("action", "notification");
                long startDate = promotionJson.getLong("start_date");
                long endDate = promotionJson.getLong("end_date");

                // JSON null reaches here as the text "null" and is turned back into a real null.
                bannerUri = "null".equals(bannerUri) ? null : bannerUri;

                Promotion promotion = new Promotion(id, type, packId, action, bannerUri, startDate,
                        endDate);
                promotions.add(promotion);
            }
        }

        return promotions;
    }

    /**
     * Runs synchronously. It removes the category row, then the pack's sticker rows, then the pack
     * folder under STICKER_DIR. unwrapDownload and installBundledCategory call it first, so a
     * reinstall starts from an empty state.
     */
    public static void deleteCategory(final Context context, final String id) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(SketchContentProvider.CATEGORY_CONTENT_URI, "category_id" + "=?", new String[] {id});
        cr.delete(SketchContentProvider.CONTENT_URI, "category" + "=?", new String[] {id});

        File dataDirPath = new File(context.getFilesDir(), STICKER_DIR + id + "/");
        FileUtils.deleteRecursively(dataDirPath.toString());
    }

    public static Downloader.Download createDownload(final Context context, final Category category) {
        final Context appContext = context.getApplicationContext();
        Uri uri = category.getUri();
        // Passes a null URL when the category has none; the retry callback may then supply one.
        Downloader.Download download = new Downloader.Download(category.getId(), uri != null ? uri.toString() : null,
                new Downloader.Callback() {
                    @Override
                    public boolean onFileDownloaded(Downloader.Download download, File file) {
                        return unwrapDownload(appContext, category, file);
                    }

                    @Override
                    public String onDownloadRetry(Downloader.Download download, int count) {
                        // A count of 0 proceeds to one retry. Any higher count returns null, which
                        // ends the retries.
                        if (count > 0) {
                            // We only want to retry once.
                            return null;
                        }

                        try {
                            String token = SyncSettingsHelper.getToken();
                            // When the pack needs auth and no token exists, an InvalidTokenError
                            // is recorded on the download and no request is made.
                            if (category.isAuthRequired() && TextUtils.isEmpty(token)) {
                                download.error = new InvalidTokenError(null);
                                return null;
                            }
                            ContentApiRequest request = new ContentApiRequest(
                                    HttpApiRequest.Method.GET, "packs/" + download.id, token);
                            String downloadToken = category.getDownloadToken();
                            // The download token is sent only for packs that require a purchase.
                            if (category.isPurchaseRequired() && StringUtils.isNotEmpty(
                                    downloadToken)) {
                                request.addParam("download_token", downloadToken);
                            }
                            HttpApiRequest.Response response = request.execute();

                            if (response.isSuccess() && response.json != null) {
                                // optString returns an empty string when the response has no "url"
                                // key.
                                return response.json.optString("url");
                            }
                        } catch (IOException | InvalidTokenError e) {
                            Log.e("Sketch", "Fetching sticker category failed on retry.", e);
                            download.error = e;
                        }
                        return null;
                    }
                });
        return download;
    }

    /**
     * Static synchronized locks on the StickerManager class, so this never overlaps with
     * installBundledCategory.
     */
    private synchronized static boolean unwrapDownload(Context context, Category category,
                                                       File file) {
        try {
            deleteCategory(context, category.getId());
            final InAppBilling.Purchase purchase = category.getPurchase();
            // A pack is locked when it requires a purchase and there is either no purchase or a
            // purchase whose state is not 0. A pack that needs no purchase is never locked.
            boolean locked = category.isPurchaseRequired() &&
                    (purchase == null || (purchase != null && purchase.state != 0));
            File destination = new File(context.getFilesDir(),
                    STICKER_DIR + category.getId() + "/");
            // deleteCategory has just removed the previous folder, so the unzip starts from an
            // empty destination.
            FileUtils.unzipFromFile(file, destination);
            // The zip's byte length is the fallback size; a size in meta.json overrides it.
            Category unzippedCategory = parseCategory(destination, category.getEncryptionKey(),
                    file.length(), false, locked);
            if (unzippedCategory == null) {
                return false;
            }
            return addCategory(context, unzippedCategory);
        } catch (IOException | JSONException e) {
            Log.e("Sketch", "Failed to add downloaded sticker pack: " + category.getId(), e);
        } finally {
            // The temporary zip is deleted in every outcome, including success and exceptions.
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    Log.e("Sketch", "Failed to delete downloaded temp: " + file);
                }
            }
        }
        return false;
    }

    /**
     * Reinstalls a bundled pack in full (deleteData false) into the files dir. It looks up the
     * owning package, pack name and checksum in bundled_content.json. Returns null when that file
     * is missing, nothing matches, the checksum fails or storing fails. The existing install is
     * deleted first even if the reinstall then fails.
     */
    public synchronized static Category installBundledCategory(Context context, String id) {
        deleteCategory(context, id);
        File dataDir = new File(context.getFilesDir(), STICKER_DIR + id + "/");
        File bundledJsonFile = new File(context.getCacheDir(), "bundled_content.json");

        if (!bundledJsonFile.exists()) {
            return null;
        }

        try {
            String bundledContentJson = FileUtils.readFile(bundledJsonFile);
            if (StringUtils.isNotEmpty(bundledContentJson)) {
                JSONArray bundledContentArray = new JSONArray(bundledContentJson);
                for (int i = 0; i < bundledContentArray.length(); i++) {
                    JSONObject jsonObject = bundledContentArray.getJSONObject(i);
                    // String.matches treats id as a regular expression that must match the whole
                    // stored id.
                    if (jsonObject.getString("id").matches(id)) {
                        Category category = getBundledPackageCategory(context,
                                jsonObject.getString("package_name"), jsonObject.getString("name"),
                                jsonObject.getString("checksum"), dataDir, false);
                        if (category != null) {
                            if (addCategory(context, category)) {
                                return category;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("Sketch", "Failed to install bundled pack: " + id, e);
        }
        return null;
    }

    /**
     * Writes the category row and one row per sticker that has content. It returns false only when
     * the provider batch throws.
     */
    private static boolean addCategory(Context context, Category category) {
        try {
            ContentValues categoryValues = new ContentValues();
            categoryValues.put("category_id", category.getId());
            categoryValues.put("type", category.getType());
            categoryValues.put("size", category.getSize());
            // With a stored maximum of 5, the new category gets 6 and 6 is stored at once; with
            // nothing stored, the default 1 gives 2. The index is advanced before the inserts, so
            // a failed insert still uses it up.
            int orderIndex = getMaxOrderIndex(context) + 1;
            categoryValues.put("order_index", orderIndex);
            setMaxOrderIndex(context, orderIndex);

            // Non-mandatory fields.
            if (StringUtils.isNotEmpty(category.getEncryptionKey())) {
                categoryValues.put("key", category.getEncryptionKey());
            }
            if (category.getCreatedDate() > 0) {
                // The created date is stored as a decimal string.
                categoryValues.put("created_date", Long.toString(category.getCreatedDate()));
            }

            Uri iconUri = category.getIconUri();
            if (iconUri != null) {
                categoryValues.put("icon_uri", iconUri.toString());
            }

            Uri smallIconUri = category.getSmallIconUri();
            if (smallIconUri != null) {
                // The small icon goes to the mono_icon_uri column, which getLocalCategories reads
                // back into the mono icon slot.
                categoryValues.put("mono_icon_uri", smallIconUri.toString());
            }

            Uri bannerUri = category.getBannerUri();
            if (bannerUri != null) {
                categoryValues.put("banner_image_uri", bannerUri.toString());
            }

            if (category.getBackgroundColor() != null) {
                categoryValues.put("background_color", category.getBackgroundColor());
            }

            if (category.getTextColor() != null) {
                categoryValues.put("text_color", category.getTextColor());
            }

            Attribution attribution = category.getAttribution();
            if (attribution != null) {
                String attributionText = attribution.getText();
                if (StringUtils.isNotEmpty(attributionText)) {
                    categoryValues.put("attribution_text", attributionText);
                }

                Uri attributionUri = attribution.getUri();
                if (attributionUri != null) {
                    categoryValues.put("attribution_uri", attributionUri.toString());
                }

                Uri attributionImageUri = attribution.getImageUri();
                if (attributionImageUri != null) {
                    categoryValues.put("attribution_image_uri", attributionImageUri.toString());
                }
            }

            if (StringUtils.isNotEmpty(category.getName())) {
                categoryValues.put("name", category.getName());
            }

            if (category.isSubscriptionDownload()) {
                categoryValues.put("subscription_download", 1);
            }

            // Stickers are inserted in one batch before the category row. If the batch throws, the
            // category row is never inserted.
            ArrayList<ContentProviderOperation> cpo = new ArrayList<>();

            for (Sticker sticker : category.getStickers()) {
                ContentValues newStickerValues =
                        StickerManager.getStickerValues(sticker, category.getId());
                // Ignore stickers without a content uri.
                if (newStickerValues != null) {
                    cpo.add(ContentProviderOperation
                            .newInsert(SketchContentProvider.CONTENT_URI)
                            .withValues(newStickerValues)
                            .build());
                }
            }

            context.getContentResolver().applyBatch("com.bralelio.appimage.provider.SketchContent", cpo);
            context.getContentResolver().insert(SketchContentProvider.CATEGORY_CONTENT_URI, categoryValues);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("Sketch", "Failed to store category " +
                    category.getId(), e);
            return false;
        }
        return true;
    }

    /**
     * Returns 1 when nothing has been stored yet. The value lives in Settings, and context is not
     * used.
     */
    private static int getMaxOrderIndex(Context context) {
        return Settings.getInstance().getInteger("max_order_index", 1);
    }

    private static void setMaxOrderIndex(Context context, int orderIndex) {
        Settings.getInstance().setInteger("max_order_index", orderIndex);
    }

    /**
     * Ignores a null id or an index of 0 or below without running the runnable. It does not update
     * max_order_index. The runnable runs on the main thread after the update.
     */
    public static void updateOrderIndex(final Context context,
                                        final String id,
                                        final int orderIndex,
                                        final Runnable postExecuteRunnable) {
        if (id == null || orderIndex <= 0) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentValues values = new ContentValues();
                values.put("order_index", orderIndex);

                context.getContentResolver().update(SketchContentProvider.CATEGORY_CONTENT_URI, values,
                        "category_id" + "=?", new String[] {id});
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (postExecuteRunnable != null) {
                    postExecuteRunnable.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the sticker has no content URI, and addCategory then skips it. The preview
     * URI is optional, and last_used_date is left unset.
     */
    private static ContentValues getStickerValues(Sticker sticker, String categoryId) {
        Uri videoUri = sticker.getStickerUri();
        if (videoUri == null) {
            return null;
        }

        ContentValues stickerValues = new ContentValues();
        stickerValues.put("content_id", sticker.getId());
        stickerValues.put("category", categoryId);

        Uri previewUri = sticker.getStickerThumbUri();
        if (previewUri != null) {
            stickerValues.put("preview_uri", previewUri.toString());
        }

        stickerValues.put("content_uri", videoUri.toString());

        return stickerValues;
    }

    /**
     * -1 means no size hint, so the image is decoded at full size.
     */
    private static Bitmap loadImageFromUri(Context context, String id, Uri uri,
                                           ImageType imageType) {
        return loadImageFromUri(context, id, uri, imageType, -1);
    }

    /**
     * Checks a per-type cache file named by id under the cache dir and returns it if it decodes; a
     * cache file that fails to decode is deleted. file and android.resource URIs are decoded
     * directly through the content resolver, not copied into the cache. Any other scheme is
     * downloaded into the cache file, then decoded. A null URI with no usable cache gives null.
     */
    private static Bitmap loadImageFromUri(Context context, String id, Uri uri,
                                           ImageType imageType, int sizeX) {
        File cacheFile;
        switch (imageType) {
            case BANNER:
                cacheFile = new File(context.getCacheDir(), "available_content/banners/" + id);
                break;
            case ATTRIBUTION:
                cacheFile = new File(context.getCacheDir(), "available_content/attributions/" + id);
                break;
            case ICON:
            default:
                cacheFile = new File(context.getCacheDir(), "available_content/thumbs/" + id);
                break;
        }

        if (cacheFile.exists()) {
            Bitmap cachedBitmap = decodeImage(cacheFile.toString(), sizeX);
            if (cachedBitmap != null) {
                return cachedBitmap;
            } else if (cacheFile.exists() && !cacheFile.delete()) {
                Log.e("Sketch", "Could not delete corrupt cached image.");
            }
        }

        File parentFile = cacheFile.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates an
        // existing directory from a real failure.
        if (parentFile == null || (!parentFile.mkdirs() && !parentFile.isDirectory())) {
            Log.e("Sketch", "Failed to create dir: " + cacheFile);
            return null;
        }

        if (uri != null) {
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                return decodeImage(context.getContentResolver(), uri, sizeX);
            }

            if ("android.resource".equals(scheme)) {
                return decodeImage(context.getContentResolver(), uri, sizeX);
            }

            try {
                HttpUtils.get(uri.toString(), cacheFile);
                return decodeImage(cacheFile.toString(), sizeX);
            } catch (IOException e) {
                Log.e("Sketch", "Failed to download " + getImageTypeLogString(imageType) +
                        " for " + id, e);
                // Removes a partly written file so the next call does not find it in the cache.
                if (cacheFile.exists() && !cacheFile.delete()) {
                    Log.e("Sketch", "Could not delete failed download.");
                }
            }
        }
        return null;
    }

    /**
     * A positive sizeX selects scaled decoding. An OutOfMemoryError is caught, logged and reported
     * through Analytics, and null is returned.
     */
    private static Bitmap decodeImage(String fileName, int sizeX) {
        try {
            if (sizeX > 0) {
                return ImageUtils.decodeScaledImage(fileName, sizeX);
            } else {
                return BitmapFactory.decodeFile(fileName);
            }
        } catch (OutOfMemoryError e) {
            Log.e("Sketch", "Failed to load image", e);
            Analytics.logExceptionToCrashlytics(e);
            return null;
        }
    }

    /**
     * Same as the file variant but reads through the content resolver.
     */
    private static Bitmap decodeImage(ContentResolver contentResolver, Uri uri, int sizeX) {
        try {
            return sizeX > 0 ? ImageUtils.decodeScaledImage(contentResolver, uri, sizeX) :
                    ImageUtils.decodeImage(contentResolver, uri);
        } catch (OutOfMemoryError e) {
            Log.e("Sketch", "Failed to load image", e);
            Analytics.logExceptionToCrashlytics(e);
            return null;
        }
    }

    /**
     * Setting 0 makes the next USE_CACHE load treat the cache as expired and fetch again.
     */
    public static void resetCacheDuration() {
        sLastCacheTime = 0;
    }

    /**
     * Return a human readable string for the given image type.
     *
     * @param imageType The type to be readable.
     * @return The human readable string.
     */
    private static String getImageTypeLogString(ImageType imageType) {
        // ICON is also the default for any other value.
        switch (imageType) {
            case BANNER:
                return "banner";
            case ATTRIBUTION:
                return "attribution";
            case ICON:
            default:
                return "thumb";
        }
    }

    /**
     * Scans installed apps for meta-data naming sticker packs and their checksums, extracts each
     * verified, stripped pack into the cache dir, and records them in bundled_content.json. It may
     * instead return that cached list. When bundledPackageNames is given, it is filled in step
     * with the result.
     */
    private static List<Category> getBundledCategories(Context context,
                                                       List<String> bundledPackageNames,
                                                       boolean useCache) {
        List<Category> categories = new ArrayList<>();

        PackageManager pkgManager = context.getPackageManager();
        List<PackageInfo> installedPackages;
        try {
            installedPackages = pkgManager.getInstalledPackages(PackageManager.GET_META_DATA);
        } catch (Exception e) {
            Log.e("Sketch", "Failed to get installed packages", e);
            return categories;
        }

        File bundledContentFile = new File(context.getCacheDir(), "bundled_content.json");
        // Suppose the file was written at time t. At t + 16 minutes this condition sets useCache
        // true and forces a rescan. At t + 5 minutes with useCache false, the cached list is
        // returned.
        if (bundledContentFile.exists() &&
                bundledContentFile.lastModified() + CACHE_DURATION < System.currentTimeMillis()) {
            useCache = true;
        }

        if (bundledContentFile.exists() && !useCache) {
            return getCachedBundledCategories(context);
        }

        // Earlier extractions are deleted so packs from apps that are no longer installed
        // disappear.
        File bundledContentDir = new File(context.getCacheDir(), "bundled_content/");
        if (bundledContentDir.exists()) {
            FileUtils.deleteRecursively(bundledContentDir.getPath());
        }

        JSONArray jsonArray = new JSONArray();
        for (PackageInfo info : installedPackages) {
            // Packages lacking applicationInfo, meta-data or either of the two entries are
            // skipped.
            Bundle metaData = info.applicationInfo != null ? info.applicationInfo.metaData : null;

            String packs = metaData != null ? metaData.getString("sketch_content_packs") : null;
            String checksums = metaData != null ? metaData.getString("sketch_content_checksums") : null;
            if (packs == null || checksums == null) {
                continue;
            }
            // Turns "a, b" into "a,b" and then into ["a", "b"]; only a comma followed by exactly
            // one space is collapsed.
            packs = packs.replaceAll(", ", ",");
            checksums = checksums.replaceAll(", ", ",");

            String[] packNames = packs.split(",");
            String[] packChecksums  = checksums.split(",");
            // Pack names and checksums pair up by position, so a package with unequal counts is
            // skipped entirely.
            if (packNames.length != packChecksums.length) {
                Log.e("Sketch", "Number of packs was " + packNames.length +
                        " but number of checksums was " + packChecksums.length +
                        " from package " + info.packageName);
                continue;
            }
            for (int i = 0; i < packNames.length; i++) {
                File destination = new File(context.getCacheDir(),
                        "bundled_content/" + info.packageName + "/" + packNames[i] + "/");
                // deleteData true strips sticker data, so the cache holds only previews.
                Category category = getBundledPackageCategory(context, info.packageName,
                        packNames[i], packChecksums[i], destination, true);
                if (category != null) {
                    categories.add(category);
                    // One package name per pack, appended together with its category, keeps both
                    // lists aligned.
                    if (bundledPackageNames != null) {
                        bundledPackageNames.add(info.packageName);
                    }

                    try {
                        JSONObject json = new JSONObject();
                        json.put("package_name", info.packageName);
                        json.put("id", category.getId());
                        json.put("name", packNames[i]);
                        json.put("checksum", packChecksums[i]);
                        json.put("size", category.getSize());
                        jsonArray.put(json);
                    } catch (JSONException e) {
                        Log.e("Sketch", "Failed to add json object", e);
                    }
                }
            }
        }

        // The file is written even when it would be an empty array, so calls within the next 15
        // minutes read an empty cached list.
        FileUtils.writeFile(jsonArray.toString(), bundledContentFile);

        return categories;
    }

    /**
     * Get list of bundled categories from previous detection.
     *
     * @param context The context.
     * @return bundled sticker categories.
     */
    private static List<Category> getCachedBundledCategories(Context context) {
        // Rebuilds bundled categories from the entries in bundled_content.json. If that file is
        // missing it falls back to a full rescan. A bad JSON file yields whatever was parsed
        // before the error.
        List<Category> categories = new ArrayList<>();

        File bundledContentFile = new File(context.getCacheDir(), "bundled_content.json");
        if (!bundledContentFile.exists()) {
            return getBundledCategories(context, null, true);
        }

        try {
            String bundledContentJson = FileUtils.readFile(bundledContentFile);
            if (StringUtils.isNotEmpty(bundledContentJson)) {
                JSONArray bundledContentArray = new JSONArray(bundledContentJson);
                for (int i = 0; i < bundledContentArray.length(); i++) {
                    JSONObject jsonObject = bundledContentArray.getJSONObject(i);
                    String packageName = jsonObject.getString("package_name");
                    String packId = jsonObject.getString("name");
                    String checksum = jsonObject.getString("checksum");
                    long packSize = jsonObject.getLong("size");

                    File destination = new File(context.getCacheDir(),
                            "bundled_content/" + packageName + "/" + packId + "/");
                    String key = UCSUtils.fromUCS15(KEY_ENCODED);
                    // Reparses the extracted folder first. If that fails, for example because the
                    // folder was removed, the pack is extracted and verified again.
                    Category bundledCategory = parseCategory(destination, key, packSize, true, false);
                    if (bundledCategory == null) {
                        bundledCategory = getBundledPackageCategory(context, packageName, packId,
                                checksum, destination, true);
                    }

                    if (bundledCategory != null) {
                        categories.add(bundledCategory);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("Sketch", "Badly formatted bundled content JSON-file", e);
        }

        return categories;
    }

    /**
     * Opens <packId>.zip from the other app's assets, checks its checksum, unzips it to the
     * destination, strips it when deleteData is set, and parses it. Returns null on a checksum
     * mismatch, an unknown package, an I/O error or bad JSON.
     */
    private static Category getBundledPackageCategory(Context context, String packageName,
                                                      String packId, String checksum,
                                                      File destination, boolean deleteData) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            AssetManager assets = res.getAssets();

            InputStream checksumStream = null;
            InputStream valueStream = null;

            byte[] buffer = new byte[4096];

            Category category = null;
            String fileName = packId + ".zip";
            try {
                // The first stream is fully consumed by hashing and closed by sha256. A second
                // stream is opened for the unzip because an asset stream cannot be rewound.
                checksumStream = assets.open(fileName);
                // On a mismatch an analytics event is sent and nothing is extracted.
                if (!validateStream(checksumStream, buffer, checksum)) {
                    Analytics.sendEvent("bundled_content_get", "FAILED: checksum mismatch of " +
                            packId + " from package " + packageName);
                    return null;
                }

                valueStream = assets.open(fileName);
                FileUtils.unzipFromStream(valueStream, destination);

                if (deleteData) {
                    stripCategoryFolder(destination);
                }

                // The size comes from the asset's file descriptor.
                // AssetFileDescriptor.UNKNOWN_LENGTH (-1) is stored as 0.
                AssetFileDescriptor fd = assets.openFd(fileName);
                long size = fd.getLength();
                fd.close();
                if (size == -1) {
                    size = 0;
                }

                String key = UCSUtils.fromUCS15(KEY_ENCODED);
                category = parseCategory(destination, key, size, true, false);
                if (category == null) {
                    // This should not happen, log it for debugging.
                    Analytics.sendEvent("bundled_content_get", "FAILED: parsing of " + packId +
                            " from package " + packageName);
                }
            } catch (IOException e) {
                Log.e("Sketch", "Unknown package ", e);
            } catch (JSONException e) {
                Log.e("Sketch", "Badly encoded category " + packId + " from package " +
                        packageName);
            } finally {
                // closeQuietly runs on both streams, including the one hashing already closed and
                // any left null.
                FileUtils.closeQuietly(checksumStream);
                FileUtils.closeQuietly(valueStream);
            }

            return category;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Sketch", "Unknown package " + packageName, e);
        }
        return null;
    }

    /**
     * Hashes the stream bytes to hex SHA-256, puts the decoded salt in front, and hashes that text
     * again. The result is compared with checksum through String.matches, which needs a full
     * match. A null stream, an empty checksum, a failed hash or an empty salt all give false.
     */
    private static boolean validateStream(InputStream stream, byte[] buffer, String checksum) {
        if (stream != null && StringUtils.isNotEmpty(checksum)) {
            String encodedStream = sha256(stream, buffer);
            String salt = UCSUtils.fromUCS15(SALT_ENCODED);

            String encodedData = null;
            if (StringUtils.isNotEmpty(encodedStream) && StringUtils.isNotEmpty(salt)) {
                String saltedStream = salt + encodedStream;
                encodedData = sha256(saltedStream);
            }

            // Compare the generated hash with the checksum string.
            return StringUtils.isNotEmpty(encodedData) && encodedData.matches(checksum);
        }
        return false;
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes of data. Returns null if the digest is unavailable.
     */
    private static String sha256(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(data.getBytes(Charset.forName("UTF-8")));
            return toHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("Sketch", "Unable to use SHA256 digest", e);
        }
        return null;
    }

    /**
     * Reads the stream in chunks the size of buffer and always closes it. Returns null on an I/O
     * error or a missing digest.
     */
    private static String sha256(InputStream stream, byte[] buffer) {
        if (stream != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    messageDigest.update(buffer, 0, read);
                }
                return toHexString(messageDigest.digest());
            } catch (IOException | NoSuchAlgorithmException e) {
                Log.e("Sketch", "Failed to encode using SHA256 digest", e);
            } finally {
                FileUtils.closeQuietly(stream);
            }
        }
        return null;
    }

    /**
     * Two lowercase hex digits per byte, with a leading zero when needed. 0x0a becomes "0a" and
     * byte -1 masks to 255, giving "ff"; a SHA-256 digest becomes 64 characters.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            int value = b & 0xff;
            if (value < 0x10) {
                builder.append('0');
            }
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }

    /**
     * Resolves fileName against the pack folder into a file URI string; an empty or null name
     * gives null.
     */
    private static String createUriString(File rootFolder, String fileName) {
        return StringUtils.isEmpty(fileName) ? null :
                Uri.fromFile(new File(rootFolder, fileName)).toString();
    }

    /**
     * complete is false when another call may follow with fresher data, which happens under
     * USE_CACHE.
     */
    public interface CategoryLoadListener {
        void onCategoriesLoaded(List<Category> categories, boolean complete);
    }

    public interface PromotionsLoadListener {
        void onPromotionsLoaded(List<Promotion> promotions);
    }

    /**
     * Selects where loadRemoteCategories reads from and whether it fetches. Only NO_CACHE updates
     * sLastCacheTime.
     */
    public enum CachePolicy {
        /** Don't use the local cache, it will use the remote API. */
        NO_CACHE,
        /**
         * Use the local cache. If to old it will still return the items, but it will use the remote
         * API to update the cache.
         */
        USE_CACHE,
        /** Only use the cached data. This guarantees a lack of network request but can show
         * to old data.
         */
        ONLY_CACHE
    }

    /**
     * Picks the cache subfolder and the log label for an image.
     */
    private enum ImageType {
        ICON,
        BANNER,
        ATTRIBUTION
    }
}
