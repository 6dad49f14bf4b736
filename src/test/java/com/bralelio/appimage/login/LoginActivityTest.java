package com.bralelio.appimage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.bralelio.appimage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check of the on-device account service (NPAM2) that LoginActivity runs: it binds the
 * service only after the signature check, which refuses a service not signed by its vendor.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void updateCheckAsksForTheServiceAndRefusesAForeignSignature() {
		final Application app = RuntimeEnvironment.getApplication();
		// not installed: the update dialog for the account service
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());

		// installed, signed by someone else: refused, the account is disabled
		final PackageInfo service = new PackageInfo();
		service.packageName = "com.draratro.snei.np.android.account";
		service.applicationInfo = new ApplicationInfo();
		service.applicationInfo.packageName = service.packageName;
		service.signatures = new Signature[] {new Signature("30820122")};
		service.versionCode = 33554432;
		shadowOf(app.getPackageManager()).installPackage(service);
		SyncSettingsHelper.updateToken("npidtoken", "tok", System.currentTimeMillis() + 7 * 86400000L);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(app.getString(R.string.login_failed_unknown_reason), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertFalse(SyncSettingsHelper.hasToken());
	}
}
