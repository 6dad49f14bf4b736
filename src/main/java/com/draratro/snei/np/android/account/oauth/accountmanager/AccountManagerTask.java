/*
 * Base for callback tasks that need the system AccountManager, keeping the Context from
 * construction so subclasses can obtain the manager on demand.
 */
package com.draratro.snei.np.android.account.oauth.accountmanager;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;

public abstract class AccountManagerTask<V> extends CallbackTask<V> {

	private final Context context;

	public AccountManagerTask(Context context,
			AccountManagerCallback<V> callback, Handler handler) {
		super(callback, handler);
		this.context = context;
	}
	
	/**
	 * Looks the manager up on every call rather than caching it, and declares SecurityException
	 * for callers to handle.
	 */
	public AccountManager getAccountManager() throws SecurityException {
		return AccountManager.get(context);
	}
}
