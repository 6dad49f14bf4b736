/*
 * Stores futures by key, each with an expiry deadline of put time plus the period. Expired entries
 * are dropped lazily when get finds them, and all access is synchronized on the cache.
 */
package com.bralelio.appimage.utils;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PeriodCache<T> implements ResourceCache<SketchFuture<T>> {
    private static final boolean DEBUG = false;
    private final HashMap<String, SketchFuture<T>> mMap = new HashMap<>();
    private final HashMap<String, Long> mPeriods = new HashMap<>();
    private final long mPeriod;

    public PeriodCache(long period) {
        // Stored in nanoseconds so deadlines compare directly with System.nanoTime.
        mPeriod = TimeUnit.MILLISECONDS.toNanos(period);
    }

    @Override
    public synchronized void put(String key, SketchFuture<T> value) {
        mMap.put(key, value);
        // Putting a key again replaces the value and restarts its deadline.
        mPeriods.put(key, System.nanoTime() + mPeriod);
    }

    @Override
    public synchronized SketchFuture<T> get(String key) {
        SketchFuture<T> value = mMap.get(key);
        if (value != null) {
            final long periodTime = mPeriods.get(key);
            // An expired entry is removed from both maps and reported as a miss.
            if (periodTime > System.nanoTime()) {
                return value;
            } else {
                mMap.remove(key);
                mPeriods.remove(key);
            }
        }
        return null;
    }

    @Override
    public synchronized void remove(String key) {
        mMap.remove(key);
        mPeriods.remove(key);
    }

}
