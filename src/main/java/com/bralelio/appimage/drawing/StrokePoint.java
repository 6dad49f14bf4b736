/*
 * Mutable stroke sample holding position, radius, angle, velocity, color, pressure and tilt;
 * instances are reused in place through reset and set rather than reallocated.
 */
package com.bralelio.appimage.drawing;

import android.graphics.RectF;

import java.util.Locale;

/**
 * Point encapsulating additional information about a stroke sample
 */

public class StrokePoint {
    public float x;
    public float y;

    public float radius;
    public float angle;
    public float velocity;
    public int color;
    public float pressure = 1;
    public float tilt = 0;

    public StrokePoint() {
        this(0, 0);
    }

    public StrokePoint(float x, float y) {
        reset(x, y);
    }

    public StrokePoint(StrokePoint other) {
        set(other);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%.1f y=%.1f r=%.1f %.1f deg v=%.1f px/s #%08x", x, y, radius, angle, velocity, color);
    }

    /**
     * Restores the defaults of radius 1, opaque black, full pressure and no tilt; StrokePointList
     * relies on this when it recycles points.
     */
    public void reset(float x, float y) {
        this.x = x;
        this.y = y;

        radius = 1;
        angle = 0;
        velocity = 0;
        color = 0xff000000;
        pressure = 1;
        tilt = 0;
    }

    public void set(StrokePoint other) {
        this.x = other.x;
        this.y = other.y;
        this.radius = other.radius;
        this.angle = other.angle;
        this.velocity = other.velocity;
        this.color = other.color;
        this.pressure = other.pressure;
        this.tilt = other.tilt;
    }

    /**
     * Writes the square that encloses the point's circle, e.g. x 10 with radius 3 spans 7 to 13.
     */
    public void getBounds(RectF pointBounds) {
        pointBounds.set(x - radius, y - radius, x + radius, y + radius);
    }
}
