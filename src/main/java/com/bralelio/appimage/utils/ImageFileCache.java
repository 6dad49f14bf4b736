/*
 * Keeps image source files on disk under SHA-1 names derived from string keys, within a total size
 * limit. take moves a finished file into the cache directory and adds its length to a running
 * total. get decodes an entry and updates its modification time, and remove deletes one entry.
 * When the total passes the upper limit, trimFileCache deletes files from the oldest modification
 * time onward until the total is at or below the lower limit, so recently read entries last
 * longest. Every directory operation and every change to the running total runs under one lock.
 */
package com.bralelio.appimage.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

public class ImageFileCache implements BitmapFileCache {

    /** Max cache size is 30 megs */
    private static final int MAX_FILE_CACHE_SIZE = 30 * 1024 * 1024;

    /** Keep size below 24 megs after eviction */
    private static final int POST_EVICTION_MAX_SIZE = 24 * 1024 * 1024;

    /**
     * Guards the directory contents and mCurrentSize, so a scan, rename or delete never
     * interleaves with another.
     */
    private final Object mLock = new Object();

    private final File mCacheDir;

    /**
     * Total bytes in the cache directory; -1 means not yet measured, and the first take measures
     * it by scanning the directory.
     */
    private long mCurrentSize = -1;

    public ImageFileCache (File cacheDir) {
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e("Sketch", "Failed to create image cache dir: " + cacheDir);
                // With no directory, every public method returns early: take keeps nothing and get
                // returns null.
                cacheDir = null;
            }
        }
        mCacheDir = cacheDir;
    }

    @Override
    public void take (String key, File file) {
        if (mCacheDir == null) {
            return;
        }

        synchronized (mLock) {
            // The directory can vanish after construction, so it is recreated before each store.
            if (!mCacheDir.exists()) {
                if (!mCacheDir.mkdirs()) {
                    Log.e("Sketch", "Failed to create image cache dir: " + mCacheDir);
                    return;
                }
            }

            String name = SHA1(key);

            File cacheFile = new File(mCacheDir, name);
            // renameTo moves the caller's file, so on success the caller no longer owns it; on
            // failure the file stays where it was and the cache is unchanged.
            if (!file.renameTo(cacheFile)) {
                Log.w("Sketch", "Failed to rename image cache file " + name);
                return;
            }

            // The scan already counts the file just moved in, so its length is not added twice; no
            // trim runs on this first measurement.
            if (mCurrentSize == -1) {
                long size = 0;
                for (java.io.File f : FileUtils.listFiles(mCacheDir)) {
                    size += f.length();
                }
                mCurrentSize = size;
            } else {
                // Example: with 30,000,000 bytes counted, a 2,000,000-byte file brings the total
                // to 32,000,000, which is above the limit, so a trim follows.
                mCurrentSize += cacheFile.length();

                if (mCurrentSize > MAX_FILE_CACHE_SIZE) {
                    trimFileCache();
                }
            }
        }
    }

    @Override
    public Bitmap get (String key) {
        return get(key, null);
    }

    @Override
    public Bitmap get (String key, @Nullable BitmapFileDecoder decoder) {
        if (mCacheDir == null) {
            return null;
        }

        synchronized (mLock) {
            String name = SHA1(key);

            final File cacheFile = new File(mCacheDir, name);
            if (!cacheFile.exists()) {
                return null;
            }

            // Update the last modification time so we can tell how recently this entry was used
            if (!cacheFile.setLastModified(System.currentTimeMillis())) {
                Log.w("Sketch", "Failed to update modified time on cached file");
            }

            // The lock is held while decoding, so a slow decoder holds up every other cache call.
            // A null result from a file that cannot be decoded is returned as is, and the caller
            // decides whether to remove the entry.
            if (decoder != null) {
                return decoder.decode(cacheFile.getAbsolutePath());
            }
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }
    }

    @Override
    public void remove (String key) {
        if (mCacheDir == null) {
            return;
        }

        synchronized (mLock) {
            // Uses the same SHA-1 name as take and get, so each key maps to one file in all three
            // methods.
            String name = SHA1(key);

            final File cacheFile = new File(mCacheDir, name);
            FileUtils.deleteQuietly(cacheFile);
        }
    }

    /** Remove the oldest files in the cache until below the target size */
    private void trimFileCache() {
        synchronized (mLock) {
            // listFiles returns null if the directory is missing or unreadable; then nothing is
            // deleted and the running total is left unchanged.
            final File[] files = mCacheDir.listFiles();
            if (files == null) {
                return;
            }

            class FileInfo {
                File file;
                long size;
                long lastModified;
            }

            // Sorted by ascending modification time, so poll returns the file least recently
            // written or read.
            Queue<FileInfo> fileInfos
                    = new PriorityQueue<>(files.length, new Comparator<FileInfo>() {
                @Override
                public int compare (FileInfo o1, FileInfo o2) {
                    return CollectionUtils.compare(o1.lastModified, o2.lastModified);
                }
            });

            long totalSize = 0;
            for (File file : files) {
                FileInfo info = new FileInfo();
                info.file = file;
                info.size = file.length();
                info.lastModified = file.lastModified();
                fileInfos.add(info);
                totalSize += info.size;
            }

            // Example: 31,500,000 bytes whose two oldest files hold 4,000,000 and 3,000,000 bytes
            // drop to 27,500,000 and then 24,500,000, which is below 25,165,824, so the loop
            // stops.
            while (totalSize > POST_EVICTION_MAX_SIZE && !fileInfos.isEmpty()) {
                FileInfo info = fileInfos.poll();
                FileUtils.deleteQuietly(info.file);
                totalSize -= info.size;
            }

            // The running total is replaced by the freshly measured sum rather than adjusted.
            mCurrentSize = totalSize;
        }
    }

    /**
     * Turns a key into the 40-character lowercase hex SHA-1 of its UTF-8 bytes; if the digest is
     * unavailable, the key itself is returned and used as the file name.
     */
    private static String SHA1(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(input.getBytes(Charset.forName("UTF-8")));
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Masking makes the byte unsigned, and the leading zero keeps each byte to two
                // digits, so 10 becomes 0a and -1 becomes ff.
                int val = b & 0xff;
                if (val < 16) {
                    builder.append('0');
                }
                builder.append(Integer.toHexString(val));
            }
            input = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("Sketch", "Unable to use SHA1 digest", e);
        }
        return input;
    }

    private Bitmap colorImage(File cacheDir) {
        BitmapFactory.Options mutableBitmap = new BitmapFactory.Options();
        mutableBitmap.inMutable=true;
        Bitmap bitmap = BitmapFactory.decodeFile(cacheDir.getAbsolutePath(), mutableBitmap);
        if(bitmap != null) {

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.argb(80, 0, 255, 0));
            canvas.drawRect(
                    bitmap.getWidth()/2.0f,
                    0, bitmap.getWidth(), bitmap.getHeight(), paint);
        }
        return bitmap;
    }
}
