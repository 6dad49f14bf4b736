package com.draratro.snei.np.android.account.oauth.internal.util;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.ReasonCode;
import com.draratro.snei.np.android.common.ExpirationChecker;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;

import java.io.IOException;

/**
 * The check that opens every sign-in flow: this build of the library is usable only until
 * EXPIRATION_DATE, judged by the authorization server's clock (ExpirationChecker).
 */
public final class EnvironmentChecker {

	/**
	 * The library's own expiry date is not in this tree, and no date that would pass the check is
	 * made up: this build counts as expired from the day of its code, so every flow ends here with
	 * VERSION_TERMINATED.
	 */
	private static final String EXPIRATION_DATE = "2026/08/01-00:00:00 GMT";

	private static final EnvironmentChecker INSTANCE = new EnvironmentChecker();

	private ExpirationChecker expirationChecker;

	private EnvironmentChecker() {
	}

	public static EnvironmentChecker getInstance() {
		return INSTANCE;
	}

	/**
	 * Called by NpAccountManager with the authorization server whose Date header is trusted.
	 */
	public synchronized void init(Context context, String serverUrl) {
		expirationChecker = new ExpirationChecker(context, EXPIRATION_DATE, serverUrl);
	}

	public synchronized void check() throws IllegalStateException, NpamException {
		if (expirationChecker == null) {
			throw new IllegalStateException("Not initialized.");
		}
		final boolean notExpired;
		try {
			notExpired = expirationChecker.isNotExpired();
		} catch (IOException e) {
			throw new NpamReasonCodeException(ReasonCode.VERSION_CANNOT_CONNECT_URL, e);
		}
		if (!notExpired) {
			throw new NpamReasonCodeException(ReasonCode.VERSION_TERMINATED);
		}
	}
}
