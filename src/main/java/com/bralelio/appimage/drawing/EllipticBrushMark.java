/*
 * Draws each stroke point as a filled, anti-aliased oval rotated by a fixed angle. Its long radius
 * is the point radius, and its short radius shrinks with eccentricity. A translucent, slightly
 * larger oval goes down first as a soft edge, and the updated region is widened by the same
 * amount. There is no per-stroke state, so reset does nothing.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

public class EllipticBrushMark implements BrushMark {
    /**
     * Alpha, out of 255, of the soft outer oval.
     */
    private static final int EDGE_ALPHA = 0x40;
    private final Paint mPaint = new Paint();
    private final RectF mOvalRect = new RectF();
    private final float mEccentricity;
    private final float mAngle;

    public EllipticBrushMark(float eccentricity, float angle) {
        if (eccentricity < 0 || eccentricity > 1) {
            throw new IllegalArgumentException("eccentricity must be >= 0 and <= 1");
        }
        mEccentricity = eccentricity;
        mAngle = angle;

        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void reset() {
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull StrokePoint point, @NonNull RectF updatedRegion) {
        float fullRange = 1;
        float minXRadius = 1;
        // The short radius is scaled by 1 - eccentricity but kept at 1 pixel or more: radius 10
        // gives 2 at eccentricity 0.8 and 1 at eccentricity 1.
        float xRadius = Math.max(minXRadius, point.radius * (1 - mEccentricity));

        mOvalRect.set(point.x - point.radius, point.y - xRadius,
                point.x + point.radius, point.y + xRadius);

        if (mAngle != 0) {
            canvas.save();
            // Rotates about the point itself; the restore below runs under the same condition, so
            // save and restore stay paired.
            canvas.rotate(-mAngle, point.x, point.y);
        }

        mPaint.setColor(point.color);
        // The dirty region starts from the point's own bounds.
        point.getBounds(updatedRegion);

        int maxAntialiasRange = 1;
        float edgeFactor = fullRange;
        // thin marks get a proportionally smaller soft edge
        if (xRadius < minXRadius + maxAntialiasRange) {
            // The soft edge grows with the short radius above the 1-pixel minimum: short radius
            // 1.5 gives delta 0.5 and a half-pixel edge, while a short radius of exactly 1 gives
            // no edge at all.
            float delta = Math.max(0, xRadius - minXRadius) / (minXRadius + maxAntialiasRange - minXRadius);
            edgeFactor = fullRange * delta;
        }
        if (edgeFactor > 0) {
            int oldAlpha = mPaint.getAlpha();
            mOvalRect.inset(-edgeFactor, -edgeFactor);
            mPaint.setAlpha(EDGE_ALPHA);
            canvas.drawOval(mOvalRect, mPaint);
            // Shrinks the rect back and restores the alpha, so the solid oval drawn next has its
            // original size and the point color's own opacity.
            mOvalRect.inset(edgeFactor, edgeFactor);
            mPaint.setAlpha(oldAlpha);
            updatedRegion.inset(-edgeFactor, -edgeFactor);
        }
        canvas.drawOval(mOvalRect, mPaint);

        if (mAngle != 0) {
            canvas.restore();
        }
    }

    @Override
    public float getRatio() {
        return 1;
    }
}
