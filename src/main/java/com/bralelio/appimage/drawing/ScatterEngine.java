package com.bralelio.appimage.drawing;

public interface ScatterEngine
{
    /**
     * Scatter a point. The output point must be added to the given result list.
     */
    void addPoint(StrokePoint requestedPoint, StrokePointList results);

    /**
     * Restarts scattering for a new stroke.
     */
    void reset();
}
