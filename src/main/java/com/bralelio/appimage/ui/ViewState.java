package com.bralelio.appimage.ui;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * What layers and tools need to know about the sketch view: zoom, the visible part of the sketch
 * (sketch coordinates) and the view's size (view pixels).
 */
public interface ViewState {
    float getZoomFactor();

    RectF getViewport();

    Rect getViewExtents();
}
