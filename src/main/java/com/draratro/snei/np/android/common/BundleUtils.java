package com.draratro.snei.np.android.common;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides various utility methods to manipulate a {@code Bundle}.
 */
public final class BundleUtils {

    /**
     * Converts the specified bundle to a map object.
     * 
     * @param bundle the target bundle
     * @return a map object
     */
    public static Map<String, String> toMap(Bundle bundle) {
        // A null bundle gives an empty map. The result is always a new mutable map.
        final Map<String, String> map = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                // Null values are dropped, and others are stored as String.valueOf, so any type is
                // kept only as its string form.
                if (value != null) {
                    map.put(key, String.valueOf(value));
                }
            }
        }
        return map;
    }
}
