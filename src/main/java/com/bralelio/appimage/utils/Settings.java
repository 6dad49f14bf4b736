/*
 * Keeps typed key-value settings in a named private SharedPreferences file, fronted by an
 * in-memory map that each getter fills on a disk read. Setters update the map and queue the disk
 * write with apply, and a null value removes the key from both; every read and write holds the
 * map's lock. One shared instance is built lazily from the application context, while newInstance
 * gives a separate instance over the same file. Listeners are fanned out from a single
 * SharedPreferences change subscription that exists only while at least one listener is
 * registered.
 */
package com.bralelio.appimage.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.bralelio.appimage.SketchApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static boolean DEBUG = false;

	private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
	/**
	 * Cache of values by key, also used as the lock for every read and write; a key absent from
	 * the file is stored here as null.
	 */
	private final HashMap<String, Object> mValues = new HashMap<>();
	private final String mStoreName;

	public interface Listener {
		void onSettingsChanged(String key);
	}

	private final Context mContext;

	/**
	 * Holder class: the shared instance is created on the first getInstance call, when this class
	 * is initialised, not when Settings itself loads.
	 */
	private static class SingletonHolder {
		static Settings instance = new Settings(SketchApplication.context);
	}

	private Settings(Context context) {
		mStoreName = "app_settings";
		mContext = context;
	}

	Settings(Context context, String storeName) {
		mContext = context;
		mStoreName = storeName;
	}

	public static Settings getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Builds a fresh instance over the same file with its own cache, so a value it writes is not
	 * seen by another instance that already cached that key.
	 */
	public static Settings newInstance(Context context) {
		return new Settings(context);
	}

	public void setString(String key, String value) {
		synchronized (mValues) {
			// Every setter follows this shape: a non-null value goes into both the cache and the
			// editor, while null removes the key from both.
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if(value != null) {
				mValues.put(key, value);
				editor.putString(key, value);
			} else {
				mValues.remove(key);
				editor.remove(key);
			}
			editor.apply();
		}
	}

	@Nullable
	public String getString(String key) {
		synchronized (mValues) {

			// grab from local memory
			String value = (String) mValues.get(key);
			// A cached null counts as a miss, so an absent key is read from disk on every call.
			// Casting a value stored under another type throws ClassCastException.
			if (value == null) {

				// grab from disk
				SharedPreferences prefs = getSharedPrefs(mContext);
				value = prefs.getString(key, null);

				// cache in memory
				mValues.put(key, value);
			}

			return value;
		}
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	public void setLong(String key, Long value) {
		synchronized (mValues) {
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if (value != null) {
				mValues.put(key, value);
				editor.putLong(key, value);
			} else {
				mValues.remove(key);
				editor.remove(key);
			}
			editor.apply();
		}
	}

	@Nullable
	public Long getLong(String key) {
		synchronized (mValues) {

			// grab from local memory
			Long value = (Long) mValues.get(key);
			if (value == null) {

				// grab from disk
				SharedPreferences prefs = getSharedPrefs(mContext);
				// The contains check keeps an absent key as null rather than 0: with nothing
				// stored, getLong(key, 5) returns 5, while a stored 0 returns 0.
				if(prefs.contains(key)) {
					value = prefs.getLong(key, 0);
				}

				// cache in memory
				mValues.put(key, value);
			}

			return value;
		}
	}

	public long getLong(String key, long defaultValue) {
		Long value = getLong(key);
		return value != null ? value : defaultValue;
	}

	public void setInteger(String key, Integer value) {
		synchronized (mValues) {
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if(value != null) {
				editor.putInt(key, value);
				mValues.put(key, value);
			} else {
				mValues.remove(key);
				editor.remove(key);
			}
			editor.apply();
		}
	}

	@Nullable
	public Integer getInteger(String key) {
		synchronized (mValues) {

			// grab from local memory
			Integer value = (Integer) mValues.get(key);
			if (value == null) {

				// grab from disk
				SharedPreferences prefs = getSharedPrefs(mContext);
				if(prefs.contains(key)) {
					value = prefs.getInt(key, 0);
				}

				// cache in memory
				mValues.put(key, value);
			}

			return value;
		}
	}

	public int getInteger(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	public void setBool(String key, Boolean value) {
		synchronized (mValues) {
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if(value != null) {
				editor.putBoolean(key, value);
				mValues.put(key, value);
			} else {
				mValues.remove(key);
				editor.remove(key);
			}
			editor.apply();
		}
	}

	@Nullable
	public Boolean getBool(String key) {
		synchronized (mValues) {

			// grab from local memory
			Boolean value = (Boolean) mValues.get(key);
			if (value == null) {

				// grab from disk
				SharedPreferences prefs = getSharedPrefs(mContext);
				if (prefs.contains(key)) {
					value = prefs.getBoolean(key, false);
				}

				mValues.put(key, value);
			}

			return value;
		}
	}

	public boolean getBool(String key, boolean defaultValue) {
		Boolean value = getBool(key);
		return value != null ? value : defaultValue;
	}

	public void setStringSet(String key, Set<String> values) {
		synchronized (mValues) {
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			if(values != null) {
				editor.putStringSet(key, values);
				// The caller's set object itself is cached, so later changes to it show up in
				// getStringSet without being written to disk.
				mValues.put(key, values);
			} else {
				mValues.remove(key);
				editor.remove(key);
			}
			editor.apply();
		}
	}

	public Set<String> getStringSet(String key) {
		synchronized (mValues) {

			// grab from local memory
			Set<String> values = (Set<String>) mValues.get(key);
			if(values == null) {

				// grab from disk
				SharedPreferences prefs = getSharedPrefs(mContext);
				if(prefs.contains(key)) {
					// Copied into a new HashSet; an absent key yields an empty set, which is
					// cached, so this getter never returns null and later calls return that same
					// set object.
					values = new HashSet<String>(prefs.getStringSet(key, null));
				}

				if(values == null) {
					values = new HashSet<String>();
				}

				// cache in memory
				mValues.put(key, values);
			}

			return values;
		}
	}

	/**
	 * True only for a stored false; an unset key gives false here and in isExplicitlyTrue alike.
	 */
	public boolean isExplicitlyFalse(String key) {
		Boolean value = getBool(key);
		return value != null && !value;
	}

	public boolean isExplicitlyTrue(String key) {
		Boolean value = getBool(key);
		return value != null && value;
	}

	/**
	 * Empties the cache and the whole file, including keys this instance never read.
	 */
	public void clearAll() {
		synchronized (mValues) {
			mValues.clear();
			SharedPreferences prefs = getSharedPrefs(mContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear().apply();
		}
	}

	public void registerListener(Listener listener) {
		synchronized (mListeners) {
			// The instance subscribes to the file only when the first listener arrives, so one
			// subscription serves all listeners.
			if(mListeners.isEmpty()) {
				getSharedPrefs(mContext).registerOnSharedPreferenceChangeListener(this);
			}
			mListeners.add(listener);
		}
	}

	public void unregisterListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
			// Dropping the last listener ends the subscription.
			if(mListeners.isEmpty()) {
				getSharedPrefs(mContext).unregisterOnSharedPreferenceChangeListener(this);
			}
		}
	}

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Callbacks run while holding the list lock; a listener that registers or unregisters
		// inside its callback changes the list mid-iteration and causes
		// ConcurrentModificationException.
		synchronized (mListeners) {
			for (Listener listener : mListeners) {
				listener.onSettingsChanged(key);
			}
		}
	}

    /**
     * The file is looked up by store name on each call.
     */
    private SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(mStoreName, Context.MODE_PRIVATE);
    }

}
