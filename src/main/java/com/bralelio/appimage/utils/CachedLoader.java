/*
 * Loads values by string key and shares one SketchFuture per key through a ResourceCache, so
 * requests for the same key reuse one load. get returns an already finished cached value or else
 * loads synchronously on the caller's thread. load creates a future that runs on the executor,
 * first publishes an optional intermediate result and then the final one, and drops the key when
 * the result is null. Each load calls ref on the future, and cancel drops only an unfinished
 * future whose deref count is below one. Lookups that may create or replace entries run while
 * synchronized on the cache.
 */
package com.bralelio.appimage.utils;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A cached loader.
 */

public abstract class CachedLoader<U, T> {
    private static final String TAG = "Sketch";

    /**
     * Passed to every SketchFuture this loader creates; the constructors without a handler build
     * one with new Handler(), which needs a Looper on the constructing thread.
     */
    private Handler mHandler;
    private final ExecutorService mExecutor;
    protected final ResourceCache<SketchFuture<U>> mCache;

    public interface LoaderListener<U> {
        void onLoadResult(U result);
    }

    public interface IntermediateLoaderListener<U> extends LoaderListener<U> {
        void onIntermediateResult(U result);
    }

    public CachedLoader(ResourceCache<SketchFuture<U>> cache) {
        mCache = cache;
        mHandler = new Handler();
        // The pool is sized to the processor count, for example 8 threads on 8 cores.
        mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    public CachedLoader(ResourceCache<SketchFuture<U>> cache, ExecutorService executor) {
        mCache = cache;
        mHandler = new Handler();
        mExecutor = executor;
    }

    protected CachedLoader(ResourceCache<SketchFuture<U>> cache, Handler handler) {
        mCache = cache;
        mHandler = handler;
        mExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    protected CachedLoader(ResourceCache<SketchFuture<U>> cache, Handler handler, ExecutorService executor) {
        mCache = cache;
        mHandler = handler;
        mExecutor = executor;
    }

    public U get(String key, T in) {
        // Get the resource, if we can't wait on async resource then get the synchronous result.
        if (key != null) {
            synchronized (mCache) {
                SketchFuture<U> future = mCache.get(key);
                // Only finished, non-cancelled futures are read, so get never waits on a pending
                // background load; it falls through and loads synchronously instead.
                if (future != null && future.isDone() && !future.isCancelled()) {
                    try {
                        return future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        // Swallow exception.
                    }
                }
            }
        }

        U result;
        try {
            // Exceptions from loadResult are logged and treated as a null result.
            result = loadResult(key, in);
        } catch (Exception e) {
            result = null;
            Log.w(TAG, "Failed to get result", e);
        }
        // Null results and null keys are not cached, so the next call for that key loads again.
        if (result != null && key != null) {
            synchronized (mCache) {
                mCache.put(key, new SketchFuture<U>(mHandler, result));
            }
        }
        return result;
    }

    public void load(final String key, final T in, LoaderListener<U> listener) {
        loadInternal(key, in, listener);
    }

    public void cancel(String key) {
        synchronized (mCache) {
            SketchFuture<U> future = mCache.get(key);
            // For an unfinished future, deref is called before cancel is tried; the entry is
            // removed only if deref returns less than one and cancel(false) succeeds, so a load
            // that is already running is not interrupted.
            if (future != null && !future.isDone() && future.deref() < 1 && future.cancel(false)) {
                mCache.remove(key);
            }
        }
    }

    /**
     * Loads the result.
     * The result either comes from the cache or is calculated by the loader itself.
     * @param key The key.
     * @return The future.
     */
    public SketchFuture<U> load(final String key, final T in) {
        return loadInternal(key, in, null);
    }

    private SketchFuture<U> loadInternal(final String key, final T in, final LoaderListener<U> listener) {
        // An unlocked fast-path read; it is repeated under the lock just below so two threads
        // cannot both create and submit a future for the same key.
        SketchFuture<U> future = key != null ? mCache.get(key) : null;
        if (future == null || future.isCancelled()) {
            synchronized (mCache) {
                future = key != null ? mCache.get(key) : null;
                if (future == null || future.isCancelled()) {
                    // The holder lets the callable reach its own future; it is filled in below
                    // before the future is submitted, so it is set by the time call runs.
                    final SketchFuture<U>[] futureHolder = new SketchFuture[1];
                    future = new SketchFuture<>(mHandler, new Callable<U>() {
                        @Override
                        public U call() throws Exception {
                            U intermediateResult = loadIntermediateResult(key, in);
                            if (intermediateResult != null && futureHolder[0] != null) {
                                futureHolder[0].setIntermediateResult(intermediateResult);
                            }

                            U result = null;
                            try {
                                result = loadResult(key, in);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to load cached result", e);
                            }
                            // Dropping the key after a null result means the next load for it
                            // starts a new attempt instead of reusing the failure.
                            if (result == null) {
                                synchronized (mCache) {
                                    mCache.remove(key);
                                }
                            }
                            return result;
                        }
                    });
                    futureHolder[0] = future;

                    // Each load takes one reference, which cancel pairs with one deref.
                    future.ref();
                    setListeners(future, listener);
                    if(key != null) {
                        // Futures with a null key are never cached, so each such load runs on its
                        // own.
                        mCache.put(key, future);
                    }
                } else {
                    future.ref();
                    setListeners(future, listener);
                    // Another caller created this future while the lock was awaited, so it is
                    // returned without being submitted again.
                    return future;
                }
            }

            // Submitted outside the lock, so executor work does not hold up other cache callers.
            mExecutor.submit(future);
        } else {
            future.ref();
            setListeners(future, listener);
        }
        return future;
    }

    private void setListeners(SketchFuture<U> future, final LoaderListener<U> listener) {
        if (listener != null) {
            future.then(new SketchFuture.ResultListener<U>() {
                @Override
                public void onResult(U result) {
                    listener.onLoadResult(result);
                }
            });

            // Only listeners that implement IntermediateLoaderListener receive the during
            // callbacks.
            if (listener instanceof IntermediateLoaderListener) {
                future.during(new SketchFuture.ResultListener<U>() {
                    @Override
                    public void onResult(U result) {
                        ((IntermediateLoaderListener) listener).onIntermediateResult(result);
                    }
                });
            }
        }
    }

    /**
     * Called to get the result, blocking.
     * @param key The key.
     * @return The result.
     */
    protected abstract U loadResult(String key, T in) ;

    /**
     * Returns no intermediate result by default; subclasses can override it to publish an early
     * value before loadResult finishes.
     */
    protected U loadIntermediateResult(String key, T in) {
        return null;
    }
}
