/*
 * Drives the account-service sign-in and sign-out through Auth against AuthServiceStandIn, with
 * the shared backend running and the auth URL system property pointed at that server. setUp resets
 * auth, registers the two browser activities with the package manager, clears any stored token and
 * auth type, and builds a plain host Activity that ActivityWrapper hands to Auth. Each test plays
 * the returned activities by hand and checks three things: the Result its callback received,
 * whether a token is stored, and how many requests the server counted. tearDown removes the
 * property override and stops the server, so every test gets its own.
 */
package com.bralelio.appimage.login;

import static com.bralelio.appimage.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.login.migrate.MigrateSignInActivity;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.SystemProperties;
import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.BrowserRedirectReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.AuthServiceStandIn;

/**
 * Sign-in and sign-out with the account service (SNEI, NPAM3 in the browser) against the stand-in
 * authorization server. The library's expiry check reaches the server; the client id and key that
 * SneiAuthenticator carries are hidden and empty here, so both flows end before any page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SneiSignInTest {

	private AuthServiceStandIn mAuth;
	private Activity mHost;
	private ActivityWrapper mWrapper;

	@Before
	public void setUp() throws Exception {
		AuthTest.resetAuth();
		StandInBackend.start();
		// baseUrl() is only known once this instance has started, so the override on the next line
		// has to come after it.
		mAuth = AuthServiceStandIn.start(0);
		SystemProperties.override("config.sketch.auth_url", mAuth.baseUrl());
		final Application app = RuntimeEnvironment.getApplication();
		// the host's manifest entries for the browser sign-in
		for (Class<?> c : new Class<?>[] {BrowserActivity.class, BrowserRedirectReceiverActivity.class}) {
			final ActivityInfo info = new ActivityInfo();
			info.packageName = app.getPackageName();
			info.name = c.getName();
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
		// Settings outlive a test, so each test starts with no token and no auth type, whatever an
		// earlier test stored.
		SyncSettingsHelper.clearToken();
		Settings.getInstance().setString("auth_type", null);
		Settings.getInstance().setBool("terms_accepted", true);
		// setup() takes the host through create, start and resume, so it can start activities for
		// a result.
		mHost = Robolectric.buildActivity(Activity.class).setup().get();
		mWrapper = ActivityWrapper.of(mHost);
	}

	@After
	public void tearDown() {
		// Passing null removes the override again.
		SystemProperties.override("config.sketch.auth_url", null);
		mAuth.stop();
	}

	@Test
	public void choosingTheAccountServiceStartsTheMigrationAndStopsAtTheClientCredentials() throws Exception {
		final List<Result> login = new ArrayList<>();
		Auth.login(mWrapper, login::add, "test");
		// Robolectric records the started activity instead of running it, so the test gets back
		// its intent and request code and builds SignInActivity itself.
		ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
		final Activity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
		signIn.findViewById(R.id.sign_in_migrate_snei).performClick();
		// Results are not delivered back by themselves, so the sign-in screen's result code and
		// intent are forwarded to Auth the way the host's onActivityResult would.
		Auth.onActivityResult(mWrapper, started.requestCode, shadowOf(signIn).getResultCode(),
				shadowOf(signIn).getResultIntent());
		// Runs the work Auth posted to the main thread, which starts the next screen.
		shadowOf(Looper.getMainLooper()).idle();

		started = shadowOf(mHost).getNextStartedActivityForResult();
		assertEquals(MigrateSignInActivity.class.getName(), started.intent.getComponent().getClassName());
		final Activity migrate = Robolectric.buildActivity(MigrateSignInActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		migrate.findViewById(R.id.do_migrate).performClick();
		// The dialog shows while the expiry check runs; waitFor polls the main looper until it
		// closes.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		assertEquals(1, mAuth.dateChecks);
		// Drains every activity the migration screen started; none of them may be the browser.
		for (Intent i; (i = shadowOf(migrate).getNextStartedActivity()) != null; ) {
			assertNotEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
		}
		assertFalse(migrate.isFinishing());
		assertFalse(SyncSettingsHelper.hasToken());

		// leaving the migration screens ends the sign-in as cancelled
		Auth.onActivityResult(mWrapper, started.requestCode, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Result.CANCELLED, login.get(0));
	}

	@Test
	public void signOutOfTheAccountServiceClearsTheTokenAndFails() throws Exception {
		// The token expires in 7 days: 7 × 86400000 ms = 604800000 ms past now.
		SyncSettingsHelper.updateToken("npidtoken", "tok", System.currentTimeMillis() + 7 * 86400000L);
		// Both web-login flags go with the token, so logout sees a sign-in made in the browser.
		Settings.getInstance().setBool("snei_weblogin", true);
		Settings.getInstance().setBool("snei_loggedin_web", true);
		final List<Result> logout = new ArrayList<>();
		Auth.logout(mWrapper, logout::add);
		// Logout finishes off the main thread; waitFor returns once the callback has added its
		// Result.
		waitFor(() -> !logout.isEmpty());

		// The server saw one expiry check and no sign-out request, yet the token is cleared and
		// the result is FAILED.
		assertEquals(Result.FAILED, logout.get(0));
		assertFalse(SyncSettingsHelper.hasToken());
		assertEquals(1, mAuth.dateChecks);
		assertEquals(0, mAuth.signOuts);
	}
}
