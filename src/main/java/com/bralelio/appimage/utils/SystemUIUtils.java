/*
 * Static helpers that read system UI measurements, theme colors and display state from Android
 * resources, the window manager and the configuration. Bar sizes come from framework dimension
 * resources looked up by name, and they fall back to 0 when the name is not found.
 * getNavbarPosition infers where the navigation bar sits by comparing the full display size with
 * the size the app may use. getCurrentNavbarHeight builds on that result, and both of them report
 * nothing in multi-window mode.
 */
package com.bralelio.appimage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralelio.appimage.R;

public class SystemUIUtils {
    /**
     * NONE covers both no detected bar area and multi-window mode; START and END are
     * layout-relative sides, so in right-to-left layouts they mean the opposite physical edges.
     */
    public enum NavbarPosition {
        NONE, BOTTOM, START, END
    }
    /** Get the height of the status bar. */
    public static int getStatusbarHeight(Context c) {
        int result = 0;
        Resources resources = c.getResources();
        // getIdentifier returns 0 when the name is unknown, so the check leaves the result at 0
        // instead of passing an invalid id on.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Resolves the theme's actionBarSize attribute and converts its complex dimension to pixels
     * with the current display metrics; returns 0 when the theme does not define it.
     */
    public static int getActionbarHeight(Context c) {
        TypedValue typedValue = new TypedValue();
        if(c.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(
                    typedValue.data, c.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Side-mounted bars take width rather than height, so only a BOTTOM position yields a nonzero
     * height here.
     */
    public static int getCurrentNavbarHeight(Activity activity) {
        if (getNavbarPosition(activity) == NavbarPosition.BOTTOM) {
            return getNavbarHeight(activity);
        }
        else {
            return 0;
        }
    }

    /**
     * Reports the framework's configured bar height whether or not a bar is actually shown; 0 if
     * the dimension does not exist.
     */
    public static int getNavbarHeight(Context c) {
        int result = 0;
        Resources resources = c.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup as getNavbarHeight but for the side-mounted bar's width.
     */
    public static int getNavbarWidth(Context c) {
        int result = 0;
        Resources resources = c.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static NavbarPosition getNavbarPosition(Activity activity) {
        // Returning early makes getCurrentNavbarHeight yield 0 in multi-window mode.
        if (isInMultiWindowMode(activity)) return NavbarPosition.NONE;

        NavbarPosition result = NavbarPosition.NONE;
        WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        DisplayMetrics screenMetdisc = new DisplayMetrics();
        display.getMetrics(screenMetdisc);

        // Real metrics include system decorations and getMetrics excludes them, so a larger real
        // height means space is reserved at the bottom, for example 1920 real versus 1794 usable
        // gives BOTTOM; height is tested before width.
        if (outMetrics.heightPixels > screenMetdisc.heightPixels) {
            result = NavbarPosition.BOTTOM;
        } else if (outMetrics.widthPixels > screenMetdisc.widthPixels) {
            boolean isReverseLandscape;
            // Before API 25 the rotation is ignored and the bar is assumed to sit on the right
            // edge of the normal landscape.
            if (DeviceUtils.hasAPILevel(25)) {
                int rotation = display.getRotation();
                isReverseLandscape = rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_180;
            } else {
                isReverseLandscape = false;
            }
            // With a left-to-right layout, rotation 90 gives END and rotation 270 or 180 gives
            // START; right-to-left swaps both, because START and END follow layout direction.
            if (isRTL(activity)) {
                result = isReverseLandscape ? NavbarPosition.END : NavbarPosition.START;
            } else {
                result = isReverseLandscape ? NavbarPosition.START : NavbarPosition.END;
            }
        }
        return result;
    }

    /**
     * Reads the app's own navbar_bottom boolean resource instead of measuring the display the way
     * getNavbarPosition does.
     */
    public static boolean isNavBarAtBottom(Context context){
        return context.getResources().getBoolean(R.bool.navbar_bottom);
    }

    /**
     * Derives the device's natural orientation: a landscape configuration at rotation 0 or 180, or
     * a portrait one at 90 or 270, means the unrotated screen is landscape, as on a tablet held
     * upright at rotation 90; every other combination, including an undefined orientation, gives
     * PORTRAIT.
     */
    public static int getDefaultOrientation(Context context) {
        int result;
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();
        int configOrientation = configuration.orientation;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configOrientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configOrientation  == Configuration.ORIENTATION_PORTRAIT)) {
            result = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            result = Configuration.ORIENTATION_PORTRAIT;
        }
        return result;
    }

    /**
     * True only when the key character map reports both a BACK and a HOME key.
     */
    public static boolean hasHardwareKeys() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return hasHomeKey && hasBackKey;
    }

    public static boolean isRTL(Context c) {
        return c.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Resolves the app's colorPrimary attribute, following references, and returns the raw data; 0
     * on failure, which equals fully transparent black and so cannot be told apart from a real
     * transparent color.
     */
    public static int getThemePrimaryColor(Resources.Theme t) {
        int result = 0;
        TypedValue typedValue = new TypedValue();
        if(t.resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            result = typedValue.data;
        }
        return result;
    }

    /**
     * Same as the Theme overload, using the context's current theme.
     */
    public static int getThemePrimaryColor(Context c) {
        int result = 0;
        TypedValue typedValue = new TypedValue();
        if(c.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            result = typedValue.data;
        }
        return result;
    }

    /**
     * Accent counterpart of getThemePrimaryColor(Theme), with the same 0 fallback.
     */
    public static int getThemeAccentColor(Resources.Theme t) {
        int result = 0;
        TypedValue typedValue = new TypedValue();
        if(t.resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            result = typedValue.data;
        }
        return result;
    }

    /**
     * Same as the Theme overload, using the context's current theme.
     */
    public static int getThemeAccentColor(Context c) {
        int result = 0;
        TypedValue typedValue = new TypedValue();
        if(c.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            result = typedValue.data;
        }
        return result;
    }

    public static void displayContentDescriptionForView(View view) {
        if (view == null || view.getContentDescription() == null)
            return;

        // Show the description in a toast placed below the view.
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        Context c = view.getContext();
        int right = c.getResources().getDisplayMetrics().widthPixels;
        Toast toast = Toast.makeText(c, view.getContentDescription(), Toast.LENGTH_SHORT);
        // With END gravity the x offset counts from the right screen edge, so 1080 - 900 - 100/2 =
        // 130 puts the toast's end edge at the center of a 100 px view at x 900; the y offset is
        // the view's height measured from the top.
        toast.setGravity(Gravity.END | Gravity.TOP, right - loc[0] - view.getWidth() / 2, view.getHeight());
        toast.show();
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // The version check short-circuits, so isInMultiWindowMode is only called on API 24 and
        // above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * Returns true when the screen layout size class is small.
     */
    public static boolean isSmallScreen(Resources resources) {
        // The mask isolates the size bits from the other flags packed into screenLayout.
        return (resources.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Returns true when the current screen density differs from the
     * stable density of the device.
     */
    public static boolean isScreenZoomOn(Context context) {
        // The version check comes first, so DENSITY_DEVICE_STABLE is only read on API 24 and
        // above; a stable 420 dpi shown at 480 dpi returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                context.getResources().getDisplayMetrics().densityDpi !=
                DisplayMetrics.DENSITY_DEVICE_STABLE;
    }
}
