package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.receiver.PendingBrowserResponse;

/**
 * Receives the browser's redirect to the app's redirect URI (declared in the host's manifest with
 * a VIEW/BROWSABLE filter), hands the URL to the waiting flow under "MPc" and closes
 * BrowserActivity.
 */
public class BrowserRedirectReceiverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getData() != null) {
			final Bundle result = new Bundle();
			result.putString("MPc", getIntent().getData().toString());
			PendingBrowserResponse.getInstance().sendResult(result);
		}
		startActivity(new Intent(this, BrowserActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
