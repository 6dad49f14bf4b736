package com.bralelio.appimage.configuration;

/**
 * Build time application configuration
 * <p/>
 * Only change values for testing and/or debugging.
 */
public class AppConfig {
    /** Used as a logtag. */
    public static final String LOGTAG = "Sketch";

    /** Enables debug behaviour. */
    public static final boolean DEBUG = false;

    /** Extended logging for analytics */
    public static final boolean EXTENDED_ANALYTICS_LOGGING = false;

    /** Vendor to mimic, or null for none. */
    public static final String MIMIC_VENDOR = null;

    /** Debug builds image cache source (cached, server). */
    public static final boolean SHOW_IMAGE_CACHE_SOURCE = false;

    /** true enables and false disables custom crash keys */
    public static final boolean ENABLE_CRASH_KEYS = true;

    /**
     * Only static constants, and not instantiable. The boolean and String fields are compile-time
     * constants, so code using them is compiled with the value inlined.
     */
    private AppConfig() {
    }

}
