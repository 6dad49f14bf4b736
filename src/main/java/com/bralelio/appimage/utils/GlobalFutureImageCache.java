/*
 * Process-wide BitmapFutureCache sized by Constants.GLOBAL_IMAGE_MEMORY_CACHE_SIZE, created lazily
 * through the holder-class idiom on first getInstance.
 */
package com.bralelio.appimage.utils;

import com.bralelio.appimage.configuration.Constants;

public class GlobalFutureImageCache extends BitmapFutureCache {
	private GlobalFutureImageCache() {
		super(Constants.GLOBAL_IMAGE_MEMORY_CACHE_SIZE);
	}

	public static GlobalFutureImageCache getInstance() {
		return InstanceHolder.sInstance;
	}

	private static class InstanceHolder {
		public static final GlobalFutureImageCache sInstance = new GlobalFutureImageCache();
	}

}
