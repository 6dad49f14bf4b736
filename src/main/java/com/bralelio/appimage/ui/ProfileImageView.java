/*
 * Draws the view's image clipped to a circle, with an optional color tint and a ring border,
 * instead of using the ImageView drawing. The image setters turn their input into mBitmap. setup()
 * then rebuilds the clamped BitmapShader, both paints and the circle geometry from that bitmap and
 * the current view size, and updateShaderMatrix() center-crops the bitmap into the inner circle.
 * setup() does nothing until init has run and a bitmap exists, and it runs again on each size
 * change.
 */
package com.bralelio.appimage.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bralelio.appimage.R;

/**
 * Renders a bitmap or drawable resource as a circle.
 */
public class ProfileImageView extends ImageView {

    private final Paint mPaint = new Paint();
    private final Paint mPaintBorder = new Paint();

    private BitmapShader mShader;
    private Bitmap mBitmap;
    private int mBorderWidth;
    private int mBorderColor;
    private int mTintColor;

    private float mDrawableRadius;
    private float mBorderRadius;

    private final RectF mDrawableRect = new RectF();
    private final RectF mBorderRect = new RectF();

    private int mBitmapWidth;
    private int mBitmapHeight;
    /**
     * Java assigns the final paints and rects only after the ImageView constructor returns. If an
     * image is set from that constructor, setup() must not touch them, so this flag stays false
     * until init sets it and calls setup() for any bitmap recorded meanwhile.
     */
    private boolean mReady;

    public ProfileImageView(Context context) {
        super(context);

        init(context, null);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor runs init, which sets mReady so that setup() can build the shader.
     */
    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileImageView);

        // Defaults are no border width, a white border and a transparent tint, which setup()
        // treats as no tint.
        mBorderWidth = a.getDimensionPixelSize(R.styleable.ProfileImageView_borderStrokeWidth, 0);
        mBorderColor = a.getColor(R.styleable.ProfileImageView_borderColor, Color.WHITE);
        mTintColor = a.getColor(R.styleable.ProfileImageView_tintColor, Color.TRANSPARENT);

        // A zero width becomes a 1 px transparent ring, so the image is still inset by one pixel
        // on every side and onDraw strokes an invisible border.
        if (mBorderWidth == 0 ) {
            mBorderWidth = 1;
            mBorderColor = Color.TRANSPARENT;
        }

        a.recycle();

        mReady = true;

        setup();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        int x = getWidth()/2;
        int y = getHeight()/2;

        // The stroke straddles mBorderRadius by half its width, and its inner edge lands exactly
        // on mDrawableRadius, so the ring meets the image edge without a gap.
        canvas.drawCircle(x, y, mDrawableRadius, mPaint);
        if (mBorderWidth != 0) {
            canvas.drawCircle(x, y, mBorderRadius, mPaintBorder);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.setup();
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            mBitmap = bitmap;
        }
        setup();
        invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        prepareBitmap(getDrawable());
        setup();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        prepareBitmap(getDrawable());
        setup();
        invalidate();
    }

    /**
     * A BitmapDrawable supplies its bitmap. Any other drawable type is drawn into a new bitmap.
     */
    private void prepareBitmap(final Drawable drawable) {
        if (drawable == null) {
            mBitmap = null;
        } else if(drawable instanceof BitmapDrawable) {
            mBitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A drawable without an intrinsic size reports -1, so the bitmap is at least 1 x 1.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawable is drawn at its own size into the bitmap, then its previous bounds are
            // put back so the ImageView still lays it out as before.
            Rect oldBounds = drawable.copyBounds();
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            drawable.setBounds(oldBounds);
            mBitmap = bitmap;
        }
    }

    private void setup() {
        if (!mReady) {
            return;
        }

        if (mBitmap == null) {
            return;
        }

        super.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mShader = new BitmapShader(mBitmap, BitmapShader.TileMode.CLAMP,
                BitmapShader.TileMode.CLAMP);

        mPaint.setAntiAlias(true);
        // SRC_ATOP recolors the image with the tint while keeping the image's own alpha; the
        // filter is never cleared, since the tint is read only in init.
        if (mTintColor != Color.TRANSPARENT) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(mTintColor, PorterDuff.Mode.SRC_ATOP);
            mPaint.setColorFilter(filter);
        }

        mPaint.setShader(mShader);

        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setColor(mBorderColor);
        mPaintBorder.setStrokeWidth(mBorderWidth);

        mBitmapHeight = mBitmap.getHeight();
        mBitmapWidth = mBitmap.getWidth();

        mBorderRect.set(0, 0, getWidth(), getHeight());
        // Example: a 100 x 80 view with a 4 px border gives min((80 - 4) / 2, (100 - 4) / 2) = 38,
        // so the stroke spans 36 to 40 and its outer edge touches the shorter side.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);

        // Continuing the example, the rect is (4, 4, 96, 76), which is 92 x 72 and centered on
        // (50, 40), so mDrawableRadius is 36.
        mDrawableRect.set(mBorderWidth,
                mBorderWidth,
                mBorderRect.width() - mBorderWidth,
                mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height()/2 , mDrawableRect.width()/2);

        // The oval outline that shapes the elevation shadow is installed only when elevation is
        // already positive at the time setup() runs.
        if (Build.VERSION.SDK_INT >= 21) {
            if (getElevation() > 0) {
                setOutlineProvider(new OutlineProvider(mBorderRect));
            }
        }

        updateShaderMatrix();
    }

    private void updateShaderMatrix() {
        Matrix matrix = new Matrix();
        float scale;
        float dx = 0;
        float dy = 0;

        // Compares aspect ratios by cross-multiplying: a wider bitmap is fitted to the height and
        // centered horizontally, otherwise it is fitted to the width. Example: 200 x 100 into 92 x
        // 72 gives 14400 > 9200, scale 0.72, scaled width 144 and dx -26.
        if (mBitmapWidth * mDrawableRect.height() > mDrawableRect.width() * mBitmapHeight) {
            scale = mDrawableRect.height() / (float) mBitmapHeight;
            dx = Math.round((mDrawableRect.width() - mBitmapWidth * scale) * 0.5f);
        } else {
            scale = mDrawableRect.width() / (float) mBitmapWidth;
            dy = Math.round((mDrawableRect.height() - mBitmapHeight * scale) * 0.5f);
        }

        matrix.setScale(scale, scale);
        // The border width is added because the drawable rect starts at mBorderWidth, not at the
        // view origin.
        matrix.postTranslate((int)dx + mBorderWidth, (int)dy + mBorderWidth);

        mShader.setLocalMatrix(matrix);
    }

    @TargetApi(21)
    private static class OutlineProvider extends ViewOutlineProvider {

        private final Rect mBounds = new Rect();

        public OutlineProvider(RectF bounds) {
            bounds.roundOut(mBounds);
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(mBounds);
        }
    }
}
