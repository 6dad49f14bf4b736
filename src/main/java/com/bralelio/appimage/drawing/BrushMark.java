/*
 * Contract for one stamp shape: draw it at a point and report its bounds, give the ratio
 * BrushStroke scales spacing by, and reset.
 */
package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface BrushMark {
    void draw(Canvas canvas, StrokePoint point, RectF outBounds);
    float getRatio();
    void reset();
}
