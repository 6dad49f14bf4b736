package com.bralelio.appimage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Small view animations for touch feedback, check marks and pending likes.
 */
public class SketchAnimations {

    private static final long DURATION = 100;
    private static final long PULSE_DURATION = 400;

    /**
     * Shrinks the view to the given scale while it is pressed.
     */
    public static void pressedAnimation(View view, float scale) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
    }

    /**
     * Brings a pressed view back to its full size.
     */
    public static void releaseAnimation(View view) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    public static void alphaInAnimation(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(DURATION).start();
    }

    /**
     * A pulse that repeats until the caller lowers its repeat count.
     */
    public static Animation getPulseAnimation(View view) {
        Animation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(PULSE_DURATION);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }
}
