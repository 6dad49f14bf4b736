/*
 * Reports which account service is installed by reading its package's manifest meta-data. If the
 * package is not installed the result is null. If there is no protocol version key, the result is
 * a 2.x Info with both versions 0. Integer protocol and capability versions give a 3.x Info
 * carrying them.
 */
package com.draratro.snei.np.android.account.oauth.internal.env;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.draratro.snei.np.android.account.oauth.InstallationStatus;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;

/**
 * Reads which account service (NPAM) is installed. A 3.x service states its protocol and
 * capability versions in its manifest meta-data; a 2.x service states neither.
 */
public final class NpamApkInfo {

	private static final String PACKAGE = "com.draratro.snei.np.android.account";
	private static final String META_PROTOCOL = PACKAGE + ".PROTOCOL_VERSION";
	private static final String META_CAPABILITY = PACKAGE + ".CAPABILITY_VERSION";

	public static final class Info {
		public final InstallationStatus installationStatus;
		public final int protocolVersion;
		public final int capabilityVersion;
		public final String packageName;

		Info(InstallationStatus installationStatus, int protocolVersion, int capabilityVersion) {
			this.installationStatus = installationStatus;
			this.protocolVersion = protocolVersion;
			this.capabilityVersion = capabilityVersion;
			this.packageName = PACKAGE;
		}
	}

	private NpamApkInfo() {
	}

	/**
	 * Null when no account service is installed.
	 */
	public static Info getApkInfo(Context context) throws MalformedApkException {
		final ApplicationInfo app;
		try {
			app = context.getPackageManager().getApplicationInfo(PACKAGE, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		final Bundle meta = app.metaData;
		// A 2.x service is recognised by the absence of the protocol key alone; the capability key
		// is not looked at here.
		if (meta == null || !meta.containsKey(META_PROTOCOL)) {
			return new Info(InstallationStatus.INSTALLED_2, 0, 0);
		}
		final Object protocol = meta.get(META_PROTOCOL);
		final Object capability = meta.get(META_CAPABILITY);
		// Either value being missing or of another type, such as a string, throws. For example,
		// protocol 3 and capability 5 give INSTALLED_3 with those numbers.
		if (!(protocol instanceof Integer) || !(capability instanceof Integer)) {
			throw new MalformedApkException("Invalid version meta-data in " + PACKAGE);
		}
		return new Info(InstallationStatus.INSTALLED_3, (Integer) protocol, (Integer) capability);
	}
}
