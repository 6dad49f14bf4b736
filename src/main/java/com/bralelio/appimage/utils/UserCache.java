/*
 * Maps string keys to pending user lookups; get returns the stored future or null when the key was
 * never put. A second put with the same key replaces the earlier future in the map.
 */
package com.bralelio.appimage.utils;

import com.bralelio.appimage.collaboration.CollabServer;

import java.util.HashMap;

public class UserCache implements ResourceCache<SketchFuture<CollabServer.User>> {
    private final HashMap<String, SketchFuture<CollabServer.User>> mCache;

    public UserCache() {
        mCache = new HashMap<>();
    }

    @Override
    public void put(String key, SketchFuture<CollabServer.User> value) {
        mCache.put(key, value);
        value.then(new SketchFuture.ResultListener<CollabServer.User>() {
            @Override
            public void onResult(CollabServer.User result) {
            }
        });
    }

    @Override
    public SketchFuture<CollabServer.User> get(String key) {
        return mCache.get(key);
    }

    @Override
    public void remove(String user) {
        // Cached entries are kept.
    }
}
