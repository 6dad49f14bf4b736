/*
 * Holds settings defaults: a list of brush presets, each an unchangeable name, width and color,
 * plus a list of color values.
 */
package com.bralelio.appimage.model;

import java.util.List;

/**
 * Group object for containing settings defaults.
 */
public class SketchSettings {

    public static class BrushSettings {
        public BrushSettings(String name, int width, int color) {
            this.name = name;
            this.width = width;
            this.color = color;
        }

        public final String name;
        public final int width;
        public final int color;
    }

    /**
     * Both lists start null, since neither field has an initializer.
     */
    public List<BrushSettings> brushes;
    public List<Integer> colors;
}
