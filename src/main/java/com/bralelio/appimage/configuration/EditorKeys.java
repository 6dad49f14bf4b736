/*
 * String keys naming the sketch editor's stored stylus mode, stylus pressure, stylus detection and
 * canvas rotation options.
 */
package com.bralelio.appimage.configuration;

public class EditorKeys {

    public static final String STYLUS_MODE = "editor_stylus_mode_enabled";
    public static final String STYLUS_PRESSURE = "editor_stylus_pressure_enabled";
    public static final String STYLUS_DETECTED = "editor_stylus_detected";
    public static final String CANVAS_ROTATION = "canvas_rotation_enabled";
}
