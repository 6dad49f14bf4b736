/*
 * A Canvas whose overridden clipPath, clipRect and clipRegion calls do nothing and return true, so
 * drawing code that clips still draws over the whole bitmap. Only forceClipRect reaches the real
 * clip, which lets the owner set one rectangle while any clipping done by code drawing into the
 * canvas is ignored.
 */
package com.bralelio.appimage.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * Canvas that ignores all clip requests; use forceClipRect to actually clip.
 */

public class NoClipCanvas extends Canvas {

    public NoClipCanvas(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Calls the superclass float clipRect directly, so the override below is skipped; returns
     * whether the resulting clip is non-empty.
     */
    public boolean forceClipRect(float left, float top, float right, float bottom) {
        return super.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipPath(Path path) {
        // Returning true tells callers the clip is non-empty, so they keep drawing, while the
        // current clip stays untouched.
        return true;
    }

    @Override
    public boolean clipPath(Path path, Region.Op op) {
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return true;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return true;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return true;
    }

    @Override
    public boolean clipRect(Rect rect) {
        return true;
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return true;
    }

    @Override
    public boolean clipRect(RectF rect) {
        return true;
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        return true;
    }

    @Override
    public boolean clipRegion(Region region) {
        return true;
    }

    @Override
    public boolean clipRegion(Region region, Region.Op op) {
        return true;
    }
}
