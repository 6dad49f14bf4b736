/*
 * Reads Android system properties, letting in-process overrides take precedence and falling back
 * to a default when the value is empty or cannot be read.
 */
package com.bralelio.appimage.utils;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SystemProperties {
    
    private static Method sGet;
    
    private static HashMap<String, String> sOverrides = new HashMap<String, String>();

    static {
        // If this lookup fails, sGet stays null, and get then falls back to def unless an override
        // is set.
        try {
            // Hidden platform API, looked up by reflection
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            sGet = systemPropertiesClass.getDeclaredMethod("get", new Class[] {String.class});
        } catch (Exception e) {
            Log.e("Sketch", "Failed to read SystemProperties");
        }
    }

    public static String get(final String key, final String def) {
        if (sOverrides.containsKey(key)) {
            return sOverrides.get(key);
        }
        
        String value = null;
        
        if (sGet != null) {
            try {
                value = (String) sGet.invoke(null, key);
            } catch (Exception e) {
                Log.e("Sketch", "Failed to read SystemProperties");
            }
        }
        
        if (StringUtils.isEmpty(value)) {
            value = def;
        }
        
        return value;
    }
    
    /**
     * A null or empty value removes the override, so the real property is read again.
     */
    public static void override(final String key, final String value) {
        if (StringUtils.isEmpty(value)) {
            sOverrides.remove(key);
        } else {
            sOverrides.put(key, value);
        }
    }
    
}
