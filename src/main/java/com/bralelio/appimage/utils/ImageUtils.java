/*
 * Static Android image helpers that decode bitmaps from file paths or content URIs, correct their
 * rotation from Exif data, scale or crop them, and write them back out as compressed files. Most
 * decoders make two passes: a bounds-only decode measures the image and picks a subsample factor,
 * then a second decode reads the pixels. importImage and convertBitmap then run
 * adjustImageRotation and getScaledBitmap on the result. saveToMediaStore goes through
 * savePublicImage and saveImage, then blocks on a per-call MediaScannerHelper until the scanner
 * reports a media store uri. The other helpers blur, mirror, find non-transparent bounds and check
 * for camera or picker apps, and share no mutable state.
 */
package com.bralelio.appimage.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;

import com.bralelio.appimage.analytics.Analytics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helper to save, get and resize images.
 */
public class ImageUtils {

    private static final boolean DRAW_DEBUG_INFO = false;

    /**
     * Used by savePublicImage as the quality argument of Bitmap.compress; lower values give
     * smaller, lossier files, and PNG output ignores it.
     */
    public static final int IMAGE_QUALITY = 70; // 0 to 100 (how much the image is compressed)

    /**
     * FIT uses the smaller of the two scale ratios, so the whole image fits inside the target.
     * FILL and START use the larger one, so the image covers the target. START also crops the
     * top-left newWidth x newHeight region.
     */
    public enum ScaleMode {
        START, FIT, FILL
    }

    /**
     * getOrientation sets this from the decoded dimensions, swapped by the Exif rotation when
     * needed. UNKNOWN covers bounds that could not be read.
     */
    public enum Orientation {
        PORTRAIT, LANDSCAPE, SQUARE, UNKNOWN
    }

    private ImageUtils() {
        // no instance
    }

    /**
     * @return pictures directory or null on error
     */
    public static File getPicturesDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the directory already exists, so isDirectory catches that
        // case; null is returned only when the directory is neither created nor present.
        return dir.mkdirs() || dir.isDirectory() ? dir : null;
    }

    public static Bitmap decodeImage(ContentResolver contentResolver, Uri image) {
        return decodeImage(contentResolver, image, null);
    }

    /** Decodes with the given options, which may be null. */
    public static Bitmap decodeImage(ContentResolver contentResolver, Uri image,
            BitmapFactory.Options options) {
        // Missing arguments give null before any stream is opened.
        if (contentResolver == null || image == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(image);
            // The finally block still closes the stream after this return; decodeStream yields
            // null when the data is not a decodable image.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException | SecurityException e) {
            android.util.Log.e("Sketch", "Failed to read bitmap from input stream", e);
            return null;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    public static Bitmap decodeEncryptedImage(ContentResolver contentResolver, Uri image, byte
            key[], String edlKey) {
        if (contentResolver == null || image == null) {
            return null;
        }

        // Opening and decrypting are left to FileUtils with both keys; a null stream turns into a
        // null bitmap.
        InputStream inputStream = FileUtils.openEncryptedUri(contentResolver, image, key, edlKey);
        if (inputStream != null) {
            Bitmap out = BitmapFactory.decodeStream(inputStream);
            FileUtils.closeQuietly(inputStream);
            return out;
        }
        return null;
    }

    public static Bitmap decodeScaledImage(ContentResolver contentResolver, Uri image, int size) {
        if (image.getScheme() == null || image.getScheme().equals("file")) {
            return decodeScaledImage(image.getPath(), size);
        } else {
            return decodeScaledImageInternal(contentResolver, image, size);
        }
    }

    public static Bitmap decodeScaledImage(String filename, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        float maxTextureSize = size;
        int largerSize = options.outHeight > options.outWidth ? options.outHeight :
                options.outWidth;
        // Ratio of the larger side to size, for example 4000x3000 with size 1024 gives 3.9,
        // truncated to 3 below. Truncation keeps the decoded image at or above size, and an image
        // smaller than size gives 0, which BitmapFactory treats as 1, meaning no subsampling.
        float ratio = largerSize / maxTextureSize;

        options = new BitmapFactory.Options();
        options.inSampleSize = (int) ratio;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * Works like the path version, but a content stream cannot be rewound after the bounds pass.
     * The stream is therefore closed and reopened before the pixel decode.
     */
    private static Bitmap decodeScaledImageInternal(ContentResolver contentResolver, Uri image, int
            size) {
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(image);
            if (inputStream == null) {
                return null;
            }

            // obtain the size of the image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            float maxTextureSize = size;
            int largerSize = options.outHeight > options.outWidth ? options.outHeight :
                    options.outWidth;
            float ratio = largerSize / maxTextureSize;

            options = new BitmapFactory.Options();
            options.inSampleSize = (int) ratio;

            // Decode the stream.
            inputStream.close();
            // The second stream replaces the first, so the finally block closes this one and the
            // first was closed just above.
            inputStream = contentResolver.openInputStream(image);
            if (inputStream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException | SecurityException e) {
            android.util.Log.e("Sketch", "Failed to decode bitmap " + image, e);
            return null;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Scales the given bitmap so that it covers the given width and height without distortion
     * and crops what overflows: centered horizontally, closer to the top vertically.
     */
    public static Bitmap getCenterCroppedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            throw new IllegalArgumentException("a bitmap must be provided");
        }

        if (newHeight < 1 || newWidth < 1) {
            throw new IllegalArgumentException("newHeight and newWidth must be > 0");
        }

        // Matching dimensions return the same instance, not a copy, so the caller must not recycle
        // the input while still using the result.
        if (newHeight == bitmap.getHeight() && newWidth == bitmap.getWidth()) {
            return bitmap;
        }

        float ratioHeight = newHeight;
        float ratioWidth = newWidth;

        float scaleFactor;

        float dx = 0;
        float dy = 0;

        // Compares aspect ratios by cross-multiplying instead of dividing; true means the source
        // is wider than the target.
        if (bitmap.getWidth() * newHeight > newWidth * bitmap.getHeight()) {
            // The image should be cropped horizontally.
            scaleFactor = ratioHeight / bitmap.getHeight();
            // Example: 400x200 into 100x100 gives scale 100/200 = 0.5, a scaled width of 200 and
            // dx = (100 - 200) / 2 = -50, centering the 100-pixel window.
            dx = (ratioWidth - (scaleFactor * bitmap.getWidth())) / 2;
        } else {
            // The image should be cropped vertically (higher focus on the top).
            scaleFactor = ratioWidth / bitmap.getWidth();
            // Dividing by 3 puts one third of the overflow above the window and two thirds below.
            // Example: 100x300 into 100x100 gives scale 1 and dy = -200 / 3, rounded to -67.
            dy = (ratioHeight - (scaleFactor * bitmap.getHeight())) / 3;
        }

        Matrix m = new Matrix();
        m.setScale(scaleFactor, scaleFactor);
        // postTranslate applies after the scale, so dx and dy are in output pixels.
        m.postTranslate(Math.round(dx), Math.round(dy));

        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
        Canvas c = new Canvas(output);
        c.drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));

        return output;
    }

    /**
     * Clips the given bitmap to a circle.
     */
    public static Bitmap getCircleCroppedBitmap(Bitmap input) {
        // ARGB_8888 output keeps the pixels outside the circle transparent, whatever the input
        // config.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Integer halves minus one, for example 101x80 gives min(50, 40) - 1 = 39. The circle is
        // centered at the float midpoint.
        final float radius = Math.min(output.getWidth() / 2, output.getHeight() / 2) - 1;
        canvas.drawCircle(output.getWidth() / 2f, output.getHeight() / 2f, radius, paint);

        return output;
    }

    /**
     * Scales the given bitmap to the given dimens according to the scale mode.
     */

    public static Bitmap getScaledBitmap(Bitmap input, int newWidth, int newHeight, ScaleMode
            scaleMode) throws NullPointerException, IllegalArgumentException {

        if (input == null) {
            throw new IllegalArgumentException("a bitmap must be provided");
        }

        if (newHeight < 1 || newWidth < 1) {
            throw new IllegalArgumentException("newHeight and newWidth must be > 0");
        }

        int bitmapWidth = input.getWidth();
        int bitmapHeight = input.getHeight();

        // As with center cropping, matching dimensions return the input itself.
        if (bitmapWidth == newWidth && bitmapHeight == newHeight) {
            return input;
        }

        // Example: 200x100 into 100x100 gives ratios 1.0 (height) and 0.5 (width). FIT picks 0.5
        // and gives 100x50. FILL picks 1.0 and keeps 200x100, which START then crops to 100x100.
        float ratioHeight = newHeight / (float) bitmapHeight;
        float ratioWidth = newWidth / (float) bitmapWidth;

        float finalRatio;
        if (scaleMode == ScaleMode.FIT) {
            finalRatio = Math.min(ratioHeight, ratioWidth);
        } else {
            finalRatio = Math.max(ratioHeight, ratioWidth);
        }
        int finalHeight = Math.round(bitmapHeight * finalRatio);
        int finalWidth = Math.round(bitmapWidth * finalRatio);

        // Rounding can give zero for extreme aspect ratios, which createScaledBitmap rejects.
        // Example: 1000x1 fit into 10x10 gives a height of round(0.01) = 0, clamped to 1.
        finalWidth = Math.max(finalWidth, 1);
        finalHeight = Math.max(finalHeight, 1);

        try {
            Bitmap out = Bitmap.createScaledBitmap(input, finalWidth, finalHeight, true);
            if (scaleMode == ScaleMode.START) {
                // With the larger ratio the scaled bitmap covers the target, so this crop of the
                // top-left corner stays within its bounds.
                out = Bitmap.createBitmap(out, 0, 0, newWidth, newHeight);
            }

            return out;
        } catch (OutOfMemoryError e) {
            android.util.Log.e("Sketch", "Failed to allocate scaled bitmap", e);
            return null;
        }
    }

    public static Bitmap convertBitmap(Context context, Uri fileUri, int fromTextureSize, int
            toTextureSize, ScaleMode scaleMode) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(fileUri);

            if (inputStream != null) {

                // obtain the size of the image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                double maxTextureSize = toTextureSize;

                int largerSize = Math.max(options.outWidth, options.outHeight);

                double ratio = (largerSize / maxTextureSize);
                // Floor of larger side over toTextureSize, for example 3000x2000 with 1024 gives
                // floor(2.93) = 2.
                int sampleSize = (int) Math.floor(ratio);

                inputStream = context.getContentResolver().openInputStream(fileUri);

                if (inputStream != null) {
                    // The bounds options object is reused, so inJustDecodeBounds must be reset or
                    // this decode would return no pixels again.
                    options.inSampleSize = sampleSize;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    if (bitmap != null) {
                        // Rotation runs before scaling so that the target width and height apply
                        // to the upright image.
                        bitmap = adjustImageRotation(context, fileUri, bitmap);
                        // do not go over twice the source resolution
                        bitmap = getScaledBitmap(bitmap, Math.min(fromTextureSize,
                                bitmap.getWidth() * 2), Math.min(toTextureSize, bitmap.getHeight
                                () * 2), scaleMode);
                    }
                    return bitmap;
                }
            }
        } catch (SecurityException | IOException e) {
            android.util.Log.e("Sketch", "Failed to convert bitmap " + fileUri, e);
        } finally {
            // Closes whichever stream is current: the first one when an error happens before the
            // bounds pass finishes, otherwise the second.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    android.util.Log.e("Sketch", "Failed to close input stream.", e);
                }
            }
        }
        // Reached when a stream cannot be opened or reading fails.
        return null;

    }

    public static Bitmap importImage(Context context, Uri fileUri, int maxSize) {
        InputStream inputStream = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(fileUri);

            // A null stream is turned into an IOException so that every failure is logged by the
            // single catch.
            if (inputStream == null) {
                throw new IOException("Failed to open image " + fileUri);
            }

            // obtain the size of the image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);
            // BitmapFactory reports -1 for dimensions it cannot read, which this check rejects.
            if (options.outWidth < 1 || options.outHeight < 1) {
                throw new IOException("Failed to decode bounds for image " + fileUri);
            }
            int largerInputSize = Math.max(options.outHeight, options.outWidth);

            inputStream.close();

            inputStream = contentResolver.openInputStream(fileUri);

            // maxSize must be positive, because zero makes this division throw
            // ArithmeticException, which the catch does not handle. Example: 4000 / 1024 = 3; an
            // image smaller than maxSize gives 0, treated as 1.
            options.inSampleSize = largerInputSize / maxSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                throw new IOException("Failed to decode image " + fileUri);
            }
            bitmap = adjustImageRotation(context, fileUri, bitmap);

            // Compares the original larger side, not the subsampled one. Subsampling leaves the
            // decoded image at or above maxSize, so this FIT scaling brings it down to exactly
            // maxSize on its longer side.
            if (largerInputSize > maxSize) {
                bitmap = getScaledBitmap(bitmap, maxSize, maxSize, ScaleMode.FIT);
            }
            return bitmap;
        } catch (SecurityException | IOException e) {
            android.util.Log.e("Sketch", "Failed to import image " + fileUri, e);
            // Failures are also reported through Analytics before null is returned.
            Analytics.logExceptionToCrashlytics(e);
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public static Bitmap adjustImageRotation(Context context, Uri fileUri, Bitmap bitmap) {
        try {
            // ExifUtil reads the orientation tag for the uri and turns it into a matrix; an
            // identity matrix means no change is needed.
            Matrix matrix = ExifUtil.getTransformationMatrix(ExifUtil.getOrientation(context,
                    fileUri));

            if (!matrix.isIdentity()) {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);
                if (rotatedBitmap != null) {
                    // The input is recycled once the rotated copy exists, so callers must drop
                    // their old reference and use only the returned bitmap.
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
            }
        } catch (Exception e) {
            android.util.Log.e("Sketch", "Failed to adjust image rotation", e);
            Analytics.logExceptionToCrashlytics(e);
        }
        return bitmap;
    }

    public static Orientation getOrientation(Context context, Uri fileUri) {
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            inputStream = context.getContentResolver().openInputStream(fileUri);

            BitmapFactory.decodeStream(inputStream, null, options);

            Orientation orientation;
            if (options.outWidth > options.outHeight) {
                orientation = Orientation.LANDSCAPE;
            } else if (options.outWidth < options.outHeight) {
                orientation = Orientation.PORTRAIT;
            } else if (options.outWidth == options.outHeight && options.outWidth != -1) {
                orientation = Orientation.SQUARE;
            } else {
                orientation = Orientation.UNKNOWN;
            }

            // A 90-degree turn leaves SQUARE and UNKNOWN unchanged, so only the other two need the
            // Exif check.
            if (orientation == Orientation.LANDSCAPE || orientation == Orientation.PORTRAIT) {
                // BitmapFactory is not Exif orientation aware. Double-check the
                // orientation tag and invert the orientation if needed.
                int exifOrientation = ExifUtil.getOrientation(context, fileUri);
                // A 90 or 270 degree Exif rotation swaps width and height on display, for example
                // a 4000x3000 landscape file tagged ROTATE_90 shows as portrait.
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = orientation == Orientation.LANDSCAPE ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
                }
            }

            return orientation;
        } catch (FileNotFoundException | SecurityException e) {
            android.util.Log.e("Sketch", "Failed to detect image orientation for " + fileUri, e);
            return Orientation.UNKNOWN;
        } finally {
            FileUtils.closeQuietly(inputStream);
        }
    }

    public static Bitmap getBitmapFromCrop(Bitmap bitmap, int[] mapPoints, int width, int height,
                                           int rendererWidth, int rendererHeight, boolean
                                                   fillBackground, int backgroundColor) {
        // mapPoints needs at least six values: the first corner at 0-1, the corner along the width
        // edge at 2-3, and the corner along the height edge at 4-5.
        float deltaX = mapPoints[2] - mapPoints[0];
        float deltaY = mapPoints[3] - mapPoints[1];

        float deltaX_2 = mapPoints[4] - mapPoints[0];
        float deltaY_2 = mapPoints[5] - mapPoints[1];

        float widthOrient = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        float heightOrient = (float) Math.sqrt(deltaX_2 * deltaX_2 + deltaY_2 * deltaY_2);

        // asin only returns -90 to 90 degrees, which cannot tell a leftward edge from a rightward
        // one.
        float angle = (float) Math.asin((mapPoints[3] - mapPoints[1]) / widthOrient);
        angle = (float) Math.toDegrees(angle);

        // Handle special cases...
        if (mapPoints[2] - mapPoints[0] < 0) {
            // A leftward width edge is mirrored into the other half-circle. Example: an edge from
            // (0,0) to (-10,10) gives asin 45, which becomes 180 - 45 = 135. A flat leftward edge
            // with angle 0 becomes -180.
            angle = (angle > 0 ? 180 : -180) - angle;
        }

        float xCenter = mapPoints[0];
        float yCenter = mapPoints[1];

        float widthScaleRatio = width / widthOrient;
        float heightScaleRatio = height / heightOrient;

        // The smaller ratio keeps the aspect ratio, for example edges of 200 and 100 into 100x100
        // give ratios 0.5 and 1, so 0.5.
        float ratio = Math.min(widthScaleRatio, heightScaleRatio);

        Matrix matrix = new Matrix();
        // The order matters: move the first corner to the origin, rotate so the width edge lies on
        // the positive x axis, then scale.
        matrix.setTranslate(-xCenter, -yCenter);
        matrix.postRotate(-angle, 0f, 0f);
        matrix.postScale(ratio, ratio);

        // Non-positive renderer sizes fall back to the scaled crop size.
        if (rendererWidth <= 0) {
            rendererWidth = Math.round(widthOrient * ratio);
        }
        if (rendererHeight <= 0) {
            rendererHeight = Math.round(heightOrient * ratio);
        }

        Bitmap output = Bitmap.createBitmap(rendererWidth, rendererHeight, Bitmap
                .Config.ARGB_8888);
        Canvas c = new Canvas(output);

        // Without the fill, areas outside the source stay transparent.
        if (fillBackground) {
            c.drawColor(backgroundColor);
        }

        c.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        return output;
    }

    public static String getImageFilenameExt(Bitmap.CompressFormat compressFormat) {
        // A null format throws NullPointerException here, and any format without a case returns an
        // empty string.
        switch (compressFormat) {
            case JPEG:
                return ".jpg";
            case WEBP:
                return ".webp";
            case PNG:
                return ".png";
        }
        return "";
    }

    /**
     * Saves the given bitmap as file.
     */
    public static Uri saveImage(Bitmap bitmap, String path, String fileName, Bitmap.CompressFormat
            compressFormat, int quality, boolean overwrite) {
        if (bitmap == null || path == null || fileName == null) {
            return null;
        }

        File out = new File(path);
        // As in getPicturesDirectory, mkdirs fails for an existing directory, so isDirectory is
        // checked too.
        if (!out.mkdirs() && !out.isDirectory()) {
            android.util.Log.e("Sketch", "Failed to create directories for " + out);
            return null;
        }

        File file = new File(out, fileName);
        // When overwrite is false and the file exists, its uri is returned without writing
        // anything.
        if (overwrite || !file.exists()) {
            BufferedOutputStream stream = null;
            try {
                stream = new BufferedOutputStream(new FileOutputStream(file));
                if (!bitmap.compress(compressFormat, quality, stream)) {
                    android.util.Log.e("Sketch", "Failed to compress bitmap to " + file);
                    return null;
                }
                // Flushed before the uri is returned, so the buffered bytes reach the file.
                stream.flush();
                return Uri.fromFile(file);
            } catch (IOException e) {
                android.util.Log.e("Sketch", "Failed to write data", e);
            } finally {
                // The buffered stream is closed here, before the caller receives the uri.
                FileUtils.closeQuietly(stream);
            }
        } else {
            return Uri.fromFile(file);
        }
        // Reached only after an IOException while writing.
        return null;
    }

    public static Uri savePublicImage(Bitmap bitmap, String dirType, String fileName, Bitmap.CompressFormat
            compressFormat, boolean overwrite) {
        // dirType is an Environment directory name such as DIRECTORY_PICTURES; saveImage creates
        // the directory if it is missing.
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        return saveImage(bitmap, dir.getPath(), fileName, compressFormat, IMAGE_QUALITY,
                overwrite);
    }

    public static Uri saveToMediaStore(Context context, Bitmap bitmap, String dirType, String
            fileName, Bitmap.CompressFormat compressFormat) {
        Uri uri = ImageUtils.savePublicImage(bitmap, dirType, fileName, compressFormat, true);
        if (uri != null) {
            // Each call needs a new helper because its latch can count down only once.
            MediaScannerHelper helper = new MediaScannerHelper();
            helper.startMediaScanner(context, uri);

            // Blocks the calling thread for up to five seconds; when the scan returns no uri or
            // times out, the file uri from saveImage is kept.
            Uri publicUri = helper.getUri();
            if (publicUri != null) {
                uri = publicUri;
            }
        }
        return uri;
    }

    /**
     * Scans a saved image and waits for the media store uri.
     */
    private static class MediaScannerHelper implements MediaScannerConnection.OnScanCompletedListener {

        /**
         * Written on the scanner callback thread and read after the latch wait, which makes the
         * write visible to the waiting thread.
         */
        private Uri mUri = null;
        private final CountDownLatch mLatch = new CountDownLatch(1);

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The scanner may pass null here when the scan fails, and getUri then returns null.
            mUri = uri;
            mLatch.countDown();
        }

        public void startMediaScanner(Context context, Uri uri) {
            // The uri comes from Uri.fromFile, so its path is the file path; a null mime type lets
            // the scanner infer the type from the extension.
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()},
                    null, this);
        }

        /**
         * The await result is not checked, so a timeout or interrupt returns whatever mUri holds,
         * which is null if no callback arrived.
         */
        public Uri getUri() {
            try {
                // Wait up to five seconds for the callback...
                mLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }

            return mUri;
        }
    }

    public static void addToMediaStore(Context context, String path) {
        // Starts the scan without waiting, with no callback, and passes only the application
        // context.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    public static Bitmap flipBitmap(Bitmap src) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors horizontally; createBitmap shifts the transformed result back
        // into positive coordinates and leaves src unchanged.
        matrix.setScale(-1, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }

    public static Bitmap blur(Context context, Bitmap image, int radius) {
        Bitmap blurredBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);

        // Initialize RenderScript and the script to be used
        RenderScript renderScript = RenderScript.create(context);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, and setRadius throws
        // IllegalArgumentException outside that range.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        // Create the input/output allocations.
        Allocation input = Allocation.createFromBitmap(renderScript, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);

        // Set the radius of the blur.
        script.setRadius(radius);

        // Connect the input with the script, then run the script with the output.
        script.setInput(input);
        script.forEach(output);

        // Copy script result into the destination Bitmap.
        output.copyTo(blurredBitmap);

        // Every call creates its own RenderScript context and destroys it here, after the result
        // has been copied into the bitmap.
        renderScript.destroy();

        return blurredBitmap;
    }

    /**
     * Finds the largest bounds containing non-transparent content.
     *
     * @param bmp    the bitmap to search for content bounds
     * @param margin the area to search in, or null for the whole bitmap
     * @return the bounds of all non-transparent pixels
     */
    public static Rect findContentBounds(Bitmap bmp, @Nullable Rect margin) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        int top = 0;
        int left = 0;
        int right = width - 1;
        int bottom = height - 1;

        final Rect bounds;
        if (margin == null) {
            bounds = new Rect(left, top, right + 1, bottom + 1);
        } else {
            bounds = new Rect(margin);
            // intersect clips the margin to the bitmap and returns false when the two do not
            // overlap.
            if (!bounds.intersect(left, top, right + 1, bottom + 1)) {
                // Margin is outside the bounds of the bmp
                return new Rect();
            }
        }
        // From here, coordinates are relative to bounds, and right and bottom are exclusive sizes.
        left = top = 0;
        right = bounds.width();
        bottom = bounds.height();

        // Buffer large enough for one row or one column.
        int bmpArray[] = new int[Math.max(right, bottom)];
        int y;
        int x;
        // Only an all-zero int, which is fully transparent black, counts as empty; any other
        // value, even alpha zero with color bits, is content.
        for (y = 0; y < bottom; y++) {
            if (!rowEmpty(bmp, bounds.top + y, bounds.left, right, bmpArray)) {
                break;
            }
        }
        if (y == bounds.height()) {
            // The entire image is empty
            return new Rect();
        }
        top = y;

        // This scan stops at top at the latest, and that row is known to have content, so bottom
        // never goes above top.
        for (y = bottom - 1; y >= top; y--) {
            if (!rowEmpty(bmp, bounds.top + y, bounds.left, right, bmpArray)) {
                break;
            }
        }
        // bottom is now inclusive, as are right below and the +1 in the returned Rect.
        bottom = y;

        // The row at top has content, so some column in the top-to-bottom range is non-empty and
        // left ends below right.
        for (x = 0; x < right; x++) {
            if (!columnEmpty(bmp, bounds.left + x, bounds.top + top, bottom - top + 1, bmpArray)) {
                break;
            }
        }
        left = x;

        for (x = right - 1; x >= left; x--) {
            if (!columnEmpty(bmp, bounds.left + x, bounds.top + top, bottom - top + 1, bmpArray)) {
                break;
            }
        }
        right = x;

        // Example: a 10x10 bitmap with only pixel (3,4) set and no margin gives top = bottom = 4
        // and left = right = 3, so Rect(3, 4, 4, 5).
        return new Rect(bounds.left + left, bounds.top + top, bounds.left + right + 1, bounds.top + bottom + 1);
    }

    private static boolean rowEmpty(Bitmap bmp, int row, int left, int right, int dst[]) {
        // right is the pixel count, used as both stride and width, so the row fills dst from index
        // 0.
        bmp.getPixels(dst, 0, right, left, row, right, 1);
        for (int i = 0; i < right; i++) {
            if (dst[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean columnEmpty(Bitmap bmp, int column, int top, int height, int dst[]) {
        // A stride of 1 with width 1 packs the column values one after another into dst.
        bmp.getPixels(dst, 0, 1, column, top, 1, height);
        for (int i = 0; i < height; i++) {
            if (dst[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCaptureSupported(Context context) {
        // Check if there is an app that can capture an image.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // startActivity needs for an implicit intent.
        List<ResolveInfo> cameraActivities = packageManager
                .queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return cameraActivities.size() > 0;
    }

    public static boolean isAlbumSupported(Context context) {
        // Check if there is an app that can pick an image.
        PackageManager packageManager = context.getPackageManager();
        Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        albumIntent.setType("image/*");
        List<ResolveInfo> albumActivities = packageManager
                .queryIntentActivities(albumIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return albumActivities.size() > 0;
    }

    public static File createPictureFilePath(String prefixName) {
        // The millisecond timestamp keeps names distinct unless two calls share a millisecond and
        // prefix; no file is created here.
        String pictureName = prefixName + "_" + System.currentTimeMillis();
        String extension = ".jpg";
        File picturesDir = ImageUtils.getPicturesDirectory();
        // If getPicturesDirectory returns null, the File constructor ignores the null parent and
        // gives a relative path with only the name.
        return new File(picturesDir, pictureName + extension);
    }

}
