/*
 * Contract for starting and stopping a color picker whose listener hears live, final or cancelled
 * colors.
 */
package com.bralelio.appimage.ui;

public interface Pipette {
    void start(PipetteListener listener);
    void stop();
    boolean isActive();

    public interface PipetteListener {
        void onColorChanged(int color);
        void onColorChangeDone(int color);
        void onColorChangeCancelled();
    }
}
