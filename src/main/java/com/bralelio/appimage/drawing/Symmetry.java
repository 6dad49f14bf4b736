/*
 * Describes a rotational symmetry around a center, optionally with mirrored copies, and yields the
 * transform for each copy and the wedge of the canvas that a point falls in.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class Symmetry {
    public final PointF center = new PointF();
    public int rotationCount = 1;
    public boolean reflect = false;
    public float angle = 0;

    public int minRotationCount;
    public int maxRotationCount;

    public int getCount() {
        return reflect ? rotationCount * 2 : rotationCount;
    }

    /**
     * Even indices rotate by (index/2) * 360/rotationCount. Odd indices flip across the horizontal
     * line through the center and then rotate by that amount plus twice angle, which mirrors
     * across the line at angle. E.g. 3 rotations with reflect: index 3 flips and rotates by 120 +
     * 2*angle.
     */
    public void getTransform(int index, Matrix matrix) {
        if (reflect) {
            final float inc = 360.0f / rotationCount;
            final int n = index / 2;

            if (index % 2 == 1) {
                matrix.setScale(1, -1, center.x, center.y);
                matrix.postRotate(inc * n + angle * 2, center.x, center.y);
            }
            else {
                matrix.setRotate(inc * n, center.x, center.y);
            }
        }
        else {
            matrix.setRotate(360.0f / rotationCount * index, center.x, center.y);
        }
    }

    private final RectF mSliceRect = new RectF();

    /**
     * Builds a pie wedge from the center. The slice width is 360/rotationCount, or half that with
     * reflect, and the index comes from the point's angle minus angle. E.g. 4 rotations, no
     * reflect, angle 0 and a point at 100 degrees give width 90, index 1 and an arc from 90 to
     * 180. The radius is the canvas diagonal plus one.
     */
    public void getSlice(RectF canvasBounds, float x, float y, Path slice) {
        final float angle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
        final float sliceCount = (reflect ? 180.0f : 360.0f) / rotationCount;
        final int sliceIndex = (int) Math.floor((angle - this.angle) / sliceCount);
        final float radius = (float) Math.hypot(canvasBounds.width(), canvasBounds.height()) + 1;
        mSliceRect.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        slice.rewind();
        slice.addArc(mSliceRect, this.angle + sliceIndex * sliceCount, sliceCount);
        slice.lineTo(center.x, center.y);
        slice.close();
    }
}
