/*
 * Draws a stroked rounded-rectangle border on top of the normal button rendering, matching the
 * view's outline on API 24 and later. init reads the stroke width and color from attributes once.
 * onDraw reads the outline's rect and corner radius on every draw, so the border follows any
 * change to the outline.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;

import com.bralelio.appimage.R;

public class BorderButton extends AppCompatButton {

    private final Paint mPaintBorder = new Paint();
    private final Rect mRect = new Rect();

    private float mRadius;
    private float mHalfBorderWidth;
    private RectF mRectF;

    private ViewOutlineProvider mOutlineProvider;

    public BorderButton(Context context) {
        // No attributes are given here, so init applies the default border values.
        super(context);
        init(context, null);
    }

    public BorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BorderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BorderButton);

        int borderWidth = a.getDimensionPixelSize(R.styleable.BorderButton_borderStrokeWidth, 0);
        int borderColor = a.getColor(R.styleable.BorderButton_borderColor, Color.WHITE);

        // A missing or zero width becomes a 1 px transparent stroke, so nothing visible is drawn
        // and the inset stays half a pixel.
        if (borderWidth == 0) {
            borderColor = Color.TRANSPARENT;
            borderWidth = 1;
        }
        a.recycle();

        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setColor(borderColor);
        mPaintBorder.setStrokeWidth(borderWidth);

        // A stroke is centered on its path, so insetting the rectangle by half the width keeps the
        // whole stroke inside the outline; a 4 px border is inset by 2 px on each side.
        mHalfBorderWidth = borderWidth / 2.0f;

        /* Disable the default button state animations */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setStateListAnimator(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /* Draw the border along the view's outline. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mOutlineProvider = getOutlineProvider();
            Outline outline = new Outline();

            // Queried on every draw, so a new size or shape since the last frame is picked up
            // before the border is stroked.
            mOutlineProvider.getOutline(this, outline);
            outline.getRect(mRect);
            mRadius = outline.getRadius();

            mRectF = new RectF(mRect.left    + mHalfBorderWidth, mRect.top     + mHalfBorderWidth,
                               mRect.right   - mHalfBorderWidth, mRect.bottom  - mHalfBorderWidth);

            canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaintBorder);
        }
    }
}
