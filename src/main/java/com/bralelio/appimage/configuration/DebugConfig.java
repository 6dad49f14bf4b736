/*
 * Static holder for runtime debug switches, built around screenshot handling; the private
 * constructor keeps it from being instantiated.
 */
package com.bralelio.appimage.configuration;

/**
 * Runtime configuration/debugging
 */
public class DebugConfig {
    private static boolean sEnableScreenShots;

    private DebugConfig() {
    }

    public static void disableScreenshot() {
    }

    public static void enableScreenshot() {
    }

    public static boolean isScreenshotEnabled() {
        return false;
    }
}
