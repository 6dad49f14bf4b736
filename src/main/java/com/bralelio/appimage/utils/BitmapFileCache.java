/*
 * A bitmap file cache whose lookup can take a decoder that turns a file name into a bitmap.
 */
package com.bralelio.appimage.utils;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

public interface BitmapFileCache extends FileCache<Bitmap> {
    interface BitmapFileDecoder {
        Bitmap decode(String fileName);
    }

    Bitmap get(String fileName, @Nullable BitmapFileDecoder decoder);
}
