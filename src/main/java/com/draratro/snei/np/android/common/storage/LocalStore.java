package com.draratro.snei.np.android.common.storage;

import android.content.Context;

/**
 * Local storage of the in-app WebView authenticator (built there, not used yet).
 */
public class LocalStore {

	private final Context context;

	public LocalStore(Context context) {
		this.context = context;
	}
}
