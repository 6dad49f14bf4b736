/*
 * Holds a static no-op onResult that takes a callback and ignores it.
 */
package com.bralelio.appimage.ui;

public abstract class OnFinishedCallbackDefaults {
    public static void onResult(final SelectStrokes.SelectStroke.OnFinishedCallback callback) {}
}
