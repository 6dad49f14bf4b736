/*
 * Shared string constants that identify hints; each value is its constant's name in lower case.
 */
package com.bralelio.appimage.hint;

public class HintKeys{

    public static final String HINT_SYNC_REMOVED = "hint_sync_removed";
    public static final String HINT_WELCOME_DISPLAYED = "hint_welcome_displayed";

    public static final String HINT_TAP_AND_HOLD_DISMISSED = "hint_tap_and_hold_dismissed";
}
