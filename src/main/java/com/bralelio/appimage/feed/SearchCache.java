package com.bralelio.appimage.feed;

import android.util.LruCache;

import com.bralelio.appimage.utils.ResourceCache;

/**
 * Very simple cache for managing caches of the feeds of the search results. Caches the
 * feed results for a search term if:
 * <ul>
 * <li>The cache has not expired.</li>
 * <li>A cached term is a prefix of the searched term. This means that if you search for
 * foo, you can use that cache for the terms foo, foot, football. This only works if the result is empty.
 * </li>
 * </ul>
 */
public class SearchCache<T> implements ResourceCache<PagedList<T>> {
  private final long mExpiration;
  private final LruCache<String, CacheEntry> mCache;

  private class CacheEntry {
    final PagedList<T> items;
    final long timestamp;

    CacheEntry(PagedList<T> items) {
      this.items = items;
      timestamp = System.currentTimeMillis();
    }

    boolean isExpired() {
      // An entry stays valid for mExpiration ms after put, including the exact boundary
      // millisecond.
      return timestamp + SearchCache.this.mExpiration < System.currentTimeMillis();
    }
  }

  public SearchCache(int cacheLimit, long cacheExpiration) {
    // LruCache counts entries here because sizeOf is not overridden, so cacheLimit is an entry
    // count.
    mCache = new LruCache<>(cacheLimit);
    mExpiration = cacheExpiration;
  }

  @Override
  public PagedList<T> get(String key) {
    CacheEntry cache = mCache.get(key);
    if (cache == null) {
      // Tries shorter prefixes, longest first, down to two characters. For "football" it checks
      // "footbal" through "fo". The first live prefix entry ends the search, and a non-empty one
      // yields null. Expired prefix entries are skipped but stay cached.
      for (int i=key.length() - 1; i>1; i--) {
        String subkey = key.substring(0, i);
        cache = mCache.get(subkey);
        if (cache != null && !cache.isExpired()) {
          // Only return if the cache is empty.
          if (cache.items.isEmpty()) {
            return cache.items;
          } else {
            return null;
          }
        }
      }
      return null;
    }

    // Only exact-key entries are dropped on read. Expired prefix entries wait for LRU eviction.
    if (cache.isExpired()) {
      // Expired, remove it from the cache
      mCache.remove(key);
      return null;
    }

    return cache.items;
  }

  @Override
  public void put(String key, PagedList<T> result) {
    mCache.put(key, new CacheEntry(result));
  }

  @Override
  public void remove(String key) {
    mCache.remove(key);
  }
}
