package com.bralelio.appimage.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/**
 * Interface for stroke implementations
 *
 * A stroke collects points and draws brush marks at them, resulting in a visible stroke
 */
public interface Stroke {
    interface Factory {
        Stroke getPreview(int width, int height);

        Stroke getStroke(int left, int top, Sampler sampler);
    }

    /**
     * Supplies layer pixels to marks that read the layer. The width and height of getBounds size
     * the bitmap that sample draws into.
     */
    interface Sampler {
        void sample(Canvas canvas);

        Rect getBounds();
    }

    boolean isEraser();

    void finish();

    void add(StrokePoint point);

    default void draw(Canvas canvas) {
        draw(canvas, null);
    }

    /**
     * A null selection draws the stroke without clipping to a region.
     */
    void draw(Canvas canvas, @Nullable SelectedRegion selection);

    void drawCursor(Canvas canvas);

    RectF getBounds();

    Rect getCursorBounds();

    String getStrokeInfo();

    void reset();
}
