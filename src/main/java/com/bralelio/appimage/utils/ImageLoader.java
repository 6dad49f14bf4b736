/*
 * Loads bitmaps for string keys from a disk cache, the network, a file path or a content URI. It
 * can scale and center-crop them to a requested size and pass the result through a
 * BitmapProcessor. Builder assembles the loader and fills in a no-op memory cache, a Handler and a
 * shared thread pool where none were given. It can also wrap either cache so that keys are
 * rewritten by a KeyProcessor. loadResult, the CachedLoader override, tries the file cache first,
 * then downloads http and https URIs into a temporary file that the file cache takes over, or else
 * decodes local sources directly.
 */
package com.bralelio.appimage.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader extends CachedLoader<Bitmap, ImageLoader.ImageRequest> {

    /**
     * Default pool shared by every loader built without an executor: at least four threads, or one
     * per processor, e.g. 8 threads on an eight-core device and 4 on a dual-core one.
     */
    public static final ExecutorService IMAGE_LOADER_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(4, Runtime.getRuntime().availableProcessors()));

    public static Builder builder (Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context mContext;
        private ResourceCache<SketchFuture<Bitmap>> mCache;
        private BitmapFileCache mFileCache;
        private Handler mHandler;
        private ExecutorService mExecutor;
        private ImageLoader.BitmapProcessor mProcessor;

        private Builder (Context context) {
            mContext = context;
        }

        public Builder withMemoryCache (ResourceCache<SketchFuture<Bitmap>> cache) {
            mCache = cache;
            return this;
        }

        public Builder withMemoryCache (ResourceCache<SketchFuture<Bitmap>> cache,
                                        ImageLoader.KeyProcessor processor) {
            // Every key passes through the processor before it reaches the cache, so put, get and
            // remove all see the same mapping.
            mCache = new ImageLoader.ResourceCacheWrapper<>(processor, cache);
            return this;
        }

        public Builder withFileCache (BitmapFileCache cache) {
            mFileCache = cache;
            return this;
        }

        public Builder withFileCache (BitmapFileCache cache,
                                      ImageLoader.KeyProcessor processor) {
            // As with the memory cache, the wrapper rewrites each key before delegating to the
            // given file cache.
            mFileCache = new ImageLoader.FileCacheWrapper(processor, cache);
            return this;
        }

        public Builder withHandler (Handler handler) {
            mHandler = handler;
            return this;
        }

        public Builder withExecutor (ExecutorService executor) {
            mExecutor = executor;
            return this;
        }

        public ImageLoader.Builder withProcessor (ImageLoader.BitmapProcessor processor) {
            mProcessor = processor;
            return this;
        }

        public ImageLoader build () {
            if (mCache == null) {
                // Without a memory cache, one that stores nothing is used, so every get misses.
                mCache = new ResourceCache<SketchFuture<Bitmap>>() {
                    @Override
                    public SketchFuture<Bitmap> get (String key) {
                        return null;
                    }

                    @Override
                    public void put (String key, SketchFuture<Bitmap> value) {
                    }

                    @Override
                    public void remove (String key) {
                    }
                };
            }

            if (mHandler == null) {
                // The no-argument Handler binds to the Looper of the thread calling build and
                // throws if that thread has none, so build should run on the thread meant to
                // receive callbacks.
                mHandler = new Handler();
            }

            if (mExecutor == null) {
                mExecutor = IMAGE_LOADER_EXECUTOR;
            }

            // mFileCache and mProcessor may still be null; then no file cache is consulted and
            // bitmaps are returned as decoded.
            return new ImageLoader(mContext, mHandler, mExecutor, mCache, mFileCache, mProcessor);
        }
    }

    /**
     * One load request: the source URI and an optional target size; width and height default to 0,
     * which means decode at full size.
     */
    public static class ImageRequest {
        private Uri uri;
        private int width;
        private int height;

        public ImageRequest(Uri uri){
            this.uri = uri;
        }

        public ImageRequest(Uri uri, int width, int height){
            this.uri = uri;
            this.width = width;
            this.height = height;
        }

        /**
         * Both sides must be positive to enable scaling; a request with only one dimension decodes
         * at full size.
         */
        private boolean hasSize() {
            return width > 0 && height > 0;
        }
    }


    public interface KeyProcessor {
        String process (String key);
    }

    public interface BitmapProcessor {
        Bitmap process (Bitmap source);
    }

    private final Context mContext;
    private final BitmapFileCache mFileCache;
    private final BitmapProcessor mProcessor;

    private ImageLoader (Context context, Handler handler, ExecutorService executor,
                         ResourceCache<SketchFuture<Bitmap>> cache, BitmapFileCache fileCache,
                         BitmapProcessor processor) {
        super(cache, handler, executor);
        mContext = context;
        mFileCache = fileCache;
        mProcessor = processor;
    }

    public void load (String key, Uri uri, LoaderListener<Bitmap> listener) {
        load(key, new ImageRequest(uri), listener);
    }

    public SketchFuture<Bitmap> load (String key, Uri uri) {
        return load(key, new ImageRequest(uri));
    }

    @Override
    protected Bitmap loadResult (String key, ImageRequest requestImageRequest) {
        final Uri uri = requestImageRequest.uri;
        // A null key turns off the file cache for this call, since entries are named after the
        // key.
        final boolean hasFileCache = mFileCache != null && key != null;
        if (hasFileCache) {
            // The decoder passed in applies this request's size, so cached source files are
            // rescaled on each read rather than stored at the target size.
            Bitmap cached = mFileCache.get(key, new BitmapFileCache.BitmapFileDecoder() {
                @Override
                public Bitmap decode(String file) {
                    return ImageLoader.this.decode(file, requestImageRequest);
                }
            });
            if (cached != null) {
                return process(cached);
            }
            // Reached on a miss or when the cached file fails to decode; removing the key deletes
            // any undecodable file before the image is fetched again.
            mFileCache.remove(key);
        }
        if (uri == null) {
            return null;
        }

        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Temporary file in the app cache directory with a random UUID name, so concurrent
            // downloads never share a path.
            final File tmp = new File(mContext.getCacheDir(), UUID.randomUUID().toString());
            try {
                HttpUtils.get(uri.toString(), tmp);
                // Decoding happens before take because take moves the file away from tmp.
                Bitmap bmp = decode(tmp.getAbsolutePath(), requestImageRequest);
                if (hasFileCache) {
                    mFileCache.take(key, tmp);
                } else {
                    FileUtils.deleteQuietly(tmp);
                }
                return process(bmp);
            } catch (IOException e) {
                Log.e("Sketch", "Failed to loadResult image", e);
                FileUtils.deleteQuietly(tmp);
                // Any partial download is deleted and the key cleared, and the call returns null
                // instead of throwing.
                if (hasFileCache) {
                    mFileCache.remove(key);
                }
                return null;
            }
        }

        // A URI with no scheme, such as /sdcard/a.jpg, is treated as a plain file path; any other
        // scheme goes through the ContentResolver.
        if (TextUtils.isEmpty(scheme)) {
            return process(decode(uri.toString(), requestImageRequest));
        }
        return process(decode(uri, requestImageRequest));
    }

    private Bitmap decode (String file, ImageRequest imageRequest) {
        return decode(BitmapDecoder.of(file), imageRequest);
    }

    private Bitmap decode (Uri uri, ImageRequest imageRequest) {
        return decode(BitmapDecoder.of(mContext.getContentResolver(), uri), imageRequest);
    }

    private Bitmap decode(BitmapDecoder decoder, ImageRequest imageRequest) {
        if (!imageRequest.hasSize()) {
            return  decoder.decode();
        }
        BitmapFactory.Options bounds = decoder.decodeBounds();
        // The smaller of the two ratios keeps the decoded image at least as large as both
        // requested sides. Example: a 4000x3000 image requested at 500x500 gives min(8, 6) = 6.
        float k = Math.min((float) bounds.outWidth / imageRequest.width, (float) bounds.outHeight / imageRequest.height);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The factor is truncated to an int, and BitmapFactory rounds inSampleSize down to a power
        // of two, so 6 acts as 4 and 4000x3000 decodes at 1000x750 before cropping; a factor below
        // 1 becomes 0, which decodes at full size.
        options.inSampleSize = (int) k;

        return ImageUtils.getCenterCroppedBitmap(decoder.decode(options), imageRequest.width, imageRequest.height);
    }

    /**
     * Applies the optional BitmapProcessor to every returned bitmap, whether it came from disk,
     * the network or a local source; a null from a failed decode is passed to it as well.
     */
    private Bitmap process (Bitmap source) {
        if (mProcessor != null) {
            return mProcessor.process(source);
        }
        return source;
    }

    /**
     * Rewrites each key with a KeyProcessor and delegates to the wrapped memory cache.
     */
    private static class ResourceCacheWrapper<T> implements com.bralelio.appimage.utils.ResourceCache<T> {

        private final com.bralelio.appimage.utils.ResourceCache<T> mCache;
        private final KeyProcessor mKeyProcessor;

        public ResourceCacheWrapper (KeyProcessor keyProcessor, com.bralelio.appimage.utils.ResourceCache<T> cache) {
            mCache = cache;
            mKeyProcessor = keyProcessor;
        }

        @Override
        public void put (String key, T value) {
            mCache.put(mKeyProcessor.process(key), value);
        }

        @Override
        public T get (String key) {
            return mCache.get(mKeyProcessor.process(key));
        }

        @Override
        public void remove (String key) {
            mCache.remove(mKeyProcessor.process(key));
        }
    }

    /**
     * The same key rewriting for the file cache, applied in all four BitmapFileCache methods.
     */
    private static class FileCacheWrapper implements BitmapFileCache {

        private final BitmapFileCache mCache;
        private final KeyProcessor mKeyProcessor;

        public FileCacheWrapper (KeyProcessor keyProcessor, BitmapFileCache cache) {
            mCache = cache;
            mKeyProcessor = keyProcessor;
        }


        @Override
        public void take (String key, File file) {
            mCache.take(mKeyProcessor.process(key), file);
        }

        @Override
        public Bitmap get (String key) {
            return mCache.get(mKeyProcessor.process(key));
        }

        @Override
        public Bitmap get (String key, BitmapFileDecoder decoder) {
            return mCache.get(mKeyProcessor.process(key), decoder);
        }

        @Override
        public void remove (String key) {
            mCache.remove(mKeyProcessor.process(key));
        }
    }
}
