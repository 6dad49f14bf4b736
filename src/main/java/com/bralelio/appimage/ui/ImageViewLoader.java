/*
 * Loads a bitmap into one ImageView through an ImageLoader, keyed by a string so that only the
 * latest request may change the view. loadAsync clears the view and cancels the previous key when
 * auto-cancel is on. It then either requests at once or waits for the first pre-draw to learn the
 * view size. onSizeAvailable builds the request, and its listener shows the bitmap, fading it in
 * when the load was slow. mKey is the shared state that every callback checks against.
 */
package com.bralelio.appimage.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.ImageLoader;

public class ImageViewLoader {
    public static enum ScaleType {
        NONE, CENTER_CROP,
    }

    /**
     * Results that arrive within 100 ms of loadAsync appear without a fade, and later ones fade in
     * over 300 ms.
     */
    private static final long FADE_IN_CUTOFF = 100L; // in ms
    private static final long FADE_IN_DURATION = 300L; // in ms

    private final ImageView mImageView;
    private final ImageLoader mImageLoader;
    private final boolean mAutoCancel;
    private ScaleType mScaleType;

    private Animation mFadeInAnimation;

    private Uri mUri;
    private String mKey;
    private long mLoadStart;

    public ImageViewLoader(ImageView imageView, ImageLoader imageLoader,
                           boolean autoCancel, ScaleType scaleType) {
        mFadeInAnimation = new AlphaAnimation(0f, 1f);

        mImageView = imageView;
        mImageLoader = imageLoader;
        mAutoCancel = autoCancel;
        mScaleType = scaleType;

        mFadeInAnimation.setDuration(FADE_IN_DURATION);
    }

    public ImageViewLoader(ImageView imageView, ImageLoader imageLoader) {
        this(imageView, imageLoader, true, ScaleType.CENTER_CROP);
    }

    public void loadAsync(Uri uri, final String key) {
        // A key equal to the current one does nothing, so binding again does not restart the load.
        // key must not be null, because equals is called on it.
        if (key.equals(mKey)) {
            return;
        }

        // Clear image view.
        mImageView.setImageDrawable(null);
        mImageView.setVisibility(View.INVISIBLE);
        mImageView.clearAnimation();

        // Cancel previous loading if needed.
        if (mKey != null && mAutoCancel) {
            mImageLoader.cancel(mKey);
        }

        // Start new loading.
        mKey = key;
        mUri = uri;
        mLoadStart = System.currentTimeMillis();

        // CENTER_CROP needs the view's width and height for the request, so a view that is not yet
        // laid out waits for the first pre-draw. NONE never needs a size.
        if (hasValidSize() || mScaleType == ScaleType.NONE) {
            onSizeAvailable(key);
        } else {
            mImageView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so that it runs only once, and returning
                            // true lets that draw go ahead.
                            mImageView.getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                            onSizeAvailable(key);
                            return true;
                        }
                    });
        }
    }

    private void onSizeAvailable(final String key) {
        // A later loadAsync or cancel may have replaced mKey while this call waited for layout, so
        // a stale key stops here.
        if (!key.equals(mKey)) {
            return;
        }
        ImageLoader.ImageRequest request = (mScaleType == ScaleType.CENTER_CROP) ?
                new ImageLoader.ImageRequest(mUri, mImageView.getWidth(), mImageView.getHeight())
                : new ImageLoader.ImageRequest(mUri);

        mImageLoader.load(mKey, request,
                new CachedLoader.LoaderListener<Bitmap>() {
                    @Override
                    public void onLoadResult(Bitmap result) {
                        // Null results and results for a key that is no longer current are
                        // dropped, so a reused view never shows an old image.
                        if (result == null || !key.equals(mKey)) {
                            return;
                        }
                        mImageView.setImageBitmap(result);
                        mImageView.setVisibility(View.VISIBLE);
                        // Example: if the load started at t=0 and the result arrives at t=150,
                        // then 0+100 < 150 and the image fades in. A result at t=50 simply
                        // appears.
                        if (mLoadStart + FADE_IN_CUTOFF < System.currentTimeMillis()) {
                            mImageView.startAnimation(mFadeInAnimation);
                        }
                    }
                });
    }

    private boolean hasValidSize() {
        return ViewCompat.isLaidOut(mImageView)
                && mImageView.getWidth() > 0 && mImageView.getHeight() > 0;
    }

    public void cancel() {
        if (mKey != null) {
            mImageLoader.cancel(mKey);
            // Clearing mKey drops any pending result and lets the same key be loaded again later.
            mKey = null;
        }
    }
}
