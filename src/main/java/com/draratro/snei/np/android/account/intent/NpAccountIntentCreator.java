package com.draratro.snei.np.android.account.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

/**
 * Builds the intents that open the on-device account service's screens, and its store page.
 */
public final class NpAccountIntentCreator {

	private static final String NPAM_PACKAGE = "com.draratro.snei.np.android.account";
	private static final String ACTION_AUTHENTICATE = NPAM_PACKAGE + ".action.AUTHENTICATE";

	private NpAccountIntentCreator() {
	}

	/**
	 * The service answers RESULT_OK with the extras "MCR" (digest) and "Eli" (access code for the
	 * ticket request).
	 */
	public static Intent createIntentForAuthenticate(Context context, String serviceEntity, String serviceId,
			Bundle options, boolean addAccountIfNone) throws AccountManagerException {
		if (context == null || TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
			throw new AccountManagerException(-2013134829);
		}
		final Intent intent = new Intent(ACTION_AUTHENTICATE);
		intent.setPackage(NPAM_PACKAGE);
		intent.putExtra(ACTION_AUTHENTICATE + ".SERVICE_ENTITY", serviceEntity);
		intent.putExtra(ACTION_AUTHENTICATE + ".SERVICE_ID", serviceId);
		intent.putExtra(ACTION_AUTHENTICATE + ".ADD_ACCOUNT", addAccountIfNone);
		intent.putExtra(ACTION_AUTHENTICATE + ".CALLER", context.getPackageName());
		if (options != null) {
			intent.putExtras(options);
		}
		return intent;
	}

	public static Intent createIntentForGooglePlay() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NPAM_PACKAGE));
	}
}
