/*
 * Loads category icons as Bitmaps through one shared CachedLoader backed by a BitmapFutureCache
 * sized by Constants.CATEGORY_MEMORY_CACHE_SIZE. Callers get the single instance from getInstance
 * and call load, which passes the category id as identifier and the category as parameter.
 * loadResult then fetches the icon with StickerManager.loadCategoryIcon.
 */
package com.bralelio.appimage.tools.stickertool;

import android.content.Context;
import android.graphics.Bitmap;

import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.utils.BitmapFutureCache;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.ResourceCache;
import com.bralelio.appimage.utils.SketchFuture;

public class CategoryThumbCache {
    private static CategoryThumbCache sInstance;

    private Context mContext;
    private CachedLoader<Bitmap, Category> mLoader;

    /**
     * Synchronized so that concurrent first calls build only one instance; the cache is created on
     * that first call, and the context passed on any later call is ignored.
     */
    public static synchronized CategoryThumbCache getInstance(Context context) {
        if (sInstance == null) {
            ResourceCache<SketchFuture<Bitmap>> cache =
                    new BitmapFutureCache(Constants.CATEGORY_MEMORY_CACHE_SIZE);
            sInstance = new CategoryThumbCache(context, cache);
        }

        return sInstance;
    }

    private CategoryThumbCache(Context context, ResourceCache<SketchFuture<Bitmap>> cache) {
        // Keeps the application context so the long-lived singleton holds no Activity.
        mContext = context.getApplicationContext();

        mLoader = new CachedLoader<Bitmap, Category>(cache) {
            @Override
            protected Bitmap loadResult(String identifier, Category parameter) {
                return StickerManager.loadCategoryIcon(mContext, parameter);
            }
        };
    }

    public void load(Category category,
                     CachedLoader.LoaderListener<Bitmap> listener) {
        mLoader.load(category.getId(), category, listener);
    }
}
