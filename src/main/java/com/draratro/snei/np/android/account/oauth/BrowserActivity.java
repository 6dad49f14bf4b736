package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.receiver.PendingBrowserResponse;

/**
 * Opens the page given in "GnH" in the external browser and stays behind it. The browser's
 * redirect comes back through BrowserRedirectReceiverActivity; coming back here without one
 * reports USER_CANCELED, and having no browser BROWSER_NOT_FOUND.
 */
public class BrowserActivity extends Activity {

	private static final String KEY_BROWSER_STARTED = "BrowserActivity.started";

	private boolean browserStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browserStarted = savedInstanceState != null && savedInstanceState.getBoolean(KEY_BROWSER_STARTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!browserStarted) {
			browserStarted = true;
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("GnH"))));
			} catch (ActivityNotFoundException | NullPointerException e) {
				sendError(ReasonCode.BROWSER_NOT_FOUND);
			}
		} else {
			sendError(ReasonCode.USER_CANCELED);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// the redirect receiver has delivered the result
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_BROWSER_STARTED, browserStarted);
	}

	private void sendError(int reasonCode) {
		final Bundle error = new Bundle();
		error.putInt("pD3", reasonCode);
		PendingBrowserResponse.getInstance().sendError(error);
		finish();
	}
}
