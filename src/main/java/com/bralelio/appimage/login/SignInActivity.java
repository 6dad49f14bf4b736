/*
 * Hosts the sign-in fragment, locks phones to portrait, and sends users who have not accepted the
 * terms to StartupActivity first. Choices made in the fragment come back through mSignInListener
 * and are finished through done, which also records accept or decline analytics.
 */
package com.bralelio.appimage.login;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.dashboard.StartupActivity;
import com.bralelio.appimage.utils.DeviceUtils;

/**
 * Lets the user pick an account type and returns it in the KEY_ACCOUNT_TYPE extra.
 * AccountType.UNDEFINED means none was picked.
 */
public class SignInActivity extends Activity {

  public static final String KEY_ACCOUNT_TYPE = "account_type";
  private static final int REQUEST_CODE_TERMS = 84;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DeviceUtils.setTheme(this, DeviceUtils.ThemeStyle.SKETCH_STARTUP_THEME);
    if (!getResources().getBoolean(R.bool.is_tablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    // Added only when absent, so a recreated activity reuses the restored fragment instead of
    // stacking a second one.
    if (getFragmentManager().findFragmentByTag(SignInDialogFragment.TAG) == null) {
      SignInDialogFragment fragment = SignInDialogFragment.newInstance();
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(android.R.id.content, fragment, SignInDialogFragment.TAG);
      ft.commit();
    }

    // The terms screen opens on top of the picker, and its outcome is handled in onActivityResult.
    if (!SyncSettingsHelper.hasAcceptedTerms()) {
      Intent newIntent = new Intent(this, StartupActivity.class);
      startActivityForResult(newIntent, REQUEST_CODE_TERMS);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.sendActivityStart("SignIn");
    // The listener is reattached on every start because a restored fragment keeps no listener from
    // the old activity instance.
    SignInDialogFragment fragment = (SignInDialogFragment) getFragmentManager()
        .findFragmentByTag(SignInDialogFragment.TAG);
    if (fragment != null) {
      fragment.setListener(mSignInListener);
    }
  }

  @Override
  public void onBackPressed() {
    done(RESULT_CANCELED, AccountType.UNDEFINED);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_TERMS) {
      int account = Auth.getAccountType();
      // A non-OK terms result ends sign-in with that code. An OK result ends it only when Auth
      // already reports an account; otherwise the picker stays open for a choice.
      if (resultCode != RESULT_OK || (resultCode == RESULT_OK && account != AccountType.UNDEFINED)) {
        done(resultCode, account);
      }
    }
  }

  SignInDialogFragment.SignInListener mSignInListener = new SignInDialogFragment.SignInListener() {
    @Override
    public void onGoogleLoginSelected() {
      Analytics.sendEvent(KEY_ACCOUNT_TYPE, AccountType.toString(AccountType.GOOGLE));
      done(RESULT_OK, AccountType.GOOGLE);
    }

    @Override
    public void onFacebookLoginSelected() {
      Analytics.sendEvent(KEY_ACCOUNT_TYPE, AccountType.toString(AccountType.FACEBOOK));
      done(RESULT_OK, AccountType.FACEBOOK);
    }

    @Override
    public void onSneiLoginSelected() {
      Analytics.sendEvent(KEY_ACCOUNT_TYPE, AccountType.toString(AccountType.SNEI));
      done(RESULT_OK, AccountType.SNEI);
    }
  };

  /**
   * Finishes first and then logs. For example, a back-press sends RESULT_CANCELED with UNDEFINED
   * and logs "decline" followed by UNDEFINED's text.
   */
  private void done(int result, int account) {
    Intent intent = new Intent();
    intent.putExtra(KEY_ACCOUNT_TYPE, account);
    setResult(result, intent);
    finish();

    if (result == RESULT_OK) {
      Analytics.sendEvent("sign_in_selection", "accept " + AccountType.toString(account));
    } else {
      Analytics.sendEvent("sign_in_selection", "decline " + AccountType.toString(account));
    }

  }
}
