package com.bralelio.appimage.utils;

import com.bralelio.appimage.collaboration.CollabServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pool size is the core count, with a minimum of 4: 2 cores gives 4 threads and 8 cores
 * gives 8.
 */
public class UserLoader extends CachedLoader<CollabServer.User, String> {

    // Number of threads is the number of cores, but at least 4
    private static final ExecutorService USER_LOADER_EXECUTOR =
            Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()));

    private final CollabServer mServer;

    public UserLoader(CollabServer server, ResourceCache<SketchFuture<CollabServer.User>> memoryCache) {
        super(memoryCache, USER_LOADER_EXECUTOR);
        mServer = server;
    }

    @Override
    protected CollabServer.User loadResult(String context, String data) {
        String userId = data;

        // Try to get a new user
        CollabServer.User result = mServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE,
                0);
        if (result == null) {
            // If fail, get it from cache instead
            // Note that it may be the wrong version
            result = mServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE_ONLY, 0);
        }

        return result;
    }

    @Override
    protected CollabServer.User loadIntermediateResult(String context, String userId) {
        // Cache only, so a stored, possibly stale user can be shown before loadResult finishes.
        return mServer.loadUser(userId, CollabServer.CachePolicy.USE_CACHE_ONLY, 0);
    }
}
