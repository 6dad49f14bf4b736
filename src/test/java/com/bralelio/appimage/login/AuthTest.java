/*
 * Plays the sign-in flow by hand. Auth.login starts SignInActivity for a result through the
 * wrapped host; started takes that intent off the host's shadow and checks its class; choose and
 * answer build the screen, let it set its result and pass that back to Auth.onActivityResult with
 * the request code Auth used. SignInHubActivity and FacebookActivity answer with the account set
 * on them, where null means no account. Results reach the test through a listener that appends to
 * mResults, and waitFor polls until one arrives.
 */
package com.bralelio.appimage.login;

import static com.bralelio.appimage.MainLooper.waitFor;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.dashboard.StartupActivity;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.UserInfo;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and sign-out through Auth against the backend stand-in, with the Google and Facebook
 * stand-ins as providers. The test plays the host activity: it builds each activity that Auth
 * starts from its intent and hands the result to Auth.onActivityResult, as the app's screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private Activity mHost;
    private ActivityWrapper mWrapper;
    /**
     * Holds each Result passed to the login listener; tests read index 0, or remove it to wait for
     * the next one.
     */
    private final List<Result> mResults = new ArrayList<>();

    /** Auth keeps its state in statics, which outlive any test that leaves a login running. */
    static void resetAuth() throws Exception {
        // The listener lists and sAuth are private statics, so they are reached by reflection; a
        // renamed field fails here with NoSuchFieldException.
        for (String running : new String[]{"mLoginListeners", "mLogoutListeners"}) {
            Field listeners = Auth.class.getDeclaredField(running);
            listeners.setAccessible(true);
            ((List<?>) listeners.get(null)).clear();
        }
        Field auth = Auth.class.getDeclaredField("sAuth");
        auth.setAccessible(true);
        auth.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetAuth();
        StandInBackend.start();
        SyncSettingsHelper.clearToken();
        // Clears the stored provider type; the withLogin test sets it to googlejwt so that
        // loginSilent has an account type to use.
        Settings.getInstance().setString("auth_type", null);
        // Terms start accepted so SignInActivity shows its provider buttons at once; the Google
        // test turns this off to go through the terms gate.
        Settings.getInstance().setBool("terms_accepted", true);
        SignInHubActivity.setAccount(null);
        FacebookActivity.setAccount(null);
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // Auth works through the wrapper, while the activities it starts are read back from
        // mHost's shadow.
        mWrapper = ActivityWrapper.of(mHost);
    }

    /** Builds the activity that the host started last, checking its class. */
    private ShadowActivity.IntentForResult started(Class<? extends Activity> expected) {
        // Takes the oldest start for result not yet read; if nothing was started this is null and
        // the next line throws a NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Runs an activity that answers at once and hands its result to Auth. */
    private void answer(Class<? extends Activity> expected) {
        ShadowActivity.IntentForResult started = started(expected);
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(expected, started.intent).setup().get());
        // Whatever result code and intent the screen holds after setup are passed on with the
        // original request code.
        Auth.onActivityResult(mWrapper, started.requestCode, screen.getResultCode(), screen.getResultIntent());
    }

    /** Picks a provider on the sign-in screen and hands its choice to Auth. */
    private void choose(int button) {
        ShadowActivity.IntentForResult started = started(SignInActivity.class);
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        signIn.findViewById(button).performClick();
        ShadowActivity screen = shadowOf(signIn);
        Auth.onActivityResult(mWrapper, started.requestCode, screen.getResultCode(), screen.getResultIntent());
        // Idling lets Auth act on the choice and start the provider screen that answer then reads.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSignedIn(String tokenType) {
        assertEquals(tokenType, SyncSettingsHelper.getTokenType());
        assertTrue(SyncSettingsHelper.hasValidToken());
        // The stored user id must match the loaded UserInfo, showing the user was fetched with the
        // new token.
        assertEquals(SyncSettingsHelper.getUserId(), UserInfo.getInstance().getId());
    }

    @Test
    public void googleSignInPassesTheTermsGateAndStoresTheToken() throws Exception {
        Settings.getInstance().setBool("terms_accepted", false);
        SignInHubActivity.setAccount("ann@example.com");
        Auth.login(mWrapper, mResults::add, "test");

        // The sign-in screen first asks for the terms; agreeing keeps the choices on screen.
        ShadowActivity.IntentForResult started = started(SignInActivity.class);
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        // With terms_accepted false, SignInActivity first starts StartupActivity for a result.
        ShadowActivity.IntentForResult terms = shadowOf(signIn).getNextStartedActivityForResult();
        Activity startup = Robolectric.buildActivity(StartupActivity.class, terms.intent).setup().get();
        startup.findViewById(R.id.startup_agree).performClick();
        // The terms result goes back to the sign-in screen, not to Auth, since the gate is handled
        // inside SignInActivity.
        shadowOf(signIn).receiveResult(terms.intent, shadowOf(startup).getResultCode(), null);
        assertTrue(SyncSettingsHelper.hasAcceptedTerms());
        assertFalse(signIn.isFinishing());

        signIn.findViewById(R.id.google_login).performClick();
        // The request code is the one from the first start, which Auth needs in order to claim the
        // result.
        Auth.onActivityResult(mWrapper, started.requestCode, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        idle();
        answer(SignInHubActivity.class);
        waitFor(() -> !mResults.isEmpty());

        assertEquals(Result.SUCCESS, mResults.get(0));
        assertSignedIn("googlejwt");
        assertEquals(AccountType.GOOGLE, Auth.getAccountType());
        assertEquals("ann", UserInfo.getInstance().getName());
    }

    @Test
    public void googleSignInWithoutAccountIsCancelled() throws Exception {
        // setUp left no Google account, so the result must be CANCELLED and inProgress false, so
        // that a later login can start.
        Auth.login(mWrapper, mResults::add, "test");
        choose(R.id.google_login);
        answer(SignInHubActivity.class);
        waitFor(() -> !mResults.isEmpty());

        assertEquals(Result.CANCELLED, mResults.get(0));
        assertFalse(Auth.isLoggedIn(mHost));
        assertFalse(Auth.inProgress());
    }

    @Test
    public void facebookSignInStoresTheToken() throws Exception {
        FacebookActivity.setAccount("Bo");
        Auth.login(mWrapper, mResults::add, "test");
        choose(R.id.facebook_login);
        // A result that is not the login screen's is left to the host.
        assertFalse(Auth.onActivityResult(mWrapper, 1, Activity.RESULT_OK, null));
        answer(FacebookActivity.class);
        waitFor(() -> !mResults.isEmpty());

        assertEquals(Result.SUCCESS, mResults.get(0));
        assertSignedIn("facebook");
        assertEquals(AccountType.FACEBOOK, Auth.getAccountType());
    }

    @Test
    public void withLoginRunsAtOnceWithValidTokenAndSignsInFirstWhenExpired() throws Exception {
        // A silent login signs the stored Google account in without showing anything.
        SignInHubActivity.setAccount("cy@example.com");
        Settings.getInstance().setString("auth_type", "googlejwt");
        // With googlejwt stored as the auth type, loginSilent signs in without starting any
        // screen, as the null next-started activity confirms.
        Auth.loginSilent(mWrapper, false);
        waitFor(() -> SyncSettingsHelper.hasValidToken() && !Auth.inProgress());
        assertNull(shadowOf(mHost).getNextStartedActivity());

        Auth.withLogin(mWrapper, mResults::add, "test");
        // With a valid token withLogin calls the listener before returning, so remove(0) finds
        // SUCCESS at once.
        assertEquals(Result.SUCCESS, mResults.remove(0));

        // An expiration of now makes the token invalid, so withLogin must hold the listener back,
        // start a sign-in and call back only after the Google screen answers.
        Settings.getInstance().setLong("token_expiration", System.currentTimeMillis());
        Auth.withLogin(mWrapper, mResults::add, "test");
        assertTrue(mResults.isEmpty());
        idle();
        answer(SignInHubActivity.class);
        waitFor(() -> !mResults.isEmpty());
        assertEquals(Result.SUCCESS, mResults.get(0));
        assertTrue(SyncSettingsHelper.hasValidToken());
    }

    @Test
    public void signOutClearsTokenAndAccountTypeAndUnregistersTheDevice() throws Exception {
        SignInHubActivity.setAccount("dee@example.com");
        Auth.login(mWrapper, mResults::add, "test");
        choose(R.id.google_login);
        answer(SignInHubActivity.class);
        waitFor(() -> !mResults.isEmpty());
        String token = SyncSettingsHelper.getToken();
        // Registers a device with the token so logout has one to unregister; its id is stored
        // under server_device_id.
        HttpApiRequest register = new StorageApiRequest(HttpApiRequest.Method.POST,
                "users/" + SyncSettingsHelper.getUserId() + "/devices", token);
        String device = register.execute().json.getString("id");
        Settings.getInstance().setString("server_device_id", device);

        List<Result> logout = new ArrayList<>();
        Auth.logout(mWrapper, logout::add);
        // Waits for both the listener and the cleared server_device_id, so the unregister has run
        // before the checks.
        waitFor(() -> !logout.isEmpty() && Settings.getInstance().getString("server_device_id") == null);

        assertEquals(Result.SUCCESS, logout.get(0));
        assertFalse(SyncSettingsHelper.hasToken());
        assertFalse(Auth.isLoggedIn(mHost));
        HttpApiRequest again = new StorageApiRequest(HttpApiRequest.Method.DELETE,
                "users/" + SyncSettingsHelper.getUserId() + "/devices/" + device, token);
        // Deleting the same device with the old token gets 404, showing logout already removed it.
        assertEquals(404, again.execute().status);
    }

    @Test
    public void accountChangedBroadcastOfTheStoredAccountSignsOut() throws Exception {
        SignInHubActivity.setAccount("eve@example.com");
        Auth.login(mWrapper, mResults::add, "test");
        choose(R.id.google_login);
        answer(SignInHubActivity.class);
        waitFor(() -> !mResults.isEmpty());
        String digest = Settings.getInstance().getString(SyncSettingsHelper.SyncKeys.ACCOUNT_DIGEST);

        // A broadcast about another account must leave the token; only the removal broadcast
        // carrying the stored account digest in FROM signs out.
        Intent other = new Intent("com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED");
        RuntimeEnvironment.getApplication().sendBroadcast(other.putExtra("pl1", "someone-else"));
        idle();
        assertTrue(SyncSettingsHelper.hasToken());

        Intent mine = new Intent("com.draratro.snei.np.android.account.intent.action.USER_ACCOUNT_REMOVED");
        RuntimeEnvironment.getApplication().sendBroadcast(mine.putExtra("FROM", digest));
        idle();
        assertFalse(SyncSettingsHelper.hasToken());
    }
}
