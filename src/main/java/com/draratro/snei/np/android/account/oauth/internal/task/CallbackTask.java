/*
 * Wraps a subclass's steps in a FutureTask that start hands to the executor and returns at once as
 * the AccountManagerFuture. That one object is both what the worker runs and what the caller waits
 * on, so getResult blocks until the worker finishes. When the task ends by result, exception or
 * cancel, done posts the callback to the handler. getResult maps FutureTask's exceptions onto
 * AccountManager's three checked ones.
 */
package com.draratro.snei.np.android.account.oauth.internal.task;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.state.AuthStateMachine;
import com.draratro.snei.np.android.common.oauth.exception.NpamException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One asynchronous step of an SSO task, with AccountManager's future and callback contract. On a
 * worker thread it runs checkPreconditions and execute, then onResult; a failure of any of these
 * goes to onError, whose value or exception is the result. An IllegalStateException from onError
 * reaches getResult as the cause of an OperationCanceledException, other unexpected ones as an
 * AuthenticatorException.
 */
public abstract class CallbackTask<V> {

	private final AccountManagerCallback<V> callback;
	/**
	 * Required whenever callback is non-null, because done posts to it without checking.
	 */
	private final Handler handler;

	public CallbackTask(AccountManagerCallback<V> callback, Handler handler) {
		this.callback = callback;
		this.handler = handler;
	}

	protected abstract void checkPreconditions(AuthStateMachine stateMachine)
			throws IllegalStateException, NpamException;

	protected abstract Object execute(AuthStateMachine stateMachine)
			throws OperationCanceledException, NpamException;

	protected abstract Object onResult(AuthStateMachine stateMachine, Object result);

	protected abstract Object onError(AuthStateMachine stateMachine, Exception e) throws Exception;

	public AccountManagerFuture<V> start(final AuthStateMachine stateMachine, Executor executor) {
		final Future future = new Future(new Callable<V>() {
			@SuppressWarnings("unchecked")
			@Override
			public V call() throws Exception {
				try {
					checkPreconditions(stateMachine);
					// execute runs only after checkPreconditions returns; the cast to V is
					// unchecked under erasure, so a wrong type shows up as a ClassCastException
					// where the caller uses the result.
					return (V) onResult(stateMachine, execute(stateMachine));
				} catch (Exception e) {
					return (V) onError(stateMachine, e);
				}
			}
		});
		// With SsoTask's single-thread executor, submitted tasks run one at a time in submission
		// order.
		executor.execute(future);
		return future;
	}

	private class Future extends FutureTask<V> implements AccountManagerFuture<V> {

		Future(Callable<V> callable) {
			super(callable);
		}

		@Override
		protected void done() {
			// FutureTask calls done on the thread that completed or cancelled it, so the handler
			// moves the callback onto its own looper; the callback gets this future and reads the
			// outcome through getResult.
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.run(Future.this);
					}
				});
			}
		}

		@Override
		public V getResult() throws OperationCanceledException, IOException, AuthenticatorException {
			// Waits with no time limit.
			return getResult(0, null);
		}

		@Override
		public V getResult(long timeout, TimeUnit unit)
				throws OperationCanceledException, IOException, AuthenticatorException {
			try {
				// A null unit means an untimed get, and the timeout value is ignored.
				return (unit == null) ? get() : get(timeout, unit);
			} catch (InterruptedException | TimeoutException | java.util.concurrent.CancellationException e) {
				// An interrupted wait, an expired timeout and a cancelled task all surface as
				// OperationCanceledException.
				throw new OperationCanceledException(e);
			} catch (ExecutionException e) {
				final Throwable cause = e.getCause();
				if (cause instanceof OperationCanceledException) {
					throw (OperationCanceledException) cause;
				} else if (cause instanceof IOException) {
					throw (IOException) cause;
				} else if (cause instanceof AuthenticatorException) {
					throw (AuthenticatorException) cause;
				} else if (cause instanceof IllegalStateException) {
					// For example, an IllegalStateException from checkPreconditions that onError
					// rethrows ends here as a cancellation.
					throw new OperationCanceledException(cause);
				}
				// Anything else, including runtime exceptions and Errors thrown out of call, is
				// wrapped as AuthenticatorException.
				throw new AuthenticatorException(cause);
			}
		}
	}
}
