package com.draratro.snei.np.android.account.oauth.receiver;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.hide.BrowserResponseReceiver;

/**
 * Process-wide holder for at most one receiver waiting on a browser response. Each receiver is
 * sent at most one result.
 */
public final class PendingBrowserResponse {

	private BrowserResponseReceiver pendingReceiver = null;
	private static PendingBrowserResponse instance = null;


	/**
	 * Created lazily. The static lock keeps concurrent first calls from creating two instances.
	 */
	public static synchronized PendingBrowserResponse getInstance() {
		if (instance == null) {
			instance = new PendingBrowserResponse();
		}
		return instance;
	} // getInstance()


	public synchronized void setReceiver(BrowserResponseReceiver receiver) {
		if (receiver != null) {
			// An earlier receiver that is still registered gets RESULT_OK with an empty Bundle before
			// it is replaced, so it never waits forever.
			sendResult(new Bundle()); // Just in case drop pending receiver. It should not happen basically.
			this.pendingReceiver = receiver;
		}
	} // setReceiver()


	/**
	 * Calling this when nothing is registered does nothing.
	 */
	public synchronized void clearReceiver() {
		if (this.pendingReceiver != null) {
			this.pendingReceiver = null;
		}
	} // clearReceiver()


	/**
	 * Sends RESULT_OK and unregisters. With no receiver registered, the data is dropped.
	 */
	public synchronized void sendResult(Bundle resultData) {
		if (this.pendingReceiver != null) {
			pendingReceiver.send(Activity.RESULT_OK, resultData);
			clearReceiver();
		}
	} // sendResult()


	/**
	 * Sends RESULT_CANCELED and unregisters, so a later send reaches nobody.
	 */
	public synchronized void sendError(Bundle resultData) {
		if (this.pendingReceiver != null) {
			pendingReceiver.send(Activity.RESULT_CANCELED, resultData);
			clearReceiver();
		}
	} // sendError()


	public synchronized boolean hasReceiver() {
		return (this.pendingReceiver != null);
	} // hasReceiver()

} // PendingBrowserResponse
