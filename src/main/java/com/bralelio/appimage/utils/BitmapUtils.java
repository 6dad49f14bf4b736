package com.bralelio.appimage.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Bytes held by the bitmap's pixels, as an int for the memory-cost counters and caches.
     */
    public static int getAllocationByteCount(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
