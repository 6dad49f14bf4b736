/*
 * A hand-completed future: SketchFuture gets a callable returning null and a no-op run, and
 * callers supply the value through complete.
 */
package com.bralelio.appimage.utils;

import android.os.Handler;

public class SketchCompletableFuture<T> extends SketchFuture<T> {

    public SketchCompletableFuture() {
        this(new Handler());
    }

    public SketchCompletableFuture(Handler handler) {
        super(handler, () -> null);
    }

    public void complete(T result) {
        set(result);
    }

    @Override
    public void run() {
        // do nothing
    }
}
