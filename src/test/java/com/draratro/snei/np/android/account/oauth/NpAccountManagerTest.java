/*
 * Points the auth URL property at a local authorization server and registers the browser
 * activities, then runs NpAccountManager's sign-in and sign-out. The server's counters and the
 * host activity show how far each flow got: the server was asked only for its date, saw no
 * sign-out, and no activity was started. A disposed manager refuses further sign-in calls.
 */
package com.draratro.snei.np.android.account.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bralelio.appimage.utils.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.AuthServiceStandIn;

/**
 * The NPAM3 sign-in that SneiAuthenticator runs, against the stand-in authorization server. The
 * library's expiry check opens every flow and stays in force, so each flow ends there.
 */
@RunWith(RobolectricTestRunner.class)
public class NpAccountManagerTest {

	private static final String REDIRECT = "com.bralelio.appimage.npam://callback";

	private AuthServiceStandIn server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = AuthServiceStandIn.start(0);
		SystemProperties.override("config.sketch.auth_url", server.baseUrl());
		final Application app = RuntimeEnvironment.getApplication();
		// the host's manifest entries for the browser flow
		for (Class<?> c : new Class<?>[] {BrowserActivity.class, BrowserRedirectReceiverActivity.class}) {
			final ActivityInfo info = new ActivityInfo();
			info.packageName = app.getPackageName();
			info.name = c.getName();
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		SystemProperties.override("config.sketch.auth_url", null);
		server.stop();
	}

	@Test
	public void signInAndOutEndAtTheExpiryCheck() throws Exception {
		server.addClient("client", "secret", REDIRECT);
		server.setAccount("acc1", "alice");
		final NpAccountManager nam = NpAccountManager.get(activity.getApplicationContext(), 1, null, null);
		assertEquals(SsoType.WEB_BROWSER, nam.getSsoType());

		// the check asks the server for its date, finds this build expired, and opens no page
		final AccountManagerFuture<Bundle> signIn = nam.signIn(false, activity, "client", "secret", "openid",
				REDIRECT, "urn:service-entity:np", null, null, null);
		// The timeout caps the wait at 10 seconds, so a flow that never completes fails the test
		// instead of hanging it.
		final Bundle result = signIn.getResult(10, TimeUnit.SECONDS);
		assertFalse(result.getBoolean("booleanResult"));
		assertEquals(ReasonCode.VERSION_TERMINATED, result.getInt("9qz"));
		// Exactly one date request means the expiry check asked the server once and nothing
		// repeated it.
		assertEquals(1, server.dateChecks);
		final AccountManagerFuture<Boolean> signOut = nam.signOut(activity, "client", REDIRECT, null, null);
		// Sign-out may report the expiry either by returning false or by throwing
		// AuthenticatorException. Either outcome passes, and the checks after it find no sign-out
		// on the server and no started activity.
		try {
			assertFalse(signOut.getResult(10, TimeUnit.SECONDS));
		} catch (AuthenticatorException expected) {
		}
		assertEquals(0, server.signOuts);
		assertNull(shadowOf(activity).getNextStartedActivity());

		nam.dispose();
		// fail() catches a signIn that returns normally after dispose; the only accepted outcome
		// is InvalidInstanceException.
		try {
			nam.signIn(false, activity, "client", "secret", "openid", REDIRECT, "urn:service-entity:np", null, null, null);
			fail();
		} catch (InvalidInstanceException expected) {
		}
	}
}
