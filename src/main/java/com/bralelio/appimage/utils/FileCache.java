package com.bralelio.appimage.utils;

import java.io.File;

/**
 * An interface for caching files.
 * @param <T> The type of primary item, if any.
 */
public interface FileCache<T> {

	/** Adds a file to the cache. */
	public void take(String key, File file);

	/**
	 * Checks if this cache has an object for a key, and returns it.
	 * @param key The key of the object to find.
	 * @return The object if available, or null.
	 */
	
	public T get(String key);

	/** Removes a key from the cache. */
	public void remove(String key);
	
}
