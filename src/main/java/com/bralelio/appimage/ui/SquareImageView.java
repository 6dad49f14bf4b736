/*
 * Reports the same measured value for height as for width, so the view's height follows its width.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A custom {@link ImageView} which measures itself to be a square.
 */
public class SquareImageView extends ImageView {
    public SquareImageView(final Context context) {
        super(context);
    }

    public SquareImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // The incoming width spec is passed as both dimensions without calling super, so the
        // height spec is ignored.
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }
}
