/*
 * Signs in with the account service's account through Android's AccountManager. signIn checks the
 * instance, then submits a task with four steps: the precondition step runs the environment check,
 * the execute step blocks on getAuthTokenByFeatures, and the result and error steps pass the
 * outcome on unchanged.
 */
package com.draratro.snei.np.android.account.oauth.accountmanager;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.ReasonCode;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.util.EnvironmentChecker;
import com.draratro.snei.np.android.account.oauth.state.AuthStateMachine;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;

import java.io.IOException;
import java.util.List;

/**
 * Sign-in through the account of the on-device account service (NPAM 3.x), by Android's
 * AccountManager.
 */
public class AccountManagerSsoTask extends SsoTask {

	/**
	 * The same string NpamApkInfo looks up as the account service's package name.
	 */
	private static final String ACCOUNT_TYPE = "com.draratro.snei.np.android.account";

	public AccountManagerSsoTask(Context context, List<SsoSpec> ssoSpecs, int index, SsoCallbacks callbacks) {
		super(context, ssoSpecs, index, callbacks);
	}

	@Override
	public SsoType getSsoType() {
		return SsoType.ACCOUNT_MANAGER;
	}

	public AccountManagerFuture<Bundle> signIn(final Activity activity, final String scope, final Bundle options,
			AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
		// Throws InvalidInstanceException before anything is queued.
		checkInstance();
		return submitTask(new AccountManagerTask<Bundle>(getContext(), callback, getCallbackHandler(handler)) {
			@Override
			protected void checkPreconditions(AuthStateMachine stateMachine) throws IllegalStateException, NpamException {
				EnvironmentChecker.getInstance().check();
			}

			@Override
			protected Object execute(AuthStateMachine stateMachine) throws OperationCanceledException, NpamException {
				try {
					// Scope serves as the auth token type and options as the getAuthToken options;
					// no features or add-account options are passed. getResult blocks until
					// AccountManager answers, and an OperationCanceledException from it propagates
					// as declared.
					return getAccountManager().getAuthTokenByFeatures(ACCOUNT_TYPE, scope, null, activity, null,
							options, null, null).getResult();
				} catch (IOException | AuthenticatorException e) {
					// I/O and authenticator failures both become reason code ACC_NOT_REGISTERED,
					// with the cause kept.
					throw new NpamReasonCodeException(ReasonCode.ACC_NOT_REGISTERED, e);
				}
			}

			@Override
			protected Object onResult(AuthStateMachine stateMachine, Object result) {
				return result;
			}

			@Override
			protected Object onError(AuthStateMachine stateMachine, Exception e) throws Exception {
				// Rethrown unchanged rather than mapped to a result.
				throw e;
			}
		});
	}
}
