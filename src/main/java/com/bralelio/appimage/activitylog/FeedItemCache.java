/*
 * Loads feed items through FeedClient behind a CachedLoader whose memory cache stores SketchFuture
 * results, keyed by a pair of FeedId and string id. Instances come only from the Builder, which
 * falls back to a HashMapCache when no memory cache is given.
 */
package com.bralelio.appimage.activitylog;

import android.util.Pair;

import com.bralelio.appimage.feed.FeedClient;
import com.bralelio.appimage.feed.FeedId;
import com.bralelio.appimage.feed.FeedItem;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.HashMapCache;
import com.bralelio.appimage.utils.ResourceCache;
import com.bralelio.appimage.utils.SketchFuture;

public class FeedItemCache extends CachedLoader<FeedItem, Pair<FeedId, String>>{
    public static class Builder {
        private ResourceCache<SketchFuture<FeedItem>> mMemoryCache;

        public Builder withMemoryCache(ResourceCache<SketchFuture<FeedItem>> memoryCache){
            mMemoryCache = memoryCache;
            return this;
        }

        /**
         * A missing memory cache is replaced here, so the private constructor always receives a
         * non-null cache.
         */
        public FeedItemCache build(){
            if (mMemoryCache == null)
                mMemoryCache = new HashMapCache<>();

            return new FeedItemCache(mMemoryCache);
        }
    }

    private FeedItemCache(ResourceCache<SketchFuture<FeedItem>> memoryCache) {
        super(memoryCache);
    }

    /**
     * Each call makes at most two FeedClient requests with the same pair, and a null from the
     * second request is returned as is.
     */
    @Override
    protected FeedItem loadResult(String hash, Pair<FeedId, String> posterAndSketchIdPair) {
        FeedItem sketch = FeedClient.get().loadSketch(posterAndSketchIdPair.first, posterAndSketchIdPair.second);

        // Retry once if the first load returned nothing
        if (sketch != null) {
            return sketch;
        } else {
            return FeedClient.get().loadSketch(posterAndSketchIdPair.first, posterAndSketchIdPair.second);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
