package com.draratro.snei.np.android.account.oauth.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Modifier;

/**
 * What the host app offers the sign-in flows: the activities its manifest declares.
 */
public class BrowserCapability {

	private final Context context;

	public BrowserCapability(Context context) {
		this.context = context;
	}

	/**
	 * The first concrete activity declared in the host's manifest that is base or extends it, or
	 * null.
	 */
	public Class<? extends Activity> findDeclaredActivity(Class<? extends Activity> base) {
		final ActivityInfo[] activities;
		try {
			activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (activities == null) {
			return null;
		}
		for (ActivityInfo info : activities) {
			try {
				final Class<?> clazz = Class.forName(info.name, false, base.getClassLoader());
				if (base.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
					return clazz.asSubclass(Activity.class);
				}
			} catch (ClassNotFoundException e) {
				// declared but not in this build
			}
		}
		return null;
	}
}
