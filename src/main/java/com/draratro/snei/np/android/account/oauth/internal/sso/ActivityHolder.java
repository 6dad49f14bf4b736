package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;

import java.util.List;

/**
 * The activities an SSO task may start. Each is found as the concrete activity the host's manifest
 * declares for it (the class itself or a subclass).
 */
public class ActivityHolder {

	private final BrowserCapability capability;
	private final List<Class<? extends Activity>> activities;

	public ActivityHolder(BrowserCapability capability, List<Class<? extends Activity>> activities) {
		this.capability = capability;
		this.activities = activities;
	}

	/**
	 * Null when clazz is not one of this holder's activities or the host declares none for it.
	 */
	public Class<? extends Activity> findActivity(Class<? extends Activity> clazz) {
		if (!activities.contains(clazz)) {
			return null;
		}
		return capability.findDeclaredActivity(clazz);
	}
}
