/*
 * ImageView that can paint a tiled checkerboard behind the area its bitmap covers, so transparent
 * pixels show as a pattern instead of the view's background. init loads the tile and builds a
 * repeating shader. onDraw fills the bitmap's on-screen rectangle with that shader and then lets
 * ImageView draw the image on top. The backdrop is off until setDrawTransparentBackground(true).
 */
package com.bralelio.appimage.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bralelio.appimage.R;

public class TransparentBackgroundImageView extends ImageView {
    private Paint mPaint;
    private RectF mRect = new RectF();
    /**
     * Off by default; it is read on each onDraw.
     */
    private boolean mDrawBackground = false;

    public TransparentBackgroundImageView(Context context) {
        super(context);
        init();
    }

    public TransparentBackgroundImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransparentBackgroundImageView(Context context, @Nullable AttributeSet attrs,
                                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TransparentBackgroundImageView(Context context, @Nullable AttributeSet attrs,
                                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The tile is decoded once per view, and REPEAT on both axes tiles it over any rectangle
        // size.
        Bitmap blackWhiteChecker = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.preview_bg);
        mPaint = new Paint();
        mPaint.setShader(new BitmapShader(blackWhiteChecker, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawBackground) {
            Drawable drawable = getDrawable();
            // Only a BitmapDrawable gives bitmap dimensions to map, so other drawables get no
            // backdrop.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap drawBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (drawBitmap != null) {
                    // The image matrix maps bitmap coordinates to the content area. For example, a
                    // 100x50 bitmap scaled by 2 with padding 8 gives the rect (8,8)-(208,108).
                    Matrix matrix = getImageMatrix();
                    mRect.set(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight());
                    matrix.mapRect(mRect);
                    // The image matrix does not include padding, while ImageView shifts the image
                    // by the padding when drawing, so the rect is shifted the same way.
                    mRect.offset(getPaddingLeft(), getPaddingTop());
                    canvas.drawRect(mRect, mPaint);
                }
            }
        }
        // Called last so the image is drawn over the checkerboard.
        super.onDraw(canvas);
    }

    public void setDrawTransparentBackground(boolean drawBackground) {
        // The change shows the next time the view draws.
        mDrawBackground = drawBackground;
    }
}
