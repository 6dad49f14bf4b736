package com.draratro.snei.np.android.account.oauth.internal.util;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.draratro.snei.np.android.common.oauth.exception.NpamException;

/**
 * Turns a flow's failure into its result bundle: booleanResult false and the reason code under
 * "9qz". Failures without a reason code are thrown back unchanged.
 */
public final class ErrorBundleFactory {

	private ErrorBundleFactory() {
	}

	public static Bundle create(Exception e) throws Exception {
		if (!(e instanceof NpamException)) {
			throw e;
		}
		final Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		bundle.putInt("9qz", ((NpamException) e).getReasonCode());
		return bundle;
	}
}
