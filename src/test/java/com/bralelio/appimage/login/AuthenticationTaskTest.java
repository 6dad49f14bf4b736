/*
 * Runs AuthenticationTask synchronously against StandInBackend, using Runnable::run as executor
 * and an idled main looper. authenticate stores the callback's result code and token in fields and
 * sends the last token's value into the next call. The tests check that a sign-in yields a token
 * valid beyond a day with a stable user id, and that a SNEI ticket account can be linked to a
 * Google account once through FROM then TO.
 */
package com.bralelio.appimage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.format.DateUtils;

import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTaskTest {

    /**
     * Overwritten by each callback, a null token included; mToken's value is sent as the previous
     * token on the next call.
     */
    private int mResult;
    private AuthenticationTask.AccessToken mToken;

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
    }

    private void authenticate(String code, String type, AuthenticationTask.MigrationState state) {
        new AuthenticationTask(AuthResult.authSuccess(code, type, "digest"), state,
                mToken == null ? null : mToken.value, (result, token) -> {
                    mResult = result;
                    mToken = token;
                }).executeOnExecutor(Runnable::run);
        // Idling delivers the callback on the main looper before the test reads the fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInGetsTokenAndLoadsTheUser() {
        authenticate("google-account-1", "googlejwt", AuthenticationTask.MigrationState.NONE);
        assertEquals(AuthenticationTask.AUTH_TASK_RESULT_OK, mResult);
        // The client treats a token with less than a day left as expired.
        assertTrue(mToken.expires > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        assertEquals(mToken.userId, UserInfo.getInstance().getId());

        String userId = mToken.userId;
        authenticate("google-account-1", "googlejwt", AuthenticationTask.MigrationState.NONE);
        assertEquals(userId, mToken.userId);
    }

    @Test
    public void migrationLinksTheSneiUserToTheNewAccountOnce() {
        String snei = SyncSettingsHelper.AUTH_TYPE_SNEI_TICKET;
        // A SNEI ticket that never signed in cannot start a migration: no token and NOT_ALLOWED.
        authenticate("never-signed-in", snei, AuthenticationTask.MigrationState.FROM);
        assertNull(mToken);
        assertEquals(AuthenticationTask.AUTH_TASK_RESULT_NO_SNEI_ACC_NOT_ALLOWED, mResult);

        authenticate("snei-account", snei, AuthenticationTask.MigrationState.NONE);
        String userId = mToken.userId;
        authenticate("snei-account", snei, AuthenticationTask.MigrationState.FROM);
        authenticate("google-account-2", "googlejwt", AuthenticationTask.MigrationState.TO);
        assertEquals(userId, mToken.userId);
        authenticate("google-account-2", "googlejwt", AuthenticationTask.MigrationState.NONE);
        assertEquals(userId, mToken.userId);

        // A second migration of the same SNEI account to another Google account is refused as
        // already migrated.
        authenticate("snei-account", snei, AuthenticationTask.MigrationState.FROM);
        authenticate("google-account-3", "googlejwt", AuthenticationTask.MigrationState.TO);
        assertEquals(AuthenticationTask.AUTH_TASK_RESULT_ALREADY_MIGRATED, mResult);
    }
}
