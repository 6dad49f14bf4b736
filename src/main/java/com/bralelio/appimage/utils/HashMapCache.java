/*
 * Keeps SketchFuture objects keyed by URL in a HashMap, locking on the cache instance for every
 * put, get and remove so futures can be shared across threads.
 */
package com.bralelio.appimage.utils;

import java.util.HashMap;

/**
 * Hash map based cache
 *
 * @param <T> Resource type
 */
public class HashMapCache<T> implements ResourceCache<SketchFuture<T>> {
	private final HashMap<String, SketchFuture<T>> mMap = new HashMap<String, SketchFuture<T>>();

	@Override
	public void put(String url, SketchFuture<T> future) {
		synchronized (this) {
			mMap.put(url, future);
		}
	}

	@Override
	public SketchFuture<T> get(String url) {
		synchronized (this) {
			return mMap.get(url);
		}
	}

	@Override
	public void remove(String url) {
		synchronized (this) {
			mMap.remove(url);
		}
	}
}
