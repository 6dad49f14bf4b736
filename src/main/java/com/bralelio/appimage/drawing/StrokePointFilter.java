/*
 * Per-point stage that appends its results to an output list; reset is called between strokes.
 */
package com.bralelio.appimage.drawing;

public interface StrokePointFilter {
    void reset();
    void process(StrokePoint input, StrokePointList output);
}
