package com.bralelio.appimage.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Cache to store futures of type Bitmap.
 */

public class BitmapFutureCache implements ResourceCache<SketchFuture<Bitmap>> {
    private static final String TAG = "Sketch";
    private static boolean DEBUG = false;

    /**
     * The LRU holds only sizes in KB, and the futures live in mFutures. A future is counted
     * against maxSize only after it yields a non-null bitmap.
     */
    private final LruCache<String, Integer> mCache;
    private final ConcurrentHashMap<String, SketchFuture<Bitmap>> mFutures = new ConcurrentHashMap<>();

    /**
     * maxSize is in kilobytes, because sizeOf returns each entry's KB count.
     */
    public BitmapFutureCache(int maxSize) {
        if (DEBUG) {
            Log.d(TAG, "BFC: creating new cache, " + maxSize + "KB");
        }
        mCache = new LruCache<String, Integer>(maxSize) {
            @Override
            protected int sizeOf(String key, Integer size) {
                return size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
                // Whenever a size entry leaves the LRU, by eviction or by remove/evictAll, its
                // future is dropped as well.
                if (newValue == null) {
                    mFutures.remove(key);
                }
                if (DEBUG) {
                    Log.d(TAG, "BFC-i: " + (evicted ? "evicted " : "removed ") + key + " from cache");
                }
            }
        };
    }

    /**
     * Adds a bitmap future to the cache.
     * @param key The key.
     * @param future The future of the bitmap.
     */
    @Override
    public void put(final String key, SketchFuture<Bitmap> future) {
        // The future is visible to get() immediately, before it completes.
        mFutures.put(key, future);
        future.then(new SketchFuture.ResultListener<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null) {
                    // The size is charged in whole KB using integer division. A 1000x1000
                    // ARGB_8888 bitmap (4,000,000 bytes) counts as 3906, and bitmaps under 1 KB
                    // count as 0. A null result never enters the LRU, so its future stays in
                    // mFutures until remove() is called.
                    mCache.put(key, BitmapUtils.getAllocationByteCount(bitmap) / 1024);
                }
                if (DEBUG) {
                    Log.d(TAG, "BFC-i: " + (bitmap != null ? "completed" : "failed") + " future for " + key);
                }
            }
        });

        if (DEBUG) {
            Log.d(TAG, "BFC: added " + key + " to cache");
        }
    }

    /**
     * Gets a future from the cache.
     * @param key The key.
     * @return The future.
     */
    @Override
    public SketchFuture<Bitmap> get(String key) {
        // Touch the entry to update its position in the LRU order.
        mCache.get(key);

        // Pending and failed futures are returned too, since they exist only in mFutures.
        return mFutures.get(key);
    }

    /**
     * Removes a future from the cache.
     * @param key The key.
     */
    @Override
    public void remove(String key) {
        if (DEBUG) {
            Log.d(TAG, "BFC: removing " + key + " from cache");
        }
        // Try to remove it from the cache, if not in there then remove it from futures.
        if (mCache.remove(key) == null) {
            mFutures.remove(key);
        }
    }

    /**
     * Removes all from cache
     */
    public void removeAll() {
        if (DEBUG) {
            Log.d(TAG, "BFC: removed all from cache");
        }
        // Only futures with a size entry are cleared. Futures that are still pending or that
        // failed remain in mFutures.
        mCache.evictAll();
    }

    private SketchFuture<Bitmap> colorImage(String key) {
        SketchFuture<Bitmap> future = mFutures.get(key);
        if (future != null) {
            try {
                Bitmap src = future.get();
                if (src != null) {
                    Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.argb(80, 255, 0, 0));
                    canvas.drawBitmap(src, 0, 0, null);
                    canvas.drawRect(0, 0, bitmap.getWidth() / 2.0f, bitmap.getHeight(), paint);
                    return new SketchFuture<>(bitmap);
                }
            } catch (InterruptedException | ExecutionException e) {
                // Ignore
            }
        }

        return null;
    }
}
