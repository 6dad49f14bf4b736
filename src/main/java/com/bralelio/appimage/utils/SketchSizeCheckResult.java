/*
 * Carries the outcome of a sketch size check as an error code plus a success flag, and maps the
 * code to an analytics label.
 */
package com.bralelio.appimage.utils;

public class SketchSizeCheckResult {
    public static final int NO_ERROR = 0;

    public static final int ERROR_SKETCH_SIZE_TOO_LARGE = 1;

    public static final int ERROR_BITMAPS_TOO_LARGE = 2;

    public boolean success = true;

    public int error = NO_ERROR;

    public SketchSizeCheckResult() {
        super();
    }

    /**
     * success is derived from the code only here; both public fields can later be changed
     * independently.
     */
    public SketchSizeCheckResult(final int error) {
        this.error = error;
        success = (error == NO_ERROR);
    }

    public String toAnalyticsLabel() {
        switch (error) {
            case 0:
                return "successful";
            case 1:
                return "size_too_large";
            case 2:
                return "bitmaps_too_large";
            default:
                return "unknown";
        }
    }
}
