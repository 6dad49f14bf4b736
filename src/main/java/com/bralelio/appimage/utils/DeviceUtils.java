/*
 * Chooses per-device activity themes and answers small questions about the device. setTheme maps
 * each ThemeStyle to a style resource. It takes the Samsung variant whenever the lowercased
 * Build.MANUFACTURER equals "samsung", and for the timeline style it also checks for a hardware
 * menu key. checkEditableSketchSize weighs the VM heap limit against the default canvas area from
 * Sketch to accept or reject a sketch size.
 */
package com.bralelio.appimage.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.ViewConfiguration;

import com.bralelio.appimage.R;
import com.bralelio.appimage.model.Sketch;

import java.util.Locale;

public class DeviceUtils {

    private static final String MANUFACTURER_SAMSUNG = "samsung";

    private static final String MANUFACTURER_SONY = "sony";

    public enum ThemeStyle {

        SKETCH_DEFAULT_THEME,

        SKETCH_STARTUP_THEME,

        SKETCH_ACTIONBAROVERLAY_THEME,

        SKETCH_TIMELINE_THEME,

        SKETCH_FULLSCREEN_THEME,

        SKETCH_TRANSPARENT_THEME,

        SKETCH_TUTORIAL_THEME,

        SKETCH_PROFILE_THEME,

        APP_THEME_DEFAULT
    }

    /**
     * Every ThemeStyle constant has a case, and each case assigns a resource id. The zero start
     * value with the theme > 0 guard leaves the activity's current theme untouched if no id is
     * assigned.
     */
    public static void setTheme(Activity activity, ThemeStyle themeStyle) {
        int theme = 0;
        switch (themeStyle) {
            case SKETCH_DEFAULT_THEME:
                if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme;
                } else {
                    theme = R.style.SketchTheme;
                }
                break;

            case SKETCH_STARTUP_THEME:
            	if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme_Startup;
                } else {
                    theme = R.style.SketchTheme_Startup;
                }
            	break;
            	
            case SKETCH_ACTIONBAROVERLAY_THEME:
            	if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme_ActionBarOverlay;
                } else {
                    theme = R.style.SketchTheme_ActionBarOverlay;
                }
            	break;

            case SKETCH_TIMELINE_THEME:
            	if (isSamsungDevice()) {
            		// On Samsung devices the timeline theme depends on a permanent menu key: with
            		// one, the no-translucence variant is used, otherwise the translucent one.
            		if (ViewConfiguration.get(activity).hasPermanentMenuKey()) {
            			theme = R.style.SamsungTimelineNoTranslucenceTheme;
            		} else {
            			theme = R.style.SamsungTimelineTheme;
            		}
                } else {
                    theme = R.style.SketchTimelineTheme;
                }
            	break;
            	
            case SKETCH_FULLSCREEN_THEME:
            	if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme_SketchFullscreenTheme;
                } else {
                    theme = R.style.SketchTheme_SketchFullscreenTheme;
                }
            	break;
            	
            case SKETCH_TRANSPARENT_THEME:
                     if (isSamsungDevice()) {
                         theme = R.style.SamsungTheme_Transparent;
                     } else {
                         theme = R.style.SketchTheme_Transparent;
                     }
                     break;
            case SKETCH_TUTORIAL_THEME:
            	if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme_Tutorial;
                } else {
                    theme = R.style.SketchTheme_Tutorial;
                }
            	break;

            case SKETCH_PROFILE_THEME:
                if (isSamsungDevice()) {
                    theme = R.style.SamsungTheme_Profile;
                } else {
                    theme = R.style.SketchTheme_Profile;
                }
                break;

            case APP_THEME_DEFAULT:
                theme = R.style.AppTheme_DefaultTheme;
                break;
        }
        
        if (theme > 0) {
            activity.setTheme(theme);
        }
    }

    /**
     * @return true if the CTA package is present, false otherwise or if could not be determined
     */
    public static boolean isChineseMarketDevice(Context context) {
        // A null context gives false. Otherwise the result is whether ApplicationInfo resolves for
        // "com.sonymobile.cta"; a null package manager or NameNotFoundException both count as
        // absent.
        if (context == null) return false;
        try {
            ApplicationInfo info = null;
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                info = pm.getApplicationInfo("com.sonymobile.cta", 0);
            }
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isSamsungDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals(MANUFACTURER_SAMSUNG);
    }

    public static boolean isSonyDevice() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals(MANUFACTURER_SONY);
    }
    
    public static boolean hasAPILevel(int apiLevel) {
    	return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isLowEndDevice() {
        // maxMemory is the heap limit in bytes, and dividing by 1048576 truncates it to whole
        // megabytes. For example, 536870912 bytes gives 512, which is not low-end, while 402653184
        // bytes gives 384, which is.
        int mb = (int) (Runtime.getRuntime().maxMemory() / 1048576);
        return mb < 512;
    }
    
    public static @NonNull SketchSizeCheckResult checkEditableSketchSize(Context context, int width, int height) {
    	int pixels = width * height;
    	if (pixels <= 0) throw new IllegalArgumentException("Illegal sketch size");
    	
    	// Get the default canvas size
    	Point defaultCanvasSize = Sketch.getDefaultSize(context);
        int maxCanvasPixels = defaultCanvasSize.x * defaultCanvasSize.y;
        
    	// Check memory available
    	int mb = (int) (Runtime.getRuntime().maxMemory() / 1048576);
        
    	// The no-argument result is returned on acceptance, and the one built with 1 is returned
    	// for every rejection.
    	SketchSizeCheckResult ok = new SketchSizeCheckResult(); 
    	SketchSizeCheckResult tooLarge = new SketchSizeCheckResult(1); 
    	// Sizes up to the default canvas area pass. Larger ones are rejected under a 256 MB heap,
    	// and under 512 MB only when above four times that area. Example: with a 1000×800 default
    	// (800000 pixels), a 2000×2000 sketch (4000000 pixels) fails with a 384 MB heap because it
    	// is over 3200000, but passes with 512 MB.
    	if (pixels <= maxCanvasPixels) return ok; 
    	else if (mb < 256) return tooLarge;
    	else if (mb < 512 && pixels > 4 * maxCanvasPixels) return tooLarge;
    	else return ok;
    }
    
}
