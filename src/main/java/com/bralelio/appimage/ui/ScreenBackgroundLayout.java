/*
 * Fills a frame with two images from an inflated layout, each scaled to the width of its image
 * view: one is pinned to the top and the other to the bottom. The images come from the topImage
 * and bottomImage XML attributes. They are applied once, on the first global layout, because the
 * scaling needs the image views' measured sizes, and the listener then removes itself.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralelio.appimage.R;

public class ScreenBackgroundLayout extends FrameLayout {
    private ImageView mTopBg;
    private ImageView mBottomBg;
    /**
     * These are null when the attribute is absent; that image view is then left unchanged.
     */
    private Drawable mTopDrawable;
    private Drawable mBottomDrawable;

    public ScreenBackgroundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScreenBackgroundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.screen_background, this);
        mTopBg = (ImageView) findViewById(R.id.top_bg);
        mBottomBg = (ImageView) findViewById(R.id.bottom_bg);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ScreenBackgroundLayout, 0, 0);

        mTopDrawable = a.getDrawable(R.styleable.ScreenBackgroundLayout_topImage);
        mBottomDrawable = a.getDrawable(R.styleable.ScreenBackgroundLayout_bottomImage);

        // The TypedArray must be recycled once its values have been read.
        a.recycle();

        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateBackground();
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void updateBackground() {
        if (mTopDrawable != null) {
            // The cast needs a BitmapDrawable; any other drawable type throws ClassCastException
            // here.
            Bitmap bitmap = ((BitmapDrawable)mTopDrawable).getBitmap();
            setBitmapAtTopInImageView(mTopBg, bitmap);
        }
        if (mBottomDrawable != null) {
            Bitmap bitmap = ((BitmapDrawable)mBottomDrawable).getBitmap();
            setBitmapAtBottomInImageView(mBottomBg, bitmap);
        }
    }

    private void setBitmapAtTopInImageView(ImageView iv, Bitmap bitmap) {
        iv.setImageBitmap(bitmap);
        // Fit to width: a 540 px view and a 1080 px bitmap give 0.5, applied to both axes to keep
        // the aspect ratio, with the image anchored at the top-left.
        float scaleFactor = (float) iv.getWidth() / bitmap.getWidth();
        Matrix matrix = iv.getImageMatrix();
        matrix.setScale(scaleFactor, scaleFactor);
        iv.setImageMatrix(matrix);
    }

    private void setBitmapAtBottomInImageView(ImageView iv, Bitmap bitmap) {
        iv.setImageBitmap(bitmap);
        float scaleFactor = (float) iv.getWidth() / bitmap.getWidth();
        Matrix matrix = iv.getImageMatrix();
        matrix.setScale(scaleFactor, scaleFactor);
        // Shifts the image down by the view height minus the scaled bitmap height. For example, a
        // 400 px view and a 600 px bitmap at scale 0.5 give 400 - 300 = 100, so the bottoms line
        // up. A taller image gives a negative shift and is cut off at the top.
        matrix.postTranslate(0, iv.getHeight() - scaleFactor * bitmap.getHeight());
        iv.setImageMatrix(matrix);
    }
}
