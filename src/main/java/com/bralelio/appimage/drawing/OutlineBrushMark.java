/*
 * Draws each point as a circle in the point color with a lighter disc on top. The inner disc, at
 * 60% of the radius, uses the average of the point color and white. The outer circle uses
 * DST_OVER, so it lands beneath pixels already drawn and shows as a colored rim around the lighter
 * center.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public class OutlineBrushMark implements BrushMark {
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OutlineBrushMark() {
        mOutlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    @Override
    public void reset() {
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull StrokePoint point, @NonNull RectF updatedRegion) {
        mOutlinePaint.setColor(point.color);

        mCenterPaint.setColor(mixedColor(point.color, Color.WHITE));
        canvas.drawCircle(point.x, point.y, point.radius * .6f, mCenterPaint);
        canvas.drawCircle(point.x, point.y, point.radius, mOutlinePaint);
        point.getBounds(updatedRegion);
    }

    /**
     * Averages each channel with integer division: red 100 mixed with white's 255 gives 177.
     */
    private static @ColorInt int mixedColor(@ColorInt int color0, @ColorInt int color1) {
        return Color.argb((Color.alpha(color0) + Color.alpha(color1)) / 2,
                (Color.red(color0) + Color.red(color1)) / 2,
                (Color.green(color0) + Color.green(color1)) / 2,
                (Color.blue(color0) + Color.blue(color1)) / 2);
    }

    @Override
    public float getRatio() {
        return 1;
    }
}
