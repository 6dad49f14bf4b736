package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/**
 * Collects the result of a brush mark's rendering of stroke paths
 *
 * These methods may be chained together to apply additional effects, like symmetry
 */
public interface StrokeRenderer {
    /**
     * Draws the mark at the point and leaves the touched area in bounds.
     */
    void stamp(BrushMark mark, StrokePoint point, RectF bounds);

    /**
     * Both selection and paint may be null.
     */
    void render(Canvas canvas, @Nullable SelectedRegion selection, @Nullable Paint paint);

    void reset();

    void getBounds(RectF bounds);
}
