package com.bralelio.appimage.drawing;

import android.graphics.Canvas;

/**
 * Default stroke implementations which may be called from implementations
 */
public abstract class StrokeDefaults {
    // Draws the stroke without a selected region
    public static void draw(Stroke instance, Canvas canvas) {
        // Lets implementations forward the one-argument draw to the selection-aware one.
        instance.draw(canvas, null);
    }
}
