/*
 * Keeps one process-wide list of recently used colours in a History whose capacity comes from an
 * integer resource. The Resources passed to getInstance are read only on the first call, and later
 * calls return the same instance.
 */
package com.bralelio.appimage.model;

import android.content.res.Resources;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.History;

public class RecentColors {
	
	private static RecentColors sInstance = null;
	
	private final History<Integer> mRecentColors;


	private RecentColors(Resources res) {
		mRecentColors = new History<>(res.getInteger(R.integer.sketch_nbr_of_recent_colors));
	}

	
	public static RecentColors getInstance(Resources res) {
		if (sInstance == null) {
			sInstance = new RecentColors(res);
		}
		return sInstance;
	}
	
	
	public History<Integer> getRecentColors() {
		return mRecentColors;
	}
	
	
	public void putRecentColor(int color) {
		mRecentColors.put(color);
	}


	public void clear() {
		mRecentColors.clear();
	}
}
