package com.draratro.snei.np.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Binding the on-device account service, which LoginActivity does before its update check: the
 * signature check runs first and refuses a service not signed by its vendor.
 */
@RunWith(RobolectricTestRunner.class)
public class NpAccountAPITest {

	private static int initializeFails(Application app) {
		try {
			NpAccountAPI.INSTANCE.initialize(app);
			fail();
		} catch (AccountManagerException e) {
			return e.getReasonCode();
		}
		return 0;
	}

	@Test
	public void signatureCheckRefusesTheService() {
		final Application app = RuntimeEnvironment.getApplication();
		// not installed: the app asks for an update of the account service
		assertEquals(-2013134844, initializeFails(app));

		final PackageInfo host = new PackageInfo();
		host.packageName = "com.draratro.snei.np.android.account";
		host.applicationInfo = new ApplicationInfo();
		host.applicationInfo.packageName = host.packageName;
		host.signatures = new Signature[] {new Signature("30820122")};
		host.versionCode = 33554432;
		shadowOf(app.getPackageManager()).installPackage(host);
		assertEquals(-2013134842, initializeFails(app));
	}
}
