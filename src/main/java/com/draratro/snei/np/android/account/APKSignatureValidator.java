package com.draratro.snei.np.android.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that the installed account service is signed by its vendor before it is bound. The
 * vendor's certificate digests are not part of this source, so the list is empty and every
 * installed package is refused.
 */
class APKSignatureValidator {

	static final String NPAM_PACKAGE = "com.draratro.snei.np.android.account";

	/** SHA-256 of the vendor's signing certificates, lower-case hex. */
	private static final String[] TRUSTED_CERT_DIGESTS = {};

	private final Context mContext;

	public APKSignatureValidator(Context context) {
		mContext = context;
	}

	public void checkSignatures() throws AccountManagerException {
		final PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo(NPAM_PACKAGE, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AccountManagerException(-2013134844);
		}
		if (info.signatures != null) {
			for (Signature signature : info.signatures) {
				final String digest = sha256(signature.toByteArray());
				for (String trusted : TRUSTED_CERT_DIGESTS) {
					if (trusted.equals(digest)) {
						return;
					}
				}
			}
		}
		// signature mismatch
		throw new AccountManagerException(-2013134842);
	}

	private static String sha256(byte[] data) throws AccountManagerException {
		try {
			final StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new AccountManagerException(-2013134719);
		}
	}
}
