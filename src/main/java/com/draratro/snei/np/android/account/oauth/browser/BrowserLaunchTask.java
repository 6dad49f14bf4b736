/*
 * Runs a browser step synchronously for a callback task. launchBrowser starts the given activity
 * with the URI, registers a fresh receiver in the shared PendingBrowserResponse singleton, then
 * blocks on a lock until the result arrives. The receiver is built with the main-looper handler
 * and the same lock object this task waits on. Afterwards the receiver's result code and data
 * decide between returning a Bundle, raising a reason-code exception, or cancelling.
 */
package com.draratro.snei.np.android.account.oauth.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.receiver.PendingBrowserResponse;
import com.draratro.snei.np.android.account.oauth.internal.task.CallbackTask;
import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.ObjectUtils;
import com.draratro.snei.np.android.common.oauth.exception.NpamReasonCodeException;

public abstract class BrowserLaunchTask<V> extends CallbackTask<V> {

	/**
	 * Bound to the context's main looper at construction and given to each receiver this task
	 * creates.
	 */
	private final Handler mainHandler;
	
	/**
	 * Shared with each receiver; launchBrowser holds it while starting the activity and then waits
	 * on it.
	 */
	private final Object lock = new Object();
	
	public BrowserLaunchTask(Context context,
			AccountManagerCallback<V> callback, Handler handler) {
		super(callback, handler);
		mainHandler = new Handler(context.getMainLooper());
	}

	public Bundle launchBrowser(Activity caller, Class<? extends Activity> clazz, Uri uri)
			throws OperationCanceledException, NpamReasonCodeException {
		BrowserResponseReceiver receiver = new BrowserResponseReceiver(mainHandler, lock);
		PendingBrowserResponse pending = PendingBrowserResponse.getInstance();
		try {
			synchronized (lock) {
				Intent intent = new Intent(caller, clazz);
				intent.putExtra("EGH", true);
				intent.putExtra("GnH", uri.toString());
				try {
					pending.setReceiver(receiver);
			    	caller.startActivity(intent);
				} catch (RuntimeException ex) {
					Logger.infof(BrowserLaunchTask.class.getSimpleName(),
							"Caught the exception. %s: %s", ex.getClass().getSimpleName(), ex.getMessage());
					throw new OperationCanceledException(ex);
				}
				// Blocks until the receiver reports the browser result.
				ObjectUtils.await(lock);
			}
		} catch (InterruptedException e) {
			// An interrupted wait becomes a plain cancellation without a cause.
			throw new OperationCanceledException();
		} finally {
			// Runs on every exit path, so the singleton never keeps this call's receiver after it
			// returns or throws.
			pending.clearReceiver();
		}

		// Any result code other than RESULT_CANCELED counts as success, and its data is returned
		// as-is. On cancel, a nonzero int under the error key becomes NpamReasonCodeException; a
		// zero or absent value is a plain cancellation. Example: cancelled with 5 yields
		// NpamReasonCodeException(5).
		if (receiver.getResultCode() != Activity.RESULT_CANCELED) {
			return receiver.getResultData();
		} else {
			int errorCode = receiver.getResultData().getInt("pD3", 0);
			if (errorCode != 0) {
				throw new NpamReasonCodeException(errorCode);
			} else {
				throw new OperationCanceledException();
			}
		}
	}
}
