package com.draratro.snei.np.android.account.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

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
 * The NPAM3 sign-in that SneiAuthenticator runs, through the external browser, against the
 * stand-in authorization server; the test plays the browser.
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

	/** Plays the browser: opens the page BrowserActivity was started with, delivers the redirect. */
	private void browse() throws Exception {
		Intent started = null;
		for (int i = 0; i < 500 && started == null; i++) {
			started = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		assertNotNull(started);
		assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
		final String location = AuthServiceStandIn.authorizeRedirect(started.getStringExtra("GnH"));
		Robolectric.buildActivity(BrowserRedirectReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(location))).create();
		shadowOf(Looper.getMainLooper()).idle();
		// the receiver brings BrowserActivity back to close it
		assertEquals(BrowserActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signsInThroughTheBrowserAndOut() throws Exception {
		server.addClient("client", "secret", REDIRECT);
		server.setAccount("acc1", "alice");
		final NpAccountManager nam = NpAccountManager.get(activity.getApplicationContext(), 1, null, null);
		nam.setEnv("np");
		assertEquals(SsoType.WEB_BROWSER, nam.getSsoType());

		final AccountManagerFuture<Bundle> signIn = nam.signIn(false, activity, "client", "secret", "openid",
				REDIRECT, "urn:service-entity:np", null, null, null);
		browse();
		final Bundle result = signIn.getResult(10, TimeUnit.SECONDS);
		assertTrue(result.getBoolean("booleanResult"));
		assertEquals("acc1", result.getString("pl1"));
		// the id token the app exchanges as "npidtoken"
		assertEquals("idtoken.acc1", result.getString("V4e"));

		final AccountManagerFuture<Boolean> signOut = nam.signOut(activity, "client", REDIRECT, null, null);
		browse();
		assertTrue(signOut.getResult(10, TimeUnit.SECONDS));
		assertEquals(1, server.signOuts);
		nam.dispose();
		try {
			nam.signIn(false, activity, "client", "secret", "openid", REDIRECT, "urn:service-entity:np", null, null, null);
			fail();
		} catch (InvalidInstanceException expected) {
		}
	}

	@Test
	public void deniedSignInAndMissingClientCredentialsFail() throws Exception {
		server.addClient("client", "secret", REDIRECT);
		final NpAccountManager nam = NpAccountManager.get(activity.getApplicationContext(), 1, null, null);
		// the user denies on the authorize page: a cancel
		final AccountManagerFuture<Bundle> denied = nam.signIn(false, activity, "client", "secret", "openid",
				REDIRECT, "urn:service-entity:np", null, null, null);
		browse();
		try {
			denied.getResult(10, TimeUnit.SECONDS);
			fail();
		} catch (android.accounts.OperationCanceledException expected) {
		}
		// empty client id and key (as SneiAuthenticator's): refused before any page opens
		final AccountManagerFuture<Bundle> noClient = nam.signIn(false, activity, "", "", "openid", REDIRECT,
				"urn:service-entity:np", null, null, null);
		try {
			noClient.getResult(10, TimeUnit.SECONDS);
			fail();
		} catch (AuthenticatorException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
