/*
 * Static wrapper that returns the Context's SharedPreferences for the given name and mode.
 */
package com.draratro.snei.np.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtils {

	private PreferenceUtils() {
	}

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}
}
