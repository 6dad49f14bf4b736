package com.bralelio.appimage.drawing;

import android.graphics.Canvas;

public abstract class Stroke$$CC {
    /**
     * Static form of the Stroke.draw(Canvas) default, which draws with no selection.
     */
    public static void draw(final Stroke stroke, final Canvas canvas) {
        stroke.draw(canvas, null);
    }
}
