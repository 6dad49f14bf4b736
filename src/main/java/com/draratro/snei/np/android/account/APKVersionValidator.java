package com.draratro.snei.np.android.account;

import android.content.Context;
import android.content.pm.PackageManager;

import com.draratro.snei.np.android.account.api.APKVersion;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

/**
 * Refuses an installed account service older than the first version that offers the requested API
 * version (table in APKVersion).
 */
class APKVersionValidator {

	private final Context mContext;

	public APKVersionValidator(Context context) {
		mContext = context;
	}

	public void verifyMinSupportedVersion(int apiVersion) throws AccountManagerException {
		final int required = APKVersion.getInitialVersionCode(apiVersion);
		final int installed;
		try {
			installed = mContext.getPackageManager().getPackageInfo(APKSignatureValidator.NPAM_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AccountManagerException(-2013134844);
		}
		if (installed < required) {
			// update required
			throw new AccountManagerException(-2013134718);
		}
	}
}
