/*
 * Holds one ImageFileCache in the cache directory's images folder; only the first caller's Context
 * is used to build it.
 */
package com.bralelio.appimage.utils;

import android.content.Context;

import java.io.File;

public class GlobalImageFileCache {
	private static volatile ImageFileCache sInstance;

	public static synchronized ImageFileCache getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ImageFileCache(new File(context.getCacheDir(), "images/"));
		}
		return sInstance;
	}
}
