/*
 * Lets the browser flows look up their activities by resolve, which is findActivity under another
 * name.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.app.Activity;

import com.draratro.snei.np.android.account.oauth.internal.util.BrowserCapability;

import java.util.List;

/**
 * ActivityHolder as the browser flows name it.
 */
public class ActivityResolver extends ActivityHolder {

	public ActivityResolver(BrowserCapability capability, List<Class<? extends Activity>> activities) {
		super(capability, activities);
	}

	public Class<? extends Activity> resolve(Class<? extends Activity> clazz) {
		// Null when clazz is not in the list or the host declares no activity for it.
		return findActivity(clazz);
	}
}
