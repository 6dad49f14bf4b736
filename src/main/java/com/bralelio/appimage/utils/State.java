/*
 * Holds named values of any type in a map, with typed getters that cast the stored value, and
 * compares instances by content.
 */
package com.bralelio.appimage.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class State {

    private final Map<String, Object> mMap = new HashMap<String, Object>();

    public Object get(final String key) {
        return mMap.get(key);
    }

    /**
     * A missing key unboxes null and throws NullPointerException; a value of another type throws
     * ClassCastException. The same holds for the other primitive getters.
     */
    public int getInt(final String key) {
        return (Integer) mMap.get(key);
    }

    public boolean getBool(final String key) {
        return (Boolean) mMap.get(key);
    }

    public float getFloat(final String key) {
        return (Float) mMap.get(key);
    }

    public String getString(final String key) {
        return (String) mMap.get(key);
    }

    public Bitmap getBitmap(final String key) {
        return (Bitmap) mMap.get(key);
    }

    public void put(final String key, final Object value) {
        mMap.put(key, value);
    }

    /**
     * Derived from the map's hash, so two States with equal contents, as equals checks them, also
     * hash alike.
     */
    @Override
    public int hashCode() {
        return 31 + mMap.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof State) {
            return mMap.equals(((State) obj).mMap);
        }
        return false;
    }
}
