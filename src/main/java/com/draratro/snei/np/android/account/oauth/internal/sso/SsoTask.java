package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.hide.DelegateStateId;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.state.AuthStateMachine;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the sign-in calls of one SSO spec. Its calls run one after another on its own worker
 * thread, so a call made while another is still running waits for it.
 */
public abstract class SsoTask {

	private final Context context;
	private final SsoSpec spec;
	private final AuthStateMachine stateMachine;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private String accountId;

	protected SsoTask(Context context, List<SsoSpec> ssoSpecs, int index, SsoCallbacks callbacks) {
		this.context = context;
		this.spec = ssoSpecs.get(index);
		this.stateMachine = new AuthStateMachine(DelegateStateId.SignedOut, callbacks);
	}

	public abstract SsoType getSsoType();

	public Context getContext() {
		return context;
	}

	public SsoSpec getSpec() {
		return spec;
	}

	public AuthStateMachine getStateMachine() {
		return stateMachine;
	}

	public synchronized String getAccountId() {
		return accountId;
	}

	public synchronized void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Throws once the task was disposed or replaced by a newer NpAccountManager.
	 */
	public void checkInstance() throws InvalidInstanceException {
		final DelegateStateId state = stateMachine.getState();
		if (state == DelegateStateId.Disposed || state == DelegateStateId.Invalidated) {
			throw new InvalidInstanceException(state.name());
		}
	}

	/**
	 * The handler for the caller's callback: the given one, else the main thread's.
	 */
	protected Handler getCallbackHandler(Handler handler) {
		return (handler != null) ? handler : new Handler(Looper.getMainLooper());
	}

	protected <V> AccountManagerFuture<V> submitTask(CallbackTask<V> task) {
		return task.start(stateMachine, executor);
	}

	public void dispose() {
		stateMachine.transitionTo(DelegateStateId.Disposed, null);
		executor.shutdown();
	}
}
