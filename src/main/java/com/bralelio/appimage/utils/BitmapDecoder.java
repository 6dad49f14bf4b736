package com.bralelio.appimage.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;

/** decodes a bitmap. */
public abstract class BitmapDecoder {
    /** creates a BitmapDecoder by decoding a bitmap from a file. */
    public static BitmapDecoder of(String pathName) {
        return new BitmapDecoder() {
            @Override
            public Bitmap decode(@Nullable BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(pathName, options);
            }
        };
    }

    /** creates a BitmapDecoder decoding a bitmap from a content uri. */
    public static BitmapDecoder of(ContentResolver cr, Uri uri) {
        return new BitmapDecoder() {
            @Override
            public Bitmap decode(@Nullable BitmapFactory.Options options) {
                return ImageUtils.decodeImage(cr, uri, options);
            }
        };
    }

    /** decodes the bounds for the bitmap. */
    public BitmapFactory.Options decodeBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode, outWidth, outHeight and outMimeType are filled in and no pixels are
        // allocated. The returned bitmap is ignored.
        options.inJustDecodeBounds = true;
        decode(options);
        return options;
    }

    public Bitmap decode() {
        // Null options decode the image at full size with default settings.
        return decode(null);
    }

    /** decodes the bitmap, using the given options if any. */
    public abstract Bitmap decode(@Nullable BitmapFactory.Options options);
}
