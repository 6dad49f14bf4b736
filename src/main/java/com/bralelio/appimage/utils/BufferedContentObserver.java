/*
 * Merges bursts of content change notifications into one onBufferedChange call, posted on the
 * given handler 50 ms after the last change.
 */
package com.bralelio.appimage.utils;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * ContentObserver which buffers its notifications.
 */
public abstract class BufferedContentObserver extends ContentObserver {

    private final Handler mHandler;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            onBufferedChange();
        }
    };

    public BufferedContentObserver(Handler handler) {
        super(null);
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Removing the pending run before reposting restarts the wait, so changes at 0, 30 and 60
        // ms give a single call at about 110 ms.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 50);
    }

    public abstract void onBufferedChange();
}
